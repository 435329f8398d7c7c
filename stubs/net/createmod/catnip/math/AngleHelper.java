// Stands in for Catnip's net.createmod.catnip.math.AngleHelper.
package net.createmod.catnip.math;

import net.minecraft.core.Direction;

public final class AngleHelper {

    private AngleHelper() {
    }

    public static float horizontalAngle(Direction facing) {
        if (facing == null) {
            return 0;
        }
        return switch (facing) {
            case WEST -> 90;
            case NORTH -> 180;
            case EAST -> 270;
            default -> 0;
        };
    }

    public static float verticalAngle(Direction facing) {
        if (facing == Direction.UP) {
            return -90;
        }
        return facing == Direction.DOWN ? 90 : 0;
    }

    public static float rad(double angle) {
        return (float) Math.toRadians(angle);
    }

    public static float deg(double angle) {
        return (float) Math.toDegrees(angle);
    }

    public static float angleLerp(double pct, double current, double target) {
        return (float) (current + getShortestAngleDiff(current, target) * pct);
    }

    public static float getShortestAngleDiff(double current, double target) {
        current = current % 360;
        target = target % 360;
        return (float) (((((target - current) % 360) + 540) % 360) - 180);
    }
}
