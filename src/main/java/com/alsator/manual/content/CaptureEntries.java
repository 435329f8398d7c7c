/*
 * Builds the six CAPTURE-part entries, each a ManualEntry chain that runs from id, part and icon
 * supplier to build(). The recorder's icon comes from ModBlocks and the rest come from ModItems.
 * Two entries carry figures: memory_cog through cogFigure() and signal_antennas through
 * reachFigure(). Only the recorder has a 3D scene and a ponder link. Cross-links name other
 * entries by their ids, such as "memory_cog" and "stats_recorder" from this class.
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
 * The capture family: recorder, memory cog, handheld, configurator,
 * kinetic multimeter, and signal antennas.
 */
public final class CaptureEntries {

	/**
	 * Every member is static, so the private constructor stops instantiation.
	 */
	private CaptureEntries() {
	}

	/**
	 * Sequence is recorder, memory cog, handheld, configurator, multimeter, antennas.
	 * statsHandheld is declared last but listed third, so this call alone fixes the order. List.of
	 * throws on a null element.
	 */
	public static List<ManualEntry> entries() {
		return List.of(statsRecorder(), memoryCog(), statsHandheld(), statsConfigurator(),
				kineticMultimeter(), signalAntennas());
	}

	/**
	 * The comparator gotcha sits before the "sources" section, and two faults follow it: "no_data"
	 * and "cog_full".
	 */
	private static ManualEntry statsRecorder() {
		return ManualEntry.of("stats_recorder", ManualPart.CAPTURE, ModBlocks.STATS_RECORDER::asStack)
				.hook().prose("body")
				.heading("build").prose("build_body")
				.scene(ManualSceneSpec.single(ModBlocks.STATS_RECORDER::getDefaultState,
						"create_stats.manual.entry.stats_recorder.scene"))
				.spec("ratings", "history", "rate", "comparator", "finds")
				.controls("controls_table", "status", "write")
				.gotcha("comparator_gotcha")
				.heading("sources").prose("sources_body")
				.fault("no_data").fault("cog_full")
				.ponder(ModBlocks.STATS_RECORDER::asStack)
				.seeAlso("memory_cog", "stats_handheld", "stats_display_panel")
				.build();
	}

	/**
	 * Unlike the recorder, this entry has a figure and a warning instead of a scene, and it has no
	 * ponder link.
	 */
	private static ManualEntry memoryCog() {
		return ManualEntry.of("memory_cog", ManualPart.CAPTURE, ModItems.MEMORY_COG::asStack)
				.hook().prose("body")
				.heading("build").prose("build_body")
				.figure(cogFigure())
				.spec("ratings", "holds", "carries", "reuse")
				.warning("permanent_warning")
				.fault("full")
				.seeAlso("stats_recorder", "stats_handheld")
				.build();
	}

	/**
	 * Three boxes run left to right: 0.01 to 0.27, 0.34 to 0.60 and 0.67 to 0.99, all with top
	 * 0.10 and height 0.60. Each arrow takes its target's colour, so recorder to cog is 0xFFBF9150
	 * and cog to read is 0xFF2F5F73.
	 */
	private static FigureSheet cogFigure() {
		String f = "create_stats.manual.entry.memory_cog.figure";
		return FigureSheet.builder(f)
				.block("recorder", 0.01f, 0.10f, 0.26f, 0.60f, f + ".recorder", f + ".recorder.sub", 0xFF7E9352)
				.block("cog", 0.34f, 0.10f, 0.26f, 0.60f, f + ".cog", f + ".cog.sub", 0xFFBF9150)
				.panel("read", 0.67f, 0.10f, 0.32f, 0.60f, f + ".read", f + ".read.sub", 0xFF2F5F73)
				.arrow("recorder", "cog", 0xFFBF9150)
				.arrow("cog", "read", 0xFF2F5F73)
				.noteCenter(0.5f, 1f, f + ".note", 0xFF342718)
				.build();
	}

	/**
	 * The "opens" heading is followed directly by a spec table with no prose. This entry has no
	 * build section, scene or ponder link.
	 */
	private static ManualEntry statsConfigurator() {
		return ManualEntry.of("stats_configurator", ManualPart.CAPTURE,
						ModItems.STATS_CONFIGURATOR::asStack)
				.hook().prose("body")
				.heading("opens").spec("opens_table", "projector", "alarm", "tower", "panel")
				.heading("copy").prose("copy_body")
				.controls("controls_table", "copy", "paste", "open")
				.gotcha("one_shot_gotcha")
				.fault("nothing_happens").fault("hidden_back")
				.seeAlso("stats_display_panel", "holographic_projector", "stats_alarm")
				.build();
	}

	/**
	 * It has a build section but no scene, figure or ponder link. The ratings table has five rows,
	 * from "reads" to "over".
	 */
	private static ManualEntry kineticMultimeter() {
		return ManualEntry.of("kinetic_multimeter", ManualPart.CAPTURE,
						ModItems.KINETIC_MULTIMETER::asStack)
				.hook().prose("body")
				.heading("build").prose("build_body")
				.spec("ratings", "reads", "rpm", "role", "warn", "over")
				.controls("controls_table", "probe")
				.heading("compat").prose("compat_body")
				.fault("nonet")
				.seeAlso("kinetic_flywheel", "signal_antennas", "the_one_idea")
				.build();
	}

	/**
	 * Here the controls table comes before the tiers spec, and the figure sits between that spec
	 * and the multiplier gotcha.
	 */
	private static ManualEntry signalAntennas() {
		return ManualEntry.of("signal_antennas", ManualPart.CAPTURE,
						ModItems.ADVANCED_SIGNAL_ANTENNA::asStack)
				.hook().prose("body")
				.heading("build").prose("build_body")
				.controls("controls_table", "attach", "remove")
				.spec("tiers", "small", "advanced", "trt")
				.figure(reachFigure())
				.gotcha("multiplier_gotcha")
				.heading("crossdim").prose("crossdim_body")
				.warning("nether_warning")
				.fault("no_further").fault("one_only")
				.seeAlso("holographic_projector", "stats_handheld", "the_one_idea")
				.build();
	}

	/**
	 * The boxes span 0.01 to 0.31, 0.35 to 0.63 and 0.67 to 0.99, chained base to small to trt.
	 * Each arrow uses its target box's colour, 0xFF4C6F32 then 0xFF66507F.
	 */
	private static FigureSheet reachFigure() {
		String f = "create_stats.manual.entry.signal_antennas.figure";
		return FigureSheet.builder(f)
				.block("base", 0.01f, 0.10f, 0.30f, 0.55f, f + ".base", f + ".base.sub", 0xFF7E9352)
				.block("small", 0.35f, 0.10f, 0.28f, 0.55f, f + ".small", f + ".small.sub", 0xFF4C6F32)
				.block("trt", 0.67f, 0.10f, 0.32f, 0.55f, f + ".trt", f + ".trt.sub", 0xFF66507F)
				.arrow("base", "small", 0xFF4C6F32)
				.arrow("small", "trt", 0xFF66507F)
				.noteCenter(0.5f, 1f, f + ".note", 0xFF342718)
				.build();
	}

	/**
	 * The "build" heading is followed by steps("walk", 3) rather than build prose.
	 */
	private static ManualEntry statsHandheld() {
		return ManualEntry.of("stats_handheld", ManualPart.CAPTURE, ModItems.STATS_HANDHELD::asStack)
				.hook().prose("body")
				.heading("build").steps("walk", 3)
				.spec("ratings", "binds", "remote", "local", "clear")
				.controls("controls_table", "bind", "open", "clear")
				.tip("offhand_tip")
				.fault("nothing_bound").fault("no_cog")
				.seeAlso("memory_cog", "stats_recorder", "signal_antennas")
				.build();
	}
}
