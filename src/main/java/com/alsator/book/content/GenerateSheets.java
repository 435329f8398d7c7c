/*
 * Builds three guide sheets for the power generators: the dynamo family, the biofuel burner and
 * the solar panels. Each is a static constant chained through Sheet's builder and finished with
 * build(). Figures that change with tier, grade or time of day come from small lambdas that return
 * Object arrays. The helper methods below therefore run whenever those suppliers are invoked, not
 * once when the class loads. Shared helpers turn tier and grade data into whole FE figures and
 * two-decimal multipliers, and all() hands the three finished sheets out in a fixed order.
 */
package com.alsator.book.content;

import com.alsator.blockentity.BiofuelBurnerBE;
import com.alsator.power.BiofuelGrade;
import com.alsator.power.BiofuelValue;
import com.alsator.power.DynamoTier;
import com.alsator.power.FeRates;
import com.alsator.power.SolarCurve;
import com.alsator.power.SolarTier;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Guide sheets for the generators: dynamos, the biofuel burner and the solar panels.
 */
public final class GenerateSheets {

    /**
     * Group key given to all three sheets, so they are grouped together.
     */
    private static final String GENERATE = "create_stats.book.group.generate";
    /**
     * Prefix for nearly every book key here. The burner's title and its not_bio status word are
     * the exceptions, and their keys are written out in full instead.
     */
    private static final String P = "create_stats.book.";

    /** Goggle keys shared by the sheets' status boxes. */
    static final String OUTPUT = "create_stats.book.goggle.output";
    static final String IDLE = "create_stats.book.goggle.idle";

    /**
     * Holds only static sheets and helpers, so it is never instantiated.
     */
    private GenerateSheets() {}

    /** The steady output at 256 RPM, whole FE a tick. */
    static int dynamoOutput(DynamoTier tier) {
        // Scales the tier's FE per RPM to 256 RPM and rounds to the nearest whole FE; Math.round
        // yields a long, which is narrowed to int. For instance, a rate of 0.3 gives 76.8, shown
        // as 77. The same 256 also appears in the dynamo grades note argument and in dynamoRow's
        // stress column, so a change of speed must be made in all three places.
        return (int) Math.round(tier.fePerRpm() * 256.0);
    }

    /**
     * The dynamo sheet. Its rows run from open frame through standard to industrial. The status
     * words and the solar curve's flat reference line all quote the STANDARD tier's output. The
     * buffer and hand-out rate call Configs inside their suppliers, so they are read each time a
     * supplier is invoked, not when the sheet is built. The 192 RPM smoke figure goes through
     * Num.of and shows as "192". The Break part separates the reference parts above it from the
     * controls, status and fault parts that follow.
     */
    public static final Sheet DYNAMOS = Sheet.of("kinetic_dynamo", Section.POWER)
            .group(GENERATE)
            .title(P + "dynamos.title")
            .covers(
                    "create_stats:kinetic_dynamo",
                    "create_stats:open_frame_dynamo",
                    "create_stats:industrial_alternator")
            .hook(P + "dynamos.hook")
            .part(new Part.Figure("kinetic_dynamo", P + "part.parts_and_faces", P + "dynamos.caption"))
            .part(new Part.Grades(
                    P + "part.grades",
                    P + "dynamos.grades.note",
                    () -> new Object[] {256},
                    List.of(
                            new Part.Cell(P + "column.output", null),
                            new Part.Cell(P + "column.stress", null),
                            new Part.Cell(P + "column.fe_per_su", null)),
                    List.of(
                            dynamoRow("create_stats:open_frame_dynamo", DynamoTier.OPEN_FRAME),
                            dynamoRow("create_stats:kinetic_dynamo", DynamoTier.STANDARD),
                            dynamoRow("create_stats:industrial_alternator", DynamoTier.INDUSTRIAL))))
            .part(new Part.Ratings(List.of(
                    new Part.Rating(P + "rating.buffer", P + "value.figure",
                            () -> new Object[] {FeRates.amount(Configs.dynamoBuffer())}),
                    new Part.Rating(P + "rating.hands_out", P + "value.every_face_together",
                            () -> new Object[] {FeRates.perTick(Configs.dynamoTransferRate())}),
                    new Part.Rating(P + "dynamos.rating.smoke", P + "value.rpm",
                            () -> new Object[] {Num.of(192.0)}))))
            .part(new Part.Application(List.of(
                    new Part.Link("create:shaft", P + "chain.shaft", false),
                    new Part.Link("create_stats:kinetic_dynamo", P + "chain.dynamo", true),
                    new Part.Link("create_stats:surface_cable", P + "chain.cable", false),
                    new Part.Link("create_stats:induction_smelter", P + "chain.load", false)),
                    P + "dynamos.application"))
            .part(new Part.SeeAlso(List.of("biofuel_burner", "solar_panel", "power_meter")))

            .part(new Part.Break(P + "kind.controls_and_status"))
            .part(new Part.Controls("kinetic_dynamo", P + "part.part_designations", List.of(
                    new Part.Control("shaft", P + "dynamos.control.shaft", P + "dynamos.function.shaft", null, null),
                    new Part.Control("fan", P + "dynamos.control.fan", P + "dynamos.function.fan", null, null),
                    new Part.Control("terminal", P + "dynamos.control.terminal", P + "dynamos.function.terminal",
                            null, null),
                    new Part.Control("casing", P + "dynamos.control.casing", P + "dynamos.function.casing",
                            null, null))))
            .part(new Part.World(List.of(
                    new Part.Gesture(P + "gesture.wrench_sneak", P + "gesture.picks_it_up"),
                    new Part.Gesture(P + "gesture.goggles", P + "dynamos.gesture.goggles"))))
            .part(new Part.Status(List.of(
                    new Part.Word(Mark.RUNNING, OUTPUT,
                            () -> new Object[] {dynamoOutput(DynamoTier.STANDARD)}, P + "dynamos.status.output",
                            null),
                    new Part.Word(Mark.IDLE, IDLE, P + "dynamos.status.idle", Symptom.READS_ZERO),
                    new Part.Word(Mark.CAUTION, P + "goggle.kinetic_dynamo.capable",
                            () -> new Object[] {dynamoOutput(DynamoTier.STANDARD)}, P + "dynamos.status.capable",
                            Symptom.WRONG_NUMBER))))
            .part(new Part.Faults(
                    Symptom.READS_ZERO, P + "fault.reads_idle",
                    List.of(new Part.Step(
                            P + "dynamos.fault.fan_still", P + "dynamos.fault.no_rotation",
                            P + "dynamos.fault.no_rotation.note")),
                    P + "fault.nothing_draws", P + "dynamos.fault.nothing_draws.note", true))
            .part(new Part.Figure("dynamo_grades", P + "dynamos.portrait", P + "dynamos.portrait.caption"))
            .part(new Part.Note(Part.NoteKind.CAUTION, P + "dynamos.caution"))
            .build();

    /**
     * Builds one dynamo table row under the output, stress and FE-per-SU columns, all at 256 RPM.
     * The output cell reuses dynamoOutput. Stress is stressPerRpm times 256, rounded and grouped
     * with commas, so 16 SU per RPM reads "4,096". The ratio is the tier's own fePerStress to four
     * decimals. It is taken straight from the tier, not divided from the two rounded cells beside
     * it, so the three may not agree to the last digit.
     */
    private static Part.Grade dynamoRow(String id, DynamoTier tier) {
        return new Part.Grade(
                id,
                null,
                List.of(
                        new Part.Cell(P + "value.figure",
                                () -> new Object[] {FeRates.perTick(dynamoOutput(tier))}),
                        new Part.Cell(P + "value.su",
                                () -> new Object[] {String.format(Locale.ROOT, "%,d", Math.round(tier.stressPerRpm() * 256.0))}),
                        new Part.Cell(P + "value.figure",
                                () -> new Object[] {String.format(Locale.ROOT, "%.4f", tier.fePerStress())})));
    }

    /**
     * The biofuel burner sheet. Unlike the dynamo sheet, its output, buffer, hand-out rate, mouth
     * size and comparator range are literals, not config reads. The 180 FE a tick appears three
     * times (the rating, the running output status and the fuels table note), and those must be
     * changed together. The burning status shows BiofuelBurnerBE.clock of a log's burn ticks. The
     * fuels table comes after the fault part, takes its rows from fuelRows, and passes nine to the
     * pressing column's header.
     */
    public static final Sheet BIOFUEL_BURNER = Sheet.of("biofuel_burner", Section.POWER)
            .group(GENERATE)
            .title("block.create_stats.biofuel_burner")
            .covers("create_stats:biofuel_burner", "create_stats:compacted_biofuel")
            .hook(P + "biofuel_burner.hook")
            .part(new Part.Figure("biofuel_burner", P + "part.parts_and_faces",
                    P + "biofuel_burner.caption"))
            .part(new Part.Ratings(List.of(
                    new Part.Rating(P + "rating.output_burning", P + "value.figure",
                            () -> new Object[] {FeRates.perTick(180)}),
                    new Part.Rating(P + "rating.buffer", P + "value.figure",
                            () -> new Object[] {FeRates.amount(16000)}),
                    new Part.Rating(P + "rating.hands_out", P + "value.every_face_together",
                            () -> new Object[] {FeRates.perTick(1024)}),
                    new Part.Rating(P + "biofuel_burner.rating.mouth", P + "biofuel_burner.value.mouth",
                            () -> new Object[] {64}),
                    new Part.Rating(P + "rating.comparator", P + "value.range",
                            () -> new Object[] {0, 15}))))
            .part(new Part.Application(List.of(
                    new Part.Link("minecraft:hopper", P + "chain.feed", false),
                    new Part.Link("create_stats:biofuel_burner", P + "chain.burner", true),
                    new Part.Link("create_stats:surface_cable", P + "chain.cable", false),
                    new Part.Link("create_stats:induction_smelter", P + "chain.load", false)),
                    P + "biofuel_burner.application"))
            .part(new Part.SeeAlso(List.of("kinetic_dynamo", "solar_panel", "power_meter")))

            .part(new Part.Break(P + "kind.controls_and_status"))
            .part(new Part.Controls("biofuel_burner", P + "part.part_designations", List.of(
                    new Part.Control("door", P + "biofuel_burner.control.door", P + "biofuel_burner.function.door",
                            null, null),
                    new Part.Control("mouth", P + "biofuel_burner.control.mouth", P + "biofuel_burner.function.mouth",
                            P + "keys.right_click", null),
                    new Part.Control("flank", P + "biofuel_burner.control.flank", P + "biofuel_burner.function.flank",
                            null, null),
                    new Part.Control("studs", P + "biofuel_burner.control.studs", P + "biofuel_burner.function.studs",
                            null, null))))
            .part(new Part.World(List.of(
                    new Part.Gesture(P + "biofuel_burner.gesture.empty_hand", P + "biofuel_burner.gesture.takes_back"),
                    new Part.Gesture(P + "biofuel_burner.gesture.feeder", P + "biofuel_burner.gesture.fed"),
                    new Part.Gesture(P + "gesture.comparator", P + "biofuel_burner.gesture.reads_mouth"),
                    new Part.Gesture(P + "gesture.breaking", P + "biofuel_burner.gesture.drops"))))
            .part(new Part.Status(List.of(
                    new Part.Word(Mark.RUNNING, P + "biofuel_burner.lamp.window", P + "biofuel_burner.status.window",
                            null),
                    new Part.Word(Mark.RUNNING, OUTPUT,
                            () -> new Object[] {180}, P + "biofuel_burner.status.output", null),
                    new Part.Word(Mark.RUNNING, P + "goggle.biofuel_burner.burning",
                            () -> new Object[] {BiofuelBurnerBE.clock(BiofuelGrade.LOG.burnTicks())},
                            P + "biofuel_burner.status.burning", null),
                    new Part.Word(Mark.RUNNING, P + "goggle.biofuel_burner.auto_fed",
                            P + "biofuel_burner.status.auto_fed", null),
                    new Part.Word(Mark.IDLE, P + "goggle.biofuel_burner.holding",
                            P + "biofuel_burner.status.holding", Symptom.RUNS_THEN_STOPS),
                    new Part.Word(Mark.IDLE, P + "goggle.biofuel_burner.ready",
                            P + "biofuel_burner.status.ready", Symptom.WILL_NOT_START),
                    new Part.Word(Mark.FAULT, P + "goggle.biofuel_burner.out_of_fuel",
                            P + "biofuel_burner.status.out_of_fuel", Symptom.RUNS_THEN_STOPS),
                    new Part.Word(Mark.FAULT, "message.create_stats.biofuel_burner.not_bio",
                            P + "biofuel_burner.status.not_bio", Symptom.WILL_NOT_START))))
            .part(new Part.Faults(
                    Symptom.READS_ZERO, P + "biofuel_burner.fault.symptom",
                    List.of(new Part.Step(
                            P + "biofuel_burner.fault.mouth_empty",
                            P + "biofuel_burner.fault.nothing_to_burn",
                            P + "biofuel_burner.fault.nothing_to_burn.note")),
                    P + "fault.nothing_draws", P + "biofuel_burner.fault.nothing_draws.note", true))
            .part(new Part.Grades(
                    P + "biofuel_burner.fuels",
                    P + "biofuel_burner.fuels.note",
                    () -> new Object[] {FeRates.perTick(180)},
                    List.of(
                            new Part.Cell(P + "column.burns", null),
                            new Part.Cell(P + "column.fe_each", null),
                            new Part.Cell(P + "column.nine_press",
                                    () -> new Object[] {9})),
                    fuelRows()))
            .part(new Part.Note(Part.NoteKind.NOTE, P + "biofuel_burner.note"))
            .build();

    /** Every fuel with its own burn duration. */
    private static List<Part.Grade> fuelRows() {
        // Builds a fresh mutable list on every call. Rows appear in the order they are added, not
        // sorted by any grade value.
        List<Part.Grade> rows = new ArrayList<>();
        rows.add(fuel("minecraft:short_grass", "green", BiofuelGrade.GREEN));
        rows.add(fuel("minecraft:sugar_cane", "fibre", BiofuelGrade.FIBRE));
        rows.add(fuel("minecraft:wheat", "crop", BiofuelGrade.CROP));
        rows.add(fuel("minecraft:oak_planks", "plank", BiofuelGrade.PLANK));
        rows.add(fuel("minecraft:melon", "packed", BiofuelGrade.PACKED));
        // The compacted biofuel row passes no band, so its band key is left null.
        rows.add(fuel("create_stats:compacted_biofuel", null, BiofuelGrade.PRESSED));
        rows.add(fuel("minecraft:dried_kelp_block", "dense", BiofuelGrade.DENSE));
        rows.add(fuel("minecraft:oak_log", "log", BiofuelGrade.LOG));
        rows.add(fuel("minecraft:hay_block", "bale", BiofuelGrade.BALE));
        return rows;
    }

    /**
     * Builds one fuel row: the burn duration, the total FE over that burn, and what pressing
     * yields. A null band leaves the row's band key null; any other band picks the key ending in
     * that name, so "log" gives the ...band.log key. Both FE figures come from the grade's burn
     * ticks through BiofuelValue. The total is narrowed to int by the cast before FeRates.amount
     * formats it.
     */
    private static Part.Grade fuel(String id, String band, BiofuelGrade grade) {
        // The pressing key is chosen once per row. It is the none key when the grade doesn't
        // compact, the singular brick key for exactly one brick, and the plural key for any other
        // count; a grade that presses into 3 bricks uses the bricks key with argument 3. The
        // cell's supplier must match this choice, giving one argument to the brick keys and none
        // to the none key.
        final String pressKey = !grade.compacts()
                ? P + "biofuel_burner.press.none"
                : grade.pressedBricks() == 1
                        ? P + "biofuel_burner.press.brick"
                        : P + "biofuel_burner.press.bricks";
        return new Part.Grade(
                id,
                band == null ? null : P + "biofuel_burner.band." + band,
                List.of(
                        new Part.Cell(P + "value.figure",
                                () -> new Object[] {BiofuelValue.duration(grade.burnTicks())}),
                        new Part.Cell(P + "value.figure",
                                () -> new Object[] {FeRates.amount((int) BiofuelValue.totalFe(grade.burnTicks()))}),
                        new Part.Cell(pressKey,
                                () -> grade.compacts()
                                        ? new Object[] {grade.pressedBricks()}
                                        : new Object[0]))); // the "none" key takes no argument
    }

    // ---------------------------------------------------------------------------------------
    // Solar
    // ---------------------------------------------------------------------------------------

    /** One panel alone under a clear noon sky. */
    static int panelAlone(SolarTier tier) {
        // Gives one panel's output with an array size of 1, at NOON under a clear sky, passing the
        // same trailing 15 that roof, roofAt and the running status word pass.
        return SolarCurve.fePerTick(tier.peakFePerTick(), 1, NOON, SolarCurve.Sky.CLEAR, 15);
    }

    /** A nine-panel roof of the given tier under a clear noon sky, in total. */
    static int roof(SolarTier tier) {
        // The call is told the array holds 9 panels, and its result is then multiplied by 9.
        // fePerTick's figure is thus treated as one panel's share, and the roof total is nine of
        // them: if each panel gave 12 FE a tick in that array, the roof reads 108. Changing the
        // panel count means touching both nines, roofAt and the roof column header's argument.
        return SolarCurve.fePerTick(tier.peakFePerTick(), 9, NOON,
                SolarCurve.Sky.CLEAR, 15) * 9;
    }

    static final int EXAMPLE_SKY_LIGHT = 12;

    /** Noon, in day ticks. */
    static final long NOON = 6000L;

    /** Mean sun factor over a full 24000-tick day, as a percentage of noon. */
    static int dayAveragePercent() {
        // Samples the sun factor at each of the 24000 ticks and averages them, then rounds the
        // mean times 100 to a whole percent. A day where half the ticks give 1.0 and the rest give
        // 0 comes out at 50. All 24000 ticks are looped every time the average rating's supplier
        // is invoked.
        double sum = 0;
        for (int t = 0; t < 24000; t++) {
            sum += SolarCurve.sunFactor(t);
        }
        return (int) Math.round(100.0 * sum / 24000.0);
    }

    /** A multiplier with two decimals, independent of locale. */
    private static String factor(double multiplier) {
        // Locale.ROOT keeps the decimal point a dot whatever the locale, so 1.5 becomes "1.50" and
        // 0.333 becomes "0.33".
        return String.format(Locale.ROOT, "%.2f", multiplier);
    }

    /**
     * The solar sheet, with the reinforced panel as its icon. The grades table gives its note a
     * null supplier but passes 9 to the roof column header, matching roof's nine panels. The
     * bonus_most rating quotes a literal 1.5 beside SolarCurve.ARRAY_CAP_PANELS rather than
     * computing it, and the shaded status word's 80 is also a literal. The running output status
     * passes a nine-panel array but does not multiply by 9, so it shows one panel's share, while
     * the curve plots whole-roof totals from roofAt.
     */
    public static final Sheet SOLAR_PANELS = Sheet.of("solar_panel", Section.POWER)
            .group(GENERATE)
            .title(P + "solar.title")
            .covers("create_stats:solar_panel", "create_stats:reinforced_solar_panel",
                    "create_stats:photovoltaic_array")
            .icon("create_stats:reinforced_solar_panel")
            .hook(P + "solar.hook")
            .part(new Part.Figure("solar_panel", P + "part.parts_and_faces", P + "solar.caption"))
            .part(new Part.Grades(
                    P + "part.grades",
                    P + "solar.grades.note",
                    null,
                    List.of(
                            new Part.Cell(P + "column.scale", null),
                            new Part.Cell(P + "column.alone", null),
                            new Part.Cell(P + "column.roof_of",
                                    () -> new Object[] {9})),
                    List.of(
                            solarRow("create_stats:solar_panel", SolarTier.BASIC),
                            solarRow("create_stats:reinforced_solar_panel", SolarTier.REINFORCED),
                            solarRow("create_stats:photovoltaic_array", SolarTier.PHOTOVOLTAIC))))
            .part(new Part.Ratings(List.of(
                    new Part.Rating(P + "solar.rating.bonus", P + "solar.value.bonus",
                            () -> new Object[] {factor(SolarCurve.arrayMultiplier(9)), 9}),
                    new Part.Rating(P + "solar.rating.bonus_most", P + "solar.value.bonus",
                            () -> new Object[] {factor(1.5), SolarCurve.ARRAY_CAP_PANELS}),
                    new Part.Rating(P + "solar.rating.daylight", P + "solar.value.daylight",
                            () -> new Object[] {Num.of(10.0), Num.of(20.0)}),
                    new Part.Rating(P + "solar.rating.average", P + "solar.value.of_noon",
                            () -> new Object[] {dayAveragePercent()}),
                    new Part.Rating(P + "solar.rating.rain", P + "value.times",
                            () -> new Object[] {factor(SolarCurve.Sky.RAIN.factor())}),
                    new Part.Rating(P + "solar.rating.thunder", P + "value.times",
                            () -> new Object[] {factor(SolarCurve.Sky.THUNDER.factor())}),
                    new Part.Rating(P + "rating.buffer", P + "value.figure",
                            () -> new Object[] {FeRates.amount(4000)}))))
            .part(new Part.Application(List.of(
                    new Part.Link("create_stats:reinforced_solar_panel", P + "chain.roof", true),
                    new Part.Link("create_stats:surface_cable", P + "chain.cable", false),
                    new Part.Link("create_stats:capacitor_bank", P + "chain.bank", false),
                    new Part.Link("create_stats:induction_smelter", P + "chain.load", false)),
                    P + "solar.application"))
            .part(new Part.SeeAlso(List.of("kinetic_dynamo", "biofuel_burner", "power_meter")))

            .part(new Part.Break(P + "kind.controls_and_status"))
            .part(new Part.Controls("solar_panel", P + "part.part_designations", List.of(
                    new Part.Control("cells", P + "solar.control.cells", P + "solar.function.cells", null, null),
                    new Part.Control("rail", P + "solar.control.rail", P + "solar.function.rail", null, null),
                    new Part.Control("lone", P + "solar.control.lone", P + "solar.function.lone", null, null),
                    new Part.Control("edge", P + "solar.control.edge", P + "solar.function.edge", null, null))))
            .part(new Part.Status(List.of(
                    new Part.Word(Mark.RUNNING, OUTPUT,
                            () -> new Object[] {SolarCurve.fePerTick(SolarTier.REINFORCED.peakFePerTick(),
                                    9, NOON, SolarCurve.Sky.CLEAR,
                                    15)}, P + "solar.status.output", null),
                    new Part.Word(Mark.RUNNING, P + "goggle.solar_panel.array",
                            () -> new Object[] {9,
                                    factor(SolarCurve.arrayMultiplier(9))},
                            P + "solar.status.array", null),
                    new Part.Word(Mark.IDLE, IDLE, P + "solar.status.idle", Symptom.READS_ZERO),
                    new Part.Word(Mark.IDLE, P + "goggle.solar_panel.night", P + "solar.status.night",
                            Symptom.READS_ZERO),
                    new Part.Word(Mark.IDLE, P + "goggle.solar_panel.holding",
                            () -> new Object[] {panelAlone(SolarTier.REINFORCED)},
                            P + "solar.status.holding", Symptom.RUNS_THEN_STOPS),
                    new Part.Word(Mark.FAULT, P + "goggle.solar_panel.covered", P + "solar.status.covered",
                            Symptom.READS_ZERO),
                    new Part.Word(Mark.FAULT, P + "goggle.solar_panel.no_sky", P + "solar.status.no_sky",
                            Symptom.READS_ZERO),
                    new Part.Word(Mark.CAUTION, P + "goggle.solar_panel.shaded",
                            () -> new Object[] {80},
                            P + "solar.status.shaded", Symptom.WRONG_NUMBER),
                    new Part.Word(Mark.CAUTION, P + "goggle.solar_panel.raining",
                            () -> new Object[] {factor(SolarCurve.Sky.RAIN.factor())},
                            P + "solar.status.raining", Symptom.WRONG_NUMBER),
                    new Part.Word(Mark.CAUTION, P + "goggle.solar_panel.thunder",
                            () -> new Object[] {factor(SolarCurve.Sky.THUNDER.factor())},
                            P + "solar.status.thunder", Symptom.WRONG_NUMBER),
                    new Part.Word(Mark.CAUTION, P + "goggle.solar_panel.too_little",
                            P + "solar.status.too_little", Symptom.READS_ZERO))))
            .part(new Part.Faults(
                    Symptom.READS_ZERO, P + "fault.reads_idle",
                    List.of(
                            new Part.Step(
                                    P + "solar.fault.says_night", P + "solar.fault.sun_down",
                                    P + "solar.fault.sun_down.note"),
                            new Part.Step(
                                    P + "solar.fault.shaded", P + "solar.fault.no_light",
                                    P + "solar.fault.no_light.note")),
                    P + "fault.nothing_draws", P + "solar.fault.nothing_draws.note", true))
            .part(new Part.Curve(
                    P + "solar.curve",
                    P + "solar.curve.note",
                    () -> new Object[] {9},
                    24000.0,
                    List.of(
                            new Part.Tick(0, P + "time.sunrise"),
                            new Part.Tick(6000, P + "time.noon"),
                            new Part.Tick(12000, P + "time.sunset"),
                            new Part.Tick(18000, P + "time.midnight"),
                            new Part.Tick(24000, P + "time.sunrise")),
                    P + "value.fe_t",
                    List.of(
                            new Part.Line(P + "solar.curve.clear",
                                    t -> roofAt((long) t, SolarCurve.Sky.CLEAR),
                                    Part.LineStyle.SUBJECT),
                            new Part.Line(P + "solar.curve.rain",
                                    t -> roofAt((long) t, SolarCurve.Sky.RAIN),
                                    Part.LineStyle.DOTTED),
                            // The standard dynamo at 256 RPM: the same figure all day, a flat line.
                            new Part.Line(P + "solar.curve.dynamo",
                                    t -> dynamoOutput(DynamoTier.STANDARD),
                                    Part.LineStyle.REFERENCE))))
            .build();

    /** A whole nine-panel reinforced roof at the instant given — the curve's subject line. */
    static int roofAt(long tick, SolarCurve.Sky sky) {
        // Makes the same per-panel call as roof for the reinforced tier, but at any day tick and
        // sky, then multiplies by 9. The curve lines cast their double position to long, which
        // drops any fraction. The curve spans 0 to 24000, and the closing tick at 24000 is
        // labelled sunrise again, like tick 0.
        return SolarCurve.fePerTick(SolarTier.REINFORCED.peakFePerTick(), 9, tick,
                sky, 15) * 9;
    }

    /**
     * Builds one solar grades row: the tier's output scale as a two-decimal multiplier, one lone
     * panel at clear noon from panelAlone, and the nine-panel roof total from roof.
     */
    private static Part.Grade solarRow(String id, SolarTier tier) {
        return new Part.Grade(
                id,
                null,
                List.of(
                        new Part.Cell(P + "value.times",
                                () -> new Object[] {factor(tier.outputScale())}),
                        new Part.Cell(P + "value.figure",
                                () -> new Object[] {FeRates.perTick(panelAlone(tier))}),
                        new Part.Cell(P + "value.figure",
                                () -> new Object[] {FeRates.perTick(roof(tier))})));
    }

    public static List<Sheet> all() {
        // Returns the three sheets in a fixed order in an unmodifiable list. Static fields are set
        // in textual order during class initialisation, so once the class is initialised all three
        // are built.
        return List.of(DYNAMOS, BIOFUEL_BURNER, SOLAR_PANELS);
    }
}
