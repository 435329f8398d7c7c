/*
 * Tracks each Mk IV console per server level and moves its vehicle between three modes: real while
 * a loaded console keeps reporting, unseen while a ghost drives its route in place of a parked
 * assembly, and stranded with a stated reason. Reports arrive through report. Every level tick
 * then checks real vehicles for having left the loaded world, ticks the ghost of unseen ones and
 * tries to restore them once their destination is running and clear, and republishes stranded ones
 * as paused traffic. keepsParked answers from the shared parked set, which must hold every chain
 * of every unseen vehicle and nothing else. All vehicle state except the live ghost and that set
 * is written to level saved data and rebuilt on load.
 */
package com.alsator.surveyor;

import com.alsator.CreateStats;
import com.alsator.flight.bridge.SableBridge;
import com.alsator.surveyor.core.CargoSnapshot;
import com.alsator.surveyor.core.PathSpline;
import com.alsator.surveyor.core.RigidMove;
import com.alsator.surveyor.core.RouteRunner;
import com.alsator.surveyor.core.UnseenTravel;
import com.alsator.vccmk4.route.GhostHost;
import com.alsator.vccmk4.route.RouteParking;
import com.alsator.vccmk4.route.RouteReflect;
import com.alsator.vccmk4.route.RouteSensors;
import com.alsator.vccmk4.route.TravelNbt;

import dev.ryanhcode.sable.companion.math.Pose3d;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import org.joml.Vector3d;

/**
 * Keeps a Mk IV travelling its route while its assembly is out of the loaded world instead of pausing it.
 * <p>
 * A loaded console reports its state here. Once the vehicle is no longer loaded, its parked bodies are kept asleep
 * and a ghost drives the route in its place. When the place the ghost has reached is running again and clear, the
 * assembly is restored there. A vehicle that cannot travel unseen or cannot be put back is stranded and says why.
 */
@EventBusSubscriber(modid = "create_stats")
public final class UnseenRoutes extends SavedData {
    /**
     * Saved-data name under which one instance per level is kept in the level's data storage.
     */
    static final String FILE = "create_stats_unseen_routes";
    /**
     * Ticks between searches for a vehicle whose parked body is not found; the first search runs
     * at once because lastLookup starts at Long.MIN_VALUE.
     */
    static final int LOOKUP_TICKS = 100;
    /**
     * Failed searches before giving up: with 100 ticks between searches, the twelfth miss comes
     * about 1100 ticks after the first and strands the vehicle. A new report resets the count.
     */
    static final int LOOKUP_TRIES = 12;

    /**
     * REAL means a loaded console reports it; UNSEEN means a ghost drives its route while its
     * bodies sleep; STRANDED means it stays parked with a reason and leaves that mode only when a
     * console reports again.
     */
    public enum Mode { REAL, UNSEEN, STRANDED }

    /**
     * What a loaded console reports: its place on the route, its speed, the reference and nose in the craft's frame,
     * the rise above the route's line, its size, its bodies, its driver settings and its cargo.
     */
    public record Report(UUID console, UUID craft, UUID pathway, String name, @Nullable UUID owner,
            List<UUID> bodies, int state, double s, double planned, double speed, double[] refLocal,
            double[] noseLocal, double refX, double refY, double refZ, double rise, double riseOverLine,
            double front, double rear, double half, List<double[]> bodyPositions, CompoundTag driver,
            CargoSnapshot cargo) {
    }

    /**
     * Everything known about one console's vehicle. Fields set by reports are kept while it is
     * unseen, so the ghost and the return use the last reported size, offsets and rise.
     */
    static final class Vehicle {
        final UUID console;
        UUID craft;
        UUID pathway;
        String name = "Mk IV";
        @Nullable UUID owner;
        List<UUID> bodies = new ArrayList<>();
        Mode mode = Mode.REAL;
        /**
         * Stored as a RouteRunner.State ordinal so it saves as a plain int.
         */
        int state = RouteRunner.State.RUNNING.ordinal();
        /**
         * Route progress; while unseen it is copied back from the ghost every tick.
         */
        double s;
        double speed;
        double planned;
        double[] refLocal = {0.0, 0.0, 0.0};
        double[] noseLocal = {0.0, 0.0, -1.0};
        /**
         * NaN until a report carries a finite rise; a later NaN report keeps the earlier value
         * rather than clearing it.
         */
        double rise = Double.NaN;
        double riseOverLine;
        double front = 2.0;
        double rear = 2.0;
        double half = 1.5;
        List<double[]> bodyPositions = new ArrayList<>();

        // The chunk holding the parked assembly, every body parked with it, and the ones that travel with it.
        @Nullable ChunkPos holding;
        List<UUID> chain = new ArrayList<>();
        /**
         * Bounds of each chain body, index-aligned with chain: groupBox and blockedAt pair
         * chain.get(i) with chainBounds.get(i). Each is six numbers, min x, y, z then max x, y, z.
         */
        List<double[]> chainBounds = new ArrayList<>();
        Set<UUID> moving = new HashSet<>();
        /**
         * Reference point and heading where the assembly was parked; every return move is taken
         * relative to this pose.
         */
        double parkX;
        double parkY;
        double parkZ;
        double parkHeading;

        // Why the vehicle is not real, and since when.
        String why = "";
        /**
         * Game tick of the last mode change.
         */
        long since;

        // Driver settings, cargo and route state carried while it travels unseen.
        CompoundTag driver = defaultDriver();
        CargoSnapshot cargo = CargoSnapshot.unavailable(0L);
        /**
         * Saved route state of the ghost; when empty, ensureGhost reads it again from the parked
         * console.
         */
        CompoundTag ghostRoute = new CompoundTag();

        // Where the vehicle is now.
        double atX;
        double atY;
        double atZ;
        double atHeading;
        /**
         * Set while the last return attempt found something on its road, so the ghost keeps seeing
         * a standing obstacle every tick until a later attempt clears it.
         */
        boolean returnBlocked;

        /**
         * The live ghost is never saved; ensureGhost rebuilds it from ghostRoute after a load.
         */
        @Nullable GhostHost ghost;

        /**
         * Long.MIN_VALUE so no real game tick matches before the first report.
         */
        long reportedAt = Long.MIN_VALUE;
        long lastLookup = Long.MIN_VALUE;
        /**
         * Failed searches since the last report.
         */
        int lookups;
        /**
         * Fed each unseen tick with whether the whole assembly's place lies in running chunks;
         * comeBack is tried only when it answers true.
         */
        final UnseenTravel.Settle settle = new UnseenTravel.Settle(20);

        // A cached pathway spline and the version it was built from.
        @Nullable PathSpline spline;
        long splineVersion = Long.MIN_VALUE;

        // The message said last, so a repeated reason is said only once.
        String lastWhy = "";

        /**
         * Earliest game tick for the next return attempt: 10 ticks after a blocked place, 20 after
         * a restore that changed nothing.
         */
        long retryAt;

        Vehicle(UUID console) {
            this.console = console;
        }
    }

    /**
     * Keyed by console; insertion order fixes both the tick order and the save order.
     */
    private final Map<UUID, Vehicle> vehicles = new LinkedHashMap<>();
    /**
     * Ids of bodies keepsParked holds asleep. Not saved: load rebuilds it from the chains of
     * unseen vehicles, and unpark keeps it equal to their union.
     */
    private final Set<UUID> parked = new HashSet<>();

    public static UnseenRoutes get(ServerLevel level) {
        // computeIfAbsent creates an empty instance on first use, or reads the saved one through
        // load.
        return level.getDataStorage().computeIfAbsent(new Factory<>(UnseenRoutes::new, UnseenRoutes::load), FILE);
    }

    /**
     * Whether a parked body is held by a vehicle travelling unseen and must stay asleep.
     */
    public static boolean keepsParked(ServerLevel level, Object subLevel) {
        // A body whose id cannot be read is never held.
        UUID id = RouteParking.idOf(subLevel);
        return id != null && get(level).parked.contains(id);
    }

    /**
     * A loaded console tells us where the vehicle stands. A report always wins: a vehicle that was travelling unseen
     * drops its ghost and is taken as real.
     */
    public static void report(ServerLevel level, Report r) {
        UnseenRoutes data = get(level);
        // The first report from a console creates its vehicle.
        Vehicle vehicle = data.vehicles.computeIfAbsent(r.console(), Vehicle::new);
        long now = level.getGameTime();
        if (vehicle.mode == Mode.UNSEEN) {
            // It is loaded again while its ghost travels; the report is believed and the ghost discarded.
            CreateStats.LOGGER.error("[Unseen routes] {} is in the world while it travels unseen; taking it as real here",
                    r.name());
            // The ghost's route is unloaded before the vehicle is taken as real, and its chain is
            // released so the reported bodies are no longer held asleep.
            if (vehicle.ghost != null) {
                vehicle.ghost.route().unloaded(level);
                vehicle.ghost = null;
            }
            data.unpark(vehicle);
        }
        // This also ends STRANDED: a report is the only way out of that mode.
        if (vehicle.mode != Mode.REAL) {
            vehicle.mode = Mode.REAL;
            vehicle.since = now;
            vehicle.why = "";
            data.setDirty();
        }
        // True when the pathway, craft or body list changed; UUID.equals against a null field is
        // false, so the first report always counts.
        boolean named = !(r.pathway().equals(vehicle.pathway)
                && r.craft().equals(vehicle.craft)
                && r.bodies().equals(vehicle.bodies));
        vehicle.craft = r.craft();
        vehicle.pathway = r.pathway();
        vehicle.name = r.name();
        vehicle.owner = r.owner();
        vehicle.bodies = new ArrayList<>(r.bodies());
        vehicle.state = r.state();
        vehicle.s = r.s();
        vehicle.planned = r.planned();
        vehicle.speed = r.speed();
        vehicle.refLocal = r.refLocal();
        vehicle.noseLocal = r.noseLocal();
        // A non-finite rise keeps the last good one, so later moves still get a finite rise.
        if (Double.isFinite(r.rise())) vehicle.rise = r.rise();
        vehicle.riseOverLine = r.riseOverLine();
        vehicle.front = r.front();
        vehicle.rear = r.rear();
        vehicle.half = r.half();
        vehicle.bodyPositions = r.bodyPositions();
        vehicle.driver = r.driver().copy();
        vehicle.cargo = r.cargo();
        vehicle.atX = r.refX();
        vehicle.atY = r.refY();
        vehicle.atZ = r.refZ();
        // Lets tickReal skip this vehicle for the rest of the tick, and restarts the search count.
        vehicle.reportedAt = now;
        vehicle.lookups = 0;
        // A change of identity is saved at once; other fields only every 20 game ticks, so a
        // steady stream of reports marks the data dirty at most once a second at the normal tick
        // rate.
        if (named || now % 20L == 0L) data.setDirty();
    }

    /**
     * The console is gone; the vehicle it carried is gone with it.
     */
    public static void forget(ServerLevel level, UUID console) {
        UnseenRoutes data = get(level);
        // remove returns null for an unknown console, and then nothing changes.
        Vehicle vehicle = data.vehicles.remove(console);
        if (vehicle != null) {
            if (vehicle.ghost != null) vehicle.ghost.route().unloaded(level);
            data.unpark(vehicle);
            data.setDirty();
        }
    }

    /**
     * A status line while the vehicle is travelling unseen or stranded; null while it is real.
     */
    @Nullable
    public static String unseenLine(ServerLevel level, UUID console) {
        Vehicle vehicle = get(level).vehicles.get(console);
        // Unknown consoles and real vehicles give null, so callers show their own status.
        if (vehicle == null || vehicle.mode == Mode.REAL) return null;
        // Unseen shows its reason in brackets only when it has one; stranded always shows it after
        // "Parked:".
        return vehicle.mode == Mode.UNSEEN
                ? "Travelling unseen" + (vehicle.why.isEmpty() ? "" : " (" + vehicle.why + ")")
                : "Parked: " + vehicle.why;
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        // Skipped on client levels and while the tick rate is not running normally, so ghosts do
        // not advance then.
        if (!(event.getLevel() instanceof ServerLevel level) || !level.tickRateManager().runsNormally()) return;
        UnseenRoutes data = get(level);
        // Nothing to do until some console has reported.
        if (data.vehicles.isEmpty()) return;
        long now = level.getGameTime();
        // A snapshot, since ticking a vehicle may change the registry.
        for (Vehicle vehicle : new ArrayList<>(data.vehicles.values())) {
            // Each vehicle fails on its own: the error is logged and the other vehicles still
            // tick.
            try {
                switch (vehicle.mode) {
                    case REAL -> data.tickReal(level, vehicle, now);
                    case UNSEEN -> data.tickUnseen(level, vehicle, now);
                    // Stranded vehicles only republish their paused traffic line each tick.
                    case STRANDED -> data.reportParked(level, vehicle);
                }
            } catch (RuntimeException error) {
                CreateStats.LOGGER.error("[Unseen routes] {}: {}", vehicle.name, error.toString(), error);
            }
        }
    }

    // ── Real: noticing when the vehicle leaves the loaded world ──────────────────────────

    private void tickReal(ServerLevel level, Vehicle vehicle, long now) {
        // A null craft means no report has named one yet.
        if (vehicle.reportedAt == now || vehicle.craft == null) return; // reported this tick
        if (RouteParking.live(level, vehicle.craft)) return; // still loaded
        // The chunk holding the parked craft, or null when the parking store does not know it.
        ChunkPos holding = RouteParking.holdingChunkOf(level, vehicle.craft);
        if (holding == null) {
            // Not held anywhere known: load the chunks around its last body positions, a bounded number of times.
            if (vehicle.lastLookup != Long.MIN_VALUE && now - vehicle.lastLookup < LOOKUP_TICKS) return;
            vehicle.lastLookup = now;
            for (double[] body : vehicle.bodyPositions) {
                // Example: a body last at x 100.5, z -3 lies in chunk (6, -1), so chunks 5 to 7 by
                // -2 to 0 are loaded.
                ChunkPos near = new ChunkPos(BlockPos.containing(body[0], body[1], body[2]));
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        RouteParking.loadHolding(level, new ChunkPos(near.x + dx, near.z + dz));
                    }
                }
            }
            holding = RouteParking.holdingChunkOf(level, vehicle.craft);
            if (holding == null) {
                // Counts only searches that still found nothing; the twelfth strands it.
                if (++vehicle.lookups >= LOOKUP_TRIES) {
                    strand(level, vehicle, now, "it could not be found where it was last seen");
                }
                return;
            }
        }
        // The assembly is parked out of the loaded world; the route goes on without it.
        goUnseen(level, vehicle, holding, now);
    }

    /**
     * Checks in order that the assembly can travel as one: the parking veto is present, the parked
     * records can be read, every other parked body rides on the vehicle, and every rope, dock and
     * joint tie stays inside the travelling set. Only then does it record the parked pose, switch
     * to UNSEEN, build the ghost and mark the chain parked. Any failed check strands it with its
     * reason.
     */
    private void goUnseen(ServerLevel level, Vehicle vehicle, ChunkPos holding, long now) {
        // Parked where it was last reported, until the parked pose is read.
        vehicle.parkX = vehicle.atX;
        vehicle.parkY = vehicle.atY;
        vehicle.parkZ = vehicle.atZ;
        // Without the veto keepsParked could not hold the bodies asleep, so the vehicle is
        // stranded instead.
        if (!RouteParking.vetoInstalled()) {
            strand(level, vehicle, now, "this Sable version cannot keep it parked while it travels");
            return;
        }
        RouteParking.Record record = RouteParking.record(level, vehicle.craft);
        Pose3d at = RouteParking.parkedPose(level, vehicle.craft);
        if (record == null || at == null) {
            strand(level, vehicle, now, "its parked body could not be read");
            return;
        }
        // everyBounds follows record.chain index by index; the riding test below and later
        // groupBox and blockedAt rely on that alignment.
        List<double[]> everyBounds = new ArrayList<>();
        Set<UUID> carry = new HashSet<>();
        Map<UUID, double[]> overLine = new LinkedHashMap<>();
        for (UUID id : record.chain()) {
            RouteParking.Record part = RouteParking.record(level, id);
            if (part == null) {
                strand(level, vehicle, now, "a body parked with it could not be read");
                return;
            }
            everyBounds.add(part.bounds());
            // The craft and the reported bodies are the vehicle's own; their bounds are what any
            // other body must ride on.
            if (id.equals(vehicle.craft) || vehicle.bodies.contains(id)) overLine.put(id, part.bounds());
        }
        for (int i = 0; i < record.chain().size(); i++) {
            UUID part = record.chain().get(i);
            if (overLine.containsKey(part)) {
                carry.add(part);
                continue; // one of the vehicle's own bodies
            }
            // Any other body only travels along if it rides on one of the vehicle's bodies.
            boolean hanging = false;
            for (double[] crafted : overLine.values()) {
                // A body counts as carried if it rides on any one of the vehicle's own bodies.
                hanging |= UnseenTravel.riding(everyBounds.get(i), crafted);
            }
            if (!hanging) {
                strand(level, vehicle, now, "another craft is parked against it");
                return;
            }
            carry.add(part);
        }
        for (UUID part : record.chain()) {
            RouteParking.Record carried = RouteParking.record(level, part);
            // A null tie id strands the vehicle just as an id outside the travelling set does.
            for (UUID joined : RouteParking.ropeTies(carried.tag())) {
                if (joined == null || !carry.contains(joined)) {
                    strand(level, vehicle, now, "a rope ties it to something that cannot travel with it");
                    return;
                }
            }
            for (UUID docked : RouteParking.dockTies(carried.tag())) {
                if (docked == null || !carry.contains(docked)) {
                    strand(level, vehicle, now, "a docking connector ties it to something that cannot travel with it");
                    return;
                }
            }
            for (UUID jointed : RouteParking.jointTies(carried.tag())) {
                if (jointed == null || !carry.contains(jointed)) {
                    strand(level, vehicle, now, "a spring or bearing ties it to something that cannot travel with it");
                    return;
                }
            }
        }
        // The parked pose turns the craft-frame reference point into world coordinates and the
        // nose into a world direction; the heading uses only the nose's horizontal x and z.
        Vector3d reference = at.transformPosition(new Vector3d(vehicle.refLocal[0], vehicle.refLocal[1], vehicle.refLocal[2]));
        Vector3d nose = at.transformNormal(new Vector3d(vehicle.noseLocal[0], vehicle.noseLocal[1], vehicle.noseLocal[2]));
        vehicle.parkX = reference.x;
        vehicle.parkY = reference.y;
        vehicle.parkZ = reference.z;
        vehicle.parkHeading = PathSpline.heading(nose.x, nose.z);
        vehicle.holding = holding;
        vehicle.chain = new ArrayList<>(record.chain());
        vehicle.chainBounds = everyBounds;
        vehicle.moving = carry;
        // The console's own compound inside the parked craft's data; its Route is copied as the
        // ghost's starting state.
        CompoundTag console = RouteParking.consoleTag(record.tag(), vehicle.console);
        if (console == null || !console.contains("Route", Tag.TAG_COMPOUND)) {
            strand(level, vehicle, now, "its parked route could not be read");
            return;
        }
        vehicle.ghostRoute = console.getCompound("Route").copy();
        // The ghost starts exactly where the assembly was parked.
        vehicle.atX = vehicle.parkX;
        vehicle.atY = vehicle.parkY;
        vehicle.atZ = vehicle.parkZ;
        vehicle.atHeading = vehicle.parkHeading;
        // Set before ensureGhost, so a failure there switches it straight to STRANDED.
        vehicle.mode = Mode.UNSEEN;
        vehicle.since = now;
        vehicle.why = "";
        vehicle.returnBlocked = false;
        vehicle.settle.reset();
        // A negative speed is not carried into the ghost.
        vehicle.speed = Math.max(0.0, vehicle.speed);
        if (!ensureGhost(level, vehicle, now)) {
            return; // ensureGhost already stranded it and said why
        }
        // The chain is held asleep only once a ghost exists to drive it.
        parked.addAll(vehicle.chain);
        setDirty();
        // Going unseen is not announced.
    }

    // ── Unseen: a ghost drives the route ─────────────────────────────────────────────────

    private static CompoundTag defaultDriver() {
        // Defaults used until a report or saved entry gives the vehicle's own driver settings;
        // Height also becomes the fourth size value handed to the ghost.
        CompoundTag driver = new CompoundTag();
        driver.putDouble("Kappa", 0.15);
        driver.putDouble("Lock", 30.0);
        driver.putDouble("HalfTrack", 1.0);
        driver.putInt("MaxRpm", 128);
        driver.putDouble("Height", 3.0);
        return driver;
    }

    /**
     * Returns true with a ghost in place, building one if needed, and false after stranding. The
     * holding chunk is loaded first so the parked craft's record and console can be read.
     */
    private boolean ensureGhost(ServerLevel level, Vehicle vehicle, long now) {
        if (vehicle.ghost != null) return true;
        // Load the holding chunk so the parked console can be read.
        if (vehicle.holding != null) RouteParking.loadHolding(level, vehicle.holding);
        RouteParking.Record record = RouteParking.record(level, vehicle.craft);
        CompoundTag console = record == null ? null : RouteParking.consoleTag(record.tag(), vehicle.console);
        if (console == null) {
            strand(level, vehicle, now, "its parked console could not be found");
            return false;
        }
        // An empty saved route is read again from the parked console, with its runner set to the
        // last known progress s so the ghost starts from there.
        if (vehicle.ghostRoute.isEmpty()) {
            vehicle.ghostRoute = console.getCompound("Route").copy();
            if (vehicle.ghostRoute.contains("Runner")) {
                vehicle.ghostRoute.getCompound("Runner").putDouble("S", vehicle.s);
            }
        }
        // The ghost gets the console's block position from its x, y, z tags, a copy of the
        // travelling bodies, the size as front, rear, half and Height, and starts at the current
        // place, progress and speed.
        vehicle.ghost = new GhostHost(level, vehicle.console, vehicle.craft, vehicle.name,
                new ArrayList<>(vehicle.moving),
                new BlockPos(console.getInt("x"), console.getInt("y"), console.getInt("z")),
                vehicle.driver, new double[]{vehicle.front, vehicle.rear, vehicle.half, vehicle.driver.getDouble("Height")},
                vehicle.cargo, vehicle.ghostRoute, vehicle.s, vehicle.speed,
                new UnseenTravel.Place(vehicle.atX, vehicle.atY, vehicle.atZ, vehicle.atHeading));
        return true;
    }

    private void tickUnseen(ServerLevel level, Vehicle vehicle, long now) {
        // ensureGhost also rebuilds a ghost that was not restored by a load.
        if (!ensureGhost(level, vehicle, now)) return; // stranded, and said why
        // While its return spot is blocked on its road, the ghost sees a standing obstacle.
        if (vehicle.returnBlocked) vehicle.ghost.obstruction(new RouteSensors.Obstacle(0.0, false, vehicle.why));
        // The ghost moves first; progress, speed, state, pathway and place are then copied from
        // it.
        vehicle.ghost.tick(now);
        vehicle.s = vehicle.ghost.progress();
        vehicle.speed = vehicle.ghost.speed();
        // State is taken only while the ghost's route has a runner; otherwise the last one stays.
        if (vehicle.ghost.route().runner() != null) vehicle.state = vehicle.ghost.route().state().ordinal();
        vehicle.pathway = vehicle.ghost.route().pathwayId();
        UnseenTravel.Place at = vehicle.ghost.place();
        vehicle.atX = at.x();
        vehicle.atY = at.y();
        vehicle.atZ = at.z();
        vehicle.atHeading = at.heading();
        // The route state is saved when the ghost reports a change, and otherwise every 100 game
        // ticks.
        if (vehicle.ghost.takeChanged() || now % 100L == 0L) {
            vehicle.ghostRoute = vehicle.ghost.save();
            setDirty();
        }
        if (vehicle.pathway == null) {
            reportParked(level, vehicle); // no pathway: shown as waiting to return
        }
        // Only try to come back once every chunk the whole assembly would cover has been running for a while.
        RigidMove move = UnseenTravel.move(vehicle.parkX, vehicle.parkY, vehicle.parkZ, vehicle.parkHeading, at, Double.NaN, vehicle.rise, vehicle.riseOverLine);
        double[] here = groupBox(vehicle, move);
        // A null box, with no chain bounds, counts as not running.
        if (!vehicle.settle.feed(here != null && runningWorld(level, here))) return;
        if (now < vehicle.retryAt) return;
        comeBack(level, vehicle, at, now);
    }

    private void reportParked(ServerLevel level, Vehicle vehicle) {
        // Published as paused traffic: a stranded vehicle shows where it was parked, an unseen one
        // where its ghost is. Name and status are cut to 48 and 96 characters.
        UUID pathway = vehicle.pathway == null ? new UUID(0L, 0L) : vehicle.pathway;
        boolean stranded = vehicle.mode == Mode.STRANDED;
        PathwayTraffic.report(level, new RouteTrack(vehicle.console, pathway, cut(vehicle.name, 48),
                RouteRunner.State.PAUSED.ordinal(),
                cut((stranded ? "Parked: " : "Travelling unseen: unassigned, waiting to return") + vehicle.why, 96),
                stranded ? vehicle.parkX : vehicle.atX, stranded ? vehicle.parkY : vehicle.atY, stranded ? vehicle.parkZ : vehicle.atZ,
                (float) (stranded ? vehicle.parkHeading : vehicle.atHeading), 0f, (float) vehicle.s, -1, -1f, -1f, "",
                0, -1f, (float) vehicle.front, (float) vehicle.rear, 0L, 0,
                vehicle.owner == null ? new UUID(0L, 0L) : vehicle.owner, 0f, (float) vehicle.half));
    }

    // ── Coming back: restoring the assembly where the ghost has got to ──────────────────

    private void comeBack(ServerLevel level, Vehicle vehicle, UnseenTravel.Place at, long now) {
        // Ground is looked for from 1.25 above the ghost's height down six more blocks; a NaN
        // result is passed on to the move unchanged.
        double floor = groundTop(level, at.x(), at.y() + 1.25, at.z());
        RigidMove move = UnseenTravel.move(vehicle.parkX, vehicle.parkY, vehicle.parkZ, vehicle.parkHeading, at, floor, vehicle.rise, vehicle.riseOverLine);
        // Only the travelling bodies' boxes are tested, at the pose this move gives.
        Clearance under = blockedAt(level, vehicle, move);
        // Something on its road is answered as a standing obstacle, so the ghost stops at it.
        vehicle.returnBlocked = under.road();
        vehicle.ghost.obstruction(under.road() ? new RouteSensors.Obstacle(0.0, false, under.reason()) : RouteSensors.Obstacle.NONE);
        // Any reason, on the road or not, delays the next attempt by 10 ticks; only one on its
        // road also makes the ghost hold for the return.
        if (!under.reason().isEmpty()) {
            vehicle.why = under.reason();
            vehicle.retryAt = now + 10L;
            if (under.road()) vehicle.ghost.holdForReturn();
            setDirty();
            sayOnce(level, vehicle, vehicle.name + " cannot come back yet: " + under.reason());
            return;
        }
        if (vehicle.holding == null) {
            strand(level, vehicle, now, "where it was parked is not known");
            return;
        }
        // The holding chunk is loaded only when the parked craft's record is not already readable.
        if (RouteParking.record(level, vehicle.craft) == null) RouteParking.loadHolding(level, vehicle.holding);
        RouteParking.Record record = RouteParking.record(level, vehicle.craft);
        CompoundTag console = record == null ? null : RouteParking.consoleTag(record.tag(), vehicle.console);
        if (console == null) {
            strand(level, vehicle, now, "its parked console is missing at return");
            return;
        }
        vehicle.ghostRoute = vehicle.ghost.save();
        // The ghost's route is written into the parked console first, marked to resume, before the assembly is restored.
        CompoundTag pendingRoute = vehicle.ghostRoute.copy();
        pendingRoute.putBoolean("ReturnResume", true);
        console.put("Route", pendingRoute);
        setDirty();
        // An empty string means the restore went through; anything else is the complaint.
        String complaint = RouteParking.restore(level, vehicle.holding, vehicle.craft, vehicle.moving, move);
        if (!complaint.isEmpty()) {
            // Only when every travelling body is still asleep and parked may the return simply be tried again later.
            boolean allAsleep = true;
            // A body is still parked when it is not live and its parked record still reads.
            for (UUID part : vehicle.moving) {
                allAsleep &= !RouteParking.live(level, part) && RouteParking.record(level, part) != null;
            }
            if (!allAsleep) {
                failedReturn(level, vehicle, at, now, "Sable interrupted its assembly return: " + complaint);
                return;
            }
            // Nothing was restored, so it stays unseen and tries again after 20 ticks.
            vehicle.why = complaint;
            vehicle.retryAt = now + 20L;
            sayOnce(level, vehicle, vehicle.name + " cannot come back yet: " + complaint);
            return;
        }
        // Every travelling body has to be in the world again.
        for (UUID part : vehicle.moving) {
            if (!RouteParking.live(level, part)) {
                failedReturn(level, vehicle, at, now, "Sable restored only part of its assembly");
                return;
            }
        }
        // All travelling bodies are live, so the ghost is discarded, the bodies woken and the
        // chain released from the parked set.
        vehicle.ghost.route().unloaded(level);
        vehicle.ghost = null;
        for (UUID part : vehicle.moving) RouteParking.wake(level, part);
        unpark(vehicle);
        vehicle.mode = Mode.REAL;
        vehicle.since = now;
        vehicle.why = "";
        // lastWhy is cleared so the next blocked reason is said again.
        vehicle.lastWhy = "";
        vehicle.returnBlocked = false;
        // Counts as reported now, as if the console had just spoken.
        vehicle.reportedAt = now;
        setDirty();
        // Coming back is not announced.
    }

    /**
     * Used once a restore has gone partly through: the route is paused in the ghost, in any loaded
     * console and in every parked copy, and the vehicle is stranded at the ghost's place.
     */
    private void failedReturn(ServerLevel level, Vehicle vehicle, UnseenTravel.Place at, long now, String reason) {
        vehicle.ghost.route().pause(level, reason);
        vehicle.ghostRoute = vehicle.ghost.save();
        // Pause the route in any loaded console and in every parked copy of it.
        for (UUID part : vehicle.moving) {
            RouteParking.pauseLoadedConsole(level, part, vehicle.console, reason);
            RouteParking.Record parked = RouteParking.record(level, part);
            CompoundTag parkedConsole = parked == null ? null : RouteParking.consoleTag(parked.tag(), vehicle.console);
            if (parkedConsole != null) {
                // ReturnResume is set here as at return, now on the paused route.
                CompoundTag pendingRoute = vehicle.ghostRoute.copy();
                pendingRoute.putBoolean("ReturnResume", true);
                parkedConsole.put("Route", pendingRoute);
            }
        }
        // It is stranded where the ghost had got to.
        vehicle.parkX = at.x();
        vehicle.parkY = at.y();
        vehicle.parkZ = at.z();
        vehicle.parkHeading = at.heading();
        // Paused and at rest, matching the route the consoles now hold.
        vehicle.state = RouteRunner.State.PAUSED.ordinal();
        vehicle.speed = 0.0;
        strand(level, vehicle, now, reason);
    }

    // ── Stranded: visible, never silently restarted ──────────────────────────────────────

    private void strand(ServerLevel level, Vehicle vehicle, long now, String why) {
        // Ending the ghost and releasing its chain first means a stranded vehicle never keeps
        // bodies asleep.
        if (vehicle.ghost != null) {
            vehicle.ghost.route().unloaded(level);
            vehicle.ghost = null;
        }
        unpark(vehicle);
        vehicle.mode = Mode.STRANDED;
        vehicle.since = now;
        vehicle.why = why;
        setDirty();
        // Uses say rather than sayOnce, so every stranding is announced even when its reason
        // repeats.
        say(level, vehicle, vehicle.name + " is parked: " + why, false);
    }

    private void unpark(Vehicle vehicle) {
        // A body in two chains would be freed by this loop, so the next one puts back every chain
        // of the other unseen vehicles; this vehicle's own chain is skipped even while it is still
        // UNSEEN.
        for (UUID part : vehicle.chain) parked.remove(part);
        // Bodies still held by another vehicle travelling unseen stay parked.
        for (Vehicle other : vehicles.values()) {
            if (other != vehicle && other.mode == Mode.UNSEEN) parked.addAll(other.chain);
        }
    }

    // ── Ground, bodies and the message that explains them ────────────────────────────────

    /**
     * The box around every parked body, the travelling ones placed by this rigid motion; null with no bodies.
     */
    @Nullable
    private static double[] groupBox(Vehicle vehicle, RigidMove move) {
        // Example: boxes 0,0,0,2,2,2 and 1,-1,1,3,1,3 give 0,-1,0,3,2,3. The loop stops at the
        // shorter of chain and chainBounds.
        double[] group = null;
        for (int i = 0; i < vehicle.chain.size() && i < vehicle.chainBounds.size(); i++) {
            double[] b = vehicle.chainBounds.get(i);
            // Travelling bodies are moved by the rigid motion; bodies left behind keep their
            // parked bounds.
            double[] box = vehicle.moving.contains(vehicle.chain.get(i)) ? move.box(b[0], b[1], b[2], b[3], b[4], b[5]) : b;
            if (group == null) {
                group = box.clone();
            } else {
                for (int axis = 0; axis < 3; axis++) {
                    group[axis] = Math.min(group[axis], box[axis]);
                    group[axis + 3] = Math.max(group[axis + 3], box[axis + 3]);
                }
            }
        }
        return group;
    }

    /**
     * Whether every chunk under the box ticks blocks and entities.
     */
    private static boolean runningWorld(ServerLevel level, double[] box) {
        // span holds the lowest and highest chunk x and z the box covers, as the loops use it: x
        // from span[0] to span[2], z from span[1] to span[3].
        int[] span = UnseenTravel.chunkSpan(box, 16.0);
        int midY = (int) Math.floor((box[1] + box[4]) * 0.5);
        for (int cx = span[0]; cx <= span[2]; cx++) {
            for (int cz = span[1]; cz <= span[3]; cz++) {
                if (!level.shouldTickBlocksAt(ChunkPos.asLong(cx, cz))) return false;
                // Entity ticking is tested at each chunk's centre column at the box's middle
                // height; for chunk x 3 the block x is 56.
                if (!level.isPositionEntityTicking(new BlockPos((cx << 4) + 8, midY, (cz << 4) + 8))) return false;
            }
        }
        return true;
    }

    /**
     * The top of the first solid block at or up to six blocks below the given height; NaN if none or not loaded.
     */
    public static double groundTop(ServerLevel level, double x, double y, double z) {
        // Example: y 64.3 scans blocks 64 down to 58; a bottom slab at 63 with only air above
        // returns 63.5. An unloaded block stops the search with NaN.
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int bx = (int) Math.floor(x);
        int bz = (int) Math.floor(z);
        int top = (int) Math.floor(y);
        for (int by = top; by >= top - 6; by--) {
            cursor.set(bx, by, bz);
            if (!level.isLoaded(cursor)) return Double.NaN;
            VoxelShape shape = level.getBlockState(cursor).getCollisionShape(level, cursor);
            if (!shape.isEmpty()) return by + shape.max(Direction.Axis.Y);
        }
        return Double.NaN;
    }

    /**
     * Why the assembly cannot come back yet, and whether what is in the way stands on its road.
     */
    private record Clearance(String reason, boolean road) {
        /**
         * An empty reason means clear; callers test the reason, not road, to see whether anything
         * is in the way.
         */
        static final Clearance CLEAR = new Clearance("", false);
    }

    /**
     * Tests each travelling body's moved box in turn against blocks, other sub-levels and living
     * entities. The first block, sub-level or non-hostile entity found is returned at once, with
     * road saying whether UnseenTravel.onRoad places it on its road from the reference point,
     * heading, front and rear; a hostile entity is the answer only if nothing else turns up.
     */
    private static Clearance blockedAt(ServerLevel level, Vehicle vehicle, RigidMove move) {
        // Where the reference point and heading land.
        double[] point = move.point(vehicle.parkX, vehicle.parkY, vehicle.parkZ);
        double heading = move.heading(vehicle.parkHeading);
        Clearance clearance = Clearance.CLEAR;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int i = 0; i < vehicle.chain.size() && i < vehicle.chainBounds.size(); i++) {
            if (!vehicle.moving.contains(vehicle.chain.get(i))) continue;
            double[] b = vehicle.chainBounds.get(i);
            double[] box = move.box(b[0], b[1], b[2], b[3], b[4], b[5]);
            // Only what lies from half a block above the reference point up counts, so the ground it stands on does not.
            box[1] = Math.max(box[1], point[1] + 0.5);
            // A body wholly below that line has nothing to test.
            if (box[4] <= box[1]) continue;
            // Shrinking by 0.03 keeps blocks that only touch the box's faces from counting.
            AABB boxed = new AABB(box[0], box[1], box[2], box[3], box[4], box[5]).deflate(0.03);
            for (int x = (int) Math.floor(boxed.minX); x < Math.ceil(boxed.maxX); x++) {
                for (int z = (int) Math.floor(boxed.minZ); z < Math.ceil(boxed.maxZ); z++) {
                    for (int y = (int) Math.floor(boxed.minY); y < Math.ceil(boxed.maxY); y++) {
                        cursor.set(x, y, z);
                        // An unloaded cell ends the test as not loaded, never on its road.
                        if (!level.isLoaded(cursor)) {
                            return new Clearance("the whole assembly's place is not loaded", false);
                        }
                        BlockState state = level.getBlockState(cursor);
                        var shape = state.getCollisionShape(level, cursor);
                        for (AABB local : shape.toAabbs()) {
                            AABB hit = local.move(cursor);
                            if (!hit.intersects(boxed)) continue;
                            double[] occupied = {hit.minX, hit.minY, hit.minZ, hit.maxX, hit.maxY, hit.maxZ};
                            return new Clearance(state.getBlock().getName().getString().toLowerCase(Locale.ROOT)
                                    + " where its assembly would stand (" + x + ", " + y + ", " + z + ")",
                                    UnseenTravel.onRoad(occupied, point[0], point[2], heading, vehicle.front, vehicle.rear));
                        }
                    }
                }
            }
            // Other sub-levels that do not travel with it.
            for (Object subLevel : SableBridge.listSubLevels(level)) {
                UUID id = SableBridge.subLevelId(subLevel);
                // Sub-levels that travel with it are skipped; this test uses the unshrunk box.
                if (id != null && vehicle.moving.contains(id)) continue;
                double[] other = RouteReflect.worldBounds(subLevel);
                if (other != null && UnseenTravel.intersects(box, other)) {
                    return new Clearance("another vehicle where its assembly would stand",
                            UnseenTravel.onRoad(other, point[0], point[2], heading, vehicle.front, vehicle.rear));
                }
            }
            // Living entities in the way: a non-hostile one is named, preferably one on its road. Hostile ones alone
            // are only noted and never count as being on its road.
            List<Entity> others = level.getEntities((Entity) null, boxed, other -> other.isAlive() && !other.isSpectator());
            if (!others.isEmpty()) {
                // The pick is the first non-hostile entity on its road, else the last non-hostile
                // one seen, else the first entity, which is then hostile.
                Entity worst = others.getFirst();
                for (Entity other : others) {
                    if (!RouteSensors.isHostile(other)) {
                        worst = other;
                        AABB hit = other.getBoundingBox();
                        if (UnseenTravel.onRoad(new double[]{hit.minX, hit.minY, hit.minZ, hit.maxX, hit.maxY, hit.maxZ},
                                point[0], point[2], heading, vehicle.front, vehicle.rear)) break;
                    }
                }
                AABB worstBox = worst.getBoundingBox();
                String reason = worst.getName().getString() + " where its assembly would stand";
                if (!RouteSensors.isHostile(worst)) {
                    return new Clearance(reason,
                            UnseenTravel.onRoad(new double[]{worstBox.minX, worstBox.minY, worstBox.minZ, worstBox.maxX, worstBox.maxY, worstBox.maxZ},
                                    point[0], point[2], heading, vehicle.front, vehicle.rear));
                }
                // A hostile reason is kept but the scan goes on, so a later block, sub-level or
                // non-hostile entity in another body's box replaces it.
                clearance = new Clearance(reason, false);
            }
        }
        return clearance;
    }

    private static void say(ServerLevel level, Vehicle vehicle, String text, boolean good) {
        CreateStats.LOGGER.info("[Unseen routes] {}", text);
        // Always logged; added to the pathway's events when there is a pathway, and sent to the
        // owner in chat only while they are online.
        if (vehicle.pathway != null) RouteEvents.add(level, vehicle.pathway, text);
        ServerPlayer player = vehicle.owner == null ? null : level.getServer().getPlayerList().getPlayer(vehicle.owner);
        if (player != null) {
            player.displayClientMessage(Component.literal(text).withStyle(good ? ChatFormatting.GREEN : ChatFormatting.GOLD), false);
        }
    }

    private static void sayOnce(ServerLevel level, Vehicle vehicle, String text) {
        // Only an exact repeat of the last message is silenced; a different message in between
        // lets the first be said again.
        if (text.equals(vehicle.lastWhy)) return;
        vehicle.lastWhy = text;
        say(level, vehicle, text, false);
    }

    private static String cut(String text, int max) {
        // Null gives an empty string; longer text is cut to max characters.
        return text == null ? "" : text.length() > max ? text.substring(0, max) : text;
    }

    // ── Persistence ──────────────────────────────────────────────────────────────────────

    private static UnseenRoutes load(CompoundTag tag, HolderLookup.Provider registries) {
        UnseenRoutes data = new UnseenRoutes();
        ListTag list = tag.getList("Vehicles", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag c = list.getCompound(i);
            // Entries without a console id cannot be keyed and are skipped.
            if (!c.hasUUID("Console")) continue;
            try {
                Vehicle vehicle = new Vehicle(c.getUUID("Console"));
                vehicle.craft = c.hasUUID("Craft") ? c.getUUID("Craft") : null;
                vehicle.pathway = c.hasUUID("Pathway") ? c.getUUID("Pathway") : null;
                vehicle.name = c.getString("Name");
                vehicle.owner = c.hasUUID("Owner") ? c.getUUID("Owner") : null;
                vehicle.bodies = uuids(c.getList("Bodies", Tag.TAG_INT_ARRAY));
                // An unknown or empty mode name makes valueOf throw, which skips just this entry.
                vehicle.mode = Mode.valueOf(c.getString("Mode"));
                vehicle.state = c.getInt("State");
                vehicle.s = c.getDouble("S");
                vehicle.speed = c.getDouble("Speed");
                vehicle.planned = c.getDouble("Planned");
                vehicle.refLocal = doubles(c.getList("RefLocal", Tag.TAG_DOUBLE), 3, vehicle.refLocal);
                vehicle.noseLocal = doubles(c.getList("NoseLocal", Tag.TAG_DOUBLE), 3, vehicle.noseLocal);
                // A missing Rise, which save leaves out when it is not finite, comes back as NaN.
                vehicle.rise = c.contains("Rise") ? c.getDouble("Rise") : Double.NaN;
                vehicle.riseOverLine = c.getDouble("RiseOverLine");
                vehicle.front = c.getDouble("Front");
                vehicle.rear = c.getDouble("Rear");
                vehicle.half = c.getDouble("Half");
                vehicle.bodyPositions = boxes(c.getList("BodyPositions", Tag.TAG_LIST), 3);
                if (c.contains("HoldingX")) {
                    vehicle.holding = new ChunkPos(c.getInt("HoldingX"), c.getInt("HoldingZ"));
                }
                vehicle.chain = uuids(c.getList("Chain", Tag.TAG_INT_ARRAY));
                vehicle.chainBounds = boxes(c.getList("ChainBounds", Tag.TAG_LIST), 6);
                vehicle.moving = new HashSet<>(uuids(c.getList("Moving", Tag.TAG_INT_ARRAY)));
                vehicle.parkX = c.getDouble("ParkX");
                vehicle.parkY = c.getDouble("ParkY");
                vehicle.parkZ = c.getDouble("ParkZ");
                vehicle.parkHeading = c.getDouble("ParkHeading");
                vehicle.why = c.getString("Why");
                vehicle.since = c.getLong("Since");
                if (c.contains("Driver")) vehicle.driver = c.getCompound("Driver").copy();
                if (c.contains("Cargo")) vehicle.cargo = TravelNbt.cargo(c.getCompound("Cargo"));
                vehicle.ghostRoute = c.getCompound("GhostRoute").copy();
                // Entries without an At position start at the parked pose.
                vehicle.atX = c.contains("AtX") ? c.getDouble("AtX") : vehicle.parkX;
                vehicle.atY = c.contains("AtY") ? c.getDouble("AtY") : vehicle.parkY;
                vehicle.atZ = c.contains("AtZ") ? c.getDouble("AtZ") : vehicle.parkZ;
                vehicle.atHeading = c.contains("AtHeading") ? c.getDouble("AtHeading") : vehicle.parkHeading;
                vehicle.returnBlocked = c.getBoolean("ReturnBlocked");
                data.vehicles.put(vehicle.console, vehicle);
                // The parked set is not saved, so it is rebuilt here from every unseen vehicle's
                // chain; the ghost itself is rebuilt on its first tick.
                if (vehicle.mode == Mode.UNSEEN) data.parked.addAll(vehicle.chain);
            } catch (RuntimeException error) {
                // A broken entry is skipped rather than losing the rest.
                CreateStats.LOGGER.warn("[Unseen routes] a saved vehicle could not be read and was skipped: {}", error.toString());
            }
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (Vehicle vehicle : vehicles.values()) {
            CompoundTag c = new CompoundTag();
            c.putUUID("Console", vehicle.console);
            if (vehicle.craft != null) c.putUUID("Craft", vehicle.craft);
            if (vehicle.pathway != null) c.putUUID("Pathway", vehicle.pathway);
            c.putString("Name", vehicle.name);
            if (vehicle.owner != null) c.putUUID("Owner", vehicle.owner);
            c.put("Bodies", uuidList(vehicle.bodies));
            c.putString("Mode", vehicle.mode.name());
            c.putInt("State", vehicle.state);
            c.putDouble("S", vehicle.s);
            c.putDouble("Speed", vehicle.speed);
            c.putDouble("Planned", vehicle.planned);
            c.put("RefLocal", doubleList(vehicle.refLocal));
            c.put("NoseLocal", doubleList(vehicle.noseLocal));
            // A non-finite rise is left out and reads back as NaN.
            if (Double.isFinite(vehicle.rise)) c.putDouble("Rise", vehicle.rise);
            c.putDouble("RiseOverLine", vehicle.riseOverLine);
            c.putDouble("Front", vehicle.front);
            c.putDouble("Rear", vehicle.rear);
            c.putDouble("Half", vehicle.half);
            ListTag bodies = new ListTag();
            for (double[] b : vehicle.bodyPositions) bodies.add(doubleList(b));
            c.put("BodyPositions", bodies);
            if (vehicle.holding != null) {
                c.putInt("HoldingX", vehicle.holding.x);
                c.putInt("HoldingZ", vehicle.holding.z);
            }
            c.put("Chain", uuidList(vehicle.chain));
            ListTag bounds = new ListTag();
            for (double[] b : vehicle.chainBounds) bounds.add(doubleList(b));
            c.put("ChainBounds", bounds);
            // moving is a set, so its saved order is not fixed.
            c.put("Moving", uuidList(new ArrayList<>(vehicle.moving)));
            c.putDouble("ParkX", vehicle.parkX);
            c.putDouble("ParkY", vehicle.parkY);
            c.putDouble("ParkZ", vehicle.parkZ);
            c.putDouble("ParkHeading", vehicle.parkHeading);
            c.putString("Why", vehicle.why);
            c.putLong("Since", vehicle.since);
            c.put("Driver", vehicle.driver.copy());
            c.put("Cargo", TravelNbt.cargo(vehicle.cargo));
            // The live ghost's state is preferred to the cached ghostRoute.
            c.put("GhostRoute", vehicle.ghost == null ? vehicle.ghostRoute.copy() : vehicle.ghost.save());
            c.putDouble("AtX", vehicle.atX);
            c.putDouble("AtY", vehicle.atY);
            c.putDouble("AtZ", vehicle.atZ);
            c.putDouble("AtHeading", vehicle.atHeading);
            c.putBoolean("ReturnBlocked", vehicle.returnBlocked);
            list.add(c);
        }
        tag.put("Vehicles", list);
        return tag;
    }

    private static ListTag uuidList(List<UUID> ids) {
        ListTag list = new ListTag();
        for (UUID id : ids) list.add(NbtUtils.createUUID(id));
        return list;
    }

    private static List<UUID> uuids(ListTag list) {
        List<UUID> ids = new ArrayList<>();
        // Each entry is read as an int-array UUID, the form uuidList writes through NbtUtils.
        for (Tag tag : list) ids.add(NbtUtils.loadUUID(tag));
        return ids;
    }

    private static ListTag doubleList(double[] values) {
        ListTag list = new ListTag();
        for (double value : values) list.add(DoubleTag.valueOf(value));
        return list;
    }

    private static double[] doubles(ListTag list, int length, double[] fallback) {
        // A list shorter than length gives back the fallback array itself; extra entries are
        // ignored.
        if (list.size() < length) return fallback;
        double[] values = new double[length];
        for (int i = 0; i < length; i++) values[i] = list.getDouble(i);
        return values;
    }

    private static List<double[]> boxes(ListTag list, int length) {
        List<double[]> boxes = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            ListTag one = list.getList(i);
            // Entries shorter than length are dropped, so positions need three numbers and bounds
            // six.
            if (one.size() >= length) boxes.add(doubles(one, length, new double[length]));
        }
        return boxes;
    }
}
