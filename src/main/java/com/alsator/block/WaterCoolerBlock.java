/*
 * Implements a two-block-tall water cooler whose lower half holds the block entity and whose upper
 * half exists only as the bottle. Placement puts the lower half down, and setPlacedBy then adds
 * the upper half; updateShape and canSurvive remove either half once its partner or its support is
 * gone. Shapes and click zones are all written once in a north-facing pixel frame, and rotation
 * helpers map them to the placed facing in both directions. A click goes through operate: the
 * upper half sends it to operateBottle for the lower position, and the lower half maps the hit
 * point into the frame, picks a Zone, and hands off to the switch, the status readout, tray
 * handling or a tap pull, all of which act on the shared WaterCoolerBE.
 */
package com.alsator.block;

import com.alsator.blockentity.WaterCoolerBE;
import com.alsator.item.CoffeeMugItem;
import com.alsator.registry.ModBlockEntities;
import com.alsator.registry.ModBlocks;
import com.alsator.util.CreateStatsTooltipHelper;
import com.mojang.serialization.MapCodec;

import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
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
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * The water cooler: a two-block appliance (BlockState {@code half}, with the block entity on the
 * lower half).
 *
 * <p><b>Authored frame.</b> All part boxes and hit zones are written in a FACING=NORTH frame in
 * pixels. {@link #getShape}/{@link #fromAuthoredFrame} rotate that coordinate space to the block's
 * {@code FACING}.
 *
 * <p><b>Interaction</b> on the lower half converts the hit position back through
 * {@link #toAuthoredFrame} to pick a zone; the upper half (the water bottle) forwards interactions
 * to the lower half's block entity.
 */
public class WaterCoolerBlock extends HorizontalDirectionalBlock implements EntityBlock {

    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.DOUBLE_BLOCK_HALF;

    /** The three taps; the ordinal indexes {@link #TAP_X}. */
    public enum Tap {
        /**
         * The declaration order is used as an index into TAP_X, so reordering these constants
         * moves the fizz particles to another spout.
         */
        SPRING, CHILLED, SPARKLING;

        public MugContent content() {
            return switch (this) {
                case SPRING -> MugContent.SPRING_WATER;
                case CHILLED -> MugContent.CHILLED_WATER;
                case SPARKLING -> MugContent.SPARKLING_WATER;
            };
        }

        /**
         * Lower-cased constant name, for example "chilled" for CHILLED.
         */
        public String key() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /* Authored x of each tap's centre, used for the fizz particle. */
    public static final double[] TAP_X = {5.8, 8.0, 10.2};

    /** Authored-frame hit zones (px). Ordered: the first containing zone wins. */
    private enum Zone {
        /**
         * Each paddle sits in front of its spout (z 1.6 to 3.2 against 4.2 to 6.4), and the x
         * ranges are split at 6.9 and 9.1. Each tap's centre is therefore (4.7 + 6.9) / 2 = 5.8,
         * 8.0 and 10.2, which are the values in TAP_X.
         */
        PADDLE_SPRING(4.7, 10.6, 1.6, 6.9, 13.4, 3.2, Tap.SPRING),
        PADDLE_CHILLED(6.9, 10.6, 1.6, 9.1, 13.4, 3.2, Tap.CHILLED),
        PADDLE_SPARKLING(9.1, 10.6, 1.6, 11.3, 13.4, 3.2, Tap.SPARKLING),
        /**
         * Spouts start at y 9.2, exactly where TRAY ends, and they overlap it in x and z. Because
         * contains is inclusive, a hit at y = 9.2 matches both zones, and only the declaration
         * order makes the spout win.
         */
        SPOUT_SPRING(4.7, 9.2, 4.2, 6.9, 11.3, 6.4, Tap.SPRING),
        SPOUT_CHILLED(6.9, 9.2, 4.2, 9.1, 11.3, 6.4, Tap.CHILLED),
        SPOUT_SPARKLING(9.1, 9.2, 4.2, 11.3, 11.3, 6.4, Tap.SPARKLING),
        /**
         * Zones with a null tap are never sent to pull, because operate handles them by name.
         */
        SWITCH(1.4, 5.8, 2.5, 3.6, 8.2, 3.4, null),
        LOUVER(12.2, 4.8, 2.5, 14.8, 12.8, 3.4, null),
        TRAY(4.0, 2.6, 2.9, 12.0, 9.2, 8.2, null);

        /**
         * Minimum and maximum corners in authored pixels (0 to 16 across the block), both
         * inclusive.
         */
        final double x0, y0, z0, x1, y1, z1;
        @Nullable
        final Tap tap;

        Zone(double x0, double y0, double z0, double x1, double y1, double z1, @Nullable Tap tap) {
            this.x0 = x0;
            this.y0 = y0;
            this.z0 = z0;
            this.x1 = x1;
            this.y1 = y1;
            this.z1 = z1;
            this.tap = tap;
        }

        /**
         * Inclusive on every face, so a hit that lands exactly on a box edge still counts. This
         * matters because hit locations usually lie on a shape surface.
         */
        boolean contains(double ax, double ay, double az) {
            return ax >= x0 && ax <= x1 && ay >= y0 && ay <= y1 && az >= z0 && az <= z1;
        }
    }

    /* ================================ authored geometry =============================== */

    // Lower-half boxes {x0,y0,z0,x1,y1,z1} in the authored frame.
    private static final double[][] LOWER_BOXES = {
            {2.2, 0.0, 3.4, 13.8, 1.0, 12.6}, {1.6, 1.0, 3.8, 14.4, 2.6, 12.2},
            {1.0, 2.6, 2.88, 4.0, 15.0, 13.0}, {12.0, 2.6, 2.88, 15.0, 15.0, 13.0},
            {4.0, 2.6, 8.0, 12.0, 15.0, 13.0}, {4.0, 11.2, 3.0, 12.0, 15.0, 8.0},
            {4.0, 2.6, 3.0, 12.0, 4.5, 8.0},
            {4.3, 9.2, 4.4, 11.7, 11.2, 6.2}, {4.3, 12.6, 1.95, 11.7, 13.3, 3.1},
            {4.7, 10.9, 1.95, 11.3, 12.7, 2.5}, {0.6, 15.0, 2.6, 15.4, 16.0, 13.4},
            {6.6, 9.6, 12.9, 9.4, 12.4, 14.0},
    };

    // Upper-half boxes {x0,y0,z0,x1,y1,z1} in the authored frame.
    private static final double[][] UPPER_BOXES = {
            {4.4, 0.0, 4.4, 11.6, 1.6, 11.6}, {6.3, 0.5, 6.3, 9.7, 3.0, 9.7},
            {5.5, 3.0, 5.5, 10.5, 4.3, 10.5}, {4.5, 4.3, 4.5, 11.5, 5.5, 11.5},
            {3.65, 5.5, 3.65, 12.35, 15.6, 12.35},
    };

    /**
     * Built once when the class loads, with one merged shape per horizontal facing, so getShape is
     * only a map lookup.
     */
    private static final Map<Direction, VoxelShape> LOWER_SHAPES = buildShapes(LOWER_BOXES);
    private static final Map<Direction, VoxelShape> UPPER_SHAPES = buildShapes(UPPER_BOXES);

    public WaterCoolerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Starts as a north-facing lower half; getStateForPlacement replaces the facing, and only
        // setPlacedBy ever sets UPPER.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(HALF, DoubleBlockHalf.LOWER));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        // Rebuilds the block from its properties alone, since the block has no other constructor
        // arguments.
        return simpleCodec(WaterCoolerBlock::new);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, HALF);
    }

    /* ================================ geometry ==================================== */

    private static Map<Direction, VoxelShape> buildShapes(double[][] boxes) {
        // The EnumMap receives only the four horizontal keys. FACING is always horizontal, so the
        // lookup in getShape always finds an entry.
        Map<Direction, VoxelShape> shapes = new EnumMap<>(Direction.class);
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            VoxelShape shape = Shapes.empty();
            for (double[] box : boxes) {
                // Unions the rotated boxes into a single shape. Order does not matter, and an
                // empty box list would give an empty shape.
                shape = Shapes.or(shape, rotateBox(box, facing));
            }
            shapes.put(facing, shape);
        }
        return shapes;
    }

    /**
     * Rotates an authored-frame (facing-NORTH) box to the given horizontal facing.
     */
    private static VoxelShape rotateBox(double[] b, Direction facing) {
        // Height is never rotated, only x and z. For EAST, SPOUT_SPRING (x 4.7 to 6.9, z 4.2 to
        // 6.4) becomes world x 16 − 6.4 = 9.6 to 16 − 4.2 = 11.8 and z 4.7 to 6.9. Taking 16 minus
        // the max corner keeps each minimum below its maximum.
        return switch (facing) {
            case NORTH -> Block.box(b[0], b[1], b[2], b[3], b[4], b[5]);
            case SOUTH -> Block.box(16 - b[3], b[1], 16 - b[5], 16 - b[0], b[4], 16 - b[2]);
            case EAST -> Block.box(16 - b[5], b[1], b[0], 16 - b[2], b[4], b[3]);
            case WEST -> Block.box(b[2], b[1], 16 - b[3], b[5], b[4], 16 - b[0]);
            // Never reached, because buildShapes passes only horizontal facings.
            default -> Block.box(b[0], b[1], b[2], b[3], b[4], b[5]);
        };
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The same shape serves both outline and collision, picked by half and then by facing.
        return (state.getValue(HALF) == DoubleBlockHalf.UPPER ? UPPER_SHAPES : LOWER_SHAPES).get(state.getValue(FACING));
    }

    /* ================================ placement =================================== */

    @Override
    @Nullable
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockPos pos = context.getClickedPos();
        Level level = context.getLevel();
        // There must be room for the upper half, both inside the build height and in a replaceable
        // block above. Returning null cancels the placement, so a lower half is never left without
        // space for its top.
        if (pos.getY() < level.getMaxBuildHeight() - 1
                && level.getBlockState(pos.above()).canBeReplaced(context)) {
            // Faces opposite to the direction the player is looking, so the front with the taps
            // turns toward the placer.
            return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite())
                    .setValue(HALF, DoubleBlockHalf.LOWER);
        }
        return null;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        // Copies the lower state, including its facing, and changes only HALF, so both halves
        // always share one FACING.
        level.setBlock(pos.above(), state.setValue(HALF, DoubleBlockHalf.UPPER), Block.UPDATE_ALL);
    }

    @Override
    public boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // The upper half needs only its lower half below it; the lower half needs a sturdy top
        // face beneath it.
        if (state.getValue(HALF) == DoubleBlockHalf.UPPER) {
            BlockState below = level.getBlockState(pos.below());
            return below.is(this) && below.getValue(HALF) == DoubleBlockHalf.LOWER;
        }
        BlockPos belowPos = pos.below();
        return level.getBlockState(belowPos).isFaceSturdy(level, belowPos, Direction.UP);
    }

    @Override
    public BlockState updateShape(BlockState state, Direction facing, BlockState other, LevelAccessor level,
                                  BlockPos pos, BlockPos otherPos) {
        DoubleBlockHalf half = state.getValue(HALF);
        // True for the neighbour above a lower half or the neighbour below an upper half, which is
        // where the partner half sits. If that neighbour is not this block in the other half, this
        // half turns into air, so breaking either half also removes the other.
        if (facing.getAxis() == Direction.Axis.Y && (half == DoubleBlockHalf.LOWER) == (facing == Direction.UP)) {
            return other.is(this) && other.getValue(HALF) != half ? state : Blocks.AIR.defaultBlockState();
        }
        // A change below the lower half re-runs canSurvive, so losing the supporting block removes
        // the lower half, and the upper half then follows through the previous check.
        if (half == DoubleBlockHalf.LOWER && facing == Direction.DOWN && !state.canSurvive(level, pos)) {
            return Blocks.AIR.defaultBlockState();
        }
        return super.updateShape(state, facing, other, level, pos, otherPos);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // Creative breaking of the upper half removes the lower half without drops.
        if (!level.isClientSide() && player.isCreative() && state.getValue(HALF) == DoubleBlockHalf.UPPER) {
            BlockPos below = pos.below();
            BlockState lower = level.getBlockState(below);
            if (lower.is(this) && lower.getValue(HALF) == DoubleBlockHalf.LOWER) {
                // Drops are suppressed, so a creative break never yields a cooler item. Only the
                // lower half is handled here, because its removal is what would otherwise drop.
                level.setBlock(below, Blocks.AIR.defaultBlockState(), Block.UPDATE_SUPPRESS_DROPS | Block.UPDATE_ALL);
                level.levelEvent(player, 2001, below, Block.getId(lower));
            }
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // Runs only when the block itself changes, not when only its state changes, such as a
        // facing update. It also runs only on the server and only for the lower half that owns the
        // block entity.
        if (!state.is(newState.getBlock()) && !level.isClientSide()
                && state.getValue(HALF) == DoubleBlockHalf.LOWER
                && level.getBlockEntity(pos) instanceof WaterCoolerBE be) {
            // Called before super.onRemove, which is where the block entity is removed, so the
            // wires are dropped while the entity is still reachable.
            be.dropWiresAndUnlinkAll();
        }
        super.onRemove(state, level, pos, newState, isMoving);
    }

    /* ================================ coordinates ================================= */

    /** Converts a world position to authored-frame pixel coordinates for the facing. */
    private static Vec3 toAuthoredFrame(BlockState state, BlockPos pos, Vec3 world) {
        // Block-local offsets in the range 0 to 1. Each facing case below is the inverse of the
        // matching rotateBox case.
        double lx = world.x - pos.getX(), lz = world.z - pos.getZ(), ly = world.y - pos.getY();
        Vec3 v = switch (state.getValue(FACING)) {
            case NORTH -> new Vec3(lx, ly, lz);
            // For example, facing SOUTH with a hit at local (0.7, 0.65, 0.7) gives (0.3, 0.65,
            // 0.3), which scales to (4.8, 10.4, 4.8) px. That point lies inside SPOUT_SPRING but
            // misses PADDLE_SPRING, whose y starts at 10.6.
            case SOUTH -> new Vec3(1 - lx, ly, 1 - lz);
            case EAST -> new Vec3(lz, ly, 1 - lx);
            case WEST -> new Vec3(1 - lz, ly, lx);
            default -> new Vec3(lx, ly, lz);
        };
        return v.scale(16);
    }

    /** Converts an authored-frame point (px) to a block-local position (blocks) for the facing. */
    public static Vec3 fromAuthoredFrameLocal(BlockState state, double px, double py, double pz) {
        // Converts pixels to blocks first. For example, EAST with (5.8, 9.2, 5.3) gives a =
        // 0.3625, b = 0.575, c = 0.33125, which maps to (0.66875, 0.575, 0.3625).
        double a = px / 16, b = py / 16, c = pz / 16;
        return switch (state.getValue(FACING)) {
            case NORTH -> new Vec3(a, b, c);
            case SOUTH -> new Vec3(1 - a, b, 1 - c);
            case EAST -> new Vec3(1 - c, b, a);
            case WEST -> new Vec3(c, b, 1 - a);
            default -> new Vec3(a, b, c);
        };
    }

    /** World-position form of {@link #fromAuthoredFrameLocal}. */
    public static Vec3 fromAuthoredFrame(BlockState state, BlockPos pos, double px, double py, double pz) {
        Vec3 local = fromAuthoredFrameLocal(state, px, py, pz);
        // Adds the block origin to turn the local offset into a world position, as used for the
        // particles.
        return new Vec3(pos.getX() + local.x, pos.getY() + local.y, pos.getZ() + local.z);
    }

    /** The face wires attach to: opposite the facing. */
    public static Direction wireFace(BlockState state) {
        // The back of the cooler, since placement turns the front toward the player.
        return state.getValue(FACING).getOpposite();
    }

    @Nullable
    private static Zone zoneOf(BlockState state, BlockPos pos, BlockHitResult hit) {
        Vec3 a = toAuthoredFrame(state, pos, hit.getLocation());
        // Zones are tried in declaration order and the first match wins. A hit on the casing
        // outside every zone returns null, so operate passes.
        for (Zone zone : Zone.values()) {
            if (zone.contains(a.x, a.y, a.z)) return zone;
        }
        return null;
    }

    /* ================================ interaction ================================= */

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // PASS lets the game's default block interaction run, which here is useWithoutItem, so
        // operate runs again with an empty stack. Every other result counts as handled on the
        // client and consumed on the server.
        InteractionResult result = operate(state, level, pos, player, stack, hit);
        return result == InteractionResult.PASS
                ? ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION
                : ItemInteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return operate(state, level, pos, player, ItemStack.EMPTY, hit);
    }

    private InteractionResult operate(BlockState state, Level level, BlockPos pos, Player player,
                                      ItemStack stack, BlockHitResult hit) {
        // The upper half has no block entity, so bottle clicks act on the entity one block below.
        if (state.getValue(HALF) == DoubleBlockHalf.UPPER) {
            return operateBottle(level, pos.below(), player, stack);
        }
        if (!(level.getBlockEntity(pos) instanceof WaterCoolerBE be)) {
            return InteractionResult.PASS;
        }
        Zone zone = zoneOf(state, pos, hit);
        if (zone == null) return InteractionResult.PASS;
        // An empty tray only reacts to a held mug.
        if (zone == Zone.TRAY && !be.hasMug() && ModBlocks.mugIndex(stack.getItem()) < 0) {
            return InteractionResult.PASS;
        }
        // The client only reports success, so the arm swings; every change to state, sound or
        // inventory below happens on the server.
        if (level.isClientSide()) return InteractionResult.SUCCESS;

        return switch (zone) {
            case SWITCH -> {
                // Flips the power flag and plays a higher click when turning on (0.9) and a lower
                // one when turning off (0.7).
                be.setOn(!be.isOn());
                play(level, pos, SoundEvents.LEVER_CLICK, 0.4f, be.isOn() ? 0.9f : 0.7f);
                yield InteractionResult.CONSUME;
            }
            case LOUVER -> {
                player.displayClientMessage(be.statusLine(), true);
                yield InteractionResult.CONSUME;
            }
            case TRAY -> handleMug(be, level, pos, player, stack);
            // Only the six paddle and spout zones can reach this branch, and they all carry a tap.
            default -> pull(be, level, pos, state, player, stack, zone.tap);
        };
    }

    private InteractionResult pull(WaterCoolerBE be, Level level, BlockPos pos, BlockState state,
                                   Player player, ItemStack stack, @Nullable Tap tap) {
        if (tap == null) return InteractionResult.PASS;
        // A plain bucket or glass bottle draws spring water directly.
        if (tap == Tap.SPRING && (stack.is(Items.BUCKET) || stack.is(Items.GLASS_BOTTLE))) {
            return fillVessel(be, level, pos, player, stack);
        }
        if (!be.hasMug()) {
            int index = ModBlocks.mugIndex(stack.getItem());
            // An empty mug held in the hand is placed on the tray automatically before pouring,
            // but a filled mug is left in the hand. Either way startPour still runs and decides
            // whether anything can be poured.
            if (index >= 0 && !CoffeeMugItem.isFilled(stack)) {
                be.setMug(index);
                if (!player.getAbilities().instabuild) stack.shrink(1);
                play(level, pos, SoundEvents.GLASS_PLACE, 0.5f, 1.3f);
            }
        }
        WaterCoolerBE.Refusal refusal = be.startPour(tap);
        if (refusal == WaterCoolerBE.Refusal.NONE) {
            play(level, pos, SoundEvents.WOODEN_BUTTON_CLICK_ON, 0.4f, 1.6f);
            if (tap == Tap.SPARKLING) {
                play(level, pos, SoundEvents.FIRE_EXTINGUISH, 0.35f, 2.0f);
                fizz(level, pos, state, tap);
            }
            play(level, pos, SoundEvents.BUCKET_FILL, 0.35f, 1.5f);
            return InteractionResult.CONSUME;
        }
        // BUSY is consumed silently, so repeated clicks during a pour do not spam sounds or
        // messages.
        if (refusal == WaterCoolerBE.Refusal.BUSY) return InteractionResult.CONSUME;
        play(level, pos, SoundEvents.LEVER_CLICK, 0.3f, 0.5f);
        // Any other refusal plays a low click and shows a translated action-bar message, with the
        // key built from the refusal.
        player.displayClientMessage(Component.translatable("message.create_stats.water_cooler." + refusal.key()), true);
        return InteractionResult.CONSUME;
    }

    private InteractionResult fillVessel(WaterCoolerBE be, Level level, BlockPos pos, Player player, ItemStack stack) {
        boolean bucket = stack.is(Items.BUCKET);
        // A bucket draws 1000 and a bottle 250 from the block entity, and any refusal stops the
        // fill before any item changes.
        WaterCoolerBE.Refusal refusal = be.drawOff(bucket ? WaterCoolerBE.BUCKET_MB : WaterCoolerBE.BOTTLE_MB);
        if (refusal != WaterCoolerBE.Refusal.NONE) {
            play(level, pos, SoundEvents.LEVER_CLICK, 0.3f, 0.5f);
            player.displayClientMessage(Component.translatable("message.create_stats.water_cooler." + refusal.key()), true);
            return InteractionResult.CONSUME;
        }
        ItemStack filled = bucket ? new ItemStack(Items.WATER_BUCKET) : PotionContents.createItemStack(Items.POTION, Potions.WATER);
        // In creative the held vessel is kept and no filled item is given, so only the drawn water
        // is spent.
        if (!player.getAbilities().instabuild) {
            stack.shrink(1);
            player.getInventory().placeItemBackInInventory(filled);
        }
        play(level, pos, bucket ? SoundEvents.BUCKET_FILL : SoundEvents.BOTTLE_FILL, 0.6f, 1.0f);
        return InteractionResult.CONSUME;
    }

    private InteractionResult handleMug(WaterCoolerBE be, Level level, BlockPos pos, Player player, ItemStack stack) {
        if (be.hasMug()) {
            // Gives back the same mug variant that was stored, now carrying whatever content the
            // tray held.
            ItemStack back = new ItemStack(ModBlocks.mugVariant(be.mug()));
            MugContent content = be.trayContent();
            // Cleared before the mug is handed over, so the tray never keeps a mug that was also
            // given to the player.
            be.clearMug();
            if (!player.getAbilities().instabuild) {
                player.getInventory().placeItemBackInInventory(CoffeeMugItem.withContent(back, content));
            }
            play(level, pos, SoundEvents.ITEM_PICKUP, 0.4f, content.isDrinkable() ? 1.2f : 1.4f);
            return InteractionResult.CONSUME;
        }
        int index = ModBlocks.mugIndex(stack.getItem());
        if (index < 0) return InteractionResult.PASS;
        // A filled mug is refused with a message instead of passing, so the click does not fall
        // through to other handling.
        if (CoffeeMugItem.isFilled(stack)) {
            player.displayClientMessage(Component.translatable("message.create_stats.water_cooler.mug_full"), true);
            return InteractionResult.CONSUME;
        }
        be.setMug(index);
        if (!player.getAbilities().instabuild) stack.shrink(1);
        play(level, pos, SoundEvents.GLASS_PLACE, 0.5f, 1.3f);
        return InteractionResult.CONSUME;
    }

    private InteractionResult operateBottle(Level level, BlockPos pos, Player player, ItemStack stack) {
        if (!(level.getBlockEntity(pos) instanceof WaterCoolerBE be)) return InteractionResult.PASS;
        // Any item other than a water bucket, including an empty hand, just shows the status line.
        if (!stack.is(Items.WATER_BUCKET)) {
            if (level.isClientSide()) return InteractionResult.SUCCESS;
            player.displayClientMessage(be.statusLine(), true);
            return InteractionResult.CONSUME;
        }
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        // The call with false is only used as a check: anything under 1000 refuses the bucket with
        // tank_full, and only then is addWater called with true. So a bucket is only ever emptied
        // in full, never in part.
        if (be.addWater(WaterCoolerBE.BUCKET_MB, false) < WaterCoolerBE.BUCKET_MB) {
            player.displayClientMessage(Component.translatable("message.create_stats.water_cooler.tank_full"), true);
            return InteractionResult.CONSUME;
        }
        be.addWater(WaterCoolerBE.BUCKET_MB, true);
        if (!player.getAbilities().instabuild) {
            stack.shrink(1);
            // The emptied bucket goes back into the inventory and is not dropped on the floor.
            player.getInventory().placeItemBackInInventory(new ItemStack(Items.BUCKET));
        }
        play(level, pos, SoundEvents.BUCKET_EMPTY, 0.7f, 1.0f);
        return InteractionResult.CONSUME;
    }

    private static void play(Level level, BlockPos pos, SoundEvent sound, float volume, float pitch) {
        // Passing a null player sends the sound to everyone nearby, including the player who
        // clicked, since all of these calls run on the server.
        level.playSound(null, pos, sound, SoundSource.BLOCKS, volume, pitch);
    }

    /**
     * Spawns bubble particles at the given tap's spout (server side only).
     */
    private static void fizz(Level level, BlockPos pos, BlockState state, Tap tap) {
        if (level instanceof ServerLevel server) {
            // Uses the tap's centre x, y 9.2 (the bottom of the spout zones) and z 5.3 (the middle
            // of 4.2 to 6.4), so the bubbles appear under the spout whatever the facing.
            Vec3 world = fromAuthoredFrame(state, pos, TAP_X[tap.ordinal()], 9.2, 5.3);
            // Eight particles spread by 0.1, 0.06 and 0.1 blocks on x, y and z, with a speed of
            // 0.01.
            server.sendParticles(ParticleTypes.BUBBLE_POP, world.x, world.y, world.z, 8, 0.1, 0.06, 0.1, 0.01);
        }
    }

    /* ================================ block entity ================================ */

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Only the lower half carries the BE.
        return state.getValue(HALF) == DoubleBlockHalf.LOWER
                ? ModBlockEntities.WATER_COOLER.create(pos, state)
                : null;
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Ticks only on the server, and only for the cooler's own block-entity type. The upper
        // half has no block entity, so only the lower half ever ticks.
        return !level.isClientSide() && type == ModBlockEntities.WATER_COOLER.get()
                ? (lvl, p, s, be) -> ((WaterCoolerBE) be).serverTick()
                : null;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag tooltipFlag) {
        // The tooltip depends only on the translation key, not on the stack or the tooltip flag.
        CreateStatsTooltipHelper.addBlockTooltip(tooltip, "block.create_stats.water_cooler");
    }
}
