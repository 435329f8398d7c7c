/*
 * Defines the four electricity-storage sheets of the book as static constants, each assembled once
 * by the fluent Sheet builder from a group key, a title, a covered block, a hook and an ordered
 * run of parts that the builder keeps in the order they are added. Every visible string is a
 * translation key built from the P and G prefixes, and every figure is wrapped in a Supplier
 * lambda, so config and power-model calls run only when a part invokes them, not when the sheet is
 * built. Small helpers work out the examples the text quotes, such as burst surplus, bank sizes,
 * the controller's refill claim and the portable ladder. Static fields initialise in textual
 * order, but the lambdas read helpers and constants only when called, so that order does not
 * affect their values. all() gathers the sheets in a fixed order for callers.
 */
package com.alsator.book.content;

import com.alsator.book.specimen.BatteryPlates;
import com.alsator.book.specimen.StoreFixtures;
import com.alsator.power.BatteryControllerPorts;
import com.alsator.power.CapacitorDischarge;
import com.alsator.power.DynamoTier;
import com.alsator.power.FeBankMerge;
import com.alsator.power.FeChargePolicy;
import com.alsator.power.FeGoggle;
import com.alsator.power.FeRates;
import com.alsator.power.FeReserveBand;
import com.alsator.power.PortableFeLadder;
import com.alsator.power.ReserveWords;
import com.alsator.power.TrainBankLedger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

/** Electricity storage: the starter capacitor, the bank, the controller and the portable interface. */
public final class StoreSheets {

    /**
     * Group key passed to all four sheets through group(), so they share one grouping; changing it
     * on one sheet alone would move that sheet to a different group.
     */
    private static final String STORE = "create_stats.book.group.store";
    /** The book's translation-key prefix. */
    private static final String P = "create_stats.book.";
    /** The goggle-line key prefix. */
    private static final String G = "create_stats.book.goggle.";

    /**
     * Only static members exist here, so the constructor is private and no instance is ever made.
     */
    private StoreSheets() {}

    /** Ticks to seconds, for a reader who thinks in time, not ticks. */
    private static String seconds(int ticks) {
        // Divides by 20.0 rather than 20 so the result is a double and half seconds survive: 320
        // ticks gives 16.0, 100 gives 5.0, 0 gives 0.0, and 30 gives 1.5 where integer division
        // would give 1. Num.of then turns the double into the shown text.
        return Num.of(ticks / 20.0);
    }

    // ------- the starter capacitor --------------------------------------------------------------

    /**
     * Everything the burst offers beyond what a load drawing {@code drawn} per tick takes,
     * summed over the whole 320-tick burst.
     */
    static long burnedOff(int drawn) {
        // The sum is kept in a long because it adds up to 320 per-tick surpluses, each an int
        // difference. A long leaves room for that total however large the per-tick allowances are.
        long wasted = 0L;
        // Samples ticks 0 through 319, exactly 320 steps. That matches the 320-tick burst the
        // ratings quote through seconds(320) and the 320.0 x-range of the sheet's curve, so the
        // burned figure covers the same span the reader sees plotted.
        for (int ticksHeld = 0; ticksHeld < 320; ticksHeld++) {
            // Math.max clamps each tick at zero, so a tick where the load wants more than the
            // burst offers adds nothing and does not cancel surplus from other ticks. For example,
            // an allowance of 5000 against a draw of 3000 adds 2000, while an allowance of 1000
            // against 3000 adds 0 rather than -2000. A draw of zero returns the whole burst
            // summed.
            wasted += Math.max(0, CapacitorDischarge.allowanceAt(ticksHeld) - drawn);
        }
        // The total is what the burned status word prints, worked against exampleTake() and
        // formatted with grouping commas.
        return wasted;
    }

    /** The example load: what a bank moves per tick. */
    static int exampleTake() {
        // The example load is the configured bank transfer rate, the same value plotted as the
        // curve's REFERENCE line. The burned figure and the plotted bank line therefore always
        // come from one config value and change together.
        return Configs.bankTransferRate();
    }

    /**
     * The starter capacitor's rating figures come from literals and CapacitorDischarge. The refill
     * rating uses ticksToFull(0), a fill from empty, and the charging word uses
     * ticksToFull(5242880), half the 10485760 the holds rating shows. Status words use
     * String.format with Locale.ROOT, so "%,d" always groups with commas, for example 1234567
     * becomes 1,234,567, and "%.1f" of 4.0F gives 4.0 whatever the reader's locale. The curve
     * casts each double tick to int before asking allowanceAt, dropping any fraction. Its dotted
     * charge line is the same constant 3072 the charges rating shows. In the application chain,
     * only the sheet's own block carries a true flag.
     */
    public static final Sheet STARTER_CAPACITOR = Sheet.of("starter_capacitor", Section.POWER)
            .group(STORE)
            .title("block.create_stats.starter_capacitor")
            .covers("create_stats:starter_capacitor")
            .hook(P + "starter_capacitor.hook")

            .part(new Part.Figure("starter_capacitor", "create_stats.book.part.parts_and_faces",
                    P + "starter_capacitor.caption"))
            .part(new Part.Ratings(List.of(
                    new Part.Rating(P + "starter_capacitor.rating.holds", P + "value.figure",
                            () -> new Object[] { FeRates.amount(10485760) }),
                    new Part.Rating(P + "starter_capacitor.rating.burst", P + "starter_capacitor.value.burst",
                            () -> new Object[] {
                                    FeRates.perTick(65536),
                                    seconds(320) }),
                    new Part.Rating(P + "starter_capacitor.rating.fires", P + "starter_capacitor.value.fires",
                            () -> new Object[] { seconds(100) }),
                    new Part.Rating(P + "starter_capacitor.rating.charges", P + "starter_capacitor.value.charges",
                            () -> new Object[] { FeRates.perTick(3072) }),
                    new Part.Rating(P + "starter_capacitor.rating.refill", P + "starter_capacitor.value.refill",
                            () -> new Object[] {
                                    FeGoggle.time(CapacitorDischarge.ticksToFull(0)) }),
                    new Part.Rating(P + "rating.comparator", P + "value.range",
                            () -> new Object[] { 0, 15 }))))

            .part(new Part.Application(List.of(
                    new Part.Link("create_stats:kinetic_dynamo", P + "chain.supply", false),
                    new Part.Link("create_stats:surface_cable", P + "chain.cable", false),
                    new Part.Link("create_stats:starter_capacitor", P + "chain.capacitor", true),
                    new Part.Link("create_stats:surface_cable", P + "chain.cable", false),
                    new Part.Link("create_stats:induction_smelter", P + "chain.load", false)),
                    P + "starter_capacitor.application"))
            .part(new Part.SeeAlso(List.of("capacitor_bank", "fe_battery_controller", "power_meter")))
            .part(new Part.Break(P + "kind.controls_and_status"))
            .part(new Part.Controls("starter_capacitor", P + "part.part_designations", List.of(
                    new Part.Control("mode", P + "starter_capacitor.control.mode",
                            P + "starter_capacitor.function.mode", P + "keys.hold_right_click", null),
                    new Part.Control("lamp", P + "starter_capacitor.control.lamp",
                            P + "starter_capacitor.function.lamp", null, null),
                    new Part.Control("jars", P + "starter_capacitor.control.jars",
                            P + "starter_capacitor.function.jars", null, null),
                    new Part.Control("gap", P + "starter_capacitor.control.gap",
                            P + "starter_capacitor.function.gap", null, null),
                    new Part.Control("gland", P + "starter_capacitor.control.gland",
                            P + "starter_capacitor.function.gland", null, null),
                    new Part.Control("lug", P + "starter_capacitor.control.lug",
                            P + "starter_capacitor.function.lug", null, null))))
            .part(new Part.World(List.of(
                    new Part.Gesture(P + "gesture.sneak_empty_hand",
                            P + "starter_capacitor.gesture.picks_up"),
                    new Part.Gesture(P + "gesture.breaking",
                            P + "starter_capacitor.gesture.drops"),
                    new Part.Gesture(P + "gesture.redstone", P + "starter_capacitor.gesture.redstone"),
                    new Part.Gesture(P + "gesture.comparator", P + "starter_capacitor.gesture.comparator"),
                    new Part.Gesture(P + "gesture.goggles", P + "starter_capacitor.gesture.goggles"))))
            .part(new Part.Status(List.of(
                    new Part.Word(Mark.RUNNING, G + "starter_capacitor.armed",
                            P + "starter_capacitor.status.armed",
                            null),
                    new Part.Word(Mark.RUNNING, G + "starter_capacitor.ready",
                            P + "starter_capacitor.status.ready",
                            null),
                    new Part.Word(Mark.IDLE, G + "starter_capacitor.charging",
                            () -> new Object[] { FeGoggle.time(CapacitorDischarge.ticksToFull(5242880)) },
                            P + "starter_capacitor.status.charging",
                            Symptom.WILL_NOT_START),
                    new Part.Word(Mark.IDLE, G + "starter_capacitor.holding",
                            P + "starter_capacitor.status.holding",
                            Symptom.WILL_NOT_START),
                    new Part.Word(Mark.CAUTION, G + "starter_capacitor.short",
                            () -> new Object[] {
                                    String.format(Locale.ROOT, "%.1f", 4.0F) },
                            P + "starter_capacitor.status.short",
                            Symptom.NO_SUPPLY),
                    new Part.Word(Mark.RUNNING, G + "starter_capacitor.discharging",
                            () -> new Object[] {
                                    String.format(Locale.ROOT, "%,d",
                                            CapacitorDischarge.allowanceAt(0)),
                                    String.format(Locale.ROOT, "%.1f", 16.0F) },
                            P + "starter_capacitor.status.discharging",
                            null),
                    new Part.Word(Mark.CAUTION, G + "starter_capacitor.burned",
                            () -> new Object[] {
                                    String.format(Locale.ROOT, "%,d", burnedOff(exampleTake())) },
                            P + "starter_capacitor.status.burned",
                            Symptom.WRONG_NUMBER),
                    new Part.Word(Mark.FAULT, G + "starter_capacitor.no_circuit",
                            P + "starter_capacitor.status.no_circuit",
                            Symptom.NO_SUPPLY),
                    new Part.Word(Mark.FAULT, G + "starter_capacitor.limiter",
                            P + "starter_capacitor.status.limiter",
                            Symptom.WILL_NOT_START),
                    new Part.Word(Mark.CAUTION, G + "starter_capacitor.input",
                            P + "starter_capacitor.status.input",
                            Symptom.RUNS_THEN_STOPS),
                    new Part.Word(Mark.RUNNING, G + "starter_capacitor.managed",
                            P + "starter_capacitor.status.managed",
                            null))))
            .part(new Part.Faults(Symptom.WILL_NOT_START, P + "starter_capacitor.fault.symptom",
                    List.of(
                            new Part.Step(P + "starter_capacitor.fault.holding",
                                    P + "starter_capacitor.fault.set_to_hold",
                                    P + "starter_capacitor.fault.set_to_hold.note"),
                            new Part.Step(P + "starter_capacitor.fault.charging",
                                    P + "starter_capacitor.fault.waits_full",
                                    P + "starter_capacitor.fault.waits_full.note"),
                            new Part.Step(P + "starter_capacitor.fault.recovers",
                                    P + "starter_capacitor.fault.too_brief",
                                    P + "starter_capacitor.fault.too_brief.note")),
                    P + "fault.status_word",
                    P + "starter_capacitor.fault.status_word.note",
                    false))
            .part(new Part.Curve(P + "starter_capacitor.curve",
                    P + "starter_capacitor.curve.note",
                    null, 320.0,
                    List.of(
                        new Part.Tick(0.0, P + "value.seconds",
                                () -> new Object[] { seconds(0) }),
                        new Part.Tick(160.0, P + "value.seconds",
                                () -> new Object[] { seconds(160) }),
                        new Part.Tick(320.0, P + "value.seconds",
                                () -> new Object[] { seconds(320) })),
                    P + "value.fe_t",
                    List.of(
                        new Part.Line(P + "starter_capacitor.curve.burst",
                                tick -> CapacitorDischarge.allowanceAt((int) tick),
                                Part.LineStyle.SUBJECT),
                        new Part.Line(P + "starter_capacitor.curve.bank",
                                tick -> Configs.bankTransferRate(),
                                Part.LineStyle.REFERENCE),
                        new Part.Line(P + "starter_capacitor.curve.charge",
                                tick -> 3072.0,
                                Part.LineStyle.DOTTED))))
            .part(new Part.Note(Part.NoteKind.NOTE, P + "starter_capacitor.note"))
            .build();

    // ------- the capacitor bank -----------------------------------------------------------------

    /** What a bank of this many blocks holds, by the merge curve. */
    static int bankHolds(int blocks) {
        // Delegates the merge curve to FeBankMerge.capacity with the configured per-block capacity
        // and merge exponent, so the result follows both config values. Both the holds cell and
        // the per-block cell of every size row go through this helper, so they cannot disagree
        // about a bank's total.
        return FeBankMerge.capacity(blocks, Configs.bankBlockCapacity(),
                Configs.bankMergeExponent());
    }

    /** A bank row: block count, total held and held per block. When {@code measured}, the
     *  footprint is also handed to the caption. */
    private static Part.Grade bankSize(String caption, boolean measured,
            java.util.function.Supplier<int[]> hWD) {
        // Builds one row of the sizes table. Each cell calls hWD.get() again when it runs, so the
        // dimensions are read from config when the cell is evaluated. The per-block cell divides
        // the total by Math.max(1, blocks), which keeps a zero dimension from dividing by zero.
        // The division is integer and truncates: a total of 1000 over 3 blocks shows 333. When
        // measured is false, the caption supplier is null, so the one-block row gets no footprint
        // arguments.
        return new Part.Grade("create_stats:capacitor_bank", caption,
                List.of(
                        new Part.Cell("create_stats.book.value.count",
                                () -> new Object[] { Num.of(blocksOf(hWD.get())) }),
                        new Part.Cell("create_stats.book.value.figure",
                                () -> new Object[] { FeRates.amount(bankHolds(blocksOf(hWD.get()))) }),
                        new Part.Cell("create_stats.book.value.figure",
                                () -> new Object[] {
                                    FeRates.amount(bankHolds(blocksOf(hWD.get())) / Math.max(1, blocksOf(hWD.get())))
                                })),
                measured ? (() -> { int[] s = hWD.get();
                        // The three dimensions reach the caption in the order the row's supplier
                        // lists them. Every measured row lists footprint, footprint, then height,
                        // so the caption's arguments follow that order.
                        return new Object[] { s[0], s[1], s[2] }; }) : null);
    }

    /**
     * Block count is the product of the three dimensions, so {4, 4, 2} gives 32. Any zero
     * dimension gives 0, which is why the per-block cell guards its divisor. The array must hold
     * at least three entries, or indexing throws ArrayIndexOutOfBoundsException.
     */
    private static int blocksOf(int[] hWD) {
        return hWD[0] * hWD[1] * hWD[2];
    }

    /** The example bank's block count. */
    static int exampleBankBlocks() {
        // Reads the example bank's block count from the fixture. The pooled status word uses it,
        // so that word names the same bank the flow and endurance readings describe.
        return StoreFixtures.bank().blocks();
    }

    /** The example bank's flow, used for every rate in the readings below. */
    static int exampleBankFlow() {
        // The example bank's in() figure is the only flow the bank readings use. The charging and
        // draining words and both slots of the in_out word take it, so input and output in the
        // example are equal.
        return StoreFixtures.bank().in();
    }

    /** The example bank's endurance, as the goggle prints it. */
    static String exampleBankFullIn() {
        // Turns the fixture's endurance ticks into text through FeGoggle.time, the formatter the
        // goggle line uses, so the book shows the same form the player sees. The full_in, empty_in
        // and managed_full words all print this one string.
        return FeGoggle.time(StoreFixtures.bank().enduranceTicks());
    }

    /**
     * The sizes table has header cells with null suppliers, meaning fixed column labels, and four
     * rows built by bankSize: a single block, one layer at the largest footprint, the footprint
     * squared by the smaller of footprint and height, and the footprint squared by the full
     * configured height. The sizes note receives the merge exponent so the text can name the
     * curve's setting. The managed_settles word reads the battery band's ceiling percentage, tying
     * this sheet to the controller's config. The lamp words take keys under P rather than G. Its
     * Faults part passes true as the final flag; the other sheets pass false.
     */
    public static final Sheet CAPACITOR_BANK = Sheet.of("capacitor_bank", Section.POWER)
            .group(STORE)
            .title("block.create_stats.capacitor_bank")
            .covers("create_stats:capacitor_bank")
            .hook(P + "capacitor_bank.hook")

            .part(new Part.Figure("capacitor_bank", "create_stats.book.part.parts_and_faces",
                    P + "capacitor_bank.caption"))
            .part(new Part.Grades(P + "capacitor_bank.sizes",
                    P + "capacitor_bank.sizes.note",
                    () -> new Object[] { Configs.bankMergeExponent() },
                    List.of(
                            new Part.Cell("create_stats.book.column.blocks", null),
                            new Part.Cell("create_stats.book.column.holds", null),
                            new Part.Cell("create_stats.book.column.each_block", null)),
                    List.of(
                            bankSize(P + "capacitor_bank.size.one", false, () -> new int[] { 1, 1, 1 }),
                            bankSize(P + "capacitor_bank.size", true, () -> new int[] { Configs.bankMaxFootprint(), Configs.bankMaxFootprint(), 1 }),
                            bankSize(P + "capacitor_bank.size", true, () -> new int[] { Configs.bankMaxFootprint(), Configs.bankMaxFootprint(),
                                    Math.min(Configs.bankMaxFootprint(), Configs.bankMaxHeight()) }),
                            bankSize(P + "capacitor_bank.size", true, () -> new int[] { Configs.bankMaxFootprint(), Configs.bankMaxFootprint(),
                                    Configs.bankMaxHeight() }))))
            .part(new Part.Ratings(List.of(
                    new Part.Rating(P + "capacitor_bank.rating.moves", P + "capacitor_bank.value.moves",
                            () -> new Object[] { FeRates.perTick(Configs.bankTransferRate()) }),
                    new Part.Rating(P + "capacitor_bank.rating.largest", P + "capacitor_bank.value.largest",
                            () -> new Object[] { Configs.bankMaxFootprint(), Configs.bankMaxFootprint(),
                                                 Configs.bankMaxHeight() }),
                    new Part.Rating(P + "capacitor_bank.rating.ranks", P + "capacitor_bank.value.ranks",
                            () -> new Object[] { 1, 9, 5 }))))

            .part(new Part.Application(List.of(
                    new Part.Link("create_stats:kinetic_dynamo", P + "chain.supply", false),
                    new Part.Link("create_stats:surface_cable", P + "chain.cable", false),
                    new Part.Link("create_stats:capacitor_bank", P + "chain.bank", true),
                    new Part.Link("create_stats:surface_cable", P + "chain.cable", false),
                    new Part.Link("create_stats:induction_smelter", P + "chain.load", false)),
                    P + "capacitor_bank.application"))
            .part(new Part.SeeAlso(List.of("fe_battery_controller", "starter_capacitor", "portable_power_interface")))

            .part(new Part.Ponder("create_stats:capacitor_bank"))

            .part(new Part.Break(P + "kind.controls_and_status"))
            .part(new Part.Controls("capacitor_bank", P + "part.part_designations", List.of(
                    new Part.Control("face", P + "capacitor_bank.control.face",
                            P + "capacitor_bank.function.face", null, null),
                    new Part.Control("spine", P + "capacitor_bank.control.spine",
                            P + "capacitor_bank.function.spine", null, null),
                    new Part.Control("readout", P + "capacitor_bank.control.readout",
                            P + "capacitor_bank.function.readout", null, null),
                    new Part.Control("layers", P + "capacitor_bank.control.layers",
                            P + "capacitor_bank.function.layers", null, null),
                    new Part.Control("lamp", P + "capacitor_bank.control.lamp",
                            P + "capacitor_bank.function.lamp", null, null))))
            .part(new Part.World(List.of(
                    new Part.Gesture(P + "gesture.wrench",
                            P + "capacitor_bank.gesture.rank"),
                    new Part.Gesture(P + "gesture.bank_in_hand",
                            P + "capacitor_bank.gesture.next_block"),
                    new Part.Gesture(P + "gesture.breaking",
                            P + "capacitor_bank.gesture.drops"),
                    new Part.Gesture(P + "gesture.display_link",
                            P + "capacitor_bank.gesture.display_link"),
                    new Part.Gesture(P + "gesture.goggles",
                            P + "capacitor_bank.gesture.goggles"))))
            .part(new Part.Status(List.of(
                    new Part.Word(Mark.RUNNING, G + "charging",
                            () -> new Object[] { Num.of(exampleBankFlow()) },
                            P + "capacitor_bank.status.charging",
                            null),
                    new Part.Word(Mark.CAUTION, G + "draining",
                            () -> new Object[] { Num.of(exampleBankFlow()) },
                            P + "capacitor_bank.status.draining",
                            Symptom.RUNS_THEN_STOPS),
                    new Part.Word(Mark.IDLE, G + "holding_steady",
                            P + "capacitor_bank.status.holding",
                            Symptom.READS_ZERO),
                    new Part.Word(Mark.RUNNING, G + "capacitor_bank.in_out",
                            () -> new Object[] {
                                    Num.of(exampleBankFlow()),
                                    Num.of(exampleBankFlow()) },
                            P + "capacitor_bank.status.in_out",
                            null),
                    new Part.Word(Mark.RUNNING, G + "capacitor_bank.full_in",
                            () -> new Object[] { exampleBankFullIn() },
                            P + "capacitor_bank.status.full_in",
                            null),
                    new Part.Word(Mark.CAUTION, G + "capacitor_bank.empty_in",
                            () -> new Object[] { exampleBankFullIn() },
                            P + "capacitor_bank.status.empty_in",
                            Symptom.RUNS_THEN_STOPS),
                    new Part.Word(Mark.RUNNING, G + "capacitor_bank.managed_full",
                            () -> new Object[] { exampleBankFullIn() },
                            P + "capacitor_bank.status.managed_full",
                            null),
                    new Part.Word(Mark.RUNNING, G + "capacitor_bank.managed_settles",
                            () -> new Object[] { Configs.batteryBand().ceilingPct() },
                            P + "capacitor_bank.status.managed_settles",
                            null),
                    new Part.Word(Mark.RUNNING, G + "capacitor_bank.pooled",
                            () -> new Object[] { exampleBankBlocks() },
                            P + "capacitor_bank.status.pooled",
                            null),
                    new Part.Word(Mark.RUNNING, P + "capacitor_bank.lamp.glowing",
                            P + "capacitor_bank.status.glowing",
                            null),
                    new Part.Word(Mark.IDLE, P + "capacitor_bank.lamp.dark",
                            P + "capacitor_bank.status.dark",
                            Symptom.READS_ZERO))))
            .part(new Part.Faults(Symptom.READS_ZERO, P + "capacitor_bank.fault.symptom",
                    List.of(
                            new Part.Step(P + "capacitor_bank.fault.no_spare",
                                    P + "capacitor_bank.fault.no_surplus",
                                    P + "capacitor_bank.fault.no_surplus.note"),
                            new Part.Step(P + "capacitor_bank.fault.on_input",
                                    P + "capacitor_bank.fault.controller_decides",
                                    P + "capacitor_bank.fault.controller_decides.note"),
                            new Part.Step(P + "capacitor_bank.fault.wide_wall",
                                    P + "capacitor_bank.fault.other_bank",
                                    P + "capacitor_bank.fault.other_bank.note")),
                    P + "capacitor_bank.fault.never_from_bank",
                    P + "capacitor_bank.fault.never_from_bank.note",
                    true))
            .part(new Part.Note(Part.NoteKind.NOTE, P + "capacitor_bank.joining",
                    () -> new Object[] { Configs.bankMaxFootprint(), Configs.bankMaxFootprint(),
                                         Configs.bankMaxHeight() }))
            .part(new Part.Note(Part.NoteKind.CAUTION,
                    P + "capacitor_bank.caution"))
            .build();

    // ------- the battery controller -------------------------------------------------------------

    /** The dynamo count the readings below are worked against, so they can be recomputed
     *  rather than pasted. */
    static final int EXAMPLE_DYNAMOS = 4;

    /** The reserve percentage the hold reading is worked from. */
    static final int EXAMPLE_HOLD_PCT = 25;

    /** What the worked refill sentence lands on, computed by the same charge policy the
     *  controller uses. */
    static int exampleClaim() {
        // The band is read once into a local, so the ceiling percentage and the band object handed
        // to the policy come from the same read.
        FeReserveBand.Band band = Configs.batteryBand();
        // Calls the same FeChargePolicy.claim the controller uses, so the refill word's figure is
        // recomputed rather than typed in. The supply argument is EXAMPLE_DYNAMOS times one
        // standard-tier dynamo's output: if a dynamo gave 256 per tick, that is 4 × 256 = 1,024.
        // The band's ceiling percentage, the band itself and the configured claim percentage
        // follow, with the constant 1073741823 filling two further positions. The result is
        // printed with "%,d" under Locale.ROOT.
        return FeChargePolicy.claim(
                EXAMPLE_DYNAMOS * GenerateSheets.dynamoOutput(DynamoTier.STANDARD),
                band.ceilingPct(), 1073741823, band, Configs.batteryClaimPct(),
                1073741823);
    }

    /** The upper-cased label of screen tab {@code index}, as a caption argument. */
    private static Supplier<Object[]> tabName(int index) {
        // Returns a Supplier, so the label list is looked up only when the caption asks for it.
        // Upper-casing uses Locale.ROOT so locale-specific case rules cannot change the label's
        // letters. An index past the end of the list throws IndexOutOfBoundsException when the
        // supplier runs, not when the sheet is built.
        return () -> new Object[] { BatteryPlates.tabLabels().get(index).toUpperCase(Locale.ROOT) };
    }

    /**
     * Builds the tab marker that the screen-plate figures attach to, pairing a position with the
     * label source.
     */
    private static Part.Tab tab(int index) {
        // Hands Part.Tab a method reference to the label list, not the list itself, so the labels
        // are fetched each time the tab reads them rather than captured when the sheet is built.
        return new Part.Tab(index, BatteryPlates::tabLabels);
    }

    /** One designation on a controller screen plate, keyed under that plate's name. */
    private static Part.Control plate(String plate, String id, String gestureKey) {
        // Every key for one screen plate shares the base P + "battery_controller." + plate + ".".
        // For example, plate "now" gives create_stats.book.battery_controller.now.
        String base = P + "battery_controller." + plate + ".";
        // Appends "control." + id for the name key and "function." + id for the explanation key.
        // For example, plate("now", "floor", P + "keys.drag") yields the keys ...now.control.floor
        // and ...now.function.floor with the drag gesture, and always null for the last argument.
        // The block-level controls above spell their keys out without a plate segment.
        return new Part.Control(id, base + "control." + id, base + "function." + id, gestureKey, null);
    }

    /**
     * The controller sheet splits its status words into two Status parts with their own headings,
     * reserve and outputs, and puts the worked figures in exampleClaim(), EXAMPLE_HOLD_PCT against
     * the band floor, and BatteryControllerPorts.describe(0). The band ratings pass their three
     * figures in the same order, floor then ceiling then healthy, for minutes and for percentages
     * alike. The screen sections pair each Break with a Figure and a plate list: "now" and "band"
     * both use index 0, "forecast" uses 1 and "rules" uses 2. The closing Steps part lists the
     * controller's per-tick order as eight instructions.
     */
    public static final Sheet BATTERY_CONTROLLER = Sheet.of("fe_battery_controller", Section.POWER)
            .group(STORE)
            .title("block.create_stats.fe_battery_controller")
            .covers("create_stats:fe_battery_controller")
            .hook(P + "battery_controller.hook")

            .part(new Part.Figure("fe_battery_controller", "create_stats.book.part.parts_and_faces",
                    P + "battery_controller.caption"))
            .part(new Part.Ratings(List.of(
                    new Part.Rating(P + "battery_controller.rating.terminals", P + "battery_controller.value.terminals",
                            () -> new Object[] { 3, 3 }),
                    new Part.Rating(P + "battery_controller.rating.input", P + "battery_controller.value.input",
                            () -> new Object[] { FeRates.perTick(Configs.batteryInputRate()) }),
                    new Part.Rating(P + "battery_controller.rating.terminal", P + "battery_controller.value.terminal",
                            () -> new Object[] { FeRates.perTick(Configs.batteryPortRate()) }),
                    new Part.Rating(P + "battery_controller.rating.wires", P + "value.count",
                            () -> new Object[] { 3 }),
                    new Part.Rating(P + "battery_controller.rating.bus", "create_stats.book.value.figure",
                            () -> new Object[] { FeRates.amount(Configs.batteryBus()) }),
                    new Part.Rating(P + "battery_controller.rating.band", P + "battery_controller.value.band_minutes",
                            () -> new Object[] { Configs.batteryMinutes().floor(),
                                    Configs.batteryMinutes().ceiling(), Configs.batteryMinutes().healthy() }),
                    new Part.Rating(P + "battery_controller.rating.band_cap", P + "battery_controller.value.band",
                            () -> new Object[] { Configs.batteryBand().floorPct(), Configs.batteryBand().ceilingPct(),
                                                 Configs.batteryBand().healthyPct() }),
                    new Part.Rating(P + "battery_controller.rating.refill", P + "battery_controller.value.refill",
                            () -> new Object[] { Configs.batteryClaimPct() }),
                    new Part.Rating(P + "battery_controller.rating.forecast", P + "battery_controller.value.forecast",
                            () -> new Object[] { ReserveWords.horizon() }))))
            .part(new Part.Application(List.of(
                    new Part.Link("create_stats:capacitor_bank", P + "chain.bank", false),
                    new Part.Link("create_stats:copper_wire", P + "chain.wire", false),
                    new Part.Link("create_stats:fe_battery_controller", P + "chain.controller", true),
                    new Part.Link("create_stats:copper_wire", P + "chain.wire", false),
                    new Part.Link("create_stats:induction_smelter", P + "chain.load", false)),
                    P + "battery_controller.application"))
            .part(new Part.SeeAlso(List.of("capacitor_bank", "starter_capacitor", "portable_power_interface", "power_meter")))
            .part(new Part.Ponder("create_stats:fe_battery_controller"))
            .part(new Part.Break(P + "kind.controls_and_status"))
            .part(new Part.Controls("fe_battery_controller", P + "part.part_designations", List.of(
                    new Part.Control("inputs", P + "battery_controller.control.inputs",
                            P + "battery_controller.function.inputs", P + "keys.wire_then_terminal", null),
                    new Part.Control("outputs", P + "battery_controller.control.outputs",
                            P + "battery_controller.function.outputs", P + "keys.wire_then_terminal", null),
                    new Part.Control("screen", P + "battery_controller.control.screen",
                            P + "battery_controller.function.screen", P + "keys.right_click", null),
                    new Part.Control("case", P + "battery_controller.control.case",
                            P + "battery_controller.function.case", null, null))))
            .part(new Part.World(List.of(
                    new Part.Gesture(P + "gesture.wire_on_stud",
                            P + "battery_controller.gesture.wire"),
                    new Part.Gesture(P + "gesture.sneak_wire_on_stud",
                            P + "battery_controller.gesture.strip"),
                    new Part.Gesture(P + "gesture.breaking",
                            P + "battery_controller.gesture.drops"),
                    new Part.Gesture(P + "gesture.display_link",
                            P + "battery_controller.gesture.display_link"),
                    new Part.Gesture(P + "gesture.goggles",
                            P + "battery_controller.gesture.goggles"))))
            .part(new Part.Status(P + "battery_controller.part.reserve",
                    List.of(
                            new Part.Word(Mark.RUNNING, G + "battery_controller.surplus",
                                    P + "battery_controller.status.surplus",
                                    null),
                            new Part.Word(Mark.RUNNING, G + "battery_controller.nominal",
                                    P + "battery_controller.status.nominal",
                                    null),
                            new Part.Word(Mark.CAUTION, G + "battery_controller.conserve",
                                    P + "battery_controller.status.conserve",
                                    Symptom.SHED_OR_OFF),
                            new Part.Word(Mark.FAULT, G + "battery_controller.critical",
                                    P + "battery_controller.status.critical",
                                    Symptom.SHED_OR_OFF),
                            new Part.Word(Mark.CAUTION, G + "battery_controller.refill",
                                    () -> new Object[] {
                                            String.format(Locale.ROOT, "%,d", exampleClaim()) },
                                    P + "battery_controller.status.refill",
                                    Symptom.SHED_OR_OFF),
                            new Part.Word(Mark.CAUTION, G + "battery_controller.hold",
                                    () -> new Object[] { EXAMPLE_HOLD_PCT, Configs.batteryBand().floorPct() },
                                    P + "battery_controller.status.hold",
                                    Symptom.SHED_OR_OFF),
                            new Part.Word(Mark.FAULT, G + "battery_controller.no_storage",
                                    P + "battery_controller.status.no_storage",
                                    Symptom.NO_SUPPLY),
                            new Part.Word(Mark.FAULT, G + "battery_controller.stray",
                                    () -> new Object[] { BatteryControllerPorts.describe(0) },
                                    P + "battery_controller.status.stray",
                                    Symptom.READS_ZERO))))
            .part(new Part.Status(P + "battery_controller.part.outputs",
                    List.of(
                            new Part.Word(Mark.RUNNING, G + "battery_controller.served",
                                    P + "battery_controller.status.served",
                                    null),
                            new Part.Word(Mark.CAUTION, G + "battery_controller.partial",
                                    P + "battery_controller.status.partial",
                                    Symptom.NO_SUPPLY),
                            new Part.Word(Mark.IDLE, G + "battery_controller.off",
                                    P + "battery_controller.status.off",
                                    Symptom.SHED_OR_OFF),
                            new Part.Word(Mark.CAUTION, G + "battery_controller.floor",
                                    P + "battery_controller.status.floor",
                                    Symptom.SHED_OR_OFF),
                            new Part.Word(Mark.CAUTION, G + "battery_controller.rationed",
                                    P + "battery_controller.status.rationed",
                                    Symptom.SHED_OR_OFF),
                            new Part.Word(Mark.IDLE, G + "battery_controller.no_surplus",
                                    P + "battery_controller.status.no_surplus",
                                    Symptom.SHED_OR_OFF),
                            new Part.Word(Mark.CAUTION, G + "battery_controller.recharge",
                                    P + "battery_controller.status.recharge",
                                    Symptom.SHED_OR_OFF),
                            new Part.Word(Mark.FAULT, G + "battery_controller.shed",
                                    P + "battery_controller.status.shed",
                                    Symptom.SHED_OR_OFF),
                            new Part.Word(Mark.IDLE, G + "battery_controller.idle",
                                    P + "battery_controller.status.idle",
                                    Symptom.READS_ZERO),
                            new Part.Word(Mark.IDLE, G + "battery_controller.unwired",
                                    P + "battery_controller.status.unwired",
                                    Symptom.READS_ZERO))))
            .part(new Part.Faults(Symptom.SHED_OR_OFF, P + "battery_controller.fault.symptom",
                    List.of(
                            new Part.Step(P + "battery_controller.fault.breaker",
                                    P + "battery_controller.fault.switched_off",
                                    P + "battery_controller.fault.switched_off.note"),
                            new Part.Step(P + "battery_controller.fault.under_floor",
                                    P + "battery_controller.fault.held_by_floor",
                                    P + "battery_controller.fault.held_by_floor.note")),
                    P + "fault.status_word",
                    P + "battery_controller.fault.status_word.note",
                    false))
            .part(new Part.Break(P + "kind.screen_tab", tabName(0), true))
            .part(new Part.Figure("battery_controller.now", P + "part.the_screen",
                    P + "caption.example_readings", tab(0)))
            .part(new Part.Controls("battery_controller.now", List.of(
                    plate("now", "tab", P + "keys.click"),
                    plate("now", "stance", null),
                    plate("now", "headline", null),
                    plate("now", "balance", null),
                    plate("now", "inputs", null),
                    plate("now", "switch", P + "keys.click"),
                    plate("now", "band", null),
                    plate("now", "outputs", P + "keys.click"),
                    plate("now", "breaker", P + "keys.click"),
                    plate("now", "mode", P + "keys.click"),
                    plate("now", "tier", P + "keys.click"),
                    plate("now", "floor", P + "keys.drag"),
                    plate("now", "limit", P + "keys.drag"),
                    plate("now", "footer", null))))
            .part(new Part.Break(P + "kind.screen_tab", tabName(0), true))
            .part(new Part.Figure("battery_controller.band", P + "part.the_screen",
                    P + "caption.example_readings", tab(0)))
            .part(new Part.Controls("battery_controller.band", List.of(
                    plate("band", "tab", P + "keys.click"),
                    plate("band", "ruler", null),
                    plate("band", "handles", P + "keys.drag"),
                    plate("band", "pins", P + "keys.drag"),
                    plate("band", "unit", P + "keys.click"),
                    plate("band", "edges", P + "keys.drag"),
                    plate("band", "caps", P + "keys.drag"),
                    plate("band", "footer", null))))
            .part(new Part.Break(P + "kind.screen_tab", tabName(1), true))
            .part(new Part.Figure("battery_controller.forecast", P + "part.the_screen",
                    P + "caption.example_readings", tab(1)))
            .part(new Part.Controls("battery_controller.forecast", List.of(
                    plate("forecast", "tab", P + "keys.click"),
                    plate("forecast", "plot", null),
                    plate("forecast", "now", null),
                    plate("forecast", "marker", null),
                    plate("forecast", "strip", null),
                    plate("forecast", "range", P + "keys.click"),
                    plate("forecast", "next", null),
                    plate("forecast", "assumes", null),
                    plate("forecast", "footer", null))))
            .part(new Part.Break(P + "kind.screen_tab", tabName(2), true))
            .part(new Part.Figure("battery_controller.rules", P + "part.the_screen",
                    P + "caption.example_readings", tab(2)))
            .part(new Part.Controls("battery_controller.rules", List.of(
                    plate("rules", "tab", P + "keys.click"),
                    plate("rules", "step1", null),
                    plate("rules", "bandbar", null),
                    plate("rules", "step2", null),
                    plate("rules", "step3", null),
                    plate("rules", "step4", null),
                    plate("rules", "step5", null),
                    plate("rules", "footer", null))))
            .part(new Part.Steps(P + "battery_controller.tick", List.of(
                    new Part.Instruction(P + "battery_controller.tick.inputs", "create_stats:capacitor_bank"),
                    new Part.Instruction(P + "battery_controller.tick.outputs", "create_stats:induction_smelter"),
                    new Part.Instruction(P + "battery_controller.tick.band", null),
                    new Part.Instruction(P + "battery_controller.tick.refill", "create_stats:kinetic_dynamo"),
                    new Part.Instruction(P + "battery_controller.tick.plan", null),
                    new Part.Instruction(P + "battery_controller.tick.commit", null),
                    new Part.Instruction(P + "battery_controller.tick.capacitors", "create_stats:starter_capacitor"),
                    new Part.Instruction(P + "battery_controller.tick.banks", "create_stats:capacitor_bank"))))
            .part(new Part.Note(Part.NoteKind.NOTE, P + "battery_controller.note.refill"))
            .build();

    // ------- the portable power interface -------------------------------------------------------

    /** The ceiling the ladder below is read against: the configured portable maximum rate. */
    private static int ceiling() {
        // Re-reads the configured portable maximum on every call. Every PortableFeLadder call on
        // the sheet goes through it, so the range, the step count, the placed rate and the status
        // words always use one ceiling.
        return Configs.portableMaxRate();
    }

    /**
     * The rate range runs from feAt(0, ceiling) to feAt(maxDial, ceiling), the two ends of the
     * dial. The step count is maxDial + 1 because positions run from 0 through maxDial inclusive,
     * so a maxDial of 7 gives 8 steps. The placed rating and the charging and drawing words all
     * use the default dial, so they always quote one rate. The comparator rating asks
     * comparatorLevel for the argument pairs (0, 1), (1, 1) and (0, 0) and shows the three
     * results. The two locked words share one explanation key.
     */
    public static final Sheet PORTABLE_INTERFACE = Sheet.of("portable_power_interface", Section.POWER)
            .group(STORE)
            .title("block.create_stats.portable_power_interface")
            .covers("create_stats:portable_power_interface")
            .hook(P + "portable_power_interface.hook")

            .part(new Part.Figure("portable_power_interface", "create_stats.book.part.parts_and_faces",
                    P + "portable_power_interface.caption"))
                        .part(new Part.Ratings(List.of(
                    new Part.Rating(P + "portable_power_interface.rating.rate", P + "value.range",
                            () -> new Object[] {
                                FeRates.perTick(PortableFeLadder.feAt(0, ceiling())),
                                FeRates.perTick(PortableFeLadder.feAt(
                                        PortableFeLadder.maxDial(ceiling()), ceiling())) }),
                    new Part.Rating(P + "portable_power_interface.rating.steps", P + "portable_power_interface.value.steps",
                            () -> new Object[] { PortableFeLadder.maxDial(ceiling()) + 1 }),
                    new Part.Rating(P + "portable_power_interface.rating.placed", P + "portable_power_interface.value.placed",
                            () -> new Object[] {
                                FeRates.perTick(PortableFeLadder.feAt(
                                        PortableFeLadder.defaultDial(ceiling()), ceiling())),
                                Configs.portableFloorPct() }),
                    new Part.Rating(P + "portable_power_interface.rating.resumes", P + "portable_power_interface.value.resumes",
                            () -> new Object[] { 5 }),
                    new Part.Rating(P + "rating.comparator", P + "portable_power_interface.value.comparator",
                            () -> new Object[] {
                                    TrainBankLedger.comparatorLevel(0L, 1L),
                                    TrainBankLedger.comparatorLevel(1L, 1L),
                                    TrainBankLedger.comparatorLevel(0L, 0L) }))))
            .part(new Part.Application(List.of(
                    new Part.Link("create_stats:capacitor_bank", P + "chain.bank", false),
                    new Part.Link("create_stats:surface_cable", P + "chain.cable", false),
                    new Part.Link("create_stats:portable_power_interface", P + "chain.station", true),
                    new Part.Link("create_stats:portable_power_interface", P + "chain.train", false),
                    new Part.Link("create_stats:capacitor_bank", P + "chain.aboard", false)),
                    P + "portable_power_interface.application"))
            .part(new Part.SeeAlso(List.of("capacitor_bank", "fe_battery_controller", "power_meter")))
            .part(new Part.Break(P + "kind.controls_and_status"))
            .part(new Part.Controls("portable_power_interface", P + "part.part_designations", List.of(
                    new Part.Control("head", P + "portable_power_interface.control.head",
                            P + "portable_power_interface.function.head", null, null),
                    new Part.Control("floor", P + "portable_power_interface.control.floor",
                            P + "portable_power_interface.function.floor", P + "keys.hold_right_click", null),
                    new Part.Control("dial", P + "portable_power_interface.control.dial",
                            P + "portable_power_interface.function.dial", P + "keys.hold_right_click", null),
                    new Part.Control("body", P + "portable_power_interface.control.body",
                            P + "portable_power_interface.function.body", null, null),
                    new Part.Control("train", P + "portable_power_interface.control.train",
                            P + "portable_power_interface.function.train", null, null))))
            .part(new Part.World(List.of(
                    new Part.Gesture(P + "gesture.redstone",
                            P + "portable_power_interface.gesture.redstone"),
                    new Part.Gesture(P + "gesture.comparator",
                            P + "portable_power_interface.gesture.comparator"),
                    new Part.Gesture(P + "gesture.schedule",
                            P + "portable_power_interface.gesture.schedule"),
                    new Part.Gesture(P + "gesture.goggles",
                            P + "portable_power_interface.gesture.goggles"))))
            .part(new Part.Status(List.of(
                    new Part.Word(Mark.RUNNING, G + "portable_power_interface.charging",
                            () -> new Object[] { FeRates.perTick(PortableFeLadder.feAt(
                                    PortableFeLadder.defaultDial(ceiling()), ceiling())) },
                            P + "portable_power_interface.status.charging",
                            null),
                    new Part.Word(Mark.RUNNING, G + "portable_power_interface.drawing",
                            () -> new Object[] { FeRates.perTick(PortableFeLadder.feAt(
                                    PortableFeLadder.defaultDial(ceiling()), ceiling())) },
                            P + "portable_power_interface.status.drawing",
                            null),
                    new Part.Word(Mark.RUNNING, G + "portable_power_interface.full",
                            P + "portable_power_interface.status.full",
                            null),
                    new Part.Word(Mark.CAUTION, G + "portable_power_interface.waiting_supply",
                            P + "portable_power_interface.status.waiting_supply",
                            Symptom.NO_SUPPLY),
                    new Part.Word(Mark.CAUTION, G + "portable_power_interface.waiting_circuit",
                            P + "portable_power_interface.status.waiting_circuit",
                            Symptom.READS_ZERO),
                    new Part.Word(Mark.IDLE, G + "portable_power_interface.nothing_docked",
                            P + "portable_power_interface.status.nothing_docked",
                            Symptom.WILL_NOT_START),
                    new Part.Word(Mark.CAUTION, G + "portable_power_interface.floor_station",
                            () -> new Object[] { Configs.portableFloorPct() },
                            P + "portable_power_interface.status.floor_station",
                            Symptom.RUNS_THEN_STOPS),
                    new Part.Word(Mark.CAUTION, G + "portable_power_interface.floor_train",
                            () -> new Object[] { Configs.portableFloorPct() },
                            P + "portable_power_interface.status.floor_train",
                            Symptom.RUNS_THEN_STOPS),
                    new Part.Word(Mark.IDLE, G + "portable_power_interface.empty",
                            P + "portable_power_interface.status.empty",
                            Symptom.RUNS_THEN_STOPS),
                    new Part.Word(Mark.CAUTION, G + "portable_power_interface.station_held",
                            P + "portable_power_interface.status.station_held",
                            Symptom.SHED_OR_OFF),
                    new Part.Word(Mark.CAUTION, G + "portable_power_interface.shed",
                            P + "portable_power_interface.status.shed",
                            Symptom.SHED_OR_OFF),
                    new Part.Word(Mark.IDLE, G + "portable_power_interface.off",
                            P + "portable_power_interface.status.off",
                            Symptom.SHED_OR_OFF),
                    new Part.Word(Mark.CAUTION, G + "portable_power_interface.locked_draw",
                            P + "portable_power_interface.status.locked",
                            Symptom.WILL_NOT_START),
                    new Part.Word(Mark.CAUTION, G + "portable_power_interface.locked_charge",
                            P + "portable_power_interface.status.locked",
                            Symptom.WILL_NOT_START),
                    new Part.Word(Mark.FAULT, G + "portable_power_interface.no_storage",
                            P + "portable_power_interface.status.no_storage",
                            Symptom.WILL_NOT_START),
                    new Part.Word(Mark.FAULT, G + "portable_power_interface.wrong_charge",
                            P + "portable_power_interface.status.wrong_charge",
                            Symptom.WILL_NOT_START),
                    new Part.Word(Mark.FAULT, G + "portable_power_interface.wrong_draw",
                            P + "portable_power_interface.status.wrong_draw",
                            Symptom.WILL_NOT_START))))
            .part(new Part.Faults(Symptom.READS_ZERO, P + "portable_power_interface.fault.symptom",
                    List.of(
                            new Part.Step(P + "portable_power_interface.fault.not_docked",
                                    P + "portable_power_interface.fault.not_paired",
                                    P + "portable_power_interface.fault.not_paired.note"),
                            new Part.Step(P + "portable_power_interface.fault.paused",
                                    P + "portable_power_interface.fault.held",
                                    P + "portable_power_interface.fault.held.note")),
                    P + "fault.status_word",
                    P + "portable_power_interface.fault.status_word.note",
                    false))
            .part(new Part.Steps(P + "portable_power_interface.steps", List.of(
                    new Part.Instruction(P + "portable_power_interface.step.on_train",
                            "create_stats:portable_power_interface"),
                    new Part.Instruction(P + "portable_power_interface.step.at_station",
                            "create_stats:portable_power_interface"),
                    new Part.Instruction(P + "portable_power_interface.step.wire",
                            "create_stats:surface_cable"),
                    new Part.Instruction(P + "portable_power_interface.step.dial",
                            null),
                    new Part.Instruction(P + "portable_power_interface.step.schedule",
                            "create:schedule"))))
            .build();

    /** Every power-storage sheet. */
    public static List<Sheet> all() {
        // Builds a mutable list first, then freezes it, so the order sheets are added here is the
        // order callers receive.
        List<Sheet> out = new ArrayList<>();
        // The order is starter capacitor, bank, controller, then portable interface. Callers that
        // walk the list see the sheets in this sequence.
        out.add(STARTER_CAPACITOR);
        out.add(CAPACITOR_BANK);
        out.add(BATTERY_CONTROLLER);
        out.add(PORTABLE_INTERFACE);
        // List.copyOf returns an unmodifiable list, so callers cannot add or remove sheets. It
        // also throws NullPointerException on a null element, which happens if this method runs
        // before the four constants above have been initialised.
        return List.copyOf(out);
    }
}
