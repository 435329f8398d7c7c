/*
 * Decides whether a panel redraws its canvas this frame by comparing the current game time with
 * that panel's last redraw time, which the caller stores and passes back.
 */
package com.alsator.renderer;

/**
 * Frame-rate gate shared by panel renderers: one (throttled) redraw per
 * interval, measured against the panel's own last draw timestamp. {@code
 * now < last} (game time went backwards) re-arms the gate.
 */
final class FaceRedrawGate {

    static final long NEVER = Long.MIN_VALUE;

    private FaceRedrawGate() {
    }

    /**
     * @param last      game-time of the previous redraw, {@link #NEVER} if the
     *                  panel has never been drawn
     * @param interval  minimum ticks between redraws
     * @return {@code true} when the panel should redraw its canvas now
     */
    static boolean due(long now, long last, int interval) {
        // Handled before the subtraction below, so now - last never runs on Long.MIN_VALUE, where
        // it would overflow.
        if (last == NEVER) {
            return true;
        }
        if (now < last) {
            return true;
        }
        return now - last >= interval;
    }
}
