/*
 * Keeps the last 300 supply, demand and shed samples in three parallel arrays used as a ring.
 * record clamps the values, pushRaw writes them at head, head advances modulo SIZE, and count
 * grows until it reaches SIZE. Readers map logical index 0, the oldest sample, to slot start() +
 * i. replace and clear reset head and count without zeroing the arrays; reads check i < count, so
 * stale slots are never returned.
 */
package com.alsator.gui.pdu;

/**
 * Client-side bounded history of PDU log samples.
 *
 * <p>Three parallel primitive arrays in a ring buffer: {@code short[]} supply,
 * {@code short[]} demand, {@code byte[]} shed. Supply and demand saturate into
 * shorts at 32767 FE/t; shed clamps to [0, 127].
 *
 * <p>Pure Java - no Minecraft imports. Index 0 is the oldest retained sample.
 */
public final class PduHistory {

	/** Ring capacity in samples. */
	public static final int SIZE = 300;

	/**
	 * MAX_FE equals Short.MAX_VALUE and MAX_SHED equals Byte.MAX_VALUE, so clamped values fit
	 * their arrays without sign wrap.
	 */
	public static final int MAX_FE = 0x7FFF;
	public static final int MAX_SHED = 0x7F;

	/**
	 * One sample is the triple stored at the same index of all three arrays.
	 */
	private final short[] supply = new short[SIZE];
	private final short[] demand = new short[SIZE];
	private final byte[] shed = new byte[SIZE];
	private int head;   // index of next write
	private int count;  // number of filled slots (0..SIZE)

	public int count() { return count; }
	public int capacity() { return SIZE; }
	public boolean isEmpty() { return count == 0; }

	/**
	 * Appends one sample: {@code supplyFe} / {@code demandFe} clamp to
	 * [0, 32767] (shorts), {@code shed} to [0, 127]. When the ring is full the
	 * oldest sample is overwritten. Each entry is written across all three
	 * arrays together.
	 */
	public void record(int supplyFe, int demandFe, int shedLevel) {
		// Both values are clamped before the narrowing casts, so record(40000, -5, 200) stores
		// 32767, 0 and 127.
		pushRaw(clampFe(supplyFe), clampFe(demandFe),
				(byte) Math.max(0, Math.min(MAX_SHED, shedLevel)));
	}

	/** Raw (already-typed) append, shared by {@link #record} and {@link #replace}. */
	public void pushRaw(short sup, short dem, byte s) {
		supply[head] = sup;
		demand[head] = dem;
		shed[head] = s;
		// After 300 writes head is back at slot 0, overwriting the oldest sample.
		head = (head + 1) % SIZE;
		// count stops at SIZE; from then on every write replaces the oldest entry.
		if (count < SIZE) count++;
	}

	static short clampFe(int value) {
		return (short) Math.max(0, Math.min(MAX_FE, value));
	}

	/** {@code head - count} modulo {@link #SIZE} (no negative drift) is the oldest sample's slot. */
	private int start() {
		// head - count can be negative, so the double modulo keeps the slot in [0, SIZE). With
		// head 5 and count 300 the oldest is slot 5; with head 5 and count 5 it is slot 0.
		return ((head - count) % SIZE + SIZE) % SIZE;
	}

	private void check(int i) {
		// Bounds are checked against count, not SIZE, so unfilled slots are unreachable.
		if (i < 0 || i >= count) {
			throw new IndexOutOfBoundsException("sample " + i + " of " + count);
		}
	}

	public short supplyAt(int i) { check(i); return supply[(start() + i) % SIZE]; }
	public short demandAt(int i) { check(i); return demand[(start() + i) % SIZE]; }
	public byte shedAt(int i) { check(i); return shed[(start() + i) % SIZE]; }

	/** Oldest-first copy of the supply series. */
	public short[] supplyChronological() {
		short[] out = new short[count];
		for (int i = 0; i < count; i++) out[i] = supplyAt(i);
		return out;
	}

	/** Oldest-first copy of the demand series. */
	public short[] demandChronological() {
		short[] out = new short[count];
		for (int i = 0; i < count; i++) out[i] = demandAt(i);
		return out;
	}

	/** Oldest-first copy of the shed series. */
	public byte[] shedChronological() {
		byte[] out = new byte[count];
		for (int i = 0; i < count; i++) out[i] = shedAt(i);
		return out;
	}

	/**
	 * Bulk-install: clears, then pushes the first {@code min(limit, len)}
	 * samples of the three parallel arrays, {@code len} being the shortest.
	 */
	public void replace(short[] sup, short[] dem, byte[] s, int limit) {
		head = 0;
		count = 0;
		// The shortest array and the limit bound the copy; a negative limit copies nothing. More
		// than 300 samples wrap the ring, leaving only the last 300 of those copied.
		int len = Math.min(limit, Math.min(sup.length, Math.min(dem.length, s.length)));
		for (int i = 0; i < len; i++) pushRaw(sup[i], dem[i], s[i]);
	}

	/** Forget everything. */
	public void clear() {
		// The arrays keep their old values; resetting count alone hides them from every reader.
		head = 0;
		count = 0;
	}
}
