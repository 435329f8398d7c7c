/*
 * Holds the optional hologram core shader and the uniform values it is fed. register builds the
 * shader during the shader registration event and records a failure instead of throwing. frame
 * stores time, scan and dissolve once per projector render. activeOrFallback runs when the shaded
 * layer is set up and copies the stored values into the shader's uniforms. All of this state is
 * static and shared by every projector, so the most recent frame call before a layer is drawn
 * supplies its values.
 */
package com.alsator.holomk3.render;

import com.alsator.CreateStats;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

/**
 * The optional hologram core shader and its animation uniforms (time, scan, dissolve).
 */
@OnlyIn(Dist.CLIENT)
public final class HoloShaders {
    private static final ResourceLocation ADDITIVE_ID = ResourceLocation.fromNamespaceAndPath(
            "create_stats", "holo_additive");

    private static ShaderInstance additive;
    /**
     * Set only when construction throws, and nothing here resets it, so after a failure
     * available() stays false.
     */
    private static boolean failed;

    private static float time;
    /**
     * Defaults used until frame runs for the first time.
     */
    private static float scan = 0.55F;
    private static float dissolve = 1.0F;

    private HoloShaders() {
    }

    public static void register(final RegisterShadersEvent event) {
        // A broken shader degrades to the geometry-only path instead of failing the renderer.
        try {
            // additive is assigned in the callback, so it stays null until the event delivers the
            // loaded instance.
            event.registerShader(new ShaderInstance(event.getResourceProvider(), ADDITIVE_ID,
                    DefaultVertexFormat.POSITION_COLOR), instance -> additive = instance);
        } catch (final Exception exception) {
            failed = true;
            additive = null;
            CreateStats.LOGGER.warn("[create_stats] Holographic Projector Mk III core shader did not build; "
                    + "falling back to the geometry only path. {}", exception.toString());
        }
    }

    public static boolean available() {
        // Both checks are needed: one for a build that threw, and one for a callback that has not
        // run yet.
        return !failed && additive != null;
    }

    /** The core shader with the current animation uniforms, or vanilla so a failed load stays visible. */
    public static ShaderInstance activeOrFallback() {
        final ShaderInstance instance = additive;
        // Returns the vanilla position-colour shader whenever the core shader is not loaded, so
        // geometry drawn through the shaded layer still renders.
        if (instance == null) {
            return GameRenderer.getPositionColorShader();
        }
        set(instance, "HoloTime", time);
        set(instance, "HoloScan", scan);
        set(instance, "HoloDissolve", dissolve);
        return instance;
    }

    private static void set(final ShaderInstance instance, final String name, final float value) {
        // A uniform name that the shader program lacks is skipped without error.
        final Uniform uniform = instance.getUniform(name);
        if (uniform != null) {
            uniform.set(value);
        }
    }

    /** Called once per rendered projector per frame; dissolve is clamped to 0..1. */
    public static void frame(final float frameTime, final float scanFrequency, final float bootDissolve) {
        time = frameTime;
        scan = scanFrequency;
        // Only dissolve is clamped. For example, -0.2 becomes 0, 1.4 becomes 1 and 0.5 is
        // unchanged.
        dissolve = bootDissolve < 0.0F ? 0.0F : Math.min(bootDissolve, 1.0F);
    }
}
