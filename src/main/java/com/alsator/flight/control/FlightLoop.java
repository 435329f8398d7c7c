package com.alsator.flight.control;

import com.alsator.CreateStats;
import com.alsator.DebugLogging;
import com.alsator.flight.FccBinding;
import com.alsator.flight.FlightMode;
import com.alsator.flight.NoseAxis;
import com.alsator.flight.blockentity.FlightControlComputerBE;
import com.alsator.flight.blockentity.RpmGovernorBE;
import com.alsator.flight.bridge.SableBridge;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Per-FCC control loop. Runs attitude (20 Hz), outer altitude / position / yaw loops (5 Hz) and
 * burner trim (1 Hz), feeds their force/torque requests into the priority allocator and sends the
 * resulting RPM commands to the bound governors.
 *
 * <p>PID state is cleared on every mode change. The PID stack is re-seeded when the B matrix
 * fingerprint changes or the measured mass drifts by more than 10% from the last seed.
 */
public final class FlightLoop {

    /** Floor on Pid dt to prevent div-by-zero. 1 ms is well below the 20 Hz cadence. */
    private static final double MIN_DT = 1e-3;
    /** Length of one game tick in seconds; base for the inner and outer loop dt. */
    private static final double TICK_SECONDS = 0.05;

    /** The FCC whose state this loop tracks. Reference, not owned. */
    private final FlightControlComputerBE fcc;

    /** Live mutable gain stack. Built lazily on first tick and rebuilt on re-seed. */
    @Nullable private PidStack stack;

    /**
     * Fingerprint of the B matrix we last seeded gain defaults from. Zero = never seeded. When the
     * freshly-built B differs, the PID stack must be rebuilt.
     */
    private long lastBFingerprint = 0L;
    /**
     * Physical mass seen at the last (re)seed. Used to detect mass changes of more than 10% that
     * warrant re-seeding the PID stack. NaN = never seeded.
     */
    private double lastSeedMass = Double.NaN;

    // Cached outer-loop outputs (computed on outer ticks; reused on the ticks in between).
    private double cachedOuterAltCorrectionN;
    private double cachedOuterPosXForceN;
    private double cachedOuterPosZForceN;
    private double cachedOuterYawTorqueNm;
    private double cachedBurnerTrim;

    /**
     * Last-observed allocator + actuation-lag feedback per channel. Fed into each controller's
     * Pid update so it can limit its integrator when its channel is capacity-limited OR lags
     * behind command.
     */
    private final EnumMap<PidChannel, AxisSaturation> lastFeedback = new EnumMap<>(PidChannel.class);
    private final EnumMap<PidChannel, AxisSaturation> lagFeedback = new EnumMap<>(PidChannel.class);

    private double hoverSetAltY;        // altitude setpoint when altitude is held
    private double hoverSetPosX, hoverSetPosZ;  // horizontal position setpoint when position is held
    private double hoverSetYawRad;      // yaw heading setpoint when yaw is held
    private int hoverStableTicks;
    private double hoverLiftBiasN;      // vertical force offset added to the hover feedforward
    private double shapedPitchTorqueNm; // rate-limited pitch torque command
    private double shapedRollTorqueNm;  // rate-limited roll torque command

    /** Last mode for change detection (mode changes trigger a full PID reset). */
    private FlightMode lastMode = FlightMode.OFF;
    /**
     * Last commanded RPMs pushed to each governor. {@code Integer.MIN_VALUE} marks a governor that
     * refused the command. {@code null} until first command sent.
     */
    @Nullable private int[] lastIntRpm;

    /**
     * Per-binding override detection counter. Counts consecutive ticks where an owned governor's
     * commanded and applied RPM differ by more than 20 while not ramping or overstressed. After 3
     * consecutive hits, the FCC triggers overrideStandby.
     */
    @Nullable private int[] overrideTicks;

    /**
     * Per-binding offline counter. Counts consecutive ticks during which the binding is unusable:
     * either the block entity at the governor position is missing / not an RpmGovernorBE, OR the
     * governor refused our last command. At 20 ticks the FCC records a warning.
     */
    @Nullable private int[] offlineTicks;

    /**
     * Has overrideStandby already been triggered? Once true, it is not re-triggered every tick.
     * Cleared on a later STANDBY tick without an override.
     */
    private boolean overrideAlreadyTripped = false;

    /** True while a soft cutoff ran during the current tick. */
    private boolean softCutoffActive = false;

    /**
     * Last warning recorded by the soft cutoff. Once a tick runs without the cutoff and the FCC's
     * last warning still matches this record, both are cleared.
     */
    @Nullable private String lastSoftCutoffWarning = null;

    /** Mode of the tick currently being processed; used by anomaly detection. */
    @Nullable private FlightMode currentTickMode;

    /** Telemetry: latest body-frame attitude (rad) published each tick. NaN until measured. */
    private double telPitchRad = Double.NaN;
    private double telRollRad  = Double.NaN;
    private double telHeadingRad = Double.NaN;
    /** Telemetry: latest COM altitude in world coords. NaN until first measured. */
    private double telAltWorldY = Double.NaN;
    /** Telemetry: latest climb rate (+up). */
    private double telClimbBps = 0.0;
    /** Latest full world-frame velocity. */
    private double telVelX = 0.0;
    private double telVelY = 0.0;
    private double telVelZ = 0.0;
    @Nullable private int[] telCommandedRpm;

    public double telPitchDeg()  { return Double.isFinite(telPitchRad)  ? Math.toDegrees(telPitchRad)  : 0.0; }
    public double telRollDeg()   { return Double.isFinite(telRollRad)   ? Math.toDegrees(telRollRad)   : 0.0; }
    public double telHeadingDeg(){ return Double.isFinite(telHeadingRad)? Math.toDegrees(telHeadingRad): 0.0; }
    public double telAltY()      { return Double.isFinite(telAltWorldY) ? telAltWorldY : 0.0; }
    public double telClimb()     { return telClimbBps; }
    public double telVelX()      { return telVelX; }
    public double telVelY()      { return telVelY; }
    public double telVelZ()      { return telVelZ; }
    /**
     * Returns the per-binding commanded RPM the loop last sent to its governors, or {@code null}
     * if no governor has ever been commanded. Refused bindings (Integer.MIN_VALUE sentinel in
     * {@link #lastIntRpm}) are reported as 0.
     */
    @Nullable public int[] telCommandedSnapshot() {
        if (lastIntRpm == null) return null;
        // Copy, so callers cannot alter the command cache; MIN_VALUE is shown as 0.
        int[] copy = new int[lastIntRpm.length];
        for (int i = 0; i < copy.length; i++) {
            int v = lastIntRpm[i];
            copy[i] = (v == Integer.MIN_VALUE) ? 0 : v;
        }
        return copy;
    }

    /** Nav-table approach state machine for NAV_TARGET. */
    private enum NavPhase { ROTATE, CRUISE, BRAKE, ARRIVE }
    private NavPhase navPhase = NavPhase.ROTATE;
    private long navPhaseSinceTick = 0L;
    @Nullable private Vector3d navLastTargetWorld;
    private boolean pendingArriveSwitchToHover = false;

    public FlightLoop(FlightControlComputerBE fcc) {
        this.fcc = fcc;
    }

    /**
     * Per-mode profile flags. {@link #profileFor(FlightMode, FlightControlComputerBE)} resolves a mode into a profile.
     */
    private static final class ModeProfile {
        final boolean gravityFF;     // gravity feedforward + burner trim
        final boolean altHold;       // altitude outer loop
        final boolean posHold;       // POS_X + POS_Z outer loops
        final boolean yawHold;       // YAW outer loop
        final boolean dynamicAlt;    // altitude setpoint ramps at altRatePerSec
        final double altRatePerSec;  // only used when dynamicAlt
        final boolean clampToFloor;  // altitude setpoint cannot drop below fcc.getDescendFloor()
        final boolean velHold;       // outer loop tracks a desired velocity; Kv converts to force
        final boolean dynamicYaw;    // heading setpoint follows the desired velocity direction
        ModeProfile(boolean gFF, boolean alt, boolean pos, boolean yaw,
                    boolean dyn, double rate, boolean floor, boolean velHold, boolean dynamicYaw) {
            this.gravityFF = gFF; this.altHold = alt; this.posHold = pos; this.yawHold = yaw;
            this.dynamicAlt = dyn; this.altRatePerSec = rate; this.clampToFloor = floor;
            this.velHold = velHold;
            this.dynamicYaw = dynamicYaw;
        }
    }

    /**
     * Mode → profile table. OFF / STANDBY run no loops; GO_x and NAV_TARGET hold velocity, and
     * NAV_TARGET also steers the heading; every other mode holds altitude, position and yaw.
     */
    private ModeProfile profileFor(FlightMode m, FlightControlComputerBE fcc) {
        switch (m) {
            case OFF:
            case STANDBY:
                return new ModeProfile(false, false, false, false, false, 0, false, false, false);
            case GO_N:
            case GO_S:
            case GO_E:
            case GO_W:
                return new ModeProfile(true, true, true, true, false, 0, false, true, false);
            case NAV_TARGET:
                return new ModeProfile(true, true, true, true, false, 0, false, true, true);
            default:
                return new ModeProfile(true, true, true, true, false, 0, false, false, false);
        }
    }

    /**
     * Snapshot of body-frame unit vectors derived from the FCC nose axis.
     */
    private record BodyAxes(Vector3d forward, Vector3d right, Vector3d up) {
        static BodyAxes from(NoseAxis nose) {
            Vector3d f = switch (nose) {
                case POS_X -> new Vector3d( 1, 0, 0);
                case NEG_X -> new Vector3d(-1, 0, 0);
                case POS_Z -> new Vector3d( 0, 0, 1);
                case NEG_Z -> new Vector3d( 0, 0,-1);
            };
            Vector3d u = new Vector3d(0, 1, 0);     // body up is always +Y; nose around it.
            // right = up × forward.
            Vector3d r = new Vector3d(u).cross(f).normalize();
            return new BodyAxes(f, r, u);
        }
    }

    /**
     * Per-tick entry. Runs the control passes for the FCC's mode, then issues governor commands.
     *
     * @param level    server level for block entity lookups and governor sends.
     * @param gameTime current game tick.
     */
    public void tick(ServerLevel level, long gameTime) {
        SableBridge.beginTick(gameTime);
        FlightMode mode = fcc.getMode();
        List<FccBinding> bindings = fcc.getBindings();
        currentTickMode = mode;

        // Try/finally so the soft-cutoff warning is cleared at the end of every tick where the
        // cutoff no longer ran.
        boolean wasSoftCutoff = softCutoffActive;
        softCutoffActive = false;
        try {
        // Mode-change handling: clear integrators on any mode change.
        if (mode != lastMode) {
            onModeChanged(level, mode);
            lastMode = mode;
        }

        // Early exit: OFF or no bindings.
        if (mode == FlightMode.OFF || bindings.isEmpty()) {
            // Release any governors we own so they return to their own control.
            releaseOwnedGovernors(level, bindings);
            // Reset PID state so a later mode-up restarts from a clean slate.
            if (stack != null) stack.resetAll();
            lastFeedback.clear();
            lagFeedback.clear();
            // Nulling the cache makes the next sendCommands treat every binding as cold and
            // reissue setCommand.
            lastIntRpm = null;
            return;
        }

        // Calibration sweep (STANDBY only). While it returns a command vector, that vector is sent
        // directly and the regular pipeline is skipped.
        CalibrationSession cal = fcc.getCalibration();
        // Calibration takes precedence over the flight pipeline; a null command from the session
        // falls through to normal control this tick.
        if (cal.isActive()) {
            // Defensive abort: if mode left STANDBY, end calibration cleanly.
            if (mode != FlightMode.STANDBY) {
                cal.abort("Mode left STANDBY during sweep.");
                if (cal.popBroadcastFlag()) fcc.broadcastSnapshot();
            } else {
                int[] cmd = cal.tick(level, bindings);
                if (cal.popBroadcastFlag()) fcc.broadcastSnapshot();
                if (cmd != null) {
                    sendCommands(level, bindings, cmd);
                    return;
                }
            }
        }

        Object subLevel = SableBridge.subLevelAccessOf(fcc);
        // Missing sub-level, attitude, B matrix or gravity each lead to the failsafe before any
        // PID runs, so the PID state is not updated with bad inputs.
        if (subLevel == null) { failsafeStop(level, bindings, mode, "Craft not assembled on contraption"); return; }

        Quaterniond bodyToWorld = SableBridge.bodyOrientation(subLevel);
        if (bodyToWorld == null) { failsafeStop(level, bindings, mode, "Attitude data unavailable"); return; }

        BMatrix B = BMatrixBuilder.build(level, fcc, bindings);
        if (!B.usable()) {
            failsafeStop(level, bindings, mode, "Propellers not ready (B matrix unusable)");
            return;
        }
        int[] appliedRpm = currentAppliedGovernorRpm(level, bindings);

        // Gravity in body frame.
        Vector3d gravWorld = SableBridge.gravityWorld(fcc);
        // Length under 1e-6 is rejected because gravity is normalized below to find world up.
        if (gravWorld == null || !isFinite(gravWorld) || gravWorld.length() < 1e-6) {
            failsafeStop(level, bindings, mode, "Gravity data unavailable");
            return;
        }
        double gMag     = gravWorld.length();
        Vector3d gWorldUp = new Vector3d(gravWorld).normalize().mul(-1.0);  // +up in world.
        // World->body direction: invert bodyToWorld.
        Quaterniond worldToBody = new Quaterniond(bodyToWorld).invert();
        Vector3d gUpBody = worldToBody.transform(new Vector3d(gWorldUp));

        BodyAxes axes = BodyAxes.from(fcc.getNoseAxis());

        // Keep a finite, positive mass fallback.
        double mass = SableBridge.mass(fcc);
        // Non-finite or non-positive mass is replaced by 1.0 so the gravity feedforward and Kv law
        // keep finite values.
        if (!Double.isFinite(mass) || mass <= 0.0) mass = 1.0;
        // Moments of inertia about the body axes (u^T I u).
        double[] inertiaArr = SableBridge.inertiaTensor(fcc);
        double iPitch = inertiaAbout(inertiaArr, axes.right());
        double iYaw   = inertiaAbout(inertiaArr, axes.up());
        double iRoll  = inertiaAbout(inertiaArr, axes.forward());

        // Re-seed gains whenever ANY of:
        //   (a) PID stack not built yet,
        //   (b) B matrix structure changed,
        //   (c) measured mass drifted >10% from the last seed.
        long bFp = B.fingerprint();
        // Drift is relative to the current mass with a floor of 1. Example: seed 100, now 112
        // gives 12/112 ≈ 0.107 > 0.10, so it reseeds. A NaN seed always reseeds.
        boolean massChanged = !Double.isFinite(lastSeedMass)
                || Math.abs(mass - lastSeedMass) / Math.max(mass, 1.0) > 0.10;
        if (stack == null || bFp != lastBFingerprint || massChanged) {
            reseedStack(B, axes, mass, iPitch, iRoll, iYaw);
            lastBFingerprint = bFp;
            lastSeedMass = mass;
            // Reset any cached outer-loop outputs whose magnitudes were sized for the previous gains.
            cachedOuterAltCorrectionN = 0.0;
            cachedOuterPosXForceN = cachedOuterPosZForceN = 0.0;
            cachedOuterYawTorqueNm = 0.0;
            cachedBurnerTrim = 0.0;
            hoverLiftBiasN = 0.0;
        }

        Vector3d omegaWorld = SableBridge.angularVelocityWorld(fcc);
        Vector3d omegaBody  = (omegaWorld != null && isFinite(omegaWorld))
                ? worldToBody.transform(new Vector3d(omegaWorld)) : new Vector3d(0,0,0);
        // Pitch/roll from the gravity-up vector in body frame.
        double upComponent = gUpBody.dot(axes.up());
        // Tilt comes from where gravity-up lies in body axes. Example: level flight gives gUpBody
        // = up, so both angles are 0. Nose up by 10° puts -forward into up and pitch ≈ +10° under
        // this sign.
        double pitchAng    = Math.atan2(-gUpBody.dot(axes.forward()), upComponent);
        double rollAng     = Math.atan2(gUpBody.dot(axes.right()),     upComponent);
        double maxTiltDeg    = Math.toDegrees(Math.max(Math.abs(pitchAng), Math.abs(rollAng)));
        double maxAttitudeRate = Math.max(Math.abs(omegaBody.dot(axes.right())), Math.abs(omegaBody.dot(axes.forward())));
        // While tilted or rotating fast, attitude gets priority and altitude may not be commanded upward.
        boolean attitudeRecovery = maxTiltDeg > 6.0 || maxAttitudeRate > 0.60;
        boolean hoverPosHoldReady = true;
        telPitchRad   = pitchAng;
        telRollRad    = rollAng;
        telHeadingRad = computeHeading(bodyToWorld, fcc.getNoseAxis(), gWorldUp);
        // Altitude / velocity telemetry at the world center of mass.
        Object subLevelAccess = SableBridge.subLevelAccessOf(fcc);
        Vector3d worldComTel = worldCenterOfMass(subLevelAccess);
        if (worldComTel != null) {
            Vec3 velAtCom = SableBridge.velocityAt(level, subLevelAccess, toVec3(worldComTel));
            if (velAtCom != null) {
                telVelX = velAtCom.x;
                telVelY = velAtCom.y;
                telVelZ = velAtCom.z;
                telClimbBps = velAtCom.y;
            } else if (Double.isFinite(telAltWorldY)) {
                // Fallback: altitude difference per tick, 20 ticks per second.
                telClimbBps = (worldComTel.y - telAltWorldY) * 20.0;
                telVelY = telClimbBps;
            }
            telAltWorldY = worldComTel.y;
        }

        // Tick rates: inner attitude runs every tick (20 Hz); outer loops (altitude, POS, yaw)
        // every 4 ticks (5 Hz); burner trim every 20 ticks (1 Hz).
        final long tickCount = gameTime;
        // gameTime % 1 is always 0, so the inner attitude loop runs on every tick; outer and
        // burner loops fire only on ticks divisible by 4 and 20, so their phase follows the
        // absolute game time, not mode entry.
        final boolean innerTick = (tickCount % 1L == 0L);
        final boolean outerTick = (tickCount % 4L == 0L);
        final boolean burnerTick = (tickCount % 20L == 0L);
        final double innerDt = TICK_SECONDS;       // 0.05 s @ 20 Hz
        final double outerDt = TICK_SECONDS * 4;   // 0.20 s @ 5 Hz
        ModeProfile prof = profileFor(mode, fcc);
        // hoverPosHoldReady is always true here, so this equals prof.posHold.
        boolean posHoldActive = prof.posHold && hoverPosHoldReady;
        boolean useGravityFF = prof.gravityFF;
        boolean useOuterLoop = prof.altHold || prof.posHold || prof.yawHold;

        // Uses last tick's commanded RPMs against this tick's applied RPMs, so lag is judged
        // before any new command is sent.
        updateLagFeedback(B, appliedRpm, lastIntRpm, gUpBody, worldToBody, axes, posHoldActive);

        // -------- Dynamic_Alt setpoint ramp --------
        if (outerTick && prof.dynamicAlt) {
            double dt = outerDt;
            hoverSetAltY += prof.altRatePerSec * dt;
            if (prof.clampToFloor) {
                double floor = fcc.getDescendFloor();
                if (Double.isFinite(floor) && hoverSetAltY < floor) hoverSetAltY = floor;
            }
        }

        // -------- Pass C (20 Hz): attitude controllers --------
        // Torque outputs are rate-limited per tick by the axis authority.
        double tauPitch = 0, tauRoll = 0;
        // Torque may change by at most 6 RPM's worth of projected authority per tick, matching the
        // allocator's per-tick motor step.
        double maxPitchTorqueStep = axisAuthorityPerTick(B, torqueAxis(axes.right()));
        double maxRollTorqueStep = axisAuthorityPerTick(B, torqueAxis(axes.forward()));
        if (innerTick && stack != null && stack.has(PidChannel.PITCH)) {
            // Setpoint 0 rad: the inner loop always levels the craft; the body rate about that
            // axis is the derivative term.
            double rawPitch = stack.get(PidChannel.PITCH)
                    .update(0, pitchAng, omegaBody.dot(axes.right()), safeDt(innerDt), fb(PidChannel.PITCH));
            tauPitch = moveTowards(shapedPitchTorqueNm, rawPitch, maxPitchTorqueStep);
            shapedPitchTorqueNm = tauPitch;
        }
        if (innerTick && stack != null && stack.has(PidChannel.ROLL)) {
            double rawRoll = stack.get(PidChannel.ROLL)
                    .update(0, rollAng, omegaBody.dot(axes.forward()), safeDt(innerDt), fb(PidChannel.ROLL));
            tauRoll = moveTowards(shapedRollTorqueNm, rawRoll, maxRollTorqueStep);
            shapedRollTorqueNm = tauRoll;
        }

        // -------- Pass B (5 Hz): outer loops compute force/torque requests --------
        if (outerTick && useOuterLoop) {
            Vector3d com = SableBridge.centerOfMassLocal(subLevel);
            Vector3d origin = SableBridge.originWorld(subLevel);
            Vector3d worldCom = worldCenterOfMass(subLevel);
            double comWorldY;
            if (worldCom != null) comWorldY = worldCom.y;
            else if (origin != null) comWorldY = origin.y;
            else comWorldY = fcc.getBlockPos().getY();
            Vec3 vel3 = velocityAtCenterOfMass(level, subLevel, worldCom);

            // Vertical force actually produced by applied RPMs along gravity-up; passed on to the
            // hover lift bias update.
            double currentVerticalForceN = projectedWrenchFromRpm(B,
                    new Wrench6(gUpBody.x, gUpBody.y, gUpBody.z, 0, 0, 0), appliedRpm);
            // Desired world velocity from the active nav mode; Kv reference and, with dynamicYaw,
            // heading source.
            Vector3d desiredWorldVel = null;
            if (prof.velHold) {
                desiredWorldVel = computeNavTargetVelocity(level, mode, prof, vel3,
                        comWorldY, bodyToWorld, com, origin);
            }
            if (prof.dynamicYaw && desiredWorldVel != null
                    && (desiredWorldVel.x * desiredWorldVel.x + desiredWorldVel.z * desiredWorldVel.z) > 1e-6) {
                // atan2(x, z) measures heading from +Z toward +X, the same convention as
                // computeHeading, so the setpoint and measurement agree.
                double yawWorld = Math.atan2(desiredWorldVel.x, desiredWorldVel.z);
                hoverSetYawRad = yawWorld;
            }
            // ALT outer loop -> altitude force request, rate-limited by lift headroom.
            if (prof.altHold && stack != null && stack.has(PidChannel.ALTITUDE)) {
                double prevAltCorrection = cachedOuterAltCorrectionN;
                double nextAltCorrection = stack.get(PidChannel.ALTITUDE)
                        .update(hoverSetAltY, comWorldY, vel3.y, safeDt(outerDt), fb(PidChannel.ALTITUDE));
                // Headroom is lift at 256 RPM minus weight, never negative. The step limit is 12%
                // of it with a floor of 2 N. Example: 1000 N lift, 800 N weight gives a 24 N step
                // per outer tick.
                double liftHeadroom = Math.max(0.0, B.maxLiftAuthority(256.0) - mass * gMag);
                double maxAltStep = Math.max(2.0, liftHeadroom * 0.12);
                cachedOuterAltCorrectionN = moveTowards(prevAltCorrection, nextAltCorrection, maxAltStep);
                updateHoverLiftBias(mode, hoverSetAltY, comWorldY, vel3.y, maxTiltDeg, currentVerticalForceN, mass * gMag);
                // Dynamic_Alt: add a clamped climb-rate feedforward on top of the PID output.
                if (prof.dynamicAlt) {
                    var cfg = stack.get(PidChannel.ALTITUDE).config();
                    // omega is sqrt(kp/mass), floored at mass 1. The feedforward m·rate·2·omega is
                    // clamped to 35% of headroom, at least 1 N.
                    double omega = Math.sqrt(Math.max(cfg.kp() / Math.max(mass, 1.0), 0));
                    double vff = mass * prof.altRatePerSec * 2.0 * 1.0 * omega;
                    double headroom = liftHeadroom;
                    double maxFF = Math.max(1.0, headroom * 0.35);
                    cachedOuterAltCorrectionN += clamp(vff, -maxFF, maxFF);
                }
            } else if (!prof.altHold) {
                cachedOuterAltCorrectionN = 0.0;
            }
            // POS_X / POS_Z outer loops, or Kv velocity tracking for nav modes.
            double comWorldX, comWorldZ;
            if (worldCom != null) { comWorldX = worldCom.x; comWorldZ = worldCom.z; }
            else if (origin != null) { comWorldX = origin.x; comWorldZ = origin.z; }
            else { comWorldX = fcc.getBlockPos().getX(); comWorldZ = fcc.getBlockPos().getZ(); }
            if (posHoldActive && prof.velHold) {
                // Kv force-request law: F = m × Kv × (v_desired − v_actual).
                double Kv = 0.60;
                double m  = Double.isFinite(lastSeedMass) ? Math.max(1, lastSeedMass) : 1;
                double vdx = desiredWorldVel != null ? desiredWorldVel.x : 0;
                double vdz = desiredWorldVel != null ? desiredWorldVel.z : 0;
                cachedOuterPosXForceN = m * Kv * (vdx - vel3.x);
                cachedOuterPosZForceN = m * Kv * (vdz - vel3.z);
            } else if (posHoldActive && stack != null && stack.has(PidChannel.POS_X)) {
                // Positional PID toward the held position.
                cachedOuterPosXForceN = stack.get(PidChannel.POS_X)
                        .update(hoverSetPosX, comWorldX, vel3.x, safeDt(outerDt), fb(PidChannel.POS_X));
                if (stack.has(PidChannel.POS_Z)) {
                    cachedOuterPosZForceN = stack.get(PidChannel.POS_Z)
                            .update(hoverSetPosZ, comWorldZ, vel3.z, safeDt(outerDt), fb(PidChannel.POS_Z));
                }
            } else if (!posHoldActive) {
                cachedOuterPosXForceN = 0.0;
                cachedOuterPosZForceN = 0.0;
            }
            // YAW outer loop -> torque request about world-up, rate-limited per tick.
            double yawMeasured = computeHeading(bodyToWorld, fcc.getNoseAxis(), gWorldUp);
            // Yaw rate is body angular velocity projected on gravity-up, which matches the
            // world-up yaw the heading describes.
            double yawRate = omegaBody.x * gUpBody.x + omegaBody.y * gUpBody.y + omegaBody.z * gUpBody.z;
            if (prof.yawHold && stack != null && stack.has(PidChannel.YAW)) {
                double rawYawTorque = stack.get(PidChannel.YAW)
                        .update(hoverSetYawRad, yawMeasured, yawRate, safeDt(outerDt), fb(PidChannel.YAW));
                double maxYawStep = axisAuthorityPerTick(B, new Wrench6(0, 0, 0, gUpBody.x, gUpBody.y, gUpBody.z));
                cachedOuterYawTorqueNm = moveTowards(cachedOuterYawTorqueNm, rawYawTorque, maxYawStep);
            } else if (!prof.yawHold) {
                cachedOuterYawTorqueNm = 0.0;
            }
        } else if (!useOuterLoop) {
            // Mode without outer loops: zero all outer-loop caches.
            cachedOuterAltCorrectionN = cachedOuterPosXForceN = cachedOuterPosZForceN = 0;
            cachedOuterYawTorqueNm = 0;
        }

        // -------- Pass A (1 Hz): BURNER trim --------
        if (burnerTick && stack != null && stack.has(PidChannel.BURNER) && useGravityFF) {
            cachedBurnerTrim = stack.get(PidChannel.BURNER).update(
                    0,
                    0,
                    0,
                    stack.get(PidChannel.BURNER).config().expectedDt(),
                    fb(PidChannel.BURNER));
        }

        // -------- Pass D: priority allocator --------
        // Priority groups, in order:
        //   attitude recovery: PITCH/ROLL first, then altitude; otherwise altitude + PITCH/ROLL together
        //   yaw torque request                                   [if yawHold and non-zero]
        //   horizontal force requests (PosX / PosZ)              [if posHold]
        final List<PriorityGroup> groups = new ArrayList<>(4);
        ProjectedAxis altitudeAxis = null;
        if (useGravityFF || useOuterLoop) {
            // Hover target is weight plus lift bias. The outer correction rides on top; in
            // recovery it may lower but never raise the target.
            double hoverTarget = useGravityFF ? mass * gMag + hoverLiftBiasN : 0.0;
            double targetAlt = hoverTarget + cachedOuterAltCorrectionN;
            if (attitudeRecovery && targetAlt > hoverTarget) targetAlt = hoverTarget;
            altitudeAxis = new ProjectedAxis(PidChannel.ALTITUDE,
                    new Wrench6(gUpBody.x, gUpBody.y, gUpBody.z, 0, 0, 0), targetAlt);
        }
        List<ProjectedAxis> attitudeAxes = new ArrayList<>(2);
        if (stack != null && stack.has(PidChannel.PITCH))
            attitudeAxes.add(new ProjectedAxis(PidChannel.PITCH, torqueAxis(axes.right()),   tauPitch));
        if (stack != null && stack.has(PidChannel.ROLL))
            attitudeAxes.add(new ProjectedAxis(PidChannel.ROLL,  torqueAxis(axes.forward()), tauRoll));
        // In recovery, attitude is its own first group and altitude comes after; otherwise they
        // share one group. Yaw and horizontal groups always follow, in that order.
        if (attitudeRecovery) {
            if (!attitudeAxes.isEmpty()) groups.add(new PriorityGroup(attitudeAxes));
            if (altitudeAxis != null) groups.add(new PriorityGroup(List.of(altitudeAxis)));
        } else {
            List<ProjectedAxis> balance = new ArrayList<>(1 + attitudeAxes.size());
            if (altitudeAxis != null) balance.add(altitudeAxis);
            balance.addAll(attitudeAxes);
            if (!balance.isEmpty()) groups.add(new PriorityGroup(balance));
        }
        double yawTorqueCmd = cachedOuterYawTorqueNm;
        // A near-zero yaw request adds no group, so it takes no allocator capacity.
        if (prof.yawHold && Math.abs(yawTorqueCmd) > 1e-6) {
            ProjectedAxis yawAxis = new ProjectedAxis(PidChannel.YAW,
                    new Wrench6(0, 0, 0, gUpBody.x, gUpBody.y, gUpBody.z), yawTorqueCmd);
            groups.add(new PriorityGroup(List.of(yawAxis)));
        }
        if (posHoldActive) {
            Vector3d wxBody = worldToBody.transform(new Vector3d(1, 0, 0));
            Vector3d wzBody = worldToBody.transform(new Vector3d(0, 0, 1));
            List<ProjectedAxis> horiz = new ArrayList<>(2);
            horiz.add(new ProjectedAxis(PidChannel.POS_X, new Wrench6(wxBody.x, wxBody.y, wxBody.z, 0, 0, 0), cachedOuterPosXForceN));
            horiz.add(new ProjectedAxis(PidChannel.POS_Z, new Wrench6(wzBody.x, wzBody.y, wzBody.z, 0, 0, 0), cachedOuterPosZForceN));
            groups.add(new PriorityGroup(horiz));
        }

        // Nothing to allocate: command zero on every governor.
        if (groups.isEmpty()) { commandAllZero(level, bindings); return; }

        AllocResult result;
        try {
            result = ForceAllocator.allocate(B,
                    groups,
                    256,
                    appliedRpm,
                    6,
                    // Per-tick RPM slew budget: 0 in OFF/STANDBY, 24 in active modes.
                    (mode == FlightMode.OFF || mode == FlightMode.STANDBY)
                            ? 0
                            : 24,
                0.45
            );
        } catch (RuntimeException ex) {
            CreateStats.LOGGER.warn("[FCC@{}] Allocator threw, zero-cutting governors", fcc.getBlockPos(), ex);
            commandAllZero(level, bindings);
            return;
        }

        // Capture per-channel feedback for next tick's PID updates.
        lastFeedback.clear();
        lastFeedback.putAll(result.feedback());

        // -------- Pass E: command governors (anomaly detection runs inside sendCommands) --------
        sendCommands(level, bindings, result.rpm());

        // Nav target reached: drop to STANDBY after this tick's commands went out.
        if (pendingArriveSwitchToHover) {
            pendingArriveSwitchToHover = false;
            fcc.requestModeChange(FlightMode.STANDBY, fcc.getNoseAxis(),
                    fcc.getTargetAlt(), fcc.getClimbRate(), fcc.getDescendFloor());
        }
        } finally {
            // Soft cutoff ended this tick: clear its warning if it is still the FCC's last warning.
        if (wasSoftCutoff && !softCutoffActive && lastSoftCutoffWarning != null
                && lastSoftCutoffWarning.equals(fcc.getLastWarning())) {
            fcc.clearSafetyWarning(lastSoftCutoffWarning);
            lastSoftCutoffWarning = null;
        }
        }
    }

    /**
     * Reset control state on a mode change: PID state, feedback, cached outputs and nav state.
     * For GO_x and NAV_TARGET, capture the current COM position and heading as hover setpoints.
     */
    private void onModeChanged(ServerLevel level, FlightMode newMode) {
        if (stack != null) stack.resetAll();
        lastFeedback.clear();
        lagFeedback.clear();
        cachedOuterAltCorrectionN = 0.0;
        cachedOuterPosXForceN = 0.0;
        cachedOuterPosZForceN = 0.0;
        cachedOuterYawTorqueNm = 0.0;
        cachedBurnerTrim = 0.0;
        shapedPitchTorqueNm = 0.0;
        shapedRollTorqueNm = 0.0;
        navPhase = NavPhase.ROTATE;
        // The nav state machine restarts at ROTATE on every mode change.
        navPhaseSinceTick = level.getGameTime();
        navLastTargetWorld = null;

        // Capture hover targets at mode entry from the world COM (falls back to the block position).
        if (newMode == FlightMode.GO_N || newMode == FlightMode.GO_S
                || newMode == FlightMode.GO_E || newMode == FlightMode.GO_W
                || newMode == FlightMode.NAV_TARGET) {
            Object sl = SableBridge.subLevelAccessOf(fcc);
            Quaterniond bodyToWorld = (sl != null) ? SableBridge.bodyOrientation(sl) : null;
            Vector3d worldCom = worldCenterOfMass(sl);
            // Setpoints start at the current COM, so entering a hold mode holds where the craft is
            // now rather than jumping to an old target.
            if (worldCom != null) {
                hoverSetAltY   = worldCom.y;
                hoverSetPosX   = worldCom.x;
                hoverSetPosZ   = worldCom.z;
            } else {
                BlockPos p = fcc.getBlockPos();
                hoverSetAltY   = p.getY();
                hoverSetPosX   = p.getX();
                hoverSetPosZ   = p.getZ();
            }
            Vector3d gravWorld = SableBridge.gravityWorld(fcc);
            Vector3d gWorldUp = gravWorld != null && gravWorld.length() > 1e-6
                    ? new Vector3d(gravWorld).normalize().mul(-1.0)
                    : new Vector3d(0, 1, 0);
            // Without orientation the heading setpoint falls back to 0 (+Z).
            hoverSetYawRad = bodyToWorld != null
                    ? computeHeading(bodyToWorld, fcc.getNoseAxis(), gWorldUp)
                    : 0.0;
        }
    }

    /**
     * Rebuild the PID stack from current mass/inertia and the per-axis authority of the B matrix
     * at 256 RPM.
     */
    private void reseedStack(BMatrix B, BodyAxes axes,
                             double mass, double iPitch, double iRoll, double iYaw) {
        double maxRpm = 256.0;
        double maxLift = B.maxLiftAuthority(maxRpm);
        double maxFx = B.maxRowAuthority(0, maxRpm);
        double maxFz = B.maxRowAuthority(2, maxRpm);
        double maxPitch = maxProjectedAuthority(B, torqueAxis(axes.right()), maxRpm);
        double maxYaw = maxProjectedAuthority(B, torqueAxis(axes.up()), maxRpm);
        double maxRoll = maxProjectedAuthority(B, torqueAxis(axes.forward()), maxRpm);
        PidAutoTune.SeedInputs in = new PidAutoTune.SeedInputs(
                mass, iPitch, iRoll, iYaw, maxLift, maxFx, maxFz, maxYaw, maxPitch, maxRoll);
        DebugLogging.fccInfo("[FCC/PID] reseed pos={} mass={} inertia[pitch={},roll={},yaw={}] authority[lift={},fx={},fz={},pitch={},roll={},yaw={}]",
                fcc.getBlockPos(), fmt(mass), fmt(iPitch), fmt(iRoll), fmt(iYaw),
                fmt(maxLift), fmt(maxFx), fmt(maxFz), fmt(maxPitch), fmt(maxRoll), fmt(maxYaw));
        stack = PidAutoTune.seed(in, PidAutoTune.SeedOptions.defaults());
    }

    private static Wrench6 torqueAxis(Vector3d axis) {
        return new Wrench6(0, 0, 0, axis.x, axis.y, axis.z);
    }

    private static double maxProjectedAuthority(BMatrix b, Wrench6 axis, double maxAbsRpm) {
        var m = b.matrix();
        double s = 0;
        for (int c = 0; c < m.cols(); c++) {
            double projected = axis.fx() * m.get(0, c)
                    + axis.fy() * m.get(1, c)
                    + axis.fz() * m.get(2, c)
                    + axis.tx() * m.get(3, c)
                    + axis.ty() * m.get(4, c)
                    + axis.tz() * m.get(5, c);
            s += Math.abs(projected);
        }
        // Sum of |column projected on the axis| times max RPM: the output if every motor ran at
        // ±maxAbsRpm in its own favourable direction.
        return s * maxAbsRpm;
    }

    /**
     * Computes the quadratic form u^T I u of the 3x3 inertia tensor. Returns at least 0.1, or a
     * safe 1.0 placeholder if the tensor or axis is unavailable or the result is not finite.
     */
    private static double inertiaAbout(@Nullable double[] I, Vector3d u) {
        if (I == null || I.length < 9 || u == null) return 1.0;
        double x = u.x, y = u.y, z = u.z;
        // The quadratic form u·I·u; with unit u this is the moment of inertia about u. The array
        // is read as column-major in [row + 3·col].
        double v = x * (I[0] * x + I[3] * y + I[6] * z)
                 + y * (I[1] * x + I[4] * y + I[7] * z)
                 + z * (I[2] * x + I[5] * y + I[8] * z);
        // Floor 0.1 keeps the auto-tune from dividing by a near-zero inertia; non-finite gives
        // 1.0.
        return Double.isFinite(v) ? Math.max(v, 0.1) : 1.0;
    }

    /**
     * Combine allocator and actuation-lag saturation for a channel. If only one is saturated, it
     * wins; if both are, the one with the larger |residual| is passed on.
     */
    private AxisSaturation fb(PidChannel ch) {
        AxisSaturation alloc = lastFeedback.get(ch);
        AxisSaturation lag = lagFeedback.get(ch);
        // EnumMap.get returns null on miss -- substitute NONE for the gate logic below.
        if (alloc == null) alloc = AxisSaturation.NONE;
        if (lag == null)   lag   = AxisSaturation.NONE;
        // Only the saturated side is passed on; when neither is saturated the lag value is NONE
        // and is returned as is.
        if (!alloc.saturated()) return lag;
        if (!lag.saturated())   return alloc;
        // Both saturated: same direction -> larger residual, ties go to the allocator.
        // Opposite -> larger residual, ties go to lag.
        if (alloc.direction() == lag.direction()) {
            return Math.abs(lag.residual()) > Math.abs(alloc.residual()) ? lag : alloc;
        }
        return Math.abs(lag.residual()) >= Math.abs(alloc.residual()) ? lag : alloc;
    }

    /** Expected dt floored at {@link #MIN_DT}. */
    private double safeDt(double expectedDt) {
        return Math.max(MIN_DT, expectedDt);
    }

    // ====================================================================
    // Failsafe paths
    // ====================================================================

    private void commandAllZero(ServerLevel level, List<FccBinding> bindings) {
        sendCommands(level, bindings, new int[bindings.size()]);
    }

    /**
     * Failsafe entry point. Decides hard vs soft cutoff:
     *
     * <ul>
     *   <li><b>STANDBY</b>: send 0 RPM to all governors immediately (hard cutoff).</li>
     *   <li><b>Active flight mode</b>: do not change the mode; instead step every governor toward
     *       0 by 8 RPM per tick via {@link #softCutoff} and record a warning.</li>
     * </ul>
     */
    private void failsafeStop(ServerLevel level, List<FccBinding> bindings, FlightMode mode, String reason) {
        // STANDBY cuts to zero at once; any other mode reaching here (OFF already returned
        // earlier) descends by soft cutoff and keeps its mode.
        if (mode == FlightMode.STANDBY) {
            commandAllZero(level, bindings);
            return;
        }
        softCutoff(level, bindings, reason);
    }

    private void softCutoff(ServerLevel level, List<FccBinding> bindings, String reason) {
        softCutoffActive = true;
        int n = bindings.size();
        int[] next = new int[n];
        boolean anyNonZero = false;
        for (int i = 0; i < n; i++) {
            // Steps down from the last RPM we commanded, not the applied one; a refused binding or
            // a missing cache starts from 0, so that governor is commanded straight to idle.
            int prev = lastIntRpm != null && i < lastIntRpm.length && lastIntRpm[i] != Integer.MIN_VALUE
                    ? lastIntRpm[i] : 0;
            int step = 8, after;
            // Moves 8 RPM toward zero per tick and snaps to 0 inside ±8. Example: 30 becomes 22,
            // 14, 6, 0 over four ticks.
            if (prev > step) after = prev - step;
            else if (prev < -step) after = prev + step;
            else after = 0;
            next[i] = after;
            if (after != 0) anyNonZero = true;
        }
        sendCommands(level, bindings, next);
        String warning = anyNonZero
                ? reason + ", descending (soft cutoff)."
                : reason + ", soft-cutoff complete (idle).";
        // Remembered so the finally block in tick can clear exactly this warning once a tick
        // passes without a soft cutoff.
        lastSoftCutoffWarning = warning;
        fcc.recordSafetyWarning(warning);
    }

    /**
     * Per-tick governor health checks:
     * <ol>
     *   <li><b>Offline</b>: the governor block entity is missing or refused our last command for
     *       20 consecutive ticks; records a warning.</li>
     *   <li><b>External override</b>: in active modes, an owned, non-ramping, non-overstressed
     *       governor whose applied RPM differs from its commanded RPM by more than 20 for 3
     *       consecutive ticks trips overrideStandby once.</li>
     * </ol>
     */
    private void detectAnomalies(ServerLevel level, List<FccBinding> bindings, FlightMode mode) {
        int n = bindings.size();
        // Allocate per-binding counter arrays when the binding count changes.
        if (overrideTicks == null || overrideTicks.length != n) overrideTicks = new int[n];
        if (offlineTicks  == null || offlineTicks.length  != n) offlineTicks  = new int[n];
        boolean activeMode = mode != FlightMode.OFF && mode != FlightMode.STANDBY;
        boolean anyOffline = false;
        int firstOverrideIdx = -1;
        for (int i = 0; i < n; i++) {
            BlockPos govPos = bindings.get(i).governor();
            BlockEntity be = SableBridge.getBlockEntityOnContraption(level, govPos);
            // Refused last command (MIN_VALUE) counts as offline, like a missing block entity,
            // even though the governor exists.
            boolean foreignOwner = lastIntRpm != null && i < lastIntRpm.length
                    && lastIntRpm[i] == Integer.MIN_VALUE;
            boolean missingBE = !(be instanceof RpmGovernorBE);
            // Offline tracking is independent of mode. Threshold: 20 ticks ≈ 1 s.
            if (foreignOwner || missingBE) {
                offlineTicks[i]++;
                if (offlineTicks[i] >= 20) anyOffline = true;
            } else {
                offlineTicks[i] = 0;
            }
            // Override detection only matters in active modes.
            if (!activeMode || !(be instanceof RpmGovernorBE rg)) {
                overrideTicks[i] = 0;
                continue;
            }
            try {
                UUID owner = rg.getCommanderUuid();
                boolean ownedByUs = owner != null && owner.equals(fcc.getOrCreateUuid());
                if (!ownedByUs) {
                    overrideTicks[i] = 0;
                    continue;
                }
                if (rg.isRamping()) {
                    overrideTicks[i] = 0;
                    continue;
                }
                int commanded = rg.getCommandedRpm();
                int applied_  = rg.getAppliedRpm();
                boolean overstressed = rg.isOverStressed();
                int delta = Math.abs(commanded - applied_);
                // Ramping and overstressed governors, and near-zero commands (|cmd| ≤ 5), are
                // excluded because applied RPM there may lag commanded without any outside
                // override.
                if (!overstressed && delta > 20 && Math.abs(commanded) > 5) {
                    overrideTicks[i]++;
                    if (overrideTicks[i] >= 3 && firstOverrideIdx < 0) {
                        firstOverrideIdx = i;
                    }
                } else {
                    overrideTicks[i] = 0;
                }
            } catch (Exception ignored) {
                // Governor BE in a transient state: don't count.
                overrideTicks[i] = 0;
            }
        }
        if (anyOffline) {
            fcc.recordSafetyWarning("One or more governor bindings offline (foreign owner or missing).");
        }
        // Override standby: triggered at most once until re-armed.
        if (firstOverrideIdx >= 0 && !overrideAlreadyTripped) {
            overrideAlreadyTripped = true;
            BlockPos govPos = bindings.get(firstOverrideIdx).governor();
            fcc.triggerOverrideStandby(govPos);
            // Reset overrideTicks so a later re-entry doesn't immediately re-trip.
            for (int i = 0; i < n; i++) overrideTicks[i] = 0;
        }
        // Re-arm once in STANDBY without an override.
        if (firstOverrideIdx < 0 && overrideAlreadyTripped && mode == FlightMode.STANDBY) {
            overrideAlreadyTripped = false;
        }
    }

    /**
     * Called on OFF ticks or when there are no bindings: releases ownership of every bound
     * governor held by this FCC.
     */
    private void releaseOwnedGovernors(ServerLevel level, List<FccBinding> bindings) {
        UUID id = fcc.getOrCreateUuid();
        for (FccBinding b : bindings) {
            BlockEntity be = SableBridge.getBlockEntityOnContraption(level, b.governor());
            if (be instanceof RpmGovernorBE rg) {
                // Exceptions from release are ignored so one governor cannot stop releasing the
                // rest.
                try { rg.releaseOwnership(id); } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Governor command sender. Per binding, a per-binding RPM override from the FCC replaces the
     * computed target. Changed targets (or all targets on a cold cache) are sent with setCommand;
     * unchanged ones only get a heartbeat, falling back to setCommand if the heartbeat fails.
     * Refused commands mark the binding with {@code Integer.MIN_VALUE}. Anomaly detection runs
     * afterwards.
     */
    private void sendCommands(ServerLevel level, List<FccBinding> bindings, int[] rpms) {
        UUID id = fcc.getOrCreateUuid();
        BlockPos fccPos = fcc.getBlockPos();
        boolean cacheValid = lastIntRpm != null && lastIntRpm.length == bindings.size();
        if (!cacheValid) lastIntRpm = new int[bindings.size()];
        for (int i = 0; i < bindings.size(); i++) {
            BlockPos govPos = bindings.get(i).governor();
            BlockEntity be = SableBridge.getBlockEntityOnContraption(level, govPos);
            // Missing or wrong block entities are skipped without touching lastIntRpm;
            // detectAnomalies counts them offline on its own.
            if (!(be instanceof RpmGovernorBE rg)) continue;
            int target = rpms[i];
            int overrideTarget = fcc.getEffectiveRpmCommand(i);
            // A non-negative per-binding override from the FCC wins over the allocator result;
            // negative means none.
            if (overrideTarget >= 0) {
                target = overrideTarget;
            }
            // Cold cache with a zero target while the governor is still spinning: adopt its
            // applied RPM into the cache instead of sending zero.
            if (!cacheValid && overrideTarget < 0 && target == 0) {
                int applied = rg.getAppliedRpm();
                if (applied != 0) {
                    lastIntRpm[i] = applied;
                    continue;
                }
            }
            // On a cold cache every binding gets setCommand; after that only changed targets do,
            // and unchanged ones send a cheaper heartbeat.
            boolean shouldSet = !cacheValid || target != lastIntRpm[i];
            if (shouldSet) {
                if (rg.setCommand(fccPos, id, target)) {
                    lastIntRpm[i] = target;
                } else {
                    // MIN_VALUE marks a refusal; it differs from every real target, so the next
                    // tick retries setCommand. softCutoff, lag detection and telemetry read it as
                    // "not ours".
                    lastIntRpm[i] = Integer.MIN_VALUE;
                }
            } else {
                if (!rg.heartbeat(fccPos, id)) {
                    // Heartbeat rejected (ownership lost): try to reclaim with a full setCommand.
                    if (rg.setCommand(fccPos, id, target)) {
                        lastIntRpm[i] = target;
                    } else {
                        lastIntRpm[i] = Integer.MIN_VALUE;
                    }
                }
            }
        }
        FlightMode m = currentTickMode != null ? currentTickMode : FlightMode.OFF;
        // Runs after every command path, including calibration, failsafe and zero-cut, so the
        // counters advance once per tick whatever sent the RPMs. Exceptions are swallowed so the
        // health check can never stop the commands already sent.
        try { detectAnomalies(level, bindings, m); } catch (Exception ignored) {}
    }

    private static int[] currentAppliedGovernorRpm(ServerLevel level, List<FccBinding> bindings) {
        int[] applied = new int[bindings.size()];
        for (int i = 0; i < bindings.size(); i++) {
            BlockPos govPos = bindings.get(i).governor();
            BlockEntity be = SableBridge.getBlockEntityOnContraption(level, govPos);
            applied[i] = be instanceof RpmGovernorBE rg ? rg.getAppliedRpm() : 0;
        }
        return applied;
    }

    /**
     * Compute heading from the current body->world orientation. The body's nose axis is projected
     * onto the plane perpendicular to gWorldUp; the heading is the angle from +Z toward +X.
     *
     * <p>Returns 0 if the nose has no horizontal component.
     */
    private static double computeHeading(Quaterniond bodyToWorld, NoseAxis nose, Vector3d gWorldUp) {
        Vector3d noseBody = switch (nose) {
            case POS_X ->  new Vector3d( 1, 0, 0);
            case NEG_X ->  new Vector3d(-1, 0, 0);
            case POS_Z ->  new Vector3d( 0, 0, 1);
            case NEG_Z ->  new Vector3d( 0, 0,-1);
        };
        // Remove the world-up component of the nose direction in world.
        Vector3d noseWorld = new Quaterniond(bodyToWorld).transform(noseBody);
        double dot = noseWorld.dot(gWorldUp);
        Vector3d horiz = new Vector3d(noseWorld).sub(new Vector3d(gWorldUp).mul(dot));
        // Nose parallel to up has no heading; 0 is returned and callers treat it as +Z.
        if (horiz.lengthSquared() < 1e-8) return 0;     // pointing straight up/down; no defined heading.
        return Math.atan2(horiz.x, horiz.z);
    }

    private static boolean isFinite(Vector3d v) {
        return Double.isFinite(v.x) && Double.isFinite(v.y) && Double.isFinite(v.z);
    }

    @Nullable
    private static Vector3d worldCenterOfMass(@Nullable Object subLevelAccess) {
        if (subLevelAccess == null) return null;
        Vector3d localCom = SableBridge.centerOfMassLocal(subLevelAccess);
        Vector3d worldCom = SableBridge.localToWorld(subLevelAccess, localCom);
        if (worldCom != null && isFinite(worldCom)) return worldCom;
        Vector3d anchor = SableBridge.originWorld(subLevelAccess);
        return (anchor != null && isFinite(anchor)) ? anchor : null;
    }

    private static Vec3 velocityAtCenterOfMass(ServerLevel level,
                                               @Nullable Object subLevelAccess,
                                               @Nullable Vector3d worldCom) {
        if (subLevelAccess != null && worldCom != null) {
            Vec3 v = SableBridge.velocityAt(level, subLevelAccess, toVec3(worldCom));
            if (v != null) return v;
        }
        return Vec3.ZERO;
    }

    private static String fmt(double v) {
        return String.format("%.3f", v);
    }

    private static double clamp(double v, double lo, double hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }

    private static double moveTowards(double current, double target, double maxStep) {
        // A negative step is treated as 0, so the value holds rather than moving away from the
        // target.
        double step = Math.max(0.0, maxStep);
        if (target > current + step) return current + step;
        if (target < current - step) return current - step;
        return target;
    }

    private void updateHoverLiftBias(FlightMode mode, double targetAltY, double currentAltY, double climbBps,
                                     double maxTiltDeg, double currentVerticalForceN, double gravityForceN) {
    }

    /** Sum of |projected column| along the axis, times a 6 RPM per-tick step. */
    private double axisAuthorityPerTick(BMatrix B, Wrench6 axis) {
        var m = B.matrix();
        double perRpm = 0.0;
        for (int c = 0; c < m.cols(); c++) perRpm += Math.abs(projectAxis(axis, m, c));
        return perRpm * 6.0;
    }

    private void updateLagFeedback(BMatrix B, int[] appliedRpm, @Nullable int[] commandedRpm,
                                   Vector3d gUpBody, Quaterniond worldToBody, BodyAxes axes,
                                   boolean posHoldActive) {
        lagFeedback.clear();
        // No lag feedback before the first command, or after the binding count changes.
        if (commandedRpm == null || commandedRpm.length != appliedRpm.length) return;
        putLagFeedback(PidChannel.ALTITUDE, B, new Wrench6(gUpBody.x, gUpBody.y, gUpBody.z, 0, 0, 0),
                appliedRpm, commandedRpm);
        putLagFeedback(PidChannel.PITCH, B, torqueAxis(axes.right()), appliedRpm, commandedRpm);
        putLagFeedback(PidChannel.ROLL, B, torqueAxis(axes.forward()), appliedRpm, commandedRpm);
        putLagFeedback(PidChannel.YAW, B, new Wrench6(0, 0, 0, gUpBody.x, gUpBody.y, gUpBody.z),
                appliedRpm, commandedRpm);
        // Horizontal lag is only tracked while position hold runs, matching which channels the
        // allocator gets.
        if (posHoldActive) {
            Vector3d wxBody = worldToBody.transform(new Vector3d(1, 0, 0));
            Vector3d wzBody = worldToBody.transform(new Vector3d(0, 0, 1));
            putLagFeedback(PidChannel.POS_X, B, new Wrench6(wxBody.x, wxBody.y, wxBody.z, 0, 0, 0),
                    appliedRpm, commandedRpm);
            putLagFeedback(PidChannel.POS_Z, B, new Wrench6(wzBody.x, wzBody.y, wzBody.z, 0, 0, 0),
                    appliedRpm, commandedRpm);
        }
    }

    private void putLagFeedback(PidChannel channel, BMatrix B, Wrench6 axis, int[] appliedRpm, int[] commandedRpm) {
        AxisSaturation s = lagAxisSaturation(B, axis, appliedRpm, commandedRpm);
        if (s.saturated()) lagFeedback.put(channel, s);
    }

    /**
     * Actuation-lag detector. Compares the projected wrench produced by the applied RPMs against
     * the commanded wrench. If the gap exceeds half a per-tick motor step, flag saturation in the
     * direction of the gap so the PID limits its integrator.
     */
    private AxisSaturation lagAxisSaturation(BMatrix B, Wrench6 axis, int[] appliedRpm, int[] commandedRpm) {
        var m = B.matrix();
        int n = Math.min(m.cols(), Math.min(appliedRpm.length, commandedRpm.length));
        double applied = 0.0;
        double commanded = 0.0;
        double stepAuthority = 0.0;
        for (int c = 0; c < n; c++) {
            // A refused binding (MIN_VALUE) counts as commanded == applied, so a governor owned
            // elsewhere never reports lag on any channel.
            int cmd = commandedRpm[c] == Integer.MIN_VALUE ? appliedRpm[c] : commandedRpm[c];
            double projected = projectAxis(axis, m, c);
            applied += projected * appliedRpm[c];
            commanded += projected * cmd;
            stepAuthority += Math.abs(projected) * 6.0;
        }
        double residual = commanded - applied;
        // Tolerance is half of one 6 RPM step summed over all columns. Example: three columns each
        // projecting 2 per RPM give stepAuthority 36 and tol 18. The 1e-3 floor keeps a
        // zero-authority axis from flagging on rounding noise.
        double tol = Math.max(1e-3, stepAuthority * 0.5);   // 0.5 motor-step threshold
        if (Math.abs(residual) <= tol) return AxisSaturation.NONE;
        // Positive residual means the commanded wrench exceeds what the applied RPMs produce, so
        // the PID is told it sits at its upper limit.
        var dir = residual > 0 ? AxisSaturation.Direction.POSITIVE_LIMIT : AxisSaturation.Direction.NEGATIVE_LIMIT;
        return new AxisSaturation(true, dir, commanded, applied);
    }

    private static double projectAxis(Wrench6 axis, Matrix6xN m, int c) {
        return axis.fx() * m.get(0, c)
                + axis.fy() * m.get(1, c)
                + axis.fz() * m.get(2, c)
                + axis.tx() * m.get(3, c)
                + axis.ty() * m.get(4, c)
                + axis.tz() * m.get(5, c);
    }

    private static double projectedWrenchFromRpm(BMatrix B, Wrench6 axis, int[] rpm) {
        var m = B.matrix();
        int n = Math.min(m.cols(), rpm.length);
        double sum = 0.0;
        for (int c = 0; c < n; c++) sum += projectAxis(axis, m, c) * rpm[c];
        return sum;
    }

    private static Vec3 toVec3(Vector3d v) {
        return new Vec3(v.x, v.y, v.z);
    }

    /**
     * Desired world velocity for the nav modes. GO_N/S/E/W return a fixed 2.0 cruise velocity.
     * NAV_TARGET reads the nav-table target and runs the ROTATE / CRUISE / BRAKE / ARRIVE
     * approach state machine; it also sets the altitude and heading setpoints.
     */
    @Nullable
    private Vector3d computeNavTargetVelocity(ServerLevel level, FlightMode mode,
                                              ModeProfile prof, Vec3 currentVelWorld, double comWorldY,
                                              Quaterniond bodyToWorld, @Nullable Vector3d com,
                                              @Nullable Vector3d origin) {
        final double cruise = 2.0;
        switch (mode) {
            case GO_N -> { return new Vector3d(0, 0, -cruise); }
            case GO_S -> { return new Vector3d(0, 0,  cruise); }
            case GO_E -> { return new Vector3d( cruise, 0, 0); }
            case GO_W -> { return new Vector3d(-cruise, 0, 0); }
            case NAV_TARGET -> {
                BlockPos navPos = fcc.sensors() != null
                        ? fcc.sensors().effectiveNavTablePos()
                        : fcc.getNavTablePos();
                if (navPos == null) return null;
                BlockEntity navBE = SableBridge.getBlockEntityOnContraption(level, navPos);
                if (navBE == null) return null;
                Vec3 tgt = SableBridge.navTableTarget(navBE);
                if (tgt == null) return null;
                Vector3d targetWorld = new Vector3d(tgt.x, tgt.y, tgt.z);
                // Reset approach state whenever the target moves more than 2 blocks.
                if (navLastTargetWorld != null
                        && navLastTargetWorld.distanceSquared(targetWorld) > 4.0) {
                    navPhase = NavPhase.ROTATE;
                    navPhaseSinceTick = level.getGameTime();
                }
                navLastTargetWorld = new Vector3d(targetWorld);
                // Current craft world position + horizontal distance.
                double xNow, zNow;
                if (com != null) {
                    Object sl = SableBridge.subLevelAccessOf(fcc);
                    Vector3d wc = SableBridge.localToWorld(sl, com);
                    if (wc == null && origin != null) {
                        wc = new Quaterniond(bodyToWorld).transform(new Vector3d(com)).add(origin);
                    }
                    if (wc == null) { xNow = fcc.getBlockPos().getX(); zNow = fcc.getBlockPos().getZ(); }
                    else { xNow = wc.x; zNow = wc.z; }
                } else if (origin != null) {
                    xNow = origin.x; zNow = origin.z;
                } else {
                    xNow = fcc.getBlockPos().getX(); zNow = fcc.getBlockPos().getZ();
                }
                double dx = targetWorld.x - xNow;
                double dz = targetWorld.z - zNow;
                double horizDist = Math.sqrt(dx * dx + dz * dz);
                double dirX = (horizDist > 1e-6) ? dx / horizDist : 0;
                double dirZ = (horizDist > 1e-6) ? dz / horizDist : 0;

                // Altitude lock to target Y.
                hoverSetAltY = targetWorld.y;

                // Heading target: point toward the target.
                double desiredYaw = (horizDist > 1e-6) ? Math.atan2(dirX, dirZ) : hoverSetYawRad;
                hoverSetYawRad = desiredYaw;

                // Horizontal speed for the braking decision.
                double horizSpeed = Math.sqrt(currentVelWorld.x * currentVelWorld.x
                        + currentVelWorld.z * currentVelWorld.z);
                // Assumed braking deceleration.
                double aMax = 0.5;
                // Stopping distance v²/(2a) with a = 0.5. Example: 2.0 speed gives 4 blocks; BRAKE
                // starts within 4.4.
                double brakeDist = horizSpeed * horizSpeed / (2 * aMax);

                // Current world yaw + angular error to desired heading.
                Vector3d navUp = SableBridge.gravityWorld(fcc);
                Vector3d navWorldUp = (navUp != null && navUp.length() > 1e-6)
                        ? new Vector3d(navUp).normalize().mul(-1.0)
                        : new Vector3d(0, 1, 0);
                double currentYaw = computeHeading(bodyToWorld, fcc.getNoseAxis(), navWorldUp);
                double yawErrDeg = Math.toDegrees(Math.abs(angleNorm(desiredYaw - currentYaw)));

                // Phase transitions.
                Vector3d desiredCruise = new Vector3d(dirX * cruise, 0, dirZ * cruise);
                switch (navPhase) {
                    case ROTATE -> {
                        if (yawErrDeg < 15.0) {
                            navPhase = NavPhase.CRUISE;
                            navPhaseSinceTick = level.getGameTime();
                        }
                        // ROTATE asks for zero velocity until heading error is below 15°.
                        return new Vector3d(0, 0, 0);
                    }
                    case CRUISE -> {
                        if (horizDist <= brakeDist * 1.1) {
                            navPhase = NavPhase.BRAKE;
                            navPhaseSinceTick = level.getGameTime();
                        }
                        return desiredCruise;
                    }
                    case BRAKE -> {
                        // Arrival needs both under 1.5 blocks and under 0.2 speed; stopped beyond
                        // 6 blocks resumes the approach; between those it keeps braking.
                        if (horizDist < 1.5 && horizSpeed < 0.2) {
                            navPhase = NavPhase.ARRIVE;
                            navPhaseSinceTick = level.getGameTime();
                        } else if (horizSpeed < 0.2 && horizDist > 6.0) {
                            // Stopped but target still far: resume the approach.
                            navPhase = (yawErrDeg < 15.0) ? NavPhase.CRUISE : NavPhase.ROTATE;
                            navPhaseSinceTick = level.getGameTime();
                        }
                        return new Vector3d(0, 0, 0);
                    }
                    case ARRIVE -> {
                        // Back to ROTATE for the next approach; switch to STANDBY after this tick.
                        navPhase = NavPhase.ROTATE;
                        // ARRIVE lasts one call: it returns to ROTATE and queues STANDBY for the
                        // end of the tick.
                        pendingArriveSwitchToHover = true;
                        return new Vector3d(0, 0, 0);
                    }
                }
                return new Vector3d(0, 0, 0);
            }
            default -> { return null; }
        }
    }

    /**
     * Normalize angle to (-π, π].
     */
    private static double angleNorm(double a) {
        while (a > Math.PI) a -= 2 * Math.PI;
        while (a <= -Math.PI) a += 2 * Math.PI;
        return a;
    }

    /** Force a complete reset. */
    public void reset() {
        if (stack != null) stack.resetAll();
        // Clears gain estimates held by the builder, shared beyond this loop.
        BMatrixBuilder.clearAllGainEstimates();
        lastFeedback.clear();
        lagFeedback.clear();
        cachedOuterAltCorrectionN = 0;
        cachedOuterPosXForceN = cachedOuterPosZForceN = 0;
        cachedOuterYawTorqueNm = 0;
        cachedBurnerTrim = 0;
        hoverLiftBiasN = 0;
        shapedPitchTorqueNm = 0;
        shapedRollTorqueNm = 0;
        lastIntRpm = null;
        lastMode = FlightMode.OFF;
        // Fingerprint 0 and NaN mass make the next tick reseed. lastMode OFF means an active mode
        // runs onModeChanged again.
        lastBFingerprint = 0L;
        lastSeedMass = Double.NaN;
        overrideTicks = null;
        offlineTicks = null;
        overrideAlreadyTripped = false;
        softCutoffActive = false;
        currentTickMode = null;
    }

    public double burnerTrim() { return cachedBurnerTrim; }

    /**
     * Returns the live map, not a copy; it is cleared and refilled each allocated tick.
     */
    @Nullable public Map<PidChannel, AxisSaturation> lastFeedback() { return lastFeedback; }

    @Nullable public PidStack pidStack() { return stack; }
}
