/*
 * Fixed wire tension presets, each with a stable id for storage and a slack ratio from which the
 * drawn sag is derived.
 */
package com.alsator.power;

public enum WireTension {

	SLACK  (0, "slack",   1.02D),
	STANDARD(1, "standard", 1.004D),
	TAUT   (2, "taut",    1.0015D),
	DRUM   (3, "drum",    1.0004D);

	public static final double REACH = 8.0D;

	private final int id;
	private final String key;
	private final double slack;

	WireTension(int id, String key, double slack) {
		this.id    = id;
		this.key   = key;
		this.slack = slack;
	}

	public int    id()    { return this.id; }
	public String key()   { return this.key; }
	public double slack() { return this.slack; }

	public double sagPerBlock() { return sagPerBlock(this.slack); }

	public double sagOver(double deltaBlocks) {
		return Math.max(0.0D, deltaBlocks) * sagPerBlock();
	}

	/**
	 * Inverts the shallow-parabola length approximation, treating slack as wire length over span;
	 * e.g. 1.02 gives sqrt(0.0075) ≈ 0.087 sag per block, and slack at or below 1 gives zero.
	 */
	public static double sagPerBlock(double slack) {
		return Math.sqrt(3.0D * Math.max(0.0D, slack - 1.0D) / 8.0D);
	}

	/**
	 * Scans for the highest slack, which is SLACK with the shown values.
	 */
	public static WireTension loosest() {
		WireTension best = STANDARD;
		for (WireTension tension : values()) {
			if (tension.slack > best.slack)
				best = tension;
		}
		return best;
	}

	/**
	 * Moves one place by the sign of direction, clamped at both ends.
	 */
	public WireTension step(int direction) {
		WireTension[] all = values();
		int next = this.ordinal() + Integer.signum(direction);
		return all[Math.max(0, Math.min(all.length - 1, next))];
	}

	public WireTension cycle() {
		WireTension[] all = values();
		return all[(this.ordinal() + 1) % all.length];
	}

	/**
	 * Unknown ids fall back to STANDARD.
	 */
	public static WireTension byId(int id) {
		for (WireTension tension : values()) {
			if (tension.id == id)
				return tension;
		}
		return STANDARD;
	}
}
