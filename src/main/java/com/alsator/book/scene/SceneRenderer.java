/*
 * Draws a SceneSpec as lit 3D block models inside a GUI rectangle on a pale card with corner
 * marks. It first takes the grid bounds of the placements to find their centre and longest side.
 * It then scales, flips, pitches and turns the pose so the scene fits and stays centred. The
 * queued GUI draws are flushed, and then the scissor, depth and lighting state is set. Each block
 * model goes into the GUI buffer source, and the batch is ended before the state is restored.
 */
package com.alsator.book.scene;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.SharedConstants;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Renders a {@link SceneSpec} into a screen rectangle.
 *
 * <ul>
 *   <li>every block is drawn with its {@link BakedModel};</li>
 *   <li>the rectangle is scissored on a flushed buffer, so nothing draws outside
 *       its bounds;</li>
 *   <li>the pose stack is balanced, and the blocks go through the GUI's
 *       {@link MultiBufferSource}.</li>
 * </ul>
 *
 * <p>Corner marks outline the panel boundary.
 */
@OnlyIn(Dist.CLIENT)
public final class SceneRenderer {

	/** Spin rate, degrees per tick. */
	private static final float YAW_PER_TICK = 0.9f;

	private SceneRenderer() {
	}

	/**
	 * Draws {@code scene} into the rectangle {@code (x, y)} sized
	 * {@code width}×{@code height}, on a light card.
	 */
	public static void render(GuiGraphics g, int x, int y, int width, int height,
							  SceneSpec scene, float partialTick) {
		// Empty scenes and rectangles of 8 pixels or less on a side draw nothing, not even the
		// card.
		if (scene.placements().isEmpty() || width <= 8 || height <= 8)
			return;

		/* The card, then its corner marks. */
		g.fill(x, y, x + width, y + height, 0xFFE3E5DF);
		corners(g, x, y, width, height);

		/* Grid bounds of the scene, to centre and fit it. */
		int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
		for (SceneSpec.Placement p : scene.placements()) {
			minX = Math.min(minX, p.x());
			minY = Math.min(minY, p.y());
			minZ = Math.min(minZ, p.z());
			maxX = Math.max(maxX, p.x());
			maxY = Math.max(maxY, p.y());
			maxZ = Math.max(maxZ, p.z());
		}
		// The +1 reflects that a block at x spans x to x+1. Blocks at x 0 to 2 give a centre of
		// 1.5 and an extent of 3.
		double centreX = (minX + maxX + 1) * 0.5;
		double centreY = (minY + maxY + 1) * 0.5;
		double centreZ = (minZ + maxZ + 1) * 0.5;
		/* Longest side of the scene, in blocks. */
		double extent = Math.max(maxX - minX, Math.max(maxY - minY, maxZ - minZ)) + 1D;

		/* A continuous turn wrapped into [0, 360), or a fixed angle on a
		 * still scene.
		 */
		float yaw = scene.spin()
			? (float) ((Util.getMillis() * SharedConstants.TICKS_PER_SECOND / 1000D * YAW_PER_TICK) % 360)
			: 32;
		// Shifts a negative remainder into [0, 360). For example, -10 becomes 350.
		yaw = (yaw + 360) % 360;

		/* Fit the longest side into the rectangle with some margin. */
		double scale = Math.min(width, height) * 0.52 / extent;

		/* Flush queued GUI draws, clip to the card and clear depth before
		 * drawing in 3D.
		 */
		g.flush();
		// The 1-pixel inset keeps the outermost pixel row, where the corner marks lie, out of
		// reach of the 3D geometry.
		g.enableScissor(x + 1, y + 1, x + width - 1, y + height - 1);
		RenderSystem.clear(org.lwjgl.opengl.GL11.GL_DEPTH_BUFFER_BIT, Minecraft.ON_OSX);

		PoseStack pose = g.pose();
		pose.pushPose();
		pose.translate(x + width / 2F, y + height / 2F, 250);
		/* Screen +Y is down; flip Y so world up points up the card. */
		pose.scale((float) scale, (float) -scale, (float) scale);
		// Pitch is applied before yaw, so the scene turns about its own vertical axis under a
		// fixed tilt.
		pose.mulPose(Axis.XP.rotationDegrees(scene.pitch()));
		pose.mulPose(Axis.YP.rotationDegrees(yaw));

		RenderSystem.enableDepthTest();
		RenderSystem.depthMask(true);
		RenderSystem.setShaderTexture(0, InventoryMenu.BLOCK_ATLAS);
		Lighting.setupFor3DItems();

		BlockRenderDispatcher renderer = Minecraft.getInstance().getBlockRenderer();
		MultiBufferSource.BufferSource buffers = g.bufferSource();
		for (SceneSpec.Placement p : scene.placements()) {
			BlockState state = p.state().get();
			/* Missing and air states draw nothing. */
			if (state == null || state.isAir())
				continue;
			pose.pushPose();
			// Offsets each block by the scene centre, so the scene's middle sits at the rectangle
			// centre, where the pose was translated.
			pose.translate(p.x() - centreX, p.y() - centreY, p.z() - centreZ);
			BakedModel model = renderer.getBlockModel(state);
			/* Translucent blocks go to the translucent sheet, everything else
			 * to cutout.
			 */
			RenderType type = net.minecraft.client.renderer.ItemBlockRenderTypes
				.getChunkRenderType(state) == RenderType.translucent()
					? Sheets.translucentCullBlockSheet() : Sheets.cutoutBlockSheet();
			// Draws with a white tint, full brightness and no overlay, so the result does not
			// depend on world lighting.
			renderer.getModelRenderer().renderModel(pose.last(), buffers.getBuffer(type), state,
				model, 1F, 1F, 1F, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
			pose.popPose();
		}
		// Ends the batch while the scissor, depth test and pose are still set, so the queued block
		// geometry is drawn under them.
		buffers.endBatch();
		pose.popPose();

		g.disableScissor();
		RenderSystem.disableDepthTest();
		// Restores the flat item lighting that GUI drawing uses after the 3D lighting set above.
		Lighting.setupForFlatItems();
		g.flush();
	}

	/** Grey corner marks along the panel boundary. */
	private static void corners(GuiGraphics g, int x, int y, int width, int height) {
		int c = 0xFF9AA0A6;
		int len = 7, thick = 1;
		/* Two strokes per corner: top-left, top-right, bottom-left, bottom-right. */
		g.fill(x, y, x + len, y + thick, c);
		g.fill(x, y, x + thick, y + len, c);
		g.fill(x + width - len, y, x + width, y + thick, c);
		g.fill(x + width - thick, y, x + width, y + len, c);
		g.fill(x, y + height - thick, x + len, y + height, c);
		g.fill(x, y + height - len, x + thick, y + height, c);
		g.fill(x + width - len, y + height - thick, x + width, y + height, c);
		g.fill(x + width - thick, y + height - len, x + width, y + height, c);
	}
}
