package com.alsator.lighting.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

/**
 * The theatrical lighting console, drawn in a world: the blurred world behind it is drawn once a frame, before the
 * console's frame, as the game allows only one blur a frame.
 */
@Tag("client")
class LightingConsoleScreenTest {

    @BeforeAll
    static void startClient() {
        standin.Loader.start(true);
    }

    @Test
    void eachFrameBlursTheWorldOnce() {
        Minecraft mc = Minecraft.getInstance();
        int[] blurs = {0};
        LightingConsoleScreen console = new LightingConsoleScreen(null) {
            @Override
            protected void renderBlurredBackground(float partialTick) {
                blurs[0]++;
            }
        };
        console.init(mc, 854, 480);
        console.render(new GuiGraphics(mc, null), 10, 10, 0f);
        assertEquals(1, blurs[0]);
    }
}
