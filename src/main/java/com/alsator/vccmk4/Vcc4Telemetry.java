/*
 * Collects motion samples every server tick and, on a slower schedule, assembles the full
 * GroundSnapshot that the ground stats display shows for the host block entity. tick drives both
 * phases: sample differences the craft's velocity into a smoothed acceleration and feeds the
 * DriveLog, then, when due() allows, build reads the scan, train and host state into rows
 * (governors, wheels, jets, bodies, ties, lamps, machines, terrain, silhouettes). The recorder
 * observes each fresh snapshot and returns a stamped copy, which is held until snapshot() reads
 * it. Each read marks the craft as watched, which speeds up building, while accepted commands and
 * recorder loads force a rebuild on the next tick. Both phases are timed into GroundCost, and a
 * failing phase is logged once per streak of failures.
 */
package com.alsator.vccmk4;

import com.alsator.CreateStats;
import com.alsator.aerial.Quat;
import com.alsator.aerial.V3;
import com.alsator.driverhelmet.DriveLog;
import com.alsator.driverhelmet.OffroadWheels;
import com.alsator.driverhelmet.TelemetryMath;
import com.alsator.flight.blockentity.RpmGovernorBE;
import com.alsator.flight.bridge.ReflectionAccessors;
import com.alsator.flight.bridge.SableBridge;
import com.alsator.ground.GroundCommand;
import com.alsator.ground.GroundCost;
import com.alsator.ground.GroundRecorder;
import com.alsator.ground.GroundSilhouette;
import com.alsator.ground.GroundSnapshot;
import com.alsator.ground.VehicleKind;
import com.alsator.vccmk4.core.AxleLayout;
import com.alsator.vccmk4.core.BodyRole;
import com.alsator.vccmk4.core.Control;
import com.alsator.vccmk4.core.DriveModel;
import com.alsator.vccmk4.core.JetMixer;
import com.alsator.vccmk4.core.JetSupply;
import com.alsator.vccmk4.core.LinkKind;
import com.alsator.vccmk4.core.LinkLogic;
import com.alsator.vccmk4.core.TrailerMode;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/** Everything the VCC Mk IV stats display reads.
 *
 *  <p>Owns the whole {@link GroundSnapshot}: timing, cost, failure logging, the recorder's
 *  {@code observe} -> {@code stamp}, the Part/links/machines/problems assembly for the ground
 *  dashboard, the terrain window and the plot outline. */
final class Vcc4Telemetry {

    /** Build once every 20 ticks with nobody watching and nothing moving; every 4 ticks otherwise. */
    static final int IDLE_INTERVAL = 20;
    /**
     * A craft counts as watched for this many ticks after its last snapshot() read; at the 20
     * ticks per second that sample() assumes, that is five seconds.
     */
    static final long WATCHED_TICKS = 100L;
    /** One-pole smoothing factor for the acceleration vector. */
    static final double ACCEL_SMOOTHING = 0.3;

    /** The terrain patch: a 128 m window (the cell x the edge). */
    static final int PATCH_SIZE = 32;

    /**
     * Width of one terrain cell in blocks; each cell stores a single height sampled at its centre,
     * and with PATCH_SIZE cells per edge this gives the 128-block window.
     */
    static final double PATCH_CELL = 4.0;
    /** The window is rebuilt when the body moves off the patch centre, or every 100 ticks regardless. */
    static final int PATCH_INTERVAL = 100;

    /** Largest plot box, in cells, that is walked block by block for a silhouette. */
    static final long SHAPE_MAX_CELLS = 589_824L;

    /** Minimum ticks between silhouette refreshes. */
    static final int SHAPE_INTERVAL = 40;

    /**
     * Source of the scan, train, setup, drive and link state that every row reads, and of the
     * block position named in log messages.
     */
    private final Vcc4BE host;
    /**
     * Not final because loadRecorder swaps in a recorder rebuilt from saved bytes; every built
     * snapshot goes through its observe and then its stamp.
     */
    private GroundRecorder recorder = new GroundRecorder();
    /**
     * Fed once per on-craft sample with the planar g, the total g and the all-wheels-airborne
     * flag; its peaks and impacts fill the snapshot's Log row.
     */
    private final DriveLog log = new DriveLog();
    /**
     * Accumulates SAMPLE and BUILD nanoseconds for each tick; costLine reads its summary.
     */
    private final GroundCost cost = new GroundCost();
    /** The latest snapshot, stamped by the recorder - null until the first full build. */
    @Nullable private GroundSnapshot snapshot;
    /** Game time of the last build, {@link Long#MIN_VALUE} = never: not "0", because game time 0 is a
     *  real tick. */
    private long lastBuild = Long.MIN_VALUE;
    /** Game time of the last {@code snapshot()} read, seeded far in the past: a craft nobody has opened
     *  yet builds at the idle rate. */
    private long lastAsked = Long.MIN_VALUE / 2;

    /**
     * Set after a logged failure so that a repeating exception warns only once; only a successful
     * build clears it, a successful sample does not.
     */
    private boolean failing;
    /**
     * World velocity from the previous sample, the base for differencing; groundSpeed also falls
     * back to it when no point velocity can be read.
     */
    private final Vector3d lastVelocity = new Vector3d();
    /**
     * Long.MIN_VALUE means there is no usable previous sample; it is reset whenever the block is
     * not on a craft.
     */
    private long lastSample = Long.MIN_VALUE;
    /**
     * Smoothed world acceleration in blocks per second squared, as x, y, z; published in the Body
     * row and split into g by sample().
     */
    private final double[] accel = new double[3];
    /**
     * Cached terrain heights; NONE has size 0, which forces the first rebuild in terrain().
     */
    private GroundSnapshot.Terrain patch = GroundSnapshot.Terrain.NONE;
    private long lastPatch = Long.MIN_VALUE;
    private List<GroundSnapshot.Shape> shapes = List.of();
    private final Map<Integer, String> shapeKeys = new HashMap<>();
    /**
     * Game time of the last silhouette pass, Long.MIN_VALUE meaning never.
     */
    private long lastShapes = Long.MIN_VALUE;
    /**
     * Count of non-air blocks in body 0's plot from its last walk, or -1 when the plot could not
     * be walked; shown in the Mass row.
     */
    private int blocks = -1;

    /**
     * Only the host is kept; because lastBuild starts at Long.MIN_VALUE, the first tick always
     * builds.
     */
    Vcc4Telemetry(Vcc4BE host) {
        this.host = host;
    }

    /** Server tick: sample every tick, and rebuild + record the snapshot when due, timing both. */
    void tick(ServerLevel level, long now) {
        // The timer surrounds the whole try, so a sample that throws is still charged to the
        // SAMPLE phase.
        long t0 = System.nanoTime();
        try {
            sample(level, now);
        } catch (RuntimeException e) {
            // Only the first failure in a streak is logged, with its stack trace; later ones stay
            // silent until a build succeeds.
            if (!failing) {
                CreateStats.LOGGER.warn("[VCC Mk IV] Stats Display sample failed at {}: {}",
                    host.getBlockPos(), e.toString(), e);
                failing = true;
            }
        }
        long t1 = System.nanoTime();
        cost.add(GroundCost.Phase.SAMPLE, t1 - t0);
        if (due(now)) {
            // lastBuild is set before building, so a build that throws still waits out a normal
            // interval instead of retrying on every tick.
            lastBuild = now;
            try {
                GroundSnapshot fresh = build(level, now);
                // The recorder sees the raw snapshot first, and the stamped copy it returns
                // replaces the held one; if anything throws, the previous snapshot stays visible.
                recorder.observe(fresh);
                snapshot = recorder.stamp(fresh);
                // Clearing the flag lets the next failure be logged again.
                failing = false;
            } catch (RuntimeException e) {
                if (!failing) {
                    CreateStats.LOGGER.warn("[VCC Mk IV] Stats Display snapshot failed at {}: {}",
                        host.getBlockPos(), e.toString(), e);
                    failing = true;
                }
            }
            // Build time runs from the end of sampling to now, so failed builds are counted as
            // well.
            cost.add(GroundCost.Phase.BUILD, System.nanoTime() - t1);
        }
        // Every tick is closed, including those without a build, so ticks() counts all of them.
        cost.endTick();
    }

    /** Builds five times less often while nobody watches and nothing moves. */
    private boolean due(long now) {
        // Builds at once when there is nothing to show yet, after a forced reset, or when game
        // time has gone backwards.
        if (snapshot == null || lastBuild == Long.MIN_VALUE || now < lastBuild) return true;
        // Watched means driving, being towed, read within WATCHED_TICKS, or moving faster than
        // 0.05 in forward speed or overall speed according to the last snapshot.
        boolean watched = host.driving() || host.towed()
            || (now - lastAsked <= WATCHED_TICKS)
            || Math.abs(snapshot.body().forwardSpeed()) > 0.05
            || snapshot.body().velocity().length() > 0.05;
        // Example: with lastBuild at 1000, an idle craft next builds at tick 1020 and a watched
        // one at tick 1004.
        return now - lastBuild >= (watched ? 4 : IDLE_INTERVAL);
    }

    /** The latest snapshot to add to the drive packet, null while there is nothing to show. Reading it
     *  marks the craft as watched. */
    @Nullable GroundSnapshot snapshot() {
        // The read is stamped with the level's game time; with no level the snapshot is still
        // returned, but the read does not count as watching.
        if (host.getLevel() != null) lastAsked = host.getLevel().getGameTime();
        return snapshot;
    }

    /**
     * Only a command the recorder accepts forces a rebuild, so its effect shows on the next tick;
     * a refused command leaves the timing alone.
     */
    boolean command(GroundCommand command, long now) {
        boolean accepted = recorder.apply(command, now);
        if (accepted) lastBuild = Long.MIN_VALUE; // rebuild on the next tick
        return accepted;
    }

    /**
     * The recorder's own serialised form; loadRecorder takes the same bytes back.
     */
    byte[] saveRecorder() {
        return recorder.save();
    }

    void loadRecorder(byte[] bytes) {
        // The old snapshot stays visible until the forced rebuild on the next tick replaces it
        // with one from the loaded recorder.
        recorder = GroundRecorder.load(bytes);
        lastBuild = Long.MIN_VALUE;
    }

    /** Report of this contraption's own build cost, once at least 20 ticks are counted. */
    String costLine() {
        // Returns an empty string until 20 ticks have been counted, so a summary never rests on
        // less than one second.
        return cost.ticks() >= 20 ? cost.summary() : "";
    }

    // ------------------------------------------------------------------ sampling

    private void sample(ServerLevel level, long now) {
        Vcc4Scanner.Scan scan = host.scan();
        // Off a craft, lastSample is reset so the first sample back aboard does not difference
        // against a stale velocity; that sample then zeroes accel.
        if (!scan.onCraft()) {
            lastSample = Long.MIN_VALUE;
            return;
        }

        Vector3d velocity = SableBridge.linearVelocityWorld(host);
        // A missing or non-finite velocity is treated as rest so the differences below stay
        // finite.
        if (velocity == null || !finite(velocity)) velocity = new Vector3d();
        // dt is 0 on the first sample, which falls into the reset branch.
        long dt = lastSample == Long.MIN_VALUE ? 0L : now - lastSample;
        double g = gravityOf();
        double accelG = 0.0;
        // Only gaps of 1 to 5 ticks are differenced. Example: dt 2 gives s 0.1 s, so a y-velocity
        // change of 0.98 gives 9.8 on y, and with a measured g of 9.8 accelG is 1.
        if (dt >= 1 && dt <= 5) {
            double s = dt / 20.0;
            double[] inst = {(velocity.x - lastVelocity.x) / s,
                (velocity.y - lastVelocity.y) / s, (velocity.z - lastVelocity.z) / s};
            // accelG comes from the raw instantaneous magnitude, not the smoothed vector, so
            // single-tick jolts still reach the log.
            accelG = Math.sqrt(inst[0] * inst[0] + inst[1] * inst[1] + inst[2] * inst[2]) / g;
            // One-pole filter: each axis moves 30% of the way toward the new reading. Example:
            // from 0 with readings of 10 it goes 3, then 5.1, then 6.57.
            for (int i = 0; i < 3; i++) accel[i] += ACCEL_SMOOTHING * (inst[i] - accel[i]);
        } else {
            Arrays.fill(accel, 0.0); // first sample, or a gap too long to differentiate across
        }
        // The velocity is stored even after a long gap, so the next sample differences from this
        // point.
        lastVelocity.set(velocity);
        lastSample = now;

        // The g split is taken along the craft's own nose and up axes.
        Quaterniond q = SableBridge.bodyOrientation(SableBridge.subLevelAccessOf(host));
        Vector3d n = host.nose();
        // The host's nose and the up axis are body-local and are rotated into the world; with no
        // orientation they are used as given.
        Vector3d nose = q == null ? new Vector3d(n) : q.transform(new Vector3d(n));
        Vector3d up = q == null ? new Vector3d(0, 1, 0) : q.transform(new Vector3d(0, 1, 0));
        // The smoothed world acceleration is split against the rotated nose and up; the log
        // receives the hypotenuse of the split's first two components.
        double[] splitG = TelemetryMath.gForce(accel, new double[]{nose.x, nose.y, nose.z},
            new double[]{up.x, up.y, up.z}, g);
        log.tick(now, Math.hypot(splitG[0], splitG[1]), accelG, allAirborne(level, scan));
    }

    /** Only wheels with a readable radius count; with none of them the craft is not airborne. */
    private static boolean allAirborne(ServerLevel level, Vcc4Scanner.Scan scan) {
        // Only wheels whose radius reads as a number vote.
        int voting = 0;
        for (Vcc4Scanner.Wheel wheel : scan.wheels()) {
            BlockEntity be = SableBridge.getBlockEntityOnContraption(level, wheel.pos());
            if (Double.isNaN(OffroadWheels.radius(be))) continue;
            voting++;
            // One grounded voting wheel ends the vote at once.
            if (!TelemetryMath.airborne(OffroadWheels.extension(be))) return false;
        }
        // Example: with three wheels, one unreadable and two airborne, the craft is airborne; with
        // no readable wheels it is not.
        return voting > 0;
    }

    /** The gravity magnitude the g splits read against - measured, falling back to the standard field
     *  unless it is finite and above zero, so the split never divides by ~0. */
    private double gravityOf() {
        Vector3d g = SableBridge.gravityWorld(host);
        double length = g == null ? 0.0 : g.length();
        // Example: a measured gravity of (0, -9.8, 0) gives 9.8, while a null or zero vector gives
        // the standard field's length.
        return (length > 1.0e-6 && Double.isFinite(length)) ? length : GroundSnapshot.Body.STANDARD_GRAVITY.length();
    }

    // ------------------------------------------------------------------ the snapshot

    /** Everything the ground build needs to turn the scan's world offsets into the craft frame: one
     *  centre of mass per body, and the one basis. */
    private record Frames(Vector3d[] centre, Vector3d nose, Vector3d right) {
        /**
         * Falls back to body 0's centre for an out-of-range index. x is the offset along right and
         * z along nose, while y is the raw world-y offset, not projected on an up axis.
         */
        V3 local(int body, Vector3d world) {
            Vector3d c = body >= 0 && body < centre.length ? centre[body] : centre[0];
            Vector3d d = new Vector3d(world).sub(c);
            return new V3(d.dot(right), d.y, d.dot(nose));
        }
        /**
         * Always measured from body 0's centre, so rows already mapped onto the main body share
         * one origin.
         */
        V3 vehicle(Vector3d world) { return local(0, world); }
        /**
         * The same projection without subtracting a centre, for directions rather than positions.
         */
        V3 axis(Vector3d v) { return new V3(v.dot(right), v.y, v.dot(nose)); }
    }

    private GroundSnapshot build(ServerLevel level, long now) {
        Vcc4Scanner.Scan scan = host.scan();
        Object sub = SableBridge.subLevelAccessOf(host);
        Vcc4Train train = host.train();
        Vector3d nose = host.nose();
        // One Frames value is computed per build and shared by every row, so all rows measure from
        // the same centres and basis.
        Frames frames = frames(scan, nose, host.right());

        // Governors: every used governor, then the machines' own.
        List<GroundSnapshot.Governor> govList = new ArrayList<>();
        // Maps a governor position to its row index in govList, which the wheel rows use as a
        // reference.
        Map<BlockPos, Integer> govIndex = new HashMap<>();
        // Must run before wheels(), which reads govIndex.
        governors(level, scan, frames, govList, govIndex);

        List<GroundSnapshot.Wheel> wheels = wheels(level, scan, frames, govIndex, now);
        List<GroundSnapshot.Jet> jets = jets(level, scan, frames);
        // Filled by units() and read by ties(), so units must be built before ties.
        Map<Integer, Vcc4Train.Plan> plans = new HashMap<>();
        List<GroundSnapshot.Unit> units = units(level, scan, frames, plans);
        List<GroundSnapshot.Tie> ties = ties(scan, sub, frames, plans);
        // Also refreshes the shapes field that the snapshot's last argument reads.
        shapes(level, scan, frames, now); // before the mass row below, which reads the block count
        boolean jetDriveNow = host.jetDriveNow();
        // Classification reads the axle count, main-body wheels, jets, preset, articulation, jet
        // drive, the non-main bodies that take a mode, and the machine count.
        VehicleKind kind = VehicleKind.classify(host.axles().size(),
            (int) scan.wheels().stream().filter(w -> w.body() == 0).count(),
            scan.props().size(), host.setup().preset, host.articulated(), jetDriveNow,
            (int) scan.bodies().stream().filter(b -> b.index() > 0 && train.takesMode(b.index())).count(),
            scan.machines().size());

        // Without a sub-level the name falls back to a fixed label.
        GroundSnapshot.Identity identity = new GroundSnapshot.Identity(
            sub == null ? "VCC Mk IV Ground" : SableBridge.subLevelName(sub), host.craftId(),
            host.profile(), kind, GroundCommand.all(), scan.onCraft(),
            Vcc4Reflect.brakeMixinApplied(), train.towedBy());

        Quaterniond orientation = SableBridge.bodyOrientation(sub);
        // The local centre of mass is mapped into the world; if that is missing or non-finite, the
        // anchor block's centre is used instead.
        Vector3d comWorld = sub == null ? null : SableBridge.localToWorld(sub, host.com());
        if (comWorld == null || !finite(comWorld)) comWorld = Vcc4Scanner.centre(host.getBlockPos());
        Vector3d linearVel = SableBridge.linearVelocityWorld(host);
        if (linearVel == null || !finite(linearVel)) linearVel = new Vector3d();
        // forwardSpeed is the velocity along the world nose. Example: velocity (3, 0, 4) with nose
        // (0, 0, 1) gives 4.
        Vector3d noseW = orientation == null ? new Vector3d(nose) : orientation.transform(new Vector3d(nose));
        // Unlike gravityOf, a missing gravity is passed on as null rather than replaced.
        Vector3d gravity = SableBridge.gravityWorld(host);

        GroundSnapshot.Body body = new GroundSnapshot.Body(
            v3(comWorld),
            orientation == null ? Quat.IDENTITY
                : new Quat(orientation.x, orientation.y, orientation.z, orientation.w),
            v3(nose), v3(linearVel),
            train.yawRate(), linearVel.dot(noseW), new V3(accel[0], accel[1], accel[2]),
            gravity == null ? null : v3(gravity));

        GroundSnapshot.Log logState = new GroundSnapshot.Log(
            log.peak(), log.lastImpact(), log.impactAge(now), log.tripImpact(), log.airNow(now), log.lastAir());

        DriveModel.Output out = host.lastOutput();
        boolean drivingNow = host.driving();
        boolean parkedNow = host.parked();
        float[] vals = host.controlValues();
        String alert = train.alert();
        // The gear shows out.gear() while driving, 'P' when parked and '-' otherwise; braking is
        // also shown while parked, and lift reads 0 when the control array is too short.
        GroundSnapshot.Drive driveState = new GroundSnapshot.Drive(
            host.driverName(), host.helmTick(), host.helmStill(), drivingNow, parkedNow,
            host.towed(), out.throttle(), out.steer(), out.braking() || parkedNow, out.boosting(),
            out.holding(), drivingNow ? out.gear() : (parkedNow ? 'P' : '-'), out.lockDeg(),
            vals.length > Control.LIFT.ordinal() ? vals[Control.LIFT.ordinal()] : 0,
            alert == null ? "" : alert, host.runningMachines(), vals);

        GroundSnapshot.Setup setupView = new GroundSnapshot.Setup(
            host.setup().preset, host.setup().presetAuto, host.articulated(), jetDriveNow,
            host.setup().options, host.axles().size(), host.setup().greeting);

        // Total mass becomes NaN as soon as any body's mass is not finite, and is NaN with no
        // bodies. Example: 10 and 5 give 15, while 10 and NaN give NaN. The anchor position goes
        // in the craft frame.
        GroundSnapshot.Mass mass = new GroundSnapshot.Mass(
            train.massOf(0),
            scan.bodies().isEmpty() ? Double.NaN
                : scan.bodies().stream().mapToDouble(b -> train.massOf(b.index()))
                    .reduce(0, (acc, m) -> Double.isFinite(m) && Double.isFinite(acc) ? acc + m : Double.NaN),
            train.bodyYawInertia(0), host.comMeasured(), frames.vehicle(Vcc4Scanner.centre(host.getBlockPos())),
            blocks);

        // The link signals at this tick drive the lamp summary below.
        LinkLogic.Signals sig = host.signalsNow(now);
        List<GroundSnapshot.Lamp> lampList = new ArrayList<>();
        for (Vcc4Scanner.Link link : scan.links()) {
            long linkKey = link.pos().asLong();
            V3 local = frames.local(link.body(), Vcc4Scanner.centre(link.pos()));
            // The lamp code is the lamp ordinal plus 1, or 0 for a link that is not a lamp; the
            // last flag marks lamps with no entry in linkSources.
            lampList.add(new GroundSnapshot.Lamp(link.body(),
                (float) local.x(), (float) local.y(), (float) local.z(),
                link.isLamp() ? link.lamp().ordinal() + 1 : 0,
                host.setup().linkSourceFor(linkKey), host.links().strength(linkKey),
                link.isLamp() && !host.setup().linkSources.containsKey(linkKey)));
        }
        GroundSnapshot.Lights lightState = new GroundSnapshot.Lights(
            sig.driving(), sig.braking(), sig.reversing(), sig.boosting(), (float) sig.steer(),
            sig.beam(), lampList);

        // Machines are labelled M1, M2 and so on in scan order, matching the labels of their
        // governor rows.
        List<GroundSnapshot.Machine> machList = new ArrayList<>();
        for (int i = 0; i < scan.machines().size(); i++) {
            Vcc4Scanner.Machine m = scan.machines().get(i);
            long governorKey = m.governor().asLong();
            V3 local = frames.local(m.body(), Vcc4Scanner.centre(m.governor()));
            RpmGovernorBE gov = governorAt(level, m.governor());
            // Shows the machine's first drive, or an empty string when it has none.
            machList.add(new GroundSnapshot.Machine("M" + (i + 1), m.body(),
                (float) local.x(), (float) local.z(),
                m.drives().isEmpty() ? "" : m.drives().get(0), m.runner(),
                host.inputFor(governorKey).ordinal(), (float) host.machineOutputOf(governorKey),
                gov == null ? 0 : gov.getAppliedRpm(), host.governorForeign(m.governor())));
        }

        // The terrain row is made last, from the world centre of mass found above.
        return new GroundSnapshot(
            now, identity, body, logState, driveState, setupView, mass,
            wheels, govList, jets, units, ties, lightState, machList,
            host.displayProblems(), terrain(level, comWorld, now), null, null, null, null, null, shapes);
    }

    /** The body centres of mass and the craft axes: body 0 uses the craft's CoM; the others Sable's
     *  local CoM when finite, else the mean of their wheel contacts, else their anchor. */
    private Frames frames(Vcc4Scanner.Scan scan, Vector3d nose, Vector3d right) {
        // At least one slot, so body 0 has a centre even when the scan lists no bodies.
        Vector3d[] centre = new Vector3d[Math.max(1, scan.bodies().size())];
        centre[0] = new Vector3d(host.com());
        for (int i = 1; i < centre.length; i++) {
            Vcc4Scanner.Body b = scan.bodies().get(i);
            // Sable's local centre of mass is preferred when it is finite.
            Vector3d local = SableBridge.centerOfMassLocal(b.handle());
            if (local == null || !finite(local)) {
                Vector3d sum = new Vector3d();
                int n = 0;
                for (Vcc4Scanner.Wheel w : scan.wheels()) {
                    if (w.body() != i) continue;
                    sum.add(w.contact());
                    n++;
                }
                // Mean of the body's wheel contacts. Example: contacts (0, 0, 0) and (2, 0, 4)
                // give (1, 0, 2); with no wheels the anchor block's centre is used.
                local = n > 0 ? sum.div(n) : Vcc4Scanner.centre(b.anchor());
            }
            centre[i] = local;
        }
        return new Frames(centre, nose, right);
    }

    /** Publish the used governors into {@code out}, recording each one's slot in {@code govIndex} so
     *  {@link #wheels} can point a wheel at its own; then each machine's governor. */
    private void governors(ServerLevel level, Vcc4Scanner.Scan scan, Frames frames,
                                  List<GroundSnapshot.Governor> out, Map<BlockPos, Integer> govIndex) {
        // n numbers the used governors for their labels G1, G2 and so on.
        int n = 0;
        for (BlockPos g : scan.usedGovernors()) {
            n++;
            RpmGovernorBE be = governorAt(level, g);
            int body = 0;
            int wheelCount = 0;
            int propCount = 0;
            double ratioSum = 0;
            int ratioCount = 0;
            for (Vcc4Scanner.Wheel w : scan.wheels()) {
                // A wheel belongs to this governor when the scan maps its position to it.
                if (!g.equals(scan.governorFor(w.pos()))) continue;
                // The body comes from the first matching wheel; props decide it only when the
                // governor has no wheels.
                if (wheelCount++ == 0) body = w.body();
                Double learned = host.learnedRatio(w.pos().asLong());
                // Only finite learned ratios are averaged; with none, the row's ratio is NaN.
                if (learned != null && Double.isFinite(learned)) { ratioSum += learned; ratioCount++; }
            }
            for (Vcc4Scanner.Prop p : scan.props()) {
                if (!g.equals(scan.governorFor(p.pos()))) continue;
                if (wheelCount == 0 && propCount == 0) body = p.body();
                propCount++;
            }
            V3 local = frames.local(body, Vcc4Scanner.centre(g));
            // The index is recorded before the add, so it equals the row's position.
            govIndex.put(g, out.size());
            out.add(new GroundSnapshot.Governor(
                "G" + n, body, (float) local.x(), (float) local.z(),
                be == null ? 0 : be.getAppliedRpm(),
                be == null ? 0 : be.getCommandedRpm(),
                ratioCount == 0 ? Float.NaN : (float) (ratioSum / ratioCount),
                wheelCount, propCount, false, supply(be, g), host.governorStarved(g)));
        }
        // Machine governors are appended after the used ones with their flag set and no ratio or
        // counts; they are not entered in govIndex, so no wheel points at them.
        for (int i = 0; i < scan.machines().size(); i++) {
            Vcc4Scanner.Machine m = scan.machines().get(i);
            RpmGovernorBE be = governorAt(level, m.governor());
            V3 local = frames.local(m.body(), Vcc4Scanner.centre(m.governor()));
            out.add(new GroundSnapshot.Governor(
                "M" + (i + 1), m.body(), (float) local.x(), (float) local.z(),
                be == null ? 0 : be.getAppliedRpm(),
                be == null ? 0 : be.getCommandedRpm(), Float.NaN, 0, 0, true,
                supply(be, m.governor()), host.governorStarved(m.governor())));
        }
    }

    /** A governor's supply state - a foreign or excluded hub says so before it reports whether
     *  anything is driving it. */
    private GroundSnapshot.Supply supply(@Nullable RpmGovernorBE be, BlockPos g) {
        // Order matters: foreign and excluded win even over a missing or overstressed block
        // entity, so a foreign hub that is overstressed still reads FOREIGN.
        if (host.governorForeign(g)) return GroundSnapshot.Supply.FOREIGN;
        if (host.governorExcluded(g)) return GroundSnapshot.Supply.EXCLUDED;
        if (be == null) return GroundSnapshot.Supply.NO_ROTATION;
        if (be.isOverStressed()) return GroundSnapshot.Supply.OVERSTRESSED;
        // A governor with no source, or turning slower than 1e-4, counts as having no rotation.
        if (!be.hasSource() || Math.abs(be.getSpeed()) < 1.0e-4f) return GroundSnapshot.Supply.NO_ROTATION;
        return GroundSnapshot.Supply.OK;
    }

    // ------------------------------------------------------------------ rows

    /** Per-wheel rows. Main-body wheels carry their chassis axle; wheels on other bodies are clustered
     *  into axles per body. */
    private List<GroundSnapshot.Wheel> wheels(ServerLevel level, Vcc4Scanner.Scan scan, Frames frames,
                                                     Map<BlockPos, Integer> govIndex, long now) {
        Vcc4Train train = host.train();
        List<Vcc4Scanner.Wheel> wheels = scan.wheels();
        // An entry of -1 means no axle is known for that wheel.
        int[] axles = new int[wheels.size()];
        Arrays.fill(axles, -1);
        Map<Integer, List<Integer>> bodyGroups = new HashMap<>();
        for (int i = 0; i < wheels.size(); i++) {
            // Main-body wheels take the host's axle assignment by wheel index.
            if (wheels.get(i).body() == 0) axles[i] = host.axleOfWheel(i);
            else bodyGroups.computeIfAbsent(wheels.get(i).body(), k -> new ArrayList<>()).add(i);
        }
        for (Map.Entry<Integer, List<Integer>> e : bodyGroups.entrySet()) {
            List<AxleLayout.WheelSpec> specs = new ArrayList<>();
            for (int wi : e.getValue()) {
                // Wheels on other bodies are clustered from their contacts in their own body's
                // frame, with x along right and z along nose.
                V3 l = frames.local(e.getKey(), wheels.get(wi).contact());
                specs.add(new AxleLayout.WheelSpec(l.x(), l.z()));
            }
            int[] a = AxleLayout.axleOf(specs.size(), AxleLayout.cluster(specs));
            // Bounded by both lengths, so a shorter result leaves the remaining wheels at -1.
            for (int k = 0; k < e.getValue().size() && k < a.length; k++) axles[e.getValue().get(k)] = a[k];
        }

        List<GroundSnapshot.Wheel> out = new ArrayList<>(wheels.size());
        for (int i = 0; i < wheels.size(); i++) {
            Vcc4Scanner.Wheel w = wheels.get(i);
            long wheelKey = w.pos().asLong();
            V3 local = frames.local(w.body(), w.contact());
            BlockPos govPos = scan.governorFor(w.pos());
            // A governor that is present but excluded counts as no governor here.
            boolean hasGov = govPos != null && !host.governorExcluded(govPos);
            Double angle = host.wheelAngleOf(wheelKey);
            BlockEntity wheelBe = SableBridge.getBlockEntityOnContraption(level, w.pos());
            double radius = OffroadWheels.radius(wheelBe);
            double ext = OffroadWheels.extension(wheelBe);
            // Airborne state comes from the suspension extension; grip uses friction and that
            // state, and load uses extension and radius.
            boolean air = TelemetryMath.airborne(ext);
            double grip = TelemetryMath.grip(OffroadWheels.friction(wheelBe), air);
            double weight = TelemetryMath.load(ext, radius);
            float speed = 0;
            // Speed stays 0 when the wheel's block entity is not kinetic.
            if (wheelBe instanceof KineticBlockEntity kbe) speed = kbe.getSpeed();
            int sig = brakeSignal(level, w.pos(), now);
            double floor = Double.NaN, slip = Double.NaN;
            // Ground-based RPM and slip need a readable radius; slip is also NaN while airborne.
            if (!Double.isNaN(radius)) {
                double ground = groundSpeed(level, handleOf(scan, w.body()), w.pos());
                floor = TelemetryMath.actualRpm(TelemetryMath.freeRpm(speed, sig),
                    TelemetryMath.rollingRpm(ground, radius), grip, air);
                slip = air ? Double.NaN : TelemetryMath.slip(floor, ground, radius);
            }
            out.add(new GroundSnapshot.Wheel(
                w.body(), axles[i],
                govPos == null ? -1 : govIndex.getOrDefault(govPos, -1),
                (float) local.x(), (float) local.y(), (float) local.z(),
                hasGov, angle != null, (float) radius, (float) train.wheelCapOf(i),
                (float) Vcc4Reflect.wheelStrength(wheelBe),
                angle == null ? 0 : angle.floatValue(), speed,
                (float) floor, (float) slip, (float) grip, (float) weight, air, sig));
        }
        return out;
    }

    /** The wheel's brake signal: the level forced for this tick if there is one, else the redstone
     *  signal from the block above. */
    private static int brakeSignal(ServerLevel level, BlockPos pos, long now) {
        int forced = Vcc4BrakeOverrides.forTick(pos, now);
        // A negative forced level means no override, so the redstone signal from the block above,
        // facing up, is used.
        return forced >= 0 ? forced : level.getSignal(pos.above(), Direction.UP);
    }

    /** The speed of the ground under a wheel, with the component along the body's up axis removed. */
    private double groundSpeed(ServerLevel level, @Nullable Object sub, BlockPos pos) {
        // Velocity is taken at the wheel block's bottom centre in the world; if it cannot be read,
        // the last sampled craft velocity is used.
        Vector3d at = SableBridge.localToWorld(sub, new Vector3d(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5));
        Vec3 v = at == null ? null : SableBridge.velocityAt(level, sub, new Vec3(at.x, at.y, at.z));
        Vector3d wv = v == null ? new Vector3d(lastVelocity) : new Vector3d(v.x, v.y, v.z);
        Quaterniond q = SableBridge.bodyOrientation(sub);
        Vector3d up = q == null ? new Vector3d(0, 1, 0) : q.transform(new Vector3d(0, 1, 0));
        double vertical = wv.dot(up);
        // Example: velocity (3, 4, 0) with up (0, 1, 0) gives a vertical part of 4, leaving (3, 0,
        // 0), so the ground speed is 3.
        return wv.sub(new Vector3d(up).mul(vertical)).length();
    }

    /**
     * One row per prop, labelled J1, J2 and so on in scan order.
     */
    private List<GroundSnapshot.Jet> jets(ServerLevel level, Vcc4Scanner.Scan scan, Frames frames) {
        List<GroundSnapshot.Jet> out = new ArrayList<>();
        for (int i = 0; i < scan.props().size(); i++) {
            Vcc4Scanner.Prop prop = scan.props().get(i);
            long propKey = prop.pos().asLong();
            V3 local = frames.local(prop.body(), prop.centre());
            JetMixer.Job job = JetMixer.jobOf(host.jetSpecOf(prop));
            // A live reading from the jet logic is preferred; without one, the values come from
            // the block entity itself.
            Vcc4Jets.Reading live = host.jetReadingNow(prop);
            double force, ceiling, clear = 1.0;
            JetSupply supply = JetSupply.NONE;
            double spin = Double.NaN;
            boolean lit;
            if (live != null) {
                force = live.force();
                ceiling = live.ceiling();
                clear = live.clear();
                supply = live.supply();
                lit = live.lit();
            } else {
                BlockEntity be = SableBridge.getBlockEntityOnContraption(level, prop.pos());
                // Without a live reading, force is the magnitude of thrust along the prop axis,
                // ceiling is the prop's strength, spin is the prop's RPM when readable, and lit
                // means force above 0.001; clear stays 1 and supply stays NONE.
                force = Math.abs(Vcc4BE.thrustAlongAxis(be, prop));
                ceiling = prop.strength();
                SableBridge.PropData pd = SableBridge.readProp(be);
                if (pd != null) spin = pd.rpm();
                lit = force > 0.001;
            }
            // The thrust axis is projected into the craft frame; the job reads -1 when the mixer
            // assigns none.
            out.add(new GroundSnapshot.Jet("J" + (i + 1), prop.body(),
                (float) local.x(), (float) local.y(), (float) local.z(),
                frames.axis(prop.axis()), prop.kind(),
                job == null ? -1 : job.ordinal(), (float) host.jetCommandOf(propKey),
                (float) force, (float) ceiling, (float) clear, supply, lit,
                host.jetForeign(propKey), (float) spin));
        }
        return out;
    }

    /** Per-body rows: mode, coupling, wheel count and the coupling's live reading (articulation,
     *  force, the snap share, the flags). */
    private List<GroundSnapshot.Unit> units(ServerLevel level, Vcc4Scanner.Scan scan, Frames frames,
                                                   Map<Integer, Vcc4Train.Plan> plansOut) {
        Vcc4Train train = host.train();
        List<GroundSnapshot.Unit> out = new ArrayList<>();
        // Per-body wheel counts, with at least one slot so body 0 can always be counted.
        int[] wheelsOfBody = new int[Math.max(1, scan.bodies().size())];
        for (Vcc4Scanner.Wheel w : scan.wheels()) {
            if (w.body() >= 0 && w.body() < wheelsOfBody.length) wheelsOfBody[w.body()]++;
        }
        // With no bodies the list still gets the one main-body row, identical to the index-0 row
        // below.
        if (scan.bodies().isEmpty()) {
            out.add(new GroundSnapshot.Unit(0, -1, BodyRole.PART, LinkKind.JOINT, TrailerMode.OFF,
                true, false, 0, 0, 0, Float.NaN, 0, Float.NaN, Float.NaN, Float.NaN, 0,
                wheelsOfBody[0], (float) train.massOf(0), "B1"));
            return out;
        }
        Vector3d nose = host.nose();
        Vector3d right = host.right();
        for (Vcc4Scanner.Body b : scan.bodies()) {
            int i = b.index();
            if (i == 0) {
                out.add(new GroundSnapshot.Unit(0, -1, BodyRole.PART, LinkKind.JOINT, TrailerMode.OFF,
                    true, false, 0, 0, 0, Float.NaN, 0, Float.NaN, Float.NaN, Float.NaN, 0,
                    wheelsOfBody[0], (float) train.massOf(0), "B1"));
                continue;
            }
            BodyRole role = train.roleNow(i);
            // A plan is made only for roles that take a mode, and is kept in plansOut for ties().
            Vcc4Train.Plan plan = role.takesMode() ? train.displayPlan(level, i) : null;
            if (plan != null) plansOut.put(i, plan);
            // The body centre is carried onto the main body and then into the vehicle frame.
            V3 origin = frames.vehicle(host.onMain(i, frames.centre()[i]));
            Vector3d axis = host.dirOnMain(i, nose);
            // Heading is the angle of the body's nose in the main frame. Example: an axis along
            // right gives 90 degrees, and one along nose gives 0.
            double headingDeg = Math.toDegrees(Math.atan2(axis.dot(right), axis.dot(nose)));
            // A negative parent is clamped to 0, so the yaw-rate difference compares against body
            // 0.
            int key = Math.max(0, b.parent());
            // Articulation needs a plan and at least one wheel on the body; otherwise it is NaN.
            double articulationDeg = (plan != null && i < wheelsOfBody.length && wheelsOfBody[i] > 0)
                ? train.articulationOf(i, plan) : Double.NaN;
            // The span is the negated difference between this body's and its parent's yaw rates,
            // in degrees, and is 0 when articulation is not finite.
            double spanDeg = Double.isFinite(articulationDeg)
                ? -Math.toDegrees(train.bodyYawRate(i) - train.bodyYawRate(key)) : 0;
            // Flag bits: 1 sway, 2 snapping, 4 powered, 8 docking, 16 overrun, 32 lost. Example:
            // snapping and powered give 6.
            int flags = 0;
            if (plan != null) {
                if (plan.command.swaying()) flags |= 1;
                if (plan.snapping) flags |= 2;
                if (plan.powered) flags |= 4;
                if (plan.docking) flags |= 8;
                if (train.overrun(plan)) flags |= 16;
                if (plan.lost) flags |= 32;
            }
            out.add(new GroundSnapshot.Unit(i, b.parent(), role, b.link(), train.modeOf(i),
                host.framePlaced(i), b.foreign(), (float) origin.x(), (float) origin.z(),
                Double.isFinite(headingDeg) ? (float) headingDeg : 0, (float) articulationDeg, (float) spanDeg,
                plan == null ? Float.NaN : (float) plan.reading,
                plan == null ? Float.NaN : (float) plan.force,
                plan == null ? Float.NaN : (float) plan.snapShare, flags,
                i < wheelsOfBody.length ? wheelsOfBody[i] : 0, (float) train.massOf(i), "B" + (i + 1)));
        }
        return out;
    }

    /** One row per drawn tie, both ends in the craft frame, with the child body's coupling reading
     *  when the tie is that body's link. */
    private List<GroundSnapshot.Tie> ties(Vcc4Scanner.Scan scan, @Nullable Object sub, Frames frames,
                                                 Map<Integer, Vcc4Train.Plan> plans) {
        List<GroundSnapshot.Tie> out = new ArrayList<>();
        List<Vcc4Scanner.Body> bodies = scan.bodies();
        for (int ti = 0; ti < scan.ties().size(); ti++) {
            Vcc4Scanner.Tie t = scan.ties().get(ti);
            // Ties whose kind has no drawing style get no row.
            if (t.kind().style() == LinkKind.Style.NONE) continue;
            V3 from = frames.vehicle(host.onMain(t.a(), Vcc4Scanner.centre(t.posA())));
            V3 to;
            // A negative b means the far end is off the craft: its world position is mapped into
            // the sub-level, and the tie is dropped if that fails.
            if (t.b() >= 0) {
                to = frames.vehicle(host.onMain(t.b(), Vcc4Scanner.centre(t.posB())));
            } else {
                Vector3d bl = SableBridge.worldToLocal(sub, Vcc4Scanner.centre(t.posB()));
                if (bl == null || !finite(bl)) continue;
                to = frames.vehicle(bl);
            }
            int childBody = -1;
            // The child is the end whose parent is the other end; a counts as the child only when
            // it is above 0.
            if (t.b() >= 0 && t.b() < bodies.size() && bodies.get(t.b()).parent() == t.a()) childBody = t.b();
            else if (t.a() > 0 && t.b() >= 0 && t.a() < bodies.size() && bodies.get(t.a()).parent() == t.b()) childBody = t.a();
            float reading = Float.NaN;
            Vcc4Train.Plan plan = childBody > 0 ? plans.get(childBody) : null;
            // A reading is shown only when the child's link kind matches this tie; the per-tie
            // reading wins, then the plan's overall reading if finite, else NaN.
            if (plan != null && bodies.get(childBody).link() == t.kind()) {
                Double per = plan.tieReadings.get(ti);
                if (per != null) reading = per.floatValue();
                else if (Double.isFinite(plan.reading)) reading = (float) plan.reading;
            }
            out.add(new GroundSnapshot.Tie(t.kind(), t.a(), (float) from.x(), (float) from.z(),
                t.b(), (float) to.x(), (float) to.z(), reading));
        }
        return out;
    }

    private GroundSnapshot.Terrain terrain(ServerLevel level, Vector3d comWorld, long now) {
        // Half the window's width: 4 times 32 divided by 2 gives 64 blocks.
        double span = PATCH_CELL * PATCH_SIZE / 2;
        // The patch is at an edge when there is none yet, or when the centre of mass is more than
        // 32 blocks from the patch centre on x or z.
        boolean edge = patch.size() == 0
            || Math.abs(comWorld.x - (patch.originX() + span)) > span * 0.5
            || Math.abs(comWorld.z - (patch.originZ() + span)) > span * 0.5;
        // It is also rebuilt every PATCH_INTERVAL ticks, and when time goes backwards.
        if (edge || now - lastPatch >= PATCH_INTERVAL || now < lastPatch) {
            lastPatch = now;
            // The origin snaps down to the cell grid. Example: a centre-of-mass x of 101 gives
            // floor(37 / 4) = 9, so 36.
            double ox = Math.floor((comWorld.x - span) / PATCH_CELL) * PATCH_CELL;
            double oz = Math.floor((comWorld.z - span) / PATCH_CELL) * PATCH_CELL;
            short[] h = new short[PATCH_SIZE * PATCH_SIZE];
            for (int gz = 0; gz < PATCH_SIZE; gz++) {
                for (int gx = 0; gx < PATCH_SIZE; gx++) {
                    double y = groundAt(level, ox + (gx + 0.5) * PATCH_CELL, oz + (gz + 0.5) * PATCH_CELL);
                    // Heights are truncated and clamped to ±32767, so Short.MIN_VALUE stays
                    // reserved for unloaded cells.
                    h[gz * PATCH_SIZE + gx] = Double.isFinite(y)
                        ? (short) Math.max(-32767, Math.min(32767, (int) y)) : Short.MIN_VALUE;
                }
            }
            // The cached patch stores NaN as its ground height; each build returns a copy with the
            // current height under the centre of mass.
            patch = new GroundSnapshot.Terrain(ox, oz, PATCH_CELL, PATCH_SIZE, h, Double.NaN);
        }
        return new GroundSnapshot.Terrain(patch.originX(), patch.originZ(), patch.cell(),
            patch.size(), patch.heights(), groundAt(level, comWorld.x, comWorld.z));
    }

    /** The top motion-blocking (non-leaf) height, or {@link Double#NaN} over unloaded chunks. */
    private static double groundAt(ServerLevel level, double x, double z) {
        // y plays no part in a heightmap lookup.
        BlockPos at = BlockPos.containing(x, 0, z);
        // Unloaded columns are checked first and give NaN.
        if (!level.hasChunkAt(at)) return Double.NaN;
        return level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, at.getX(), at.getZ());
    }

    /** Each body's plot box walked into a block silhouette in the craft frame, at most once every
     *  {@link #SHAPE_INTERVAL} ticks. A body whose key (bounds and centre) is unchanged keeps its last
     *  silhouette. */
    private void shapes(ServerLevel level, Vcc4Scanner.Scan scan, Frames frames, long now) {
        // Skips the pass unless it is the first, time has gone backwards, or SHAPE_INTERVAL ticks
        // have passed.
        if (lastShapes != Long.MIN_VALUE && now >= lastShapes && now - lastShapes < SHAPE_INTERVAL) return;
        lastShapes = now;
        // Always at least body 0, which uses the anchor's own sub-level.
        int n = Math.max(1, scan.bodies().size());
        List<GroundSnapshot.Shape> fresh = new ArrayList<>(n);
        Map<Integer, String> keys = new HashMap<>();
        for (int i = 0; i < n; i++) {
            int[] b = plotBounds(handleOf(scan, i));
            Vector3d c = frames.centre()[i];
            // The bounds and the body centre (to half a block) key the walk.
            String k = b == null ? "none"
                : Arrays.toString(b) + "@" + Math.round(c.x * 2) + "," + Math.round(c.y * 2) + "," + Math.round(c.z * 2);
            keys.put(i, k);
            GroundSnapshot.Shape prev = null;
            // The last cached silhouette for this body wins.
            for (GroundSnapshot.Shape s : shapes) if (s.unit() == i) prev = s;
            // Reused only when a previous silhouette exists and its key is unchanged.
            if (prev != null && k.equals(shapeKeys.get(i))) {
                fresh.add(prev);
                continue;
            }
            fresh.add(walk(level, i, b, frames));
        }
        // The list is replaced whole, so bodies that have gone drop out along with their keys.
        shapes = List.copyOf(fresh);
        shapeKeys.clear();
        shapeKeys.putAll(keys);
    }

    private GroundSnapshot.Shape walk(ServerLevel level, int unit, @Nullable int[] b, Frames frames) {
        // No bounds give an empty silhouette; for body 0 the block count becomes unknown.
        if (b == null) {
            if (unit == 0) blocks = -1;
            return GroundSilhouette.of(unit, List.of());
        }
        // Inclusive box volume. Example: 0 to 3 on each axis gives 4 × 4 × 4 = 64 cells.
        long cells = (long) (b[3] - b[0] + 1) * (b[4] - b[1] + 1) * (b[5] - b[2] + 1);
        // Inverted bounds, or boxes above SHAPE_MAX_CELLS, are not walked.
        if (cells <= 0 || cells > SHAPE_MAX_CELLS) {
            if (unit == 0) blocks = -1;
            return GroundSilhouette.of(unit, List.of());
        }
        List<V3> filled = new ArrayList<>();
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        for (int x = b[0]; x <= b[3]; x++) {
            for (int y = b[1]; y <= b[4]; y++) {
                for (int z = b[2]; z <= b[5]; z++) {
                    mp.set(x, y, z);
                    // Air cells are skipped, and each filled cell's centre goes into the body's
                    // frame.
                    if (level.getBlockState(mp).isAir()) continue;
                    filled.add(frames.local(unit, new Vector3d(x + 0.5, y + 0.5, z + 0.5)));
                }
            }
        }
        // Only body 0's walk sets the count shown in the Mass row.
        if (unit == 0) blocks = filled.size();
        return GroundSilhouette.of(unit, filled);
    }

    /** One body's sub-level handle: 0 is the anchor's own sub-level, the rest the scanner's links. */
    private @Nullable Object handleOf(Vcc4Scanner.Scan scan, int unit) {
        if (unit == 0) return SableBridge.subLevelAccessOf(host);
        // Out-of-range indices give null, which yields no bounds.
        return unit > 0 && unit < scan.bodies().size() ? scan.bodies().get(unit).handle() : null;
    }

    /** Accessor names of the plot's bounding box, in the order of the returned bounds. */
    private static final String[] BOX = {"minX", "minY", "minZ", "maxX", "maxY", "maxZ"};

    /**
     * Static, so the warning is logged once for all instances together.
     */
    private static boolean plotWarned;

    /**
     * Reflectively reads getPlot().getBoundingBox(), then the six BOX accessors, returning min x,
     * y, z followed by max x, y, z, or null when any step fails.
     */
    private static @Nullable int[] plotBounds(@Nullable Object sub) {
        if (sub == null) return null;
        Object plot = ReflectionAccessors.invoke(ReflectionAccessors.method(sub.getClass(), "getPlot"), sub);
        Object box = plot == null ? null
            : ReflectionAccessors.invoke(ReflectionAccessors.method(plot.getClass(), "getBoundingBox"), plot);
        if (box == null) {
            warnPlot("no getPlot().getBoundingBox() on " + sub.getClass().getName());
            return null;
        }
        int[] r = new int[6];
        for (int i = 0; i < 6; i++) {
            // If the accessor helper finds nothing, a public method of that name is tried before
            // giving up.
            Method m = ReflectionAccessors.method(box.getClass(), BOX[i]);
            if (m == null) {
                try {
                    m = box.getClass().getMethod(BOX[i]);
                } catch (NoSuchMethodException e) {
                    warnPlot("no " + BOX[i] + "() on " + box.getClass().getName());
                    return null;
                }
            }
            // A non-numeric result returns null without a warning.
            if (!(ReflectionAccessors.invoke(m, box) instanceof Number num)) return null;
            r[i] = num.intValue();
        }
        return r;
    }

    private static void warnPlot(String why) {
        if (plotWarned) return;
        plotWarned = true;
        CreateStats.LOGGER.warn("[VCC Mk IV] plot bounds unavailable, the Stats Display draws no outline: {}", why);
    }

    /**
     * A null position, or a block entity that is not a governor, gives null, which the rows show
     * as 0 RPM.
     */
    private static @Nullable RpmGovernorBE governorAt(ServerLevel level, @Nullable BlockPos pos) {
        if (pos == null) return null;
        BlockEntity be = SableBridge.getBlockEntityOnContraption(level, pos);
        return be instanceof RpmGovernorBE gov ? gov : null;
    }

    private static V3 v3(Vector3d v) {
        return new V3(v.x, v.y, v.z);
    }

    /**
     * Used to reject NaN or infinite vectors read from the bridge before they reach any row.
     */
    private static boolean finite(Vector3d v) {
        return Double.isFinite(v.x) && Double.isFinite(v.y) && Double.isFinite(v.z);
    }
}
