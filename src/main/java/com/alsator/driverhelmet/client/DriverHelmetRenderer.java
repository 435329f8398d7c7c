/*
 * Draws a placed helmet's visor as a cached partial model chosen by the block's livery, turned to
 * the block's facing and then pushed and tilted by the same steps as HelmetDraw.visorPose. The
 * angle comes from HelmetView with the block entity's open flag and stroke tick, so placed and
 * worn visors are timed by the same clock.
 */
package com.alsator.driverhelmet.client;

import com.alsator.client.ModPartialModels;
import com.alsator.driverhelmet.DriverHelmetBE;
import com.alsator.driverhelmet.DriverHelmetBlock;
import com.alsator.driverhelmet.VisorMotion;
import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.foundation.blockEntity.renderer.SafeBlockEntityRenderer;

import net.createmod.catnip.render.CachedBuffers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Renders the placed helmet's visor in its livery, swung to its current angle.
 */
public class DriverHelmetRenderer extends SafeBlockEntityRenderer<DriverHelmetBE> {

	/**
	 * The context is not used; the renderer keeps no state of its own.
	 */
	public DriverHelmetRenderer(BlockEntityRendererProvider.Context context) {}

	@Override
	protected void renderSafe(DriverHelmetBE be, float partialTicks, PoseStack ms, MultiBufferSource buffer,
		int light, int overlay) {
		// A block entity that is not yet in a level is not drawn.
		if (be.getLevel() == null)
			return;
		BlockState state = be.getBlockState();
		double angle = HelmetView.angle(be.isOpen(), be.strokeTick());
		// The visor model faces the opposite way to the block's facing.
		float yRot = (state.getValue(HorizontalDirectionalBlock.FACING)
			.toYRot() + 180) % 360;
		// A state without the livery property uses the first livery.
		int livery = state.hasProperty(DriverHelmetBlock.LIVERY) ? state.getValue(DriverHelmetBlock.LIVERY) : 0;
		// The livery value indexes the partial model array, so it must stay below that array's
		// length. For a block facing south, toYRot gives 0, so yRot is 180 and the model is turned
		// half round about the block centre. camPush is divided by 16, so it is measured in
		// pixels, and the hinge sits at y .5 and z .34375, which is 5.5 pixels.
		CachedBuffers.partial(ModPartialModels.DRIVER_HELMET_VISOR_LIVERIES[livery], state)
			.center()
			.rotate((float) Math.toRadians(-yRot), Direction.UP)
			.uncenter()
			.translate(0, 0, -(float) (VisorMotion.camPush(angle) / 16.0))
			.translate(0, .5f, .34375f)
			.rotate((float) Math.toRadians(angle), Direction.EAST)
			.translate(0, -.5f, -.34375f)
			.light(light)
			.renderInto(ms, buffer.getBuffer(RenderType.solid()));
	}

}
