/*
 * Draws one Mk III projector per frame in world space. It renders the antenna first and stops when
 * the FE-driven brightness is near zero. Otherwise it advances the cached model state and paints
 * the emitter at the base. Only when the block is active does it also paint the scene that
 * SceneBuilder builds. Both passes share one WorldHoloSink, each framed with its own pose and
 * volume setup, and finish is called once on every path that creates the sink. HoloShaders.frame
 * is fed the time and boot dissolve before any painting, so the shaded layer picks up current
 * uniforms.
 */
package com.alsator.holomk3.render;

import com.alsator.ModConfiguration;
import com.alsator.client.AnimationClock;
import com.alsator.holomk3.HoloMk3Settings;
import com.alsator.holomk3.HoloProjectorMk3BE;
import com.alsator.holomk3.HoloProjectorMk3Block;
import com.alsator.holomk3.scene.SceneBuilder;
import com.alsator.power.client.FePowerVisuals;
import com.alsator.renderer.AntennaRendererHelper;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Vector3f;

/**
 * World-space Holographic Projector Mk III renderer. Paints the emitter at the base and, while
 * active, the hologram scene through {@link HoloPainter} into a {@link WorldHoloSink}.
 */
@OnlyIn(Dist.CLIENT)
public class HoloProjectorMk3Renderer implements BlockEntityRenderer<HoloProjectorMk3BE> {
    /**
     * Passed to the sink in place of the packedLight argument.
     */
    private static final int FULL_BRIGHT = 0x00F000F0;

    public HoloProjectorMk3Renderer(final BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(final HoloProjectorMk3BE be, final float partialTicks, final PoseStack poseStack,
            final MultiBufferSource bufferSource, final int packedLight, final int packedOverlay) {
        // The antenna is drawn before any early return, so it appears even when the projector has
        // no power.
        AntennaRendererHelper.render(be, poseStack, bufferSource, packedLight, packedOverlay);

        final Minecraft minecraft = Minecraft.getInstance();
        final float time = clientSeconds();
        // Idle cache entries are evicted on every render call, using the same clock value that
        // advance receives below.
        HoloModelCache.evictIdle(time);
        final BlockState blockState = be.getBlockState();
        // A block state without the ACTIVE property counts as active.
        final boolean active = !blockState.hasProperty(HoloProjectorMk3Block.ACTIVE)
                || blockState.getValue(HoloProjectorMk3Block.ACTIVE);
        final float power = FePowerVisuals.screenBrightness(be.getBlockPos(), be.feConsumer());
        // At 0.01 brightness or below, no part of the hologram is drawn, not even the emitter.
        if (power <= 0.01F) {
            return;
        }
        // The returned state supplies the pulse for the emitter and the boot value for the shader
        // dissolve and the scene.
        final HoloModelCache.State modelState = HoloModelCache.advance(be.getBlockPos(), active, be.getDataArrivalPulse(), time);
        final HoloMk3Settings settings = be.mk3Settings();
        // The hologram floor sits one block above the base, plus the configured lift.
        final float standHeight = 1.0F + settings.getLift();
        // Camera axes used to orient labels toward the viewer.
        final Vector3f right = new Vector3f(minecraft.gameRenderer.getMainCamera().getLeftVector()).negate();
        final Vector3f camUp = new Vector3f(minecraft.gameRenderer.getMainCamera().getUpVector());
        final float fov = fov(minecraft);
        // Clamped to at least 1 pixel before it is handed to the sink's volume setup.
        final int height = Math.max(1, minecraft.getWindow().getHeight());
        final WorldHoloSink sink = new WorldHoloSink(bufferSource, minecraft.font, FULL_BRIGHT,
                settings.isShaderPath());
        HoloShaders.frame(time, 0.55F, modelState.boot);
        poseStack.pushPose();
        // Emitter pass: the origin moves to the block's horizontal centre at its base, and no
        // motion rotation is applied.
        poseStack.translate(0.5D, 0.0D, 0.5D);
        sink.frame(poseStack, right, camUp);
        // The emitter volume is a unit box standHeight tall, with the depth cue reduced to 35% of
        // the configured value.
        sink.volume(settings.getDepthCue() * 0.35F, 1.0F, standHeight, 1.0F, fov, height);
        // The footprint uses half the configured width and depth. Glow is multiplied by power, so
        // half power halves the glow.
        HoloEmitter.paint(sink, settings.getVolumeWidth() * 0.5F, settings.getVolumeDepth() * 0.5F,
                standHeight, active, modelState.pulse, settings.getGlow() * power, time);
        poseStack.popPose();
        // Inactive projectors stop after the emitter, but finish is still called before returning.
        if (!active) {
            sink.finish();
            return;
        }
        poseStack.pushPose();
        // Scene pass: the origin moves to the top of the stand, and the motion rotation is applied
        // before the sink takes the pose.
        poseStack.translate(0.5D, standHeight, 0.5D);
        motion(poseStack, be, settings, partialTicks);
        sink.frame(poseStack, right, camUp);
        sink.volume(settings.getDepthCue(), settings.getVolumeWidth(), settings.getVolumeHeight(),
                settings.getVolumeDepth(), fov, height);
        // Game time falls back to 0 when the level is null. The detail budget comes from the
        // sink's view distance after the scene volume has been set.
        final var scene = SceneBuilder.build(be.getAllChannels().values(),
                be.getHologramSettings().getHiddenChannelIds(), settings,
                be.getLevel() == null ? 0L : be.getLevel().getGameTime(), time, modelState.boot,
                budget(sink.viewDistance()));
        HoloPainter.paint(sink, scene, settings, time);
        poseStack.popPose();
        sink.finish();
    }

    /**
     * Applies the configured orientation. BILLBOARD rotates by the negated camera yaw. SPIN
     * rotates by clock time times spin speed. Every other mode uses the fixed yaw from the block's
     * facing.
     */
    private static void motion(final PoseStack poseStack, final HoloProjectorMk3BE be,
            final HoloMk3Settings settings, final float partialTicks) {
        switch (settings.getMotion()) {
            case BILLBOARD -> poseStack.mulPose(Axis.YP.rotationDegrees(
                    -Minecraft.getInstance().gameRenderer.getMainCamera().getYRot()));
            case SPIN -> {
                final long gameTime = be.getLevel() == null ? 0L : be.getLevel().getGameTime();
                final double clockTime = AnimationClock.time(gameTime, partialTicks);
                // Wrapped to one turn. For example, clock time 100 at speed 5 gives 500 % 360 =
                // 140 degrees.
                final float yaw = (float) (clockTime * settings.getSpinSpeed() % 360.0D);
                poseStack.mulPose(Axis.YP.rotationDegrees(yaw));
            }
            default -> poseStack.mulPose(Axis.YP.rotationDegrees(yawFor(be.getBlockState())));
        }
    }

    /**
     * NORTH, any unlisted direction and a missing FACING property all give 180 degrees.
     */
    private static float yawFor(final BlockState blockState) {
        if (!blockState.hasProperty(HoloProjectorMk3Block.FACING)) {
            return 180.0F;
        }
        return switch (blockState.getValue(HoloProjectorMk3Block.FACING)) {
            case SOUTH -> 0.0F;
            case EAST -> 90.0F;
            case WEST -> 270.0F;
            default -> 180.0F;
        };
    }

    /**
     * The scene budget shrinks with view distance: under 9 gives 160, under 20 gives 96, under 40
     * gives 48, and anything else gives 24. For example, a distance of 15 gives 96.
     */
    private static int budget(final float viewDistance) {
        if (viewDistance < 9.0F) {
            return 160;
        }
        if (viewDistance < 20.0F) {
            return 96;
        }
        return viewDistance < 40.0F ? 48 : 24;
    }

    /**
     * Falls back to 70 degrees if reading the FOV option throws.
     */
    private static float fov(final Minecraft minecraft) {
        try {
            return minecraft.options.fov().get();
        } catch (final RuntimeException ignored) {
            return 70.0F;
        }
    }

    /**
     * Nanoseconds modulo 3.6e12 (one hour), divided by 1e9, gives seconds from 0 up to 3600. The
     * value drops back to 0 at each wrap.
     */
    private static float clientSeconds() {
        // Wrap hourly so the float seconds value keeps enough precision for animation.
        return (System.nanoTime() % 3_600_000_000_000L) / 1_000_000_000.0F;
    }

    @Override
    public boolean shouldRenderOffScreen(final HoloProjectorMk3BE be) {
        return true;
    }

    @Override
    public AABB getRenderBoundingBox(final HoloProjectorMk3BE be) {
        return be.getRenderBoundingBox();
    }

    @Override
    public int getViewDistance() {
        // The requested view distance of 96 is passed through the configured cap.
        return ModConfiguration.cappedViewDistance(96);
    }

    /**
     * Distance in blocks from the main camera to the centre of the projector's block.
     */
    public static double distanceTo(final HoloProjectorMk3BE be) {
        return Minecraft.getInstance().gameRenderer.getMainCamera().getPosition()
                .distanceTo(Vec3.atCenterOf(be.getBlockPos()));
    }
}
