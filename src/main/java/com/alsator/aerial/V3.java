package com.alsator.aerial;

/**
 * An immutable 3D vector in world axes (y up, north is negative z), shared by the aerial and ground
 * telemetry. {@link #NAN} stands for an unknown vector, kept distinct from {@link #ZERO}.
 */
public record V3(double x, double y, double z) {

    public static final V3 ZERO = new V3(0.0, 0.0, 0.0);
    public static final V3 UP = new V3(0.0, 1.0, 0.0);
    public static final V3 UNIT_Y = UP;
    public static final V3 UNIT_Z = new V3(0.0, 0.0, 1.0);
    public static final V3 NAN = new V3(Double.NaN, Double.NaN, Double.NaN);

    public V3 plus(V3 o) {
        return new V3(x + o.x, y + o.y, z + o.z);
    }

    public V3 minus(V3 o) {
        return new V3(x - o.x, y - o.y, z - o.z);
    }

    public V3 times(double k) {
        return new V3(x * k, y * k, z * k);
    }

    public double dot(V3 o) {
        return x * o.x + y * o.y + z * o.z;
    }

    public V3 cross(V3 o) {
        return new V3(y * o.z - z * o.y, z * o.x - x * o.z, x * o.y - y * o.x);
    }

    public double length() {
        return Math.sqrt(x * x + y * y + z * z);
    }

    /** Unit length; a zero vector stays zero rather than turning into NaN. */
    public V3 normalized() {
        double l = length();
        return l < 1.0e-12 ? ZERO : times(1.0 / l);
    }

    /** The same vector with its vertical part dropped. */
    public V3 horizontal() {
        return new V3(x, 0.0, z);
    }

    public double horizontalLength() {
        return Math.sqrt(x * x + z * z);
    }

    /** The point a fraction {@code t} of the way from this one to {@code o}. */
    public V3 lerp(V3 o, double t) {
        return new V3(x + (o.x - x) * t, y + (o.y - y) * t, z + (o.z - z) * t);
    }

    public boolean isFinite() {
        return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z);
    }
}
