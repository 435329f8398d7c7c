/*
 * Keeps the visor transform as a single PoseStack method, so every renderer drawing the visor
 * applies the same push and hinge tilt.
 */
package com.alsator.driverhelmet.client;

import com.alsator.driverhelmet.VisorMotion;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

/**
 * The visor pose shared by the helmet's renderers.
 */
final class HelmetDraw {

	private HelmetDraw() {}

	/**
	 * Pushes the visor out by its stroke and tilts it about its hinge by the given angle in degrees.
	 */
	static void visorPose(PoseStack ms, double angle) {
		// camPush is divided by 16 to convert pixels to block units.
		ms.translate(0, 0, -(float) (VisorMotion.camPush(angle) / 16.0));
		// move to the hinge, rotate about it, then move back
		ms.translate(0, .5f, .34375f);
		ms.mulPose(Axis.XP.rotationDegrees((float) angle));
		ms.translate(0, -.5f, -.34375f);
	}

}
