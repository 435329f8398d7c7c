/*
 * The inline Topology Scanner, in three tiers: a shaft section along AXIS that surveys the network
 * it turns in. LIT shows that it runs (NetscanInlineBE sets it). Use opens the scanner's display on
 * the client. The block entity is a kinetic one, ticked through IBE.
 */
package com.alsator.netscan.block;

import com.alsator.netscan.ScannerTier;
import com.alsator.netscan.blockentity.NetscanInlineBE;
import com.alsator.registry.ModBlockEntities;
import com.alsator.util.ClientScreenAccess;
import com.simibubi.create.content.kinetics.base.KineticBlock;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

public class NetscanInlineBlock extends KineticBlock implements IBE<NetscanInlineBE> {

    public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.AXIS;
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    private final ScannerTier tier;

    public NetscanInlineBlock(BlockBehaviour.Properties properties, ScannerTier tier) {
        super(properties);
        this.tier = tier;
        registerDefaultState(defaultBlockState().setValue(AXIS, Direction.Axis.Y).setValue(LIT, false));
    }

    public ScannerTier tier() {
        return tier;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(AXIS, LIT);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        return defaultBlockState().setValue(AXIS, ctx.getClickedFace().getAxis());
    }

    @Override
    public Direction.Axis getRotationAxis(BlockState state) {
        return state.getValue(AXIS);
    }

    @Override
    public boolean hasShaftTowards(LevelReader world, BlockPos pos, BlockState state, Direction face) {
        return face.getAxis() == state.getValue(AXIS);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!(level.getBlockEntity(pos) instanceof NetscanInlineBE be)) return InteractionResult.PASS;
        if (level.isClientSide()) ClientScreenAccess.openTopologyScanner(be);
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    public Class<NetscanInlineBE> getBlockEntityClass() {
        return NetscanInlineBE.class;
    }

    @Override
    public BlockEntityType<? extends NetscanInlineBE> getBlockEntityType() {
        return ModBlockEntities.TOPOLOGY_SCANNER_INLINE.get();
    }
}
