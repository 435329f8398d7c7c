/*
 * Supplies display-link text for a path scanner block entity. When the link's source is a
 * PathScannerBE, it builds up to two translatable lines: a full telemetry row, then a shorter
 * summary, each kept only while the target still has rows free. Any other source type yields the
 * inherited EMPTY list. Because add drops lines past the cap, a one-row target shows only the
 * telemetry line.
 */
package com.alsator.pathfinder.display;

import com.alsator.pathfinder.blockentity.PathScannerBE;
import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;
import com.simibubi.create.content.redstone.displayLink.target.DisplayTargetStats;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.level.block.entity.BlockEntity;

public class PathScannerDisplaySource extends DisplaySource {

    @Override
    public List<MutableComponent> provideText(DisplayLinkContext context, DisplayTargetStats stats) {
        BlockEntity source = context.getSourceBlockEntity();
        if (!(source instanceof PathScannerBE scannerBE)) {
            return EMPTY;
        }

        // Targets that report zero or negative rows still get one line. For example, maxRows() of
        // 0 becomes 1, so the telemetry line is shown.
        int maxRows = Math.max(1, stats.maxRows());
        List<MutableComponent> lines = new ArrayList<>();
        add(lines, maxRows, Component.translatable(
                "create_stats.path_scanner.display.telemetry",
                shortId(scannerBE.scannerId()),
                scannerBE.lastScanTick(),
                scannerBE.expectedChunkCount(),
                scannerBE.loadedChunkCount(),
                scannerBE.unknownChunkCount(),
                scannerBE.totalPassableCells(),
                scannerBE.totalMarginalCells(),
                scannerBE.totalBlockedCells(),
                scannerBE.queueDepth()));
        // The expected chunk count is raised to at least 1 here, so the summary never shows an
        // expected count of 0. The telemetry line above keeps the raw value.
        add(lines, maxRows, Component.translatable(
                "create_stats.path_scanner.display.summary",
                shortId(scannerBE.scannerId()),
                scannerBE.loadedChunkCount(),
                Math.max(1, scannerBE.expectedChunkCount()),
                scannerBE.unknownChunkCount()));
        return lines;
    }

    @Override
    protected String getTranslationKey() {
        return "path_scanner";
    }

    @Override
    public int getPassiveRefreshTicks() {
        // Passive refresh period in game ticks; at the normal 20 ticks per second this is once a
        // second.
        return 20;
    }

    /**
     * Once the list holds maxRows entries, any further line is silently discarded, so call order
     * decides which lines survive.
     */
    private static void add(List<MutableComponent> lines, int maxRows, MutableComponent line) {
        if (lines.size() < maxRows) {
            lines.add(line);
        }
    }

    /**
     * Keeps the first 8 characters of the canonical UUID string, which is its first hex group. A
     * null id becomes the literal "unknown".
     */
    private static String shortId(UUID scannerId) {
        return scannerId == null ? "unknown" : scannerId.toString().substring(0, 8);
    }
}
