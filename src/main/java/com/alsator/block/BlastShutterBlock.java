/*
 * Defines a tiered shutter that stands as a vertical column of two to eight blocks: a lower, any
 * middles and an upper, all sharing one facing, mount and sealed flag. Only the lower holds a
 * block entity, so column-wide work first finds the lower through bottomOf and then visits every
 * part through heightOf and columnFrom. Sealing and opening always go through driveBank. It
 * charges and moves every column of a bank together. Opening clears the collision shapes at once,
 * while closing only fills them in from a scheduled tick once the leaves have finished travelling.
 * Placing, growing, wrenching and breaking keep the parts of a column in step, and updateShape
 * turns any part that loses its neighbour into air.
 */
package com.alsator.block;

import com.alsator.blockentity.BlastShutterBE;
import com.alsator.item.ApplianceCordItem;
import com.alsator.item.CableBoreItem;
import com.alsator.power.BoreLinks;
import com.alsator.power.FeRates;
import com.alsator.registry.ModBlockEntities;
import com.alsator.registry.ModSounds;
import com.alsator.security.SecurityImmobility;
import com.alsator.security.ShutterBank;
import com.alsator.sound.DoorClip;
import com.alsator.util.CreateStatsTooltipHelper;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.simibubi.create.AllItems;
import com.simibubi.create.content.equipment.wrench.IWrenchable;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.createmod.catnip.placement.IPlacementHelper;
import net.createmod.catnip.placement.PlacementHelpers;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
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
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class BlastShutterBlock extends HorizontalDirectionalBlock implements EntityBlock, IWrenchable {

    /**
     * Stores the tier by its name alongside the block properties, and rebuilds the block by
     * looking the name up again with ShutterTier.byName.
     */
    public static final MapCodec<BlastShutterBlock> CODEC =
            RecordCodecBuilder.mapCodec(instance -> instance.group(
                    Codec.STRING.fieldOf("tier").forGetter(block -> block.tier.name()),
                    propertiesCodec()
            ).apply(instance, (tier, properties) -> new BlastShutterBlock(ShutterTier.byName(tier), properties)));

    /** Which part of the column this position is. */
    public static final EnumProperty<ShutterSegment> HALF = EnumProperty.create("half", ShutterSegment.class);
    /** Whether the leaves are closed. */
    public static final BooleanProperty SEALED = BooleanProperty.create("sealed");
    /** Where the shutter sits in its block. Every part of a column carries the same. */
    public static final EnumProperty<ShutterMount> MOUNT = EnumProperty.create("mount", ShutterMount.class);

    /** Z range of the leaves, before the mount's offset. */
    public static final float LEAF_Z0 = 6.0F;
    /**
     * The leaves are 4 pixels thick. They sit inside the 6-pixel case slab given by CASE_Z0 and
     * CASE_Z1, one pixel in from each face.
     */
    public static final float LEAF_Z1 = 10.0F;

    /**
     * Z range of the upper and lower cases before the mount's offset, one pixel wider on each side
     * than the leaves.
     */
    public static final float CASE_Z0 = 5.0F;
    public static final float CASE_Z1 = 11.0F;

    /**
     * Height in pixels of each case: the lower's case fills y 0 to 4 and the upper's fills y 12 to
     * 16, which is CASE_H times 3 up to the top.
     */
    public static final float CASE_H = 4.0F;

    /** A column is at least a lower and an upper. */
    public static final int MIN_HEIGHT = 2;
    /** The tallest a column may grow. */
    public static final int MAX_HEIGHT = 8;

    /**
     * Set once in the constructor and read for sounds, tooltips and the codec; every shutter of
     * one block instance shares it.
     */
    private final ShutterTier tier;

    /**
     * Shapes are built once for every mount and horizontal facing, so getShape only does two map
     * lookups. The CASE maps are the open shapes and the SEALED maps add the leaves.
     */
    private static final Map<ShutterMount, Map<Direction, VoxelShape>> CASE_UPPER = new EnumMap<>(ShutterMount.class);
    private static final Map<ShutterMount, Map<Direction, VoxelShape>> CASE_LOWER = new EnumMap<>(ShutterMount.class);
    private static final Map<ShutterMount, Map<Direction, VoxelShape>> SEALED_UPPER = new EnumMap<>(ShutterMount.class);
    private static final Map<ShutterMount, Map<Direction, VoxelShape>> SEALED_LOWER = new EnumMap<>(ShutterMount.class);
    private static final Map<ShutterMount, Map<Direction, VoxelShape>> SEALED_MIDDLE = new EnumMap<>(ShutterMount.class);
    /**
     * The helper is registered once, when the class is first loaded, and this holds the id
     * returned for it.
     */
    private static final int PLACEMENT_HELPER_ID;

    static {
        // Case and leaf shapes for every mount and facing.
        for (ShutterMount mount : ShutterMount.values()) {
            // The mount's depth pushes both the case and the leaves along z in the north-facing
            // frame before rotation, so one mount offsets every shape of the column by the same
            // amount.
            double s = mount.depth();
            double caseZ0 = CASE_Z0 + s, caseZ1 = CASE_Z1 + s;
            double leafZ0 = LEAF_Z0 + s, leafZ1 = LEAF_Z1 + s;
            Map<Direction, VoxelShape> caseUpper = new EnumMap<>(Direction.class);
            Map<Direction, VoxelShape> caseLower = new EnumMap<>(Direction.class);
            Map<Direction, VoxelShape> sealedUpper = new EnumMap<>(Direction.class);
            Map<Direction, VoxelShape> sealedLower = new EnumMap<>(Direction.class);
            Map<Direction, VoxelShape> sealedMiddle = new EnumMap<>(Direction.class);
            for (Direction d : Direction.Plane.HORIZONTAL) {
                // Sealed shapes join a case to leaves that fill the rest of the block. The upper
                // adds leaves for y 0 to 12 and the lower adds leaves for y 4 to 16, so a sealed
                // column is a solid wall from top to bottom.
                VoxelShape upper = rotate(new double[]{0, CASE_H * 3, caseZ0, 16, 16, caseZ1}, d);
                VoxelShape lower = rotate(new double[]{0, 0, caseZ0, 16, CASE_H, caseZ1}, d);
                caseUpper.put(d, upper);
                caseLower.put(d, lower);
                sealedUpper.put(d, Shapes.or(upper,
                        rotate(new double[]{0, 0, leafZ0, 16, CASE_H * 3, leafZ1}, d)));
                sealedLower.put(d, Shapes.or(lower,
                        rotate(new double[]{0, CASE_H, leafZ0, 16, 16, leafZ1}, d)));
                // A sealed middle is leaves only, the full block height; when open it has no shape
                // at all, as getShape shows.
                sealedMiddle.put(d, rotate(new double[]{0, 0, leafZ0, 16, 16, leafZ1}, d));
            }
            CASE_UPPER.put(mount, caseUpper);
            CASE_LOWER.put(mount, caseLower);
            SEALED_UPPER.put(mount, sealedUpper);
            SEALED_LOWER.put(mount, sealedLower);
            SEALED_MIDDLE.put(mount, sealedMiddle);
        }
        // Runs after the shape maps are filled, at the end of the static initializer.
        PLACEMENT_HELPER_ID = PlacementHelpers.register(new BlastShutterPlacementHelper());
    }

    /** Rotates a north-facing box to the given horizontal facing. */
    private static VoxelShape rotate(double[] bounds, Direction horizontalFacing) {
        // Bounds are in pixels, in the order minX, minY, minZ, maxX, maxY, maxZ, for a box drawn
        // facing north.
        double minX = bounds[0], minY = bounds[1], minZ = bounds[2];
        double maxX = bounds[3], maxY = bounds[4], maxZ = bounds[5];
        // South mirrors both x and z, and east and west swap the axes. For example, the north case
        // at x 0 to 16, z 5 to 11 becomes x 5 to 11, z 0 to 16 for east, while y is never changed.
        return switch (horizontalFacing) {
            case SOUTH -> Block.box(16 - maxX, minY, 16 - maxZ, 16 - minX, maxY, 16 - minZ);
            case EAST  -> Block.box(16 - maxZ, minY, minX, 16 - minZ, maxY, maxX);
            case WEST  -> Block.box(minZ, minY, 16 - maxX, maxZ, maxY, 16 - minX);
            // North, and any direction that isn't horizontal, keeps the box as given.
            default -> Block.box(minX, minY, minZ, maxX, maxY, maxZ);
        };
    }

    /**
     * The default state is an open, centered lower facing north. Any column placed in the world
     * gets its real values from getStateForPlacement or from the state it copies.
     */
    public BlastShutterBlock(ShutterTier tier, BlockBehaviour.Properties properties) {
        super(properties);
        this.tier = tier;
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(HALF, ShutterSegment.LOWER)
                .setValue(MOUNT, ShutterMount.CENTER)
                .setValue(SEALED, false));
    }

    /**
     * The same tier applies to every part of a column and to every shutter made by this block.
     */
    public ShutterTier tier() {
        return tier;
    }

    /** The tier a state belongs to, null for anything that isn't a shutter. */
    @Nullable
    public static ShutterTier tierOf(BlockState state) {
        // Checks the block rather than a property, so it works for any state of any shutter tier
        // and never throws for other blocks.
        return state.getBlock() instanceof BlastShutterBlock block ? block.tier() : null;
    }

    /**
     * Returns the tier-aware codec, so the tier survives serialisation of the block.
     */
    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    /**
     * All four properties are on every part, which lets any part be given the column's full state
     * without a lookup.
     */
    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, HALF, MOUNT, SEALED);
    }

    // ---- Shape ---------------------------------------------------------------

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Picks the prebuilt shape from the SEALED state of this position. It is not the block
        // entity's flag, which can be sealed while the state is still open during the slide.
        Direction facing = state.getValue(FACING);
        ShutterSegment half = state.getValue(HALF);
        ShutterMount mount = state.getValue(MOUNT);
        if (state.getValue(SEALED)) {
            return switch (half) {
                case UPPER -> SEALED_UPPER.get(mount).get(facing);
                case LOWER -> SEALED_LOWER.get(mount).get(facing);
                case MIDDLE -> SEALED_MIDDLE.get(mount).get(facing);
            };
        }
        return switch (half) {
            case UPPER -> CASE_UPPER.get(mount).get(facing);
            case LOWER -> CASE_LOWER.get(mount).get(facing);
            case MIDDLE -> Shapes.empty(); // open: nothing between the upper and lower cases
        };
    }

    /**
     * Collision uses the same shape, so an open middle has nothing to collide with and an open
     * column can be walked through between its cases.
     */
    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return getShape(state, level, pos, context);
    }

    /**
     * Mobs may plan paths through a shutter only while its state is open, for every kind of path.
     */
    @Override
    protected boolean isPathfindable(BlockState state, PathComputationType type) {
        return !state.getValue(SEALED);
    }

    /**
     * The lower member of the column this block belongs to, searched at most {@link #MAX_HEIGHT} blocks
     * down. Null for anything that isn't one.
     */
    @Nullable
    public static BlockPos bottomOf(BlockGetter level, BlockPos pos, BlockState state) {
        // The HALF check keeps the loop's getValue calls from throwing on a shutter state that
        // lacks the property.
        if (!(state.getBlock() instanceof BlastShutterBlock block) || !state.hasProperty(HALF)) {
            return null;
        }
        BlockPos cursor = pos;
        BlockState cursorState = state;
        // At most eight positions are checked, including the start. From the upper of an
        // eight-tall column at y+7, the eighth check lands on the lower at y.
        for (int i = 0; i < MAX_HEIGHT; i++) {
            if (cursorState.getValue(HALF) == ShutterSegment.LOWER) {
                return cursor.immutable();
            }
            BlockPos below = cursor.below();
            BlockState belowState = level.getBlockState(below);
            // A gap or a different shutter tier below ends the search with null. A column never
            // continues through a block of another tier.
            if (!belowState.is(block)) {
                return null;
            }
            cursor = below;
            cursorState = belowState;
        }
        return null; // no lower within reach
    }

    /**
     * The column's height counted up from its lower: the lower, any middles, and the upper.
     * Zero if {@code lowerPos} isn't a lower.
     */
    public static int heightOf(BlockGetter level, BlockPos lowerPos) {
        // The instanceof check also binds the block, so the scan above only counts parts of the
        // same tier.
        BlockState atLowerState = level.getBlockState(lowerPos);
        if (!(atLowerState.getBlock() instanceof BlastShutterBlock block) || atLowerState.getValue(HALF) != ShutterSegment.LOWER) {
            return 0;
        }
        int height = 1;
        // Counts upward and stops before a lower, which belongs to another column, before any
        // other block, or just after the first upper. For a lower at y 64, a middle at 65 and an
        // upper at 66, i = 1 gives a height of 2, i = 2 gives 3 and then stops, so the result is
        // 3.
        for (int i = 1; i < MAX_HEIGHT; i++) {
            BlockState above = level.getBlockState(lowerPos.above(i));
            if (!above.is(block) || above.getValue(HALF) == ShutterSegment.LOWER) {
                break;
            }
            // A lower with nothing above it returns 1. A run of middles with no upper still
            // counts, up to the MAX_HEIGHT cap.
            height = i + 1;
            if (above.getValue(HALF) == ShutterSegment.UPPER) {
                break;
            }
        }
        return height;
    }

    /** The column's height measured from whichever member {@code pos} sits at. */
    public static int heightAt(BlockGetter level, BlockPos pos, BlockState state) {
        // Falls back to MIN_HEIGHT when no lower is found or the scan gives less than 2. Callers
        // comparing against MAX_HEIGHT get a usable number even for a broken column.
        BlockPos lower = bottomOf(level, pos, state);
        return lower == null ? MIN_HEIGHT : Math.max(MIN_HEIGHT, heightOf(level, lower));
    }

    /** Every position in the column, bottom first. */
    public static List<BlockPos> columnFrom(BlockGetter level, BlockPos lowerPos) {
        // Returns an empty list when lowerPos isn't a lower, since heightOf then gives 0. The
        // max(1, …) only sizes the list. Callers must pass the lower, or nothing is visited.
        int height = heightOf(level, lowerPos);
        List<BlockPos> positions = new ArrayList<>(Math.max(1, height));
        for (int i = 0; i < height; i++) {
            positions.add(lowerPos.above(i));
        }
        return positions;
    }

    // ---- Placement, breaking, survival ----------------------------------------

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The returned state is only for the clicked cell. setPlacedBy adds the upper afterwards,
        // so a new column needs both cells free.
        BlockPos pos = context.getClickedPos();
        Level level = context.getLevel();

        // Directly above an upper: take on that upper's state.
        BlockState below = level.getBlockState(pos.below());
        // In this case and the next, the neighbour's state is returned unchanged, including its
        // HALF value.
        if (below.is(this) && below.getValue(HALF) == ShutterSegment.UPPER) {
            return below;
        }
        // Directly below a lower: take on that lower's state.
        BlockState above = level.getBlockState(pos.above());
        if (above.is(this) && above.getValue(HALF) == ShutterSegment.LOWER) {
            return above;
        }

        // Otherwise start a new column here, if there is room for its upper.
        if (pos.getY() >= level.getMaxBuildHeight() - 1 || !level.getBlockState(pos.above()).canBeReplaced(context)) {
            return null;
        }
        Direction clicked = context.getClickedFace();
        // This is the block the clicked face belongs to, found by stepping from the new position
        // back against the click.
        BlockState sideState = level.getBlockState(pos.relative(clicked.getOpposite()));
        // Adjoining a shutter of any tier copies its facing and mount, so columns placed in a row
        // line up.
        if (sideState.getBlock() instanceof BlastShutterBlock && sideState.hasProperty(MOUNT)) {
            // Against another shutter: copy its facing and mount.
            return defaultBlockState()
                    .setValue(FACING, sideState.getValue(FACING))
                    .setValue(HALF, ShutterSegment.LOWER)
                    .setValue(MOUNT, sideState.getValue(MOUNT))
                    .setValue(SEALED, false);
        }
        // Air and replaceable blocks don't count as a wall. Clicking them, or clicking a top or
        // bottom face, falls through to the freestanding case.
        if (clicked.getAxis().isHorizontal() && !sideState.isAir() && !sideState.canBeReplaced(context)) {
            // Against a solid side: face away from it, mounted for that face.
            return defaultBlockState()
                    .setValue(FACING, clicked)
                    .setValue(HALF, ShutterSegment.LOWER)
                    .setValue(MOUNT, ShutterMount.forClickedFace(clicked))
                    .setValue(SEALED, false);
        }
        // Freestanding: face the player, centered.
        return defaultBlockState()
                .setValue(FACING, context.getHorizontalDirection().getOpposite())
                .setValue(HALF, ShutterSegment.LOWER)
                .setValue(MOUNT, ShutterMount.CENTER)
                .setValue(SEALED, false);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity entity, ItemStack stack) {
        // This runs on both sides. UPDATE_ALL notifies neighbours and sends the upper to clients,
        // and the server then sets up the lower's block entity.
        level.setBlock(pos.above(), state.setValue(HALF, ShutterSegment.UPPER), Block.UPDATE_ALL);
        if (level.isClientSide()) return;
        // The lower holds the column's block entity.
        BlastShutterBE be = BlastShutterBE.at(level, pos);
        if (be == null) return;
        // A new column is always two tall: this lower and the upper just set above it.
        be.setColumnHeight(2);
        // Placed into a bank that is already sealed: seal this one too.
        for (BlockPos twin : ShutterBank.membersOf(level, pos, level.getBlockState(pos))) {
            if (twin.equals(pos)) continue;
            BlastShutterBE twinBe = BlastShutterBE.at(level, twin);
            if (twinBe != null && twinBe.isSealed()) {
                seal(level, pos, true);
                return;
            }
        }
    }

    /**
     * The two checks match updateShape: parts above the lower must rest on a non-upper shutter of
     * this block, and a lower fails only when another lower is directly above it.
     */
    @Override
    public boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // A middle or upper needs a lower or middle of this block below it; a lower can't sit
        // directly under another lower.
        if (state.getValue(HALF) != ShutterSegment.LOWER) {
            BlockState below = level.getBlockState(pos.below());
            return below.is(this) && below.getValue(HALF) != ShutterSegment.UPPER;
        }
        BlockState above = level.getBlockState(pos.above());
        return !above.is(this) || above.getValue(HALF) != ShutterSegment.LOWER;
    }

    @Override
    public BlockState updateShape(BlockState state, Direction facing, BlockState neighborState,
                                  LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // Middles and lowers check the block above, and middles and uppers check the block below.
        // A middle checks both, so losing any part turns its neighbours into air in a chain
        // through the whole column.
        ShutterSegment half = state.getValue(HALF);
        if (facing == Direction.UP && half != ShutterSegment.UPPER) {
            return neighborState.is(this) && neighborState.getValue(HALF) != ShutterSegment.LOWER
                    ? state : Blocks.AIR.defaultBlockState();
        }
        if (facing == Direction.DOWN && half != ShutterSegment.LOWER) {
            return neighborState.is(this) && neighborState.getValue(HALF) != ShutterSegment.UPPER
                    ? state : Blocks.AIR.defaultBlockState();
        }
        // The lower's downward side and the upper's upward side have no column rule and fall to
        // the default handling.
        return super.updateShape(state, facing, neighborState, level, pos, neighborPos);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // In creative, breaking a middle or upper removes the lower without drops.
        if (!level.isClientSide() && player.isCreative() && state.getValue(HALF) != ShutterSegment.LOWER) {
            // A lower can't be found when the column is broken, so nothing extra is removed then.
            BlockPos lower = bottomOf(level, pos, state);
            if (lower != null) {
                BlockState broken = level.getBlockState(lower);
                // Drops are suppressed because the player is in creative. Removing the lower then
                // collapses the remaining parts through updateShape.
                level.setBlock(lower, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | Block.UPDATE_SUPPRESS_DROPS);
                // 2001: block-break particles and sound
                level.levelEvent(player, 2001, lower, Block.getId(broken));
            }
        }
        // Survival breaking, and breaking a lower, fall straight to the default behaviour.
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    public List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        // Only the lower drops, scaled by the items spent on the column.
        if (state.getValue(HALF) != ShutterSegment.LOWER) {
            // Middles and uppers never drop anything, so a column drops only through its lower.
            return List.of();
        }
        List<ItemStack> drops = super.getDrops(state, params);
        // With a stored height of 5, paidFor gives min(8, 5) - 1 = 4, and a single dropped item
        // becomes a stack of 4. A two-tall column gives 1, so the drops stay as they are.
        int parts = paidFor(params);
        if (parts > 1 && !drops.isEmpty()) {
            List<ItemStack> scaled = new ArrayList<>(drops.size());
            for (ItemStack drop : drops) {
                // Each drop is copied before its count changes, so the list from the loot table is
                // never changed.
                ItemStack copy = drop.copy();
                copy.setCount(copy.getCount() * parts);
                scaled.add(copy);
            }
            return scaled;
        }
        return drops;
    }

    /** Items spent on the column: its stored height minus one, at least one. */
    private static int paidFor(LootParams.Builder params) {
        // Without a shutter block entity in the loot params the height counts as MIN_HEIGHT, and
        // heights above MAX_HEIGHT are capped at 8, so the result always lies between 1 and 7.
        return Math.max(1, Math.min(MAX_HEIGHT, params.getOptionalParameter(LootContextParams.BLOCK_ENTITY)
                instanceof BlastShutterBE be ? be.columnHeight() : MIN_HEIGHT) - 1);
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // Changes that keep the block, such as toggling SEALED or MOUNT or turning a lower into a
        // middle, skip this. Power links are cut only when the lower's block actually goes away or
        // is replaced.
        if (state.getBlock() != newState.getBlock() && !level.isClientSide()
                && state.getValue(HALF) == ShutterSegment.LOWER
                && level.getBlockEntity(pos) instanceof BlastShutterBE shutter) {
            // Runs before super.onRemove, while the block entity is still in the level and can be
            // read.
            BoreLinks.severAll(level, shutter);
            shutter.invalidateNetwork();
        }
        super.onRemove(state, level, pos, newState, moved);
    }

    // ---- Growing and shrinking -------------------------------------------------

    /** The end of the column a hit points at, looking along y, or null if none. */
    @Nullable
    public static Direction aimedEnd(BlockPos pos, BlockHitResult hit) {
        // The first of the directions returned for the Y axis from the hit point is taken as the
        // end aimed at. With no result there is nothing to aim at.
        List<Direction> ends = IPlacementHelper.orderedByDistanceOnlyAxis(pos, hit.getLocation(), Direction.Axis.Y);
        return ends.isEmpty() ? null : ends.get(0);
    }

    /**
     * Where the column may grow: above the upper, or below the lower. Null when the end isn't vertical,
     * the column is at its height limit, the target is outside the build height, or the target isn't
     * replaceable.
     */
    @Nullable
    public static BlockPos growthTarget(BlockGetter level, BlockPos clicked, BlockState clickedState, Direction end) {
        if (end.getAxis() != Direction.Axis.Y) {
            return null;
        }
        BlockPos lower = bottomOf(level, clicked, clickedState);
        if (lower == null) {
            return null;
        }
        // A height below MIN_HEIGHT means the column is broken, and MAX_HEIGHT means it is already
        // full. Either way it can't grow.
        int height = heightOf(level, lower);
        if (height < MIN_HEIGHT || height >= MAX_HEIGHT) {
            return null;
        }
        // Growing up targets the cell just above the upper: a lower at y 64 with height 3 targets
        // y 67. Growing down targets the cell just below the lower.
        BlockPos target = end == Direction.UP ? lower.above(height) : lower.below();
        if (target.getY() < level.getMinBuildHeight() || target.getY() >= level.getMaxBuildHeight()) {
            return null;
        }
        // Uses the no-argument canBeReplaced, so only blocks replaceable in general count, not
        // ones that depend on the item being placed.
        return level.getBlockState(target).canBeReplaced() ? target : null;
    }

    /**
     * Add a part at one end of the column, copying the column's facing, mount and sealed state, and
     * moving the block entity along when growing down.
     * @return true when a part was added.
     */
    public static boolean grow(Level level, BlockPos clicked, boolean up) {
        // Growth is decided on the server only; the client just reports success and waits for the
        // new states.
        if (level.isClientSide()) {
            return false;
        }
        BlockState clickedState = level.getBlockState(clicked);
        if (!(clickedState.getBlock() instanceof BlastShutterBlock block)) {
            return false;
        }
        Direction end = up ? Direction.UP : Direction.DOWN;
        BlockPos target = growthTarget(level, clicked, clickedState, end);
        if (target == null) {
            return false;
        }
        // Looked up again after growthTarget; its null check already covers the same case.
        BlockPos lower = bottomOf(level, clicked, clickedState);
        if (lower == null) {
            return false;
        }
        int height = heightOf(level, lower);
        // The column's facing, mount and sealed flag come from the lower, so new parts match it
        // even if another part differs.
        BlockState clone = level.getBlockState(lower);
        Direction facing = clone.getValue(FACING);
        ShutterMount mount = clone.getValue(MOUNT);
        boolean sealed = clone.getValue(SEALED);
        // Without UPDATE_NEIGHBORS and with UPDATE_KNOWN_SHAPE, neighbours don't run updateShape.
        // The half-built column, where the old upper is already a middle but has no upper yet,
        // isn't turned into air between the two setBlock calls.
        int flags = Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE;
        if (up) {
            // The old upper becomes a middle and the new upper goes on top.
            level.setBlock(lower.above(height - 1), block.segmentState(facing, ShutterSegment.MIDDLE, mount, sealed), flags);
            level.setBlock(target, block.segmentState(facing, ShutterSegment.UPPER, mount, sealed), flags);
            // The block entity stays at the same lower when growing up, so only its stored height
            // changes.
            BlastShutterBE anchor = BlastShutterBE.at(level, lower);
            if (anchor != null) {
                anchor.setColumnHeight(height + 1);
            }
        } else {
            // The old lower becomes a middle; the new lower takes over its block entity's data.
            BlastShutterBE anchor = BlastShutterBE.at(level, lower);
            level.setBlock(lower, block.segmentState(facing, ShutterSegment.MIDDLE, mount, sealed), flags);
            // Middles have no block entity, as newBlockEntity shows, so the old lower's entity is
            // removed by hand.
            level.removeBlockEntity(lower);
            level.setBlock(target, block.segmentState(facing, ShutterSegment.LOWER, mount, sealed), flags);
            // The new lower gets its entity from newBlockEntity when it is placed. It takes the
            // old one's data and the new height, for example 3 + 1 = 4.
            BlastShutterBE taken = BlastShutterBE.at(level, target);
            if (taken != null) {
                if (anchor != null) {
                    taken.adoptFrom(anchor);
                }
                taken.setColumnHeight(height + 1);
            }
        }
        // Growing plays the seat clip, 30% quieter and slightly higher than the tier's normal
        // voice.
        level.playSound(null, target, ModSounds.doorClip(DoorClip.SEAT), SoundSource.BLOCKS,
                block.tier.gain() * 0.7F, block.tier.pitch() * 1.05F);
        return true;
    }

    /**
     * Builds one part from the column's shared values. grow uses it so every new or changed part
     * matches the column.
     */
    private BlockState segmentState(Direction facing, ShutterSegment half, ShutterMount mount, boolean sealed) {
        return defaultBlockState().setValue(FACING, facing).setValue(HALF, half)
                .setValue(MOUNT, mount).setValue(SEALED, sealed);
    }

    // ---- Driving -----------------------------------------------------------------

    /**
     * Moves the whole bank at {@code pos} to {@code targetSealed}. Every member that has to move is
     * charged a cycle, and nothing moves unless all of them can afford it.
     */
    public static void driveBank(Level level, BlockPos pos, boolean targetSealed) {
        if (level.isClientSide()) {
            return;
        }
        BlockState seed = level.getBlockState(pos);
        if (!(seed.getBlock() instanceof BlastShutterBlock any)) {
            return;
        }
        // The seed position's bank is the unit that moves. A single column still goes through here
        // as a bank of one.
        List<BlockPos> members = ShutterBank.membersOf(level, pos, seed);
        if (members.isEmpty()) {
            return;
        }

        // Nothing to do if every member is already in the target state.
        boolean anyNeedsCycle = false;
        // The first pass only checks. Members already in the target state, or without a block
        // entity, are skipped and never charged. With three members, two of them open and one of
        // those unable to pay, sealing returns here before anyone is charged.
        for (BlockPos member : members) {
            BlastShutterBE be = BlastShutterBE.at(level, member);
            if (be == null || be.isSealed() == targetSealed) {
                continue;
            }
            anyNeedsCycle = true;
            if (!be.canAffordCycle()) {
                // A bank that can't move every member doesn't move at all.
                return;
            }
        }
        // A request that matches the bank's current state does nothing: no sound, no game event
        // and no charge.
        if (!anyNeedsCycle) {
            return;
        }

        // Debit the whole bank up front, then actuate the whole bank in the same tick.
        for (BlockPos member : members) {
            BlastShutterBE be = BlastShutterBE.at(level, member);
            if (be != null && be.isSealed() != targetSealed) {
                be.spendCycle();
            }
        }
        // move skips members already in the target state, so all members can be passed here.
        for (BlockPos member : members) {
            any.move(level, member, targetSealed);
        }

        // One sound for the whole bank, from its first member, in this tier's voice.
        BlockPos anchor = members.get(0);
        ShutterTier tier = any.tier();
        // Closing uses the tier's own departing clip and opening always uses the latch. A bank of
        // more than one is played 15% louder.
        level.playSound(null, anchor, ModSounds.doorClip(targetSealed ? tier.depart() : DoorClip.LATCH),
                SoundSource.BLOCKS, tier.gain() * (members.size() > 1 ? 1.15F : 1.0F), tier.pitch());
        level.gameEvent(null, targetSealed ? GameEvent.BLOCK_CLOSE : GameEvent.BLOCK_OPEN, anchor);
    }

    /** Actuate one member: flip the logical flag now; touch the block states only when opening. */
    private void move(Level level, BlockPos pos, boolean sealed) {
        // The block entity's flag changes at once, but the block states follow it only as
        // described below.
        BlastShutterBE be = BlastShutterBE.at(level, pos);
        if (be == null || be.isSealed() == sealed) {
            return;
        }
        be.setSealed(sealed);
        if (!sealed) {
            // Opening clears the column's shapes at once.
            setSealedColumn(level, pos, false);
            return;
        }
        // Sealing: the column's shapes close in the scheduled tick, once the leaves have travelled.
        level.scheduleTick(pos, this, Math.max(1, be.remainingTicks()));
    }

    /** Sets the {@code SEALED} state of the column at {@code pos}, if it is a shutter. */
    public static void settleCollision(Level level, BlockPos pos, boolean sealed) {
        // Does nothing when pos holds any other block.
        if (level.getBlockState(pos).getBlock() instanceof BlastShutterBlock block) {
            block.setSealedColumn(level, pos, sealed);
        }
    }

    /**
     * Only parts that differ are rewritten, so calling it on a column already in the target state
     * sends no updates.
     */
    private void setSealedColumn(Level level, BlockPos any, boolean sealed) {
        for (BlockPos part : columnFrom(level, any)) {
            BlockState partState = level.getBlockState(part);
            // The is(this) check keeps a different block in the column's cells from having SEALED
            // set on it.
            if (partState.is(this) && partState.getValue(SEALED) != sealed) {
                level.setBlock(part, partState.setValue(SEALED, sealed), Block.UPDATE_ALL);
            }
        }
    }

    /** The settle tick: once the leaves have travelled, the whole column's shapes close. */
    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // The scheduled tick lands at the position passed to scheduleTick in move.
        BlastShutterBE be = BlastShutterBE.at(level, pos);
        // Guard on the live flag, not a captured one: a re-drive can revoke the seal mid-slide.
        if (be != null && be.isSealed() && be.settled()) {
            setSealedColumn(level, pos, true);
            // One seat sound per bank, from its anchor.
            if (ShutterBank.isAnchor(level, pos, level.getBlockState(pos))) {
                level.playSound(null, pos, ModSounds.doorClip(DoorClip.SEAT),
                        SoundSource.BLOCKS, tier.gain() * 0.8F, tier.pitch());
            }
        }
    }

    /**
     * Goes through driveBank, so sealing one column moves and charges its whole bank.
     */
    public static void seal(Level level, BlockPos pos, boolean sealed) {
        driveBank(level, pos, sealed);
    }

    // ---- Stewardship -----------------------------------------------------------

    /** The block entity of the column {@code pos} belongs to, or null. */
    @Nullable
    public static BlastShutterBE unitAt(BlockGetter level, BlockPos pos, BlockState state) {
        // Works from any part, since bottomOf walks down to the lower first. Gives null when there
        // is no lower or its block entity isn't a shutter's.
        BlockPos lower = bottomOf(level, pos, state);
        return lower == null ? null : level.getBlockEntity(lower) instanceof BlastShutterBE be ? be : null;
    }

    /**
     * The {@link com.alsator.power.BoreLinks.Host} reached through a middle or upper part of a
     * shutter, or null.
     */
    @Nullable
    public static BoreLinks.Host boreHostAt(LevelReader level, BlockPos facePos) {
        BlockState faceState = level.getBlockState(facePos);
        // A lower gives null here: only the middle and upper parts point on to the lower's block
        // entity.
        if (!(faceState.getBlock() instanceof BlastShutterBlock) || faceState.getValue(HALF) == ShutterSegment.LOWER) {
            return null;
        }
        // The lower carries the block entity.
        BlockPos lower = bottomOf(level, facePos, faceState);
        return lower != null && level.getBlockEntity(lower) instanceof BlastShutterBE be ? be : null;
    }

    /**
     * Clicking with a shutter grows the column at the aimed end; if it can't, the player is told why
     * instead of a second column being placed.
     */
    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // The wrench is handled through IWrenchable.
        if (AllItems.WRENCH.isIn(stack)) {
            return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
        }
        // Cords and bores act through their own items.
        if (isWiringTool(stack)) {
            return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
        }
        // Only an item of this same tier can grow the column. Shutters of other tiers fall through
        // to the last return.
        if (stack.getItem() instanceof BlockItem item && item.getBlock() == this) {
            // Sneaking skips the block's handling, so the item is placed the normal way, for
            // instance to start a column alongside.
            if (player != null && !player.isShiftKeyDown()) {
                Direction end = aimedEnd(pos, hit);
                // growthTarget is checked on both sides, so the client shows success only where
                // the server can also grow.
                if (end != null && growthTarget(level, pos, state, end) != null) {
                    if (level.isClientSide()) {
                        // The client doesn't grow or shrink the stack here, so an item is never
                        // taken twice.
                        return ItemInteractionResult.SUCCESS; // let the server grow it and own the consume
                    }
                    if (grow(level, pos, end == Direction.UP)) {
                        if (!player.isCreative()) {
                            // One item is used for each block grown, which keeps getDrops'
                            // height-based refund in line.
                            stack.shrink(1);
                        }
                        return ItemInteractionResult.SUCCESS;
                    }
                }
                if (!level.isClientSide()) {
                    // The message says the column is too tall when heightAt reaches MAX_HEIGHT and
                    // that there is no room otherwise. MAX_HEIGHT is passed for the text.
                    player.displayClientMessage(Component.translatable(heightAt(level, pos, state) >= MAX_HEIGHT
                            ? "message.create_stats.blast_shutter.too_tall"
                            : "message.create_stats.blast_shutter.no_room", MAX_HEIGHT), true);
                }
                // Reports success even when nothing grew, which stops the held shutter from being
                // placed as a second column.
                return ItemInteractionResult.SUCCESS;
            }
            return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
        }
        // Any other item goes on to useWithoutItem, which only shows the no-hand message.
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    private static boolean isWiringTool(ItemStack stack) {
        return stack.getItem() instanceof ApplianceCordItem || stack.getItem() instanceof CableBoreItem;
    }

    /** An empty hand can't open the shutter; the player is told so. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The message is sent from the server only, and the state never changes, so an empty hand
        // can't seal or open the column.
        if (!level.isClientSide()) {
            player.displayClientMessage(Component.translatable("message.create_stats.blast_shutter.no_hand_release"), true);
        }
        return InteractionResult.SUCCESS;
    }

    /** Wrench cycles the {@link ShutterMount} of the whole column. */
    @Override
    public InteractionResult onWrenched(BlockState state, UseOnContext context) {
        Level level = context.getLevel();
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        // A part cut off from its lower gets PASS, so the wrench takes no action on it.
        BlockPos lower = bottomOf(level, context.getClickedPos(), state);
        if (lower == null) {
            return InteractionResult.PASS;
        }
        // The next mount comes from the clicked part's state and is written to every part of its
        // column through the lower.
        ShutterMount next = state.getValue(MOUNT).next();
        setMountColumn(level, lower, next);
        say(context.getPlayer(), "message.create_stats.blast_shutter.mount", next);
        // Sound and message both come from the server, where the change is made.
        IWrenchable.playRotateSound(level, context.getClickedPos());
        return InteractionResult.SUCCESS;
    }

    /** Sneak-wrench gives every column of the bank this column's mount. */
    @Override
    public InteractionResult onSneakWrenched(BlockState state, UseOnContext context) {
        Level level = context.getLevel();
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        BlockPos lower = bottomOf(level, context.getClickedPos(), state);
        if (lower == null) {
            return InteractionResult.PASS;
        }
        // The mount copied across the bank is the clicked column's own; it isn't cycled first.
        ShutterMount mount = state.getValue(MOUNT);
        int done = 0;
        for (BlockPos member : ShutterBank.membersOf(level, lower, level.getBlockState(lower))) {
            BlockState memberState = level.getBlockState(member);
            // Columns that already have the mount are skipped and not counted, so done is the
            // number of columns actually changed.
            if (memberState.is(this) && memberState.getValue(MOUNT) != mount) {
                setMountColumn(level, member, mount);
                done++;
            }
        }
        Player player = context.getPlayer();
        if (player != null) {
            player.displayClientMessage(Component.translatable("message.create_stats.blast_shutter.mount_bank",
                    Component.translatable("shuttermount.create_stats." + mount.getSerializedName()), done), true);
        }
        IWrenchable.playRotateSound(level, context.getClickedPos());
        return InteractionResult.SUCCESS;
    }

    /**
     * Walks columnFrom, so lower must be a lower for any part to change. Parts already on the
     * mount are not rewritten.
     */
    private void setMountColumn(Level level, BlockPos lower, ShutterMount mount) {
        for (BlockPos part : columnFrom(level, lower)) {
            BlockState partState = level.getBlockState(part);
            if (partState.is(this) && partState.getValue(MOUNT) != mount) {
                level.setBlock(part, partState.setValue(MOUNT, mount), Block.UPDATE_ALL);
            }
        }
    }

    /**
     * The mount's name is sent as a translation key built from its serialized name, so each client
     * shows it in its own language.
     */
    private static void say(@Nullable Player player, String key, ShutterMount mount) {
        if (player != null) {
            player.displayClientMessage(Component.translatable(key,
                    Component.translatable("shuttermount.create_stats." + mount.getSerializedName())), true);
        }
    }

    // ---- Block entity ----------------------------------------------------------

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Only lowers get a block entity; middles and uppers return null, which is why every
        // column lookup goes through bottomOf.
        return state.getValue(HALF) == ShutterSegment.LOWER
                ? ModBlockEntities.BLAST_SHUTTER.create(pos, state) : null;
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Only server-side shutter block entities tick; the client ticks none.
        return !level.isClientSide() && type == ModBlockEntities.BLAST_SHUTTER.get()
                ? (lvl, pos, blockState, be) -> ((BlastShutterBE) be).tick()
                : null;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // The travel line converts ticks to seconds with one decimal: 30 ticks shows as 1.5. The
        // height line reads 2 to 8 with an en dash.
        CreateStatsTooltipHelper.addBlockTooltip(tooltip, "block.create_stats." + tier.blockId(), List.of(
                CreateStatsTooltipHelper.spec("tooltip.create_stats.shutter_draw",
                        FeRates.perTick(BlastShutterBE.drawPerTick()), FeRates.amount(BlastShutterBE.cycleCost())),
                CreateStatsTooltipHelper.spec("tooltip.create_stats.shutter_travel",
                        Component.literal(String.format("%.1f", tier.travelTicks() / 20.0F))),
                CreateStatsTooltipHelper.spec("tooltip.create_stats.shutter_height", Component.literal(MIN_HEIGHT + "\u2013" + MAX_HEIGHT))));
    }

    @Override
    public PushReaction getPistonPushReaction(BlockState state) {
        // Every part of a column shares one piston response, so pistons handle the column's parts
        // alike.
        return SecurityImmobility.REACTION;
    }
}
