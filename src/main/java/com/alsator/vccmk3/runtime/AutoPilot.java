/*
 * Turns a Nav Table reading, the craft's heading and its position into one Guidance record holding
 * a thrust demand, a yaw demand and a status line. compute reads the nav through SableBridge and
 * returns an idle result when there is no target, no range, or no position and heading to steer
 * against. Otherwise it works out the signed bearing error, scales yaw from that error, and shapes
 * thrust in three steps: by distance band, then by bearing error, then by time to arrival. Nothing
 * is kept between calls, so each call starts from scratch.
 */
package com.alsator.vccmk3.runtime;

import com.alsator.flight.bridge.SableBridge;
import com.alsator.vccmk3.avionics.AvionicsState;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Turns Nav Table guidance into the two demands a pilot's keyboard produces: a forward
 * thrust in [0, 1] and a yaw demand in [-1, 1].
 *
 * Two jobs: <ul>
 *   <li>Yaw turns the craft until the destination is on its nose.</li>
 *   <li>Thrust to cruise, then slow down on the approach and hold once arrived.</li>
 * </ul>
 *
 * When the target is far off the nose, thrust is cut back so the craft turns to face the
 * target before carrying speed towards it.
 *
 * Pure and stateless. It reads the Nav Table through the reflective bridge and emits control
 * demands.
 */
public final class AutoPilot {
  /** Within this many metres the craft is "at" the target and holds position. */
  public static final double ARRIVAL_RADIUS = 6.0;

  /** Beyond this the craft will cruise; between these radii thrust scales with distance. */
  public static final double CRUISE_RADIUS = 60.0;

  /** Bearing error at which the yaw demand saturates, and beyond which thrust starts to fall off. */
  private static final double YAW_SATURATION_DEG = 45.0;

  /** Beyond this bearing-off-nose we turn before carrying speed. */
  private static final double TURN_FIRST_DEG = 65.0;

  /**
   * engaged is false only for idle results. Those carry NaN distance and bearing, which hasFix
   * detects through isFinite.
   */
  public record Guidance(boolean engaged, double thrustDemand, double yawDemand, double distance,
      double bearingDeg, String status) {
    public static Guidance idle(String status) {
      return new Guidance(false, 0.0, 0.0, Double.NaN, Double.NaN, status);
    }

    public boolean hasFix() {
      return Double.isFinite(distance);
    }
  }

  private AutoPilot() {
  }

  /**
   * @param navTable the Nav Table block entity, or null if none is linked
   * @param avionics current avionics state (for the heading to steer against)
   * @param highInertia whether the craft keeps more thrust while turning onto the target
   * @param craftPos the craft's position, or null if unknown
   */
  public static Guidance compute(@Nullable BlockEntity navTable, AvionicsState avionics,
      boolean highInertia, @Nullable Vec3 craftPos) {
    SableBridge.NavReading nav = SableBridge.readNav(navTable);
    if (nav == null) {
      return Guidance.idle("No Nav Table linked, or no target set on it");
    }
    if (!Double.isFinite(nav.distance())) {
      return Guidance.idle("Nav Table has a target but no range yet");
    }
    double distance = nav.distance();

    // Steering needs both a position and a heading. If either is missing, control drops through to
    // the idle result at the end.
    if (craftPos != null && avionics.headingDeg().present()) {
      double dx = nav.target().x - craftPos.x;
      double dz = nav.target().z - craftPos.z;
      // When the horizontal offset is under 1 mm (squared under 1e-6), atan2 gives no usable
      // bearing. The craft is treated as overhead with zero demands and bearing 0.
      if (dx * dx + dz * dz < 1.0e-6) {
        return new Guidance(true, 0.0, 0.0, distance, 0.0, "Over the target");
      }
      // Bearing to the target, measured clockwise from north (-Z).
      double flatYaw = wrap360(Math.toDegrees(Math.atan2(dx, -dz)));
      // err is signed in [-180, 180], and positive means the target lies clockwise of the nose.
      // Heading 350 with bearing 10 gives 10 - 350 = -340, which wrapSigned turns into 20.
      double err = wrapSigned(flatYaw - avionics.headingDeg().value());

      // Arrival uses the Nav Table's range, not the flat offset. Demands drop to zero, but the
      // bearing is still reported.
      if (distance <= ARRIVAL_RADIUS) {
        return new Guidance(true, 0.0, 0.0, distance, err,
            String.format(Locale.ROOT, "Arrived, holding at %.0f m", distance));
      }

      // Yaw is linear in the error up to 45 degrees and saturates beyond it. An error of 20 gives
      // 0.444, and an error of -90 gives -1.
      double yawDemand = clamp(err / YAW_SATURATION_DEG, -1.0, 1.0);
      // Thrust ramps from 0 at 6 m to 1 at 60 m. At 33 m it is (33 - 6) / 54 = 0.5, and anything
      // beyond 60 m clamps to 1.
      double thrust = clamp((distance - ARRIVAL_RADIUS)
          / (CRUISE_RADIUS - ARRIVAL_RADIUS), 0.0, 1.0);

      // Deep bearing error: throttle down so the yaw can swing the craft around first.
      double abs = Math.abs(err);
      // Past 65 degrees, thrust keeps only a fixed fraction: 0.35 with highInertia, otherwise
      // 0.15.
      if (abs > TURN_FIRST_DEG) {
        thrust *= highInertia ? 0.35 : 0.15;
      } else if (abs > YAW_SATURATION_DEG) {
        // Between 45 and 65 degrees, thrust tapers linearly from full down to 0.2. At 55 degrees
        // it is 1 - 0.8 * 0.5 = 0.6.
        thrust *= 1.0 - 0.8 * ((abs - YAW_SATURATION_DEG) / (TURN_FIRST_DEG - YAW_SATURATION_DEG));
      }

      // Ease off when the estimated time to arrival, from the closing rate, gets short.
      String status;
      double closing = nav.closingRate();
      if (Double.isFinite(closing) && closing > 0.0) {
        // A positive closing rate means the range is shrinking. The 1e-3 floor guards the
        // division. At 46 m closing at 4 m/s, arrival is 10 s away, so thrust is halved.
        double timeToArrival = (distance - ARRIVAL_RADIUS) / Math.max(1.0e-3, closing);
        if (timeToArrival < 20.0) {
          thrust *= clamp(timeToArrival / 20.0, 0.0, 1.0);
          status = String.format(Locale.ROOT, "Slowing for arrival, %.0f m", distance);
        } else {
          status = String.format(Locale.ROOT, "Cruising to target, %.0f m", distance);
        }
      } else {
        // A non-finite or non-positive closing rate skips the arrival easing altogether.
        status = String.format(Locale.ROOT, "Running to target, %.0f m", distance);
      }
      // The turn-first status replaces whichever distance status was chosen above.
      if (abs > TURN_FIRST_DEG) {
        status = String.format(Locale.ROOT, "Turning onto target, %.0f deg off", abs);
      }
      return new Guidance(true, clamp(thrust, 0.0, 1.0), yawDemand, distance, err,
          status);
    }
    return Guidance.idle("No heading. Fit a Gimbal Sensor, or assemble the craft.");
  }

  /**
   * Any non-finite input returns lo, including positive infinity.
   */
  private static double clamp(double v, double lo, double hi) {
    if (!Double.isFinite(v)) {
      return lo;
    }
    return v < lo ? lo : Math.min(v, hi);
  }

  /**
   * Java's % keeps the sign of the dividend, so -90 stays -90 and is shifted to 270.
   */
  private static double wrap360(double a) {
    double r = a % 360.0;
    return r < 0.0 ? r + 360.0 : r;
  }

  /**
   * Maps an angle into [-180, 180]. An input of exactly 180 stays 180 and -180 stays -180.
   */
  private static double wrapSigned(double a) {
    double r = a % 360.0;
    if (r > 180.0) {
      r -= 360.0;
    }
    if (r < -180.0) {
      r += 360.0;
    }
    return r;
  }
}
