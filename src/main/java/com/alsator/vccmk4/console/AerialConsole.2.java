/*
 * Paints the aerial tab: a stack of altitude step buttons around a scrolling altitude tape, a
 * compass strip between two turn buttons, and a side picture of the ship over sky and terrain.
 * Each painter draws from the current view held in v. It then registers a click handler through
 * hit, and that handler maps clickX/clickY back to an altitude or bearing using the same centre
 * and scale the paint used. Clicks send a step relative to the held target, or to the current
 * value when nothing is held, so the hold lands where the user clicked. The tags list collects
 * name plates for one picture and is emptied by pictureBox, so pictureBox must run before any tag
 * call in that picture.
 */
package com.alsator.vccmk4.console;
import com.alsator.vccmk4.air.core.LeaveMode;
import com.alsator.vccmk4.network.AerialView;

import java.util.ArrayList;
import java.util.List;

/// Aerial tab: altitude tape, compass strip and the pictured side view of the ship.
public final class AerialConsole extends ConsoleKit {

    // state
    private AerialView v;
    /**
     * Read by pictureBox to offset the clouds; dividing it by 3 + k gives each of the three clouds
     * its own drift rate.
     */
    private int ticks;

    /**
     * Click position read by the tape and strip handlers, which convert it through the mid and
     * scale captured when they were painted.
     */
    private double clickX;
    private double clickY;

    // hit rects recorded during paint
    int tapeX0, tapeY0, tapeX1, tapeY1;
    /**
     * Bounds of the last painted tape and strip, written at the start of tape() and strip() so
     * they outlive the paint call.
     */
    int stripX0, stripY0, stripX1, stripY1;

    // altitude

    /// Every altitude control lives in this stack: climb keys, then the tape, then descend keys.
    private void altitude(int x0, int y0, int x1, int y1, AerialView.Flight flight) {
        // Splits the row into two buttons with a 2-pixel gap, and rest takes the odd pixel: a
        // width of 41 gives half 19 and rest 20.
        int half = (x1 - x0 - 2) / 2;
        int rest = (x1 - x0) - half - 2;
        button(x0, y0, half, "+1", false, () -> send(3, 1, 0, 0L),
                null, List.of(tr("alt.up.hint", 1)));
        button(x0 + half + 2, y0, rest, "+10", false, () -> send(3, 10, 0, 0L),
                null, List.of(tr("alt.up.hint", 10)));

        // The tape starts below the 14-pixel climb row plus a 3-pixel gap. ty1 is the top of the
        // descend row, leaving 21 pixels below it for the two readout lines.
        int ty0 = y0 + 14 + 3;
        int ty1 = y1 - 21 - 14;
        tape(x0, ty0, x1, ty1 - 3, flight);

        button(x0, ty1, half, "-1", false, () -> send(3, -1, 0, 0L),
                null, List.of(tr("alt.down.hint", 1)));
        button(x0 + half + 2, ty1, rest, "-10", false, () -> send(3, -10, 0, 0L),
                null, List.of(tr("alt.down.hint", 10)));

        // Climb readout and hold line at the very bottom.
        int ly = ty1 + 14 + 3;
        // Rates within 0.2 either way count as level and get the neutral colour, so -0.1 is
        // neutral. Larger rates pick one of two colours by sign.
        int climbColor = Math.abs(flight.climb()) > 0.2f
                ? (flight.climb() > 0 ? -11141291 : -22016) : -5592406;
        textFit(tr("climb", signed1(flight.climb())), x0, ly, x1 - x0, climbColor);
        // A non-finite target altitude means no hold is set.
        String hold = Float.isFinite(flight.targetAltitude())
                ? tr("hold_alt", num0(flight.targetAltitude())) : tr("hold_alt.none");
        textFit(hold, x0, ly + 10, x1 - x0, -171);
    }

    /// The altitude tape: four pixels per block, fine ticks every two blocks and labelled ticks
    /// every ten, with the ceiling, the physics cap, the ground and the held altitude marked.
    private void tape(int x0, int y0, int x1, int y1, AerialView.Flight flight) {
        tapeX0 = x0; tapeY0 = y0; tapeX1 = x1; tapeY1 = y1;
        display(x0, y0, x1 - x0, y1 - y0);
        // Drawing happens one pixel inside the display frame.
        int ix0 = x0 + 1;
        int iy0 = y0 + 1;
        int ix1 = x1 - 1;
        int iy1 = y1 - 1;
        // The current altitude always sits at mid, and tapeY places every other altitude relative
        // to it.
        int mid = (iy0 + iy1) / 2;

        // With no finite altitude, only a dash is drawn and the method returns before hit, so the
        // tape takes no clicks.
        if (!Float.isFinite(flight.altitude())) {
            textCentre("-", (ix0 + ix1) / 2, mid - 4, -8355712);
            return;
        }

        double altitude = flight.altitude();

        // A hatched band above the ceiling, with a line at the ceiling itself.
        if (Float.isFinite(flight.ceiling())) {
            // cy > iy0 means the ceiling is below the top edge, so part of the band shows. bot
            // clamps to the bottom when the ceiling lies below the whole tape, and the band then
            // fills it.
            int cy = tapeY(flight.ceiling(), altitude, mid);
            if (cy > iy0) {
                int bot = Math.min(cy, iy1);
                c.fill(ix0, iy0, ix1, bot, -12968418);
                for (int py = bot - 1; py >= iy0; py -= 3) {
                    c.fill(ix0, py, ix1, py + 1, -9557466);
                }
                // The ceiling line is drawn only when the ceiling falls inside the tape.
                if (cy < iy1) {
                    c.fill(ix0, cy, ix1, cy + 1, -43691);
                }
            }
        }
        // The physics cap, marked where it sits below the ceiling.
        if (Float.isFinite(flight.cap()) && (!Float.isFinite(flight.ceiling())
                || flight.cap() < flight.ceiling())) {
            // The cap is marked only when it is strictly inside the tape and below any finite
            // ceiling.
            int py = tapeY(flight.cap(), altitude, mid);
            if (py > iy0 && py < iy1) {
                c.fill(ix0, py, ix1, py + 1, -11141121);
            }
        }
        // Earth below the ground level, with an edge line on top.
        if (Float.isFinite(flight.ground())) {
            // The earth is filled only when the ground is above the bottom edge. Starting at
            // max(gy, iy0) fills the whole tape when the ground is above it, and the edge line
            // appears only when visible.
            int gy = tapeY(flight.ground(), altitude, mid);
            if (gy < iy1) {
                c.fill(ix0, Math.max(gy, iy0), ix1, iy1, -8825542);
                if (gy >= iy0) {
                    c.fill(ix0, gy, ix1, gy + 1, -10576588);
                }
            }
        }

        // Major ticks every ten and labels, finer ticks every two.
        int lo = (int) Math.floor(altitude - (mid - iy0) / 4.0);
        int hi = (int) Math.ceil(altitude + (iy1 - mid) / 4.0);
        // Subtracting floorMod rounds lo down to an even number, negatives included: 53 gives 52
        // and -7 gives -8.
        for (int n = lo - Math.floorMod(lo, 2); n <= hi; n += 2) {
            int py = tapeY(n, altitude, mid);
            // Ticks on or beyond the border are skipped.
            if (py <= iy0 || py >= iy1) {
                continue;
            }
            boolean major = Math.floorMod(n, 10) == 0;
            int length = major ? 7 : 3;
            c.fill(ix0, py, ix0 + length, py + 1, major ? -5592406 : -8355712);
            // Labels are dropped within 10 pixels of mid, where the readout plate covers them, and
            // where the text would cross the tape's edges.
            if (major && Math.abs(py - mid) > 10 && py - 4 > iy0 + 1 && py + 5 < iy1) {
                c.text(Integer.toString(n), ix0 + 9, py - 4, -5592406);
            }
        }

        // The held-altitude bug, pinned and dimmed at the tape edge when it has scrolled out of sight.
        if (Float.isFinite(flight.targetAltitude())) {
            int bug = tapeY(flight.targetAltitude(), altitude, mid);
            // The bug is kept 4 pixels inside each edge, its own half-height. clamped is decided
            // before clamping so it can dim the colour.
            boolean clamped = bug < iy0 + 4 || bug > iy1 - 4;
            bug = clampInt(bug, iy0 + 4, iy1 - 4);
            int color = clamped ? mix(-171, -16777216, 0.5) : -171;
            triangle(ix1, bug - 4, ix1, bug + 4, ix1 - 7, bug, color);
            if (!clamped) {
                // The stem is drawn only when the bug sits at its true position.
                c.fill(ix1 - 12, bug, ix1 - 7, bug + 1, -171);
            }
        }

        // The current reading on a raised plate, with a pointer at the tape's edge.
        raised(ix0, mid - 6, ix1 - ix0, 13, -791338, -1, -2503770);
        triangle(ix0 - 1, mid - 3, ix0 - 1, mid + 4, ix0 - 4, mid, -171);
        textCentre(num1(altitude), (ix0 + ix1) / 2, mid - 3, -13885162);

        // Hovering reads as the exact altitude the tape is pointing at; a click moves the hold there.
        double hovered = altitude + (mid - my) / 4.0;
        List<String> tip = new ArrayList<>();
        tip.add(tr("tape.hint", num0(Math.round(hovered))));
        if (Float.isFinite(flight.ceiling())) tip.add(tr("tape.ceiling", num0(flight.ceiling())));
        if (Float.isFinite(flight.keel())) tip.add(tr("tape.keel", num1(flight.keel())));
        hit(x0, y0, x1 - x0, y1 - y0, () -> {
            // With a hold at 120, a click reading 131.6 gives 12 steps. This is sent as the same
            // command the step buttons use, so the hold moves to the clicked altitude rather than
            // stepping from the ship's altitude.
            double tapped = altitude + (mid - clickY) / 4.0;
            int steps = (int) Math.round(tapped
                    - (Float.isFinite(flight.targetAltitude()) ? flight.targetAltitude() : altitude));
            send(3, steps, 0, 0L);
        }, null, tip);
    }

    /// On-screen y of a world altitude, rising toward the top of the tape.
    private static int tapeY(double altitude, double centre, int mid) {
        // With mid 50 and centre 100, altitude 110 maps to 50 - 40 = 10, near the top.
        return (int) Math.round(mid - (altitude - centre) * 4.0);
    }

    // compass

    /// The compass strip with turn arrows at its ends. Returns the y just below the strip.
    private int compass(int x0, int y0, int x1, AerialView.Flight flight) {
        // The strip shows a dash unless the view is on a craft and the altitude is finite.
        boolean live = v.onCraft() && Float.isFinite(flight.altitude());
        int h = 20;
        // Each turn button is 14 pixels wide, and the strip sits between them with a 2-pixel gap
        // on each side.
        button(x0, y0 + 3, 14, "<", false, () -> send(4, -15, 0, 0L),
                null, List.of(tr("turn.hint", tr("turn.left"), 15)));
        button(x1 - 14, y0 + 3, 14, ">", false, () -> send(4, 15, 0, 0L),
                null, List.of(tr("turn.hint", tr("turn.right"), 15)));
        strip(x0 + 16, y0, x1 - 16, y0 + h, flight, live);
        return y0 + h;
    }

    /// The compass itself. The tape slides past a fixed centre readout. A flag marks the bearing
    /// to the go-to target when the mode flies toward it, and a pip below marks the held course;
    /// both are pinned and dimmed at the edge when out of view. Hovering reads the course under
    /// the pointer, a click turns the hold toward it, and a click on the readout sends its own
    /// command.
    private void strip(int x0, int y0, int x1, int y1, AerialView.Flight flight, boolean live) {
        stripX0 = x0; stripY0 = y0; stripX1 = x1; stripY1 = y1;
        display(x0, y0, x1 - x0, y1 - y0);
        int ix0 = x0 + 1;
        int ix1 = x1 - 1;
        int mid = (ix0 + ix1) / 2;
        if (!live) {
            textCentre("-", mid, y0 + 6, -8355712);
            return;
        }

        // The strip always spans 150 degrees, so per is pixels per degree: a 150-pixel interior
        // gives 1.
        double span = 150;
        double per = (ix1 - ix0) / span;
        double heading = flight.heading();

        String readout = heading3(heading);
        // The plate width is needed before the ticks are drawn, so that labels under the readout
        // can be skipped.
        int plateW = host.width(readout) + 8;

        // These are the degrees at each edge. The loop steps by 5 from lo rounded down to a
        // multiple of 5.
        int lo = (int) Math.floor(heading - span / 2);
        int hi = (int) Math.ceil(heading + span / 2);
        for (int d = lo - Math.floorMod(lo, 5); d <= hi; d += 5) {
            // wrap180 removes the 0/360 seam. At heading 350 the loop reaches d = 370, which gives
            // +20 degrees, right of centre, and h becomes 10.
            int px = (int) Math.round(mid + wrap180(d - heading) * per);
            if (px <= ix0 + 1 || px >= ix1 - 1) {
                continue;
            }
            int h = Math.floorMod(d, 360);
            boolean fifteen = h % 15 == 0;
            int length = fifteen ? 5 : 2;
            c.fill(px, y1 - 1 - length, px + 1, y1 - 1, fifteen ? -5592406 : -8355712);

            // Only multiples of 30 are labelled. Multiples of 90 use letters and a distinct
            // colour.
            if (h % 30 != 0) {
                continue;
            }
            String label = switch (h) {
                case 0 -> "N";
                case 90 -> "E";
                case 180 -> "S";
                case 270 -> "W";
                default -> Integer.toString(h);
            };
            int w = host.width(label);
            // A label is dropped if it would reach within 3 pixels of the readout plate or cross
            // either strip edge.
            if (Math.abs(px - mid) < w / 2 + plateW / 2 + 3) {
                continue;
            }
            if (px - w / 2 <= ix0 + 1 || px + w - w / 2 >= ix1 - 1) {
                continue;
            }
            c.text(label, px - w / 2, y0 + 3, h % 90 == 0 ? -171 : -5592406);
        }

        AerialView.Nav nav = v.nav();
        // The flag shows only for a found target with a finite bearing, while in mode 4 or with
        // the GO_TO leave mode.
        if (nav.found() && Float.isFinite(nav.bearing())
                && (v.mode() == 4
                    || v.leave() == LeaveMode.GO_TO.ordinal())) {
            int gx = (int) Math.round(mid + wrap180(nav.bearing() - heading) * per);
            // The flag's triangle extends 6 pixels right of gx, so the right limit is 7 pixels in
            // and the left limit only 3.
            boolean clamped = gx < ix0 + 3 || gx > ix1 - 7;
            gx = clampInt(gx, ix0 + 3, ix1 - 7);
            int color = clamped ? mix(-11141121, -16777216, 0.45) : -11141121;
            c.fill(gx, y0 + 3, gx + 1, y1 - 2, color);
            triangle(gx + 1, y0 + 3, gx + 1, y0 + 9, gx + 6, y0 + 6, color);
        }

        if (Float.isFinite(flight.targetHeading())) {
            int tx = (int) Math.round(mid + wrap180(flight.targetHeading() - heading) * per);
            // The pip is 4 pixels half-width, kept 5 pixels inside either edge.
            boolean clamped = tx < ix0 + 5 || tx > ix1 - 5;
            tx = clampInt(tx, ix0 + 5, ix1 - 5);
            int color = clamped ? mix(-171, -16777216, 0.5) : -171;
            triangle(tx - 4, y1 - 1, tx, y1 - 7, tx + 4, y1 - 1, color);
        }

        // The plate and pointer are drawn after the ticks, flag and pip so they stay on top.
        raised(mid - plateW / 2, y0 + 1, plateW, 11, -791338, -1, -2503770);
        c.text(readout, mid - host.width(readout) / 2, y0 + 3, -13885162);
        triangle(mid - 3, y0 + 12, mid + 4, y0 + 12, mid + 0.5f, y0 + 16, -171);

        // The degree under the pointer is not wrapped before being passed to heading3.
        double under = heading + (mx - mid) / per;
        List<String> tip = new ArrayList<>();
        tip.add(tr("compass.hint", heading3(under)));
        tip.add(Float.isFinite(flight.targetHeading())
                ? tr("holds", heading3(flight.targetHeading())) : tr("holds.none"));
        // Only a mode that actually turns toward the target gets it named.
        if (nav.found() && (v.mode() == 4
                            || v.leave() == LeaveMode.GO_TO.ordinal())) tip.add(tr("goto.flag",
                heading3(nav.bearing()), num0(nav.distance())));
        hit(x0, y0, x1 - x0, y1 - y0, () -> {
            double bearing = heading + (clickX - mid) / per;
            // A click within the plate's half-width sends its own command and returns without
            // turning.
            if (Math.abs(clickX - mid) <= plateW / 2.0) {
                send(4, 0, 1, 0L);
                return;
            }
            // The turn is measured from the held heading and wrapped to take the shorter way. With
            // a hold of 350 and a click at 20, it sends +30.
            double turn = wrap180(bearing
                    - (Float.isFinite(flight.targetHeading()) ? flight.targetHeading() : heading));
            send(4, (int) Math.round(turn), 0, 0L);
        }, null, tip);
    }

    static double wrap180(double a) {
        // Java's % keeps the sign, so the extra +360 and % make the result non-negative first:
        // -190 becomes 350, then 170. An exact -180 is returned as 180, so the range is (-180,
        // 180].
        double r = ((a + 180) % 360 + 360) % 360 - 180;
        return r == -180 ? 180 : r;
    }

    /// Which overlay a side view carries.
    enum SideMarks {
        FORCES,
        FINS
    }

    /// Screen geometry for one ship view: where the hull grid sits and its pixel scale, and the
    /// rotation about the centre of mass that every overlay shares with the hull.
    private record ShipFrame(double ox, double oy, double px, int rows, boolean fromAbove,
                             double originLon, double originAcross, double cell,
                             double comX, double comY, double cos, double sin) {
        // A ship point to screen, turned about the hull's centre of mass.
        double[] at(double lon, double across) {
            // lon runs right in cells scaled by px. across runs down from the top when fromAbove,
            // otherwise up from the bottom row. With rows 10, px 4 and across two cells above the
            // origin, the point lands at oy + 32 before turning.
            return turn(ox + (lon - originLon) / cell * px,
                    fromAbove ? oy + (across - originAcross) / cell * px
                              : oy + rows * px - (across - originAcross) / cell * px);
        }
        // A screen point turned about the hull's centre of mass.
        double[] turn(double x, double y) {
            // This rotates by the stored cos/sin around the centre of mass, which stays fixed, so
            // hull and overlays tilt together.
            double dx = x - comX;
            double dy = y - comY;
            return new double[]{comX + dx * cos + dy * sin, comY - dx * sin + dy * cos};
        }
        // A ship-space direction, rotated but not offset.
        double[] dir(double lon, double across) {
            // This uses the same rotation and across sign flip as at(), without origin or scale,
            // so it suits vectors such as forces.
            double dx = lon;
            double dy = fromAbove ? across : -across;
            return new double[]{dx * cos + dy * sin, -dx * sin + dy * cos};
        }
        /**
         * px is pixels per grid cell, so dividing by cell gives pixels per block.
         */
        double pxPerBlock() { return px / cell; }
    }

    // picture

    /// The sunken housing of a picture: a sky with sun and drifting clouds, or plain grass.
    private void pictureBox(int x0, int y0, int x1, int y1, boolean day) {
        // Clearing tags here starts a fresh overlap set for each picture, so plates from an
        // earlier picture never block this one.
        tags.clear();
        sunk(x0, y0, x1 - x0, y1 - y0, day ? -8869889 : -10576588, -15461356, -9803158);
        int ix0 = x0 + 1;
        int iy0 = y0 + 1;
        int ix1 = x1 - 1;
        int iy1 = y1 - 1;

        if (!day) {
            grass(ix0, iy0, ix1, iy1);
            return;
        }

        // Sky gradient.
        gradient(ix0, iy0, ix1, iy1, -8869889, -3612929, 16);

        // The sun, near the top right of the sky.
        int sx = ix1 - 22;
        int sy = iy0 + 7;
        clipped(sx - 3, sy - 3, sx + 13, sy + 13, 872415184, ix0, iy0, ix1, iy1);
        clipped(sx, sy, sx + 10, sy + 10, -1872, ix0, iy0, ix1, iy1);
        clipped(sx + 2, sy + 2, sx + 8, sy + 8, -24, ix0, iy0, ix1, iy1);

        // Clouds drifting with time, wrapping across the sky.
        int w = ix1 - ix0 + 80;
        for (int k = 0; k < 3; k++) {
            int len = 30 + k * 10;
            int x = ix0 - 40 + Math.floorMod(k * 131 + ticks / (3 + k), w);
            // Rows are a seventh of the height apart but never closer than 6 pixels.
            int y = iy0 + 10 + k * Math.max(6, (iy1 - iy0) / 7);
            clipped(x, y, x + len, y + 5, -570425345, ix0, iy0, ix1, iy1);
            clipped(x + 6, y - 3, x + len - 10, y, -570425345, ix0, iy0, ix1, iy1);
            clipped(x + 2, y + 5, x + len - 2, y + 7, -857938192, ix0, iy0, ix1, iy1);
        }
    }

    /// A fill taken to a sub-rect, so clouds can be cut off where they leave the sky.
    private void clipped(int x0, int y0, int x1, int y1, int argb, int cx0, int cy0, int cx1, int cy1) {
        // This takes the intersection with the clip rect and draws nothing when it is empty.
        int rx0 = Math.max(x0, cx0);
        int ry0 = Math.max(y0, cy0);
        int rx1 = Math.min(x1, cx1);
        int ry1 = Math.min(y1, cy1);
        if (rx1 > rx0 && ry1 > ry0) c.fill(rx0, ry0, rx1, ry1, argb);
    }

    /// Grass with scattered tufts and the odd flower.
    private void grass(int x0, int y0, int x1, int y1) {
        c.fill(x0, y0, x1, y1, -10576588);
        for (int gy = y0; gy < y1; gy += 6) {
            for (int gx = x0; gx < x1; gx += 8) {
                // Hashing offsets from the box corner keeps the pattern fixed to the box wherever
                // it is drawn.
                int h = hash(gx - x0, gy - y0);
                // About half the 8-by-6 cells get a tuft. Masking with 5 gives x offsets of 0, 1,
                // 4 or 5.
                if ((h & 7) < 4) {
                    clipped(gx + ((h >>> 3) & 5), gy + ((h >>> 6) & 3),
                            gx + ((h >>> 3) & 5) + 2, gy + ((h >>> 6) & 3) + 2,
                            -11895512, x0, y0, x1, y1);
                }
                // Six hashed bits all being zero gives a flower in about one cell in 64, with its
                // colour chosen by the low bit.
                if (((h >>> 9) & 63) == 0) {
                    clipped(gx + 3, gy + 2, gx + 4, gy + 3,
                            (h & 1) == 0 ? -171 : -43691, x0, y0, x1, y1);
                }
            }
        }
    }

    /// Earth from y0 down, with a grass edge along its top and specks of soil below.
    private void ground(int x0, int y0, int x1, int y1) {
        // An empty or inverted band draws nothing.
        if (y0 >= y1) {
            return;
        }
        c.fill(x0, y0, x1, y1, -8825542);
        // The grass edge is 2 pixels deep. Below it, roughly one 3-pixel column in four gets a
        // 1-pixel blade.
        c.fill(x0, y0, x1, Math.min(y1, y0 + 2), -10576588);
        if (y0 + 2 < y1) {
            for (int gx = x0; gx < x1; gx += 3) {
                if ((hash(gx, 7) & 3) == 0) {
                    c.fill(gx, y0 + 2, gx + 1, Math.min(y1, y0 + 3), -11895512);
                }
            }
        }
        // Soil specks sit on a 5-by-4 grid with about one cell in four marked, and Math.min keeps
        // them inside x1 and y1.
        for (int gy = y0 + 4; gy < y1; gy += 4) {
            for (int gx = x0; gx < x1; gx += 5) {
                int h = hash(gx, gy);
                if ((h & 3) == 0) {
                    c.fill(gx + ((h >>> 2) & 3), gy, Math.min(x1, gx + ((h >>> 2) & 3) + 2),
                            Math.min(y1, gy + 1), -10600407);
                }
            }
        }
    }

    /// A small spatial hash. Deterministic, so the ground does not shimmer between frames.
    private static int hash(int x, int y) {
        // Multiplications overflow and wrap as Java ints, and the xor-shifts mix the high bits
        // down. The final mask clears the sign bit, so callers' masks and shifts see a
        // non-negative value.
        int h = x * 374761393 + y * 668265263;
        h = (h ^ (h >>> 13)) * 1274126177;
        return (h ^ (h >>> 16)) & 0x7fff_ffff;
    }

    // ship side view

    // Rects of the name plates drawn in the current picture, so later ones do not overlap them.
    private final List<int[]> tags = new ArrayList<>();

    // Part colours.
    static final int BLADE = -6395577;
    static final int IRON = -9737365;

    /// Draws a name plate unless it leaves the picture or overlaps one already drawn.
    private boolean tag(String text, int x, int y, int fill, int cx0, int cy0, int cx1, int cy1) {
        // A plate is its text width plus 4, and 10 pixels tall. It is refused if it would come
        // within a pixel of the picture edge.
        int w = host.width(text) + 4;
        if (x < cx0 + 1 || y < cy0 + 1 || x + w > cx1 - 1 || y + 10 > cy1 - 1) {
            return false;
        }
        for (int[] t : tags) {
            // The overlap test uses strict comparisons, so plates that only touch are allowed.
            // Plates placed earlier win, so call order sets priority.
            if (x < t[2] && t[0] < x + w && y < t[3] && t[1] < y + 10) {
                return false;
            }
        }
        nameplate(text, x, y, fill);
        tags.add(new int[]{x, y, x + w, y + 10});
        return true;
    }

    /// A side elevation, tilted by the pitch.
    private void sideView(int x0, int y0, int x1, int y1, SideMarks marks) {
        // Pictures under 30 pixels tall are skipped entirely.
        if (y1 - y0 < 30) {
            return;
        }
        pictureBox(x0, y0, x1, y1, true);
        AerialView.Side view = v.side();
        AerialView.Flight f = v.flight();
        String which = tr("side");
        // The title plate goes first so nothing else can displace it.
        tag(which, x0 + 4, y0 + 4, -855310, x0, y0, x1, y1);
        // An empty grid shows a centred message fitted to the width minus 16 pixels, and draws no
        // ship.
        if (view.cols() <= 0 || view.rows() <= 0) {
            String none = fit(tr("side.none"), x1 - x0 - 16);
            tag(none, (x0 + x1) / 2 - host.width(none) / 2 - 2, (y0 + y1) / 2 - 5, -855310,
                    x0, y0, x1, y1);
            return;
        }
        if (Float.isFinite(f.windSpeed())) {
            // Wind below 0.3 is shown as calm.
            String wind = f.windSpeed() < 0.3f
                    ? tr("wind.calm") : tr("wind", num1(f.windSpeed()), heading3(f.windFrom()));
            tag(wind, x1 - 5 - host.width(wind) - 4, y0 + 4, -855310, x0, y0, x1, y1);
        }

        // The frame is inset 8 pixels across and 16 down, leaving room for the plate rows. Pitch
        // is clamped to plus or minus 30, and a non-finite pitch counts as level.
        ShipFrame frame = frame(view, x0 + 8, y0 + 16, x1 - 8, y1 - 16, false,
                Double.isFinite(f.pitch()) ? clamp(f.pitch(), -30.0, 30.0) : 0.0);
        double px = frame.pxPerBlock();
        boolean launched = Float.isFinite(f.altitude());

        // Terrain first, so everything else draws over it.
        double screenGround = launched && Float.isFinite(f.ground())
                ? frame.comY + (f.altitude() - f.ground()) * px : Double.NaN;
        // Ground within 3 pixels of the bottom, or below it, is treated as not visible.
        boolean drawGround = Double.isFinite(screenGround) && screenGround < y1 - 3;
        if (drawGround) {
            ground(x0 + 1, (int) Math.max(y0 + 1, Math.round(screenGround)), x1 - 1, y1 - 1);
        }

        if (marks == SideMarks.FORCES) {
            // Streaks stop at the ground line when it is drawn, otherwise at the picture bottom.
            streaks(view, frame, x0, y0, x1, y1, drawGround ? (int) Math.round(screenGround) : y1);
            if (launched) {
                // heightLines runs with false before the ship and with true after it, so its two
                // passes sit beneath and above the hull.
                heightLines(frame, f, x0, y0, x1, y1, false);
            }
        }

        drawShip(view, frame, false, marks == SideMarks.FORCES);
        // The forces view adds force arrows, height lines and the clearance; the other view marks the fins.
        if (marks == SideMarks.FORCES) {
            forces(view, frame, x0, y0, x1, y1);
            if (launched) {
                heightLines(frame, f, x0, y0, x1, y1, true);
            }
            if (drawGround) {
                clearance(view, frame, f, screenGround, x0, y0, x1, y1);
            }
        } else {
            finMarks(frame, x0, y0, x1, y1);
        }

        // Without visible ground, the keel height is given as text instead.
        if (!drawGround && Float.isFinite(f.keel())) {
            String keel = tr("side.ground", num0(f.keel()));
            tag(keel, x1 - 5 - host.width(keel) - 4, y1 - 14, -855310, x0, y0, x1, y1);
        }

        // Pitch and roll readout in the bottom-left corner.
        String attEn = tr("attitude", signed1(f.pitch()), signed1(f.roll()));
        // This plate is placed last, so any earlier plate it overlaps suppresses it.
        tag(attEn, x0 + 4, y1 - 14, -855310, x0, y0, x1, y1);
    }

}
