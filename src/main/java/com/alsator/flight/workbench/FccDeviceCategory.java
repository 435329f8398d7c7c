/*
 * Lists the device kinds the workbench supports, each with a short display label, and parses
 * stored names with a fallback.
 */
package com.alsator.flight.workbench;

/** Device category supported by the workbench. */
public enum FccDeviceCategory {
  REGULAR_PROP("Prop"),
  WHEEL_MOUNT("Wheel"),
  PROP_BEARING("Bearing"),
  FIN("Fin"),
  REDSTONE_LINK("Link");

  private final String shortLabel;

  FccDeviceCategory(String shortLabel) {
    this.shortLabel = shortLabel;
  }

  public String shortLabel() {
    return shortLabel;
  }

  public static FccDeviceCategory safeValueOf(String name, FccDeviceCategory fallback) {
    if (name == null || name.isEmpty()) return fallback;
    try {
      // Names must match a constant exactly; anything else, including a different case, yields the
      // fallback.
      return FccDeviceCategory.valueOf(name);
    } catch (IllegalArgumentException e) {
      return fallback;
    }
  }
}
