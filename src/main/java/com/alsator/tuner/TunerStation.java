/*
 * One list entry a host offers. shownAt decides whether it is visible from the current range and
 * tuned id, and column reads a bit from the style flags.
 */
package com.alsator.tuner;

/**
 * One station a host can be tuned to — an entry in the tuner's list.
 *
 * @param id        the value written to the host
 * @param labelKey  translation key for the station's main line
 * @param subLabel  dim second line
 * @param icon      icon item id
 * @param colour    the colour for this station
 * @param minRange  the range from which this station is shown (0 = only when tuned)
 * @param style     bit-flags of the STYLE_* constants below
 * @param dial      the value this station sits at on the dial
 */
public record TunerStation(String id, String labelKey, String subLabel, String icon, int colour,
                           int minRange, int style, int dial) {

    /** Draw the column view for this station. */
    public static final int STYLE_COLUMN = 1;

    /**
     * A station is shown once the range reaches {@code minRange}, or when it is the currently tuned
     * station.
     */
    public boolean shownAt(int range, String tunedId) {
        // A minRange of 0 or less never shows by range, only while tuned. A minRange of 3 shows at
        // range 3 and above.
        return (minRange > 0 && minRange <= range) || id.equals(tunedId);
    }

    /** Whether the column style flag is set. */
    public boolean column() { return (style & STYLE_COLUMN) != 0; }
}
