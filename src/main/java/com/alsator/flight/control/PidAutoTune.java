package com.alsator.flight.control;

import java.util.EnumMap;
import java.util.Map;

/**
 * Reasonable-default Kp/Ki/Kd seeds for each cascade channel based on the assembly's mass,
 * inertia, and authority budget.
 *
 * <h2>Model</h2>
 *
 * <p>The outer channels (altitude / pos) treat the airship as a 1-DOF mass-spring-damper in the
 * channel's authority direction:
 * <pre>
 *   m * ẍ + c * ẋ + k * x = F_authority
 * </pre>
 * where {@code m} is the assembly mass (kg). Choose {@code ω_n} (system natural frequency,
 * [rad/s]) for each channel and {@code ζ} (damping ratio, dimensionless), then
 * {@code k = m * ω_n^2} and {@code c = 2 * ζ * m * ω_n}. These become the proportional and
 * derivative gains. A small integral term handles slow drift (offset).
 *
 * <p>The inner channels (pitch / roll / yaw) treat the airship as a rotating rigid body:
 * <pre>
 *   I * θ̈ + c_r * θ̇ + k_r * θ = M_authority
 * </pre>
 *
 * <h2>Defaults</h2>
 * <ul>
 *   <li>Behaviour: 1.8 rad/s (force) and 4.0 rad/s (torque) natural frequency, ζ = 1.0
 *       (critically damped).</li>
 *   <li>Anti-windup: per-channel clamp = a budget fraction (e.g. {@link #AUTH_BUDGET_FRACTION})
 *       of the authority limit along the axis.</li>
 *   <li>Cadence: outer ticks at {@code 0.2 s} (5 Hz); inner ticks at {@code 0.05 s}
 *       (20 Hz).</li>
 * </ul>
 *
 * <p>Bumping for "tight" feel = lower damping ratio + lower integral time (faster drift
 * correction). Bumping for "soft" feel = higher damping ratio + higher integral time.
 */
public final class PidAutoTune {
  /** Default outer-channel natural frequency [rad/s] (≈3.5 s period). */
  public static final double DEFAULT_OMEGA_N_FORCE = 1.8;

  /** Default inner-channel natural frequency [rad/s] (≈1.6 s period). */
  public static final double DEFAULT_OMEGA_N_TORQUE = 4.0;

  /** Default damping ratio (critical). */
  public static final double DEFAULT_DAMPING = 1.0;

  /** Altitude natural frequency [rad/s] (≈5.7 s period). */
  public static final double ALTITUDE_OMEGA_N_FORCE = 1.1;

  /** Altitude integral time [s]. */
  public static final double ALTITUDE_INTEGRAL_TIME = 16.0;

  /** Altitude authority budget fraction for the integral clamp. */
  public static final double ALTITUDE_AUTH_BUDGET_FRACTION = 0.35;

  /** Default integral time [s] for slow drift correction. */
  public static final double DEFAULT_INTEGRAL_TIME = 8.0;

  /** Default authority fraction per outer channel before integral clamp. */
  public static final double AUTH_BUDGET_FRACTION = 0.65;

  /** Default authority fraction per inner channel before integral clamp. */
  public static final double TORQUE_AUTH_BUDGET_FRACTION = 0.35;

  /** Reference RPM output range. */
  public static final double DEFAULT_MAX_RPM = 256.0;

  /**
   * Build the {@link PidStack} for one assembly. The {@code mass} is the assembly's total
   * mass [kg]; {@code inertiaPitch/Roll/Yaw} are the rotational rigid-body moments about the
   * three body axes [kg·m²]. A channel is only seeded when its authority limit is positive;
   * the burner channel is always seeded.
   */
  public static PidStack seed(SeedInputs in, SeedOptions opt) {
    PidStack stack = new PidStack();
    Map<PidChannel, Pid.PidConfig> configs = new EnumMap<>(PidChannel.class);
    if (in.maxLiftForce > 0) {
      // Altitude uses its own fixed frequency and integral time instead of the tuner knobs, and
      // runs at the outer cadence.
      configs.put(PidChannel.ALTITUDE, altitudeConfig(in.mass, in.maxLiftForce, opt, opt.outerDt));
    }
    if (in.maxLateralForceX > 0) {
      configs.put(PidChannel.POS_X, forceConfig(in.mass, in.maxLateralForceX, opt, opt.outerDt, Pid.ErrorMode.LINEAR));
    }
    if (in.maxLateralForceZ > 0) {
      configs.put(PidChannel.POS_Z, forceConfig(in.mass, in.maxLateralForceZ, opt, opt.outerDt, Pid.ErrorMode.LINEAR));
    }
    if (in.maxPitchTorque > 0) {
      configs.put(PidChannel.PITCH, torqueConfig(in.inertiaPitch, in.maxPitchTorque, opt, opt.innerDt, Pid.ErrorMode.WRAPPED_RADIANS));
    }
    if (in.maxRollTorque > 0) {
      configs.put(PidChannel.ROLL, torqueConfig(in.inertiaRoll, in.maxRollTorque, opt, opt.innerDt, Pid.ErrorMode.WRAPPED_RADIANS));
    }
    if (in.maxYawTorque > 0) {
      // Yaw runs at the outer cadence while pitch and roll use the inner one.
      configs.put(PidChannel.YAW, torqueConfig(in.inertiaYaw, in.maxYawTorque, opt, opt.outerDt, Pid.ErrorMode.WRAPPED_RADIANS));
    }
    // Burner channel uses fixed gains at its own cadence.
    configs.put(PidChannel.BURNER, burnerConfig(opt));
    for (var e : configs.entrySet()) {
      // Each channel gets a new Pid, so no integrator state is shared between channels.
      stack.put(e.getKey(), new Pid(e.getValue()));
    }
    return stack;
  }

  private static Pid.PidConfig forceConfig(double mass, double maxForce, SeedOptions opt, double dt, Pid.ErrorMode mode) {
    // Mass is floored at 1 kg so a zero or negative mass still yields positive gains.
    double m = Math.max(mass, 1.0);
    double w = opt.omegaForce;
    // Example: mass 100 kg and ω 1.8 give kp = 324, kd = 360 at ζ 1, and ki = 40.5 with integral
    // time 8 s.
    double kp = m * w * w;
    double kd = 2.0 * opt.damping * m * w;
    // The integral time is floored at 1 s so ki never exceeds kp.
    double ki = kp / Math.max(opt.integralTime, 1.0);
    // The clamp is floored at 1 so a tiny authority limit still leaves a usable output range.
    double clamp = Math.max(maxForce * AUTH_BUDGET_FRACTION, 1.0);
    return new Pid.PidConfig(
        kp, ki, kd,
        0.7,
        -clamp, clamp, -clamp * 0.5, clamp * 0.5,
        mode,
        dt,
        Math.max(dt * 4.0, 0.5),
        0.2);
  }

  private static Pid.PidConfig altitudeConfig(double mass, double maxForce, SeedOptions opt, double dt) {
    double m = Math.max(mass, 1.0);
    double w = ALTITUDE_OMEGA_N_FORCE;
    double kp = m * w * w;
    // Damping is floored at 1, so altitude is never tuned below critical damping even when the
    // knob asks for it.
    double kd = 2.0 * Math.max(opt.damping, 1.0) * m * w;
    // Example: 100 kg gives kp = 121 and ki = 7.5625.
    double ki = kp / ALTITUDE_INTEGRAL_TIME;
    double clamp = Math.max(maxForce * ALTITUDE_AUTH_BUDGET_FRACTION, 1.0);
    return new Pid.PidConfig(
        kp, ki, kd,
        0.55,
        -clamp, clamp, -clamp * 0.25, clamp * 0.25,
        Pid.ErrorMode.LINEAR,
        dt,
        Math.max(dt * 4.0, 0.5),
        0.45);
  }

  private static Pid.PidConfig torqueConfig(double inertia, double maxTorque, SeedOptions opt, double dt, Pid.ErrorMode mode) {
    // Inertia is floored at 0.1 kg·m² so zero inertia still yields positive gains.
    double i = Math.max(inertia, 0.1);
    double w = opt.omegaTorque;
    double kp = i * w * w;
    double kd = 2.0 * opt.damping * i * w;
    // The torque integral time is twice the knob, so rotational axes correct drift half as fast
    // for the same setting.
    double ki = kp / Math.max(opt.integralTime * 2.0, 1.0);
    double clamp = Math.max(maxTorque * TORQUE_AUTH_BUDGET_FRACTION, 0.1);
    return new Pid.PidConfig(
        kp, ki, kd,
        0.7,
        -clamp, clamp, -clamp * 0.4, clamp * 0.4,
        mode,
        dt,
        Math.max(dt * 4.0, 0.5),
        0.55);
  }

  /** Burner PID gains: fixed, deliberately slow values independent of mass and inertia. */
  private static Pid.PidConfig burnerConfig(SeedOptions opt) {
    double kp = 0.4;
    double kd = 0.02;
    double ki = 0.05;
    return new Pid.PidConfig(
        kp, ki, kd,
        1.0,
        -1.0, 1.0, -0.5, 0.5,
        Pid.ErrorMode.LINEAR,
        opt.burnerDt,
        Math.max(opt.burnerDt * 4.0, 5.0),
        0.7);
  }

  /** Inputs to {@link #seed}. */
  public record SeedInputs(
      double mass,
      double inertiaPitch,
      double inertiaRoll,
      double inertiaYaw,
      double maxLiftForce,
      double maxLateralForceX,
      double maxLateralForceZ,
      double maxYawTorque,
      double maxPitchTorque,
      double maxRollTorque) {}

  /** Tuner knobs. */
  public record SeedOptions(
      double omegaForce,
      double omegaTorque,
      double damping,
      double integralTime,
      double innerDt,
      double outerDt,
      double burnerDt) {
    public static SeedOptions defaults() {
      return new SeedOptions(DEFAULT_OMEGA_N_FORCE, DEFAULT_OMEGA_N_TORQUE, DEFAULT_DAMPING,
          DEFAULT_INTEGRAL_TIME, 0.05, 0.2, 1.0);
    }
  }

  private PidAutoTune() {}
}
