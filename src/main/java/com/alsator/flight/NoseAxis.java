/*
 * Maps the four horizontal signed axes to their Direction and parses stored names safely.
 */
package com.alsator.flight;

import net.minecraft.core.Direction;

public enum NoseAxis {
    POS_X(Direction.EAST),
    NEG_X(Direction.WEST),
    POS_Z(Direction.SOUTH),
    NEG_Z(Direction.NORTH);

    private final Direction asDirection;

    NoseAxis(Direction asDirection) {
        this.asDirection = asDirection;
    }

    public Direction asDirection() {
        return asDirection;
    }

    /**
     * Only exact constant names parse. A null or unknown value returns the fallback.
     */
    public static NoseAxis safeValueOf(String value, NoseAxis fallback) {
        if (value == null) {
            return fallback;
        }
        try {
            return NoseAxis.valueOf(value);
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }
}
