// Stands in for Minecraft's net.minecraft.world.level.chunk.LevelChunk.
package net.minecraft.world.level.chunk;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;

public class LevelChunk extends ChunkAccess {
    private final Level level;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos, level);
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    private boolean contains(BlockPos pos) {
        return pos.getX() >> 4 == chunkPos.x && pos.getZ() >> 4 == chunkPos.z;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return level.getBlockState(pos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return level.getFluidState(pos);
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return contains(pos) ? level.getBlockEntity(pos) : null;
    }

    public BlockEntity getBlockEntity(BlockPos pos, EntityCreationType creationType) {
        return getBlockEntity(pos);
    }

    @Override
    public BlockState setBlockState(BlockPos pos, BlockState state, boolean isMoving) {
        BlockState old = level.getBlockState(pos);
        return level.setBlock(pos, state, Block.UPDATE_ALL | (isMoving ? Block.UPDATE_MOVE_BY_PISTON : 0)) ? old : null;
    }

    @Override
    public void setBlockEntity(BlockEntity blockEntity) {
        level.setBlockEntity(blockEntity);
    }

    @Override
    public void removeBlockEntity(BlockPos pos) {
        level.removeBlockEntity(pos);
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() {
        Map<BlockPos, BlockEntity> map = new LinkedHashMap<>();
        level.getBlockEntities().forEach((pos, blockEntity) -> {
            if (contains(pos)) {
                map.put(pos, blockEntity);
            }
        });
        return map;
    }

    @Override
    public Set<BlockPos> getBlockEntitiesPos() {
        return level.getBlockEntities().keySet().stream().filter(this::contains).collect(Collectors.toSet());
    }

    @Override
    public LevelChunkSection[] getSections() {
        LevelChunkSection[] sections = new LevelChunkSection[level.getSectionsCount()];
        for (int i = 0; i < sections.length; i++) {
            sections[i] = new LevelChunkSection(level, chunkPos, level.getSectionYFromSectionIndex(i));
        }
        return sections;
    }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        return level.getHeight(type, (chunkPos.x << 4) + (x & 15), (chunkPos.z << 4) + (z & 15)) - 1;
    }

    public boolean isEmpty() {
        return false;
    }

    public enum EntityCreationType {
        IMMEDIATE,
        QUEUED,
        CHECK
    }
}
