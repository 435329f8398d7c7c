/*
 * Describes the ground-vehicle driving page: which source family it claims, when a panel qualifies
 * for it, and the DriveView it builds for a context.
 */
package com.alsator.statsmk3.page;

import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.display.SourceFamilyDefinition;
import com.alsator.statsmk3.view.StudioContext;
import com.alsator.statsmk3.view.StudioView;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The driving page for ground vehicles.
 *
 * It handles the {@code vehicle.vcc_ground} source family and applies when the panel (or its
 * controller) has ground vehicle links.
 *
 * <p>The page itself is {@link DriveView}. This class only advertises where it belongs and builds it.
 */
@OnlyIn(Dist.CLIENT)
public final class DrivePage implements Mk3Page {

    public static final String FAMILY = "vehicle.vcc_ground";

    @Override public String id()    { return "drive"; }
    @Override public String title() { return "Drive"; }

    @Override
    public boolean handles(SourceFamilyDefinition family) {
        // A null family never matches; otherwise the family id must equal FAMILY exactly.
        return family != null && FAMILY.equals(family.getFamilyId());
    }

    @Override
    public boolean appliesTo(StatsDisplayPanelBE panel) {
        if (panel == null) return false;
        // A panel with a controller is judged by the controller's ground links rather than its
        // own.
        StatsDisplayPanelBE root = panel.getControllerBE() != null ? panel.getControllerBE() : panel;
        return root.groundLinks().hasLinks();
    }

    @Override
    public StudioView create(StudioContext ctx) {
        return new DriveView(ctx);
    }

    @Override
    public int priority() {
        return 94;
    }
}
