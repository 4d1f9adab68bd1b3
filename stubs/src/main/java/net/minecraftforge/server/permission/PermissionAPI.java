// Stand-in for Forge (not the real game): answers permission checks with each node's own default resolver, or a value set for the player (tests).
package net.minecraftforge.server.permission;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.server.permission.events.PermissionGatherEvent;
import net.minecraftforge.server.permission.nodes.PermissionDynamicContext;
import net.minecraftforge.server.permission.nodes.PermissionNode;

public final class PermissionAPI {
    private static volatile List<PermissionNode<?>> registered = List.of();
    /** Stand-in for a permission handler mod: node values set for one player, cleared at server start. */
    private static final Map<String, Object> set = new ConcurrentHashMap<>();

    private PermissionAPI() {}

    /** A value set for this player and node, else the default handler: the node's default resolver. */
    @SuppressWarnings("unchecked")
    public static <T> T getPermission(ServerPlayer player, PermissionNode<T> node, PermissionDynamicContext<?>... context) {
        Object v = set.get(player.m_20148_() + " " + node.getNodeName());
        if (v != null) return (T) v;
        return node.getDefaultResolver().resolve(player, player.m_20148_(), context);
    }

    /** Server start: posts PermissionGatherEvent.Nodes on the FORGE bus and keeps the nodes gathered. */
    public static void initializePermissionAPI() {
        PermissionGatherEvent.Nodes event = new PermissionGatherEvent.Nodes();
        MinecraftForge.EVENT_BUS.post(event);
        registered = List.copyOf(event.getNodes());
        set.clear();
    }

    /** What a permission handler would answer for this player and node from now on (tests). */
    public static <T> void standinSet(UUID player, PermissionNode<T> node, T value) {
        set.put(player + " " + node.getNodeName(), value);
    }

    /** The nodes gathered at the last server start. */
    public static List<PermissionNode<?>> registeredNodes() { return registered; }
}
