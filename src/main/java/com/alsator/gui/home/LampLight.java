/*
 * Turns a lamp's state and its position in a row of lamps into whether it lights the floor and how
 * brightly.
 */
package com.alsator.gui.home;

import com.alsator.power.HomeSegment;

/** What it takes for a placed lamp to throw light. */
public final class LampLight {

    private LampLight() {}

    /** Only {@link HomeSegment.State#ON ON} lamps pool light on the floor. */
    public static boolean pools(HomeSegment.State state) {
        return state == HomeSegment.State.ON;
    }

    /**
     * How bright lamp {@code index} of {@code count} is: rising with the index to
     * full at the last one, and full when there is only one lamp.
     */
    public static float level(int index, int count) {
        if (count <= 1) return 1f;
        // Index 0 of 4 gives 0.25, and index 3 of 4 gives 1. The clamp keeps indices outside
        // 0..count-1 within 0..1.
        return Math.max(0f, Math.min(1f, (index + 1f) / count));
    }
}
