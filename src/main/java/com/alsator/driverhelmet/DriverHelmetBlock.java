/*
 * Placeable helmet block that faces the player and carries a livery index in its block state,
 * while the visor state itself lives in a `DriverHelmetBE`. Placement copies the theme from the
 * held item's visor. Right-clicking on the server hands off to the block entity: sneaking cycles
 * the theme, otherwise the visor is flicked. The collision and outline shape is chosen by facing.
 */
package com.alsator.driverhelmet;

import com.alsator.registry.ModBlockEntities;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class DriverHelmetBlock extends HorizontalDirectionalBlock implements EntityBlock {

    public static final MapCodec<DriverHelmetBlock> CODEC = simpleCodec(DriverHelmetBlock::new);

    /**
     * The range is sized from HudTheme's constant count, so adding a theme widens the property
     * automatically.
     */
    public static final IntegerProperty LIVERY = IntegerProperty.create("livery", 0, HudTheme.values().length - 1);

    /**
     * Indexed by get2DDataValue: SOUTH 0, WEST 1, NORTH 2, EAST 3. Each box reaches the block edge
     * on its facing side. SOUTH, for example, extends z to 16 while the other three sides stop one
     * pixel short.
     */
    private static final VoxelShape[] SHAPES = {
        Block.box(1, 0, 1, 15, 13.5, 16),
        Block.box(0, 0, 1, 15, 13.5, 15),
        Block.box(1, 0, 0, 15, 13.5, 15),
        Block.box(1, 0, 1, 16, 13.5, 15)
    };

    public DriverHelmetBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(LIVERY, 0));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, LIVERY);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The helmet faces back toward the player. The livery is taken from the held item's visor
        // theme, mapped through HudTheme.of, and its ordinal is stored.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite()).setValue(LIVERY, HudTheme.of(DriverHelmetItem.visor(context.getItemInHand()).theme()).ordinal());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPES[state.getValue(FACING).get2DDataValue()];
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult result) {
        if (level.isClientSide) {
            // The client reports SUCCESS right away so the hand swings. Only the server changes
            // any state.
            return InteractionResult.SUCCESS;
        }
        if (level.getBlockEntity(pos) instanceof DriverHelmetBE helmetBe) {
            if (player.isShiftKeyDown()) {
                helmetBe.nextTheme();
            } else {
                helmetBe.flick();
            }
        }
        // The result is CONSUME even when the flick is refused or no helmet entity is present, so
        // the click never passes through to other handling.
        return InteractionResult.CONSUME;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return ModBlockEntities.DRIVER_HELMET.create(pos, state);
    }

    @Override
    protected boolean isPathfindable(BlockState state, PathComputationType type) {
        return false;
    }
}
