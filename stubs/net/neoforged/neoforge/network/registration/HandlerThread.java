// Stands in for NeoForge's net.neoforged.neoforge.network.registration.HandlerThread.
package net.neoforged.neoforge.network.registration;

public enum HandlerThread {
    MAIN,
    NETWORK
}
