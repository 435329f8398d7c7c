/*
 * Converts horizontal points between a cabinet's facing and its fixed model frame by quarter turns
 * about the block centre, leaving y unchanged. On top of that it places the eight terminal studs,
 * tests clicks against them, and swings the door about a fixed pivot.
 */
package com.alsator.pducabinet;

/**
 * Horizontal transform between a cabinet's rotation and its model coordinates. Coordinates are
 * in block units, from 0 to 1.
 */
public final class CabinetGeometry {
    public static final double[] DOOR_PIVOT = {11.4 / 64.0, 45.3 / 64.0, 12.6 / 64.0};
    public static final double OPEN_ANGLE = 105.0;

    private CabinetGeometry() {}

    public static double[] toModel(int rotation, double u, double y, double v) {
        // floorMod accepts negative rotations, so -1 is treated as 3.
        return switch (Math.floorMod(rotation, 4)) {
            case 1 -> new double[] {v, y, 1 - u};
            case 2 -> new double[] {1 - u, y, 1 - v};
            case 3 -> new double[] {1 - v, y, u};
            default -> new double[] {u, y, v};
        };
    }

    public static double[] toWorld(int rotation, double u, double y, double v) {
        // Negating the rotation gives the inverse turn: rotation 1 maps (u, v) to (v, 1 − u), and
        // rotation 3 maps that back to (u, v).
        return toModel(-rotation, u, y, v);
    }

    /** Position of one of the eight terminal studs, top to bottom. */
    public static double[] stud(int output, int rotation) {
        if (output < 0 || output >= 8) throw new IllegalArgumentException("Invalid output " + output);
        // Stud centres are 0.2 blocks apart in height, from about 1.766 for output 0 down to 0.366
        // for output 7.
        return toWorld(rotation, 23.2 / 64.0, (28.25 - output * 3.2) / 16.0, 62.2 / 64.0);
    }

    /** Half-width 6.8/64 across and 5.8/64 along eight 3.2-px centres; -1 when no stud is hit. */
    public static int pick(int rotation, double x, double y, double z) {
        // Only model x and y are tested, and z is ignored. Each stud's window is ±0.091 around
        // centres 0.2 apart, so windows never overlap and at most one index matches.
        double[] local = toModel(rotation, x, y, z);
        if (Math.abs(local[0] - 23.2 / 64.0) > 6.8 / 64.0) return -1;
        for (int i = 0; i < 8; i++) {
            if (Math.abs(local[1] - (28.25 - i * 3.2) / 16.0) <= 5.8 / 64.0) return i;
        }
        return -1;
    }

    /** Rotates a door point about {@link #DOOR_PIVOT} around the vertical axis. */
    public static double[] doorPoint(double[] point, double degrees) {
        double radians = Math.toRadians(degrees);
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        double x = point[0] - DOOR_PIVOT[0];
        double z = point[2] - DOOR_PIVOT[2];
        // Rotates in the x–z plane about the pivot; at 90° a point offset (x, z) from the pivot
        // moves to offset (z, −x).
        return new double[] {DOOR_PIVOT[0] + x * cos + z * sin, point[1],
                DOOR_PIVOT[2] - x * sin + z * cos};
    }

    public static double doorAngle(double from, boolean open, double elapsedMillis, double durationMillis) {
        // Duration is floored at 1 ms to avoid a division by zero, and progress is clamped to 0–1
        // before the smoothstep 3p² − 2p³ eases both ends. At a quarter of the time progress
        // becomes 0.156, so a door opening from 0° reaches about 16.4°.
        double progress = Math.max(0, Math.min(1, elapsedMillis / Math.max(1, durationMillis)));
        progress = progress * progress * (3 - 2 * progress);
        return from + ((open ? OPEN_ANGLE : 0.0) - from) * progress;
    }
}
