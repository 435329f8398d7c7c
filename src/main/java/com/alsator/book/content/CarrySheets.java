/*
 * Builds the four book sheets of the carry group as static constants: cables, the indoor cable,
 * the diagnostic junction and outlets. Each sheet is one chain of Sheet builder calls that tags it
 * with the carry group and lists the block ids it covers. The chain then appends parts in reading
 * order and finishes with build(). Numbers on the sheets come from counting placements and ties in
 * the BlockFigures figures through the small helpers, and from power classes such as FeRates,
 * CableTier and DiagnosticJunctionBE. They sit inside suppliers, so they are worked out when a
 * supplier is called, not while the class loads.
 */
package com.alsator.book.content;

import com.alsator.blockentity.DiagnosticJunctionBE;
import com.alsator.book.scene.BlockFigure;
import com.alsator.book.scene.BlockFigures;
import com.alsator.book.scene.FigureWorld;
import com.alsator.book.specimen.CarryFixtures;
import com.alsator.book.specimen.StoreFixtures;
import com.alsator.power.CableTier;
import com.alsator.power.FeRates;
import com.alsator.power.FeWireNetwork;
import com.alsator.power.LimiterLadder;
import com.alsator.power.WireTier;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The carry group: the sheets for the cables, the indoor cable, the diagnostic junction and the
 * outlets.
 */
public final class CarrySheets {

    /**
     * Group key that every sheet here passes to group(), so all four sheets share one group and a
     * change to this value changes all four at once.
     */
    private static final String CARRY = "create_stats.book.group.carry";
    /**
     * Prefix joined onto book keys with +. Because both sides are string constants, keys such as P
     * + "cables.title" are compile-time constants. Several keys below spell the same prefix out in
     * full, for example "create_stats.book.value.times", so changing this value does not reach
     * those keys.
     */
    private static final String P = "create_stats.book.";
    /**
     * Prefix for the goggle readout keys that many status words use as their first key; the rest
     * of each key follows the dot, as in G + "carrying".
     */
    private static final String G = "create_stats.book.goggle.";

    /**
     * Private and empty so the class is never instantiated; all of it is reached through static
     * fields and methods.
     */
    private CarrySheets() {}

    /**
     * Turns a tick count into a seconds figure by dividing by 20.0 and handing the result to
     * Num.of. Dividing by a double keeps fractions, so 30 ticks gives 1.5 rather than the 1 that
     * integer division would yield. The 40 ticks passed by the outlets review rating gives 2.0.
     */
    private static String seconds(int ticks) {
        return Num.of(ticks / 20.0);
    }

    /**
     * Formats a tier multiplier with exactly two decimals for the scale column of the cable
     * grades, so 1.5 becomes "1.50" and 2 becomes "2.00". Locale.ROOT fixes the decimal mark as
     * '.', so the text does not change with the default locale, which could otherwise give "1,50".
     */
    private static String factor(double multiplier) {
        return String.format(Locale.ROOT, "%.2f", multiplier);
    }

    /** Counts the placements of the given block in a figure. */
    static int lengthsOf(BlockFigure figure, String block) {
        // Walks every placement once and counts those whose block id equals the given one, giving
        // zero for an absent block or an empty figure. The count feeds message arguments such as
        // the surface_cable length in the laid and short words of the cables sheet. The short word
        // passes both n and n - 1, so with 5 lengths it passes 5 and 4.
        int n = 0;
        // equals compares the whole string case-sensitively, so the block argument must include
        // its namespace, as in "create_stats:bus_duct", or nothing matches.
        for (BlockFigure.Placement p : figure.placements()) if (p.block().equals(block)) n++;
        return n;
    }

    /**
     * Returns the suffix for an English plural next to a count. It is empty only for exactly 1 and
     * "s" for every other value, including 0 and negatives, so 0 and 2 both take "s". The indoor
     * sheet passes it beside indoorBores() and boredThrough(), working it out from the same call
     * so the suffix agrees with the number beside it.
     */
    static String plural(int n) {
        return n == 1 ? "" : "s";
    }

    /** Total placements of every cable kind in the cable run figure. */
    static int runLengths() {
        // Adds up lengthsOf for every key of FigureWorld.CABLES, so the total covers each cable
        // kind the map names and ignores any other block. With 4 surface_cable and 2 bus_duct
        // placements, and both ids among the keys, the result is 6, which the cables sheet passes
        // to its ripped message.
        int n = 0;
        // The figure is scanned once per key. Map keys are distinct strings, so each placement
        // matches at most one key and is never counted twice.
        for (String block : FigureWorld.CABLES.keySet()) n += lengthsOf(BlockFigures.CABLE_RUN, block);
        return n;
    }

    /**
     * Builds one row of the cable grades table for a block and its tier. The three cells must stay
     * in the order of the scale, wide and carries column headers in CABLES. They hold the
     * multiplier through factor(), the full width as twice halfWidthPx (a half-width of 3 gives
     * 6.0), and the per-tick rate of FeRates.cable(tier). The tier is captured by the suppliers,
     * so its values are read only when a cell's supplier is called.
     */
    private static Part.Grade cableRow(String block, CableTier tier) {
        return new Part.Grade(block, null, List.of(
                new Part.Cell("create_stats.book.value.times", () -> new Object[]{factor(tier.multiplier())}),
                new Part.Cell("create_stats.book.value.px", () -> new Object[]{Num.of(tier.halfWidthPx() * 2.0)}),
                new Part.Cell("create_stats.book.value.figure", () -> new Object[]{FeRates.perTick(FeRates.cable(tier))})));
    }

    // ---- 1. the cables ---------------------------------------------------------------------------

    public static final Sheet CABLES = Sheet.of("surface_cable", Section.POWER)
            .group(CARRY)
            .title(P + "cables.title")
            .covers("create_stats:surface_cable", "create_stats:cable_tray", "create_stats:bus_duct", "create_stats:busbar_trunk")
            .hook(P + "cables.hook")

            .part(new Part.Figure(BlockFigures.CABLE_RUN.id(), P + "part.parts_of_a_run", P + "cables.caption"))
            .part(new Part.Grades(P + "part.grades",
                    P + "cables.grades.note",
                    () -> new Object[]{FeRates.perTick(FeRates.base())},
                    List.of(
                            new Part.Cell("create_stats.book.column.scale", null),
                            new Part.Cell("create_stats.book.column.wide", null),
                            new Part.Cell("create_stats.book.column.carries", null)),
                    List.of(
                            cableRow("create_stats:surface_cable", CableTier.SURFACE),
                            cableRow("create_stats:cable_tray", CableTier.TRAY),
                            cableRow("create_stats:bus_duct", CableTier.DUCT),
                            cableRow("create_stats:busbar_trunk", CableTier.TRUNK))))
            .part(new Part.Ratings(List.of(
                    new Part.Rating("create_stats.book.cables.rating.buffer", "create_stats.book.value.figure",
                            () -> new Object[]{FeRates.amount(25)}),
                    new Part.Rating("create_stats.book.cables.rating.one_click", "create_stats.book.value.blocks",
                            () -> new Object[]{Num.of(48L)}),
                    new Part.Rating("create_stats.book.cables.rating.pull_up", "create_stats.book.value.blocks",
                            () -> new Object[]{Num.of(1024L)}))))
            .part(new Part.Application(List.of(
                            new Part.Link("create_stats:kinetic_dynamo", P + "chain.supply", false),
                            new Part.Link("create_stats:bus_duct", P + "chain.trunk", false),
                            new Part.Link("create_stats:surface_cable", P + "chain.spur", true),
                            new Part.Link("create_stats:induction_smelter", P + "chain.load", false)),
                    P + "cables.application"))
            .part(new Part.SeeAlso(List.of(
                    "indoor_cable", "power_connector", "cable_diagnostic_junction", "power_meter", "power_limiter")))

            .part(new Part.Ponder("create_stats:surface_cable"))
            .part(new Part.Break(P + "kind.controls_and_status"))
            .part(new Part.Controls(BlockFigures.CABLE_RUN.id(), P + "part.part_designations", List.of(
                    new Part.Control("feed", P + "cables.control.feed", P + "cables.function.feed", null, null),
                    new Part.Control("joint", P + "cables.control.joint", P + "cables.function.joint", null, null),
                    new Part.Control("reducer", P + "cables.control.reducer", P + "cables.function.reducer", null, null),
                    new Part.Control("tracer", P + "cables.control.tracer", P + "cables.function.tracer",
                            "create_stats.book.keys.dye", null),
                    new Part.Control("elbow", P + "cables.control.elbow", P + "cables.function.elbow", null, null),
                    new Part.Control("lands", P + "cables.control.lands", P + "cables.function.lands", null, null))))
            .part(new Part.World(List.of(
                    new Part.Gesture(P + "cables.gesture.start", P + "cables.gesture.start.does"),
                    new Part.Gesture(P + "cables.gesture.again", P + "cables.gesture.again.does"),
                    new Part.Gesture(P + "cables.gesture.sneak_laying", P + "cables.gesture.sneak_laying.does"),
                    new Part.Gesture(P + "cables.gesture.rip_up", P + "cables.gesture.rip_up.does"),
                    new Part.Gesture(P + "gesture.dye", P + "cables.gesture.dye"),
                    new Part.Gesture(P + "gesture.cable_bore", P + "cables.gesture.bore"),
                    new Part.Gesture(P + "gesture.goggles", P + "cables.gesture.goggles"))))
            .part(new Part.Status(List.of(
                    new Part.Word(Mark.RUNNING, G + "carrying",
                            () -> new Object[]{Num.of(StoreFixtures.dynamoFlow())}, P + "cables.status.carrying", null),
                    new Part.Word(Mark.RUNNING, G + "capacity",
                            () -> new Object[]{Num.of(FeRates.cable(CableTier.SURFACE))}, P + "cables.status.capacity", null),
                    new Part.Word(Mark.IDLE, G + "idle", P + "cables.status.idle", Symptom.READS_ZERO),
                    new Part.Word(Mark.CAUTION, G + "carrying",
                            () -> new Object[]{Num.of(FeRates.cable(CableTier.SURFACE))}, P + "cables.status.at_rating", Symptom.WRONG_NUMBER),
                    new Part.Word(Mark.CAUTION, G + "cable.throttled",
                            () -> new Object[]{lengthsOf(BlockFigures.CABLE_RUN, "create_stats:bus_duct"), Num.of(FeRates.cable(CableTier.SURFACE))},
                            P + "cables.status.throttled", Symptom.WRONG_NUMBER),
                    new Part.Word(Mark.CAUTION, G + "cable.held",
                            () -> new Object[]{Num.of(LimiterLadder.feAt(26))}, P + "cables.status.held", Symptom.WRONG_NUMBER),
                    new Part.Word(Mark.RUNNING, P + "cables.look.band", P + "cables.status.band", null),
                    new Part.Word(Mark.CAUTION, P + "cables.look.amber", P + "cables.status.amber", Symptom.WRONG_NUMBER))))
            .part(new Part.Status(P + "cables.part.laying", List.of(
                    new Part.Word(Mark.RUNNING, "message.create_stats.cable.anchored", P + "cables.status.anchored", null),
                    new Part.Word(Mark.RUNNING, "message.create_stats.cable.run",
                            () -> new Object[]{lengthsOf(BlockFigures.CABLE_RUN, "create_stats:surface_cable")}, P + "cables.status.laid", null),
                    new Part.Word(Mark.RUNNING, "message.create_stats.cable.connected", P + "cables.status.connected", null),
                    new Part.Word(Mark.FAULT, "message.create_stats.cable.no_route", P + "cables.status.no_route", Symptom.WILL_NOT_START),
                    new Part.Word(Mark.CAUTION, "message.create_stats.cable.short",
                            () -> new Object[]{lengthsOf(BlockFigures.CABLE_RUN, "create_stats:surface_cable"),
                                    lengthsOf(BlockFigures.CABLE_RUN, "create_stats:surface_cable") - 1},
                            P + "cables.status.short", Symptom.WILL_NOT_START),
                    new Part.Word(Mark.RUNNING, "message.create_stats.cable.ripped",
                            () -> new Object[]{runLengths()}, P + "cables.status.ripped", null))))
            .part(new Part.Faults(
                    Symptom.READS_ZERO,
                    P + "cables.fault.symptom",
                    List.of(
                            new Part.Step(P + "cables.fault.beside_it", P + "cables.fault.wrong_face", P + "cables.fault.wrong_face.note"),
                            new Part.Step(P + "cables.fault.colour_change", P + "cables.fault.two_circuits", P + "cables.fault.two_circuits.note"),
                            new Part.Step(P + "cables.fault.idle_all_along", P + "cables.fault.no_supply", P + "cables.fault.no_supply.note")),
                    P + "fault.status_word", P + "cables.fault.status_word.note", false))
            .part(new Part.Figure(BlockFigures.CABLE_GRADES.id(), P + "cables.portrait", P + "cables.portrait.caption"))
            .part(new Part.Note(Part.NoteKind.CAUTION, P + "cables.caution"))
            .part(new Part.Note(Part.NoteKind.NOTE, P + "cables.note.config"))
            .build();

    // ---- 2. the indoor cable ---------------------------------------------------------------------

    static int indoorLengths() {
        // Counts indoor_cable placements in the INDOOR_RUN figure. The indoor sheet passes this
        // together with the bore count to its bores status word, so both numbers come from the
        // same figure.
        return lengthsOf(BlockFigures.INDOOR_RUN, "create_stats:indoor_cable");
    }

    /**
     * Counts the ties of INDOOR_RUN whose kind is BORE and ignores every other tie kind. A figure
     * with no bore ties gives 0, and plural(0) then adds "s".
     */
    static int indoorBores() {
        int n = 0;
        for (BlockFigure.Tie t : BlockFigures.INDOOR_RUN.ties()) if (t.kind() == BlockFigure.Tie.Kind.BORE) n++;
        return n;
    }

    /** Blocks passed through by the bore ties: the distance between each tie's ends, less one. */
    static int boredThrough() {
        // Each bore tie adds the sum of its per-axis distances minus one, which is the number of
        // blocks strictly between two ends on a straight line. A tie from (2, 1, 0) to (2, 1, 4)
        // adds 4 - 1 = 3. Ends that touch add 0, and ends at the same spot would add -1. Each end
        // array is read at indices 0 to 2, so it needs at least three entries.
        int n = 0;
        for (BlockFigure.Tie t : BlockFigures.INDOOR_RUN.ties())
            if (t.kind() == BlockFigure.Tie.Kind.BORE)
                n += Math.abs(t.to()[0] - t.from()[0]) + Math.abs(t.to()[1] - t.from()[1])
                        + Math.abs(t.to()[2] - t.from()[2]) - 1;
        return n;
    }

    /**
     * Sheet for the indoor cable and the cable bore, built in the same part order as CABLES. Its
     * counts come from the INDOOR_RUN figure through indoorLengths, indoorBores and boredThrough,
     * each worked out again whenever its supplier runs. The scale rating formats 0.125f with three
     * decimals in Locale.ROOT, giving "0.125". The bore rating and the no_partner word each carry
     * their own literal 8, so changing one leaves the other as it was.
     */
    public static final Sheet INDOOR = Sheet.of("indoor_cable", Section.POWER)
            .group(CARRY)
            .title("block.create_stats.indoor_cable")
            .covers("create_stats:indoor_cable", "create_stats:cable_bore")
            .hook(P + "indoor.hook")

            .part(new Part.Figure(BlockFigures.INDOOR_RUN.id(), P + "part.parts_of_a_run", P + "indoor.caption"))
            .part(new Part.Ratings(List.of(
                    new Part.Rating("create_stats.book.indoor.rating.carries", "create_stats.book.indoor.value.carries",
                            () -> new Object[]{FeRates.perTick(FeRates.indoorCable())}),
                    new Part.Rating("create_stats.book.indoor.rating.scale", "create_stats.book.indoor.value.scale",
                            () -> new Object[]{String.format(Locale.ROOT, "%.3f", 0.125f)}),
                    new Part.Rating("create_stats.book.rating.buffer", "create_stats.book.indoor.value.buffer",
                            () -> new Object[]{FeRates.amount(8)}),
                    new Part.Rating("create_stats.book.indoor.rating.bore", "create_stats.book.indoor.value.bore",
                            () -> new Object[]{Num.of(8L)}))))
            .part(new Part.Application(List.of(
                            new Part.Link("create_stats:bus_duct", P + "chain.trunk", false),
                            new Part.Link("create_stats:indoor_cable", P + "chain.spur", true),
                            new Part.Link("create_stats:cable_bore", P + "chain.bore", false),
                            new Part.Link("create_stats:water_cooler", P + "chain.load", false)),
                    P + "indoor.application"))
            .part(new Part.SeeAlso(List.of("surface_cable", "power_outlet", "cable_diagnostic_junction")))

            .part(new Part.Break(P + "kind.controls_and_status"))
            .part(new Part.Controls(BlockFigures.INDOOR_RUN.id(), P + "part.part_designations", List.of(
                    new Part.Control("gland", P + "indoor.control.gland", P + "indoor.function.gland", null, null),
                    new Part.Control("clipped", P + "indoor.control.clipped", P + "indoor.function.clipped", "create_stats.book.keys.right_click_empty", null),
                    new Part.Control("free", P + "indoor.control.free", P + "indoor.function.free", null, null),
                    new Part.Control("collar", P + "indoor.control.collar", P + "indoor.function.collar", null, null))))
            .part(new Part.World(List.of(
                    new Part.Gesture(P + "indoor.gesture.place", P + "indoor.gesture.place.does"),
                    new Part.Gesture(P + "indoor.gesture.empty_hand", P + "indoor.gesture.empty_hand.does"),
                    new Part.Gesture(P + "gesture.sneak_empty_hand", P + "indoor.gesture.sneak.does"),
                    new Part.Gesture(P + "gesture.dye", P + "indoor.gesture.dye"),
                    new Part.Gesture(P + "gesture.cable_bore", P + "indoor.gesture.bore"),
                    new Part.Gesture(P + "indoor.gesture.pull", P + "indoor.gesture.pull.does"),
                    new Part.Gesture(P + "gesture.goggles", P + "indoor.gesture.goggles"))))
            .part(new Part.Status(List.of(
                    new Part.Word(Mark.RUNNING, G + "carrying",
                            () -> new Object[]{Num.of(StoreFixtures.dynamoFlow())}, P + "indoor.status.carrying", null),
                    new Part.Word(Mark.RUNNING, G + "capacity",
                            () -> new Object[]{Num.of(FeRates.indoorCable())}, P + "indoor.status.capacity", null),
                    new Part.Word(Mark.IDLE, G + "idle", P + "indoor.status.idle", Symptom.READS_ZERO),
                    new Part.Word(Mark.RUNNING, G + "indoor_cable.bores",
                            () -> new Object[]{indoorLengths(), indoorBores(), plural(indoorBores())}, P + "indoor.status.bores", null),
                    new Part.Word(Mark.RUNNING, "message.create_stats.indoor_cable.run_clipped", P + "indoor.status.clipped", null),
                    new Part.Word(Mark.RUNNING, "message.create_stats.indoor_cable.run_centred", P + "indoor.status.centred", null),
                    new Part.Word(Mark.RUNNING, P + "indoor.look.bead", P + "indoor.status.bead", null),
                    new Part.Word(Mark.CAUTION, P + "indoor.look.amber", P + "indoor.status.amber", Symptom.WRONG_NUMBER))))
            .part(new Part.Status(P + "indoor.part.bore", List.of(
                    new Part.Word(Mark.RUNNING, G + "cable_bore.bored",
                            () -> new Object[]{boredThrough(), plural(boredThrough())}, P + "indoor.status.bored", null),
                    new Part.Word(Mark.RUNNING, G + "cable_bore.pulled", P + "indoor.status.pulled", null),
                    new Part.Word(Mark.FAULT, G + "cable_bore.aim", P + "indoor.status.aim", Symptom.WILL_NOT_START),
                    new Part.Word(Mark.FAULT, G + "cable_bore.no_partner",
                            () -> new Object[]{8},
                            P + "indoor.status.no_partner", Symptom.WILL_NOT_START),
                    new Part.Word(Mark.FAULT, G + "cable_bore.nothing", P + "indoor.status.nothing", Symptom.WILL_NOT_START),
                    new Part.Word(Mark.CAUTION, G + "cable_bore.already", P + "indoor.status.already", Symptom.WILL_NOT_START),
                    new Part.Word(Mark.CAUTION, G + "cable_bore.no_bore", P + "indoor.status.no_bore", Symptom.WILL_NOT_START))))
            .part(new Part.Faults(
                    Symptom.READS_ZERO,
                    P + "indoor.fault.symptom",
                    List.of(
                            new Part.Step(P + "indoor.fault.no_gland", P + "indoor.fault.not_bored", P + "indoor.fault.not_bored.note"),
                            new Part.Step(P + "indoor.fault.wall_gone", P + "indoor.fault.bore_dropped", P + "indoor.fault.bore_dropped.note"),
                            new Part.Step(P + "indoor.fault.idle_both_sides", P + "indoor.fault.no_supply", P + "indoor.fault.no_supply.note")),
                    P + "fault.status_word", P + "indoor.fault.status_word.note", false))
            .part(new Part.Note(Part.NoteKind.NOTE, P + "indoor.note.spur"))
            .part(new Part.Note(Part.NoteKind.NOTE, P + "indoor.note.through"))
            .build();

    // ---- 3. the diagnostic junction --------------------------------------------------------------

    private static Part.Word code(Mark mark, DiagnosticJunctionBE.Fault fault, String statusKey, Symptom symptom) {
        // Builds one row of the junction fault-code table. Every row uses the same key, P +
        // "junctions.code", and rows differ only in mark, status key and symptom. The supplier
        // passes the fault's code() and DiagnosticJunctionBE.channelStatus(fault), both read when
        // the supplier is called. A null symptom passes straight through, as in the OK row.
        return new Part.Word(mark, P + "junctions.code",
                () -> new Object[]{fault.code(), DiagnosticJunctionBE.channelStatus(fault)},
                statusKey, symptom);
    }

    /**
     * Sheet for the cable diagnostic junction and the wire terminal junction. Its channel rating
     * is FeWireNetwork.passThroughRate from COPPER to SHIELDED, shown per tick, and its studs
     * rating passes the literals 6 and 3. The code table builds seven rows through code(). The
     * closing card note passes the codes of ROUTE_BLOCKED, BACKFEED and UNSTABLE, the three faults
     * absent from that table. The flow word calls CarryFixtures.cableBox() twice, once for flow
     * and once for capacity.
     */
    public static final Sheet JUNCTIONS = Sheet.of("cable_diagnostic_junction", Section.POWER)
            .group(CARRY)
            .title(P + "junctions.title")
            .covers("create_stats:cable_diagnostic_junction", "create_stats:wire_terminal_junction")
            .hook(P + "junctions.hook")

            .part(new Part.Figure(BlockFigures.JUNCTIONS.id(), P + "part.parts_and_faces", P + "junctions.caption"))
            .part(new Part.Ratings(List.of(
                    new Part.Rating("create_stats.book.junctions.rating.studs", "create_stats.book.junctions.value.studs",
                            () -> new Object[]{6, 3}),
                    new Part.Rating("create_stats.book.junctions.rating.channel", "create_stats.book.junctions.value.channel",
                            () -> new Object[]{FeRates.perTick(FeWireNetwork.passThroughRate(
                                    WireTier.COPPER, WireTier.SHIELDED))}),
                    new Part.Rating("create_stats.book.junctions.rating.buffer", "create_stats.book.value.figure",
                            () -> new Object[]{FeRates.amount(64)}))))
            .part(new Part.Application(List.of(
                            new Part.Link("create_stats:bus_duct", P + "chain.trunk", false),
                            new Part.Link("create_stats:cable_diagnostic_junction", P + "chain.splice", true),
                            new Part.Link("create_stats:surface_cable", P + "chain.spur", false),
                            new Part.Link("create_stats:induction_smelter", P + "chain.load", false)),
                    P + "junctions.application"))
            .part(new Part.SeeAlso(List.of(
                    "surface_cable", "power_connector", "copper_wire", "power_meter")))

            .part(new Part.Break(P + "kind.controls_and_status"))
            .part(new Part.Controls(BlockFigures.JUNCTIONS.id(), P + "part.part_designations", List.of(
                    new Part.Control("card", P + "junctions.control.card", P + "junctions.function.card", null, null),
                    new Part.Control("screen", P + "junctions.control.screen", P + "junctions.function.screen", null, null),
                    new Part.Control("glands", P + "junctions.control.glands", P + "junctions.function.glands", null, null),
                    new Part.Control("lamps", P + "junctions.control.lamps", P + "junctions.function.lamps", null, null),
                    new Part.Control("lever", P + "junctions.control.lever", P + "junctions.function.lever", "create_stats.book.keys.right_click", null),
                    new Part.Control("studs", P + "junctions.control.studs", P + "junctions.function.studs",
                            "create_stats.book.keys.wire_then_terminal", null),
                    new Part.Control("isolator", P + "junctions.control.isolator", P + "junctions.function.isolator",
                            "create_stats.book.keys.right_click", null))))
            .part(new Part.World(List.of(
                    new Part.Gesture(P + "junctions.gesture.mount", P + "junctions.gesture.mount.does"),
                    new Part.Gesture(P + "junctions.gesture.door", P + "junctions.gesture.door.does"),
                    new Part.Gesture(P + "gesture.wire_on_stud", P + "junctions.gesture.wire"),
                    new Part.Gesture(P + "gesture.breaking", P + "junctions.gesture.drops"),
                    new Part.Gesture(P + "gesture.goggles", P + "junctions.gesture.goggles"))))
            .part(new Part.Status(P + "junctions.part.codes", List.of(
                    code(Mark.RUNNING, DiagnosticJunctionBE.Fault.OK, P + "junctions.status.ok", null),
                    code(Mark.IDLE, DiagnosticJunctionBE.Fault.NO_BUS, P + "junctions.status.no_bus", Symptom.READS_ZERO),
                    code(Mark.CAUTION, DiagnosticJunctionBE.Fault.OPEN_CIRCUIT, P + "junctions.status.open", Symptom.READS_ZERO),
                    code(Mark.CAUTION, DiagnosticJunctionBE.Fault.SOURCE_STARVED, P + "junctions.status.starved", Symptom.NO_SUPPLY),
                    code(Mark.FAULT, DiagnosticJunctionBE.Fault.OVERLOAD, P + "junctions.status.overload", Symptom.WRONG_NUMBER),
                    code(Mark.CAUTION, DiagnosticJunctionBE.Fault.BUFFER_FULL, P + "junctions.status.buffer_full", Symptom.RUNS_THEN_STOPS),
                    code(Mark.FAULT, DiagnosticJunctionBE.Fault.ISOLATED, P + "junctions.status.isolated", Symptom.SHED_OR_OFF))))
            .part(new Part.Status(List.of(
                    new Part.Word(Mark.RUNNING, G + "junction.conducting", P + "junctions.status.conducting", null),
                    new Part.Word(Mark.FAULT, G + "junction.cut_off", P + "junctions.status.cut_off", Symptom.SHED_OR_OFF),
                    new Part.Word(Mark.FAULT, G + "junction.nothing_passes", P + "junctions.status.nothing_passes", Symptom.SHED_OR_OFF),
                    new Part.Word(Mark.RUNNING, G + "junction.flow",
                            () -> new Object[]{Num.of(CarryFixtures.cableBox().flow()), Num.of(CarryFixtures.cableBox().capacity())},
                            P + "junctions.status.flow", null),
                    new Part.Word(Mark.RUNNING, G + "junction.separate", P + "junctions.status.separate", null),
                    new Part.Word(Mark.CAUTION, G + "junction.merged", P + "junctions.status.merged", Symptom.WRONG_NUMBER),
                    new Part.Word(Mark.RUNNING, P + "junctions.lens.green", P + "junctions.status.lens_green", null),
                    new Part.Word(Mark.CAUTION, P + "junctions.lens.amber", P + "junctions.status.lens_amber", Symptom.WRONG_NUMBER))))
            .part(new Part.Faults(
                    Symptom.READS_ZERO,
                    P + "junctions.fault.symptom",
                    List.of(
                            new Part.Step(P + "junctions.fault.handle_out", P + "junctions.fault.isolated", P + "junctions.fault.isolated.note"),
                            new Part.Step(P + "junctions.fault.one_run", P + "junctions.fault.stub", P + "junctions.fault.stub.note"),
                            new Part.Step(P + "junctions.fault.one_stud", P + "junctions.fault.channel_open", P + "junctions.fault.channel_open.note")),
                    P + "junctions.fault.code", P + "junctions.fault.code.note", false))
            .part(new Part.Note(Part.NoteKind.NOTE, P + "junctions.note.capacity"))
            .part(new Part.Note(Part.NoteKind.NOTE, P + "junctions.note.card",
                    () -> new Object[]{DiagnosticJunctionBE.Fault.ROUTE_BLOCKED.code(),
                            DiagnosticJunctionBE.Fault.BACKFEED.code(),
                            DiagnosticJunctionBE.Fault.UNSTABLE.code()}))
            .build();

    // ---- 4. the outlets --------------------------------------------------------------------------

    public static final Sheet OUTLETS = Sheet.of("power_outlet", Section.POWER)
            .group(CARRY)
            .title(P + "outlets.title")
            .covers("create_stats:power_outlet", "create_stats:duplex_power_outlet", "create_stats:appliance_cord")
            .hook(P + "outlets.hook")

            .part(new Part.Figure(BlockFigures.OUTLET.id(), P + "part.parts_of_a_run", P + "outlets.caption"))
            .part(new Part.Ratings(List.of(
                    new Part.Rating("create_stats.book.outlets.rating.passes", "create_stats.book.outlets.value.passes",
                            () -> new Object[]{FeRates.perTick(512)}),
                    new Part.Rating("create_stats.book.outlets.rating.reach", "create_stats.book.value.blocks",
                            () -> new Object[]{Num.of(5.0)}),
                    new Part.Rating("create_stats.book.rating.buffer", "create_stats.book.value.figure",
                            () -> new Object[]{FeRates.amount(Configs.outletBuffer())}),
                    new Part.Rating("create_stats.book.outlets.rating.review", "create_stats.book.outlets.value.review",
                            () -> new Object[]{seconds(40)}))))
            .part(new Part.Application(List.of(
                            new Part.Link("create_stats:indoor_cable", P + "chain.behind_wall", false),
                            new Part.Link("create_stats:cable_bore", P + "chain.bore", false),
                            new Part.Link("create_stats:power_outlet", P + "chain.socket", true),
                            new Part.Link("create_stats:appliance_cord", P + "chain.cord", false),
                            new Part.Link("create_stats:bread_slicer", P + "chain.appliance", false)),
                    P + "outlets.application"))
            .part(new Part.SeeAlso(List.of("indoor_cable", "surface_cable", "cable_diagnostic_junction")))

            .part(new Part.Break(P + "kind.controls_and_status"))
            .part(new Part.Controls(BlockFigures.OUTLET.id(), P + "part.part_designations", List.of(
                    new Part.Control("feed", P + "outlets.control.feed", P + "outlets.function.feed", null, null),
                    new Part.Control("lamp", P + "outlets.control.lamp", P + "outlets.function.lamp", null, null),
                    new Part.Control("plug", P + "outlets.control.plug", P + "outlets.function.plug",
                            "create_stats.book.keys.cord_then_machine", null),
                    new Part.Control("cord", P + "outlets.control.cord", P + "outlets.function.cord", null, null),
                    new Part.Control("relief", P + "outlets.control.relief", P + "outlets.function.relief", null, null))))
            .part(new Part.World(List.of(
                    new Part.Gesture(P + "outlets.gesture.mount", P + "outlets.gesture.mount.does"),
                    new Part.Gesture(P + "gesture.cable_bore", P + "outlets.gesture.bore"),
                    new Part.Gesture(P + "outlets.gesture.plug", P + "outlets.gesture.plug.does"),
                    new Part.Gesture(P + "outlets.gesture.unplug", P + "outlets.gesture.unplug.does"),
                    new Part.Gesture(P + "outlets.gesture.beside", P + "outlets.gesture.beside.does"),
                    new Part.Gesture(P + "outlets.gesture.link", P + "outlets.gesture.link.does"),
                    new Part.Gesture(P + "gesture.goggles", P + "outlets.gesture.goggles"))))
            .part(new Part.Status(List.of(
                    new Part.Word(Mark.RUNNING, P + "outlets.lamp.green", P + "outlets.status.green", null),
                    new Part.Word(Mark.CAUTION, P + "outlets.lamp.amber", P + "outlets.status.amber", Symptom.WRONG_NUMBER),
                    new Part.Word(Mark.IDLE, P + "outlets.lamp.grey", P + "outlets.status.grey", Symptom.NO_SUPPLY),
                    new Part.Word(Mark.RUNNING, G + "outlet.feeding", P + "outlets.status.feeding", null),
                    new Part.Word(Mark.IDLE, G + "outlet.live", P + "outlets.status.live", Symptom.READS_ZERO),
                    new Part.Word(Mark.FAULT, G + "outlet.no_supply", P + "outlets.status.no_supply", Symptom.NO_SUPPLY),
                    new Part.Word(Mark.FAULT, G + "outlet.dead_bore", P + "outlets.status.dead_bore", Symptom.NO_SUPPLY),
                    new Part.Word(Mark.CAUTION, G + "outlet.gated", P + "outlets.status.gated", Symptom.SHED_OR_OFF),
                    new Part.Word(Mark.RUNNING, G + "outlet.paired", P + "outlets.status.paired", null),
                    new Part.Word(Mark.CAUTION, G + "needs",
                            () -> new Object[]{Num.of(512L), Num.of(0L)},
                            P + "outlets.status.needs", Symptom.SHED_OR_OFF))))
            .part(new Part.Status(P + "outlets.part.cord", List.of(
                    new Part.Word(Mark.RUNNING, G + "cord.held", P + "outlets.status.held", null),
                    new Part.Word(Mark.RUNNING, G + "cord.plugged",
                            () -> new Object[]{512},
                            P + "outlets.status.plugged", null),
                    new Part.Word(Mark.RUNNING, G + "cord.unplugged", P + "outlets.status.unplugged", null),
                    new Part.Word(Mark.FAULT, G + "cord.no_plug", P + "outlets.status.no_plug", Symptom.WILL_NOT_START),
                    new Part.Word(Mark.FAULT, G + "cord.too_far", P + "outlets.status.too_far", Symptom.WILL_NOT_START),
                    new Part.Word(Mark.FAULT, G + "cord.no_way", P + "outlets.status.no_way", Symptom.WILL_NOT_START),
                    new Part.Word(Mark.CAUTION, G + "cord.both_full", P + "outlets.status.both_full", Symptom.WILL_NOT_START),
                    new Part.Word(Mark.CAUTION, G + "cord.itself", P + "outlets.status.itself", Symptom.WILL_NOT_START),
                    new Part.Word(Mark.CAUTION, G + "cord.nothing_plugged", P + "outlets.status.nothing_plugged", Symptom.WILL_NOT_START),
                    new Part.Word(Mark.FAULT, G + "cord.gone", P + "outlets.status.gone", Symptom.WILL_NOT_START))))
            .part(new Part.Note(Part.NoteKind.NOTE, P + "outlets.note.share"))
            .part(new Part.Note(Part.NoteKind.CAUTION, P + "outlets.caution"))
            .part(new Part.Faults(
                    Symptom.READS_ZERO,
                    P + "outlets.fault.symptom",
                    List.of(
                            new Part.Step(P + "outlets.fault.lamp_grey", P + "outlets.fault.no_supply", P + "outlets.fault.no_supply.note"),
                            new Part.Step(P + "outlets.fault.gated", P + "outlets.fault.switched_off", P + "outlets.fault.switched_off.note"),
                            new Part.Step(P + "outlets.fault.getting_nothing", P + "outlets.fault.shed", P + "outlets.fault.shed.note")),
                    P + "fault.status_word", P + "outlets.fault.status_word.note", false))
            .build();

    /**
     * Returns the first two sheets, cables then indoor cable, as an immutable list. List.of
     * rejects null elements, so this must be called after the static initialisers have set CABLES
     * and INDOOR. A call made from inside those initialisers, before the fields are assigned,
     * would throw.
     */
    public static List<Sheet> before() {
        return List.of(CABLES, INDOOR);
    }

    /**
     * Returns the junction and outlet sheets in that order, under the same non-null rule as
     * before(). OUTLETS covers the power outlet, the duplex outlet and the appliance cord. Its
     * pass-through rating, plugged cord word and needs word each use their own literal 512. Its
     * buffer rating reads Configs.outletBuffer() only when that supplier is called.
     */
    public static List<Sheet> after() {
        return List.of(JUNCTIONS, OUTLETS);
    }

    /**
     * Joins before() and after() into one list of all four sheets, in the order CABLES, INDOOR,
     * JUNCTIONS, OUTLETS.
     */
    public static List<Sheet> all() {
        // A mutable ArrayList is needed because the lists from before() and after() are immutable
        // and cannot be appended to.
        var all = new ArrayList<Sheet>(before());
        all.addAll(after());
        // List.copyOf returns an unmodifiable list, so callers cannot add or remove sheets through
        // the result; each call builds a fresh list.
        return List.copyOf(all);
    }
}
