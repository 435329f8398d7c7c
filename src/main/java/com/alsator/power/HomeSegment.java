/*
 * Builds the smart-home panel's row list for one wired segment and the hints for devices not
 * listed on it. scanRoster gathers the loaded appliances the wire reaches plus any gate-able
 * listed members. group flood-fills same-block lighting into shared rows, and describe reads each
 * row's name, state, draw, modes, floor, colour and read-out. The rows are then sorted, plugged
 * devices are nested under single-block hosts, unloaded members are appended as MISSING rows, and
 * the list is capped. unlisted walks the same reach for gate-able non-appliances. floorUnder,
 * classifyColumn, roofed and bearing are public helpers that read the world.
 */
package com.alsator.power;

import com.alsator.block.LampBlock;
import com.alsator.blockentity.CoffeeMachineBE;
import com.alsator.home.ColumnRule;
import com.alsator.home.RoomFill;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Turns one segment's raw membership (see {@link FeWireNetwork}) into the
 * appliance rows the panel shows plus the hints for devices that are not listed.
 */
public final class HomeSegment {

    /** Cap on rows the panel lists. */
    public static final int MAX_ROWS = 128;
    /** Cap on opted-in devices listed under one host row. */
    public static final int MAX_PLUGGED = 8;

    /**
     * Static helpers only; never instantiated.
     */
    private HomeSegment() {}

    /**
     * Row state chosen by stateOf, where the checks run in the order MISSING, OFF, SHED, NO_POWER,
     * then ON.
     */
    public enum State {
        ON, OFF, NO_POWER, SHED, MISSING;

        public Component label() {
            // The translation key is built from the lowercase constant name, so NO_POWER reads
            // state.create_stats.home.no_power, and renaming a constant changes its key.
            return Component.translatable("state.create_stats.home." + name().toLowerCase(Locale.ROOT));
        }
    }

    /** One appliance row: a group of same-block devices shown as a single entry. */
    public record Device(BlockPos anchor, List<BlockPos> members, HomeAppliance.Category category,
            Component name, boolean manual, State state, int mode, List<Component> modes,
            int drawFe, List<Device> plugged, int floorY, int colour, @Nullable ApplianceStatus status) {

        /**
         * Number of blocks folded into this row; it is more than one only for grouped lighting.
         */
        public int count() {
            return members.size();
        }

        /**
         * True when the anchor's block entity offered mode labels in describe; an empty list means
         * the row has no mode control.
         */
        public boolean adjustable() {
            return !modes.isEmpty();
        }

        /** The appliance's read-out, or {@code null} when it shows none. */
        public @Nullable ApplianceStatus status() {
            return status;
        }
    }

    /**
     * As {@link #scanRoster} but only the rows; callers that must know a cap was reached use
     * that instead.
     */
    public static List<Device> scan(Level level, BlockPos hub, FeWireNetwork network,
            List<BlockPos> members, Map<Long, String> names) {
        return scanRoster(level, hub, network, members, names).rows();
    }

    /**
     * The panel's row list plus how many rows the cap dropped.
     */
    public record Roster(List<Device> rows, int dropped) {}

    /**
     * The panel's row list plus the row count the cap dropped.
     *
     * <p>When the rows would overfill the panel, lighting rows are dropped first.
     */
    public static Roster scanRoster(Level level, BlockPos hub, FeWireNetwork network,
            List<BlockPos> members, Map<Long, String> names) {
        // A null level yields an empty roster with nothing dropped.
        if (level == null) return new Roster(List.of(), 0);
        // Packed positions of the listed members, which describe uses to mark a row as manual.
        Set<Long> memberSet = new HashSet<>();
        for (BlockPos p : members) memberSet.add(p.asLong());

        List<BlockPos> matched = new ArrayList<>();
        // Wire reach: every loaded position the network reached, other than the hub, whose block
        // entity is an appliance.
        if (network != null) {
            for (Long key : network.reachedPositions()) {
                BlockPos p = BlockPos.of(key);
                if (p.equals(hub) || !level.isLoaded(p)) continue;
                if (level.getBlockEntity(p) instanceof HomeAppliance) matched.add(p);
            }
        }
        // Listed members that are gate-able join even when the wire did not reach them;
        // containsPos skips those already found, so no position is matched twice.
        for (BlockPos p : members) {
            if (level.isLoaded(p) && level.getBlockEntity(p) instanceof Gateable
                    && !containsPos(matched, p)) {
                matched.add(p);
            }
        }
        // Rows are grouped first, then ordered by category, distance to the hub and packed
        // position.
        List<Device> rows = group(level, hub, matched, memberSet, names);
        rows.sort(order(hub));
        // matched is passed along so that a device which is both wired and plugged in appears only
        // once.
        rows = attachPlugged(level, hub, rows, matched, memberSet, names);

        // A listed device whose chunk is unloaded drops out of the wire's reach, so it needs
        // its own pass to stay on the list.
        for (BlockPos p : members) {
            if (level.isLoaded(p)) continue;
            String name = names.get(p.asLong());
            Component label = name == null || name.isEmpty()
                    ? Component.translatable("gui.create_stats.smart_home.linked_fixture")
                    : Component.literal(name);
            // Unloaded members become placeholder rows: OTHER category, manual, MISSING, no draw
            // or modes, floor taken as one block below, colour -1 (NO_COLOUR). They are added
            // after sorting, so they trail every sorted row.
            rows.add(new Device(p.immutable(), List.of(p.immutable()),
                    HomeAppliance.Category.OTHER, label, true, State.MISSING, 0,
                    List.of(), 0, List.of(), p.getY() - 1, -1, null));
        }

        // Capping runs last, so placeholder rows count toward the cap too; dropped is the size
        // difference, e.g. 140 rows capped to 128 report 12.
        List<Device> capped = cap(rows, MAX_ROWS, hub);
        return new Roster(capped, Math.max(0, rows.size() - capped.size()));
    }

    /**
     * Keep at most {@code max} rows. Lighting goes first, and of the lighting the rows nearest
     * the hub are kept.
     */
    static List<Device> cap(List<Device> rows, int max, BlockPos hub) {
        // Under the cap, the same list instance is returned unchanged.
        if (rows.size() <= max) return rows;
        List<Device> lighting = new ArrayList<>();
        int otherCount = 0;
        for (Device row : rows) {
            if (row.category() == HomeAppliance.Category.LIGHTING) lighting.add(row);
            else otherCount++;
        }
        // Lighting fills whatever room the other rows leave. With max 128 and 100 other rows, 28
        // lighting rows survive; with 130 other rows, none do.
        int lightKeep = Math.max(0, max - otherCount);
        // Nearest to the hub first, with ties broken by packed position so the choice is
        // repeatable.
        lighting.sort(Comparator.comparingDouble((Device r) -> r.anchor().distSqr(hub))
                .thenComparingLong(r -> r.anchor().asLong()));
        // An identity set, so membership means this exact row instance rather than an equal
        // record.
        Set<Device> keepLight = Collections.newSetFromMap(new IdentityHashMap<>());
        keepLight.addAll(lighting.subList(0, Math.min(lightKeep, lighting.size())));

        List<Device> out = new ArrayList<>(max);
        // Walks the original order so the kept rows stay sorted; when the other rows alone exceed
        // max, the size check drops the tail of the list whatever its category.
        for (Device row : rows) {
            if (out.size() >= max) break;
            if (row.category() == HomeAppliance.Category.LIGHTING && !keepLight.contains(row)) continue;
            out.add(row);
        }
        return out;
    }

    /** Nests the devices a single-block host reports as plugged in under the host's own row. */
    private static List<Device> attachPlugged(Level level, BlockPos hub, List<Device> rows,
            List<BlockPos> matched, Set<Long> memberSet, Map<Long, String> names) {
        // Starts from every matched position, so a plugged device that is already on the wire, or
        // already nested under an earlier host, is never listed twice.
        Set<Long> wired = new HashSet<>();
        for (BlockPos m : matched) wired.add(m.asLong());
        boolean attached = false;
        List<Device> out = new ArrayList<>(rows.size());
        for (Device d : rows) {
            // Only single-block rows whose anchor entity is a PlugHost can host; grouped lighting
            // passes through unchanged.
            if (d.members().size() != 1
                    || !(level.getBlockEntity(d.anchor()) instanceof PlugHost host)) {
                out.add(d);
                continue;
            }
            List<Device> plugged = new ArrayList<>();
            for (BlockPos p : host.pluggedAppliances(level)) {
                // At most MAX_PLUGGED nested rows per host; skipped duplicates do not count toward
                // the limit.
                if (plugged.size() >= MAX_PLUGGED) break;
                if (!wired.add(p.asLong())) continue;
                // describe sorts the list it receives, so it gets a fresh mutable one.
                plugged.add(describe(level, hub, new ArrayList<>(List.of(p)), memberSet, names));
            }
            if (plugged.isEmpty()) {
                out.add(d);
                continue;
            }
            attached = true;
            // Records are immutable, so the host row is rebuilt with only the plugged list
            // replaced.
            out.add(new Device(d.anchor(), d.members(), d.category(), d.name(), d.manual(),
                    d.state(), d.mode(), d.modes(), d.drawFe(), List.copyOf(plugged), d.floorY(),
                    d.colour(), d.status()));
        }
        // When no host gained nested rows, the original list is handed back.
        return attached ? out : rows;
    }

    private static boolean containsPos(List<BlockPos> list, BlockPos pos) {
        for (BlockPos p : list) if (p.equals(pos)) return true;
        return false;
    }

    /**
     * Bundles adjacent same-type lamps into one row. Eligibility is {@link #groupable}; each row
     * is flood-filled from its seed, and its anchor is the lamp nearest the hub.
     */
    private static List<Device> group(Level level, BlockPos hub, List<BlockPos> matched,
            Set<Long> memberSet, Map<Long, String> names) {
        // Index of matched positions by packed long; the flood fill only steps onto positions
        // found here.
        Map<Long, BlockPos> all = new HashMap<>();
        for (BlockPos p : matched) all.put(p.asLong(), p);
        // Positions already placed in some row; a seed already absorbed by an earlier fill is
        // skipped.
        Set<Long> used = new HashSet<>();
        List<Device> rows = new ArrayList<>();
        for (BlockPos seed : matched) {
            if (!used.add(seed.asLong())) continue;
            BlockEntity seedBe = level.getBlockEntity(seed);
            List<BlockPos> group = new ArrayList<>(1);
            group.add(seed);
            // Non-lighting seeds become single-block rows. For lighting, a breadth-first fill over
            // the six face neighbours takes any matched, unused neighbour with the seed's Block;
            // neighbours are not checked for category themselves.
            if (groupable(seedBe)) {
                Block type = level.getBlockState(seed).getBlock();
                Deque<BlockPos> frontier = new ArrayDeque<>();
                frontier.add(seed);
                while (!frontier.isEmpty()) {
                    BlockPos cur = frontier.poll();
                    for (Direction d : Direction.values()) {
                        BlockPos n = cur.relative(d);
                        long key = n.asLong();
                        if (!all.containsKey(key) || used.contains(key)) continue;
                        if (level.getBlockState(n).getBlock() != type) continue;
                        used.add(key);
                        group.add(all.get(key));
                        frontier.add(n);
                    }
                }
            }
            // describe picks the anchor, so it may differ from the seed.
            rows.add(describe(level, hub, group, memberSet, names));
        }
        return rows;
    }

    /**
     * Only lighting folds into shared rows; everything else stands alone.
     */
    private static boolean groupable(BlockEntity be) {
        return be instanceof HomeAppliance a && a.applianceCategory() == HomeAppliance.Category.LIGHTING;
    }

    private static Device describe(Level level, BlockPos hub, List<BlockPos> group,
            Set<Long> memberSet, Map<Long, String> names) {
        // Sorts the caller's list in place, nearest to the hub first, and the first entry becomes
        // the anchor that stands for the row.
        group.sort(Comparator.comparingDouble(p -> p.distSqr(hub)));
        BlockPos anchor = group.get(0);
        BlockEntity be = level.getBlockEntity(anchor);
        HomeAppliance.Category cat = HomeAppliance.Category.OTHER;
        // The name falls back from the block's name, to the appliance's name, to a non-empty
        // rename stored under the anchor's position, each replacing the one before.
        Component name = level.getBlockState(anchor).getBlock().getName();
        if (be instanceof HomeAppliance a) {
            cat = a.applianceCategory();
            name = a.applianceName();
        }
        String rename = names.get(anchor.asLong());
        if (rename != null && !rename.isEmpty()) name = Component.literal(rename);

        boolean manual = false;
        // A row is manual when any one of its blocks is a listed member.
        for (BlockPos p : group) manual |= memberSet.contains(p.asLong());

        int drawFe = 0;
        // Draw is summed over every block, with negative readings counted as zero, while modes,
        // state, status, floor and colour come from the anchor alone.
        for (BlockPos p : group) {
            if (level.getBlockEntity(p) instanceof FeRatedLoad r) {
                drawFe += Math.max(0, r.measuredDrawFePerTick());
            }
        }

        List<Component> modes = be instanceof Adjustable a ? a.modeLabels() : List.of();
        int mode = be instanceof Adjustable a ? a.getMode() : 0;

        return new Device(anchor, List.copyOf(group), cat, name, manual, stateOf(be), mode,
                modes, drawFe, List.of(), floorUnder(level, anchor), colourOf(level, anchor),
                statusOf(be));
    }

    /** The panel row's read-out, or {@code null} for a missing or removed entity. */
    static @Nullable ApplianceStatus statusOf(BlockEntity be) {
        if (be == null || be.isRemoved()) {
            return null;
        }
        // The coffee machine's read-out comes from CoffeeMachineStatus and is checked before the
        // generic appliance read-out.
        if (be instanceof CoffeeMachineBE machine) {
            return CoffeeMachineStatus.of(machine);
        }
        return be instanceof HomeAppliance a ? a.applianceStatus() : null;
    }

    /**
     * The fixture's fitted colour as a dye id, or {@link IndoorCableLinks#NO_COLOUR} for anything
     * without one.
     */
    static int colourOf(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return state.hasProperty(LampBlock.COLOR)
                ? state.getValue(LampBlock.COLOR).getId() : IndoorCableLinks.NO_COLOUR;
    }

    /**
     * Classifies the floor column at the given position for room filling; unloaded columns are open.
     */
    public static RoomFill.Cell classifyColumn(Level level, int x, int floorY, int z) {
        BlockPos floor = new BlockPos(x, floorY, z);
        if (!level.isLoaded(floor)) return RoomFill.Cell.OPEN;

        // The headroom block is the one directly above the floor.
        BlockPos headPos = floor.above();
        BlockState head = level.getBlockState(headPos);
        // Doors, fence gates and trapdoors count as passable by tag alone, whatever their open
        // state.
        boolean passable = head.is(BlockTags.DOORS)
                || head.is(BlockTags.FENCE_GATES)
                || head.is(BlockTags.TRAPDOORS);
        VoxelShape headShape = head.getCollisionShape(level, headPos);
        // Height of the head block's collision top: 0 with no collision, 1.0 for a full block, a
        // fraction for partial shapes.
        double headSpaceTop = headShape.isEmpty() ? 0.0 : headShape.max(Direction.Axis.Y);
        boolean floorSolid = level.getBlockState(floor).isFaceSturdy(level, floor, Direction.UP);
        boolean roofed = roofed(level, x, floorY, z);

        // The leading true is fixed, because the unloaded case has already returned.
        return ColumnRule.classify(true, passable, headSpaceTop, floorSolid, roofed);
    }

    public static boolean roofed(Level level, int x, int floorY, int z) {
        // Passes the level two above the floor and the column's MOTION_BLOCKING heightmap top to
        // ColumnRule.roofed, which makes the decision.
        return ColumnRule.roofed(floorY + 2, level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z));
    }

    /**
     * The floor plane a device stands on, found by scanning down for a fluid or a sturdy top face
     * without a full block above it.
     */
    public static int floorUnder(Level level, BlockPos pos) {
        // Steps down one block at a time from just below the device, for at most FLOOR_SEARCH
        // blocks; an unloaded block ends the search.
        BlockPos.MutableBlockPos cursor = pos.mutable();
        for (int scan = 1; scan <= FLOOR_SEARCH; scan++) {
            cursor.setY(pos.getY() - scan);
            if (!level.isLoaded(cursor)) break;
            BlockState state = level.getBlockState(cursor);
            // Any fluid counts as the floor, so a device over water reports the water's level.
            if (!state.getFluidState().isEmpty()) return cursor.getY();

            if (state.isFaceSturdy(level, cursor, Direction.UP)) {
                BlockPos above = cursor.above();
                // On the first step, the block above is the device itself and never disqualifies;
                // deeper down, a sturdy top under a full block is skipped. Example: a device at y
                // 64 over air at 63 and stone at 62 returns 62.
                if (above.getY() == pos.getY() || !level.getBlockState(above).isCollisionShapeFullBlock(level, above)) {
                    return cursor.getY();
                }
            }
        }
        // With no floor found, the block just under the device is assumed.
        return pos.getY() - 1;
    }

    /** A did-you-know entry: where the unlisted device sits, and what it is. */
    public record Hint(BlockPos pos, Component name, int floorY) {}

    /**
     * Cap on hints; the ones nearest the hub are kept.
     */
    public static final int MAX_HINTS = 12;

    public static List<Hint> unlisted(Level level, BlockPos hub, FeWireNetwork network,
            List<BlockPos> members) {
        // Hints need the wire's reach, so without a network there are none.
        if (level == null || network == null) return List.of();
        Set<Long> listed = new HashSet<>();
        for (BlockPos p : members) listed.add(p.asLong());

        List<BlockPos> free = new ArrayList<>();
        for (Long key : network.reachedPositions()) {
            if (listed.contains(key)) continue;
            BlockPos p = BlockPos.of(key);
            if (p.equals(hub) || !level.isLoaded(p)) continue;
            BlockEntity be = level.getBlockEntity(p);
            // A gate-able device that is not an appliance and not listed becomes a hint.
            if (be instanceof Gateable && !(be instanceof HomeAppliance)) free.add(p);
        }
        // Nearest first, with ties broken by packed position, so the same hints are shown each
        // time.
        free.sort(Comparator.comparingDouble((BlockPos p) -> p.distSqr(hub))
                .thenComparingLong(BlockPos::asLong));
        List<Hint> out = new ArrayList<>();
        for (BlockPos p : free) {
            if (out.size() >= MAX_HINTS) break;
            // Hints use the block's own name; renames are not consulted here.
            out.add(new Hint(p, level.getBlockState(p).getBlock().getName(), floorUnder(level, p)));
        }
        return out;
    }

    private static State stateOf(BlockEntity be) {
        // A missing entity outranks everything, a gate outranks shedding, and NO_POWER needs a
        // positive rating alongside no measured draw.
        if (be == null || be.isRemoved()) return State.MISSING;
        if (be instanceof Gateable g && g.isGated()) return State.OFF;
        if (be instanceof FeManagedLoad s && s.isManagedShed()) return State.SHED;
        if (be instanceof FeRatedLoad r && r.ratedDrawFePerTick() > 0
                && r.measuredDrawFePerTick() <= 0) return State.NO_POWER;
        return State.ON;
    }

    private static Comparator<Device> order(BlockPos hub) {
        // Rows sort by category ordinal first, so the enum's declaration order sets the grouping;
        // distance to the hub and then packed position break ties.
        return Comparator.comparingInt((Device d) -> d.category().ordinal())
                .thenComparingDouble(p -> p.anchor().distSqr(hub))
                .thenComparingLong(p -> p.anchor().asLong());
    }

    /** "120m NE", the distance and bearing from one position to another. */
    public static Component bearing(BlockPos from, BlockPos to) {
        int dx = to.getX() - from.getX();
        int dz = to.getZ() - from.getZ();
        int dy = to.getY() - from.getY();
        // Distance is horizontal only and rounded: dx 3, dz 4 gives 5m.
        int dist = (int) Math.round(Math.sqrt((double) dx * dx + (double) dz * dz));
        String dir = compass(dx, dz);
        // Straight above or below, the result is a signed height such as +3m or -2m; at the same
        // spot it reads 0m here.
        if (dist == 0 && dy != 0) {
            return Component.literal((dy > 0 ? "+" : "") + dy + "m");
        }
        return Component.literal(dist + "m " + dir);
    }

    private static String compass(int dx, int dz) {
        if (dx == 0 && dz == 0) return "here";
        int adx = Math.abs(dx);
        int adz = Math.abs(dz);
        String ns = dz < 0 ? "N" : "S";
        String ew = dx > 0 ? "E" : "W";
        // Diagonal when neither axis exceeds twice the other: dx 5, dz -5 gives NE; dx 10, dz -3
        // gives E; dx 0 falls through to a pure N or S.
        if (adx != 0 && adz <= adx * 2) {
            return adz != 0 && adx <= adz * 2 ? ns + ew : ew;
        }
        return ns;
    }

    /**
     * How many blocks below a device {@link #floorUnder} searches for its floor.
     */
    private static final int FLOOR_SEARCH = 12;
}
