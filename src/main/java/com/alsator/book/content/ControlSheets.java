/*
 * Assembles the book's single sheet for the power distribution unit by chaining Part objects onto
 * a Sheet builder, and exposes it through all(). Most figures sit inside Supplier<Object[]>
 * lambdas that read config, block-entity rates, enum labels and PduPlates specimens only when a
 * supplier is invoked. So the PDU field is built once at class initialisation without computing
 * any of them. Translation keys are joined from the P, D and G prefixes, and the helpers below
 * stamp rows that repeat in shape. Screen views are addressed by index, 0 through 7, into the
 * screen's own title list.
 */
package com.alsator.book.content;

import com.alsator.blockentity.PowerDistributionUnitBE;
import com.alsator.book.specimen.PduPlates;
import com.alsator.gui.PowerDistributionUnitScreen;
import com.alsator.gui.pdu.PduFlowModel;
import com.alsator.gui.pdu.PduLegRow;
import com.alsator.power.ConnectorTier;
import com.alsator.power.FeRates;
import com.alsator.power.PduMode;
import com.alsator.power.PduReason;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

/**
 * The controlled-power sheets: the power distribution unit, its controls,
 * status words, fault guides and each view of its screen.
 */
public final class ControlSheets {

	/**
	 * Group key passed whole to the sheet's group(...) call rather than built from P, though it
	 * starts with the same text as P.
	 */
	private static final String CONTROL = "create_stats.book.group.control";
	/**
	 * General book prefix for keys shared with other sheets: P + "chain.cable" becomes
	 * "create_stats.book.chain.cable". The trailing dot is required because every suffix is
	 * appended without one.
	 */
	private static final String P = "create_stats.book.";
	/**
	 * Prefix for keys that belong to this unit alone, nested under P's text: D + "fault.leg_open"
	 * becomes "create_stats.book.pdu.fault.leg_open". plate() builds its per-panel keys on top of
	 * this prefix.
	 */
	private static final String D = "create_stats.book.pdu.";
	/**
	 * Prefix for goggle readout keys, which several status words use as their label key: G +
	 * "mode" becomes "create_stats.book.goggle.pdu.mode". The trailing dot matters here too.
	 */
	private static final String G = "create_stats.book.goggle.pdu.";
	/** Placeholder figure for values that are not computed live. */
	private static final String FIGURE = "...";

	/**
	 * Every member is static, and the private constructor keeps the class from being instantiated.
	 */
	private ControlSheets() {}

	// -- formats --------------------------------------------------------

	private static String seconds(int ticks) {
		// Divides by 20.0, the game's ticks per second, in floating point so a partial second
		// survives. For example, 30 ticks gives 1.5 rather than the 1 that integer division would
		// give, and Num.of then turns the double into the returned text.
		return Num.of(ticks / 20.0);
	}

	private static String grouped(int n) {
		// Locale.ROOT fixes the grouping separator to a comma whatever the player's locale. So
		// 1234567 always renders as "1,234,567", and a negative value keeps its sign, so -1500
		// gives "-1,500".
		return String.format(Locale.ROOT, "%,d", n);
	}

	// -- the PDU's screen anatomy ---------------------------------------
	//
	// View titles come from the screen itself, so the tab numbering here
	// follows the screen's own order.

	private static java.util.List<java.lang.String> viewTitles() {
		// Delegates straight to the screen on every call and keeps no copy here. Tab numbering,
		// the rail's count and the break headings therefore follow whatever list the screen
		// returns at the moment a supplier runs.
		return PowerDistributionUnitScreen.viewTitles();
	}

	private static Part.Tab view(int index) {
		// The tab gets the index plus a method reference rather than a resolved title, so the
		// title list is read lazily. The index must stay below the list's size; this sheet uses 0
		// to 7, in the same order as its view breaks.
		return new Part.Tab(index, ControlSheets::viewTitles);
	}

	/** The view's title, upper-cased, as the argument for a section break. */
	private static Supplier<Object[]> viewName(int index) {
		// get(index) runs only when the supplier is invoked, so an index past the end fails then
		// with IndexOutOfBoundsException, not at class initialisation. Locale.ROOT keeps the
		// upper-casing locale-neutral, so an 'i' becomes 'I' even under a Turkish default locale.
		return () -> new Object[] { viewTitles().get(index).toUpperCase(Locale.ROOT) };
	}

	/** A control row whose label and function keys live under the given screen panel. */
	private static Part.Control plate(String panel, String name, String keys) {
		// Worked example: plate("loads", "tier", D + "keys.cycle") gives the base
		// "create_stats.book.pdu.loads.". The label key is then
		// "create_stats.book.pdu.loads.control.tier" and the function key is
		// "create_stats.book.pdu.loads.function.tier".
		String base = D + panel + ".";
		// The name also serves as the control's first argument. keys is passed through untouched
		// and is null for rows that show no key. The final argument is always null for plates,
		// unlike rail(), which supplies arguments there.
		return new Part.Control(name, base + "control." + name, base + "function." + name, keys, null);
	}

	/** The mode rail runs on every view; name it once. */
	private static Part.Control rail() {
		// The keys are spelled out in full but equal D + "control.views", D + "function.views" and
		// D + "keys.views". The arguments are 1 and the title count, so eight titles supply {1,
		// 8}, read when the supplier runs. Each view calls this method and gets its own Control
		// instance.
		return new Part.Control("views", "create_stats.book.pdu.control.views",
				"create_stats.book.pdu.function.views",
				"create_stats.book.pdu.keys.views", () -> new Object[] { 1, viewTitles().size() });
	}

	// -- worked vocabularies --------------------------------------------
	//
	// These stamp the status rows that repeat in shape.

	private static Part.Word legState(Mark tone, PduLegRow.State state, String status, Symptom told) {
		// Every leg row uses the generic figure key, so its only argument is state.label(), looked
		// up when the supplier runs. The description key is D + "legs.status." + status, so "live"
		// gives "create_stats.book.pdu.legs.status.live". told is the Symptom the word is filed
		// under, the same enum that keys the Part.Faults guides, and it is null for the LIVE
		// state.
		return new Part.Word(tone, "create_stats.book.value.figure",
				() -> new Object[] { state.label() },
				D + "legs.status." + status, told);
	}

	/**
	 * Same shape as legState, but the argument is the flow kind's label() and descriptions sit
	 * under D + "in_out.status.". The in/out list uses it for FROM_BUFFER, UNPRICED and
	 * SOURCE_BUFFERS, with "unpriced" giving "create_stats.book.pdu.in_out.status.unpriced".
	 */
	private static Part.Word river(Mark tone, PduFlowModel.Kind kind, String status, Symptom told) {
		return new Part.Word(tone, "create_stats.book.value.figure",
				() -> new Object[] { kind.label() },
				D + "in_out.status." + status, told);
	}

	/**
	 * Uses shortLabel() rather than a full label, and descriptions sit directly under D +
	 * "status.", so "over_budget" gives "create_stats.book.pdu.status.over_budget". The machines
	 * list calls it once per PduReason it shows, passing null as told only for the running,
	 * locked-on and storage charging, discharging and full rows.
	 */
	private static Part.Word reason(Mark tone, PduReason reason, String status, Symptom told) {
		return new Part.Word(tone, "create_stats.book.value.figure",
				() -> new Object[] { reason.shortLabel() },
				D + "status." + status, told);
	}

	// -- controlled power -----------------------------------------------

	public static final Sheet PDU = Sheet.of("power_distribution_unit", Section.POWER)
			.group(CONTROL).title("block.create_stats.power_distribution_unit")
			.covers("create_stats:power_distribution_unit")
			.hook(D + "hook")
			.part(new Part.Figure("power_distribution_unit",
					"create_stats.book.part.parts_and_faces", D + "caption"))
			.part(new Part.Ratings(List.of(
					new Part.Rating("create_stats.book.pdu.rating.legs",
							D + "value.legs", () -> new Object[] {9, 8}),
					new Part.Rating("create_stats.book.pdu.rating.hv_studs",
							D + "value.hv_studs", () -> new Object[] {
								FeRates.perTick(PowerDistributionUnitBE.hvStudRate()), 1, 2 }),
					new Part.Rating("create_stats.book.pdu.rating.stud",
							D + "value.stud", () -> new Object[] {
								FeRates.perTick(PowerDistributionUnitBE.studRate()) }),
					new Part.Rating("create_stats.book.pdu.rating.wires",
							"create_stats.book.value.count",
							() -> new Object[] { ConnectorTier.ADVANCED.maxLinks() }),
					new Part.Rating("create_stats.book.pdu.rating.back", D + "value.back",
							() -> new Object[] {
								FeRates.perTick(PowerDistributionUnitBE.backRate()) }),
					new Part.Rating("create_stats.book.pdu.rating.feed", "create_stats.book.value.figure",
							() -> new Object[] {
								FeRates.perTick(PowerDistributionUnitBE.inputRatePerBoss()) }),
					new Part.Rating(P + "rating.buffer", "create_stats.book.value.figure",
							() -> new Object[] { FeRates.amount(Configs.pduBuffer()) }),
					new Part.Rating("create_stats.book.pdu.rating.upkeep", D + "value.upkeep",
							() -> new Object[] { FeRates.perTick(PowerDistributionUnitBE.idleDrainPerTick()) })
			)))
			.part(new Part.Application(List.of(
					new Part.Link("create_stats:kinetic_dynamo", P + "chain.supply", false),
					new Part.Link("create_stats:surface_cable", P + "chain.cable", false),
					new Part.Link("create_stats:power_distribution_unit", D + "chain.board", true),
					new Part.Link("create_stats:copper_wire", P + "chain.wire", false),
					new Part.Link("create_stats:power_connector", P + "chain.terminal", false),
					new Part.Link("create_stats:induction_smelter", P + "chain.load", false)
			), D + "application"))
			.part(new Part.Made(P + "part.made", P + "made.note",
					List.of("power_distribution_unit")))
			.part(new Part.SeeAlso(List.of("power_meter", "fe_battery_controller",
					"capacitor_bank", "copper_wire", "power_connector", "power_limiter",
					"main_breaker")))
			.part(new Part.Ponder("create_stats:power_distribution_unit"))
			.part(new Part.Break(P + "kind.controls_and_status"))
			.part(new Part.Controls("power_distribution_unit",
					P + "part.part_designations",
					List.of(
							new Part.Control("face", D + "control.face", D + "function.face",
									P + "keys.right_click", null),
							new Part.Control("lamps", D + "control.lamps", D + "function.lamps", null, null),
							// The key column spells out the sequence: wire, then terminal.
							new Part.Control("studs", D + "control.studs", D + "function.studs",
									P + "keys.wire_then_terminal", null),
							new Part.Control("inputs", D + "control.inputs", D + "function.inputs", null, null),
							new Part.Control("back", D + "control.back", D + "function.back", null, null)
					)))
			.part(new Part.World(List.of(
					new Part.Gesture(P + "gesture.wire_on_stud", D + "gesture.wire"),
					new Part.Gesture(P + "gesture.sneak_wire_on_stud", D + "gesture.strip"),
					new Part.Gesture(P + "gesture.breaking", D + "gesture.drops"),
					new Part.Gesture(P + "gesture.display_link", D + "gesture.display_link"),
					new Part.Gesture(P + "gesture.goggles", D + "gesture.goggles")
			)))
			// The block face: its modes, its verdicts and its lamps.
			.part(new Part.Status(D + "part.face", List.of(
					new Part.Word(Mark.RUNNING,
							"create_stats.book.value.figure",
							() -> new Object[] { java.lang.String.join(", ",
									PduMode.AUTO.name(),
									PduMode.MANUAL.name(),
									PduMode.OFF.name()) },
							D + "status.face_modes", null),
					new Part.Word(Mark.CAUTION, G + "face_roll", () ->
							new Object[] { PduPlates.decide().plan().admitted().size(),
									PduPlates.shed().size() },
							D + "status.face_roll", Symptom.SHED_OR_OFF),
					new Part.Word(Mark.FAULT, G + "face_no_input",
							D + "status.face_no_input", Symptom.NO_SUPPLY),
					new Part.Word(Mark.RUNNING, D + "word.lamp_green", D + "status.lamp_green", null),
					new Part.Word(Mark.CAUTION, D + "word.lamp_steel", D + "status.lamp_steel", Symptom.SHED_OR_OFF),
					new Part.Word(Mark.CAUTION, D + "word.lamp_amber", D + "status.lamp_amber", Symptom.SHED_OR_OFF),
					new Part.Word(Mark.FAULT, D + "word.lamp_red", D + "status.lamp_red", Symptom.NO_SUPPLY),
					new Part.Word(Mark.IDLE, D + "word.lamp_dark", D + "status.lamp_dark", Symptom.READS_ZERO)
			)))
			// The same states as read through goggles.
			.part(new Part.Status(D + "part.goggles", List.of(
					new Part.Word(Mark.RUNNING, G + "mode",
							() -> new Object[] { PduMode.AUTO.getDisplayName() },
							D + "status.mode", null),
					new Part.Word(Mark.CAUTION, G + "branch", () ->
							new Object[] { PduPlates.decide().plan().admitted().size(),
									PduPlates.shed().size() },
							D + "status.branch", Symptom.SHED_OR_OFF),
					new Part.Word(Mark.CAUTION, G + "gen", () ->
							new Object[] { grouped(PduPlates.generation()),
									grouped(PduPlates.decide().plan().admittedDemand()),
									grouped(PduPlates.demand()) },
							D + "status.gen", Symptom.SHED_OR_OFF),
					new Part.Word(Mark.CAUTION, G + "reserve_low",
							D + "status.reserve_low", Symptom.SHED_OR_OFF),
					new Part.Word(Mark.CAUTION, G + "export_held",
							D + "status.export_held", Symptom.SHED_OR_OFF),
					new Part.Word(Mark.CAUTION, G + "upstream_off",
							D + "status.upstream_off", Symptom.NO_SUPPLY),
					new Part.Word(Mark.FAULT, G + "locked_off_upstream",
							D + "status.locked_off_upstream", Symptom.NO_SUPPLY),
					new Part.Word(Mark.FAULT, G + "stray_controller",
							() -> new Object[] { PduLegRow.name(2) }, D + "status.stray_controller", Symptom.READS_ZERO),
					new Part.Word(Mark.FAULT, G + "stray_stud",
							() -> new Object[] { PduLegRow.name(2) }, D + "status.stray_stud", Symptom.READS_ZERO),
					new Part.Word(Mark.FAULT, G + "new_age", D + "status.new_age", Symptom.NO_SUPPLY)
			)))
			.part(new Part.Break(P + "kind.controls_and_status"))
			.part(new Part.Status(D + "part.machines", List.of(
					// Every reason a device can be held for, in its short label.
					reason(Mark.RUNNING, PduReason.RUNNING, "running", null),
					reason(Mark.RUNNING, PduReason.LOCKED_ON, "locked_on", null),
					reason(Mark.IDLE, PduReason.LOCKED_OFF, "locked_off", Symptom.SHED_OR_OFF),
					reason(Mark.CAUTION, PduReason.OVER_BUDGET, "over_budget", Symptom.SHED_OR_OFF),
					reason(Mark.CAUTION, PduReason.OVER_CAPACITY, "over_capacity", Symptom.SHED_OR_OFF),
					reason(Mark.FAULT, PduReason.BREAKER_OPEN, "breaker_open", Symptom.SHED_OR_OFF),
					reason(Mark.CAUTION, PduReason.BELOW_FLOOR, "below_floor", Symptom.SHED_OR_OFF),
					reason(Mark.CAUTION, PduReason.TIER_SHED, "tier_shed", Symptom.SHED_OR_OFF),
					reason(Mark.CAUTION, PduReason.AWAITING_SUPPLY, "awaiting_supply", Symptom.SHED_OR_OFF),
					reason(Mark.IDLE, PduReason.STAGED, "staged", Symptom.SHED_OR_OFF),
					reason(Mark.IDLE, PduReason.AWAITING_DWELL, "awaiting_dwell", Symptom.SHED_OR_OFF),
					reason(Mark.CAUTION, PduReason.CORE_RESERVE, "core_reserve", Symptom.SHED_OR_OFF),
					reason(Mark.CAUTION, PduReason.SUPPLY_FALLING, "supply_falling", Symptom.SHED_OR_OFF),
					reason(Mark.CAUTION, PduReason.HEADROOM, "headroom", Symptom.SHED_OR_OFF),
					reason(Mark.CAUTION, PduReason.WIRE_SHORT, "wire_short",
							Symptom.RUNS_THEN_STOPS),
					// Storage phases a controller can report.
					reason(Mark.RUNNING, PduReason.STORAGE_CHARGING, "storage_charging", null),
					reason(Mark.RUNNING, PduReason.STORAGE_DISCHARGING, "storage_discharging", null),
					reason(Mark.RUNNING, PduReason.STORAGE_FULL, "storage_full", null),
					reason(Mark.IDLE, PduReason.STORAGE_IDLE, "storage_idle", Symptom.READS_ZERO)
			)))
			.part(new Part.Faults(Symptom.SHED_OR_OFF,
					D + "fault.symptom",
					List.of(
							new Part.Step(D + "fault.off_by_you", D + "fault.switched_off",
									D + "fault.switched_off.note"),
							new Part.Step(D + "fault.breaker", D + "fault.leg_open",
									D + "fault.leg_open.note"),
							new Part.Step(D + "fault.wire_full", D + "fault.leg_limit",
									D + "fault.leg_limit.note"),
							new Part.Step(D + "fault.below_tier", D + "fault.buffer_first",
									D + "fault.buffer_first.note")
					), P + "fault.status_word",
					D + "fault.status_word.note", false))
			.part(new Part.Faults(Symptom.RUNS_THEN_STOPS,
					D + "fault.runs.symptom",
					List.of(
							new Part.Step(D + "fault.runs.from_buffer", D + "fault.runs.draining",
									D + "fault.runs.draining.note"),
							new Part.Step(D + "fault.runs.rail", D + "fault.runs.cuts_in",
									D + "fault.runs.cuts_in.note"),
							new Part.Step(D + "fault.runs.night", D + "fault.runs.short_night",
									D + "fault.runs.short_night.note")
					), P + "fault.status_word",
					D + "fault.runs.end.note", false))
			.part(new Part.Steps(D + "part.auto", List.of(
					new Part.Instruction(D + "auto.locks", null),
					new Part.Instruction(D + "auto.order", null),
					new Part.Instruction(D + "auto.budgets", "create_stats:kinetic_dynamo"),
					new Part.Instruction(D + "auto.walk", null),
					new Part.Instruction(D + "auto.restart", null),
					new Part.Instruction(D + "auto.critical", null),
					new Part.Instruction(D + "auto.timers", null),
					new Part.Instruction(D + "auto.manual", null)
			)))
			.part(new Part.Ratings(D + "part.auto_settings",
					List.of(
							new Part.Rating(D + "rating.floor",
									D + "value.floor", () -> new Object[] { Configs.pduFloorPct() }),
							new Part.Rating(D + "rating.spare",
									D + "value.spare", () -> new Object[] { Configs.pduRestoreSocPct() }),
							new Part.Rating(D + "rating.margin",
									D + "value.margin", () -> new Object[] { Configs.pduBurstMarginPct() }),
							new Part.Rating(D + "rating.ride",
									D + "value.ride", () -> new Object[] { seconds(Configs.pduRideHorizonTicks()) }),
							new Part.Rating(D + "rating.dwell",
									"create_stats.book.value.seconds", () -> new Object[] { seconds(Configs.pduDwellTicks()) }),
							new Part.Rating(D + "rating.restarts",
									D + "value.restarts", () -> new Object[] { seconds(Configs.pduRestoreIntervalTicks()) }),
							new Part.Rating(D + "rating.last_tank",
									D + "value.last_tank", () -> new Object[] { Configs.pduCoreProtection()
											? Configs.pduCoreProtectionPct() : 0 })
					)))
			.part(new Part.Note(Part.NoteKind.CAUTION, D + "note.critical"))
			// Each screen view: a break naming it, its figure, and the controls drawn on it.
			.part(new Part.Break(P + "kind.screen_view", viewName(0), true))
			.part(new Part.Figure("pdu.overview", "create_stats.book.part.the_screen", D + "plate.caption", view(0)))
			.part(new Part.Controls("pdu.overview", List.of(
					rail(),
					plate("overview", "mode", D + "keys.mode"),
					plate("overview", "assign", D + "keys.assign"),
					plate("overview", "supply", null),
					plate("overview", "demand", null),
					plate("overview", "buffer", null),
					plate("overview", "gauge", null),
					plate("overview", "balance", null),
					plate("overview", "status", null),
					plate("overview", "roll", P + "keys.click"),
					plate("overview", "footer", null)
			)))
			.part(new Part.Break(P + "kind.screen_view", viewName(1), true))
			.part(new Part.Figure("pdu.loads", "create_stats.book.part.the_screen", D + "plate.caption", view(1)))
			.part(new Part.Controls("pdu.loads", List.of(
					rail(),
					plate("loads", "search", D + "keys.search"),
					plate("loads", "group", P + "keys.click"),
					plate("loads", "shed", P + "keys.click"),
					plate("loads", "grouprow", P + "keys.click"),
					plate("loads", "row", D + "keys.select"),
					plate("loads", "tier", D + "keys.cycle"),
					plate("loads", "pip", null),
					plate("loads", "drawcol", null),
					plate("loads", "inspector", null),
					plate("loads", "inspector_tier", P + "keys.click"),
					plate("loads", "locate", P + "keys.click")
			)))
			.part(new Part.Break(P + "kind.screen_view", viewName(2), true))
			.part(new Part.Figure("pdu.lighting", "create_stats.book.part.the_screen", D + "plate.caption", view(2)))
			.part(new Part.Controls("pdu.lighting", List.of(
					rail(),
					plate("lighting", "count", null),
					plate("lighting", "setall", P + "keys.click"),
					plate("lighting", "bulk", P + "keys.click"),
					plate("lighting", "bulk_lock", P + "keys.click"),
					plate("lighting", "bulk_clear", P + "keys.click"),
					plate("lighting", "heads", P + "keys.click"),
					plate("lighting", "state", null),
					plate("lighting", "lock", D + "keys.lock")
			)))
			.part(new Part.Break(P + "kind.screen_view", viewName(3), true))
			.part(new Part.Figure("pdu.wiring", "create_stats.book.part.the_screen", D + "plate.caption", view(3)))
			.part(new Part.Controls("pdu.wiring", List.of(
					rail(),
					plate("wiring", "pdu", null),
					plate("wiring", "switch", null),
					plate("wiring", "device", P + "keys.click"),
					plate("wiring", "shed_device", null),
					plate("wiring", "locked_on", null),
					plate("wiring", "locked_off", null),
					plate("wiring", "card", null)
			)))
			.part(new Part.Break(P + "kind.screen_view", viewName(4), true))
			.part(new Part.Figure("pdu.flow", "create_stats.book.part.the_screen", D + "plate.caption", view(4)))
			.part(new Part.Controls("pdu.flow", List.of(
					rail(),
					plate("flow", "scene", D + "keys.scene"),
					plate("flow", "hint", null),
					plate("flow", "tally", null),
					plate("flow", "working", null),
					plate("flow", "supply", null),
					plate("flow", "budget", null),
					plate("flow", "demand", null)
			)))
			.part(new Part.Break(P + "kind.screen_view", viewName(5), true))
			.part(new Part.Figure("pdu.legs", "create_stats.book.part.the_screen", D + "plate.caption", view(5)))
			.part(new Part.Controls("pdu.legs", List.of(
					rail(),
					plate("legs", "row", P + "keys.click"),
					plate("legs", "tab", null),
					plate("legs", "state", null),
					plate("legs", "rank", P + "keys.click"),
					plate("legs", "breaker", P + "keys.click"),
					plate("legs", "unwired", null),
					plate("legs", "back", null)
			)))
			.part(new Part.Break(P + "kind.screen_view", viewName(6), true))
			.part(new Part.Figure("pdu.history", "create_stats.book.part.the_screen", D + "plate.history_caption", view(6)))
			.part(new Part.Controls("pdu.history", List.of(
					rail(),
					plate("history", "supply", null),
					plate("history", "demand", null),
					plate("history", "ranges", D + "keys.ranges"),
					plate("history", "day", D + "keys.ranges"),
					plate("history", "plot", P + "keys.point"),
					plate("history", "scale", null),
					plate("history", "rail", null)
			)))
			.part(new Part.Break(P + "kind.screen_view", viewName(7), true))
			.part(new Part.Figure("pdu.in_out", "create_stats.book.part.the_screen", D + "plate.caption", view(7)))
			.part(new Part.Controls("pdu.in_out", List.of(
					rail(),
					plate("in_out", "toggle", P + "keys.click"),
					plate("in_out", "source", P + "keys.point"),
					plate("in_out", "from_buffer", P + "keys.point"),
					plate("in_out", "bus", P + "keys.point"),
					plate("in_out", "sink", P + "keys.point"),
					plate("in_out", "others", P + "keys.point"),
					plate("in_out", "shed", P + "keys.point"),
					plate("in_out", "ladder_supply", P + "keys.point"),
					plate("in_out", "ladder_demand", P + "keys.point"),
					plate("in_out", "admit", P + "keys.point"),
					plate("in_out", "run", P + "keys.point"),
					plate("in_out", "critical", P + "keys.point")
			)))
			.part(new Part.Break(P + "kind.controls_and_status"))
			.part(new Part.Status(D + "part.flow", List.of(
					new Part.Word(Mark.RUNNING,
							G + "working.running", D + "flow.status.running", null),
					new Part.Word(Mark.CAUTION,
							G + "working.supply", D + "flow.status.supply", Symptom.SHED_OR_OFF),
					new Part.Word(Mark.CAUTION,
							G + "working.wiring", D + "flow.status.wiring", Symptom.SHED_OR_OFF),
					new Part.Word(Mark.CAUTION,
							G + "working.refilling", D + "flow.status.refilling", Symptom.SHED_OR_OFF),
					new Part.Word(Mark.CAUTION,
							G + "working.protecting", D + "flow.status.protecting", Symptom.SHED_OR_OFF),
					new Part.Word(Mark.CAUTION,
							G + "working.over_budget", D + "flow.status.over_budget", Symptom.RUNS_THEN_STOPS),
					new Part.Word(Mark.FAULT,
							G + "working.unwired", D + "flow.status.unwired", Symptom.READS_ZERO),
					new Part.Word(Mark.IDLE,
							G + "working.no_devices", D + "flow.status.no_devices", Symptom.READS_ZERO),
					new Part.Word(Mark.IDLE,
							G + "working.not_auto", D + "flow.status.not_auto", Symptom.READS_ZERO)
			)))
			.part(new Part.Status(D + "part.legs", List.of(
					legState(Mark.RUNNING, PduLegRow.State.LIVE, "live", null),
					legState(Mark.FAULT, PduLegRow.State.AT_CAPACITY, "at_capacity", Symptom.SHED_OR_OFF),
					legState(Mark.FAULT, PduLegRow.State.TRIPPED, "tripped", Symptom.SHED_OR_OFF),
					legState(Mark.IDLE, PduLegRow.State.OPEN, "open", Symptom.SHED_OR_OFF),
					legState(Mark.IDLE, PduLegRow.State.UNWIRED, "unwired", Symptom.READS_ZERO),
					new Part.Word(Mark.CAUTION,
							"create_stats.book.value.figure",
							() -> new Object[] {
								PduLegRow.detail(PduLegRow.State.LIVE, 0, 0, 0, false, true, true) },
							D + "legs.status.board_held", Symptom.SHED_OR_OFF)
			)))
			.part(new Part.Status(D + "part.history", List.of(
					new Part.Word(Mark.RUNNING, G + "history.covered",
							D + "history.status.covered", null),
					new Part.Word(Mark.RUNNING, G + "history.no_critical",
							D + "history.status.no_critical", null),
					new Part.Word(Mark.CAUTION, D + "word.rail_mark",
							D + "history.status.rail_mark", Symptom.SHED_OR_OFF),
					new Part.Word(Mark.CAUTION, G + "history.short",
							() -> new Object[] { FIGURE, "" },
							D + "history.status.short", Symptom.RUNS_THEN_STOPS),
					new Part.Word(Mark.IDLE,
							"create_stats.book.value.figure",
							() -> new Object[] { PduPlates.dayOutlook().summary(false) },
							D + "history.status.learning", Symptom.READS_ZERO),
					new Part.Word(Mark.IDLE, G + "history.gathering",
							D + "history.status.gathering", Symptom.READS_ZERO)
			)))
			.part(new Part.Status(D + "part.in_out", List.of(
					new Part.Word(Mark.RUNNING,
							G + "inout.spare", D + "in_out.status.spare", null),
					new Part.Word(Mark.RUNNING,
							G + "inout.board_upstream", D + "in_out.status.board_upstream", null),
					river(Mark.CAUTION, PduFlowModel.Kind.FROM_BUFFER, "from_buffer", Symptom.RUNS_THEN_STOPS),
					new Part.Word(Mark.CAUTION,
							G + "inout.shed", () -> new Object[] { grouped(PduPlates.shedFe()) },
							D + "in_out.status.shed", Symptom.SHED_OR_OFF),
					new Part.Word(Mark.CAUTION,
							"create_stats.book.value.figure",
							() -> new Object[] { PduPlates.verdict() },
							D + "in_out.status.verdict", Symptom.SHED_OR_OFF),
					new Part.Word(Mark.CAUTION,
							G + "inout.legs_limit", D + "in_out.status.legs_limit", Symptom.SHED_OR_OFF),
					new Part.Word(Mark.CAUTION,
							G + "inout.night", () -> new Object[] { FIGURE },
							D + "in_out.status.night", Symptom.RUNS_THEN_STOPS),
					river(Mark.IDLE, PduFlowModel.Kind.UNPRICED, "unpriced", Symptom.WRONG_NUMBER),
					river(Mark.IDLE, PduFlowModel.Kind.SOURCE_BUFFERS, "source_buffers", Symptom.RUNS_THEN_STOPS),
					new Part.Word(Mark.IDLE,
							G + "inout.holding", () -> new Object[] { FIGURE },
							D + "in_out.status.holding", Symptom.SHED_OR_OFF),
					new Part.Word(Mark.IDLE,
							G + "inout.quiet", D + "in_out.status.quiet", Symptom.READS_ZERO),
					new Part.Word(Mark.IDLE,
							G + "inout.not_auto", D + "in_out.status.not_auto", Symptom.READS_ZERO)
			)))
			.build();

	// -- the whole room -------------------------------------------------

	public static List<Sheet> all() {
		// Builds a new ArrayList on every call, so a caller can add or remove entries without
		// touching another caller's list or the PDU field. It always holds exactly this one sheet.
		List<Sheet> out = new ArrayList<>();
		// PDU was built once when the class initialised, and this adds that same instance. Its
		// suppliers still defer their figures until something invokes them.
		out.add(PDU);
		return out;
	}
}
