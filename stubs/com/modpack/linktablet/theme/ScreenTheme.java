// Stands in for Link Tablet's com.modpack.linktablet.theme.ScreenTheme.
package com.modpack.linktablet.theme;

public class ScreenTheme {

    public static final ScreenTheme DEFAULT = new ScreenTheme(0xFF1B1F24, 0xFF2A3038, 0xFF232830, 0xFF3A424D,
            0xFF262B33, 0xFF313844, 0xFFE8ECF0, 0xFFA4ADB8, 0xFF6C7682, 0xFF2E9DD8, true);

    public final int bodyOuter;
    public final int bodyInner;
    public final int surfaceLo;
    public final int surfaceHi;
    public final int rowBg;
    public final int rowBgHover;
    public final int textPrimary;
    public final int textMuted;
    public final int textFaint;
    public final int accent;
    public final boolean textShadow;

    public ScreenTheme(int bodyOuter, int bodyInner, int surfaceLo, int surfaceHi, int rowBg, int rowBgHover,
            int textPrimary, int textMuted, int textFaint, int accent, boolean textShadow) {
        this.bodyOuter = bodyOuter;
        this.bodyInner = bodyInner;
        this.surfaceLo = surfaceLo;
        this.surfaceHi = surfaceHi;
        this.rowBg = rowBg;
        this.rowBgHover = rowBgHover;
        this.textPrimary = textPrimary;
        this.textMuted = textMuted;
        this.textFaint = textFaint;
        this.accent = accent;
        this.textShadow = textShadow;
    }
}
