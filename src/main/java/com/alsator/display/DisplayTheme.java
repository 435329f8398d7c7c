/*
 * Enumerates panel themes, each giving a full palette of packed ARGB colors plus overlay strengths
 * for scanlines, bloom, flicker, vignette and ornament. Each constant passes its values to the
 * constructor, which copies them into public final fields that renderers read directly. Small
 * accessors map UI roles such as selection outline, divider, grip handle and entry fill onto
 * existing palette colors. next() cycles through the constants in declaration order and wraps
 * around.
 */
package com.alsator.display;

/**
 * Display color themes. Each theme fully defines the panel palette. All colors are packed ARGB.
 */
public enum DisplayTheme {
    /**
     * Argument order is the display name, then twelve colors: bg, text, grid, accent, dim, border,
     * graph bg, tab bg, tab selected, tab hover, warning, threshold line. After them come scanline
     * opacity, scanline spacing, bloom, flicker, vignette and ornament level.
     */
    DARK("Dark",
        0xEE0E0E1C, 0xFFCCDDEE, 0xFF1A1A33, // bg, text, grid
        0xFF00FF88, 0xFF667788, 0xFFD4AF37, // accent, dim, border
        0xFF0A0A16, 0xFF181830,             // graph bg, tab bg
        0xFF2A2A55, 0xFF222244,             // tab selected, tab hover
        0xFFFF6644,                         // warning
        0x88FF4444,                         // threshold line
        0f, 0, 0f, 0f, 0.10f, 0.2f),             // no scanlines or bloom
    LIGHT("Light",
        0xFFF0F0EA, 0xFF222233, 0xFFCCCCBB, // bg, text, grid
        0xFF2255BB, 0xFF888899, 0xFF5566AA, // accent, dim, border
        0xFFE8E8E0, 0xFFDDDDD5,             // graph bg, tab bg
        0xFFCCCCCC, 0xFFD5D5D0,             // tab selected, tab hover
        0xFFCC4422,                         // warning
        0x88CC4444,                         // threshold line
        0f, 0, 0f, 0f, 0.05f, 0.1f),             // no scanlines or bloom
    /**
     * Only theme with a nonzero flicker, and it has the strongest vignette at 0.35. Its scanlines
     * use opacity 0.18 at spacing 3.
     */
    CRT("CRT",
        0xEE050505, 0xFF33FF33, 0xFF0A2A0A, // bg, text, grid
        0xFF00FF00, 0xFF227722, 0xFF00CC00, // accent, dim, border
        0xFF020802, 0xFF0A0A0A,             // graph bg, tab bg
        0xFF0A2A0A, 0xFF081808,             // tab selected, tab hover
        0xFFFF3300,                         // warning
        0x88FF2200,                         // threshold line
        0.18f, 3, 0.30f, 0.05f, 0.35f, 0.05f),   // scanlines, phosphor bloom, flicker, vignette
    /**
     * Scanlines here use opacity 0.04 at spacing 6, so they are fainter and twice as widely spaced
     * as CRT's 0.18 at 3.
     */
    BLUEPRINT("Blueprint", 0xEE1A2744, 0xFFDDEEFF, 0xFF223355, 0xFF55BBFF, 0xFF6688AA,
        0xFF4488CC, 0xFF152238, 0xFF1C2E4A, 0xFF2A4066, 0xFF223858, 0xFFFF8844, 0x88FF6644,
        0.04f, 6, 0f, 0f, 0.10f, 0.30f),         // faint scanlines
    /**
     * Ornament level 0.85 is the highest of any theme. A small bloom of 0.05 is set even though
     * scanlines are off.
     */
    STEAMPUNK("Steampunk", 0xEE2A1F14, 0xFFF5ECD0, 0xFF3D2E1A, 0xFFD4AF37, 0xFF8B7355,
        0xFFB8860B, 0xFF1E150D, 0xFF2A1F14, 0xFF3D2E1A, 0xFF332816, 0xFFCC3300, 0x88FF2200,
        0f, 0, 0.05f, 0f, 0.20f, 0.85f),        // heaviest ornament
    /**
     * Last declared constant, so next() wraps from here back to DARK.
     */
    CREATE("Create", 0xEE1C1C1E, 0xFFE8D5A3, 0xFF2A2622, 0xFFC89B3C, 0xFF7A6B52,
        0xFFB8860B, 0xFF15120E, 0xFF1E1B16, 0xFF332E24, 0xFF28241C, 0xFFE85030, 0x88E84020,
        0f, 0, 0.10f, 0f, 0.10f, 0.65f);

    /** Warning text color. */
    public final int warn;
    /** Threshold-line color. */
    public final int threshLine;
    /** CRT overlay strengths, 0 = off. */
    public final float scanlineOpacity;
    /**
     * Paired with scanlineOpacity: every theme with opacity 0 also passes spacing 0.
     */
    public final int scanlineSpacing;
    public final float phosphorBloom;    // glow strength (0 off)
    public final float flickerStrength;  // flicker strength (0 off)
    public final float vignetteStrength; // corner darkening (0 off)
    /** Decorative ornament strength 0..1; 0 = plain panel. */
    public final float ornamentLevel;

    /** Selection-outline color for a composed display. */
    public int selectionOutline() { return accent; }

    /** Divider line color. */
    public int chromeDivider() { return border; }

    /** Drag-move grip-handle color. */
    public int handleAccent() { return accent; }

    /** Fill color for a composed entry. */
    public int entryChrome() { return tabSel; }

    /**
     * Human-readable label returned by getDisplayName, kept separate from the enum's name().
     */
    private final String displayName;
    /**
     * Parameters map one to one onto fields and are stored unchecked, so out-of-range strengths or
     * colors pass straight through.
     */
    DisplayTheme(String displayName, int bg, int text, int grid, int accent, int dim, int border,
                 int graphBg, int tabBg, int tabSel, int tabHover, int warn, int threshLine,
                 float scanlineOpacity, int scanlineSpacing, float phosphorBloom, float flickerStrength,
                 float vignetteStrength, float ornamentLevel) {
        this.displayName = displayName;
        this.bg = bg; this.text = text; this.grid = grid;
        this.accent = accent; this.dim = dim; this.border = border;
        this.graphBg = graphBg; this.tabBg = tabBg; this.tabSel = tabSel; this.tabHover = tabHover;
        this.warn = warn; this.threshLine = threshLine;
        this.scanlineOpacity = scanlineOpacity; this.scanlineSpacing = scanlineSpacing;
        this.phosphorBloom = phosphorBloom; this.flickerStrength = flickerStrength;
        this.vignetteStrength = vignetteStrength;
        this.ornamentLevel = ornamentLevel;
    }

    /**
     * The palette fields are declared after the constructor. Java allows this because final fields
     * only need to be assigned before the constructor finishes.
     */
    public final int bg;       // panel background
    public final int text;     // primary text
    public final int grid;     // grid lines
    public final int accent;   // accent
    public final int dim;      // secondary text
    public final int border;   // panel border
    public final int graphBg;  // graph fill
    public final int tabBg;    // tab bar background (inactive tab)
    public final int tabSel;   // selected tab
    public final int tabHover; // hovered tab

    public String getDisplayName() { return displayName; }

    /**
     * Wraps by modulo: DARK at ordinal 0 gives LIGHT, and CREATE at ordinal 5 gives (5 + 1) % 6 =
     * 0, which is DARK. Adding or reordering constants changes this cycle.
     */
    public DisplayTheme next() {
        DisplayTheme[] values = values();
        return values[(ordinal() + 1) % values.length];
    }
}
