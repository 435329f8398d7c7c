/*
 * Decides whether a coupler node would close a loop. `circles` compares two nodes, and `looped`
 * checks a candidate against its own endpoint flag and then against every other node. `Registry`
 * keeps the latest node for each id along with the tick it was published. On every publish it
 * sweeps out stale entries and asks `looped` against the nodes that remain.
 */
package com.alsator.power;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class CouplerLoop {
    private CouplerLoop() {
    }


    public record Node(boolean pulling, Set<Object> ourCircuits, Set<Object> theirIdentities, boolean endpointOnOurs) {
    }


    /**
     * Two nodes form a circle only when they are different nodes, exactly one of them pulls, and
     * they share both a circuit and an identity; a null other never counts.
     */
    public static boolean circles(Node a, Node b) {
        if (b == null || b == a) return false;
        if (a.pulling() == b.pulling()) return false;
        return meet(a.ourCircuits(), b.ourCircuits()) && meet(a.theirIdentities(), b.theirIdentities());
    }


    public static boolean looped(Node candidate, Iterable<Node> others) {
        if (candidate.endpointOnOurs() && !candidate.ourCircuits().isEmpty()) {
            return true;
        }

        for (Node other : others) {
            if (circles(candidate, other)) return true;
        }
        return false;
    }

    /**
     * Iterates the smaller set and probes the larger one, so the cost follows the smaller size; an
     * empty set on either side never meets.
     */
    private static boolean meet(Set<Object> a, Set<Object> b) {
        if (a.isEmpty() || b.isEmpty()) return false;
        Set<Object> small = a.size() <= b.size() ? a : b;
        Set<Object> big = small == a ? b : a;
        for (Object o : small) {
            if (big.contains(o)) return true;
        }
        return false;
    }


    public static final class Registry {
        public static final long STALE_TICKS = 40L;
        private record Stamped(Node node, long at) {}
        private final Map<Long, Stamped> nodes = new HashMap<>();

        /**
         * Storing the node first stamps it with age 0, so the sweep always keeps it, and the key
         * check keeps it out of others. Entries older than `STALE_TICKS`, or stamped later than
         * `now`, are removed.
         */
        public boolean publishAndAsk(long id, Node node, long now) {
            nodes.put(id, new Stamped(node, now));
            List<Node> others = new ArrayList<>(nodes.size());
            Iterator<Map.Entry<Long, Stamped>> it = nodes.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Long, Stamped> e = it.next();
                long age = now - e.getValue().at();
                if (age < 0 || age > STALE_TICKS) {
                    it.remove();
                } else if (e.getKey() != id) {
                    others.add(e.getValue().node());
                }
            }
            return looped(node, others);
        }

        public void forget(long id) {
            nodes.remove(id);
        }

        public int size() { return nodes.size(); }
    }
}
