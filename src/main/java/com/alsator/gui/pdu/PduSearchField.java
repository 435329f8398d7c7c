/*
 * Holds the query text and focus of a small text box and draws it each frame, recording where the
 * box and its clear control were drawn. Typing and backspace change the text only while focused.
 * Click tests use the rectangles from the latest draw, so draw must run before any click can land.
 */
package com.alsator.gui.pdu;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

import org.lwjgl.glfw.GLFW;

/**
 * A one-line search field 14 pixels tall, with a magnifier glyph, a
 * placeholder while empty and a clear control once text is typed.
 */
public final class PduSearchField {
    public static final int HEIGHT = 14;

    private final String placeholder;
    private final StringBuilder text = new StringBuilder();
    private boolean focused;
    /**
     * Both rectangles are empty until the first draw, and every draw replaces them.
     */
    private PduRect bounds = new PduRect(0, 0, 0, 0);
    private PduRect clearBounds = new PduRect(0, 0, 0, 0);

    public PduSearchField(String placeholder) {
        this.placeholder = placeholder;
    }

    public String text() {
        return text.toString();
    }

    public boolean isEmpty() {
        return text.length() == 0;
    }

    public boolean isFocused() {
        return focused;
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    public void clear() {
        text.setLength(0);
    }

    public boolean charTyped(char chr) {
        // Control characters below 32 and DEL are refused; there is no length limit.
        if (!focused || chr < 32 || chr == 127)
            return false;
        text.append(chr);
        return true;
    }

    public boolean keyPressed(int glfwKey) {
        if (!focused)
            return false;
        // Backspace is consumed even when the text is empty, so it goes no further. Every other
        // key returns false for the caller to handle.
        if (glfwKey == GLFW.GLFW_KEY_BACKSPACE) {
            if (text.length() > 0)
                text.deleteCharAt(text.length() - 1);
            return true;
        }
        return false;
    }

    public void draw(GuiGraphics graphics, Font font,
            int x, int y, int width, int mouseX, int mouseY) {
        bounds = new PduRect(x, y, width, HEIGHT);
        boolean hovered = bounds.contains(mouseX, mouseY);
        graphics.fill(x, y, x + width, y + HEIGHT, focused || hovered
                ? -14472653 : -15065306);
        PduTheme.outline(graphics, x, y, width, HEIGHT, focused
                ? -12761003 : -13748414);
        // A 4-pixel ring with a 2-pixel block at its lower right forms the magnifier.
        PduTheme.outline(graphics, x + 4, y + 4, 4, 4, -11116436);
        graphics.fill(x + 7, y + 7, x + 9, y + 9, -11116436);
        int textX = x + 12;
        int hasText = !isEmpty() ? 1 : 0;
        // The right margin keeps 12 pixels for the clear control when there is text, else 4. With
        // width 100 that leaves 76 or 84 pixels for text.
        int textWidth = x + width - (hasText != 0 ? 12 : 4) - textX;
        if (isEmpty()) {
            graphics.drawString(font, placeholder, textX, y + 3,
                    -11116436, false);
        } else {
            graphics.drawString(font, tail(font, textWidth), textX, y + 3,
                    -1775121, false);
        }
        // The clear control exists only while there is text to clear.
        if (hasText != 0) {
            int clearX = x + width - 9;
            // The hit area starts 2 pixels left of the glyph and spans 10 by 12, a little larger
            // than the drawn x.
            clearBounds = new PduRect(clearX - 2, y + 1, 10, HEIGHT - 2);
            graphics.drawString(font, "x", clearX, y + 3,
                    clearBounds.contains(mouseX, mouseY)
                            ? -1775121
                            : -7694684, false);
        } else {
            clearBounds = new PduRect(0, 0, 0, 0);
        }
        if (focused)
            PduTheme.focusRing(graphics, x, y, width, HEIGHT);
    }

    /** Consumes the click when it lands on the clear control. */
    public boolean clickedClear(double mouseX, double mouseY) {
        if (!clearBounds.contains(mouseX, mouseY))
            return false;
        // Clearing does not change focus.
        clear();
        return true;
    }

    public PduRect bounds() {
        return bounds;
    }

    /** Whether the click lands on the field as it was last drawn. */
    public boolean clicked(double mouseX, double mouseY) {
        return bounds.contains(mouseX, mouseY);
    }

    /** The end of a long query is the part being typed: when it clips, it
     *  clips at the front. */
    private String tail(Font font, int maxWidth) {
        String whole = text.toString();
        if (font.width(whole) <= maxWidth)
            return whole;
        int skip = 0;
        // Drops leading characters one at a time until the rest fits, possibly down to an empty
        // string. A 120-pixel query in 100 pixels loses its first characters until the remainder
        // is at most 100 wide.
        while (skip < whole.length() && font.width(whole.substring(skip)) > maxWidth)
            skip++;
        return whole.substring(skip);
    }
}
