/*
 * Lists the antenna tiers, each with a fallback range multiplier and a lowercase serialized name
 * used for translation keys and for parsing back through byName.
 */
package com.alsator.antenna;

import com.alsator.ModConfiguration;

import java.util.Locale;

/**
 * Signal antenna tier attached to a display or dispatch board.
 * Range multipliers for {@link #SMALL}, {@link #ADVANCED} and {@link #TRT} are read from
 * {@link ModConfiguration} on each call, falling back to the built-in defaults if the
 * config cannot be read. Only {@link #TRT} can bridge the Overworld and the Nether.
 */
public enum AntennaTier {
    /**
     * These numbers are fallbacks; NONE's 1 is the only one always used.
     */
    NONE(1, "none"),
    SMALL(4, "small"),
    ADVANCED(12, "advanced"),
    TRT(32, "trt");

    private final int rangeMultiplier;
    private final String serializedName;

    AntennaTier(int rangeMultiplier, String serializedName) {
        this.rangeMultiplier = rangeMultiplier;
        this.serializedName = serializedName;
    }

    public int getRangeMultiplier() {
        // A RuntimeException while reading the config falls back to the constructor's value.
        try {
            return switch (this) {
                case SMALL -> ModConfiguration.COMMON.antennaRangeMultiplierSmall.get();
                case ADVANCED -> ModConfiguration.COMMON.antennaRangeMultiplierAdvanced.get();
                case TRT -> ModConfiguration.COMMON.antennaRangeMultiplierTrt.get();
                default -> this.rangeMultiplier;
            };
        } catch (RuntimeException ignored) {
            return this.rangeMultiplier;
        }
    }

    public String getSerializedName() {
        return this.serializedName;
    }

    public boolean isAttached() {
        return this != NONE;
    }

    public boolean isCrossDimensional() {
        return this == TRT;
    }

    public static AntennaTier byName(String name) {
        // Matches the trimmed name against the constant names ignoring case, or the untrimmed name
        // against the serialized name. Blank, null and unknown names give NONE, e.g. " Trt "
        // resolves to TRT.
        if (name == null || name.isBlank()) {
            return NONE;
        }
        String normalized = name.trim().toUpperCase(Locale.ROOT);
        for (AntennaTier tier : values()) {
            if (tier.name().equals(normalized) || tier.serializedName.equalsIgnoreCase(name)) {
                return tier;
            }
        }
        return NONE;
    }
}
