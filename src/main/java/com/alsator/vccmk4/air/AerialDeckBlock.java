/*
 * Implements a Flight Deck that fills two blocks side by side and acts as one unit. Placement
 * makes a LEFT state at the clicked spot, and setPlacedBy then adds the RIGHT state one block
 * clockwise of the facing. updateShape keeps each half only while its matching partner is present.
 * Clicks, goggle lookups, sneak-wrenching and block entity telemetry from the right half are all
 * redirected to the left half's position, which master() and towardPartner() compute from the
 * state alone. Shapes are built once per half and facing and chosen by lookup.
 */
package com.alsator.vccmk4.air;

import com.alsator.registry.ModBlockEntities;
import com.alsator.util.CreateStatsTooltipHelper;
import com.alsator.vccmk4.air.core.CockpitShape;
import com.mojang.serialization.MapCodec;
import com.simibubi.create.api.equipment.goggles.IProxyHoveringInformation;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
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
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Two-block-wide Flight Deck. The left half is the master and carries the aerial block entity; the
 * right half forwards interactions, goggle information and telemetry to it.
 */
public class AerialDeckBlock extends AerialBlock implements IProxyHoveringInformation {

    /**
     * Returned by codec(); simpleCodec rebuilds the block from its Properties alone.
     */
    public static final MapCodec<AerialDeckBlock> CODEC = simpleCodec(AerialDeckBlock::new);
    /**
     * Which half a state is: LEFT carries the parent's block entity and RIGHT carries
     * AerialDeckPartBE, and every position lookup in master and towardPartner branches on it.
     */
    public static final EnumProperty<DeckHalf> HALF = EnumProperty.create("half", DeckHalf.class);

    /**
     * Built once when the class loads, one per facing, so getShape only does two map lookups.
     */
    private static final Map<Direction, VoxelShape> LEFT_SHAPES = shapes(CockpitShape.LEFT);
    private static final Map<Direction, VoxelShape> RIGHT_SHAPES = shapes(CockpitShape.RIGHT);

    public AerialDeckBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default is a north-facing left half; getStateForPlacement always gives LEFT, and
        // only setPlacedBy ever creates RIGHT.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(HALF, DeckHalf.LEFT));
    }

    /** Builds one optimized shape per horizontal facing from the given cuboid list. */
    private static Map<Direction, VoxelShape> shapes(double[][] cuboids) {
        Map<Direction, VoxelShape> result = new EnumMap<>(Direction.class);
        // Index i is passed to CockpitShape.boxes and its result is stored under directions[i], so
        // this north, east, south, west order ties each rotation index to its facing.
        Direction[] directions = new Direction[]{Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};
        for (int i = 0; i < directions.length; i++) {
            VoxelShape shape = Shapes.empty();
            for (double[] b : CockpitShape.boxes(cuboids, i)) {
                // Block.box takes pixel units (0 to 16 per block), so each cuboid row is min x, y,
                // z followed by max x, y, z.
                shape = Shapes.or(shape, Block.box(b[0], b[1], b[2], b[3], b[4], b[5]));
            }
            // optimize merges the unioned boxes once here rather than on every shape query.
            result.put(directions[i], shape.optimize());
        }
        return result;
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Both properties must be registered, or setValue on the missing one throws.
        builder.add(FACING, HALF);
    }

    /** Direction from this half to the other half of the deck. */
    public static Direction towardPartner(BlockState state) {
        Direction facing = state.getValue(FACING);
        // Facing north, the left half looks clockwise (east) and the right half looks
        // counter-clockwise (west), so the two halves point at each other.
        return state.getValue(HALF) == DeckHalf.LEFT ? facing.getClockWise() : facing.getCounterClockWise();
    }

    /** Master of the block (left half). */
    public static BlockPos master(BlockState state, BlockPos pos) {
        // A right half at x=11 facing north steps west to the master at x=10; nothing here checks
        // that a deck block is really there.
        return state.getValue(HALF) == DeckHalf.LEFT ? pos : pos.relative(towardPartner(state));
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The player's horizontal facing becomes FACING, and the right half goes one block
        // clockwise of it, which is the same offset towardPartner gives a LEFT state.
        Direction facing = context.getHorizontalDirection();
        BlockPos right = context.getClickedPos().relative(facing.getClockWise());
        Level level = context.getLevel();
        // Returning null cancels placement when the right-half cell is outside the world border or
        // holds a block that cannot be replaced.
        if (!level.getWorldBorder().isWithinBounds(right)
                || !level.getBlockState(right).canBeReplaced(context)) return null;
        return defaultBlockState().setValue(FACING, facing).setValue(HALF, DeckHalf.LEFT);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer,
        ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // The right half copies FACING from the master. UPDATE_ALL notifies neighbours, and the
        // left half's updateShape then sees a matching partner and keeps itself.
        level.setBlock(pos.relative(towardPartner(state)), state.setValue(HALF, DeckHalf.RIGHT), Block.UPDATE_ALL);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbour,
        LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
        // Only the side facing the partner is checked. If that neighbour is not this block with
        // the other half and the same facing, this half turns to air, so removing either half
        // removes the other.
        if (direction == towardPartner(state)) {
            boolean partner = neighbour.is(this)
                && neighbour.getValue(HALF) != state.getValue(HALF)
                && neighbour.getValue(FACING) == state.getValue(FACING);
            return partner ? state : Blocks.AIR.defaultBlockState();
        }
        return super.updateShape(state, direction, neighbour, level, pos, neighbourPos);
    }

    /** Creative-breaking the right half also removes the left (master) half, without drops. */
    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // Acts only on the server and only for a creative player breaking the right half; breaking
        // the left half takes the normal path.
        if (!level.isClientSide() && player.isCreative() && state.getValue(HALF) == DeckHalf.RIGHT) {
            BlockPos master = master(state, pos);
            BlockState masterState = level.getBlockState(master);
            // The master is cleared only if it is still a LEFT half of this block, so an unrelated
            // block at that position is left untouched.
            if (masterState.is(this) && masterState.getValue(HALF) == DeckHalf.LEFT) {
                // The flags combine drop suppression with a full update, so the master disappears
                // without items while its neighbours are still notified.
                level.setBlock(master, Blocks.AIR.defaultBlockState(), Block.UPDATE_SUPPRESS_DROPS | Block.UPDATE_ALL);
                // 2001: block-break particles and sound
                level.levelEvent(player, 2001, master, Block.getId(masterState));
            }
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // For example, a RIGHT half facing east reads RIGHT_SHAPES under EAST.
        return (state.getValue(HALF) == DeckHalf.LEFT ? LEFT_SHAPES : RIGHT_SHAPES).get(state.getValue(FACING));
    }

    /** Right-clicking either half is handled at the master position. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
        Player player, BlockHitResult hit) {
        // Only the position is moved to the master; the state passed on is still the clicked
        // half's.
        return super.useWithoutItem(state, level, master(state, pos), player, hit);
    }

    @Override
    public BlockPos getInformationSource(Level level, BlockPos pos, BlockState state) {
        // Goggles hovering over either half read their information from the master position.
        return master(state, pos);
    }

    /** The deck cannot be rotated in place; the player is told to re-place it instead. */
    @Override
    public InteractionResult onWrenched(BlockState state, UseOnContext context) {
        Player player = context.getPlayer();
        if (player != null && !context.getLevel().isClientSide()) {
            // The text goes to the action bar (second argument true) and is sent only from the
            // server; super is never called, so wrenching leaves the deck unchanged.
            player.displayClientMessage(
                Component.literal("The Flight Deck turns as a whole: break it and place it again facing the nose.")
                    .withStyle(ChatFormatting.GRAY), true);
        }
        // SUCCESS is returned on both sides, so the wrench use is consumed either way.
        return InteractionResult.SUCCESS;
    }

    /** Sneak-wrenching the right half is redirected to the master half. */
    @Override
    public InteractionResult onSneakWrenched(BlockState state, UseOnContext context) {
        // Left halves and uses with no player take the default path unchanged.
        if (state.getValue(HALF) == DeckHalf.LEFT || context.getPlayer() == null) {
            return super.onSneakWrenched(state, context);
        }
        BlockPos master = master(state, context.getClickedPos());
        BlockState masterState = context.getLevel().getBlockState(master);
        // If the master is gone, the right half is handled on its own.
        if (!masterState.is(this)) {
            return super.onSneakWrenched(state, context);
        }
        // The new hit keeps the original click location, face and inside flag but targets the
        // master, so the default handler runs with the master's position and state.
        BlockHitResult retargeted = new BlockHitResult(context.getClickLocation(), context.getClickedFace(),
            master, context.isInside());
        return super.onSneakWrenched(masterState, new UseOnContext(context.getPlayer(), context.getHand(), retargeted));
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        CreateStatsTooltipHelper.addBlockTooltip(tooltip, "block.create_stats.vcc_mk4_aerial_flight_deck");
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Only the left half gets the parent's block entity; the right half gets a forwarding part
        // that finds the master again on each call.
        return state.getValue(HALF) == DeckHalf.LEFT
            ? super.newBlockEntity(pos, state)
            : new AerialDeckPartBE(ModBlockEntities.VCC_MK4_AERIAL_DECK_PART.get(), pos, state);
    }
}
