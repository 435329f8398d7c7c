/*
 * Turns one drive readout into a sorted list of warnings. evaluate runs every rule in turn, and
 * each rule appends at most one Alert to a shared list. The list is then sorted worst level first.
 * Rules that receive the active codes use hysteresis: once a code is active, it stays raised down
 * to a lower threshold than the one that first raised it. codes() gives a result back in the form
 * evaluate accepts as its active collection. worst() and headline() rely on the list already being
 * in evaluate's sorted order.
 */
package com.alsator.ground;

import com.alsator.vccmk4.core.JetSupply;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Turns a drive readout into the list of warnings worth showing. Every rule reads only the
 * readout and its snapshot, plus the codes already active (for hysteresis) and the feed age.
 */
public final class GroundAlerts {

    private GroundAlerts() {
    }

    public enum Level {
        /** Things the driver should know, that can wait. */
        ADVISORY,
        /** Things worth a look. */
        CAUTION,
        /** Things that are wrong right now. */
        CRITICAL,
    }

    /** Every warning that can be raised. */
    public enum Code {
        NO_FEED,
        LINK,
        RUNAWAY,
        SNAP,
        SWAY,
        STRAIN,
        BREAKAWAY,
        IMPACT,
        SUPPLY,
        FOREIGN,
        BRAKES,
        ROLLOVER,
        FUEL,
        AIRBORNE,
        WHEELSPIN,
        LOCKUP,
        OVERRUN,
        PROBLEMS,
    }

    /** One raised warning: its code, its level, and the text. */
    public record Alert(Code code, Level level, String text) {
        /** Everything up to the two spaces: {@code "SNAP  detail"} is a name and an explanation. */
        public String name() {
            // A separator at index 0, or no separator (-1), yields the whole text. For example,
            // "SNAP  detail" finds the separator at 4 and gives "SNAP".
            int at = text.indexOf("  ");
            return at > 0 ? text.substring(0, at) : text;
        }

        public String detail() {
            // Skips both spaces of the separator, so "SNAP  detail" gives "detail". With no
            // separator the result is the empty string.
            int at = text.indexOf("  ");
            return at > 0 ? text.substring(at + 2) : "";
        }
    }

    /** The share of breaking length at which springs raise a critical warning. */
    public static final double SNAP_CRITICAL = 0.9;
    /** The rollover share that raises the warning, and the lower share that keeps it once raised. */
    public static final double ROLLOVER_RAISE = 0.8;
    public static final double ROLLOVER_CLEAR = 0.7;
    /** How many ticks after an impact it is still reported. */
    public static final int IMPACT_TICKS = 80;

    /** Seconds without a report before the feed counts as stale. */
    public static final double STALE_SECONDS = 3.0;

    /** All raised warnings, worst level first, then in code order. */
    public static List<Alert> evaluate(DriveReadout model, Collection<Code> active, double feedAge) {
        List<Alert> out = new ArrayList<>();
        feed(active, feedAge, out);
        link(model, out);
        runaway(model, active, out);
        snap(model, active, out);
        sway(model, out);
        breakaway(model, out);
        impact(model, out);
        supply(model, out);
        foreign(model, out);
        brakes(model, out);
        rollover(model, active, out);
        fuel(model, out);
        airborne(model, out);
        wheels(model, active, out);
        overrun(model, out);
        problems(model, out);
        // Level ordinals rise from ADVISORY to CRITICAL, so reversing puts CRITICAL first. Ties
        // fall back to Code declaration order, so the order the rules run in above has no effect
        // on the result.
        out.sort(Comparator.comparing(Alert::level).reversed().thenComparing(Alert::code));
        return out;
    }

    /** The codes of the given warnings, in the same order. */
    public static List<Code> codes(List<Alert> alerts) {
        List<Code> out = new ArrayList<>(alerts.size());
        for (Alert alert : alerts) {
            out.add(alert.code());
        }
        return out;
    }

    /** The worst level in the set, null when silent. */
    public static Level worst(List<Alert> alerts) {
        // Correct only for a list sorted by evaluate; on any other list this is just the first
        // element's level.
        return alerts.isEmpty() ? null : alerts.get(0).level();
    }

    /** The first warning above advisory level, or null when there is none. */
    public static Alert headline(List<Alert> alerts) {
        // In a sorted list the first non-advisory alert is also a worst one, CRITICAL before
        // CAUTION.
        for (Alert alert : alerts) {
            if (alert.level() != Level.ADVISORY) {
                return alert;
            }
        }
        return null;
    }

    static void feed(Collection<Code> active, double feedAge, List<Alert> out) {
        // A new warning needs more than 3 s; one already active stays while the age is above 2 s.
        // For example, at 2.5 s the warning is kept if active and not raised otherwise.
        double limit = active.contains(Code.NO_FEED) ? STALE_SECONDS - 1.0 : STALE_SECONDS;
        if (feedAge > limit) {
            // The age shown is capped at 999 s so the text stays short; the comparison above still
            // uses the real age.
            out.add(new Alert(Code.NO_FEED, Level.CAUTION, String.format(Locale.ROOT,
                    "NO FEED  %.0f s since the vehicle reported", Math.min(999.0, feedAge))));
        }
    }

    /** A trailer whose link has gone (hazard bit 32). */
    static void link(DriveReadout model, List<Alert> out) {
        for (GroundSnapshot.Unit unit : model.snapshot.units()) {
            // Tractors are skipped. The return means only the first broken trailer is reported,
            // however many there are.
            if (!unit.isTractor() && unit.has(GroundSnapshot.Unit.FLAG_LOST)) {
                out.add(new Alert(Code.LINK, Level.CRITICAL, "LINK  " + unit.name()
                        + "'s " + unit.link().noun() + " has gone, its brakes are held"));
                return;
            }
        }
    }

    static void runaway(DriveReadout model, Collection<Code> active, List<Alert> out) {
        // Only states other than DRIVING, TOWED and OFF_CRAFT can raise a runaway.
        if (model.state == DriveReadout.State.DRIVING || model.state == DriveReadout.State.TOWED) {
            return;
        }
        if (model.state == DriveReadout.State.OFF_CRAFT) {
            return;
        }
        // Raises above 1.0 b/s and holds above 0.5 b/s. For example, 0.8 b/s keeps an active
        // warning but never starts one.
        double threshold = active.contains(Code.RUNAWAY) ? 0.5 : 1.0;
        if (model.groundSpeed > threshold) {
            out.add(new Alert(Code.RUNAWAY, Level.CRITICAL,
                    String.format(Locale.ROOT, "RUNAWAY  moving at %.1f b/s with nobody at the helm",
                            model.groundSpeed)));
        }
    }

    static void snap(DriveReadout model, Collection<Code> active, List<Alert> out) {
        GroundSnapshot.Unit worst = null;
        for (GroundSnapshot.Unit unit : model.snapshot.units()) {
            // Non-finite shares are skipped, so worst stays null when no unit has a finite share
            // and nothing is raised.
            if (Float.isFinite(unit.snapShare()) && (worst == null || unit.snapShare() > worst.snapShare())) {
                worst = unit;
            }
        }
        if (worst == null) {
            return;
        }
        double share = worst.snapShare();
        // Hysteresis, so a share hovering at the critical line does not make the warning flicker.
        double critical = active.contains(Code.SNAP) ? SNAP_CRITICAL - 0.05 : SNAP_CRITICAL;
        // STRAIN raises at 0.7 of breaking length and holds down to 0.65.
        double raise = active.contains(Code.STRAIN) ? 0.7 - 0.05 : 0.7;
        String place = String.format(Locale.ROOT, "%s's springs at %.0f%% of their breaking length",
                worst.name(), share * 100);
        if (share >= critical) {
            out.add(new Alert(Code.SNAP, Level.CRITICAL, "SNAP  " + place));
        } else if (share >= raise || worst.has(GroundSnapshot.Unit.FLAG_SNAPPING)) {
            out.add(new Alert(Code.STRAIN, Level.CAUTION, "STRAIN  " + place));
        }
    }

    static void sway(DriveReadout model, List<Alert> out) {
        for (GroundSnapshot.Unit unit : model.snapshot.units()) {
            // Hazard bit 1 on a non-tractor unit; only the first such trailer is reported.
            if (!unit.isTractor() && unit.has(GroundSnapshot.Unit.FLAG_SWAYING)) {
                out.add(new Alert(Code.SWAY, Level.CAUTION, "SWAY  " + unit.name() + " is swinging, Assist is braking it"));
                return;
            }
        }
    }

    static void breakaway(DriveReadout model, List<Alert> out) {
        if (model.snapshot.drive().alert().startsWith("BREAKAWAY")) {
            out.add(new Alert(Code.BREAKAWAY, Level.CAUTION, "BREAKAWAY  a trailer came loose, its brakes hold it"));
        }
    }

    static void impact(DriveReadout model, List<Alert> out) {
        GroundSnapshot.Log log = model.snapshot.log();
        // Needs a recorded age from 0 to 80 ticks and a last impact of at least 5 g. At the 20
        // ticks a second used in GroundFrame, 80 ticks is about 4 s.
        if (log.impactAge() >= 0 && log.impactAge() <= IMPACT_TICKS && log.lastImpact() >= 5.0) {
            out.add(new Alert(Code.IMPACT, Level.CAUTION,
                    String.format(Locale.ROOT, "IMPACT  %.1f g", log.lastImpact())));
        }
    }

    /** The first governor starved of rotation, with the reason. */
    static void supply(DriveReadout model, List<Alert> out) {
        for (GroundSnapshot.Governor engine : model.snapshot.governors()) {
            // Only the first starved governor is reported; its supply picks which cause is named.
            if (!engine.starved()) {
                continue;
            }
            String cause = engine.supply() == GroundSnapshot.Supply.OVERSTRESSED
                    ? engine.name() + "'s shafts are overstressed"
                    : engine.name() + " gets no rotation from its engine";
            out.add(new Alert(Code.SUPPLY, Level.CAUTION, "SUPPLY  " + cause));
            return;
        }
    }

    /** A governor held by another controller, or a jet held by another console, while driving. */
    static void foreign(DriveReadout model, List<Alert> out) {
        // Governors are checked before jets, so a foreign governor hides any foreign jet and at
        // most one FOREIGN alert is raised.
        if (model.state != DriveReadout.State.DRIVING) {
            return;
        }
        for (GroundSnapshot.Governor engine : model.snapshot.governors()) {
            if (engine.supply() == GroundSnapshot.Supply.FOREIGN) {
                out.add(new Alert(Code.FOREIGN, Level.CAUTION,
                        "FOREIGN  " + engine.name() + " is held by another controller"));
                return;
            }
        }
        for (GroundSnapshot.Jet jet : model.snapshot.jets()) {
            if (jet.foreign()) {
                out.add(new Alert(Code.FOREIGN, Level.CAUTION,
                        "FOREIGN  " + jet.name() + " is held by another console"));
                return;
            }
        }
    }

    /** On a craft whose wheel brakes are not available. */
    static void brakes(DriveReadout model, List<Alert> out) {
        if (!model.snapshot.identity().brakesAvailable() && model.snapshot.identity().onCraft()) {
            out.add(new Alert(Code.BRAKES, Level.CAUTION,
                    "BRAKES  unavailable: the wheel brake hook did not load"));
        }
    }

    /** The modelled rollover share, only while moving on the ground. */
    static void rollover(DriveReadout model, Collection<Code> active, List<Alert> out) {
        // Skipped when the share is not finite, below 1 b/s, or airborne. The text reports |latG|
        // against stability rather than the share itself.
        if (!Double.isFinite(model.rolloverShare) || model.groundSpeed < 1.0 || model.airborne) {
            return;
        }
        // Raises at 0.8 and, once active, holds down to 0.7.
        double raise = active.contains(Code.ROLLOVER) ? ROLLOVER_CLEAR : ROLLOVER_RAISE;
        if (model.rolloverShare >= raise) {
            out.add(new Alert(Code.ROLLOVER, Level.CAUTION, String.format(Locale.ROOT,
                    "ROLLOVER  %.2f g of the %.2f g it tips at (modelled)",
                    Math.abs(model.latG), model.stability)));
        }
    }

    static void fuel(DriveReadout model, List<Alert> out) {
        // This first pass stops at the first jet that is EMPTY or UNPOWERED. The LOW pass below
        // runs only when no jet is in either state, so the caution wins over the advisory.
        for (GroundSnapshot.Jet jet : model.snapshot.jets()) {
            if (jet.supply() == JetSupply.EMPTY) {
                out.add(new Alert(Code.FUEL, Level.CAUTION, "FUEL  " + jet.name() + " has nothing it can burn"));
                return;
            }
            if (jet.supply() == JetSupply.UNPOWERED) {
                out.add(new Alert(Code.FUEL, Level.CAUTION, "FUEL  " + jet.name() + " has no energy"));
                return;
            }
        }
        for (GroundSnapshot.Jet jet : model.snapshot.jets()) {
            if (jet.supply() == JetSupply.LOW) {
                out.add(new Alert(Code.FUEL, Level.ADVISORY, "FUEL  " + jet.name() + " is nearly out"));
                return;
            }
        }
    }

    static void airborne(DriveReadout model, List<Alert> out) {
        double air = model.snapshot.log().airNow();
        // Requires at least 0.25 s of current air time as well as the airborne flag.
        if (model.airborne && air >= 0.25) {
            out.add(new Alert(Code.AIRBORNE, Level.ADVISORY,
                    String.format(Locale.ROOT, "AIRBORNE  %.1f s", air)));
        }
    }

    static void wheels(DriveReadout model, Collection<Code> active, List<Alert> out) {
        double throttle = model.snapshot.drive().throttle();
        boolean braking = model.snapshot.drive().braking();
        // Both warnings raise above 30% slip and hold above 25%.
        double spinOn = active.contains(Code.WHEELSPIN) ? 0.25 : 0.3;
        double lockOn = active.contains(Code.LOCKUP) ? 0.25 : 0.3;
        // Starting at 0 means only positive slip can count as spin and only negative slip as
        // lock-up.
        double spin = 0, lock = 0;
        for (DriveReadout.WheelRead wheel : model.wheels) {
            float slip = wheel.wheel().slip();
            // Wheels off the ground or with non-finite slip take no part in either figure.
            if (!wheel.touching() || !Float.isFinite(slip)) {
                continue;
            }
            // Spin counts only on driven wheels and only while throttle exceeds 5% in either
            // direction.
            if (wheel.wheel().driven() && Math.abs(throttle) > 0.05) {
                spin = Math.max(spin, slip);
            }
            if (braking) {
                // Negative slip under braking: the wheel turns slower than the ground passes.
                lock = Math.max(lock, -slip);
            }
        }
        if (spin > spinOn) {
            out.add(new Alert(Code.WHEELSPIN, Level.ADVISORY,
                    String.format(Locale.ROOT, "WHEELSPIN  %.0f%% slip", spin * 100)));
        }
        // For example, a touching wheel at slip -0.4 while braking gives lock 0.4 > 0.3 and the
        // text "LOCK-UP  40% slip".
        if (lock > lockOn) {
            out.add(new Alert(Code.LOCKUP, Level.ADVISORY,
                    String.format(Locale.ROOT, "LOCK-UP  %.0f%% slip", lock * 100)));
        }
    }

    /** A trailer that pushes while the driver brakes (hazard bit 16). */
    static void overrun(DriveReadout model, List<Alert> out) {
        for (GroundSnapshot.Unit unit : model.snapshot.units()) {
            // Hazard bit 16 on a non-tractor unit; only the first such trailer is reported.
            if (!unit.isTractor() && unit.has(GroundSnapshot.Unit.FLAG_OVERRUN)) {
                out.add(new Alert(Code.OVERRUN, Level.ADVISORY, "OVERRUN  " + unit.name() + " pushes while you brake"));
                return;
            }
        }
    }

    static void problems(DriveReadout model, List<Alert> out) {
        List<String> problems = model.snapshot.problems();
        if (!problems.isEmpty()) {
            out.add(new Alert(Code.PROBLEMS, Level.ADVISORY,
                    (problems.size() == 1 ? "1 PROBLEM  " : problems.size() + " PROBLEMS  ") + problems.get(0)));
        }
    }
}
