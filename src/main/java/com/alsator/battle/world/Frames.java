/*
 * Stateless helpers that move three-component double arrays between a body's frame and the world.
 * Positions go through the bridge's point transforms; directions use only the body's rotation, so
 * they never pick up a translation. Every result is a new array, so a caller may change it without
 * touching the input.
 */
package com.alsator.battle.world;

import com.alsator.flight.bridge.SableBridge;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Frame conversions between a body's local space and world space. {@code subject}
 * may be a body object or {@code null} (world space); positions go through
 * {@link SableBridge#localToWorld} / {@link SableBridge#worldToLocal}, directions
 * through the body's orientation. A missing body or accessor result leaves the
 * value unchanged.
 */
final class Frames {
    private Frames() {}

    static double[] toWorld(@Nullable Object subject, double x, double y, double z) {
        if (subject != null) {
            Vector3d w = SableBridge.localToWorld(subject, new Vector3d(x, y, z));
            if (w != null) return new double[] {w.x, w.y, w.z};
        }
        return new double[] {x, y, z};
    }

    static double[] toLocal(@Nullable Object subject, double[] world) {
        if (subject != null) {
            Vector3d l = SableBridge.worldToLocal(subject, new Vector3d(world[0], world[1], world[2]));
            if (l != null) return new double[] {l.x, l.y, l.z};
        }
        return world.clone();
    }

    static double[] dirToWorld(@Nullable Object subject, double[] v) {
        Quaterniond o = subject == null ? null : SableBridge.bodyOrientation(subject);
        if (o == null) return v.clone();
        // Rotating by the orientation quaternion takes a local direction into world space with no
        // position offset added.
        Vector3d w = o.transform(new Vector3d(v[0], v[1], v[2]));
        return new double[] {w.x, w.y, w.z};
    }

    static double[] dirToLocal(@Nullable Object subject, double[] v) {
        Quaterniond o = subject == null ? null : SableBridge.bodyOrientation(subject);
        if (o == null) return v.clone();
        // The conjugate of a unit quaternion is its inverse, so this undoes the body's rotation.
        // The copy keeps the quaternion returned by the bridge from being changed by conjugate().
        Vector3d l = new Quaterniond(o).conjugate().transform(new Vector3d(v[0], v[1], v[2]));
        return new double[] {l.x, l.y, l.z};
    }

    /** Unit vector, or +Z for a near-zero vector. */
    static double[] normalize(double[] v) {
        double len = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        // The 1e-9 cutoff avoids dividing by a near-zero length. For example, {0,0,0} gives
        // {0,0,1}, while {3,0,4} has length 5 and gives {0.6,0,0.8}.
        if (len < 1e-9) return new double[] {0, 0, 1};
        return new double[] {v[0] / len, v[1] / len, v[2] / len};
    }
}
