/*
 * Defines a two-block-tall camera block that faces horizontally and keeps its two halves paired.
 * Placement checks for room above, then setPlacedBy writes the upper half. canSurvive and
 * updateShape remove a half whose partner or support is gone, and playerWillDestroy covers the
 * creative case. Only the lower half owns the block entity and ticker, and base() maps either half
 * to it, so interaction and the comparator signal work from both. The tooltip reads the battery
 * charge carried on the item stack.
 */
package com.alsator.cinecam;

import com.alsator.cinecam.client.CineClientHooks;
import com.alsator.cinecam.core.CinePower;
import com.alsator.item.ApplianceCordItem;
import com.alsator.power.FeConsumer;
import com.alsator.power.FeProfiles;
import com.alsator.registry.ModBlockEntities;
import com.alsator.util.CreateStatsTooltipHelper;
import com.mojang.serialization.MapCodec;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Two blocks tall. Only the lower half has a block entity, and both halves present its
 * comparator signal. Breaking either half breaks both.
 */
public class CineCameraBlock extends HorizontalDirectionalBlock implements EntityBlock {
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.DOUBLE_BLOCK_HALF;

    /**
     * The lower half is 10 pixels square and the upper half is wider at 13 pixels; both span the
     * full block height.
     */
    private static final VoxelShape LOWER = Block.box(3, 0, 3, 13, 16, 13);
    private static final VoxelShape UPPER = Block.box(1.5, 0, 1.5, 14.5, 16, 14.5);

    public CineCameraBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(HALF, DoubleBlockHalf.LOWER));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return simpleCodec(CineCameraBlock::new);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, HALF);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return state.getValue(HALF) == DoubleBlockHalf.UPPER ? UPPER : LOWER;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    /** Body yaw in degrees, from the facing. */
    public static double facingDegrees(BlockState state) {
        // North, and the default branch, map to 0 degrees, turning clockwise in steps of 90.
        return switch (state.getValue(FACING)) {
            case EAST -> 90;
            case SOUTH -> 180;
            case WEST -> 270;
            default -> 0;
        };
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockPos pos = context.getClickedPos();
        // Needs the block above to be inside the build limit and replaceable; returning null
        // cancels placement, so neither half is ever placed alone.
        if (pos.getY() < context.getLevel().getMaxBuildHeight() - 1
                && context.getLevel().getBlockState(pos.above()).canBeReplaced(context)) {
            return defaultBlockState()
                    .setValue(FACING, context.getHorizontalDirection())
                    .setValue(HALF, DoubleBlockHalf.LOWER);
        }
        return null;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        // Copies the placed state, so the upper half gets the same facing.
        level.setBlock(pos.above(), state.setValue(HALF, DoubleBlockHalf.UPPER), Block.UPDATE_ALL);
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // The upper half depends only on the lower half under it; the lower half needs a sturdy
        // top face beneath it.
        if (state.getValue(HALF) == DoubleBlockHalf.UPPER) {
            BlockState below = level.getBlockState(pos.below());
            return below.is(this) && below.getValue(HALF) == DoubleBlockHalf.LOWER;
        }
        BlockPos under = pos.below();
        return level.getBlockState(under).isFaceSturdy(level, under, Direction.UP);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction dir, BlockState neighbour, LevelAccessor level,
                                     BlockPos pos, BlockPos neighbourPos) {
        DoubleBlockHalf half = state.getValue(HALF);
        // Since == and != bind equally and left to right, this reads (half is LOWER) != (dir is
        // UP): the branch takes every update except one across the seam, which comes from above
        // for the lower half or from below for the upper half. Breaking the lower half sends the
        // upper half an update from below with air as the neighbour, so the upper half becomes air
        // too.
        if (dir.getAxis() != Direction.Axis.Y || half == DoubleBlockHalf.LOWER != (dir == Direction.UP)) {
            // Outside the seam, only the lower half reacts, and only to a change below it, turning
            // to air once its support is gone.
            return half == DoubleBlockHalf.LOWER && dir == Direction.DOWN && !state.canSurvive(level, pos)
                    ? Blocks.AIR.defaultBlockState()
                    : super.updateShape(state, dir, neighbour, level, pos, neighbourPos);
        }
        // The neighbour across the seam: this half stays only while the other half is there.
        return neighbour.is(this) && neighbour.getValue(HALF) != half
                ? state
                : Blocks.AIR.defaultBlockState();
    }

    /**
     * In survival, removing one half leaves the other to be cleared through updateShape.
     */
    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // In creative, breaking the upper half removes the lower half without drops.
        if (!level.isClientSide() && player.isCreative() && state.getValue(HALF) == DoubleBlockHalf.UPPER) {
            BlockPos below = pos.below();
            BlockState other = level.getBlockState(below);
            if (other.is(this) && other.getValue(HALF) == DoubleBlockHalf.LOWER) {
                level.setBlock(below, Blocks.AIR.defaultBlockState(), Block.UPDATE_SUPPRESS_DROPS | Block.UPDATE_ALL);
                // 2001: block-destroy particles and sound
                level.levelEvent(player, 2001, below, Block.getId(other));
            }
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    /** The block entity lives in the lower half only; the upper half resolves to it. */
    public static BlockPos base(BlockState state, BlockPos pos) {
        return state.getValue(HALF) == DoubleBlockHalf.UPPER ? pos.below() : pos;
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        if (stack.getItem() instanceof ApplianceCordItem cord) {
            if (state.getValue(HALF) == DoubleBlockHalf.LOWER) {
                return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION; // the cord's own use handles the base
            }
            // A cord used on the upper half is routed to the base below.
            var onBase = hit.withPosition(pos.below());
            // The hit is moved to the base position and the cord's useOn is called directly, so
            // the cord acts on the lower half.
            var result = cord.useOn(new UseOnContext(player, hand, onBase));
            // Maps the cord's result onto an item-interaction result; any other result, such as
            // PASS, skips the default block interaction.
            return switch (result) {
                case SUCCESS, SUCCESS_NO_ITEM_USED -> ItemInteractionResult.SUCCESS;
                case CONSUME -> ItemInteractionResult.CONSUME;
                case CONSUME_PARTIAL -> ItemInteractionResult.CONSUME_PARTIAL;
                case FAIL -> ItemInteractionResult.FAIL;
                default -> ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
            };
        }
        // Items other than the cord get the default handling.
        return super.useItemOn(stack, state, level, pos, player, hand, hit);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // Either half resolves to the lower half's block entity; without one, the use passes.
        BlockPos base = base(state, pos);
        if (!(level.getBlockEntity(base) instanceof CineCameraBE be)) {
            return InteractionResult.PASS;
        }

        // Sneak-use cycles the mode on the server only and shows the new mode's name in the action
        // bar; sidedSuccess gives SUCCESS on the client and CONSUME on the server.
        if (player.isSecondaryUseActive()) {
            if (!level.isClientSide()) {
                be.setMode(be.mode() + 1);
                player.displayClientMessage(Component.translatable("create_stats.cine_camera.mode_set",
                        Component.translatable("create_stats.cine_camera.mode." + be.cineMode().key())), true);
            }
            return InteractionResult.sidedSuccess(level.isClientSide());
        }

        // Plain use looks through the camera on the client.
        if (level.isClientSide()) {
            // Client only: on a plain use the server does nothing but return the result.
            CineClientHooks.lookThrough(base);
        }
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) {
        return true;
    }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) {
        // Both halves read the lower half's block entity and give 0 when it is missing.
        return level.getBlockEntity(base(state, pos)) instanceof CineCameraBE be ? be.comparatorSignal() : 0;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext ctx, List<Component> tip, TooltipFlag flag) {
        // Reports the stack's stored FE against the configured capacity, plus a duration computed
        // from the stored FE at the active drain; Locale.ROOT grouping keeps the separators
        // independent of the client locale.
        FeConsumer.Settings cfg = FeProfiles.settings("cineCamera");
        int stored = CineCameraItem.stored(stack);
        var specs = List.of(CreateStatsTooltipHelper.spec(
                "block.create_stats.cine_camera.tooltip.battery",
                String.format(Locale.ROOT, "%,d", stored),
                String.format(Locale.ROOT, "%,d", cfg.capacity()),
                CinePower.duration(CinePower.ticksAt(stored, cfg.activeDrain()))));
        CreateStatsTooltipHelper.addBlockTooltip(tip, "block.create_stats.cine_camera", specs);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // The upper half gets no block entity.
        return state.getValue(HALF) == DoubleBlockHalf.LOWER ? ModBlockEntities.CINE_CAMERA.create(pos, state) : null;
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // No ticker for the upper half or for a different block entity type; the lower half runs
        // clientTick or serverTick depending on the side.
        if (type != ModBlockEntities.CINE_CAMERA.get() || state.getValue(HALF) != DoubleBlockHalf.LOWER) {
            return null;
        }
        return level.isClientSide()
                ? (l, p, s, be) -> ((CineCameraBE) be).clientTick()
                : (l, p, s, be) -> ((CineCameraBE) be).serverTick();
    }
}
