// Stands in for Minecraft's net.minecraft.WorldVersion.
package net.minecraft;

public interface WorldVersion {
    String getId();

    String getName();

    int getProtocolVersion();

    boolean isStable();
}
