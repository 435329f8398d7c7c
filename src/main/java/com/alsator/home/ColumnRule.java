/*
 * Maps one column's flags to a RoomFill.Cell and tests whether a column is roofed; both are pure
 * static functions.
 */
package com.alsator.home;

/**
 * Per-column classification: which {@link RoomFill.Cell} a column's grid
 * cell becomes.
 */
public final class ColumnRule {

    /** Barrier heights above this count as a wall. */
    public static final double BARRIER_ABOVE = 0.5;

    private ColumnRule() {}

    /**
     * Outside the home is OPEN; a door column is DOOR; a barrier higher than
     * {@link #BARRIER_ABOVE} or a non-walkable column is WALL; otherwise the
     * column is FLOOR when floored and OPEN when not.
     */
    public static RoomFill.Cell classify(boolean home, boolean door, double barrierAbove,
                                  boolean walkable, boolean floored) {
        // The checks run in priority order: outside the home beats everything, and a door beats
        // barrier height and walkability, so a door is never a WALL. A barrier of exactly 0.5 is
        // not a wall, but 0.6 is.
        if (!home) return RoomFill.Cell.OPEN;
        if (door) return RoomFill.Cell.DOOR;
        if (barrierAbove > BARRIER_ABOVE) return RoomFill.Cell.WALL;
        if (!walkable) return RoomFill.Cell.WALL;
        return floored ? RoomFill.Cell.FLOOR : RoomFill.Cell.OPEN;
    }

    /** A column is roofed when its high level lies above its top level. */
    public static boolean roofed(int topY, int highY) {
        // The test is strict, so equal levels count as not roofed.
        return highY > topY;
    }
}
