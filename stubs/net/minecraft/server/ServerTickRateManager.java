// Stands in for Minecraft's net.minecraft.server.ServerTickRateManager.
package net.minecraft.server;

public class ServerTickRateManager {
    private final MinecraftServer server;
    private float tickrate = 20.0F;
    private boolean frozen;
    private int frozenTicksToRun;
    private long remainingSprintTicks;

    public ServerTickRateManager(MinecraftServer server) {
        this.server = server;
    }

    public void tick() {
        if (frozenTicksToRun > 0) {
            frozenTicksToRun--;
        }
        if (remainingSprintTicks > 0) {
            remainingSprintTicks--;
        }
    }

    public boolean runsNormally() {
        return !frozen || frozenTicksToRun > 0;
    }

    public float tickrate() {
        return tickrate;
    }

    public void setTickRate(float tickrate) {
        this.tickrate = Math.max(tickrate, 1.0F);
    }
}
