/*
 * Reads a ground vehicle's telemetry snapshot, converts it into a drive readout and evaluates
 * alerts against the codes kept from the previous call. It then prints GroundText lines up to the
 * target's row count. Alert state is kept per source block entity in a WeakHashMap, so entries
 * drop out once the block entity is no longer strongly referenced.
 */
package com.alsator.display;

import com.alsator.CreateStats;
import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.ground.DriveMath;
import com.alsator.ground.DriveReadout;
import com.alsator.ground.GroundAlerts;
import com.alsator.ground.GroundSnapshot;
import com.alsator.ground.GroundTelemetrySource;
import com.alsator.ground.GroundText;
import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;
import com.simibubi.create.content.redstone.displayLink.target.DisplayTargetStats;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Display Link reader for a ground vehicle: prints plain-text telemetry using the target's
 * full row budget. When the Display Link targets a Stats Display it returns nothing.
 */
public class GroundDisplaySource extends DisplaySource implements StatsLinkSource {

    /** Alert codes from the previous evaluation, per source block entity. */
    private final Map<BlockEntity, List<GroundAlerts.Code>> held = new WeakHashMap<>();

    @Override
    public List<MutableComponent> provideText(DisplayLinkContext context, DisplayTargetStats stats) {
        // Stats Display panels get no text from this source.
        if (context.getTargetBlockEntity() instanceof StatsDisplayPanelBE) {
            return EMPTY;
        }
        BlockEntity src = context.getSourceBlockEntity();
        if (!(src instanceof GroundTelemetrySource source)) return EMPTY;

        // A failing snapshot is logged and yields an empty display.
        GroundSnapshot snap;
        // Only RuntimeException is caught here; checked exceptions are not declared by this call
        // path.
        try {
            snap = source.groundSnapshot();
        } catch (RuntimeException ex) {
            CreateStats.LOGGER.debug("[Ground] snapshot failed at {}: {}", context.getSourcePos(), ex.toString());
            return EMPTY;
        }
        // A null snapshot gives one placeholder row rather than an empty display.
        if (snap == null) {
            return List.of(Component.literal("Vehicle: no report yet"));
        }
        DriveReadout readout = DriveMath.read(snap);

        List<GroundAlerts.Alert> active;
        // WeakHashMap is not thread-safe. The lock covers both the read of the previous codes and
        // the write of the new ones, so concurrent calls cannot interleave between them.
        synchronized (held) {
            // The previous codes are passed in, or an empty list on the first call for this block
            // entity.
            active = GroundAlerts.evaluate(readout, held.getOrDefault(src, List.of()), 0.0);
            held.put(src, GroundAlerts.codes(active));
        }

        // Clamped to at least 1 before being passed as GroundText's line budget.
        int rows = Math.max(1, stats.maxRows());
        List<MutableComponent> out = new ArrayList<>();
        for (String line : GroundText.lines(readout, active, rows)) {
            out.add(Component.literal(line));
        }
        return out;
    }

    @Override public int getPassiveRefreshTicks() { return 20; }   // ~1 s refresh
    @Override public boolean shouldPassiveReset() { return true; }
    @Override protected String getTranslationKey() { return "vcc_ground"; }
}
