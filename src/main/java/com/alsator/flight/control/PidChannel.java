package com.alsator.flight.control;

/**
 * The cascade channels per assembly, each driven by its own PID. {@link ForceAllocator} reports
 * saturation per channel so a saturated channel doesn't bleed into the others.
 */
public enum PidChannel {
  /** Vertical position. */
  ALTITUDE,
  /** Horizontal X position. */
  POS_X,
  /** Horizontal Z position. */
  POS_Z,
  /** Yaw rotation. */
  YAW,
  /** Pitch rotation. */
  PITCH,
  /** Roll rotation. */
  ROLL,
  /** Burner duty. Independent of the wrench axes above. */
  BURNER;
}
