/*
 * Draws filled boxes and thick lines for Ponder overlays through an Outline's quad and cuboid-line
 * buffering. Everything is tinted with an RGBA colour over a plain white texture and lit at full
 * brightness. translucent and solid pick the vertex consumer from the scene's render-type buffer.
 * rgba turns a packed colour into the float vector that the drawing calls take. box emits six
 * faces through quad, which buffers each face twice so it shows from both sides.
 */
package com.alsator.client.ponder.fe;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.createmod.catnip.outliner.Outline;
import net.createmod.catnip.render.PonderRenderTypes;
import net.createmod.catnip.render.SuperRenderTypeBuffer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * <p><b>A solid block, not the edges of one.</b></p>
 *
 * <p>Filled boxes and lines drawn through Ponder's outline buffers, tinted over
 * {@code minecraft:textures/misc/white.png} and at full brightness.</p>
 */
final class FeBoxes
{
    private FeBoxes()
    {
    }

    /**
     * A white texture, so the vertex colour alone decides the tint.
     */
    static final ResourceLocation WHITE = ResourceLocation.withDefaultNamespace("textures/misc/white.png");

    static VertexConsumer translucent(final SuperRenderTypeBuffer buffer)
    {
        // The layer textured with WHITE, for boxes whose colour alpha should let the scene show
        // through.
        return buffer.getBuffer(PonderRenderTypes.outlineTranslucent(WHITE, false));
    }

    static VertexConsumer solid(final SuperRenderTypeBuffer buffer)
    {
        return buffer.getBuffer(PonderRenderTypes.outlineSolid());
    }

    /** An 0xRRGGBB colour with the alpha clamped to 0..1. */
    static Vector4f rgba(final int rgb, final float alpha)
    {
        // Each channel is one byte divided by 255. Example: 0xFF8000 with alpha 1.4 gives (1.0,
        // about 0.502, 0.0, 1.0).
        return new Vector4f(
            ((rgb >> 16) & 0xFF) / 255F,
            ((rgb >> 8) & 0xFF) / 255F,
            (rgb & 0xFF) / 255F,
            Math.max(0F, Math.min(1F, alpha)));
    }

    /**
     * The six faces of an axis-aligned box of local coordinates, each drawn both ways.
     */
    static void box(
        final Outline outline, final PoseStack.Pose pose, final VertexConsumer buffer,
        final Vector3f min, final Vector3f max, final Vector4f colour)
    {
        // The faces go bottom, top, min z, max z, min x and max x, each passed with its outward
        // normal; the normals only point outwards when min is not above max on any axis.
        quad(outline, pose, buffer, colour, min.x, min.y, min.z, max.x, min.y, min.z, max.x, min.y, max.z, min.x, min.y, max.z, 0, -1, 0);
        quad(outline, pose, buffer, colour, min.x, max.y, max.z, max.x, max.y, max.z, max.x, max.y, min.z, min.x, max.y, min.z, 0, 1, 0);
        quad(outline, pose, buffer, colour, min.x, min.y, min.z, min.x, max.y, min.z, max.x, max.y, min.z, max.x, min.y, min.z, 0, 0, -1);
        quad(outline, pose, buffer, colour, max.x, min.y, max.z, max.x, max.y, max.z, min.x, max.y, max.z, min.x, min.y, max.z, 0, 0, 1);
        quad(outline, pose, buffer, colour, min.x, min.y, max.z, min.x, max.y, max.z, min.x, max.y, min.z, min.x, min.y, min.z, -1, 0, 0);
        quad(outline, pose, buffer, colour, max.x, min.y, min.z, max.x, max.y, min.z, max.x, max.y, max.z, max.x, min.y, max.z, 1, 0, 0);
    }

    private static void quad(
        final Outline outline, final PoseStack.Pose pose, final VertexConsumer buffer,
        final Vector4f colour,
        final float ax, final float ay, final float az,
        final float bx, final float by, final float bz,
        final float cx, final float cy, final float cz,
        final float dx, final float dy, final float dz,
        final float nx, final float ny, final float nz)
    {
        outline.bufferQuad(pose, buffer,
            new Vector3f(ax, ay, az), new Vector3f(bx, by, bz),
            new Vector3f(cx, cy, cz), new Vector3f(dx, dy, dz),
            colour, LightTexture.FULL_BRIGHT, new Vector3f(nx, ny, nz));
        // A second copy with the corners reversed and the normal negated, so the face is also
        // drawn when seen from behind.
        outline.bufferQuad(pose, buffer,
            new Vector3f(dx, dy, dz), new Vector3f(cx, cy, cz),
            new Vector3f(bx, by, bz), new Vector3f(ax, ay, az),
            colour, LightTexture.FULL_BRIGHT, new Vector3f(-nx, -ny, -nz));
    }

    /** A line from one point to another, of the given width. */
    static void line(
        final Outline outline, final PoseStack stack, final VertexConsumer buffer,
        final double x, final double y, final double z,
        final double dx, final double dy, final double dz,
        final float pixels, final Vector4f colour)
    {
        // dx, dy and dz are passed as the second point itself, not added to the first, and pixels
        // sets the width.
        outline.bufferCuboidLine(stack, buffer, Vec3.ZERO, new Vector3d(x, y, z), new Vector3d(dx, dy, dz),
            pixels, colour, LightTexture.FULL_BRIGHT, false);
    }
}
