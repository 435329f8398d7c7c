/*
 * Immutable stress-network snapshot for a HUD; Status tells whether the numbers are live or a
 * placeholder.
 */
package com.alsator.client;

public record StressometerHudReadout(
    StressometerHudReadout.Status status,
    String sourceLabel,
    float stressUsed,
    float stressCapacity,
    float stressPercent,
    float remainingStress,
    float rpm,
    boolean overstressed,
    int animationSlot
) {
    /**
     * The sample is internally consistent: 8192 of 16384 used is 50%, leaving 8192.
     */
    public static StressometerHudReadout sample() {
        return new StressometerHudReadout(
            Status.SAMPLE,
            "Sample stress network",
            8192.0F,
            16384.0F,
            50.0F,
            8192.0F,
            128.0F,
            false,
            0
        );
    }

    /**
     * Only OK counts as live; SAMPLE and the missing-data states do not.
     */
    public boolean hasLiveData() {
        return this.status == Status.OK;
    }

    public enum Status {
        OK,
        SAMPLE,
        NO_SOURCE,
        NO_DATA,
        SOURCE_MISSING
    }
}
