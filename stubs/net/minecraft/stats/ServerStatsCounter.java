// Stands in for Minecraft's net.minecraft.stats.ServerStatsCounter.
package net.minecraft.stats;

import net.minecraft.server.level.ServerPlayer;

public class ServerStatsCounter extends StatsCounter {
    public ServerStatsCounter() {
    }

    public void markAllDirty() {
    }

    public void sendStats(ServerPlayer player) {
    }
}
