/*
 * Builds a station board for a Display Link from stored pathway data. near scans every pathway in
 * PathwayStore for the closest named stop around the link's source block. provideText then asks
 * PathwayTraffic for that pathway's tracks and keeps only those whose next stop is this node. when
 * and clock turn each kept track's state and ETA into its first column, and sortKey orders the
 * rows. Nothing is kept between calls, so every refresh rebuilds the board from the store and the
 * traffic.
 */
package com.alsator.display;

import com.alsator.surveyor.PathwayStore;
import com.alsator.surveyor.PathwayTraffic;
import com.alsator.surveyor.RouteTrack;
import com.alsator.surveyor.core.PathNode;
import com.alsator.surveyor.core.Pathway;
import com.alsator.surveyor.core.RouteRunner;
import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;
import com.simibubi.create.content.redstone.displayLink.target.DisplayTargetStats;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;

/**
 * Pathway station board. Shows the named stop nearest to the display link's source block and
 * lists the vessels headed for it with their ETA, waiting vessels first.
 */
public class PathwayStationDisplaySource extends DisplaySource {

	/**
	 * Search radius in blocks for near. It is squared to seed the best distance, so a stop whose
	 * weighted squared distance is exactly 64 is not picked up.
	 */
	public static final double REACH = 8.0;

	@Override
	protected String getTranslationKey() {
		return "pathway_station";
	}

	@Override
	public int getPassiveRefreshTicks() {
		return 20;
	}

	/**
	 * Holds the pathway with the node, because the board needs the pathway's id and name for
	 * traffic and the node's id and name for matching and the heading.
	 */
	public record Station(Pathway pathway, PathNode node) {
	}

	@Override
	public List<MutableComponent> provideText(DisplayLinkContext context, DisplayTargetStats stats) {
		// Pathway data is read from the server-side store, so any other level gives the shared
		// EMPTY list.
		if (!(context.level() instanceof ServerLevel level))
			return EMPTY;
		Station station = near(level, context.getSourcePos());
		if (station == null)
			return List.of(Component.translatable("create_stats.display_source.pathway_station.none"));

		// The station name heads the board.
		List<MutableComponent> lines = new ArrayList<>();
		lines.add(Component.literal(station.node().name()));

		// Collect the vessels calling at this stop, then list them ordered by their sort key.
		List<String[]> callers = new ArrayList<>();
		// Runs parallel to callers: index i in both lists belongs to the same track, which is why
		// both are appended in the same step.
		List<Integer> whenKeys = new ArrayList<>();
		for (RouteTrack t : PathwayTraffic.on(level, station.pathway().id())) {
			String when = when(t, station.node().id());
			if (when == null)
				continue;
			callers.add(new String[] { when, t.name(), station.pathway().name() });
			whenKeys.add(sortKey(t, station.node().id()));
		}
		// Sorting indexes rather than the rows keeps the key lookup by index valid. List.sort is
		// stable, so tracks with equal keys keep their traffic order.
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < callers.size(); i++)
			order.add(i);
		order.sort(Comparator.comparingInt(whenKeys::get));
		// One row is kept for the station name. cap never drops below 1, so a one-row target still
		// gets the name plus one caller, two lines in all.
		int cap = Math.max(1, stats.maxRows() - 1);
		for (int i = 0; i < order.size() && i < cap; i++) {
			String[] c = callers.get(order.get(i));
			lines.add(Component.literal(c[0] + "  " + c[1] + "  " + c[2]));
		}
		// The "nothing" line is only added when the target has a row beyond the name.
		if (callers.isEmpty() && stats.maxRows() > 1)
			lines.add(Component.translatable("create_stats.display_source.pathway_station.nothing"));
		return lines;
	}

	/**
	 * What this stop shows for one vessel: "now" while it waits, else the clock toward the stop;
	 * null when the stop isn't the vessel's next one.
	 */
	@Nullable
	static String when(RouteTrack track, int nodeId) {
		// A track shows at this stop only while this node is its next stop. The state is compared
		// with the WAITING ordinal because the track holds its state as a number.
		if (track.nextStop() != nodeId)
			return null;
		if (track.state() == RouteRunner.State.WAITING.ordinal())
			return "now";
		return clock(track.eta());
	}

	static String clock(double eta) {
		// !(eta >= 0) also rejects NaN, since every comparison with NaN is false.
		if (!(eta >= 0) || Double.isInfinite(eta))
			return "~";
		if (eta < 10)
			return "now";
		// Rounds up to the next 15 seconds: 23 s gives ceil(1.53) * 15 = 30 s, 45 s stays 45 s,
		// and 59 s shows as 60 s.
		if (eta < 60)
			return (int) (Math.ceil(eta / 15) * 15) + " s";
		// Rounds to the nearest minute: 89 s gives round(1.48) = 1 min, and 90 s gives 2 min.
		return Math.round(eta / 60) + " min";
	}

	/** Waiting vessels sort first, then by ETA; unknown ETAs sort last. */
	private static int sortKey(RouteTrack t, int nodeId) {
		if (t.state() == RouteRunner.State.WAITING.ordinal())
			return -1;
		// Waiting tracks get -1, which is below any rounded non-negative ETA. Negative and NaN
		// ETAs fail the test and take Integer.MAX_VALUE.
		return t.eta() >= 0 ? Math.round(t.eta()) : Integer.MAX_VALUE;
	}

	/** Closest named stop within REACH blocks of the given position, or null. */
	@Nullable
	public static Station near(ServerLevel level, BlockPos pos) {
		Station best = null;
		// Seeding with REACH squared means only stops strictly inside the radius can win.
		double bestSq = REACH * REACH;
		for (Pathway pathway : PathwayStore.get(level).all()) {
			for (PathNode node : pathway.nodes()) {
				// Unnamed nodes and nodes that are not stops are skipped.
				if (node.name().isEmpty() || !node.isStop())
					continue;
				// Node coordinates are measured from the centre of the source block, hence the
				// 0.5.
				double dx = node.x() - (pos.getX() + 0.5);
				double dy = node.y() - (pos.getY() + 0.5);
				double dz = node.z() - (pos.getZ() + 0.5);
				// Vertical offset counts at half distance.
				double sq = dx * dx + dy * dy * 0.25 + dz * dz;
				// With a strict comparison, the first stop found keeps a tie. Example: 4 blocks up
				// and 6 across gives 36 + 16 * 0.25 = 40, which is under 64 and so in reach.
				if (sq < bestSq) {
					bestSq = sq;
					best = new Station(pathway, node);
				}
			}
		}
		return best;
	}

}
