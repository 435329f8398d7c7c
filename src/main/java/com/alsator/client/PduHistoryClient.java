/*
 * Passes a PDU history reply to the open PowerDistributionUnitScreen. If no such screen is open,
 * the reply is dropped.
 */
package com.alsator.client;

import com.alsator.gui.PowerDistributionUnitScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

/**
 * Client handoff for a PDU history reply: forwards it to the open
 * {@link PowerDistributionUnitScreen}, if one is open.
 */
public final class PduHistoryClient {

    private PduHistoryClient() {}

    /** Forwards the history to the open PDU screen, if any. */
    public static void receive(BlockPos pduPos, int width, boolean floatBalance,
                               short[] pixels, short[] min, byte[] flags) {
        Minecraft mc = Minecraft.getInstance();
        // When another screen or no screen is open, the data is discarded and not kept for later.
        if (mc.screen instanceof PowerDistributionUnitScreen screen) {
            screen.receiveHistory(pduPos, width, floatBalance, pixels, min, flags);
        }
    }
}
