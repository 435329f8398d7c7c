/*
 * Defines the power meter's book sheet and puts the power section together in chapter order. Two
 * helpers build argument text from MeterHistory.CADENCE, so the sheet follows the meter's real
 * cadences rather than fixed numbers. The sheet's suppliers call these helpers only when their
 * arguments are read, not when the class is loaded. The all() method adds this sheet after the
 * sheets from the other section classes.
 */
package com.alsator.book.content;

import com.alsator.gui.meter.MeterHistory;

import java.util.ArrayList;
import java.util.List;

public final class PowerSheets {

    /** The minutes a full trace of 300 samples spans at each cadence, read from the meter's history. */
    static String spanMinutes() {
        // Each cadence in seconds gives 300 * seconds / 1200, which is passed to Num.of. For
        // example, a cadence of 4 gives 1200 / 1200 = 1.0.
        List<String> minutes = new ArrayList<>();
        for (int seconds : MeterHistory.CADENCE) {
            minutes.add(Num.of(300.0 * seconds / 1200.0));
        }
        // The values keep the order of CADENCE and are joined by a comma and a space.
        return String.join(", ", minutes);
    }

    /** The number keys that pick a span, one per cadence. */
    static String rangeKeys() {
        List<String> keys = new ArrayList<>();
        // There is one key per cadence, counted from 1. If CADENCE had three entries, this would
        // give "1, 2, 3".
        for (int index = 0; index < MeterHistory.CADENCE.length; index++) {
            keys.add(String.valueOf(index + 1));
        }
        return String.join(", ", keys);
    }

    /**
     * The private constructor stops instances from being made; the class only holds static sheets
     * and helpers.
     */
    private PowerSheets() {}

    /**
     * The parts are supplied in the order listed below. The lambdas in Rating, Control and Word
     * defer calls such as spanMinutes() and rangeKeys() until their arguments are asked for. The
     * 300 in the trace rating is the same sample count that spanMinutes assumes. In the
     * Application chain only the meter's link is marked as the subject. The Status words point at
     * symptoms, and READS_ZERO, which three of those words point at, is the symptom the Faults
     * part covers with a single check. The Controls and Figure parts both use the "power_meter"
     * specimen.
     */
    public static final Sheet POWER_METER = Sheet.of("power_meter", Section.POWER)
            .group("create_stats.book.group.control").title("block.create_stats.power_meter")
            .covers("create_stats:power_meter")
            .hook("create_stats.book.power_meter.hook")
            .part(new Part.Figure("power_meter", "create_stats.book.part.terminal_designations",
                    "create_stats.book.caption.example_readings"))
            .part(new Part.Ratings(List.of(
                    new Part.Rating("create_stats.book.power_meter.rating.trace",
                            "create_stats.book.value.samples_a_span", () -> new Object[] { 300 }),
                    new Part.Rating("create_stats.book.power_meter.rating.spans",
                            "create_stats.book.value.minutes", () -> new Object[] { spanMinutes() }),
                    new Part.Rating("create_stats.book.power_meter.rating.reset",
                            "create_stats.book.value.hold_or_sneak", () -> new Object[] { Num.of(1.0) }),
                    new Part.Rating("create_stats.book.power_meter.rating.comparator",
                            "create_stats.book.value.range", () -> new Object[] { 0, 15 }),
                    new Part.Rating("create_stats.book.power_meter.rating.updates",
                            "create_stats.book.value.per_second_flowing", () -> new Object[] { Num.of(2.0) }))))
            .part(new Part.Application(List.of(
                    new Part.Link("create_stats:kinetic_dynamo", "create_stats.book.chain.supply", false),
                    new Part.Link("create_stats:surface_cable", "create_stats.book.chain.cable", false),
                    new Part.Link("create_stats:power_meter", "create_stats.book.chain.meter", true),
                    new Part.Link("create_stats:surface_cable", "create_stats.book.chain.cable", false),
                    new Part.Link("create_stats:induction_smelter", "create_stats.book.chain.load", false)),
                    "create_stats.book.power_meter.application"))
            .part(new Part.SeeAlso(List.of("power_limiter", "main_breaker")))
            .part(new Part.Break("create_stats.book.kind.controls_and_status"))
            .part(new Part.Controls("power_meter", List.of(
                    new Part.Control("terminal", "create_stats.book.power_meter.control.terminal",
                            "create_stats.book.power_meter.function.terminal", null, null),
                    new Part.Control("keys", "create_stats.book.power_meter.control.keys",
                            "create_stats.book.power_meter.function.keys", "create_stats.book.keys.number_keys",
                            () -> new Object[] { rangeKeys() }),
                    new Part.Control("peak", "gui.create_stats.power_meter.tip.peak",
                            "gui.create_stats.power_meter.tip.peak.body", null, null),
                    new Part.Control("stud", "create_stats.book.power_meter.control.stud",
                            "gui.create_stats.power_meter.tip.stud.body", "create_stats.book.keys.hold_seconds",
                            () -> new Object[] { Num.of(1.0) }),
                    new Part.Control("carried", "gui.create_stats.power_meter.tip.carried",
                            "gui.create_stats.power_meter.tip.carried.body", null, null),
                    new Part.Control("rate", "create_stats.book.power_meter.control.rate",
                            "gui.create_stats.power_meter.tip.rate.body", null, null),
                    new Part.Control("gland", "create_stats.book.power_meter.control.gland",
                            "create_stats.book.power_meter.function.gland", null, null),
                    new Part.Control("trace", "create_stats.book.power_meter.control.trace",
                            "create_stats.book.power_meter.function.trace", null, null),
                    new Part.Control("comparator", "create_stats.book.power_meter.control.comparator",
                            "gui.create_stats.power_meter.tip.comparator.body", null, null),
                    new Part.Control("load", "gui.create_stats.power_meter.tip.load",
                            "gui.create_stats.power_meter.tip.load.body", null, null))))
            .part(new Part.Status(List.of(
                    new Part.Word(Mark.RUNNING, "gui.create_stats.power_meter.state.flowing",
                            "create_stats.book.power_meter.status.flowing", null),
                    new Part.Word(Mark.IDLE, "gui.create_stats.power_meter.state.idle",
                            "create_stats.book.power_meter.status.idle", Symptom.READS_ZERO),
                    new Part.Word(Mark.CAUTION, "gui.create_stats.power_meter.state.backed_up",
                            "create_stats.book.power_meter.status.backed_up", Symptom.RUNS_THEN_STOPS),
                    new Part.Word(Mark.FAULT, "gui.create_stats.power_meter.state.no_supply",
                            "create_stats.book.power_meter.status.no_supply", Symptom.NO_SUPPLY),
                    new Part.Word(Mark.FAULT, "gui.create_stats.power_meter.state.no_load",
                            "create_stats.book.power_meter.status.no_load", Symptom.READS_ZERO),
                    new Part.Word(Mark.FAULT, "gui.create_stats.power_meter.state.looped",
                            "create_stats.book.power_meter.status.looped", Symptom.READS_ZERO))))
            .part(new Part.Faults(Symptom.READS_ZERO, "create_stats.book.power_meter.fault.symptom", List.of(
                    new Part.Step("create_stats.book.power_meter.fault.buffer_full",
                            "create_stats.book.power_meter.fault.finished",
                            "create_stats.book.power_meter.fault.finished.note")),
                    "create_stats.book.power_meter.fault.status_word", "create_stats.book.power_meter.fault.status_word.note",
                    false))
            .build();

    /** Every sheet of the power section, in chapter order. */
    public static List<Sheet> all() {
        // The ArrayList is seeded from GenerateSheets, so the generation sheets come first.
        List<Sheet> out = new ArrayList<>(GenerateSheets.all());
        out.addAll(StoreSheets.all());
        // The carry sheets are split into two runs, with the wire sheets placed between them.
        out.addAll(CarrySheets.before());
        out.addAll(WireSheets.all());
        out.addAll(CarrySheets.after());
        out.addAll(ControlSheets.all());
        // The power meter sheet is always the last in the section.
        out.add(POWER_METER);
        // The result is an unmodifiable copy, so callers cannot reorder or extend the section.
        return List.copyOf(out);
    }

}
