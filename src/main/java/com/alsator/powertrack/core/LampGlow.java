/*
 * tick advances the lamp once per tick, and glow(t) blends the previous and current glow for
 * frames drawn between ticks. Colour 0 means unlit, matching FeederLamp's DARK.
 */
package com.alsator.powertrack.core;

/**
 * A status lamp's glow over time.  It fades in towards the requested colour
 * and, when the colour changes, fades out first and switches colour once it
 * is nearly dark.
 */
public final class LampGlow {

    public static final float RISE = 0.34f;
    public static final float FALL = 0.25f;
    public static final float DARK = 0.04f;

    private float glow;
    private float glowPrev;
    /** The colour the lamp shows; lags {@code desired} until the fade reaches dark. */
    private int colour;

    public void tick(int desired) {
        glowPrev = glow;
        // The lamp brightens when the lamp is unlit, already shows the requested colour or has
        // faded below DARK; from 0 it reaches full glow after three ticks (0.34, 0.68, then 1.02
        // capped at 1).
        if (desired != 0 && (desired == colour || colour == 0 || glow < DARK)) {
            colour = desired;
            glow = Math.min(1f, glow + RISE);
        } else {
            glow = Math.max(0f, glow - FALL);
            // A change from full glow fades through 0.75, 0.5 and 0.25 to 0, switches colour at 0,
            // and rises from the next tick.
            if (glow < DARK && desired != colour) colour = desired;
        }
    }

    /** Glow interpolated at tick fraction {@code t}. */
    public float glow(float t) {
        return glowPrev + (glow - glowPrev) * t;
    }

    public int colour() { return colour; }
}
