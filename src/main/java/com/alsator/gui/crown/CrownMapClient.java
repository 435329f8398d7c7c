/*
 * Routes client crown map events to the map screen. open shows a CrownMapScreen for the
 * SparkCrownBE at a position, and data and reply pass packets to the open map screen.
 */
package com.alsator.gui.crown;

import com.alsator.blockentity.SparkCrownBE;
import com.alsator.chunkloader.net.CrownMapDataPacket;
import com.alsator.chunkloader.net.CrownPickReplyPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/** Client side receiver for the crown map screen. */
@OnlyIn(Dist.CLIENT)
public final class CrownMapClient {
    private CrownMapClient() {
    }

    public static void open(BlockPos pos) {
        var minecraft = Minecraft.getInstance();

        // Nothing opens without a loaded level or a SparkCrownBE at pos.
        if (minecraft.level != null
                && minecraft.level.getBlockEntity(pos) instanceof SparkCrownBE crown) {
            minecraft.setScreen(new CrownMapScreen(crown));
        }
    }

    public static void data(CrownMapDataPacket packet) {
        // Packets are dropped unless the current screen is a map for the same crown position, so
        // stale packets do nothing.
        if (Minecraft.getInstance().screen instanceof CrownMapScreen map
                && map.pos().equals(packet.crown())) {
            map.accept(packet);
        }
    }

    public static void reply(CrownPickReplyPacket packet) {
        if (Minecraft.getInstance().screen instanceof CrownMapScreen map
                && map.pos().equals(packet.crown())) {
            map.reply(packet);
        }
    }
}
