/*
 * A subclass supplies `draw`, which is given a smoothstepped alpha. `level` rises or falls by one
 * eighth per tick toward the target from `fadeToward`. `show` wraps an overlay in a
 * `KitInstruction` that resets the level and adds the overlay to the scene at `begin`, runs the
 * beat's update each tick, and hides the overlay on the last tick.
 */
package com.alsator.client.ponder.powertrack;

import com.alsator.client.ponder.KitInstruction;

import net.createmod.ponder.foundation.PonderScene;
import net.createmod.ponder.foundation.element.AnimatedOverlayElementBase;
import net.createmod.ponder.foundation.ui.PonderUI;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

/// An overlay that fades in and out over a beat's span. Its opacity is stepped once per tick toward a target set by
/// the beat.
public abstract class PowerTrackOverlay extends AnimatedOverlayElementBase {
    protected float level;
    /**
     * The level from the previous tick, used with `level` to interpolate between ticks.
     */
    protected float levelOld;

    protected static final int FADE = 8;

    protected PowerTrackOverlay() {
        // Fully opaque base; visibility is driven by `level` instead.
        setFade(1f);
        setFade(1f);
    }

    protected float level(float partialTicks) {
        // Interpolated between the last two ticks and kept within 0..1.
        return Mth.clamp(Mth.lerp(partialTicks, levelOld, level), 0f, 1f);
    }

    /// Moves the level one eighth toward the target; called once per tick.
    protected void fadeToward(float target) {
        levelOld = level;
        // Example: from 0 it reaches 1 after eight calls; from 0.5 toward 1, one call gives 0.625.
        level = level < target ? Math.min(target, level + 1f / 8f) : Math.max(target, level - 1f / 8f);
    }

    @Override
    public final void render(PonderScene scene, PonderUI ui, GuiGraphics graphics, float partialTicks, float fade) {
        float t = level(partialTicks);
        // A level near zero draws nothing at all. Above that, the smoothstep turns 0.25 into
        // 0.15625 and keeps 0.5 at 0.5.
        if (t <= 0.01f) return;
        // Smoothstep the fade.
        draw(scene, ui, graphics, partialTicks, t * t * (3f - 2f * t));
    }

    protected abstract void draw(PonderScene scene, PonderUI ui, GuiGraphics graphics, float partialTicks, float alpha);

    static int argb(int rgb, float alpha) {
        // The alpha never falls below 4, so even a zero alpha returns 4 in the top byte.
        int a = Math.max(Mth.clamp(Math.round(alpha * 255f), 0, 255), 4);
        return a << 24 | (rgb & 0xFFFFFF);
    }

    /// Scales the colour's own alpha, all the way to nothing rather than to the floor `argb` keeps.
    static int fill(int color, float alpha) {
        // Example: the veil's alpha of 0x66 (102) at half strength becomes 51.
        int a = Math.round(((color >>> 24) & 0xFF) * Mth.clamp(alpha, 0f, 1f));
        return a << 24 | (color & 0xFFFFFF);
    }

    /// Shows the overlay for the span and hides it when the span is over.
    static <O extends PowerTrackOverlay> KitInstruction show(O overlay, Update<O> update, int start, int total) {
        return new KitInstruction(start, total) {
            @Override
            protected void begin(PonderScene scene) {
                // The level is reset at every `begin`, so each replay fades in from nothing.
                overlay.level = 0f;
                overlay.levelOld = 0f;
                overlay.setVisible(true);
                scene.addElement(overlay);
            }

            @Override
            protected void step(PonderScene scene, int localTick, boolean last) {
                // The update gets the local tick and the ticks left in the span.
                update.apply(scene, overlay, localTick, start + totalTicks - localTick - 1);
                // On the last tick of the span, the overlay is hidden outright, whatever its
                // level.
                if (last) overlay.setVisible(false);
            }
        };
    }

    @FunctionalInterface
    interface Update<O> {
        void apply(PonderScene scene, O overlay, int localTick, int ticksLeft);
    }
}
