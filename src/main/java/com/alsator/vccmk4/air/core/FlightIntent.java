/*
 * Turns a snapshot of the craft's flight state into short uppercase status text for a display.
 * banner picks one line by priority: a staff hold first, then a terrain warning while flying, then
 * a caller note, then the routine line from intent, which uses heightWords and eta. modeLines,
 * wrap and targetLabel format the rest of the panel text. Every method is static and reads only
 * its arguments, and all number formatting uses Locale.ROOT so decimal points never become commas.
 */
package com.alsator.vccmk4.air.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class FlightIntent {

    /**
     * HOLDING is the height gap under which the craft counts as at its held height. SETTLING is
     * the ground clearance under which a descent is reported as settling. TURNING is the bearing
     * error in degrees above which GO_TO reports a turn. LONGEST_ETA is the number of seconds at
     * or above which no ETA is shown.
     */
    static final double HOLDING = 1.5;
    static final double SETTLING = 8.0;
    static final double TURNING = 10.0;
    static final double LONGEST_ETA = 3_600.0;

    private FlightIntent() {}

    public record Now(AerialPilot.Mode mode, LeaveMode leave, boolean staff,
            double y, double held, double flown, double vy, double heading,
            double heldHeading, double speed, double targetDist,
            double targetBearing, String targetName, double groundClear) {
    }

    public record Line(String text, boolean alert) {
    }

    public static Line banner(Now now, String note, TerrainGuard.Result result) {
        if (now.staff()) return new Line("HELD BY A STAFF: STANDING BY, ENGINES IDLE", false);
        // A null result is treated as NONE, so the checks below need no null test.
        var r = result == null ? TerrainGuard.Result.NONE : result;
        if (r.acting() && now.mode().flying()) {
            var warn = terrain(r, now.mode() == AerialPilot.Mode.HELM);
            // A null warning (a CLEAR verdict, or BLIND at the helm) falls through to the note and
            // intent lines instead of blanking the banner.
            if (warn != null) return new Line(warn, true);
        }
        if (note != null && !note.isBlank()) return new Line(note.trim().toUpperCase(Locale.ROOT), true);
        return new Line(intent(now), false);
    }

    /**
     * At the helm the wording tells the pilot what to do; otherwise it reports what the guard is
     * already doing. Returns null when there is nothing to warn about.
     */
    static String terrain(TerrainGuard.Result r, boolean helm) {
        return switch (r.verdict()) {
            case WALL -> helm
                    ? String.format(Locale.ROOT, "TERRAIN AHEAD ABOVE THE CEILING, %.0f b ON. TURN OR STOP.", r.distance())
                    : String.format(Locale.ROOT, "TERRAIN AHEAD ABOVE THE CEILING: STOPPING SHORT, %.0f b ON.", r.distance());
            case CLIMB -> helm
                    ? String.format(Locale.ROOT,
                    "TERRAIN AHEAD: RIDGE AT %.0f IN %.0f b, ABOVE THE HEIGHT HELD. CLIMB OR TURN.",
                    r.groundY(), r.distance())
                    : String.format(Locale.ROOT,
                    "TERRAIN AHEAD: RIDGE AT %.0f IN %.0f b. CLIMBING TO CLEAR IT BY %.0f.",
                    r.groundY(), r.distance(), 4.0);
            case SLOW -> helm
                    ? String.format(Locale.ROOT,
                    "TERRAIN AHEAD: RIDGE AT %.0f IN %.0f b, TOO CLOSE TO CLIMB AT THIS SPEED.",
                    r.groundY(), r.distance())
                    : String.format(Locale.ROOT,
                    "TERRAIN AHEAD: RIDGE AT %.0f IN %.0f b. SLOWED TO %.1f b/s TO CLIMB OVER IT.",
                    r.groundY(), r.distance(), r.speedCap());
            case BLIND -> helm ? null
                    : String.format(Locale.ROOT, "UNLOADED GROUND AHEAD: SLOWED TO STOP INSIDE %.0f b.", r.seen());
            case CLEAR -> null;
        };
    }

    static String intent(Now n) {
        return switch (n.mode()) {
            case OFF -> "STANDING BY: SIT TO FLY";
            case MOORED -> "MOORED: SIT TO FLY";
            default -> {
                // The flown height wins over the held one when it is finite, so the text follows
                // the height actually being flown toward.
                var held = Double.isFinite(n.flown()) ? n.flown() : n.held();
                // Settling needs all of: clearance under SETTLING, sinking faster than 0.05, and a
                // target more than HOLDING below y. For example y 70, held 60, clearance 3 and vy
                // -0.5 give "SETTLING ONTO THE GROUND  3.0 b TO GO".
                if (Double.isFinite(n.groundClear()) && n.groundClear() < SETTLING && n.vy() < -0.05
                        && Double.isFinite(held) && held < n.y() - HOLDING) {
                    yield String.format(Locale.ROOT, "SETTLING ONTO THE GROUND  %.1f b TO GO",
                            Math.max(0.0, n.groundClear()));
                }
                if (n.mode() == AerialPilot.Mode.GO_TO && Double.isFinite(n.targetDist())) {
                    var name = n.targetName() == null || n.targetName().isBlank()
                            ? "TARGET" : n.targetName();
                    // The signed turn still needed lies in (-180, 180]. For bearing 350 and
                    // heading 10 it is -20, which is beyond TURNING, so the text reads "TURNING TO
                    // 350".
                    var off = HeadingLaw.wrap(n.targetBearing() - n.heading());
                    if (Math.abs(off) > TURNING)
                        yield String.format(Locale.ROOT, "TURNING TO %03.0f, THEN %.0f b TO THE %s",
                                HeadingLaw.normalise(n.targetBearing()), n.targetDist(), name);
                    // Only reached with the target within TURNING degrees of the nose, so speed
                    // serves as the closing rate.
                    var eta = eta(n.targetDist(), n.speed());
                    yield String.format(Locale.ROOT, "%.0f b TO THE %s", n.targetDist(), name)
                            + (eta.isEmpty() ? "" : "  " + eta);
                }
                var height = heightWords(n, held);
                yield switch (n.mode()) {
                    // Above a speed of 0.6 the craft is still coming to rest, so the height is
                    // left out.
                    case ANCHOR -> n.speed() > 0.6
                            ? "COMING TO REST, THEN ANCHORING"
                            : "ANCHORED, " + height;
                    // A held heading is normalised; the fallback current heading is printed as
                    // given.
                    case KEEP_COURSE -> String.format(Locale.ROOT, "KEEPING COURSE %03.0f AT %.1f b/s, ",
                            Double.isFinite(n.heldHeading()) ? HeadingLaw.normalise(n.heldHeading()) : n.heading(),
                            n.speed()) + height;
                    // GO_TO only reaches this case when the target distance is not finite.
                    case GO_TO -> "NO TARGET: HOLDING THIS SPOT, " + height;
                    case HELM -> {
                        // The heading is appended only while holding height: the held heading if
                        // one is set, otherwise "TURNING".
                        var hdg = height.startsWith("HOLDING")
                                ? (Double.isFinite(n.heldHeading())
                                        ? height + String.format(Locale.ROOT, ", HEADING %03.0f",
                                                HeadingLaw.normalise(n.heldHeading()))
                                        : height + ", TURNING")
                                : height;
                        yield hdg;
                    }
                    default -> height;
                };
            }
        };
    }

    /**
     * Within HOLDING of the target, or with no finite target, the text is "HOLDING" with the
     * target or y. Otherwise the rate is the vertical speed toward the target, so moving away
     * gives no ETA. For y 70, held 80 and vy 2 the text is "CLIMBING TO 80  5 s".
     */
    static String heightWords(Now n, double held) {
        if (!Double.isFinite(held) || Math.abs(held - n.y()) < HOLDING)
            return String.format(Locale.ROOT, "HOLDING %.0f", Double.isFinite(held) ? held : n.y());
        var climb = held > n.y();
        var rate = climb ? n.vy() : -n.vy();
        var eta = eta(Math.abs(held - n.y()), rate);
        return String.format(Locale.ROOT, "%s TO %.0f", climb ? "CLIMBING" : "DESCENDING", held)
                + (eta.isEmpty() ? "" : "  " + eta);
    }

    /**
     * Blank when the rate is at most 0.05 or NaN, the distance is not finite, or the time reaches
     * LONGEST_ETA. Under a minute prints seconds, else minutes and seconds, so 150 at rate 2 is 75
     * s, printed "1:15".
     */
    public static String eta(double distance, double rate) {
        if (!(rate > 0.05) || !Double.isFinite(distance)) return "";
        var seconds = distance / rate;
        if (!(seconds < LONGEST_ETA)) return "";
        long total = Math.round(seconds);
        if (total < 60) return total + " s";
        return String.format(Locale.ROOT, "%d:%02d", total / 60, total % 60);
    }

    /**
     * Returns two short lines for a mode panel. At the helm the second line names the leave mode,
     * defaulting to ANCHOR when it is null.
     */
    public static String[] modeLines(AerialPilot.Mode mode, LeaveMode leave, boolean heldByStaff) {
        if (heldByStaff) return new String[] {"HELD", "BY A PHYSICS STAFF"};
        var word = mode.label.toUpperCase(Locale.ROOT);
        return switch (mode) {
            case OFF -> new String[] {"STANDING BY", "SIT TO FLY"};
            case MOORED -> new String[] {word, "SIT TO FLY"};
            case HELM -> new String[] {word, "LEAVE: " + (leave == null ? LeaveMode.ANCHOR : leave).label.toUpperCase(Locale.ROOT)};
            case ANCHOR, KEEP_COURSE, GO_TO -> new String[] {word, "PILOT LEFT THE HELM"};
        };
    }

    /**
     * Word-wraps at the last space that fits, raising the limit to at least 8. Continuation lines
     * are indented two spaces, and the indent counts toward the limit. Null gives an empty list
     * and empty text gives one empty line. For example "ABC DEF GHI" at 8 gives "ABC DEF" and "
     * GHI".
     */
    public static List<String> wrap(String text, int limit) {
        var lines = new ArrayList<String>();
        if (text == null) return lines;
        limit = Math.max(8, limit);
        var rest = text;
        var indent = "";
        while (indent.length() + rest.length() > limit) {
            var width = limit - indent.length();
            var cut = rest.lastIndexOf(' ', width);
            // A cut of 0 or -1 would add an empty line and never shrink rest, so the line is
            // hard-cut at the full width instead.
            if (cut <= 0) cut = width;
            lines.add(indent + rest.substring(0, cut).stripTrailing());
            rest = rest.substring(cut).stripLeading();
            indent = "  ";
        }
        if (!rest.isEmpty() || lines.isEmpty()) lines.add(indent + rest);
        return lines;
    }

    /**
     * Blank when the distance is not finite; otherwise shows the name (or "TARGET"), the distance
     * and the ETA at the given speed.
     */
    public static String targetLabel(String name, double distance, double speed) {
        if (!Double.isFinite(distance)) return "";
        var eta = eta(distance, speed);
        return String.format(Locale.ROOT, "%s  %.0f b", name == null || name.isBlank() ? "TARGET" : name, distance)
                + (eta.isEmpty() ? "" : "  " + eta);
    }
}
