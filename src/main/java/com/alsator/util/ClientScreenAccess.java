/*
 * Lets shared code open client screens and pass received packets to client-side handling without
 * naming any client class in its signatures or bodies. Every public method forwards its arguments
 * to a public static method of the same name on a helper class named only by a string. The helper
 * is therefore found by reflection at call time and is never linked when this class loads. invoke
 * drops the call unless the running distribution is the client, and invokeClient does the lookup
 * and the call. Adding a screen needs a matching static method on the helper with exactly the
 * parameter types listed here.
 */
package com.alsator.util;

import java.lang.reflect.Method;

import com.alsator.blockentity.AnnunciatorBE;
import com.alsator.lighting.trigger.LightingTriggerBE;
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
import com.alsator.holomk3.HoloProjectorMk3BE;
import com.alsator.netscan.blockentity.NetscanInlineBE;
import com.alsator.netscan.blockentity.NetscanProbeBE;
import com.alsator.network.OpenLockerKeypadPacket;
import com.alsator.network.OpenLockerModePacket;
import com.alsator.network.OpenSecurityPanelPacket;
import com.alsator.network.SecurityRelaySyncPacket;
import com.alsator.network.SecuritySyncPacket;
import com.alsator.network.SmartHomeSyncPacket;
import com.alsator.network.SmartHomeToastPacket;
import com.alsator.train.manifest.DeliveryOrderBoardView;
import com.alsator.train.manifest.FreightManifest;
import com.alsator.train.manifest.FreightStationCargoView;
import com.alsator.train.manifest.FreightStationLink;
import com.alsator.train.manifest.StationTrainRoster;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;

public final class ClientScreenAccess {
    /**
     * The helper is held as a string so no direct reference to the client package appears here;
     * renaming or moving that class breaks every call at runtime, not at compile time.
     */
    private static final String CLIENT_SCREEN_HELPER = "com.alsator.client.ClientScreenHelper";

    private ClientScreenAccess() {
    }

    /**
     * Passes the block entity through unchanged; the helper method must declare exactly one
     * HomeSecurityPanelBE parameter, because getMethod matches the listed types exactly.
     */
    public static void openHomeSecurityPanel(HomeSecurityPanelBE be) {
        invoke("openHomeSecurityPanel", new Class<?>[]{HomeSecurityPanelBE.class}, be);
    }

    /**
     * The packet methods take the same path as the block-entity ones; on a dedicated server they
     * have no effect.
     */
    public static void openSecurityPanel(OpenSecurityPanelPacket packet) {
        invoke("openSecurityPanel", new Class<?>[]{OpenSecurityPanelPacket.class}, packet);
    }

    /**
     * acceptSecurityRelay and acceptSecurityRoster differ only in packet type, and each needs its
     * own helper method declared with that exact packet class.
     */
    public static void acceptSecurityRelay(SecurityRelaySyncPacket packet) {
        invoke("acceptSecurityRelay", new Class<?>[]{SecurityRelaySyncPacket.class}, packet);
    }

    public static void acceptSecurityRoster(SecuritySyncPacket packet) {
        invoke("acceptSecurityRoster", new Class<?>[]{SecuritySyncPacket.class}, packet);
    }

    public static void openLockerKeypad(OpenLockerKeypadPacket packet) {
        invoke("openLockerKeypad", new Class<?>[]{OpenLockerKeypadPacket.class}, packet);
    }

    public static void openLockerMode(OpenLockerModePacket packet) {
        invoke("openLockerMode", new Class<?>[]{OpenLockerModePacket.class}, packet);
    }

    /**
     * openSettings and the three openStatsDisplay variants share the StatsDisplayPanelBE parameter
     * type, so only the method-name string decides which helper method runs.
     */
    public static void openSettings(StatsDisplayPanelBE be) {
        invoke("openSettings", new Class<?>[]{StatsDisplayPanelBE.class}, be);
    }

    public static void openStatsDisplay(StatsDisplayPanelBE be) {
        invoke("openStatsDisplay", new Class<?>[]{StatsDisplayPanelBE.class}, be);
    }

    public static void openStatsDisplayMk2(StatsDisplayPanelBE be) {
        invoke("openStatsDisplayMk2", new Class<?>[]{StatsDisplayPanelBE.class}, be);
    }

    public static void openStatsDisplayMk3(StatsDisplayPanelBE be) {
        invoke("openStatsDisplayMk3", new Class<?>[]{StatsDisplayPanelBE.class}, be);
    }

    public static void openProductionDetector(ProductionDetectorBE be) {
        invoke("openProductionDetector", new Class<?>[]{ProductionDetectorBE.class}, be);
    }

    /**
     * Unlike the methods around it, this takes only a BlockPos, so the helper method it reaches
     * must accept a single BlockPos.
     */
    public static void cleanupProductionDetectorTexture(BlockPos pos) {
        invoke("cleanupProductionDetectorTexture", new Class<?>[]{BlockPos.class}, pos);
    }

    public static void openProjectorSettings(HolographicProjectorBE be) {
        invoke("openProjectorSettings", new Class<?>[]{HolographicProjectorBE.class}, be);
    }

    public static void openHoloMk3(HoloProjectorMk3BE be) {
        invoke("openHoloMk3", new Class<?>[]{HoloProjectorMk3BE.class}, be);
    }

    public static void openAlarmSettings(StatsAlarmBE be) {
        invoke("openAlarmSettings", new Class<?>[]{StatsAlarmBE.class}, be);
    }

    public static void openStatusTowerLight(StatusTowerLightBE be) {
        invoke("openStatusTowerLight", new Class<?>[]{StatusTowerLightBE.class}, be);
    }

    public static void openAnnunciator(AnnunciatorBE be) {
        invoke("openAnnunciator", new Class<?>[]{AnnunciatorBE.class}, be);
    }

    public static void openPowerDistributionUnit(PowerDistributionUnitBE be) {
        invoke("openPowerDistributionUnit", new Class<?>[]{PowerDistributionUnitBE.class}, be);
    }

    public static void openPowerMeter(PowerMeterBE be) {
        invoke("openPowerMeter", new Class<?>[]{PowerMeterBE.class}, be);
    }

    public static void openPowerLimiter(PowerLimiterBE be) {
        invoke("openPowerLimiter", new Class<?>[]{PowerLimiterBE.class}, be);
    }

    public static void openSmartHomePanel(SmartHomePanelBE be) {
        invoke("openSmartHomePanel", new Class<?>[]{SmartHomePanelBE.class}, be);
    }

    public static void openWeatherPanel(WeatherPanelBE be) {
        invoke("openWeatherPanel", new Class<?>[]{WeatherPanelBE.class}, be);
    }

    public static void acceptSmartHomeRoster(SmartHomeSyncPacket packet) {
        invoke("acceptSmartHomeRoster", new Class<?>[]{SmartHomeSyncPacket.class}, packet);
    }

    public static void showSmartHomeToast(SmartHomeToastPacket packet) {
        invoke("showSmartHomeToast", new Class<?>[]{SmartHomeToastPacket.class}, packet);
    }

    public static void openBatteryController(BatteryControllerBE be) {
        invoke("openBatteryController", new Class<?>[]{BatteryControllerBE.class}, be);
    }

    public static void openStageLight(StageLightBE be) {
        invoke("openStageLight", new Class<?>[]{StageLightBE.class}, be);
    }

    public static void openLightingTrigger(LightingTriggerBE be) {
        invoke("openLightingTrigger", new Class<?>[]{LightingTriggerBE.class}, be);
    }

    public static void openTableAlarmClock(TableAlarmClockBE be) {
        invoke("openTableAlarmClock", new Class<?>[]{TableAlarmClockBE.class}, be);
    }

    public static void openMiniDisplay(MiniDisplayBE be) {
        invoke("openMiniDisplay", new Class<?>[]{MiniDisplayBE.class}, be);
    }

    public static void openBattleScreenDisplay(BattleScreenDisplayBE be) {
        invoke("openBattleScreenDisplay", new Class<?>[]{BattleScreenDisplayBE.class}, be);
    }

    public static void openDamageObserver(DamageObserverBE be) {
        invoke("openDamageObserver", new Class<?>[]{DamageObserverBE.class}, be);
    }

    public static void openCalculator(CalculatorBE be) {
        invoke("openCalculator", new Class<?>[]{CalculatorBE.class}, be);
    }

    public static void openSafetyClutch(SafetyClutchBE be) {
        invoke("openSafetyClutch", new Class<?>[]{SafetyClutchBE.class}, be);
    }

    public static void openAutoTransmissionClutch(AutoTransmissionClutchBE be) {
        invoke("openAutoTransmissionClutch", new Class<?>[]{AutoTransmissionClutchBE.class}, be);
    }

    public static void openLoadBalancer(LoadBalancerBE be) {
        invoke("openLoadBalancer", new Class<?>[]{LoadBalancerBE.class}, be);
    }

    /**
     * docId is forwarded as a single String; a null docId still arrives as one null argument,
     * because its static type String makes Java wrap it in the varargs array.
     */
    public static void openStudentsManual(String docId) {
        invoke("openStudentsManual", new Class<?>[]{String.class}, docId);
    }

    /**
     * The two hand-based methods pass only an InteractionHand, so each is matched against a helper
     * method that takes that one enum parameter.
     */
    public static void openStatsHandheld(InteractionHand hand) {
        invoke("openStatsHandheld", new Class<?>[]{InteractionHand.class}, hand);
    }

    public static void openPilotHelmet(InteractionHand hand) {
        invoke("openPilotHelmet", new Class<?>[]{InteractionHand.class}, hand);
    }

    public static void openFreightManifestClipboard(
            BlockPos stationPos,
            FreightStationLink link,
            FreightManifest manifest,
            FreightStationCargoView stationCargo,
            DeliveryOrderBoardView deliveryBoard,
            boolean paper) {
        // The last entry in the type list is the primitive boolean.class. Method.invoke unboxes
        // the Boolean that varargs makes from paper, but listing Boolean.class instead would make
        // getMethod fail to find the helper method.
        invoke("openFreightManifestClipboard",
                new Class<?>[]{BlockPos.class, FreightStationLink.class, FreightManifest.class,
                        FreightStationCargoView.class, DeliveryOrderBoardView.class, boolean.class},
                stationPos, link, manifest, stationCargo, deliveryBoard, paper);
    }

    public static void openDispatchBoard(
            BlockPos stationPos,
            FreightStationLink link,
            FreightManifest manifest,
            FreightStationCargoView stationCargo,
            DeliveryOrderBoardView deliveryBoard,
            StationTrainRoster stationRoster,
            boolean paper) {
        // The helper's dispatch-board method also takes the station's train roster.
        invoke("openDispatchBoard",
                new Class<?>[]{BlockPos.class, FreightStationLink.class, FreightManifest.class,
                        FreightStationCargoView.class, DeliveryOrderBoardView.class, StationTrainRoster.class,
                        boolean.class},
                stationPos, link, manifest, stationCargo, deliveryBoard, stationRoster, paper);
    }

    public static void openTopologyScanner(NetscanInlineBE patchBe) {
        invoke("openTopologyScanner", new Class<?>[]{NetscanInlineBE.class}, patchBe);
    }

    public static void openTopologyScannerProbe(NetscanProbeBE probeBe) {
        invoke("openTopologyScannerProbe", new Class<?>[]{NetscanProbeBE.class}, probeBe);
    }

    public static void openSupportTerminal() {
        // An empty type array selects the helper's no-argument method, and the empty varargs array
        // satisfies Method.invoke for it.
        invoke("openSupportTerminal", new Class<?>[]{});
    }

    private static void invoke(String methodName, Class<?>[] parameterTypes, Object... args) {
        // Returning quietly lets callers on either side call these methods without checking first,
        // and on a dedicated server Class.forName is never reached. This is the physical side, so
        // in single-player the integrated server thread also passes the check.
        if (FMLEnvironment.dist != Dist.CLIENT) {
            return;
        }
        invokeClient(methodName, parameterTypes, args);
    }

    private static void invokeClient(String methodName, Class<?>[] parameterTypes, Object... args) {
        try {
            // The class and the method are looked up again on every call; nothing is cached.
            Class<?> helper = Class.forName(CLIENT_SCREEN_HELPER);
            Method method = helper.getMethod(methodName, parameterTypes);
            // The null receiver requires the helper method to be static, and args are spread as
            // its parameters.
            method.invoke(null, args);
        } catch (ReflectiveOperationException e) {
            // Any lookup failure, and any exception thrown inside the helper method (which arrives
            // as InvocationTargetException), is rethrown unchecked with the method name. A missing
            // or mismatched helper method therefore surfaces as an IllegalStateException.
            throw new IllegalStateException("Failed to open client screen via " + methodName, e);
        }
    }
}
