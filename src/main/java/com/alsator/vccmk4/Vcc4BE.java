/*
 * Runs a vehicle console block entity on the server. Each tick it may rescan the craft, rebuilds
 * body frames, seats a driver and an optional co-driver, and merges their keys. It then lets
 * either the drive model or the route autopilot produce an output, which is fanned out to wheels,
 * jets, swivels and machines. Their demands are summed per governor before the governors are
 * commanded, and the applied speeds are used to learn gearing. Two static maps, one by player and
 * one by craft, are shared by all consoles so that no rider or craft is claimed twice. Snapshots
 * go to players watching the console, and a short overlay goes to clients through the update tag.
 */
package com.alsator.vccmk4;

import com.alsator.CreateStats;
import com.alsator.advancement.ModAdvancements;
import com.alsator.driverhelmet.DriverTelemetry;
import com.alsator.flight.blockentity.RpmGovernorBE;
import com.alsator.flight.bridge.SableBridge;
import com.alsator.flight.runtime.WheelMountSteeringOverrides;
import com.alsator.ground.GroundCommand;
import com.alsator.ground.GroundSnapshot;
import com.alsator.ground.GroundTelemetrySource;
import com.alsator.util.CopyableSettings;
import com.alsator.vccmk4.core.AuxAxis;
import com.alsator.vccmk4.core.AxleLayout;
import com.alsator.vccmk4.core.AxleRole;
import com.alsator.vccmk4.core.BodyRole;
import com.alsator.vccmk4.core.Control;
import com.alsator.vccmk4.core.DriveModel;
import com.alsator.vccmk4.core.GroundSteer;
import com.alsator.vccmk4.core.HeldKeys;
import com.alsator.vccmk4.core.JetKind;
import com.alsator.vccmk4.core.JetMixer;
import com.alsator.vccmk4.core.JetRole;
import com.alsator.vccmk4.core.JetSupply;
import com.alsator.vccmk4.core.KeyIds;
import com.alsator.vccmk4.core.Keymap;
import com.alsator.vccmk4.core.LampProposal;
import com.alsator.vccmk4.core.Lever;
import com.alsator.vccmk4.core.LinkLogic;
import com.alsator.vccmk4.core.LinkSource;
import com.alsator.vccmk4.core.MachineAxis;
import com.alsator.vccmk4.core.PartInput;
import com.alsator.vccmk4.core.SeatRule;
import com.alsator.vccmk4.core.SteerPreset;
import com.alsator.vccmk4.core.ThrustCommand;
import com.alsator.vccmk4.core.TrailerMode;
import com.alsator.vccmk4.core.VectorGimbal;
import com.alsator.vccmk4.core.VehicleSetup;
import com.alsator.vccmk4.network.RouteSnapshot;
import com.alsator.vccmk4.network.Vcc4ActionPacket;
import com.alsator.vccmk4.network.Vcc4HelmPacket;
import com.alsator.vccmk4.network.Vcc4Snapshot;
import com.alsator.vccmk4.network.Vcc4SnapshotPacket;
import com.alsator.vccmk4.route.RouteHost;
import com.alsator.vccmk4.route.Vcc4Route;
import com.alsator.vehiclelight.HailSequence;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * The Mk IV vehicle console: scans its vehicle, takes the keys of the seated driver
 * and co-driver, and writes setpoints to wheels, governors, jets, swivels and lamps.
 */
public class Vcc4BE extends BlockEntity implements IHaveGoggleInformation, HelmConsole,
        GroundTelemetrySource, RouteHost, CopyableSettings {

    /** Governor rpm limit, and the prop rpm at a full jet command. */
    static final int MAX_PROP_RPM = 256;
    /** Ticks without a seat's key packet before its keys count as released. */
    static final int INPUT_TIMEOUT_TICKS = 40;
    /** Ticks during which idle governors may spin to learn gearing. */
    static final int CALIBRATION_TICKS = 20;
    /**
     * The rpm a governor gets while calibration runs, when its averaged demand rounds to zero and
     * one of its wheels or props is still unlearned. It sits above the 2 rpm that learn() needs
     * before it reads anything, so a governor spun at 3 rpm can be measured.
     */
    static final int CALIBRATION_RPM = 3;
    /** Rescan interval while someone drives. */
    static final int SCAN_INTERVAL_DRIVING = 60;
    /**
     * Rescan interval in ticks while nobody drives. openFor also sets it after its forced rescan,
     * so the screen opening pushes the next scan back to this interval.
     */
    static final int SCAN_INTERVAL_IDLE = 100;
    /**
     * Snapshots go to watchers on ticks whose game time is a multiple of this, so every fourth
     * tick. The stale-watcher sweep runs on the same ticks.
     */
    static final int SNAPSHOT_INTERVAL = 4;
    /**
     * A watcher whose last accepted action is older than this many ticks is dropped at the next
     * snapshot tick. Every accepted action in handleAction refreshes that time.
     */
    static final int WATCH_TIMEOUT_TICKS = 120;
    /**
     * The brake signal the park brake writes to each wheel in idleTick, and the strongest one this
     * console sends.
     */
    static final int FULL_BRAKE = 15;
    /**
     * Consecutive ticks a commanded governor may go without rotation, or stay overstressed, before
     * checkSupply reports it and governorStarved turns true.
     */
    static final int STARVED_TICKS = 20;
    /**
     * NBT keys of the telemetry recorder and the route. Both are saved with the block but stripped
     * from the update tag, so clients never receive them.
     */
    static final String GROUND_RECORDER = "GroundRecorder";
    static final String ROUTE = "Route";
    /** The aux controls a route can pulse, by the route's aux index. */
    private static final Control[] ROUTE_AUX = {Control.AUX_A, Control.AUX_B, Control.AUX_C, Control.AUX_D};

    /**
     * Shared by every console: player id to the console that seats that player as driver or
     * co-driver. Weak references let a discarded console be collected. Entries are removed only
     * with the two-argument remove and only when they still point at the remover, so a claim that
     * another console made meanwhile survives.
     */
    private static final Map<UUID, WeakReference<Vcc4BE>> DRIVING = new ConcurrentHashMap<>();
    /**
     * Craft id to the console that drives that craft, by seat or by route. idleTick consults it
     * through drivenByAnother, so a second console on the same craft does not set its park brake
     * against the one that drives.
     */
    private static final Map<UUID, WeakReference<Vcc4BE>> DRIVEN_CRAFTS = new ConcurrentHashMap<>();

    /**
     * Identifies this console to governors and thrust leases. It is saved and read back, so
     * commands and leases taken under it keep the same owner id across a reload.
     */
    private UUID controllerId = UUID.randomUUID();

    /**
     * Every player setting: preset, keymap, options, axle roles and per-part overrides. It is
     * saved whole, and its tuning part is what copy and paste carry between consoles.
     */
    private final VehicleSetup gear = new VehicleSetup();
    /** Learned wheel speed per governor rpm. */
    private final Map<Long, Double> wheelRatio = new HashMap<>();
    /** +1 or -1: the learned sign of each prop's thrust per governor rpm. */
    private final Map<Long, Integer> propSign = new HashMap<>();
    /** Each swivel's last commanded angle. */
    private final Map<Long, Double> auxAngle = new HashMap<>();
    /** Learned thrust per governor rpm. */
    private final Map<Long, Double> propGain = new HashMap<>();

    // Scanned each rescan.
    private Vcc4Scanner.Scan scan = Vcc4Scanner.Scan.EMPTY;
    /**
     * Offsets of the main-body wheels only, across and along the nose from the console centre, in
     * the order those wheels were scanned. It feeds the axle clustering and the steering solution.
     */
    private List<AxleLayout.WheelSpec> wheelSpecs = List.of();
    /**
     * Maps each scanned wheel index to its index in wheelSpecs, or to -1 for a wheel on another
     * body. For example, wheels on bodies 0, 1, 0 give 0, -1, 1.
     */
    private int[] specOf = new int[0];
    /**
     * Axle clusters built from wheelSpecs. Their count sizes the per-axle roles and driven flags
     * that the setup returns, so the count must be current before those are read.
     */
    private List<AxleLayout.Axle> axles = List.of();
    /** Per body: the transform from that body's frame into the main body's frame. */
    private Frame[] frames = {Frame.IDENTITY};
    /** The input bound to each swivel and machine, rebuilt each rescan. */
    private Map<Long, PartInput> inputs = Map.of();
    /**
     * The swivel that articulates the vehicle. findJoint sets it only when the main body has at
     * most one axle.
     */
    private @Nullable BlockPos joint;
    private boolean articulated;
    /**
     * Centre of mass in the main body's frame. comMeasured says whether it came from the physics
     * body or from the mean of the wheel contacts.
     */
    private Vector3d com = new Vector3d();
    private boolean comMeasured;
    /**
     * Ticks until the next rescan. It starts at 5, so a freshly placed or loaded console scans
     * soon after it begins ticking.
     */
    private int scanCooldown = 5;
    /**
     * A running count of part settings dropped because their part left the craft. It is shown as a
     * problem until action 17 or 18 clears it.
     */
    private int overridesDropped;

    /** Who drives, and the keys they last sent. */
    private @Nullable UUID driver;
    /**
     * The driver's last keys, kept until the next packet arrives. serverTick ignores them once the
     * seat has been silent for more than INPUT_TIMEOUT_TICKS.
     */
    private HeldKeys held = HeldKeys.NONE;
    /**
     * The keys actually used this tick, after the timeout and the merge with the co-driver.
     * Snapshots show these rather than the raw packets.
     */
    private HeldKeys heldThisTick = HeldKeys.NONE;
    /**
     * Set to the current tick when a driver takes the seat or hands over, so a new driver starts
     * with a full timeout window.
     */
    private long lastInputTick = Long.MIN_VALUE;

    /** A second rider: their keys are merged with the driver's. */
    private @Nullable UUID coDriver;
    /**
     * The co-driver's counterparts of held and lastInputTick. An empty co-driver seat always
     * counts as silent in serverTick.
     */
    private HeldKeys coHeld = HeldKeys.NONE;
    private long coLastInputTick = Long.MIN_VALUE;

    /** The keys in use last sent to the driver's client. */
    private int[] helmWatch = new int[0];

    /**
     * Turns the merged keys into throttle, steer, brake and gear, and carries its own state
     * between ticks. It is reset when a seat is taken unless a route drives, and it follows the
     * route's output while the route drives, so its state matches the route when a rider takes
     * over.
     */
    private final DriveModel drive = new DriveModel();
    /**
     * The last drive output, idle with the default lock angle until the first drive tick. Signals,
     * snapshots, the route and the status line all read it.
     */
    private DriveModel.Output lastOutput = DriveModel.Output.idle(DriveModel.Options.DEFAULT.lockDeg());
    /**
     * Speed along the nose as measured in the last drive tick, in the units the status line prints
     * as b/s. Idle ticks leave it at its last value.
     */
    private double forwardSpeed;
    /** Counts down while calibration spins may run. */
    private int calibrationTicks;
    /**
     * Whether idleTick applied the park brake on its last run. Only a change of this flag triggers
     * publish, so the overlay is not resent every idle tick.
     */
    private boolean parked;
    /** Every control's value this tick, by ordinal. */
    private final double[] controlValue = new double[Control.values().length];
    /** Each swivel's shaping state, built lazily. */
    private final Map<Long, AuxAxis> auxAxes = new HashMap<>();
    /**
     * Per machine governor, the shaping state that turns its bound control into an output. It is
     * created on first use and reset when the machine's input or latch changes.
     */
    private final Map<Long, MachineAxis> machineAxes = new HashMap<>();
    /**
     * Each machine's last output. driveMachines multiplies it by the machine's rpm setting to get
     * the governor demand, and the status line counts the non-zero ones.
     */
    private final Map<Long, Double> machineOutput = new HashMap<>();
    /**
     * Shapes the lift axis, holding or springing it as liftHoldFor decides. It is reset on a new
     * seat, on release, and whenever the hold option changes.
     */
    private final Lever liftLever = new Lever();

    /**
     * Drives lamps and coupler links from each tick's signals. It is re-synced with the scanned
     * links after every rescan and every settings change.
     */
    private final Vcc4Links links = new Vcc4Links();

    /** The last commanded steering angle per wheel. */
    private final Map<Long, Double> wheelAngle = new HashMap<>();
    /** The command given to each jet this tick. */
    private final Map<Long, Double> jetCommand = new HashMap<>();
    /**
     * Per-tick cache of direct-jet readings. It is emptied when the game time moves past
     * jetReadingsTick, and it may hold null for a jet that gave no reading.
     */
    private final Map<Long, Vcc4Jets.Reading> jetReadings = new HashMap<>();
    private long jetReadingsTick = Long.MIN_VALUE;
    /** Direct jets another console holds. */
    private final Set<Long> foreignJets = new HashSet<>();

    /** Governors this console holds commands on, and ones another controller holds. */
    private final Set<BlockPos> ownedGovernors = new LinkedHashSet<>();
    /**
     * Governors whose setCommand was refused on the latest try. The list is cleared when a driver
     * takes the seat, so each seating retries them all.
     */
    private final Set<BlockPos> foreignGovernors = new HashSet<>();
    /** For how many consecutive ticks each governor was commanded but not turning. */
    private final Map<BlockPos, Integer> starved = new HashMap<>();

    /** Players with the console open, by the tick of their last action. */
    private final Map<UUID, Long> watchers = new HashMap<>();
    /**
     * Problems found during the current drive tick. The list is cleared at the start of driveTick,
     * so it only ever describes the latest driven tick.
     */
    private final List<String> runtimeProblems = new ArrayList<>();
    /**
     * The action-bar line built at the end of each drive tick. Riders see it every fifth tick.
     */
    private String status = "";

    /**
     * Handles jointed bodies and trailers. It is given this console so that it can read the
     * frames, the scan and the setup.
     */
    private final Vcc4Train train = new Vcc4Train(this);
    private final Vcc4Telemetry telemetry = new Vcc4Telemetry(this);
    /** The tick the current driver took the seat. */
    private long helmTick = Long.MIN_VALUE;
    /** Whether the vehicle stood still when the driver took the seat. */
    private boolean helmStill;
    /** Whether another vehicle tows this one now: the park brake must not fight it. */
    private boolean towed;

    /**
     * The route autopilot. It can drive with or without a seated driver, and setRouteDriving
     * follows whether it does.
     */
    private final Vcc4Route route = new Vcc4Route(this);
    /** Whether the route drives this tick. */
    private boolean routeDriving;
    /** Set when the chunk unloads, so the removal that follows keeps the route. */
    private boolean unloading;
    /** The craft's block entities that are not driven parts, built lazily. */
    private List<BlockEntity> cargoBlocks = List.of();
    /**
     * Cleared at each rescan, so cargoBlocks() rebuilds its list at most once per scan.
     */
    private boolean cargoFresh;

    /** The overlay data synced to clients. */
    private String syncDriver = "";
    /**
     * Driver name and goggle lines, rebuilt by publish and sent in the update tag. On the client
     * they come back through loadAdditional.
     */
    private List<String> syncLines = List.of();

    public Vcc4BE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        // The raw cast lets the wildcard block entity type fit the superclass parameter.
        super((BlockEntityType) type, pos, state);
    }

    /**
     * A rigid transform from a part body's frame into the main body's frame.
     * {@code placed} is false when it was inferred from the parent instead of
     * measured from both bodies' orientations.
     */
    private record Frame(Quaterniond q, Vector3d from, Vector3d to, boolean placed) {
        /**
         * The main body's own frame: no rotation and both anchors at the origin, so point and dir
         * return their input unchanged, as copies.
         */
        static final Frame IDENTITY = new Frame(new Quaterniond(),
                new Vector3d(), new Vector3d(), true);

        Vector3d point(Vector3d p) {
            // Copies p, moves it so the body's anchor becomes the origin, rotates it onto the main
            // orientation, then adds the anchor's position on the main frame. For example, with no
            // rotation, from (2,0,0) and to (5,1,0), the point (3,0,0) maps to (6,1,0).
            return q.transform(new Vector3d(p).sub(from)).add(to);
        }

        Vector3d dir(Vector3d v) {
            // Directions are only rotated: the anchor offset does not apply to them. The input is
            // copied first, so the caller's vector stays untouched.
            return q.transform(new Vector3d(v));
        }
    }

    // ---- server tick ---------------------------------------------------------

    public void serverTick() {
        // Runs on the server only. The client copy gets its data through the update tag and never
        // ticks the drive.
        if (!(level instanceof ServerLevel sl)) {
            return;
        }
        long now = sl.getGameTime();

        // A route waiting for its vehicle keeps the rescan frequent.
        if (route.awaitingVehicle()) {
            // Clamping rather than setting keeps a rescan that is already due: a cooldown of 2
            // stays 2, while one of 60 drops to 5.
            scanCooldown = Math.min(scanCooldown, 5);
        }
        // The pre-decrement makes a cooldown of 1 rescan on this very tick. The next interval
        // depends on whether a driver is seated at that moment, before updateDriver runs.
        if (--scanCooldown <= 0) {
            rescan(sl);
            scanCooldown = driver != null ? SCAN_INTERVAL_DRIVING : SCAN_INTERVAL_IDLE;
        }
        // Frames are rebuilt every tick, not only at rescans, because the bodies move between
        // scans. The train then updates its rates.
        updateFrames();
        train.updateRates();

        // Seating runs before the keys are merged, so a driver seated on this tick starts with no
        // keys and a fresh input time.
        updateDriver(sl, now);
        // A seat silent for too long counts as holding nothing.
        boolean driverSilent = now - lastInputTick > INPUT_TIMEOUT_TICKS;
        // An empty co-driver seat counts as silent, so with no co-driver the result depends on the
        // driver's silence alone.
        boolean coSilent = coDriver == null || now - coLastInputTick > INPUT_TIMEOUT_TICKS;
        // True only when both seats have gone quiet. It is used below to close the throttle when
        // no route drives.
        boolean silent = driverSilent && coSilent;
        // A key either rider holds is held.
        HeldKeys active = HeldKeys.union(driverSilent ? HeldKeys.NONE : held,
                coSilent ? HeldKeys.NONE : coHeld);

        // The route resumes and ticks before the drive branch is chosen, so setRouteDriving
        // already reflects this tick. The route gets the riders' merged keys only while a driver
        // sits, and no keys otherwise.
        route.resume(sl);
        route.tick(sl, now, driver == null ? HeldKeys.NONE : active, gear.keymap);
        // Switching on claims the craft. Switching off with no driver releases the console and its
        // hardware.
        setRouteDriving(route.drives());

        if (driver != null) {
            // May be null when the driver is offline. Driving still runs; only the helm sync,
            // messages and telemetry for that player are skipped.
            ServerPlayer player = sl.getServer().getPlayerList().getPlayer(driver);
            heldThisTick = active;
            // Both seats silent and no route: the drive model closes its throttle before stepping
            // with the merged keys, which are empty by then anyway.
            if (silent && !routeDriving) {
                drive.closeThrottle();
            }
            driveTick(sl, now, heldThisTick);
            // Calibration spins are only allowed while this counter is above zero, and it counts
            // down only in driven ticks.
            if (calibrationTicks > 0) {
                calibrationTicks--;
            }
            ServerPlayer coPlayer = coDriver == null ? null : sl.getServer().getPlayerList().getPlayer(coDriver);
            if (coPlayer != null) {
                // The co-driver is synced first with tell false, so helmWatch still holds the old
                // list. Both riders therefore get the new keys on the same tick, and only the
                // driver's send updates helmWatch.
                syncHelm(coPlayer, false);
                if (now % 5 == 0L) {
                    coPlayer.displayClientMessage(Component.literal(status), true);
                }
            }
            if (player != null) {
                syncHelm(player, true);
                if (now % 5 == 0L) {
                    player.displayClientMessage(Component.literal(status), true);
                }
                // The wheel positions are passed as a supplier and the governor lookup as a method
                // reference, so the telemetry evaluates them only when it needs them.
                DriverTelemetry.tick(player, this, now,
                        () -> scan.wheels().stream().map(Vcc4Scanner.Wheel::pos).toList(),
                        scan::governorFor, nose(), forwardSpeed);
            }
        } else if (routeDriving) {
            // A route drives with no one seated: the drive tick gets no keys.
            heldThisTick = HeldKeys.NONE;
            driveTick(sl, now, HeldKeys.NONE);
            if (calibrationTicks > 0) {
                calibrationTicks--;
            }
        } else {
            heldThisTick = HeldKeys.NONE;
            // Nobody drives: the park brake and train idle logic run instead of a drive tick.
            idleTick(now);
        }
        if (route.assigned()) {
            boolean driven = routeDriving || driver != null;
            // Speed and the wheel trace are fresh only after a drive tick. Otherwise speed is
            // measured now and both trace values are NaN. lastOutput is passed only while the
            // route itself drives.
            route.afterDrive(sl, now, routeDriving ? lastOutput : null,
                    driven ? forwardSpeed : measureForwardSpeed(),
                    driven ? traceWheelWant : Double.NaN,
                    driven ? traceWheelSent : Double.NaN);
        }

        // Links tick every tick. With neither a driver nor a driving route, signals() hands them
        // the empty signal set.
        links.tick(sl, gear, signals(now));
        telemetry.tick(sl, now);

        // Watchers who stopped sending actions are dropped; the rest get a fresh snapshot.
        if (!watchers.isEmpty() && now % SNAPSHOT_INTERVAL == 0L) {
            // Drops watchers silent for more than WATCH_TIMEOUT_TICKS, then sends each remaining
            // watcher a partial snapshot.
            watchers.values().removeIf(seen -> now - seen > WATCH_TIMEOUT_TICKS);
            sendSnapshots(sl, false);
        }
    }

    private void rescan(ServerLevel sl) {
        // The scan is taken first, and everything derived from it is rebuilt in order: specs and
        // axles, frames, centre of mass, joint, proposals, train, couplers, lamps, and per-part
        // state.
        scan = Vcc4Scanner.scan(sl, this);

        // Only main-body wheels take part in the axle layout.
        List<AxleLayout.WheelSpec> specs = new ArrayList<>();
        specOf = new int[scan.wheels().size()];
        for (int i = 0; i < scan.wheels().size(); i++) {
            Vcc4Scanner.Wheel wheel = scan.wheels().get(i);
            // Wheels on other bodies get -1 and stay out of the axle layout and the steering
            // solution. The train drives them instead.
            if (wheel.body() != 0) {
                specOf[i] = -1;
            } else {
                specOf[i] = specs.size();
                // Offsets are measured from the console block's centre, across and along its nose.
                specs.add(new AxleLayout.WheelSpec(lateral(wheel.contact()), longitudinal(wheel.contact())));
            }
        }
        wheelSpecs = specs;
        axles = AxleLayout.cluster(specs);
        // Frames are rebuilt from the new scan's bodies before anything uses onMain, such as the
        // lamp proposals below.
        updateFrames();
        findCentreOfMass();
        // findJoint reads the axle count, so clustering must already have run.
        findJoint();

        // The preset is only proposed. The setup decides whether to adopt it.
        gear.proposePreset(proposal());
        // The train rescans knowing which body lies beyond the articulation joint, or -1 when
        // there is none.
        train.rescan(sl, articulatedHalf(), sl.getGameTime());
        // Coupler ids are rebuilt from scratch each scan, so a coupler that left the craft is not
        // kept.
        gear.couplers.clear();
        scan.links().forEach(link -> {
            if (link.coupler()) {
                gear.couplers.add(link.pos().asLong());
            }
        });
        gear.proposeLamps(lampProposals());

        // Collects every id that can carry a setting or runtime state: props, swivels, used
        // governors, machine governors and links. Wheels are not in it; their angles are pruned
        // separately below.
        Set<Long> present = new HashSet<>();
        scan.props().forEach(p -> present.add(p.pos().asLong()));
        scan.swivels().forEach(s -> present.add(s.pos().asLong()));
        scan.usedGovernors().forEach(g -> present.add(g.asLong()));
        scan.machines().forEach(m -> present.add(m.governor().asLong()));
        scan.links().forEach(l -> present.add(l.pos().asLong()));
        // Settings for parts that left are dropped only while the console is on a craft.
        if (scan.onCraft()) {
            // Off a craft nothing is forgotten, so settings survive while the console is not on a
            // craft. Each dropped setting adds to the count the problems list reports.
            int dropped = gear.forgetMissing(present);
            if (dropped > 0) {
                overridesDropped += dropped;
                setChanged();
            }
        }

        // Runtime per-part state goes with the part, under the same guard.
        if (scan.onCraft()) {
            auxAxes.keySet().removeIf(id -> !present.contains(id));
            machineAxes.keySet().removeIf(id -> !present.contains(id));
        }

        // Inputs are rebuilt after pruning, so swivels and machines resolve against the new scan
        // and the new joint.
        refreshInputs();
        // Steering angles are kept only for wheels still in the scan.
        wheelAngle.keySet().retainAll(scan.wheels().stream().map(w -> w.pos().asLong()).toList());
        // Jet commands and machine outputs are kept only for ids still present.
        jetCommand.keySet().retainAll(present);
        machineOutput.keySet().retainAll(present);

        links.sync(sl, scan.links(), gear);
        // Marks the cargo list stale, so the next cargoBlocks() call recomputes it.
        cargoFresh = false;

        // Every rescan republishes, so the goggle lines follow the new scan.
        publish();
    }

    /** The craft's block entities that no scanned part claims, other consoles excluded. */
    private List<BlockEntity> cargoOf(ServerLevel sl) {
        // Off a craft there is no cargo.
        if (!scan.onCraft()) {
            return List.of();
        }
        // Every position a scanned part owns. Anything else on the bodies, other than a console,
        // counts as cargo.
        Set<BlockPos> known = new HashSet<>();
        scan.wheels().forEach(w -> known.add(w.pos()));
        scan.props().forEach(p -> known.add(p.pos()));
        scan.swivels().forEach(s -> known.add(s.pos()));
        scan.links().forEach(l -> known.add(l.pos()));
        known.addAll(scan.usedGovernors());
        scan.machines().forEach(m -> known.add(m.governor()));
        List<BlockEntity> out = new ArrayList<>();
        for (BlockEntity be : Vcc4Scanner.onBodies(sl, scan, this)) {
            if (!known.contains(be.getBlockPos()) && !(be instanceof Vcc4BE)) {
                out.add(be);
            }
        }
        return out;
    }

    /** Rebuilds the input of every swivel and machine from the setup. */
    private void refreshInputs() {
        // Swivels are listed with their proposed input and a false flag; machines with a true flag
        // and no proposal.
        List<VehicleSetup.InputPart> parts = new ArrayList<>();
        for (Vcc4Scanner.Swivel s : scan.swivels()) {
            parts.add(new VehicleSetup.InputPart(s.pos().asLong(), false, swivelProposal(s)));
        }
        for (Vcc4Scanner.Machine m : scan.machines()) {
            parts.add(new VehicleSetup.InputPart(m.governor().asLong(), true, null));
        }
        // The setup turns these parts into the map that moveSwivels, driveMachines and inputOf all
        // read.
        inputs = gear.inputs(parts);
        // Coupler proposals depend on the inputs just built, so they must follow them.
        gear.proposeCouplers(inputs);
    }

    /** The proposed input of a swivel, or {@code null} for no proposal. */
    private @Nullable PartInput swivelProposal(Vcc4Scanner.Swivel s) {
        // The articulation joint is proposed as steering.
        if (joint != null && joint.equals(s.pos())) {
            return PartInput.STEER;
        }
        int far = otherBody(s);
        // An unlocked swivel whose far side carries a wheeled body is proposed Off, so the console
        // leaves it free.
        if (far > 0 && !s.locked() && hasWheels(far)) {
            return PartInput.OFF;
        }
        // A swivel listed by a machine is proposed Off as well, so the console does not move it
        // itself.
        for (Vcc4Scanner.Machine m : scan.machines()) {
            if (m.swivels().contains(s.pos())) {
                return PartInput.OFF;
            }
        }
        // Null means no proposal: the setup falls back to its own default.
        return null;
    }

    /** The body on the far side of a bearing, or -1. */
    private int otherBody(Vcc4Scanner.Swivel s) {
        if (s.body() == 0) {
            // From the main body, the far side is whatever the swivel carries. From a part body,
            // only a swivel carrying the main body points back to its own body. For example, a
            // swivel on body 2 carrying body 0 gives 2, and one on body 2 carrying body 3 gives
            // -1.
            return s.carries();
        }
        return s.carries() == 0 ? s.body() : -1;
    }

    private boolean hasWheels(int body) {
        for (Vcc4Scanner.Wheel w : scan.wheels()) {
            if (w.body() == body) {
                return true;
            }
        }
        return false;
    }

    private SteerPreset proposal() {
        // The proposal depends on the axle count, on articulation, and on whether each side has
        // its own governors.
        return SteerPreset.proposal(axles.size(), articulated, sidesOnOwnGovernors());
    }

    /**
     * Whether every governed main-body wheel sits clearly on one side, no governor
     * drives both sides, and both sides are driven.
     */
    private boolean sidesOnOwnGovernors() {
        // Left and right wheel counts per governor, keyed by the governor's position.
        Map<BlockPos, int[]> sides = new HashMap<>();    // [left wheels, right wheels]
        for (int wi = 0; wi < scan.wheels().size(); wi++) {
            if (specOf[wi] < 0) {
                continue;
            }
            BlockPos gov = scan.governorFor(scan.wheels().get(wi).pos());
            // Wheels with no governor, or an excluded one, do not count.
            if (gov == null || gear.governorExcluded(gov.asLong())) {
                continue;
            }
            double y = wheelSpecs.get(specOf[wi]).lateral();
            int[] s = sides.computeIfAbsent(gov, g -> new int[2]);
            // A quarter-block dead band: a governed wheel within 0.25 of the console's line has no
            // side and rules the layout out. For example, lateral -1.5 counts left, and 0.1 makes
            // the method return false at once.
            if (y < -0.25) {
                s[0]++;
            } else if (y > 0.25) {
                s[1]++;
            } else {
                return false;   // a governed wheel on the centreline
            }
        }
        boolean left = false, right = false, mixed = false;
        for (int[] s : sides.values()) {
            if (s[0] > 0 && s[1] > 0) {
                mixed = true;
            }
            left |= s[0] > 0;
            right |= s[1] > 0;
        }
        // For example, governor A with 2 left wheels and governor B with 2 right wheels give true.
        // One governor with 2 on each side is mixed and gives false, and a layout with only left
        // wheels gives false for lacking a right side.
        return !mixed && left && right;
    }

    // ---- frames --------------------------------------------------------------

    private void findJoint() {
        // Cleared at every call, so a joint that is gone no longer counts.
        joint = null;
        articulated = false;
        // With two or more main-body axles, no joint is sought and the vehicle is not articulated.
        if (axles.size() > 1) {
            return;
        }
        for (Vcc4Scanner.Swivel s : scan.swivels()) {
            // An assembled, locked swivel carrying a body with wheels is the joint.
            int other = otherBody(s);
            // other above zero excludes both -1 and the main body. The first match wins, and its
            // position also gets the STEER proposal in swivelProposal.
            if (other > 0 && s.assembled() && s.locked() && hasWheels(other)) {
                joint = s.pos();
                articulated = true;
                return;
            }
        }
    }

    /** The physics centre of mass, or else the mean of the main-body wheel contacts. */
    private void findCentreOfMass() {
        // The physics centre of mass in the main body's local coordinates, taken only when it is
        // present and finite in every component.
        Vector3d c = SableBridge.centerOfMassLocal(SableBridge.subLevelAccessOf(this));
        if (c != null && finite(c)) {
            com = c;
            comMeasured = true;
            return;
        }
        comMeasured = false;
        Vector3d sum = new Vector3d();
        int n = 0;
        for (Vcc4Scanner.Wheel w : scan.wheels()) {
            if (w.body() != 0) {
                continue;
            }
            sum.add(w.contact());
            n++;
        }
        // With no main-body wheels, the console block's centre is used. For example, contacts at
        // (0,0,2) and (0,0,-2) give (0,0,0).
        com = n > 0 ? sum.div(n) : Vcc4Scanner.centre(worldPosition);
    }

    /**
     * Recomputes every part frame from the body orientations, holding each body's
     * anchor point fixed; falls back to the parent's rotation about the joint.
     */
    private void updateFrames() {
        List<Vcc4Scanner.Body> bodies = scan.bodies();
        // There is always at least one frame, and index 0 is always the identity, even when the
        // scan found no bodies.
        Frame[] out = new Frame[Math.max(1, bodies.size())];
        out[0] = Frame.IDENTITY;
        Object mainAccess = SableBridge.subLevelAccessOf(this);
        for (int i = 1; i < out.length; i++) {
            Vcc4Scanner.Body b = bodies.get(i);
            Frame frame = null;
            // The body's anchor block centre, in the body's own frame.
            Vector3d from = Vcc4Scanner.centre(b.anchor());
            if (mainAccess != null && b.handle() != null) {
                // Measured frame: the main orientation's conjugate times the part's orientation
                // gives part-to-main rotation. The anchor is carried to world and back into
                // main-local coordinates to give its place on the main frame.
                Quaterniond qc = SableBridge.bodyOrientation(mainAccess);
                Quaterniond qp = SableBridge.bodyOrientation(b.handle());
                Vector3d contactWorld = SableBridge.localToWorld(b.handle(), from);
                Vector3d to = contactWorld == null ? null : SableBridge.worldToLocal(mainAccess, contactWorld);
                if (qc != null && qp != null && to != null && finite(to)) {
                    // For a unit quaternion the conjugate is its inverse. Normalising removes
                    // drift, and a non-finite w rejects the measurement in favour of the fallback.
                    Quaterniond q = new Quaterniond(qc).conjugate().mul(qp).normalize();
                    if (Double.isFinite(q.w)) {
                        frame = new Frame(q, from, to, true);
                    }
                }
            }
            if (frame == null) {
                // Fallback: the parent must have a lower index so its frame is already built;
                // otherwise the main frame is used. The parent's rotation is copied, and the
                // anchor is pinned to the body's joint as placed through the parent frame, or to
                // the console centre when there is no joint.
                Frame parent = out[b.parent() >= 0 && b.parent() < i ? b.parent() : 0];
                Vector3d to = b.joint() == null ? Vcc4Scanner.centre(worldPosition)
                        : parent.point(Vcc4Scanner.centre(b.joint()));
                frame = new Frame(new Quaterniond(parent.q()), from, to, false);
            }
            out[i] = frame;
        }
        // The array is replaced in one assignment, so frame() keeps reading the previous frames
        // until the new set is complete.
        frames = out;
    }

    private Frame frame(int body) {
        // A negative, out-of-range or empty index falls back to the identity, so an unknown body
        // is treated as the main body rather than throwing.
        return body < 0 || body >= frames.length || frames[body] == null ? Frame.IDENTITY : frames[body];
    }

    /** A point in body {@code body}'s frame placed on the main frame. */
    Vector3d onMain(int body, Vector3d point) {
        // Body 0 returns the same vector, not a copy, unlike the other bodies, so callers must not
        // change the result in place.
        return body == 0 ? point : frame(body).point(point);
    }

    /** The body on the far side of the articulation joint, or -1. */
    private int articulatedHalf() {
        // -1 unless findJoint found an articulation joint that is still among the scanned swivels.
        if (!articulated || joint == null) {
            return -1;
        }
        for (Vcc4Scanner.Swivel s : scan.swivels()) {
            if (s.pos().equals(joint)) {
                return otherBody(s);
            }
        }
        return -1;
    }

    String driverName() {
        // "?" when the driver is offline, and empty when there is no driver or on the client.
        if (driver != null && level instanceof ServerLevel sl) {
            ServerPlayer player = sl.getServer().getPlayerList().getPlayer(driver);
            return player == null ? "?" : player.getGameProfile().getName();
        }
        return "";
    }

    Vcc4Scanner.Scan scan() {
        return scan;
    }

    VehicleSetup setup() {
        return gear;
    }

    boolean driving() {
        return driver != null;
    }

    /** True when {@code body}'s frame was measured rather than inferred. */
    boolean framePlaced(int body) {
        return frame(body).placed();
    }

    DriveModel.Output lastOutput() {
        return lastOutput;
    }

    double forwardSpeed() {
        return forwardSpeed;
    }

    Vector3d com() {
        return com;
    }

    /** A direction in body {@code body}'s frame rotated onto the main frame. */
    Vector3d dirOnMain(int body, Vector3d v) {
        // Always a fresh vector, even for body 0, unlike onMain.
        return body == 0 ? new Vector3d(v) : frame(body).dir(v);
    }

    /** The learned wheel gearing, 1.0 until learned. */
    double wheelRatio(long pos) {
        // 1.0 before learning, so the first commands pass the wheel rpm straight through to the
        // governor.
        return wheelRatio.getOrDefault(pos, 1.0);
    }

    /** The learned thrust per governor rpm, 0 until learned. */
    double propGain(long pos) {
        return propGain.getOrDefault(pos, 0.0);
    }

    /** Forces a rescan on the next tick. */
    void requestRescan() {
        // Clamped to 1, so the next serverTick's pre-decrement reaches zero and rescans.
        scanCooldown = Math.min(scanCooldown, 1);
    }

    void publishNow() {
        publish();
    }

    // ---- seat ----------------------------------------------------------------

    private void updateDriver(ServerLevel sl, long now) {
        // The co-driver is checked first. A co-driver who left is dropped before the driver check,
        // so handOver never promotes someone who is no longer seated.
        if (coDriver != null) {
            ServerPlayer co = sl.getServer().getPlayerList().getPlayer(coDriver);
            if (co == null || seatScore(co) <= 0.0) {
                dropCoDriver(co, "You left the seat.");
            }
        }

        ServerPlayer current = driver == null ? null : sl.getServer().getPlayerList().getPlayer(driver);
        // The driver counts as gone when offline or when the seat no longer scores above zero.
        if (driver != null && (current == null || seatScore(current) <= 0.0)) {
            // With a co-driver present the seat passes on instead of the console being released.
            if (coDriver != null) {
                handOver(current);
            } else {
                // An offline driver gets no message. A rider who left while a route drives is told
                // that it drives on.
                release(sl, current, current == null ? null
                        : (routeDriving ? "You left the seat: the route drives on."
                        : "You left the seat: the vehicle is stopped and parked."));
            }
        }

        // Seats are searched every tenth tick, and only while a seat is free.
        if (now % 10 != 0 || !scan.onCraft() || coDriver != null) {
            return;
        }
        ServerPlayer best = null;
        double bestScore = 0.0;
        for (ServerPlayer p : sl.players()) {
            // Skips non-passengers, spectators, the current driver, and anyone another live
            // console already seats.
            if (!p.isPassenger() || p.isSpectator() || p.getUUID().equals(driver) || drivingElsewhere(p)) {
                continue;
            }
            // The highest positive score wins. A score of 0 can never beat the starting bestScore.
            double score = seatScore(p);
            if (score > bestScore) {
                bestScore = score;
                best = p;
            }
        }
        if (best == null) {
            return;
        }
        // With a driver already seated, the best other rider becomes co-driver instead.
        if (driver != null) {
            addCoDriver(best, now);
            return;
        }
        driver = best.getUUID();
        DRIVING.put(driver, new WeakReference<>(this));
        // The craft claim lets other consoles on the same craft see that it is driven and keep
        // their park brakes off.
        UUID craft = craftId();
        if (craft != null) {
            DRIVEN_CRAFTS.put(craft, new WeakReference<>(this));
        }
        // Keys from an earlier seat are cleared, and the input timeout restarts from now.
        held = HeldKeys.NONE;
        lastInputTick = now;
        // A route under way keeps its drive state across the seat change.
        if (!routeDriving) {
            drive.reset();
            liftLever.reset();
        }
        // Calibration spins are armed for the first CALIBRATION_TICKS driven ticks.
        calibrationTicks = CALIBRATION_TICKS;
        // Governors refused earlier are forgotten, so each gets another try under the new driver.
        foreignGovernors.clear();
        parked = false;
        towed = false;
        helmTick = now;
        // Whether the vehicle stood still when the seat was taken, within 3 of zero speed.
        helmStill = Math.abs(measureForwardSpeed()) <= 3.0;
        // helmWatch becomes the list sent just below, so syncHelm stays quiet until the keymap's
        // keys in use change.
        helmWatch = gear.keymap.keysInUse();
        Vcc4HelmPacket pay = new Vcc4HelmPacket(worldPosition, true, helmWatch);
        PacketDistributor.sendToPlayer(best, pay);
        best.displayClientMessage(Component.literal("You are driving. Right-click the console for the keys.")
                .withStyle(ChatFormatting.GREEN), true);
        // The greeting plays only when it is switched on, the vehicle is nearly still, and at
        // least one lamp has a role. The advancement is awarded only then.
        if (hail(sl, now)) {
            ModAdvancements.award(best, "transport/hail");
        }

        publish();
    }

    /**
     * Plays the greeting on the lamps when the vehicle stands still and the greeting
     * is on. Returns whether any lamp took part.
     */
    private boolean hail(ServerLevel sl, long now) {
        // Off, or moving faster than 3: no greeting and no lamp involved.
        if (!gear.greeting || Math.abs(measureForwardSpeed()) > 3.0) {
            return false;
        }
        List<Vcc4Scanner.Link> lamps = scan.links().stream().filter(Vcc4Scanner.Link::isLamp).toList();
        if (lamps.isEmpty()) {
            return false;
        }
        // Each lamp's offsets across and along the nose from the console, with lamps on other
        // bodies placed on the main frame first.
        double[] lat = new double[lamps.size()];
        double[] lon = new double[lamps.size()];
        for (int i = 0; i < lamps.size(); i++) {
            Vector3d w = onMain(lamps.get(i).body(), Vcc4Scanner.centre(lamps.get(i).pos()));
            lat[i] = lateral(w);
            lon[i] = longitudinal(w);
        }
        // places[i] belongs to lamps[i], so the index ties each lamp to its place below.
        HailSequence.Place[] places = HailSequence.place(lat, lon);
        Map<Long, HailSequence.Role> roles = new HashMap<>();
        Map<Long, HailSequence.Place> at = new HashMap<>();
        for (int i = 0; i < lamps.size(); i++) {
            long id = lamps.get(i).pos().asLong();
            // Lamps whose source maps to no role stay out of the sequence and out of the returned
            // result.
            HailSequence.Role role = HailSequence.Role.of(gear.linkSourceFor(id));
            if (role != null) {
                roles.put(id, role);
                at.put(id, places[i]);
            }
        }
        links.hail(sl, now, roles, at);
        return !roles.isEmpty();
    }

    private void addCoDriver(ServerPlayer player, long now) {
        // Claims the player in the shared seat map. The helm packet carries the keys in use
        // directly, without touching helmWatch.
        coDriver = player.getUUID();
        DRIVING.put(coDriver, new WeakReference<>(this));
        coHeld = HeldKeys.NONE;
        coLastInputTick = now;
        PacketDistributor.sendToPlayer(player, new Vcc4HelmPacket(worldPosition, true, gear.keymap.keysInUse()));
        player.displayClientMessage(Component.literal(
                "You are co-driving with " + driverName() + ": your keys count with theirs.")
                .withStyle(ChatFormatting.GREEN), true);
        publish();
    }

    /** Closes the second seat; the driver keeps driving. */
    private void dropCoDriver(@Nullable ServerPlayer co, @Nullable String msg) {
        if (coDriver == null) {
            return;
        }
        // The claim is removed only while it still points at this console, so one another console
        // took meanwhile survives.
        WeakReference<Vcc4BE> claim = DRIVING.get(coDriver);
        if (claim != null && claim.get() == this) {
            DRIVING.remove(coDriver, claim);
        }
        coDriver = null;
        coHeld = HeldKeys.NONE;
        // An offline co-driver gets nothing sent, but the seat still closes and the overlay is
        // republished.
        if (co != null) {
            PacketDistributor.sendToPlayer(co, new Vcc4HelmPacket(worldPosition, false, new int[0]));
            if (msg != null) {
                co.displayClientMessage(Component.literal(msg), true);
            }
        }
        publish();
    }

    /** The driver left: the co-driver takes over with their held keys, the drive state carries on. */
    private void handOver(@Nullable ServerPlayer outgoing) {
        if (driver != null) {
            // The outgoing driver's claim is removed only if it is still this console's.
            WeakReference<Vcc4BE> claim = DRIVING.get(driver);
            if (claim != null && claim.get() == this) {
                DRIVING.remove(driver, claim);
            }
        }
        // The co-driver's keys and last input time carry over, so there is no timeout gap. The
        // drive model, craft claim and helmWatch are left as they are.
        driver = coDriver;
        held = coHeld;
        lastInputTick = coLastInputTick;
        coDriver = null;
        coHeld = HeldKeys.NONE;
        // An offline outgoing driver gets no packet or message.
        if (outgoing != null) {
            PacketDistributor.sendToPlayer(outgoing, new Vcc4HelmPacket(worldPosition, false, new int[0]));
            outgoing.displayClientMessage(Component.literal(
                    "You left the seat: " + driverName() + " drives on."), true);
        }
        publish();
    }

    private double seatScore(ServerPlayer p) {
        // Only riders can score. The rest of the rule is in SeatRule.
        if (!p.isPassenger()) {
            return 0.0;
        }
        // SeatRule weighs the craft the player's seat belongs to, this console's craft, and the
        // seat's offset from the console. Callers treat any score above zero as seated here.
        return SeatRule.score(
                Vcc4Reflect.seatCraftId(p), craftId(),
                SeatReach.offset(p, worldPosition, SableBridge.subLevelAccessOf(this)));
    }

    /** The craft this console is part of. */
    @Override
    public @Nullable UUID craftId() {
        // Null when the console is not on a craft.
        return SableBridge.subLevelId(SableBridge.subLevelAccessOf(this));
    }

    private boolean drivingElsewhere(ServerPlayer p) {
        WeakReference<Vcc4BE> claim = DRIVING.get(p.getUUID());
        Vcc4BE owner = claim == null ? null : claim.get();
        // Taken elsewhere only by a different console that is live and still lists this player as
        // driver or co-driver.
        if (owner != null && owner != this && !owner.isRemoved()
                && (p.getUUID().equals(owner.driver) || p.getUUID().equals(owner.coDriver))) {
            return true;
        }
        // Any other claim by another console is stale, because its console is gone, removed or no
        // longer seats the player, so it is removed. A claim on this console is left alone.
        if (claim != null && owner != this) {
            DRIVING.remove(p.getUUID(), claim);   // stale claim
        }
        return false;
    }

    /** Whether another console drives this same craft. */
    private boolean drivenByAnother() {
        UUID id = craftId();
        if (id == null) {
            return false;
        }
        WeakReference<Vcc4BE> claim = DRIVEN_CRAFTS.get(id);
        Vcc4BE owner = claim == null ? null : claim.get();
        // A claim counts only while its console is live and has a driver or a driving route.
        // Anything else is removed as stale.
        if (owner == null || owner.isRemoved() || (owner.driver == null && !owner.routeDriving)) {
            if (claim != null) {
                DRIVEN_CRAFTS.remove(id, claim);   // stale claim
            }
            return false;
        }
        // A live claim by this console is not another console's.
        return owner != this;
    }

    private void syncHelm(ServerPlayer player, boolean tell) {
        int[] watched = gear.keymap.keysInUse();
        // Sent only when the keys in use changed.
        if (Arrays.equals(watched, helmWatch)) {
            return;
        }
        if (tell) {
            // Only the driver's send updates helmWatch. See the co-driver call in serverTick.
            helmWatch = watched;
        }
        PacketDistributor.sendToPlayer(player, new Vcc4HelmPacket(worldPosition, true, watched));
    }

    /** Hands the console back to nobody, with an optional line in the action bar. */
    private void release(ServerLevel sl, @Nullable ServerPlayer player, @Nullable String message) {
        // The co-driver is dropped first, and gets a message only when this release has one.
        if (coDriver != null) {
            ServerPlayer co = sl.getServer().getPlayerList().getPlayer(coDriver);
            dropCoDriver(co, message == null ? null
                    : "The vehicle was let go: you are no longer co-driving.");
        }
        // The released player's client is told the helm is off.
        if (player != null) {
            PacketDistributor.sendToPlayer(player, new Vcc4HelmPacket(worldPosition, false, new int[0]));
            if (message != null) {
                player.displayClientMessage(Component.literal(message), true);
            }
        }
        // Seat and craft claims are removed only while they still point at this console.
        if (driver != null) {
            WeakReference<Vcc4BE> ref = DRIVING.get(driver);
            if (ref != null && ref.get() == this) {
                DRIVING.remove(driver, ref);
            }
        }
        // A route drives on when a rider leaves (a player is given) or goes offline (no player and
        // no message); a removal with its driver offline still releases fully.
        boolean routeGoesOn = routeDriving && (player != null || message == null);
        UUID id = craftId();
        // The craft claim stays while the route drives on.
        if (id != null && !routeGoesOn) {
            WeakReference<Vcc4BE> ref = DRIVEN_CRAFTS.get(id);
            if (ref != null && ref.get() == this) {
                DRIVEN_CRAFTS.remove(id, ref);
            }
        }
        // The seat is always emptied, whatever the route does.
        driver = null;
        held = HeldKeys.NONE;
        heldThisTick = HeldKeys.NONE;
        helmWatch = new int[0];
        // A route keeps driving when a rider leaves its seat or goes offline.
        if (routeGoesOn) {
            publish();
            return;
        }
        // Full release: drive state, control values, jet and machine outputs, leases and hardware
        // all go back to rest.
        drive.reset();
        liftLever.reset();
        lastOutput = DriveModel.Output.idle(gear.options.lockDeg());
        Arrays.fill(controlValue, 0.0);
        jetCommand.clear();
        machineOutput.clear();
        starved.clear();
        train.release();
        // Every thrust lease held under this console's id is released at once.
        Vcc4ThrustLeases.releaseAll(sl, controllerId);
        foreignJets.clear();
        machineAxes.values().forEach(MachineAxis::reset);
        releaseHardware(sl);
        publish();
    }

    /**
     * Lets go of the governors, returns unlatched swivels to zero and clears the
     * wheel overrides.
     */
    private void releaseHardware(ServerLevel sl) {
        // Only the governors this console actually commanded are released.
        for (BlockPos g : ownedGovernors) {
            RpmGovernorBE gov = governorAt(sl, g);
            if (gov != null) {
                gov.releaseOwnership(controllerId);
            }
        }
        ownedGovernors.clear();

        for (Vcc4Scanner.Swivel s : scan.swivels()) {
            long id = s.pos().asLong();
            PartInput input = inputOf(id);
            // Swivels set Off are left alone, as are latched ones. The others go back to zero in
            // their state and in the saved angle.
            if (input == PartInput.OFF || gear.auxSettingFor(id, input).latched()) {
                continue;   // unused, or latched where it got to
            }
            AuxAxis axis = auxAxes.get(id);
            if (axis != null) {
                axis.set(0.0);
            }
            auxAngle.put(id, 0.0);
            BlockEntity be = SableBridge.getBlockEntityOnContraption(sl, s.pos());
            // The block itself is only turned back when it is assembled and locked.
            if (be != null && s.assembled() && s.locked()) {
                Vcc4Reflect.setSwivelAngle(sl, be, 0.0);
            }
        }
        // Brake and yaw overrides are cleared for every scanned wheel.
        for (Vcc4Scanner.Wheel w : scan.wheels()) {
            Vcc4BrakeOverrides.clear(w.pos());
            Vcc4YawOverrides.clear(w.pos());
        }
        wheelAngle.clear();
    }

    // ---- one drive tick -------------------------------------------------------

    private void idleTick(long now) {
        // Whether another vehicle tows this one now. It feeds the park-brake decision and is shown
        // on the goggles.
        towed = train.towedNow(now);
        train.idle(now);
        // The park brake needs all of these: the option on, a craft, wheels, the brake hook, no
        // other console driving this craft, and no tow.
        boolean wantPark = gear.options.parkBrake() && scan.onCraft() && !scan.wheels().isEmpty()
                && Vcc4Reflect.brakeMixinApplied() && !drivenByAnother() && !towed;
        if (wantPark) {
            for (Vcc4Scanner.Wheel w : scan.wheels()) {
                // Wheels the train leaves alone are not braked. The brake is set for this tick
                // only, so it is renewed on every idle tick.
                if (!train.leftAlone(w.body())) {
                    Vcc4BrakeOverrides.setForTick(w.pos(), FULL_BRAKE, now);
                }
            }
        }
        // Publishing only on a change keeps idle ticks from resending the overlay.
        if (wantPark != parked) {
            parked = wantPark;
            publish();
        }
    }

    @Override
    public void acceptInput(ServerPlayer player, HeldKeys keys) {
        if (level == null) {
            return;
        }
        // Keys from any other player are ignored, and a null key set counts as nothing held.
        if (driver != null && driver.equals(player.getUUID())) {
            held = keys == null ? HeldKeys.NONE : keys;
            lastInputTick = level.getGameTime();
        } else if (coDriver != null && coDriver.equals(player.getUUID())) {
            coHeld = keys == null ? HeldKeys.NONE : keys;
            coLastInputTick = level.getGameTime();
        }
    }

    private void driveTick(ServerLevel sl, long now, HeldKeys keys) {
        // The order matters. Jets are read and speed measured first, then the drive output is
        // built. Wheels and jets fill govSum, machines overwrite their own governors' entries, and
        // only then are the governors commanded and the gearing learned from what they applied.
        runtimeProblems.clear();
        readJets(sl);
        Keymap km = gear.keymap;
        forwardSpeed = measureForwardSpeed();
        boolean jetDriven = jetDrive();
        double steerAxis = km.axis(Control.STEER, keys);
        // The lift lever steps every drive tick, so a held lift keeps its value while the key is
        // released.
        double lift = liftLever.step(gear.liftHoldFor(jetDriven), km.axis(Control.LIFT, keys));
        double slide = km.axis(Control.SLIDE, keys);
        // Whether jets are needed this tick besides the wheels.
        boolean jetsNeeded = gear.preset == SteerPreset.SKID && steerAxis != 0.0
                || (lift != 0.0 && hasJob(JetMixer.Job.LIFT))
                || (slide != 0.0 && hasJob(JetMixer.Job.SLIDE))
                || auxJetDemand(keys);
        DriveModel.Output out;
        // Under a route the drive model follows the route's output, so its state matches the route
        // when a rider takes over.
        if (routeDriving) {
            out = route.output(gear.options, forwardSpeed);
            drive.follow(out);
        } else {
            // The last input says whether wheels can drive: no jet drive, and at least one wheel.
            DriveModel.Inputs inputs = new DriveModel.Inputs(
                    km.axis(Control.THROTTLE, keys),
                    steerAxis,
                    km.held(Control.BRAKE, keys),
                    km.held(Control.BOOST, keys),
                    forwardSpeed,
                    jetsNeeded,
                    !jetDriven && !scan.wheels().isEmpty());
            out = drive.step(gear.options, inputs);
        }
        lastOutput = out;
        // Throttle, steer, brake and boost come from the shaped output rather than the raw keys,
        // so swivels, machines and lamps bound to them follow the drive model. Every other control
        // uses its raw key axis.
        for (Control c : Control.values()) {
            controlValue[c.ordinal()] = switch (c) {
                case THROTTLE -> out.throttle();
                case STEER -> out.steer();
                case BRAKE -> out.braking() ? 1.0 : 0.0;
                case BOOST -> out.boosting() ? 1.0 : 0.0;
                case LIFT -> lift;
                default -> km.axis(c, keys);
            };
        }
        // A route may pulse one aux control.
        if (routeDriving) {
            int fire = route.pulsedAux();
            // Out-of-range indices, including a negative "none", pulse nothing.
            if (fire >= 0 && fire < ROUTE_AUX.length) {
                controlValue[ROUTE_AUX[fire].ordinal()] = 1.0;
            }
        }

        // Per governor, a sum and count of demands. command() gives each governor their mean.
        Map<BlockPos, double[]> govSum = new HashMap<>();

        // The turn centre is computed once here and handed to the train for the bodies it drives.
        double[] turn = GroundSteer.turnCentre(wheelSpecs, axles, gear.rolesFor(axles.size()),
                gear.preset, out.steer(), out.lockDeg());
        train.tick(sl, now, out, turn);

        driveWheels(now, out, govSum);
        driveJets(sl, out, keys, govSum, jetDriven, lift, slide);
        moveSwivels(sl);
        driveMachines(govSum);
        commandGovernors(sl, govSum);
        learn(sl);
        status = statusLine(out);
    }

    /** True when any jet's aux control is held. */
    private boolean auxJetDemand(HeldKeys keys) {
        // Checks each jet's role for an aux control and whether that control's axis is non-zero.
        for (Vcc4Scanner.Prop p : scan.props()) {
            Control verb = gear.jetRoleFor(p.pos().asLong()).auxControl();
            if (verb != null && gear.keymap.axis(verb, keys) != 0.0) {
                return true;
            }
        }
        return false;
    }

    private void driveWheels(long now, DriveModel.Output out, Map<BlockPos, double[]> govSum) {
        // No wheels means no steering or wheel demand at all.
        if (scan.wheels().isEmpty()) {
            return;
        }
        int axleCount = axles.size();
        // One command per wheelSpec, in spec order, which is why specOf indexes into it.
        List<GroundSteer.Command> cmds = GroundSteer.solve(wheelSpecs, axles, gear.rolesFor(axleCount),
                gear.drivenFor(axleCount), gear.preset, out.steer(), out.throttle(), out.lockDeg());
        // The brake signal is written to every commanded wheel below.
        int braking = out.brakeSignal();
        // NaN means no steered wheel was commanded this tick.
        traceWheelWant = Double.NaN;
        traceWheelSent = Double.NaN;

        for (int wi = 0; wi < scan.wheels().size(); wi++) {
            Vcc4Scanner.Wheel w = scan.wheels().get(wi);
            // A wheel on a body the train has planned for is driven by the train, and the console
            // does nothing more with it.
            Vcc4Train.Plan plan = w.body() > 0 ? train.planFor(w.body()) : null;
            if (plan != null) {
                train.driveWheel(now, w, plan, govSum, wheelAngle);
                continue;
            }
            // A wheel the train leaves alone gets no command and loses its recorded angle.
            if (train.leftAlone(w.body())) {
                wheelAngle.remove(w.pos().asLong());
                continue;
            }
            GroundSteer.Command cmd = specOf[wi] >= 0 && specOf[wi] < cmds.size()
                    ? cmds.get(specOf[wi]) : new GroundSteer.Command(0.0, out.throttle(), true);
            if (cmd.commanded()) {
                // The angle is written for this tick both as signal steps on its positive or
                // negative side and as a direct yaw. For example, -12 degrees gives 0 positive
                // steps and signalSteps(-12) negative ones.
                int steps = GroundSteer.signalSteps(cmd.angleDeg());
                int positive = cmd.angleDeg() > 0.0 ? steps : 0;
                int negative = cmd.angleDeg() < 0.0 ? steps : 0;
                WheelMountSteeringOverrides.setForTick(w.pos(), positive, negative, now);
                Vcc4YawOverrides.setForTick(w.pos(), cmd.angleDeg(), now);
                // Only the first wheel on a steer axle is traced. The sent value is clamped to 30
                // either way, so a wanted 40 is traced as sent 30.
                if (Double.isNaN(traceWheelWant) && steeredSpec(specOf[wi], axleCount)) {
                    traceWheelWant = cmd.angleDeg();
                    traceWheelSent = Math.max(-30.0, Math.min(30.0, cmd.angleDeg()));
                }
                Vcc4BrakeOverrides.setForTick(w.pos(), braking, now);
                wheelAngle.put(w.pos().asLong(), cmd.angleDeg());
            } else {
                wheelAngle.remove(w.pos().asLong());
            }
            BlockPos gov = scan.governorFor(w.pos());
            if (gov != null && !gear.governorExcluded(gov.asLong())) {
                // A crosswise wheel adds no demand to its governor.
                double along = wheelForwardSign(w);
                if (along != 0.0) {
                    // Wheel rpm divided by the learned ratio gives governor rpm. For example,
                    // drive 0.5, maxRpm 128, along -1 and ratio 2 give -64 rpm and a demand of
                    // -32; a flipped governor makes it +32.
                    double rpm = cmd.drive() * gear.options.maxRpm() * along;
                    double ratio = wheelRatio.getOrDefault(w.pos().asLong(), 1.0);
                    if (gear.governorFlipped(gov.asLong())) {
                        ratio = -ratio;
                    }
                    accumulate(govSum, gov, rpm / ratio);
                }
            }
        }
    }

    // The first steered wheel's wanted angle and the angle clamped to +-30 degrees this tick.
    private double traceWheelWant = Double.NaN;
    private double traceWheelSent = Double.NaN;

    /** True when the wheel spec sits on a steer axle. */
    private boolean steeredSpec(int spec, int axleCount) {
        // Specs outside the list are never steered.
        if (spec < 0 || spec >= wheelSpecs.size()) {
            return false;
        }
        // Axle index per spec, then the role of that axle.
        int[] axleOf = AxleLayout.axleOf(wheelSpecs.size(), axles);
        AxleRole[] roles = gear.rolesFor(axleCount);
        int axle = axleOf[spec];
        return axle >= 0 && axle < roles.length && roles[axle] == AxleRole.STEER;
    }

    /** +1 or -1 as the wheel pushes along or against the nose; 0 when it sits crosswise. */
    double wheelForwardSign(Vcc4Scanner.Wheel w) {
        // Wheels on other bodies have their push direction rotated onto the main frame first.
        Vector3d along = w.push();
        if (w.body() != 0) {
            along = frame(w.body()).dir(along);
        }
        // The threshold applies to the dot with the unit nose. Against nose (0,0,1), a push of
        // (0.6,0,0.8) gives +1 and one of (1,0,0) gives 0.
        double d = along.dot(nose());
        return Math.abs(d) < 0.5 ? 0.0 : Math.signum(d);
    }

    private void driveJets(ServerLevel sl, DriveModel.Output out, HeldKeys keys, Map<BlockPos, double[]> props,
            boolean jetDriven, double lift, double slide) {
        // Both are rebuilt from scratch each drive tick, so a jet that stops being commanded or
        // taken clears here.
        jetCommand.clear();
        foreignJets.clear();
        if (scan.props().isEmpty()) {
            return;
        }
        Keymap km = gear.keymap;
        // A forward speed below -1 marks the vehicle as rolling backwards for the mixer.
        JetMixer.Demand demand = new JetMixer.Demand(
                km.held(Control.BOOST, keys),
                out.pushDir(),
                out.steer(),
                forwardSpeed < -1.0,
                out.throttle(),
                km.axis(Control.THROTTLE, keys),
                out.braking(),
                km.held(Control.BRAKE, keys),
                lift,
                slide,
                new double[]{km.axis(Control.AUX_A, keys), km.axis(Control.AUX_B, keys),
                        km.axis(Control.AUX_C, keys), km.axis(Control.AUX_D, keys)});
        JetMixer.Mode mode = new JetMixer.Mode(gear.jetsSteerWithoutBoost, jetDriven);
        for (Vcc4Scanner.Prop p : scan.props()) {
            long id = p.pos().asLong();
            // A jet the train leaves alone is recorded as commanded 0 and adds no demand.
            if (train.leftAlone(p.body())) {
                jetCommand.put(id, 0.0);
                continue;
            }
            // The train's command wins; NaN means it leaves the jet to the mixer.
            double trainRpm = train.jetCommand(p);
            double rpm = !Double.isNaN(trainRpm)
                    ? trainRpm : JetMixer.command(jetSpec(p), demand, mode);
            // Direct jets are commanded through their lease, and jetCommand records the throttle
            // they were actually given.
            if (p.direct()) {
                jetCommand.put(id, driveDirect(sl, p, rpm, demand, mode));
                continue;
            }
            jetCommand.put(id, rpm);
            BlockPos gov = scan.governorFor(p.pos());
            // A governed jet with no governor, an excluded one, or role OFF keeps its command for
            // display but adds no demand.
            if (gov == null || gear.governorExcluded(gov.asLong())
                    || gear.jetRoleFor(id) == JetRole.OFF) {
                continue;
            }
            // The sign is built from the learned prop sign, the governor flip and the jet
            // inversion, each negating it. For example, learned -1, a flipped governor and no
            // inversion give +1.
            int rule = propSign.getOrDefault(id, 1);
            if (gear.governorFlipped(gov.asLong())) {
                rule = -rule;
            }
            if (gear.jetInverted(id)) {
                rule = -rule;
            }
            // A command of 0.5 adds 128 rpm to the governor before averaging.
            accumulate(props, gov, rpm * MAX_PROP_RPM * rule);
        }
    }

    /** One tick of a direct jet: renew its lease, steer a vector nozzle, command its throttle. */
    private double driveDirect(ServerLevel sl, Vcc4Scanner.Prop p, double rpm,
            JetMixer.Demand demand, JetMixer.Mode mode) {
        // Returns the throttle actually given: 0 when the jet's role is OFF, its type is unknown,
        // or another console holds it.
        long id = p.pos().asLong();
        if (gear.jetRoleFor(id) == JetRole.OFF) {
            return 0.0;
        }
        double throttle = ThrustCommand.forKind(p.kind(), rpm);
        BlockEntity be = SableBridge.getBlockEntityOnContraption(sl, p.pos());
        Vcc4Jets.Type type = Vcc4Jets.of(be);
        if (type == null) {
            return 0.0;
        }
        // The lease is renewed every tick. A failure marks the jet as foreign and reports it under
        // its J index.
        if (!Vcc4ThrustLeases.renew(sl, p.pos(), controllerId, be, type)) {
            foreignJets.add(id);
            runtimeProblems.add("J" + (scan.props().indexOf(p) + 1)
                    + " is held by another console, so this one cannot fire it.");
            return 0.0;
        }
        float[] steer = null;
        if (p.kind() == JetKind.VECTOR) {
            // Only the first nozzle axis is steered; the second stays at 0.
            steer = new float[]{nozzleSteer(p, throttle, demand, mode), 0f};
            float[] at = type.nozzleTarget(be);
            // A nozzle whose target differs by more than 1e-4 on either axis is reported to the
            // lease as moved.
            if (at != null && (Math.abs(at[0] - steer[0]) > 1.0E-4f
                    || Math.abs(at[1] - steer[1]) > 1.0E-4f)) {
                Vcc4ThrustLeases.nozzleMoved(sl, p.pos(), controllerId);
            }
        }
        type.command(sl, be, throttle, steer);
        return throttle;
    }

    /** The nozzle steer for a vector jet on the main train body, or 0. */
    private float nozzleSteer(Vcc4Scanner.Prop p, double thrust, JetMixer.Demand demand,
            JetMixer.Mode mode) {
        // Steers only under positive thrust, on a body the train does not steer itself and whose
        // root is the main body.
        int frame = p.body();
        if (!(thrust > 0.0) || train.ownFrame(frame) || train.rootOf(frame) != 0) {
            return 0f;
        }
        // Nearly stopped while the train tows something that assists articulation: the nozzle
        // stays centred.
        if (Math.abs(forwardSpeed) < 1.0 && train.towsArticulatingAssist()) {
            return 0f;
        }
        // No turn demand means a centred nozzle.
        double turn = JetMixer.turnDemand(demand, mode);
        if (turn == 0.0) {
            return 0f;
        }
        JetMixer.Jet jet = jetSpec(p);
        if (Math.abs(jet.axisUp()) >= 0.7) {
            return 0f;   // a jet pointing mostly up or down does not steer
        }
        // The mount's right axis from VectorGimbal, negated and rotated onto the main frame.
        double[] mount = VectorGimbal.right(new double[]{p.axis().x, p.axis().y, p.axis().z});
        Vector3d dir = dirOnMain(frame, new Vector3d(-mount[0], -mount[1], -mount[2]));
        // The vertical part of the jet's offset crossed with the gimbal axis, i.e. the yaw moment
        // per unit thrust. VectorGimbal.steer scales the deflection by it.
        double tx = jet.forward() * dir.dot(right()) - jet.right() * dir.dot(nose());
        return VectorGimbal.steer(turn, thrust, tx);
    }

    /** Reads every direct jet once this tick. */
    private void readJets(ServerLevel sl) {
        // Fills the per-tick cache, so later reads this tick do not touch the world again.
        for (Vcc4Scanner.Prop p : scan.props()) {
            if (p.direct()) {
                jetReading(sl, p);
            }
        }
    }

    /** The jet's cached reading, without touching the world. */
    @Nullable Vcc4Jets.Reading jetReadingNow(Vcc4Scanner.Prop p) {
        return p.direct() ? jetReadings.get(p.pos().asLong()) : null;
    }

    /** The jet's reading, read at most once per game tick. */
    @Nullable Vcc4Jets.Reading jetReading(ServerLevel sl, Vcc4Scanner.Prop p) {
        if (!p.direct()) {
            return null;
        }
        long tick = sl.getGameTime();
        // A new game tick empties the cache before anything is read.
        if (tick != jetReadingsTick) {
            jetReadings.clear();
            jetReadingsTick = tick;
        }
        long id = p.pos().asLong();
        // containsKey tells a cached null apart from a jet not yet read.
        if (jetReadings.containsKey(id)) {
            return jetReadings.get(id);   // null included
        }
        Vcc4Jets.Reading read = Vcc4Jets.read(SableBridge.getBlockEntityOnContraption(sl, p.pos()));
        jetReadings.put(id, read);
        return read;
    }

    /**
     * The jet for the mixer: its position relative to the jet centre of mass and
     * its axis, both on the main frame. A trailer may supply its own.
     */
    private JetMixer.Jet jetSpec(Vcc4Scanner.Prop p) {
        // The role is looked up first because a trailer's own spec also depends on it.
        JetRole role = gear.jetRoleFor(p.pos().asLong());
        JetMixer.Jet onTrailer = train.trailerJetSpec(p, role);
        if (onTrailer != null) {
            return onTrailer;
        }
        // The position is taken relative to the train's jet centre of mass, as right, up and
        // forward offsets. The axis is given as its right, up and forward components.
        Vector3d c = onMain(p.body(), p.centre());
        Vector3d pa = p.body() == 0 ? p.axis() : frame(p.body()).dir(p.axis());
        Vector3d refC = train.jetCom();
        return new JetMixer.Jet(lateral(c) - lateral(refC), c.y - refC.y,
                longitudinal(c) - longitudinal(refC), pa.dot(right()), pa.y, pa.dot(nose()), role);
    }

    private boolean hasJob(JetMixer.Job job) {
        // Jets set OFF never count toward a job.
        for (Vcc4Scanner.Prop p : scan.props()) {
            if (gear.jetRoleFor(p.pos().asLong()) == JetRole.OFF) {
                continue;
            }
            if (JetMixer.jobOf(jetSpec(p)) == job) {
                return true;
            }
        }
        return false;
    }

    /** True when there are jets and no governed wheel sits on a driven main-body axle. */
    private boolean jetDrive() {
        // No jets means the wheels drive.
        if (scan.props().isEmpty()) {
            return false;
        }
        boolean[] driven = gear.drivenFor(axles.size());
        int[] axleOf = AxleLayout.axleOf(wheelSpecs.size(), axles);
        // Jet drive holds only when every governed, non-excluded wheel is a main-body wheel on an
        // undriven axle. A wheel on another body, or on a driven axle, rules it out. A vehicle
        // with jets and no governed wheels is jet-driven.
        for (int wi = 0; wi < scan.wheels().size(); wi++) {
            BlockPos gov = scan.governorFor(scan.wheels().get(wi).pos());
            if (gov == null || gear.governorExcluded(gov.asLong())) {
                continue;
            }
            int spec = specOf[wi];
            if (spec < 0) {
                return false;
            }
            int axle = spec < axleOf.length ? axleOf[spec] : -1;
            if (axle < 0 || axle >= driven.length || driven[axle]) {
                return false;
            }
        }
        return true;
    }

    private void moveSwivels(ServerLevel sl) {
        // Swivels set Off keep their angle and are not moved.
        for (Vcc4Scanner.Swivel s : scan.swivels()) {
            long id = s.pos().asLong();
            PartInput input = inputOf(id);
            if (input == PartInput.OFF) {
                continue;
            }
            // A new axis starts from the saved angle, so a reloaded console carries on from where
            // the swivel was.
            AuxAxis axis = auxAxes.computeIfAbsent(id, k -> {
                AuxAxis a = new AuxAxis();
                a.set(auxAngle.getOrDefault(k, 0.0));   // start from the saved angle
                return a;
            });
            double next = axis.step(gear.auxSettingFor(id, input), controlValue[input.control().ordinal()]);

            // A change above 1e-6 marks the block for saving, since auxAngle is persisted.
            Double prev = auxAngle.put(id, next);
            if (prev == null || Math.abs(prev - next) > 1e-6) {
                setChanged();
            }
            // Only an assembled, locked swivel that is a matching bearing has its angle written to
            // the block.
            if (s.assembled() && s.locked()) {
                BlockEntity be = SableBridge.getBlockEntityOnContraption(sl, s.pos());
                if (be != null && SableBridge.matchesSwivelBearing(be)) {
                    Vcc4Reflect.setSwivelAngle(sl, be, next);
                }
            }
        }
    }

    /** Steps every bound machine's axis and sets its governor's demand. */
    private void driveMachines(Map<BlockPos, double[]> govSum) {
        Keymap km = gear.keymap;
        for (Vcc4Scanner.Machine m : scan.machines()) {
            long id = m.governor().asLong();
            PartInput input = inputOf(id);
            // A machine set Off loses its recorded output and adds no demand.
            if (input == PartInput.OFF) {
                machineOutput.remove(id);
                continue;
            }
            Control c = input.control();
            MachineAxis.Setting setting = gear.machineSettingFor(id, m.runner());
            // A button, or an axis with both keys bound.
            boolean whole = !c.isAxis() || km.plus(c) != 0 && km.minus(c) != 0;
            // The axis is created on first use and steps with this tick's control value.
            double out = machineAxes.computeIfAbsent(id, k -> new MachineAxis())
                    .step(setting, controlValue[c.ordinal()], whole);
            machineOutput.put(id, out);
            // The machine's demand replaces anything else on its governor.
            govSum.put(m.governor(), new double[]{out * setting.rpm(), 1.0});
        }
    }

    // ---- governors -------------------------------------------------------------

    private PartInput inputOf(long pos) {
        return inputs.getOrDefault(pos, PartInput.OFF);
    }

    private void commandGovernors(ServerLevel sl, Map<BlockPos, double[]> govSum) {
        // Labels G1, G2 and so on follow the order of usedGovernors, the same order the snapshot
        // and the skid-steer problem use.
        int n = 0;
        for (BlockPos g : scan.usedGovernors()) {
            n++;
            // A governor is left alone when it is excluded in the setup or the train keeps its
            // hands off it.
            command(sl, g, govSum, gear.governorExcluded(g.asLong()) || train.handsOff().contains(g), true, "G" + n);
        }
        int m = 0;
        for (Vcc4Scanner.Machine machine : scan.machines()) {
            m++;
            // Machines are labelled M1 and so on. Input Off leaves them alone, and they never get
            // calibration spins.
            command(sl, machine.governor(), govSum, inputOf(machine.governor().asLong()) == PartInput.OFF, false, "M" + m);
        }
    }

    /**
     * Writes one governor's command: the average of the demands on it, or a small
     * calibration spin. A governor left alone is released.
     */
    private void command(ServerLevel sl, BlockPos gov, Map<BlockPos, double[]> govSum, boolean alone, boolean calibratable, String label) {
        RpmGovernorBE be = governorAt(sl, gov);
        if (be == null) {
            return;
        }
        // A governor left alone is released if this console held it, and its starvation count is
        // cleared.
        if (alone) {
            if (ownedGovernors.remove(gov)) {
                be.releaseOwnership(controllerId);
            }
            starved.remove(gov);
            return;
        }
        double[] acc = govSum.get(gov);
        // The demands are averaged and rounded; none at all gives 0. For example, demands of 100
        // and 51 give 75.5, which rounds to 76.
        int rpm = acc == null ? 0 : (int) Math.round(acc[0] / acc[1]);
        if (calibratable && rpm == 0 && calibrationTicks > 0 && needsCalibration(gov)) {
            rpm = CALIBRATION_RPM;
        }
        // The command is clamped to MAX_PROP_RPM either way. A true return means the governor
        // accepted this console as its owner.
        if (be.setCommand(worldPosition, controllerId, Math.max(-MAX_PROP_RPM, Math.min(MAX_PROP_RPM, rpm)))) {
            ownedGovernors.add(gov);
            foreignGovernors.remove(gov);
            // The unclamped rpm goes to checkSupply, which only tests whether it is zero.
            checkSupply(be, gov, rpm, label);
        } else {
            foreignGovernors.add(gov);
            runtimeProblems.add(label + " is held by another controller (a second console, or a Flight Control Computer), so this one cannot drive it.");
        }
    }

    /**
     * Reports a governor that was commanded but has had no rotation, or was
     * overstressed, for {@link #STARVED_TICKS} ticks.
     */
    private void checkSupply(RpmGovernorBE be, BlockPos gov, int rpm, String label) {
        // No source, or a speed under 0.0001, counts as a dead network.
        boolean deadNetwork = !be.hasSource() || Math.abs(be.getSpeed()) < 0.0001f;
        boolean stressed = be.isOverStressed();
        // A zero command, or a network that turns and is not overstressed, resets the count.
        if (rpm == 0 || !(deadNetwork || stressed)) {
            starved.remove(gov);
            return;
        }
        int n = starved.merge(gov, 1, Integer::sum);
        // From the twentieth consecutive tick on, the problem is reported on every drive tick.
        if (n < STARVED_TICKS) {
            return;
        }
        if (stressed) {
            runtimeProblems.add(label + "'s shaft network is overstressed, so it turns nothing: it needs more stress capacity or less load.");
        } else {
            runtimeProblems.add(label + " gets no rotation from its engine: is the engine running and fuelled, and its shaft connected?");
        }
    }

    /** True while a wheel or prop on this governor has not been learned. */
    private boolean needsCalibration(BlockPos gov) {
        // True while any wheel or prop on this governor lacks a learned value.
        for (Vcc4Scanner.Wheel w : scan.wheels()) {
            if (gov.equals(scan.governorFor(w.pos())) && !wheelRatio.containsKey(w.pos().asLong())) {
                return true;
            }
        }
        for (Vcc4Scanner.Prop p : scan.props()) {
            if (gov.equals(scan.governorFor(p.pos())) && !propSign.containsKey(p.pos().asLong())) {
                return true;
            }
        }
        return false;
    }

    /** Learns wheel ratios and prop signs and gains from what the governors applied. */
    private void learn(ServerLevel sl) {
        for (Vcc4Scanner.Wheel w : scan.wheels()) {
            BlockPos gov = scan.governorFor(w.pos());
            RpmGovernorBE g = governorAt(sl, gov);
            // Needs at least 2 applied rpm. The calibration spin of 3 qualifies.
            if (g == null || Math.abs(g.getAppliedRpm()) < 2) {
                continue;
            }
            if (!(SableBridge.getBlockEntityOnContraption(sl, w.pos()) instanceof KineticBlockEntity k)) {
                continue;
            }
            float measured = k.getSpeed();
            // Wheels turning slower than 0.5 are too slow to give a usable ratio.
            if (Math.abs(measured) < 0.5f) {
                continue;   // too slow to measure
            }
            // The ratio is wheel speed over applied governor rpm. For example, a wheel at 48 with
            // the governor at 24 gives 2.0, and driveWheels then divides wanted wheel rpm by 2.
            double next = (double) measured / g.getAppliedRpm();
            Double prev = wheelRatio.put(w.pos().asLong(), next);
            // A ratio change above 0.001 marks the block for saving.
            if (prev == null || Math.abs(prev - next) > 0.001) {
                setChanged();
            }
        }

        for (Vcc4Scanner.Prop p : scan.props()) {
            BlockPos gov = scan.governorFor(p.pos());
            RpmGovernorBE g = governorAt(sl, gov);
            if (g == null || Math.abs(g.getAppliedRpm()) < 2) {
                continue;
            }
            BlockEntity be = SableBridge.getBlockEntityOnContraption(sl, p.pos());
            double along = thrustAlongAxis(be, p);
            // Thrust too small to read teaches nothing.
            if (Math.abs(along) < 1e-4) {
                continue;
            }
            // The learned sign is that of thrust times applied rpm, so a prop pushing against its
            // axis under positive rpm learns -1.
            int sign = (int) Math.signum(along * g.getAppliedRpm());
            Integer prev = propSign.put(p.pos().asLong(), sign);
            if (prev == null || prev != sign) {
                setChanged();
            }
            // A gain change under 5% is not worth a save.
            double gain = Math.abs(along) / Math.abs(g.getAppliedRpm());
            Double prevGain = propGain.put(p.pos().asLong(), gain);
            if (prevGain == null || Math.abs(prevGain - gain) > gain * 0.05) {
                setChanged();
            }
        }
    }

    /** The prop's thrust along its own axis, from its prop data or else its thrust getter. */
    static double thrustAlongAxis(@Nullable BlockEntity be, Vcc4Scanner.Prop p) {
        if (be == null) {
            return 0.0;
        }
        // The prop data is preferred: its thrust direction, made unit length and scaled by the
        // signed thrust, is projected on the mount axis.
        SableBridge.PropData d = SableBridge.readProp(be);
        if (d != null) {
            Vector3d dir = new Vector3d(d.thrustDirLocal());
            if (dir.length() < 0.5) {
                dir = new Vector3d(p.axis());   // no usable direction: use the mount axis
            }
            return dir.normalize().mul(d.thrustSigned()).dot(p.axis());
        }
        Double thrust = SableBridge.propellerThrust(be);
        // Without prop data, the thrust getter's value is used negated. Null gives 0.
        return thrust == null ? 0.0 : -thrust;
    }

    private @Nullable RpmGovernorBE governorAt(ServerLevel sl, @Nullable BlockPos pos) {
        // A null position or a block that is not a governor gives null.
        if (pos == null) {
            return null;
        }
        return SableBridge.getBlockEntityOnContraption(sl, pos) instanceof RpmGovernorBE g ? g : null;
    }

    /** Adds one demand to a governor's [sum, count]. */
    static void accumulate(Map<BlockPos, double[]> sum, BlockPos gov, double rpm) {
        // Creates a zeroed sum and count on the first demand for a governor.
        double[] acc = sum.computeIfAbsent(gov, g -> new double[2]);
        acc[0] += rpm;
        acc[1] += 1.0;
    }

    // ---- world convention ------------------------------------------------------

    /** Speed along the nose, from the craft's world velocity. */
    private double measureForwardSpeed() {
        // Without a velocity reading, the speed counts as 0.
        Vector3d v = SableBridge.linearVelocityWorld(this);
        if (v == null) {
            return 0.0;
        }
        // The nose is in body-local terms and is rotated into world by the craft's orientation.
        // Without an orientation, the raw nose is used.
        Vector3d fwd = new Vector3d(nose());
        Quaterniond q = SableBridge.bodyOrientation(SableBridge.subLevelAccessOf(this));
        if (q != null) {
            q.transform(fwd);
        }
        double s = v.dot(fwd);
        // A non-finite result reads as 0.
        return Double.isFinite(s) ? s : 0.0;
    }

    /** Proposed sources for the lamps, from their facing and their side of the centre line. */
    private Map<Long, LinkSource> lampProposals() {
        // No lamps means no proposals.
        List<Vcc4Scanner.Link> lamps = scan.links().stream().filter(Vcc4Scanner.Link::isLamp).toList();
        if (lamps.isEmpty()) {
            return Map.of();
        }
        double[] contacts = scan.wheels().stream().filter(w -> w.body() == 0)
                .mapToDouble(w -> lateral(w.contact())).toArray();
        double[] lampLateral = lamps.stream()
                .mapToDouble(l -> lateral(onMain(l.body(), Vcc4Scanner.centre(l.pos())))).toArray();
        // The centre line is worked out from the main-body wheel contacts and the lamp positions
        // together.
        double centre = LampProposal.centreLine(contacts, lampLateral);
        Vector3d fwd = nose();
        Vector3d rt = right();
        Map<Long, LinkSource> out = new HashMap<>();
        for (int i = 0; i < lamps.size(); i++) {
            Vcc4Scanner.Link l = lamps.get(i);
            Direction f = l.facing();
            // The lamp's block facing, rotated onto the main frame for lamps on other bodies.
            Vector3d blockFacing = new Vector3d(f.getStepX(), f.getStepY(), f.getStepZ());
            if (l.body() != 0) {
                blockFacing = frame(l.body()).dir(blockFacing);
            }
            // Each proposal uses the facing's dot with the nose, its dot with the right, and the
            // lamp's offset from the centre line.
            out.put(l.pos().asLong(), LampProposal.propose(l.lamp(),
                    blockFacing.dot(fwd), blockFacing.dot(rt), lampLateral[i] - centre));
        }
        return out;
    }

    /** The signals the lamps and links read this tick. */
    private LinkLogic.Signals signals(long now) {
        // Undriven: the lamps and links see no signals.
        if (driver == null && !routeDriving) {
            return LinkLogic.Signals.NONE;
        }
        DriveModel.Output o = lastOutput;
        // Backwards when the throttle is below zero or the vehicle rolls back faster than 1.
        boolean backward = o.throttle() < -1.0e-6 || forwardSpeed < -1.0;
        // A driving route's indication overrides the steer.
        int route = routeDriving ? route().indicate() : 0;
        boolean braking = o.braking() || (routeDriving && route().slowing());
        // The BEAM control above 0.5 counts as full beam.
        return new LinkLogic.Signals(true, braking, backward, o.boosting(),
                route != 0 ? route : o.steer(),
                new double[]{controlValue[Control.AUX_A.ordinal()], controlValue[Control.AUX_B.ordinal()],
                        controlValue[Control.AUX_C.ordinal()], controlValue[Control.AUX_D.ordinal()]}, now, controlValue[Control.BEAM.ordinal()] > 0.5);
    }

    /** The block facing, which is the vehicle's forward direction. */
    Direction noseDirection() {
        return getBlockState().getValue(Vcc4Block.FACING);
    }

    Vector3d nose() {
        Direction facing = noseDirection();
        // The horizontal unit vector of the block's facing.
        return new Vector3d(facing.getStepX(), 0, facing.getStepZ());
    }

    Vector3d right() {
        Direction facing = noseDirection();
        // The nose turned a quarter turn clockwise seen from above. Facing north (0,0,-1) gives
        // right (1,0,0), which is east.
        return new Vector3d(-facing.getStepZ(), 0, facing.getStepX());
    }

    /** Signed offset of a point from the console's centre to the right, and along the nose. */
    double lateral(Vector3d v) {
        return offset(v).dot(right());
    }

    double longitudinal(Vector3d v) {
        return offset(v).dot(nose());
    }

    private Vector3d offset(Vector3d v) {
        // Offsets are taken from the console block's centre, not its corner.
        return new Vector3d(v).sub(worldPosition.getX() + 0.5,
                worldPosition.getY() + 0.5, worldPosition.getZ() + 0.5);
    }

    private static double clamp(double v, double lo, double hi) {
        return v < lo ? lo : v > hi ? hi : v;
    }

    private static boolean finite(Vector3d v) {
        return Double.isFinite(v.x) && Double.isFinite(v.y) && Double.isFinite(v.z);
    }

    // ---- console messages ------------------------------------------------------

    /** The screen opened: rescan, then start sending snapshots. */
    public void openFor(ServerPlayer player) {
        // The screen only works on the server.
        if (!(level instanceof ServerLevel sl)) {
            return;
        }
        // A forced rescan, then a full idle interval before the next one.
        rescan(sl);
        scanCooldown = SCAN_INTERVAL_IDLE;
        // Registers the player as a watcher and sends them the full page.
        watchers.put(player.getUUID(), sl.getGameTime());
        PacketDistributor.sendToPlayer(player,
                new Vcc4SnapshotPacket(worldPosition, true, snapshot(sl, player)));
    }

    public void handleAction(ServerPlayer player, Vcc4ActionPacket packet) {
        if (!(level instanceof ServerLevel sl)) {
            return;
        }
        // Action 0 closes the screen and always goes through, whatever the range.
        if (packet.action() == Vcc4ActionPacket.CLOSE) {
            watchers.remove(player.getUUID());
            return;
        }
        // Only a player with the console open and within reach may change it.
        if (!watchers.containsKey(player.getUUID()) || !SableBridge.isPlayerInInteractionRangeFor(this, player)) {
            return;
        }
        // Any accepted action keeps the watcher alive.
        watchers.put(player.getUUID(), sl.getGameTime());

        // The axle count at the time of the action bounds the axle actions.
        int axles = this.axles.size();
        long target = packet.target();
        switch (packet.action()) {
            case Vcc4ActionPacket.SET_PRESET -> {
                // -1 returns to the automatic preset; any other value is a preset ordinal applied
                // to the current axles.
                if (packet.a() == Vcc4ActionPacket.PRESET_AUTO) {
                    // Back to the automatic preset, proposed at once.
                    gear.presetAuto = true;
                    gear.proposePreset(proposal());
                } else {
                    gear.applyPreset(SteerPreset.byOrdinal(packet.a()), axles);
                }
            }
            case Vcc4ActionPacket.SET_AXLE_ROLE ->
                    gear.setAxleRole(packet.a(), AxleRole.byOrdinal(packet.b()), axles);
            case Vcc4ActionPacket.TOGGLE_AXLE_DRIVE -> {
                // Out-of-range axles are ignored. Otherwise the driven flag of that axle is
                // toggled.
                if (packet.a() < 0 || packet.a() >= axles) {
                    return;
                }
                gear.setAxleDriven(packet.a(), !gear.drivenFor(axles)[packet.a()], axles);
            }
            case Vcc4ActionPacket.SET_KEY -> {
                Control control = Control.byOrdinal(packet.a());
                // The target picks the key slot, 0 or 1; any other value is ignored.
                if (control == null || (target != 0 && target != 1)) {
                    return;
                }
                // The key id is passed through KeyIds.sane before it is stored.
                gear.keymap.set(control, (int) target, KeyIds.sane(packet.b()));
            }
            case Vcc4ActionPacket.TOGGLE_INVERT -> {
                Control control = Control.byOrdinal(packet.a());
                if (control == null) {
                    return;
                }
                gear.keymap.setInverted(control, !gear.keymap.inverted(control));
            }
            case Vcc4ActionPacket.RESET_KEYS -> gear.keymap.reset();
            case Vcc4ActionPacket.SET_OPTION -> setOption(packet.a(), packet.b());
            case Vcc4ActionPacket.SET_JET_ROLE -> {
                // Jet actions accept only a scanned prop as target.
                if (!isProp(target)) {
                    return;
                }
                JetRole role = JetRole.byOrdinal(packet.a());
                // AUTO removes the override rather than storing AUTO.
                if (role == JetRole.AUTO) {
                    gear.jetRoles.remove(target);
                } else {
                    gear.jetRoles.put(target, role);
                }
            }
            case Vcc4ActionPacket.SET_SWIVEL_INPUT -> {
                if (!isSwivel(target)) {
                    return;
                }
                // Swivel actions accept only a scanned swivel as target.
                gear.swivelInputs.put(target, PartInput.byOrdinal(packet.a()));
            }
            case Vcc4ActionPacket.SET_SWIVEL_TRAVEL -> {
                if (!isSwivel(target)) {
                    return;
                }
                // Travel, latch and inversion start from the swivel's current effective setting,
                // so a first change keeps the proposed values.
                gear.auxSettings.put(target, currentAuxSetting(target).withTravel(packet.a()));
            }
            case Vcc4ActionPacket.TOGGLE_SWIVEL_LATCHED -> {
                if (!isSwivel(target)) {
                    return;
                }
                AuxAxis.Setting s = currentAuxSetting(target);
                gear.auxSettings.put(target, s.withLatched(!s.latched()));
            }
            case Vcc4ActionPacket.TOGGLE_SWIVEL_INVERT -> {
                if (!isSwivel(target)) {
                    return;
                }
                AuxAxis.Setting s = currentAuxSetting(target);
                gear.auxSettings.put(target, s.withInverted(!s.inverted()));
            }
            case Vcc4ActionPacket.TOGGLE_GOVERNOR_FLIP -> {
                if (!isGovernor(target)) {
                    return;
                }
                // Governor actions accept only a used governor as target.
                gear.governorFlipped.put(target, !gear.governorFlipped(target));
            }
            case Vcc4ActionPacket.TOGGLE_GOVERNOR_EXCLUDE -> {
                if (!isGovernor(target)) {
                    return;
                }
                gear.governorExcluded.put(target, !gear.governorExcluded(target));
            }
            case Vcc4ActionPacket.FLIP_NOSE, Vcc4ActionPacket.TURN_NOSE -> {
                // 16 turns the nose around, 20 a quarter turn clockwise.
                BlockState state = getBlockState();
                Direction dir = state.getValue(Vcc4Block.FACING);
                Direction next = packet.action() == Vcc4ActionPacket.FLIP_NOSE
                        ? dir.getOpposite() : dir.getClockWise();
                // Flag 3 updates the block and notifies clients. The rescan follows because every
                // offset depends on the nose.
                sl.setBlock(worldPosition, state.setValue(Vcc4Block.FACING, next), 3);
                rescan(sl);
            }
            case Vcc4ActionPacket.RESET_AUTO -> {
                // Resets all settings and learned values. Calibration is re-armed only when a
                // driver or a route is driving.
                gear.resetToAuto();
                wheelRatio.clear();
                propSign.clear();
                propGain.clear();
                machineAxes.clear();
                overridesDropped = 0;
                calibrationTicks = driver == null && !routeDriving ? 0 : CALIBRATION_TICKS;
                gear.proposePreset(proposal());
            }
            case Vcc4ActionPacket.RESCAN -> {
                // Clears the dropped-settings notice and rescans.
                overridesDropped = 0;
                rescan(sl);
            }
            case Vcc4ActionPacket.RELEARN -> {
                // Forgets the learned gearing only, keeping all settings.
                wheelRatio.clear();
                propSign.clear();
                propGain.clear();
                calibrationTicks = driver == null && !routeDriving ? 0 : CALIBRATION_TICKS;
            }
            case Vcc4ActionPacket.TOGGLE_JET_INVERT -> {
                if (!isProp(target)) {
                    return;
                }
                // Jet inversion flips the sign of that jet's governor demand.
                gear.jetInverted.put(target, !gear.jetInverted(target));
            }
            case Vcc4ActionPacket.SET_MACHINE_INPUT -> {
                if (machineAt(target) == null) {
                    return;
                }
                // Machine actions accept only a scanned machine governor. A new input restarts its
                // axis.
                gear.machineInputs.put(target, PartInput.byOrdinal(packet.a()));
                resetMachine(target);
            }
            case Vcc4ActionPacket.SET_MACHINE_RPM -> {
                Vcc4Scanner.Machine machine = machineAt(target);
                if (machine == null) {
                    return;
                }
                // The rpm and latch change from the machine's current setting, which depends on
                // its runner.
                gear.machineSettings.put(target,
                        gear.machineSettingFor(target, machine.runner()).withRpm(packet.a()));
            }
            case Vcc4ActionPacket.TOGGLE_MACHINE_LATCHED -> {
                Vcc4Scanner.Machine machine = machineAt(target);
                if (machine == null) {
                    return;
                }
                MachineAxis.Setting s = gear.machineSettingFor(target, machine.runner());
                gear.machineSettings.put(target, s.withLatched(!s.latched()));
                resetMachine(target);
            }
            case Vcc4ActionPacket.TOGGLE_MACHINE_INVERT -> {
                Vcc4Scanner.Machine machine = machineAt(target);
                if (machine == null) {
                    return;
                }
                MachineAxis.Setting s = gear.machineSettingFor(target, machine.runner());
                gear.machineSettings.put(target, s.withInverted(!s.inverted()));
            }
            case Vcc4ActionPacket.SET_LINK_SOURCE -> {
                if (!isLink(target)) {
                    return;
                }
                // Link actions accept only a scanned link.
                gear.setLinkSource(target, LinkSource.byOrdinal(packet.a()));
            }
            case Vcc4ActionPacket.TOGGLE_LINK_TOGGLE -> {
                if (!isLink(target)) {
                    return;
                }
                gear.linkToggle.put(target, !gear.linkToggle(target));
            }
            case Vcc4ActionPacket.SET_TRAILER_MODE -> {
                // The body index must still carry the id whose low bits the target names.
                int index = packet.a();
                // Only trailer bodies that take a mode are accepted.
                if (index <= 0 || index >= scan.bodies().size() || !train.takesMode(index)) {
                    return;
                }
                UUID id = scan.bodies().get(index).id();
                // The target must match the low bits of the body id at that index, so a body list
                // that changed between screen and server is rejected.
                if (id == null || id.getLeastSignificantBits() != target) {
                    return;
                }
                gear.setTrailerMode(id, TrailerMode.byOrdinal(packet.b()));
            }
            // An unknown action changes nothing, and nothing is saved or sent.
            default -> { return; }
        }
        // The shared tail: inputs rebuilt, links re-synced, block saved, overlay published and
        // every watcher given a partial snapshot.
        refreshInputs();
        links.sync(sl, scan.links(), gear);
        setChanged();
        publish();
        sendSnapshots(sl, false);
    }

    private void setOption(int field, int value) {
        // Each with-call returns a new options value that is assigned back to the setup.
        DriveModel.Options o = gear.options;
        switch (field) {
            case Vcc4ActionPacket.OPTION_BRAKE_THEN_REVERSE -> gear.options = o.withBrakeThenReverse(value != 0);
            case Vcc4ActionPacket.OPTION_SPEED_STEER -> gear.options = o.withSpeedSteer(value != 0);
            case Vcc4ActionPacket.OPTION_STEER_TICKS -> gear.options = o.withSteerTicks(value);
            case Vcc4ActionPacket.OPTION_LOCK -> gear.options = o.withLockDeg(value);
            case Vcc4ActionPacket.OPTION_MAX_RPM -> gear.options = o.withMaxRpm(value);
            case Vcc4ActionPacket.OPTION_REVERSE -> gear.options = o.withReversePercent(value);
            case Vcc4ActionPacket.OPTION_JETS_STEER_ALONE -> gear.jetsSteerWithoutBoost = value != 0;
            case Vcc4ActionPacket.OPTION_THROTTLE_TICKS -> gear.options = o.withThrottleTicks(value);
            case Vcc4ActionPacket.OPTION_HOLD -> gear.options = o.withHoldWhenStopped(value != 0);
            case Vcc4ActionPacket.OPTION_PARK_BRAKE -> gear.options = o.withParkBrake(value != 0);
            // 2 = automatic, otherwise held when non-zero.
            case Vcc4ActionPacket.OPTION_LIFT_HOLD -> {
                // 2 sets the hold to null, which means automatic. The lever resets so it does not
                // keep a value shaped under the old mode.
                gear.liftHold = value == 2 ? null : value != 0;
                liftLever.reset();
            }
            case Vcc4ActionPacket.OPTION_RELEASE_TICKS -> gear.options = o.withReleaseTicks(value);
            case Vcc4ActionPacket.OPTION_GREETING -> gear.greeting = value != 0;
            // Unknown fields change nothing, though handleAction still saves and publishes.
            default -> { }
        }
    }

    // ---- settings: copy and paste ----------------------------------------------

    @Override
    public String settingsKey() {
        // The key that copy and paste use to match settings between consoles of this kind.
        return "create_stats:vcc_mk4";
    }

    @Override
    public void writeSettings(CompoundTag tag, HolderLookup.Provider registries) {
        // Only the tuning is copied, not the learned gearing or the route.
        tag.put("Setup", Vcc4Nbt.tuning(gear));
    }

    @Override
    public boolean applySettings(CompoundTag tag, HolderLookup.Provider registries,
                                 @Nullable Player player, boolean simulate) {
        // A tag without both Preset and Keymap is refused.
        CompoundTag preview = tag.getCompound("Setup");
        if (!preview.contains("Preset") || !preview.contains("Keymap")) {
            return false;
        }
        // Nothing is applied when simulating or when these settings are already held.
        if (simulate || alreadyHolds(tag, registries)) {
            // When simulating, or when the settings are already held, true is returned with
            // nothing changed.
            return true;
        }
        if (!(level instanceof ServerLevel sl)) {
            return false;
        }
        // The lift lever resets only when the hold option actually changed.
        Boolean wasLiftHold = gear.liftHold;
        Vcc4Nbt.applyTuning(preview, gear);
        if (!Objects.equals(wasLiftHold, gear.liftHold)) {
            liftLever.reset();
        }
        // An automatic preset is proposed again against this vehicle's own layout.
        if (gear.presetAuto) {
            gear.proposePreset(proposal());
        }
        refreshInputs();
        links.sync(sl, scan.links(), gear);
        setChanged();
        publish();
        sendSnapshots(sl, false);
        return true;
    }

    private void resetMachine(long pos) {
        // Restarts a machine's axis from rest, if it has one yet.
        MachineAxis axis = machineAxes.get(pos);
        if (axis != null) {
            axis.reset();
        }
    }

    private boolean isProp(long pos) {
        // A linear search of the current scan. Ids of parts that are gone never match.
        for (Vcc4Scanner.Prop p : scan.props()) {
            if (p.pos().asLong() == pos) {
                return true;
            }
        }
        return false;
    }

    private boolean isSwivel(long pos) {
        for (Vcc4Scanner.Swivel s : scan.swivels()) {
            if (s.pos().asLong() == pos) {
                return true;
            }
        }
        return false;
    }

    private boolean isGovernor(long pos) {
        for (BlockPos g : scan.usedGovernors()) {
            if (g.asLong() == pos) {
                return true;
            }
        }
        return false;
    }

    private boolean isLink(long pos) {
        for (Vcc4Scanner.Link l : scan.links()) {
            if (l.pos().asLong() == pos) {
                return true;
            }
        }
        return false;
    }

    private @Nullable Vcc4Scanner.Machine machineAt(long pos) {
        for (Vcc4Scanner.Machine m : scan.machines()) {
            if (m.governor().asLong() == pos) {
                return m;
            }
        }
        return null;
    }

    private AuxAxis.Setting currentAuxSetting(long pos) {
        // Uses the part's effective input, Off when it has none.
        return gear.auxSettingFor(pos, inputOf(pos));
    }

    // ---- console diagnostics ---------------------------------------------------

    private void sendSnapshots(ServerLevel sl, boolean fullPage) {
        // Watchers who went offline are removed while the list is walked.
        Iterator<UUID> it = watchers.keySet().iterator();
        while (it.hasNext()) {
            ServerPlayer player = sl.getServer().getPlayerList().getPlayer(it.next());
            if (player == null) {
                it.remove();
                continue;
            }
            PacketDistributor.sendToPlayer(player,
                    new Vcc4SnapshotPacket(worldPosition, fullPage, snapshot(sl, player)));
        }
    }

    private Vcc4Snapshot snapshot(ServerLevel sl, ServerPlayer player) {
        // Builds everything the console screen shows, in the same part order the problem texts
        // use.
        Vcc4Snapshot.Builder b = new Vcc4Snapshot.Builder();
        int axles = this.axles.size();
        AxleRole[] roles = gear.rolesFor(axles);
        // Roles and longitudinal axle positions, one entry per axle.
        b.roles = new int[axles];
        b.axleZ = new float[axles];
        for (int i = 0; i < axles; i++) {
            b.roles[i] = roles[i].ordinal();
            b.axleZ[i] = (float) this.axles.get(i).longitudinal();
        }
        b.driven = gear.drivenFor(axles);

        int[] axleOf = AxleLayout.axleOf(wheelSpecs.size(), this.axles);
        // Governors are numbered by their place in usedGovernors, which is what the G labels show.
        List<BlockPos> governors = new ArrayList<>(scan.usedGovernors());
        Map<BlockPos, Integer> idxOf = new HashMap<>();
        for (int i = 0; i < governors.size(); i++) {
            idxOf.put(governors.get(i), i);
        }
        // Per governor: prop count, wheel count, and the sum and count of learned wheel ratios.
        int[] propCount = new int[governors.size()];
        int[] wheelCount = new int[governors.size()];
        double[] ratioSum = new double[governors.size()];
        int[] ratioCount = new int[governors.size()];

        List<Vcc4Snapshot.Wheel> wheels = new ArrayList<>(scan.wheels().size());
        for (int i = 0; i < scan.wheels().size(); i++) {
            Vcc4Scanner.Wheel w = scan.wheels().get(i);
            BlockPos gov = scan.governorFor(w.pos());
            // A governor outside usedGovernors gets -1.
            int g = gov == null ? -1 : idxOf.getOrDefault(gov, -1);
            if (g >= 0) {
                wheelCount[g]++;
                Double ratio = wheelRatio.get(w.pos().asLong());
                if (ratio != null) {
                    ratioSum[g] += ratio;
                    ratioCount[g]++;
                }
            }
            float rpm = 0f;
            BlockEntity be = SableBridge.getBlockEntityOnContraption(sl, w.pos());
            if (be instanceof KineticBlockEntity k) {
                rpm = k.getSpeed();
            }
            Double angle = wheelAngle.get(w.pos().asLong());
            Vector3d main = onMain(w.body(), w.contact());
            // Guarded because specOf may be shorter than the wheel list.
            int spec = specOf.length > i ? specOf[i] : -1;
            wheels.add(new Vcc4Snapshot.Wheel(w.pos().asLong(), (float) lateral(main),
                    (float) longitudinal(main),
                    spec >= 0 && spec < axleOf.length ? axleOf[spec] : -1,
                    angle == null ? 0f : angle.floatValue(), angle != null,
                    g, rpm, w.body()));
        }
        b.wheels = wheels;

        // Prop counts are filled before the governor entries below need them.
        for (Vcc4Scanner.Prop p : scan.props()) {
            BlockPos gov = scan.governorFor(p.pos());
            int g = gov == null ? -1 : idxOf.getOrDefault(gov, -1);
            if (g >= 0) {
                propCount[g]++;
            }
        }
        List<Vcc4Snapshot.Jet> jets = new ArrayList<>(scan.props().size());
        for (Vcc4Scanner.Prop p : scan.props()) {
            long id = p.pos().asLong();
            BlockPos gov = scan.governorFor(p.pos());
            int g = gov == null ? -1 : idxOf.getOrDefault(gov, -1);
            float rpm = 0f;
            SableBridge.PropData data = SableBridge.readProp(SableBridge.getBlockEntityOnContraption(sl, p.pos()));
            if (data != null) {
                rpm = (float) data.rpm();
            }
            JetMixer.Jet spec = jetSpec(p);
            JetMixer.Job job = JetMixer.jobOf(spec);
            Vector3d loc = onMain(p.body(), p.centre());
            Vcc4Jets.Reading reading = p.direct() ? jetReading(sl, p) : null;
            // The "learned" flag is true once the prop sign is known, or always for direct jets.
            // sharesWheels is true when the jet's governor also drives wheels.
            jets.add(new Vcc4Snapshot.Jet(id,
                    (float) lateral(loc), (float) longitudinal(loc),
                    (float) spec.axisRight(), (float) spec.axisUp(), (float) spec.axisForward(),
                    (float) spec.right(), (float) spec.forward(),
                    gear.jetRoleFor(id).ordinal(), job == null ? -1 : job.ordinal(),
                    g, rpm, (float) (double) jetCommand.getOrDefault(id, 0.0),
                    gear.jetInverted(id),
                    propSign.containsKey(id) || p.direct(),
                    g >= 0 && wheelCount[g] > 0,
                    p.body(),
                    p.kind().ordinal(),
                    reading == null ? 0f : (float) reading.force(),
                    reading == null ? (Double.isFinite(p.strength()) ? (float) p.strength() : 0f)
                            : (float) reading.ceiling(),
                    reading == null ? 1f : (float) reading.clear(),
                    (reading == null ? JetSupply.NONE : reading.supply()).ordinal(),
                    reading == null ? 0f : reading.nozzleX(),
                    reading == null ? 0f : reading.nozzleY(),
                    // Taken: another console holds it, seen from its lease when nobody drives here.
                    foreignJets.contains(id) || (driver == null && p.direct()
                            && Vcc4ThrustLeases.heldByAnother(sl, p.pos(), controllerId))));
        }
        b.jets = jets;

        List<Vcc4Snapshot.Governor> govData = new ArrayList<>(governors.size());
        for (int i = 0; i < governors.size(); i++) {
            BlockPos g = governors.get(i);
            RpmGovernorBE be = governorAt(sl, g);
            Vector3d main = onMain(bodyOfGovernor(g), Vcc4Scanner.centre(g));
            govData.add(new Vcc4Snapshot.Governor(g.asLong(),
                    (float) lateral(main), (float) longitudinal(main),
                    be == null ? 0 : be.getAppliedRpm(), be == null ? 0 : be.getCommandedRpm(),
                    gear.governorFlipped(g.asLong()), gear.governorExcluded(g.asLong()),
                    foreignGovernors.contains(g),
                    wheelCount[i], propCount[i],
                    ratioCount[i] == 0 ? 0f : (float) (ratioSum[i] / ratioCount[i])));
        }
        b.governors = govData;

        List<Vcc4Snapshot.Swivel> swivelData = new ArrayList<>(scan.swivels().size());
        for (Vcc4Scanner.Swivel s : scan.swivels()) {
            long id = s.pos().asLong();
            PartInput input = inputOf(id);
            AuxAxis.Setting setting = gear.auxSettingFor(id, input);
            Vector3d main = onMain(s.body(), Vcc4Scanner.centre(s.pos()));
            swivelData.add(new Vcc4Snapshot.Swivel(id,
                    (float) lateral(main), (float) longitudinal(main),
                    input.ordinal(), (float) (double) auxAngle.getOrDefault(id, 0.0),
                    setting.travelDeg(), setting.latched(), setting.inverted(),
                    s.assembled() && s.locked(),
                    s.body(), s.carries(), s.assembled(), s.locked()));
        }
        b.swivels = swivelData;

        List<Vcc4Snapshot.Machine> machineData = new ArrayList<>(scan.machines().size());
        for (Vcc4Scanner.Machine m : scan.machines()) {
            long id = m.governor().asLong();
            PartInput input = inputOf(id);
            MachineAxis.Setting setting = gear.machineSettingFor(id, m.runner());
            RpmGovernorBE be = governorAt(sl, m.governor());
            Vector3d main = onMain(m.body(), Vcc4Scanner.centre(m.governor()));
            machineData.add(new Vcc4Snapshot.Machine(id,
                    (float) lateral(main), (float) longitudinal(main),
                    m.body(), input.ordinal(), setting.rpm(), setting.latched(),
                    setting.inverted(), (float) (double) machineOutput.getOrDefault(id, 0.0),
                    be == null ? 0 : be.getAppliedRpm(), foreignGovernors.contains(m.governor()),
                    m.runner(), m.drives()));
        }
        b.machines = machineData;

        List<Vcc4Snapshot.Link> linkData = new ArrayList<>(scan.links().size());
        for (Vcc4Scanner.Link l : scan.links()) {
            long id = l.pos().asLong();
            Vector3d main = onMain(l.body(), Vcc4Scanner.centre(l.pos()));
            linkData.add(new Vcc4Snapshot.Link(id,
                    (float) lateral(main), (float) longitudinal(main),
                    l.body(), gear.linkSourceFor(id).ordinal(), gear.linkToggle(id),
                    links.strength(id),
                    l.first(), l.second(), l.coupler(),
                    l.isLamp() ? l.lamp().ordinal() + 1 : 0,
                    l.isLamp() && !gear.linkSources.containsKey(id)));
        }
        b.links = linkData;

        // Body ids are filled while the bodies are built and reused for the ties, so both lists
        // agree.
        Map<Integer, Vcc4Train.Plan> bodyIds = new HashMap<>();
        b.bodies = train.snapshotBodies(sl, bodyIds);
        b.ties = train.snapshotTies(bodyIds);

        b.onCraft = scan.onCraft();
        if (driver != null) {
            ServerPlayer p = sl.getServer().getPlayerList().getPlayer(driver);
            b.driver = p == null ? "?" : p.getGameProfile().getName();
            if (coDriver != null) {
                ServerPlayer co = sl.getServer().getPlayerList().getPlayer(coDriver);
                b.driver = b.driver + " + " + (co == null ? "?" : co.getGameProfile().getName());
            }
            // Either rider counts as driving for the watching player.
            b.youDrive = driver.equals(player.getUUID()) || player.getUUID().equals(coDriver);
        }
        b.nose = noseDirection().get2DDataValue();
        b.throttle = (float) lastOutput.throttle();
        b.steer = (float) lastOutput.steer();
        // A parked vehicle shows as braking.
        b.braking = lastOutput.braking() || parked;
        b.boosting = lastOutput.boosting();
        b.holding = lastOutput.holding();
        b.parked = parked;
        // Undriven: P when parked, a dash otherwise.
        b.gear = driver != null || routeDriving ? lastOutput.gear() : (parked ? 'P' : '-');
        b.speed = (float) forwardSpeed;
        b.preset = gear.preset.ordinal();
        b.presetAuto = gear.presetAuto;
        b.comLateral = (float) lateral(com);
        b.comLongitudinal = (float) longitudinal(com);
        b.comMeasured = comMeasured;
        b.keymap = gear.keymap.toInts();
        // The keys used this tick, after the timeout and the merge.
        b.held = heldThisTick.toArray();
        b.controlValues = new float[controlValue.length];
        for (int i = 0; i < controlValue.length; i++) {
            b.controlValues[i] = (float) controlValue[i];
        }
        b.options = gear.options;
        b.jetsSteerWithoutBoost = gear.jetsSteerWithoutBoost;
        // Computed fresh, so a settings change shows at once.
        b.jetDrive = jetDrive();
        b.liftHold = gear.liftHoldFor(b.jetDrive);
        b.liftHoldAuto = gear.liftHold == null;
        b.brakesAvailable = Vcc4Reflect.brakeMixinApplied();
        b.greeting = gear.greeting;

        b.problems = problems(b.brakesAvailable, jets, swivelData, machineData);
        b.console = controllerId;
        // The route view plus the route choices open to the watching player.
        b.route = RouteSnapshot.of(route.view(sl), RouteSnapshot.choices(sl, player));
        return b.build();
    }

    /** The body of the first wheel or prop a governor drives, else the main body. */
    private int bodyOfGovernor(BlockPos g) {
        // A governor drives the first body found among its wheels, then its props, and otherwise
        // the main body.
        for (Vcc4Scanner.Wheel w : scan.wheels()) {
            if (g.equals(scan.governorFor(w.pos()))) {
                return w.body();
            }
        }
        for (Vcc4Scanner.Prop p : scan.props()) {
            if (g.equals(scan.governorFor(p.pos()))) {
                return p.body();
            }
        }
        return 0;
    }

    /** Everything the player should act on, in plain text, naming parts by kind and index. */
    private List<String> problems(boolean brakesOk, List<Vcc4Snapshot.Jet> jets,
                                  List<Vcc4Snapshot.Swivel> swivels, List<Vcc4Snapshot.Machine> machines) {
        // Scan problems come first, then runtime problems, then the checks below.
        List<String> out = new ArrayList<>();
        if (!SableBridge.isAvailable()) {
            out.add("Sable physics not found: nothing on this craft can be driven.");
        }
        out.addAll(scan.problems());
        out.addAll(runtimeProblems);

        // Main-body wheels all crosswise to the nose: none can drive forward.
        boolean frontWheels = false;
        boolean anyTurn = false;
        for (Vcc4Scanner.Wheel w : scan.wheels()) {
            if (w.body() != 0) {
                continue;
            }
            frontWheels = true;
            anyTurn |= wheelForwardSign(w) != 0.0;
        }
        // Only raised when main-body wheels exist and every one of them is crosswise.
        if (frontWheels && !anyTurn) {
            out.add("The console faces across the vehicle, so no wheel can drive it forward. Press Turn nose on the Parts page.");
        }

        skidProblems(out);
        train.problems(out);

        // Parts waiting on an unbound control, grouped by control.
        Keymap km = gear.keymap;
        // An EnumMap keeps the controls in their declared order, so the texts come out in a fixed
        // order.
        Map<Control, List<String>> unbound = new EnumMap<>(Control.class);
        for (int i = 0; i < jets.size(); i++) {
            // A jet waits for its aux control, or for Lift or Slide by its job.
            Control c = controlFor(jets.get(i));
            if (c != null && !km.bound(c)) {
                unbound.computeIfAbsent(c, k -> new ArrayList<>()).add("J" + (i + 1));
            }
        }
        for (int i = 0; i < swivels.size(); i++) {
            Control c = PartInput.byOrdinal(swivels.get(i).input()).control();
            if (c != null && !km.bound(c)) {
                unbound.computeIfAbsent(c, k -> new ArrayList<>()).add("S" + (i + 1));
            }
        }
        for (int i = 0; i < machines.size(); i++) {
            Control c = PartInput.byOrdinal(machines.get(i).input()).control();
            if (c != null && !km.bound(c)) {
                unbound.computeIfAbsent(c, k -> new ArrayList<>()).add("M" + (i + 1));
            }
        }
        for (int i = 0; i < scan.links().size(); i++) {
            Vcc4Scanner.Link l = scan.links().get(i);
            Control verb = gear.linkSourceFor(l.pos().asLong()).control();
            // Only coupler links are checked for an unbound control.
            if (l.coupler() && verb != null && !km.bound(verb)) {
                unbound.computeIfAbsent(verb, k -> new ArrayList<>()).add("L" + (i + 1));
            }
        }
        // For example, J1 and S2 waiting on Aux A give "J1 S2 wait for Aux A, …", and a single
        // part gives "waits".
        unbound.forEach((c, ids) -> out.add(String.join(" ", ids) + " wait"
                + (ids.size() == 1 ? "s" : "") + " for " + controlName(c)
                + ", which has no key yet. Bind one on the Keys page."));

        for (int i = 0; i < swivels.size(); i++) {
            Vcc4Snapshot.Swivel s = swivels.get(i);
            Control c = PartInput.byOrdinal(s.input()).control();
            String id = "S" + (i + 1);
            if (c != null) {
                // Only swivels with a control are checked. Unassembled comes before unlocked, and
                // only one of the two is reported.
                if (!s.assembled()) {
                    out.add(id + " has nothing attached, so it moves nothing. Assemble it.");
                } else if (!s.locked()) {
                    out.add(id + " is unlocked (redstone or its value panel), so it cannot hold an angle. Lock it, or set it Off to let it swing free.");
                }
                // A latched axis with only one key bound can move only one way.
                if (s.latched() && c.isAxis() && km.bound(c)
                        && (km.plus(c) == 0 || km.minus(c) == 0)) {
                    out.add(id + " is latched on " + controlName(c) + ", which has one key, so it can only move one way. Bind the second key or set " + id + " to Sprung.");
                }
            }
        }

        // Scan indices match the snapshot's swivel indices, because the snapshot lists swivels in
        // scan order.
        for (int i = 0; i < scan.swivels().size(); i++) {
            if (scan.swivels().get(i).cogTurning()
                    && inputOf(scan.swivels().get(i).pos().asLong()) != PartInput.OFF) {
                out.add("S" + (i + 1) + " has a turning cog, which fights the console. Leave its cog unpowered.");
            }
        }

        for (int i = 0; i < jets.size(); i++) {
            Vcc4Snapshot.Jet j = jets.get(i);
            // A jet sharing a governor with wheels spins with them, whatever its role.
            if (j.sharesWheels() && j.role() != JetRole.OFF.ordinal()) {
                out.add("J" + (i + 1) + " shares G" + (j.governor() + 1) + " with wheels, so it spins with them whatever its job.");
            }
        }

        // Direct jets: fuel or energy supply, and a blocked exhaust.
        for (int i = 0; i < jets.size(); i++) {
            Vcc4Snapshot.Jet j = jets.get(i);
            if (!j.direct() || j.role() == JetRole.OFF.ordinal()) {
                continue;
            }
            String id = "J" + (i + 1);
            // Other supply states raise nothing.
            switch (j.supplyOf()) {
                case EMPTY -> out.add(id + (j.kindOf() == JetKind.BOOSTER
                        ? " has no fuel it can burn, so it cannot fire: load it with a solid fuel."
                        : " has no fuel it can burn, so it cannot fire: pipe in a thruster fuel, or drain a wrong one."));
                case UNPOWERED -> out.add(id + " has no energy stored, so it cannot fire: connect it to an energy supply.");
                case LOW -> out.add(id + " is nearly out of fuel: top it up.");
                default -> {
                }
            }
            // A vector jet with its nozzle turned is not judged.
            if (j.clear() < 0.995f && !(j.kindOf() == JetKind.VECTOR
                    && Math.abs(j.nozzleX()) >= 0.02f)) {
                // For example, a clear fraction of 0.62 is reported as 62%.
                out.add(id + "'s exhaust is blocked behind its nozzle, so it makes at most "
                        + Math.round(j.clear() * 100) + "% of its thrust: clear the blocks behind it.");
            }
        }

        if (level instanceof ServerLevel sl) {
            // Exhaust checks need the world, so they run on the server only.
            exhaustProblems(sl, out);
        }

        // Only reported when there are jets to judge.
        if (!jets.isEmpty() && !comMeasured) {
            out.add("Centre of mass unknown: jets are judged from the middle of the wheels.");
        }

        if (overridesDropped > 0) {
            out.add(overridesDropped + " setting(s) for parts no longer on the craft were dropped.");
        }
        if (!brakesOk) {
            out.add("Brakes unavailable: the wheel mount brake hook did not load (Offroad version?).");
        }
        return out;
    }

    /**
     * Warns when a direct jet's exhaust runs, within 10 blocks behind it and 2.5
     * blocks of its line, through the centre of another body someone rides on.
     */
    private void exhaustProblems(ServerLevel sl, List<String> out) {
        for (int i = 0; i < scan.props().size(); i++) {
            Vcc4Scanner.Prop jet = scan.props().get(i);
            // Only direct jets whose role is not OFF.
            if (!jet.direct() || gear.jetRoleFor(jet.pos().asLong()) == JetRole.OFF) {
                continue;
            }
            Vcc4Jets.Reading r = jetReading(sl, jet);
            // The exhaust points opposite the thrust direction: the reading's, or the mount axis
            // without one.
            Vector3d exhaust = dirOnMain(jet.body(), r == null ? jet.axis() : r.direction()).negate();
            if (exhaust.lengthSquared() < 1.0E-6) {
                continue;
            }
            Vector3d centre = onMain(jet.body(), jet.centre());
            for (Vcc4Scanner.Body b : scan.bodies()) {
                int body = b.index();
                // The jet's own body and bodies with no seated rider are skipped.
                if (body == jet.body() || !riderOn(sl, body)) {
                    continue;
                }
                Vector3d rel = new Vector3d(train.centreOf(body)).sub(centre);
                // Distance along the exhaust. Bodies in front of the jet or more than 10 behind it
                // are skipped.
                double along = rel.dot(exhaust);
                if (along <= 0.0 || along > 10.0) {
                    continue;
                }
                // The distance from the exhaust line. For example, rel (1,0,6) with exhaust
                // (0,0,1) gives along 6 and a distance of 1, which is warned.
                if (rel.fma(-along, exhaust).length() > 2.5) {
                    continue;
                }
                out.add("J" + (i + 1) + "'s exhaust runs through B" + (body + 1) + ", about "
                        + Math.max(1, Math.round(along)) + " block(s) behind it, where someone is"
                        + " riding: above a third throttle the plume burns them. Move the seat"
                        + " out of line, or aim J" + (i + 1) + " clear of B" + (body + 1) + ".");
                // One warning per jet, for the first body found.
                break;
            }
        }
    }

    /** True while a player is seated on the body with this index. */
    private boolean riderOn(ServerLevel sl, int body) {
        List<Vcc4Scanner.Body> bodies = scan.bodies();
        // Body 0 is the craft itself; other bodies use their scanned id, and an unknown index has
        // none.
        UUID id = body == 0 ? craftId()
                : body > 0 && body < bodies.size() ? bodies.get(body).id() : null;
        if (id == null) {
            return false;
        }
        for (ServerPlayer p : sl.players()) {
            if (p.isPassenger() && id.equals(Vcc4Reflect.seatCraftId(p))) {
                return true;
            }
        }
        return false;
    }

    /** Under skid steer, names every governor that drives wheels on both sides. */
    private void skidProblems(List<String> out) {
        // The check applies only under skid steer.
        if (gear.preset != SteerPreset.SKID) {
            return;
        }
        Map<BlockPos, int[]> sides = new LinkedHashMap<>();       // [left, right] wheels per governor
        for (int wi = 0; wi < scan.wheels().size(); wi++) {
            Vcc4Scanner.Wheel w = scan.wheels().get(wi);
            if (specOf[wi] < 0) {
                continue;
            }
            BlockPos gov = scan.governorFor(w.pos());
            if (gov == null || gear.governorExcluded(gov.asLong())) {
                continue;
            }
            double y = wheelSpecs.get(specOf[wi]).lateral();
            int[] s = sides.computeIfAbsent(gov, g -> new int[2]);
            // Here any non-zero offset gives a side, unlike the quarter-block band in
            // sidesOnOwnGovernors.
            if (y < -1.0e-6) {
                s[0]++;
            } else if (y > 1.0e-6) {
                s[1]++;
            }
        }
        List<BlockPos> governors = new ArrayList<>(scan.usedGovernors());
        List<String> mixed = new ArrayList<>();
        sides.forEach((gov, s) -> {
            if (s[0] > 0 && s[1] > 0) {
                // The label uses the governor's place in usedGovernors, as the G labels elsewhere
                // do.
                mixed.add("G" + (governors.indexOf(gov) + 1));
            }
        });
        if (!mixed.isEmpty()) {
            out.add("Skid steer needs each side on its own governor: " + String.join(" ", mixed)
                    + (mixed.size() == 1 ? " turns" : " turn") + " wheels on both sides, so they cannot turn the vehicle.");
        }
    }

    /** The control a jet waits for: its aux control, or Lift or Slide by its job. */
    private static @Nullable Control controlFor(Vcc4Snapshot.Jet jet) {
        JetRole role = JetRole.byOrdinal(jet.role());
        // An aux control set by the role takes precedence over the job.
        if (role.auxControl() != null) {
            return role.auxControl();
        }
        JetMixer.Job job = JetMixer.Job.byOrdinal(jet.job());
        if (job == JetMixer.Job.LIFT) {
            return Control.LIFT;
        }
        if (job == JetMixer.Job.SLIDE) {
            return Control.SLIDE;
        }
        return null;
    }

    private static String controlName(Control c) {
        return switch (c) {
            case THROTTLE -> "Throttle";
            case STEER -> "Steer";
            case BRAKE -> "Brake";
            case BOOST -> "Boost";
            case LIFT -> "Lift";
            case SLIDE -> "Slide";
            case AUX_A -> "Aux A";
            case AUX_B -> "Aux B";
            case AUX_C -> "Aux C";
            case AUX_D -> "Aux D";
            case BEAM -> "Full beam";
            case TRIM -> "Trim";
        };
    }

    // ---- overlay lines ----------------------------------------------------------

    private String statusLine(DriveModel.Output out) {
        // pct rounds to whole percent with a sign, so a throttle of 0.456 prints +46% and a steer
        // of -0.1 prints -10%.
        StringBuilder s = new StringBuilder("VCC  ");
        s.append(out.gear()).append(String.format(Locale.ROOT, "  %.1f b/s", forwardSpeed));
        s.append("  drive ").append(pct(out.throttle())).append("  steer ").append(pct(out.steer()));
        if (out.boosting()) {
            s.append("  BOOST");
        }
        // Only controls in use are shown.
        double liftCmd = controlValue[Control.LIFT.ordinal()];
        // Lift and the other axes are only shown when non-zero. For the others only their
        // direction is shown.
        if (liftCmd != 0.0) {
            s.append("  lift ").append(pct(liftCmd));
        }
        for (Control c : new Control[]{Control.SLIDE,
                Control.AUX_A, Control.AUX_B, Control.AUX_C, Control.AUX_D}) {
            double v = controlValue[c.ordinal()];
            if (v != 0.0) {
                s.append("  ").append(controlName(c)).append(v > 0.0 ? " +" : " -");
            }
        }
        // Counts machines with a non-zero output.
        int active = 0;
        for (double v : machineOutput.values()) {
            if (v != 0.0) {
                active++;
            }
        }
        if (active > 0) {
            s.append("  ").append(active).append(active == 1 ? " machine" : " machines");
        }
        // A train alert, when there is one, comes before the route's status.
        String alert = train.alert();
        if (alert != null) {
            s.append("  ").append(alert);
        }
        if (route.assigned() || route.recording()) {
            s.append("  | ").append(route.statusLine());
        }
        // Only the first runtime problem fits.
        if (!runtimeProblems.isEmpty()) {
            s.append("  | ").append(runtimeProblems.get(0));
        }
        return s.toString();
    }

    private static String pct(double v) {
        // Math.round gives whole percent, and %+d always prints the sign.
        return String.format(Locale.ROOT, "%+d%%", Math.round(v * 100));
    }

    private String profileLine() {
        // Counts main-body wheels only; a wheel counts as driven when it has a governor.
        int wheels = 0;
        int driven = 0;
        for (Vcc4Scanner.Wheel w : scan.wheels()) {
            if (w.body() != 0) {
                continue;
            }
            wheels++;
            if (scan.governorFor(w.pos()) != null) {
                driven++;
            }
        }
        String steer = switch (gear.preset) {
            case FRONT -> "front steer";
            case REAR -> "rear steer";
            case TWIN_FRONT -> "twin front steer";
            case FRONT_REAR -> "front and rear steer";
            case ALL -> "all-wheel steer";
            case CRAB -> "crab steer";
            case SKID -> "skid steer";
            case NONE -> articulated ? "joint steer" : "no wheel steers";
            case CUSTOM -> "custom steering";
        };
        StringBuilder s = new StringBuilder();
        // With no main-body wheels, the line says whether jets drive or there is nothing.
        if (wheels == 0) {
            s.append(scan.props().isEmpty() ? "no wheels" : "jets drive");
        } else {
            // For example, four wheels of which two are governed under the front preset give "4x2,
            // front steer".
            s.append(wheels).append('x').append(driven).append(", ").append(steer);
        }
        if (gear.presetAuto && wheels > 0) {
            s.append(" (auto)");
        }
        // Jointed bodies are parts at this moment; towed bodies are those that take a trailer
        // mode.
        long jointedBodies = scan.bodies().stream()
                .filter(b -> b.index() > 0 && train.roleNow(b.index()) == BodyRole.PART).count();
        long towed = scan.bodies().stream()
                .filter(b -> train.takesMode(b.index())).count();
        // Articulated vehicles say so instead of counting jointed bodies.
        if (articulated) {
            s.append(", articulated");
        } else if (jointedBodies > 0) {
            s.append(", + ").append(jointedBodies).append(jointedBodies == 1 ? " jointed body" : " jointed bodies");
        }
        if (towed > 0) {
            s.append(", + ").append(towed).append(towed == 1 ? " trailer" : " trailers");
        }
        return s.toString();
    }

    private List<String> reportLines() {
        List<String> lines = new ArrayList<>();
        // Off a craft the lines are only the scan's problems.
        if (!scan.onCraft()) {
            lines.addAll(scan.problems());
            return lines;
        }
        lines.add(profileLine());
        // Here all wheels count, including those on other bodies, unlike the profile line.
        long governed = scan.wheels().stream()
                .filter(w -> scan.governorFor(w.pos()) != null).count();
        lines.add(String.format(Locale.ROOT,
                "%d wheel(s) on %d axle(s), %d driven; %d governor(s); %d jet(s)",
                scan.wheels().size(), axles.size(), governed,
                scan.usedGovernors().size(), scan.props().size()));
        if (!scan.swivels().isEmpty() || !scan.machines().isEmpty() || !scan.links().isEmpty()) {
            lines.add(String.format(Locale.ROOT,
                    "%d swivel bearing(s), %d machine(s), %d light(s)",
                    scan.swivels().size(), scan.machines().size(), scan.links().size()));
        }
        if (!scan.props().isEmpty()) {
            // The format reads the first four job ordinals as push, turn, lift and slide.
            int[] jobs = new int[JetMixer.Job.values().length];
            for (Vcc4Scanner.Prop p : scan.props()) {
                JetMixer.Job job = JetMixer.jobOf(jetSpec(p));
                if (job != null) {
                    jobs[job.ordinal()]++;
                }
            }
            lines.add(String.format(Locale.ROOT, "Jets: %d push, %d turn, %d lift, %d slide",
                    jobs[0], jobs[1], jobs[2], jobs[3]));
        }
        // Parking is only reported while nobody drives.
        if (driver == null && parked) {
            lines.add("Parked: the park brake holds the wheels");
        }
        String towing = train.towingLine();
        if (!towing.isEmpty()) {
            lines.add(towing);
        }
        if (!train.towedBy().isEmpty()) {
            lines.add("Towed by " + train.towedBy()
                    + ": that vehicle drives these wheels, the park brake is off");
        }
        String costLine = telemetry.costLine();
        if (!costLine.isEmpty()) {
            lines.add(costLine);
        }
        if (route.assigned() || route.recording() || route.recordArmed()) {
            lines.add(route.gogglesLine());
        }
        // At most four scan problems.
        int shown = 0;
        for (String problem : scan.problems()) {
            // The post-increment stops the loop after four problems.
            if (shown++ >= 4) {
                break;
            }
            lines.add("! " + problem);
        }
        return lines;
    }

    // ---- ground-vehicle telemetry (Vcc4Telemetry) ---------------------------------

    @Override
    public GroundSnapshot groundSnapshot() {
        return telemetry.snapshot();
    }

    @Override
    public boolean onGroundCommand(GroundCommand command) {
        // Saved only when the command changed something.
        boolean changed = level != null && telemetry.command(command, level.getGameTime());
        if (changed) {
            setChanged();
        }
        return changed;
    }

    // ---- read accessors ------------------------------------------------------------

    boolean parked() {
        return parked;
    }

    boolean towed() {
        return towed;
    }

    boolean comMeasured() {
        return comMeasured;
    }

    boolean articulated() {
        return articulated;
    }

    boolean jetDriveNow() {
        return jetDrive();
    }

    /** The tick the current driver took the seat. */
    long helmTick() {
        return helmTick;
    }

    /** Whether the vehicle stood still when the driver took the seat. */
    boolean helmStill() {
        return helmStill;
    }

    String profile() {
        return profileLine();
    }

    Vcc4Train train() {
        return train;
    }

    Vcc4Links links() {
        return links;
    }

    List<AxleLayout.Axle> axles() {
        return axles;
    }

    /** The axle of a scanned wheel, or -1. */
    int axleOfWheel(int wheelIndex) {
        // -1 for wheels on other bodies, or for an index outside the scan.
        int spec = wheelIndex >= 0 && wheelIndex < specOf.length ? specOf[wheelIndex] : -1;
        if (spec < 0) {
            return -1;
        }
        int[] axleOf = AxleLayout.axleOf(wheelSpecs.size(), axles);
        return spec < axleOf.length ? axleOf[spec] : -1;
    }

    /** The learned gearing of a wheel, or null while unlearned. */
    @Nullable Double learnedRatio(long pos) {
        return wheelRatio.get(pos);
    }

    /** The angle a wheel is commanded to, or null. */
    @Nullable Double wheelAngleOf(long pos) {
        return wheelAngle.get(pos);
    }

    /** The command a jet was last given. */
    double jetCommandOf(long pos) {
        return jetCommand.getOrDefault(pos, 0.0);
    }

    /** True when another console holds this jet. */
    boolean jetForeign(long pos) {
        return foreignJets.contains(pos);
    }

    JetMixer.Jet jetSpecOf(Vcc4Scanner.Prop prop) {
        return jetSpec(prop);
    }

    PartInput inputFor(long pos) {
        return inputOf(pos);
    }

    double machineOutputOf(long pos) {
        return machineOutput.getOrDefault(pos, 0.0);
    }

    /** How many machines have a non-zero output. */
    int runningMachines() {
        int n = 0;
        for (double v : machineOutput.values()) {
            if (v != 0.0) {
                n++;
            }
        }
        return n;
    }

    /** True when another controller holds this governor. */
    boolean governorForeign(BlockPos gov) {
        return foreignGovernors.contains(gov);
    }

    /** True when the governor is excluded in the setup or left to the train. */
    boolean governorExcluded(BlockPos gov) {
        // Matches the test commandGovernors uses to leave a governor alone.
        return gear.governorExcluded(gov.asLong()) || train.handsOff().contains(gov);
    }

    /** True once a commanded governor has had no rotation for STARVED_TICKS. */
    boolean governorStarved(BlockPos gov) {
        // True from the twentieth consecutive starved tick on.
        return starved.getOrDefault(gov, 0) >= STARVED_TICKS;
    }

    float[] controlValues() {
        // A float copy, so callers cannot change the live values.
        float[] out = new float[controlValue.length];
        for (int i = 0; i < controlValue.length; i++) {
            out[i] = (float) controlValue[i];
        }
        return out;
    }

    LinkLogic.Signals signalsNow(long now) {
        return signals(now);
    }

    /** The problems known without building a snapshot. */
    List<String> displayProblems() {
        // The same sources as the full problem list, without the checks that need a snapshot.
        List<String> out = new ArrayList<>();
        if (!SableBridge.isAvailable()) {
            out.add("Sable physics not found: nothing on this craft can be driven.");
        }
        out.addAll(runtimeProblems);
        train.problems(out);
        out.addAll(scan.problems());
        skidProblems(out);
        if (!Vcc4Reflect.brakeMixinApplied()) {
            out.add("Brakes unavailable: the wheel mount brake hook did not load (Offroad version?).");
        }
        return out;
    }

    // ---- route autopilot (Vcc4Route) ------------------------------------------------

    public Vcc4Route route() {
        return route;
    }

    /**
     * The route started or stopped driving. Starting claims the craft; stopping with
     * nobody in the seat releases the console.
     */
    private void setRouteDriving(boolean next) {
        // Only a change does anything.
        if (next == routeDriving) {
            return;
        }
        routeDriving = next;
        // Starting clears the park and tow flags, hands the route the current output and claims
        // the craft.
        if (next) {
            parked = false;
            towed = false;
            route.takeOver(lastOutput);
            UUID craftId = craftId();
            if (craftId != null) {
                DRIVEN_CRAFTS.put(craftId, new WeakReference<>(this));
            }
            return;
        }
        // Stopping with nobody seated releases the console fully.
        if (driver == null && level instanceof ServerLevel sl) {
            release(sl, null, null);
        }
    }

    // ---- RouteHost ------------------------------------------------------------------

    @Override
    public ServerLevel routeLevel() {
        // Callers use it only on the server, where the level is a ServerLevel.
        return (ServerLevel) level;
    }

    @Override
    public UUID consoleId() {
        return controllerId;
    }

    @Override
    public BlockPos consolePos() {
        return worldPosition;
    }

    @Override
    public BlockEntity consoleEntity() {
        return this;
    }

    @Override
    public @Nullable Object craft() {
        return SableBridge.subLevelAccessOf(this);
    }

    @Override
    public @Nullable Object serverSubLevel() {
        return SableBridge.serverSubLevelOf(this);
    }

    /** The steering pivot on the console's line, at the lowest main-body wheel contact less half a block. */
    @Override
    public Vector3d referenceLocal() {
        // The steering pivot along the nose from the axle roles, or 0 with no axles.
        double lon = axles.isEmpty() ? 0.0 : GroundSteer.pivot(axles, gear.rolesFor(axles.size()));
        Vector3d ref = Vcc4Scanner.centre(worldPosition).fma(lon, nose());
        // Height: the lowest main-body wheel contact, less half a block. It stays at the console's
        // centre when there are no main-body wheels.
        double y = Double.POSITIVE_INFINITY;
        for (Vcc4Scanner.Wheel w : scan.wheels()) {
            if (w.body() == 0) {
                y = Math.min(y, w.contact().y);
            }
        }
        if (Double.isFinite(y)) {
            ref.y = y - 0.5;
        }
        return ref;
    }

    @Override
    public Vector3d noseLocal() {
        return nose();
    }

    @Override
    public Vector3d rightLocal() {
        return right();
    }

    @Override
    public double kappaPerStick(double lockDeg) {
        // No main-body wheels: no curvature.
        if (wheelSpecs.isEmpty()) {
            return 0.0;
        }
        double[] cen = GroundSteer.turnCentre(wheelSpecs, axles,
                gear.rolesFor(axles.size()), gear.preset, 1.0, lockDeg);
        // Curvature at full stick is 1 over the turn centre's distance. For example, 8 blocks
        // gives 0.125, and no turn centre or one on the axis gives 0.
        return cen == null || Math.abs(cen[0]) < 1.0e-6 ? 0.0 : 1.0 / Math.abs(cen[0]);
    }

    @Override
    public double lockAt(double speed) {
        // Options are sanitised before use.
        DriveModel.Options o = gear.options.sane();
        double lock = o.lockDeg();
        // With speed steer, the lock narrows above 6 b/s, down to no less than 35%.
        if (o.speedSteer()) {
            // For example, with a lock of 30: at speed 4 the factor clamps to 1 and the lock stays
            // 30; at 18 the factor is 0.5, giving 15; from 30 on it bottoms out at 0.35, giving
            // 10.5.
            lock *= clamp(1.0 - (Math.abs(speed) - 6.0) / 24.0, 0.35, 1.0);
        }
        return lock;
    }

    @Override
    public boolean skidSteer() {
        return gear.preset == SteerPreset.SKID;
    }

    @Override
    public boolean returnReady() {
        // Needs a craft, a craft id and at least one wheel.
        return scan.onCraft() && craftId() != null && !scan.wheels().isEmpty();
    }

    @Override
    public String cannotFollow() {
        // Reasons are checked in order and the first one met is returned; empty means the route
        // can follow.
        if (!scan.onCraft()) {
            return "not on a vehicle";
        }
        if (scan.wheels().isEmpty()) {
            return "no wheels: routes are driven on wheels";
        }
        if (jetDrive()) {
            return "its jets drive it: routes need driven wheels";
        }
        if (gear.preset == SteerPreset.CRAB) {
            return "crab steering cannot follow a line: pick another on the Wheels page";
        }
        // Skid steer and articulation need no curvature; anything else needs some wheel to steer.
        if (!skidSteer() && !articulated && kappaPerStick(gear.options.lockDeg()) <= 0.0) {
            return "no wheel steers";
        }
        return "";
    }

    @Override
    public boolean jointSteered() {
        return articulated;
    }

    @Override
    public double halfTrack() {
        // The widest main-body wheel offset, but never under half a block.
        double wmax = 0.0;
        for (AxleLayout.WheelSpec wheel : wheelSpecs) {
            wmax = Math.max(wmax, Math.abs(wheel.lateral()));
        }
        return Math.max(0.5, wmax);
    }

    @Override
    public double measuredSpeed() {
        return measureForwardSpeed();
    }

    @Override
    public DriveModel.Output appliedOutput() {
        return lastOutput;
    }

    @Override
    public boolean calibrated() {
        // Excluded governors do not need to be calibrated.
        for (BlockPos gov : scan.usedGovernors()) {
            if (!gear.governorExcluded(gov.asLong()) && needsCalibration(gov)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void armCalibration() {
        // Only arms when not already counting, so an arming in progress is not lengthened.
        if (calibrationTicks <= 0) {
            calibrationTicks = CALIBRATION_TICKS;
        }
    }

    /** The mean main-body wheel speed as a fraction of the max rpm, or NaN. */
    @Override
    public double wheelDrive() {
        // NaN off the server or with no wheels.
        if (!(level instanceof ServerLevel sl) || scan.wheels().isEmpty()) {
            return Double.NaN;
        }
        double sum = 0.0;
        int wheels = 0;
        for (Vcc4Scanner.Wheel w : scan.wheels()) {
            if (w.body() != 0) {
                continue;
            }
            if (SableBridge.getBlockEntityOnContraption(sl, w.pos()) instanceof KineticBlockEntity k) {
                sum += Math.abs(k.getSpeed());
                wheels++;
            }
        }
        int max = gear.options.sane().maxRpm();
        // For example, wheels at 32 and 64 with a max of 128 give 48 / 128 = 0.375. NaN when no
        // main-body wheel reads or the max is not positive.
        return wheels == 0 || max <= 0 ? Double.NaN : sum / wheels / max;
    }

    @Override
    public void wake() {
        // The sub-level is woken on the server only.
        if (level instanceof ServerLevel sl) {
            Vcc4Reflect.wake(sl, SableBridge.serverSubLevelOf(this));
        }
    }

    @Override
    public int maxRpm() {
        return gear.options.maxRpm();
    }

    /** The craft's name, or "Mk IV". */
    @Override
    public String vehicleName() {
        // A craft with no name, or only blanks, is shown as "Mk IV".
        Object access = SableBridge.subLevelAccessOf(this);
        if (access == null) {
            return "Mk IV";
        }
        String name = SableBridge.subLevelName(access);
        return name == null || name.isBlank() ? "Mk IV" : name;
    }

    @Override
    public List<UUID> ownBodies() {
        // The craft id comes first, then each scanned body id, skipping nulls and duplicates.
        List<UUID> ids = new ArrayList<>();
        UUID main = craftId();
        if (main != null) {
            ids.add(main);
        }
        for (Vcc4Scanner.Body b : scan.bodies()) {
            if (b.id() != null && !ids.contains(b.id())) {
                ids.add(b.id());
            }
        }
        return ids;
    }

    @Override
    public List<BlockEntity> cargoBlocks() {
        // Rebuilt at most once per scan, and only on the server.
        if (!cargoFresh && level instanceof ServerLevel sl) {
            cargoBlocks = cargoOf(sl);
            cargoFresh = true;
        }
        return cargoBlocks;
    }

    @Override
    public boolean seatedDriver() {
        return driver != null;
    }

    @Override
    public void routeChanged() {
        // Route changes are saved and shown at once.
        setChanged();
        publish();
    }

    // ---- synced overlay --------------------------------------------------------------

    /** Rebuilds the overlay data and sends it to clients. */
    private void publish() {
        // The driver line is empty when nobody drives; an offline rider shows as "?".
        syncDriver = "";
        if (driver != null && level instanceof ServerLevel sl) {
            ServerPlayer p = sl.getServer().getPlayerList().getPlayer(driver);
            syncDriver = p == null ? "?" : p.getGameProfile().getName();
            if (coDriver != null) {
                ServerPlayer co = sl.getServer().getPlayerList().getPlayer(coDriver);
                syncDriver = syncDriver + " + " + (co == null ? "?" : co.getGameProfile().getName());
            }
        }
        // The lines are copied, so later changes do not reach the synced list.
        syncLines = List.copyOf(reportLines());
        setChanged();
        if (level != null && !level.isClientSide) {
            // Flag 2 sends the block update to clients, which then read the update tag.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
        }
    }

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        // The goggle tooltip shows the synced lines only; it never reads the server state.
        tooltip.add(Component.literal("    ")
                .append(Component.translatable("block.create_stats.vcc_mk4")).withStyle(ChatFormatting.WHITE));
        tooltip.add(Component.literal("    Driver: " + (syncDriver.isEmpty()
                        ? "nobody. Sit in a seat within 2 blocks of the console to drive" : syncDriver))
                .withStyle(syncDriver.isEmpty() ? ChatFormatting.GRAY : ChatFormatting.GREEN));
        for (String line : syncLines) {
            tooltip.add(Component.literal("    " + line)
                    .withStyle(line.startsWith("!") ? ChatFormatting.GOLD : ChatFormatting.GRAY));
        }
        return true;
    }

    @Override
    public void onChunkUnloaded() {
        // The flag is set before the route hears of the unload and before super runs, so the
        // setRemoved that follows keeps the route.
        unloading = true;
        if (level instanceof ServerLevel sl) {
            route.unloaded(sl);
        }
        super.onChunkUnloaded();
    }

    @Override
    public void setRemoved() {
        // Anything failing here is logged, so super.setRemoved always runs.
        try {
            if (level instanceof ServerLevel sl) {
                if (!unloading) {
                    // A real removal drops the route; a chunk unload keeps it.
                    route.removed(sl);
                }
                // A seated driver is released with a message.
                if (driver != null) {
                    release(sl, sl.getServer().getPlayerList().getPlayer(driver), "The console was removed.");
                }
                // Links are released on any removal, unload included.
                links.removeAll(sl);
            }
        } catch (RuntimeException | LinkageError | StackOverflowError t) {
            CreateStats.LOGGER.error("[VCC Mk IV] console at {}: hand-back on removal failed", worldPosition, t);
        }
        super.setRemoved();
    }

    // ---- persistence --------------------------------------------------------------------

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // Settings, learned gearing, swivel angles, coupler states, the recorder and the route are
        // all stored.
        super.saveAdditional(tag, registries);
        tag.putUUID("ControllerId", controllerId);
        tag.put("Setup", Vcc4Nbt.write(gear));
        tag.put("WheelRatio", Vcc4Nbt.doubles(wheelRatio));
        tag.put("PropSign", Vcc4Nbt.ints(propSign));
        tag.put("AuxAngle", Vcc4Nbt.doubles(auxAngle));
        tag.put("PropGain", Vcc4Nbt.doubles(propGain));
        tag.put("Couplers", Vcc4Nbt.couplers(links.couplerStates(gear)));
        tag.putByteArray(GROUND_RECORDER, telemetry.saveRecorder());
        tag.put(ROUTE, route.save());
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Without a saved id, the random one from construction is kept.
        if (tag.hasUUID("ControllerId")) {
            controllerId = tag.getUUID("ControllerId");
        }
        Vcc4Nbt.read(tag.getCompound("Setup"), gear);
        // Each map is cleared before loading, so keys missing from the tag do not survive.
        wheelRatio.clear();
        wheelRatio.putAll(Vcc4Nbt.readDoubles(tag.getCompound("WheelRatio")));
        propSign.clear();
        propSign.putAll(Vcc4Nbt.readInts(tag.getCompound("PropSign")));
        auxAngle.clear();
        auxAngle.putAll(Vcc4Nbt.readDoubles(tag.getCompound("AuxAngle")));
        propGain.clear();
        propGain.putAll(Vcc4Nbt.readDoubles(tag.getCompound("PropGain")));
        links.restoreCouplers(Vcc4Nbt.readCouplers(tag.getCompound("Couplers")));
        if (tag.contains(GROUND_RECORDER, Tag.TAG_BYTE_ARRAY)) {
            telemetry.loadRecorder(tag.getByteArray(GROUND_RECORDER));
        }
        if (tag.contains(ROUTE, Tag.TAG_COMPOUND)) {
            route.load(tag.getCompound(ROUTE));
        }
        // Swivel axes are rebuilt lazily from the loaded angles.
        auxAxes.clear();
        // Overlay lines arrive in the update tag.
        if (tag.contains("SyncLines")) {
            // On the client this restores the driver name and goggle lines.
            syncDriver = tag.getString("SyncDriver");
            List<String> lines = new ArrayList<>();
            for (Tag t : tag.getList("SyncLines", Tag.TAG_STRING)) {
                lines.add(t.getAsString());
            }
            syncLines = List.copyOf(lines);
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The full save, minus the recorder and route, plus the overlay data.
        CompoundTag tag = saveWithoutMetadata(registries);
        tag.remove(GROUND_RECORDER);   // not sent with the block
        tag.remove(ROUTE);             // not sent with the block
        tag.putString("SyncDriver", syncDriver);
        ListTag lines = new ListTag();
        for (String line : syncLines) {
            lines.add(StringTag.valueOf(line));
        }
        tag.put("SyncLines", lines);
        return tag;
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // Sends getUpdateTag's data in a block entity data packet.
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
