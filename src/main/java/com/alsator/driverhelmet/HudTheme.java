/*
 * Defines the HUD colour palettes as RGB ints without alpha, with a separate plate opacity.
 * Helmets store only the ordinal, so of() maps a stored number back to a theme with a fallback and
 * next() steps through the cycle. Reordering or inserting constants remaps every stored helmet.
 */
package com.alsator.driverhelmet;

/**
 * Colour palettes the helmet HUD can wear, stored on the helmet by ordinal.
 */
public enum HudTheme {
    /**
     * Arguments run: id, plate, plateAlpha, stripe, text, primary, cool, ok, warn, bad, shiftLow,
     * shiftMid, shiftHigh.
     */
    TELEMETRY("telemetry", 0x14161B, 0.82D,
            0xFFB23A, 0xF2E6CF,
            0xFFB23A,
            0x7FA4FF, 0x62FF8C, 0xFFB23A, 0xFF5245, 0x62FF8C, 0xFFB23A, 0x7FA4FF),

    DARK("dark", 0x07080A, 0.9D,
            0x3A4150, 0xB9C2CF,
            0xE6EEF7,
            0x6FB8D6, 0x7FD6A8, 0xD9A441, 0xE05A50, 0x6FB8D6, 0x9FD3E6, 0xE6EEF7),

    RACING("racing", 0x000000, 0.86D,
            0xE10600, 0xFFFFFF,
            0xFFD400,
            0x2EA8FF, 0x00D26A, 0xFFD400, 0xE10600, 0x00D26A, 0xE10600, 0x2E6BFF),

    CREATE("create", 0x2B2620, 0.86D,
            0xE4B04A, 0xF1E3C2,
            0xFF9A3C,
            0x7FC8E8, 0x8BD66B, 0xE4B04A, 0xE0613E, 0xD17A45, 0xE4B04A, 0xFF9A3C),

    PUNK("punk", 0x000000, 0.88D,
            0xE0143A, 0xC9CED6,
            0xFF2E3C,
            0x7FE0FF, 0x4DFF88, 0xFFB22E, 0xFF3CC8, 0xB8102A, 0xFF2E3C, 0xFF9AA2);

    /**
     * Lowercase name kept alongside the constant.
     */
    public final String id;

    /** Plate colour, drawn at {@link #plateAlpha}. */
    public final int plate;
    /**
     * Opacity from 0 to 1 applied to plate.
     */
    public final double plateAlpha;
    public final int stripe;
    /** Text colour on the plate. */
    public final int text;
    public final int primary;
    public final int cool;

    /** State colours. */
    public final int ok;
    public final int warn;
    public final int bad;

    /** Shift-light steps. */
    public final int shiftLow, shiftMid, shiftHigh;

    HudTheme(String id, int plate, double plateAlpha, int stripe, int text, int primary, int cool,
             int ok, int warn, int bad,
             int shiftLow, int shiftMid, int shiftHigh) {
        this.id = id;
        this.plate = plate;
        this.plateAlpha = plateAlpha;
        this.stripe = stripe;
        this.text = text;
        this.primary = primary;
        this.cool = cool;
        this.ok = ok;
        this.warn = warn;
        this.bad = bad;
        this.shiftLow = shiftLow;
        this.shiftMid = shiftMid;
        this.shiftHigh = shiftHigh;
    }

    /** Whether the helmet's LED bar is shown to other players. */
    public boolean glows() {
        // Only PUNK glows; HelmetGlowPacket drops frames from helmets in any other theme.
        return this == PUNK;
    }

    /** Unknown ordinals fall back to {@link #TELEMETRY}. */
    public static HudTheme of(int ordinal) {
        HudTheme[] themes = values();
        // For example, -1 and 5 both give TELEMETRY.
        return ordinal >= 0 && ordinal < themes.length ? themes[ordinal] : TELEMETRY;
    }

    /** The next theme in the cycle. */
    public static HudTheme next(int ordinal) {
        // Wraps at the end, so PUNK (4) goes to (4 + 1) % 5 = 0, TELEMETRY; an invalid ordinal is
        // treated as TELEMETRY and so yields DARK.
        return values()[(of(ordinal).ordinal() + 1) % values().length];
    }
}
