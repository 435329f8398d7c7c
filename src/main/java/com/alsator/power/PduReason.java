/*
 * Lists every status a device or storage breaker can show, each with a long description, a shed
 * flag, a short badge flag and a short label. The shed flag and the badge agree: every constant
 * marked shed falls through to the SHED badge, and every constant not marked shed has its own
 * badge. Lookups by number follow declaration order.
 */
package com.alsator.power;

/**
 * Why a breaker is in the state it is in, with a description, a short label and
 * a short flag for the panel.
 */
public enum PduReason {
    /** On and running. */
    RUNNING("Running", false),

    /** Pinned ON by the operator. Never shed. */
    LOCKED_ON("Locked on by you, never shed", false),

    /** Pinned OFF by the operator. */
    LOCKED_OFF("Switched off by you", false),

    /** Shed: generation does not cover it. */
    OVER_BUDGET("Shed: generation does not cover it", true),

    /** Shed: the leg's own wire ceiling is full. */
    OVER_CAPACITY("Shed: branch wiring is at capacity", true),

    /** Off: its leg breaker is open. */
    BREAKER_OPEN("Off: this leg's breaker is open", false),

    /** Shed: the reserve floor is reached, only Critical runs. */
    BELOW_FLOOR("Shed: reserve floor reached, Critical only", true),

    /** Shed: the buffer did not reach its tier. */
    TIER_SHED("Shed: buffer did not reach this tier", true),

    /** Waiting for spare supply to restart. */
    AWAITING_SUPPLY("Waiting for spare supply to restart", true),

    /** Waiting its turn to restart. */
    STAGED("Waiting its turn to restart", true),

    /** Held by the anti-flap timer. */
    AWAITING_DWELL("Holding, anti-flap timer", false),

    /** Shed: the reserve upstream is protected for Critical. */
    CORE_RESERVE("Shed: the reserve upstream is being protected for Critical", true),

    /** Storage charging off the branch. */
    STORAGE_CHARGING("Charging off the branch", false),

    /** Storage discharging to carry the branch. */
    STORAGE_DISCHARGING("Discharging to carry the branch", false),

    /** Storage is full. */
    STORAGE_FULL("Full", false),

    /** Storage idle: nothing spare to store. */
    STORAGE_IDLE("Idle, nothing spare to store", false),

    /** Held: supply is forecast to fall within the minute. */
    SUPPLY_FALLING("Held: supply is forecast to fall within the minute", true),

    /** Held: the plan fits, but not with headroom to spare yet. */
    HEADROOM("Held: fits, but not with headroom to spare yet", true),

    /** A multi-feed station whose demand exceeded the wire reaching it — fed, but short. */
    WIRE_SHORT("Running short: its studs carry less than it costs", false);

    private final String description;
    /**
     * Set only for states where the controller holds a device off or back; operator locks, an open
     * breaker, the anti-flap hold, the storage states and a wire-short station are not shed.
     */
    private final boolean shed;

    PduReason(String description, boolean shed) {
        this.description = description;
        this.shed = shed;
    }

    public String description() {
        return description;
    }

    /** True for shed states. */
    public boolean isShed() {
        return shed;
    }

    /** Short uppercase flag for a corner badge. */
    public String shortFlag() {
        // Any constant without its own case shows SHED, so a new non-shed reason needs a case here
        // or it will be badged as shed.
        return switch (this) {
            case RUNNING -> "RUN";
            case LOCKED_ON -> "HELD";
            case LOCKED_OFF -> "OFF";
            case BREAKER_OPEN -> "TRIP";
            case AWAITING_DWELL -> "HOLD";
            case STORAGE_CHARGING -> "CHG";
            case STORAGE_DISCHARGING -> "DIS";
            case STORAGE_FULL -> "FULL";
            case STORAGE_IDLE -> "IDLE";
            case WIRE_SHORT -> "LOW";
            default -> "SHED";
        };
    }

    /** A compact human label for a card or a badge. */
    public String shortLabel() {
        // No default branch, so the compiler requires a label for every constant and a new reason
        // without one will not build.
        return switch (this) {
            case RUNNING -> "Running";
            case LOCKED_ON -> "Pinned on";
            case LOCKED_OFF -> "Off by you";
            case OVER_BUDGET -> "No supply";
            case OVER_CAPACITY -> "Wire full";
            case BREAKER_OPEN -> "Breaker";
            case BELOW_FLOOR -> "Floor hold";
            case TIER_SHED -> "Below tier";
            case AWAITING_SUPPLY -> "No spare";
            case STAGED -> "Queued";
            case AWAITING_DWELL -> "Anti-flap";
            case CORE_RESERVE -> "Held back";
            case STORAGE_CHARGING -> "Charging";
            case STORAGE_DISCHARGING -> "Draining";
            case STORAGE_FULL -> "Full";
            case STORAGE_IDLE -> "Idle";
            case SUPPLY_FALLING -> "Dimming";
            case HEADROOM -> "Headroom";
            case WIRE_SHORT -> "Wire short";
        };
    }

    /** Ordinal-safe lookup, falling back to RUNNING on out-of-range input. */
    public static PduReason byOrdinal(int i) {
        // Positions follow declaration order, so reordering or inserting constants changes which
        // reason a number maps to; negative or too large values give RUNNING.
        PduReason[] v = values();
        return i >= 0 && i < v.length ? v[i] : RUNNING;
    }
}
