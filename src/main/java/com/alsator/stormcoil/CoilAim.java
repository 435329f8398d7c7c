/*
 * Sequences a coil's scan-and-fire rhythm from ticks the caller passes in. It keeps three things:
 * when the current aim was picked, when the next look is allowed, and which ids are aimed at. Each
 * tick the caller asks step for a Step. After a LOOK it must report with aim or nothing, and after
 * a FIRE with fired. step changes no state, so without that report the same LOOK or FIRE comes
 * back every tick.
 */
package com.alsator.stormcoil;

import java.util.Arrays;
import java.util.function.IntPredicate;

/**
 * The firing rhythm, as data.
 *
 * <p>The cycle is: {@linkplain Step#WAIT wait} for the next scan window,
 * {@linkplain Step#LOOK look} and pick a target, {@linkplain Step#FIRE fire}
 * after a windup -- or, {@linkplain #nothing(long) the nothing branch},
 * simply wait a little and look again. This class only sequences; what each
 * look/fire does stays with the caller. Pure: callers pass the current tick in.
 */
public final class CoilAim {

    /** What a server tick should do with this cycle. */
    public enum Step {
        /** Too early to scan or fire; do nothing. */
        WAIT,
        /** Scan for targets and {@linkplain #aim(long, int[]) start aiming}. */
        LOOK,
        /** Fire at whatever was picked at the last LOOK. */
        FIRE
    }

    /** Ticks to wait before looking again after a look or a firing that hit nothing. */
    public static final int RETRY = 10;
    /** Most ids one aim holds. */
    public static final int MAX = 4;

    /** Server ticks of aim before a zap lands. */
    private static final int WINDUP = 10;

    /** Server ticks from one aim to the next. */
    private static final int CYCLE = 20;

    /** Sentinel for "not aiming". */
    private static final long IDLE = Long.MIN_VALUE;

    /**
     * IDLE while no aim is held; otherwise the tick aim was called with, from which fireAt derives
     * the landing tick.
     */
    private long aimAt = IDLE;
    /**
     * Earliest tick at which a LOOK is returned. It starts at 0, so a fresh instance looks at its
     * first non-negative tick, and it is ignored while an aim is held.
     */
    private long nextLook;
    private int[] ids = new int[0];

    /** @return what this cycle should do at {@code t}, given where it left off last call */
    public Step step(long t) {
        if (aiming()) {
            // Example: an aim picked at tick 100 returns WAIT through 109 and FIRE from 110 until
            // fired is called.
            return t >= fireAt(aimAt) ? Step.FIRE : Step.WAIT;
        }
        return t >= nextLook ? Step.LOOK : Step.WAIT;
    }

    /** This look found something worth shooting at: aim the next zap,
     *      {@link #WINDUP} ticks out, at {@code ids} (capped to {@link #MAX}). */
    public void aim(long t, int[] ids) {
        this.aimAt = t;
        // Copied, so later changes to the caller's array don't reach the aim; of six ids only the
        // first four are kept.
        this.ids = Arrays.copyOf(ids, Math.min(MAX, ids.length));
    }

    /** This look found nothing aimable: don't zap now, look again in
     *      {@link #RETRY}. */
    public void nothing(long t) {
        // Leaves any aim in place and only moves the next look: a nothing at tick 50 means LOOK
        // again from 60.
        this.nextLook = t + RETRY;
    }

    /** This aim's zap landed: clear it, and (if anything was actually struck)
     *      settle the next cycle out; otherwise look again after {@link #RETRY}. */
    public void fired(long t, int hits) {
        this.aimAt = IDLE;
        this.ids = new int[0];
        // With a hit at tick 110 the next look is nextAim(110) = 120, twenty ticks after an aim
        // picked at 100. With no hits it is 110 + RETRY, also 120, because CYCLE minus WINDUP
        // equals RETRY.
        this.nextLook = hits > 0 ? nextAim(t) : t + RETRY;
    }

    /** Forget any aim in progress and start over. */
    public void reset() {
        this.aimAt = IDLE;
        this.ids = new int[0];
        this.nextLook = 0L;
    }

    /** @return whether an aim is currently in progress */
    public boolean aiming() {
        return aimAt != IDLE;
    }

    /** @return when the current aim was picked, or {@link Long#MIN_VALUE}
     *      if not aiming; check {@link #aiming()} first. */
    public long aimAt() {
        return aimAt;
    }

    /** @return what the current aim is on (empty when not aiming) */
    public int[] ids() {
        // A copy, so callers cannot alter the held ids through it.
        return ids.clone();
    }

    /** The tick this aim's zap lands at ({@link #WINDUP} after it was picked).
     *      A pure function of {@code aimAt}, so the client can recompute it. */
    public static long fireAt(long aimAt) {
        return aimAt + WINDUP;
    }

    /** @return the aim's progress from {@code aimAt} to {@code aimAt + WINDUP},
     *      clamped into 0..1; 0 when not aiming */
    public static double progress(double now, long aimAt) {
        if (aimAt == IDLE) {
            return 0;
        }
        // Example: now 105.5 with an aim at 100 gives 0.55. Before aimAt it clamps to 0, and past
        // the windup to 1.
        return Math.max(0, Math.min(1, (now - aimAt) / WINDUP));
    }
    /** The tick the next aim is picked at: {@link #CYCLE} minus {@link #WINDUP}
     *      after {@code now}, so the windup counts toward the cycle. */
    public static long nextAim(long now) {
        return now + CYCLE - WINDUP;
    }

    /** Keeps the ids {@code keep} passes, retaining the input order. */
    public static int[] kept(int[] ids, IntPredicate keep) {
        // An empty input, or one where nothing passes, gives an empty array.
        return Arrays.stream(ids).filter(keep).toArray();
    }
}
