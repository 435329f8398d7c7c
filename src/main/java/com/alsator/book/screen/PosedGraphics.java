/*
 * Gives code drawn under a scaled or translated pose a graphics whose scissor calls take
 * rectangles in that local space. The constructor copies only the current top pose and normal
 * matrices, so later changes to the source pose are not seen, and both graphics feed the same
 * buffer source.
 */
package com.alsator.book.screen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * A {@link GuiGraphics} sharing another one's buffer source and starting
 * from a copy of its current pose, whose scissor rectangles are given in
 * that posed space.
 */
@OnlyIn(Dist.CLIENT)
final class PosedGraphics extends GuiGraphics {

    private PosedGraphics(Minecraft mc, GuiGraphics from) {
        super(mc, from.bufferSource());
        pose().last().pose().set(from.pose().last().pose());
        pose().last().normal().set(from.pose().last().normal());
    }

    static GuiGraphics over(GuiGraphics from) {
        return new PosedGraphics(Minecraft.getInstance(), from);
    }

    @Override public void enableScissor(int x0, int y0, int x1, int y1) {
        // Map the rectangle through the pose into screen space before clipping.
        Matrix4f m = pose().last().pose();
        Vector3f p0 = m.transformPosition(x0, y0, 0f, new Vector3f());
        Vector3f p1 = m.transformPosition(x1, y1, 0f, new Vector3f());
        // Min and max cope with a pose that flips an axis, and flooring the low corner while
        // ceiling the high one covers the whole rectangle; e.g. scale 0.5 with offset 10 maps
        // local 0..25 to 10..22.5, clipped as 10..23.
        super.enableScissor(
                (int) Math.floor(Math.min(p0.x, p1.x)),
                (int) Math.floor(Math.min(p0.y, p1.y)),
                (int) Math.ceil(Math.max(p0.x, p1.x)),
                (int) Math.ceil(Math.max(p0.y, p1.y)));
    }

}
