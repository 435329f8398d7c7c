/*
 * Lists the coil's four stages. Zap cost doubles per stage, reach and catch radius grow, and each
 * stage hits as many targets per volley as its number.
 */
package com.alsator.stormcoil;

/**
 * The coil's stages, one per height, each with its reach, catch radius and
 * FE cost per zap.
 */
public enum CoilStage {
	ONE(1, 6, 32, 20_000),
	TWO(2, 10, 64, 40_000),
	THREE(3, 16, 96, 80_000),
	FOUR(4, 24, 128, 160_000);

	public final int height;
	public final int reach;
	/** Radius of a catch pass. */
	public final int catchRadius;
	/** FE per zap. */
	public final int zapCost;

	CoilStage(int height, int reach, int catchRadius, int zapCost) {
		this.height = height;
		this.reach = reach;
		this.catchRadius = catchRadius;
		this.zapCost = zapCost;
	}

	/** 1-based stage number. */
	public int number() {
		return ordinal() + 1;
	}

	/** Targets per volley: one per stage. */
	public int targets() {
		return number();
	}

	/** Room for eight full volleys. */
	public int capacitorSize() {
		// For example, THREE gives 80,000 × 3 × 8 = 1,920,000, and FOUR gives 5,120,000.
		return zapCost * targets() * 8;
	}

	/** Only stage four has ground rods. */
	public boolean hasGroundRods() {
		return this == FOUR;
	}

	/** Clamped to stages 1..4. */
	public static CoilStage of(int stage) {
		// Out-of-range numbers clamp, so 0 gives ONE and 9 gives FOUR.
		return values()[Math.max(1, Math.min(4, stage)) - 1];
	}
}
