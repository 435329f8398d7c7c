/*
 * Draws a kinetic block entity each frame: two rotating shaft halves and a dial needle when the
 * level has no Flywheel visualization, plus a pulsing status light that is always drawn.
 * renderSafe picks which parts to draw. getIndicatorStyle reads the block entity's controller link
 * state and the render time, and packs colours and alphas into an IndicatorStyle. renderLampFace
 * and renderBeacon turn that style into flat coloured quads through the quad helpers and vtx. The
 * renderer keeps no state between frames; every animation comes from render time plus a fixed
 * phase per block position.
 */
package com.alsator.renderer;

import com.alsator.blockentity.ControlClutchBE;
import com.alsator.client.ModPartialModels;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.simibubi.create.AllPartialModels;
import com.simibubi.create.content.kinetics.base.IRotate;
import com.simibubi.create.content.kinetics.base.KineticBlockEntityRenderer;

import dev.engine_room.flywheel.api.visualization.VisualizationManager;

import net.createmod.catnip.animation.AnimationTickHolder;
import net.createmod.catnip.data.Iterate;
import net.createmod.catnip.render.CachedBuffers;
import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public class ControlClutchRenderer extends KineticBlockEntityRenderer<ControlClutchBE> {

    /**
     * Shrinks the needle model on X and Z around its pivot, leaving Y unscaled.
     */
    private static final float GAUGE_SCALE = 0.75f;
    private static final float NEEDLE_PIVOT_X = 0.5f;
    private static final float NEEDLE_PIVOT_Z = 0.5f;
    /**
     * Needle yaw in radians at a dial value of 0; renderNeedle turns it clockwise from here as the
     * dial rises.
     */
    private static final float NEEDLE_START_ANGLE = (float) (Math.PI * 5f / 4f);
    /**
     * One model pixel in block units, since a block is 16 pixels wide.
     */
    private static final float PX = 1f / 16f;
    /**
     * Small block-unit offset used in multiples to lift indicator faces off the surfaces they sit
     * near.
     */
    private static final float OUTSET = 1f / 512f;
    private static final int FULL_BRIGHT = 0x00F000F0;
    /**
     * A blank texture; vtx samples only its centre, so each quad's colour comes from its vertex
     * colour.
     */
    private static final ResourceLocation WHITE_TEX =
        ResourceLocation.fromNamespaceAndPath("create_stats", "textures/special/blank.png");
    /**
     * Each constant holds shell RGB, then core RGB, for one indicator state.
     */
    private static final IndicatorColors WAIT_COLORS = new IndicatorColors(36, 26, 5, 255, 212, 69);
    private static final IndicatorColors DISCONNECTED_COLORS = new IndicatorColors(12, 16, 24, 80, 114, 168);
    private static final IndicatorColors RUN_COLORS = new IndicatorColors(11, 27, 17, 114, 241, 146);
    private static final IndicatorColors STOP_COLORS = new IndicatorColors(35, 8, 10, 242, 77, 82);

    public ControlClutchRenderer(BlockEntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    protected void renderSafe(ControlClutchBE be, float partialTicks, PoseStack ms, MultiBufferSource buffer, int light, int overlay) {
        // A null level counts as not visualized, so the renderer then draws the shafts and needle
        // itself.
        boolean visualized = be.getLevel() != null
            && VisualizationManager.supportsVisualization(be.getLevel());
        if (!visualized) {
            renderShaftHalves(be, ms, buffer, light);
            renderNeedle(be, partialTicks, ms, buffer, light);
        }
        // The indicator is drawn whether or not visualization is active, so it sits outside the
        // branch.
        renderLinkIndicator(be, ms, buffer, light);
    }

    private void renderShaftHalves(ControlClutchBE be, PoseStack ms, MultiBufferSource buffer, int light) {
        // The block must implement IRotate, or this cast throws.
        Direction.Axis axis = ((IRotate) be.getBlockState().getBlock()).getRotationAxis(be.getBlockState());
        BlockPos pos = be.getBlockPos();
        float time = AnimationTickHolder.getRenderTime(be.getLevel());

        // Only the two directions along the rotation axis pass the filter, so exactly two shaft
        // halves are drawn, one per side.
        for (Direction direction : Iterate.directions) {
            Direction.Axis shaftAxis = direction.getAxis();
            if (axis != shaftAxis) {
                continue;
            }

            float offset = getRotationOffsetForPosition(be, pos, shaftAxis);
            // Multiplying by 3/10 turns speed in RPM into degrees per tick, since 360 degrees over
            // 1200 ticks is 0.3. For example, time 100 at speed 32 gives 960, which wraps to 240
            // degrees before the per-direction modifier and the offset apply.
            float degrees = (time * be.getSpeed() * 3f / 10f % 360f) * be.getRotationSpeedModifier(direction) + offset;
            float angle = degrees / 180f * (float) Math.PI;

            SuperByteBuffer shaft = CachedBuffers.partialFacing(AllPartialModels.SHAFT_HALF, be.getBlockState(), direction);
            kineticRotationTransform(shaft, be, shaftAxis, angle, light);
            shaft.renderInto(ms, buffer.getBuffer(RenderType.solid()));
        }
    }

    private void renderNeedle(ControlClutchBE be, float partialTicks, PoseStack ms, MultiBufferSource buffer, int light) {
        // Blends the previous and current dial values by partialTicks, so the needle moves
        // smoothly between ticks.
        float dial = Mth.lerp(partialTicks, be.prevDialState, be.dialState);
        // Dial 0 gives 5π/4 and dial 1 gives 5π/4 − 3π/2 = −π/4, a sweep of 270 degrees.
        float needle = NEEDLE_START_ANGLE - 1.5f * (float) Math.PI * dial;

        SuperByteBuffer gauge = CachedBuffers.partial(ModPartialModels.AUTO_TRANSMISSION_CLUTCH_GAUGE_NEEDLE, be.getBlockState());
        // The scale goes on the pose stack and is undone by popPose, so the later indicator
        // drawing is unaffected.
        ms.pushPose();
        ms.translate(NEEDLE_PIVOT_X, 0f, NEEDLE_PIVOT_Z);
        ms.scale(GAUGE_SCALE, 1f, GAUGE_SCALE);
        ms.translate(-NEEDLE_PIVOT_X, 0f, -NEEDLE_PIVOT_Z);
        // Rotating around the pivot needs a translate to it, then a rotate, then a translate back.
        gauge.translate(NEEDLE_PIVOT_X, 0f, NEEDLE_PIVOT_Z)
            .rotate(needle, Direction.UP)
            .translate(-NEEDLE_PIVOT_X, 0f, -NEEDLE_PIVOT_Z)
            .light(light)
            .renderInto(ms, buffer.getBuffer(RenderType.solid()));
        ms.popPose();
    }

    private void renderLinkIndicator(ControlClutchBE be, PoseStack ms, MultiBufferSource buffer, int light) {
        if (be.getLevel() == null) {
            return;
        }

        float time = AnimationTickHolder.getRenderTime(be.getLevel());
        Matrix4f p = ms.last().pose();
        Matrix3f n = ms.last().normal();

        // Housing faces go to a translucent consumer obtained through Buffers.live, and glowing
        // cores go to the emissive consumer.
        VertexConsumer solid = Buffers.live(buffer, RenderType.entityTranslucent(WHITE_TEX));
        VertexConsumer emit = buffer.getBuffer(RenderType.entityTranslucentEmissive(WHITE_TEX));
        Direction.Axis axis = ((IRotate) be.getBlockState().getBlock()).getRotationAxis(be.getBlockState());
        // The style is computed once per frame and shared, so all lamps and the beacon pulse
        // together.
        IndicatorStyle style = getIndicatorStyle(be, time);

        // Which lamps appear depends on the axis: X draws only EAST, Z draws EAST and SOUTH, and Y
        // draws all four side faces.
        renderLampFace(Direction.EAST, p, n, solid, emit, style, light);
        if (axis == Direction.Axis.Y) {
            renderLampFace(Direction.WEST, p, n, solid, emit, style, light);
        }
        if (axis != Direction.Axis.X) {
            renderLampFace(Direction.SOUTH, p, n, solid, emit, style, light);
            if (axis == Direction.Axis.Y) {
                renderLampFace(Direction.NORTH, p, n, solid, emit, style, light);
            }
        }

        renderBeacon(p, n, solid, emit, style, light);
    }

    private IndicatorStyle getIndicatorStyle(ControlClutchBE be, float time) {
        float phase = stablePhaseOffset(be);
        float feedback = 0f;
        // Feedback is a fast flicker with a 4-tick period: 0.28 for the first 42% of each cycle,
        // else 0.08, scaled from 0.55 to 1 by the remaining feedback ticks over 32. For example,
        // 16 ticks gives 0.775, so the high phase adds 0.217.
        if (be.isControllerLinked() && be.getPairFeedbackTicks() > 0) {
            float feedbackCycle = frac(time / 4f + phase);
            feedback = (feedbackCycle < 0.42f ? 0.28f : 0.08f)
                * (0.55f + 0.45f * Mth.clamp(be.getPairFeedbackTicks() / 32f, 0f, 1f));
        }

        if (be.isControllerLinked()) {
            // Signal strength 0 to 15 is normalised to 0 to 1.
            float signal01 = Mth.clamp(be.getLastControllerSignal() / 15f, 0f, 1f);
            // Linked but not requesting run uses STOP colours with a slow 28-tick breathing pulse.
            // At the pulse peak with full signal and no feedback, lampA is 0.34 + 0.18 + 0.08 =
            // 0.6.
            if (!be.isControllerRequestingRun()) {
                float cycle = frac(time / 28f + phase);
                float broadPulse = shapedPulse(cycle, 0.08f, 0.18f);
                float lampA = Mth.clamp(0.34f + broadPulse * 0.18f + signal01 * 0.08f + feedback, 0f, 0.82f);
                float beaconA = Mth.clamp(0.16f + broadPulse * 0.26f + feedback * 0.75f, 0f, 0.72f);
                return buildStyle(STOP_COLORS, lampA, FULL_BRIGHT, beaconA, FULL_BRIGHT);
            }

            // Requesting run with no signal uses WAIT colours and a 24-tick pulse.
            if (be.getLastControllerSignal() <= 0) {
                float cycle = frac(time / 24f + phase);
                float pulse = shapedPulse(cycle, 0.12f, 0.2f);
                float lampA = Mth.clamp(0.24f + pulse * 0.22f + feedback * 0.75f, 0f, 0.78f);
                float beaconA = Mth.clamp(0.1f + pulse * 0.2f + feedback * 0.55f, 0f, 0.58f);
                return buildStyle(WAIT_COLORS, lampA, FULL_BRIGHT, beaconA, FULL_BRIGHT);
            }

            // Reached when requesting run with a positive signal. The cycle is 18 ticks when the
            // network runs, else 24, and the two bumps at 0.04 and 0.24 give a double beat in each
            // cycle.
            if (be.isControllerRequestingRun()) {
                float cycle = frac(time / (be.isNetworkRunning() ? 18f : 24f) + phase);
                float primary = shapedPulse(cycle, 0.04f, 0.12f);
                float secondary = shapedPulse(cycle, 0.24f, 0.08f) * 0.7f;
                float pulse = Math.max(primary, secondary);
                float baseA = be.isNetworkRunning() ? 0.36f + pulse * 0.62f : 0.24f + pulse * 0.42f;
                // Signal scales the lamp from 78% of baseA at zero signal to 100% at full signal.
                float lampA = Mth.clamp(baseA * (0.78f + 0.22f * signal01) + feedback, 0f, 1f);
                float beaconA = Mth.clamp(0.22f + pulse * 0.9f + feedback * 0.8f, 0f, 1f);
                return buildStyle(RUN_COLORS, lampA, FULL_BRIGHT, beaconA, FULL_BRIGHT);
            }
        }

        // Not linked uses DISCONNECTED colours as a square wave over 20 ticks: on for 48% of the
        // cycle, where lampA is 0.84 and beaconA is 0.5, and otherwise about 0.171 and 0.095.
        float legacyCycle = frac(time / 20f + phase);
        float disconnectedPulse = legacyCycle < 0.48f ? 1f : 0.12f;
        float lampA = Mth.clamp(0.08f + disconnectedPulse * 0.76f, 0f, 0.9f);
        float beaconA = Mth.clamp(0.04f + disconnectedPulse * 0.46f, 0f, 0.62f);
        return buildStyle(DISCONNECTED_COLORS, lampA, FULL_BRIGHT, beaconA, FULL_BRIGHT);
    }

    /**
     * Each float intensity becomes two alphas, one for housing and one for core. For example,
     * lampA 0.6 gives a housing alpha of floor(114 + 88 × (0.26 / 0.66)) = 148 and a core alpha of
     * floor(38 + 202 × 0.6) = 159.
     */
    private IndicatorStyle buildStyle(IndicatorColors colors, float lampA, int lampLight, float beaconA, int beaconLight) {
        return new IndicatorStyle(
            colors,
            alphaFor(lampA, 0.34f, 114, 202),
            alphaFor(lampA, 0.0f, 38, 240),
            lampLight,
            alphaFor(beaconA, 0.0f, 24, 150),
            alphaFor(beaconA, 0.0f, 16, 255),
            beaconLight
        );
    }

    /**
     * Draws a small box near the top of the block: a larger shell drawn through the solid consumer
     * at the passed light, and a smaller core through the emissive consumer at the style's beacon
     * light.
     */
    private void renderBeacon(Matrix4f p,
                              Matrix3f n,
                              VertexConsumer solid,
                              VertexConsumer emit,
                              IndicatorStyle style,
                              int light) {
        IndicatorColors colors = style.colors();
        float outerMin = 10.85f * PX;
        float outerMax = 11.95f * PX;
        float outerLower = 15.3f * PX;
        float outerTop = 15.95f * PX;
        float coreOuterMin = 11.05f * PX;
        float coreOuterMax = 11.75f * PX;
        float coreLower = 15.42f * PX;
        float coreTop = 16.02f * PX;

        // Shell side faces sit 2.5 OUTSET outside the shell box and its top sits 3 OUTSET above
        // it.
        quadEast(solid, p, n, outerMax + OUTSET * 2.5f, outerMin, outerLower, outerMax, outerTop, colors.shellR(), colors.shellG(), colors.shellB(), style.beaconHousingA(), light);
        quadWest(solid, p, n, outerMin - OUTSET * 2.5f, outerMin, outerLower, outerMax, outerTop, colors.shellR(), colors.shellG(), colors.shellB(), style.beaconHousingA(), light);
        quadSouth(solid, p, n, outerMax + OUTSET * 2.5f, outerMin, outerLower, outerMax, outerTop, colors.shellR(), colors.shellG(), colors.shellB(), style.beaconHousingA(), light);
        quadNorth(solid, p, n, outerMin - OUTSET * 2.5f, outerMin, outerLower, outerMax, outerTop, colors.shellR(), colors.shellG(), colors.shellB(), style.beaconHousingA(), light);
        quadUp(solid, p, n, outerTop + OUTSET * 3f, outerMin, outerMin, outerMax, outerMax, colors.shellR(), colors.shellG(), colors.shellB(), style.beaconHousingA(), light);

        // Core faces use larger multiples. The core sides stay inside the shell, near 0.742
        // against 0.752 on the east side, while the core top rises to about 1.010, above the shell
        // top at about 1.003 and above the block's top.
        quadEast(emit, p, n, coreOuterMax + OUTSET * 4f, coreOuterMin, coreLower, coreOuterMax, coreTop, colors.coreR(), colors.coreG(), colors.coreB(), style.beaconCoreA(), style.beaconLight());
        quadWest(emit, p, n, coreOuterMin - OUTSET * 4f, coreOuterMin, coreLower, coreOuterMax, coreTop, colors.coreR(), colors.coreG(), colors.coreB(), style.beaconCoreA(), style.beaconLight());
        quadSouth(emit, p, n, coreOuterMax + OUTSET * 4f, coreOuterMin, coreLower, coreOuterMax, coreTop, colors.coreR(), colors.coreG(), colors.coreB(), style.beaconCoreA(), style.beaconLight());
        quadNorth(emit, p, n, coreOuterMin - OUTSET * 4f, coreOuterMin, coreLower, coreOuterMax, coreTop, colors.coreR(), colors.coreG(), colors.coreB(), style.beaconCoreA(), style.beaconLight());
        quadUp(emit, p, n, coreTop + OUTSET * 4.5f, coreOuterMin, coreOuterMin, coreOuterMax, coreOuterMax, colors.coreR(), colors.coreG(), colors.coreB(), style.beaconCoreA(), style.beaconLight());
    }

    /**
     * Draws only the emissive core of one side lamp. UP and DOWN fall to the default case and draw
     * nothing.
     */
    private void renderLampFace(Direction face,
                                Matrix4f p,
                                Matrix3f n,
                                VertexConsumer solid,
                                VertexConsumer emit,
                                IndicatorStyle style,
                                int light) {
        float lampOuterMin = 12.125f * PX;
        float lampOuterMax = 14.125f * PX;
        float lampOuterLower = 8.625f * PX;
        float lampOuterTop = 10.625f * PX;
        float lampInnerMin = 12.45f * PX;
        float lampInnerMax = 13.8f * PX;
        float lampInnerLower = 8.95f * PX;
        float lampInnerTop = 10.3f * PX;
        IndicatorColors colors = style.colors();

        // Distance of the lamp core from the block face it sits on
        float coreInset = PX - OUTSET * 2f;

        switch (face) {
            // EAST and SOUTH place the core at 1 − coreInset, about 0.941, while WEST and NORTH
            // place it at coreInset, about 0.059. The same horizontal span is used on every face.
            case EAST -> quadEast(emit, p, n, 1f - coreInset, lampInnerMin, lampInnerLower, lampInnerMax, lampInnerTop, colors.coreR(), colors.coreG(), colors.coreB(), style.lampA(), style.lampLight());
            case WEST -> quadWest(emit, p, n, coreInset, lampInnerMin, lampInnerLower, lampInnerMax, lampInnerTop, colors.coreR(), colors.coreG(), colors.coreB(), style.lampA(), style.lampLight());
            case SOUTH -> quadSouth(emit, p, n, 1f - coreInset, lampInnerMin, lampInnerLower, lampInnerMax, lampInnerTop, colors.coreR(), colors.coreG(), colors.coreB(), style.lampA(), style.lampLight());
            case NORTH -> quadNorth(emit, p, n, coreInset, lampInnerMin, lampInnerLower, lampInnerMax, lampInnerTop, colors.coreR(), colors.coreG(), colors.coreB(), style.lampA(), style.lampLight());
            default -> {
            }
        }
    }

    /**
     * Each quad helper emits four corners in a fixed order around the face, paired with its
     * outward normal. Reordering them reverses the winding, which can leave the quad facing away
     * from the viewer.
     */
    private static void quadUp(VertexConsumer c, Matrix4f p, Matrix3f n, float y, float minX, float minZ, float maxX, float maxZ, int red, int green, int blue, int alpha, int light) {
        vtx(c, p, n, minX, y, maxZ, red, green, blue, alpha, light, 0f, 1f, 0f);
        vtx(c, p, n, minX, y, minZ, red, green, blue, alpha, light, 0f, 1f, 0f);
        vtx(c, p, n, maxX, y, minZ, red, green, blue, alpha, light, 0f, 1f, 0f);
        vtx(c, p, n, maxX, y, maxZ, red, green, blue, alpha, light, 0f, 1f, 0f);
    }

    private static void quadNorth(VertexConsumer c, Matrix4f p, Matrix3f n, float z, float minX, float minY, float maxX, float maxY, int red, int green, int blue, int alpha, int light) {
        vtx(c, p, n, minX, maxY, z, red, green, blue, alpha, light, 0f, 0f, -1f);
        vtx(c, p, n, minX, minY, z, red, green, blue, alpha, light, 0f, 0f, -1f);
        vtx(c, p, n, maxX, minY, z, red, green, blue, alpha, light, 0f, 0f, -1f);
        vtx(c, p, n, maxX, maxY, z, red, green, blue, alpha, light, 0f, 0f, -1f);
    }

    private static void quadSouth(VertexConsumer c, Matrix4f p, Matrix3f n, float z, float minX, float minY, float maxX, float maxY, int red, int green, int blue, int alpha, int light) {
        vtx(c, p, n, maxX, maxY, z, red, green, blue, alpha, light, 0f, 0f, 1f);
        vtx(c, p, n, maxX, minY, z, red, green, blue, alpha, light, 0f, 0f, 1f);
        vtx(c, p, n, minX, minY, z, red, green, blue, alpha, light, 0f, 0f, 1f);
        vtx(c, p, n, minX, maxY, z, red, green, blue, alpha, light, 0f, 0f, 1f);
    }

    private static void quadEast(VertexConsumer c, Matrix4f p, Matrix3f n, float x, float minZ, float minY, float maxZ, float maxY, int red, int green, int blue, int alpha, int light) {
        vtx(c, p, n, x, maxY, minZ, red, green, blue, alpha, light, 1f, 0f, 0f);
        vtx(c, p, n, x, minY, minZ, red, green, blue, alpha, light, 1f, 0f, 0f);
        vtx(c, p, n, x, minY, maxZ, red, green, blue, alpha, light, 1f, 0f, 0f);
        vtx(c, p, n, x, maxY, maxZ, red, green, blue, alpha, light, 1f, 0f, 0f);
    }

    private static void quadWest(VertexConsumer c, Matrix4f p, Matrix3f n, float x, float minZ, float minY, float maxZ, float maxY, int red, int green, int blue, int alpha, int light) {
        vtx(c, p, n, x, maxY, maxZ, red, green, blue, alpha, light, -1f, 0f, 0f);
        vtx(c, p, n, x, minY, maxZ, red, green, blue, alpha, light, -1f, 0f, 0f);
        vtx(c, p, n, x, minY, minZ, red, green, blue, alpha, light, -1f, 0f, 0f);
        vtx(c, p, n, x, maxY, minZ, red, green, blue, alpha, light, -1f, 0f, 0f);
    }

    private static void vtx(VertexConsumer c, Matrix4f p, Matrix3f n, float x, float y, float z, int red, int green, int blue, int alpha, int light, float nx, float ny, float nz) {
        // The position is transformed by the pose p. UV is pinned to the texture centre and
        // overlay is set to none, so only vertex colour, alpha and light vary.
        c.addVertex(p, x, y, z).setColor(red, green, blue, alpha).setUv(0.5f, 0.5f).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(nx, ny, nz);
    }

    // Per-position phase in [0, 1) so neighbouring clutches don't blink in sync
    private static float stablePhaseOffset(ControlClutchBE be) {
        // The packed block position is a deterministic seed, so the phase is the same on every
        // frame for a given block.
        long seed = be.getBlockPos().asLong();
        // XOR with the upper bits folds high coordinate bits into the low ten bits kept below; the
        // result is at most 1023/1024.
        seed ^= seed >>> 33;
        return ((int) seed & 1023) / 1024f;
    }

    // Smoothstep bump centred on center with half-width width, wrapping around the cycle
    private static float shapedPulse(float cycle, float center, float width) {
        // The wrapped signed difference lies in [−0.5, 0.5), so a pulse near 0 also reaches cycles
        // near 1. For example, cycle 0.95 with centre 0.04 gives a distance of 0.09; width 0.12
        // gives 0.25, which smoothsteps to 0.156.
        float distance = Math.abs(frac(cycle - center + 0.5f) - 0.5f);
        float value = Mth.clamp(1f - distance / width, 0f, 1f);
        return value * value * (3f - 2f * value);
    }

    private static float frac(float value) {
        // Uses floor rather than truncation, so negative inputs still land in [0, 1); for example,
        // −0.25 gives 0.75.
        return value - Mth.floor(value);
    }

    private static int alphaFor(float value, float offset, int minAlpha, int maxAlpha) {
        // Maps value from the range offset to 1 onto minAlpha to maxAlpha, clamped at both ends.
        // The 0.0001 floor stops a division by zero when offset reaches 1.
        float adjusted = Mth.clamp((value - offset) / Math.max(0.0001f, 1f - offset), 0f, 1f);
        return Mth.clamp(Mth.floor(Mth.lerp(adjusted, minAlpha, maxAlpha)), 0, 255);
    }

    /**
     * Shell RGB colours the housing faces and core RGB colours the emissive faces.
     */
    private record IndicatorColors(
        int shellR,
        int shellG,
        int shellB,
        int coreR,
        int coreG,
        int coreB
    ) {
    }

    /**
     * Per-frame alphas and packed light values for the lamps and beacon, built by buildStyle from
     * one set of colours.
     */
    private record IndicatorStyle(
        IndicatorColors colors,
        int housingA,
        int lampA,
        int lampLight,
        int beaconHousingA,
        int beaconCoreA,
        int beaconLight
    ) {
    }
}
