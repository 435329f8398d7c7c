/*
 * Softens the frame in Film mode by running four shader passes after the level is drawn, then
 * copying the result back onto the main target. afterLevel checks that the lens is drawing in Film
 * mode with the focus pull on, then calls ready to load the shaders and size the targets. It draws
 * each pass through draw and restores the render state it changed. close frees all shaders and
 * targets so the next frame rebuilds them. snap and the snap flag restart the meter's smoothing,
 * and Iris keeps the effect off while a shader pack is active.
 */
package com.alsator.cinecam.client;

import com.alsator.CreateStats;
import com.alsator.cinecam.CineCameraBE;
import com.alsator.cinecam.core.CineMode;
import com.alsator.cinecam.core.FocusPull;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.lang.reflect.Method;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.EffectInstance;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * A shallow-depth-of-field focus pull for Film mode, applied after the level has been drawn.
 *
 * <p>The effect only runs while the lens is drawing; otherwise the frame is left untouched. If the
 * shaders fail to load, the blur is turned off and the frame is drawn without it.
 *
 * <p>Four passes: a meter that reads the focus distance from the centre of the depth buffer, a
 * prefilter into a half-size image, a bokeh blur on that image, and a composite back to full size.
 */
@EventBusSubscriber(modid = "create_stats", value = Dist.CLIENT)
public final class CineFocus {
    /**
     * Half-extent of the meter's sample pattern around the centre, in screen fractions. The x
     * value is scaled by h/w so the pattern spans the same pixel distance on both axes: at
     * 1920x1080 it is 0.004*1080/1920 = 0.00225 by 0.004.
     */
    private static final float SPREAD = 0.004f;
    static final double LOCK_MARGIN = 0.5;

    /**
     * All four are null until ready loads them and null again after close; a failed load nulls
     * every one, so a non-null meter means the whole set loaded.
     */
    private static @Nullable EffectInstance meter, prefilter, bokeh, composite;
    /**
     * meterA and meterB are the one-pixel focus slots; half and blur are half-size. Together with
     * full, they are created together when full is null.
     */
    private static @Nullable FloatTarget meterA, meterB, half, blur;
    private static @Nullable TextureTarget full;
    /**
     * Chooses which meter slot is read and which is written; it toggles every frame the passes
     * run.
     */
    private static boolean flip;
    /**
     * Set only when the shaders fail to load, and cleared only by close, so the effect stays off
     * until then.
     */
    private static boolean broken;

    // The pull's clock. A new shot snaps straight to the measured focus instead of easing.
    private static boolean snap = true;
    private static long lastNanos;

    private CineFocus() {
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void afterLevel(RenderLevelStageEvent event) {
        // The handler is called for every render stage; all the work belongs after the whole level
        // has drawn.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;

        var be = CineView.cameraBE();
        // Any of these cases sets snap, so when the pull comes back it reseeds from the measured
        // focus instead of easing from a stale value.
        if (!CineView.drawingLens() || be == null || be.cineMode() != CineMode.FILM || !FocusPull.on(CineView.tStop)) {
            snap = true;
            return;
        }
        if (broken || Iris.shaderPackOn()) return;

        var mc = Minecraft.getInstance();
        var main = mc.getMainRenderTarget();
        int depth = depthTexture(mc, main);
        // A depth id of zero or less means there is no depth texture to read; ready returns false
        // only when the shaders failed to load.
        if (depth <= 0 || !ready(mc.getResourceManager(), main.width, main.height)) return;

        // The pull's travel, as a blend fraction for the meter's smoothing. Snapped on a new shot,
        // otherwise eased by the elapsed time, capped at a tenth of a second.
        long now = System.nanoTime();
        // At 60 fps about 0.0167 s goes into ease; after a stall the cap keeps the step at 0.1 s,
        // so one frame can't carry a long pause.
        float blend = snap ? 1f
            : (float) FocusPull.ease(Math.min(0.1, (now - lastNanos) / 1e9), 0.25);
        lastNanos = now;
        snap = false;

        // The projection's depth terms let the shaders turn depth samples back into distances;
        // the circle of confusion is scaled by the stop, the vertical projection and the height.
        Matrix4f proj = event.getProjectionMatrix();
        float near = proj.m22(), far = proj.m32();
        float w = main.width, h = main.height;
        float cocScale = (float) FocusPull.circleScale(CineView.tStop, proj.m11(), h);
        float maxCoc = (float) FocusPull.maxCircle(h);

        // Ping-pong: the meter reads last frame's slot and writes this one, and the blur always
        // reads the slot that holds the focus.
        var prev = flip ? meterB : meterA;
        // With flip false, prev is meterA and focus is meterB; the next frame swaps them, so this
        // frame's output is what the meter reads back next time.
        var focus = flip ? meterA : meterB;
        flip = !flip;
        // Read before anything else is drawn; main is only written again at the blit, so every
        // pass samples the untouched frame.
        int colour = main.getColorTextureId();
        // The lens view's scissor is lifted for the passes and restored afterwards.
        int[] scissor = CineView.awayScissor();
        // The same array is used to restore the scissor at the end of the method.
        if (scissor != null) RenderSystem.disableScissor();

        // Each pass must overwrite its whole target: blending would mix with old contents, and the
        // depth test could reject the quad.
        RenderSystem.disableBlend();
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.colorMask(true, true, true, true);

        // 1. The meter: samples this frame's depth around the centre, smoothed into the distance
        //    the lens pulls to focus.
        meter.setSampler("DepthSampler", () -> depth);
        meter.setSampler("PrevSampler", prev::getColorTextureId);
        meter.safeGetUniform("ProjParams").set(near, far);
        meter.safeGetUniform("Spread").set(SPREAD * h / w, SPREAD);
        meter.safeGetUniform("Lock").set(CineView.lockDistance, CineView.lockRadius);
        meter.safeGetUniform("Blend").set(blend);
        // The focus slot written here is read by the prefilter and the composite in this same
        // frame.
        draw(meter, focus);

        // 2. The prefilter into the half-size image.
        prefilter.setSampler("DiffuseSampler", () -> colour);
        prefilter.setSampler("DepthSampler", () -> depth);
        prefilter.setSampler("FocusSampler", focus::getColorTextureId);
        prefilter.safeGetUniform("ProjParams").set(near, far);
        prefilter.safeGetUniform("FullTexel").set(1f / w, 1f / h);
        // The prefilter runs on the half image, a pixel of which holds two, so a full-res circle
        // is half this big here.
        prefilter.safeGetUniform("CocScale").set(cocScale / 2);
        // The limit is halved for the same reason: a limit of 20 full-res pixels is 10 pixels on
        // the half image.
        prefilter.safeGetUniform("MaxCoc").set(maxCoc / 2);
        draw(prefilter, half);

        bokeh.setSampler("HalfSampler", half::getColorTextureId);
        // One texel of the half image, for example 1/960 by 1/540 for a 1920x1080 frame.
        bokeh.safeGetUniform("HalfTexel").set(1f / half.width, 1f / half.height);
        bokeh.safeGetUniform("MaxCoc").set(maxCoc / 2);
        draw(bokeh, blur);

        composite.setSampler("DiffuseSampler", () -> colour);
        composite.setSampler("DepthSampler", () -> depth);
        composite.setSampler("BlurSampler", blur::getColorTextureId);
        composite.setSampler("FocusSampler", focus::getColorTextureId);
        composite.safeGetUniform("ProjParams").set(near, far);
        // The composite runs at full resolution, so the scale and limit are not halved here.
        composite.safeGetUniform("CocScale").set(cocScale);
        composite.safeGetUniform("MaxCoc").set(maxCoc);
        // The composite goes into full, not main, because main's colour texture is still being
        // sampled as DiffuseSampler.
        draw(composite, full);

        // Hand the blurred frame back: blit the composite's colour onto the main target
        // (36008/36009 = read/draw framebuffer, 16384 = colour bit, 9728 = nearest).
        GlStateManager._glBindFramebuffer(36008, full.frameBufferId);
        GlStateManager._glBindFramebuffer(36009, main.frameBufferId);
        // ready keeps full the same size as main, so this nearest-filter copy maps pixel to pixel.
        GlStateManager._glBlitFrameBuffer(0, 0, full.width, full.height,
            0, 0, main.width, main.height,
            16384, 9728);

        // Rebinds main and puts depth and texture state back in place so rendering after this
        // handler carries on as before.
        main.bindWrite(true);
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        // 515 = GL_LEQUAL, 33984 = GL_TEXTURE0
        RenderSystem.depthFunc(515);
        RenderSystem.activeTexture(33984);
        if (scissor != null) RenderSystem.enableScissor(scissor[0], scissor[1], scissor[2], scissor[3]);
    }

    /** One pass over {@code target}: bind, apply, draw a full-target quad, clear. */
    static void draw(EffectInstance shader, RenderTarget target) {
        // bindWrite(true) also sets the viewport to this target's size, so the same unit quad
        // fills a one-pixel slot or a full frame.
        target.bindWrite(true);
        shader.apply();
        BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION);
        buffer.addVertex(0f, 0f, 0f);
        buffer.addVertex(1f, 0f, 0f);
        buffer.addVertex(1f, 1f, 0f);
        buffer.addVertex(0f, 1f, 0f);
        BufferUploader.draw(buffer.buildOrThrow());
        // Releases the pass's bindings before the next pass applies its own.
        shader.clear();
    }

    /** With shader transparency on, the translucent target's depth if it exists; the main
     *  target's depth otherwise. */
    private static int depthTexture(Minecraft mc, RenderTarget main) {
        // When the translucent target exists, its depth is taken in place of the main target's.
        if (Minecraft.useShaderTransparency()) {
            var translucent = mc.levelRenderer.getTranslucentTarget();
            if (translucent != null) return translucent.getDepthTextureId();
        }
        return main.getDepthTextureId();
    }

    /**
     * Loads the shaders once and builds the targets once, then only resizes them. The half size
     * rounds up and never drops below 1: 1921 gives 961, and 0 gives 1.
     */
    private static boolean ready(ResourceProvider provider, int w, int h) {
        if (meter == null) {
            try {
                meter = new EffectInstance(provider, "create_stats:cine_meter");
                prefilter = new EffectInstance(provider, "create_stats:cine_prefilter");
                bokeh = new EffectInstance(provider, "create_stats:cine_bokeh");
                composite = new EffectInstance(provider, "create_stats:cine_composite");
            } catch (IOException | RuntimeException e) {
                CreateStats.LOGGER.error("Cine Camera: the focus pull's shaders did not load, so Film mode runs without it", e);
                // close runs before broken is set, because close clears broken.
                close();
                broken = true;
                return false;
            }
        }
        // The meter's targets are one pixel and never resized.
        int halfW = Math.max(1, (w + 1) / 2);
        int halfH = Math.max(1, (h + 1) / 2);
        if (full == null) {
            meterA = new FloatTarget(1, 1, false);
            meterB = new FloatTarget(1, 1, false);
            half = new FloatTarget(halfW, halfH, false);
            blur = new FloatTarget(halfW, halfH, true);
            full = new TextureTarget(w, h, false, Minecraft.ON_OSX);
            // Fresh images: seed the smoothing rather than easing in from black.
            snap = true;
        } else if (full.width != w || full.height != h) {
            half.resize(halfW, halfH, Minecraft.ON_OSX);
            blur.resize(halfW, halfH, Minecraft.ON_OSX);
            // The one-pixel meter slots are left as they are, so the measured focus survives a
            // window resize.
            full.resize(w, h, Minecraft.ON_OSX);
        }
        return true;
    }

    /**
     * Lets other code in the package force the next active frame to start from the measured focus.
     */
    static void snap() {
        snap = true;
    }

    /**
     * The null checks let this run with nothing loaded or only part of it loaded. Clearing broken
     * lets the next ready retry the shader load.
     */
    static void close() {
        for (var program : new EffectInstance[] {meter, prefilter, bokeh, composite}) {
            if (program != null) program.close();
        }
        meter = prefilter = bokeh = composite = null;
        for (var target : new RenderTarget[] {meterA, meterB, half, blur, full}) {
            if (target != null) target.destroyBuffers();
        }
        meterA = meterB = half = blur = null;
        full = null;
        broken = false;
        snap = true;
    }

    // ------------------------------------------------------------------
    // With an Iris shader pack in use the focus pull stays off. Iris is looked up by reflection
    // once, so the mod runs without it installed.
    // ------------------------------------------------------------------

    private static final class Iris {
        private static @Nullable Object api;
        private static @Nullable Method inUse;
        private static boolean looked;

        static boolean shaderPackOn() {
            if (!looked) {
                // Set before the attempt, so a failed lookup is not repeated every frame.
                looked = true;
                try {
                    var type = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                    api = type.getMethod("getInstance").invoke(null);
                    inUse = type.getMethod("isShaderPackInUse");
                } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
                    // Not installed.
                    api = null;
                }
            }
            // After a failed lookup api is null, so without Iris this returns false without trying
            // a call.
            if (api == null || inUse == null) return false;
            try {
                // A null or non-Boolean result counts as no shader pack.
                return Boolean.TRUE.equals(inUse.invoke(api));
            } catch (ReflectiveOperationException | RuntimeException e) {
                return false;
            }
        }
    }
}
