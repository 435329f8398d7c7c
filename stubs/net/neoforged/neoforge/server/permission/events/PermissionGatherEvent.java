// Stands in for NeoForge's net.neoforged.neoforge.server.permission.events.PermissionGatherEvent.
package net.neoforged.neoforge.server.permission.events;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;

public abstract class PermissionGatherEvent extends Event {
    public static class Nodes extends PermissionGatherEvent {
        private final List<PermissionNode<?>> nodes = new ArrayList<>();

        public void addNodes(PermissionNode<?>... toAdd) {
            nodes.addAll(Arrays.asList(toAdd));
        }

        public void addNodes(Iterable<PermissionNode<?>> toAdd) {
            toAdd.forEach(nodes::add);
        }

        public List<PermissionNode<?>> getNodes() {
            return Collections.unmodifiableList(nodes);
        }
    }
}
