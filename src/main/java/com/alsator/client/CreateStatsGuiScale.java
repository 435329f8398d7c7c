/*
 * Computes a downscale factor for this mod's screens when the window GUI scale is above a cap, and
 * maps sizes, mouse positions and rendering into a larger virtual space. Only screens whose class
 * name starts with the com.alsator. prefix are affected; every other screen gets a factor of
 * 1.0.
 */
package com.alsator.client;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

public final class CreateStatsGuiScale {
    /**
     * Cap used when the screen does not implement LocalGuiDensity.
     */
    private static final int MAX_LOCAL_GUI_SCALE = 2;

    private CreateStatsGuiScale() {
    }

    public static boolean applies(Screen screen) {
        return screen != null && screen.getClass().getName().startsWith("com.alsator.");
    }

    /**
     * With GUI scale 4 and cap 2 this returns 2.0; at or below the cap it returns 1.0. A density
     * cap below 1 is clamped to 1.
     */
    public static double factor(Screen screen) {
        if (!applies(screen)) return 1.0;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null) return 1.0;
        Window window = minecraft.getWindow();
        if (window == null) return 1.0;
        double guiScale = window.getGuiScale();
        int maxScale = screen instanceof LocalGuiDensity density
                ? Math.max(1, density.maxEffectiveGuiScale())
                : MAX_LOCAL_GUI_SCALE;
        return guiScale > maxScale ? guiScale / maxScale : 1.0;
    }

    /**
     * Rounds up and never returns less than 1: width 301 at factor 1.5 gives ceil(451.5) = 452.
     */
    public static int virtualSize(Screen screen, int actualSize) {
        return Math.max(1, (int) Math.ceil(actualSize * factor(screen)));
    }

    public static int virtualMouse(Screen screen, int actualMouse) {
        return (int) Math.round(actualMouse * factor(screen));
    }

    public static double virtualMouse(Screen screen, double actualMouse) {
        return actualMouse * factor(screen);
    }

    /**
     * Pushes a pose only when the factor is above 1 and graphics is not null. A caller that pops
     * afterwards should check needsRenderScale first, since it repeats the same factor test.
     */
    public static void pushRenderScale(Screen screen, GuiGraphics graphics) {
        double factor = factor(screen);
        if (factor <= 1.0 || graphics == null) return;
        float inverse = (float) (1.0 / factor);
        var pose = graphics.pose();
        pose.pushPose();
        pose.scale(inverse, inverse, 1.0f);
    }

    public static boolean needsRenderScale(Screen screen) {
        return factor(screen) > 1.0;
    }
}
