/*
 * Supplies the crown's layout constants and the formulas that turn pod counts into tier, ring,
 * knob, horn and yoke positions, plus the chunk price curve. The radii chain together: podOuter
 * feeds knobInner, which feeds knobCentre, and both the yoke pivot and the horn profile come from
 * knob centres. Tier-indexed methods expect t in 0..4.
 */
package com.alsator.chunkloader.look;

/**
 * The crown's pure geometry and cost math: ring tables, knob and horn
 * placement, the yoke arm layout and chunk pricing.
 */
public final class CrownGeometry {
	private CrownGeometry() {
	}

	public static final int TIERS = 5;
	public static final int PER_TIER = 5;
	public static final int MAX = TIERS * PER_TIER;

	/** Ring heights per tier. */
	public static final double[] RING_Y = { 14.0, 20.6, 28.0, 35.4, 42.2 };
	/** Height range of the central ring, by pod count. */
	public static final double RING0_LOW = 12.8, RING0_HIGH = 14.0;
	public static final double[] RING_R = { 4.2, 6.9, 9.3, 11.9, 14.6 };
	/** Rim cross-section per tier. */
	public static final double[] RIM_W = { 1.0, 1.2, 1.4, 1.7, 2.0 };
	public static final double[] RIM_H = { 1.5, 1.5, 1.8, 2.1, 2.4 };
	/** Pod size per tier. */
	public static final double[] POD = { 1.9, 1.8, 2.1, 2.4, 2.7 };
	/** Hub radius per tier. */
	public static final double[] HUB_R = { 1.9, 2.2, 2.5, 2.8, 3.1 };
	/** Gap between a pod's outer edge and its knob, per tier. */
	public static final double[] ARC_GAP = { 0.15, 2.2, 2.4, 2.5, 2.6 };
	/** Knob size per tier. */
	public static final double[] KNOB = { 1.0, 2.2, 2.5, 2.8, 3.1 };
	/** Knob height on tier 0. */
	public static final double WELL_STUD_Y = 13.4;
	/** Horn azimuths and root position. */
	public static final double[] HORN_AZ = { 0.0, 180.0 };
	public static final double HORN_ROOT_R = 7.6, HORN_ROOT_Y = 11.0;
	public static final double SECTOR = 72.0;
	/** Yoke end radius and height, stub length and shoulder offset. */
	public static final double YOKE_END_R = 2.6, YOKE_END_Y = 46.6, YOKE_STUB = 2.0, YOKE_SHOULDER = 5.0;
	public static final double[] BAY = { 3.5, 2.6, 12.5, 10.0, 6.6 };
	/** Stud positions in model pixels. */
	public static final double[] STUD_X = { 5.6, 10.4 };
	public static final double STUD_Y = 6.3;
	public static final double OMEGA = 9.0, OMEGA_MIN = 0.3;

	/** Tier and slot of the n-th pod (1-based). */
	public static int tierOf(int n) {
		// Pods count from 1: pod 7 is tier 1, slot 1, and pod 5 is tier 0, slot 4.
		return (n - 1) / PER_TIER;
	}

	public static int slotOf(int n) {
		return (n - 1) % PER_TIER;
	}

	/** Even tiers turn one way, odd tiers the other. */
	public static int dir(int tier) {
		return (tier % 2 == 0) ? 1 : -1;
	}

	/** The rim's start angle for a tier. */
	public static double phase0(int tier) {
		return tier * 17.0;
	}

	/**
	 * Tier 0 gives 4.2 + 0.5 + 1.9 = 6.6, so its knob starts at 6.75 and centres at 7.25.
	 */
	public static double podOuter(int t) {
		return RING_R[t] + RIM_W[t] / 2.0 + POD[t];
	}

	/** Inner radius of a tier's knob. */
	public static double knobInner(int t) {
		return podOuter(t) + ARC_GAP[t];
	}

	/** Centre radius of a tier's knob. */
	public static double knobCentre(int t) {
		return knobInner(t) + KNOB[t] / 2.0;
	}

	/** Knob height: tier 0 sits at the well stud height, others on their ring. */
	public static double knobHeight(int t) {
		return t == 0 ? WELL_STUD_Y : RING_Y[t];
	}

	/** Central ring height for 0..5 pods. */
	public static double ring0YFor(int pods) {
		return RING0_LOW + (RING0_HIGH - RING0_LOW) * Math.max(0, Math.min(PER_TIER, pods)) / PER_TIER;
	}

	public static int tiersFor(int pods) {
		return pods <= 0 ? 1 : tierOf(pods) + 1;
	}

	/** Stem top for the given number of built tiers. */
	public static double stemTopFor(int builtThrough, double tone) {
		// Any builtThrough above 1 indexes RING_Y, so it must stay at most 5. Three built tiers
		// give 28.0 + 1.4 = 29.4.
		return builtThrough <= 1 ? tone - 0.2 : RING_Y[builtThrough - 1] + 1.4;
	}

	/**
	 * Horn top: the root height until a second tier exists, then just
	 * above the topmost tier's knob.
	 */
	public static double hornTopFor(int pods) {
		// Six pods make two tiers, which lifts the top to knobHeight(1) + 0.01 = 20.61. Up to five
		// pods it stays at 11.0.
		int tiers = pods <= 0 ? 0 : tierOf(pods) + 1;
		return tiers >= 2 ? knobHeight(tiers - 1) + 0.01 : HORN_ROOT_Y;
	}

	/** The yoke's axle pivot = the outermost knob's centre. */
	public static double yokePivotR() {
		// Tier 4 gives 14.6 + 1.0 + 2.7 + 2.6 + 1.55 = 22.45, and the pivot height is 42.2 + 1.55
		// = 43.75.
		return knobCentre(PER_TIER - 1);
	}

	public static double yokePivotY() {
		return RING_Y[PER_TIER - 1] + KNOB[PER_TIER - 1] / 2.0;
	}

	/** Each horn's profile points (radius, height): the root, then tiers 1..4. */
	public static double[][] hornProfile() {
		double[][] profile = new double[PER_TIER][];
		profile[0] = new double[] { HORN_ROOT_R, HORN_ROOT_Y };
		for (int t = 1; t < PER_TIER; t++) {
			profile[t] = new double[] { knobCentre(t), knobHeight(t) };
		}
		return profile;
	}

	/**
	 * Place one yoke arm in (radius, height) coordinates.
	 *
	 * @param lift how far the stub is extended
	 * @param curl 0 upright .. 1 folded toward the shoulder
	 * @param open how far the end strut reaches out
	 * @param out {pivotR, pivotY, tipR, tipY, endR, endY}
	 */
	public static void yokeArm(double lift, double curl, double open, double[] out) {
		double pr = yokePivotR();
		double py = yokePivotY();
		// The shoulder sits YOKE_SHOULDER inward of the pivot, at radius 17.45. The swing angle
		// blends from straight up toward the shoulder target. The reach grows with curl from the
		// stub length to the full pivot-to-target distance, so with lift 1 and curl 1 the tip
		// lands on the target.
		double sr = pr - YOKE_SHOULDER;
		double swing = Math.toRadians(90.0
				+ (Math.toDegrees(Math.atan2(46.4 - py, sr - pr)) - 90.0) * curl);
		double reach = YOKE_STUB * Math.max(0, lift)
				+ (Math.hypot(sr - pr, 46.4 - py) - YOKE_STUB) * Math.max(0, Math.min(1, curl));
		double tipR = pr + reach * Math.cos(swing);
		double tipY = py + reach * Math.sin(swing);
		// The strut points back toward the axis and spans 14.85 at open 1. At curl 1 its end
		// therefore lands near radius 2.6, sitting slightly higher than the tip, because droop
		// falls just short of 180 degrees.
		double strut = (sr - YOKE_END_R) * Math.max(0, open);
		double droop = Math.toRadians(180.0 - 0.8 * Math.max(0, Math.min(1, curl)));
		out[0] = pr;
		out[1] = py;
		out[2] = tipR;
		out[3] = tipY;
		out[4] = tipR + strut * Math.cos(droop);
		out[5] = tipY + strut * Math.sin(droop);
	}

	/** Chunk price = 1024 * 1.1^(n-1). */
	public static double chunkCost(int count) {
		// One chunk costs 1024, two cost 1126.4, and each further chunk multiplies the price by
		// 1.1.
		return 1024.0 * Math.pow(1.1, count - 1);
	}

	/** 0..1 log-scaled level of a price above the base chunk cost. */
	public static double drawLevel(double price) {
		// Prices at or below 1024 give 0, and results cap at 1. For example, 2048 gives ln 2 / ln
		// 98.3466796875, about 0.15.
		return price <= 1024.0 ? 0 : Math.max(0, Math.min(1, Math.log(price / 1024.0) / Math.log(98.3466796875)));
	}

	/** XZ at radius rho and absolute degrees around the block centre. */
	public static double atX(double rho, double deg) {
		// Coordinates are model pixels around the block centre at 8. Z subtracts the sine, so 90
		// degrees at radius 4 gives (8, 4).
		return 8 + rho * Math.cos(Math.toRadians(deg));
	}

	public static double atZ(double rho, double deg) {
		return 8 - rho * Math.sin(Math.toRadians(deg));
	}

	/** Signed angle difference in -180..180. */
	public static double angDiff(double a, double b) {
		// Java's % keeps the dividend's sign, hence the +360 step. For example, angDiff(10, 350)
		// goes from -160 to 200 and returns 20. Results lie from -180 up to, but not including,
		// 180.
		double d = (a - b + 180) % 360;
		if (d < 0) {
			d += 360;
		}
		return d - 180;
	}
}
