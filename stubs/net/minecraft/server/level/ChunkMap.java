// Stands in for Minecraft's net.minecraft.server.level.ChunkMap.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.level.ChunkPos;

public class ChunkMap {
    private final ServerLevel level;

    public ChunkMap(ServerLevel level) {
        this.level = level;
    }

    public List<ServerPlayer> getPlayers(ChunkPos pos, boolean boundaryOnly) {
        int viewDistance = level.getServer().getPlayerList().getViewDistance();
        List<ServerPlayer> players = new ArrayList<>();
        for (ServerPlayer player : level.players()) {
            ChunkPos at = new ChunkPos(player.blockPosition());
            int distance = at.getChessboardDistance(pos);
            if (boundaryOnly ? distance == viewDistance : distance <= viewDistance) {
                players.add(player);
            }
        }
        return players;
    }
}
