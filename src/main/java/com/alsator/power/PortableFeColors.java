/*
 * Gives each transfer mode its display colour on brass and dark backgrounds, its formatting code
 * and its arrow glyph. DRAW gets the orange set, and every other mode gets green. A fill fraction
 * is graded from red to green.
 */
package com.alsator.power;

public final class PortableFeColors {
    private PortableFeColors() {}

    public static final int CHARGE_ON_BRASS = 0x1E6B24;
    public static final int CHARGE_ON_DARK = 0x55FF55;
    public static final String CHARGE_CODE = "§a";
    public static final String CHARGE_GLYPH = "▲";

    public static final int DRAW_ON_BRASS = 0xA8430A;
    public static final int DRAW_ON_DARK = 0xFFAA00;
    public static final String DRAW_CODE = "§6";
    public static final String DRAW_GLYPH = "▼";

    public static int onBrass(PortableFeTransfer.Mode mode) {
        return mode == PortableFeTransfer.Mode.DRAW ? DRAW_ON_BRASS : CHARGE_ON_BRASS;
    }

    public static int onDark(PortableFeTransfer.Mode mode) {
        return mode == PortableFeTransfer.Mode.DRAW ? DRAW_ON_DARK : CHARGE_ON_DARK;
    }

    public static String code(PortableFeTransfer.Mode mode) {
        return mode == PortableFeTransfer.Mode.DRAW ? DRAW_CODE : CHARGE_CODE;
    }

    public static String glyph(PortableFeTransfer.Mode mode) {
        return mode == PortableFeTransfer.Mode.DRAW ? DRAW_GLYPH : CHARGE_GLYPH;
    }

    /**
     * Below 0.2 gives red, below 0.6 gives orange, and anything else gives green. For example, 0.5
     * gives orange.
     */
    public static int fillOnDark(double fraction) {
        if (fraction < 0.2) return 0xFF5555;
        if (fraction < 0.6) return 0xFFAA00;
        return 0x55FF55;
    }
}
