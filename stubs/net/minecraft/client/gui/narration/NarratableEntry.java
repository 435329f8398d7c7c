// Stands in for Minecraft's net.minecraft.client.gui.narration.NarratableEntry.
package net.minecraft.client.gui.narration;

public interface NarratableEntry extends NarrationSupplier {
    NarrationPriority narrationPriority();

    default boolean isActive() {
        return true;
    }

    enum NarrationPriority {
        NONE,
        HOVERED,
        FOCUSED;
    }
}
