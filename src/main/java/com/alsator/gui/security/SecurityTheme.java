/*
 * Holds the fixed colour palette, the shared heights, and static drawing helpers that each take a
 * PanelSurface and paint one widget into a given Rect. Nothing is stored between calls, so views
 * can call these helpers in any order during a frame. Every helper reads only its arguments and
 * the constants here. A device row's colour comes from its class and state via outlineColor, and
 * level chips take the five-step ladder tables. Chip widths are measured from the label, so a
 * caller can place the next piece from the returned rect.
 */
package com.alsator.gui.security;

import com.alsator.network.SecuritySyncPacket;
import com.alsator.power.SecurityDevice;
import com.alsator.statsmk3.ui.PanelSurface;
import com.alsator.statsmk3.ui.Rect;
import com.alsator.statsmk3.ui.Text;

import java.util.Locale;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Palette, geometry and shared drawing helpers for the security views.
 *
 * <p>The colours, the row outline, chips, buttons, options, bars, toggles and
 * avatars are decided here once, and every view calls into them.
 */
@OnlyIn(Dist.CLIENT)
public final class SecurityTheme {

    private SecurityTheme() {}

    // ---- Surfaces --------------------------------------------------------
    public static final int CANVAS     = 0xFFF6FAF7;
    /**
     * Colours are packed ARGB ints with a full alpha byte, the form every PanelSurface call here
     * takes.
     */
    public static final int CARD       = 0xFFFFFFFF;
    public static final int CARD_HOT   = 0xFFF0F6F2;
    public static final int LINE       = 0xFFE2EAE5;
    public static final int TEXT       = 0xFF0F1A14;
    public static final int TEXT_DIM   = 0xFF5B6B62;
    public static final int TEXT_FAINT = 0xFF67766D;
    public static final int OFF        = 0xFFC3CEC7;

    /** Text scale for labels, chips, buttons and notes. */
    public static final float MICRO = 2F / 3F;

    // ---- Status colours --------------------------------------------------
    public static final int GREEN       = 0xFF18A957;
    public static final int GREEN_DEEP  = 0xFF0E7A3E;
    public static final int GREEN_WASH  = 0xFFE7F6EC;
    public static final int GREEN_EDGE  = 0xFFBFE4CD;

    public static final int AMBER       = 0xFFE0A03A;
    public static final int AMBER_INK   = 0xFF9A6B1E;
    public static final int AMBER_WASH  = 0xFFFDF4EC;
    public static final int AMBER_EDGE  = 0xFFF0DCC4;

    public static final int RED         = 0xFFD0553F;
    public static final int RED_WASH    = 0xFFFBEAE6;
    public static final int RED_EDGE    = 0xFFF0C6BC;

    public static final int SEAL        = 0xFF8E2F26;
    public static final int SEAL_DEEP   = 0xFF6E241D;
    public static final int SEAL_WASH   = 0xFFF6E5E2;
    public static final int SEAL_EDGE   = 0xFFDCB3AB;

    public static final int STEEL       = 0xFF3A6EA0;
    public static final int STEEL_DEEP  = 0xFF2C5580;
    public static final int STEEL_WASH  = 0xFFE8EFF6;
    public static final int STEEL_EDGE  = 0xFFA9C3DA;

    /**
     * Chip colours for levels 1 to 5; index 0 is never read, because
     * {@link #clamp} keeps every level inside 1..5.
     */
    private static final int[] LADDER_BG   = { 0x00000000, 0xFFF2F6FA, 0xFFEBF1F8, STEEL_WASH, 0xFFDCE8F3, STEEL };
    /**
     * The three ladder tables must stay the same length and index-aligned, since one level reads
     * all three at the same index.
     */
    private static final int[] LADDER_INK  = { 0x00000000, 0xFF6C8FAE, 0xFF5580AB, STEEL,      STEEL_DEEP, 0xFFFFFFFF };
    private static final int[] LADDER_EDGE = { 0x00000000, 0xFFDCE7F1, 0xFFCFDFED, 0xFFBFD4E7, STEEL_EDGE, STEEL_DEEP };

    public static int ladderBg(int level) { return LADDER_BG[clamp(level)]; }
    public static int ladderInk(int level) { return LADDER_INK[clamp(level)]; }
    public static int ladderEdge(int level) { return LADDER_EDGE[clamp(level)]; }

    /**
     * Out-of-range levels are pinned rather than rejected: 0 or -3 draw as level 1, and 9 draws as
     * level 5.
     */
    private static int clamp(int level) { return level < 1 ? 1 : level > 5 ? 5 : level; }

    /**
     * Keeps the RGB of {@code fill} and sets its alpha to 0x22, giving the faint
     * wash a row chip sits on.
     */
    public static int rowChip(int fill) {
        // GREEN 0xFF18A957 becomes 0x2218A957: the mask keeps the low 24 bits and the alpha byte
        // is replaced.
        return (fill & 0x00FFFFFF) | 0x22000000;
    }

    /**
     * The outline colour of a device row, taken from its state. Sensors,
     * repellers and coils each read some states differently from other devices.
     */
    public static int outlineColor(SecuritySyncPacket.Row row) {
        SecurityDevice.DeviceState state = row.stateOf();
        // For a sensor, ACTIVE is drawn red along with the fault states. In any other state, a
        // hazard reads amber, an armed sensor green and a disarmed one OFF grey.
        if (row.isSensor()) {
            return switch (state) {
                case UNPOWERED, BREACHED, OFFLINE, ACTIVE -> RED;
                case DAMAGED                              -> AMBER;
                default                                   -> row.isHazard() ? AMBER
                                                           : row.armed()   ? GREEN : OFF;
            };
        }
        // A repeller without power is red here, not the OFF grey that the general table below
        // gives UNPOWERED.
        if (row.isRepeller() && state == SecurityDevice.DeviceState.UNPOWERED) return RED;
        // A coil that is unpowered or damaged is red, overriding both the OFF and the AMBER from
        // the general table.
        if (row.isCoil() && (state == SecurityDevice.DeviceState.UNPOWERED
                          || state == SecurityDevice.DeviceState.DAMAGED)) return RED;
        // Any state not listed falls to STEEL, for every class that reaches this switch.
        return switch (state) {
            case UNPOWERED          -> OFF;
            case BREACHED, OFFLINE  -> RED;
            case ACTIVE             -> GREEN;
            case DAMAGED            -> AMBER;
            default                 -> STEEL;
        };
    }

    /**
     * These are the heights shared by the views: ROW_H, HEADER_H and CHIP_H fix the row layout,
     * and BTN_H and OPT_H fix the controls.
     */
    public static final float ROW_H   = 26F;
    public static final float HEADER_H = 16F;
    public static final float CHIP_H  = 15F;
    public static final float BTN_H   = 18F;
    public static final float OPT_H   = 20F;

    // ---- The pieces a row is made of -------------------------------------

    /**
     * A small labelled chip, vertically centred on {@code cy} with its left edge
     * at {@code anchorX}; a caller that needs the width keeps the returned rect.
     */
    public static Rect chip(PanelSurface s, float anchorX, float cy,
                            String label, int fill, int ink, int outline) {
        // The width is the label measured at MICRO plus 12, leaving 6 on each side because the
        // label is centred; a label 40 wide gives a chip 52 wide.
        float w = s.textWidth(label, MICRO) + 12F;
        // The top is cy minus half of CHIP_H, so a chip at cy 20 spans 12.5 to 27.5.
        Rect r = new Rect(anchorX, cy - CHIP_H / 2f, w, CHIP_H);
        s.card(r, 4F, fill, outline);
        s.textCenterV(label, r.centerX(), r.centerY(), ink, MICRO);
        return r;
    }

    /** {@code "<level> <word>"} in the ladder colours of {@code level}. */
    public static Rect levelChip(PanelSurface s, float anchorX, float cy, int level, String word) {
        // The label keeps the raw level while the colours use the clamped one, so level 7 reads "7
        // ..." in level-5 colours.
        return chip(s, anchorX, cy, level + " " + word,
            ladderBg(level), ladderInk(level), ladderEdge(level));
    }

    /**
     * The same chip, right-aligned: the anchor is the rect's right edge.
     */
    public static Rect chipRight(PanelSurface s, float right, float cy,
                                 String label, int fill, int ink, int outline) {
        // This must measure exactly as chip does, or the chip's right edge would not land on
        // right.
        float w = s.textWidth(label, MICRO) + 12F;
        return chip(s, right - w, cy, label, fill, ink, outline);
    }

    /**
     * The shared small button. An active button is filled steel, a disabled one
     * takes the canvas fill and faint text.
     */
    public static void button(PanelSurface s, Rect r, String label,
                              boolean active, boolean hot, boolean enabled) {
        // Disabled wins over active and hot: a disabled, active button under the pointer still
        // gets CANVAS, LINE and TEXT_FAINT. Hot only ever changes the fill.
        int fill = !enabled ? CANVAS      : active ? (hot ? STEEL_DEEP  : STEEL)      : (hot ? CARD_HOT : CARD);
        int line = !enabled ? LINE        : active ? STEEL_DEEP  : OFF;
        int ink  = !enabled ? TEXT_FAINT  : active ? 0xFFFFFFFF : TEXT_DIM;
        s.card(r, 4F, fill, line);
        s.textCenterV(label, r.centerX(), r.centerY(), ink, MICRO);
    }

    /**
     * One choice in a row of options: steel wash and ink when selected,
     * highlighted on hover otherwise.
     */
    public static void option(PanelSurface s, Rect r, String title,
                              boolean selected, boolean hot) {
        // Selection overrides hover, and the edge only distinguishes selected from not.
        s.card(r, 4F,
            selected ? STEEL_WASH : hot ? CARD_HOT : CANVAS,
            selected ? STEEL_EDGE : LINE);
        s.textCenterV(title, r.centerX(), r.centerY(),
            selected ? STEEL_DEEP : TEXT_DIM, MICRO);
    }

    /**
     * A list row's card: white with a hairline edge, the hover fill under the
     * pointer and a steel edge when selected, like the rail's selection card.
     */
    public static void card(PanelSurface s, Rect r, boolean hot, boolean selected) {
        // The selected row keeps the plain fill, as the rail does, so the edge alone marks it and
        // chips drawn on the row keep their contrast.
        s.card(r, 8F, hot && !selected ? CARD_HOT : CARD, selected ? STEEL_EDGE : LINE);
    }

    /**
     * A rounded value bar: the track in {@link #LINE}, then the filled part for
     * {@code fraction}, clamped to 0..1.
     */
    public static void bar(PanelSurface s, Rect track, float fraction, int fill) {
        // A radius of half the height makes the track a pill.
        s.roundedRect(track, track.h * 0.5F, LINE);
        // A track 100 wide at fraction 0.3 fills 30, while 1.4 and -0.2 are clamped to fill 100
        // and 0.
        float w = track.w * Math.max(0F, Math.min(1F, fraction));
        // Under half a pixel of fill only the track is drawn; a visible fill is
        // never narrower than the bar is tall.
        if (w > 0.5F) {
            // Widening to track.h keeps both rounded ends whole: with h 6 and w 2, the fill is
            // drawn 6 wide.
            s.roundedRect(new Rect(track.x, track.y, Math.max(track.h, w), track.h),
                          track.h * 0.5F, fill);
        }
    }

    /**
     * A 45-degree hatch over {@code track}: a {@code wash} fill with diagonal
     * {@code stroke} lines every 6 pixels, clipped to the track.
     */
    public static void hatch(PanelSurface s, Rect track, int wash, int stroke) {
        s.roundedRect(track, 4F, wash);
        s.clip(track);
        // Each stroke runs from the bottom edge at x+d to the top at x+d+h, rising h over a run of
        // h, hence 45 degrees. Starting d at -h and running past w+h lets strokes through both
        // corners cover the whole track, and the clip trims the overshoot.
        for (float d = -track.h; d < track.w + track.h; d += 6F) {
            s.line(track.x + d, track.bottom(), track.x + d + track.h, track.y, 1.6F, stroke);
        }
        // Each clip call here is paired with unclip before returning.
        s.unclip();
    }

    /**
     * A switch: green when on, grey when off, with a white knob. Hovering tints
     * it lighter when on and darker when off.
     */
    public static void toggle(PanelSurface s, Rect r, boolean on, boolean hot) {
        int fill = on ? GREEN : OFF;
        s.roundedRect(r, r.h * 0.5F, fill);
        // The hover tint is a second pass at alpha 0x22: white lightens the green, black darkens
        // the grey.
        if (hot) s.roundedRect(r, r.h * 0.5F, on ? 0x22FFFFFF : 0x22000000);
        // The knob is a circle of diameter h minus 2, inset 1 from the edges. It sits at the right
        // end when on and at the left end when off.
        float kr = r.h - 2F;
        float kx = on ? r.right() - kr - 1f : r.x + 1f;
        s.roundedRect(new Rect(kx, r.y + 1f, kr, kr), kr * 0.5F, 0xFFFFFFFF);
    }

    /**
     * A rounded square with the first letter of {@code name}, or {@code "?"}
     * without one. Steel with white text when {@code hasArmed}, light otherwise.
     */
    public static void avatar(PanelSurface s, Rect r, String name, boolean hasArmed) {
        int fill = hasArmed ? STEEL : CARD_HOT;
        s.roundedRect(r, 4F, fill);
        // Only the first char is taken, upper-cased with Locale.ROOT so the result does not depend
        // on the system locale; null and empty both give "?".
        String initial = (name == null || name.isEmpty()) ? "?" : name.substring(0, 1).toUpperCase(Locale.ROOT);
        s.textCenterV(initial, r.centerX(), r.centerY(), hasArmed ? 0xFFFFFFFF : TEXT_DIM, 1.0F);
    }

    /** A section label, drawn as tracked faint micro text. */
    public static void head(PanelSurface s, float x, float y, String label) {
        s.text(Text.track(label), x, y, TEXT_FAINT, MICRO);
    }
}
