package com.alsator.power;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

/** A station load (spark crown, storm coil) that a distribution board feeds through its studs. */
public interface FeStationLoad {
    /** Takes the board's latest feed report. */
    void acceptBoardFeed(FeStationFeed feed);

    /** The far end of the wire on stud 0 or 1, or null when none. */
    @Nullable
    BlockPos studFarEnd(int stud);
}
