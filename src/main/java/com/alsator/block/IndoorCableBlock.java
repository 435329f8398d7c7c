/*
 * Defines the indoor energy cable block: how it is placed, anchored, dyed and shown, and how it
 * wakes its block entity's network. Its selection shape is not fixed by the block state. It is
 * built from cached per-anchor boxes plus an arm for each face that the link view reports as
 * linked. Placement and anchor cycling ask GirderMounting which neighbouring faces can hold a
 * fixture. Re-anchoring and dyeing a whole run both walk the cables breadth-first through
 * IndoorCableLinks.continuations, capped at MAX_PAINT. On the server, a ticker drives the block
 * entity, and neighbour changes or removal invalidate its network.
 */
package com.alsator.block;

import com.alsator.blockentity.IndoorCableBE;
import com.alsator.power.BoreLinks;
import com.alsator.power.FeRates;
import com.alsator.power.IndoorCable;
import com.alsator.power.IndoorCableAnchor;
import com.alsator.power.IndoorCableLinks;
import com.alsator.registry.ModBlockEntities;
import com.alsator.util.CreateStatsTooltipHelper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * The indoor FE cable. Cables join the neighbouring cables and devices they link
 * to; a joined run can be dyed and re-anchored as one piece. It has no collision,
 * only a selection shape made of a core box plus an arm toward each linked face.
 *
 * <p>The cable can be anchored against the faces of the cell that support it
 * (see {@link IndoorCableAnchor}), or left free in the centre.
 */
public class IndoorCableBlock extends Block implements EntityBlock, GirderMounting.Fixture {

    /**
     * Defaults to LIGHT_GRAY in the constructor; its ordinal is the colour value the link view
     * reports for a cable.
     */
    public static final EnumProperty<DyeColor> COLOR = EnumProperty.create("color", DyeColor.class);

    /** Which faces of the cell this cable is anchored against ({@link IndoorCableAnchor}). */
    public static final EnumProperty<IndoorCableAnchor> ANCHOR =
            EnumProperty.create("anchor", IndoorCableAnchor.class);

    /** The most cables one paint or anchor run visits. */
    private static final int MAX_PAINT = 512;

    /** Half-width of the hitbox around the core, in pixels. */
    private static final double HALF_HITBOX = 2.0;

    /**
     * Shapes cached per anchor: the core box, plus for each face the core extended
     * out to the block edge on that face.
     */
    private static final java.util.Map<IndoorCableAnchor, VoxelShape> CORES =
            new java.util.EnumMap<>(IndoorCableAnchor.class);
    /**
     * Filled once in the static block below and only read afterwards; maps each anchor to its core
     * box stretched to each of the six faces.
     */
    private static final java.util.Map<IndoorCableAnchor, java.util.Map<Direction, VoxelShape>> ARMS =
            new java.util.EnumMap<>(IndoorCableAnchor.class);
    static {
        // Precomputes one core and six arms per anchor, so getShape only unions cached boxes and
        // never builds geometry.
        for (IndoorCableAnchor anchor : IndoorCableAnchor.values()) {
            CORES.put(anchor, boxAround(anchor, null));
            java.util.Map<Direction, VoxelShape> perFace = new java.util.EnumMap<>(Direction.class);
            for (Direction face : Direction.values()) perFace.put(face, boxAround(anchor, face));
            ARMS.put(anchor, perFace);
        }
    }

    /** A core box around {@code anchor}'s centre, extended to the block edge on {@code reach}. */
    private static VoxelShape boxAround(IndoorCableAnchor anchor, @Nullable Direction reach) {
        // Coordinates are indexed by axis ordinal (X, Y, Z), matching Block.box's argument order.
        // centreOn is scaled by 16 into pixels; a centre of 8 gives a box from 6 to 10 on that
        // axis.
        double[] min = new double[3];
        double[] max = new double[3];
        for (Direction.Axis axis : Direction.Axis.values()) {
            double centre = anchor.centreOn(axis) * 16;
            min[axis.ordinal()] = centre - HALF_HITBOX;
            max[axis.ordinal()] = centre + HALF_HITBOX;
        }
        // An arm keeps the core's cross-section and only stretches the one axis of reach: UP
        // pushes max Y to 16, DOWN pulls min Y to 0.
        if (reach != null) {
            int a = reach.getAxis().ordinal();
            if (reach.getAxisDirection() == Direction.AxisDirection.POSITIVE) max[a] = 16; else min[a] = 0;
        }
        // Clamping keeps the box inside the cell when a centre sits near a face; a centre of 1
        // gives min -1, clamped to 0.
        for (int a = 0; a < 3; a++) { min[a] = Math.max(0, min[a]); max[a] = Math.min(16, max[a]); }
        return Block.box(min[0], min[1], min[2], max[0], max[1], max[2]);
    }

    public IndoorCableBlock(Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(COLOR, DyeColor.LIGHT_GRAY));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        // Both properties must be registered here, or setValue on them would throw for this
        // block's states.
        b.add(COLOR, ANCHOR);
    }

    /** The anchor of {@code state} — {@link IndoorCableAnchor#FREE} on any other block. */
    public static IndoorCableAnchor anchorOf(BlockState state) {
        // The instanceof guard matters because getValue(ANCHOR) throws on a state that lacks the
        // property.
        return state.getBlock() instanceof IndoorCableBlock ? state.getValue(ANCHOR) : IndoorCableAnchor.FREE;
    }

    /** The core box for the anchor, plus an arm toward every face that has a link. */
    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The shape depends on neighbours through the link view, not only on this state, so it
        // changes when links change.
        IndoorCableAnchor anchor = anchorOf(state);
        VoxelShape ring = CORES.get(anchor);
        IndoorCableLinks.View view = linkViewOf(level);
        java.util.Map<Direction, VoxelShape> arms = ARMS.get(anchor);
        for (Direction face : Direction.values())
            if (IndoorCableLinks.of(view, pos, face) != IndoorCableLinks.Link.NONE) ring = Shapes.or(ring, arms.get(face));
        return ring;
    }

    /** The cable has no collision: you walk through it. */
    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Only the outline shape above is used for selection; entities pass straight through.
        return Shapes.empty();
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState().setValue(ANCHOR, anchorFor(context));
    }

    /**
     * The anchor for a newly placed cable. Placed against another cable it takes
     * the part of that cable's anchor that is supported here; otherwise it is
     * anchored on the face it was placed against if that face supports it, or
     * free.
     */
    private static IndoorCableAnchor anchorFor(BlockPlaceContext context) {
        LevelReader level = context.getLevel();
        BlockPos placed = context.getClickedPos();
        // The opposite of the clicked face is the direction from the placed cell
        // to the surface it was placed against.
        Direction toward = context.getClickedFace().getOpposite();
        // beside is the block the player clicked on, since toward points from the new cell back to
        // it.
        BlockState beside = level.getBlockState(placed.relative(toward));
        if (beside.getBlock() instanceof IndoorCableBlock) {
            IndoorCableAnchor there = beside.getValue(ANCHOR);
            // Against another cable, only that cable's anchor faces that are also supported here
            // are kept. hug then receives the placement axis, whether the neighbour was anchored
            // at all, and the live support test.
            return supportedPartOf(level, placed, there).hug(toward.getAxis(), there != IndoorCableAnchor.FREE, supportedAt(level, placed));
        }
        // Otherwise the cable clips to the clicked surface when it holds fixtures, else starts
        // FREE; hug gets no axis in this case.
        return (supports(level, placed, toward) ? IndoorCableAnchor.of(toward) : IndoorCableAnchor.FREE)
                .hug(null, false, supportedAt(level, placed));
    }

    /** Which faces of {@code pos} can support the cable, as a predicate. */
    private static java.util.function.Predicate<Direction> supportedAt(LevelReader level, BlockPos pos) {
        // The predicate queries the world on each call rather than taking a snapshot.
        return face -> supports(level, pos, face);
    }

    /** The part of {@code part} whose faces are supported at {@code pos}. */
    private static IndoorCableAnchor supportedPartOf(LevelReader level, BlockPos pos, IndoorCableAnchor part) {
        IndoorCableAnchor supported = IndoorCableAnchor.FREE;
        // Each supported face is added with with(); an anchor on down and north where only down
        // holds here yields the down-only anchor.
        for (Direction face : part.faces()) if (supports(level, pos, face)) supported = supported.with(face);
        return supported;
    }

    /** Whether the block on {@code clipped} of {@code pos} holds a fixture on its facing side. */
    private static boolean supports(LevelReader level, BlockPos pos, @Nullable Direction clipped) {
        // A null face never supports. Otherwise the neighbour is asked about its side that faces
        // this cell.
        if (clipped == null) return false;
        return GirderMounting.holds(level, pos.relative(clipped), clipped.getOpposite());
    }

    /** Backed on every face the anchor clips to. */
    @Override
    public boolean isBackedBy(BlockState state, Direction backing) {
        // A fixture counts as backed only on faces its anchor clips to; FREE reports none.
        return anchorOf(state).clipsTo(backing);
    }

    /**
     * Plain right-click cycles through the anchors available in this cell.
     * <b>Shift</b> right-click applies this cable's anchor to its whole run
     * ({@link #anchorRun}) and reports how many cables it reached.
     */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The client only reports success; all state changes and messages happen on the server.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        if (player.isShiftKeyDown()) {
            IndoorCableAnchor now = state.getValue(ANCHOR);
            // The clicked cable's current anchor becomes the anchor applied along the run.
            int run = anchorRun(level, pos, now);
            player.displayClientMessage(Component.translatable(
                    now == IndoorCableAnchor.FREE ? "message.create_stats.indoor_cable.run_centred"
                            : "message.create_stats.indoor_cable.run_clipped", run), true);
            level.playSound(null, pos, SoundEvents.COPPER_GRATE_PLACE, SoundSource.BLOCKS, 0.5f, 1.2f);
            return InteractionResult.CONSUME;
        }
        List<IndoorCableAnchor> reachable = anchorOptions(level, pos);
        // indexOf gives -1 when the current anchor is no longer offered, so the cycle restarts at
        // option 0. With options [DOWN, NORTH, FREE], NORTH moves to FREE and FREE wraps to DOWN.
        // FREE is always present, so the modulo never divides by zero.
        int next = (reachable.indexOf(state.getValue(ANCHOR)) + 1) % reachable.size();
        level.setBlock(pos, state.setValue(ANCHOR, reachable.get(next)), Block.UPDATE_ALL);
        level.playSound(null, pos, SoundEvents.COPPER_GRATE_PLACE, SoundSource.BLOCKS, 0.5f, 1.6f);
        return InteractionResult.CONSUME;
    }

    /**
     * The anchors available in this cell: every supported face singly, each
     * pair of supported faces that makes a two-face anchor, then free.
     */
    private static List<IndoorCableAnchor> anchorOptions(LevelReader level, BlockPos pos) {
        List<Direction> held = new ArrayList<>(6);
        // Support is checked in Direction.values() order, which fixes the order the cycle visits
        // anchors.
        for (Direction face : Direction.values()) if (supports(level, pos, face)) held.add(face);
        List<IndoorCableAnchor> options = new ArrayList<>(held.size() + 2);
        for (Direction face : held) options.add(IndoorCableAnchor.of(face));
        for (int i = 0; i < held.size(); i++)
            for (int j = i + 1; j < held.size(); j++) {
                IndoorCableAnchor corner = IndoorCableAnchor.of(held.get(i), held.get(j));
                // Pairs that IndoorCableAnchor.of does not turn into a two-face anchor are left
                // out.
                if (corner.faces().size() == 2) options.add(corner);
            }
        options.add(IndoorCableAnchor.FREE);
        return options;
    }

    /**
     * Apply {@code chosen} to every cable in the run from {@code clicked}, as far
     * as each cell supports it, and return how many cables were set.
     */
    private int anchorRun(Level level, BlockPos clicked, IndoorCableAnchor chosen) {
        int count = 0;
        for (BlockPos pos : runFrom(level, clicked)) {
            BlockState state = level.getBlockState(pos);
            // Cells in the run that are not cables are skipped and not counted.
            if (!(state.getBlock() instanceof IndoorCableBlock)) continue;
            // FREE frees every cable; otherwise the supported part of the chosen anchor
            // is kept together with the cable's own still-supported faces.
            IndoorCableAnchor anchor = IndoorCableAnchor.FREE;
            if (chosen != IndoorCableAnchor.FREE) {
                anchor = supportedPartOf(level, pos, chosen);
                // A cable that supports none of the chosen faces keeps its anchor and is left out
                // of the count.
                if (anchor == IndoorCableAnchor.FREE) continue;
                // The cable's own faces that are still supported are merged in, so re-anchoring
                // adds the chosen faces rather than dropping existing clips.
                for (Direction face : state.getValue(ANCHOR).faces())
                    if (supports(level, pos, face)) anchor = anchor.with(face);
            }
            // Writing only on change avoids needless block updates, yet unchanged cables still
            // count toward the reported total.
            if (anchor != state.getValue(ANCHOR))
                level.setBlock(pos, state.setValue(ANCHOR, anchor), Block.UPDATE_ALL);
            count++;
        }
        return count;
    }

    /**
     * Dye it to the hand's colour, carrying the rest of the run with it; one dye
     * is used per painting outside creative mode.
     */
    @Override
    protected ItemInteractionResult useItemOn(ItemStack held, BlockState state, Level level, BlockPos pos,
                                               Player player, InteractionHand hand, BlockHitResult hit) {
        // Any non-dye item falls back to the default interaction.
        if (!(held.getItem() instanceof DyeItem dye)) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        // Only the server paints. A dye is spent only when at least one cable was painted and the
        // player lacks instabuild.
        if (!level.isClientSide() && paintRun(level, pos, dye.getDyeColor()) > 0
                && !player.getAbilities().instabuild) held.shrink(1);
        return ItemInteractionResult.sidedSuccess(level.isClientSide());
    }

    /** Paint every cable joined to {@code clicked}; how far the paint reached. */
    private int paintRun(Level level, BlockPos clicked, DyeColor to) {
        BlockState state = level.getBlockState(clicked);
        // Clicking a cable already in the target colour paints nothing and returns 0, so no dye is
        // spent, whatever colours the rest of its run has.
        if (!(state.getBlock() instanceof IndoorCableBlock) || state.getValue(COLOR) == to) return 0;
        int count = 0;
        for (BlockPos pos : runFrom(level, clicked)) {
            BlockState s = level.getBlockState(pos);
            if (!(s.getBlock() instanceof IndoorCableBlock)) continue;
            // Every cable in the run is set, including ones already in the target colour, and each
            // one counts.
            level.setBlock(pos, s.setValue(COLOR, to), Block.UPDATE_ALL);
            count++;
        }
        return count;
    }

    /**
     * BFS over the cable continuations from {@code seed}, capped at
     * {@link #MAX_PAINT}.
     */
    private static List<BlockPos> runFrom(Level level, BlockPos seed) {
        // One view is shared for the whole walk; each query reads the live level.
        IndoorCableLinks.View view = linkViewOf(level);
        List<BlockPos> run = new ArrayList<>();
        Set<BlockPos> seen = new HashSet<>();
        Deque<BlockPos> frontier = new ArrayDeque<>();
        frontier.add(seed.immutable());
        // Positions are marked seen when queued, so each is queued at most once even if several
        // cables lead to it. The seed is always the first entry, whatever block is there.
        seen.add(seed.immutable());
        // The cap is checked before each visit, so the run holds at most MAX_PAINT positions;
        // anything still queued when the cap is reached is left unchanged.
        while (!frontier.isEmpty() && run.size() < MAX_PAINT) {
            BlockPos cur = frontier.poll();
            run.add(cur);
            for (BlockPos next : IndoorCableLinks.continuations(view, cur))
                if (seen.add(next.immutable())) frontier.add(next.immutable());
        }
        return run;
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return ModBlockEntities.INDOOR_CABLE.create(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The server-only check and the exact type comparison are what allow the cast to
        // IndoorCableBE in the lambda; clients get no ticker.
        return !level.isClientSide() && type == ModBlockEntities.INDOOR_CABLE.get()
                ? (lvl, pos, st, be) -> ((IndoorCableBE) be).tick() : null;
    }

    /**
     * A neighbour changed: if the cable's joints on that side changed, the
     * network is invalidated.
     */
    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block block, BlockPos neighbour, boolean moving) {
        super.neighborChanged(state, level, pos, block, neighbour, moving);
        if (level.isClientSide()) return;
        // Only a cable whose network exists and is not already dirty checks its joints, so
        // repeated neighbour updates do no extra work.
        if (level.getBlockEntity(pos) instanceof IndoorCableBE be && be.network() != null && !be.network().isDirty()) {
            // fromDelta returns null unless the neighbour is exactly one step away on a single
            // axis.
            Direction toward = Direction.fromDelta(neighbour.getX() - pos.getX(), neighbour.getY() - pos.getY(), neighbour.getZ() - pos.getZ());
            // note receives the side and a live energy test; a true result means the recorded
            // joint there changed, which triggers invalidation.
            if (toward != null && be.joints().note(toward, face -> offersEnergy(level, pos, face))) be.invalidateNetwork();
        }
    }

    private static boolean offersEnergy(Level level, BlockPos pos, Direction side) {
        // A side offers energy when the neighbouring cell exposes energy on its face that looks
        // back at this cable.
        return IndoorCable.energyAt(level, pos.relative(side), side.getOpposite()) != null;
    }

    /** Removing it severs its bore links and invalidates its network. */
    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // Recolouring or re-anchoring keeps the same block, so those setBlock calls never sever
        // bores or invalidate the network.
        if (state.getBlock() != newState.getBlock() && !level.isClientSide()
                && level.getBlockEntity(pos) instanceof IndoorCableBE be) {
            BoreLinks.severAll(level, be);
            be.invalidateNetwork();
        }
        // The block entity is read before super runs, while it is still present.
        super.onRemove(state, level, pos, newState, moving);
    }

    /**
     * A link view over {@code level}. Cells in unloaded chunks read as empty;
     * devices can only be seen when {@code level} is a {@link Level}.
     */
    public static IndoorCableLinks.View linkViewOf(BlockGetter level) {
        // The view caches nothing; every query reads the level as it is now.
        return new IndoorCableLinks.View() {
            /** The current state at {@code p}, or null if its chunk is not loaded. */
            @Nullable
            private BlockState stateAt(BlockPos p) {
                // Getters that are not a LevelReader cannot report chunk loading and are read
                // directly.
                return level instanceof LevelReader reader && !reader.hasChunkAt(p) ? null : level.getBlockState(p);
            }
            @Override
            public boolean isIndoorCable(BlockPos p) {
                BlockState s = stateAt(p);
                return s != null && s.getBlock() instanceof IndoorCableBlock;
            }
            @Override
            public int colourAt(BlockPos p) {
                BlockState s = stateAt(p);
                // Non-cable and unloaded cells return -1, which matches no DyeColor ordinal.
                return s != null && s.getBlock() instanceof IndoorCableBlock ? s.getValue(COLOR).ordinal() : -1;
            }
            @Override
            public boolean isDevice(BlockPos p, Direction f) {
                // Devices are invisible unless the getter is a full Level, because
                // IndoorCable.energyAt needs one.
                return level instanceof net.minecraft.world.level.Level lvl
                        && IndoorCable.energyAt(lvl, p, f) != null;
            }
            @Override
            @Nullable
            public BlockPos boreTowards(BlockPos p, Direction face) {
                if (level instanceof LevelReader reader && !reader.hasChunkAt(p)) return null;
                if (!(level.getBlockEntity(p) instanceof IndoorCableBE be)) return null;
                // The first recorded bore whose axis from p matches the face is returned; none
                // matching gives null.
                for (BlockPos far : be.bores())
                    if (BoreLinks.axisBetween(p, far) == face) return far;
                return null;
            }
        };
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext ctx, List<Component> tip, TooltipFlag flag) {
        // The tooltip states the indoor cable's rate converted to energy per tick.
        CreateStatsTooltipHelper.addBlockTooltip(tip, "block.create_stats.indoor_cable",
                List.of(CreateStatsTooltipHelper.spec("tooltip.create_stats.indoor_cable_rate",
                        FeRates.perTick(FeRates.indoorCable()))));
    }
}
