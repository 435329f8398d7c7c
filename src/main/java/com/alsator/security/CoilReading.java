/*
 * Immutable snapshot of a coil's state; the compact constructor turns null strings into empty ones
 * and a null target mode into HOSTILE, so readers need no null checks.
 */
package com.alsator.security;

import com.alsator.stormcoil.CoilTargets;

public record CoilReading(int stage, int volleys, int volleysMax,
                          int strikes, int strikesMax,
                          boolean flat, String blockedBy,
                          boolean fedShort, boolean redstone, boolean engaged,
                          long lastArcAt, String lastArc, CoilTargets.Mode targets) {

    public CoilReading {
        if (blockedBy == null) blockedBy = "";
        if (lastArc == null) lastArc = "";
        if (targets == null) targets = CoilTargets.Mode.HOSTILE;
    }

    public boolean blocked() {
        return !blockedBy.isEmpty();
    }

    public long sinceArc(long worldGameTime) {
        // Long.MIN_VALUE marks no arc yet and yields -1; a lastArcAt later than the given time
        // yields 0.
        if (lastArcAt == Long.MIN_VALUE) return -1L;
        return Math.max(0, worldGameTime - lastArcAt);
    }
}
