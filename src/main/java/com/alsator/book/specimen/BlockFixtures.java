/*
 * Builds block entities for a figure's power placements by subclassing the mod's real block-entity
 * classes and overriding their getters. The mod's own renderers can then draw them without a
 * running world. create picks the class from the placement's fixture id. The bank and controller
 * faces return fixed readings from StoreFixtures, the junction and outlet take their data from
 * CarryFixtures, and the two cable kinds ask a FigureWorld built from the figure for links,
 * anchors and bores. How far a cable reaches into its neighbour is worked out by reachInto, from
 * neighbour states supplied by the caller as a lookup function.
 */
package com.alsator.book.specimen;

import com.alsator.blockentity.BatteryControllerBE;
import com.alsator.blockentity.CableBE;
import com.alsator.blockentity.CapacitorBankBE;
import com.alsator.blockentity.DiagnosticJunctionBE;
import com.alsator.blockentity.IndoorCableBE;
import com.alsator.blockentity.PowerDistributionUnitBE;
import com.alsator.blockentity.WallOutletBE;
import com.alsator.book.scene.BlockFigure;
import com.alsator.book.scene.FigureWorld;
import com.alsator.power.CableLinks;
import com.alsator.power.IndoorCableLinks;
import com.alsator.power.ReserveProjection;
import com.alsator.registry.ModBlockEntities;

import java.util.List;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

/**
 * Constructs a figure's power machines as <em>real mod block entities</em>,
 * so the mod's own renderers draw their bodies.
 *
 * <p>A fixture is named by an id <em>carried on the placement</em>: the bank is
 * {@code capacitor_bank.face}, the controller {@code fe_battery_controller.face}.
 * Both are fed from {@link StoreFixtures}' readings.
 */
@OnlyIn(Dist.CLIENT)
public final class BlockFixtures {
    /**
     * Holds only static factories and nested classes, so it is never instantiated.
     */
    private BlockFixtures() {}

    /** The position the fixtures stand at, shared with {@link CarryFixtures}. */
    static final BlockPos AT = CarryFixtures.AT;

    /**
     * The live block entity for the placement's {@code fixture} id (such as
     * {@code capacitor_bank.face}), or {@code null} for an id that is not recognised.
     * Fabricated rather than read from a world.
     */
    @Nullable
    public static BlockEntity create(BlockFigure f, int placement, BlockState state,
            Function<BlockPos, BlockState> stateAt) {
        // Switching on a null String throws, so callers must pass only placements whose fixture is
        // set, as BlockSpecimen does. An id that matches no case gives null, and the placement is
        // then drawn from its model alone.
        return switch (f.placements().get(placement).fixture()) {
            case "capacitor_bank.face" -> new BankFace(state);
            case "power_distribution_unit.face" -> pduFace(state);
            case "fe_battery_controller.face" -> new ControllerFace(state);
            // The carry rigs: real cables, junctions and outlets at their own cells.
            case "carry.cable" ->
                    new RunCable(state, f, placement, stateAt);
            case "carry.indoor_cable" ->
                    new RunIndoorCable(state, f, placement, stateAt);
            // Both junction ids share one class; the reading is chosen by passing the id itself to
            // CarryFixtures.junction.
            case "carry.junction.wire", "carry.junction.cable" ->
                    new JunctionFace(state, f, placement,
                            CarryFixtures.junction(f.placements().get(placement).fixture()));
            case "carry.outlet" -> new OutletCord(state, f, placement);
            default -> null;
        };
    }

    /**
     * A live indoor cable at its own cell, with its bores; its links and anchors are answered
     * by the figure's world.
     */
    private static final class RunIndoorCable extends IndoorCableBE {
        /**
         * Built from the same figure as the specimen, so its cell numbering matches the caller's
         * lookup.
         */
        private final FigureWorld world;
        /**
         * This placement's cell in the figure grid, used as the key for every world query below.
         */
        private final BlockPos cell;
        /**
         * Maps a cell to the state baked for it, or null where no placement stands, as supplied by
         * the caller.
         */
        private final Function<BlockPos, BlockState> stateAt;
        RunIndoorCable(BlockState state, BlockFigure f, int placement,
                Function<BlockPos, BlockState> stateAt) {
            super(ModBlockEntities.INDOOR_CABLE.get(), CarryFixtures.positionOf(f, placement),
                    state);
            this.world = FigureWorld.of(f);
            this.cell = world.cellOf(placement);
            this.stateAt = stateAt;
            // Bores come in figure coordinates and are shifted by AT, the same shift applied to
            // cord targets and routes.
            for (BlockPos bore : world.boresOf(cell)) addBore(AT.offset(bore));
        }

        @Override
        public IndoorCableLinks.Link link(Direction face) {
            // Links come from the figure's world rather than from neighbours in a level, so they
            // hold even though this entity never sits in one.
            return world.indoorLink(cell, face);
        }

        @Override
        public com.alsator.power.IndoorCableAnchor anchorTowards(Direction face) {
            return world.anchorTowards(cell, face);
        }

        @Override
        public float reachInto(Direction dir) {
            // Looks up the block one cell toward dir. An empty cell gives null, which reachInto
            // turns into the minimum reach of 1/16.
            return BlockFixtures.reachInto(stateAt.apply(cell.relative(dir)), dir);
        }
    }

    /**
     * A live diagnostic junction at its own cell, showing a fixed junction reading.
     */
    private static final class JunctionFace extends DiagnosticJunctionBE {
        /**
         * One fixed reading serves every getter and is never refreshed, so the junction always
         * shows the same values.
         */
        private final CarryFixtures.JunctionReading r;
        JunctionFace(BlockState state, BlockFigure f, int placement, CarryFixtures.JunctionReading r) {
            super(ModBlockEntities.DIAGNOSTIC_JUNCTION.get(),
                    CarryFixtures.positionOf(f, placement), state);
            this.r = r;
        }

        @Override
        public int flow() {
            return r.flow();
        }

        @Override
        public int capacity() {
            return r.capacity();
        }

        @Override
        public int buffer() {
            return r.buffer();
        }

        @Override
        public int maxBuffer() {
            return r.maxBuffer();
        }

        @Override
        public Fault fault() {
            return r.fault();
        }

        @Override
        public Fault channel(int arm) {
            // Arms outside the reading's channel list report NO_BUS instead of throwing. This lets
            // a renderer ask for any arm index.
            return arm >= 0 && arm < r.channels().size() ? r.channels().get(arm) : Fault.NO_BUS;
        }

        @Override
        public int channelFlow(int arm) {
            // The per-arm arrays are checked on their own lengths, which may differ from the
            // channel list. For example, with a channelFlow of length 2, arm 3 gives 0.
            return arm >= 0 && arm < r.channelFlow().length ? r.channelFlow()[arm] : 0;
        }

        @Override
        public int channelCapacity(int arm) {
            return arm >= 0 && arm < r.channelCapacity().length ? r.channelCapacity()[arm] : 0;
        }

        @Override
        public int channelBuffer(int arm) {
            return arm >= 0 && arm < r.channelBuffer().length ? r.channelBuffer()[arm] : 0;
        }

        @Override
        public float loadFraction() {
            return r.loadFraction();
        }

        @Override
        public boolean isMerged() {
            return r.merged();
        }

        @Override
        public boolean isCutOff() {
            return r.cutOff();
        }
    }

    /**
     * A live wall outlet at its own cell: {@link OutletCord} carries one cord on port 0 along
     * the placement's authored route, shifted to {@link #AT}.
     */
    private static final class OutletCord extends WallOutletBE {
        /**
         * Null when the placement has no cord; every cord getter then reports no cord on every
         * port.
         */
        @Nullable
        private final CarryFixtures.Cord cord;
        OutletCord(BlockState state, BlockFigure f, int placement) {
            super(ModBlockEntities.WALL_OUTLET.get(),
                    CarryFixtures.positionOf(f, placement), state);
            this.cord = CarryFixtures.cord(f, placement);
        }

        @Override
        public boolean anyCorded() {
            // True only when the placement was given a cord.
            return cord != null;
        }

        @Override
        @Nullable public BlockPos cordTarget(int port) {
            // Only port 0 can carry the cord. Its machine position is shifted by AT like the
            // bores.
            return port == 0 && cord != null ? AT.offset(cord.machine()) : null;
        }

        @Override
        @Nullable public Direction cordFace(int port) {
            return port == 0 && cord != null ? cord.face() : null;
        }

        @Override
        public List<Vec3> cordRoute(int port) {
            // Other ports, or no cord, get an empty list. Otherwise a new list is built on each
            // call, with each point moved by AT's integer coordinates; for example, (0.5, 1, 0.5)
            // becomes AT plus that offset.
            if (port != 0 || cord == null) return java.util.List.of();
            java.util.List<Vec3> shifted = new java.util.ArrayList<>(cord.route().size());
            for (Vec3 p : cord.route())
                shifted.add(p.add(AT.getX(), AT.getY(), AT.getZ()));
            return shifted;
        }

        @Override
        public boolean isLinked() {
            // Reports unlinked even when a cord is present. The cord itself is carried only by
            // anyCorded and the per-port getters.
            return false;
        }
    }

    /**
     * A live cable at its own cell, with its bores; its links are answered by the figure's world.
     */
    private static final class RunCable extends CableBE {
        /**
         * Built from the same figure as the specimen, so its cell numbering matches the caller's
         * lookup.
         */
        private final FigureWorld world;
        private final BlockPos cell;
        private final Function<BlockPos, BlockState> stateAt;
        RunCable(BlockState state, BlockFigure f, int placement,
                Function<BlockPos, BlockState> stateAt) {
            super(ModBlockEntities.CABLE.get(), CarryFixtures.positionOf(f, placement), state);
            this.world = FigureWorld.of(f);
            this.cell = world.cellOf(placement);
            this.stateAt = stateAt;
            // Bores are shifted by AT into the same frame as the cord targets.
            for (BlockPos bore : world.boresOf(cell)) addBore(AT.offset(bore));
        }

        @Override
        public CableLinks.Link link(Direction face, Direction grade) {
            // Answers depend on both the face and the grade, and come from the figure's world
            // instead of from real neighbours.
            return world.link(cell, face, grade);
        }

        @Override
        public boolean neighborOtherGrade(Direction face, Direction grade,
                CableLinks.Link myLink) {
            // Whether the neighbour across the face runs at another grade is also decided by the
            // figure's world, given this cable's own link.
            return world.otherGrade(cell, face, grade, myLink);
        }

        @Override
        public float reachInto(Direction dir) {
            // The neighbouring block's shape decides how far a tether reaches into it.
            return BlockFixtures.reachInto(stateAt.apply(cell.relative(dir)), dir);
        }
    }

    /**
     * How far in from the face toward {@code dir} the shape of {@code state} begins, in blocks,
     * clamped to 1/16..0.4; 1/16 for a missing, empty or failing shape.
     */
    static float reachInto(@Nullable BlockState state, Direction dir) {
        // A null state means an empty neighbouring cell, which gets the minimum reach.
        if (state == null) return 0.0625F;
        try {
            // The shape is read in an empty getter at the origin, so it depends on the state alone
            // and not on any real neighbour.
            VoxelShape vsh = state.getShape(net.minecraft.world.level.EmptyBlockGetter.INSTANCE,
                    BlockPos.ZERO);
            // An empty shape has no min or max to measure, so it takes the minimum reach.
            if (vsh.isEmpty()) return 0.0625F;
            Direction.Axis ax = dir.getAxis();
            // Moving in a positive direction, the neighbour's near side is its min on that axis;
            // moving in a negative one, it is 1 minus its max. For example, a shape spanning x
            // 0.25 to 0.75 gives 0.25 toward EAST and 1 - 0.75 = 0.25 toward WEST.
            double edge = dir.getAxisDirection() == Direction.AxisDirection.POSITIVE
                    ? vsh.min(ax) : 1.0 - vsh.max(ax);
            // A full block (edge 0) still gives 1/16, and a far-set shape gives at most 0.4; an
            // edge of 0.5, for instance, gives 0.4.
            return (float) Math.max(0.0625, Math.min(0.4, edge));
        } catch (RuntimeException e) {
            // Any runtime failure while asking for the shape falls back to 1/16, so one odd block
            // cannot break the figure.
            return 0.0625F;
        }
    }

    /**
     * The battery bank as a 3x3x3 solid structure, fed from {@link StoreFixtures}' bank reading.
     */
    private static final class BankFace extends CapacitorBankBE {
        /**
         * Read once, when the entity is built, and shown unchanged for the entity's lifetime.
         */
        private final StoreFixtures.BankReading r = StoreFixtures.bank();
        BankFace(BlockState state) {
            super(ModBlockEntities.CAPACITOR_BANK.get(), AT, state);
        }

        @Override
        public boolean isRenderController() {
            // Claims the render-controller role so that this single entity stands for the whole
            // structure.
            return true;
        }

        @Override
        public boolean isSolidBox() {
            return true;
        }

        @Override
        public BlockPos structureMin() {
            return getBlockPos();
        }

        @Override
        public BlockPos structureMax() {
            // Spans from this entity's position to two blocks further on every axis, which gives
            // the 3x3x3 box.
            return getBlockPos().offset(2, 2, 2);
        }

        @Override
        public int groupSize() {
            return r.blocks();
        }

        @Override
        public float groupFillFraction() {
            return r.fill();
        }

        @Override
        public int groupEnergy() {
            return r.stored();
        }

        @Override
        public int groupCapacity() {
            return r.capacity();
        }

        @Override
        public int chargeFePerTick() {
            return r.in();
        }

        @Override
        public int dischargeFePerTick() {
            return r.out();
        }

        @Override
        public int chargeRatePerTick() {
            return r.rate();
        }

        @Override
        public int enduranceTicks() {
            return r.enduranceTicks();
        }

        @Override
        public boolean isManaged() {
            // Reported as unmanaged, with -1 for both managed values.
            return false;
        }

        @Override
        public int managedSettlePct() {
            return -1;
        }

        @Override
        public int managedFullInTicks() {
            return -1;
        }

    }

    /**
     * A PDU fed by the in-memory fixture tag from {@link PduPlates}, so its face is drawn by the
     * mod's own renderer.
     */
    private static BlockEntity pduFace(BlockState state) {
        // The PDU is not subclassed. Its state comes from an update tag, the same path a synced
        // block entity takes.
        PowerDistributionUnitBE be = new PowerDistributionUnitBE(
                ModBlockEntities.POWER_DISTRIBUTION_UNIT.get(), AT, state);
        // Without a loaded level, an empty registry access stands in.
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        // The registry access comes from the loaded level when there is one, and otherwise from
        // RegistryAccess.EMPTY.
        be.handleUpdateTag(PduPlates.fixtureTag(null, false),
                mc.level != null ? mc.level.registryAccess() : net.minecraft.core.RegistryAccess.EMPTY);
        return be;
    }

    /** The real controller, fed by {@link StoreFixtures}' controller reading. */
    private static final class ControllerFace extends BatteryControllerBE {
        private final StoreFixtures.ControllerReading r;
        ControllerFace(BlockState state) {
            super(ModBlockEntities.BATTERY_CONTROLLER.get(), AT, state);
            // Read once at construction; every getter returns from this same reading.
            this.r = StoreFixtures.controller();
        }

        @Override
        public int reserveCapacity() {
            return r.capacity();
        }

        @Override
        public int reservePct() {
            return r.pct();
        }

        @Override
        public int reserveRateFePerTick() {
            return r.rate();
        }

        @Override
        public int generationFePerTick() {
            return r.generation();
        }

        @Override
        public int deliveredFePerTick() {
            return r.delivered();
        }

        @Override
        public com.alsator.power.BatteryControllerPlan.Reason outputReason(int idx) {
            // Lamp indices outside the reading's list report UNWIRED. With three lamps, for
            // example, index 3 or -1 gives UNWIRED.
            return idx >= 0 && idx < r.lamps().size() ? r.lamps().get(idx)
                    : com.alsator.power.BatteryControllerPlan.Reason.UNWIRED;
        }

        @Override
        public ReserveProjection.Result outlook() {
            return r.outlook();
        }
    }
}
