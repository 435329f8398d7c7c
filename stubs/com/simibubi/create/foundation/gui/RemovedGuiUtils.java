// Stands in for Create's com.simibubi.create.foundation.gui.RemovedGuiUtils.
package com.simibubi.create.foundation.gui;

import java.util.List;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.FormattedText;

public class RemovedGuiUtils {

    public static void drawHoveringText(GuiGraphics graphics, List<? extends FormattedText> textLines, int mouseX,
            int mouseY, int screenWidth, int screenHeight, int maxTextWidth, int backgroundColor, int borderColorStart,
            int borderColorEnd, Font font) {
    }
}
