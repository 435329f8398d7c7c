/*
 * Builds each kind's upward-facing block shape from its flange and body rectangles, scaling pixels
 * to block units, and caches it per kind so each shape is built once.
 */
package com.alsator.vehiclelight;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Shapes of each kind facing up, built from its flange and body and cached.
 */
public final class VehicleLightShapes {

    private static final Map<VehicleLightKind, VoxelShape> UP = new EnumMap<>(VehicleLightKind.class);

    private VehicleLightShapes() {
    }

    /**
     * synchronized guards the EnumMap, which is not thread-safe, around computeIfAbsent.
     */
    public static synchronized VoxelShape up(VehicleLightKind kind) {
        return UP.computeIfAbsent(kind, k -> {
            // For WHITE this gives a plate from 2/16 to 14/16 in x and 3/16 to 13/16 in z, with a
            // body from 1/16 up to its bezelTop of 5/16.
            float[] flange = k.flange();
            float[] body = k.body();
            // A one-pixel flange plate, with the body on top up to the bezel.
            return Shapes.or(
                    Shapes.box(flange[0] / 16.0, 0, flange[1] / 16.0, flange[2] / 16.0, 0.0625, flange[3] / 16.0),
                    Shapes.box(body[0] / 16.0, 0.0625, body[1] / 16.0, body[2] / 16.0, k.bezelTop() / 16.0, body[3] / 16.0));
        });
    }
}
