/*
 * Defines the fixed set of block scenes the book can draw. Each figure lists block placements
 * (block id, state properties, a position in blocks, bounds in sixteenths of a cell), labelled
 * pins whose point, normal and ink rect are in model units, and sometimes ties between two cells.
 * Every figure is built by a static initializer, often through a private helper, so any
 * non-constant static field a figure reads must be declared above it. The last initializer
 * collects all figures, together with WireFigures.all(), into one unmodifiable list that all()
 * returns and byId() searches.
 */
package com.alsator.book.scene;

import com.alsator.book.specimen.CarryFixtures;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * Static-model {@link BlockFigure} specs. Each Pin's normal and ink rect are
 * given in the figure's model space (16 units per block).
 */
public final class BlockFigures {

    /**
     * The private constructor stops code outside the class from creating an instance.
     */
    private BlockFigures() {}

    // --- recurring face directions in model space -----------------------------

    private static final double[] UP = {0, 1, 0};
    /**
     * Every pin that faces this way is handed the same array instance, so these arrays must be
     * treated as read-only.
     */
    private static final double[] SOUTH = {0, 0, 1};
    private static final double[] EAST = {1, 0, 0};

    /** The full cell, for faces that span the block. */
    private static final double[] CELL = {0, 0, 0, 16, 16, 16};

    // --- kinetic dynamo ----------------------------------------------------------

    public static final BlockFigure KINETIC_DYNAMO = new BlockFigure(
            "kinetic_dynamo", 128, 158, 5, 315, 30,
            List.of(
                    // The shaft sits in the cell below the dynamo; its bounds
                    // keep only the top part of it.
                    new BlockFigure.Placement("create:shaft", Map.of("axis", "y"),
                            0, -1, 0, new double[]{6, 9, 6, 10, 16, 10}, false),
                    new BlockFigure.Placement("create_stats:kinetic_dynamo", Map.of(),
                            0, 0, 0, new double[]{2, -5, 2, 16, 15, 14}, true)),
            List.of(
                    new BlockFigure.Pin("shaft", 8, -5, 10, SOUTH,
                            new double[]{6, -7, 6, 10, -1, 10}),
                    new BlockFigure.Pin("fan", 8, 15, 8, UP,
                            new double[]{3.5, 14, 3.5, 12.5, 15, 12.5}),
                    new BlockFigure.Pin("terminal", 15, 6.5, 8, EAST,
                            new double[]{13, 4, 6, 16, 9, 10}),
                    new BlockFigure.Pin("casing", 8, 7, 14, SOUTH,
                            new double[]{3, 2, 12, 13, 12, 14})));

    // --- biofuel burner ----------------------------------------------------------

    /** Offset of the second burner, in blocks along +X and -Z. */
    private static final double BURNER_GAP = 1.25;

    /**
     * The second burner is 1.25 blocks east and north, which is 20 model units along +X and -Z.
     * Its pins below are offset by 20 on those axes. It faces north and is unlit, while the first
     * faces south and is lit.
     */
    public static final BlockFigure BIOFUEL_BURNER = new BlockFigure(
            "biofuel_burner", 200, 112, 5, 315, 30,
            List.of(
                    new BlockFigure.Placement("create_stats:biofuel_burner",
                            Map.of("facing", "south", "lit", "true"), 0, 0, 0, CELL, false),
                    new BlockFigure.Placement("create_stats:biofuel_burner",
                            Map.of("facing", "north", "lit", "false"),
                            BURNER_GAP, 0, -BURNER_GAP, CELL, false)),
            burnerPins());

    private static List<BlockFigure.Pin> burnerPins() {
        List<BlockFigure.Pin> out = new ArrayList<>();
        out.add(new BlockFigure.Pin("door", 8, 6.8, 15.05, SOUTH,
                new double[]{3, 2.6, 14.45, 13, 11.5, 14.95}));
        out.add(new BlockFigure.Pin("mouth", 8, 14.5, 8, UP,
                new double[]{4.8, 14, 4.8, 11.2, 14.5, 11.2}));
        // Studs and flank lie on the second burner: x 25.3 is 20 + 5.3, and z -4.26 is -20 +
        // 15.74.
        out.add(new BlockFigure.Pin("studs", 25.3, 7.3, -4.26, SOUTH,
                new double[]{24.2, 6.2, -4.5, 31.8, 8.4, -4.26}));
        // x 35.72 is 20 + 15.72, just inside the second burner's east side. The rect runs from z
        // -16.6 to -5.2, which is -20 + 3.4 to -20 + 14.8.
        out.add(new BlockFigure.Pin("flank", 35.72, 7.2, -11, EAST,
                new double[]{35.480000000000004, 3.6, -16.6, 35.72, 10.8, -5.199999999999999}));
        return out;
    }

    // --- solar panel -------------------------------------------------------------

    /** The lone panel placed apart from the 3x3 array, in blocks. */
    private static final double[] LONE = {3.9, 0, -0.6};

    /**
     * Both helpers read LONE, which is an array and not a compile-time constant. It is declared
     * above this field because a later declaration would still be null when this initializer runs.
     */
    public static final BlockFigure SOLAR_PANEL = new BlockFigure(
            "solar_panel", 230, 116, 5, 315, 38,
            solarPlacements(), solarPins());

    /**
     * Returns ten placements: the nine grid panels in x-then-z order, followed by the lone panel.
     */
    private static List<BlockFigure.Placement> solarPlacements() {
        // Panels are 3.4 units tall, and this one bounds array is passed to all ten placements.
        final double[] panel = {0, 0, 0, 16, 3.4, 16};
        List<BlockFigure.Placement> out = new ArrayList<>();
        // A 3x3 array; each panel connects to its neighbours inside the grid.
        for (int x = 0; x < 3; x++) {
            for (int z = 0; z < 3; z++) {
                // A side counts as connected only when a neighbour exists inside the grid. The
                // corner at x 0, z 0 gets north false, west false, south true and east true, while
                // the centre at 1, 1 gets all four true.
                out.add(new BlockFigure.Placement("create_stats:reinforced_solar_panel",
                        Map.of(
                                "north", String.valueOf(z > 0),
                                "south", String.valueOf(z < 2),
                                "west", String.valueOf(x > 0),
                                "east", String.valueOf(x < 2)),
                        x, 0, z, panel, false));
            }
        }
        // The lone, unconnected panel.
        out.add(new BlockFigure.Placement("create_stats:reinforced_solar_panel",
                Map.of("north", "false", "south", "false", "west", "false", "east", "false"),
                LONE[0], LONE[1], LONE[2], panel, false));
        return out;
    }

    /**
     * Converts LONE to model units: 3.9 × 16 = 62.4 and -0.6 × 16 = -9.6. The lone pin therefore
     * sits at the panel centre (70.4, 2.6, -1.6), and its rect covers x 62.4 to 78.4 and z -9.6 to
     * 6.4.
     */
    private static List<BlockFigure.Pin> solarPins() {
        final double lx = LONE[0] * 16, lz = LONE[2] * 16;
        List<BlockFigure.Pin> out = new ArrayList<>();
        // A flat rect at y 2.6 over the middle panel of the grid: x and z 18 to 30 inside that
        // panel's cell, 16 to 32.
        out.add(new BlockFigure.Pin("cells", 24, 2.6, 24, UP,
                new double[]{18, 2.6, 18, 30, 2.6, 30}));
        // A strip 1.4 units wide along the west edge of the grid's middle row, z 16 to 32.
        out.add(new BlockFigure.Pin("rail", 0.7, 3.4, 24, UP,
                new double[]{0, 2.6, 16, 1.4, 3.4, 32}));
        out.add(new BlockFigure.Pin("lone", lx + 8, 2.6, lz + 8, UP,
                new double[]{lx, 0, lz, lx + 16, 3.4, lz + 16}));
        // z 48 is the south edge of the grid (three panels of 16), and x 16 to 32 is its middle
        // column.
        out.add(new BlockFigure.Pin("edge", 24, 0.75, 48, SOUTH,
                new double[]{16, 0, 47.5, 32, 1.5, 48}));
        return out;
    }

    // --- open-frame dynamo → kinetic dynamo → industrial alternator ------------

    /** The diagonal step between the three dynamos, in blocks. */
    private static final double GRADE_STEP = 1.3;

    /**
     * Three dynamos step 1.3 blocks east and north each, ending at (2.6, 0, -2.6), and no pins are
     * given.
     */
    public static final BlockFigure DYNAMO_GRADES = new BlockFigure(
            "dynamo_grades", 220, 92, 4, 315, 30,
            List.of(
                    new BlockFigure.Placement("create_stats:open_frame_dynamo", Map.of(),
                            0, 0, 0, new double[]{1, 0, 1, 15, 15, 15}, true),
                    new BlockFigure.Placement("create_stats:kinetic_dynamo", Map.of(),
                            GRADE_STEP, 0, -GRADE_STEP, new double[]{2, 0, 2, 16, 15, 14}, true),
                    new BlockFigure.Placement("create_stats:industrial_alternator", Map.of(),
                            2 * GRADE_STEP, 0, -2 * GRADE_STEP, new double[]{3, 0, 3, 16, 16, 13}, true)),
            List.of());

    // --- starter capacitor -------------------------------------------------------

    private static final double CAPACITOR_GAP = 1.25;

    /**
     * The second capacitor is 20 model units along +X and -Z and faces north. Its z bounds, 1.5 to
     * 13, mirror the first's 3 to 14.5 about the cell's middle (16 - 14.5 and 16 - 3).
     */
    public static final BlockFigure STARTER_CAPACITOR = new BlockFigure(
            "starter_capacitor", 200, 112, 5, 315, 30,
            List.of(
                    new BlockFigure.Placement("create_stats:starter_capacitor",
                            Map.of("facing", "south", "firing", "false"), 0, 0, 0,
                            new double[]{0, 0, 3, 16, 16, 14.5}, true),
                    new BlockFigure.Placement("create_stats:starter_capacitor",
                            Map.of("facing", "north", "firing", "false"),
                            CAPACITOR_GAP, 0, -CAPACITOR_GAP, new double[]{0, 0, 1.5, 16, 16, 13}, true)),
            capacitorPins());

    private static List<BlockFigure.Pin> capacitorPins() {
        List<BlockFigure.Pin> out = new ArrayList<>();
        out.add(new BlockFigure.Pin("mode", 12, 3.25, 14.5, SOUTH, new double[]{10.5, 2, 14, 13.5, 4.5, 14.5}));
        out.add(new BlockFigure.Pin("lamp", 4, 3, 14.5, SOUTH, new double[]{3, 2, 14, 5, 4, 14.5}));
        out.add(new BlockFigure.Pin("jars", 8, 10.5, 8, UP, new double[]{1.5, 5.5, 6, 14.5, 10.5, 10}));
        out.add(new BlockFigure.Pin("gap", 11, 16, 8, UP, new double[]{9.5, 13, 6.5, 12.5, 16, 9.5}));
        out.add(new BlockFigure.Pin("gland", 16, 5, 8, EAST, new double[]{15.5, 3.5, 6.5, 16, 6.5, 9.5}));
        // x 36 is 20 + 16, the east side of the second capacitor, and z -12 is -20 + 8, its centre
        // line.
        out.add(new BlockFigure.Pin("lug", 36, 5, -12, EAST, new double[]{35.5, 3, -14, 36, 7, -10}));
        return out;
    }

    // --- capacitor bank: the player-built multiblock ----------------------------

    /** The side length of the example bank, in blocks. */
    public static final int BANK_SIDE = 3;

    /**
     * BANK and BANK_SIDE are compile-time int constants, so their place among the declarations
     * does not affect the loops below.
     */
    private static final int BANK = BANK_SIDE;

    public static final BlockFigure CAPACITOR_BANK = new BlockFigure(
            "capacitor_bank", 170, 150, 6, 315, 30,
            bankPlacements(), bankPins());

    /**
     * Fills a BANK × BANK × BANK cube in y, then x, then z order, giving 27 placements for a side
     * of 3.
     */
    private static List<BlockFigure.Placement> bankPlacements() {
        List<BlockFigure.Placement> out = new ArrayList<>();
        for (int y = 0; y < BANK; y++) {
            // Layer y 0 is bottom and y BANK - 1 is top, so a side of 3 has one middle layer, y 1.
            // With a side of 1 the only layer is labelled bottom because that test comes first,
            // and a side of 2 has no middle layer.
            String segment = y == 0 ? "bottom" : y == BANK - 1 ? "top" : "middle";
            for (int x = 0; x < BANK; x++) {
                for (int z = 0; z < BANK; z++) {
                    // Only the corner block at the origin is the figure's subject.
                    boolean controller = x == 0 && y == 0 && z == 0;
                    // Only the placement at the origin gets the extra key. Every other one passes
                    // null in that argument.
                    out.add(new BlockFigure.Placement("create_stats:capacitor_bank",
                            Map.of("segment", segment, "level", "0"),
                            x, y, z, CELL, controller,
                            controller ? "capacitor_bank.face" : null));
                }
            }
        }
        return out;
    }

    /**
     * 48 is BANK_SIDE × 16, so these pins lie on the top, south and east sides of the 3-block
     * cube. The values are literals and do not change if BANK_SIDE does.
     */
    private static List<BlockFigure.Pin> bankPins() {
        List<BlockFigure.Pin> out = new ArrayList<>();
        out.add(new BlockFigure.Pin("face", 24, 48, 24, UP, new double[]{0, 48, 0, 48, 48, 48}));
        out.add(new BlockFigure.Pin("spine", 4.88, 24, 48, SOUTH,
                new double[]{2.48, 2.48, 48, 7.28, 45.52, 48}));
        out.add(new BlockFigure.Pin("readout", 14.4, 23.2, 48, SOUTH,
                new double[]{7.92, 10.24, 48, 45.52, 27.04, 48}));
        out.add(new BlockFigure.Pin("layers", 26.72, 6.4, 48, SOUTH,
                new double[]{7.92, 2.48, 48, 45.52, 10.24, 48}));
        // The lamp pin sits on the east side (x 48), 3.84 units from the cube's north edge and
        // near its top.
        out.add(new BlockFigure.Pin("lamp", 48, 43.92, 3.8400000000000034, EAST,
                new double[]{48, 43.36, 3.280000000000001, 48, 44.48, 4.399999999999999}));
        return out;
    }

    // --- battery controller ------------------------------------------------------

    public static final BlockFigure BATTERY_CONTROLLER = new BlockFigure(
            "fe_battery_controller", 150, 122, 6, 330, 24,
            List.of(
                    new BlockFigure.Placement("create_stats:fe_battery_controller",
                            Map.of("facing", "south"), 0, 0, 0,
                            new double[]{0, 0, 0, 16, 18, 16}, true, "fe_battery_controller.face")),
            List.of(
                    new BlockFigure.Pin("inputs", 12.5, 18, 8, UP, new double[]{11.75, 16.5, 2.75, 13.25, 18, 13.25}),
                    new BlockFigure.Pin("outputs", 3.5, 18, 8, UP, new double[]{2.75, 16.5, 2.75, 4.25, 18, 13.25}),
                    new BlockFigure.Pin("screen", 8, 8.5, 12.9, SOUTH, new double[]{2.0, 4.0, 12.9, 14, 13, 12.9}),
                    new BlockFigure.Pin("case", 16, 8, 6, EAST, new double[]{16, 0, 0, 16, 15, 16})));

    // --- portable interface ------------------------------------------------------

    /** Distance between the two facing interfaces, in blocks. */
    private static final double INTERFACE_GAP = 2;

    /**
     * Two interfaces 2 blocks apart along X face each other. The train pin's x 40 is 2 × 16 + 8,
     * the middle of the second interface's top, and body covers the first interface's top at y 16.
     */
    public static final BlockFigure PORTABLE_INTERFACE = new BlockFigure(
            "portable_power_interface", 200, 112, 5, 315, 30,
            List.of(
                    new BlockFigure.Placement("create_stats:portable_power_interface",
                            Map.of("facing", "east"), 0, 0, 0, CELL, true),
                    new BlockFigure.Placement("create_stats:portable_power_interface",
                            Map.of("facing", "west"), INTERFACE_GAP, 0, 0, CELL, true)),
            List.of(
                    new BlockFigure.Pin("head", 16, 8, 8, EAST,
                            new double[]{14, 1, 1, 16, 15, 15}),
                    new BlockFigure.Pin("floor", 6.5, 11.5, 16, SOUTH,
                            new double[]{4, 9, 16, 9, 14, 16}),
                    new BlockFigure.Pin("dial", 6.5, 4.5, 16, SOUTH,
                            new double[]{4, 2, 16, 9, 7, 16}),
                    new BlockFigure.Pin("body", 6, 16, 8, UP, new double[]{0, 16, 0, 14, 16, 16}),
                    new BlockFigure.Pin("train", 40, 16, 8, UP, new double[]{32, 16, 0, 48, 16, 16})));

    // --- cable run ---------------------------------------------------------------

    /** A cable placement connected on one side, carrying the cable fixture. */
    private static BlockFigure.Placement cableOn(String block, String side, int x, int y, int z, double[] bounds) {
        // Sets only the named side to true. Every cable built here passes true for the flag and
        // carries the carry.cable key.
        return new BlockFigure.Placement(block, Map.of(side, "true"), x, y, z, bounds, true, "carry.cable");
    }

    /**
     * A dynamo at (0, 0, 1) is followed along +X at z 1 by two bus ducts and two surface cables,
     * with the smelter at (4, 0, 0) north of the last cable. Pins at z 24 lie on that row's centre
     * line (16 + 8), and x 72 is 4 × 16 + 8, the last cable's cell.
     */
    public static final BlockFigure CABLE_RUN = new BlockFigure(
            "surface_cable", 220, 110, 5, 315, 30,
            List.of(
                    new BlockFigure.Placement("create_stats:kinetic_dynamo", Map.of(),
                            0, 0, 1, new double[]{2, -5, 2, 16, 15, 14}, true),
                    cableOn("create_stats:bus_duct", "down", 1, 0, 1, new double[]{0, 0, 4, 16, 3.75, 12}),
                    cableOn("create_stats:bus_duct", "down", 2, 0, 1, new double[]{0, 0, 4, 16, 3.5, 12}),
                    cableOn("create_stats:surface_cable", "down", 3, 0, 1, new double[]{0, 0, 6.6, 16, 2.45, 9.4}),
                    cableOn("create_stats:surface_cable", "down", 4, 0, 1, new double[]{0, 0, 0, 9, 2.1, 9}),
                    new BlockFigure.Placement("create_stats:induction_smelter",
                            Map.of("facing", "north"), 4, 0, 0, CELL, false)),
            List.of(
                    new BlockFigure.Pin("feed", 17.5, 3, 24, UP, new double[]{16, 0, 21, 21, 3, 27}),
                    new BlockFigure.Pin("joint", 24, 3.75, 24, UP,
                            new double[]{23, 0, 20, 25, 3.75, 28}),
                    new BlockFigure.Pin("reducer", 47.5, 3.4, 24, UP,
                            new double[]{44, 0, 20, 52, 3.5, 28}),
                    new BlockFigure.Pin("tracer", 52, 2.1, 24, UP,
                            new double[]{49, 0, 23, 55, 2.1, 25}),
                    new BlockFigure.Pin("elbow", 72, 2.1, 24, UP, new double[]{64, 0, 16, 80, 2.1, 32}),
                    new BlockFigure.Pin("lands", 72, 3, 16, SOUTH, new double[]{68, 0, 16, 76, 6, 16})));

    // --- cable grades: four conductors in four rows -----------------------------

    public static final BlockFigure CABLE_GRADES = new BlockFigure(
            "cable_grades", 220, 92, 4, 315, 30,
            cableGrades(), List.of());

    /** The block used for walls behind cables. */
    private static final String WALL = "minecraft:smooth_stone";

    /**
     * Builds sixteen placements: conductor i fills row z = i, four cells long along X.
     */
    private static List<BlockFigure.Placement> cableGrades() {
        // One row per conductor along z, four blocks long along x.
        final String[] blocks = {
                "create_stats:busbar_trunk", "create_stats:bus_duct",
                "create_stats:cable_tray", "create_stats:surface_cable"};
        // Colors are paired with blocks by index, and the loop is bounded by blocks.length. A
        // colors array shorter than blocks would throw ArrayIndexOutOfBoundsException.
        final String[] colors = {"red", "blue", "lime", "orange"};
        List<BlockFigure.Placement> out = new ArrayList<>();
        for (int z = 0; z < blocks.length; z++) {
            for (int x = 0; x < 4; x++) {
                out.add(new BlockFigure.Placement(blocks[z],
                        Map.of("down", "true", "color", colors[z]),
                        x, 0, z, new double[]{0, 0, 4, 16, 3.75, 12}, true, "carry.cable"));
            }
        }
        return out;
    }

    // --- indoor cable ------------------------------------------------------------

    public static final BlockFigure INDOOR_RUN = new BlockFigure(
            "indoor_cable", 200, 136, 5, 315, 30,
            List.of(
                    // A two-by-two wall the cable passes through.
                    new BlockFigure.Placement(WALL, Map.of(), 1, 0, 0, CELL, false),
                    new BlockFigure.Placement(WALL, Map.of(), 1, 1, 0, CELL, false),
                    new BlockFigure.Placement(WALL, Map.of(), 1, 0, -1, CELL, false),
                    new BlockFigure.Placement(WALL, Map.of(), 1, 1, -1, CELL, false),
                    new BlockFigure.Placement("create_stats:indoor_cable", Map.of("anchor", "east"),
                            0, 1, 0, new double[]{14, 6.25, 6.25, 16, 9.75, 9.75}, true, "carry.indoor_cable"),
                    new BlockFigure.Placement("create_stats:indoor_cable", Map.of("anchor", "west"),
                            2, 1, 0, new double[]{0, 0, 6.25, 2, 9.75, 9.75}, true, "carry.indoor_cable"),
                    new BlockFigure.Placement("create_stats:indoor_cable", Map.of("anchor", "west"),
                            2, 0, 0, new double[]{1, 7.5, 7.5, 16, 16, 8.5}, true, "carry.indoor_cable"),
                    new BlockFigure.Placement("create_stats:indoor_cable", Map.of("anchor", "free"),
                            3, 0, 0, new double[]{0, 6.25, 6.25, 18, 9.75, 9.75}, true, "carry.indoor_cable"),
                    // The two halves of the water cooler at the end of the run.
                    new BlockFigure.Placement("create_stats:water_cooler",
                            Map.of("facing", "east", "half", "lower"), 4, 0, 0,
                            new double[]{2, 0, 0.6, 14.05, 16, 15.4}, false),
                    new BlockFigure.Placement("create_stats:water_cooler",
                            Map.of("facing", "east", "half", "upper"), 4, 1, 0,
                            new double[]{3.65, 0, 3.65, 12.35, 15.6, 12.35}, false)),
            List.of(
                    new BlockFigure.Pin("gland", 33, 24, 8, EAST, new double[]{31.5, 22.25, 6.25, 33, 25.75, 9.75}),
                    new BlockFigure.Pin("clipped", 34, 16, 8, EAST, new double[]{33, 9, 7.5, 34, 22, 8.5}),
                    new BlockFigure.Pin("free", 56, 8.5, 8, UP, new double[]{50, 7.5, 7.5, 62, 8.5, 8.5}),
                    new BlockFigure.Pin("collar", 63.5, 9.75, 8, UP,
                            new double[]{62.5, 6.25, 6.25, 64.5, 9.75, 9.75})),
            List.of(
                    new BlockFigure.Tie(BlockFigure.Tie.Kind.BORE, new int[]{2, 1, 0}, new int[]{0, 1, 0})));

    // --- cable diagnostic junction -----------------------------------------------

    /** The door hinge position in model units. */
    private static final double HINGE_X = 3.05, HINGE_Z = 6.95;
    /** The open door's rotation about Y, in degrees. */
    private static final double OPEN_DEGREES = -112;

    /**
     * The cable box sits in cell x -2 and the wire box in cell x 0, both at y 1 and z 0. The card
     * pin below adds CABLE_BOX_X × 16 = -32 to turn door points into model units.
     */
    private static final int CABLE_BOX_X = -2, WIRE_BOX_X = 0;

    /** Rotates a model-space point about the door hinge by the open angle. */
    private static double[] onOpenDoor(double x, double y, double z) {
        // Rotates in the XZ plane about the vertical line through the hinge by -112 degrees; y is
        // returned unchanged.
        double r = Math.toRadians(OPEN_DEGREES);
        // Working relative to the hinge keeps the hinge point fixed under the rotation.
        double localX = x - HINGE_X, localZ = z - HINGE_Z;
        // Example: the point (4.05, y, 6.95), one unit east of the hinge, has local (1, 0). With
        // cos ≈ -0.375 and sin ≈ -0.927 it lands near (2.675, y, 7.877).
        return new double[]{
                HINGE_X + localX * Math.cos(r) + localZ * Math.sin(r), y,
                HINGE_Z - localX * Math.sin(r) + localZ * Math.cos(r)};
    }

    public static final BlockFigure JUNCTIONS = new BlockFigure(
            "cable_diagnostic_junction", 200, 112, 8, 330, 24,
            junctionPlacements(), junctionPins());

    private static List<BlockFigure.Placement> junctionPlacements() {
        List<BlockFigure.Placement> out = new ArrayList<>();
        // A thin wall behind the two boxes; its outer edges are trimmed.
        double[] brick;
        // A 5 × 3 wall of thin slabs at z -1, running from x -3 to 1 and from y 0 to 2.
        for (int x = -3; x <= 1; x++) {
            for (int y = 0; y <= 2; y++) {
                // Each brick keeps only z 15.5 to 16 of its cell. The bottom row keeps just y 14
                // to 16 and the top row just y 0 to 2. A new array is made on every pass because
                // the next two lines write into it.
                brick = new double[]{0, y == 0 ? 14 : 0, 15.5, 16, y == 2 ? 2 : 16, 16};
                // The end columns keep only the 2 units on the side that faces the inner columns:
                // 14 to 16 at x -3 and 0 to 2 at x 1.
                if (x == -3) brick[0] = 14;
                if (x == 1) brick[3] = 2;
                out.add(new BlockFigure.Placement(WALL, Map.of(), x, y, -1, brick, false));
            }
        }
        // Both boxes receive this same array, which extends 1 unit west of the cell and 0.5 unit
        // south of it.
        double[] bays = {-1, 0, 0, 15.5, 16, 16.5};
        out.add(new BlockFigure.Placement("create_stats:cable_diagnostic_junction",
                Map.of("facing", "north", "open", "true"), CABLE_BOX_X, 1, 0,
                bays, true, "carry.junction.cable"));
        out.add(new BlockFigure.Placement("create_stats:wire_terminal_junction",
                Map.of("facing", "north", "open", "true"), WIRE_BOX_X, 1, 0,
                bays, true, "carry.junction.wire"));
        // Cable ends entering the cable box from above and below.
        out.add(cableOn("create_stats:surface_cable", "north", CABLE_BOX_X, 2, 0,
                new double[]{7, 0, 0, 9, 2, 2}));
        // The two cable ends sit directly above (y 2) and below (y 0) the cable box. Their bounds
        // keep only the 2-unit stub beside it: y 0 to 2 for the upper one and y 14 to 16 for the
        // lower one.
        out.add(cableOn("create_stats:surface_cable", "north", CABLE_BOX_X, 0, 0,
                new double[]{7, 14, 0, 9, 16, 2}));
        return out;
    }

    private static List<BlockFigure.Pin> junctionPins() {
        List<BlockFigure.Pin> out = new ArrayList<>();
        // Points on the open door of the cable box.
        double[] testFace = onOpenDoor(6.825, 7.5, 6.0);
        // The two studs are opposite corners of the card rect before the turn. After rotating, the
        // left stud lands near x 3.65 and the right one near x 1.38, so their order flips. This is
        // why the rect below takes min and max of x and z.
        double[] leftStud = onOpenDoor(3.8, 3.1, 6.0);
        double[] rightStud = onOpenDoor(9.85, 11.9, 6.0);
        // The card's normal is the door's -Z direction turned by the same angle: (-sin, 0, -cos) ≈
        // (0.927, 0, 0.375).
        double sweep = Math.toRadians(OPEN_DEGREES);
        // Door points are local to the box, so they are shifted by -32 in x and by 16 in y for the
        // box's row at y 1. z needs no shift because the box is at z 0.
        out.add(new BlockFigure.Pin("card", CABLE_BOX_X * 16 + testFace[0], 16 + testFace[1], testFace[2],
                new double[]{-Math.sin(sweep), 0, -Math.cos(sweep)},
                new double[]{
                        CABLE_BOX_X * 16 + Math.min(leftStud[0], rightStud[0]),
                        16 + leftStud[1],
                        Math.min(leftStud[2], rightStud[2]),
                        CABLE_BOX_X * 16 + Math.max(leftStud[0], rightStud[0]),
                        16 + rightStud[1],
                        Math.max(leftStud[2], rightStud[2])}));
        out.add(new BlockFigure.Pin("screen", -23.8, 25.85, 2.98, SOUTH,
                new double[]{-27.3, 24.1, 2.98, -20.3, 27.6, 2.98}));
        out.add(new BlockFigure.Pin("glands", -24.0, 31.75, 2.25, UP,
                new double[]{-25.4, 30.1, 1.0, -22.6, 31.75, 3.5}));
        out.add(new BlockFigure.Pin("lamps", WIRE_BOX_X + 6.4, 23.240000000000002, 2.52, SOUTH,
                new double[]{4.45, 23.05, 2.42, 8.35, 23.42, 2.52}));
        out.add(new BlockFigure.Pin("lever", WIRE_BOX_X + 4.45, 19.66, 3.79, SOUTH,
                new double[]{4.1, 19.2, 3.4, 4.8, 20.1, 4.2}));
        out.add(new BlockFigure.Pin("studs", 8, 30.35, 7.15, UP,
                new double[]{3.25, 28.85, 6.9, 12.75, 30.35, 7.4}));
        out.add(new BlockFigure.Pin("isolator", WIRE_BOX_X + 15.5, 25.6, 6.1, EAST,
                new double[]{14.75, 23.7, 5.68, 15.5, 25.85, 6.52}));
        return out;
    }

    // --- power outlet ------------------------------------------------------------

    private static final int[] SOCKET = {0, 1, 0}, SLICER = {-2, 0, 0};

    private static final int FEED_END = 1;

    /**
     * This initializer and the helpers it calls read the SOCKET and SLICER arrays, so those must
     * stay declared above it.
     */
    public static final BlockFigure OUTLET = new BlockFigure(
            "power_outlet", 200, 136, 5, 330, 24,
            outletPlacements(), outletPins(),
            // A cord from the socket to the slicer.
            List.of(new BlockFigure.Tie(BlockFigure.Tie.Kind.CORD, SOCKET, SLICER)));

    private static List<BlockFigure.Placement> outletPlacements() {
        List<BlockFigure.Placement> out = new ArrayList<>();
        // The wall behind the outlet and the slicer.
        for (int x = SLICER[0]; x <= 1; x++) {
            // Covers x from the slicer's column, -2, to 1 and y from 0 to 1 at z -1: eight wall
            // blocks.
            for (int y = 0; y <= 1; y++) {
                out.add(new BlockFigure.Placement(WALL, Map.of(), x, y, -1, CELL, false));
            }
        }
        out.add(new BlockFigure.Placement("create_stats:power_outlet",
                Map.of("facing", "north", "lamp", "live"), SOCKET[0], SOCKET[1], SOCKET[2],
                new double[]{2, 2, 0, 14, 14, 4.6}, true, "carry.outlet"));
        // The feed cable running from the outlet along the wall.
        for (int x = SOCKET[0] + 1; x <= 1; x++) {
            // With SOCKET at x 0 this loop adds only one cable, at x 1.
            out.add(cableOn("create_stats:surface_cable", "north", x, SOCKET[1], 0,
                    new double[]{0, 7, 0, 16, 9, 2.45}));
        }
        // The run continues at (2, 1, -1), connected west, and at (1, 1, -2), connected south.
        // Both keep only a 2.45-unit strip against the named side.
        out.add(cableOn("create_stats:surface_cable", "west", SOCKET[0] + 2, SOCKET[1], -1,
                new double[]{0, 7, 0, 2.45, 9, 16}));
        out.add(cableOn("create_stats:surface_cable", "south", SOCKET[0] + 1, SOCKET[1], -2,
                new double[]{0, 7, 13.55, 16, 9, 16}));
        // The outlet's consumer.
        out.add(new BlockFigure.Placement("create_stats:bread_slicer",
                Map.of("facing", "south"), SLICER[0], SLICER[1], SLICER[2],
                new double[]{0.85, 0, 1.1, 15.15, 14.3, 15.04}, false));
        return out;
    }

    private static List<BlockFigure.Pin> outletPins() {
        List<BlockFigure.Pin> out = new ArrayList<>();
        out.add(new BlockFigure.Pin("feed", 15, 24, 2.1, SOUTH,
                new double[]{14, 23, 2.1, 16, 25, 2.1}));
        out.add(new BlockFigure.Pin("lamp", 8, 19.5, 2, SOUTH,
                new double[]{7, 19, 2, 9, 20, 2}));
        out.add(new BlockFigure.Pin("plug", 8, 25.55, 3.1, UP,
                new double[]{6.45, 22.45, 1.7, 9.55, 25.55, 4.5}));
        // The cord pin sits at the middle of the cord's route.
        double[] sag = cordMidpoint();
        // The rect reaches 1 unit either side in x and z, 1 unit below the midpoint and only 0.2
        // above it.
        out.add(new BlockFigure.Pin("cord", sag[0], sag[1], sag[2], UP,
                new double[]{sag[0] - 1, sag[1] - 1, sag[2] - 1, sag[0] + 1, sag[1] + 0.2, sag[2] + 1}));
        // SLICER[0] × 16 = -32, so the pin is at x -14.5, which is 1.5 units past the slicer
        // cell's east side at -16.
        out.add(new BlockFigure.Pin("relief", SLICER[0] * 16 + 17.5, 8, 8, EAST,
                new double[]{SLICER[0] * 16 + 16, 7.5, 7.5, SLICER[0] * 16 + 17.5, 8.5, 8.5}));
        return out;
    }

    /** The cord route's middle point in model units, or a fixed point if there is no route. */
    private static double[] cordMidpoint() {
        // OUTLET cannot be used here, because outletPins runs while OUTLET's initializer is still
        // evaluating its arguments, so the field is still null. A pinless figure with the same
        // placements and cord tie is built instead, and it is never added to ALL.
        BlockFigure carry = new BlockFigure(
                "power_outlet", 200, 136, 5, 330, 24,
                outletPlacements(), List.of(),
                List.of(new BlockFigure.Tie(BlockFigure.Tie.Kind.CORD, SOCKET, SLICER)));
        FigureWorld world = FigureWorld.of(carry);
        // Looks up the cord for the index that the world reports at the socket's block position.
        CarryFixtures.Cord cord = CarryFixtures.cord(carry, world.indexAt(new BlockPos(
                SOCKET[0], SOCKET[1], SOCKET[2])));
        // Falls back to (-8, 16, 8) in model units when no cord comes back or its route is empty.
        if (cord == null || cord.route().isEmpty()) return new double[]{-8, 16, 8};
        // Takes the element at size / 2. With 5 route points that is index 2, the exact middle;
        // with 4 it is also index 2, the later of the two middle points.
        Vec3 mid = cord.route().get(cord.route().size() / 2);
        // Block units to model units.
        return new double[]{mid.x * 16, mid.y * 16, mid.z * 16};
    }

    // --- power distribution unit -------------------------------------------------

    /** Position of the front unit, in blocks. */
    private static final double[] PDU_FRONT = {1.5, 0, -0.75};

    /**
     * pduPins and this initializer both read PDU_FRONT, an array, so it must be declared above
     * this field.
     */
    public static final BlockFigure POWER_DISTRIBUTION_UNIT = new BlockFigure(
            "power_distribution_unit", 200, 124, 6, 345, 12,
            List.of(
                    new BlockFigure.Placement("create_stats:power_distribution_unit",
                            Map.of("facing", "south"), PDU_FRONT[0], PDU_FRONT[1], PDU_FRONT[2],
                            new double[]{-2, 0, -2.5, 18, 19, 16}, true, "power_distribution_unit.face"),
                    new BlockFigure.Placement("create_stats:power_distribution_unit",
                            Map.of("facing", "north"), 0, 0, 0,
                            new double[]{-2, 0, 0, 18, 19, 18.5}, false)),
            pduPins());

    private static List<BlockFigure.Pin> pduPins() {
        // PDU_FRONT in model units: px = 1.5 × 16 = 24 and pz = -0.75 × 16 = -12.
        final double px = PDU_FRONT[0] * 16, pz = PDU_FRONT[2] * 16;
        // The faceplate plane of the front unit.
        final double face = pz + 16 - 3.968;
        List<BlockFigure.Pin> out = new ArrayList<>();
        // face works out to -12 + 16 - 3.968 = 0.032, so this pin sits at (36.6, 12.2, 0.032).
        out.add(new BlockFigure.Pin("face", px + 12.6, 12.2, face, SOUTH,
                new double[]{px + 3, 6, face, px + 13, 14, face}));
        out.add(new BlockFigure.Pin("lamps", px + 11.6, 9.9, face, SOUTH,
                new double[]{px + 3.29, 9.15, face, px + 12.71, 10.5, face}));
        out.add(new BlockFigure.Pin("studs", px + 12.5, 18, pz + 9.75, SOUTH,
                new double[]{px + 2.75, 17, pz + 5.25, px + 13.25, 19, pz + 9.75}));
        // x = px + 18 = 42 matches the front unit's bounds, which reach 2 units past the east side
        // of its cell.
        out.add(new BlockFigure.Pin("inputs", px + 18, 7.5, pz + 7.5, EAST,
                new double[]{px + 18, 6, pz + 5, px + 18, 13, pz + 10}));
        // This pin belongs to the rear unit at the origin, and z 18.5 is that unit's southern
        // bound.
        out.add(new BlockFigure.Pin("back", 8, 7, 18.5, SOUTH,
                new double[]{6, 5, 16, 10, 9, 18.5}));
        return out;
    }

    /** Every figure the book may render. */
    private static final List<BlockFigure> ALL = all(List.of(
            KINETIC_DYNAMO, DYNAMO_GRADES, BIOFUEL_BURNER, SOLAR_PANEL, STARTER_CAPACITOR, CAPACITOR_BANK,
            BATTERY_CONTROLLER, PORTABLE_INTERFACE, CABLE_RUN, CABLE_GRADES, INDOOR_RUN, JUNCTIONS, OUTLET),
            WireFigures.all(),
            List.of(POWER_DISTRIBUTION_UNIT));

    /**
     * Joins the three groups in order, machines first, and returns an unmodifiable copy.
     * List.copyOf and List.of both throw NullPointerException on a null element, so every figure
     * must already be assigned when ALL is initialized. That holds because ALL is declared after
     * all of them.
     */
    private static List<BlockFigure> all(
            List<BlockFigure> machines, List<BlockFigure> wirework, List<BlockFigure> nodes) {
        List<BlockFigure> list = new ArrayList<>(machines);
        list.addAll(wirework);
        list.addAll(nodes);
        return List.copyOf(list);
    }

    public static List<BlockFigure> all() { return ALL; }

    /**
     * Scans in list order: when two figures share an id the first one is returned, and an id that
     * no figure has gives an empty Optional.
     */
    public static Optional<BlockFigure> byId(String id) {
        for (BlockFigure figure : ALL) {
            if (figure.id().equals(id)) return Optional.of(figure);
        }
        return Optional.empty();
    }
}
