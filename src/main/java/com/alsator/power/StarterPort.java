/*
 * Models a starter's energy store, with two face views that share one state. Per-tick counters are
 * rolled lazily whenever a call sees the clock move. While idle, the store charges up to a fixed
 * budget per tick, gated per face. While firing, it discharges only up to the capacitor allowance
 * for the time since the burst began, and whatever allowance a tick leaves unused is dissipated
 * from storage when the next tick rolls or the burst ends. onChanged runs after every real change
 * to the stored amount, and the asked and got figures record each tick's demand against what was
 * accepted.
 */
package com.alsator.power;

import java.util.function.LongSupplier;

import net.neoforged.neoforge.energy.IEnergyStorage;

/**
 * A starter's energy store: it charges while not firing and discharges at the capacitor's allowance while
 * firing, with per-tick limits and a per-face charge gate.
 */
public final class StarterPort implements IEnergyStorage {
    /**
     * Supplies the current tick; a value different from the tick field triggers a roll.
     */
    private final LongSupplier clock;
    private final Runnable onChanged;

    private int stored;
    private boolean firing;
    /**
     * The tick the current state began; while firing, the time elapsed since it chooses the
     * allowance.
     */
    private long firingSince;

    /** What the store can hold. */
    private static final int CAPACITY = 10485760;

    /** What the store may take in one tick. */
    private static final int TICK_BUDGET = 3072;

    /** The tick the per-tick counters belong to; {@link Long#MIN_VALUE} before the first roll. */
    private long tick = Long.MIN_VALUE;
    /**
     * The discharge still allowed this tick; burn dissipates whatever of it is left.
     */
    private int outLeft;
    /**
     * The charge still allowed this tick, reset to 3072 on each roll.
     */
    private int inLeft;
    /**
     * Net movement: charging adds and discharging subtracts.
     */
    private int movedThisTick;
    private long dissipatedThisBurst;
    /**
     * The amount of the most recent burn, including zero.
     */
    private int lastDissipated;

    /** The two faces a port exposes. */
    public static final int GLAND = 0;
    public static final int LUG = 1;

    private static final int CHANNELS = 2;
    /**
     * Both faces start closed, because booleans default to false, so nothing charges until
     * setChargeOpen is called.
     */
    private final boolean[] chargeOpen = new boolean[CHANNELS];

    /** What was asked for and what was received, in the tick {@code askTick}. */
    private long askTick = Long.MIN_VALUE;
    private int asked;
    private int got;

    /**
     * Receiving uses only this face's gate; every other call goes to the port unchanged.
     */
    private final class Face implements View {
        private final int face;

        private Face(int face) {
            this.face = face;
        }

        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            return StarterPort.this.receive(chargeOpen[face], maxReceive, simulate);
        }

        @Override
        public int extractEnergy(int maxExtract, boolean simulate) {
            return StarterPort.this.extractEnergy(maxExtract, simulate);
        }

        @Override
        public int getEnergyStored() {
            return StarterPort.this.getEnergyStored();
        }

        @Override
        public int getMaxEnergyStored() {
            return StarterPort.this.getMaxEnergyStored();
        }

        @Override
        public boolean canExtract() {
            return StarterPort.this.canExtract();
        }

        @Override
        public boolean canReceive() {
            return StarterPort.this.canReceive();
        }
    }

    /**
     * Indexed by GLAND and LUG, so face() with any other channel throws
     * ArrayIndexOutOfBoundsException.
     */
    private final IEnergyStorage[] faces =
            { new Face(GLAND), new Face(LUG) };

    public StarterPort(LongSupplier clock, Runnable onChanged) {
        this.clock = clock;
        this.onChanged = onChanged;
    }

    /**
     * Starts or stops firing. Leaving a burst dissipates what the last tick's allowance left unused;
     * starting one resets the burst's dissipation total.
     */
    public void setFiring(boolean firing, long at) {
        // This is a no-op only when both the flag and the start tick match; the same flag with a
        // new tick restarts the burst clock.
        if (this.firing == firing && this.firingSince == at) return;
        // The leftover allowance of a burst is dissipated before the flag changes. This is skipped
        // when no roll happened since the last state change, because then outLeft belongs to no
        // tick of this burst.
        if (this.firing && tick != Long.MIN_VALUE) burn();
        if (firing) dissipatedThisBurst = 0;
        this.firing = firing;
        this.firingSince = at;
        // Forces the next call to recompute the counters under the new state, and it cannot burn
        // again because tick is back to MIN_VALUE.
        this.tick = Long.MIN_VALUE;
    }

    /** Whether the given face accepts charge. */
    public void setChargeOpen(int channel, boolean open) {
        // A channel outside 0..1 throws ArrayIndexOutOfBoundsException.
        chargeOpen[channel] = open;
    }

    /** Sets both faces at once. */
    public void setChargeOpen(boolean open) {
        chargeOpen[GLAND] = open;
        chargeOpen[LUG] = open;
    }

    /** The storage seen through one face. */
    public IEnergyStorage face(int channel) {
        return faces[channel];
    }

    /** A face of the port, exposed as an energy storage. */
    public interface View extends IEnergyStorage {}

    /**
     * {@link #chargeGate(boolean, boolean, boolean, boolean, boolean)} without forcing.
     */
    public static boolean chargeGate(boolean gated, boolean paired, boolean blocked, boolean vetoed) {
        return chargeGate(gated, paired, blocked, vetoed, false);
    }

    /**
     * Whether charging may proceed: always when not gated; never when paired and blocked; always when
     * paired and forced; otherwise only when not vetoed.
     */
    public static boolean chargeGate(boolean gated, boolean paired,
                                     boolean blocked, boolean vetoed, boolean forced) {
        // For example, gated, paired, not blocked, forced and vetoed gives true, while gated,
        // unpaired, forced and vetoed gives false, because forcing only counts when paired.
        if (!gated) return true;
        if (paired && blocked) return false;
        if (paired && forced) return true;
        return !vetoed;
    }

    /**
     * Whether the feed is short: always when forced, otherwise when what was provided exceeds what was
     * served to users and upkeep.
     */
    public static boolean feedShort(int provided, int usersServed, int upkeepServed, boolean feedForced) {
        if (feedForced) return true;
        // The subtraction is done in long so that large served figures cannot wrap around, and
        // negative served figures count as zero; for example, provided 100, users 60 and upkeep 30
        // leave 10, so this returns true.
        return (long) provided - Math.max(0, usersServed) - Math.max(0, upkeepServed) > 0;
    }

    /**
     * Whether a managed view that draws in bursts has demand left unserved.
     */
    public static boolean managedShort(FeManagerView view) {
        // A null view gives false.
        return view != null && view.drawsBursts() && view.unserved() > 0;
    }

    public boolean firing() {
        return firing;
    }

    public int stored() {
        return stored;
    }

    public void setStored(int amount) {
        // Clamped to 0..10485760, so -5 stores 0.
        this.stored = Math.max(0, Math.min(getMaxEnergyStored(), amount));
    }

    /** Net FE moved this tick, or zero when the counters belong to an earlier tick. */
    public int movedThisTick() {
        return clock.getAsLong() == tick ? movedThisTick : 0;
    }

    public int unservedAtLastSolve() {
        // Both figures are from the last tick receive was called, not necessarily the current one;
        // for example, asked 500 and got 300 give 200.
        return Math.max(0, asked - got);
    }

    /** What may still be discharged this tick. */
    public int allowanceLeft() {
        // Rolling first makes sure the answer belongs to the current tick, not to a tick that has
        // passed.
        roll();
        return outLeft;
    }

    /** What has been dissipated in the current burst. */
    public long dissipatedThisBurst() {
        return dissipatedThisBurst;
    }

    public int lastDissipated() {
        return lastDissipated;
    }

    /**
     * Rolls the per-tick counters to the current tick without moving any energy.
     */
    public void settle() {
        roll();
    }

    /** Dissipates whatever of the allowance is left unused, up to what is stored. */
    private void burn() {
        // Limited by the stored amount, so a store nearly empty at the end of a burst loses only
        // what it has.
        int drop = Math.max(0, Math.min(outLeft, stored));
        stored -= drop;
        outLeft = 0;
        lastDissipated = drop;
        dissipatedThisBurst += drop;
        if (drop > 0) onChanged.run();
    }

    private void roll() {
        long now = clock.getAsLong();
        // Rolls at most once per tick, however many calls arrive.
        if (now == tick) return;

        // The previous tick's unused allowance is dissipated before the new one is computed.
        if (firing && tick != Long.MIN_VALUE) burn();
        tick = now;

        if (firing) {
            long elapsed = now - firingSince;
            // Elapsed time is capped at Integer.MAX_VALUE before narrowing so a very old start
            // time cannot wrap negative; a burst whose start time equals now gets the allowance
            // for 0.
            outLeft = CapacitorDischarge.allowanceAt(elapsed > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) elapsed);
        } else {
            outLeft = 0;
        }
        inLeft = TICK_BUDGET;
        movedThisTick = 0;
    }

    @Override
    public int receiveEnergy(int maxReceive, boolean simulate) {
        // Receiving through the port itself, not a face, succeeds while either face is open.
        return receive(chargeOpen[GLAND] || chargeOpen[LUG], maxReceive, simulate);
    }

    private int receive(boolean open, int maxReceive, boolean simulate) {
        roll();
        // asked/got are per-tick figures.
        if (askTick != tick) {
            askTick = tick;
            this.asked = 0;
            this.got = 0;
        }
        // The per-tick reset above runs before this refusal, so a refused call still starts the
        // new tick's figures at zero.
        if (firing || !open || maxReceive <= 0) return 0;

        int headroom = getMaxEnergyStored() - stored;
        // For example, offering 5000 with plenty of room accepts 3072, and a second offer in the
        // same tick accepts 0 because inLeft is exhausted.
        int accepted = Math.max(0, Math.min(maxReceive, Math.min(inLeft, headroom)));
        if (simulate) {
            // A simulated offer records the largest single amount that could be accepted as demand
            // without moving energy, and asked never drops below got.
            asked = Math.max(this.asked, accepted);
        } else if (accepted > 0) {
            stored += accepted;
            inLeft -= accepted;
            movedThisTick += accepted;
            got += accepted;
            asked = Math.max(this.asked, got);
            onChanged.run();
        }
        return accepted;
    }

    @Override
    public int extractEnergy(int maxExtract, boolean simulate) {
        // Checked before rolling, so an extraction attempt while idle leaves the counters
        // untouched.
        if (!firing || maxExtract <= 0) return 0;
        roll();
        int out = Math.min(maxExtract, Math.min(outLeft, stored));
        if (out > 0 && !simulate) {
            stored -= out;
            outLeft -= out;
            // Subtracted from the net figure, so a tick of discharging reads as negative.
            movedThisTick -= out;
            onChanged.run();
        }
        return Math.max(0, out);
    }

    @Override
    public int getEnergyStored() {
        return stored;
    }

    @Override
    public int getMaxEnergyStored() {
        return CAPACITY;
    }

    @Override
    public boolean canExtract() {
        return firing;
    }

    @Override
    public boolean canReceive() {
        // Charging and discharging are exclusive, because both follow the firing flag.
        return !firing;
    }
}
