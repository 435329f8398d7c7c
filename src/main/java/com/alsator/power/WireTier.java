/*
 * Wire tiers, each giving a display name, a multiplier that doubles per tier, a half-thickness and
 * two RGB colour triples.
 */
package com.alsator.power;

public enum WireTier {

	COPPER  ("Copper Wire",   1, 0.050F, new int[] {198, 112,  58}, new int[] {150,  84,  44}),
	INSULATED("Insulated Wire", 2, 0.062F, new int[] { 74, 122, 178}, new int[] { 44,  80, 126}),
	SHIELDED("Shielded Wire", 4, 0.076F, new int[] {216, 188, 116}, new int[] {158, 132,  74}),
	HV      ("HV Line",       8, 0.094F, new int[] { 66,  70,  78}, new int[] {184, 190, 198});

	private final String displayName;
	private final int multiplier;
	private final float halfThickness;
	private final int[] strandA;
	private final int[] strandB;

	WireTier(String displayName, int multiplier, float halfThickness, int[] strandA, int[] strandB) {
		this.displayName   = displayName;
		this.multiplier    = multiplier;
		this.halfThickness = halfThickness;
		this.strandA       = strandA;
		this.strandB       = strandB;
	}

	public String getDisplayName()   { return this.displayName; }

	public int   multiplier()      { return this.multiplier; }

	public float halfThickness() { return this.halfThickness; }

	/**
	 * Returns the enum's own array rather than a copy, so a caller writing into it changes that
	 * colour for every later use.
	 */
	public int[] strandA() { return this.strandA; }
	public int[] strandB() { return this.strandB; }

	/**
	 * Any ordinal outside 0 to 3, such as a negative or stale stored value, yields COPPER rather
	 * than an exception.
	 */
	public static WireTier byOrdinal(int tierOrdinal) {
		WireTier[] values = values();
		return tierOrdinal >= 0 && tierOrdinal < values.length ? values[tierOrdinal] : COPPER;
	}

}
