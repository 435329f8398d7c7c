/*
 * Base for Ponder overlays whose visibility is a level from 0 to 1, which subclasses move with
 * fadeToward by one FADE step per tick. render interpolates the level across the partial tick,
 * draws nothing near zero, and passes draw a smoothstep-eased level. show wraps an overlay in an
 * instruction that resets its level, adds it to the scene, calls the update every tick with the
 * ticks left, and hides it on the last tick.
 */
package com.alsator.client.ponder.seismic;

import com.alsator.client.ponder.KitInstruction;

import net.createmod.ponder.foundation.PonderScene;
import net.createmod.ponder.foundation.element.AnimatedOverlayElementBase;
import net.createmod.ponder.foundation.ui.PonderUI;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

/**
 * A flat overlay drawn over a seismic Ponder scene, faded in and out by its own level.
 */
public abstract class SeismicOverlay extends AnimatedOverlayElementBase {

    /** [0..1], eased by {@link #fadeToward}. */
    protected float level, levelOld;

    /**
     * A full fade in or out takes eight ticks at 0.125 per tick.
     */
    protected static final int FADE = 8;

    protected SeismicOverlay() {
        setFade(1);
        setFade(1);
    }

    /** The level to draw at, interpolated across the tick. */
    protected float level(float partialTicks) {
        return Mth.clamp(Mth.lerp(partialTicks, levelOld, level), 0, 1);
    }

    /** Eases {@link #level} one tick toward {@code target}. */
    protected void fadeToward(float target) {
        levelOld = level;
        float step = 1f / FADE;
        // The step never passes target: from 0.95 toward 1 it stops at 1, not 1.075.
        level = level < target ? Math.min(target, level + step) : Math.max(target, level - step);
    }

    @Override
    public final void render(PonderScene scene, PonderUI screen,
                             GuiGraphics graphics, float partialTicks, float fade) {
        // Smoothstep example: level 0.5 stays 0.5, level 0.25 becomes 0.15625. Levels at or below
        // 0.01 draw nothing.
        float t = level(partialTicks);
        if (t <= 0.01f) return;
        // Smoothstep ease.
        draw(scene, screen, graphics, partialTicks, t * t * (3 - 2 * t));
    }

    /** Draws at eased {@code level}. */
    protected abstract void draw(PonderScene scene, PonderUI screen, GuiGraphics graphics,
                                 float partialTicks, float level);

    /** {@code rgb} at alpha {@code level}, with the alpha floored at 4. */
    static int argb(int rgb, float level) {
        // Example: level 0.5 gives alpha 128; even level 0 keeps alpha 4, never fully transparent.
        int a = Math.max(Mth.clamp(Math.round(level * 255), 0, 255), 4);
        return a << 24 | rgb & 0xFFFFFF;
    }

    /** {@code colour} with its alpha scaled by {@code factor}. */
    static int fill(int colour, float factor) {
        // Example: alpha 200 with factor 0.5 gives 100; factors outside 0 to 1 are clamped first.
        int a = Math.round((colour >>> 24 & 0xFF) * Mth.clamp(factor, 0, 1));
        return a << 24 | colour & 0xFFFFFF;
    }

    /**
     * Shows {@code overlay} from {@code start} for {@code duration} ticks, letting {@code update} work
     * it each tick, and hides it on the last one.
     */
    static <O extends SeismicOverlay> KitInstruction show(O overlay, Update<O> update,
                                                          int start, int duration) {
        return new KitInstruction(start, duration) {
            @Override
            protected void begin(PonderScene scene) {
                // The level restarts at 0 on every begin, so a reused overlay fades in again.
                overlay.level = overlay.levelOld = 0;
                overlay.setVisible(true);
                scene.addElement(overlay);
            }

            @Override
            protected void step(PonderScene scene, int tick, boolean last) {
                // remaining is start + totalTicks - tick - 1, so it reaches 0 when tick is start +
                // totalTicks - 1.
                update.apply(scene, overlay, tick, start + totalTicks - tick - 1);
                if (last) overlay.setVisible(false);
            }
        };
    }

    @FunctionalInterface
    interface Update<O> {
        void apply(PonderScene scene, O overlay, int tick, int remaining);
    }
}
