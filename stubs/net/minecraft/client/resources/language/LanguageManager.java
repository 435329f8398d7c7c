// Stands in for Minecraft's net.minecraft.client.resources.language.LanguageManager.
package net.minecraft.client.resources.language;

public class LanguageManager {
    private String currentCode;

    public LanguageManager(String currentCode) {
        this.currentCode = currentCode;
    }

    public String getSelected() {
        return currentCode;
    }

    public void setSelected(String code) {
        this.currentCode = code;
    }
}
