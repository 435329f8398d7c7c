/*
 * Builds the cockpit alert stack from an AirframeReadout, the codes shown on the last frame and
 * the feed age. evaluate runs one checker per condition in a fixed order, and each checker appends
 * at most one alert for its code to a shared list. helm runs after the others because it reads
 * that list and drops a note whose head matches an alert already added. Most checkers use the
 * active set to pick looser bounds for codes already showing. The list is then sorted by severity
 * and code, and codes and worst supply the caller's next active set and the top band.
 */
package com.alsator.aerial;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Turns the assembled {@link AirframeReadout} into the alerts the cockpit shows, each with a
 * severity and a plain-language line. Pure over the readout: no entity access, no tick state.
 *
 * <p>Codes that are already showing get wider thresholds, so a value hovering on a boundary
 * does not make an alert flicker on and off.
 */
public final class AerialAlerts {
    /** Feed age in seconds beyond which the numbers shown are considered stale. */
    public static final double STALE_SECONDS = 3.0;

    private AerialAlerts() {}

    /**
     * Declaration order is the severity order. evaluate sorts on it reversed, so a new band must
     * be placed by urgency.
     */
    public enum Level {
        /** Worth knowing, not yet safety-relevant. */
        ADVISORY,
        /** Act on it soon. */
        CAUTION,
        /** The airframe is in danger now. */
        CRITICAL
    }

    /** One code per condition. */
    public enum Code {
        /**
         * Declaration order is the tie-break within a severity band, so reordering these constants
         * reorders the stack.
         */
        HELM, TERRAIN, SINK_RATE, LIFT_SHORT, LOW_SPEED, TRAFFIC, NO_FEED, LOW_FUEL,
        BALLOON, PROP_LAG, ASYMMETRY, CONTROL_LIMIT, CEILING, PROP_SATURATED, ROUTE, BALANCE,
        STAFF, GUARD, WEIGHING, NO_AIR_DATA
    }

    /** One alert: a stable code, a severity band, and the line itself. */
    public record Alert(Code code, Level level, String text) {}

    /**
     * Derive the alert stack: most urgent first, then code order so the stack does not shuffle
     * between frames.
     */
    public static List<Alert> evaluate(AirframeReadout readout, Collection<Code> active, double feedAge) {
        List<Alert> alerts = new ArrayList<>();
        // landed is the only flight flag; the terrain, sink, lift, low-speed and saturation checks
        // all skip when on the ground.
        boolean flying = !readout.landed;
        terrain(readout, active, flying, alerts);
        sink(readout, active, flying, alerts);
        lift(readout, active, flying, alerts);
        lowSpeed(readout, active, flying, alerts);
        traffic(readout, active, alerts);
        feed(active, feedAge, alerts);
        fuel(readout, active, alerts);
        balloons(readout, active, alerts);
        props(readout, alerts);
        asymmetry(readout, active, alerts);
        control(readout, active, alerts);
        ceiling(readout, alerts);
        saturated(readout, flying, alerts);
        route(readout, alerts);
        balance(readout, active, alerts);
        // helm must stay after every other checker, or its fold test would miss alerts not yet
        // added.
        helm(readout, alerts);
        // Without measured air data every speed shown is over the ground.
        if (!readout.airMeasured) {
            alerts.add(new Alert(Code.NO_AIR_DATA, Level.ADVISORY, "NO AIR DATA  speeds are over the ground"));
        }

        // Enums compare by ordinal, and only the level part is reversed. CRITICAL therefore comes
        // first, and a tie goes by ascending code, e.g. a CAUTION TERRAIN comes before a CAUTION
        // LOW_FUEL.
        alerts.sort(Comparator.comparing(Alert::level).reversed().thenComparing(Alert::code));
        return alerts;
    }

    /** The codes a stack carries. */
    public static List<Code> codes(List<Alert> alerts) {
        List<Code> out = new ArrayList<>(alerts.size());
        for (Alert alert : alerts) {
            out.add(alert.code());
        }
        return out;
    }

    /** The most urgent severity in a sorted stack, or null when clear. */
    public static Level worst(List<Alert> alerts) {
        // Relies on evaluate having sorted the list; for an unsorted list this is only the first
        // alert's band.
        return alerts.isEmpty() ? null : alerts.get(0).level();
    }

    // ----- the individual conditions -----

    static void terrain(AirframeReadout r, Collection<Code> active, boolean flying, List<Alert> out) {
        if (!flying) {
            return;
        }
        // shown widens the critical horizon from 5 s to 7 s and the clearance bound from 3 m to 5
        // m, so an alert already up stays until the value clears the wider bound.
        boolean shown = active.contains(Code.TERRAIN);
        double impact = r.terrain.impactSeconds();
        // A finite impact time always yields a TERRAIN alert and skips the clearance test. For
        // example, 6 s is critical only if the alert is already shown; otherwise it is a caution.
        if (Double.isFinite(impact)) {
            AerialAlerts.Level level = impact <= (shown ? 7.0 : 5.0) ? AerialAlerts.Level.CRITICAL : AerialAlerts.Level.CAUTION;
            out.add(new Alert(Code.TERRAIN, level,
                    String.format(Locale.ROOT, "TERRAIN  ground in %.0f s", impact)));
            return;
        }
        double clearance = r.terrain.minClearance();
        // The closest approach is at (or right after) the present moment.
        boolean holding = r.terrain.atSeconds() <= 0.500000001;
        boolean climbing = r.verticalSpeed > 0.3 && holding;
        var h = r.snapshot.helm();
        // parked needs a known, flying helm that is not short of lift, with the ship within 1.5 m
        // of the altitude it flies, e.g. 100.8 against 100 passes.
        boolean parked = holding
                && h.known() && h.flying()
                && !h.liftShort() && Double.isFinite(h.flownAltitude())
                && Math.abs(r.altitude - h.flownAltitude()) < 1.5;
        // Climbing away, holding the flown altitude, or descending on purpose: no clearance warning.
        if (climbing || parked || commandedDescent(r)) {
            return;
        }
        // A NaN or infinite clearance never warns; otherwise the closest approach must fall under
        // 3 m, or 5 m once shown.
        if (Double.isFinite(clearance) && clearance < (shown ? 5.0 : 3.0)) {
            out.add(new Alert(Code.TERRAIN, AerialAlerts.Level.CAUTION,
                    String.format(Locale.ROOT, "TERRAIN  %.0f m clear in %.0f s", clearance, r.terrain.atSeconds())));
        }
    }

    /** Descent braking rate used for the helm's feel setting. */
    static double descentBrake(String feel) {
        // A null feel maps to the empty string so the switch never sees null; any unlisted feel
        // gets the middle rate of 0.40.
        return switch (feel == null ? "" : feel) {
            case "GENTLE" -> 0.25;
            case "SPORTY" -> 0.60;
            default -> 0.40;
        };
    }

    /**
     * True when the helm is flying toward a lower altitude and can still brake the current sink
     * rate before reaching it, i.e. the descent is commanded rather than a fault.
     */
    static boolean commandedDescent(AirframeReadout r) {
        var h = r.snapshot.helm();
        // Without a known, flying helm that has enough lift and a finite flown altitude there is
        // no target to descend to, so no descent counts as commanded.
        if (!h.known() || !h.flying() || h.liftShort() || !Double.isFinite(h.flownAltitude())) {
            return false;
        }
        // The height still to lose before reaching the flown altitude; it is negative when the
        // ship is already below it.
        double clearance = r.altitude - h.flownAltitude();
        // Stopping distance v²/(2a). At -2 m/s with the default 0.40 brake, arrest is 4 / 0.8 = 5
        // m, so the descent is commanded only with at least 4 m still to lose.
        double arrest = (r.verticalSpeed * r.verticalSpeed) / (2.0 * descentBrake(h.feel()));
        // Allow a metre of slack so small jitter does not flip the result.
        return clearance > -0.5 && arrest <= clearance + 1.0;
    }

    static void sink(AirframeReadout r, Collection<Code> active, boolean flying, List<Alert> out) {
        // Sinking slower than 0.5 m/s, an unknown height above ground, or a commanded descent
        // never raises SINK_RATE.
        if (!flying || r.verticalSpeed >= -0.5 || !Double.isFinite(r.agl) || commandedDescent(r)) {
            return;
        }
        // Only warn when the ground is reached within seconds at the current sink rate.
        boolean shown = active.contains(Code.SINK_RATE);
        // The early exit leaves verticalSpeed below -0.5, so this never divides by zero, and
        // negative AGL clamps to 0 s. For example, 40 m at -4 m/s is 10 s: not critical, but a
        // caution because 10 < 12.
        double seconds = Math.max(0.0, r.agl) / -r.verticalSpeed;
        AerialAlerts.Level level;
        if (seconds < (shown ? 7.0 : 5.0)) {
            level = AerialAlerts.Level.CRITICAL;
        } else if (seconds < (shown ? 15.0 : 12.0)) {
            level = AerialAlerts.Level.CAUTION;
        } else {
            return;
        }
        out.add(new Alert(Code.SINK_RATE, level,
                String.format(Locale.ROOT, "SINK RATE  %.1f m/s, ground in %.0f s", r.verticalSpeed, seconds)));
    }

    static void lift(AirframeReadout r, Collection<Code> active, boolean flying, List<Alert> out) {
        if (!flying || !Double.isFinite(r.support)) {
            return;
        }
        boolean shown = active.contains(Code.LIFT_SHORT);
        String text = String.format(Locale.ROOT, "LIFT SHORT  %.0f%% of weight carried", r.support * 100.0);
        // support is the share of weight carried. Below 0.90 (0.93 once shown) it is critical
        // whatever the motion. Below 0.98 (1.00 once shown) it is a caution only while sinking
        // faster than 0.2 m/s outside a commanded descent.
        if (r.support < (shown ? 0.93 : 0.90)) {
            out.add(new Alert(Code.LIFT_SHORT, Level.CRITICAL, text));
        } else if (r.support < (shown ? 1.00 : 0.98) && r.verticalSpeed < -0.2 && !commandedDescent(r)) {
            out.add(new Alert(Code.LIFT_SHORT, Level.CAUTION, text));
        }
    }

    static void lowSpeed(AirframeReadout r, Collection<Code> active, boolean flying, List<Alert> out) {
        double need = r.minHoldSpeed;
        if (!flying || !Double.isFinite(need)) {
            return;
        }
        // Compared against minHoldSpeed with a 10% margin, or 15% once shown. With a need of 8 m/s
        // the alert clears at 8.8 fresh, or 9.2 when already up.
        double speed = r.snapshot.air().velocity().horizontalLength();
        if (speed >= need * (active.contains(Code.LOW_SPEED) ? 1.15 : 1.10)) {
            return;
        }
        // If the ship cannot even reach the speed the sails need, say so instead.
        String text = Double.isFinite(r.topSpeed) && r.topSpeed < need
                ? String.format(Locale.ROOT, "LOW SPEED  sails need %.1f m/s, top speed %.1f", need, r.topSpeed)
                : String.format(Locale.ROOT, "LOW SPEED  %.1f m/s, sails hold height from %.1f", speed, need);
        out.add(new Alert(Code.LOW_SPEED, Level.CAUTION, text));
    }

    static void traffic(AirframeReadout r, Collection<Code> active, List<Alert> out) {
        AirframeReadout.TrafficState worst = null;
        // Picks the conflicting contact with the earliest closest approach; contacts not flagged
        // as conflicts are ignored whatever their distance.
        for (AirframeReadout.TrafficState t : r.traffic) {
            if (t.conflict() && (worst == null || t.cpaTime() < worst.cpaTime())) {
                worst = t;
            }
        }
        if (worst == null) {
            return;
        }
        double horizon = active.contains(Code.TRAFFIC) ? 13.0 : 10.0;
        // Critical when closest approach is within 10 s, or 13 s once shown; a later conflict
        // still shows as a caution.
        Level level = worst.cpaTime() <= horizon ? Level.CRITICAL : Level.CAUTION;
        out.add(new Alert(Code.TRAFFIC, level, String.format(Locale.ROOT, "TRAFFIC  %s, %.0f m in %.0f s",
                name(worst.traffic().name()), worst.cpaDistance(), worst.cpaTime())));
    }

    static void feed(Collection<Code> active, double age, List<Alert> out) {
        // Fires when the feed is older than 3 s, or older than 2 s when NO_FEED is already in the
        // active set.
        if (age > (active.contains(Code.NO_FEED) ? 2.0 : STALE_SECONDS)) {
            out.add(new Alert(Code.NO_FEED, Level.CAUTION,
                    String.format(Locale.ROOT, "NO FEED  %.0f s since the Aerial reported", age)));
        }
    }

    static void fuel(AirframeReadout r, Collection<Code> active, List<Alert> out) {
        double seconds = r.enduranceSeconds;
        if (!Double.isFinite(seconds)) {
            return;
        }
        boolean shown = active.contains(Code.LOW_FUEL);
        String text = String.format(Locale.ROOT, "LOW FUEL  %s left", duration(seconds));
        // Endurance under 30 s (36 once shown) is critical and under 120 s (144 once shown) a
        // caution, e.g. 100 s reads "LOW FUEL  1:40 left" as a caution.
        if (seconds < (shown ? 36.0 : 30.0)) {
            out.add(new Alert(Code.LOW_FUEL, Level.CRITICAL, text));
        } else if (seconds < (shown ? 144.0 : 120.0)) {
            out.add(new Alert(Code.LOW_FUEL, Level.CAUTION, text));
        }
    }

    static void balloons(AirframeReadout r, Collection<Code> active, List<Alert> out) {
        boolean shown = active.contains(Code.BALLOON);
        AirframeReadout.BalloonState worst = null;
        for (AirframeReadout.BalloonState b : r.balloons) {
            // Skips balloons with unknown fill, and those neither starved nor under 80% fill (85%
            // once shown).
            if (!Double.isFinite(b.fill())
                    || !b.starved() && !(b.fill() < (shown ? 0.85 : 0.80))) {
                continue;
            }
            // The pick moves to a balloon that is starved when the current pick is not, or to a
            // balloon of the same starved state with a lower fill.
            if (worst == null || (b.starved() && !worst.starved())
                    || (b.starved() == worst.starved() && b.fill() < worst.fill())) {
                worst = b;
            }
        }
        if (worst == null) {
            return;
        }
        String who = name(worst.balloon().name());
        // A starved pick is a caution that says whether its burners are out; a merely low pick is
        // an advisory with its time to target.
        if (worst.starved()) {
            String format = worst.burnersOut() ? "BALLOON  %s at %.0f%%, burners out" : "BALLOON  %s at %.0f%% and not filling";
            out.add(new Alert(Code.BALLOON, Level.CAUTION,
                    String.format(Locale.ROOT, format, who, worst.fill() * 100.0)));
        } else {
            out.add(new Alert(Code.BALLOON, Level.ADVISORY,
                    String.format(Locale.ROOT, "BALLOON  %s at %.0f%%, full in %s",
                            who, worst.fill() * 100.0, duration(worst.timeToTarget()))));
        }
    }

    static void props(AirframeReadout r, List<Alert> out) {
        AirframeReadout.PropState worst = null;
        for (AirframeReadout.PropState p : r.props) {
            // Among lagging props, the one with the lowest RPM is reported.
            if (p.lagging() && (worst == null || p.prop().rpm() < worst.prop().rpm())) {
                worst = p;
            }
        }
        if (worst == null) {
            return;
        }
        String who = name(worst.prop().name());
        // An overloaded lagging prop is a caution that shows shaft stress; otherwise it is an
        // advisory that shows RPM.
        if (worst.overloaded()) {
            out.add(new Alert(Code.PROP_LAG, Level.CAUTION,
                    String.format(Locale.ROOT, "PROP LAG  %s, its shaft at %.0f%% stress", who, worst.prop().shaftStress() * 100.0)));
        } else {
            out.add(new Alert(Code.PROP_LAG, Level.ADVISORY,
                    String.format(Locale.ROOT, "PROP LAG  %s at %.0f RPM", who, worst.prop().rpm())));
        }
    }

    static void asymmetry(AirframeReadout r, Collection<Code> active, List<Alert> out) {
        // Raises above 0.15 and clears at or below 0.10; the side comes from the sign of
        // yawTorque, and zero reads as left.
        if (r.asymmetry > (active.contains(Code.ASYMMETRY) ? 0.10 : 0.15)) {
            out.add(new Alert(Code.ASYMMETRY, Level.CAUTION,
                    "ASYMMETRY  thrust yaws the ship " + (r.yawTorque > 0 ? "right" : "left")));
        }
    }

    static void control(AirframeReadout r, Collection<Code> active, List<Alert> out) {
        // Checked only while the autopilot is engaged; the alert raises above 95% authority and
        // stays until it drops to 90% or below.
        if (!Double.isFinite(r.maxAuthority) || !r.snapshot.autopilot().engaged()) {
            return;
        }
        if (r.maxAuthority > (active.contains(Code.CONTROL_LIMIT) ? 0.90 : 0.95)) {
            out.add(new Alert(Code.CONTROL_LIMIT, Level.CAUTION,
                    String.format(Locale.ROOT, "CONTROL LIMIT  %s at %.0f%%", axisAtLimit(r.snapshot.autopilot()),
                            r.maxAuthority * 100.0)));
        }
    }

    static void ceiling(AirframeReadout r, List<Alert> out) {
        var h = r.snapshot.helm();
        if (h.known() && h.flying()) {
            // A flying helm: compare the height it holds against its own ceiling.
            if (Double.isFinite(h.heldAltitude()) && Double.isFinite(h.ceiling())
                    && h.heldAltitude() > h.ceiling() + 1.0) {
                out.add(new Alert(Code.CEILING, Level.CAUTION,
                        String.format(Locale.ROOT, "CEILING  Y %.0f (%s), height held Y %.0f is above it",
                                h.ceiling(), HelmWords.ceilingReason(h), h.heldAltitude())));
            }
            // A known, flying helm always ends the check here, so the autopilot target is never
            // compared even when this branch adds nothing.
            return;
        }
        double target = r.snapshot.autopilot().targetAltitude();
        // The target must sit more than 1 m above the ceiling, e.g. a target of Y 200 against
        // ceilingY 198 fires because 200 > 199.
        if (Double.isFinite(target) && Double.isFinite(r.ceilingY) && r.reserve >= 0
                && target > r.ceilingY + 1.0) {
            // Otherwise compare the autopilot's target altitude, only while reserve is not negative.
            out.add(new Alert(Code.CEILING, Level.CAUTION,
                    String.format(Locale.ROOT, "CEILING  Y %.0f, target Y %.0f is above it", r.ceilingY, target)));
        }
    }

    static void saturated(AirframeReadout r, boolean flying, List<Alert> out) {
        if (!flying) {
            return;
        }
        // One advisory covers every saturated prop and reports their count together with the
        // airspeed.
        int count = 0;
        for (AirframeReadout.PropState p : r.props) {
            if (p.saturated()) {
                count++;
            }
        }
        if (count > 0) {
            out.add(new Alert(Code.PROP_SATURATED, Level.ADVISORY,
                    String.format(Locale.ROOT, "PROPS  %d out of airflow at %.1f m/s", count, r.airspeed)));
        }
    }

    static void route(AirframeReadout r, List<Alert> out) {
        if (r.route == null) {
            return;
        }
        // The first unflyable corner only.
        for (AirframeReadout.Corner c : r.route.corners()) {
            if (c.feasible()) {
                continue;
            }
            // A finite suggested speed means slowing down can make the corner; otherwise the line
            // says no flown turn is tight enough.
            String text = Double.isFinite(c.suggestedSpeed())
                    ? String.format(Locale.ROOT, "ROUTE  WP%d needs R %.0f m, slow to %.1f m/s",
                    c.index(), c.allowedRadius(), c.suggestedSpeed())
                    : String.format(Locale.ROOT, "ROUTE  WP%d needs R %.0f m, tighter than any turn flown", c.index(), c.allowedRadius());
            out.add(new Alert(Code.ROUTE, Level.ADVISORY, text));
            return;
        }
    }

    static void balance(AirframeReadout r, Collection<Code> active, List<Alert> out) {
        // An empty silhouette falls back to 16 m, giving bounds of 1.28 m (8%) fresh and 0.96 m
        // (6%) once shown; a positive arm reads as aft.
        double length = r.snapshot.silhouette().isEmpty() ? 16.0 : r.snapshot.silhouette().length();
        if (!Double.isFinite(r.balanceArm)) {
            return;
        }
        if (Math.abs(r.balanceArm) > length * (active.contains(Code.BALANCE) ? 0.06 : 0.08)) {
            out.add(new Alert(Code.BALANCE, Level.ADVISORY,
                    String.format(Locale.ROOT, "BALANCE  centre of mass %.1f m %s of the lift",
                            Math.abs(r.balanceArm), r.balanceArm > 0 ? "aft" : "ahead")));
        }
    }

    static void helm(AirframeReadout r, List<Alert> out) {
        var h = r.snapshot.helm();
        if (!h.known()) {
            return;
        }
        // While the terrain guard is acting on an unattended helm, its terrain notes are
        // reported under GUARD instead.
        boolean guardArrested = h.guard().acting() && h.unattended();
        // The helm's intent leads when it is flagged as an alert; otherwise the first usable note.
        String note = null;
        // The intent is used only when it is flagged as an alert, staff is 0, the guard is not
        // arresting and the text is not blank; otherwise the first note that passes the guard
        // filter is used.
        if (h.intentAlert() && h.staff() == 0 && !guardArrested && !h.intent().isBlank()) {
            note = h.intent();
        } else {
            for (String n : h.notes()) {
                // Notes with these prefixes are dropped only while guardArrested, because GUARD
                // reports them then.
                if (guardArrested && (n.startsWith("Terrain ahead") || n.startsWith("Unloaded ground"))) {
                    continue;
                }
                note = n;
                break;
            }
        }
        if (note != null) {
            String text = noteText(note);
            // Skip the note when an alert with the same head is already in the stack.
            boolean fold = false;
            // Heads are compared after banner formatting. For example, the note "Terrain: x"
            // becomes "TERRAIN  x" with head TERRAIN, which matches a TERRAIN alert already added,
            // so the note is skipped.
            for (Alert a : out) {
                fold |= head(a.text()).equals(head(text));
            }
            if (!fold) {
                out.add(new Alert(Code.HELM, Level.CAUTION, text));
            }
        }
        // Staff value 2 reads as pinned in place; any other positive value reads as held and
        // standing by.
        if (h.staff() > 0) {
            out.add(new Alert(Code.STAFF, Level.ADVISORY,
                    h.staff() == 2 ? "STAFF  pinned in place by a physics staff"
                            : "STAFF  held by a physics staff: standing by"));
        }
        if (guardArrested) {
            // The "Terrain guard: " label is stripped because the GUARD code already names it.
            out.add(new Alert(Code.GUARD, Level.ADVISORY,
                    "GUARD  " + HelmWords.guard(h.guard()).replace("Terrain guard: ", "")));
        }
        if (h.weighing()) {
            out.add(new Alert(Code.WEIGHING, Level.ADVISORY,
                    "WEIGHING OFF  held on the ground while the gas rises"));
        }
    }

    /**
     * Turns a "Stage: body" note into the banner form "STAGE  body". A body written entirely in
     * upper case is sentence-cased; a note without a stage is upper-cased whole.
     */
    static String noteText(String raw) {
        String text = raw.strip();
        int colon = text.indexOf(": ");
        // colon <= 0 covers both a note with no ": " (-1) and one that starts with it; both are
        // upper-cased whole.
        if (colon <= 0) {
            return text.toUpperCase(Locale.ROOT);
        }
        String stage = text.substring(0, colon).toUpperCase(Locale.ROOT);
        String body = text.substring(colon + 2);
        // Only a non-empty, all-caps body is re-cased, e.g. "Hold: CLIMB NOW. WAIT" becomes "HOLD
        // Climb now. Wait"; a mixed-case body is kept as written.
        if (body.equals(body.toUpperCase(Locale.ROOT)) && !body.isEmpty()) {
            body = sentenceCase(body);
        }
        return stage + "  " + body;
    }

    /** Lower-cases the text and capitalises the first letter of each sentence. */
    static String sentenceCase(String raw) {
        StringBuilder out = new StringBuilder(raw.toLowerCase(Locale.ROOT));
        // upper stays set across spaces and digits until the next letter, so the first letter
        // after ". " is capitalised.
        boolean upper = true;
        for (int i = 0; i < out.length(); i++) {
            char c = out.charAt(i);
            if (upper && Character.isLetter(c)) {
                out.setCharAt(i, Character.toUpperCase(c));
                upper = false;
            } else if (c == '.' || c == '!' || c == '?') {
                upper = true;
            }
        }
        return out.toString();
    }

    /** The part of an alert line before the double space. */
    static String head(String text) {
        int sp = text.indexOf("  ");
        // sp > 0, so a line with no double space, or one that starts with it, is its own head.
        return sp > 0 ? text.substring(0, sp) : text;
    }

    /** The control axis most at its travel limit. */
    static String axisAtLimit(AerialSnapshot.Autopilot ap) {
        String[] names = {"throttle", "yaw", "pitch", "lift"};
        double[] values = {ap.authThrottle(), ap.authYaw(), ap.authPitch(), ap.authLift()};
        int worst = -1;
        for (int i = 0; i < values.length; i++) {
            // Non-finite axes are skipped, ties keep the earlier axis in throttle, yaw, pitch,
            // lift order, and with no finite axis the word "control" is used.
            if (Double.isFinite(values[i]) && (worst < 0 || values[i] > values[worst])) {
                worst = i;
            }
        }
        return worst < 0 ? "control" : names[worst];
    }

    static String name(String raw) {
        // Null or blank names show as "unnamed" in every alert line.
        return raw == null || raw.isBlank() ? "unnamed" : raw;
    }

    /** A coarse human duration for endurance and fill countdowns. */
    public static String duration(double seconds) {
        if (!Double.isFinite(seconds)) {
            return "--";
        }
        // Rounded and clamped at zero: 45.4 gives "45 s", 125 gives "2:05", and 754 gives "12 min"
        // with the remaining seconds dropped.
        long s = Math.max(0L, Math.round(seconds));
        if (s >= 600L) {
            return s / 60L + " min";
        }
        if (s >= 60L) {
            return String.format(Locale.ROOT, "%d:%02d", s / 60L, s % 60L);
        }
        return s + " s";
    }
}
