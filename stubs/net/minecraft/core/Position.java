// Stands in for Minecraft's net.minecraft.core.Position.
package net.minecraft.core;

public interface Position {
    double x();

    double y();

    double z();
}
