/*
 * Routes client-side game events to the mod's client subsystems. Each client tick advances the
 * per-tick handlers and then drains queued key presses. Each GUI render draws the HUD overlays,
 * route preview and bind hints. An unload of the client level resets client caches and disposes
 * display textures, so no state from the previous world carries into the next.
 */
package com.alsator.client;

import com.alsator.CreateStats;
import com.alsator.battle.client.BattleClientCache;
import com.alsator.dashboard.DashboardRenderer;
import com.alsator.flight.client.FccClientState;
import com.alsator.prediction.PredictionEngine;
import com.alsator.renderer.BatteryControllerTextureManager;
import com.alsator.renderer.CalculatorTextureManager;
import com.alsator.renderer.CapacitorBankTextureManager;
import com.alsator.renderer.DiagnosticJunctionTextureManager;
import com.alsator.renderer.DispatchBoardTextureManager;
import com.alsator.renderer.DisplayTextureManager;
import com.alsator.renderer.EInkPanelTextureManager;
import com.alsator.renderer.MiniDisplayTextureManager;
import com.alsator.renderer.PowerDistributionUnitTextureManager;
import com.alsator.renderer.PowerLimiterTextureManager;
import com.alsator.renderer.PowerMeterTextureManager;
import com.alsator.renderer.ProjectorTextureManager;
import com.alsator.renderer.SmartHomeFaceTextureManager;
import com.alsator.renderer.SpecializedPanelRenderer;
import com.alsator.renderer.WeatherFaceTextureManager;
import com.alsator.support.SupportClientState;
import com.alsator.train.map.RailHistory;
import com.alsator.train.smart.ClientRailNetwork;
import com.alsator.train.smart.RailFilter;
import com.alsator.vccmk3.client.VccMk3Highlight;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

/**
 * No bus is named, so the handlers here listen on the game event bus; Dist.CLIENT keeps this class
 * from being registered on a dedicated server.
 */
@EventBusSubscriber(modid = "create_stats", value = Dist.CLIENT)
public class ClientEvents {
    /**
     * Post fires at the end of every client tick, not only while in a world, so handlers called
     * here must cope with a missing level or player.
     */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        PaVoicePlayer.clientTick();
        ClientRailNetwork.tick();
        MachineSelectionCardClientHandler.tick();
        DieselMultiblockOutlineClientHandler.tick();
        CouplerBindHint.tick();
        MainBreakerBindHint.tick();
        ContactorBindHint.tick();
        VccMk3Highlight.tick();
        PilotHelmetHudOverlay.tick();

        // Helmet toggle keys: consume every queued press this client tick.
        while (ModKeyMappings.TOGGLE_HELMET_NIGHT_VISION.consumeClick())
            PilotHelmetNightVisionClientHandler.onToggleKey();
        // Each queued press calls requestToggle separately, so two presses in one tick issue two
        // requests.
        while (ModKeyMappings.TOGGLE_HELMET_VISOR.consumeClick())
            PilotHelmetVisorState.requestToggle();

        // Open the Support Terminal from the bound key, only when canOpen() allows it.
        while (ModKeyMappings.OPEN_SUPPORT_TERMINAL.consumeClick()) {
            // The player may be null here; a press refused by canOpen is still consumed and is not
            // retried later.
            if (SupportClientState.canOpen(net.minecraft.client.Minecraft.getInstance().player))
                ClientScreenHelper.openSupportTerminal();
        }
    }

    /**
     * Post fires after the vanilla GUI is drawn, so these overlays sit above it, with each later
     * call drawing over earlier ones.
     */
    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        PinnedAeroHudOverlay.render(event.getGuiGraphics(), event.getPartialTick());
        PinnedBattleTacticalV2HudOverlay.render(event.getGuiGraphics(), event.getPartialTick());
        StressometerHudOverlay.render(event.getGuiGraphics(), event.getPartialTick());
        com.alsator.flight.client.FccHudOverlay.render(
                event.getGuiGraphics(), event.getPartialTick());
        com.alsator.vccmk3.client.VccMk3HudOverlay.render(
            event.getGuiGraphics(), event.getPartialTick());
        PilotHelmetHudOverlay.render(event.getGuiGraphics(), event.getPartialTick());
        // HUD route preview.
        CableRoutePreview.renderHud(event.getGuiGraphics());
        // Bind hints.
        CouplerBindHint.renderHud(event.getGuiGraphics());
        MainBreakerBindHint.renderHud(event.getGuiGraphics());
        ContactorBindHint.renderHud(event.getGuiGraphics());
        // Goggle tooltips: a contraption block first, else power track; at most one is drawn.
        if (!com.alsator.client.train.ContraptionGoggleOverlay.render(event.getGuiGraphics(), event.getPartialTick()))
            com.alsator.powertrack.client.PowerTrackGoggles.render(event.getGuiGraphics(), event.getPartialTick());
    }

    @SubscribeEvent
    public static void onWorldUnload(LevelEvent.Unload event) {
        // Unload also fires for server-side levels, as in single-player; only the client level's
        // unload resets client state.
        if (event.getLevel().isClientSide()) {
            // The rail network, train charge and rail history caches are cleared, while RailFilter
            // is reset instead.
            ClientRailNetwork.clear();
            com.alsator.client.train.ClientTrainCharge.clear();
            RailHistory.clear();
            RailFilter.reset(); // 客户端设置：换世界/断线后重置
            PinnedAeroHudOverlay.clear();
            PinnedBattleTacticalV2HudOverlay.clear();
            BattleClientCache.clear();
            StressometerHudOverlay.clear();
            PilotHelmetHudOverlay.clear();
            PilotHelmetVisorState.clear();
            FccClientState.clear();
            MachineSelectionCardClientHandler.clearPreview();
            DieselMultiblockOutlineClientHandler.clearPreview();
            CouplerBindHint.clear();
            MainBreakerBindHint.clear();
            ContactorBindHint.clear();
            VccMk3Highlight.clear();
            // Texture caches are released only after the state resets; the projector and
            // calculator managers use cleanupAll rather than disposeAll.
            MiniDisplayTextureManager.disposeAll();
            EInkPanelTextureManager.disposeAll();
            SmartHomeFaceTextureManager.disposeAll();
            WeatherFaceTextureManager.disposeAll();
            DiagnosticJunctionTextureManager.disposeAll();
            PowerMeterTextureManager.disposeAll();
            PowerLimiterTextureManager.disposeAll();
            PowerDistributionUnitTextureManager.disposeAll();
            BatteryControllerTextureManager.disposeAll();
            CapacitorBankTextureManager.disposeAll();
            DisplayTextureManager.disposeAll();
            DispatchBoardTextureManager.disposeAll();
            ProjectorTextureManager.cleanupAll();
            CalculatorTextureManager.cleanupAll();
            // Prediction data, dashboard layouts and panel transient state are dropped as well, so
            // the next world starts them empty.
            PredictionEngine.clearAll();
            DashboardRenderer.clearLayoutCache();
            SpecializedPanelRenderer.clearClientTransientState();
            // Logged at debug level, so it appears only when debug logging is enabled for this
            // logger.
            CreateStats.LOGGER.debug("Disposed all display/projector/calculator/dispatch textures, prediction cache, and dashboard layouts on world unload");
        }
    }
}
