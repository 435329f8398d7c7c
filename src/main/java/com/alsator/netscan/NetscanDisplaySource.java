/*
 * Builds the short text block a Create Display Link shows for a scanner block entity. It checks,
 * in order, power, clamp and sweep state, and returns a single status line for the first of these
 * that fails. Otherwise it reads the engine's current graph and adds summary lines, capped at the
 * target's row count.
 */
package com.alsator.netscan;

import com.alsator.netscan.scan.ScanGraph;
import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;
import com.simibubi.create.content.redstone.displayLink.target.DisplayTargetStats;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Lines for Create's Display Link, read from a scanner's current graph.
 */
public class NetscanDisplaySource extends DisplaySource {
	@Override
	public List<MutableComponent> provideText(DisplayLinkContext context, DisplayTargetStats stats) {
		BlockEntity be = context.getSourceBlockEntity();
		// Sources that are not scanner hosts yield the shared empty list rather than a status
		// line.
		if (!(be instanceof NetscanHost host)) return EMPTY;

		// Clamped to at least one row so the first summary line always fits, even when the target
		// reports zero rows.
		int max = Math.max(1, stats.maxRows());
		List<MutableComponent> lines = new ArrayList<>();

		// Each status branch returns exactly one line, so it never needs the row cap.
		if (!host.scanPowered()) {
			lines.add(Component.translatable(host.scannerForm().isInline()
					? "create_stats.netscan.status.no_rotation" : "create_stats.netscan.status.no_power"));
			return lines;
		}
		if (host.scanSeed() == null) {
			lines.add(Component.translatable("create_stats.netscan.status.not_clamped"));
			return lines;
		}

		NetscanEngine engine = host.scanEngine();
		ScanGraph graph = engine.graph();
		if (graph.isEmpty()) {
			lines.add(Component.translatable(engine.sweeping()
					? "create_stats.netscan.status.sweeping" : "create_stats.netscan.status.no_network"));
			return lines;
		}

		// Lines are added in priority order, so a small target keeps the element count and stress
		// first and drops the overstress and truncation notes.
		add(lines, max, Component.translatable("create_stats.netscan.display.elements",
				graph.size(), graph.sourceCount(), graph.machineCount()));
		add(lines, max, Component.translatable("create_stats.netscan.display.stress",
				compact(graph.totalStress()), compact(graph.totalCapacity()),
				String.format(Locale.ROOT, "%.0f", graph.loadFraction() * 100f)));
		if (graph.isOverStressed())
			add(lines, max, Component.translatable("create_stats.netscan.display.overstressed"));
		if (graph.truncated())
			add(lines, max, Component.translatable("create_stats.netscan.display.truncated",
					host.scannerTier().elementBudget()));
		return lines;
	}

	private static void add(List<MutableComponent> lines, int max, MutableComponent line) {
		// Lines past the cap are dropped silently rather than replacing earlier ones.
		if (lines.size() < max) lines.add(line);
	}

	/**
	 * Shortens a stress figure by magnitude while keeping its sign, so 1500 becomes "1.5k",
	 * -2500000 becomes "-2.5M" and 640 stays "640".
	 */
	private static String compact(float value) {
		float magnitude = Math.abs(value);
		if (magnitude >= 1_000_000f) return String.format(Locale.ROOT, "%.1fM", value / 1_000_000f);
		if (magnitude >= 1_000f) return String.format(Locale.ROOT, "%.1fk", value / 1_000f);
		return String.format(Locale.ROOT, "%.0f", value);
	}

	@Override
	protected String getTranslationKey() {
		return "topology_scanner";
	}

	@Override
	public int getPassiveRefreshTicks() {
		return 20;
	}
}
