// Stands in for Minecraft's net.minecraft.client.gui.narration.NarrationElementOutput.
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

public interface NarrationElementOutput {
    default void add(NarratedElementType type, Component contents) {
    }

    default void add(NarratedElementType type, String contents) {
    }

    default void add(NarratedElementType type, Component... contents) {
    }

    default NarrationElementOutput nest() {
        return this;
    }
}
