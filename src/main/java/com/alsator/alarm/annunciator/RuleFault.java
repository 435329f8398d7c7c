/*
 * Lists the reasons a rule cannot be evaluated, with NONE meaning it can. Each reason has a saved
 * name that also builds its translation key, and isReachProblem groups the faults about reaching a
 * source.
 */
package com.alsator.alarm.annunciator;

/**
 * Why a rule is not evaluating.
 */
public enum RuleFault {
    NONE("none"),
    UNBOUND("unbound"),
    NO_CIRCUIT("no_circuit"),
    OUT_OF_RANGE("out_of_range"),
    OFF_CIRCUIT("off_circuit"),
    UNLOADED("unloaded"),
    PANEL_MISSING("panel_missing"),
    CHANNEL_MISSING("channel_missing"),
    NO_SAMPLES("no_samples"),
    MACHINE_MISSING("machine_missing"),
    METRIC_MISSING("metric_missing"),
    NO_HISTORY("no_history"),
    NO_GRID_DATA("no_grid_data");

    private final String serializedName;

    RuleFault(String serializedName) {
        this.serializedName = serializedName;
    }

    public String getSerializedName() {
        return serializedName;
    }

    public boolean isFault() {
        return this != NONE;
    }

    /**
     * The translation key for the fault, derived from the serialised name.
     */
    public String translationKey() {
        // For example, OUT_OF_RANGE maps to gui.create_stats.annunciator.fault.out_of_range.
        return "gui.create_stats.annunciator.fault." + serializedName;
    }

    /**
     * Whether the fault is about reaching the data rather than finding it.
     */
    public boolean isReachProblem() {
        // These three are about reaching the source. The other faults concern a missing panel,
        // channel, machine, metric or data.
        return this == OUT_OF_RANGE || this == OFF_CIRCUIT || this == NO_CIRCUIT;
    }

    public static RuleFault byName(String name) {
        // A null, empty or unrecognised name loads as NONE, so an unreadable saved fault clears
        // rather than failing.
        if (name == null || name.isEmpty()) {
            return NONE;
        }
        for (RuleFault fault : values()) {
            if (fault.serializedName.equalsIgnoreCase(name) || fault.name().equalsIgnoreCase(name)) {
                return fault;
            }
        }
        return NONE;
    }
}
