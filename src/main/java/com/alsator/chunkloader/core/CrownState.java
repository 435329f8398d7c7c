/*
 * Holds one snapshot of the crown display's values and converts it to and from a 28-long array,
 * with blockingId carried beside the array. The compact constructor replaces a null phase, reason
 * or blockingId, so pack() can call ordinal() and readers never see null. unpack falls back to
 * EMPTY when the array is missing or short. It decodes ordinals through Phase.of and Reason.of.
 */
package com.alsator.chunkloader.core;

/**
 * The Spark Crown displays' state in one immutable snapshot, with a
 * fixed-length long[] form for transfer. A record rather than setters
 * so a half-updated crown can never paint.
 */
public record CrownState(
		int held,
		int picked,
		int form,
		int tickingMask,
		CrownHold.Phase phase,
		float store,
		long storedFe,
		long capacityFe,
		int drawFePerTick,
		int pickedDrawFePerTick,
		int intakeFePerTick,
		int nextPriceFePerTick,
		int ownerTotal,
		int maxPerStation,
		int maxPerPlayer,
		int studs,
		int studARating,
		int studBRating,
		int heartbeat,
		int light,
		Reason reason,
		long otherStation,
		boolean blocked,
		int blockRight,
		int blockUp,
		int blockFront,
		String blockingId,
		int regionX,
		int regionZ
) {
	public enum Reason {
		NONE, NO_OWNER, REGION_TAKEN, ON_SABLE, SWITCHED_OFF, NO_POWER;

		public static Reason of(int index) {
			Reason[] all = values();
			// A negative or out-of-range index from a packed array becomes NONE instead of
			// throwing.
			return index >= 0 && index < all.length ? all[index] : NONE;
		}

		/** Whether holds may stay active for this reason. */
		public boolean mayHold() {
			return this == NONE || this == NO_POWER;
		}
	}

	/** The reset value: nothing held, no sources, everything off. */
	public static final CrownState EMPTY = new CrownState(0, 0, 0, 0, CrownHold.Phase.DARK, 0F,
			0, 0, 0, 0, 0, 0, 0,
			CrownLaw.DEFAULT.maxPerStation(), CrownLaw.DEFAULT.maxPerPlayer(),
			0, 0, 0, 0, 0, Reason.NONE, 0L, false, 0, 0, 0, "", 0, 0);

	/**
	 * The packed form: exactly {@link #PACKED} longs, encoded
	 * explicitly slot by slot below; {@code blockingId} travels
	 * separately.
	 */
	private static final int PACKED = 28;

	public CrownState {
		phase = phase == null ? CrownHold.Phase.DARK : phase;
		reason = reason == null ? Reason.NONE : reason;
		blockingId = blockingId == null ? "" : blockingId;
	}

	public boolean studAWired() {
		return (studs & 1) != 0;
	}

	public boolean studBWired() {
		return (studs & 2) != 0;
	}

	public boolean ticking(int slot) {
		// The range check matters because Java masks int shift distances to five bits, so slot 33
		// would otherwise read bit 1.
		return slot >= 0 && slot < 32 && (tickingMask >>> slot & 1) != 0;
	}

	/** 0..1 share of the stud's rating taken by its assigned intake. */
	public float studLoad(int which) {
		// Example: an intake of 300 with both studs wired at rating 200 splits 200 to A and 100 to
		// B. That gives loads of 1.0 and 0.5.
		int[] assigned = CrownStuds.split(intakeFePerTick, studARating, studBRating,
				studAWired(), studBWired());
		int rating = which == 1 ? studBRating : studARating;
		return rating <= 0 ? 0F : Math.min(1F, (float) assigned[which == 1 ? 1 : 0] / rating);
	}

	/** Seconds the stored energy lasts at the current draw. */
	public float rideThroughSeconds() {
		// storedFe / drawFePerTick is long division, so ticks truncate before the division by 20.
		// For example, 12000 FE at 100 per tick is 120 ticks, or 6 seconds.
		return drawFePerTick <= 0 ? 0F : (float) (storedFe / drawFePerTick) / 20F;
	}

	/** Widening-only encoding: the FE amounts stay full longs. */
	public long[] pack() {
		// The slot order here must match the indices read in unpack. store travels as its raw
		// float bits, and the sign-extended int comes back intact through the (int) cast.
		return new long[] {
				held, picked, form, tickingMask,
				phase.ordinal(), Float.floatToIntBits(store), storedFe, capacityFe,
				drawFePerTick, pickedDrawFePerTick, intakeFePerTick, nextPriceFePerTick,
				ownerTotal, maxPerStation, maxPerPlayer, studs, studARating, studBRating,
				heartbeat, light, reason.ordinal(), otherStation, blocked ? 1L : 0L,
				blockRight, blockUp, blockFront, regionX, regionZ
		};
	}

	public static CrownState unpack(long[] v, String blockingId) {
		if (v == null || v.length < PACKED) {
			return EMPTY;
		}
		return new CrownState((int) v[0], (int) v[1], (int) v[2], (int) v[3],
				CrownHold.Phase.of((int) v[4]), Float.intBitsToFloat((int) v[5]),
				v[6], v[7], (int) v[8], (int) v[9], (int) v[10], (int) v[11],
				(int) v[12], (int) v[13], (int) v[14], (int) v[15], (int) v[16],
				(int) v[17], (int) v[18], (int) v[19], Reason.of((int) v[20]),
				v[21], v[22] != 0L, (int) v[23], (int) v[24], (int) v[25],
				blockingId, (int) v[26], (int) v[27]);
	}
}
