/*
 * Turns a safety clutch's live state into up to five display lines, trimmed to the target's row
 * budget. Every line reads the block entity's settings and last sampled stress, SU and capacity
 * values, so the panel shows whatever the clutch last computed. Status and reason follow the same
 * priority: disabled first, then tripped, then network not running, then armed. The text refreshes
 * every 5 ticks.
 */
package com.alsator.display;

import com.alsator.blockentity.SafetyClutchBE;
import com.alsator.blockentity.SafetyClutchSettings;
import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;
import com.simibubi.create.content.redstone.displayLink.target.DisplayTargetStats;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Safety Clutch 自定义 Display Source。
 *
 * 按可用行数依次输出：
 *   L1 状态标签  [Armed / Tripped / Idle / Off]
 *   L2 实时压力% / 阈值%
 *   L3 当前状态的原因
 *   L4 当前压力 SU / 网络总容量 SU
 *   L5 模式 + 网络运行状态
 */
public class SafetyClutchDisplaySource extends DisplaySource implements StatsLinkSource {

    @Override
    public List<MutableComponent> provideText(DisplayLinkContext context, DisplayTargetStats stats) {
        // Sources that are not a safety clutch show nothing.
        if (!(context.getSourceBlockEntity() instanceof SafetyClutchBE be)) {
            return EMPTY;
        }
        List<MutableComponent> lines = new ArrayList<>();
        // Clamped to one, so the status line is always emitted even when the target reports no
        // rows.
        int maxRows = Math.max(1, stats.maxRows());
        SafetyClutchSettings settings = be.getSettings();
        float stressPercent = be.getLastStressPercent();

        // --- L1: 状态 ---
        MutableComponent state;
        // Disabled wins over tripped, so a tripped clutch that has been switched off shows as off.
        // Idle applies only to an enabled, untripped clutch whose network is not running.
        if (!settings.isEnabled()) {
            state = Component.translatable("gui.create_stats.safety_clutch.status.disabled");
        } else if (be.isTripped()) {
            state = Component.translatable("gui.create_stats.safety_clutch.status.tripped");
        } else if (!be.isNetworkRunning()) {
            state = Component.translatable("gui.create_stats.safety_clutch.status.idle");
        } else {
            state = Component.translatable("gui.create_stats.safety_clutch.status.armed");
        }
        lines.add(Component.translatable("create_stats.safety_clutch.display.state", state));

        // --- L2: 实时压力% / 阈值% ---
        if (maxRows >= 2) {
            // Live stress uses one decimal and the threshold a whole number. For example, 83.46
            // and 90 give "83.5" and "90".
            lines.add(Component.translatable("create_stats.safety_clutch.display.live",
                String.format("%.1f", stressPercent),
                String.format("%.0f", settings.getThreshold())));
        }

        // --- L3: 理由——为什么现在会处于这个状态 ---
        if (maxRows >= 3) {
            MutableComponent reason;
            // Follows the same priority as the status line. A tripped clutch in AUTO_RESET mode
            // shows the retry countdown in seconds; any other mode shows the manual-reset reason
            // instead.
            if (!settings.isEnabled()) {
                reason = Component.translatable("create_stats.safety_clutch.display.reason.disabled");
            } else if (be.isTripped()) {
                if (settings.getMode() == SafetyClutchSettings.ClutchMode.AUTO_RESET) {
                    reason = Component.translatable("create_stats.safety_clutch.display.reason.retrying",
                        String.format("%.1f", be.getAutoResetRetrySeconds()));
                } else {
                    reason = Component.translatable("create_stats.safety_clutch.display.reason.manual");
                }
            } else if (be.isNetworkRunning()) {
                // Enabled, untripped and running means the clutch is watching stress; not running
                // means it is waiting.
                reason = Component.translatable("create_stats.safety_clutch.display.reason.armed");
            } else {
                reason = Component.translatable("create_stats.safety_clutch.display.reason.waiting");
            }
            lines.add(Component.translatable("create_stats.safety_clutch.display.reason_line", reason));
        }

        // --- L4: 当前 SU / 容量 SU ---
        if (maxRows >= 4) {
            // Both SU values are rounded to whole numbers, for example 1023.6 becomes "1024".
            lines.add(Component.translatable("create_stats.safety_clutch.display.su",
                String.format("%.0f", be.getLastStressSU()),
                String.format("%.0f", be.getLastCapacitySU())));
        }

        // --- L5: 模式 / 网络状态；≥5 行预算时再展开 ---
        if (maxRows >= 5) {
            MutableComponent modeLabel = Component.literal(settings.getMode().getDisplayName());
            lines.add(Component.translatable("create_stats.safety_clutch.display.mode", modeLabel,
                Component.translatable(be.isNetworkRunning()
                    ? "create_stats.safety_clutch.display.network.live"
                    : "create_stats.safety_clutch.display.network.idle")));
        }

        return lines;
    }

    @Override
    protected String getTranslationKey() {
        return "safety_clutch";
    }

    @Override
    public int getPassiveRefreshTicks() {
        return 5;  // 每 5 tick 刷新一次
    }
}
