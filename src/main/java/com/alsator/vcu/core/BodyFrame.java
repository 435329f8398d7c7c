/*
 * Builds a right-handed body basis from a forward direction and an up hint, and projects a world
 * force at a world point onto the six Axis6 slots as force and moment components about the pivot.
 */
package com.alsator.vcu.core;

/**
 * The control body: an orthonormal frame (forward, up, right = forward × up)
 * rotating about a pivot, in world coordinates.
 */
public record BodyFrame(V3 forward, V3 up, V3 right, V3 pivot) {

    /** From the airframe's forward direction, an up hint, and the pivot. */
    public static BodyFrame of(final V3 forwardHint, final V3 upHint, final V3 pivot) {
        V3 f = forwardHint.normalized();
        // Removing the forward component makes up perpendicular to forward before it is
        // normalized.
        V3 u = upHint.rejectFrom(f).normalized();
        // right is renormalized to absorb rounding in the cross product.
        return new BodyFrame(f, u, f.cross(u).normalized(), pivot);
    }

    /**
     * The 6-wrench produced by a world force applied at a world point:
     * [force·forward, force·up, force·right, moment·forward, moment·right,
     * -moment·up]. The yaw entry is the negative of moment·up.
     */
    public double[] wrench(final V3 worldPosition, final V3 worldForce) {
        V3 r = worldPosition.sub(pivot);
        // The moment about the pivot is r × F, with r measured from the pivot.
        V3 moment = r.cross(worldForce);
        // The entries follow the Axis6 order: FORWARD, UP, RIGHT, ROLL, PITCH, YAW.
        return new double[] {
            worldForce.dot(forward),
            worldForce.dot(up),
            worldForce.dot(right),
            moment.dot(forward),
            moment.dot(right),
            -moment.dot(up)
        };
    }

    /** Signed distance of a world point from the pivot along the right axis. */
    public double lateral(final V3 worldPosition) {
        return worldPosition.sub(pivot).dot(right);
    }

    /** Signed distance of a world point ahead of the pivot (negative = aft). */
    public double longitudinal(final V3 worldPosition) {
        return worldPosition.sub(pivot).dot(forward);
    }
}
