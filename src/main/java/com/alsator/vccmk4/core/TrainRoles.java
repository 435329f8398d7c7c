/*
 * Classifies each body in a train and resolves which body owns it. classify turns per-body Facts
 * into roles. owners uses those roles to map each PART up its parents to the first non-PART body.
 * rigidRoots does the same walk over separate parent and rigid arrays to find each rigid chain's
 * root. Index 0 is treated as the root in all three, and every walk is bounded by the train size
 * to stop on cycles.
 */
package com.alsator.vccmk4.core;

import java.util.List;

/**
 * Roles and ownership of the bodies in a train: which bodies are trailers,
 * loads, towed bodies or parts, and which vehicle each body belongs to.
 */
public final class TrainRoles {

    private TrainRoles() {}

    public record Facts(int parent, boolean wheels, boolean load, boolean towed,
            boolean articulatedHalf) {}

    /**
     * Classifies each body: the first is a PART, then LOAD, TOWED, TRAILER for a
     * wheeled body that is not an articulated half, and PART otherwise.
     */
    public static BodyRole[] classify(List<Facts> facts) {
        BodyRole[] out = new BodyRole[facts.size()];
        for (int i = 0; i < out.length; i++) {
            Facts f = facts.get(i);
            // The order of checks sets precedence: index 0, then load, then towed, then the PART
            // cases.
            if (i == 0) {
                out[i] = BodyRole.PART;
            } else if (f.load()) {
                out[i] = BodyRole.LOAD;
            } else if (f.towed()) {
                out[i] = BodyRole.TOWED;
            } else if (f.articulatedHalf() || !f.wheels()) {
                out[i] = BodyRole.PART;
            } else {
                out[i] = BodyRole.TRAILER;
            }
        }
        return out;
    }

    /**
     * Maps every PART up its parents to the first non-PART body that owns it;
     * bodies with no such owner map to 0. The walk is bounded by the train size so
     * invalid input stays inside the consist.
     */
    public static int[] owners(List<Facts> facts, BodyRole[] roles) {
        int n = facts.size();
        int[] out = new int[n];
        for (int i = 0; i < n; i++) {
            int cursor = i;
            int hops = 0;
            // A non-PART body maps to itself. The walk stops at index 0, on an out-of-range index,
            // at a non-PART body, or after n hops.
            while (cursor > 0 && cursor < roles.length
                    && roles[cursor] == BodyRole.PART && hops++ < n) {
                cursor = facts.get(cursor).parent();
            }
            // When the hop bound runs out, the failed post-increment leaves hops at n + 1, so a
            // cyclic walk maps to 0.
            out[i] = cursor > 0 && cursor < roles.length && hops <= n ? cursor : 0;
        }
        return out;
    }

    /**
     * The root of each body's rigid chain: walks up parents while the body is
     * rigidly attached. A walk that leaves the valid range or does not end keeps
     * the body as its own root.
     */
    public static int[] rigidRoots(int[] parents, boolean[] rigid) {
        int n = Math.min(parents.length, rigid.length);
        int[] out = new int[parents.length];
        // Starting at 1 leaves out[0] as 0. A body that is not rigid maps to itself because the
        // loop never runs.
        for (int i = 1; i < out.length; i++) {
            int cursor = i;
            int hops = 0;
            while (cursor > 0 && cursor < n && rigid[cursor] && hops++ < n) {
                cursor = parents[cursor];
            }
            // A negative or out-of-range parent, or a cycle (hops = n + 1), keeps the body as its
            // own root.
            out[i] = cursor >= 0 && cursor < n && hops <= n ? cursor : i;
        }
        return out;
    }
}
