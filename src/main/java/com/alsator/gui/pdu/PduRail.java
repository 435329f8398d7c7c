/*
 * Draws a vertical rail of page icons, shades the hovered slot, brightens the active and hovered
 * glyphs, and adds the hovered item's tooltip to the caller's list. draw records the bounds, the
 * slot pitch and each slot's top. itemAt and itemRect answer from those recorded values, so they
 * reflect the last frame. Before the first draw the bounds are empty, so itemAt returns -1. A
 * marker glides toward the active slot's top over successive draws through Ease.ease.
 */
package com.alsator.gui.pdu;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * A vertical strip of page icons with a tooltip per icon.
 *
 * <p>The amber marker glides between slots with {@link Ease#ease}; {@link #itemAt}
 * answers against the slot positions, not the marker.
 */
public final class PduRail {

    /**
     * One rail entry: the glyph to draw and its tooltip.
     *
     * <p>{@code iconId}: one of the {@link PduIcons} ids.
     */
    public record Item(String iconId, String tooltip) {}

    private final Item[] items;
    private final int[] itemTops; // recorded each draw for hit-testing
    private int active;
    /**
     * -1 means the marker has not been placed yet. The first draw snaps it to the active slot
     * instead of gliding from the top.
     */
    private float indicatorY = -1f;
    private PduRect bounds = new PduRect(0, 0, 0, 0);
    private int itemH = 22; // recorded each draw for hit-testing

    public PduRail(Item... items) {
        // The constructor copies the varargs array, so later writes to the caller's array do not
        // change the rail.
        this.items = items.clone();
        this.itemTops = new int[items.length];
    }

    public int active() {
        return active;
    }

    /** Out-of-range indices are ignored. */
    public void setActive(int index) {
        if (index >= 0 && index < items.length) active = index;
    }

    public int count() {
        return items.length;
    }

    public void draw(GuiGraphics g, PduRect bounds, int mx, int my, float pt, List<Component> tips) {
        this.bounds = bounds;
        // The rail paints its own opaque background, then a 1 px border in its rightmost column.
        g.fill(bounds.x(), bounds.y(), bounds.right(), bounds.bottom(), 0xFF12161B);
        g.fill(bounds.right() - 1, bounds.y(), bounds.right(), bounds.bottom(), 0xFF2E3742);
        // Equal pitch for all items, clamped to 18..26 px.
        itemH = Mth.clamp((bounds.h() - 8) / Math.max(1, items.length), 18, 26);
        // Smaller glyph for short slots.
        int icon = itemH >= 22 ? 16 : 14;

        // The 4 px top margin matches the 8 subtracted when computing the pitch. For example,
        // height 200 with 8 items gives 192/8 = 24 px per slot and a 16 px glyph.
        int cy = bounds.y() + 4;
        for (int i = 0; i < items.length; i++) {
            // These tops are rewritten on every draw and are what itemAt and itemRect read.
            itemTops[i] = cy;
            boolean isActive = i == active;
            boolean hover = mx >= bounds.x() && mx < bounds.right()
                    && my >= cy && my < cy + itemH;
            if (hover && !isActive) g.fill(bounds.x(), cy, bounds.right(), cy + itemH, 0xFF1A1F26);
            // Idle glyphs are dimmed; active and hovered ones are bright.
            int colour = isActive || hover ? 0xFFE4E9EF : 0xFF8A96A4;
            // Centred on whole pixels.
            int off = (bounds.w() - icon) / 2;
            PduIcons.draw(g, items[i].iconId(), bounds.x() + off, cy + (itemH - icon) / 2, colour);
            // Passing a null list skips tooltip collection.
            if (hover && tips != null) tips.add(Component.literal(items[i].tooltip()));
            cy += itemH;
        }

        float target = itemTops[active];
        // The marker keeps a float position between frames, and pt is passed on to Ease unchanged.
        indicatorY = indicatorY < 0 ? target : Ease.ease(indicatorY, target, 0.30f, pt);
        int iy = Math.round(indicatorY);
        // The marker is a 2 px wide bar on the rail's left edge, inset 2 px from the slot's top
        // and bottom.
        g.fill(bounds.x(), iy + 2, bounds.x() + 2, iy + itemH - 2, 0xFFB08C46);
    }

    /** The slot of an item as of the last draw. */
    public PduRect itemRect(int index) {
        // index must be within 0..count()-1, because itemTops is indexed directly.
        return new PduRect(bounds.x(), itemTops[index], bounds.w(), itemH);
    }

    /** The item under the point, or -1 when there is none. */
    public int itemAt(double mx, double my) {
        // The bounds test covers x, so the loop below only needs to compare y against each
        // recorded slot.
        if (!bounds.contains(mx, my)) return -1;
        for (int i = 0; i < items.length; i++) {
            if (my >= itemTops[i] && my < itemTops[i] + itemH) return i;
        }
        return -1;
    }
}
