/*
 * Draws three views of a RailPerformance.Report on a PanelSurface and builds its short text
 * labels. Both headway drawings give each gap a width equal to its share of the summed gaps. Each
 * gap's ratio to meanHeadway chooses its colour. timeSplit stacks the four state shares into one
 * bar with a legend. gradeChip, gradeColor, spread and excessLine map the grade, cv and excessWait
 * to short strings and colours.
 */
package com.alsator.train.map;

import com.alsator.statsmk3.ui.PanelSurface;
import com.alsator.statsmk3.ui.Rect;
import com.alsator.statsmk3.ui.Shapes;
import com.alsator.statsmk3.ui.Tokens;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Pictures of the reading "how evenly does this line run".
 *
 * <p>Three pictures: the headway bar (every gap one segment, long ones orange, the
 * mean as a measure), the headway strip (the same gaps as a thin line), and the time split
 * (moving · at a platform · held · faulted).
 */
@OnlyIn(Dist.CLIENT)
public final class RailPerformanceArt {

    private RailPerformanceArt() {
    }

    /**
     * The headway bar, large: one segment per gap, long ones in orange, short ones dim.
     * Every passing is a tick on the bar.
     */
    public static void headways(PanelSurface s, Rect r, RailPerformance.Report rep,
                                int departColor, float scale) {
        if (r.isEmpty() || rep == null) return;
        s.card(r, 3f, -16119026, -14407374);

        float[] gaps = rep.headways();
        // With no gaps, a placeholder text is shown instead of an empty bar.
        if (gaps.length == 0) {
            s.textCenterV("Waiting for a train to come round", r.centerX(), r.centerY(),
                    -10524813, scale);
            return;
        }
        float sum = 0f;
        for (float g : gaps) sum += g;
        // A zero sum would make every width a division by zero, so nothing more is drawn.
        if (sum <= 0f) return;
        float mean = rep.meanHeadway();

        Rect bar = r.inset(6f, 5f, 6f, 14f);   // bottom stays free for the mean and worst-gap labels
        if (bar.isEmpty()) return;
        float x = bar.x;
        for (int i = 0; i < gaps.length; i++) {
            // Example: gaps 60, 120 and 60 take a quarter, a half and a quarter of the bar, and
            // together fill it exactly.
            float w = bar.w * (gaps[i] / sum);
            // At or above 1.6 and 1.25 times the mean, a gap counts as long; at or below 0.5 it
            // counts as short. Long and short segments are drawn more opaque than ordinary ones. A
            // mean of zero treats every gap as ordinary.
            float ratio = mean <= 0f ? 1f : gaps[i] / mean;
            int color = ratio >= 1.6f ? -42425
                    : ratio >= 1.25f ? -278748
                    : ratio <= 0.5f ? Tokens.alpha(-10524813, 0.85f)
                    : -13315175;
            Shapes.rect(s, x + 0.5f, bar.y, Math.max(0.5f, w - 1f), bar.h,
                    Tokens.alpha(color, ratio >= 1.25f || ratio <= 0.5f ? 0.34f : 0.2f));
            x += w;
        }

        // the mean as a measure along the bottom of the bar
        if (mean > 0f) {
            // The measure's length is mean/sum of the bar width, capped at the full width. Four
            // gaps summing 400 with mean 100 give a quarter of the bar.
            float mw = Math.min(bar.w, bar.w * (mean / sum));
            float y = r.bottom() - 7f;
            int measure = Tokens.alpha(-6774611, 0.85f);
            Shapes.rect(s, bar.x, y, mw, 1f, measure);
            Shapes.rect(s, bar.x, y - 2.5f, 1f, 6f, measure);
            Shapes.rect(s, bar.x + mw - 1f, y - 2.5f, 1f, 6f, measure);
            s.text("mean " + RailPerformance.clock(mean), bar.x + mw + 6f, r.bottom() - 11f,
                    Tokens.alpha(-10524813, 0.9f), scale);
        }

        // a tick at every passing
        float sx = bar.x;
        // Ticks sit at the running sum of the widths, so n gaps give n+1 ticks, one per counted
        // crossing.
        tick(s, bar, sx, departColor);
        for (float g : gaps) {
            sx += bar.w * (g / sum);
            tick(s, bar, sx, departColor);
        }
        String worst = "worst gap " + RailPerformance.clock(rep.worstHeadway());
        // The same 1.6 times mean test as the segments decides the label's highlight colour.
        s.textRight(worst, r.right() - 4f, r.bottom() - 11f,
                rep.worstHeadway() > mean * 1.6f ? -42425 : Tokens.alpha(-10524813, 0.9f), scale);
    }

    private static void tick(PanelSurface s, Rect bar, float x, int color) {
        // The clamp keeps the last tick, which falls exactly on the right edge, inside the bar.
        x = Math.min(bar.right() - 1f, Math.max(bar.x, x));
        Shapes.rect(s, x - 0.6f, bar.y, 1.2f, bar.h, Tokens.alpha(color, 0.95f));
        Shapes.circle(s, x, bar.y + 2f, 1.6f, color);
    }

    /** The headway strip: segments, a hairline instead of the labels. */
    public static void headwayStrip(PanelSurface s, Rect r, RailPerformance.Report rep, int departColor) {
        // Unlike headways, an empty report draws nothing here rather than a placeholder.
        if (r.isEmpty() || rep == null || rep.headways().length == 0) return;
        float[] gaps = rep.headways();
        float sum = 0f;
        for (float g : gaps) sum += g;
        if (sum <= 0f) return;
        float mean = rep.meanHeadway();
        float x = r.x;
        for (float g : gaps) {
            float w = r.w * (g / sum);
            float ratio = mean <= 0f ? 1f : g / mean;
            int color = ratio >= 1.6f ? -42425 : ratio >= 1.25f ? -278748 : -10524813;
            // Each gap is a hairline shortened by 1.2 pixels so neighbours stay visibly apart. Its
            // start is marked by a vertical line in departColor.
            Shapes.rect(s, x, r.centerY() - 0.6f, Math.max(0.5f, w - 1.2f), 1.2f, Tokens.alpha(color, 0.8f));
            Shapes.rect(s, x, r.y + 1f, 1f, r.h - 2f, Tokens.alpha(departColor, 0.9f));
            x += w;
        }
        // A closing mark after the last gap, clamped to stay within r.
        Shapes.rect(s, Math.min(r.right() - 1f, x), r.y + 1f, 1f, r.h - 2f, Tokens.alpha(departColor, 0.9f));
    }

    /**
     * The time split: one bar of the sample states, a legend beneath it when there is room.
     */
    public static void timeSplit(PanelSurface s, Rect r, RailPerformance.Report rep, float scale) {
        if (r.isEmpty() || rep == null) return;
        Rect bar = r.top(Math.min(10f, r.h));
        float[] parts = {rep.movingShare(), rep.dwellShare(), rep.heldShare(), rep.faultShare()};
        int[] colors = {-13315175, -6774611, -278748, -42425};
        String[] names = {"moving", "at a platform", "held", "faulted"};
        float x = bar.x;
        for (int i = 0; i < parts.length; i++) {
            float w = bar.w * parts[i];
            // A share narrower than 0.4 pixels is skipped without advancing x, so the remaining
            // segments stay contiguous.
            if (w <= 0.4f) continue;
            Shapes.rect(s, x, bar.y, w, bar.h, Tokens.alpha(colors[i], 0.75f));
            x += w;
        }
        Shapes.roundedRectOutline(s, bar, 2f, 1f, -14407374);
        // The legend needs at least 24 pixels of height; below that only the bar is drawn.
        if (r.h < 24f) return;
        float lx = r.x;
        float ly = bar.bottom() + 5f;
        for (int i = 0; i < parts.length; i++) {
            if (parts[i] < 0.02f) continue;
            String label = Math.round(parts[i] * 100f) + "% " + names[i];
            float need = s.textWidth(label, scale) + 12f;
            // The legend stops at the first entry that does not fit, so later states are left out
            // even if they are shorter.
            if (lx + need > r.right()) break;
            Shapes.circle(s, lx + 3f, ly + 4f, 2.4f, colors[i]);
            s.text(label, lx + 9f, ly, -10524813, scale);
            lx += need;
        }
    }

    /**
     * The small grade chip ("even", "uneven", "convoy" or "no data") in the grade's colour.
     * Returns the chip's width.
     */
    public static float gradeChip(PanelSurface s, float x, float cy, RailPerformance.Report rep, float scale) {
        // rep is not null-checked here, so callers must pass a report.
        String text = switch (rep.grade()) {
            case REGULAR -> "even";
            case UNEVEN -> "uneven";
            case BUNCHED -> "convoy";
            default -> "no data";
        };
        int color = gradeColor(rep.grade());
        float w = s.textWidth(text, scale) + 12f;
        // The chip is 14 pixels tall and centred on cy. Its width is returned so a caller can
        // place the next item after it.
        Rect chip = new Rect(x, cy - 7f, w, 14f);
        s.card(chip, 7f, Tokens.alpha(color, 0.14f), Tokens.alpha(color, 0.45f));
        s.textCenterV(text, chip.centerX(), chip.centerY(), color, scale);
        return w;
    }

    /** The colour of a grade. */
    public static int gradeColor(RailPerformance.Grade grade) {
        // These are the same colours headways uses for ordinary gaps, gaps at 1.25 times the mean
        // and gaps at 1.6 times the mean.
        return switch (grade) {
            case REGULAR -> -13315175;
            case UNEVEN -> -278748;
            case BUNCHED -> -42425;
            default -> -10524813;
        };
    }

    /** One line about the spread of the gaps. */
    public static String spread(RailPerformance.Report rep) {
        if (!rep.measured()) return "";
        // Example: a cv of 0.333 gives "gaps vary by 33%".
        return "gaps vary by " + Math.round(rep.cv() * 100f) + "%";
    }

    /** The extra wait uneven gaps add for a passenger. */
    public static String excessLine(RailPerformance.Report rep) {
        // An excess under one second counts as none.
        if (!rep.measured() || rep.excessWait() < 1f) return "no time lost to uneven gaps";
        return RailPerformance.clock(rep.excessWait()) + " added to the average wait";
    }
}
