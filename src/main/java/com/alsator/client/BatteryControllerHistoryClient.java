/*
 * Hands a battery history packet's data to the battery controller screen when that screen is open;
 * with any other screen or none, the data is dropped.
 */
package com.alsator.client;

import com.alsator.gui.BatteryControllerScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

/** 将蓄电池历史包分发到已打开的控制器界面。 */
public final class BatteryControllerHistoryClient {
    private BatteryControllerHistoryClient() {}

    public static void receive(BlockPos pos, int size, boolean bussed, byte[] levels,
                               int[] bankChargeJ, int[] bankCapacityJ) {
        if (Minecraft.getInstance().screen instanceof BatteryControllerScreen screen)
            screen.receiveHistory(pos, size, bussed, levels, bankChargeJ, bankCapacityJ);
    }
}
