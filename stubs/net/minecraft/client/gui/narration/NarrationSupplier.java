// Stands in for Minecraft's net.minecraft.client.gui.narration.NarrationSupplier.
package net.minecraft.client.gui.narration;

public interface NarrationSupplier {
    void updateNarration(NarrationElementOutput output);
}
