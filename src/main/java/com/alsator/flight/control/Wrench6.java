/*
 * Immutable six-component target of three forces and three torques. It can be read by WrenchAxis
 * or by row index 0–5, and converted to and from a length-6 array, all in the same fx, fy, fz, tx,
 * ty, tz order.
 */
package com.alsator.flight.control;

/**
 * Generalized forces/torques target.
 */
public record Wrench6(double fx, double fy, double fz, double tx, double ty, double tz) {

    public static final Wrench6 ZERO = new Wrench6(0, 0, 0, 0, 0, 0);

    public double get(WrenchAxis axis) {
        return switch (axis) {
            case FX -> fx;
            case FY -> fy;
            case FZ -> fz;
            case TX -> tx;
            case TY -> ty;
            case TZ -> tz;
        };
    }

    /**
     * Row numbers match WrenchAxis.row, so row 4 returns ty just like TY does; any row outside 0–5
     * throws.
     */
    public double get(int row) {
        return switch (row) {
            case 0 -> fx;
            case 1 -> fy;
            case 2 -> fz;
            case 3 -> tx;
            case 4 -> ty;
            case 5 -> tz;
            default -> throw new IndexOutOfBoundsException("row=" + row);
        };
    }

    public double[] toArray() {
        return new double[]{fx, fy, fz, tx, ty, tz};
    }

    /**
     * Rejects any array that is not exactly six long, so a partial array is never padded or
     * truncated.
     */
    public static Wrench6 fromArray(double[] arr) {
        if (arr.length != 6) throw new IllegalArgumentException("len != 6");
        return new Wrench6(arr[0], arr[1], arr[2], arr[3], arr[4], arr[5]);
    }
}
