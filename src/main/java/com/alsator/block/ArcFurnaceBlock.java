/*
 * The Arc Furnace: melts a two-part charge with an electric arc into a graded product, tapping slag
 * from poor batches. ArcFurnaceBE sets RUNNING, ARC (the arc holds) and STARVED (its supply runs
 * short), which set the light and drive the electrodes. Use with a charge item loads it; sneaking
 * with an empty hand latches or frees the hatch; any other use opens the Arc Furnace menu, which
 * reads the block's position. Removing the block drops its contents. The server ticks the
 * furnace and the client its clientTick animation, as the induction smelter does.
 */
package com.alsator.block;

import com.alsator.blockentity.ArcFurnaceBE;
import com.alsator.registry.ModBlockEntities;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

public class ArcFurnaceBlock extends HorizontalDirectionalBlock implements EntityBlock {

    public static final BooleanProperty RUNNING = BooleanProperty.create("running");
    public static final BooleanProperty ARC = BooleanProperty.create("arc");
    public static final BooleanProperty STARVED = BooleanProperty.create("starved");

    public ArcFurnaceBlock(BlockBehaviour.Properties props) {
        super(props);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH)
                .setValue(RUNNING, false).setValue(ARC, false).setValue(STARVED, false));
    }

    /** Full light while the arc holds, a glow while running, none when stopped. */
    public static int getLight(BlockState state) {
        if (!state.getValue(RUNNING)) return 0;
        return state.getValue(ARC) ? 13 : 5;
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return simpleCodec(ArcFurnaceBlock::new);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, RUNNING, ARC, STARVED);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        if (stack.isEmpty() || !(level.getBlockEntity(pos) instanceof ArcFurnaceBE be))
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        if (level.isClientSide()) return ItemInteractionResult.SUCCESS;
        int loaded = be.offerCharge(stack.copy());
        if (loaded <= 0) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        if (!player.isCreative()) stack.shrink(loaded);
        return ItemInteractionResult.CONSUME;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!(level.getBlockEntity(pos) instanceof ArcFurnaceBE be)) return InteractionResult.PASS;
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        if (player.isShiftKeyDown()) be.toggleHatch();
        else if (player instanceof ServerPlayer sp) sp.openMenu(be, pos);
        return InteractionResult.CONSUME;
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof ArcFurnaceBE be) be.dropContents();
        super.onRemove(state, level, pos, newState, moved);
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ArcFurnaceBE(ModBlockEntities.ARC_FURNACE.get(), pos, state);
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        if (type != ModBlockEntities.ARC_FURNACE.get()) return null;
        return level.isClientSide()
            ? (lvl, p, st, be) -> ((ArcFurnaceBE) be).clientTick()
            : (lvl, p, st, be) -> ((ArcFurnaceBE) be).tick();
    }
}
