/*
 * Implements a cable block entity that holds a small FE buffer, joins a shared FeWireNetwork and
 * reports the flow it carries to Create's goggles and the client renderer. Outside callers move
 * energy through energyView, which fills or drains the local buffer first, hands any remainder to
 * the network, and charges real transfers to an indoor run budget when cable limits are on. Each
 * server tick rebuilds the network when it is missing or dirty, solves it once, and then decides
 * whether the load diagnostics need pushing to the client. Those diagnostics are written to NBT,
 * so the same fields serve saving, the update tag and client loading. The network, run budget and
 * bore list are shared with FeWireNetwork and BoreLinks through the FeGridMember and Host
 * callbacks.
 */
package com.alsator.blockentity;

import com.alsator.block.CableBlock;
import com.alsator.client.FlowPhase;
import com.alsator.power.CableLinks;
import com.alsator.power.CableTier;
import com.alsator.power.FeGoggle;
import com.alsator.power.FeGridMember;
import com.alsator.power.FeRates;
import com.alsator.power.FeWireNetwork;
import com.alsator.power.IndoorCableRunBudget;
import com.alsator.power.WireJoints;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.energy.IEnergyStorage;

import org.jetbrains.annotations.Nullable;

/**
 * A power cable, of whichever {@link CableTier} its host block names.
 *
 * <p>Each cable holds a small FE buffer and joins a shared {@link FeWireNetwork};
 * the flow it reports is read off that network. Cables in an indoor run share an
 * {@link IndoorCableRunBudget} that caps what they take in and give out per tick.
 */
public class CableBE extends BlockEntity implements
        FeGridMember
        , com.alsator.power.BoreLinks.Host
        , IHaveGoggleInformation {

    /** The FE buffer on the strand. */
    public static final int SEGMENT_BUFFER = 25;

    /** The shared network this strand belongs to, or null until (re)built. */
    @Nullable
    private FeWireNetwork network;

    /** The per-tick budget of the indoor run this cable is part of, if any. */
    @Nullable
    private IndoorCableRunBudget runBudget;

    /** Every bore linked to this cable. */
    private final List<BlockPos> bores = new ArrayList<>(0);

    /** What this strand is holding right now. */
    private int energy;

    /** The through-flow (FE/t) the network last recorded for this strand. */
    private int lastFlow;

    /** The 0..15 load class last synced: how full this grade's ceiling the strand is carrying. */
    private int load;

    /** Carrying at or above its ceiling at the last sync. */
    private boolean overloaded;

    /** The FE/t this strand was carrying at the last sync, for the goggles. */
    private int carried;

    /** How many cables make up this cable's run. */
    private int runSegments = 1;

    /** The rate the run is held to by its thinnest grade (FE/t). */
    private int runWeakestRate;

    /** The network's supply ceiling at the last sync (FE/t). */
    private int branchCeiling = Integer.MAX_VALUE;

    /** The 0..15 load class last pushed to the client — the sync skip-guard. */
    private int lastSyncedLoad = -1;

    /** A hash of the run and branch ceilings last pushed to the client. */
    private int lastSyncedShape = Integer.MIN_VALUE;

    /** Ticks since the last push; a sync is forced once it reaches the heartbeat. */
    private int ticksSinceSync;

    /**
     * Client-side flow animation state; the server never reads or writes it.
     */
    private final FlowPhase flowPhase = new FlowPhase();

    /** The joint visuals over this cable — client-only. */
    private final WireJoints joints = new WireJoints();

    /** The load-class ceiling: fully warm at or past the ceiling. */
    private static final int LOAD_STEPS = 15;

    /** The longest a cable goes without pushing its diagnostics to the client. */
    private static final int SYNC_HEARTBEAT_TICKS = 40;

    /** The energy face over this strand's buffer, backed by the network for what the buffer can't cover. */
    private final IEnergyStorage energyView = new IEnergyStorage() {
        /** The most one call may move: the grade's rate, further capped by the run budget when limits apply. */
        private int limit(int amount, boolean intake) {
            // A negative request becomes 0, and the grade's rate is an upper bound on every call,
            // e.g. asking for 500 with a rate of 200 gives 200 before any budget cut.
            int capped = Math.min(Math.max(0, amount), transferRate());
            // The run budget is only consulted when there is a level to read the game time from
            // and the network-wide cable limit switch is on; otherwise only the grade's rate
            // applies.
            if (runBudget != null && level != null && FeWireNetwork.cableLimitEnabled()) {
                long now = level.getGameTime();
                return Math.min(capped,
                        intake ? runBudget.intakeRemaining(now) : runBudget.outflowRemaining(now));
            }
            return capped;
        }

        /** Charge a real (non-simulated) transfer against the run budget. */
        private void book(int moved, boolean simulate, boolean intake) {
            // Simulated or empty transfers never consume budget, so callers may probe with
            // simulate=true as often as they like without starving the run.
            if (!simulate && moved > 0 && runBudget != null && level != null
                    && FeWireNetwork.cableLimitEnabled()) {
                long now = level.getGameTime();
                if (intake) {
                    runBudget.spendIntake(now, moved);
                } else {
                    runBudget.spendOutflow(now, moved);
                }
            }
        }

        /** Accept at most our headroom plus what the network takes of the rest. */
        @Override
        public int receiveEnergy(int amount, boolean simulate) {
            // Example: rate 100, buffer holding 10, offer of 200: requested becomes 100, the
            // buffer takes 15 to fill to 25, and the other 85 is offered to the network.
            int requested = limit(amount, true);
            int stored = Math.max(0, Math.min(requested, SEGMENT_BUFFER - energy));
            if (stored > 0 && !simulate) {
                energy += stored;
                setChanged();
            }
            // Only what the buffer couldn't absorb reaches the network.
            if (stored < requested && network != null) {
                // The network's share is added to what the buffer took, so the booked and returned
                // amount covers both sources.
                stored += network.takeFromExternal(nodeKey(), requested - stored, simulate, level);
            }
            // The budget is charged once, for the combined amount, after both the buffer and the
            // network have had their turn.
            book(stored, simulate, true);
            return stored;
        }

        /** Give from the buffer first, then from the network for the rest. */
        @Override
        public int extractEnergy(int amount, boolean simulate) {
            int requested = limit(amount, false);
            // Clamping against energy keeps the buffer from going negative when more is asked for
            // than it holds.
            int taken = Math.max(0, Math.min(requested, energy));
            if (taken > 0 && !simulate) {
                energy -= taken;
                setChanged();
            }
            if (taken < requested && network != null) {
                taken += network.giveToExternal(nodeKey(), requested - taken, simulate, level);
            }
            book(taken, simulate, false);
            // The amount handed back comes from noteSeamTransfer, which is given the network,
            // level, simulate flag, the amount taken and this node's key.
            return FeWireNetwork.noteSeamTransfer(network, level, simulate, taken, nodeKey());
        }

        @Override public int getEnergyStored() {
            return energy;
        }

        @Override
        public int getMaxEnergyStored() {
            return SEGMENT_BUFFER;
        }

        @Override
        public boolean canReceive() {
            return true;
        }

        @Override
        public boolean canExtract() {
            return true;
        }
    };

    public CableBE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        // floorMod keeps the starting count in 0..39 even for a negative hash code, e.g. a hash of
        // -7 starts at 33, so that cable's first forced sync comes 7 ticks in.
        super(type, pos, state);
        // Stagger the heartbeat so cables don't all sync on the same tick.
        ticksSinceSync = Math.floorMod(pos.hashCode(), SYNC_HEARTBEAT_TICKS);
    }

    /** The energy face over this strand's buffer. */
    public IEnergyStorage energyHandle() {
        return energyView;
    }

    /** This cable's grade — from the block that's holding it. */
    public CableTier tier() {
        // Falls back to SURFACE when the host block is not a CableBlock, so transferRate still has
        // a grade to work from.
        return getBlockState().getBlock() instanceof CableBlock cable ? cable.tier() : CableTier.SURFACE;
    }

    public DyeColor colour() {
        // The COLOR property is only read from a CableBlock state; any other block reports orange.
        return getBlockState().getBlock() instanceof CableBlock
                ? getBlockState().getValue(CableBlock.COLOR)
                : DyeColor.ORANGE;
    }

    /** Server tick: rebuild the network if dirty, solve it, and sync diagnostics when due. */
    public void tick() {
        // All network work is server-side; clients only receive the synced fields.
        if (level == null || level.isClientSide()) return;
        if (network == null || network.isDirty()) {
            // When BoreLinks.prune reports true, the tick ends here and the rebuild, solve and
            // sync are all skipped until a later tick.
            if (com.alsator.power.BoreLinks.prune(level, this)) return;
            FeWireNetwork.buildFrom(this);
            // Runs after buildFrom, so any budget or network adopted during the build is already
            // set when the run rate is measured.
            measureRun();
        }
        // Solving is skipped only if the build left this cable without a network; syncing still
        // happens so the client sees a zero load.
        if (network != null) network.solveOnce(level);
        syncDiagnosticsIfDue();
    }

    /** Reset the run to this cable alone when it has no run budget, else refresh the run's weakest rate. */
    private void measureRun() {
        // Without a budget the cable counts as a run of one at its own grade's rate.
        if (runBudget == null) {
            runSegments = 1;
            runWeakestRate = transferRate();
            return;
        }
        refreshRunWeakestRate();
    }

    @Override
    public void adoptNetwork(FeWireNetwork adopted) {
        // Recomputed on adoption because the run rate depends on the new network's conduit
        // ceiling.
        network = adopted;
        refreshRunWeakestRate();
    }

    /** Join an indoor run of {@code segments} cables sharing one budget. */
    public void adoptRunBudget(IndoorCableRunBudget budget, int segments) {
        runBudget = budget;
        // A segment count below 1 is stored as 1, so the goggle text never reports an empty run.
        runSegments = Math.max(1, segments);
        refreshRunWeakestRate();
    }

    /** The run's rate: the budget's rate, lowered to the network's conduit ceiling when one applies. */
    private void refreshRunWeakestRate() {
        if (runBudget == null) {
            runWeakestRate = transferRate();
            return;
        }
        int ceiling = network == null ? Integer.MAX_VALUE : network.conduitCeiling();
        // Integer.MAX_VALUE marks no conduit ceiling; e.g. a budget rate of 200 with a ceiling of
        // 150 gives 150, and with no ceiling gives 200.
        runWeakestRate = ceiling >= Integer.MAX_VALUE
                ? runBudget.ratePerTick()
                : Math.min(runBudget.ratePerTick(), ceiling);
    }

    @Nullable
    @Override
    public FeWireNetwork network() {
        return network;
    }

    @Override
    public void invalidateNetwork() {
        if (network != null) {
            // Mark the old network dirty so the rest of it rebuilds on the next tick.
            network.markDirty();
            // Clearing the reference makes the next tick take the rebuild branch for this cable.
            network = null;
        }
    }

    @Override
    public BlockPos borePosition() {
        return worldPosition;
    }

    @Override
    public List<BlockPos> bores() {
        return bores;
    }

    @Override
    public boolean addBore(BlockPos pin) {
        // Duplicate positions are rejected and reported as false; stored positions are immutable
        // copies, so a caller's mutable position changing later cannot alter the list.
        if (bores.contains(pin)) return false;
        bores.add(pin.immutable());
        return true;
    }

    @Override
    public boolean removeBore(BlockPos pin) {
        return bores.remove(pin);
    }

    @Override
    public void invalidate(Level lvl) {
        setChanged();
        // Dropping the network forces a rebuild that takes the changed bores into account.
        invalidateNetwork();
        // Only the server pushes the block update; on the client the call is a no-op apart from
        // the reset.
        if (lvl != null && !lvl.isClientSide()) {
            lvl.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
        }
    }

    /** The recorded bore along {@code dir}, if any. */
    @Nullable
    public BlockPos boreTowards(Direction dir) {
        // Returns the first bore in list order whose axis from this cable matches dir, or null
        // when none does.
        for (BlockPos pin : bores) {
            if (com.alsator.power.BoreLinks.axisBetween(worldPosition, pin) == dir) return pin;
        }
        return null;
    }

    /** The 0..1 load fraction for the glow (synced). */
    public float loadFraction() {
        // Example: load 6 gives 0.4 and load 15 gives 1.0; the clamp keeps out-of-range synced
        // values inside 0..1.
        return Math.max(0f, Math.min(1f, load / (float) LOAD_STEPS));
    }

    /** This strand's flow animation state — presentation only. */
    public FlowPhase flowPhase() {
        return flowPhase;
    }

    /** This strand's joint visuals — presentation only. */
    public com.alsator.power.WireJoints joints() {
        return joints;
    }

    /** Whether the strand carried at or past its ceiling at the last sync. */
    public boolean isOverloaded() {
        return overloaded;
    }

    /** Re-measure carrying vs this grade's ceiling, and sync when anything shown changed or the heartbeat is due. */
    private void syncDiagnosticsIfDue() {
        // The rate is floored at 1 so a tier reporting 0 still gives a positive ceiling; with that
        // floor, any non-zero flow counts as overloaded.
        int rate = Math.max(1, transferRate());
        int carriedNow = carrying();
        int newLoad = FeRates.loadStep(carriedNow, rate, LOAD_STEPS);
        boolean overloadedNow = carriedNow >= rate;
        // A cable without a network reports an unlimited branch ceiling, which keeps the limiter
        // warning out of the tooltip.
        int ceiling = network == null ? Integer.MAX_VALUE : network.supplyCeiling(level);
        // Folds run length, run rate and branch ceiling into one int; overflow just wraps, because
        // only equality with the last pushed value matters.
        int shape = (runSegments * 31 + runWeakestRate) * 31 + ceiling;
        // Only the change between zero and non-zero flow forces a sync; a different non-zero
        // amount at the same load class waits for the heartbeat.
        int flowing = carriedNow > 0 ? 1 : 0;
        ticksSinceSync++;
        // The sync is skipped only when load class, overload flag, shape and flowing state all
        // match the last push and the heartbeat is not yet due.
        if (newLoad == lastSyncedLoad && overloadedNow == overloaded && shape == lastSyncedShape
                && flowing == (carried > 0 ? 1 : 0) && ticksSinceSync < SYNC_HEARTBEAT_TICKS) {
            return;
        }
        // The diagnostic fields are only updated when a sync goes out, so between pushes they hold
        // the last synced values, not live ones.
        load = newLoad;
        carried = carriedNow;
        overloaded = overloadedNow;
        branchCeiling = ceiling;
        lastSyncedLoad = newLoad;
        lastSyncedShape = shape;
        ticksSinceSync = 0;
        setChanged();
        // Sends the block update so the client receives a fresh update packet built from these
        // fields.
        level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
    }

    // ---- goggles ----

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        int rate = transferRate();
        tooltip.add(FeGoggle.title(tier().getDisplayName()));
        tooltip.add(FeGoggle.carrying(carried, rate));
        tooltip.add(FeGoggle.capacity(rate));
        // Say so when a thinner grade in the run, or a limiter on the branch, holds this cable below its own rate.
        int run = runWeakestRate > 0 ? runWeakestRate : rate;
        if (run < rate) {
            tooltip.add(FeGoggle.warn(String.format(Locale.ROOT,
                    "Run of %d throttled to %,d FE/t by a thinner grade", runSegments, run)));
        }
        // branchCeiling defaults to Integer.MAX_VALUE, so this line appears only after a sync has
        // recorded a real supply ceiling below the grade's rate.
        if (branchCeiling < rate) {
            tooltip.add(FeGoggle.warn(String.format(Locale.ROOT,
                    "Branch held to %,d FE/t by an inline limiter", Math.max(0, branchCeiling))));
        }
        return true;
    }

    // ---- FeGridMember ----

    @Override
    public long nodeKey() {
        // The packed block position is the key the network uses for this cable's flow and transfer
        // records.
        return worldPosition.asLong();
    }

    @Override
    public int storedEnergy() {
        return energy;
    }

    @Override
    public void setStoredEnergy(int stored) {
        // Out-of-range values from the network are clamped, e.g. 40 becomes 25 and -3 becomes 0,
        // and the entity is only marked changed when the value really differs.
        int clamped = Math.max(0, Math.min(stored, SEGMENT_BUFFER));
        if (clamped != energy) {
            energy = clamped;
            setChanged();
        }
    }

    @Override
    public int bufferCapacity() {
        return SEGMENT_BUFFER;
    }

    @Override
    public int transferRate() {
        // The rate scales with PowerConnectorBE's base rate, so changing that base changes every
        // cable grade's rate.
        return tier().rate(PowerConnectorBE.baseTransferRate());
    }

    @Nullable
    @Override
    public IEnergyStorage attachedStorage() {
        // The cable is a link, not a storage.
        return null;
    }

    @Override
    public boolean isGone(Level current) {
        // A cable counts as gone once removed or once it sits in a level other than the one
        // asking.
        return isRemoved() || getLevel() != current;
    }

    @Override
    public void setLastFlow(int flow) {
        lastFlow = flow;
    }

    @Override
    public int lastFlow() {
        return lastFlow;
    }

    /**
     * What this line is carrying right now (FE/t): its own recorded flow when the
     * network has one for this tick (-1 means none), else the network's throughput.
     * A cable without a network carries 0.
     */
    public int carrying() {
        // Without a level there is no game time to look up this tick's flow, so the cable reports
        // 0.
        if (network == null || level == null) return 0;
        long tick = level.getGameTime();
        int flow = network.flowThrough(nodeKey(), tick);
        // Example: if the network recorded 120 for this node this tick, that value is used; if it
        // recorded nothing (-1), the network's whole throughput stands in.
        return flow == -1 ? network.throughputFePerTick(tick) : flow;
    }

    // ---- geometry, read live ----

    /** How the neighbour toward {@code neighbor} meets this cable's face on {@code aim}. */
    public CableLinks.Link link(Direction aim, Direction neighbor) {
        if (level == null) return CableLinks.Link.NONE;
        // Geometry is read live from the level each call, never cached on the entity.
        return CableLinks.of(CableBlock.linkViewOf(level), worldPosition, aim, neighbor);
    }

    /** A device the cable wraps around, and the side to reach it from. */
    public record WrappedDevice(BlockPos pos, Direction fromSide) {}

    /**
     * The devices this cable wraps onto: every {@link CableLinks.Link#DEVICE_WRAP}
     * link across its faces. {@code fromSide} is opposite the face the wire is on.
     */
    public List<WrappedDevice> wrappedDevices() {
        if (level == null) return List.of();
        BlockState state = getBlockState();
        List<WrappedDevice> devices = new ArrayList<>(2);
        // Only faces the block state actually carries are checked, against all six neighbour
        // directions.
        for (Direction aim : Direction.values()) {
            if (!CableBlock.hasFace(state, aim)) continue;
            for (Direction neighbor : Direction.values()) {
                if (link(aim, neighbor) == CableLinks.Link.DEVICE_WRAP) {
                    // Example: a wire on the DOWN face wrapping toward NORTH reaches the device at
                    // north-then-below, approached from UP.
                    BlockPos devicePos = worldPosition.relative(neighbor).relative(aim);
                    // Two faces of the cable can wrap the same device; list it once.
                    if (devices.stream().noneMatch(seen -> seen.pos().equals(devicePos))) {
                        devices.add(new WrappedDevice(devicePos, aim.getOpposite()));
                    }
                }
            }
        }
        return devices;
    }

    /**
     * Whether the link couples this cable with a cable of a different grade.
     * Flat reads the neighbour block; convex reads the cable around the corner.
     */
    public boolean neighborOtherGrade(Direction aim, Direction neighbor, CableLinks.Link link) {
        if (level == null) return false;
        // Links other than FLAT and CONVEX have no partner block, so they never count as a grade
        // change.
        BlockPos partner = switch (link) {
            case FLAT -> worldPosition.relative(neighbor);
            case CONVEX -> worldPosition.relative(neighbor).relative(aim);
            default -> null;
        };
        // A partner block that is not a CableBE also yields false.
        return partner != null && level.getBlockEntity(partner) instanceof CableBE cable
                && cable.tier() != tier();
    }

    /**
     * How far the mount for a cable on {@code dir} must reach into that neighbour
     * to meet its shape: the gap to the neighbour's near face, clamped between
     * 1/16 and 0.4.
     */
    public float reachInto(Direction dir) {
        if (level == null) return 1f / 16f;
        BlockPos neighbor = worldPosition.relative(dir);
        VoxelShape shape = level.getBlockState(neighbor).getShape(level, neighbor);
        // An empty neighbour shape falls back to the minimum reach of 1/16.
        if (shape.isEmpty()) return 1f / 16f;
        Direction.Axis axis = dir.getAxis();
        // Measures the gap from this side: for a positive direction it is the shape's minimum on
        // that axis, otherwise one minus its maximum; e.g. an eastern neighbour starting at 0.25
        // gives 0.25, a full block clamps up to 1/16, and a shape starting at 0.5 clamps down to
        // 0.4.
        double border = dir.getAxisDirection() == Direction.AxisDirection.POSITIVE
                ? shape.min(axis) : 1 - shape.max(axis);
        return (float) Math.max(1.0 / 16, Math.min(0.4, border));
    }

    // ---- save/load ----

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("Energy", energy);
        tag.putInt("Flow", lastFlow);
        // Load always lies in 0..15, so it fits in a byte.
        tag.putByte("Load", (byte) load);
        tag.putInt("Carried", carried);
        tag.putBoolean("Hot", overloaded);
        tag.putInt("RunN", runSegments);
        tag.putInt("RunMin", runWeakestRate);
        tag.putInt("BranchCap", branchCeiling);
        // The bore list is written by BoreLinks.save, which loadAdditional reads back through
        // BoreLinks.load.
        com.alsator.power.BoreLinks.save(tag, bores);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // The legacy segment array takes precedence: its first entry is the stored charge.
        if (tag.contains("StrandEnergy")) {
            int[] strands = tag.getIntArray("StrandEnergy");
            energy = strands.length > 0 ? Math.max(0, Math.min(SEGMENT_BUFFER, strands[0])) : 0;
        } else {
            energy = Math.max(0, Math.min(SEGMENT_BUFFER, tag.getInt("Energy")));
        }
        load = Math.max(0, Math.min(LOAD_STEPS, tag.getByte("Load")));
        carried = Math.max(0, tag.getInt("Carried"));
        overloaded = tag.getBoolean("Hot");
        lastFlow = tag.getInt("Flow");
        // Stored values are re-clamped on load, so a missing or corrupt tag still gives at least
        // one segment and a non-negative rate.
        runSegments = Math.max(1, tag.getInt("RunN"));
        runWeakestRate = Math.max(0, tag.getInt("RunMin"));
        // A missing BranchCap key means no limiter rather than a ceiling of 0, which keeps the
        // tooltip warning off for tags written without that key.
        branchCeiling = tag.contains("BranchCap") ? tag.getInt("BranchCap") : Integer.MAX_VALUE;
        // Cleared before reloading so an update tag replaces the bore list instead of adding to
        // it.
        bores.clear();
        bores.addAll(com.alsator.power.BoreLinks.load(tag));
        // Pre-prime the sync cache with the restored values.
        lastSyncedLoad = load;
        lastSyncedShape = runSegments * 31 + runWeakestRate;
    }

    @Override public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        // The update tag carries the full save data, so the client gets the load, carried amount
        // and ceilings shown by the glow and goggles.
        saveAdditional(tag, registries);
        return tag;
    }

    @Override public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        // Client updates go through the same loader, so every clamp applied on load also applies
        // to synced data.
        loadAdditional(tag, registries);
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        // Marks the shared network dirty so the remaining cables rebuild without this one on their
        // next tick.
        invalidateNetwork();
    }
}
