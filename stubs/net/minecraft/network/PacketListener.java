// Stands in for Minecraft's net.minecraft.network.PacketListener.
package net.minecraft.network;

public interface PacketListener {
    default boolean isAcceptingMessages() {
        return true;
    }
}
