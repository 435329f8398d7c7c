/*
 * Picks the ship's navigation target from inputs the caller has read off the Navigation Table, and
 * packs either the point or the player-facing reason there is none into one immutable record.
 * choose checks in a fixed order. With no table it fails at once. A usable lodestone wins. A lost
 * or other-dimension lodestone fails with its own message. Only after that is the map centre
 * tried. Every failure goes through none, so callers test found() and show problem when it is
 * false.
 */
package com.alsator.vccmk4.air.core;

import javax.annotation.Nullable;

/**
 * Which destination the ship should navigate to, and why there is none when
 * nothing can be used.
 *
 * <p>Two sources, in order of preference:
 * <ol>
 * <li>The lodestone the compass on the Navigation Table is locked on.
 * <li>The map centre on the Navigation Table.
 * </ol>
 * <p>
 * Pure value type: the caller gathers the inputs and this only picks and
 * reports.
 * @param source where the destination came from
 * @param x x of the destination ({@code NaN} when not found)
 * @param y y of the destination
 * @param z z of the destination
 * @param tableElsewhere the lodestone was chosen while the table's map names
 *     a point more than {@link #AGREE} blocks away from it
 * @param problem why no destination could be used, phrased for the player;
 *     empty when {@link #found()}
 */
public record NavDestination(Source source, double x, double y, double z, boolean tableElsewhere, String problem) {

	/** Where the destination came from. */
	public enum Source { NONE, LODESTONE, TABLE }

	/**
	 * Lodestone and map points within this many blocks of each other are
	 * read as the same destination.
	 */
	public static final double AGREE = 4.0;

	/**
	 * A shared no-destination value with an empty problem; choose never returns it, since each of
	 * its failures carries a message.
	 */
	public static final NavDestination NONE = new NavDestination(Source.NONE, Double.NaN, Double.NaN, Double.NaN, false, "");

	/**
	 * A null source becomes NONE and a null problem becomes the empty string, so found() and
	 * problem never need a null check.
	 */
	public NavDestination {
		source = source == null ? Source.NONE : source;
		problem = problem == null ? "" : problem;
	}

	/**
	 * Decided by source alone, with no check on the coordinates; choose only builds LODESTONE or
	 * TABLE from points that passed valid.
	 */
	public boolean found() {
		return source != Source.NONE;
	}

	/** The destination as an {@code {x, z}} array, or {@code null} when there is none. */
	@Nullable
	public double[] xz() {
		// A new array is built on each call, so the caller may keep or change it freely.
		return found() ? new double[]{ x, z } : null;
	}

	/**
	 * Choose the destination.
	 *
	 * @param hasNavigationTable whether the ship has a Navigation Table
	 * @param lodestone the Navigation Table's lodestone position, {@code null} when unusable
	 * @param lodestoneSet the compass is locked on a lodestone that can no longer be found
	 * @param lodestoneOtherDimension the lodestone is in another dimension
	 * @param tableMap the Navigation Table's map centre, {@code null} when there is none
	 */
	public static NavDestination choose(boolean hasNavigationTable,
	                                    @Nullable double[] lodestone, boolean lodestoneSet,
	                                    boolean lodestoneOtherDimension,
	                                    @Nullable double[] tableMap) {
		// Without a table no other input is looked at, not even a valid lodestone.
		if (!hasNavigationTable) return none("No Navigation Table on this ship: Go to has nowhere to go.");

		if (valid(lodestone)) {
			// The lodestone wins; flag it when the map names a different point (see AGREE).
			boolean tableElsewhere = valid(tableMap) && distance(lodestone, tableMap) > AGREE;
			// Example: a lodestone at (0, 64, 0) and a map at (3, 64, 4) are 5 blocks apart, which
			// is more than AGREE, so tableElsewhere is true; at 4 blocks or less it stays false.
			return new NavDestination(Source.LODESTONE, lodestone[0], lodestone[1], lodestone[2],
					tableElsewhere, "");
		}

		// Each case needs a different action from the player, so each gets its own message.
		if (lodestoneSet)
			return none("The compass on the Navigation Table has lost its lodestone: lock it on one again for Go to.");
		// Reached only when the lodestone is unusable; a lost or other-dimension lodestone stops
		// here even when a valid map is on the table.
		if (lodestoneOtherDimension)
			return none("The compass on the Navigation Table points at a lodestone in another dimension.");

		if (valid(tableMap)) return new NavDestination(Source.TABLE, tableMap[0], tableMap[1], tableMap[2], false, "");
		return none("Nothing on the Navigation Table to go to: put an anchored compass or a map on it.");
	}

	private static NavDestination none(String problem) {
		return new NavDestination(Source.NONE, Double.NaN, Double.NaN, Double.NaN, false, problem);
	}

	/**
	 * A point needs at least three entries, all finite; extra entries are ignored, and one NaN or
	 * infinite coordinate makes it unusable.
	 */
	private static boolean valid(@Nullable double[] p) {
		return p != null && p.length >= 3 && Double.isFinite(p[0]) && Double.isFinite(p[1]) && Double.isFinite(p[2]);
	}

	/**
	 * Straight-line distance over all three axes, so a height difference alone can set
	 * tableElsewhere.
	 */
	private static double distance(double[] a, double[] b) {
		return Math.sqrt((a[0] - b[0]) * (a[0] - b[0]) + (a[1] - b[1]) * (a[1] - b[1]) + (a[2] - b[2]) * (a[2] - b[2]));
	}
}
