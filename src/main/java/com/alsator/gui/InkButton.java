/*
 * Draws a clickable button whose whole surface, including fill, outline and label, is painted by
 * renderWidget each frame rather than by the inherited skin. Three static factories wrap a plain
 * string label and pick a Style, and accent() can then recolour a primary fill. Clicking sets the
 * press state and runs the callback. Each render measures the time since the last frame to ease
 * the hover and press values, then chooses colours from the enabled state and style. Labels that
 * are too wide are cut short with an ellipsis.
 */
package com.alsator.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * An {@link AbstractButton} that paints its own surface: a raised fill, an outline, an eased hover,
 * a one-pixel press-in and a diagonal hatch when it is disabled. Label, focus and narration come from
 * {@link AbstractButton}.
 *
 * <p>Three variants: {@link #primary} fills with the accent colour; {@link #of normal} uses the plain
 * fill; {@link #quiet} has no fill until hovered.
 */
class InkButton extends AbstractButton {

    enum Style { PRIMARY, NORMAL, QUIET }

    private final Style style;
    private final Runnable onPress;
    /**
     * Defaults to the brass tone set in the constructor. It is read only by the PRIMARY branch, so
     * setting it on other styles changes nothing.
     */
    private int accent;

    /** Eased hover state, from 0 to 1. */
    private float hoverAnim;
    /** Press state; decays over a few frames after a click. */
    private float pressAnim;
    /**
     * Sentinel for "not yet drawn". The first frame gets a zero time step, so the animations start
     * from rest instead of jumping.
     */
    private long lastFrame = Long.MIN_VALUE;

    InkButton(int x, int y, int width, int height, Component label, Style style, Runnable onPress) {
        super(x, y, width, height, label);
        this.style = style;
        this.onPress = onPress;
        this.accent = 0xFFB58C3E;
    }

    /**
     * The factories differ only in Style. Each wraps the string in a literal Component, so the
     * label is not translated.
     */
    static InkButton of(int x, int y, int width, int height, String label, Runnable onPress) {
        return new InkButton(x, y, width, height, Component.literal(label), Style.NORMAL, onPress);
    }

    static InkButton primary(int x, int y, int width, int height, String label, Runnable onPress) {
        return new InkButton(x, y, width, height, Component.literal(label), Style.PRIMARY, onPress);
    }

    static InkButton quiet(int x, int y, int width, int height, String label, Runnable onPress) {
        return new InkButton(x, y, width, height, Component.literal(label), Style.QUIET, onPress);
    }

    /** Sets the base colour of a primary button's fill. */
    InkButton accent(int argb) {
        this.accent = argb;
        return this;
    }

    @Override
    public void onPress() {
        // The press state is set before the callback runs, so a callback that closes or replaces
        // the screen still leaves the flag set.
        pressAnim = 1f;
        onPress.run();
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        long now = System.nanoTime();
        // The step is measured in 50 ms units, one game tick. A 16.7 ms frame gives about 0.33.
        // The cap of 4 keeps a stalled frame from snapping the animations to their end.
        float dt = lastFrame == Long.MIN_VALUE ? 0f : Math.min(4f, (now - lastFrame) / 50_000_000f);
        lastFrame = now;
        boolean hot = isHoveredOrFocused() && active;
        hoverAnim = UiFx.approach(hoverAnim, hot ? 1f : 0f, dt, 0.55f);
        // The press decays by 0.14 per tick. From 1 it stays above the 0.55 drop threshold for
        // about three ticks, roughly 160 ms.
        pressAnim = Math.max(0f, pressAnim - dt * 0.14f);

        int x = getX(), y = getY(), w = getWidth(), h = getHeight();
        /* Pressing drops the surface a pixel, so a click is visible. */
        int offsetY = pressAnim > 0.55f ? 1 : 0;

        int fill;
        int ink;
        // A disabled button ignores its style for the fill and ink colours.
        if (!active) {
            fill = 0xFFD8CCAE;
            ink = 0xFF9B8F78;
        } else if (style == Style.PRIMARY) {
            // At full hover a primary fill moves only 55% of the way toward the lighter tone, so
            // the accent stays visible.
            fill = UiFx.lerpColor(accent, 0xFFEACB84, hoverAnim * 0.55f);
            ink = 0xFF2A241C;
        } else {
            fill = UiFx.lerpColor(0xFFF5EFDD, 0xFFFFF8E8, hoverAnim);
            ink = 0xFF2A241C;
        }

        // A quiet button draws no fill while it is at rest. Below 0.01 hover it gets only a faint
        // outline, drawn without the press offset.
        if (style == Style.QUIET) {
            if (hoverAnim > 0.01f) {
                g.fill(x, y + offsetY, x + w, y + h + offsetY, UiFx.multiplyAlpha(0xFFFFFFFF, hoverAnim * 0.55f));
                UiFx.outline(g, x, y + offsetY, w, h, UiFx.multiplyAlpha(0xFFB58C3E, hoverAnim));
            } else {
                UiFx.outline(g, x, y, w, h, 0x1F2A241C);
            }
        } else {
            UiFx.raised(g, x, y + offsetY, w, h, fill);
            // The outline of a primary button is always the full accent colour. Other enabled
            // buttons blend it in with hover, and disabled ones use a fixed muted tone.
            UiFx.outline(g, x, y + offsetY, w, h,
                    active ? UiFx.lerpColor(0xFF6E5320, 0xFFB58C3E, style == Style.PRIMARY ? 1f : hoverAnim) : 0xFFCEC0A0);
        }

        if (!active) {
            UiFx.hatch(g, x + 1, y + 1, w - 2, h - 2, 0x14000000, 4);
        }

        Font font = Minecraft.getInstance().font;
        String text = getMessage().getString();
        /* Elide labels that would overflow the border. */
        int inset = 3;
        // Text wider than the button minus 3 pixels each side is cut to leave room for the
        // ellipsis. For a 40-wide button this leaves 34 pixels minus the ellipsis width. The max
        // keeps a very narrow button from asking for a negative width.
        if (font.width(text) > w - inset * 2) {
            text = font.plainSubstrByWidth(text, Math.max(0, w - inset * 2 - font.width("…"))) + "…";
        }
        // The label is centred horizontally, and vertically by treating a line as 8 pixels high.
        // It moves down with the press offset.
        g.drawString(font, text, x + (w - font.width(text)) / 2, y + (h - 8) / 2 + offsetY, ink, false);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }
}
