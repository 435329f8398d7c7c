/*
 * Turns one BatteryView snapshot into the sentences and short phrases the battery controller
 * screen shows. Every public method is a stateless function of the view or of one of its rows.
 * Each one tests cases in a fixed order and returns at the first match, so an earlier case hides
 * every later one. All rates and amounts are formatted through one helper, and severity tests the
 * same stray-input and no-bank cases that the top sentence puts first.
 */
package com.alsator.gui.battery;

import com.alsator.power.BatteryControllerPlan;
import com.alsator.power.BatteryControllerPorts;
import com.alsator.power.BatteryOutputMode;
import com.alsator.power.FeBoardDeal;
import com.alsator.power.FeReserveReport;
import com.alsator.power.ReserveWords;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * All the words on the screen. The reasons arrive as reason codes and facts from the view;
 * every phrase below is derived from them.
 */
public final class BatteryText {

    private BatteryText() {
    }

    /**
     * Every amount on the screen goes through ReserveWords.fe, so all rates and stocks share one
     * number format.
     */
    private static String fe(long v) {
        return ReserveWords.fe(v);
    }

    // ==================== the sentence at the top ====================

    /** The base, in one sentence. */
    public static String now(BatteryView v) {
        // A stray input outranks every other state. Only the first stray input in list order is
        // named, even when several exist.
        for (var in : v.inputs()) {
            if (in.strayPanel()) {
                return "Input " + BatteryControllerPorts.label(in.index())
                        + " runs to a panel's leg, which carries nothing. Feed it from the"
                        + " panel's back boss.";
            }
        }
        // No capacity is checked before any flow figures, because without banks the charge and
        // draw sentences below have nothing to describe.
        if (v.capacity() <= 0) {
            return "No banks yet: wire a Capacitor Bank to an input to give this"
                    + " controller a reserve.";
        }
        // An upstream hold is reported before generation and delivery because, while it is in
        // force, nothing is banked whatever the figures say.
        if (v.upstreamHolds()) {
            return "A board above is short, so nothing is being banked: everything"
                    + " arriving goes to the outputs.";
        }
        final int deliver = v.delivered();
        final int gen = v.generation();
        // This case is reached only when both rates are zero or below. The state of charge comes
        // from socPct, which reads 0 when capacity is 0.
        if (deliver <= 0 && gen <= 0) {
            return "Nothing is generating and nothing is drawing. The banks hold "
                    + v.socPct() + "%.";
        }
        // A refill claim outranks a net draw, so while generation is being held back the sentence
        // never reports the banks as giving power.
        if (v.chargeClaim() > 0) {
            return "Refilling the banks: " + fe(v.chargeClaim()) + " of " + fe(gen)
                    + " FE/t generated is held back for them, and the lowest outputs wait.";
        }
        // The banks are net givers here. The percentage is generation over delivery, capped at
        // 100. Example: gen 300, deliver 400 gives 30000/400 = 75%, and the banks give the other
        // drawn minus charged. The multiply is done in long to avoid int overflow, and max(1,
        // deliver) keeps a zero delivery from dividing by zero.
        if (v.bankDrawn() > v.bankCharged()) {
            final int pct = gen <= 0 ? 0
                    : (int) Math.min(100L, gen * 100L / Math.max(1, deliver));
            return "Generating " + fe(gen) + " FE/t, " + pct + "% of the "
                    + fe(deliver) + " going out. The banks give the other "
                    + fe(v.bankDrawn() - v.bankCharged()) + " FE/t.";
        }
        // Neither the banks nor the Starter Capacitors take anything this tick, so the spare is
        // zero or below and the charge level is just reported.
        if (v.bankCharged() <= 0 && v.storeCharged() <= 0) {
            return "Generating " + fe(gen) + " FE/t and sending out " + fe(deliver)
                    + ". The banks are holding at " + v.socPct() + "%.";
        }
        // The spare is the sum of both sinks. The destination phrase names both only when both are
        // charging, and otherwise names whichever one is non-zero.
        final int banked = v.bankCharged() + v.storeCharged();
        final String to = v.storeCharged() > 0 && v.bankCharged() > 0
                ? "capacitors and banks"
                : v.storeCharged() > 0 ? "the Starter Capacitors" : "the banks";
        return "Generating " + fe(gen) + " FE/t, " + fe(deliver) + " going out. The spare "
                + fe(banked) + " FE/t is going into " + to + ".";
    }

    /** The forecast line: the next supply change, if any, and the reserve's outlook. */
    public static String foreseen(BatteryView v) {
        // When nextSupplyChange returns null the change clause is dropped. Otherwise its first
        // letter is lowercased so it reads mid-sentence after "Foreseen:", followed by a
        // semicolon.
        if (v.capacity() <= 0) return "Nothing to forecast without banks.";
        final String change = ReserveWords.nextSupplyChange(v.outlook());
        return "Foreseen: " + (change == null ? ""
                : Character.toLowerCase(change.charAt(0)) + change.substring(1) + "; ")
                + ReserveWords.controllerOutlook(v.outlook(), v.reserveRate()) + ".";
    }

    /** The second line: what the forecast assumed about supply. */
    public static String supplyAssumption(BatteryView v) {
        // With fewer than two samples there is no range to report, so the current generation is
        // quoted instead.
        final int[] supply = v.outlook().supply();
        if (supply.length < 2) return "Generation holds at " + fe(v.generation()) + " FE/t.";
        // lo starts at the largest int so the first sample replaces it. Example: supply {120, 80,
        // 200} gives lo 80 and hi 200, and the text reads "120 FE/t now, 80 to 200".
        int lo = Integer.MAX_VALUE, hi = 0;
        for (int s : supply) {
            lo = Math.min(lo, s);
            hi = Math.max(hi, s);
        }
        if (lo == hi)
            return "Supply holds at " + fe(lo) + " FE/t: nothing on the inputs forecasts a change.";
        return "Supply follows its sources: " + fe(supply[0]) + " FE/t now, " + fe(lo)
                + " to " + fe(hi) + " over the next " + ReserveWords.horizon()
                + ". Panels keep today's weather; a burner lasts as long as its fuel"
                + " unless a hopper feeds it.";
    }

    // ==================== the verdict ====================

    /** 0 clear, 1 warn, 2 fail: which way the verdict's light goes. */
    public static int severity(BatteryView v) {
        // Returns 2 for any stray input, no banks, or a CRITICAL stance. These are checked before
        // any output so a short output cannot lower a failure to a warning.
        if (v.anyStrayInput() || v.capacity() <= 0 || v.stance() == FeReserveReport.Stance.CRITICAL) {
            return 2;
        }
        // One short output is enough for a warning. isShort already ignores unwired and disabled
        // rows.
        for (var o : v.outputs()) if (o.isShort()) return 1;
        if (v.stance() == FeReserveReport.Stance.CONSERVE || v.chargeClaim() > 0) return 1;
        return 0;
    }

    // ==================== the row's two lines ====================

    public static String inputWhat(BatteryView.Input in) {
        // A stray panel input is reported alone, with no counts. Each count is added only when
        // positive, with a singular or plural noun.
        if (in.strayPanel()) return "Panel leg: carries nothing";
        final List<String> parts = new ArrayList<>(3);
        if (in.sources() > 0)
            parts.add(in.sources() + (in.sources() == 1 ? " source" : " sources"));
        if (in.tanks() > 0)
            parts.add(in.tanks() + (in.tanks() == 1 ? " bank" : " banks"));
        if (in.stores() > 0)
            parts.add(in.stores() + (in.stores() == 1 ? " capacitor" : " capacitors"));
        // With no counts, a positive flow can only come from above, so it reads as fed by a panel.
        // Otherwise the input is not wired.
        return parts.isEmpty()
                ? (in.flow() > 0 ? "Fed by a panel above" : "Not wired") : String.join(", ", parts);
    }

    /**
     * Panels are counted inside devices, so other = devices minus panels. Example: devices 5 and
     * panels 2 give "2 distribution panels, 3 devices".
     */
    public static String outputWhat(BatteryView.Output out) {
        if (!out.wired()) return "Not wired";
        final List<String> parts = new ArrayList<>(3);
        if (out.panels() > 0)
            parts.add(out.panels() == 1 ? "Distribution panel" : out.panels() + " distribution panels");
        final int other = out.devices() - out.panels();
        if (other > 0) parts.add(other + (other == 1 ? " device" : " devices"));
        if (out.stores() > 0)
            parts.add(out.stores() == 1 ? "Starter Capacitor" : out.stores() + " capacitors");
        return parts.isEmpty() ? "Wired, nothing on it" : String.join(", ", parts);
    }

    /** The second line: the tick's reason, with the board's numbers when it was cut short. */
    public static String outputWhy(BatteryView.Output out, BatteryView v) {
        // Unwired and disabled rows are answered before the plan's reason. A row with panels that
        // its board granted less than it asked shows the board's numbers, unless the plan switched
        // the row OFF.
        if (!out.wired()) return "Nothing on this terminal";
        if (!out.enabled()) return "Breaker open: switched off here";
        if (out.panels() > 0 && out.boardGranted() < out.boardAsked()
                && out.reason() != BatteryControllerPlan.Reason.OFF) {
            return "Board given " + fe(out.boardGranted()) + " of " + fe(out.boardAsked())
                    + ": " + boardShort(out.boardReason());
        }
        // The switch expression covers every Reason constant without a default, so a new constant
        // stops compilation until it is worded here.
        return switch (out.reason()) {
            case OFF -> "Breaker open: switched off here";
            case UNWIRED -> "Nothing on this terminal";
            case RECHARGE -> "Waiting while generation refills the banks";
            case FLOOR -> "Held: banks " + v.socPct() + "% are under its " + out.floorPct() + "% floor";
            case RATIONED -> "Metered to its board's Critical: banks under " + out.floorPct() + "%";
            case NO_SURPLUS -> "Surplus only, and nothing is spare";
            case SERVED -> out.panels() > 0 ? "Board granted everything it asked" : "Served in full";
            case SHED -> "Shed: higher tiers took everything";
            case PARTIAL -> "Short: the bus ran dry before this tier";
            // IDLE has two wordings. It reads as refilling only when the row has a capacitor and
            // that capacitor is taking flow.
            case IDLE -> out.stores() > 0 && out.storeFlow() > 0
                    ? "Refilling its capacitor" : "Nothing asking";
        };
    }

    /**
     * outputRule lowercases this label, so it reads as "limit 200" there and "Limit 200" on the
     * row.
     */
    public static String modeWords(BatteryView.Output out) {
        return switch (out.mode()) {
            case DIRECT -> "Direct";
            case LIMIT -> "Limit " + fe(out.limit());
            case SURPLUS -> "Surplus only";
        };
    }

    public static String modeBlurb(BatteryOutputMode mode) {
        return switch (mode) {
            case DIRECT -> "Serves everything it asks for, out of generation and the banks.";
            case LIMIT -> "Never more than the rate you set, even when the banks are full.";
            case SURPLUS -> "Only generation nobody else wants. Never touches the banks.";
        };
    }

    // ==================== the reserve band, in the player's terms ====================

    /** Which rule is in force, and the numbers it is judging. */
    public static String bandRule(BatteryView v) {
        final int pct = v.socPct();
        // The percentage is set against the thresholds that bound the current stance. The stance
        // itself comes from the view and is not worked out again here.
        final String word = switch (v.stance()) {
            case SURPLUS -> pct + "% is at or above healthy (" + v.healthyPct() + "%): Surplus";
            case NOMINAL -> pct + "% is between the band's top (" + v.ceilingPct()
                    + "%) and healthy: Nominal";
            case CONSERVE -> pct + "% is inside the band (" + v.floorPct() + " to "
                    + v.ceilingPct() + "%): Conserve";
            case CRITICAL -> pct + "% is under the floor (" + v.floorPct() + "%): Critical";
        };
        return word + ".";
    }

    /** What this stance lets the loads take. */
    public static String bandAllows(BatteryView v) {
        // In CRITICAL only the critical draw is quoted. In every other stance both the ordinary
        // and the critical draw are given.
        if (v.stance() == FeReserveReport.Stance.CRITICAL) {
            return "Only Critical may draw on the banks now, " + fe(v.criticalDraw()) + " FE/t at most.";
        }
        return "Ordinary load may take " + fe(v.sustainedDraw()) + " FE/t from the banks,"
                + " Critical " + fe(v.criticalDraw()) + ".";
    }

    /** States how long the floor holds Critical, or names the board's hold. */
    public static String bandWhy(BatteryView v) {
        if (v.capacity() <= 0) return "No banks, so no band: everything generated passes straight through.";
        // floorMinutes returns -1 when there is no band want or no banks. holding means a board's
        // hold has raised the floor above the configured one.
        final int m = v.floorMinutes();
        final boolean holding = v.holdPct() > v.configuredFloorPct();
        if (m < 0) {
            return holding ? "No Critical declared here: the floor is a board's hold."
                    : v.configuredFloorPct() <= 0
                    ? "No Critical declared, so no floor: the banks glide down instead of being held."
                    : "No Critical declared: the floor is " + v.configuredFloorPct() + "%.";
        }
        // Whole minutes are truncated by floorMinutes, so 0 reads as "under a minute" rather than
        // "0 min".
        final String dur = m < 1 ? "under a minute" : m + " min";
        return holding
                ? "Held up from " + v.configuredFloorPct() + "% for a board (" + dur
                + " of Critical, " + fe(v.bandWant()) + " FE/t)."
                : "Floor " + v.configuredFloorPct() + "% holds " + dur + " of Critical at today's peak, "
                + fe(v.bandWant()) + " FE/t.";
    }

    /** The refill's claim: what it is, and what switches it off. */
    public static String claimRule(BatteryView v) {
        if (v.upstreamHolds()) {
            return "No refill: a board above is short, and its machines come first.";
        }
        // Example: a claim of 150 out of 600 generated gives 25%. Unlike the top sentence, this
        // figure is not capped at 100.
        if (v.chargeClaim() > 0) {
            final int pct = v.generation() <= 0 ? 0
                    : (int) (v.chargeClaim() * 100L / v.generation());
            return "Holding " + fe(v.chargeClaim()) + " FE/t (" + pct
                    + "% of generation) back to refill the banks.";
        }
        return "Nothing held back: refilling starts under " + v.healthyPct()
                + "% and reaches " + v.claimPct() + "% of generation at the " + v.floorPct() + "% floor.";
    }

    // ==================== one tier's rule ====================

    public static String outputRule(BatteryView.Output out, BatteryView v) {
        // Indices are zero-based, so index 0 is shown as "Output 1".
        if (!out.wired()) return "Output " + (out.index() + 1) + ": not wired";
        final StringBuilder s = new StringBuilder("Output ")
                .append(out.index() + 1).append(": ")
                .append(out.tier().getDisplayName()).append(", ")
                .append(modeWords(out).toLowerCase(Locale.ROOT));
        // A floor of zero or below is shown as "no floor".
        s.append(out.floorPct() > 0 ? ", floor " + out.floorPct() + "%" : ", no floor");
        // The asked figure uses the board's ask when the row has panels, and the given figure is
        // the row's actual flow.
        s.append(". Asked ").append(fe(out.asked())).append(", given ")
                .append(fe(out.flow())).append(".");
        return s.toString();
    }

    // ==================== the two fixed resources ====================

    public static String storeRule(BatteryView v) {
        // Capacitors being charged now is reported before fullness, and fullness before the
        // budget. So a full stock is named only when nothing is flowing in.
        if (v.storeCount() <= 0)
            return "No Starter Capacitors on any terminal or behind any board.";
        final String stock = fe(v.storeStored()) + " of " + fe(v.storeCapacity()) + " FE";
        if (v.storeCharged() > 0)
            return "Refilled first, out of the spare: " + fe(v.storeCharged()) + " FE/t now, " + stock + ".";
        if (v.storeStored() >= v.storeCapacity())
            return "Full (" + stock + "). They refill first, out of the spare, after a shot.";
        // A zero budget means the outputs used up the spare, so the capacitors wait. Otherwise
        // they are simply not full yet.
        return v.storeBudget() <= 0
                ? "Waiting for spare: nothing is left after the outputs (" + stock + ")."
                : "Refilled first, out of the spare (" + stock + ").";
    }

    public static String bankRule(BatteryView v) {
        // Charging is reported before drawing, so only one of the two figures is ever shown.
        if (v.bankCharged() > 0)
            return "What is left goes into the banks: +" + fe(v.bankCharged()) + " FE/t.";
        if (v.bankDrawn() > 0)
            return "Nothing left over: the banks are giving " + fe(v.bankDrawn()) + " FE/t instead.";
        return "Nothing left over, nothing drawn.";
    }

    // ==================== vocabulary ====================

    /** A board's verdict in a phrase, for a row's second line. */
    public static String boardShort(FeBoardDeal.Reason r) {
        // This is exhaustive over FeBoardDeal.Reason, like outputWhy, so a new verdict must be
        // given a phrase here.
        return switch (r) {
            case GRANTED -> "granted in full";
            case SHARED -> "shared with other boards";
            case CHARGING -> "the refill comes first";
            case BAND -> "the band holds the banks";
            case HELD -> "output held";
            case FLOOR -> "banks under the floor";
            case UPSTREAM -> "a board above is short";
            case WIRE -> "the wire is full";
            case NOTHING -> "nothing to give";
        };
    }
}
