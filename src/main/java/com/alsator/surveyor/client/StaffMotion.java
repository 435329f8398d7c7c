/*
 * Pure math for the staff's animation, called each frame with elapsed time: the static functions
 * turn a tick or second count into an angle or strength, while Needle, Spring and Bob keep state
 * between frames and must be stepped with each frame's gap. Every integrator splits a gap into
 * substeps of at most MAX_STEP, and resets instead of integrating when the gap exceeds
 * RESTART_GAP, so a paused or dropped frame never flings a part. Angles are in degrees and are
 * folded by wrap.
 */
package com.alsator.surveyor.client;

/**
 * Motion laws for the staff's animated parts: the aim yaw and its easing, the flash curve, the vane and wheel swings,
 * the detent lift, and the needle, spring and bob integrators. Pure code, kept apart from the drawing.
 */
public final class StaffMotion {
  private StaffMotion() {}

  /** Time constant, in seconds, of the aim easing. */
  public static final double AIM_TAU = 0.12;
  /** Duration, in ticks, of the flash. */
  public static final double FLASH_TICKS = 10.0;
  /** Vane swing: start delays of the front and rear vanes, swing duration in seconds, and easeOutBack overshoot. */
  public static final double VANE_FRONT_DELAY = 0.10;
  public static final double VANE_REAR_DELAY = 0.20;
  public static final double VANE_SECONDS = 0.24;
  static final double VANE_BACK = 2.4;
  /** Duration, in ticks, of the wheel's swing to a new position, and its easeOutBack overshoot. */
  public static final double WHEEL_TICKS = 6.0;
  static final double WHEEL_BACK = 2.6;
  /** Peak lift a detent gives between two quarter-turn rests. */
  public static final double DETENT_LIFT = 16.0;

  /** Horizontal heading in degrees: atan2(-x, -z), so toward -Z is zero and toward -X is 90. */
  public static double yaw(double x, double z) {
    // Example: x 0, z -1 gives atan2(0, 1) = 0; x -1, z 0 gives atan2(1, 0) = 90.
    return Math.toDegrees(Math.atan2(-x, -z));
  }

  /** One frame of exponential easing from an angle toward a target along the shortest arc; [tau] is the time constant
   *  in seconds. */
  public static double follow(double cur, double want, double dt, double tau) {
    // A zero or negative frame leaves the angle unchanged, so the factor below is only computed
    // for a positive dt.
    if (dt <= 0) {
      return cur;
    }
    // k is the fraction of the remaining gap closed this frame, whatever the frame rate: dt equal
    // to tau gives k = 1 - e^-1 ≈ 0.632. The inner wrap picks the short way round: cur 170 and
    // want -170 give a gap of wrap(-340) = 20, so 170 + 12.6 = 182.6, which wraps to -177.4.
    double k = 1 - Math.exp(-dt / tau);
    return wrap(cur + wrap(want - cur) * k);
  }

  /** Bring an angle into the half-open interval [-180, 180). */
  public static double wrap(double deg) {
    // Java's % keeps the sign of deg, so d lies in (-360, 360) and at most one correction applies.
    // Examples: 190 becomes -170, 540 becomes 180 then -180, and -540 stays -180.
    double d = deg % 360;
    if (d >= 180) {
      d -= 360;
    }
    if (d < -180) {
      d += 360;
    }
    return d;
  }

  /** Flash strength [ticksSince] ticks after it started: full at zero and gone at FLASH_TICKS, on a quadratic fall. */
  public static double flash(double ticksSince) {
    // The negated test also rejects NaN. Example: 5 ticks in, left is 0.5 and the strength 0.25.
    if (!(ticksSince >= 0) || ticksSince >= FLASH_TICKS) {
      return 0;
    }
    double left = 1 - ticksSince / FLASH_TICKS;
    return left * left;
  }

  /** easeOutBack: eases from 0 to 1 with an overshoot set by [back]. */
  static double easeOutBack(double t, double back) {
    // Zero, negative and NaN t give 0, and t at or past 1 gives exactly 1, so callers may pass
    // unclamped time.
    if (!(t > 0)) {
      return 0;
    }
    if (t >= 1) {
      return 1;
    }
    double u = t - 1;
    // With u = t - 1 the curve is 0 at t 0 and 1 at t 1 and rises above 1 in between. Example with
    // back 2.4 at t 0.5: u is -0.5, and 1 + 3.4(-0.125) + 2.4(0.25) = 1.175.
    return 1 + (back + 1) * u * u * u + back * u * u;
  }

  /** How far a vane has swung, as a drawn angle: parked at 90 until [begin] seconds have passed, then easeOutBack down
   *  to rest at 0 over VANE_SECONDS. */
  public static double vane(double seconds, double begin) {
    if (!(seconds >= 0)) {
      return 0;
    }
    // The vane overshoots past 0 before settling: at t 0.5 the 1.175 above draws it at 90(1 -
    // 1.175) = -15.75. A negative or NaN seconds returns 0, not the parked 90.
    double t = (seconds - begin) / VANE_SECONDS;
    if (t <= 0) {
      return 90;
    }
    return 90 * (1 - easeOutBack(t, VANE_BACK));
  }

  /** The offset that carries one position to another on a wheel of [sides]: the shortest signed step count, in
   *  quarter turns. */
  public static double quarters(int at, int sel, int sides) {
    // floorMod gives a step count in [0, sides) even when sel is below at; sides must be positive.
    int dq = Math.floorMod(sel - at, sides);
    if (dq == 0) {
      return 0;
    }
    // Steps past half the wheel go the other way. With 4 sides: at 0 and sel 3 give dq 3, which
    // becomes -1 and the result +90; sel 1 gives -90. An exact half (dq 2 of 4) is not folded and
    // gives -180.
    if (dq * 2 > sides) {
      dq -= sides;
    }
    return -90.0 * dq;
  }

  /** The wheel's swing: a fixed WHEEL_TICKS easeOutBack from [from] to [want], however far it is going. */
  public static double wheel(double from, double want, double age) {
    // A negative or NaN age snaps to the target. The duration is fixed, so a long swing moves
    // faster than a short one; from WHEEL_TICKS on, easeOutBack returns 1 and the result is
    // exactly want.
    if (!(age >= 0)) {
      return want;
    }
    return from + (want - from) * easeOutBack(age / WHEEL_TICKS, WHEEL_BACK);
  }

  /** The lift a detent puts under the dial: zero near each quarter-turn rest, rising on a flattened sine between. */
  public static double detent(double value) {
    // tt is the fractional position between two quarter-turn rests, with the sign flipped to match
    // the offsets from quarters. A band of 0.02 of a quarter, 1.8 degrees, on each side of a rest
    // gives no lift. Example: value -45 gives tt 0.5, sin(π/2) = 1 and the full 16.
    double q = -value / 90.0;
    double tt = q - Math.floor(q);
    if (tt <= 0.02 || tt >= 0.98) {
      return 0;
    }
    return DETENT_LIFT * Math.pow(Math.sin(Math.PI * tt), 0.7);
  }

  /** Integration settings: the bob's velocity damping, the frame gap after which state resets, and the largest
   *  substep. */
  public static final double DAMPING = 1.6;
  /**
   * A frame gap larger than this counts as a pause: each integrator resets instead of stepping.
   */
  static final double RESTART_GAP = 0.5;
  /**
   * Keeps each explicit integration step small; a 0.05 s frame runs as 12 steps of 1/240 s.
   */
  static final double MAX_STEP = 1 / 240.0;

  /** The needle: an underdamped spring toward zero heading, driven through a drag on the turn rate. */
  public static final double NEEDLE_OMEGA = 6.981317007977318;
  public static final double NEEDLE_ZETA = 0.16;
  public static final double NEEDLE_DRAG = 1.0;
  /** Kick given to the needle, in deg/s. */
  public static final double NEEDLE_KNOCK = 170;

  /** The bubble: a slower, more damped spring than the needle. */
  public static final double BUBBLE_OMEGA = 9.0;
  public static final double BUBBLE_ZETA = 0.35;
  /** The bubble's kick, throw and travel. */
  public static final double BUBBLE_KNOCK = 9.0;
  public static final double BUBBLE_THROW = -0.004;
  public static final double BUBBLE_TRAVEL = 1.8;
  /** Gravity acting on the bob. */
  public static final double GRAVITY = 9.8;

  /** A compass needle whose heading and turn rate carry over between frames. */
  public static final class Needle {
    /**
     * Heading in degrees, folded by wrap after every substep; rate is in degrees per second.
     */
    private double azimuth;
    private double rate;

    /** Advances the needle by [dt] seconds in substeps of at most MAX_STEP, with [omega] the turn rate driving it.
     *  A gap longer than RESTART_GAP resets it. */
    public void step(double dt, double omega) {
      // Only a gap strictly above RESTART_GAP resets; exactly 0.5 s still integrates, as 120
      // substeps.
      if (dt > RESTART_GAP) {
        azimuth = 0;
        rate = 0;
        return;
      }
      if (!(dt > 0)) {
        return;
      }
      // Rounding up keeps h at or below MAX_STEP. Each substep is semi-implicit Euler: rate is
      // updated first and the heading moves with the new rate.
      int steps = Math.max(1, (int) Math.ceil(dt / MAX_STEP));
      double h = dt / steps;
      double k = NEEDLE_OMEGA * NEEDLE_OMEGA;
      double c = 2 * NEEDLE_ZETA * NEEDLE_OMEGA;
      for (int i = 0; i < steps; i++) {
        // The spring pulls the heading toward 0, while damping pulls rate toward NEEDLE_DRAG times
        // omega rather than toward zero, so a steady turn holds the needle off centre, where the
        // two terms balance, until the turn stops.
        double a = -k * wrap(azimuth) - c * (rate - NEEDLE_DRAG * omega);
        rate += a * h;
        azimuth = wrap(azimuth + rate * h);
      }
    }

    /** Adds [deg] deg/s to the needle's turn rate. */
    public void kick(double deg) {
      rate += deg;
    }

    public double heading() {
      return azimuth;
    }
  }

  /** A damped spring following a target value. */
  public static final class Spring {
    private final double omega;
    private final double zeta;
    /** Position and velocity. */
    private double x;
    private double v;

    /** A spring of natural frequency [omega] and damping ratio [zeta]. */
    public Spring(double omega, double zeta) {
      this.omega = omega;
      this.zeta = zeta;
    }

    /**
     * Returns the new position. A gap above RESTART_GAP snaps to the target with zero velocity; a
     * zero, negative or NaN gap returns the position unchanged. Otherwise it integrates as
     * Needle.step does, semi-implicit Euler in substeps of at most MAX_STEP, but with no wrapping,
     * so the target may be any value.
     */
    public double step(double target, double dt) {
      if (dt > RESTART_GAP) {
        x = target;
        v = 0;
        return x;
      }
      if (!(dt > 0)) {
        return x;
      }
      int steps = Math.max(1, (int) Math.ceil(dt / MAX_STEP));
      double h = dt / steps;
      for (int i = 0; i < steps; i++) {
        // With zeta below 1 the value overshoots the target and rings down, more slowly the
        // smaller zeta is.
        double a = -omega * omega * (x - target) - 2 * zeta * omega * v;
        v += a * h;
        x += v * h;
      }
      return x;
    }

    /** Adds [delta] to the spring's velocity. */
    public void kick(double delta) {
      v += delta;
    }

    public double value() {
      return x;
    }
  }

  /** A pendulum bob on a rod of fixed length, integrated with damped Verlet steps under gravity. */
  public static final class Bob {
    /**
     * x, y, z is the bob now and px, py, pz the bob one substep ago; their difference is the
     * Verlet velocity.
     */
    private double x;
    private double y;
    private double z;
    private double px;
    private double py;
    private double pz;
    /**
     * The anchor as of the last step, from which the next step interpolates.
     */
    private double ax;
    private double ay;
    private double az;
    private boolean placed;

    /** Moves the anchor to (ax, ay, az) over [dt] seconds, interpolating it across substeps while the bob keeps its
     *  [rod] length. The bob is placed hanging straight down on the first call, after a long gap, or for a zero rod. */
    public void step(double ax, double ay, double az, double rod, double dt) {
      // A reset sets the previous position equal to the current one, so the bob starts at rest. A
      // rod at or below 1e-6 resets on every call, pinning the bob under the anchor.
      if (!placed || dt > RESTART_GAP || rod <= 1e-6) {
        px = ax;
        this.x = ax;
        py = ay - rod;
        this.y = ay - rod;
        pz = az;
        this.z = az;
        this.ax = ax;
        this.ay = ay;
        this.az = az;
        placed = true;
        return;
      }
      if (dt <= 0) {
        return;
      }
      // The parameters ax, ay, az shadow the fields; this.ax and the copies sx, sy, sz hold the
      // old anchor. Each substep scales the carried displacement by exp(-DAMPING h), so damping
      // depends on elapsed time, not on how many substeps there are.
      int steps = Math.max(1, (int) Math.ceil(dt / MAX_STEP));
      double h = dt / steps;
      double damp = Math.exp(-DAMPING * h);
      double sx = this.ax;
      double sy = this.ay;
      double sz = this.az;
      for (int i = 1; i <= steps; i++) {
        // f runs from 1/steps to 1, so the constraint's anchor reaches the new position on the
        // last substep instead of jumping there at once.
        double f = (double) i / steps;
        double cx = sx + (ax - sx) * f;
        double cy = sy + (ay - sy) * f;
        double cz = sz + (az - sz) * f;
        double vx = (x - px) * damp;
        double vy = (y - py) * damp;
        double vz = (z - pz) * damp;
        px = x;
        py = y;
        pz = z;
        this.x = x + vx;
        // Gravity enters as a displacement of g h squared, the Verlet form of a constant
        // acceleration.
        this.y = y + (vy - GRAVITY * h * h);
        this.z = z + vz;
        // After the free move the bob is projected back onto the sphere of radius rod around this
        // substep's anchor, which keeps the rod length fixed; a bob landing on the anchor has no
        // direction and is hung straight down.
        double dx = x - cx;
        double dy = y - cy;
        double dz = z - cz;
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (len > 1e-9) {
          x = cx + dx / len * rod;
          y = cy + dy / len * rod;
          z = cz + dz / len * rod;
        } else {
          x = cx;
          y = cy - rod;
          z = cz;
        }
      }
      // Stored last so the next call interpolates from this anchor.
      this.ax = ax;
      this.ay = ay;
      this.az = az;
    }

    /** Unit direction from the anchor to the bob; straight down until the bob has been placed. */
    public double[] hang() {
      // A new array on every call; a bob sitting on the anchor also reads as straight down.
      if (!placed) {
        return new double[] {0, -1, 0};
      }
      double dx = x - ax;
      double dy = y - ay;
      double dz = z - az;
      double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
      return len > 1e-9 ? new double[] {dx / len, dy / len, dz / len} : new double[] {0, -1, 0};
    }
  }
}
