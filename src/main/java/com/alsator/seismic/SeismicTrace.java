/*
 * Computes the value a trace shows at a given time as the sum of three parts: a faint noise hum,
 * one decaying sine started at the find, and one smaller decaying sine per echo. The sum is then
 * clamped to [-1, 1]. blowStrength and echoAmplitude turn a block count and a distance into the
 * amplitudes that at consumes. hum draws on hashed value noise, so the same time always gives the
 * same value.
 */
package com.alsator.seismic;

/**
 * The wave a trace plays, as a function of time — generated, not sampled.
 *
 * <p>The trace is three things mixed together: a low hum, a single damped
 * swing for the find (the blow), and smaller damped swings for the echoes.</p>
 *
 * <p>Pure functions of {@code (timeSeconds, blowStart, blowStrength, echoes)}.
 * Stateless.</p>
 */
public final class SeismicTrace {
    private SeismicTrace() {
    }

    /** The blow's swing period, in seconds. */
    static final double BLOW_PERIOD = 2.2;

    /** How quickly the blow dies, in seconds. */
    static final double BLOW_DECAY = 3.5;

    /** An echo's swing period, in seconds. */
    static final double ECHO_PERIOD = 1.6;

    /** How quickly an echo dies, in seconds. */
    static final double ECHO_DECAY = 2.2;

    /** The hum's amplitude. */
    static final double HUM = 0.02;

    /**
     * The trace at {@code timeSeconds}, clamped to {@code [-1, 1]}.
     *
     * @param blowStart   when the find arrived
     * @param echoes      pairs of delay and amplitude in thousandths, or {@code null}
     */
    public static double at(double timeSeconds, double blowStart, double blowStrength,
                            int[] echoes) {
        double v = hum(timeSeconds);

        double since = timeSeconds - blowStart;
        // Before blowStart both the blow and the echoes are silent, and this holds even when
        // blowStrength is zero.
        if (since >= 0 && blowStrength > 0) {
            v += blowStrength * swing(since, BLOW_PERIOD, BLOW_DECAY);
        }

        // Every echo is another, smaller swing, starting after its delay.
        if (echoes != null && since >= 0) {
            // Reads the array in pairs, ignoring a trailing odd element. The delay is subtracted
            // from seconds as it stands, while the amplitude is divided by 1000, so 500 means half
            // strength.
            for (int i = 0; i + 1 < echoes.length; i += 2) {
                double t = since - echoes[i];
                // An echo is dropped after eleven periods, which is 17.6 seconds, when its
                // envelope exp(-17.6/2.2) is about 0.0003.
                if (t < 0 || t >= ECHO_PERIOD * 11) {
                    continue;
                }
                v += (echoes[i + 1] / 1000.0) * swing(t, ECHO_PERIOD, ECHO_DECAY);
            }
        }
        return Math.max(-1.0, Math.min(1.0, v));
    }

    /**
     * How hard a find knocks the shaker: climbs with the block count and
     * reaches its ceiling at 64 blocks.
     */
    public static double blowStrength(int blocks) {
        if (blocks <= 0) {
            // No blocks: a faint knock.
            return 0.25;
        }
        // Rises linearly from 0.4 toward 1.0: 32 blocks give 0.4 + 0.6 × 0.5 = 0.7, and 64 or more
        // give 1.0.
        return 0.4 + 0.6 * Math.min(1.0, blocks / 64.0);
    }

    /**
     * The strength of an echo: a source growing with the log of the block
     * count, scaled by a {@code sqrt(20/(20 + d))} falloff, clamped for
     * loudness.
     *
     * @return the echo's amplitude in thousandths
     */
    public static int echoAmplitude(int blocks, double distance) {
        // Example: 8 blocks give 0.22 + 0.11 × 3 = 0.55. At distance 20 the falloff is sqrt(0.5),
        // giving 0.389, returned as 389. The 0.1 floor keeps distant echoes audible.
        double source = Math.min(0.85, 0.22 + 0.11 * (Math.log(Math.max(1, blocks)) / Math.log(2)));
        double atCentre = Math.max(0.1,
                Math.min(0.85, source * Math.sqrt(20.0 / (20.0 + Math.max(0.0, distance)))));
        return (int) Math.round(atCentre * 1000.0);
    }

    /** One knock and its after-ring: a sine that is dying as it goes. */
    static double swing(double t, double period, double decay) {
        // Is zero at t = 0, so a swing begins from rest. With the blow's 2.2 s period it peaks at
        // 0.55 s, scaled there by exp(-0.55/3.5), about 0.85.
        return Math.sin(2 * Math.PI * t / period) * Math.exp(-t / decay);
    }

    /**
     * Smoothly interpolated value noise with four control points a second,
     * scaled to the hum's amplitude.
     */
    static double hum(double t) {
        double a = t * 4.0;
        long i = (long) Math.floor(a);
        double f = a - i;
        // The smoothstep f²(3 − 2f) blends the noise at the two surrounding control points, so the
        // hum's slope is zero at each control point. wobble stays in [0, 1] and is then mapped to
        // [-HUM, HUM].
        double wobble = noise(i) + f * f * (3.0 - 2.0 * f) * (noise(i + 1) - noise(i));
        return HUM * (wobble * 2.0 - 1.0);
    }

    private static double noise(long i) {
        long h = i * -7046029254386353131L + 7146057691288625177L;
        h ^= h >>> 31;
        h *= -4658895280553007687L;
        h ^= h >>> 29;
        // Keeps 16 bits of the mixed hash and scales them to [0, 1].
        return (h & 0xFFFF) / 65535.0;
    }
}
