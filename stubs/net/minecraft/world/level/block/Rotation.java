// Stands in for Minecraft's net.minecraft.world.level.block.Rotation.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;

public enum Rotation implements StringRepresentable {
    NONE("none"),
    CLOCKWISE_90("clockwise_90"),
    CLOCKWISE_180("180"),
    COUNTERCLOCKWISE_90("counterclockwise_90");

    private final String id;

    Rotation(String id) {
        this.id = id;
    }

    public Direction rotate(Direction direction) {
        if (direction.getAxis() == Direction.Axis.Y) {
            return direction;
        }
        return switch (this) {
            case CLOCKWISE_90 -> direction.getClockWise();
            case CLOCKWISE_180 -> direction.getOpposite();
            case COUNTERCLOCKWISE_90 -> direction.getCounterClockWise();
            default -> direction;
        };
    }

    public int rotate(int rotation, int positionCount) {
        return switch (this) {
            case CLOCKWISE_90 -> (rotation + positionCount / 4) % positionCount;
            case CLOCKWISE_180 -> (rotation + positionCount / 2) % positionCount;
            case COUNTERCLOCKWISE_90 -> (rotation + positionCount * 3 / 4) % positionCount;
            default -> rotation;
        };
    }

    public static Rotation getRandom(RandomSource random) {
        return values()[random.nextInt(values().length)];
    }

    @Override
    public String getSerializedName() {
        return id;
    }
}
