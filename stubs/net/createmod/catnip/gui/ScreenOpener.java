// Stands in for Catnip's net.createmod.catnip.gui.ScreenOpener.
package net.createmod.catnip.gui;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public final class ScreenOpener {

    private static final Deque<Screen> HISTORY = new ArrayDeque<>();

    private ScreenOpener() {
    }

    public static void open(Screen screen) {
        Minecraft minecraft = Minecraft.getInstance();
        open(minecraft == null ? null : minecraft.screen, screen);
    }

    public static void open(Screen current, Screen toOpen) {
        if (current != null) {
            HISTORY.push(current);
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null) {
            minecraft.setScreen(toOpen);
        }
    }

    public static Screen getPreviouslyRenderedScreen() {
        return HISTORY.peek();
    }

    public static void clearStack() {
        HISTORY.clear();
    }
}
