/*
 * Guesses the LinkSource a lamp should claim from its kind, which way it faces and how far off the
 * centre it sits. It also finds a centre line as the midpoint between the lowest and highest
 * finite arms. Both are stateless.
 */
package com.alsator.vccmk4.core;

import com.alsator.vehiclelight.VehicleLightKind;

/**
 * What a lamp looks like needing, given only its kind and how it sits on the ship.
 */
public final class LampProposal {

    /**
     * Sideways offset past which an amber answers to the indicators on its side.
     */
    public static final double SIDE = 0.30;

    /**
     * Facing needed to call a lamp fore, aft, left or right.
     */
    public static final double POINTING = 0.5;

    private LampProposal() {
    }

    /**
     * The source a lamp of this kind should claim, or {@link LinkSource#OFF} when the
     * geometry is not worth guessing at.
     *
     * @param forward   facing along the ship: positive fore, negative aft
     * @param pointing  facing sideways: negative left, positive right
     * @param side      sideways offset: negative left, positive right
     */
    public static LinkSource propose(VehicleLightKind kind, double forward, double pointing, double side) {
        // A null kind claims nothing.
        if (kind == null) return LinkSource.OFF;
        return switch (kind) {
            // Aft white backs up, fore white lights the way. Anything off the axis is
            // left silent rather than claimed.
            case WHITE -> forward >= POINTING ? LinkSource.HEADLIGHT
                    : forward <= -POINTING ? LinkSource.REVERSE
                    : LinkSource.OFF;
            // A red lamp is always tail and brake, whatever its geometry.
            case RED -> LinkSource.TAIL_BRAKE;
            case AMBER -> {
                // A lamp off to one side answers to that side; otherwise the way it faces
                // sideways decides.
                if (side <= -SIDE) yield LinkSource.LEFT;
                // The offset decides before the facing does: a lamp at side 0.4 that faces left,
                // pointing -0.9, still answers RIGHT.
                if (side >= SIDE) yield LinkSource.RIGHT;
                // Example: at side 0.1, pointing -0.6 gives LEFT and pointing 0.3 gives OFF.
                yield pointing <= -POINTING ? LinkSource.LEFT
                        : pointing >= POINTING ? LinkSource.RIGHT
                        : LinkSource.OFF;
            }
        };
    }

    /**
     * The midpoint of the range of arms, taken from {@code scan} when it has any,
     * otherwise from {@code decode}.
     *
     * @return 0 when neither holds an arm
     */
    public static double centreLine(double[] scan, double[] decode) {
        // A non-empty scan always wins, even if every entry in it is non-finite, which gives 0
        // without consulting decode.
        if (scan != null && scan.length > 0) return midRange(scan);
        if (decode != null && decode.length > 0) return midRange(decode);
        return 0;
    }

    private static double midRange(double[] arms) {
        double low = Double.POSITIVE_INFINITY;
        double high = Double.NEGATIVE_INFINITY;
        for (double arm : arms) {
            // Non-finite arms are skipped; with none left the answer is 0.
            if (!Double.isFinite(arm)) continue;
            low = Math.min(low, arm);
            high = Math.max(high, arm);
        }
        // Example: arms -1, 0.2 and 3 give (-1 + 3) / 2 = 1. With no finite arm, low stays above
        // high and the answer is 0.
        return low <= high ? (low + high) / 2 : 0;
    }
}
