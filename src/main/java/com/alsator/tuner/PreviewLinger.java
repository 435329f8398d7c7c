/*
 * Turns the time since a readout stopped being live into an opacity factor, and applies that
 * factor to a packed ARGB colour. strength gives the factor, gone says when drawing can stop, and
 * fade scales the alpha byte while leaving the colour bits alone.
 */
package com.alsator.tuner;

/**
 * When the pointer slides off a station and the panel swaps for the plain list, the readout should
 * not vanish — that makes it feel broken rather than over. This fades it out instead: there, in full,
 * for a little breathing room, then softly back into the list.
 *
 * <p>Pure maths, no rendering.
 */
public final class PreviewLinger {
    /** Fully visible for this long, then fading. */
    public static final long HOLD_MS = 5_000L;
    /** The fade itself, after the hold. */
    public static final long FADE_MS = 2_000L;

    private PreviewLinger() {}

    /**
     * How much of the stale text to show, in 0..1, a given time after it stopped being live. It holds at
     * full for a little, then eases off — smooth at both ends, so nothing snaps or judders.
     */
    public static double strength(long elapsedMs) {
        if (elapsedMs <= HOLD_MS) return 1.0;
        if (elapsedMs >= HOLD_MS + FADE_MS) return 0.0;
        // x runs from 0 to 1 across the fade. At 6000 ms, x is 0.5 and smoothstep gives 0.5. At
        // 5500 ms, x is 0.25 and strength is 0.84375.
        double x = (elapsedMs - HOLD_MS) / (double) FADE_MS;
        return 1.0 - x * x * (3.0 - 2.0 * x); // smoothstep, not a straight line
    }

    /** True once the linger has fully elapsed and there's nothing left to draw. */
    public static boolean gone(long elapsedMs) {
        return elapsedMs >= HOLD_MS + FADE_MS;
    }

    /** A colour with its alpha scaled by {@code factor} (0..1). */
    public static int fade(int argb, double factor) {
        // Alpha is the top byte, read unsigned with >>>. The factor is clamped, so it can never
        // push alpha above its old value or below 0. For example, alpha 200 at factor 0.5 becomes
        // 100.
        int a = (int) Math.round((argb >>> 24) * Math.max(0.0, Math.min(1.0, factor)));
        return (a << 24) | (argb & 0xFFFFFF);
    }
}
