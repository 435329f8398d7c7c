// Stands in for Minecraft's net.minecraft.client.server.IntegratedServer.
package net.minecraft.client.server;

import net.minecraft.server.MinecraftServer;

public class IntegratedServer extends MinecraftServer {
    private boolean paused;

    public boolean isPaused() {
        return paused;
    }
}
