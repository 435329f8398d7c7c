/*
 * Holds the plain arithmetic behind the dance. It tests whether a train's name and carriage count
 * qualify, checks the game tick for beats, half beats and bars, and computes a show's end tick and
 * whether it is still running. It also converts note-block notes into sound pitches and RGB
 * colours into note-particle colour values. Nothing here holds state, so every result depends only
 * on the arguments and the constants.
 */
package com.alsator.train.egg;

/**
 * Manifest, a train easter egg.
 *
 * <p>A six-carriage train named Manifest dances while it moves: the timing here is
 * all computed from the level's game time, so every train on a server keeps the
 * same beat. A beat is {@value #BEAT_TICKS} ticks and a bar is
 * {@value #BEATS_PER_BAR} beats.</p>
 */
public final class ManifestEgg {
	private ManifestEgg() {}

	/** The train's name. */
	public static final String NAME = "Manifest";

	/** The exact carriage count the train must have. */
	public static final int CARRIAGES = 6;

	/** A train has to be moving faster than this to dance. */
	public static final double MIN_SPEED = 0.01;

	/**
	 * With 10-tick beats, a half beat is 5 ticks and a bar is 40. The tick tests below all use
	 * floorMod, so they also give correct answers for negative times.
	 */
	public static final int BEAT_TICKS = 10;
	public static final int HALF_BEAT_TICKS = BEAT_TICKS / 2;
	public static final int BEATS_PER_BAR = 4;
	public static final int BAR_TICKS = BEAT_TICKS * BEATS_PER_BAR;

	/** Minimum length of a show, before rounding up to the next bar. */
	public static final int SHOW_TICKS = 160;

	/** Ticks between successive carriages' roll-call bells. */
	public static final int ROLL_CALL_SPACING = 3;

	/** Radius around a dancing carriage in which players receive the advancement. */
	public static final double AUDIENCE_RADIUS = 16.0;

	/** One colour per carriage, front first. */
	public static final int[] COLOURS = {
			0x3CE05A,
			0xB45CFF,
			0xFF6FB5,
			0x4FA8FF,
			0xFF5A5A,
			0xFFE04F,
	};

	/** Note block notes for the roll-call bells, one per call. */
	public static final int[] ROLL_CALL_NOTES = { 6, 10, 13, 15, 18, 22 };

	/** The roll-call notes as sound pitches. */
	public static final float[] ROLL_CALL_PITCHES = notePitches(ROLL_CALL_NOTES);

	/** Name (ignoring case and surrounding whitespace) and carriage count match. */
	public static boolean isManifest(String trainName, int carriageCount) {
		// The carriage count is checked first as the cheapest test. A null name never matches, and
		// because of strip, " manifest " matches while "Manifest 2" does not.
		return carriageCount == CARRIAGES
				&& trainName != null
				&& NAME.equalsIgnoreCase(trainName.strip());
	}

	/** Name, carriage count and a moving train: the full set. */
	public static boolean matches(String trainName, int carriageCount, double speed) {
		// Math.abs lets a train running in reverse dance too; a speed of exactly MIN_SPEED does
		// not count.
		return Math.abs(speed) > MIN_SPEED && isManifest(trainName, carriageCount);
	}

	public static boolean isBeat(long gameTime) {
		return Math.floorMod(gameTime, BEAT_TICKS) == 0;
	}

	public static boolean isMove(long gameTime) {
		return Math.floorMod(gameTime, BAR_TICKS) == 0;
	}

	public static boolean isHalfBeat(long gameTime) {
		return Math.floorMod(gameTime, HALF_BEAT_TICKS) == 0;
	}

	/**
	 * The end of a show starting now: {@link #SHOW_TICKS} on, rounded up to the next
	 * bar boundary.
	 */
	public static long showUntil(long gameTime) {
		// Adds SHOW_TICKS, then adds floorMod(-end, 40), the distance up to the next multiple of
		// 40. Starting at 1005, end is 1165, -1165 mod 40 is 35, and the result is 1200. Starting
		// at 1000, end is 1160, already on a bar, so it stays 1160.
		long end = gameTime + SHOW_TICKS;
		return end + Math.floorMod(-end, BAR_TICKS);
	}

	/** A show is running while its end is still ahead, and no further ahead than a fresh show could set it. */
	public static boolean isShowing(long gameTime, long showUntil) {
		// A fresh showUntil is at most 160 + 39 ticks ahead. Any value more than 200 ahead, such
		// as one left over after the game time went back, therefore counts as not showing.
		return gameTime < showUntil && showUntil - gameTime <= SHOW_TICKS + BAR_TICKS;
	}

	/** True within the last beat of a running show. */
	public static boolean isFinalBeat(long gameTime, long showUntil) {
		// With showUntil at 1200, ticks 1190 to 1199 are the final beat.
		return isShowing(gameTime, showUntil) && showUntil - gameTime <= BEAT_TICKS;
	}

	/** A note pitch: 12 is unity, 0 an octave down, 24 an octave up. */
	public static float notePitch(int note) {
		// Uses equal temperament: note 6 gives 2^(-0.5), about 0.707, and note 22 gives 2^(10/12),
		// about 1.78.
		return (float) Math.pow(2.0, (note - 12) / 12.0);
	}

	/**
	 * The note particle colour value (0..1, in steps of 1/24) whose colour lies
	 * nearest the given RGB colour.
	 */
	public static double noteHue(int rgb) {
		// Unpacks 0xRRGGBB into three channels in 0..1. It then tries all 25 values from 0/24 to
		// 24/24 and keeps the one with the smallest squared RGB distance. Because the test is
		// strict <, a tie keeps the lower step.
		double r = ((rgb >> 16) & 0xFF) / 255.0;
		double g = ((rgb >> 8) & 0xFF) / 255.0;
		double b = (rgb & 0xFF) / 255.0;
		int best = 0;
		double bestDistance = Double.MAX_VALUE;
		for (int step = 0; step <= 24; step++) {
			double phase = step / 24.0;
			double dr = noteChannel(phase, 0.0) - r;
			double dg = noteChannel(phase, 1 / 3.0) - g;
			double db = noteChannel(phase, 2 / 3.0) - b;
			double d = dr * dr + dg * dg + db * db;
			if (d < bestDistance) {
				bestDistance = d;
				best = step;
			}
		}
		return best / 24.0;
	}

	/** One channel of the note particle's colour at the given colour value. */
	static double noteChannel(double colourNote, double offset) {
		// All three channels use one sine, shifted a third of a cycle apart; each result is
		// clamped at 0 and never exceeds 1. At value 0, red is 0.35 and green is
		// sin(2π/3)·0.65+0.35 ≈ 0.91. Blue would be about -0.21 and is clamped to 0.
		return Math.max(0.0, Math.sin(2.0 * Math.PI * (colourNote + offset)) * 0.65 + 0.35);
	}

	private static float[] notePitches(int[] notes) {
		float[] pitches = new float[notes.length];
		for (int i = 0; i < notes.length; i++)
			pitches[i] = notePitch(notes[i]);
		return pitches;
	}
}
