// Stands in for NeoForge's net.neoforged.neoforge.client.settings.KeyModifier.
package net.neoforged.neoforge.client.settings;

public enum KeyModifier {
    CONTROL,
    SHIFT,
    ALT,
    NONE
}
