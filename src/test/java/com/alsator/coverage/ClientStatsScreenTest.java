package com.alsator.coverage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.blockentity.SourceConfig;
import com.alsator.client.CustomScreenStudioScreen;
import com.alsator.client.EfficiencyFormulaScreen;
import com.alsator.client.TopologyPopupScreen;
import com.alsator.client.TrainMapScreen;
import com.alsator.train.TrainMapData;
import com.alsator.efficiency.EfficiencyDimension;
import com.alsator.efficiency.EfficiencyNbt;
import com.alsator.efficiency.EfficiencyScore;
import com.alsator.topology.NetworkGraph;
import com.alsator.topology.NodeType;
import com.alsator.topology.TopologyEdge;
import com.alsator.topology.TopologyNode;
import net.minecraft.nbt.CompoundTag;
import com.alsator.client.ScanPopupScreen;
import com.alsator.client.StatsDisplayScreen;
import com.alsator.display.StatsDisplaySettings;
import com.alsator.network.ConfigSyncPacket;
import com.alsator.network.ScanControlPacket;
import com.alsator.registry.ModBlocks;
import com.alsator.util.ClientScreenAccess;

import com.mojang.blaze3d.platform.NativeImage;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * A channel's baked line trace, and the Stats Display Panel's main screen,
 * reached as a player reaches it (the configurator opens the panel's settings, whose "Open Stats Display Home"
 * button opens it), then driven by clicks on what it draws: an output mode, the custom-layout studio, the
 * block-scan popup, and on a source page (reached through the source picker, with the panel's client copy given the
 * data a server sync carries) the efficiency formulas, the topology popup, the train page and full train map, and
 * the power page.
 */
@Tag("client")
class ClientStatsScreenTest {
    private static ServerLevel level;
    private static int column;
    /** Where each label was drawn in the last frame (x is the centre for centred labels). */
    private static final Map<String, int[]> DRAWN = new HashMap<>();

    @BeforeAll
    static void startClient() {
        level = standin.Loader.start(true).level;
    }

    @Test
    void theHomeScreenOpensFromThePanelSettingsAndAModeClickIsSentToTheServer() {
        StatsDisplayPanelBE panel = openHome();
        PacketDistributor.clearSent();
        click("Specialized");
        assertEquals(StatsDisplaySettings.DisplayMode.SPECIALIZED, panel.getSettings().getDisplayMode());
        ConfigSyncPacket sent = assertInstanceOf(ConfigSyncPacket.class, PacketDistributor.sent().getLast().payload());
        assertNotNull(sent);
        assertEquals("server", PacketDistributor.sent().getLast().target());
    }

    @Test
    void theCustomButtonOpensTheLayoutStudioOverThePanel() {
        openHome();
        Screen home = Minecraft.getInstance().screen;
        press("Custom");
        Screen studio = assertInstanceOf(CustomScreenStudioScreen.class, Minecraft.getInstance().screen);
        studio.render(recorder(), 10, 10, 0f);
        studio.tick();
        studio.onClose();
        assertSame(home, Minecraft.getInstance().screen, "closing the studio returns to the panel screen");
    }

    @Test
    void theScannerActionOpensTheScanPopupWhichAsksTheServerToScan() {
        // A panel that knows a source: with none, the home panes cannot scroll down to the actions.
        StatsDisplayPanelBE panel = openHome(true);
        Screen home = Minecraft.getInstance().screen;
        int[] mode = DRAWN.get("Mode");
        for (int i = 0; i < 40 && !DRAWN.containsKey("🔍 Scanner"); i++) {
            home.mouseScrolled(mode[0] + 100, mode[1] + 20, 0, -1);
            home.render(recorder(), 0, 0, 0f);
        }
        click("🔍 Scanner");
        Screen popup = assertInstanceOf(ScanPopupScreen.class, Minecraft.getInstance().screen);
        popup.render(recorder(), 0, 0, 0f);
        PacketDistributor.clearSent();
        click("▶ Scan Now");
        ScanControlPacket sent = assertInstanceOf(ScanControlPacket.class, PacketDistributor.sent().getLast().payload());
        assertEquals(encoded(ScanControlPacket.triggerScan(panel.getBlockPos())), encoded(sent), "a scan of this panel");
    }

    @Test
    void theGradeViewsHealthGuideOpensTheEfficiencyFormulasOverThePanel() {
        StatsDisplayPanelBE panel = sourcePage(tag -> tag.put("LatestEffScore", EfficiencyNbt.saveScore(new EfficiencyScore(
                0.8f, "B", 0xFF55FF55, new float[EfficiencyDimension.values().length], 0, 1f, 1f, 1f, 20L))));
        Screen screen = Minecraft.getInstance().screen;
        press("★ Grade");
        screen.render(recorder(), 0, 0, 0f);
        click("§e§n[ ℹ Health Guide ]");
        Screen formulas = assertInstanceOf(EfficiencyFormulaScreen.class, Minecraft.getInstance().screen);
        formulas.render(recorder(), 0, 0, 0f);
        formulas.tick();
        formulas.onClose();
        assertSame(screen, Minecraft.getInstance().screen, "closing the formulas returns to the panel screen");
        assertEquals("B", panel.getLatestEfficiencyScore().grade());
    }

    @Test
    void theTopologyViewsExpandLinkOpensTheInteractivePopup() {
        BlockPos motor = new BlockPos(0, 90, 0);
        Map<BlockPos, TopologyNode> nodes = new LinkedHashMap<>();
        nodes.put(motor, new TopologyNode(motor, "Motor", NodeType.SHAFT, 64f, 0f, 256f, true, false));
        nodes.put(motor.east(), new TopologyNode(motor.east(), "Shaft", NodeType.SHAFT, 64f, 8f, 0f, false, false));
        NetworkGraph graph = new NetworkGraph(nodes, List.of(new TopologyEdge(motor, motor.east(), 1f, 8f)), 7L, 20L);
        sourcePage(tag -> tag.put("TopologyGraph", graph.save()));
        Screen screen = Minecraft.getInstance().screen;
        press("⬡ Topo");
        screen.render(recorder(), 0, 0, 0f);
        click("§e§n[ Click here for full interactive view ]");
        Screen popup = assertInstanceOf(TopologyPopupScreen.class, Minecraft.getInstance().screen);
        popup.render(recorder(), 0, 0, 0f);
        popup.tick();
        popup.onClose();
        assertSame(screen, Minecraft.getInstance().screen, "closing the popup returns to the panel screen");
    }

    @Test
    void theTrainPageCyclesItsMapQualityAndOpensTheFullTrainMap() {
        TrainMapData map = new TrainMapData();
        map.getStations().add(new TrainMapData.StationEntry(UUID.randomUUID(), "Harbour", 0, 0, "minecraft:overworld", false));
        map.getStations().add(new TrainMapData.StationEntry(UUID.randomUUID(), "Quarry", 200, 120, "minecraft:overworld", false));
        StatsDisplayPanelBE panel = sourcePage(tag -> {
            tag.putBoolean("HasTrainConn", true);
            tag.put("TrainMap", map.write());
        });
        Screen screen = Minecraft.getInstance().screen;
        click("Train");
        screen.render(recorder(), 0, 0, 0f);
        var quality = panel.getSettings().getTrainMapRenderQuality();
        PacketDistributor.clearSent();
        click("Panel: Low");
        assertNotEquals(quality, panel.getSettings().getTrainMapRenderQuality());
        assertInstanceOf(ConfigSyncPacket.class, PacketDistributor.sent().getLast().payload());
        screen.render(recorder(), 0, 0, 0f);
        click("§e§n[ Open full train map ]");
        Screen full = assertInstanceOf(TrainMapScreen.class, Minecraft.getInstance().screen);
        full.render(recorder(), 0, 0, 0f);
        full.tick();
        full.onClose();
        assertSame(screen, Minecraft.getInstance().screen, "closing the map returns to the panel screen");
    }

    @Test
    void thePowerTabOpensTheDistributionBoardAndItsBatteryTabSaysWhatIsMissing() {
        sourcePage("Power Distribution Unit", tag -> {});
        Screen screen = Minecraft.getInstance().screen;
        click("Power");
        screen.render(recorder(), 0, 0, 0f);
        assertNotNull(DRAWN.get("PANEL SCHEDULE"), "the linked PDU's board is shown");
        assertNotNull(DRAWN.get("Leg 8"));
        click("Battery");
        screen.render(recorder(), 0, 0, 0f);
        assertNotNull(DRAWN.get("No FE Battery Controller linked"));
        assertNotNull(DRAWN.get("1 other power device linked — see the other tabs"));
    }

    @Test
    void theChannelLineChartBakesItsTraceIntoTheRegisteredTexture() throws InterruptedException {
        StatsDisplayPanelBE panel = sourcePage(tag -> {});
        SourceConfig source = panel.registerOrUpdateSource(panel.getBlockPos().east(3), "Stressometer");
        var store = panel.getOrCreateChannel("src_" + source.getSourceId() + "_stress", "Stress Load").getStore();
        for (int i = 0; i < 40; i++) store.addSampleDirect(100 + 80 * (float) Math.sin(i / 4.0));
        Screen screen = Minecraft.getInstance().screen;
        screen.render(recorder(), 0, 0, 0f);
        click("Signals: 1 linked");
        screen.render(recorder(), 0, 0, 0f);
        click("Stress Load");
        screen.render(recorder(), 0, 0, 0f);
        assertNotNull(DRAWN.get("Signal: Stress Load  1/1"), () -> "the channel is shown: " + DRAWN.keySet());
        Thread.sleep(500); // past the 450 ms draw-on sweep
        screen.render(recorder(), 0, 0, 0f);

        DynamicTexture trace = assertInstanceOf(DynamicTexture.class, Minecraft.getInstance().getTextureManager()
                .getTexture(ResourceLocation.fromNamespaceAndPath("create_stats", "signal_trace_gui")));
        NativeImage image = trace.getPixels();
        int drawn = 0;
        for (int x = 0; x < image.getWidth(); x++)
            for (int y = 0; y < image.getHeight(); y++)
                if ((image.getPixelRGBA(x, y) >>> 24) != 0) drawn++;
        assertTrue(drawn > image.getWidth(), "the trace is drawn across the chart, " + drawn + " pixels");
        assertTrue(drawn < image.getWidth() * image.getHeight(), "but does not fill it");
    }

    /**
     * A panel with one source whose client copy received the given sync data, opened as the block opens it and
     * switched from home to that source's page through the source picker.
     */
    private static StatsDisplayPanelBE sourcePage(java.util.function.Consumer<CompoundTag> sync) {
        return sourcePage("Stressometer", sync);
    }

    private static StatsDisplayPanelBE sourcePage(String type, java.util.function.Consumer<CompoundTag> sync) {
        BlockPos pos = new BlockPos(column++ * 4, 70, 80);
        level.setBlockAndUpdate(pos, ModBlocks.STATS_DISPLAY_PANEL.get().defaultBlockState());
        StatsDisplayPanelBE panel = (StatsDisplayPanelBE) level.getBlockEntity(pos);
        SourceConfig source = panel.registerOrUpdateSource(pos.east(3), type);
        CompoundTag tag = panel.getUpdateTag(level.registryAccess());
        sync.accept(tag);
        panel.handleUpdateTag(tag, level.registryAccess());
        ClientScreenAccess.openStatsDisplay(panel);
        Minecraft mc = Minecraft.getInstance();
        Screen screen = assertInstanceOf(StatsDisplayScreen.class, mc.screen);
        screen.init(mc, 1280, 800);
        screen.render(recorder(), 0, 0, 0f);
        click(DRAWN.keySet().stream().filter(k -> k.startsWith("Source: ")).findFirst().orElseThrow());
        screen.render(recorder(), 0, 0, 0f);
        BlockPos at = source.getSourcePos();
        click(type + " @ " + at.getX() + ", " + at.getY() + ", " + at.getZ());
        screen.render(recorder(), 0, 0, 0f);
        return panel;
    }

    /** Places a panel, opens its settings as the configurator does and follows the button to the home screen. */
    private static StatsDisplayPanelBE openHome() {
        return openHome(false);
    }

    private static StatsDisplayPanelBE openHome(boolean withSource) {
        BlockPos pos = new BlockPos(column++ * 4, 70, 80);
        level.setBlockAndUpdate(pos, ModBlocks.STATS_DISPLAY_PANEL.get().defaultBlockState());
        StatsDisplayPanelBE panel = (StatsDisplayPanelBE) level.getBlockEntity(pos);
        if (withSource) {
            panel.registerOrUpdateSource(pos.east(3), "Stressometer");
        }
        ClientScreenAccess.openSettings(panel);
        press("Sources & Channels");
        press("Open Stats Display Home");
        Minecraft mc = Minecraft.getInstance();
        Screen screen = assertInstanceOf(StatsDisplayScreen.class, mc.screen);
        screen.init(mc, 1280, 800);
        screen.render(recorder(), 0, 0, 0f);
        screen.tick();
        return panel;
    }

    private static io.netty.buffer.ByteBuf encoded(ScanControlPacket packet) {
        net.minecraft.network.FriendlyByteBuf buf = new net.minecraft.network.FriendlyByteBuf(io.netty.buffer.Unpooled.buffer());
        packet.encode(buf);
        return buf;
    }

    private static void press(String label) {
        Minecraft.getInstance().screen.children().stream()
                .filter(c -> c instanceof Button b && b.getMessage().getString().contains(label))
                .map(Button.class::cast).findFirst().orElseThrow(() -> new AssertionError("no button " + label)).onPress();
    }

    /** Clicks where the label was drawn in the last frame. */
    private static void click(String label) {
        int[] at = DRAWN.get(label);
        assertNotNull(at, () -> "not drawn: " + label + " in " + DRAWN.keySet());
        Minecraft.getInstance().screen.mouseClicked(at[0] + 1, at[1] + 2, 0);
    }

    private static GuiGraphics recorder() {
        DRAWN.clear();
        return new GuiGraphics(Minecraft.getInstance(), null) {
            @Override
            public void drawCenteredString(Font font, String text, int x, int y, int color) {
                DRAWN.put(text, new int[] {x, y});
            }

            @Override
            public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
                DRAWN.put(text, new int[] {x, y});
                return super.drawString(font, text, x, y, color, dropShadow);
            }
        };
    }
}
