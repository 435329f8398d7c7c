/*
 * Draws the Aerial's machine screen onto a PanelSurface from one AerialFrame: the instrument strip
 * and tab bar on every tab, then the Bridge tab or the Log tab in the content area below them.
 * frame draws the strip and tab labels, and bridge asks layout for rectangles before drawing the
 * portrait, altitude tape, telegraph, order words, lift gauge, alert list and headline into them.
 * The portrait and its helpers share one projection: an origin (ox, oy), a scale and the pitch's
 * cosine and sine, all passed to project so hull cells, parts, levels and ground land in the same
 * picture. Nothing is kept between calls; every figure is read again from the frame's readout,
 * snapshot and alerts on each draw. log splits its area into the voyage chart and, when wide
 * enough, the event list.
 */
package com.alsator.statsmk3.page;

import com.alsator.aerial.AerialAlerts;
import com.alsator.aerial.AerialFrame;
import com.alsator.aerial.AerialSnapshot;
import com.alsator.aerial.AerialText;
import com.alsator.aerial.AirframeMath;
import com.alsator.aerial.AirframeReadout;
import com.alsator.aerial.HelmWords;
import com.alsator.aerial.V3;
import com.alsator.statsmk3.ui.Motion;
import com.alsator.statsmk3.ui.PanelSurface;
import com.alsator.statsmk3.ui.Rect;
import com.alsator.statsmk3.ui.Shapes;
import com.alsator.statsmk3.ui.Text;
import com.alsator.statsmk3.ui.Tokens;

import java.util.Locale;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The Aerial's visuals: the instrument strip, the Bridge tab, and the Log's
 * voyage chart and event list.
 */
@OnlyIn(Dist.CLIENT)
public final class AeroBridge {
    /**
     * Only static drawing methods live here, so the class is never instantiated.
     */
    private AeroBridge() {}

    /** The tabs, in the machine screen's order. */
    public static final String[] TABS = {"Bridge", "Lift", "Engines", "Nav", "Log", "Traffic"};
    /** Which tab carries the field picture. */
    static final int TRAFFIC_TAB = 5;
    /** The instrument strip's height. */
    public static final float STRIP_H = 40;
    /** The tab bar under the strip. */
    public static final float TABS_H = 18;
    /** The gap between cards. */
    static final float GAP = 8;
    
    /**
     * A float copy of pi, so the dial's angle arithmetic stays in float without a cast at every
     * use.
     */
    static final float PI = (float) Math.PI;
    
    /** How much of the portrait the caller wants drawn. */
    public static final int DETAIL_NONE = 0, DETAIL_LEVELS = 1, DETAIL_FULL = 2;
    
    /** The content area under the strip and tabs. */
    public static Rect content(Rect area) {
        // Skips the strip, the tab bar and a 10-pixel margin: for an area at y 0 and 300 high, the
        // content starts at y 68 and is 232 high. The tab bar ends at 62, so the content begins 6
        // pixels under it.
        return new Rect(area.x, area.y + STRIP_H + TABS_H + 10, area.w, area.h - STRIP_H - TABS_H - 10);
    }
    
    /** The tab bar. */
    public static Rect[] tabRects(PanelSurface ps, Rect area) {
        // The bar sits 4 pixels under the strip; frame rebuilds this same rectangle for the rule,
        // so the two must change together.
        Rect bar = new Rect(area.x, area.y + STRIP_H + 4, area.w, TABS_H);
        Rect[] out = new Rect[TABS.length];
        // Tabs are packed left to right, each its label width at scale 1 plus 14 of padding, with
        // 2 pixels between: labels 30 and 20 wide give rectangles at bar.x+2 (44 wide) and
        // bar.x+48 (34 wide). Nothing here wraps or clips a tab that runs past the right edge.
        float tx = bar.x + 2;
        for (int i = 0; i < out.length; i++) {
            float width = ps.textWidth(TABS[i], 1) + 14;
            out[i] = new Rect(tx, bar.y, width, bar.h);
            tx += width + 2;
        }
        return out;
    }
    
    /** The full Aero screen. */
    public static void frame(PanelSurface ps, Rect area, AerialFrame frame, int tab, AeroSkin skin) {
        // The strip takes the top STRIP_H of the area; the tab rectangles come from the same area
        // so they fall directly under it.
        strip(ps, area.top(STRIP_H), frame, skin);
        Rect[] tabs = tabRects(ps, area);
        Rect bar = new Rect(area.x, area.y + STRIP_H + 4, area.w, TABS_H);
        // A one-pixel rule along the bar's bottom, under every tab.
        Shapes.rect(ps, area.x, bar.bottom() - 1, area.w, 1, skin.cardEdge());
        for (int i = 0; i < tabs.length; i++) {
            Rect rect = tabs[i];
            boolean current = i == tab;
            // The quiet shade only shows when the traffic tab is not the current one, because the
            // current tab wins first in the colour choice below.
            boolean quiet = i == TRAFFIC_TAB && frame.readout().traffic.isEmpty();
            ps.textCenterV(TABS[i], rect.centerX(), rect.centerY() - 1, current ? skin.ink() : quiet ? Tokens.alpha(skin.ink3(), 0.5f) : skin.ink3(), 1);
            if (current) {
                // The current tab gets a 2-pixel underline, inset 4 pixels from each side, resting
                // on the bar's bottom edge.
                Shapes.rect(ps, rect.x + 4, rect.bottom() - 2, rect.w - 8, 2, 0xFFFF5C90);
            }
        }
    }
    
    /**
     * The instrument strip - the same on every tab: the name and mode line,
     * the key figures, and the master light.
     */
    public static void strip(PanelSurface ps, Rect area, AerialFrame frame, AeroSkin skin) {
        // The helm is read once here; its known flag decides both the order figure and its ink
        // further down.
        var readout = frame.readout();
        var helm = readout.snapshot.helm();
        Shapes.card(ps, area, 6, skin.card(), skin.cardEdge());
        Rect inner = area.inset(10, 5, 8, 5);
        
        // The master light at the right edge.
        float masterW = Math.min(78, Math.max(62, inner.w * 0.13f));
        master(ps, new Rect(inner.right() - masterW, inner.y + 3, masterW, inner.h - 6), frame);
        
        // The name, and what she is doing, in words.
        float headW = Math.max(118, Math.min(inner.w * 0.30f, 200));
        // A blank snapshot name falls back to "Aerial"; the name is truncated to fit the column at
        // scale 1.5.
        ps.text(Text.truncate(ps,
                    readout.snapshot.name().isBlank() ? "Aerial" : readout.snapshot.name(),
            headW - 4, 1.5f), inner.x, inner.y + 1, skin.ink(), 1.5f);
        ps.text(Text.truncate(ps, modeLine(readout), headW - 4, 1f), inner.x, inner.y + 18, skin.ink2(), 1);
        
        // The figures, where there is room: altitude, vertical speed, the speed
        // when the strip is wide enough, and the order.
        float figX = inner.x + headW;
        // The figures share what lies between the name column and the master light, less 8 pixels.
        // For inner x 0 and width 500: 500 - 65 - 8 - 150 = 277, so two cells, an order cell of
        // min(118, 110.8) = 110.8, and cells of (277 - 110.8) / 2 = 83.1.
        float figW = inner.right() - masterW - 8 - figX;
        // Under 120 pixels no figure is drawn at all; the name, mode line and master light are
        // already on the strip.
        if (figW < 120) {
            return;
        }
        // The speed figure is added only from 300 pixels up, and the cell width divides by three
        // instead of two.
        boolean third = figW >= 300;
        float orderW = Math.min(118, figW * 0.4f);
        float cellW = (figW - orderW) / (third ? 3 : 2);

        float x = figX;
        figure(ps, x, inner, cellW, "ALT", whole(readout.altitude), heightColor(frame, skin), 2, "");
        x += cellW;
        figure(ps, x, inner, cellW, "V/S", signed(readout.verticalSpeed), vsColor(frame, skin), 1.5f, "");
        x += cellW;
        if (third) {
            // Airspeed is shown when the readout says air was measured, otherwise ground speed,
            // and the label changes to match.
            figure(ps, x, inner, cellW, readout.airMeasured ? "AIRSPEED" : "SPEED",
                tenth(readout.airMeasured ? readout.airspeed : readout.groundSpeed), skin.ink(), 1.5f, "b/s");
            x += cellW;
        }
        // An unknown helm shows "--" in the fainter ink rather than a word.
        var order = helm.known() ? HelmWords.order(helm.order()) : "--";
        // The order word drops from scale 1.5 to 1 when it would not fit its cell with 4 pixels to
        // spare.
        figure(ps, x, inner, orderW, "ORDER", order, helm.known() ? skin.ink() : skin.ink3(),
            ps.textWidth(order, 1.5f) <= orderW - 4 ? 1.5f : 1f, "");
    }
    
    /** One figure of the instrument strip: small label, large number, optional unit beside it. */
    private static void figure(PanelSurface ps, float x, Rect inner, float cellW, String label,
            String value, int color, float valueScale, String unit) {
        // Smaller values sit lower, so the sizes line up along one row.
        float valueTop = inner.y + 11 + (2 - valueScale) * 4;
        ps.text(Text.truncate(ps, value, cellW - 6, valueScale), x, valueTop, color, valueScale);
        // The unit only where it fits.
        if (!unit.isEmpty() && ps.textWidth(value, valueScale) + ps.textWidth(unit, 1f) + 10 <= cellW) {
            // The unit sits 3 pixels after the value and is dropped by the line-height difference,
            // so its bottom lines up with the larger value's.
            ps.text(unit, x + ps.textWidth(value, valueScale) + 3, valueTop
                    + Text.lineHeight(valueScale) - Text.lineHeight(1), labelInk(), 1);
        }
        // The label sits on the strip's top row, above every value.
        ps.text(label, x, inner.y + 1, labelInk(), 1);
    }
    
    /**
     * A fixed label colour, the same whatever the skin.
     */
    private static int labelInk() {
        return 0xFF5F6773;
    }
    
    /** Who is being asked to fly her, in words. */
    static String modeLine(AirframeReadout readout) {
        // Three phrasings: pilot at the helm (mode and name), nobody flying ("No pilot" with how
        // long), or the mode with how long it has held.
        var helm = readout.snapshot.helm();
        if (!helm.known()) {
            return readout.landed ? "on the ground" : "no helm reported";
        }
        String mode = HelmWords.mode(helm.mode());
        // A known mode word keeps its first character and lowercases the rest, so "HOLD ALT"
        // becomes "Hold alt"; an unknown mode is shown as the raw string.
        mode = mode.isEmpty() ? helm.mode() : mode.charAt(0) + mode.substring(1).toLowerCase(Locale.ROOT);
        // Long.MIN_VALUE marks an unknown start time, giving -1 and no duration; otherwise the age
        // in game ticks, turned into seconds by dividing by 20.
        long since = helm.since() == Long.MIN_VALUE ? -1 : readout.snapshot.gameTime() - helm.since();
        String for_ = since >= 0 ? AerialAlerts.duration(since / 20.0) : "";
        // With a pilot aboard the duration is left out; the pilot's name is added only when
        // non-empty.
        if (helm.atHelm()) {
            return mode + (helm.pilot().isEmpty() ? "" : ": " + helm.pilot());
        }
        if (helm.unattended()) {
            // The mode is lowercased whole after "No pilot: ": a mode "Hover" held 600 ticks reads
            // "No pilot: hover, " then the duration of 30 seconds.
            return "No pilot: " + mode.toLowerCase(Locale.ROOT) + (for_.isEmpty() ? "" : ", " + for_);
        }
        return mode + (for_.isEmpty() ? "" : ", " + for_);
    }
    
    /** The single light at the right of the strip: green is peace, red is fix this now. */
    public static void master(PanelSurface ps, Rect area, AerialFrame frame) {
        // The worst level with advisories treated as none, and how many alerts reach caution or
        // higher, drive the light's colour and wording.
        var worst = worstRaised(frame);
        int count = AeroArt.countAtLeast(frame.alerts(), AerialAlerts.Level.CAUTION);
        // Critical takes the critical colour, caution the caution colour, and anything else the
        // clear colour.
        int color = worst == AerialAlerts.Level.CRITICAL ? 0xFFFF5A47
                : worst == AerialAlerts.Level.CAUTION ? 0xFFFBBF24 : 0xFF34D399;
        String word = worst == AerialAlerts.Level.CRITICAL ? "WARNING " + count
                : worst == AerialAlerts.Level.CAUTION ? "CAUTION " + count : "ALL CLEAR";
        String abbrev = worst == null
                ? "CLEAR" : (worst == AerialAlerts.Level.CRITICAL ? "WARN " : "CAUT ") + count;
        String terse = worst == null ? "OK" : Integer.toString(count);
        // Three wordings tried in turn against the light's width less 6: the full word with count,
        // a four-letter abbreviation with count, then the count alone or "OK".
        String text = ps.textWidth(word, 1) <= area.w - 6 ? word
            : ps.textWidth(abbrev, 1) <= area.w - 6 ? abbrev : terse;
        // All clear draws only a faint outline with faint text; a raised level fills the light and
        // writes in dark ink on it.
        if (worst == null) {
            Shapes.roundedRectOutline(ps, area, 4, 1, Tokens.alpha(color, 0.45f));
            ps.textCenterV(text, area.centerX(), area.centerY(), Tokens.alpha(color, 0.85f), 1);
        } else {
            Shapes.roundedRect(ps, area, 4, color);
            ps.textCenterV(text, area.centerX(), area.centerY(), 0xFF0A0B0E, 1);
        }
    }
    
    /** The master light lights for caution and up; an advisory is still all clear to it. */
    static AerialAlerts.Level worstRaised(AerialFrame frame) {
        // The master light ignores advisories, so an advisory-only frame shows all clear here.
        var worst = frame.worst();
        return worst == AerialAlerts.Level.ADVISORY ? null : worst;
    }

    /**
     * The height figure's colour: the worst of the terrain, sink-rate and
     * lift-short alerts.
     */
    static int heightColor(AerialFrame frame, AeroSkin skin) {
        // The worst alert wins, not the first one in the list.
        AerialAlerts.Level best = null;
        // Only terrain, sink-rate and lift-short alerts count. The comparison uses the enum's
        // declaration order, so the later-declared, more severe level replaces a lesser one.
        for (var a : frame.alerts()) {
            if ((a.code() == AerialAlerts.Code.TERRAIN || a.code() == AerialAlerts.Code.SINK_RATE || a.code() == AerialAlerts.Code.LIFT_SHORT)
                    && (best == null || a.level().compareTo(best) > 0))
                best = a.level();
        }
        // With only an advisory among those codes, or none, the figure keeps the skin's ink.
        return best == AerialAlerts.Level.CRITICAL ? 0xFFFF5A47
            : best == AerialAlerts.Level.CAUTION ? 0xFFFBBF24 : skin.ink();
    }
    
    /** The vertical rate is red on a critical sink-rate alert, amber on any other one. */
    static int vsColor(AerialFrame frame, AeroSkin skin) {
        // The first sink-rate alert in the list decides, whatever its level; with none the figure
        // keeps the skin's ink.
        for (var a : frame.alerts()) {
            if (a.code() == AerialAlerts.Code.SINK_RATE) {
                return a.level() == AerialAlerts.Level.CRITICAL ? 0xFFFF5A47 : 0xFFFBBF24;
            }
        }
        return skin.ink();
    }
    
    /** The Bridge's instruments and the headline under them, as rectangles. */
    public record Layout(Rect portrait, Rect tape, Rect dial, Rect order, Rect lift, Rect alerts, Rect headline) {
    }

    /**
     * The Bridge's rectangles in an area. The portrait keeps what is left; the
     * tape sits beside it; the rail on the right holds the telegraph dial, the
     * order words, the lift gauge and, where there is room, the alert list;
     * the headline runs under them all.
     */
    public static Layout layout(Rect area) {
        // A worked case for an area 600 by 320: the headline strip is 28 high, the top band 286;
        // the rail is min(156, 196) = 156; the tape is 52 wide at x 384, and the portrait keeps
        // 376.
        float stripH = area.h >= 260 ? 28 : 22;
        Rect top = new Rect(area.x, area.y, area.w, area.h - stripH - 6);
        float rail = Math.max(128, Math.min(area.w * 0.26f, 196));
        float tapeW = area.w >= 560 ? 52 : 44;
        // The rail is cut from the right of the top band, the tape just left of it with GAP
        // between, and the portrait takes every pixel to the left of that.
        Rect right = new Rect(top.right() - rail, top.y, rail, top.h);
        Rect tape = new Rect(right.x - GAP - tapeW, top.y, tapeW, top.h);
        Rect portrait = new Rect(top.x, top.y, tape.x - GAP - top.x, top.h);
        // The dial takes most of the rail.
        float dialH = Math.min(right.w * 0.56f, right.h * 0.46f);
        Rect dial = new Rect(right.x, right.y, right.w, dialH);
        Rect order = new Rect(right.x, dial.bottom(), right.w, 30);
        Rect lift = new Rect(right.x, order.bottom() + 6, right.w, 42);
        float under = right.bottom() - lift.bottom() - 6;
        // When fewer than 44 pixels remain under the lift gauge the alert slot is Rect.EMPTY,
        // which bridge checks before drawing the list.
        Rect alerts = under >= 44 ? new Rect(right.x, lift.bottom() + 6, right.w, under) : Rect.EMPTY;
        return new Layout(portrait, tape, dial, order, lift, alerts,
            new Rect(area.x, area.bottom() - stripH, area.w, stripH));
    }
    
    /** The Bridge itself in an area. */
    public static void bridge(PanelSurface ps, Rect area, AerialFrame frame, AeroSkin skin) {
        // Every instrument is placed from the one layout, so a change to layout moves them
        // together.
        var l = layout(area);
        var readout = frame.readout();
        portrait(ps, l.portrait(), frame, skin, true);
        altitudeTape(ps, l.tape(), readout, skin);
        // The dial and the order words under it share one card.
        Shapes.card(ps, new Rect(l.dial().x, l.dial().y, l.dial().w, l.order().bottom() - l.dial().y),
            6, skin.card(), skin.cardEdge());
        // The dial is inset 6 on three sides and not at the bottom, so it runs down to the order
        // words.
        telegraph(ps, l.dial().inset(6, 6, 6, 0), frame, skin, true);
        orderWords(ps, l.order(), readout, skin);
        liftGauge(ps, l.lift(), readout, skin);
        if (!l.alerts().isEmpty()) {
            alertList(ps, l.alerts(), frame, skin);
        }
        headline(ps, l.headline(), frame, skin, 1.5f);
    }
    
    // --- The flight instruments --------------------------------------------
    
    /**
     * The flight portrait: the Aerial in side elevation, pitched with her
     * attitude, against the ground, the ceiling and the held levels.
     *
     * <p>{@code true} draws the full frame: labels, compass band, every
     * overlay; {@code false} draws the bare picture.
     */
    public static void portrait(PanelSurface ps, Rect area, AerialFrame frame,
            AeroSkin skin, boolean full) {
        // The boolean form maps onto the two ends of the detail scale; DETAIL_LEVELS is reachable
        // only through the int form.
        portrait(ps, area, frame, skin, full ? DETAIL_FULL : DETAIL_NONE);
    }

    /** The portrait at an explicit detail level, {@link #DETAIL_NONE} to {@link #DETAIL_FULL}. */
    public static void portrait(PanelSurface ps, Rect area, AerialFrame frame,
            AeroSkin skin, int detail) {
        // full adds the compass, the lift and weight tags, and the corner tags; levels adds the
        // level labels, the ground text and the gas percentage.
        boolean full = detail >= DETAIL_FULL;
        boolean levels = detail >= DETAIL_LEVELS;
        var readout = frame.readout();
        var snapshot = readout.snapshot;
        var silhouette = snapshot.silhouette();
        Shapes.card(ps, area, 6, skin.card(), skin.cardEdge());
        Rect sky = area.inset(1);
        Shapes.gradientV(ps, sky.inset(0, 2, 0, 2), skin.skyTop(), skin.skyLow());
        ps.advanceLayer();
        
        // The compass ribbon, only in the full frame and where there is room.
        float compassH = full && sky.h >= 90 ? 17 : 0;
        if (compassH > 0) {
            compass(ps, new Rect(sky.x + 4, sky.y + 3, sky.w - 8, compassH - 3), readout, skin);
        }
        Rect view = new Rect(sky.x, sky.y + compassH, sky.w, sky.h - compassH);
        // With no outline, or a view under 30 by 20, only the message is drawn and nothing below
        // runs.
        if (silhouette.isEmpty() || view.h < 20 || view.w < 30) {
            ps.textCenterV("The Aerial has not sent its outline", view.centerX(), view.centerY(),
                skin.ink3(), 1f);
            return;
        }
        
        // The projection: body units to pixels, leaving room around the hull.
        double du = silhouette.cols() * silhouette.cell();
        double dv = silhouette.sideRows() * silhouette.cell();
        float scale = (float) Math.max(0.5, Math.min(
            (view.w - 20) * 0.88 / du,
            (view.h - 12) * 0.64 / dv));
        // The centre of the silhouette in body coordinates, forward and up.
        double cu = silhouette.originF() + du * 0.5;
        double cv = silhouette.originU() + dv * 0.5;
        // ox is chosen so that centre falls on the view's middle column.
        float ox = view.centerX() - (float) (cu * scale);
        // The anchor sits below centre: the balloons need the room above the hull.
        float oy = view.y + view.h * 0.47f + (float) (cv * scale);
        // The pitch in degrees becomes the rotation for every point in the picture, through cosT
        // and sinT.
        double theta = Math.toRadians(readout.pitch);
        float cosT = (float) Math.cos(theta);
        float sinT = (float) Math.sin(theta);
        
        // The Aerial stays at the anchor while the ground and every level are drawn at their
        // height difference from her altitude, on the same scale as the hull.
        double trueAlt = readout.altitude;
        var helm = snapshot.helm();
        
        // --- The ground: a terrain profile across the view, or a line in words.
        ground(ps, view, readout, skin, ox, oy, scale, levels);
        
        // --- The levels: the ceiling, the guard and the hold; their labels
        // only from DETAIL_LEVELS up.
        double trueHeld = helm.known() && Double.isFinite(helm.heldAltitude()) ? helm.heldAltitude()
            : snapshot.autopilot().engaged() ? snapshot.autopilot().targetAltitude() : Double.NaN;
        double flownAlt = helm.known() ? helm.flownAltitude() : Double.NaN;
        // A NaN ceiling from ceilingOf is handled the same way: its level line is skipped.
        double ceiling = ceilingOf(readout);
        level(ps, view, oy - (float) ((ceiling - trueAlt) * scale), skin.limit(),
            levels ? "ceiling " + whole(ceiling) : null, true);
        // The guard line appears only when the flown altitude is more than half a block above the
        // held one.
        if (Double.isFinite(flownAlt) && Double.isFinite(trueHeld) && flownAlt > trueHeld + 0.5) {
            level(ps, view, oy - (float) ((flownAlt - trueAlt) * scale),
                Tokens.alpha(skin.held(), 0.55f),
                levels ? "guard " + whole(flownAlt) : null, false);
        }
        level(ps, view, oy - (float) ((trueHeld - trueAlt) * scale), skin.held(),
            levels ? "hold " + whole(trueHeld) : null, false);
        ps.advanceLayer();
        
        // --- The hull and envelope, every cell through the live orientation.
        float cell = (float) (silhouette.cell() * scale);
        int[] envRows = envelopeRows(silhouette);
        double fillLine = gasFill(snapshot);
        // gasY is the fill line as a row position, counted from the top of the envelope band down.
        // For rows 2 to 7 (six rows) at fill 0.5, gasY = 8 - 3 = 5, so rows 5, 6 and 7, whose
        // centres are at or above 5, hold gas. Higher rows project higher on screen, since project
        // subtracts u. No envelope or no fill gives infinity, so no row qualifies.
        double gasY = envRows == null || !Double.isFinite(fillLine) ? Double.POSITIVE_INFINITY
            : envRows[1] + 1 - fillLine * (envRows[1] - envRows[0] + 1);
        boolean seams = cell >= 5;
        for (int row = 0; row < silhouette.sideRows(); row++) {
            for (int col = 0; col < silhouette.cols(); col++) {
                if (silhouette.sideAt(col, row)) {
                    boolean env = silhouette.envSideAt(col, row);
                    int fill = env ? skin.envelope() : skin.hull();
                    if (env && row + 0.5 >= gasY) {
                        // Gas in the fabric, shaded by its depth in the envelope.
                        float depth = (float) ((envRows[1] + 1 - (row + 0.5))
                            / Math.max(1, (envRows[1] + 1 - gasY)));
                        fill = Tokens.mix(fill, skin.gas(), Math.max(0.12f, 0.78f - 0.48f * depth));
                    }
                    // A seam colour of 0 tells cell to draw no seam lines.
                    cell(ps, ox, oy, scale, cosT, sinT,
                        silhouette.originF() + col * silhouette.cell(),
                        silhouette.originU() + row * silhouette.cell(),
                        silhouette.cell(), fill, seams ? (env ? skin.envelopeSeam() : skin.hullEdge()) : 0);
                }
            }
        }
        ps.advanceLayer();
        
        // The outline last of the hull, so the shape reads true over its own gradient.
        outline(ps, silhouette, ox, oy, scale, cosT, sinT, Tokens.alpha(0xFF98A0AD, 0.55f));
        ps.advanceLayer();
        
        // The body's forward axis, for placing everything along the hull.
        V3 nose = snapshot.body().nose();
        // --- The burners under each balloon's envelope.
        for (var balloon : snapshot.balloons()) {
            // Each balloon's burners hang under the envelope band found from the silhouette.
            burners(ps, balloon, silhouette, ox, oy, scale, cosT, sinT, nose, skin);
        }
        
        // The arrows are scaled against the largest static thrust, but never against less than 1.
        // With static thrusts 40 and 60 a prop giving 30 gets half of max(8, 2.4 × cell pixels):
        // at 15.7 pixels per cell, 0.5 × 37.7 = 18.8 pixels.
        double thrustScale = 1;
        for (var prop : readout.props) {
            thrustScale = Math.max(thrustScale, Math.abs(prop.prop().staticThrust()));
        }
        // --- The propellers, each with an arrow as long as the thrust it makes now.
        for (var prop : readout.props) {
            V3 at = prop.prop().position();
            float[] point = project(ox, oy, scale, cosT, sinT, at.dot(nose), at.y());
            var dir = prop.prop().direction();
            // The propeller size is 90% of a cell in pixels, held between 2.5 and 7.
            propeller(ps, point[0], point[1], Math.max(2.5f, Math.min(cell * 0.9f, 7)),
                prop.prop().active(), skin);
            double len = AirframeMath.clamp(prop.thrust() / thrustScale, 0, 1)
                * Math.max(8, cell * 2.4);
            // Arrows of 2 pixels or less are skipped, which includes props giving no thrust.
            if (len > 2) {
                // len is in pixels, so it is divided by scale to step along the prop's direction
                // in body units before projecting the tip.
                float[] tip = project(ox, oy, scale, cosT, sinT,
                    at.dot(nose) + dir.dot(nose) * len / scale, at.y() + dir.y() * len / scale);
                arrow(ps, point[0], point[1], tip[0], tip[1], 1.6f, skin.engine());
            }
        }
        // --- The parts: thrusters, lit lamps and guns inside the view.
        for (var part : snapshot.parts().parts()) {
            V3 at = part.at();
            float[] point = project(ox, oy, scale, cosT, sinT, at.dot(nose), at.y());
            // Parts whose projected point falls outside the view are skipped, so markers are never
            // drawn over the card edge.
            if (!inside(view, point[0], point[1])) {
                continue;
            }
            // Kind 1 draws a thruster, kind 3 a lamp, kind 5 a gun; every other kind draws
            // nothing.
            switch (part.kind()) {
                case 1 -> thruster(ps, point[0], point[1], part, nose, cosT, sinT, Math.max(3, cell), skin);
                case 3 -> {
                    // A lamp shows only when its value is over 0.5; its extra value, cast to int,
                    // picks the colour in lampColor.
                    if (part.value() > 0.5) {
                        Shapes.circle(ps, point[0], point[1], Math.max(1.8f, cell * 0.35f), lampColor((int) part.extra()));
                    }
                }
                case 5 -> gun(ps, point[0], point[1], Math.max(3, cell * 0.8f));
                default -> {
                }
            }
        }
        ps.advanceLayer();
        
        // --- The balance: lift up from its centre, weight down from the centre of mass.
        float[] com = {ox, oy};
        float comR = Math.max(3.5f, Math.min(6, cell * 0.55f));
        // The balance arrows are 22% of the view height or 3.2 cells, whichever is smaller, but
        // never under 16 pixels.
        float arrowLen = Math.max(16, Math.min(view.h * 0.22f, cell * 3.2f));
        // Where the solver has not said where lift acts, the balloons' lift-weighted centre stands in.
        V3 lift = readout.liftCentre.isFinite() ? readout.liftCentre : balloonCentre(snapshot);
        float[] liftTip = lift == null ? null : project(ox, oy, scale, cosT, sinT, lift.dot(nose), lift.y());
        // The lift tag prefers the readout's support fraction, then the helm's lift use with "of
        // most", then the bare word.
        String liftWord = Double.isFinite(readout.support) ? "LIFT " + AeroInstruments.pct(readout.support)
            : helm.known() && Double.isFinite(helm.liftUse()) ? "LIFT " + AeroInstruments.pct(helm.liftUse()) + " of most"
            : "LIFT";
        if (liftTip != null) {
            // The lift arrow starts comR above the lift point and points straight up the screen,
            // whatever the pitch.
            outlinedArrow(ps, liftTip[0], liftTip[1] - comR, liftTip[0], liftTip[1] - comR - arrowLen,
                skin.ink(), 0xFF0A0B0E);
            if (full) {
                tag(ps, view, liftTip[0] + 5, liftTip[1] - comR - arrowLen - 1, liftWord, skin, skin.ink());
            }
        }
        // The weight arrow points straight down from the marker's lower edge; it is drawn before
        // the marker so the marker covers its start.
        outlinedArrow(ps, com[0], com[1] + comR, com[0], com[1] + comR + arrowLen,
            skin.ink2(), 0xFF0A0B0E);
        centreOfMass(ps, com[0], com[1], comR);
        if (full) {
            String weightWord = Double.isFinite(readout.carried)
                ? "WEIGHT " + Text.group(Math.round(readout.carried)) + " kpg" : "WEIGHT";
            tag(ps, view, com[0] + 5, com[1] + comR + arrowLen - 11, weightWord, skin, skin.ink2());
            
            // --- Corner tags down the right edge: load aboard, weighing off, staff holds.
            float tagY = view.y + 4;
            // Load is reported only above half a unit, rounded to whole kpg.
            if (Double.isFinite(readout.load) && readout.load > 0.5) {
                tagY = cornerTag(ps, view, tagY,
                    "+" + Math.round(readout.load) + " kpg aboard, weighed", skin.held(), skin);
            }
            if (helm.weighing()) {
                tagY = cornerTag(ps, view, tagY, "WEIGHING OFF", skin.held(), skin);
            }
            if (helm.staff() > 0) {
                // A staff value of 2 reads as pinned, any other positive value as held.
                cornerTag(ps, view, tagY, helm.staff() == 2 ? "PINNED BY A STAFF" : "HELD BY A STAFF",
                    skin.held(), skin);
            }
        }
        // The gas percentage needs the levels detail, a finite fill and an envelope band.
        if (levels && Double.isFinite(fillLine) && envRows != null) {
            String gas = "gas " + AeroInstruments.pct(fillLine);
            ps.text(gas, view.right() - 5 - ps.textWidth(gas, 1), view.bottom() - 12, skin.gas(), 1);
        }
    }
    
    /**
     * Rotates the body point by the pitch and flips the up axis, because screen y grows downward.
     * At 0° a point (f, u) goes to (ox + f × scale, oy - u × scale); at 90° the point (1, 0) goes
     * to (ox, oy - scale), so forward points up the screen.
     */
    static float[] project(float ox, float oy, float scale, float cosT, float sinT, double f, double u) {
        return new float[]{
            ox + (float) (f * cosT - u * sinT) * scale,
            oy - (float) (f * sinT + u * cosT) * scale
        };
    }
    
    /**
     * Each body cell is its four corners projected and filled as two triangles, so it stays a true
     * parallelogram at any pitch. Seams are drawn only along the a-b and a-d sides; the other two
     * sides come from the neighbouring cells' own seams.
     */
    private static void cell(PanelSurface ps, float ox, float oy, float scale, float cosT,
            float sinT, double f, double u, double size, int color, int seam) {
        float[] a = project(ox, oy, scale, cosT, sinT, f, u);
        float[] b = project(ox, oy, scale, cosT, sinT, f + size, u);
        float[] c = project(ox, oy, scale, cosT, sinT, f + size, u + size);
        float[] d = project(ox, oy, scale, cosT, sinT, f, u + size);
        ps.tri(a[0], a[1], color, b[0], b[1], color, c[0], c[1], color);
        ps.tri(a[0], a[1], color, c[0], c[1], color, d[0], d[1], color);
        if (seam != 0) {
            Shapes.line(ps, a[0], a[1], b[0], b[1], 0.6f, Tokens.alpha(seam, 0.8f));
            Shapes.line(ps, a[0], a[1], d[0], d[1], 0.6f, Tokens.alpha(seam, 0.8f));
        }
    }
    
    /**
     * A side is outlined wherever the neighbouring cell is not part of the side view, so only the
     * outer edge and the rims of holes get lines. Neighbours are asked for at row and column -1
     * and one past the last on every side.
     */
    private static void outline(PanelSurface ps, AerialSnapshot.Silhouette silhouette,
            float ox, float oy, float scale, float cosT, float sinT, int color) {
        double cell = silhouette.cell();
        for (int row = 0; row < silhouette.sideRows(); row++) {
            for (int col = 0; col < silhouette.cols(); col++) {
                if (!silhouette.sideAt(col, row)) {
                    continue;
                }
                double f = silhouette.originF() + col * cell;
                double u = silhouette.originU() + row * cell;
                // A higher row has a higher u, so a missing neighbour above gives the edge at u +
                // cell, and a missing one below gives the edge at u.
                if (!silhouette.sideAt(col, row + 1)) {
                    edge(ps, ox, oy, scale, cosT, sinT, f, u + cell, f + cell, u + cell, color);
                }
                if (!silhouette.sideAt(col, row - 1)) {
                    edge(ps, ox, oy, scale, cosT, sinT, f, u, f + cell, u, color);
                }
                if (!silhouette.sideAt(col - 1, row)) {
                    edge(ps, ox, oy, scale, cosT, sinT, f, u, f, u + cell, color);
                }
                if (!silhouette.sideAt(col + 1, row)) {
                    edge(ps, ox, oy, scale, cosT, sinT, f + cell, u, f + cell, u + cell, color);
                }
            }
        }
    }
    
    private static void edge(PanelSurface ps, float ox, float oy, float scale, float cosT,
            float sinT, double f0, double u0, double f1, double u1, int color) {
        float[] a = project(ox, oy, scale, cosT, sinT, f0, u0);
        float[] b = project(ox, oy, scale, cosT, sinT, f1, u1);
        Shapes.line(ps, a[0], a[1], b[0], b[1], 1, color);
    }
    
    // --- Helm answers as pixels --------------------------------------------
    
    /**
     * Where the sky ends: the helm's own ceiling while it flies when the helm
     * is known, otherwise the readout's ceiling while she is aloft and below it.
     */
    static double ceilingOf(AirframeReadout r) {
        // A known helm answers for itself: its ceiling while flying, else NaN. Without a helm the
        // readout's ceiling counts only while she is off the ground and below it.
        var h = r.snapshot.helm();
        if (h.known()) {
            return h.flying() ? h.ceiling() : Double.NaN;
        }
        return Double.isFinite(r.ceilingY) && r.ceilingY > r.altitude && !r.landed ? r.ceilingY : Double.NaN;
    }
    
    /**
     * The first and last rows of the envelope band, or null when the
     * silhouette has no envelope.
     */
    static int[] envelopeRows(AerialSnapshot.Silhouette silhouette) {
        // With no envelope, or no envelope cell found, the result is null; callers check for null
        // before indexing.
        if (!silhouette.hasEnvelope()) {
            return null;
        }
        // The sentinels stay crossed when no cell matches, which the first > last test turns into
        // null.
        int first = Integer.MAX_VALUE;
        int last = Integer.MIN_VALUE;
        for (int row = 0; row < silhouette.sideRows(); row++) {
            for (int col = 0; col < silhouette.cols(); col++) {
                if (silhouette.envSideAt(col, row)) {
                    first = Math.min(first, row);
                    last = Math.max(last, row);
                }
            }
        }
        return first > last ? null : new int[]{first, last};
    }
    
    /** Total filled over total capacity, over the balloons that report both. */
    static double gasFill(AerialSnapshot snapshot) {
        // Balloons with a non-finite fill or capacity, or a capacity of zero or less, are left out
        // entirely. Fills of 30 of 100 and 50 of 100 give 0.4; with none counted the result is
        // NaN, which turns the gas shading and its percentage off.
        double filled = 0, capacity = 0;
        for (var b : snapshot.balloons()) {
            if (Double.isFinite(b.filled()) && Double.isFinite(b.capacity()) && b.capacity() > 0) {
                filled += b.filled();
                capacity += b.capacity();
            }
        }
        return capacity > 0 ? AirframeMath.clamp(filled / capacity, 0, 1) : Double.NaN;
    }
    
    /** The lift-weighted centre of the balloons' positions. */
    private static V3 balloonCentre(AerialSnapshot snapshot) {
        // Each balloon's weight is its lift floored at 1e-6, so zero or negative lift still counts
        // a little: lifts 1 and 3 at heights 0 and 10 put the centre at height 7.5. When no
        // balloon has a finite position and lift, the weight is zero and null is returned.
        V3 sum = V3.ZERO;
        double weight = 0;
        for (var b : snapshot.balloons()) {
            if (b.position().isFinite() && Double.isFinite(b.lift())) {
                sum = sum.plus(b.position().times(Math.max(1e-6, b.lift())));
                weight += Math.max(1e-6, b.lift());
            }
        }
        return weight > 0 ? sum.times(1 / weight) : null;
    }
    
    /**
     * The ground along the flight heading: the terrain profile sampled across
     * the view. When there is no profile or it never reaches into the view,
     * the height above ground is written instead.
     */
    private static void ground(PanelSurface ps, Rect view, AirframeReadout readout,
            AeroSkin skin, float ox, float oy, float scale, boolean full) {
        // The profile is sampled along the horizontal forward direction through the body's
        // position; when there is no terrain or no usable direction, only the height in words is
        // shown.
        AerialSnapshot.Terrain terrain = readout.snapshot.terrain();
        V3 pos = readout.snapshot.body().position();
        V3 ahead = readout.forward.horizontal().normalized();
        if (terrain.size() == 0 || ahead.length() < 0.5) {
            groundTag(ps, view, readout, skin, full);
            return;
        }
        // About one sample every 3 pixels, never fewer than 2: a view 376 wide takes 126 samples,
        // 3.008 pixels apart.
        int samples = Math.max(2, (int) (view.w / 3) + 1);
        float[] points = new float[samples * 2];
        int count = 0;
        boolean onScreen = false;
        for (int i = 0; i < samples; i++) {
            float sx = view.x + i * (view.w / (samples - 1));
            // A screen column is turned back into a forward distance from the anchor; the slice
            // stays level and is not tilted with the pitch.
            double along = (sx - ox) / scale;
            double groundY = terrain.heightAt(pos.x() + ahead.x() * along, pos.z() + ahead.z() * along);
            // Samples with no finite height are dropped, so the drawn line joins only the points
            // that have one.
            if (!Double.isFinite(groundY)) {
                continue;
            }
            // Each ground height is placed by its difference from her altitude, on the same scale
            // as the hull and levels.
            float sy = oy - (float) ((groundY - readout.altitude) * scale);
            // The profile counts as visible only if some sample lies above the view's bottom;
            // ground entirely below her shows the words instead.
            onScreen |= sy < view.bottom() - 1;
            points[count * 2] = sx;
            // Heights are clamped into the view so the filled area never spills over the card.
            points[count * 2 + 1] = Math.max(view.y, Math.min(view.bottom(), sy));
            count++;
        }
        if (count < 2 || !onScreen) {
            groundTag(ps, view, readout, skin, full);
            return;
        }
        Shapes.areaFill(ps, points, count, view.bottom(), skin.earth(), skin.earth());
        Shapes.polyline(ps, points, count, 1.2f, skin.earthEdge());
    }
    
    /** The ground in words, when there is nothing to draw under her. */
    private static void groundTag(PanelSurface ps, Rect view, AirframeReadout readout, AeroSkin skin, boolean full) {
        // The call passes the portrait's levels flag as full; the words need that and a finite
        // height above ground.
        if (full && Double.isFinite(readout.agl)) {
            ps.textCenter("ground " + whole(readout.agl) + " b below", view.centerX(),
                view.bottom() - 12, skin.ink3(), 1);
        }
    }
    
    /**
     * A level across the gauge on the model's altitude scale: dashed with a
     * short tag while it is inside the view. Out of view, every level but the
     * limit is pinned to the nearer edge with an arrow and its tag.
     */
    private static void level(PanelSurface ps, Rect view, float y, int color, String tag, boolean limit) {
        // NaN and infinite altitudes end here, so callers can pass any level unchecked.
        if (!Float.isFinite(y)) {
            return;
        }
        // A line within 3 pixels of either edge counts as out of view.
        boolean inView = y > view.y + 3 && y < view.bottom() - 3;
        if (inView) {
            // Dashes 5 pixels long, one every 9, the last one shortened at the right margin.
            for (float x = view.x + 3; x < view.right() - 3; x += 9f) {
                Shapes.rect(ps, x, y - 0.75f, Math.min(5, view.right() - 3 - x), 1.5f, color);
            }
            if (tag != null && ps.textWidth(tag, 1) + 10 <= view.w) {
                // The tag sits above the line unless that would cross the top, then below it; a
                // tag wider than the view less 10 is dropped.
                ps.text(tag, view.x + 5, y > view.y + 14 ? y - 11 : y + 3, color, 1);
            }
            return;
        }
        // The ceiling is never pinned, and an untagged level has nothing to pin.
        if (limit || tag == null) {
            return;
        }
        boolean above = y <= view.y + 3;
        float ty = above ? view.y + 5 : view.bottom() - 5;
        float tx = view.x + 8;
        // The arrow points off the edge the level lies beyond.
        if (above) {
            ps.tri(tx, ty - 1, color, tx - 4, ty + 5, color, tx + 4, ty + 5, color);
        } else {
            ps.tri(tx, ty + 1, color, tx + 4, ty - 5, color, tx - 4, ty - 5, color);
        }
        // The pinned tag sits beside the arrow, above the bottom edge or below the top one.
        ps.text(tag, tx + 7, above ? ty - 1 : ty - 9, color, 1);
    }
    
    /**
     * The burner row: one small burner per heater, hanging under the
     * envelope's belly, each with a flame while it is lit.
     */
    private static void burners(PanelSurface ps, AerialSnapshot.Balloon balloon,
            AerialSnapshot.Silhouette silhouette, float ox, float oy, float scale,
            float cosT, float sinT, V3 nose, AeroSkin skin) {
        // No burners are drawn without heaters or with a non-finite balloon position.
        if (balloon.heaters() <= 0 || !balloon.position().isFinite()) {
            return;
        }
        int[] envRows = envelopeRows(silhouette);
        // The burners hang 0.6 cell under the envelope band's lowest row; with no band they hang 2
        // units under the balloon's own position.
        double underU = envRows == null ? balloon.position().y() - 2 : silhouette.originU() + envRows[0] * silhouette.cell();
        double at = balloon.position().dot(nose);
        double spacing = Math.max(1, silhouette.cell()) * 1.2;
        for (int i = 0; i < balloon.heaters(); i++) {
            // Heaters spread evenly about the balloon's forward position: three heaters at spacing
            // 1.2 sit at -1.2, 0 and +1.2.
            double along = at + (i - (balloon.heaters() - 1) * 0.5) * spacing;
            float[] forge = project(ox, oy, scale, cosT, sinT, along, underU - 0.6 * silhouette.cell());
            // The first lit heaters in order show a flame; a negative lit count is treated as
            // none.
            boolean lit = i < Math.max(0, balloon.lit());
            // The burner size is 35% of a cell in pixels, held between 1.6 and 3.5.
            float s = Math.max(1.6f, Math.min(3.5f, (float) (0.35 * silhouette.cell() * scale)));
            // The burner mouth, then the flame when lit.
            Shapes.rect(ps, forge[0] - s, forge[1] - s * 0.6f, s * 2, s * 1.2f, 0xFF323844);
            if (lit) {
                ps.tri(forge[0] - s * 0.8f, forge[1] - s * 0.6f, Tokens.alpha(skin.gas(), 0.95f),
                    forge[0] + s * 0.8f, forge[1] - s * 0.6f, Tokens.alpha(skin.gas(), 0.95f),
                    forge[0], forge[1] - s * 2.6f, Tokens.alpha(0xFFE3B341, 0.9f));
            }
        }
    }
    
    /**
     * A propeller seen edge-on: a blade bar and a hub, in ink when active and
     * faint when not.
     */
    private static void propeller(PanelSurface ps, float x, float y, float r, boolean active, AeroSkin skin) {
        // The blade bar is r above and below the hub, and the hub is never smaller than 1.3
        // pixels.
        int ink = active ? skin.ink2() : skin.ink3();
        Shapes.rect(ps, x - 0.9f, y - r, 1.8f, r * 2, ink);
        Shapes.circle(ps, x, y, Math.max(1.3f, r * 0.35f), ink);
    }

    /**
     * A thruster: a stub along the part's own direction, and a plume that
     * lengthens with its output while it is working.
     */
    private static void thruster(PanelSurface ps, float x, float y, AerialSnapshot.Part part,
            V3 nose, float cosT, float sinT, float size, AeroSkin skin) {
        // The thruster's direction is flattened and rotated the same way as positions in project,
        // with the up part negated for screen y.
        double fe = part.dir().dot(nose);
        double fu = part.dir().y();
        // The axis in the gauge; pointing forward when the direction has no length on screen.
        float dx = (float) (fe * cosT - fu * sinT);
        float dy = (float) -(fe * sinT + fu * cosT);
        float len = (float) Math.hypot(dx, dy);
        // A direction with almost no length on screen falls back to pointing right along the
        // screen.
        float ux = len > 1e-4f ? dx / len : 1;
        float uy = len > 1e-4f ? dy / len : 0;
        int ink = skin.ink2();
        Shapes.line(ps, x - ux * size * 0.6f, y - uy * size * 0.6f,
            x + ux * size * 0.4f, y + uy * size * 0.4f, Math.max(2, size * 0.55f), ink);
        // The plume appears above 0.02 output and grows from 0.8 to 2.4 times the size as output
        // goes from 0 to 1. It starts at the stub's back end and points away from the thruster's
        // direction.
        if (part.value() > 0.02) {
            float flame = size * (0.8f + 1.6f * (float) AirframeMath.clamp(part.value(), 0, 1));
            float bx = x - ux * size * 0.6f;
            float by = y - uy * size * 0.6f;
            ps.tri(bx - uy * size * 0.35f, by + ux * size * 0.35f, Tokens.alpha(skin.gas(), 0.95f),
                bx + uy * size * 0.35f, by - ux * size * 0.35f, Tokens.alpha(skin.gas(), 0.95f),
                bx - ux * flame, by - uy * flame, Tokens.alpha(0xFFE3B341, 0.6f));
        }
    }
    
    /** A gun: a ring and a cross-hair, unmistakably not a light. */
    private static void gun(PanelSurface ps, float x, float y, float r) {
        // The gun is drawn in the first series colour, whatever the skin.
        int ink = Tokens.SERIES[0];
        Shapes.arc(ps, x, y, r, 1f, 0, (float) (Math.PI * 2), ink);
        Shapes.rect(ps, x - r - 1.5f, y - 0.5f, r * 2 + 3, 1, ink);
        Shapes.rect(ps, x - 0.5f, y - r - 1.5f, 1, r * 2 + 3, ink);
    }
    
    /** A lamp's colour by kind. */
    static int lampColor(int kind) {
        // Kinds other than 1, 2 and 3 fall to the default colour.
        return switch (kind) {
            case 1 -> 0xFFECEEF2;
            case 2 -> 0xFFC9483A;
            case 3 -> 0xFFFBBF24;
            default -> 0xFF98A0AD;
        };
    }
    
    /**
     * The centre-of-mass marker: a quartered balance dot, so it reads as
     * "the mass sits here" at any size and against any sky.
     */
    static void centreOfMass(PanelSurface ps, float x, float y, float r) {
        // A dark ring, a light disc, then the upper-right and lower-left quarters darkened, which
        // makes the quartered pattern.
        Shapes.circle(ps, x, y, r + 0.8f, 0xFF0A0B0E);
        Shapes.circle(ps, x, y, r, 0xFFECEEF2);
        ps.tri(x, y, 0xFF0A0B0E, x + r, y, 0xFF0A0B0E, x, y - r, 0xFF0A0B0E);
        ps.tri(x, y, 0xFF0A0B0E, x - r, y, 0xFF0A0B0E, x, y + r, 0xFF0A0B0E);
    }
    
    /** A line with a head at its tip. */
    static void arrow(PanelSurface ps, float x0, float y0, float x1, float y1, float width, int color) {
        // Arrows under one pixel long are skipped.
        float dx = x1 - x0;
        float dy = y1 - y0;
        float len = (float) Math.hypot(dx, dy);
        if (len < 1) {
            return;
        }
        float ux = dx / len;
        float uy = dy / len;
        // The head is at most 5 pixels and at most half the length; the shaft stops 60% of a head
        // short of the tip so it does not poke through. A 20-pixel arrow gets a 5-pixel head and a
        // shaft ending 3 pixels before the tip.
        float head = Math.min(5, len * 0.5f);
        Shapes.line(ps, x0, y0, x1 - ux * head * 0.6f, y1 - uy * head * 0.6f, width, color);
        ps.tri(x1, y1, color,
            x1 - ux * head - uy * head * 0.6f, y1 - uy * head + ux * head * 0.6f, color,
            x1 - ux * head + uy * head * 0.6f, y1 - uy * head - ux * head * 0.6f, color);
    }
    
    /** An arrow drawn twice: a wider dark body first, so it holds its own over any colour behind it. */
    static void outlinedArrow(PanelSurface ps, float x0, float y0, float x1, float y1, int color, int outline) {
        // The wide dark arrow goes first and the narrower coloured one over it. The nudge uses
        // only the vertical sign, so it suits the vertical arrows the portrait draws.
        arrow(ps, x0, y0, x1, y1, 3.6f, outline);
        float yd = Math.signum(y1 - y0);
        arrow(ps, x0, y0 + yd * 0.6f, x1, y1 - yd * 1f, 1.8f, color);
    }
    
    /** A dark tag whose top-left is (x, y), clamped inside the bounds. */
    static void tag(PanelSurface ps, Rect bounds, float x, float y, String text, AeroSkin skin, int color) {
        // The tag is the text width plus 6 and 11 high, clamped 2 pixels inside the bounds on
        // every side.
        float w = ps.textWidth(text, 1) + 6;
        float clampedX = Math.max(bounds.x + 2, Math.min(x, bounds.right() - w - 2));
        float clampedY = Math.max(bounds.y + 2, Math.min(y, bounds.bottom() - 13));
        Shapes.roundedRect(ps, new Rect(clampedX, clampedY, w, 11), 2, Tokens.alpha(0xFF0A0B0E, 0.78f));
        ps.text(text, clampedX + 3, clampedY + 1.5f, color, 1);
    }
    
    /**
     * One corner note: a pill at the right edge whose top is {@code y}.
     * Returns the next free row, or {@code y} when the pill did not fit.
     */
    private static float cornerTag(PanelSurface ps, Rect view, float y, String word, int color, AeroSkin skin) {
        // A pill needs 12 pixels above the view's bottom and must be narrower than the view less
        // 8; otherwise nothing is drawn and the row is not advanced.
        if (y + 12 > view.bottom()) {
            return y;
        }
        float w = ps.textWidth(word, 1) + 8;
        if (w > view.w - 8) {
            return y;
        }
        Rect pill = new Rect(view.right() - w - 4, y, w, 12);
        Shapes.roundedRect(ps, pill, 2, Tokens.alpha(0xFF0A0B0E, 0.80f));
        ps.textCenterV(word, pill.centerX(), pill.centerY(), color, 1);
        return y + 14;
    }
    
    /**
     * Seventy degrees span the ribbon's width, so an area 350 wide gives 5 pixels per degree. The
     * loop walks 36 degrees either side of the heading and skips marks within 3 pixels of either
     * end.
     */
    static void compass(PanelSurface ps, Rect area, AirframeReadout readout, AeroSkin skin) {
        double heading = readout.heading;
        float span = 70;
        float pxPerDeg = area.w / span;
        float cx = area.centerX();
        int ink = skin.ink2();
        Shapes.roundedRect(ps, area, 3, Tokens.alpha(0xFF0A0B0E, 0.6f));
        for (int deg = (int) Math.floor(heading) - 36; deg <= (int) Math.ceil(heading) + 36; deg++) {
            float x = cx + (float) (deg - heading) * pxPerDeg;
            if (x <= area.x + 3 || x >= area.right() - 3) {
                continue;
            }
            // floorMod keeps negative degrees in range: -10 becomes 350.
            int mod = Math.floorMod(deg, 360);
            if (mod % 10 == 0) {
                Shapes.rect(ps, x - 0.5f, area.bottom() - 4, 1, 3, ink);
                // Labels every 30 degrees, away from the centre box and only where they fit.
                if (mod % 30 == 0 && Math.abs(x - cx) > 16) {
                    String label = switch (mod) {
                        case 0 -> "N";
                        case 90 -> "E";
                        case 180 -> "S";
                        case 270 -> "W";
                        default -> Integer.toString(mod / 10);
                    };
                    if (x - ps.textWidth(label, 1) * 0.5f > area.x + 2
                            && x + ps.textWidth(label, 1) * 0.5f < area.right() - 2) {
                        ps.textCenter(label, x, area.y + 1, ink, 1);
                    }
                }
            } else if (mod % 5 == 0) {
                Shapes.rect(ps, x - 0.5f, area.bottom() - 2.5f, 1, 1.5f, ink);
            }
        }
        var helm = readout.snapshot.helm();
        // The held heading, as a small bug.
        if (helm.known() && Double.isFinite(helm.heldHeading())) {
            // wrap180 takes the short way round north, so a held 350 at heading 10 is -20. The
            // clamp to ±33 degrees keeps the bug inside the 35-degree half span.
            float hx = cx + (float) AirframeMath.clamp(AirframeMath.wrap180(helm.heldHeading() - heading), -33, 33) * pxPerDeg;
            ps.tri(hx - 4, area.bottom(), skin.held(), hx + 4, area.bottom(), skin.held(), hx, area.bottom() - 5, skin.held());
        }
        // The destination bearing is a full-height line with a small flag, clamped the same way.
        if (readout.nav != null) {
            float bx = cx + (float) AirframeMath.clamp(AirframeMath.wrap180(readout.nav.bearing() - heading), -33, 33) * pxPerDeg;
            Shapes.rect(ps, bx - 0.5f, area.y + 1, 1, area.h - 2, skin.destination());
            ps.tri(bx, area.y + 1, skin.destination(), bx + 5, area.y + 3.5f, skin.destination(), bx, area.y + 6, skin.destination());
        }
        // And where she is actually going: off the centre line when she slips.
        if (readout.groundSpeed > 0.5) {
            float tx = cx + (float) AirframeMath.clamp(AirframeMath.wrap180(readout.track - heading), -33, 33) * pxPerDeg;
            AeroInstruments.diamond(ps, tx, area.bottom() - 3, 2.5f, ink, false);
        }
        // The current value in a box in the middle of the ribbon.
        String value = String.format(Locale.ROOT, "%03d", Math.round(AirframeMath.wrap360(heading)) % 360);
        float boxW = ps.textWidth(value, 1) + 8;
        Rect box = new Rect(cx - boxW * 0.5f, area.y, boxW, area.h);
        Shapes.roundedRect(ps, box, 2, 0xFF0A0B0E);
        ps.textCenterV(value, box.centerX(), box.centerY(), 0xFFECEEF2, 1);
    }
    
    // --- Helm answers: the telegraph ---------------------------------------
    
    /**
     * The engines telegraph: a half dial from full astern round to full ahead,
     * in seven notches. The order is a thin needle, the engines' answer a wide
     * one. When the order was just changed, a ring and a bell fade out over
     * the dial.
     */
    public static void telegraph(PanelSurface ps, Rect area, AerialFrame frame, AeroSkin skin, boolean big) {
        // The radius fits half the width and the height less the house room; the big dial leaves
        // 12 pixels under the axis for the ASTERN and AHEAD words. An area 144 by 87 gives R =
        // min(68, 71) = 68. Under 10 pixels nothing is drawn.
        var helm = frame.snapshot().helm();
        float house = big ? 12 : 2;
        float R = Math.min(area.w * 0.5f - 4, area.h - house - 4);
        if (R < 10) {
            return;
        }
        float cx = area.centerX();
        float cy = area.y + R + 3;
        // The dial face.
        Shapes.arc(ps, cx, cy, R * 0.5f, R, PI, PI, skin.dialFace());
        // Each notch is its own wedge: astern, stop, ahead.
        float innerR = R * 0.46f;
        // Seven wedges of PI/7 each, left to right: three astern, the middle one stop in the face
        // colour, three ahead.
        for (int i = 0; i < 7; i++) {
            Shapes.arc(ps, cx, cy, (innerR + R) * 0.5f, R - innerR,
                PI + i * (PI / 7), PI / 7,
                i < 3 ? skin.astern() : i == 3 ? skin.dialFace() : skin.ahead());
        }
        ps.advanceLayer();
        // The notch boundaries and the rim.
        for (int i = 0; i <= 7; i++) {
            float theta = PI + i * (PI / 7);
            Shapes.line(ps, cx + (float) Math.cos(theta) * innerR, cy + (float) Math.sin(theta) * innerR,
                    cx + (float) Math.cos(theta) * R, cy + (float) Math.sin(theta) * R,
                    1f, Tokens.alpha(skin.dialInk2(), 0.6f));
        }
        Shapes.arc(ps, cx, cy, R, 1.5f, PI, PI, skin.dialRim());
        Shapes.rect(ps, cx - R, cy - 0.75f, R * 2, 1.5f, skin.dialRim());
        
        // The notch words on the arc itself, where each fits its wedge and the dial is big enough.
        float labelR = (innerR + R) * 0.5f;
        for (int i = 0; i < 7; i++) {
            float mid = PI + (i + 0.5f) * (PI / 7);
            String word = HelmWords.NOTCH_SHORT[i];
            // A word is drawn only if it fits the wedge's arc length at the label radius less 2,
            // and only on dials of radius 34 or more.
            float fit = ps.textWidth(word, 1) <= labelR * (PI / 7) - 2 ? 1 : 0;
            if (fit <= 0 || R < 34) {
                continue;
            }
            ps.textCenterV(word, cx + (float) Math.cos(mid) * labelR,
                    cy + (float) Math.sin(mid) * labelR, i < 3 ? skin.dialInk() : skin.dialInk(), fit);
        }
        if (big) {
            ps.text("ASTERN", area.x + 1, cy + 2, Tokens.mix(skin.ink2(), 0xFFC9483A, 0.45f), 1);
            ps.textRight("AHEAD", area.right() - 1, cy + 2, skin.ink2(), 1);
        }
        ps.advanceLayer();
        // Without a known helm the dial is drawn empty, with no needles.
        if (!helm.known()) {
            return;
        }
        float engineA = angleOf(helm.engine());
        float orderA = angleOf(helm.order());
        // The answer: a wide needle.
        float ax = (float) Math.cos(engineA);
        float ay = (float) Math.sin(engineA);
        float w = Math.max(2.5f, R * 0.07f);
        // The answer needle is a triangle from 84% of the radius back to two points at the hub, w
        // either side across the needle's line.
        ps.tri(cx + ax * R * 0.84f, cy + ay * R * 0.84f, skin.answerNeedle(),
                cx - ay * w, cy + ax * w, skin.answerNeedle(),
                cx + ay * w, cy - ax * w, skin.answerNeedle());
        // The order: a thin pointer over the answer.
        Shapes.line(ps, cx, cy, cx + (float) Math.cos(orderA) * R * 0.97f,
                cy + (float) Math.sin(orderA) * R * 0.97f, Math.max(1.4f, R * 0.035f), skin.orderNeedle());
        Shapes.circle(ps, cx, cy, Math.max(3, R * 0.09f), skin.dialRim());
        
        // The order was just changed: a ring spreading out and a bell over the hub, fading.
        double ago = frame.rungAgo();
        if (ago >= 0 && ago < 1.6f && !Motion.reducedMotion()) {
            float k = (float) (ago / 1.6f);
            ps.advanceLayer();
            Shapes.arc(ps, cx, cy, R + 2 + 4 * k, 1.5f, PI, PI, Tokens.alpha(skin.ink(), 0.75f * (1 - k)));
            float by = cy - R * 0.30f;
            int ink = Tokens.alpha(skin.ink(), 1 - k * k);
            bell(ps, cx, by, Math.max(3.5f, R * 0.13f), ink);
        }
    }
    
    /** A little bell: a dome flaring to a lip, with the clapper hanging low. */
    static void bell(PanelSurface ps, float cx, float cy, float size, int color) {
        // A disc for the dome, two triangles that together make a trapezoid widening from the dome
        // to the lip, and a small disc for the clapper below.
        Shapes.circle(ps, cx, cy - size * 0.25f, size * 0.55f, color);
        ps.tri(cx - size * 0.55f, cy - size * 0.25f, color,
                cx + size * 0.55f, cy - size * 0.25f, color,
                cx + size * 0.95f, cy + size * 0.55f, color);
        ps.tri(cx - size * 0.55f, cy - size * 0.25f, color,
                cx + size * 0.95f, cy + size * 0.55f, color,
                cx - size * 0.95f, cy + size * 0.55f, color);
        Shapes.circle(ps, cx, cy + size * 0.8f, size * 0.22f, color);
    }
    
    /**
     * The dial angle for a signed engine setting, interpolated between the
     * notches; stop when the setting falls outside them.
     */
    static float angleOf(double order) {
        // A non-finite setting counts as 0, and the setting is clamped to -1..1. t is a fractional
        // notch index found from the notch values; a setting in no segment leaves t at 3.
        double o = AirframeMath.clamp(Double.isFinite(order) ? order : 0, -1, 1);
        double[] notches = HelmWords.NOTCHES;
        double t = 3;
        for (int i = 0; i + 1 < notches.length; i++) {
            if (o >= notches[i] && o <= notches[i + 1]) {
                t = i + (o - notches[i]) / (notches[i + 1] - notches[i]);
                break;
            }
        }
        // Adding 0.5 puts a whole notch at its wedge's centre: t = 3 gives PI + 3.5 × PI/7 = 1.5
        // PI, straight up.
        return PI + (float) ((t + 0.5) * Math.PI / 7);
    }
    
    /** The order in words, with the engines' answer under it. */
    static void orderWords(PanelSurface ps, Rect area, AirframeReadout readout, AeroSkin skin) {
        // Without a known helm only the placeholder line is written.
        var helm = readout.snapshot.helm();
        if (!helm.known()) {
            ps.textCenter("no telegraph reported", area.centerX(), area.y + 4, skin.ink3(), 1);
            return;
        }
        String word = HelmWords.order(helm.order());
        // The order word drops from 1.5 to scale 1 when it would not fit with 8 pixels spare.
        float s = ps.textWidth(word, 1.5f) <= area.w - 8 ? 1.5f : 1f;
        ps.textCenter(word, area.centerX(), area.y + 1, skin.ink(), s);
        // What the engines are actually giving, and the full-ahead speed where it fits.
        String money = helm.braking() && Math.abs(helm.order()) < 1e-6
            ? "engines braking"
            : "engines " + Math.round(Math.abs(helm.engine()) * 100) + "%"
            + (helm.engine() < -0.001 ? " astern" : "");
        String speed = Double.isFinite(helm.fullAhead())
            ? ", full ahead " + tenth(helm.fullAhead()) + " b/s" : "";
        // The full-ahead speed is dropped first when the line is too wide, and what remains is
        // still truncated to fit.
        String line = ps.textWidth(money + speed, 1) <= area.w - 8 ? money + speed : money;
        ps.textCenter(Text.truncate(ps, line, area.w - 8, 1), area.centerX(), area.y + 17, skin.ink2(), 1);
    }
    
    
    // --- The altitude tape ---------------------------------------------------
    
    /**
     * The altitude tape: the scale moves past a fixed window, with the ground,
     * the ceiling and the hold drawn on it; the number box is drawn last so it
     * reads over the grid and cursors.
     */
    public static void altitudeTape(PanelSurface ps, Rect area, AirframeReadout readout, AeroSkin skin) {
        // With no finite altitude the tape shows only "--" in its card.
        Shapes.card(ps, area, 5, skin.tapeFace(), skin.cardEdge());
        Rect clip = area.inset(1, 3, 1, 3);
        double alt = readout.altitude;
        if (!Double.isFinite(alt)) {
            ps.textCenterV("--", area.centerX(), area.centerY(), skin.tapeInk(), 1);
            return;
        }
        // About 44 blocks fill the window, held between 2 and 5 pixels a block: a window 280 high
        // would be 6.4 and is held to 5, showing 56 blocks.
        float pxPerB = Math.max(2, Math.min(5, clip.h / 44f));
        float presentY = clip.centerY();
        var helm = readout.snapshot.helm();
        
        // The ground under her: a filled band from the keel's ground level down.
        double gndAlt = Double.isFinite(readout.groundY) ? readout.groundY + readout.keelDrop : Double.NaN;
        if (Double.isFinite(gndAlt)) {
            // Ground lower than her lands below the centre; if it is below the window nothing is
            // drawn.
            float gy = presentY - (float) (gndAlt - alt) * pxPerB;
            if (gy < clip.bottom()) {
                float top = Math.max(clip.y, gy);
                Shapes.rect(ps, clip.x, top, clip.w, clip.bottom() - top, Tokens.alpha(skin.earth(), 0.9f));
                Shapes.rect(ps, clip.x, top, clip.w, 1.5f, skin.earthEdge());
            }
        }
        
        // The sky's limit as hatched danger above the current ceiling.
        double ceiling = ceilingOf(readout);
        if (Double.isFinite(ceiling)) {
            float cy = presentY - (float) (ceiling - alt) * pxPerB;
            // The hatching is drawn only when the ceiling is below the window's top, and bounded
            // by the ceiling line or the window's bottom, whichever is higher.
            if (cy > clip.y) {
                float topClamp = Math.min(clip.bottom(), cy);
                for (float hx = clip.y; hx < topClamp; hx += 4) {
                    AeroInstruments.clippedLine(ps, clip.x, hx + 4, clip.right(), hx, new Rect(clip.x, clip.y, clip.w, topClamp - clip.y), 1, Tokens.alpha(skin.limit(), 0.55f));
                }
                // The ceiling line itself only when it falls inside the window.
                if (cy < clip.bottom()) {
                    Shapes.rect(ps, clip.x, cy - 0.75f, clip.w, 1.5f, skin.limit());
                }
            }
        }
        
        // Graduations: every 2 b, longer and labelled every 10.
        double lo = alt - (presentY - clip.y) / pxPerB;
        double hi = alt + (clip.bottom() - presentY) / pxPerB;
        // Ticks start at the even number at or below lo and run 2 past hi, so the window is filled
        // to both edges.
        for (double tick = Math.floor(lo / 2) * 2; tick <= hi + 2; tick += 2) {
            float y = presentY - (float) (tick - alt) * pxPerB;
            if (y <= clip.y + 1 || y >= clip.bottom() - 1) {
                continue;
            }
            // Every tenth block gets a longer tick and a number, except within 12 pixels of the
            // present box or too near either end.
            boolean major = Math.round(tick) % 10 == 0;
            Shapes.rect(ps, clip.right() - (major ? 7 : 4), y - 0.5f, major ? 7 : 4, 1, Tokens.alpha(skin.tapeInk(), major ? 0.9f : 0.5f));
            if (major && Math.abs(y - presentY) > 12 && y - 5 > clip.y && y + 5 < clip.bottom()) {
                ps.textRightV(Long.toString(Math.round(tick)), clip.right() - 9, y, Tokens.alpha(skin.tapeInk(), 0.85f), 1);
            }
        }
        
        // The held altitude, pinned to the tape's ends when out of range.
        double held = helm.known() ? helm.heldAltitude()
            : readout.snapshot.autopilot().engaged() ? readout.snapshot.autopilot().targetAltitude() : Double.NaN;
        if (Double.isFinite(held)) {
            // The held mark is clamped 4 pixels inside the window, so an out-of-range hold rides
            // at the nearer end.
            float hy = (float) AirframeMath.clamp(presentY - (held - alt) * pxPerB, clip.y + 4, clip.bottom() - 4);
            ps.tri(clip.x, hy - 4.5f, skin.held(), clip.x + 7, hy, skin.held(), clip.x, hy + 4.5f, skin.held());
            for (float dx = clip.x + 9; dx < clip.right() - 8; dx += 5) {
                Shapes.rect(ps, dx, hy - 0.75f, 3, 1.5f, skin.held());
            }
        }
        
        // The present number, in its box.
        String text = whole(alt);
        // The box is 17 pixels tall, centred on the present line, and drawn last over ticks and
        // marks.
        Rect box = new Rect(clip.x + 1, presentY - 8.5f, clip.w - 2, 17);
        Shapes.roundedRect(ps, box, 2, skin.window());
        Shapes.roundedRectOutline(ps, box, 2, 1, 0xFF323844);
        float s = ps.textWidth(text, 1.5f) <= box.w - 4 ? 1.5f : 1;
        ps.textCenterV(text, box.centerX(), box.centerY(), skin.windowInk(), s);
    }
    
    // --- Helm answers: lift in use -------------------------------------------
    
    /**
     * Lift in use as a bar, with the ceiling and its reason written under it
     * where they fit.
     */
    public static void liftGauge(PanelSurface ps, Rect area, AirframeReadout readout, AeroSkin skin) {
        Shapes.card(ps, area, 6, skin.card(), skin.cardEdge());
        Rect s = area.inset(8, 5, 8, 5);
        var helm = readout.snapshot.helm();
        boolean inUse = helm.known() && Double.isFinite(helm.liftUse());
        // The helm's lift use is preferred; otherwise the readout's support fraction fills the
        // bar.
        double fraction = inUse ? helm.liftUse() : readout.support;
        String text = AeroInstruments.pct(fraction);
        // The longer title is used only for helm lift use, and only when it fits beside the
        // percentage.
        ps.text(inUse && ps.textWidth("LIFT IN USE " + text, 1) + 4 <= s.w ? "LIFT IN USE" : "LIFT",
                s.x, s.y, skin.title(), 1);
        // The percentage and bar both take the alarm colour when the helm reports lift short.
        ps.textRight(text, s.right(), s.y, helm.liftShort() ? 0xFFFF5A47 : skin.ink(), 1);
        Rect bar = new Rect(s.x, s.y + 12, s.w, 6);
        Shapes.roundedRect(ps, bar, 2, 0xFF111318);
        if (Double.isFinite(fraction)) {
            Shapes.roundedRect(ps, new Rect(bar.x, bar.y, bar.w * (float) AirframeMath.clamp(fraction, 0, 1), bar.h), 2,
                helm.liftShort() ? 0xFFFF5A47 : skin.gas());
        }
        if (inUse) {
            // A mark at 90% of the bar, shown only for helm lift use.
            Shapes.rect(ps, bar.x + bar.w * 0.9f - 0.5f, bar.y - 2, 1, bar.h + 4, skin.limit());
        }
        // The full line where it fits, else the ceiling alone, else nothing.
        String ceiling = inUse && Double.isFinite(helm.ceiling()) ? "ceiling " + whole(helm.ceiling()) : null;
        String words = inUse
            ? (ceiling != null ? ceiling + ", " + HelmWords.ceilingReason(helm)
                : helm.ceiling() == Double.NEGATIVE_INFINITY ? "too heavy for its balloons" : "of the balloons' most")
            : Double.isFinite(readout.support) ? "of the weight carried" : "no lift reported";
        // The whole line if it fits, else the ceiling alone, else nothing.
        if (ps.textWidth(words, 1) <= s.w) {
            ps.text(words, s.x, bar.bottom() + 4, skin.ink3(), 1);
        } else if (ceiling != null && ps.textWidth(ceiling, 1) <= s.w) {
            ps.text(ceiling, s.x, bar.bottom() + 4, skin.ink3(), 1);
        }
    }
    
    // --- Alerts ----------------------------------------------------------------
    
    static void alertList(PanelSurface ps, Rect area, AerialFrame frame, AeroSkin skin) {
        // An empty alert list writes "Nothing wrong" and stops.
        Shapes.card(ps, area, 6, skin.card(), skin.cardEdge());
        Rect s = area.inset(8, 6, 8, 6);
        var all = frame.alerts();
        if (all.isEmpty()) {
            ps.text("Nothing wrong", s.x, s.y, 0xFF34D399, 1);
            return;
        }
        float y = s.y;
        for (var alert : all) {
            // Rows are 12 pixels; the list stops at the first alert that would not fit, so later
            // ones are not shown.
            if (y + 10 > s.bottom()) {
                break;
            }
            int light = alert.level() == AerialAlerts.Level.CRITICAL ? 0xFFFF5A47
                    : alert.level() == AerialAlerts.Level.CAUTION ? 0xFFFBBF24 : skin.ink3();
            Shapes.circle(ps, s.x + 2.5f, y + 4.5f, 2.5f, light);
            // Only the text before a double space; the list says what, not the numbers.
            String text = alert.text().contains("  ")
                    ? alert.text().substring(0, alert.text().indexOf("  ")) : alert.text();
            // Advisories use the secondary ink for their words instead of their light's colour.
            ps.text(Text.truncate(ps, text, s.w - 8, 1), s.x + 8, y, light == skin.ink3() ? skin.ink2() : light, 1);
            y += 12;
        }
    }
    
    /**
     * The one summary sentence, falling back to the plain altitude line when
     * there is no headline.
     *
     * @param size the text size, used where the sentence fits at it
     */
    public static void headline(PanelSurface ps, Rect area, AerialFrame frame, AeroSkin skin, float size) {
        // With no headline chosen, the altitude line is used in the plain ink and with no light.
        var pick = AerialText.headline(frame.readout(), frame.alerts());
        String sentence = pick != null ? pick.text() : fallbackLine(frame.readout());
        int color = pick != null && pick.level() != null
                ? (pick.level() == AerialAlerts.Level.CRITICAL ? 0xFFFF5A47 : 0xFFFBBF24) : skin.ink();
        // The requested size is used only if the whole sentence fits; otherwise scale 1, then
        // truncation.
        float s = ps.textWidth(sentence, size) <= area.w - 4 ? size : 1;
        // Headlines with a level carry a small light before them.
        float taken = pick != null && pick.level() != null ? 10 : 0;
        if (taken > 0) {
            Shapes.roundedRect(ps, new Rect(area.x, area.centerY() - 5, 4, 10), 1.5f, color);
        }
        ps.textV(Text.truncate(ps, sentence, area.w - 4 - taken, s), area.x + taken, area.centerY(), color, s);
    }
    
    /**
     * Altitude 123.4 and vertical speed -2.26 give "ALTITUDE 123, 2.3 b/s DOWN"; exactly zero
     * reads as UP.
     */
    static String fallbackLine(AirframeReadout readout) {
        return String.format(Locale.ROOT, "ALTITUDE %s, %s b/s %s",
                whole(readout.altitude), tenth(Math.abs(readout.verticalSpeed)),
                readout.verticalSpeed >= 0 ? "UP" : "DOWN");
    }
    
    // --- The Log ----------------------------------------------------------------
    
    /**
     * The flight log: the voyage chart, with the event list beside it where
     * there is room.
     */
    public static void log(PanelSurface ps, Rect area, AerialFrame frame, AeroSkin skin) {
        // The list appears from 440 pixels up, at 42% of the width capped at 250; the chart takes
        // the rest less GAP.
        float listW = area.w >= 440 ? Math.min(250, area.w * 0.42f) : 0;
        voyageChart(ps, new Rect(area.x, area.y, area.w - (listW > 0 ? listW + GAP : 0), area.h), frame, skin);
        if (listW > 0) {
            eventList(ps, new Rect(area.right() - listW, area.y, listW, area.h), frame, skin);
        }
    }
    
    /** The voyage chart: the flight's altitude trace, with its events set on it where they happened. */
    public static void voyageChart(PanelSurface ps, Rect area, AerialFrame frame, AeroSkin skin) {
        var voyage = frame.snapshot().voyage();
        Shapes.card(ps, area, 6, skin.card(), skin.cardEdge());
        Rect s = area.inset(10, 8, 10, 8);
        // Aloft shows the flight in progress, otherwise the last one, otherwise zero time and
        // distance and "--" for the highest point.
        String heading = voyage.aloft() ? "THIS FLIGHT" : voyage.last() != null ? "THE LAST FLIGHT" : "NO FLIGHT YET";
        ps.text(heading, s.x, s.y, skin.title(), 1);
        double time = voyage.aloft() ? voyage.seconds() : voyage.last() != null ? voyage.last().seconds() : 0;
        double distance = voyage.aloft() ? voyage.distance() : voyage.last() != null ? voyage.last().distance() : 0;
        double highest = voyage.aloft() ? voyage.highest() : voyage.last() != null ? voyage.last().highest() : Double.NaN;
        String dur = AerialAlerts.duration(time) + " aloft";
        // From 1000 blocks the distance is shown in kilometres to one place: 1530 reads "1.5 km",
        // 420.6 reads "421 b".
        String dist = distance >= 1000 ? String.format(Locale.ROOT, "%.1f km", distance / 1000) : Math.round(distance) + " b";
        String full = dur + "  " + dist + "  highest " + whole(highest);
        String medium = dur + "  " + dist;
        // AeroTabs.first gets the room beside the heading and the three lines from longest to
        // shortest.
        ps.textRight(AeroTabs.first(ps, s.w - ps.textWidth(heading, 1) - 10, full, medium, dur),
                s.right(), s.y, skin.ink2(), 1);
        Rect plot = new Rect(s.x + 24, s.y + 18, s.w - 24, s.h - 30);
        float[] alt = voyage.trace();
        // A trace of fewer than two points cannot be plotted, so only the prompt is drawn.
        if (alt.length < 2) {
            ps.textCenterV("Fly and the story fills in", plot.centerX(), plot.centerY(), skin.ink3(), 1);
            return;
        }
        // The range is passed a padding of 0.12; its two values label the plot's top and bottom.
        double[] range = AeroInstruments.range(alt, 0.12);
        AeroInstruments.spark(ps, plot, alt, skin.held(), range[0], range[1], Double.NaN, true);
        ps.textRightV(whole(range[1]), plot.x - 4, plot.y + 4, skin.ink3(), 1);
        ps.textRightV(whole(range[0]), plot.x - 4, plot.bottom() - 4, skin.ink3(), 1);
        // The events within the trace's time span, set where they happened.
        long firstTick = voyage.traceLast() - (long) (alt.length - 1) * voyage.tracePeriod();
        // The span never drops under one tick, so the division stays finite.
        double span = Math.max(1, voyage.traceLast() - firstTick);
        for (var event : voyage.events()) {
            if (event.tick() < firstTick || event.tick() > voyage.traceLast() || !Float.isFinite(event.altitude())) {
                continue;
            }
            float x = plot.x + (float) ((event.tick() - firstTick) / span) * plot.w;
            // An event's height is placed within the plotted range and clamped to the plot.
            float y = plot.bottom() - (float) AirframeMath.clamp((event.altitude() - range[0]) / (range[1] - range[0]), 0, 1) * plot.h;
            int color = eventColor(event, skin);
            // A stem from the dot down to the plot's bottom, at least 4 pixels long.
            Shapes.rect(ps, x - 0.5f, Math.min(y, plot.bottom() - 4), 1, plot.bottom() - Math.min(y, plot.bottom() - 4), Tokens.alpha(color, 0.5f));
            Shapes.circle(ps, x, y, 2.5f, color);
        }
        ps.text("take-off", plot.x, plot.bottom() + 3, skin.ink3(), 1);
        ps.textRight(voyage.aloft() ? "now" : "landed", plot.right(), plot.bottom() + 3, skin.ink3(), 1);
    }
    
    /** The event list: the voyage's events, timed from take-off. */
    public static void eventList(PanelSurface ps, Rect area, AerialFrame frame, AeroSkin skin) {
        var snapshot = frame.snapshot();
        var voyage = snapshot.voyage();
        Shapes.card(ps, area, 6, skin.card(), skin.cardEdge());
        Rect s = area.inset(10, 8, 10, 8);
        ps.text("WHAT HAPPENED", s.x, s.y, skin.title(), 1);
        float y = s.y + 16;
        // Times are counted from the current flight's take-off, else the last flight's, else the
        // present game time.
        long base = voyage.aloft() ? voyage.takeoff()
                : voyage.last() != null ? voyage.last().takeoff() : snapshot.gameTime();
        // Newest first: the story is told from the present backwards.
        for (int i = voyage.events().size() - 1; i >= 0 && y + 10 <= s.bottom(); i--) {
            var event = voyage.events().get(i);
            // Ticks before the base count as zero, and ticks become seconds by dividing by 20.
            String when = AerialAlerts.duration(Math.max(0, event.tick() - base) / 20.0);
            int color = eventColor(event, skin);
            Shapes.circle(ps, s.x + 2.5f, y + 4.5f, 2.5f, color);
            ps.text(when, s.x + 9, y, skin.ink3(), 1);
            // Two lines where the text wraps and there is room, the rest truncated.
            var lines = Text.wrap(ps, event.text(), s.w - 52, 1f);
            int textColor = event.kind() == 7 ? color : skin.ink();
            // Two lines need 23 pixels; the second holds the rest of the wrapped text, truncated.
            if (lines.size() >= 2 && y + 23 <= s.bottom()) {
                ps.text(lines.get(0), s.x + 50, y, textColor, 1);
                ps.text(Text.truncate(ps, String.join(" ", lines.subList(1, lines.size())), s.w - 52, 1f),
                        s.x + 50, y + 10, textColor, 1);
                // The extra 10 for the second line adds to the 13 every entry takes.
                y += 10;
            } else {
                ps.text(Text.truncate(ps, event.text(), s.w - 52, 1), s.x + 50, y, textColor, 1);
            }
            y += 13;
        }
        // The placeholder is written only when the voyage has no events at all.
        if (voyage.events().isEmpty()) {
            ps.text("Nothing yet", s.x, y, skin.ink3(), 1);
        }
    }
    
    static int eventColor(AerialSnapshot.Event event, AeroSkin skin) {
        // Kinds not listed fall to the secondary ink; kind 7 uses its own level, 2 and up taking
        // the critical colour.
        return switch (event.kind()) {
            case 2 -> skin.engine();
            case 5, 6, 9 -> skin.held();
            case 7 -> event.level() >= 2 ? 0xFFFF5A47 : 0xFFFBBF24;
            case 8 -> skin.destination();
            default -> skin.ink2();
        };
    }
    
    // --- Test and tool access ----------------------------------------------
    
    /** The fused fill fraction, for tools that assemble their own snapshots. */
    public static double gasFillOf(AerialSnapshot snapshot) {
        // Public wrappers that only delegate, so outside tools see exactly what the drawing code
        // computes.
        return gasFill(snapshot);
    }
    
    /** The mode line under the name, for tools that assemble their own snapshots. */
    public static String modeLineOf(AirframeReadout readout) {
        return modeLine(readout);
    }
    
    /** The colour the height figure wore for {@code frame}, for tools that assemble their own snapshots. */
    public static int heightColorOf(AerialFrame frame, AeroSkin skin) {
        return heightColor(frame, skin);
    }
    
    /** The colour the vertical rate wore for {@code frame}, for tools that assemble their own snapshots. */
    public static int vsColorOf(AerialFrame frame, AeroSkin skin) {
        return vsColor(frame, skin);
    }
    
    
    /**
     * Both edges count as inside.
     */
    static boolean inside(Rect area, float x, float y) {
        return x >= area.x && x <= area.right() && y >= area.y && y <= area.bottom();
    }
    
    /**
     * Non-finite values print "--"; otherwise the value rounded to a whole number.
     */
    static String whole(double value) {
        return Double.isFinite(value) ? Long.toString(Math.round(value)) : "--";
    }
    
    /**
     * One decimal place, using Locale.ROOT so the separator is always a point.
     */
    static String tenth(double value) {
        return Double.isFinite(value) ? String.format(Locale.ROOT, "%.1f", value) : "--";
    }
    
    /**
     * Values under 0.05 in size print "+0.0" instead of "-0.0"; -1.24 prints "-1.2", 3 prints
     * "+3.0".
     */
    static String signed(double value) {
        return Double.isFinite(value) ? String.format(Locale.ROOT, "%+.1f",
            Math.abs(value) < 0.05 ? 0 : value) : "--";
    }
}
