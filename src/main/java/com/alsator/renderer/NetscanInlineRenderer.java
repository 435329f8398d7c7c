/*
 * Gives the inline block the ordinary shaft renderer, adding nothing of its own.
 */
package com.alsator.renderer;

import com.alsator.netscan.blockentity.NetscanInlineBE;
import com.simibubi.create.content.kinetics.base.ShaftRenderer;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;

/**
 * Renders the block as a plain shaft.
 */
public class NetscanInlineRenderer extends ShaftRenderer<NetscanInlineBE> {

    public NetscanInlineRenderer(BlockEntityRendererProvider.Context context) {
        super(context);
    }
}
