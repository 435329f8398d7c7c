/*
 * Builds the screen overlays for the seismic scanner ponder scenes. Each factory method creates a
 * SeismicOverlay subclass, sets its fixed fields and passes SeismicOverlay.show an updater lambda.
 * The updater refreshes the changing fields from the local tick and steers the fade with
 * fadeToward. Each draw method reads those fields and the fade factor out, projects any scene
 * anchor to the screen, and draws inside a pose pushed to DEPTH. Reading.rect is shared by the
 * reading overlay and readingClear, so VeinView gets the same rectangle that the reading veil
 * covers, and only while readingUp holds.
 */
package com.alsator.client.ponder.seismic;

import com.alsator.blockentity.SeismicScannerBE;
import com.alsator.client.ponder.KitInstruction;
import com.alsator.client.tuner.TunerIcons;
import com.alsator.seismic.SeismicCatalog;
import com.alsator.seismic.SeismicCharge;
import com.alsator.seismic.SeismicTrace;
import com.alsator.tuner.TunerRange;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Locale;
import java.util.function.IntFunction;
import java.util.function.IntPredicate;

import net.createmod.ponder.foundation.PonderScene;
import net.createmod.ponder.foundation.ui.PonderUI;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

/**
 * Screen overlays for the seismic scanner ponder scenes: anchored tags, a miniature tuner hub,
 * a recorder trace, a note line and the survey reading.
 */
public final class SeismicOverlays {

    private SeismicOverlays() {}

    /**
     * Z offset applied by every draw so overlays sit in front of the scene; each draw pushes and
     * pops its own pose.
     */
    static final float DEPTH = 300f;
    /**
     * Translucent black (alpha 0x66) used as the backing behind text lines.
     */
    static final int VEIL = 0x66000000;
    /**
     * Updaters turn toward fading out once fewer than this many ticks remain.
     */
    static final int FADE_OUT = 9;
    /**
     * Longer fade lead for the reading line; readingUp also depends on it.
     */
    static final int READING_OUT = 20;

    // --- Anchored tags -----------------------------------------------------------------------------

    @FunctionalInterface
    public interface Anchor {
        /** Scene-space position at the given partial tick. */
        Vec3 at(float pt);
    }

    /** A line of text drawn over a projected scene point, recomputed every tick. */
    static final class Tag extends SeismicOverlay {
        Anchor anchor;
        String text = "";
        int rgb = 0xFFFFFF;
        int dx;
        /**
         * The default places the tag twelve pixels above the projected point.
         */
        int dy = -12;

        @Override
        protected void draw(PonderScene scene, PonderUI ui, GuiGraphics g, float pt, float out) {
            // An updater can hide the tag by returning an empty string.
            if (anchor == null || text.isEmpty()) return;
            Vec2 p = scene.getTransform().sceneToScreen(anchor.at(pt), pt);
            Font f = ui.getFontRenderer();
            PoseStack ps = g.pose();
            ps.pushPose();
            ps.translate(p.x + dx, p.y + dy, DEPTH);
            // Adds two pixels of padding per side; -w/2 and w - w/2 split odd widths exactly, e.g.
            // text 31 gives w 35, spanning -17 to 18.
            int w = f.width(text) + 4;
            g.fill(-w / 2, -1, w - w / 2, 9, fill(VEIL, out));
            g.drawString(f, text, -w / 2 + 2, 0, argb(rgb, out), false);
            ps.popPose();
        }
    }

    /** {@code text} receives the local tick. */
    public static KitInstruction tag(Anchor anchor, IntFunction<String> text, int rgb, int dx, int dy,
                                     int barIn, int barOut) {
        // The text function runs on every update with the local tick, so the label can change as
        // the scene plays.
        Tag t = new Tag();
        t.anchor = anchor;
        t.rgb = rgb;
        t.dx = dx;
        t.dy = dy;
        return SeismicOverlay.show(t, (s, o, local, remaining) -> {
            o.text = text.apply(local);
            o.fadeToward(remaining < FADE_OUT ? 0f : 1f);
        }, barIn, barOut);
    }

    // --- The knob hub ------------------------------------------------------------------------------

    /** A miniature of the scanner's tuner hub, drawn over an anchored point. */
    static final class Hub extends SeismicOverlay {
        static final int W = 120;
        static final int H = 48;
        private static final int OUTLINE = 0xFF000000;
        private static final int HIGHLIGHT = 0xFFFFFFFF;
        private static final int FACE = 0xFFC6C6C6;
        private static final int RECESSED = 0xFF8B8B8B;
        private static final int SLOT_DARK = 0xFF373737;
        private static final int SHADOW = 0xFF555555;
        private static final int LABEL = 0xFF404040;
        private static final int WARN = 0xFFAA0000;

        Anchor anchor;
        int dx;
        String station = "";
        int range = 32;
        float rise;

        @Override
        protected void draw(PonderScene scene, PonderUI ui, GuiGraphics g, float pt, float out) {
            if (anchor == null) return;
            Vec2 p = scene.getTransform().sceneToScreen(anchor.at(pt), pt);
            Font f = ui.getFontRenderer();
            PoseStack ps = g.pose();
            ps.pushPose();
            // Centred on the anchor; slides up six pixels as it fades in.
            ps.translate(Math.round(p.x + dx - W / 2f), Math.round(p.y - 24 + 6 * (1 - out)), DEPTH);

            // Later fills paint over earlier ones: black outline, grey face, then a white top and
            // left edge and a dark bottom and right edge for a raised bevel.
            g.fill(0, 0, W, H, fill(OUTLINE, out));
            g.fill(1, 1, W - 1, H - 1, fill(FACE, out));
            g.fill(1, 1, W - 1, 2, fill(HIGHLIGHT, out));
            g.fill(1, 1, 2, H - 1, fill(HIGHLIGHT, out));
            g.fill(1, H - 2, W - 1, H - 1, fill(SHADOW, out));
            g.fill(W - 2, 1, W - 1, H - 1, fill(SHADOW, out));

            // Icon slot.
            g.fill(4, 4, 22, 22, fill(SLOT_DARK, out));
            g.fill(5, 5, 22, 22, fill(HIGHLIGHT, out));
            g.fill(5, 5, 21, 21, fill(RECESSED, out));
            // An empty station string switches the hub to its "no station" texts, hides the icon
            // and shows a cost of zero.
            boolean on = !station.isEmpty();
            String nameText, detailText;
            if (on) {
                // TunerIcons.draw takes no fade value, so the icon is simply withheld until the
                // panel is mostly faded in.
                if (out > 0.6f) TunerIcons.draw(g, "minecraft:iron_ore", 5, 5, 16);
                // Depth follows the clamped radius, not the raw range.
                nameText = Component.translatable(Blocks.IRON_ORE.getDescriptionId()).getString();
                detailText = Component.translatable("block.create_stats.seismic_scanner.tuner.depth",
                        SeismicCatalog.bowlBottom(64, SeismicCharge.clampRadius(range))).getString();
            } else {
                nameText = Component.translatable("create_stats.tuner.no_station").getString();
                detailText = Component.translatable("create_stats.tuner.draws_nothing").getString();
            }

            // Text sits above the panel fills.
            ps.translate(0, 0, 10);
            // Cut to 90 pixels so text starting at x 26 ends before the right border at 120.
            g.drawString(f, f.plainSubstrByWidth(nameText, 90), 26, 5, argb(LABEL, out), false);
            g.drawString(f, f.plainSubstrByWidth(detailText, 90), 26, 15, argb(SHADOW, out), false);

            // Burst cost at this range, right-aligned beside the range label.
            int cost = on ? SeismicCharge.burstFor(range) : 0;
            // Locale.ROOT keeps the grouping fixed regardless of the player's locale, e.g. 12345
            // shows as 12,345.
            String costText = Component.translatable("block.create_stats.seismic_scanner.tuner.cost",
                    String.format(Locale.ROOT, "%,d", cost)).getString();
            String rangeText = Component.translatable(
                    "block.create_stats.seismic_scanner.tuner.range", range).getString();
            // The range label is limited to the space left of the right-aligned cost, so the two
            // never overlap.
            g.drawString(f, f.plainSubstrByWidth(rangeText, 108 - f.width(costText)),
                    5, 26, argb(LABEL, out), false);
            g.drawString(f, costText, W - 5 - f.width(costText), 26, argb(LABEL, out), false);
            // The band warning takes the notch ladder's row; only one of the two is drawn.
            if (on && SeismicCatalog.bandMissed("c:ores/iron", 64, SeismicCharge.clampRadius(range))) {
                // Warn when the range misses the ore's densest band.
                g.drawString(f, f.plainSubstrByWidth(Component.translatable(
                        "block.create_stats.seismic_scanner.tuner.band",
                        SeismicCatalog.densest("c:ores/iron")).getString(), 110), 5, 37, argb(WARN, out), false);
            } else {
                // Notch ladder from the scanner's tuner range, pitch sized to fit the face.
                TunerRange tuning = SeismicScannerBE.RANGE;
                int notches = tuning.notches();
                // Pitch is 110 divided by the notch count, clamped to 3..7: ten notches give 11,
                // clamped to 7; sixteen give 6. Math.max(1, ...) avoids dividing by zero.
                int pitch = Math.max(3, Math.min(7, 110 / Math.max(1, notches)));
                // Notches up to and including the knob are lit; the knob's own notch gets the
                // black outline.
                int knob = tuning.notchOf(range);
                for (int i = 0; i < notches; i++) {
                    int nx = 5 + (i * pitch);
                    // Each notch is pitch - 1 pixels wide, leaving a one-pixel gap to the next.
                    g.fill(nx,             38, nx + pitch - 1, 42, fill(i == knob ? OUTLINE : SHADOW, out));
                    g.fill(nx + 1,         39, nx + pitch - 2, 41, fill(i <= knob ? HIGHLIGHT : RECESSED, out));
                }
            }
            ps.popPose();
        }
    }

    public static KitInstruction hub(Anchor anchor, int dx, IntFunction<String> station,
                                     IntFunction<Integer> range, int barIn, int barOut) {
        Hub h = new Hub();
        h.anchor = anchor;
        h.dx = dx;
        // Station and range are re-read every update, so a scene can turn the knob over time.
        return SeismicOverlay.show(h, (s, o, local, remaining) -> {
            o.station = station.apply(local);
            o.range = range.apply(local);
            o.fadeToward(remaining < FADE_OUT ? 0f : 1f);
        }, barIn, barOut);
    }

    // --- The recorder card ---------------------------------------------------------------------------

    /**
     * A scrolling seismograph trace; the blow and its echoes appear once the pass predicate fires.
     */
    static final class Recorder extends SeismicOverlay {
        /**
         * Horizontal space between the scene title and the card's left edge.
         */
        static final int GAP = 14;
        /**
         * Space between the card and the right screen edge.
         */
        static final int MARGIN = 12;
        static final int TOP = 9;
        static final int HEIGHT = 30;

        static final int PAPER = 0xFFE9E3D2;
        static final int RULE = 0xFFC9C0A8;
        static final int INK = 0xFF1C2954;
        static final int BRASS = 0xFFB8913A;
        static final int WORDS = 0xE0E0E0;

        String title = "";
        String label = "";
        /**
         * Sentinel far below any scene tick, kept until passNow first holds; after that blowAt and
         * echoes keep the values from the factory.
         */
        int blowAt = -(1 << 30);
        double strength;
        int[] echoes = new int[0];
        /**
         * Number of ticks of history spread across the plate width.
         */
        int span = 48;
        int tick;

        @Override
        protected void draw(PonderScene scene, PonderUI ui, GuiGraphics g, float pt, float out) {
            Font f = ui.getFontRenderer();
            int sw = ui.width;
            // Starts to the right of the scene title.
            int left = 125 + Math.min(180, f.width(title)) + GAP;
            int right = sw - MARGIN;
            if (right - left < 60) return;

            PoseStack ps = g.pose();
            ps.pushPose();
            ps.translate(0, 0, DEPTH);

            // Caption above the plate.
            g.drawString(f, label, left, 1, argb(WORDS, out * 0.85f), false);

            // Plate: brass frame, paper face, time rules, a horizon line and a moving needle.
            g.fill(left - 1, TOP + 1, right + 1, TOP + HEIGHT + 3, fill(BRASS, out));
            g.fill(left, TOP + 2, right, TOP + HEIGHT + 2, fill(PAPER, out));
            // Continuous time at the needle, including the partial tick so the trace scrolls
            // smoothly.
            double head = tick + pt;
            // Six pixels at the right are kept for the needle; e.g. a 246-pixel plate with span 48
            // gives 5 pixels per tick.
            double ppt = (double) (right - left - 6) / span;
            // Time rules fall on multiples of 20 ticks; e.g. head 57.5 starts at 40 and walks
            // back, and rules outside the plate are skipped by the bounds check.
            int lastMinute = (int) Math.floor(head / 20) * 20;
            for (int tk = lastMinute; tk > head - span - 20; tk -= 20) {
                int gx = (int) Math.round(right - 6 - (head - tk) * ppt);
                if (gx > left && gx < right - 6) g.fill(gx, TOP + 3, gx + 1, TOP + HEIGHT + 1, fill(RULE, out));
            }
            // Baseline at y 26, inside the paper, which runs from 11 to 41.
            int eq = 26;
            g.fill(left + 1, eq, right - 6, eq + 1, fill(RULE, out * 0.6f));

            // The trace, sampled every half pixel from the needle back to the left edge.
            double pxPer = ppt;
            double px = Double.NaN, py = Double.NaN;
            // x counts pixels left of the needle and converts back to a tick h; samples before
            // blowAt are passed zero strength.
            for (double x = 0; x <= (right - 6) - left; x += 0.5) {
                double h = head - (x / pxPer);
                double r = SeismicTrace.at(h, blowAt, h >= blowAt ? strength : 0, echoes);
                double sx = (right - 6) - x;
                // One trace unit is 12.5 pixels, with positive readings drawn upward.
                double sy = eq - r * 12.5;
                // The NaN check lets the first sample only seed the previous point, so no segment
                // starts from nowhere.
                if (!Double.isNaN(px)) stroke(g, px, py, sx, sy, fill(INK, out));
                px = sx;
                py = sy;
            }

            // The needle marker uses the same formula at head, so it sits on the trace's right
            // end.
            int ny = (int) Math.round(eq - SeismicTrace.at(head, blowAt,
                    head >= blowAt ? strength : 0, echoes) * 12.5);
            g.fill(right - 6, ny - 1, right - 1, ny + 1, fill(BRASS, out));
            g.fill(right - 2, TOP + 2, right - 1, TOP + HEIGHT + 2, fill(BRASS, out * 0.7f));

            ps.popPose();
        }

        /** One-pixel-wide vertical segment joining two neighbouring samples. */
        private static void stroke(GuiGraphics g, double x1, double y1, double x2, double y2, int c) {
            int xa = (int) Math.floor(Math.min(x1, x2));
            int ya = (int) Math.floor(Math.min(y1, y2));
            // Covers from the lower to the higher sample, at least one pixel tall so flat
            // stretches still show.
            g.fill(xa, ya, xa + 1, Math.max(ya + 1, (int) Math.ceil(Math.max(y1, y2))), c);
        }
    }

    public static KitInstruction recorder(String title, String label, IntPredicate passNow, int blowAt,
                                          double strength, int[] echoes, int span, int barIn, int barOut) {
        Recorder r = new Recorder();
        r.title = title;
        r.label = label;
        r.strength = strength;
        r.span = span;
        return SeismicOverlay.show(r, (scene, o, local, remaining) -> {
            o.tick = local;
            // The predicate may hold on many ticks; setting the same values again has no further
            // effect.
            if (passNow.test(local)) {
                o.blowAt = blowAt;
                o.echoes = echoes;
            }
            o.fadeToward(remaining < FADE_OUT ? 0f : 1f);
        }, barIn, barOut);
    }

    // --- A note line shown while a predicate holds -----------------------------------------------------

    static final class SlowNote extends SeismicOverlay {
        String text = "";

        @Override
        protected void draw(PonderScene scene, PonderUI ui, GuiGraphics g, float pt, float out) {
            // A veil behind the text, then the line in light grey.
            PoseStack ps = g.pose();
            ps.pushPose();
            ps.translate(0, 0, DEPTH);
            Font f = ui.getFontRenderer();
            int x = 19, y = 58;
            // Fixed position near the top left; the veil is the text width plus six pixels.
            g.fill(x, y, x + 4 + f.width(text) + 2, y + 11, fill(VEIL, out));
            g.drawString(f, text, x + 3, y + 2, argb(0xE8E8E8, out), false);
            ps.popPose();
        }
    }

    public static KitInstruction slowNote(String text, IntPredicate shown, int barIn, int barOut) {
        SlowNote n = new SlowNote();
        n.text = text;
        // Fades in only while shown holds and more than FADE_OUT ticks remain.
        return SeismicOverlay.show(n, (s, o, local, remaining) ->
                o.fadeToward(shown.test(local) && remaining >= FADE_OUT ? 1f : 0f), barIn, barOut);
    }

    // --- The reading: centred text on a veil -------------------------------------------------------------

    static final class Reading extends SeismicOverlay {
        String text = "";

        @Override
        protected void draw(PonderScene scene, PonderUI ui, GuiGraphics g, float pt, float out) {
            Font f = ui.getFontRenderer();
            PoseStack ps = g.pose();
            ps.pushPose();
            ps.translate(0, 0, DEPTH);
            // Shares its geometry with readingClear through rect.
            int[] r = rect(f.width(text), ui.width, ui.height);
            g.fill(r[0], r[1], r[2], r[3], fill(VEIL, out));
            g.drawString(f, text, r[0] + 3, r[1] + 2, argb(0xFFFFFF, out), true);
            ps.popPose();
        }

        /** {@code {left, top, right, bottom}} of the veil; also handed to {@link VeinView.Clear}. */
        static int[] rect(int textWidth, int screenWidth, int screenHeight) {
            // E.g. a 400 by 240 screen and text 100 wide gives x 150, y 172 and {147, 170, 253,
            // 182}.
            int x = screenWidth / 2 - textWidth / 2;
            int y = screenHeight - 68;
            return new int[] {x - 3, y - 2, x + textWidth + 3, y + 10};
        }
    }

    public static KitInstruction reading(String text, int barIn, int barOut) {
        Reading r = new Reading();
        r.text = text;
        // Uses the longer READING_OUT lead, so the reading fades over more ticks than the other
        // overlays.
        return SeismicOverlay.show(r, (scene, o, local, remaining) ->
                o.fadeToward(remaining < READING_OUT ? 0f : 1f), barIn, barOut);
    }

    /** The clearance the {@link VeinView} consults: present exactly while the line is up. */
    public static VeinView.Clear readingClear(String text, int barIn, int barOut) {
        // Null while the line is down; otherwise the same rectangle the reading veil covers.
        return (tick, font, sw, sh) ->
                readingUp(tick, barIn, barOut) ? Reading.rect(font.width(text), sw, sh) : null;
    }

    /** Up from the start until eight ticks after the line begins to fade out. */
    static boolean readingUp(int tick, int barIn, int barOut) {
        // With barIn 100 and barOut 80 the line counts as up for ticks 100 through 167.
        return tick >= barIn && tick < barIn + barOut - READING_OUT + 8;
    }

    /** The survey's report line. */
    public static String readingLine(SeismicPonderSurvey.Survey s) {
        // Arguments are the iron ore name, the vein count, then the survey's nearest and bottom
        // values.
        return Component.translatable("block.create_stats.seismic_scanner.report.found",
                Component.translatable(Blocks.IRON_ORE.getDescriptionId()),
                s.veins().size(), s.nearest(), s.bottom()).getString();
    }

    /**
     * Interpolates from a to b with pt as the factor.
     */
    static float lerp(float pt, float a, float b) {
        return Mth.lerp(pt, a, b);
    }
}
