package com.alsator.display;

import com.alsator.blockentity.LoadBalancerBE;
import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;
import com.simibubi.create.content.redstone.displayLink.target.DisplayTargetStats;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class LoadBalancerDisplaySource extends DisplaySource implements StatsLinkSource
{
    @Override
    public List<MutableComponent> provideText(DisplayLinkContext context, DisplayTargetStats stats)
    {
        // A source that is not a load balancer yields the shared empty list.
        if (!(context.getSourceBlockEntity() instanceof LoadBalancerBE be))
            return EMPTY;

        List<MutableComponent> lines = new ArrayList<>();
        // The row count is clamped to at least 1, so the state line is always present.
        int rows = Math.max(1, stats.maxRows());

        MutableComponent state = Component.translatable(be.getReportedState().stateKey());
        lines.add(Component.translatable("create_stats.load_balancer.display.line", state));

        if (rows >= 2)
        {
            // The shares and the mode come from the balancer's settings object, not from the
            // measured speeds or stress.
            lines.add(Component.translatable("create_stats.load_balancer.display.split",
                String.format("%.0f", be.getSettings().getLeftSharePct()),
                String.format("%.0f", be.getSettings().getRightSharePct()),
                be.getSettings().getSharingMode().getDisplayName()));
        }

        if (rows >= 3)
        {
            lines.add(Component.translatable("create_stats.load_balancer.display.lr",
                String.format("%.0f", be.getTransmittedSpeedLeft()),
                String.format("%.0f", be.getTransmittedSpeedRight()),
                String.format("%.0f", be.getLastLeftStressSU()),
                String.format("%.0f", be.getLastRightStressSU())));
        }

        if (rows >= 4)
        {
            // The stress percent keeps one decimal, so 83.46 shows as "83.5", while the budgets
            // are rounded to whole SU.
            lines.add(Component.translatable("create_stats.load_balancer.display.load",
                String.format("%.1f", be.getLastStressPercent()),
                String.format("%.0f", be.getLastLeftBudgetSU()),
                String.format("%.0f", be.getLastRightBudgetSU())));
        }

        return lines;
    }

    @Override
    protected String getTranslationKey()
    {
        return "stats_link";
    }

    @Override
    public int getPassiveRefreshTicks()
    {
        return 20;
    }
}
