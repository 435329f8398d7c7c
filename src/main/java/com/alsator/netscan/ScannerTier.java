/*
 * Lists the scanner tiers with their fallback budgets, rates, detail levels and stress costs. The
 * budget, rate and stress accessors read the config on each call and fall back to the constructor
 * values if reading fails. Detail level and power multiplier come only from the constructor. The
 * lookup helpers fall back to FIELD for any unknown input.
 */
package com.alsator.netscan;

import com.alsator.ModConfiguration;

import java.util.Locale;

/**
 * Topology Scanner capability tiers.
 *
 * Limits are read live from ModConfiguration at the point of use; the
 * constructor values are fallbacks for when the config cannot be read.
 */
public enum ScannerTier {
	/**
	 * Arguments, in order: serialized name, element budget, elements per tick, detail level,
	 * stress per RPM and power multiplier.
	 */
	FIELD("field", 64, 4, 1, 2.0, 1),
	ADVANCED("advanced", 128, 8, 2, 4.0, 2),
	INDUSTRIAL("industrial", 512, 16, 3, 8.0, 4);

	private final String serializedName;
	/** Fallback only: the live value lives in ModConfiguration. */
	private final int elementBudget;
	private final int elementsPerTick;
	private final int detailLevel;
	private final double stressPerRpm;
	private final int powerMultiplier;

	ScannerTier(String serializedName, int elementBudget, int elementsPerTick, int detailLevel,
				double stressPerRpm, int powerMultiplier) {
		this.serializedName = serializedName;
		this.elementBudget = elementBudget;
		this.elementsPerTick = elementsPerTick;
		this.detailLevel = detailLevel;
		this.stressPerRpm = stressPerRpm;
		this.powerMultiplier = powerMultiplier;
	}

	public int elementBudget() {
		try {
			// The switch covers every constant, so any exception comes only from reading the
			// config.
			return switch (this) {
				case FIELD -> ModConfiguration.COMMON.scannerBudgetField.get();
				case ADVANCED -> ModConfiguration.COMMON.scannerBudgetAdvanced.get();
				case INDUSTRIAL -> ModConfiguration.COMMON.scannerBudgetIndustrial.get();
			};
		} catch (RuntimeException e) {
			return this.elementBudget;
		}
	}

	public int elementsPerTick() {
		try {
			return switch (this) {
				case FIELD -> ModConfiguration.COMMON.scannerRateField.get();
				case ADVANCED -> ModConfiguration.COMMON.scannerRateAdvanced.get();
				case INDUSTRIAL -> ModConfiguration.COMMON.scannerRateIndustrial.get();
			};
		} catch (RuntimeException e) {
			return this.elementsPerTick;
		}
	}

	public int detailLevel() {
		// Not configurable; NetscanEngine keeps history only when this is 3 or more, which here is
		// INDUSTRIAL alone.
		return detailLevel;
	}

	public double stressPerRpm() {
		try {
			return switch (this) {
				case FIELD -> ModConfiguration.COMMON.scannerStressField.get();
				case ADVANCED -> ModConfiguration.COMMON.scannerStressAdvanced.get();
				case INDUSTRIAL -> ModConfiguration.COMMON.scannerStressIndustrial.get();
			};
		} catch (RuntimeException e) {
			return this.stressPerRpm;
		}
	}

	/** Key of this tier's FE profile. */
	public String feProfileKey() {
		return switch (this) {
			case FIELD -> "topologyScannerField";
			case ADVANCED -> "topologyScannerAdvanced";
			case INDUSTRIAL -> "topologyScannerIndustrial";
		};
	}

	public int powerMultiplier() {
		return powerMultiplier;
	}

	public String getSerializedName() {
		return serializedName;
	}

	public String translationKey() {
		// For example, ADVANCED gives "create_stats.netscan.tier.advanced".
		return "create_stats.netscan.tier." + serializedName;
	}

	public static ScannerTier byOrdinal(int ordinal) {
		ScannerTier[] all = values();
		// A negative or out-of-range ordinal maps to FIELD rather than throwing.
		return ordinal >= 0 && ordinal < all.length ? all[ordinal] : FIELD;
	}

	/** Tolerant of hand-edited or stale names; unknown names fall back to FIELD. */
	public static ScannerTier byName(String name) {
		if (name == null || name.isBlank()) return FIELD;
		String normalized = name.trim().toUpperCase(Locale.ROOT);
		for (ScannerTier tier : values()) {
			// The enum-name check uses the trimmed, upper-cased input, so " advanced " matches
			// ADVANCED. The serialized-name check compares the raw input while ignoring case.
			if (tier.name().equals(normalized) || tier.serializedName.equalsIgnoreCase(name)) return tier;
		}
		return FIELD;
	}
}
