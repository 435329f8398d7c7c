/*
 * Gives the goggle lamp's warmth and brightness from the down flag and the seconds since the
 * flick. The lamp stays dark until GoggleMotion's landing time, then warms along a smoothstep over
 * WARM_SECONDS. heat's -1 marks dark, so lit, warm and level share one threshold.
 */
package com.alsator.aviatorhelmet;

/**
 * The goggle lamp's warm-up, as a function of time since the goggles came down.
 */
public final class LampWarmth {

    /** Seconds the lamp takes to warm up fully after the stroke lands. */
    public static final double WARM_SECONDS = 0.35;
    /** The level the lamp starts at when it lights. */
    public static final double FIRST_LIGHT = 0.25;

    private LampWarmth() {}

    /** The warm-up envelope: -1 dark, then 0..1 as it warms (smoothstep). */
    private static double heat(boolean down, double seconds) {
        if (!down || seconds < GoggleMotion.LAND_SECONDS) return -1;
        // At 0.39+0.175 s, t is 0.5 and the smoothstep is 0.5, so level is 0.25+0.75*0.5=0.625.
        double t = Math.min(1, (seconds - GoggleMotion.LAND_SECONDS) / WARM_SECONDS);
        return t * t * (3 - 2 * t);
    }

    /** How warm the lamp is: 0 cold through 1 fully warm. */
    public static double warm(boolean down, double seconds) {
        return Math.max(0, heat(down, seconds));
    }

    /** How bright the lamp shines: 0 dark, otherwise from the first-light floor up to full. */
    public static double level(boolean down, double seconds) {
        double warm = heat(down, seconds);
        // At landing the brightness jumps straight to FIRST_LIGHT instead of rising from zero.
        return warm < 0 ? 0 : FIRST_LIGHT + (1 - FIRST_LIGHT) * warm;
    }

    /** Lit at all. */
    public static boolean lit(boolean down, double seconds) {
        return heat(down, seconds) >= 0;
    }
}
