/*
 * Classifies an entity's position and velocity relative to a garage door using plain numbers, so
 * it can be tested without a level. inApproachBox and inDoorway check the same aperture bounds at
 * different depths. closing decides the direction of travel, and arriving combines the box test
 * with closing. Callers supply along, across and up already measured from the aperture centre.
 */
package com.alsator.block;

/**
 * Pure geometry for deciding whether an entity is approaching a garage door,
 * testable without a level.
 *
 * <p>All quantities are in block units: a signed {@code along} distance
 * perpendicular to the door plane, and in-plane offsets measured from the
 * aperture's centre.
 */
public final class GarageDoorApproach {

    private GarageDoorApproach() {
    }

    /** Default depth of the approach box, in blocks. */
    public static final int DEFAULT_DEPTH = 4;

    /** Minimum speed toward the door plane, in blocks per tick, for an
     *  approach to count as closing. */
    public static final double CLOSING_SPEED = 0.05;

    /** Distance from the door plane within which an entity counts as being
     *  in the doorway. */
    public static final double DOORWAY_HALF_DEPTH = 0.5;

    /**
     * Is the position inside the approach box?
     *
     * @param along  signed distance from the door plane
     * @param across in-plane horizontal offset from the centre
     * @param up     in-plane vertical offset from the centre
     */
    public static boolean inApproachBox(double along, double across, double up,
                                        int width, int height, int depth) {
        // The box is symmetric about the plane and the centre: width 3 accepts across in
        // -1.5..1.5, and depth 4 accepts along in -4..4 on either side of the door.
        return Math.abs(along) <= depth
            && Math.abs(across) <= width / 2.0
            && Math.abs(up) <= height / 2.0;
    }

    /**
     * Is the approach moving toward the door plane — or already in the
     * doorway, where the direction does not matter?
     */
    public static boolean closing(double along, double vTowardWall) {
        // Inside the doorway half-depth the direction test is skipped, so an entity standing still
        // in the opening still counts as closing.
        if (Math.abs(along) <= DOORWAY_HALF_DEPTH) {
            return true;
        }
        // Moving toward the plane means a velocity opposite in sign to along. With along 2 and
        // vTowardWall -0.1 the product is -0.1, which passes. With +0.1 or -0.02 it fails; the
        // same holds mirrored for along -2.
        return Math.signum(along) * vTowardWall <= -CLOSING_SPEED;
    }

    /** In the box and closing. */
    public static boolean arriving(double along, double across, double up,
                                   double vTowardWall,
                                   int width, int height, int depth) {
        return inApproachBox(along, across, up, width, height, depth)
            && closing(along, vTowardWall);
    }

    /**
     * Is the position inside the doorway itself: within
     * {@link #DOORWAY_HALF_DEPTH} of the door plane and inside the aperture?
     */
    public static boolean inDoorway(double along, double across, double up,
                                    int width, int height) {
        return Math.abs(along) <= DOORWAY_HALF_DEPTH
            && Math.abs(across) <= width / 2.0
            && Math.abs(up) <= height / 2.0;
    }
}
