/*
 * Holds the two fixed pump tiers, each with a label and a pressure ceiling; the flow ceiling is
 * derived from the pressure, and byOrdinal decodes a stored index with MK_I as the fallback.
 */
package com.alsator.power;

/**
 * The fluid pump tiers, each with a display name and a maximum pressure.
 */
public enum PumpTier {

	/**
	 * MK I's 128 pressure gives a 64 mB/t flow ceiling; MK II doubles both.
	 */
	MK_I("Fluid Pump MK I", 128),
	MK_II("Fluid Pump MK II", 256);

	private final String displayName;
	private final int maxPressure;

	PumpTier(String displayName, int maxPressure) {
		this.displayName = displayName;
		this.maxPressure = maxPressure;
	}

	public String displayName() { return displayName; }

	public int maxPressure() { return maxPressure; }

	/** The flow ceiling in mB per tick: half the maximum pressure. */
	public int maxFlowMbPerTick() { return maxPressure / 2; }

	/** Decode an ordinal; anything out of range becomes the MK I rather than throwing. */
	public static PumpTier byOrdinal(int index) {
		PumpTier[] all = values();
		// Example: byOrdinal(1) is MK_II, and byOrdinal(2) is MK_I.
		return index >= 0 && index < all.length ? all[index] : MK_I;
	}
}
