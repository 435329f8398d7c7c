/*
 * Registers the Flight page. It claims only the flight.vcc_aerial source family and applies only
 * to panels whose controller has Aerial links, or the panel itself when it has no controller. It
 * creates one AeroView for each studio context.
 */
package com.alsator.statsmk3.page;

import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.display.SourceFamilyDefinition;
import com.alsator.statsmk3.view.StudioContext;
import com.alsator.statsmk3.view.StudioView;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/** The Flight face, for the {@code flight.vcc_aerial} source family. */
@OnlyIn(Dist.CLIENT)
public final class AeroPage implements Mk3Page {
	public static final String FAMILY = "flight.vcc_aerial";

	@Override public String id() { return "aero"; }
	@Override public String title() { return "Flight"; }

	@Override
	public boolean handles(SourceFamilyDefinition family) {
		// A null family is refused, and the family id must match exactly.
		return family != null && FAMILY.equals(family.getFamilyId());
	}

	/** Only when the panel (or its controller) has an Aerial linked. */
	@Override
	public boolean appliesTo(StatsDisplayPanelBE panel) {
		if (panel == null) return false;
		var controller = panel.getControllerBE() != null ? panel.getControllerBE() : panel;
		return controller.aerialLinks().hasLinks();
	}

	@Override public StudioView create(StudioContext ctx) { return new AeroView(ctx); }

	/**
	 * Priority 95 sits above the Diesel page's 92.
	 */
	@Override public int priority() { return 95; }
}
