/*
 * Drives one vehicle along a pathway by wrapping a RouteRunner. Each server tick, tick() gathers
 * pose, obstacles, traffic and junction gaps, cargo, stop rules and terrain scouting into one
 * Sensors record, runs the runner, and keeps the resulting Command; output() turns that Command
 * into filtered control values once per tick, and afterDrive() records the trace row once the
 * drive has run. The same tick also advances a schedule, docking, hand-overs onto other pathways,
 * horn and departure signals, and publishes the unit to the traffic and unseen-travel registries.
 * Assignment, start, pause and schedule entry points change the runner between ticks, and record
 * mode samples a driven path and saves it as a new pathway. A loaded route has no runner until
 * resume() finds its pathway, and a present vehicle that was driving then waits on ReturnStartup
 * before it moves again.
 */
package com.alsator.vccmk4.route;

import com.alsator.flight.bridge.SableBridge;
import com.alsator.registry.ModSounds;
import com.alsator.surveyor.PathwayNetworks;
import com.alsator.surveyor.PathwayStore;
import com.alsator.surveyor.PathwaySurveyor;
import com.alsator.surveyor.PathwaySync;
import com.alsator.surveyor.PathwayTraffic;
import com.alsator.surveyor.RouteChunkTickets;
import com.alsator.surveyor.RouteEvents;
import com.alsator.surveyor.RouteTrack;
import com.alsator.surveyor.RouteWords;
import com.alsator.surveyor.UnseenRoutes;
import com.alsator.surveyor.core.CargoSnapshot;
import com.alsator.surveyor.core.Comfort;
import com.alsator.surveyor.core.PathKind;
import com.alsator.surveyor.core.PathNetwork;
import com.alsator.surveyor.core.PathNode;
import com.alsator.surveyor.core.PathProjection;
import com.alsator.surveyor.core.PathSpline;
import com.alsator.surveyor.core.PathSurvey;
import com.alsator.surveyor.core.Pathway;
import com.alsator.surveyor.core.PathwayCodec;
import com.alsator.surveyor.core.PlantModel;
import com.alsator.surveyor.core.RecordTrack;
import com.alsator.surveyor.core.ReturnStartup;
import com.alsator.surveyor.core.RouteRunner;
import com.alsator.surveyor.core.RouteSchedule;
import com.alsator.surveyor.core.RouteTrace;
import com.alsator.surveyor.core.ScheduleRun;
import com.alsator.surveyor.core.Stop;
import com.alsator.surveyor.core.StopRules;
import com.alsator.surveyor.core.TrafficGap;
import com.alsator.vccmk4.core.Control;
import com.alsator.vccmk4.core.DriveModel;
import com.alsator.vccmk4.core.HeldKeys;
import com.alsator.vccmk4.core.Keymap;
import com.alsator.vccmk4.core.RouteDrive;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.createmod.catnip.data.Glob;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.LevelResource;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Automatic drive for one vehicle: assignment to a {@link Pathway}, the runner that follows it,
 * the learned plant, sensing, and the messages. Written against {@link RouteHost}.
 */
public final class Vcc4Route {

    /**
     * Obstacles are swept only on ticks where sim is a multiple of this, so every other tick;
     * between sweeps the last result in obstacle stays in force.
     */
    static final int SWEEP_TICKS = 2;
    static final int HOLD_TICKS = 20;
    static final int BUDGET_RETRY_TICKS = 100;
    static final double HOLD_AHEAD = 48.0;

    /**
     * Everything about the physical vehicle comes through the host: pose, speed, steering, bodies,
     * cargo blocks and whether it is present. It is told routeChanged() after any change the Board
     * shows.
     */
    private final RouteHost host;

    /**
     * Stays set after load even before a runner exists, and tickNetwork swaps it when the vehicle
     * crosses onto another pathway.
     */
    @Nullable private UUID pathwayId;
    /**
     * Null means unassigned. Most methods return early on null, and assigned() is just this test.
     */
    @Nullable private RouteRunner runner;
    /**
     * The same plant is handed to every runner built for this vehicle, so what it has learned
     * carries across reassignments. It is replaced from NBT on load.
     */
    private PlantModel plant;
    /**
     * Never null: setOptions falls back to DEFAULT, and assign and resume push it into each new
     * runner.
     */
    private RouteRunner.Options options = RouteRunner.Options.DEFAULT;

    /** Who assigned it. Messages and new route names go to them; kept across an NBT round trip. */
    @Nullable private UUID assignedBy;

    /** Snapshot waiting for the pathway to load at {@link #resume}. */
    @Nullable private RouteRunner.Saved pendingRestore;
    /**
     * The version of the pathway last given to the runner. Each tick compares it with the stored
     * pathway, so an edit is pushed in with setPathway and a pending snapshot is restored right
     * after.
     */
    private long lastVersion = -1;

    /** The controls the runner asks for; reassigned each tick. */
    private RouteRunner.Command command = RouteRunner.Command.PARK;

    /** Whether this route says it should be driving right now. */
    private boolean driving;

    /** Holds the runner back after a return until the host reports it ready. */
    private ReturnStartup startup;
    /** Whether this load is a return, read from the saved flag. */
    private boolean travelLoad;
    /**
     * The travel runtime and target node read from NBT. Only resume uses them, when it restores a
     * travel load or an absent vehicle; Integer.MIN_VALUE in the target means none was saved.
     */
    private RouteRunner.Travel pendingRuntime;
    private int pendingTargetNode = Integer.MIN_VALUE;

    /**
     * The last cargo reading handed to the unseen report. It starts unknown, which makes tick read
     * cargo every tick until one reading is known.
     */
    private CargoSnapshot cargoSnapshot = CargoSnapshot.unavailable(0);

    public RouteRunner.Command command() { return command; }

    /** Whether it is still waiting for a loaded runner or for the vehicle to be ready. */
    public boolean awaitingVehicle() { return host.present() && (pendingLoad || startup != null); }

    /** The regulation this stop imposes, for the Board's second bar. Null when it imposes none. */
    @Nullable public StopRules.Verdict verdict() { return verdict; }

    /**
     * The dock link at the stop it waits at. dockedSignal sets and clears it, and unassign,
     * removed and unloaded clear it too.
     */
    private final StopLinks stopLinks = new StopLinks();
    /**
     * Reads the cargo blocks, and is the StopRules.Cargo source for stop rules and the schedule
     * while the vehicle is present.
     */
    private final RouteSensors.CargoWatch cargo = new RouteSensors.CargoWatch();
    /**
     * Docking at a stop whose rules wait for a dock. While holding() is true, the vehicle does not
     * leave the stop and sends are deferred.
     */
    private final DockApproach dock = new DockApproach();
    /**
     * Result of the last sweep. It is NONE when not driving, and the host's unseen obstacle while
     * the vehicle is absent.
     */
    private RouteSensors.Obstacle obstacle = RouteSensors.Obstacle.NONE;

    /**
     * The rules verdict while WAITING, null in any other state. It feeds the Board's wait bar, the
     * status line, the traffic report and the dock's go flag.
     */
    private StopRules.Verdict verdict;
    private long lastHold = Long.MIN_VALUE;
    private long budgetWait = Long.MIN_VALUE;
    /**
     * Set while a force-load is held through RouteReflect; releaseHolds lets go of the force-load
     * and clears this flag.
     */
    private boolean sableHeld;

    /** Finite-differenced from the pose. */
    private double lastHeading = Double.NaN;
    /**
     * The change in heading between two ticks, times 20, so per second at twenty ticks a second.
     * It is zero on the first pose.
     */
    private double yawRate;

    /**
     * Geometry for the bounds check, in blocks from the vehicle's reference point. The defaults
     * hold until the first measurement.
     */
    private double front = 2;
    /**
     * This can grow past the plot's own rear when a coupled body trails behind; see
     * measureExtents.
     */
    private double rear = 2;
    private double half = 1.5;
    private double height = 3;
    /**
     * Armed by start, and by assign when startOnAssign is set. startCheck consumes it once the
     * runner is placed and driving, so the whole route ahead is scanned for a wall just once per
     * start.
     */
    private boolean checkOnStart;

    /** When those bounds were last taken; they are re-measured on a timer. */
    private long extentsTick = Long.MIN_VALUE;
    /** World bounds of the vehicle's own bodies, which the obstacle sweep ignores. */
    private List<double[]> ownBounds = List.of();
    /**
     * Counts down once per tick. pulsedAux reports hornAux while this is above zero and the
     * vehicle is present, so a pulse lasts HORN_TICKS.
     */
    private int hornTicks;
    /** The aux the horn plays; -1 for none. */
    private int hornAux = -1;
    /**
     * Keeps the departure horn to one pulse per departure. It is reset once the state leaves
     * DEPARTING, and it is saved, so a reload in the middle of a departure does not sound the horn
     * again.
     */
    private boolean indicatedDeparture;

    /**
     * Degrees, nose up positive. Each pose() call recomputes it, and it goes to the runner
     * together with roll.
     */
    private double pitch;
    private double roll;

    /** The plant, inverted, from demand to controls. */
    private final RouteDrive routeDrive = new RouteDrive();
    /**
     * Holds per-tick channels written by afterDrive, plus event notes. It is saved in NBT while
     * assigned and written to disk by keepTrace.
     */
    private RouteTrace trace = new RouteTrace();
    /**
     * Speed at the previous afterDrive call, used to difference speed into acceleration. NaN makes
     * the first row's acceleration zero.
     */
    private double lastTraceSpeed = Double.NaN;
    /**
     * The tick of the last automatic keep; MIN_VALUE until the first one.
     */
    private long lastAutoKeep = Long.MIN_VALUE;

    /** Progress through the rules of the stop it is waiting at. */
    @Nullable private StopRules.Progress stopProgress;
    /**
     * The node that stopProgress belongs to. It is -1 until the first stop, and it is saved so
     * resume can find the stop whose progress it restores.
     */
    private int stopProgressNode = -1;

    /**
     * The schedule this vehicle is following, or null. A schedule drives through the same
     * pause/resume/sendTo entry points the Board's buttons do.
     */
    @Nullable private ScheduleRun schedule;
    /**
     * The step the schedule returned this tick. While waiting, its bars become the verdict.
     */
    private ScheduleRun.Step scheduleStep;

    /** A send held back while the dock is holding the vehicle. */
    private int pendingSend = -1;

    /** The network route it is following across pathways, if any. */
    @Nullable private PathNetwork.Route netRoute;
    /**
     * Index of the leg being driven. Transfer netLeg leads from this leg onto the next, and the
     * last leg has no transfer.
     */
    private int netLeg;
    /**
     * The key handed to the schedule for the current network route, or -1 for none. A schedule
     * asking for this key is sent along netRoute rather than to a node.
     */
    private int netKey = -1;
    /**
     * Counts the network routes picked. The key takes it modulo 100000, so keys run from
     * NETWORK_KEYS to NETWORK_KEYS + 99999 and then repeat.
     */
    private int netCounter;
    /** Base of the keys that stand for a network route, kept apart from node ids. */
    static final int NETWORK_KEYS = 1_000_000;

    /** What it is waiting for at a junction, for the status line. */
    private String zoneWait = "";
    /** Whether the junction, not the traffic, sets the gap this tick. */
    private boolean zoneBinds;
    /** -1 left, +1 right, 0 none: the signal for a junction turn ahead. */
    private int turnSignal;

    /** When the terrain was last handed to the runner, and what it looked like then. */
    private long terrainAt = -4611686018427387904L;
    /**
     * The change count, surveyed count and pathway version as they were at the last terrain
     * hand-over. Starting at -1 forces the first hand-over, and tickNetwork resets the version to
     * force one after a junction.
     */
    private long terrainChanges = -1;
    private int terrainSurveyed = -1;
    private long terrainVersion = -1;

    /**
     * The last pose found by pose(), read by afterDrive for the trace position. It is null until a
     * pose is found.
     */
    @Nullable private Pose lastPose;

    /** Snapshot of the route for the Board. */
    public record View(boolean assigned, UUID pathway, String pathwayName, int colour,
                       int state, String reason, double progress, double length, int nextStop,
                       String nextStopName, double eta, String rules, float waitFraction, String waitText,
                       int laps, double lastLap, boolean recording, boolean recordArmed, int recordedPoints,
                       boolean learned, double cruiseOverride, int comfort, boolean startOnAssign,
                       boolean horn, List<double[]> stops, boolean closed, double plannedSpeed, double pathwayCruise,
                       boolean hasSchedule, String schedule) {}

    /** The Board's view of this route. */
    public View view(ServerLevel level) {
        // Filled with {arc length, node id} pairs, one for every stop, for the Board's plan. It
        // stays empty when unassigned.
        List<double[]> stops = new ArrayList<>();
        if (runner == null) {
            // When unassigned, only the recording, learning, option and schedule fields carry
            // data; the rest are placeholders that the Board shows as nothing.
            return new View(false, new UUID(0, 0), "", 0, state().ordinal(), "",
                0, 0, -1, "", -1, "", -1, "", 0, -1,
                recording != null, recordArmed, recording == null ? 0 : recording.size(),
                plant.learned(), options.cruiseOverride(),
                options.comfortOverride() == null ? -1 : options.comfortOverride().ordinal(),
                options.startOnAssign(), options.hornWhenBlocked(), stops, false, 0, 6,
                schedule != null, scheduleLine());
        }
        Pathway pathway = runner.pathway();
        PathSpline spline = runner.spline();
        // Bounded by both the node list and the spline's node count, so a spline with fewer nodes
        // than the pathway is never indexed past its end.
        for (int i = 0; i < pathway.nodes().size() && i < spline.nodeCount(); i++) {
            if (pathway.nodes().get(i).isStop()) stops.add(new double[]{spline.nodeS(i), pathway.nodes().get(i).id()});
        }
        // nextStopNode is a node id, looked up with node() and named with label(). A negative
        // value leaves the name and rules empty.
        int next = runner.nextStopNode();
        PathNode node = next >= 0 ? pathway.node(next) : null;
        String rules = node != null && node.stop() != null ? RouteWords.rules(node.stop()) : "";
        float waitFraction = -1;
        String waitText = "";
        // Bars come in groups. Each group counts only as far as its least-met bar, and the best
        // group gives the fraction: groups {0.5, 0.8} and {0.3} give 0.5 and 0.3, so 0.5. The text
        // of every bar is joined into waitText.
        if (verdict != null) {
            List<String> texts = new ArrayList<>();
            double best = 0;
            for (List<StopRules.Bar> group : verdict.bars()) {
                double count = 1;
                for (StopRules.Bar bar : group) { count = Math.min(count, bar.fraction()); texts.add(bar.now()); }
                best = Math.max(best, count);
            }
            waitFraction = (float) best;
            waitText = String.join(", ", texts);
        }
        return new View(true, pathway.id(), pathway.name(), pathway.colour(), state().ordinal(),
            saying(), runner.progress(), spline.length(), next,
            node == null ? "" : pathway.label(node.id()), runner.eta(), rules, waitFraction, waitText,
            runner.laps(), runner.lastLapSeconds(),
            recording != null, recordArmed, recording == null ? 0 : recording.size(),
            plant.learned(), options.cruiseOverride(),
            options.comfortOverride() == null ? -1 : options.comfortOverride().ordinal(),
            options.startOnAssign(), options.hornWhenBlocked(), stops, spline.closed(),
            runner.plannedSpeed(), pathway.cruise(), schedule != null, scheduleLine());
    }

    /** One line for the Board: the schedule's name, where it is, what it is doing. */
    private String scheduleLine() {
        if (schedule == null) return "";
        List<RouteSchedule.Entry> entries = schedule.schedule().entries();
        int total = entries.size();
        // Shows the entry 1-based and clamped to the last entry: with 5 entries and entry 7 it
        // reads "5 of 5". An empty schedule shows no count, and an empty title becomes "Schedule".
        int step = total == 0 ? 0 : Math.min(schedule.entry(), total - 1) + 1;
        String title = schedule.title().isEmpty() ? "Schedule" : schedule.title();
        String of = total == 0 ? "" : ", " + step + " of " + total;
        String status = schedule.status().isEmpty() ? "" : ": " + schedule.status();
        return title + of + status;
    }

    /** The same options with another comfort level. */
    public static RouteRunner.Options withComfort(RouteRunner.Options options, @Nullable Comfort comfort) {
        // Only comfort is replaced. Cruise override, start-on-assign and the horn flag carry over,
        // and a null comfort is passed through as given.
        return new RouteRunner.Options(options.cruiseOverride(), comfort, options.startOnAssign(),
            options.hornWhenBlocked());
    }

    public boolean recording() { return recording != null; }
    public boolean recordArmed() { return recordArmed; }

    /** The points so far, for the Board's plan. Null when not recording. */
    @Nullable public RecordTrack recordTrack() { return recording; }

    public Vcc4Route(RouteHost host) {
        this.host = host;
        this.plant = new PlantModel(128);
    }

    public RouteHost host() { return host; }

    // ---- external-system contract -------------------------------------------------------------

    public boolean assigned() { return runner != null; }
    @Nullable public UUID pathwayId() { return pathwayId; }
    @Nullable public RouteRunner runner() { return runner; }
    @Nullable public UUID assignedBy() { return assignedBy; }

    /** Recording outranks the runner. */
    public RouteRunner.State state() {
        if (recording != null) return RouteRunner.State.RECORDING;
        // With no runner, the Board and status line see PAUSED rather than a null state.
        return runner == null ? RouteRunner.State.PAUSED : runner.state();
    }

    /** Whether it wants the wheel this tick. */
    public boolean drives() { return driving; }
    public RouteRunner.Options options() { return options; }
    public PlantModel plant() { return plant; }

    /** Live status for the console. */
    public String statusLine() {
        if (recording != null) return "Recording: " + recording.size() + " blocks";
        // When unassigned, only armed recording has something to say; an empty string means
        // nothing to show.
        if (runner == null) return recordArmed ? "Record armed: drive off to start" : "";
        StringBuilder b = new StringBuilder(runner.pathway().name()).append(": ")
            .append(RouteWords.state(runner.state()));
        // The saying goes in parentheses after the state, and only when it is not empty.
        String saying = saying();
        if (!saying.isEmpty()) b.append(" (").append(saying).append(')');
        int waiting = runner.nextStopNode();
        // While waiting with a verdict, the line shows the texts of all the bars. Otherwise it
        // shows the next stop, and, when the runner has a non-negative estimate, that estimate
        // rounded to whole seconds.
        if (runner.state() == RouteRunner.State.WAITING && verdict != null) {
            List<String> texts = new ArrayList<>();
            for (List<StopRules.Bar> group : verdict.bars()) {
                for (StopRules.Bar bar : group) texts.add(bar.now());
            }
            if (!texts.isEmpty()) b.append(", ").append(String.join(", ", texts));
        } else if (waiting >= 0) {
            b.append(", next ").append(runner.pathway().label(waiting));
            double eta = runner.eta();
            if (eta >= 0) b.append(" in ").append(RouteWords.seconds((int) Math.round(eta)));
        }
        return b.toString();
    }

    /** One line for the goggles: empty when there is nothing to say. */
    public String gogglesLine() {
        // When recording, armed or unassigned, there is no route to report on, so the line is the
        // status alone, and an empty status stays empty.
        if (recording != null || recordArmed || runner == null) {
            return statusLine().isEmpty() ? "" : "Route: " + statusLine();
        }
        String text = "Route: " + statusLine();
        // The learning note stays until the shared plant reports that it has learned.
        if (!plant.learned()) text += " (learning its speeds)";
        return text;
    }

    /** The thing worth saying: the runner's reason, the dock, the junction, or what it is doing. */
    public String saying() {
        if (runner == null) return "";
        // The runner's reason wins, except in HAZARD, where the dock, junction or doing text is
        // shown instead.
        if (!runner.reason().isEmpty() && runner.state() != RouteRunner.State.HAZARD) return runner.reason();
        if (!dock.status().isEmpty()) return dock.status();
        // The junction wait shows only on ticks where the junction, not the traffic, sets the gap.
        if (zoneBinds && !zoneWait.isEmpty()) return zoneWait;
        return RouteWords.doing(runner.mode(), runner.subject());
    }

    /**
     * The command this tick, turned into control outputs. Each call steps the filters once, so
     * it is called once a tick.
     */
    public DriveModel.Output output(DriveModel.Options tunables, double dt) {
        RouteRunner.Command c = command;
        // It counts as parked only at full brake level with zero throttle; tick uses the same test
        // for heldNow.
        boolean parked = c.brakeLevel() >= 1 && c.throttle() == 0;
        return routeDrive.step(tunables, c.throttle(), c.steer(), c.brakeLevel(), dt, parked);
    }

    /** Carries the filters along with what a driver is sending, so handing back does not jump. */
    public void takeOver(DriveModel.Output out) { routeDrive.follow(out); }

    /** The trace the Board plots. */
    public RouteTrace trace() { return trace; }

    /** The aux to pulse this tick, or -1 for none. */
    public int pulsedAux() { return host.present() && hornTicks > 0 ? hornAux : -1; }

    /** -1 left, +1 right, 0 none. A junction turn outranks the runner's own signal. */
    public int indicate() {
        if (!driving) return 0;
        return turnSignal != 0 ? turnSignal : command.indicate();
    }

    /** Whether it is slowing down, for the brake lights. */
    public boolean slowing() {
        return driving && runner != null && runner.slowing();
    }

    public void tick(ServerLevel level, long sim, HeldKeys held, Keymap keys) {
        // Registers with RouteHosts on every tick, so an entry that unloaded() or removed() forgot
        // is put back whenever ticking goes on.
        RouteHosts.register(host.consoleId(), this);
        if (hornTicks > 0) hornTicks--;
        // Record mode runs even without a runner, so a vehicle can record before it is ever
        // assigned.
        if (recording != null || recordArmed) {
            recordTick(level, sim);
        }
        // Without a runner nothing below runs, and drives() reports false.
        if (runner == null) {
            driving = false;
            return;
        }
        // The pathway is looked up fresh every tick, so deleting it from the store unassigns the
        // vehicle on its next tick.
        Pathway pathway = PathwayStore.get(level).get(pathwayId);
        if (pathway == null) {
            unassign(level, "its pathway was deleted");
            return;
        }
        // An edit bumps the version. The runner then gets the new pathway, and a snapshot still
        // waiting is restored against it at the current tick.
        if (pathway.version() != lastVersion) {
            runner.setPathway(pathway);
            lastVersion = pathway.version();
            if (pendingRestore != null) {
                runner.restore(pendingRestore, sim);
                pendingRestore = null;
            }
        }
        // After a return, the runner stays parked until ReturnStartup stops waiting on
        // host.returnReady(). Clearing travelLoad afterwards means the next save no longer marks
        // the load as a return.
        if (startup != null) {
            if (startup.waiting(host.returnReady())) {
                driving = false;
                command = RouteRunner.Command.PARK;
                return;
            }
            startup = null;
            travelLoad = false;
        }

        // A host that cannot follow pauses a driving runner with the host's own reason; a stopped
        // runner is left as it is.
        String cannot = host.cannotFollow();
        if (!cannot.isEmpty() && runner.state().drives()) {
            runner.pause(cannot);
        }
        // NO_BUDGET is retried by calling start on every tick that state persists.
        if (runner.state() == RouteRunner.State.NO_BUDGET) {
            runner.start(sim, host.calibrated());
        }

        // With no usable pose, for example a nose pointing straight up or down, the vehicle is
        // parked for this tick and nothing else runs.
        Pose pose = pose();
        if (pose == null) { driving = false; command = RouteRunner.Command.PARK; return; }
        measureYaw(pose);
        // Extents are measured again every 20 ticks. The MIN_VALUE test covers the first call,
        // where sim minus MIN_VALUE would overflow.
        if (sim - extentsTick >= 20 || extentsTick == Long.MIN_VALUE) measureExtents(level, sim);

        PathSpline spline = runner.spline();
        double measuredPlatformSpeed = host.measuredSpeed();
        // Swept every other tick while it drives.
        if (host.present() && runner.state().drives() && runner.placed() && sim % SWEEP_TICKS == 0) {
            // The sweep reaches the plant's braking distance at the current forward speed, plus 5
            // blocks; speed in reverse counts as zero.
            double grade = plant.brakeDistance(Math.max(0, measuredPlatformSpeed)) + 3 + 2;
            obstacle = RouteSensors.sweep(level, spline, runner.progress(), front, half, grade,
                host.ownBodies(), ownBounds);
        } else if (!host.present() || !runner.state().drives()) {
            obstacle = host.present() ? RouteSensors.Obstacle.NONE : host.unseenObstacle();
        }
        // The speed of the unit ahead is looked up only when room reports one; a negative ahead()
        // means there is none.
        TrafficGap.Room room = room(level, spline);
        double aheadSpeed = 0;
        if (room.ahead() >= 0) aheadSpeed = aheadSpeed(level);
        // A single-lane junction: one unit at a time.
        double zoneGap = zoneGap(level, spline, sim);
        // Example: a traffic gap of 30 and a junction mouth 12 ahead give a gap of 12 with
        // zoneBinds true. The speed ahead is then zeroed, so the runner stops at the mouth instead
        // of following a moving unit.
        zoneBinds = zoneGap < room.gap();
        double gap = Math.min(room.gap(), zoneGap);
        if (zoneBinds) aheadSpeed = 0; // it holds at the junction, not behind traffic

        // Cargo is read every tick while waiting, otherwise every 100 ticks or until first known.
        if (host.present() && (runner.state() == RouteRunner.State.WAITING || sim % 100 == 0
                || !cargoSnapshot.known())) {
            // Only a present vehicle reads its blocks. An absent one keeps the last snapshot.
            cargo.tick(level, host.cargoBlocks(), sim);
            // The snapshot is replaced only when a read actually happened on this tick.
            if (cargo.readAt() == sim) cargoSnapshot = cargo.snapshot(sim);
        }
        // stopGo starts false. Only a WAITING runner whose rules are met, or a waiting node with
        // no Stop, gets the go.
        boolean stopGo = false;
        // An absent vehicle reads the cargo the host froze; a null there falls back to
        // StopRules.EMPTY.
        StopRules.Cargo reads = host.present() ? cargo : host.frozenCargo();
        if (reads == null) reads = StopRules.EMPTY;
        if (runner.state() == RouteRunner.State.WAITING) {
            // A present vehicle feeds the cargo watch with the day time, the seated riders,
            // whether the stop's block is powered, and whether either dock reports docked, for the
            // rules that test them.
            PathNode stopNode = runner.pathway().node(runner.waitingAt());
            if (host.present()) cargo.readings(level.getDayTime(), seatedPlayers(level),
                stopNode != null && stopPowered(level, stopNode),
                dock.docked(level) || host.docked());
            // A missing node gives a null Stop and falls through to the go branch below.
            Stop stop = stopNode == null ? null : stopNode.stop();
            // Under a schedule stopGo stays false, and the schedule leaves through its own send
            // and resume steps. Its bars are shown as a verdict built with both flags false, or no
            // verdict when there are no bars.
            if (schedule != null) {
                // A schedule's own conditions are shown as the verdict's bars.
                verdict = scheduleStep != null && !scheduleStep.bars().isEmpty()
                    ? new StopRules.Verdict(false, false, scheduleStep.bars()) : null;
            } else if (stop != null) {
                // Rebuilt whenever the stop or the arrival changes.
                if (stopProgress == null || stopProgressNode != runner.waitingAt()
                        || stopProgress.arrived() != runner.waitingSince()
                        || !stopProgress.stop().equals(stop)) {
                    stopProgress = new StopRules.Progress(stop, runner.waitingSince());
                    stopProgressNode = runner.waitingAt();
                }
                // Ticked on every waiting tick with the cargo source, and its go decides stopGo.
                verdict = stopProgress.tick(sim, reads);
                stopGo = verdict.go();
            } else {
                // A waiting node without a Stop lets the runner leave at once.
                stopGo = true;
            }
            // Never leaves while the dock still holds it.
            if (host.present() && stopGo && dock.holding(level)) stopGo = false;
        } else verdict = null;
        // Both holds are sensed only while present: a physics staff holding the sub-level, and a
        // seated driver pressing any drive key.
        boolean staffHeld = host.present() && RouteReflect.staffHeld(level, host.serverSubLevel());
        boolean driverHeld = host.present() && host.seatedDriver() && driveKeysHeld(held, keys);

        // Steering lock at the measured speed. The sensors get it converted to curvature per unit
        // of stick.
        double lock = host.lockAt(measuredPlatformSpeed);
        DriveModel.Output out = host.appliedOutput();
        // Seeds the skid-steer gain until it has been measured.
        if (host.skidSteer() && plant.skidGain() <= 0) {
            // Example: K 1.2 and a half track of 1.5 give 2.4 / 3 = 0.8. The divisor is floored at
            // 0.5, so a very narrow track cannot blow the gain up.
            plant.seedSkid(2 * plant.k() / Math.max(0.5, 2 * host.halfTrack()));
        }
        // The host's wheel drive is passed only when STUCK or almost still, under 0.3; on every
        // other tick it is NaN.
        double wantWheel = runner.state() == RouteRunner.State.STUCK || Math.abs(measuredPlatformSpeed) < 0.3
            ? host.wheelDrive() : Double.NaN;

        double scoutWall = Double.POSITIVE_INFINITY;
        double scoutUnknown = Double.POSITIVE_INFINITY;
        String scoutName = "";
        // Scouting happens only while driving and placed. Otherwise the wall and unknown distances
        // stay infinite and the name stays empty.
        if (runner.state().drives() && runner.placed()) {
            double mv = Math.max(0, measuredPlatformSpeed);
            // Reach grows with speed: 8 b/s gives 32 + 8 + 16 = 56 blocks, while 4 b/s gives 28,
            // so the floor of 32 applies.
            double g = Math.max(32, mv * mv / 2 + mv + 16);
            PathSurvey survey = PathwaySurveyor.survey(level, pathway);
            // Starts at the nose. On an open path it is clamped to the end; on a loop it may run
            // past the length.
            double from = spline.closed() ? runner.progress() + front
                : Math.min(spline.length(), runner.progress() + front);
            PathSurvey.Wall wall = survey.firstWall(from, g, pathway.amphibious(), height, pathway);
            if (wall != null) { scoutWall = wall.ahead(); scoutName = wall.what(); }
            if (host.present()) {
                // The search for unsurveyed ground stops at the first wall, when there is one.
                scoutUnknown = survey.firstUnknown(from,
                    Math.min(g, Double.isFinite(scoutWall) ? scoutWall : g));
            }
            // The surveyor is asked to look ahead once every 20 ticks, and on every tick while
            // unsurveyed ground lies within reach.
            if (host.present() && (sim % 20 == 0 || Double.isFinite(scoutUnknown))) {
                PathwaySurveyor.ahead(level, pathway, runner.progress(), g + front);
            }
            // Handed to the runner only when it has changed, and at most every 40 ticks.
            long gen = PathwaySurveyor.changes(level, pathway);
            if (sim - terrainAt >= 40
                    && (gen != terrainChanges || survey.surveyedCount() != terrainSurveyed
                    || pathway.version() != terrainVersion)) {
                runner.terrain(survey.terrain());
                // All four values are taken together, so a later change in any of them triggers
                // the next hand-over.
                terrainAt = sim;
                terrainChanges = gen;
                terrainSurveyed = survey.surveyedCount();
                terrainVersion = pathway.version();
            }
        }

        // The schedule runs before the dock, so a send or pause it issues this tick is seen by
        // dock.tick and by the pending-send check below.
        tickSchedule(level, pathway, spline, sim);

        // The dock is told it may let go when a send is waiting or the stop rules say go.
        boolean go = pendingSend >= 0 || (verdict != null && verdict.go());
        if (host.present()) dock.tick(level, runner, pathway, spline, host, dockStop(pathway), go, sim);
        // A deferred send goes out once the dock releases the vehicle, or at once if the vehicle
        // is absent.
        if (pendingSend >= 0 && (!host.present() || !dock.holding(level))) {
            send(pendingSend);
            pendingSend = -1;
        }
        // Runs before the runner ticks, so a junction cap and turn signal set here already apply
        // to this tick's command.
        tickNetwork(level);

        // All sensing ends here. Obstacle, gap, stop, hold, scout and applied-output values reach
        // the runner only through this one record.
        RouteRunner.Sensors sensors = new RouteRunner.Sensors(sim, pose.x, pose.y, pose.z, pose.hx, pose.hz,
            measuredPlatformSpeed, host.kappaPerStick(lock), host.skidSteer(), obstacle.distance(), obstacle.player(),
            obstacle.what(), gap, aheadSpeed, stopGo, staffHeld, driverHeld, host.calibrated(),
            out.throttle(), out.braking(), out.steer(), yawRate, pitch, roll, out.brake(), wantWheel,
            obstacle.block(), scoutWall, scoutName, scoutUnknown);
        RouteRunner.State before = runner.state();
        // Entering calibration arms it on the host, but only while the host is not yet calibrated.
        if (before == RouteRunner.State.CALIBRATING && !host.calibrated()) host.armCalibration();
        // An absent vehicle runs the runner's unseen path with the same sensors.
        command = host.present() ? runner.tick(sensors) : runner.tickUnseen(sensors);
        driving = command.drive();
        // Wakes the body when it goes from held to moving.
        boolean heldNow = !driving || command.brakeLevel() >= 1 && command.throttle() == 0;
        if (host.present() && driving && !heldNow && (wasHeld || Math.abs(measuredPlatformSpeed) < 0.3)) host.wake();
        wasHeld = heldNow;
        // Runs after the runner tick, so a start made this tick is already placed and driving when
        // the scan checks it.
        startCheck(level, sim);
        // The horn is armed again only after the previous pulse ends. When the horn option is off,
        // hornAux is -1, so pulsedAux reports no aux.
        if (host.present() && command.horn() && hornTicks == 0) {
            hornTicks = HORN_TICKS;
            hornAux = options.hornWhenBlocked() ? hornAuxFor(runner.pathway()) : -1;
        }
        // Signals, chunk holds, events and the traffic report all run last, on the state this
        // tick's runner left behind.
        dockedSignal(level);
        holdChunks(level, sim, pose);
        events(level, sim);
        report(level, pose);
        // The Board is told only when the state differs from the one before the runner ticked.
        if (before != runner.state()) host.routeChanged();
    }

    /** Whether it was held still last tick. */
    private boolean wasHeld = true;

    /** On start, looks for a wall along the route ahead and pauses with the reason if it finds one. */
    private void startCheck(ServerLevel level, long sim) {
        // Consumed only once the runner is placed and driving, so a start that has not yet placed
        // the vehicle keeps the scan armed.
        if (!checkOnStart || runner == null || !runner.placed() || !runner.state().drives()) return;
        checkOnStart = false;
        Pathway pathway = runner.pathway();
        PathSpline spline = runner.spline();
        double from = spline.closed() ? runner.progress() + front
            : Math.min(spline.length(), runner.progress() + front);
        // Scans the whole length on a loop, or on an open path what remains past the nose.
        double span = spline.closed() ? spline.length() : Math.max(0, spline.length() - from);
        PathSurvey.Wall wall = PathwaySurveyor.survey(level, pathway)
            .firstWall(from, span, pathway.amphibious(), height, pathway);
        // With no wall found, the vehicle sets off and nothing is said.
        if (wall == null) return;
        String reason = wall.what() + ", " + RouteWords.distance(wall.ahead())
            + " ahead: fix it on the Board, then Start";
        // Pauses with the wall's name and its distance, and tells the assigner in gold.
        runner.pause(reason);
        tellOwner(level, host.vehicleName() + " will not set off on " + pathway.name() + ": " + reason, false);
        host.routeChanged();
    }

    private record Pose(double x, double y, double z, double hx, double hz) {}

    /** Where the reference point is in the world and which way the nose points flat, or null. */
    @Nullable
    private Pose pose() {
        // With no craft, the local reference point is used as the world position.
        Object craft = host.craft();
        Vector3d local = host.referenceLocal();
        Vector3d world = craft == null ? new Vector3d(local) : SableBridge.localToWorld(craft, local);
        if (world == null || !Double.isFinite(world.x)) return null;
        Vector3d nose = new Vector3d(host.noseLocal());
        Vector3d right = new Vector3d(host.rightLocal());
        // The body orientation rotates nose and right into the world; without one they are used as
        // given.
        Quaterniond orientation = craft == null ? null : SableBridge.bodyOrientation(craft);
        if (orientation != null) {
            orientation.transform(nose);
            orientation.transform(right);
        }
        double flat = Math.sqrt(nose.x * nose.x + nose.z * nose.z);
        if (flat < 1e-6) return null; // nose straight up or down: no heading
        // Pitch comes from nose.y over the nose length, and roll from minus right.y over the right
        // length. Each ratio is clamped to [-1, 1] before asin, and each length is floored at
        // 1e-9. For example, nose (0.7, 0.7, 0) gives asin(0.707), which is 45 degrees.
        pitch = Math.toDegrees(Math.asin(Math.max(-1, Math.min(1, nose.y / Math.max(1e-9, nose.length())))));
        roll = Math.toDegrees(Math.asin(Math.max(-1, Math.min(1, -right.y / Math.max(1e-9, right.length())))));
        // The heading is normalised on the flat: nose (3, 1, 4) has flat length 5, so the heading
        // is (0.6, 0.8).
        Pose pose = new Pose(world.x, world.y, world.z, nose.x / flat, nose.z / flat);
        lastPose = pose;
        return pose;
    }

    private void measureYaw(Pose pose) {
        double heading = PathSpline.heading(pose.hx, pose.hz);
        // The heading difference is wrapped before scaling, so crossing the angle seam does not
        // read as a full turn.
        yawRate = Double.isNaN(lastHeading) ? 0 : PathSpline.wrapAngle(heading - lastHeading) * 20;
        lastHeading = heading;
    }

    /** Front, rear, half width and height from the plot, and the bounds of its own bodies. */
    private void measureExtents(ServerLevel level, long sim) {
        extentsTick = sim;
        double[] stored = host.extents();
        // An absent vehicle uses the host's stored extents, which are at least four values: front,
        // rear, half width and height. Its own bounds are cleared because the sweep is not run
        // then.
        if (!host.present() && stored != null && stored.length >= 4) {
            front = stored[0];
            rear = stored[1];
            half = stored[2];
            height = stored[3];
            ownBounds = List.of();
            return;
        }
        Object craft = host.craft();
        // Six ints: min x, y, z, then max x, y, z, in blocks.
        int[] plot = RouteReflect.plotBounds(craft);
        Vector3d ref = host.referenceLocal();
        Vector3d nose = host.noseLocal();
        Vector3d right = host.rightLocal();
        if (plot != null) {
            double ahead = 0;
            double behind = 0;
            double side = 0;
            // Bits 0, 1 and 2 of corner choose min or max on x, y and z, and max gets +1 to reach
            // the block's far face. Each corner's offset from the reference point is projected
            // onto nose and right to find the reach ahead, behind and sideways.
            for (int corner = 0; corner < 8; corner++) {
                double dx = ((corner & 1) == 0 ? plot[0] : plot[3] + 1) - ref.x;
                double dy = ((corner & 2) == 0 ? plot[1] : plot[4] + 1) - ref.y;
                double dz = ((corner & 4) == 0 ? plot[2] : plot[5] + 1) - ref.z;
                double along = dx * nose.x + dy * nose.y + dz * nose.z;
                double across = dx * right.x + dy * right.y + dz * right.z;
                ahead = Math.max(ahead, along);
                behind = Math.max(behind, -along);
                side = Math.max(side, Math.abs(across));
            }
            // Clamped so front and rear are at least 0.5, half width is 0.75 to 4, and height is 1
            // to 8. For example, a plot from y 10 to 12 gives 12 + 1 − 10 = 3.
            front = Math.max(0.5, ahead);
            rear = Math.max(0.5, behind);
            half = Math.max(0.75, Math.min(4, side));
            height = Math.max(1, Math.min(8, plot[4] + 1 - plot[1]));
        }
        // The craft's own world box plus the box of every other own body, so the sweep ignores
        // them.
        List<double[]> bounds = new ArrayList<>();
        double[] own = RouteReflect.worldBounds(craft);
        if (own != null) bounds.add(own);
        // This pose() call also refreshes pitch, roll and lastPose.
        Pose pose = pose();
        for (UUID id : host.ownBodies()) {
            Object body = SableBridge.findSubLevelById(level, id);
            if (body == null || body == craft) continue;
            double[] box = RouteReflect.worldBounds(body);
            if (box == null) continue;
            bounds.add(box);
            // A coupled body behind lengthens the rear.
            if (pose != null) {
                // Only the four horizontal corners of a coupled body count. A corner 6 blocks
                // behind along the heading raises rear to 6 if it was smaller. These boxes are
                // world bounds, so no +1 is added.
                for (int corner = 0; corner < 4; corner++) {
                    double dx = ((corner & 1) == 0 ? box[0] : box[3]) - pose.x;
                    double dz = ((corner & 2) == 0 ? box[2] : box[5]) - pose.z;
                    rear = Math.max(rear, -(dx * pose.hx + dz * pose.hz));
                }
            }
        }
        ownBounds = bounds;
    }

    /** The room to the unit ahead, from units on this pathway and units of others standing on it. */
    private TrafficGap.Room room(ServerLevel level, PathSpline spline) {
        // An unassigned or unplaced runner always sees CLEAR.
        if (runner == null || !runner.placed()) return TrafficGap.Room.CLEAR;
        List<TrafficGap.Car> cars = new ArrayList<>();
        // This unit is always car 0. aheadTracks holds the others in the same order, shifted by
        // one.
        cars.add(new TrafficGap.Car(runner.progress(), front, rear, host.measuredSpeed()));
        aheadTracks.clear();
        for (RouteTrack track : PathwayTraffic.on(level, pathwayId)) {
            if (track.console().equals(host.consoleId())) continue;
            RouteRunner.State state = RouteRunner.State.byOrdinal(track.state());
            double at = track.s();
            // Same-pathway units that are driving are placed by their reported s. Stopped ones are
            // placed by projecting where they stand, and are skipped if they are more than 1.5
            // blocks off to the side.
            if (!state.drives()) {
                // A stopped unit is placed by where it stands.
                PathProjection.Result hit = PathProjection.global(spline, track.x(), track.y(), track.z(),
                    0, 0, 3, 3, 180);
                if (!hit.found() || Math.abs(hit.lateral()) > 1.5) continue;
                at = hit.s();
            }
            cars.add(new TrafficGap.Car(at, track.front(), track.rear(), track.speed()));
            aheadTracks.add(track);
        }
        // Units of other pathways count only within 96 blocks in x and z of this unit's spot on
        // its spline, and only if they project onto this spline within 1.5 blocks sideways.
        for (RouteTrack track : PathwayTraffic.all(level)) {
            if (track.pathway().equals(pathwayId) || track.console().equals(host.consoleId())) continue;
            boolean drives = RouteRunner.State.byOrdinal(track.state()).drives();
            if (Math.abs(track.x() - spline.x(runner.progress())) > 96
                    || Math.abs(track.z() - spline.z(runner.progress())) > 96) continue;
            // Heading becomes a direction as sin for x and minus cos for z. A stopped unit passes
            // no direction and gets the wider projection window.
            double dx = drives ? Math.sin(track.heading()) : 0;
            double dz = drives ? -Math.cos(track.heading()) : 0;
            PathProjection.Result hit = PathProjection.global(spline, track.x(), track.y(), track.z(),
                dx, dz, 1.5, 3, drives ? 60 : 180);
            if (!hit.found() || Math.abs(hit.lateral()) > 1.5) continue;
            cars.add(new TrafficGap.Car(hit.s(), track.front(), track.rear(), track.speed()));
            aheadTracks.add(track);
        }
        // With only itself on the list, there is nothing ahead.
        if (cars.size() < 2) return TrafficGap.Room.CLEAR;
        TrafficGap.Room room = TrafficGap.roomOf(spline, cars.toArray(new TrafficGap.Car[0]), 0);
        // Room.ahead is an index into cars, so minus one maps it into aheadTracks. With nobody
        // ahead the index is negative, and aheadSpeed returns 0.
        aheadIndex = room.ahead() - 1; // car 0 is this one
        return room;
    }

    /**
     * Rebuilt on each room() call alongside cars; aheadIndex points into it.
     */
    private final List<RouteTrack> aheadTracks = new ArrayList<>();
    private int aheadIndex = -1;
    /**
     * Set on the first present holdChunks call, so the forceLoad call with false runs only once
     * per instance.
     */
    private boolean legacyReleased;

    private double aheadSpeed(ServerLevel level) {
        // Zero when room found nobody ahead, or when the index falls outside this tick's list.
        return aheadIndex >= 0 && aheadIndex < aheadTracks.size() ? aheadTracks.get(aheadIndex).speed() : 0;
    }

    private static boolean driveKeysHeld(HeldKeys held, Keymap keys) {
        // Any throttle or steer axis away from zero, or the brake key, counts as a driver at the
        // controls. Null or empty keys never count.
        if (held == null || held.isEmpty()) return false;
        if (keys.axis(Control.THROTTLE, held) != 0) return true;
        if (keys.axis(Control.STEER, held) != 0) return true;
        return keys.held(Control.BRAKE, held);
    }

    /** The first horn aux set on any stop of the pathway. */
    private int hornAuxFor(Pathway pathway) {
        // The first match in node order wins; -1 when no stop sets a horn aux.
        for (PathNode node : pathway.nodes()) {
            if (node.isStop() && node.stop().hornAux() >= 0) return node.stop().hornAux();
        }
        return -1;
    }

    /** How many ticks a horn pulse lasts: half a second. */
    static final int HORN_TICKS = 10;

    /** Links the dock at the stop it waits at, and pulses the horn once on departure. */
    private void dockedSignal(ServerLevel level) {
        // While absent, the flag mirrors whether the runner is DEPARTING, so a vehicle that comes
        // back in the middle of a departure does not sound the horn.
        if (!host.present()) {
            indicatedDeparture = runner != null && runner.state() == RouteRunner.State.DEPARTING;
            return;
        }
        // While waiting at a stop that docks, the link is set at the node's block, half a block
        // up, with the stop's two dock ends. Any other wait clears the link.
        if (runner != null && runner.state() == RouteRunner.State.WAITING) {
            PathNode node = runner.pathway().node(runner.waitingAt());
            if (node != null && node.stop() != null && node.stop().docks()) {
                stopLinks.set(level, BlockPos.containing(node.x(), node.y() + 0.5, node.z()),
                    node.stop().dockFirst(), node.stop().dockSecond());
                return;
            }
            stopLinks.clear(level);
            return;
        }
        // A horn pulse only on the first DEPARTING tick a present vehicle sees.
        if (runner != null && runner.state() == RouteRunner.State.DEPARTING && !indicatedDeparture) {
            departurePulse();
        }
        // Leaving DEPARTING arms the pulse again for the next departure.
        if (runner != null && runner.state() != RouteRunner.State.DEPARTING) {
            indicatedDeparture = false;
        }
        // Outside WAITING there is never a dock link.
        stopLinks.clear(level);
    }

    /** Sounds the horn of the stop it is leaving, if it is within four blocks of one that has one. */
    private void departurePulse() {
        // Marked first, so a departure with no horn stop nearby still tries only once.
        indicatedDeparture = true;
        if (runner == null) return;
        for (PathNode node : runner.pathway().nodes()) {
            if (node.isStop() && node.stop().hornAux() >= 0) {
                double nodeS = runner.spline().nodeS(runner.pathway().indexOf(node.id()));
                // Only a stop within 4 blocks of the current progress, by signed distance along
                // the spline, sounds. The first such stop in node order wins.
                if (Math.abs(runner.spline().signedDelta(nodeS, runner.progress())) < 4) {
                    hornAux = node.stop().hornAux();
                    hornTicks = HORN_TICKS;
                    return;
                }
            }
        }
    }

    /** A present vehicle keeps no chunk holds; it reports itself for when it goes unseen. */
    private void holdChunks(ServerLevel level, long sim, Pose pose) {
        // An absent vehicle neither releases holds nor reports here.
        if (!host.present()) return;
        // A present vehicle drops every hold it has: the force-load flag, the route's chunk
        // tickets, and the store's running mark.
        if (sableHeld || RouteChunkTickets.holding(host.consoleId())
                || PathwayStore.get(level).isRunning(host.consoleId())) {
            releaseHolds(level);
        }
        // Reported every present tick, so an unload finds a fresh report.
        reportUnseen(level, sim, pose);
        // Only once per instance, and only while present.
        if (!legacyReleased) {
            legacyReleased = true;
            RouteReflect.forceLoad(level, host.serverSubLevel(), host.consoleId(), false);
        }
    }

    /** What the unseen simulation needs to carry the vehicle on if it unloads. */
    private void reportUnseen(ServerLevel level, long sim, Pose pose) {
        UUID craftId = host.craftId();
        // Needs a runner, a pathway, a craft id and placement; without any of them nothing is
        // reported.
        if (runner == null || pathwayId == null || craftId == null || !runner.placed()) return;
        // The ground height is refreshed every 20 ticks, or on every tick until one is found. rise
        // is the reference point's height above it.
        if (sim % 20 == 0 || !Double.isFinite(rise)) {
            double groundTop = UnseenRoutes.groundTop(level, pose.x, pose.y + 1, pose.z);
            if (Double.isFinite(groundTop)) rise = pose.y - groundTop;
        }
        PathSpline spline = runner.spline();
        Vector3d ref = host.referenceLocal();
        Vector3d nose = host.noseLocal();
        // Body origins are refreshed every 20 ticks, or while the list is empty. The craft itself
        // comes from the host instead of being looked up.
        if (sim % 20 == 0 || bodyPositions.isEmpty()) {
            List<double[]> positions = new ArrayList<>();
            for (UUID id : host.ownBodies()) {
                Object body = id.equals(craftId) ? host.craft() : SableBridge.findSubLevelById(level, id);
                Vector3d origin = body == null ? null : SableBridge.originWorld(body);
                if (origin != null) positions.add(new double[]{origin.x, origin.y, origin.z});
            }
            bodyPositions = positions;
        }
        // Besides pose and progress, the report carries the reference point's height above the
        // spline at its progress, the vehicle's extents, the driver snapshot and the last cargo
        // snapshot.
        UnseenRoutes.report(level, new UnseenRoutes.Report(host.consoleId(), craftId, pathwayId,
            host.vehicleName(), assignedBy, host.ownBodies(), runner.state().ordinal(), runner.progress(),
            runner.plannedSpeed(), host.measuredSpeed(), new double[]{ref.x, ref.y, ref.z},
            new double[]{nose.x, nose.y, nose.z}, pose.x, pose.y, pose.z, rise,
            pose.y - spline.y(runner.progress()), front, rear, half, bodyPositions, driverSnapshot(),
            cargoSnapshot));
    }

    private CompoundTag driverSnapshot() {
        CompoundTag tag = new CompoundTag();
        // Steering values are taken at speed zero: curvature per stick and lock. Skid flag, half
        // track, max rpm and the measured height follow.
        tag.putDouble("Kappa", host.kappaPerStick(host.lockAt(0)));
        tag.putDouble("Lock", host.lockAt(0));
        tag.putBoolean("Skid", host.skidSteer());
        tag.putDouble("HalfTrack", host.halfTrack());
        tag.putInt("MaxRpm", host.maxRpm());
        tag.putDouble("Height", height);
        return tag;
    }

    /** Height of the reference point above the ground. */
    private double rise = Double.NaN;
    /**
     * World origins of the vehicle's own bodies, refreshed by reportUnseen.
     */
    private List<double[]> bodyPositions = List.of();
    /**
     * rotate keeps at most 12 automatic traces per vehicle, and autoKeep lets one through at most
     * every 1200 ticks.
     */
    static final int AUTO_KEEP_MAX = 12;
    static final int AUTO_KEEP_TICKS = 1200;
    /**
     * load sets this when a pathway id was saved. resume consumes it, and awaitingVehicle reports
     * true in the meantime.
     */
    private boolean pendingLoad;
    /**
     * Stop progress NBT, held until resume can match it to its stop. save writes a copy back if
     * that has not happened yet.
     */
    private CompoundTag pendingStopProgress;

    /** Logs the runner's events, tells the owner of the serious ones and keeps a trace of some. */
    private void events(ServerLevel level, long sim) {
        if (runner == null) return;
        Pathway pathway = runner.pathway();
        String who = host.vehicleName();
        // drainEvents empties the runner's queue, so each event is handled once.
        for (RouteRunner.Event event : runner.drainEvents()) {
            // A label suffix is added only when the event names a node.
            String at = event.nodeId() >= 0 ? " at " + pathway.label(event.nodeId()) : "";
            String line = switch (event.kind()) {
                case JOINED -> who + " joined " + pathway.name() + at;
                // An ARRIVED event with no text and a miss of 0.005 or more gets the distance: 0.3
                // reads "(0.30 b past the line)", and −0.3 reads "(0.30 b short of the line)".
                case ARRIVED -> who + " arrived" + at + (event.what().isEmpty() && Math.abs(event.value()) >= 0.005
                    ? String.format(Locale.ROOT, " (%.2f b %s the line)", Math.abs(event.value()),
                        event.value() > 0 ? "past" : "short of") : "");
                // The wait is computed from waitingSince in ticks, divided by 20 and floored at
                // zero.
                case DEPARTED -> who + " waited "
                    + RouteWords.seconds((int) Math.max(0, (sim - runner.waitingSince()) / 20)) + at
                    + (event.what().isEmpty() ? "" : " (" + event.what() + ")");
                case LAP -> who + " lapped " + pathway.name() + " in "
                    + RouteWords.seconds((int) Math.round(event.value()));
                case BLOCKED -> who + " blocked by " + event.what() + at;
                case CLEARED -> who + " clear after " + RouteWords.seconds((int) Math.round(event.value())) + at;
                case STUCK -> who + " stuck" + at;
                case UNSTUCK -> who + " moving again" + at;
                case LOST -> who + " lost" + at + (event.what().isEmpty() ? "" : ": " + event.what());
                case REJOINED -> who + " rejoined" + at;
                case FINISHED -> who + " finished " + pathway.name() + at;
                case MANUAL -> who + ": a driver took the wheel";
                case PAUSED -> who + " paused" + (event.what().isEmpty() ? "" : ": " + event.what());
                case RESUMED -> who + " set off on " + pathway.name();
                case MISSED_STOP -> who + " missed the stop" + at;
                case CANNOT_JOIN -> who + " cannot join " + pathway.name() + ": " + event.what();
                case STAFF -> who + " held by a physics staff" + at;
                case HAZARD -> who + " stopped short" + at + (event.what().isEmpty() ? "" : " of " + event.what());
                case TRY -> who + " trying something else to get free (" + (int) event.value() + ")" + at;
            };
            // Each line goes to the pathway's event log and to the trace's notes.
            RouteEvents.add(level, pathway.id(), line);
            trace.note(sim, line);
            // The owner hears STUCK, LOST, FINISHED, CANNOT_JOIN and HAZARD: FINISHED in green,
            // the rest in gold.
            switch (event.kind()) {
                case STUCK, LOST, FINISHED, CANNOT_JOIN, HAZARD ->
                    tellOwner(level, line, event.kind() == RouteRunner.Event.Kind.FINISHED);
                default -> { }
            }
            // Problem events keep a trace on their own, named by the lower-cased kind, such as
            // "auto_stuck"; autoKeep limits how often that happens.
            switch (event.kind()) {
                case STUCK, LOST, MISSED_STOP, HAZARD ->
                    autoKeep(level, sim, event.kind().name().toLowerCase(Locale.ROOT));
                default -> { }
            }
        }
    }

    /** Records this tick's trace row once the drive has run, and keeps a trace after a jolt. */
    public void afterDrive(ServerLevel level, long sim, DriveModel.Output output, double speed, double wheelWant,
            double wheelSent) {
        // One row per tick, opened and closed here, with the runner's own channels written first.
        if (runner == null) return;
        trace.begin(sim);
        runner.traceInto(trace);
        Pose pose = lastPose;
        if (pose != null) {
            trace.put(RouteTrace.Ch.X, pose.x);
            trace.put(RouteTrace.Ch.Z, pose.z);
        }
        trace.put(RouteTrace.Ch.SPEED, speed);
        // Speed change times 20, so per second at twenty ticks a second.
        double accel = Double.isNaN(lastTraceSpeed) ? 0 : (speed - lastTraceSpeed) * 20;
        trace.put(RouteTrace.Ch.ACCEL, accel);
        lastTraceSpeed = speed;
        // The output channels are written only while driving; otherwise they are left unset in the
        // row.
        if (driving && output != null) {
            trace.put(RouteTrace.Ch.OUT_THROTTLE, output.throttle());
            trace.put(RouteTrace.Ch.OUT_BRAKE, output.brake());
            trace.put(RouteTrace.Ch.OUT_STEER, output.steer());
        }
        trace.put(RouteTrace.Ch.WHEEL_WANT, wheelWant);
        trace.put(RouteTrace.Ch.WHEEL_SENT, wheelSent);
        trace.end();
        RouteRunner.State state = runner.state();
        // Only moving states count. An acceleration of 22 or more either way adds a note and an
        // automatic keep; 33 is noted as "jolt 3.0 g".
        boolean moving = state == RouteRunner.State.RUNNING || state == RouteRunner.State.APPROACHING
            || state == RouteRunner.State.DEPARTING || state == RouteRunner.State.JOINING;
        if (moving && Math.abs(accel) >= 22) {
            trace.note(sim, String.format(Locale.ROOT, "jolt %.1f g at %.1f b/s", Math.abs(accel) / 11, speed));
            autoKeep(level, sim, "jolt");
        }
    }

    /** Keeps a trace on its own, at most once per {@link #AUTO_KEEP_TICKS}. */
    private void autoKeep(ServerLevel level, long sim, String why) {
        // MIN_VALUE is tested first, because sim minus MIN_VALUE would overflow. Example: after a
        // keep at tick 5000, the next automatic keep can come at 6200 or later.
        if (lastAutoKeep != Long.MIN_VALUE && sim - lastAutoKeep < AUTO_KEEP_TICKS) return;
        lastAutoKeep = sim;
        keepTrace(level, sim, "auto_" + why, null);
    }

    /** Writes the trace and a CSV of it under the world folder. Returns the file name, or empty. */
    public String keepTrace(ServerLevel level, long sim, String why, @Nullable ServerPlayer player) {
        // An empty trace writes nothing and returns an empty name.
        if (trace.size() == 0) return "";
        try {
            // The folder create_stats/route_traces under the world root is created if it is
            // missing.
            Path dir = level.getServer().getWorldPath(LevelResource.ROOT).resolve("create_stats")
                .resolve("route_traces");
            Files.createDirectories(dir);
            // Each run of other characters becomes one underscore, so "Red Cart #2" becomes
            // "Red_Cart_2". A name that ends up empty becomes "vehicle".
            String vehicle = host.vehicleName().replaceAll("[^A-Za-z0-9_-]+", "_");
            if (vehicle.isEmpty()) vehicle = "vehicle";
            // For example "Red_Cart_2_48000_auto_stuck"; the .trace and the .csv share this base.
            String base = vehicle + "_" + sim + "_" + why.replaceAll("[^A-Za-z0-9_-]+", "_");
            Files.write(dir.resolve(base + ".trace"), trace.save());
            // The CSV opens with three comment lines: the status, the trace measures and the plant
            // constants.
            String csv = "# " + statusLine() + "\n# " + trace.measures() + "\n# plant K " + plant.k() + " tau "
                + plant.tau() + " tauBrake " + plant.tauBrake() + "\n" + trace.csv();
            Files.writeString(dir.resolve(base + ".csv"), csv);
            // Only automatic keeps trigger rotation, and rotate counts only files with "_auto_" in
            // the name, so traces kept on request are never deleted by it.
            if (why.startsWith("auto_")) rotate(dir, vehicle + "_");
            String file = base + ".trace";
            if (player != null) {
                player.displayClientMessage(Component.translatable("create_stats.surveyor.trace_kept", file)
                    .withStyle(ChatFormatting.GREEN), false);
            }
            return file;
        } catch (IOException | RuntimeException e) {
            if (player != null) {
                player.displayClientMessage(Component.translatable("create_stats.surveyor.trace_failed")
                    .withStyle(ChatFormatting.GOLD), false);
            }
            return "";
        }
    }

    /** Deletes the oldest automatic traces of this vehicle beyond {@link #AUTO_KEEP_MAX}. */
    private static void rotate(Path dir, String prefix) throws IOException {
        // Collects this vehicle's automatic .trace files by name prefix.
        List<Path> kept = new ArrayList<>();
        try (Stream<Path> files = Files.list(dir)) {
            files.filter(file -> {
                String name = file.getFileName().toString();
                return name.startsWith(prefix) && name.substring(prefix.length()).matches("-?\\d+_auto_.*\\.trace");
            }).forEach(kept::add);
        }
        // With 12 or fewer files, nothing is deleted.
        if (kept.size() <= AUTO_KEEP_MAX) return;
        // Oldest first by modified time. A time that cannot be read counts as 0 and sorts first.
        kept.sort(Comparator.comparingLong((Path file) -> {
            try {
                return Files.getLastModifiedTime(file).toMillis();
            } catch (IOException e) {
                return 0L;
            }
        }));
        // Deletes the surplus, oldest first, each with the .csv that shares its base: with 15
        // files, the three oldest go.
        for (int i = 0; i < kept.size() - AUTO_KEEP_MAX; i++) {
            Path old = kept.get(i);
            Files.deleteIfExists(old);
            String name = old.getFileName().toString();
            Files.deleteIfExists(old.resolveSibling(name.substring(0, name.length() - ".trace".length()) + ".csv"));
        }
    }

    private void tellOwner(ServerLevel level, String text, boolean good) {
        // Only the assigner, and only while online. The message goes to chat, not the action bar.
        if (assignedBy == null) return;
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(assignedBy);
        if (player != null) {
            player.displayClientMessage(Component.literal(text)
                .withStyle(good ? ChatFormatting.GREEN : ChatFormatting.GOLD), false);
        }
    }

    /** Publishes this unit to the traffic registry. */
    private void report(ServerLevel level, Pose pose) {
        if (this.runner == null) return;
        // A local copy shadows the field for the rest of the method.
        RouteRunner runner = this.runner;
        float waitFraction = -1;
        String waitText = "";
        // The same best-group fraction as in view: each group's least-met bar, then the best
        // group.
        if (runner.state() == RouteRunner.State.WAITING && verdict != null) {
            double best = 0;
            List<String> texts = new ArrayList<>();
            for (List<StopRules.Bar> group : verdict.bars()) {
                double worst = 1;
                for (StopRules.Bar bar : group) {
                    worst = Math.min(worst, bar.fraction());
                    texts.add(bar.now());
                }
                best = Math.max(best, worst);
            }
            waitFraction = (float) best;
            waitText = String.join(", ", texts);
        }
        // The published steering radius is 1 over the curvature at standstill lock, or 0 when the
        // curvature is under 1e-6. The name is cut to 48 characters, and the reason and wait text
        // to 96. An absent vehicle's reason is prefixed with "Travelling unseen".
        double kappa = host.kappaPerStick(host.lockAt(0));
        PathwayTraffic.report(level, new RouteTrack(host.consoleId(), pathwayId, cut(host.vehicleName(), 48),
            runner.state().ordinal(),
            cut(host.present() ? runner.reason()
                : "Travelling unseen" + (runner.reason().isEmpty() ? "" : ": " + runner.reason()), 96),
            pose.x, pose.y, pose.z, (float) PathSpline.heading(pose.hx, pose.hz), (float) host.measuredSpeed(),
            (float) runner.progress(), runner.nextStopNode(), (float) runner.eta(), waitFraction, cut(waitText, 96),
            runner.laps(), (float) runner.lastLapSeconds(), (float) front, (float) rear, host.consolePos().asLong(),
            cargo.totalItems(), assignedBy == null ? new UUID(0, 0) : assignedBy,
            kappa > 1e-6 ? (float) (1 / kappa) : 0f, (float) half));
    }

    private static String cut(String text, int max) {
        // Null gives an empty string; longer text keeps only its first max characters.
        return text == null ? "" : text.length() > max ? text.substring(0, max) : text;
    }

    private void tickNetwork(ServerLevel level) {
        // Reset every tick, so the signal lasts only while a turn is close.
        turnSignal = 0;
        if (runner == null) return;
        // With no network route, or on the last leg, there is no junction cap.
        if (netRoute == null) { runner.capAt(Double.NaN, 0); return; }
        List<PathNetwork.Leg> legs = netRoute.legs();
        // The last leg has no transfer, so no cap applies.
        if (netLeg >= legs.size() - 1) { runner.capAt(Double.NaN, 0); return; }
        // If the runner is on a pathway other than the current leg's, the network route is
        // dropped.
        if (!legs.get(netLeg).pathway().equals(pathwayId)) { netRoute = null; runner.capAt(Double.NaN, 0); return; }
        // Transfer i leads from leg i to leg i + 1.
        PathNetwork.Transfer transfer = netRoute.transfers().get(netLeg);
        PathSpline spline = runner.spline();
        double ahead;
        // On a loop, a forward distance within three blocks of a full lap is taken as a junction
        // just passed and made negative. For example, length 200, progress 101 and fromS 100 give
        // 199, which becomes −1, so the window below still catches it.
        if (spline.closed()) {
            ahead = spline.ahead(runner.progress(), transfer.fromS());
            if (ahead > spline.length() - 3) ahead -= spline.length();
        } else ahead = transfer.fromS() - runner.progress();
        // Slows for the turn at the junction.
        runner.capAt(transfer.fromS(), junctionSpeed(transfer.turn()));

        // Speed in reverse counts as zero for the signal and the lead-in.
        double forward = Math.max(0, host.measuredSpeed());
        // Signals only a turn of more than ten degrees, once it is close.
        if (Math.abs(transfer.turn()) > 10 && ahead < Math.max(8, forward * 3 + 4)) {
            // A positive turn signals right. At 5 b/s the signal comes on within max(8, 19) = 19
            // blocks, and a turn of 10 degrees or less never signals.
            turnSignal = transfer.turn() > 0 ? 1 : -1;
        }
        // The tightest radius it can steer sets how early it has to cross over.
        double difference = host.kappaPerStick(host.lockAt(0));
        // Example: a curvature of 0.1 gives a radius of 10. A curvature near zero uses 6.
        double radius = difference > 1e-6 ? 1 / difference : 6.0;
        // The lead-in for 1.1 times that radius, plus a quarter second of travel. A lead-in of 5
        // at 8 b/s gives 7.
        double needed = transfer.leadIn(radius * 1.1) + forward * 0.25;
        // Hands over only when the junction is no more than max(0.3, needed) ahead and less than 3
        // blocks behind.
        if (ahead > Math.max(0.3, needed) || ahead <= -3) return;

        Pathway next = PathwayStore.get(level).get(transfer.to());
        // If the next pathway is missing, the network route is dropped and the vehicle stays on
        // the current one.
        if (next == null) { netRoute = null; return; }
        // Switched so that tick's store lookup follows the new pathway. lastVersion is set so tick
        // does not call setPathway on the runner just handed over.
        pathwayId = next.id();
        runner.handOver(next);
        lastVersion = next.version();
        terrainVersion = -1; // a new line's terrain has to be read from the new line
        netLeg++;
        runner.capAt(Double.NaN, 0);
        RouteEvents.add(level, next.id(), host.vehicleName() + " took the junction onto " + next.name());
        // On the final leg the runner is sent to the station node; earlier legs get no stop target
        // here.
        if (netLeg == legs.size() - 1) runner.sendTo(netRoute.stationNode());
    }

    /** The speed for a junction turn, from the lateral comfort of the pathway. */
    private double junctionSpeed(double turn) {
        double radians = Math.toRadians(Math.abs(turn));
        // Turns under 0.05 radians, about 2.9 degrees, get a flat 40.
        if (radians < 0.05) return 40;
        // Speed is the square root of the lateral comfort times 4 over the turn in radians. A 90
        // degree turn gives 4 / 1.571 = 2.55, so a lateral value of 2 gives about 2.26.
        return Math.sqrt(options.comfort(runner.pathway()).lateral * (4 / radians));
    }

    // ---- multi-unit traffic (single-lane junction, one unit at a time) ------------------------

    /**
     * The gap a single-lane junction imposes for this tick. It reserves each junction it is over
     * or about to reach; when another unit holds one ahead, the gap ends short of its mouth.
     */
    private double zoneGap(ServerLevel level, PathSpline spline, long sim) {
        // Cleared every tick, and set only while waiting at a junction's mouth.
        zoneWait = "";
        List<PathNetwork.Zone> stillHeld = new ArrayList<>();
        double gap = Double.POSITIVE_INFINITY;
        // Only while placed and driving. Otherwise nothing is reserved, and every zone held before
        // is released below.
        if (runner != null && runner.placed() && runner.state().drives()) {
            PathNetwork network = PathwayNetworks.of(level);
            double at = runner.progress();
            double mv = Math.max(0, host.measuredSpeed());
            // Example: 6 b/s gives 18 + 12 + 8 + 3 = 41 blocks.
            double reach = mv * mv / 2 + mv * 2 + 8 + 3; // how far ahead a junction is reserved
            for (PathNetwork.Zone zone : network.zones()) {
                if (zone.at().size() < 2) continue; // a junction needs two lines
                // A null span means the zone does not lie on this pathway.
                double[] span = zone.on(pathwayId, spline);
                if (span == null) continue;
                // Signed distances from the current progress to the span's entry and exit:
                // signedDelta on a loop, plain subtraction on an open path.
                double in = spline.closed() ? spline.signedDelta(at, span[0]) : span[0] - at;
                double out = spline.closed() ? spline.signedDelta(at, span[1]) : span[1] - at;
                boolean inside = in <= 0 && out + rear >= 0; // over it
                boolean within = in > 0 && in < reach;       // ahead and near
                // Example: progress 50, span 45 to 52 and rear 4 give in −5 and out 2, so it is
                // inside. At 57, out is −5 and −5 + 4 is below zero, so the rear has cleared the
                // span and it is neither inside nor within.
                if (!inside && !within) continue;
                // Null means this unit holds the zone; otherwise it gets the holder's name.
                String other = PathwayNetworks.reserve(level, zone, host.consoleId(), host.vehicleName(), sim);
                if (other == null) { stillHeld.add(zone); continue; }
                // Inside a zone held by another unit it keeps going. Ahead of one, it stops half a
                // block before the entry, and the nearest such zone wins.
                if (!inside && in - 0.5 < gap) {
                    gap = in - 0.5; // stop at the mouth
                    zoneWait = "waiting for " + other + " to clear the junction";
                }
            }
        }
        // Releases the reservations it no longer needs.
        for (PathNetwork.Zone zone : heldZones) {
            boolean keep = false;
            // Zones are matched by x and z within half a block, not by identity.
            for (PathNetwork.Zone now : stillHeld) keep |= Math.abs(now.x() - zone.x()) < 0.5 && Math.abs(now.z() - zone.z()) < 0.5;
            // A zone held last tick but not granted this tick is given up.
            if (!keep) PathwayNetworks.release(level, zone, host.consoleId());
        }
        // heldZones becomes exactly this tick's granted list.
        heldZones.clear();
        heldZones.addAll(stillHeld);
        return gap;
    }

    /** The junctions this unit holds between ticks, to release once it leaves them. */
    private final List<PathNetwork.Zone> heldZones = new ArrayList<>();

    /** The stop whose conditions wait for a dock, or -1 for none. */
    private int dockStop(Pathway pathway) {
        if (runner == null) return -1;
        // The stop it waits at, or else the next stop.
        int node = runner.state() == RouteRunner.State.WAITING ? runner.waitingAt() : runner.nextStopNode();
        if (node < 0) return -1;
        // Under a schedule, only the stop the schedule is heading for.
        if (schedule != null) {
            List<RouteSchedule.Entry> all = schedule.schedule().entries();
            int target = schedule.target();
            // The node matches either the schedule's target directly, or, for a network key
            // target, the station node at the end of the route when that route ends on this
            // pathway.
            boolean ours = target == node
                || (netRoute != null && target == netKey && netRoute.station().equals(pathwayId)
                    && netRoute.stationNode() == node);
            if (!ours || all.isEmpty()) return -1;
            // The entry is clamped to the last one, the same way as in scheduleLine.
            boolean waits = DockApproach.waitsForDock(all.get(Math.min(schedule.entry(), all.size() - 1)).conditions());
            return waits ? node : -1;
        }
        PathNode stop = pathway.node(node);
        // Without a schedule, the stop's own rules decide.
        return stop != null && stop.stop() != null && DockApproach.waitsForDock(stop.stop().rules()) ? node : -1;
    }

    public String dockStatus() { return dock.status(); }

    /** Players riding something within the vehicle's plots. */
    private int seatedPlayers(ServerLevel level) {
        // The craft's plot plus the plot of every other own body.
        List<int[]> plots = new ArrayList<>();
        int[] root = RouteReflect.plotBounds(host.craft());
        if (root != null) plots.add(root);
        for (UUID id : host.ownBodies()) {
            var body = SableBridge.findSubLevelById(level, id);
            int[] plot = body == null ? null : RouteReflect.plotBounds(body);
            if (plot != null && body != host.craft()) plots.add(plot);
        }
        int aboard = 0;
        // Each riding player is counted once, by the position of the entity they ride.
        for (ServerPlayer player : level.players()) {
            Entity vehicle = player.getVehicle();
            if (vehicle == null) continue;
            double x = vehicle.getX(), y = vehicle.getY(), z = vehicle.getZ();
            for (int[] b : plots) {
                // One block of margin around the plot.
                if (x >= b[0] - 1 && x <= b[3] + 2
                    && y >= b[1] - 1 && y <= b[4] + 2
                    && z >= b[2] - 1 && z <= b[5] + 2) { aboard++; break; }
            }
        }
        return aboard;
    }

    /** Whether the block at the stop's node is powered. */
    private static boolean stopPowered(ServerLevel level, PathNode node) {
        // y is raised by 0.01 before flooring, so a node a hair below a whole block height reads
        // the block above it.
        return RouteSensors.stopPowered(level, BlockPos.containing(
            node.x(), node.y() + 0.01, node.z()));
    }

    public void setOptions(RouteRunner.Options options) {
        // A null falls back to DEFAULT, and a live runner gets the new options at once.
        this.options = options == null ? RouteRunner.Options.DEFAULT : options;
        if (runner != null) runner.setOptions(this.options);
        host.routeChanged();
    }

    // ---- assignment and the drive -------------------------------------------------------------

    public void assign(ServerLevel level, Pathway pathway, @Nullable ServerPlayer by) {
        // Reassigning first releases the chunk holds of the old assignment.
        if (runner != null) releaseHolds(level);
        pathwayId = pathway.id();
        // The previous assigner is kept when no player is given.
        assignedBy = by == null ? assignedBy : by.getUUID();
        // A fresh runner sharing the plant, so progress on the old pathway does not carry over.
        runner = new RouteRunner(pathway, plant);
        runner.setOptions(options);
        runner.scheduled(schedule != null);
        // A schedule pause from the old assignment does not carry over.
        scheduleHeld = false;
        lastVersion = pathway.version();
        recordArmed = false;
        String blocked = host.cannotFollow();
        long now = level.getGameTime();
        // Clocked before it starts or pauses, so either one is stamped with the current game time.
        runner.clock(now);
        // A host that cannot follow wins over startOnAssign, and the wall scan is armed only when
        // the runner was started.
        if (!blocked.isEmpty()) {
            runner.pause(blocked);
        } else if (options.startOnAssign()) {
            runner.start(now, host.calibrated());
            checkOnStart = true;
        } else {
            runner.pause("waiting for Start");
        }
        // An articulated vehicle gets a warning in the pathway's event log.
        if (host.jointSteered()) {
            RouteEvents.add(level, pathway.id(), host.vehicleName() + " is articulated: routes are"
                + " not yet driven on joint steering, watch it closely");
        }
        RouteEvents.add(level, pathway.id(), host.vehicleName() + " assigned to " + pathway.name());
        host.routeChanged();
    }

    public void unassign(ServerLevel level, String reason) {
        // Kept so the event can be logged after the id has been cleared.
        UUID was = pathwayId;
        releaseHolds(level);
        stopLinks.clear(level);
        dock.reset(level);
        pendingSend = -1;
        netRoute = null;
        // Releases every junction reservation in the registry, then forgets the local list.
        PathwayNetworks.releaseAll(level, host.consoleId());
        heldZones.clear();
        runner = null;
        pathwayId = null;
        driving = false;
        command = RouteRunner.Command.PARK;
        PathwayTraffic.forget(level, host.consoleId());
        // The unseen report is forgotten only while present.
        if (host.present()) UnseenRoutes.forget(level, host.consoleId());
        if (was != null) {
            RouteEvents.add(level, was, host.vehicleName() + " unassigned"
                + (reason == null || reason.isEmpty() ? "" : ": " + reason));
        }
        host.routeChanged();
    }

    public void start(ServerLevel level) {
        if (runner == null) return;
        // A host that cannot follow pauses instead, without arming the wall scan.
        String blocked = host.cannotFollow();
        if (!blocked.isEmpty()) {
            runner.pause(blocked);
            return;
        }
        runner.start(level.getGameTime(), host.calibrated());
        // Each start arms one wall scan over the route ahead.
        checkOnStart = true;
        host.routeChanged();
    }

    public void pause(ServerLevel level, String reason) {
        if (runner == null) return;
        // Clocked before the pause, so the pause is stamped with the current game time.
        runner.clock(level.getGameTime());
        runner.pause(reason);
        host.routeChanged();
    }

    /** For the Board's Skip button; a schedule skips its own entry instead. */
    public void skipStop() {
        if (runner == null) return;
        // Under a schedule, the schedule skips its own entry and the runner is not touched.
        if (schedule != null) schedule.skip();
        else runner.skipStop();
    }

    public void sendTo(int node) {
        // Ignored under a schedule, which sends through its own steps.
        if (runner != null && schedule == null) runner.sendTo(node);
    }

    public void recall() {
        // Also ignored under a schedule.
        if (runner != null && schedule == null) runner.recall();
    }

    // ---- a schedule ----------------------------------------------------------------------------

    @Nullable public ScheduleRun schedule() { return schedule; }

    /** Installs a schedule and tells the player about the instructions it will not follow. */
    public void installSchedule(ServerLevel level, RouteSchedule schedule, int start, @Nullable ServerPlayer by) {
        // Replaces any schedule that was running, starting at the given entry.
        this.schedule = new ScheduleRun(schedule, start);
        scheduleStep = null;
        if (runner != null) {
            runner.scheduled(true);
            // Throttle is reset to 100 on the runner; tickSchedule sets the schedule's own
            // throttle from then on.
            runner.throttle(100);
            // If the previous schedule had paused the runner, it is started again.
            if (scheduleHeld) { scheduleHeld = false; start(level); }
        }
        if (pathwayId != null) {
            RouteEvents.add(level, pathwayId, host.vehicleName() + " took a schedule of "
                + schedule.entries().size() + " entries" + (schedule.cyclic() ? ", repeating" : ""));
        }
        if (by != null) {
            by.displayClientMessage(Component.translatable("create_stats.surveyor.schedule_taken",
                host.vehicleName(), schedule.entries().size()).withStyle(ChatFormatting.GREEN), false);
            // Entries are numbered from 1 in the messages.
            for (int e = 0; e < schedule.entries().size(); e++) {
                RouteSchedule.Entry entry = schedule.entries().get(e);
                if (entry.instruction() instanceof RouteSchedule.Unsupported skipped) {
                    by.displayClientMessage(Component.translatable("create_stats.surveyor.schedule_skips",
                        e + 1, skipped.id(), skipped.why()).withStyle(ChatFormatting.GOLD), false);
                }
                for (String gone : entry.declined()) {
                    by.displayClientMessage(Component.translatable("create_stats.surveyor.schedule_declines",
                        e + 1, gone).withStyle(ChatFormatting.GOLD), false);
                }
            }
            // Without an assigned route the schedule is kept, but the player is warned that
            // nothing will drive it yet.
            if (runner == null) by.displayClientMessage(Component.translatable(
                "create_stats.surveyor.schedule_no_route").withStyle(ChatFormatting.GOLD), false);
        }
        host.routeChanged();
    }

    /** Dropping it hands the vehicle back to its runner. */
    public void removeSchedule(ServerLevel level) {
        if (schedule == null) return;
        schedule = null;
        scheduleStep = null;
        if (runner != null) {
            runner.scheduled(false);
            runner.throttle(100);
            // A pause the schedule made is undone so the runner is not left stuck.
            if (scheduleHeld) { scheduleHeld = false; start(level); }
        }
        host.routeChanged();
    }

    /** Whether the schedule, not a person, paused the runner. */
    private boolean scheduleHeld;

    /** Runs the schedule and carries out what it asks. */
    private void tickSchedule(ServerLevel level, Pathway pathway, PathSpline spline, long sim) {
        if (schedule == null || runner == null) return;
        // Marked as scheduled on every tick.
        runner.scheduled(true);
        RouteRunner.State state = runner.state();
        // Paused by someone other than the schedule: the schedule waits too.
        boolean parked = state == RouteRunner.State.PAUSED && !scheduleHeld;
        // In MANUAL, CALIBRATING, or a pause a person made, the schedule does not advance.
        if (state == RouteRunner.State.MANUAL || parked || state == RouteRunner.State.CALIBRATING) return;

        // Gives the schedule its view of stations, the stop being waited at, and names.
        ScheduleRun.Host hosted = new ScheduleRun.Host() {
            @Override public int pick(String glob) { return pickStation(level, pathway, spline, glob); }

            @Override public int waitingAt() {
                if (runner.state() != RouteRunner.State.WAITING) return -1;
                // At the end of a network route, the stop is reported by the route's key.
                if (netRoute != null && netLeg == netRoute.legs().size() - 1
                        && netRoute.station().equals(pathwayId)
                        && runner.waitingAt() == netRoute.stationNode()) return netKey;
                return runner.waitingAt();
            }

            @Override public String name(int node) {
                if (netRoute != null && node == netKey) {
                    Pathway station = PathwayStore.get(level).get(netRoute.station());
                    return station == null ? "?" : station.label(netRoute.stationNode());
                }
                return pathway.node(node) == null ? "?" : pathway.label(node);
            }
        };
        // An absent vehicle's schedule reads the cargo the host froze.
        ScheduleRun.Step step = schedule.tick(sim, hosted, host.present() ? cargo : host.frozenCargo());
        scheduleStep = step;
        // The schedule's throttle is applied every tick.
        runner.throttle(schedule.throttle());
        // A negative sendTo means no send this tick.
        if (step.sendTo() >= 0) {
            // Deferred while the dock holds the vehicle.
            if (host.present() && dock.holding(level)) pendingSend = step.sendTo();
            else send(step.sendTo());
        }
        // A pause from the schedule marks scheduleHeld, so only the schedule's own resume undoes
        // it.
        if (step.pause()) {
            runner.clock(sim);
            runner.pause(step.status());
            scheduleHeld = true;
            if (schedule.completed()) {
                RouteEvents.add(level, pathway.id(), host.vehicleName() + ": schedule completed");
            }
            host.routeChanged();
        } else if (step.resume() && scheduleHeld) {
            scheduleHeld = false;
            start(level);
        }
    }

    /**
     * The stop matching the glob {@code pattern}: a node on this pathway, a network key for a
     * route across pathways, -2 when a matching stop exists but cannot be routed to now, or -1
     * when there is none.
     */
    private int pickStation(ServerLevel level, Pathway pathway, PathSpline spline, String pattern) {
        Pattern name;
        // A glob that does not compile counts as no match.
        try { name = Pattern.compile(Glob.toRegexPattern(pattern, "")); }
        catch (RuntimeException patternBad) { return -1; }
        PathNetwork network = PathwayNetworks.of(level);
        double at = runner.progress();
        // Measured from the stop it waits at rather than its exact progress.
        if (runner.state() == RouteRunner.State.WAITING) {
            int index = pathway.indexOf(runner.waitingAt());
            if (index >= 0 && index < spline.nodeCount()) at = spline.nodeS(index);
        }
        // One snapshot of all traffic is used for every check the route search makes.
        List<RouteTrack> eyes = new ArrayList<>(PathwayTraffic.all(level));
        UUID self = host.consoleId();
        // A stop is taken when another unit is waiting at it.
        BiFunction<UUID, Integer, Boolean> held = (line, node) -> {
            for (RouteTrack track : eyes) {
                if (!track.console().equals(self) && track.pathway().equals(line)
                        && track.state() == RouteRunner.State.WAITING.ordinal()
                        && track.nextStop() == node) return true;
            }
            return false;
        };
        // The route search starts on this pathway at the current position, matches stop names
        // against the glob, and passes the taken test.
        PathNetwork.Route route = network.route(pathway.id(), at,
            stop -> name.matcher(stop).matches(), held);
        // When no route is found, -2 means some node on some line matches the name, and -1 means
        // none does.
        if (route == null) {
            for (Pathway line : network.lines()) {
                for (PathNode node : line.nodes()) {
                    if (!node.name().isEmpty() && name.matcher(node.name()).matches()) return -2;
                }
            }
            return -1;
        }
        // A single-leg route returns the node itself and clears any earlier network route.
        if (route.legs().size() == 1) { netRoute = null; return route.stationNode(); }
        netRoute = route;
        // Example: counter 100003 gives key NETWORK_KEYS + 3.
        netLeg = 0;
        // Each network route gets its own key.
        netKey = NETWORK_KEYS + (netCounter++ % 100_000);
        return netKey;
    }

    /** Sends it to a node, or along the network route when given its key. */
    private void send(int node) {
        if (runner == null) return;
        // The network key restarts the route at its first leg.
        if (netRoute != null && node == netKey) {
            netLeg = 0;
            // A multi-leg route passes -1 and leaves the final stop to tickNetwork, which sends to
            // it once the last leg begins.
            runner.sendTo(netRoute.legs().size() == 1 ? netRoute.stationNode() : -1);
        } else {
            // A plain node drops any network route.
            netRoute = null;
            runner.sendTo(node);
        }
    }

    // ---- record mode --------------------------------------------------------------------------

    /** The route being recorded right now, or null. */
    @Nullable private RecordTrack recording;

    /** Armed, and waiting for the vehicle to start moving. */
    private boolean recordArmed;
    /**
     * The player who armed recording. Messages go to them, and they own the recorded pathway.
     */
    @Nullable private UUID recordFor;

    /** Whether it has been told it is near the start yet. */
    private boolean nearStartSaid;

    /** Arms recording; a route it was driving is paused. */
    public void armRecord(ServerLevel level, ServerPlayer by) {
        // A route it was driving is paused. A stopped route stays as it is.
        if (runner != null && runner.state().drives()) runner.pause("recording a new route");
        recordArmed = true;
        // The latest player to arm it takes over the messages.
        recordFor = by.getUUID();
        nearStartSaid = false;
        by.displayClientMessage(Component.translatable("create_stats.surveyor.record_armed")
            .withStyle(ChatFormatting.LIGHT_PURPLE), true);
        host.routeChanged();
    }

    private void recordTick(ServerLevel level, long sim) {
        // No pose means no sample this tick.
        Pose pose = pose();
        if (pose == null) return;
        double speed = host.measuredSpeed();
        if (recording == null) {
            // Recording begins once a seated driver is moving.
            if (!recordArmed || !host.seatedDriver() || Math.abs(speed) < 0.5) return;
            recording = new RecordTrack();
            recordArmed = false;
            tell(level, Component.translatable("create_stats.surveyor.record_started")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
            level.playSound(null, pose.x, pose.y, pose.z, ModSounds.SURVEYOR_RECORD_START.get(),
                SoundSource.BLOCKS, 0.8f, 1);
            host.routeChanged();
        }
        // One sample every tick while recording.
        recording.sample(pose.x, pose.y, pose.z, pose.hx, pose.hz, speed);

        // Said once per arming.
        if (!nearStartSaid && recording.nearStart(pose.x, pose.z, pose.hx, pose.hz)) {
            nearStartSaid = true;
            tell(level, Component.translatable("create_stats.surveyor.record_near_start")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        // A full recording is saved as an open path.
        if (recording.full()) stopRecord(level, false);
    }

    /** Saves the recording as a new pathway: a loop only when asked to close it near the start. */
    public void stopRecord(ServerLevel level, boolean close) {
        // Cleared first, so even the too-short path leaves no recording behind.
        RecordTrack track = recording;
        recording = null;
        recordArmed = false;
        host.routeChanged();
        // Fewer than 4 points is not saved.
        if (track == null || track.size() < 4) {
            tell(level, Component.translatable("create_stats.surveyor.record_too_short")
                .withStyle(ChatFormatting.GOLD));
            return;
        }
        Pose pose = pose();
        // A loop needs both the request to close and a pose near the start.
        boolean loop = close && pose != null && track.nearStart(pose.x, pose.z, pose.hx, pose.hz);

        List<PathNode> nodes = track.finish(loop);
        PathwayStore store = PathwayStore.get(level);
        // Owner: the recorder, else the assigner.
        UUID by = recordFor != null ? recordFor : assignedBy != null ? assignedBy : new UUID(0, 0);
        String base = host.vehicleName() + " recorded";
        String name = cut(base, 32);
        // "Cart recorded", then "Cart recorded 2", "Cart recorded 3", and so on, compared
        // case-insensitively.
        for (int n = 2; nameTaken(store, name); n++) name = cut(base, 31 - String.valueOf(n).length()) + ' ' + n;
        // Cut to 32 characters.
        if (name.length() > 32) name = name.substring(0, 32);

        Pathway pathway = Pathway.create(UUID.randomUUID(), name, store.nextColour(by), by)
            .appendNodes(nodes).withCruise(track.cruise());
        // LOOP only when there are at least 3 nodes.
        if (loop && pathway.nodes().size() >= 3) pathway = pathway.withKind(PathKind.LOOP);
        store.put(pathway);
        // Tells the clients about the new pathway.
        PathwaySync.changed(level, pathway);
        RouteEvents.add(level, pathway.id(), host.vehicleName() + " recorded " + pathway.name()
            + ": " + pathway.nodes().size() + " nodes, " + pathway.stopCount() + " stops"
            + (loop ? ", a loop" : ""));

        tell(level, Component.translatable("create_stats.surveyor.record_saved",
            pathway.name(), pathway.nodes().size()).withStyle(ChatFormatting.GREEN));
        if (pose != null) level.playSound(null, pose.x, pose.y, pose.z,
            ModSounds.SURVEYOR_RECORD_STOP.get(), SoundSource.BLOCKS, 0.8f, 1);
    }

    public void cancelRecord(ServerLevel level) {
        // Throws the points away without saving anything.
        recording = null;
        recordArmed = false;
        host.routeChanged();
    }

    private static boolean nameTaken(PathwayStore store, String candidate) {
        // Compared without regard to case.
        for (Pathway p : store.all()) if (p.name().equalsIgnoreCase(candidate)) return true;
        return false;
    }

    /** To the recorder, or else the assigner, on the action bar. */
    private void tell(ServerLevel level, Component text) {
        // The recorder first, else the assigner, on the action bar; nothing if offline.
        UUID to = recordFor != null ? recordFor : assignedBy;
        @Nullable ServerPlayer player = to == null ? null : level.getServer().getPlayerList().getPlayer(to);
        if (player != null) player.displayClientMessage(text, true);
    }

    // ---- teardown -----------------------------------------------------------------------------

    public void removed(ServerLevel level) {
        // Removal releases every hold and reservation, and forgets the unit in every registry.
        releaseHolds(level);
        stopLinks.clear(level);
        dock.reset(level);
        PathwayNetworks.releaseAll(level, host.consoleId());
        PathwayTraffic.forget(level, host.consoleId());
        if (host.present()) UnseenRoutes.forget(level, host.consoleId());
        RouteHosts.forget(host.consoleId(), this);
    }

    /** Unloading keeps the assignment; {@link #removed} is for the console going away. */
    public void unloaded(ServerLevel level) {
        // Unlike removed, this leaves chunk holds and the unseen report in place and keeps the
        // assignment fields.
        stopLinks.clear(level);
        dock.reset(level);
        PathwayNetworks.releaseAll(level, host.consoleId());
        PathwayTraffic.forget(level, host.consoleId());
        RouteHosts.forget(host.consoleId(), this);
    }

    private void releaseHolds(ServerLevel level) {
        // Only a hold this instance marked is released.
        if (sableHeld) {
            RouteReflect.forceLoad(level, host.serverSubLevel(), host.consoleId(), false);
            sableHeld = false;
        }
        if (RouteChunkTickets.holding(host.consoleId())) RouteChunkTickets.release(level, host.consoleId());
        PathwayStore.get(level).setRunning(host.consoleId(), null);
        lastHold = Long.MIN_VALUE;
    }

    // ---- NBT ----------------------------------------------------------------------------------

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        // Format version 1.
        tag.putInt("Version", 1);
        if (pathwayId != null) tag.putUUID("Pathway", pathwayId);
        if (assignedBy != null) tag.putUUID("AssignedBy", assignedBy);
        // The live runner is saved, or else the snapshot still waiting for resume, so a save
        // before resume loses nothing.
        if (runner != null) {
            tag.put("Runner", RouteNbt.writeSaved(runner.save()));
            tag.put("Runtime", TravelNbt.runtime(runner.travel()));
            tag.putInt("NextStopNode", runner.nextStopNode());
        } else if (pendingRestore != null) {
            tag.put("Runner", RouteNbt.writeSaved(pendingRestore)); // saved before the pathway loaded
            if (pendingRuntime != null) tag.put("Runtime", TravelNbt.runtime(pendingRuntime));
            if (pendingTargetNode != Integer.MIN_VALUE) tag.putInt("NextStopNode", pendingTargetNode);
        }
        // Marks a load as a return until the startup after it completes.
        if (travelLoad) tag.putBoolean("ReturnResume", true);
        // Live progress, or else the copy still waiting from load.
        if (stopProgress != null) {
            tag.put("StopProgress", TravelNbt.progress(stopProgress.save()));
            tag.putInt("StopNode", stopProgressNode);
        } else if (pendingStopProgress != null) {
            tag.put("StopProgress", pendingStopProgress.copy());
            tag.putInt("StopNode", stopProgressNode);
        }
        // Saved so a reload in the middle of a departure does not pulse the horn again.
        tag.putBoolean("IndicatedDeparture", indicatedDeparture);
        tag.putInt("PendingSend", pendingSend);
        // The network route with its leg, key and counter, so keys stay distinct after a reload.
        if (netRoute != null) {
            tag.put("NetworkRoute", TravelNbt.network(netRoute));
            tag.putInt("NetworkLeg", netLeg);
            tag.putInt("NetworkKey", netKey);
            tag.putInt("NetworkCounter", netCounter);
        }
        tag.put("Plant", RouteNbt.writePlant(plant));
        tag.put("Options", RouteNbt.writeOptions(options));
        if (recordArmed) tag.putBoolean("RecordArmed", true);
        if (recordFor != null) tag.putUUID("RecordFor", recordFor);
        // The trace is kept only while assigned.
        if (runner != null && trace.size() > 0) tag.putByteArray("Trace", trace.save());
        // The schedule itself, with its entry and run state.
        if (schedule != null) {
            tag.putByteArray("Schedule", PathwayCodec.encodeSchedule(schedule.schedule()));
            tag.putInt("ScheduleEntry", schedule.entry());
            tag.put("ScheduleRun", TravelNbt.schedule(schedule.save()));
            if (scheduleHeld) tag.putBoolean("ScheduleHeld", true);
        }
        return tag;
    }

    public void load(CompoundTag tag) {
        // A null or empty tag leaves every field as it is.
        if (tag == null || tag.isEmpty()) return;
        plant = RouteNbt.readPlant(tag.getCompound("Plant"), plant);
        options = RouteNbt.readOptions(tag.getCompound("Options"));
        assignedBy = tag.hasUUID("AssignedBy") ? tag.getUUID("AssignedBy") : null;
        travelLoad = tag.getBoolean("ReturnResume");
        pendingRuntime = tag.contains("Runtime") ? TravelNbt.runtime(tag.getCompound("Runtime")) : null;
        // MIN_VALUE marks a target that was never saved.
        pendingTargetNode = tag.contains("NextStopNode") ? tag.getInt("NextStopNode") : Integer.MIN_VALUE;
        pendingStopProgress = tag.contains("StopProgress") ? tag.getCompound("StopProgress").copy() : null;
        // A missing key reads as 0.
        stopProgressNode = tag.getInt("StopNode");
        indicatedDeparture = tag.getBoolean("IndicatedDeparture");
        // -1 when no send was pending.
        pendingSend = tag.contains("PendingSend") ? tag.getInt("PendingSend") : -1;
        netRoute = tag.contains("NetworkRoute") ? TravelNbt.network(tag.getCompound("NetworkRoute")) : null;
        netLeg = tag.getInt("NetworkLeg");
        netKey = tag.contains("NetworkKey") ? tag.getInt("NetworkKey") : -1;
        netCounter = tag.getInt("NetworkCounter");
        recordArmed = tag.getBoolean("RecordArmed");
        recordFor = tag.hasUUID("RecordFor") ? tag.getUUID("RecordFor") : null;
        // Replaced only when one was saved; otherwise the current trace stays.
        if (tag.contains("Trace")) trace = RouteTrace.load(tag.getByteArray("Trace"));
        // A schedule that cannot be decoded is dropped and the rest loads.
        if (tag.contains("Schedule")) {
            try {
                RouteSchedule parsed = PathwayCodec.decodeSchedule(tag.getByteArray("Schedule"));
                schedule = new ScheduleRun(parsed, tag.getInt("ScheduleEntry"));
                if (tag.contains("ScheduleRun")) schedule.restore(TravelNbt.schedule(tag.getCompound("ScheduleRun")));
                scheduleHeld = tag.getBoolean("ScheduleHeld");
            } catch (IOException | RuntimeException ignored) { schedule = null; }
        }
        // The runner is not built here. A saved pathway only marks the load as pending for resume.
        if (tag.hasUUID("Pathway")) {
            pathwayId = tag.getUUID("Pathway");
            // The runner needs the pathway, which may not be loaded yet; see resume().
            pendingRestore = tag.contains("Runner") ? RouteNbt.readSaved(tag.getCompound("Runner")) : null;
            pendingLoad = true;
        }
    }

    public void loadTravel(CompoundTag tag) {
        // Loads like load(), but marks this as a return so resume restores travel state.
        load(tag);
        travelLoad = true;
    }

    /** Rebuild the runner against the loaded pathway. Call once the level is reachable. */
    public void resume(ServerLevel level) {
        // Runs once per load, and only with a saved pathway.
        if (!pendingLoad || pathwayId == null) return;
        pendingLoad = false;
        Pathway pathway = PathwayStore.get(level).get(pathwayId);
        // If the pathway has gone, the assignment is dropped without notice.
        if (pathway == null) {
            pathwayId = null;
            pendingRestore = null;
            return;
        }
        runner = new RouteRunner(pathway, plant);
        runner.setOptions(options);
        runner.scheduled(schedule != null);
        lastVersion = pathway.version();
        if (pendingRestore != null) {
            // A present vehicle that was not returning restores the full snapshot. Otherwise the
            // travel snapshot and runtime are restored, plus the target when one was saved.
            if (!travelLoad && host.present()) {
                runner.restore(pendingRestore, level.getGameTime());
            } else {
                runner.restoreTravel(pendingRestore, pendingRuntime, level.getGameTime());
                if (pendingTargetNode != Integer.MIN_VALUE) runner.restoreTarget(pendingTargetNode);
            }
            pendingRestore = null;
        }
        // Progress is restored only if the saved node still exists and is still a stop.
        if (pendingStopProgress != null && runner.pathway().node(stopProgressNode) != null) {
            Stop stop = runner.pathway().node(stopProgressNode).stop();
            if (stop != null) stopProgress = StopRules.Progress.restore(stop, TravelNbt.progress(pendingStopProgress));
        }
        pendingStopProgress = null;
        // A present vehicle that was driving waits for the host to be ready before it sets off.
        if (host.present() && runner.state().drives()) startup = new ReturnStartup();
    }
}
