/*
 * Offers the efficiency worksheet as a page chosen by panel state instead of source family.
 * handles always returns false, and appliesTo accepts any panel whose latest efficiency score
 * exists. create passes the context on to EfficiencyView.
 */
package com.alsator.statsmk3.page;

import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.display.SourceFamilyDefinition;
import com.alsator.statsmk3.view.StudioContext;
import com.alsator.statsmk3.view.StudioView;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The efficiency worksheet. It claims no source family and applies to any panel that has a
 * graded efficiency score.
 */
@OnlyIn(Dist.CLIENT)
public final class EfficiencyPage implements Mk3Page {

    @Override
    public String id() {
        return "efficiency";
    }

    @Override
    public String title() {
        return "Efficiency";
    }

    @Override
    public boolean handles(SourceFamilyDefinition definition) {
        return false;
    }

    @Override
    public boolean appliesTo(StatsDisplayPanelBE panel) {
        // The page is hidden for a null panel or before any score has been graded.
        return panel != null && panel.getLatestEfficiencyScore() != null;
    }

    @Override
    public StudioView create(StudioContext context) {
        return new EfficiencyView(context);
    }

    @Override
    public int priority() {
        return 70;
    }
}
