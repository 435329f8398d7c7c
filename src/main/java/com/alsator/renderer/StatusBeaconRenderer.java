/*
 * Draws one segment of a status tower light each frame from its block entity's SignalPattern and
 * colour. render first advances per-position animation state (frame step and smoothed colour),
 * then eases the brightness toward the pattern's value. It draws each lens wall of
 * BeaconGeometry.OUTLINE with the pattern sampled at that wall's bearing, adds up to two
 * translucent halo shells while lit, and adds a crossed vane on capped segments. The static ANIMS
 * map is shared by every fixture this renderer draws and is pruned only once it holds 256 entries.
 * Geometry is worked out in voxels and scaled by PX before vertices are emitted.
 */
package com.alsator.renderer;

import com.alsator.block.StatusTowerLightBlock;
import com.alsator.blockentity.SignalPattern;
import com.alsator.blockentity.StatusTowerLightBE;
import com.alsator.client.AnimationClock;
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
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Renders one segment of a status tower light: the lens walls, a halo around lit segments and,
 * on capped segments, the mirror vane.
 */
@OnlyIn(Dist.CLIENT)
public class StatusBeaconRenderer implements BlockEntityRenderer<StatusTowerLightBE> {

    private static final ResourceLocation LENS = ResourceLocation.fromNamespaceAndPath("create_stats", "textures/block/beacon_lens.png");
    private static final ResourceLocation MIRROR = ResourceLocation.fromNamespaceAndPath("create_stats", "textures/block/beacon_mirror.png");
    private static final ResourceLocation HALO = ResourceLocation.fromNamespaceAndPath("create_stats", "textures/block/lamp_halo.png");

    /** Block-units per voxel. */
    private static final float PX = 0.0625f;
    /** The fixture's optical centre XZ. */
    private static final float CX = 8, CZ = 8;
    /** Brightness at or below which a face is treated as dead. */
    private static final float DARK = 0.02f;
    /** Halo size multipliers, inner and outer shell. */
    private static final float[] HALO_SCALE = {1.10f, 1.30f};
    /**
     * Base opacity per shell, multiplied by the level squared in halo.
     */
    private static final float[] HALO_ALPHA = {0.40f, 0.16f};
    /**
     * Opaque ARGB colour used for any wall at or below DARK.
     */
    private static final int DEAD_GLASS = 0xFF2A2E34;
    /** Brightness/colour settling time in seconds. */
    private static final double SETTLE = 0.09;

    /** Per-fixture animation state, keyed by block position. */
    private static final Map<BlockPos, Anim> ANIMS = new HashMap<>();

    /**
     * level is the smoothed brightness, and r, g, b are the smoothed colour as floats in 0..255.
     * dt is the last frame step in seconds, lastNanos is the time it was measured from, and
     * lastAccess is what cleanup compares against. seeded stays false until the first frame copies
     * the colour directly.
     */
    private static final class Anim {
        float level, r, g, b;
        boolean seeded;
        long lastNanos;
        long lastAccess;
        double dt;
    }

    public StatusBeaconRenderer(BlockEntityRendererProvider.Context ctx) {}

    @Override
    public void render(StatusTowerLightBE be, float partialTick, PoseStack pose, MultiBufferSource buffer, int packedLight, int packedOverlay) {
        BlockState state = be.getBlockState();
        if (!state.hasProperty(StatusTowerLightBlock.SEGMENT)) return;
        StatusTowerLightBlock.Segment segment = state.getValue(StatusTowerLightBlock.SEGMENT);
        // extent[0] and extent[1] become the lower and upper wall heights in voxels. A segment
        // with no span draws nothing.
        float[] extent = BeaconGeometry.span(segment.getSerializedName());
        if (extent == null) return;

        SignalPattern pattern = be.lensPattern();
        int colour = be.lensColour();
        // The clock value is divided by 20 before sampling, and with no level the time stays 0.
        double time = be.getLevel() == null ? 0 : AnimationClock.time(be.getLevel(), partialTick) / 20.0;
        double jitter = jitterOf(be.getBlockPos());
        // Must run before approach, which reads the anim.dt set here.
        Anim anim = advance(be.getBlockPos(), colour);
        // The fixture-wide level samples bearing 0. At dt ≈ 0.0167 the rate is 0.0167 / 0.09 ≈
        // 0.185, so the level closes about 18% of the gap per frame.
        float supplyLevel = (float) pattern.brightness(time, 0, jitter);
        anim.level = approach(anim.level, supplyLevel, anim.dt / SETTLE);
        float level = anim.level;

        // Each wall samples the pattern at its own bearing around the fixture centre.
        VertexConsumer glass = buffer.getBuffer(RenderType.entityCutoutNoCull(LENS));
        // All walls share one light value raised by the smoothed level, while each wall's colour
        // follows its own unsmoothed sample.
        int faceLight = blend(packedLight, level);
        for (int i = 0; i < BeaconGeometry.OUTLINE.length; i++) {
            float[] a = BeaconGeometry.OUTLINE[i];
            // The modulo pairs the last outline point with the first, closing the ring.
            float[] b = BeaconGeometry.OUTLINE[(i + 1) % BeaconGeometry.OUTLINE.length];
            float wallLevel = (float) pattern.brightness(time, bearingOf(a, b), jitter);
            wall(glass, pose, a, b, extent[0], extent[1], mix(anim, colour, wallLevel), faceLight);
        }
        // The halo depends on the smoothed level, so it fades in and out over the settling time
        // rather than per wall.
        if (level > DARK) halo(buffer, pose, extent, mix(anim, colour, level), level);

        if (segment.hasCap()) vane(buffer, pose, be, time, colour, level, packedLight);

        // Runs on every render call but returns at once while the map is small.
        cleanup();
    }

    /** Dead glass when dark, otherwise the animated colour dimmed by the level. */
    private static int mix(Anim anim, int hex, float level) {
        // At level 0.5 warmth is 0.22 + 0.39 = 0.61, so a smoothed red of 200 becomes 122. Levels
        // above 1 count as 1, so the colour never exceeds its smoothed value.
        if (level <= DARK) return DEAD_GLASS;
        float intensity = Math.min(1f, level);
        float warmth = 0.22f + 0.78f * intensity;
        int r = Math.round(anim.r * warmth), g = Math.round(anim.g * warmth), b = Math.round(anim.b * warmth);
        return 0xFF000000 | (clamp(r) << 16) | (clamp(g) << 8) | clamp(b);
    }

    private static int clamp(int v) { return Math.max(0, Math.min(255, v)); }

    /**
     * On a position's first frame dt is 1.0, so approach's rate (1 / 0.09, clamped to 1) jumps
     * straight to the target and the colour is copied. Afterwards dt stays in [0, 0.08], giving a
     * colour step of at most 0.08 / 0.09 ≈ 0.89.
     */
    private static Anim advance(BlockPos pos, int rgb) {
        long now = System.nanoTime();
        // immutable() keeps the map key from changing if the caller's position object is mutated
        // later.
        Anim anim = ANIMS.computeIfAbsent(pos.immutable(), p -> new Anim());
        // The frame step is clamped so a stall never causes a jump.
        anim.dt = anim.seeded
                ? Math.max(0, Math.min(0.08, (now - anim.lastNanos) / 1_000_000_000.0))
                : 1.0;
        anim.lastNanos = now;
        anim.lastAccess = now;
        float r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        if (!anim.seeded) {
            anim.r = r;
            anim.g = g;
            anim.b = b;
            anim.seeded = true;
        } else {
            float step = (float) Math.min(1, anim.dt / SETTLE);
            anim.r += (r - anim.r) * step;
            anim.g += (g - anim.g) * step;
            anim.b += (b - anim.b) * step;
        }
        return anim;
    }

    /** Approach toward a target by at most {@code rate} of the gap; overshooting is impossible, so a change can only settle. */
    private static float approach(float value, float target, double rate) {
        return value + (target - value) * (float) Math.max(0, Math.min(1, rate));
    }

    private static int blend(int packedLight, float level) {
        int block = LightTexture.block(packedLight);
        int sky = LightTexture.sky(packedLight);
        // Sky light is kept and block light is raised to at least 15 × level. For example, level
        // 0.6 lifts block light to 9, while a brighter world value is kept.
        return LightTexture.pack(Math.max(block, Math.round(15 * level)), sky);
    }

    private static double jitterOf(BlockPos pos) {
        // Position (1, 2, 3) gives 31 + 34 + 21 = 86, so 0.086 × 4 = 0.344. floorMod keeps
        // negative sums in [0, 1000), so the result stays in [0, 4).
        return (Math.floorMod(pos.getX() * 31 + pos.getY() * 17 + pos.getZ() * 7, 1000) / 1000.0) * 4.0;
    }

    /** Bearing of a wall's midpoint around the fixture centre. */
    private static double bearingOf(float[] a, float[] b) {
        // atan2(dx, -dz) about voxel centre (8, 8). A midpoint toward -Z gives 0, toward +X gives
        // π/2 and toward -X gives -π/2.
        return Math.atan2((a[0] + b[0]) * 0.5f - CX, -((a[1] + b[1]) * 0.5f - CZ));
    }

    /**
     * Emits one vertical wall between two outline points, spanning the given bottom and top heights,
     * wound so that its front faces away from the fixture centre.
     */
    private static void wall(VertexConsumer vc, PoseStack pose, float[] a, float[] b, float centreX, float centreY, int color, int light) {
        float ax = a[0] * PX, az = a[1] * PX, bx = b[0] * PX, bz = b[1] * PX;
        float cx = centreX * PX, cz = centreY * PX;
        // The normal is the unit vector from the centre to the wall midpoint. The 1e-4 floor
        // avoids division by zero when a midpoint lies on the centre.
        float midX = (a[0] + b[0]) * 0.5f - CX, midZ = (a[1] + b[1]) * 0.5f - CZ, mid = (float) Math.max(1e-4, Math.sqrt(midX * midX + midZ * midZ));
        float sx = b[0] - a[0], sz = b[1] - a[1];
        // The sign of this cross product tells which way a-to-b runs around the centre. When it is
        // negative the endpoints swap, so the quad's front faces outward.
        float outward = sz * midX - sx * midZ;
        boolean flip = outward < 0;
        float firstX = flip ? bx : ax, firstZ = flip ? bz : az, finalX = flip ? ax : bx, finalZ = flip ? az : bz;
        // Vertex order is first bottom, final bottom, final top, first top, with centreX as the
        // bottom height and centreY as the top.
        quad(vc, pose, color, light, midX / mid, 0, midZ / mid, firstX, cx, firstZ, finalX, cx, finalZ, finalX, cz, finalZ, firstX, cz, firstZ);
    }

    /** Translucent emissive glow shells around the lens, fading with the level. */
    private static void halo(MultiBufferSource buffer, PoseStack pose, float[] extent, int color, float level) {
        VertexConsumer vc = buffer.getBuffer(RenderType.entityTranslucentEmissive(HALO));
        for (int shell = 0; shell < HALO_SCALE.length; shell++) {
            // At level 1 the shells get alphas 102 and 41. At level 0.3 they get 9 and 4, and
            // shells at 2 or less are skipped.
            int alpha = Math.round(255 * HALO_ALPHA[shell] * level * level);
            if (alpha <= 2) continue;
            int argb = (alpha << 24) | (color & 0xFFFFFF);
            // The inner shell grows 0.34 voxels down and up and the outer one 1.02, so the shells
            // also reach past the segment's height.
            float scale = HALO_SCALE[shell], protruding = (scale - 1) * 3.4f;
            for (int i = 0; i < BeaconGeometry.OUTLINE.length; i++) {
                // 0x00F000F0 packs full block and sky light, so the halo ignores world lighting.
                wall(vc, pose, scale(BeaconGeometry.OUTLINE[i], scale), scale(BeaconGeometry.OUTLINE[(i + 1) % BeaconGeometry.OUTLINE.length], scale), extent[0] - protruding, extent[1] + protruding, argb, 0x00F000F0);
            }
        }
    }

    private static float[] scale(float[] p, float scale) {
        // Scales a point about the fixture centre, so (12, 8) at 1.3 becomes (13.2, 8).
        return new float[] { CX + (p[0] - CX) * scale, CZ + (p[1] - CZ) * scale };
    }

    /** The mirror vane: a cross of two blades above the cap, spinning when the pattern asks for it. */
    private static void vane(MultiBufferSource buffer, PoseStack pose, StatusTowerLightBE be, double time, int color, float level, int light) {
        VertexConsumer vc = buffer.getBuffer(RenderType.entityCutoutNoCull(MIRROR));
        // When the pattern spins the vane, the angle grows by 324° per unit of time. Otherwise it
        // rests at 26°.
        float rotation = be.lensPattern().spinsVane() ? (float) (time * 0.9 * 360.0) : 26f;
        // Lit vanes are tinted partially toward the lens colour.
        int faceColour = level <= DARK
                ? 0xFF6A7078
                : 0xFF000000
                | (lerpChannel((color >> 16) & 0xFF) << 16)
                | (lerpChannel((color >> 8) & 0xFF) << 8)
                | lerpChannel(color & 0xFF);
        // The vane raises block light by only three quarters of the lens level.
        int faceLight = blend(light, level * 0.75f);
        pose.pushPose();
        // Rotation is about the block's vertical centre line.
        pose.translate(0.5f, 0, 0.5f);
        pose.mulPose(Axis.YP.rotationDegrees(rotation));
        pose.translate(-0.5f, 0, -0.5f);
        blade(vc, pose, faceColour, faceLight, false);
        blade(vc, pose, faceColour, faceLight, true);
        pose.popPose();
    }

    private static void blade(VertexConsumer vc, PoseStack pose, int color, int light, boolean northSouth) {
        // Each blade is 5 by 0.7 voxels and spans heights 12.9 to 14.5. The second call swaps the
        // axes to form the cross.
        float halfX = northSouth ? 0.35f : 2.5f, halfZ = northSouth ? 2.5f : 0.35f;
        box(vc, pose, CX - halfX, 12.9f, CZ - halfZ, CX + halfX, 14.5f, CZ + halfZ, color, light);
    }

    /** Lift a channel toward a lighter tone. */
    private static int lerpChannel(int c) {
        // 0 maps to 60 and 255 to 218, so lit vane channels stay between these.
        return Math.min(255, Math.round(60 + c * 0.62f));
    }

    /** An all-faces box given in voxel coordinates, used by the vane blades. */
    private static void box(VertexConsumer vc, PoseStack pose, float x1, float y1, float z1, float x2, float y2, float z2, int color, int light) {
        // Converts all corners to block units before emitting the six faces.
        x1 *= PX; y1 *= PX; z1 *= PX; x2 *= PX; y2 *= PX; z2 *= PX;
        quad(vc, pose, color, light, 0, 0, 1, x1, y1, z2, x2, y1, z2, x2, y2, z2, x1, y2, z2);
        quad(vc, pose, color, light, 0, 0, -1, x2, y1, z1, x1, y1, z1, x1, y2, z1, x2, y2, z1);
        quad(vc, pose, color, light, -1, 0, 0, x1, y1, z1, x1, y1, z2, x1, y2, z2, x1, y2, z1);
        quad(vc, pose, color, light, 1, 0, 0, x2, y1, z2, x2, y1, z1, x2, y2, z1, x2, y2, z2);
        quad(vc, pose, color, light, 0, 1, 0, x1, y2, z2, x2, y2, z2, x2, y2, z1, x1, y2, z1);
        quad(vc, pose, color, light, 0, -1, 0, x1, y1, z1, x2, y1, z1, x2, y1, z2, x1, y1, z2);
    }

    private static void quad(VertexConsumer vc, PoseStack pose, int colour, int light, float nx, float ny, float nz, float ax, float ay, float az, float bx, float by, float bz, float cx, float cy, float cz, float dx, float dy, float dz) {
        PoseStack.Pose last = pose.last();
        // >>> reads alpha from the top byte. Walls and the vane pass 0xFF, while halos pass their
        // computed alpha.
        int alpha = (colour >>> 24) & 0xFF, r = (colour >> 16) & 0xFF, g = (colour >> 8) & 0xFF, b = colour & 0xFF;
        float[][] p = {{ax, ay, az}, {bx, by, bz}, {cx, cy, cz}, {dx, dy, dz}};
        // Every quad maps the whole texture, starting at (0, 1) on the first vertex.
        float[][] uv = {{0, 1}, {1, 1}, {1, 0}, {0, 0}};
        for (int i = 0; i < 4; i++) {
            vc.addVertex(last, p[i][0], p[i][1], p[i][2]).setColor(r, g, b, alpha)
                    .setUv(uv[i][0], uv[i][1]).setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light).setNormal(last, nx, ny, nz);
        }
    }

    /** Once the map grows large, drops animation state not used for 30 seconds. */
    private static void cleanup() {
        // Below 256 entries nothing is removed. At or above it, any entry not rendered for more
        // than 30 seconds is dropped.
        if (ANIMS.size() < 256) return;
        long now = System.nanoTime();
        ANIMS.entrySet().removeIf(entry -> now - entry.getValue().lastAccess > 30_000_000_000L);
    }

    @Override
    public AABB getRenderBoundingBox(StatusTowerLightBE be) {
        // One block grown by 0.3 on each side, 1.6 blocks across.
        return new AABB(be.getBlockPos()).inflate(0.3);
    }
}
