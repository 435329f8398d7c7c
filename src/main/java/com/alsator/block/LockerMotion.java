/*
 * Computes the security locker's unlock and relock animation as pure functions of elapsed ticks.
 * Going forward, the dial winds over ticks 0 to 11; bolts 2, 1 and 0 start at 11, 13 and 15 and
 * take 7 ticks each; and the door swings from 22 to 31, matching UNLOCK_TICKS = 11 + 2·2 + 7 + 9.
 * With reverse set, the door closes over ticks 0 to 9, the bolts reseat from 9, 11 and 13,
 * finishing by 20, and the dial unwinds over 20 to 31. Inputs outside the range clamp to the end
 * poses.
 */
package com.alsator.block;

import net.minecraft.util.Mth;

/**
 * Pure timing for the security locker's unlock animation: the dial winds, three bolts retract
 * one after another, then the door swings open. Times are in ticks over 0..UNLOCK_TICKS; the
 * reverse flag plays the sequence as a relock.
 */
public final class LockerMotion {
    private LockerMotion() {}

    /** Dial wind duration, in ticks. */
    public static final int DIAL_TICKS = 11;
    /** Per-bolt throw duration. */
    public static final int BOLT_TICKS = 7;
    /** The next bolt starts this many ticks after the previous one, so the bolts move one
     *  after another rather than all at once. */
    public static final int BOLT_STAGGER = 2;
    /** Door swing duration. */
    public static final int DOOR_TICKS = 9;
    public static final int BOLTS = 3;
    /** Length of the whole sequence: dial, staggered bolts, then the door swing. */
    public static final int UNLOCK_TICKS = 31;

    /** Door angle when fully open. */
    public static final float DOOR_OPEN_DEG = 100f;
    /** How far the combination dial winds. */
    public static final float DIAL_TURN_DEG = 315f;
    /** Bolt travel when fully thrown. */
    public static final float BOLT_THROW = 1.5f;
    /** Leading-edge offset of the door leaf, reached early in the swing. */
    public static final float LEAF_LEAD = 1.8f;
    /** Share of the swing spent moving the leading edge out before the door rotates. */
    public static final float PLUG_PHASE = 0.3f;

    private static float clamp01(float t) {
        return Mth.clamp(t, 0f, 1f);
    }

    /** Smoothstep on a clamped input. */
    private static float ease(float t) {
        float x = clamp01(t);
        // Smoothstep is 0 at 0, 0.5 at 0.5 and 1 at 1, with zero slope at both ends.
        return x * x * (3f - 2f * x);
    }

    /** Smoothstep whose tail dips back briefly before settling, so arrivals land with weight
     *  instead of gliding in. The result always reaches 1 at the end. */
    private static float seat(float t) {
        float x = clamp01(t);
        float e = ease(x);
        if (x < .78f) return e; // plain ease through the travel
        // u runs 0..1 over the last 22% of travel, and sin(u·π)·(1 - u) is 0 at both ends, so the
        // curve joins plain ease at x = 0.78 and lands on 1; at x = 0.89, u = 0.5 and the value is
        // 0.966 - 0.0275 ≈ 0.939.
        float u = (x - .78f) / .22f;
        return Mth.clamp(e - .055f * Mth.sin(u * Mth.PI) * (1f - u), 0f, 1f);
    }

    private static float mirror(float elapsed, boolean reverse) {
        return reverse ? UNLOCK_TICKS - elapsed : elapsed;
    }

    /** Dial wind angle at the given elapsed tick. */
    public static float dial(float elapsed, boolean reverse) {
        // Reverse unwinds because mirror counts from the end of the sequence; going forward,
        // elapsed 5.5 gives 5.5/11 = 0.5, which eases to 0.5 and yields 157.5 degrees.
        return DIAL_TURN_DEG * ease(mirror(elapsed, reverse) / DIAL_TICKS);
    }

    // Bolts retract in this order (bolt 2 first, bolt 0 last) and reseat in the opposite order.
    private static final int[] ORDER = {2, 1, 0};

    /** Bolt extension at the given elapsed tick. */
    public static float bolt(int b, float elapsed, boolean reverse) {
        // slot is b's position in ORDER, which sets when it starts; a b not found in ORDER keeps
        // slot 0.
        int slot = 0;
        for (int i = 0; i < ORDER.length; i++)
            if (ORDER[i] == b) { slot = i; break; }
        if (reverse)
            return BOLT_THROW * seat((elapsed - (DOOR_TICKS + BOLT_STAGGER * (BOLTS - 1 - slot))) / BOLT_TICKS);
        // Going forward, bolt 2 starts at 11, so at elapsed 14.5 it has eased halfway, (14.5 -
        // 11)/7 = 0.5, and sits at 1.5 · 0.5 = 0.75.
        return BOLT_THROW * (1f - ease((elapsed - (DIAL_TICKS + BOLT_STAGGER * slot)) / BOLT_TICKS));
    }

    /** Door swing progress (0..1), starting once the last bolt has retracted. */
    private static float swing(float elapsed, boolean reverse) {
        // The swing begins at 11 + 4 + 7 = 22 and spans 9 ticks; in reverse, mirror makes it fall
        // from 1 at tick 0 to 0 at tick 9.
        return ease((mirror(elapsed, reverse) - (DIAL_TICKS + BOLT_STAGGER * (BOLTS - 1)) - BOLT_TICKS)
            / DOOR_TICKS);
    }

    /** Leading-edge offset of the door leaf during the first part of the swing. */
    public static float lead(float elapsed, boolean reverse) {
        // Dividing by PLUG_PHASE scales the first 30% of the swing onto 0..1, so the lead reaches
        // LEAF_LEAD by swing 0.3 and stays there.
        return LEAF_LEAD * ease(swing(elapsed, reverse) / PLUG_PHASE);
    }

    /** Door swing angle in degrees at the given elapsed tick, starting after the leading edge
     *  has moved out. */
    public static float door(float elapsed, boolean reverse) {
        float t = swing(elapsed, reverse);
        // Rotation starts only after PLUG_PHASE: at swing 0.65, (0.65 - 0.3)/0.7 = 0.5 eases to
        // 0.5, giving 50 degrees.
        return DOOR_OPEN_DEG * ease((t - PLUG_PHASE) / (1f - PLUG_PHASE));
    }
}
