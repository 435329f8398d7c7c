/*
 * Keeps an FE buffer that outside storages fill through the receive-only energy interface, and
 * that serviceTick drains each tick to decide whether the device runs. A browned-out consumer
 * stays off until its fill reaches the clamped reboot threshold. On/off flips are recorded as
 * pending edges, at most two per burst, for pollTransition. After state changes, the optional
 * callback runs only when the state signature differs, and a server-side owner is marked changed
 * and sent a snapshot at throttled intervals. On the client, applyClientSnapshot installs the
 * server's settings as mirror settings, which then replace the configured ones everywhere through
 * active().
 */
package com.alsator.power;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.energy.IEnergyStorage;

/**
 * A Forge Energy consumer: it receives FE into a buffer and draws a per-tick load to run,
 * browning out when the draw can't be met and rebooting once the buffer recharges past a
 * threshold. It cannot be extracted from. An unconfigured ("creative") consumer draws nothing
 * and always runs.
 */
public final class FeConsumer implements IEnergyStorage {

    /** Below this fill (%) the buffer counts as a brownout. */
    public static final int LOW_POWER_PCT = 20;

    /** The load settings a consumer runs on. */
    public interface Settings {
        /**
         * false marks an unconfigured consumer, which draws nothing and is always powered.
         */
        boolean enabled();
        /**
         * Buffer size in FE; a negative value acts as 0 for storage and as 1 in fill percentages.
         */
        int capacity();
        /**
         * Drawn per tick when the device does not want to run.
         */
        int idleDrain();
        /**
         * Drawn per tick while running, before the load multiplier.
         */
        int activeDrain();

        /** FE charged per burst by {@link FeConsumer#spendBurst()}. */
        int burstCost();
        /** Buffer percentage a browned-out consumer must recharge back to before it reboots. */
        default int rebootThresholdPct() { return FeProfiles.rebootThresholdPct(); }
    }

    // — Transition state —
    /** Quiet ticks after which a new flip starts a new burst. */
    private static final int TRANSITION_QUIET_TICKS = 40;
    /** At most this many transitions are reported per burst. */
    private static final int MAX_BEATS_PER_BURST = 2;
    /** An unchanged state is still synced this often. */
    private static final int SYNC_HEARTBEAT_TICKS = 200;
    /** Minimum spacing between change syncs that carry no pending transition. */
    private static final int MIN_SYNC_GAP_TICKS = 4;

    /** Settings source. */
    private final Settings settings;
    /** Optional callback run when the state signature changes. */
    @Nullable private final Runnable onChanged;
    /** The owning block entity; null for consumers without one. Only consumers with an owner sync. */
    @Nullable private BlockEntity owner;
    /** Settings received from the server on the client; when set, they replace {@link #settings}. */
    @Nullable private Settings mirrorSettings;

    /** Stored FE. */
    private int energy;
    /** Current power state. Defaults powered. */
    private boolean powered = true;
    /** Whether a tick has run, so that a flip can be detected. */
    private boolean hasTicked;
    /** FE consumed on the last tick. */
    private int measuredDrain;
    /** FE received since the last tick. */
    private int inputAccumulator;
    /**
     * Input total for the last completed tick; serviceTick moves inputAccumulator here and resets
     * it.
     */
    private int measuredInput;
    /**
     * Multiplier applied on the last tick; set back to 1 whenever the device did not want to run.
     */
    private float appliedMultiplier = 1.0f;

    // — Flip reporting —
    /** Pending signed edge: +1 off→on, −1 on→off, 0 when none is pending. */
    private int transition;
    /** Ticks since the last flip, saturating at TRANSITION_QUIET_TICKS. */
    private int ticksSinceTransition = TRANSITION_QUIET_TICKS;
    /** Flips in the current burst; resets after TRANSITION_QUIET_TICKS of quiet. */
    private boolean burstStarvedPlaceholderUnused;
    /**
     * Flips seen in the current burst; it keeps counting past MAX_BEATS_PER_BURST, and only the
     * first ones set transition.
     */
    private int flipsThisBurst;
    /** Whether the latest {@link #spendBurst} cost exceeded the buffer capacity. */
    private boolean burstStarved;
    /** Service priority of this device. */
    private FePriority priority = FePriority.NORMAL;
    /** Operating lock. */
    private FeLock lock = FeLock.NONE;
    /**
     * Set from outside; it suppresses the device unless the lock is FORCE_ON.
     */
    private boolean loadShed;

    // — Sync throttling —
    private int lastSyncSignature = Integer.MIN_VALUE;
    /**
     * Starting at the heartbeat value makes the first server-side syncIfDue push a snapshot
     * whatever the signature.
     */
    private int ticksSinceSync = SYNC_HEARTBEAT_TICKS;
    /**
     * Signature at the last callback run; only notifyIfChanged reads it.
     */
    private int lastNotifiedSignature = Integer.MIN_VALUE;

    public FeConsumer(Settings settings) {
        // A consumer made this way has no owner, so it never syncs.
        this(settings, null);
    }

    public FeConsumer(Settings settings, @Nullable Runnable onChanged) {
        this.settings = settings;
        this.onChanged = onChanged;
    }

    /** A consumer owned by a block entity, which it marks changed and syncs from. */
    public static FeConsumer forBlockEntity(BlockEntity owner, Settings settings) {
        FeConsumer c = new FeConsumer(settings, null);
        // The owner is set after construction; with it set, serviceTick syncs and priority or lock
        // changes mark the owner changed.
        c.owner = owner;
        return c;
    }

    // — Settings (mirror settings take precedence) —

    private Settings active() { return mirrorSettings != null ? mirrorSettings : settings; }

    /** {@code true} when the settings carry a real load. */
    public boolean requiresPower() { return active().enabled(); }

    /** {@code true} when unconfigured — runs free. */
    public boolean isCreativePowered() { return !active().enabled(); }

    /** The active settings. */
    public Settings settings() { return active(); }

    /**
     * FE taken from the buffer on the last tick, including a buffer burned empty by an unmet draw.
     */
    public int measuredDrainFePerTick() { return measuredDrain; }

    /** FE received into this consumer over the last completed tick. */
    public int measuredInputFePerTick() { return measuredInput; }

    public float appliedLoadMultiplier() { return appliedMultiplier; }

    public boolean isBurstStarved() { return burstStarved; }

    /** This device's service priority. */
    public FePriority priority() { return priority; }

    public void setPriority(FePriority p) {
        // Null and unchanged values are ignored; a change marks the owner so the new priority gets
        // saved.
        if (p == null || priority == p) return;
        priority = p;
        if (owner != null) owner.setChanged();
    }

    public FeLock lock() { return lock; }

    public void setLock(FeLock next) {
        // Same guard as setPriority; the lock is saved only when it is not NONE.
        if (next == null || lock == next) return;
        lock = next;
        if (owner != null) owner.setChanged();
    }

    public boolean isLoadShed() { return loadShed; }

    /**
     * && binds tighter than ||: FORCE_OFF always suppresses, and otherwise load shedding
     * suppresses unless the lock is FORCE_ON.
     */
    public boolean isSuppressed() { return lock == FeLock.FORCE_OFF || loadShed && lock != FeLock.FORCE_ON; }

    /**
     * Neither marks the owner nor is saved, but it is part of the signature, so the next tick's
     * notify or sync picks it up.
     */
    public void setLoadShed(boolean shed) { loadShed = shed; }

    public int rebootThresholdPct() { return clampedRebootThreshold(active()); }

    /**
     * Run one tick of draw at the unscaled rate and evaluate the power state.
     *
     * @param wantsRun whether the device would run if the draw is met
     * @return whether it is powered this tick
     */
    public boolean serviceTick(boolean wantsRun) {
        return serviceTick(wantsRun, 1.0f);
    }

    /** As {@link #serviceTick(boolean)}, with the active draw scaled by {@code appliedMultiplier} (at least 1). */
    public boolean serviceTick(boolean wantsRun, float appliedMultiplier) {
        // Multipliers below 1 are raised to 1, so the load can only be scaled up.
        appliedMultiplier = Math.max(1.0f, appliedMultiplier);
        // Input received since the previous call becomes this tick's measured input before
        // anything else.
        measuredInput = inputAccumulator;
        inputAccumulator = 0;
        this.appliedMultiplier = wantsRun ? appliedMultiplier : 1.0f;
        // Count quiet ticks since the last flip, saturating at the quiet window.
        if (ticksSinceTransition < TRANSITION_QUIET_TICKS) ticksSinceTransition++;
        Settings s = active();
        // Unconfigured: the buffer is left untouched, but notify and sync still run.
        if (!s.enabled()) {
            powered = true; // unconfigured machines run unmetered
            hasTicked = true;
            measuredDrain = 0;
            burstStarved = false;
            notifyIfChanged();
            syncIfDue();
            return true;
        }
        // Example: activeDrain 10 with multiplier 1.25 rounds 12.5 to 13 FE; a negative drain
        // setting is treated as 0.
        int draw = wantsRun
                ? Math.max(0, Math.round(s.activeDrain() * appliedMultiplier))
                : Math.max(0, s.idleDrain());
        // The active capacity may have dropped below the stored energy, for instance after mirror
        // settings are installed.
        clampToCapacity();
        // Hysteresis: a powered consumer runs on any fill that covers the draw, but an unpowered
        // one waits for the threshold. With capacity 1000 and threshold 50, an off consumer needs
        // 500 FE before it can boot.
        boolean canBoot = powered || fillPct() >= clampedRebootThreshold(s);
        boolean next;
        if (draw <= 0) { // no draw: powered while bootable and either charged or already powered
            // With no draw, an empty buffer still keeps an already powered device on, while an
            // unpowered one needs the threshold and some energy.
            next = canBoot && (energy > 0 || powered);
            measuredDrain = 0;
        } else if (!canBoot || energy < draw) {
            // Can't run: a buffer holding less than the draw is burned empty.
            measuredDrain = energy < draw ? energy : 0;
            if (energy < draw) energy = 0;
            next = false;
        } else {
            energy -= draw;
            measuredDrain = draw;
            next = true;
        }
        // The first tick only sets the baseline, so a loaded powered flag is never reported as a
        // flip.
        if (hasTicked && next != powered) {
            // Report at most MAX_BEATS_PER_BURST flips per burst; a burst ends after
            // TRANSITION_QUIET_TICKS without a flip.
            if (ticksSinceTransition >= TRANSITION_QUIET_TICKS) flipsThisBurst = 0;
            if (flipsThisBurst < MAX_BEATS_PER_BURST) transition = next ? +1 : -1;
            flipsThisBurst++;
            ticksSinceTransition = 0;
        }
        powered = next;
        hasTicked = true;
        notifyIfChanged();
        syncIfDue();
        return next;
    }

    /** Spend the configured burst cost; see {@link #spendBurst(int)}. */
    public boolean spendBurst() { return spendBurst(active().burstCost()); }

    /** Spend {@code cost} FE if the buffer holds it. Free when unconfigured or the cost is not positive. */
    public boolean spendBurst(int cost) {
        Settings s = active();
        // Returns before any clamp or energy check, so an unconfigured consumer never spends.
        if (!s.enabled() || cost <= 0) { burstStarved = false; return true; } // unconfigured / no cost ⇒ free
        // Energy is clamped to capacity, so a starved cost always fails the check below; the flag
        // tells callers why.
        burstStarved = cost > s.capacity(); // the cost can never be paid from this buffer
        clampToCapacity();
        // A failed spend takes nothing and runs no callback.
        if (energy < cost) return false;
        energy -= cost;
        return true;
    }

    /**
     * Remove up to {@code amount} of stored FE and return how much was removed.
     *
     * <p>An unconfigured consumer returns {@code amount} whole.
     */
    public int drawDown(int amount) {
        if (amount <= 0) return 0;
        Settings s = active();
        // An unconfigured consumer acts as an endless source and keeps its own energy unchanged.
        if (!s.enabled()) return amount;
        clampToCapacity();
        // Example: holding 30 FE, drawDown(50) returns 30 and empties the buffer.
        int out = Math.min(energy, amount);
        if (out > 0) {
            energy -= out;
            notifyIfChanged();
        }
        return out;
    }

    /** Move as much stored FE as {@code target} accepts into it. */
    public void transferChargeTo(FeConsumer target) {
        if (target == this || energy <= 0) return;
        // A real, not simulated, receive also adds to the target's input accumulator, so the move
        // shows as input on the target's next tick.
        int taken = target.receiveEnergy(energy, false);
        energy -= taken;
        notifyIfChanged();
    }

    // — State queries —

    /** Whether this consumer currently runs (always true when unconfigured). */
    public boolean isPowered() { return !active().enabled() || powered; }

    /** Buffer fill %. */
    public float fillPct() {
        // Capacity below 1 counts as 1, so the division never hits zero; the result stays within 0
        // to 100.
        int cap = Math.max(1, active().capacity());
        return Math.max(0f, Math.min(100f, 100f * energy / cap));
    }

    /** Fill % for the HUD; 100 when unconfigured. */
    public float hudBufferPct() { return active().enabled() ? fillPct() : 100f; }

    /** Whether this device is shown on the HUD. */
    public boolean shouldDisplay() { return true; }

    /** Buffer below {@link #LOW_POWER_PCT}. */
    public boolean isBrownout() {
        Settings s = active();
        // Depends only on fill, so a powered consumer can also be in brownout.
        return s.enabled() && fillPct() < LOW_POWER_PCT;
    }

    /** Unpowered and waiting for the buffer to reach its reboot threshold ({@link Settings#rebootThresholdPct}). */
    public boolean isRecharging() {
        Settings s = active();
        // Only an unpowered consumer can be recharging; once powered, the threshold no longer
        // applies.
        return s.enabled() && !powered && fillPct() < clampedRebootThreshold(s);
    }

    /** Return the pending flip edge and clear it. */
    public int pollTransition() {
        // Each edge is returned once; later polls return 0 until another reported flip.
        int e = transition;
        transition = 0;
        return e;
    }

    // — Snapshot / client mirror —

    /** Point-in-time state, including the active settings. */
    public FePowerSnapshot snapshot() {
        // The snapshot carries the active settings, so a client applying it adopts them as its
        // own.
        Settings s = active();
        return new FePowerSnapshot(s.enabled(), powered, burstStarved, energy, s.capacity(),
                s.idleDrain(), s.activeDrain(), s.burstCost(), clampedRebootThreshold(s), measuredDrain, measuredInput,
                appliedMultiplier, priority, loadShed, lock);
    }

    /** Seed client mirror state from a server snapshot, switching {@link #active} to its settings. */
    public void applyClientSnapshot(FePowerSnapshot snap) {
        // Nothing in this class clears mirrorSettings, so from here on load() ignores NBT.
        mirrorSettings = snap.asSettings();
        energy = snap.energy();
        powered = snap.powered();
        burstStarved = snap.burstStarved();
        measuredDrain = snap.measuredDrain();
        measuredInput = snap.measuredInput();
        appliedMultiplier = snap.loadMultiplier();
        priority = snap.priority();
        loadShed = snap.shed();
        lock = snap.lock();
        hasTicked = true; // powered now comes from the server; no flip is detected client-side
    }

    // — NBT —

    public void save(CompoundTag tag) {
        // Only energy, powered, priority and lock are written; measured values and load shedding
        // are not.
        tag.putInt("FeEnergy", energy);
        tag.putBoolean("FePowered", powered);
        tag.putString("FePriority", priority.name());
        // NONE is stored as an absent tag.
        if (lock != FeLock.NONE) tag.putString("FeLock", lock.name());
    }

    public void load(CompoundTag tag) {
        if (mirrorSettings != null) return; // client mirror: the server's state wins
        // Each key is read only if present, and a missing key keeps the current value; negative
        // energy is raised to 0.
        if (tag.contains("FeEnergy")) energy = Math.max(0, tag.getInt("FeEnergy"));
        if (tag.contains("FePowered")) powered = tag.getBoolean("FePowered");
        if (tag.contains("FePriority")) {
            try {
                priority = FePriority.valueOf(tag.getString("FePriority"));
            } catch (IllegalArgumentException ignore) {
                priority = FePriority.NORMAL;
            }
        }
        if (tag.contains("FeLock")) {
            try {
                lock = FeLock.valueOf(tag.getString("FeLock"));
            } catch (IllegalArgumentException ignored) {
                lock = FeLock.NONE;
            }
        } else {
            // An absent lock means NONE, matching save, which writes no tag for NONE.
            lock = FeLock.NONE;
        }
        // Clamped the way serviceTick keeps them: drain and input at least 0, multiplier at least
        // 1.
        if (tag.contains("FeDrain")) measuredDrain = Math.max(0, tag.getInt("FeDrain"));
        if (tag.contains("FeInput")) measuredInput = Math.max(0, tag.getInt("FeInput"));
        if (tag.contains("FeMult")) appliedMultiplier = Math.max(1f, tag.getFloat("FeMult"));
    }

    // — IEnergyStorage (receive-only) —

    @Override
    public int receiveEnergy(int maxReceive, boolean simulate) {
        // Non-positive requests accept nothing.
        if (maxReceive <= 0) return 0;
        clampToCapacity();
        // Room is counted after clamping, so a shrunken capacity accepts nothing until the buffer
        // is drained below it. Example: capacity 100 holding 80 accepts 20 of a 50 FE offer.
        int room = Math.max(0, active().capacity() - energy);
        int accepted = Math.min(room, maxReceive);
        if (!simulate && accepted > 0) {
            energy += accepted;
            // Accepted FE counts as input on the next serviceTick; simulated offers are never
            // counted.
            inputAccumulator += accepted;
            notifyIfChanged();
        }
        return accepted;
    }

    @Override
    public int extractEnergy(int maxExtract, boolean simulate) {
        return 0; // receive-only
    }

    @Override
    public int getEnergyStored() {
        return energy;
    }

    @Override
    public int getMaxEnergyStored() {
        // A negative capacity reports 0.
        return Math.max(0, active().capacity());
    }

    @Override
    public boolean canExtract() {
        return false;
    }

    @Override
    public boolean canReceive() {
        return true;
    }

    private static int clampedRebootThreshold(Settings settings) {
        // Example: a threshold of 120 becomes 90 and -5 becomes 0, so a reboot never needs more
        // than 90% fill.
        return Math.max(0, Math.min(90, settings.rebootThresholdPct()));
    }

    private void clampToCapacity() {
        int cap = Math.max(0, active().capacity());
        // Only lowers energy; FE above the capacity is discarded.
        if (energy > cap) energy = cap;
    }

    private int currentSignature() {
        Settings s = active();
        // Uses fill percent rather than raw energy, along with settings and control state, so
        // notify and sync react only to these.
        return FePowerSnapshot.signature(s.enabled(), powered, burstStarved, fillPct(), measuredDrain, measuredInput,
                appliedMultiplier, s.capacity(), s.activeDrain(),
                priority.ordinal(), loadShed, lock.ordinal());
    }

    private void notifyIfChanged() {
        // Without a callback, nothing is tracked.
        if (onChanged == null) return;
        int signature = currentSignature();
        // Repeated calls with an unchanged signature run the callback only once.
        if (signature == lastNotifiedSignature) return;
        lastNotifiedSignature = signature;
        onChanged.run();
    }

    /**
     * Server side only: mark the owner changed and push a snapshot when the state signature changed
     * (no closer than MIN_SYNC_GAP_TICKS apart unless a transition is pending) or the heartbeat is due.
     */
    private void syncIfDue() {
        if (owner == null) return;
        Level level = owner.getLevel();
        // Clients and owners without a level never push.
        if (level == null || level.isClientSide()) return;

        // Saturates at the heartbeat; it counts only calls made from serviceTick.
        if (ticksSinceSync < SYNC_HEARTBEAT_TICKS) ticksSinceSync++;
        int signature = currentSignature();
        boolean changed = signature != lastSyncSignature;
        // Example: with no change, the 200th call since the last push sends a heartbeat.
        if (!changed && ticksSinceSync < SYNC_HEARTBEAT_TICKS) return;

        // Only a pending transition bypasses the minimum gap.
        if (changed && transition == 0 && ticksSinceSync < MIN_SYNC_GAP_TICKS) return;

        lastSyncSignature = signature;
        ticksSinceSync = 0;
        // Marking the owner changed lets the level save the new state alongside the push.
        owner.setChanged();
        FePowerSync.push(level, owner.getBlockPos(), snapshot());
    }
}
