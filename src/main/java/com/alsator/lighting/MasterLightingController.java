/*
 * Holds process-wide static lighting switches (blackout, pause and a dimmer multiplier) that any
 * caller reads or changes directly, with no synchronization.
 */
package com.alsator.lighting;

public class MasterLightingController {
    private static boolean masterBlackout = false;
    private static boolean masterPause = false;
    private static float masterDimmerMultiplier = 1.0f;

    public static boolean isBlackoutActive() { return masterBlackout; }
    public static void setBlackout(boolean active) { masterBlackout = active; }
    public static void toggleBlackout() { masterBlackout = !masterBlackout; }

    public static boolean isPaused() { return masterPause; }
    public static void setPause(boolean active) { masterPause = active; }
    public static void togglePause() { masterPause = !masterPause; }

    public static float getMasterDimmer() { return masterDimmerMultiplier; }
    /**
     * Clamps the value into 0 to 1, so 1.5 is stored as 1 and -0.2 as 0.
     */
    public static void setMasterDimmer(float multiplier) { masterDimmerMultiplier = Math.max(0f, Math.min(1f, multiplier)); }
}
