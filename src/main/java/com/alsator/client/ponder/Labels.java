/*
 * Builds Ponder overlay labels that follow points in the scene: plain name tags, state chips that
 * flip to a new face when their text changes, and keycaps that dip while held. Each factory pairs
 * a fresh Label with an update lambda inside a Show. The Show adds the label to the scene when it
 * begins, runs the lambda every tick to rewrite the label's fields, and then sets the fade from
 * where that tick falls in the run. Label.render reads those fields each frame, projects the
 * anchor to the screen and hands drawing to the subclass in anchor-relative coordinates.
 */
package com.alsator.client.ponder;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.IntPredicate;

import net.createmod.catnip.math.Pointing;
import net.createmod.ponder.foundation.PonderScene;
import net.createmod.ponder.foundation.element.AnimatedOverlayElementBase;
import net.createmod.ponder.foundation.ui.PonderUI;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

public final class Labels {

    // Ponder world labels: small readouts anchored to points in the scene and
    // drawn in 2D screen space. Every label eases on and off over a few ticks
    // instead of snapping, and every one is its own element, so concurrent
    // labels each keep their own position and fade.

    private Labels() {}

    // --- Shared styling ---------------------------------------------------

    // The translucent plate every label sits on.
    private static final int VEIL = 0x66000000;

    // Screen-space depth the labels are drawn at.
    private static final float DEPTH = 300f;

    // 8 ticks in, 8 out.
    private static final int FADE = 8;

    // Applies a 0..1 fade as the alpha of a colour, never dropping below a
    // small floor alpha.
    static int withAlpha(int rgb, float alpha) {
        // Scales the fade to a byte, clamps it to 0..255, then raises anything below 4 up to 4.
        // For example, alpha 0.5 gives round(127.5) = 128 (0x80), and alpha 0 gives 4. The rgb
        // value is masked to 24 bits, so any alpha already in it is replaced.
        int a = Math.max(Mth.clamp(Math.round(alpha * 0xFF), 0, 0xFF), 4);
        return (a << 24) | (rgb & 0xFFFFFF);
    }

    // The plate's translucency, scaled by the label's fade.
    static int veil(float enter) {
        // The plate is black with alpha 0x66 (102) at full fade. For example, enter 0.5 gives
        // round(51) = 0x33, so the colour is 0x33000000. The low 24 bits are always zero, so the
        // plate is always black.
        return Math.round(0x66 * enter) << 24;
    }

    // --- The shared frame -------------------------------------------------

    /** Where a label is anchored, as a function of the partial tick. */
    @FunctionalInterface
    public interface Anchor {
        /**
         * Evaluated every frame with the partial tick, so an anchor that moves between ticks can
         * be placed smoothly instead of stepping once per tick.
         */
        Vec3 at(float partialTicks);
    }

    /**
     * The shared element: positions itself at its anchor's screen position and
     * lets the subclass draw the content.
     */
    abstract static class Label extends AnimatedOverlayElementBase {
        /**
         * Written by the Show update each tick and read by render; a null anchor or empty text
         * keeps the label from drawing.
         */
        Anchor anchor;
        String text = "";
        int rgb = 0xFFFFFF;

        @Override
        public void render(PonderScene scene, PonderUI ui, GuiGraphics graphics, float partialTick, float fade) {
            // Nearly faded out labels are not drawn at all.
            if (fade < 0.05f || text.isEmpty() || anchor == null) {
                return;
            }
            // Projects the anchor into screen space and moves the origin there at depth DEPTH, so
            // subclasses draw relative to the anchor point. The push/pop pair keeps this
            // translation out of later rendering.
            Vec2 screen = scene.getTransform().sceneToScreen(anchor.at(partialTick), partialTick);
            PoseStack stack = graphics.pose();
            stack.pushPose();
            stack.translate(screen.x, screen.y, DEPTH);
            // The overlay fade is handed on as enter, which subclasses use to scale plate and text
            // alpha.
            draw(graphics, ui.getFontRenderer(), fade, partialTick);
            stack.popPose();
        }

        abstract void draw(GuiGraphics graphics, Font font, float enter, float partialTick);

        static void nameTag(GuiGraphics graphics, Font font, String text, int x, int y, int rgb, float enter) {
            // The plate is the text width plus 2px padding on each side and 10px tall, with the
            // text inset 2px right and 1px down. For example, a 20px-wide string gets a 24x10
            // plate. Plate and text both fade with enter.
            int w = font.width(text) + 4;
            graphics.fill(x, y, x + w, y + 10, veil(enter));
            graphics.drawString(font, text, x + 2, y + 1,
                    withAlpha(rgb, enter), false);
        }
    }

    // --- Persistent labels --------------------------------------------------

    /**
     * The "what is this thing" tag: a plate with the label, offset from its
     * anchor by {@code dx}/{@code dy}.
     */
    static final class Tag extends Label {

        /**
         * The defaults put the plate 6px right of and 5px above the anchor; tag() overwrites both
         * every tick.
         */
        int dx = 6;
        int dy = -5;

        @Override
        void draw(GuiGraphics graphics, Font font, float enter, float partialTick) {
            nameTag(graphics, font, text, dx, dy, rgb, enter);
        }
    }

    /**
     * Creates a persistent name tag anchored in the scene. Fades in over
     * {@link #FADE} ticks starting at {@code start} and fades out over the
     * last {@link #FADE} ticks of {@code totalTicks}.
     */
    public static KitInstruction tag(Anchor at,
            IntFunction<String> text, IntFunction<Integer> rgb,
            int dx, int dy, int start, int totalTicks) {
        // The update re-reads text and colour every tick, so the tag's content can change while it
        // is shown. The rgb result is unboxed into an int field, so it must never return null.
        return new Show<>(start, totalTicks, new Tag(),
                (tag, tick) -> {
                    tag.anchor = at;
                    tag.text = text.apply(tick);
                    tag.rgb = rgb.apply(tick);
                    tag.dx = dx;
                    tag.dy = dy;
                });
    }

    // --- Morphing chip ------------------------------------------------------

    /**
     * The state chip. When the text changes, it doesn't just pop — it flips
     * like a card, squeezing flat and turning to the new face over ten ticks.
     */
    static final class Chip extends Label {

        /**
         * The face waiting behind the flip, or null; it replaces text and rgb when the flip
         * finishes.
         */
        String next;
        int nextRgb;
        // Progress of the current flip in ticks; 0 means no flip is running.
        int flip;
        /**
         * Copies of flip and rise from the previous tick, so draw can interpolate between ticks
         * with the partial tick.
         */
        int prevFlip;
        static final int FLIP = 10;
        // How many pixels the chip is lifted above its anchor.
        float rise;
        float prevRise;

        @Override
        void draw(GuiGraphics graphics, Font font, float enter, float partialTick) {
            // Phase runs from 0 to 1 over the flip, and the width factor is |cos(phase·π)|: 1 at
            // the start, 0 halfway and 1 again at the end. For example, prevFlip 2, flip 3 and
            // partial tick 0.5 give phase 0.25, so the chip is drawn about 0.71 of its width.
            float phase = Mth.lerp(partialTick, prevFlip, flip) / FLIP;
            float squeeze = (flip == 0 && prevFlip == 0) ? 1f : Math.abs(Mth.cos(phase * Mth.PI));
            // The face swaps at phase 0.5, the moment the chip is edge-on, so the squeeze hides
            // the change of text and colour.
            String shown = phase < 0.5f || next == null ? text : next;
            int shownRgb = phase < 0.5f || next == null ? rgb : nextRgb;

            int w = font.width(shown) + 4;
            float lift = Mth.lerp(partialTick, prevRise, rise);
            PoseStack stack = graphics.pose();
            stack.pushPose();
            // Lift is applied before the scale, and the scale is taken about the anchor's x, so
            // the chip narrows around its centre. The 0.02 floor keeps a sliver instead of a
            // zero-width transform.
            stack.translate(0, -lift, 0);
            stack.scale(Math.max(0.02f, squeeze), 1f, 1f);
            // A small stem between the anchor and the plate.
            graphics.fill(-1, -3, 1, 0, veil(enter));
            // The plate spans y -13 to -3, so its bottom edge meets the top of the 3px stem, and
            // -w/2 centres it over the anchor.
            nameTag(graphics, font, shown, -w / 2, -13, shownRgb, enter);
            stack.popPose();
        }

        /** Advances the flip (called once per tick, before rendering that tick). */
        void tickFlip() {
            // These snapshots, taken before advancing, become the start point that this tick's
            // frames interpolate from.
            prevFlip = flip;
            prevRise = rise;
            // A running flip counts from 1 to 10, one step per call. The call that would reach 11
            // ends the flip, zeroes both flip and prevFlip so draw sees no flip, and commits the
            // pending face.
            if (flip > 0) {
                flip++;
                if (flip > FLIP) {
                    flip = 0;
                    prevFlip = 0;
                    if (next != null) {
                        text = next;
                        rgb = nextRgb;
                        next = null;
                    }
                }
            }
        }
    }

    /**
     * Creates a morphing state chip anchored in the scene. The chip's text and
     * colour are computed per tick from {@code text}; when the string differs
     * from what is displayed, it flips over 10 ticks.
     */
    public static KitInstruction chip(Anchor at,
            IntFunction<String> text,
            Function<String, Integer> rgbFor,
            int start, int totalTicks) {
        // One Chip instance lives in the Show, so its state from an earlier run carries over until
        // the first-tick reset below.
        return new Show<>(start, totalTicks, new Chip(),
                (chip, tick) -> {
                    chip.anchor = at;
                    String now = text.apply(tick);
                    // Because the chip advances before the reset and before arming, a flip armed
                    // on this tick starts at 1 and first advances on the next tick.
                    chip.tickFlip();
                    // On the first tick the chip shows the current face outright.
                    if (tick == start) {
                        chip.text = now;
                        chip.rgb = rgbFor.apply(now);
                        chip.next = null;
                        // Clearing next and flip here also drops any flip left over from an
                        // earlier run, so the first comparison below finds no change.
                        chip.flip = 0;
                        chip.rise = 0f;
                        chip.prevRise = 0f;
                    }
                    // Rises 4px over the label's first 8 ticks.
                    chip.rise = 4f * (float) Ease.OUT_CUBIC.clamped((tick - start + 1) / 8.0);
                    // Arm a flip only when no flip is running.
                    if (!now.equals(chip.next != null ? chip.next : chip.text) && chip.flip == 0) {
                        // The new value is compared with the pending face when there is one,
                        // otherwise with the shown text. A value that changes mid-flip therefore
                        // waits until the flip ends and is armed on a later tick. The rgbFor
                        // result is unboxed, so it must not return null.
                        chip.next = now;
                        chip.nextRgb = rgbFor.apply(now);
                        chip.flip = 1;
                    }
                });
    }

    // --- Input keycap -------------------------------------------------------

    /**
     * A keycap that dips down when "held", brightening its text while held.
     */
    static final class Keycap extends Label {

        /**
         * held is this tick's input; dip is the press depth from 0 to 1, with prevDip kept for
         * interpolation.
         */
        boolean held;
        boolean wasHeld;
        float dip;
        float prevDip;

        @Override
        void draw(GuiGraphics graphics, Font font, float enter, float partialTick) {
            // The key is the text width plus 3px padding on each side and 12px tall, with the text
            // at (3, 2).
            int w = font.width(text) + 6;
            int h = 12;
            float press = Mth.lerp(partialTick, prevDip, dip);
            // Enter slides the key in from slightly above; a press pushes it down.
            PoseStack stack = graphics.pose();
            stack.pushPose();
            // Moves the key down by up to 2px for a full press and up by up to 6px while faded
            // out. At enter 0 it sits 6px above the anchor; at enter 1 and press 1 it sits 2px
            // below.
            stack.translate(0, press * 2 + (1f - enter) * -6f, 0);
            // The box's boolean style flag switches once the interpolated press passes halfway.
            PonderUI.renderSpeechBox(graphics, 0, 0, w, h, press > 0.5f, Pointing.DOWN, true);
            // Raised by 100 in depth so the text draws over the box.
            stack.translate(0, 0, 100f);
            graphics.drawString(font, text, 3, 2,
                    withAlpha(held ? 0xFFFFFF : 0xE0E0E0, enter), false);
            stack.popPose();
        }

        /** Records one tick of the held state, advancing the press animation. */
        void tickHeld(boolean nowHeld) {
            prevDip = dip;
            wasHeld = held;
            held = nowHeld;

            // A held tick deepens the press by 0.5 and a released tick eases it by 0.34, both
            // clamped to 0..1. A full press takes two ticks and a release takes three (1 → 0.66 →
            // 0.32 → 0).
            if (held) {
                dip = Math.min(1f, dip + 0.5f);
            } else {
                dip = Math.max(0f, dip - 0.34f);
            }
        }
    }

    /**
     * A state writer applied to a label once per tick over its life.
     */
    @FunctionalInterface
    interface Update<L extends Label> {
        /**
         * Called by Show.step once per tick with the absolute tick, before the fade is computed.
         */
        void apply(L label, int tick);
    }

    /**
     * Creates a keycap that dips while {@code held} is true for the tick.
     */
    public static KitInstruction keycap(Anchor at, String text,
            IntPredicate held, int start, int totalTicks) {
        // The text is fixed; only the held state is sampled each tick.
        return new Show<>(start, totalTicks, new Keycap(),
                (cap, tick) -> {
                    cap.anchor = at;
                    cap.text = text;
                    cap.tickHeld(held.test(tick));
                });
    }

    // --- Timeline plumbing --------------------------------------------------

    /**
     * A self-fading holder for a label: registers it at {@link #start},
     * animates its fade over the first and last {@link #FADE} ticks, then
     * hides it.
     */
    private static final class Show<L extends Label> extends KitInstruction {
        private final L label;
        private final Update<L> set;

        /**
         * 17 is two FADE ramps plus one tick, so the fade-in and fade-out never overlap. For
         * example, with 17 ticks from start 0, tick 8 gives min(9/8, 8/8) = 1, the single
         * full-strength tick.
         */
        Show(int start, int totalTicks, L label, Update<L> set) {
            // Every label lasts at least 17 ticks.
            super(start, Math.max(totalTicks, 17));
            this.label = label;
            this.set = set;
        }

        @Override
        protected void begin(PonderScene scene) {
            label.setFade(0);
            label.setFade(0);
            // Fade is zeroed and the visible flag set before the label joins the scene, so it
            // draws nothing until the first step raises the fade past 0.05.
            label.setVisible(true);
            scene.addElement(label);
        }

        @Override
        protected void step(PonderScene scene, int tick, boolean out) {
            set.apply(label, tick);
            // Ramps up over the first FADE ticks and down over the last FADE ticks.
            float enter = Math.min(1f, Math.min(
                    (tick - start + 1) / (float) FADE,
                    (start + totalTicks - tick - 1) / (float) FADE));
            // The ramp is linear before easing. For example, with start 20 and totalTicks 40, tick
            // 20 gives 0.125, tick 27 reaches 1 and tick 59 gives 0. Ease.SMOOTH.clamped then
            // reshapes it before it becomes the overlay fade.
            label.setFade((float) Ease.SMOOTH.clamped(enter));
            // On the final step the label is hidden, not removed from the scene.
            if (out) {
                label.setVisible(false);
            }
        }
    }
}
