package com.alsator.flight.control;

/**
 * Per-PID-axis allocator feedback. Lets a saturating PID back off so its
 * integral term doesn't wind up against the RPM limit.
 *
 * <p>Telemetry convention: {@code desired} is the PID's raw output on the
 * channel and {@code allocated} is what the wrench actually achieved
 * after the RPM clipping pass. The residual {@code desired -
 * allocated} lets a controller compute back-off without re-deriving
 * the wrench.
 */
public record AxisSaturation(
        boolean saturated,
        Direction direction,
        double desired,
        double allocated
) {
    /**
     * Only POSITIVE_LIMIT and NEGATIVE_LIMIT carry a limit side; NONE pairs with saturated false
     * in the shared constant below.
     */
    public enum Direction { NONE, POSITIVE_LIMIT, NEGATIVE_LIMIT }

    /**
     * Zero desired and allocated, so residual() on this constant is 0.
     */
    public static final AxisSaturation NONE =
            new AxisSaturation(false, Direction.NONE, 0.0, 0.0);

    /**
     * Positive when the PID asked for more than was delivered, e.g. desired 3.0 and allocated 2.5
     * give 0.5.
     */
    public double residual() { return desired - allocated; }
}
