/*
 * Turns an aerial telemetry source block's snapshot into Display Link text. The snapshot is read
 * and converted to a readout, then checked for alerts against the codes latched for that block on
 * the previous refresh. The result is rendered to at most the target's row count. The latched
 * codes persist per block entity between refreshes, so each evaluation builds on the one before
 * it.
 */
package com.alsator.display;

import com.alsator.CreateStats;
import com.alsator.aerial.AerialAlerts;
import com.alsator.aerial.AerialSnapshot;
import com.alsator.aerial.AerialTelemetrySource;
import com.alsator.aerial.AerialText;
import com.alsator.aerial.AirframeMath;
import com.alsator.aerial.AirframeReadout;
import com.alsator.blockentity.StatsDisplayPanelBE;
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
 * Display Link source for aerial telemetry ({@code vcc_aerial}).
 *
 * <p>Reads the snapshot the source block publishes, derives the readout
 * ({@code AirframeMath}) and evaluates alerts ({@code AerialAlerts}) on
 * every refresh.
 */
public class AerialDisplaySource extends DisplaySource implements StatsLinkSource {

    /**
     * Alert codes held per source block, consulted and re-latched once per
     * refresh. Entries die with their block entity.
     */
    private final Map<BlockEntity, List<AerialAlerts.Code>> held = new WeakHashMap<>();

    @Override
    public List<MutableComponent> provideText(DisplayLinkContext context,
        DisplayTargetStats stats) {
        // Stats Display Panels get no text from this source.
        if (context.getTargetBlockEntity() instanceof StatsDisplayPanelBE) {
            return EMPTY;
        }

        BlockEntity be = context.getSourceBlockEntity();
        if (!(be instanceof AerialTelemetrySource source)) {
            return EMPTY;
        }

        AerialSnapshot snap;
        // A failing snapshot is logged at debug level and yields no lines, rather than propagating
        // out of the display refresh.
        try {
            snap = source.aerialSnapshot();
        } catch (RuntimeException e) {
            CreateStats.LOGGER.debug("[Aerial] snapshot failed at {}: {}",
                context.getSourcePos(), e.toString());
            return EMPTY;
        }
        // A null snapshot still produces a placeholder line, while a missing or failing source
        // produces nothing.
        if (snap == null) {
            return List.of(Component.literal("Aerial: no report yet"));
        }

        AirframeReadout reading = AirframeMath.read(snap);
        List<AerialAlerts.Alert> alerts;
        // Reading the previous codes and storing the new ones under one lock keeps the
        // read-evaluate-write step whole, since a WeakHashMap is not thread-safe. A block seen for
        // the first time starts with no latched codes.
        synchronized (held) {
            List<AerialAlerts.Code> latched =
                held.getOrDefault(be, List.of());
            alerts = AerialAlerts.evaluate(reading, latched, 0.0);
            held.put(be, AerialAlerts.codes(alerts));
        }

        List<MutableComponent> lines = new ArrayList<>();
        for (String line : AerialText.lines(reading, alerts,
            Math.max(1, stats.maxRows()))) {
            lines.add(Component.literal(line));
        }
        return lines;
    }

    @Override
    public int getPassiveRefreshTicks() {
        return 20;
    }

    @Override
    public boolean shouldPassiveReset() {
        return true;
    }

    @Override
    protected String getTranslationKey() {
        return "vcc_aerial";
    }
}
