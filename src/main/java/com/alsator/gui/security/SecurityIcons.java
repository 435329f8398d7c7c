/*
 * Draws small line icons for security stations, sensors and modules onto a PanelSurface, each
 * centred on cx,cy and stroked in the colour c. Every public icon method offsets fixed coordinates
 * from the centre through at() and emits line, arc, circle or rounded-rectangle calls, with no
 * state kept between calls. The sensor overload with a SensorKind picks one of the per-kind
 * glyphs. small() draws any of these routines, passed as a Glyph, shrunk about its centre by
 * sending the calls through the Scaled wrapper.
 */
package com.alsator.gui.security;

import com.alsator.security.SensorKind;
import com.alsator.statsmk3.ui.PanelSurface;
import com.alsator.statsmk3.ui.Rect;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Line-drawn icons for Security stations and modules. Each icon fits a square
 * about 14-16px at UI scale ({@code cx,cy} is the centre). Stateless, client-only.
 */
@OnlyIn(Dist.CLIENT)
public final class SecurityIcons {

    private SecurityIcons() {}

    /**
     * Icons that need a finer or heavier mark pass their own width instead, such as 1.0 for detail
     * strokes or 1.9 for the shutter bar.
     */
    private static final float W = 1.25f;   // stroke width used throughout the icons
    /**
     * With R = 7 an icon built on it spans cx-7 to cx+7, the 14px square named in the class
     * comment. A few marks, such as the siren's beam, reach past it.
     */
    private static final float R = 7f;      // standard half-size of the drawable square

    /**
     * Plain addition; it keeps every coordinate written as a centre plus an offset, so an icon
     * moves as a whole when cx or cy changes.
     */
    private static float at(float o, float off) { return o + off; }
    /**
     * Converts degrees to radians for the arc angles, e.g. rad(180) gives π and rad(360) gives 2π.
     */
    private static float rad(float deg) { return deg * (float)(Math.PI / 180); }

    /** A simple house with a door. */
    public static void house(PanelSurface s, float cx, float cy, int c) {
        // roof
        s.line(at(cx, -R), at(cy, 0), cx, at(cy, -R), W, c);
        // The roof peaks at cy-7 and its eaves sit at cy, 7 either side, wider than the walls at
        // ±5 that start just under it at cy-1.
        s.line(cx, at(cy, -R), at(cx, R), at(cy, 0), W, c);
        // walls
        s.line(at(cx, -5), at(cy, -1), at(cx, -5), at(cy, R), W, c);
        s.line(at(cx, 5), at(cy, -1), at(cx, 5), at(cy, R), W, c);
        s.line(at(cx, -5), at(cy, R), at(cx, 5), at(cy, R), W, c);
        // door
        s.line(at(cx, -2), at(cy, R), at(cx, -2), at(cy, 2), W, c);
        s.line(at(cx, -2), at(cy, 2), at(cx, 2), at(cy, 2), W, c);
        // The door is 4 wide and runs from cy+2 down to the wall base at cy+7, so it has no bottom
        // stroke of its own.
        s.line(at(cx, 2), at(cy, 2), at(cx, 2), at(cy, R), W, c);
    }

    /** Two people. */
    public static void people(PanelSurface s, float cx, float cy, int c) {
        // near figure
        s.arc(at(cx, -2), at(cy, -3), 2.6f, W, rad(0), rad(360), c);
        // The body arc is centred below the head at cy+5 with a larger radius, so only its upper
        // part shows inside the icon square.
        s.arc(at(cx, -2), at(cy, 5), 5f, W, rad(200), rad(140), c);
        // far figure, smaller and behind
        s.arc(at(cx, 4), at(cy, -3), 2.2f, W, rad(300), rad(120), c);
        s.arc(at(cx, 4), at(cy, 5), 4.4f, W, rad(250), rad(60), c);
    }

    /** A door in its frame, with a knob and a sill. */
    public static void door(PanelSurface s, float cx, float cy, int c) {
        // The frame is 10 wide (±5) and 13 tall, from cy-7 to the sill line at cy+6.
        s.line(at(cx, -5), at(cy, -R), at(cx, -5), at(cy, 6), W, c);
        s.line(at(cx, 5), at(cy, -R), at(cx, 5), at(cy, 6), W, c);
        s.line(at(cx, -5), at(cy, -R), at(cx, 5), at(cy, -R), W, c);
        // The sill spans the full ±7, so it sticks out 2 past the frame on each side.
        s.line(at(cx, -R), at(cy, 6), at(cx, R), at(cy, 6), W, c);
        s.circle(at(cx, 2.6f), at(cy, 0), 0.9f, c);   // knob
    }

    /** Alarm sensor - a hub with emanating arcs. */
    public static void sensor(PanelSurface s, float cx, float cy, int c) {
        // Both radii, 4.4 and 7, get two arcs whose start angles, 300 and 120 degrees, are 180
        // apart, so each pair lies on opposite sides of the hub.
        s.circle(cx, cy, 1.4f, c);
        s.arc(cx, cy, 4.4f, W, rad(300), rad(120), c);
        s.arc(cx, cy, 4.4f, W, rad(120), rad(120), c);
        s.arc(cx, cy, 7f, W, rad(300), rad(120), c);
        s.arc(cx, cy, 7f, W, rad(120), rad(120), c);
    }

    /**
     * Sensor glyph for the given kind - a motion runner, a tamper box, a fire mark or
     * a droplet. A null kind falls back to the generic {@link #sensor}; any other
     * kind draws nothing.
     */
    public static void sensor(PanelSurface s, float cx, float cy, int c, SensorKind kind) {
        // The null check must come before the switch, since switching on a null enum throws
        // NullPointerException in Java.
        if (kind == null) { sensor(s, cx, cy, c); return; }
        switch (kind) {
            case MOTION -> motion(s, cx, cy, c);
            case TAMPER -> tamper(s, cx, cy, c);
            case FIRE   -> fire(s, cx, cy, c);
            case WATER  -> water(s, cx, cy, c);
            // Any SensorKind other than the four listed reaches this branch and draws nothing.
            default -> { }
        }
    }

    /** A figure mid-stride - motion. */
    public static void motion(PanelSurface s, float cx, float cy, int c) {
        // The head is centred at cy-4.6 with radius 1.7, so its lowest point is at cy-2.9 and the
        // torso starts just under it at cy-2.8.
        s.arc(at(cx, 2.6f), at(cy, -4.6f), 1.7f, W, rad(0), rad(360), c);   // head
        s.line(at(cx, 2.6f), at(cy, -2.8f), at(cx, 1.6f), at(cy, 1.0f), W, c);   // torso, leaned
        // The torso and both legs share the hip point (cx+1.6, cy+1.0), so the figure joins into
        // one outline.
        s.line(at(cx, 1.6f), at(cy, 1.0f), at(cx, -0.4f), at(cy, 5.4f), W, c);   // back leg
        s.line(at(cx, 1.6f), at(cy, 1.0f), at(cx, 4.6f), at(cy, 5.0f), W, c);    // front leg
        s.line(at(cx, 2.2f), at(cy, -1.6f), at(cx, 5.0f), at(cy, 0.6f), W, c);   // arm forward
        // Both swirl arcs share a centre left of the figure and the same angles, differing only in
        // radius, so they trail behind it as two parallel strokes.
        s.arc(at(cx, -1.2f), cy, 3.6f, W, rad(130), rad(100), c);            // motion swirl
        s.arc(at(cx, -1.2f), cy, 5.8f, W, rad(130), rad(100), c);
    }

    /** A cracked box - tamper. */
    public static void tamper(PanelSurface s, float cx, float cy, int c) {
        // The box is 10.8 square (±5.4), a little inside the standard ±7.
        s.line(at(cx, -5.4f), at(cy, -5.4f), at(cx, 5.4f), at(cy, -5.4f), W, c);
        s.line(at(cx, -5.4f), at(cy, 5.4f), at(cx, 5.4f), at(cy, 5.4f), W, c);
        s.line(at(cx, -5.4f), at(cy, -5.4f), at(cx, -5.4f), at(cy, 5.4f), W, c);
        s.line(at(cx, 5.4f), at(cy, -5.4f), at(cx, 5.4f), at(cy, 5.4f), W, c);
        // The crack zigzags from the top edge at cy-5.4 through two bends to the bottom edge at
        // cy+5.4, touching both sides of the box.
        s.line(at(cx, -0.8f), at(cy, -5.4f), at(cx, 1.4f), at(cy, -1.4f), W, c);   // crack
        s.line(at(cx, 1.4f), at(cy, -1.4f), at(cx, -1.6f), at(cy, 0.6f), W, c);
        s.line(at(cx, -1.6f), at(cy, 0.6f), at(cx, 0.8f), at(cy, 5.4f), W, c);
    }

    /** A flame - fire. */
    public static void fire(PanelSurface s, float cx, float cy, int c) {
        // The belly has radius 4 about cy+2, so its ends at cx±4, cy+2 are where the flanks start.
        s.arc(cx, at(cy, 2f), 4f, W, rad(0), rad(180), c);                        // belly
        s.line(at(cx, -4f), at(cy, 2f), at(cx, -1.8f), at(cy, -2.6f), W, c);      // left flank
        s.line(at(cx, -1.8f), at(cy, -2.6f), at(cx, 0.6f), at(cy, -6.4f), W, c);  // up to the apex
        s.line(at(cx, 0.6f), at(cy, -6.4f), at(cx, 1.8f), at(cy, -2.4f), W, c);   // back down
        s.line(at(cx, 1.8f), at(cy, -2.4f), at(cx, 4f), at(cy, 2f), W, c);        // right flank
        // The inner tongue repeats the outline at about half size: radius 1.9 about cy+2.4, with
        // its two lines starting at the arc ends cx±1.9.
        s.arc(cx, at(cy, 2.4f), 1.9f, W, rad(0), rad(180), c);                    // inner tongue
        s.line(at(cx, -1.9f), at(cy, 2.4f), at(cx, 0.4f), at(cy, -0.8f), W, c);
        s.line(at(cx, 0.4f), at(cy, -0.8f), at(cx, 1.9f), at(cy, 2.4f), W, c);
    }

    /** A droplet - water leak. */
    public static void water(PanelSurface s, float cx, float cy, int c) {
        // The belly has radius 3.4 about cy-1.4; both flanks leave its ends at cx±3.4 and meet at
        // the point cx, cy-6.6.
        s.arc(cx, at(cy, -1.4f), 3.4f, W, rad(0), rad(180), c);   // belly arc
        s.line(at(cx, -3.4f), at(cy, -1.4f), cx, at(cy, -6.6f), W, c);   // left flank to the point
        s.line(at(cx, 3.4f), at(cy, -1.4f), cx, at(cy, -6.6f), W, c);    // right flank
        // the ripple waves below the drop
        s.line(at(cx, -7f), at(cy, 4.2f), at(cx, -2.4f), at(cy, 4.2f), W, c);
        // The ripple runs flat at cy+4.2 and dips to cy+6 in a V between cx-2.4 and cx+2.4, across
        // the full ±7 width.
        s.line(at(cx, -2.4f), at(cy, 4.2f), cx, at(cy, 6f), W, c);
        s.line(cx, at(cy, 6f), at(cx, 2.4f), at(cy, 4.2f), W, c);
        s.line(at(cx, 2.4f), at(cy, 4.2f), at(cx, 7f), at(cy, 4.2f), W, c);
    }

    /** A framed grid. */
    public static void grid(PanelSurface s, float cx, float cy, int c) {
        // i takes only -1 and 1, so the inner lines sit at ±2.2 and cut the 14-wide square into
        // strips of 4.8, 4.4 and 4.8.
        for (int i = -1; i <= 1; i += 2) {
            s.line(at(cx, i * 2.2f), at(cy, -R), at(cx, i * 2.2f), at(cy, R), W, c);   // vertical
            s.line(at(cx, -R), at(cy, i * 2.2f), at(cx, R), at(cy, i * 2.2f), W, c);   // horizontal
        }
        // the outer frame
        s.line(at(cx, -R), at(cy, -R), at(cx, R), at(cy, -R), W, c);
        s.line(at(cx, -R), at(cy, R), at(cx, R), at(cy, R), W, c);
        s.line(at(cx, -R), at(cy, -R), at(cx, -R), at(cy, R), W, c);
        s.line(at(cx, R), at(cy, -R), at(cx, R), at(cy, R), W, c);
    }

    /** A clock face. */
    public static void clock(PanelSurface s, float cx, float cy, int c) {
        // Both hands start at the centre; the upright one is 3.4 long and the other about 3.0, so
        // both stay well inside the 6.2 rim.
        s.arc(cx, cy, 6.2f, W, rad(0), rad(360), c);
        s.line(cx, cy, cx, at(cy, -3.4f), W, c);     // 12 o'clock hand
        s.line(cx, cy, at(cx, 2.6f), at(cy, 1.4f), W, c);   // 4 o'clock hand
    }

    /** Two sliders with knobs. */
    public static void sliders(PanelSurface s, float cx, float cy, int c) {
        // Both tracks span the full ±7 width, at cy-3 and cy+3, with each knob of radius 2 centred
        // on its track.
        s.line(at(cx, -R), at(cy, -3), at(cx, R), at(cy, -3), W, c);
        s.line(at(cx, -R), at(cy, 3), at(cx, R), at(cy, 3), W, c);
        s.arc(at(cx, -2), at(cy, -3), 2f, W, rad(0), rad(360), c);    // knobs
        s.arc(at(cx, 2.8f), at(cy, 3), 2f, W, rad(0), rad(360), c);
    }

    /** A shield. */
    public static void shield(PanelSurface s, float cx, float cy, int c) {
        // The outline climbs from shoulders at cy-4.6 to a peak at cy-6.4, runs straight down to
        // cy+0.4, then narrows to the point at cy+6.2.
        s.line(at(cx, -5.2f), at(cy, -4.6f), cx, at(cy, -6.4f), W, c);
        s.line(cx, at(cy, -6.4f), at(cx, 5.2f), at(cy, -4.6f), W, c);
        s.line(at(cx, -5.2f), at(cy, -4.6f), at(cx, -5.2f), at(cy, 0.4f), W, c);
        s.line(at(cx, 5.2f), at(cy, -4.6f), at(cx, 5.2f), at(cy, 0.4f), W, c);
        s.line(at(cx, -5.2f), at(cy, 0.4f), cx, at(cy, 6.2f), W, c);
        s.line(at(cx, 5.2f), at(cy, 0.4f), cx, at(cy, 6.2f), W, c);
    }

    /** A key. */
    public static void key(PanelSurface s, float cx, float cy, int c) {
        // The key uses its own 1.4 stroke rather than W, for the ring, shaft and tooth alike.
        s.arc(at(cx, -2.2f), cy, 2.4f, 1.4f, rad(0), rad(360), c);
        s.line(at(cx, 0.2f), cy, at(cx, 4.6f), cy, 1.4f, c);
        // The tooth hangs 2.2 down from the shaft, 1.2 in from the shaft end at cx+4.6.
        s.line(at(cx, 3.4f), cy, at(cx, 3.4f), at(cy, 2.2f), 1.4f, c);
    }

    /** A pencil - edit a name or a description. Drawn in a 1.4 stroke. */
    public static void pencil(PanelSurface s, float cx, float cy, int c) {
        // diagonal barrel, bottom-left tip up to the top-right eraser end
        s.line(at(cx, -3.4f), at(cy, 3.4f), at(cx, 2.6f), at(cy, -2.6f), 1.4f, c);
        // the eraser end
        s.line(at(cx, 1.4f), at(cy, -3.8f), at(cx, 3.8f), at(cy, -1.4f), 1.4f, c);
        s.line(at(cx, 1.4f), at(cy, -3.8f), at(cx, 3.8f), at(cy, -1.4f), 1.4f, c);
        // the tip - a short glyph for the lead
        s.line(at(cx, -4.4f), at(cy, 4.4f), at(cx, -2.4f), at(cy, 3.8f), 1.0f, c);
        s.line(at(cx, -4.4f), at(cy, 4.4f), at(cx, -3.8f), at(cy, 2.4f), 1.0f, c);
    }

    /** Rectangle outline helper. */
    private static void frame(PanelSurface s, float cx, float cy, float x1, float y1,
                              float x2, float y2, float t, int c) {
        // (x1,y1) and (x2,y2) are opposite corners given as offsets from cx,cy, and t is the
        // stroke width; the four lines share corners and close the outline.
        s.line(at(cx, x1), at(cy, y1), at(cx, x2), at(cy, y1), t, c);
        s.line(at(cx, x1), at(cy, y2), at(cx, x2), at(cy, y2), t, c);
        s.line(at(cx, x1), at(cy, y1), at(cx, x1), at(cy, y2), t, c);
        s.line(at(cx, x2), at(cy, y1), at(cx, x2), at(cy, y2), t, c);
    }

    /** A safe: a door plate, a dial ring and a latch bolt. */
    public static void locker(PanelSurface s, float cx, float cy, int c) {
        // The body is 12 square (±6), inside the standard ±7.
        frame(s, cx, cy, -6, -6, 6, 6, W, c);                       // the safe body
        frame(s, cx, cy, -3.2f, -3.4f, 3.4f, 3.4f, 1.0f, c);        // the door within the body
        s.arc(at(cx, 0.1f), cy, 1.9f, 1.2f, rad(0), rad(360), c);   // the dial ring
        // The bolt starts at cx+3.4, the inner door's right edge, and ends 0.4 inside the body
        // edge at cx+6.
        s.line(at(cx, 3.4f), cy, at(cx, 5.6f), cy, 1.6f, c);        // the latch bolt, out to the right
    }

    /** A security shutter: an outer box, four slats and a heavier centre bar. */
    public static void shutter(PanelSurface s, float cx, float cy, int c) {
        frame(s, cx, cy, -6, -6, 6, 6, W, c);                       // the housing
        // The slats run to ±4.4, 1.6 inside the housing, and leave a gap between cy-2.4 and cy+2.4
        // for the centre bar.
        for (float y : new float[]{-4.2f, -2.4f, 2.4f, 4.2f})       // four slats down the face
            s.line(at(cx, -4.4f), at(cy, y), at(cx, 4.4f), at(cy, y), 1.0f, c);
        // The bar spans the full housing width at ±6 and, with its 1.9 stroke, reads as heavier
        // than the 1.0 slats.
        s.line(at(cx, -6), cy, at(cx, 6), cy, 1.9f, c);            // the centre bar, heavier
    }

    /** A repeller: a small box, a rising track, and rings over it. */
    public static void repeller(PanelSurface s, float cx, float cy, int c) {
        // The housing spans cx±4 from cy+2 to cy+6, the lower part of the icon, leaving the top
        // for the rings.
        frame(s, cx, cy, -4, 2, 4, 6, W, c);                    // the emitter housing
        // The track ends at cy-0.4, the shared centre of both rings, so the rings arch around its
        // tip.
        s.line(cx, at(cy, 2), cx, at(cy, -0.4f), W, c);         // the track rising from it
        s.arc(cx, at(cy, -0.4f), 3.0f, W, rad(215), rad(110), c);   // a ring over the top
        s.arc(cx, at(cy, -0.4f), 5.8f, W, rad(215), rad(110), c);   // a wider one beyond it
    }

    /** A relay box with coils, a spark and an output to the right. */
    public static void relay(PanelSurface s, float cx, float cy, int c) {
        // The box runs from cx-6.2 to cx+4, off centre, so the output pin from cx+4 to cx+7 still
        // fits inside the ±7 square.
        frame(s, cx, cy, -6.2f, -6, 4, 6, W, c);
        // The two coils share the row cy-2.8, one each side of the box centre, drawn in the thin
        // 1.0 stroke.
        s.arc(at(cx, -3.2f), at(cy, -2.8f), 1.3f, 1.0f, rad(0), rad(360), c);   // relay coil
        s.arc(at(cx, 0.9f), at(cy, -2.8f), 1.3f, 1.0f, rad(0), rad(360), c);
        s.line(at(cx, -4.4f), at(cy, 2.6f), at(cx, -1.8f), at(cy, 2.6f), W, c); // input pin
        s.circle(at(cx, 0.9f), at(cy, 2.6f), 1.6f, c);                            // the spark
        s.line(at(cx, 4), cy, at(cx, 7), cy, W, c);                               // output pin
    }

    /** A siren unit: a base, a column with ribs, a pivot mount and a warning beam. */
    public static void coil(PanelSurface s, float cx, float cy, int c) {
        frame(s, cx, cy, -4.4f, 4, 4.4f, 6.8f, W, c);               // the base
        // the column and its ribs
        s.line(at(cx, -1.4f), at(cy, 4), at(cx, -1.4f), at(cy, -2.4f), 1.0f, c);
        s.line(at(cx, 1.4f), at(cy, 4), at(cx, 1.4f), at(cy, -2.4f), 1.0f, c);
        s.line(at(cx, -1.4f), at(cy, 2.6f), at(cx, 1.4f), at(cy, 1.6f), 1.0f, c);
        s.line(at(cx, -1.4f), at(cy, 0.6f), at(cx, 1.4f), at(cy, -0.4f), 1.0f, c);
        // the pivot mount, up top
        s.roundedRectOutline(new Rect(at(cx, -5.8f), at(cy, -5.6f), 11.6f, 3.4f), 1.7f, W, c);
        // the warning beam
        s.line(at(cx, 5.8f), at(cy, -4.6f), at(cx, 6.4f), at(cy, -6.6f), 1.0f, c);
        s.line(at(cx, 6.4f), at(cy, -6.6f), at(cx, 6), at(cy, -5.4f), 1.0f, c);
        s.line(at(cx, 6), at(cy, -5.4f), at(cx, 7.4f), at(cy, -7.6f), 1.0f, c);
    }

    /** A door with someone walking toward it on the left. */
    public static void approach(PanelSurface s, float cx, float cy, int c) {
        // The door frame is one upright at cx+6, from cy-6.5 to cy+6.5; both arcs below are
        // centred on it.
        s.line(at(cx, 6), at(cy, -6.5f), at(cx, 6), at(cy, 6.5f), W, c);      // the door frame
        s.arc(at(cx, 6), cy, 4.2f, 1.0f, rad(115), rad(130), c);     // door arc, open a little
        s.arc(at(cx, 6), cy, 7.4f, 1.0f, rad(125), rad(110), c);
        s.arc(at(cx, -5.2f), at(cy, -2.6f), 1.5f, 1.0f, rad(0), rad(360), c);   // worker head
        // The body starts at cy-0.8, just below the head, whose radius 1.5 about cy-2.6 ends at
        // cy-1.1.
        s.line(at(cx, -5.2f), at(cy, -0.8f), at(cx, -5.2f), at(cy, 3.4f), W, c);  // body, walking
    }

    /** A bell with a clapper below it. */
    public static void bell(PanelSurface s, float cx, float cy, int c) {
        // The dome has radius 4.6 about cy+1, so its top is at cy-3.6, where the hanger starts.
        s.arc(cx, at(cy, 1), 4.6f, W, rad(180), rad(180), c);        // the bell dome
        s.line(at(cx, -4.6f), at(cy, 1), at(cx, -4.6f), at(cy, 3), W, c);           // skirt
        s.line(at(cx, 4.6f), at(cy, 1), at(cx, 4.6f), at(cy, 3), W, c);
        // The rim at cy+3 is wider (±6.2) than the skirt lines at ±4.6 that end on it.
        s.line(at(cx, -6.2f), at(cy, 3), at(cx, 6.2f), at(cy, 3), W, c);
        s.line(cx, at(cy, -3.6f), cx, at(cy, -5.4f), 1.0f, c);         // the hanger above
        // The clapper of radius 1.3 about cy+4.6 has its top at cy+3.3, just under the rim.
        s.arc(cx, at(cy, 4.6f), 1.3f, 1.0f, rad(0), rad(360), c);   // the clapper
    }

    /** Two chain links. */
    public static void link(PanelSurface s, float cx, float cy, int c) {
        // left ring
        s.arc(at(cx, -1.6f), cy, 1.8f, 1.0f, rad(40), rad(260), c);
        // right ring, offset a little
        s.arc(at(cx, 1.6f), cy, 1.8f, 1.0f, rad(220), rad(260), c);
    }

    /**
     * Draws a glyph shrunk about its own centre by {@code scale}; a scale of about 1
     * or more draws it directly.
     */
    public static void small(PanelSurface s, Glyph glyph, float cx, float cy, float scale, int c) {
        // A scale at or above 0.999 takes the direct path, so a float that is almost exactly 1
        // skips the wrapper, and scales above 1 are never enlarged.
        if (scale >= 0.999f) { glyph.draw(s, cx, cy, c); return; }
        // The wrapper's origin is the same cx,cy passed to the glyph, so the centre maps to itself
        // and every other point is pulled toward it.
        glyph.draw(new Scaled(s, cx, cy, scale), cx, cy, c);
    }

    /** A glyph drawing routine, centred on {@code cx,cy}. */
    @FunctionalInterface
    public interface Glyph {
        /**
         * Any icon method of this class, such as SecurityIcons::house, matches this signature and
         * can be passed to small().
         */
        void draw(PanelSurface s, float cx, float cy, int c);
    }

    /** Scales the draw calls that come through it about one centre. */
    private record Scaled(PanelSurface base, float originX, float originY, float scale) implements PanelSurface {
        /**
         * Maps a point toward the origin by the scale: with originX 10 and scale 0.5, x = 16 gives
         * 10 + 6 × 0.5 = 13.
         */
        private float sx(float x) { return originX + (x - originX) * scale; }
        private float sy(float y) { return originY + (y - originY) * scale; }
        @Override public void tri(float x1, float y1, int c1, float x2, float y2, int c2,
                                  float x3, float y3, int c3) {
            base.tri(sx(x1), sy(y1), c1, sx(x2), sy(y2), c2, sx(x3), sy(y3), c3);
        }
        /**
         * The feather is given in the glyph's own units: a base feather of 1 at scale 0.5 is
         * reported as 2, which the 0.5 mapping turns back into 1 base unit.
         */
        @Override public float feather() { return base.feather() / scale; }
        @Override public void text(String t, float x, float y, int c, float size) {
            // Text keeps its anchor point mapped like any other point, and its size is multiplied
            // by the same scale.
            base.text(t, sx(x), sy(y), c, size * scale); }
        @Override public void textCenter(String t, float cx, float y, int c, float size) {
            base.textCenter(t, sx(cx), sy(y), c, size * scale); }
        @Override public void textRight(String t, float right, float y, int c, float size) {
            base.textRight(t, sx(right), sy(y), c, size * scale); }
        @Override public float textWidth(String t, float size) { return base.textWidth(t, size); }
        /**
         * Only the top-left corner goes through sx/sy; width and height are multiplied by the
         * scale, since they are lengths and not positions.
         */
        @Override public void clip(Rect r) { base.clip(new Rect(sx(r.x), sy(r.y), r.w * scale, r.h * scale)); }
        @Override public void unclip() { base.unclip(); }
        /**
         * Alpha, layer and unclip calls carry no coordinates, so they go to the base unchanged.
         */
        @Override public void setAlpha(float a) { base.setAlpha(a); }
        @Override public float alpha() { return base.alpha(); }
        @Override public void advanceLayer() { base.advanceLayer(); }
    }
}
