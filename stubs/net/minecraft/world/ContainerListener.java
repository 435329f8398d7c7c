// Stands in for Minecraft's net.minecraft.world.ContainerListener.
package net.minecraft.world;

public interface ContainerListener {
    void containerChanged(Container container);
}
