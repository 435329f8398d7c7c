/*
 * Holds the cabinet's fixed geometry as public constants in block-local units. It derives part
 * placement from those constants: jars by index onto shelf columns and ladder notches and lamps
 * from a level and the game time. It also gives the corner lugs and bus path, and the travelling
 * head and flash of the return path. Every method is static and reads only its arguments and these
 * constants, so the same inputs always place parts the same way.
 */
package com.alsator.stormcoil;

/**
 * The cabinet's layout in block-local units -- shelves and jars, the spark
 * disc and its housing, the XF bay, the dial, the main bus and the bezel
 * plate with its lamps and notch ladder -- and the pure helpers that place
 * parts on it. GUI-free.
 */
public final class CoilCabinet {

    /**
     * No instances; everything here is static.
     */
    private CoilCabinet() {}

    /** Jars in the cabinet. */
    public static final int JARS = 8;
    /** Jars per shelf; later jars go on the next shelf. */
    public static final int PER_SHELF = 4;
    /** The bay opening. */
    public static final double BAY_X0 = 4.6, BAY_X1 = 15.4, BAY_TOP = 6.3, BAY_DEPTH = 3.4;
    /** Shelf top faces, indexed by shelf. */
    public static final double[] SHELF_Y = {0.9, 3.75};
    public static final double SHELF_THICK = 0.25;
    /** Jar-column X centres. */
    public static final double[] JAR_X = {6.05, 8.7, 11.35, 14.0};
    /** Jar Z centres, indexed by shelf. */
    public static final double[] JAR_Z = {1.35, 2.14};
    public static final double UPPER_SHELF_Z = 1.0;
    /** Jar radius. */
    public static final double JAR_R = 1.05;
    public static final double FOIL_PROUD = 0.04;
    public static final double FOIL_TOP = 0.62;
    public static final double GLASS_TOP = 1.6;
    /** Cap top, rod top and knob centre. */
    public static final double CAP_TOP = 1.8;
    public static final double CAP_PROUD = 1.6 / 32;
    public static final double ROD_TOP = 1.98;
    public static final double KNOB_Y = 2.13;
    public static final double KNOB_R = 0.26;
    public static final double RISER_X0 = 4.6;
    public static final double RISER_X1 = 4.9;
    public static final double GAP_X = 16 / 2.0, GAP_Z = 5.0;
    /** The spark disc, local Y. */
    public static final double DISC_Y0 = 8.0, DISC_Y1 = 8.4, DISC_R = 2.9;
    public static final double STUD_IN = 2.6, STUD_OUT = 3.9, STUD_HALF = 0.27;
    /** Gap between the disc faces. */
    public static final double SPARK_GAP = 0.35;
    public static final double[] ELECTRODE_X = {3.7499999999999996, 12.25};
    public static final double ELECTRODE_Y = 8.2;
    /** Window X span. */
    public static final double WINDOW_X0 = 3.0, WINDOW_X1 = 13.0;
    public static final double GLASS_Z = 0.55;
    public static final double HOUSE_FLOOR = 7.05, HOUSE_CEILING = 10.0;
    public static final double HOUSE_X0 = 1.0, HOUSE_X1 = 15.0;
    public static final int MARKS = 10;
    public static final double MARK_Y0 = 7.6, MARK_Y1 = 9.4;
    /** First mark's Z and the spacing between marks; see {@link #markZ}. */
    public static final double MARK_Z0 = 2.1, MARK_PITCH = 1.2, MARK_W = 0.9;
    public static final double[] SECURITY_LAMP = {14.5, 8.5, 0};

    /**
     * The XF bay takes the bay opening's X range, so moving BAY_X0 or BAY_X1 moves it too.
     */
    public static final double XF_X0 = BAY_X0, XF_X1 = BAY_X1;
    public static final double XF_FLOOR = 0.9, XF_TOP = 6.3, XF_BACK = 12.35;
    public static final double[] LEG_X = {7.0, 13.0};
    public static final double LEG_Z = 14.2;
    /** Leg footprint: half-extent 0.7 on X, 0.9 on Z. */
    public static final double LEG_HALF_X = 0.7, LEG_HALF_Z = 0.9;
    public static final double YOKE_Y0 = 1.2;
    public static final double YOKE_LOW = 2.0, YOKE_HIGH = 5.0, YOKE_Y1 = 5.8;
    public static final double WIND_R = 1.45, WIND_W = 0.3;
    public static final double WIND_Y0 = 2.35, WIND_Y1 = 4.65;
    public static final int WIND_TURNS = 3;
    public static final double[] LOUVRE_Y = {1.35, 2.2, 3.05};
    /** The dial. */
    public static final double DIAL_X = 2.0, DIAL_Y = 3.4, DIAL_R = 1.6;
    public static final double NEEDLE_Y = 2.45, NEEDLE_LEN = 1.75;
    /** Pointer travel. */
    public static final double NEEDLE_SWEEP = 55;

    public static final double BUS_OUT = 0.3, BUS_Y0 = 0.15, BUS_Y1 = 0.75;
    /** X of the terminal the bus ends at; see {@link #busPath}. */
    public static final double TERMINAL_X = 10.0;

    /** Lengths along the return path: the strap, then the bus. */
    public static final double RETURN_STRAP = 4.8;
    public static final double RETURN_BUS = 5.0;
    public static final double RETURN_TICKS = 12.3;

    public static final double BOX_Y = 5.5, TARGETS_Z = 4.5, HEIGHT_Z = 11.5;
    /**
     * BOX_HALF works out to 2.8 and ICON_HALF to 1.4.
     */
    public static final double BOX_SCALE = 0.35, BOX_HALF = 16 * BOX_SCALE / 2.0, ICON_HALF = BOX_HALF * 0.5;

    public static final double BEZEL_IN = 2.1, BEZEL_OUT = 2.7;
    /** The bezel plate's span. */
    public static final double PLATE_Y0 = 0.8, PLATE_Y1 = 9.8;
    public static final double PLATE_Z0 = 0.3, PLATE_Z1 = 15.7;
    /** The lamps' Z span and heights. */
    public static final double LAMP_Z0 = 0.6, LAMP_Z1 = 24 / 16.0;
    public static final double[] LAMP_Y = {3.2, 4.9, 6.6};
    /** Notch heights on the ladder. */
    public static final double[] NOTCH_Y = {2.9, 4.2, 5.5, 6.8};
    public static final double LAMP_H = 1.2, LADDER_Z0 = 14.5, LADDER_Z1 = 15.4,
            NOTCH_H = 1.0;

    /** Blink period, in ticks, of a blocked notch. */
    public static final int BLINK_TICKS = 16;

    /** A ladder notch's state. */
    public enum Notch { DARK, LIT, BLOCKED_ON, BLOCKED_OFF }

    /** Target lamps for a policy, as {hostile, transform, arcsAtPlayers} */
    public static boolean[] targetLamps(CoilRules.Policy policy) {
        // A missing policy lights no lamp: three false entries.
        if (policy == null) {
            return new boolean[3];
        }
        // A policy without its own rule falls back to the rule CoilRules.ruleOf gives for its
        // mode.
        CoilRules.Rule half = policy.rule() != null ? policy.rule() : CoilRules.ruleOf(policy.mode());
        return new boolean[]{half.hostile(), half.transform(), half.arcsAtPlayers()};
    }

    /** A notch's state: lit once the level reaches it, blinking when it is
     *      the blocked stage, dark otherwise. */
    public static Notch notch(int notch, double level, int stageFit, boolean fitBlocked, long gameTime) {
        // The half-step threshold lights a notch from halfway below it: level 2.5 lights notch 3
        // and level 2.4 does not. Lighting is checked first, so it wins over blocking.
        if (level >= notch - 0.5) {
            return Notch.LIT;
        }
        if (fitBlocked && notch == stageFit) {
            // floorMod keeps negative times in 0..15, so a blocked notch is BLOCKED_ON for ticks 0
            // to 7 of every 16 and BLOCKED_OFF for 8 to 15.
            return Math.floorMod(gameTime, BLINK_TICKS) < BLINK_TICKS / 2
                    ? Notch.BLOCKED_ON
                    : Notch.BLOCKED_OFF;
        }
        return Notch.DARK;
    }

    /** A corner lug's point, corners taken in order around the square. */
    public static double[] lug(int corner) {
        // floorMod wraps any int onto the four corners, so corner 4 is corner 0 and corner -1 is
        // corner 3.
        return switch (Math.floorMod(corner, 4)) {
            case 0 -> new double[]{-0.3, -0.3};
            case 1 -> new double[]{16.3, -0.3};
            case 2 -> new double[]{16.3, 16.3};
            default -> new double[]{-0.3, 16.3};
        };
    }

    /**
     * The main bus as a path from the given corner lug to the terminal at
     * {@link #TERMINAL_X}. Corners 0 and 1 first run to the terminal's edge,
     * then along it; corners 2 and 3 go straight.
     */
    public static double[][] busPath(int corner) {
        double[] lug = lug(corner), terminal = {TERMINAL_X, 16.3};
        // Example: corner 0 runs from (-0.3, -0.3) to (-0.3, 16.3), then to (10, 16.3). Corner 2
        // already has 16.3 as its second coordinate, so its path is one segment from (16.3, 16.3).
        return Math.floorMod(corner, 4) <= 1
                ? new double[][]{lug, {lug[0], 16.3}, terminal}
                : new double[][]{lug, terminal};
    }

    /** The strap's head along the return path: 1 at {@code s = 0}, 0 at {@link #RETURN_STRAP} */
    public static double strapHead(double s) {
        // Not clamped: s = 2.4 gives 0.5, and past the strap the value goes negative.
        return 1 - s / RETURN_STRAP;
    }

    /** The bus's head along the return path: 0 at the strap's end, 1 at the bus's end */
    public static double busHead(double s) {
        // Also unclamped: it is 0 at s = 4.8 and 1 at s = 9.8, and negative while the head is
        // still on the strap.
        return (s - RETURN_STRAP) / RETURN_BUS;
    }

    /** The terminal's flash: peaks where the return path reaches the terminal
     *      and fades out over 2.5 either side, cut off early before it. */
    public static double terminalFlash(double s) {
        // delta is how far the head is past the terminal, which the return path reaches at s =
        // 9.8.
        double delta = s - RETURN_STRAP - RETURN_BUS;
        if (delta < -0.5 || delta > 2.500000000000001) {
            return 0;
        }
        // Falls off linearly over 2.5: s = 10.8 gives 0.6 and s = 9.3 gives 0.8. Anything under s
        // = 9.3 was already cut to 0 above.
        return Math.max(0, 1 - Math.abs(delta) / (RETURN_BUS / 2.0));
    }

    /** A jar's column X */
    public static double jarX(int lamp) { return JAR_X[Math.floorMod(lamp, PER_SHELF)]; }

    /** A jar's shelf top face. */
    public static double jarY(int lamp) { return SHELF_Y[shelf(lamp)]; }

    /** A jar's Z, by its shelf. */
    public static double jarZ(int lamp) { return JAR_Z[shelf(lamp)]; }

    /** The shelf a jar sits on */
    private static int shelf(int lamp) {
        // lamp / PER_SHELF picks the shelf, clamped to the last one. Lamp 5 sits on shelf 1, lamp
        // 9 is also placed on shelf 1, and integer division sends -1 to shelf 0.
        return Math.max(0, Math.min(SHELF_Y.length - 1, lamp / PER_SHELF));
    }
    /**
     * Marks are evenly spaced from MARK_Z0: mark 3 sits at 2.1 + 3 × 1.2 = 5.7.
     */
    public static double markZ(int mark) { return MARK_Z0 + mark * MARK_PITCH; }

    /** Fill of part {@code i} of {@code n} at the given overall level, clamped into 0..1. */
    public static double level(double level, int i, int n) {
        // Splits an overall 0..1 level across n equal parts that fill in order. With level 0.6 and
        // n 4, parts 0 and 1 are full, part 2 is 0.4 and part 3 is 0.
        return Math.max(0, Math.min(1, level * n - i));
    }

    /**
     * How many of the first {@code lamps} show any fill at {@code level}.
     */
    public static int lit(double level, int lamps) {
        // A partly filled part counts as lit, so the example above gives 3; lamps of 0 gives 0.
        int count = 0;
        for (int i = 0; i < lamps; i++) {
            if (level(level, i, lamps) > 0) {
                count++;
            }
        }
        return count;
    }
}
