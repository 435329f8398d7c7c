/*
 * Draws five client-side flight readouts onto a PanelSurface tile: attitude ball, heading tape or
 * rose, vertical speed, wind arrow and altitude tape. Each draw first falls back to
 * Instruments.Numeric when the tile is under its minSize. Otherwise it resolves its values through
 * partner and valueOf, then hands them to AeroInstruments routines, or to the local rose. Because
 * valueOf turns missing or stale channels into NaN, every drawing path checks finiteness before
 * using a value. The instruments hold no state of their own and read everything from the
 * InstrumentCtx passed to each call.
 */
package com.alsator.statsmk3.instrument;

import com.alsator.aerial.AirframeMath;
import com.alsator.statsmk3.page.AeroInstruments;
import com.alsator.statsmk3.paint.ChannelView;
import com.alsator.statsmk3.ui.PanelSurface;
import com.alsator.statsmk3.ui.Rect;
import com.alsator.statsmk3.ui.Shapes;

import java.util.Locale;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/** Flight displays: attitude, heading, vertical speed, wind and altitude.
 *
 *  <p>Each instrument reads the panel's primary stream and, where it wants a
 *  partner field, hunts a sibling stream by the id suffix
 *  {@code _auto_aero_<field>}. A partner is never guaranteed present, so a
 *  missing or stale one reads as {@code NaN}. */
@OnlyIn(Dist.CLIENT)
public final class FlightInstruments {
    private FlightInstruments() {}

    /** The sibling stream bearing field {@code suffix} on the panel's
     *  automation. A primary that IS the named field counts; else a matching
     *  stream on the SAME automation id is preferred, falling back to the
     *  first match from any automation. Null = not streaming. */
    static ChannelView partner(InstrumentCtx ctx, String suffix) {
        // The match includes the "_auto_aero_" marker, so "pitch" matches an id ending
        // "_auto_aero_pitch" but not one merely ending in "pitch".
        String aeroSuffix = "_auto_aero_" + suffix;
        // A null primary gives an empty id, which yields no automation prefix and no self-match,
        // while the search below still runs over every series.
        String primaryId = ctx.primary == null ? "" : ctx.primary.id;
        int autoIndex = primaryId.indexOf("_auto_");
        // The prefix keeps everything up to and including the first "_auto_". For example, a
        // primary "x_auto_aero_altitude" gives "x_auto_", so a candidate "x_auto_aero_pitch" wins
        // over an earlier "y_auto_aero_pitch".
        String autoPrefix = autoIndex >= 0 ? primaryId.substring(0, autoIndex + "_auto_".length()) : null;
        // This is checked before the loop, so a primary that already is the field wins even over a
        // same-automation sibling.
        if (primaryId.endsWith(aeroSuffix)) {
            return ctx.primary;
        }
        ChannelView firstMatch = null;
        for (ChannelView candidate : ctx.series()) {
            if (candidate.id.endsWith(aeroSuffix)) {
                // A same-automation match returns at once; otherwise the loop keeps scanning and
                // only remembers the first suffix match in series order.
                if (autoPrefix != null && candidate.id.startsWith(autoPrefix)) {
                    return candidate;
                }
                if (firstMatch == null) {
                    firstMatch = candidate;
                }
            }
        }
        // Null here means no series id ends with the suffix.
        return firstMatch;
    }

    /** Too small to lay out as a display: degrade to a numeric readout. */
    static boolean tooSmall(Rect r, float minSide) {
        // Either side under the minimum triggers the fallback, so a long thin tile degrades even
        // when its long side is ample.
        return r.w < minSide || r.h < minSide;
    }

    /** A channel's exact telemetry value, or {@code NaN}: honest, never invented.
     *  A stale channel is NaN too. */
    static double valueOf(ChannelView c) {
        // Callers choose between partner and primary by null, not by NaN. A partner that exists
        // but is stale therefore reads NaN rather than falling back to the primary.
        return c != null && !c.stale ? c.value : Double.NaN;
    }

    /** The attitude ball, from a pitch partner (else the primary) and a bank
     *  partner (else level). Pitch is clamped to +/-60 degrees. */
    public static final class Attitude implements Instrument {
        @Override public String id() { return "attitude"; }
        @Override public String displayName() { return "Attitude"; }
        @Override public String description() { return "pitch and bank, as a ball"; }
        @Override public boolean needsHistory() { return false; }
        @Override public float minSize() { return 36f; }

        @Override
        public void draw(PanelSurface s, Rect r, InstrumentCtx ctx) {
            if (tooSmall(r, minSize())) {
                Instruments.Numeric.drawValue(s, r, ctx.primary, ctx);
                return;
            }
            /* Without a pitch partner the primary is taken as pitch; without a
             * bank partner the ball is drawn level and says so. */
            ChannelView pitch = partner(ctx, "pitch");
            ChannelView bank = partner(ctx, "bank");
            // A stale pitch partner gives NaN here instead of the primary's value, and that NaN is
            // then drawn as zero pitch below.
            double pitchDeg = pitch != null ? valueOf(pitch) : valueOf(ctx.primary);
            double bankDeg = bank != null ? valueOf(bank) : 0.0;
            float side = Math.min(r.w, r.h);
            // The ball is a square of the shorter side, centred in the tile; a 100x60 tile gets a
            // 60x60 ball inset 20 px from the left.
            Rect ballRect = new Rect(r.centerX() - side * 0.5f, r.centerY() - side * 0.5f, side, side);
            // Non-finite pitch and bank are replaced by 0 so the ball draws level instead of
            // receiving NaN, and pitch 75 is clamped to 60. The alerting flag is read from the
            // primary, so the primary must be non-null on this path.
            AeroInstruments.attitude(s, ballRect,
                    Double.isFinite(pitchDeg) ? AirframeMath.clamp(pitchDeg, -60.0, 60.0) : 0.0,
                    Double.isFinite(bankDeg) ? bankDeg : 0.0,
                    0.0, Double.NaN, Double.NaN, ctx.primary.alerting);
            // The note appears only on balls of at least 60 px side with labels enabled, placed 11
            // px above the ball's bottom edge.
            if (bank == null && side >= 60f && ctx.lod.showsLabels()) {
                s.textCenter("no bank", ballRect.centerX(), ballRect.bottom() - 11f,
                        -10524813, 1f);
            }
        }
    }

    /** Compass: a heading tape along a wide tile, a rose on a roughly square
     *  one. */
    public static final class Heading implements Instrument {
        @Override public String id() { return "heading"; }
        @Override public String displayName() { return "Heading"; }
        @Override public String description() { return "tape or rose, by the tile's shape"; }
        @Override public boolean needsHistory() { return false; }
        @Override public float minSize() { return 24f; }

        @Override
        public void draw(PanelSurface s, Rect r, InstrumentCtx ctx) {
            if (tooSmall(r, minSize())) {
                Instruments.Numeric.drawValue(s, r, ctx.primary, ctx);
                return;
            }
            /* The heading is an aero partner if one streams, else the primary.
             * NaN when absent: the rose shows its no-heading state. */
            ChannelView heading = partner(ctx, "heading");
            double headingDeg = valueOf(heading != null ? heading : ctx.primary);
            // The tape is used when the width is at least 1.6 times the height: 160x100 gets a
            // tape, 150x100 a rose.
            if (r.w >= r.h * 1.6f) {
                // The band is at most 22 px tall and 8 px shorter than the tile. With h=40 its top
                // sits at centerY-13+4, so 9 px above the centre.
                AeroInstruments.headingTape(s,
                        new Rect(r.x, r.centerY() - Math.min(r.h, 26f) * 0.5f + 4f, r.w,
                                Math.min(r.h - 8f, 22f)),
                        AirframeMath.wrap360(headingDeg), Double.NaN, Double.NaN);
            } else {
                rose(s, r, headingDeg, ctx);
            }
        }

        /** The heading rose: a rotating card of ticks and cardinal letters
         *  under a fixed lubber triangle, with the heading in the middle. */
        static void rose(PanelSurface s, Rect r, double headingDeg, InstrumentCtx ctx) {
            float cx = r.centerX();
            float cy = r.centerY();
            // The radius leaves a 2 px margin inside the shorter side.
            float rad = Math.min(r.w, r.h) * 0.5f - 2f;
            Shapes.circle(s, cx, cy, rad, -15658216);
            // A 1 px outline runs the full circle, 0 to 2π radians.
            Shapes.arc(s, cx, cy, rad, 1f, 0f, 6.2831855f, -13486012);
            /* Ticks and text go on a later layer so they draw over the fill. */
            s.advanceLayer();
            // With no heading, only the fill, the outline and "--" are drawn; the ticks, letters,
            // lubber and digits are all skipped.
            if (!Double.isFinite(headingDeg)) {
                s.textCenterV("--", cx, cy, -10524813, 1f);
                return;
            }
            for (int deg = 0; deg < 360; deg += 10) {
                // Subtracting the heading turns the card so the current heading sits at the top.
                // The extra -90 is there because screen angle 0 points right with y downward, so
                // -90 points up. At heading 90, the 90 tick lands at -90, putting "E" under the
                // lubber.
                double worldDeg = deg - headingDeg - 90.0;
                double angle = Math.toRadians(worldDeg);
                // Every 30° tick is drawn 5 px long, and the ticks in between 2.5 px.
                float tickLen = deg % 30 == 0 ? 5f : 2.5f;
                float dirX = (float) Math.cos(angle);
                float dirY = (float) Math.sin(angle);
                Shapes.line(s,
                        cx + dirX * (rad - 1f),
                        cy + dirY * (rad - 1f),
                        cx + dirX * (rad - 1f - tickLen),
                        cy + dirY * (rad - 1f - tickLen),
                        1f, -6774611);
                // Cardinal letters go 12 px inside the rim, only on radii of at least 22 px with
                // labels shown, and "N" gets its own colour.
                if (deg % 90 == 0 && rad >= 22f && ctx.lod.showsLabels()) {
                    String card = deg == 0 ? "N" : deg == 90 ? "E" : deg == 180 ? "S" : "W";
                    s.textCenterV(card,
                            cx + dirX * (rad - 12f),
                            cy + dirY * (rad - 12f),
                            deg == 0 ? -1249550 : -6774611, 1f);
                }
            }
            // The lubber stays fixed at the top whatever the heading: its apex is 1 px inside the
            // rim and its base 4 px outside it.
            s.tri(cx, cy - rad + 1f,   -41840,
                    cx - 4f, cy - rad - 4f, -41840,
                    cx + 4f, cy - rad - 4f, -41840);
            if (rad >= 18f) {
                // The final % 360 folds a value that rounds up to 360 back to 0, so the text is
                // always three zero-padded digits such as "000" or "045". Radii of 34 px and up
                // use scale 1.5.
                long shown = Math.round(AirframeMath.wrap360(headingDeg)) % 360;
                s.textCenterV(String.format(Locale.ROOT, "%03d", shown),
                        cx, cy, -1249550, rad >= 34f ? 1.5f : 1f);
            }
        }
    }

    /** Vertical speed: a fixed bound of 6 when a vertical_speed partner
     *  streams, else the primary's own range. */
    public static final class Vsi implements Instrument {
        @Override public String id() { return "vsi"; }
        @Override public String displayName() { return "Vertical speed"; }
        @Override public String description() { return "square-root scale"; }
        @Override public boolean needsHistory() { return false; }
        @Override public float minSize() { return 24f; }

        @Override
        public void draw(PanelSurface s, Rect r, InstrumentCtx ctx) {
            if (tooSmall(r, minSize())) {
                Instruments.Numeric.drawValue(s, r, ctx.primary, ctx);
                return;
            }
            /* The rate is the vertical_speed partner if one streams, else the
             * primary, bounded by the larger magnitude of its range. */
            ChannelView rate = partner(ctx, "vertical_speed");
            ChannelView shown = rate != null ? rate : ctx.primary;
            // With a partner the bound is fixed; otherwise it is the larger magnitude of min and
            // max, floored at 1. A range of -3..8 gives 8, and -0.2..0.5 gives 1.
            double bound = rate != null ? 6.0 : Math.max(1.0, Math.max(Math.abs(shown.min),
                    Math.abs(shown.max)));
            // The scale is at least 28 px or 42% of the height, never wider than the tile; a
            // 200x100 tile gives a centred 42 px strip.
            float w = Math.min(r.w, Math.max(28f, r.h * 0.42f));
            AeroInstruments.vsi(s,
                    new Rect(r.centerX() - w * 0.5f, r.y, w, r.h),
                    valueOf(shown), bound);
        }
    }

    /** Wind: the arrow points where the air goes (FROM + 180) in blue, with
     *  the speed beneath. */
    public static final class Wind implements Instrument {
        @Override public String id() { return "wind"; }
        @Override public String displayName() { return "Wind"; }
        @Override public String description() { return "where it comes from, and how hard"; }
        @Override public boolean needsHistory() { return false; }
        @Override public float minSize() { return 28f; }

        @Override
        public void draw(PanelSurface s, Rect r, InstrumentCtx ctx) {
            if (tooSmall(r, minSize())) {
                Instruments.Numeric.drawValue(s, r, ctx.primary, ctx);
                return;
            }
            /* The speed is the wind partner if one streams, else the primary;
             * the direction comes from the wind_from partner. */
            ChannelView speedCh = partner(ctx, "wind");
            ChannelView direction = partner(ctx, "wind_from");
            double speed = valueOf(speedCh != null ? speedCh : ctx.primary);
            // A missing wind_from partner makes the direction NaN, which suppresses the arrow
            // below.
            double from = valueOf(direction);
            // Compact mode drops the text line; otherwise 12 px are reserved under the disc for
            // it.
            boolean compact = r.h < 50f || !ctx.lod.showsLabels();
            // For an 80x80 non-compact tile, the radius is min(80,68)/2-3 = 31 and the centre sits
            // 34 px below the top.
            float disc = Math.min(r.w, r.h - (compact ? 0f : 12f)) * 0.5f - 3f;
            float cx = r.centerX();
            float cy = r.y + disc + 3f;
            // Below an 8 px radius, neither the "N" marker nor the arrow is drawn.
            if (disc >= 8f) {
                s.textCenter("N", cx, cy - disc + 1f, -10524813, 1f);
                AeroInstruments.windArrow(s, cx, cy, disc,
                        Double.isFinite(from) && speed >= 0.1 ? from + 180.0 : Double.NaN,
                        AeroInstruments.BLUE);
            }
            if (!compact) {
                // Finiteness is tested first because NaN < 0.1 is false and would otherwise format
                // as "NaN b/s". A label wider than the tile is dropped entirely.
                String lbl = !Double.isFinite(speed) ? "no air data"
                        : speed < 0.1 ? "calm" : String.format(Locale.ROOT, "%.1f b/s", speed);
                if (s.textWidth(lbl, 1f) <= r.w) {
                    s.textCenter(lbl, cx, r.bottom() - 10f, -6774611, 1f);
                }
            }
        }
    }

    /** Altitude tape: partners add the held bug, the ceiling and ground marks
     *  and the climb/sink trend. */
    public static final class AltTape implements Instrument {
        @Override public String id() { return "alt_tape"; }
        @Override public String displayName() { return "Altitude tape"; }
        @Override public String description() { return "height, held, ceiling and ground"; }
        @Override public boolean needsHistory() { return false; }
        @Override public float minSize() { return 28f; }

        @Override
        public void draw(PanelSurface s, Rect r, InstrumentCtx ctx) {
            if (tooSmall(r, minSize())) {
                Instruments.Numeric.drawValue(s, r, ctx.primary, ctx);
                return;
            }
            /* The altitude is the altitude partner if one streams, else the
             * primary. The ground mark is altitude minus AGL, only when both
             * are present. */
            ChannelView altCh = partner(ctx, "altitude");
            ChannelView altitude = altCh != null ? altCh : ctx.primary;
            double altTarget = valueOf(altitude);
            double heldTarget = valueOf(partner(ctx, "held_altitude"));
            // The agl partner feeds sdfReport and the ceiling partner feeds sdfTarget; each is NaN
            // when absent or stale.
            double sdfReport = valueOf(partner(ctx, "agl"));
            double sdfTarget = valueOf(partner(ctx, "ceiling"));
            double vspeed = valueOf(partner(ctx, "vertical_speed"));
            // An altitude of 120 with an agl of 40 puts the ground mark at 80.
            double ground = Double.isFinite(altTarget) && Double.isFinite(sdfReport)
                    ? altTarget - sdfReport : Double.NaN;
            // The tape is at least 40 px wide or 45% of the height, never wider than the tile.
            float tw = Math.min(r.w, Math.max(40f, r.h * 0.45f));
            // Tiles at least 60 px tall shift the tape down 10 px and, with labels shown, pass the
            // "Y" label. The ceiling-derived mark (plus 1000) and the trend (vertical speed times
            // 6) stay NaN whenever their source is NaN. The mark colour follows the chosen
            // altitude channel's alerting flag.
            AeroInstruments.tape(s,
                    new Rect(r.centerX() - tw * 0.5f, r.y + (r.h >= 60f ? 10f : 0f),
                            tw, r.h - (r.h >= 60f ? 10f : 0f)),
                    altTarget, 2.0, 5, false,
                    new AeroInstruments.TapeMarks(sdfTarget,
                            Double.isFinite(sdfTarget) ? sdfTarget + 1000.0 : Double.NaN,
                            -3585990, ground, heldTarget,
                            Double.isFinite(vspeed) ? vspeed * 6.0 : Double.NaN,
                            r.h >= 60f && ctx.lod.showsLabels() ? "Y" : null, null,
                            altitude.alerting ? -42425 : -1249550));
        }
    }
}
