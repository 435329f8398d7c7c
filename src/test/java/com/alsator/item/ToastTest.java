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
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomModelData;
import standin.Loader;

/** Toast: the shade picks the food; eating burnt toast nauseates and clears poison and hunger. */
class ToastTest {

    private static Loader.Report report;
    private static ServerLevel level;

    @BeforeAll
    static void startServer() {
        report = Loader.start(false);
        level = report.level;
    }

    @Test
    void burntToastEatenThroughAHungryPlayersUseNauseatesAndClearsPoisonAndHunger() {
        ServerPlayer player = new ServerPlayer(report.server, level, new GameProfile(UUID.randomUUID(), "diner"),
                ClientInformation.createDefault());
        report.server.getPlayerList().placeNewPlayer(player);
        try {
            player.getFoodData().setFoodLevel(10);
            player.addEffect(new MobEffectInstance(MobEffects.POISON, 200));
            player.addEffect(new MobEffectInstance(MobEffects.HUNGER, 200));
            ItemStack burnt = ModItems.TOAST.asStack();
            burnt.set(DataComponents.CUSTOM_MODEL_DATA, new CustomModelData(9));
            player.setItemInHand(InteractionHand.MAIN_HAND, burnt);
            burnt.getItem().use(level, player, InteractionHand.MAIN_HAND);
            for (int i = 0; i < 32; i++) report.server.tickServer(() -> true);

            assertEquals(11, player.getFoodData().getFoodLevel());
            assertTrue(player.hasEffect(MobEffects.CONFUSION));
            assertFalse(player.hasEffect(MobEffects.POISON));
            assertFalse(player.hasEffect(MobEffects.HUNGER));
        } finally {
            report.server.getPlayerList().remove(player);
        }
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
