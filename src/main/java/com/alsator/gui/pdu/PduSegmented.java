/*
 * Holds a list of labels and a selected index, draws them as adjacent boxes sized to their text,
 * and records each box's left edge. Those edges let later clicks map back to an index. segmentAt
 * and segmentRect give meaningful answers only after draw has run with the current layout.
 */
package com.alsator.gui.pdu;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * A segmented control: options side by side, the selected one highlighted
 * with an under-rule.
 */
public final class PduSegmented {
    private final String[] options;
    private int selected;
    private boolean focused;
    // Bounds recorded by the last draw, used to hit-test the clicks that
    // follow it.
    private final int[] segStarts;
    private int segTop;
    private int segHeight;

    public PduSegmented(String... options) {
        this.options = options.clone();
        // One entry per option plus a closing fence, so segment i spans from segStarts[i] up to
        // segStarts[i + 1].
        this.segStarts = new int[options.length + 1];
    }

    public int selected() {
        return selected;
    }

    public void setSelected(int selected) {
        // An out-of-range index is ignored and the old selection stays.
        if (selected >= 0 && selected < options.length)
            this.selected = selected;
    }

    public int count() {
        return options.length;
    }

    public String option(int index) {
        return options[index];
    }

    public boolean isFocused() {
        return focused;
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    public int width(Font font) {
        int total = 0;
        for (String option : options)
            total += segWidth(font, option);
        return total;
    }

    private static int segWidth(Font font, String option) {
        // 6 pixels of padding on each side; the label is drawn at cursor + 6.
        return font.width(option) + 12;
    }

    public void draw(GuiGraphics graphics, Font font,
            int x, int top, int height, int mouseX, int mouseY) {
        segTop = top;
        segHeight = height;
        int cursor = x;
        for (int i = 0; i < options.length; i++) {
            // With labels 15 and 22 pixels wide drawn from x = 100, the segments are 27 and 34
            // wide and segStarts becomes 100, 127, 161.
            segStarts[i] = cursor;
            int segWidth = segWidth(font, options[i]);
            boolean alit = i == selected;
            boolean hovered = mouseX >= cursor && mouseX < cursor + segWidth
                    && mouseY >= top && mouseY < top + height;
            graphics.fill(cursor, top, cursor + segWidth, top + height, alit
                    ? -14472653
                    : (hovered ? -15065306 : -15591909));
            // (height - 8) / 2 centres an 8-pixel text line vertically.
            graphics.drawString(font, options[i], cursor + 6, top + (height - 8) / 2,
                    alit ? -1775121
                            : -7694684, false);
            if (alit) {
                graphics.fill(cursor + 4, top + height - 2, cursor + segWidth - 4,
                        top + height - 1, -5206970);
            }
            cursor += segWidth;
        }
        // The last fence is the right edge of the final segment, and both segmentRect and
        // segmentAt need it.
        segStarts[options.length] = cursor;
        // One outline around the whole control.
        PduTheme.outline(graphics, x, top, cursor - x, height, -13748414);
        if (focused)
            PduTheme.focusRing(graphics, x, top, cursor - x, height);
    }

    /** The drawn bounds of one segment. */
    public PduRect segmentRect(int index) {
        return new PduRect(segStarts[index], segTop,
                segStarts[index + 1] - segStarts[index], segHeight);
    }

    /** The segment under the cursor, or -1 outside every one. */
    public int segmentAt(double mouseX, double mouseY) {
        // Before any draw, segTop and segHeight are 0, so every mouseY fails here and -1 comes
        // back. In the example row, a click at x 130 lands in segment 1.
        if (options.length == 0 || mouseY < segTop || mouseY >= segTop + segHeight)
            return -1;
        for (int i = 0; i < options.length; i++) {
            if (mouseX >= segStarts[i] && mouseX < segStarts[i + 1])
                return i;
        }
        return -1;
    }
}
