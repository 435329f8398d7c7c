/*
 * Registers the storage-network board as a page: it claims only the storage.refined_storage
 * family, applies to a panel whenever RsReadings.any reports readings for it, and builds a
 * RefinedStorageView for the given studio context.
 */
package com.alsator.statsmk3.page;

import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.display.SourceFamilyDefinition;
import com.alsator.statsmk3.view.StudioContext;
import com.alsator.statsmk3.view.StudioView;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The Refined Storage board.
 *
 * <p>Matches the catalogued {@code storage.refined_storage} family.
 */
@OnlyIn(Dist.CLIENT)
public final class RefinedStoragePage implements Mk3Page {

    @Override public String id() { return "refined_storage"; }
    @Override public String title() { return "Storage Net"; }
    @Override public int priority() { return 96; }

    @Override
    public boolean handles(SourceFamilyDefinition family) {
        // A null family is rejected before the id comparison.
        return family != null && "storage.refined_storage".equals(family.getFamilyId());
    }

    @Override
    public boolean appliesTo(StatsDisplayPanelBE panel) {
        return RsReadings.any(panel);
    }

    @Override
    public StudioView create(StudioContext context) { return new RefinedStorageView(context); }
}
