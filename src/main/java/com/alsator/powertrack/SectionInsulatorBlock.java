/*
 * Defines the insulator block: it takes a horizontal FACING toward the player when placed, picks
 * one of two fixed outlines by the axis of that facing, and hands its block entity class and type
 * to Create's IBE so a SectionInsulatorBE lives at its position. It also adds a static item
 * tooltip and is wrenchable.
 */
package com.alsator.powertrack;

import com.alsator.registry.ModBlockEntities;
import com.alsator.util.CreateStatsTooltipHelper;
import com.mojang.serialization.MapCodec;
import com.simibubi.create.content.equipment.wrench.IWrenchable;
import com.simibubi.create.foundation.block.IBE;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The Section Insulator block: placed on Create track, it shows with a lamp at each end what the
 * section on that side is doing.
 */
public class SectionInsulatorBlock extends HorizontalDirectionalBlock implements IBE<SectionInsulatorBE>, IWrenchable {

    /**
     * simpleCodec rebuilds the block from its properties; codec() returns it.
     */
    public static final MapCodec<SectionInsulatorBlock> CODEC = simpleCodec(SectionInsulatorBlock::new);

    /** Shape when facing north or south. */
    private static final VoxelShape SHAPE_NS = Shapes.or(
        Block.box(5, 0, 5, 11, 1.75, 11),       // base
        Block.box(7.3, 1.75, 7.3, 8.7, 9.25, 8.7),  // column
        Block.box(2, 9.25, 7.4, 14, 14.5, 8.6),     // head
        Block.box(2.4, 14.5, 6.45, 5.6, 16.85, 9.55),      // the pair of lamps, centred on
        Block.box(10.4, 14.5, 6.45, 13.6, 16.85, 9.55)     //   SectionInsulatorBE.LAMP_X
    );

    /** The same shape turned for east or west facing: see {@link #SHAPE_NS}. */
    private static final VoxelShape SHAPE_EW = Shapes.or(
        Block.box(5, 0, 5, 11, 1.75, 11),
        Block.box(7.3, 1.75, 7.3, 8.7, 9.25, 8.7),
        Block.box(7.4, 9.25, 2, 8.6, 14.5, 14),
        Block.box(6.45, 14.5, 2.4, 9.55, 16.85, 5.6),
        Block.box(6.45, 14.5, 10.4, 9.55, 16.85, 13.6)
    );

    public SectionInsulatorBlock(BlockBehaviour.Properties props) {
        super(props);
        // NORTH is the default until getStateForPlacement or orientOnce sets FACING.
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // FACING is added here; without it the setValue calls in the constructor and at placement
        // would fail.
        super.createBlockStateDefinition(builder.add(FACING));
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The opposite of the player's horizontal look, so the block faces the player: looking
        // north gives FACING SOUTH.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Both shapes are symmetric about the block centre, so NORTH and SOUTH can share SHAPE_NS
        // and EAST and WEST can share SHAPE_EW.
        return state.getValue(FACING).getAxis() == Direction.Axis.Z ? SHAPE_NS : SHAPE_EW;
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Delegates to Create's IBE.onRemove with the old and new states; movedByPiston is not
        // passed on.
        IBE.onRemove(state, level, pos, newState);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // The tooltip text comes from this translation key alone; stack and flag are not read.
        CreateStatsTooltipHelper.addBlockTooltip(tooltip, "block.create_stats.section_insulator");
    }

    @Override
    public Class<SectionInsulatorBE> getBlockEntityClass() {
        return SectionInsulatorBE.class;
    }

    @Override
    public BlockEntityType<? extends SectionInsulatorBE> getBlockEntityType() {
        // The registered type is fetched on each call.
        return ModBlockEntities.SECTION_INSULATOR.get();
    }
}
