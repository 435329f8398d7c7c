// Stands in for Sable's dev.ryanhcode.sable.companion.math.Pose3d.
package dev.ryanhcode.sable.companion.math;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public class Pose3d {

    private final Vector3d position = new Vector3d();
    private final Quaterniond orientation = new Quaterniond();
    private final Vector3d rotationPoint = new Vector3d();

    public Pose3d() {
    }

    public Pose3d(Pose3d other) {
        set(other);
    }

    public Pose3d set(Pose3d other) {
        position.set(other.position);
        orientation.set(other.orientation);
        rotationPoint.set(other.rotationPoint);
        return this;
    }

    public Vector3d position() {
        return position;
    }

    public Quaterniond orientation() {
        return orientation;
    }

    public Vector3d rotationPoint() {
        return rotationPoint;
    }

    public Vector3d transformPosition(Vector3d local) {
        local.sub(rotationPoint);
        orientation.transform(local);
        return local.add(position);
    }

    public Vector3d transformNormal(Vector3d normal) {
        return orientation.transform(normal);
    }
}
