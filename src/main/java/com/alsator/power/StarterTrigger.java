/*
 * Advances a starter through IDLE, CLOSING, FIRING and RELEASING one tick at a time, and reports
 * true only on the tick it leaves IDLE. AUTO starts after 100 consecutive short ticks with a full
 * store, REDSTONE starts on a rising edge while charged, and HOLD never starts and cuts CLOSING or
 * FIRING short. CLOSING lasts 7 ticks, FIRING lasts until the charge runs out or 320 ticks pass,
 * and RELEASING lasts 12 ticks before returning to IDLE.
 */
package com.alsator.power;

/**
 * The state machine that decides when a starter fires: idle, closing, firing, releasing.
 */
public final class StarterTrigger {

    /** How long the supply must stay short before an automatic start. */
    public static final int SUSTAIN_TICKS = 100;

    public static final int CLOSE_TICKS = 7;

    public static final int SWING_TICKS = 5;

    public static final int RELEASE_TICKS = 12;

    public enum Phase { IDLE, CLOSING, FIRING, RELEASING }

    /**
     * What the trigger reads each tick.
     */
    public record Input(StarterMode mode, boolean shortNow, boolean full,
                        boolean hasCharge, boolean redstone, boolean siblingFiring) {}

    private Phase phase = Phase.IDLE;
    private int phaseTick;
    private int shortTicks;
    private boolean lastRedstone;

    /** Advances one tick and returns true on the tick a start is triggered. */
    public boolean tick(Input in) {
        // lastRedstone updates in every phase, so a signal held high through a cycle must drop
        // before it can count as an edge again.
        boolean edge = in.redstone() && !lastRedstone;
        lastRedstone = in.redstone();

        switch (phase) {
            case IDLE -> {
                // While a sibling is firing the short count holds where it is.
                if (in.mode() == StarterMode.AUTO && !in.siblingFiring()) shortTicks = in.shortNow()
                        ? Math.min(SUSTAIN_TICKS, shortTicks + 1) : 0;
                else if (in.mode() != StarterMode.AUTO) shortTicks = 0;
                // Besides the sustained count, the supply must still be short on this very tick
                // and the store full; the count alone is not enough.
                boolean short_ = in.mode() == StarterMode.AUTO && in.full()
                        && !in.siblingFiring() && in.shortNow() && shortTicks >= SUSTAIN_TICKS;
                // A redstone start still needs charge and no firing sibling; an edge refused here
                // is consumed, not queued.
                boolean crank = in.mode() == StarterMode.REDSTONE && edge
                        && in.hasCharge() && !in.siblingFiring();
                if (short_ || crank) {
                    enter(Phase.CLOSING);
                    return true;
                }
            }
            case CLOSING -> {
                // Switching to HOLD while closing skips FIRING and goes straight to RELEASING.
                if (in.mode() == StarterMode.HOLD) enter(Phase.RELEASING);
                else if (++phaseTick >= CLOSE_TICKS) {
                    enter(Phase.FIRING);
                }
            }
            case FIRING -> {
                // Losing charge ends the burst at once, whatever phaseTick has reached.
                if (in.mode() == StarterMode.HOLD || !in.hasCharge()) {
                    enter(Phase.RELEASING);
                } else if (++phaseTick >= 320) {
                    // Longest a firing phase may last.
                    enter(Phase.RELEASING);
                }
            }
            case RELEASING -> {
                if (++phaseTick >= RELEASE_TICKS) {
                    enter(Phase.IDLE);
                }
            }
        }
        return false;
    }

    /**
     * Clearing shortTicks means an AUTO starter must see another full 100 short ticks after each
     * cycle.
     */
    private void enter(Phase next) {
        this.phase = next;
        phaseTick = 0;
        shortTicks = 0;
    }

    /** Sets the last seen redstone level without triggering an edge. */
    public void primeRedstone(boolean level) {
        lastRedstone = level;
    }

    public Phase phase() {
        return phase;
    }

    public int phaseTick() {
        return phaseTick;
    }

    public int shortTicks() {
        return shortTicks;
    }

    public boolean accepting() {
        return phase == Phase.IDLE;
    }

    /** True while closing or firing. */
    public boolean claiming() {
        return phase == Phase.CLOSING || phase == Phase.FIRING;
    }

    /**
     * A null phase becomes IDLE, phaseTicks only has negatives clamped, and shortTicks is held in
     * 0..100.
     */
    public void restore(Phase phase, int phaseTicks, int shortTicks) {
        this.phase = phase == null ? Phase.IDLE : phase;
        this.phaseTick = Math.max(0, phaseTicks);
        this.shortTicks = Math.max(0, Math.min(SUSTAIN_TICKS, shortTicks));
    }
}
