/*
 * Draws the load balancer's shaft halves and its translucent status lamps each frame. renderSafe
 * draws the shafts only when Flywheel cannot visualize the level, then always goes on to the
 * indicators. The indicator path first turns the block entity's reported state and the render time
 * into IndicatorStyle values: colours plus alphas from buildStyle. It then emits flat coloured
 * quads through the quad* and vtx helpers. Two buffers take part: a translucent one lit by world
 * light for the dark housings and the input marker, and an emissive one at full brightness for the
 * lamp cores.
 */
package com.alsator.renderer;

import com.alsator.block.LoadBalancerBlock;
import com.alsator.blockentity.LoadBalancerBE;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.simibubi.create.AllPartialModels;
import com.simibubi.create.content.kinetics.base.KineticBlockEntityRenderer;

import dev.engine_room.flywheel.api.visualization.VisualizationManager;

import net.createmod.catnip.animation.AnimationTickHolder;
import net.createmod.catnip.render.CachedBuffers;
import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Renders the load balancer's shaft halves (when Flywheel is not visualizing it) and its status lamps:
 * a window on the front face, one on each output face, an input marker and a beacon on top.
 */
public class LoadBalancerRenderer extends KineticBlockEntityRenderer<LoadBalancerBE> {

    /**
     * One model pixel in block units; all geometry below is in block-local coordinates from 0 to
     * 1.
     */
    private static final float PX = 1f / 16f;
    /**
     * A quarter pixel, 1/64 of a block.
     */
    private static final float OUTSET = PX * 0.25f;
    private static final int FULL_BRIGHT = LightTexture.FULL_BRIGHT;
    /**
     * Every quad samples this texture at a single fixed UV, so what shows is the vertex colour and
     * alpha.
     */
    private static final ResourceLocation WHITE_TEX = ResourceLocation.fromNamespaceAndPath(
            "create_stats", "textures/special/blank.png");
    /**
     * Each set holds the shell RGB (housing) first, then the core RGB (emissive lamp).
     */
    private static final IndicatorColors OFF_COLORS = new IndicatorColors(18, 18, 18, 43, 43, 43);
    private static final IndicatorColors OK_COLORS = new IndicatorColors(12, 30, 19, 114, 241, 146);
    private static final IndicatorColors WARN_COLORS = new IndicatorColors(36, 26, 5, 255, 212, 69);
    private static final IndicatorColors ERROR_COLORS = new IndicatorColors(35, 8, 10, 242, 77, 82);
    /**
     * The input marker has one fixed colour and alpha. It goes into the housing buffer at world
     * light, so it does not glow and never changes with state.
     */
    private static final int INPUT_R = 90, INPUT_G = 169, INPUT_B = 214, INPUT_A = 208;
    private record IndicatorColors(int shellR, int shellG, int shellB, int coreR, int coreG, int coreB) {}
    /**
     * The housing and lamp alphas feed the face windows, and the beacon alphas feed the top
     * beacon. Both light values are always FULL_BRIGHT as built by buildStyle.
     */
    private record IndicatorStyle(
            IndicatorColors colors,
            int housingA,
            int lampA,
            int lampLight,
            int beaconHousingA,
            int beaconCoreA,
            int beaconLight
    ) {}

    public LoadBalancerRenderer(BlockEntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    protected void renderSafe(LoadBalancerBE be, float partialTick, PoseStack ms,
                              MultiBufferSource buffer, int light, int overlay) {
        // If the level is null or Flywheel cannot visualize it, the shafts are drawn here.
        // Otherwise they are skipped so they are not drawn twice. The indicators are always
        // attempted.
        if (!(be.getLevel() != null && VisualizationManager.supportsVisualization(be.getLevel()))) {
            renderShaftHalves(be, ms, buffer, light);
        }
        renderStatusIndicators(be, ms, buffer, light);
    }

    private void renderShaftHalves(LoadBalancerBE be, PoseStack ms, MultiBufferSource buffer, int light) {
        BlockState state = be.getBlockState();
        BlockPos pos = be.getBlockPos();
        // Render time is shared by the shaft angle and the lamp animations, so they stay in step
        // within a frame.
        float time = AnimationTickHolder.getRenderTime(be.getLevel());

        // Each of the three ports (input, left output, right output) gets one shaft half facing
        // out of that side, with its own speed modifier.
        for (Direction d : getPorts(state)) {
            Direction.Axis axis = d.getAxis();
            SuperByteBuffer shaft = CachedBuffers.partialFacing(AllPartialModels.SHAFT_HALF, state, d);
            float offset = getRotationOffsetForPosition(be, pos, axis);
            float speed = be.getSpeed() * be.getRotationSpeedModifier(d);
            // The angle works out to 0.3 degrees per time unit per unit of speed. For example,
            // speed 32 at time 100 gives 960 degrees, 240 after the modulo, about 4.19 radians,
            // plus the position offset.
            float angle = (time * speed) * 3f / 10f;
            // Wrapping before the radian conversion keeps the float small as time grows. A
            // negative speed gives a negative remainder, which still works as an angle.
            angle = angle % 360;
            angle = angle / 180f * (float) Math.PI;
            angle += offset;
            kineticRotationTransform(shaft, be, axis, angle, light);
            shaft.renderInto(ms, buffer.getBuffer(RenderType.solid()));
        }
    }

    private void renderStatusIndicators(LoadBalancerBE be, PoseStack ms, MultiBufferSource buffer, int light) {
        if (be.getLevel() == null) return;

        float time = AnimationTickHolder.getRenderTime(be.getLevel());
        Matrix4f matrix = ms.last().pose();
        Matrix3f normal = ms.last().normal();
        // Housings use the world light passed in, while the cores below use the emissive type with
        // the style's FULL_BRIGHT light so they glow in the dark.
        VertexConsumer housing = Buffers.live(buffer, RenderType.entityTranslucent(WHITE_TEX));
        VertexConsumer emissive = buffer.getBuffer(RenderType.entityTranslucentEmissive(WHITE_TEX));

        // The centre style also drives the top beacon. The branch styles differ only by whether
        // that output is attached, which changes their phase and their colour in warning states.
        IndicatorStyle center = getCenterStyle(be, time);
        IndicatorStyle left = getBranchStyle(be, time, be.isLeftBranchAttached());
        IndicatorStyle right = getBranchStyle(be, time, be.isRightBranchAttached());

        BlockState state = be.getBlockState();
        // renderFaceWindow and faceQuad draw only on the four horizontal faces, so an UP or DOWN
        // facing here draws nothing.
        Direction front = LoadBalancerBlock.getFrontFacing(state);

        // Centre status window on the front face.
        renderFaceWindow(front, matrix, normal, housing, emissive, center, light,
                0.25f, 0.75f, 5f * PX, 11f * PX, 4.5f * PX, 11.5f * PX, 5.5f * PX, 10.5f * PX);

        // Branch lamps on the two output faces.
        renderFaceWindow(LoadBalancerBlock.getLeftOutputFacing(state), matrix, normal, housing, emissive, left, light,
                23f / 64f, 41f / 64f, 22f / 64f, 42f / 64f, 24.6f / 64f, 39.4f / 64f, 23.6f / 64f, 40.4f / 64f);
        // Both branch lamps use the same window size, so they look the same on either output face.
        renderFaceWindow(LoadBalancerBlock.getRightOutputFacing(state), matrix, normal, housing, emissive, right, light,
                23f / 64f, 41f / 64f, 22f / 64f, 42f / 64f, 24.6f / 64f, 39.4f / 64f, 23.6f / 64f, 40.4f / 64f);

        renderInputMarker(LoadBalancerBlock.getInputFacing(state), matrix, normal, housing, light);
        renderTopBeacon(matrix, normal, housing, emissive, center, light);
    }

    /**
     * Two thin vertical bars either side of the face centre, from pixels 3 to 4.5 and 11.5 to 13
     * wide and 5.5 to 10.5 tall, mark the input side.
     */
    private void renderInputMarker(Direction facing, Matrix4f matrix, Matrix3f normal, VertexConsumer housing, int light) {
        faceQuad(facing, housing, matrix, normal, INPUT_R, INPUT_G, INPUT_B, INPUT_A, light,
                3f * PX, 4.5f * PX, 5.5f * PX, 10.5f * PX, 0.375f * PX);
        faceQuad(facing, housing, matrix, normal, INPUT_R, INPUT_G, INPUT_B, INPUT_A, light,
                11.5f * PX, 13f * PX, 5.5f * PX, 10.5f * PX, 0.375f * PX);
    }

    /**
     * minH and maxH run along the face (z on east/west, x on north/south), and minV and maxV give
     * the height. The plane sits one pixel inside the face and is pushed out by outset. For
     * example, east with outset 0.375 px puts it at 1 - 1/16 + 0.0234375 = 0.9609375.
     */
    private static void faceQuad(Direction facing, VertexConsumer vc, Matrix4f pose, Matrix3f normals,
                                 int r, int g, int b, int a, int light,
                                 float minH, float maxH, float minV, float maxV, float outset) {
        switch (facing) {
            case EAST -> quadEast(vc, pose, normals, 1f - PX + outset, minH, minV, maxH, maxV, r, g, b, a, light);
            case WEST -> quadWest(vc, pose, normals, PX - outset, minH, minV, maxH, maxV, r, g, b, a, light);
            case SOUTH -> quadSouth(vc, pose, normals, 1f - PX + outset, minH, minV, maxH, maxV, r, g, b, a, light);
            case NORTH -> quadNorth(vc, pose, normals, PX - outset, minH, minV, maxH, maxV, r, g, b, a, light);
            default -> {
            }
        }
    }

    /**
     * The switch expression covers every reported state with no default, so a new state fails to
     * compile until it gets a style here and in getBranchStyle.
     */
    private IndicatorStyle getCenterStyle(LoadBalancerBE be, float time) {
        float phase = stablePhaseOffset(be);
        return switch (be.getReportedState()) {
            case DISABLED -> buildStyle(OFF_COLORS, 0.08f, 0.02f);
            case MERGED -> buildStyle(ERROR_COLORS, 0.82f, 0.62f);
            case BRANCH_SOURCE -> buildStyle(ERROR_COLORS, 0.82f, 0.62f);
            case WRONG_INPUT -> buildStyle(ERROR_COLORS, 0.82f, 0.62f);
            case TOPOLOGY_LIMIT -> {
                // The blink period is 10 time units. The phase then lies between about 0.30/0.23
                // and 1.0/1.0 for detail and accent.
                float blink = blink(time / 10f + phase);
                yield buildStyle(ERROR_COLORS, 0.24f + blink * 0.76f, 0.16f + blink * 0.84f);
            }
            case NO_BRANCHES, ONE_BRANCH -> {
                float blink = blink(time / 12f + phase);
                yield buildStyle(WARN_COLORS, 0.20f + blink * 0.80f, 0.10f + blink * 0.55f);
            }
            case IDLE -> buildStyle(OK_COLORS, 0.26f, 0.10f);
            case BALANCING -> {
                // A heartbeat at a period of 18 units keeps a healthy, balancing block calm, while
                // warnings and errors flash faster.
                float heartbeat = heartbeat(time / 18f + phase);
                yield buildStyle(OK_COLORS, 0.46f + heartbeat * 0.54f, 0.24f + heartbeat * 0.76f);
            }
            case PASS_THROUGH -> buildStyle(OK_COLORS, 0.68f, 0.34f);
        };
    }

    /**
     * Accent is always 0 here because branch lamps have no beacon part; only the centre style
     * feeds the beacon. Unattached branches get an extra 0.19 cycle of phase, so they blink out of
     * step with attached ones.
     */
    private IndicatorStyle getBranchStyle(LoadBalancerBE be, float time, boolean attached) {
        float phase = stablePhaseOffset(be) + (attached ? 0f : 0.19f);
        return switch (be.getReportedState()) {
            case DISABLED -> buildStyle(OFF_COLORS, 0.06f, 0f);
            case MERGED -> buildStyle(ERROR_COLORS, 0.84f, 0f);
            case BRANCH_SOURCE -> buildStyle(ERROR_COLORS, 0.84f, 0f);
            case WRONG_INPUT -> buildStyle(ERROR_COLORS, 0.84f, 0f);
            case TOPOLOGY_LIMIT -> {
                float blink = blink(time / 10f + phase);
                yield buildStyle(ERROR_COLORS, 0.18f + blink * 0.82f, 0f);
            }
            case NO_BRANCHES, ONE_BRANCH -> {
                // In a missing-branch warning, a branch that is attached shows steady green and
                // one that is not blinks amber. This tells the player which side lacks a
                // connection.
                if (attached) {
                    yield buildStyle(OK_COLORS, 0.58f, 0f);
                }
                float blink = blink(time / 12f + phase);
                yield buildStyle(WARN_COLORS, 0.20f + blink * 0.80f, 0f);
            }
            case IDLE -> buildStyle(OK_COLORS, 0.18f, 0f);
            case BALANCING -> {
                float heartbeat = heartbeat(time / 18f + phase);
                yield buildStyle(OK_COLORS, 0.40f + heartbeat * 0.50f, 0f);
            }
            case PASS_THROUGH -> buildStyle(OK_COLORS, 0.58f, 0f);
        };
    }

    /**
     * Detail sets the window housing and lamp alphas, and accent sets the beacon alphas. For
     * example, detail 0.82 gives housing 24 + 0.82 × 180 = 171.6, floored to 171, and lamp 0.82 ×
     * 246 = 201.72, floored to 201.
     */
    private IndicatorStyle buildStyle(IndicatorColors colors, float detail, float accent) {
        int housingA = alphaFor(detail, 0f, 24, 204);
        int lampA = alphaFor(detail, 0f, 0, 246);
        int beaconHousingA = alphaFor(accent, 0f, 16, 164);
        int beaconCoreA = alphaFor(accent, 0f, 0, 255);
        int brightLight = FULL_BRIGHT;
        return new IndicatorStyle(colors, housingA, lampA, brightLight, beaconHousingA, beaconCoreA, brightLight);
    }

    /**
     * The shell quad sits 0.625 px inside the face and the core quad 0.375 px inside. This keeps
     * the glowing core a quarter pixel in front of its housing so the two do not z-fight. The U
     * bounds run along the face and the V bounds are heights.
     */
    private void renderFaceWindow(Direction face, Matrix4f pose, Matrix3f normals,
                                  VertexConsumer housing, VertexConsumer emissive,
                                  IndicatorStyle style, int light,
                                  float shellU0, float shellU1, float shellV0, float shellV1,
                                  float coreU0, float coreU1, float coreV0, float coreV1) {
        IndicatorColors colors = style.colors();
        switch (face) {
            case EAST -> {
                quadEast(housing, pose, normals, 1f - PX * 0.625f, shellU0, shellV0, shellU1, shellV1,
                        colors.shellR, colors.shellG, colors.shellB, style.housingA, light);
                quadEast(emissive, pose, normals, 1f - PX * 0.375f, coreU0, coreV0, coreU1, coreV1,
                        colors.coreR, colors.coreG, colors.coreB, style.lampA, style.lampLight);
            }
            case WEST -> {
                quadWest(housing, pose, normals, PX * 0.625f, shellU0, shellV0, shellU1, shellV1,
                        colors.shellR, colors.shellG, colors.shellB, style.housingA, light);
                quadWest(emissive, pose, normals, PX * 0.375f, coreU0, coreV0, coreU1, coreV1,
                        colors.coreR, colors.coreG, colors.coreB, style.lampA, style.lampLight);
            }
            case SOUTH -> {
                quadSouth(housing, pose, normals, 1f - PX * 0.625f, shellU0, shellV0, shellU1, shellV1,
                        colors.shellR, colors.shellG, colors.shellB, style.housingA, light);
                quadSouth(emissive, pose, normals, 1f - PX * 0.375f, coreU0, coreV0, coreU1, coreV1,
                        colors.coreR, colors.coreG, colors.coreB, style.lampA, style.lampLight);
            }
            case NORTH -> {
                quadNorth(housing, pose, normals, PX * 0.625f, shellU0, shellV0, shellU1, shellV1,
                        colors.shellR, colors.shellG, colors.shellB, style.housingA, light);
                quadNorth(emissive, pose, normals, PX * 0.375f, coreU0, coreV0, coreU1, coreV1,
                        colors.coreR, colors.coreG, colors.coreB, style.lampA, style.lampLight);
            }
            default -> {
            }
        }
    }

    /**
     * The beacon is a 2×2-pixel box from heights 14 to 15 px, with a slightly smaller core inside.
     * Its sides are drawn in four directions plus the top, with no bottom face.
     */
    private void renderTopBeacon(Matrix4f pose, Matrix3f normals,
                                 VertexConsumer housing, VertexConsumer emissive,
                                 IndicatorStyle style, int light) {
        IndicatorColors colors = style.colors();
        float shellMin = 7f * PX;
        float shellMax = 9f * PX;
        float shellBottom = 14f * PX;
        float shellTop = 15f * PX;

        float coreMin = 7.3f * PX;
        float coreMax = 8.7f * PX;
        float coreBottom = 14.2f * PX;
        float coreTop = 15.15f * PX;

        // Shell sides sit half a pixel outside the box: 9.5 px on the east and south, 6.5 px on
        // the west and north. The shell top sits at 15.625 px.
        quadEast(housing, pose, normals, shellMax + PX * 0.5f, shellMin, shellBottom, shellMax, shellTop,
                colors.shellR, colors.shellG, colors.shellB, style.beaconHousingA, light);
        quadWest(housing, pose, normals, shellMin - PX * 0.5f, shellMin, shellBottom, shellMax, shellTop,
                colors.shellR, colors.shellG, colors.shellB, style.beaconHousingA, light);
        quadSouth(housing, pose, normals, shellMax + PX * 0.5f, shellMin, shellBottom, shellMax, shellTop,
                colors.shellR, colors.shellG, colors.shellB, style.beaconHousingA, light);
        quadNorth(housing, pose, normals, shellMin - PX * 0.5f, shellMin, shellBottom, shellMax, shellTop,
                colors.shellR, colors.shellG, colors.shellB, style.beaconHousingA, light);
        quadUp(housing, pose, normals, shellTop + PX * 0.625f, shellMin, shellMin, shellMax, shellMax,
                colors.shellR, colors.shellG, colors.shellB, style.beaconHousingA, light);

        // Core sides sit at 8.7 + 0.75 = 9.45 px and 7.3 − 0.75 = 6.55 px, just inside the shell
        // planes. The core top is at 15.15 + 0.875 = 16.025 px, above the shell top, so the core
        // shows through from above.
        quadEast(emissive, pose, normals, coreMax + PX * 0.75f, coreMin, coreBottom, coreMax, coreTop,
                colors.coreR, colors.coreG, colors.coreB, style.beaconCoreA, style.beaconLight);
        quadWest(emissive, pose, normals, coreMin - PX * 0.75f, coreMin, coreBottom, coreMax, coreTop,
                colors.coreR, colors.coreG, colors.coreB, style.beaconCoreA, style.beaconLight);
        quadSouth(emissive, pose, normals, coreMax + PX * 0.75f, coreMin, coreBottom, coreMax, coreTop,
                colors.coreR, colors.coreG, colors.coreB, style.beaconCoreA, style.beaconLight);
        quadNorth(emissive, pose, normals, coreMin - PX * 0.75f, coreMin, coreBottom, coreMax, coreTop,
                colors.coreR, colors.coreG, colors.coreB, style.beaconCoreA, style.beaconLight);
        quadUp(emissive, pose, normals, coreTop + PX * 0.875f, coreMin, coreMin, coreMax, coreMax,
                colors.coreR, colors.coreG, colors.coreB, style.beaconCoreA, style.beaconLight);
    }

    /**
     * Vertices are given in world axes with a fixed normal; the quads for the other faces follow
     * the same pattern.
     */
    private static void quadUp(VertexConsumer vc, Matrix4f pose, Matrix3f normals,
                               float y, float minX, float minZ, float maxX, float maxZ,
                               int r, int g, int b, int a, int light) {
        vtx(vc, pose, normals, minX, y, maxZ, r, g, b, a, light, 0f, 1f, 0f);
        vtx(vc, pose, normals, minX, y, minZ, r, g, b, a, light, 0f, 1f, 0f);
        vtx(vc, pose, normals, maxX, y, minZ, r, g, b, a, light, 0f, 1f, 0f);
        vtx(vc, pose, normals, maxX, y, maxZ, r, g, b, a, light, 0f, 1f, 0f);
    }

    private static void quadNorth(VertexConsumer vc, Matrix4f pose, Matrix3f normals,
                                  float z, float minX, float minY, float maxX, float maxY,
                                  int r, int g, int b, int a, int light) {
        vtx(vc, pose, normals, minX, maxY, z, r, g, b, a, light, 0f, 0f, -1f);
        vtx(vc, pose, normals, minX, minY, z, r, g, b, a, light, 0f, 0f, -1f);
        vtx(vc, pose, normals, maxX, minY, z, r, g, b, a, light, 0f, 0f, -1f);
        vtx(vc, pose, normals, maxX, maxY, z, r, g, b, a, light, 0f, 0f, -1f);
    }

    private static void quadSouth(VertexConsumer vc, Matrix4f pose, Matrix3f normals,
                                  float z, float minX, float minY, float maxX, float maxY,
                                  int r, int g, int b, int a, int light) {
        vtx(vc, pose, normals, maxX, maxY, z, r, g, b, a, light, 0f, 0f, 1f);
        vtx(vc, pose, normals, maxX, minY, z, r, g, b, a, light, 0f, 0f, 1f);
        vtx(vc, pose, normals, minX, minY, z, r, g, b, a, light, 0f, 0f, 1f);
        vtx(vc, pose, normals, minX, maxY, z, r, g, b, a, light, 0f, 0f, 1f);
    }

    private static void quadEast(VertexConsumer vc, Matrix4f pose, Matrix3f normals,
                                 float x, float minZ, float minY, float maxZ, float maxY,
                                 int r, int g, int b, int a, int light) {
        vtx(vc, pose, normals, x, maxY, minZ, r, g, b, a, light, 1f, 0f, 0f);
        vtx(vc, pose, normals, x, minY, minZ, r, g, b, a, light, 1f, 0f, 0f);
        vtx(vc, pose, normals, x, minY, maxZ, r, g, b, a, light, 1f, 0f, 0f);
        vtx(vc, pose, normals, x, maxY, maxZ, r, g, b, a, light, 1f, 0f, 0f);
    }

    private static void quadWest(VertexConsumer vc, Matrix4f pose, Matrix3f normals,
                                 float x, float minZ, float minY, float maxZ, float maxY,
                                 int r, int g, int b, int a, int light) {
        vtx(vc, pose, normals, x, maxY, maxZ, r, g, b, a, light, -1f, 0f, 0f);
        vtx(vc, pose, normals, x, minY, maxZ, r, g, b, a, light, -1f, 0f, 0f);
        vtx(vc, pose, normals, x, minY, minZ, r, g, b, a, light, -1f, 0f, 0f);
        vtx(vc, pose, normals, x, maxY, minZ, r, g, b, a, light, -1f, 0f, 0f);
    }

    private static void vtx(VertexConsumer vc, Matrix4f pose, Matrix3f normals,
                            float x, float y, float z, int r, int g, int b, int a, int light,
                            float nx, float ny, float nz) {
        // The UV is fixed at the texture centre, with no overlay tint. The normal is the raw axis
        // vector passed in.
        vc.addVertex(pose, x, y, z)
                .setColor(r, g, b, a)
                .setUv(0.5f, 0.5f)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(nx, ny, nz);
    }

    /**
     * Folding the high bits of the packed position into the low ones, then keeping 10 bits, gives
     * a phase in [0, 1023/1024]. Neighbouring balancers then blink out of step, but a given block
     * keeps the same phase every frame.
     */
    private static float stablePhaseOffset(LoadBalancerBE be) {
        long packed = be.getBlockPos().asLong();
        int hash = (int) (packed ^ (packed >>> 33));
        return (hash & 1023) / 1024f;
    }

    /**
     * Two smooth pulses per cycle: a full one centred at 0.08 with width 0.12, then one at 0.28
     * with width 0.08 scaled to 0.7. Taking the max makes a lub-dub shape.
     */
    private static float heartbeat(float t) {
        return Math.max(
                shapedPulse(t, 0.08f, 0.12f),
                shapedPulse(t, 0.28f, 0.08f) * 0.70f
        );
    }

    private static float blink(float t) {
        // On for 52 % of each cycle and dimmed to 0.08 for the rest, not fully off.
        return frac(t) < 0.52f ? 1f : 0.08f;
    }

    private static float shapedPulse(float t, float center, float width) {
        // The distance is measured around the unit cycle, so pulses wrap. For example, t = 0.98
        // with centre 0.08 gives frac(1.4) − 0.5 = −0.1, so distance 0.1.
        float distance = Math.abs(frac(t - center + 0.5f) - 0.5f);
        float amount = Mth.clamp(1f - distance / width, 0f, 1f);
        // Smoothstep of the linear falloff. For example, distance 0.06 with width 0.12 gives
        // amount 0.5 and a result of 0.5 × 0.5 × 2 = 0.5.
        return amount * amount * (3f - 2f * amount);
    }

    private static float frac(float value) {
        // Uses floor rather than a cast, so negative inputs still land in [0, 1).
        return value - Mth.floor(value);
    }

    private static int alphaFor(float intensity, float visibleThreshold, int minAlpha, int maxAlpha) {
        // Every call passes threshold 0, so remapped is just the intensity clamped to 0..1. The
        // max(0.0001) guard stops a division by zero when the threshold is 1.
        float remapped = Mth.clamp((intensity - visibleThreshold) / Math.max(0.0001f, 1f - visibleThreshold), 0f, 1f);
        // The result is floored and clamped to a valid byte alpha, even if maxAlpha were out of
        // range.
        return Mth.clamp(Mth.floor(Mth.lerp(remapped, minAlpha, maxAlpha)), 0, 255);
    }

    /**
     * The input first, then the left and right outputs; one shaft half is drawn per entry.
     */
    private static Direction[] getPorts(BlockState state) {
        return new Direction[] {
                LoadBalancerBlock.getInputFacing(state),
                LoadBalancerBlock.getLeftOutputFacing(state),
                LoadBalancerBlock.getRightOutputFacing(state)
        };
    }
}
