package com.alsator.renderer;

import com.alsator.netscan.blockentity.NetscanInlineBE;
import com.simibubi.create.content.kinetics.base.ShaftVisual;

import dev.engine_room.flywheel.api.visualization.VisualizationContext;

public class NetscanInlineVisual extends ShaftVisual<NetscanInlineBE> {
    /**
     * Reuses the plain shaft visual unchanged for the inline block.
     */
    public NetscanInlineVisual(VisualizationContext ctx, NetscanInlineBE be, float tick) {
        super(ctx, be, tick);
    }
}
