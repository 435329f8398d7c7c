/*
 * A plate mounted on a wall, with no block entity. The constructor takes the plate's box in
 * sixteenths as drawn against a north wall, facing south; FACING is the direction the plate faces,
 * away from its wall, and the box is turned to match it.
 */
package com.alsator.block;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import com.mojang.serialization.MapCodec;

/** A wall-mounted plate whose outline is one box turned by FACING. */
public class WallPlateBlock extends HorizontalDirectionalBlock {

    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

    private final Map<Direction, VoxelShape> shapes = new EnumMap<>(Direction.class);

    public WallPlateBlock(BlockBehaviour.Properties properties,
                          double x1, double y1, double z1, double x2, double y2, double z2) {
        super(properties);
        shapes.put(Direction.SOUTH, Block.box(x1, y1, z1, x2, y2, z2));
        shapes.put(Direction.NORTH, Block.box(16 - x2, y1, 16 - z2, 16 - x1, y2, 16 - z1));
        shapes.put(Direction.EAST, Block.box(z1, y1, 16 - x2, z2, y2, 16 - x1));
        shapes.put(Direction.WEST, Block.box(16 - z2, y1, x1, 16 - z1, y2, x2));
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.SOUTH));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        // The box is given in code, so the codec rebuilds a full-height plate on a north wall.
        return simpleCodec(p -> new WallPlateBlock(p, 0, 0, 0, 16, 16, 2));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // A side face mounts it on that wall; from above or below it faces the player.
        Direction clicked = ctx.getClickedFace();
        Direction facing = clicked.getAxis().isHorizontal() ? clicked : ctx.getHorizontalDirection().getOpposite();
        return defaultBlockState().setValue(FACING, facing);
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shapes.get(state.getValue(FACING));
    }
}
