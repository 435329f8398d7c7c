/*
 * Finds, reads, moves and reloads the bodies Sable keeps parked in holding chunks, reaching every
 * Sable class through reflection and treating any reflective failure as an absent value. Lookups
 * go from the level's holding chunk map to a held record, then to its data object, whose full tag,
 * bounds and pose are read and edited in place. The restore method ties these steps together: it
 * loads the holding chunk, collects the parked body with every body parked alongside it, moves the
 * chosen ones, then asks Sable to load the body. If that fails while everything is still parked,
 * it rolls the edits back. The tag readers list what a parked body is tied to through ropes,
 * docking connectors and joints.
 */
package com.alsator.vccmk4.route;

import com.alsator.flight.bridge.SableContainers;
import com.alsator.flight.bridge.SableWake;
import com.alsator.surveyor.core.RigidMove;
import com.alsator.vccmk4.Vcc4BE;

import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.Pose3d;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Everything the route holds about Sable's parked bodies, confined to reflection.
 *
 * <p>Reads parked records, moves a parked body's pose, bounding box and rope anchors by a rigid
 * move, and has Sable load it again. {@link #wake} wakes a live body and its grid.
 */
public final class RouteParking {

    /**
     * Class names resolved by reflection: HOLDING_CHUNK is searched for VETO_HANDLER by
     * vetoInstalled, and POINTER is built in restore to tell the map which holding chunk to load
     * from.
     */
    static final String HOLDING_CHUNK = "dev.ryanhcode.sable.sublevel.storage.holding.SubLevelHoldingChunk";
    static final String POINTER = "dev.ryanhcode.sable.sublevel.storage.holding.GlobalSavedSubLevelPointer";
    public static final String VETO_HANDLER = "createStats$parkedStaysParked";

    /**
     * Null until the first vetoInstalled call, then it holds that answer, false included, for the
     * rest of the run; two threads may both compute it before either stores it.
     */
    private static volatile Boolean vetoInstalled;
    /**
     * The last uuid() method idOf found, reused while the bodies passed in are of the class that
     * declares it.
     */
    private static volatile Method dataUuid;

    private RouteParking() {}

    /** One parked body and the bodies it carries with it, as the holding plot stores them. */
    public record Record(UUID id, double[] bounds, List<UUID> chain, CompoundTag tag) {}

    /** Whether {@link #VETO_HANDLER} is in {@link #HOLDING_CHUNK}. */
    public static boolean vetoInstalled() {
        Boolean cached = vetoInstalled;
        if (cached != null) return cached;
        boolean found = false;
        try {
            // Matches by substring, so any declared method whose name contains the handler name
            // counts as the handler.
            for (Method method : Class.forName(HOLDING_CHUNK).getDeclaredMethods()) {
                if (method.getName().contains(VETO_HANDLER)) { found = true; break; }
            }
        } catch (ClassNotFoundException | LinkageError ignored) {
            found = false;
        }
        if (!found) RouteReflect.warnOnce("parkedVeto", "the parked-vehicle veto is not in Sable's holding chunk class");
        return vetoInstalled = found;
    }

    /** The uuid a body answers to, read through its uuid() method. */
    public static @Nullable UUID idOf(@Nullable Object body) {
        if (body == null) return null;
        Method uuid = dataUuid;
        // A fresh lookup runs whenever the cached method was declared on a class other than the
        // body's own, and its result replaces the cache.
        if (uuid == null || uuid.getDeclaringClass() != body.getClass()) {
            uuid = method(body.getClass(), "uuid", 0);
            if (uuid == null) { RouteReflect.warnOnce("parkedVetoId", "no uuid() on " + body.getClass().getName()); return null; }
            dataUuid = uuid;
        }
        // Any result that is not a UUID, including the null from a failed invoke, gives null.
        return call(uuid, body) instanceof UUID id ? id : null;
    }

    /** Whether a body is loaded as a live plot. */
    public static boolean live(ServerLevel level, UUID id) {
        return liveBody(level, id) != null;
    }

    /** The live body, if there is one. */
    public static @Nullable Object liveBody(ServerLevel level, UUID id) {
        return SableContainers.subLevel(level, id);
    }

    /** The body that is parked as this id, with every body parked with it; null when it is not parked. */
    public static @Nullable Record record(ServerLevel level, UUID id) {
        Object holding = holding(level, id);
        // Missing the map, the held record, its data, the full tag or the bounds all give null,
        // which callers read as not parked.
        Object data = holding == null ? null : call0(holding, "data");
        if (data == null) return null;
        CompoundTag tag = call0(data, "fullTag") instanceof CompoundTag ct ? ct : null;
        BoundingBox3d bounds = call0(data, "bounds") instanceof BoundingBox3d box ? box : null;
        if (tag == null || bounds == null) return null;
        // The parked body comes first, then each dependency in list order, with duplicates and
        // non-UUID entries dropped; for body A with dependencies [B, A, B] the chain is [A, B].
        List<UUID> chain = new ArrayList<>();
        chain.add(id);
        if (call0(data, "dependencies") instanceof List<?> list) {
            for (Object dep : list) if (dep instanceof UUID u && !chain.contains(u)) chain.add(u);
        }
        // Bounds are flattened as min x, y, z then max x, y, z, the same order RigidMove.box takes
        // and returns in restore.
        return new Record(id, new double[]{bounds.minX, bounds.minY, bounds.minZ, bounds.maxX, bounds.maxY, bounds.maxZ}, chain, tag);
    }

    /** Where a parked body sits, from its recorded pose. */
    public static @Nullable Pose3d parkedPose(ServerLevel level, UUID id) {
        Object holding = holding(level, id);
        Object data = holding == null ? null : call0(holding, "data");
        return data != null && call0(data, "pose") instanceof Pose3d pose ? pose : null;
    }

    /** The loaded holding chunk that holds a parked body. */
    public static @Nullable ChunkPos holdingChunkOf(ServerLevel level, UUID id) {
        Object map = holdingMap(level);
        if (map == null) return null;
        try {
            Field field = field(map.getClass(), "loadedHoldingChunks");
            // A missing field, or one that does not hold a Map, is logged once and gives null.
            if (field == null || !(field.get(map) instanceof Map<?, ?> holdingChunks)) {
                RouteReflect.warnOnce("holdingChunks", "SubLevelHoldingChunkMap.loadedHoldingChunks not found");
                return null;
            }
            // The values are copied first so the loop walks a snapshot, not the map's own view,
            // while reflective calls run against it.
            for (Object holding : new ArrayList<>(holdingChunks.values())) {
                if (!(call0(holding, "getLoadedHoldingSubLevels") instanceof Iterable<?> bodies)) continue;
                for (Object live : bodies) {
                    Object data = call0(live, "data");
                    // The first holding chunk with a loaded body whose data uuid equals the id
                    // wins.
                    if (data != null && id.equals(call0(data, "uuid")) && call0(holding, "getChunkPos") instanceof ChunkPos pos) return pos;
                }
            }
            return null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            RouteReflect.warnOnce("holdingChunks", e.toString());
            return null;
        }
    }

    /** Load the holding chunk at {@code chunk}. */
    public static boolean loadHolding(ServerLevel level, ChunkPos chunk) {
        Object map = holdingMap(level);
        if (map == null || chunk == null) return false;
        // Picks a two-parameter method whose first parameter accepts a ChunkPos; the false passed
        // as the second argument is handed over as it is.
        Method method = method(map.getClass(), "getOrLoadHoldingChunk", 2, ChunkPos.class);
        if (method == null) {
            RouteReflect.warnOnce("loadHolding", "SubLevelHoldingChunkMap.getOrLoadHoldingChunk not found");
            return false;
        }
        // Any non-null return counts as loaded, and a failed invoke yields null and so false.
        return call(method, map, chunk, false) != null;
    }

    /**
     * Move a parked body and the listed bodies parked with it by {@code move}, then have Sable load
     * it; the edits are undone when it fails to load and every body is still parked.
     *
     * @return empty on success, otherwise the reason
     */
    public static String restore(ServerLevel level, ChunkPos chunk, UUID id,
                                 Collection<UUID> bodies, RigidMove move) {
        Object map = holdingMap(level);
        if (map == null) return "Sable's parked bodies are not available";
        // The chunk is loaded only when the body is not already held, and the result is ignored
        // because the record lookup just below decides.
        if (holding(level, id) == null) loadHolding(level, chunk);

        Record record = record(level, id);
        if (record == null) return "its parked body is not where it was left";

        // Insertion follows the chain order, so edits and the later liveness checks start with the
        // parked body itself.
        Map<UUID, Object> live = new LinkedHashMap<>();
        for (UUID body : record.chain()) {
            Object holding = holding(level, body);
            Object data = holding == null ? null : call0(holding, "data");
            // Every chain body must be held before anything is edited, so a missing one returns
            // without touching any record.
            if (data == null) return "a body parked with it is missing";
            live.put(body, data);
        }

        List<Runnable> undo = new ArrayList<>();
        try {
            for (Map.Entry<UUID, Object> entry : live.entrySet()) {
                // Only bodies named in bodies are moved; the rest of the chain stays put but is
                // still checked before any rollback.
                if (!bodies.contains(entry.getKey())) continue;
                Object data = entry.getValue();
                if (!(call0(data, "fullTag") instanceof CompoundTag tag)
                    || !(call0(data, "bounds") instanceof BoundingBox3d box)
                    || !(call0(data, "pose") instanceof Pose3d epose)) {
                    throw new IllegalStateException("a parked record could not be read");
                }
                // Copies are taken and the undo step is registered before any mutation, so a throw
                // part-way through this very body still restores it.
                CompoundTag saved = tag.copy();
                BoundingBox3d boundsCopy = new BoundingBox3d(box);
                Pose3d poseCopy = new Pose3d(epose);
                undo.add(() -> {
                    // The same tag object is cleared and refilled, because the data object keeps
                    // referencing it; putting a new tag in its place would leave the held record
                    // unchanged.
                    for (String key : new ArrayList<>(tag.getAllKeys())) tag.remove(key);
                    for (String key : saved.getAllKeys()) tag.put(key, saved.get(key));
                    box.set(boundsCopy);
                    epose.set(poseCopy);
                });
                moveTag(tag, move);
                // The data's in-memory bounds and pose are moved as well as the tag, so both
                // copies of the pose agree after the move.
                double[] b = move.box(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ);
                box.set(b[0], b[1], b[2], b[3], b[4], b[5]);
                double[] p = move.point(epose.position().x, epose.position().y, epose.position().z);
                epose.position().set(p[0], p[1], p[2]);
                double[] q = move.orientation(epose.orientation().x, epose.orientation().y, epose.orientation().z,
                    epose.orientation().w);
                epose.orientation().set(q[0], q[1], q[2], q[3]).normalize();
            }
        } catch (RuntimeException e) {
            // Undo steps run newest first, which reverses the edits in the order they were made.
            for (int i = undo.size() - 1; i >= 0; i--) undo.get(i).run();
            RouteReflect.warnOnce("restoreEdit", e.toString());
            return "its parked body could not be moved: " + e.getMessage();
        }

        try {
            Class<?> pointer = Class.forName(POINTER);
            Object ptr = pointer.getConstructor(ChunkPos.class, short.class, short.class)
                .newInstance(chunk, (short) 0, (short) 0);
            // snatchAndLoad gets the pointer to the holding chunk and the body id; an exception
            // thrown inside it comes back wrapped by invoke and is caught below.
            Method snatch = method(map.getClass(), "snatchAndLoad", 2, pointer);
            if (snatch == null) throw new NoSuchMethodException("SubLevelHoldingChunkMap.snatchAndLoad");
            snatch.invoke(map, ptr, id);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // A rollback happens only when every chain body is still parked and none of them is
            // live; if Sable loaded some of them, their records stay moved.
            boolean rebuilt = true;
            for (UUID body : live.keySet()) {
                rebuilt &= !live(level, body) && record(level, body) != null;
            }
            if (rebuilt) for (int i = undo.size() - 1; i >= 0; i--) undo.get(i).run();
            RouteReflect.warnOnce("restoreLoad", e.toString());
            return "Sable could not load it: " + e;
        }
        // Success is judged by the body being live afterwards, not by the call returning, and the
        // empty string signals it.
        if (live(level, id)) return "";
        boolean rebuilt = true;
        for (UUID body : live.keySet()) {
            rebuilt &= !live(level, body) && record(level, body) != null;
        }
        if (rebuilt) for (int i = undo.size() - 1; i >= 0; i--) undo.get(i).run();
        return "Sable did not load it";
    }

    /** Apply the move to a parked body's tag: pose, bounding box, velocities, and every rope anchor. */
    public static void moveTag(CompoundTag tag, RigidMove move) {
        // Tag type 10 is an NBT compound, so a missing pose, or one of another type, leaves the
        // pose untouched.
        if (tag.contains("pose", 10)) {
            CompoundTag pose = tag.getCompound("pose");
            CompoundTag pos = pose.getCompound("position");
            double[] p = move.point(pos.getDouble("x"), pos.getDouble("y"), pos.getDouble("z"));
            pos.putDouble("x", p[0]); pos.putDouble("y", p[1]); pos.putDouble("z", p[2]);
            // Writing the compound back matters when position was absent, since getCompound then
            // hands out a detached empty compound whose edits would otherwise be lost.
            pose.put("position", pos);
            CompoundTag orientation = pose.getCompound("orientation");
            double[] q = move.orientation(orientation.getDouble("x"), orientation.getDouble("y"),
                orientation.getDouble("z"), orientation.getDouble("w"));
            // The result is renormalised; (0, 0, 0, 2) has length 2 and becomes (0, 0, 0, 1),
            // while a length below 1e-9 is replaced by 1 so that division by zero cannot happen.
            double length = Math.sqrt(q[0] * q[0] + q[1] * q[1] + q[2] * q[2] + q[3] * q[3]);
            if (length < 1.0e-9) length = 1.0;
            orientation.putDouble("x", q[0] / length); orientation.putDouble("y", q[1] / length);
            orientation.putDouble("z", q[2] / length); orientation.putDouble("w", q[3] / length);
            pose.put("orientation", orientation);
        }
        if (tag.contains("world_bounds", 10)) {
            CompoundTag b = tag.getCompound("world_bounds");
            double[] w = move.box(b.getDouble("minX"), b.getDouble("minY"), b.getDouble("minZ"),
                b.getDouble("maxX"), b.getDouble("maxY"), b.getDouble("maxZ"));
            b.putDouble("minX", w[0]); b.putDouble("minY", w[1]); b.putDouble("minZ", w[2]);
            b.putDouble("maxX", w[3]); b.putDouble("maxY", w[4]); b.putDouble("maxZ", w[5]);
        }
        // Velocities are dropped rather than rotated, so no velocity recorded before the move is
        // carried over.
        tag.remove("linear_velocity");
        tag.remove("angular_velocity");

        for (CompoundTag strand : strands(tag)) {
            // List type 9 means each point is itself a list; points with fewer than three values
            // are skipped, and any values past the third are left unchanged.
            ListTag points = strand.getList("points", 9);
            for (int i = 0; i < points.size(); i++) {
                ListTag point = points.getList(i);
                if (point.size() < 3) continue;
                double[] p = move.point(point.getDouble(0), point.getDouble(1), point.getDouble(2));
                point.set(0, DoubleTag.valueOf(p[0]));
                point.set(1, DoubleTag.valueOf(p[1]));
                point.set(2, DoubleTag.valueOf(p[2]));
            }
        }
    }

    /**
     * The rope anchors a parked body stores, one entry per anchor in order, each the id of the
     * body that anchor is tied to or null for an anchor left in the world.
     */
    public static List<UUID> ropeTies(CompoundTag tag) {
        List<UUID> ties = new ArrayList<>();
        for (CompoundTag strand : strands(tag)) {
            ListTag points = strand.getList("attachments", Tag.TAG_COMPOUND);
            for (int i = 0; i < points.size(); i++) {
                CompoundTag at = points.getCompound(i);
                UUID id = null;
                // Only string ids are read; a missing or malformed id gives null, just like an
                // anchor left in the world, so each entry still matches its attachment's position
                // in the order.
                if (at.contains("subLevelID", Tag.TAG_STRING)) {
                    try {
                        id = UUID.fromString(at.getString("subLevelID"));
                    } catch (IllegalArgumentException ignored) {
                    }
                }
                ties.add(id);
            }
        }
        return ties;
    }

    /** The block entity tag of one console, read from the block entities saved in the plot. */
    public static @Nullable CompoundTag consoleTag(CompoundTag tag, UUID consoleId) {
        for (CompoundTag entity : blockEntities(tag)) {
            // The first block entity whose ControllerId equals the console id is returned, as the
            // stored compound itself.
            if (entity.hasUUID("ControllerId") && entity.getUUID("ControllerId").equals(consoleId)) return entity;
        }
        return null;
    }

    /**
     * The bodies a parked body's docking connectors are docked to, one entry per docked connector
     * stored in the plot, null where no body id is stored for the far connector.
     */
    public static List<UUID> dockTies(CompoundTag tag) {
        List<UUID> ties = new ArrayList<>();
        for (CompoundTag entity : blockEntities(tag)) {
            // A connector counts as docked only when it stores OtherConnector; the far body's id
            // may still be absent, which adds null.
            if (!entity.getString("id").equals("simulated:docking_connector") || !entity.contains("OtherConnector")) continue;
            UUID other = entity.hasUUID("OtherConnectorSubLevelId") ? entity.getUUID("OtherConnectorSubLevelId") : null;
            ties.add(other);
        }
        return ties;
    }

    /**
     * The bodies a parked body's springs, swivel bearings and swivel bearing links are joined to,
     * one entry per connected joint stored in the plot, null where no body id is stored.
     */
    public static List<UUID> jointTies(CompoundTag tag) {
        List<UUID> ties = new ArrayList<>();
        for (CompoundTag entity : blockEntities(tag)) {
            switch (entity.getString("id")) {
                case "simulated:spring" -> {
                    // A spring counts only when it stores a Goal; a swivel bearing counts when it
                    // has a SwivelPlate or a SubLevelID; a link counts when it has a ParentPos or
                    // a parent entry.
                    if (!entity.contains("Goal")) continue;
                    ties.add(entity.hasUUID("GoalSubLevel") ? entity.getUUID("GoalSubLevel") : null);
                }
                case "simulated:swivel_bearing" -> {
                    if (!entity.contains("SwivelPlate") && !entity.hasUUID("SubLevelID")) continue;
                    ties.add(entity.hasUUID("SubLevelID") ? entity.getUUID("SubLevelID") : null);
                }
                case "simulated:swivel_bearing_link_block" -> {
                    if (!entity.contains("ParentPos") && !entity.contains("parent")) continue;
                    ties.add(entity.hasUUID("ParentSubLevelId") ? entity.getUUID("ParentSubLevelId") : null);
                }
                default -> {
                }
            }
        }
        return ties;
    }

    /**
     * Pause the route of the console with {@code consoleId} when it sits in a loaded chunk of the
     * body's plot.
     */
    public static void pauseLoadedConsole(ServerLevel level, UUID body, UUID consoleId, String why) {
        // With no live body or no plot bounds, nothing is searched.
        int[] refs = RouteReflect.plotBounds(liveBody(level, body));
        if (refs == null) return;
        // Shifting right by 4 turns block coordinates into chunk coordinates, rounding down for
        // negatives: x from -5 to 40 gives chunks -1 to 2; indices 0 and 3 are used as x, and 2
        // and 5 as z.
        int minCx = refs[0] >> 4;
        int maxCx = refs[3] >> 4;
        int minCz = refs[2] >> 4;
        int maxCz = refs[5] >> 4;
        for (int cx = minCx; cx <= maxCx; cx++) {
            for (int cz = minCz; cz <= maxCz; cz++) {
                // Passing false asks only for a chunk already present, so unloaded chunks are
                // skipped rather than loaded.
                LevelChunk chunk = level.getChunkSource().getChunk(cx, cz, false);
                if (chunk == null) continue;
                for (BlockPos pos : chunk.getBlockEntitiesPos()) {
                    if (!(chunk.getBlockEntity(pos) instanceof Vcc4BE console)) continue;
                    if (!console.consoleId().equals(consoleId)) continue;
                    console.route().pause(level, why);
                    // The search stops at the first matching console, even if other chunks hold
                    // more.
                    return;
                }
            }
        }
    }

    /**
     * Gathers every block entity tag from every chunk entry of the plot, going through the chunk
     * keys in whatever order the compound yields them.
     */
    private static List<CompoundTag> blockEntities(CompoundTag tag) {
        List<CompoundTag> found = new ArrayList<>();
        CompoundTag chunks = tag.getCompound("plot").getCompound("chunks");
        for (String key : chunks.getAllKeys()) {
            ListTag entries = chunks.getCompound(key).getList("block_entities", Tag.TAG_COMPOUND);
            for (int i = 0; i < entries.size(); i++) found.add(entries.getCompound(i));
        }
        return found;
    }

    /**
     * Returns the Strand compounds still inside the tag, not copies, which is why moveTag's edits
     * to their points are written into the parked record.
     */
    static List<CompoundTag> strands(CompoundTag tag) {
        List<CompoundTag> found = new ArrayList<>();
        CompoundTag chunks = tag.getCompound("plot").getCompound("chunks");
        for (String key : chunks.getAllKeys()) {
            ListTag entries = chunks.getCompound(key).getList("block_entities", Tag.TAG_COMPOUND);
            for (int i = 0; i < entries.size(); i++) {
                CompoundTag entry = entries.getCompound(i);
                if (entry.contains("Strand", Tag.TAG_COMPOUND)) found.add(entry.getCompound("Strand"));
            }
        }
        return found;
    }

    /** Wake a live body and its grid. */
    public static void wake(ServerLevel level, UUID id) {
        Object body = liveBody(level, id);
        if (body != null) SableWake.wake(level, body);
    }

    /**
     * Asks the holding map for the record held under this id; the null from a missing method or a
     * failed call means not parked.
     */
    private static @Nullable Object holding(ServerLevel level, UUID id) {
        Object map = holdingMap(level);
        if (map == null || id == null) return null;
        Method method = method(map.getClass(), "getHoldingSubLevel", 1, UUID.class);
        if (method == null) {
            RouteReflect.warnOnce("holdingSubLevel", "SubLevelHoldingChunkMap.getHoldingSubLevel not found");
            return null;
        }
        return call(method, map, id);
    }

    private static @Nullable Object holdingMap(ServerLevel level) {
        return SableContainers.holdingChunkMap(level);
    }

    /**
     * A missing method is logged once per method name and gives null, so a chain of call0 calls
     * can end quietly.
     */
    private static @Nullable Object call0(@Nullable Object target, String name) {
        if (target == null) return null;
        Method method = method(target.getClass(), name, 0);
        if (method == null) {
            RouteReflect.warnOnce("parking." + name, "no " + name + "() on " + target.getClass().getName());
            return null;
        }
        return call(method, target);
    }

    /**
     * Every failure gives null, just as a method that returns null does, so callers cannot tell
     * the two apart.
     */
    private static @Nullable Object call(Method method, Object target, Object... args) {
        try {
            return method.invoke(target, args);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            RouteReflect.warnOnce("parking." + method.getName(), e.toString());
            return null;
        }
    }

    /**
     * Walks up the superclasses and returns the first method with the right name and parameter
     * count whose first parameter accepts argTypes[0]; only that first type is checked, and a
     * method refused by setAccessible is skipped while the search goes on.
     */
    private static @Nullable Method method(Class<?> type, String name, int params, Class<?>... argTypes) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (!method.getName().equals(name) || method.getParameterCount() != params) continue;
                if (argTypes.length > 0 && !method.getParameterTypes()[0].isAssignableFrom(argTypes[0])) continue;
                try {
                    method.setAccessible(true);
                    return method;
                } catch (RuntimeException ignored) {
                }
            }
        }
        return null;
    }

    /**
     * Returns the first field with this name found going up the class hierarchy, made accessible,
     * or null when no class declares it.
     */
    private static @Nullable Field field(Class<?> type, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
            }
        }
        return null;
    }
}
