/*
 * Draws the gate block entity on top of what the base smart renderer draws. One cached tunnel flap
 * model is built per frame and drawn on each side that has an entry in the block entity's flaps
 * map. Each flap is posed at that side's value interpolated for the current partial tick.
 */
package com.alsator.renderer;

import com.alsator.blockentity.OverflowGateBE;
import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.AllPartialModels;
import com.simibubi.create.content.logistics.FlapStuffs;
import com.simibubi.create.foundation.blockEntity.renderer.SmartBlockEntityRenderer;

import net.createmod.catnip.data.Iterate;
import net.createmod.catnip.render.CachedBuffers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;

/** Draws Create's belt tunnel flap on every side of the gate that has one. */
public class OverflowGateRenderer extends SmartBlockEntityRenderer<OverflowGateBE> {

	public OverflowGateRenderer(BlockEntityRendererProvider.Context context) {
		super(context);
	}

	@Override
	protected void renderSafe(OverflowGateBE be, float partialTicks, PoseStack ms,
		MultiBufferSource buffer, int light, int overlay) {
		// The base renderer runs first so its own drawing is kept under the flaps.
		super.renderSafe(be, partialTicks, ms, buffer, light, overlay);

		var block = be.getBlockState();
		var flapBuffer = CachedBuffers.partial(AllPartialModels.BELT_TUNNEL_FLAP, block);
		var cutout = buffer.getBuffer(RenderType.solid());
		// All six directions are checked. A side absent from flaps gets no flap, and the value
		// read at partialTicks sets how far that side's flap swings.
		for (Direction side : Iterate.directions)
			if (be.flaps.containsKey(side))
				FlapStuffs.renderFlaps(ms, cutout, flapBuffer, FlapStuffs.TUNNEL_PIVOT, side,
					be.flaps.get(side).getValue(partialTicks), 0f, light);
	}
}
