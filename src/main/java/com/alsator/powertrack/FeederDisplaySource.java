/*
 * Display link source that shows a track feeder's status. Rows are added in a fixed order: a
 * header with glyph, mode and rate, then what the feeder is doing, then its section's state and
 * car count. Each row is added only while the target still has room, and the text is refreshed
 * every 20 ticks.
 */
package com.alsator.powertrack;

import com.alsator.blockentity.TrackFeederBE;
import com.alsator.display.StatsLinkSource;
import com.alsator.power.FeRates;
import com.alsator.powertrack.core.FeederPlan;
import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;
import com.simibubi.create.content.redstone.displayLink.target.DisplayTargetStats;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * The feeder's status rows, capped at the target's {@code maxRows}: the mode header first, then
 * what the feeder is doing, then its section's state.
 */
public class FeederDisplaySource extends DisplaySource implements StatsLinkSource {
    @Override
    public List<MutableComponent> provideText(DisplayLinkContext context, DisplayTargetStats stats) {
        // Any other source block entity yields no text.
        if (!(context.getSourceBlockEntity() instanceof TrackFeederBE feeder)) {
            return EMPTY;
        }
        List<MutableComponent> lines = new ArrayList<>();
        // The cap is at least 1, so the header row always appears even when maxRows is zero or
        // negative.
        int cap = Math.max(1, stats.maxRows());
        FeederPlan.Mode mode = feeder.mode();
        lines.add(Component.literal(TrackFeederBE.glyph(mode) + " ")
                .append(Component.translatable(TrackFeederBE.modeKey(mode)))
                .append(" " + FeRates.perTick(feeder.rate())));
        // The second row fits only when the target has two or more rows.
        if (lines.size() < cap) {
            lines.add(Component.literal(doing(feeder)));
        }
        // The section row is left out when the feeder is not on Power Track.
        if (lines.size() < cap && feeder.reason() != FeederPlan.Reason.NO_RAIL) {
            SectionView view = feeder.sectionView();
            // State codes 1 to 3 have names and any other code shows as "dead". The car count is
            // singular only for exactly 1.
            String state = switch (view.state()) {
                case 1 -> "fed, idle";
                case 2 -> "live";
                case 3 -> "collecting";
                default -> "dead";
            };
            lines.add(Component.literal("Section " + state + ", " + view.cars()
                    + (view.cars() == 1 ? " car" : " cars")));
        }
        return lines;
    }

    private static String doing(TrackFeederBE feeder) {
        // The sign of the flow gives the direction: positive is shown as feeding and negative as
        // collecting, with its magnitude. Zero while READY reads "Ready, no train".
        int flow = feeder.railFlow();
        return switch (feeder.reason()) {
            case SWITCHED_OFF -> "Off";
            case NO_RAIL -> "Not on Power Track";
            case FLOOR_HELD -> "Held at " + feeder.floorPct() + "%";
            case STATION_HELD -> "Held: board short";
            case WRONG_TERMINAL -> "Wrong terminal";
            case READY -> flow > 0 ? "Feeding " + FeRates.perTick(flow)
                    : flow < 0 ? "Collecting " + FeRates.perTick(-flow) : "Ready, no train";
        };
    }

    @Override
    public int getPassiveRefreshTicks() {
        // The text is refreshed every 20 ticks.
        return 20;
    }

    @Override
    public boolean shouldPassiveReset() {
        // Returns true for shouldPassiveReset.
        return true;
    }

    @Override
    protected String getTranslationKey() {
        // Key used for this source's translated name.
        return "track_feeder";
    }
}
