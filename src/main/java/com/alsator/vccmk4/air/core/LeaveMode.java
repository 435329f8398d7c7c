/*
 * Sets what the autopilot does when the pilot leaves the helm; each constant carries a display
 * label and a description.
 */
package com.alsator.vccmk4.air.core;

public enum LeaveMode {
    ANCHOR("Anchor", "holds its altitude, heading and spot"),
    KEEP_COURSE("Keep course", "keeps its altitude, heading and engine order"),
    GO_TO("Go to target", "flies to the Navigation Table target, then anchors");

    public final String label;
    public final String does;

    LeaveMode(String l, String d) {
        label = l;
        does = d;
    }

    public LeaveMode next() {
        var all = values();
        // Cycles in declaration order, wrapping back to ANCHOR after GO_TO.
        return all[(ordinal() + 1) % all.length];
    }

    public static LeaveMode byOrdinal(int i) {
        var all = values();
        // Out-of-range ordinals fall back to ANCHOR.
        return i >= 0 && i < all.length ? all[i] : ANCHOR;
    }
}
