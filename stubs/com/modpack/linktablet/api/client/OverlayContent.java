// Stands in for Link Tablet's com.modpack.linktablet.api.client.OverlayContent.
package com.modpack.linktablet.api.client;

import com.modpack.linktablet.theme.ScreenTheme;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

public interface OverlayContent {

    int height(int width);

    void render(GuiGraphics graphics, Font font, ScreenTheme theme, int x, int y, int width, int mouseX, int mouseY,
            boolean hovered, int index, int count);

    default boolean mouseClicked(double mouseX, double mouseY, int button, int x, int y, int width) {
        return false;
    }
}
