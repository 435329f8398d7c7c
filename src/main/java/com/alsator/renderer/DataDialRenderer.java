/*
 * Draws a dial block's needle each frame by interpolating the block entity's dial value and
 * turning the cached needle model about a fixed pivot near the block's front. The sweep runs from
 * 225° at dial 0 down by 270° to −45° at dial 1, about the south axis. The pose is rotated to
 * FACING around the block centre first and restored afterward.
 */
package com.alsator.renderer;

import com.alsator.ModConfiguration;
import com.alsator.block.DataDialBlock;
import com.alsator.blockentity.DataDialBE;
import com.alsator.client.ModPartialModels;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.createmod.catnip.render.CachedBuffers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;

public class DataDialRenderer implements BlockEntityRenderer<DataDialBE> {

	private static final float NEEDLE_PIVOT_X = 0.5f;
	private static final float NEEDLE_PIVOT_Y = 0.5f;
	private static final float NEEDLE_PIVOT_Z = 0.1875f;
	private static final float NEEDLE_START_ANGLE = (float) Math.PI * 5f / 4f;

	public DataDialRenderer(BlockEntityRendererProvider.Context context) {}

	@Override
	public void render(DataDialBE be, float partialTicks, PoseStack ms, MultiBufferSource buffer,
					   int light, int overlay) {
		Direction facing = be.getBlockState().getValue(DataDialBlock.FACING);
		float dial = Mth.lerp(partialTicks, be.prevDialState, be.dialState);
		float angle = NEEDLE_START_ANGLE - (float) Math.PI * (3f / 2f) * dial;

		ms.pushPose();
		ms.translate(0.5, 0.5, 0.5);
		// Each horizontal FACING maps to a Y rotation about the block centre. NORTH and any other
		// value use 0.
		ms.mulPose(Axis.YP.rotationDegrees(switch (facing) {
			case SOUTH -> 180;
			case WEST -> 90;
			case EAST -> 270;
			default -> 0;
		}));
		ms.translate(-0.5, -0.5, -0.5);

		// The pivot translations wrap the rotation, so the needle turns in its own plane about
		// (0.5, 0.5, 3/16). It is drawn with the block's light into the solid layer.
		CachedBuffers.partial(ModPartialModels.DATA_DIAL_NEEDLE, be.getBlockState())
				.translate(NEEDLE_PIVOT_X, NEEDLE_PIVOT_Y, NEEDLE_PIVOT_Z)
				.rotate(angle, Direction.SOUTH)
				.translate(-NEEDLE_PIVOT_X, -NEEDLE_PIVOT_Y, -NEEDLE_PIVOT_Z)
				.light(light)
				.renderInto(ms, buffer.getBuffer(RenderType.solid()));

		ms.popPose();
	}

	@Override
	public boolean shouldRenderOffScreen(DataDialBE be) {
		return true;
	}

	@Override
	public int getViewDistance() {
		return ModConfiguration.cappedViewDistance(64);
	}
}
