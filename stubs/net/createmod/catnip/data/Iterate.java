// Stands in for Catnip's net.createmod.catnip.data.Iterate.
package net.createmod.catnip.data;

import net.minecraft.core.Direction;

public final class Iterate {

    public static final boolean[] trueAndFalse = {true, false};
    public static final boolean[] falseAndTrue = {false, true};
    public static final int[] zeroAndOne = {0, 1};
    public static final int[] positiveAndNegative = {1, -1};
    public static final Direction[] directions = Direction.values();
    public static final Direction[] horizontalDirections = {Direction.SOUTH, Direction.WEST, Direction.NORTH, Direction.EAST};
    public static final Direction.Axis[] axes = Direction.Axis.values();

    private Iterate() {
    }

    public static Direction[] directionsInAxis(Direction.Axis axis) {
        return switch (axis) {
            case X -> new Direction[] {Direction.EAST, Direction.WEST};
            case Y -> new Direction[] {Direction.UP, Direction.DOWN};
            case Z -> new Direction[] {Direction.SOUTH, Direction.NORTH};
        };
    }
}
