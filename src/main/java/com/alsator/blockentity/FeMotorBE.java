/*
 * Turns buffered FE into kinetic rotation while also acting as a wire endpoint on the FE grid.
 * Each server tick it rebuilds its wire network when absent or dirty and solves it. It then clears
 * any stale PDU shed and decides whether to spin, paying the tier's FE cost for the chosen RPM
 * from its own buffer. Energy enters only through a receive-only storage view, while the grid sees
 * the motor itself as holding nothing. The dial gives the target speed, and redstone, the gate or
 * managed suppression force it to zero. Wire links and their tiers persist as parallel arrays, and
 * any link change drops the cached network.
 */
package com.alsator.blockentity;

import com.alsator.block.FeMotorBlock;
import com.alsator.block.FeMotorValueBoxTransform;
import com.alsator.power.FeGoggle;
import com.alsator.power.FeGridMember;
import com.alsator.power.FeLock;
import com.alsator.power.FeManagedLoad;
import com.alsator.power.FeManagedState;
import com.alsator.power.FePriority;
import com.alsator.power.FeStudPanel;
import com.alsator.power.FeWireNetwork;
import com.alsator.power.FeWireTerminal;
import com.alsator.power.Gateable;
import com.alsator.power.MotorTier;
import com.alsator.power.WireTier;
import com.alsator.registry.ModItems;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import com.simibubi.create.content.kinetics.base.GeneratingKineticBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.energy.IEnergyStorage;

import org.jetbrains.annotations.Nullable;

/**
 * Server brain for a Motor: FE-storing kinetic source + grid wire endpoint. Spins at the dial RPM
 * while it holds enough FE, going idle (to 0 RPM) when starved, gated, powered by redstone, or
 * suppressed by a PDU.
 *
 * <p>Controllable (PDU shed / lock / priority via {@link FeManagedState}, a redstone power gate from
 * {@link Gateable}) and goggle-reporting like the other FE machines. Also a wire endpoint
 * ({@link FeWireTerminal}).
 */
public class FeMotorBE extends GeneratingKineticBlockEntity implements FeGridMember, FeManagedLoad,
        FeWireTerminal, Gateable, IHaveGoggleInformation {

    /**
     * Capacity of the internal buffer; receiveEnergy never fills past it and read clamps loaded
     * values into 0..BUFFER.
     */
    private static final int BUFFER = 64_000;

    /**
     * FE in the buffer, raised only by energyView.receiveEnergy (or a repeated updateRunning
     * handing back its tick's payment) and lowered only when updateRunning pays for a tick of rotation.
     */
    private int energy;
    /**
     * Compared in applyOutputSpeed so the kinetic source is re-registered only when the signed
     * speed really changes.
     */
    private int outputSpeed;     // last-applied signed RPM
    /**
     * True only when the last updateRunning had a nonzero RPM and could pay its full cost; it
     * drives stress capacity and the goggle state.
     */
    private boolean running;

    /** FE this load <b>asks</b> for per tick at its target RPM (powered or not). */
    private int ratedDraw;
    /** FE actually burned this tick. */
    private int measuredDraw;
    /** Game time of the last running decision that paid for rotation. */
    private long lastPaidTick = Long.MIN_VALUE;

    /** PDU managed-load priority / lock / shed state; see {@link FeManagedState}. */
    private final FeManagedState managed = new FeManagedState();
    /**
     * Immutable panel positions; their order is the order of the saved Links array, and LinkTiers
     * is written index for index alongside it.
     */
    private final List<BlockPos> links = new ArrayList<>();
    /** Wire tier of each link, keyed by packed pos. */
    private final Map<Long, WireTier> linkTiers = new HashMap<>();
    /**
     * Set by adoptNetwork and reset to null by invalidateNetwork, which makes the next tick call
     * buildFrom again.
     */
    @Nullable
    private FeWireNetwork network;

    /** Player-set nominal speed (0..tier rated), edited by the dial on the output face
     *  ({@link FeMotorValueBoxTransform}). Null until the behaviours are added. */
    @Nullable
    private ScrollValueBehaviour rpmDial;

    /** Accepts FE into the buffer, never extracts. */
    private final IEnergyStorage energyView = new IEnergyStorage() {
        @Override public int receiveEnergy(int maxReceive, boolean simulate) {
            // Takes at most the free space: with 60,000 stored and 8,000 offered, only 4,000 is
            // accepted.
            int accepted = Math.min(maxReceive, BUFFER - energy);
            // A full buffer or a zero or negative offer returns 0 without marking the block dirty;
            // simulation never changes energy.
            if (accepted <= 0) return 0;
            if (!simulate) { energy += accepted; setChanged(); }
            return accepted;
        }
        @Override public int extractEnergy(int maxExtract, boolean simulate) { return 0; }
        @Override public int getEnergyStored() { return energy; }
        @Override public int getMaxEnergyStored() { return BUFFER; }
        @Override public boolean canExtract() { return false; }
        @Override public boolean canReceive() { return true; }
    };

    public FeMotorBE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /**
     * Falls back to MK_I when the state's block is not a FeMotorBlock, so tier lookups never fail.
     */
    private MotorTier tier() {
        return getBlockState().getBlock() instanceof FeMotorBlock fm ? fm.tier() : MotorTier.MK_I;
    }

    /**
     * Uses NORTH when the state lacks FACING, so direction conversion always has an axis.
     */
    private Direction facing() {
        return getBlockState().hasProperty(FeMotorBlock.FACING)
                ? getBlockState().getValue(FeMotorBlock.FACING) : Direction.NORTH;
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        super.addBehaviours(behaviours);
        // Scrolling the dial sets the nominal RPM, bounded by this tier's rated speed.
        rpmDial = new ScrollValueBehaviour(Component.translatable("block.create_stats.fe_motor.rpm"),
                this, new FeMotorValueBoxTransform());
        // The dial's upper bound comes from the tier at the time behaviours are added.
        rpmDial.between(0, tier().ratedRpm());
        rpmDial.withFormatter(v -> v + " RPM");
        // Every dial change goes through onDialChanged, so a new speed takes effect before the
        // next tick.
        rpmDial.withCallback(v -> onDialChanged());
        behaviours.add(rpmDial);
    }

    /** The player's nominal RPM, clamped to the tier (0 if not loaded yet). */
    private int targetRpm() {
        // Clamped again on each read, so even an out-of-range dial value yields a legal speed for
        // this tier.
        return rpmDial == null ? 0 : net.minecraft.util.Mth.clamp(rpmDial.getValue(), 0, tier().ratedRpm());
    }

    /** Dial turned: persist and, on the server, re-evaluate the running state right away. */
    private void onDialChanged() {
        setChanged();
        // Clients only persist the value; the running decision and FE spending stay on the server.
        if (level == null || level.isClientSide()) return;
        updateRunning();
    }

    @Override
    public float getGeneratedSpeed() { return outputSpeed; }

    @Override
    public float calculateAddedStressCapacity() {
        // Capacity is offered only while running, and the value is cached in lastCapacityProvided
        // for the kinetic base class.
        float c = running ? tier().stressCapacityCoeff() : 0f;
        this.lastCapacityProvided = c;
        return c;
    }

    @Override
    public void tick() {
        super.tick();
        if (level == null || level.isClientSide()) return;
        // The network is rebuilt from this member when missing or flagged dirty, then solved every
        // tick before the running decision below.
        if (network == null || network.isDirty()) FeWireNetwork.buildFrom(this);
        if (network != null) network.solveOnce(level);

        // Clear any shed once no PDU manages this network.
        if (network == null || !network.isPduManaged(level.getGameTime())) setManagedShed(false);

        updateRunning();                 // sets outputSpeed (0 when gated/starved) + ratedDraw/measuredDraw
        syncDrawIfDue();
    }

    /**
     * Decide running/idle for this tick. A redstone signal, the gate, or a PDU suppression drops the
     * RPM to 0. FE is spent only while actually driving.
     */
    private void updateRunning() {
        // A neighbour redstone signal and the Gateable flag both count as a hard stop.
        boolean redstoneDead = level.hasNeighborSignal(worldPosition) || gated;
        boolean burnedOff = redstoneDead || managed.isSuppressed();
        // limitRpm is the speed the motor will actually try to reach this tick, and cost is the FE
        // that speed needs.
        int limitRpm = burnedOff ? 0 : targetRpm();
        int cost = tier().feCostForRpm(limitRpm);

        // Rated draw: the cost at the dial speed, unless gated or forced off.
        boolean seeking = !(redstoneDead || managed.isForcedOff());
        ratedDraw = tier().feCostForRpm(seeking ? targetRpm() : 0);
        // A second decision in the same game tick, e.g. a dial turn, replaces that tick's payment.
        if (level.getGameTime() == lastPaidTick) energy = Math.min(BUFFER, energy + measuredDraw);
        lastPaidTick = level.getGameTime();
        // All or nothing: if cost is 120 and the buffer holds 119, the motor idles this tick,
        // spends nothing and never runs at a partial speed.
        boolean run = limitRpm > 0 && energy >= cost;
        if (run) {
            energy -= cost;
            measuredDraw = cost;
            setChanged();
        } else {
            measuredDraw = 0;
        }
        running = run;
        applyOutputSpeed(run ? limitRpm : 0);
    }

    /** Re-compute output speed from the nominal rpm + facing and push it onto the kinetic network. */
    private void applyOutputSpeed(int speed) {
        // Zero skips conversion; any other speed is signed by convertToDirection for the facing
        // and rounded to a whole RPM.
        int actual = (speed == 0) ? 0 : Math.round(convertToDirection(speed, facing()));
        if (actual != outputSpeed) {
            outputSpeed = actual;
            updateGeneratedRotation();   // re-registers the source at the new speed
        }
    }

    /** Resyncs to clients when the draw changes noticeably, or at least every 20 ticks. */
    private int lastSyncedDraw = Integer.MIN_VALUE;
    /**
     * Counts ticks since the last sendData; together with lastSyncedDraw it throttles syncs in
     * syncDrawIfDue.
     */
    private int ticksSinceDrawSync;

    private void syncDrawIfDue() {
        ticksSinceDrawSync++;
        // Example: measured 100 and rated 120 give key 3220 and radius 201, so a later key within
        // 200 of it waits for the 20-tick fallback.
        int key = measuredDraw * 31 + ratedDraw;                       // cheap change fingerprint
        int radius = Math.max(1, Math.abs(key) / 16);                  // ~6.25% — hide rapid run/shed flicker
        // Radius is at least 1, so for small draws only an identical key counts as unchanged.
        if (Math.abs(key - lastSyncedDraw) < radius && ticksSinceDrawSync < 20) return;   // deadband, or every 20 ticks
        lastSyncedDraw = key;
        ticksSinceDrawSync = 0;
        sendData();
    }

    // ── FeGridMember ──
    @Override public long nodeKey() { return worldPosition.asLong(); }
    /**
     * The grid sees zero storage and capacity here; the motor's own buffer is reached only through
     * attachedStorage.
     */
    @Override public int storedEnergy() { return 0; }                // never holds charge
    @Override public void setStoredEnergy(int value) { }
    @Override public int bufferCapacity() { return 0; }
    /**
     * Transfer rate is twice the tier's per-tick FE cost.
     */
    @Override public int transferRate() { return tier().feCostPerTick() * 2; }
    @Override public IEnergyStorage attachedStorage() { return energyView; }
    /**
     * Gone once removed, or when it sits in a different level from the one asking.
     */
    @Override public boolean isGone(Level level) { return isRemoved() || getLevel() != level; }
    @Override public void setLastFlow(int flow) { }                   // net-surplus not tracked here

    @Override public void adoptNetwork(FeWireNetwork network) { this.network = network; }
    @javax.annotation.Nullable
    @Override public FeWireNetwork network() { return network; }
    /**
     * Flags the shared network dirty before forgetting it, and does nothing when no network is
     * cached.
     */
    @Override public void invalidateNetwork() { if (network != null) { network.markDirty(); network = null; } }
    public IEnergyStorage energyHandle() { return energyView; }

    // ── FeWireTerminal ──
    @Override public BlockPos terminalPos() { return worldPosition; }
    @Override public List<BlockPos> links() { return links; }
    /**
     * Links with no recorded tier read as COPPER.
     */
    @Override public WireTier tierOf(BlockPos panel) { return linkTiers.getOrDefault(panel.asLong(), WireTier.COPPER); }

    @Override
    public void addLink(BlockPos panel, WireTier wire) {
        // An immutable copy is stored so the list key cannot shift if the caller reuses a mutable
        // position.
        BlockPos p = panel.immutable();
        links.add(p);
        linkTiers.put(p.asLong(), wire == null ? WireTier.COPPER : wire);
        syncLinks();
    }

    @Override
    public void removeDeadLink(BlockPos panel) {
        linkTiers.remove(panel.asLong());
        // The tier entry is removed unconditionally, but only an actual removal from links
        // triggers a resync.
        if (links.remove(panel)) syncLinks();
    }

    @Override
    public void dropWiresAndUnlinkAll() {
        // Runs on the server only, so wire items are popped once.
        if (level == null || level.isClientSide()) return;
        Map<WireTier, Integer> dropped = new EnumMap<>(WireTier.class);
        // Loops over a copy so links stays fixed while neighbours are notified; it is cleared as a
        // whole afterwards.
        for (BlockPos panel : new ArrayList<>(links)) {
            // Counts links per wire tier: three copper links become one stack of three copper
            // wire.
            dropped.merge(tierOf(panel), 1, Integer::sum);
            // Stud panels forget every link to this position; any other terminal drops just this
            // endpoint, and this motor is excluded so it is not told about itself.
            if (level.getBlockEntity(panel) instanceof FeStudPanel sp) sp.forgetLinksTo(worldPosition);
            else if (level.getBlockEntity(panel) instanceof FeWireTerminal other && other != this) other.removeDeadLink(worldPosition);
        }
        links.clear();
        linkTiers.clear();
        syncLinks();
        for (var e : dropped.entrySet())
            Block.popResource(level, worldPosition, new ItemStack(ModItems.wireItem(e.getKey()), e.getValue()));
    }

    /** Persist, drop the cached network, and push a block update to clients. */
    private void syncLinks() {
        // Saves, drops the cached network so the next tick rebuilds it with the new links, and
        // sends a block update to clients on the server.
        setChanged();
        invalidateNetwork();
        if (level != null && !level.isClientSide())
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }

    // ── FeManagedLoad (PDU priority / lock / shed) ──
    @Override public FePriority managedPriority() { return managed.priority(); }
    @Override public void setManagedPriority(FePriority p) { managed.setPriority(p); setChanged(); }
    @Override public FeLock managedLock() { return managed.lock(); }
    @Override public void setManagedLock(FeLock l) { managed.setLock(l); setChanged(); }
    @Override public void setManagedShed(boolean shed) {
        // Unchanged values return early, so the tick's routine shed clearing does not mark the
        // block dirty every tick.
        if (managed.isShed() == shed) return;                     // unchanged
        managed.setShed(shed);
        setChanged();
    }
    @Override public boolean isManagedShed() { return managed.isShed(); }
    /** FE per tick this motor asks for at its dial speed. */
    @Override public int ratedDrawFePerTick() { return ratedDraw; }
    /** This tier's FE cost per tick. */
    public int tierMaxDrawFePerTick() { return tier().feCostPerTick(); }
    @Override public int measuredDrawFePerTick() { return measuredDraw; }

    // ── Goggle readout ──
    /** Running state, the dial setting, the FE draw, the buffer, and why it's off. */
    @Override
    public boolean addToGoggleTooltip(java.util.List<Component> tooltip, boolean isPlayerSneaking) {
        super.addToGoggleTooltip(tooltip, isPlayerSneaking);   // RPM + stress (if kinetically linked)
        int rpm = Math.abs(outputSpeed);
        tooltip.add(FeGoggle.title(Component.translatable(getBlockState().getBlock().getDescriptionId())));
        int draw = ratedDrawFePerTick();
        // Idle is judged from rated demand, not from whether FE was actually burned.
        boolean idle = draw <= 0; // nothing drawing per-tick
        if (managed.isSuppressed()) {
            // Why: a PDU is suppressing this motor.
            tooltip.add(FeGoggle.warn("Shed at the panel"));
        } else {
            // Without suppression, the state row comes from idle and running.
            tooltip.add(FeGoggle.loadState(idle, running, false));
        }
        tooltip.add(FeGoggle.dim(rpm > 0 ? String.format(Locale.ROOT, "Running: %d RPM", rpm) : "Idle"));
        int set = targetRpm();                                // the dial — only when it differs (avoids duplicate)
        if (set != rpm) tooltip.add(FeGoggle.dim(String.format(Locale.ROOT, "Dial: %d RPM", set)));
        // The supply-versus-demand row appears only when the motor asks for FE.
        if (!idle) tooltip.add(FeGoggle.supplyDemand(measuredDraw, draw));
        tooltip.add(FeGoggle.amount("Buffer", energy, BUFFER));
        return true;
    }

    /** Indents a goggle row by four spaces. */
    private static Component gogglePad(Component c) {
        return Component.literal("    ").append(c);
    }

    // ── Redstone power gate (Gateable) ──
    private boolean gated;

    /**
     * The block is marked dirty only when the flag actually flips.
     */
    @Override public void setGated(boolean gated) { if (this.gated == gated) return; this.gated = gated; setChanged(); }
    @Override public boolean isGated() { return gated; }

    @Override
    public void writeSafe(CompoundTag tag, HolderLookup.Provider registries) {
        super.writeSafe(tag, registries);
        // The safe tag always carries the default priority ordinal rather than this motor's own
        // setting.
        tag.putInt("Priority", FePriority.DEFAULT.ordinal());
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.putInt("Energy", energy); tag.putBoolean("Running", running); tag.putBoolean("Gated", gated);
        tag.putInt("MDraw", measuredDraw);
        tag.putInt("RDraw", ratedDraw);
        tag.putInt("Priority", managed.priorityOrdinal());
        tag.putInt("Lock", managed.lockOrdinal());

        // Links and LinkTiers are parallel arrays: index i holds a packed position and its wire
        // tier ordinal stored as a byte.
        long[] arr = new long[links.size()];
        byte[] tiers = new byte[links.size()];
        for (int i = 0; i < links.size(); i++) { arr[i] = links.get(i).asLong(); tiers[i] = (byte) tierOf(links.get(i)).ordinal(); }
        tag.putLongArray("Links", arr);
        tag.putByteArray("LinkTiers", tiers);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        // Loaded energy is clamped into 0..BUFFER, and loaded draws are floored at 0 just below.
        energy = net.minecraft.util.Mth.clamp(tag.getInt("Energy"), 0, BUFFER);
        running = tag.getBoolean("Running");
        gated = tag.getBoolean("Gated");
        measuredDraw = Math.max(0, tag.getInt("MDraw"));
        ratedDraw = Math.max(0, tag.getInt("RDraw"));
        // Output speed is not saved; it is rebuilt from the dial and facing when Running was saved
        // true, and is 0 otherwise.
        outputSpeed = running ? Math.round(convertToDirection(targetRpm(), facing())) : 0;
        managed.load(tag.getInt("Priority"), tag.getInt("Lock"));
        // Both collections are cleared first, so reading replaces the link set instead of merging
        // into it.
        links.clear(); linkTiers.clear();
        long[] arr = tag.getLongArray("Links");
        byte[] tiers = tag.getByteArray("LinkTiers");
        for (int i = 0; i < arr.length; i++) {
            BlockPos panel = BlockPos.of(arr[i]);
            links.add(panel);
            // A link with no matching tier byte gets no map entry and so reads as COPPER through
            // tierOf.
            if (i < tiers.length) linkTiers.put(arr[i], WireTier.byOrdinal(tiers[i]));
        }
    }
}
