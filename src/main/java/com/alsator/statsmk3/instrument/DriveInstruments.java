/*
 * Draws the driver-page instruments: a speedometer, a gear letter, a G-g circle, a steering ring
 * and a row of tell-tale lamps, each a nested Instrument whose draw gets a surface, a tile rect
 * and an InstrumentCtx. Every draw first finds its partner channels with partner and reads them
 * through valueOf, so a missing channel and a stale one both arrive as NaN. When a needed partner
 * is missing or the tile is under the instrument's minimum, the draw hands the tile to
 * Instruments.Numeric.drawValue for the primary channel and stops. Otherwise it draws the fixed
 * shapes, calls gfx.advanceLayer, then draws the live parts. Nothing is stored between frames;
 * even the blink phase comes from ctx.time.
 */
package com.alsator.statsmk3.instrument;

import com.alsator.ground.DriveMath;
import com.alsator.statsmk3.page.DriveKit;
import com.alsator.statsmk3.paint.ChannelView;
import com.alsator.statsmk3.ui.PanelSurface;
import com.alsator.statsmk3.ui.Rect;
import com.alsator.statsmk3.ui.Shapes;
import com.alsator.statsmk3.ui.Text;
import com.alsator.statsmk3.ui.Tokens;

import java.util.Locale;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The MK3 driver-page instruments.
 *
 * <p>Each instrument finds its partner channels by id suffix in the plan
 * rather than by member index.
 */
@OnlyIn(Dist.CLIENT)
public final class DriveInstruments {

    /**
     * Only static helpers and nested instrument classes live here, so the constructor is private.
     */
    private DriveInstruments() {}

    // ------------------------------------------------------------------
    // Plumbing — shared by every instrument in this file
    // ------------------------------------------------------------------

    /**
     * The channel carrying the same semantic as {@code suffix}, from this
     * instrument's own plan, or {@code null} when the plan does not carry it.
     *
     * <p>The driver's own channels end in {@code _auto_drive_<role>}, so the
     * partner is the series whose id ends with that suffix. When several
     * series end with the same suffix, the one sharing the primary's prefix
     * wins; otherwise the first match is used.
     */
    static ChannelView partner(InstrumentCtx ctx, String suffix) {
        // For suffix "gear" the wanted ending is "_auto_drive_gear"; suffixes must match whole, so
        // "speed" never matches a "_speed_kmh" id.
        final String wanted = "_auto_drive_" + suffix;
        // With no primary the id is empty, so no prefix is found below and the first series with
        // the wanted ending is returned.
        final String primaryId = ctx.primary == null ? "" : ctx.primary.id;
        // The primary itself counts as its own partner when its id already ends with the wanted
        // suffix.
        if (primaryId.endsWith(wanted)) return ctx.primary;

        final int prefixEnd = primaryId.indexOf("_auto_");
        // The prefix runs through the first "_auto_", so primary "car_auto_drive_speed_kmh" gives
        // "car_auto_"; "car_auto_drive_gear" then wins over an earlier "bus_auto_drive_gear".
        final String prefix = prefixEnd >= 0 ? primaryId.substring(0, prefixEnd + "_auto_".length()) : null;
        ChannelView fallback = null;
        for (final ChannelView view : ctx.series()) {
            if (!view.id.endsWith(wanted)) continue;
            // A prefix match returns at once, even after a fallback has been seen.
            if (prefix != null && view.id.startsWith(prefix)) return view;
            // Only the first series with the wanted ending is kept, so later duplicates never
            // replace it.
            if (fallback == null) fallback = view;
        }
        // Null when no series ends with the suffix; every instrument treats that as "partner
        // absent".
        return fallback;
    }

    /** {@link ChannelView#value} with staleness folded into NaN. */
    static double valueOf(final ChannelView view) {
        // Callers therefore need a single Double.isFinite test to cover null, stale and non-finite
        // readings.
        return view == null || view.stale ? Double.NaN : view.value;
    }

    /** Instruments below their own minimum fall back to the readout — the
     *  gauge is decoration, the number is read. */
    static boolean tooSmall(final Rect rect, final float minSize) {
        // The tile is too small if either side is under the minimum, not only when both are.
        return rect.w < minSize || rect.h < minSize;
    }

    /** Single letter for the dash's gear index. */
    static char gearLetter(final double index) {
        // NaN and infinity show as a dash rather than going through the rounding cast.
        if (!Double.isFinite(index)) return '-';
        // The index is rounded first, so 2.6 becomes 3 and shows 'D'; anything outside 0..5 shows
        // '-'.
        return switch ((int) Math.round(index)) {
            case 0 -> 'P';
            case 1 -> 'H';
            case 2 -> 'N';
            case 3 -> 'D';
            case 4 -> 'R';
            case 5 -> 'B';
            default -> '-';
        };
    }

    /**
     * Top of the speedometer scale in km/h: headroom over cruise and top
     * speed, rounded up to a round twenty.
     */
    static double speedScale(final InstrumentCtx ctx, final double speedKmh) {
        // The needle gets 10% headroom; a non-finite speed adds nothing, so the partners or the
        // floor below set the scale.
        double scale = Double.isFinite(speedKmh) ? speedKmh * 1.1 : 0.0;
        final double limiter = valueOf(partner(ctx, "cruise"));
        // Cruise is multiplied by 3.6 like the m/s speed, then given 20% headroom so its mark sits
        // inside the scale.
        if (Double.isFinite(limiter)) scale = Math.max(scale, limiter * 3.6 * 1.2);
        final double top = valueOf(partner(ctx, "top_speed"));
        if (Double.isFinite(top)) scale = Math.max(scale, top * 3.6 * 1.1);
        // Worked case: speed 57 gives 62.7, cruise 20 gives 86.4, no top speed, so the scale is
        // 86.4, which rounds up to 100. The scale is never below 20, so dividing by it is always
        // safe.
        return Math.max(20.0, Math.ceil(scale / 20.0) * 20.0);
    }

    // ------------------------------------------------------------------
    // Speedometer
    // ------------------------------------------------------------------

    /**
     * Needs {@code auto_drive_speed_kmh} (or, degraded, {@code auto_drive_speed}
     * in m/s). The dial is the default; the tape is taken when the tile is at
     * least 2.2 times as wide as it is tall. A cruise reading, when the plan
     * carries one, draws a target mark on the scale.
     */
    public static final class Speedo implements Instrument {

        /** Start and end of the dial's sweep, in radians. */
        private static final float A0 = (float) (Math.PI * 0.78);
        private static final float A1 = (float) (Math.PI * 2.22);

        @Override public String id() { return "drive_speedo"; }
        @Override public String displayName() { return "Speedometer"; }
        @Override public String description() { return "km/h, dial or tape by shape"; }
        @Override public boolean needsHistory() { return false; }
        @Override public float minSize() { return 32f; }

        @Override
        public void draw(final PanelSurface gfx, final Rect rect, final InstrumentCtx ctx) {
            // The km/h channel is preferred; the m/s partner is only looked up when km/h is
            // absent.
            final ChannelView kmh = partner(ctx, "speed_kmh");
            final ChannelView ms = kmh == null ? partner(ctx, "speed") : null;
            // With neither speed channel present, or a tile under 32, the tile shows the primary
            // channel as a number instead.
            if (tooSmall(rect, minSize()) || (kmh == null && ms == null)) {
                Instruments.Numeric.drawValue(gfx, rect, ctx.primary, ctx);
                return;
            }
            // Falls back to m/s, converted to km/h, when the km/h channel is absent.
            final double speed = kmh != null
                    ? valueOf(kmh)
                    : Math.abs(valueOf(ms)) * 3.6;
            final double scale = speedScale(ctx, speed);
            // The same cruise partner read inside speedScale is read again here for the target
            // mark.
            final double cruise = valueOf(partner(ctx, "cruise"));
            final double cruiseKmh = Double.isFinite(cruise) ? cruise * 3.6 : Double.NaN;
            final boolean alerting = ctx.primary.alerting;

            // The shape decides the look: a 110 by 50 tile (110 ≥ 110) takes the tape, a 100 by 50
            // tile takes the dial.
            if (rect.w >= rect.h * 2.2f) {
                tape(gfx, rect, speed, scale, cruiseKmh, alerting, ctx);
            } else {
                dial(gfx, rect, speed, scale, cruiseKmh, alerting, ctx);
            }
        }

        private static void dial(final PanelSurface gfx, final Rect rect,
                final double speed, final double scale, final double cruiseKmh,
                final boolean alerting, final InstrumentCtx ctx) {
            // The radius fits half the width or the height over 1.64, keeps a 10% margin and never
            // drops below 8.
            final float r = Math.max(8.0f, Math.min(rect.w * 0.5f, rect.h / 1.64f) * 0.9f);
            final float cx = rect.centerX();
            // The centre sits 0.16 r below the tile's middle, because the sweep leaves an opening
            // at the bottom.
            final float cy = rect.y + rect.h * 0.5f + r * 0.16f;
            // The ring is 13% of the radius, kept between 2 and 8.
            final float thickness = Math.max(2.0f, Math.min(8.0f, r * 0.13f));

            // The full-sweep track is drawn first; the fill and ticks follow after the layer
            // advance.
            Shapes.arc(gfx, cx, cy, r, thickness, A0, A1 - A0, -14407374);
            gfx.advanceLayer();

            // The fraction is clamped to 0..1 so a speed over the scale pins the fill and needle
            // at the end of the sweep.
            final float frac = Double.isFinite(speed) ? (float) DriveMath.clamp(speed / scale, 0.0, 1.0) : 0.0f;
            final int color = alerting ? -42425 : Tokens.SERIES[0];
            // A fill under 0.2% of the sweep is skipped rather than drawn as a sliver.
            if (frac > 0.002f) Shapes.arc(gfx, cx, cy, r, thickness, A0, (A1 - A0) * frac, color);

            // Ticks every 20 km/h, labels when the dial is wide enough to spend them.
            final int majors = (int) Math.round(scale / 20.0);
            // Scale 100 gives five majors and six ticks, at 0, 20, 40, 60, 80 and 100.
            for (int i = 0; i <= majors; i++) {
                // Math.max(1, majors) keeps the divisor nonzero; with speedScale's floor of 20,
                // majors is already at least 1.
                final float ang = A0 + (A1 - A0) * i / Math.max(1, majors);
                final float ro = r - thickness * 0.9f;
                // Ticks run inward from just inside the ring, at least 2 long.
                final float ri = ro - Math.max(2.0f, r * 0.08f);
                Shapes.line(gfx, cx + (float) Math.cos(ang) * ro, cy + (float) Math.sin(ang) * ro,
                        cx + (float) Math.cos(ang) * ri, cy + (float) Math.sin(ang) * ri,
                        1f, -10524813);
                // Labels need r ≥ 44 and a detail level that shows labels; past six majors only
                // every other tick gets a label, so they do not crowd.
                if (r >= 44 && ctx.lod.showsLabels() && (majors <= 6 || i % 2 == 0)) {
                    final float lr = ri - 6f;
                    gfx.textCenterV(Integer.toString(i * 20), cx + (float) Math.cos(ang) * lr,
                            cy + (float) Math.sin(ang) * lr, -10524813, 0.75f);
                }
            }
            // The cruise mark is drawn only when it fits on the scale, as a short line crossing
            // the ring.
            if (Double.isFinite(cruiseKmh) && cruiseKmh <= scale) {
                final float ang = A0 + (A1 - A0) * (float) (cruiseKmh / scale);
                Shapes.line(gfx, cx + (float) Math.cos(ang) * (r + thickness * 0.2f),
                        cy + (float) Math.sin(ang) * (r + thickness * 0.2f),
                        cx + (float) Math.cos(ang) * (r - thickness * 1.2f),
                        cy + (float) Math.sin(ang) * (r - thickness * 1.2f),
                        1.5f, -6774611);
            }
            gfx.advanceLayer();

            // The needle uses the same clamped fraction as the fill, so both always end at the
            // same angle.
            final float na = A0 + (A1 - A0) * frac;
            Shapes.line(gfx, cx, cy, cx + (float) Math.cos(na) * (r - thickness * 1.4f),
                    cy + (float) Math.sin(na) * (r - thickness * 1.4f), 1.8f, -1249550);
            // A hub dot covers the needle's root, at least 2 across.
            Shapes.circle(gfx, cx, cy, Math.max(2.0f, r * 0.06f), -1249550);

            // The number and unit are drawn only on dials with room for them, r ≥ 22 for the
            // number and r ≥ 34 for the unit.
            if (r >= 22) {
                // A non-finite speed shows "--"; otherwise the value is rounded to whole km/h.
                final String text = Double.isFinite(speed) ? Long.toString(Math.round(speed)) : "--";
                // The text scale grows with the radius, r / 26 kept within 1..3.
                final float scl = Math.max(1.0f, Math.min(3.0f, r / 26.0f));
                gfx.textCenterV(text, cx, cy + r * 0.46f, alerting ? -42425 : -1249550, scl);
                // The unit sits half a line below the number plus 6, at a fixed small scale.
                if (ctx.lod.showsLabels() && r >= 34) {
                    gfx.textCenterV("km/h", cx, cy + r * 0.46f + Text.lineHeight(scl) * 0.5f + 6.0f,
                            -10524813, 0.75f);
                }
            }
        }

        private static void tape(final PanelSurface gfx, final Rect rect,
                final double speed, final double scale, final double cruiseKmh,
                final boolean alerting, final InstrumentCtx ctx) {
            // The tape uses the same "--" rule for a missing speed as the dial.
            final String text = Double.isFinite(speed) ? Long.toString(Math.round(speed)) : "--";
            // The text scale follows the tile's height, h / 9 × 0.6 kept within 1..3.
            final float scl = Math.max(1.0f, Math.min(3.0f, rect.h / 9.0f * 0.6f));
            // The value column is sized for "188" rather than the live text, so the bar does not
            // shift as the digit count changes.
            final float valueW = gfx.textWidth("188", scl) + 4f;
            // The value is right-aligned at the column's edge and centred vertically on the tile.
            gfx.textRight(text, rect.x + valueW, rect.centerY() - Text.lineHeight(scl) * 0.5f,
                    alerting ? -42425 : -1249550, scl);
            // The unit needs labels enabled and a tile at least 18 tall; when it is hidden its
            // width is zero and the bar moves left.
            final boolean showUnit = ctx.lod.showsLabels() && rect.h >= 18f;
            final float unitW = showUnit ? gfx.textWidth("km/h", 0.75f) + 6f : 0f;
            if (showUnit) {
                // The unit's bottom edge lines up with the bottom of the value text.
                gfx.text("km/h", rect.x + valueW + 3f, rect.centerY() + Text.lineHeight(scl) * 0.5f
                        - Text.lineHeight(0.75f), -10524813, 0.75f);
            }
            final float barX = rect.x + valueW + unitW + 4f;
            // The bar's height is 28% of the tile's, kept within 3..10.
            final float barH = Math.max(3.0f, Math.min(10.0f, rect.h * 0.28f));
            // max(4,...) keeps the bar at least 4 wide on a narrow tile.
            final Rect bar = new Rect(barX, rect.centerY() - barH * 0.5f,
                    Math.max(4f, rect.right() - barX - 2f), barH);
            // The speed fills the bar as a fraction of the scale.
            DriveKit.pedal(gfx, bar, Double.isFinite(speed) ? speed / scale : Double.NaN, false,
                    alerting ? -42425 : Tokens.SERIES[0]);
            // The cruise mark is a 1.5-wide tick standing 2 past each edge of the bar, placed at
            // the same fraction of the scale as the fill.
            if (Double.isFinite(cruiseKmh) && cruiseKmh <= scale) {
                final float mx = bar.x + (float) (cruiseKmh / scale) * bar.w;
                Shapes.rect(gfx, mx - 0.75f, bar.y - 2f, 1.5f, bar.h + 4f, -6774611);
            }
        }
    }

    // ------------------------------------------------------------------
    // Gear
    // ------------------------------------------------------------------

    /**
     * Needs {@code auto_drive_gear}. The dash's gear letter, drawn through
     * {@link DriveKit}. Falls back to the number readout when the partner
     * channel is missing.
     */
    public static final class Gear implements Instrument {

        @Override public String id() { return "drive_gear"; }
        @Override public String displayName() { return "Gear"; }
        @Override public String description() { return "the dash's gear letter"; }
        @Override public boolean needsHistory() { return false; }
        @Override public float minSize() { return 16f; }

        @Override
        public void draw(final PanelSurface gfx, final Rect rect, final InstrumentCtx ctx) {
            // Only the gear partner is needed; without it, or on a tile under 16, the number
            // readout is drawn.
            final ChannelView gear = partner(ctx, "gear");
            if (gear == null || tooSmall(rect, minSize())) {
                Instruments.Numeric.drawValue(gfx, rect, ctx.primary, ctx);
                return;
            }
            // The letter at a 1.25:1 height to width, centred in the tile.
            final float h = Math.min(rect.h, rect.w * 1.25f) * 0.9f;
            // On a 40 by 40 tile: min(40, 50) × 0.9 = 36 high and 28.8 wide.
            final float w = h / 1.25f;
            DriveKit.gear(gfx, new Rect(rect.centerX() - w * 0.5f, rect.centerY() - h * 0.5f, w, h),
                    gearLetter(valueOf(gear)), DriveKit.Look.CLUSTER, false);
        }
    }

    // ------------------------------------------------------------------
    // G-g circle
    // ------------------------------------------------------------------

    /**
     * Needs the {@code _lateral_g} or {@code _longitudinal_g} channel. The
     * recent trail is drawn fading in toward the dot. The rings mark 0.5G and
     * 1G and scale to the larger of 1G and the recent peak (capped at 2.5G),
     * so a hard corner stays in the circle.
     */
    public static final class Gg implements Instrument {

        @Override public String id() { return "drive_gg"; }
        @Override public String displayName() { return "G-g circle"; }
        @Override public String description() { return "cornering against braking"; }
        @Override public float minSize() { return 30f; }

        /**
         * Reads the history arrays of both partners, for the trail and for the ring scale.
         */
        @Override
        public void draw(final PanelSurface gfx, final Rect rect, final InstrumentCtx ctx) {
            final ChannelView lat = partner(ctx, "lateral_g");
            final ChannelView lon = partner(ctx, "longitudinal_g");
            // One axis is enough; a missing axis is drawn as zero and named in the label below.
            if ((lat == null && lon == null) || tooSmall(rect, minSize())) {
                Instruments.Numeric.drawValue(gfx, rect, ctx.primary, ctx);
                return;
            }
            // The radius leaves 2 of margin inside the smaller side.
            final float r = Math.min(rect.w, rect.h) * 0.5f - 2f;
            final float cx = rect.centerX();
            final float cy = rect.centerY();
            final double peak = Math.max(1.0, Math.max(peakOf(lat), peakOf(lon)));
            // Pixels per g come from the larger of 1G and the recent peak, plus 10%, capped at
            // 2.5G. With r = 50 and a peak of 1.8G the scale is 50 / 1.98 ≈ 25.3; a peak of 3G
            // hits the cap and gives 20.
            final float scale = (float) (r / Math.min(2.5, peak * 1.1));

            // Rings and axes — inert shapes beneath the data.
            Shapes.circle(gfx, cx, cy, r, -15658216);
            // This ring sits at exactly 1G, and the next one at 0.5G, both in the same
            // pixels-per-g scale.
            Shapes.arc(gfx, cx, cy, scale * 1.0f, 1.0f, 0f, (float) (Math.PI * 2), -13486012);
            Shapes.arc(gfx, cx, cy, scale * 0.5f, 1.0f, 0f, (float) (Math.PI * 2), -14407374);
            // The axes span the full disc, not just the 1G ring.
            Shapes.line(gfx, cx - r, cy, cx + r, cy, 1f, -14407374);
            Shapes.line(gfx, cx, cy - r, cx, cy + r, 1f, -14407374);

            gfx.advanceLayer();

            // The trail pairs samples by position from the end of each history, so it needs both
            // channels and at least two samples in each.
            if (lat != null && lon != null && lat.historyCount >= 2 && lon.historyCount >= 2) {
                // At most the last 40 paired samples are drawn, the same window peakOf uses.
                final int n = Math.min(Math.min(lat.historyCount, lon.historyCount), 40);
                for (int i = 0; i < n; i++) {
                    final float x = lat.history[lat.historyCount - n + i];
                    final float y = lon.history[lon.historyCount - n + i];
                    // A pair with a non-finite sample is skipped, not drawn at the centre.
                    if (!Float.isFinite(x) || !Float.isFinite(y)) continue;
                    // Longitudinal g is subtracted on the y axis, so positive values plot upward.
                    // Opacity rises from 0.12 for the oldest sample toward 0.62 for the newest.
                    Shapes.circle(gfx, cx + clampTo(x * scale, r), cy - clampTo(y * scale, r),
                            Math.max(1.0f, r * 0.03f),
                            Tokens.alpha(Tokens.SERIES[0], 0.12f + 0.5f * i / n));
                }
            }
            final double glat = valueOf(lat);
            final double glon = valueOf(lon);
            // A missing or stale axis plots at zero, and clampTo keeps the dot inside the disc
            // past the 2.5G cap.
            final float gx = clampTo((float) ((Double.isFinite(glat) ? glat : 0.0) * scale), r);
            final float gy = clampTo((float) ((Double.isFinite(glon) ? glon : 0.0) * scale), r);
            final float dot = Math.max(2.0f, r * 0.08f);
            Shapes.circle(gfx, cx + gx, cy - gy, dot,
                    ctx.primary.alerting ? -42425 : Tokens.SERIES[0]);

            // The note needs labels enabled and r ≥ 34; it names the missing axis, or else gives
            // the total g as the hypotenuse, such as 0.6 and 0.8 giving "1.00 g".
            if (ctx.lod.showsLabels() && r >= 34) {
                final String note = lat == null ? "no lateral g" : lon == null ? "no braking g" : null;
                if (note != null) {
                    gfx.textCenter(note, cx, rect.bottom() - 11f, -10524813, 0.75f);
                } else {
                    gfx.textCenter(String.format(Locale.ROOT, "%.2f g",
                            Math.hypot(Double.isFinite(glat) ? glat : 0.0, Double.isFinite(glon) ? glon : 0.0)),
                            cx, rect.bottom() - 11f, -6774611, 0.75f);
                }
            }
        }

        /**
         * Largest absolute finite value among the last 40 samples; 0 for a null channel or empty
         * history, and the caller's floor of 1 takes over.
         */
        private static double peakOf(final ChannelView view) {
            if (view == null) return 0.0;
            double peak = 0.0;
            final int count = Math.min(view.historyCount, 40);
            // The window starts at historyCount − 40, or at 0 for a shorter history.
            for (int n = Math.max(0, view.historyCount - count); n < view.historyCount; n++) {
                if (Float.isFinite(view.history[n])) peak = Math.max(peak, Math.abs(view.history[n]));
            }
            return peak;
        }

        /**
         * Symmetric clamp to ±bound, keeping plotted points inside the circle.
         */
        private static float clampTo(final float value, final float bound) {
            return Math.max(-bound, Math.min(bound, value));
        }
    }

    // ------------------------------------------------------------------
    // Steering
    // ------------------------------------------------------------------

    /**
     * Needs {@code auto_drive_steer} (−100..100). Drawn as an upper half
     * ring with centre zero; the fill runs from the top toward the turn's
     * side.
     */
    public static final class Steer implements Instrument {

        @Override public String id() { return "drive_steer"; }
        @Override public String displayName() { return "Steering"; }
        @Override public String description() { return "the stick, centre zero"; }
        @Override public boolean needsHistory() { return false; }
        @Override public float minSize() { return 24f; }

        @Override
        public void draw(final PanelSurface gfx, final Rect rect, final InstrumentCtx ctx) {
            final ChannelView steer = partner(ctx, "steer");
            // Falls back to the readout when the steer partner is missing or the tile is under 24.
            if (steer == null || tooSmall(rect, minSize())) {
                Instruments.Numeric.drawValue(gfx, rect, ctx.primary, ctx);
                return;
            }
            final double pct = valueOf(steer);
            // The ring is 8% of the smaller side, kept within 2..7.
            final float thickness = Math.max(2.0f, Math.min(7.0f, Math.min(rect.w, rect.h) * 0.08f));
            // The radius fits half the width and nearly the full height, since only the upper half
            // of the ring is drawn; it is at least 4.
            final float r = Math.max(4.0f, Math.min(rect.w * 0.5f - thickness - 1f, rect.h - thickness * 2f - 2f));
            final float cx = rect.centerX();
            // This centres the drawing's vertical span of r + 2 × thickness inside the tile, with
            // the centre point near the bottom.
            final float cy = rect.y + (rect.h - r - thickness * 2f) * 0.5f + r + thickness;

            // The sweep from π through 2π is the upper half of the ring, since the top mark below
            // sits at cy − r.
            Shapes.arc(gfx, cx, cy, r, thickness, (float) Math.PI, (float) Math.PI, -14407374);

            gfx.advanceLayer();

            // 100% maps to a quarter turn of the ring.
            final double norm = Double.isFinite(pct) ? DriveMath.clamp(pct / 100.0, -1.0, 1.0) : 0.0;
            // Readings within ±0.5% draw no fill, only the knob at the top.
            if (Math.abs(norm) > 0.005) {
                // For 50%, norm is 0.5 and the fill spans π/4 from the top.
                final float left = (float) (norm * Math.PI * 0.5);
                // Angle 1.5π is the top of the ring. Positive values sweep forward from it toward
                // the right side; negative values start short of it and sweep back up, so every
                // fill ends or begins at the top.
                final float start = left >= 0 ? (float) (Math.PI * 1.5) : (float) (Math.PI * 1.5) + left;
                Shapes.arc(gfx, cx, cy, r, thickness, start, Math.abs(left),
                        ctx.primary.alerting ? -42425 : Tokens.SERIES[0]);
            }
            // A fixed centre mark at the top shows where zero lies.
            Shapes.rect(gfx, cx - 0.75f, cy - r - thickness, 1.5f, thickness * 2f, -6774611);
            // The knob follows the clamped value; a NaN reading leaves it at the top.
            final float na = (float) (Math.PI * 1.5) + (float) (norm * Math.PI * 0.5);
            Shapes.circle(gfx, cx + (float) Math.cos(na) * r, cy + (float) Math.sin(na) * r,
                    thickness * 0.8f, -1249550);

            if (r >= 20) {
                // The label is signed and whole, such as "+50%" or "-12%", and "--" when the
                // reading is missing or stale.
                gfx.textCenterV(Double.isFinite(pct) ? String.format(Locale.ROOT, "%+.0f%%", pct) : "--",
                        cx, cy - r * 0.35f, -1249550,
                        Math.max(1.0f, Math.min(1.5f, r / 30.0f)));
            }
        }
    }

    // ------------------------------------------------------------------
    // Tell-tales
    // ------------------------------------------------------------------

    /**
     * Needs {@code auto_drive_gear} or {@code auto_drive_brake}. Blinking
     * indicator chevrons at both ends with the lit lamps between them. When
     * the row cannot be drawn legibly it shrinks to the chevrons and the
     * most important lit lamp.
     */
    public static final class Telltales implements Instrument {

        @Override public String id() { return "drive_telltales"; }
        @Override public String displayName() { return "Tell-tales"; }
        @Override public String description() { return "indicators and lamps"; }
        @Override public boolean needsHistory() { return false; }
        @Override public float minSize() { return 12f; }

        @Override
        public void draw(final PanelSurface gfx, final Rect rect, final InstrumentCtx ctx) {
            final ChannelView gear = partner(ctx, "gear");
            final ChannelView brake = partner(ctx, "brake");
            // This tile has its own limits, at least 12 tall and 40 wide, instead of calling
            // tooSmall.
            if ((gear == null && brake == null) || rect.h < minSize() || rect.w < 40) {
                Instruments.Numeric.drawValue(gfx, rect, ctx.primary, ctx);
                return;
            }
            // A missing gear partner gives NaN, so the letter is '-' and both gear lamps stay
            // dark.
            final char letter = gearLetter(valueOf(gear));
            final double ind = valueOf(partner(ctx, "indicator"));

            // Blink phase, derived from time so nothing is stored.
            final boolean blinkOn = Math.floorMod((int) (ctx.time * 20.0f / 8.0f), 2) == 0;
            // Below −0.5 is the left indicator and above 0.5 the right; both go dark in the off
            // phase.
            final boolean left = Double.isFinite(ind) && ind < -0.5 && blinkOn;
            final boolean right = Double.isFinite(ind) && ind > 0.5 && blinkOn;

            // faces, lit and colors are parallel arrays by index. Index 0 and the last index are
            // the chevron cells, whose faces are never drawn as text.
            final String[] faces = { "<", "BRK", "BST", "HLD", "PRK", "BEAM", ">" };
            final boolean[] lit = {
                    left,
                    valueOf(brake) > 0.5 && letter != 'H' && letter != 'P',
                    valueOf(partner(ctx, "boost")) > 0.5,
                    letter == 'H',
                    letter == 'P',
                    valueOf(partner(ctx, "beam")) > 0.5,
                    right
            };
            final int[] colors = { -25570, -42425, -41840, -278748, -278748, -11760129, -25570 };

            // Width of the row at scale 1: both chevron cells plus every lamp face.
            float total = 27.499998f;
            // The loop skips the two chevrons, which the start value already covers. At scale 1
            // the row is 12.5 high, so each chevron cell is 12.5 × 1.1 = 13.75 and each lamp gets
            // 12.5 × 0.5 = 6.25 of padding.
            for (int i = 1; i < faces.length - 1; i++) {
                total += gfx.textWidth(faces[i], 1.0f) + 6.2499995f;
            }

            // Scale the row to the tile and go compact when even a small
            // scale cannot fit it.
            final float scale = Math.min(Math.min(2.0f, rect.h * 0.9f / 12.499999f), rect.w * 0.9f / total);
            // The scale is the smallest of 2, 90% of the height and 90% of the width fit. Under
            // 0.6 the row goes compact.
            if (scale < 0.6f) {
                compact(gfx, rect, faces, lit, colors);
                return;
            }
            final float h = 12.499999f * scale;
            final float y = rect.centerY() - h * 0.5f;
            final float[] widths = new float[faces.length];
            float used = 0f;
            for (int i = 0; i < faces.length; i++) {
                // Lamp cells are their text plus half the row height; chevron cells are 1.1 row
                // heights, the same ratios the total above was built from.
                widths[i] = i != 0 && i != faces.length - 1 ? gfx.textWidth(faces[i], scale) + h * 0.5f : h * 1.1f;
                used += widths[i];
            }
            // Spare width is shared out evenly between the cells.
            final float gap = Math.max(0f, (rect.w - used) / (faces.length - 1));
            float x = rect.x;
            for (int i = 0; i < faces.length; i++) {
                final Rect cell = new Rect(x, y, widths[i], h);
                x += widths[i] + gap;
                // Unlit lamps draw nothing but keep their cell, so lamps never shift as others
                // come and go.
                if (i != 0 && i != faces.length - 1) {
                    if (lit[i]) {
                        Shapes.roundedRect(gfx, cell, 4f, Tokens.alpha(colors[i], 0.18f));
                        gfx.textCenterV(faces[i], cell.centerX(), cell.centerY(), colors[i], scale);
                    }
                } else {
                    // Chevrons are always drawn, in their colour when lit and dimmed to 28%
                    // opacity when not.
                    chevron(gfx, cell, i == 0, lit[i] ? colors[i] : Tokens.alpha(-10524813, 0.28f));
                }
            }
        }

        /** Narrow-tile treatment: both chevrons at the edges and, between
         *  them, the first lit lamp in priority order. */
        private static void compact(final PanelSurface gfx, final Rect rect,
                final String[] faces, final boolean[] lit, final int[] colors) {
            // The height is capped at 28% of the width so both chevrons and a lamp fit on a narrow
            // tile.
            final float h = Math.min(rect.h * 0.8f, rect.w * 0.28f);
            final float y = rect.centerY() - h * 0.5f;
            // Each chevron cell is 0.7 of the normal row's chevron width.
            final float wingW = h * 1.1f * 0.7f;
            chevron(gfx, new Rect(rect.x, y, wingW, h), true,
                    lit[0] ? colors[0] : Tokens.alpha(-10524813, 0.28f));
            chevron(gfx, new Rect(rect.right() - wingW, y, wingW, h), false,
                    lit[faces.length - 1] ? colors[faces.length - 1] : Tokens.alpha(-10524813, 0.28f));
            // The priority order, by index, is BRK, PRK, HLD, BST, BEAM. Only the first lit lamp
            // is shown; with none lit, only the chevrons are drawn.
            for (final int priority : new int[] { 1, 4, 3, 2, 5 }) {
                if (!lit[priority]) continue;
                // The lamp gets the space between the chevrons with 2 of padding each side, at
                // least 1 wide.
                final Rect face = new Rect(rect.x + wingW + 2f, y,
                        Math.max(1f, rect.w - wingW * 2f - 4f), h);
                // The text fits 72% of the height, against a line height of 9 at scale 1, and 85%
                // of the width, within 0.4..2. Math.max(1, ...) keeps an empty text width from
                // dividing by zero.
                final float scale = Math.max(0.4f,
                        Math.min(2.0f, Math.min(face.h * 0.72f / 9, face.w * 0.85f
                                / Math.max(1.0f, gfx.textWidth(faces[priority], 1.0f)))));
                gfx.textCenterV(faces[priority], face.centerX(), face.centerY(), colors[priority], scale);
                return;
            }
        }

        /**
         * A filled triangle pointing outward, left or right, inside its cell.
         */
        private static void chevron(final PanelSurface gfx, final Rect rect, final boolean left, final int color) {
            final float cx = rect.centerX();
            final float cy = rect.centerY();
            // The triangle spans 34% of the cell each way from the centre. The tip sits a full w
            // out, and the base sits 0.6 w back on the other side.
            final float w = rect.w * 0.34f;
            final float h = rect.h * 0.34f;
            if (left) {
                gfx.tri(cx - w, cy, color, cx + w * 0.6f, cy - h, color, cx + w * 0.6f, cy + h, color);
            } else {
                gfx.tri(cx + w, cy, color, cx - w * 0.6f, cy + h, color, cx - w * 0.6f, cy - h, color);
            }
        }
    }
}
