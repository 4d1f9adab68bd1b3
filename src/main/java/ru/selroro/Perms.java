/*
 * Declares the mod's boolean permission nodes, each with a default resolver, hands all of them to
 * Forge's permission system when nodes are gathered, and wraps the lookup in has. A node built
 * with opOnly true defaults to granted only for a non-null player whose m_20310_(2) check passes,
 * and every other node defaults to granted for anyone. SelroRo registers this class on the Forge
 * bus so that onGather runs.
 */
package ru.selroro;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.server.permission.PermissionAPI;
import net.minecraftforge.server.permission.events.PermissionGatherEvent;
import net.minecraftforge.server.permission.nodes.PermissionDynamicContext;
import net.minecraftforge.server.permission.nodes.PermissionDynamicContextKey;
import net.minecraftforge.server.permission.nodes.PermissionNode;
import net.minecraftforge.server.permission.nodes.PermissionTypes;

public final class Perms {
    private Perms() {}

    public static final PermissionNode<Boolean> CREATE = node("document.create", false);
    public static final PermissionNode<Boolean> SIGN   = node("document.sign", false);
    public static final PermissionNode<Boolean> VERIFY = node("document.verify", false);
    public static final PermissionNode<Boolean> APPLY  = node("stamp.apply", false);
    public static final PermissionNode<Boolean> DESIGN = node("stamp.design", false);
    public static final PermissionNode<Boolean> ISSUE  = node("stamp.issue", true);
    public static final PermissionNode<Boolean> PASSPORT_ISSUE = node("passport.issue", true);
    public static final PermissionNode<Boolean> PASSPORT_FILL  = node("passport.fill", false);
    public static final PermissionNode<Boolean> SHOW      = node("show", false);
    public static final PermissionNode<Boolean> ADMIN     = node("admin", true);

    /**
     * The resolver ignores uuid and ctx. With opOnly false it returns true without looking at
     * player, so even a null player is granted.
     */
    private static PermissionNode<Boolean> node(String name, boolean opOnly) {
        return new PermissionNode<>(SelroRo.MODID, name, PermissionTypes.BOOLEAN,
                (player, uuid, ctx) -> !opOnly || (player != null && player.m_20310_(2)),
                new PermissionDynamicContextKey[0]);
    }

    @SubscribeEvent
    public static void onGather(PermissionGatherEvent.Nodes event) {
        // A node field that is not listed here is never handed to the permission system, so any
        // new field belongs in this call too.
        event.addNodes(CREATE, SIGN, VERIFY, APPLY, DESIGN, ISSUE, PASSPORT_ISSUE,
                PASSPORT_FILL, SHOW, ADMIN);
    }

    /**
     * No dynamic context is passed, so the resolver's ctx argument is always empty.
     */
    public static boolean has(ServerPlayer player, PermissionNode<Boolean> node) {
        return PermissionAPI.getPermission(player, node, new PermissionDynamicContext[0]);
    }
}
