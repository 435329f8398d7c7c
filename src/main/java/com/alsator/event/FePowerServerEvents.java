/*
 * Wires two server events to the optional FE power profile. Starting to watch a chunk pushes that
 * chunk's power contents to the player. Logging in sends a gold-prefixed notice, but only when the
 * reminder is enabled and power is required.
 */
package com.alsator.event;

import com.alsator.power.FePowerSync;
import com.alsator.power.FeProfiles;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.ChunkWatchEvent;

/**
 * Server gameplay events for the optional FE power profile.
 */
@EventBusSubscriber(modid = "create_stats")
public final class FePowerServerEvents {
    /**
     * Literal prefix prepended in gold to the translated notice.
     */
    private static final String PREFIX = "[Create: S&P] ";

    private FePowerServerEvents() {}

    @SubscribeEvent
    public static void onChunkWatch(ChunkWatchEvent.Watch event) {
        // Runs on every watch, so re-watching a chunk after moving away resends its contents.
        FePowerSync.sendChunkContents(event.getPlayer(), event.getChunk());
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (FeProfiles.showLoginReminder()
                && FeProfiles.powerRequired()
                && event.getEntity() instanceof ServerPlayer player) {
            player.sendSystemMessage(Component.literal(PREFIX).withStyle(ChatFormatting.GOLD)
                    .append(Component.translatable("message.create_stats.fe_power_notice")
                            .withStyle(ChatFormatting.GRAY)));
        }
    }
}
