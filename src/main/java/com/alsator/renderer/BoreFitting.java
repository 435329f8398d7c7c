/*
 * Emits a two-ring cable gland as raw, tinted, textured quads for a bore on any face of a block.
 * draw turns a face, an axial coordinate and in-plane centres and half-extents into two boxes. The
 * first is a wider flange that sticks out slightly past the axial coordinate; the second is a
 * narrower body set behind it. ring maps these face-relative values onto world axes through
 * across, and emit writes six quads per box using faceCorners and a shared UV table. buffer
 * supplies a consumer for the gland texture's render type to pass into draw.
 */
package com.alsator.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

/**
 * Cable gland fitting drawn at a bore: a flange ring plus a narrower body ring
 * behind it, each a tinted box using the gland texture.
 */
public final class BoreFitting {

    /**
     * Static helpers only; the class is never instantiated.
     */
    private BoreFitting() {}

    /**
     * Both rings share this texture, and every face maps the whole image through the UV table.
     */
    private static final ResourceLocation SKIN = ResourceLocation.fromNamespaceAndPath(
            "create_stats", "textures/block/cable_gland.png");

    private static final float PX = 1.0f / 16.0f;
    /** Axial length of the flange ring behind the given axis coordinate. */
    private static final float FLANGE_DEPTH = 1.0f * PX;
    /** Axial length of the body ring behind the flange. */
    private static final float BODY_DEPTH = 2.5f * PX;

    /** How far the flange extends beyond the given half-extents. */
    private static final float FLANGE_PROUD = 1.25f * PX;
    /** How far the body extends beyond the given half-extents. */
    private static final float BODY_PROUD = 0.5f * PX;
    /** How far the flange extends past the axis coordinate, away from the body. */
    private static final float BITE = 0.5f * PX;

    public static VertexConsumer buffer(MultiBufferSource buffers) {
        // The entity cutout render type is used without face culling, so each box face shows from
        // both sides.
        return Buffers.live(buffers, RenderType.entityCutoutNoCull(SKIN));
    }

    /**
     * One fitting on a bore facing {@code face}: the flange ring, then the body
     * ring further back along the axis.
     *
     * @param axisCoord the coordinate along the face's axis where the fitting sits.
     * @param a         centre of the fitting along the first in-plane axis of {@link #across}.
     * @param b         centre of the fitting along the second in-plane axis.
     * @param aHalf     half-extent of the bore along the first in-plane axis.
     * @param bHalf     half-extent of the bore along the second in-plane axis.
     */
    public static void draw(VertexConsumer c, Matrix4f m, Direction face,
                            float axisCoord, float a, float b, float aHalf, float bHalf,
                            int light) {
        // sign is +1 for faces pointing along a positive axis and -1 otherwise, so the offsets
        // below move outward or inward relative to the face direction.
        int sign = face.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1 : -1;
        // For an EAST face at axisCoord 1.0, biteFace = 1.03125, flangeFace = 0.9375 and bodyFace
        // = 0.78125, so the flange spans 1.5 px across the coordinate and the body 2.5 px behind
        // it.
        float biteFace = axisCoord + BITE * sign;
        float flangeFace = axisCoord - FLANGE_DEPTH * sign;
        float bodyFace = flangeFace - BODY_DEPTH * sign;

        // The flange is widened by 1.25 px beyond the bore's half-extents and the body by only 0.5
        // px, which gives the stepped outline.
        ring(c, m, face, a, b, biteFace, flangeFace,
                aHalf + FLANGE_PROUD, bHalf + FLANGE_PROUD, 0xFF8E949B, light);
        // The body starts at flangeFace, so the two boxes touch along the axis without
        // overlapping.
        ring(c, m, face, a, b, flangeFace, bodyFace,
                aHalf + BODY_PROUD, bHalf + BODY_PROUD, 0xFF6E747B, light);
    }

    /**
     * A box spanning {@code axisA..axisB} along the face's axis and
     * {@code a ± aHalf}, {@code b ± bHalf} across it.
     */
    private static void ring(VertexConsumer c, Matrix4f m, Direction face,
                             float a, float b, float axisA, float axisB,
                             float aHalf, float bHalf, int color, int light) {
        // Face-relative values become world-axis bounds here: the face's own axis gets the axial
        // span, and the two in-plane axes get the centred extents.
        Direction.Axis axis = face.getAxis();
        Direction.Axis[] o = across(axis);

        float[] min = new float[3];
        float[] max = new float[3];
        // Taking min and max makes the box independent of which end came first; on negative faces
        // axisA is the larger value. The arrays are indexed by axis ordinal (X = 0, Y = 1, Z = 2),
        // the component order faceCorners reads.
        min[axis.ordinal()] = Math.min(axisA, axisB);
        max[axis.ordinal()] = Math.max(axisA, axisB);
        min[o[0].ordinal()] = a - aHalf;
        max[o[0].ordinal()] = a + aHalf;
        min[o[1].ordinal()] = b - bHalf;
        max[o[1].ordinal()] = b + bHalf;
        emit(c, m, min, max, color, light);
    }

    /** In-plane axes of {@code axis}. */
    public static Direction.Axis[] across(Direction.Axis axis) {
        // The order decides which world axis a and b refer to: for an X face a is Y and b is Z,
        // for a Y face a is X and b is Z, and for a Z face a is Y and b is X.
        return switch (axis) {
            case X -> new Direction.Axis[] {Direction.Axis.Y, Direction.Axis.Z};
            case Y -> new Direction.Axis[] {Direction.Axis.X, Direction.Axis.Z};
            case Z -> new Direction.Axis[] {Direction.Axis.Y, Direction.Axis.X};
        };
    }

    /** Emit all six faces of the box {@code min..max}, tinted with the ARGB {@code color}. */
    private static void emit(VertexConsumer c, Matrix4f m, float[] min, float[] max, int color, int light) {
        // The unsigned shift keeps alpha non-negative before masking.
        int alpha = color >>> 24 & 0xFF;
        int red = color >> 16 & 0xFF;
        int green = color >> 8 & 0xFF;
        int blue = color & 0xFF;
        // All six faces are emitted for each box, four vertices apiece.
        for (Direction dir : Direction.values()) {
            float[][] corners = faceCorners(min, max, dir);
            // Vertex k takes UV[k], so the whole texture spans every face; the normal is the face
            // direction's unit step.
            for (int k = 0; k < 4; k++) {
                c.addVertex(m, corners[k][0], corners[k][1], corners[k][2])
                        .setColor(red, green, blue, alpha)
                        .setUv(UV[k][0], UV[k][1])
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(light)
                        .setNormal(dir.getStepX(), dir.getStepY(), dir.getStepZ());
            }
        }
    }

    /**
     * Corner k of every face gets this UV, running around the unit square.
     */
    private static final float[][] UV = {{0.0f, 0.0f}, {1.0f, 0.0f}, {1.0f, 1.0f}, {0.0f, 1.0f}};

    /** The four corners of the box face on side {@code dir}. */
    private static float[][] faceCorners(float[] min, float[] max, Direction dir) {
        // Each case fixes the face's coordinate at min or max on its axis and lists the four
        // corners around the face, in the order the UV table follows.
        return switch (dir) {
            case DOWN -> new float[][] {{min[0], min[1], min[2]}, {max[0], min[1], min[2]},
                    {max[0], min[1], max[2]}, {min[0], min[1], max[2]}};
            case UP -> new float[][] {{min[0], max[1], max[2]}, {max[0], max[1], max[2]},
                    {max[0], max[1], min[2]}, {min[0], max[1], min[2]}};
            case NORTH -> new float[][] {{max[0], min[1], min[2]}, {min[0], min[1], min[2]},
                    {min[0], max[1], min[2]}, {max[0], max[1], min[2]}};
            case SOUTH -> new float[][] {{min[0], min[1], max[2]}, {max[0], min[1], max[2]},
                    {max[0], max[1], max[2]}, {min[0], max[1], max[2]}};
            case WEST -> new float[][] {{min[0], min[1], min[2]}, {min[0], min[1], max[2]},
                    {min[0], max[1], max[2]}, {min[0], max[1], min[2]}};
            case EAST -> new float[][] {{max[0], min[1], max[2]}, {max[0], min[1], min[2]},
                    {max[0], max[1], min[2]}, {max[0], max[1], max[2]}};
        };
    }
}
