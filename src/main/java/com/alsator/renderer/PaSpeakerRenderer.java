/*
 * Draws three things for a PA speaker block entity: its power cables, a status lamp and a voice
 * glow, each lamp shaped as small emissive boxes. render draws the cables first, in plain block
 * space. It then reads the two interpolated levels and rotates the pose to the block's facing.
 * Lamp boxes are given in model pixels and drawn through box and face into one translucent
 * emissive buffer. The culling bounds and view distance grow to cover the cable spans, so
 * far-reaching cables are not cut off.
 */
package com.alsator.renderer;

import com.alsator.ModConfiguration;
import com.alsator.block.MountedPart;
import com.alsator.block.PaSpeakerBlock;
import com.alsator.blockentity.PaSpeakerBE;
import com.alsator.blockentity.PowerConnectorBE;
import com.alsator.pa.SpeakerKind;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Matrix4f;

/**
 * Draws the status lamp and the voice glow in the mouth of a PA speaker or
 * megaphone, plus the power cables to its linked blocks.
 */
@OnlyIn(Dist.CLIENT)
public class PaSpeakerRenderer implements BlockEntityRenderer<PaSpeakerBE> {

    /**
     * One texture serves every lamp box; face maps its full 0..1 UV range onto each box side.
     */
    private static final ResourceLocation HALO =
            ResourceLocation.fromNamespaceAndPath("create_stats", "textures/block/lamp_halo.png");

    /** One model pixel in block units. */
    private static final float PX = 1 / 16f;

    private static final float DARK = 0.02f;

    /** Status lamp box per kind, in px (x0, y0, z0, x1, y1, z1). */
    private static final float[] LENS_SPEAKER = {12, 10.8f, 6, 13, 10.95f, 8};
    /**
     * The megaphone lens is a 1.6 px square centred on x = z = 8, and only 0.2 px tall.
     */
    private static final float[] LENS_MEGAPHONE = {7.2f, 11.4f, 7.2f, 8.8f, 11.6f, 8.8f};

    /** Voice glow box per kind, in px (x0, y0, z0, x1, y1, z1). */
    private static final float[] VOICE_SPEAKER = {4.2f, 10.62f, 4.2f, 11.8f, 10.7f, 11.8f};
    /**
     * The megaphone glow is a single 7.4 px square slab, 0.1 px thick.
     */
    private static final float[] VOICE_MEGAPHONE = {4.3f, 11.75f, 4.3f, 11.7f, 11.85f, 11.7f};

    /** Corner cut of the speaker's voice glow, in px. */
    private static final float CONE_CHAMFER = 1.3f;

    /** Status lamp colours: healthy and alert. */
    private static final int LAMP_GREEN = 0x54E0A8;
    /**
     * Both colours are plain RGB; argb adds the alpha and dims the channels.
     */
    private static final int LAMP_AMBER = 0xE8A13C;

    /** Voice glow colour. */
    private static final int VOICE_WARM = 0xFFD9A0;

    /**
     * Halo shells around the lamp: inflation per side in px and base alpha,
     * which is scaled by the level squared.
     */
    private static final float[] HALO_INFLATE = {0.55f, 1.45f};
    /**
     * At level 1 the shells get alpha round(255 * 0.5) = 128 and round(255 * 0.2) = 51; at level
     * 0.2 they drop to 5 and 2, and lamp skips the second one.
     */
    private static final float[] HALO_ALPHA = {0.5f, 0.2f};

    public PaSpeakerRenderer(BlockEntityRendererProvider.Context ctx) {}

    @Override
    public void render(PaSpeakerBE be, float pt, PoseStack ps, MultiBufferSource buf, int light, int overlay) {
        BlockState st = be.getBlockState();
        // The state must belong to a PaSpeakerBlock, because FACING is read from it below and
        // getValue throws for a property the state does not have.
        if (!(st.getBlock() instanceof PaSpeakerBlock)) return;

        // Cables are drawn regardless of what the lamps show.
        renderWires(be, ps, buf, light);

        // Both levels are interpolated with the partial tick. A level of 0.02 or less counts as
        // off, so when both are off only the cables are drawn.
        float status = be.statusLevel(pt);
        float voice = be.voiceLevel(pt);
        if (status <= DARK && voice <= DARK) return;

        SpeakerKind kind = be.kind();
        boolean megaphone = kind == SpeakerKind.MEGAPHONE;

        // The push and pop bracket only the rotated lamp drawing. The cables were already emitted
        // with the unrotated pose, so they stay aligned with the world and not the speaker.
        ps.pushPose();
        orient(ps, st.getValue(PaSpeakerBlock.FACING));

        // The lamp and the voice glow share this one buffer, so both use the halo texture and
        // full-bright emissive translucency.
        VertexConsumer vc = buf.getBuffer(RenderType.entityTranslucentEmissive(HALO));
        if (status > DARK) {
            lamp(vc, ps, megaphone ? LENS_MEGAPHONE : LENS_SPEAKER,
                    be.statusIsHealthy() ? LAMP_GREEN : LAMP_AMBER, status);
        }
        if (voice > DARK) {
            voiceGlow(vc, ps, megaphone ? VOICE_MEGAPHONE : VOICE_SPEAKER, voice, megaphone);
        }
        ps.popPose();
    }

    /** A full-bright core box plus translucent halo shells in the same colour. */
    private static void lamp(VertexConsumer vc, PoseStack ps, float[] px, int rgb, float level) {
        // The core is fully opaque and only its colour dims with the level; at level 0.5 green
        // becomes r 55, g 146, b 109.
        box(vc, ps, px[0], px[1], px[2], px[3], px[4], px[5], argb(rgb, 0xFF, level), LightTexture.FULL_BRIGHT);
        for (int i = 0; i < HALO_INFLATE.length; i++) {
            // Alpha falls with the square of the level, so halos fade out faster than the core
            // dims. Shells with alpha of 2 or less are skipped.
            int alpha = Math.round(0xFF * HALO_ALPHA[i] * level * level);
            if (alpha <= 2) continue;
            float d = HALO_INFLATE[i];
            // The shell grows by d on the x and z sides and on top, but keeps the core's y0, so
            // the halo never reaches below the lens base.
            box(vc, ps, px[0] - d, px[1], px[2] - d, px[3] + d, px[4] + d, px[5] + d,
                    argb(rgb, alpha, level), LightTexture.FULL_BRIGHT);
        }
    }

    /**
     * Megaphone: one box. Speaker: two crossed boxes, which leaves the corners
     * cut by {@link #CONE_CHAMFER}.
     */
    private static void voiceGlow(VertexConsumer vc, PoseStack ps, float[] px, float level, boolean megaphone) {
        // Alpha peaks at 0xA0, which is 160 at level 1, so the glow stays translucent even at full
        // voice.
        int argb = argb(VOICE_WARM, Math.round(0xA0 * level), level);
        if (megaphone) {
            box(vc, ps, px[0], px[1], px[2], px[3], px[4], px[5], argb, LightTexture.FULL_BRIGHT);
            return;
        }
        float c = CONE_CHAMFER;
        // For the speaker, x 4.2..11.8 with z 5.5..10.5, crossed with the second box's x 5.5..10.5
        // and z 4.2..11.8, gives a square with 1.3 px notches at each corner.
        box(vc, ps, px[0], px[1], px[2] + c, px[3], px[4], px[5] - c, argb, LightTexture.FULL_BRIGHT);
        box(vc, ps, px[0] + c, px[1], px[2], px[3] - c, px[4], px[5], argb, LightTexture.FULL_BRIGHT);
    }

    /** Scales the colour by the level from a 30% floor to 100%; alpha is clamped to 0..255. */
    private static int argb(int rgb, int alpha, float level) {
        // The level is clamped to 0..1 before use, so the gain g stays within 0.3..1 and no
        // channel can exceed its input. For example, level 0 keeps 30% of each channel.
        float g = 0.3f + 0.7f * Math.max(0, Math.min(1, level));
        int r = Math.round(((rgb >> 16) & 0xFF) * g);
        int gr = Math.round(((rgb >> 8) & 0xFF) * g);
        int b = Math.round((rgb & 0xFF) * g);
        // Only alpha needs clamping, since the scaled channels already fit in 0..255.
        return (Math.max(0, Math.min(255, alpha)) << 24) | (r << 16) | (gr << 8) | b;
    }

    private static void orient(PoseStack ps, Direction facing) {
        float[] rot = MountedPart.rotationDegrees(facing);
        // The rotation happens around the block centre, so the box stays inside its own block. The
        // X rotation reaches the vertices first and the Y yaw second, and a zero angle skips its
        // multiply.
        ps.translate(0.5, 0.5, 0.5);
        if (rot[0] != 0) ps.mulPose(Axis.YP.rotationDegrees(rot[0]));
        if (rot[1] != 0) ps.mulPose(Axis.XP.rotationDegrees(rot[1]));
        ps.translate(-0.5, -0.5, -0.5);
    }

    // ---- vertices -----------------------------------------------------------

    private static void box(VertexConsumer vc, PoseStack ps, float x0, float y0, float z0,
                            float x1, float y1, float z1, int argb, int light) {
        // The inputs are in pixels and are scaled to block units here; the halo offsets in lamp
        // were added before this scaling, so they are in pixels too.
        x0 *= PX; y0 *= PX; z0 *= PX; x1 *= PX; y1 *= PX; z1 *= PX;
        face(vc, ps, argb, light, Direction.SOUTH, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1);
        face(vc, ps, argb, light, Direction.NORTH, x1, y0, z0, x0, y0, z0, x0, y1, z0, x1, y1, z0);
        face(vc, ps, argb, light, Direction.WEST,  x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0);
        face(vc, ps, argb, light, Direction.EAST,  x1, y0, z1, x1, y0, z0, x1, y1, z0, x1, y1, z1);
        face(vc, ps, argb, light, Direction.UP,    x0, y1, z1, x1, y1, z1, x1, y1, z0, x0, y1, z0);
        face(vc, ps, argb, light, Direction.DOWN,  x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1);
    }

    private static void face(VertexConsumer vc, PoseStack ps, int argb, int light, Direction dir,
                             float ax, float ay, float az, float bx, float by, float bz,
                             float cx, float cy, float cz, float dx, float dy, float dz) {
        PoseStack.Pose m = ps.last();
        // The unsigned shift keeps alpha correct when its top bit is set, which makes the packed
        // int negative.
        int a = (argb >>> 24) & 0xFF, r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF;
        // The four corners take UVs (0,1), (1,1), (1,0), (0,0), and the normal is the face
        // direction transformed by the current pose.
        vc.addVertex(m, ax, ay, az).setColor(r, g, b, a).setUv(0, 1)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                .setNormal(m, dir.getStepX(), dir.getStepY(), dir.getStepZ());
        vc.addVertex(m, bx, by, bz).setColor(r, g, b, a).setUv(1, 1)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                .setNormal(m, dir.getStepX(), dir.getStepY(), dir.getStepZ());
        vc.addVertex(m, cx, cy, cz).setColor(r, g, b, a).setUv(1, 0)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                .setNormal(m, dir.getStepX(), dir.getStepY(), dir.getStepZ());
        vc.addVertex(m, dx, dy, dz).setColor(r, g, b, a).setUv(0, 0)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                .setNormal(m, dir.getStepX(), dir.getStepY(), dir.getStepZ());
    }

    // ---- culling ------------------------------------------------------------
    // The render box covers all linked cable spans.
    @Override
    public AABB getRenderBoundingBox(PaSpeakerBE be) {
        // The wire bounds from PowerConnectorRenderer are padded by a quarter block on every side,
        // which keeps cable spans from being culled at the edges.
        return PowerConnectorRenderer.wireBounds(be.getBlockPos(), be.links()).inflate(0.25);
    }

    @Override
    public boolean shouldRenderOffScreen(PaSpeakerBE be) {
        // Returning true keeps the renderer running when the block itself is outside the view,
        // since its cables may still be visible.
        return true;
    }

    /** View distance extended by the configured wire range. */
    @Override
    public int getViewDistance() {
        // The base distance of 64 is extended by the wire range and then passed through the
        // configured cap.
        return ModConfiguration.cappedViewDistance(64 + PowerConnectorBE.wireRange());
    }

    // ---- the cable ----------------------------------------------------------
    // Each cable runs from the block centre to the linked block's attach point.

    private static void renderWires(PaSpeakerBE be, PoseStack ps, MultiBufferSource buf, int light) {
        // With no links, no wire buffer is requested at all.
        if (be.links().isEmpty()) return;
        BlockPos pos = be.getBlockPos();
        VertexConsumer vc = PowerConnectorRenderer.wireBuffer(buf);
        // The matrix is taken before orient runs, so cable coordinates are relative to the block
        // corner with no facing rotation.
        Matrix4f mat = ps.last().pose();
        for (BlockPos link : be.links()) {
            // Spans that drawsSpan rejects are skipped entirely.
            if (!PowerConnectorRenderer.drawsSpan(be.getLevel(), pos, link)) continue;
            Vec3 attach = PowerConnectorRenderer.attachPoint(be.getLevel(), link, pos);
            // Each cable starts at the block centre (0.5, 0.5, 0.5). It ends at the link's offset
            // from this block plus the attach point, so a link one block east with attach (0.5,
            // 0.2, 0.5) ends at (1.5, 0.2, 0.5).
            PowerConnectorRenderer.drawCable(vc, mat, be.getLevel(), pos, link, 0.5f, 0.5f, 0.5f,
                    (float) (link.getX() - pos.getX() + attach.x),
                    (float) (link.getY() - pos.getY() + attach.y),
                    (float) (link.getZ() - pos.getZ() + attach.z),
                    light, be.tierOf(link));
        }
    }
}
