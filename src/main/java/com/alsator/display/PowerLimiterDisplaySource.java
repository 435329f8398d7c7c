/*
 * Reads the Power Limiter behind a Display Link. A circuit in a fault state gives one status line.
 * Otherwise it gives up to four lines in priority order: the rate, the effective cap, the status
 * and the load being fed. Each later line is added only while the list is shorter than the
 * target's row count, so a two-row target shows just the rate and the cap.
 */
package com.alsator.display;

import com.alsator.blockentity.PowerLimiterBE;
import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;
import com.simibubi.create.content.redstone.displayLink.target.DisplayTargetStats;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Display-Link source for a circuit Power Limiter: the current rate, the effective cap, the
 * status, then the load it feeds. A miswired circuit shows only its status.
 */
public class PowerLimiterDisplaySource extends DisplaySource implements StatsLinkSource {

	@Override
	protected String getTranslationKey() {
		return "power_limiter";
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
	public List<MutableComponent> provideText(DisplayLinkContext context, DisplayTargetStats stats) {
		// Any other block entity gives the shared EMPTY list.
		if (!(context.getSourceBlockEntity() instanceof PowerLimiterBE limiter))
			return EMPTY;
		List<MutableComponent> out = new ArrayList<>();
		// Clamped to at least 1, so the rate line is always shown.
		int maxRows = Math.max(1, stats.maxRows());

		PowerLimiterBE.Status status = limiter.status();
		if (status == PowerLimiterBE.Status.LOOPED || status == PowerLimiterBE.Status.NO_SUPPLY
				|| status == PowerLimiterBE.Status.NO_LOAD) {
			// A miswired circuit cannot meter; name it and say nothing more.
			out.add(Component.translatable(PowerLimiterBE.statusKey(status)));
			return out;
		}

		// The rate is added without a row check because one row is always available. With
		// Locale.ROOT, %,d groups by commas, so 12345 prints as "12,345".
		out.add(Component.translatable("create_stats.power_limiter.line.rate",
				String.format(Locale.ROOT, "%,d", limiter.getRateFePerTick())));
		if (out.size() < maxRows)
			out.add(Component.translatable("create_stats.power_limiter.line.cap",
					String.format(Locale.ROOT, "%,d", limiter.effectiveLimitFePerTick())));
		if (out.size() < maxRows)
			out.add(Component.translatable(PowerLimiterBE.statusKey(status)));
		if (out.size() < maxRows) {
			// getLoadName may return null, which is handled on the next line.
			Component bound = limiter.getLoadName();
			// Fall back to the generic circuit word when no load is named.
			out.add(Component.translatable("create_stats.power_limiter.line.feeding",
					bound != null ? bound : Component.translatable("create_stats.power_limiter.line.circuit")));
		}
		return out;
	}

}
