// Stand-in for Minecraft (not the real game): who runs a command (a player or the server console) and where its output goes.
package net.minecraft.commands;

import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;

import standin.Loop;

public class CommandSourceStack {
    private final MinecraftServer server;
    @Nullable
    private final Entity entity;
    private final String name;

    /** entity == null: the server console. */
    public CommandSourceStack(MinecraftServer server, @Nullable Entity entity, String name) {
        this.server = server;
        this.entity = entity;
        this.name = name;
    }

    /** getServer */
    public MinecraftServer m_81377_() { return server; }

    /** getEntity */
    @Nullable
    public Entity m_81373_() { return entity; }

    /** sendSuccess: to the entity's chat, or "[console] text". */
    public void m_288197_(Supplier<Component> message, boolean broadcastToAdmins) {
        Component text = message.get();
        if (entity != null) entity.m_213846_(text);
        else Loop.print("[console] " + text.getString());
    }

    /** sendFailure: red to the entity's chat, or "[console] ERROR: text". */
    public void m_81352_(Component message) {
        if (entity != null) entity.m_213846_(Component.m_237113_("").m_7220_(message).m_130940_(ChatFormatting.RED));
        else Loop.print("[console] ERROR: " + message.getString());
    }

    @Override
    public String toString() { return "CommandSourceStack[" + name + "]"; }
}
