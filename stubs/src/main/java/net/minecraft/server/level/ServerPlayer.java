// Stand-in for Minecraft (not the real game): a player on the server; op level from the server, chat printed.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import standin.Loop;

public class ServerPlayer extends Player {
    /** server */
    public final MinecraftServer f_8924_;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, Inventory inventory) {
        super(level, profile, inventory);
        this.f_8924_ = server;
    }

    /** hasPermissions: the player's op level is at least the given one. */
    @Override
    public boolean m_20310_(int level) {
        return f_8924_.opLevel(m_20148_()) >= level;
    }

    /** sendSystemMessage */
    @Override
    public void m_213846_(Component message) {
        Loop.print("[chat " + m_36316_().getName() + "] " + message.getString());
    }

    @Override
    public String toString() {
        return "ServerPlayer[" + m_36316_().getName() + "]";
    }
}
