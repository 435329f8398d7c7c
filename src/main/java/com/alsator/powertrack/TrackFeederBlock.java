/*
 * Defines the Track Feeder block: FACING is set toward the player at placement, the outline is
 * looked up per facing in a table built once from five model boxes turned through
 * TrackFeederValueBox.turn, and IBE ties the block to TrackFeederBE. The item tooltip shows a rate
 * range computed from TrackFeederBE.ceiling() through PortableFeLadder.feAt, at dial 0 and at
 * maxDial.
 */
package com.alsator.powertrack;

import com.alsator.blockentity.TrackFeederBE;
import com.alsator.power.FeRates;
import com.alsator.power.PortableFeLadder;
import com.alsator.registry.ModBlockEntities;
import com.alsator.util.CreateStatsTooltipHelper;
import com.mojang.serialization.MapCodec;
import com.simibubi.create.content.equipment.wrench.IWrenchable;
import com.simibubi.create.foundation.block.IBE;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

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
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The Track Feeder block: a horizontal-facing block whose block entity feeds power to the track.
 */
public class TrackFeederBlock extends HorizontalDirectionalBlock implements IBE<TrackFeederBE>, IWrenchable {

    /**
     * simpleCodec rebuilds the block from its properties; codec() returns it.
     */
    public static final MapCodec<TrackFeederBlock> CODEC = simpleCodec(TrackFeederBlock::new);

    /** The shape for each horizontal facing, built from the same boxes turned. */
    private static final Map<Direction, VoxelShape> SHAPES =
        new EnumMap<>(Direction.class);

    static {
        // Filled once in the static initializer for the four horizontal facings only, and only
        // read afterwards.
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            // Boxes are given as for a NORTH-facing model in pixels; the top box reaches 19.5, so
            // the outline rises above the block.
            SHAPES.put(dir, Shapes.or(
                box(dir, 1, 0, 2.5, 15, 1.75, 13.5),
                box(dir, 2.5, 1.75, 3.5, 13.5, 15, 12),
                box(dir, 2, 15, 3.25, 14, 16, 12.5),
                box(dir, 6.25, 16, 6.25, 9.75, 19.5, 9.75),
                box(dir, 7.35, 5.8, 12, 8.65, 7.1, 16)
            ));
        }
    }

    public TrackFeederBlock(BlockBehaviour.Properties props) {
        super(props);
        // NORTH is the default until placement sets FACING.
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH));
    }

    /** A world-space box for the block facing {@code out}, from corners in model pixels. */
    private static VoxelShape box(Direction out, double x1, double y1, double z1, double x2, double y2, double z2) {
        // Corners are scaled from pixels to block units before being turned.
        Vec3 a = TrackFeederValueBox.turn(out, x1 / 16, y1 / 16, z1 / 16);
        Vec3 b = TrackFeederValueBox.turn(out, x2 / 16, y2 / 16, z2 / 16);
        // Turning can swap a box's corners: facing SOUTH, x 1 and 15 become 15/16 and 1/16, so min
        // and max restore a valid box.
        return Shapes.box(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.min(a.z, b.z),
                          Math.max(a.x, b.x), Math.max(a.y, b.y), Math.max(a.z, b.z));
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
        // Face the player.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // A full cube is the fallback for any facing missing from the table.
        return SHAPES.getOrDefault(state.getValue(FACING), Shapes.block());
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Delegates to Create's IBE.onRemove with the old and new states; movedByPiston is not
        // passed on.
        IBE.onRemove(state, level, pos, newState);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // Read each time the tooltip is built, so the range follows the current ceiling.
        int ceiling = TrackFeederBE.ceiling();
        // The two rates are the feeder's output at dial 0 and at the top dial for that ceiling,
        // each formatted per tick.
        CreateStatsTooltipHelper.addBlockTooltip(tooltip, "block.create_stats.track_feeder",
            List.of(CreateStatsTooltipHelper.spec("block.create_stats.track_feeder.tooltip.rate",
                FeRates.perTick(PortableFeLadder.feAt(0, ceiling)),
                FeRates.perTick(PortableFeLadder.feAt(PortableFeLadder.maxDial(ceiling), ceiling)))));
    }

    @Override
    public Class<TrackFeederBE> getBlockEntityClass() {
        return TrackFeederBE.class;
    }

    @Override
    public BlockEntityType<? extends TrackFeederBE> getBlockEntityType() {
        // The registered type is fetched on each call.
        return ModBlockEntities.TRACK_FEEDER.get();
    }
}
