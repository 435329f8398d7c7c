/*
 * Kinds of event recorded in a delivery order's history, each with a stored name used when saving
 * and a label used for display.
 */
package com.alsator.train.manifest;

public enum DeliveryOrderHistoryType {
    COMPLETED("completed", "Completed"),
    MANUAL_COMPLETE("manual_complete", "Marked Complete"),
    AUTO_RESET("auto_reset", "Cycle Reset"),
    MANUAL_RESET("manual_reset", "Manual Reset"),
    HIDDEN("hidden", "Hidden"),
    SHOWN("shown", "Shown");

    private final String serializedName;
    private final String displayName;

    DeliveryOrderHistoryType(String serializedName, String displayName) {
        this.serializedName = serializedName;
        this.displayName = displayName;
    }

    public String getSerializedName() {
        return serializedName;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Matches only the serialized name, not the enum constant name; an unknown name falls back to
     * COMPLETED instead of failing.
     */
    public static DeliveryOrderHistoryType byName(String name) {
        for (DeliveryOrderHistoryType value : values()) {
            if (value.serializedName.equals(name))
                return value;
        }
        return COMPLETED;
    }
}
