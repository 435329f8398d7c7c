/*
 * Remembers the tick of the last observed movement and reports a stall when the quiet time is at
 * least the selected window but still short of IDLE_AFTER_TICKS. Long.MIN_VALUE marks that nothing
 * has moved yet, which suppresses both the stall and the quiet count. lastMovement and restore let
 * that single value be saved and reloaded.
 */
package com.alsator.inventory.core;

/**
 * Notices when movement stops: a stall is reported once the selected window
 * has passed without movement, until {@link #IDLE_AFTER_TICKS}, after which
 * the quiet is taken as idle rather than a stall.
 */
public final class StallDetector {
    /** Selectable stall windows, in ticks. */
    public static final int[] STALL_TICKS = {600, 1200, 6000, 1000};
    /** Default index into {@link #STALL_TICKS}. */
    public static final int DEFAULT_INDEX = 1;
    /** After this long with no movement, assume idle rather than stalled. */
    public static final long IDLE_AFTER_TICKS = 24000L;

    private long lastMovement = Long.MIN_VALUE;
    /** Index into {@link #STALL_TICKS}; floor-mod'd so any index is valid. */
    private int stallIndex = DEFAULT_INDEX;

    public static int ticksFor(int index) {
        // floorMod also maps negative indexes: -1 gives the last entry.
        return STALL_TICKS[Math.floorMod(index, STALL_TICKS.length)];
    }

    /** Select the stall window. */
    public void setStallIndex(int index) {
        stallIndex = Math.floorMod(index, STALL_TICKS.length);
    }

    public int stallIndex() {
        return stallIndex;
    }

    public void observe(long now, boolean moved) {
        // Calls without movement leave the timestamp alone, so quiet time runs from the last call
        // that reported movement.
        if (moved) lastMovement = now;
    }

    /** @return whether the stall warning should show at this time. */
    public boolean stalled(long now) {
        if (lastMovement == Long.MIN_VALUE) return false;
        long quiet = now - lastMovement;
        // Example with index 1 (1200 ticks): quiet times from 1200 through 23999 are a stall, and
        // 24000 or more is idle.
        return quiet >= ticksFor(stallIndex) && quiet < IDLE_AFTER_TICKS;
    }

    /** Ticks since the last observed movement, or -1 if nothing has arrived yet. */
    public long quietTicks(long now) {
        // Clamped at 0, so a now earlier than the last movement never reads negative.
        return lastMovement == Long.MIN_VALUE ? -1 : Math.max(0, now - lastMovement);
    }

    public void reset() {
        // The selected stall window survives a reset.
        lastMovement = Long.MIN_VALUE;
    }

    public long lastMovement() {
        return lastMovement;
    }

    public void restore(long lastMovement) {
        this.lastMovement = lastMovement;
    }
}
