// Stands in for Minecraft's net.minecraft.world.level.chunk.LevelChunkSection.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public class LevelChunkSection {
    public static final int SECTION_WIDTH = 16;
    public static final int SECTION_HEIGHT = 16;
    public static final int SECTION_SIZE = 4096;
    private final Level level;
    private final int minX;
    private final int minY;
    private final int minZ;

    public LevelChunkSection(Level level, ChunkPos chunkPos, int sectionY) {
        this.level = level;
        this.minX = chunkPos.getMinBlockX();
        this.minY = sectionY << 4;
        this.minZ = chunkPos.getMinBlockZ();
    }

    public BlockState getBlockState(int x, int y, int z) {
        return level.getBlockState(new BlockPos(minX + (x & 15), minY + (y & 15), minZ + (z & 15)));
    }

    public FluidState getFluidState(int x, int y, int z) {
        return getBlockState(x, y, z).getFluidState();
    }

    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        BlockPos pos = new BlockPos(minX + (x & 15), minY + (y & 15), minZ + (z & 15));
        BlockState old = level.getBlockState(pos);
        level.setBlock(pos, state, Block.UPDATE_CLIENTS);
        return old;
    }

    public boolean hasOnlyAir() {
        for (BlockPos pos : level.getBlockStates().keySet()) {
            if (pos.getX() >> 4 == minX >> 4 && pos.getY() >> 4 == minY >> 4 && pos.getZ() >> 4 == minZ >> 4) {
                return false;
            }
        }
        return true;
    }

    public boolean maybeHas(Predicate<BlockState> predicate) {
        for (java.util.Map.Entry<BlockPos, BlockState> entry : level.getBlockStates().entrySet()) {
            BlockPos pos = entry.getKey();
            if (pos.getX() >> 4 == minX >> 4 && pos.getY() >> 4 == minY >> 4 && pos.getZ() >> 4 == minZ >> 4 && predicate.test(entry.getValue())) {
                return true;
            }
        }
        return predicate.test(net.minecraft.world.level.block.Blocks.AIR.defaultBlockState()) && !isFull();
    }

    private boolean isFull() {
        int count = 0;
        for (BlockPos pos : level.getBlockStates().keySet()) {
            if (pos.getX() >> 4 == minX >> 4 && pos.getY() >> 4 == minY >> 4 && pos.getZ() >> 4 == minZ >> 4) {
                count++;
            }
        }
        return count >= SECTION_SIZE;
    }

    public boolean isRandomlyTicking() {
        return false;
    }
}
