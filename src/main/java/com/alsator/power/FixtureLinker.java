package com.alsator.power;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * A block that links fixtures remotely.
 */
public interface FixtureLinker {

    /** The linker's position. */
    BlockPos linkerPos();

    /** The fixtures this linker is linked to. */
    List<BlockPos> linkedFixtures();

    /** Can {@code fixture} be linked? By default any {@link Gateable}. */
    default boolean accepts(BlockEntity fixture) {
        // Accepts by type alone; a linker that needs more checks overrides this.
        return fixture instanceof Gateable;
    }

    /** Links the fixture at {@code serverPos} if unlinked, unlinks it otherwise. */
    boolean toggleLink(BlockPos serverPos);
}
