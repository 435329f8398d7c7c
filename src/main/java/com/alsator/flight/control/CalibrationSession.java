package com.alsator.flight.control;

import com.alsator.CreateStats;
import com.alsator.flight.FccBinding;
import com.alsator.flight.blockentity.FlightControlComputerBE;
import com.alsator.flight.blockentity.RpmGovernorBE;
import com.alsator.flight.bridge.SableBridge;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * CalibrationSession — automated motor test run.
 *
 * <p>Ramps one prop at a time through a set of commanded-RPM steps, waits
 * for the RPM governor to converge, records telemetry samples at each
 * step, and builds a best-effort {@code CalibResult} per prop once all
 * steps have completed.
 *
 * <p>Designed to be ticked externally (one {@link #tick} call per
 * server tick) so it never blocks.</p>
 */
public final class CalibrationSession {

    // ── State machine ─────────────────────────────────────────────────────
    public enum State { IDLE, RAMPING, DONE, ABORTED }

    // ── Data records ──────────────────────────────────────────────────────
    public record Sample(
            int     propIdx,
            int     commandedRpm,
            @Nullable Integer actualRpm,
            @Nullable Integer governorRpm,
            double  thrustSigned,
            @Nullable Vector3d thrustDirBody,
            @Nullable Vector3d angVelBody,
            @Nullable Vector3d linVelWorld
    ) {}

    /**
     * kRelStddev is 1.0 and kMean 0.0 when no usable sample existed for the prop, with anomaly
     * set.
     */
    public record CalibResult(
            int    propIdx,
            double kMean,
            double kRelStddev,
            double yawFactor,
            boolean anomaly,
            String  summary
    ) {}

    // ── Constants ─────────────────────────────────────────────────────────
    // Signed RPM steps from -256 to +256 in increments of 32.
    private static final int[] RAMP_STEPS = buildRampSteps();

    /**
     * With step 32 and max 256 this yields 17 values, -256, -224, ..., 0, ..., 224, 256, including
     * both ends and zero.
     */
    private static int[] buildRampSteps() {
        int step = 32;
        int max  = 256;
        // Exact only because max is a multiple of step; otherwise the loop would write fewer
        // entries than n.
        int n    = 2 * max / step + 1;
        int[] s  = new int[n];
        int idx  = 0;
        for (int v = -max; v <= max; v += step) {
            s[idx++] = v;
        }
        return s;
    }

    /** Ticks to wait after commanding a new RPM before checking convergence. */
    private static final int SETTLE_TICKS = 8;

    /** Stop waiting for convergence after this many ticks and force-sample
     *  even if the governor has not reached the commanded RPM yet. Prevents a
     *  stuck prop from blocking calibration indefinitely. */
    private static final int CONVERGENCE_TIMEOUT_TICKS = 40;

    // ── Fields ────────────────────────────────────────────────────────────
    private State        state           = State.IDLE;
    /**
     * Doubles as the finished-prop count, so reaching bindings.size() means the session is
     * complete.
     */
    private int          propIdx         = 0;    // prop/binding being calibrated
    private int          rampStepIdx     = 0;    // index into RAMP_STEPS
    private int          settleTicksRemaining = 0;
    private int          convergenceTicks     = 0; // ticks spent waiting for convergence on this step
    private @Nullable String abortReason = null;
    /**
     * Set on each finished prop and on terminal state changes; cleared only by popBroadcastFlag or
     * start.
     */
    private boolean      broadcastFlag   = false;

    /** All samples collected this session. */
    private final List<Sample>      samples = new ArrayList<>();

    /** Per-prop result, built after each prop finishes ramping. */
    private final List<CalibResult> results = new ArrayList<>();

    /** The FCC being calibrated — set at start(). */
    private @Nullable FlightControlComputerBE sessionFcc = null;

    // ── Read accessors ────────────────────────────────────────────────────
    public State             state()    { return state; }
    /**
     * False once DONE or ABORTED, so callers stop driving the session without checking state
     * separately.
     */
    public boolean           isActive() { return state == State.RAMPING; }
    /**
     * Returns the live lists, which start clears and tick appends to.
     */
    public List<Sample>      samples()  { return samples;   }
    public List<CalibResult> results()  { return results;   }
    public @Nullable String  abortReason() { return abortReason; }

    /** Index of the prop currently being calibrated. */
    public int currentPropIndex() { return propIdx; }

    /**
     * Counts completed steps over all props, e.g. 3 bindings with prop 1 at step 5 gives (17 + 5)
     * * 100 / 51 = 43.
     */
    public int progressPercent(int totalBindings) {
        if (totalBindings <= 0) return 0;
        if (state == State.DONE)         return 100;
        if (state != State.RAMPING)      return 0;
        int perProp = RAMP_STEPS.length;
        int done    = propIdx * perProp + rampStepIdx;
        int total   = totalBindings * perProp;
        // The long multiply keeps 100 * done from overflowing int before the division.
        return Math.max(0, Math.min(100, (int)(100L * done / total)));
    }

    /** Returns {@code true} once and clears it — for block-entity update flags. */
    public boolean popBroadcastFlag() {
        boolean v = broadcastFlag;
        broadcastFlag = false;
        return v;
    }

    // ── Session API ───────────────────────────────────────────────────────

    /**
     * Starts a new calibration session.
     *
     * @param totalBindings number of enabled prop/governor bindings
     * @param fcc           the flight computer (for velocity and orientation access)
     */
    public void start(int totalBindings,
                      FlightControlComputerBE fcc) {
        // An empty binding list ends the session at once, and the flag lets the UI show the
        // reason.
        if (totalBindings <= 0) {
            this.state = State.ABORTED;
            this.abortReason = "No bindings to calibrate.";
            this.broadcastFlag = true;
            return;
        }
        this.state               = State.RAMPING;
        this.propIdx             = 0;
        this.rampStepIdx         = 0;
        // Settling starts before the first sample, so step 0 is held for SETTLE_TICKS ticks first.
        this.settleTicksRemaining = SETTLE_TICKS;
        this.convergenceTicks    = 0;
        this.samples.clear();
        this.results.clear();
        this.abortReason         = null;
        this.broadcastFlag       = false;
        // Kept only for velocity and orientation reads and result storage; it is cleared on DONE
        // and abort.
        this.sessionFcc          = fcc;
    }

    /** Immediately stops the session. */
    public void abort(String reason) {
        // A finished or idle session keeps its state, so a late abort cannot overwrite DONE
        // results.
        if (state == State.RAMPING) {
            this.state         = State.ABORTED;
            this.abortReason   = reason;
            this.sessionFcc    = null;
            this.broadcastFlag = true;
        }
    }

    // ── Main tick ─────────────────────────────────────────────────────────

    /**
     * Called once per server tick. Returns the RPM array that each binding
     * should be commanded to, or {@code null} when the session is idle /
     * done / aborted. On the tick the last prop finishes an all-zero
     * array is returned.
     *
     * <p>After each step change the current command is held for
     * {@link #SETTLE_TICKS} ticks. Then the session waits until
     * {@link #isConverged} reports that the prop's governor is within
     * {@link #CONVERGENCE_TOLERANCE_RPM} of the commanded value, and
     * records a sample.
     *
     * <p><b>Timeout fallback.</b> If convergence never reaches
     * tolerance within {@link #CONVERGENCE_TIMEOUT_TICKS} ticks,
     * we log a warning and force-sample anyway — otherwise a
     * stuck/offline prop would block calibration forever.
     *
     * @param level    the level (used to look up the bound block entities)
     * @param bindings enabled bindings
     */
    public int @Nullable [] tick(ServerLevel level,
                                 List<FccBinding> bindings) {
        // IDLE, DONE and ABORTED all return null, so the caller must treat null as "not
        // commanding".
        if (state != State.RAMPING) return null;

        int n = bindings.size();

        // All props already done
        if (propIdx >= n) {
            state              = State.DONE;
            sessionFcc         = null;
            broadcastFlag      = true;
            return null;
        }

        // Settling after a step transition. Hold the current command
        // while the counter ticks down; when it reaches 0, check convergence.
        if (settleTicksRemaining > 0) {
            settleTicksRemaining--;
            // Every other binding gets 0 RPM so only one prop produces thrust during its test.
            int[] cmd = new int[n];
            cmd[propIdx] = RAMP_STEPS[rampStepIdx];
            return cmd;
        }

        // Wait for convergence: the governor has to actually drive the
        // rotor to the commanded RPM. Force-sample on timeout so a
        // non-responding prop can't block the session forever — log
        // a warning because that means the player probably has to
        // intervene.
        boolean converged = isConverged(level, bindings);
        // convergenceTicks counts only ticks after settling, so a step can take up to 8 + 40 ticks
        // before its forced sample.
        boolean timedOut  = convergenceTicks >= CONVERGENCE_TIMEOUT_TICKS;
        if (!converged && !timedOut) {
            convergenceTicks++;
            if (CreateStats.LOGGER.isDebugEnabled()) {
                CreateStats.LOGGER.debug(
                        "[CAL] Prop {} step {} rpm={} waiting convergence tick {}",
                        propIdx, rampStepIdx, RAMP_STEPS[rampStepIdx], convergenceTicks);
            }
            int[] cmd = new int[n];
            cmd[propIdx] = RAMP_STEPS[rampStepIdx];
            return cmd;
        }
        // A timed-out step is still sampled, so its governor reading may differ from the commanded
        // RPM.
        if (timedOut && !converged) {
            CreateStats.LOGGER.warn(
                    "[CAL] Prop {} step {} rpm={} convergence timeout after {} ticks, force-sampling",
                    propIdx, rampStepIdx, RAMP_STEPS[rampStepIdx], convergenceTicks);
        }

        // Sample now (settle window has elapsed and the governor is
        // converged or timed out)
        recordSample(level, bindings);

        // Advance to next ramp step
        rampStepIdx++;
        // The counter is per step; leaving it would make later steps time out early.
        convergenceTicks = 0;   // reset for the next step

        if (rampStepIdx >= RAMP_STEPS.length) {
            // This prop is done; compute its result and move to next prop
            finalizeResult();
            // rampStepIdx must reset before propIdx advances, because later reads index RAMP_STEPS
            // with it.
            rampStepIdx = 0;
            propIdx++;
            broadcastFlag = true; // force UI refresh after each prop

            if (propIdx >= n) {
                // All props done
                state      = State.DONE;
                sessionFcc = null;
                // The all-zero array stops the last prop, where returning null would give the
                // caller no explicit stop command.
                return zeros(n);
            }
        }

        // Arm settle for the next step transition.
        settleTicksRemaining = SETTLE_TICKS;

        // Command the current step
        int[] cmd = new int[n];
        // This may be a different prop than the one just sampled, so the new prop starts at -256.
        cmd[propIdx] = RAMP_STEPS[rampStepIdx];
        return cmd;
    }

    // ── Internals ─────────────────────────────────────────────────────────

    /** Max |applied - commanded| RPM difference that counts as converged. */
    private static final int    CONVERGENCE_TOLERANCE_RPM = 5;

    /**
     * Checks that the governor's applied RPM is within
     * {@link #CONVERGENCE_TOLERANCE_RPM} of the current step. We read
     * {@code appliedRpm} rather than {@code commandedRpm}, which matches
     * the calibration target as soon as it is written.
     *
     * <p>Returns {@code false} when the governor block entity is not an
     * {@link RpmGovernorBE}.
     */
    private boolean isConverged(ServerLevel level,
                                List<FccBinding> bindings) {
        // Reading the governor position would throw if propIdx ran past the list.
        if (propIdx >= bindings.size()) return false;
        BlockPos govPos = bindings.get(propIdx).governor();
        BlockEntity govBe =
                SableBridge.getBlockEntityOnContraption(level, govPos);
        if (govBe instanceof RpmGovernorBE rg) {
            int commanded = RAMP_STEPS[rampStepIdx];
            // A non-converged result logs a warning on every waiting tick, up to 40 per step.
            int applied   = rg.getAppliedRpm();
            int diff      = Math.abs(applied - commanded);
            boolean converged = diff <= CONVERGENCE_TOLERANCE_RPM;
            if (!converged) {
                CreateStats.LOGGER.warn(
                        "[CAL:isConverged] NOT converged: applied={} commanded={} commandedField={} tol={}",
                        applied, commanded, rg.getCommandedRpm(), CONVERGENCE_TOLERANCE_RPM);
            }
            return converged;
        } else {
            CreateStats.LOGGER.warn(
                    "[CAL:isConverged] govBe={} at {} (level={}), expected RpmGovernorBE",
                    govBe == null ? "null" : govBe.getClass().getSimpleName(),
                    govPos, level.getClass().getSimpleName());
        }
        return false;
    }

    private void recordSample(ServerLevel level,
                              List<FccBinding> bindings) {
        // Any exception from the bridge lookups drops this sample only; ramping then advances as
        // normal.
        try {
            FccBinding b = bindings.get(propIdx);

            BlockEntity be =
                SableBridge.getBlockEntityOnContraption(level, b.prop());
            SableBridge.PropData pd =
                be != null ? SableBridge.readProp(be) : null;

            Integer actualRpm = null;
            // Near-zero prop RPM is stored as null rather than 0.
            if (pd != null && Math.abs(pd.rpm()) > 0.5) {
                actualRpm = (int) Math.round(pd.rpm());
            }

            Integer governorRpm = null;
            BlockEntity govBe = SableBridge.getBlockEntityOnContraption(level, b.governor());
            // A governor RPM of exactly 0 is stored as null, so the zero step never yields a k
            // estimate.
            if (govBe instanceof RpmGovernorBE rg && Math.abs(rg.getAppliedRpm()) > 0) {
                governorRpm = rg.getAppliedRpm();
            }

            Vector3d angVelBody = null;
            Vector3d linVelWorld = null;
            if (sessionFcc != null) {
                Object sla = SableBridge.subLevelAccessOf(sessionFcc);
                Vector3d angWorld = SableBridge.angularVelocityWorld(sessionFcc);
                if (angWorld != null && sla != null) {
                    Quaterniond bodyOri = SableBridge.bodyOrientation(sla);
                    if (bodyOri != null) {
                        // The conjugate of the body orientation maps world vectors into the body
                        // frame; a new quaternion keeps bodyOri unmodified.
                        Quaterniond worldToBody = bodyOri.conjugate(new Quaterniond());
                        // The copy keeps angWorld unchanged by the in-place transform.
                        angVelBody = worldToBody.transform(new Vector3d(angWorld));
                    }
                }
                linVelWorld = SableBridge.linearVelocityWorld(sessionFcc);
            }

            if (CreateStats.LOGGER.isDebugEnabled()) {
                CreateStats.LOGGER.debug(
                        "[CAL] Sample prop={} cmdRpm={} govRpm={} propRpm={} thrust={}",
                        propIdx, RAMP_STEPS[rampStepIdx], governorRpm, actualRpm, pd != null ? pd.thrustSigned() : 0.0);
            }

            samples.add(new Sample(
                    propIdx,
                    RAMP_STEPS[rampStepIdx],
                    actualRpm, governorRpm,
                    pd != null ? pd.thrustSigned() : 0.0,
                    pd != null ? pd.thrustDirLocal() : null,
                    angVelBody,
                    linVelWorld));
        } catch (Exception e) {
            // Silent drop — a missing sample only leaves fewer points for
            // the result; we don't want to abort the session over it.
        }
    }

    private void finalizeResult() {
        // Build k estimates from samples for this prop
        List<Double> kValues = new ArrayList<>();

        for (Sample s : samples) {
            if (s.propIdx() != propIdx) continue;
            // Governor RPM at or below 5 in magnitude is skipped, which keeps the division away
            // from zero and rejects readings near the ramp's zero point.
            if (s.governorRpm() == null || Math.abs(s.governorRpm()) <= 5 || s.thrustSigned() == 0) continue;
            // k estimate: thrust / governorRpm
            double kEst = s.thrustSigned() / (double) s.governorRpm();
            kValues.add(kEst);
        }

        if (kValues.isEmpty()) {
            var r = new CalibResult(propIdx, 0.0, 1.0, 0.0, true,
                    "⚠ Prop " + (propIdx + 1) + ": No thrust detected (offline or zero sail)");
            results.add(r);
            if (sessionFcc != null) {
                sessionFcc.storeCalibrationResult(propIdx, r);
            }
            return;
        }

        // This list is never empty here, so orElse is never used.
        double kMean = kValues.stream().mapToDouble(d -> d).average().orElse(0.0);
        // Population variance, dividing by the sample count rather than count - 1.
        double variance = kValues.stream()
                .mapToDouble(d -> (d - kMean) * (d - kMean))
                .average().orElse(0.0);
        double kStd = Math.sqrt(variance);
        // With a mean near zero the ratio is meaningless, so it is forced to 1.0, which also marks
        // an anomaly.
        double relStd = Math.abs(kMean) > 1e-9 ? kStd / Math.abs(kMean) : 1.0;
        boolean anomaly = relStd > 0.20; // >20 % relative spread

        // yawFactor: sign of the correlation between the body angular
        // rate along the prop axis and the governor RPM for this prop.
        double yawFactor = inferYawFactor();

        String pctStr = String.format("%.0f%%", relStd * 100);
        String kStr   = String.format("%.4f", kMean);
        String yawStr = yawFactor == 0.0 ? " spin=?" :
                        yawFactor > 0    ? " spin=+" : " spin=-";
        String summary = (anomaly ? "⚠ " : "") +
                         "Prop " + (propIdx + 1) +
                         ": k=" + kStr + " ±" + pctStr + yawStr;

        var r = new CalibResult(propIdx, kMean, relStd, yawFactor, anomaly, summary);
        results.add(r);
        if (sessionFcc != null) {
            sessionFcc.storeCalibrationResult(propIdx, r);
        }
    }

    /**
     * Infers the yaw coupling sign for this prop by correlating the
     * body angular rate along the prop's thrust axis with the governor
     * RPM. Returns +1 or -1 from the sign of that correlation, 0 when
     * there are too few samples or the signal is too weak.
     *
     * <p>Uses the BODY-frame angular velocity so the result does not
     * depend on the vessel's current attitude. The thrust direction is
     * already body-frame.</p>
     */
    private double inferYawFactor() {
        double signedCov = 0.0;
        double absAxisRate = 0.0;
        int    count     = 0;
        for (Sample s : samples) {
            if (s.propIdx() != propIdx) continue;
            // The same |rpm| > 5 filter as for k, so both estimates use the same sample set.
            if (s.governorRpm() == null || Math.abs(s.governorRpm()) <= 5) continue;
            Vector3d dir   = s.thrustDirBody();
            Vector3d omega = s.angVelBody();
            if (dir == null || omega == null) continue;
            if (!finite(dir) || !finite(omega)) continue;
            // Thrust axis (already body-frame)
            Vector3d n = new Vector3d(dir);
            double len = n.length();
            // A zero-length thrust direction cannot be normalized and is skipped.
            if (!Double.isFinite(len) || len < 1e-9) continue;
            n.div(len);
            // ω-component along the prop axis, multiplied by the
            // governor RPM so its sign tracks the rotor direction.
            double axisRate = omega.dot(n);
            if (!Double.isFinite(axisRate)) continue;
            // Multiplying by signed governor RPM makes reverse-spin samples with reversed body
            // rate add with the same sign.
            signedCov += axisRate * s.governorRpm();
            absAxisRate += Math.abs(axisRate);
            count++;
        }
        // Fewer than 4 usable points, or a near-zero body rate or sum, returns 0, shown as
        // "spin=?".
        if (count < 4 || absAxisRate < 1e-4 || Math.abs(signedCov) < 1e-6) return 0.0;
        return Math.signum(signedCov);
    }

    private static boolean finite(Vector3d v) {
        return Double.isFinite(v.x) && Double.isFinite(v.y) && Double.isFinite(v.z);
    }

    private static int[] zeros(int n) { return new int[n]; }
}
