/*
 * Registers the heat page: it claims source family definitions whose id is listed in
 * HeatView.FAMILIES and applies to panels that have any of those families linked. create returns a
 * new HeatView for the given context.
 */
package com.alsator.statsmk3.page;

import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.display.SourceFamilyDefinition;
import com.alsator.statsmk3.view.StudioContext;
import com.alsator.statsmk3.view.StudioView;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/** Page entry for the heat view, shown when a heat source family is linked. */
@OnlyIn(Dist.CLIENT)
public final class HeatPage implements Mk3Page {

    @Override
    public String id() {
        return "heat";
    }

    @Override
    public String title() {
        return "Heat";
    }

    @Override
    public boolean handles(SourceFamilyDefinition definition) {
        // A null definition is never claimed.
        if (definition == null) return false;
        for (String family : HeatView.FAMILIES) {
            // The match is an exact, case-sensitive comparison of the family id.
            if (family.equals(definition.getFamilyId())) return true;
        }
        return false;
    }

    @Override
    public boolean appliesTo(StatsDisplayPanelBE panel) {
        // This checks the panel's linked sources, whereas handles checks a single definition; both
        // use the same family list.
        return SourceProbe.hasFamily(panel, HeatView.FAMILIES);
    }

    @Override
    public StudioView create(StudioContext ctx) {
        return new HeatView(ctx);
    }

    @Override
    public int priority() {
        return 88;
    }
}
