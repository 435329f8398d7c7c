package com.alsator.power;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * A place wires terminate.
 */
public interface FeWireTerminal {
    /** The maximum number of wires this terminal takes. */
    default int maxLinks() { return ConnectorTier.POWER.maxLinks(); }

    /** Where this terminal is. */
    BlockPos terminalPos();

    /** Positions wired to this terminal. */
    List<BlockPos> links();

    /** The tier of the wire to {@code other}. */
    WireTier tierOf(BlockPos other);

    /** Records a new link to {@code other} at {@code tier}. */
    void addLink(BlockPos other, WireTier tier);

    /** Removes a link whose peer is gone. */
    void removeDeadLink(BlockPos other);

    /** Drops all wires of this terminal and unlinks every peer. */
    void dropWiresAndUnlinkAll();

    /**
     * Why this terminal refuses another wire to {@code far}, or {@code null} when it accepts.
     */
    @Nullable default Component refuseLink(@Nullable Level level, BlockPos far) { return null; }

    /** True for a terminal whose studs take their feeds in parallel (the spark crown). */
    default boolean feedsInParallel() { return false; }

    /** The link this terminal counts as its home, or null when it has none. */
    @Nullable default BlockPos homeLink() { return null; }
}
