/*
 * Maps each whole-rig steering preset to an array of axle roles sized to the current axle count,
 * and maps role arrays back to a preset. roles builds the array. matching compares a rig's roles
 * with each preset's roles to name the preset in force. proposal picks a starting preset for a
 * fresh build. Presets are looked up by key or ordinal, with FRONT as the ordinal fallback.
 */
package com.alsator.vccmk4.core;

import java.util.Arrays;
import java.util.List;

/**
 * Full-rig presets that set every axle's steering role at once. Roles are
 * derived from the live axle count.
 */
public enum SteerPreset {
    FRONT("front"),
    TWIN_FRONT("twin_front"),
    FRONT_REAR("front_rear"),
    ALL("all"),
    CRAB("crab"),
    SKID("skid"),
    CUSTOM("custom"),
    REAR("rear"),
    NONE("none");

    /** Every mode worth naming on a button: {@link #CUSTOM} is reported, not offered. */
    public static final List<SteerPreset> DISPLAY = List.of(
            FRONT, REAR, TWIN_FRONT, FRONT_REAR, ALL, CRAB, SKID, NONE);

    private final String key;

    SteerPreset(String key) {
        this.key = key;
    }

    public String key() {
        return key;
    }

    public static SteerPreset byOrdinal(int ordinal) {
        SteerPreset[] all = values();
        return ordinal >= 0 && ordinal < all.length ? all[ordinal] : FRONT;
    }

    /** The axle roles this mode induces on a rig of {@code axles} bodies. */
    public AxleRole[] roles(int axles) {
        // A negative count gives an empty array, which every preset leaves empty.
        int count = Math.max(0, axles);
        AxleRole[] roles = new AxleRole[count];
        Arrays.fill(roles, AxleRole.FIXED);
        if (count == 0) return roles;

        switch (this) {
            // CUSTOM has no roles of its own, so it gives the same roles as FRONT.
            case FRONT, CUSTOM -> roles[0] = AxleRole.STEER;
            case REAR -> roles[count - 1] = AxleRole.STEER;
            case TWIN_FRONT -> {
                roles[0] = AxleRole.STEER;
                // With fewer than three axles only the first one steers, so on two axles
                // TWIN_FRONT gives the same roles as FRONT.
                if (count >= 3) roles[1] = AxleRole.STEER;
            }
            case FRONT_REAR -> {
                roles[0] = AxleRole.STEER;
                // On a single axle both indices are 0, which gives the same one-steer array as
                // FRONT and REAR.
                roles[count - 1] = AxleRole.STEER;
            }
            // CRAB gives the same roles as ALL, and SKID the same as NONE, so matching can only
            // tell them apart by the previous preset.
            case ALL, CRAB -> Arrays.fill(roles, AxleRole.STEER);
            // Every axle stays fixed.
            case SKID, NONE -> {
            }
        }
        return roles;
    }

    /** The preset whose induced roles reproduce {@code roles}. */
    public static SteerPreset matching(AxleRole[] roles, SteerPreset previous) {
        if (roles == null) return previous;
        // CRAB and SKID share their roles with other presets, so they are kept
        // only while they are already the selected preset.
        if ((previous == CRAB || previous == SKID)
                && Arrays.equals(previous.roles(roles.length), roles)) {
            return previous;
        }
        // Order settles ties. On one axle, FRONT, REAR, TWIN_FRONT, FRONT_REAR and ALL all give a
        // single STEER, and FRONT wins. An empty array also matches FRONT first.
        SteerPreset[] concrete = {FRONT, REAR, TWIN_FRONT, FRONT_REAR, ALL, NONE};
        for (SteerPreset candidate : concrete) {
            if (Arrays.equals(candidate.roles(roles.length), roles)) return candidate;
        }
        // No preset produces these roles: the rig has been set by hand.
        return CUSTOM;
    }

    /**
     * The preset a fresh build proposes. Applying still waits for a press.
     *
     * @param fixed   no axle should steer.
     * @param canSkid the rig can be skid-steered.
     */
    public static SteerPreset proposal(int axles, boolean fixed, boolean canSkid) {
        if (fixed) return NONE;
        if (canSkid && axles >= SKID_FROM_AXLES) return SKID;
        // A fixed rig is checked first, then skid, then axle count. So a skid-capable rig with
        // four axles proposes SKID rather than TWIN_FRONT, and three axles without skid give
        // FRONT.
        return axles >= TWIN_FRONT_FROM_AXLES ? TWIN_FRONT : FRONT;
    }

    /** Axle count from which a fresh build proposes {@link #TWIN_FRONT}. */
    public static final int TWIN_FRONT_FROM_AXLES = 4;

    /** Axle count from which a fresh build may propose {@link #SKID}. */
    public static final int SKID_FROM_AXLES = 3;

}
