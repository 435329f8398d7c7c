// Stands in for Minecraft's net.minecraft.client.gui.components.DebugScreenOverlay.
package net.minecraft.client.gui.components;

public class DebugScreenOverlay {
    private boolean renderDebug;

    public boolean showDebugScreen() {
        return renderDebug;
    }

    public void reset() {
        renderDebug = false;
    }
}
