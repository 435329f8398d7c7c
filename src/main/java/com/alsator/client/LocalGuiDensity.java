package com.alsator.client;

/**
 * Reports the largest GUI scale that should take effect locally.
 */
public interface LocalGuiDensity {
    /**
     * Returns the upper bound on the GUI scale that applies on this client.
     */
    int maxEffectiveGuiScale();
}
