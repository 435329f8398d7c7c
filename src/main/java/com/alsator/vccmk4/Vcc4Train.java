/*
 * Runs the trailer side of a console. After each scan, rescan sorts the scanned bodies into roles,
 * owners and rigid roots, and measures masses, yaw inertias and wheel force caps. Each tick,
 * updateRates tracks headings; tick then builds a Plan per mode-taking body from link readings,
 * tow-point tracks, a steering solve, one shared demand balance, and jet and governor planning,
 * and driveWheel later turns each Plan into per-wheel steer, brake and governor drive. Arrays are
 * indexed by scan position and rebuilt by rescan, while Runtime, yaw history, driven wheels and
 * breakaway holds are keyed by body id so they survive re-indexing. The snapshot, problem, towing
 * and alert reads use the last tick's plans, and a static map lets consoles mark the craft they
 * tow.
 */
package com.alsator.vccmk4;

import com.alsator.flight.bridge.SableBridge;
import com.alsator.flight.runtime.WheelMountSteeringOverrides;
import com.alsator.vccmk4.core.BodyRole;
import com.alsator.vccmk4.core.DriveModel;
import com.alsator.vccmk4.core.GroundSteer;
import com.alsator.vccmk4.core.JetKind;
import com.alsator.vccmk4.core.JetMixer;
import com.alsator.vccmk4.core.JetRole;
import com.alsator.vccmk4.core.LinkKind;
import com.alsator.vccmk4.core.LinkTrim;
import com.alsator.vccmk4.core.ThrustShare;
import com.alsator.vccmk4.core.TrailerAssist;
import com.alsator.vccmk4.core.TrailerMode;
import com.alsator.vccmk4.core.TrailerSteer;
import com.alsator.vccmk4.core.TrainBalance;
import com.alsator.vccmk4.core.TrainRoles;
import com.alsator.vccmk4.core.WheelForce;
import com.alsator.vccmk4.network.Vcc4Snapshot;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Trailer logic of a {@link Vcc4BE}: classifies the bodies hanging off the console, plans each
 * trailer's steering, brakes, drive and jets every tick, and reports the rig's state.
 */
final class Vcc4Train {

    /** How long a cut trailer's brakes hold it before they let go. */
    static final int BREAKAWAY_TICKS = 100;

    /** Ticks a trailer must sway before it is flagged as swaying (~200 ms). */
    static final int SWAY_CONFIRM_TICKS = 4;

    /** Smallest gap between two rescan requests: half a second. */
    static final int RESCAN_ASK_TICKS = 10;

    /**
     * A tow mark: the towing console, held through a WeakReference so the mark never keeps it
     * alive, and the game tick the mark was made; towedNow accepts it for TOW_FRESH_TICKS ticks
     * and release drops marks whose reference is cleared.
     */
    private record Tow(WeakReference<Vcc4BE> by, long tick) {}

    /** Wheel positions a cut trailer was driving, and the tick its brakes let go. */
    private record Breakaway(List<BlockPos> wheels, long until) {}

    /** Per-body state kept across ticks, keyed by body id. */
    static final class Runtime {
        /**
         * The previous gap or stretch reading; it is NaN for other reading kinds or after a
         * non-finite reading, and then read sets readingRate to 0 instead of differencing.
         */
        double lastReading = Double.NaN;
        /**
         * Damped change of the reading per second (per-tick difference times 20), passed to
         * LinkTrim; for example, a gap going from 1.20 to 1.25 gives a 1.0 sample, and from a
         * previous 0 the damper keeps 0.5.
         */
        double readingRate;
        /** Last observed tow point, in world space. */
        Vector3d lastTow;
        /**
         * Key of the tie set last tracked; when tieKey(i) differs, trackTowPoint drops both tracks
         * so positions on old and new ties are never differenced into a velocity.
         */
        long tieKey;
        /**
         * Damped tow-point velocity in the tractor's lateral/longitudinal axes, blocks per second;
         * while hasVelocity is false the next sample is taken whole rather than damped from zero.
         */
        double vx, vy;
        boolean hasVelocity;
        /** The hitch's own track, for the drawbar solve. */
        Vector3d lastHitch;
        /**
         * Damped velocity of the hitch end on the parent, used only by the drawbar steer solve on
         * links that do not hold.
         */
        double hvx, hvy;
        boolean hasHitchVelocity;
        /** Consecutive ticks the trailer has swayed; one glance is a corner, not a swing. */
        int swayTicks;
        /** Last steer angle per wheel position. */
        final Map<Long, Double> steer = new HashMap<>();
    }

    /** One body's plan for this tick: placement, link reading and command. */
    static final class Plan {
        /**
         * Plans exist only for bodies that take a mode, so this default is replaced by modeOf in
         * tick and displayPlan.
         */
        TrailerMode mode = TrailerMode.OFF;
        /**
         * Stays OFF for bodies whose mode is Off; driveWheel and planJets do nothing for a command
         * that does not touch.
         */
        TrailerAssist.Command command = TrailerAssist.Command.OFF;
        /** Travel direction in the tractor's lateral/longitudinal axes. */
        double tx, ty = 1.0;
        /** Tow point in the tractor's lateral/longitudinal axes. */
        double hx, hy;
        /**
         * For ANGLE links, read replaces the link's value with the articulation in degrees;
         * otherwise it is the combined link value, NaN when there is none.
         */
        double reading = Double.NaN;
        /**
         * Starts as the link's measured force; on links not read as STRETCH, tick overwrites it
         * with the planned share plus trim, so the snapshot then shows the planned force.
         */
        double force;
        /**
         * The combined reading's share, NaN when the link could not be read.
         */
        double snapShare = Double.NaN;
        /**
         * Set from the reading's warning; it drives the strain flag, the strain alert and the
         * near-breaking problem line.
         */
        boolean snapping;
        /**
         * Set from the reading's settling state; shown as the docking flag.
         */
        boolean docking;
        /**
         * True when any of the body's wheels counts as driven or any trailer jet can push it right
         * now.
         */
        boolean powered;
        /**
         * Set when TrailerLinks.combine returns no reading; tick then holds the trailer, its jets
         * stay at 0, and alert reports it first.
         */
        boolean lost;
        /** Steer angle per wheel, keyed by wheel position. */
        final Map<Long, Double> steer = new HashMap<>();
        /** Readings per tie, keyed by the tie's index in the scan. */
        final Map<Integer, Double> tieReadings = new HashMap<>();
    }

    /**
     * The console whose scan, setup and frame conversions everything here uses; the index arrays
     * below are valid only for the scan rescan last read from it.
     */
    private final Vcc4BE host;
    /** Role per body, by scan index. */
    private BodyRole[] roles = {BodyRole.PART};
    /** Owning body per body, by scan index; 0 for none. */
    private int[] owners = {0};
    /** Each body's rigid root. */
    private int[] roots = {0};
    /** Body ids by scan index; yaw history and runtime are kept by id so they survive re-indexing. */
    private List<UUID> ids = List.of();
    /** Cached per-body mass; NaN = Sable did not give one. */
    private double[] masses = new double[0];
    /** Cached per-body yaw inertia, NaN until measured. */
    private double[] yawInertia = new double[0];
    /** Per wheel, in {@link Vcc4Scanner#wheels()} order: its force cap, in mass units. */
    private double[] wheelCap = new double[0];

    /** Per-body heading in the main frame. */
    private double[] bodyYaw = new double[0];
    /**
     * Each body's yaw rate relative to the tractor, radians per second, damped; index 0 stays 0
     * because the tractor's own rate is yawRate.
     */
    private double[] bodyYawRate = new double[0];
    /**
     * The tractor's world heading last tick; NaN until the first orientation arrives, so the first
     * sample sets a heading but no rate.
     */
    private double lastYaw = Double.NaN;
    /** The tractor's yaw rate. */
    private double yawRate;

    /**
     * Per-body state by id; rescan keeps only ids still scanned and release clears it all.
     */
    private final Map<UUID, Runtime> runtime = new HashMap<>();
    /** Per body this tick; null for bodies that take no mode. */
    private Plan[] plans = new Plan[0];
    /** Governors left alone this tick. */
    private final Set<BlockPos> handsOff = new HashSet<>();
    /** This tick's command per trailer jet, keyed by position. */
    private final Map<Long, Double> jetCommands = new HashMap<>();
    /** Driven wheel positions per trailer id, so a trailer that comes loose can keep its brakes on. */
    private final Map<UUID, List<BlockPos>> drivenWheels = new HashMap<>();
    /** Cut trailers still under their kept brakes (see {@link #BREAKAWAY_TICKS}), by the id they left under. */
    private final Map<UUID, Breakaway> breakaways = new HashMap<>();
    /** Centre of mass of the rigid group this console drives, for the jets. */
    private Vector3d jetCom = new Vector3d();

    /** Name of the driver towing this craft, or empty. */
    private String towedBy = "";
    /** Game tick of the last rescan request; starts far in the past so the first one goes through. */
    private long rescanAskedAt = Long.MIN_VALUE / 2;
    /** Direction the rig travels or accelerates in: +1, -1 or 0. */
    private double pushWay;

    /**
     * Holds no scan state yet: the arrays start sized for a single console body until rescan runs.
     */
    Vcc4Train(Vcc4BE host) {
        this.host = host;
    }

    /** Re-classify from a fresh scan; the old indices are meaningless after this. */
    void rescan(ServerLevel level, int self, long tick) {
        // Yaw history is read by the old indices before ids and the arrays are replaced, then
        // copied back by id below; index 0 is skipped because the tractor's heading lives in
        // lastYaw.
        List<Vcc4Scanner.Body> bodies = host.scan().bodies();
        Map<UUID, double[]> oldYaw = new HashMap<>();
        for (int i = 1; i < ids.size() && i < bodyYaw.length && i < bodyYawRate.length; i++) {
            if (ids.get(i) != null) oldYaw.put(ids.get(i), new double[] {bodyYaw[i], bodyYawRate[i]});
        }
        List<TrainRoles.Facts> facts = new ArrayList<>(bodies.size());
        List<UUID> idList = new ArrayList<>(bodies.size());
        int[] parents = new int[bodies.size()];
        boolean[] rigidLinks = new boolean[bodies.size()];
        // One Facts entry per body, in scan order, so the classifier's outputs line up with scan
        // indices; the console's own body is marked by matching self.
        for (int i = 0; i < bodies.size(); i++) {
            Vcc4Scanner.Body b = bodies.get(i);
            facts.add(new TrainRoles.Facts(b.parent(), hasWheels(b.index()), b.load(), b.towed(),
                    b.index() == self));
            idList.add(b.id());
            parents[i] = b.parent();
            // Body 0 hangs off nothing, so it is never given a rigid link.
            rigidLinks[i] = i > 0 && b.link().rigid();
        }
        // Owners depend on roles, and rigid roots on parents and rigid links; all three replace
        // the old arrays wholesale, so nothing indexed before this call may be used after it.
        roles = TrainRoles.classify(facts);
        owners = TrainRoles.owners(facts, roles);
        roots = TrainRoles.rigidRoots(parents, rigidLinks);
        ids = idList;
        // New bodies start with NaN yaw, so updateRates records a heading before it computes any
        // rate from one.
        bodyYaw = new double[bodies.size()];
        Arrays.fill(bodyYaw, Double.NaN);
        bodyYawRate = new double[bodies.size()];
        // A body that kept its id under a new index keeps its heading and rate; ids that were null
        // or new keep NaN and 0.
        for (int i = 1; i < bodies.size(); i++) {
            // Bodies that kept their id keep their yaw history
            double[] o = ids.get(i) == null ? null : oldYaw.get(ids.get(i));
            if (o != null) {
                bodyYaw[i] = o[0];
                bodyYawRate[i] = o[1];
            }
        }
        // Drop the state of bodies no longer present
        Set<UUID> liveIds = new HashSet<>();
        for (UUID id : ids) if (id != null) liveIds.add(id);
        // Runtime of vanished bodies is dropped, so a body that reappears starts its tracks and
        // sway count afresh.
        runtime.keySet().retainAll(liveIds);
        // A trailer that was driven and has vanished keeps its brakes on for a while
        for (Map.Entry<UUID, List<BlockPos>> e : drivenWheels.entrySet()) {
            if (!liveIds.contains(e.getKey())) {
                breakaways.put(e.getKey(), new Breakaway(List.copyOf(e.getValue()), tick + BREAKAWAY_TICKS));
            }
        }
        // Only trailers still present keep their wheel lists; tick rebuilds the map from scratch
        // anyway.
        drivenWheels.keySet().retainAll(liveIds);
        // A trailer back in the scan under its old id is under control again, so its breakaway
        // hold ends.
        breakaways.keySet().removeAll(liveIds);
        // Plans are sized to the new scan; until the next tick every entry is null and readers
        // fall back to fresh placements.
        plans = new Plan[bodies.size()];
        // measure reads handles through the new scan, and rigidGroupCentre then needs the new
        // masses, roles and roots, so this order is required.
        measure(level);
        jetCom = rigidGroupCentre();
    }

    /** Per-body mass and yaw inertia, and the wheels' force caps; unusable masses become NaN. */
    private void measure(ServerLevel level) {
        Vcc4Scanner.Scan scan = host.scan();
        List<Vcc4Scanner.Body> bodies = scan.bodies();
        // Indexed by body scan index; b.index() is used to fill it, so each body's index must be
        // below the scan's body count.
        masses = new double[bodies.size()];
        yawInertia = new double[bodies.size()];
        Arrays.fill(yawInertia, Double.NaN);
        for (Vcc4Scanner.Body b : bodies) {
            Object handle = handleOf(b.index());
            double mass = handle == null ? Double.NaN : SableBridge.massOf(handle);
            // Zero, negative and non-finite masses all become NaN, so sums that include them turn
            // NaN and the callers can tell unknown from light.
            masses[b.index()] = mass > 0 && Double.isFinite(mass) ? mass : Double.NaN;
        }
        // Parallel to scan.wheels(); capOf and wheelCapOf must be given the wheel's index in that
        // list.
        wheelCap = new double[scan.wheels().size()];
        for (int i = 0; i < scan.wheels().size(); i++) {
            Vcc4Scanner.Wheel w = scan.wheels().get(i);
            BlockEntity be = SableBridge.getBlockEntityOnContraption(level, w.pos());
            // Stays NaN when the body's centre of mass or this wheel's inertia tensor is missing,
            // and capMass is then called with NaN.
            double crush = Double.NaN;
            Vector3d com = SableBridge.centerOfMassLocal(handleOf(w.body()));
            double[] inertia = SableBridge.inertiaTensor(be);
            double bodyMass = w.body() < masses.length ? masses[w.body()] : Double.NaN;
            if (com != null && inertia != null) {
                // The lever from the body's centre of mass to the wheel's contact point, in the
                // body's own frame, for the normal-mass calculation.
                Vector3d arm = new Vector3d(w.contact()).sub(com);
                crush = WheelForce.normalMass(bodyMass, inertia, arm.x, arm.y, arm.z);
                // The first usable tensor also gives the body's yaw inertia
                if (w.body() < yawInertia.length && !Double.isFinite(yawInertia[w.body()])
                    && inertia[4] > 0) yawInertia[w.body()] = inertia[4];
            }
            wheelCap[i] = WheelForce.capMass(crush, Vcc4Reflect.wheelStrength(be));
        }
        // Bodies still missing a yaw inertia take it from a prop
        for (Vcc4Scanner.Prop p : scan.props()) {
            if (p.body() < yawInertia.length && !Double.isFinite(yawInertia[p.body()])) {
                BlockEntity be = SableBridge.getBlockEntityOnContraption(level, p.pos());
                double[] inertia = SableBridge.inertiaTensor(be);
                if (inertia != null && inertia[4] > 0) yawInertia[p.body()] = inertia[4];
            }
        }
    }

    /** TOWED, demoted to {@link BodyRole#SEPARATE} while the console on the towed vehicle is being driven. */
    BodyRole roleNow(int index) {
        // Indices outside the classified range read as PART.
        BodyRole role = index >= 0 && index < roles.length ? roles[index] : BodyRole.PART;
        if (role != BodyRole.TOWED) return role;
        // A towed vehicle whose own console is being driven is reported SEPARATE, which takes it
        // out of the trailer logic for as long as that console drives.
        Vcc4BE other = towedConsole(index);
        return other != null && other.driving() ? BodyRole.SEPARATE : BodyRole.TOWED;
    }

    /** True for a body other than the console's own whose role takes a trailer mode. */
    boolean takesMode(int index) {
        // Index 0 is the console's own body and never takes a mode.
        return index > 0 && roleNow(index).takesMode();
    }

    int ownerOf(int index) {
        return index >= 0 && index < owners.length ? owners[index] : 0;
    }

    TrailerMode modeOf(int index) {
        List<Vcc4Scanner.Body> bodies = host.scan().bodies();
        return index > 0 && index < bodies.size() ? host.setup().trailerModeFor(bodies.get(index).id()) : TrailerMode.OFF;
    }

    /**
     * True when this body is not ours to control: its role is never touched, it is a part of a body
     * that is left alone, or its mode is Off.
     */
    boolean leftAlone(int index) {
        // The console's own body is always ours.
        if (index <= 0) return false;
        BodyRole role = roleNow(index);
        if (role.neverTouched()) return true;
        // A part follows its owner's answer, recursively; the owner != index check stops a part
        // that owns itself from recursing forever.
        if (role == BodyRole.PART) {
            int owner = ownerOf(index);
            return owner > 0 && owner != index && leftAlone(owner);
        }
        // A mode-taking body is left alone only when its mode is Off; any other role that is not
        // never-touched stays ours.
        return role.takesMode() && modeOf(index) == TrailerMode.OFF;
    }

    /** The console's own body, or an unowned part riding with it. */
    boolean inTractor(int index) {
        // Unowned parts ride with the tractor, so they count toward its mass, drive and jets in
        // tractorAcceleration.
        return index == 0
            || (index > 0 && ownerOf(index) == 0 && roleNow(index) == BodyRole.PART);
    }

    /**
     * True when the body has an owner that takes a mode and that owner is not rigidly rooted at
     * the console's body; trailerJet uses it to tell trailer jets from tractor jets.
     */
    boolean ownFrame(int index) {
        int owner = ownerOf(index);
        return owner > 0 && takesMode(owner) && rootOf(owner) != 0;
    }

    int rootOf(int index) {
        return index >= 0 && index < roots.length ? roots[index] : 0;
    }

    @Nullable
    private Vcc4BE towedConsole(int index) {
        List<Vcc4Scanner.Body> t = host.scan().bodies();
        Level level = host.getLevel();
        // Climbs parent links from the body to the first one carrying a console; the guard caps
        // the climb at the body count so a parent cycle cannot loop, and a parent of 0 or below
        // ends it.
        for (int i = index, guard = 0; i > 0 && i < t.size() && guard++ < t.size();
             i = t.get(i).parent()) {
            Vcc4Scanner.Body b = t.get(i);
            if (b.console() != null && level != null) {
                // Only the nearest console is tried: if that block is not a Vcc4BE the answer is
                // null, with no further climb.
                return SableBridge.getBlockEntityOnContraption(level, b.console()) instanceof Vcc4BE other ? other : null;
            }
        }
        return null;
    }

    private boolean hasWheels(int bodyIndex) {
        for (Vcc4Scanner.Wheel w : host.scan().wheels()) if (w.body() == bodyIndex) return true;
        return false;
    }

    @Nullable
    private Object handleOf(int bodyIndex) {
        // Body 0's handle is the console's own sub-level; other bodies carry theirs in the scan,
        // and out-of-range indices give null.
        if (bodyIndex == 0) return SableBridge.subLevelAccessOf(host);
        List<Vcc4Scanner.Body> t = host.scan().bodies();
        return bodyIndex > 0 && bodyIndex < t.size() ? t.get(bodyIndex).handle() : null;
    }

    /** Updates the tractor's yaw rate and each body's yaw rate relative to it from their headings. */
    void updateRates() {
        // Tractor heading: the nose turned into world space, with its angle taken from atan2(-z,
        // x) in the horizontal plane.
        Quaterniond q = SableBridge.bodyOrientation(SableBridge.subLevelAccessOf(host));
        if (q != null) {
            Vector3d nose = q.transform(host.nose());
            double heading = Math.atan2(-nose.z, nose.x);
            if (Double.isFinite(lastYaw) && Double.isFinite(heading)) {
                // The change is wrapped by TrailerSteer.wrapPi and scaled by 20 ticks per second;
                // for example, a 0.02 rad turn in one tick gives a 0.4 rad/s sample, and from a
                // previous rate of 0 the damper leaves 0.2.
                yawRate = damper(yawRate, TrailerSteer.wrapPi(heading - lastYaw) * 20.0);
            }
            lastYaw = heading;
        }
        for (int i = 1; i < bodyYaw.length; i++) {
            Vector3d nose = host.dirOnMain(i, host.nose());
            // Relative heading in the tractor's frame, measured so that straight ahead is pi/2;
            // this matches the pi/2 reference that articulationDeg and steerInput use.
            double heading = Math.atan2(nose.dot(host.nose()), nose.dot(host.right()));
            // A non-finite heading on either side skips the rate update
            if (Double.isFinite(bodyYaw[i]) && Double.isFinite(heading)) {
                bodyYawRate[i] = damper(bodyYawRate[i], TrailerSteer.wrapPi(heading - bodyYaw[i]) * 20.0);
            }
            bodyYaw[i] = heading;
        }
    }

    /** Moves halfway toward a finite sample; non-finite samples are ignored. */
    private static double damper(double prev, double sample) {
        // Example: prev 1.0 and sample 3.0 give 2.0; a NaN sample leaves 1.0.
        return Double.isFinite(sample) ? prev + 0.5 * (sample - prev) : prev;
    }

    // --- Pass 1 ---------------------------------------------------------------------------

    /**
     * Plans every trailer for this tick: link readings, steering angles, assist command, jets and
     * governors. Wheel outputs are applied per wheel by {@link #driveWheel}.
     */
    void tick(ServerLevel level, long tick, DriveModel.Output output, @Nullable double[] turnFix) {
        Vcc4Scanner.Scan scan = host.scan();
        int n = scan.bodies().size();
        // Plans and per-tick maps are rebuilt every tick, so anything not planned this tick reads
        // as absent.
        plans = new Plan[n];
        handsOff.clear();
        jetCommands.clear();
        // Cleared here and refilled below; rescan reads the last tick's lists to start breakaway
        // holds.
        drivenWheels.clear();
        // Breakaway brakes apply before the early return, so they hold even when the console has
        // no other bodies.
        brakeBreakaways(tick);
        // Set before the early return so a lone console still reports its own centre of mass.
        jetCom = host.com();
        if (n <= 1) return;

        Quaterniond q = SableBridge.bodyOrientation(SableBridge.subLevelAccessOf(host));
        double speed = host.forwardSpeed();
        // NaN when any tractor mass is unknown, which later makes pushWay 0 if the rig is not
        // travelling.
        double tractorAccel = tractorAcceleration(level, output);
        // The way the rig travels, or while it stands, the way the tractor accelerates
        int travel = TrainBalance.travel(speed);
        // Example: the rig stands (travel 0) and the tractor accelerates at -0.3, so pushWay is
        // -1; with a NaN acceleration it is 0, and pushJets then accepts jets facing either way.
        pushWay = travel != 0 ? travel : Double.isFinite(tractorAccel) ? Math.signum(tractorAccel) : 0;
        // Braking while nearly stopped counts as holding
        boolean sitting = output.holding() || (output.braking() && Math.abs(speed) < 0.35);
        TrailerAssist.Train train = new TrailerAssist.Train(tractorAccel, speed, sitting,
            output.throttle(), output.brakeSignal(), host.setup().options.maxRpm());
        List<List<WheelForce.Wheel>> wheelsByBody = wheelsByBody(level);
        // Every plan is created and placed before any is read, because articulationDeg reads the
        // parent's placement and balance reads the plans.
        for (int i = 1; i < n; i++) {
            if (takesMode(i)) {
                Plan plan = new Plan();
                plans[i] = plan;
                plan.mode = modeOf(i);
                place(i, plan);
            }
        }
        // One balance for every trailer's share of the demand
        List<TrainBalance.Body> balanced = balance(wheelsByBody);
        int[] carriers = TrainBalance.carriers(balanced);
        // The turn centre from turnFix, refined from the tractor's velocity when that is known.
        double[] heading = turnCentre(turnFix, q);
        int demandTravel = TrainBalance.travel(speed);
        for (int i = 1; i < n; i++) {
            Plan plan = plans[i];
            if (plan == null) continue;
            Vcc4Scanner.Body rec = scan.bodies().get(i);
            // A body without an id gets a throwaway Runtime, so its rates, tracks and sway count
            // restart every tick.
            Runtime rt = rec.id() == null ? new Runtime() : runtime.computeIfAbsent(rec.id(), id -> new Runtime());
            // read must come first: it sets lost, reading and force, which choose the command
            // below, and trackTowPoint then updates the velocity the steer solve needs.
            read(level, i, rec, plan, rt);
            trackTowPoint(i, rec, rt, q);

            List<WheelForce.Wheel> wheels = wheelsByBody.get(i);
            // pushJets counts only trailer jets that can push along the travel line now, so a
            // trailer with idle or sideways jets and no driven wheel reads as unpowered.
            plan.powered = powered(wheels) || pushJets(i, plan) > 0;

            if (plan.mode == TrailerMode.OFF) {
                plan.command = TrailerAssist.Command.OFF;
            } else if (plan.lost) {
                // The link is gone: hold the trailer
                plan.command = TrailerAssist.Command.HOLD;
            } else if (plan.mode == TrailerMode.MIRROR) {
                plan.command = TrailerAssist.mirror(train);
            } else {
                // Assist is the only branch that reaches here: it gets a steer solve, the sway
                // check and a share of the balanced demand.
                TrailerSteer.Input steerIn = steerInput(i, rec, plan, rt, heading, output);
                // On a link that does not hold, steer from the hitch's own motion
                if (!rec.link().holds() && rt.hasHitchVelocity) {
                    Vector3d hitchLocal = hitchLocal(i);
                    Vector3d hitchWorld = host.onMain(Math.max(0, rec.parent()), hitchLocal);
                    steerIn = TrailerSteer.drawbar(steerIn, host.lateral(hitchWorld), host.longitudinal(hitchWorld),
                        rt.hvx, rt.hvy);
                }
                // A null result leaves the last stored angles in place, so the wheels keep their
                // previous steer.
                double[] angles = TrailerSteer.angles(steerIn);
                // Angles are kept per wheel position; without a new solve the last ones stay
                List<Long> keys = wheelKeys(i);
                if (angles != null) {
                    for (int k = 0; k < angles.length && k < keys.size(); k++) {
                        rt.steer.put(keys.get(k), angles[k]);
                    }
                }
                // plan.steer takes every angle kept in the runtime, including ones for wheel keys
                // this solve did not set.
                plan.steer.putAll(rt.steer);

                // The body plus its owned parts; NaN when any of those masses is unknown.
                double laden = massWithParts(i);
                double made = trailerSpeed(rec, plan, q);
                // Sway: yaw rate beyond what the steering asks for, confirmed over SWAY_CONFIRM_TICKS
                double yawErr = rec.link().articulates() && i < bodyYawRate.length
                    ? yawRate + bodyYawRate[i] - TrailerSteer.desiredRate(steerIn)
                    : Double.NaN;
                // Example: three ticks over 0.35 rad/s show NaN; the fourth reaches
                // SWAY_CONFIRM_TICKS and passes the error on, and any tick at or under 0.35 resets
                // the count to 0.
                rt.swayTicks = Double.isFinite(yawErr) && Math.abs(yawErr) > 0.35 ? rt.swayTicks + 1 : 0;
                double yawErrShown = rt.swayTicks >= SWAY_CONFIRM_TICKS ? yawErr : Double.NaN;
                double myShare = TrainBalance.demand(i, balanced, carriers, tractorAccel, speed,
                    demandTravel);
                double trim = LinkTrim.of(rec.link().reading(), laden, plan.reading, plan.force, rt.readingRate);

                // Any unknown mass, demand share or trim sends the trailer to Mirror behaviour,
                // which is what the problem line about missing mass tells the driver.
                if (!Double.isFinite(laden) || !Double.isFinite(myShare) || !Double.isFinite(trim)) {
                    plan.command = TrailerAssist.mirror(train);
                } else {
                    // pushes[0] is force from this trailer's own jets, passed on separately;
                    // pushes[1] is force from its other jets, taken off the demand the command
                    // must supply.
                    double[] pushes = measuredPush(level, i, plan);
                    plan.command = TrailerAssist.assist(train,
                        myShare - pushes[1],
                        trim, wheels, made, maxMount(i), yawErrShown, pushes[0], laden);
                    // On a STRETCH reading the measured force from read stays in the plan; every
                    // other kind shows the planned share plus trim.
                    if (rec.link().reading() != LinkKind.Reading.STRETCH) plan.force = myShare + trim;
                }
            }
        }

        // Remember which wheels each driven trailer uses, for breakaway braking if it comes loose
        for (int i = 1; i < n; i++) {
            // Only TRAILER-role bodies whose command touches the wheels are recorded, so towed
            // vehicles and Off trailers never get breakaway brakes.
            if (plans[i] != null && plans[i].command.touch()
                && ids.get(i) != null && roleNow(i) == BodyRole.TRAILER) {
                drivenWheels.put(ids.get(i), wheelPositions(i));
            }
        }
        // Jets after the commands, which they follow
        planJets(level, output);
        planGovernors();
        // Mark towed vehicles as towed by this console this tick
        for (int i = 1; i < n; i++) {
            if (ids.get(i) != null && roleNow(i) == BodyRole.TOWED) {
                // Marks every towed vehicle with this console and tick; towedNow on that vehicle's
                // console reads the mark.
                TOWED.put(ids.get(i), new Tow(new WeakReference<>(host), tick));
            }
        }
        // Recomputed after planning because takesMode and leftAlone may now answer differently
        // than at rescan.
        jetCom = rigidGroupCentre();
    }

    /** Keeps the breakaway brakes on while the rig is not planned. */
    void idle(long tick) {
        // Keeps breakaway holds braking and expiring while tick is not called.
        brakeBreakaways(tick);
    }

    /** Forgets every plan and runtime, and this console's tow marks. */
    void release() {
        runtime.clear();
        plans = new Plan[host.scan().bodies().size()];
        handsOff.clear();
        jetCommands.clear();
        drivenWheels.clear();
        // TOWED is shared by every console, so only this console's marks and marks whose console
        // has been collected are removed.
        TOWED.values().removeIf(t -> t.by().get() == host || t.by().get() == null);
    }

    // --- Breakaway: a cut trailer keeps its brakes ------------------------------------------

    /** Drops expired holds, then brakes every wheel a cut trailer was driving at full strength. */
    private void brakeBreakaways(long tick) {
        // A hold is removed once its tick has passed, so it still brakes on the until tick itself;
        // for example, until 600 brakes at 600 and is gone at 601.
        breakaways.values().removeIf(v -> v.until() < tick);
        for (Breakaway t : breakaways.values()) {
            for (BlockPos p : t.wheels()) {
                // 15 is the brake value overrun treats as brakes full on.
                Vcc4BrakeOverrides.setForTick(p, 15, tick);
            }
        }
    }

    // --- Diagnostics / render reads --------------------------------------------------------

    /** The plan of this body's owner, or its own when it has no owner. */
    @Nullable
    Plan planFor(int index) {
        // A part shows its owner's plan, so its wheels and jets follow the trailer they ride on.
        int mine = ownerOf(index);
        index = mine > 0 ? mine : index;
        return index > 0 && index < plans.length ? plans[index] : null;
    }

    /**
     * The live set, cleared and refilled every tick; callers see this tick's hands-off governors.
     */
    Set<BlockPos> handsOff() {
        return handsOff;
    }

    /** This tick's command for a trailer jet; NaN when it has none. */
    double jetCommand(Vcc4Scanner.Prop prop) {
        // Every trailer jet is entered with 0 at the start of planJets, so NaN means the jet is
        // not a trailer jet; 0 means a trailer jet with nothing to do.
        Double v = jetCommands.get(prop.pos().asLong());
        return v == null ? Double.NaN : v;
    }

    Vector3d jetCom() {
        return jetCom;
    }

    // --- Internals -------------------------------------------------------------------------

    /** Each body's mass, wheels and jet help, ready for {@link TrainBalance}. */
    private List<TrainBalance.Body> balance(List<List<WheelForce.Wheel>> wheelsByBody) {
        List<Vcc4Scanner.Body> bodies = host.scan().bodies();
        List<TrainBalance.Body> out = new ArrayList<>(bodies.size());
        for (Vcc4Scanner.Body b : bodies) {
            int i = b.index();
            // Bodies without a plan are still listed, with no mass and no wheels, so the list
            // keeps the scan's indices and parent links.
            Plan plan = i < plans.length ? plans[i] : null;
            if (plan == null) {
                out.add(new TrainBalance.Body(b.parent(), 0.0, List.of()));
                continue;
            }
            double mass = massWithParts(i);
            // A self-powered Mirror trailer carries itself
            if (plan.mode == TrailerMode.MIRROR && powered(wheelsByBody.get(i))) {
                out.add(new TrainBalance.Body(b.parent(), 0.0, List.of()));
                continue;
            }
            boolean assist = plan.mode == TrailerMode.ASSIST;
            // Only Assist counts a trailer's driven wheels as driven
            List<WheelForce.Wheel> wheels = assist ? wheelsByBody.get(i) : undriven(wheelsByBody.get(i));
            // Jet help counts only for Assist trailers on their own frame with at least one jet
            // that can push now.
            boolean jetHelp = assist && ownFrame(i) && pushJets(i, plan) > 0;
            // An unknown mass enters the balance as 0.
            out.add(new TrainBalance.Body(b.parent(), Double.isFinite(mass) ? mass : 0.0, wheels, jetHelp));
        }
        return out;
    }

    /** A body's mass plus the masses of the parts it owns. */
    private double massWithParts(int bodyIndex) {
        // Example: a 800 trailer owning a 200 part gives 1000; one NaN among them makes the total
        // NaN.
        if (bodyIndex >= masses.length) return Double.NaN;
        double total = masses[bodyIndex];
        for (int i = 1; i < masses.length && i < owners.length; i++) {
            if (i != bodyIndex && owners[i] == bodyIndex && roleNow(i) == BodyRole.PART) {
                total += masses[i];
            }
        }
        return total;
    }

    /**
     * The tractor's own acceleration this tick from its wheel drive, wheel drag and jets; NaN while
     * any tractor mass is unknown.
     */
    private double tractorAcceleration(ServerLevel level, DriveModel.Output output) {
        Vcc4Scanner.Scan scan = host.scan();
        // The brake signal scaled to 0..1 from its 15 steps.
        double brake = output.brakeSignal() / 15.0;
        double mass = 0.0;
        for (int i = 0; i < masses.length; i++) {
            if (!inTractor(i)) continue;
            // !(m > 0) also catches NaN, so one unknown tractor mass makes the whole acceleration
            // NaN.
            if (!(masses[i] > 0)) return Double.NaN;
            mass += masses[i];
        }
        double drive = 0.0, drag = 0.0;
        for (int i = 0; i < scan.wheels().size(); i++) {
            Vcc4Scanner.Wheel w = scan.wheels().get(i);
            if (!inTractor(w.body())) continue;
            BlockEntity be = SableBridge.getBlockEntityOnContraption(level, w.pos());
            double radius = Vcc4Reflect.wheelSurface(be);
            // Wheel speed is signed by the host so that positive means forward; a block that is
            // not kinetic adds no drive.
            double speed = be instanceof KineticBlockEntity ke ? ke.getSpeed() * host.wheelForwardSign(w) : 0.0;
            drive += WheelForce.drive(speed, brake, radius);
            // capOf(i) is given the wheel's scan index, matching how wheelCap was filled.
            drag += WheelForce.dragPerSpeed(new WheelForce.Wheel(true, radius, capOf(i)), brake);
        }
        for (Vcc4Scanner.Prop p : scan.props()) {
            if (!inTractor(p.body())) continue;
            // Only each jet's component along the tractor's nose adds to the drive.
            drive += jetForce(level, p).dot(host.nose());
        }
        return TrainBalance.tractorAcceleration(mass, drive, drag, host.forwardSpeed());
    }

    /** A jet's force this tick, in the main frame. */
    private Vector3d jetForce(ServerLevel level, Vcc4Scanner.Prop prop) {
        // A direct jet gives its reading's force vector, or zero without a reading; other props
        // give their axis scaled by thrustAlongAxis.
        if (prop.direct()) {
            Vcc4Jets.Reading reading = host.jetReading(level, prop);
            return reading == null ? new Vector3d() : host.dirOnMain(prop.body(), reading.forceVector());
        }
        BlockEntity be = SableBridge.getBlockEntityOnContraption(level, prop.pos());
        return host.dirOnMain(prop.body(), prop.axis()).mul(Vcc4BE.thrustAlongAxis(be, prop));
    }

    /**
     * This tick's measured force along the trailer's travel from the pushing jets on this body and
     * its parts: {trailer jets, other jets}.
     */
    private double[] measuredPush(ServerLevel level, int i, Plan plan) {
        double own = 0.0, tug = 0.0;
        for (Vcc4Scanner.Prop prop : host.scan().props()) {
            // A jet counts toward body i when it sits on i or on a part i owns.
            if (ownerOf(prop.body()) != i && prop.body() != i) continue;
            if (!pushes(axisOf(prop), plan)) continue;
            Vector3d f = jetForce(level, prop);
            // The force projected on the trailer's travel direction; for example, with travel (0,
            // 1), a 50 push along the nose gives 50 and a sideways push gives 0.
            double along = f.dot(host.right()) * plan.tx + f.dot(host.nose()) * plan.ty;
            if (!Double.isFinite(along)) continue;
            // The trailer's own jets and every other jet on it are kept apart: tick subtracts only
            // the second from the demand.
            if (trailerJet(prop)) own += along; else tug += along;
        }
        return new double[] {own, tug};
    }

    /** Whether any Assist trailer hangs on an articulating link. */
    boolean towsArticulatingAssist() {
        for (Vcc4Scanner.Body b : host.scan().bodies()) {
            int i = b.index();
            if (takesMode(i) && modeOf(i) == TrailerMode.ASSIST && b.link().articulates()) return true;
        }
        return false;
    }

    private double capOf(int wheelIndex) {
        // The index is the wheel's position in scan.wheels(), not a body index.
        return wheelIndex >= 0 && wheelIndex < wheelCap.length ? wheelCap[wheelIndex] : 10.0;
    }

    /** Each body's wheels, by scan index; a wheel counts as driven when its governor is in use. */
    private List<List<WheelForce.Wheel>> wheelsByBody(ServerLevel level) {
        Vcc4Scanner.Scan scan = host.scan();
        List<List<WheelForce.Wheel>> out = new ArrayList<>();
        for (int i = 0; i < scan.bodies().size(); i++) out.add(new ArrayList<>());
        for (int i = 0; i < scan.wheels().size(); i++) {
            Vcc4Scanner.Wheel w = scan.wheels().get(i);
            // Wheels whose body index is outside the scan are dropped.
            if (w.body() < 0 || w.body() >= out.size()) continue;
            BlockPos govPos = scan.governorFor(w.pos());
            // A wheel counts as driven only when it has a governor and setup has not excluded that
            // governor.
            boolean counts = govPos != null && !host.setup().governorExcluded(govPos.asLong());
            out.get(w.body()).add(new WheelForce.Wheel(counts,
                Vcc4Reflect.wheelSurface(SableBridge.getBlockEntityOnContraption(level, w.pos())), capOf(i)));
        }
        return out;
    }

    private static boolean powered(List<WheelForce.Wheel> wheels) {
        for (WheelForce.Wheel wheel : wheels) if (wheel.driven()) return true;
        return false;
    }

    /**
     * Copies keep surface and cap and only clear driven, so a non-Assist trailer's wheels still
     * enter the balance, without drive.
     */
    private static List<WheelForce.Wheel> undriven(List<WheelForce.Wheel> wheels) {
        List<WheelForce.Wheel> out = new ArrayList<>(wheels.size());
        for (WheelForce.Wheel wheel : wheels) {
            out.add(new WheelForce.Wheel(false, wheel.surface(), wheel.capMass()));
        }
        return out;
    }

    /** Position keys of a body's wheels, in scan order. */
    private List<Long> wheelKeys(int bodyIndex) {
        List<Long> keys = new ArrayList<>();
        for (Vcc4Scanner.Wheel w : host.scan().wheels()) {
            if (w.body() == bodyIndex) keys.add(w.pos().asLong());
        }
        return keys;
    }

    /** A body's wheel positions. */
    private List<BlockPos> wheelPositions(int bodyIndex) {
        List<BlockPos> out = new ArrayList<>();
        for (Vcc4Scanner.Wheel w : host.scan().wheels()) {
            if (w.body() == bodyIndex) out.add(w.pos());
        }
        return out;
    }

    /** The lowest mount speed this body's governed wheels allow; 0 when none is governed. */
    private double maxMount(int bodyIndex) {
        double max = Double.MAX_VALUE;
        for (Vcc4Scanner.Wheel w : host.scan().wheels()) {
            if (w.body() != bodyIndex) continue;
            if (host.scan().governorFor(w.pos()) == null) continue;
            // Example: wheel ratios 0.5 and 0.01 give 128 and 12.8 (the ratio is floored at 0.05),
            // so 12.8 is returned.
            max = Math.min(max, 256.0
                * Math.max(0.05, Math.abs(host.wheelRatio(w.pos().asLong()))));
        }
        return max == Double.MAX_VALUE ? 0.0 : max;
    }

    /**
     * Places the body's tow point and travel direction in the tractor's lateral/longitudinal axes.
     * The direction follows the first wheel's push, turned to point from the wheels toward the tow
     * point.
     */
    private void place(int bodyIndex, Plan plan) {
        // The tow point comes from the tie ends on this body, placed in the main frame.
        Vector3d hitch = host.onMain(bodyIndex, towLocal(bodyIndex));
        plan.hx = host.lateral(hitch);
        plan.hy = host.longitudinal(hitch);
        double cx = 0.0, cy = 0.0;
        int wheels = 0;
        Vector3d dir = null;
        for (Vcc4Scanner.Wheel w : host.scan().wheels()) {
            if (w.body() != bodyIndex) continue;
            Vector3d c = host.onMain(bodyIndex, w.contact());
            cx += host.lateral(c);
            cy += host.longitudinal(c);
            wheels++;
            // Only the first wheel's push sets the direction; the others only move the contact
            // centre.
            if (dir == null) dir = host.dirOnMain(bodyIndex, w.push());
        }
        // A body without wheels keeps the Plan default of straight ahead (0, 1).
        if (wheels == 0) return;
        double px = dir.dot(host.right());
        double py = dir.dot(host.nose());
        double len = Math.hypot(px, py);
        // A push with no horizontal part in the tractor's frame also keeps the default.
        if (len < 1e-6) return;
        px /= len;
        py /= len;
        // A tow point level with the wheels falls back to pointing forward
        double push = (plan.hx - cx / wheels) * px + (plan.hy - cy / wheels) * py;
        if (push < 0 || (Math.abs(push) < 1e-3 && py < 0)) {
            px = -px;
            py = -py;
        }
        plan.tx = px;
        plan.ty = py;
    }

    /** This body's placement, from {@link #plans} when it has a plan, else derived afresh. */
    Plan placement(int bodyIndex) {
        // A placement only: fresh placements carry no reading or command.
        Plan plan = bodyIndex < plans.length ? plans[bodyIndex] : null;
        if (plan != null) return plan;
        Plan probe = new Plan();
        place(bodyIndex, probe);
        return probe;
    }

    /** Indices of every tie of this body's link kind joining it to its parent. */
    private List<Integer> tiesOf(int bodyIndex) {
        Vcc4Scanner.Scan scan = host.scan();
        List<Integer> result = new ArrayList<>(2);
        if (bodyIndex <= 0 || bodyIndex >= scan.bodies().size()) return result;
        Vcc4Scanner.Body body = scan.bodies().get(bodyIndex);
        for (int t = 0; t < scan.ties().size(); t++) {
            Vcc4Scanner.Tie tie = scan.ties().get(t);
            // Only ties of the same kind as the body's link that join it to its parent count; the
            // list is empty for the console's body or an index out of range.
            if (tie.kind() == body.link() && tie.joins(bodyIndex, body.parent())) result.add(t);
        }
        return result;
    }

    private Vector3d towLocal(int bodyIndex) {
        // The centre of the tie ends on this body, in its own frame.
        return endsCentre(bodyIndex, bodyIndex);
    }

    private Vector3d hitchLocal(int bodyIndex) {
        // The centre of the tie ends on the parent, in the parent's frame; a negative parent reads
        // as the console's body.
        return endsCentre(bodyIndex, Math.max(0, host.scan().bodies().get(bodyIndex).parent()));
    }

    /** Centre of the body's tie ends on body {@code end}; without ties, its joint or anchor. */
    private Vector3d endsCentre(int bodyIndex, int end) {
        Vector3d sum = new Vector3d();
        int count = 0;
        for (int tieIndex : tiesOf(bodyIndex)) {
            sum.add(Vcc4Scanner.centre(host.scan().ties().get(tieIndex).endOn(end)));
            count++;
        }
        if (count > 0) return sum.div(count);
        Vcc4Scanner.Body body = host.scan().bodies().get(bodyIndex);
        // Without ties, the body's own end is its anchor and the parent's end is the joint, or the
        // anchor when there is no joint.
        return Vcc4Scanner.centre(end == bodyIndex || body.joint() == null ? body.anchor() : body.joint());
    }

    /** A key that changes when the body's set of ties changes. */
    private long tieKey(int bodyIndex) {
        // Ties are mixed and summed, so their order does not change the key; with no ties the key
        // is 17, and overflow simply wraps.
        long key = 17L;
        for (int tieIndex : tiesOf(bodyIndex)) {
            Vcc4Scanner.Tie tie = host.scan().ties().get(tieIndex);
            key += Long.rotateLeft(tie.posA().asLong(), 17) ^ tie.posB().asLong() * -7046029254386353131L;
        }
        return key;
    }

    /**
     * This body's plan when it has one; otherwise one built only for display, read into a
     * throwaway Runtime so no kept state moves.
     */
    Plan displayPlan(ServerLevel level, int bodyIndex) {
        Plan live = bodyIndex < plans.length ? plans[bodyIndex] : null;
        // A live plan is returned as is; only bodies without one get the one-off plan built below.
        if (live != null) return live;
        pushWay = 0.0;
        Plan p = new Plan();
        p.mode = modeOf(bodyIndex);
        place(bodyIndex, p);
        // A fresh Runtime, so the kept lastReading and readingRate do not move.
        read(level, bodyIndex, host.scan().bodies().get(bodyIndex), p, new Runtime());
        for (Vcc4Scanner.Wheel w : host.scan().wheels()) {
            if (w.body() != bodyIndex) continue;
            BlockPos gov = host.scan().governorFor(w.pos());
            // Counted from governed wheels only; tick also counts pushing jets, so a jet-only
            // trailer shows unpowered here.
            p.powered |= gov != null && !host.setup().governorExcluded(gov.asLong());
        }
        return p;
    }

    private void read(ServerLevel level, int bodyIndex, Vcc4Scanner.Body rec, Plan plan, Runtime rt) {
        // A negative parent reads as the console's body.
        int parent = Math.max(0, rec.parent());
        List<Integer> tieIndices = tiesOf(bodyIndex);
        List<TrailerLinks.Reading> results = new ArrayList<>(Math.max(1, tieIndices.size()));
        plan.tieReadings.clear();
        if (tieIndices.isEmpty()) {
            BlockEntity joint = rec.joint() == null ? null
                : SableBridge.getBlockEntityOnContraption(level, rec.joint());
            BlockEntity anchor = SableBridge.getBlockEntityOnContraption(level, rec.anchor());
            // With no ties the link type reads between the joint and the anchor; a body with no
            // link type adds a null, which marks the reading contradicted below.
            results.add(rec.linkType() == null ? null : rec.linkType().read(level,
                new TrailerLinks.Ends(joint, parent, anchor, bodyIndex, this::worldPoint)));
        } else {
            for (int tieIndex : tieIndices) {
                Vcc4Scanner.Tie tie = host.scan().ties().get(tieIndex);
                BlockEntity parentEntity = SableBridge.getBlockEntityOnContraption(level, tie.endOn(parent));
                BlockEntity childEntity = SableBridge.getBlockEntityOnContraption(level, tie.endOn(bodyIndex));
                TrailerLinks.Reading result = tie.type().read(level,
                    new TrailerLinks.Ends(parentEntity, parent, childEntity, bodyIndex, this::worldPoint));
                results.add(result);
                // Only finite tie readings are kept for the snapshot.
                if (result != null && Double.isFinite(result.value())) {
                    plan.tieReadings.put(tieIndex, result.value());
                }
            }
        }
        // A missing reading or one of another link kind means the scan is out of date
        boolean contradicted = false;
        for (TrailerLinks.Reading result : results) {
            // A reading with no kind is not a contradiction; a null one, or one whose kind differs
            // from the scanned link, is.
            contradicted |= result == null
                || result.kind() != null
                && result.kind() != rec.link();
        }
        TrailerLinks.Reading reading = TrailerLinks.combine(rec.link().reading(), results);
        // The lost flag is only ever set here, on a fresh plan; nothing clears it within the tick.
        if (reading == null) plan.lost = true;
        // Throttled in askRescan, so one bad reading a tick does not rescan every tick.
        if (contradicted) askRescan(level.getGameTime());

        double value = reading == null ? Double.NaN : reading.value();
        // On ANGLE links the value always comes from the placements, even when the link gave no
        // reading.
        if (rec.link().reading() == LinkKind.Reading.ANGLE) value = articulationDeg(parent, plan);
        plan.reading = value;
        plan.force = reading == null ? Double.NaN : reading.force();
        plan.snapShare = reading == null ? Double.NaN : reading.share();
        plan.snapping = reading != null && reading.warning();
        plan.docking = reading != null && reading.settling();

        // Only gap and stretch readings keep a rate; other kinds reset it to 0 every call.
        boolean rated = rec.link().reading() == LinkKind.Reading.GAP
            || rec.link().reading() == LinkKind.Reading.STRETCH;
        if (rated && Double.isFinite(value) && Double.isFinite(rt.lastReading)) {
            rt.readingRate = damper(rt.readingRate, (value - rt.lastReading) * 20.0);
        } else {
            rt.readingRate = 0.0;
        }
        rt.lastReading = rated ? value : Double.NaN;
    }

    /** Asks the host to rescan, at most once every {@link #RESCAN_ASK_TICKS}. */
    private void askRescan(long gameTime) {
        // Example: asked at tick 100, tick 105 is ignored and tick 110 goes through. The start of
        // Long.MIN_VALUE / 2 keeps this subtraction from overflowing.
        if (gameTime - rescanAskedAt < RESCAN_ASK_TICKS) return;
        rescanAskedAt = gameTime;
        host.requestRescan();
    }

    /**
     * The body's heading against its parent's, in degrees; the tractor's reference is straight
     * ahead.
     */
    private double articulationDeg(int parent, Plan plan) {
        // Both angles use the convention where straight ahead is pi/2, so the tractor's reference
        // is Math.PI / 2.
        double self = Math.atan2(plan.ty, plan.tx);
        double ref = Math.PI / 2;
        if (parent > 0) {
            Plan tractor = parent < plans.length ? plans[parent] : null;
            // The parent's plan direction is preferred; without one, its recorded heading is used,
            // and otherwise the straight-ahead reference stays.
            if (tractor != null) ref = Math.atan2(tractor.ty, tractor.tx);
            else if (parent < bodyYaw.length && Double.isFinite(bodyYaw[parent])) ref = bodyYaw[parent];
        }
        // Negated so a travel direction turned toward positive lateral reads positive; for
        // example, travel (1, 1) against straight ahead is -45 degrees before the negation, +45
        // after.
        return -Math.toDegrees(TrailerSteer.wrapPi(self - ref));
    }

    private void trackTowPoint(int i, Vcc4Scanner.Body rec, Runtime rt, @Nullable Quaterniond q) {
        long key = tieKey(i);
        // New or changed ties clear both tracks, so the next velocity is not taken from a point on
        // a different tie.
        if (key != rt.tieKey) {
            rt.tieKey = key;
            rt.lastTow = null;
            rt.lastHitch = null;
            rt.hasHitchVelocity = false;
        }
        // Tow point velocity, in the tractor's axes; the body's own velocity when there is no track yet
        Vector3d tow = worldPoint(i, towLocal(i));
        // Without a previous point, or with an implausible step, the body's own velocity is used
        // instead, taken whole rather than damped.
        double[] v = velocityBetween(tow, rt.lastTow, q);
        if (v != null) {
            rt.vx = rt.hasVelocity ? damper(rt.vx, v[0]) : v[0];
            rt.vy = rt.hasVelocity ? damper(rt.vy, v[1]) : v[1];
            rt.hasVelocity = true;
        } else if (q != null) {
            Vector3d vw = SableBridge.linearVelocityWorldOf(rec.handle());
            if (vw != null && finite(vw)) {
                // The conjugate of the tractor's orientation turns a world vector into the
                // tractor's frame.
                Vector3d vb = new Quaterniond(q).conjugate().transform(new Vector3d(vw));
                rt.vx = vb.dot(host.right());
                rt.vy = vb.dot(host.nose());
                rt.hasVelocity = true;
            }
        }
        // Stored even when null, so a failed lookup restarts the track next tick.
        rt.lastTow = tow;
        Vector3d hitch = worldPoint(Math.max(0, rec.parent()), hitchLocal(i));
        double[] hv = velocityBetween(hitch, rt.lastHitch, q);
        if (hv != null) {
            rt.hvx = rt.hasHitchVelocity ? damper(rt.hvx, hv[0]) : hv[0];
            rt.hvy = rt.hasHitchVelocity ? damper(rt.hvy, hv[1]) : hv[1];
            rt.hasHitchVelocity = true;
        }
        rt.lastHitch = hitch;
    }

    /**
     * Velocity between two world positions one tick apart, in the tractor's lateral/longitudinal
     * axes; null when an input is missing or the result is implausible.
     */
    @Nullable
    private double[] velocityBetween(@Nullable Vector3d now, @Nullable Vector3d before, @Nullable Quaterniond q) {
        if (now == null || before == null || q == null) return null;
        // The step times 20 gives blocks per second, turned into the tractor's frame.
        Vector3d local = new Quaterniond(q).conjugate().transform(new Vector3d(now).sub(before).mul(20.0));
        double vx = local.dot(host.right());
        double vy = local.dot(host.nose());
        // Steps of 60 blocks per second or more, which is 3 blocks in one tick, are rejected as
        // implausible.
        return Double.isFinite(vx) && Double.isFinite(vy) && Math.hypot(vx, vy) < 60.0
            ? new double[] {vx, vy} : null;
    }

    private double trailerSpeed(Vcc4Scanner.Body rec, Plan plan, @Nullable Quaterniond q) {
        Vector3d vw = SableBridge.linearVelocityWorldOf(rec.handle());
        // Falls back to the tractor's forward speed whenever the trailer's own velocity cannot be
        // used.
        if (vw == null || q == null || !finite(vw)) return host.forwardSpeed();
        Vector3d vb = new Quaterniond(q).conjugate().transform(new Vector3d(vw));
        double speed = vb.dot(host.right()) * plan.tx + vb.dot(host.nose()) * plan.ty;
        return Double.isFinite(speed) ? speed : host.forwardSpeed();
    }

    private TrailerSteer.Input steerInput(int i, Vcc4Scanner.Body rec, Plan plan, Runtime rt,
                                          @Nullable double[] heading, DriveModel.Output output) {
        List<Double> wx = new ArrayList<>(), wy = new ArrayList<>();
        for (Vcc4Scanner.Wheel w : host.scan().wheels()) {
            if (w.body() != i) continue;
            Vector3d c = host.onMain(i, w.contact());
            wx.add(host.lateral(c));
            wy.add(host.longitudinal(c));
        }
        int parent = rec.parent();
        // The parent's yaw relative to the tractor plus the tractor's yaw is the parent's own
        // rate; a trailer hanging off the tractor adds 0.
        double parentYaw = parent > 0 && parent < bodyYawRate.length ? bodyYawRate[parent] : 0.0;
        return new TrailerSteer.Input(plan.hx, plan.hy, rt.vx, rt.vy,
            Math.atan2(plan.ty, plan.tx), yawRate + parentYaw, heading,
            Math.PI / 2,
            wx.stream().mapToDouble(Double::doubleValue).toArray(),
            wy.stream().mapToDouble(Double::doubleValue).toArray(), rec.link(), output.lockDeg());
    }

    /** The rig's turn centre, refined from the tractor's velocity when that is known. */
    @Nullable
    private double[] turnCentre(@Nullable double[] coasted, @Nullable Quaterniond q) {
        Vector3d v = SableBridge.linearVelocityWorld(host);
        // Without a finite tractor velocity or an orientation, the turn centre is the one passed
        // in unchanged.
        if (v == null || q == null || !finite(v)) return coasted;
        Vector3d vb = new Quaterniond(q).conjugate().transform(new Vector3d(v));
        Vector3d com = host.com();
        return TrailerSteer.turnCentre(coasted, host.lateral(com), host.longitudinal(com),
            vb.dot(host.right()), vb.dot(host.nose()), yawRate);
    }

    @Nullable
    Vector3d worldPoint(int bodyIndex, Vector3d local) {
        Object h = handleOf(bodyIndex);
        if (h == null) return null;
        Vector3d world = SableBridge.localToWorld(h, local);
        // Non-finite results are reported as null, as if the body had no handle.
        return world != null && finite(world) ? world : null;
    }

    /** A world point in the console's own frame, or null. */
    @Nullable
    private Vector3d consolePoint(Vector3d cornerWorld) {
        Vector3d centered = SableBridge.worldToLocal(SableBridge.subLevelAccessOf(host), cornerWorld);
        return centered != null && finite(centered) ? centered : null;
    }

    /**
     * Centre of mass of the console's body plus every mode-taking body rigidly rooted at it that is
     * not left alone; the console's own centre when any of their masses or centres is unknown.
     */
    private Vector3d rigidGroupCentre() {
        Vector3d com = host.com();
        // An unknown console mass returns the console's own centre.
        if (masses.length == 0 || !(masses[0] > 0)) return com;
        Vector3d weighted = new Vector3d(com).mul(masses[0]);
        double total = masses[0];
        List<Vcc4Scanner.Body> bodies = host.scan().bodies();
        for (int i = 1; i < bodies.size() && i < masses.length; i++) {
            // Only mode-taking bodies rigidly rooted at the console's body and not left alone join
            // the group.
            if (!takesMode(i) || rootOf(i) != 0 || leftAlone(i)) continue;
            Vector3d local = SableBridge.centerOfMassLocal(bodies.get(i).handle());
            // One unknown centre or mass drops the whole group back to the console's own centre.
            // Example: console 1000 at x 0 and trailer 500 at x -6 give x -2.
            if (local == null || !(masses[i] > 0)) return com;
            weighted.add(host.onMain(i, local).mul(masses[i]));
            total += masses[i];
        }
        return weighted.div(total);
    }

    /** A body's centre of mass in the main frame; else its wheel contacts' centre, else its anchor. */
    Vector3d centreOf(int bodyIndex) {
        // A body without a usable centre of mass falls back to its wheel contacts' centre, and
        // without wheels to its anchor.
        Vector3d local = SableBridge.centerOfMassLocal(handleOf(bodyIndex));
        if (local != null && finite(local)) return host.onMain(bodyIndex, local);
        Vector3d sum = new Vector3d();
        int count = 0;
        for (Vcc4Scanner.Wheel w : host.scan().wheels()) {
            if (w.body() != bodyIndex) continue;
            sum.add(host.onMain(bodyIndex, w.contact()));
            count++;
        }
        return count > 0 ? sum.div(count) : host.onMain(bodyIndex, Vcc4Scanner.centre(host.scan().bodies().get(bodyIndex).anchor()));
    }

    // --- Pass 2 ----------------------------------------------------------------------------

    /** Applies one wheel's steer angle and brake, and adds its governed drive to {@code driven}. */
    void driveWheel(long tick, Vcc4Scanner.Wheel w, Plan plan,
                    Map<BlockPos, double[]> driven, Map<Long, Double> published) {
        long key = w.pos().asLong();
        TrailerAssist.Command cmd = plan.command;
        // A command that does not touch removes the wheel's published angle and leaves steer,
        // brake and drive alone.
        if (cmd == null || !cmd.touch()) {
            published.remove(key);
            return;
        }
        double angle = plan.steer.getOrDefault(key, 0.0);
        // The angle becomes signal steps on one side only: positive angles on the first, negative
        // on the second.
        int pairs = GroundSteer.signalSteps(angle);
        WheelMountSteeringOverrides.setForTick(w.pos(), angle > 0 ? pairs : 0, angle < 0 ? pairs : 0, tick);
        Vcc4YawOverrides.setForTick(w.pos(), angle, tick);
        // The side of the travel line the wheel sits on picks its brake
        Vector3d contact = host.onMain(w.body(), w.contact());
        // The sign of the cross product of the wheel's offset from the tow point and the travel
        // direction; with travel (0, 1), a wheel at lateral +1 from the tow point gives 1 and
        // takes brakeRight.
        double rearOf = (host.lateral(contact) - plan.hx) * plan.ty
            - (host.longitudinal(contact) - plan.hy) * plan.tx;
        Vcc4BrakeOverrides.setForTick(w.pos(), rearOf > 0 ? cmd.brakeRight() : cmd.brakeLeft(), tick);
        published.put(key, angle);
        BlockPos gov = host.scan().governorFor(w.pos());
        // Wheels without a governor, or with an excluded one, get steering and brakes but no
        // drive.
        if (gov == null || host.setup().governorExcluded(gov.asLong())) return;
        // A wheel pushing across the trailer's travel gets no drive
        double sign = trailerWheelSign(w, plan);
        if (sign == 0) return;
        double ratio = host.wheelRatio(key);
        if (host.setup().governorFlipped(gov.asLong())) ratio = -ratio;
        // Example: mount speed 64, sign -1, ratio 0.5 add -128 to the governor; a flipped governor
        // negates the ratio first.
        Vcc4BE.accumulate(driven, gov, cmd.mountSpeed() * sign / ratio);
    }

    /** +1 or -1 as this wheel pushes along or against the trailer's travel; 0 when mostly across it. */
    private double trailerWheelSign(Vcc4Scanner.Wheel w, Plan plan) {
        Vector3d rim = host.dirOnMain(w.body(), w.push());
        double as = rim.dot(host.right()) * plan.tx + rim.dot(host.nose()) * plan.ty;
        // A projection under 0.5 in size gives no drive; otherwise the sign says whether the wheel
        // pushes along or against the travel.
        if (Math.abs(as) < 0.5) return 0;
        return Math.signum(as);
    }

    // --- Jet co-state ----------------------------------------------------------------------

    /** A jet's axis in the tractor's lateral/longitudinal terms, and whether it is mostly vertical. */
    private record Axis(double x, double y, boolean vertical) {}

    private Axis axisOf(Vcc4Scanner.Prop prop) {
        // Props on the console's body already use main-frame axes.
        Vector3d axis = prop.body() == 0 ? new Vector3d(prop.axis()) : host.dirOnMain(prop.body(), prop.axis());
        // Vertical means the main-frame y component is at least 0.7 in size.
        return new Axis(axis.dot(host.right()), axis.dot(host.nose()), Math.abs(axis.y) >= 0.7);
    }

    /** A jet on a trailer's own frame whose role is AUTO, so the console may drive it. */
    private boolean trailerJet(Vcc4Scanner.Prop prop) {
        // Only own-frame jets whose role setup has left on AUTO are trailer jets; any other role
        // keeps the jet out of planJets and pushJets.
        return ownFrame(prop.body())
            && host.setup().jetRoleFor(prop.pos().asLong()) == JetRole.AUTO;
    }

    /** Horizontal and within 45 degrees of the trailer's travel axis. */
    private static boolean pushes(Axis a, Plan plan) {
        // Example: a (1, 1) axis against travel (0, 1) gives along 1 and across 1, so a jet
        // exactly at 45 degrees still counts.
        return !a.vertical()
            && Math.abs(a.x() * plan.tx + a.y() * plan.ty)
                >= Math.abs(a.x() * plan.ty - a.y() * plan.tx);
    }

    /** How many of this body's trailer jets can push it along its travel right now. */
    private int pushJets(int bodyIndex, Plan plan) {
        int count = 0;
        for (Vcc4Scanner.Prop prop : host.scan().props()) {
            if (ownerOf(prop.body()) != bodyIndex && prop.body() != bodyIndex) continue;
            // Boosters never count as push jets here.
            if (!trailerJet(prop) || prop.kind() == JetKind.BOOSTER) continue;
            // A governed prop only counts when it has a governor
            if (!prop.direct() && host.scan().governorFor(prop.pos()) == null) continue;
            Axis a = axisOf(prop);
            if (!pushes(a, plan)) continue;
            if (prop.direct()) {
                // Out of supply or without thrust, it cannot push
                Vcc4Jets.Reading reading = host.jetReadingNow(prop);
                // A direct jet with no reading still counts; one whose reading shows no supply or
                // no positive ceiling does not.
                if (reading != null && (reading.supply().out() || !(reading.ceiling() > 0))) continue;
                // Nor when it faces against the way the rig goes
                double along = a.x() * plan.tx + a.y() * plan.ty;
                // While pushWay is 0, jets facing either way count.
                if (pushWay != 0 && along * pushWay < 0) continue;
            }
            count++;
        }
        return count;
    }

    /** Sorts every trailer jet into push and side jets per owning body, and plans both. */
    private void planJets(ServerLevel level, DriveModel.Output output) {
        Vcc4Scanner.Scan scan = host.scan();
        Map<Integer, List<Vcc4Scanner.Prop>> push = new HashMap<>();
        Map<Integer, List<Vcc4Scanner.Prop>> side = new HashMap<>();
        for (Vcc4Scanner.Prop prop : scan.props()) {
            if (!trailerJet(prop)) continue;
            // Jets on a part are planned under the part's owner.
            int owner = ownerOf(prop.body()) > 0 ? ownerOf(prop.body()) : prop.body();
            Plan plan = owner < plans.length ? plans[owner] : null;
            // Every trailer jet starts this tick at 0, so jets left out below idle rather than
            // keep an old command.
            jetCommands.put(prop.pos().asLong(), 0.0);
            if (plan == null) continue;
            // On a lost link the jets stay at 0
            if (plan.command.touch() && !plan.lost) {
                Axis a = axisOf(prop);
                if (a.vertical()) continue;
                (pushes(a, plan) ? push : side).computeIfAbsent(owner, key -> new ArrayList<>()).add(prop);
            }
        }
        for (var e : push.entrySet()) {
            planPush(level, plans[e.getKey()], e.getKey(), e.getValue(), output);
        }
        for (var e : side.entrySet()) {
            planSide(level, plans[e.getKey()], e.getKey(), e.getValue());
        }
    }

    /** Mirror follows the driver's boost; Assist shares its push force across the push jets. */
    private void planPush(ServerLevel level, Plan plan, int bodyIndex,
                          List<Vcc4Scanner.Prop> props, DriveModel.Output output) {
        if (plan.mode == TrailerMode.MIRROR) {
            for (Vcc4Scanner.Prop prop : props) {
                Axis a = axisOf(prop);
                double sign = a.x() * plan.tx + a.y() * plan.ty;
                // Signed by the nozzle: a jet facing rearward pushes the other way
                double command = output.boosting() ? output.pushDir() * Math.signum(sign) : 0.0;
                jetCommands.put(prop.pos().asLong(), command);
            }
            return;
        }
        // Off trailers keep their jets at the 0 set in planJets.
        if (plan.mode != TrailerMode.ASSIST) return;

        int m = props.size();
        double[] caps = new double[m], clear = new double[m], axes = new double[m];
        boolean[] bidi = new boolean[m];
        for (int i = 0; i < m; i++) {
            Vcc4Scanner.Prop prop = props.get(i);
            Axis a = axisOf(prop);
            axes[i] = a.x() * plan.tx + a.y() * plan.ty;
            caps[i] = ceilingOf(level, prop, bodyIndex);
            clear[i] = clearOf(level, prop);
            // One-way jets cannot reverse
            bidi[i] = !prop.kind().oneWay();
        }
        // ThrustShare splits the push force over the jets by ceiling, clearance, alignment and
        // reversibility; each share is clamped to full power in either direction.
        double[] shares = ThrustShare.share(plan.command.pushForce(), caps, clear, axes, bidi);
        for (int i = 0; i < m; i++) {
            jetCommands.put(props.get(i).pos().asLong(), clamp(shares[i], -1, 1));
        }
    }

    /** Splits Assist's sway correction across the side jets by moment arm about the hitch. */
    private void planSide(ServerLevel level, Plan plan, int bodyIndex,
                          List<Vcc4Scanner.Prop> jets) {
        // Nothing to correct unless the trailer is in Assist and its command asks for a sway
        // acceleration; the side jets then stay at 0.
        if (plan.mode != TrailerMode.ASSIST || plan.command.swayAccel() == 0) return;

        int m = jets.size();
        double[] arms = new double[m], caps = new double[m], clear = new double[m];
        boolean[] bidi = new boolean[m];
        for (int i = 0; i < m; i++) {
            Vcc4Scanner.Prop prop = jets.get(i);
            Axis a = axisOf(prop);
            Vector3d centre = host.onMain(prop.body(), prop.centre());
            // The signed moment arm about the tow point. Example: a jet 4 behind it (dy -4) firing
            // along lateral (1, 0) gives 0 - (-4) = 4.
            double lever = (host.lateral(centre) - plan.hx) * a.y()
                - (host.longitudinal(centre) - plan.hy) * a.x();
            // Arms shorter than 0.3 are taken as 0, so jets almost on the pivot get no share.
            arms[i] = Math.abs(lever) >= 0.3 ? lever : 0.0;
            caps[i] = ceilingOf(level, prop, bodyIndex);
            clear[i] = clearOf(level, prop);
            bidi[i] = !prop.kind().oneWay();
        }

        // The correction turns the trailer about its hitch, so it uses the inertia about that point
        Vector3d pivot = centreOf(bodyIndex);
        // The inertia about the tow point from the body's yaw inertia, its mass with parts and the
        // distance from its centre to that point.
        double iz = TrailerAssist.pivotInertia(yawInertiaOf(bodyIndex), massWithParts(bodyIndex),
            Math.hypot(host.lateral(pivot) - plan.hx, host.longitudinal(pivot) - plan.hy));
        if (!Double.isFinite(iz)) {
            // Without an inertia, fire each usable jet at half power in the correcting direction
            for (int i = 0; i < m; i++) {
                // Each jet with an arm and a positive ceiling fires at half power in the direction
                // whose turn matches the sign of the sway correction; the others get 0.
                double sway = arms[i] != 0 && caps[i] > 0
                    ? 0.5 * Math.signum(plan.command.swayAccel() * arms[i]) : 0;
                jetCommands.put(jets.get(i).pos().asLong(), sway);
            }
            return;
        }
        // The needed torque is inertia times sway acceleration, shared over the jets by arm,
        // ceiling and clearance.
        double[] shares = ThrustShare.share(iz * plan.command.swayAccel(), caps, clear, arms, bidi);
        for (int i = 0; i < m; i++) {
            jetCommands.put(jets.get(i).pos().asLong(), clamp(shares[i], -1, 1));
        }
    }

    /** This trailer jet's full-power force this tick; boosters give none. */
    private double ceilingOf(ServerLevel level, Vcc4Scanner.Prop prop, int bodyIndex) {
        // Boosters give no ceiling, so ThrustShare gives them no share.
        if (prop.kind() == JetKind.BOOSTER) return 0.0;
        double ceiling = thrustPerCommand(level, prop);
        if (!(ceiling > 0) && !prop.direct()) {
            // A governed prop with no known thrust gets a stand-in from the body's mass
            double mass = massWithParts(bodyIndex);
            // Example: a governed prop on a 400-mass body gets 2400; with the mass unknown it gets
            // 600.
            ceiling = (mass > 0 ? mass : 100.0) * 6.0;
        }
        return Math.max(0.0, ceiling);
    }

    /** Force at full command: the jet's reading or strength, or the governed prop's gain. */
    private double thrustPerCommand(ServerLevel level, Vcc4Scanner.Prop prop) {
        if (prop.direct()) {
            Vcc4Jets.Reading reading = host.jetReading(level, prop);
            // A direct jet uses its reading's ceiling, else its strength, else 0.
            if (reading != null) return reading.ceiling();
            return Double.isFinite(prop.strength()) ? prop.strength() : 0.0;
        }
        double gain = host.propGain(prop.pos().asLong());
        // Example: a gain of 2 gives 512; no positive gain gives 0.
        return gain > 0 ? gain * 256.0 : 0.0;
    }

    /** A direct jet's clearance from its reading; 1 for governed props and unread jets. */
    private double clearOf(ServerLevel level, Vcc4Scanner.Prop prop) {
        if (!prop.direct()) return 1.0;
        Vcc4Jets.Reading reading = host.jetReading(level, prop);
        // 1.0 when the jet is governed or unread, so clearance never lowers those jets' shares.
        return reading == null ? 1.0 : reading.clear();
    }

    /** A body's yaw inertia from Sable; NaN when unknown. */
    private double yawInertiaOf(int bodyIndex) {
        if (bodyIndex >= yawInertia.length) return Double.NaN;
        // NaN until measure found a positive tensor element for the body.
        return yawInertia[bodyIndex];
    }

    /** Marks hands-off every used governor whose wheels and props all sit on bodies left alone. */
    private void planGovernors() {
        Vcc4Scanner.Scan scan = host.scan();
        for (BlockPos center : scan.usedGovernors()) {
            boolean ours = false, reading = false;
            for (Vcc4Scanner.Wheel w : scan.wheels()) {
                if (!center.equals(scan.governorFor(w.pos()))) continue;
                reading = true;
                ours |= !leftAlone(w.body());
            }
            for (Vcc4Scanner.Prop p : scan.props()) {
                if (!center.equals(scan.governorFor(p.pos()))) continue;
                reading = true;
                ours |= !leftAlone(p.body());
            }
            // Hands-off needs at least one wheel or prop reading the governor and none on a body
            // still ours; a governor nothing reads is never marked.
            if (reading && !ours) handsOff.add(center);
        }
    }

    // --- Trailer jets as craft thrusters ---------------------------------------------------

    /**
     * A trailer's own-frame jet as a craft {@link JetMixer.Jet}, in the trailer's axes (across and
     * along its travel) about the owning body's centre; null for any other jet.
     */
    @Nullable
    JetMixer.Jet trailerJetSpec(Vcc4Scanner.Prop prop, JetRole role) {
        // Only jets on a body other than the console's, on a trailer's own frame, get a spec.
        if (prop.body() <= 0 || !ownFrame(prop.body())) return null;
        int owner = ownerOf(prop.body()) > 0 ? ownerOf(prop.body()) : prop.body();
        // The owner's live plan, or a fresh placement when it has none, supplies the travel axes.
        Plan plan = placement(owner);
        Vector3d pLocal = host.onMain(prop.body(), prop.centre());
        Vector3d dLocal = host.dirOnMain(prop.body(), prop.axis());
        Vector3d com = centreOf(owner);
        double rx = host.lateral(pLocal) - host.lateral(com);
        double rz = host.longitudinal(pLocal) - host.longitudinal(com);
        double nx = dLocal.dot(host.right()), nz = dLocal.dot(host.nose());
        // Offsets and axis turned into across/along the travel: with travel (0, 1) they stay
        // unchanged, and with travel (1, 0) across becomes -rz and along becomes rx.
        return new JetMixer.Jet(rx * plan.ty - rz * plan.tx, pLocal.y - com.y,
            rx * plan.tx + rz * plan.ty, nx * plan.ty - nz * plan.tx, dLocal.y,
            nx * plan.tx + nz * plan.ty, role);
    }

    // --- Cab-facing reads -------------------------------------------------------------------

    /** How many ticks a tow mark stays fresh. */
    private static final int TOW_FRESH_TICKS = 2;
    /** Towed craft ids, marked each tick by the console towing them. */
    private static final Map<UUID, Tow> TOWED = new ConcurrentHashMap<>();

    /**
     * Whether another driven console towed this craft within the last {@link #TOW_FRESH_TICKS};
     * publishes when the towing driver's name changes.
     */
    boolean towedNow(long tick) {
        UUID craftId = host.craftId();
        Tow t = craftId == null ? null : TOWED.get(craftId);
        Vcc4BE by = t == null ? null : t.by().get();
        // A mark counts only when its console still exists, is another console, is driving and
        // marked within TOW_FRESH_TICKS ticks; for example, a mark from tick 98 is live at tick
        // 100 but not at 101.
        boolean live = by != null && by != host && !by.isRemoved() && by.driving()
            && tick - t.tick() <= TOW_FRESH_TICKS;
        // The two-argument remove only drops the mark just read, so a newer one put in meanwhile
        // stays.
        if (!live && t != null) TOWED.remove(craftId, t);
        String name = live ? by.driverName() : "";
        // Only a change of name publishes, so a steady tow does not publish every tick.
        if (!name.equals(towedBy)) {
            towedBy = name;
            host.publishNow();
        }
        return live;
    }

    /** The towing driver's name, or empty. */
    String towedBy() { return towedBy; }

    /** True when an Assist trailer's brakes are full on yet it cannot slow as hard as the tractor brakes. */
    boolean overrun(Plan plan) {
        // Only an Assist trailer while driving, braking above 2 of forward speed, with its brake
        // command at 15 and a made value under 0.6, counts as overrun.
        return host.driving() && plan.mode == TrailerMode.ASSIST && plan.command.touch()
            && host.lastOutput().braking() && Math.abs(host.forwardSpeed()) > 2.0
            && plan.command.brake() >= 15 && plan.command.made() < 0.6;
    }

    /** Every body but the console's own for the snapshot; their plans go into {@code shown}. */
    List<Vcc4Snapshot.Body> snapshotBodies(ServerLevel level, Map<Integer, Plan> shown) {
        List<Vcc4Snapshot.Body> out = new ArrayList<>();
        Vcc4Scanner.Scan scan = host.scan();
        for (Vcc4Scanner.Body b : scan.bodies()) {
            int index = b.index();
            if (index == 0) continue;
            int parent = Math.max(0, b.parent());
            // Without a joint the console's own block centre stands in for the body's joint;
            // otherwise the joint is placed through the parent.
            Vector3d joint = b.joint() == null ? Vcc4Scanner.centre(host.getBlockPos())
                : host.onMain(parent, Vcc4Scanner.centre(b.joint()));
            int wheels = 0;
            for (Vcc4Scanner.Wheel w : scan.wheels()) {
                if (w.body() == index) wheels++;
            }
            Vector3d nose = host.dirOnMain(index, host.nose());
            // Measured with straight ahead as 0 degrees, unlike bodyYaw, where straight ahead is
            // pi/2.
            float yawDeg = (float) Math.toDegrees(Math.atan2(nose.dot(host.right()), nose.dot(host.nose())));
            BodyRole role = roleNow(index);
            // Bodies without a live plan get a display plan built on demand; the plans go into
            // shown so snapshotTies can read the same ones.
            Plan plan = role.takesMode() ? displayPlan(level, index) : null;
            if (plan != null) shown.put(index, plan);
            // Flags: 1 sway, 2 strain, 4 powered, 8 docking, 16 overrun, 32 link lost
            int flags = 0;
            float made = -1.0F;
            float mountSpeed = 0.0F;
            int brake = 0;
            float steer = 0.0F;
            if (plan != null) {
                if (plan.command.swaying()) flags |= 1;
                if (plan.snapping) flags |= 2;
                if (plan.powered) flags |= 4;
                if (plan.docking) flags |= 8;
                if (overrun(plan)) flags |= 0x10;
                if (plan.lost) flags |= 0x20;
                // made is -1 unless the console drives an Assist trailer whose command touches and
                // whose link is not lost.
                if (host.driving() && plan.mode == TrailerMode.ASSIST && plan.command.touch() && !plan.lost) {
                    made = (float) plan.command.made();
                }
                mountSpeed = (float) plan.command.mountSpeed();
                brake = plan.command.brake();
                List<Long> keys = wheelKeys(index);
                // The first wheel in scan order stands for the body's steer angle.
                if (!keys.isEmpty()) steer = plan.steer.getOrDefault(keys.get(0), 0.0).floatValue();
            }
            out.add(new Vcc4Snapshot.Body(index, b.parent(), (float) host.lateral(joint),
                (float) host.longitudinal(joint), b.link().rigid(), b.foreign(), host.framePlaced(index),
                wheels, Float.isFinite(yawDeg) ? yawDeg : 0.0F, role.ordinal(), b.link().ordinal(),
                modeOf(index).ordinal(), b.id() == null ? 0L : b.id().getLeastSignificantBits(),
                plan != null && Double.isFinite(plan.reading) ? (float) plan.reading : Float.NaN,
                plan != null && Double.isFinite(plan.force) ? (float) plan.force : 0.0F,
                mountSpeed, brake, steer, made, flags));
        }
        return out;
    }

    /** Every drawn tie for the snapshot, with its reading from the plans in {@code shown}. */
    List<Vcc4Snapshot.Tie> snapshotTies(Map<Integer, Plan> shown) {
        List<Vcc4Snapshot.Tie> out = new ArrayList<>();
        Vcc4Scanner.Scan scan = host.scan();
        for (int t = 0; t < scan.ties().size(); t++) {
            Vcc4Scanner.Tie tie = scan.ties().get(t);
            // Ties of a kind with no drawn style are left out.
            if (tie.kind().style() == LinkKind.Style.NONE) continue;
            Vector3d endA = host.onMain(tie.a(), Vcc4Scanner.centre(tie.posA()));
            // An end off every scanned body is placed through the console's frame
            Vector3d endB = tie.b() >= 0 ? host.onMain(tie.b(), Vcc4Scanner.centre(tie.posB()))
                : consolePoint(Vcc4Scanner.centre(tie.posB()));
            if (endB == null) continue;
            float reading = Float.NaN;
            int child = childOf(tie);
            Plan plan = child > 0 ? shown.get(child) : null;
            // A reading is shown only when the child body's link kind is this tie's kind; its own
            // tie reading wins, otherwise the plan's combined reading is used.
            if (plan != null && scan.bodies().get(child).link() == tie.kind()) {
                Double v = plan.tieReadings.get(t);
                if (v != null) {
                    reading = v.floatValue();
                } else if (Double.isFinite(plan.reading)) {
                    reading = (float) plan.reading;
                }
            }
            out.add(new Vcc4Snapshot.Tie(tie.kind().ordinal(), tie.a(), (float) host.lateral(endA),
                (float) host.longitudinal(endA), tie.b(), (float) host.lateral(endB),
                (float) host.longitudinal(endB), reading));
        }
        return out;
    }

    /** The end of a tie that hangs off the other; -1 when neither does. */
    private int childOf(Vcc4Scanner.Tie tie) {
        List<Vcc4Scanner.Body> bodies = host.scan().bodies();
        // Checked first: b hanging off a is the usual order.
        if (tie.b() >= 0 && tie.b() < bodies.size() && bodies.get(tie.b()).parent() == tie.a()) {
            return tie.b();
        }
        // a is only the child when it is not the console's body, so the console is never reported
        // as hanging off another body.
        if (tie.a() > 0 && tie.b() >= 0 && tie.a() < bodies.size()
            && bodies.get(tie.a()).parent() == tie.b()) {
            return tie.a();
        }
        return -1;
    }

    /** Adds a line for each trailer problem the driver should know about. */
    void problems(List<String> out) {
        // Reversing means throttle below zero or forward speed under -1.
        boolean reversing = host.lastOutput().throttle() < -1e-6 || host.forwardSpeed() < -1.0;
        Vcc4Scanner.Scan scan = host.scan();
        for (Vcc4Scanner.Body b : scan.bodies()) {
            int index = b.index();
            if (!takesMode(index)) continue;
            // Bodies are shown numbered from 1, so scan index 2 reads as B3.
            String name = "B" + (index + 1);
            TrailerMode mode = modeOf(index);
            Plan plan = index < plans.length ? plans[index] : null;
            boolean governed = false;
            // A body is governed when any of its wheels has a governor, excluded or not.
            for (Vcc4Scanner.Wheel w : scan.wheels()) {
                governed |= w.body() == index && scan.governorFor(w.pos()) != null;
            }
            // Links that cannot push leave an Off trailer to run into the tractor under braking,
            // which the message warns about.
            if (!b.link().pushes() && mode == TrailerMode.OFF) {
                out.add(name + " is Off on a " + b.link().noun()
                    + ": nothing brakes it, so it runs into you when you brake. Assist brakes it first.");
            }
            if (!b.link().pushes() && reversing && !governed && mode != TrailerMode.OFF) {
                out.add(name + " hangs on a " + b.link().noun()
                    + " and has no drive of its own: it cannot be pushed back. Reverse with it docked, or give it a driven axle.");
            }
            if (plan != null && plan.snapping) {
                out.add(name + "'s " + b.link().noun() + " is near breaking: ease off, or it snaps and drops.");
            }
            if (plan != null && overrun(plan)) {
                out.add(name + "'s brakes cannot slow its weight as hard as you slow: it pushes while you brake.");
            }
            if (plan != null && plan.lost) {
                out.add(name + "'s " + b.link().noun() + " has gone: its brakes are on until the console looks again.");
            }
            // Matches the branch in tick that falls back to Mirror when the mass with parts is not
            // positive.
            if (mode == TrailerMode.ASSIST && !(massWithParts(index) > 0.0)) {
                out.add("Sable did not give " + name + "'s mass, so Assist drives it the way Mirror would.");
            }
        }
        // One line covers all breakaway holds, worded by how many there are.
        if (!breakaways.isEmpty()) {
            out.add(breakaways.size() == 1 ? "A trailer came loose: its breakaway brakes hold it for a few seconds."
                : breakaways.size() + " trailers came loose: their breakaway brakes hold them for a few seconds.");
        }
    }

    /** One line naming every towed body and its mode; empty when nothing is towed. */
    String towingLine() {
        List<String> parts = new ArrayList<>();
        for (Vcc4Scanner.Body b : host.scan().bodies()) {
            int index = b.index();
            if (!takesMode(index)) continue;
            // The switch covers every trailer mode, so a new mode must be named here too.
            String mode = switch (modeOf(index)) {
                case ASSIST -> "Assist";
                case MIRROR -> "Mirror";
                case OFF -> "Off";
            };
            parts.add("B" + (index + 1) + (roleNow(index) == BodyRole.TOWED ? " (towed vehicle)" : "") + " "
                + b.link().towedAs() + " (" + mode + ")");
        }
        return parts.isEmpty() ? "" : "Towing: " + String.join(", ", parts);
    }

    // --- Reads for the snapshot and the readout ---------------------------------------------

    double yawRate() { return yawRate; }

    double bodyYawRate(int bodyIndex) {
        // Out-of-range indices and NaN rates read as 0.
        return bodyIndex > 0 && bodyIndex < bodyYawRate.length && Double.isFinite(bodyYawRate[bodyIndex])
            ? bodyYawRate[bodyIndex] : 0.0;
    }

    double massOf(int bodyIndex) {
        // NaN when the index is out of range or the mass was unusable.
        return bodyIndex >= 0 && bodyIndex < masses.length ? masses[bodyIndex] : Double.NaN;
    }

    double bodyYawInertia(int bodyIndex) {
        // NaN when out of range or never measured.
        return bodyIndex >= 0 && bodyIndex < yawInertia.length ? yawInertia[bodyIndex] : Double.NaN;
    }

    double wheelCapOf(int wheelIndex) {
        // Unlike capOf, out-of-range indices give NaN here instead of a default.
        return wheelIndex >= 0 && wheelIndex < wheelCap.length ? wheelCap[wheelIndex] : Double.NaN;
    }

    /** The body's articulation against its parent, in degrees, for the readout. */
    double articulationOf(int bodyIndex, Plan plan) {
        // NaN for the console's body, out-of-range indices or a missing plan.
        if (bodyIndex <= 0 || bodyIndex >= host.scan().bodies().size() || plan == null) return Double.NaN;
        return articulationDeg(Math.max(0, host.scan().bodies().get(bodyIndex).parent()), plan);
    }

    /** Badge for the first thing that needs attention, or null when the rig is quiet. */
    @Nullable
    String alert() {
        // Bodies are checked in scan order and the first hit wins; within a body a lost link
        // outranks sway, which outranks strain.
        for (int i = 1; i < plans.length; i++) {
            Plan p = plans[i];
            if (p == null) continue;
            if (p.lost) return "LINK B" + (i + 1);
            if (p.command.swaying()) return "SWAY B" + (i + 1);
            if (p.snapping) return "STRAIN B" + (i + 1);
        }
        // A breakaway badge shows only when no body raised one.
        return breakaways.isEmpty() ? null : "BREAKAWAY";
    }

    private static double clamp(double v, double lo, double hi) {
        // Example: 1.4 clamped to [-1, 1] gives 1.
        return v < lo ? lo : v > hi ? hi : v;
    }

    private static boolean finite(Vector3d v) {
        // Vectors with any NaN or infinite part are rejected.
        return Double.isFinite(v.x) && Double.isFinite(v.y) && Double.isFinite(v.z);
    }

}
