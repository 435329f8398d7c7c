/*
 * Simulates the battery bank forward in fixed steps from a Setup snapshot and returns a Result
 * with percentage samples, generation per sample and dated milestones. Each step reads the
 * forecast generation and asks FeReserveBand for a report. It then sizes a charge claim through
 * FeChargePolicy, runs BatteryControllerPlan.plan over copies of the outputs that carry the
 * previous step's held flags, and trims managed slots through FeBoardDeal in boardServed. The
 * served totals split supply between generation and the bank, and set what enters the finite store
 * and what charges the bank. Per-output short and floored flags, the last stance and the full,
 * store and settle latches carry across steps, so each event is recorded only on its rising edge.
 */
package com.alsator.power;

import java.util.ArrayList;
import java.util.List;

/**
 * The bank's future, stepped over a fixed horizon. Each step assesses the reserve band, runs the
 * controller's planner over the outputs and moves the stored charge, recording a trace of the
 * charge level and the events along the way: supply changes, outputs going short or reaching their
 * floor, stance changes, the bank filling, the store filling and the bank coming to rest.
 *
 * Deterministic: identical setups forecast identically. The result is shaped for the network
 * codec as a byte trace and packed milestones.
 */
public final class ReserveProjection {

	// ---- tuning ------------------------------------------------------------------------------------

	/** How far ahead the forecast reaches: 36000 ticks, thirty minutes. */
	public static final int HORIZON_TICKS = 36000;

	/** Ticks per forecast step. */
	public static final int STEP_TICKS = 100;

	/** Ticks per point of the stored trace. */
	public static final int SAMPLE_TICKS = 600;

	/** Trace points over the default horizon, both ends included. */
	public static final int SAMPLES = HORIZON_TICKS / SAMPLE_TICKS + 1;

	/**
	 * Only static members are used; the class is never instantiated.
	 */
	private ReserveProjection() {}

	// ---- inputs ------------------------------------------------------------------------------------

	/**
	 * The bank and board as the projection starts from them. Negative amounts are clamped to zero,
	 * a missing band falls back to {@link FeReserveBand.Band#DEFAULT}, a missing supply to
	 * {@link SupplyForecast.Result#NONE}, and a missing claim band to {@code band}.
	 *
	 * @param stored            FE in the buffers right now
	 * @param capacity          the buffers' ceiling
	 * @param generation        generation at the start of the horizon
	 * @param outputs           the wired slots, held constant over the horizon
	 * @param band              the reserve band the report is assessed against
	 * @param rideTicks         the ride horizon, at least one tick
	 * @param maxClaimPct       recharge depth ceiling
	 * @param chargeRate        the most the buffers take in per tick
	 * @param claimAllowed      whether surplus may be claimed into the buffers and the store
	 * @param storeRoom         room left in the finite store
	 * @param storeRate         the most the store takes in per tick
	 * @param supply            the generation forecast; only its change since tick 0 moves the generation
	 * @param claimBand         the band the charge claim is sized against
	 * @param upstreamStance    when set, limits each step's report
	 * @param upstreamAllowance the allowance that goes with {@code upstreamStance}
	 */
	public record Setup(int stored, int capacity, int generation, List<BatteryControllerPlan.Output> outputs,
			FeReserveBand.Band band, int rideTicks, int dischargeRate, int chargeRate, int maxClaimPct,
			int portRate, boolean claimAllowed, int storeRoom, int storeRate,
			SupplyForecast.Result supply, FeReserveBand.Band claimBand,
			FeReserveReport.Stance upstreamStance, int upstreamAllowance) {

		/**
		 * Without a separate claim band or an upstream limit: the claim is sized against
		 * {@code band}, and no upstream stance bends the report.
		 */
		public Setup(int stored, int capacity, int generation, List<BatteryControllerPlan.Output> outputs,
				FeReserveBand.Band band, int rideTicks, int dischargeRate, int chargeRate, int maxClaimPct,
				int portRate, boolean claimAllowed, int storeRoom, int storeRate,
				SupplyForecast.Result supply) {
			// Defaults claimBand to band and leaves the upstream stance null with a zero
			// allowance, so project never calls limitedBy.
			this(stored, capacity, generation, outputs, band, rideTicks, dischargeRate, chargeRate, maxClaimPct,
					portRate, claimAllowed, storeRoom, storeRate, supply, band, null, 0);
		}

		public Setup(int stored, int capacity, int generation, List<BatteryControllerPlan.Output> outputs,
				FeReserveBand.Band band, int rideTicks, int dischargeRate, int chargeRate, int maxClaimPct,
				int portRate, boolean claimAllowed, int storeRoom, int storeRate) {
			// Passes SupplyForecast.Result.NONE as supply, so generationAt decides from that
			// result whether generation ever moves.
			this(stored, capacity, generation, outputs, band, rideTicks, dischargeRate, chargeRate, maxClaimPct,
					portRate, claimAllowed, storeRoom, storeRate, SupplyForecast.Result.NONE);
		}

		/**
		 * Normalises inputs so project can divide and subtract without guards. rideTicks becomes
		 * at least 1, amounts become non-negative, and outputs becomes an unmodifiable copy, which
		 * List.copyOf rejects if it holds a null element. maxClaimPct and portRate are not
		 * clamped.
		 */
		public Setup {
			stored = Math.max(0, stored);
			capacity = Math.max(0, capacity);
			generation = Math.max(0, generation);
			outputs = outputs == null ? List.of() : List.copyOf(outputs);
			band = band == null ? FeReserveBand.Band.DEFAULT : band;
			rideTicks = Math.max(1, rideTicks);
			dischargeRate = Math.max(0, dischargeRate);
			chargeRate = Math.max(0, chargeRate);
			storeRoom = Math.max(0, storeRoom);
			storeRate = Math.max(0, storeRate);
			supply = supply == null ? SupplyForecast.Result.NONE : supply;
			// Runs after band has been defaulted, so a null claimBand inherits the defaulted band
			// and never null.
			claimBand = claimBand == null ? band : claimBand;
			upstreamAllowance = Math.max(0, upstreamAllowance);
		}

		/** The forecast generation at {@code tick}: the starting generation moved by the supply's change since tick 0. */
		public int generationAt(int tick) {
			if (!supply.isPresent())
				return generation;
			// Adds the forecast's change, not its absolute value. Example: generation 500, at(0) =
			// 200 and at(tick) = 50 give 350. The sum is computed in long and clamped to
			// 0..Integer.MAX_VALUE, so a large drop cannot go negative or overflow.
			return (int) Math.max(0, Math.min(Integer.MAX_VALUE,
					(long) generation + supply.at(tick) - supply.at(0)));
		}
	}

	// ---- outputs -----------------------------------------------------------------------------------

	/** Kind of event on the horizon. */
	public enum Kind {
		/** An output starts going short; {@code output} names it. */
		SHORT,
		/** The band moves to another stance. */
		STANCE,
		/** An output's grant stops at its floor or is rationed. */
		FLOOR,
		/** The bank reaches capacity. */
		FULL,
		/** The finite store has no room left. */
		STORES_FULL,
		/** The bank stops changing somewhere other than full. */
		SETTLES,
		/** Solar generation starts. */
		SUN_UP,
		/** Solar generation stops. */
		SUN_DOWN,
		/** Burners run out of fuel. */
		FUEL_OUT
	}

	/**
	 * One dated event. {@code value} is kind-specific (0 for SHORT and FLOOR, the new stance ordinal
	 * for STANCE, FE/t for FUEL_OUT and the sun, the rest level in percent for SETTLES) and
	 * {@code socPct} is where the bank was at the time.
	 */
	public record Milestone(int tick, Kind kind, int output, int value, int socPct) {}

	/**
	 * One projection. {@code trace} holds one byte of stored charge in percent per sample, starting
	 * now. {@code shortNow} tells whether an output was already short when the horizon opened.
	 * {@code supply} is the generation the trace was walked with, one value per sample.
	 */
	public record Result(byte[] trace, List<Milestone> milestones, boolean shortNow, int[] supply) {

		/**
		 * Shared empty result; project returns it when capacity is zero, and controllerOutlook
		 * reads its empty trace as no banks.
		 */
		public static final Result NONE = new Result(new byte[0], List.of(), false, new int[0]);

		/**
		 * Only nulls are replaced. A non-null array or list is stored as the same reference, not
		 * copied.
		 */
		public Result {
			trace = trace == null ? new byte[0] : trace;
			milestones = milestones == null ? List.of() : milestones;
			supply = supply == null ? new int[0] : supply;
		}

		/** A result without a supply trace. */
		public Result(byte[] trace, List<Milestone> milestones, boolean shortNow) {
			this(trace, milestones, shortNow, null);
		}

		// ---- accessors the queries read ----

		public Milestone first(Kind kind) {
			// Milestones are kept in the order project added them, so this returns the
			// earliest-added event of the kind, which need not have the smallest tick. FULL,
			// STORES_FULL and SETTLES carry tick + step, and supply events carry their own tick.
			for (Milestone event : milestones)
				if (event.kind() == kind) return event;
			return null;
		}

		/**
		 * Bank-wide and supply events use output -1, so only SHORT and FLOOR match a slot index
		 * here.
		 */
		public Milestone first(Kind kind, int output) {
			for (Milestone event : milestones)
				if (event.kind() == kind && event.output() == output) return event;
			return null;
		}

		/** When the board starts going short, or -1 if it holds the horizon. */
		public int ticksToShort() {
			// An output that is short at tick 0 never gets a SHORT milestone, so shortNow is
			// checked first and reported as 0.
			if (shortNow) return 0;
			Milestone short_ = first(Kind.SHORT);
			return short_ == null ? -1 : short_.tick();
		}

		// ---- transcode for the codec (five ints per milestone) ----

		public int[] packMilestones() {
			// Each event takes five ints in this order: tick, kind ordinal, output, value, socPct.
			// unpack reads the same order, so reordering Kind changes what the numbers mean.
			int[] out = new int[milestones.size() * 5];
			for (int i = 0; i < milestones.size(); i++) {
				Milestone event = milestones.get(i);
				out[i * 5] = event.tick();
				out[i * 5 + 1] = event.kind().ordinal();
				out[i * 5 + 2] = event.output();
				out[i * 5 + 3] = event.value();
				out[i * 5 + 4] = event.socPct();
			}
			return out;
		}

		public static Result unpack(byte[] trace, int[] packed, boolean shortNow) {
			return unpack(trace, packed, shortNow, null);
		}

		public static Result unpack(byte[] trace, int[] packed, boolean shortNow, int[] supply) {
			List<Milestone> out = new ArrayList<>();
			Kind[] kinds = Kind.values();
			if (packed != null)
				for (int i = 0; i + 4 < packed.length; i += 5) {
					int kind = packed[i + 1];
					if (kind < 0 || kind >= kinds.length) continue; // unknown kinds are skipped
					out.add(new Milestone(packed[i], kinds[kind], packed[i + 2], packed[i + 3],
							packed[i + 4]));
				}
			// The milestone list is made unmodifiable; the trace and supply arrays are kept as
			// passed.
			return new Result(trace == null ? new byte[0] : trace, List.copyOf(out), shortNow, supply);
		}
	}

	// ---- the policies ------------------------------------------------------------------------------

	/**
	 * What the finite store may take on this step's surplus. Nothing enters with the owner switch
	 * off; in the SURPLUS stance with no output short, the unused draw is added to the surplus.
	 */
	public static int storeBudget(int surplus, int shortfall, FeReserveReport.Stance stance,
			boolean shortOutput, boolean claimAllowed) {
		// Example: surplus 40 and shortfall 30 in the SURPLUS stance with nothing short give 70.
		// Any other stance, or a short output, gives 40. Negative inputs count as 0.
		if (!claimAllowed)
			return 0;
		int budget = Math.max(0, surplus);
		if (stance == FeReserveReport.Stance.SURPLUS && !shortOutput)
			budget = FeRates.plus(budget, Math.max(0, shortfall));
		return budget;
	}

	/** Whether one wired, enabled, demanding output's grant fell short for a rationing reason. */
	public static boolean shortOf(BatteryControllerPlan.Grant grant, BatteryControllerPlan.Output output) {
		// Only the listed rationing reasons count. A grant with any other reason is never short
		// here, nor is an output that is unwired, disabled or has no demand.
		BatteryControllerPlan.Reason why = grant.reason();
		return output.wired() && output.enabled() && output.demand() > 0
				&& (why == BatteryControllerPlan.Reason.PARTIAL
						|| why == BatteryControllerPlan.Reason.SHED
						|| why == BatteryControllerPlan.Reason.RECHARGE
						|| why == BatteryControllerPlan.Reason.NO_SURPLUS
						|| why == BatteryControllerPlan.Reason.FLOOR
						|| why == BatteryControllerPlan.Reason.RATIONED);
	}

	/**
	 * What the slots take for one step's plan. Unmanaged slots get their plan grants. Managed slots
	 * split the board: each asks for its critical need plus the rest of its demand, and ends with
	 * the smaller of its plan grant and its share of the deal.
	 */
	static int[] boardServed(List<BatteryControllerPlan.Output> outputs,
			BatteryControllerPlan.Plan plan, FeReserveReport report, boolean chargeClaim) {
		// Every slot starts at its plan grant, floored at 0. Unmanaged slots keep that grant, and
		// their sum goes into the deal's Offer.
		int[] served = new int[outputs.size()];
		int unmanaged = 0;
		List<FeBoardDeal.Request> deals = new ArrayList<>(outputs.size());
		List<Integer> dealSlots = new ArrayList<>(outputs.size());
		for (int i = 0; i < outputs.size(); i++) {
			BatteryControllerPlan.Output out = outputs.get(i);
			int granted = Math.max(0, plan.grants().get(i).granted());
			served[i] = granted;
			if (!out.managed()) {
				unmanaged = FeRates.plus(unmanaged, granted);
				continue;
			}
			// The floor is the critical part, capped at demand. Demand 50 with critical 80 asks
			// for 50 + 0; demand 80 with critical 30 asks for 30 + 50.
			int floor = Math.min(out.criticalDemand(), out.demand());
			deals.add(new FeBoardDeal.Request(i, floor, out.demand() - floor, 0));
			dealSlots.add(i);
		}
		// With no managed slot, the plan grants stand unchanged.
		if (deals.isEmpty())
			return served;
		// Generation left after the charge claim bounds each managed slot's cap.
		int bankHeld = Math.max(0, report.generation() - report.chargeClaim());
		int n = deals.size();
		int[] caps = new int[n];
		boolean[] unwired = new boolean[n];
		int[] priorities = new int[n];
		for (int j = 0; j < n; j++) {
			BatteryControllerPlan.Output out = outputs.get(dealSlots.get(j));
			caps[j] = BatteryControllerPlan.boardCap(out, plan.grants().get(dealSlots.get(j)),
					bankHeld, 0);
			// A slot whose cap comes out at 0 or less is flagged unwired for the deal.
			unwired[j] = caps[j] <= 0;
			priorities[j] = out.priority().ordinal();
		}
		List<FeBoardDeal.Answer> answers = FeBoardDeal.split(0, false,
				FeBoardDeal.Offer.of(report, unmanaged, !chargeClaim), deals,
				caps, unwired, priorities, 1L);
		// Answers are indexed like deals, and dealSlots maps each one back to its output. The min
		// means the deal can only lower a slot below its plan grant, never raise it.
		for (int j = 0; j < answers.size(); j++)
			served[dealSlots.get(j)] = Math.min(served[dealSlots.get(j)],
					answers.get(j).total());
		return served;
	}

	// ---- the projection ----------------------------------------------------------------------------

	public static Result project(Setup setup) {
		// Defaults: a thirty-minute horizon, 100-tick steps and 600-tick samples, which give 61
		// trace points.
		return project(setup, HORIZON_TICKS, STEP_TICKS, SAMPLE_TICKS);
	}

	/**
	 * Steps the horizon. Deterministic: identical setups forecast identically.
	 */
	public static Result project(Setup setup, int horizonTicks, int stepTicks, int sampleTicks) {
		// With no capacity there is nothing to forecast, and the percentage below would divide by
		// zero.
		if (setup.capacity() <= 0)
			return Result.NONE;
		int step = Math.max(1, stepTicks);
		// Sample spacing is rounded down to a multiple of the step and is at least one step, so
		// every sample tick is also a step tick. Step 100 with sample 650 gives 600; sample 50
		// gives 100.
		int sample = Math.max(step, sampleTicks - sampleTicks % step);
		// Example: horizon 36000 and sample 600 give 61 points, tick 0 through 36000.
		int samples = Math.max(1, horizonTicks / sample + 1);
		byte[] trace = new byte[samples];
		int[] supplyTrace = new int[samples]; // the generation each point was walked with
		List<Milestone> milestones = new ArrayList<>();

		int outputs = setup.outputs().size();
		// Kept as long so stored + charge * step cannot overflow before it is clamped.
		long stored = setup.stored();
		long room = setup.storeRoom();
		// Per-output state carried between steps: whether its grant was held, whether it was short,
		// and whether it sat at its floor.
		boolean[] held = new boolean[outputs];
		boolean[] wasShort = new boolean[outputs];
		boolean[] wasFloored = new boolean[outputs];
		for (int i = 0; i < outputs; i++)
			held[i] = setup.outputs().get(i).wasHeld();

		FeReserveReport.Stance lastStance = null;
		boolean shortNow = false;
		// Starting full, or with no store room, sets the latch at once, so FULL or STORES_FULL is
		// never emitted for a state that already held at the start.
		boolean full = stored >= setup.capacity();
		boolean empty = room <= 0;
		int rise = 0; // consecutive steps in which the bank barely moved
		boolean rested = false;

		// Computed once: the outputs do not change over the horizon.
		int criticalWant = criticalWant(setup.outputs());

		List<SupplyForecast.Change> supply = setup.supply().changes();
		int index = 0;
		// The horizon tick is included, so the defaults run 361 steps. The last step's end-of-step
		// events can carry tick horizon + step.
		for (int tick = 0; tick <= horizonTicks; tick += step) {
			// Integer percent, truncated: 999 stored out of 2000 is 49.
			int pct = (int) Math.max(0, Math.min(100, stored * 100 / setup.capacity()));

			// sample first (so index 0 is NOW), then the supply events at or before this tick.
			if (tick % sample == 0 && tick / sample < trace.length)
				trace[tick / sample] = (byte) pct;
			// The loop stops at the first change beyond this tick, so changes must come in tick
			// order. Changes past the horizon are consumed without a milestone, and each recorded
			// event keeps its own tick, which may fall between steps.
			while (index < supply.size() && supply.get(index).tick() <= tick) {
				SupplyForecast.Change event = supply.get(index++);
				if (event.tick() <= horizonTicks)
					milestones.add(new Milestone(event.tick(), kindOf(event.what()), -1,
							event.fePerTick(), pct));
			}
			int generation = setup.generationAt(tick);
			if (tick % sample == 0 && tick / sample < trace.length)
				supplyTrace[tick / sample] = generation;

			// The band parameters take an int charge, so stored is clamped to int range.
			int soc = (int) Math.min(Integer.MAX_VALUE, stored);
			// Passes the previous step's stance, which is null on the first step. The discharge
			// figure is capped by what is stored, and the wired ceiling is at least 1.
			FeReserveReport report = FeReserveBand.assess(0, new FeReserveBand.Params(soc, setup.capacity(),
					generation, 0, Math.min(setup.dischargeRate(), soc),
					Math.max(1, BatteryControllerPlan.wiredCeiling(setup.outputs())),
					setup.band(), setup.rideTicks(), lastStance, criticalWant));
			if (setup.upstreamStance() != null)
				// an upstream stance limits what this grid's report allows
				report = report.limitedBy(setup.upstreamStance(), setup.upstreamAllowance());

			// No STANCE event on the first step: the opening stance is a baseline, not a change.
			if (lastStance != null && report.stance() != lastStance)
				milestones.add(new Milestone(tick, Kind.STANCE, -1, report.stance().ordinal(), pct));
			lastStance = report.stance();

			// The draw the report allows, capped by what is stored.
			int wantDraw = Math.min(Math.max(report.sustainedDraw(), report.criticalDraw()), soc);
			// The claim is the smaller of two limits: what generation can spare beyond the draw
			// and the critical want, and what the charge policy allows at this percent. The
			// policy's figure is itself capped by the charge rate and the bank's free room. The
			// claim is 0 when claiming is off.
			int claimMax = setup.claimAllowed()
					? Math.min(FeChargePolicy.claimable(generation, wantDraw, criticalWant),
							FeChargePolicy.claim(generation, pct, setup.capacity(), setup.claimBand(),
									setup.maxClaimPct(), (int) Math.min(setup.chargeRate(),
											Math.max(0, setup.capacity() - stored))))
					: 0;
			// Rebuilt every step so that held[i] from the last plan feeds this plan; every other
			// field is copied unchanged from the setup's output.
			List<BatteryControllerPlan.Output> dispatched = new ArrayList<>(outputs);
			for (int i = 0; i < outputs; i++) {
				BatteryControllerPlan.Output o = setup.outputs().get(i);
				dispatched.add(new BatteryControllerPlan.Output(o.wired(), o.enabled(), o.mode(),
						o.demand(), o.ceiling(), o.limit(), o.floorPct(), o.priority(), held[i],
						o.managed(), o.criticalDemand()));
			}
			// The third argument is generation plus the allowed draw minus the claim, floored at
			// 0. Example: generation 300, wantDraw 100 and claim 50 give 350.
			BatteryControllerPlan.Plan plan = BatteryControllerPlan.plan(dispatched,
					generation, Math.max(0, FeRates.plus(generation, wantDraw) - claimMax),
					pct, claimMax);

			// The report carries this step's claim so boardServed can subtract it from generation.
			// claimAllowed is passed as chargeClaim whatever claimMax came out at.
			int[] served = boardServed(dispatched, plan, report.withChargeClaim(claimMax),
					setup.claimAllowed());
			// An output is short when its grant says so, or when a managed slot with a grant is
			// served below what it asks for.
			boolean shortAny = false;
			for (int i = 0; i < outputs; i++) {
				BatteryControllerPlan.Grant grant = plan.grants().get(i);
				// Carried into the next step's dispatched copies.
				held[i] = grant.held();
				// && binds tighter than ||, so the served test applies only to managed slots with
				// a positive grant. Example: demand 100, ceiling 80 and served 60 count as short.
				boolean shortNow_ = shortOf(grant, dispatched.get(i)) || served[i]
						< Math.min(dispatched.get(i).demand(), dispatched.get(i).ceiling())
						&& dispatched.get(i).managed() && grant.granted() > 0;
				shortAny |= shortNow_;
				// Shortness at tick 0 feeds shortNow instead of a SHORT milestone, but wasShort
				// still records it. An output short from the start therefore gets a SHORT event
				// only after it recovers and goes short again.
				if (tick == 0) {
					shortNow |= shortNow_;
				} else if (shortNow_ && !wasShort[i]) {
					milestones.add(new Milestone(tick, Kind.SHORT, i, 0, pct));
				}
				wasShort[i] = shortNow_;
				boolean floored = grant.reason() == BatteryControllerPlan.Reason.FLOOR
						|| grant.reason() == BatteryControllerPlan.Reason.RATIONED;
				// FLOOR follows the same edge rule: it is recorded only on the step where flooring
				// starts, and never at tick 0.
				if (tick > 0 && floored && !wasFloored[i])
					milestones.add(new Milestone(tick, Kind.FLOOR, i, 0, pct));
				wasFloored[i] = floored;
			}

			// The supply split: outputs are served from generation first, the bank covers the rest;
			// the surplus feeds the store, then the bank.
			int deliveredOut = 0;
			for (int i = 0; i < outputs; i++)
				deliveredOut = FeRates.plus(deliveredOut, served[i]);
			// Generation serves the outputs first, and the draw is the remainder capped by what is
			// stored. Example: delivered 500, generation 300 and stored 1000 give produced 300,
			// draw 200 and surplus 0.
			int produced = Math.min(deliveredOut, generation);
			int draw = Math.min((int) Math.min(stored, Integer.MAX_VALUE),
					Math.max(0, deliveredOut - produced));
			int surplus = Math.max(0, generation - produced);
			// The unused part of the allowed draw, wantDraw - draw, is what storeBudget may add in
			// the SURPLUS stance.
			int wantStore = storeBudget(surplus, Math.max(0, wantDraw - draw), report.stance(),
					shortAny, setup.claimAllowed());
			// Store intake is the budget capped by storeRate and the room left. Only
			// storeFromSurplus of it comes from generation; the rest is taken from the bank in the
			// charge below.
			int store = (int) Math.min(Math.min(wantStore, setup.storeRate()), room);
			int storeFromSurplus = Math.min(store, surplus);
			// Here shortfall is the surplus left after the store, which is what can charge the
			// bank.
			int shortfall = surplus - storeFromSurplus;
			// Net change per tick: surplus charge capped by charge rate and free room, minus the
			// draw, minus the store intake the surplus did not cover. Example: surplus 100 and
			// store 150, 100 of it from surplus, with draw 0, give 0 - 0 - 50 = -50.
			long charge = (long) (int) Math.min(Math.min(shortfall, setup.chargeRate()),
					Math.max(0, setup.capacity() - stored)) - draw - (store - storeFromSurplus);
			long before = stored;
			// The per-tick change is applied for the whole step, then clamped to 0..capacity.
			stored = Math.max(0, Math.min(setup.capacity(), stored + charge * step));
			// Store room shrinks by the full intake over the step and never drops below 0.
			room = Math.max(0, room - (long) store * step);

			// Dated at the step's end, when the state has been reached. The latch never resets, so
			// FULL appears at most once.
			if (!full && stored >= setup.capacity()) {
				full = true;
				milestones.add(new Milestone(tick + step, Kind.FULL, -1, 100, 100));
			}
			// Reported only when the setup started with store room, so a setup with zero room
			// never reports STORES_FULL.
			if (!empty && setup.storeRoom() > 0 && room <= 0) {
				empty = true;
				milestones.add(new Milestone(tick + step, Kind.STORES_FULL, -1, 0, (int) Math.min(100, stored * 100 / setup.capacity())));
			}
			// Settled: the bank moved by at most 1/2000 of capacity per step for 1200 ticks.
			long motion = Math.max(1, setup.capacity() / 2000);
			boolean still = Math.abs(stored - before) <= motion;
			rise = still ? rise + 1 : 0;
			// With 100-tick steps this needs 12 still steps in a row. A bank that is back at its
			// starting level, or is full, does not count as settled. Latched, so SETTLES appears
			// at most once.
			if (!rested && rise * step >= 1200 && stored != setup.stored() && stored < setup.capacity()) {
				rested = true;
				milestones.add(new Milestone(tick + step, Kind.SETTLES, -1, (int) Math.min(100, stored * 100 / setup.capacity()),
						(int) Math.min(100, stored * 100 / setup.capacity())));
			}
		}
		// The milestones are made unmodifiable; trace and supplyTrace are handed over directly.
		return new Result(trace, List.copyOf(milestones), shortNow, supplyTrace);
	}

	/** The outputs' critical want. */
	public static int criticalWant(List<BatteryControllerPlan.Output> outputs) {
		// The same figure feeds the band assessment and the claim sizing in project.
		return BatteryControllerPlan.criticalWant(outputs);
	}

	private static Kind kindOf(SupplyForecast.What what) {
		// A switch expression over an enum must be exhaustive, so a new SupplyForecast.What
		// constant fails compilation here until it is mapped.
		return switch (what) {
			case SUN_UP -> Kind.SUN_UP;
			case SUN_DOWN -> Kind.SUN_DOWN;
			case FUEL_OUT -> Kind.FUEL_OUT;
		};
	}
}
