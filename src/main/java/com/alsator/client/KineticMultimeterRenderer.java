/*
 * Renders an item as a stack of textured flat quads, each pushed a little further along z so later
 * layers draw over earlier ones. Each call reads the stack's data, takes a frame delta from the
 * system clock and fades the reading by its age in game ticks. It then integrates a cog angle and
 * a spring-damped needle angle and emits the body, cog, needle, glare and a state-coloured glow.
 * The animation fields belong to the single instance that getInstance returns, so every call
 * advances the same cog and needle.
 */
package com.alsator.client;

import com.alsator.data.KineticMultimeterData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Renders the Kinetic Multimeter item as stacked flat quads: body, spinning cog, needle, glass
 * glare and a state-coloured glow. The cog and needle each rotate about their own pivot.
 */
public class KineticMultimeterRenderer extends BlockEntityWithoutLevelRenderer {

    /**
     * Created lazily by getInstance; the constructor reads the Minecraft client instance.
     */
    private static KineticMultimeterRenderer instance;

    private static final String BASE = "create_stats:textures/item/";
    private static final ResourceLocation TEX_BODY   = ResourceLocation.parse(BASE + "kinetic_multimeter_body.png");
    private static final ResourceLocation TEX_COG    = ResourceLocation.parse(BASE + "kinetic_multimeter_cog.png");
    private static final ResourceLocation TEX_NEEDLE = ResourceLocation.parse(BASE + "kinetic_multimeter_needle.png");
    private static final ResourceLocation TEX_GLARE  = ResourceLocation.parse(BASE + "kinetic_multimeter_glare.png");
    private static final ResourceLocation TEX_GLOW   = ResourceLocation.parse(BASE + "kinetic_multimeter_glow.png");

    // Pivot of the NEEDLE (hub) in face-local units.
    // The COG is its own quad and pivots about its own centre.
    private static final float HUB_X = -0.03125f;
    private static final float HUB_Y = 0.15625f;
    /**
     * The cog pivot shares the needle hub's x but lies lower on the face, at negative y.
     */
    private static final float COG_X = -0.03125f;
    private static final float COG_Y = -0.17500001f;

    /**
     * Layers are offset by multiples of this step: body 0, cog 1, needle 2, glare 3, glow 4.
     */
    private static final float Z_STEP = 0.0015f;

    private float cogAngle = 0f;
    /**
     * Angles are in degrees; the needle starts at -135, the zero-RPM end of the scale.
     */
    private float needleAngle = -135f;
    private float needleVel = 0f;
    private long lastNanos = System.nanoTime();

    public KineticMultimeterRenderer() {
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(),
            Minecraft.getInstance().getEntityModels());
    }

    public static KineticMultimeterRenderer getInstance() {
        if (instance == null) {
            instance = new KineticMultimeterRenderer();
        }
        return instance;
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext ctx, PoseStack ps,
        MultiBufferSource buffers, int packedLight, int packedOverlay) {

        KineticMultimeterData.Reading r = KineticMultimeterData.read(stack);

        // Frame delta so motion is independent of render framerate.
        long nowNanos = System.nanoTime();
        // Clamping to 50 ms stops a long gap between renders from producing a large jump in cog or
        // needle.
        float dt = Mth.clamp((nowNanos - lastNanos) / 1_000_000_000f, 0f, 0.05f);
        lastNanos = nowNanos;
        double nowSeconds = nowNanos / 1_000_000_000.0;

        // A reading older than 160 ticks fades out over the next 40 ticks; state 0 shows nothing.
        Minecraft mc = Minecraft.getInstance();
        float decay;
        // State 0 forces decay to 0, which zeroes liveRpm and hides the glow.
        if (r.state() == 0) {
            decay = 0f;
        } else if (mc.level != null) {
            long age = mc.level.getGameTime() - r.time();
            // For example, an age of 180 ticks gives (180 - 160) / 40 = 0.5. Ages of 160 or less
            // give 1, and ages of 200 or more give 0.
            decay = 1f - Mth.clamp((age - 160f) / 40f, 0f, 1f);
        } else {
            // With no level loaded, the reading's age is unknown, so it is shown at full strength.
            decay = 1f;
        }
        float liveRpm = r.rpm() * decay;
        float activeRpm = Math.abs(liveRpm);
        boolean overspeed = r.state() == 3;

        // Cog: slow idle turn, spins with speed. Integrated so its phase survives speed changes
        // without snapping.
        float cogVel;
        // Below 0.01 the reading counts as stopped, but the cog still turns at 20 degrees per
        // second.
        if (activeRpm < 0.01f) {
            cogVel = 20f;                                  // idle pip-over
        } else {
            float dir = Math.signum(liveRpm);
            // For example, 100 RPM gives 120 deg/s, 5 RPM is raised to 20, and 1000 RPM is capped
            // at 720; the sign keeps the direction.
            float mag = Mth.clamp(activeRpm * 1.2f, 20f, 720f);
            cogVel = dir * mag;
        }
        // Java's % keeps the sign, so reverse rotation stays within (-360, 0].
        cogAngle = (cogAngle + cogVel * dt) % 360f;

        // Needle: spring-damped so live readings glide. Log scale from -135deg at 0 RPM to
        // +135deg at 256 RPM.
        final float MAX_RPM = 256f;
        // For example, 0 RPM gives -135 and 256 RPM gives +135. At 15 RPM, ln 16 / ln 257 ≈ 0.5,
        // which points the needle near 0 degrees.
        float target = -135f + 270f * Mth.clamp(
            (float) (Math.log1p(activeRpm) / Math.log1p(MAX_RPM)), 0f, 1f);
        if (activeRpm < 0.01f) target += Mth.sin(nowSeconds * 3.14f) * 1.5f; // zero micro-hunt in idle
        if (overspeed) target += Mth.sin(nowSeconds * 12.56f) * 3f;          // seize-stutter
        // Stiffness 90 and damping 12 give a damping ratio of about 0.63, so the needle slightly
        // overshoots before settling. Velocity is updated before position.
        float accel = 90f * (target - needleAngle) - 12f * needleVel;
        needleVel += accel * dt;
        needleAngle += needleVel * dt;

        // The push and pop keep the centring translate from leaking to whatever renders next.
        ps.pushPose();
        // Move to the item centre.
        ps.translate(0.5f, 0.5f, 0.5f);
        ps.scale(1f, 1f, 1f);

        PoseStack.Pose pose = ps.last();
        // Packed full-bright light, used only by the glow layer so it ignores world lighting.
        int glowLight = 0x00F000F0;
        // The body is neither rotated nor offset; it is the base quad at z 0.
        emitLayer(pose, buffers.getBuffer(RenderType.entityCutoutNoCull(TEX_BODY)),   0f,      0f,          0f,     0f,    packedLight, packedOverlay, 0xFF, 0xFF, 0xFF, 0xFF);
        emitLayer(pose, buffers.getBuffer(RenderType.entityCutoutNoCull(TEX_COG)),    Z_STEP,  cogAngle,    COG_X,  COG_Y, packedLight, packedOverlay, 0xFF, 0xFF, 0xFF, 0xFF);
        emitLayer(pose, buffers.getBuffer(RenderType.entityCutoutNoCull(TEX_NEEDLE)), Z_STEP * 2f, needleAngle,HUB_X,  HUB_Y,  packedLight, packedOverlay, 0xFF, 0xFF, 0xFF, 0xFF);
        // The glare uses a translucent, culled type, unlike the cutout no-cull layers beneath it.
        emitLayer(pose, buffers.getBuffer(RenderType.entityTranslucentCull(TEX_GLARE)), Z_STEP * 3f, 0f,       0f,     0f,    packedLight, packedOverlay, 0xFF, 0xFF, 0xFF, 0xFF);

        // Face glow: coloured wash by state, fading with the decay curve. Full brightness and an
        // emissive render type.
        int[] tint = stateTint(r.state(), nowNanos);
        // Scaled by decay and truncated; the glow is skipped entirely when the result reaches 0.
        int glowAlpha = (int) (tint[3] * decay);
        if (glowAlpha > 0) {
            emitLayer(pose, buffers.getBuffer(RenderType.entityTranslucentEmissive(TEX_GLOW)),
                Z_STEP * 4f, 0f, 0f, 0f, glowLight, packedOverlay,
                tint[0], tint[1], tint[2], glowAlpha);
        }

        ps.popPose();
    }

    /** Face-glow colour (RGBA channels) for the current state. */
    private static int[] stateTint(byte state, long nowNanos) {
        double t = nowNanos / 1_000_000_000.0;
        return switch (state) {
            case 1 ->
                new int[]{0x5F, 0xB0, 0x4A, 60};           // calm green, soft and steady
            case 2 ->
                new int[]{0xE0, 0xA3, 0x3A, 95};           // amber overload
            case 3 -> {
                // breath swings from 0 to 1 about every 0.7 s (2π / 9), so alpha pulses between
                // 110 and 200.
                float breath = 0.5f + 0.5f * Mth.sin(t * 9f);
                yield new int[]{0xE0, 0x46, 0x3A, (int) (110 + 90 * breath)}; // red panic throb
            }
            // State 0 and any unknown state land here; for state 0, decay is 0, so the tint is
            // never drawn.
            default -> new int[]{0x46, 0x5A, 0x78, 34};    // blue standby, barely there
        };
    }

    /** Emits one layer as a flat quad rotating about (originX, originY) in face-local units. */
    private static void emitLayer(PoseStack.Pose pose, VertexConsumer vc,
        float z, float angleDeg, float originX, float originY,
        int light, int overlay, int r, int g, int b, int a) {

        // Each corner of a unit square centred on the pose origin is rotated in-plane about
        // (originX, originY); v = 0 is at the top (y = 0.5).
        float rad = angleDeg * (float) (Math.PI / 180.0);
        float cos = Mth.cos(rad), sin = Mth.sin(rad);

        float[][] corners = {
            { -0.5f,  0.5f, 0f, 0f },
            { -0.5f, -0.5f, 0f, 1f },
            {  0.5f, -0.5f, 1f, 1f },
            {  0.5f,  0.5f, 1f, 0f },
        };

        // Corners run top-left, bottom-left, bottom-right, top-right. The normal stays +z because
        // the rotation never leaves the plane.
        for (float[] c : corners) {
            float dx = c[0] - originX;
            float dy = c[1] - originY;
            float x = originX + dx * cos - dy * sin;
            float y = originY + dx * sin + dy * cos;
            vc.addVertex(pose, x, y, z)
              .setColor(r, g, b, a)
              .setUv(c[2], c[3])
              .setOverlay(overlay)
              .setLight(light)
              .setNormal(pose, 0f, 0f, 1f);
        }
    }
}
