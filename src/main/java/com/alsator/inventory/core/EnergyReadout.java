/*
 * Turns a map of named float values, plus an optional reserve and outlook, into one set of energy
 * figures for display. read picks the source by block shape. Banks, controllers and devices read
 * their energy keys from the map through stored(), while connectors and boards take their stored
 * side from the reserve. Figures that end up with a stored side then get a clock choice from
 * quote, and clock turns that choice into a projection. Missing or non-finite map values count as
 * absent, and read as zero where a number is needed.
 */
package com.alsator.inventory.core;

import com.alsator.power.ReserveProjection;

import java.util.Map;
import java.util.function.Supplier;

/**
 * Reads the energy figures a face quotes from a value map, so every face that shows
 * energy reads the same keys the same way.
 */
public final class EnergyReadout {
	private EnergyReadout() {}

	/** The kind of block being read, which decides the keys it quotes. */
	public enum Shape {
		/** Stored energy, rates and a block count. */
		BANK,
		/** Stored energy and rates. */
		CONTROLLER,
		/** Stored side and rates from the reserve, with a connector count. */
		CONNECTOR,
		/** Stored side from the reserve, rates from the map. */
		BOARD,
		/** Throughput only, nothing stored. */
		METER,
		/** Stored energy and rates. */
		DEVICE
	}

	/** What the count figure counts. */
	public enum Count {
		NONE, BLOCKS, WIRES
	}

	/** Which clock the face shows for a stored block. */
	public enum Clock {
		/** The face's own estimate. */
		OWN,
		/** The time quoted by the outlook. */
		QUOTED,
		/** No clock. */
		NONE
	}

	/**
	 * A forecast from outside the block: whether one applies, and the ticks until short
	 * and until full, {@code -1} when unknown.
	 */
	public record Outlook(boolean managed, int shortInTicks, int fullInTicks) {
		public static final Outlook UNMANAGED = new Outlook(false, -1, -1);

		public static Outlook managed(int shortInTicks, int fullInTicks) {
			return new Outlook(true, shortInTicks, fullInTicks);
		}

		/**
		 * A managed outlook from a reserve forecast: its ticks until short, and the tick of
		 * its first FULL milestone (at least 1). A missing or empty forecast gives neither.
		 */
		public static Outlook ofForecast(ReserveProjection.Result forecast) {
			if (forecast == null || forecast.trace().length == 0)
				return managed(-1, -1);
			ReserveProjection.Milestone full = forecast.first(ReserveProjection.Kind.FULL);
			// A FULL milestone at tick 0 becomes 1, because quote needs a positive tick to show
			// it.
			return Outlook.managed(forecast.ticksToShort(), full == null ? -1 : Math.max(1, full.tick()));
		}
	}

	/** The clock a face shows: whose it is, whether it runs toward full, and its ticks. */
	public record Quote(Clock clock, boolean full, int ticks) {
		public static final Quote OWN = new Quote(Clock.OWN, false, 0);
		public static final Quote NONE = new Quote(Clock.NONE, false, 0);
	}

	/**
	 * The figures a face quotes. {@code hasStored} is false when there is no stored side
	 * with a capacity; {@code countKind} names what {@code count} counts.
	 */
	public record Figures(boolean hasStored, long stored, long capacity, boolean hasFlows, long inPerTick,
						  long outPerTick, Count countKind, long count, Quote quote) {
		public long netPerTick() {
			return inPerTick - outPerTick;
		}

		/** The fill in [0, 1], or 0 when the capacity is unknown. */
		public double fill() {
			return capacity > 0 ? Math.max(0, Math.min(1, (double) stored / capacity)) : 0;
		}

		/** A copy with another quote. */
		Figures with(Quote quote) {
			return new Figures(hasStored, stored, capacity, hasFlows, inPerTick, outPerTick, countKind, count, quote);
		}
	}

	/** A reserve's figures, read by the shapes that have no stored side of their own. */
	public record Reserve(boolean present, long stored, long capacity, long inPerTick, long outPerTick) {
		public static final Reserve NONE = new Reserve(false, 0, 0, 0, 0);
	}

	/** Reads the figures with no outside outlook. */
	public static Figures read(Shape shape, Map<String, Float> values, Reserve reserve) {
		return read(shape, values, reserve, Outlook.UNMANAGED);
	}

	/** Reads the figures for a shape; figures with a stored side get the quote for the outlook. */
	public static Figures read(Shape shape, Map<String, Float> values, Reserve reserve, Outlook outlook) {
		Reserve r = reserve == null ? Reserve.NONE : reserve;
		Figures f = switch (shape) {
			case BANK, CONTROLLER, DEVICE -> stored(shape, values);
			// Connectors always report flows, even when the reserve is absent and its rates are
			// zero.
			case CONNECTOR -> new Figures(r.present() && r.capacity() > 0, r.stored(), r.capacity(), true, r.inPerTick(),
					r.outPerTick(), has(values, "connector_count") ? Count.WIRES : Count.NONE, whole(values,
					"connector_count"), Quote.NONE);
			case BOARD -> new Figures(r.present() && r.capacity() > 0, r.stored(), r.capacity(), has(values,
					"energy_input_rate") || has(values, "energy_output_rate"), whole(values,
					"energy_input_rate"), whole(values, "energy_output_rate"), Count.NONE, 0, Quote.NONE);
			// When meter_rate is present it fills both in and out, so the net reads 0; otherwise
			// the input and output rates are used.
			case METER -> new Figures(false, 0, 0, has(values, "meter_rate") || has(values,
					"energy_input_rate"), first(values, "meter_rate", "energy_input_rate"), first(values,
					"meter_rate", "energy_output_rate"), Count.NONE, 0, Quote.NONE);
		};
		// Only figures with a stored side and a capacity get a clock; the others keep Quote.NONE.
		return f.hasStored() ? f.with(quote(shape, outlook)) : f;
	}

	/**
	 * Which clock to show: the face's own unless the outlook is managed or the shape is a
	 * controller or a board; then the ticks until short, else until full, else none.
	 */
	public static Quote quote(Shape shape, Outlook outlook) {
		Outlook o = outlook == null ? Outlook.UNMANAGED : outlook;
		// Controllers and boards always take the timer path, even with an unmanaged outlook, whose
		// -1 ticks then give no clock.
		boolean timer = o.managed() || shape == Shape.CONTROLLER || shape == Shape.BOARD;
		if (!timer)
			return Quote.OWN;
		// Zero ticks to short gives no clock at all, not a clock toward full. Example: short -1
		// and full 400 give a clock toward full of 400 ticks.
		if (o.shortInTicks() == 0)
			return Quote.NONE;
		if (o.shortInTicks() > 0)
			return new Quote(Clock.QUOTED, false, o.shortInTicks());
		return o.fullInTicks() > 0 ? new Quote(Clock.QUOTED, true, o.fullInTicks()) : Quote.NONE;
	}

	/** The projection for a quote: the face's own, the quoted ticks in seconds, or none. */
	public static FlowClock.Projection clock(Quote q, Supplier<FlowClock.Projection> own) {
		return switch (q == null ? Clock.NONE : q.clock()) {
			// The supplier is called only for OWN, so that projection is built only when it is
			// shown.
			case OWN -> own.get();
			// At 20 ticks per second, 1200 ticks quote as 60 seconds.
			case QUOTED -> new FlowClock.Projection(q.full() ? FlowClock.Kind.FULL : FlowClock.Kind.RUNTIME,
					q.ticks() / 20.0);
			case NONE -> FlowClock.Projection.NONE;
		};
	}

	/** Stored figures from the map; a missing in or out rate is derived from the net rate. */
	private static Figures stored(Shape shape, Map<String, Float> v) {
		boolean has = has(v, "energy_stored");
		long stored = whole(v, "energy_stored");
		// Without a capacity key the stored amount doubles as the capacity, so the fill reads 1.
		long capacity = has(v, "energy_capacity") ? whole(v, "energy_capacity") : stored;
		boolean in = has(v, "energy_input_rate"), out = has(v, "energy_output_rate"),
				net = has(v, "energy_net_rate");
		long inRate = whole(v, "energy_input_rate"), outRate = whole(v, "energy_output_rate");
		// A net rate fills in whichever of in and out is missing, clamped at zero. Examples: net
		// -40 alone gives in 0 and out 40; out 30 with net 20 gives in 50; in 50 with net 20 gives
		// out 30.
		if (net && !(in && out)) {
			long n = whole(v, "energy_net_rate");
			if (!in && !out) {
				inRate = Math.max(0, n);
				outRate = Math.max(0, -n);
			} else if (!in)
				inRate = Math.max(0, n + outRate);
			else
				outRate = Math.max(0, inRate - n);
		}
		long count = 0;
		Count countKind = Count.NONE;
		if (shape == Shape.BANK) {
			// bank_blocks wins over accumulator_size when both are present; other shapes get no
			// count.
			if (has(v, "bank_blocks")) {
				countKind = Count.BLOCKS;
				count = whole(v, "bank_blocks");
			} else if (has(v, "accumulator_size")) {
				countKind = Count.BLOCKS;
				count = whole(v, "accumulator_size");
			}
		}
		boolean hasFlows = in || out || net;
		// A stored amount of 0 with no capacity key also gives capacity 0, so there is no stored
		// side.
		return new Figures(has && capacity > 0, stored, capacity, hasFlows, inRate, outRate, countKind, count,
				Quote.NONE);
	}

	private static boolean has(Map<String, Float> v, String k) {
		Float f = v.get(k);
		// Absent keys, NaN and infinities all count as missing.
		return f != null && Float.isFinite(f);
	}

	private static long whole(Map<String, Float> v, String k) {
		Float f = v.get(k);
		// Rounds to the nearest whole number, so 2.5 reads as 3.
		return f != null && Float.isFinite(f) ? Math.round((double) f.floatValue()) : 0;
	}

	private static long first(Map<String, Float> v, String primary, String fallback) {
		// The fallback reads 0 when it is missing too.
		return has(v, primary) ? whole(v, primary) : whole(v, fallback);
	}
}
