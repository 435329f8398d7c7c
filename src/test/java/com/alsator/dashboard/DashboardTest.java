package com.alsator.dashboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.blockentity.StatsDisplayPanelBE.DataChannel;
import com.alsator.display.StatsDisplaySettings;
import com.alsator.registry.ModBlocks;
import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/** Dashboard auto-layout of large stats panels: when it takes over, where its zones go, and that it paints. */
@Tag("client")
class DashboardTest {

    private static ServerLevel level;

    @BeforeAll
    static void startClient() {
        level = standin.Loader.start(true).level;
    }

    private static StatsDisplayPanelBE panel(int x) {
        BlockPos pos = new BlockPos(x, 70, 120);
        level.setBlockAndUpdate(pos, ModBlocks.STATS_DISPLAY_PANEL.get().defaultBlockState());
        return (StatsDisplayPanelBE) level.getBlockEntity(pos);
    }

    private static List<DataChannel> channels(int count) {
        List<DataChannel> list = new java.util.ArrayList<>();
        for (int i = 0; i < count; i++) {
            DataChannel channel = new DataChannel("ch" + i, "Channel " + i);
            for (int s = 1; s <= 5; s++) {
                channel.getStore().addSampleDirect(s * (i + 1));
            }
            list.add(channel);
        }
        return list;
    }

    @Test
    void aSingleBlockPanelKeepsItsOwnRendererUnlessForcedAndLarge() {
        StatsDisplayPanelBE single = panel(0);
        assertFalse(DashboardLayoutEngine.shouldActivate(single, channels(4)));
        single.getSettings().setDisplayMode(StatsDisplaySettings.DisplayMode.DASHBOARD);
        // Forced dashboard still needs four blocks.
        assertFalse(DashboardLayoutEngine.shouldActivate(single, channels(4)));
        single.getSettings().setDisplayMode(StatsDisplaySettings.DisplayMode.SPECIALIZED);
        assertFalse(DashboardLayoutEngine.shouldActivate(single, channels(4)));
    }

    @Test
    void layoutZonesStayInsideTheImageAndRenderPaints() {
        StatsDisplayPanelBE panel = panel(4);
        List<DataChannel> channels = channels(5);
        DashboardLayout layout = DashboardLayoutEngine.compute(512, 384, panel, channels);
        assertTrue(layout.getMainZone() != null && layout.getHeaderZone() != null);
        for (DashboardZone zone : layout.getAllZones()) {
            assertTrue(zone.x >= 0 && zone.y >= 0 && zone.x + zone.width <= 512 && zone.y + zone.height <= 384, zone.toString());
        }
        NativeImage image = new NativeImage(512, 384, true);
        DashboardRenderer.renderDashboard(image, panel, channels);
        assertNotEquals(0, image.getPixelRGBA(256, 192));
        assertEquals(image.getPixelRGBA(0, 0), image.getPixelRGBA(511, 0));
    }
}
