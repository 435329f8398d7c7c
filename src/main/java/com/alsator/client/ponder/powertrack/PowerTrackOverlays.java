/*
 * `tag` and `note` each build an overlay and pass it to `PowerTrackOverlay.show`, with an update
 * that refreshes its fields every tick and sets its fade target. Both start fading out once fewer
 * than `FADE_OUT` ticks remain. At one eighth per tick, eight ticks take a fully shown overlay
 * down to zero by the end of the span. Tags are projected from a scene point each frame; notes sit
 * at fixed screen coordinates.
 */
package com.alsator.client.ponder.powertrack;

import com.alsator.client.ponder.KitInstruction;

import java.util.function.IntFunction;
import java.util.function.IntPredicate;
import java.util.function.IntUnaryOperator;

import net.createmod.ponder.foundation.PonderScene;
import net.createmod.ponder.foundation.ui.PonderUI;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

/// Screen overlays for the Power Track ponder scenes: text plates anchored to points in the scene, and fixed notes.
public final class PowerTrackOverlays {
    private PowerTrackOverlays() {
    }

    /// Translucent black behind overlay text.
    static final int VEIL = 0x66000000;

    /// Z offset that lifts overlay text above the scene.
    static final float DEPTH = 300f;

    /// Ticks at the end of a span over which an overlay fades out.
    public static final int FADE_OUT = 8;

    @FunctionalInterface
    public interface Anchor {
        /**
         * Called every frame with the partial tick, so an anchor that follows something moving
         * stays smooth.
         */
        Vec3 at(float partialTicks);
    }

    static final class Tag extends PowerTrackOverlay {
        Anchor anchor;
        String text = "";
        int rgb = 0xFFFFFF;
        /**
         * `dx` and `dy` are screen-pixel offsets from the projected anchor; they are set anew
         * every tick by the update.
         */
        int dx;
        int dy;

        @Override
        protected void draw(PonderScene scene, PonderUI ui, GuiGraphics graphics, float partialTicks, float alpha) {
            // Projected every frame, since the anchor may be moving.
            if (text.isEmpty() || anchor == null) return;
            Vec2 at = scene.getTransform().sceneToScreen(anchor.at(partialTicks), partialTicks);
            Font font = ui.getFontRenderer();

            // Four extra pixels give two of padding on each side, and `x` centres the plate
            // horizontally on the anchor.
            int width = font.width(text) + 4;
            int x = Math.round(at.x) + dx - width / 2;
            int y = Math.round(at.y) + dy;

            // Raised in z so the plate draws over the scene.
            graphics.pose().pushPose();
            graphics.pose().translate(0f, 0f, DEPTH);

            // The plate is ten pixels tall, with the text one pixel below its top.
            graphics.fill(x, y, x + width, y + 10, fill(VEIL, alpha));
            graphics.drawString(font, text, x + 2, y + 1, argb(rgb, alpha), false);

            graphics.pose().popPose();
        }
    }

    /// A plate over a point in the scene. `news` and `color` are given the beat's local tick, so the text and its
    /// colour can follow the timeline.
    public static KitInstruction tag(Anchor anchor, IntFunction<String> news, IntUnaryOperator color, int dx, int dy,
                                     int start, int total) {
        return PowerTrackOverlay.show(new Tag(), (scene, tag, localTick, ticksLeft) -> {
            tag.anchor = anchor;
            tag.text = news.apply(localTick);
            tag.rgb = color.applyAsInt(localTick);
            tag.dx = dx;
            tag.dy = dy;
            // Every field is overwritten each tick, so `news` and `color` can change the text and
            // colour at any point in the beat.
            tag.fadeToward(ticksLeft >= FADE_OUT ? 1f : 0f);
        }, start, total);
    }

    static final class Note extends PowerTrackOverlay {
        String text = "";

        @Override
        protected void draw(PonderScene scene, PonderUI ui, GuiGraphics graphics, float partialTicks, float alpha) {
            Font font = ui.getFontRenderer();
            int width = font.width(text);
            graphics.pose().pushPose();
            graphics.pose().translate(0f, 0f, DEPTH);
            // The plate runs from x 19 to `25 + width` and y 58 to 69, leaving three pixels of
            // margin around text drawn at (22, 60).
            graphics.fill(19, 58, 23 + width + 2, 69, fill(VEIL, alpha));
            graphics.drawString(font, text, 22, 60, argb(0xE8E8E8, alpha), false);
            graphics.pose().popPose();
        }
    }

    /// A fixed line of text near the left edge of the screen, shown while `lit` holds for the beat's local tick.
    public static KitInstruction note(String text, IntPredicate lit, int start, int total) {
        return PowerTrackOverlay.show(new Note(), (scene, note, localTick, ticksLeft) -> {
            note.text = text;
            // When `lit` turns false, the note fades out mid-beat, and it fades back in whenever
            // `lit` turns true again before the last `FADE_OUT` ticks.
            note.fadeToward(lit.test(localTick) && ticksLeft >= FADE_OUT ? 1f : 0f);
        }, start, total);
    }
}
