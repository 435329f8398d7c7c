package com.alsator.vccmk4.client;

import net.minecraft.core.BlockPos;

/** A console screen tied to a helm block. */
public interface HelmScreen {
    /** The console being used. */
    BlockPos pos();

    /** Whether this console wants the held inputs at the helm. */
    boolean passesKeys();
}
