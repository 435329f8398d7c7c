/*
 * Shared by every SolarTier, this is a thin slab-shaped panel whose four boolean state properties
 * record which horizontal neighbours are also solar panels. Connections are computed at placement
 * by scanning horizontal neighbours and kept current in updateShape as neighbours change. Power
 * generation itself happens in SolarPanelBE's server tick. The tooltip previews clear-sky output
 * through SolarCurve, both for a lone panel and for a nine-panel group.
 */
package com.alsator.block;

import com.alsator.blockentity.SolarPanelBE;
import com.alsator.power.SolarCurve;
import com.alsator.power.SolarTier;
import com.alsator.registry.ModBlockEntities;
import com.alsator.util.CreateStatsTooltipHelper;
import com.mojang.serialization.MapCodec;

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
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * The solar family. One block class, a variant per {@link SolarTier}.
 * Output is computed by {@link com.alsator.power.SolarCurve}.
 *
 * Each panel records which horizontal neighbours are also solar panels.
 */
public class SolarPanelBlock extends Block implements EntityBlock {

    /**
     * Reuses the vanilla side booleans; true means the neighbour on that side is any
     * SolarPanelBlock, whatever its tier, because the checks use instanceof.
     */
    public static final BooleanProperty NORTH = BlockStateProperties.NORTH;
    public static final BooleanProperty SOUTH = BlockStateProperties.SOUTH;
    public static final BooleanProperty EAST = BlockStateProperties.EAST;
    public static final BooleanProperty WEST = BlockStateProperties.WEST;

    /**
     * Block-local Y of the top face, in pixels.
     */
    public static final double HEIGHT = 3.4;

    /** A full-width slab up to {@link #HEIGHT}. */
    private static final VoxelShape SHAPE = Block.box(0, 0, 0, 16, HEIGHT, 16);

    /**
     * Fixed per block instance; it supplies the peak rate for the tooltip and selects the
     * translation key.
     */
    private final SolarTier tier;

    public SolarPanelBlock(BlockBehaviour.Properties props, SolarTier tier) {
        super(props);
        this.tier = tier;
        registerDefaultState(stateDefinition.any().setValue(NORTH, false)
                .setValue(SOUTH, false)
                .setValue(EAST, false)
                .setValue(WEST, false));
    }

    public SolarTier tier() {
        return tier;
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return simpleCodec(p -> new SolarPanelBlock(p, SolarTier.REINFORCED));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(NORTH, SOUTH, EAST, WEST);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // Neighbours are read at placement so a panel dropped into an existing row joins at once.
        return joinsAt(defaultBlockState(), ctx.getLevel(), ctx.getClickedPos());
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbor, LevelAccessor level,
            BlockPos pos, BlockPos neighborPos) {
        // Only the four horizontal faces have a connection property.
        // UP and DOWN leave the state unchanged.
        BooleanProperty side = edgeFor(direction);
        if (side == null)
            return state;
        // Also clears the flag when a panel neighbour is replaced by anything else, so edges never
        // stay joined to a removed panel.
        return state.setValue(side, neighbor.getBlock() instanceof SolarPanelBlock);
    }

    private static BlockState joinsAt(BlockState state, LevelReader level, BlockPos pos) {
        // Direction.Plane.HORIZONTAL yields only the four horizontal directions, so edgeFor never
        // returns null inside this loop.
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BooleanProperty side = edgeFor(direction);
            if (side == null)
                continue;
            state = state.setValue(side, level.getBlockState(pos.relative(direction))
                    .getBlock() instanceof SolarPanelBlock);
        }
        return state;
    }

    private static @Nullable BooleanProperty edgeFor(Direction direction) {
        return switch (direction) {
            case NORTH -> NORTH;
            case SOUTH -> SOUTH;
            case EAST -> EAST;
            case WEST -> WEST;
            // Returns null for UP and DOWN, which callers treat as no connection to update.
            default -> null;
        };
    }

    // ==========================================
    // DISPLAY
    // ==========================================

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext ctx, List<Component> tooltip, TooltipFlag flag) {
        // Clear-sky output at time 6000: the first with 1, the second with 9 and multiplied by 9.
        int single = SolarCurve.fePerTick(tier.peakFePerTick(), 1, 6000L, SolarCurve.Sky.CLEAR, 15);
        // grid is the total for nine panels: the per-panel rate computed with a count of 9, times
        // nine panels, so any count-dependent change SolarCurve makes shows in the total.
        int grid = SolarCurve.fePerTick(tier.peakFePerTick(), 9, 6000L, SolarCurve.Sky.CLEAR, 15) * 9;

        CreateStatsTooltipHelper.addBlockTooltip(tooltip, "block.create_stats." + tierKey(),
                List.of(CreateStatsTooltipHelper.spec("tooltip.create_stats.solar_panel_output", single, grid)));
    }

    private String tierKey() {
        // The switch has no default, so adding a SolarTier without a new case here fails to
        // compile.
        return switch (tier) {
            case BASIC -> "solar_panel";
            case REINFORCED -> "reinforced_solar_panel";
            case PHOTOVOLTAIC -> "photovoltaic_array";
        };
    }

    // ==========================================
    // TICKING
    // ==========================================

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Built from the registered block entity type, so each panel gets a SolarPanelBE.
        return ModBlockEntities.SOLAR_PANEL.create(pos, state);
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state,
            BlockEntityType<T> type) {
        // Only server-side panels tick; the client gets no ticker, and the type check guarantees
        // the cast.
        if (type == ModBlockEntities.SOLAR_PANEL.get() && !level.isClientSide())
            return (l, p, s, be) -> ((SolarPanelBE) be).serverTick();
        return null;
    }
}
