/*
 * Defines the Mk3 console block: a stats panel block with an extra LIT state and a two-part
 * outline. The outline is a base plus a housing that sits off-centre according to facing.
 * Placement turns the block to face the player. It creates an Mk3ConsoleBlockEntity ticked only on
 * the server and opens the Mk3 configuration screen. Shift-use cycles the time range when the
 * block entity is an Mk3PanelBlockEntity and otherwise falls back to the parent panel's behaviour.
 */
package com.alsator.statsmk3;

import com.alsator.block.StatsDisplayPanelBlock;
import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.registry.ModBlockEntities;
import com.alsator.util.ClientScreenAccess;
import com.alsator.util.CreateStatsTooltipHelper;
import com.mojang.serialization.MapCodec;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The Mk3 formation's console: a base with a wider housing on top, the housing offset
 * according to the block's facing.
 */
public class Mk3ConsoleBlock extends StatsDisplayPanelBlock {

    // a base block plus a housing outline per facing
    private static final VoxelShape BASE = Block.box(2, 0, 3, 14, 9, 14);
    /**
     * Box coordinates are in sixteenths of a block. Each housing spans 14 pixels across, one pixel
     * wider than the base on each side, and 11 pixels in depth, shifted 3 pixels toward one end.
     * For example, the north housing covers z 4–15 and the south one mirrors it at z 1–12.
     */
    private static final VoxelShape HOUSING_NORTH = Block.box(1, 9, 4, 15, 14, 15);
    private static final VoxelShape HOUSING_SOUTH = Block.box(1, 9, 1, 15, 14, 12);
    private static final VoxelShape HOUSING_EAST = Block.box(1, 9, 1, 12, 14, 15);
    private static final VoxelShape HOUSING_WEST = Block.box(4, 9, 1, 15, 14, 15);

    /**
     * The shapes are joined once, when the class loads, so getShape only returns a prebuilt
     * outline.
     */
    private static final VoxelShape SHAPE_NORTH = Shapes.join(BASE, HOUSING_NORTH, BooleanOp.OR);
    private static final VoxelShape SHAPE_SOUTH = Shapes.join(BASE, HOUSING_SOUTH, BooleanOp.OR);
    private static final VoxelShape SHAPE_EAST = Shapes.join(BASE, HOUSING_EAST, BooleanOp.OR);
    private static final VoxelShape SHAPE_WEST = Shapes.join(BASE, HOUSING_WEST, BooleanOp.OR);

    public Mk3ConsoleBlock(BlockBehaviour.Properties props) {
        super(props);
        // The state definition, including LIT, is built inside super(props), so LIT can already be
        // set here. Consoles start unlit.
        registerDefaultState(defaultBlockState().setValue(BlockStateProperties.LIT, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        // Keeps the parent's properties, including the FACING that getShape reads, and adds LIT.
        builder.add(BlockStateProperties.LIT);
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return simpleCodec(Mk3ConsoleBlock::new);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // face the block toward the placing player
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext ctx) {
        // Any facing other than south, east or west, including north, falls through to the north
        // outline.
        return switch (state.getValue(HorizontalDirectionalBlock.FACING)) {
            case SOUTH -> SHAPE_SOUTH;
            case EAST -> SHAPE_EAST;
            case WEST -> SHAPE_WEST;
            default -> SHAPE_NORTH;
        };
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new Mk3ConsoleBlockEntity(ModBlockEntities.STATS_DISPLAY_MK3_CONSOLE.get(), pos, state);
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        if (level.isClientSide()) return null;
        if (type != ModBlockEntities.STATS_DISPLAY_MK3_CONSOLE.get()) return null;
        // The ticker runs on the server only and only for the console type; each tick calls the
        // panel's tick().
        return (lvl, pos, st, be) -> ((StatsDisplayPanelBE) be).tick();
    }

    @Override
    protected void openConfigScreen(StatsDisplayPanelBE blockEntity) {
        ClientScreenAccess.openStatsDisplayMk3(blockEntity);
    }

    @Override
    protected void onShiftUse(Level level, StatsDisplayPanelBE be, Player player) {
        // Mk3 specialty: shift-click steps the time range
        if (be instanceof Mk3PanelBlockEntity mk3) {
            // The argument true sends the message to the action bar instead of chat. The label
            // comes from cycleTimeRange, which has already stored and synced the new range.
            player.displayClientMessage(Component.translatable("message.create_stats.stats_panel.mk3_range",
                    mk3.cycleTimeRange()), true);
        } else {
            // Block entities that are not Mk3 panels keep the parent panel's shift-use behaviour.
            super.onShiftUse(level, be, player);
        }
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext ctx, List<Component> tooltip, TooltipFlag flag) {
        CreateStatsTooltipHelper.addBlockTooltip(tooltip, "block.create_stats.stats_display_mk3_console");
    }
}
