/*
 * Sets the coordinate contract shared by dynamic light sources. The sealed permits list limits
 * implementations to PointLight and BeamLight.
 */
package com.alsator.dynlight;

/**
 * A single dynamic light source to be resolved into block emissions.
 *
 * <p>Positions are continuous world coordinates.
 */
public sealed interface Light permits PointLight, BeamLight {

    /** X coordinate of the light's emission origin. */
    double x();

    /** Y coordinate of the light's emission origin. */
    double y();

    /** Z coordinate of the light's emission origin. */
    double z();

    /** {@code true} when every emission coordinate is a finite number. */
    default boolean isValid() {
        // A NaN or infinite value on any axis fails this check.
        return Double.isFinite(x()) && Double.isFinite(y()) && Double.isFinite(z());
    }
}
