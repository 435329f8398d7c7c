/*
 * Offers the Topology page for any panel that can reach at least one netscan scanner and builds a
 * TopologyView on the shared studio context when opened.
 */
package com.alsator.statsmk3.page;

import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.display.SourceFamilyDefinition;
import com.alsator.netscan.NetscanLink;
import com.alsator.statsmk3.view.StudioContext;
import com.alsator.statsmk3.view.StudioView;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The Topology page, shown through a {@link TopologyView}.
 */
@OnlyIn(Dist.CLIENT)
public final class TopologyPage implements Mk3Page {

    @Override
    public String id() {
        return "topology";
    }

    @Override
    public String title() {
        return "Topology";
    }

    @Override
    public boolean handles(SourceFamilyDefinition def) {
        // Claims no source family, so the page is offered only through appliesTo, never by a
        // source definition.
        return false;
    }

    /** Applies only when a scanner is reachable from the panel. */
    @Override
    public boolean appliesTo(StatsDisplayPanelBE panel) {
        return !NetscanLink.scannersFor(panel).isEmpty();
    }

    @Override
    public StudioView create(StudioContext ctx) {
        return new TopologyView(ctx);
    }

    @Override
    public int priority() {
        return 80;
    }

}
