/*
 * Reads and writes the client's panel display settings through ModConfiguration. It also turns
 * them into the distances at which a panel of a given size keeps full detail or reduced glyphs.
 * Each getter falls back to a fixed default, and each setter drops the change, when the config
 * cannot be reached, so callers never see an exception. fullRangeFor and glyphRangeFor multiply a
 * base distance by the panel's size factor, the Simplify level's range factor and the trim
 * setting.
 */
package com.alsator.client;

import com.alsator.ModConfiguration;

public final class DisplayPrefs {

    /**
     * Base distances before scaling by panel size, Simplify level and trim.
     */
    public static final float BASE_FULL_RANGE = 18.0f;
    public static final float BASE_REDUCED_RANGE = 48.0f;
    public static final float FADE_BAND = 0.3f;

    private DisplayPrefs() {
    }

    public enum Simplify {
        /**
         * An infinite factor makes both computed ranges infinite for any positive trim.
         */
        NEVER("Never", "The face draws everything at any range it renders at",
            Float.POSITIVE_INFINITY),
        FAR("Far", "Holds full detail roughly twice as far as normal", 1.8f),
        BALANCED("Balanced", "Full detail across a room, simplified across the factory", 1.0f),
        AGGRESSIVE("Aggressive", "Simplifies early. Cheapest on a large wall of panels", 0.55f);

        private final String label;
        private final String detail;
        private final float rangeFactor;

        Simplify(String label, String detail, float rangeFactor) {
            this.label = label;
            this.detail = detail;
            this.rangeFactor = rangeFactor;
        }

        public String label() {
            return label;
        }

        public String detail() {
            return detail;
        }

        public float rangeFactor() {
            return rangeFactor;
        }

        /**
         * Matches an enum name ignoring case and surrounding spaces, so " far " gives FAR; null or
         * any unknown text gives BALANCED.
         */
        public static Simplify parse(String raw) {
            if (raw != null) {
                for (Simplify value : values()) {
                    if (value.name().equalsIgnoreCase(raw.trim())) {
                        return value;
                    }
                }
            }
            return BALANCED;
        }
    }

    public static Simplify simplify() {
        // LinkageError is caught as well, so a config class that fails to load also yields the
        // default.
        try {
            return Simplify.parse(ModConfiguration.CLIENT.panelSimplify.get());
        } catch (RuntimeException | LinkageError e) {
            return Simplify.BALANCED;
        }
    }

    public static void setSimplify(Simplify value) {
        try {
            // Saving straight after setting persists every change.
            ModConfiguration.CLIENT.panelSimplify.set(value.name());
            ModConfiguration.CLIENT_SPEC.save();
        } catch (RuntimeException | LinkageError e) {
            // Config not available; the change is dropped.
        }
    }

    public static float rangeTrim() {
        try {
            // The stored value is a Double, unboxed and then narrowed to float.
            return (float) (double) ModConfiguration.CLIENT.panelDetailRangeTrim.get();
        } catch (RuntimeException | LinkageError e) {
            return 1.0f;
        }
    }

    public static boolean crossFade() {
        try {
            return ModConfiguration.CLIENT.panelCrossFade.get();
        } catch (RuntimeException | LinkageError e) {
            return true;
        }
    }

    public static void setCrossFade(boolean value) {
        try {
            ModConfiguration.CLIENT.panelCrossFade.set(value);
            ModConfiguration.CLIENT_SPEC.save();
        } catch (RuntimeException | LinkageError e) {
            // Config not available; the change is dropped.
        }
    }

    public static boolean keepHeader() {
        try {
            return ModConfiguration.CLIENT.panelKeepHeader.get();
        } catch (RuntimeException | LinkageError e) {
            return true;
        }
    }

    public static void setKeepHeader(boolean value) {
        try {
            ModConfiguration.CLIENT.panelKeepHeader.set(value);
            ModConfiguration.CLIENT_SPEC.save();
        } catch (RuntimeException | LinkageError e) {
            // Config not available; the change is dropped.
        }
    }

    public static int maxRenderDistance() {
        try {
            return ModConfiguration.CLIENT.maxRenderDistance.get();
        } catch (RuntimeException | LinkageError e) {
            return 128;
        }
    }

    public static void setMaxRenderDistance(int value) {
        try {
            // Example: 200 is stored as 128, and 4 as 16.
            ModConfiguration.CLIENT.maxRenderDistance.set(Math.max(16,
                Math.min(128, value)));
            ModConfiguration.CLIENT_SPEC.save();
        } catch (RuntimeException | LinkageError e) {
            // Config not available; the change is dropped.
        }
    }

    // A panel's size counts its area, as the side of a square of equal area,
    // blended evenly with its short edge.
    private static final float SIZE_EDGE_BLEND = 0.5f;

    // Upper bound on the size factor, so a very large panel cannot stretch the
    // ranges without limit.
    private static final float SIZE_FACTOR_MAX = 4.0f;

    /**
     * The range multiplier a panel of {@code width} by {@code height} blocks
     * earns: at least 1, at most {@link #SIZE_FACTOR_MAX}.
     */
    public static float sizeFactor(int width, int height) {
        // Zero or negative sizes count as one block.
        int w = Math.max(1, width);
        int h = Math.max(1, height);
        // Example: a 4 by 2 panel gives sqrt(8) * 0.5 + 2 * 0.5 = 1.41 + 1 = 2.41. A 1 by 1 panel
        // gives exactly 1, and a 10 by 10 panel gives 10, capped to 4.
        float factor = (float) Math.sqrt((double) w * h) * SIZE_EDGE_BLEND
            + Math.min(w, h) * (1.0f - SIZE_EDGE_BLEND);
        return factor < 1.0f ? 1.0f : Math.min(factor, SIZE_FACTOR_MAX);
    }

    public static float fullRangeFor(int width, int height) {
        // Example: a 4 by 2 panel at BALANCED with trim 1 gets 18 * 2.41 = 43.5 for full detail
        // and 48 * 2.41 = 115.9 for glyphs. The config is read again on every call.
        return BASE_FULL_RANGE * sizeFactor(width, height) * simplify().rangeFactor() * rangeTrim();
    }

    public static float glyphRangeFor(int width, int height) {
        return BASE_REDUCED_RANGE * sizeFactor(width, height) * simplify().rangeFactor() * rangeTrim();
    }
}
