/*
 * Assembles the three BACK-part entries. The troubleshooting and player-notes pages place a
 * generated block, TROUBLESHOOTING_INDEX or PLAYER_NOTES, after their hook, while the thanks page
 * is written prose only.
 */
package com.alsator.manual.content;

import com.alsator.manual.ManualEntry;
import com.alsator.manual.ManualPart;
import com.alsator.manual.block.ManualBlock;
import com.alsator.registry.ModItems;

import java.util.List;

/**
 * Back matter — the generated troubleshooting index, the player-note pages and the thanks page.
 */
public final class BackMatter {

	/**
	 * Static-only holder; the private constructor prevents instances.
	 */
	private BackMatter() {
	}

	public static List<ManualEntry> entries() {
		return List.of(troubleshooting(), playerNotes(), thanks());
	}

	/**
	 * The entry is only a hook, one prose paragraph and the generated index, with the handheld
	 * item as its icon.
	 */
	private static ManualEntry troubleshooting() {
		return ManualEntry.of("troubleshooting", ManualPart.BACK, ModItems.STATS_HANDHELD::asStack)
				.hook().prose("body")
				.generated(ManualBlock.Generated.Kind.TROUBLESHOOTING_INDEX)
				.build();
	}

	/** The generated player-notes section. */
	private static ManualEntry playerNotes() {
		return ManualEntry.of("player_notes", ManualPart.BACK, ModItems.FACTORY_MANUAL::asStack)
				.hook()
				.generated(ManualBlock.Generated.Kind.PLAYER_NOTES)
				.build();
	}

	private static ManualEntry thanks() {
		// Two prose blocks, "body" then "contact", follow the hook.
		return ManualEntry.of("thanks", ManualPart.BACK, ModItems.FACTORY_MANUAL::asStack)
				.hook().prose("body").prose("contact")
				.build();
	}
}
