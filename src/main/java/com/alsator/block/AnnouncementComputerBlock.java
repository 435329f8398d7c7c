/*
 * The Announcement Computer (registry id pa_brain): the brain of the public address system. FACING
 * is its front; its back face is where AnnouncementComputerBE takes its wiring. Use opens the PA
 * console for the player through PaConsoleRequests.open on the server. Removing the block drops its
 * wires and unlinks its speakers. The server ticks the announcing and the client the console
 * lights.
 */
package com.alsator.block;

import com.alsator.blockentity.AnnouncementComputerBE;
import com.alsator.pa.PaConsoleRequests;
import com.alsator.registry.ModBlockEntities;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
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
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

public class AnnouncementComputerBlock extends HorizontalDirectionalBlock implements EntityBlock {

    public AnnouncementComputerBlock(BlockBehaviour.Properties props) {
        super(props);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return simpleCodec(AnnouncementComputerBlock::new);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!(level.getBlockEntity(pos) instanceof AnnouncementComputerBE be)) return InteractionResult.PASS;
        if (player instanceof ServerPlayer sp) PaConsoleRequests.open(sp, be);
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        if (!state.is(newState.getBlock()) && !level.isClientSide()
                && level.getBlockEntity(pos) instanceof AnnouncementComputerBE be) {
            be.dropWiresAndUnlinkAll();
        }
        super.onRemove(state, level, pos, newState, isMoving);
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new AnnouncementComputerBE(ModBlockEntities.ANNOUNCEMENT_COMPUTER.get(), pos, state);
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        if (type != ModBlockEntities.ANNOUNCEMENT_COMPUTER.get()) return null;
        return level.isClientSide()
            ? (lvl, p, st, be) -> ((AnnouncementComputerBE) be).clientTick()
            : (lvl, p, st, be) -> ((AnnouncementComputerBE) be).serverTick();
    }
}
