/*
 * Draws the aerial console: a bottom strip with a lift-use bar, trim controls and a leave-mode
 * selector, and a lift page made of a budget card, a ceiling plot and a row of balloon tiles.
 * Every figure is read from the AerialView held in v, and liftFigures turns its balloons into
 * totals that the budget and ceiling cards both use. Clicks never change state here; each control
 * calls send with its own first argument, except the balloon pager, which moves balloonFirst.
 * balloonFirst is kept between draws and re-clamped each time the balloons card is laid out.
 */
package com.alsator.vccmk4.console;
import com.alsator.vccmk4.air.core.LeaveMode;
import com.alsator.vccmk4.network.AerialView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.DoubleUnaryOperator;

public final class AerialConsole extends ConsoleKit {

    /**
     * Source of every value drawn; each method reads it on every call rather than keeping copies.
     */
    private AerialView v;
    /**
     * Index of the first balloon tile on screen; balloonsCard clamps it on every draw, so a
     * shrinking balloon list or a wider card can't leave it past the last full page.
     */
    private int balloonFirst;

    /**
     * Lays the strip out from both ends: lift label, bar and percent from the left, the leave
     * button from the right, and trim squeezed between only when it fits.
     */
    private void bottomStrip(int left, int y, int right, AerialView.Flight f) {
        final String liftLabel = tr("lift");
        c.text(liftLabel, left, y + 3, 0xFFAAAAAA);
        int barLeft = left + host.width(liftLabel) + 5;

        // An eighth of the strip, kept within 40 to 100; e.g. a 480 px strip gives 60, a 200 px
        // strip gives 40.
        int barW = clampInt((right - left) / 8, 40, 100);
        double use = f.liftUse();
        // Red when lift is short, amber above 90% use, green otherwise; a non-finite use draws an
        // empty bar and the text "-".
        int liftColor = f.liftShort() ? 0xFFFF5555 : use > 0.90 ? 0xFFFFAA00 : 0xFF55FF55;
        bar(barLeft, y + 3, barW, 8,
                Double.isFinite(use) ? use : 0.0, liftColor);
        hit(barLeft, y, barW, 14, null, null, List.of(tr("lift.hint")));

        // The readout gets the width of "100%"; nothing to its right starts before that.
        int pctLeft = barLeft + barW + 4;
        String pct = Double.isFinite(use) ? Math.round(use * 100.0) + "%" : "-";
        c.text(pct, pctLeft, y + 3,
                f.liftShort() ? 0xFFFF5555 : 0xFFF2F2F2);
        // Reserves the width of "100%" plus 12 px whatever the real text is, so the trim block
        // doesn't shift as the percentage changes.
        int readoutEnd = pctLeft + host.width("100%") + 12;

        // Leave sits at the right end as a mode selector that opens a popup of every mode.
        LeaveMode leave = LeaveMode.byOrdinal(v.leave());
        final String leaveLabel = tr("leave");
        // The trailing " v" is part of every measured label below, so the width loop must keep the
        // same suffix.
        String leaveText = tr("leave." + leave.name().toLowerCase(Locale.ROOT)) + " v";
        // The button takes the width its longest label needs, so it keeps its size when the mode changes.
        int leaveW = 0;
        for (LeaveMode mode : LeaveMode.values())
            leaveW = Math.max(leaveW, host.width(tr("leave." + mode.name().toLowerCase(Locale.ROOT)) + " v"));
        // 12 px of padding around the widest label.
        leaveW += 12;

        int leaveLeft = right - leaveW;
        // The label sits 5 px left of the button and is only drawn if the trim block still fits
        // beside it.
        int leaveLabelX = leaveLeft - host.width(leaveLabel) - 5;
        // The popup opens anchored to this button's left edge and top.
        button(leaveLeft, y, leaveW, leaveText, false,
                () -> openLeaveMenu(leaveLeft, y), null,
                List.of(tr("leave." + leave.name().toLowerCase(Locale.ROOT) + ".hint"), tr("leave.now.hint")));

        // Trim sits to the left of leave and is only drawn when it fits after the lift readout.
        String trimLabel = tr("trim");
        String minus = "-", plus = "+";
        String trim = trimText(f.trim());
        int readoutW = host.width("+100%");
        int trimBarW = 36;
        // Sum of the trim block: label, 5 px gap, 12 px minus button, 2 px, 36 px bar, 2 px, 12 px
        // plus button, 4 px, then the readout width; the steps below must advance by the same
        // amounts.
        int trimNeed = host.width(trimLabel) + 5 + 12 + 2 + trimBarW + 2 + 12 + 4 + readoutW;
        // True only when the whole trim block still fits between the leave label (with a 12 px
        // gap) and the lift readout.
        boolean showLeaveLabel = leaveLabelX - 12 - trimNeed >= readoutEnd;
        // The leave label is the first thing dropped when space is short.
        if (showLeaveLabel) c.text(leaveLabel, leaveLabelX, y + 3, 0xFFAAAAAA);

        // Right edge left for trim: 12 px before the leave label if shown, else 12 px before the
        // button itself.
        int right2 = showLeaveLabel ? leaveLabelX - 12 : leaveLeft - 12;
        int trimLeft = right2 - trimNeed;
        // If trim can't fit even without the leave label, the strip shows only lift and leave.
        if (trimLeft < readoutEnd) return; // Nothing is painted over the lift readout.

        List<String> trimHint = List.of(tr("trim.hint"), tr("trim.level.hint.click"));
        c.text(trimLabel, trimLeft, y + 3, 0xFFAAAAAA);
        int cellLeft = trimLeft + host.width(trimLabel) + 5;
        // Minus and plus send a step of -1 or +1; the bar sends 0 with a second argument of 1
        // instead.
        button(cellLeft, y, 12, minus, false, () -> send(5, -1, 0, 0L), null, trimHint);
        cellLeft += 12 + 2;
        // A click on the bar levels the trim.
        centredBar(cellLeft, y + 3, trimBarW, 8, f.trim(),
                f.trim() >= 0.0F ? 0xFF55FF55 : 0xFFFFAA00);
        hit(cellLeft, y, trimBarW, 14, () -> send(5, 0, 1, 0L), null, trimHint);
        cellLeft += trimBarW + 2;
        button(cellLeft, y, 12, plus, false, () -> send(5, 1, 0, 0L), null, trimHint);

        // The readout is right-aligned within the width of "+100%".
        int trimValLeft = cellLeft + 12 + 4;
        // Right edge of the text lands at trimValLeft + readoutW, so "+5%" and "-100%" end in the
        // same column.
        c.text(trim, trimValLeft + readoutW - host.width(trim),
                y + 3, Math.abs(f.trim()) < 0.001 ? 0xFFAAAAAA : 0xFFF2F2F2);
    }

    /**
     * One popup entry per LeaveMode in ordinal order; each pick sends that ordinal, and the
     * current v.leave() is passed so the popup knows the active entry.
     */
    void openLeaveMenu(int left, int y) {
        List<String> labels = new ArrayList<>();
        List<Runnable> picks = new ArrayList<>();
        for (LeaveMode mode : LeaveMode.values()) {
            labels.add(tr("leave." + mode.name().toLowerCase(Locale.ROOT)));
            final int ord = mode.ordinal();
            picks.add(() -> send(6, ord, 0, 0L));
        }
        // Opens above the anchor: 12 px per entry plus 6; e.g. three modes start the popup 42 px
        // above y.
        openPopup(left, y - labels.size() * 12 - 6, labels, picks, v.leave());
    }

    // ==========================================================================================
    //  LIFT
    // ==========================================================================================

    private void liftPage() {
        // Cards sit 8 px in from both sides and begin 40 px below the top; the row height below
        // takes 56% of the card area, kept within 104 to 200 px.
        int pageLeft = left + 8, pageRight = left + w - 8;

        int cardsTop = top + 40;
        int cardsBot = top + h - 8;

        // The top row takes a bit over half the height; the balloons card gets the rest.
        int rowH = clampInt((cardsBot - cardsTop) * 56 / 100, 104, 200);

        // Budget gets 44% of the width and the ceiling plot the rest, with a 3 px gap on each side
        // of the split.
        int splitX = pageLeft + (pageRight - pageLeft) * 44 / 100;
        budgetCard(pageLeft, cardsTop, splitX - 3, cardsTop + rowH);
        ceilingCard(splitX + 3, cardsTop, pageRight, cardsTop + rowH);
        // The balloons card takes whatever is left below the top row after a 6 px gap.
        balloonsCard(pageLeft, cardsTop + rowH + 6, pageRight, cardsBot);

    }

    /** Lift figures: [0] current lift, [1] most lift, [2] mass, [3] load. */
    private double[] liftFigures() {
        // A non-finite mass becomes 0, which zeroes every lift figure and the load as well.
        double m = Float.isFinite(v.mass()) ? v.mass() : 0.0;
        double have = 0, most = 0;
        for (AerialView.Balloon b : v.balloons()) {
            // Each balloon's lift fraction, floored at 0, is scaled by the mass.
            double lift = Math.max(0.0, b.lift()) * m;
            have += lift;
            // Most lift scales the present lift by maxGas/gas; e.g. lift 50 with gas 20 of a
            // reachable 40 gives 100. With no gas it falls back to maxGas × 1.5 × pressure (1 if
            // pressure is not finite), a figure not scaled by mass.
            if (b.gas() > 0.001f) most += lift * b.maxGas() / b.gas();
            else most += Math.max(0.0, b.maxGas()) * 1.5
                    * (Float.isFinite(b.pressure()) ? b.pressure() : 1.0);
        }
        // The load figure is the mass multiplied by load().
        return new double[] { have, most, m, m * load() };
    }

    // --- Budget --------------------------------------------------------------------------------

    private void budgetCard(int left, int top, int right, int bottom) {
        int y = card(left, top, right - left, bottom - top, tr("budget.title"));
        AerialView.Flight f = v.flight();
        double[] fg = liftFigures();
        // a is the mass and c2 the load; their sum is the whole weight the balloons must carry.
        double have = fg[0], most = fg[1], a = fg[2], c2 = fg[3];
        double capacity = a + c2;

        // The label column is as wide as the widest label.
        String[] labels = { tr("budget.weight"), tr("budget.now"), tr("budget.most") };
        int labelW = 0;
        for (String s : labels) labelW = Math.max(labelW, host.width(s));
        // Bars start 6 px after the widest label.
        int barLeft = left + 6 + labelW + 6;

        // The readout column is sized to the widest figure it holds.
        int valW = host.width("00.0k") + 4;
        // The bar takes what is left between the label column and the readout column.
        int barW = right - 6 - valW - barLeft;
        // Written as !(capacity > 0.0) so a NaN capacity also lands in the fallback.
        if (barW < 30 || !(capacity > 0.0)) { // No room for the bars, or nothing to weigh.
            textFit(tr("budget.none"), left + 6, y + 2, right - left - 12, 0xFFAAAAAA);
            return;
        }

        // One scale for every bar: the largest figure, with a little headroom.
        double scale = Math.max(capacity, most) * 1.08;
        int by = y + 3;
        int barH = 9;
        // A quarter of the room left after 30 px, kept within 5 to 14; e.g. 60 px of room gives a
        // gap of 7.
        int gap = clampInt((bottom - y - 30) / 4, 5, 14);

        // --- "Weight": the mass, with the load hatched after it. ---
        c.text(labels[0], left + 6, by + 1, 0xFFAAAAAA);
        well(barLeft, by, barW, barH, 0xFF000000);
        // Lengths are measured inside the well's 1 px border, hence barW - 2.
        int hullLen = (int) Math.round((barW - 2) * Math.min(1.0, a / scale));
        // Found as the length up to the full weight minus the hull, so the hatched part ends
        // exactly at the weight marker.
        int loadLen = (int) Math.round((barW - 2) * Math.min(1.0, capacity / scale)) - hullLen;
        segments(barLeft + 1, by + 1, barLeft + 1 + hullLen, by + barH - 1, 0xFFA8ADA5);
        if (loadLen > 0) { // the load, hatched
            c.fill(barLeft + 1 + hullLen, by + 1, barLeft + 1 + hullLen + loadLen, by + barH - 1, 0xFFB07A3A);
            // A dark 1 px stripe every 3 px gives the hatching.
            for (int x = barLeft + 1 + hullLen; x < barLeft + 1 + hullLen + loadLen; x += 3)
                c.fill(x, by + 1, x + 1, by + barH - 1, 0xFF7A4E20);
        }
        textRight(big(capacity), right - 6, by + 1, 0xFFF2F2F2);
        List<String> wTip = new ArrayList<>();
        wTip.add(tr("budget.weight.hint", big(a)));
        // Loads of 0.5 or less get no tooltip line, matching the threshold in the verdict.
        if (c2 > 0.5) wTip.add(tr("budget.load.hint", big(c2)));
        hit(barLeft, by, barW, barH, null, null, wTip);

        // --- "Now": the lift the balloons give at present. ---
        by += barH + gap;
        c.text(labels[1], left + 6, by + 1, 0xFFAAAAAA);
        well(barLeft, by, barW, barH, 0xFF000000);
        int haveLen = (int) Math.round((barW - 2) * Math.min(1.0, have / scale));
        // Red when short, the steam tint when steamy(), orange otherwise.
        int haveTint = f.liftShort() ? 0xFFFF5555 : steamy() ? 0xFFE8F4FF : 0xFFFF9E2C;
        if (haveLen > 0) segments(barLeft + 1, by + 1, barLeft + 1 + haveLen, by + barH - 1, haveTint);
        textRight(big(have), right - 6, by + 1, 0xFFF2F2F2);
        hit(barLeft, by, barW, barH, null, null, List.of(tr("budget.now.hint")));

        // --- "Most": the most lift the balloons could give. The margin is read off this. ---
        by += barH + gap;
        c.text(labels[2], left + 6, by + 1, 0xFFAAAAAA);
        well(barLeft, by, barW, barH, 0xFF000000);
        int mostLen = (int) Math.round((barW - 2) * Math.min(1.0, most / scale));
        if (mostLen > 0) segments(barLeft + 1, by + 1, barLeft + 1 + mostLen, by + barH - 1, 0xFF6A5A3A);
        textRight(big(most), right - 6, by + 1, 0xFFAAAAAA);
        hit(barLeft, by, barW, barH, null, null, List.of(tr("budget.most.hint")));

        // A marker where the weight ends, drawn across all three bars.
        int weightX = barLeft + 1 + (int) Math.round((barW - 2) * Math.min(1.0, capacity / scale));
        // Same x as the end of the weight bar, drawn from the card's top to the bottom of the
        // third bar, so the Now and Most bars can be read against it.
        c.fill(weightX, y + 1, weightX + 1, by + barH + 1, 0xFFF2F2F2);

        // --- The verdict line under the bars. ---
        int verdictY = by + barH + gap + 1;
        String verdict;
        int verdictCol;
        // Checks run in order: weighing, then a load, then no balloons, then the margin; the first
        // match wins.
        if (f.weighing()) { verdict = tr("budget.weighing"); verdictCol = 0xFFFFAA00; }
        else if (c2 > 0.5) { verdict = tr("budget.load", big(c2)); verdictCol = 0xFFFFAA00; }
        else if (v.balloons().isEmpty()) { verdict = tr("budget.none"); verdictCol = 0xFFAAAAAA; }
        else {
            // The margin is how far most lift exceeds the weight, never below 0; e.g. most 1500
            // against 1000 passes 0.5 to pct.
            verdict = most > 0 ? tr("budget.margin", pct(Math.max(0.0, most / capacity - 1.0))) : tr("budget.none");
            // Green only when most lift is above the weight; equal or below is red.
            verdictCol = most > capacity ? 0xFF55FF55 : 0xFFFF5555;
        }
        // Wrapped rather than clipped, stopping at the bottom of the card.
        for (String line : wrap(verdict, right - left - 12)) {
            // Lines are 10 px apart and a line is dropped if its 8 px would pass 3 px above the
            // card's bottom.
            if (verdictY + 8 > bottom - 3) break;
            c.text(line, left + 6, verdictY, verdictCol);
            verdictY += 10;
        }
    }

    // --- Ceiling: lift against altitude on a vertical axis ---------------------------------------

    private void ceilingCard(int left, int top, int right, int bottom) {
        int y0 = card(left, top, right - left, bottom - top, tr("ceiling.title"));
        AerialView.Flight f = v.flight();

        // The altitude cap: a stepper, plus buttons to take the current height or clear it.
        String capValue = Float.isFinite(f.cap()) ? tr("cap.value", num0(f.cap())) : tr("cap.off");
        // The cap row is pinned 4 px above the card's bottom and the plot below ends 6 px above
        // it.
        String capLabel = tr("cap");
        int capH = 14;
        // Pinned to the bottom border.
        int capY = bottom - 4 - capH;

        c.text(capLabel, left + 6, capY + (capH - 8) / 2, 0xFFAAAAAA);
        int stepLeft = left + 6 + host.width(capLabel) + 5;
        // At least as wide as a three-digit value, so the stepper and the buttons after it don't
        // move as the cap changes.
        int valW = Math.max(host.width(capValue), host.width(tr("cap.value", "000")));
        // The tooltip is given 8, the same step the two stepper buttons send.
        List<String> capTip = List.of(tr("cap.hint", 8));
        stepper(stepLeft, capY, capValue, valW,
                () -> send(9, -8, 0, 0L), () -> send(9, 8, 0, 0L), capTip);
        int hereLeft = stepLeft + stepperWidth(valW) + 4;
        int hereW = host.width(tr("cap.here")) + 10;
        int clrW = host.width(tr("cap.clear")) + 10;
        // Only when both buttons fit.
        if (hereLeft + hereW + 2 + clrW <= right - 6) {
            button(hereLeft, capY, hereW, tr("cap.here"), false,
                    () -> send(9, 0, 2, 0L), null, List.of(tr("cap.here.hint")));
            // The flag argument is true exactly when no cap is set.
            button(hereLeft + hereW + 2, capY, clrW, tr("cap.clear"),
                    !Float.isFinite(f.cap()), () -> send(9, 0, 1, 0L), null, List.of(tr("cap.clear.hint")));
        }

        // Leaves room left of the axis for three-digit height labels.
        int axL = left + 6 + host.width("000") + 4;
        int axT = y0 + 2, axR = right - 8, axB = capY - 6;
        // When the plot area is too small or the altitude is unknown, only the ceiling height is
        // written as text.
        if (axB - axT < 30 || axR - axL < 40 || !Float.isFinite(f.altitude())) {
            textFit(Float.isFinite(f.ceiling()) ? tr("ceiling", num0(f.ceiling())) : tr("ceiling.none"),
                    left + 6, y0 + 2, right - left - 12, 0xFFAAAAAA);
            return;
        }
        display(axL, axT, axR - axL, axB - axT);

        double[] fg = liftFigures();
        double weight = fg[2] + fg[3]; // what has to be lifted: the mass plus the load
        double now = f.altitude();
        double ceil = f.ceiling();
        double world = f.worldTop();

        // The axis starts a little below the ground or the current altitude, whichever is lower.
        double lowest = Float.isFinite(f.ground()) ? Math.min(f.ground(), now) : now;
        // Example: ground 62 and altitude 70 put the floor at 54.
        double axFloor = Math.floor(lowest - 8.0);
        // At least 24 above the altitude; with a ceiling of 150 the top is 166, with no ceiling it
        // is altitude + 60.
        double axCeil = Math.max(now + 24.0, Double.isFinite(ceil) ? ceil + 16.0 : now + 60.0);
        // Clamped to the top of the world.
        if (Double.isFinite(world)) axCeil = Math.min(axCeil, world);
        // Keeps the span at 16 or more, so bx never divides by zero or a negative span, even when
        // the world top clamps below the floor.
        if (axCeil - axFloor < 16.0) axCeil = axFloor + 16.0;
        // axCeil is reassigned above, so the lambdas capture this final copy instead.
        final double axTop = axCeil;

        // One lift scale for the whole plot.
        double most = fg[1];
        // 25% headroom over the larger of weight and most lift; a zero or NaN scale ends the plot
        // after its frame.
        double liftMax = Math.max(weight, most) * 1.25;
        if (!(liftMax > 0.0)) return;

        // Maps an altitude to y: the floor lands at axB - 1 and axTop at axT + 1.
        DoubleUnaryOperator bx = alt -> axB - 1 - (alt - axFloor) / (axTop - axFloor) * (axB - axT - 2);
        // Maps a lift to x, pinned to the right edge for anything above liftMax.
        DoubleUnaryOperator bxr = lift -> axL + 1 + Math.min(1.0, lift / liftMax) * (axR - axL - 2);

        // Height grid lines with their labels.
        int step = axCeil - axFloor > 160.0 ? 50 : 25;
        // Steps of 50 when the span is over 160, else 25, starting at the first multiple at or
        // above the floor; e.g. floor 54 with step 25 starts at 75.
        for (int alt = (int) (Math.ceil(axFloor / step) * step); alt <= axCeil; alt += step) {
            int ty = (int) Math.round(bx.applyAsDouble(alt));
            // Lines within 4 px of the top or bottom are skipped so their labels stay inside the
            // plot.
            if (ty < axT + 4 || ty > axB - 4) continue;
            c.fill(axL + 1, ty, axR - 1, ty + 1, 0xFF2A2A2A);
            textRight(Integer.toString(alt), axL - 3, ty - 4, 0xFF808080);
        }

        // --- The ground: everything below it is filled in. ---
        if (Float.isFinite(f.ground())) {
            int gTop = (int) Math.round(bx.applyAsDouble(f.ground()));
            // Filled only when the ground is above the plot's bottom; the top is clipped to the
            // plot and edged with a 1 px green line.
            if (gTop < axB - 1) {
                c.fill(axL + 1, Math.max(axT + 1, gTop), axR - 1, axB - 1, 0xFF79553A);
                c.fill(axL + 1, Math.max(axT + 1, gTop), axR - 1, Math.max(axT + 1, gTop) + 1, 0xFF5E9D34);
            }
        }

        // --- The weight as a dashed vertical line; the lift curve crosses it at the ceiling. ---
        int barX = (int) Math.round(bxr.applyAsDouble(weight));
        // Dashes 2 px long every 4 px.
        for (int yy = axT + 1; yy < axB - 1; yy += 4)
            c.fill(barX, yy, barX + 1, Math.min(axB - 1, yy + 2), 0xFFAAAAAA);

        // --- The lift curve over the axis's height range; the first pass is a faint copy above it. ---
        double lift0 = 0.90 * most;
        if (Double.isFinite(ceil) && ceil > axFloor && ceil < axCeil && weight > 0.0)
            lift0 = weight * Math.exp(-0.004 * (now - ceil));
        // The first pass is scaled by 1/0.9, drawn 1 px and faint; the second is the real curve,
        // drawn 2 px and solid.
        for (int pass = 0; pass < 2; pass++) {
            double scale = pass == 0 ? 1.0 / 0.9 : 1.0;
            double prevX = Double.NaN, prevY = Double.NaN;
            // 25 samples, evenly spaced from floor to top, give 24 segments.
            for (int i = 0; i <= 24; i++) {
                double alt = axFloor + (axCeil - axFloor) * i / 24.0;
                double px = bxr.applyAsDouble(lift0 * scale * Math.exp(-0.004 * (alt - now)));
                double py = bx.applyAsDouble(alt);
                // The first sample only seeds the previous point, so no segment starts from NaN.
                if (Double.isFinite(prevX)) {
                    line(prevX, prevY, px, py,
                            pass == 0 ? 1.0 : 2.0,
                            pass == 0 ? alpha(0xFFE4B763, 112) : 0xFFE4B763);
                }
                prevX = px;
                prevY = py;
            }
        }

        List<String> ceilTip = new ArrayList<>();
        // When the balloons' own ceiling differs from the ceiling by more than 0.5, both are
        // named.
        ceilTip.add(Double.isFinite(ceil) ? Float.isFinite(f.balloonCeiling()) && Math.abs(f.balloonCeiling() - ceil) > 0.5
                        ? tr("ceiling.balloons", num0(ceil), num0(f.balloonCeiling()))
                        : tr("ceiling", num0(ceil)) : tr("ceiling.none"));
        ceilTip.add(tr("ceiling.hint"));
        // --- Ceiling line: dashed, with its height on a nameplate. ---
        if (Double.isFinite(ceil) && ceil > axFloor && ceil < axCeil) {
            int cy = (int) Math.round(bx.applyAsDouble(ceil));
            for (int xx = axL + 1; xx < axR - 1; xx += 5)
                c.fill(xx, cy, Math.min(axR - 1, xx + 3), cy + 1, 0xFFFF5555);
            nameplate(tr("ceiling.short", num0(ceil)), axL + 3, cy - 11, 0xFFFF5555);
        }
        // --- The cap: a solid line at the requested height. ---
        if (Float.isFinite(f.cap()) && f.cap() > axFloor && f.cap() < axCeil) {
            // The cap line, like the ceiling line, is drawn only when its height is strictly
            // inside the axis range.
            int cy = (int) Math.round(bx.applyAsDouble(f.cap()));
            c.fill(axL + 1, cy, axR - 1, cy + 1, 0xFF55FFFF);
        }
        // Current lift at the current altitude.
        double crX = bxr.applyAsDouble(fg[0]), crY = bx.applyAsDouble(now);
        // A black disc under a slightly smaller coloured one gives the marker a dark ring.
        disc(crX, crY, 3.2, 0xFF000000);
        disc(crX, crY, 2.4, f.liftShort() ? 0xFFFF5555 : 0xFF55FF55);
        // The tooltip covers the whole plot, not just the markers.
        hit(axL, axT, axR - axL, axB - axT, null, null, ceilTip);
    }

    // --- Balloons: one tile each, with its gas gauge, heaters and the drive toggle ---------------

    private void balloonsCard(int left, int top, int right, int bottom) {
        int n = v.balloons().size();
        int count = 0, caught = 0;
        for (AerialView.Balloon b : v.balloons()) {
            // Totals of all heaters and of lit heaters feed the card title along with the balloon
            // count.
            count += b.heaters();
            caught += b.lit();
        }
        int y = card(left, top, right - left, bottom - top,
                tr("balloons.title", n, count, caught));
        if (n == 0) {
            int yy = y + 2;
            // Wrapped rather than clipped, stopping at the bottom of the card.
            for (String line : wrap(tr("lift.empty"), right - left - 12)) {
                if (yy + 8 > bottom - 3) break;
                c.text(line, left + 6, yy, 0xFFAAAAAA);
                yy += 10;
            }
            return;
        }

        int tileW = 66;
        // Tiles are 66 px plus a 4 px gap; e.g. 300 px gives (300 - 8) / 70 = 4, and never fewer
        // than 1.
        int fitcount = Math.max(1, (right - left - 8) / (tileW + 4));
        balloonFirst = clampInt(balloonFirst, 0, Math.max(0, n - fitcount));

        // Page buttons when not every tile fits.
        if (n > fitcount) {
            // At either end the action is null. Previous steps back a whole page; next stops at n
            // - fitcount, so e.g. 10 balloons with 4 per page go 0, 4, 6 and the last page is
            // full.
            button(right - 16 - 16, top + 1, 14, "<", false,
                    balloonFirst > 0 ? (() -> balloonFirst = Math.max(0, balloonFirst - fitcount)) : null,
                    null, List.of(tr("balloons.prev")));
            button(right - 16, top + 1, 14, ">", false,
                    balloonFirst + fitcount < n
                            ? (() -> balloonFirst = Math.min(n - fitcount, balloonFirst + fitcount)) : null,
                    null, List.of(tr("balloons.next")));
        }

        int tx = left + 5, ty = y;
        int availableH = bottom - 4 - ty;
        // Draws at most fitcount tiles from balloonFirst, each 70 px further right.
        for (int i = balloonFirst; i < Math.min(n, balloonFirst + fitcount); i++) {
            balloonTile(tx, ty, tileW, availableH, i);
            tx += tileW + 4;
        }
    }

    private void balloonTile(int left, int top, int tileW, int tileH, int index) {
        AerialView.Balloon b = v.balloons().get(index);
        sunk(left, top, tileW, tileH, 0xFF262626, 0xFF141414, 0xFF6A6A6A);
        // Balloons not driven get an amber outline.
        if (!b.driven()) outline(left, top, tileW, tileH, 0xFFFFAA00);

        // Kind "steam" gets the pale tint, every other kind the orange one.
        int tint = "steam".equals(b.kind()) ? 0xFFE8F4FF : 0xFFFF9E2C;
        c.text("B" + (index + 1), left + 4, top + 3, 0xFFF2F2F2);
        textRight(pct(b.lift()), left + tileW - 4, top + 3, 0xFFAAAAAA);

        // Gas gauge: the current gas, the reachable maximum (dotted beyond it) and the target mark.
        int gx = left + 5, gy = top + 14, gw = tileW - 10;
        // Tile height minus 44, kept within 12 to 26; e.g. an 80 px tile gives a 26 px gauge.
        int gh = clampInt(tileH - 44, 12, 26);
        raised(gx, gy, gw, gh, 0xFFA6AAAB, 0xFFF6F6F4, 0xFF7E8283);

        // A balloon with no capacity gets the gauge frame only: no fill, marks or tooltip.
        if (b.capacity() > 0.0F) {
            double span = b.capacity();
            int innerW = gw - 4;
            // Past the reachable maximum the gauge is dotted every 2 px, up to the inner right
            // edge.
            double cap = Math.max(0.0, Math.min(1.0, b.maxGas() / span));
            int limit = (int) Math.round(innerW * cap);
            if (limit < innerW) {
                for (int x = gx + 2 + limit; x < gx + 2 + innerW; x += 2)
                    c.fill(x, gy + 2, x + 1, gy + gh - 2, 0xFF6A6E6F);
            }
            double frac = Math.max(0.0, Math.min(1.0, b.gas() / span));
            int fillW = (int) Math.round(innerW * frac);
            if (fillW > 0) segments(gx + 2, gy + 2, gx + 2 + fillW, gy + gh - 2, tint);
            if (b.target() > 0.0F) {
                // Clamped so the target mark never lands on the gauge's right border.
                int tgt = gx + 2 + (int) Math.round(innerW * Math.max(0.0, Math.min(1.0, b.target() / span)));
                tgt = Math.min(tgt, gx + gw - 3);
                c.fill(tgt, gy - 1, tgt + 1, gy + gh + 1, 0xFFFFFF55);
            }
            hit(gx, gy, gw, gh, null, null, List.of(
                            tr("gas.hint", num0(b.gas()), num0(span), num0(b.target()), num0(b.maxGas()))));
        }

        // Heater pips
        int hy = gy + gh + 4;
        // Each pip takes 5 px, so a 56 px gauge shows at most 10 pips however many heaters there
        // are.
        int pips = Math.min(b.heaters(), (gw - 2) / 5);
        for (int i = 0; i < pips; i++) {
            int px = gx + 1 + i * 5;
            // The first lit() pips are lit; a lit pip gets a 1 px highlight in its top-left
            // corner.
            boolean lit = i < b.lit();
            c.fill(px, hy, px + 4, hy + 4, 0xFF000000);
            c.fill(px + 1, hy + 1, px + 3, hy + 3,
                    lit ? 0xFFFF8A1E : 0xFF3A3A3A);
            if (lit) c.fill(px + 1, hy + 1, px + 2, hy + 2, 0xFFFFE66D);
        }
        hit(gx, hy - 1, gw, 6, null, null, List.of(
                tr("heaters", b.heaters(), b.lit()),
                tr("where.is", where(b.lon()))));

        // Drive toggle: a checkbox with a label saying who controls the balloon.
        long id = b.id();
        String drvLabel = b.driven() ? tr("driven") : tr("driven.hand");
        // The toggle row sits 13 px above the tile's bottom.
        int checkY = top + tileH - 13;
        checkbox(left + 4, checkY + 1, b.driven(), "",
                () -> send(16, 0, 0, id), List.of(tr("driven.hint")));
        // The label starts 24 px in to clear the checkbox and is fitted to the remaining width.
        textFit(drvLabel, left + 24, checkY + 2, tileW - 28, b.driven() ? 0xFFAAAAAA : 0xFFFFAA00);
    }

}
