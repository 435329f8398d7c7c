/*
 * Paints one panel face onto a surface, always inside a clip of the face rectangle. paint clips
 * and hands off to paintFace. paintFace first offers the face to the train painter and the special
 * face modes; each of those gets only the glass wash on top. Otherwise it draws the ground and
 * glow, then one of three things: the glyph reading, the no-data face, or the header, hero block,
 * tiles and lamp strip. It advances the surface layer between stages. Geometry comes from bodyOf,
 * gapOf and scaleFor, and every tile draws through the one shared InstrumentCtx, which is refilled
 * before each draw.
 */
package com.alsator.statsmk3.paint;

import com.alsator.statsmk3.Mk3Settings;
import com.alsator.statsmk3.instrument.Instrument;
import com.alsator.statsmk3.instrument.InstrumentCtx;
import com.alsator.statsmk3.instrument.InstrumentRegistry;
import com.alsator.statsmk3.layout.Tile;
import com.alsator.statsmk3.ui.PanelSurface;
import com.alsator.statsmk3.ui.Rect;
import com.alsator.statsmk3.ui.Shapes;
import com.alsator.statsmk3.ui.Text;
import com.alsator.statsmk3.ui.Tokens;

import java.util.List;
import java.util.Locale;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Paints a {@link PanelModel} onto a {@link PanelSurface}.
 *
 * <p>Special face modes (train, storage, topology, Refined Storage,
 * efficiency, aero, drive, survey) hand the whole face to their own
 * painter. Otherwise the face is a header, an optional hero value, the
 * instrument tiles and a lamp strip:
 * <ul>
 *   <li><b>Level of detail.</b> {@link Lod} selects what is drawn at
 *       this size: glyph, hero, tiles, labels and header.</li>
 *   <li><b>Layout.</b> Tiles are placed by {@link LayoutResolver} within
 *       the {@link #bodyOf} rectangle, using the gap from {@link #gapOf}.
 *       Each tile's instrument is clipped to its own bounds.</li>
 *   <li><b>Auto-instruments.</b> A tile without an explicit instrument
 *       gets one by its size, chosen by {@link #autoRuleFor}.</li>
 * </ul>
 */
@OnlyIn(Dist.CLIENT)
public final class PanelPainter {

    /**
     * Only static methods are used, so no instance is ever made.
     */
    private PanelPainter() {}

    /** Context reused for every instrument draw, so no draw allocates one. */
    private static final InstrumentCtx SHARED = new InstrumentCtx();

    // ———————————————————————— copy ————————————————————————

    private static final String NO_DATA = "NO DATA";
    /**
     * Hint paintEmpty wraps under NO_DATA; it is dropped whole when its lines do not fit.
     */
    private static final String EMPTY_HINT = "Link a machine to this panel";

    // ———————————————————— layout geometry ————————————————————

    private static final Tile FULL_FACE = new Tile(0, 0, 1, 1);

    /** The smallest gap {@link #gapOf} returns when it has a layout to fit. */
    private static final float GAP_BUDGET = 0.5f;

    /** Breakpoints for {@link #autoRuleFor}. */
    public static final float TINY_TILE = 26f;
    /**
     * Compared against w / max(1, h), so a 120 x 30 tile (aspect 4) counts as wide.
     */
    public static final float WIDE_ASPECT = 3.2f;
    /**
     * Applies only to tiles whose aspect lies strictly between 0.7 and 1.4.
     */
    public static final float SQUARE_TILE = 46f;

    // ———————————————————— painting ————————————————————

    public static void paint(PanelSurface s, Rect r, PanelModel model, Lod lod) {
        // Returning before the clip keeps every clip matched by an unclip.
        if (r.isEmpty()) return;
        s.clip(r);
        try {
            paintFace(s, r, model, lod);
        } finally {
            // The unclip runs in finally, so a painter that throws still leaves the clip released.
            s.unclip();
        }
    }

    private static void paintFace(PanelSurface s, Rect r, PanelModel model, Lod lod) {
        PanelStyle style = model.style;

        // The train painter claims the whole face when it draws; only the
        // glass wash goes over it.
        if (TrainFacePainter.paint(s, r, model, lod)) {
            if (style.glass) drawGlass(s, r);
            return;
        }

        // The storage face paints its own face instead of the chrome below.
        if (model.faceMode == Mk3Settings.FaceMode.STORAGE) {
            StorageFacePainter.paint(s, r, model, lod);
            if (style.glass) drawGlass(s, r);
            return;
        }

        // The topology face paints its own face instead of the chrome below.
        if (model.faceMode == Mk3Settings.FaceMode.TOPOLOGY) {
            TopologyFacePainter.paint(s, r, model, lod);
            if (style.glass) drawGlass(s, r);
            return;
        }

        // The Refined Storage face paints its own face instead of the
        // chrome below.
        if (model.faceMode == Mk3Settings.FaceMode.REFINED_STORAGE) {
            RefinedStorageFacePainter.paint(s, r, model, lod);
            if (style.glass) drawGlass(s, r);
            return;
        }

        // The efficiency face paints its own face instead of the chrome
        // below.
        if (model.faceMode == Mk3Settings.FaceMode.EFFICIENCY) {
            EfficiencyFacePainter.paint(s, r, model, lod);
            if (style.glass) drawGlass(s, r);
            return;
        }

        // The aerodynamics faces paint their own face instead of the
        // chrome below.
        if (model.faceMode != null && model.faceMode.isAero()) {
            AeroFacePainter.paint(s, r, model, lod);
            if (style.glass) drawGlass(s, r);
            return;
        }

        // The drive faces paint their own face instead of the chrome below.
        if (model.faceMode != null && model.faceMode.isDrive()) {
            DriveFacePainter.paint(s, r, model, lod);
            if (style.glass) drawGlass(s, r);
            return;
        }

        // Survey faces paint their own face when a survey is present.
        if (model.faceMode != null && model.faceMode.isSurvey() && model.survey != null) {
            SurveyFacePainter.paint(s, r, model.survey,
                    SurveyFacePainter.modeOf(model.faceMode), lod, style.ground);
            if (style.glass) drawGlass(s, r);
            return;
        }

        // chassis: the ground fill with a faint accent glow
        Shapes.rect(s, r, style.ground);
        drawGlow(s, r, style);
        s.advanceLayer();

        // Example: density 1 on a 256 x 256 face gives scale 2 and a pad of 16.
        float pad = style.pad(8f) * scaleFor(r);

        // Glyph: one legible number for the primary channel, nearly
        // nothing else.
        if (lod.isGlyph()) {
            // The glyph runs before the hasData check; paintGlyph copes with a missing channel by
            // using fraction 0.
            paintGlyph(s, r, model, LayoutResolver.primary(model));
            // The header is drawn after the glyph reading, so it lands on top of the wash and
            // rail.
            if (lod.showsHeader()) drawHeader(s, r, model, pad, lod.headerAlpha());
            return;
        }

        if (!model.hasData()) {
            // The no-data face gets the ground and glow but no header, lamps or glass.
            paintEmpty(s, r, model);
            return;
        }

        if (lod.showsHeader()) drawHeader(s, r, model, pad, lod.headerAlpha());
        s.advanceLayer();

        // The body already leaves room for the lamp strip.
        float lampR = lampRadius(r);
        // An empty body means the pads, header and lamp strip used up the face, so nothing else is
        // drawn.
        Rect body = bodyOf(r, model, lod);
        if (body.isEmpty()) return;
        float gap = gapOf(r, model);

        PanelModel.Slot hero = LayoutResolver.primary(model);
        if (lod.showsHero()) {
            // a compact value block above the tiles
            float hh = Math.min(body.h * 0.44f, 52f * scaleFor(r)) * lod.heroAmount();
            if (hh > 12f) {
                drawHero(s, body.top(hh), model, hero, lod.heroAmount());
                // The tiles get what is left below the hero and one gap.
                body = body.below(hh + gap);
                if (body.isEmpty()) return;
            }
        }

        // Either the primary tile fills the body, or all tiles are laid out.
        if (lod.collapsesToPrimary()) {
            if (hero != null) {
                drawSlot(s, body, model, hero, lod);
            }
        } else {
            paintTiles(s, body, model, gap, lod);
        }
        s.advanceLayer();

        // Lamps last, in a strip along the bottom of the face.
        if (showLamps(model, r)) {
            // The strip sits one pad above the bottom, inside the lampR * 2 + pad * 0.75 that
            // bodyOf reserves.
            float ly = r.bottom() - pad - lampR * 2f;
            drawLamps(s, new Rect(r.x + pad, ly, r.w - pad * 2f, lampR * 2f), model, lampR);
        }

        // Glass is drawn last so the wash lies over the tiles and lamps.
        if (style.glass) drawGlass(s, r);
    }

    /**
     * The area the tiles are laid out in: the face minus its pads, the
     * header row when the header shows, and the lamp strip when lamps show.
     *
     * <p>Empty when the face itself is empty.
     */
    public static Rect bodyOf(Rect r, PanelModel model, Lod lod) {
        // gapOf also calls this, with Lod.FULL.
        if (r.isEmpty()) return Rect.EMPTY;
        float pad = model.style.pad(8f) * scaleFor(r);
        // The header height scales only with density, not with the face size.
        float head = lod.showsHeader() ? model.style.pad(13f) : 0f;
        float lamps = showLamps(model, r) ? lampRadius(r) * 2f + pad * 0.75f : 0f;
        // Example: a 128 x 128 face at density 1 with header and lamps has pad 8, head 13 and
        // lamps 2.4 * 2 + 6 = 10.8, giving a body of (8, 21, 112, 88.2).
        return new Rect(
                r.x + pad, r.y + pad + head,
                r.w - pad * 2f,
                r.h - pad * 2f - head - lamps);
    }

    /**
     * The gap between tiles: the style's padded gap, reduced so that the
     * gaps take at most half of the body on each axis, and never below
     * {@link #GAP_BUDGET} once a layout is present.
     */
    public static float gapOf(Rect r, PanelModel model) {
        float gap = model.style.pad(6f) * scaleFor(r);
        // The body is measured at Lod.FULL, so the gap does not depend on the Lod being painted.
        Rect body = bodyOf(r, model, Lod.FULL);
        if (body.isEmpty() || model.layout == null) return gap;
        int cols = Math.max(1, model.layout.cols());
        int rows = Math.max(1, model.layout.rows());
        // gaps take at most half of each axis, however fine the grid
        float g = gap;
        // Example: a 112 px body with 4 columns allows 56 / 3 = 18.7, so the style gap of 6
        // stands; 40 columns allow 56 / 39 = 1.44.
        if (cols > 1) g = Math.min(g, body.w * 0.5f / (cols - 1));
        if (rows > 1) g = Math.min(g, body.h * 0.5f / (rows - 1));
        // With 200 columns the limit would be 0.28, and the floor lifts it to 0.5 even though the
        // gaps then exceed half the axis.
        return Math.max(GAP_BUDGET, g);
    }

    private static float lampRadius(Rect r) {
        // Example: a 128 px face gives 2.4; a tiny face at scale 0.55 would give 1.32 and is
        // floored to 1.4.
        return Math.max(1.4f, 2.4f * scaleFor(r));
    }

    private static void paintTiles(PanelSurface s, Rect body, PanelModel model,
                                   float gap, Lod lod) {
        // A layout with no tiles falls back to its first channel as one
        // full-face tile.
        if (model.slots.isEmpty()) {
            // channelAt(0) may give null, and then the body stays blank.
            ChannelView v = model.channelAt(0);
            if (v != null) drawSlot(s, body, model, new PanelModel.Slot(FULL_FACE, v, false), lod);
            return;
        }
        for (PanelModel.Slot slot : model.slots) {
            // The rect comes from the tile's placement in the layout grid within the body, with
            // the shared gap.
            Rect tile = LayoutResolver.rectOf(slot.tile, model.layout, body, gap);
            // Tiles that are empty or culled by the surface are skipped without drawing any
            // backing.
            if (tile.isEmpty() || s.culled(tile)) continue;
            drawSlot(s, tile, model, slot, lod);
        }
    }

    private static void drawSlot(PanelSurface s, Rect tile, PanelModel model,
                                 PanelModel.Slot slot, Lod lod) {
        PanelStyle style = model.style;
        float scale = scaleFor(tile);
        float radius = Math.max(2f, 3f * scale);
        float labelAlpha = lod.labelAlpha();

        // Every tile gets the faint backing fill; the outline comes only with labels.
        Shapes.roundedRect(s, tile, radius, Tokens.alpha(0xFFFFFFFF, 0.018f));
        if (lod.showsLabels()) {
            Shapes.roundedRectOutline(s, tile, radius, 1f,
                    Tokens.fade(0xFF242932, labelAlpha));
        }

        Rect inner = tile.inset(style.pad(6f) * scale);
        if (inner.isEmpty()) return;

        // This is checked before the channel, so a lost tile shows NO SIGNAL even when its channel
        // is null.
        if (slot.lostSignal) {
            // lost signal is a tile fact, not a whole-face fact
            drawLostSignal(s, inner, slot.tile.channelId);
            return;
        }
        ChannelView cv = slot.channel;
        if (cv == null) return;

        // label strip at the top, when the tile wants one and has the height
        if (slot.tile.label && lod.showsLabels() && inner.h > 17f) {
            s.text(Text.truncate(s, cv.label.toUpperCase(Locale.ROOT), inner.w, 0.75f),
                    inner.x, inner.y, Tokens.fade(0xFF5F6773, labelAlpha), 0.75f);
            float used = Text.lineHeight(0.75f) + 3f;
            inner = new Rect(inner.x, inner.y + used, inner.w, inner.h - used);
        }
        if (inner.isEmpty()) return;

        // The rule is chosen from the rect left after the label strip, so adding a label can
        // change which instrument a tile gets.
        String instrumentId = instrumentFor(slot.tile, model, inner);

        // Non-numeric instruments get a value row above them when the tile
        // asks for it, has the height, and no hero already shows the value.
        if (slot.tile.value && inner.h > 30f && !lod.showsHero()
                && !"numeric".equals(instrumentId)) {
            // Example: an 80 px inner at scale 1 gives min(40, 34) = 34 px for the band.
            float vh = Math.min(inner.h * 0.5f, 34f * scale);
            drawValueBand(s, inner.top(vh), cv);
            inner = inner.below(vh + 2f * scale);
            if (inner.isEmpty()) return;
        }

        Instrument instrument = InstrumentRegistry.get(instrumentId);
        // below the instrument's own minimum size, fall back to the
        // numeric readout
        if (Math.min(inner.w, inner.h) < instrument.minSize()) {
            instrument = InstrumentRegistry.get("numeric");
        }

        // These fields are overwritten for each slot, so after a draw they hold the last tile's
        // values.
        SHARED.primary = cv;
        SHARED.all = model.channels;
        SHARED.style = style;
        SHARED.lod = lod;
        SHARED.time = model.time;
        SHARED.yAxis = slot.tile.yAxis();

        // every instrument draws inside its own rect
        s.clip(inner);
        instrument.draw(s, inner, SHARED);
        s.unclip();
    }

    /**
     * The instrument a tile draws: a tile with an explicit, registered
     * {@link Tile#instrumentId instrument} always wins; otherwise the
     * model's instrument for the tile's {@link AutoRule} is used.
     *
     * <ul>
     *   <li>tiny -> {@code model.autoTiny}</li>
     *   <li>wide -> {@code model.autoWide}</li>
     *   <li>square -> {@code model.autoSquare}</li>
     *   <li>otherwise -> {@code model.instrumentId}</li>
     * </ul>
     */
    private static String instrumentFor(Tile tile, PanelModel model,
                                             Rect inner) {
        // An empty or unregistered tile id falls through to the size rule rather than failing.
        if (tile.instrumentId != null && !tile.instrumentId.isEmpty()
                && InstrumentRegistry.exists(tile.instrumentId)) {
            return tile.instrumentId;
        }
        return switch (autoRuleFor(inner.w, inner.h)) {
            case TINY -> model.autoTiny;
            case WIDE -> model.autoWide;
            case SQUARE -> model.autoSquare;
            case DEFAULT -> model.instrumentId;
        };
    }

    /**
     * Which rule {@link #instrumentFor} applies at a tile size, each with a
     * label and a short description of when it applies.
     */
    public enum AutoRule {
        /**
         * The detail text repeats TINY_TILE, WIDE_ASPECT and SQUARE_TILE in words, so it must
         * change along with those constants.
         */
        TINY("Tiny tile", "under 26 px"),
        WIDE("Long and thin", "wider than 3.2 to 1"),
        SQUARE("Small square", "under 46 px"),
        DEFAULT("Everything else", "room for a plot");

        private final String label;
        private final String detail;

        AutoRule(final String label, final String detail) {
            this.label = label;
            this.detail = detail;
        }

        public String label() { return label; }
        public String detail() { return detail; }
    }

    /** Which {@link AutoRule} a tile of these dimensions falls under. */
    public static AutoRule autoRuleFor(final float w, final float h) {
        float min = Math.min(w, h);
        // The order matters: tiny wins first. A 100 x 20 tile is TINY even at aspect 5.
        if (min < TINY_TILE) return AutoRule.TINY;
        // Dividing by at least 1 keeps a zero or fractional height from blowing up the aspect.
        float aspect = w / Math.max(1f, h);
        if (aspect > WIDE_ASPECT) return AutoRule.WIDE;
        // Example: 40 x 36 has aspect 1.11, so it is SQUARE; 40 x 60 has aspect 0.67, so it is
        // DEFAULT.
        if (min < SQUARE_TILE && aspect > 0.7f && aspect < 1.4f) return AutoRule.SQUARE;
        return AutoRule.DEFAULT;
    }

    /**
     * The value band: the channel value fitted to the band, followed by
     * its unit when the unit takes no more than 40% of the width.
     */
    private static void drawValueBand(PanelSurface s, Rect band, ChannelView cv) {
        // An alerting channel's ink replaces its own colour.
        int ink = cv.alerting ? 0xFFFF5A47 : cv.color();
        float unitW = cv.unit.isEmpty() ? 0f
                : s.textWidth(cv.unit, 0.75f) + 4f;
        // The unit width includes a 4 px spacer. Example: a 45 px unit in a 100 px band exceeds
        // 40, so the unit is dropped and the value gets the full width.
        if (unitW > band.w * 0.4f) unitW = 0f;
        final var fitted = Text.fitValue(s, cv.value, band.w - unitW,
                band.h, 4f, 0.75f);
        // The value is centred vertically, but never placed above the band top when it is taller
        // than the band.
        float textY = band.y + Math.max(0f, (band.h
                - Text.lineHeight(fitted.scale())) * 0.5f);
        s.text(fitted.text(), band.x, textY, ink, fitted.scale());
        if (unitW > 0f) {
            // Adding the value's line height and subtracting the unit's aligns the bottoms of the
            // two lines.
            s.text(cv.unit,
                    band.x + s.textWidth(fitted.text(), fitted.scale()) + 4f,
                    textY + Text.lineHeight(fitted.scale())
                            - Text.lineHeight(0.75f), 0xFF5F6773, 0.75f);
        }
    }

    /** The tile for a channel that no longer reports: NO SIGNAL names who is missing. */
    private static void drawLostSignal(PanelSurface s, Rect channelRect, String channelId) {
        float cx = channelRect.centerX();
        float cy = channelRect.centerY();
        // Under 20 px, only NO SIGNAL is drawn, centred vertically.
        if (channelRect.h < 20f) {
            s.textCenterV("NO SIGNAL", cx, cy, 0xFFFBBF24, 0.75f);
            return;
        }
        // The two lines straddle the centre: NO SIGNAL one line above it, the channel name 2 px
        // below it.
        s.textCenter("NO SIGNAL", cx,
                cy - Text.lineHeight(0.75f), 0xFFFBBF24, 0.75f);
        s.textCenter(Text.truncate(s, prettyChannel(channelId),
                        channelRect.w, 0.75f), cx, cy + 2f,
                0xFF5F6773, 0.75f);
    }

    private static String prettyChannel(String id) {
        // Example: "x_auto_main_shaft" becomes "main shaft"; an id without the marker only has its
        // underscores replaced. Only the first marker counts.
        if (id == null || id.isEmpty()) return "unbound";
        // keep only what follows the "_auto_" marker
        int auto = id.indexOf("_auto_");
        String tail = auto >= 0 ? id.substring(auto + 6) : id;
        return tail.replace('_', ' ');
    }

    private static void drawHero(PanelSurface s, Rect hero, PanelModel model,
                                 PanelModel.Slot heroSlot, float alpha) {
        // With no hero slot or channel, the face's first channel is used.
        ChannelView p = heroSlot == null || heroSlot.channel == null
                ? model.channelAt(0) : heroSlot.channel;
        if (p == null || hero.isEmpty()) return;
        int ink = Tokens.fade(p.alerting ? 0xFFFF5A47 : p.color(), alpha);
        // The label line plus 2 px comes off the top; the value is centred in what remains.
        float headH = Text.lineHeight(0.75f) + 2f;
        s.text(Text.truncate(s, p.label.toUpperCase(Locale.ROOT), hero.w, 0.75f),
                hero.x, hero.y, Tokens.fade(0xFF5F6773, alpha), 0.75f);
        float valueH = hero.h - headH;
        float unitW = p.unit.isEmpty() ? 0f
                : s.textWidth(p.unit, 0.75f) + 4f;
        // Same 40% unit rule as drawValueBand, but all ink here is faded by the hero amount.
        if (unitW > hero.w * 0.4f) unitW = 0f;
        final var fitted = Text.fitValue(s, p.value, hero.w - unitW,
                valueH, 4f, 1f);
        float textY = hero.y + headH
                + Math.max(0f, (valueH - Text.lineHeight(fitted.scale())) * 0.5f);
        s.text(fitted.text(), hero.x, textY, ink, fitted.scale());
        if (unitW > 0f) {
            s.text(p.unit,
                    hero.x + s.textWidth(fitted.text(), fitted.scale()) + 4f,
                    textY + Text.lineHeight(fitted.scale())
                            - Text.lineHeight(0.75f), Tokens.fade(0xFF5F6773, alpha), 0.75f);
        }
    }

    private static void drawHeader(PanelSurface s, Rect r, PanelModel model,
                                   float pad, float alpha) {
        // The header is laid out right to left: the status at the right edge, then the time range,
        // and the title fills whatever is left on the left.
        float hy = r.y + pad;
        float x = r.right() - pad;
        if (model.status != null && !model.status.isEmpty()) {
            // A statusColor of 0 counts as unset and uses the default status ink.
            int sc = model.statusColor == 0 ? 0xFF34D399 : model.statusColor;
            s.textRight(model.status, x, hy, Tokens.fade(sc, alpha), 0.75f);
            // The width of "nn" serves as the spacer between header items.
            x -= s.textWidth(model.status, 0.75f) + s.textWidth("nn", 0.75f);
        }
        // The time range shows only when more than 45% of the face width is left. Example: on a
        // 200 px face, 150 px left of the cursor beats 90, so it is drawn.
        if (model.timeRange != null && !model.timeRange.isEmpty()
                && x - r.x > r.w * 0.45f) {
            s.textRight(model.timeRange, x, hy, Tokens.fade(0xFF5F6773, alpha), 0.75f);
            x -= s.textWidth(model.timeRange, 0.75f) + s.textWidth("nn", 0.75f);
        }
        String title = model.title == null ? ""
                : model.title.toUpperCase(Locale.ROOT);
        float w = x - (r.x + pad);
        // The title is skipped once 8 px or less remains.
        if (w > 8f) {
            s.text(Text.truncate(s, title, w, 0.75f), r.x + pad, hy,
                    Tokens.fade(0xFF5F6773, alpha), 0.75f);
        }
    }

    private static void drawGlow(PanelSurface s, Rect r, PanelStyle style) {
        if (style.glow <= 0.02f) return;
        // Example: at glow 0.62 the top of the wash is the accent at alpha 0.031, fading to none
        // 60% of the way down.
        int top = Tokens.alpha(style.accent, 0.05f * style.glow);
        int bottom = Tokens.alpha(style.accent, 0f);
        Shapes.gradientV(s, r.top(r.h * 0.6f), top, bottom);
    }

    /** Faint white wash across the upper face. */
    private static void drawGlass(PanelSurface s, Rect r) {
        // The wash covers the upper 42% of the face.
        Shapes.gradientV(s, r.top(r.h * 0.42f),
                Tokens.alpha(0xFFFFFFFF, 0.045f), Tokens.alpha(0xFFFFFFFF, 0f));
    }

    private static boolean showLamps(PanelModel model, Rect r) {
        // Faces under 56 px tall never show lamps, and bodyOf reserves no space for them.
        return model.lamps != null && model.lamps.length > 0 && r.h >= 56f;
    }

    private static void drawLamps(PanelSurface s, Rect strip, PanelModel model,
                                  float radius) {
        // Lamp centres are 3.4 radii apart, starting one radius in from the strip's left edge.
        float space = radius * 3.4f;
        float x = strip.x + radius;
        float cy = strip.centerY();
        for (int code : model.lamps) {
            // Lamps that would cross the right edge, and every lamp after them, are not drawn.
            if (x + radius > strip.right()) break;
            // Codes other than 1 and 2 share the default ink.
            int ink = switch (code) {
                case 1 -> 0xFF34D399;
                case 2 -> 0xFFFF5A47;
                default -> 0xFF323844;
            };
            // lamp code 2 gets a halo around it
            if (code == 2) {
                // The halo is 2.2 radii at 35% alpha, drawn first so the lamp sits on top.
                Shapes.circle(s, x, cy, radius * 2.2f, Tokens.alpha(ink, 0.35f));
            }
            Shapes.circle(s, x, cy, radius, ink);
            x += space;
        }
    }

    /**
     * The glyph reading: a tinted wash, a fill rail for the channel's
     * fraction, and <b>one</b> number centred above it.
     */
    private static void paintGlyph(PanelSurface s, Rect r, PanelModel model,
                                   PanelModel.Slot tile) {
        ChannelView p = tile == null || tile.channel == null
                ? model.channelAt(0) : tile.channel;
        float u = p == null ? 0f : p.fraction();
        // helperFiring overrides the colour that would come from the fraction.
        int ink = model.helperFiring ? 0xFFFF5A47 : Tokens.statusFor(u);

        // a tinted wash, a rail near the bottom, and one number centred
        // above it in the same colour as the wash
        Shapes.rect(s, r, Tokens.alpha(ink, 0.16f));
        s.advanceLayer();
        // Example: a 100 x 100 face puts the rail at (14, 62) with size 72 x 13.
        Rect rail = new Rect(r.x + r.w * 0.14f, r.y + r.h * 0.62f,
                r.w * 0.72f, r.h * 0.13f);
        Shapes.roundedRect(s, rail, rail.h * 0.5f, 0xFF242932);
        // The fill is never narrower than the rail height, so even u = 0 shows a round cap; u =
        // 0.5 on that face fills 36 px.
        Shapes.roundedRect(s, rail.withWidth(Math.max(rail.h, rail.w * u)),
                rail.h * 0.5f, ink);
        s.advanceLayer();

        // The wash and rail still draw without a channel; only the number is skipped.
        if (p != null) {
            final var fitted = Text.fitValue(s, p.value, r.w * 0.8f,
                    r.h * 0.4f, 4f, 1f);
            // The number is centred horizontally at 24% of the face height.
            s.textCenter(fitted.text(), r.centerX(),
                    r.y + r.h * 0.24f, ink, fitted.scale());
        }
    }

    /**
     * The no-data face: a large NO DATA with a wrapped hint below it,
     * the hint dropped when it does not fit.
     */
    private static void paintEmpty(PanelSurface s, Rect r, PanelModel model) {
        // The inset is 6% of the width, but at least 2 px.
        Rect inset = r.inset(Math.max(2f, r.w * 0.06f));
        if (inset.isEmpty()) return;
        float cx = inset.centerX();
        // The NO_DATA scale is fitted to the inset width and half its height.
        float hero = Text.fitScale(s, NO_DATA, inset.w, inset.h * 0.5f, 1.5f, 0.75f);
        float heroH = Text.lineHeight(hero);
        float gap = heroH * 0.45f;
        float bodyBudget = inset.h - heroH - gap;
        List<String> body = List.of();
        if (bodyBudget >= Text.lineHeight(0.75f)) {
            body = Text.wrap(s, EMPTY_HINT, inset.w, 0.75f);
            // The hint is all or nothing. Example: a 25 px budget with 9 px lines fits 2 lines, so
            // a hint that wraps to 3 is dropped.
            if (body.size() > (int) (bodyBudget / Text.lineHeight(0.75f))) {
                body = List.of();
            }
        }
        float block = heroH + (body.isEmpty() ? 0f
                : gap + body.size() * Text.lineHeight(0.75f));
        // The NO_DATA line and the hint are centred as one block.
        float y = inset.centerY() - block * 0.5f;
        s.textCenter(NO_DATA, cx, y, 0xFF98A0AD, hero);
        y += heroH + gap;
        for (String line : body) {
            s.textCenter(line, cx, y, 0xFF5F6773, 0.75f);
            y += Text.lineHeight(0.75f);
        }
    }

    /**
     * Chrome metrics scale with the face's own size, relative to a
     * 128 px edge, clamped between 0.55 and 2.
     */
    private static float scaleFor(Rect r) {
        // Example: a 64 x 200 face gives 0.5, raised to 0.55; a 512 px face gives 4, capped at 2.
        return Math.max(0.55f, Math.min(2f, Math.min(r.w, r.h) / 128f));
    }
}
