// Stands in for Flywheel's dev.engine_room.flywheel.lib.transform.Affine.
package dev.engine_room.flywheel.lib.transform;

import org.joml.Quaternionf;
import org.joml.Quaternionfc;
import org.joml.Vector3fc;

import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.world.phys.Vec3;

public interface Affine<Self extends Affine<Self>> {

    Self translate(float x, float y, float z);

    Self rotate(Quaternionfc quaternion);

    Self scale(float x, float y, float z);

    @SuppressWarnings("unchecked")
    private Self self() {
        return (Self) this;
    }

    default Self translate(double x, double y, double z) {
        return translate((float) x, (float) y, (float) z);
    }

    default Self translate(float value) {
        return translate(value, value, value);
    }

    default Self translate(Vec3i vec) {
        return translate((float) vec.getX(), (float) vec.getY(), (float) vec.getZ());
    }

    default Self translate(Vec3 vec) {
        return translate(vec.x, vec.y, vec.z);
    }

    default Self translate(Vector3fc vec) {
        return translate(vec.x(), vec.y(), vec.z());
    }

    default Self translateBack(float x, float y, float z) {
        return translate(-x, -y, -z);
    }

    default Self translateBack(Vec3 vec) {
        return translate(-vec.x, -vec.y, -vec.z);
    }

    default Self center() {
        return translate(0.5f, 0.5f, 0.5f);
    }

    default Self uncenter() {
        return translate(-0.5f, -0.5f, -0.5f);
    }

    default Self nudge(int seed) {
        return self();
    }

    default Self scale(float factor) {
        return scale(factor, factor, factor);
    }

    default Self rotate(float radians, float axisX, float axisY, float axisZ) {
        if (radians == 0) {
            return self();
        }
        return rotate(new Quaternionf().setAngleAxis(radians, axisX, axisY, axisZ));
    }

    default Self rotate(float radians, Direction.Axis axis) {
        return switch (axis) {
            case X -> rotateX(radians);
            case Y -> rotateY(radians);
            case Z -> rotateZ(radians);
        };
    }

    default Self rotate(float radians, Direction axis) {
        return switch (axis) {
            case EAST -> rotate(radians, 1, 0, 0);
            case WEST -> rotate(radians, -1, 0, 0);
            case UP -> rotate(radians, 0, 1, 0);
            case DOWN -> rotate(radians, 0, -1, 0);
            case SOUTH -> rotate(radians, 0, 0, 1);
            case NORTH -> rotate(radians, 0, 0, -1);
        };
    }

    default Self rotateDegrees(float degrees, Direction axis) {
        return rotate((float) Math.toRadians(degrees), axis);
    }

    default Self rotateDegrees(float degrees, Direction.Axis axis) {
        return rotate((float) Math.toRadians(degrees), axis);
    }

    default Self rotateX(float radians) {
        return rotate(radians, 1, 0, 0);
    }

    default Self rotateY(float radians) {
        return rotate(radians, 0, 1, 0);
    }

    default Self rotateZ(float radians) {
        return rotate(radians, 0, 0, 1);
    }

    default Self rotateXDegrees(float degrees) {
        return rotateX((float) Math.toRadians(degrees));
    }

    default Self rotateYDegrees(float degrees) {
        return rotateY((float) Math.toRadians(degrees));
    }

    default Self rotateZDegrees(float degrees) {
        return rotateZ((float) Math.toRadians(degrees));
    }

    default Self rotateCentered(float radians, Direction axis) {
        center();
        rotate(radians, axis);
        return uncenter();
    }

    default Self rotateCentered(Quaternionfc quaternion) {
        center();
        rotate(quaternion);
        return uncenter();
    }

    default Self rotateCenteredDegrees(float degrees, Direction axis) {
        return rotateCentered((float) Math.toRadians(degrees), axis);
    }

    default Self rotateToFace(Direction facing) {
        return switch (facing) {
            case SOUTH -> rotateYDegrees(180);
            case WEST -> rotateYDegrees(90);
            case EAST -> rotateYDegrees(270);
            case UP -> rotateXDegrees(90);
            case DOWN -> rotateXDegrees(-90);
            default -> self();
        };
    }
}
