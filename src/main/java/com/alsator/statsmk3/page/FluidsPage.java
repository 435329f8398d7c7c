/*
 * Registers the fluids studio page, which claims a source family when its id is one of the ids in
 * FluidsView.FAMILIES. The page applies to a panel that has any of those families, and it creates
 * a FluidsView for its content.
 */
package com.alsator.statsmk3.page;

import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.display.SourceFamilyDefinition;
import com.alsator.statsmk3.view.StudioContext;
import com.alsator.statsmk3.view.StudioView;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/** Studio page for the fluid source families. */
@OnlyIn(Dist.CLIENT)
public final class FluidsPage implements Mk3Page {

    @Override public String id() { return "fluids"; }

    @Override public String title() { return "Fluids"; }

    @Override
    public boolean handles(SourceFamilyDefinition f) {
        // A null family is never claimed, and an id match must be exact.
        if (f == null) return false;
        for (String ours : FluidsView.FAMILIES) if (ours.equals(f.getFamilyId())) return true;
        return false;
    }

    @Override
    public boolean appliesTo(StatsDisplayPanelBE panel) {
        return SourceProbe.hasFamily(panel, FluidsView.FAMILIES);
    }

    @Override public StudioView create(StudioContext ctx) { return new FluidsView(ctx); }
    /**
     * The ordering value 86 is compared with other pages' priorities.
     */
    @Override public int priority() { return 86; }
}
