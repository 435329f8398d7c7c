/*
 * Registers the power board as a page: it claims any source family whose id is listed in
 * PowerView.FAMILIES, applies to a panel when SourceProbe finds one of those families on it, and
 * builds a PowerView for the given studio context.
 */
package com.alsator.statsmk3.page;

import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.display.SourceFamilyDefinition;
import com.alsator.statsmk3.view.StudioContext;
import com.alsator.statsmk3.view.StudioView;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The energy board (see {@link PowerView}).
 *
 * <p>Matches every family listed in {@link PowerView#FAMILIES}.
 */
@OnlyIn(Dist.CLIENT)
public final class PowerPage implements Mk3Page {

    @Override public String id() { return "power"; }
    @Override public String title() { return "Power"; }
    @Override public int priority() { return 95; }

    @Override
    public boolean handles(SourceFamilyDefinition family) {
        // A null family is never handled, and ids are compared exactly.
        if (family == null) return false;
        for (String f : PowerView.FAMILIES) if (f.equals(family.getFamilyId())) return true;
        return false;
    }

    @Override
    public boolean appliesTo(StatsDisplayPanelBE panel) {
        return SourceProbe.hasFamily(panel, PowerView.FAMILIES);
    }

    @Override
    public StudioView create(StudioContext context) { return new PowerView(context); }
}
