/*
 * Builds the Insights breakdown for one distribution panel as a flat list of labelled rows, and
 * trims that list to fit a line budget. derive reads an Inputs snapshot and returns one of three
 * things: a single verdict for an unwired panel, a short branch summary outside AUTO mode, or the
 * full Supply, Budget, Demand and Verdict sections. lineCount prices each row in display lines,
 * and fit uses it to drop TERM notes first and then every note but the verdict's. All methods are
 * static and share no state.
 */
package com.alsator.gui.pdu;

import com.alsator.power.PduMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The Insights math for a distribution panel's single branch, laid out as plain
 * rows: supply, budget, demand and a closing verdict.
 */
public final class PduDerivation {
    private PduDerivation() {}

    /**
     * The kind sets how many lines a row costs in lineCount and which notes fit and terse may
     * strip.
     */
    public enum Kind { INPUT, TERM, RESULT, VERDICT, HEADING }

    /**
     * An empty note means the row takes no second line; lineCount calls isEmpty on it, so the note
     * must not be null.
     */
    public record Row(Kind kind, String label, String value, String note) {}

    /**
     * Every number the derivation uses, passed in. {@code runBudget} is what is
     * available this tick: generation plus whatever the reserve may contribute.
     */
    public record Inputs(
            PduMode mode, boolean hasBranch,
            int generation, int measuredInput, int ceiling, int runBudget,
            int demand, int servedDemand, int served, int shed,
            int stored, int capacity, float floorFraction,
            boolean surplus, boolean throughputLimited, Link link, int export,
            int upkeep) {

        /** Without a link, export or upkeep. */
        public Inputs(PduMode mode, boolean hasBranch,
                      int generation, int measuredInput, int ceiling, int runBudget,
                      int demand, int servedDemand, int served, int shed,
                      int stored, int capacity, float floorFraction,
                      boolean surplus, boolean throughputLimited) {
            // Delegates with a null link and zero export and upkeep, so derive shows no controller
            // rows and subtracts nothing from generation.
            this(mode, hasBranch, generation, measuredInput, ceiling, runBudget,
                    demand, servedDemand, served, shed, stored, capacity,
                    floorFraction, surplus, throughputLimited, null, 0, 0);
        }

        /** Without export or upkeep. */
        public Inputs(PduMode mode, boolean hasBranch,
                      int generation, int measuredInput, int ceiling, int runBudget,
                      int demand, int servedDemand, int served, int shed,
                      int stored, int capacity, float floorFraction,
                      boolean surplus, boolean throughputLimited, Link link) {
            this(mode, hasBranch, generation, measuredInput, ceiling, runBudget,
                    demand, servedDemand, served, shed, stored, capacity,
                    floorFraction, surplus, throughputLimited, link, 0, 0);
        }
    }

    /** Whose buffer this branch draws on, as this panel knows it. */
    public record Link(int socPct, String stanceLabel, String stanceBlurb, boolean rationing,
                int sustained, int floorPct, int ceilingPct, int chargeClaim,
                int controllers) {
        /** Without a claim, for a single controller. */
        public Link(int socPct, String stanceLabel, String stanceBlurb,
                    boolean rationing, int sustained, int floorPct,
                    int ceilingPct) {
            // Fills in a chargeClaim of 0 and one controller, so there is no "held back" budget
            // row and the supply label stays singular.
            this(socPct, stanceLabel, stanceBlurb, rationing, sustained,
                    floorPct, ceilingPct, 0, 1);
        }
    }

    private static String fe(int v) {
        // Locale.ROOT keeps the comma grouping the same whatever the player's locale, so 12500
        // becomes "12,500 FE/t".
        return String.format(Locale.ROOT, "%,d", v) + " FE/t";
    }

    private static String feTotal(int v) {
        return String.format(Locale.ROOT, "%,d", v) + " FE";
    }

    /** Strips every note except the verdict's. */
    public static List<Row> terse(List<Row> full) {
        // Builds a new list and leaves the caller's rows untouched; only the verdict row keeps its
        // note.
        List<Row> out = new ArrayList<>(full.size());
        for (Row r : full)
            out.add(r.kind() == Kind.VERDICT ? r
                    : new Row(r.kind(), r.label(), r.value(), ""));
        return out;
    }

    private static List<Row> withoutNotesOn(List<Row> rows, Kind kind) {
        List<Row> out = new ArrayList<>(rows.size());
        for (Row r : rows)
            out.add(r.kind() == kind
                    ? new Row(r.kind(), r.label(), r.value(), "") : r);
        return out;
    }

    /**
     * Drops the TERM notes first; if that still does not fit, falls back to the
     * terse form.
     */
    public static List<Row> fit(List<Row> full, int budget) {
        // Tries three forms in order of detail. With a budget of 20, a full form of 24 lines and a
        // trimmed form of 21, the terse form is returned, and it is returned even if it still
        // exceeds the budget.
        if (lineCount(full) <= budget) return full;
        List<Row> trimmed = withoutNotesOn(full, Kind.TERM);
        if (lineCount(trimmed) <= budget) return trimmed;
        return terse(full);
    }

    /** A note costs a second line; a verdict costs three and a heading two. */
    public static int lineCount(List<Row> rows) {
        int n = 0;
        for (Row r : rows)
            n += switch (r.kind()) {
                case VERDICT -> 3;
                case HEADING -> 2;
                // INPUT, TERM and RESULT rows cost one line, or two when they carry a note.
                default -> r.note().isEmpty() ? 1 : 2;
            };
        return n;
    }

    public static List<Row> derive(Inputs in) {
        List<Row> rows = new ArrayList<>(20);

        // An unwired panel yields only one verdict row, three lines, with no sections.
        if (!in.hasBranch()) {
            rows.add(new Row(Kind.VERDICT, "Nothing is wired to this panel.", "",
                    "Copper Wire from a stud to a machine's connector, or cable from"
                            + " the back boss."));
            return rows;
        }

        // Any mode other than AUTO gets the short summary; OFF has its own note, and every other
        // mode gets the manual one.
        if (in.mode() != PduMode.AUTO) {
            rows.add(new Row(Kind.VERDICT, "Active Auto is not running.", "",
                    in.mode() == PduMode.OFF
                            ? "Distribution is off, so every device shares the branch evenly."
                            : "Manual mode serves strictly by tier until the buffer runs out."));
            rows.add(new Row(Kind.HEADING, "Branch", "", ""));
            // The device count is served plus shed, so it covers the whole branch and not just
            // what is running.
            rows.add(new Row(Kind.INPUT, "Devices",
                    String.valueOf(in.served() + in.shed()), "on the branch"));
            rows.add(new Row(Kind.INPUT, "Drawing now", fe(in.demand()),
                    "summed across every device"));
            rows.add(new Row(Kind.INPUT, "Wire ceiling", fe(in.ceiling()),
                    "every stud's wire added up"));
            return rows;
        }

        // Only what is stored above the floor counts as reserve.
        int floor = Math.round(in.capacity() * in.floorFraction());
        int reserve = Math.max(0, in.stored() - floor);

        rows.add(new Row(Kind.HEADING, "Supply", "", ""));
        if (in.link() != null) {
            Link L = in.link();
            rows.add(new Row(Kind.INPUT,
                    L.controllers() > 1 ? L.controllers() + " Battery Controllers" : "Battery Controller",
                    L.socPct() + "% charged",
                    L.controllers() > 1
                            ? "their banks pooled; the worst stance of the two is the one that counts"
                            : "the banks are behind it, so this panel is told rather than surveying them"));
            rows.add(new Row(Kind.INPUT, "Its stance", L.stanceLabel(),
                    L.stanceBlurb() + ", band " + L.floorPct() + " to "
                            + L.ceilingPct() + " percent"));
        }
        rows.add(new Row(Kind.INPUT, "Generation upstream",
                fe(in.generation()),
                in.link() != null ? "measured on the controller's inputs, not guessed from intake"
                        : "dynamo capacity, or the best intake seen"));
        rows.add(new Row(Kind.INPUT, "Flowing in now",
                fe(in.measuredInput()),
                in.measuredInput() <= 0 && in.stored() >= in.capacity() - Math.max(1, in.capacity() / 100)
                        ? "nothing, the buffer is full and has nowhere to put it"
                        : "measured at the input face"));
        rows.add(new Row(Kind.INPUT, "Reserve above floor", feTotal(reserve),
                "the floor is " + Math.round(in.floorFraction() * 100.0f) + " percent of the buffer"));
        rows.add(new Row(Kind.INPUT, "Wire ceiling", fe(in.ceiling()),
                "every stud's wire added up, per tick"));

        int claim = in.link() == null ? 0 : in.link().chargeClaim();
        int export = Math.max(0, in.export());
        int upkeep = Math.max(0, in.upkeep());
        // Example: generation 1,000, claim 200, export 100 and upkeep 50 leave 650 from
        // generation. A run budget of 900 then draws 250 from the reserve, while a run budget of
        // 500 draws 0 from it.
        int fromGeneration = Math.max(0, in.generation() - claim - export - upkeep);
        int fromReserve = Math.max(0, in.runBudget() - fromGeneration);

        rows.add(new Row(Kind.HEADING, "Budget", "", ""));
        // Capped at the run budget, so when generation exceeds what the branch may take, such as
        // under the wire ceiling, the term never shows more than the result.
        rows.add(new Row(Kind.TERM, "from generation",
                fe(Math.min(fromGeneration, in.runBudget())), ""));
        // Generation the controller keeps back to recharge its banks.
        if (claim > 0)
            rows.add(new Row(Kind.TERM, "held back to refill the banks", "-" + fe(claim),
                    "the controller's recharge, funded by the tiers below Critical"));
        // What is wired to the back boss.
        if (export > 0)
            rows.add(new Row(Kind.TERM, "leaving through the back boss", "-" + fe(export),
                    "whatever is wired behind the panel is drawing this"));
        // The panel's own overhead.
        if (upkeep > 0)
            rows.add(new Row(Kind.TERM, "running this panel", "-" + fe(upkeep),
                    "the board's own overhead, waived under creative energy"));
        // The reserve term appears only when it is positive, or as an explicit zero when a linked
        // controller is rationing.
        if (fromReserve > 0)
            rows.add(new Row(Kind.TERM, "from the reserve", fe(fromReserve),
                    in.link() != null ? "released by the controller's band"
                            : (in.surplus()
                                    ? "buffer is healthy, so it funds the branch"
                                    : "spent as ride-through")));
        else if (in.link() != null && in.link().rationing()) {
            // A rationing controller makes the zero worth showing, so the budget
            // says where it came from.
            rows.add(new Row(Kind.TERM, "from the reserve", fe(0),
                    "the controller is holding its band, so this branch lives on generation"));
        }
        // Reports the cap whenever the run budget has reached the wire ceiling, whatever the
        // generation.
        rows.add(new Row(Kind.RESULT, "Run budget", fe(in.runBudget()),
                in.runBudget() >= in.ceiling()
                        ? "capped by the wire ceiling"
                        : "generation plus what the reserve can spend"));

        rows.add(new Row(Kind.HEADING, "Demand", "", ""));
        rows.add(new Row(Kind.INPUT,
                in.served() + in.shed() + " devices want",
                fe(in.demand()),
                "each costed at what it spends, not what it can hold"));
        rows.add(new Row(Kind.TERM,
                "admitted (" + in.served() + ")", fe(in.servedDemand()), ""));
        // Example: demand 1,200 and servedDemand 900 shed 300 FE/t. The shed row appears if either
        // the device count or the amount is positive.
        int shedding = Math.max(0, in.demand() - in.servedDemand());
        if (in.shed() > 0 || shedding > 0)
            rows.add(new Row(Kind.TERM,
                    "shed (" + in.shed() + ")", fe(shedding), ""));

        // Example: a run budget of 900 and servedDemand of 1,000 give -100, shown as "Over budget
        // by 100 FE/t".
        int headroom = in.runBudget() - in.servedDemand();
        rows.add(new Row(Kind.RESULT,
                headroom >= 0 ? "Headroom" : "Over budget by",
                fe(Math.abs(headroom)),
                headroom >= 0 ? "budget left after everything admitted"
                        : "the reserve is covering this"));

        rows.add(new Row(Kind.HEADING, "Verdict", "", ""));
        rows.add(new Row(Kind.VERDICT, verdict(in), "", verdictNote(in)));
        return rows;
    }

    /** What the panel concluded, as a headline. */
    private static String verdict(Inputs in) {
        // Checks run in priority order: no devices, nothing shed, wiring limit, recharge claim,
        // rationing, then supply. Only the first match counts.
        if (in.served() + in.shed() == 0) return "No devices on the branch.";
        if (in.shed() == 0) return "Everything on the branch is running.";
        if (in.throughputLimited()) return "The wiring is the limit, not the supply.";
        if (in.link() != null && in.link().chargeClaim() > 0)
            return "The controller is refilling its reserve.";
        return in.link() != null && in.link().rationing()
                ? "The controller is protecting its reserve."
                : "Supply is the limit.";
    }

    /**
     * Tests the same conditions in the same order as verdict, so the note always explains the
     * headline shown above it.
     */
    private static String verdictNote(Inputs in) {
        if (in.served() + in.shed() == 0)
            return "Run a wire from a stud to a machine's Power Connector to bring it under management.";
        if (in.shed() == 0)
            return in.surplus() ? "Supply is spare and the reserve is holding."
                    : "Nothing is being dropped, but there is no spare supply.";
        if (in.throughputLimited())
            return "Upgrade a leg's wire, or split its load across more studs. More generation would not help.";
        if (in.link() != null && in.link().chargeClaim() > 0)
            return "It is holding " + fe(in.link().chargeClaim())
                    + " of generation back to put the banks up from "
                    + in.link().socPct()
                    + " percent. This ends on its own; lower the claim in"
                    + " [power.batteryController] if you would rather it did not.";
        return in.link() != null && in.link().rationing()
                ? "The banks are at " + in.link().socPct()
                        + " percent, inside the band it holds. Add generation, or lower"
                        + " the controller's band to spend more of what is stored."
                : "Build more generation, raise a device's tier, or switch something off.";
    }
}
