/*
 * Turns placements of a BlockFigure into plain maps, lists and records that describe carry
 * fixtures. draw checks a placement's fixture id against IDS, finds its cell through FigureWorld,
 * and then branches on the fixture kind. Cables and indoor cables read their links face by face,
 * junction boxes take the fixed readings from cableBox and wireBox, and outlets work out a cord
 * route through cord. spans separately lists every span of a figure with rounded geometry. Every
 * method is static and keeps no state between calls, and each call builds a new FigureWorld from
 * the figure it is given.
 */
package com.alsator.book.specimen;

import com.alsator.blockentity.DiagnosticJunctionBE;
import com.alsator.book.scene.BlockFigure;
import com.alsator.book.scene.FigureWorld;
import com.alsator.power.CableLinks;
import com.alsator.power.CableTier;
import com.alsator.power.CordPlug;
import com.alsator.power.FeRates;
import com.alsator.power.IndoorCableLinks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Specimen-side data for the carry fixtures: cables, indoor cables, junction
 * boxes and outlets, described as plain values for the manual's figures.
 */
public final class CarryFixtures {

    /**
     * Static members only; the class is never instantiated.
     */
    private CarryFixtures() {}

    /** The origin every carry figure cell is offset from. */
    public static final net.minecraft.core.BlockPos AT =
            new net.minecraft.core.BlockPos(0, -4096, 0);

    /**
     * Describes the carry fixture at {@code placement} as a map of plain values,
     * or {@code null} if that placement is not a carry fixture.
     */
    public static @Nullable Map<String, Object> draw(BlockFigure figure, int placement) {
        var touched = figure.placements().get(placement);
        // A placement with no fixture id, or with an id not in IDS, yields null rather than an
        // empty map, so callers can tell non-carry placements apart from carry fixtures.
        if (touched.fixture() == null || !IDS.contains(touched.fixture())) {
            return null;
        }

        FigureWorld world = FigureWorld.of(figure);
        net.minecraft.core.BlockPos cell = world.cellOf(placement);
        Map<String, Object> out = new LinkedHashMap<>();
        // The cell is offset from AT, so a cell at (2, 1, 0) is reported as [2, -4095, 0];
        // positionOf computes the same value.
        net.minecraft.core.BlockPos machine = AT.offset(cell);
        out.put("position", List.of(machine.getX(), machine.getY(), machine.getZ()));

        switch (touched.fixture()) {
            case CABLE -> {
                out.put("tier", world.cableTier(cell).name().toLowerCase(Locale.ROOT));
                out.put("dye", FigureWorld.dyeName(world.dyeAt(cell)));
                // Faces are keyed by serialized direction name, and LinkedHashMap keeps the order
                // of Direction.values(), so the same figure always gives the same key order.
                var faces = new LinkedHashMap<String, Object>();
                for (var face : net.minecraft.core.Direction.values()) {
                    if (!world.hasCableFace(cell, face)) {
                        continue;
                    }
                    var links = new LinkedHashMap<String, Object>();
                    // Only the four directions off the face's axis are examined; for a face on the
                    // up/down axis that means the four horizontal directions.
                    for (var other : net.minecraft.core.Direction.values()) {
                        if (other.getAxis() == face.getAxis()) {
                            continue;
                        }
                        var link = world.link(cell, face, other);
                        // A neighbour is listed if it has any link or a bore towards it, so a bore
                        // shows up even where the link is NONE.
                        if (link == CableLinks.Link.NONE && world.boreTowards(cell, other) == null) {
                            continue;
                        }
                        var entry = new LinkedHashMap<String, Object>();
                        // A bore replaces the link name in the output, but other, owns and reach
                        // below are still worked out from the underlying link.
                        entry.put("link", world.boreTowards(cell, other) != null
                                ? "BORE" : link.name());
                        entry.put("other", world.otherGrade(cell, face, other, link));
                        entry.put("owns", CableLinks.ownsCorner(face,
                                // a convex link turns around the corner, so its far side is checked
                                link == CableLinks.Link.CONVEX ? other.getOpposite() : other));
                        // Reach follows the underlying link, so a BORE entry over a DEVICE link
                        // still carries reachInto's value; every other entry gets 0.0.
                        entry.put("reach", link == CableLinks.Link.DEVICE
                                ? world.reachInto(cell, other) : 0.0);
                        links.put(other.getSerializedName(), entry);
                    }
                    faces.put(face.getSerializedName(), links);
                }
                out.put("faces", faces);
            }
            case INDOOR -> {
                out.put("dye", FigureWorld.dyeName(world.dyeAt(cell)));
                // Indoor cables record one anchor per cell and one flat map of links over all six
                // faces, with no per-face nesting as in CABLE.
                out.put("anchor", world.anchorAt(cell).getSerializedName());
                var links = new LinkedHashMap<String, Object>();
                for (var face : net.minecraft.core.Direction.values()) {
                    var link = world.indoorLink(cell, face);
                    if (link == IndoorCableLinks.Link.NONE) {
                        continue;
                    }
                    var entry = new LinkedHashMap<String, Object>();
                    entry.put("link", link.name());
                    entry.put("reach", link == IndoorCableLinks.Link.DEVICE
                            ? world.reachInto(cell, face) : 0.0);
                    // The neighbour's anchor on the far side of the face is recorded next to this
                    // cell's own anchor.
                    entry.put("theirs", world.anchorTowards(cell, face).getSerializedName());
                    links.put(face.getSerializedName(), entry);
                }
                out.put("links", links);
            }
            case JUNCTION_CABLE, JUNCTION_WIRE -> {
                // junction cannot return null here, because this case admits only the two junction
                // ids.
                var reading = junction(touched.fixture());
                out.put("wire", reading.wire());
                out.put("fault", reading.fault().name());
                var split = new java.util.ArrayList<String>();
                // Channel faults are written as enum names in the order the reading lists them;
                // the per-channel flow, capacity and buffer arrays are left out of this map.
                reading.channels().forEach(fault -> split.add(fault.name()));
                out.put("channels", split);
                out.put("merged", reading.merged());
                out.put("cut", reading.cutOff());
                // Which of the two boxes it is.
                out.put("face", touched.fixture());
            }
            case OUTLET -> {
                // If cord returns null, the outlet map holds only position; machine, face and
                // route are added together or not at all.
                var cord = cord(figure, placement);
                if (cord != null) {
                    var route = new java.util.ArrayList<List<Double>>();
                    for (var point : cord.route()) {
                        // Route points are written unrounded, unlike the points in spans.
                        route.add(List.of(point.x, point.y, point.z));
                    }
                    out.put("machine", List.of(cord.machine().getX(),
                            cord.machine().getY(), cord.machine().getZ()));
                    out.put("face", cord.face().getSerializedName());
                    out.put("route", route);
                }
            }
            // No id reaches this branch, because the guard above admits only the five ids in IDS,
            // and each has a case.
            default -> {
            }
        }
        return out;
    }

    /**
     * Fixture ids are matched with equals in draw and junction; an id missing from IDS makes draw
     * return null before its switch.
     */
    public static final String CABLE = "carry.cable";
    public static final String INDOOR = "carry.indoor_cable";
    public static final String JUNCTION_CABLE = "carry.junction.cable";
    public static final String JUNCTION_WIRE = "carry.junction.wire";
    public static final String OUTLET = "carry.outlet";
    public static final List<String> IDS =
            List.of(CABLE, INDOOR, JUNCTION_CABLE, JUNCTION_WIRE, OUTLET);

    /** Where a placement of this figure is, offset from {@link #AT}. */
    public static net.minecraft.core.BlockPos positionOf(BlockFigure figure, int placement) {
        // Same cell lookup and offset as the position entry in draw.
        return AT.offset(FigureWorld.of(figure).cellOf(placement));
    }

    /** A junction box's reading. */
    public record JunctionReading(
            boolean wire,
            int flow,
            int capacity,
            int buffer,
            int maxBuffer,
            DiagnosticJunctionBE.Fault fault,
            boolean merged,
            boolean cutOff,
            List<DiagnosticJunctionBE.Fault> channels,
            int[] channelFlow,
            int[] channelCapacity,
            int[] channelBuffer) {

        /** Defensive copies of the list and arrays. */
        public JunctionReading {
            // List.copyOf and clone detach the record from the caller's list and arrays; a null
            // list, a null element or a null array fails here with a NullPointerException.
            channels = List.copyOf(channels);
            channelFlow = channelFlow.clone();
            channelCapacity = channelCapacity.clone();
            channelBuffer = channelBuffer.clone();
        }

        /** Flow as a fraction of capacity, clamped to [0, 1]; 0 without capacity. */
        public float loadFraction() {
            // For example flow 300 over capacity 200 gives 1.5, clamped to 1; negative flow clamps
            // to 0; capacity 0 returns 0 without dividing.
            return capacity <= 0 ? 0f : Math.max(0f, Math.min(1f, flow / (float) capacity));
        }
    }

    /** The reading of a cable junction box: one channel live, the other two without a bus. */
    public static JunctionReading cableBox() {
        // The two idle channels share NO_BUS while the box's overall fault is OK; the buffer is
        // full at 164 of 164, and the three zeroed arrays line up with the three channels.
        var fault = DiagnosticJunctionBE.Fault.NO_BUS;
        return new JunctionReading(false, StoreFixtures.dynamoFlow(), FeRates.cable(CableTier.SURFACE),
                164, 164, DiagnosticJunctionBE.Fault.OK, false, false,
                List.of(DiagnosticJunctionBE.Fault.OK, fault, fault),
                new int[3], new int[3], new int[3]);
    }

    /** The reading of a wire junction box: no bus on any channel. */
    public static JunctionReading wireBox() {
        var fault = DiagnosticJunctionBE.Fault.NO_BUS;
        // Every number is zero, so loadFraction returns 0 through its capacity check.
        return new JunctionReading(true, 0, 0, 0, 0,
                fault, false, false,
                List.of(fault, fault, fault), new int[3], new int[3], new int[3]);
    }

    /** The reading for a junction fixture id, or {@code null} for any other id. */
    public static @Nullable JunctionReading junction(String fixture) {
        // draw only calls this with junction ids, so its null branch is never taken from there.
        return switch (fixture) {
            case JUNCTION_CABLE -> cableBox();
            case JUNCTION_WIRE -> wireBox();
            default -> null;
        };
    }

    /** Socket gang offsets for single and duplex outlets. */
    private static final double[] SINGLE_GANG = {0.5};
    /**
     * DUPLEX_GANGS is chosen when the outlet's block id ends with "duplex_power_outlet"; every
     * other outlet uses SINGLE_GANG.
     */
    private static final double[] DUPLEX_GANGS = {0.25, 0.75};

    /**
     * A cord from an outlet: the machine it plugs into, the machine face it
     * plugs into, and the settled route.
     */
    public record Cord(net.minecraft.core.BlockPos machine, net.minecraft.core.Direction face,
                       List<net.minecraft.world.phys.Vec3> route) {

        /** Freezes the route. */
        public Cord {
            // The copy keeps later changes to the settled list from reaching the record.
            route = List.copyOf(route);
        }
    }

    /**
     * The cord of the outlet at {@code placement}, or {@code null} if it has no
     * cord tie, the machine has no free face, the ends are more than five blocks
     * apart or the route cannot be settled.
     */
    public static @Nullable Cord cord(BlockFigure figure, int placement) {
        FigureWorld world = FigureWorld.of(figure);
        var socket = world.cellOf(placement);
        // The first CORD tie whose from cell equals the outlet cell decides the result; any
        // failure below returns null at once, without trying later ties.
        for (var tie : figure.ties()) {
            if (tie.kind() != BlockFigure.Tie.Kind.CORD
                    || !socket.equals(new net.minecraft.core.BlockPos(tie.from()[0], tie.from()[1], tie.from()[2]))) {
                continue;
            }
            var machine = new net.minecraft.core.BlockPos(tie.to()[0], tie.to()[1], tie.to()[2]);
            var touched = figure.placements().get(placement);
            // facing defaults to "north" when the prop is absent; Direction.byName returns null
            // for an unknown name, and the next call falls back to NORTH.
            var facing = net.minecraft.core.Direction.byName(
                    touched.props().getOrDefault("facing", "north"));
            double[] gangs = touched.block().endsWith("duplex_power_outlet") ? DUPLEX_GANGS : SINGLE_GANG;

            // The mouth is placed from the outlet's facing, its cell, the gang offsets and the
            // centre of the machine block.
            var mouth = CordPlug.socketMouth(
                    facing == null ? net.minecraft.core.Direction.NORTH : facing,
                    socket, gangs, net.minecraft.world.phys.Vec3.atCenterOf(machine));

            // A null face from cordFace means no face of the machine can take the cord, so there
            // is no cord.
            var face = world.cordFace(machine, mouth);
            if (face == null) {
                return null;
            }
            var end = CordPlug.terminal(machine, face);

            // Too far for a cord to reach.
            if (mouth.distanceTo(end) > 5.0) {
                return null;
            }
            // Only distances over 5.0 are rejected, so ends exactly five blocks apart still get a
            // route; the solid cells between socket and machine go to settle, and a null route
            // means no cord.
            var walls = world.solid(socket, machine);
            var route = com.alsator.power.CordRoute.settle(walls, mouth, end);
            return route == null ? null : new Cord(machine, face, route);
        }
        return null;
    }

    /**
     * One record per span of the figure: its centreline points, tube radius and
     * strand colour, rounded to six decimal places.
     */
    public static List<Map<String, Object>> spans(BlockFigure figure) {
        FigureWorld world = FigureWorld.of(figure);
        var out = new ArrayList<Map<String, Object>>();
        // One record per span, in the order world.spans() returns them.
        for (var tie : world.spans()) {
            var record = new LinkedHashMap<String, Object>();
            var points = new ArrayList<List<Double>>();
            for (var point : world.spanPoints(tie)) {
                // Rounding gives stable output; for example 1.23456789 becomes 1.234568.
                points.add(List.of(round(point.x), round(point.y), round(point.z)));
            }
            record.put("points", points);
            // The radius is 1.15 times the tier's half thickness; a half thickness of 0.1 gives
            // 0.115 after rounding.
            record.put("radius", round(tie.tier().halfThickness() * 1.15));
            // The colour is the first three components of the tier's strandA array.
            record.put("colour", List.of(
                    tie.tier().strandA()[0], tie.tier().strandA()[1], tie.tier().strandA()[2]));
            out.add(record);
        }
        return out;
    }

    private static double round(double value) {
        // Scales by a million, rounds half up to a long and scales back; 1.23456789 becomes
        // 1234567.89, then 1234568, then 1.234568.
        return Math.round(value * 1_000_000d) / 1_000_000d;
    }
}
