// Stands in for Minecraft's net.minecraft.world.level.LevelReader.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;

public interface LevelReader extends BlockAndTintGetter, SignalGetter {
    ChunkAccess getChunk(int x, int z);

    boolean hasChunk(int x, int z);

    default ChunkAccess getChunk(int x, int z, net.minecraft.world.level.chunk.status.ChunkStatus status, boolean load) {
        return getChunk(x, z);
    }

    int getHeight(Heightmap.Types type, int x, int z);

    int getSkyDarken();

    int getSeaLevel();

    DimensionType dimensionType();

    boolean isClientSide();

    RegistryAccess registryAccess();

    FeatureFlagSet enabledFeatures();

    Holder<Biome> getBiome(BlockPos pos);

    default ChunkAccess getChunk(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    default boolean hasChunkAt(int x, int z) {
        return hasChunk(x >> 4, z >> 4);
    }

    default boolean hasChunkAt(BlockPos pos) {
        return hasChunkAt(pos.getX(), pos.getZ());
    }

    default boolean hasChunksAt(BlockPos from, BlockPos to) {
        return hasChunksAt(from.getX(), from.getY(), from.getZ(), to.getX(), to.getY(), to.getZ());
    }

    default boolean hasChunksAt(int fromX, int fromY, int fromZ, int toX, int toY, int toZ) {
        return toY >= getMinBuildHeight() && fromY < getMaxBuildHeight();
    }

    default int getMinBuildHeight() {
        return dimensionType().minY();
    }

    default int getHeight() {
        return dimensionType().height();
    }
}
