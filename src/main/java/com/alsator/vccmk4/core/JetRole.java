/*
 * Names what a thrust line is for. The five motion roles carry a JetMixer.Job. AUTO carries none,
 * and JetMixer.jobOf detects it and asks the geometry instead. THROTTLE, the aux roles and OFF are
 * answered by JetMixer.command before any job is looked up. Roles can be read back from a key,
 * from an ordinal, or from the three-value legacy numbering, and all three fall back to AUTO.
 */
package com.alsator.vccmk4.core;

/**
 * What one line is for. A label, not geometry: the same thruster may face any way the
 * build wants, and the role says which problem it is asked to solve.
 *
 * <p>{@link #AUTO} leaves the job to geometry. It is the default, so a line with
 * nothing configured is judged by the way it faces.</p>
 *
 * <p>{@link #OFF} answers 0 to everything.</p>
 */
public enum JetRole {
    /**
     * AUTO's null job is the signal JetMixer.jobOf uses to fall back to autoJob.
     */
    AUTO("auto", null),

    /** Pushes the way the ship is pushing. */
    PUSH("push", JetMixer.Job.PUSH),

    /** Yaws the ship, whatever way its thruster happens to point. */
    TURN("turn", JetMixer.Job.TURN),

    /** Climbs and drops. */
    LIFT("lift", JetMixer.Job.LIFT),

    /** Slides the ship sideways, without yawing: strafe. */
    SLIDE("slide", JetMixer.Job.SLIDE),

    /** Follows the throttle, forwards as well as in reverse. It never turns. */
    THROTTLE("throttle", null),

    /** Four plain lines, each following one aux channel, and nothing more. */
    AUX_A("aux_a", null),
    AUX_B("aux_b", null),
    AUX_C("aux_c", null),
    AUX_D("aux_d", null),

    OFF("off", null);

    private final String key;
    private final JetMixer.Job job;

    /**
     * The job is null for AUTO, THROTTLE, AUX_A..AUX_D and OFF.
     */
    JetRole(String key, JetMixer.Job job) {
        this.key = key;
        this.job = job;
    }

    public String key() {
        return key;
    }

    /** The motion job a role hands to {@link JetMixer}, or {@code null} when it is not one. */
    public JetMixer.Job job() {
        return job;
    }

    /** The channel a bank of generic lines reads, or {@code null} for any other role. */
    public Control auxControl() {
        // Only the four aux roles answer here. JetMixer.command checks this before it looks at the
        // job.
        return switch (this) {
            case AUX_A -> Control.AUX_A;
            case AUX_B -> Control.AUX_B;
            case AUX_C -> Control.AUX_C;
            case AUX_D -> Control.AUX_D;
            default -> null;
        };
    }

    public static JetRole byOrdinal(int i) {
        JetRole[] all = values();
        // Ordinals follow declaration order, so a constant inserted mid-list shifts every later
        // value. An out-of-range ordinal gives AUTO.
        return i >= 0 && i < all.length ? all[i] : AUTO;
    }

    /** By key; an unknown key falls back to {@link #AUTO}. */
    public static JetRole byKey(String key) {
        // The match is exact and case-sensitive. A null key matches nothing and gives AUTO.
        for (JetRole r : values()) if (r.key.equals(key)) return r;
        return AUTO;
    }

    /** A role from a legacy ordinal: 1 is throttle, 2 is off, anything else auto. */
    public static JetRole fromLegacyOrdinal(int i) {
        // Example: 0 gives AUTO, 1 gives THROTTLE, 2 gives OFF, and 3 or -1 gives AUTO.
        return switch (i) {
            case 1 -> THROTTLE;
            case 2 -> OFF;
            default -> AUTO;
        };
    }
}
