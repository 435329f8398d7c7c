/*
 * Chooses and paints what an aerial display block shows, and holds the shared sizing and colour
 * helpers the other aerial faces call. paint always lays the ground colour and advances a layer
 * before drawing anything else. It then branches: a frame at glyph detail gets the single altitude
 * number, any other frame goes to the bridge deck, and no frame gets the centred empty-state
 * message. fit, alertColor, heightColor and alertName are stateless, so the job faces can call
 * them in any order.
 */
package com.alsator.statsmk3.paint;

import com.alsator.aerial.AerialAlerts;
import com.alsator.aerial.AerialFrame;
import com.alsator.aerial.AirframeMath;
import com.alsator.aerial.AirframeReadout;
import com.alsator.statsmk3.page.AeroInstruments;
import com.alsator.statsmk3.page.AeroSkin;
import com.alsator.statsmk3.ui.PanelSurface;
import com.alsator.statsmk3.ui.Rect;
import com.alsator.statsmk3.ui.Shapes;
import com.alsator.statsmk3.ui.Text;
import com.alsator.statsmk3.ui.Tokens;

import java.util.Locale;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Paints the aerial face: a screen-sized, alert-coloured altitude number when
 * the level of detail is a glyph, the bridge deck when a frame is present, and
 * an empty state when there is no frame.
 * <p>
 * The empty state is painted in a fixed reference frame and then mapped on
 * with one scale factor, so it grows with the block instead of reflowing.
 */
@OnlyIn(Dist.CLIENT)
public final class AeroFacePainter {

    /** The reference block's short side; the face fills it at scale 1. */
    static final float REFERENCE_SIDE = 180f;
    /** Upper clamp so a screen-filling block does not scale the face past legibility. */
    static final float MAX_SCALE = 2.2f;

    private AeroFacePainter() {
    }

    /**
     * A glyph level of detail with no frame falls through to the empty state, not to glyph.
     */
    public static void paint(PanelSurface out, Rect rect, PanelModel model, Lod lod) {
        Shapes.rect(out, rect, model.style.ground);
        out.advanceLayer();

        AerialFrame frame = model.aero;
        if (frame != null && lod.isGlyph()) {
            glyph(out, rect, frame);
            return;
        }
        if (frame != null) {
            AeroBridgeFace.paint(out, rect, frame, lod, AeroSkin.DECK, model.faceMode);
            return;
        }
        // noFeed lays out against ScaledSurface.virtual(rect, scale) and draws through a
        // ScaledSurface anchored at the rect's corner with the same scale, so its fixed pixel
        // constants scale as one block.
        float scale = scaleFor(rect);
        noFeed(new ScaledSurface(out, rect.x, rect.y, scale),
                ScaledSurface.virtual(rect, scale), model.aeroLinked);
    }

    /** The instrument's draw scale: grow with the block, clamped at both ends. */
    static float scaleFor(Rect rect) {
        // Clamped to at least 1 so a zero-sized rect cannot produce a zero ratio. Square-root
        // growth: a 720×400 block gives sqrt(400/180) ≈ 1.49. A short side of 180 or less stays at
        // 1, and the 2.2 cap is reached at about 871.
        float short_ = Math.max(1f, Math.min(rect.w, rect.h));
        return (float) AirframeMath.clamp(Math.sqrt(short_ / REFERENCE_SIDE), 1.0, MAX_SCALE);
    }

    // ---- empty states -----------------------------------------------------

    /** No frame at all: the displays are blank, and the block says why, centred. */
    static void noFeed(PanelSurface out, Rect rect, boolean host) {
        String headline = host ? "WAITING" : "NO AERIAL";
        float w = rect.w - 8f;
        // Height allows up to 2 (reached at 120 tall, since 120/60 = 2), the headline's scale-1
        // width limits it to the padded width, and 0.5 is the floor even when neither fits.
        float headline_scale = Math.max(0.5f, Math.min(Math.min(2f, rect.h / 60f),
                w / Math.max(1f, out.textWidth(headline, 1f))));
        // The hint options run longest first, so the widest one that fits wins; null means none
        // fits and the hint is dropped.
        String hint = fitting(out, w, 0.75f, host
                ? new String[]{"for the Aerial's first report", "for its first report", "no report yet"}
                : new String[]{"Display Link a VCC Mk IV Aerial", "link an Aerial", "no link"});
        float headH = Text.lineHeight(headline_scale);
        float hintH = hint == null ? 0f : Text.lineHeight(0.75f) + 3f;
        // Centres the headline and hint as one block; the hint is drawn only if the whole block
        // fits within the rect minus 4 px.
        float top = rect.centerY() - (headH + hintH) * 0.5f;
        out.textCenter(headline, rect.centerX(), top, -10524813, headline_scale);
        if (hint != null && headH + hintH <= rect.h - 4f) {
            out.textCenter(hint, rect.centerX(), top + headH + 3f, -10524813, 0.75f);
        }
    }

    /**
     * Returns the first option whose width at scale is at most width, so callers order options
     * from most to least preferred; null when none fit.
     */
    static String fitting(PanelSurface out, float width, float scale, String[] options) {
        for (String option : options) {
            if (out.textWidth(option, scale) <= width) return option;
        }
        return null;
    }

    /** Stale band over a dimmed face, with an honest age read. */
    static void stale(PanelSurface out, Rect rect, AerialFrame frame) {
        // The translucent wash dims the face beneath even when no banner fits.
        Shapes.rect(out, rect, Tokens.alpha(-16119026, 0.55f));
        // Age is capped at 999 so the banner width stays bounded; if the text with the age is
        // wider than the rect minus 20, the bare label is tried instead.
        String banner = fitting(out, rect.w - 20f, 1f, new String[]{
                String.format(Locale.ROOT, "NO FEED  %.0f s", Math.min(999.0, frame.age())), "NO FEED"});
        if (banner == null) return;
        // The pill is 8 px wider than the text on each side, 18 tall and centred on the rect.
        float w = out.textWidth(banner, 1f) + 16f;
        Rect stripe = new Rect(rect.centerX() - w * 0.5f, rect.centerY() - 9f, w, 18f);
        Shapes.roundedRect(out, stripe, 4f, -42425);
        out.textCenterV(banner, stripe.centerX(), stripe.centerY(), -16119026, 1f);
    }

    /** The screen-sized biggest-number composition for the bare minimal. */
    static void glyph(PanelSurface out, Rect rect, AerialFrame frame) {
        AirframeReadout readout = frame.readout();
        AerialAlerts.Level worst = frame.worst();
        // Only CRITICAL and CAUTION tint the background, at a quarter alpha, with the same two
        // constants alertColor returns; lower levels leave the ground plain.
        if (worst == AerialAlerts.Level.CRITICAL || worst == AerialAlerts.Level.CAUTION) {
            Shapes.rect(out, rect, Tokens.alpha(
                    worst == AerialAlerts.Level.CRITICAL ? -42425 : -278748, 0.25f));
        }
        String number = Long.toString(Math.round(readout.altitude));
        // The number may use 80% of the width and half the height, and grows up to scale 8.
        out.textCenterV(number, rect.centerX(), rect.centerY(), -1249550,
                fit(out, number, rect.w * 0.80f, rect.h * 0.50f, 8f));
    }

    /** Scale for {@code string} that must fit a box, capped at {@code cap}. */
    static float fit(PanelSurface out, String string, float maxW, float maxH, float cap) {
        // The smaller of the width and height ratios wins. For text 50 wide at scale 1 in a
        // 100-wide box, the width allows 2. The result is then capped at cap and floored at 0.1 so
        // it never reaches zero.
        float scale = Math.min(maxW / Math.max(1f, out.textWidth(string, 1f)),
                maxH / Text.lineHeight(1f));
        return Math.max(0.1f, Math.min(cap, scale));
    }

    /** The worst alert's colour, or {@code ready} when nothing is critical or cautionary. */
    static int alertColor(AerialFrame frame, int ready) {
        AerialAlerts.Level worst = frame.worst();
        return worst == AerialAlerts.Level.CRITICAL ? -42425
                : worst == AerialAlerts.Level.CAUTION ? -278748 : ready;
    }

    /** Altitude's colour: taken from the height-related alerts only, never the worst alert's. */
    static int heightColor(AerialFrame frame) {
        AerialAlerts.Level level = null;
        // Considers only TERRAIN, SINK_RATE and LIFT_SHORT alerts and keeps the one with the
        // highest enum ordinal, so unrelated alerts never colour the altitude.
        for (AerialAlerts.Alert alert : frame.alerts()) {
            AerialAlerts.Code code = alert.code();
            if (code == AerialAlerts.Code.TERRAIN || code == AerialAlerts.Code.SINK_RATE
                    || code == AerialAlerts.Code.LIFT_SHORT) {
                if (level == null || alert.level().compareTo(level) > 0) level = alert.level();
            }
        }
        return level == AerialAlerts.Level.CRITICAL ? -42425
                : level == AerialAlerts.Level.CAUTION ? -278748 : -1249550;
    }

    /** The first alert's text up to its first double space, or null when nothing above advisory is live. */
    static String alertName(AerialFrame frame) {
        AerialAlerts.Level worst = frame.worst();
        // A null worst level or ADVISORY yields null, which altitudeHero reads as "show the plain
        // caption".
        if (worst == null || worst == AerialAlerts.Level.ADVISORY) return null;
        String text = frame.alerts().get(0).text();
        // A gap at index 0 is not taken as a cut, so text that opens with a double space is
        // returned whole; "AB  CD" gives "AB".
        int gap = text.indexOf("  ");
        return gap > 0 ? text.substring(0, gap) : text;
    }

    /** The screen-sized altitude and nothing else. */
    static void altitudeOnly(PanelSurface out, Rect rect, AerialFrame frame) {
        String number = Long.toString(Math.round(frame.readout().altitude));
        // Unlike glyph, this fills the entire rect, caps at scale 4 and takes its colour from
        // height alerts only.
        out.textCenterV(number, rect.centerX(), rect.centerY(), heightColor(frame),
                fit(out, number, rect.w, rect.h, 4f));
    }

    /**
     * The altitude face. The caption names the live alert ({@link #alertName})
     * while anything is out, with the agl beside it when there is room; below
     * it come the number, the vertical speed with its arrow, and the altitude
     * track when it is tall enough to read.
     */
    static void altitudeHero(PanelSurface out, Rect rect, AerialFrame frame) {
        AirframeReadout readout = frame.readout();
        int alertColor = AeroFacePainter.heightColor(frame);

        String named = AeroFacePainter.alertName(frame);
        // An alert caption may take up to 62% of the width; the AGL read is added only if caption,
        // AGL and a 6 px gap all fit.
        String caption = named == null ? "ALTITUDE"
                : Text.truncate(out, named, rect.w * 0.62f, 0.5625f);
        out.text(caption, rect.x, rect.y, named == null ? -10524813
                : AeroFacePainter.alertColor(frame, -10524813), 0.5625f);
        String agl = "AGL " + AeroInstruments.num(readout.agl, 0);
        if (out.textWidth(caption, 0.5625f) + out.textWidth(agl, 0.5625f) + 6f <= rect.w) {
            out.textRight(agl, rect.right(), rect.y, -6774611, 0.5625f);
        }

        String number = Long.toString(Math.round(readout.altitude));
        float numScale = AeroFacePainter.fit(out, number, rect.w * 0.9f, rect.h * 0.34f, 4f);
        // The number sits one caption line plus 2 px below the top and may take 90% of the width
        // and 34% of the height.
        float numTop = rect.y + Text.lineHeight(0.5625f) + 2f;
        out.textCenter(number, rect.centerX(), numTop, alertColor, numScale);

        // Vertical speed, with an arrow for its direction when it is not level.
        float vsTop = numTop + Text.lineHeight(numScale) + 3f;
        // Climbing or level uses one colour; a sink shallower than 2.5 uses the caution constant
        // and anything steeper the critical one, both shared with alertColor.
        int vsColor = readout.verticalSpeed >= 0 ? -13315175
                : readout.verticalSpeed > -2.5 ? -278748 : -42425;
        String vs = AeroInstruments.signed(readout.verticalSpeed, 1) + " b/s";
        // Full scale is kept only if the text plus 14 px of room for the arrow fits the width;
        // otherwise it drops to 0.75.
        float vsScale = out.textWidth(vs, 1f) + 14f <= rect.w ? 1f : 0.75f;
        float vsWidth = out.textWidth(vs, vsScale);
        float tx = rect.centerX() - vsWidth * 0.5f - 7f;
        float ty = vsTop + Text.lineHeight(vsScale) * 0.5f;
        // Below 0.1 in magnitude no arrow is drawn. The triangle is centred 7 px left of the text
        // start and points up for a climb, down for a sink.
        if (Math.abs(readout.verticalSpeed) >= 0.1) {
            if (readout.verticalSpeed > 0) {
                out.tri(tx, ty - 4f, vsColor, tx - 4f, ty + 3f, vsColor, tx + 4f, ty + 3f, vsColor);
            } else {
                out.tri(tx, ty + 4f, vsColor, tx - 4f, ty - 3f, vsColor, tx + 4f, ty - 3f, vsColor);
            }
        }
        out.text(vs, rect.centerX() - vsWidth * 0.5f + 2f, vsTop, vsColor, vsScale);

        // The track, only where there is room for it below the text.
        float sparkTop = vsTop + Text.lineHeight(vsScale) + 4f;
        // The track's top is the lower of two lines: just below the speed text, or 24% of the
        // height up from the bottom. For a rect 200 tall with the text ending at 120, the top is
        // 152 and the track is 48 tall; a track under 8 px is skipped.
        Rect spark = new Rect(rect.x, Math.max(sparkTop, rect.bottom() - rect.h * 0.24f), rect.w,
                rect.bottom() - Math.max(sparkTop, rect.bottom() - rect.h * 0.24f));
        if (spark.h >= 8f) {
            float[] series = readout.snapshot.history().altitude();
            double[] range = AeroInstruments.range(series, 0.15);
            AeroInstruments.spark(out, spark, series, vsColor, range[0], range[1], Double.NaN, true);
        }
    }
}
