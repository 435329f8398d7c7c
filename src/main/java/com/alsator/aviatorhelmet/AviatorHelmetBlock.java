/*
 * Places the helmet as a block whose front faces the player who set it down, with one outline and
 * collision box per direction. Interaction acts only on the server: a plain click asks the block
 * entity to flick the goggles, and a sneaking click asks it to step the tone. On the client the
 * click simply reports success. The block entity comes from the registered helmet type, and mobs
 * never path through the block.
 */
package com.alsator.aviatorhelmet;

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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Placed aviator helmet. Right-click flicks the goggles; sneak-right-click cycles the HUD tone. */
public class AviatorHelmetBlock extends HorizontalDirectionalBlock implements EntityBlock {

    public static final MapCodec<AviatorHelmetBlock> CODEC = simpleCodec(AviatorHelmetBlock::new);

    // One shape per FACING, indexed by the direction's 2D data value.
    private static final VoxelShape[] SHAPES = {
            Block.box(1.5, 0, 2, 14.5, 14.2, 15.5),   // SOUTH
            Block.box(0.5, 0, 1.5, 14, 14.2, 14.5),   // WEST
            Block.box(1.5, 0, 0.5, 14.5, 14.2, 14),   // NORTH
            Block.box(2, 0, 1.5, 15.5, 14.2, 14.5)    // EAST
    };

    public AviatorHelmetBlock(Properties properties) {
        super(properties);
        this.registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The facing is the opposite of the placer's view direction. For example, a player looking
        // north places a helmet facing south, toward them.
        return this.defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // get2DDataValue yields 0 to 3 for SOUTH, WEST, NORTH and EAST, matching the array order.
        // FACING holds only horizontal values, so the index stays in range.
        return SHAPES[state.getValue(FACING).get2DDataValue()];
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // The client returns SUCCESS at once. The server does the work, and its block update
        // brings the new state back to the client.
        if (level.isClientSide) return InteractionResult.SUCCESS;

        if (level.getBlockEntity(pos) instanceof AviatorHelmetBE helmet) {
            if (player.isShiftKeyDown()) {
                helmet.nextTone();
            } else {
                helmet.flick();
            }
        }
        // CONSUME is returned even when there is no helmet entity or the flick was refused, so the
        // click never falls through to other handling.
        return InteractionResult.CONSUME;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return ModBlockEntities.AVIATOR_HELMET.create(pos, state);
    }

    @Override
    protected boolean isPathfindable(BlockState state, PathComputationType type) {
        // Returning false means mobs never treat this block as open space when planning a path.
        return false;
    }

}
