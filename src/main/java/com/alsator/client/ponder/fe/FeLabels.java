/*
 * Flags are overlay elements that each own a Fader. The instructions add a flag in begin and feed
 * its Fader every tick, either through follow, which waits for text to settle, or through steer,
 * which obeys an explicit up or down. Flag.render reads the fader's text, colour and interpolated
 * level, projects the anchor to screen and draws the text over a dark backdrop. clockText and
 * reason produce per-tick strings for such flags, where an empty string means nothing to show.
 */
package com.alsator.client.ponder.fe;

import com.alsator.client.ponder.Ease;
import com.alsator.client.ponder.KitInstruction;
import com.alsator.client.ponder.Labels;
import com.alsator.power.ponder.FePonderChapters;
import com.alsator.power.ponder.FePonderPlant;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Locale;
import java.util.function.IntFunction;
import java.util.function.IntPredicate;

import net.createmod.ponder.foundation.PonderScene;
import net.createmod.ponder.foundation.ui.PonderUI;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

/**
 * Small text flags beside scene anchors: coloured text on a translucent
 * black backdrop, faded in and out over {@link #FADE} ticks. Travel labels
 * move along a {@link FePaths.Path}.
 */
public final class FeLabels {

    private FeLabels() {}

    static final int FADE = 8;

    /**
     * Default number of ticks a text must stay unchanged before flag shows it.
     */
    static final int HOLD = 10;

    /** Colour of the time-warp readout. */
    static final int CLOCK = 0xB8C4D0;

    /** The colour with the given alpha applied. */
    static int withAlpha(int color, float alpha) {
        // For example, alpha 0.5 gives 128 and alpha 0 gives 4 rather than 0.
        int a = Math.max(Mth.clamp(Math.round(alpha * 255), 0, 255), 4); // alpha never drops below 4
        return a << 24 | (color & 0xFFFFFF);
    }

    /** Fade state of a flag and the text it shows. */
    static final class Fader
    {
        /**
         * Text being drawn; follow replaces it only once the level is at most 0.05.
         */
        String shown = "";
        int rgb = 0xFFFFFF;
        float level, prevLevel;
        private final int hold;
        /**
         * Last text seen and, in held, for how many consecutive ticks it has repeated.
         */
        private String pending = "";
        private int held;

        Fader(int hold)
        {
            this.hold = hold;
        }

        /** Fades in text once it has stayed the same for {@code hold} ticks; a
         *  different text first fades the shown one out before swapping. */
        void follow(String text, int rgb, boolean hiding)
        {
            // Any change resets the counter, so with hold 10 a new text first shows on its
            // eleventh consecutive tick.
            held = text.equals(pending) ? held + 1 : 0;
            pending = text;
            prevLevel = level;
            // Empty text, text that has not yet settled, or hiding all count as unwanted and fade
            // out.
            boolean wanted = !text.isEmpty() && held >= hold && !hiding;
            // A new wanted text first fades the old one down by 0.125 per tick, which takes 8
            // ticks from 1 to 0. The tick after that swaps in the new text and colour, so the
            // colour always changes together with the text.
            if (!wanted) level = Math.max(0, level - 0.125f);
            else if (!text.equals(shown) && level > 0.05f)
                level = Math.max(0, level - 0.125f);
            else { shown = text; this.rgb = rgb; level = Math.min(1, level + 0.125f); }
        }

        /** Fades in with the given text while {@code up}, out otherwise. */
        void steer(boolean up, String text)
        {
            prevLevel = level;
            if (up)
                shown = text;
            // There is no hold here, so the level moves on the very tick that up changes.
            level = up ? Math.min(1, level + 0.125f) : Math.max(0, level - 0.125f);
        }
    }

    /** A text flag drawn at an offset from its anchor. */
    static final class Flag extends FeOverlay
    {
        Labels.Anchor anchor;
        Fader fader;
        int dx, dy;
        /** Draw the flag to the left of the anchor. */
        boolean leftOf;

        @Override
        public void render(PonderScene scene, PonderUI ui, GuiGraphics graphics,
            float partialTicks, float fade)
        {
            if (fader == null) return;
            // Easing softens the start and end of the fade; the element's own fade multiplies in.
            float a = (float)Ease.SMOOTH.clamped(Mth.lerp(partialTicks, fader.prevLevel, fader.level)) * fade;
            if (a < 0.05f) return;
            if (fader.shown.isEmpty()) return;
            if (anchor == null) return;

            Vec2 normal = scene.getTransform().sceneToScreen(anchor.at(partialTicks), partialTicks);

            PoseStack pose = graphics.pose();
            pose.pushPose();
            // Glued to the anchor's screen position.
            pose.translate(normal.x, normal.y, 300);

            Font font = ui.getFontRenderer();
            // Two pixels of padding on each side of the text.
            int width = font.width(fader.shown) + 4;
            // Left flags end dx pixels before the anchor and right flags start dx after it; both
            // are offset by dy vertically.
            int x = leftOf ? -width - dx : dx, y = dy;
            // The black backdrop's alpha peaks at 102 of 255 when fully visible.
            int backdrop = Math.round(a * 102);
            graphics.fill(x, y, x + width, y + 10, backdrop << 24);
            graphics.drawString(font, fader.shown, x + 2, y + 1, withAlpha(fader.rgb, a), false);
            pose.popPose();
        }
    }

    /**
     * Registers the flag with the scene at once, visible, so later steps only drive its fader.
     */
    private static Flag element(
        PonderScene scene, Labels.Anchor anchor, Fader fader, int dx, int dy)
    {
        Flag flag = new Flag();
        flag.anchor = anchor;
        flag.fader = fader;
        flag.dx = dx; flag.dy = dy;
        flag.setVisible(true);
        scene.addElement(flag);
        return flag;
    }

    /**
     * A flag with a fixed word that moves along the path over the
     * instruction's duration, with eased progress.
     */
    public static KitInstruction travel(
        FePaths.Path path, String word, int color, boolean toLeft, int tick0, int ticks)
    {
        return new KitInstruction(tick0, ticks) {
            private Flag flag;
            private double was, now;

            @Override protected void begin(PonderScene scene) {
                // Progress resets in begin, so a replayed scene starts the flag at the path's
                // start.
                was = now = 0;
                Fader fader = new Fader(0);
                fader.rgb = color;
                // The anchor reads was and now from the instruction's fields. Each frame therefore
                // places the flag between the last two progress values by partial tick, scaled to
                // the path length.
                flag = element(scene, p -> path.at(Mth.lerp(p, was, now) * path.length()),
                    fader, 4, -12);
                flag.leftOf = toLeft;
            }
            @Override protected void step(PonderScene scene, int tick, boolean ending) {
                if (flag == null) return;
                was = now;
                // Progress reaches 1 when tick - start is totalTicks - 2. With 41 ticks it is 1/40
                // on the first step, and the max keeps the divisor at least 1 for one-tick
                // instructions.
                now = Ease.SMOOTH.clamped((tick - start + 1) / (double)Math.max(1, totalTicks - 1));
                // Fades out over the last FADE ticks while still moving.
                flag.fader.steer(!ending && tick - start < totalTicks - FADE, word);
                if (ending) flag.setVisible(false);
            }
        };
    }

    /** A flag whose text and colour are looked up every tick. */
    public static KitInstruction flag(
        Labels.Anchor anchor, IntFunction<String> text, IntFunction<Integer> rgb,
        int dx, int dy, int tick0, int ticks)
    {
        return flag(anchor, text, rgb, dx, dy, false, HOLD, tick0, ticks);
    }

    /** Like {@link #flag} but drawn to the left of the anchor. */
    public static KitInstruction flagLeft(
        Labels.Anchor anchor, IntFunction<String> text, IntFunction<Integer> rgb,
        int dx, int dy, int tick0, int ticks)
    {
        return flag(anchor, text, rgb, dx, dy, true, HOLD, tick0, ticks);
    }

    /** A flag whose text has to hold for {@code hold} ticks before it is shown. */
    static KitInstruction flag(
        Labels.Anchor anchor, IntFunction<String> text, IntFunction<Integer> rgb,
        int dx, int dy, boolean toLeft, int hold, int tick0, int ticks)
    {
        return new KitInstruction(tick0, ticks) {
            private Flag flag;

            @Override protected void begin(PonderScene scene) {
                flag = element(scene, anchor, new Fader(hold), dx, dy);
                flag.leftOf = toLeft;
            }
            @Override protected void step(PonderScene scene, int tick, boolean ending) {
                if (flag == null) return;
                // The ending tick is passed as hiding, which starts the fade-out.
                flag.fader.follow(text.apply(tick), rgb.apply(tick), ending);
                if (ending) flag.setVisible(false);
            }
        };
    }

    /** Time-warp readout: shown while the warp factor is above 1.05 and its
     *  peak within ±12 ticks is above 1.4, reporting that peak. */
    public static String clockText(FePonderChapters.Warp warp, int tick)
    {
        double peak = 0;
        // A window of 25 ticks centred on tick, so the reported figure is the window's maximum
        // even before the warp reaches it.
        for (int s = -12; s <= 12; s++) peak = Math.max(peak, warp.factor(tick + s));
        // The peak is rounded, so 2.6 reads time x3.
        return warp.factor(tick) > 1.05 && peak > 1.4
            ? String.format(Locale.ROOT, "time x%d", Math.round(peak)) : "";
    }

    /** Short shed reason for a connected but not admitted entry, empty otherwise. */
    public static String reason(FePonderPlant.Recording rec, int reached, int lead)
    {
        // Empty unless the entry is connected, not admitted, and its reason is a shed reason.
        return rec.connected[reached][lead] && !rec.admitted[reached][lead]
            && rec.reason[reached][lead].isShed()
            ? rec.reason[reached][lead].shortLabel() : "";
    }

    /**
     * A flag shown while {@code lingering} holds; the text is only updated
     * while visible, so it stays unchanged while fading out.
     */
    public static KitInstruction figure(
        Labels.Anchor anchor, IntFunction<String> text, IntPredicate lingering, int rgb,
        int dx, int dy, int tick0, int ticks)
    {
        return new KitInstruction(tick0, ticks) {
            private Flag flag;

            @Override protected void begin(PonderScene scene) {
                flag = element(scene, anchor, new Fader(0), dx, dy);
                flag.fader.rgb = rgb;
            }
            @Override protected void step(PonderScene scene, int tick, boolean ending) {
                if (flag == null) return;
                // Up only while lingering holds and before the last FADE ticks.
                boolean up = lingering.test(tick) && !ending && tick - start < totalTicks - FADE;
                // While fading out, the shown text is passed back, which freezes it.
                flag.fader.steer(up, up ? text.apply(tick) : flag.fader.shown);
                if (ending) flag.setVisible(false);
            }
        };
    }

    public static Labels.Anchor at(Vec3 pos)
    {
        // A fixed position that ignores the partial tick.
        return p -> pos;
    }
}
