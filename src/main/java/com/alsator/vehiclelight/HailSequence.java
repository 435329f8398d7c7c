/*
 * Maps the time since a hail started to a brightness per lens and a headlight aim, keeping no
 * state of its own. A Hail turns game ticks into seconds, and place spreads lamps over a unit
 * polygon. lens gives a brightness for a role, time and place, and aim gives the headlight
 * offsets. The constants lay out one 2.6 s timeline: all dark, relight from the centre outward,
 * then tail scan, indicator blinks and headlight run, then a settle.
 */
package com.alsator.vehiclelight;

import com.alsator.vccmk4.core.LinkSource;

/**
 * The hail sequence as pure functions — no Minecraft imports. A hail runs
 * {@code 0 .. END} seconds after its start; this gives each lens's brightness
 * and the headlight aim at any point of it.
 */
public final class HailSequence {

    private HailSequence() {}

    /** Length of the sequence, seconds. */
    public static final double END = 2.6;

    /** Seconds during which every lens is dark. */
    public static final double DARK = 0.26;

    /**
     * Lenses relight from the centre out: a lens at the rim waits this many
     * seconds after {@link #DARK}; the check phase ends at {@link #CHECK_END}.
     */
    public static final double CHECK_SPREAD = 0.3;
    /**
     * The check phase spans the 0.44 s after the dark; a rim lens relights at 0.56 s, so it is lit
     * for only the last 0.14 s of it.
     */
    public static final double CHECK_END = 0.7;

    /** End of the headlight run and the tail scanner, seconds. */
    public static final double RUN_END = 2.2;

    /** Indicator blinks: on from each start to its end, seconds. */
    static final double BLINK_1 = 0.85;
    static final double BLINK_1_END = 1.05;
    static final double BLINK_2 = 1.2;
    static final double BLINK_2_END = 1.4;

    /** Tail lamps fall from full to {@link #TAIL_LEVEL} until this, then the scanner runs. */
    static final double TAIL_FALL_END = 1.1;

    /** Lateral half-width of the scanner's lit band. */
    static final double SCAN_WIDTH = 0.6;

    /**
     * Tail lamps fall to, and finish at, the DIM glow's own level.
     */
    static final double TAIL_LEVEL = VehicleLightGlow.DIM.level();

    /**
     * What a lamp does during a hail — one Role per kind of voice, not per kind
     * of lamp.
     */
    public enum Role {
        HEADLIGHT,
        REVERSE,
        TAIL,
        INDICATOR,
        /** Anything else — ignores the hail. */
        OTHER;

        /** Voice for a negotiated role; OFF has none. */
        public static Role of(LinkSource source) {
            if (source == null) {
                return null;
            }
            return switch (source) {
                // OFF maps to null, which lens treats as not drawing the lamp at all.
                case OFF -> null;
                case HEADLIGHT, DRIVING -> HEADLIGHT;
                case REVERSE -> REVERSE;
                case TAIL_BRAKE, BRAKE -> TAIL;
                case LEFT, RIGHT -> INDICATOR;
                default -> OTHER;
            };
        }

        /** From a block-entity byte; out of range is {@code null}. */
        public static Role byOrdinal(int ordinal) {
            Role[] all = Role.values();
            // Guards the byte read back from the update tag against an ordinal no Role has.
            return ordinal >= 0 && ordinal < all.length ? all[ordinal] : null;
        }
    }

    /**
     * A lamp's place in the polygon: {@code radial} is the distance from the
     * bounding-box centre over the furthest lamp's (0 = centre, 1 = rim),
     * {@code lateral} is the first coordinate's offset from the centre over the
     * half-width, -1 .. 1, 0 dead centre.
     */
    public record Place(double radial, double lateral) {
        public static final Place MIDDLE = new Place(0, 0);
    }

    /** A hail: its start in game ticks, the lamp's role and its place. */
    public record Hail(long start, Role role, Place place) {
        /** Seconds since the start at this tick and partial tick; NaN outside the sequence. */
        public double seconds(long now, float partial) {
            // Ticks are 1/20 s, and partial adds the frame's fraction of a tick so levels move
            // smoothly between ticks. Example: 13 ticks after the start with partial 0.5 gives
            // 0.675 s.
            double at = (now - start + partial) / 20.0;
            return at >= 0 && at < END ? at : Double.NaN;
        }
    }

    /** Derive placements for a set of lamp positions. */
    public static Place[] place(double[] sx, double[] sy) {
        // Only as many lamps as the shorter array holds are placed.
        int n = Math.min(sx.length, sy.length);
        Place[] out = new Place[n];
        if (n == 0) {
            return out;
        }
        double minX = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < n; i++) {
            minX = Math.min(minX, sx[i]);
            maxX = Math.max(maxX, sx[i]);
            minY = Math.min(minY, sy[i]);
            maxY = Math.max(maxY, sy[i]);
        }
        double cx = (minX + maxX) / 2;
        double cy = (minY + maxY) / 2;
        double halfX = (maxX - minX) / 2;
        double maxRadius = 0;
        for (int i = 0; i < n; i++) {
            maxRadius = Math.max(maxRadius, Math.hypot(sx[i] - cx, sy[i] - cy));
        }
        for (int i = 0; i < n; i++) {
            // A single lamp, or lamps all at one point, has no radius and gets radial 0; lamps in
            // one vertical column get lateral 0. Example: with lamps at the four corners of x
            // -2..2, y 0..2, each lies √5 from the centre (0, 1), and the one at (2, 0) gets
            // radial 1 and lateral 1.
            double radial = maxRadius > 1e-6 ? Math.hypot(sx[i] - cx, sy[i] - cy) / maxRadius : 0;
            double lateral = halfX > 1e-6 ? (sx[i] - cx) / halfX : 0;
            out[i] = new Place(Math.min(1, radial), Math.max(-1, Math.min(1, lateral)));
        }
        return out;
    }

    /** An indicator or reverse lamp that is not OFF is busy signalling. */
    public static boolean signalling(Role role, VehicleLightGlow glow) {
        return (role == Role.INDICATOR || role == Role.REVERSE)
                && glow != VehicleLightGlow.OFF;
    }

    /** One brightness per lens at this point of the sequence; NaN = the hail does not draw this lens. */
    public static double lens(Role role, double at, Place place, double base, boolean suppressed) {
        // The !(at >= 0) test also rejects NaN, which Hail.seconds returns outside the sequence.
        if (role == null || !(at >= 0) || at >= END) {
            return Double.NaN;
        }
        // A suppressed lamp sits the hail out, except a tail lamp.
        if (suppressed && role != Role.TAIL) {
            return Double.NaN;
        }
        if (at < DARK) {
            return 0;
        }
        if (at < CHECK_END) {
            // Back on from the centre out: the further from the centre, the later.
            if (at - DARK < CHECK_SPREAD * (place == null ? 0 : place.radial())) {
                return 0;
            }
            // During the check a headlight returns to its own glow level rather than full.
            return role == Role.HEADLIGHT ? base : 1;
        }
        // After the check only tail and indicator lamps are drawn; headlight, reverse and other
        // lamps get NaN and show their own glow.
        switch (role) {
            case TAIL:
                if (at < TAIL_FALL_END) {
                    // Linear fall: halfway through, at 0.9 s, the level is 1 + (TAIL_LEVEL - 1) *
                    // 0.5.
                    return 1 + (TAIL_LEVEL - 1) * ((at - CHECK_END) / (TAIL_FALL_END - CHECK_END));
                }
                if (at < RUN_END) {
                    double lateral = place == null ? 0 : place.lateral();
                    // The lit band is a triangle: a lamp at lateral 0 with the scanner at 0.3 is
                    // half lit (1 - 0.3 / 0.6). A lamp 0.6 or more from the scanner stays at the
                    // tail level.
                    double lit = Math.max(0, 1 - Math.abs(lateral - scanner(at)) / SCAN_WIDTH);
                    return TAIL_LEVEL + (1 - TAIL_LEVEL) * lit;
                }
                return TAIL_LEVEL;
            case INDICATOR:
                if (at >= BLINK_2_END) {
                    return Double.NaN;
                }
                // Lit from 0.85 to 1.05 s and from 1.2 to 1.4 s, and dark between 0.7 and 0.85 s
                // and in the gap. After 1.4 s the indicator shows its own glow again.
                return at >= BLINK_1 && at < BLINK_1_END || at >= BLINK_2 ? 1 : 0;
            default:
                return Double.NaN;
        }
    }

    /** Lateral position of the tail scanner: sweeps -1 → 1 → -1 between {@link #TAIL_FALL_END} and {@link #RUN_END}. */
    static double scanner(double at) {
        double t = Math.max(0, Math.min(1, (at - TAIL_FALL_END) / (RUN_END - TAIL_FALL_END)));
        // Triangle wave over t: 0 at t = 0.25, 1 at t = 0.5, back to 0 at 0.75 and -1 at the end.
        return t <= 0.5 ? -1 + 4 * t : 3 - 4 * t;
    }

    public static final double MAX_SPEED = 3.0;

    /** Headlight run targets, degrees, and the settle overshoot. */
    public static final double RUN_DOWN = 6;

    public static final double RUN_UP = 4;
    public static final double RUN_SIDE = 15;
    public static final double OVERSHOOT = 0.12;

    public record Aim(double down, double left, double settle) {
        public static final Aim LEVELLED = new Aim(0, 0, 1);
    }

    /**
     * Each row is a time in seconds, then a down and a left offset, and aim eases between
     * consecutive rows. The run goes level, down 6, up 4, 15 to one side, then the other, and
     * level again at RUN_END.
     */
    private static final double[][] RUN = {
        {0.70, 0, 0},
        {0.95, RUN_DOWN, 0},
        {1.25, -RUN_UP, 0},
        {1.55, 0, RUN_SIDE},
        {1.95, 0, -RUN_SIDE},
        {2.20, 0, 0},
    };

    /**
     * The headlight aim at this point of the sequence: unsettled until
     * {@link #CHECK_END}, then eased through the {@link #RUN} keyframes until
     * {@link #RUN_END}, then settling with an overshoot to level.
     */
    public static Aim aim(double at) {
        if (!(at >= 0) || at >= END) {
            return Aim.LEVELLED;
        }
        if (at < CHECK_END) {
            return new Aim(0, 0, 0);
        }
        if (at < RUN_END) {
            // Rows are in time order, so the first row not earlier than at closes the segment.
            // Example: 0.825 s is halfway from 0.70 to 0.95, and smooth(0.5) = 0.5 gives down 3.
            for (int i = 0; i + 1 < RUN.length; i++) {
                double[] from = RUN[i];
                double[] to = RUN[i + 1];
                if (at <= to[0]) {
                    double t = smooth((at - from[0]) / (to[0] - from[0]));
                    return new Aim(from[1] + (to[1] - from[1]) * t, from[2] + (to[2] - from[2]) * t, 0);
                }
            }
            return new Aim(0, 0, 0);
        }
        double t = (at - RUN_END) / (END - RUN_END);
        // Up to 1.12 (1 + OVERSHOOT), then back down to 1.
        double settle = t <= 0.6 ? 1.12 * smooth(t / 0.6) : 1.12 - OVERSHOOT * smooth((t - 0.6) / 0.4);
        return new Aim(0, 0, settle);
    }

    private static double smooth(double x) {
        // Smoothstep on the clamped input: 0 at 0, 0.5 at 0.5 and 1 at 1, with zero slope at both
        // ends.
        double t = Math.max(0, Math.min(1, x));
        return t * t * (3 - 2 * t);
    }
}
