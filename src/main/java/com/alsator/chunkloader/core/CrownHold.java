/*
 * Tracks a hub's stored energy across ticks. accept adds offered energy up to a headroom cap and
 * counts it as this tick's arrival. step, called once per tick, pays the riders' draw from storage
 * and returns a Verdict to hold, gain one form, release all or stay dark. Draw and ride window
 * come from CrownLaw. A successful acquire and a forced release both restart the cooldown, so no
 * acquire happens within REACQUIRE_TICKS steps after either.
 */
package com.alsator.chunkloader.core;

/**
 * Per-tick math of the hub's battery: energy in, energy out, and the verdict that
 * grants or drops forms. Pure integers, no game state.
 */
public final class CrownHold {

    /** Ticks that must pass after an acquire before another one is allowed. */
    public static final int REACQUIRE_TICKS = 10;

    /** Stored charge. */
    private long stored;

    /** Fill accrued since the last {@link #step}. */
    private long arrived;

    /** Fill of the last completed step. */
    private long lastArrived;

    /** Where the hub sits after the last step. */
    private Phase phase = Phase.DARK;

    /** Ticks since the last acquire, capped at {@link #REACQUIRE_TICKS}. */
    private int sinceAcquire = REACQUIRE_TICKS;

    /** Stored charge. */
    public long stored() { return stored; }

    /** Where the hub sits after the last step. */
    public Phase phase() { return phase; }

    /** Fill accrued during the last completed step. */
    public long lastArrived() { return lastArrived; }

    /** Headroom left below {@code fePerTick} plus a non-negative {@code posture}. */
    public long room(long fePerTick, long posture) {
        // For example, fePerTick 1000, posture 500 and stored 1200 leave a room of 300. A negative
        // posture counts as 0, and storage above the cap gives 0 rather than a negative room.
        return Math.max(0, (fePerTick + Math.max(0, posture)) - stored);
    }

    /** Take an offered amount; returns what fit. Only {@link #step} takes energy out. */
    public long accept(long amount, long fePerTick, long posture) {
        long in = Math.min(Math.max(0, amount), room(fePerTick, posture));
        if (in > 0) {
            stored += in;
            arrived += in;
        }
        return in;
    }

    /**
     * Advance the battery — called once per tick. Pays the draw of the current
     * riders, releases everything when the charge cannot cover it, and acquires one
     * more form when the charge can carry it for the law's ride window.
     */
    public Verdict step(int riders, int maxForm, CrownLaw law, boolean board) {
        // The arrival counter is cleared before any early return, so energy accepted during a tick
        // is credited to that step only.
        long fed = arrived;
        arrived = 0;
        lastArrived = fed;

        // Incremented before the checks, so the tenth step after an acquire or release is the
        // first that may acquire again.
        if (sinceAcquire < REACQUIRE_TICKS) sinceAcquire++;

        // No board: go dark and release whatever is held.
        if (!board) {
            phase = Phase.DARK;
            // Stored charge is kept when the board is missing; only the phase changes.
            return riders > 0 ? Verdict.RELEASE_ALL : Verdict.STAY_DARK;
        }

        if (riders > 0) {
            long need = law.totalDraw(riders);
            // Not enough charge for this tick's draw: release everything.
            if (stored < need) {
                phase = Phase.DARK;
                // Restarting the cooldown keeps readyFor from acquiring again during the next
                // REACQUIRE_TICKS steps.
                sinceAcquire = 0;
                return Verdict.RELEASE_ALL;
            }
            stored -= need;
            // FED when this tick's fill covered the draw, RIDING when stored charge did.
            phase = fed >= need ? Phase.FED : Phase.RIDING;
            // Gaining needs the next form's draw for the whole ride window, not just this tick.
            return riders < maxForm && readyFor(riders + 1, law)
                    ? Verdict.ACQUIRE : Verdict.HOLD;
        }
        phase = Phase.DARK;
        // With no riders nothing is drawn, so storage only grows. The first form comes once
        // storage reaches rideTicks × totalDraw(1), which is 100 × 1024 = 102,400 under DEFAULT.
        return maxForm > 0 && readyFor(1, law) ? Verdict.ACQUIRE : Verdict.STAY_DARK;
    }

    /** The charge carries {@code riders} for the ride window and the acquire cooldown has passed. */
    private boolean readyFor(int riders, CrownLaw law) {
        // A true result also starts the cooldown, so it must only be called where the acquire will
        // actually be returned.
        if (sinceAcquire >= REACQUIRE_TICKS
                && stored >= law.rideTicks() * law.totalDraw(riders)) {
            sinceAcquire = 0;
            return true;
        }
        return false;
    }

    /** Ticks the stored charge carries a draw of {@code perTick}. */
    public long rideThroughTicks(long perTick) {
        // Integer division floors: stored 2500 at a draw of 1000 per tick gives 2. A zero or
        // negative draw gives 0.
        return perTick <= 0 ? 0 : stored / perTick;
    }

    /** Restore after load; the charge and phase are kept, the counters start fresh. */
    public void restore(long stored, Phase phase) {
        this.stored = Math.max(0, stored);
        this.phase = phase != null ? phase : Phase.DARK;
        this.arrived = 0;
        this.lastArrived = 0;
        // The cooldown starts as already elapsed, so a restored hub may acquire on its first step.
        this.sinceAcquire = REACQUIRE_TICKS;
    }

    /**
     * Where the hub is after a step. {@code FED}: this tick's fill covered the draw;
     * {@code RIDING}: stored charge covered it.
     */
    public enum Phase {
        DARK,
        FED,
        RIDING;

        public static Phase of(int wire) {
            Phase[] all = Phase.values();
            // An out-of-range ordinal decodes to DARK.
            return wire < 0 || wire >= all.length ? DARK : all[wire];
        }
    }

    /** What the hub should do with its forms after a step. */
    public enum Verdict {
        STAY_DARK,
        HOLD,
        ACQUIRE,
        RELEASE_ALL
    }
}
