// Stand-in for Minecraft (not the real game): the client's own player; shares the server player's inventory.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

import standin.Loop;

public class LocalPlayer extends Player {
    public LocalPlayer(ClientLevel level, GameProfile profile, Inventory inventory) {
        super(level, profile, inventory);
    }

    @Override
    public void m_213846_(Component message) {
        Loop.print("[client chat " + m_36316_().getName() + "] " + message.getString());
    }
}
