// Stands in for Minecraft's net.minecraft.world.level.chunk.ChunkSource.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class ChunkSource implements AutoCloseable {
    private final Level level;

    public ChunkSource(Level level) {
        this.level = level;
    }

    public LevelChunk getChunk(int x, int z, boolean load) {
        return level.getChunk(x, z);
    }

    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) {
        return level.getChunk(x, z);
    }

    public LevelChunk getChunkNow(int x, int z) {
        return level.getChunk(x, z);
    }

    public boolean hasChunk(int x, int z) {
        return true;
    }

    public boolean isPositionTicking(long chunkPos) {
        return true;
    }

    public LevelLightEngine getLightEngine() {
        return level.getLightEngine();
    }

    public BlockGetter getLevel() {
        return level;
    }

    @Override
    public void close() {
    }
}
