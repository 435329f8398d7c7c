/*
 * Classifies a gun into one of a fixed set of states, each carrying the lamp colour it shows.
 * Callers fill an Inputs record and of walks its checks in priority order, returning at the first
 * that matches; faultAxis runs of again on the same inputs to decide which axis a drive or
 * rotation fault names. byOrdinal turns a stored ordinal back into a state, and key gives a
 * lowercase name that does not depend on the default locale. The int constants are codes for
 * modes, axes and the reasons shown beside EMPTY, LOADING and UNSAFE.
 */
package com.alsator.battle.core;

import java.util.Locale;

public enum GunState {

    /**
     * Declaration order fixes each ordinal, so inserting or reordering constants changes which
     * state byOrdinal returns for a number stored earlier.
     */
    DOWN(HeaderStatus.Lamp.RED),
    NOT_ASSEMBLED(HeaderStatus.Lamp.RED),
    HOLD(HeaderStatus.Lamp.GREY),
    NO_POWER(HeaderStatus.Lamp.GREY),
    HAND_AIMED(HeaderStatus.Lamp.RED),
    NO_YAW_DRIVE(HeaderStatus.Lamp.RED),
    NO_PITCH_DRIVE(HeaderStatus.Lamp.RED),
    NO_ROTATION(HeaderStatus.Lamp.RED),
    HELD_ELSEWHERE(HeaderStatus.Lamp.RED),
    OVERSTRESSED(HeaderStatus.Lamp.RED),
    AIM_FAULT(HeaderStatus.Lamp.RED),
    IDLE(HeaderStatus.Lamp.GREY),
    OUT_OF_RANGE(HeaderStatus.Lamp.AMBER),
    OUT_OF_ARC(HeaderStatus.Lamp.AMBER),
    OFF_BORE(HeaderStatus.Lamp.AMBER),
    SLEWING(HeaderStatus.Lamp.AMBER),
    BLOCKED(HeaderStatus.Lamp.AMBER),
    EMPTY(HeaderStatus.Lamp.RED),
    LOADING(HeaderStatus.Lamp.AMBER),
    SAFE(HeaderStatus.Lamp.AMBER),
    READY(HeaderStatus.Lamp.GREEN),
    FIRING(HeaderStatus.Lamp.GREEN),
    UNSAFE(HeaderStatus.Lamp.RED);

    /**
     * Compared against Inputs.mode; of tests only MODE_HOLD and MODE_FIRE, so MODE_TRACK or any
     * other value behaves as a non-hold mode without the weapons-free gate.
     */
    public static final int MODE_HOLD = 0;
    public static final int MODE_TRACK = 1;
    public static final int MODE_FIRE = 2;

    /**
     * Axis codes returned by faultAxis.
     */
    public static final int AXIS_YAW = 0;
    public static final int AXIS_PITCH = 1;

    // Reasons shown for EMPTY.
    public static final int EMPTY_AUTO = 0;
    public static final int EMPTY_BIG = 1;
    public static final int EMPTY_DRY = 2;
    public static final int EMPTY_NO_CHARGE = 3;
    public static final int EMPTY_NO_SHELL = 4;
    public static final int EMPTY_DEAD_CHARGE = 5;
    public static final int EMPTY_STUCK_SHELL = 6;
    public static final int EMPTY_DROP_MORTAR = 7;
    // Reasons shown for LOADING.
    public static final int LOADING_STROKE = 0;
    public static final int LOADING_BREECH = 1;
    public static final int LOADING_SETTLE = 2;

    // Reasons shown for UNSAFE.
    public static final int UNSAFE_OVERLOAD = 0;
    public static final int UNSAFE_BARREL = 1;
    public static final int UNSAFE_ORDER = 2;
    public static final int UNSAFE_OBSTRUCTED = 3;
    public static final int UNSAFE_SHELL = 4;
    public static final int UNSAFE_UNDERCHARGED = 5;
    public static final int UNSAFE_UNREADABLE = 6;

    /**
     * Cached once because values() builds a fresh array copy on every call.
     */
    private static final GunState[] VALUES = values();

    private final HeaderStatus.Lamp lamp;

    GunState(HeaderStatus.Lamp lamp) {
        this.lamp = lamp;
    }

    public HeaderStatus.Lamp lamp() {
        return this.lamp;
    }

    public String key() {
        // Locale.ROOT keeps the lowercase name the same under locales with special casing rules,
        // such as the Turkish dotted and dotless i.
        return this.name().toLowerCase(Locale.ROOT);
    }

    public static GunState byOrdinal(int ordinal) {
        // Any ordinal outside 0..22 yields IDLE instead of throwing; for example, both
        // byOrdinal(-1) and byOrdinal(23) return IDLE.
        return ordinal >= 0 && ordinal < VALUES.length ? VALUES[ordinal] : IDLE;
    }

    // Laid and loaded, waiting only for the shot: ready, or held safe.
    public boolean salvoReady() {
        return this == READY || this == SAFE;
    }

    // Ready to fire or already firing.
    public boolean ready() {
        return this == READY || this == FIRING;
    }

    // Every input the state is read from.
    public record Inputs(
            boolean mountPresent,
            boolean assembled,
            int mode,
            boolean powered,
            boolean fixed,
            boolean handAimed,
            boolean yawDrive,
            boolean pitchDrive,
            boolean yawTurning,
            boolean pitchTurning,
            boolean heldElsewhere,
            boolean overstressed,
            boolean aimFault,
            boolean unsafe,
            boolean hasTarget,
            int solution,
            boolean onTarget,
            boolean blocked,
            boolean empty,
            boolean loading,
            boolean weaponsFree,
            boolean firing
    ) {
    }

    // Picks the state by priority; the first failing check wins. Drive checks apply only to mounts
    // that are not fixed.
    public static GunState of(Inputs in) {
        if (!in.mountPresent) {
            return DOWN;
        }
        if (!in.assembled) {
            return NOT_ASSEMBLED;
        }
        // Hold is checked before power, so a held gun with no power still reads HOLD rather than
        // NO_POWER.
        if (in.mode == MODE_HOLD) {
            return HOLD;
        }
        if (!in.powered) {
            return NO_POWER;
        }
        // A fixed mount skips this whole block, so hand aim, hold elsewhere, overstress and aim
        // faults never show for it.
        if (!in.fixed) {
            if (in.handAimed) {
                return HAND_AIMED;
            }
            if (!in.yawDrive) {
                return NO_YAW_DRIVE;
            }
            if (!in.pitchDrive) {
                return NO_PITCH_DRIVE;
            }
            // Either axis not turning gives NO_ROTATION; faultAxis later decides which axis to
            // name.
            if (!in.yawTurning || !in.pitchTurning) {
                return NO_ROTATION;
            }
            if (in.heldElsewhere) {
                return HELD_ELSEWHERE;
            }
            if (in.overstressed) {
                return OVERSTRESSED;
            }
            if (in.aimFault) {
                return AIM_FAULT;
            }
        }
        // UNSAFE outranks every target check, so an unsafe gun reads UNSAFE even with no target.
        if (in.unsafe) {
            return UNSAFE;
        }
        if (!in.hasTarget) {
            return IDLE;
        }
        // Only solution values 1 and 2 stop here; any other value goes on to the on-target check.
        if (in.solution == 1) {
            return OUT_OF_RANGE;
        }
        if (in.solution == 2) {
            return OUT_OF_ARC;
        }
        if (!in.onTarget) {
            // A fixed mount cannot slew onto the target, so it reads off bore.
            return in.fixed ? OFF_BORE : SLEWING;
        }
        if (in.blocked) {
            return BLOCKED;
        }
        if (in.empty) {
            return EMPTY;
        }
        if (in.loading) {
            return LOADING;
        }
        // Firing is checked before the weapons-free gate, so a gun already firing reads FIRING
        // even in fire mode without weapons free.
        if (in.firing) {
            return FIRING;
        }
        // SAFE arises only in MODE_FIRE; in MODE_TRACK a laid, loaded gun reads READY whatever
        // weaponsFree is.
        if (in.mode == MODE_FIRE && !in.weaponsFree) {
            return SAFE;
        }
        return READY;
    }

    // Which axis to name when a drive or rotation is the fault.
    public static int faultAxis(Inputs in) {
        // Every state other than the two named cases, including non-fault states, reports yaw.
        return switch (of(in)) {
            case NO_PITCH_DRIVE -> AXIS_PITCH;
            // Yaw is named whenever yaw is stopped, including when both axes are; for example,
            // yawTurning true and pitchTurning false names pitch.
            case NO_ROTATION -> in.yawTurning ? AXIS_PITCH : AXIS_YAW;
            default -> AXIS_YAW;
        };
    }
}
