// Stands in for Minecraft's net.minecraft.world.level.LevelHeightAccessor.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface LevelHeightAccessor {
    int getHeight();

    int getMinBuildHeight();

    default int getMaxBuildHeight() {
        return getMinBuildHeight() + getHeight();
    }

    default int getSectionsCount() {
        return getMaxSection() - getMinSection();
    }

    default int getMinSection() {
        return Math.floorDiv(getMinBuildHeight(), 16);
    }

    default int getMaxSection() {
        return Math.floorDiv(getMaxBuildHeight() - 1, 16) + 1;
    }

    default boolean isOutsideBuildHeight(BlockPos pos) {
        return isOutsideBuildHeight(pos.getY());
    }

    default boolean isOutsideBuildHeight(int y) {
        return y < getMinBuildHeight() || y >= getMaxBuildHeight();
    }

    default int getSectionIndexFromSectionY(int sectionY) {
        return sectionY - getMinSection();
    }

    default int getSectionYFromSectionIndex(int index) {
        return index + getMinSection();
    }

    static LevelHeightAccessor create(int minBuildHeight, int height) {
        return new LevelHeightAccessor() {
            @Override
            public int getHeight() {
                return height;
            }

            @Override
            public int getMinBuildHeight() {
                return minBuildHeight;
            }
        };
    }
}
