/*
 * Builds a fixed table of manual diagram figures once, when the class is first initialized, and
 * answers lookups against it by page id. Each private factory method assembles one ManualFigure
 * from FigureSheet builder chains. The static block hands every result to register, which stores
 * it under the figure's own pageId. After that only reads occur: has, sheetCount and sheet all
 * query the same map. A caller usually checks has or sheetCount first, then fetches sheets by
 * index from 0 up to the count minus one.
 */
package com.alsator.manual.figure;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registry of the manual's diagram figures, keyed by page id.
 *
 * <p>Each {@code figureX()} style method below builds one {@link ManualFigure}
 * from one or more {@link FigureSheet}s and is registered in the static block.
 * Positions and sizes are given as fractions of the sheet canvas.
 */
public final class ManualFigures {
    /**
     * The private constructor leaves only the static members usable, and the class itself never
     * calls it, so the map below is shared class state rather than per-object state.
     */
    private ManualFigures() {}

    /**
     * Maps each page id to its figure. It is written only from the static initializer, which
     * finishes before any public method of the class can run, and it is never modified afterwards,
     * so every lookup sees all 35 registered figures. As a HashMap it accepts null in get and
     * containsKey, which then simply finds nothing.
     */
    private static final Map<String, ManualFigure> FIGURES = new HashMap<>();

    static {
        // Registration order has no effect on lookups because the map is keyed, not ordered. The
        // key comes from the id string passed inside each factory, not from the method name:
        // clutchLinkCard registers as safety_clutch_link_card, autoVariableClutch as
        // auto_transmission_clutch and battleBridge as battle_screen_display. Pages must ask for
        // those exact strings.
        register(miniDisplay());
        register(flowMeter());
        register(holographicProjector());
        register(statsRecorder());
        register(memoryCog());
        register(statsHandheld());
        register(calculator());
        register(factoryLogicController());
        register(machineSelectionCard());
        register(clutchLinkCard());
        register(controlClutch());
        register(safetyClutch());
        register(autoVariableClutch());
        register(loadBalancer());
        register(smartGearshift());
        register(overflowGate());
        register(kineticFlywheel());
        register(aeroStatsLink());
        register(aeroSourceMatrix());
        register(contraptionInfo());
        register(aeroFlightDeck());
        register(aerolineDirector());
        register(hotAirBurnerTelemetry());
        register(rpmGovernor());
        register(pathScanner());
        register(pathfinderComputer());
        register(damageObserver());
        register(battleBridge());
        register(statsConfigurator());
        register(signalAntennas());
        register(statsAlarm());
        register(tableAlarmClock());
        register(statusTowerLight());
        register(freightManifestClipboard());
        register(dispatchBoard());
    }

    /**
     * Stores the figure under its own pageId. Map.put replaces any earlier entry with the same
     * key, so a second figure registered under a used id would hide the first. The 35 ids passed
     * by the factories in this class are all distinct, so each figure stays reachable.
     */
    private static void register(ManualFigure fig) {
        FIGURES.put(fig.pageId(), fig);
    }

    /** True if {@code pageId} names a figure-backed page. */
    public static boolean has(String pageId) {
        // A pure membership test that builds and inspects no sheet. Keys are compared exactly,
        // case included: has("memory_cog") is true, while has("Memory_Cog") and has(null) are
        // false.
        return FIGURES.containsKey(pageId);
    }

    /** How many sheets {@code pageId} renders (0 if unknown). */
    public static int sheetCount(String pageId) {
        // A missing id, including null, makes get return null, which becomes 0 instead of an
        // exception. For example, sheetCount("hot_air_burner_telemetry") is 1,
        // sheetCount("flow_meter") is 3, and any id not registered above gives 0. A caller that
        // loops from 0 to the count therefore draws nothing for an unknown page.
        ManualFigure fig = FIGURES.get(pageId);
        return fig == null ? 0 : fig.sheets().size();
    }

    /**
     * The sheet for {@code pageId} at slot {@code sheetIndex} (0-based), or null
     * if the page is unknown or the index is out of range.
     */
    public static FigureSheet sheet(String pageId, int sheetIndex) {
        ManualFigure fig = FIGURES.get(pageId);
        // The null test runs first so that fig.sheets() is never called on a missing figure. The
        // two index tests then keep the following get inside the list's bounds, where List.get
        // would otherwise throw. For memory_cog, which has two sheets, indices 0 and 1 return the
        // use and fill sheets, while -1 and 2 both return null.
        if (fig == null || sheetIndex < 0 || sheetIndex >= fig.sheets().size()) {
            return null;
        }
        // Indices follow the order of the List.of call in each factory. In every figure here,
        // index 0 is the sheet whose title starts with "1.", index 1 the one with "2.", and so on.
        return fig.sheets().get(sheetIndex);
    }

    // ==================================================================
    // Block figures
    // ==================================================================

    private static ManualFigure miniDisplay() {
        // Each box call takes an id, four canvas fractions, a title, a subtitle and a color.
        // Reading the fractions as left, top, width and height, the machine block spans 0.04 to
        // 0.32 across and the display panel spans 0.46 to 0.76, leaving the gap in which the arrow
        // between them falls. The arrow names its two ends by the id strings given to block and
        // panel, so renaming an id means renaming it in every arrow of the chain that uses it.
        FigureSheet choose =
                FigureSheet.builder("1. A compact wall readout")
                        .block("machine", 0.04f, 0.30f, 0.28f, 0.42f, "Machine", "beneath / linked", 0xFFBF9150)
                        .panel("mini", 0.46f, 0.24f, 0.30f, 0.52f, "Mini Display", "items, fluid, kinetic", 0xFF2F5F73)
                        .arrow("machine", "mini", 0xFFBF9150)
                        .noteCenter(
                                0.50f,
                                0.90f,
                                "Shows storage, fluids, boiler, and kinetic data at a glance.",
                                0xFF342718)
                        .build();

        // The two source blocks share x and size and differ only in top, 0.06 and 0.62, which
        // stacks local above linked on the left. Both arrows converge on the single "mini" panel.
        // The id "mini" recurs in all three sheets of this figure; each arrow here refers to boxes
        // declared earlier in the same builder chain.
        FigureSheet sources =
                FigureSheet.builder("2. Local or linked")
                        .block("under", 0.02f, 0.06f, 0.26f, 0.30f, "Local", "machine beneath", 0xFF4C6F32)
                        .block("link", 0.02f, 0.62f, 0.26f, 0.30f, "Linked", "Display Link", 0xFF66507F)
                        .panel("mini", 0.44f, 0.30f, 0.30f, 0.40f, "Mini Display", "relays source", 0xFF2F5F73)
                        .arrow("under", "mini", 0xFF4C6F32)
                        .arrow("link", "mini", 0xFF66507F)
                        .note(0.02f, 0.94f, "Right-click to choose what it tracks.", 0xFF342718)
                        .build();

        // This sheet has no arrows. The two half panels sit side by side, spanning 0.10 to 0.38
        // and 0.40 to 0.68 across, and the chip at 0.72 labels the combined result. A chip takes
        // no id, so no arrow can point at it. The left note at 0.92 sits below the centered
        // caption at 0.74.
        FigureSheet combine =
                FigureSheet.builder("3. Merge & filter")
                        .panel("left", 0.10f, 0.24f, 0.28f, 0.40f, "Mini", "left half", 0xFF2F5F73)
                        .panel("right", 0.40f, 0.24f, 0.28f, 0.40f, "Mini", "right half", 0xFF2F5F73)
                        .chip(0.72f, 0.34f, "= 2x1 wide", 0xFF8B641F)
                        .noteCenter(
                                0.50f,
                                0.74f,
                                "Two side by side merge into one wider display.",
                                0xFF342718)
                        .note(0.02f, 0.92f, "Hold a filter item while configuring to pin one item.", 0xFF342718)
                        .build();

        // The figure's page id is passed here rather than derived, and the list fixes the order in
        // which sheet(pageId, index) hands the sheets out.
        return new ManualFigure("mini_display", List.of(choose, sources, combine));
    }

    private static ManualFigure flowMeter() {
        // A left-to-right chain of three boxes starting at x 0.02, 0.38 and 0.76. The pump and the
        // tank share top 0.32 and height 0.36, while the meter panel is taller, with top 0.24 and
        // height 0.50. Their vertical middles come out at 0.50 and 0.49, so the chain reads as one
        // line with the meter standing out. The arrows carry the color of their source box.
        FigureSheet basics =
                FigureSheet.builder("1. A speed sign for pipes")
                        .block("pump", 0.02f, 0.32f, 0.22f, 0.36f, "Pump", "pushes fluid", 0xFFBF9150)
                        .panel("meter", 0.38f, 0.24f, 0.24f, 0.50f, "Flow Meter", "counts the flow", 0xFF2F5F73)
                        .block("tank", 0.76f, 0.32f, 0.22f, 0.36f, "Tank", "fluid lands here", 0xFF4A7C8F)
                        .arrow("pump", "meter", 0xFFBF9150)
                        .arrow("meter", "tank", 0xFF2F5F73)
                        .noteCenter(
                                0.50f,
                                0.84f,
                                "Put it in a pipe. Fluid flows through like normal, and it counts the speed.",
                                0xFF342718)
                        .note(0.02f, 0.95f, "Tank ahead full? Fluid stops, so it reads Idle, not Flowing.", 0xFF342718)
                        .build();

        // The three chips step down by 0.16, at 0.24, 0.40 and 0.56, and start at x 0.62. That
        // places them inside the screen panel, which runs from 0.58 to 0.98 across and from 0.12
        // to 0.72 down, so they read as lines on that screen.
        FigureSheet view =
                FigureSheet.builder("2. See the numbers")
                        .panel("meter", 0.02f, 0.34f, 0.22f, 0.34f, "Flow Meter", "on the pipe", 0xFF2F5F73)
                        .block("link", 0.30f, 0.36f, 0.20f, 0.30f, "Display Link", "aim at screen", 0xFF4C6F32)
                        .panel("screen", 0.58f, 0.12f, 0.40f, 0.60f, "Stats Screen", "Specialized mode", 0xFF66507F)
                        .arrow("meter", "link", 0xFF2F5F73)
                        .arrow("link", "screen", 0xFF4C6F32)
                        .chip(0.62f, 0.24f, "Speed mB/t", 0xFF8B641F)
                        .chip(0.62f, 0.40f, "Fluid & way", 0xFF4A7C8F)
                        .chip(0.62f, 0.56f, "Total moved", 0xFF7E9352)
                        .noteCenter(
                                0.50f,
                                0.90f,
                                "The screen shows the speed, the fluid, the way it goes, and the total.",
                                0xFF342718)
                        .build();

        // The rule block fans out to two outputs. Each of these arrows takes the color of the box
        // it points to: the alarm arrow shares the alarm's value and the redstone arrow the
        // redstone's. On the first sheet of this figure, arrows instead take their source box's
        // color.
        FigureSheet warn =
                FigureSheet.builder("3. Alarm & redstone")
                        .panel("meter", 0.02f, 0.34f, 0.22f, 0.34f, "Flow Meter", "watches flow", 0xFF2F5F73)
                        .block("rule", 0.30f, 0.34f, 0.22f, 0.34f, "Your rule", "Flowing / Amount", 0xFF8B641F)
                        .block("alarm", 0.60f, 0.06f, 0.36f, 0.30f, "Alarm", "warns you", 0xFFA8492B)
                        .block("redstone", 0.60f, 0.52f, 0.36f, 0.32f, "Redstone", "screen AND pipe", 0xFF8A5425)
                        .arrow("meter", "rule", 0xFF2F5F73)
                        .arrow("rule", "alarm", 0xFFA8492B)
                        .arrow("rule", "redstone", 0xFF8A5425)
                        .noteCenter(
                                0.50f,
                                0.92f,
                                "Turn it on in the screen. It can beep and send redstone when your rule is met.",
                                0xFF342718)
                        .build();

        return new ManualFigure("flow_meter", List.of(basics, view, warn));
    }

    private static ManualFigure holographicProjector() {
        // A three-stage chain of sources, projector and holograms, spanning 0.02 to 0.28, 0.38 to
        // 0.64 and 0.74 to 0.98 across. The caption at y 0.90 sits below every box, the lowest of
        // which ends at 0.76.
        FigureSheet project =
                FigureSheet.builder("1. Your factory dashboard")
                        .block("sources", 0.02f, 0.28f, 0.26f, 0.44f, "Sources", "machines", 0xFFBF9150)
                        .block("proj", 0.38f, 0.24f, 0.26f, 0.52f, "Projector", "central display", 0xFF66507F)
                        .panel("holo", 0.74f, 0.24f, 0.24f, 0.52f, "Holograms", "floating readouts", 0xFF4A7C8F)
                        .arrow("sources", "proj", 0xFFBF9150)
                        .arrow("proj", "holo", 0xFF66507F)
                        .noteCenter(
                                0.50f,
                                0.90f,
                                "Renders the channels you pick as floating holograms.",
                                0xFF342718)
                        .build();

        // Two inputs stacked on the left converge on the projector. The scanner block is slightly
        // taller than the link block, 0.32 against 0.30, and runs from 0.60 to 0.92, just above
        // the left note at 0.94.
        FigureSheet inputs =
                FigureSheet.builder("2. Two ways to feed it")
                        .block("link", 0.02f, 0.06f, 0.30f, 0.30f, "Display Link", "send a channel", 0xFF4C6F32)
                        .block("scan", 0.02f, 0.60f, 0.30f, 0.32f, "Scanner", "gauges, tanks, stations", 0xFF8B641F)
                        .block("proj", 0.48f, 0.30f, 0.28f, 0.40f, "Projector", "collects both", 0xFF66507F)
                        .arrow("link", "proj", 0xFF4C6F32)
                        .arrow("scan", "proj", 0xFF8B641F)
                        .note(
                                0.02f,
                                0.94f,
                                "Enable the built-in scanner to auto-pick nearby supported blocks.",
                                0xFF342718)
                        .build();

        // The projector feeds both outputs, and each arrow's color matches its target box. The
        // chip at x 0.74 names a separate item that has no box or arrow of its own on this sheet.
        FigureSheet tune =
                FigureSheet.builder("3. Tune & output")
                        .block("proj", 0.04f, 0.30f, 0.26f, 0.40f, "Projector", "control room", 0xFF66507F)
                        .panel("holo", 0.40f, 0.08f, 0.30f, 0.34f, "Holograms", "glance readouts", 0xFF4A7C8F)
                        .block("redstone", 0.40f, 0.56f, 0.30f, 0.32f, "Redstone", "from a channel", 0xFF8A5425)
                        .arrow("proj", "holo", 0xFF4A7C8F)
                        .arrow("proj", "redstone", 0xFF8A5425)
                        .chip(0.74f, 0.34f, "Stats Configurator", 0xFF2F5F73)
                        .noteCenter(
                                0.50f,
                                0.94f,
                                "Place it on a solid block where you want a live dashboard.",
                                0xFF342718)
                        .build();

        return new ManualFigure("holographic_projector", List.of(project, inputs, tune));
    }

    private static ManualFigure statsRecorder() {
        // The recorder panel ends at x 0.68 (0.40 + 0.28), so the status chip at 0.74 sits just to
        // its right without overlapping it.
        FigureSheet capture =
                FigureSheet.builder("1. The capture box")
                        .block("source", 0.02f, 0.30f, 0.26f, 0.40f, "Source", "a stat to log", 0xFFBF9150)
                        .panel("rec", 0.40f, 0.22f, 0.28f, 0.56f, "Recorder", "stores samples", 0xFF7E9352)
                        .arrow("source", "rec", 0xFFBF9150)
                        .chip(0.74f, 0.34f, "armed / recording", 0xFF4C6F32)
                        .noteCenter(
                                0.50f,
                                0.90f,
                                "Right-click empty-handed to see armed, recording, paused, or waiting.",
                                0xFF342718)
                        .build();

        // "panel" here is only an id string for a block call, not a panel call. The arrows need
        // nothing but that id, so the kind of box and the id are independent.
        FigureSheet feed =
                FigureSheet.builder("2. Two ways to capture")
                        .block("link", 0.02f, 0.06f, 0.30f, 0.30f, "Display Link", "sends data in", 0xFF4C6F32)
                        .block("panel", 0.02f, 0.60f, 0.34f, 0.32f, "Near a Stats Display", "auto-mirrors it", 0xFF2F5F73)
                        .panel("rec", 0.50f, 0.30f, 0.28f, 0.40f, "Recorder", "arms itself", 0xFF7E9352)
                        .arrow("link", "rec", 0xFF4C6F32)
                        .arrow("panel", "rec", 0xFF2F5F73)
                        .note(
                                0.02f,
                                0.94f,
                                "Placed beside a panel, it mirrors that panel's main channel.",
                                0xFF342718)
                        .build();

        // Both arrows end at the "filled" block: the recorder and the empty cog are the two
        // inputs, and the filled cog is the result. The cog block sits high, from 0.08 to 0.38
        // down, and the result low, from 0.50 to 0.84, so the two arrows approach it from
        // different heights.
        FigureSheet save =
                FigureSheet.builder("3. Save a snapshot")
                        .panel("rec", 0.04f, 0.30f, 0.28f, 0.40f, "Recorder", "has samples", 0xFF7E9352)
                        .block("cog", 0.42f, 0.08f, 0.24f, 0.30f, "Empty Cog", "in hand", 0xFF8B641F)
                        .block("filled", 0.70f, 0.50f, 0.26f, 0.34f, "Filled Cog", "portable snapshot", 0xFFBF9150)
                        .arrow("rec", "filled", 0xFF7E9352)
                        .arrow("cog", "filled", 0xFF8B641F)
                        .noteCenter(
                                0.50f,
                                0.94f,
                                "Interact with an empty Memory Cog to copy the stored samples.",
                                0xFF342718)
                        .build();

        return new ManualFigure("stats_recorder", List.of(capture, feed, save));
    }

    private static ManualFigure memoryCog() {
        // The recorder panel reuses the color value given to the recorder in statsRecorder, and
        // the handheld panel reuses the value from statsHandheld. The same device therefore keeps
        // one color across pages.
        FigureSheet use =
                FigureSheet.builder("1. Portable stat memory")
                        .panel("rec", 0.02f, 0.30f, 0.26f, 0.40f, "Recorder", "with samples", 0xFF7E9352)
                        .block("cog", 0.40f, 0.28f, 0.22f, 0.44f, "Memory Cog", "carries data", 0xFF8B641F)
                        .panel("hand", 0.72f, 0.26f, 0.26f, 0.48f, "Handheld", "replays graph", 0xFF2F5F73)
                        .arrow("rec", "cog", 0xFF7E9352)
                        .arrow("cog", "hand", 0xFF8B641F)
                        .noteCenter(
                                0.50f,
                                0.90f,
                                "Record once, then carry the graph anywhere in a cog.",
                                0xFF342718)
                        .build();

        // A text-only sheet with three chips at y 0.08, 0.32 and 0.56, spaced 0.24 apart, and a
        // note at 0.84. It declares no box, so it has no arrow either.
        FigureSheet fill =
                FigureSheet.builder("2. Fill & replay")
                        .chip(0.02f, 0.08f, "Empty cog on Recorder = write", 0xFF8B641F)
                        .chip(0.02f, 0.32f, "Filled cog glints + tooltip", 0xFFBF9150)
                        .chip(0.02f, 0.56f, "Off-hand + open Handheld = replay", 0xFF2F5F73)
                        .note(
                                0.02f,
                                0.84f,
                                "Tooltip shows metric, samples, source, position, dimension.",
                                0xFF342718)
                        .build();

        return new ManualFigure("memory_cog", List.of(use, fill));
    }

    private static ManualFigure statsHandheld() {
        // A single source-to-view pair. The handheld panel's color matches the one used for it on
        // the memory cog page.
        FigureSheet concept =
                FigureSheet.builder("1. A pocket terminal")
                        .block("target", 0.02f, 0.30f, 0.30f, 0.40f, "Linked target", "panel / recorder / board", 0xFFBF9150)
                        .panel("hand", 0.46f, 0.22f, 0.30f, 0.56f, "Handheld", "live graphs", 0xFF2F5F73)
                        .arrow("target", "hand", 0xFFBF9150)
                        .noteCenter(
                                0.50f,
                                0.90f,
                                "Carry a remote view of a machine in your hand.",
                                0xFF342718)
                        .build();

        // Chips and boxes share this sheet. The numbered chips fill the upper part at 0.10 and
        // 0.34, and the target and handheld pair starts from 0.54 down. The note at 0.96 is placed
        // lower than any other note in this class.
        FigureSheet link =
                FigureSheet.builder("2. Link, then open")
                        .chip(0.02f, 0.10f, "1. Use it on a target = link", 0xFF4C6F32)
                        .chip(0.02f, 0.34f, "2. Right-click air = open", 0xFF2F5F73)
                        .block("target", 0.04f, 0.56f, 0.28f, 0.34f, "Target", "panel / recorder", 0xFFBF9150)
                        .panel("hand", 0.44f, 0.54f, 0.30f, 0.38f, "Handheld", "shows it", 0xFF2F5F73)
                        .arrow("target", "hand", 0xFFBF9150)
                        .note(
                                0.02f,
                                0.96f,
                                "Reports if the link is missing, out of range, or in another dimension.",
                                0xFF342718)
                        .build();

        // Both inputs point into the handheld, and each arrow carries its source box's color
        // value.
        FigureSheet reach =
                FigureSheet.builder("3. Extend the reach")
                        .block("antenna", 0.02f, 0.08f, 0.30f, 0.30f, "Antennas", "extend range", 0xFF8B641F)
                        .block("trt", 0.02f, 0.60f, 0.30f, 0.32f, "TRT target", "bridge dimensions", 0xFF66507F)
                        .panel("hand", 0.50f, 0.30f, 0.28f, 0.40f, "Handheld", "farther reach", 0xFF2F5F73)
                        .arrow("antenna", "hand", 0xFF8B641F)
                        .arrow("trt", "hand", 0xFF66507F)
                        .note(
                                0.02f,
                                0.94f,
                                "Hold a filled Memory Cog in the off hand to replay a stored graph.",
                                0xFF342718)
                        .build();

        return new ManualFigure("stats_handheld", List.of(concept, link, reach));
    }

    /**
     * The display panel ends at x 0.74 (0.42 + 0.32). The chip therefore starts at 0.80, the
     * rightmost chip position used anywhere in this class.
     */
    private static ManualFigure calculator() {
        FigureSheet use =
                FigureSheet.builder("1. Pocket math block")
                        .block("buttons", 0.02f, 0.28f, 0.28f, 0.44f, "Buttons", "build expression", 0xFFBF9150)
                        .panel("display", 0.42f, 0.22f, 0.32f, 0.56f, "Display", "result or error", 0xFF4C6F32)
                        .arrow("buttons", "display", 0xFFBF9150)
                        .chip(0.80f, 0.34f, "click = full screen", 0xFF2F5F73)
                        .noteCenter(
                                0.50f,
                                0.90f,
                                "C and backspace edit; recent calculations are stored.",
                                0xFF342718)
                        .build();

        // Six identical blocks form a grid of three columns and two rows. The columns start at
        // 0.06, 0.34 and 0.62 with width 0.24, leaving gaps of 0.04, and the rows start at 0.14
        // and 0.42 with height 0.22. The grid ends at 0.64 down, above the caption at 0.74. The
        // ids a to f are never used by an arrow.
        FigureSheet panel =
                FigureSheet.builder("2. Build a big panel")
                        .block("a", 0.06f, 0.14f, 0.24f, 0.22f, "Calc", "", 0xFF7E9352)
                        .block("b", 0.34f, 0.14f, 0.24f, 0.22f, "Calc", "", 0xFF7E9352)
                        .block("c", 0.62f, 0.14f, 0.24f, 0.22f, "Calc", "", 0xFF7E9352)
                        .block("d", 0.06f, 0.42f, 0.24f, 0.22f, "Calc", "", 0xFF7E9352)
                        .block("e", 0.34f, 0.42f, 0.24f, 0.22f, "Calc", "", 0xFF7E9352)
                        .block("f", 0.62f, 0.42f, 0.24f, 0.22f, "Calc", "", 0xFF7E9352)
                        .noteCenter(
                                0.50f,
                                0.74f,
                                "Sneak-place a matching Calculator to auto-fill a 2x3 panel.",
                                0xFF342718)
                        .build();

        // Three chips form one row at y 0.12. The wide graph panel spans 0.10 to 0.90 across and
        // 0.36 to 0.84 down, and the caption sits at 0.92 below it.
        FigureSheet sci =
                FigureSheet.builder("3. Scientific mode")
                        .chip(0.02f, 0.12f, "x, powers", 0xFF4A7C8F)
                        .chip(0.40f, 0.12f, "pi, e", 0xFF66507F)
                        .chip(0.70f, 0.12f, "functions", 0xFF8B641F)
                        .panel("graph", 0.10f, 0.36f, 0.80f, 0.48f, "Graph", "plot formulas", 0xFF4C6F32)
                        .noteCenter(0.50f, 0.92f, "Unlocks graphing and advanced formulas.", 0xFF342718)
                        .build();

        return new ManualFigure("calculator", List.of(use, panel, sci));
    }

    private static ManualFigure factoryLogicController() {
        // Watched machines feed the controller, which drives the clutch. The three boxes span 0.02
        // to 0.30, 0.38 to 0.64 and 0.74 to 0.98.
        FigureSheet concept =
                FigureSheet.builder("1. Stop idle branches")
                        .block("machines", 0.02f, 0.28f, 0.28f, 0.44f, "Watched", "presses, mixers", 0xFFBF9150)
                        .panel("flc", 0.38f, 0.22f, 0.26f, 0.56f, "Controller", "idle timer", 0xFF8A5425)
                        .block("clutch", 0.74f, 0.28f, 0.24f, 0.44f, "Control Clutch", "RUN / STOP", 0xFF2F5F73)
                        .arrow("machines", "flc", 0xFFBF9150)
                        .arrow("flc", "clutch", 0xFF8A5425)
                        .noteCenter(
                                0.50f,
                                0.90f,
                                "Idle too long? It STOPs the branch; work resumes -> RUN.",
                                0xFF342718)
                        .build();

        // The two cards stack on the left, from 0.12 to 0.42 and from 0.50 to 0.80 down. The
        // controller-row panel runs from 0.26 to 0.70 down, so both arrows can meet it from the
        // left.
        FigureSheet cards =
                FigureSheet.builder("2. One row = two cards")
                        .block("sel", 0.04f, 0.12f, 0.40f, 0.30f, "Machine Selection", "what to watch", 0xFF8B641F)
                        .block("link", 0.04f, 0.50f, 0.40f, 0.30f, "Clutch Link", "which clutch", 0xFF4C6F32)
                        .panel("flc", 0.58f, 0.26f, 0.30f, 0.44f, "Controller row", "pairs them", 0xFF8A5425)
                        .arrow("sel", "flc", 0xFF8B641F)
                        .arrow("link", "flc", 0xFF4C6F32)
                        .noteCenter(0.50f, 0.92f, "Each row needs both cards together.", 0xFF342718)
                        .build();

        // A text-only sheet with chips 0.24 apart at 0.10, 0.34 and 0.58, followed by one note at
        // 0.86.
        FigureSheet timing =
                FigureSheet.builder("3. Timing & states")
                        .chip(0.02f, 0.10f, "+/- sets idle time", 0xFF8A5425)
                        .chip(0.02f, 0.34f, "Pause: off until Reset", 0xFF8B641F)
                        .chip(0.02f, 0.58f, "Work resumes = RUN", 0xFF4C6F32)
                        .note(
                                0.02f,
                                0.86f,
                                "Mount a TRT Signal Antenna for Overworld<->Nether clutch links.",
                                0xFF342718)
                        .build();

        return new ManualFigure("factory_logic_controller", List.of(concept, cards, timing));
    }

    private static ManualFigure machineSelectionCard() {
        // The card block spans 0.48 to 0.78 across, to the right of the machine block that ends at
        // 0.32.
        FigureSheet pick =
                FigureSheet.builder("1. Pick what to watch")
                        .block("machine", 0.04f, 0.30f, 0.28f, 0.40f, "Machine", "sneak-click to store type", 0xFFBF9150)
                        .block("card", 0.48f, 0.26f, 0.30f, 0.48f, "Selection Card", "remembers the type", 0xFF8B641F)
                        .arrow("machine", "card", 0xFFBF9150)
                        .noteCenter(
                                0.50f,
                                0.90f,
                                "Sneak + right-click a machine to store its type.",
                                0xFF342718)
                        .build();

        // The corners sit on a diagonal. Corner A's lower-right point is (0.28, 0.42) and corner
        // B's upper-left point is (0.70, 0.54). The watched box spans 0.34 to 0.64 both ways, so
        // it lies between the two corners, and both arrows point inward to it.
        FigureSheet area =
                FigureSheet.builder("2. Mark the area")
                        .block("a", 0.06f, 0.16f, 0.22f, 0.26f, "Corner A", "click 1", 0xFF4C6F32)
                        .block("b", 0.70f, 0.54f, 0.22f, 0.26f, "Corner B", "click 2", 0xFF4C6F32)
                        .block("box", 0.34f, 0.34f, 0.30f, 0.30f, "Watched box", "the region", 0xFF8B641F)
                        .arrow("a", "box", 0xFF4C6F32)
                        .arrow("b", "box", 0xFF4C6F32)
                        .note(
                                0.02f,
                                0.92f,
                                "Hold the card to preview; pair it with the Clutch Link Card in one row.",
                                0xFF342718)
                        .build();

        return new ManualFigure("machine_selection_card", List.of(pick, area));
    }

    private static ManualFigure clutchLinkCard() {
        // A three-stage chain from the clutch through the card to the controller, with each arrow
        // carrying its source box's color value.
        FigureSheet link =
                FigureSheet.builder("1. Name the clutch")
                        .block("clutch", 0.04f, 0.30f, 0.28f, 0.40f, "Control Clutch", "right-click to store", 0xFF2F5F73)
                        .block("card", 0.42f, 0.28f, 0.26f, 0.44f, "Link Card", "holds its position", 0xFF4C6F32)
                        .panel("flc", 0.74f, 0.28f, 0.24f, 0.44f, "Controller", "commands it", 0xFF8A5425)
                        .arrow("clutch", "card", 0xFF2F5F73)
                        .arrow("card", "flc", 0xFF4C6F32)
                        .noteCenter(
                                0.50f,
                                0.90f,
                                "Tells one row which clutch it may command.",
                                0xFF342718)
                        .build();

        // The three chips all start at x 0.02, one above another, and the closing note sits at
        // 0.86.
        FigureSheet use =
                FigureSheet.builder("2. Use it")
                        .chip(0.02f, 0.12f, "Right-click clutch = store", 0xFF2F5F73)
                        .chip(0.02f, 0.36f, "Pair with Selection Card", 0xFF8B641F)
                        .chip(0.02f, 0.60f, "Sneak-click air = clear", 0xFF8A5425)
                        .note(
                                0.02f,
                                0.86f,
                                "Normal setup: Controller + Selection Card + Control Clutch.",
                                0xFF342718)
                        .build();

        // Stored under "safety_clutch_link_card", so a lookup for this page must use that string,
        // not one built from the method name.
        return new ManualFigure("safety_clutch_link_card", List.of(link, use));
    }

    private static ManualFigure controlClutch() {
        // Power, clutch and machines form one horizontal chain. The clutch block is the tallest of
        // the three, 0.52 against 0.40.
        FigureSheet place =
                FigureSheet.builder("1. The branch switch")
                        .block("power", 0.02f, 0.30f, 0.22f, 0.40f, "Power", "shaft line", 0xFFBF9150)
                        .block("clutch", 0.34f, 0.24f, 0.28f, 0.52f, "Control Clutch", "RUN / STOP gate", 0xFF2F5F73)
                        .block("machines", 0.72f, 0.30f, 0.26f, 0.40f, "Machines", "downstream", 0xFF4C6F32)
                        .arrow("power", "clutch", 0xFFBF9150)
                        .arrow("clutch", "machines", 0xFF2F5F73)
                        .noteCenter(
                                0.50f,
                                0.90f,
                                "It does not tune speed - it only follows RUN/STOP.",
                                0xFF342718)
                        .build();

        // The card and the controller both point into the clutch from the left. The two boxes
        // stack at 0.12 and 0.54 down and share x and size.
        FigureSheet link =
                FigureSheet.builder("2. Wire it up")
                        .block("card", 0.04f, 0.12f, 0.34f, 0.30f, "Clutch Link Card", "right-click to link", 0xFF4C6F32)
                        .panel("flc", 0.04f, 0.54f, 0.34f, 0.30f, "Controller", "inserts the card", 0xFF8A5425)
                        .block("clutch", 0.54f, 0.30f, 0.30f, 0.40f, "Control Clutch", "obeys the row", 0xFF2F5F73)
                        .arrow("card", "clutch", 0xFF4C6F32)
                        .arrow("flc", "clutch", 0xFF8A5425)
                        .note(
                                0.02f,
                                0.92f,
                                "Comparator / redstone output reports status outside the menu.",
                                0xFF342718)
                        .build();

        return new ManualFigure("control_clutch", List.of(place, link));
    }

    private static ManualFigure safetyClutch() {
        // The same three-box geometry as the control clutch's first sheet, except that the clutch
        // block here is 0.56 tall, from 0.22 to 0.78.
        FigureSheet overload =
                FigureSheet.builder("1. A kinetic safety valve")
                        .block("power", 0.02f, 0.30f, 0.22f, 0.40f, "Network", "stress flows", 0xFFBF9150)
                        .block("clutch", 0.34f, 0.22f, 0.28f, 0.56f, "Safety Clutch", "monitors stress", 0xFFA8492B)
                        .block("machines", 0.72f, 0.30f, 0.26f, 0.40f, "Machines", "protected", 0xFF4C6F32)
                        .arrow("power", "clutch", 0xFFBF9150)
                        .arrow("clutch", "machines", 0xFFA8492B)
                        .noteCenter(
                                0.50f,
                                0.90f,
                                "On overload it trips and cuts power downstream.",
                                0xFF342718)
                        .build();

        // A text-only sheet: three settings chips and one note.
        FigureSheet tune =
                FigureSheet.builder("2. Trip settings")
                        .chip(0.02f, 0.12f, "Threshold: trip point", 0xFFA8492B)
                        .chip(0.02f, 0.36f, "Hysteresis: re-arm gap", 0xFF8B641F)
                        .chip(0.02f, 0.60f, "Latched, or auto-reset", 0xFF4C6F32)
                        .note(
                                0.02f,
                                0.86f,
                                "Place inline anywhere a machine line should fail safe.",
                                0xFF342718)
                        .build();

        return new ManualFigure("safety_clutch", List.of(overload, tune));
    }

    private static ManualFigure autoVariableClutch() {
        // The same source, clutch and machines layout as the safety clutch's first sheet.
        FigureSheet auto =
                FigureSheet.builder("1. Self-tuning gear")
                        .block("source", 0.02f, 0.30f, 0.22f, 0.40f, "Source", "raw power", 0xFFBF9150)
                        .block("clutch", 0.34f, 0.22f, 0.28f, 0.56f, "Auto Clutch", "stress governor", 0xFF66507F)
                        .block("machines", 0.72f, 0.30f, 0.26f, 0.40f, "Machines", "steady load", 0xFF4C6F32)
                        .arrow("source", "clutch", 0xFFBF9150)
                        .arrow("clutch", "machines", 0xFF66507F)
                        .noteCenter(
                                0.50f,
                                0.90f,
                                "It changes ratio on its own to hold a target stress.",
                                0xFF342718)
                        .build();

        // The low and high blocks stack on the left, and both arrows enter the band panel. Each
        // arrow carries its source box's color value.
        FigureSheet answer =
                FigureSheet.builder("2. How it reacts")
                        .block("low", 0.04f, 0.12f, 0.34f, 0.28f, "Stress low", "speeds up", 0xFF4C6F32)
                        .block("high", 0.04f, 0.52f, 0.34f, 0.28f, "Stress high", "slows down", 0xFFA8492B)
                        .panel("band", 0.54f, 0.28f, 0.34f, 0.44f, "Target band", "min/max RPM", 0xFF66507F)
                        .arrow("low", "band", 0xFF4C6F32)
                        .arrow("high", "band", 0xFFA8492B)
                        .note(
                                0.02f,
                                0.92f,
                                "If power drops out it holds neutral until it returns.",
                                0xFF342718)
                        .build();

        // Stored under "auto_transmission_clutch", so a lookup must use that string rather than
        // one built from the method name.
        return new ManualFigure("auto_transmission_clutch", List.of(auto, answer));
    }

    private static ManualFigure loadBalancer() {
        // The layout is mirror-symmetric about x 0.50. The power block (0.38 + 0.24 / 2) and the
        // balancer (0.36 + 0.28 / 2) are both centered on 0.50. The left branch spans 0.04 to 0.34
        // and the right branch 0.66 to 0.96, each 0.16 from the center line. The flow runs top to
        // bottom: power ends at 0.28 down and the balancer starts at 0.36.
        FigureSheet split =
                FigureSheet.builder("1. Split one shaft in two")
                        .block("power", 0.38f, 0.04f, 0.24f, 0.24f, "Power", "rear face", 0xFFBF9150)
                        .panel("bal", 0.36f, 0.36f, 0.28f, 0.30f, "Balancer", "divides load", 0xFF7E9352)
                        .block("left", 0.04f, 0.70f, 0.30f, 0.24f, "Left branch", "a share", 0xFF4C6F32)
                        .block("right", 0.66f, 0.70f, 0.30f, 0.24f, "Right branch", "a share", 0xFF4A7C8F)
                        .arrow("power", "bal", 0xFFBF9150)
                        .arrow("bal", "left", 0xFF4C6F32)
                        .arrow("bal", "right", 0xFF4A7C8F)
                        .noteCenter(
                                0.50f,
                                0.74f,
                                "Rear takes power; left & right feed the two branches.",
                                0xFF342718)
                        .build();

        // The two mode blocks stack on the left, from 0.16 to 0.48 and from 0.56 to 0.88, with no
        // arrows. The note sits beneath them at 0.94.
        FigureSheet modes =
                FigureSheet.builder("2. Strict or Elastic")
                        .block("strict", 0.04f, 0.16f, 0.42f, 0.32f, "Strict", "each keeps its share", 0xFF4A7C8F)
                        .block("elastic", 0.04f, 0.56f, 0.42f, 0.32f, "Elastic", "borrows headroom", 0xFF4C6F32)
                        .note(
                                0.04f,
                                0.94f,
                                "Set a stress band and the split; it reports missing input or bad topology.",
                                0xFF342718)
                        .build();

        return new ManualFigure("load_balancer", List.of(split, modes));
    }

    private static ManualFigure smartGearshift() {
        // Input, gearshift and output form one horizontal chain, with the gearshift panel taller
        // than its neighbours.
        FigureSheet stage =
                FigureSheet.builder("1. Redstone speed presets")
                        .block("in", 0.02f, 0.30f, 0.22f, 0.40f, "Input", "any RPM", 0xFFBF9150)
                        .panel("gear", 0.34f, 0.22f, 0.28f, 0.56f, "Smart Gearshift", "redstone picks stage", 0xFF4A7C8F)
                        .block("out", 0.72f, 0.30f, 0.26f, 0.40f, "Output", "target RPM", 0xFF4C6F32)
                        .arrow("in", "gear", 0xFFBF9150)
                        .arrow("gear", "out", 0xFF4A7C8F)
                        .noteCenter(0.50f, 0.90f, "Power level 0-15 selects the speed stage.", 0xFF342718)
                        .build();

        // The title's 16 stages add up as level 0 plus levels 1 to 15, which matches the redstone
        // range 0 to 15 on the previous sheet.
        FigureSheet stages =
                FigureSheet.builder("2. 16 stages")
                        .chip(0.02f, 0.12f, "Level 0 = pass through", 0xFF4C6F32)
                        .chip(0.02f, 0.36f, "Levels 1-15 = 8..256 RPM", 0xFF4A7C8F)
                        .chip(0.02f, 0.60f, "Never exceeds 256 RPM", 0xFF8B641F)
                        .note(
                                0.02f,
                                0.86f,
                                "A Display Link can show stage, target, source RPM, and direction.",
                                0xFF342718)
                        .build();

        return new ManualFigure("smart_gearshift", List.of(stage, stages));
    }

    private static ManualFigure overflowGate() {
        // The three side blocks start at 0.06, 0.39 and 0.72 down with height 0.22, leaving gaps
        // of 0.11 and ending at 0.94. The middle side is centered at 0.50 (0.39 + 0.11), as are
        // the gate (0.30 + 0.20) and the belt (0.34 + 0.16), so the open route runs straight
        // across. This sheet has no caption.
        FigureSheet gate =
                FigureSheet.builder("1. A smart belt splitter")
                        .block("belt", 0.02f, 0.34f, 0.24f, 0.32f, "Belt in", "buffered stack", 0xFFBF9150)
                        .panel("gate", 0.34f, 0.30f, 0.26f, 0.40f, "Overflow Gate", "sorts to 3 sides", 0xFF7E9352)
                        .block("s1", 0.70f, 0.06f, 0.26f, 0.22f, "Side", "filtered", 0xFF4C6F32)
                        .block("s2", 0.70f, 0.39f, 0.26f, 0.22f, "Side", "open", 0xFF4A7C8F)
                        .block("s3", 0.70f, 0.72f, 0.26f, 0.22f, "Side", "overflow", 0xFF8B641F)
                        .arrow("belt", "gate", 0xFFBF9150)
                        .arrow("gate", "s1", 0xFF4C6F32)
                        .arrow("gate", "s2", 0xFF4A7C8F)
                        .arrow("gate", "s3", 0xFF8B641F)
                        .build();

        // The chips list the routing order top to bottom, at 0.12, 0.36 and 0.60.
        FigureSheet rules =
                FigureSheet.builder("2. Routing priority")
                        .chip(0.02f, 0.12f, "1. Matching filtered side", 0xFF4C6F32)
                        .chip(0.02f, 0.36f, "2. Any open side", 0xFF4A7C8F)
                        .chip(0.02f, 0.60f, "3. Chosen overflow side", 0xFF8B641F)
                        .note(
                                0.02f,
                                0.86f,
                                "Right-click to see routing; sneak-click to take back the buffer.",
                                0xFF342718)
                        .build();

        return new ManualFigure("overflow_gate", List.of(gate, rules));
    }

    /**
     * Across the three sheets, one color value stands for charging and another for discharging.
     * The surplus arrow on the first sheet reuses the charge gear block's value rather than its
     * own source box's color. The wheel-to-network arrow shares its value with the network and
     * discharge gear blocks.
     */
    private static ManualFigure kineticFlywheel() {
        // Sheet 1 - where the surplus goes and where the reserve is spent.
        FigureSheet loop =
                FigureSheet.builder("1. An SU battery for your shafts")
                        .block("surplus", 0.04f, 0.10f, 0.26f, 0.30f, "Surplus", "engines spare SU", 0xFFBF9150)
                        .panel("wheel", 0.37f, 0.30f, 0.26f, 0.40f, "Flywheel", "SU reserve", 0xFF2F5F73)
                        .block("net", 0.70f, 0.30f, 0.26f, 0.40f, "Network", "your machines", 0xFF4A7C8F)
                        .arrow("surplus", "wheel", 0xFF4C6F32)
                        .arrow("wheel", "net", 0xFF4A7C8F)
                        .noteCenter(
                                0.50f,
                                0.88f,
                                "Banks spare SU as a consumer, then powers the line when engines stop.",
                                0xFF342718)
                        .build();

        // Sheet 2 - the charge/hold/discharge cycle.
        FigureSheet cycle =
                FigureSheet.builder("2. Charge, hold, discharge")
                        .chip(0.02f, 0.12f, "Surplus power -> CHARGE", 0xFF4C6F32)
                        .chip(0.02f, 0.36f, "Reserve full -> HOLD", 0xFF8B641F)
                        .chip(0.02f, 0.60f, "Network idle -> DISCHARGE", 0xFF4A7C8F)
                        .note(
                                0.02f,
                                0.86f,
                                "Flips on its own: ~180s to fill, ~90s of full-load backup (15 min idle).",
                                0xFF342718)
                        .build();

        // Sheet 3 - gear and mass settings.
        FigureSheet tune =
                FigureSheet.builder("3. Tune the wheel")
                        .block("charge", 0.04f, 0.12f, 0.42f, 0.30f, "Charge gear", "fill speed 1-3", 0xFF4C6F32)
                        .block("discharge", 0.04f, 0.50f, 0.42f, 0.30f, "Discharge gear", "peak output 1-3", 0xFF4A7C8F)
                        .chip(0.52f, 0.16f, "Add Flywheels = Mass x1..x4", 0xFF66507F)
                        .chip(0.52f, 0.42f, "More mass = more power & reserve", 0xFF8B641F)
                        .note(
                                0.02f,
                                0.88f,
                                "RPM sags from 256 as the reserve drains, but torque stays rated.",
                                0xFF342718)
                        .build();

        // The figure has three sheets, so sheetCount("kinetic_flywheel") is 3.
        return new ManualFigure("kinetic_flywheel", List.of(loop, cycle, tune));
    }

    // ==================================================================
    // Aeronautics figures
    // ==================================================================

    private static ManualFigure aeroStatsLink() {
        // Aeronautics block, Display Link and Stats panel form one chain. The three boxes span
        // 0.02 to 0.32, 0.40 to 0.64 and 0.74 to 0.98.
        FigureSheet bridge =
                FigureSheet.builder("1. A bridge to Create Stats")
                        .block("aero", 0.02f, 0.28f, 0.30f, 0.44f, "Aeronautics", "flight block", 0xFF4A7C8F)
                        .block("link", 0.40f, 0.24f, 0.24f, 0.52f, "Display Link", "Stats Link mode", 0xFF4C6F32)
                        .panel("stats", 0.74f, 0.22f, 0.24f, 0.56f, "Create Stats", "panels, dials, lights", 0xFF2F5F73)
                        .arrow("aero", "link", 0xFF4A7C8F)
                        .arrow("link", "stats", 0xFF4C6F32)
                        .noteCenter(
                                0.50f,
                                0.90f,
                                "Compatible flight blocks expose telemetry into the Stats network.",
                                0xFF342718)
                        .build();

        // The second chip continues the first one's list. The two notes stack at 0.66 and 0.82
        // with no box on the sheet.
        FigureSheet versions =
                FigureSheet.builder("2. Trust the in-game list")
                        .chip(0.02f, 0.14f, "Targets: panel, recorder, dial", 0xFF2F5F73)
                        .chip(0.02f, 0.38f, "...light, projector", 0xFF2F5F73)
                        .note(0.02f, 0.66f, "Source names are still being locked in.", 0xFF342718)
                        .note(
                                0.02f,
                                0.82f,
                                "Trust the Display Link source list in-game over older wording.",
                                0xFF342718)
                        .build();

        return new ManualFigure("aero_stats_link", List.of(bridge, versions));
    }

    private static ManualFigure aeroSourceMatrix() {
        // The six domains form a three-by-two grid. The columns start at 0.04, 0.37 and 0.70 with
        // width 0.26, leaving gaps of 0.07 and ending at 0.96. The rows end at 0.30 and 0.62,
        // above the caption at 0.74. No arrows are drawn.
        FigureSheet domains =
                FigureSheet.builder("1. What an airship can share")
                        .block("motion", 0.04f, 0.08f, 0.26f, 0.22f, "Motion", "speed", 0xFF4A7C8F)
                        .block("attitude", 0.37f, 0.08f, 0.26f, 0.22f, "Attitude", "pitch / roll", 0xFF2F5F73)
                        .block("lift", 0.70f, 0.08f, 0.26f, 0.22f, "Lift", "altitude", 0xFF4C6F32)
                        .block("prop", 0.04f, 0.40f, 0.26f, 0.22f, "Propulsion", "thrust", 0xFF8B641F)
                        .block("dock", 0.37f, 0.40f, 0.26f, 0.22f, "Docking", "state", 0xFF8A5425)
                        .block("nav", 0.70f, 0.40f, 0.26f, 0.22f, "Navigation", "heading", 0xFF66507F)
                        .noteCenter(
                                0.50f,
                                0.74f,
                                "Any of these become readable when the matching block exposes them.",
                                0xFF342718)
                        .build();

        // The caption here is the only note in this class not drawn with 0xFF342718. It uses the
        // value given elsewhere to alarm and overload boxes.
        FigureSheet select =
                FigureSheet.builder("2. Pick \"Stats Link\"")
                        .block("link", 0.06f, 0.28f, 0.34f, 0.40f, "Display Link", "open the UI", 0xFF4C6F32)
                        .panel("stats", 0.54f, 0.28f, 0.34f, 0.40f, "Stats Link", "the source to choose", 0xFF2F5F73)
                        .arrow("link", "stats", 0xFF4C6F32)
                        .noteCenter(
                                0.50f,
                                0.84f,
                                "You MUST choose \"Stats Link\" in the Display Link to extract the data.",
                                0xFFA8492B)
                        .build();

        return new ManualFigure("aero_source_matrix", List.of(domains, select));
    }

    private static ManualFigure contraptionInfo() {
        // Three side-by-side blocks with 0.04 gaps, spanning 0.02 to 0.32, 0.36 to 0.64 and 0.68
        // to 0.98, and no arrows.
        FigureSheet pick =
                FigureSheet.builder("1. Three special modes")
                        .block("info", 0.02f, 0.30f, 0.30f, 0.40f, "Contraption Info", "raw detail", 0xFF4A7C8F)
                        .block("deck", 0.36f, 0.30f, 0.28f, 0.40f, "Aerodeck", "operator view", 0xFF2F5F73)
                        .block("line", 0.68f, 0.30f, 0.30f, 0.40f, "Aeroline", "GPS guidance", 0xFF66507F)
                        .noteCenter(0.50f, 0.88f, "Readiness depends on the contraption type.", 0xFF342718)
                        .build();

        // The gimbal block feeds two targets and the navigation table feeds one. The right column
        // holds those targets at 0.04, 0.34 and 0.66 down. The short note starts at x 0.86, 0.94
        // down, near the lower-right corner.
        FigureSheet gimbal =
                FigureSheet.builder("2. Sensor requirements")
                        .block("gimbal", 0.02f, 0.10f, 0.30f, 0.30f, "Gimbal sensor", "required", 0xFF8B641F)
                        .block("ci", 0.52f, 0.04f, 0.30f, 0.24f, "Contraption Info", "needs gimbal", 0xFF4A7C8F)
                        .block("ad", 0.52f, 0.34f, 0.30f, 0.24f, "Aerodeck", "needs gimbal", 0xFF2F5F73)
                        .block("nav", 0.02f, 0.60f, 0.30f, 0.30f, "Navigation Table", "for Aeroline", 0xFF66507F)
                        .block("al", 0.52f, 0.66f, 0.30f, 0.24f, "Aeroline", "needs nav table", 0xFF66507F)
                        .arrow("gimbal", "ci", 0xFF8B641F)
                        .arrow("gimbal", "ad", 0xFF8B641F)
                        .arrow("nav", "al", 0xFF66507F)
                        .note(0.86f, 0.94f, "Others help, not required.", 0xFF342718)
                        .build();

        return new ManualFigure("contraption_info", List.of(pick, gimbal));
    }

    private static ManualFigure aeroFlightDeck() {
        // One source box and one panel. The panel spans 0.48 to 0.82 across.
        FigureSheet use =
                FigureSheet.builder("1. One operator view")
                        .block("telemetry", 0.02f, 0.28f, 0.30f, 0.44f, "Telemetry", "all airship data", 0xFF4A7C8F)
                        .panel("deck", 0.48f, 0.22f, 0.34f, 0.56f, "Aerodeck", "readable overview", 0xFF2F5F73)
                        .arrow("telemetry", "deck", 0xFF4A7C8F)
                        .noteCenter(
                                0.50f,
                                0.90f,
                                "Gathers the available telemetry into one glance.",
                                0xFF342718)
                        .build();

        // The three blocks stack at 0.10, 0.40 and 0.70 down with height 0.22, and the column ends
        // at x 0.44. The note at (0.50, 0.50) sits to the right of the column's middle.
        FigureSheet split =
                FigureSheet.builder("2. How the three differ")
                        .block("deck", 0.04f, 0.10f, 0.40f, 0.22f, "Aerodeck", "the overview", 0xFF2F5F73)
                        .block("line", 0.04f, 0.40f, 0.40f, 0.22f, "Aeroline", "target / GPS", 0xFF66507F)
                        .block("info", 0.04f, 0.70f, 0.40f, 0.22f, "Contraption Info", "fine detail", 0xFF4A7C8F)
                        .note(0.50f, 0.50f, "Specialized pages handle the details.", 0xFF342718)
                        .build();

        return new ManualFigure("aero_flight_deck", List.of(use, split));
    }

    private static ManualFigure aerolineDirector() {
        // Target, director and helm form a chain, with each arrow taking its source box's color
        // value.
        FigureSheet guide =
                FigureSheet.builder("1. Your airship GPS")
                        .block("target", 0.02f, 0.30f, 0.26f, 0.40f, "Target", "where to go", 0xFF8A5425)
                        .panel("dir", 0.38f, 0.22f, 0.28f, 0.56f, "Aeroline", "heading & range", 0xFF66507F)
                        .block("you", 0.74f, 0.30f, 0.24f, 0.40f, "Helm", "follow it", 0xFF4C6F32)
                        .arrow("target", "dir", 0xFF8A5425)
                        .arrow("dir", "you", 0xFF66507F)
                        .noteCenter(
                                0.50f,
                                0.90f,
                                "Prioritises the target location and the heading to reach it.",
                                0xFF342718)
                        .build();

        // Two boxes and one arrow, plus a note below them at 0.84.
        FigureSheet enriched =
                FigureSheet.builder("2. What it needs")
                        .block("nav", 0.04f, 0.28f, 0.34f, 0.40f, "Navigation Table", "from Aeronautics", 0xFF8B641F)
                        .panel("dir", 0.54f, 0.28f, 0.34f, 0.40f, "Aeroline", "enriched guidance", 0xFF66507F)
                        .arrow("nav", "dir", 0xFF8B641F)
                        .note(
                                0.04f,
                                0.84f,
                                "The Aerodeck shows the same data, but without the target focus.",
                                0xFF342718)
                        .build();

        return new ManualFigure("aeroline_director", List.of(guide, enriched));
    }

    private static ManualFigure hotAirBurnerTelemetry() {
        // The burner and the readout form a single pair of boxes.
        FigureSheet compare =
                FigureSheet.builder("1. Plain burner numbers")
                        .block("burner", 0.04f, 0.30f, 0.30f, 0.40f, "Hot Air Burner", "the source", 0xFF8A5425)
                        .panel("read", 0.48f, 0.24f, 0.34f, 0.52f, "Telemetry", "standard readout", 0xFF8B641F)
                        .arrow("burner", "read", 0xFF8A5425)
                        .noteCenter(
                                0.50f,
                                0.90f,
                                "No flourish - just the burner data you need.",
                                0xFF342718)
                        .build();

        // The only figure in this class with a single sheet, so sheet("hot_air_burner_telemetry",
        // 1) returns null.
        return new ManualFigure("hot_air_burner_telemetry", List.of(compare));
    }

    private static ManualFigure rpmGovernor() {
        // The controller panel sits on the left, the governor in the middle and the shaft on the
        // right, with arrows in that order.
        FigureSheet shaft =
                FigureSheet.builder("1. The VCC's hand on a shaft")
                        .panel("vcc", 0.02f, 0.28f, 0.28f, 0.44f, "Vehicle Control", "the brain", 0xFF2F5F73)
                        .block("gov", 0.40f, 0.24f, 0.24f, 0.52f, "RPM Governor", "obeys VCC", 0xFF4A7C8F)
                        .block("shaft", 0.74f, 0.30f, 0.24f, 0.40f, "Shaft", "one per shaft", 0xFFBF9150)
                        .arrow("vcc", "gov", 0xFF2F5F73)
                        .arrow("gov", "shaft", 0xFF4A7C8F)
                        .noteCenter(
                                0.50f,
                                0.90f,
                                "Put one Governor on each shaft the VCC should control.",
                                0xFF342718)
                        .build();

        // Two step chips, then a block with no arrow for the fallback case. The block ends at 0.90
        // down, above the note at 0.94.
        FigureSheet bind =
                FigureSheet.builder("2. Bind & fail-safe")
                        .chip(0.02f, 0.14f, "Open the VCC", 0xFF2F5F73)
                        .chip(0.02f, 0.38f, "Bind Governor -> a device", 0xFF4A7C8F)
                        .block("safe", 0.02f, 0.60f, 0.42f, 0.30f, "VCC silent?", "Governor lets go", 0xFF8B641F)
                        .note(
                                0.02f,
                                0.94f,
                                "Releasing the shaft stops the craft getting stuck.",
                                0xFF342718)
                        .build();

        return new ManualFigure("rpm_governor", List.of(shaft, bind));
    }

    private static ManualFigure pathScanner() {
        // Unlike most chains here, the middle box is the terrain itself. The arrows run scanner to
        // terrain to pathfinder.
        FigureSheet watch =
                FigureSheet.builder("1. Eyes on the ground ahead")
                        .block("scan", 0.02f, 0.26f, 0.28f, 0.48f, "Path Scanner", "faces forward", 0xFF7E9352)
                        .block("terrain", 0.40f, 0.30f, 0.24f, 0.40f, "Terrain", "loaded chunks", 0xFFBF9150)
                        .panel("pf", 0.74f, 0.26f, 0.24f, 0.48f, "Pathfinder", "via Display Link", 0xFF4A7C8F)
                        .arrow("scan", "terrain", 0xFF7E9352)
                        .arrow("terrain", "pf", 0xFFBF9150)
                        .noteCenter(
                                0.50f,
                                0.90f,
                                "Face it the way the vehicle should go; let it scan.",
                                0xFF342718)
                        .build();

        // One arrow from scanner to pathfinder. Both boxes have the same size, 0.34 by 0.40.
        FigureSheet job =
                FigureSheet.builder("2. It sees, it does not decide")
                        .block("scan", 0.04f, 0.30f, 0.34f, 0.40f, "Scanner", "reads the world", 0xFF7E9352)
                        .panel("pf", 0.54f, 0.30f, 0.34f, 0.40f, "Pathfinder", "chooses the path", 0xFF4A7C8F)
                        .arrow("scan", "pf", 0xFF7E9352)
                        .noteCenter(
                                0.50f,
                                0.84f,
                                "The Scanner only observes - the Pathfinder Computer routes.",
                                0xFF342718)
                        .build();

        return new ManualFigure("path_scanner", List.of(watch, job));
    }

    private static ManualFigure pathfinderComputer() {
        // Scanner, pathfinder and vehicle control form one chain. Each arrow takes its source
        // box's color value.
        FigureSheet route =
                FigureSheet.builder("1. From scan to route")
                        .block("scan", 0.02f, 0.28f, 0.26f, 0.44f, "Path Scanner", "terrain data", 0xFF7E9352)
                        .panel("pf", 0.38f, 0.22f, 0.26f, 0.56f, "Pathfinder", "picks a route", 0xFF4A7C8F)
                        .panel("vcc", 0.74f, 0.28f, 0.24f, 0.44f, "VCC", "follows heading", 0xFF2F5F73)
                        .arrow("scan", "pf", 0xFF7E9352)
                        .arrow("pf", "vcc", 0xFF4A7C8F)
                        .noteCenter(
                                0.50f,
                                0.90f,
                                "Fresh scan data in, a chosen direction out to the VCC.",
                                0xFF342718)
                        .build();

        // The second arrow runs from the pathfinder back out to the lower-left block. Both link
        // blocks sit in the left column, so the route goes in from the top-left and comes out
        // toward the bottom-left.
        FigureSheet link =
                FigureSheet.builder("2. Two links to make")
                        .block("scanlink", 0.04f, 0.12f, 0.40f, 0.30f, "Scanner Display Link", "data in", 0xFF7E9352)
                        .block("vcclink", 0.04f, 0.52f, 0.40f, 0.30f, "Guidance -> VCC", "route out", 0xFF2F5F73)
                        .panel("pf", 0.56f, 0.28f, 0.32f, 0.44f, "Pathfinder", "between them", 0xFF4A7C8F)
                        .arrow("scanlink", "pf", 0xFF7E9352)
                        .arrow("pf", "vcclink", 0xFF2F5F73)
                        .note(
                                0.02f,
                                0.92f,
                                "Link the Scanner first, then link guidance to the VCC.",
                                0xFF342718)
                        .build();

        return new ManualFigure("pathfinder_computer", List.of(route, link));
    }

    // ==================================================================
    // Combat figures
    // ==================================================================

    private static ManualFigure damageObserver() {
        // Ship part, observer and bridge form one chain. The observer block is the tallest,
        // spanning 0.24 to 0.76.
        FigureSheet watch =
                FigureSheet.builder("1. Watch one named zone")
                        .block("part", 0.02f, 0.28f, 0.28f, 0.44f, "Ship part", "on a solid face", 0xFFBF9150)
                        .block("obs", 0.40f, 0.24f, 0.24f, 0.52f, "Observer", "named zone", 0xFFA8492B)
                        .panel("bridge", 0.74f, 0.26f, 0.24f, 0.48f, "Battle Bridge", "via Display Link", 0xFF8A5425)
                        .arrow("part", "obs", 0xFFBF9150)
                        .arrow("obs", "bridge", 0xFFA8492B)
                        .noteCenter(
                                0.50f,
                                0.90f,
                                "Each Observer reports one zone to the bridge.",
                                0xFF342718)
                        .build();

        // A text-only sheet: three setup chips and one closing note.
        FigureSheet tune =
                FigureSheet.builder("2. Set it up")
                        .chip(0.02f, 0.12f, "Name the zone", 0xFFA8492B)
                        .chip(0.02f, 0.36f, "Pick its role", 0xFF8B641F)
                        .chip(0.02f, 0.60f, "Pick the watched size", 0xFF4A7C8F)
                        .note(0.02f, 0.86f, "Then send the zone to a Battle Bridge with a Display Link.", 0xFF342718)
                        .build();

        return new ManualFigure("damage_observer", List.of(watch, tune));
    }

    private static ManualFigure battleBridge() {
        // Two sources stack on the left and converge on the bridge panel.
        FigureSheet screen =
                FigureSheet.builder("1. The battle bridge")
                        .block("obs", 0.02f, 0.10f, 0.30f, 0.30f, "Observers", "watched zones", 0xFFA8492B)
                        .block("links", 0.02f, 0.56f, 0.30f, 0.30f, "Display Links", "feed the bridge", 0xFF4C6F32)
                        .panel("bridge", 0.50f, 0.26f, 0.34f, 0.48f, "Battle Bridge", "zones + weapons", 0xFF8A5425)
                        .arrow("obs", "bridge", 0xFFA8492B)
                        .arrow("links", "bridge", 0xFF4C6F32)
                        .noteCenter(
                                0.50f,
                                0.90f,
                                "Shows watched zones and weapon readiness. Right-click to open.",
                                0xFF342718)
                        .build();

        // The single arrow points from the bridge to the link block, the opposite direction to the
        // data flow on the previous sheet.
        FigureSheet fix =
                FigureSheet.builder("2. No feed?")
                        .block("bridge", 0.04f, 0.28f, 0.30f, 0.40f, "Bridge", "says no feed", 0xFF8A5425)
                        .block("link", 0.52f, 0.28f, 0.34f, 0.40f, "Display Link", "check this first", 0xFF4C6F32)
                        .arrow("bridge", "link", 0xFF8A5425)
                        .note(
                                0.04f,
                                0.84f,
                                "Mount on a wall; feed it from one or more Battle Observers.",
                                0xFF342718)
                        .build();

        // Stored under "battle_screen_display", so a lookup must use that string rather than one
        // built from the method name.
        return new ManualFigure("battle_screen_display", List.of(screen, fix));
    }

    // ==================================================================
    // Block figures (remaining)
    // ==================================================================

    private static ManualFigure statsConfigurator() {
        // The tool fans out to four panels in a column at x 0.40. They start at 0.04, 0.30, 0.56
        // and 0.80 down. The first three are 0.22 tall, ending at 0.26, 0.52 and 0.78, so each gap
        // is 0.04. The last panel is 0.18 tall and ends at 0.98; a height of 0.22 would reach
        // 1.02, past the canvas.
        FigureSheet target =
                FigureSheet.builder("1. The tuning tool")
                        .block("tool", 0.02f, 0.30f, 0.26f, 0.40f, "Configurator", "right-click a display", 0xFFBF9150)
                        .panel("panel", 0.40f, 0.04f, 0.30f, 0.22f, "Stats Panel", "settings", 0xFF2F5F73)
                        .panel("alarm", 0.40f, 0.30f, 0.30f, 0.22f, "Stats Alarm", "settings", 0xFFA8492B)
                        .panel("light", 0.40f, 0.56f, 0.30f, 0.22f, "Tower Light", "settings", 0xFF4C6F32)
                        .panel(
                                "proj",
                                0.40f,
                                0.80f,
                                0.30f,
                                0.18f,
                                "Projector", "settings",
                                0xFF66507F)
                        .arrow("tool", "panel", 0xFF2F5F73)
                        .arrow("tool", "alarm", 0xFFA8492B)
                        .arrow("tool", "light", 0xFF4C6F32)
                        .arrow("tool", "proj", 0xFF66507F)
                        .build();

        // Source, tool and target form one chain, with each arrow taking its source box's color
        // value.
        FigureSheet copy =
                FigureSheet.builder("2. Copy & paste a layout")
                        .block("src", 0.04f, 0.28f, 0.26f, 0.40f, "Source panel", "sneak-use = copy", 0xFF2F5F73)
                        .block("tool", 0.38f, 0.30f, 0.22f, 0.36f, "Configurator", "now charged", 0xFFBF9150)
                        .block("dst", 0.70f, 0.28f, 0.26f, 0.40f, "Target panel", "use = paste", 0xFF4C6F32)
                        .arrow("src", "tool", 0xFF2F5F73)
                        .arrow("tool", "dst", 0xFF4C6F32)
                        .noteCenter(
                                0.50f,
                                0.86f,
                                "Same data, different colors, radius, thresholds, or presentation.",
                                0xFF342718)
                        .build();

        return new ManualFigure("stats_configurator", List.of(target, copy));
    }

    private static ManualFigure signalAntennas() {
        // One block points to a wider box that stands for the reach itself, not for another
        // device.
        FigureSheet place =
                FigureSheet.builder("1. Extend the reach")
                        .block("block", 0.04f, 0.30f, 0.28f, 0.40f, "Stats block", "mount an antenna", 0xFF2F5F73)
                        .block("reach", 0.46f, 0.24f, 0.34f, 0.52f, "Direct reach", "farther, no chunkloading", 0xFF4C6F32)
                        .arrow("block", "reach", 0xFF2F5F73)
                        .noteCenter(
                                0.50f,
                                0.90f,
                                "Right-click a compatible block to mount; wrench to remove.",
                                0xFF342718)
                        .build();

        // The three tier blocks stack at 0.10, 0.40 and 0.70 down. The last one is 0.24 tall and
        // ends at 0.94. The note starts at x 0.52, right of the column that ends at 0.46.
        FigureSheet tiers =
                FigureSheet.builder("2. Three tiers")
                        .block("small", 0.04f, 0.10f, 0.42f, 0.22f, "Small", "4x same-dimension", 0xFF4A7C8F)
                        .block("adv", 0.04f, 0.40f, 0.42f, 0.22f, "Advanced", "12x same-dimension", 0xFF8B641F)
                        .block("trt", 0.04f, 0.70f, 0.42f, 0.24f, "TRT", "Overworld<->Nether links", 0xFF66507F)
                        .note(0.52f, 0.78f, "TRT also gives unlimited reach in those two realms.", 0xFF342718)
                        .build();

        return new ManualFigure("signal_antennas", List.of(place, tiers));
    }

    private static ManualFigure statsAlarm() {
        // Panels, alarm and trips form one chain, and the alarm panel is the tallest box.
        FigureSheet watch =
                FigureSheet.builder("1. Watch for trouble")
                        .block("panels", 0.02f, 0.28f, 0.28f, 0.44f, "Nearby panels", "active channels", 0xFF2F5F73)
                        .panel("alarm", 0.40f, 0.22f, 0.26f, 0.56f, "Stats Alarm", "scans them", 0xFFA8492B)
                        .block("out", 0.74f, 0.28f, 0.24f, 0.44f, "Trips", "sound, particles", 0xFF8B641F)
                        .arrow("panels", "alarm", 0xFF2F5F73)
                        .arrow("alarm", "out", 0xFFA8492B)
                        .noteCenter(
                                0.50f,
                                0.90f,
                                "When a channel reaches its threshold, the alarm fires.",
                                0xFF342718)
                        .build();

        // The fourth chip shares y 0.60 with the third but starts at x 0.50, so the two sit side
        // by side rather than stacking.
        FigureSheet tune =
                FigureSheet.builder("2. Tune it")
                        .chip(0.02f, 0.12f, "Scan radius", 0xFF2F5F73)
                        .chip(0.02f, 0.36f, "Sound & particles", 0xFF8B641F)
                        .chip(0.02f, 0.60f, "Warning message", 0xFFA8492B)
                        .chip(0.50f, 0.60f, "Power redstone", 0xFF4C6F32)
                        .note(0.02f, 0.86f, "Adjust everything with the Stats Configurator.", 0xFF342718)
                        .build();

        return new ManualFigure("stats_alarm", List.of(watch, tune));
    }

    private static ManualFigure tableAlarmClock() {
        // One block and one panel, joined by an arrow in the block's color value.
        FigureSheet place =
                FigureSheet.builder("1. A small desk clock")
                        .block("clock", 0.04f, 0.30f, 0.28f, 0.40f, "Alarm Clock", "table or desk", 0xFFBF9150)
                        .panel("screen", 0.46f, 0.24f, 0.34f, 0.52f, "Clock screen", "right-click to open", 0xFF2F5F73)
                        .arrow("clock", "screen", 0xFFBF9150)
                        .noteCenter(
                                0.50f,
                                0.90f,
                                "Rings, lights up, and sends redstone until you silence it.",
                                0xFF342718)
                        .build();

        // A two-by-two grid. The columns start at 0.04 and 0.54 with width 0.42, and the rows
        // start at 0.12 and 0.46 with height 0.22. The grid ends at 0.68 down, above the caption
        // at 0.80.
        FigureSheet modes =
                FigureSheet.builder("2. Four modes")
                        .block("clock", 0.04f, 0.12f, 0.42f, 0.22f, "Clock", "current time", 0xFF4A7C8F)
                        .block("watch", 0.54f, 0.12f, 0.42f, 0.22f, "Stopwatch", "time how long", 0xFF4C6F32)
                        .block("timer", 0.04f, 0.46f, 0.42f, 0.22f, "Timer", "count down", 0xFF8B641F)
                        .block("alarm", 0.54f, 0.46f, 0.42f, 0.22f, "Alarm", "rings daily", 0xFFA8492B)
                        .noteCenter(0.50f, 0.80f, "Pick the mode that fits the job.", 0xFF342718)
                        .build();

        return new ManualFigure("table_alarm_clock", List.of(place, modes));
    }

    private static ManualFigure statusTowerLight() {
        // The light panel is 0.60 tall, from 0.20 to 0.80, the tallest box on this page.
        FigureSheet bind =
                FigureSheet.builder("1. Status at a glance")
                        .block("src", 0.02f, 0.30f, 0.28f, 0.40f, "Machine", "local or linked", 0xFFBF9150)
                        .panel("light", 0.46f, 0.20f, 0.26f, 0.60f, "Tower Light", "one clear lamp", 0xFF4C6F32)
                        .arrow("src", "light", 0xFFBF9150)
                        .noteCenter(
                                0.50f,
                                0.90f,
                                "Place above a machine, or link a remote source with a Display Link.",
                                0xFF342718)
                        .build();

        // The three state blocks stack in the left column, and the note at x 0.52 sits beside the
        // lowest one.
        FigureSheet states =
                FigureSheet.builder("2. What the colors mean")
                        .block("green", 0.04f, 0.10f, 0.42f, 0.22f, "Green", "normal", 0xFF4C6F32)
                        .block("yellow", 0.04f, 0.40f, 0.42f, 0.22f, "Yellow", "warning / no data", 0xFF8B641F)
                        .block("red", 0.04f, 0.70f, 0.42f, 0.24f, "Red", "critical (+redstone)", 0xFFA8492B)
                        .note(
                                0.52f,
                                0.78f,
                                "Choose source mode, metric, and threshold vs on/off logic.",
                                0xFF342718)
                        .build();

        return new ManualFigure("status_tower_light", List.of(bind, states));
    }

    private static ManualFigure freightManifestClipboard() {
        // Clipboard, station and placed board form one chain. Each arrow takes its source box's
        // color value.
        FigureSheet bind =
                FigureSheet.builder("1. Bind to a station")
                        .block("item", 0.02f, 0.30f, 0.24f, 0.40f, "Clipboard item", "right-click station", 0xFFBF9150)
                        .block("station", 0.34f, 0.24f, 0.26f, 0.52f, "Create station", "now bound", 0xFF66507F)
                        .panel("board", 0.70f, 0.26f, 0.26f, 0.48f, "Placed board", "its manifest", 0xFF2F5F73)
                        .arrow("item", "station", 0xFFBF9150)
                        .arrow("station", "board", 0xFF66507F)
                        .noteCenter(0.50f, 0.90f, "Place it on the ground or a wall after binding.", 0xFF342718)
                        .build();

        // A text-only sheet: three chips 0.24 apart and a note at 0.88.
        FigureSheet work =
                FigureSheet.builder("2. Manage the cargo")
                        .chip(0.02f, 0.14f, "Right-click = manifest", 0xFF2F5F73)
                        .chip(0.02f, 0.38f, "Tick the cargo checklist", 0xFF4C6F32)
                        .chip(0.02f, 0.62f, "Relink or copy the link", 0xFF8B641F)
                        .note(
                                0.02f,
                                0.88f,
                                "A linked clipboard item can relink the placed block.",
                                0xFF342718)
                        .build();

        return new ManualFigure("freight_manifest_clipboard", List.of(bind, work));
    }

    private static ManualFigure dispatchBoard() {
        // Station, board and platform form one chain. The platform block is 0.20 wide, from 0.78
        // to 0.98, to stay inside the canvas.
        FigureSheet screen =
                FigureSheet.builder("1. A public dispatch screen")
                        .block("station", 0.02f, 0.30f, 0.26f, 0.40f, "Station", "bind, then place", 0xFF66507F)
                        .panel("board", 0.40f, 0.22f, 0.30f, 0.56f, "Dispatch Board", "live screen", 0xFF2F5F73)
                        .block("ops", 0.78f, 0.30f, 0.20f, 0.40f, "Platform", "near it", 0xFFBF9150)
                        .arrow("station", "board", 0xFF66507F)
                        .arrow("board", "ops", 0xFF2F5F73)
                        .noteCenter(
                                0.50f,
                                0.90f,
                                "Shows cargo totals, order status, and train presence at a glance.",
                                0xFF342718)
                        .build();

        // The three control chips stack at 0.14, 0.38 and 0.62, followed by one note at 0.88.
        FigureSheet manage =
                FigureSheet.builder("2. Operator controls")
                        .chip(0.02f, 0.14f, "Hide / reveal orders", 0xFF8B641F)
                        .chip(0.02f, 0.38f, "Reset delivery orders", 0xFFA8492B)
                        .chip(0.02f, 0.62f, "Needs permission", 0xFF4C6F32)
                        .note(
                                0.02f,
                                0.88f,
                                "The Freight Clipboard edits cargo; the board publishes status.",
                                0xFF342718)
                        .build();

        // The last figure passed to register in the static block, stored under "dispatch_board".
        return new ManualFigure("dispatch_board", List.of(screen, manage));
    }
}
