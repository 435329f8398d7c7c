/*
 * Renders the scanner's network page from the survey graph in ctx: a stress gauge, four stat
 * tiles, a load-trend chart with an overstress projection, and a list of sources and
 * ratio-changing links. build fixes the top two rows. drawContent counts the chain lines and
 * re-splits the remaining height on every frame, so the trend and chain rects follow the current
 * graph. The trend is shown only when ctx allows level 3; otherwise a locked card takes its place.
 */
package com.alsator.netscan.client.view;

import com.alsator.netscan.client.ScanContext;
import com.alsator.netscan.scan.ScanEdge;
import com.alsator.netscan.scan.ScanGraph;
import com.alsator.netscan.scan.ScanNode;
import com.alsator.statsmk3.ui.Layout;
import com.alsator.statsmk3.ui.PanelSurface;
import com.alsator.statsmk3.ui.Rect;
import com.alsator.statsmk3.ui.Shapes;
import com.alsator.statsmk3.ui.Text;
import com.alsator.statsmk3.ui.Tokens;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The network's headline: stress load against capacity with a healthy / heavy /
 * critical indicator, the survey's shape at a glance, the recent load trend with a
 * projected overstress, and the chain of sources and geared drives.
 */
@OnlyIn(Dist.CLIENT)
public final class NetworkView extends ScanView {
    /**
     * Heights in layout units; the chain card is CARD_CHROME_H plus one CHAIN_ROW_H per line, and
     * the trend never gets less than TREND_MIN_H.
     */
    private static final float GAUGE_H = 66f;
    private static final float TILES_H = 52f;
    private static final float TREND_MIN_H = 96f;
    private static final float CHAIN_ROW_H = 14f;
    private static final int MIN_SAMPLES = 4;
    private static final float CARD_CHROME_H = 38f;

    /**
     * gauge and tiles are set by build, while trend and chain are rewritten by splitRemainder on
     * every layout and every draw.
     */
    private Rect gauge = Rect.EMPTY;
    private Rect tiles = Rect.EMPTY;
    private Rect trend = Rect.EMPTY;
    private Rect chain = Rect.EMPTY;

    public NetworkView(ScanContext ctx) { super(ctx); }

    @Override public String id() { return "network"; }
    @Override public String label() { return "Network"; }

    @Override
    public void drawIcon(PanelSurface s, float x, float y, int color) {
        /* A gauge: a half arc with a needle. */
        Shapes.arc(s, x, y + 3f, 6f, 1.6f, 180f, 180f, color);
        Shapes.line(s, x, y + 3f, x + 3.5f, y - 2.5f, 1.4f, color);
    }

    @Override
    protected void build() {
        // Only the first two rows are used; everything below tiles is handed out by
        // splitRemainder.
        Rect[] rows = Layout.column(area, 12f, GAUGE_H, TILES_H);
        gauge = rows[0];
        tiles = rows[1];
        // Zero lines still reserves one chain row, so the chain card has a size before the first
        // draw counts the real lines.
        splitRemainder(0);
    }

    /** Trend and chain share the space left below the top row, sized to their content. */
    private void splitRemainder(int chainLines) {
        float top = tiles.bottom() + 12f;
        float bottom = Math.max(0f, area.bottom() - top);
        // The chain card gets its content height, capped so the trend keeps TREND_MIN_H plus the
        // 12-unit gap, and never below zero. Example: with 300 left and 3 lines, min(38 + 42, 300
        // - 108) = 80, so the trend gets 300 - 80 - 12 = 208; with only 100 left the cap is -8 and
        // chainH becomes 0.
        float chainH = Math.max(0f, Math.min(CARD_CHROME_H + Math.max(1, chainLines) * CHAIN_ROW_H,
                bottom - TREND_MIN_H - 12f));
        float trendH = Math.max(0f, bottom - chainH - (chainH > 0f ? 12f : 0f));
        trend = new Rect(area.x, top, area.w, trendH);
        chain = new Rect(area.x, trend.bottom() + 12f, area.w, chainH);
    }

    @Override
    protected void drawContent(PanelSurface s) {
        ScanGraph g = ctx.graph;
        if (g.isEmpty()) {
            s.textCenterV("No survey", area.centerX(), area.centerY(), -10524813, 1f);
            return;
        }
        drawGauge(s, g);
        drawTiles(s, g);
        // The lines are built before the split because the chain card's height depends on how many
        // there are.
        List<String> chainLines = chainLines(g);
        splitRemainder(chainLines.size());
        if (ctx.allows(3)) {
            drawTrend(s, g);
        } else {
            locked(s, trend, "The load trend and overstress projection", 3);
        }
        drawChain(s, chainLines);
    }

    private void drawGauge(PanelSurface s, ScanGraph g) {
        Rect body = card(s, gauge, "Stress");
        float frac = g.loadFraction();
        // Overstress overrides the colour from Tokens.statusFor. The label checks OVERSTRESSED
        // first, then 0.85 and 0.70 of capacity.
        int statusColor = g.isOverStressed() ? -42425 : Tokens.statusFor(frac);

        String readout = String.format(Locale.ROOT, "%s of %s su",
                Text.compact(g.totalStress()), Text.compact(g.totalCapacity()));
        s.text(readout, body.x, body.y, -1249550, 1.5f);

        String status = g.isOverStressed() ? "OVERSTRESSED"
                : frac >= 0.85f ? "CRITICAL" : frac >= 0.70f ? "HEAVY" : "HEALTHY";
        s.textRight(status, body.right(), body.y + 3f, statusColor, 1f);

        /* The bar fills to capacity; any excess is labelled above it. */
        Rect bar = new Rect(body.x, body.bottom() - 12f, body.w, 8f);
        Shapes.roundedRect(s, bar, 4f, -16119026);
        // The fill width is clamped to the full bar, so a fraction above 1 never overruns it.
        Shapes.roundedRect(s, new Rect(bar.x, bar.y, bar.w * Math.min(1f, frac), bar.h),
                4f, statusColor);
        if (frac > 1f) {
            // The excess is shown as a whole percent, e.g. frac 1.25 gives "25% over".
            String excess = String.format(Locale.ROOT, "%.0f%% over", (frac - 1f) * 100f);
            s.textRightV(excess, bar.right(), bar.centerY() - 10f, -42425, 0.75f);
        }
    }

    private void drawTiles(PanelSurface s, ScanGraph g) {
        Rect[] cols = Layout.columns(tiles, 4, 8f);
        // A truncated survey shows its size with a trailing + in the warning colour.
        stat(s, cols[0], "Elements", g.truncated() ? g.size() + "+" : String.valueOf(g.size()),
                g.truncated() ? -278748 : -1249550);
        stat(s, cols[1], "Sources", String.valueOf(g.sourceCount()),
                g.sourceCount() == 0 ? -278748 : -1249550);
        stat(s, cols[2], "Machines", String.valueOf(g.machineCount()), -1249550);
        int ratios = (int) g.edges().stream().filter(ScanEdge::isRatioChange).count();
        stat(s, cols[3], "Ratio changes", String.valueOf(ratios),
                ratios > 0 ? -41840 : -10524813);
    }

    private void drawTrend(PanelSurface s, ScanGraph g) {
        Rect body = card(s, trend, "Load trend");
        List<float[]> hist = ctx.history;
        if (hist.size() < MIN_SAMPLES) {
            s.textCenterV("Collecting samples  \u00b7  " + hist.size() + " of " + MIN_SAMPLES,
                    body.centerX(), body.centerY(), -10524813, 1f);
            Shapes.rect(s, body.x, body.bottom() - 14f, body.w, 1f, Tokens.alpha(-14407374, 0.6f));
            return;
        }

        // The scale starts at 1 so an all-zero history still divides safely. Both stress and
        // capacity share this one vertical axis.
        float max = 1f;
        for (float[] sample : hist) max = Math.max(max, Math.max(sample[0], sample[1]));

        float[] stressPts = new float[hist.size() * 2];
        float[] capPts = new float[hist.size() * 2];
        for (int i = 0; i < hist.size(); i++) {
            // Samples are spread evenly from body.x to the right edge; the max(1, ...) guard keeps
            // the divisor non-zero.
            float x = body.x + body.w * ((float) i / Math.max(1, hist.size() - 1));
            stressPts[i * 2] = x;
            stressPts[i * 2 + 1] = body.bottom() - 14f
                    - (hist.get(i)[0] / max) * Math.max(1f, body.h - 20f);
            capPts[i * 2] = x;
            capPts[i * 2 + 1] = body.bottom() - 14f
                    - (hist.get(i)[1] / max) * Math.max(1f, body.h - 20f);
        }
        Shapes.polyline(s, capPts, hist.size(), 1.4f, Tokens.alpha(-13315175, 0.55f));
        Shapes.polyline(s, stressPts, hist.size(), 2f, Tokens.SERIES[0]);

        s.textV("stress", body.x, body.bottom() - 5f, Tokens.SERIES[0], 0.75f);
        s.textV("capacity", body.x + 42f, body.bottom() - 5f, -13315175, 0.75f);
        s.textRightV(projection(hist), body.right(), body.bottom() - 5f, -6774611, 0.75f);
    }

    /** The trend's projection: when stress crosses capacity, worded without false precision. */
    private static String projection(List<float[]> hist) {
        // Called only from drawTrend, after at least MIN_SAMPLES entries are present, so n is
        // never zero here.
        int n = hist.size();
        /* Least-squares slope of stress over sample index, compared to mean capacity. */
        double sumX = 0;
        double sumY = 0;
        double sumXY = 0;
        double sumXX = 0;
        double capSum = 0;
        for (int i = 0; i < n; i++) {
            double y = hist.get(i)[0];
            sumX += i;
            sumY += y;
            sumXY += i * y;
            sumXX += (double) i * i;
            capSum += hist.get(i)[1];
        }
        double capacity = capSum / n;
        double denom = n * sumXX - sumX * sumX;
        // This is n squared times the variance of the indices, which is zero only when there are
        // fewer than two samples.
        if (Math.abs(denom) < 1e-6) return "steady";
        double slope = (n * sumXY - sumX * sumY) / denom;   /* stress units per sample */
        double intercept = (sumY - slope * sumX) / n;

        if (slope <= 1e-4 || capacity <= 0) return "not rising";
        // Solves intercept + slope * x = capacity, then subtracts the last index to count samples
        // ahead of now. Example: stress 10, 20, 30, 40 against capacity 60 gives slope 10,
        // intercept 10, x = 5, and 5 - 3 = 2, shown as "overstress in ~2s". With capacity 100 the
        // result is 6 > n, so the text is "over in more than 4s".
        double samplesToOverstress = (capacity - intercept) / slope - (n - 1);
        if (samplesToOverstress <= 0) return "already over";
        // Projections further out than the history's own length are given only as a bound.
        if (samplesToOverstress > n) return "over in more than " + n + "s";
        return String.format(Locale.ROOT, "overstress in ~%.0fs", samplesToOverstress);
    }

    /** The load chain: every source, then the geared links. */
    private static List<String> chainLines(ScanGraph g) {
        List<String> chain = new ArrayList<>();
        for (ScanNode n : g.nodes().values()) {
            if (n.isSource()) {
                chain.add(n.name() + "  \u00b7  " + Text.value(n.speed()) + " rpm  \u00b7  +"
                        + Text.compact(n.capacityProvided()) + " su");
            }
        }
        for (ScanEdge e : g.edges()) {
            if (!e.isRatioChange()) continue;
            ScanNode from = g.node(e.from());
            ScanNode to = g.node(e.to());
            // Edges whose endpoints do not resolve to nodes are left out of the list.
            if (from != null && to != null) {
                chain.add(from.name() + " -> " + to.name() + "  \u00b7  x" + Text.value(e.speedRatio()));
            }
        }
        return chain;
    }

    private void drawChain(PanelSurface s, List<String> chain) {
        // A zero-height chain rect means splitRemainder gave all the space to the trend, so
        // nothing is drawn.
        if (this.chain.h <= 0f) return;
        Rect body = card(s, this.chain, "Sources and gearing");
        if (chain.isEmpty()) {
            s.text("No sources or ratio changes in this survey", body.x, body.y + 2f,
                    -10524813, 1f);
            return;
        }
        float y = body.y + 2f;
        for (int i = 0; i < chain.size(); i++) {
            // When the next row would pass the body's bottom, a count of the remaining lines
            // replaces it. For example, 5 lines with room for 3 shows "+2 more" in the fourth
            // slot.
            if (y > body.bottom() - CHAIN_ROW_H) {
                s.textV("+" + (chain.size() - i) + " more", body.x, y + 5f, -10524813, 0.75f);
                break;
            }
            s.textV(Text.truncate(s, chain.get(i), body.w, 1f), body.x, y + 5f, -6774611, 1f);
            y += CHAIN_ROW_H;
        }
    }
}
