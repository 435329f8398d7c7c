/*
 * Builds the three FRONT-part entries that open the manual. how_to_use places one tip, gotcha,
 * warning and requires callout, each with a "legend_" key, before a single fault. the_one_idea
 * draws its four-stage chain with chainFigure(), and first_reading shows a one-block scene of the
 * display panel.
 */
package com.alsator.manual.content;

import com.alsator.manual.ManualEntry;
import com.alsator.manual.ManualPart;
import com.alsator.manual.block.ManualSceneSpec;
import com.alsator.manual.figure.FigureSheet;
import com.alsator.registry.ModBlocks;
import com.alsator.registry.ModItems;

import java.util.List;

/**
 * Front matter — how to use the manual, the one idea, and your first reading.
 */
public final class FrontMatter {

	/**
	 * Every member is static, so the private constructor blocks instantiation.
	 */
	private FrontMatter() {
	}

	/**
	 * List.of keeps this order and throws if any builder returns null.
	 */
	public static List<ManualEntry> entries() {
		return List.of(howToUse(), theOneIdea(), firstReading());
	}

	/**
	 * The hook here is followed by "intro" rather than the "body" key the other entries use.
	 */
	private static ManualEntry howToUse() {
		return ManualEntry.of("how_to_use", ManualPart.FRONT, ModItems.FACTORY_MANUAL::asStack)
				.hook().prose("intro")
				.heading("anatomy").prose("anatomy_body")
				.tip("legend_tip")
				.gotcha("legend_gotcha")
				.warning("legend_warning")
				.requires("legend_requires")
				.heading("faults_head").prose("faults_body")
				.fault("blank")
				.heading("keys").controls("keys_table", "flip", "entry", "jump", "close")
				.seeAlso("the_one_idea", "first_reading", "troubleshooting")
				.build();
	}

	/**
	 * This entry shares the display panel icon with first_reading but has no scene or ponder link.
	 */
	private static ManualEntry theOneIdea() {
		return ManualEntry.of("the_one_idea", ManualPart.FRONT, ModBlocks.STATS_DISPLAY_PANEL::asStack)
				.hook().prose("body")
				.heading("verbs").controls("verbs_table", "measure", "move", "show", "act")
				.figure(chainFigure())
				.gotcha("chain_gotcha")
				.heading("reach").prose("reach_body")
				.seeAlso("first_reading", "signal_antennas", "troubleshooting")
				.build();
	}

	/** Measure → move → show → act. */
	private static FigureSheet chainFigure() {
		// The four chips sit in a row at y 0 at x 0.01, 0.28, 0.55 and 0.81. Each chip matches the
		// x and colour of the box drawn beneath it at y 0.30, so moving a box means moving its
		// chip too.
		String f = "create_stats.manual.entry.the_one_idea.figure";
		// The act box is narrower, 0.81 plus 0.18 giving 0.99, so the row fits. The link-to-show
		// arrow keeps the link's colour 0xFFBF9150, while the other two take their target's
		// colour.
		return FigureSheet.builder(f)
				.chip(0.01f, 0f, f + ".chip.measure", 0xFF8A5425)
				.chip(0.28f, 0f, f + ".chip.move", 0xFFBF9150)
				.chip(0.55f, 0f, f + ".chip.show", 0xFF2F5F73)
				.chip(0.81f, 0f, f + ".chip.act", 0xFFA8492B)
				.block("machine", 0.01f, 0.30f, 0.22f, 0.50f, f + ".machine", f + ".machine.sub", 0xFF8A5425)
				.block("link", 0.28f, 0.30f, 0.22f, 0.50f, f + ".link", f + ".link.sub", 0xFFBF9150)
				.panel("show", 0.55f, 0.30f, 0.22f, 0.50f, f + ".show", f + ".show.sub", 0xFF2F5F73)
				.block("act", 0.81f, 0.30f, 0.18f, 0.50f, f + ".act", f + ".act.sub", 0xFFA8492B)
				.arrow("machine", "link", 0xFFBF9150)
				.arrow("link", "show", 0xFFBF9150)
				.arrow("show", "act", 0xFFA8492B)
				.noteCenter(0.5f, 1f, f + ".note", 0xFF342718)
				.build();
	}

	/**
	 * The scene builder places one block with no pitch call. The walk steps follow the hook's
	 * prose with no heading between them.
	 */
	private static ManualEntry firstReading() {
		return ManualEntry.of("first_reading", ManualPart.FRONT, ModBlocks.STATS_DISPLAY_PANEL::asStack)
				.hook().prose("body").steps("walk", 4)
				.scene(ManualSceneSpec.builder()
						.at(0, 0, 0, ModBlocks.STATS_DISPLAY_PANEL::getDefaultState)
						.caption("create_stats.manual.entry.first_reading.scene").build())
				.tip("wider")
				.fault("nothing_listed").fault("wrong_number")
				.ponder(ModBlocks.STATS_DISPLAY_PANEL::asStack)
				.seeAlso("stats_display_panel", "stats_display_mk3", "the_one_idea")
				.build();
	}
}
