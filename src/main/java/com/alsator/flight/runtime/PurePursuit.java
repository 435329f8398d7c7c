/*
 * Turns a signed heading error into a yaw command in [-1, 1] with a sine-over-lookahead curve. A
 * deadband near zero returns no yaw, and errors of 90 degrees or more return full yaw. The class
 * holds no state.
 */
package com.alsator.flight.runtime;

/** Pure-pursuit yaw curve as a stateless static utility. */
public final class PurePursuit {
  private PurePursuit() {}

  /**
   * Simplified pure-pursuit yaw curve: maps a signed angular error to a clamped yaw signal.
   *
   * @param angleDegrees signed angle to the lookahead point
   * @param lookaheadBlocks distance to the lookahead point (clamped to >= 2.5)
   * @param maxYawSignal yaw gain multiplier (clamped to >= 2.5)
   * @param centerDeadbandDeg deadband in degrees; yaw={@code 0} when {@code |angle|} is inside this
   */
  public static double steer(double angleDegrees, double lookaheadBlocks, double maxYawSignal,
      double centerDeadbandDeg) {
    double magnitude = Math.abs(angleDegrees);
    if (magnitude <= centerDeadbandDeg) {
      return 0.0;
    }
    if (magnitude >= 90.0) {
      // At or beyond a right angle the curve is skipped, and full yaw in the error's direction is
      // returned.
      return Math.copySign(1.0, angleDegrees);
    }
    double maxYaw = Math.max(2.5, maxYawSignal);
    double safeLookahead = Math.max(2.5, lookaheadBlocks);
    // Example: 30 degrees, lookahead 10 and gain 5 give 2 × 0.5 / 10 × 5 = 0.5. A lookahead of 4
    // gives 1.25, which is clamped to 1.
    double signal = (2.0 * Math.sin(Math.toRadians(angleDegrees)) / safeLookahead) * maxYaw;
    return Math.max(-1.0, Math.min(1.0, signal));
  }
}
