/*
 * Adds the scanner's section to Create's goggle tooltip. It reports the first blocking state (no
 * power, not clamped, mid-sweep, no survey), then the element and source counts, and a stress line
 * whose colour follows the load.
 */
package com.alsator.netscan;

import com.alsator.netscan.scan.ScanGraph;
import com.alsator.power.FeGoggle;

import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;

/**
 * The Scanner's entry in Create's goggle overlay.
 */
public final class NetscanGoggle {

	private NetscanGoggle() {
	}

	/** @return false only when there is no host to describe. */
	public static boolean append(List<Component> tooltip, NetscanHost host) {
		// Every path past this check returns true, even when only a warning is added.
		if (host == null) return false;

		ScannerTier tier = host.scannerTier();
		tooltip.add(FeGoggle.title("Topology Scanner"));

		if (!host.scanPowered()) {
			tooltip.add(FeGoggle.warn(host.scannerForm().isInline()
					? "No rotation on the shaft" : "No power"));
			return true;
		}
		if (host.scanSeed() == null) {
			tooltip.add(FeGoggle.warn("Not clamped to a kinetic block"));
			return true;
		}

		NetscanEngine engine = host.scanEngine();
		ScanGraph graph = engine.graph();

		if (engine.sweeping()) {
			tooltip.add(FeGoggle.dim(String.format(Locale.ROOT, "Sweeping: %d of %d elements",
					engine.sweepCount(), tier.elementBudget())));
			return true;
		}
		if (graph.isEmpty()) {
			tooltip.add(FeGoggle.dim("No survey yet"));
			return true;
		}

		tooltip.add(FeGoggle.dim(String.format(Locale.ROOT, "%d elements, %d sources",
				graph.size(), graph.sourceCount())));

		// With no source reached, the capacity figure is incomplete.
		if (graph.truncated() && graph.sourceCount() == 0)
			tooltip.add(FeGoggle.warn("No source reached: capacity is incomplete"));

		// Colour thresholds: overstressed or at least 0.85 is bad, at least 0.70 is a warning, and
		// anything lower is ok, so a load of 0.75 shows as a warning.
		float load = graph.loadFraction();
		String stress = String.format(Locale.ROOT, "Stress %.0f of %.0f su (%.0f%%)",
				graph.totalStress(), graph.totalCapacity(), load * 100f);
		if (graph.isOverStressed() || load >= 0.85f)
			tooltip.add(FeGoggle.bad(stress));
		else if (load >= 0.70f)
			tooltip.add(FeGoggle.warn(stress));
		else
			tooltip.add(FeGoggle.ok(stress));

		// This can appear as well as the no-source warning above, since both depend on truncation.
		if (graph.truncated())
			tooltip.add(FeGoggle.warn("Survey cut off at this tier's "
					+ tier.elementBudget() + " element limit"));
		return true;
	}
}
