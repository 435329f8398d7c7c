/*
 * Holds the translation keys used to name and group the helmet's key mappings.
 */
package com.alsator.driverhelmet;

/**
 * Translation keys for the helmet's key mappings.
 */
public final class HelmetKeyNames {

    /**
     * Each key needs a matching entry in the language files, or the raw key is shown.
     */
    public static final String VISOR = "key.create_stats.driver_helmet_visor";
    public static final String NIGHT_VISION = "key.create_stats.driver_helmet_night_vision";
    public static final String THEME = "key.create_stats.driver_helmet_theme";
    /** The key mapping category. */
    public static final String CATEGORY = "key.categories.create_stats";

    /**
     * Private, so the class only serves as a holder for constants.
     */
    private HelmetKeyNames() {
    }
}
