/*
 * Resolves a stats panel's registered sources to scanner positions, hosts and graphs. Each source
 * position is kept only if its chunk is loaded and its block entity is a scanner host, in the
 * order the registry yields its values. Single-scanner callers always use the first match.
 */
package com.alsator.netscan;

import com.alsator.blockentity.SourceConfig;
import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.netscan.scan.ScanGraph;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/**
 * Finds which {@link NetscanHost}s a panel reads from, by walking its source
 * registry. The first one found is used for graph display.
 */
public final class NetscanLink {

	public static final String SOURCE_TYPE = "Topology Scanner";

	private NetscanLink() {
	}

	/** Every registered scanner source on a panel. Empty for null/levelless input. */
	public static List<BlockPos> scannersFor(StatsDisplayPanelBE panel) {
		List<BlockPos> found = new ArrayList<>();
		if (panel == null || panel.getLevel() == null) return found;
		Level level = panel.getLevel();
		for (SourceConfig source : panel.getSourceRegistry().values()) {
			if (!isScanner(level, source)) continue;
			// Stored as immutable copies so later changes to the source's position object do not
			// alter the list.
			found.add(source.getSourcePos().immutable());
		}
		return found;
	}

	public static boolean isScanner(Level level, SourceConfig source) {
		BlockPos pos = source == null ? null : source.getSourcePos();
		// Positions in unloaded chunks count as not a scanner, so they are skipped before any
		// block entity lookup.
		if (level == null || pos == null || !level.isLoaded(pos)) return false;
		return level.getBlockEntity(pos) instanceof NetscanHost;
	}

	/** The first registered scanner source, or null when none is registered / the BE is unloaded. */
	public static BlockPos scannerFor(StatsDisplayPanelBE panel) {
		List<BlockPos> all = scannersFor(panel);
		return all.isEmpty() ? null : all.get(0);
	}

	/** The live {@link NetscanHost} for the first registered scanner, or null. */
	public static NetscanHost hostFor(StatsDisplayPanelBE panel) {
		BlockPos pos = scannerFor(panel);
		if (pos == null) return null;
		// The level is non-null here because scannersFor returns an empty list when the panel has
		// no level.
		return panel.getLevel().getBlockEntity(pos) instanceof NetscanHost host ? host : null;
	}

	/** The graph of the first registered scanner, or {@link ScanGraph#EMPTY}. */
	public static ScanGraph graphFor(StatsDisplayPanelBE panel) {
		NetscanHost host = hostFor(panel);
		return host == null ? ScanGraph.EMPTY : host.scanEngine().graph();
	}
}
