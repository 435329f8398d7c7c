/*
 * Names the two axes an upgrade can grow, slot count or stack size, with a serialized name and a
 * translation key for each.
 */
package com.alsator.upgrade;

import java.util.Locale;

/** Storage-growth axis an upgrade applies against. */
public enum UpgradeKind {
    SLOTS("slot"),
    STACK("stack");

    private final String serializedName;

    UpgradeKind(String name) { this.serializedName = name; }

    public String getSerializedName() { return serializedName; }
    public String translationKey() { return "create_stats.upgrade.kind." + serializedName; }

    public static UpgradeKind byName(String name) {
        // Unlike UpgradeDegree.byName, blank or unknown input gives null, so callers must check
        // the result.
        if (name == null || name.isBlank()) return null;
        String normalized = name.trim().toUpperCase(Locale.ROOT);
        for (UpgradeKind kind : values()) {
            if (kind.name().equals(normalized) || kind.serializedName.equalsIgnoreCase(normalized)) return kind;
        }
        return null;
    }
}
