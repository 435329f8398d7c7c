/*
 * Computes, as static pure functions, the numbers behind the PDU Flow tab. These cover tier bands
 * from per-tier need and served arrays, the source/sink split of one tick's supply and draw, pixel
 * layouts for spines and buses, particle motion, and the budget ladder's scale and one-line
 * verdict. flow() turns Inputs into two Node lists, fit() caps each list's length, and layout() or
 * busSlots() turn the nodes into pixel segments. Every FE sum goes through plus(), which reads
 * negatives as zero and saturates at Integer.MAX_VALUE, so no total wraps. Nothing is kept between
 * calls.
 */
package com.alsator.gui.pdu;

import com.alsator.power.FePriority;
import com.alsator.power.PduMode;
import com.alsator.power.PduReason;

import java.util.ArrayList;
import java.util.List;

/**
 * The Flow tab's data: the tick's Sankey shape and the helpers around it, as
 * pure functions.
 *
 * <p>The model only <i>partitions</i> what the controller reported: where
 * supply came from, how much each priority tier was served, what went to the
 * back boss. A draw that outran the visible sources is shown as coming from
 * the buffer.
 */
public final class PduFlowModel {
	private PduFlowModel() {}

	/** A priority tier's band, left to right, with the demand/shed split inside it. */
	public record TierSpan(FePriority tier, int start, int servedEnd, int end) {
		/**
		 * For spans built by tierSpans, start <= servedEnd <= end always holds, because served is
		 * clamped to [0, need], so both demand() and shed() are non-negative there.
		 */
		public int demand() { return end - start; }
		public int shed() { return end - servedEnd; }
	}

	/**
	 * Lays the tiers with demand end to end. {@code servedByTier} may be
	 * shorter than the tier array, or null: a missing served side reads zero,
	 * so such a tier paints as all shed rather than all served.
	 */
	public static List<TierSpan> tierSpans(int[] needByTier, int[] servedByTier) {
		FePriority[] tiers = FePriority.values();
		List<TierSpan> spans = new ArrayList<>(tiers.length);
		int cursor = 0;
		for (int i = 0; i < tiers.length; i++) {
			// A negative or missing need reads zero, and a zero-need tier gets no span, so the
			// list can be shorter than the tier count and skip tiers.
			int need = needByTier != null && i < needByTier.length ? Math.max(0, needByTier[i]) : 0;
			if (need <= 0) continue;
			// Served is clamped to [0, need], so over-serving cannot push servedEnd past end.
			int served = servedByTier != null && i < servedByTier.length
					? Math.max(0, Math.min(need, servedByTier[i])) : 0;
			// With needs {10, 0, 5} and served {4, 9, 7}, index 0 spans start 0, servedEnd 4, end
			// 10; index 1 is skipped; index 2 spans 10, 15, 15, since its served 7 clamps to 5.
			spans.add(new TierSpan(tiers[i], cursor,
					PduFlowModel.plus(cursor, served), PduFlowModel.plus(cursor, need)));
			// The cursor advances by need through plus(), so a huge demand saturates instead of
			// wrapping negative.
			cursor = PduFlowModel.plus(cursor, need);
		}
		return spans;
	}

	/**
	 * A flow node's category: a <b>source</b> the FE comes from, or a
	 * <b>sink</b> it goes to, with its default label.
	 */
	public enum Kind {
		/**
		 * The boolean marks a source (true) or a sink; fit() picks OTHER_IN or OTHER_OUT from its
		 * own side flag, not from this one.
		 */
		SOLAR(true, "Solar"),
		GENERATORS(true, "Generators"),
		CONTROLLER(true, "Battery Controller"),
		UNPRICED(true, "Unpriced feed"),
		SOURCE_BUFFERS(true, "Source buffers"),
		LEG_SOURCES(true, "Leg sources"),
		/** The panel's own buffer covering a draw the supply could not. */
		FROM_BUFFER(true, "From buffer"),
		/** Priority tier sinks: demand served. */
		CRITICAL(false, "Critical"),
		HIGH(false, "High"),
		NORMAL(false, "Normal"),
		LOW(false, "Low"),
		OPTIONAL(false, "Optional"),
		EXPORT(false, "Back boss export"),
		CHARGING(false, "Charging banks"),
		UPKEEP(false, "Panel upkeep"),
		/** Supply left over after every sink. */
		SPARE(false, "Spare"),
		/** Smaller sources merged into one node. */
		OTHER_IN(true, "Others"),
		/** Smaller sinks merged into one node. */
		OTHER_OUT(false, "Others");

		private final boolean source;
		private final String label;

		Kind(boolean source, String label) {
			this.source = source;
			this.label = label;
		}

		public boolean isSource() { return source; }
		public String label() { return label; }

		/** The sink a served priority tier draws into. */
		public static Kind forTier(FePriority tier) {
			// A switch expression over an enum with no default must cover every constant, so a new
			// FePriority tier will not compile until it is added here, in tier() and in
			// PduGlyphs.tierColour.
			return switch (tier) {
				case CRITICAL -> CRITICAL;
				case HIGH -> HIGH;
				case NORMAL -> NORMAL;
				case LOW -> LOW;
				case OPTIONAL -> OPTIONAL;
			};
		}

		/** The tier a tier sink reports ({@code null} for everything else). */
		public FePriority tier() {
			// The inverse of forTier for the five tier sinks; sources, EXPORT, CHARGING, UPKEEP,
			// SPARE and the OTHER nodes fall to null.
			return switch (this) {
				case CRITICAL -> FePriority.CRITICAL;
				case HIGH -> FePriority.HIGH;
				case NORMAL -> FePriority.NORMAL;
				case LOW -> FePriority.LOW;
				case OPTIONAL -> FePriority.OPTIONAL;
				default -> null;
			};
		}
	}

	/** One Sankey end: what moved, and how much. */
	public record Node(Kind kind, int fe) {}

	/**
	 * A rendered flow. {@link #total} is the shared scale: the wider side is
	 * exactly as tall as the spine, so both sides of every ribbon fit.
	 */
	public record Flow(List<Node> in, List<Node> out, int total) {
		/** The sum of one side's nodes. */
		public int sum(boolean inSide) {
			int s = 0;
			// Summed with plus(), so a side whose nodes add past Integer.MAX_VALUE reports the
			// ceiling.
			for (Node n : inSide ? in : out) s = plus(s, n.fe());
			return s;
		}
	}

	/** The supply side of a flow, split by where it comes from; all parts clamp non-negative. */
	public record SupplyParts(int priced, int weatherShare, int observed, int linked,
			int legs, boolean allPriced, boolean controllerLinked) {
		/**
		 * priced is clamped before weatherShare, so weatherShare lands in [0, priced]; for example
		 * priced 100 with weatherShare 130 keeps 100. This keeps flow()'s Generators share from
		 * going negative.
		 */
		public SupplyParts {
			priced = Math.max(0, priced);
			weatherShare = Math.max(0, Math.min(priced, weatherShare));
			observed = Math.max(0, observed);
			linked = Math.max(0, linked);
			legs = Math.max(0, legs);
		}

		/** Without the priced and controller-link flags (both false). */
		public SupplyParts(int priced, int weatherShare, int observed, int linked, int legs) {
			this(priced, weatherShare, observed, linked, legs, false, false);
		}

		/** Without the controller-link flag (false). */
		public SupplyParts(int priced, int weatherShare, int observed, int linked, int legs,
				boolean allPriced) {
			this(priced, weatherShare, observed, linked, legs, allPriced, false);
		}

		/** The side feeds alone: whichever view sees the most of them. */
		public int sideSupply() {
			// With priced 80, observed 120 and linked 90 this gives 120, and flow() charges the 40
			// above priced to its unpriced/controller node.
			return Math.max(Math.max(priced, observed), linked);
		}

		/** Side supply plus the legs' own sources (the shared scale). */
		public int total() {
			return plus(sideSupply(), legs);
		}
	}

	/** The sampled shape of one tick. */
	public record Inputs(SupplyParts supply, int[] tierServed, int backExport,
			int bankCharging, int upkeep) {}

	/**
	 * Partitions one break-out into its flow. Each node's FE is charged to the
	 * side that actually has it, so both sides sum to the spine's throughput and
	 * the ribbons meet every node exactly - nothing is drawn that did not move.
	 */
	public static Flow flow(Inputs in) {
		SupplyParts env = in.supply();
		List<Node> sources = new ArrayList<>(6);
		// The priced supply splits into the weather's share (Solar) and the
		// rest (Generators); whatever the side supply holds beyond the priced
		// part gets its own source node.
		int weatherShare = env.weatherShare();
		// Never negative, because the constructor caps weatherShare at priced.
		int generatorsShare = env.priced() - weatherShare;
		// Never negative, because sideSupply() is at least priced.
		int unpriced = env.sideSupply() - env.priced();
		// add() drops zero parts, so only sources that actually supplied appear.
		add(sources, Kind.SOLAR, weatherShare);
		add(sources, Kind.GENERATORS, generatorsShare);
		// Without a controller link, an observed draw above the linked one is
		// labelled as source buffers when every source is priced, otherwise as
		// an unpriced feed; in every other case it is the controller's.
		Kind unpricedKind = env.controllerLinked()
				? Kind.CONTROLLER
				: env.linked() < env.observed()
						? (env.allPriced() ? Kind.SOURCE_BUFFERS : Kind.UNPRICED)
						: Kind.CONTROLLER;
		add(sources, unpricedKind, unpriced);
		add(sources, Kind.LEG_SOURCES, env.legs());
		// The supply scale is side supply plus the legs' sources, the same sum that the nodes
		// added above reach.
		int total = env.total();

		List<Node> sinks = new ArrayList<>(9);
		int served = 0;
		FePriority[] tiers = FePriority.values();
		for (int i = 0; i < tiers.length; i++) {
			// A null or short tierServed reads zero for the missing tiers, and negatives clamp to
			// zero, matching what add() keeps.
			int feTier = in.tierServed() != null && i < in.tierServed().length
					? Math.max(0, in.tierServed()[i]) : 0;
			// The tier sinks follow FePriority's declared order.
			add(sinks, Kind.forTier(tiers[i]), feTier);
			served = plus(served, feTier);
		}
		add(sinks, Kind.EXPORT, in.backExport());
		add(sinks, Kind.CHARGING, in.bankCharging());
		add(sinks, Kind.UPKEEP, in.upkeep());
		// Each extra sink clamps at zero so out equals the sum of the sink nodes actually added.
		int out = plus(served, plus(Math.max(0, in.backExport()),
				plus(Math.max(0, in.bankCharging()), Math.max(0, in.upkeep()))));

		// With total 100 and out 130, a 30 FE FROM_BUFFER source is added and the flow's total is
		// 130. With out 70, a 30 FE SPARE sink is added instead and the total stays 100, so both
		// sides reach Math.max(total, out).
		if (out > total) {
			// A draw the supply cannot explain was taken from the buffer.
			add(sources, Kind.FROM_BUFFER, out - total);
		} else {
			add(sinks, Kind.SPARE, total - out);
		}
		// Both lists are returned as unmodifiable copies.
		return new Flow(List.copyOf(sources), List.copyOf(sinks), Math.max(total, out));
	}

	private static void add(List<Node> into, Kind kind, int fe) {
		// Only positive FE is stored, so every Node in a Flow has fe > 0.
		if (fe > 0) into.add(new Node(kind, fe));
	}

	/** Demand plus shed shared over the legs plus shed, never below 1. */
	public static int capacity(int demand, int shed, int legsBeneath) {
		// Integer division floors. With demand 100, shed 20 and 3 legs, 120 / 23 gives 5. With no
		// legs and no shed the divisor is 1, and the result never drops below 1.
		return Math.max(1, (Math.max(0, demand) + Math.max(0, shed))
				/ Math.max(1, legsBeneath + Math.max(0, shed)));
	}

	/**
	 * Caps a side at {@code limit} nodes: the {@code limit - 1} largest keep
	 * their place and the rest merge into one {@code OTHER_*} node.
	 */
	public static List<Node> fit(List<Node> nodes, int limit, boolean inSide) {
		// A list already within the limit is returned as the same instance. A limit of zero or
		// less acts as 1, which keeps nothing and merges every node into one OTHER node.
		if (nodes.size() <= Math.max(1, limit)) return nodes;
		int keep = Math.max(1, limit) - 1;
		List<Node> ranked = new ArrayList<>(nodes);
		// Sorted largest first; List.sort is stable, so among equal FE the earlier node keeps its
		// place.
		ranked.sort((a, b) -> Integer.compare(b.fe(), a.fe()));
		// An identity set is used because Node is a record with value equality: two distinct nodes
		// with the same kind and FE would otherwise both count as kept.
		java.util.Set<Node> kept = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
		for (int i = 0; i < keep; i++) kept.add(ranked.get(i));
		List<Node> out = new ArrayList<>(limit);
		int merged = 0;
		// Walking the original list keeps the survivors in their first order; the merged node is
		// always appended last.
		for (Node n : nodes) {
			if (kept.contains(n)) out.add(n);
			else merged = plus(merged, n.fe());
		}
		if (merged > 0) out.add(new Node(inSide ? Kind.OTHER_IN : Kind.OTHER_OUT, merged));
		return out;
	}

	/**
	 * Splits a bus {@code width} pixels wide, starting at {@code x0}, into one
	 * slot per segment, proportional to its FE; flat {@code [x0, x1, ...]}.
	 * {@code demandFe} widens the scale when it exceeds the segments' sum; the
	 * last slot runs to the bus end.
	 */
	public static int[] busSlots(List<Node> segments, int demandFe, int x0, int width) {
		int n = segments.size();
		int[] slots = new int[n * 2];
		// Empty segments or a non-positive width give an all-zero array of length 2n.
		if (n == 0 || width <= 0) return slots;
		int total = 0;
		for (Node s : segments) total = plus(total, s.fe());
		// With width 100, segments 30 and 20, and demandFe 100, the first slot is 30 px and the
		// last runs the remaining 70 to the bus end. With demandFe 0 the scale is 50, so the first
		// slot is 60 px.
		int peer = Math.max(1, Math.max(demandFe, total));
		int x = x0;
		for (int i = 0; i < n; i++) {
			int w = i == n - 1 ? x0 + width - x
					: (int) ((long) width * segments.get(i).fe() / peer);
			slots[i * 2] = x;
			// Slot ends never fall before their start, even if x has already passed the bus end.
			slots[i * 2 + 1] = x + Math.max(0, w);
			x += Math.max(0, w);
		}
		return slots;
	}

	/**
	 * Lays node lengths along a spine: every node keeps at least {@code floor}
	 * pixels (a tiny flow stays visible) and the leftover splits by each node's
	 * FE, so node lengths stay honest modulo the floor. The final node absorbs
	 * the rounding remainder - the spine is covered edge to edge.
	 */
	public static int[] layout(List<Node> nodes, int top, int length, int gap, int floor) {
		int n = nodes.size();
		int[] segs = new int[n * 2];
		if (n == 0 || length <= 0) return segs;
		// The usable length is the length minus the gaps, but never below n, so each node can get
		// at least one pixel even when the gaps overrun length.
		int usable = Math.max(n, length - Math.max(0, gap) * (n - 1));
		// floorPx stays in [1, usable / n], so n floors always fit in usable.
		int floorPx = Math.max(1, Math.min(floor, usable / n));
		int total = 0;
		for (Node nd : nodes) total = plus(total, nd.fe());
		// Never negative, because floorPx * n <= usable.
		int leftover = usable - floorPx * n;

		int y = top;
		int alloc = 0;
		for (int i = 0; i < n; i++) {
			int h = floorPx;
			// For nodes with FE 1 and 3, length 110, gap 10 and floor 5: usable is 100, floorPx 5
			// and leftover 90. The first node gets a share of 90*1/4 = 22, so it runs [top,
			// top+27]. The last gets 5 + 90 - 22 = 73, so it runs [top+37, top+110] and ends
			// exactly at top + length.
			if (i == n - 1) {
				h += leftover - alloc; // take the remainder, so the spine is full
			} else if (total > 0) {
				int share = (int) ((long) leftover * nodes.get(i).fe() / total);
				h += share;
				alloc += share;
			}
			segs[i * 2] = y;
			segs[i * 2 + 1] = y + h;
			y += h + Math.max(0, gap);
		}
		return segs;
	}

	/** Particle speed along a ribbon, growing with log10(1 + FE); zero for no flow. */
	public static float particleSpeed(int logHz) {
		// logHz is read as an FE rate. At 9 the speed is 10 + 14 * log10(10) = 24 units per
		// second; any positive rate moves at least 10.
		if (logHz <= 0) return 0f;
		return 10f + 14f * (float) Math.log10(1.0 + logHz);
	}

	/** A particle's offset along a ribbon of length {@code span} after {@code elapsedMs}. */
	public static float particlePhase(long elapsedMs, int logHz, float span) {
		if (span <= 0f) return 0f;
		double t = elapsedMs / 1000.0;
		// At 2500 ms, speed 24 and span 50 the offset is 60 % 50 = 10. A negative elapsedMs yields
		// a negative offset, since % keeps the dividend's sign.
		return (float) ((t * particleSpeed(logHz)) % span);
	}

	/** Smoothstep ease: 3x^2 - 2x^3 over [0,1]. */
	public static float smooth(float frac) {
		// The input is clamped first, so 0.5 maps to 0.5 and 0.25 maps to 0.15625; the ends stay 0
		// and 1.
		float f = Math.max(0f, Math.min(1f, frac));
		return f * f * (3f - 2f * f);
	}

	/**
	 * The ladder's scale: the largest value it has to show plus 12% headroom,
	 * rounded up to a 1-2-5 step so neither track touches the card edge.
	 */
	public static int ladderScale(com.alsator.gui.pdu.PduFlowModel.Budgets shape,
			int poolCeiling, int shedNow) {
		// With run 400, admit 300 and forecastDrop 150, hold is 450. With a pool ceiling of 500
		// and no shed, the peak is 500, padded to 560, which niceCeil rounds to 1000.
		int hold = Math.max(shape.run(), shape.admit() + shape.forecastDrop());
		long peak = Math.max(Math.max(Math.max(1, poolCeiling), shedNow), hold);
		return niceCeil((long) Math.ceil(peak * 1.12));
	}

	/** The smallest 1-2-5 step (or its decade up at the steps' end) at or above {@code v}. */
	public static int niceCeil(long v) {
		if (v <= 1) return 1;
		long base = 1;
		while (base * 10 <= v && base <= Integer.MAX_VALUE / 10) base *= 10;
		for (long m : new long[] {1, 2, 5, 10}) {
			if (m * base >= v) return (int) Math.min(Integer.MAX_VALUE, m * base);
		}
		// Reached only when the cap stopped base below v's decade; like the loop's result, it
		// clamps to Integer.MAX_VALUE.
		return (int) Math.min(Integer.MAX_VALUE, 10 * base);
	}

	/** {@code fe} FE/t on a track {@code width} wide from {@code left}, against {@code ceiling}. */
	public static int ladderX(int fe, int ceiling, int left, int width) {
		// A degenerate scale or track pins the mark to the left edge.
		if (ceiling <= 0 || width <= 0) return left;
		// The fraction clamps to [0, 1], so a value over the ceiling sits at the right end. For fe
		// 250, ceiling 1000, left 10 and width 80 the result is 30.
		double frac = Math.max(0, Math.min(1, fe / (double) ceiling));
		return left + (int) Math.round(width * frac);
	}

	/** The tick's budgets, clamped non-negative. */
	public record Budgets(int run, int admit, int critical, int forecastDrop,
			int standing, int chargeClaim, int ride, boolean belowFloor,
			boolean linked, boolean surplus, boolean wireLimited, int ceiling) {
		public static final Budgets NONE = new Budgets(0, 0, 0, 0, 0, 0, 0, false, false, false, false, 0);
		/**
		 * Every int field clamps at zero; the booleans pass through unchanged.
		 */
		public Budgets {
			run = Math.max(0, run);
			admit = Math.max(0, admit);
			critical = Math.max(run, Math.max(0, critical)); // never below the run budget
			forecastDrop = Math.max(0, forecastDrop);
			standing = Math.max(0, standing);
			chargeClaim = Math.max(0, chargeClaim);
			ride = Math.max(0, ride);
			ceiling = Math.max(0, ceiling);
		}
	}

	/**
	 * The one-line verdict: the mode's note, or the reason holding the most FE
	 * back.
	 */
	public static String verdict(PduMode mode, Budgets shape, int shortfall,
			int[] throughputWaterFe, int throughputHeld) {
		// Checks run in a fixed order: the mode notes first, then the reserve floor, then the
		// all-running case, then the reason holding the most FE.
		if (mode == PduMode.OFF) {
			return "Off: every device is served in turn until the buffer runs dry. No budget is kept.";
		}
		if (mode == PduMode.MANUAL) {
			return "Manual: each tier runs while the buffer is above its threshold. No budget is kept.";
		}
		if (shape.belowFloor()) {
			return "The buffer is at its reserve floor: only Critical draws until it recovers.";
		}
		// throughputHeld counts held devices, so zero means nothing is held; surplus only chooses
		// between the two all-running lines.
		if (throughputHeld <= 0) {
			return shape.surplus() ? "Everything is running, with supply to spare."
					: String.format(java.util.Locale.ROOT,
							"Everything is running inside the %s FE/t budget.",
							fe(shape.run()));
		}
		PduReason dominant = dominant(throughputWaterFe);
		// dominant() only returns a reason whose ordinal is below the vector's length, so this
		// index is in range.
		int dominantFe = dominant == null ? 0
				: throughputWaterFe[dominant.ordinal()];
		String n = throughputHeld == 1 ? "1 device" : throughputHeld + " devices";
		// A held count with an all-zero or null reason vector gets the bare count line.
		if (dominant == null) {
			return n + " held back.";
		}
		return switch (dominant) {
			case SUPPLY_FALLING -> String.format(java.util.Locale.ROOT,
					"%s (%s FE/t) held: the supply is forecast to fall %s FE/t within the minute.",
					n, fe(dominantFe), fe(shape.forecastDrop()));
			case HEADROOM -> String.format(java.util.Locale.ROOT,
					"%s (%s FE/t) held: they fit the %s FE/t budget, not yet with headroom to spare.",
					n, fe(dominantFe), fe(shape.admit()));
			case OVER_CAPACITY -> String.format(java.util.Locale.ROOT,
					"%s (%s FE/t) shed: the legs are full at %s FE/t. More wire, not more generation.",
					n, fe(dominantFe), fe(shape.ceiling()));
			case CORE_RESERVE -> String.format(java.util.Locale.ROOT,
					"%s (%s FE/t) held to keep the last of the reserve for Critical.",
					n, fe(dominantFe));
			case AWAITING_SUPPLY -> String.format(java.util.Locale.ROOT,
					"%s (%s FE/t) waiting: they fit, and restart once supply is spare.",
					n, fe(dominantFe));
			// Staging and dwell waits share one line.
			case STAGED, AWAITING_DWELL -> String.format(java.util.Locale.ROOT,
					"%s (%s FE/t) restarting in stages, one at a time.",
					n, fe(dominantFe));
			// The same text as the belowFloor check, reached when the reason vector names the
			// floor but the budgets' flag is clear.
			case BELOW_FLOOR -> "The buffer is at its reserve floor: only Critical draws until it recovers.";
			case TIER_SHED -> String.format(java.util.Locale.ROOT,
					"%s (%s FE/t) off: the buffer is below their tier's threshold.",
					n, fe(dominantFe));
			// Any other reason uses the generation shortfall passed in.
			default -> String.format(java.util.Locale.ROOT,
					"%s (%s FE/t) shed: %s FE/t of generation stops short of them.",
					n, fe(dominantFe), fe(shortfall));
		};
	}

	/**
	 * The dominant reason in a per-reason FE vector, or null for an all-zero
	 * vector; ties resolve to the lower ordinal.
	 */
	public static PduReason dominant(int[] feByReason) {
		if (feByReason == null) return null;
		PduReason best = null;
		int bestFe = 0;
		PduReason[] reasons = PduReason.values();
		// Only the shorter of the reason list and the vector is read. Strict > keeps the earlier
		// reason on a tie and never picks a zero or negative entry.
		for (int i = 0; i < Math.min(reasons.length, feByReason.length); i++) {
			if (feByReason[i] > bestFe) {
				bestFe = feByReason[i];
				best = reasons[i];
			}
		}
		return best;
	}

	/** A FE magnitude in short form: {@code 9,480}, {@code 13.2k}, {@code 3.2M}. */
	public static String fe(int value) {
		// 9480 gives "9,480", 13200 gives "13.2k" and 3200000 gives "3.2M". Values under 10,000
		// keep grouping commas, and formatting uses the signed value, so negatives keep their
		// minus sign.
		int mag = Math.abs(value);
		if (mag >= 1_000_000) {
			return String.format(java.util.Locale.ROOT, "%.1fM", value / 1_000_000.0);
		}
		if (mag >= 10_000) {
			return String.format(java.util.Locale.ROOT, "%.1fk", value / 1000.0);
		}
		return String.format(java.util.Locale.ROOT, "%,d", value);
	}

	/** Saturating addition of the non-negative parts at the int ceiling. */
	static int plus(int a, int b) {
		// Negatives count as zero and the sum is taken in long, so plus(Integer.MAX_VALUE, 5)
		// gives Integer.MAX_VALUE and plus(-3, 4) gives 4.
		long sum = (long) Math.max(0, a) + Math.max(0, b);
		return sum > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) sum;
	}
}
