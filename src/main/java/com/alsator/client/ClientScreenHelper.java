/*
 * Client-only static entry points that put up the matching Minecraft screen for a clicked block
 * entity, a held item or an inbound packet. Block-entity openers wrap the given block entity in
 * its screen; stats display panels, calculators and mini displays first swap in the block entity
 * their getControllerBE returns. Packet handlers either pass data to the screen already open, when
 * its type (and for keypads and relays its target position) matches, or build a new screen, feed
 * it the packet and only then set it. Handlers that only sync data never open anything and drop
 * the packet when no matching screen is up.
 */
package com.alsator.client;

import com.alsator.battle.client.BattleBridgeScreen;
import com.alsator.lighting.gui.LightingTriggerScreen;
import com.alsator.lighting.trigger.LightingTriggerBE;
import com.alsator.battle.client.SectionMarkerScreen;
import com.alsator.blockentity.AnnunciatorBE;
import com.alsator.blockentity.AutoTransmissionClutchBE;
import com.alsator.blockentity.BatteryControllerBE;
import com.alsator.blockentity.BattleScreenDisplayBE;
import com.alsator.blockentity.CalculatorBE;
import com.alsator.blockentity.DamageObserverBE;
import com.alsator.blockentity.HolographicProjectorBE;
import com.alsator.blockentity.HomeSecurityPanelBE;
import com.alsator.blockentity.LoadBalancerBE;
import com.alsator.blockentity.MiniDisplayBE;
import com.alsator.blockentity.PowerDistributionUnitBE;
import com.alsator.blockentity.PowerLimiterBE;
import com.alsator.blockentity.PowerMeterBE;
import com.alsator.blockentity.ProductionDetectorBE;
import com.alsator.blockentity.SafetyClutchBE;
import com.alsator.blockentity.SmartHomePanelBE;
import com.alsator.blockentity.StageLightBE;
import com.alsator.blockentity.StatsAlarmBE;
import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.blockentity.StatusTowerLightBE;
import com.alsator.blockentity.TableAlarmClockBE;
import com.alsator.blockentity.WeatherPanelBE;
import com.alsator.book.screen.StudentsManualScreen;
import com.alsator.gui.AlarmSettingsScreen;
import com.alsator.gui.AnnunciatorScreen;
import com.alsator.gui.AutoTransmissionClutchScreen;
import com.alsator.gui.BatteryControllerScreen;
import com.alsator.gui.DispatchBoardScreen;
import com.alsator.gui.FreightManifestClipboardScreen;
import com.alsator.gui.HolographicProjectorSettingsScreen;
import com.alsator.gui.HomeSecurityPanelScreen;
import com.alsator.gui.LoadBalancerScreen;
import com.alsator.gui.LockerKeypadScreen;
import com.alsator.gui.LockerModeScreen;
import com.alsator.gui.MiniDisplayScreen;
import com.alsator.gui.PanelKeypadScreen;
import com.alsator.gui.PilotHelmetScreen;
import com.alsator.gui.PowerDistributionUnitScreen;
import com.alsator.gui.PowerLimiterScreen;
import com.alsator.gui.PowerMeterScreen;
import com.alsator.gui.SafetyClutchScreen;
import com.alsator.gui.SealKeypadScreen;
import com.alsator.gui.SecurityRelayScreen;
import com.alsator.gui.SettingsScreen;
import com.alsator.gui.SmartHomePanelScreen;
import com.alsator.gui.StageLightScreen;
import com.alsator.gui.StatsHandheldScreen;
import com.alsator.gui.StatusTowerLightScreen;
import com.alsator.gui.TableAlarmClockScreen;
import com.alsator.gui.WeatherPanelScreen;
import com.alsator.gui.home.HomeToast;
import com.alsator.holomk3.HoloProjectorMk3BE;
import com.alsator.holomk3.gui.HoloMk3Screen;
import com.alsator.netscan.blockentity.NetscanInlineBE;
import com.alsator.netscan.blockentity.NetscanProbeBE;
import com.alsator.netscan.client.NetscanScreen;
import com.alsator.network.OpenLockerKeypadPacket;
import com.alsator.network.OpenLockerModePacket;
import com.alsator.network.OpenSecurityPanelPacket;
import com.alsator.network.SecurityRelaySyncPacket;
import com.alsator.network.SecuritySyncPacket;
import com.alsator.network.SmartHomeSyncPacket;
import com.alsator.network.SmartHomeToastPacket;
import com.alsator.renderer.ProductionDetectorTextureManager;
import com.alsator.statsmk3.view.Mk3StudioScreen;
import com.alsator.support.SupportTerminalScreen;
import com.alsator.train.manifest.DeliveryOrderBoardView;
import com.alsator.train.manifest.FreightManifest;
import com.alsator.train.manifest.FreightStationCargoView;
import com.alsator.train.manifest.FreightStationLink;
import com.alsator.train.manifest.StationTrainRoster;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Opens client screens for content block entities and handles the client side of screen packets.
 */
@OnlyIn(Dist.CLIENT)
public final class ClientScreenHelper {
    /**
     * Never instantiated; all members are static.
     */
    private ClientScreenHelper() {}

    /**
     * Settings are built for whatever getControllerBE returns rather than the clicked panel, so
     * clicks on panels that report the same controller all edit that one block entity.
     */
    public static void openSettings(StatsDisplayPanelBE be) {
        StatsDisplayPanelBE ctrl = resolveController(be);
        Minecraft.getInstance().setScreen(new SettingsScreen(ctrl));
    }

    public static void openStatsDisplay(StatsDisplayPanelBE be) {
        StatsDisplayPanelBE ctrl = resolveController(be);
        Minecraft.getInstance().setScreen(new StatsDisplayScreen(ctrl));
    }

    public static void openStatsDisplayHome(StatsDisplayPanelBE be) {
        StatsDisplayPanelBE ctrl = resolveController(be);
        // The flag is raised before the screen is constructed and set, so the screen opened on the
        // next line is the one that sees it; calling it afterwards would leave it for some later
        // open.
        StatsDisplayScreen.showHomeOnNextOpen();
        Minecraft.getInstance().setScreen(new StatsDisplayScreen(ctrl));
    }

    /**
     * Same controller swap as the other stats display openers; only the screen class differs.
     */
    public static void openStatsDisplayMk2(StatsDisplayPanelBE be) {
        StatsDisplayPanelBE ctrl = resolveController(be);
        Minecraft.getInstance().setScreen(new StatsDisplayMk2Screen(ctrl));
    }

    /** Opens the Mk3 studio screen for the controller of this display. */
    public static void openStatsDisplayMk3(StatsDisplayPanelBE be) {
        StatsDisplayPanelBE ctrl = resolveController(be);
        Minecraft.getInstance().setScreen(new Mk3StudioScreen(ctrl));
    }

    /**
     * No controller swap here: the screen gets exactly the block entity passed in.
     */
    public static void openProductionDetector(ProductionDetectorBE be) {
        Minecraft.getInstance().setScreen(new ProductionDetectorScreen(be));
    }

    /** Frees the production detector texture held for this position. */
    public static void cleanupProductionDetectorTexture(BlockPos pos) {
        ProductionDetectorTextureManager.cleanup(pos);
    }

    public static void openHoloMk3(HoloProjectorMk3BE be) {
        Minecraft.getInstance().setScreen(new HoloMk3Screen(be));
    }

    public static void openProjectorSettings(HolographicProjectorBE be) {
        Minecraft.getInstance().setScreen(new HolographicProjectorSettingsScreen(be));
    }

    public static void openAlarmSettings(StatsAlarmBE be) {
        Minecraft.getInstance().setScreen(new AlarmSettingsScreen(be));
    }

    public static void openAnnunciator(AnnunciatorBE be) {
        Minecraft.getInstance().setScreen(new AnnunciatorScreen(be));
    }

    public static void openStatusTowerLight(StatusTowerLightBE be) {
        Minecraft.getInstance().setScreen(new StatusTowerLightScreen(be));
    }

    public static void openPowerDistributionUnit(PowerDistributionUnitBE be) {
        Minecraft.getInstance().setScreen(new PowerDistributionUnitScreen(be));
    }

    public static void openPowerMeter(PowerMeterBE be) {
        Minecraft.getInstance().setScreen(new PowerMeterScreen(be));
    }

    public static void openPowerLimiter(PowerLimiterBE be) {
        Minecraft.getInstance().setScreen(new PowerLimiterScreen(be));
    }

    public static void openSmartHomePanel(SmartHomePanelBE be) {
        Minecraft.getInstance().setScreen(new SmartHomePanelScreen(be));
    }

    public static void openWeatherPanel(WeatherPanelBE be) {
        Minecraft.getInstance().setScreen(new WeatherPanelScreen(be));
    }

    /** Inbound smart-home sync for the open panel. */
    public static void acceptSmartHomeRoster(SmartHomeSyncPacket msg) {
        // Forwarded only while a SmartHomePanelScreen is the current screen; otherwise the sync is
        // dropped, not queued. No position check is made, so any open panel screen receives it.
        if (Minecraft.getInstance().screen instanceof SmartHomePanelScreen screen) screen.accept(msg);
    }

    /** Inbound smart-home toast. */
    public static void showSmartHomeToast(SmartHomeToastPacket msg) {
        // Shown whatever screen is open, or with none; icon, title and body come straight from the
        // packet.
        Minecraft.getInstance().getToasts().addToast(
                new HomeToast(msg.icon(), msg.title(), msg.body()));
    }

    /** Opens the home security panel screen for its block entity. */
    public static void openHomeSecurityPanel(HomeSecurityPanelBE be) {
        Minecraft.getInstance().setScreen(new HomeSecurityPanelScreen(be));
    }

    /**
     * Handles {@link OpenSecurityPanelPacket}: closing the panel, opening or refreshing a keypad,
     * or reopening the panel screen.
     *
     * <p>An already open keypad or seal screen for the same target is reused and refreshed instead
     * of being replaced.</p>
     */
    public static void openSecurityPanel(OpenSecurityPanelPacket msg) {
        Minecraft mc = Minecraft.getInstance();
        // A shut packet never opens anything: if neither a panel nor a keypad for msg.pos() is
        // open, it is ignored.
        if (msg.isShut()) {
            // Close the panel or keypad only if it belongs to this target.
            if ((mc.screen instanceof HomeSecurityPanelScreen hp && hp.target().equals(msg.pos()))
                    || (mc.screen instanceof PanelKeypadScreen pk && pk.target().equals(msg.pos()))) {
                mc.setScreen(null);
            }
            return;
        }
        // Keypad packets are split by isSeal into two independent reuse paths, each of which feeds
        // the packet to the screen before it is shown.
        if (msg.keypad()) {
            // Reuse the open keypad and just refresh it.
            // Seal and plain keypads are kept apart; a plain keypad never reuses a seal screen.
            if (msg.isSeal()) {
                if (mc.screen instanceof SealKeypadScreen pk && pk.target().equals(msg.pos())) {
                    pk.accept(msg);
                    return;
                }
                // accept runs before setScreen so the new seal keypad already holds the packet's
                // state when it first appears.
                SealKeypadScreen created = new SealKeypadScreen(msg.pos());
                created.accept(msg);
                mc.setScreen(created);
                return;
            }
            // Because of the SealKeypadScreen exclusion, an open seal screen at the same position
            // is replaced by a fresh plain keypad instead of being refreshed.
            if (mc.screen instanceof PanelKeypadScreen pk && !(mc.screen instanceof SealKeypadScreen)
                    && pk.target().equals(msg.pos())) {
                pk.accept(msg);
                return;
            }
            // Built and filled first, then set, so the keypad is never shown empty.
            PanelKeypadScreen created = new PanelKeypadScreen(msg.pos());
            created.accept(msg);
            mc.setScreen(created);
            return;
        }
        // Keep an already open panel screen; otherwise resolve the block entity from the client level.
        if (mc.screen instanceof HomeSecurityPanelScreen) return;
        // If the client has no level or no HomeSecurityPanelBE at msg.pos(), for example because
        // that block is not loaded on the client, nothing opens.
        if (mc.level != null && mc.level.getBlockEntity(msg.pos()) instanceof HomeSecurityPanelBE panel) {
            mc.setScreen(new HomeSecurityPanelScreen(panel));
        }
    }

    /**
     * Handles the security relay screen packet: purpose 2 closes the open screen for this position,
     * other purposes refresh it, and purpose 0 opens a new one when none is open.
     */
    public static void acceptSecurityRelay(SecurityRelaySyncPacket msg) {
        Minecraft mc = Minecraft.getInstance();
        // Trace: purpose 2 with a relay screen open at another position falls through, and since 2
        // is not 0 nothing happens; purpose 1 with no screen open is likewise ignored.
        if (mc.screen instanceof SecurityRelayScreen s && s.pos().equals(msg.pos())) {
            if (msg.purpose() == 2) mc.setScreen(null); else s.accept(msg);
            return;
        }
        if (msg.purpose() == 0) mc.setScreen(new SecurityRelayScreen(msg));
    }

    /** Inbound roster and panel state for the open security panel screen. */
    public static void acceptSecurityRoster(SecuritySyncPacket msg) {
        // Only the screen type is checked, not the position, so whichever panel screen is open
        // takes the roster.
        if (Minecraft.getInstance().screen instanceof HomeSecurityPanelScreen screen) screen.accept(msg);
    }

    /**
     * Opens or refreshes the {@link LockerKeypadScreen} from an {@link OpenLockerKeypadPacket}.
     */
    public static void openLockerKeypad(OpenLockerKeypadPacket msg) {
        // Reuse an already open keypad for the same door.
        if (Minecraft.getInstance().screen instanceof LockerKeypadScreen ks && ks.target().equals(msg.pos())) {
            // The packet refreshes the existing keypad in place, keeping whatever the open screen
            // holds beyond it.
            ks.accept(msg); return;
        }
        // A new keypad is filled before setScreen, same order as the security keypads.
        LockerKeypadScreen k = new LockerKeypadScreen(msg.pos());
        k.accept(msg);
        Minecraft.getInstance().setScreen(k);
    }

    /** Opens the locker mode screen. */
    public static void openLockerMode(OpenLockerModePacket msg) {
        // Always a fresh screen; an open locker mode screen is replaced, not refreshed.
        Minecraft.getInstance().setScreen(new LockerModeScreen(msg.pos(), msg.modeOf()));
    }

    public static void openBatteryController(BatteryControllerBE be) {
        Minecraft.getInstance().setScreen(new BatteryControllerScreen(be));
    }

    public static void openStageLight(StageLightBE be) {
        Minecraft.getInstance().setScreen(new StageLightScreen(be));
    }

    public static void openLightingTrigger(LightingTriggerBE be) {
        Minecraft.getInstance().setScreen(new LightingTriggerScreen(be));
    }

    public static void openTableAlarmClock(TableAlarmClockBE be) {
        Minecraft.getInstance().setScreen(new TableAlarmClockScreen(be));
    }

    public static void openMiniDisplay(MiniDisplayBE be) {
        // Convenience overload with no parent screen.
        openMiniDisplay(be, null);
    }

    public static void openMiniDisplay(MiniDisplayBE be, net.minecraft.client.gui.screens.Screen parent) {
        // Uses getControllerBE directly, since resolveController has no MiniDisplayBE overload;
        // the screen wraps that result, not the clicked block.
        MiniDisplayBE ctrl = be.getControllerBE();
        Minecraft.getInstance().setScreen(new MiniDisplayScreen(ctrl, parent));
    }

    /** Opens the Battle Bridge Screen. */
    public static void openBattleScreenDisplay(BattleScreenDisplayBE be) {
        Minecraft.getInstance().setScreen(new BattleBridgeScreen(be));
    }

    public static void openDamageObserver(DamageObserverBE be) {
        Minecraft.getInstance().setScreen(new SectionMarkerScreen(be));
    }

    public static void openCalculator(CalculatorBE be) {
        // The calculator screen is likewise built around the block entity getControllerBE returns.
        CalculatorBE ctrl = resolveController(be);
        Minecraft.getInstance().setScreen(new CalculatorScreen(ctrl));
    }

    public static void openSafetyClutch(SafetyClutchBE be) {
        // Convenience overload with no parent screen.
        openSafetyClutch(be, null);
    }

    public static void openSafetyClutch(SafetyClutchBE be, Screen parent) {
        Minecraft.getInstance().setScreen(new SafetyClutchScreen(be, parent));
    }

    public static void openAutoTransmissionClutch(AutoTransmissionClutchBE be) {
        // Convenience overload with no parent screen.
        openAutoTransmissionClutch(be, null);
    }

    public static void openAutoTransmissionClutch(AutoTransmissionClutchBE be, Screen parent) {
        Minecraft.getInstance().setScreen(new AutoTransmissionClutchScreen(be, parent));
    }

    /** Opens the Topology Scanner display for an inline scanner. */
    public static void openTopologyScanner(NetscanInlineBE be) {
        // Both scanner variants open NetscanScreen; only the block entity type handed to it
        // differs.
        Minecraft.getInstance().setScreen(new NetscanScreen(be));
    }

    /** Opens the Topology Scanner display for a probe. */
    public static void openTopologyScannerProbe(NetscanProbeBE be) {
        Minecraft.getInstance().setScreen(new NetscanScreen(be));
    }

    public static void openLoadBalancer(LoadBalancerBE be) {
        // Convenience overload with no parent screen.
        openLoadBalancer(be, null);
    }

    public static void openLoadBalancer(LoadBalancerBE be, Screen parent) {
        Minecraft.getInstance().setScreen(new LoadBalancerScreen(be, parent));
    }

    /** Opens the Freight Manifest Clipboard view with the given station state. */
    public static void openFreightManifestClipboard(net.minecraft.core.BlockPos stationPos,
                                                    FreightStationLink link,
                                                    FreightManifest manifest,
                                                    FreightStationCargoView cargoView,
                                                    DeliveryOrderBoardView deliveryView,
                                                    boolean manifestOpen) {
        // All station state arrives as arguments and is handed on unchanged; this method reads
        // nothing from the level.
        Minecraft.getInstance().setScreen(new FreightManifestClipboardScreen(stationPos, link,
                manifest, cargoView, deliveryView, manifestOpen));
    }

    /** Opens the Dispatch Board with the given station state. */
    public static void openDispatchBoard(net.minecraft.core.BlockPos stationPos,
                                         FreightStationLink link,
                                         FreightManifest manifest,
                                         FreightStationCargoView cargoView,
                                         DeliveryOrderBoardView deliveryView,
                                         StationTrainRoster trainRoster,
                                         boolean manifestOpen) {
        // Takes the same arguments as the clipboard opener plus the train roster.
        Minecraft.getInstance().setScreen(new DispatchBoardScreen(stationPos, link, manifest,
                cargoView, deliveryView, trainRoster, manifestOpen));
    }

    /** Opens the Student's Manual at the given page. */
    public static void openStudentsManual(String pageId) {
        // pageId is passed through as given; this method does not check it.
        Minecraft.getInstance().setScreen(new StudentsManualScreen(pageId));
    }

    public static void openSupportTerminal() {
        // Takes no arguments: the screen is built with no block entity or packet.
        Minecraft.getInstance().setScreen(new SupportTerminalScreen());
    }

    /** Client entry for the stats handheld — see {@link StatsHandheldScreen}. */
    public static void openStatsHandheld(InteractionHand hand) {
        // The hand is passed through so the screen is tied to the hand that was used.
        Minecraft.getInstance().setScreen(new StatsHandheldScreen(hand));
    }

    /** Client entry for the Pilot Helmet — see {@link PilotHelmetScreen}. */
    public static void openPilotHelmet(InteractionHand hand) {
        // The hand is passed through, as for the stats handheld.
        Minecraft.getInstance().setScreen(new PilotHelmetScreen(hand));
    }

    /**
     * Kept as an overload pair with the CalculatorBE version; both simply return
     * getControllerBE().
     */
    private static StatsDisplayPanelBE resolveController(StatsDisplayPanelBE be) {
        return be.getControllerBE();
    }

    /**
     * Calculator counterpart of the stats display helper above.
     */
    private static CalculatorBE resolveController(CalculatorBE be) {
        return be.getControllerBE();
    }
}
