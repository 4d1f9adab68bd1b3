// Stand-in for Forge (not the real game): answers permission checks with each node's own default resolver.
package net.minecraftforge.server.permission;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.server.permission.events.PermissionGatherEvent;
import net.minecraftforge.server.permission.nodes.PermissionDynamicContext;
import net.minecraftforge.server.permission.nodes.PermissionNode;

public final class PermissionAPI {
    private static volatile List<PermissionNode<?>> registered = List.of();

    private PermissionAPI() {}

    /** The default handler: the node's default resolver for this player. */
    public static <T> T getPermission(ServerPlayer player, PermissionNode<T> node, PermissionDynamicContext<?>... context) {
        return node.getDefaultResolver().resolve(player, player.m_20148_(), context);
    }

    /** Server start: posts PermissionGatherEvent.Nodes on the FORGE bus and keeps the nodes gathered. */
    public static void initializePermissionAPI() {
        PermissionGatherEvent.Nodes event = new PermissionGatherEvent.Nodes();
        MinecraftForge.EVENT_BUS.post(event);
        registered = List.copyOf(event.getNodes());
    }

    /** The nodes gathered at the last server start. */
    public static List<PermissionNode<?>> registeredNodes() { return registered; }
}
