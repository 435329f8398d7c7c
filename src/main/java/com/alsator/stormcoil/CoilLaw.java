/*
 * Derives the coil's power figures from its stage and tuning value. The input rate comes from
 * scanning the wire tiers for the first rate that covers one volley per tick. Output is fixed at
 * the HV tier's rate, and a strike's energy and the bank size both scale with tuning. terms()
 * packs these figures into a CoilStores.Terms, which the store methods read on each call. Every
 * result is clamped to the range 0..Integer.MAX_VALUE.
 */
package com.alsator.stormcoil;

import com.alsator.power.ConnectorTier;
import com.alsator.power.WireTier;

/**
 * The Stormcoil's rates and capacities, worked out from the stage and the
 * tuning value.
 */
public final class CoilLaw {

	public static final int DEFAULT_BASE = 8192;

	/** Ticks of tuning rate that one strike is worth. */
	public static final int STRIKE_TICKS = 1200;

	/** Strikes the bank has room for. */
	public static final int STRIKES_HELD = 10;

	/** Full volleys the capacitor holds. */
	public static final int CAPACITOR_VOLLEYS = 8;

	/** Ticks over which one volley is paid for. */
	public static final int ZAP_INTERVAL = 20;

	public static final int WIND_UP = 10;

	/**
	 * The engaged() window: a zap keeps the coil engaged for 200 ticks.
	 */
	public static final int ENGAGED_TICKS = 200;

	private CoilLaw() {}

	/** The first wire tier's rate that covers one volley per tick, or the HV rate. */
	public static int inRate(CoilStage stage, int base) {
		// The FE per tick that one volley needs. For stage TWO this is 40,000 × 2 targets / 20 =
		// 4,000.
		long pour = volleyRate(stage.zapCost, stage.targets());
		// Base is held at least 1, so a zero or negative base still yields a positive rate.
		long alone = Math.max(1, base);
		// Tiers are tried in declaration order, and the first whose rate reaches pour wins.
		for (WireTier w : WireTier.values())
			if (alone * w.multiplier() >= pour) return saturate(alone * w.multiplier());
		// When no tier covers pour, the HV rate is returned even though it falls short.
		return saturate(alone * WireTier.HV.multiplier());
	}

	/**
	 * Gives the first wire tier whose rate reaches inRate's result, or HV when none does.
	 */
	public static WireTier inWire(CoilStage stage, int base) {
		long need = inRate(stage, base);
		for (WireTier w : WireTier.values())
			if ((long) Math.max(1, base) * w.multiplier() >= need) return w;
		return WireTier.HV;
	}

	/**
	 * Does the same scan over connector tiers, falling back to INDUSTRIAL.
	 */
	public static ConnectorTier inConnector(CoilStage stage, int base) {
		long need = inRate(stage, base);
		for (ConnectorTier c : ConnectorTier.values())
			if ((long) Math.max(1, base) * c.multiplier() >= need) return c;
		return ConnectorTier.INDUSTRIAL;
	}

	/** FE per tick that pays for one volley over ZAP_INTERVAL ticks, rounded up. */
	public static int volleyRate(int zapCost, int targets) {
		// Adding ZAP_INTERVAL - 1 before dividing rounds up, so 20,001 × 1 gives 1,001 rather than
		// 1,000. Negative inputs count as 0.
		return saturate((Math.max(0L, zapCost) * Math.max(0, targets) + ZAP_INTERVAL - 1) / ZAP_INTERVAL);
	}

	/** OUT always runs at the top wire tier's rate. */
	public static int outRate(int tuning) {
		// Tuning is held at least 1.
		return saturate((long) Math.max(1, tuning) * WireTier.HV.multiplier());
	}

	/** One strike: the tuning rate for STRIKE_TICKS ticks. */
	public static int strikeFe(int tuning) {
		// For example, tuning 100 gives 120,000 FE.
		return saturate(Math.max(1, tuning) * (long) STRIKE_TICKS);
	}

	/** Room for exactly STRIKES_HELD of the same strike. */
	public static int bankSize(int tuning) {
		// For example, tuning 100 gives 1,200,000 FE.
		return saturate(strikeFe(tuning) * (long) STRIKES_HELD);
	}

	/** A held charge released over ZAP_INTERVAL ticks, capped per tick. */
	public static int arcRate(int held, int cap) {
		// The per-tick rate rounds up, so 45 held gives (45 + 19) / 20 = 3, which the cap then
		// limits.
		long perTick = (Math.max(0L, held) + ZAP_INTERVAL - 1) / ZAP_INTERVAL;
		return (int) Math.max(0L, Math.min(perTick, Math.max(0, cap)));
	}

	public static boolean engaged(long now, long lastZapAt) {
		// Long.MIN_VALUE means no zap yet, and a zap stamped after now does not count. With
		// lastZapAt 1000, now 1199 is engaged and 1200 is not.
		return lastZapAt != Long.MIN_VALUE && lastZapAt <= now && now - lastZapAt < ENGAGED_TICKS;
	}

	/**
	 * The tuning value also serves as inRate's base.
	 */
	public static CoilStores.Terms terms(CoilStage stage, boolean zapsWanted, int tuning) {
		return new CoilStores.Terms(stage.zapCost, stage.capacitorSize(), inRate(stage, tuning),
				outRate(tuning), zapsWanted, strikeFe(tuning), bankSize(tuning), stage.targets());
	}

	/**
	 * Negative values become 0.
	 */
	private static int saturate(long v) { return (int) Math.max(0, Math.min(Integer.MAX_VALUE, v)); }
}
