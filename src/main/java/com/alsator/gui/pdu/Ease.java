/*
 * Moves an animated value a capped fraction of the remaining distance towards its target on each
 * tick, or jumps it straight there. The static flag, set for the span of still(Runnable), and the
 * client's reduce-motion setting both make ease return the target at once, so the jump and the
 * settled landing come out the same.
 */
package com.alsator.gui.pdu;

import com.alsator.ModConfiguration;

/**
 * The shared easing rule, so every animator in the terminal eases the same way.
 *
 * Every easer here caps the step at one and then snaps once the value is within
 * a thousandth of its target.
 */
public final class Ease {
    /**
     * When true every animator settles in one step. Also what reduce-motion falls
     * back to, so the jump and the still landing are the same code path.
     */
    private static boolean still;

    private Ease() {
    }

    /**
     * Run a block of settling with every animator under it snapping instead of
     * gliding.
     */
    public static void still(Runnable body) {
        // Saving and restoring, rather than clearing, means a still block nested inside another
        // leaves the outer block snapping after it returns. It also covers a body that throws.
        boolean saved = still;
        still = true;
        try {
            body.run();
        } finally {
            still = saved;
        }
    }

    /**
     * One tick of easing towards {@code target}.
     *
     * @param speed  the rate at a deltaTicks of 1.0
     * @param dt     deltaTicks as the client hands it in; zero or less counts as 1.0
     * @return the new value; equals {@code target} exactly once it has settled
     */
    public static float ease(float current, float target, float speed, float dt) {
        if (still || reduceMotion()) return target;
        // Example: speed 0.25 at dt 2.0 gives a step of 0.5, so moving from 0 towards 10 lands on
        // 5. Any product above 1 is capped, so the value never overshoots its target.
        float step = Math.min(speed * (dt <= 0 ? 1.0f : dt), 1.0f);
        float next = current + (target - current) * step;
        return Math.abs(target - next) < 0.001f ? target : next;
    }

    /** True when the player has asked for the instant landing everywhere. */
    public static boolean reduceMotion() {
        if (still) return true;
        try {
            return ModConfiguration.CLIENT.pduReduceMotion.get();
        } catch (RuntimeException notLoadedYet) {
            // No config loaded yet: fall back to the normal gliding motion.
            return false;
        }
    }
}
