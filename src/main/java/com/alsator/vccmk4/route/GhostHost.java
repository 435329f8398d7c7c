/*
 * Stands in for a craft that has no body in the level, so its route keeps running. The constructor
 * restores the route from saved travel, resumes it and, if a runner appears, places the craft on
 * that runner's spline. Each tick feeds frozen cargo readings to the route and ticks it with no
 * keys held. It then chooses between its own progress and the runner's, steps speed from the
 * route's command over a fixed 0.05 step, and moves along the spline. Position and heading getters
 * derive from place, tune getters read the copied settings, and save() writes the host's progress
 * back over the runner's.
 */
package com.alsator.vccmk4.route;

import com.alsator.surveyor.core.CargoSnapshot;
import com.alsator.surveyor.core.PathNode;
import com.alsator.surveyor.core.PathSpline;
import com.alsator.surveyor.core.RouteRunner;
import com.alsator.surveyor.core.StopRules;
import com.alsator.surveyor.core.UnseenTravel;
import com.alsator.vccmk4.core.DriveModel;
import com.alsator.vccmk4.core.HeldKeys;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.joml.Vector3d;

/**
 * A route host for a craft with no body in the level. Its position is simulated along the route's spline
 * from the saved progress and speed, and its cargo readings come from a frozen snapshot.
 */
public final class GhostHost implements RouteHost {

    private final ServerLevel level;
    private final UUID console;
    private final UUID craft;
    private final String name;
    private final List<UUID> bodies;
    private final BlockPos plotPos;
    private final CompoundTag settings;
    private final double[] extents;
    private final CargoSnapshot cargo;
    /**
     * Its linkPowered method is handed to the cargo snapshot on every tick as the link reader.
     */
    private final RouteSensors.CargoWatch links = new RouteSensors.CargoWatch();

    private final Vcc4Route route;

    /**
     * Last known position and heading; replaced from the spline whenever a runner exists.
     */
    private UnseenTravel.Place place;
    private PathSpline spline = PathSpline.EMPTY;
    /**
     * The host's own progress; save() writes it over the runner's S, so it wins on reload.
     */
    private double s;
    private double speed;
    private DriveModel.Output applied = DriveModel.Output.idle(0);
    private RouteSensors.Obstacle obstacle = RouteSensors.Obstacle.NONE;
    /**
     * Raised by pathway changes in tick and by routeChanged(); cleared only by takeChanged().
     */
    private boolean changed;

    /**
     * @param settings   the tune values read by the host getters; copied
     * @param extents    the hull extents; copied
     * @param travel     the saved route travel state, handed to the route
     * @param s          progress along the spline
     * @param speed      current speed, clamped to zero or more
     * @param place      the last known place, kept until a spline is available
     */
    public GhostHost(ServerLevel level, UUID console, UUID craft, String name, List<UUID> bodies,
                     BlockPos plotPos, CompoundTag settings, double[] extents, CargoSnapshot cargo,
                     CompoundTag travel, double s, double speed, UnseenTravel.Place place) {
        this.level = level;
        this.console = console;
        this.craft = craft;
        this.name = name;
        // Copied so later edits to the caller's list or tag cannot change this host; List.copyOf
        // also throws on null elements.
        this.bodies = List.copyOf(bodies);
        this.plotPos = plotPos;
        this.settings = settings.copy();
        this.extents = extents.clone();
        this.cargo = cargo;
        this.s = s;
        this.speed = Math.max(0, speed);
        this.place = place;
        // Every field is assigned before the route is built, because the route receives this host.
        route = new Vcc4Route(this);
        // Travel is loaded before resume so that resume acts on the restored state.
        route.loadTravel(travel);
        route.resume(level);
        // Without a runner the place passed in stays; with one, place is recomputed from the
        // spline at the saved s.
        if (route.runner() != null) {
            spline = route.runner().spline();
            this.place = UnseenTravel.place(spline, s);
        }
    }

    public Vcc4Route route() {
        return route;
    }

    public double progress() {
        return s;
    }

    public double speed() {
        return speed;
    }

    public UnseenTravel.Place place() {
        return place;
    }

    /**
     * True if the route state changed since the last call; clears the flag.
     */
    public boolean takeChanged() {
        boolean c = changed;
        changed = false;
        return c;
    }

    /** Sets the obstacle reported by unseenObstacle(). */
    public void obstruction(RouteSensors.Obstacle hit) {
        obstacle = hit;
    }

    /**
     * Stops the simulated craft.
     */
    public void holdForReturn() {
        speed = 0;
    }

    public void tick(long gameTime) {
        // Pathway id, progress and spline are captured before the route ticks so that changes made
        // by the tick can be detected.
        double lastS = s;
        UUID lastWpt = route.pathwayId();
        PathSpline lastSpline = route.runner() == null ? spline : route.runner().spline();
        // place is refreshed first so the route tick reads the current position through
        // referenceLocal() and the heading getters.
        if (route.runner() != null) {
            spline = route.runner().spline();
            place = UnseenTravel.place(spline, s);
        }
        cargo.readings(gameTime, level.getDayTime(), poweredStop(), links::linkPowered);
        // HeldKeys.NONE and no driver input: the route alone decides the command.
        route.tick(level, gameTime, HeldKeys.NONE, null);
        RouteRunner run = route.runner();
        if (run == null) {
            // With no runner the craft stops, while s, place and applied keep their last values.
            speed = 0;
            return;
        }
        spline = run.spline();
        // Keep the own progress while not driving on the same pathway and spline; otherwise take the runner's.
        s = !route.command().drive() && Objects.equals(lastWpt, route.pathwayId()) && spline == lastSpline
                ? lastS : run.progress();
        // Only a pathway id change raises the flag; a new spline on the same pathway does not.
        if (!Objects.equals(lastWpt, route.pathwayId())) {
            changed = true;
        }
        RouteRunner.Command c = route.command();
        // When the command does not drive, speed drops to zero at once instead of coasting down.
        speed = c.drive()
                ? UnseenTravel.speedAfter(speed, c.throttle(), c.brakeLevel(), route.plant(), 0.05) : 0;
        // A waiting runner holds the craft still even if its command still drives.
        if (run.state() == RouteRunner.State.WAITING) {
            speed = 0;
        }
        // Progress advances with the speed just computed, then place follows the new s.
        s = UnseenTravel.advance(spline, s, speed, 0.05);
        place = UnseenTravel.place(spline, s);
        // The third flag is set by any braking, and the seventh only when brakeLevel is at least 1
        // with zero throttle; lock comes from lockAt(), which here returns the Lock setting
        // whatever the speed.
        applied = new DriveModel.Output(c.throttle(), c.steer(), c.brakeLevel() > 0, false, lockAt(speed),
                1, c.brakeLevel() >= 1 && c.throttle() == 0, c.brakeLevel());
    }

    /**
     * The route's save, with the runner's S replaced by this host's progress.
     */
    public CompoundTag save() {
        CompoundTag tag = route.save();
        // Without a Runner entry the route's tag is returned unchanged; getCompound returns the
        // nested tag itself, so the put edits tag in place.
        if (tag.contains("Runner")) {
            tag.getCompound("Runner").putDouble("S", s);
        }
        return tag;
    }

    /**
     * Whether the stop the runner is waiting at is powered.
     */
    private boolean poweredStop() {
        if (route.runner() == null || route.runner().state() != RouteRunner.State.WAITING) {
            return false;
        }
        // waitingAt is a node index into the runner's pathway; a missing node counts as unpowered.
        PathNode w = route.runner().pathway().node(route.runner().waitingAt());
        if (w == null) {
            return false;
        }
        // The small lift means a node height just under a whole number, such as 63.995, falls in
        // block 64 rather than 63.
        return RouteSensors.stopPowered(level, BlockPos.containing(w.x(), w.y() + 0.01, w.z()));
    }

    @Override
    public ServerLevel routeLevel() {
        return level;
    }

    @Override
    public UUID consoleId() {
        return console;
    }

    @Override
    public UUID craftId() {
        return craft;
    }

    @Override
    public BlockPos consolePos() {
        return plotPos;
    }

    @Override
    public BlockEntity consoleEntity() {
        // With no body in the level, the console entity, craft and sub-level are all null.
        return null;
    }

    @Override
    public Object craft() {
        return null;
    }

    @Override
    public Object serverSubLevel() {
        return null;
    }

    @Override
    public Vector3d referenceLocal() {
        // Spline coordinates from place are returned directly as the reference point.
        return new Vector3d(place.x(), place.y(), place.z());
    }

    @Override
    public Vector3d noseLocal() {
        // Heading is in radians: 0 gives a nose of (0, 0, -1) and a right of (1, 0, 0); π/2 gives
        // a nose of (1, 0, 0) and a right of (0, 0, 1).
        return new Vector3d(Math.sin(place.heading()), 0, -Math.cos(place.heading()));
    }

    @Override
    public Vector3d rightLocal() {
        return new Vector3d(Math.cos(place.heading()), 0, Math.sin(place.heading()));
    }

    @Override
    public double kappaPerStick(double mass) {
        // Mass is ignored here; a missing Kappa key, like any missing key read from settings,
        // reads as 0 or false.
        return settings.getDouble("Kappa");
    }

    @Override
    public double lockAt(double speed) {
        return settings.getDouble("Lock");
    }

    @Override
    public boolean skidSteer() {
        return settings.getBoolean("Skid");
    }

    @Override
    public String cannotFollow() {
        return "";
    }

    @Override
    public boolean jointSteered() {
        return false;
    }

    @Override
    public double halfTrack() {
        return settings.getDouble("HalfTrack");
    }

    @Override
    public double measuredSpeed() {
        // Reports the simulated speed, since there is no body to measure.
        return speed;
    }

    @Override
    public boolean calibrated() {
        // Always calibrated, so armCalibration() has nothing to do.
        return true;
    }

    @Override
    public void armCalibration() {}

    @Override
    public DriveModel.Output appliedOutput() {
        return applied;
    }

    @Override
    public int maxRpm() {
        return settings.getInt("MaxRpm");
    }

    @Override
    public String vehicleName() {
        return name;
    }

    @Override
    public List<UUID> ownBodies() {
        return bodies;
    }

    @Override
    public List<BlockEntity> cargoBlocks() {
        // Cargo comes from frozenCargo() instead, so no blocks are listed.
        return List.of();
    }

    @Override
    public boolean seatedDriver() {
        return false;
    }

    @Override
    public void routeChanged() {
        changed = true;
    }

    @Override
    public boolean present() {
        return false;
    }

    @Override
    public double[] extents() {
        // A fresh copy each call, so callers cannot alter the stored extents.
        return extents.clone();
    }

    @Override
    public StopRules.Cargo frozenCargo() {
        return cargo;
    }

    @Override
    public RouteSensors.Obstacle unseenObstacle() {
        return obstacle;
    }
}
