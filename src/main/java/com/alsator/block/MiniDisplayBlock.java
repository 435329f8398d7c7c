/*
 * The Mini Display: a 1x1 readout that pairs with one neighbour of the same facing into a 2x1
 * screen. SEGMENT says which half a block is: a LEFT block's partner sits clockwise of its facing
 * and a RIGHT block's counter-clockwise, as MiniDisplayBE reads them; the LEFT half is the
 * controller. computeSegment works the segment out from the neighbours, on placement and whenever
 * a side neighbour changes, so a pair splits again when one half goes. A display that becomes the
 * left half of a pair takes over the state of the display it joins. MiniDisplayBE keeps ACTIVE
 * equal to whether it has data. Use opens its screen on the client; only the server ticks it.
 */
package com.alsator.block;

import com.alsator.blockentity.MiniDisplayBE;
import com.alsator.registry.ModBlockEntities;
import com.alsator.util.ClientScreenAccess;
import com.mojang.serialization.MapCodec;
import com.simibubi.create.AllItems;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

public class MiniDisplayBlock extends HorizontalDirectionalBlock implements EntityBlock {

    /** Which half of a 2x1 screen a display is, or SINGLE when unpaired. */
    public enum Segment implements StringRepresentable {
        SINGLE, LEFT, RIGHT;

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public static final BooleanProperty ACTIVE = BooleanProperty.create("active");
    public static final EnumProperty<Segment> SEGMENT = EnumProperty.create("segment", Segment.class);

    public MiniDisplayBlock(BlockBehaviour.Properties props) {
        super(props);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH)
                .setValue(ACTIVE, false).setValue(SEGMENT, Segment.SINGLE));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return simpleCodec(MiniDisplayBlock::new);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, ACTIVE, SEGMENT);
    }

    /**
     * RIGHT when the counter-clockwise neighbour is a LEFT display of the same facing; LEFT when the
     * clockwise neighbour is a same-facing display that is free or already this block's RIGHT half;
     * SINGLE otherwise.
     */
    public static Segment computeSegment(BlockGetter level, BlockPos pos, BlockState state) {
        Direction facing = state.getValue(FACING);
        BlockState ccw = level.getBlockState(pos.relative(facing.getCounterClockWise()));
        if (sameFacingDisplay(ccw, facing) && ccw.getValue(SEGMENT) == Segment.LEFT) return Segment.RIGHT;
        BlockState cw = level.getBlockState(pos.relative(facing.getClockWise()));
        if (sameFacingDisplay(cw, facing) && cw.getValue(SEGMENT) != Segment.LEFT) return Segment.LEFT;
        return Segment.SINGLE;
    }

    private static boolean sameFacingDisplay(BlockState state, Direction facing) {
        return state.getBlock() instanceof MiniDisplayBlock && state.getValue(FACING) == facing;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        BlockState state = defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
        return state.setValue(SEGMENT, computeSegment(ctx.getLevel(), ctx.getClickedPos(), state));
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbour,
                                     LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
        if (direction.getAxis() == state.getValue(FACING).getClockWise().getAxis()) {
            state = state.setValue(SEGMENT, computeSegment(level, pos, state));
        }
        return super.updateShape(state, direction, neighbour, level, pos, neighbourPos);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean moved) {
        super.onPlace(state, level, pos, oldState, moved);
        if (level.isClientSide() || state.is(oldState.getBlock()) || state.getValue(SEGMENT) != Segment.LEFT) return;
        // The new left half becomes the controller, so it carries on what its partner showed.
        BlockPos partner = pos.relative(state.getValue(FACING).getClockWise());
        if (level.getBlockEntity(pos) instanceof MiniDisplayBE be && level.getBlockEntity(partner) instanceof MiniDisplayBE other) {
            be.inheritStateFrom(other);
        }
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        if (!(level.getBlockEntity(pos) instanceof MiniDisplayBE be))
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        if (AllItems.WRENCH.isIn(stack)) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        if (level.isClientSide()) {
            ClientScreenAccess.openMiniDisplay(be);
            return ItemInteractionResult.SUCCESS;
        }
        return ItemInteractionResult.CONSUME;
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new MiniDisplayBE(ModBlockEntities.MINI_DISPLAY.get(), pos, state);
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        if (level.isClientSide() || type != ModBlockEntities.MINI_DISPLAY.get()) return null;
        return (lvl, p, st, be) -> ((MiniDisplayBE) be).tick();
    }
}
