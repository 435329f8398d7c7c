package com.alsator.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alsator.registry.ModItems;
import com.mojang.authlib.GameProfile;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomModelData;
import net.neoforged.neoforge.common.util.FakePlayer;

/** Toast (survey 4, J100): the shade picks the food; eating burnt toast clears poison and hunger. */
class ToastTest {

    private static ServerLevel level;

    @BeforeAll
    static void startServer() {
        level = standin.Loader.start(false).level;
    }

    @Test
    void burntToastClearsPoisonAndHunger() {
        FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "diner"));
        player.addEffect(new MobEffectInstance(MobEffects.POISON, 200));
        player.addEffect(new MobEffectInstance(MobEffects.HUNGER, 200));
        ItemStack burnt = ModItems.TOAST.asStack();
        burnt.set(DataComponents.CUSTOM_MODEL_DATA, new CustomModelData(9));
        assertEquals(ToastItem.BURNT, ToastItem.shadeOf(burnt));

        burnt.finishUsingItem(level, player);
        assertFalse(player.hasEffect(MobEffects.POISON));
        assertFalse(player.hasEffect(MobEffects.HUNGER));
    }

    @Test
    void shadeChoosesTheFood() {
        ItemStack plain = ModItems.TOAST.asStack();
        assertEquals(2, plain.getItem().getFoodProperties(plain, null).nutrition());
        plain.set(DataComponents.CUSTOM_MODEL_DATA, new CustomModelData(-3));
        assertEquals(ToastItem.WARM, ToastItem.shadeOf(plain));
        assertTrue(plain.getItem().getFoodProperties(plain, null).saturation() > 0f);
    }
}
