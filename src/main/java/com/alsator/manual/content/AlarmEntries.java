/*
 * Builds the four entries of the ALARMS part of the manual. Each is one fluent ManualEntry chain
 * that starts from an id, the part and an icon supplier and ends in build(). Icons and scene
 * blocks are passed as method references, so each asStack or getDefaultState call waits until its
 * supplier is invoked. The seeAlso calls link entries by the ids given to ManualEntry.of, such as
 * "annunciators" from annunciators(). Only the annunciator entry carries a figure, which
 * variantFigure() draws.
 */
package com.alsator.manual.content;

import com.alsator.manual.ManualEntry;
import com.alsator.manual.ManualPart;
import com.alsator.manual.block.ManualSceneSpec;
import com.alsator.manual.figure.FigureSheet;
import com.alsator.registry.ModBlocks;

import java.util.List;

/**
 * Alarms & annunciation — the stats alarm, the annunciator family, the status tower light,
 * and the table alarm clock.
 */
public final class AlarmEntries {

	/**
	 * Every member is static, so the private constructor keeps the class from being instantiated.
	 */
	private AlarmEntries() {
	}

	/**
	 * List.of returns an immutable list in the order written here and throws on a null element, so
	 * each builder below must return a non-null entry.
	 */
	public static List<ManualEntry> entries() {
		return List.of(statsAlarm(), annunciators(), statusTowerLight(), tableAlarmClock());
	}

	private static ManualEntry statsAlarm() {
		// The scene caption key embeds the entry id as
		// "create_stats.manual.entry.stats_alarm.scene", the same pattern that every scene and
		// figure key in these entries follows.
		return ManualEntry.of("stats_alarm", ManualPart.ALARMS, ModBlocks.STATS_ALARM::asStack)
				.hook().prose("body")
				.heading("build").prose("build_body")
				.scene(ManualSceneSpec.single(ModBlocks.STATS_ALARM::getDefaultState,
						"create_stats.manual.entry.stats_alarm.scene"))
				.spec("ratings", "checks", "watches", "hearing", "who")
				.controls("controls_table", "open", "sound", "audience")
				.gotcha("owner_gotcha")
				.fault("silent").fault("not_mine")
				.ponder(ModBlocks.STATS_ALARM::asStack)
				.seeAlso("annunciators", "stats_display_panel", "signal_antennas")
				.build();
	}

	private static ManualEntry annunciators() {
		// The icon is the klaxon block even though the entry id is "annunciators". The rule spec
		// lists five row keys after "rule_table", from "count" through "latch".
		return ManualEntry.of("annunciators", ManualPart.ALARMS, ModBlocks.KLAXON_ALARM::asStack)
				.hook().prose("body")
				.heading("which").prose("which_body")
				.figure(variantFigure())
				.spec("versus", "reach", "grid", "antenna", "install")
				.heading("rules").prose("rules_body")
				.spec("rule_table", "count", "measure", "compare", "deadband", "latch")
				.heading("sequence").prose("sequence_body")
				.controls("sequence_table", "ack", "reset")
				.tip("deadband_tip")
				.fault("wont_clear").fault("no_grid")
				.ponder(ModBlocks.KLAXON_ALARM::asStack)
				.seeAlso("stats_alarm", "signal_antennas", "power_start_here")
				.build();
	}

	/**
	 * Taking the first and third floats as left edge and width, the three boxes run 0.01 to 0.31,
	 * 0.38 to 0.66 and 0.70 to 0.99. They share top 0.10 and height 0.55, so widening one box
	 * without moving its neighbour makes them overlap.
	 */
	private static FigureSheet variantFigure() {
		String f = "create_stats.manual.entry.annunciators.figure";
		// Each label key extends f, as in f + ".klaxon" and f + ".klaxon.sub". The colours are
		// ARGB ints whose 0xFF top byte makes them opaque. The one arrow uses the circuit panel's
		// colour, 0xFF8B641F, and refers to boxes by the ids given to block and panel.
		return FigureSheet.builder(f)
				.block("klaxon", 0.01f, 0.10f, 0.30f, 0.55f, f + ".klaxon", f + ".klaxon.sub", 0xFFA8492B)
				.panel("circuit", 0.38f, 0.10f, 0.28f, 0.55f, f + ".circuit", f + ".circuit.sub", 0xFF8B641F)
				.block("sentry", 0.70f, 0.10f, 0.29f, 0.55f, f + ".sentry", f + ".sentry.sub", 0xFF2F5F73)
				.arrow("klaxon", "circuit", 0xFF8B641F)
				.noteCenter(0.5f, 1f, f + ".note", 0xFF342718)
				.build();
	}

	/**
	 * The scene stacks three tower lights in one column at y 0, 1 and 2 and is tilted with
	 * pitch(10f). A second spec table, "levels", follows the comparator prose with five rows.
	 */
	private static ManualEntry statusTowerLight() {
		return ManualEntry.of("status_tower_light", ManualPart.ALARMS, ModBlocks.STATUS_TOWER_LIGHT::asStack)
				.hook().prose("body")
				.heading("build").prose("build_body")
				.scene(ManualSceneSpec.builder()
						.at(0, 0, 0, ModBlocks.STATUS_TOWER_LIGHT::getDefaultState)
						.at(0, 1, 0, ModBlocks.STATUS_TOWER_LIGHT::getDefaultState)
						.at(0, 2, 0, ModBlocks.STATUS_TOWER_LIGHT::getDefaultState)
						.pitch(10f).caption("create_stats.manual.entry.status_tower_light.scene").build())
				.spec("ratings", "tall", "metrics", "logic", "direction", "range")
				.controls("controls_table", "open", "metric", "logic")
				.heading("comparator").prose("comparator_body")
				.spec("levels", "off", "normal", "nodata", "warning", "critical")
				.tip("stack_tip")
				.fault("one_lamp")
				.ponder(ModBlocks.STATUS_TOWER_LIGHT::asStack)
				.seeAlso("annunciators", "stats_alarm", "stats_display_panel")
				.build();
	}

	/**
	 * Two spec tables come back to back: "modes" with six rows, then "ratings" with three. The
	 * controls table has only the "open" row.
	 */
	private static ManualEntry tableAlarmClock() {
		return ManualEntry.of("table_alarm_clock", ManualPart.ALARMS, ModBlocks.TABLE_ALARM_CLOCK::asStack)
				.hook().prose("body")
				.heading("build").prose("build_body")
				.scene(ManualSceneSpec.single(ModBlocks.TABLE_ALARM_CLOCK::getDefaultState,
						"create_stats.manual.entry.table_alarm_clock.scene"))
				.spec("modes", "clock", "calendar", "stopwatch", "timer", "alarm", "realtime")
				.spec("ratings", "longest", "default", "ring")
				.controls("controls_table", "open")
				.heading("calendar").prose("calendar_body")
				.gotcha("realtime_gotcha")
				.fault("no_ring")
				.ponder(ModBlocks.TABLE_ALARM_CLOCK::asStack)
				.seeAlso("stats_alarm", "annunciators")
				.build();
	}
}
