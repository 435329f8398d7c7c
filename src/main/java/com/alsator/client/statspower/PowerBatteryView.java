/*
 * Draws a battery tab from one bank's readings, fitting cards into a given rectangle and dropping
 * those that would not fit. render first takes fixed-height strips for the KPI row at the top, the
 * input terminals at the bottom and a one-line diagnosis above them. Each strip is kept only if
 * enough height would remain for the middle. The leftover middle is then split between the
 * reserve, power-flow and output-circuit cards in a wide or a narrow arrangement. Every card draws
 * through PowerArt and PowerFmt and registers tooltips on the shared PowerHover, so hover areas
 * match exactly what was drawn this frame.
 */
package com.alsator.client.statspower;

import com.alsator.data.TimeSeriesStore;
import com.alsator.gui.pdu.PduRect;
import com.alsator.power.BatteryControllerPlan;
import com.alsator.power.FeReserveReport;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The battery tab: KPI strip, reserve and power-flow cards, the output circuits, the input terminals and a
 * status line. Cards are dropped when there isn't room for them.
 */
@OnlyIn(Dist.CLIENT)
public final class PowerBatteryView {

    /**
     * Spacing in pixels between cards and between KPI cells; every layout subtraction below
     * budgets for it.
     */
    private static final int GAP = 5;

    private PowerBatteryView() {}

    /**
     * Draws nothing for a null bank or a rectangle under 60 by 40. The pt and live arguments are
     * only passed through unchanged to the card helpers.
     */
    public static void render(GuiGraphics g, Font font, PduRect r, PowerReadings.Bank b, PowerHover hv, float pt,
            boolean live) {
        if (b == null || r.w() < 60 || r.h() < 40) return;
        int y = r.y();
        int bottom = r.bottom();

        // KPI height is 46 px when the tab is at least 300 tall, else 38.
        int kpiH = r.h() >= 300 ? 46 : 38;
        // The strip is kept only if 64 px remain beneath it. For example, with h = 120 that is 120
        // - 38 - 5 = 77, so it is drawn. The top is taken first, so the later checks see the
        // reduced space.
        if (bottom - y - kpiH - GAP >= 64) {
            kpiStrip(g, font, new PduRect(r.x(), y, r.w(), kpiH), b, hv);
            y += kpiH + GAP;
        }
        // The feed card is pinned 44 px high to the bottom and kept only if 96 px remain between
        // the current top and its gap.
        if (bottom - y - 44 - GAP >= 96) {
            feeds(g, font, new PduRect(r.x(), bottom - 44, r.w(), 44), b, hv, pt, live);
            bottom -= 44 + GAP;
        }
        // The status line needs 70 px left above it. It is drawn at bottom - 11 and takes 13 px
        // off the bottom.
        if (bottom - y - 13 >= 70) {
            diagnosis(g, font, r.x(), bottom - 11, r.w(), b);
            bottom -= 13;
        }
        // Whatever height is left becomes the middle, never negative; below 30 px no middle card
        // is drawn.
        PduRect mid = new PduRect(r.x(), y, r.w(), Math.max(0, bottom - y));
        if (mid.h() < 30) return;

        // The wide row when there's room: reserve card on the left, flow + circuits on the right.
        int reserveW = Mth.clamp(Math.round(r.w() * 0.30f), 118, 200);
        // Tabs 400 wide or more use the wide row. reserveW is 30% of the width clamped to
        // 118..200, so a 500 wide tab gets 150 and a 300 wide one gets 118.
        if (r.w() >= 400) {
            reserve(g, font, new PduRect(mid.x(), mid.y(), reserveW, mid.h()), b, hv, pt);
            int rx = mid.x() + reserveW + GAP;
            int rw = mid.right() - rx;
            // Flow takes half the middle, at least 58 px. For example, a middle 100 tall gives
            // flowH 58 and rem 37, so outputs get 37 px. When rem is under 34, flow takes the full
            // height and outputs are skipped.
            int flowH = Mth.clamp(Math.round(mid.h() * 0.50f), 58, mid.h());
            int rem = mid.h() - flowH - GAP;
            powerFlow(g, font, new PduRect(rx, mid.y(), rw, rem >= 34 ? flowH : mid.h()), b, hv);
            if (rem >= 34) outputs(g, font, new PduRect(rx, mid.y() + flowH + GAP, rw, rem), b, hv, pt);
        } else {
            // Narrow: flow on top, reserve and circuits side by side below it.
            int flowH = Mth.clamp(Math.round(mid.h() * 0.42f), 54, mid.h());
            // In the narrow layout, flow takes 42% of the middle, at least 54 px. The row below
            // needs 40 px, otherwise flow alone fills the middle.
            int rem = mid.h() - flowH - GAP;
            if (rem >= 40) {
                powerFlow(g, font, new PduRect(mid.x(), mid.y(), mid.w(), flowH), b, hv);
                int oy = mid.y() + flowH + GAP;
                // The reserve card takes half the middle but at least 60 px, capped at reserveW.
                // Outputs get the rest after a gap.
                int cw = Math.min(reserveW, Math.max(60, mid.w() / 2));
                reserve(g, font, new PduRect(mid.x(), oy, cw, rem), b, hv, pt);
                outputs(g, font, new PduRect(mid.x() + cw + GAP, oy, mid.right() - mid.x() - cw - GAP, rem), b, hv, pt);
            } else {
                powerFlow(g, font, mid, b, hv);
            }
        }
    }

    // KPI strip: reserve · net · in · out · time · stance.
    private static void kpiStrip(GuiGraphics g, Font font, PduRect card, PowerReadings.Bank b, PowerHover hv) {
        // Cells shown depend on width: 6 at 560+, 5 at 400+, 4 at 280+, else 3. They are dropped
        // from the end, stance first.
        int max = card.w() >= 560 ? 6 : card.w() >= 400 ? 5 : card.w() >= 280 ? 4 : 3;
        // Parallel arrays indexed by cell. cell holds label, value and unit; tint, spark and tip
        // hold the colour, sparkline and tooltip lines.
        String[][] cell = new String[6][];
        int[] tint = new int[6];
        float[][] spark = new float[6][];
        String[][] tip = new String[6][];

        cell[0] = new String[]{"RESERVE", PowerFmt.pct0(b.fillPct()), ""};
        tint[0] = PowerArt.chargeTint(b.fillPct());
        // The sparkline is the last 40 samples of the named history.
        spark[0] = PowerArt.tail(b.history("energy_fill_pct"), 40);
        tip[0] = new String[]{"Pooled charge across every bank on this controller",
            PowerFmt.fe(b.reserve()) + " of " + PowerFmt.fe(b.capacity()) + " FE"};

        cell[1] = new String[]{b.charging() ? "CHARGING" : b.discharging() ? "DISCHARGING" : "AT REST",
            PowerFmt.signed(b.net()), "FE/t"};
        // The charging, discharging and rest tints are reused across this view with the same
        // meanings.
        tint[1] = b.charging() ? -10502273 : b.discharging() ? -2513855 : -11116436;
        spark[1] = PowerArt.tail(b.history("energy_net_rate"), 40);
        tip[1] = new String[]{"Net movement of the pooled reserve",
            b.charging() ? "Generation is ahead of load — the banks are filling"
                : b.discharging() ? "Load is ahead of generation — the banks are covering it"
                    : "Generation and load are matched"};

        cell[2] = new String[]{"INPUT", PowerFmt.compact(b.generation()), "FE/t"};
        tint[2] = -10835498;
        spark[2] = PowerArt.tail(b.history("energy_input_rate"), 40);
        tip[2] = new String[]{"Generation arriving at the input terminals"};

        cell[3] = new String[]{"OUTPUT", PowerFmt.compact(b.delivered()), "FE/t"};
        tint[3] = -5206970;
        spark[3] = PowerArt.tail(b.history("energy_output_rate"), 40);
        tip[3] = new String[]{"Leaving down all three output circuits",
            b.totalShortfall() > 0.5f ? "Circuits are short by " + PowerFmt.rate(b.totalShortfall())
                : "Every circuit is getting what it asked for"};

        boolean draining = b.discharging();
        // While draining this shows endurance. Otherwise it shows ticks to full, passing whether
        // that figure is positive.
        cell[4] = new String[]{draining ? "TIME LEFT" : "TIME TO FULL",
            draining ? PowerFmt.endurance(b.enduranceTicks(), true)
                : PowerFmt.endurance(b.ticksToFull(), b.ticksToFull() > 0), ""};
        // Draining below 20% fill switches to the same tint used for a withheld circuit.
        tint[4] = draining ? (b.fillPct() < 20f ? -3187638 : -2513855) : -10502273;
        // Time and stance have no sparkline, so trend gets null and returns NaN.
        spark[4] = null;
        tip[4] = new String[]{
            draining ? "How long the reserve lasts at the present drain" : "How long until the banks are full at the present charge rate",
            "Projected from the current rate, which will move"};

        FeReserveReport.Stance st = b.stance();
        cell[5] = new String[]{"STANCE", st == null ? "—" : st.label(), ""};
        tint[5] = st == null ? -11116436
            : st.isRationing() ? -2513855 : -10502273;
        spark[5] = null;
        tip[5] = new String[]{"The policy the controller is running right now",
            st == null ? "No stance reported" : st.blurb(),
            b.managedDownstream() ? "Distribution panels downstream follow this stance"
                : "No distribution panel is following this controller"};

        // Cells get equal width. For example, a width of 300 gives n = 4 and cw = (300 - 15) / 4 =
        // 71.
        int n = Math.min(max, cell.length);
        int cw = (card.w() - GAP * (n - 1)) / n;
        for (int i = 0; i < n; i++) {
            int cx = card.x() + i * (cw + GAP);
            // The last cell stretches to the card's right edge and absorbs the division remainder:
            // 72 px in the 300 example.
            PduRect c = new PduRect(cx, card.y(), i == n - 1 ? card.right() - cx : cw, card.h());
            PowerArt.kpi(g, font, c, cell[i][0], cell[i][1], cell[i][2], tint[i], spark[i], trend(spark[i]));
            hv.tip(c, tip[i]);
        }
    }

    /**
     * Trend is last minus first sample, so [2, 3, 5, 4] gives 2. Null or fewer than 4 samples
     * gives NaN, so short histories show no trend.
     */
    private static float trend(float[] s) {
        if (s == null || s.length < 4) return Float.NaN;
        return s[s.length - 1] - s[0];
    }

    // Reserve: a tall SoC column with the floor lines, beside the state figures.
    private static void reserve(GuiGraphics g, Font font, PduRect r, PowerReadings.Bank b, PowerHover hv, float pt) {
        // cardTitled returns the inner area; under 30 px tall only the titled frame is drawn.
        PduRect in = PowerArt.cardTitled(g, font, r, "RESERVE",
            PowerFmt.fe(b.capacity()) + " FE", PowerArt.chargeTint(b.fillPct()));
        if (in.h() < 30) return;

        List<Float> floors = new ArrayList<>();
        List<Integer> floorTints = new ArrayList<>();
        // Floors come only from wired circuits with a positive floor, in circuit order. A floor is
        // tinted as breached when fill is below it.
        for (PowerReadings.Circuit c : b.circuits()) {
            if (!c.wired() || c.floorPct() <= 0f) continue;
            floors.add(c.floorPct());
            floorTints.add(b.fillPct() < c.floorPct() ? -3187638 : -2513855);
        }
        // Copied into primitive arrays for socColumn, keeping floors and their tints paired by
        // index.
        float[] fl = new float[floors.size()];
        int[] ft = new int[fl.length];
        for (int i = 0; i < fl.length; i++) { fl[i] = floors.get(i); ft[i] = floorTints.get(i); }

        // The column is a fifth of the inner width clamped to 22..42, and at least 20 tall.
        int colW = Mth.clamp(in.w() / 5, 22, 42);
        PduRect col = new PduRect(in.x() + 4, in.y() + 1, colW, Math.max(20, in.h() - 2));
        PowerArt.socColumn(g, font, col, b.fillPct(), b.net(), fl, ft, pt);
        // The hover area extends 4 px past the column on each side.
        hv.tip(col.x() - 4, col.y(), col.w() + 8, col.h(), new String[]{
            "Pooled reserve",
            PowerFmt.fe(b.reserve()) + " of " + PowerFmt.fe(b.capacity()) + " FE",
            PowerFmt.pct(b.fillPct()) + " charged",
            fl.length == 0 ? "No output has a reserve floor set"
                : fl.length + " output floor" + (fl.length == 1 ? "" : "s") + " marked on the column"});

        // The figures beside the column, right-aligned values so the two columns line up.
        int fx = col.right() + 8;
        int fy = in.y() + 1;
        int fw = Math.max(10, in.right() - fx);
        // The figures need at least 40 px beside the column; otherwise only the column and chevron
        // logic remain.
        if (fw >= 40) {
        FeReserveReport.Stance st = b.stance();
        if (st != null) {
            PowerArt.chip(g, font, fx, fy, st.label(),
                st.isRationing() ? -2513855 : -10502273,
                PowerArt.alpha(st.isRationing() ? -2513855 : -10502273, 34));
            // The stance chip row takes 15 px before the stat rows start.
            fy += 15;
        }
        // stat returns the next row's y, so rows stack without tracking heights here.
        fy = stat(g, font, fx, fy, fw, "charge", PowerFmt.fe(b.reserve()) + " FE", -1775121);
        fy = stat(g, font, fx, fy, fw, b.charging() ? "filling" : b.discharging() ? "draining" : "net",
            PowerFmt.signed(b.net()) + " FE/t",
            b.charging() ? -10502273 : b.discharging() ? -2513855 : -7694684);
        // Extra rows appear as height allows: bus at 62 px, time to full or empty at 78 px.
        if (in.h() >= 62) fy = stat(g, font, fx, fy, fw, "bus", PowerFmt.fe(b.bus()) + " FE", -7694684);
        if (in.h() >= 78) {
            float ttf = b.ticksToFull();
            stat(g, font, fx, fy, fw, b.discharging() ? "empty in" : "full in",
                b.discharging() ? PowerFmt.endurance(b.enduranceTicks(), true)
                    : PowerFmt.endurance(ttf, ttf > 0),
                b.discharging() && b.fillPct() < 20f ? -3187638 : -7694684);
        }
        }
        // A direction the column itself can't show: a small chevron beside the level, pointing which way it's going.
        if (Math.abs(b.net()) > 0.5f && col.h() > 30) {
            // Fill level in pixels from the bottom. A column 100 tall ending at y 200 with 35%
            // fill gives 165.
            int lvlY = col.bottom() - Math.round(col.h() * Mth.clamp(b.fillPct(), 0, 100) / 100f);
            boolean up = b.net() > 0;
            int ax = col.x() + col.w() / 2;
            // The chevron sits 6 px above the level when rising and 6 below when falling, kept 4
            // px inside the column ends.
            int ay = Mth.clamp(lvlY + (up ? -6 : 6), col.y() + 4, col.bottom() - 4);
            int ac = up ? -10502273 : -2513855;
            // A 4 px shaft and two 2 px barbs that meet at the tip (ax, ay).
            PowerArt.line(g, ax, ay + (up ? 4 : -4), ax, ay, ac);
            PowerArt.line(g, ax - 2, ay + (up ? 2 : -2), ax, ay, ac);
            PowerArt.line(g, ax + 2, ay + (up ? 2 : -2), ax, ay, ac);
        }
    }

    /**
     * The label is drawn left in the muted tint and the value right-aligned to x + w. The value
     * never starts closer than 4 px after the label, so a long value runs past w rather than
     * overlapping. Rows are 11 px apart.
     */
    private static int stat(GuiGraphics g, Font f, int x, int y, int w, String label, String value, int color) {
        g.drawString(f, label, x, y, -11116436, false);
        int vx = x + w - f.width(value);
        g.drawString(f, value, Math.max(x + f.width(label) + 4, vx), y, color, false);
        return y + 11;
    }

    // Power flow trend: net rate (area, signed about zero) with the reserve overlaid, plus time-axis ticks.
    private static void powerFlow(GuiGraphics g, Font font, PduRect r, PowerReadings.Bank b, PowerHover hv) {
        PduRect in = PowerArt.cardTitled(g, font, r, "POWER FLOW", "", -10835498);
        // Under 26 px inside, only the frame is drawn.
        if (in.h() < 26) return;
        // The plot leaves 26 px free at the right and 11 at the bottom for the axes drawn later.
        PduRect body = new PduRect(in.x(), in.y(), Math.max(20, in.w() - 26), Math.max(16, in.h() - 11));

        TimeSeriesStore store = b.history("energy_net_rate");
        // One sample per pixel column inside the plot border, at least 8.
        int samples = Math.max(8, body.w() - 2);
        float[] net = PowerArt.tail(store, samples);
        float[] hold = PowerArt.tail(b.history("energy_fill_pct"), samples);
        PowerArt.plotFrame(g, body, 4);
        // With fewer than two net samples, only the frame and a centred placeholder are drawn.
        if (net.length < 2) {
            String msg = "Gathering history";
            g.drawString(font, msg, body.centerX() - font.width(msg) / 2, body.centerY() - 4,
                -11116436, false);
            return;
        }
        // Scale is the peak of the net series, at least 1, plus 10% headroom, rounded by niceMax.
        float peak = PowerArt.niceMax(Math.max(1f, PowerArt.peak(new float[][]{net})) * 1.1f);
        PowerArt.bipolar(g, body, net, peak, -10502273, -2513855);

        // Reserve overlaid as a line on a 0..100% scale sharing the plot area.
        if (hold.length >= 2) {
            // Scissor to the plot interior so the overlay line cannot draw over the frame or axes.
            g.enableScissor(body.x() + 1, body.y() + 1, body.right() - 1, body.bottom() - 1);
            int prevX = body.x() + 1;
            // Fill 0% maps to bottom - 1 and 100% to y + 1. For a plot 52 tall, 50% sits 25 px
            // above bottom - 1.
            int prevY = body.bottom() - 1 - Math.round((body.h() - 2) * Mth.clamp(hold[0] / 100f, 0, 1));
            for (int i = 1; i < hold.length; i++) {
                // Each overlay point is spread by the fill series' own length, so it spans the
                // width even if its sample count differs from net.
                int px = body.x() + 1 + Math.round((body.w() - 2) * (i / (float) (hold.length - 1)));
                int py = body.bottom() - 1 - Math.round((body.h() - 2) * Mth.clamp(hold[i] / 100f, 0, 1));
                PowerArt.line(g, prevX, prevY, px, py, PowerArt.alpha(-5206970, 0xE0));
                prevX = px; prevY = py;
            }
            g.disableScissor();
        }
        PowerArt.valueAxis(g, font, body, peak, "FE/t");
        // A missing store falls back to 20 ticks per sample. The axis span in seconds is samples
        // times ticks divided by 20, at least 1, so 100 samples at 20 ticks gives 100.
        int ticks = store == null ? 20 : store.getSampleIntervalTicks();
        PowerArt.timeAxis(g, font, body, Math.max(1, net.length * ticks / 20), null);

        // One legend line along the top of the plot.
        if (body.w() > 150) {
            int ly = body.y() + 3;
            legend(g, font, body.x() + 4, ly, -10502273, "charge");
            legend(g, font, body.x() + 4 + 46, ly, -2513855, "discharge");
            legend(g, font, body.x() + 4 + 106, ly, -5206970, "SoC");
        }

        if (hv.over(body)) {
            // The mouse x maps to the nearest sample. For example, a 102 wide plot, 51 samples and
            // the mouse 50 px in gives round(50 × 50 / 100) = 25, clamped to the valid range.
            int idx = Mth.clamp(Math.round((float) ((hv.mx() - body.x() - 1)
                * (net.length - 1)) / Math.max(1, body.w() - 2)), 0, net.length - 1);
            int hx = body.x() + 1 + Math.round((body.w() - 2) * (idx / (float) (net.length - 1)));
            g.fill(hx, body.y() + 1, hx + 1, body.bottom() - 1, PowerArt.alpha(-1775121, 0x66));
            // Seconds ago count the samples after the hovered one. A zero net reads as charging,
            // and the reserve line is null when the fill series lacks that index.
            int agoSec = (net.length - 1 - idx) * ticks / 20;
            hv.set(PowerFmt.ago(agoSec) + " ago",
                (net[idx] >= 0 ? "Charging " : "Discharging ") + PowerFmt.rate(Math.abs(net[idx])),
                idx < hold.length ? "Reserve " + PowerFmt.pct(hold[idx]) : null);
        }
    }

    private static void legend(GuiGraphics g, Font f, int x, int y, int color, String label) {
        // A 6 by 2 px swatch level with the text, then the label 9 px right.
        g.fill(x, y + 3, x + 6, y + 5, color);
        g.drawString(f, label, x + 9, y, -11116436, false);
    }

    // Output circuits: every tier with its mode, floor, and the honest reason it isn't getting more.
    private static void outputs(GuiGraphics g, Font font, PduRect r, PowerReadings.Bank b, PowerHover hv, float pt) {
        int wired = 0;
        for (PowerReadings.Circuit c : b.circuits()) if (c.wired()) wired++;
        PduRect in = PowerArt.cardTitled(g, font, r, "OUTPUT CIRCUITS",
            wired + " of " + b.circuits().size() + " wired", -5206970);
        if (in.h() < 16) return;

        int rows = b.circuits().size();
        // Rows share the inner height, each 12..26 px. twoLine needs 20 px rows and 260 px width
        // to fit the chip line.
        int rowH = Mth.clamp(in.h() / Math.max(1, rows), 12, 26);
        boolean twoLine = rowH >= 20 && in.w() >= 260;
        // The name column fits the text "Output 3" plus 6 px, at least 38.
        int nameW = Math.max(38, font.width("Output 3") + 6);
        // The flow number lives at the bar's right end, so the bar stops short of it. The reason tag
        // stops short of that. Each column is budgeted against the one that follows it, or they collide.
        int rateW = 44;
        // The reason column is 74 px at 300+ width, 58 at 220+, and hidden below that.
        int reasonW = in.w() >= 300 ? 74 : in.w() >= 220 ? 58 : 0;
        int prevX = in.x() + nameW;
        // prevW is the bar width left after the name, rate, reason and 6 px, at least 18. For
        // example, width 300 with name 50 gives 126.
        int prevW = Math.max(18, in.w() - nameW - rateW - reasonW - 6);
        for (int i = 0; i < rows; i++) {
            PowerReadings.Circuit c = b.circuits().get(i);
            int ry = in.y() + i * rowH;
            // Rows stop once one would overhang the inner bottom by more than 2 px.
            if (ry + rowH > in.bottom() + 2) break;
            // In two-line rows the text sits near the top so chips fit below; otherwise it is
            // centred.
            int textY = ry + (twoLine ? 6 : rowH / 2);

            // Reason tint precedence is unwired, then served, then withheld, then c.faulted(),
            // then anything else.
            int rc = !c.wired() ? -11116436
                : c.reason() == BatteryControllerPlan.Reason.SERVED ? -10502273
                : c.withheld() ? -3187638
                : c.faulted() ? -2513855 : -7694684;

            g.drawString(font, c.name(), in.x(), textY - 4, c.wired() ? -7694684 : -11116436, false);
            if (c.wired()) {
                PowerArt.scheduleBar(g, prevX, textY - 4, prevW, 8, c.flow(), c.demand(), c.ceiling(), pt);
            } else {
                // An unwired circuit gets a 1 px rule where the bar would be.
                g.fill(prevX, textY, prevX + prevW, textY + 1, PowerArt.alpha(-13748414, 0x99));
            }
            // The flow number after the bar, then the reason in its own column at the right edge.
            g.drawString(font, c.wired() ? PowerFmt.compact(c.flow()) : "—",
                prevX + prevW + 4, textY - 4, c.wired() ? -1775121 : -11116436, false);
            if (reasonW > 0) {
                g.drawString(font, fit(font, c.reasonLabel(), reasonW), in.right() - reasonW, textY - 4, rc, false);
            }

            if (twoLine) {
                int cx = prevX, cy = textY + 6;
                cx += PowerArt.chip(g, font, cx, cy, c.mode().label(),
                    -10835498, PowerArt.alpha(-10835498, 0x1E)) + 3;
                cx += PowerArt.chip(g, font, cx, cy, c.tier().getDisplayName(),
                    -5206970, PowerArt.alpha(-5206970, 0x1E)) + 3;
                // The floor chip is drawn only when a floor is set and at least 44 px remain. It
                // turns to the warning tint when fill is under the floor.
                if (c.floorPct() > 0f && cx + 44 < in.right()) {
                    PowerArt.chip(g, font, cx, cy, "floor " + PowerFmt.pct0(c.floorPct()),
                        b.fillPct() < c.floorPct() ? -3187638 : -11116436,
                        PowerArt.alpha(-13748414, 0x66));
                }
            }
            // The tooltip covers the whole row, including chips.
            hv.tip(in.x(), ry, in.w(), rowH, circuitTip(b, c));
        }
    }

    private static String[] circuitTip(PowerReadings.Bank b, PowerReadings.Circuit c) {
        // Unwired circuits get a two-line tip. Optional lines are added only for a positive
        // rating, a positive floor or panels; critical load is shown only alongside panels. Only
        // three reasons get an explanation line.
        if (!c.wired()) return new String[]{c.name(), "Nothing wired to this terminal"};
        List<String> out = new ArrayList<>();
        out.add(c.name() + " · " + c.reasonLabel());
        out.add("Delivering " + PowerFmt.rate(c.flow()));
        out.add("Asked for " + PowerFmt.rate(c.demand()));
        if (c.ceiling() > 0) out.add("Rated " + PowerFmt.rate(c.ceiling()));
        out.add("Mode " + c.mode().label() + " — " + c.mode().blurb());
        out.add("Tier " + c.tier().getDisplayName());
        if (c.floorPct() > 0) out.add("Reserve floor " + PowerFmt.pct0(c.floorPct())
            + (b.fillPct() < c.floorPct() ? " — currently below it" : " — currently above it"));
        if (c.panels() > 0) {
            out.add(c.panels() + " distribution panel" + (c.panels() == 1 ? "" : "s") + " on this circuit");
            if (c.critical() > 0) out.add("Critical load declared: " + PowerFmt.rate(c.critical()));
        }
        out.add(c.devices() + " device" + (c.devices() == 1 ? "" : "s"));
        if (c.reason() == BatteryControllerPlan.Reason.RECHARGE) {
            out.add("Metered back on purpose so the banks refill — this ends on its own");
        } else if (c.reason() == BatteryControllerPlan.Reason.SHED) {
            out.add("Higher tiers took the whole reserve — more generation is the fix");
        } else if (c.reason() == BatteryControllerPlan.Reason.NO_SURPLUS) {
            out.add("Surplus-only circuit with no surplus to give it");
        }
        return out.toArray(new String[0]);
    }

    /** Ellipsis-truncate to a width, keeping at least three characters. */
    private static String fit(Font font, String s, int w) {
        // Characters are dropped from the end until text plus "…" fits or three remain. The result
        // can still exceed w when even three characters are too wide.
        if (font.width(s) <= w) return s;
        String t = s;
        while (t.length() > 3 && font.width(t + "…") > w) t = t.substring(0, t.length() - 1);
        return t + "…";
    }

    // Input terminals: one column per feed, with its flow.
    private static void feeds(GuiGraphics g, Font font, PduRect r, PowerReadings.Bank b, PowerHover hv, float pt,
            boolean live) {
        PduRect in = PowerArt.cardTitled(g, font, r, "INPUT TERMINALS",
            PowerFmt.rate(b.generation()) + " arriving", -10835498);
        if (in.h() < 12) return;
        // Feeds split the width evenly, with any remainder left unused. With no feeds, max(1)
        // avoids division by zero and the loop never runs.
        int colW = in.w() / Math.max(1, b.feeds().size());
        // Bars are relative to the busiest feed, at least 1, so zero flows never divide by zero.
        float peak = Math.max(1f, maxFlow(b));
        for (int i = 0; i < b.feeds().size(); i++) {
            PowerReadings.Feed f = b.feeds().get(i);
            int fx = in.x() + i * colW;
            int c = f.wired() ? -10835498 : -11116436;
            g.drawString(font, f.name(), fx, in.y(), f.wired() ? -7694684 : -11116436, false);
            g.drawString(font, f.wired() ? PowerFmt.compact(f.flow()) + " FE/t" : "not wired",
                fx, in.y() + 10, f.wired() ? -1775121 : -11116436, false);
            // The bar and dots are drawn only for wired feeds in columns wider than 60 px.
            if (f.wired() && colW > 60) {
                int by = in.y() + 21;
                int bw = colW - 8;
                PowerArt.bar(g, fx, by, bw, 5, f.flow() / peak, c);
                // Moving dots along the filled part of the bar.
                int dotLen = Math.round(bw * Mth.clamp(f.flow() / peak, 0, 1));
                // Dots run along the filled part of the bar and are skipped when it is 3 px or
                // less.
                if (dotLen > 3) {
                    PowerArt.currentDots(g, fx + 1, by + 2, fx + dotLen - 1, by + 2,
                        Mth.clamp(f.flow() / peak, 0, 1), PowerArt.scale(c, 1.6f), pt, live);
                }
            }
            // The hover area covers the whole column and reaches 2 px above the text.
            hv.tip(fx, in.y() - 2, colW, in.h() + 2, new String[]{
                f.name(),
                f.wired() ? "Carrying " + PowerFmt.rate(f.flow()) : "Nothing wired here",
                f.tanks() + " bank" + (f.tanks() == 1 ? "" : "s") + " pooled",
                f.sources() + " source" + (f.sources() == 1 ? "" : "s") + " feeding it"});
        }
    }

    private static float maxFlow(PowerReadings.Bank b) {
        float m = 0;
        for (PowerReadings.Feed f : b.feeds()) m = Math.max(m, f.flow());
        return m;
    }

    /** Status line: the plan's diagnosis, or a healthy summary when there is none. */
    private static void diagnosis(GuiGraphics g, Font font, int x, int y, int w, PowerReadings.Bank b) {
        String d = b.diagnosis();
        // A null diagnosis means healthy. Otherwise the tint depends on whether the stance is
        // CRITICAL.
        boolean healthy = d == null;
        int c = healthy ? -10502273
            : b.stance() == FeReserveReport.Stance.CRITICAL ? -3187638 : -2513855;
        g.fill(x, y + 2, x + 3, y + 8, c);
        String line = healthy
            ? (b.charging() ? "Reserve filling at " + PowerFmt.rate(b.net()) + " · every circuit served"
                : "Every circuit served · reserve holding")
            : d;
        // The text starts after the 3 px marker and is fitted to w - 8.
        g.drawString(font, fit(font, line, w - 8), x + 7, y + 1, c, false);
    }
}
