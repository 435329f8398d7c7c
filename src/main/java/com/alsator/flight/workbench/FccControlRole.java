/*
 * Names the semantic role of a composite control and parses stored names leniently, returning the
 * fallback for null, empty or unknown input.
 */
package com.alsator.flight.workbench;

import java.util.Locale;

/** Semantic role for a {@link FccCompositeControl}. */
public enum FccControlRole {
  CUSTOM,
  ZONE_SWITCH,
  THRUST,
  YAW,
  LIFT,
  AUX,
  SYSTEM;

  public static FccControlRole safeValueOf(String name, FccControlRole fallback) {
    if (name == null || name.isEmpty()) return fallback;
    try {
      // Trimming and upper-casing accept input like " thrust ", while FccCurveType and
      // FccOutputType parse names exactly.
      return FccControlRole.valueOf(name.trim().toUpperCase(Locale.ROOT));
    } catch (IllegalArgumentException e) {
      return fallback;
    }
  }
}
