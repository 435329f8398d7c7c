/*
 * Holds the shared UI animation constants and two pieces of global state. One is a reduced-motion
 * switch that turns stagger into an immediate full reveal. The other is an optional frozen wall
 * clock read from a system property.
 */
package com.alsator.statsmk3.ui;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/** Animation timing presets for the StatsMK3 UI. */
@OnlyIn(Dist.CLIENT)
public final class Motion {

    public static final float UI_STIFFNESS = 210.0f;
    public static final float UI_DAMPING = 26.0f;
    public static final float NEEDLE_STIFFNESS = 150.0f;
    public static final float NEEDLE_DAMPING = 24.5f;
    public static final float VIEW_TRANSITION = 0.28f;
    public static final float CHILD_STAGGER = 0.026f;
    public static final float HOVER = 0.12f;
    public static final float RAIL_INDICATOR = 0.38f;
    public static final float SERIES_REVEAL = 0.52f;
    public static final float TELEGRAPH_RING = 1.6f;
    public static final float VIEW_RISE = 9.0f;

    /** When set, staged reveals report fully revealed. */
    private static boolean reduced;

    private Motion() {
    }

    public static boolean reducedMotion() {
        return reduced;
    }

    public static void setReducedMotion(boolean reduced) {
        Motion.reduced = reduced;
    }

    /** System property holding a fixed wall-clock instant (epoch millis) for animations. */
    public static final String FROZEN_CLOCK = "create_stats.frozenAnimationClock";
    /**
     * Read once when the class initializes; Long.getLong yields null when the property is absent
     * or not a number, so setting the property later has no effect.
     */
    private static final Long FROZEN_MILLIS = Long.getLong(FROZEN_CLOCK);

    /** Wall time for animation targets; the frozen instant when the property is set. */
    public static long wallMillis() {
        return FROZEN_MILLIS != null ? FROZEN_MILLIS : System.currentTimeMillis();
    }

    /** 0 -> 1 staged reveal curve. */
    public static float stagger(float sinceEnter, int index) {
        if (reduced) {
            return 1.0f;
        }
        // Child index starts its reveal 0.04 + index * CHILD_STAGGER after entry and runs over
        // 0.28, in sinceEnter's units. Example: index 2 starts at 0.092, and sinceEnter 0.1 gives
        // (0.1 - 0.092) / 0.28, about 0.029, before easing.
        float denom = 0.28f;
        return Easing.expoOut(Easing.clamp01((sinceEnter - (0.04f + index * CHILD_STAGGER)) / denom));
    }
}
