/*
 * Keeps per-position animation state in a static map, advanced once per call with the time elapsed
 * on a caller-supplied clock. A rising active edge restarts the boot ramp, and the pulse eases
 * toward its target. evictIdle sweeps out positions not advanced recently, and forget drops one
 * position directly.
 */
package com.alsator.holomk3.render;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The per-projector client state the model reads every frame: the power-on boot transient and a smoothed scanner
 * pulse.
 */
@OnlyIn(Dist.CLIENT)
public final class HoloModelCache {
    private HoloModelCache() {}

    /** Seconds the boot transient takes to reach 1 after the projector becomes active. */
    private static final float BOOT_SECONDS = 2.6f;

    /** A projector not advanced for this long is dropped. */
    private static final float IDLE_SECONDS = 12f;

    /** Per-projector animation state. */
    public static final class State {
        /** 0 powering on, 1 fully booted. */
        public float boot;
        /** Smoothed scanner pulse; eases toward its target. */
        public float pulse;
        /**
         * lastSeen drives eviction, lastClock drives the time step, and wasActive detects the
         * power-on edge.
         */
        private boolean wasActive;
        private float lastSeen;
        private float lastClock;
    }

    private static final Map<BlockPos, State> STATE = new HashMap<>();
    private static int evictCounter;

    /**
     * Advances a projector's state by the time elapsed since its last call (clamped to 0.25 s).
     *
     * @param clock a monotonic per-block clock; the boot transient is measured against it
     */
    public static State advance(BlockPos pos, boolean active, float pulseTarget, float clock) {
        // Keys are immutable copies, so a mutable BlockPos passed in cannot change its map entry
        // later.
        State state = STATE.computeIfAbsent(pos.immutable(), a -> new State());
        // A first call (lastClock still 0) steps by 0. Otherwise the step is clamped to 0..0.25:
        // from 10.0 to 10.05 gives 0.05, a jump to 11 gives 0.25, and a clock going backwards
        // gives 0.
        float dt = state.lastClock <= 0 ? 0 : Math.max(0, Math.min(0.25f, clock - state.lastClock));
        state.lastClock = clock;
        state.lastSeen = clock;
        if (active && !state.wasActive) state.boot = 0;
        state.wasActive = active;
        if (!active) {
            state.boot = 0;
        } else if (state.boot < 1f) {
            // Boot rises linearly: a 0.05 step adds 0.05 / 2.6 ≈ 0.019, reaching 1 after 2.6 clock
            // units of activity.
            state.boot = Math.min(1f, state.boot + dt / BOOT_SECONDS);
        }

        // Ease the pulse toward its clamped target, scaled by elapsed time.
        state.pulse += (Math.max(0, Math.min(1, pulseTarget)) - state.pulse) * Math.min(1f, dt * 6f);
        return state;
    }

    /** Drops state for projectors that stopped being advanced. {@code clock} shares the clock space of
     *  {@link #advance}; the sweep runs only every 600 calls. */
    public static void evictIdle(float clock) {
        // Counts calls, not time: the sweep runs on every 600th call.
        if (++evictCounter < 600) return;
        evictCounter = 0;
        Iterator<Map.Entry<BlockPos, State>> it = STATE.entrySet().iterator();
        while (it.hasNext()) {
            // Drops positions whose last advance lies more than 12 clock units before the given
            // clock.
            if (clock - it.next().getValue().lastSeen > IDLE_SECONDS) it.remove();
        }
    }

    public static void forget(BlockPos pos) {
        STATE.remove(pos);
    }
}
