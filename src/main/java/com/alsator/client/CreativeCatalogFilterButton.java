/*
 * Draws a tab-shaped button to the left of a panel edge and runs a callback when it is clicked. On
 * each frame, renderWidget measures the elapsed time and eases selection and hover progress toward
 * 0 or 1. From those values it derives how far the tab leans outward, how far it overlaps the
 * panel and its face colour, then draws the stepped body, the accent stripe and the item icon.
 * Selection is polled from the supplier on every frame, so the owner of that state decides which
 * tab is selected.
 */
package com.alsator.client;

import java.util.function.BooleanSupplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/**
 * A vertical tab fixed to the left edge of the creative panel. It juts outward
 * only while selected or hovered, and keeps the same hit area while its tinted
 * face animates to the selected state.
 */
final class CreativeCatalogFilterButton extends AbstractWidget {
    static final int TAB_WIDTH = 26;
    static final int TAB_HEIGHT = 20;
    private static final int SELECT_POP = 2;
    private static final int SELECT_MERGE = 3;
    static final int HIT_PADDING = 2;

    private static final int OUTLINE = 0xFF000000;
    private static final int HIGHLIGHT = 0xFFFFFFFF;
    private static final int SHADOW = 0xFF555555;
    private static final int FACE_RESTING = 0xFF8B8B8B;
    private static final int FACE_SELECTED = 0xFFC6C6C6;
    private static final int ACCENT = 0xFFE4A93C;
    private static final float EASE_RATE = 11.0F;

    private final int panelLeft;
    private final ItemStack icon;
    private final BooleanSupplier selected;
    private final Runnable onSelect;
    private float selectProgress;
    private float hoverProgress;
    private long lastFrameNanos;

    CreativeCatalogFilterButton(int panelLeft, int y, ItemStack icon, Component name, Component tooltip,
            BooleanSupplier selected, Runnable onSelect) {
        // The hit area runs from TAB_WIDTH + HIT_PADDING left of panelLeft up to panelLeft. The
        // drawn lean is at most 2 px, which fits inside HIT_PADDING, so the clickable region stays
        // fixed while the tab moves.
        super(panelLeft - TAB_WIDTH - HIT_PADDING, y, TAB_WIDTH + HIT_PADDING, TAB_HEIGHT, name);
        this.panelLeft = panelLeft;
        this.icon = icon;
        this.selected = selected;
        this.onSelect = onSelect;
        setTooltip(Tooltip.create(tooltip));
        // Progress starts at its final value, so a tab that is already selected does not animate
        // in when the screen is built.
        this.selectProgress = selected.getAsBoolean() ? 1.0F : 0.0F;
    }

    @Override
    protected void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        float dt = frameSeconds();
        selectProgress = approach(selectProgress, selected.getAsBoolean() ? 1.0F : 0.0F, dt);
        hoverProgress = approach(hoverProgress, isHoveredOrFocused() ? 1.0F : 0.0F, dt);

        float sel = selectProgress;
        // Hover lean fades as selection grows. With sel = 1 the lean is 2 px. With sel = 0 and
        // full hover it is 1 px. With sel = 0.5 and full hover it is max(1.0, 0.5), which is 1 px.
        float lean = Math.max(sel * SELECT_POP, hoverProgress * (1.0F - sel));
        int x0 = panelLeft - TAB_WIDTH - Math.round(lean);
        // A selected tab extends up to 3 px past panelLeft, so it overlaps the panel it belongs
        // to.
        int x1 = panelLeft + Math.round(sel * SELECT_MERGE);
        int y0 = getY();
        int y1 = y0 + TAB_HEIGHT;

        // Hover alone moves the face only 45% of the way toward the selected colour. Full
        // selection reaches it completely.
        int face = lerpColor(FACE_RESTING, FACE_SELECTED, Math.max(sel, hoverProgress * 0.45F));
        drawTabBody(guiGraphics, x0, y0, x1, y1, face);

        // The stripe's alpha follows selection progress. The stripe is skipped at or below 0.01
        // and is painted over the left highlight column.
        if (sel > 0.01F) {
            int accent = withAlpha(ACCENT, sel);
            guiGraphics.fill(x0 + 1, y0 + 2, x0 + 2, y1 - 2, accent);
        }

        guiGraphics.pose().pushPose();
        // The item is raised in depth so it renders above the flat fills beneath it.
        guiGraphics.pose().translate(0.0F, 0.0F, 100.0F);
        guiGraphics.renderItem(icon, x0 + 5, y0 + 2);
        guiGraphics.pose().popPose();
    }

    /**
     * The face rows are inset 2, 1, 0, 1, 2 px to give cut corners. Highlight, shadow and outline
     * are then layered on top, in that order. The right edge at x1 is never outlined, so the tab
     * joins the panel seamlessly.
     */
    private static void drawTabBody(GuiGraphics guiGraphics, int x0, int y0, int x1, int y1, int face) {
        guiGraphics.fill(x0 + 2, y0, x1, y0 + 1, face);
        guiGraphics.fill(x0 + 1, y0 + 1, x1, y0 + 2, face);
        guiGraphics.fill(x0, y0 + 2, x1, y1 - 2, face);
        guiGraphics.fill(x0 + 1, y1 - 2, x1, y1 - 1, face);
        guiGraphics.fill(x0 + 2, y1 - 1, x1, y1, face);

        guiGraphics.fill(x0 + 2, y0 + 1, x1, y0 + 2, HIGHLIGHT);
        guiGraphics.fill(x0 + 1, y0 + 2, x0 + 2, y1 - 2, HIGHLIGHT);

        guiGraphics.fill(x0 + 2, y1 - 2, x1, y1 - 1, SHADOW);

        guiGraphics.fill(x0 + 2, y0, x1, y0 + 1, OUTLINE);
        guiGraphics.fill(x0 + 1, y0 + 1, x0 + 2, y0 + 2, OUTLINE);
        guiGraphics.fill(x0, y0 + 2, x0 + 1, y1 - 2, OUTLINE);
        guiGraphics.fill(x0 + 1, y1 - 2, x0 + 2, y1 - 1, OUTLINE);
        guiGraphics.fill(x0 + 2, y1 - 1, x1, y1, OUTLINE);
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        onSelect.run();
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }

    /**
     * The first call returns 0, which makes approach leave the values unchanged. Later gaps are
     * capped at 0.1 s, so after a stall a value moves at most about 67% of the way toward its
     * target in one frame.
     */
    private float frameSeconds() {
        long now = System.nanoTime();
        long previous = lastFrameNanos;
        lastFrameNanos = now;
        if (previous == 0L) return 0.0F;
        return Mth.clamp((now - previous) / 1_000_000_000.0F, 0.0F, 0.1F);
    }

    /**
     * This is exponential easing that does not depend on frame rate. At 60 fps, dt ≈ 0.0167 gives
     * a blend of about 0.167 per frame. The value snaps to the target once it is within 0.001.
     */
    private static float approach(float current, float target, float dt) {
        if (dt <= 0.0F) return current;
        float blend = 1.0F - (float) Math.exp(-EASE_RATE * dt);
        float next = current + (target - current) * blend;
        return Math.abs(target - next) < 0.001F ? target : next;
    }

    /**
     * Only the RGB channels are interpolated, and the result is always fully opaque.
     */
    private static int lerpColor(int from, int to, float t) {
        float clamped = Mth.clamp(t, 0.0F, 1.0F);
        int r = Mth.lerpInt(clamped, (from >> 16) & 0xFF, (to >> 16) & 0xFF);
        int g = Mth.lerpInt(clamped, (from >> 8) & 0xFF, (to >> 8) & 0xFF);
        int b = Mth.lerpInt(clamped, from & 0xFF, to & 0xFF);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /**
     * The alpha byte is replaced by the given alpha. For example, 0.5 becomes 128.
     */
    private static int withAlpha(int color, float alpha) {
        int alphaByte = Mth.clamp(Math.round(alpha * 255.0F), 0, 255);
        return (alphaByte << 24) | (color & 0x00FFFFFF);
    }
}
