/*
 * Handles the night-vision hotkey on the client. When the local player wears a pilot helmet, it
 * reads the helmet's current night-vision flag, asks the server to set the opposite value, and at
 * once shows the new state in the action bar, green for on and grey for off. Without a player or a
 * helmet it does nothing.
 */
package com.alsator.client;

import com.alsator.item.PilotHelmetData;
import com.alsator.item.PilotHelmetItem;
import com.alsator.network.PilotHelmetNightVisionTogglePacket;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client-player side of the pilot helmet night-vision hotkey.
 */
public final class PilotHelmetNightVisionClientHandler {
    private PilotHelmetNightVisionClientHandler() {
    }

    public static void onToggleKey() {
        Player player = Minecraft.getInstance().player;
        if (player == null) return;

        ItemStack helmet = player.getItemBySlot(EquipmentSlot.HEAD);
        if (!(helmet.getItem() instanceof PilotHelmetItem)) return;

        PilotHelmetData data = PilotHelmetItem.getData(helmet);
        // The packet carries the wanted value rather than a bare toggle, and that value is
        // computed from the client's copy of the helmet data.
        boolean target = !data.isNightVisionEnabled();
        PacketDistributor.sendToServer(new PilotHelmetNightVisionTogglePacket(target));
        player.displayClientMessage(
                Component.translatable(target
                                ? "message.create_stats.pilot_helmet.nv_on"
                                : "message.create_stats.pilot_helmet.nv_off")
                        .withStyle(target ? ChatFormatting.GREEN : ChatFormatting.GRAY),
                true);
    }
}
