/*
 * Builds the two power-section guide sheets, one for the power connectors and one for the wires
 * strung between them, and hands both out through all(). Each sheet is a single builder chain run
 * once in a static initializer and closed with build(). The helpers above each sheet turn the
 * ConnectorTier, WireTier and WireTension enums into table rows and status-line arguments for that
 * chain. Almost every number shown sits inside a supplier lambda, so FeRates, Configs,
 * StoreFixtures and LimiterLadder are queried when the supplier runs, not when the class loads.
 * Only text keys, item ids and the enum-derived cable names are fixed at load time.
 */
package com.alsator.book.content;

import com.alsator.book.scene.WireFigures;
import com.alsator.book.specimen.StoreFixtures;
import com.alsator.power.CableTier;
import com.alsator.power.ConnectorReadout;
import com.alsator.power.ConnectorTier;
import com.alsator.power.FeRates;
import com.alsator.power.LimiterLadder;
import com.alsator.power.WireTension;
import com.alsator.power.WireTier;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Book sheets for the power connectors and the wires strung between them. */
public final class WireSheets {

	/**
	 * Group key shared by both sheets, which places them together under one heading.
	 */
	private static final String CARRY = "create_stats.book.group.carry";
	/**
	 * Prefix for the book's own translation keys; most title, part, status and fault keys below
	 * are this string plus a suffix.
	 */
	private static final String P = "create_stats.book.";
	/**
	 * Prefix for goggle readout keys, used as the first key of the connector status words so the
	 * book shows the same wording the goggles show.
	 */
	private static final String G = "create_stats.book.goggle.";
	/**
	 * Namespace prefix joined to bare names to form item ids such as the covered blocks and the
	 * chain links.
	 */
	private static final String C = "create_stats:";

	/**
	 * Holds only static helpers and sheet constants, so it is never instantiated.
	 */
	private WireSheets() {}

	/** Ticks shown as seconds. */
	private static String seconds(int ticks) {
		// Divides by 20.0 rather than 20 so the result stays fractional; with integer division the
		// 6-tick hold on the connector sheet would read 0 instead of 0.3.
		return Num.of(ticks / 20.0);
	}

	/** The cable that fills a connector {@code tier} with no spare slots. */
	static WireTier matchingWire(ConnectorTier tier) {
		// Walks the wire tiers in declaration order and returns the first whose multiplier equals
		// the connector's exactly; a cheaper or dearer cable that merely fits does not count.
		for (WireTier wire : WireTier.values())
			if (wire.multiplier() == tier.multiplier())
				return wire;
		// connectorRow calls this eagerly while CONNECTORS is being built, so a connector tier
		// with no exactly matching wire stops the class from initializing rather than producing a
		// blank cell.
		throw new IllegalStateException("no wire fills a " + tier + " exactly");
	}

	/** The item id of a cable. */
	static String wireId(WireTier tier) {
		// A switch expression over the enum with no default must cover every constant, so adding a
		// WireTier will not compile until it gets an id here.
		return switch (tier) {
			case COPPER -> "create_stats:copper_wire";
			case INSULATED -> "create_stats:insulated_wire";
			case SHIELDED -> "create_stats:shielded_wire";
			case HV -> "create_stats:hv_line";
		};
	}

	/** One row of the connector ratings: a grade of terminal, what it takes, and the cable that fills it. */
	private static Part.Grade connectorRow(String id, ConnectorTier tier) {
		// Row id is the connector's item id and the second argument is left null. The
		// rated-throughput and link-count cells are suppliers, but the third cell's key is
		// computed now. It turns the matching cable's id into an item translation key, e.g.
		// create_stats:copper_wire becomes item.create_stats.copper_wire.
		return new Part.Grade(id, null, List.of(
			new Part.Cell("create_stats.book.value.fe_t", () -> new Object[]{Num.of(FeRates.connector(tier))}),
			new Part.Cell("create_stats.book.value.count", () -> new Object[]{tier.maxLinks()}),
			new Part.Cell("item." + wireId(matchingWire(tier)).replace(':', '.'), null)));
	}

	/** What a power connector carries with a single copper wire on it, read through {@link FeRates}. */
	static int oneCopperOnAPowerConnector() {
		// Asks FeRates for the throughput of the base rate through the lowest connector tier
		// carrying one copper span. The capacity and at-rating status words show this figure, and
		// the rated_wiring word sets it beside the connector's own rating.
		return FeRates.connectorThroughput(FeRates.base(), ConnectorTier.POWER, List.of(WireTier.COPPER));
	}

	/**
	 * Builds a sample readout for the wires status word: an industrial connector with every wire
	 * tier on it once; the remaining constructor arguments are fixed values.
	 */
	static ConnectorReadout ringHub() {
		// A mutable list filled in the loop below.
		List<WireTier> worn = new ArrayList<>();
		// Adds the tiers in declaration order, one apiece, so the sample's list follows the enum's
		// order and picks up any new tier without edits here.
		for (WireTier consider : WireTier.values())
			worn.add(consider);
		// Industrial is the tier passed in as the sample connector, and its maxLinks() becomes the
		// maximum in wiresLine.
		ConnectorTier tier = ConnectorTier.INDUSTRIAL;
		// The empty first argument and the zeros, true and Integer.MAX_VALUE are passed as they
		// stand; the status word only reads the tier, the spans and the wires line from this
		// readout.
		return new ConnectorReadout("", tier, FeRates.base(), worn, 0, 0, 0, true, Integer.MAX_VALUE, 0, 0, 0, 0);
	}

	/**
	 * The arguments of the wires line: the span count, the tier's maximum, its plural ending, and the part of
	 * {@link ConnectorReadout#wiresLine()} after its label.
	 */
	static Object[] wiresLine(ConnectorReadout ring) {
		// The readout's own rendering of the line, whose label runs up to the first ": ".
		String line = ring.wiresLine();
		// The maximum comes from the tier, not from the number of spans, so the two can differ.
		int max = ring.tier().maxLinks();
		// The ending is empty only when the maximum is exactly 1; zero and anything above one get
		// "s". The tail keeps everything after the first ": ", e.g. "Wires: copper, hv" gives
		// "copper, hv"; the line therefore needs that separator for the label to be cut off.
		return new Object[]{ring.spans().size(), max, (max == 1 ? "" : "s"),
			line.substring(line.indexOf(": ") + 2)};
	}

	/**
	 * Built once when the class loads, and the rows for the three connector tiers are computed
	 * then as well. The caution words reuse oneCopperOnAPowerConnector(), and the held figure is
	 * LimiterLadder.feAt(26), so those lines follow FeRates and the ladder rather than fixed text.
	 * The two tension breaks are followed by the ring and wrench figures, each with its own
	 * control list keyed by the figure id.
	 */
	public static final Sheet CONNECTORS = Sheet.of("power_connector", Section.POWER)
		.group(CARRY)
		.title(P + "connectors.title")
		.covers(C + "power_connector", C + "advanced_power_connector", C + "industrial_power_connector")
		.hook(P + "connectors.hook")
		.part(new Part.Figure(WireFigures.CONNECTOR.id(), P + "part.parts_of_a_connector",
			P + "connectors.caption"))
		.part(new Part.Grades(P + "part.grades", P + "connectors.grades.note",
			() -> new Object[]{FeRates.perTick(FeRates.base())},
			List.of(new Part.Cell(P + "column.rated", null),
				new Part.Cell(P + "column.wires", null),
				new Part.Cell(P + "column.filled_by", null)),
			List.of(connectorRow(C + "power_connector", ConnectorTier.POWER),
				connectorRow(C + "advanced_power_connector", ConnectorTier.ADVANCED),
				connectorRow(C + "industrial_power_connector", ConnectorTier.INDUSTRIAL))))
		.part(new Part.Ratings(List.of(
			new Part.Rating(P + "connectors.rating.buffer", P + "value.figure",
				() -> new Object[]{FeRates.amount(Configs.connectorBuffer())}),
			new Part.Rating(P + "connectors.rating.reach", P + "value.blocks",
				() -> new Object[]{Num.of(Configs.wireReach())}),
			new Part.Rating(P + "connectors.rating.tension_reach", P + "value.blocks",
				() -> new Object[]{Num.of(8.0)}),
			new Part.Rating(P + "connectors.rating.hold", P + "value.seconds",
				() -> new Object[]{seconds(6)}),
			new Part.Rating(P + "connectors.rating.shift", P + "value.px",
				() -> new Object[]{Num.of(5.0)}))))
		.part(new Part.Application(List.of(
			new Part.Link(C + "kinetic_dynamo", P + "chain.supply", false),
			new Part.Link(C + "power_connector", P + "chain.terminal", true),
			new Part.Link(C + "insulated_wire", P + "chain.wire", false),
			new Part.Link(C + "power_connector", P + "chain.terminal", false),
			new Part.Link(C + "induction_smelter", P + "chain.load", false)),
			P + "connectors.application"))
		.part(new Part.Made(P + "part.made", P + "made.note", List.of(
			"power_connector", "advanced_power_connector",
			"mechanical_crafting/industrial_power_connector")))
		.part(new Part.SeeAlso(List.of("copper_wire", "surface_cable",
			"cable_diagnostic_junction", "power_meter", "power_limiter")))
		.part(new Part.Ponder(C + "power_connector"))
		.part(new Part.Break(P + "kind.controls_and_status"))
		.part(new Part.Controls(WireFigures.CONNECTOR.id(), P + "part.part_designations",
			List.of(
				new Part.Control("terminal", P + "connectors.control.terminal",
					P + "connectors.function.terminal", P + "keys.wire_then_far_end", null),
				new Part.Control("sheds", P + "connectors.control.sheds",
					P + "connectors.function.sheds", null, null),
				new Part.Control("base", P + "connectors.control.base",
					P + "connectors.function.base", null, null),
				new Part.Control("block", P + "connectors.control.block",
					P + "connectors.function.block", null, null),
				new Part.Control("span", P + "connectors.control.span",
					P + "connectors.function.span", null, null))))
		.part(new Part.World(List.of(
			new Part.Gesture(P + "connectors.gesture.place", P + "connectors.gesture.place.does"),
			new Part.Gesture(P + "gesture.a_wire", P + "connectors.gesture.wire"),
			new Part.Gesture(P + "gesture.hold_use_empty", P + "connectors.gesture.hold"),
			new Part.Gesture(P + "gesture.wrench", P + "connectors.gesture.wrench"),
			new Part.Gesture(P + "gesture.sneak_wire", P + "connectors.gesture.strip"),
			new Part.Gesture(P + "gesture.breaking", P + "connectors.gesture.breaking"),
			new Part.Gesture(P + "gesture.goggles", P + "connectors.gesture.goggles"))))
		.part(new Part.Status(List.of(
			new Part.Word(Mark.RUNNING, G + "carrying", () -> new Object[]{Num.of(StoreFixtures.dynamoFlow())},
				P + "connectors.status.carrying", null),
			new Part.Word(Mark.RUNNING, G + "connector.feeding", () -> new Object[]{Num.of(StoreFixtures.dynamoFlow())},
				P + "connectors.status.feeding", null),
			new Part.Word(Mark.RUNNING, G + "connector.drawing", () -> new Object[]{Num.of(StoreFixtures.dynamoFlow())},
				P + "connectors.status.drawing", null),
			new Part.Word(Mark.IDLE, G + "connector.block_idle", P + "connectors.status.block_idle",
				Symptom.READS_ZERO),
			new Part.Word(Mark.IDLE, G + "idle", P + "connectors.status.idle",
				Symptom.READS_ZERO),
			new Part.Word(Mark.RUNNING, G + "capacity", () -> new Object[]{Num.of(oneCopperOnAPowerConnector())},
				P + "connectors.status.capacity", null),
			new Part.Word(Mark.CAUTION, G + "carrying", () -> new Object[]{Num.of(oneCopperOnAPowerConnector())},
				P + "connectors.status.at_rating", Symptom.WRONG_NUMBER),
			new Part.Word(Mark.CAUTION, G + "connector.held", () -> new Object[]{Num.of(LimiterLadder.feAt(26))},
				P + "connectors.status.held", Symptom.WRONG_NUMBER),
			new Part.Word(Mark.RUNNING, G + "connector.wires", () -> wiresLine(ringHub()),
				P + "connectors.status.wires", null),
			new Part.Word(Mark.RUNNING, G + "connector.on_cable", P + "connectors.status.on_cable", null),
			new Part.Word(Mark.IDLE, G + "connector.serving", P + "connectors.status.serving",
				Symptom.NO_SUPPLY),
			new Part.Word(Mark.FAULT, G + "connector.nothing", P + "connectors.status.nothing",
				Symptom.NO_SUPPLY),
			new Part.Word(Mark.RUNNING, G + "connector.bridging", () -> new Object[]{1},
				P + "connectors.status.bridging", null),
			new Part.Word(Mark.CAUTION, G + "connector.send_only", P + "connectors.status.send_only",
				Symptom.NO_SUPPLY),
			new Part.Word(Mark.RUNNING, G + "more", P + "connectors.status.more", null))))
		.part(new Part.Status(P + "connectors.part.sneaking", List.of(
			new Part.Word(Mark.RUNNING, G + "connector.rated", () -> new Object[]{Num.of(FeRates.connector(ConnectorTier.POWER))},
				P + "connectors.status.rated", null),
			new Part.Word(Mark.CAUTION, G + "connector.rated_wiring",
				() -> new Object[]{Num.of(FeRates.connector(ConnectorTier.POWER)), Num.of(oneCopperOnAPowerConnector())},
				P + "connectors.status.rated_wiring", Symptom.WRONG_NUMBER),
			new Part.Word(Mark.RUNNING, G + "connector.cable", () -> new Object[]{Num.of(FeRates.cable(CableTier.SURFACE))},
				P + "connectors.status.cable", null),
			new Part.Word(Mark.CAUTION, G + "connector.block_takes_none",
				P + "connectors.status.takes_none",
				Symptom.READS_ZERO))))
		.part(new Part.Faults(Symptom.READS_ZERO, P + "connectors.fault.symptom", List.of(
			new Part.Step(P + "connectors.fault.takes_none", P + "connectors.fault.wrong_face",
				P + "connectors.fault.wrong_face.note"),
			new Part.Step(P + "connectors.fault.no_wires", P + "connectors.fault.not_wired",
				P + "connectors.fault.not_wired.note"),
			new Part.Step(P + "connectors.fault.capacity_low", P + "connectors.fault.thin_wiring",
				P + "connectors.fault.thin_wiring.note")),
			P + "fault.status_word", P + "connectors.fault.status_word.note",
		false))
		.part(new Part.Break(P + "kind.wire_tension", null, true))
		.part(new Part.Figure("wire_tension.ring", P + "part.tension_ring",
			P + "connectors.ring.caption"))
		.part(new Part.Controls("wire_tension.ring", List.of(
			new Part.Control("hub", P + "ring.control.hub", P + "ring.function.hub",
				P + "keys.scroll", null),
			new Part.Control("panel", P + "ring.control.panel", P + "ring.function.panel",
				P + "keys.point", null),
			new Part.Control("swatch", P + "ring.control.swatch", P + "ring.function.swatch", null, null),
			new Part.Control("level", P + "ring.control.level", P + "ring.function.level",
				P + "keys.scroll_or_click", null),
			new Part.Control("span", P + "ring.control.span", P + "ring.function.span", null, null),
			new Part.Control("pips", P + "ring.control.pips", P + "ring.function.pips", null, null),
			new Part.Control("spoke", P + "ring.control.spoke", P + "ring.function.spoke", null, null),
			new Part.Control("hint", P + "ring.control.hint", P + "ring.function.hint",
				P + "keys.release_use", null),
			new Part.Control("wire", P + "ring.control.wire", P + "ring.function.wire", null, null))))
		.part(new Part.Figure(WireFigures.CONNECTOR_GRADES.id(), P + "connectors.portrait",
			P + "connectors.portrait.caption"))
		.part(new Part.Note(Part.NoteKind.NOTE, P + "connectors.note.hub"))
		.part(new Part.Note(Part.NoteKind.NOTE, P + "connectors.note.touching"))
		.part(new Part.Break(P + "kind.wire_tension", null, true))
		.part(new Part.Figure("wire_tension.wrench", P + "part.wrench_panel",
			P + "connectors.wrench.caption"))
		.part(new Part.Controls("wire_tension.wrench", List.of(
			new Part.Control("aim", P + "wrench.control.aim", P + "wrench.function.aim", P + "keys.look", null),
			new Part.Control("all", P + "wrench.control.all", P + "wrench.function.all", null, null),
			new Part.Control("tab", P + "wrench.control.tab", P + "wrench.function.tab",
				P + "keys.sneak_scroll", null),
			new Part.Control("level", P + "wrench.control.level", P + "wrench.function.level",
				P + "keys.scroll", null),
			// The wrench reuses the ring's description of the pips.
			new Part.Control("pips", P + "wrench.control.pips", P + "ring.function.pips", null, null),
			new Part.Control("detail", P + "wrench.control.detail", P + "wrench.function.detail", null, null),
			new Part.Control("hint", P + "wrench.control.hint", P + "wrench.function.hint", null, null))))
		.part(new Part.Status(P + "connectors.part.tension", List.of(new Part.Word[]{
			new Part.Word(Mark.IDLE, "create_stats.wire_tension.no_wires", P + "connectors.status.no_wires",
				Symptom.WILL_NOT_START),
			new Part.Word(Mark.RUNNING, "create_stats.wire_tension.mixed", P + "connectors.status.mixed", null)
		})))
		.build();

	/** The first connector tier whose multiplier reaches the wire's. */
	static ConnectorTier endsFor(WireTier tier) {
		// Walks connector tiers in declaration order and takes the first whose multiplier is at
		// least the wire's, so a wire between two tiers gets the higher one and an exact match
		// gets its own tier.
		for (ConnectorTier consider : ConnectorTier.values())
			if (consider.multiplier() >= tier.multiplier())
				return consider;
		// Reached only when no tier's multiplier is high enough; the last-resort answer is the
		// industrial connector instead of an exception, unlike matchingWire.
		return ConnectorTier.INDUSTRIAL;
	}

	/**
	 * One row of the wire table: the cable's carry rate, its drawn thickness and the smallest
	 * connector able to take it.
	 */
	private static Part.Grade wireRow(WireTier tier) {
		return new Part.Grade(wireId(tier), null, List.of(
			new Part.Cell("create_stats.book.value.fe_t", () -> new Object[]{Num.of(FeRates.wire(tier))}),
			// The tier stores half the thickness in blocks; doubled and shown in pixels.
			new Part.Cell("create_stats.book.value.px",
				() -> new Object[]{Num.of(tier.halfThickness() * 2.0 * 16.0)}),
			new Part.Cell("create_stats.book.wires.ends." + endsFor(tier).name().toLowerCase(Locale.ROOT), null)));
	}

	/**
	 * One row of the tension table; it has no item id, so the label comes from the tension's own
	 * translation key.
	 */
	private static Part.Grade tensionRow(WireTension tension) {
		// Sag per block is shown as a percentage, e.g. 0.05 becomes 5. The second cell asks the
		// tension for its sag over the configured wire reach, which is read each time the supplier
		// runs.
		return new Part.Grade(null, "create_stats.wire_tension." + tension.key(), List.of(
			new Part.Cell("create_stats.book.value.percent",
				() -> new Object[]{Num.of(tension.sagPerBlock() * 100.0)}),
			new Part.Cell("create_stats.book.value.blocks",
				() -> new Object[]{Num.of(tension.sagOver(Configs.wireReach()))})));
	}

	/**
	 * Built once like CONNECTORS, with the four wire rows fixed in copper, insulated, shielded, HV
	 * order. The also() list adds the intermediate crafting items to the sheet's covered ids. The
	 * stringing steps name the attached and linked message keys that the status list below also
	 * uses. The too_far message and the tension table's at-reach column both read
	 * Configs.wireReach() inside suppliers.
	 */
	public static final Sheet WIRES = Sheet.of("copper_wire", Section.POWER)
		.group(CARRY)
		.title(P + "wires.title")
		.covers(C + "copper_wire", C + "insulated_wire", C + "shielded_wire", C + "hv_line")
		.also(C + "refined_copper", C + "refined_copper_sheet", C + "incomplete_shielded_wire",
			C + "incomplete_hv_line", C + "unfired_insulator", C + "porcelain_insulator")
		.hook(P + "wires.hook")
		.part(new Part.Figure(WireFigures.WIRES.id(), P + "part.the_four_grades",
			P + "wires.caption"))
		.part(new Part.Grades(P + "part.grades", P + "wires.grades.note",
			() -> new Object[]{Num.of(Configs.wireReach())},
			List.of(new Part.Cell(P + "column.carries", null),
				new Part.Cell(P + "column.thick", null),
				new Part.Cell(P + "column.connector", null)),
			List.of(wireRow(WireTier.COPPER), wireRow(WireTier.INSULATED),
				wireRow(WireTier.SHIELDED), wireRow(WireTier.HV))))
		.part(new Part.Steps(P + "wires.part.stringing", List.of(
			new Part.Instruction(P + "wires.step.connectors", C + "power_connector"),
			new Part.Instruction(P + "wires.step.first", C + "copper_wire",
				List.of("message.create_stats.copper_wire.attached")),
			new Part.Instruction(P + "wires.step.second", C + "copper_wire",
				List.of("message.create_stats.copper_wire.linked")),
			new Part.Instruction(P + "wires.step.tension", null),
			new Part.Instruction(P + "wires.step.down", null))))
		.part(new Part.Application(List.of(
			new Part.Link(C + "kinetic_dynamo", P + "chain.supply", false),
			new Part.Link(C + "industrial_power_connector", P + "chain.terminal", false),
			new Part.Link(C + "hv_line", P + "chain.line", true),
			new Part.Link(C + "industrial_power_connector", P + "chain.terminal", false),
			new Part.Link(C + "arc_furnace", P + "chain.load", false)),
			P + "wires.application"))
		.part(new Part.SeeAlso(List.of("power_connector", "surface_cable",
			"cable_diagnostic_junction", "power_meter")))
		.part(new Part.Ponder(C + "copper_wire"))
		.part(new Part.Break(P + "kind.controls_and_status"))
		.part(new Part.Controls(WireFigures.WIRES.id(), P + "part.part_designations",
			List.of(
				new Part.Control("copper", "item.create_stats.copper_wire",
					P + "wires.function.copper", null, null),
				new Part.Control("insulated", "item.create_stats.insulated_wire",
					P + "wires.function.insulated", null, null),
				new Part.Control("shielded", "item.create_stats.shielded_wire",
					P + "wires.function.shielded", null, null),
				new Part.Control("hv", "item.create_stats.hv_line",
					P + "wires.function.hv", null, null),
				new Part.Control("end", P + "wires.control.end",
					P + "wires.function.end", null, null))))
		.part(new Part.World(List.of(
			new Part.Gesture(P + "wires.gesture.first", P + "wires.gesture.first.does"),
			new Part.Gesture(P + "wires.gesture.second", P + "wires.gesture.second.does"),
			new Part.Gesture(P + "wires.gesture.same", P + "wires.gesture.same.does"),
			new Part.Gesture(P + "gesture.sneak_wire", P + "wires.gesture.strip"),
			new Part.Gesture(P + "gesture.hold_use_empty", P + "wires.gesture.hold"),
			new Part.Gesture(P + "gesture.wrench", P + "wires.gesture.wrench"),
			new Part.Gesture(P + "gesture.breaking", P + "wires.gesture.breaking"))))
		.part(new Part.Status(P + "wires.part.messages", List.of(
			new Part.Word(Mark.RUNNING, "message.create_stats.copper_wire.attached", P + "wires.status.attached", null),
			new Part.Word(Mark.RUNNING, "message.create_stats.copper_wire.linked", P + "wires.status.linked", null),
			new Part.Word(Mark.IDLE, "message.create_stats.copper_wire.cancelled", P + "wires.status.cancelled",
				Symptom.WILL_NOT_START),
			new Part.Word(Mark.FAULT, "message.create_stats.copper_wire.too_far", () -> new Object[]{Num.of(Configs.wireReach())},
				P + "wires.status.too_far", Symptom.WILL_NOT_START),
			new Part.Word(Mark.FAULT, "message.create_stats.copper_wire.full", P + "wires.status.full",
				Symptom.WILL_NOT_START),
			new Part.Word(Mark.CAUTION, "message.create_stats.copper_wire.already_linked", P + "wires.status.already_linked",
				Symptom.WILL_NOT_START),
			new Part.Word(Mark.FAULT, "message.create_stats.copper_wire.lost_first", P + "wires.status.lost_first",
				Symptom.WILL_NOT_START),
			new Part.Word(Mark.RUNNING, "message.create_stats.copper_wire.stripped", () -> new Object[]{1},
				P + "wires.status.stripped", null),
			new Part.Word(Mark.CAUTION, "message.create_stats.copper_wire.nothing_to_strip", P + "wires.status.nothing_to_strip",
				Symptom.WILL_NOT_START))))
		.part(new Part.Faults(Symptom.WILL_NOT_START, P + "wires.fault.symptom", List.of(
			new Part.Step(P + "wires.fault.too_far", P + "wires.fault.reach",
				P + "wires.fault.reach.note"),
			new Part.Step(P + "wires.fault.full", P + "wires.fault.slots",
				P + "wires.fault.slots.note"),
			new Part.Step(P + "wires.fault.already", P + "wires.fault.one_pair",
				P + "wires.fault.one_pair.note")),
			P + "fault.its_message",
			P + "wires.fault.message.note",
		false))
		.part(new Part.Figure(WireFigures.TENSIONS.id(), P + "wires.part.tensions",
			P + "wires.tensions.caption"))
		.part(new Part.Grades(P + "wires.part.levels", P + "wires.levels.note",
			null,
			List.of(new Part.Cell(P + "column.sags", null),
				new Part.Cell(P + "column.at_reach",
					() -> new Object[]{Num.of(Configs.wireReach())})),
			List.of(tensionRow(WireTension.SLACK), tensionRow(WireTension.STANDARD),
				tensionRow(WireTension.TAUT), tensionRow(WireTension.DRUM))))
		.part(new Part.Note(Part.NoteKind.NOTE, P + "wires.note.cosmetic"))
		.part(new Part.Note(Part.NoteKind.CAUTION, P + "wires.caution.ends"))
		.part(new Part.Note(Part.NoteKind.NOTE, P + "wires.note.config"))
		.part(new Part.Made(P + "part.made", P + "made.note", List.of(
			"copper_wire", "cutting/copper_wire",
			"deploying/insulated_wire",
			"sequenced_assembly/shielded_wire",
			"arc/refined_copper", "pressing/refined_copper_sheet",
			"sequenced_assembly/hv_line",
			"compacting/unfired_insulator", "blasting/porcelain_insulator")))
		.build();

	/**
	 * Both fields are assigned during class initialization, before any outside caller can reach
	 * this method, so neither entry is null.
	 */
	public static List<Sheet> all() {
		// Returns an unmodifiable list with the connector sheet first and the wire sheet second.
		return List.of(CONNECTORS, WIRES);
	}
}
