/*
 * Paints one client-side survey panel face onto a PanelSurface. paint fills the bounds with the
 * accent colour, moves to a new layer, insets by the FaceType padding, then picks a single layout.
 * An empty scene gets a status text, a thin wide strip gets one line per find, and a small or
 * glyph-level tile gets a two-line glance. Larger faces dispatch on Mode to a scan plot with a
 * legend, a find board, a strata log beside a flatter plot, or an echo of the last bowl. The
 * plotted views all start from options(), and strip and board share the rows built by entries();
 * nothing keeps state between calls.
 */
package com.alsator.statsmk3.paint;

import com.alsator.blockentity.SeismicLinks;
import com.alsator.seismic.SeismicWave;
import com.alsator.seismic.archive.SurveyFinds;
import com.alsator.seismic.archive.SurveyScene;
import com.alsator.statsmk3.Mk3Settings;
import com.alsator.statsmk3.page.SurveyArt;
import com.alsator.statsmk3.page.SurveyKit;
import com.alsator.statsmk3.ui.PanelSurface;
import com.alsator.statsmk3.ui.Rect;
import com.alsator.statsmk3.ui.Shapes;
import com.alsator.statsmk3.ui.Text;
import com.alsator.statsmk3.ui.Tokens;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Holds only static methods; the private constructor blocks instances, and the annotation limits
 * the class to the client distribution.
 */
@OnlyIn(Dist.CLIENT)
public final class SurveyFacePainter {

    /**
     * What a hosted survey panel shows, mapped off the chosen {@link Mk3Settings.FaceMode}.
     */
    public enum Mode {
        SCAN, FINDS, DEPTH, ECHO
    }

    private SurveyFacePainter() {}

    /** A hosted survey {@link Mk3Settings.FaceMode} as the painter's {@link Mode} (anything else scans). */
    public static Mode modeOf(Mk3Settings.FaceMode face) {
        // A null face falls back to SCAN, and the default branch also sends every non-survey face
        // to SCAN.
        if (face == null) return Mode.SCAN;
        return switch (face) {
            case SURVEY_FINDS -> Mode.FINDS;
            case SURVEY_DEPTH -> Mode.DEPTH;
            case SURVEY_ECHO -> Mode.ECHO;
            default -> Mode.SCAN;
        };
    }

    /** Deep ground colour. */
    static final int GROUND = -16447734;

    /**
     * The accent fill goes down first and advanceLayer follows, so everything painted after it
     * sits above the background. The empty check runs before any size test, so a scene with
     * nothing to show never reaches a plot.
     */
    public static void paint(PanelSurface surface, Rect bounds, SurveyArt.Model m, Mode mode, Lod lod, int accent) {
        Shapes.rect(surface, bounds, accent);
        surface.advanceLayer();

        FaceType ft = FaceType.of(bounds);
        Rect r = bounds.inset(ft.pad);

        if (m.scene.isEmpty()) {
            empty(surface, r, m, ft);
            return;
        }
        // For a wide strip, r must be under 104 high and at least max(220, 2.6·h) wide. At 300×90
        // the threshold is max(220, 234) = 234, so the strip is used; at 200×90 the width test
        // fails and the next branch glances instead.
        if (!lod.isGlyph() && r.h < 104 && r.w >= Math.max(220, r.h * 2.6f)) {
            // a thin wide strip: one line per find, no plot, no legend
            strip(surface, r, m, ft);
            return;
        }
        if (lod.isGlyph() || r.w < 150 || r.h < 104) {
            // too small to plot: read the one thing that matters
            glance(surface, r, m, ft);
            return;
        }
        // Reached only when r is at least 150 wide and 104 high and the level of detail is not a
        // glyph.
        switch (mode) {
            case FINDS -> board(surface, r, m, ft);
            case DEPTH -> depth(surface, r, m, ft, accent);
            case ECHO -> echo(surface, r, m, ft, accent);
            default -> scan(surface, r, m, ft, accent);
        }
    }

    // --- empty: a survey face with no blow to show -----------------------------------------------

    static void empty(PanelSurface s, Rect r, SurveyArt.Model m, FaceType ft) {
        s.text(Text.truncate(s, "SURVEY", r.w, ft.micro), r.x, r.y, -10524813, ft.micro);
        // Precedence runs waiting, then a set since (Long.MIN_VALUE means unset), then known finds
        // or a linked rig, and otherwise no rig.
        String title = m.waiting ? "Reading the record"
                : m.since != Long.MIN_VALUE ? "Blows hidden"
                : m.known > 0 || m.linked ? "No blow yet" : "No rig linked";
        float y = r.y + FaceType.lh(ft.micro) + ft.gap;
        s.text(Text.truncate(s, title, r.w, ft.row), r.x, y, -6774611, ft.row);
        // The "before … ago" line is drawn only when since is set and not waiting, and only if a
        // micro line still fits below the title.
        if (m.since != Long.MIN_VALUE && !m.waiting && y + FaceType.lh(ft.row) + ft.gap + FaceType.lh(ft.micro) <= r.bottom()) {
            s.text(Text.truncate(s, "before " + SurveyFinds.ago(m.now, m.since) + " ago, on this panel", r.w, ft.micro),
                    r.x, y + FaceType.lh(ft.row) + ft.gap, -10524813, ft.micro);
        }
    }

    // --- one tile too small to plot: the one thing that matters ---------------------------------

    static void glance(PanelSurface s, Rect r, SurveyArt.Model m, FaceType ft) {
        SurveyArt.Headline h = SurveyArt.headline(m);
        String target = h.target() == null ? "" : h.target();
        SurveyFinds.Find find = h.find();
        boolean pinned = m.pin != Long.MIN_VALUE && find != null && h.label().startsWith("PINNED");
        String name = target.isEmpty() ? "SURVEY" : SurveyArt.upper(target, h.kind());
        // A find under 1.5 horizontally reads as "below" with only its Y. Otherwise the distance
        // is rounded: a horizontal of 12.4 shows as "12 m", then the compass word, then ", Y" and
        // the find's y.
        String where = find == null ? "none found"
                : find.horiz() < 1.5 ? "below, Y " + find.y()
                : Math.round(find.horiz()) + " m " + SurveyFinds.compass(find.bearing()) + ", Y " + find.y();
        // Starts at the larger of the row size and 0.8 of hero, then shrinks by 8% while any of
        // three tests fails: the name plus one line height of swatch room overflows the width, the
        // where text overflows, or two lines and a gap overflow the height. A hero of 20 starts at
        // 16, then tries 14.72, and so on; the result is clamped back up to the row size.
        float t = Math.max(ft.row, ft.hero * 0.8f);
        while (t > ft.row && (s.textWidth(name, t) + FaceType.lh(t) > r.w || s.textWidth(where, t) > r.w
                || FaceType.lh(t) * 2 + ft.gap > r.h)) t *= 0.92f;
        t = Math.max(ft.row, t);
        float line = FaceType.lh(t);
        float tx = r.x;
        // The swatch is a square half a line high, centred on the first line, and it pushes the
        // name right by its width plus two gaps.
        if (!target.isEmpty()) {
            float sw = line * 0.5f;
            SurveyKit.swatch(s, new Rect(r.x, r.y + (line - sw) * 0.5f, sw, sw), target, h.kind());
            tx += sw + ft.gap * 2;
        }
        s.text(Text.truncate(s, name, r.right() - tx, t), tx, r.y, -1249550, t);
        s.text(Text.truncate(s, where, r.w, t), r.x, r.y + line + ft.gap, find == null ? -10524813 : -1249550, t);
        // PINNED needs a pin set on the model, a find, and a headline label starting with PINNED,
        // and it is drawn only if a micro line fits under the two big lines.
        if (pinned && r.y + line * 2 + ft.gap * 2 + FaceType.lh(ft.micro) <= r.bottom()) {
            s.text("PINNED", r.x, r.y + line * 2 + ft.gap * 2, -10524813, ft.micro);
        }
    }

    // --- the headline band -----------------------------------------------------------------------

    /** Paints the headline off the model's resolved {@link SurveyArt.Headline}, returns its height. */
    static float headline(PanelSurface s, Rect r, SurveyArt.Model m, FaceType ft, boolean large) {
        SurveyArt.Headline h = SurveyArt.headline(m);
        String target = h.target() == null ? "" : h.target();
        SurveyFinds.Find find = h.find();
        int kind = h.kind();
        int acc = target.isEmpty() ? -10524813 : SurveyKit.colour(target, kind);
        float sw = Math.max(3, FaceType.lh(ft.micro) * 0.62f);
        String name = target.isEmpty() ? "SURVEY" : h.label();
        if (!target.isEmpty()) {
            SurveyKit.swatch(s, new Rect(r.x, r.y + (FaceType.lh(ft.micro) - sw) * 0.5f, sw, sw), target, kind);
        }
        s.text(Text.truncate(s, name, r.w - sw - ft.gap * 2, ft.micro), r.x + sw + ft.gap * 2, r.y,
                -6774611, ft.micro);
        float y = r.y + FaceType.lh(ft.micro) + ft.gap;
        // With no find, only the "none found" row follows the label, and the height stops there.
        if (find == null) {
            s.text(Text.truncate(s, "none found", r.w, ft.row), r.x, y, -10524813, ft.row);
            return y + FaceType.lh(ft.row) - r.y;
        }
        String where = find.horiz() < 1.5 ? "below"
                : Math.round(find.horiz()) + " m " + SurveyFinds.compass(find.bearing());
        String ys = "Y " + find.y();
        // In compact form, where and Y share one line, drawn at title size if the whole text fits
        // and at row size, truncated, otherwise.
        if (!large) {
            String read = where + ", " + ys;
            float rt = s.textWidth(read, ft.title) <= r.w ? ft.title : ft.row;
            s.text(Text.truncate(s, read, r.w, rt), r.x, y, -1249550, rt);
            return y + FaceType.lh(rt) - r.y;
        }
        // In large form, where starts at 0.7 of hero and Y at the larger of title and 0.62 of that
        // size. Each shrinks by 10% until it fits the width or reaches the row size.
        float t = ft.hero * 0.7f;
        while (t > ft.row && s.textWidth(where, t) > r.w) t *= 0.9f;
        s.text(Text.truncate(s, where, r.w, t), r.x, y, -1249550, t);
        float ty = y + FaceType.lh(t) + ft.gap;
        float st = Math.max(ft.title, t * 0.62f);
        while (st > ft.row && s.textWidth(ys, st) > r.w) st *= 0.9f;
        s.text(ys, r.x, ty, -6774611, st);
        return ty + FaceType.lh(st) - r.y;
    }

    // --- SCAN: headline, plot and, when there is room, the legend -------------------------------

    static void scan(PanelSurface s, Rect r, SurveyArt.Model m, FaceType ft, int accent) {
        float hh = headline(s, r, m, ft, false);
        // The body starts two gaps below the headline height that was just returned.
        Rect body = new Rect(r.x, r.y + hh + ft.gap * 2, r.w, r.h - hh - ft.gap * 2);
        // The legend shares the body only at 360×180 or more. Its width is 30% of the body, capped
        // at 210: a 600-wide body gives 180, and an 800-wide body gives 210. The plot loses that
        // width plus three gaps.
        boolean split = body.w >= 360 && body.h >= 180;
        float legendW = split ? Math.min(body.w * 0.30f, 210f) : 0;
        SurveyKit.Scan sc = options(m, ft, accent);
        // Fewer callouts are allowed when the legend takes space, and narrow plots under 300 use a
        // coarser terrain step.
        sc.maxCallouts = split ? 2 : 3;
        sc.terrainStep = body.w < 300 ? 2 : 1;
        SurveyKit.scan(s, new Rect(body.x, body.y, body.w - legendW - (split ? ft.gap * 3 : 0), body.h), m.scene, sc);
        if (split) legend(s, new Rect(body.right() - legendW, body.y, legendW, body.h), m, ft);
    }

    /** The plot options every survey face starts from. */
    static SurveyKit.Scan options(SurveyArt.Model m, FaceType ft, int accent) {
        // Copies the model's view state into a fresh Scan. The depth and echo faces then override
        // individual fields on the returned object.
        SurveyKit.Scan sc = new SurveyKit.Scan();
        sc.now = m.now;
        sc.refX = m.refX;
        sc.refY = m.refY;
        sc.refZ = m.refZ;
        sc.focus = m.focus;
        sc.hidden = m.hidden;
        sc.yaw = m.yaw;
        sc.pitch = m.pitch;
        sc.zoom = m.zoom;
        sc.centre = m.centre;
        // the pinned body's nearest point becomes the dig marker
        SurveyScene.Body pin = m.pin == Long.MIN_VALUE ? null : SurveyArt.bodyAt(m.scene, m.pin);
        sc.dig = pin == null ? null : new int[]{pin.nearX, pin.nearY, pin.nearZ};
        sc.rigNumbers = m.rigNumbers;
        sc.sliceLo = m.sliceLo;
        sc.sliceHi = m.sliceHi;
        sc.micro = ft.micro;
        sc.label = ft.meta;
        sc.ground = accent;
        // The point size never drops below 1.8, however small the unit.
        sc.minPoint = Math.max(1.8f, ft.unit * 1.6f);
        // These are the full-size values; the depth face lowers them to 1000 and 600 for its
        // smaller plot.
        sc.budget = 2000;
        sc.cloud = 1100;
        return sc;
    }

    // --- legend: swatch + station + count, dimmed hidden layers ---------------------------------

    static void legend(PanelSurface s, Rect r, SurveyArt.Model m, FaceType ft) {
        List<String> order = SurveyArt.legendOrder(m.scene);
        // rows widen to carry a distance line when the card is tall enough
        int rows = Math.max(1, order.size());
        // Distance lines appear only if each row's share of the height fits a row line, a micro
        // line and two gaps. For example, 200 high across 5 layers gives 40 per row.
        boolean distance = r.h / rows >= FaceType.lh(ft.row) + FaceType.lh(ft.micro) + ft.gap * 2;
        float rowH = distance ? FaceType.lh(ft.row) + FaceType.lh(ft.micro) + ft.gap * 2
                : FaceType.lh(ft.row) + ft.gap * 2;
        float y = r.y;
        for (String key : order) {
            // Rows are drawn in legend order until one no longer fits, and the rest are dropped.
            if (y + FaceType.lh(ft.row) > r.bottom()) break;
            SurveyScene.Layer layer = m.scene.layer(key);
            boolean hidden = m.hidden.contains(key);
            int kind = "create_stats:liquids".equals(key) ? 0 : 0;
            float sw = Math.max(3, FaceType.lh(ft.row) * 0.55f);
            SurveyKit.swatch(s, new Rect(r.x, y + (FaceType.lh(ft.row) - sw) * 0.5f, sw, sw), key, kind);
            String count = layer == null ? "0" : String.valueOf(layer.bodies.size());
            float cw = s.textWidth(count, ft.meta);
            String station = SurveyArt.station(key);
            boolean focused = key.equals(m.focus);
            s.text(Text.truncate(s, station, r.w - sw - cw - ft.gap * 4, ft.row), r.x + sw + ft.gap * 2, y,
                    hidden ? -10524813 : focused || m.focus.isEmpty() ? -1249550 : -6774611, ft.row);
            // The count is right-aligned, and its smaller meta line is lifted so it ends where the
            // row line ends.
            s.textRight(count, r.right(), y + FaceType.lh(ft.row) - FaceType.lh(ft.meta), -10524813, ft.meta);
            // the closest find of this layer
            if (distance && layer != null && !hidden) {
                // Measured from the model's reference X and Z.
                SurveyFinds.Find near = SurveyFinds.nearest(m.scene, key, -1, m.refX, m.refZ);
                if (near != null) {
                    s.text(Text.truncate(s, near.where(), r.w - sw - ft.gap * 2, ft.micro),
                            r.x + sw + ft.gap * 2, y + FaceType.lh(ft.row) + ft.gap * 0.5f, -6774611, ft.micro);
                }
            }
            y += rowH;
        }
    }

    // --- the shared find rows: the pinned find first, then one nearest per layer, in order -------

    /** One find row: a layer's nearest find, or none. */
    record Entry(String target, SurveyFinds.Find find, int kind, boolean pinned) {
        String name() {
            return SurveyArt.upper(target, kind);
        }

        /**
         * Uses the same 1.5 "below" threshold and rounding as the glance and the headline.
         */
        String where() {
            if (find == null) return "none";
            return find.horiz() < 1.5 ? "below"
                    : Math.round(find.horiz()) + " m " + SurveyFinds.compass(find.bearing());
        }
    }

    /** Pinned find first, then one nearest per shown layer in legend order, the headline's layer leading. */
    static List<Entry> entries(SurveyArt.Model m) {
        List<Entry> rows = new ArrayList<>();
        // The pinned find, if any, always takes row one and is marked pinned.
        SurveyFinds.Find pinned = m.pin == Long.MIN_VALUE ? null : SurveyArt.pinned(m);
        if (pinned != null) rows.add(new Entry(pinned.body().target, pinned, pinned.body().kind, true));
        List<String> layers = new ArrayList<>(SurveyArt.legendOrder(m.scene));
        // Hidden layers get no row at all.
        layers.removeIf(m.hidden::contains);
        // the headline's layer leads
        String lead = SurveyArt.headlineTarget(m);
        // remove returns true only when the lead layer is present and shown, so a hidden or absent
        // lead is never re-added.
        if (layers.remove(lead)) layers.add(0, lead);
        for (String key : layers) {
            SurveyFinds.Find f = SurveyArt.nearestOpen(m, key);
            // A layer whose nearest open find is the pinned body is skipped, so the same find
            // never appears twice.
            if (pinned != null && f != null && f.body() == pinned.body()) continue;
            int kind = f == null ? "create_stats:liquids".equals(key) ? 0 : 0 : f.body().kind;
            // A layer with no open find still gets a row, with a null find, which reads as "none".
            rows.add(new Entry(key, f, kind, false));
        }
        return rows;
    }

    /** The column width a row needs at a text size: swatch, gap and text. */
    private static float lineWidth(PanelSurface s, Entry e, float size, FaceType ft) {
        // A swatch of 0.45 line heights, two gaps, then the name and where text measured at the
        // given size.
        return FaceType.lh(size) * 0.45f + ft.gap * 2 + s.textWidth(e.name() + " " + e.where(), size);
    }

    static void strip(PanelSurface s, Rect r, SurveyArt.Model m, FaceType ft) {
        List<Entry> rows = entries(m);
        if (rows.isEmpty()) {
            empty(s, r, m, ft);
            return;
        }
        // The starting column count is the width over max(110, 1.55·h), capped by the row count.
        // At 400×80 that is 400 / 124 = 3.2, so 3 columns.
        int cols = Math.min(rows.size(), Math.max(1, (int) (r.w / Math.max(110f, r.h * 1.55f))));
        // fewer columns until every shown line fits its cell
        while (cols > 1) {
            float cell = r.w / cols - ft.gap * 3;
            boolean fits = true;
            for (int c = 0; c < cols; c++) fits &= lineWidth(s, rows.get(c), ft.row, ft) <= cell;
            if (fits) break;
            cols--;
        }
        float colW = r.w / cols;
        // Text scales with the strip height: at 94 high with a gap of 2, size is 90/18 = 5, raised
        // to at least the row size.
        float size = (r.h - ft.gap * 2) / 18f;
        float main = Math.max(ft.row, size);
        // One size is shared by all columns and shrinks by 8% until every shown row fits its
        // column less three gaps.
        for (int c = 0; c < cols; c++) {
            while (main > ft.row && lineWidth(s, rows.get(c), main, ft) > colW - ft.gap * 3) main *= 0.92f;
        }
        float big = Math.max(ft.row, main);
        for (int c = 0; c < cols; c++) {
            Entry e = rows.get(c);
            Rect cell = new Rect(r.x + c * colW, r.y, colW - ft.gap * 3, r.h);
            float sw = FaceType.lh(big) * 0.45f;
            SurveyKit.swatch(s, new Rect(cell.x, cell.y + (FaceType.lh(big) - sw) * 0.5f, sw, sw), e.target(), e.kind());
            float tx = cell.x + sw + ft.gap * 2;
            s.text(Text.truncate(s, e.name() + " " + e.where(), cell.right() - tx, big), tx, cell.y,
                    e.find() == null ? -10524813 : -1249550, big);
            float dy = cell.y + FaceType.lh(big) + ft.gap * 0.5f;
            // The Y line is drawn only for rows with a find and only if a micro line fits below.
            // It is sized between micro and the main size from a ninth of the leftover height.
            if (e.find() != null && dy + FaceType.lh(ft.micro) <= cell.bottom()) {
                float ds = Math.max(ft.micro, Math.min(big, (cell.bottom() - dy) / 9f));
                s.text(Text.truncate(s, "Y " + e.find().y() + (e.pinned() ? "  PINNED" : ""), cell.w, ds),
                        cell.x, dy, -6774611, ds);
            }
            // A hairline divider sits in the gap to the left of every column but the first.
            if (c > 0) Shapes.rect(s, cell.x - ft.gap * 1.5f, cell.y, Math.max(0.6f, ft.hair), cell.h, Tokens.alpha(-14407374, 0.9f));
        }
    }

    // --- FINDS: the nearest of each layer, by distance and depth --------------------------------

    static void board(PanelSurface s, Rect r, SurveyArt.Model m, FaceType ft) {
        s.text(Text.truncate(s, "NEAREST FINDS, ALONG THE GROUND", r.w * 0.6f, ft.micro), r.x, r.y, -10524813, ft.micro);
        // The header splits the width 60/40 between the title and the age of the newest blow.
        s.textRight(Text.truncate(s, "last blow " + SurveyFinds.ago(m.now, m.scene.newestBlow()), r.w * 0.4f, ft.micro),
                r.right(), r.y, -10524813, ft.micro);
        List<Entry> rows = entries(m);
        float y = r.y + FaceType.lh(ft.micro) + ft.gap * 2;
        // The remaining height is spread over at least four rows, so a short list does not
        // stretch. With 120 left and 2 rows, each row gets 30. The row height never falls below a
        // row line plus two gaps.
        float rowH = Math.max(FaceType.lh(ft.row) + ft.gap * 2, (r.bottom() - y) / Math.max(4, rows.size()));
        // Text size is a ninth of the row height, clamped between the row size and 1.25 of title.
        float size = Math.min(ft.title * 1.25f, Math.max(ft.row, (rowH - ft.gap * 2) / 9f));
        // column widths come from the widest measured text of each column
        float nameW = 0, whereW = 0, depthW = 0;
        for (Entry e : rows) {
            nameW = Math.max(nameW, s.textWidth(e.name(), 1));
            if (e.find() != null) {
                whereW = Math.max(whereW, s.textWidth(e.where(), 1));
                depthW = Math.max(depthW, s.textWidth("Y " + e.find().y(), 1));
            }
        }
        // Adds room, in the same unit-size measure, for the heading arrow drawn ahead of each
        // where text.
        if (!Double.isNaN(m.heading)) whereW += 7.7599998f;         // room for the heading arrow
        // columns pack to their text and share the spare width between them
        float swSlot = FaceType.lh(size) * 0.55f;
        float packedW = nameW + whereW + depthW;
        float usable = r.w - swSlot - ft.gap * 10f;
        // If the three packed columns overflow the usable width, the size shrinks so they fit, but
        // not below micro.
        if (packedW * size > usable) size = Math.max(ft.micro, usable / packedW);
        float sw = Math.max(3, FaceType.lh(size) * 0.55f);
        float textW = nameW + whereW + depthW;
        float gutter = sw + ft.gap * 2;
        // The spare width is split into two equal gaps: one between the name and where columns,
        // and one between the where and depth columns. The depth text is drawn right-aligned at
        // r.right(), while depth only bounds the where text.
        float slop = (r.w - gutter - textW * size) / 2;
        float name = r.x, where = name + gutter + nameW * size + slop, depth = where + whereW * size + slop;
        float availW = r.w;
        for (Entry e : rows) {
            if (y + FaceType.lh(size) > r.bottom()) break;
            SurveyFinds.Find find = e.find();
            float swatch = Math.max(3, FaceType.lh(size) * 0.55f);
            // A pinned row gets a highlight band behind its full width.
            if (e.pinned()) Shapes.rect(s, r.x - ft.gap, y - ft.gap * 0.5f, availW + ft.gap * 2, rowH - ft.gap, -15263199);
            SurveyKit.swatch(s, new Rect(name, y + (FaceType.lh(size) - swatch) * 0.5f, swatch, swatch), e.target(), e.kind());
            boolean lit = e.target().equals(m.focus) || e.pinned();
            s.text(Text.truncate(s, e.name(), where - name - swatch - ft.gap * 4, size), name + swatch + ft.gap * 2, y,
                    lit || m.focus.isEmpty() ? -1249550 : -6774611, size);
            if (find == null) {
                s.text("none", where, y, -10524813, size);
            } else {
                float wx = where;
                // The arrow points along the find's bearing minus the current heading, and it is
                // skipped for finds that are "below".
                if (!Double.isNaN(m.heading) && find.horiz() >= 1.5) {
                    float ar = FaceType.lh(size) * 0.32f;
                    SurveyArt.arrow(s, wx + ar, y + FaceType.lh(size) * 0.5f - 0.5f, ar, find.bearing() - m.heading, -1249550);
                    wx += ar * 2 + ft.gap * 2;
                }
                s.text(Text.truncate(s, e.where(), depth - wx - ft.gap * 2, size), wx, y, -1249550, size);
                s.textRight("Y " + find.y(), r.right(), y, -6774611, size);
            }
            // A hairline closes each row at its bottom edge.
            Shapes.rect(s, r.x, y + rowH - ft.gap, availW, Math.max(0.6f, ft.hair), Tokens.alpha(-14407374, 0.9f));
            y += rowH;
        }
    }

    // --- DEPTH: the strata log beside a flatter plot --------------------------------------------

    static void depth(PanelSurface s, Rect r, SurveyArt.Model m, FaceType ft, int accent) {
        float hh = headline(s, r, m, ft, false);
        Rect body = new Rect(r.x, r.y + hh + ft.gap * 2, r.w, r.h - hh - ft.gap * 2);
        // Under 300 wide, the strata log takes the whole body and no plot is drawn.
        boolean split = body.w >= 300;
        float logW = split ? body.w * 0.42f : body.w;
        SurveyArt.strataLog(s, new Rect(body.x, body.y, logW, body.h), m, ft.micro);
        if (split) {
            SurveyKit.Scan sc = options(m, ft, accent);
            // The side plot is flatter, with pitch capped at 18. It has no callouts, a coarser
            // terrain step, and smaller budget and cloud values than a full scan.
            sc.callouts = false;
            sc.pitch = Math.min(sc.pitch, 18.0);
            sc.terrainStep = 2;
            sc.budget = 1000;
            sc.cloud = 600;
            SurveyKit.scan(s, new Rect(body.x + logW + ft.gap * 3, body.y, body.w - logW - ft.gap * 3, body.h), m.scene, sc);
        }
    }

    // --- ECHO: the newest bowl, its bodies as arrivals down the trace ---------------------------

    static void echo(PanelSurface s, Rect r, SurveyArt.Model m, FaceType ft, int accent) {
        // Reads the last entry of the scene's bowl list as the blow to show.
        SurveyScene.Bowl bowl = m.scene.bowls.get(m.scene.bowls.size() - 1);
        // Every surveyed target except the bowl's own is hidden, overriding the user's hidden set
        // for this plot.
        Set<String> hiddenNow = new HashSet<>(m.scene.targetsSurveyed());
        hiddenNow.remove(bowl.target);
        // LISTENING while the trace is still arriving, LAST BLOW once it has passed
        long age = m.now - bowl.at;
        // A negative age, meaning the bowl is timestamped after now, counts as past, so the header
        // reads LAST BLOW.
        boolean listening = age >= 0 && age <= SeismicWave.listenTicks(bowl.reach);
        int kind = "create_stats:liquids".equals(bowl.target) ? 0 : 0;
        s.text(Text.truncate(s, (listening ? "LISTENING  " : "LAST BLOW  ") + SurveyArt.station(bowl.target) + "  " + bowl.reach + " m",
                r.w * 0.7f, ft.meta), r.x, r.y, listening ? -1249550 : -6774611, ft.meta);
        String echoTail = bowl.veins == 0 ? "nothing found" : bowl.veins + " " + SurveyFinds.plural(bowl.target, bowl.veins);
        SeismicLinks.RigState rig = m.rigStates.get(BlockPos.asLong(bowl.x, bowl.y, bowl.z));
        // While listening the right-hand text is blank. After that it shows the rig state if a rig
        // is known at the bowl's position, or otherwise the find count and how long ago the blow
        // was.
        s.textRight(Text.truncate(s, listening ? "" : rig != null ? "rig " + SurveyArt.stateWords(rig)
                : echoTail + ", " + SurveyFinds.ago(m.now, bowl.at), r.w * 0.3f, ft.meta), r.right(), r.y, -10524813, ft.meta);

        // The arrival strip is at least 14 high or 15% of the face. The plot fills the space
        // between the header and the strip, with five gaps in all.
        float history = Math.max(14, r.h * 0.15f);
        Rect plot = new Rect(r.x, r.y + FaceType.lh(ft.meta) + ft.gap * 2, r.w, r.h - FaceType.lh(ft.meta) - history - ft.gap * 5);
        SurveyKit.Scan sc = options(m, ft, accent);
        sc.room = false;
        sc.bowls = false;
        sc.callouts = false;
        sc.pitch = 22.0;
        // Framing the bowl's box and using the bowl as the dome, with no room, terrain, dig marker
        // or focus, limits the plot to this one blow.
        sc.frame = SurveyKit.boxOf(bowl);
        sc.dome = bowl;
        sc.dig = null;
        sc.terrain = false;
        sc.hidden = hiddenNow;
        sc.focus = "";
        SurveyKit.scan(s, plot, m.scene, sc);

        echoStrip(s, new Rect(r.x, r.bottom() - history, r.w, history), m, bowl, ft);
    }

    private static void echoStrip(PanelSurface s, Rect r, SurveyArt.Model m, SurveyScene.Bowl bowl, FaceType ft) {
        Shapes.rect(s, r.x, r.bottom() - 1, r.w, Math.max(0.8f, ft.hair), -13486012);
        float horizon = SeismicWave.listenTicks(bowl.reach);
        long age = m.now - bowl.at;
        // During listening the cursor x is proportional to age: with a horizon of 100, an age of
        // 25 and a width of 200, it sits at r.x + 50. Afterwards Float.MAX_VALUE both hides the
        // cursor and lets every arrival draw.
        float trace = age >= 0 && age <= horizon ? r.x + (age / horizon) * r.w : Float.MAX_VALUE;
        // arrivals: each body in the newest bowl, ticked at its echo delay, height by size
        for (SurveyScene.Layer layer : m.scene.layers) {
            if (!layer.target.equals(bowl.target)) continue;
            for (SurveyScene.Body body : layer.bodies) {
                // Only bodies whose newest stamp equals this bowl's time count as arrivals from
                // this blow.
                if (body.newest != bowl.at) continue;
                float frac = Math.min(1, body.echo / horizon);
                float x = r.x + frac * (r.w - 2);
                // Arrivals past the cursor stay hidden, so they appear one by one as the trace
                // reaches them.
                if (x > trace) continue;
                // Height grows with the log of the body's count. With a count of 9 and a strip 20
                // high, 2 + ln(10)·3.6 ≈ 10.3, capped at two less than the strip height.
                float h = (float) Math.min(r.h - 2, 2 + Math.log(1 + body.count) * r.h * 0.18);
                Shapes.rect(s, x, r.bottom() - 1 - h, Math.max(1, ft.hair * 1.4f), h, SurveyKit.colour(layer.target, body.kind));
            }
        }
        if (trace != Float.MAX_VALUE) Shapes.rect(s, trace, r.y, Math.max(1, ft.hair * 1.6f), r.h, -1249550);
    }

}
