/*
 * Turns three snapshot records into one ordered list of text rows for the derivation page: what
 * feeds a board, the board's own figures, and what hangs off it. rows calls the upstream, board
 * and downstream builders in that order. Each builder appends a heading row and then its own
 * inputs, terms, results and verdicts to the shared list. The records carry only numbers and
 * labels; all wording, and every choice of which rows appear, is made here.
 */
package com.alsator.gui.pdu;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * What one board did to the power on its way through, above and below it.
 *
 * The page answers three questions: what is this board backed by, what did it
 * decide with what arrived, and what does it answer for below itself. Each answer
 * is its own list of rows, laid out by {@link PduDerivation}.
 */
public final class PduChain {
    private PduChain() {
    }

    /**
     * What feeds this board.
     *
     * @param generation   what the generators on the controller's inputs make in a tick
     * @param sustained    the most the banks will allow out
     * @param criticalDraw the part of that Critical devices may take
     * @param stanceLabel  how the controller has been told to behave
     * @param stanceBlurb  what that stance means in a sentence
     */
    public record Upstream(
            boolean linked,
            int controllers,
            int socPct,
            int stored,
            int capacity,
            String stanceLabel,
            String stanceBlurb,
            int generation,
            int sustained,
            int criticalDraw,
            int chargeClaim,
            int floorPct,
            int ceilingPct,
            int surveyTanks,
            int surveyStored,
            int surveyCapacity,
            int sourceCount,
            boolean feedMisplaced,
            /**
             * Power Distribution Units feeding this board as an ordinary device,
             * zero when the board hangs off fixed wiring.
             */
            int panels,
            int panelFeed,
            int observedSupply) {
        /**
         * Convenience for a board not fed through a panel.
         */
        public Upstream(boolean linked, int controllers, int socPct, int stored, int capacity,
                        String stanceLabel, String stanceBlurb, int generation, int sustained,
                        int criticalDraw, int chargeClaim, int floorPct, int ceilingPct,
                        int surveyTanks, int surveyStored, int surveyCapacity, int sourceCount,
                        boolean feedMisplaced) {
            // Zeroing panels, panelFeed and observedSupply means the panel-feed row never shows,
            // and a blind board falls through to the nothing-is-reaching verdict rather than the
            // unpriced-supply row.
            this(linked, controllers, socPct, stored, capacity, stanceLabel, stanceBlurb,
                    generation, sustained, criticalDraw, chargeClaim, floorPct, ceilingPct,
                    surveyTanks, surveyStored, surveyCapacity, sourceCount, feedMisplaced, 0, 0, 0);
        }

        /**
         * Convenience for a board with no observed supply.
         */
        public Upstream(boolean linked, int controllers, int socPct, int stored, int capacity,
                        String stanceLabel, String stanceBlurb, int generation, int sustained,
                        int criticalDraw, int chargeClaim, int floorPct, int ceilingPct,
                        int surveyTanks, int surveyStored, int surveyCapacity, int sourceCount,
                        boolean feedMisplaced, int panels, int panelFeed) {
            // Only observedSupply is zeroed here, so a panel-fed board still gets its panel row.
            this(linked, controllers, socPct, stored, capacity, stanceLabel, stanceBlurb,
                    generation, sustained, criticalDraw, chargeClaim, floorPct, ceilingPct,
                    surveyTanks, surveyStored, surveyCapacity, sourceCount, feedMisplaced,
                    panels, panelFeed, 0);
        }

        /**
         * The one case the column cannot answer, because nothing on it is priced.
         */
        public boolean blind() {
            // False as soon as the board is linked to a controller, surveys at least one tank,
            // counts a generator, or is fed by a panel. The upstream builder uses it both for the
            // unpriced-supply row and for the nothing-is-reaching verdict.
            return !linked && surveyTanks <= 0 && sourceCount <= 0 && panels <= 0;
        }
    }

    /**
     * This board's own state. {@code lockedOff} is the manual order from the
     * panel upstream.
     */
    public record Board(
            int intake,
            int stored,
            int capacity,
            int floorPct,
            int budget,
            int demand,
            int served,
            int shed,
            boolean shedFromUpstream,
            boolean lockedOff) {
    }

    /**
     * A device fed by this board directly.
     */
    public record Panel(String name, int leg, int draw, String tier, String state) {
    }

    /**
     * What is hung off this board.
     *
     * {@code backExport} already includes {@code controllerFe}.
     */
    public record Downstream(List<Panel> panels, int controllers, int controllerFe, int backExport, int strayLeg) {
        public Downstream {
            // The list is copied once at construction, so later changes to the caller's list
            // cannot alter the page. List.copyOf also throws on a null list or null entries.
            panels = List.copyOf(panels);
        }

        /**
         * True when nothing downstream matters to the page.
         */
        public boolean isEmpty() {
            // A negative strayLeg means there is no stray leg, so a strayLeg of zero counts as a
            // real leg index and keeps the section from reading as empty.
            return panels.isEmpty() && controllers <= 0 && backExport <= 0 && strayLeg < 0;
        }
    }

    private static String fe(int amount) {
        // Locale.ROOT keeps the comma grouping separator whatever the player's locale, so 12345
        // becomes "12,345 FE/t".
        return String.format(Locale.ROOT, "%,d", amount) + " FE/t";
    }

    private static String feTotal(int amount) {
        return String.format(Locale.ROOT, "%,d", amount) + " FE";
    }

    private static String pct(int part, int whole) {
        // A whole of zero or less reads as 0% instead of dividing by zero. Otherwise the share is
        // rounded to the nearest percent, so 1 of 3 gives 33%.
        return whole <= 0 ? "0%" : Math.round(part * 100f / whole) + "%";
    }

    // ------------------------------------------------------------------------
    // The column, in order
    // ------------------------------------------------------------------------

    /**
     * Everything the page has to say, in reading order: what is behind the board,
     * what it did with it, and what it answers to below itself.
     */
    public static List<PduDerivation.Row> rows(Upstream upstream, Board board, Downstream downstream) {
        // The capacity is only a sizing hint; the list still grows if the three builders add more
        // rows.
        List<PduDerivation.Row> rows = new ArrayList<>(24);
        upstream(rows, upstream);
        board(rows, board);
        downstream(rows, downstream);
        return rows;
    }

    /**
     * Rows come in a fixed precedence. The misplaced-connector warning comes first, then the
     * panel-feed row. After that comes either the controller block, which ends the section, or the
     * survey rows. Those are followed either by the unpriced-supply row or by the generator count
     * with its possible verdict.
     */
    private static void upstream(List<PduDerivation.Row> rows, Upstream up) {
        rows.add(new PduDerivation.Row(PduDerivation.Kind.HEADING, "Upstream", "", ""));

        // A misplaced connector leads the section.
        if (up.feedMisplaced()) {
            rows.add(new PduDerivation.Row(PduDerivation.Kind.VERDICT,
                    "A New Age connector is bolted straight to this board.", "",
                    "Their network only conducts against a Universal Power Coupler. Fit one between them."));
        }

        // This row only depends on the panel count and returns nothing, so it can appear alongside
        // any of the later branches.
        if (up.panels() > 0) {
            rows.add(new PduDerivation.Row(PduDerivation.Kind.INPUT,
                    up.panels() == 1
                            ? "Fed by a Power Distribution Unit"
                            : "Fed by " + up.panels() + " Power Distribution Units",
                    fe(up.panelFeed()),
                    "this board is a device on its branch; raise its tier there to be served sooner"));
        }

        if (up.linked()) {
            // With more than one controller the label carries the count, but the charge shown is
            // still the single socPct the record holds.
            rows.add(new PduDerivation.Row(PduDerivation.Kind.INPUT,
                    up.controllers() > 1 ? up.controllers() + " Battery Controllers" : "Battery Controller",
                    up.socPct() + "% charged",
                    up.controllers() > 1
                            ? "pooled; the worst of their stances is the one this board obeys"
                            : "its banks are behind it, so this board is told rather than surveying"));
            rows.add(new PduDerivation.Row(PduDerivation.Kind.TERM, "banks hold",
                    feTotal(up.stored()) + " of " + feTotal(up.capacity()), ""));
            rows.add(new PduDerivation.Row(PduDerivation.Kind.INPUT, "Stance", up.stanceLabel(),
                    up.stanceBlurb() + ", band " + up.floorPct() + " to " + up.ceilingPct() + " percent"));
            rows.add(new PduDerivation.Row(PduDerivation.Kind.TERM, "generation on its inputs",
                    fe(up.generation()), ""));
            // The Critical share is shown as part of the sustained figure, not as a separate
            // allowance on top of it.
            rows.add(new PduDerivation.Row(PduDerivation.Kind.TERM, "allowed out of the reserve",
                    fe(up.sustained()), "Critical may take " + fe(up.criticalDraw()) + " of it"));
            // Only shown while a charge claim is being held back.
            if (up.chargeClaim() > 0) {
                rows.add(new PduDerivation.Row(PduDerivation.Kind.TERM, "held back to refill the banks",
                        "-" + fe(up.chargeClaim()), "this ends by itself; it is not a shortage"));
            }
            // A linked board stops here, so it never shows the survey, unpriced-supply, generator
            // count or nothing-reaching rows; blind is already false whenever linked is true.
            return;
        }

        // Fixed wiring and no controller: report the surveyed tanks.
        if (up.surveyTanks() > 0) {
            // A single tank is named a bank. Its charge percent comes from the surveyed stored and
            // capacity, and reads 0% when capacity is zero.
            rows.add(new PduDerivation.Row(PduDerivation.Kind.INPUT,
                    up.surveyTanks() == 1 ? "Bank on the feed" : up.surveyTanks() + " tanks on the feed",
                    pct(up.surveyStored(), up.surveyCapacity()) + " charged",
                    "surveyed directly, with no controller between them and this board"));
            rows.add(new PduDerivation.Row(PduDerivation.Kind.TERM, "they hold",
                    feTotal(up.surveyStored()) + " of " + feTotal(up.surveyCapacity()), ""));
        }

        // Nothing on the feed answers a survey, yet supply has been arriving: say
        // so, rather than claim nothing is feeding the board.
        if (up.blind() && up.observedSupply() > 0) {
            rows.add(new PduDerivation.Row(PduDerivation.Kind.INPUT,
                    "Fed by something this board cannot price",
                    fe(up.observedSupply()),
                    "no generator, bank, panel or controller on the feed answers a survey, so the budget follows what has actually been arriving"));
            // Returning skips the generator count and the verdict below, which would otherwise say
            // nothing is reaching a board that has measurably been supplied.
            return;
        }

        // Reached only by unlinked boards that are not blind with observed supply, so a board with
        // surveyed tanks still gets its generator count after the tank rows. A count of zero
        // switches the note to the measured-intake wording.
        rows.add(new PduDerivation.Row(PduDerivation.Kind.INPUT, "Generators on the feed",
                String.valueOf(up.sourceCount()),
                up.sourceCount() == 0
                        ? "nothing this board can price; it is budgeting on measured intake alone"
                        : "counted on the side bosses"));

        // At this point blind means no priced feed and no observed supply, the case the earlier
        // branch did not take.
        if (up.blind()) {
            rows.add(new PduDerivation.Row(PduDerivation.Kind.VERDICT,
                    "Nothing is reaching this board.", "",
                    "Feed a side boss, or wire a Battery Controller's output to a connector on one."));
        }
    }

    private static void board(List<PduDerivation.Row> rows, Board board) {
        rows.add(new PduDerivation.Row(PduDerivation.Kind.HEADING, "This board", "", ""));
        // Every figure in this section is read straight off the record, so budget, served and shed
        // appear exactly as the board reported them, with nothing recomputed.
        rows.add(new PduDerivation.Row(PduDerivation.Kind.INPUT, "Taking in",
                fe(board.intake()), "measured on the side bosses last tick"));
        rows.add(new PduDerivation.Row(PduDerivation.Kind.INPUT, "Buffer",
                pct(board.stored(), board.capacity()) + "  " + feTotal(board.stored()),
                "floor at " + board.floorPct() + " percent, below which only Critical draws"));
        rows.add(new PduDerivation.Row(PduDerivation.Kind.RESULT, "Run budget",
                fe(board.budget()), "what a running device is allowed to draw against"));
        rows.add(new PduDerivation.Row(PduDerivation.Kind.TERM, "branch wants",
                fe(board.demand()), board.served() + " running, " + board.shed() + " shed"));

        // lockedOff is tested first, so a board that is both locked off and shed shows only the
        // lock verdict.
        if (board.lockedOff()) {
            rows.add(new PduDerivation.Row(PduDerivation.Kind.VERDICT,
                    "Locked off from the panel upstream.", "",
                    "Nothing is being fed to this board on purpose. Unlock its row on that panel."));
        } else if (board.shedFromUpstream()) {
            rows.add(new PduDerivation.Row(PduDerivation.Kind.VERDICT,
                    "The panel upstream has shed this board.", "",
                    "It is coasting on its own buffer and shedding its own branch by tier. Raise its tier on that panel, or give that panel more supply."));
        }
    }

    private static void downstream(List<PduDerivation.Row> rows, Downstream down) {
        rows.add(new PduDerivation.Row(PduDerivation.Kind.HEADING, "Downstream", "", ""));
        // An empty section still gets its heading, plus one verdict explaining why there is
        // nothing more, and then stops.
        if (down.isEmpty()) {
            rows.add(new PduDerivation.Row(PduDerivation.Kind.VERDICT,
                    "Nothing downstream of this board is a panel or a controller.", "",
                    "Its legs feed machines directly, so this page has nothing further to say."));
            return;
        }

        // A leg wired to a Battery Controller input carries nothing.
        if (down.strayLeg() >= 0) {
            rows.add(new PduDerivation.Row(PduDerivation.Kind.VERDICT,
                    PduLegRow.name(down.strayLeg()) + " runs to a Battery Controller input.", "",
                    "That span carries nothing: a leg pushes into machines, and a controller is fed only through its own terminals. Run cable off this board's back boss instead, then wire the controller's input to a connector on that cable run."));
        }

        // Panels are listed in the order the record holds them, each prefixed by its leg's name
        // from PduLegRow and followed by its tier and state.
        for (Panel panel : down.panels()) {
            rows.add(new PduDerivation.Row(PduDerivation.Kind.INPUT,
                    PduLegRow.name(panel.leg()) + "  " + panel.name(),
                    fe(panel.draw()), panel.tier() + " tier, " + panel.state()));
        }
        // The controller row appears only when at least one controller draws from the back boss;
        // its figure is the controllers' share alone.
        if (down.controllers() > 0) {
            rows.add(new PduDerivation.Row(PduDerivation.Kind.INPUT,
                    down.controllers() == 1
                            ? "Battery Controller on the back boss"
                            : down.controllers() + " Battery Controllers on the back boss",
                    fe(down.controllerFe()),
                    "drawing this board as a feed, which is how a board chains into the next reserve"));
        }

        // Whatever leaves the back boss beyond the controllers' share.
        int elsewhere = down.backExport() - down.controllerFe();
        if (elsewhere > 0) {
            rows.add(new PduDerivation.Row(PduDerivation.Kind.INPUT, "Other draw on the back boss",
                    fe(elsewhere), "wiring this board does not drive: another mod's network, or another panel"));
        }

        // This total always closes a non-empty section, even when it reads 0 FE/t.
        rows.add(new PduDerivation.Row(PduDerivation.Kind.RESULT, "Leaving the back boss",
                fe(down.backExport()), "spent from this board's buffer, against the back leg's own rating"));
    }
}
