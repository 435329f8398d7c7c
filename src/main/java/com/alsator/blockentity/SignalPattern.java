/*
 * Names eight light signal patterns, each with a display label, and turns elapsed seconds into a
 * brightness from 0 to 1. brightness picks a shape for each pattern: fixed levels, soft-edged time
 * windows built by gate, a cosine pulse, a beam from lobe that depends on the vane angle, a
 * decaying strobe, or a pseudo-random stutter from hash01. spinsVane marks the one pattern whose
 * result uses the angle, and ROTATE_HZ sets that beam's turn rate.
 */
package com.alsator.blockentity;

public enum SignalPattern {
    OFF("Off"),
    STEADY("Steady"),
    BLINK("Blink"),
    FLASH("Double flash"),
    PULSE("Pulse"),
    ROTATE("Rotating"),
    STROBE("Strobe"),
    FAULT("Fault stutter");

    /**
     * Beam turns per second: the phase advances 0.9 × 2π radians each second, so one full sweep
     * takes about 1.11 s.
     */
    public static final double ROTATE_HZ = 0.9;

    private final String displayName;

    SignalPattern(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean spinsVane() {
        return this == ROTATE;
    }

    /** Brightness (0..1) for a time in seconds, a vane angle and a per-instance offset used by the flicker hash. */
    public double brightness(double time, double rot, double hashSeed) {
        return switch (this) {
            case OFF -> 0.0;
            case STEADY -> 1.0;
            case BLINK -> {
                // One-second cycle, lit from 0 to 0.5 s with a 0.035 s fade after. For example, t
                // = 0.52 gives 1 − 0.02/0.035 ≈ 0.43. For non-negative time t never drops below 0,
                // so the light snaps on at each cycle start.
                double t = time % 1.0;
                yield gate(t, 0.0, 0.5);
            }
            case FLASH -> {
                // 1.5 s cycle with two 0.1 s flashes starting at 0 and 0.26 s. Their ramps end at
                // 0.135 and begin at 0.225, so they never overlap, and max simply picks whichever
                // is active.
                double t = time % 1.5;
                yield Math.max(gate(t, 0.00, 0.10), gate(t, 0.26, 0.36));
            }
            case PULSE -> {
                // 2.4 s cosine cycle: w runs from 0 at time 0 to 1 at 1.2 s, so the output swings
                // between 0.25 and 1.0 and never goes dark.
                double w = 0.5 - 0.5 * Math.cos(time * (2.0 * Math.PI / 2.4));
                yield 0.25 + 0.75 * w;
            }
            case ROTATE -> {
                double phase = time * ROTATE_HZ * 2.0 * Math.PI;
                // Bright where the vane angle meets the beam phase, plus a rear lobe at 0.55
                // strength half a turn away, over a 0.18 floor. The front peak is 0.18 + 0.92 =
                // 1.10, clipped to 1; the rear peak is 0.18 + 0.92 × 0.55 ≈ 0.69.
                double b = 0.18 + 0.92 * (lobe(rot - phase) + 0.55 * lobe(rot - phase + Math.PI));
                yield Math.min(1.0, b);
            }
            case STROBE -> {
                double t = time % 1.25;
                // 1.25 s cycle: full brightness for 0.045 s, then a drop to 0.9 that decays with a
                // 0.075 s time constant. At t = 0.12 this gives 0.9 × e⁻¹ ≈ 0.33.
                yield t < 0.045 ? 1.0 : 0.9 * Math.exp(-(t - 0.045) / 0.075);
            }
            case FAULT -> {
                // Time is cut into 1/12 s cells, shifted by hashSeed so separate instances stutter
                // out of step. A cell is dark when its own hash is below 0.42. Dividing by 7
                // groups seven cells, so whole stretches of about 0.58 s go dark with a 25%
                // chance. Otherwise the cell gets a steady 0.55 to 1.0.
                long cell = (long) Math.floor((time + hashSeed) * 12.0);
                if (hash01(cell) < 0.42) yield 0.0;
                if (hash01(cell / 7) < 0.25) yield 0.0;
                yield 0.55 + 0.45 * hash01(cell * 3 + 1);
            }
        };
    }

    /**
     * Trapezoid: 1 inside [start, end], linear ramps of width f on either side, 0 further out.
     */
    private static double gate(double x, double start, double end) {
        final double f = 0.035;
        if (x < start - f || x > end + f) return 0.0;
        if (x < start) return (x - (start - f)) / f;
        if (x > end) return 1.0 - (x - end) / f;
        return 1.0;
    }

    /**
     * Cubed cosine within a quarter turn either side of the beam and zero beyond it, which narrows
     * the beam to a sharper highlight.
     */
    private static double lobe(double dAngle) {
        double c = Math.cos(dAngle);
        return c <= 0.0 ? 0.0 : c * c * c;
    }

    /**
     * Deterministic, so the same cell always gives the same value. Multiply and xor-shift steps
     * mix the bits, and the top 53 bits divided by 2^53 give a double in [0, 1) without rounding.
     */
    private static double hash01(long n) {
        long h = n * 0x9E3779B97F4A7C15L;
        h ^= h >>> 30;
        h *= 0xBF58476D1CE4E5B9L;
        h ^= h >>> 27;
        return ((h >>> 11) & 0x1FFFFFFFFFFFFFL) / (double) (1L << 53);
    }
}
