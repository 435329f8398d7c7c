// Stands in for Minecraft's net.minecraft.client.gui.components.toasts.ToastComponent.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;

public class ToastComponent {
    private final List<Toast> queued = new ArrayList<>();

    public void addToast(Toast toast) {
        queued.add(toast);
    }

    @SuppressWarnings("unchecked")
    public <T extends Toast> T getToast(Class<? extends T> toastClass, Object token) {
        for (Toast toast : queued) {
            if (toastClass.isInstance(toast) && token.equals(toast.getToken())) {
                return (T) toast;
            }
        }
        return null;
    }

    public void clear() {
        queued.clear();
    }

    public Minecraft getMinecraft() {
        return Minecraft.getInstance();
    }

    public double getNotificationDisplayTimeMultiplier() {
        return 1.0;
    }
}
