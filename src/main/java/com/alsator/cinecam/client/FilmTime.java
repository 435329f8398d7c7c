/*
 * Moves the game's render clock to a film frame's own partial tick and back, and pins the main
 * camera's eye height. Both reach private host fields by reflection (the timer's partial-tick
 * residual, the camera's eyeHeight and eyeHeightOld), so where they are not found shift reports
 * false and the eye height is left alone. shift keeps the first saved residual until restore,
 * so a second shift in the same frame cannot lose it; restore does nothing when nothing moved.
 */
package com.alsator.cinecam.client;

import com.alsator.flight.bridge.ReflectionAccessors;

import java.lang.reflect.Field;

import javax.annotation.Nullable;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;

/** The frame's time and the eye height it is drawn with. */
final class FilmTime {
    /** The residual the timer had before the shift, valid while shifted is true. */
    private static float saved;
    private static boolean shifted;

    private FilmTime() {
    }

    /** Makes the level draw at {@code partial}; false when the clock can't be moved. */
    static boolean shift(Minecraft mc, float partial) {
        Object timer = mc.getTimer();
        Field residual = ReflectionAccessors.field(timer.getClass(), "deltaTickResidual");
        if (residual == null) return false;
        try {
            float before = residual.getFloat(timer);
            residual.setFloat(timer, partial);
            if (!shifted) saved = before;
            shifted = true;
            return true;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }

    /** Puts back the partial tick the timer had before the first shift. */
    static void restore(Minecraft mc) {
        if (!shifted) return;
        shifted = false;
        Object timer = mc.getTimer();
        Field residual = ReflectionAccessors.field(timer.getClass(), "deltaTickResidual");
        try {
            if (residual != null) residual.setFloat(timer, saved);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // The timer recomputes its residual every frame, so a missed write only lasts one.
        }
    }

    /**
     * Sets both the camera's eye height and its previous one to {@code height}, so it isn't
     * eased from another entity's; returns the two old values, or null if they can't be read.
     */
    @Nullable
    static float[] eyeHeight(Camera camera, float height) {
        float[] old = read(camera);
        if (old != null) eyeHeight(camera, new float[] {height, height});
        return old;
    }

    /** Puts back the values eyeHeight returned. */
    static void eyeHeight(Camera camera, @Nullable float[] heights) {
        Field now = ReflectionAccessors.field(Camera.class, "eyeHeight");
        Field old = ReflectionAccessors.field(Camera.class, "eyeHeightOld");
        if (heights == null || now == null || old == null) return;
        try {
            now.setFloat(camera, heights[0]);
            old.setFloat(camera, heights[1]);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
    }

    @Nullable
    private static float[] read(Camera camera) {
        Field now = ReflectionAccessors.field(Camera.class, "eyeHeight");
        Field old = ReflectionAccessors.field(Camera.class, "eyeHeightOld");
        if (now == null || old == null) return null;
        try {
            return new float[] {now.getFloat(camera), old.getFloat(camera)};
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }
}
