/*
 * Places, shapes and drives a horizontal coupler block whose block entity holds the power and
 * wiring logic. The player sets FACING when placing the block, and only MODE changes after that:
 * the wrench steps it to the next value, and a lever click feeds the block entity's remembered
 * direction and the sneak flag into MODE.click. Each server-side change rewrites the state with
 * flag 3 and invalidates capabilities at the position, so neighbours see the new mode. Neighbour
 * updates also clear the block entity's foreign seam. Replacing the block with another block drops
 * its wires and links.
 */
package com.alsator.block;

import com.alsator.blockentity.UniversalPowerCouplerBE;
import com.alsator.power.CouplerLever;
import com.alsator.power.PowerCouplerMode;
import com.alsator.registry.ModBlockEntities;
import com.mojang.serialization.MapCodec;
import com.simibubi.create.content.equipment.wrench.IWrenchable;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Horizontal block with a MODE that the wrench cycles and the lever throws; its block entity ticks
 * only on the server.
 */
public class UniversalPowerCouplerBlock extends HorizontalDirectionalBlock
        implements IBE<UniversalPowerCouplerBE>, IWrenchable {

    public static final EnumProperty<PowerCouplerMode> MODE =
            EnumProperty.create("mode", PowerCouplerMode.class);

    public static final MapCodec<UniversalPowerCouplerBlock> CODEC =
            simpleCodec(UniversalPowerCouplerBlock::new);

    /**
     * North and south share one shape because both boxes are centred on the x axis: the base spans
     * x 5 to 11, 6 pixels wide, over the full 16 of z. The lever box sits on top of it, rising
     * from 5 to 7.7 and so overlapping the base top at 6.5.
     */
    private static final VoxelShape NORTH_SHAPE = Shapes.or(
            Block.box(5, 0, 0, 11, 6.5, 16),
            Block.box(6.8, 5, 2, 9.2, 7.7, 14)
    );
    private static final VoxelShape SOUTH_SHAPE = Shapes.or(
            Block.box(5, 0, 0, 11, 6.5, 16),
            Block.box(6.8, 5, 2, 9.2, 7.7, 14)
    );
    /**
     * The east and west shapes are the north and south boxes with x and z swapped.
     */
    private static final VoxelShape EAST_SHAPE = Shapes.or(
            Block.box(0, 0, 5, 16, 6.5, 11),
            Block.box(2, 5, 6.8, 14, 7.7, 9.2)
    );
    private static final VoxelShape WEST_SHAPE = Shapes.or(
            Block.box(0, 0, 5, 16, 6.5, 11),
            Block.box(2, 5, 6.8, 14, 7.7, 9.2)
    );

    public UniversalPowerCouplerBlock(Properties props) {
        super(props);
        registerDefaultState(defaultBlockState()
                .setValue(FACING, Direction.NORTH)
                .setValue(MODE, PowerCouplerMode.PULL));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, MODE);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return switch (state.getValue(FACING)) {
            case SOUTH -> SOUTH_SHAPE;
            case EAST  -> EAST_SHAPE;
            case WEST  -> WEST_SHAPE;
            // Any FACING not matched above, in practice NORTH, uses the north shape.
            default    -> NORTH_SHAPE;
        };
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Direction clickedFace = context.getClickedFace();
        // A click on a side face lines the block up with that face, so clicking the east face
        // gives EAST. A click on the top or bottom falls back to the direction the player faces.
        Direction direction = clickedFace.getAxis().isHorizontal()
                ? clickedFace : context.getHorizontalDirection();
        // Sneaking reverses the result, so the east-face click above gives WEST. A placement with
        // no player never flips.
        if (context.getPlayer() != null && context.getPlayer().isShiftKeyDown())
            direction = direction.getOpposite();
        return defaultBlockState()
                .setValue(FACING, direction)
                .setValue(MODE, PowerCouplerMode.PULL);
    }

    @Override
    public net.minecraft.world.InteractionResult onWrenched(BlockState state, UseOnContext context) {
        var level = context.getLevel();
        // The mode changes only on the server. The client gets PASS, and the new state reaches it
        // through the block update.
        if (level.isClientSide())
            return net.minecraft.world.InteractionResult.PASS;

        BlockPos pos = context.getClickedPos();
        // Flag 3 notifies neighbours and sends the change to clients. next() steps MODE through
        // PowerCouplerMode in the order that enum defines.
        level.setBlock(pos, state.setValue(MODE, state.getValue(MODE).next()), 3);
        level.updateNeighborsAt(pos, this);
        // Capabilities at this position are invalidated so that lookups cached against the old
        // mode are fetched again.
        level.invalidateCapabilities(pos);
        IWrenchable.playRotateSound(level, pos);
        return net.minecraft.world.InteractionResult.SUCCESS;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // Only a hit on the lever throws it: a plain click steps the direction (or turns an off
        // coupler back on), a sneaking one switches it off. A click elsewhere passes.
        if (!CouplerLever.hit(state.getValue(FACING), hit.getLocation().subtract(Vec3.atLowerCornerOf(pos)))
                || !(level.getBlockEntity(pos) instanceof UniversalPowerCouplerBE coupler))
            return InteractionResult.PASS;
        // Both sides return success once the lever is hit, so the click is consumed on the client
        // as well. Only the server rewrites MODE and tells the block entity the lever was thrown.
        if (!level.isClientSide()) {
            level.setBlock(pos, state.setValue(MODE, state.getValue(MODE)
                    .click(coupler.rememberedDirection(), player.isShiftKeyDown())), 3);
            coupler.leverThrown();
        }
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    public void neighborChanged(BlockState state, Level level, BlockPos pos,
                                Block neighbourBlock, BlockPos neighbourPos, boolean movedByPiston) {
        super.neighborChanged(state, level, pos, neighbourBlock, neighbourPos, movedByPiston);
        if (!level.isClientSide()) {
            // Any neighbour change drops the cached capabilities here as well as the block
            // entity's foreign seam, so both are worked out again against the new surroundings.
            level.invalidateCapabilities(pos);
            if (level.getBlockEntity(pos) instanceof UniversalPowerCouplerBE coupler)
                coupler.invalidateForeignSeam();
        }
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos,
                         BlockState newState, boolean movedByPiston) {
        // Mode changes also call onRemove with the same block. This check makes sure that
        // wrenching or throwing the lever keeps the wires, and only a real removal or replacement
        // drops them.
        if (!state.is(newState.getBlock())) {
            if (level.getBlockEntity(pos) instanceof UniversalPowerCouplerBE coupler)
                coupler.dropWiresAndUnlinkAll();
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Override
    public Class<UniversalPowerCouplerBE> getBlockEntityClass() {
        return UniversalPowerCouplerBE.class;
    }

    @Override
    public BlockEntityType<? extends UniversalPowerCouplerBE> getBlockEntityType() {
        return ModBlockEntities.UNIVERSAL_POWER_COUPLER.get();
    }

    @Nullable
    @Override
    public <S extends BlockEntity> BlockEntityTicker<S> getTicker(Level level, BlockState state,
                                                                   BlockEntityType<S> type) {
        // On the client no ticker is returned, so the block entity never ticks there. The cast
        // assumes the ticker is only ever attached to this block's coupler entity.
        return level.isClientSide() ? null
                : (lvl, pos, st, be) -> ((UniversalPowerCouplerBE) be).tick();
    }
}
