package com.alsator.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alsator.blockentity.FactoryLogicControllerBE;
import com.alsator.registry.ModBlocks;
import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.common.util.FakePlayer;

/** The Factory Logic Controller console: its menu's buttons drive the controller. */
class FactoryLogicControllerMenuTest {

    private static ServerLevel level;

    @BeforeAll
    static void startServer() {
        level = standin.Loader.start(false).level;
    }

    @Test
    void controllerButtonsChangeTheControllerAndHiddenRowsRefuse() {
        BlockPos pos = new BlockPos(90, 70, 90);
        level.setBlockAndUpdate(pos, ModBlocks.FACTORY_LOGIC_CONTROLLER.get().defaultBlockState());
        FactoryLogicControllerBE be = (FactoryLogicControllerBE) level.getBlockEntity(pos);
        FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "foreman"));
        FactoryLogicControllerMenu menu = assertInstanceOf(FactoryLogicControllerMenu.class,
                be.createMenu(1, player.getInventory(), player));
        assertEquals(FactoryLogicControllerBE.SLOT_COUNT + 36, menu.slots.size());

        var strategy = be.getBankStrategy();
        assertTrue(menu.clickMenuButton(player, FactoryLogicControllerMenu.STRATEGY_TOGGLE_ID));
        assertNotEquals(strategy, be.getBankStrategy());
        int rpm = be.getTargetRpm();
        assertTrue(menu.clickMenuButton(player, FactoryLogicControllerMenu.TARGET_RPM_UP_ID));
        assertEquals(rpm + 16, be.getTargetRpm());
        for (int i = 0; i < 100; i++) menu.clickMenuButton(player, FactoryLogicControllerMenu.TARGET_RPM_DOWN_ID);
        assertEquals(16, be.getTargetRpm());
        // The last row is hidden while the first rows are empty, and negative ids never decode.
        assertFalse(menu.clickMenuButton(player, FactoryLogicControllerMenu.getButtonId(15, 2)));
        assertFalse(menu.clickMenuButton(player, -1));
    }
}
