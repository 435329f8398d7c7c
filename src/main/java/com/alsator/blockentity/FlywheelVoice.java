/*
 * Constants and static functions turn a battery's stored fraction, rotor state and flywheel count
 * into a hum volume and pitch. One Cues instance per sounding battery turns a stream of per-tick
 * observations into edge-triggered chime and thunk bits. The hum functions are stateless: the
 * caller feeds the result of activity into humVolume and humPitch. Cues must see observations in
 * time order, because it compares each one with the previous observation and with the last thunk
 * time.
 */
package com.alsator.blockentity;

/**
 * Pure, Minecraft-free sound policy for a kinetic battery: the continuous spin hum
 * (volume and pitch) and the one-shot chime and thunk cues.
 */
public final class FlywheelVoice {
    private FlywheelVoice() {}

    /** The rotor RPM a full stored fraction maps to. */
    public static final float STORED_TOP_RPM = 128f;

    /** Below this activity the spin loop is silent. */
    public static final float ACTIVITY_FLOOR = 0.03f;

    /** Continuous hum at the activity floor, and the level it climbs to by full. */
    public static final float HUM_QUIET = 0.10f;
    public static final float HUM_FULL = 0.30f;

    /**
     * Extra hum volume per additional flywheel, up to {@link #CROWD_MAX} extra flywheels:
     * two flywheels read as louder than one, three as louder again.
     */
    public static final float CROWD_STEP = 0.12f;
    public static final int CROWD_MAX = 3;

    /** Spin pitch range, from no activity to full. */
    public static final float PITCH_LOW = 0.75f;
    public static final float PITCH_HIGH = 1.20f;

    /** The peak chime fires once the percent reaches this. */
    public static final float CHIME_AT_PERCENT = 99.5f;

    /**
     * Hysteresis floor for re-arming the peak chime: only a drop below this percent
     * arms the next chime.
     */
    public static final float CHIME_REARM_PERCENT = 95f;

    /** Minimum gap between thunks, in ticks. */
    public static final int THUNK_GAP_TICKS = 200;

    // --- one-shot cue decision ------------------------------------------------------

    /** Edge detector for the one-shot cues; {@link #update} returns a bitfield of them. */
    public static final class Cues {
        /** Nothing to fire this tick. */
        public static final int NONE = 0;
        /** Just reached peak — a one-shot ding, re-armed once the bank drops below the re-arm floor. */
        public static final int CHIME = 1 << 0;
        /**
         * The bank just halted — fires on the edge from "not halted" to "halted", at most
         * once per {@link #THUNK_GAP_TICKS}.
         */
        public static final int THUNK = 1 << 1;

        private boolean primed;        // first observation establishes a baseline, fires nothing
        private boolean chimeArmed;
        private boolean wasHalted;
        /**
         * Half of MIN_VALUE is used so that gameTime minus lastThunk cannot overflow, which lets
         * the first halt pass the gap check.
         */
        private long lastThunk = Long.MIN_VALUE / 2;

        /**
         * Fold one observation into any edges it crossed, returning a bitfield of
         * {@link #CHIME}/{@link #THUNK} to fire.
         *
         * <p>{@code percent} drives the peak chime (hysteresis-floored re-arming, see
         * {@link #CHIME_REARM_PERCENT}); {@code halted} drives the thunk (a plain
         * false→true edge detector, debounced by {@link #THUNK_GAP_TICKS}). The very first
         * observation only records a baseline and fires nothing.
         */
        public int update(float percent, boolean atPeak, boolean halted, long gameTime) {
            if (!primed) {
                primed = true;
                // A battery first seen at or above the re-arm floor starts unarmed, so it cannot
                // chime until it has dropped below 95 percent.
                chimeArmed = percent < CHIME_REARM_PERCENT;
                wasHalted = halted;
                return NONE;
            }
            int out = NONE;

            // Because of the else-if, the arming flag is left unchanged between 95 and 99.5
            // percent, which gives the chime its hysteresis.
            if (percent < CHIME_REARM_PERCENT) chimeArmed = true;   // re-arm: a genuine drop below peak
            else if (chimeArmed && atPeak && percent >= CHIME_AT_PERCENT) {
                chimeArmed = false; out |= CHIME;
            }

            // A halt edge that arrives inside the gap is dropped, not deferred, because wasHalted
            // is updated below either way.
            if (halted && !wasHalted && gameTime - lastThunk >= THUNK_GAP_TICKS) {
                lastThunk = gameTime; out |= THUNK;
            }
            wasHalted = halted;
            return out;
        }
    }

    // --- the continuous hum ---------------------------------------------------------

    /** Surfaced RPM of the rotor for a stored fraction of its cap. */
    public static float rotorRpm(float storedFraction) {
        float f = clamp01(storedFraction);
        // The square root makes RPM rise fast at low charge. Example: a fraction of 0.25 maps to
        // 64 RPM.
        return f <= 0 ? 0 : STORED_TOP_RPM * (float) Math.sqrt(f);
    }

    /**
     * The activity the hum runs on: the stored fraction when there is a dot, otherwise the
     * visual fraction when {@code rotorActive}, else nothing.
     */
    public static float activity(boolean hasDot, boolean rotorActive, float storedFraction, float visualFraction) {
        return hasDot ? clamp01(storedFraction) : rotorActive ? clamp01(visualFraction) : 0;
    }

    /** Steady spin hum, climbing with {@code activity} and with the number of flywheels humming. */
    public static float humVolume(float activity, float distanceAttenuation, int flywheels) {
        if (activity < ACTIVITY_FLOOR || distanceAttenuation <= 0) return 0;
        // Example: activity 0.515 gives a ramp of 0.5 and base 0.1 + 0.2 × 0.707 ≈ 0.241. With
        // three flywheels the crowd factor is 1.24, so the volume is about 0.299 times
        // distanceAttenuation.
        float ramp = (clamp01(activity) - ACTIVITY_FLOOR) / (1f - ACTIVITY_FLOOR);
        float base = HUM_QUIET + (HUM_FULL - HUM_QUIET) * (float) Math.sqrt(ramp);
        // Zero or one flywheel gives a crowd factor of 1. Four or more caps it at 1.36.
        float crowd = 1f + CROWD_STEP * Math.max(0, Math.min(flywheels - 1, CROWD_MAX));
        return base * crowd * distanceAttenuation;
    }

    /** Rises with activity. */
    public static float humPitch(float activity) {
        // Example: activity 0.5 gives a pitch of 0.975.
        return PITCH_LOW + (PITCH_HIGH - PITCH_LOW) * clamp01(activity);
    }

    private static float clamp01(float x) {
        // NaN maps to 0, so a bad fraction silences the hum instead of spreading through the
        // volume and pitch math.
        return Float.isNaN(x) ? 0 : Math.max(0, Math.min(1, x));
    }
}
