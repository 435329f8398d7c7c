/*
 * Declares the book's three opening sheets as static constants, each assembled through the Sheet
 * builder chain from translation keys, item ids and Part records and finished with build(). All
 * three share one group key. Two private helpers turn short role names into paired label and
 * description keys so the long lists stay compact. A separate Terms part describes how the book
 * itself is handled, and all() hands out the three sheets in reading order.
 */
package com.alsator.book.content;

import java.util.List;

/**
 * The pages that open the book: the primer for the book itself, the one
 * idea it rests on, and the first reading a person takes.
 */
public final class FrontMatter {
	/**
	 * The private constructor keeps the class from being instantiated; it only holds constants and
	 * helpers.
	 */
	private FrontMatter() {}

	/**
	 * This shared group key places HOW_TO_READ, ONE_IDEA and FIRST_READING in the same group, so
	 * changing it moves all three together.
	 */
	private static final String START = "create_stats.book.group.start_here";

	/**
	 * Each rating value is a lambda, and a lambda body runs only when it is invoked, so the
	 * section, sheet and fault counts are taken at that point rather than when FrontMatter is
	 * initialised.
	 */
	public static final Sheet HOW_TO_READ = Sheet.of("how_to_read", Section.BASICS)
		.group(START)
		.title("create_stats.book.how_to_read.title")
		.covers("create_stats:students_manual")
		.hook("create_stats.book.how_to_read.hook")
		.part(new Part.Figure("data_sheet", "create_stats.book.part.parts_of_a_spread", "create_stats.book.how_to_read.caption"))
		.part(new Part.Ratings("create_stats.book.part.this_book", List.of(
			new Part.Rating("create_stats.book.how_to_read.rating.sections", "create_stats.book.value.count", () -> new Object[] { Section.values().length }),
			new Part.Rating("create_stats.book.how_to_read.rating.sheets", "create_stats.book.value.count", () -> new Object[] { Book.blockSheets().size() }),
			new Part.Rating("create_stats.book.how_to_read.rating.faults", "create_stats.book.value.count", () -> new Object[] { FaultIndex.entries().size() })
		)))
		.part(new Part.Break("create_stats.book.kind.parts_and_marks"))
		.part(new Part.Controls("data_sheet", "create_stats.book.part.part_designations", List.of(
			part("band"), part("ribbon"), part("title"), part("tabs"), part("figure"),
			part("ratings"), part("application"), part("see_also"), part("controls"),
			part("status"), part("faults"), part("page")
		)))
		.part(new Part.Marks("create_stats.book.part.status_marks"))
		.build();

	/**
	 * Derives both keys from the role. For example, part("tabs") gives
	 * "create_stats.book.how_to_read.part.tabs" and
	 * "create_stats.book.how_to_read.part.tabs.does". The last two arguments are always null here.
	 */
	private static Part.Control part(String role) {
		return new Part.Control(role, "create_stats.book.how_to_read.part." + role, "create_stats.book.how_to_read.part." + role + ".does", null, null);
	}

	/**
	 * The four links are listed in the same order as the four terms below, so the chain and its
	 * definitions line up.
	 */
	public static final Sheet ONE_IDEA = Sheet.of("one_idea", Section.BASICS)
		.group(START)
		.title("create_stats.book.one_idea.title")
		.icon("create_stats:stats_display_mk3")
		.hook("create_stats.book.one_idea.hook")
		.loose()
		.part(new Part.Application("create_stats.book.part.where_a_reading_goes", List.of(
			new Part.Link("create_stats:power_meter", "create_stats.book.verb.measure", false),
			new Part.Link("create:display_link", "create_stats.book.verb.move", false),
			new Part.Link("create_stats:stats_display_mk3", "create_stats.book.verb.show", false),
			new Part.Link("create_stats:klaxon_alarm", "create_stats.book.verb.act", false)
		), "create_stats.book.one_idea.chain"))
		.part(new Part.Terms("create_stats.book.part.four_verbs", List.of(
			new Part.Term("create_stats.book.verb.measure", "create_stats.book.one_idea.measure"),
			new Part.Term("create_stats.book.verb.move", "create_stats.book.one_idea.move"),
			new Part.Term("create_stats.book.verb.show", "create_stats.book.one_idea.show"),
			new Part.Term("create_stats.book.verb.act", "create_stats.book.one_idea.act")
		), false))
		.part(new Part.Note(Part.NoteKind.NOTE, "create_stats.book.one_idea.note"))
		.part(new Part.SeeAlso(List.of("power_meter")))
		.build();

	/**
	 * Two instructions pass null where the others name an item, and the read step also passes a
	 * list holding one GUI state key.
	 */
	public static final Sheet FIRST_READING = Sheet.of("first_reading", Section.BASICS)
		.group(START)
		.title("create_stats.book.first_reading.title")
		.icon("create_stats:power_meter")
		.hook("create_stats.book.first_reading.hook")
		.loose()
		.part(new Part.Steps("create_stats.book.part.step_by_step", List.of(
			new Part.Instruction("create_stats.book.first_reading.step.place", "create_stats:power_meter"),
			new Part.Instruction("create_stats.book.first_reading.step.supply", "create_stats:surface_cable"),
			new Part.Instruction("create_stats.book.first_reading.step.open", null),
			new Part.Instruction("create_stats.book.first_reading.step.read", null, List.of("gui.create_stats.power_meter.state.flowing")),
			new Part.Instruction("create_stats.book.first_reading.step.else", "create_stats:students_manual")
		)))
		.part(new Part.Note(Part.NoteKind.NOTE, "create_stats.book.first_reading.note"))
		.part(new Part.SeeAlso(List.of("power_meter")))
		.build();

	/**
	 * The controls of the book itself: what each way of handling it does.
	 */
	public static final Part.Terms FINDING_YOUR_WAY = new Part.Terms("create_stats.book.part.finding_your_way", List.of(
		way("open"), way("sneak"), way("tabs"), way("turn"), way("back"),
		way("search"), way("pins"), way("ponder"), way("close")
	), false);

	/**
	 * Builds a term from one role, so way("pins") yields "create_stats.book.way.pins" with the
	 * description key "create_stats.book.way.pins.does".
	 */
	private static Part.Term way(String role) {
		return new Part.Term("create_stats.book.way." + role, "create_stats.book.way." + role + ".does");
	}

	/**
	 * Returns an unmodifiable List.of in reading order. FINDING_YOUR_WAY is a Terms part rather
	 * than a Sheet, so it is not included.
	 */
	public static List<Sheet> all() {
		return List.of(HOW_TO_READ, ONE_IDEA, FIRST_READING);
	}
}
