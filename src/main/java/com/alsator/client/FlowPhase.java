/*
 * Keeps a scroll phase continuous across velocity changes; advance must be called with the current
 * game time each frame, and the instance remembers the last phase and time.
 */
package com.alsator.client;

/**
 * Integrates a scroll velocity into a phase in [0, 2&pi;), frame by frame.
 *
 * <p>The shortcut {@code phase = gameTime * velocity} makes the phase jump whenever the velocity
 * changes; integrating the elapsed time keeps it continuous.
 */
public final class FlowPhase {

    private static final double TURN = Math.PI * 2;

    private double phase;
    private double at = Double.NaN;

    /**
     * @param velocity the scroll velocity, in phase per unit of {@code gameTime}
     */
    public double advance(double gameTime, double velocity) {
        // NaN in at marks no call yet; a time earlier than at restarts the phase from gameTime ×
        // velocity.
        if (Double.isNaN(at) || gameTime < at) {
            phase = wrap(gameTime * velocity);             // first call / clock rewind
        } else {
            // For phase 6.0, at 10, gameTime 10.5 and velocity 2, this gives 7.0, wrapped to about
            // 0.717.
            phase = wrap(phase + (gameTime - at) * velocity);
        }
        at = gameTime;
        return phase;
    }

    private static double wrap(double phase) {
        double p = phase % TURN;
        // Java % keeps the dividend's sign, so -1 becomes -1 and is shifted to about 5.283.
        return p < 0 ? p + TURN : p;
    }
}
