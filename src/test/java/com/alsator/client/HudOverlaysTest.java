package com.alsator.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import com.alsator.blockentity.PowerConnectorBE;
import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.blockentity.SwitchBE;
import com.alsator.client.timeswitch.TimeSwitchView;
import com.alsator.data.MetricType;
import com.alsator.display.SpecializedHudWidgetCatalog;
import com.alsator.display.StressometerHudState;
import com.alsator.network.WireTensionPacket;
import com.alsator.power.WireTension;
import com.alsator.power.WireTier;
import com.alsator.registry.ModBlocks;
import com.alsator.registry.ModItems;
import com.alsator.timeswitch.TimeSwitchProgram;
import com.mojang.authlib.GameProfile;
import com.simibubi.create.AllItems;
import com.simibubi.create.content.equipment.goggles.GogglesItem;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import standin.GuardedBus;
import standin.Loader;

/**
 * HUDs and the helmet, battle, cine and surveyor GUI layers: what the wrench panels
 * and the pinned Stressometer HUD work out for the block in view, and every HUD drawn over a frame for each helmet.
 */
@Tag("client")
class HudOverlaysTest {
    private static Loader.Report report;

    @BeforeAll
    static void startClient() {
        report = Loader.start(true);
    }

    @AfterEach
    void leaveTheWorld() {
        Minecraft mc = Minecraft.getInstance();
        mc.hitResult = null;
        mc.player = null;
        mc.level = null;
    }

    @Test
    void timeSwitchWrenchScrollPreviewsTheNextPresetOnTheSwitch() {
        BlockPos pos = new BlockPos(2, 64, 2);
        ClientLevel level = worldWith(pos, ModBlocks.TIME_SWITCH.get());
        SwitchBE timeSwitch = (SwitchBE) level.getBlockEntity(pos);
        Minecraft.getInstance().player.setItemInHand(InteractionHand.MAIN_HAND, AllItems.WRENCH.asStack());
        clientTick();
        assertEquals(-1, TimeSwitchView.previewFor(timeSwitch), "the keep tab previews nothing");
        int pins = TimeSwitchView.shownPins(timeSwitch);
        assertTrue(scrollDown().isCanceled());
        assertEquals(TimeSwitchProgram.preset(TimeSwitchProgram.Preset.DUSK_TO_DAWN, pins, 13000L, 23000L),
                TimeSwitchView.previewFor(timeSwitch));
        drawLayer("time_switch_wrench");
        Minecraft.getInstance().player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        clientTick();
        assertEquals(-1, TimeSwitchView.previewFor(timeSwitch), "putting the wrench away drops the preview");
    }

    @Test
    void wireTensionWrenchScrollSendsTheNextTensionForEveryWireOfTheConnector() {
        BlockPos pos = new BlockPos(8, 64, 2);
        ClientLevel level = worldWith(pos, ModBlocks.POWER_CONNECTOR.get());
        level.setBlockAndUpdate(pos.east(4), ModBlocks.POWER_CONNECTOR.get().defaultBlockState());
        level.setBlockAndUpdate(pos.north(4), ModBlocks.POWER_CONNECTOR.get().defaultBlockState());
        PowerConnectorBE connector = (PowerConnectorBE) level.getBlockEntity(pos);
        PowerConnectorBE.linkPair(connector, (PowerConnectorBE) level.getBlockEntity(pos.east(4)), WireTier.COPPER);
        PowerConnectorBE.linkPair(connector, (PowerConnectorBE) level.getBlockEntity(pos.north(4)), WireTier.COPPER);
        Minecraft.getInstance().player.setItemInHand(InteractionHand.MAIN_HAND, AllItems.WRENCH.asStack());
        clientTick();
        WireTension before = connector.tensionOf(pos.east(4));
        PacketDistributor.clearSent();
        assertTrue(scrollDown().isCanceled());
        WireTensionPacket sent = (WireTensionPacket) PacketDistributor.sent().getLast().payload();
        assertEquals(pos, sent.connector());
        assertEquals(2, sent.far().length);
        assertEquals(before.step(-1).id(), sent.tension()[0]);
        assertEquals(before.step(-1).id(), sent.tension()[1]);
        drawLayer("wire_tension_wrench");
    }

    @Test
    void pinnedPanelHudsKeepTheirPanelUntilTheClientWorldUnloads() {
        BlockPos pos = new BlockPos(14, 64, 2);
        ClientLevel level = worldWith(pos, ModBlocks.STATS_DISPLAY_PANEL.get());
        StatsDisplayPanelBE panel = (StatsDisplayPanelBE) level.getBlockEntity(pos);
        StressometerHudOverlay.pin(panel);
        assertTrue(StressometerHudOverlay.isPinned(panel));
        PinnedAeroHudOverlay.pin(panel, PinnedAeroHudOverlay.Mode.AEROLINE);
        assertTrue(PinnedAeroHudOverlay.isPinned(panel, PinnedAeroHudOverlay.Mode.AEROLINE));
        assertFalse(PinnedAeroHudOverlay.isPinned(panel, PinnedAeroHudOverlay.Mode.FLIGHT_DECK));
        PinnedAeroHudOverlay.setHudOpacity(0.1f);
        assertEquals(0.35f, PinnedAeroHudOverlay.getHudOpacity(), "the pinned HUD never fades out of sight");
        var hud = panel.getSettings().getPanelHudSettings().getStressometerHud();
        hud.setEnabled(true);
        // A panel with no Stressometer source has nothing live: the HUD says so, or shows its sample in the studio.
        assertEquals(StressometerHudReadout.Status.NO_SOURCE, StressometerHudDataResolver.resolve(panel, hud, false).status());
        assertEquals(StressometerHudReadout.sample(), StressometerHudDataResolver.resolve(panel, hud, true));
        drawFrame();
        GuardedBus.clearFailures();
        NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        assertEquals(List.of(), GuardedBus.failures());
        assertFalse(StressometerHudOverlay.isPinned(panel));
        assertFalse(PinnedAeroHudOverlay.isPinned(panel, PinnedAeroHudOverlay.Mode.AEROLINE));
    }

    @Test
    void aWidgetPinnedByPositionFindsItsSourceAmongSeveralOfItsType() {
        BlockPos pos = new BlockPos(26, 64, 2);
        ClientLevel level = worldWith(pos, ModBlocks.STATS_DISPLAY_PANEL.get());
        StatsDisplayPanelBE panel = (StatsDisplayPanelBE) level.getBlockEntity(pos);
        panel.registerOrUpdateSource(pos.east(3), "Stressometer");
        panel.registerOrUpdateSource(pos.east(4), "Stressometer");
        var third = panel.registerOrUpdateSource(pos.east(5), "Stressometer");
        var widget = StressometerHudState.PartWidget.createSourceCard(third, 0);
        // Relinked, the third source comes back under a new id, so only its position still names it.
        panel.removeSourceByPosition(pos.east(5));
        panel.registerOrUpdateSource(pos.east(5), "Stressometer");
        assertNotEquals(HudSourceWidgetReadout.Status.NO_SOURCE,
                StressometerHudDataResolver.resolveSourceWidget(panel, widget, false).status());
    }

    @Test
    void aStressometerWidgetWarnsOnLoadNotOnAnOrdinarySpeed() {
        BlockPos pos = new BlockPos(32, 64, 2);
        ClientLevel level = worldWith(pos, ModBlocks.STATS_DISPLAY_PANEL.get());
        StatsDisplayPanelBE panel = (StatsDisplayPanelBE) level.getBlockEntity(pos);
        panel.onAutoData(pos.east(3), "Stressometer", "rpm", "RPM", 128f, MetricType.RPM);
        panel.onAutoData(pos.east(3), "Stressometer", "stress_pct", "Stress %", 92f, MetricType.STRESS_PERCENT);
        var source = panel.getSourceRegistry().values().iterator().next();
        var rpm = StressometerHudState.PartWidget.createSpecialized(source, StressometerHudState.Part.RPM,
                SpecializedHudWidgetCatalog.definitionFor("Stressometer", StressometerHudState.Part.RPM), 0);
        var load = StressometerHudState.PartWidget.createSpecialized(source, StressometerHudState.Part.STRESS_PERCENT,
                SpecializedHudWidgetCatalog.definitionFor("Stressometer", StressometerHudState.Part.STRESS_PERCENT), 1);
        assertEquals(0xFF33E07A, StressometerHudDataResolver.resolveSourceWidget(panel, rpm, false).color());
        assertEquals(0xFFFFB84A, StressometerHudDataResolver.resolveSourceWidget(panel, load, false).color());
    }

    @Test
    void everyHudDrawsForEachHelmetAndThePilotHelmetCountsAsGoggles() {
        BlockPos pos = new BlockPos(20, 64, 2);
        worldWith(pos, ModBlocks.POWER_TRACK.get());
        Minecraft mc = Minecraft.getInstance();
        GuiGraphics graphics = new GuiGraphics(mc, mc.renderBuffers().bufferSource());
        assertFalse(GogglesItem.isWearingGoggles(mc.player));
        List<String> drawn = new ArrayList<>();
        for (ItemStack helmet : List.of(ModItems.PILOT_HELMET.asStack(), new ItemStack(ModBlocks.DRIVER_HELMET.get().asItem()),
                new ItemStack(ModBlocks.AVIATOR_HELMET.get().asItem()))) {
            mc.player.setItemSlot(EquipmentSlot.HEAD, helmet);
            clientTick();
            // With goggles on and track in view, the goggle tooltips look for a rail under the crosshair.
            drawFrame();
            for (RegisterGuiLayersEvent.Layer layer : report.modBus.post(new RegisterGuiLayersEvent()).getLayers()) {
                layer.layer().render(graphics, DeltaTracker.ONE);
                drawn.add(layer.id().getPath());
            }
            assertEquals(helmet.is(ModItems.PILOT_HELMET.get()), GogglesItem.isWearingGoggles(mc.player));
        }
        assertEquals(3 * report.guiLayers.size(), drawn.size());
    }

    /** A client world holding the block at pos, and a player beside it looking at it. */
    private static ClientLevel worldWith(BlockPos pos, Block block) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = new ClientLevel(null);
        level.setBlockAndUpdate(pos, block.defaultBlockState());
        mc.level = level;
        mc.player = new LocalPlayer(mc, level, null, new GameProfile(UUID.randomUUID(), "Viewer"));
        mc.player.setPos(pos.getX() + 2.5, pos.getY(), pos.getZ() + 0.5);
        mc.hitResult = new BlockHitResult(Vec3.atCenterOf(pos), Direction.EAST, pos, false);
        return level;
    }

    private static void clientTick() {
        GuardedBus.clearFailures();
        Minecraft.getInstance().tick();
        assertEquals(List.of(), GuardedBus.failures());
    }

    private static InputEvent.MouseScrollingEvent scrollDown() {
        return NeoForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(0, -1, false, false, false, 0, 0));
    }

    /** The frame's HUD pass: ClientEvents draws the pinned HUDs, helmet HUD, bind hints and goggle tooltips. */
    private static void drawFrame() {
        GuardedBus.clearFailures();
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(new GuiGraphics(Minecraft.getInstance(), Minecraft.getInstance().renderBuffers().bufferSource()), DeltaTracker.ONE));
        assertEquals(List.of(), GuardedBus.failures());
    }

    private static void drawLayer(String path) {
        report.modBus.post(new RegisterGuiLayersEvent()).getLayers().stream().filter(l -> l.id().getPath().equals(path))
                .findFirst().orElseThrow().layer().render(new GuiGraphics(Minecraft.getInstance(), Minecraft.getInstance().renderBuffers().bufferSource()), DeltaTracker.ONE);
    }
}
