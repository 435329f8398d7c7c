/*
 * Keeps a fixed-size ring of periodic samples and turns game ticks into period stamps and clock
 * positions. Callers turn a tick into its period and stamp with periodOf and stampOf, then call
 * record or recordGap once per period. append refuses periods not newer than the last one and
 * fills skipped periods with gap samples, and push writes into the three parallel arrays at one
 * shared ring position. Readers index samples oldest first through at; reading adds clock fields
 * and a six-sample net change. Export and restore carry the ring out and back in.
 */
package com.alsator.inventory.core;

import java.util.Arrays;
import java.util.OptionalInt;

/**
 * A ring of up to {@link #CAPACITY} samples, each kept with its stamp (the index of the
 * period it was taken in) and whether it is a gap. One period is {@link #PERIOD_TICKS}
 * game ticks, so a game day holds {@link #STEPS_A_DAY} samples of 12 game minutes each.
 */
public final class ChartHistory {
	/** The span of one sample, in game ticks. */
	public static final int PERIOD_TICKS = 200;
	/** The most samples the ring keeps. */
	public static final int CAPACITY = 360;

	/** Samples per game day of 24000 ticks. */
	public static final int STEPS_A_DAY = (int) (24000L / PERIOD_TICKS);
	/** Samples in 1200 ticks: the distance the net rate of a {@link Reading} is taken over. */
	public static final int MINUTE_SAMPLES = (int) (1200L / PERIOD_TICKS);
	/** The night stretch within a day, in steps: day ticks 13000 to 23000. */
	public static final int NIGHT_FROM = STEPS_A_DAY * 13000 / 24000;
	/**
	 * With 120 steps a day, night runs from step 65 inclusive to step 115 exclusive, as tested by
	 * night().
	 */
	public static final int NIGHT_TO = STEPS_A_DAY * 23000 / 24000;

	/** The game day a stamp falls in. Floor, so negative stamps land on negative days. */
	public static int day(int stamp) {
		// Example: stamp -1 is day -1, and stamp 120 is day 1.
		return Math.floorDiv(stamp, STEPS_A_DAY);
	}

	/** The stamp's position within its game day, 0 to {@code STEPS_A_DAY - 1}. */
	public static int step(int stamp) {
		// Example: stamp -1 gives step 119, the last step of day -1.
		return Math.floorMod(stamp, STEPS_A_DAY);
	}

	/** The hour on the clock; step 0 reads as 06:00. */
	public static int hour(int stamp) {
		// Five steps make an hour. Step 65 gives 6 + 13 = 19, and step 95 wraps 6 + 19 = 25 round
		// to hour 1.
		return (6 + step(stamp) / (STEPS_A_DAY / 24)) % 24;
	}

	/** The minute of the hour, in steps of 12. */
	public static int minute(int stamp) {
		// Example: step 7 is the third step of its hour, so the minute is 2 * 12 = 24, and with
		// hour() giving 7 the clock reads 07:24.
		return step(stamp) % (STEPS_A_DAY / 24) * (60 / (STEPS_A_DAY / 24));
	}

	public static boolean night(int stamp) {
		// Step 65 counts as night; step 115 does not.
		int step = step(stamp);
		return step >= NIGHT_FROM && step < NIGHT_TO;
	}

	/**
	 * Whether two consecutive samples' stamps are not consecutive: a step back, or a
	 * forward leap of more than one.
	 */
	public static boolean jump(int older, int newer) {
		// Equal stamps give a delta of 0 and are not a jump.
		int delta = newer - older;
		return delta < 0 || delta > 1;
	}

	/** The period a game tick belongs to. */
	public static long periodOf(long gameTime) {
		return Math.floorDiv(gameTime, PERIOD_TICKS);
	}

	/** Whether this tick opens a new period, i.e. whether it is a sample tick. */
	public static boolean isSampleTick(long gameTime) {
		return Math.floorMod(gameTime, PERIOD_TICKS) == 0L;
	}

	/** The stamp of the period a game tick belongs to. */
	public static int stampOf(long gameTime) {
		return (int) Math.floorDiv(gameTime, PERIOD_TICKS);
	}

	private final int[] values = new int[CAPACITY];
	private final int[] stamps = new int[CAPACITY];
	private final boolean[] gaps = new boolean[CAPACITY];
	private int start; // index of the oldest sample
	private int size;
	private long lastPeriod = Long.MIN_VALUE; // the period of the newest sample

	/** Record a sample for the given period, with its stamp. */
	public void record(long period, int stamp, int value) {
		append(period, stamp, value, false);
	}

	/** Record a gap sample: no value is known for this period. */
	public void recordGap(long period, int stamp) {
		append(period, stamp, 0, true);
	}

	private void append(long period, int stamp, int value, boolean gap) {
		// The first sample, ever or after clear, has nothing before it to fill from.
		if (lastPeriod != Long.MIN_VALUE) {
			if (period <= lastPeriod)
				return; // already have this period (or a newer one)
			// Periods skipped since the newest sample are filled with gaps, at most a ring's worth.
			long missing = period - lastPeriod - 1;
			// Gap stamps count back from the new stamp. Example: newest period 10, new period 13:
			// missing is 2, so gaps stamped stamp-2 and stamp-1 go in before the sample. More than
			// CAPACITY-1 gaps would all be pushed out again by the new sample, hence the cap.
			for (long m = Math.min(missing, CAPACITY - 1); m >= 1; m--) {
				push((int) (stamp - m), 0, true);
			}
		}
		push(stamp, value, gap);
		// Set only after the push, so the next call refuses any period equal to or earlier than
		// this one.
		lastPeriod = period;
	}

	private void push(int stamp, int value, boolean gap) {
		int index;
		// Below capacity the sample goes in the free slot after the newest. Once full, the oldest
		// slot is overwritten and start moves on, so the ring holds the newest CAPACITY samples.
		if (size < CAPACITY) {
			index = (start + size) % CAPACITY;
			size++;
		} else {
			index = start;
			start = (start + 1) % CAPACITY;
		}
		values[index] = value;
		stamps[index] = stamp;
		gaps[index] = gap;
	}

	public int size() {
		return size;
	}

	/** The period of the newest sample, or {@link Long#MIN_VALUE} when empty. */
	public long lastPeriod() {
		return lastPeriod;
	}

	private int at(int i) {
		// Logical index 0 is the oldest sample; the modulo maps it onto the physical arrays.
		if (i < 0 || i >= size)
			throw new IndexOutOfBoundsException(i + " of " + size);
		return (start + i) % CAPACITY;
	}

	/** The i-th sample, oldest first (0 .. size-1). */
	public int value(int i) {
		return values[at(i)];
	}

	/** The stamp of the i-th sample, oldest first. */
	public int stamp(int i) {
		return stamps[at(i)];
	}

	/** Whether the i-th slot is a gap, not a reading. */
	public boolean gap(int i) {
		return gaps[at(i)];
	}

	/** The newest reading actually stored, or empty if none yet. */
	public OptionalInt newestValue() {
		// Walks back from the newest sample past any trailing gaps.
		for (int i = size - 1; i >= 0; i--)
			if (!gap(i))
				return OptionalInt.of(value(i));
		return OptionalInt.empty();
	}

	public void clear() {
		// The arrays are left as they are. With size 0 their old contents can't be reached, and
		// the next push overwrites them.
		start = 0;
		size = 0;
		// Resetting lastPeriod lets the next append take any period without filling gaps.
		lastPeriod = Long.MIN_VALUE;
	}

	/**
	 * A sample decoded for display: its clock position, whether its stamp jumped from the
	 * previous sample's, and the change over the last {@link #MINUTE_SAMPLES} samples when
	 * none of them is a gap.
	 */
	public record Reading(int day, int hour, int minute, boolean clockJumped, boolean gap, int value,
			boolean hasNet, int netPerMinute) {}

	public Reading reading(int i) {
		int stamp = stamp(i);
		// The first sample has no predecessor, so it never reports a jump.
		boolean jumped = i > 0 && jump(stamp(i - 1), stamp);
		if (gap(i))
			return new Reading(day(stamp), hour(stamp), minute(stamp), jumped, true, 0, false, 0);
		// Needs the sample MINUTE_SAMPLES back, and every sample from it to this one, to be
		// readings. Example: i = 10 holding 130, with value(4) = 100, gives netPerMinute 30.
		boolean hasNet = i >= MINUTE_SAMPLES;
		for (int k = i - MINUTE_SAMPLES; hasNet && k <= i; k++)
			if (gap(k))
				hasNet = false;
		int net = hasNet ? value(i) - value(i - MINUTE_SAMPLES) : 0;
		return new Reading(day(stamp), hour(stamp), minute(stamp), jumped, false, value(i), hasNet, net);
	}

	/** For serialising. Oldest first. */
	public int[] exportValues() {
		int[] out = new int[size];
		for (int i = 0; i < size; i++)
			out[i] = value(i);
		return out;
	}

	/** The stamps, in the same order as {@link #exportValues()}. */
	public int[] exportStamps() {
		int[] out = new int[size];
		for (int i = 0; i < size; i++)
			out[i] = stamp(i);
		return out;
	}

	/** The gap flags, in the same order as {@link #exportValues()}. */
	public byte[] exportFlags() {
		byte[] out = new byte[size];
		for (int i = 0; i < size; i++)
			out[i] = (byte) (gap(i) ? 1 : 0);
		return out;
	}

	/**
	 * For deserialising: the arrays oldest first, cut to the shortest of them and to the
	 * newest {@link #CAPACITY} entries.
	 */
	public void restore(long lastPeriod, int[] values, int[] stamps, byte[] gaps) {
		clear();
		int n = Math.min(Math.min(values.length, stamps.length), gaps.length);
		// Example: 400 entries keep only indices 40 to 399.
		int from = Math.max(0, n - CAPACITY);
		// Uses push, not append, so restored stamps are taken as given: no gap filling and no
		// period check.
		for (int i = from; i < n; i++)
			push(stamps[i], values[i], gaps[i] != 0);
		// An empty restore leaves the period unset.
		this.lastPeriod = size == 0 ? Long.MIN_VALUE : lastPeriod;
	}

	/** An independent copy. */
	public ChartHistory copy() {
		ChartHistory out = new ChartHistory();
		// Round-trips through freshly built export arrays, so the copy shares no arrays with this
		// one.
		out.restore(lastPeriod, exportValues(), exportStamps(), exportFlags());
		return out;
	}

	@Override
	public String toString() {
		return "ChartHistory[" + size + " to " + lastPeriod + ": " + Arrays.toString(exportValues()) + "]";
	}
}
