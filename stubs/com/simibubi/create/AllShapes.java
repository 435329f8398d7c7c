// Stands in for Create's com.simibubi.create.AllShapes.
package com.simibubi.create;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.shapes.VoxelShape;

public class AllShapes {

    public static final Map<Direction, VoxelShape> PORTABLE_STORAGE_INTERFACE = directional(
            Block.box(0, 0, 0, 16, 14, 16));

    private static Map<Direction, VoxelShape> directional(VoxelShape shape) {
        Map<Direction, VoxelShape> shapes = new EnumMap<>(Direction.class);
        for (Direction direction : Direction.values())
            shapes.put(direction, shape);
        return shapes;
    }
}
