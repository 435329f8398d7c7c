// Stands in for Minecraft's net.minecraft.client.gui.components.toasts.Toast.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.gui.GuiGraphics;

public interface Toast {
    Object NO_TOKEN = new Object();
    int SLOT_HEIGHT = 32;

    Visibility render(GuiGraphics guiGraphics, ToastComponent toastComponent, long timeSinceLastVisible);

    default Object getToken() {
        return NO_TOKEN;
    }

    default int width() {
        return 160;
    }

    default int height() {
        return 32;
    }

    default int slotCount() {
        return (height() + SLOT_HEIGHT - 1) / SLOT_HEIGHT;
    }

    enum Visibility {
        SHOW,
        HIDE
    }
}
