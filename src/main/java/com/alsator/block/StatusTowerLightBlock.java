/*
 * The Status Tower Light: stackable beacon segments that show a metric's severity. SEGMENT names a
 * block's place in its stack (single, base, middle, top), worked out from the blocks above and below
 * on placement and on every vertical neighbour change; towerBase finds the bottom segment, which
 * owns the stack's shared power buffer. GLOW is set by StatusTowerLightBE and gives the light level.
 * The settings open through the Stats Configurator; a comparator reads the tower's level, and a
 * critical tower gives a full redstone signal. Only the server ticks the block entity.
 */
package com.alsator.block;

import com.alsator.blockentity.StatusTowerLightBE;
import com.alsator.registry.ModBlockEntities;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;

import org.jetbrains.annotations.Nullable;

public class StatusTowerLightBlock extends Block implements EntityBlock {

    /** Brightness of the lamp, as StatusTowerLightBE picks it from the signal state. */
    public enum Glow implements StringRepresentable {
        OFF(0), DIM(5), MID(10), HOT(15);

        private final int light;

        Glow(int light) {
            this.light = light;
        }

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** A segment's place in its stack; the names are the stacking models the renderer spans. */
    public enum Segment implements StringRepresentable {
        SINGLE, BASE, MIDDLE, TOP;

        /** The top of a stack carries the mirror vane; a single segment is its own top. */
        public boolean hasCap() {
            return this == SINGLE || this == TOP;
        }

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public static final EnumProperty<Glow> GLOW = EnumProperty.create("glow", Glow.class);
    public static final EnumProperty<Segment> SEGMENT = EnumProperty.create("segment", Segment.class);

    /** Stacks taller than this are not walked further when looking for the base. */
    private static final int MAX_HEIGHT = 64;

    public StatusTowerLightBlock(BlockBehaviour.Properties props) {
        super(props);
        registerDefaultState(stateDefinition.any().setValue(GLOW, Glow.OFF).setValue(SEGMENT, Segment.SINGLE));
    }

    public static int getLightLevel(BlockState state) {
        return state.getValue(GLOW).light;
    }

    /** The bottom segment of the stack that holds {@code pos}. */
    public static BlockPos towerBase(Level level, BlockPos pos) {
        BlockPos base = pos;
        for (int i = 0; i < MAX_HEIGHT && level.getBlockState(base.below()).getBlock() instanceof StatusTowerLightBlock; i++) {
            base = base.below();
        }
        return base;
    }

    private static Segment segmentAt(BlockGetter level, BlockPos pos) {
        boolean below = level.getBlockState(pos.below()).getBlock() instanceof StatusTowerLightBlock;
        boolean above = level.getBlockState(pos.above()).getBlock() instanceof StatusTowerLightBlock;
        if (below) return above ? Segment.MIDDLE : Segment.TOP;
        return above ? Segment.BASE : Segment.SINGLE;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(GLOW, SEGMENT);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        return defaultBlockState().setValue(SEGMENT, segmentAt(ctx.getLevel(), ctx.getClickedPos()));
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbour,
                                     LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
        if (direction.getAxis() == Direction.Axis.Y) state = state.setValue(SEGMENT, segmentAt(level, pos));
        return super.updateShape(state, direction, neighbour, level, pos, neighbourPos);
    }

    @Override
    protected boolean isSignalSource(BlockState state) {
        return true;
    }

    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction side) {
        return level.getBlockEntity(pos) instanceof StatusTowerLightBE be && be.isCriticalPowered() ? 15 : 0;
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) {
        return true;
    }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof StatusTowerLightBE be ? be.comparatorLevel() : 0;
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new StatusTowerLightBE(ModBlockEntities.STATUS_TOWER_LIGHT.get(), pos, state);
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        if (level.isClientSide() || type != ModBlockEntities.STATUS_TOWER_LIGHT.get()) return null;
        return (lvl, p, st, be) -> ((StatusTowerLightBE) be).tick();
    }
}
