// Stands in for Minecraft's net.minecraft.server.level.ClientInformation.
package net.minecraft.server.level;

public record ClientInformation(String language, int viewDistance, boolean chatColors, boolean textFilteringEnabled, boolean allowsListing) {
    public static final int MAX_LANGUAGE_LENGTH = 16;

    public static ClientInformation createDefault() {
        return new ClientInformation("en_us", 2, true, false, false);
    }
}
