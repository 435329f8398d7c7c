/*
 * Exposes a single static call that starts looking through the camera at a given position.
 */
package com.alsator.cinecam.client;

import net.minecraft.core.BlockPos;

/** Client-side entry point for entering the camera view. */
public final class CineClientHooks {
    private CineClientHooks() {
    }

    /** Look through the camera at takePos. */
    public static void lookThrough(BlockPos takePos) {
        CineView.enter(takePos);
    }
}
