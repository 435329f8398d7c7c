/*
 * Draws a read-only power distribution dashboard for one panel into a given screen rectangle,
 * using the readings in a PowerReadings.Pdu. render is the only entry point. It fills the top down
 * with the KPI strip and the balance bar, reserves the shedding and diagnosis strips from the
 * bottom up, and splits what remains between the riser, the load profile and the schedule, which
 * are laid out differently for wide and narrow rectangles. Each private section method gets its
 * own sub-rectangle and registers its tooltips with the shared PowerHover. The class holds no
 * state between calls, so every frame recomputes the whole layout from the rectangle and the
 * readings.
 */
package com.alsator.client.statspower;

import com.alsator.data.TimeSeriesStore;
import com.alsator.gui.pdu.PduRect;
import com.alsator.gui.pdu.PduTheme;
import com.alsator.power.FePriority;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/** The PDU dashboard, built from the pieces in {@link PowerArt}:
 *  <ol>
 *    <li><b>KPI strip</b> — supply → demand → served → shed → buffer → endurance; narrow
 *        panels drop endurance, then the buffer card.</li>
 *    <li><b>Supply balance</b> — one bar against generation, budget and wiring ceiling, with a
 *        tooltip that names whether the branch is wiring limited.</li>
 *    <li><b>Single-line riser</b> — bus → breakers → loads, with load bars and current dots.
 *        On the left when wide, below the load profile when not.</li>
 *    <li><b>Panel schedule</b> — wired circuits ranked by what they carry (wide panels only).</li>
 *    <li><b>Load profile</b>, <b>shedding scheme</b> and a one-line <b>diagnosis</b>, each shown
 *        only when there is room for it.</li>
 *  </ol> */
@OnlyIn(Dist.CLIENT)
public final class PowerPduView {

    /**
     * Spacing in pixels between stacked sections, between the riser and the right column, and
     * between KPI cards; it is subtracted in every fit test and in the card width division, so
     * changing it shifts every threshold.
     */
    private static final int GAP = 5;

    /**
     * Static-only utility; never instantiated.
     */
    private PowerPduView() {}

    /**
     * Sections claim space in a fixed order and each is drawn only if enough height would still
     * remain after it, so later sections lose out first when the rectangle is short.
     */
    public static void render(GuiGraphics g, Font f, PduRect rect, PowerReadings.Pdu p,
                              PowerHover hover, float phase, boolean animate) {
        // Nothing at all is drawn without readings or when the rectangle is under 60 by 40 pixels.
        if (p == null || rect.w() < 60 || rect.h() < 40) return;

        int y = rect.y();
        int bottom = rect.bottom();

        // ── KPI strip — tier order, degrades narrow -> short ─────────────────
        int kpiH = rect.h() >= 300 ? 46 : 38;
        // The strip is kept only if 64 px would still remain below it: with h = 120 and kpiH = 38,
        // 120 - 38 - 5 = 77 so it is drawn; with h = 100 the remainder is 57 and the strip is
        // skipped.
        if (bottom - y - kpiH - GAP >= 64) {
            kpiStrip(g, f, new PduRect(rect.x(), y, rect.w(), kpiH), p, hover);
            y += kpiH + GAP;
        }

        // ── supply balance — wiring / budget / draw ───────────────────────────
        int balH = 26;
        // The balance bar likewise needs 58 px left beneath it; continuing h = 120 after the
        // strip, y = 43 leaves 120 - 43 - 26 - 5 = 46, so the bar is dropped.
        if (bottom - y - balH - GAP >= 58) {
            balance(g, f, new PduRect(rect.x(), y, rect.w(), balH), p, hover, phase);
            y += balH + GAP;
        }

        // ── bottom strips are reserved first; the main area gets what is left ─
        if (p.devices() > 0 && bottom - y - 48 - GAP >= 96) {
            // The shedding strip is taken off the bottom only when the panel manages at least one
            // device and 96 px would still remain above it for the main area.
            bottom -= 48;
            tiers(g, f, new PduRect(rect.x(), bottom, rect.w(), 48), p, hover);
            bottom -= GAP;
        }
        // The diagnosis line is reserved after the shedding strip, so it sits directly above it,
        // and only when 70 px remain for the main area.
        if (bottom - y - 13 >= 70) {
            bottom -= 13;
            diagnosis(g, f, rect.x(), bottom + 2, rect.w(), p);
        }
        // The main area's height is floored at zero; below 30 px the riser, profile and schedule
        // are all skipped.
        PduRect main = new PduRect(rect.x(), y, rect.w(), Math.max(0, bottom - y));
        if (main.h() < 30) return;

        // ── wide: riser left, profile over schedule right ─────────────────────
        if (rect.w() >= 430) {
            // Riser width is 34% of the panel clamped to 150..250: w = 500 gives 170, w = 800
            // gives 272, which clamps to 250.
            int riserW = Mth.clamp(Math.round(rect.w() * 0.34f), 150, 250);
            riser(g, f, new PduRect(main.x(), main.y(), riserW, main.h()), p, hover, phase, animate);

            int colX = main.x() + riserW + GAP;
            int colW = main.right() - colX;
            // The profile gets 52% of the main height, at least 60; the schedule gets the rest
            // minus GAP. With main.h = 200 that is 104 and 91. When the schedule would be under 34
            // px, the profile takes the whole column instead.
            int profH = Mth.clamp(Math.round(main.h() * 0.52f), 60, main.h());
            int schedH = main.h() - profH - GAP;
            profile(g, f, new PduRect(colX, main.y(), colW, schedH >= 34 ? profH : main.h()), p, hover, phase);
            if (schedH >= 34) {
                schedule(g, f, new PduRect(colX, main.y() + profH + GAP, colW, schedH), p, hover, phase);
            }
            // Returning here keeps the narrow layout below from also being drawn.
            return;
        }

        // ── narrow: profile on top, riser underneath ──────────────────────────
        int riserH = Math.min(main.h(), Math.max(96, Math.round(main.h() * 0.58f)));
        // The riser gets 58% of the main height, at least 96 and never more than the main height.
        // With main.h = 200, riserH = 116 and profH = 79, so both are drawn. With main.h = 150,
        // riserH = 96 and profH = 49, so the riser fills everything. The schedule is never shown
        // in this layout.
        int profH = main.h() - riserH - GAP;
        if (profH >= 56) {
            profile(g, f, new PduRect(main.x(), main.y(), main.w(), profH), p, hover, phase);
            riser(g, f, new PduRect(main.x(), main.y() + profH + GAP, main.w(), riserH), p, hover, phase, animate);
        } else {
            riser(g, f, main, p, hover, phase, animate);
        }
    }

    // ── KPI strip ─────────────────────────────────────────────────────────────

    private static void kpiStrip(GuiGraphics g, Font f, PduRect r, PowerReadings.Pdu p, PowerHover hover) {
        // The cards keep a fixed order.
        List<String[]> cards = new ArrayList<>();
        // These four lists run in parallel; index i in each describes the same card, and add
        // appends to all four together so they stay aligned.
        List<Integer> tints = new ArrayList<>();
        List<float[]> hist = new ArrayList<>();
        List<String[]> tips = new ArrayList<>();
        // Shared tints reused by several cards, so a shedding or draining state reads the same
        // across the strip.
        final int shedTint = 0xFFD9A441, liveTint = 0xFF5FBF7F, supplyTint = 0xFF5AA9D6;

        // Degrade by DROPPING whole KPIs, endurance first, then the buffer —
        // never by shrinking below readable.
        int max = r.w() >= 560 ? 6 : r.w() >= 400 ? 5 : r.w() >= 280 ? 4 : 3;

        // The first four cards are always added; the buffer and endurance cards are appended only
        // when max allows. Each history is cut to the last 40 samples, which feed both the
        // sparkline and trend.
        add(cards, tints, hist, tips, "SUPPLY", PowerFmt.compact(p.generation()), "FE/t", supplyTint,
                PowerArt.tail(p.history("pdu_generation"), 40),
                new String[]{
                        "Upstream generation this panel can see",
                        "Measured from the grid solve, not inferred from a buffer",
                        p.upstreamSources() + " upstream source" + (p.upstreamSources() == 1 ? "" : "s")
                });
        add(cards, tints, hist, tips, "DEMAND", PowerFmt.compact(p.demand()), "FE/t", shedTint,
                PowerArt.tail(p.history("pdu_demand"), 40),
                new String[]{
                        "What the managed branch costs to run in full",
                        p.devices() + " managed device" + (p.devices() == 1 ? "" : "s")
                });
        add(cards, tints, hist, tips, "SERVED", PowerFmt.compact(p.served()), "FE/t",
                p.shedding() ? shedTint : liveTint,
                PowerArt.tail(p.history("pdu_served_demand"), 40),
                new String[]{
                        "What is actually reaching the branch right now",
                        p.servedDevices() + " of " + p.devices() + " devices running"
                });
        // The SHED card has no history, so trend gets null and returns NaN for it.
        add(cards, tints, hist, tips, "SHED", String.valueOf(p.shedDevices()),
                p.shedDevices() == 1 ? "device" : "devices",
                p.shedDevices() > 0 ? 0xFFCF5C4A : 0xFF56606C, null,
                new String[]{
                        "Devices the panel switched off to stay inside its supply",
                        p.shedDevices() > 0 ? "Short by " + PowerFmt.rate(p.shortfall()) : "Nothing is being shed"
                });
        // Buffer needs max >= 5, i.e. width of at least 400.
        if (max >= 5) {
            add(cards, tints, hist, tips, "BUFFER", PowerFmt.pct0(p.fillPct()), "",
                    PowerArt.chargeTint(p.fillPct()), PowerArt.tail(p.history("energy_fill_pct"), 40),
                    new String[]{
                            "The panel's own working buffer",
                            PowerFmt.fe(p.stored()) + " of " + PowerFmt.fe(p.capacity()) + " FE",
                            "A panel holds only enough to ride out a tick, not a reserve"
                    });
        }
        if (max >= 6) {
            // Net above -0.5 FE/t counts as holding, so a tiny drain such as -0.3 still reads as
            // not draining.
            boolean draining = p.net() < -0.5f;
            add(cards, tints, hist, tips, "ENDURANCE", PowerFmt.endurance(p.enduranceTicks(), draining), "",
                    draining ? shedTint : liveTint, null,
                    new String[]{
                            "Runtime left in the buffer at the present net drain",
                            draining ? "Net " + PowerFmt.rate(p.net()) : "Net positive — the buffer is holding or filling"
                    });
        }

        // Four cards are always added, so below width 280, where max is 3, the SHED card is not
        // drawn either.
        int n = Math.min(max, cards.size());
        // Equal integer widths after the gaps: w = 500 gives max 5 and (500 - 20) / 5 = 96 per
        // card.
        int w = (r.w() - GAP * (n - 1)) / n;
        for (int i = 0; i < n; i++) {
            int cx = r.x() + i * (w + GAP);
            // The last card runs to the right edge so the integer-division remainder is not left
            // as a blank strip.
            PduRect cell = new PduRect(cx, r.y(), i == n - 1 ? r.right() - cx : w, r.h());
            var card = cards.get(i);
            PowerArt.kpi(g, f, cell, card[0], card[1], card[2], tints.get(i), hist.get(i), trend(hist.get(i)));
            // The tooltip area matches the card cell exactly.
            hover.tip(cell, tips.get(i));
        }
    }

    /**
     * Appends one card to all four parallel lists at the same index; a null series means the card
     * has no sparkline.
     */
    private static void add(List<String[]> cards, List<Integer> tints, List<float[]> hist, List<String[]> tips,
                            String label, String value, String unit, int tint, float[] series, String[] tip) {
        cards.add(new String[]{label, value, unit});
        tints.add(tint);
        hist.add(series);
        tips.add(tip);
    }

    /** Change from first to last sample, or NaN when there are fewer than four samples. */
    private static float trend(float[] series) {
        // Difference between the newest and oldest sample: [2, 3, 5, 9] gives 7. A null series or
        // one with fewer than four samples gives NaN.
        return series == null || series.length < 4 ? Float.NaN : series[series.length - 1] - series[0];
    }

    // ── supply balance ────────────────────────────────────────────────────────

    private static void balance(GuiGraphics g, Font f, PduRect r, PowerReadings.Pdu p,
                                PowerHover hover, float phase) {
        // Only the top 13 px of the rectangle is drawn and hovered.
        PduRect cardRect = new PduRect(r.x(), r.y(), r.w(), 13);
        PowerArt.balanceBar(g, f, cardRect, p.served(), p.shortfall(), p.generation(),
                p.budget(), p.ceiling(), phase);
        // The last tooltip line becomes either the wiring-limited notice or the headroom figure,
        // depending on throughputLimited.
        hover.tip(cardRect, new String[]{
                "Supply balance",
                "Served " + PowerFmt.rate(p.served()),
                "Refused " + PowerFmt.rate(p.shortfall()),
                "Generation " + PowerFmt.rate(p.generation()),
                "Budget " + PowerFmt.rate(p.budget()) + " — the panel's own spending limit",
                "Wiring ceiling " + PowerFmt.rate(p.ceiling()) + " — what the conductors can carry",
                p.throughputLimited() ? "This panel is wiring limited: more generation will not help"
                        : "Headroom " + PowerFmt.rate(p.headroom())
        });
    }

    // ── the single-line riser ─────────────────────────────────────────────────

    private static void riser(GuiGraphics g, Font f, PduRect r, PowerReadings.Pdu p,
                              PowerHover hover, float phase, boolean animate) {
        // cardTitled draws the frame and title and returns the content area; under 40 px tall
        // nothing more fits.
        PduRect inner = PowerArt.cardTitled(g, f, r, "SINGLE-LINE", p.mode().getDisplayName(), 0xFFB08C46);
        if (inner.h() < 40) return;

        int supplyTint = 0xFF5AA9D6, flowRed = 0xFFCF5C4A;

        // Bus header: generation enters here.
        PduRect bus = new PduRect(inner.x(), inner.y(), inner.w(), 15);
        // A tinted fill and outline make a 15 px bus band across the top of the content area.
        g.fill(bus.x(), bus.y(), bus.right(), bus.bottom(), PowerArt.alpha(supplyTint, 30));
        PduTheme.outline(g, bus.x(), bus.y(), bus.w(), bus.h(), PowerArt.alpha(supplyTint, 128));
        g.drawString(f, "SUPPLY", bus.x() + 4, bus.y() + 4, supplyTint, false);
        String genText = PowerFmt.compact(p.generation()) + " FE/t";
        // The generation figure is right-aligned 4 px from the bus edge using the real font width.
        g.drawString(f, genText, bus.right() - 4 - f.width(genText), bus.y() + 4, 0xFFE4E9EF, false);
        // The reserve bank count is appended only when there is at least one.
        hover.tip(bus, new String[]{
                "Incoming supply",
                PowerFmt.rate(p.generation()) + " visible upstream",
                p.upstreamSources() + " source" + (p.upstreamSources() == 1 ? "" : "s")
                        + (p.reserveTanks() > 0 ? ", " + p.reserveTanks() + " reserve banks" : "")
        });

        // x of the vertical trunk; breakers, names and bars are all offset from it.
        int spineX = inner.x() + 12;
        int rowsTop = bus.bottom();
        List<PowerReadings.Leg> legs = p.legs();
        int rows = legs.size();
        // Leg rows share the height below the bus minus 6 px; Math.max(1, rows) avoids dividing by
        // zero when there are no legs.
        int legH = (inner.bottom() - rowsTop - 6) / Math.max(1, rows);

        // Short panels show only wired legs (all legs if none are wired).
        List<PowerReadings.Leg> shown = legs;
        // When rows would be under 13 px, only wired legs are kept, falling back to every leg if
        // none are wired, and the row height is recomputed.
        if (legH < 13) {
            shown = new ArrayList<>();
            for (PowerReadings.Leg l : legs) if (l.wired()) shown.add(l);
            if (shown.isEmpty()) shown = legs;
            rows = shown.size();
            legH = (inner.bottom() - rowsTop - 6) / Math.max(1, rows);
        }
        // Row height is clamped to 9..22. Raising it to 9 can make rows overflow, so the visible
        // count is recomputed with a 2 px margin. Example: 100 px for 12 wired legs gives 94 / 12
        // = 7, clamped to 9, so 98 / 9 = 10 are visible and 2 are hidden.
        legH = Mth.clamp(legH, 9, 22);
        int visible = Math.max(1, (inner.bottom() - rowsTop - 2) / legH);
        int hidden = 0;
        if (rows > visible) {
            hidden = rows - visible;
            // Rows beyond the visible count are cut from the end; hidden keeps how many for the
            // "+N more" note.
            shown = shown.subList(0, visible);
            rows = visible;
        }
        // The trunk stops at the last row but never past 2 px above the content bottom.
        int colBottom = Math.min(inner.bottom() - 2, rowsTop + rows * legH);

        // Trunk, with current dots scaled by the served share of generation.
        int trunk = 0xFFB08C46;
        // A wider, dimmed underlay with a 1 px line on top gives the trunk its edge.
        g.fill(spineX - 1, rowsTop, spineX + 2, colBottom, PowerArt.scale(trunk, 0.55f));
        g.fill(spineX, rowsTop, spineX + 1, colBottom, trunk);
        // Dot density is served / generation clamped to 0..1: 30 served of 120 gives 0.25. With no
        // generation, it is 1 if anything is served, else 0.
        float trunkFill = p.generation() > 0 ? Mth.clamp(p.served() / p.generation(), 0, 1)
                : (p.served() > 0 ? 1 : 0);
        PowerArt.currentDots(g, spineX, rowsTop, spineX, colBottom, trunkFill, trunk, phase, animate);
        // Bus -> trunk joint.
        PowerArt.currentDots(g, spineX, bus.y() + 7, spineX, rowsTop, trunkFill, supplyTint, phase, animate);

        // Breakers sit 18 px right of the trunk and names start 8 px past them.
        int breakerX = spineX + 18;
        int loadX = breakerX + 8;
        // Leg names are sized to the actual font.
        int nameW = Math.max(24, f.width("Leg 9") + 2);

        for (int i = 0; i < rows; i++) {
            PowerReadings.Leg leg = shown.get(i);
            // ly is the row top, used for the tooltip area; ty is the row's vertical middle, used
            // for the branch, breaker and text.
            int ly = rowsTop + i * legH;
            int ty = ly + legH / 2;

            boolean wired = leg.wired();
            // A leg counts as carrying current only above 0.5 FE/t, which gates its branch dots.
            boolean moving = wired && leg.served() > 0.5f;
            // Tint precedence: unwired, then tripped, then open, and only then the load-fraction
            // tint.
            int loadTint = !wired ? 0xFF56606C
                    : leg.tripped() ? flowRed
                    : leg.open() ? 0xFF56606C : PowerArt.loadTint(leg.loadFraction());

            // Branch: trunk -> breaker.
            g.fill(spineX + 1, ty, spineX + 12, ty + 1, wired ? PowerArt.alpha(loadTint, 204) : PowerArt.alpha(0xFF2E3742, 204));
            // Branch dots never go below 0.15 density, so a lightly loaded live leg still shows
            // motion; the 1.4× phase runs them faster than the trunk.
            if (moving) PowerArt.currentDots(g, spineX + 1, ty, spineX + 12, ty,
                    Math.max(0.15f, leg.loadFraction()), loadTint, phase * 1.4f, animate);

            // Breaker symbol: closed / open / tripped.
            PowerArt.breaker(g, breakerX, ty, wired && !leg.open(), leg.tripped(), moving, loadTint);

            // Name, then the load against its rating.
            int nameX = loadX;
            // Name text is raised 4 px from the row middle to centre it on the branch line.
            g.drawString(f, leg.name(), nameX, ty - 4, wired ? 0xFF8A96A4 : 0xFF56606C, false);

            // The bar starts after the fixed name column and stops 37 px short of the right edge,
            // leaving room for the right-aligned value.
            int barX = nameX + nameW;
            int barW = inner.right() - barX - 34 - 3;
            // The bar is skipped when it would be 14 px or narrower, or when rows are shorter than
            // 11 px.
            if (barW > 14 && legH >= 11) {
                if (wired) {
                    PowerArt.bar(g, barX, ty - 3, barW, 6, leg.loadFraction(), loadTint);
                    // Rated legs get a mark at 80% of the bar.
                    if (leg.rating() > 0) {
                        // The mark always sits at 80% of the bar width, whatever the rating value.
                        int mark = barX + Math.round(barW * 0.80f);
                        g.fill(mark, ty - 4, mark + 1, ty + 4, PowerArt.alpha(0xFF56606C, 170));
                    }
                } else {
                    // Unwired legs get a thin 1 px line instead of a load bar.
                    g.fill(barX, ty, barX + barW, ty + 1, PowerArt.alpha(0xFF2E3742, 153));
                }
            }

            // The served value is right-aligned to the content edge; unwired legs show a dash.
            String right = wired ? PowerFmt.compact(leg.served()) : "—";
            g.drawString(f, right, inner.right() - f.width(right), ty - 4, wired ? 0xFFE4E9EF : 0xFF56606C, false);

            // The hover area spans the full content width and row height, not just the text.
            hover.tip(inner.x(), ly, inner.w(), legH, legTip(leg));
        }

        // "+N more" appears only when at least 10 px remain below the rows.
        if (hidden > 0 && inner.bottom() - colBottom >= 10) {
            String more = "+" + hidden + " more";
            g.drawString(f, more, inner.right() - f.width(more), colBottom + 1, 0xFF56606C, false);
        }

        // Upstream reserve footer.
        if (p.reserveLinked() && hidden == 0 && inner.bottom() - colBottom >= 12) {
            // A linked reserve with no stance reading is labelled "linked".
            String stance = p.stance() == null ? "linked" : p.stance().label();
            String line = "▲ reserve " + PowerFmt.pct0(p.reservePct()) + " · " + stance;
            // The footer takes the shed tint only when the stance reports rationing; otherwise it
            // uses the supply tint.
            g.drawString(f, line, inner.x(), inner.bottom() - 9,
                    p.stance() != null && p.stance().isRationing() ? 0xFFD9A441 : supplyTint, false);
            hover.tip(inner.x(), inner.bottom() - 10, inner.w(), 10, new String[]{
                    "Upstream battery controller",
                    "Reserve at " + PowerFmt.pct(p.reservePct()),
                    p.stance() == null ? "Stance unknown" : p.stance().label() + " — " + p.stance().blurb(),
                    "Sustained allowance " + PowerFmt.rate(p.reserveAllowance()),
                    p.coreProtected() ? "Core loads are protected from shedding" : null
            });
        }
    }

    /**
     * Unwired legs get a two-line tip. Wired ones list state, carried, requested, rating and
     * device count, then at most one status line, picked in the order tripped, open, over
     * capacity, shortfall above 0.5.
     */
    private static String[] legTip(PowerReadings.Leg leg) {
        if (!leg.wired()) {
            return new String[]{leg.name(), "Nothing wired to this terminal"};
        }
        List<String> lines = new ArrayList<>();
        lines.add(leg.name() + " · " + leg.stateLabel());
        lines.add("Carrying " + PowerFmt.rate(leg.served()));
        lines.add("Asked for " + PowerFmt.rate(leg.demand()));
        if (leg.rating() > 0) {
            lines.add("Rated " + PowerFmt.rate(leg.rating()) + " · "
                    + PowerFmt.pct0(leg.loadFraction() * 100f) + " loaded");
        } else {
            lines.add("No conductor rating on this terminal");
        }
        lines.add(leg.devices() + " device" + (leg.devices() == 1 ? "" : "s"));
        if (leg.tripped()) {
            lines.add("Sustained overload threw this breaker");
        } else if (leg.open()) {
            lines.add("You opened this breaker — nothing is being offered to it");
        } else if (leg.overCapacity()) {
            lines.add("Over its rating: heavier cable, not more generation");
        } else if (leg.shortfall() > 0.5f) {
            lines.add("Short by " + PowerFmt.rate(leg.shortfall()));
        }
        return lines.toArray(new String[0]);
    }

    // ── load profile ──────────────────────────────────────────────────────────

    private static void profile(GuiGraphics g, Font f, PduRect r, PowerReadings.Pdu p,
                                PowerHover hover, float phase) {
        // cardTitled returns the content area; under 26 px there is no room for a plot.
        PduRect inner = PowerArt.cardTitled(g, f, r, "LOAD PROFILE", "demand over served", 0xFF5AA9D6);
        if (inner.h() < 26) return;
        // The plot leaves 26 px at the right and 11 px below it, but never shrinks under 20 by 14.
        PduRect plot = new PduRect(inner.x(), inner.y(), Math.max(20, inner.w() - 26), Math.max(14, inner.h() - 11));

        TimeSeriesStore servedStore = p.history("pdu_served_demand");
        TimeSeriesStore demandStore = p.history("pdu_demand");
        // One sample per interior pixel column, excluding a 1 px border each side, with at least 8
        // samples.
        int pts = Math.max(8, plot.w() - 2);
        float[] served = PowerArt.tail(servedStore, pts);
        float[] demand = PowerArt.tail(demandStore, pts);
        PowerArt.plotFrame(g, plot, 4);

        // With fewer than two served samples there is no line to draw, so a placeholder is centred
        // in the frame instead.
        if (served.length < 2) {
            g.drawString(f, "Gathering history", plot.centerX() - f.width("Gathering history") / 2,
                    plot.centerY() - 4, 0xFF56606C, false);
            return;
        }

        float peak = PowerArt.peak(served, demand);
        // The vertical scale covers the data peak, the ceiling and the budget plus 8%, then goes
        // through niceMax. Peak 90, ceiling 200 and budget 150 give niceMax(216).
        float scale = PowerArt.niceMax(Math.max(peak, Math.max(p.ceiling(), p.budget())) * 1.08f);
        int served0 = 0xFF5FBF7F;
        // Demand is drawn only when it has at least as many samples as served; otherwise only
        // served is drawn.
        PowerArt.loadProfile(g, plot, served, demand.length >= served.length
                ? Arrays.copyOfRange(demand, demand.length - served.length, demand.length) : null,
                scale, served0, phase);

        // Reference lines behind the data: wiring ceiling in red, budget in gold.
        int lastAt = Integer.MIN_VALUE;
        // The ceiling is labelled first and its label y is handed to the budget call, which skips
        // its own label when it would land within 10 px.
        lastAt = reference(g, f, plot, p.ceiling(), scale, 0xFFCF5C4A, "wiring", lastAt);
        reference(g, f, plot, p.budget(), scale, 0xFFB08C46, "budget", lastAt);

        PowerArt.valueAxis(g, f, plot, scale, "FE/t");
        // With no served store the sample interval falls back to 20 ticks.
        int intervalTicks = servedStore == null ? 20 : servedStore.getSampleIntervalTicks();
        // The time span is samples × interval / 20, i.e. seconds at 20 ticks per second: 200
        // samples at 20 ticks give 200, and the floor is 1.
        PowerArt.timeAxis(g, f, plot, Math.max(1, served.length * intervalTicks / 20), null);

        // Hover: nearest sample -> readout + probe.
        if (hover.over(plot)) {
            // The mouse x inside the 1 px border is mapped to the nearest sample: with plot.w =
            // 102 and 101 samples, mx = plot.x + 51 gives 50 × 100 / 100 = 50.
            int idx = Mth.clamp(Math.round((hover.mx() - plot.x() - 1)
                    * (served.length - 1) / (float) Math.max(1, plot.w() - 2)), 0, served.length - 1);
            // The probe is snapped to the chosen sample's x rather than following the mouse, so it
            // lines up with the plotted point.
            int probeX = plot.x() + 1 + Math.round((plot.w() - 2) * (idx / (float) (served.length - 1)));
            g.fill(probeX, plot.y() + 1, probeX + 1, plot.bottom() - 1, PowerArt.alpha(0xFFE4E9EF, 102));
            // Both series end at the newest sample, so demand is indexed from its end. If demand
            // has no matching sample, served stands in, which makes the tip read as fully served.
            int di = idx + demand.length - served.length;
            float dv = di >= 0 && di < demand.length ? demand[di] : served[idx];
            // Samples back from the newest, times the interval, divided by 20.
            int agoTicks = (served.length - 1 - idx) * intervalTicks / 20;
            hover.set(PowerFmt.ago(agoTicks) + " ago",
                    "Served " + PowerFmt.rate(served[idx]),
                    "Demand " + PowerFmt.rate(dv),
                    (dv - served[idx]) > 0.5f ? "Shed " + PowerFmt.rate(dv - served[idx]) : "Fully served");
        }
    }

    /** A dashed value reference; labels itself only when it has room and is not
     *  about to print over another label. Returns the y it labeled, or {@code lastLabelY}. */
    private static int reference(GuiGraphics g, Font f, PduRect plot, float value, float scale,
                                 int color, String label, int lastLabelY) {
        // Values at or below zero, or above the scale, draw nothing and pass the previous label y
        // through unchanged.
        if (value <= 0 || value > scale) return lastLabelY;
        // y is measured up from the bottom border by the value's share of the interior: h = 102
        // and 50 of 200 give 25 px above plot.bottom() - 1.
        int y = plot.bottom() - 1 - Math.round((plot.h() - 2) * Mth.clamp(value / scale, 0, 1));
        PowerArt.dashedH(g, plot.x() + 1, plot.right() - 1, y, PowerArt.alpha(color, 204), 3, 3);
        // A label needs a plot wider than 90 px, room 9 px above the line inside the plot, and 10
        // px clearance from the last label.
        boolean roomy = plot.w() > 90 && y - 9 >= plot.y() && Math.abs(y - lastLabelY) >= 10;
        if (roomy) {
            g.drawString(f, label, plot.x() + 3, y - 9, PowerArt.alpha(color, 221), false);
            return y;
        }
        return lastLabelY;
    }

    // ── panel schedule ────────────────────────────────────────────────────────

    private static void schedule(GuiGraphics g, Font f, PduRect r, PowerReadings.Pdu p,
                                 PowerHover hover, float phase) {
        // Only wired legs are listed; the negated key puts the largest served value first.
        List<PowerReadings.Leg> live = new ArrayList<>();
        for (PowerReadings.Leg leg : p.legs()) if (leg.wired()) live.add(leg);
        // Ranked by what each circuit actually carries, largest first.
        live.sort(Comparator.comparingDouble((PowerReadings.Leg l) -> -l.served()));

        // The title and count are drawn even when the list is empty, so the empty message sits
        // under a normal header.
        PduRect inner = PowerArt.cardTitled(g, f, r, "PANEL SCHEDULE",
                live.size() + (live.size() == 1 ? " circuit" : " circuits"), 0xFF5FBF7F);
        if (inner.h() < 16) return;

        if (live.isEmpty()) {
            g.drawString(f, "No circuits wired to this panel", inner.x(), inner.y() + 2, 0xFF56606C, false);
            return;
        }

        // The state column is dropped on narrow panels; the name column is
        // sized to the real font.
        int nameW = Math.max(f.width("circuit") + 4, f.width("Leg 9") + 4);
        // The 62 px state column exists only at 250 px or wider. The bar takes what is left after
        // the name column, a 46 px carrying column, the state column and 4 px, but never less than
        // 20.
        boolean stateCol = inner.w() >= 250;
        int stateW = stateCol ? 62 : 0;
        int barX = inner.x() + nameW;
        int bars = Math.max(20, inner.w() - nameW - 46 - stateW - 4);

        // Headers only when each fits its column.
        if (f.width("circuit") <= nameW - 3) {
            g.drawString(f, "circuit", inner.x(), inner.y(), 0xFF56606C, false);
        }
        // The bar header falls back from the long text to "load" to nothing, depending on what
        // fits 3 px inside the bar width.
        String l1 = f.width("load against rating") <= bars - 3 ? "load against rating"
                : f.width("load") <= bars - 3 ? "load" : "";
        if (!l1.isEmpty()) g.drawString(f, l1, barX, inner.y(), 0xFF56606C, false);
        if (f.width("carrying") <= 44) {
            g.drawString(f, "carrying", barX + bars + 4, inner.y(), 0xFF56606C, false);
        }

        int headerH = 9;
        int avail = inner.h() - headerH;
        // Rows share the height under the 9 px header, clamped to 9..18 px. Example: 60 px for 10
        // circuits gives 6, raised to 9, so 6 rows show and "+4 more" is printed.
        int rowH = Mth.clamp(avail / Math.max(1, live.size()), 9, 18);
        int visible = Math.max(1, Math.min(live.size(), avail / rowH));

        for (int i = 0; i < visible; i++) {
            PowerReadings.Leg leg = live.get(i);
            int ry = inner.y() + headerH + i * rowH;
            int ty = ry + rowH / 2;
            // Odd rows get a faint background band to make rows easier to follow across the
            // columns.
            if (i % 2 == 1) g.fill(inner.x(), ry, inner.right(), ry + rowH, PowerArt.alpha(0xFF232A33, 85));

            g.drawString(f, leg.name(), inner.x(), ty - 4, 0xFF8A96A4, false);

            // One track: served against demand and rating.
            PowerArt.scheduleBar(g, barX, ty - 4, bars, 8, leg.served(), leg.demand(), leg.rating(), phase);

            String carry = PowerFmt.compact(leg.served());
            g.drawString(f, carry, barX + bars + 4, ty - 4, 0xFFE4E9EF, false);

            if (stateW > 0) {
                String state = leg.stateLabel();
                // The state colour follows the same precedence as legTip's status line.
                int sc = leg.tripped() ? 0xFFCF5C4A : leg.overCapacity() ? 0xFFCF5C4A
                        : leg.open() ? 0xFF56606C : leg.shortfall() > 0.5f ? 0xFFD9A441 : 0xFF5FBF7F;
                g.drawString(f, state, inner.right() - f.width(state), ty - 4, sc, false);
            }

            hover.tip(inner.x(), ry, inner.w(), rowH, legTip(leg));
        }

        // Circuits that did not fit are counted in a note pinned to the bottom-right corner.
        if (visible < live.size()) {
            String more = "+" + (live.size() - visible) + " more";
            g.drawString(f, more, inner.right() - f.width(more), inner.bottom() - 8, 0xFF56606C, false);
        }
    }

    // ── shedding scheme ───────────────────────────────────────────────────────

    private static void tiers(GuiGraphics g, Font f, PduRect r, PowerReadings.Pdu p, PowerHover hover) {
        // Tiers follow FePriority declaration order, and the tier arrays are read by the same
        // index; a missing entry counts as 0. shedFrom is the first tier that has devices but not
        // all of them served, or -1.
        FePriority[] tiers = FePriority.values();
        int shedFrom = -1;
        for (int i = 0; i < tiers.length; i++) {
            int total = i < p.tierTotal().length ? p.tierTotal()[i] : 0;
            int served = i < p.tierServed().length ? p.tierServed()[i] : 0;
            if (total > 0 && served < total) {
                shedFrom = i;
                break;
            }
        }
        // The subtitle names the first short tier, or falls back to the running device count when
        // nothing is short.
        String sub = shedFrom >= 0
                ? "shedding from " + tiers[shedFrom].getDisplayName().toLowerCase(Locale.ROOT)
                : p.servedDevices() + " of " + p.devices() + " running";
        PduRect inner = PowerArt.cardTitled(g, f, r, "SHEDDING SCHEME", sub, 0xFFD9A441);
        if (inner.h() < 16) return;

        // Columns get equal integer widths; any remainder stays unused at the right.
        int colW = inner.w() / tiers.length;
        for (int i = 0; i < tiers.length; i++) {
            int cx = inner.x() + i * colW;
            int total = i < p.tierTotal().length ? p.tierTotal()[i] : 0;
            int served = i < p.tierServed().length ? p.tierServed()[i] : 0;
            // Only tiers after shedFrom get the shed overlay; the first short tier itself does
            // not.
            boolean shed = shedFrom >= 0 && i > shedFrom;

            // Health colour: an empty tier, fully served, partly served, or none served.
            int health = total == 0 ? 0xFF56606C
                    : served >= total ? 0xFF5FBF7F : served > 0 ? 0xFFD9A441 : 0xFFCF5C4A;

            g.drawString(f, tiers[i].getDisplayName(), cx, inner.y(), total == 0 ? 0xFF56606C : 0xFF8A96A4, false);

            String ratio = total == 0 ? "—" : served + "/" + total;
            g.drawString(f, ratio, cx, inner.y() + 10, health, false);
            // Pips are drawn only when a tier has devices and the column is wider than 34 px.
            if (total > 0 && colW > 34) {
                PowerArt.pips(g, cx + f.width(ratio) + 5, inner.y() + 11, served, total, health, PowerArt.alpha(0xFF2E3742, 238));
            }

            // The fill bar needs 26 px of content height.
            if (inner.h() >= 26) {
                float frac = total == 0 ? 0 : (float) served / total;
                PowerArt.bar(g, cx, inner.y() + 20, colW - 4, 4, frac, health);
            }

            if (shed) {
                // Tiers past the first shed one get the red tint of a tripped circuit.
                g.fill(cx, inner.y() - 1, cx + colW - 4, inner.bottom(), PowerArt.alpha(0xFFCF5C4A, 18));
            }
            hover.tip(cx, inner.y() - 2, colW, inner.h() + 2, new String[]{
                    tiers[i].getDisplayName() + " tier",
                    total == 0 ? "Nothing on this tier" : served + " of " + total + " running",
                    i == 0 ? "Served first, and effectively never shed"
                            : i == tiers.length - 1 ? "Shed first when supply runs short"
                            : "Shed after every tier below it"
            });
        }

        // The divider in front of the first tier being shed.
        if (shedFrom > 0) {
            // The divider is drawn only when shedFrom > 0, 2 px left of that tier's column, so no
            // line appears at the left edge.
            int div = inner.x() + shedFrom * colW - 2;
            PowerArt.dashedV(g, div, inner.y() - 2, inner.bottom(), 0xFFCF5C4A, 2, 2);
            g.fill(div - 1, inner.y() - 4, div + 2, inner.y() - 1, 0xFFCF5C4A);
        }
    }

    // ── diagnosis line ────────────────────────────────────────────────────────

    private static void diagnosis(GuiGraphics g, Font f, int x, int y, int w, PowerReadings.Pdu p) {
        // A null diagnosis means nothing is wrong. Otherwise the tint marks a wiring limit or any
        // other problem.
        String line = p.diagnosis();
        boolean calm = line == null;
        int tint = calm ? 0xFF5FBF7F : p.throughputLimited() ? 0xFFCF5C4A : 0xFFD9A441;
        g.fill(x, y + 2, x + 3, y + 8, tint);
        // The text starts 7 px right of the marker, so trimming to w - 8 keeps it inside the
        // strip.
        String text = calm ? "All " + p.wiredLegs() + " circuits served · " + PowerFmt.rate(p.headroom()) + " of supply headroom" : line;
        g.drawString(f, trim(f, text, w - 8), x + 7, y + 1, tint, false);
    }

    /**
     * Cuts one character at a time until the text plus the ellipsis fits, but always keeps at
     * least four characters, so a very narrow width can still return text wider than width.
     */
    private static String trim(Font f, String s, int width) {
        if (f.width(s) <= width) return s;
        String t = s;
        while (t.length() > 4 && f.width(t + "…") > width) t = t.substring(0, t.length() - 1);
        return t + "…";
    }
}
