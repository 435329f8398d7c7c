/*
 * Renders a control clutch as up to five display lines. Each line after the first is added only
 * when the target has that many rows, so the order sets priority: link and run state, controller
 * position and row, source and transmitted RPM, network and command state, then a footer. A source
 * that is not a control clutch gives no text. Text refreshes every 5 ticks under the shared
 * stats_link translation key.
 */
package com.alsator.display;

import com.alsator.blockentity.ControlClutchBE;
import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;
import com.simibubi.create.content.redstone.displayLink.target.DisplayTargetStats;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class ControlClutchDisplaySource extends DisplaySource implements StatsLinkSource {

    @Override
    public List<MutableComponent> provideText(DisplayLinkContext context, DisplayTargetStats stats) {
        if (!(context.getSourceBlockEntity() instanceof ControlClutchBE be)) {
            return EMPTY;
        }

        List<MutableComponent> lines = new ArrayList<>();
        // A target reporting zero rows is treated as having one, so the state line is always
        // produced.
        int maxRows = Math.max(1, stats.maxRows());

        MutableComponent stateText;
        // An unlinked controller is reported before any run request is checked.
        if (!be.isControllerLinked()) {
            stateText = Component.translatable("create_stats.control_clutch.display.state.unlinked");
        } else if (be.isControllerRequestingRun()) {
            stateText = Component.translatable("create_stats.control_clutch.display.state.run");
        } else {
            stateText = Component.translatable("create_stats.control_clutch.display.state.stop");
        }
        lines.add(Component.translatable("create_stats.control_clutch.display.line", stateText));

        if (maxRows >= 2) {
            BlockPos controllerPos = be.getControllerPos();
            // With no controller position, a placeholder line takes this row.
            if (controllerPos == null) {
                lines.add(Component.translatable("create_stats.control_clutch.display.no_controller"));
            } else {
                MutableComponent rowText = Component.empty();
                // A negative row leaves the row label empty. Otherwise the stored row is shown
                // one-based, so row 0 displays as 1.
                if (be.getControllerRow() >= 0) {
                    rowText = Component.translatable("create_stats.control_clutch.display.row_label", be.getControllerRow() + 1);
                }
                lines.add(Component.translatable(
                        "create_stats.control_clutch.display.controller",
                        controllerPos.getX(),
                        controllerPos.getY(),
                        controllerPos.getZ(),
                        rowText,
                        be.getLastControllerSignal()
                ));
            }
        }

        if (maxRows >= 3) {
            // Both speeds are rounded to whole numbers with %.0f.
            lines.add(Component.translatable(
                    "create_stats.control_clutch.display.rpm",
                    String.format("%.0f", be.getSourceSpeed()),
                    String.format("%.0f", be.getTransmittedSpeed())
            ));
        }

        if (maxRows >= 4) {
            MutableComponent networkState;
            // Live takes precedence over connected, and connected over idle.
            if (be.isNetworkRunning()) {
                networkState = Component.translatable("create_stats.control_clutch.display.network.live");
            } else if (be.hasKineticNetwork()) {
                networkState = Component.translatable("create_stats.control_clutch.display.network.connected");
            } else {
                networkState = Component.translatable("create_stats.control_clutch.display.network.idle");
            }
            // The command shown follows isOutputRunning alone, whatever the network state.
            MutableComponent commandState = Component.translatable(
                    be.isOutputRunning()
                            ? "create_stats.control_clutch.display.command.run"
                            : "create_stats.control_clutch.display.command.stop");
            lines.add(Component.translatable("create_stats.control_clutch.display.network_line", networkState, commandState));
        }

        if (maxRows >= 5) {
            lines.add(Component.translatable("create_stats.control_clutch.display.footer"));
        }

        return lines;
    }

    @Override
    protected String getTranslationKey() {
        return "stats_link";
    }

    @Override
    public int getPassiveRefreshTicks() {
        return 5;
    }
}
