// Stands in for Catnip's net.createmod.catnip.math.VecHelper.
package net.createmod.catnip.math;

import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

public final class VecHelper {

    public static final Vec3 CENTER_OF_ORIGIN = new Vec3(0.5, 0.5, 0.5);

    private VecHelper() {
    }

    public static Vec3 voxelSpace(double x, double y, double z) {
        return new Vec3(x / 16.0, y / 16.0, z / 16.0);
    }

    public static Vec3 getCenterOf(Vec3i pos) {
        if (pos == null) {
            return CENTER_OF_ORIGIN;
        }
        return new Vec3(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
    }

    public static Vec3 rotateCentered(Vec3 vec, double deg, Direction.Axis axis) {
        Vec3 shifted = new Vec3(vec.x - 0.5, vec.y - 0.5, vec.z - 0.5);
        Vec3 rotated = rotate(shifted, deg, axis);
        return new Vec3(rotated.x + 0.5, rotated.y + 0.5, rotated.z + 0.5);
    }

    public static Vec3 rotate(Vec3 vec, double deg, Direction.Axis axis) {
        if (deg == 0) {
            return vec;
        }
        double rad = Math.toRadians(deg);
        double sin = Math.sin(rad);
        double cos = Math.cos(rad);
        double x = vec.x;
        double y = vec.y;
        double z = vec.z;
        return switch (axis) {
            case X -> new Vec3(x, y * cos - z * sin, z * cos + y * sin);
            case Y -> new Vec3(x * cos + z * sin, y, z * cos - x * sin);
            case Z -> new Vec3(x * cos - y * sin, y * cos + x * sin, z);
        };
    }

    public static Vec3 offsetRandomly(Vec3 vec, RandomSource random, float radius) {
        return new Vec3(vec.x + (random.nextFloat() - 0.5f) * 2 * radius,
                vec.y + (random.nextFloat() - 0.5f) * 2 * radius,
                vec.z + (random.nextFloat() - 0.5f) * 2 * radius);
    }

    public static Vec3 lerp(float pct, Vec3 from, Vec3 to) {
        return new Vec3(from.x + (to.x - from.x) * pct, from.y + (to.y - from.y) * pct, from.z + (to.z - from.z) * pct);
    }
}
