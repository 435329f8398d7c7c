/*
 * Registers the create_stats Ponder storyboards, keyed by the item registry id of each block or
 * item. Several components share one scene method and schematic, so the same storyboard appears
 * under each of them. Some components also get several scenes: the distribution unit gets five,
 * and the seismic scanner gets three on separate schematics. No tags are registered.
 */
package com.alsator.client;

import com.alsator.client.ponder.powertrack.PowerTrackScenes;
import com.alsator.client.ponder.seismic.SeismicScenes;
import com.alsator.registry.ModBlocks;
import com.alsator.registry.ModItems;

import net.createmod.ponder.api.registration.PonderPlugin;
import net.createmod.ponder.api.registration.PonderSceneRegistrationHelper;
import net.createmod.ponder.api.registration.PonderTagRegistrationHelper;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ItemLike;
import net.neoforged.fml.ModList;

public class CreateStatsPonderPlugin implements PonderPlugin {

    @Override
    public String getModId() {
        return "create_stats";
    }

    @Override
    public void registerScenes(PonderSceneRegistrationHelper<ResourceLocation> helper) {
        // Maps any ItemLike to the registry id of its item, so blocks and items can be passed
        // directly as the scene key.
        PonderSceneRegistrationHelper<ItemLike> h = helper.withKeyFunction(item ->
                BuiltInRegistries.ITEM.getKey(item.asItem()));

        // Aerial scenes only when both companion mods are present
        if (ModList.get().isLoaded("aeronautics") && ModList.get().isLoaded("simulated")) {
            // The first two aerial scenes share the hangar schematic, and the telegraph scene uses
            // voyage. When either mod is missing, none of the three are registered.
            h.addStoryBoard(ModBlocks.VCC_MK4_AERIAL.get(), "vcc_mk4_aerial/hangar", AerialScenes::firstFlight);
            h.addStoryBoard(ModBlocks.VCC_MK4_AERIAL.get(), "vcc_mk4_aerial/hangar", AerialScenes::altitude);
            h.addStoryBoard(ModBlocks.VCC_MK4_AERIAL.get(), "vcc_mk4_aerial/voyage", AerialScenes::telegraph);
        }

        // The four cable blocks all open the same bench scene.
        h.addStoryBoard(ModBlocks.SURFACE_CABLE.get(), "fe/bench", FeScenes::cables);
        h.addStoryBoard(ModBlocks.CABLE_TRAY.get(), "fe/bench", FeScenes::cables);
        h.addStoryBoard(ModBlocks.BUS_DUCT.get(), "fe/bench", FeScenes::cables);
        h.addStoryBoard(ModBlocks.BUSBAR_TRUNK.get(), "fe/bench", FeScenes::cables);

        // The distribution unit gets two workshop scenes here and the board scene in the yard
        // below.
        h.addStoryBoard(ModBlocks.POWER_DISTRIBUTION_UNIT.get(), "fe/workshop", FeScenes::pdu);
        h.addStoryBoard(ModBlocks.POWER_DISTRIBUTION_UNIT.get(), "fe/workshop", FeScenes::auto);

        // Every connector tier and every wire item opens the same spans scene.
        h.addStoryBoard(ModBlocks.POWER_CONNECTOR.get(), "fe/spans", FeScenes::wires);
        h.addStoryBoard(ModBlocks.ADVANCED_POWER_CONNECTOR.get(), "fe/spans", FeScenes::wires);
        h.addStoryBoard(ModBlocks.INDUSTRIAL_POWER_CONNECTOR.get(), "fe/spans", FeScenes::wires);
        h.addStoryBoard(ModItems.COPPER_WIRE.get(), "fe/spans", FeScenes::wires);
        h.addStoryBoard(ModItems.INSULATED_WIRE.get(), "fe/spans", FeScenes::wires);
        h.addStoryBoard(ModItems.SHIELDED_WIRE.get(), "fe/spans", FeScenes::wires);
        h.addStoryBoard(ModItems.HV_LINE.get(), "fe/spans", FeScenes::wires);

        h.addStoryBoard(ModBlocks.CAPACITOR_BANK.get(), "fe/bank", FeScenes::bank);
        h.addStoryBoard(ModBlocks.FE_BATTERY_CONTROLLER.get(), "fe/controller", FeScenes::controller);

        // The board scene is shared by the battery controller and the distribution unit on the
        // yard schematic.
        h.addStoryBoard(ModBlocks.FE_BATTERY_CONTROLLER.get(), "fe/yard", FeScenes::board);
        h.addStoryBoard(ModBlocks.POWER_DISTRIBUTION_UNIT.get(), "fe/yard", FeScenes::board);

        // Each scanner scene loads its own schematic: pad, rig and strip.
        h.addStoryBoard(ModBlocks.SEISMIC_SCANNER.get(), "seismic/pad", SeismicScenes::setup);
        h.addStoryBoard(ModBlocks.SEISMIC_SCANNER.get(), "seismic/rig", SeismicScenes::survey);
        h.addStoryBoard(ModBlocks.SEISMIC_SCANNER.get(), "seismic/strip", SeismicScenes::reading);

        // laying is registered under both the track and the feeder. The feeder also gets its own
        // feeder scene, and the section insulator shares gaps with the track.
        h.addStoryBoard(ModBlocks.POWER_TRACK.get(), "powertrack/line", PowerTrackScenes::laying);
        h.addStoryBoard(ModBlocks.TRACK_FEEDER.get(), "powertrack/line", PowerTrackScenes::laying);
        h.addStoryBoard(ModBlocks.CURRENT_COLLECTOR.get(), "powertrack/line", PowerTrackScenes::collector);
        h.addStoryBoard(ModBlocks.TRACK_FEEDER.get(), "powertrack/line", PowerTrackScenes::feeder);
        h.addStoryBoard(ModBlocks.POWER_TRACK.get(), "powertrack/yard", PowerTrackScenes::gaps);
        h.addStoryBoard(ModBlocks.SECTION_INSULATOR.get(), "powertrack/yard", PowerTrackScenes::gaps);
        h.addStoryBoard(ModBlocks.SPARK_CROWN.get(), "spark_crown/station", SparkCrownScenes::crown);
        h.addStoryBoard(ModBlocks.STORM_COIL.get(), "storm_coil/yard", StormCoilScenes::coil);
        // The coupler storyboard is the timed script built in CouplerScenes.
        h.addStoryBoard(ModBlocks.UNIVERSAL_POWER_COUPLER.get(), "coupler/exchange",
                CouplerScenes::exchange);

        h.addStoryBoard(ModBlocks.STATS_ALARM.get(), "alarm/stats_alarm_threshold_alert",
                AlarmScenes::statsAlarmGuide);
        h.addStoryBoard(ModBlocks.KLAXON_ALARM.get(), "alarm/klaxon_alarm_wired_annunciator",
                AlarmScenes::klaxonAlarmGuide);
        h.addStoryBoard(ModBlocks.SENTRY_ALARM.get(), "alarm/sentry_alarm_wireless_annunciator",
                AlarmScenes::sentryAlarmGuide);
        h.addStoryBoard(ModBlocks.TABLE_ALARM_CLOCK.get(), "alarm/table_alarm_clock_alarm_timer",
                AlarmScenes::tableAlarmClockGuide);

        // The grades scene shows three of the cable blocks; the hop scene both connector tiers it
        // places and the three wires it rates.
        h.addStoryBoard(ModBlocks.SURFACE_CABLE.get(), "cable/cable_grades",
                CableScenes::cableGrades);
        h.addStoryBoard(ModBlocks.CABLE_TRAY.get(), "cable/cable_grades", CableScenes::cableGrades);
        h.addStoryBoard(ModBlocks.BUS_DUCT.get(), "cable/cable_grades", CableScenes::cableGrades);
        h.addStoryBoard(ModBlocks.POWER_CONNECTOR.get(), "cable/cable_rated_hops",
                CableScenes::ratedHops);
        h.addStoryBoard(ModBlocks.ADVANCED_POWER_CONNECTOR.get(), "cable/cable_rated_hops",
                CableScenes::ratedHops);
        h.addStoryBoard(ModItems.COPPER_WIRE.get(), "cable/cable_rated_hops",
                CableScenes::ratedHops);
        h.addStoryBoard(ModItems.INSULATED_WIRE.get(), "cable/cable_rated_hops",
                CableScenes::ratedHops);
        h.addStoryBoard(ModItems.SHIELDED_WIRE.get(), "cable/cable_rated_hops",
                CableScenes::ratedHops);

        h.addStoryBoard(ModBlocks.CALCULATOR.get(), "calculator/calculator_working_calculator",
                CalculatorScenes::calculatorGuide);

        h.addStoryBoard(ModBlocks.DISPATCH_BOARD.get(), "dispatch/dispatch_board_station_board",
                DispatchScenes::dispatchBoardGuide);

        h.addStoryBoard(ModBlocks.STATUS_TOWER_LIGHT.get(), "display/status_tower_light_operator_beacon",
                DisplayScenes::statusTowerLightGuide);
        h.addStoryBoard(ModBlocks.DATA_DIAL.get(), "display/data_dial_wall_gauge",
                DisplayScenes::dataDialGuide);
        h.addStoryBoard(ModBlocks.MINI_DISPLAY.get(), "display/mini_display_paired_screens",
                DisplayScenes::miniDisplayGuide);

        // The drive and pump scenes swap MK I for MK II, so both grades get them.
        h.addStoryBoard(ModBlocks.FE_MOTOR_MK1.get(), "fe_machine/fe_electric_drive",
                FeMachineScenes::electricDrive);
        h.addStoryBoard(ModBlocks.FE_MOTOR_MK2.get(), "fe_machine/fe_electric_drive",
                FeMachineScenes::electricDrive);
        h.addStoryBoard(ModBlocks.FLUID_PUMP_MK1.get(), "fe_machine/fe_fluid_pump",
                FeMachineScenes::fluidPump);
        h.addStoryBoard(ModBlocks.FLUID_PUMP_MK2.get(), "fe_machine/fe_fluid_pump",
                FeMachineScenes::fluidPump);
        h.addStoryBoard(ModBlocks.INDUCTION_RANGE.get(), "fe_machine/induction_range",
                FeMachineScenes::inductionRange);
        h.addStoryBoard(ModBlocks.FLOW_METER.get(), "fe_machine/flow_meter_reading",
                FeMachineScenes::flowMeter);

        h.addStoryBoard(ModBlocks.INDUCTION_HEATER.get(), "kinetic_control/induction_heater_kinetic_kitchen",
                KineticControlScenes::inductionHeaterGuide);
        h.addStoryBoard(ModBlocks.RPM_GOVERNOR.get(), "kinetic_control/rpm_governor_overview",
                KineticControlScenes::rpmGovernorGuide);
        h.addStoryBoard(ModBlocks.SMART_GEARSHIFT.get(), "kinetic_control/smart_gearshift_gear_stages",
                KineticControlScenes::smartGearshiftGuide);
        h.addStoryBoard(ModBlocks.CONTROL_CLUTCH.get(), "kinetic_control/control_clutch_remote_engage",
                KineticControlScenes::controlClutchGuide);
        h.addStoryBoard(ModBlocks.SAFETY_CLUTCH.get(), "kinetic_control/safety_clutch_stress_breaker",
                KineticControlScenes::safetyClutchGuide);
        h.addStoryBoard(ModBlocks.AUTO_TRANSMISSION_CLUTCH.get(), "kinetic_control/auto_transmission_clutch_stress_governor",
                KineticControlScenes::autoTransmissionClutchGuide);
        h.addStoryBoard(ModBlocks.LOAD_BALANCER.get(), "kinetic_control/load_balancer_twin_branch",
                KineticControlScenes::loadBalancerGuide);

        // Both lamp scenes cover the six fittings, so each fitting opens both.
        h.addStoryBoard(ModBlocks.CAGED_BULKHEAD_LAMP.get(), "lighting/lamp_fittings",
                LightingScenes::lampFittings);
        h.addStoryBoard(ModBlocks.HIGH_BAY_LAMP.get(), "lighting/lamp_fittings",
                LightingScenes::lampFittings);
        h.addStoryBoard(ModBlocks.STRIP_LAMP.get(), "lighting/lamp_fittings",
                LightingScenes::lampFittings);
        h.addStoryBoard(ModBlocks.DOME_LAMP.get(), "lighting/lamp_fittings",
                LightingScenes::lampFittings);
        h.addStoryBoard(ModBlocks.PANEL_LAMP.get(), "lighting/lamp_fittings",
                LightingScenes::lampFittings);
        h.addStoryBoard(ModBlocks.WALL_SCONCE.get(), "lighting/lamp_fittings",
                LightingScenes::lampFittings);
        h.addStoryBoard(ModBlocks.CAGED_BULKHEAD_LAMP.get(), "lighting/lamp_circuits",
                LightingScenes::lampCircuits);
        h.addStoryBoard(ModBlocks.HIGH_BAY_LAMP.get(), "lighting/lamp_circuits",
                LightingScenes::lampCircuits);
        h.addStoryBoard(ModBlocks.STRIP_LAMP.get(), "lighting/lamp_circuits",
                LightingScenes::lampCircuits);
        h.addStoryBoard(ModBlocks.DOME_LAMP.get(), "lighting/lamp_circuits",
                LightingScenes::lampCircuits);
        h.addStoryBoard(ModBlocks.PANEL_LAMP.get(), "lighting/lamp_circuits",
                LightingScenes::lampCircuits);
        h.addStoryBoard(ModBlocks.WALL_SCONCE.get(), "lighting/lamp_circuits",
                LightingScenes::lampCircuits);
        h.addStoryBoard(ModBlocks.STAGE_LIGHT.get(), "lighting/stage_light_aiming",
                LightingScenes::stageLightGuide);
        h.addStoryBoard(ModBlocks.STAGE_LIGHT_MK2.get(), "lighting/stage_light_mk2_reach",
                LightingScenes::stageLightMk2Guide);

        h.addStoryBoard(ModBlocks.FACTORY_LOGIC_CONTROLLER.get(), "logistics/factory_logic_controller_automation_brain",
                LogisticsScenes::factoryLogicControllerGuide);
        h.addStoryBoard(ModBlocks.FREIGHT_MANIFEST_CLIPBOARD.get(), "logistics/freight_manifest_clipboard_station_manifest",
                LogisticsScenes::freightManifestClipboardGuide);

        h.addStoryBoard(ModBlocks.STATS_DISPLAY_MK2.get(), "mk2/stats_display_mk2",
                Mk2Scenes::statsDisplayMk2);
        h.addStoryBoard(ModBlocks.VCC_MK_II.get(), "mk2/vcc_mk2", Mk2Scenes::vccMk2);

        h.addStoryBoard(ModBlocks.PATHFINDER_COMPUTER.get(), "navigation/pathfinder_computer_route_planner",
                NavigationScenes::pathfinderComputerGuide);
        h.addStoryBoard(ModBlocks.PATH_SCANNER.get(), "navigation/path_scanner_terrain_scan",
                NavigationScenes::pathScannerGuide);

        h.addStoryBoard(ModBlocks.OVERFLOW_GATE.get(), "overflow_gate/overflow_gate_smart_splitter",
                OverflowGateScenes::overflowGateGuide);

        h.addStoryBoard(ModBlocks.ANNOUNCEMENT_COMPUTER.get(), "pa/announcement_computer",
                PaScenes::announcementComputerGuide);
        h.addStoryBoard(ModBlocks.PA_SPEAKER.get(), "pa/pa_speaker", PaScenes::paSpeakerGuide);
        h.addStoryBoard(ModBlocks.PA_MEGAPHONE.get(), "pa/pa_megaphone",
                PaScenes::paMegaphoneGuide);

        h.addStoryBoard(ModBlocks.PORTABLE_POWER_INTERFACE.get(), "portable_power/portable_power_interface",
                PortablePowerScenes::portablePowerInterface);

        // The basics scene teaches the dynamo, the connector and the wire; the brownout scene shows a
        // powered light going dark as the bank beside it drains.
        h.addStoryBoard(ModBlocks.KINETIC_DYNAMO.get(), "power/fe_power_basics",
                PowerScenes::powerBasics);
        h.addStoryBoard(ModBlocks.POWER_CONNECTOR.get(), "power/fe_power_basics",
                PowerScenes::powerBasics);
        h.addStoryBoard(ModItems.COPPER_WIRE.get(), "power/fe_power_basics",
                PowerScenes::powerBasics);
        h.addStoryBoard(ModBlocks.OPEN_FRAME_DYNAMO.get(), "power/fe_dynamo_grades",
                PowerScenes::dynamoGrades);
        h.addStoryBoard(ModBlocks.KINETIC_DYNAMO.get(), "power/fe_dynamo_grades",
                PowerScenes::dynamoGrades);
        h.addStoryBoard(ModBlocks.INDUSTRIAL_ALTERNATOR.get(), "power/fe_dynamo_grades",
                PowerScenes::dynamoGrades);
        h.addStoryBoard(ModBlocks.CAPACITOR_BANK.get(), "power/fe_capacitor_bank",
                PowerScenes::capacitorBank);
        h.addStoryBoard(ModBlocks.STAGE_LIGHT.get(), "power/fe_brownout_cutoff",
                PowerScenes::brownoutAndCutoff);
        h.addStoryBoard(ModBlocks.CAPACITOR_BANK.get(), "power/fe_brownout_cutoff",
                PowerScenes::brownoutAndCutoff);
        h.addStoryBoard(ModBlocks.POWER_DISTRIBUTION_UNIT.get(), "power/fe_power_distribution_unit",
                PowerScenes::powerDistributionUnit);
        h.addStoryBoard(ModBlocks.POWER_DISTRIBUTION_UNIT.get(), "power/fe_pdu_active_auto",
                PowerScenes::powerDistributionUnitAuto);

        h.addStoryBoard(ModBlocks.STATS_RECORDER.get(), "recorder/stats_recorder_data_logger",
                RecorderScenes::statsRecorderGuide);

        h.addStoryBoard(ModBlocks.HOLOGRAPHIC_PROJECTOR.get(), "sensor_console/holographic_projector_data_hologram",
                SensorConsoleScenes::holographicProjectorGuide);
        h.addStoryBoard(ModBlocks.HOLOGRAPHIC_PROJECTOR_MK3.get(), "sensor_console/holographic_projector_mk3_volume",
                SensorConsoleScenes::holoProjectorMk3Guide);
        h.addStoryBoard(ModBlocks.BATTLE_SCREEN_DISPLAY.get(), "sensor_console/battle_screen_display_tactical_hologram",
                SensorConsoleScenes::battleScreenDisplayGuide);
        h.addStoryBoard(ModBlocks.DAMAGE_OBSERVER.get(), "sensor_console/damage_observer_hull_sentry",
                SensorConsoleScenes::damageObserverGuide);

        // Both switch scenes cover the five plates, so each plate opens both.
        h.addStoryBoard(ModBlocks.ROCKER_SWITCH.get(), "switch/switch_plates",
                SwitchScenes::switchPlates);
        h.addStoryBoard(ModBlocks.TOGGLE_SWITCH.get(), "switch/switch_plates",
                SwitchScenes::switchPlates);
        h.addStoryBoard(ModBlocks.PUSH_BUTTON.get(), "switch/switch_plates",
                SwitchScenes::switchPlates);
        h.addStoryBoard(ModBlocks.ISOLATOR_SWITCH.get(), "switch/switch_plates",
                SwitchScenes::switchPlates);
        h.addStoryBoard(ModBlocks.DOUBLE_SWITCH.get(), "switch/switch_plates",
                SwitchScenes::switchPlates);
        h.addStoryBoard(ModBlocks.ROCKER_SWITCH.get(), "switch/switch_circuits",
                SwitchScenes::switchCircuits);
        h.addStoryBoard(ModBlocks.TOGGLE_SWITCH.get(), "switch/switch_circuits",
                SwitchScenes::switchCircuits);
        h.addStoryBoard(ModBlocks.PUSH_BUTTON.get(), "switch/switch_circuits",
                SwitchScenes::switchCircuits);
        h.addStoryBoard(ModBlocks.ISOLATOR_SWITCH.get(), "switch/switch_circuits",
                SwitchScenes::switchCircuits);
        h.addStoryBoard(ModBlocks.DOUBLE_SWITCH.get(), "switch/switch_circuits",
                SwitchScenes::switchCircuits);

        // Every scanner tier and every probe tier opens the same drivetrain scene.
        h.addStoryBoard(ModBlocks.TOPOLOGY_SCANNER.get(), "topology_scanner/topology_scanner",
                TopologyScannerScenes::topologyScanner);
        h.addStoryBoard(ModBlocks.ADVANCED_TOPOLOGY_SCANNER.get(), "topology_scanner/topology_scanner",
                TopologyScannerScenes::topologyScanner);
        h.addStoryBoard(ModBlocks.INDUSTRIAL_TOPOLOGY_SCANNER.get(), "topology_scanner/topology_scanner",
                TopologyScannerScenes::topologyScanner);
        h.addStoryBoard(ModBlocks.TOPOLOGY_SCANNER_PROBE.get(), "topology_scanner/topology_scanner",
                TopologyScannerScenes::topologyScanner);
        h.addStoryBoard(ModBlocks.ADVANCED_TOPOLOGY_SCANNER_PROBE.get(), "topology_scanner/topology_scanner",
                TopologyScannerScenes::topologyScanner);
        h.addStoryBoard(ModBlocks.INDUSTRIAL_TOPOLOGY_SCANNER_PROBE.get(), "topology_scanner/topology_scanner",
                TopologyScannerScenes::topologyScanner);

        h.addStoryBoard(ModBlocks.VCC_MK3.get(), "vcc_mk3/vcc_mk3_overview",
                VccMk3Scenes::vccMk3Overview);
        h.addStoryBoard(ModBlocks.VCC_MK3.get(), "vcc_mk3/vcc_mk3_avionics",
                VccMk3Scenes::vccMk3Avionics);

        // The VCC scenes drive the flight control computer block.
        h.addStoryBoard(ModBlocks.FLIGHT_CONTROL_COMPUTER.get(), "vcc/vcc_overview",
                VccScenes::vccOverview);
        h.addStoryBoard(ModBlocks.FLIGHT_CONTROL_COMPUTER.get(), "vcc/vcc_linked",
                VccScenes::vccLinked);

        // The eight Stats Display chapters open from the panel; the combat chapter also teaches the
        // Configurator and the Handheld.
        h.addStoryBoard(ModBlocks.STATS_DISPLAY_PANEL.get(), "stats_display/stats_display_getting_started",
                CreateStatsPonderScenes::statsDisplayGettingStarted);
        h.addStoryBoard(ModBlocks.STATS_DISPLAY_PANEL.get(), "stats_display/stats_display_reading_data",
                CreateStatsPonderScenes::statsDisplayReadingData);
        h.addStoryBoard(ModBlocks.STATS_DISPLAY_PANEL.get(), "stats_display/stats_display_dashboards",
                CreateStatsPonderScenes::statsDisplayDashboards);
        h.addStoryBoard(ModBlocks.STATS_DISPLAY_PANEL.get(), "stats_display/stats_display_create_telemetry",
                CreateStatsPonderScenes::statsDisplayCreateTelemetry);
        h.addStoryBoard(ModBlocks.STATS_DISPLAY_PANEL.get(), "stats_display/stats_display_diesel_telemetry",
                CreateStatsPonderScenes::statsDisplayDieselTelemetry);
        h.addStoryBoard(ModBlocks.STATS_DISPLAY_PANEL.get(), "stats_display/stats_display_vehicles_logistics",
                CreateStatsPonderScenes::statsDisplayVehiclesLogistics);
        h.addStoryBoard(ModBlocks.STATS_DISPLAY_PANEL.get(), "stats_display/stats_display_combat_tools",
                CreateStatsPonderScenes::statsDisplayCombatTools);
        h.addStoryBoard(ModItems.STATS_CONFIGURATOR.get(), "stats_display/stats_display_combat_tools",
                CreateStatsPonderScenes::statsDisplayCombatTools);
        h.addStoryBoard(ModItems.STATS_HANDHELD.get(), "stats_display/stats_display_combat_tools",
                CreateStatsPonderScenes::statsDisplayCombatTools);
        h.addStoryBoard(ModBlocks.STATS_DISPLAY_PANEL.get(), "stats_display/stats_display_battle_tactical",
                CreateStatsPonderScenes::statsDisplayBattleTactical);
        h.addStoryBoard(ModBlocks.PRODUCTION_DETECTOR.get(), "stats_display/inventory_display",
                CreateStatsPonderScenes::inventoryDisplaySources);
        h.addStoryBoard(ModBlocks.KINETIC_FLYWHEEL.get(), "stats_display/kinetic_flywheel_inertia_bank",
                CreateStatsPonderScenes::kineticFlywheelGuide);
    }

    /**
     * Left empty, so none of these scenes are grouped under tags.
     */
    @Override
    public void registerTags(PonderTagRegistrationHelper<ResourceLocation> helper) {}
}
