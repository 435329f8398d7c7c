/*
 * Registers the Diesel page. It handles any family whose id appears in DieselView.FAMILIES, and it
 * creates one DieselView for each studio context.
 */
package com.alsator.statsmk3.page;

import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.display.SourceFamilyDefinition;
import com.alsator.statsmk3.view.StudioContext;
import com.alsator.statsmk3.view.StudioView;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/** The Diesel family's face; it handles exactly the families listed in {@link DieselView#FAMILIES}. */
@OnlyIn(Dist.CLIENT)
public final class DieselPage implements Mk3Page {

	@Override public String id() { return "diesel"; }
	@Override public String title() { return "Diesel"; }

	@Override
	public boolean handles(SourceFamilyDefinition family) {
		if (family == null) return false;
		// A linear scan using exact string matches; a null family is refused before its id is
		// read.
		for (String diesel : DieselView.FAMILIES) if (diesel.equals(family.getFamilyId())) return true;
		return false;
	}

	@Override
	public boolean appliesTo(StatsDisplayPanelBE panel) {
		// Unlike handles, this is decided by SourceProbe.hasFamily against the same family list.
		return SourceProbe.hasFamily(panel, DieselView.FAMILIES);
	}

	@Override public StudioView create(StudioContext ctx) { return new DieselView(ctx); }
	@Override public int priority() { return 92; }
}
