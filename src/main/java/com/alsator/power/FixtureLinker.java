package com.alsator.power;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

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

    /** What a link request came to. */
    enum Outcome { LINKED, UNLINKED, REFUSED }

    /** Links or unlinks the fixture at {@code serverPos} for {@code player}; by default a plain toggle. */
    default Outcome link(BlockPos serverPos, @Nullable Player player) {
        return toggleLink(serverPos) ? Outcome.LINKED : Outcome.UNLINKED;
    }

    /** Whether {@code player} may link fixtures to this linker; by default anyone. */
    default boolean mayLink(@Nullable Player player) {
        return true;
    }

    /** The identity a link card carries for this linker, or null when it has none. */
    @Nullable
    default UUID linkIdentity() {
        return null;
    }
}
