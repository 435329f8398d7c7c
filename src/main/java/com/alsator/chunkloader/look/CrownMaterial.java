/*
 * Names the crown's sprite materials and picks an electrode step from a kind and a 0..1 level.
 * Both lookup ramps begin with ROSE_0, so level 0 looks the same on either.
 */
package com.alsator.chunkloader.look;

/**
 * The Spark Crown's named materials, each one sprite path.
 * {@code rose_0..4} are the electrode heat ramp; {@code warn_*} the
 * same ramp in warning colours; {@code pilot_*} the lamps; the rest
 * the gauge segments and dials.
 */
public enum CrownMaterial {
	STEEL_LO("spark_crown/steel_lo"),
	BRASS("spark_crown/brass"),
	BRASS_FRAME("spark_crown/brass_frame"),
	BRASS_LO("spark_crown/brass_lo"),
	RIM("spark_crown/rim"),
	ROSE_0("spark_crown/rose_0"),
	ROSE_1("spark_crown/rose_1"),
	ROSE_2("spark_crown/rose_2"),
	ROSE_3("spark_crown/rose_3"),
	ROSE_4("spark_crown/rose_4"),
	WARN_1("spark_crown/warn_1"),
	WARN_2("spark_crown/warn_2"),
	WARN_3("spark_crown/warn_3"),
	WARN_4("spark_crown/warn_4"),
	SEG_OFF("spark_crown/seg_off"),
	SEG_GREEN("spark_crown/seg_green"),
	SEG_WARN("spark_crown/seg_warn"),
	PILOT_OFF("spark_crown/pilot_off"),
	PILOT_GREEN("spark_crown/pilot_green"),
	PILOT_WARN("spark_crown/pilot_warn"),
	PILOT_RED("spark_crown/pilot_red"),
	DIAL("spark_crown/dial"),
	NEEDLE("spark_crown/needle"),
	NEEDLE_WARN("spark_crown/needle_warn"),
	/** Insulator collar where the cord meets the top. */
	INSULATOR("advanced_power_connector_insulator");

	public final String path;

	CrownMaterial(String path) {
		this.path = path;
	}

	private static final CrownMaterial[] ROSE =
			new CrownMaterial[] { ROSE_0, ROSE_1, ROSE_2, ROSE_3, ROSE_4 };
	private static final CrownMaterial[] WARN =
			new CrownMaterial[] { ROSE_0, WARN_1, WARN_2, WARN_3, WARN_4 };

	/**
	 * The electrode material: kind 0 is always {@code ROSE_0}, kind 2
	 * uses the warning ramp, any other kind the rose ramp;
	 * {@code level} 0..1 picks the step.
	 */
	public static CrownMaterial electrode(int kind, double level) {
		if (kind == 0) {
			return ROSE_0;
		}
		// The level rounds to the nearest quarter step and clamps to 0..4. For example, 0.6 gives
		// 2.4, so rung 2 picks ROSE_2 or WARN_2.
		int rung = Math.max(0, Math.min(4, (int) Math.round(level * 4)));
		return kind == 2 ? WARN[rung] : ROSE[rung];
	}

	/** Whether this is a lit rose or warning step. */
	public boolean lit() {
		// && binds before ||, so this is true for ROSE_1 to ROSE_4 and for every WARN step. It is
		// false for ROSE_0 and for every other material.
		return this != ROSE_0 && name().startsWith("ROSE") || name().startsWith("WARN");
	}
}
