/*
 * Renders an animated smelter inside its block space. Shutter leaves, a feeder lever, a dial
 * needle and fan blades are drawn as partial models, along with the item moving through the bore,
 * the output items, and glowing coloured quads and halos. render reads this frame's animation
 * values from the block entity and pushes one pose. It then rotates that pose to the block's
 * facing, and every part is positioned in the same north-facing local frame before the pose is
 * popped. All geometry constants are in pixels (1/16 block) and become block units through PX when
 * used. Emissive quads depend on coil glow, starvation, needle position and shutter opening, so
 * these values set both what is visible and how bright it is.
 */
package com.alsator.renderer;

import com.alsator.block.InductionSmelterBlock;
import com.alsator.blockentity.InductionSmelterBE;
import com.alsator.client.ModPartialModels;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import net.createmod.catnip.render.CachedBuffers;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Matrix4f;

/**
 * Client-only renderer. Apart from the item renderer it holds nothing between frames, so every
 * value comes fresh from the block entity.
 */
@OnlyIn(Dist.CLIENT)
public class InductionSmelterRenderer implements BlockEntityRenderer<InductionSmelterBE> {

    /**
     * Factor from pixels to block units, e.g. MOUTH_X1 11 px × PX = 0.6875 of a block.
     */
    private static final float PX = 1f / 16f;

    // Texture for the soft emissive halo quads.
    private static final ResourceLocation HALO = ResourceLocation.fromNamespaceAndPath(
            "create_stats", "textures/block/lamp_halo.png");

    // === GEOMETRY CONSTANTS (in px) ===
    private static final float MOUTH_Y0 = 5f;    // floor of the bore opening
    private static final float MOUTH_Y1 = 11f;   // ceiling of the bore opening
    private static final float MOUTH_X0 = 5f;    // west wall of the bore opening
    private static final float MOUTH_X1 = 11f;   // east wall of the bore opening
    private static final float LEAF_INSET = 0.35f;  // leaf plane offset from housing face

    // Shutter leaf slide distance in px when fully open
    private static final float LEAF_SLIDE = 3.2f;
    /**
     * X 8 px is the block centre, so both leaves start together there and slide ±slide from it. Y
     * sits on the mouth floor and Z sits LEAF_INSET px in front of the face.
     */
    private static final float[] LEAF_PIVOT = {8f, MOUTH_Y0, LEAF_INSET};

    // Work plane: where the item travels through the bore.
    private static final float WORK_Y = MOUTH_Y0 + 0.35f;        // just above the floor
    private static final float WORK_Z0 = 3.2f;                   // start of travel
    private static final float WORK_Z1 = 11.4f;                  // end of travel
    private static final float OUT_Z = 2.0f;

    // Dial geometry: centre in px, half size in px, stand-off from face in px.
    private static final float[] DIAL_C = {2f, 9f};
    private static final float DIAL_HALF = 2f;
    private static final float DIAL_STAND = 0.4f;

    // Feeder lever pivot on the face.
    private static final float[] LEVER_PIVOT = {14f, 5.2f, -0.45f};

    // Fan centre in the top of the housing.
    private static final float[] FAN_CENTRE = {8f, 13.7f, 8f};

    private static final float COIL_W = 1.0f;

    // Total needle sweep in degrees.
    private static final float NEEDLE_SWEEP = 130f;
    // Lever detent angles: low / middle / high.
    private static final float[] DETENT = {-52f, 0f, 52f};

    // === PALETTE (RGB 0..1) ===
    private static final float[] COIL = {1.00f, 0.72f, 0.34f};         // hot amber
    private static final float[] COIL_CORE = {1.00f, 0.95f, 0.82f};    // near-white core
    private static final float[] SICK = {0.96f, 0.42f, 0.16f};         // starved orange
    private static final float[] WORK_HOT = {1.00f, 0.44f, 0.11f};
    private static final float[] WORK_WHITE = {1.00f, 0.83f, 0.45f};
    private static final float[] BRASS = {0.86f, 0.70f, 0.34f};

    private final ItemRenderer itemRenderer;

    public InductionSmelterRenderer(BlockEntityRendererProvider.Context ctx) {
        this.itemRenderer = ctx.getItemRenderer();
    }

    @Override
    public void render(InductionSmelterBE be, float partialTicks, PoseStack ms,
                       MultiBufferSource buffer, int light, int overlay) {
        BlockState state = be.getBlockState();
        // Returns when the state belongs to another block, before the FACING property is read.
        if (!(state.getBlock() instanceof InductionSmelterBlock)) return;

        // All four animated inputs are sampled with partialTicks, so motion between ticks is
        // smooth.
        float shutter = be.shutterOpen(partialTicks);
        float needle = be.needleAt(partialTicks);
        float glow = be.coilGlow(partialTicks);
        boolean starved = be.isStarved();

        // Raise block light with the coil glow so lit parts read in the dark.
        int blocklight = blend(light, glow * 0.8f);

        ms.pushPose();
        // Rotation comes before any part is drawn, so every offset below is written as if the
        // block faced north.
        applyFacing(ms, state.getValue(HorizontalDirectionalBlock.FACING));

        renderShutter(ms, buffer, state, blocklight, shutter);
        // The lever and fan take the raw light, not the boosted blocklight, so coil glow does not
        // brighten them.
        renderLever(ms, buffer, state, light, be.damper());
        renderNeedle(ms, buffer, state, blocklight, needle);
        renderFan(ms, buffer, state, light, be.fanSpin(partialTicks));
        renderWork(be, ms, buffer, blocklight, overlay, shutter, partialTicks);
        renderGlow(be, ms, buffer, glow, starved, needle, shutter, partialTicks);

        ms.popPose();
    }

    // ===== SHUTTER =====
    // Two leaves slide apart along X as the shutter opens.
    private void renderShutter(PoseStack ms, MultiBufferSource buffer, BlockState state,
                               int light, float shutterOpen) {
        // Fully open moves each leaf 3.2 px, so they end 6.4 px apart; half open moves each 1.6
        // px.
        float slide = LEAF_SLIDE * shutterOpen;
        // Left leaf
        ms.pushPose();
        ms.translate((LEAF_PIVOT[0] - slide) * PX, LEAF_PIVOT[1] * PX, LEAF_PIVOT[2] * PX);
        draw(ms, buffer, state, light, ModPartialModels.SMELTER_LEAF_LEFT);
        ms.popPose();
        // Right leaf
        ms.pushPose();
        ms.translate((LEAF_PIVOT[0] + slide) * PX, LEAF_PIVOT[1] * PX, LEAF_PIVOT[2] * PX);
        draw(ms, buffer, state, light, ModPartialModels.SMELTER_LEAF_RIGHT);
        ms.popPose();
    }

    // ===== FEEDER LEVER =====
    private void renderLever(PoseStack ms, MultiBufferSource buffer, BlockState state,
                             int light, int damper) {
        ms.pushPose();
        ms.translate(LEVER_PIVOT[0] * PX, LEVER_PIVOT[1] * PX, LEVER_PIVOT[2] * PX);
        // Values outside 0..2 are pinned to the nearest detent, e.g. damper 5 uses DETENT[2] =
        // 52°.
        int clamped = Mth.clamp(damper, 0, DETENT.length - 1);
        ms.mulPose(Axis.ZP.rotationDegrees(DETENT[clamped]));
        draw(ms, buffer, state, light, ModPartialModels.SMELTER_LEVER);
        ms.popPose();
    }

    // ===== DIAL NEEDLE =====
    private void renderNeedle(PoseStack ms, MultiBufferSource buffer, BlockState state,
                              int light, float needle) {
        ms.pushPose();
        // Z of -0.02625 block is 0.42 px in front of the face. That is 0.000625 further out than
        // the dial backlight, so the needle is drawn in front of it.
        ms.translate(DIAL_C[0] * PX, DIAL_C[1] * PX, -0.02625f);
        // Sweeps from +65° at needle = 0 to -65° at needle = 1.
        float angle = 65f - NEEDLE_SWEEP * needle;
        // needle 0.5 gives 0°, the middle of the sweep. The value is not clamped here, so anything
        // past 1 swings beyond -65°.
        ms.mulPose(Axis.ZP.rotationDegrees(angle));
        draw(ms, buffer, state, light, ModPartialModels.SMELTER_NEEDLE);
        ms.popPose();
    }

    // ===== FAN =====
    // Three blades spinning about the local Y axis.
    private void renderFan(PoseStack ms, MultiBufferSource buffer, BlockState state,
                           int light, float spin) {
        for (int i = 0; i < 3; i++) {
            ms.pushPose();
            ms.translate(FAN_CENTRE[0] * PX, FAN_CENTRE[1] * PX, FAN_CENTRE[2] * PX);
            // spin is in degrees, and the three blades are 120° apart, so together they cover the
            // full circle.
            ms.mulPose(Axis.YP.rotationDegrees(spin + i * 120f));
            draw(ms, buffer, state, light, ModPartialModels.SMELTER_FAN_BLADE);
            ms.popPose();
        }
    }

    // ===== WORK ITEMS =====
    // Slot 0 travels through the bore while hot, with a halo over it.
    // Slot 1 grows in at the front once the shutter is at least 30% open.
    private void renderWork(InductionSmelterBE be, PoseStack ms, MultiBufferSource buffer,
                            int light, int overlay, float shutterOpen, float partialTicks) {
        int seed = (int) be.getBlockPos().asLong();

        ItemStack ingot = be.item(0);
        // Slot 0 is only drawn while the block entity reports hot; a cold item in slot 0 is not
        // shown.
        if (!ingot.isEmpty() && be.isHot()) {
            float workTravel = be.workTravel(partialTicks);
            // Travel 0 starts at 3.2 px and 1 ends at 11.4 px; 0.5 gives 3.2 + 0.5 × 8.2 = 7.3 px.
            float zPos = Mth.lerp(workTravel, WORK_Z0, WORK_Z1);
            ms.pushPose();
            ms.translate(0.5f, WORK_Y * PX, zPos * PX);
            ms.mulPose(Axis.XP.rotationDegrees(90));
            ms.scale(0.44f, 0.44f, 0.44f);
            itemRenderer.renderStatic(ingot, ItemDisplayContext.FIXED, light, overlay,
                    ms, buffer, be.getLevel(), seed);
            ms.popPose();
            // halo brightens and whitens as the item travels
            halo(buffer, ms, 0.5f, 0.378125f, zPos * PX, 0.2625f,
                    mix(WORK_HOT, WORK_WHITE, workTravel * 0.55f),
                    0.22f + 0.46f * workTravel);
        }

        // Below 30% opening no output is drawn at all, which also makes deploy below never
        // negative.
        if (shutterOpen < 0.30f) return;
        ItemStack slag = be.item(1);
        if (slag.isEmpty()) return;
        // An opening of 0.65 gives deploy (0.65 - 0.30) / 0.70 = 0.5, so each copy is scaled to
        // 0.20.
        float deploy = (shutterOpen - 0.30f) / 0.70f;          // 0..1 over the last 70% of opening
        // 1 to 12 items show one copy, 13 to 24 show two, and 25 or more are capped at three.
        int shown = Math.min(3, 1 + (slag.getCount() - 1) / 12);
        for (int i = 0; i < shown; i++) {
            ms.pushPose();
            // Copies rise 0.42 px apart and sit 2 px (0.125 block) in from the front edge.
            ms.translate(0.5f, (WORK_Y + i * 0.42f) * PX, 0.125f);
            // The per-copy offset uses 41° here rather than the 37° used for the stacked food in
            // the other renderers, with the same 5-bit seed shift.
            ms.mulPose(Axis.YP.rotationDegrees(((seed >> (i * 5)) % 360) + i * 41f));
            ms.mulPose(Axis.XP.rotationDegrees(90));
            ms.scale(0.40f * deploy, 0.40f * deploy, 0.40f * deploy);
            itemRenderer.renderStatic(slag, ItemDisplayContext.FIXED, light, overlay,
                    ms, buffer, be.getLevel(), seed + i);
            ms.popPose();
        }
    }

    // ===== EMISSION =====
    // Coil plates and wall strips (gated by coil glow), dial backlight
    // (gated by needle position) and a halo above the block when hot and open.
    private void renderGlow(InductionSmelterBE be, PoseStack ms, MultiBufferSource buffer,
                            float coilGlow, boolean starved, float needleAt, float shutterOpen,
                            float partialTicks) {
        // One lightning-type consumer is shared by all plain coloured quads in this method. Halos
        // take their own textured, emissive buffer inside halo.
        VertexConsumer compositePlate = Buffers.live(buffer, RenderType.lightning());
        // Captured after applyFacing, so every flat and wall quad drawn through m4 is in the
        // rotated frame.
        Matrix4f m4 = ms.last().pose();
        // Client age plus partial tick gives a smooth time base for both flicker curves.
        float phase = be.clientAge() + partialTicks;
        // Near-zero glow skips all coil geometry rather than drawing invisible quads.
        if (coilGlow > 0.02f) {
            // slow, gentle shimmer when running normally
            float shimmer = 0.93f + 0.05f * Mth.sin(phase * 0.21f) + 0.02f * Mth.sin(phase * 0.53f);
            // stronger flicker when starved
            float boil = coilGlow * (starved
                    ? 0.55f + 0.30f * Mth.sin(phase * 1.7f) + 0.15f * Mth.sin(phase * 4.1f)
                    : shimmer);
            float[] plateTint = starved ? SICK : COIL;
            // coil plates at x = 4 px and x = 11 px, 1 px wide
            for (float bx : new float[]{4f, 11f}) {
                float px = bx * PX;
                float py = 0.3125f;      // 5/16 → 11/16
                float pyT = 0.6875f;
                float nx = (bx + 1) * PX;
                // plate body
                flat(compositePlate, m4, px, py, nx, pyT, -0.00125f,
                        plateTint, 0.30f + 0.62f * boil);
                // hotter, inset core
                flat(compositePlate, m4, px + 0.28f * PX, py + 0.025f,
                        nx - 0.28f * PX, pyT - 0.025f, -0.003125f,
                        mix(plateTint, COIL_CORE, boil * 0.5f), 0.22f + 0.55f * boil);
                // halo at plate centre
                halo(buffer, ms, (bx + 0.5f) * PX, 0.5f, -0.0375f, 0.25f,
                        plateTint, 0.20f * boil);

            }
            // strips just outside both side walls
            for (float bx : new float[]{-0.03f, 16.03f}) {
                wallGlow(compositePlate, m4, bx * PX, 0.3125f, 0.625f, 0.25f, 0.75f,
                        plateTint, 0.22f + 0.45f * boil);
            }
        }

        // dial backlight, just in front of the dial face
        if (needleAt > 0.02f) {
            // Covers the dial centre ±1 px (X 1 to 3 px, Y 8 to 10 px) at 0.41 px in front of the
            // face. Its colour moves up to 40% toward COIL_CORE and its alpha from 0.16 to 0.58 as
            // the needle rises.
            flat(compositePlate, m4,
                    (DIAL_C[0] - DIAL_HALF + 1) * PX, (DIAL_C[1] - DIAL_HALF + 1) * PX,
                    (DIAL_C[0] + DIAL_HALF - 1) * PX, (DIAL_C[1] + DIAL_HALF - 1) * PX,
                    -DIAL_STAND * PX - 0.000625f,
                    mix(BRASS, COIL_CORE, needleAt * 0.4f), 0.16f + 0.42f * needleAt);
        }

        // halo above the block when the coil is hot and the shutter open
        if (coilGlow > 0.5f && shutterOpen > 0.05f) {
            // Glow 1 gives alpha 0.14 × 0.5 × 2 = 0.14 and glow 0.75 gives 0.07, so the halo fades
            // in over the upper half of the glow range.
            halo(buffer, ms, 0.5f, 1.0375f,
                    0.5f, 0.375f,
                    COIL, 0.14f * (coilGlow - 0.5f) * 2f);
        }
    }

    // ===== QUADS =====
    // Flat coloured quad in the XY plane at constant Z.
    private static void flat(VertexConsumer c, Matrix4f m,
                              float x0, float y0, float x1, float y1, float z,
                              float[] rgb, float a) {
        // The corners run (x0,y0), (x1,y0), (x1,y1), (x0,y1), a loop around the rectangle that
        // quad needs in order.
        quad(c, m, x0, y0, z, x1, y0, z, x1, y1, z, x0, y1, z, rgb, a);
    }

    // Flat coloured quad in the YZ plane at constant X.
    private static void wallGlow(VertexConsumer c, Matrix4f m, float x, float y0, float y1,
                                  float z0, float z1, float[] rgb, float a) {
        // The corners loop through Z at y0 and back at y1, the same winding as flat.
        quad(c, m, x, y0, z0, x, y0, z1, x, y1, z1, x, y1, z0, rgb, a);
    }

    // Fullbright halo: one horizontal and one vertical textured quad through the centre.
    private static void halo(MultiBufferSource src, PoseStack ms,
                              float cx, float cy, float cz, float half,
                              float[] rgb, float a) {
        // Nearly transparent halos return before a buffer is fetched, which saves both the lookup
        // and the vertices.
        if (a <= 0.01f) return;
        VertexConsumer c = src.getBuffer(RenderType.entityTranslucentEmissive(HALO));
        Matrix4f m = ms.last().pose();
        // Alpha is capped at 1 before it is scaled to 0..255. The colour is not capped, so rgb
        // must already lie in 0..1, as the palette and mix keep it.
        int outA = Math.round(255f * Math.min(1f, a));
        int r = Math.round(255f * rgb[0]);
        int g = Math.round(255f * rgb[1]);
        int b = Math.round(255f * rgb[2]);
        // XZ-plane quad at constant Y
        textured(c, m, cx - half, cy, cz - half, cx + half, cy, cz - half,
                cx + half, cy, cz + half, cx - half, cy, cz + half, r, g, b, outA);
        // XY-plane quad at constant Z
        textured(c, m, cx - half, cy - half, cz, cx + half, cy - half, cz,
                cx + half, cy + half, cz, cx - half, cy + half, cz, r, g, b, outA);
    }

    private static void quad(VertexConsumer c, Matrix4f m,
                              float ax, float ay, float az,
                              float bx, float by, float bz,
                              float cx, float cy, float cz,
                              float dx, float dy, float dz,
                              float[] rgb, float a) {
        // Quads whose alpha rounds to nothing are skipped.
        if (a <= 0.004f) return;
        float r = rgb[0], g = rgb[1], b = rgb[2];
        // both windings so the quad is visible from either side
        c.addVertex(m, ax, ay, az).setColor(r, g, b, a);
        c.addVertex(m, bx, by, bz).setColor(r, g, b, a);
        c.addVertex(m, cx, cy, cz).setColor(r, g, b, a);
        c.addVertex(m, dx, dy, dz).setColor(r, g, b, a);
        // The same four corners are sent again in reverse order, so the second copy faces the
        // other way.
        c.addVertex(m, dx, dy, dz).setColor(r, g, b, a);
        c.addVertex(m, cx, cy, cz).setColor(r, g, b, a);
        c.addVertex(m, bx, by, bz).setColor(r, g, b, a);
        c.addVertex(m, ax, ay, az).setColor(r, g, b, a);
    }

    // UV-textured quad, both windings.
    private static void textured(VertexConsumer c, Matrix4f m,
                                  float ax, float ay, float az,
                                  float bx, float by, float bz,
                                  float cx, float cy, float cz,
                                  float dx, float dy, float dz,
                                  int r, int g, int b, int a) {
        // UV runs over the full 0..1 texture, so the whole halo image stretches over each quad.
        vertex(c, m, ax, ay, az, 0f, 0f, r, g, b, a);
        vertex(c, m, bx, by, bz, 1f, 0f, r, g, b, a);
        vertex(c, m, cx, cy, cz, 1f, 1f, r, g, b, a);
        vertex(c, m, dx, dy, dz, 0f, 1f, r, g, b, a);
        vertex(c, m, dx, dy, dz, 0f, 1f, r, g, b, a);
        vertex(c, m, cx, cy, cz, 1f, 1f, r, g, b, a);
        vertex(c, m, bx, by, bz, 1f, 0f, r, g, b, a);
        vertex(c, m, ax, ay, az, 0f, 0f, r, g, b, a);
    }

    private static void vertex(VertexConsumer c, Matrix4f m,
                                float x, float y, float z, float u, float v,
                                int r, int g, int b, int a) {
        // Light 0x00F000F0 is packed block 15 and sky 15. Every halo vertex uses the same up
        // normal, whatever plane it lies in.
        c.addVertex(m, x, y, z)
                .setColor(r, g, b, a)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(0x00F000F0)   // full brightness
                .setNormal(0f, 1f, 0f);
    }

    // ===== COLOUR AND LIGHT BLEND =====
    private static float[] mix(float[] a, float[] b, float t) {
        // Clamping t means mix only interpolates between a and b and never pushes past either. It
        // returns a new array, so the palette arrays are never changed.
        t = Mth.clamp(t, 0f, 1f);
        return new float[]{
                a[0] + (b[0] - a[0]) * t,
                a[1] + (b[1] - a[1]) * t,
                a[2] + (b[2] - a[2]) * t};
    }

    private static int blend(int combinedLight, float amount) {
        // Only block light is raised. Sky light is unpacked and repacked unchanged.
        int block = LightTexture.block(combinedLight);
        int sky = LightTexture.sky(combinedLight);
        // Taking the max never darkens: block light 12 with amount 0.5 stays 12, because
        // round(6.5) = 7 is lower.
        return LightTexture.pack(Math.max(block, Math.round(13f * amount)), sky);
    }

    // ===== PARTIAL-MODEL DRAWING =====
    private static void draw(PoseStack ms, MultiBufferSource buffer, BlockState state,
                             int light, PartialModel model) {
        // Partial models are drawn solid with the given light, under the pose already set up by
        // the caller.
        CachedBuffers.partial(model, state)
                .light(light)
                .renderInto(ms, buffer.getBuffer(RenderType.solid()));
    }

    @Override
    public AABB getRenderBoundingBox(InductionSmelterBE be) {
        // Half a block of margin for the glow and halos outside the block.
        return new AABB(be.getBlockPos()).inflate(0.5);
    }

    private static void applyFacing(PoseStack ms, Direction facing) {
        // Only horizontal facings are expected. NORTH and any other value fall to 0°.
        float degrees = switch (facing) {
            case EAST -> 90f;
            case SOUTH -> 180f;
            case WEST -> 270f;
            default -> 0f;
        };
        // North needs no rotation, so the pose is left untouched.
        if (degrees == 0f) return;
        // Moving to the block centre, rotating and moving back turns the model in place about its
        // vertical axis. Without the two translations it would swing out of its cell. EAST, for
        // example, rotates by -90° about Y.
        ms.translate(0.5f, 0.5f, 0.5f);
        ms.mulPose(Axis.YP.rotationDegrees(-degrees));
        ms.translate(-0.5f, -0.5f, -0.5f);
    }
}
