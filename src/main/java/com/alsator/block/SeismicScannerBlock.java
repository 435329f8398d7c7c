/*
 * The Seismic Scanner: a drop-weight survey rig whose frame rises above its block. FACING turns the
 * rig; the whole rig is this one block, so base, which maps any hit on the rig to the position it is
 * keyed by, is the block's own position. A click on the lever releases the weight through
 * SeismicScannerBE.pullLever. A neighbour change has the block entity read its ground again, a
 * comparator reads the charge against the burst (SeismicRig.comparator), and a tuned item names
 * its target in its tooltip. The server ticks the rig, the client its SeismicClient animation.
 */
package com.alsator.block;

import com.alsator.blockentity.SeismicScannerBE;
import com.alsator.registry.ModBlockEntities;
import com.alsator.seismic.SeismicCharge;
import com.alsator.seismic.SeismicGeometry;
import com.alsator.seismic.SeismicRig;
import com.mojang.serialization.MapCodec;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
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
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class SeismicScannerBlock extends HorizontalDirectionalBlock implements EntityBlock {

    public SeismicScannerBlock(BlockBehaviour.Properties props) {
        super(props);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    /** The position the rig is keyed by, for a hit anywhere on it. */
    public static BlockPos base(BlockState state, BlockPos pos) {
        return pos.immutable();
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return simpleCodec(SeismicScannerBlock::new);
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
        if (!(level.getBlockEntity(pos) instanceof SeismicScannerBE be)) return InteractionResult.PASS;
        // The hit point in block pixels from the base, as SeismicGeometry takes it.
        Vec3 at = hit.getLocation();
        double px = (at.x - pos.getX()) * 16, py = (at.y - pos.getY()) * 16, pz = (at.z - pos.getZ()) * 16;
        if (!SeismicGeometry.onLever(SeismicScannerBE.quarter(state.getValue(FACING)), px, py, pz)) return InteractionResult.PASS;
        be.pullLever(player);
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbor,
                                   BlockPos neighborPos, boolean movedByPiston) {
        super.neighborChanged(state, level, pos, neighbor, neighborPos, movedByPiston);
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof SeismicScannerBE be) be.neighbourChanged();
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) {
        return true;
    }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof SeismicScannerBE be
                ? SeismicRig.comparator(be.stored(), SeismicCharge.burstFor(be.radius())) : 0;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        Component tuned = SeismicScannerBE.tuningLine(stack, context.level());
        if (tuned != null) tooltip.add(tuned);
        super.appendHoverText(stack, context, tooltip, flag);
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SeismicScannerBE(ModBlockEntities.SEISMIC_SCANNER.get(), pos, state);
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        if (type != ModBlockEntities.SEISMIC_SCANNER.get()) return null;
        return (lvl, p, st, be) -> ((SeismicScannerBE) be).tick();
    }
}
