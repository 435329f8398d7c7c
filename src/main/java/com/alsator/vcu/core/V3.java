package com.alsator.vcu.core;

/** An immutable 3D vector for the vehicle control unit's body-frame maths. */
public record V3(double x, double y, double z) {

    public static final V3 ZERO = new V3(0, 0, 0);
    public static final V3 UNIT_Y = new V3(0, 1, 0);
    public static final V3 UNIT_Z = new V3(0, 0, 1);

    public V3 add(final V3 o) {
        return new V3(x + o.x, y + o.y, z + o.z);
    }

    public V3 sub(final V3 o) {
        return new V3(x - o.x, y - o.y, z - o.z);
    }

    public V3 scale(final double k) {
        return new V3(x * k, y * k, z * k);
    }

    public double dot(final V3 o) {
        return x * o.x + y * o.y + z * o.z;
    }

    public V3 cross(final V3 o) {
        return new V3(y * o.z - z * o.y, z * o.x - x * o.z, x * o.y - y * o.x);
    }

    public double length() {
        return Math.sqrt(dot(this));
    }

    /** Unit length; a zero vector stays zero. */
    public V3 normalized() {
        double l = length();
        return l < 1e-12 ? ZERO : scale(1.0 / l);
    }

    /** This vector with its component along the axis removed. */
    public V3 rejectFrom(final V3 axis) {
        double aa = axis.dot(axis);
        return aa < 1e-12 ? this : sub(axis.scale(dot(axis) / aa));
    }
}
