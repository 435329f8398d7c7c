/*
 * Builds the manual's single KINETIC-part entry, the flywheel, along with its bank figure. The
 * entry chains a scene tilted with pitch(20f), two spec tables, four headed prose sections, a
 * warning and three faults before build().
 */
package com.alsator.manual.content;

import com.alsator.manual.ManualEntry;
import com.alsator.manual.ManualPart;
import com.alsator.manual.block.ManualSceneSpec;
import com.alsator.manual.figure.FigureSheet;
import com.alsator.registry.ModBlocks;

import java.util.List;

/**
 * The kinetic flywheel entry.
 */
public final class KineticEntries {

	/**
	 * Every member is static, so the private constructor blocks instances.
	 */
	private KineticEntries() {
	}

	/**
	 * A one-element immutable List.of, so the part holds just this entry.
	 */
	public static List<ManualEntry> entries() {
		return List.of(kineticFlywheel());
	}

	/**
	 * Two prose blocks, "problem" and "install", follow the hook. The controls call uses "gears"
	 * as its first key rather than a "_table" key.
	 */
	private static ManualEntry kineticFlywheel() {
		return ManualEntry.of("kinetic_flywheel", ManualPart.KINETIC, ModBlocks.KINETIC_FLYWHEEL::asStack)
				.hook().prose("problem").prose("install")
				.scene(ManualSceneSpec.builder()
						.at(0, 0, 0, ModBlocks.KINETIC_FLYWHEEL::getDefaultState)
						.pitch(20f).caption("create_stats.manual.entry.kinetic_flywheel.scene").build())
				.spec("ratings", "reserve", "peak", "runtime", "efficiency", "mass", "cutoff")
				.controls("gears", "charge", "discharge")
				.figure(bankFigure())
				.heading("runtime").prose("runtime_body")
				.spec("runtime_table", "full", "quarter", "twentieth", "idle")
				.heading("bank").prose("bank_body")
				.heading("steady").prose("steady_body")
				.heading("assist").prose("assist_body")
				.heading("spent").prose("spent_body")
				.warning("overstress")
				.fault("never_charges").fault("drains_parked").fault("wont_restart")
				.ponder(ModBlocks.KINETIC_FLYWHEEL::asStack)
				.seeAlso("safety_clutch", "the_one_idea")
				.build();
	}

	/**
	 * The bank box sits top centre at y 0, spanning 0.38 to 0.64. Source and load sit below at y
	 * 0.55, and the two chips at y 0.30 fall between them. The source-to-bank arrow uses the
	 * surplus chip's colour, bank to load uses the bank's colour, and source to load uses the
	 * source's colour.
	 */
	private static FigureSheet bankFigure() {
		String f = "create_stats.manual.entry.kinetic_flywheel.figure";
		return FigureSheet.builder(f)
				.block("bank", 0.38f, 0f, 0.26f, 0.44f, f + ".bank", f + ".bank.sub", 0xFF8B641F)
				.chip(0.14f, 0.30f, f + ".chip.surplus", 0xFF4C6F32)
				.chip(0.60f, 0.30f, f + ".chip.shortfall", 0xFF8B641F)
				.block("source", 0.01f, 0.55f, 0.22f, 0.44f, f + ".source", f + ".source.sub", 0xFF8A5425)
				.block("load", 0.76f, 0.55f, 0.22f, 0.44f, f + ".load", f + ".load.sub", 0xFF2F5F73)
				.arrow("source", "bank", 0xFF4C6F32)
				.arrow("bank", "load", 0xFF8B641F)
				.arrow("source", "load", 0xFF8A5425)
				.noteCenter(0.5f, 1f, f + ".note.1", 0xFF342718)
				.noteCenter(0.5f, 1f, f + ".note.2", 0xFF342718)
				.build();
	}
}
