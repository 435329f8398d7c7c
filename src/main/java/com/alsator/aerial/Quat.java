/*
 * Immutable quaternion that rotates vectors between a local frame and the world and blends
 * orientations. Methods that need unit length normalise first, and a zero, tiny or non-finite
 * quaternion normalises to IDENTITY instead of dividing by near zero.
 */
package com.alsator.aerial;

/** Quaternion stored as x, y, z, w. */
public record Quat(double x, double y, double z, double w) {
    public static final Quat IDENTITY = new Quat(0, 0, 0, 1);

    public static Quat axisAngle(V3 axis, double radians) {
        V3 u = axis.normalized();
        double s = Math.sin(radians * 0.5);
        return new Quat(u.x() * s, u.y() * s, u.z() * s, Math.cos(radians * 0.5));
    }

    public Quat normalized() {
        double len = Math.sqrt(x * x + y * y + z * z + w * w);
        return len > 1e-12 && Double.isFinite(len) ? new Quat(x / len, y / len, z / len, w / len) : IDENTITY;
    }

    public Quat mul(Quat o) {
        // Hamilton product: used as a rotation, the result applies o first and then this.
        return new Quat(
                w * o.x + x * o.w + y * o.z - z * o.y,
                w * o.y - x * o.z + y * o.w + z * o.x,
                w * o.z + x * o.y - y * o.x + z * o.w,
                w * o.w - x * o.x - y * o.y - z * o.z);
    }

    public Quat conjugate() { return new Quat(-x, -y, -z, w); }

    /** Local offset into the world (applies this rotation). */
    public V3 rotate(V3 v) {
        // Uses the two-cross-product form: t = 2(q × v), and the result is v + w·t + q × t.
        Quat q = normalized();
        V3 qv = new V3(q.x, q.y, q.z);
        V3 t = qv.cross(v).times(2.0);
        return v.plus(t.times(q.w)).plus(qv.cross(t));
    }

    /** World vector into this rotation's local frame. */
    public V3 inverseRotate(V3 v) { return normalized().conjugate().rotate(v); }

    /** Shortest-path interpolation; falls back to nlerp when nearly aligned. */
    public Quat slerp(Quat o, double t) {
        Quat a = this.normalized(), b = o.normalized();
        double dot = a.x * b.x + a.y * b.y + a.z * b.z + a.w * b.w;
        // Negating b when the dot is negative picks the shorter arc, since q and -q give the same
        // rotation.
        if (dot < 0) { b = new Quat(-b.x, -b.y, -b.z, -b.w); dot = -dot; }
        // Near-aligned inputs use normalised linear blending, because sin(th) nears zero and would
        // blow up the weights.
        if (dot > 0.9995) {
            return new Quat(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t,
                    a.z + (b.z - a.z) * t, a.w + (b.w - a.w) * t).normalized();
        }
        double th = Math.acos(Math.min(1.0, dot));
        double s = Math.sin(th);
        double wa = Math.sin((1 - t) * th) / s, wb = Math.sin(t * th) / s;
        return new Quat(a.x * wa + b.x * wb, a.y * wa + b.y * wb, a.z * wa + b.z * wb, a.w * wa + b.w * wb);
    }
}
