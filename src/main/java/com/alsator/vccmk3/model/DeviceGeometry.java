/*
 * Holds the direction a device acts along, either a thrust vector or a hinge axis, plus a sign for
 * the command. Every vector passes through normalised in the compact constructor, so an instance
 * holds unit vectors or null, never zero, NaN or infinite ones. The factories normalise first so
 * an unusable reading becomes unavailable with a note instead of an empty geometry. surfaceForce
 * then derives a force direction from the hinge and the airflow.
 */
package com.alsator.vccmk3.model;

import com.alsator.vccmk3.avionics.SensorSource;

import javax.annotation.Nullable;

import net.minecraft.world.phys.Vec3;

/**
 * Which way a device acts.
 *
 * <p>A device that pushes the craft has a fixed {@link #thrust} direction; a
 * device that turns something has a {@link #hinge} axis instead. Both are
 * stored as unit vectors, or {@code null} when absent.</p>
 */
public record DeviceGeometry(

        /** The direction this block pushes the craft in, as a unit vector. */
        @Nullable Vec3 thrust,

        /** The axis about which this block turns something, as a unit vector. */
        @Nullable Vec3 hinge,

        /** Multiplies the commanded deflection; {@code +1} or {@code -1}. */
        int commandSign,

        /** Where the reading came from. */
        SensorSource source,

        /** A sentence for the watcher; may be empty. */
        String note) {

    /** Nothing has been read. */
    public static final DeviceGeometry UNKNOWN = new DeviceGeometry(
            null, null, 1, SensorSource.NONE, "not probed");

    /** Below this the reading carries no direction to speak of. */
    private static final double MIN_LENGTH = 1.0e-6;

    /**
     * @param thrust      the fixed direction along which thrust moves the craft
     * @param hinge       the axis about which a steering input turns it
     * @param commandSign negative values become {@code -1}, all others {@code +1}
     * @param source      where the reading came from
     * @param note        a sentence for the watcher; may be empty
     */
    public DeviceGeometry {
        // Runs for every construction, including the factories, which already pass a unit vector;
        // normalising it again leaves it unchanged apart from rounding.
        thrust = normalised(thrust);
        hinge = normalised(hinge);
        // Any value collapses to a sign: -3 becomes -1, while 0 and 5 both become +1.
        commandSign = commandSign < 0 ? -1 : 1;
        // Source and note are never null afterwards; a null note becomes the empty string.
        if (source == null) source = SensorSource.NONE;
        if (note == null) note = "";
    }

    /** A device that pushes the craft. */
    public static DeviceGeometry pushing(@Nullable final Vec3 thrust, final SensorSource source) {
        final Vec3 direction = normalised(thrust);
        // A zero, near-zero or non-finite thrust yields unavailable, whose source is NONE whatever
        // source was passed.
        return direction == null
                ? unavailable("This block reports no thrust direction.")
                : new DeviceGeometry(direction, null, 1, source, "");
    }

    /**
     * A device that turns something about {@code hinge}.
     *
     * @param commandSign {@code -1} when the device turns the other way
     */
    public static DeviceGeometry swinging(
            @Nullable final Vec3 hinge, final int commandSign, final SensorSource source) {
        final Vec3 axis = normalised(hinge);
        // commandSign is passed through unchecked here; the constructor clamps it, so
        // swinging(axis, 0, source) holds +1.
        return axis == null
                ? unavailable("This bearing reports no hinge axis.")
                : new DeviceGeometry(null, axis, commandSign, source, "");
    }

    /** No direction could be read; {@code reason} says why. */
    public static DeviceGeometry unavailable(final String reason) {
        return new DeviceGeometry(null, null, 1, SensorSource.NONE, reason);
    }

    /** A signal channel, which has no direction at all. */
    public static DeviceGeometry notSpatial() {
        return new DeviceGeometry(null, null, 1, SensorSource.NONE,
                "A signal channel has no direction, which is fine.");
    }

    public boolean hasThrust() {
        return thrust != null;
    }

    public boolean hasHinge() {
        return hinge != null;
    }

    /**
     * Both unavailable and notSpatial answer false here; only their notes tell them apart.
     */
    public boolean isUsable() {
        return thrust != null || hinge != null;
    }

    /**
     * The unit direction of the force this surface makes in the given airflow
     * (hinge crossed with the flow), or {@code null} when there is no hinge, no
     * flow, or the two are parallel.
     */
    @Nullable
    public Vec3 surfaceForce(@Nullable final Vec3 relativeWind) {
        if (hinge == null || relativeWind == null) return null;
        // The hinge is a unit vector but the wind may have any length, so the cross product is
        // normalised again. Example: hinge (1,0,0) and wind (0,0,-2) give (0,2,0), returned as
        // (0,1,0). A wind parallel to the hinge, or one weak enough that the product falls below
        // MIN_LENGTH, gives null.
        return normalised(hinge.cross(relativeWind));
    }

    /** Converts a reading to a unit vector, dropping anything non-finite or near zero. */
    @Nullable
    private static Vec3 normalised(@Nullable final Vec3 value) {
        if (value == null) return null;

        final double x = value.x;
        final double y = value.y;
        final double z = value.z;
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) return null;

        final double length = Math.sqrt(x * x + y * y + z * z);
        // The threshold applies to the raw length: (3,0,4) has length 5 and becomes (0.6,0,0.8),
        // while any reading shorter than 1.0e-6 counts as absent.
        if (length < MIN_LENGTH) return null;

        return new Vec3(x / length, y / length, z / length);
    }
}
