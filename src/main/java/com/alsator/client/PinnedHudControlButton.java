/*
 * Button for the pinned HUD controls that runs a given Runnable when pressed and draws itself
 * through PinnedHudControlChrome. Each render eases a hover value and a press value toward their
 * targets, shifts the button down by the rounded press value, and passes the time since its first
 * render so the chrome can run its sweep animation.
 */
package com.alsator.client;

import com.alsator.client.hud.HudAnim;
import com.alsator.display.DisplayTheme;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/** Small animated themed button used by the pinned HUD controls. */
public final class PinnedHudControlButton extends AbstractButton {
    private final Supplier<DisplayTheme> themeSupplier;
    private final Runnable action;
    private float hoverProgress;
    private float pressProgress;
    /**
     * -1 marks "never rendered"; the first renderWidget call stores the current time so the sweep
     * starts from phase zero.
     */
    private long firstRenderMs = -1L;

    public PinnedHudControlButton(
        int x,
        int y,
        int width,
        int height,
        Supplier<DisplayTheme> themeSupplier,
        Component message,
        Runnable action
    ) {
        super(x, y, width, height, message);
        this.themeSupplier = themeSupplier;
        this.action = action;
    }

    @Override
    public void onPress() {
        // A null action gives a button that does nothing when pressed.
        if (action != null) {
            action.run();
        }
    }

    @Override
    public void updateWidgetNarration(NarrationElementOutput output) {
        this.defaultButtonNarrationText(output);
    }

    @Override
    public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        DisplayTheme theme = PinnedHudControlChrome.resolveTheme(themeSupplier);
        long now = System.currentTimeMillis();
        if (firstRenderMs < 0L) {
            firstRenderMs = now;
        }
        boolean hot = isHoveredOrFocused();
        boolean pressed = hot && Minecraft.getInstance().mouseHandler.isLeftPressed();
        // Step size per frame, capped at 0.096; e.g. partialTick 0.5 gives 0.025 + 0.016 = 0.041,
        // so hover moves by 0.246 and press by 0.41 toward its target.
        float frameDelta = Math.min(0.08f, partialTick / 20.0f) + 0.016f;
        hoverProgress = HudAnim.approach(hoverProgress, hot ? 1.0f : 0.0f, frameDelta * 6.0f);
        // 1px down-travel is the pressed-state cue.
        pressProgress = HudAnim.approach(pressProgress, pressed ? 1.0f : 0.0f, frameDelta * 10.0f);

        int x = getX();
        // pressProgress rounds to 1 once it reaches 0.5, so the button drops by at most one pixel.
        int y = getY() + Math.round(pressProgress);
        int width = getWidth();
        int height = getHeight();
        PinnedHudControlChrome.drawChrome(graphics, theme, x, y, width, height, active, hoverProgress, pressProgress, now - firstRenderMs);
        PinnedHudControlChrome.drawLabel(graphics, theme, x, y, width, height, getMessage().getString(), active, hot);
    }
}
