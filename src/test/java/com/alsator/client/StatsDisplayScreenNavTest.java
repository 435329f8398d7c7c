package com.alsator.client;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.registry.ModBlocks;
import com.alsator.util.ClientScreenAccess;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * The Stats Display screen's page pills: a right-side pill with a status colour draws its dot before its label, at
 * the width its click region and the source picker's bounds count on.
 */
@Tag("client")
class StatsDisplayScreenNavTest {
    private static ServerLevel level;

    @BeforeAll
    static void startClient() {
        level = standin.Loader.start(true).level;
    }

    @Test
    void theToolsPillDrawsItsStatusDotBeforeItsLabel() {
        BlockPos pos = new BlockPos(0, 70, 120);
        level.setBlockAndUpdate(pos, ModBlocks.STATS_DISPLAY_PANEL.get().defaultBlockState());
        ClientScreenAccess.openStatsDisplay((StatsDisplayPanelBE) level.getBlockEntity(pos));
        Minecraft mc = Minecraft.getInstance();
        Screen screen = assertInstanceOf(StatsDisplayScreen.class, mc.screen);
        screen.init(mc, 1280, 800);
        Map<String, int[]> labels = new HashMap<>();
        List<int[]> fills = new ArrayList<>();
        screen.render(new GuiGraphics(mc, null) {
            @Override
            public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
                labels.put(text, new int[] {x, y});
                return super.drawString(font, text, x, y, color, dropShadow);
            }

            @Override
            public void fill(int minX, int minY, int maxX, int maxY, int color) {
                fills.add(new int[] {minX, minY, maxX, maxY});
            }
        }, 0, 0, 0f);
        int[] tools = labels.get("Tools");
        assertNotNull(tools);
        assertTrue(fills.stream().anyMatch(f -> f[0] == tools[0] - 8 && f[2] - f[0] == 4 && f[3] - f[1] == 4),
                "a 4 x 4 dot just before the Tools label");
        mc.setScreen(null);
    }
}
