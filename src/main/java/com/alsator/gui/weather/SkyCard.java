/*
 * Draws the weather panel's main card in back-to-front layers: a sky gradient, stars, the sun or
 * moon, drifting clouds and falling rain or snow, then a temperature curve band along the bottom,
 * a vertical time marker, the large temperature readout and a condition icon. Horizontal position
 * always means time of day via the snapshot's day fraction, so the body, the curve's past and
 * future colouring, the recorded points and the marker all line up. Everything is read from the
 * passed WeatherContext each frame, and motion is derived from the clock value t, so nothing is
 * stored between frames.
 */
package com.alsator.gui.weather;

import com.alsator.client.AnimationClock;
import com.alsator.gui.UiFx;
import com.alsator.weather.ClimateModel;
import com.alsator.weather.Condition;
import com.alsator.weather.Forecast;
import com.alsator.weather.WeatherSnapshot;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/**
 * The hero card of the SKY tab. Sky -&gt; horizon band -&gt; readout -&gt; glyph.
 *
 * <p><b>The time axis.</b> Left is midnight, right is the next midnight; noon sits dead centre.
 * The celestial body travels along a cosine arc, lowest at midnight and highest at noon. The
 * {@code NOW} hairline marks where you are in the day.
 *
 * <p><b>The horizon band</b> is the day's temperature curve drawn along the bottom of the sky,
 * sampled from the snapshot's climate model, with recorded history plotted over it and the high
 * and low labelled in place.
 *
 * <p><b>Precipitation</b> is drawn only while the condition is rain, storm or snow; the drop count
 * scales with the animated rain level.
 */
public final class SkyCard {

    /**
     * One strip holding six 64px frames side by side; blitGlyph picks a frame by Condition
     * ordinal.
     */
    private static final ResourceLocation GLYPHS = ResourceLocation.fromNamespaceAndPath(
            "create_stats", "textures/block/weather_glyphs.png");
    private static final int GLYPH_COUNT = 6;
    private static final int GLYPH_PX = 64;

    /**
     * Climate-model evaluations per frame for the horizon curve; pixel columns between them are
     * linearly interpolated by sample.
     */
    private static final int CURVE_SAMPLES = 46;
    private static final int STARS = 44;
    private static final int CLOUDS = 5;

    private static final int HERO_TALL = 27;

    private SkyCard() {}

    /**
     * Clips every layer to the card so clouds and drops crossing the edges are cut off; the clip
     * is released before the outline is drawn.
     */
    public static void render(GuiGraphics g, int x, int y, int w, int h, WeatherContext ctx) {
        WeatherTheme.Palette p = ctx.palette();
        WeatherSnapshot s = ctx.panel().snapshot();

        g.enableScissor(x, y, x + w, y + h);
        g.fillGradient(x, y, x + w, y + h, p.skyTop(), p.skyBottom());

        // A null snapshot means no reading has arrived yet, while NONE means the dimension has no
        // weather; both paint the gradient first and then return before any sky layer.
        if (s == null || s.condition() == Condition.NONE) {
            g.disableScissor();
            WeatherTheme.outline(g, x, y, w, h, WeatherTheme.alpha(p.ink(), 0.12f));
            WeatherTheme.text(g, ctx.font(),
                    s == null ? "Taking a reading" : "No sky here.",
                    x + 10, y + h / 2 - 12, 1.5f, p.ink());
            if (s != null) {
                WeatherTheme.text(g, ctx.font(),
                        "This dimension has no weather to report.",
                        x + 10, y + h / 2 + 6, 1.0f, p.inkDim());
            }
            return;
        }

        float frac = s.dayFraction();
        // The bottom 26 pixels are the horizon band, and every sky layer treats horizonY as its
        // floor.
        int horizonY = y + h - 26;
        Level level = ctx.panel().getLevel();
        // Without a level the clock stays at 0, which freezes twinkle, cloud drift and
        // precipitation in place.
        float t = level == null ? 0f : AnimationClock.wrapped(level, ctx.partialTick());

        // Call order is paint order: clouds cover the sun or moon, precipitation falls over
        // clouds, and the band then covers anything that reached the bottom.
        stars(g, x, y, w, horizonY, ctx.nightness(), t);
        celestialBody(g, x, y, w, horizonY, frac, ctx, p);
        clouds(g, x, y, w, horizonY, ctx, t, p);
        precipitation(g, x, y, w, horizonY, ctx, t, p);

        horizon(g, x, horizonY, w, 26, ctx, p);

        // Hairline, readout and glyph come after the band so they stay on top of the curve.
        nowHairline(g, x, y, w, h, frac, p);
        readout(g, x, y, h, ctx, p);
        glyph(g, x, y, w, ctx, p);

        g.disableScissor();
        WeatherTheme.outline(g, x, y, w, h, WeatherTheme.alpha(p.ink(), 0.12f));
    }

    // ---- the time axis -----------------------------------------------

    /** Where sun/moon/NOW stand for a day fraction. Midnight is both edges. */
    private static float timeToX(int x, int w, float frac) {
        // Linear mapping: frac 0.25 on a 200px card lands 50px in.
        return x + w * frac;
    }

    private static void stars(GuiGraphics g, int x, int y, int w, int horizonY, float nightness, float t) {
        // Below 0.05 nightness the stars would be nearly invisible, so the loop is skipped.
        if (nightness <= 0.05f) return;
        int span = horizonY - y;
        for (int i = 0; i < STARS; i++) {
            // Pseudo-random but stable per star: no RNG state lives in a render pass.
            float sx = (i * 89.7f) % 1f;
            // Fractional parts of multiples give a fixed scatter; star 1 sits about 0.7 across and
            // 0.3 down, and the 0.8 factor keeps stars in the upper part of the sky.
            float sy = (i * 43.3f) % 1f;
            // Twinkle is slow and per-star.
            float twinkle = 0.55f + 0.45f * UiFx.pulse01(t * 0.04f + i * 7.3f, 1f);
            // Each star is one pixel whose alpha scales with nightness, so stars fade in at dusk;
            // the i * 7.3 phase offset keeps them from twinkling in step.
            g.fill(Math.round(x + sx * w), Math.round(y + sy * span * 0.8f),
                    Math.round(x + sx * w) + 1, Math.round(y + sy * span * 0.8f) + 1,
                    WeatherTheme.alpha(0xFFFFFFFF, nightness * twinkle * 0.9f));
        }
    }

    private static void celestialBody(GuiGraphics g, int x, int y, int w, int horizonY, float frac,
                                      WeatherContext ctx, WeatherTheme.Palette p) {
        float bx = timeToX(x, w, frac);
        // A cosine arc: lowest at midnight, overhead at noon.
        float arc = -(float) Math.cos(frac * Math.PI * 2.0);   // -1 midnight, +1 noon
        int span = horizonY - y;
        // With a 100px sky: at noon (arc +1) the body sits 72px above the horizon, at frac 0.25
        // (arc 0) 10px above, and at midnight 52px below, where the band and clip hide it.
        float bodyY = horizonY - arc * span * 0.62f - span * 0.10f;

        // Full cloudiness leaves veil at 0.25, so the body never vanishes entirely.
        float veil = 1f - ctx.anim().cloudiness() * 0.75f;     // a clouded sky dims the body
        // The moon takes over once nightness passes 0.5; otherwise the sun is drawn.
        if (ctx.nightness() > 0.5f) {
            // Moon: a disc, with a shadow disc offset over it for the current phase.
            WeatherTheme.disc(g, bx, bodyY, 8f, WeatherTheme.alpha(0xFFE8EEF8, veil));
            int phase = moonPhase(ctx);                        // 0 full .. 4 new
            // Phase 4 leaves the shadow exactly on the moon; phase 2 shifts it 8.4px left, about
            // one radius, leaving roughly half lit. The shadow is sky-top coloured so it reads as
            // missing moon.
            float shadowDx = (phase - 4) * 4.2f;
            // Phase 0 draws no shadow, giving a full disc.
            if (phase != 0) {
                WeatherTheme.disc(g, bx + shadowDx, bodyY, 8f,
                        WeatherTheme.alpha(p.skyTop(), veil));
            }
        } else {
            // Sun: a faint 13px halo at 22% alpha under an 8px core.
            WeatherTheme.disc(g, bx, bodyY, 13f, WeatherTheme.alpha(p.accent(), 0.22f * veil));
            WeatherTheme.disc(g, bx, bodyY, 8f, WeatherTheme.alpha(p.accent(), veil));
        }
    }

    private static int moonPhase(WeatherContext ctx) {
        Level level = ctx.panel().getLevel();
        if (level == null) return 0;
        // Phase comes from the dimension type for the current day time.
        return level.dimensionType().moonPhase(level.getDayTime());
    }

    private static void clouds(GuiGraphics g, int x, int y, int w, int horizonY,
                               WeatherContext ctx, float t, WeatherTheme.Palette p) {
        float cloudiness = ctx.anim().cloudiness();
        if (cloudiness <= 0.02f) return;
        int span = horizonY - y;
        // Cloud colour is white pulled 35% toward the sky top; opacity follows cloudiness but is
        // capped at 0.92.
        int fill = WeatherTheme.alpha(UiFx.lerpColor(0xFFFFFFFF, p.skyTop(), 0.35f),
                Math.min(0.92f, cloudiness * 0.95f));
        for (int i = 0; i < CLOUDS; i++) {
            float seed = (i * 61.7f) % 1f;
            // Each cloud travels from 40px left of the card to 40px right and then wraps; its
            // discs reach at most about 1.7r (roughly 20px at r = 12), so it is fully off-card
            // when it jumps.
            float wrap = w + 80f;
            float cx = x - 40f + ((t * 0.055f + seed * wrap) % wrap);
            // Clouds sit between 14% and 56% of the sky height, with radius r between 7 and 12.
            float cy = y + span * (0.14f + 0.42f * ((i * 29.1f) % 1f));
            float r = 7f + 5f * ((i * 17.9f) % 1f);
            // A cloud is a few overlapping discs, never a sprite.
            WeatherTheme.disc(g, cx - r * 0.9f, cy + r * 0.25f, r * 0.75f, fill);
            WeatherTheme.disc(g, cx, cy, r, fill);
            WeatherTheme.disc(g, cx + r * 1.0f, cy + r * 0.3f, r * 0.68f, fill);
        }
    }

    /**
     * Drop count from the animated rain level. Every falling pixel's alpha is a pure function of
     * its height: drops fade in at the top and fade out a little short of the horizon.
     */
    private static void precipitation(GuiGraphics g, int x, int y, int w, int horizonY,
                                      WeatherContext ctx, float t, WeatherTheme.Palette p) {
        // Precipitation follows the panel's condition rather than reading the snapshot directly.
        Condition condition = ctx.panel().condition();
        if (condition != Condition.RAIN && condition != Condition.STORM
                && condition != Condition.SNOW) {
            return;
        }
        // A rain level of 0.5 gives 29 drops; the full level gives 58.
        int drops = Math.round(58f * ctx.anim().rainLevel());
        if (drops <= 0) return;
        boolean snow = condition == Condition.SNOW;
        int span = horizonY - y;
        float fall = snow ? 0.35f : 2.1f;                      // fall speed
        int color = snow ? WeatherTheme.alpha(0xFFFFFFFF, 0.9f)
                : WeatherTheme.alpha(UiFx.lerpColor(p.ink(), 0xFFFFFFFF, 0.35f), 0.34f);
        for (int i = 0; i < drops; i++) {
            float seed = (i * 31.7f) % 1f;
            // Snow sways up to 5px sideways; adding w before % keeps the result non-negative,
            // since Java's % keeps the sign of the dividend.
            float px = x + ((seed * w + (snow ? (float) Math.sin(t * 0.02f + i) * 5f : 0f) + w) % w);
            // Progress runs 0..1 down the sky and wraps, with the seed spreading drops so they do
            // not fall in rows.
            float progress = ((t * fall + seed * span) % span) / span;
            float py = y + progress * span;
            // Fade-in over the top 10% and fade-out over the last 20%: progress 0.05 and 0.9 both
            // give alpha 0.5.
            float alpha = Math.min(UiFx.clamp01(progress / 0.10f),
                    UiFx.clamp01((1f - progress) / 0.20f));
            int c = WeatherTheme.alpha(color, alpha);
            // Snow is a 2x2 flake; rain is a 1x5 streak.
            if (snow) {
                g.fill(Math.round(px), Math.round(py), Math.round(px) + 2, Math.round(py) + 2, c);
            } else {
                g.fill(Math.round(px), Math.round(py), Math.round(px) + 1, Math.round(py) + 5, c);
            }
        }
    }

    // ---- the horizon band --------------------------------------------

    private static void horizon(GuiGraphics g, int x, int y, int w, int h,
                                WeatherContext ctx, WeatherTheme.Palette p) {
        WeatherSnapshot s = ctx.panel().snapshot();
        if (s == null) return;
        // Wetness is computed once and passed to every temperature sample.
        float wetness = ClimateModel.wetnessOf(s.sim());

        // Sample the day's temperature curve from the snapshot and find its range.
        float lo = Float.POSITIVE_INFINITY;
        float hi = Float.NEGATIVE_INFINITY;
        float[] temps = new float[CURVE_SAMPLES];
        for (int i = 0; i < CURVE_SAMPLES; i++) {
            // i / 45 spans 0 to 1 inclusive, so the first and last samples are the two midnights.
            temps[i] = ClimateModel.temperatureAt(s, i / (float) (CURVE_SAMPLES - 1), wetness);
            lo = Math.min(lo, temps[i]);
            hi = Math.max(hi, temps[i]);
        }
        // A 10-degree swing gets 1.5 degrees of padding each side; a flat curve still gets 1,
        // which also keeps hi - lo above zero for the divisions below.
        float padding = Math.max(1f, (hi - lo) * 0.15f);
        lo -= padding;
        hi += padding;

        float nowX = timeToX(x, w, s.dayFraction());
        int rise = WeatherTheme.alpha(p.accent(), 0.18f);
        int line = WeatherTheme.alpha(p.accent(), 0.55f);

        // One column per pixel: a fill under the curve, then a 1px line joining each column to
        // the previous one.
        int[] py = new int[Math.max(1, w)];
        // py holds the curve's screen y per pixel column; Math.max(1, w) keeps the array
        // non-empty.
        for (int px = 0; px < py.length; px++) {
            // A one-column band would divide 0 by 0, so it samples the start instead.
            float cf = py.length == 1 ? 0f : px / (float) (py.length - 1);
            float value = sample(temps, cf);
            // With h = 26, the padded low maps to y + 23 and the padded high to y + 3.
            py[px] = Math.round(y + h - 3 - ((value - lo) / (hi - lo)) * (h - 6));
        }
        for (int px = 0; px < py.length; px++) {
            // The translucent fill runs from the curve down to the band's bottom.
            g.fill(x + px, py[px], x + px + 1, y + h, rise);
            // The line spans from the previous column's y to this one's, so steep slopes leave no
            // gaps; columns at or left of now use full accent, later ones the dimmer line.
            g.fill(x + px, px == 0 ? py[px] : Math.min(py[px - 1], py[px]),
                    x + px + 1, (px == 0 ? py[px] : Math.max(py[px - 1], py[px])) + 1,
                    x + px <= nowX ? p.accent() : line);
        }

        // Recorded points and high and low markers are drawn after the curve so they sit on top of
        // it.
        recorded(g, x, y, w, h, lo, hi, ctx, p);
        marker(g, x, y, w, h, temps, lo, hi, true, ctx, p);
        marker(g, x, y, w, h, temps, lo, hi, false, ctx, p);
    }

    /**
     * Linear interpolation between neighbouring samples; needs at least two. cf 0.5 gives pos
     * 22.5, blending temps[22] and temps[23] equally, while cf 1 clamps i to 44 and returns
     * temps[45].
     */
    private static float sample(float[] temps, float cf) {
        float pos = UiFx.clamp01(cf) * (temps.length - 1);
        int i = Math.min(temps.length - 2, (int) pos);
        return UiFx.lerp(temps[i], temps[i + 1], pos - i);
    }

    /** Plots the recorded history samples taken since the start of the current day. */
    private static void recorded(GuiGraphics g, int x, int y, int w, int h, float lo, float hi,
                                 WeatherContext ctx, WeatherTheme.Palette p) {
        // History values are tenths of a degree, oldest first, with the last entry the newest.
        int[] tenths = ctx.panel().historyTemperatureTenths();
        WeatherSnapshot s = ctx.panel().snapshot();
        // Fewer than two history entries are not plotted.
        if (tenths.length < 2 || s == null) return;
        long dayTime = s.dayTime();
        int step = 200;                                        // ticks per history slot
        // nowTick is the ticks since midnight, with the same +6000 offset; slots further back
        // than this are skipped.
        int nowTick = (int) ((dayTime + 6000L) % 24000L);
        for (int i = 0; i < tenths.length; i++) {
            // Slot i is (len-1-i)*200 ticks ago and counts back from now.
            int ticksAgo = (tenths.length - 1 - i) * step;
            if (ticksAgo > nowTick) continue;                  // before the start of today
            // Same +6000 offset the day fraction implies: at dayTime 30000, a slot 600 ticks ago
            // gives (35400 % 24000) / 24000 = 0.475.
            float f = ((dayTime - ticksAgo + 6000L) % 24000L) / 24000f;
            int cx = Math.round(x + w * f);
            // A stored 215 reads as 21.5 degrees.
            float value = tenths[i] / 10f;
            // Uses the curve's own lo and hi mapping, so points overlay the model line directly.
            int cy = Math.round(y + h - 3 - ((value - lo) / (hi - lo)) * (h - 6));
            g.fill(cx, cy, cx + 1, cy + 2, p.accent());
        }
    }

    private static void marker(GuiGraphics g, int x, int y, int w, int h, float[] temps,
                               float lo, float hi, boolean high, WeatherContext ctx, WeatherTheme.Palette p) {
        int best = 0;
        // The strict comparison keeps the earliest sample when several tie.
        for (int i = 1; i < temps.length; i++) {
            if (high ? temps[i] > temps[best] : temps[i] < temps[best]) best = i;
        }
        int cx = Math.round(x + w * (best / (float) (temps.length - 1)));
        int cy = Math.round(y + h - 3 - ((temps[best] - lo) / (hi - lo)) * (h - 6));
        // A 2x2 dot marks the extremum.
        g.fill(cx - 1, cy - 1, cx + 1, cy + 1, p.ink());
        String label = Math.round(ctx.toDisplayUnits(temps[best])) + "\u00b0";
        // High labels go 9px above the dot and low labels 3px below; a label that would leave the
        // band flips to the other side, then is clamped inside it anyway.
        int ly = high ? cy - 9 : cy + 3;
        if (ly < y + 1) ly = cy + 3;
        else if (ly > y + h - 8) ly = cy - 9;
        ly = Math.max(y + 1, Math.min(ly, y + h - 8));
        float lw = WeatherTheme.textW(ctx.font(), label, 0.75f);
        // Centred on the dot but clamped so the text stays within the card's width.
        float lx = Math.max(x + 1, Math.min(cx - lw / 2f, x + w - lw - 1));
        WeatherTheme.text(g, ctx.font(), label, lx, ly, 0.75f, WeatherTheme.alpha(p.ink(), 0.75f));
    }

    private static void nowHairline(GuiGraphics g, int x, int y, int w, int h, float frac,
                                    WeatherTheme.Palette p) {
        // Rounded to a whole pixel so the 1px hairline stays sharp.
        int nx = Math.round(timeToX(x, w, frac));
        int a = WeatherTheme.alpha(p.ink(), 0.35f);
        g.fill(nx, y, nx + 1, y + h, a);
    }

    // ---- readout + glyph ---------------------------------------------

    private static void readout(GuiGraphics g, int x, int y, int h,
                                WeatherContext ctx, WeatherTheme.Palette p) {
        int left = x + 10;
        // The readout's large number starts 34px below the card's top.
        int baseY = y + 34;
        float roll = ctx.anim().digitRoll();
        String number = Math.round(ctx.temperature()) + "\u00b0";
        // Width of the new number at 3x scale sets where the unit and condition word go.
        int measured = Math.round(WeatherTheme.textW(ctx.font(), number, 3f));

        // A roll below 1 means the whole-degree value changed recently and is still animating.
        if (roll < 1f) {
            // Digit-roll: the old number slides up and fades out while the new one rolls in below.
            int offset = Math.round(UiFx.easeOut(roll) * HERO_TALL);
            String prev = ctx.anim().previousWholeTemperature() + "\u00b0";
            // The window hides both numbers outside one line's height; it nests inside the card's
            // clip, and disabling it returns to that clip.
            g.enableScissor(left, baseY - 1, left + measured + 8, baseY + HERO_TALL);
            WeatherTheme.text(g, ctx.font(), prev, left, baseY - offset, 3f,
                    WeatherTheme.alpha(p.ink(), 1f - roll));
            WeatherTheme.text(g, ctx.font(), number, left, baseY + HERO_TALL - offset, 3f,
                    WeatherTheme.alpha(p.ink(), roll));
            g.disableScissor();
        } else {
            WeatherTheme.text(g, ctx.font(), number, left, baseY, 3f, p.ink());
        }
        // The unit sits 3px after the number at half its scale.
        WeatherTheme.text(g, ctx.font(), ctx.unit(), left + measured + 3, baseY + 4, 1.5f,
                WeatherTheme.alpha(p.ink(), 0.6f));
        WeatherTheme.text(g, ctx.font(), conditionWord(ctx.panel().condition()),
                left + measured + 16, baseY + 12, 1.5f, p.ink());

        String caption = caption(ctx);
        // The caption sits 10px above the horizon band.
        WeatherTheme.text(g, ctx.font(), caption, left,
                y + h - 26 - 10, 0.75f, WeatherTheme.alpha(p.ink(), 0.85f));
    }

    private static String caption(WeatherContext ctx) {
        List<Forecast.DayCell> cells = ctx.forecast().days();
        StringBuilder sb = new StringBuilder();
        // With no forecast cells the high and low are left out, leaving only humidity, for example
        // "humidity 64%".
        if (!cells.isEmpty()) {
            sb.append("high ")
                    .append(Math.round(ctx.toDisplayUnits(cells.get(0).highC())))
                    .append("  low ")
                    .append(Math.round(ctx.toDisplayUnits(cells.get(0).lowC())))
                    .append("  ");
        }
        sb.append("humidity ").append(Math.round(ctx.anim().humidity())).append('%');
        return sb.toString();
    }

    private static String conditionWord(Condition condition) {
        // An exhaustive switch with no default, so adding a Condition constant fails to compile
        // until it gets a word here.
        return switch (condition) {
            case CLEAR -> "clear";
            case RAIN -> "rain";
            case STORM -> "storm";
            case SNOW -> "snow";
            case DRY -> "dry here";
            case NONE -> "no sky";
        };
    }

    /** The condition icon, crossfading on a condition change. Six frames in one strip. */
    private static void glyph(GuiGraphics g, int x, int y, int w, WeatherContext ctx,
                              WeatherTheme.Palette p) {
        // The glyph is a 40px square 10px in from the top-right corner.
        int size = 40;
        int gx = x + w - size - 10;
        int gy = y + 10;
        float mix = ctx.anim().glyphMix();

        // The outgoing glyph is skipped once the mix is effectively complete.
        if (mix < 0.999f) {
            blitGlyph(g, ctx.anim().fromCondition(), gx, gy, size, p.accent(), 1f - mix);
        }
        // The incoming glyph starts 4px low and slides up as it fades in.
        blitGlyph(g, ctx.anim().toCondition(), gx, gy + Math.round((1f - mix) * 4f), size,
                p.accent(), mix);
    }

    private static void blitGlyph(GuiGraphics g, Condition condition, int x, int y, int size,
                                  int tint, float alpha) {
        // Near-zero alpha would be invisible, so the blit is skipped.
        if (alpha <= 0.004f) return;
        // Ordinal is clamped to the six frames, so an out-of-range constant reuses the last frame.
        int frame = Math.min(GLYPH_COUNT - 1, Math.max(0, condition.ordinal()));
        // Tint RGB and the fade alpha multiply the texture; the tint's own alpha byte is ignored.
        g.setColor(((tint >> 16) & 0xFF) / 255f, ((tint >> 8) & 0xFF) / 255f, (tint & 0xFF) / 255f, alpha);
        // Samples one 64x64 frame from the 384x64 strip and scales it to size.
        g.blit(GLYPHS, x, y, size, size, frame * (float) GLYPH_PX, 0f, GLYPH_PX, GLYPH_PX,
                GLYPH_PX * GLYPH_COUNT, GLYPH_PX);
        // Resets the colour so later draws are not tinted.
        g.setColor(1f, 1f, 1f, 1f);
    }
}
