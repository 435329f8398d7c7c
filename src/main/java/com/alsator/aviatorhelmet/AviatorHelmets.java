/*
 * Finds an aviator helmet in an entity's head slot and reads or updates its goggles data
 * component. The queries (worn, gogglesDown, hudShowing) answer with an empty stack or false when
 * no such helmet is worn, so callers never need a null check. The two package-private actions
 * (flickGoggles, cycleTone) take a ServerPlayer, replace the component with a new value and then
 * play a sound. Nothing is cached: every call re-reads the head slot.
 */
package com.alsator.aviatorhelmet;

import com.alsator.registry.ModDataComponents;
import com.alsator.registry.ModSounds;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Locates a worn aviator helmet and drives it. */
public final class AviatorHelmets {

    private AviatorHelmets() {}

    /** The worn helmet, or EMPTY. */
    public static ItemStack worn(LivingEntity entity) {
        ItemStack helmet = entity.getItemBySlot(EquipmentSlot.HEAD);
        // Any other item in the head slot, including an ordinary helmet, yields ItemStack.EMPTY,
        // which every caller here tests with isEmpty.
        return helmet.getItem() instanceof AviatorHelmetItem ? helmet : ItemStack.EMPTY;
    }

    public static boolean gogglesDown(Player player) {
        ItemStack helmet = worn(player);
        // The empty test comes first, so goggles is only ever read from an aviator helmet stack.
        return !helmet.isEmpty() && AviatorModes.gogglesActive(AviatorHelmetItem.goggles(helmet).down());
    }

    public static boolean hudShowing(Player player) {
        ItemStack helmet = worn(player);
        return !helmet.isEmpty() && AviatorModes.hudActive(AviatorHelmetItem.goggles(helmet).down());
    }

    /** Flips the lenses up or down, server side. */
    static void flickGoggles(ServerPlayer player) {
        ItemStack helmet = worn(player);
        if (helmet.isEmpty()) return;
        AviatorGoggles goggles = AviatorHelmetItem.goggles(helmet);
        // Level game time is the clock acceptsFlick measures the stroke lock in, and the same
        // value is handed to flicked.
        long now = player.level().getGameTime();
        // While the sweep is still travelling, the lenses stay where they are: a second
        // flick retracing the stroke has nowhere sensible to go.
        if (!AviatorModes.acceptsFlick(goggles.strokeTick(), now)) return;

        AviatorGoggles flicked = goggles.flicked(now);
        // The stack from the head slot is the one given the new component, so the change lands on
        // the worn helmet itself.
        helmet.set(ModDataComponents.AVIATOR_GOGGLES.get(), flicked);
        // With null as the player argument the sound goes to every nearby client, the flicker
        // included; the new down state picks the down or up sound.
        player.level().playSound(null, player.getX(), player.getEyeY(), player.getZ(),
                flicked.down() ? ModSounds.AVIATOR_GOGGLES_DOWN.get() : ModSounds.AVIATOR_GOGGLES_UP.get(),
                SoundSource.PLAYERS, 0.7f, 1.0f);
    }

    /** Steps the HUD colour to the next tone. */
    static void cycleTone(ServerPlayer player) {
        ItemStack helmet = worn(player);
        if (helmet.isEmpty()) return;
        helmet.set(ModDataComponents.AVIATOR_GOGGLES.get(), AviatorHelmetItem.goggles(helmet).nextTone());
        // playNotifySound goes to this player only, so only the wearer hears a tone change.
        player.playNotifySound(ModSounds.AVIATOR_HELMET_TONE.get(), SoundSource.PLAYERS, 0.6f, 1.0f);
    }
}
