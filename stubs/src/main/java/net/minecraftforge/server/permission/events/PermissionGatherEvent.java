// Stand-in for Forge (not the real game): posted at server start to collect the permission nodes of all mods.
package net.minecraftforge.server.permission.events;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.server.permission.nodes.PermissionNode;

public class PermissionGatherEvent extends Event {
    public static class Nodes extends PermissionGatherEvent {
        private final List<PermissionNode<?>> nodes = new ArrayList<>();

        public Nodes() {}

        /** Adds nodes; a second node with a name already gathered is refused. */
        public void addNodes(PermissionNode<?>... toAdd) {
            for (PermissionNode<?> n : toAdd) {
                if (n == null) throw new IllegalArgumentException("null permission node");
                for (PermissionNode<?> have : nodes)
                    if (have.getNodeName().equals(n.getNodeName()))
                        throw new IllegalArgumentException("duplicate permission node " + n.getNodeName());
                nodes.add(n);
            }
        }

        public List<PermissionNode<?>> getNodes() { return Collections.unmodifiableList(nodes); }
    }
}
