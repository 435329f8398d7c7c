/*
 * Block entity for one indoor cable segment. It keeps an 8 FE buffer, joins a shared FeWireNetwork
 * and exposes an IEnergyStorage that fills or drains the buffer first and forwards any rest to the
 * network, capped by the transfer rate and, when present, a run budget. Each server tick it
 * rebuilds the network when it is missing or dirty, solves it once, then pushes load, overload and
 * shape diagnostics to clients when they change or a heartbeat lapses. The same NBT written for
 * saving also serves as the client update tag, so loadAdditional handles both disk loads and
 * client sync.
 */
package com.alsator.blockentity;

import com.alsator.block.IndoorCableBlock;
import com.alsator.power.BoreLinks;
import com.alsator.power.FeGoggle;
import com.alsator.power.FeGridMember;
import com.alsator.power.FeRates;
import com.alsator.power.FeWireNetwork;
import com.alsator.power.IndoorCable;
import com.alsator.power.IndoorCableAnchor;
import com.alsator.power.IndoorCableLinks;
import com.alsator.power.IndoorCableRunBudget;
import com.alsator.power.WireJoints;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.energy.IEnergyStorage;

import org.jetbrains.annotations.Nullable;

/**
 * Indoor cable block entity. Holds a small FE buffer, joins the shared wire
 * network and passes FE through to and from it.
 */
public class IndoorCableBE extends BlockEntity implements FeGridMember, BoreLinks.Host, IHaveGoggleInformation {

    /**
     * Null until adopted; invalidateNetwork marks the old one dirty and clears this, so the next
     * tick rebuilds.
     */
    @Nullable private FeWireNetwork network;
    /**
     * When null, the energy view applies only the transfer-rate cap; cables holding the same
     * instance count as one run in measureRun.
     */
    @Nullable private IndoorCableRunBudget runBudget;
    /**
     * Buffer kept in 0..8 by receiveEnergy, setStoredEnergy and loadAdditional.
     */
    private int energy;
    private int lastFlow;
    private final WireJoints joints = new WireJoints();

    /**
     * Bore partner positions, kept free of duplicates by addBore.
     */
    private final List<BlockPos> bores = new ArrayList<>(0);

    /**
     * Load is quantised to 0..15; loadFraction divides by this, so load 6 gives 0.4.
     */
    private static final int LOAD_STEPS = 15;
    /**
     * Diagnostics are resent at least this often even when nothing changed.
     */
    private static final int SYNC_HEARTBEAT_TICKS = 40;
    /**
     * load, overloaded and carried hold the last values sent to clients, not live ones.
     */
    private int load;
    private boolean overloaded;
    private int carried;
    private int runSegments = 1;

    /**
     * Sentinels that no real value matches, so the first diagnostics check always syncs.
     */
    private int lastSyncedLoad = -1;
    private int lastSyncedShape = Integer.MIN_VALUE;
    private int ticksSinceSync;

    public IndoorCableBE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        // Staggers heartbeats by position so cables don't all resend on the same tick; floorMod
        // keeps the start in 0..39 even for negative hash codes.
        ticksSinceSync = Math.floorMod(pos.hashCode(), SYNC_HEARTBEAT_TICKS);
    }

    private final IEnergyStorage energyView = new IEnergyStorage() {
        // Caps a request by the transfer rate and then by the budget's remaining intake or outflow
        // for this game tick, e.g. request 500, rate 200, intake left 120 gives 120.
        private int limit(int requested, boolean intake) {
            int amount = Math.min(requested, transferRate());
            if (runBudget == null || level == null) return amount;
            long g = level.getGameTime();
            return Math.min(amount, intake ? runBudget.intakeRemaining(g) : runBudget.outflowRemaining(g));
        }

        // Only real, non-zero moves are charged to the budget; simulations leave it untouched.
        private void book(int moved, boolean simulate, boolean intake) {
            if (simulate || moved <= 0 || runBudget == null || level == null) return;
            long g = level.getGameTime();
            if (intake) runBudget.spendIntake(g, moved);
            else runBudget.spendOutflow(g, moved);
        }

        @Override public int receiveEnergy(int maxReceive, boolean simulate) {
            int capped = limit(maxReceive, true);
            // Room left in the buffer: with energy 5 and capped 10, 3 go into the buffer and the
            // other 7 are offered to the network.
            int internal = Math.max(0, Math.min(capped, 8 - energy));
            if (internal > 0 && !simulate) { energy += internal; setChanged(); }
            if (internal < capped && network != null)
                internal += network.takeFromExternal(nodeKey(), capped - internal, simulate, level);
            // The buffer and network portions are charged together as one intake.
            book(internal, simulate, true);
            return internal;
        }

        @Override public int extractEnergy(int maxExtract, boolean simulate) {
            int capped = limit(maxExtract, false);
            int out = Math.max(0, Math.min(capped, energy));
            if (out > 0 && !simulate) { energy -= out; setChanged(); }
            if (out < capped && network != null)
                out += network.giveToExternal(nodeKey(), capped - out, simulate, level);
            book(out, simulate, false);
            // The budget is charged with out, but the caller gets whatever noteSeamTransfer
            // returns for that amount.
            return FeWireNetwork.noteSeamTransfer(network, level, simulate, out, nodeKey());
        }

        @Override public int getEnergyStored() { return energy; }
        // Fixed size, matching bufferCapacity and every clamp in this class.
        @Override public int getMaxEnergyStored() { return 8; }
        @Override public boolean canExtract() { return true; }
        @Override public boolean canReceive() { return true; }
    };

    public IEnergyStorage energyHandle() { return energyView; }

    // ── Geometry ──────────────────────────

    public IndoorCableAnchor anchor() { return IndoorCableBlock.anchorOf(getBlockState()); }

    /**
     * The mount that serves the handoff towards {@code direction}: the
     * neighbouring cable's anchor if the neighbour is a cable, otherwise this
     * cable's own.
     */
    public IndoorCableAnchor anchorTowards(Direction direction) {
        // Without a level no neighbour can be read, so the own anchor is used.
        if (level == null) return anchor();
        BlockState neighbour = level.getBlockState(worldPosition.relative(direction));
        return neighbour.getBlock() instanceof IndoorCableBlock
            ? IndoorCableBlock.anchorOf(neighbour) : anchor();
    }

    public DyeColor colour() {
        // Falls back to light grey when the current state is not an indoor cable block and has no
        // COLOR property.
        return getBlockState().getBlock() instanceof IndoorCableBlock
            ? getBlockState().getValue(IndoorCableBlock.COLOR) : DyeColor.LIGHT_GRAY;
    }

    // ── Ticking ────────────────────────────

    public void tick() {
        // Network work and syncing run only on the server.
        if (level == null || level.isClientSide()) return;
        if (network == null || network.isDirty()) {
            // Check bore links before rebuilding; if pruning reports a change, skip this tick.
            if (BoreLinks.prune(level, this)) return;
            FeWireNetwork.buildFrom(this);
            // Must follow buildFrom, since it counts members of the freshly built network.
            measureRun();
        }
        if (network != null) {
            network.solveOnce(level);
        }
        // Runs even without a network; carrying then reports 0.
        syncDiagnosticsIfDue();
    }

    /**
     * Counts cables in this network that share this cable's runBudget instance, itself included;
     * if runBudget is null it counts cables with no budget. Never below 1.
     */
    private void measureRun() {
        int n = 0;
        if (network != null)
            for (FeGridMember m : network.members())
                if (m instanceof IndoorCableBE c && c.runBudget == runBudget) n++;
        runSegments = Math.max(1, n);
    }

    @Override public void adoptNetwork(FeWireNetwork net) { this.network = net; }
    public void adoptRunBudget(IndoorCableRunBudget budget) { this.runBudget = budget; }
    @Nullable @Override public FeWireNetwork network() { return network; }
    @Nullable public IndoorCableRunBudget runBudget() { return runBudget; }

    @Override public void invalidateNetwork() {
        // Other members holding the same network object see isDirty and rebuild on their next
        // tick.
        if (network != null) { network.markDirty(); network = null; }
    }

    // ── Bores (Host) ────────────────────────

    /** Bores are anchored at this block's own position. */
    @Override public BlockPos borePosition() { return worldPosition; }

    @Override public List<BlockPos> bores() { return bores; }

    @Override public boolean addBore(BlockPos other) {
        // A duplicate returns false and changes nothing; an immutable copy is stored so a mutable
        // position passed in can't change later.
        if (bores.contains(other)) return false;
        bores.add(other.immutable());
        return true;
    }

    @Override public boolean removeBore(BlockPos other) { return bores.remove(other); }

    /** The linked bore lying along {@code dir} from this cable, if any. */
    @Nullable public BlockPos boreTowards(Direction dir) {
        // Returns the first bore whose axis from here is dir, or null.
        for (BlockPos b : bores)
            if (BoreLinks.axisBetween(worldPosition, b) == dir) return b;
        return null;
    }

    // ── Host ───────────────────────────

    @Override public void invalidate(Level level) {
        // Marks data for saving, drops the network, and on the server sends the new state to
        // clients.
        setChanged();
        invalidateNetwork();
        if (level != null && !level.isClientSide())
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }

    /** How this cable links towards {@code toward} in the shared routing graph. */
    public IndoorCableLinks.Link link(Direction toward) {
        return level == null
            ? IndoorCableLinks.Link.NONE
            : IndoorCableLinks.of(IndoorCableBlock.linkViewOf(level), worldPosition, toward);
    }

    /**
     * Solid-block normalised reach for {@code toward}.
     */
    public float reachInto(Direction toward) {
        // Reach is clamped to 0.0625..0.4. A neighbour whose shape starts at 0.25 along a positive
        // direction gives 0.25; a full block gives 0 and is raised to 0.0625, as is an empty
        // shape.
        if (level == null) return 0.0625f;
        BlockPos nb = worldPosition.relative(toward);
        VoxelShape shape = level.getBlockState(nb).getShape(level, nb);
        if (shape.isEmpty()) return 0.0625f;
        Direction.Axis axis = toward.getAxis();
        double entry = toward.getAxisDirection() == Direction.AxisDirection.POSITIVE
            ? shape.min(axis) : 1.0 - shape.max(axis);
        return (float) Math.max(0.0625, Math.min(0.4, entry));
    }

    /** 0..1 load fraction. */
    public float loadFraction() { return Math.max(0f, Math.min(1f, load / (float) LOAD_STEPS)); }

    public WireJoints joints() { return joints; }

    /** True when the carried FE reaches the per-tick transfer rate. */
    public boolean isOverloaded() { return overloaded; }

    private void syncDiagnosticsIfDue() {
        // At least 1, so loadStep and the overload test always get a positive capacity.
        int capacity = Math.max(1, transferRate());
        int fe = carrying();
        int ls = FeRates.loadStep(fe, capacity, LOAD_STEPS);
        boolean hot = fe >= capacity;
        // Packs run length, bore count and anchor into one number, e.g. 3 segments, 2 bores,
        // ordinal 1 gives (93+2)*7+1 = 666.
        int shape = (runSegments * 31 + bores.size()) * 7 + anchor().ordinal();
        int flowBit = fe > 0 ? 1 : 0;

        ticksSinceSync++;
        // Skips when load step, overload, shape and whether any FE flows all match the last sync
        // and the heartbeat isn't due; a change in carried FE within one load step alone doesn't
        // trigger a send.
        if (ls == lastSyncedLoad && hot == overloaded && shape == lastSyncedShape
                && flowBit == (carried > 0 ? 1 : 0) && ticksSinceSync < SYNC_HEARTBEAT_TICKS)
            return;

        // On sending, the client-visible fields and baselines are updated and the heartbeat
        // restarts.
        load = ls;
        carried = fe;
        overloaded = hot;
        lastSyncedLoad = ls;
        lastSyncedShape = shape;
        ticksSinceSync = 0;
        setChanged();
        // level is non-null here because tick returns early without it.
        level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }

    /** FE/t carried through this cable. */
    public int carrying() {
        if (network == null || level == null) return 0;
        long g = level.getGameTime();
        int entering = network.flowThrough(nodeKey(), g);
        // -1 from flowThrough means no per-node figure, so the whole network's throughput is shown
        // instead.
        return entering == -1 ? network.throughputFePerTick(g) : entering;
    }

    // ── Goggles ─────────────────────────

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean sneak) {
        // Uses the synced carried value, which the client has from the update tag, rather than the
        // live carrying().
        int rate = transferRate();
        tooltip.add(FeGoggle.title("Indoor Cable"));
        tooltip.add(FeGoggle.carrying(carried, rate));
        tooltip.add(FeGoggle.capacity(rate));
        // The run line appears only when this cable has bores.
        if (!bores.isEmpty()) {
            tooltip.add(FeGoggle.dim(String.format(java.util.Locale.ROOT,
                "Run of %d segments, %d bore%s from here",
                runSegments, bores.size(), bores.size() == 1 ? "" : "s")));
        }
        return true;
    }

    // ── Grid member ───────────────────────────

    @Override public long nodeKey() { return worldPosition.asLong(); }

    @Override
    public int storedEnergy() { return energy; }
    @Override
    public void setStoredEnergy(int fe) {
        // Clamps to 0..8 and marks the entity changed only when the value actually differs.
        int clamped = Math.max(0, Math.min(fe, 8));
        if (clamped != energy) { energy = clamped; setChanged(); }
    }
    @Override
    public int bufferCapacity() { return 8; }
    @Override
    public int transferRate() { return IndoorCable.rate(PowerConnectorBE.baseTransferRate()); }

    /**
     * The cable has no attached storage of its own.
     */
    @Nullable @Override public IEnergyStorage attachedStorage() { return null; }
    /**
     * Gone once removed or when no longer in the given level.
     */
    @Override public boolean isGone(Level l) { return isRemoved() || getLevel() != l; }

    @Override public void setLastFlow(int fe) { lastFlow = fe; }
    @Override public int lastFlow() { return lastFlow; }

    // ── Persistence ────────────────────────

    @Override
    protected void saveAdditional(CompoundTag tag, net.minecraft.core.HolderLookup.Provider reg) {
        super.saveAdditional(tag, reg);
        tag.putInt("Energy", energy);
        // Stored as a byte; the 0..15 range fits.
        tag.putByte("Load", (byte) load);
        tag.putInt("Carried", carried);
        tag.putBoolean("Hot", overloaded);
        tag.putInt("RunN", runSegments);
        BoreLinks.save(tag, bores);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, net.minecraft.core.HolderLookup.Provider reg) {
        super.loadAdditional(tag, reg);
        // Clamps keep values from the tag within the ranges the rest of the class relies on.
        energy = Math.max(0, Math.min(8, tag.getInt("Energy")));
        load = Math.max(0, Math.min(LOAD_STEPS, tag.getByte("Load")));
        carried = Math.max(0, tag.getInt("Carried"));
        overloaded = tag.getBoolean("Hot");
        // A missing RunN reads as 0 and becomes 1.
        runSegments = Math.max(1, tag.getInt("RunN"));
        bores.clear();
        bores.addAll(BoreLinks.load(tag));
        // Sets the sync baselines to the loaded values, so a freshly loaded cable resends only
        // when something differs.
        lastSyncedLoad = load;
        // Same formula as in syncDiagnosticsIfDue; the two must stay identical or every load
        // forces a resend.
        lastSyncedShape = (runSegments * 31 + bores.size()) * 7 + anchor().ordinal();
    }

    @Override
    public net.minecraft.nbt.CompoundTag getUpdateTag(net.minecraft.core.HolderLookup.Provider reg) {
        CompoundTag t = super.getUpdateTag(reg);
        // The client update carries the full saved data, energy and bores included.
        saveAdditional(t, reg);
        return t;
    }

    @Override
    public net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener>
    getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }

    @Override
    public void handleUpdateTag(CompoundTag tag, net.minecraft.core.HolderLookup.Provider reg) {
        // Client updates go straight into loadAdditional, replacing the bore list and diagnostics.
        loadAdditional(tag, reg);
    }

    @Override
    public void setRemoved() { super.setRemoved(); invalidateNetwork(); }
}
