/*
 * Server-side handlers for the helmet's three keys, plus a player-tick hook that keeps night
 * vision in step with the visor. Each key method finds the worn helmet, returns early if there is
 * none, writes a changed HelmetVisor copy back to the stack and plays a sound. The rules on when a
 * key is accepted and when a mode is active come from VisorModes. gogglesUp feeds the goggles
 * predicate registered in DriverHelmetSetup.
 */
package com.alsator.driverhelmet;

import com.alsator.registry.ModDataComponents;
import com.alsator.registry.ModSounds;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Server-side helmet logic: the visor and night-vision flags live on the
 * stack's component.
 *
 * <p>Night vision is granted as an ambient, hidden vanilla effect that is
 * refreshed while wanted and removed once it no longer is.
 */
@EventBusSubscriber(modid = "create_stats")
public final class DriverHelmets {
    private DriverHelmets() { }

    /** The driver helmet in the head slot, or {@link ItemStack#EMPTY}. */
    public static ItemStack worn(LivingEntity entity) {
        // Only the head slot is checked. Returning EMPTY instead of null lets callers test
        // isEmpty().
        ItemStack head = entity.getItemBySlot(EquipmentSlot.HEAD);
        return head.getItem() instanceof DriverHelmetItem ? head : ItemStack.EMPTY;
    }

    public static boolean gogglesUp(Player player) {
        ItemStack head = worn(player);
        // The check short-circuits, so with no helmet worn it returns false without reading any
        // visor state.
        return !head.isEmpty()
            && VisorModes.gogglesActive(DriverHelmetItem.visor(head).open());
    }

    // --- Keys ---

    static void flickVisor(ServerPlayer player) {
        ItemStack head = worn(player);
        if (head.isEmpty()) return;

        HelmetVisor visor = DriverHelmetItem.visor(head);
        // Game time serves as the stroke clock. A press rejected by acceptsFlick changes nothing
        // and plays no sound.
        long now = player.level().getGameTime();
        if (!VisorModes.acceptsFlick(visor.strokeTick(), now)) return;

        HelmetVisor flicked = visor.flicked(now);
        // The record is replaced, not mutated, so set must run for the new state to stick.
        head.set(ModDataComponents.HELMET_VISOR.get(), flicked);
        // A null player in playSound lets everyone nearby hear it, including the wearer, at eye
        // height. The open or close sound is chosen from the new state.
        player.level().playSound(null, player.getX(), player.getEyeY(), player.getZ(),
            (flicked.open() ? ModSounds.DRIVER_HELMET_VISOR_OPEN
                : ModSounds.DRIVER_HELMET_VISOR_CLOSE).get(),
            SoundSource.PLAYERS, 0.7f, 1.0f);
    }

    static void toggleNightVision(ServerPlayer player) {
        ItemStack head = worn(player);
        if (head.isEmpty()) return;

        HelmetVisor visor = DriverHelmetItem.visor(head);
        // Whether this key counts depends on the current open state of the visor.
        if (!VisorModes.nightVisionKeyAccepted(visor.open())) return;

        HelmetVisor toggled = visor.withNightVision(!visor.nightVision());
        head.set(ModDataComponents.HELMET_VISOR.get(), toggled);
        // playNotifySound is heard only by this player.
        player.playNotifySound(
            (toggled.nightVision() ? ModSounds.DRIVER_HELMET_NIGHT_VISION_ON
                : ModSounds.DRIVER_HELMET_NIGHT_VISION_OFF).get(),
            SoundSource.PLAYERS, 0.6f, 1.0f);
    }

    static void cycleTheme(ServerPlayer player) {
        ItemStack head = worn(player);
        if (head.isEmpty()) return;

        head.set(ModDataComponents.HELMET_VISOR.get(), DriverHelmetItem.visor(head).nextTheme());
        player.playNotifySound(ModSounds.DRIVER_HELMET_THEME.get(), SoundSource.PLAYERS, 0.6f, 1.0f);
    }

    // --- Night vision ---

    /** Applies, refreshes or removes the helmet's night vision on each server player tick. */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        Player player = event.getEntity();
        // Night vision is only applied on the server, and the client receives the effect from
        // there.
        if (player.level().isClientSide) return;

        ItemStack head = worn(player);
        // With no helmet worn, the default state is used, and the false worn flag passed below is
        // what decides the result.
        HelmetVisor visor = head.isEmpty() ? HelmetVisor.DEFAULT : DriverHelmetItem.visor(head);

        boolean want = VisorModes.nightVisionActive(!head.isEmpty(), visor.open(), visor.nightVision());

        MobEffectInstance ours = player.getEffect(MobEffects.NIGHT_VISION);
        // A foreign night-vision effect (ours != null but not ours) is neither refreshed nor
        // removed.
        boolean oursOnPlayer = ours != null && isOurs(ours);

        if (want) {
            // Only (re)apply when there is no night vision or ours is running down.
            if (ours == null || (oursOnPlayer && ours.getDuration() < NIGHT_VISION_REFRESH_BELOW)) {
                // The arguments are ambient, no particles, no icon. These are the same flags
                // isOurs checks for.
                player.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, NIGHT_VISION_TICKS,
                    0, true, false, false));
            }
        } else if (oursOnPlayer) {
            // Never touches a potion the player actually drank.
            player.removeEffect(MobEffects.NIGHT_VISION);
        }
    }

    static final int NIGHT_VISION_TICKS = 400;
    static final int NIGHT_VISION_REFRESH_BELOW = 300;

    /** Only ever remove the effect instance we recognise as our own. */
    private static boolean isOurs(MobEffectInstance effect) {
        // A normal potion is not ambient and shows particles and an icon, so it fails this test. A
        // longer duration than NIGHT_VISION_TICKS also rules an effect out.
        return effect.isAmbient() && !effect.isVisible() && !effect.showIcon()
            && effect.getAmplifier() == 0 && effect.getDuration() <= NIGHT_VISION_TICKS;
    }
}
