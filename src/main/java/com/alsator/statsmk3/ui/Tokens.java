/*
 * Holds the shared palette and sizing constants used by the widgets, and the integer ARGB helpers
 * that blend and fade them. Every colour is packed as 0xAARRGGBB. alpha, fade and mix work on each
 * 8-bit channel and clamp or round back into 0..255. seriesFor maps a string id to a fixed colour,
 * so the same id gets the same swatch on every call.
 */
package com.alsator.statsmk3.ui;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Named token handles: opaque ARGB colours, spacing, radii, type sizes and
 * data-ink constants, plus colour helpers.
 */
@OnlyIn(Dist.CLIENT)
public final class Tokens {

    private Tokens() {}

    // ── Surface alphabet ─────────────────────────────────────────────
    public static final int CANVAS   = 0xFF0A0B0E;
    /**
     * All of these colours have full alpha, so mix between two of them changes only RGB.
     */
    public static final int SURFACE  = 0xFF111318;
    public static final int RAISED   = 0xFF171A21;
    public static final int OVERLAY  = 0xFF1E222B;
    public static final int LINE     = 0xFF242932;
    public static final int LINE_HI  = 0xFF323844;

    // ── Ink alphabet ─────────────────────────────────────────────────
    public static final int INK      = 0xFFECEEF2;
    public static final int INK_2    = 0xFF98A0AD;
    public static final int INK_3    = 0xFF5F6773;

    // ── Accent alphabet ──────────────────────────────────────────────
    public static final int ACCENT      = 0xFFFF5C90;
    public static final int ACCENT_DEEP = 0xFFF0417A;
    public static final int ACCENT_DIM  = 0xFF4A1E32;

    // ── Data alphabet ────────────────────────────────────────────────

    /** The series colour swatches, picked per id by {@link #seriesFor}. */
    public static final int[] SERIES = {
        0xFF3B82F6, 0xFFF0417A, 0xFFBC8309,
        0xFF0FA97A, 0xFF8B5CF6, 0xFFE4622A,
    };

    public static final int DEVIATION_LO = 0xFF54637A;

    /** The OK status colour. */
    public static final int GOOD = 0xFF34D399;

    /** Caution status colour. */
    public static final int CAUTION  = 0xFFFBBF24;

    /** Critical status colour. */
    public static final int CRITICAL = 0xFFFF5A47;

    // ── Spacing ──────────────────────────────────────────────────────
    public static final int S1 = 4,  S2 = 8,  S3 = 12, S4 = 16,
        S5 = 24, S6 = 32, S7 = 48;

    // ── Geometry ─────────────────────────────────────────────────────
    public static final float R_CHIP  = 4f;   // chip / button / input
    public static final float R_CARD  = 8f;   // card / list row / tile
    public static final float R_PANEL = 12f;  // window / popup

    // ── Type ────────────────────────────────────────────────────────
    public static final int T_MICRO = 10, T_META = 12, T_BODY = 13, T_SUB = 15,
        T_TITLE = 19, T_HEAD = 30, T_HERO = 52;

    // ── Data-ink ──────────────────────────────────────────────────
    public static final float DATA_STROKE     = 2f;
    public static final float BAR_END_RADIUS  = 4f;
    public static final float FILL_GAP        = 2f;

    // ── Interaction & state ───────────────────────────────────────
    public static final int   MIN_HIT        = 8;
    public static final int   HELD           = 0xFFE3B341;
    public static final int   LIMIT          = 0xFFC9483A;

    /** Picks a series colour by a stable 31-multiplier hash of {@code id}. */
    public static int seriesFor(String id) {
        // Null and empty ids share the first swatch, which is also where an empty hash would land.
        if (id == null || id.isEmpty()) return SERIES[0];
        int h = 0;
        // The same 31-multiplier recurrence as String.hashCode, so the choice does not change
        // between runs.
        for (int i = 0; i < id.length(); i++) h = 31 * h + id.charAt(i);
        // floorMod keeps the index within 0..5 even when the hash overflows to a negative value.
        return SERIES[Math.floorMod(h, SERIES.length)];
    }

    // ── Resource-variable colours ─────────────────────────────────
    public static final int GAS    = SERIES[5];
    /**
     * GAS and ENGINE reuse SERIES entries, so they match the swatch seriesFor gives any id that
     * hashes to those slots.
     */
    public static final int ENGINE = SERIES[3];

    // ── The Destination scene ─────────────────────────────────────
    public static final int DESTINATION  = 0xFF3FC8C8;
    public static final int EARTH        = 0xFF5B4128;
    public static final int EARTH_EDGE   = 0xFF8C6A3F;
    public static final int LAMP_WHITE   = 0xFFFFF4E2;
    public static final int LAMP_RED     = 0xFFFF2A1C;
    public static final int LAMP_AMBER   = 0xFFFF9C1E;
    public static final int BEAM_BLUE    = 0xFF4C8DFF;

    // ── Color helpers ────────────────────────────────────────────────

    /** Replaces a colour's alpha with {@code a} in 0..1, RGB untouched. */
    public static int alpha(int argb, float a) {
        // Example: a = 0.5 gives round(127.5) = 128, so 0x80 is the alpha; values outside 0..1
        // clamp to 0 or 255.
        int aa = Math.max(0, Math.min(255, Math.round(a * 255f)));
        return (aa << 24) | (argb & 0x00FFFFFF);
    }

    /** Scales an existing alpha by a factor, RGB untouched. */
    public static int fade(int argb, float mul) {
        int aa = (argb >>> 24) & 0xFF;
        // Example: alpha 0xFF times 0.5 gives 128; a factor above 1 can raise the alpha up to 255.
        return (Math.max(0, Math.min(255, Math.round(aa * mul))) << 24) | (argb & 0x00FFFFFF);
    }

    /** Channel-linear mix of two ARGB colours, {@code t} clamped to 0..1. */
    public static int mix(int from, int to, float t) {
        // t is clamped, so callers may pass spring values that overshoot past 0..1.
        float k = t < 0 ? 0 : (t > 1 ? 1 : t);
        // Alpha is read with an unsigned shift so the sign bit does not spread. Example: black to
        // white at t = 0.5 gives 127.5, rounded to 128 in each channel, 0xFF808080.
        int a = Math.round(((from >>> 24) & 0xFF) + ((((to >>> 24) & 0xFF) - ((from >>> 24) & 0xFF)) * k));
        int r = Math.round(((from >> 16) & 0xFF) + ((((to >> 16) & 0xFF) - ((from >> 16) & 0xFF)) * k));
        int g = Math.round(((from >> 8) & 0xFF)  + ((((to >> 8) & 0xFF)  - ((from >> 8) & 0xFF))  * k));
        int b = Math.round((from & 0xFF)          + (((to & 0xFF)         - (from & 0xFF))         * k));
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /** Traffic-light status colour for a utilization in 0..1. */
    public static int statusFor(float utilization) {
        // Checked from the top down: 0.85 and over is critical, 0.7 up to 0.85 is caution, and
        // everything else, including negatives and NaN, is good.
        if (utilization >= 0.85f) return CRITICAL;
        if (utilization >= 0.7f)  return CAUTION;
        return GOOD;
    }
}
