/*
 * Lists the diagram presets, of which only one exists, and parses a stored name leniently.
 */
package com.alsator.flight.workbench;

import java.util.Locale;

/** Workbench diagram profile preset. */
public enum FccDiagramProfile {
  /** Balloon/Zeppelin diagram profile. */
  BALLOON_ZEPPELIN;

  public static FccDiagramProfile safeValueOf(String name, FccDiagramProfile fallback) {
    if (name == null || name.isEmpty()) return fallback;
    try {
      // Surrounding spaces and case are ignored, so " balloon_zeppelin " parses; other input
      // returns the fallback.
      return FccDiagramProfile.valueOf(name.trim().toUpperCase(Locale.ROOT));
    } catch (IllegalArgumentException e) {
      return fallback;
    }
  }
}
