/*
 * Pure boolean rules for whether the goggles, HUD and lens overlays are active, and whether a
 * flick may start. Goggles and HUD follow the down flag alone, and the HUD additionally needs a
 * craft in sight or the lenses in view before it is drawn.
 */
package com.alsator.aviatorhelmet;

/**
 * The helmet's mode switches, as pure functions.
 */
public final class AviatorModes {

    private AviatorModes() {}

    /** Are the goggles active? Exactly when they are down. */
    public static boolean gogglesActive(boolean down) {
        return down;
    }

    /** Is the status HUD rendered at all? */
    public static boolean hudActive(boolean down) {
        return down;
    }

    /** Is the HUD drawn at a given tick? */
    public static boolean hudInView(boolean down, boolean lookingAtCraft, boolean lensesInView) {
        return hudActive(down) && (lookingAtCraft || lensesInView);
    }

    /** Are the lens overlays (tint, rim) applied at all? */
    public static boolean lensesInView(boolean looking) {
        return looking;
    }

    /**
     * May the lens be flicked now? Only once {@link GoggleMotion#STROKE_LOCK_TICKS} ticks
     * have passed since the last flick.
     */
    public static boolean acceptsFlick(long lastFlickTick, long gameTime) {
        // With STROKE_LOCK_TICKS at 9 and a last flick at tick 100, tick 108 is refused and tick
        // 109 is accepted.
        return gameTime - lastFlickTick >= GoggleMotion.STROKE_LOCK_TICKS;
    }
}
