package com.alsator.blockentity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alsator.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/** The Weather Panel: with no power its server tick takes no samples and the screen stays dark (fail closed). */
class WeatherPanelTest {

    private static ServerLevel level;
    private static MinecraftServer server;

    @BeforeAll
    static void startServer() {
        var report = standin.Loader.start(false);
        level = report.level;
        server = report.server;
    }

    @Test
    void staysDarkWithoutPower() {
        BlockPos pos = new BlockPos(70, 70, 70);
        level.setBlockAndUpdate(pos, ModBlocks.WEATHER_PANEL.get().defaultBlockState());
        WeatherPanelBE panel = (WeatherPanelBE) level.getBlockEntity(pos);
        for (int i = 0; i < 25; i++) server.tickServer(() -> true);
        assertNull(panel.snapshot());
        assertFalse(panel.isAwake());
        assertEquals(-1, panel.ticksToNextChange());
    }
}
