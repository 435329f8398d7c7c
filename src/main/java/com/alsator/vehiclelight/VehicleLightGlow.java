/*
 * Lists the three display states a lamp can be in, each with a serialised name for the block state
 * and a brightness fraction.
 */
package com.alsator.vehiclelight;

import net.minecraft.util.StringRepresentable;

/**
 * What a Vehicle Light is showing: off, dim or bright.
 */
public enum VehicleLightGlow implements StringRepresentable {
    OFF("off"),
    DIM("dim"),
    BRIGHT("bright");

    private final String name;

    VehicleLightGlow(String name) {
        this.name = name;
    }

    @Override
    public String getSerializedName() {
        return name;
    }

    /** The lamp's brightness, in {@code [0,1]}. */
    public float level() {
        // DIM is a fixed 0.55, separate from the per-kind light levels in VehicleLightKind.
        return switch (this) {
            case OFF -> 0f;
            case DIM -> 0.55f;
            case BRIGHT -> 1f;
        };
    }
}
