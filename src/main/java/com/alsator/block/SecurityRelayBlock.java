/*
 * The Security Relay: switches a redstone output behind it from the rules of its household.
 * FACING is its front; the output goes to the block behind it (SecurityRelayBE.outputPos), the only
 * side that gets a signal. Use asks for the household password on the client through the block
 * entity; shift-use presses the reset button and reports the verdict on the action bar. The player
 * who places it is its placer, who decides whether it links or waits as a candidate. Only the
 * server ticks the block entity.
 */
package com.alsator.block;

import com.alsator.blockentity.SecurityRelayBE;
import com.alsator.registry.ModBlockEntities;
import com.alsator.security.relay.RelayRules;
import com.mojang.serialization.MapCodec;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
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

public class SecurityRelayBlock extends HorizontalDirectionalBlock implements EntityBlock {

    public SecurityRelayBlock(BlockBehaviour.Properties props) {
        super(props);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    /** The text of a reset verdict, one key per verdict. */
    public static Component verdict(RelayRules.ResetVerdict verdict) {
        return Component.translatable("message.create_stats.security_relay.reset."
                + verdict.name().toLowerCase(Locale.ROOT));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return simpleCodec(SecurityRelayBlock::new);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        if (placer instanceof Player player && level.getBlockEntity(pos) instanceof SecurityRelayBE relay) {
            relay.setPlacer(player);
        }
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!(level.getBlockEntity(pos) instanceof SecurityRelayBE be)) return InteractionResult.PASS;
        if (player instanceof ServerPlayer sp) {
            if (sp.isShiftKeyDown()) sp.displayClientMessage(verdict(be.pressReset(sp)), true);
            else be.askPassword(sp);
        }
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    protected boolean isSignalSource(BlockState state) {
        return true;
    }

    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        // direction points from the asking neighbour into this block; only the block behind, at
        // outputPos, asks along FACING.
        return direction == state.getValue(FACING) && level.getBlockEntity(pos) instanceof SecurityRelayBE be
                ? be.signalTowards() : 0;
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SecurityRelayBE(ModBlockEntities.SECURITY_RELAY.get(), pos, state);
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        if (level.isClientSide() || type != ModBlockEntities.SECURITY_RELAY.get()) return null;
        return (lvl, p, st, be) -> ((SecurityRelayBE) be).tick();
    }
}
