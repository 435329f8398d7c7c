/*
 * Lists the input shaping curves a control may use; safeValueOf maps null, empty or unknown names
 * to the given fallback.
 */
package com.alsator.flight.workbench;

public enum FccCurveType {
  LINEAR,
  SOFT,
  AGGRESSIVE,
  S_CURVE;

  public static FccCurveType safeValueOf(String name, FccCurveType fallback) {
    if (name == null || name.isEmpty()) return fallback;
    try {
      // Matches the constant name exactly, including case.
      return FccCurveType.valueOf(name);
    } catch (IllegalArgumentException e) {
      return fallback;
    }
  }
}
