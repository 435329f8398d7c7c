/*
 * Draws a lamp's glass diffuser and a two-layer glow around it, with a brightness that follows a
 * time-based switch-on or switch-off curve for each lamp family. For every frame, render advances
 * a per-position animation record, turns its phase into an intensity and scales that by the
 * block's dim fraction. It then uses the intensity to tint the glass, raise the block light and
 * fade the halo. The shape comes from LampGlow boxes, given in pixels in the lamp's local frame,
 * and orient rotates that frame to the block's facing and spin.
 */
package com.alsator.renderer;

import com.alsator.block.LampBlock;
import com.alsator.block.MountedPart;
import com.alsator.blockentity.LampBE;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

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
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Renders a lamp's diffuser and halo, animating each lamp family's switch-on and
 * switch-off procedurally. Animation state is kept per block position and advanced
 * by render time.
 */
@OnlyIn(Dist.CLIENT)
public class LampRenderer implements BlockEntityRenderer<LampBE> {
    private static final ResourceLocation DIFFUSER =
            ResourceLocation.fromNamespaceAndPath("create_stats", "textures/block/lamp_diffuser_on.png");
    private static final ResourceLocation HALO =
            ResourceLocation.fromNamespaceAndPath("create_stats", "textures/block/lamp_halo.png");
    /**
     * Box coordinates are in pixels, so PX turns them into block units. At or below DARK a lamp
     * counts as off. SEAT grows each diffuser box by 0.06 px on every side.
     */
    private static final float PX = 1 / 16f, DARK = 0.02f, SEAT = 0.060f;
    /**
     * Each index is one halo shell: the pixels it extends past the glow boxes, and its peak alpha
     * at full intensity.
     */
    private static final float[] HALO_INFLATE = {0.35f, 0.95f}, HALO_ALPHA = {0.42f, 0.18f};
    private static final float OFF_MIX = 0.42f;
    /**
     * Curve lengths are in seconds of phase. PHASE_MAX stops phase growing without bound, and it
     * is longer than the slowest curve, HID_STRIKE.
     */
    private static final double INCANDESCENT_RISE = 0.30, INCANDESCENT_FALL = 0.90,
            FLUORESCENT_STRIKE = 0.95, FLUORESCENT_FALL = 0.10, HID_STRIKE = 2.60,
            LED_SNAP = 0.05, PHASE_MAX = 4.0;
    /**
     * Static, so it is shared by every lamp renderer. Entries are keyed by immutable position and
     * are removed only by cleanup.
     */
    private static final Map<BlockPos, Anim> ANIMS = new HashMap<>();

    /**
     * phase is the seconds since lit last changed, lastNanos is used to get the frame delta, and
     * lastAccess is used for eviction.
     */
    private static final class Anim {
        float phase;
        boolean lit;
        long lastNanos;
        long lastAccess;
    }

    public LampRenderer(BlockEntityRendererProvider.Context ignored) {
    }

    @Override
    public void render(LampBE be, float partialTicks, PoseStack pose, MultiBufferSource buffers,
                       int light, int overlay) {
        BlockState state = be.getBlockState();
        if (!(state.getBlock() instanceof LampBlock)) return;
        LampGlow.Glow glow = LampGlow.of(state.getBlock());
        if (glow == null) return; // no glow shape: nothing to draw
        Anim anim = advance(be, state.getValue(LampBlock.LIT));
        // advance must run before intensity, because it updates both phase and lit for this frame.
        float intensity = intensity(glow.family(), anim) * LampBlock.dimFraction(state);
        int color = state.getValue(LampBlock.COLOR).getTextureDiffuseColor();

        pose.pushPose();
        orient(pose, state.getValue(LampBlock.FACING), LampBlock.spin(state));
        int material = glassColour(color, glow.family(), intensity);
        int packedLight = blend(light, intensity);
        VertexConsumer lens = buffers.getBuffer(RenderType.entityCutoutNoCull(DIFFUSER));
        for (LampGlow.Box b : glow.boxes()) {
            // SEAT puts the glass just outside each glow box, so a box from 4 to 12 px is drawn
            // from 3.94 to 12.06 px.
            box(lens, pose, b.u0() - SEAT, b.h0() - SEAT, b.v0() - SEAT,
                    b.u1() + SEAT, b.h1() + SEAT, b.v1() + SEAT, material, packedLight);
        }
        if (intensity > DARK) halo(buffers, pose, glow, color, glow.family(), intensity);
        pose.popPose();
    }

    private static Anim advance(LampBE be, boolean lit) {
        long now = System.nanoTime();
        // A lamp seen for the first time starts one second into its current state, so a lamp that
        // is already lit does not replay its switch-on from zero.
        Anim anim = ANIMS.computeIfAbsent(be.getBlockPos().immutable(), p -> {
            Anim a = new Anim();
            a.lit = lit;
            a.phase = 1;
            a.lastNanos = now;
            return a;
        });
        // Clamp the frame delta so a hitch doesn't jump the animation phase.
        double dt = Math.max(0, Math.min(0.080, (now - anim.lastNanos) / 1.0e9));
        anim.lastNanos = now;
        anim.lastAccess = now;
        // Any change restarts phase at 0, even part way through a transition, so the new curve
        // starts from its own beginning.
        if (lit != anim.lit) {
            anim.lit = lit;
            anim.phase = 0;
        }
        // With a 16 ms frame and phase 0.30, phase becomes 0.316, and it never goes above 4.0.
        anim.phase = (float) Math.min(PHASE_MAX, anim.phase + dt);
        // This runs on every call, but cleanup returns early until the map holds 256 entries.
        cleanup(now);
        return anim;
    }

    private static float intensity(LampGlow.Family family, Anim a) {
        double p = a.phase;
        if (!a.lit) {
            return (float) switch (family) {
                // With p = 0.45, 1 − 0.45/0.9 = 0.5, and 0.5^2.4 ≈ 0.19 brightness. It reaches 0
                // at p = 0.9.
                case INCANDESCENT -> Math.pow(Math.max(0, 1 - p / INCANDESCENT_FALL), 2.4);
                case FLUORESCENT -> Math.max(0, 1 - p / FLUORESCENT_FALL);
                // HID drops from full to zero in 20 ms, a much faster fade than the incandescent
                // curve.
                case HID -> p < 0.02 ? 1 - p / 0.02 : 0;
                case LED -> Math.max(0, 1 - p / LED_SNAP);
            };
        }
        return switch (family) {
            // This is an ease-out curve. At p = 0.15 it gives 1 − 0.5^2.2 ≈ 0.78, and from p =
            // 0.30 on it stays at 1.
            case INCANDESCENT -> (float) (1 - Math.pow(1 - Math.min(1, p / INCANDESCENT_RISE), 2.2));
            // After the steps, brightness rises linearly from 0.55 at p = 0.52 to 1 at p = 0.95. A
            // ±2.5% sine ripple is applied to it, and the result is capped at 1.
            case FLUORESCENT -> p < 0.06 ? 0F
                    // Flicker a few times, then ramp up to full with a small ripple.
                    : p < 0.13 ? 0.85F
                    : p < 0.30 ? 0.04F
                    : p < 0.40 ? 0.92F
                    : p < 0.52 ? 0.10F
                    : (float) Math.min(1, (0.55 + 0.45 * Math.min(1, (p - 0.52) / (FLUORESCENT_STRIKE - 0.52)))
                            * (1 - 0.025 * Math.sin(p * 41.0)));
            // A smoothstep over 2.6 s lifts brightness from a floor of 0.10. The unstable term
            // makes it flicker by up to 34% early on, and it reaches zero once u ≥ 1/2.4, which is
            // about p ≈ 1.08 s.
            case HID -> {
                double u = Math.min(1, p / HID_STRIKE);
                double smooth = u * u * (3 - 2 * u);
                double unstable = Math.max(0, 1 - u * 2.4) * 0.34 * Math.abs(Math.sin(p * 23.0));
                yield (float) Math.max(0, Math.min(1, (0.10 + 0.90 * smooth) * (1 - unstable)));
            }
            // LED rises linearly to full in 50 ms.
            case LED -> (float) Math.min(1, p / LED_SNAP);
        };
    }

    private static int glassColour(int source, LampGlow.Family family, float intensity) {
        if (intensity <= DARK) {
            // An unlit lamp shows grey glass shifted 42% toward the dye. For example, a red
            // channel of 200 gives 110 + 90·0.42 ≈ 148.
            return 0xFF000000 | lerp(110, (source >> 16) & 0xFF, OFF_MIX) << 16
                    | lerp(114, (source >> 8) & 0xFF, OFF_MIX) << 8
                    | lerp(118, source & 0xFF, OFF_MIX);
        }
        int r = (source >> 16) & 0xFF, g = (source >> 8) & 0xFF, b = source & 0xFF;
        // As intensity falls, incandescent glass is pulled toward a warm orange and HID glass
        // toward a cyan-green. The other families keep the dye colour.
        float cool = 1 - intensity;
        if (family == LampGlow.Family.INCANDESCENT) {
            r = lerp(r, 255, cool * 0.30F);
            g = lerp(g, 146, cool * 0.55F);
            b = lerp(b, 48, cool * 0.75F);
        } else if (family == LampGlow.Family.HID) {
            r = lerp(r, 116, cool * 0.72F);
            g = lerp(g, 230, cool * 0.45F);
            b = lerp(b, 210, cool * 0.55F);
        }
        // Scale brightness with intensity, keeping a dim floor.
        float scale = 0.24F + 0.76F * intensity;
        // At intensity 0.5 the scale is 0.62, so a channel of 200 becomes 124.
        return 0xFF000000 | Math.round(r * scale) << 16
                | Math.round(g * scale) << 8 | Math.round(b * scale);
    }

    /**
     * The packed light is split into its block and sky parts so that only the block part is
     * raised.
     */
    private static int blend(int light, float intensity) {
        int block = LightTexture.block(light);
        int sky = LightTexture.sky(light);
        // Raise block light to match the lamp's intensity; sky light is kept.
        return LightTexture.pack(Math.max(block, Math.round(15 * intensity)), sky);
    }

    /**
     * The third argument is the blend factor. Both the factor and the result are clamped, so
     * results stay within 0–255.
     */
    private static int lerp(int off, int lit, float intensity) {
        float f = Math.max(0, Math.min(1, intensity));
        return Math.max(0, Math.min(255, Math.round(off + (lit - off) * f)));
    }

    private static void halo(MultiBufferSource buffers, PoseStack pose, LampGlow.Glow glow,
                             int source, LampGlow.Family family, float intensity) {
        // An emissive translucent layer lets the halo blend over the scene.
        VertexConsumer consumer = buffers.getBuffer(RenderType.entityTranslucentEmissive(HALO));
        int colour = glassColour(source, family, intensity);
        for (int i = 0; i < HALO_INFLATE.length; i++) {
            float inflate = HALO_INFLATE[i];
            // Alpha goes with the square of intensity. At full intensity the shells get 107 and
            // 46. At 0.1 the inner shell gets 1 and is skipped.
            int alpha = Math.round(255 * HALO_ALPHA[i] * intensity * intensity);
            if (alpha <= 2) continue;
            // The halo reuses the glass colour but replaces its opaque alpha with the shell's
            // alpha.
            int argb = (alpha << 24) | (colour & 0xFFFFFF);
            // The halo is always drawn at packed light 0x00F000F0, ignoring the world light passed
            // to render.
            for (LampGlow.Box b : glow.boxes()) {
                // The bottom is inflated no further than the base plane (h = 0).
                box(consumer, pose, b.u0() - inflate, b.h0() - Math.min(inflate, b.h0()),
                        b.v0() - inflate, b.u1() + inflate, b.h1() + inflate, b.v1() + inflate,
                        argb, 0x00F000F0);
            }
        }
    }

    /**
     * All rotations pivot on the block centre, so the translate pair keeps the lamp inside its own
     * block space.
     */
    private static void orient(PoseStack pose, Direction facing, int spin) {
        float[] rotation = MountedPart.rotationDegrees(facing);
        pose.translate(0.5, 0.5, 0.5);
        if (rotation[0] != 0) pose.mulPose(Axis.YP.rotationDegrees(rotation[0]));
        if (rotation[1] != 0) pose.mulPose(Axis.XP.rotationDegrees(rotation[1]));
        float angle = MountedPart.spinDegrees(spin);
        if (angle != 0) pose.mulPose(Axis.YP.rotationDegrees(angle));
        pose.translate(-0.5, -0.5, -0.5);
    }

    /**
     * Takes a box in pixels, scales it to block units and emits all six faces. Each face's
     * vertices are ordered to match its outward normal.
     */
    private static void box(VertexConsumer b, PoseStack pose, float u0, float h0, float v0,
                            float u1, float h1, float v1, int color, int light) {
        float x0 = u0 * PX, y0 = h0 * PX, z0 = v0 * PX;
        float x1 = u1 * PX, y1 = h1 * PX, z1 = v1 * PX;
        face(b, pose, color, light, Direction.SOUTH, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1);
        face(b, pose, color, light, Direction.NORTH, x1, y0, z0, x0, y0, z0, x0, y1, z0, x1, y1, z0);
        face(b, pose, color, light, Direction.WEST, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0);
        face(b, pose, color, light, Direction.EAST, x1, y0, z1, x1, y0, z0, x1, y1, z0, x1, y1, z1);
        face(b, pose, color, light, Direction.UP, x0, y1, z1, x1, y1, z1, x1, y1, z0, x0, y1, z0);
        face(b, pose, color, light, Direction.DOWN, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1);
    }

    private static void face(VertexConsumer b, PoseStack pose, int color, int light,
                             Direction normal, float ax, float ay, float az, float bx, float by,
                             float bz, float cx, float cy, float cz, float dx, float dy, float dz) {
        PoseStack.Pose p = pose.last();
        // Alpha uses an unsigned shift, so a high alpha byte is not sign-extended. Channels go to
        // setColor in RGBA order.
        int a = color >>> 24 & 255, r = color >> 16 & 255, g = color >> 8 & 255, c = color & 255;
        float[][] v = {{ax, ay, az}, {bx, by, bz}, {cx, cy, cz}, {dx, dy, dz}};
        // Every face maps the whole texture, corner to corner.
        float[][] t = {{0, 1}, {1, 1}, {1, 0}, {0, 0}};
        for (int i = 0; i < 4; i++) {
            b.addVertex(p, v[i][0], v[i][1], v[i][2]).setColor(r, g, c, a)
                    .setUv(t[i][0], t[i][1]).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                    .setNormal(p, normal.getStepX(), normal.getStepY(), normal.getStepZ());
        }
    }

    /**
     * The scan starts only once the map reaches 256 entries. It then removes positions that have
     * not been rendered for more than 30 s.
     */
    private static void cleanup(long now) {
        if (ANIMS.size() < 256) return;
        var it = ANIMS.entrySet().iterator();
        while (it.hasNext()) if (now - it.next().getValue().lastAccess > 30_000_000_000L) it.remove();
    }

    @Override
    public AABB getRenderBoundingBox(LampBE be) {
        // The quarter-block margin covers the halo and diffuser, which extend slightly past the
        // glow boxes.
        return new AABB(be.getBlockPos()).inflate(0.25);
    }
}
