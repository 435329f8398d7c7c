/*
 * Maps each visor stroke, keyed by its tick and open flag, to the clock time at which this client
 * first saw it, in a map that holds at most 128 entries. secondsInto turns a sighting into elapsed
 * seconds, angle passes those seconds to VisorMotion, and firstSeen exposes the raw sighting to
 * HudSession for boot timing.
 */
package com.alsator.driverhelmet.client;

import com.alsator.client.AnimationClock;
import com.alsator.driverhelmet.HelmetVisor;
import com.alsator.driverhelmet.VisorMotion;

import java.util.LinkedHashMap;
import java.util.Map;

import net.createmod.catnip.animation.AnimationTickHolder;
import net.minecraft.client.Minecraft;

/**
 * Remembers when this client first saw each visor stroke, and derives the visor's current angle from it.
 */
public final class HelmetView {

	/** Strokes remembered before the eldest is forgotten. */
	private static final int REMEMBERED = 128;

	/**
	 * Because accessOrder is false, insertion order is kept, so eviction drops the stroke recorded
	 * earliest even if it is still being drawn. A later read then records it again, as history if
	 * it is old by then.
	 */
	private static final Map<Long, Double> FIRST_SEEN = new LinkedHashMap<Long, Double>(REMEMBERED, .75f, false) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<Long, Double> eldest) {
			return size() > REMEMBERED;
		}
	};

	/** A stroke further than this from now when first seen was not watched from its start, and is drawn settled. */
	static final double FRESH_TICKS = 60.0;

	/** Recorded first sighting of a stroke this client did not see begin. */
	private static final double HISTORY = Double.NEGATIVE_INFINITY;

	private HelmetView() {}

	/** The clock visor motion is measured with. */
	static double now() {
		Minecraft mc = Minecraft.getInstance();
		// The clock is in ticks and includes the partial tick; secondsInto divides by 20.
		return mc.level == null ? 0 : AnimationClock.time(mc.level, AnimationTickHolder.getPartialTicks());
	}

	/**
	 * Returns how many seconds into the stroke this visor is; a stroke this client did not see begin counts as settled.
	 */
	static double secondsInto(boolean open, long strokeTick) {
		double now = now();
		// The tick is doubled and the low bit holds the open flag, so an open and a close on the
		// same tick are separate entries: tick 100 open gives key 201, and closed gives 200.
		long key = strokeTick * 2 + (open ? 1 : 0);

		// first sighting: a fresh stroke starts now, an old one is marked as history
		Double firstSeen = FIRST_SEEN.get(key);
		if (firstSeen == null) {
			// The stroke tick is compared directly with the clock. With stroke 1000, a first
			// sighting at now 1030 differs by 30, which is under 60, so the stroke starts now; at
			// now 1100 it is recorded as history.
			firstSeen = (Math.abs(now - strokeTick) < FRESH_TICKS) ? now : HISTORY;
			FIRST_SEEN.put(key, firstSeen);
		}

		// A history stroke returns FRESH_TICKS reused as seconds, 60. Otherwise the result is
		// ticks since the sighting divided by 20, clamped at zero when the clock reads earlier
		// than the sighting.
		return firstSeen == HISTORY ? FRESH_TICKS : Math.max(0, (now - firstSeen) / 20d);
	}

	/**
	 * When this stroke was first seen, or NaN when this client did not see it begin.
	 */
	static double firstSeen(boolean open, long strokeTick) {
		// Called first so that an unseen stroke gets its sighting recorded before the lookup.
		secondsInto(open, strokeTick);
		Double recorded = FIRST_SEEN.get(strokeTick * 2 + (open ? 1 : 0));
		return recorded == null || recorded == HISTORY ? Double.NaN : recorded;
	}

	/** The visor's tilt right now, in degrees. */
	static double angle(boolean open, long strokeTick) {
		return VisorMotion.angleAt(open, secondsInto(open, strokeTick));
	}

	static double angle(HelmetVisor visor) {
		return angle(visor.open(), visor.strokeTick());
	}

}
