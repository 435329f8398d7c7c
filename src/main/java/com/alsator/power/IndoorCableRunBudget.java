/*
 * Caps indoor-run flow separately in each direction per game tick. Throttled wraps a storage: it
 * reads the game time from its clock, asks the budget what is left, passes the smaller amount to
 * the inner storage, and debits the budget by what moved. The counters belong to the budget, so
 * every wrapper sharing one budget shares its per-tick allowance.
 */
package com.alsator.power;

import java.util.function.LongSupplier;

import net.minecraft.world.level.Level;
import net.neoforged.neoforge.energy.IEnergyStorage;

/**
 * Per-direction flow limiter for indoor-cable runs. Intake and outflow each get the run's rate
 * per tick and are debited independently; both counters reset lazily when the tick changes.
 *
 * <p>The remaining capacity is debited by what actually moved, not by what was asked for.
 */
public final class IndoorCableRunBudget {

    /** Fixed ceiling per direction per tick. */
    private final int ratePerTick;

    /** Tick the counters refer to + remaining capacity for each direction; lazily reset on a new tick. */
    private long tick = Long.MIN_VALUE;
    private int intakeLeft;
    private int outflowLeft;

    public IndoorCableRunBudget(int rate) {
        // Negative rates become zero, which blocks both directions.
        this.ratePerTick = Math.max(0, rate);
    }

    /** Actual run rate per direction per tick (FE). */
    public int ratePerTick() {
        return ratePerTick;
    }

    private void roll(long now) {
        // The first call in a new tick refills both directions, and later calls with the same tick
        // leave them as they are; the starting tick value means the very first call always
        // refills.
        if (now != tick) {
            tick = now;
            intakeLeft = ratePerTick;
            outflowLeft = ratePerTick;
        }
    }

    /** Capacity left for the INPUT direction in the current tick. */
    public int intakeRemaining(long now) {
        roll(now);
        return intakeLeft;
    }

    /** Capacity left for the OUTPUT direction in the current tick. */
    public int outflowRemaining(long now) {
        roll(now);
        return outflowLeft;
    }

    /** Debits the intake direction by what actually moved.*/
    public void spendIntake(long now, int moved) {
        // Zero or negative amounts leave the counter untouched, and the debit floors at zero.
        // Reading through intakeRemaining rolls first, so a spend stamped with a new tick debits
        // that tick's fresh allowance.
        if (moved > 0) {
            intakeLeft = Math.max(0, intakeRemaining(now) - moved);
        }
    }

    /** Debits the outflow direction by what actually moved.*/
    public void spendOutflow(long now, int moved) {
        // Works like spendIntake, but on the outflow counter.
        if (moved > 0) {
            outflowLeft = Math.max(0, outflowRemaining(now) - moved);
        }
    }

    /**
     * Wraps an {@link IEnergyStorage} so each direction is capped per tick: energy received into the
     * inner storage is limited by the outflow budget, energy extracted from it by the intake budget.
     * Each transfer moves {@code min(request, remaining)} and the budget is debited by the amount
     * actually moved; simulated transfers debit nothing.
     */
    public record Throttled(IEnergyStorage inner, IndoorCableRunBudget budget, LongSupplier clock)
            implements IEnergyStorage {

        public static Throttled of(IEnergyStorage inner, IndoorCableRunBudget budget, Level level) {
            // Uses the level's game time, so all wrappers in one level agree on the current tick.
            return new Throttled(inner, budget, level::getGameTime);
        }

        /** Returns 0 once the outflow budget is exhausted for this tick.*/
        @Override
        public int receiveEnergy(int toReceive, boolean simulate) {
            long now = clock.getAsLong();
            // Example with rate 13: a request for 20 is passed on as 13; if the inner storage
            // takes 10, 3 remain, and a later request in the same tick is cut to 3.
            int moved = inner.receiveEnergy(Math.min(toReceive, budget.outflowRemaining(now)), simulate);
            // Simulated receives still see the capped amount but leave the budget alone.
            if (!simulate) budget.spendOutflow(now, moved);
            return moved;
        }

        /**
         * Returns 0 once the intake budget is exhausted for this tick.
         */
        @Override
        public int extractEnergy(int toExtract, boolean simulate) {
            long now = clock.getAsLong();
            // Extraction draws on the intake counter, mirroring receiveEnergy.
            int moved = inner.extractEnergy(Math.min(toExtract, budget.intakeRemaining(now)), simulate);
            if (!simulate) budget.spendIntake(now, moved);
            return moved;
        }

        @Override
        public int getEnergyStored() {
            // Stored and capacity figures pass straight through without throttling.
            return inner.getEnergyStored();
        }

        @Override
        public int getMaxEnergyStored() {
            return inner.getMaxEnergyStored();
        }

        @Override
        public boolean canExtract() {
            return inner.canExtract();
        }

        @Override
        public boolean canReceive() {
            return inner.canReceive();
        }
    }
}
