/*
 * Draws a polar profile of up to eight channels, one spoke per channel. It falls back to a plain
 * number when fewer than three are available. draw places each channel's current fraction and its
 * oldest in-budget value along the spoke angle. It then paints in layered order: the web, the
 * faint older-value outline, the filled current shape with its outline, and the per-spoke dots.
 * Labels and the overflow count come last and depend on the level-of-detail settings.
 */
package com.alsator.statsmk3.instrument;

import com.alsator.statsmk3.paint.ChannelView;
import com.alsator.statsmk3.ui.PanelSurface;
import com.alsator.statsmk3.ui.Rect;
import com.alsator.statsmk3.ui.Shapes;
import com.alsator.statsmk3.ui.Tokens;

import java.util.List;
import java.util.Locale;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The **radar** (spider) profile — a spoke per channel, radius is the channel's fraction of its
 * range with the midpoint ring at 50%, the filled polygon is the machine's *shape* at a glance.
 *
 * Two overlays share the geometry: the *vertices* join the current readings, and a faint polygon
 * through each channel's oldest value in the history budget (drawn when any channel has a trend)
 * shows which way each spoke is going.
 *
 * Only {@link #MAX_SPOKES} channels take a spoke — past that the spokes crowd to no information;
 * the rest are counted in a "+N" label when labels are shown.
 */
@OnlyIn(Dist.CLIENT)
public final class Radar implements Instrument {

    /** Most spokes drawn before the shape folds to clutter. */
    private static final int MAX_SPOKES = 8;
    /** Fewest channels worth a polar plot; below this the primary value is drawn as a number. */
    private static final int MIN_SPOKES = 3;
    /** Concentric ring fractions of the web: the midpoint and the rim. */
    private static final float[] RINGS = {0.5f, 1.0f};
    private static final float LABEL_RADIUS = 30;
    /** The plot radius as a fraction of the half-size when labels are shown — tighter, to leave room for them outside the web. */
    private static final float LABEL_INSET = 0.76f;
    /** Spoke labels cap at four characters. */
    private static final int LABEL_CHARS = 4;

    @Override public String id() { return "radar"; }
    @Override public String displayName() { return "Radar profile"; }
    @Override public String description() { return "the shape of the machine"; }
    /**
     * The faint polygon reads each channel's history, so this instrument asks for it.
     */
    @Override public boolean needsHistory() { return true; }
    @Override public float minSize() { return 34; }

    @Override
    public void draw(PanelSurface s, Rect r, InstrumentCtx ctx) {
        List<ChannelView> series = ctx.series();
        if (series.isEmpty() || r.isEmpty()) return;

        // Example: with 10 series, 8 get spokes and the remaining 2 appear later as "+2".
        int spokes = Math.min(series.size(), MAX_SPOKES);
        if (spokes < MIN_SPOKES) { // a spoke shape would degenerate — the number says more
            Instruments.Numeric.drawValue(s, r, ctx.primary, ctx);
            return;
        }

        // Spoke labels only where the LOD shows labels and there is room for them.
        boolean labels = ctx.lod.showsLabels() && Math.min(r.w, r.h) >= 60;
        float cx = r.centerX();
        float cy = r.centerY();
        // Example: a 100×80 rect with labels gives 80 × 0.5 × 0.76 = 30.4. Without labels it gives
        // 36.8. Labels need both sides to be at least 60.
        float radius = Math.min(r.w, r.h) * 0.5f * (labels ? LABEL_INSET : 0.92f);
        // A web smaller than 6 is not drawn at all, not even as the numeric fallback.
        if (radius < 6) return;

        float[] now = new float[spokes * 2];
        float[] then = new float[spokes * 2];
        boolean anyTrend = false;
        boolean anyAlert = false;
        for (int i = 0; i < spokes; i++) {
            ChannelView ch = series.get(i);
            // Spoke 0 points up; the rest fan clockwise in series order.
            double angle = -Math.PI / 2d + 2d * Math.PI * i / spokes;
            float ux = (float) Math.cos(angle);
            float uy = (float) Math.sin(angle);

            // The clamp maps NaN to 0 and pins values outside [0, 1], so every vertex stays on its
            // spoke within the rim.
            float rr = radius * clamp01(ch.fraction());
            now[i * 2] = cx + ux * rr;
            now[i * 2 + 1] = cy + uy * rr;

            // The older value is scaled against the channel's current min and max. This lets the
            // two polygons be compared on the same spoke.
            float oldRadius = radius * clamp01(fractionOf(ch, oldest(ch, ctx.lod.historyBudget())));
            then[i * 2] = cx + ux * oldRadius;
            then[i * 2 + 1] = cy + uy * oldRadius;

            anyTrend |= ch.hasTrend();
            anyAlert |= ch.alerting;
        }

        drawWeb(s, cx, cy, radius, spokes, series, ctx);
        s.advanceLayer(); // new layer after the web; the shape draws above it.

        // The ghost comes first: the trace draws over it.
        if (anyTrend) {
            outline(s, then, spokes, 1.2f, Tokens.alpha(-6774611, 0.7f));
        }

        // Any alerting channel recolours the whole shape. Otherwise it uses the primary channel's
        // colour, or the first series token when there is no primary.
        int vellum = anyAlert ? -42425
                : (ctx.primary != null ? ctx.primary.color() : Tokens.SERIES[0]);
        // The fill is a fan of triangles from the centre to each edge. Neighbouring sectors do not
        // overlap, so the 0.16 alpha stays even, and a concave shape still fills correctly.
        for (int i = 0; i < spokes; i++) {
            int j = (i + 1) % spokes;
            s.tri(cx, cy, Tokens.alpha(vellum, 0.16f), now[i * 2], now[i * 2 + 1],
                    Tokens.alpha(vellum, 0.16f), now[j * 2], now[j * 2 + 1], Tokens.alpha(vellum, 0.16f));
        }
        outline(s, now, spokes, 1.6f, vellum);
        // This layer break lets the dots below sit above the filled shape.
        s.advanceLayer();

        for (int i = 0; i < spokes; i++) {
            ChannelView ch = series.get(i);
            // Alerting spokes get a wider translucent halo drawn before the dot, and the dot takes
            // the alert colour instead of the channel colour.
            if (ch.alerting) Shapes.circle(s, now[i * 2], now[i * 2 + 1], 3.4f, Tokens.alpha(-42425, 0.35f));
            Shapes.circle(s, now[i * 2], now[i * 2 + 1], 2.0f, ch.alerting ? -42425 : ch.color());
        }

        if (labels) drawSpokeLabels(s, cx, cy, radius, spokes, series, ctx);

        // The "+N" count needs only the level-of-detail label flag, not the 60-unit room check
        // used for spoke labels.
        if (ctx.lod.showsLabels() && series.size() > spokes) {
            s.textV("+" + (series.size() - spokes), r.x, r.bottom() - 5, Tokens.fade(-10524813, ctx.lod.labelAlpha()), 0.75f);
        }
    }

    /** The two reference rings and the spokes, drawn only when the style has a grid; faded with the LOD label alpha but never below 0.35. Spokes of alerting channels are tinted. */
    private static void drawWeb(PanelSurface s, float cx, float cy, float radius, int spokes,
                                List<ChannelView> series, InstrumentCtx ctx) {
        // Without a grid style, no rings or spokes are drawn, but the shape still is.
        if (!ctx.style.grid) return;
        float webAlpha = Math.max(0.35f, ctx.lod.labelAlpha()); // floor so the shape never disappears
        // Rings are polygons through the spoke angles, not circles: with three spokes they are
        // triangles.
        for (float f : RINGS) {
            float[] pts = new float[spokes * 2];
            for (int i = 0; i < spokes; i++) {
                double angle = -Math.PI / 2d + 2d * Math.PI * i / spokes;
                pts[i * 2] = cx + (float) Math.cos(angle) * radius * f;
                pts[i * 2 + 1] = cy + (float) Math.sin(angle) * radius * f;
            }
            outline(s, pts, spokes, 1, Tokens.alpha(-14407374, webAlpha));
        }
        for (int i = 0; i < spokes; i++) {
            double angle = -Math.PI / 2d + 2d * Math.PI * i / spokes;
            boolean alerting = series.get(i).alerting;
            Shapes.line(s, cx, cy, cx + (float) Math.cos(angle) * radius, cy + (float) Math.sin(angle) * radius, 1,
                    alerting ? Tokens.alpha(-42425, 0.55f) : Tokens.alpha(-14407374, webAlpha));
        }
    }

    /** One label per spoke just beyond the rim, short-named and anchored by direction. */
    private static void drawSpokeLabels(PanelSurface s, float cx, float cy, float radius, int spokes,
                                        List<ChannelView> series, InstrumentCtx ctx) {
        int vellum = Tokens.fade(-10524813, ctx.lod.labelAlpha());
        for (int i = 0; i < spokes; i++) {
            double angle = -Math.PI / 2d + 2d * Math.PI * i / spokes;
            float ux = (float) Math.cos(angle), uy = (float) Math.sin(angle);
            // Labels sit 4 units beyond the rim along the spoke's direction.
            float lx = cx + ux * (radius + 4), ly = cy + uy * (radius + 4);
            String name = abbreviate(series.get(i).label);
            if (name.isEmpty()) continue;
            // Text on the right of the web is left-anchored and text on the left is
            // right-anchored, so it grows outward. Near-vertical spokes (|ux| ≤ 0.35) are centred
            // and nudged 2 units away from the centre. Spoke 0 at the top therefore sits just
            // above the rim.
            if (ux > 0.35f) s.textV(name, lx, ly, vellum, 0.75f);
            else if (ux < -0.35f) s.textRightV(name, lx, ly, vellum, 0.75f);
            else s.textCenterV(name, lx, ly + (uy < 0 ? -2 : 2), vellum, 0.75f);
        }
    }

    /**
     * The short spoke label: initials of a multi-word name ("Fan Power" → {@code FP}), else the
     * first few letters of a single word ("Temperature" → {@code TEMP}), at most
     * {@link #LABEL_CHARS} characters.
     */
    static String abbreviate(String label) {
        // An empty result makes drawSpokeLabels skip that spoke.
        if (label == null || label.isEmpty()) return "";
        String trimmed = label.trim();
        // Trimming first keeps leading whitespace from producing an empty first word. " Fan Power
        // " splits to ["Fan", "Power"].
        String[] words = trimmed.split("\\s+");
        if (words.length >= 2) {
            StringBuilder initials = new StringBuilder();
            for (String word : words) {
                if (word.isEmpty()) continue;
                // A label of five or more words keeps only the first four initials.
                if (initials.length() >= LABEL_CHARS) break;
                initials.append(Character.toUpperCase(word.charAt(0)));
            }
            return initials.toString();
        }
        // A word shorter than the cap is kept whole, so "Go" becomes "GO". A label that was only
        // whitespace trims to "" and returns "".
        return trimmed.substring(0, Math.min(LABEL_CHARS, trimmed.length())).toUpperCase(Locale.ROOT);
    }

    private static void outline(PanelSurface s, float[] pts, int n, float weight, int color) {
        for (int i = 0; i < n; i++) {
            // The modulo joins the last point back to the first, which closes the polygon.
            int j = (i + 1) % n;
            Shapes.line(s, pts[i * 2], pts[i * 2 + 1], pts[j * 2], pts[j * 2 + 1], weight, color);
        }
    }

    /** The oldest sample inside the history budget, or the current value before there are two samples. */
    private static float oldest(ChannelView ch, int historyBudget) {
        // Example: a budget of 50 with 20 recorded reads history[0]. With only one sample
        // recorded, it uses the live value, so that spoke shows no change.
        int shown = Math.min(Math.max(historyBudget, 2), ch.historyCount);
        return shown < 2 ? ch.value : ch.history[ch.historyCount - shown];
    }

    private static float fractionOf(ChannelView ch, float value) {
        float range = ch.max - ch.min;
        // A flat range gives 0, which puts the older-value vertex at the centre.
        return range <= 1.0e-6f ? 0 : (value - ch.min) / range;
    }

    private static float clamp01(float v) { return Float.isNaN(v) ? 0 : v < 0 ? 0 : Math.min(v, 1); }
}
