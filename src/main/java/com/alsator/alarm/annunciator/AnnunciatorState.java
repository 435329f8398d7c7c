/*
 * Defines the alarm states shared by rules and the panel, each fixing a lamp pattern and whether
 * the horn sounds. It also defines advance, the transition function the engine calls once per rule
 * per scan. advance takes the current state, whether the condition holds, whether the rule
 * latches, and this scan's acknowledge and reset, and returns the next state. States persist by
 * serialised name through byName.
 */
package com.alsator.alarm.annunciator;

/**
 * The alarm condition an annunciator rule or panel is in, following an
 * alarm / acknowledged / ring-back sequence.
 */
public enum AnnunciatorState {

    /**
     * Nothing stands outstanding: the condition is clear and nothing awaits acknowledgement.
     */
    NORMAL("normal", LampPattern.OFF, false),
    /**
     * The condition stands and has not been acknowledged. Lamp flashes fast, horn sounds.
     */
    ALARM("alarm", LampPattern.FAST_FLASH, true),
    /**
     * The condition has been acknowledged but still stands. Lamp holds steady, the horn is quiet.
     */
    ACKNOWLEDGED("acknowledged", LampPattern.STEADY, false),
    /**
     * A latching condition cleared before it was acknowledged; it must be acknowledged or reset
     * before returning to {@link #NORMAL}. Lamp flashes slowly.
     */
    RINGBACK("ringback", LampPattern.SLOW_FLASH, false);

    private final String serializedName;
    private final LampPattern lamp;
    private final boolean horn;

    AnnunciatorState(String serializedName, LampPattern lamp, boolean horn) {
        this.serializedName = serializedName;
        this.lamp = lamp;
        this.horn = horn;
    }

    public String getSerializedName() {
        return serializedName;
    }

    /**
     * How the lamp burns in this state.
     */
    public LampPattern lamp() {
        return lamp;
    }

    /**
     * Whether the horn should be sounding.
     */
    public boolean hornSounding() {
        return horn;
    }

    /**
     * Whether the condition currently stands (alarm or acknowledged).
     */
    public boolean isActive() {
        // RINGBACK is excluded because its condition has already cleared.
        return this == ALARM || this == ACKNOWLEDGED;
    }

    /**
     * Whether anything is outstanding at all, acknowledged or not.
     */
    public boolean isOutstanding() {
        return this != NORMAL;
    }

    /**
     * The state that follows from whether the condition holds plus the operator actions for this
     * scan.
     *
     * @param tripped      whether the condition currently holds.
     * @param latching     whether the rule latches; a non-latching rule never passes through
     *                     {@link #RINGBACK}.
     * @param acknowledged an operator acknowledged this scan.
     * @param reset        an operator reset this scan.
     */
    public static AnnunciatorState advance(
        AnnunciatorState current,
        boolean tripped,
        boolean latching,
        boolean acknowledged,
        boolean reset
    ) {
        // A reset while the condition is clear forces NORMAL from any state. A reset while the
        // condition still holds is ignored, and the switch decides.
        if (reset && !tripped) return NORMAL;
        return switch (current) {
            // Acknowledge does nothing in NORMAL, so a new trip always lands in ALARM first.
            case NORMAL -> tripped ? ALARM : NORMAL;
            case ALARM -> {
                if (!tripped) {
                    // Examples: a latching alarm that clears unacknowledged goes to RINGBACK. If
                    // it is acknowledged in the same scan, or the rule does not latch, it goes
                    // straight to NORMAL.
                    yield latching && !acknowledged ? RINGBACK : NORMAL;
                }
                yield acknowledged ? ACKNOWLEDGED : ALARM;
            }
            case ACKNOWLEDGED -> tripped ? ACKNOWLEDGED : NORMAL;
            // A re-trip from RINGBACK lands in ALARM, not ACKNOWLEDGED. While clear, reset was
            // already handled above, so leaving RINGBACK here depends on acknowledge.
            case RINGBACK -> tripped ? ALARM : (acknowledged || reset ? NORMAL : RINGBACK);
        };
    }

    /**
     * Loads a state by its serialised name (or enum name), defaulting to {@link #NORMAL}.
     */
    public static AnnunciatorState byName(String name) {
        for (AnnunciatorState s : values()) {
            if (s.serializedName.equalsIgnoreCase(name) || s.name().equalsIgnoreCase(name)) return s;
        }
        // Unknown or null names fall back to NORMAL.
        return NORMAL;
    }
}
