// Stands in for Minecraft's net.minecraft.client.KeyboardHandler.
package net.minecraft.client;

public class KeyboardHandler {
    private String clipboard = "";

    public void setClipboard(String text) {
        this.clipboard = text == null ? "" : text;
    }
}
