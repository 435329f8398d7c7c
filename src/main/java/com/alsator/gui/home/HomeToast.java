/*
 * Renders one custom toast. Each frame, render paints the recipe toast sprite at the toast's size,
 * the trimmed title and body, and the icon, then reports whether the toast should stay. It keeps
 * no timer of its own: ToastComponent supplies the elapsed time, and visibility becomes HIDE once
 * that reaches 5000 ms times the display-time multiplier.
 */
package com.alsator.gui.home;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * A toast on the recipe toast background: an item icon with a title line and a body line.
 */
public final class HomeToast implements Toast {

    private static final ResourceLocation BACKGROUND = ResourceLocation.withDefaultNamespace("toast/recipe");

    /** Base display time in milliseconds, scaled by the notification time multiplier. */
    private static final long SHOW_MS = 5000;

    private final ItemStack icon;
    private final Component title;
    private final Component body;

    public HomeToast(ItemStack icon, Component title, Component body) {
        this.icon = icon;
        this.title = title;
        this.body = body;
    }

    @Override
    public Visibility render(GuiGraphics graphics, ToastComponent toasts, long timeSinceReset) {
        // The background is drawn first so the text and icon land on top; width() and height()
        // come from the Toast interface.
        graphics.blitSprite(BACKGROUND, 0, 0, width(), height());
        Font font = toasts.getMinecraft().font;
        // Text starts at x 30 and is trimmed to 125px, keeping clear of the 16px icon at (8, 8).
        graphics.drawString(font, HomeKit.trim(font, title.getString(), 125), 30, 7, 0xFF500050, false);
        graphics.drawString(font, HomeKit.trim(font, body.getString(), 125), 30, 18, 0xFF000000, false);
        graphics.renderFakeItem(icon, 8, 8);
        // For example, a multiplier of 2.0 keeps the toast shown until 10000 ms have passed.
        return timeSinceReset >= SHOW_MS * toasts.getNotificationDisplayTimeMultiplier()
                ? Visibility.HIDE
                : Visibility.SHOW;
    }
}
