/*
 * Keeps night vision on while a Pilot Helmet with the feature enabled is worn, renewing a short
 * hidden effect every half second on the server. An active night vision effect that lasts longer
 * than the helmet could ever give is treated as outside, and the helmet's setting is turned off.
 */
package com.alsator.event;

import com.alsator.item.PilotHelmetData;
import com.alsator.item.PilotHelmetItem;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Refreshes night vision server-side for a worn Pilot Helmet that has it enabled. If a longer
 * night vision effect from elsewhere is active, the helmet's night vision is switched off instead.
 */
@EventBusSubscriber(modid = "create_stats")
public final class PilotHelmetServerEvents {
    /**
     * Every 10 ticks the 220-tick effect is renewed, so it never falls much below 210 ticks and
     * does not lapse.
     */
    private static final int REFRESH_INTERVAL_TICKS = 10;
    private static final int REFRESH_DURATION_TICKS = 220;

    private PilotHelmetServerEvents() {
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Throttles the work to one tick in ten per player, keyed to that player's own tick count.
        if (player.tickCount % REFRESH_INTERVAL_TICKS != 0) return;

        ItemStack stack = player.getItemBySlot(EquipmentSlot.HEAD);
        if (!(stack.getItem() instanceof PilotHelmetItem)) return;

        PilotHelmetData data = PilotHelmetItem.getData(stack);
        if (!data.isNightVisionEnabled()) return;

        MobEffectInstance current = player.getEffect(MobEffects.NIGHT_VISION);
        // The helmet's own effect is at most 220 ticks, so only one above 280 must come from
        // elsewhere. Overwriting it with 220 would shorten it.
        if (current != null && current.getDuration() > REFRESH_DURATION_TICKS + 60) {
            data.setNightVisionEnabled(false);
            // The change is written back to the stack, so the helmet stays off until re-enabled.
            PilotHelmetItem.setData(stack, data);
            player.displayClientMessage(Component.literal("Helmet NV paused: external Night Vision detected.")
                    .withStyle(ChatFormatting.YELLOW), true);
            return;
        }

        // Ambient, particles and icon are all false, so the effect stays hidden from the player.
        player.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, REFRESH_DURATION_TICKS,
                0, false, false, false));
    }
}
