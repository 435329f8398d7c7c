/*
 * Holds string keys for style options, kept as shared constants so every caller uses the same
 * spelling for each key.
 */
package com.alsator.display;

public final class InstrumentStyleOptionKeys {
    public static final String SHOW_GLASS = "show_glass";
    public static final String SHOW_RIVETS = "show_rivets";
    public static final String SHOW_WARNING_ZONES = "show_warning_zones";
    public static final String SHOW_LAMPS = "show_lamps";
    public static final String SHOW_SHUTTERS = "show_shutters";
    public static final String SHOW_SPARKLINE = "show_sparkline";
    public static final String SHOW_NUMERIC_CARDS = "show_numeric_cards";
    public static final String SHOW_DECOR_TRIM = "show_decor_trim";
    public static final String HIGH_CONTRAST_TEXT = "high_contrast_text";

    /**
     * The private constructor stops this constants-only class from being instantiated, and final
     * stops it from being subclassed.
     */
    private InstrumentStyleOptionKeys() {
    }
}
