/*
 * Passes a received timed-history chunk to the power meter screen if that screen is open, and
 * drops it otherwise.
 */
package com.alsator.client;

import com.alsator.gui.PowerMeterScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

/** Client-side handler for a requested timed-history chunk. */
public final class PowerMeterHistoryClient {
    private PowerMeterHistoryClient() {}

    public static void receive(BlockPos pos, int channel, boolean input, int[] offsets) {
        // With no screen or a different screen open, the chunk is discarded without being stored.
        if (Minecraft.getInstance().screen instanceof PowerMeterScreen screen) {
            screen.receiveHistory(pos, channel, input, offsets);
        }
    }
}
