/*
 * Turns a controller's prop bindings into a BMatrix. For each binding it reads the prop block
 * entity through SableBridge, normalizes the thrust direction, resolves a signed gain k, and
 * writes the column [f; r × f + reaction torque] plus the prop's vertical authority. Gains come
 * from adaptiveGain, which keeps a process-wide per-prop estimate in GAIN_ESTIMATES that persists
 * between builds until evicted or cleared. A prop that cannot be read gives a zeroed column and an
 * invalid diagnostic, not a failed build; the build fails only when the contraption, the centre of
 * mass or every prop is missing.
 */
package com.alsator.flight.control;

import com.alsator.CreateStats;
import com.alsator.flight.FccBinding;
import com.alsator.flight.blockentity.RpmGovernorBE;
import com.alsator.flight.bridge.SableBridge;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * Builds the effective matrix {@code B_eff ∈ ℝ^{6×N}} from a list of {@link FccBinding}s.
 *
 * <p><b>Per-prop gain.</b> {@code k} is resolved per prop:</p>
 * <ol>
 *   <li><b>Calibrated gain.</b> If the binding carries a valid, finite, non-zero
 *       {@code calibratedK}, it is clamped to ±{@link #K_HARD_CAP} and seeds the gain estimate.</li>
 *   <li><b>Adaptive estimate.</b> If {@code |governorAppliedRpm| ≥ RPM_DYNAMIC_THRESHOLD}, the
 *       ratio {@code thrustSigned / appliedRpm} is blended into the estimate (EWMA). The sign of an
 *       existing estimate is only updated when {@code |appliedRpm| ≥ RPM_SIGN_UPDATE_THRESHOLD}.</li>
 *   <li><b>Static fallback.</b> Otherwise {@code k = sailPower · STATIC_K_PER_SAIL}, reported as
 *       {@code usedStaticFallback = true} in the {@link BMatrix.Diagnostic}.</li>
 * </ol>
 * <p>The final {@code k} is clamped to {@code [-K_HARD_CAP, +K_HARD_CAP]}.</p>
 *
 * <p><b>Columns.</b> From the prop's block-center position {@code p}:</p>
 * <pre>
 *   f       = thrustDir · k
 *   t       = (p - CoM) × f + thrustDir · t_react
 *   col = [f ; t]
 * </pre>
 *
 * <p><b>Fingerprint.</b> Deterministic 64-bit hash over the sorted bindings (prop and governor
 * positions, calibrated gain, yaw factor) and the prop block entity's class, sail power and gyro
 * flag.</p>
 */
public final class BMatrixBuilder {

    /** Minimum |applied RPM| for the measured thrust/RPM ratio to update the gain estimate. */
    public static final double RPM_DYNAMIC_THRESHOLD = 2.0;
    /** Minimum |applied RPM| for the sign of an existing gain estimate to be updated. */
    public static final double RPM_SIGN_UPDATE_THRESHOLD = 24.0;

    /** Hard cap on any per-prop {@code |k|}. */
    public static final double K_HARD_CAP = 10_000.0;

    /** Static gain per unit of sail power, used when no estimate is available. */
    public static final double STATIC_K_PER_SAIL = 0.25;

    /** Magnitude and sign of a prop's estimated gain. */
    private record GainEstimate(double magnitude, double sign) {}

    /** Returned by {@code adaptiveGain}. */
    private record GainResult(double k, boolean staticFallback, boolean usedCalibration) {}
    /**
     * Weight of a new measurement in the EWMA: each blend keeps 92% of the old magnitude and takes
     * 8% of the new ratio.
     */
    private static final double GAIN_EWMA_ALPHA = 0.08;
    /** Per-prop gain estimates, keyed by prop position. */
    private static final Map<Long, GainEstimate> GAIN_ESTIMATES = new HashMap<>();
    public static synchronized void evictGainEstimate(long key) { GAIN_ESTIMATES.remove(key); }
    public static synchronized void clearAllGainEstimates() { GAIN_ESTIMATES.clear(); }

    /** When set, a gyro's tilt quaternion is applied to its thrust direction. */
    public static volatile boolean FORCE_APPLY_GYRO_TILT = false;

    /** Enables the throttled diagnostic log line. */
    public static volatile boolean DIAG_LOG = true;

    /** Time of the last diagnostic log line; limits logging to once per second. */
    private static long lastDiagTickMs = 0L;

    private BMatrixBuilder() {}

    /**
     * Builds {@link BMatrix} for the given controller block entity and binding list. Columns follow
     * the order of {@code bindings}; a sorted copy is used for the fingerprint only.
     */
    public static BMatrix build(Level level, BlockEntity controllerBe, List<FccBinding> bindings) {
        if (bindings == null || bindings.isEmpty()) {
            return BMatrix.unable("noBindings");
        }
        Object access = SableBridge.subLevelAccessOf(controllerBe);
        if (access == null) {
            return BMatrix.unable("notOnContraption");
        }
        Vector3d localCom = SableBridge.centerOfMassLocal(access);
        if (localCom == null) {
            return BMatrix.unable("noCenterOfMass");
        }

        // Authority is measured against the body-frame up direction from gravity; without gravity
        // or orientation, body +Y is used and the fallback is recorded for telemetry.
        Vector3d bodyUpWorld = computeBodyUpFromGravity(controllerBe, SableBridge.bodyOrientation(access));
        boolean gravityFallbackUsed = (bodyUpWorld == null);
        if (bodyUpWorld == null) bodyUpWorld = new Vector3d(0.0, 1.0, 0.0);

        int n = bindings.size();
        Matrix6xN.Builder bb = new Matrix6xN.Builder(n);
        double[] va = new double[n];
        List<BMatrix.Diagnostic> diagnostics = new ArrayList<>(n);
        int validProps = 0;

        // The copy leaves column order tied to the caller's list while giving the fingerprint an
        // order-independent input, so the same bindings in any order hash alike.
        List<FccBinding> sorted = new ArrayList<>(bindings);
        sorted.sort(Comparator.comparingLong((FccBinding b) -> b.prop().asLong())
                .thenComparingLong(b -> b.governor().asLong()));

        // Read once so every column of this build sees the same setting even if the volatile flag
        // changes during the loop.
        boolean applyGyroTilt = FORCE_APPLY_GYRO_TILT;

        for (int i = 0; i < n; i++) {
            FccBinding binding = bindings.get(i);
            BlockPos propPos = binding.prop();

            // Each failure path below zeroes column i instead of dropping it, so column indices
            // stay aligned with the binding indices and with the diagnostics list.
            BlockEntity propBe = SableBridge.getBlockEntityOnContraption(level, propPos);
            if (propBe == null) {
                bb.zeroColumn(i);
                va[i] = 0.0;
                diagnostics.add(new BMatrix.Diagnostic(i, false, "noPropBE", 0.0, false, false, 0.0, 0.0));
                continue;
            }
            SableBridge.PropData data = SableBridge.readProp(propBe);
            if (data == null) {
                bb.zeroColumn(i);
                va[i] = 0.0;
                diagnostics.add(new BMatrix.Diagnostic(i, false, "noPropData", 0.0, false, false, 0.0, 0.0));
                continue;
            }
            Vector3d thrustDir = data.thrustDirLocal();
            if (thrustDir == null || !isFinite(thrustDir)) {
                bb.zeroColumn(i);
                va[i] = 0.0;
                diagnostics.add(new BMatrix.Diagnostic(i, false, "badThrustDir", 0.0, false, false, 0.0, 0.0));
                continue;
            }
            Vector3d appliedThrustDir = new Vector3d(thrustDir);
            // The tilt is applied in float precision because the quaternion transforms a Vector3f;
            // the result is renormalized below.
            if (applyGyroTilt && data.isGyro() && data.tiltQuat() != null) {
                Vector3f tmp = new Vector3f(
                        (float) appliedThrustDir.x,
                        (float) appliedThrustDir.y,
                        (float) appliedThrustDir.z);
                data.tiltQuat().transform(tmp);
                appliedThrustDir.set(tmp.x(), tmp.y(), tmp.z());
            }

            double len = appliedThrustDir.length();
            // Normalizing leaves k as the only source of magnitude; a direction shorter than 1e-9,
            // or one turned non-finite by the tilt, cannot be normalized and invalidates the
            // column.
            if (!Double.isFinite(len) || len < 1.0E-9) {
                bb.zeroColumn(i);
                va[i] = 0.0;
                diagnostics.add(new BMatrix.Diagnostic(i, false, "zeroDir", 0.0, false, false, 0.0, 0.0));
                continue;
            }
            appliedThrustDir.div(len);

            GainResult gr = adaptiveGain(level, propPos, binding, data);
            double k = gr.k();
            boolean usedStaticFallback = gr.staticFallback();
            // adaptiveGain already clamps, but this recheck guarantees a finite k with |k| ≤
            // K_HARD_CAP before it scales the column.
            if (!Double.isFinite(k)) k = 0.0;
            if (k > K_HARD_CAP) k = K_HARD_CAP;
            if (k < -K_HARD_CAP) k = -K_HARD_CAP;

            // The force acts at the block centre: a prop at (3, 5, -2) acts at (3.5, 5.5, -1.5),
            // and r is that point minus localCom.
            Vector3d thrustWorld = new Vector3d(
                    propPos.getX() + 0.5,
                    propPos.getY() + 0.5,
                    propPos.getZ() + 0.5);
            Vector3d r = new Vector3d(thrustWorld).sub(localCom);

            Vector3d f = new Vector3d(appliedThrustDir).mul(k);
            // Moment of the thrust force about the centre of mass; a prop whose thrust line passes
            // through the CoM adds no torque here.
            Vector3d t = new Vector3d(r).cross(f);

            // Reaction torque along the thrust axis, scaled by the binding's yaw factor.
            double yawFactor = finiteOrZero(binding.yawFactor());
            // Magnitude scales with |k| while the sign comes only from yawFactor: yawFactor 1 and
            // k = -2 give 1·2·0.06 = 0.12 along the thrust axis.
            double reactionTorquePerRpm = yawFactor * Math.abs(k) * 0.06;
            if (Double.isFinite(reactionTorquePerRpm) && reactionTorquePerRpm != 0.0) {
                Vector3d tReact = new Vector3d(appliedThrustDir).mul(reactionTorquePerRpm);
                t.add(tReact);
            } else {
                reactionTorquePerRpm = 0.0;
            }
            // The finished column is checked again; a non-finite f or t leaves a zero column but
            // still records k and the yaw terms for telemetry.
            if (!isFinite(f) || !isFinite(t)) {
                bb.zeroColumn(i);
                va[i] = 0.0;
                diagnostics.add(new BMatrix.Diagnostic(i, false, "nonFiniteColumn", k, usedStaticFallback, gr.usedCalibration(), yawFactor, reactionTorquePerRpm));
                continue;
            }

            bb.setColumn(i, f.x, f.y, f.z, t.x, t.y, t.z);
            // Vertical authority is the force component along body-up: thrustDir (0, 1, 0) with k
            // = 2 and body-up (0, 1, 0) gives va = 2, while a sideways prop gives 0.
            double dot = f.dot(bodyUpWorld);
            va[i] = Double.isFinite(dot) ? dot : 0.0;
            diagnostics.add(new BMatrix.Diagnostic(i, true, null, k, usedStaticFallback, gr.usedCalibration(), yawFactor, reactionTorquePerRpm));
            validProps++;
        }

        // ---- fingerprint -------------------------------
        long fp = 0xcbf29ce484222325L; // FNV-1a 64-bit basis
        // Each mix call folds one whole 64-bit value with the FNV-1a xor-then-multiply step;
        // calibratedK is hashed at 1e-4 resolution and yawFactor at 1e-3, so smaller changes leave
        // the fingerprint unchanged.
        for (FccBinding b : sorted) {
            fp = mix(fp, 0x100000001b3L, b.prop().asLong());
            fp = mix(fp, 0x100000001b3L, b.governor().asLong());
            fp = mix(fp, 0x100000001b3L, b.calibratedGainValid() ? quantize(b.calibratedK(), 1e4) : 0);
            fp = mix(fp, 0x100000001b3L, quantize(b.yawFactor(), 1e3));
            // The block entity is looked up again so the hash also covers the prop's class, its
            // sail power in hundredths (1.234 gives 123) and its gyro flag; a missing entity
            // contributes zeros.
            BlockEntity b2 = SableBridge.getBlockEntityOnContraption(level, b.prop());
            int classHash = 0;
            int powerBin = 0;
            int gyroBit = 0;
            if (b2 != null) {
                classHash = b2.getClass().getName().hashCode();
                SableBridge.PropData pd = SableBridge.readProp(b2);
                if (pd != null) {
                    powerBin = Math.round(Math.max(0.0f, pd.sailPower()) * 100.0f);
                    gyroBit = pd.isGyro() ? 1 : 0;
                }
            }
            fp = mix(fp, 0x100000001b3L, powerBin);
            fp = mix(fp, 0x100000001b3L, classHash);
            fp = mix(fp, 0x100000001b3L, gyroBit);
        }

        // Checked after the fingerprint loop, so an all-invalid build still runs that loop but
        // returns only the unable marker, without the fingerprint.
        if (validProps == 0) {
            return BMatrix.unable("noValidProps");
        }

        if (DIAG_LOG) {
            long now = System.currentTimeMillis();
            if (now - lastDiagTickMs >= 1_000L) {
                lastDiagTickMs = now;
                double sumVa = 0.0;
                StringBuilder sb = new StringBuilder();
                // Every column is listed, including invalid ones, whose k and va are 0 except that
                // a nonFiniteColumn failure still shows its k.
                for (int i = 0; i < n; i++) {
                    BMatrix.Diagnostic d = diagnostics.get(i);
                    sumVa += va[i];
                    sb.append(String.format("[%d k=%.4f va=%.2f cal=%s static=%s] ",
                            i, d.effectiveK(), va[i], d.usedCalibration(), d.usedStaticFallback()));
                }
                CreateStats.LOGGER.info(
                        "[FCC diag] gravityFallback={} sumVerticalAuth={} props={} {}",
                        gravityFallbackUsed, sumVa, n, sb);
            }
        }

        Matrix6xN m = bb.build();
        // Row norms are taken from the built matrix, so zeroed columns add nothing to them.
        return new BMatrix(m, va, m.rowNorms(), fp, gravityFallbackUsed, diagnostics, null);
    }

    /**
     * Body-frame up vector derived from the gravity direction: the negated, normalized world
     * gravity vector rotated into the body frame by the inverse body orientation.
     *
     * @return {@code null} when gravity or orientation is unavailable or the result is not finite —
     *         the caller falls back to {@code +Y}.
     */
    @Nullable
    private static Vector3d computeBodyUpFromGravity(BlockEntity controllerBe,
                                                     @Nullable Quaterniond bodyOrientation) {
        // Example: gravity (0, -9.8, 0) with the identity orientation gives world up (0, 1, 0) and
        // the same vector in the body frame; a rotated body gets that vector expressed in its own
        // axes.
        Vector3d gravityWorld = SableBridge.gravityWorld(controllerBe);
        if (gravityWorld == null) return null;
        double len = gravityWorld.length();
        if (!Double.isFinite(len) || len < 1.0E-9) return null;
        if (bodyOrientation == null) return null;

        // bodyUp_world = -normalized(gravity); rotate into body frame via conjugate (R^-1).
        Vector3d bodyUpWorld = new Vector3d(gravityWorld).div(-len);
        // For a unit quaternion the conjugate is the inverse rotation, so this maps world up into
        // body coordinates.
        Quaterniond invOrientation = new Quaterniond(bodyOrientation).conjugate();
        Vector3d bodyUpLocal = invOrientation.transform(bodyUpWorld);
        if (!isFinite(bodyUpLocal)) return null;
        return bodyUpLocal;
    }

    private static boolean isFinite(Vector3d v) {
        return Double.isFinite(v.x) && Double.isFinite(v.y) && Double.isFinite(v.z);
    }

    private static double finiteOrZero(double value) { return Double.isFinite(value) ? value : 0.0; }

    private static GainResult adaptiveGain(Level level, BlockPos propPos, FccBinding binding, SableBridge.PropData data) {
        // A valid calibrated gain takes precedence over the stored estimate and the static gain.
        double staticK = Math.max(0.0, Math.max(0.0, data.sailPower()) * STATIC_K_PER_SAIL);
        double appliedRpm = governorAppliedRpm(level, binding);
        double thrustSigned = data.thrustSigned();
        long gainKey = propPos.asLong();
        // Without a stored estimate the gain starts at staticK with a positive sign.
        GainEstimate prev = GAIN_ESTIMATES.get(gainKey);
        double magnitude = prev != null ? prev.magnitude() : staticK;
        double sign = prev != null ? prev.sign() : 1.0;
        boolean usedCalibration = false;
        double calMag = 0.0;
        double calSign = 0.0;

        // A valid calibration replaces magnitude and sign and is stored at once; because this
        // happens on every call, a calibrated prop's stored magnitude never moves more than one
        // blend step away from calMag.
        if (binding.calibratedGainValid() && Double.isFinite(binding.calibratedK())
                && Math.abs(binding.calibratedK()) > 1.0E-6) {
            double calib = clamp(binding.calibratedK(), -K_HARD_CAP, K_HARD_CAP);
            calMag = Math.abs(calib);
            calSign = Math.signum(calib);
            if (calSign == 0) calSign = 1.0;
            magnitude = calMag;
            sign = calSign;
            usedCalibration = true;
            GAIN_ESTIMATES.put(gainKey, new GainEstimate(magnitude, sign));
        }

        boolean usedStaticFallback = true;
        if (Math.abs(appliedRpm) >= RPM_DYNAMIC_THRESHOLD && Double.isFinite(thrustSigned)) {
            double estimated = thrustSigned / appliedRpm;
            double estimatedAbs = Math.abs(estimated);
            if (Double.isFinite(estimated) && estimatedAbs > 1.0E-6) {
                // The measured ratio is clamped to 0.2–5× staticK when staticK is positive,
                // otherwise to [1e-4, K_HARD_CAP]. Example: staticK 2.0, thrustSigned 300 and
                // appliedRpm 20 give 15, clamped to 10; a prior magnitude of 4 then blends to
                // 0.92·4 + 0.08·10 = 4.48.
                double clamped = clamp(estimatedAbs, staticK > 1.0E-6 ? staticK * 0.20D : 1.0E-4, staticK > 1.0E-6 ? staticK * 5.0D : K_HARD_CAP);
                // With calibration, calMag 2.0 and a clamped ratio of 1.0 store 0.92·2 + 0.08·1 =
                // 1.92, and the sign stays the calibrated one.
                if (!usedCalibration) {
                    double estimatedSign = Math.signum(estimated);
                    // A first estimate takes the measured sign, but an existing sign changes only
                    // at |appliedRpm| ≥ 24, so a reading at 20 rpm cannot reverse it.
                    if (estimatedSign != 0 && (prev == null || Math.abs(appliedRpm) >= RPM_SIGN_UPDATE_THRESHOLD)) sign = estimatedSign;
                    magnitude = prev == null ? clamped : (1.0D - GAIN_EWMA_ALPHA) * magnitude + GAIN_EWMA_ALPHA * clamped;
                } else {
                    // The calibrated magnitude is still blended with the measured ratio.
                    magnitude = (prev == null) ? calMag
                            : (1.0D - GAIN_EWMA_ALPHA) * magnitude + GAIN_EWMA_ALPHA * clamped;
                }
                // The static flag is cleared only when a measurement is blended here or
                // calibration applies; a k taken from a stored estimate at low rpm is still
                // reported as static fallback.
                usedStaticFallback = false;
                GAIN_ESTIMATES.put(gainKey, new GainEstimate(magnitude, sign));
            }
        }

        // A non-positive or non-finite magnitude falls back to staticK, which may be 0 and then
        // yields k = 0.
        if (!Double.isFinite(magnitude) || magnitude <= 0.0D) magnitude = staticK;
        if (!Double.isFinite(sign) || sign == 0.0D) sign = 1.0D;
        if (usedCalibration) usedStaticFallback = false;
        return new GainResult(clamp(sign * magnitude, -K_HARD_CAP, K_HARD_CAP),
                usedStaticFallback, usedCalibration);
    }

    private static double governorAppliedRpm(Level level, FccBinding binding) {
        // A governor position that holds no RpmGovernorBE yields 0 rpm, which keeps the measured
        // ratio out of the estimate.
        if (SableBridge.getBlockEntityOnContraption(level, binding.governor()) instanceof RpmGovernorBE governor) {
            return governor.getAppliedRpm();
        }
        return 0.0;
    }

    private static double clamp(double value, double min, double max) {
        if (value < min) return min;
        if (value > max) return max;
        return value;
    }

    private static long mix(long h, long prime, long value) {
        return (h ^ value) * prime;
    }

    /**
     * Non-finite values hash as 0; for example, yawFactor 0.5 at scale 1e3 becomes 500.
     */
    private static long quantize(double v, double scale) {
        if (!Double.isFinite(v)) return 0L;
        return Math.round(v * scale);
    }
}
