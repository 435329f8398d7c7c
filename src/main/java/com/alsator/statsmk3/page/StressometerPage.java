/*
 * Registers the Stress page: it claims only source families whose id equals FAMILY and builds a
 * StressometerView for a given context.
 */
package com.alsator.statsmk3.page;

import com.alsator.display.SourceFamilyDefinition;
import com.alsator.statsmk3.view.StudioContext;
import com.alsator.statsmk3.view.StudioView;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class StressometerPage implements Mk3Page {

    /**
     * The view shares this id to select its peers from the panel.
     */
    public static final String FAMILY = "kinetics.stressometer";

    @Override public String id() { return "stress"; }
    @Override public String title() { return "Stress"; }

    @Override
    public boolean handles(SourceFamilyDefinition family) {
        // A null family never matches.
        return family != null && FAMILY.equals(family.getFamilyId());
    }

    @Override
    public StudioView create(StudioContext ctx) {
        return new StressometerView(ctx);
    }

    @Override public int priority() { return 100; }
}
