/*
 * Draws the "NEXT" card: a header, then either a reason why no forecast exists or a headline,
 * followed by a bar covering the next 12000 ticks. On the bar, each forecast band is placed
 * relative to the time elapsed since the last sync, with a "now" marker at the left and labels
 * every three hours. headline picks between a duration ("Clear for 1 day") and a countdown ("Rain
 * in 2h 30m"). formatTicks is shared with DayStrip for its day-0 countdown.
 */
package com.alsator.gui.weather;

import com.alsator.gui.weather.WeatherTheme.Palette;
import com.alsator.weather.Condition;
import com.alsator.weather.Forecast;
import com.alsator.weather.WeatherSnapshot;

import net.minecraft.client.gui.GuiGraphics;

/**
 * The "NEXT" card: a headline for the next weather change and a 12-hour bar
 * beneath it. Certain bands are drawn solid; uncertain ones fade out.
 *
 * <p>The headline is durational only when the next change is more than half a
 * day away and lies inside the certain part of the forecast; otherwise it
 * gives a countdown.
 */
public final class NextStrip {

    private static final int BAR_H = 12;

    private NextStrip() {}

    public static void render(GuiGraphics g, int x, int y, int w, int h, WeatherContext ctx) {
        Palette p = ctx.palette();
        WeatherTheme.text(g, ctx.font(), "NEXT", x, y, 1.0f,
                WeatherTheme.alpha(p.inkDim(), 0.9f));

        Forecast f = ctx.forecast();
        // Without bands, neither the bar nor the headline is drawn, only the reason text.
        if (f.bands().isEmpty()) {
            // No bands: explain why instead.
            WeatherTheme.text(g, ctx.font(), noForecastReason(ctx), x + 34, y, 1.0f, p.inkDim());
            return;
        }

        WeatherTheme.text(g, ctx.font(), headline(ctx), x + 34, y, 1.0f, p.ink());

        int barY = y + 13;
        WeatherTheme.pill(g, x, barY, w, BAR_H, WeatherTheme.alpha(p.ink(), 0.1f));

        // Band ticks are on the same scale as the elapsed time, so subtracting it slides bands
        // left as time passes without a new forecast.
        float elapsed = ctx.elapsedSinceSync();
        for (Forecast.Band b : f.bands()) {
            drawBand(g, x, barY, w, b, elapsed, p);
        }

        // "now" marker
        g.fill(x, barY - 2, x + 1, barY + BAR_H + 2, p.accent());

        hourTicks(g, x, barY + BAR_H + 2, w, ctx, p);
    }

    private static void drawBand(GuiGraphics g, int x, int y, int w, Forecast.Band b,
                                 float now, Palette p) {
        // The bar spans 12000 ticks (12 game hours).
        float t0 = (b.startTick() - now) / 12000.0f;
        // For example, with now=0, a band from 3000 to 15000 gives t0=0.25 and t1=1.25 (clamped to
        // 1). On a 200 px bar, that draws from x+50 to x+200.
        float t1 = (b.endTick() - now) / 12000.0f;
        int left = Math.round(x + w * Math.max(0f, Math.min(1f, t0)));
        int right = Math.round(x + w * Math.max(0f, Math.min(1f, t1)));
        // Bands that have already ended, or start beyond 12 hours, clamp to the same edge and are
        // skipped here.
        if (right - left < 1) return;

        // Any condition other than CLEAR uses the accent colour.
        boolean wet = b.condition() != Condition.CLEAR;
        int fill = wet ? p.accent() : WeatherTheme.alpha(p.inkDim(), 0.55f);

        if (b.certain()) {
            // The guarantee is real, draw it solid
            g.fill(left, y, right, y + BAR_H, fill);
        } else {
            // Uncertain: a horizontal alpha gradient, so the band visibly is not a promise.
            for (int px = left; px < right; px++) {
                // Alpha falls linearly from 0.65 at the band's left edge towards 0 at its right
                // edge.
                float a = 0.65f * (1f - (px - left) / (float) Math.max(1, right - left));
                g.fill(px, y, px + 1, y + BAR_H, WeatherTheme.alpha(fill, a));
            }
        }
    }

    private static void hourTicks(GuiGraphics g, int x, int y, int w, WeatherContext ctx, Palette p) {
        // Five ticks at 0, 3, 6, 9 and 12 hours. On a 200 px bar, they sit at 0, 50, 100, 150 and
        // 200.
        for (int hours = 0; hours <= 12; hours += 3) {
            int px = Math.round(x + w * (hours / 12.0f));
            g.fill(px, y, px + 1, y + 2, WeatherTheme.alpha(p.inkDim(), 0.5f));
            String label = hours == 0 ? "now" : "+" + hours + "h";
            // Anchor the final tick to the end so "+12h" is not clipped by the card
            float lx = hours == 12 ? px - WeatherTheme.textW(ctx.font(), label, 0.75f) : px + 2;
            WeatherTheme.text(g, ctx.font(), label, lx, y + 3, 0.75f,
                    WeatherTheme.alpha(p.inkDim(), 0.75f));
        }
    }

    /**
     * The headline text shown next to "NEXT".
     */
    public static String headline(WeatherContext ctx) {
        Forecast f = ctx.forecast();
        int nextChange = ctx.ticksToNextChange();
        // NONE does not count as raining, so it gets the clear wording.
        boolean raining = ctx.panel().condition() != Condition.CLEAR
                && ctx.panel().condition() != Condition.NONE;

        if (nextChange < 0) return "Weather cycle is off";

        // For example, a change 30000 ticks away with certainty up to 40000 gives "Clear for 1
        // day". If certainty ends at 20000, it gives "Rain in 30h 00m" instead.
        boolean durational = nextChange > 12000
                && f.certainUntilTicks() >= nextChange;
        if (durational) {
            return (raining ? "Wet for " : "Clear for ") + spell(nextChange);
        }
        return (raining ? "Clearing in " : "Rain in ") + formatTicks(nextChange);
    }

    /** Say exactly what we know rather than inventing a number. */
    private static String noForecastReason(WeatherContext ctx) {
        WeatherSnapshot snap = ctx.panel().snapshot();
        // Checked in order: no snapshot yet, then no sky light; anything else is reported as the
        // cycle being off.
        if (snap == null) return "Taking a reading";
        if (!snap.hasSkyLight()) return "No sky here";
        return "Weather cycle is off";
    }

    private static String spell(int ticks) {
        // Whole days only. Durations under 24000 ticks fall back to hours and minutes, so 20000
        // ticks reads "20h 00m".
        int days = ticks / 24000;
        if (days >= 1) return days + (days == 1 ? " day" : " days");
        return formatTicks(ticks);
    }

    /** Formats a tick count as game hours and minutes (1000 ticks per game hour). */
    public static String formatTicks(int ticks) {
        if (ticks < 0) return "--";
        // Divides by 1000/60 ticks per game minute. For example, 2500 ticks is 150 minutes, or "2h
        // 30m", and 500 ticks is "30m".
        int minutes = (int) (ticks / 16.666_666_666_666_668);
        if (minutes >= 60) return (minutes / 60) + "h " + String.format("%02dm", minutes % 60);
        if (minutes >= 1)  return minutes + "m";
        // Under one game minute, this shows ticks/20 seconds with a floor of 1, so 10 ticks reads
        // "1s".
        return Math.max(1, ticks / 20) + "s";
    }
}
