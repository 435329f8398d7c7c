/*
 * Reads the Power Meter behind a Display Link. A circuit in a fault state gives one fault line.
 * Otherwise it gives up to four lines in priority order: the current rate, the load being fed, the
 * peak rate and the total FE passed. The row limit trims from the end, so a one-row target shows
 * only the rate.
 */
package com.alsator.display;

import com.alsator.blockentity.PowerMeterBE;
import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;
import com.simibubi.create.content.redstone.displayLink.target.DisplayTargetStats;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Display-Link source for a circuit Power Meter: the current rate, the load it feeds, the peak
 * rate and the total energy passed. A miswired circuit shows only its fault.
 */
public class PowerMeterDisplaySource extends DisplaySource implements StatsLinkSource {

	@Override
	protected String getTranslationKey() {
		return "power_meter";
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
		if (!(context.getSourceBlockEntity() instanceof PowerMeterBE meter))
			return EMPTY;
		List<MutableComponent> out = new ArrayList<>();
		// Clamped to at least 1, so the rate line below always fits.
		int maxRows = Math.max(1, stats.maxRows());

		PowerMeterBE.Status status = meter.status();
		if (status == PowerMeterBE.Status.LOOPED || status == PowerMeterBE.Status.NO_SUPPLY
				|| status == PowerMeterBE.Status.NO_LOAD) {
			// A miswired circuit has no usable reading; name the fault and say nothing more.
			out.add(Component.translatable(PowerMeterBE.faultKey(status)));
			return out;
		}

		// Always the first line. With Locale.ROOT, %,d groups by commas, so 1500 prints as
		// "1,500".
		out.add(Component.translatable("create_stats.power_meter.line.rate",
				String.format(Locale.ROOT, "%,d", meter.getRateFePerTick())));
		if (out.size() < maxRows) {
			// A null load name falls back to the generic circuit word.
			Component bound = meter.getLoadName();
			out.add(Component.translatable("create_stats.power_meter.line.feeding",
					bound != null ? bound : Component.translatable("create_stats.power_meter.line.circuit")));
		}
		if (out.size() < maxRows)
			out.add(Component.translatable("create_stats.power_meter.line.peak",
					String.format(Locale.ROOT, "%,d", meter.getPeakFePerTick())));
		// The running total comes last, so it is the first line dropped on a short target.
		if (out.size() < maxRows)
			out.add(Component.translatable("create_stats.power_meter.line.total",
					String.format(Locale.ROOT, "%,d", meter.getTotalFe())));
		return out;
	}

}
