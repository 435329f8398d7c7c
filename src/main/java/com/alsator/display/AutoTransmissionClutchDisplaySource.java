/*
 * Renders the state of an auto transmission clutch for a Display Link, adding up to four lines as
 * the target's row count allows. The lines are a mode line, input and output speeds with the
 * current modifier, the limit band settings, and a footer. The mode checks the disabled setting
 * first, then the alarm state, then whether the network is running, boosting or active.
 */
package com.alsator.display;

import com.alsator.blockentity.AutoTransmissionClutchBE;
import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;
import com.simibubi.create.content.redstone.displayLink.target.DisplayTargetStats;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class AutoTransmissionClutchDisplaySource extends DisplaySource implements StatsLinkSource {

    @Override
    public List<MutableComponent> provideText(DisplayLinkContext context, DisplayTargetStats stats) {
        if (!(context.getSourceBlockEntity() instanceof AutoTransmissionClutchBE gearBox)) {
            return EMPTY;
        }

        List<MutableComponent> lines = new ArrayList<>();
        // lineCount is at least one, so the mode line always appears, and each later line needs
        // one more row; for example, a 3-row target gets mode, speeds and band.
        int lineCount = Math.max(1, stats.maxRows());

        MutableComponent modeState;
        if (!gearBox.getSettings().isEnabled()) {
            modeState = Component.translatable("create_stats.auto_transmission_clutch.display.state.disabled");
        } else {
            // Both alarm levels take precedence over the running, boosting and throttling checks,
            // which are reached only in the default branch.
            switch (gearBox.getAlarmState()) {
                case CONCERNING -> modeState = Component.translatable("create_stats.auto_transmission_clutch.display.state.min_rpm");
                case VERY_CONCERNING -> modeState = Component.translatable("create_stats.auto_transmission_clutch.display.state.emergency");
                default -> {
                    if (!gearBox.isNetworkRunning()) {
                        modeState = Component.translatable("create_stats.auto_transmission_clutch.display.state.idle");
                    } else if (gearBox.isBoosting()) {
                        modeState = Component.translatable("create_stats.auto_transmission_clutch.display.state.boosting");
                    } else if (gearBox.isActive()) {
                        modeState = Component.translatable("create_stats.auto_transmission_clutch.display.state.throttling");
                    } else {
                        modeState = Component.translatable("create_stats.auto_transmission_clutch.display.state.pass_through");
                    }
                }
            }
        }

        lines.add(Component.translatable(
            "create_stats.auto_transmission_clutch.display.line",
            modeState
        ));

        if (lineCount >= 2) {
            // Speeds are rounded to whole numbers, and the modifier is scaled by 100 to show as a
            // percentage; for example, a modifier of 0.75 becomes 75.
            lines.add(Component.translatable(
                "create_stats.auto_transmission_clutch.display.io",
                String.format("%.0f", gearBox.getSourceSpeed()),
                String.format("%.0f", gearBox.getTransmittedSpeed()),
                String.format("%.0f", gearBox.getCurrentModifier() * 100.0f)
            ));
        }

        if (lineCount >= 3) {
            // The band line shows the lower and upper bounds rounded to whole numbers, together
            // with the limit mode and the configured minimum and maximum RPM.
            String mode = gearBox.getSettings().getLimitMode().getDisplayName();
            float lowerPercent = gearBox.getSettings().getLowerBound();
            float upperPercent = gearBox.getSettings().getUpperBound();
            lines.add(Component.translatable(
                "create_stats.auto_transmission_clutch.display.band",
                String.format("%.0f", lowerPercent),
                String.format("%.0f", upperPercent),
                mode,
                String.format("%.0f", gearBox.getSettings().getMinimumRPM()),
                String.format("%.0f", gearBox.getSettings().getMaximumRPM())
            ));
        }

        if (lineCount >= 4) {
            lines.add(Component.translatable("create_stats.auto_transmission_clutch.display.footer"));
        }

        return lines;
    }

    @Override
    protected String getTranslationKey() {
        return "stats_link";
    }

    @Override
    public int getPassiveRefreshTicks() {
        return 20;
    }
}
