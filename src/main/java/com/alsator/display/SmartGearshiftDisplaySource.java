/*
 * Describes a smart gearshift's state on a Display Link in up to five lines. The lines are a state
 * label, current and target stage with the target stage's RPM, input and output speed, the current
 * modifier with its mode, and a footer. Each line is added only when the target's row budget
 * reaches it, and the text refreshes every 5 ticks.
 */
package com.alsator.display;

import com.alsator.blockentity.SmartGearshiftBE;
import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;
import com.simibubi.create.content.redstone.displayLink.target.DisplayTargetStats;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Smart Gearshift 自定义显示源。 */
public class SmartGearshiftDisplaySource extends DisplaySource implements StatsLinkSource {

    @Override
    protected String getTranslationKey() { return "stats_link"; }

    @Override
    public int getPassiveRefreshTicks() { return 5; }  // 被动刷新间隔，每5个tick（0.25秒）更新一次。

    @Override
    public List<MutableComponent> provideText(DisplayLinkContext context, DisplayTargetStats stats) {
        if (!(context.getSourceBlockEntity() instanceof SmartGearshiftBE gearshift)) {
            // Sources that are not a smart gearshift show nothing.
            return EMPTY;
        }

        List<MutableComponent> lines = new ArrayList<>();
        int maxRows = Math.max(1, stats.maxRows());

        MutableComponent stateLabel;
        float inputSpeed = gearshift.getSourceSpeed();
        // A zero or negative source speed counts as no input, ahead of any boost or throttle flag.
        if (inputSpeed <= 0) {
            stateLabel = Component.translatable("create_stats.smart_gearshift.display.state.no_input");
        } else if (gearshift.isBoosting()) {
            stateLabel = Component.translatable("create_stats.smart_gearshift.display.state.boosting");
        } else if (gearshift.isThrottling()) {
            stateLabel = Component.translatable("create_stats.smart_gearshift.display.state.throttling");
        } else {
            stateLabel = Component.translatable("create_stats.smart_gearshift.display.state.locked");
        }

        lines.add(Component.translatable("create_stats.smart_gearshift.display.line", stateLabel));

        if (maxRows >= 2) {
            // The RPM comes from the static per-stage lookup for the target stage, not from the
            // measured speed.
            lines.add(Component.translatable("create_stats.smart_gearshift.display.stage",
                gearshift.getCurrentStage(),
                gearshift.getTargetStage(),
                SmartGearshiftBE.getTargetRPMForStage(gearshift.getTargetStage())));
        }

        if (maxRows >= 3) {
            // Both speeds are rounded to whole numbers, for example 127.6 becomes "128".
            lines.add(Component.translatable("create_stats.smart_gearshift.display.io",
                String.format("%.0f", gearshift.getSourceSpeed()),
                String.format("%.0f", gearshift.getTransmittedSpeed())));
        }

        if (maxRows >= 4) {
            // The modifier is shown with two decimals, for example 1.5 becomes "1.50". Its mode is
            // neutral only when neither boosting nor throttling.
            lines.add(Component.translatable("create_stats.smart_gearshift.display.modifier",
                String.format("%.2f", gearshift.getCurrentModifier()),
                Component.translatable(gearshift.isBoosting()
                    ? "create_stats.smart_gearshift.display.mode.boost"
                    : gearshift.isThrottling()
                        ? "create_stats.smart_gearshift.display.mode.throttle"
                        : "create_stats.smart_gearshift.display.mode.neutral")));
        }

        if (maxRows >= 5) {
            // The footer appears only on targets with at least five rows.
            lines.add(Component.translatable("create_stats.smart_gearshift.display.footer"));
        }

        return lines;
    }
}
