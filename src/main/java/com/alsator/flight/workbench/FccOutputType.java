/*
 * Lists what a route can push to its target group, from RPM and angle changes to signal levels,
 * toggles and pulses, with a fallback parser for stored names.
 */
package com.alsator.flight.workbench;

/** Output type pushed onto a target group / device by a route. */
public enum FccOutputType {
  RPM_DELTA,
  RPM_SCALE,
  ANGLE_TARGET,
  ANGLE_OFFSET,
  SIGNAL_LEVEL,
  TOGGLE_STATE,
  PULSE_EVENT;

  public static FccOutputType safeValueOf(String name, FccOutputType fallback) {
    if (name == null || name.isEmpty()) return fallback;
    try {
      // Matching is case-sensitive; FccControlRoute.fromNbt passes RPM_DELTA as the fallback.
      return FccOutputType.valueOf(name);
    } catch (IllegalArgumentException e) {
      return fallback;
    }
  }
}
