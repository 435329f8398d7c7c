/*
 * Supplies display-link text for a pathfinder computer from its active RouteGuidance. It emits
 * either a two-line fallback carrying the planner status, or a telemetry line followed by a route
 * line, each capped by the target's row count. Numbers are preformatted with Locale.ROOT, so
 * decimal separators stay as dots whatever the server locale. A source that is not a
 * PathfinderComputerBE yields the inherited EMPTY list.
 */
package com.alsator.pathfinder.display;

import com.alsator.pathfinder.blockentity.PathfinderComputerBE;
import com.alsator.pathfinder.model.RouteGuidance;
import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;
import com.simibubi.create.content.redstone.displayLink.target.DisplayTargetStats;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.level.block.entity.BlockEntity;

public class PathfinderComputerDisplaySource extends DisplaySource {

    @Override
    public List<MutableComponent> provideText(DisplayLinkContext context, DisplayTargetStats stats) {
        BlockEntity source = context.getSourceBlockEntity();
        if (!(source instanceof PathfinderComputerBE computerBE)) {
            return EMPTY;
        }

        // Targets reporting zero or fewer rows still get one line; 0 becomes 1.
        int maxRows = Math.max(1, stats.maxRows());
        List<MutableComponent> lines = new ArrayList<>();
        RouteGuidance guidance = computerBE.activeGuidance();

        // Null guidance, fewer than two waypoints, or confidence of zero or below all take the
        // fallback, which shows plannerStatus() and a waiting line. The guidance values are
        // therefore only read once all three checks pass.
        if (guidance == null || guidance.waypoints().size() < 2 || guidance.confidence() <= 0f) {
            add(lines, maxRows, Component.translatable("create_stats.pathfinder.display.no_route", computerBE.plannerStatus()));
            add(lines, maxRows, Component.translatable("create_stats.pathfinder.display.waiting"));
            return lines;
        }

        // Confidence is shown to two decimals and distance to one; for example 0.8734 shows as
        // "0.87" and 123.456 as "123.5". hazardFlags are passed through unformatted.
        add(lines, maxRows, Component.translatable(
                "create_stats.pathfinder.display.telemetry",
                shortId(guidance.routeId()),
                String.format(Locale.ROOT, "%.2f", guidance.confidence()),
                guidance.waypoints().size(),
                String.format(Locale.ROOT, "%.1f", guidance.estimatedDistance()),
                guidance.hazardFlags()));
        // Route cost is rounded to a whole number by %.0f, so 41.6 shows as "42". On a one-row
        // target this line is dropped by add.
        add(lines, maxRows, Component.translatable(
                "create_stats.pathfinder.display.route",
                guidance.routeName(),
                guidance.waypoints().size(),
                String.format(Locale.ROOT, "%.0f", guidance.routeCost())));
        return lines;
    }

    @Override
    protected String getTranslationKey() {
        return "pathfinder_computer";
    }

    @Override
    public int getPassiveRefreshTicks() {
        return 20;
    }

    /**
     * Discards any line once maxRows entries are present.
     */
    private static void add(List<MutableComponent> lines, int maxRows, MutableComponent line) {
        if (lines.size() < maxRows) {
            lines.add(line);
        }
    }

    /**
     * First 8 characters of the UUID string; null becomes "unknown".
     */
    private static String shortId(UUID id) {
        return id == null ? "unknown" : id.toString().substring(0, 8);
    }
}
