/*
 * Names three upgrade grades, each with a built-in multiplier. multiplier() returns that built-in
 * value only when reading the matching config value throws. byOrdinal and byName decode stored or
 * typed values and fall back to FIRST for anything they do not recognise.
 */
package com.alsator.upgrade;

import com.alsator.ModConfiguration;

import java.util.Locale;

/**
 * Quality of a storage upgrade, each with its own multiplier.
 */
public enum UpgradeDegree {
    FIRST("first", 1.5),
    SECOND("second", 2.0),
    THIRD("third", 4.0);

    private final String serializedName;
    private final double multiplier;
    UpgradeDegree(String name, double multiplier) {
        this.serializedName = name;
        this.multiplier = multiplier;
    }

    /** Read from the config on every call; falls back to the built-in default when the config cannot be read. */
    public double multiplier() {
        try {
            return switch (this) {
                case FIRST -> ModConfiguration.COMMON.upgradeMultiplierFirst.get();
                case SECOND -> ModConfiguration.COMMON.upgradeMultiplierSecond.get();
                case THIRD -> ModConfiguration.COMMON.upgradeMultiplierThird.get();
            };
        } catch (RuntimeException notYet) {
            return multiplier;
        }
    }
    public double defaultMultiplier() { return multiplier; }
    public String getSerializedName() { return serializedName; }
    public String translationKey() { return "create_stats.upgrade.degree." + serializedName; }

    public static UpgradeDegree byOrdinal(int ordinal) {
        UpgradeDegree[] all = values();
        // Out-of-range ordinals, negatives included, decode as FIRST rather than throwing.
        return (ordinal >= 0 && ordinal < all.length) ? all[ordinal] : FIRST;
    }

    public static UpgradeDegree byName(String name) {
        if (name == null || name.isBlank()) return FIRST;
        String normalized = name.trim().toUpperCase(Locale.ROOT);
        for (UpgradeDegree degree : values()) {
            // Matches either the constant name or the serialized name, ignoring case, so "THIRD",
            // "third" and " Third " all give THIRD.
            if (degree.name().equals(normalized) || degree.serializedName.equalsIgnoreCase(name)) return degree;
        }
        return FIRST;
    }
}
