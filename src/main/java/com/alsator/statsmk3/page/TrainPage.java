/*
 * Registers the Trains page: it claims only source definitions whose family id equals FAMILY,
 * applies only to a non-null panel that reports a train connection, and builds a new TrainView for
 * each context.
 */
package com.alsator.statsmk3.page;

import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.display.SourceFamilyDefinition;
import com.alsator.statsmk3.view.StudioContext;
import com.alsator.statsmk3.view.StudioView;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The Train console page.
 *
 * <p>It handles Train sources and applies only to panels with a train
 * connection, via {@link #appliesTo(StatsDisplayPanelBE)}.
 */
@OnlyIn(Dist.CLIENT)
public final class TrainPage implements Mk3Page {

    public static final String FAMILY = "logistics.train";

    @Override public String id() { return "trains"; }
    @Override public String title() { return "Trains"; }

    @Override
    public boolean handles(SourceFamilyDefinition f) {
        // A null definition is rejected, not dereferenced.
        return f != null && FAMILY.equals(f.getFamilyId());
    }

    @Override
    public boolean appliesTo(StatsDisplayPanelBE panel) {
        // A null panel never applies.
        return panel != null && panel.hasTrainConnection();
    }

    @Override
    public StudioView create(StudioContext ctx) {
        return new TrainView(ctx);
    }

    @Override public int priority() { return 90; }
}
