/*
 * Draws the rail network's status panel from one client snapshot. An empty snapshot gets a no-data
 * face, and glyph detail gets a single large count. Otherwise it draws a header tinted by the
 * first alert's severity, then a band of KPI figures. Below that comes either the alert list, or,
 * when nothing is wrong, per-service rows over a chart of trains in motion. Each stage carves its
 * rectangle off the top of the remaining body and stops once too little is left. The supplement
 * path reuses the alert and healthy drawing inside a strip under another face, adding its own
 * title and running tally.
 */
package com.alsator.statsmk3.paint;

import com.alsator.statsmk3.ui.PanelSurface;
import com.alsator.statsmk3.ui.Rect;
import com.alsator.statsmk3.ui.Shapes;
import com.alsator.statsmk3.ui.Text;
import com.alsator.statsmk3.ui.Tokens;
import com.alsator.train.map.RailHistory;
import com.alsator.train.smart.ClientRailNetwork;
import com.alsator.train.smart.RailSnapshot;
import com.alsator.train.smart.TrainIntel;

import java.util.List;
import java.util.UUID;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The "is everything OK?" face for the rail network.
 *
 * <p>The colour of the first alert's severity is used as the header accent, so a
 * panel reads as OK / not OK before any of it is read.
 *
 * <p>{@link #paint} draws the full face; {@link #supplement} draws the same status
 * into a strip beneath another face. Both share the KPI, alert and service-row drawing.
 */
@OnlyIn(Dist.CLIENT)
final class TrainStatusFace {
    private TrainStatusFace() {}

    static void paint(PanelSurface s, Rect r, PanelModel m, Lod lod) {
        // The snapshot is read once per paint, and the summary, the alerts and the service rows
        // below are all computed from it, so they agree with each other.
        RailSnapshot snapshot = ClientRailNetwork.get();
        FaceType tier = FaceType.of(r);

        if (snapshot.isEmpty()) {
            TrainFaceArt.noData(s, r, tier, "No railway", "Waiting for the network");
            return;
        }

        TrainIntel.Summary summary = TrainIntel.summarise(snapshot);
        List<TrainIntel.Alert> alerts = TrainIntel.alerts(snapshot);
        // The verdict colour follows only the first alert, so the order TrainIntel.alerts returns
        // decides the accent; with no alerts a fixed colour is used.
        int verdict = alerts.isEmpty() ? -13315175 : TrainFaceArt.color(alerts.get(0).severity);

        if (lod.isGlyph()) {
            glyph(s, r, tier, summary, alerts, verdict);
            return;
        }

        // The status text reads ALL CLEAR with no alerts, otherwise the count with singular or
        // plural, e.g. "1 ALERT" or "3 ALERTS".
        TrainFaceArt.Head head = TrainFaceArt.header(s, r, tier, lod, "Network",
                alerts.isEmpty() ? "ALL CLEAR" : alerts.size()
                        + (alerts.size() == 1 ? " ALERT" : " ALERTS"),
                verdict,
                summary.stations + " stations · " + summary.lines
                        + (summary.lines == 1 ? " service" : " services"));

        // The body runs from the header's bottom edge to the panel bottom less padding, and is
        // inset by the tier padding on both sides.
        Rect body = new Rect(r.x + tier.pad, head.bottom(), r.w - tier.pad * 2, r.bottom() - tier.pad - head.bottom());
        // Below 10 high or 24 wide nothing in the body is drawn, so only the header remains.
        if (body.h < 10 || body.w < 24) return;

        // A quiet network gives the KPI band a larger share of the body
        boolean quiet = alerts.isEmpty();
        // The KPI band wants a head line for values, a nano line for labels and three gaps. It is
        // capped at 55% of the body when quiet and 38% with alerts; e.g. a 100-high body with
        // alerts gets at most 38.
        float want = Text.lineHeight(tier.head) + Text.lineHeight(tier.nano) + tier.gap * 3;
        float band = Math.min(body.h * (quiet ? 0.55f : 0.38f), want);

        // The band is drawn only if it holds at least one row-size line; otherwise the whole body
        // goes to what follows.
        if (band >= Text.lineHeight(tier.row)) {
            drawKpis(s, new Rect(body.x, body.y, body.w, band), tier, summary);
            body = new Rect(body.x, body.y + band + tier.gap, body.w, body.h - band - tier.gap);
        }
        if (body.h < Text.lineHeight(tier.micro)) return;

        if (quiet) {
            drawHealthy(s, body, tier, lod, snapshot);
            return;
        }

        // drawAlerts returns the strip it filled, so the activity section starts a gap below the
        // last alert row.
        Rect remainder = drawAlerts(s, body, tier, lod, alerts);
        Rect activity = new Rect(body.x, remainder.bottom() + tier.gap, body.w,
                body.bottom() - remainder.bottom() - tier.gap);
        // The activity section is drawn only when at least three micro lines of height remain,
        // with a hairline divider half a gap above it.
        if (activity.h >= Text.lineHeight(tier.micro) * 3f) {
            Shapes.rect(s, activity.x, activity.y - tier.gap * 0.5f, activity.w,
                    Math.max(1, tier.hair), Tokens.alpha(-14407374, 0.9f));
            drawHealthy(s, activity, tier, lod, snapshot);
        }
    }

    // ---- Span supplement ----

    static void supplement(PanelSurface s, Rect r, FaceType tier, Lod lod, RailSnapshot snapshot) {
        // The strip needs room for two micro lines and 40 units of width, or nothing is drawn.
        if (r.h < Text.lineHeight(tier.micro) * 2 || r.w < 40) return;

        List<TrainIntel.Alert> alerts = TrainIntel.alerts(snapshot);
        TrainIntel.Summary summary = TrainIntel.summarise(snapshot);
        int verdict = alerts.isEmpty() ? -13315175 : TrainFaceArt.color(alerts.get(0).severity);

        String title = Text.track(alerts.isEmpty() ? "Service information" : "Disruption");
        s.text(Text.truncate(s, title, r.w, tier.micro), r.x, r.y, Tokens.fade(verdict, 0.85f), tier.micro);

        // Running tally beside the title, in the longest form that fits
        float budget = r.w - s.textWidth(title, tier.micro) - tier.pad;
        // The long tally is tried first, then the short form, and neither is drawn if both
        // overflow the space beside the title; e.g. 3 moving of 5 gives "3 running · 5 on the
        // railway" or "3/5 running".
        String full = summary.moving + " running · " + summary.trains + " on the railway";
        String brief = summary.moving + "/" + summary.trains + " running";
        if (s.textWidth(full, tier.micro) <= budget) {
            s.textRight(full, r.right(), r.y, -10524813, tier.micro);
        } else if (s.textWidth(brief, tier.micro) <= budget) {
            s.textRight(brief, r.right(), r.y, -10524813, tier.micro);
        }

        // body here is the title row height plus a gap; the divider sits half a gap above its end,
        // and content starts there.
        float body = Text.lineHeight(tier.micro) + tier.gap;
        Shapes.rect(s, r.x, r.y + body - tier.gap * 0.5f, r.w,
                Math.max(1, tier.hair), Tokens.alpha(-14407374, 0.9f));

        Rect area = new Rect(r.x, r.y + body, r.w, r.h - body);
        if (area.h < Text.lineHeight(tier.micro)) return;

        // Unlike paint, the strip shows either the healthy view or the alerts, never both, and
        // ignores the rectangle drawAlerts returns.
        if (alerts.isEmpty()) {
            drawHealthy(s, area, tier, lod, snapshot);
        } else {
            drawAlerts(s, area, tier, lod, alerts);
        }
    }

    // ---- Healthy: per-line service rows and, below them, the activity pulse ----

    /**
     * Each service gets a row showing how many of its trains are moving; the activity
     * pulse sits at the foot. Without services or room for rows, only the pulse is drawn.
     */
    private static void drawHealthy(PanelSurface s, Rect r, FaceType tier, Lod lod, RailSnapshot snapshot) {
        List<TrainIntel.Line> lines = TrainIntel.lines(snapshot);
        // The pulse chart takes 34% of the height, capped at 26 tier units; e.g. a 60-high area at
        // unit 1 gives 20.4.
        float pulse = Math.min(r.h * 0.34f, 26 * tier.unit);

        // With no services, or with fewer than two micro lines left above the chart, the chart
        // takes the whole rectangle.
        if (lines.isEmpty() || r.h - pulse < Text.lineHeight(tier.micro) * 2f) {
            drawActivity(s, r, tier, lod);
            return;
        }
        // Service rows stop one gap above the chart, which is pinned to the bottom edge.
        Rect rows = new Rect(r.x, r.y, r.w, r.h - pulse - tier.gap);
        drawActivity(s, new Rect(r.x, r.bottom() - pulse, r.w, pulse), tier, lod);
        drawServices(s, rows, tier, snapshot, lines);
    }

    private static void drawServices(PanelSurface s, Rect r, FaceType tier,
                                     RailSnapshot snapshot, List<TrainIntel.Line> lines) {
        // TrainFaceArt.rows decides how many rows fit and their height, from the available height,
        // the number of services and the two row-height figures.
        TrainFaceArt.Rows rows = TrainFaceArt.rows(
                r.h, lines.size(), Text.lineHeight(tier.micro) + tier.gap * 0.5f, tier.oneLineRow());

        // Bounded by both counts, so extra rows never index past the service list.
        for (int i = 0; i < rows.count() && i < lines.size(); i++) {
            TrainIntel.Line line = lines.get(i);
            Rect row = new Rect(r.x, r.y + i * rows.height(), r.w, rows.height());

            // The service's own colour, and how many of its trains are actually moving
            int tint = Tokens.SERIES[line.colorIndex % Tokens.SERIES.length];
            // The colour index wraps modulo the palette size, so any index picks a series colour.
            // The bar is at least 1.5 wide and 3 tall.
            Shapes.rect(s, row.x, row.y + tier.gap * 0.25f, Math.max(1.5f, 2 * tier.unit),
                    Math.max(3, row.h - tier.gap * 0.5f), tint);

            // Only ids with a present, moving state count as journeying; ids missing from the
            // snapshot still count towards the total.
            int journeying = 0;
            for (UUID id : line.trains) {
                RailSnapshot.TrainState state = snapshot.train(id);
                if (state != null && state.moving()) journeying++;
            }
            String flow = journeying + "/" + line.trains.size();
            float count = s.textWidth(flow, tier.micro);

            // The name gets whatever width the count, a gap and the left pad leave over.
            String name = Text.truncate(s, line.label(), row.w - count - tier.gap - tier.pad, tier.micro);
            s.textV(name, row.x + tier.pad, row.centerY(), -6774611, tier.micro);
            s.textRightV(flow, row.right(), row.centerY(), journeying > 0 ? -13315175 : -10524813, tier.micro);
        }

        // Services without a row are summarised, e.g. 7 services in 5 rows shows "+2".
        if (rows.count() < lines.size()) {
            int more = lines.size() - rows.count();
            s.textRight("+" + more, r.right(), r.bottom() - Text.lineHeight(tier.nano), -10524813, tier.nano);
        }
    }

    /** Chart of how many trains were moving over the recorded history. */
    private static void drawActivity(PanelSurface s, Rect r, FaceType tier, Lod lod) {
        s.text(Text.track("Trains in motion"), r.x, r.y, -10524813, tier.nano);

        Rect plot = new Rect(r.x, r.y + Text.lineHeight(tier.nano) + tier.gap,
                r.w, r.h - Text.lineHeight(tier.nano) - tier.gap);
        // A plot under 6 high is skipped, leaving only the title.
        if (plot.h < 6) return;

        RailHistory.Pulse pulse = RailHistory.pulse();
        int ticks = pulse.size();
        // Fewer than three recorded ticks show a placeholder instead of a chart.
        if (ticks < 3) {
            s.textCenterV("Recording", plot.centerX(), plot.centerY(), -10524813, tier.micro);
            return;
        }

        // A long series is sampled down to what the width can show
        int step = Math.max(1, ticks / Math.max(8, (int) plot.w));
        // At most about one sample is taken per unit of width, with the width treated as at least
        // 8. For example, 1000 ticks on a 200-wide plot gives step 5 and ceil(1000/5) = 200
        // samples, while 100 ticks gives step 1.
        int samples = (ticks + step - 1) / step;

        float[] line = new float[samples * 2];
        // peak starts at 1, so a history with no motion still gives a ceiling of 2 and never
        // divides by zero.
        int peak = 1;
        for (int t = 0; t < ticks; t += step) peak = Math.max(peak, pulse.moving(t));
        // One above the peak, so the highest sample stays below the top edge
        float ceiling = peak + 1f;
        int n = 0;
        for (int t = 0; t < ticks && n < samples; t += step, n++) {
            // x is placed by tick index over ticks - 1, so tick 0 sits at the left edge. y rises
            // by moving/ceiling of the height; e.g. peak 4 gives ceiling 5 and the peak at 80%.
            line[n * 2] = plot.x + plot.w * ((float) t / Math.max(1, ticks - 1));
            line[n * 2 + 1] = plot.bottom() - plot.h * (pulse.moving(t) / ceiling);
        }

        // A fill and line need at least two points; the baseline below is drawn regardless.
        if (n > 1) {
            Shapes.areaFill(s, line, n, plot.bottom(),
                    Tokens.alpha(-13315175, 0.13f), Tokens.alpha(-13315175, 0.01f));
            Shapes.polyline(s, line, n, Math.max(1, 1.3f * tier.unit), -13315175);
        }
        Shapes.rect(s, plot.x, plot.bottom(), plot.w, Math.max(1, tier.hair),
                Tokens.alpha(-13486012, 0.9f));

        // The peak label needs both label detail and a tier with nano text.
        if (lod.showsLabels() && tier.hasNano()) s.textRight("peak " + peak, plot.right(), plot.y, -10524813, tier.nano);
    }

    // ---- Body ----

    private static void drawKpis(PanelSurface s, Rect r, FaceType tier, TrainIntel.Summary f) {
        record Kpi(String value, String label, int color) {}
        Kpi[] kpis = {
                new Kpi(String.valueOf(f.broken), f.broken == 1 ? "fault" : "faults", f.broken > 0 ? -42425 : -10524813),
                new Kpi(String.valueOf(f.held), "held", f.held > 0 ? -278748 : -10524813),
                new Kpi(String.valueOf(f.moving), "running", -13315175),
                new Kpi(String.valueOf(f.trains), f.trains == 1 ? "train" : "trains", -1249550),
                new Kpi(TrainIntel.speed(f.averageSpeed), "avg b/s", -6774611)
        };

        // Columns sized to the widest value or label; KPIs that don't fit are left out
        float widest = 0;
        for (Kpi kpi : kpis) widest = Math.max(widest,
                Math.max(s.textWidth(kpi.value, tier.head), s.textWidth(kpi.label, tier.nano)));
        // Columns are how many slots of the widest entry plus 1.5 pads fit, between 1 and 5. KPIs
        // are taken in array order, so faults and held always survive and average speed is dropped
        // first.
        int cols = Math.max(1, Math.min(kpis.length, (int) Math.floor(r.w / (widest + tier.pad * 1.5f))));

        float slot = r.w / cols;
        for (int i = 0; i < cols; i++) {
            Kpi kpi = kpis[i];
            Rect box = new Rect(r.x + i * slot, r.y, slot, r.h);
            // The value shrinks between head and micro size to fit the box minus the label line
            // and gaps.
            float scale = Text.fitScale(s, kpi.value, box.w - tier.gap, box.h - Text.lineHeight(tier.nano) - tier.gap,
                    tier.head, tier.micro);
            s.text(kpi.value, box.x, box.y, kpi.color, scale);
            s.text(Text.truncate(s, kpi.label, box.w - tier.gap, tier.nano),
                    box.x, box.y + Text.lineHeight(scale) + tier.gap * 0.5f, -10524813, tier.nano);
            // A divider goes just left of every column but the first.
            if (i > 0) Shapes.rect(s, box.x - tier.gap, box.y, Math.max(1, tier.hair),
                    box.h, Tokens.alpha(-13486012, 0.8f));
        }
    }

    /** Draws the alerts and reports the strip actually used, so a caller can draw beneath. */
    static Rect drawAlerts(PanelSurface s, Rect r, FaceType tier, Lod lod, List<TrainIntel.Alert> alerts) {
        boolean detail = lod.showsLabels();
        float rowH = detail
                ? Text.lineHeight(tier.row) + Text.lineHeight(tier.nano) * 2 + tier.gap * 2
                : Text.lineHeight(tier.row) + tier.gap;
        float listHead = Text.lineHeight(tier.micro) + tier.gap;

        // Up to two columns, as many as the width fits
        int cols = Math.max(1, Math.min(2, (int) Math.floor(
                r.w / (s.textWidth("M".repeat(16), tier.row) + tier.pad))));
        // Two columns only when the width holds two 16-"M" row-size strings plus pad; pads between
        // columns come out before the width is split.
        float colW = (r.w - tier.pad * (cols - 1)) / cols;
        // Each column needs ceil(alerts / cols) rows, e.g. 5 alerts in 2 columns asks for 3.
        TrainFaceArt.Rows rows = TrainFaceArt.rows(r.h, (alerts.size() + cols - 1) / cols, listHead, rowH);
        // With no room for a row, a zero-height strip at the top is returned, so paint's activity
        // section starts right at the body top.
        if (rows.isEmpty()) return new Rect(r.x, r.y, r.w, 0);

        int shown = 0;
        // Alerts fill column by column: the first column top to bottom, then the second.
        for (int col = 0; col < cols && shown < alerts.size(); col++) {
            Rect column = new Rect(r.x + col * (colW + tier.pad), r.y, colW, r.h);
            for (int row = 0; row < rows.count() && shown < alerts.size(); row++, shown++) {
                drawAlert(s, new Rect(column.x, column.y + row * rows.height(), column.w, rows.height() - tier.gap * 0.5f),
                        tier, alerts.get(shown), detail);
            }
        }
        // On overflow the whole rectangle is reported as used, leaving the caller no room beneath.
        if (shown < alerts.size()) {
            int more = alerts.size() - shown;
            s.textRight("+" + more + " more", r.right(), r.bottom() - Text.lineHeight(tier.nano), -10524813, tier.nano);
            return r;
        }
        // Rows filled is ceil(shown / cols), e.g. 3 alerts in 2 columns uses 2 rows.
        int filled = (shown + cols - 1) / cols;
        return new Rect(r.x, r.y, r.w, Math.min(r.h, filled * rows.height()));
    }

    private static void drawAlert(PanelSurface s, Rect r, FaceType tier, TrainIntel.Alert alert, boolean detail) {
        int color = TrainFaceArt.color(alert.severity);
        Shapes.rect(s, r.x, r.y, Math.max(1.5f, 2 * tier.unit), r.h, color);

        // Text starts after the severity bar and a gap, and runs to the right edge.
        float textX = r.x + Math.max(1.5f, 2 * tier.unit) + tier.gap;
        float textW = r.right() - textX;
        s.text(Text.truncate(s, alert.subject, textW, tier.row), textX, r.y, color, tier.row);

        // Without label detail only the subject line is drawn.
        if (!detail) return;
        float y = r.y + Text.lineHeight(tier.row) + tier.gap * 0.25f;
        for (String line : Text.wrap(s, alert.detail, textW, tier.nano)) {
            // Wrapped detail stops at the first line that would pass the row's bottom, with half a
            // unit of tolerance.
            if (y + Text.lineHeight(tier.nano) > r.bottom() + 0.5f) break;
            s.text(line, textX, y, -10524813, tier.nano);
            y += Text.lineHeight(tier.nano);
        }
    }

    // ---- Glyph ----

    private static void glyph(PanelSurface s, Rect r, FaceType tier, TrainIntel.Summary summary,
                              List<TrainIntel.Alert> alerts, int verdict) {
        // The tinted fill comes first; advancing the layer puts the text in front of it.
        Shapes.rect(s, r, Tokens.alpha(verdict, 0.16f));
        s.advanceLayer();
        // One glance answers OK / not: the count of what is wrong, or of what is running
        String emphasis = alerts.isEmpty() ? String.valueOf(summary.moving) : String.valueOf(alerts.size());
        String word = alerts.isEmpty() ? "RUNNING"
                : (alerts.size() == 1 ? "ALERT" : "ALERTS");
        // The count is fitted to 70% of the width and 46% of the height, scaled between hero and
        // row size.
        float scale = Text.fitScale(s, emphasis, r.w * 0.70f, r.h * 0.46f, tier.hero, tier.row);
        s.textCenter(emphasis, r.centerX(), r.y + r.h * 0.22f, verdict, scale);
        // The word is drawn only on glyphs taller than 30.
        if (r.h > 30) s.textCenter(word, r.centerX(), r.y + r.h * 0.22f + Text.lineHeight(scale),
                Tokens.alpha(verdict, 0.8f), tier.micro);
    }

}
