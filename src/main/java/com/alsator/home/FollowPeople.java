/*
 * Tracks occupancy and darkness across calls and returns the light action for each tick, which the
 * caller applies. The first update only records occupancy. Entering a dark room, or darkness
 * falling while occupied, issues ON and sets litByUs. The last person leaving starts a timer, and
 * OFF comes only when litByUs is set and the room has stayed empty for OFF_TICKS.
 */
package com.alsator.home;

/**
 * Pure state machine that lights a room for the people in it: light is
 * switched on when someone walks into a dark room (a lit room is left
 * untouched), and switched off once the room has stayed empty for
 * {@link #OFF_TICKS}.
 *
 * <p>An off only ever undoes an on this machine issued itself; lights it
 * did not turn on are never switched off.
 */
public final class FollowPeople {

    /** Game ticks (30 s) the room must stay empty before the lights go off. */
    public static final int OFF_TICKS = 600;

    /** What the caller should do this tick. */
    public enum Action { NONE, ON, OFF }

    private boolean known;
    private boolean occupied;
    /** Whether this machine turned the lights on. */
    private boolean litByUs;
    /** Whether {@link #emptySince} is being timed. */
    private boolean emptyTiming;
    private long emptySince;
    /** The previous darkness reading. */
    private boolean wasDark;

    /** Update with the room always treated as dark. */
    public Action update(boolean occupied, long gameTime) {
        return update(occupied, gameTime, true);
    }

    /**
     * @param occupied whether anyone is in the room right now
     * @param gameTime current world time (the off delay is measured in ticks)
     * @param dark whether the room currently reads dark
     * @return the on/off to apply, or NONE
     */
    public Action update(boolean occupied, long gameTime, boolean dark) {
        // darkened is true only on a change from lit to dark. wasDark is updated even on the first
        // call, so the next change is still detected.
        boolean darkened = dark && !wasDark;
        wasDark = dark;
        if (!known) {
            // First observation: adopt the current state silently.
            known = true;
            this.occupied = occupied;
            return Action.NONE;
        }
        if (occupied) {
            // Someone present cancels any pending off timer, and the next exit restarts it.
            emptyTiming = false;
            if (!this.occupied) {
                this.occupied = true;
                if (!dark) return Action.NONE; // lit room: left untouched
                litByUs = true;
                return Action.ON;
            }
            // Room got dark while occupied: light it unless already done.
            if (darkened && !litByUs) {
                litByUs = true;
                return Action.ON;
            }
            return Action.NONE;
        }
        if (this.occupied) {
            // Last person out starts the off timer.
            this.occupied = false;
            emptyTiming = true;
            // For example, a room emptied at tick 1000 turns off at the first empty update with
            // gameTime at 1600 or later.
            emptySince = gameTime;
            return Action.NONE;
        }
        // Without litByUs no OFF is ever issued; the timer stays set until someone enters.
        if (emptyTiming && litByUs && gameTime - emptySince >= OFF_TICKS) {
            emptyTiming = false;
            litByUs = false;
            return Action.OFF;
        }
        return Action.NONE;
    }
}
