/*
 * Registers the Survey page for the seismic family. appliesTo narrows it further, so the page
 * shows only when the panel's link target has seismic rigs.
 */
package com.alsator.statsmk3.page;

import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.display.SourceFamilyDefinition;
import com.alsator.statsmk3.view.StudioContext;
import com.alsator.statsmk3.view.StudioView;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class SurveyPage implements Mk3Page {

    public static final String FAMILY = "survey.seismic";

    @Override public String id() { return "survey"; }
    @Override public String title() { return "Survey"; }

    @Override
    public boolean handles(SourceFamilyDefinition family) {
        return family != null && FAMILY.equals(family.getFamilyId());
    }

    /** Applies only when the panel (or its controller) has seismic rigs linked. */
    @Override
    public boolean appliesTo(StatsDisplayPanelBE panel) {
        if (panel == null) return false;
        // A panel with a controller is judged by the controller's seismic links, and only a panel
        // without one uses its own. A null panel never applies.
        StatsDisplayPanelBE link = panel.getControllerBE() != null ? panel.getControllerBE() : panel;
        return link.seismicLinks().hasRigs();
    }

    @Override
    public StudioView create(StudioContext ctx) {
        return new SurveyView(ctx);
    }

    @Override public int priority() { return 93; }
}
