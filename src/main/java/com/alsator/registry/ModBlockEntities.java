/*
 * Registers every block entity type of the mod through the Registrate helper returned by
 * CreateStats.registrate(). Each registration binds a registry id, a constructor, the block or
 * blocks allowed to host the type and, for most types, a client renderer, and stores the result in
 * a public static final BlockEntityEntry that the rest of the code uses as its handle. All of this
 * runs during class initialization. The inline-initialized fields run first, in the order they
 * appear in the text, and the static block then assigns the remaining blank finals. Blocks and
 * renderers are passed as suppliers, so ModBlocks entries and renderer constructors are not called
 * while this class initializes, except where a ModBlocks helper method is called directly.
 */
package com.alsator.registry;

import com.alsator.CreateStats;
import com.alsator.lighting.trigger.LightingTriggerBE;
import com.alsator.aviatorhelmet.AviatorHelmetBE;
import com.alsator.aviatorhelmet.client.AviatorHelmetRenderer;
import com.alsator.blockentity.AirFryerBE;
import com.alsator.blockentity.AnnouncementComputerBE;
import com.alsator.blockentity.AnnunciatorBE;
import com.alsator.blockentity.ArcFurnaceBE;
import com.alsator.blockentity.AutoTransmissionClutchBE;
import com.alsator.blockentity.BatteryControllerBE;
import com.alsator.blockentity.BattleScreenDisplayBE;
import com.alsator.blockentity.BiofuelBurnerBE;
import com.alsator.blockentity.BlastShutterBE;
import com.alsator.blockentity.BreadSlicerBE;
import com.alsator.blockentity.BulkWasherBE;
import com.alsator.blockentity.CableBE;
import com.alsator.blockentity.CalculatorBE;
import com.alsator.blockentity.CapacitorBankBE;
import com.alsator.blockentity.CoffeeMachineBE;
import com.alsator.blockentity.ContactorBE;
import com.alsator.blockentity.ControlClutchBE;
import com.alsator.blockentity.DamageObserverBE;
import com.alsator.blockentity.DataDialBE;
import com.alsator.blockentity.DiagnosticJunctionBE;
import com.alsator.blockentity.DispatchBoardBE;
import com.alsator.blockentity.EInkPanelBE;
import com.alsator.blockentity.FactoryLogicControllerBE;
import com.alsator.blockentity.FeMotorBE;
import com.alsator.blockentity.FlowMeterBE;
import com.alsator.blockentity.FluidPumpBE;
import com.alsator.blockentity.FreightManifestClipboardBE;
import com.alsator.blockentity.GarageDoorBE;
import com.alsator.blockentity.HolographicProjectorBE;
import com.alsator.blockentity.HomeSecurityPanelBE;
import com.alsator.blockentity.IndoorCableBE;
import com.alsator.blockentity.InductionHeaterBE;
import com.alsator.blockentity.InductionRangeBE;
import com.alsator.blockentity.InductionSmelterBE;
import com.alsator.blockentity.KineticDynamoBE;
import com.alsator.blockentity.KineticFlywheelBE;
import com.alsator.blockentity.LampBE;
import com.alsator.blockentity.LoadBalancerBE;
import com.alsator.blockentity.MainBreakerBE;
import com.alsator.blockentity.MiniDisplayBE;
import com.alsator.blockentity.MobRepellerBE;
import com.alsator.blockentity.OvenBE;
import com.alsator.blockentity.OverflowGateBE;
import com.alsator.blockentity.PaSpeakerBE;
import com.alsator.blockentity.PduCabinetBE;
import com.alsator.blockentity.PortablePowerInterfaceBE;
import com.alsator.blockentity.PowerConnectorBE;
import com.alsator.blockentity.PowerDistributionUnitBE;
import com.alsator.blockentity.PowerLimiterBE;
import com.alsator.blockentity.PowerMeterBE;
import com.alsator.blockentity.PoweredDoorBE;
import com.alsator.blockentity.ProductionDetectorBE;
import com.alsator.blockentity.SafetyClutchBE;
import com.alsator.blockentity.SecurityLockerBE;
import com.alsator.blockentity.SecurityRelayBE;
import com.alsator.blockentity.SecuritySensorBE;
import com.alsator.blockentity.SeismicScannerBE;
import com.alsator.blockentity.SmartGearshiftBE;
import com.alsator.blockentity.SmartHomePanelBE;
import com.alsator.blockentity.SolarPanelBE;
import com.alsator.blockentity.SparkCrownBE;
import com.alsator.blockentity.StageLightBE;
import com.alsator.blockentity.StageLightMk2BE;
import com.alsator.blockentity.StarterCapacitorBE;
import com.alsator.blockentity.StatsAlarmBE;
import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.blockentity.StatsRecorderBE;
import com.alsator.blockentity.StatusTowerLightBE;
import com.alsator.blockentity.StormCoilBE;
import com.alsator.blockentity.SwitchBE;
import com.alsator.blockentity.TableAlarmClockBE;
import com.alsator.blockentity.ToasterBE;
import com.alsator.blockentity.TrackFeederBE;
import com.alsator.blockentity.UniversalPowerCouplerBE;
import com.alsator.blockentity.VacuumCleanerBE;
import com.alsator.blockentity.VacuumCollectorBE;
import com.alsator.blockentity.VacuumSnifferBE;
import com.alsator.blockentity.WallOutletBE;
import com.alsator.blockentity.WaterCoolerBE;
import com.alsator.blockentity.WeatherPanelBE;
import com.alsator.cinecam.CineCameraBE;
import com.alsator.cinecam.client.CineCameraRenderer;
import com.alsator.driverhelmet.DriverHelmetBE;
import com.alsator.driverhelmet.client.DriverHelmetRenderer;
import com.alsator.flight.blockentity.FlightControlComputerBE;
import com.alsator.flight.blockentity.RpmGovernorBE;
import com.alsator.flight.client.FlightControlComputerRenderer;
import com.alsator.holomk3.HoloProjectorMk3BE;
import com.alsator.holomk3.render.HoloProjectorMk3Renderer;
import com.alsator.netscan.blockentity.NetscanInlineBE;
import com.alsator.netscan.blockentity.NetscanProbeBE;
import com.alsator.pa.SpeakerKind;
import com.alsator.pathfinder.blockentity.PathScannerBE;
import com.alsator.pathfinder.blockentity.PathfinderComputerBE;
import com.alsator.pathfinder.client.PathScannerRenderer;
import com.alsator.pathfinder.client.PathfinderComputerRenderer;
import com.alsator.pducabinet.client.CabinetRenderer;
import com.alsator.powertrack.CurrentCollectorBE;
import com.alsator.powertrack.SectionInsulatorBE;
import com.alsator.powertrack.client.CurrentCollectorRenderer;
import com.alsator.powertrack.client.SectionInsulatorRenderer;
import com.alsator.powertrack.client.TrackFeederRenderer;
import com.alsator.renderer.AerialCockpitRenderer;
import com.alsator.renderer.AirFryerRenderer;
import com.alsator.renderer.AnnouncementComputerRenderer;
import com.alsator.renderer.AnnunciatorRenderer;
import com.alsator.renderer.AntennaOnlyRenderer;
import com.alsator.renderer.ArcFurnaceRenderer;
import com.alsator.renderer.AutoTransmissionClutchRenderer;
import com.alsator.renderer.AutoTransmissionClutchVisual;
import com.alsator.renderer.BatteryControllerRenderer;
import com.alsator.renderer.BattleScreenDisplayRenderer;
import com.alsator.renderer.BlastShutterRenderer;
import com.alsator.renderer.BreadSlicerRenderer;
import com.alsator.renderer.BtaG1Renderer;
import com.alsator.renderer.BulkWasherRenderer;
import com.alsator.renderer.CableRenderer;
import com.alsator.renderer.CalculatorRenderer;
import com.alsator.renderer.CapacitorBankRenderer;
import com.alsator.renderer.CoffeeMachineRenderer;
import com.alsator.renderer.ContactorRenderer;
import com.alsator.renderer.ControlClutchRenderer;
import com.alsator.renderer.ControlClutchVisual;
import com.alsator.renderer.DamageObserverRenderer;
import com.alsator.renderer.DataDialRenderer;
import com.alsator.renderer.DiagnosticJunctionRenderer;
import com.alsator.renderer.DispatchBoardRenderer;
import com.alsator.renderer.EInkPanelRenderer;
import com.alsator.renderer.FactoryLogicControllerRenderer;
import com.alsator.renderer.FeMotorRenderer;
import com.alsator.renderer.FlowMeterRenderer;
import com.alsator.renderer.FluidPumpRenderer;
import com.alsator.renderer.FreightManifestRenderer;
import com.alsator.renderer.GarageDoorRenderer;
import com.alsator.renderer.HolographicProjectorRenderer;
import com.alsator.renderer.IndoorCableRenderer;
import com.alsator.renderer.InductionHeaterRenderer;
import com.alsator.renderer.InductionRangeRenderer;
import com.alsator.renderer.InductionSmelterRenderer;
import com.alsator.renderer.KineticDynamoRenderer;
import com.alsator.renderer.KineticFlywheelRenderer;
import com.alsator.renderer.LampRenderer;
import com.alsator.renderer.LoadBalancerRenderer;
import com.alsator.renderer.LoadBalancerVisual;
import com.alsator.renderer.MainBreakerRenderer;
import com.alsator.renderer.MiniDisplayRenderer;
import com.alsator.renderer.MobRepellerRenderer;
import com.alsator.renderer.NetscanInlineRenderer;
import com.alsator.renderer.NetscanInlineVisual;
import com.alsator.renderer.OvenRenderer;
import com.alsator.renderer.OverflowGateRenderer;
import com.alsator.renderer.PaSpeakerRenderer;
import com.alsator.renderer.PortablePowerInterfaceRenderer;
import com.alsator.renderer.PowerConnectorRenderer;
import com.alsator.renderer.PowerDistributionUnitRenderer;
import com.alsator.renderer.PowerLimiterRenderer;
import com.alsator.renderer.PowerMeterRenderer;
import com.alsator.renderer.PoweredDoorRenderer;
import com.alsator.renderer.ProductionDetectorRenderer;
import com.alsator.renderer.RpmGovernorRenderer;
import com.alsator.renderer.SafetyClutchRenderer;
import com.alsator.renderer.SafetyClutchVisual;
import com.alsator.renderer.SecurityLockerRenderer;
import com.alsator.renderer.SecurityRelayRenderer;
import com.alsator.renderer.SecuritySensorRenderer;
import com.alsator.renderer.SmartGearshiftRenderer;
import com.alsator.renderer.SmartHomePanelRenderer;
import com.alsator.renderer.SparkCrownRenderer;
import com.alsator.renderer.StageLightRenderer;
import com.alsator.renderer.StarterCapacitorRenderer;
import com.alsator.renderer.StatsDisplayPanelRenderer;
import com.alsator.renderer.StatusBeaconRenderer;
import com.alsator.renderer.StormCoilRenderer;
import com.alsator.renderer.SwitchRenderer;
import com.alsator.renderer.ToasterRenderer;
import com.alsator.renderer.UniversalPowerCouplerRenderer;
import com.alsator.renderer.VacuumCleanerRenderer;
import com.alsator.renderer.VacuumCollectorRenderer;
import com.alsator.renderer.VacuumSnifferRenderer;
import com.alsator.renderer.VccMk3Renderer;
import com.alsator.renderer.VehicleLightRenderer;
import com.alsator.renderer.WallOutletRenderer;
import com.alsator.renderer.WaterCoolerRenderer;
import com.alsator.renderer.WeatherPanelRenderer;
import com.alsator.seismic.client.SeismicScannerRenderer;
import com.alsator.statsmk2.StatsDisplayMk2BlockEntity;
import com.alsator.statsmk3.Mk3ConsoleBlockEntity;
import com.alsator.statsmk3.Mk3PanelBlockEntity;
import com.alsator.statsmk3.render.Mk3PanelRenderer;
import com.alsator.vccmk2.VccMk2BlockEntity;
import com.alsator.vccmk2.VccMk2Renderer;
import com.alsator.vccmk3.VccMk3BlockEntity;
import com.alsator.vccmk4.BtaG1BE;
import com.alsator.vccmk4.air.AerialBE;
import com.alsator.vccmk4.air.AerialDeckPartBE;
import com.alsator.vehiclelight.VehicleLightBE;
import com.tterrag.registrate.util.entry.BlockEntityEntry;

/**
 * A static holder only: nothing here is instantiated, and each entry is set exactly once, when the
 * JVM initializes the class.
 */
public class ModBlockEntities {

    /**
     * The log call is the method's only direct effect. The JVM initializes a class once, so a
     * second call only logs again and never registers a type twice. If any entry field is read
     * before this method runs, that read has already triggered the registrations.
     */
    public static void register() {
        // Calling this loads the class, which runs the registrations below.
        CreateStats.LOGGER.debug("Registering block entities for {}", "create_stats");
    }

    /**
     * Every entry follows the same chain. blockEntity names the type and gives its constructor,
     * validBlock limits the hosting block, renderer supplies the client renderer, and register
     * returns the entry. The id string becomes the registry name that saved block entities are
     * stored under, so renaming it stops existing saved data from loading into this type.
     */
    public static final BlockEntityEntry<StatsDisplayPanelBE> STATS_DISPLAY_PANEL =
        CreateStats.registrate()
            .blockEntity("stats_display_panel", StatsDisplayPanelBE::new)
            .validBlock(() -> ModBlocks.STATS_DISPLAY_PANEL.get())
            .renderer(() -> StatsDisplayPanelRenderer::new)
            .register();

    /**
     * This is a separate type with its own class and id, yet it reuses StatsDisplayPanelRenderer.
     * A change to that renderer therefore alters how both this type and STATS_DISPLAY_PANEL draw.
     */
    public static final BlockEntityEntry<StatsDisplayMk2BlockEntity> STATS_DISPLAY_MK2 =
        CreateStats.registrate()
            .blockEntity("stats_display_mk2", StatsDisplayMk2BlockEntity::new)
            .validBlock(() -> ModBlocks.STATS_DISPLAY_MK2.get())
            .renderer(() -> StatsDisplayPanelRenderer::new)
            .register();

    /**
     * Renders through Mk3PanelRenderer, which STATS_DISPLAY_MK3_CONSOLE below also uses, although
     * the two types have different block entity classes.
     */
    public static final BlockEntityEntry<Mk3PanelBlockEntity> STATS_DISPLAY_MK3 =
        CreateStats.registrate()
            .blockEntity("stats_display_mk3", Mk3PanelBlockEntity::new)
            .validBlock(() -> ModBlocks.STATS_DISPLAY_MK3.get())
            .renderer(() -> Mk3PanelRenderer::new)
            .register();

    /**
     * Shares Mk3PanelRenderer with STATS_DISPLAY_MK3. Each validBlock names a single block, so the
     * console block is tied only to this type and the panel block only to the MK3 panel type.
     */
    public static final BlockEntityEntry<Mk3ConsoleBlockEntity> STATS_DISPLAY_MK3_CONSOLE =
        CreateStats.registrate()
            .blockEntity("stats_display_mk3_console", Mk3ConsoleBlockEntity::new)
            .validBlock(() -> ModBlocks.STATS_DISPLAY_MK3_CONSOLE.get())
            .renderer(() -> Mk3PanelRenderer::new)
            .register();

    /**
     * Uses AntennaOnlyRenderer. STATS_ALARM in the static block is bound to the same renderer, so
     * both types draw alike.
     */
    public static final BlockEntityEntry<StatsRecorderBE> STATS_RECORDER =
        CreateStats.registrate()
            .blockEntity("stats_recorder", StatsRecorderBE::new)
            .validBlock(() -> ModBlocks.STATS_RECORDER.get())
            .renderer(() -> AntennaOnlyRenderer::new)
            .register();

    /**
     * Like the entries above it, this one is initialized inline, so it registers before any
     * assignment in the static block.
     */
    public static final BlockEntityEntry<ProductionDetectorBE> PRODUCTION_DETECTOR =
        CreateStats.registrate()
            .blockEntity("production_detector", ProductionDetectorBE::new)
            .validBlock(() -> ModBlocks.PRODUCTION_DETECTOR.get())
            .renderer(() -> ProductionDetectorRenderer::new)
            .register();

    /**
     * One type serves two blocks. validBlocks takes both outlet suppliers, so either block may
     * host a WallOutletBE, and both are drawn by WallOutletRenderer.
     */
    public static final BlockEntityEntry<WallOutletBE> WALL_OUTLET =
        CreateStats.registrate()
            .blockEntity("wall_outlet", WallOutletBE::new)
            .validBlocks(() -> ModBlocks.POWER_OUTLET.get(), () -> ModBlocks.DUPLEX_POWER_OUTLET.get())
            .renderer(() -> WallOutletRenderer::new)
            .register();

    /**
     * The fields from here through INDUCTION_HEATER are blank finals. Java requires the static
     * block to assign each of them exactly once, so a new field added here without a matching
     * assignment, or with two assignments, fails to compile.
     */
    public static final BlockEntityEntry<StatsAlarmBE> STATS_ALARM;
    public static final BlockEntityEntry<AnnunciatorBE> ANNUNCIATOR;
    public static final BlockEntityEntry<TableAlarmClockBE> TABLE_ALARM_CLOCK;
    public static final BlockEntityEntry<StatusTowerLightBE> STATUS_TOWER_LIGHT;
    public static final BlockEntityEntry<StageLightBE> STAGE_LIGHT;
    public static final BlockEntityEntry<StageLightMk2BE> STAGE_LIGHT_MK2;
    public static final BlockEntityEntry<LightingTriggerBE> LIGHTING_TRIGGER;
    public static final BlockEntityEntry<DataDialBE> DATA_DIAL;
    /**
     * The type is assigned in the static block, like every field in this group, so reading it
     * before class initialization finishes is impossible from outside the class.
     */
    public static final BlockEntityEntry<BattleScreenDisplayBE> BATTLE_SCREEN_DISPLAY;
    public static final BlockEntityEntry<DamageObserverBE> DAMAGE_OBSERVER;
    public static final BlockEntityEntry<MiniDisplayBE> MINI_DISPLAY;
    public static final BlockEntityEntry<EInkPanelBE> EINK_PANEL;
    public static final BlockEntityEntry<SmartHomePanelBE> SMART_HOME_PANEL;
    public static final BlockEntityEntry<WeatherPanelBE> WEATHER_PANEL;
    public static final BlockEntityEntry<HomeSecurityPanelBE> HOME_SECURITY_PANEL;
    public static final BlockEntityEntry<BlastShutterBE> BLAST_SHUTTER;
    public static final BlockEntityEntry<SecurityLockerBE> SECURITY_LOCKER;
    public static final BlockEntityEntry<SecuritySensorBE> SECURITY_SENSOR;
    public static final BlockEntityEntry<SecurityRelayBE> SECURITY_RELAY;
    public static final BlockEntityEntry<GarageDoorBE> GARAGE_DOOR;
    public static final BlockEntityEntry<HolographicProjectorBE> HOLOGRAPHIC_PROJECTOR;
    /**
     * Declared beside HOLOGRAPHIC_PROJECTOR, but it is a distinct type with its own class, id and
     * renderer, so the two projector blocks never share block entity data.
     */
    public static final BlockEntityEntry<HoloProjectorMk3BE> HOLOGRAPHIC_PROJECTOR_MK3;
    public static final BlockEntityEntry<CalculatorBE> CALCULATOR;
    public static final BlockEntityEntry<FactoryLogicControllerBE> FACTORY_LOGIC_CONTROLLER;
    /**
     * This clutch and the three entries declared after it are the ones whose registrations attach
     * a visual as well as a renderer. The other types in this group only attach a renderer.
     */
    public static final BlockEntityEntry<SafetyClutchBE> SAFETY_CLUTCH;
    public static final BlockEntityEntry<AutoTransmissionClutchBE> AUTO_TRANSMISSION_CLUTCH;
    public static final BlockEntityEntry<ControlClutchBE> CONTROL_CLUTCH;
    public static final BlockEntityEntry<LoadBalancerBE> LOAD_BALANCER;
    public static final BlockEntityEntry<SmartGearshiftBE> SMART_GEARSHIFT;
    public static final BlockEntityEntry<KineticFlywheelBE> KINETIC_FLYWHEEL;
    /**
     * Last blank final of the first group. The inline fields that follow run before the static
     * block even though they appear after these declarations.
     */
    public static final BlockEntityEntry<InductionHeaterBE> INDUCTION_HEATER;

    /**
     * FLOW_METER through UNIVERSAL_POWER_COUPLER are initialized inline although they sit between
     * two blank-final groups. Java runs them in text order, so they register after WALL_OUTLET and
     * before everything in the static block. The fully qualified ModBlocks name refers to the same
     * class as the bare ModBlocks used elsewhere, because this file is in that package.
     */
    public static final BlockEntityEntry<FlowMeterBE> FLOW_METER =
        CreateStats.registrate()
            .blockEntity("flow_meter", FlowMeterBE::new)
            .validBlock(() -> com.alsator.registry.ModBlocks.FLOW_METER.get())
            .renderer(() -> FlowMeterRenderer::new)
            .register();

    /**
     * Same pattern as FLOW_METER. The block lookup sits inside a lambda, so
     * ModBlocks.POWER_METER.get() is not evaluated while this field is being initialized.
     */
    public static final BlockEntityEntry<PowerMeterBE> POWER_METER =
        CreateStats.registrate()
            .blockEntity("power_meter", PowerMeterBE::new)
            .validBlock(() -> com.alsator.registry.ModBlocks.POWER_METER.get())
            .renderer(() -> PowerMeterRenderer::new)
            .register();

    /**
     * One block, one type, one renderer. The constructor reference PowerLimiterBE::new is what the
     * registered type calls each time the block places its block entity.
     */
    public static final BlockEntityEntry<PowerLimiterBE> POWER_LIMITER =
        CreateStats.registrate()
            .blockEntity("power_limiter", PowerLimiterBE::new)
            .validBlock(() -> com.alsator.registry.ModBlocks.POWER_LIMITER.get())
            .renderer(() -> PowerLimiterRenderer::new)
            .register();

    /**
     * The last inline-initialized entry. Every entry after this line is registered from the static
     * block.
     */
    public static final BlockEntityEntry<UniversalPowerCouplerBE> UNIVERSAL_POWER_COUPLER =
        CreateStats.registrate()
            .blockEntity("universal_power_coupler", UniversalPowerCouplerBE::new)
            .validBlock(() -> com.alsator.registry.ModBlocks.UNIVERSAL_POWER_COUPLER.get())
            .renderer(() -> UniversalPowerCouplerRenderer::new)
            .register();

    /**
     * The second group of blank finals, also assigned in the static block. The static block does
     * not follow declaration order: INDOOR_CABLE registers before CABLE, and ARC_FURNACE before
     * INDUCTION_RANGE. Registration order therefore comes from the assignments, not from these
     * declarations.
     */
    public static final BlockEntityEntry<OverflowGateBE> OVERFLOW_GATE;
    public static final BlockEntityEntry<FreightManifestClipboardBE> FREIGHT_MANIFEST_CLIPBOARD;
    public static final BlockEntityEntry<DispatchBoardBE> DISPATCH_BOARD;
    public static final BlockEntityEntry<RpmGovernorBE> RPM_GOVERNOR;
    public static final BlockEntityEntry<FlightControlComputerBE> FLIGHT_CONTROL_COMPUTER;
    public static final BlockEntityEntry<VccMk2BlockEntity> VCC_MK_II;
    public static final BlockEntityEntry<VccMk3BlockEntity> VCC_MK3;
    /**
     * Has the same generic type as BTA_G1 on the next line. Both entries yield BtaG1BE instances,
     * and only the type object tells which registration created a given instance.
     */
    public static final BlockEntityEntry<BtaG1BE> VCC_MK4;
    public static final BlockEntityEntry<BtaG1BE> BTA_G1;
    /**
     * Holds the aerial type. Its registration accepts two blocks, the aerial block and the aerial
     * deck block.
     */
    public static final BlockEntityEntry<AerialBE> VCC_MK4_AERIAL;
    /**
     * Holds the deck part type. Its only valid block is the aerial deck block, which is also
     * listed for VCC_MK4_AERIAL.
     */
    public static final BlockEntityEntry<AerialDeckPartBE> VCC_MK4_AERIAL_DECK_PART;
    public static final BlockEntityEntry<VehicleLightBE> VEHICLE_LIGHT;
    public static final BlockEntityEntry<DriverHelmetBE> DRIVER_HELMET;
    public static final BlockEntityEntry<AviatorHelmetBE> AVIATOR_HELMET;
    public static final BlockEntityEntry<PathfinderComputerBE> PATHFINDER_COMPUTER;
    public static final BlockEntityEntry<PathScannerBE> PATH_SCANNER;
    public static final BlockEntityEntry<KineticDynamoBE> KINETIC_DYNAMO;
    public static final BlockEntityEntry<BiofuelBurnerBE> BIOFUEL_BURNER;
    public static final BlockEntityEntry<StarterCapacitorBE> STARTER_CAPACITOR;
    public static final BlockEntityEntry<SolarPanelBE> SOLAR_PANEL;
    /**
     * Both topology scanner entries cover three blocks each. The inline type also carries a
     * visual, while the probe type has no renderer.
     */
    public static final BlockEntityEntry<NetscanInlineBE> TOPOLOGY_SCANNER_INLINE;
    public static final BlockEntityEntry<NetscanProbeBE> TOPOLOGY_SCANNER_PROBE;
    public static final BlockEntityEntry<InductionRangeBE> INDUCTION_RANGE;
    public static final BlockEntityEntry<ArcFurnaceBE> ARC_FURNACE;
    public static final BlockEntityEntry<InductionSmelterBE> INDUCTION_SMELTER;
    public static final BlockEntityEntry<CableBE> CABLE;
    public static final BlockEntityEntry<IndoorCableBE> INDOOR_CABLE;
    public static final BlockEntityEntry<SwitchBE> SWITCH;
    public static final BlockEntityEntry<MainBreakerBE> MAIN_BREAKER;
    public static final BlockEntityEntry<ContactorBE> CONTACTOR;
    public static final BlockEntityEntry<LampBE> LAMP;
    public static final BlockEntityEntry<PowerConnectorBE> POWER_CONNECTOR;
    public static final BlockEntityEntry<DiagnosticJunctionBE> DIAGNOSTIC_JUNCTION;
    public static final BlockEntityEntry<CapacitorBankBE> CAPACITOR_BANK;
    public static final BlockEntityEntry<PowerDistributionUnitBE> POWER_DISTRIBUTION_UNIT;
    public static final BlockEntityEntry<PduCabinetBE> PDU_CABINET;
    public static final BlockEntityEntry<BatteryControllerBE> BATTERY_CONTROLLER;
    public static final BlockEntityEntry<PortablePowerInterfaceBE> PORTABLE_POWER_INTERFACE;
    public static final BlockEntityEntry<TrackFeederBE> TRACK_FEEDER;
    public static final BlockEntityEntry<SectionInsulatorBE> SECTION_INSULATOR;
    public static final BlockEntityEntry<CurrentCollectorBE> CURRENT_COLLECTOR;
    public static final BlockEntityEntry<FluidPumpBE> FLUID_PUMP;
    public static final BlockEntityEntry<FeMotorBE> FE_MOTOR;
    public static final BlockEntityEntry<CoffeeMachineBE> COFFEE_MACHINE;
    public static final BlockEntityEntry<WaterCoolerBE> WATER_COOLER;
    public static final BlockEntityEntry<CineCameraBE> CINE_CAMERA;
    public static final BlockEntityEntry<AirFryerBE> AIR_FRYER;
    public static final BlockEntityEntry<BulkWasherBE> BULK_WASHER;
    public static final BlockEntityEntry<ToasterBE> TOASTER;
    public static final BlockEntityEntry<BreadSlicerBE> BREAD_SLICER;
    public static final BlockEntityEntry<VacuumCollectorBE> VACUUM_COLLECTOR;
    public static final BlockEntityEntry<VacuumCleanerBE> VACUUM_CLEANER;
    public static final BlockEntityEntry<VacuumSnifferBE> VACUUM_SNIFFER;
    public static final BlockEntityEntry<MobRepellerBE> MOB_REPELLER;
    public static final BlockEntityEntry<StormCoilBE> STORM_COIL;
    public static final BlockEntityEntry<SparkCrownBE> SPARK_CROWN;
    public static final BlockEntityEntry<SeismicScannerBE> SEISMIC_SCANNER;
    public static final BlockEntityEntry<OvenBE> OVEN;
    /**
     * PA_SPEAKER and PA_MEGAPHONE share PaSpeakerBE. The static block gives them different
     * factories, so the two types construct that class with different SpeakerKind values.
     */
    public static final BlockEntityEntry<PaSpeakerBE> PA_SPEAKER;
    public static final BlockEntityEntry<PaSpeakerBE> PA_MEGAPHONE;
    /**
     * The field name and the registry id differ: this type is registered under the id "pa_brain",
     * and that id is what saved data refers to.
     */
    public static final BlockEntityEntry<AnnouncementComputerBE> ANNOUNCEMENT_COMPUTER;
    public static final BlockEntityEntry<PoweredDoorBE> POWERED_DOOR;

    static {
        // The static block comes after every field in the text, so it runs after all the inline
        // registrations and must assign each blank final exactly once. STATS_ALARM reuses
        // AntennaOnlyRenderer, the same renderer as STATS_RECORDER.
        STATS_ALARM = CreateStats.registrate()
            .blockEntity("stats_alarm", StatsAlarmBE::new)
            .validBlock(() -> ModBlocks.STATS_ALARM.get())
            .renderer(() -> AntennaOnlyRenderer::new)
            .register();

        // validBlocks lists two alarm blocks, so both host an AnnunciatorBE and both draw through
        // AnnunciatorRenderer.
        ANNUNCIATOR = CreateStats.registrate()
            .blockEntity("annunciator", AnnunciatorBE::new)
            .validBlocks(() -> ModBlocks.KLAXON_ALARM.get(), () -> ModBlocks.SENTRY_ALARM.get())
            .renderer(() -> AnnunciatorRenderer::new)
            .register();

        // No renderer is attached, so this type gets no block entity renderer. The chain goes
        // straight from validBlock to register.
        TABLE_ALARM_CLOCK = CreateStats.registrate()
            .blockEntity("table_alarm_clock", TableAlarmClockBE::new)
            .validBlock(() -> com.alsator.registry.ModBlocks.TABLE_ALARM_CLOCK.get())
            .register();

        // The field is named for the tower light, but its renderer is StatusBeaconRenderer. The
        // pairing is fixed only by this line.
        STATUS_TOWER_LIGHT = CreateStats.registrate()
            .blockEntity("status_tower_light", StatusTowerLightBE::new)
            .validBlock(() -> com.alsator.registry.ModBlocks.STATUS_TOWER_LIGHT.get())
            .renderer(() -> StatusBeaconRenderer::new)
            .register();

        // The first of two stage light types that share StageLightRenderer, while each keeps its
        // own block entity class and block.
        STAGE_LIGHT = CreateStats.registrate()
            .blockEntity("stage_light", StageLightBE::new)
            .validBlock(() -> com.alsator.registry.ModBlocks.STAGE_LIGHT.get())
            .renderer(() -> StageLightRenderer::new)
            .register();

        // The MK2 light has its own class, StageLightMk2BE, yet it uses the same
        // StageLightRenderer as STAGE_LIGHT, so that renderer handles both types.
        STAGE_LIGHT_MK2 = CreateStats.registrate()
            .blockEntity("stage_light_mk2", StageLightMk2BE::new)
            .validBlock(() -> com.alsator.registry.ModBlocks.STAGE_LIGHT_MK2.get())
            .renderer(() -> StageLightRenderer::new)
            .register();

        LIGHTING_TRIGGER = CreateStats.registrate()
            .blockEntity("lighting_trigger", LightingTriggerBE::new)
            .validBlock(() -> com.alsator.registry.ModBlocks.LIGHTING_TRIGGER.get())
            .register();

        // One block, one type, one renderer. The block supplier is evaluated only when the builder
        // asks for it.
        DATA_DIAL = CreateStats.registrate()
            .blockEntity("data_dial", DataDialBE::new)
            .validBlock(() -> com.alsator.registry.ModBlocks.DATA_DIAL.get())
            .renderer(() -> DataDialRenderer::new)
            .register();

        // Registered with its own renderer class. The block lookup is deferred through a supplier,
        // like every single-block entry here.
        BATTLE_SCREEN_DISPLAY = CreateStats.registrate()
            .blockEntity("battle_screen_display", BattleScreenDisplayBE::new)
            .validBlock(() -> com.alsator.registry.ModBlocks.BATTLE_SCREEN_DISPLAY.get())
            .renderer(() -> BattleScreenDisplayRenderer::new)
            .register();

        // Same single-block pattern, with DamageObserverRenderer as the client renderer.
        DAMAGE_OBSERVER = CreateStats.registrate()
            .blockEntity("damage_observer", DamageObserverBE::new)
            .validBlock(() -> com.alsator.registry.ModBlocks.DAMAGE_OBSERVER.get())
            .renderer(() -> DamageObserverRenderer::new)
            .register();

        // Same single-block pattern, with MiniDisplayRenderer as the client renderer.
        MINI_DISPLAY = CreateStats.registrate()
            .blockEntity("mini_display", MiniDisplayBE::new)
            .validBlock(() -> com.alsator.registry.ModBlocks.MINI_DISPLAY.get())
            .renderer(() -> MiniDisplayRenderer::new)
            .register();

        // The registry id is "eink_panel", and the class EInkPanelBE is created through its
        // constructor reference.
        EINK_PANEL = CreateStats.registrate()
            .blockEntity("eink_panel", EInkPanelBE::new)
            .validBlock(() -> com.alsator.registry.ModBlocks.EINK_PANEL.get())
            .renderer(() -> EInkPanelRenderer::new)
            .register();

        // Same single-block pattern, with SmartHomePanelRenderer as the client renderer.
        SMART_HOME_PANEL = CreateStats.registrate()
            .blockEntity("smart_home_panel", SmartHomePanelBE::new)
            .validBlock(() -> com.alsator.registry.ModBlocks.SMART_HOME_PANEL.get())
            .renderer(() -> SmartHomePanelRenderer::new)
            .register();

        // Same single-block pattern, with WeatherPanelRenderer as the client renderer.
        WEATHER_PANEL = CreateStats.registrate()
            .blockEntity("weather_panel", WeatherPanelBE::new)
            .validBlock(() -> com.alsator.registry.ModBlocks.WEATHER_PANEL.get())
            .renderer(() -> WeatherPanelRenderer::new)
            .register();

        // No renderer is attached, so only the type and its block binding are registered.
        HOME_SECURITY_PANEL = CreateStats.registrate()
            .blockEntity("home_security_panel", HomeSecurityPanelBE::new)
            .validBlock(() -> com.alsator.registry.ModBlocks.HOME_SECURITY_PANEL.get())
            .register();

        // The valid blocks come from ModBlocks.blastShutterSuppliers(). Unlike the lambdas
        // elsewhere, that method runs now, while this class initializes, so it initializes
        // ModBlocks first if nothing has done so yet.
        BLAST_SHUTTER = CreateStats.registrate()
            .blockEntity("blast_shutter", BlastShutterBE::new)
            .validBlocks(ModBlocks.blastShutterSuppliers())
            .renderer(() -> BlastShutterRenderer::new)
            .register();

        // Same single-block pattern, with SecurityLockerRenderer as the client renderer.
        SECURITY_LOCKER = CreateStats.registrate()
            .blockEntity("security_locker", SecurityLockerBE::new)
            .validBlock(() -> com.alsator.registry.ModBlocks.SECURITY_LOCKER.get())
            .renderer(() -> SecurityLockerRenderer::new)
            .register();

        // Like BLAST_SHUTTER, the block list comes from a ModBlocks helper,
        // securitySensorSuppliers(), which is called during this static block rather than
        // deferred.
        SECURITY_SENSOR = CreateStats.registrate()
            .blockEntity("security_sensor", SecuritySensorBE::new)
            .validBlocks(ModBlocks.securitySensorSuppliers())
            .renderer(() -> SecuritySensorRenderer::new)
            .register();

        // Same single-block pattern, with SecurityRelayRenderer as the client renderer.
        SECURITY_RELAY = CreateStats.registrate()
            .blockEntity("security_relay", SecurityRelayBE::new)
            .validBlock(() -> com.alsator.registry.ModBlocks.SECURITY_RELAY.get())
            .renderer(() -> SecurityRelayRenderer::new)
            .register();

        // The only valid block is GARAGE_DOOR_HEADER. Other garage door blocks, if any, cannot
        // host this type unless they are added here.
        GARAGE_DOOR = CreateStats.registrate()
            .blockEntity("garage_door", GarageDoorBE::new)
            .validBlock(() -> com.alsator.registry.ModBlocks.GARAGE_DOOR_HEADER.get())
            .renderer(() -> GarageDoorRenderer::new)
            .register();

        // The original projector type, separate from the MK3 projector registered next, with its
        // own renderer.
        HOLOGRAPHIC_PROJECTOR = CreateStats.registrate()
            .blockEntity("holographic_projector", HolographicProjectorBE::new)
            .validBlock(() -> com.alsator.registry.ModBlocks.HOLOGRAPHIC_PROJECTOR.get())
            .renderer(() -> HolographicProjectorRenderer::new)
            .register();

        // The MK3 projector uses HoloProjectorMk3BE and HoloProjectorMk3Renderer, both from their
        // own package, so it shares nothing with HOLOGRAPHIC_PROJECTOR.
        HOLOGRAPHIC_PROJECTOR_MK3 = CreateStats.registrate()
            .blockEntity("holographic_projector_mk3", HoloProjectorMk3BE::new)
            .validBlock(() -> com.alsator.registry.ModBlocks.HOLOGRAPHIC_PROJECTOR_MK3.get())
            .renderer(() -> HoloProjectorMk3Renderer::new)
            .register();

        // Same single-block pattern, with CalculatorRenderer as the client renderer.
        CALCULATOR = CreateStats.registrate()
            .blockEntity("calculator", CalculatorBE::new)
            .validBlock(() -> com.alsator.registry.ModBlocks.CALCULATOR.get())
            .renderer(() -> CalculatorRenderer::new)
            .register();

        // Same single-block pattern, with FactoryLogicControllerRenderer as the client renderer.
        FACTORY_LOGIC_CONTROLLER = CreateStats.registrate()
            .blockEntity("factory_logic_controller", FactoryLogicControllerBE::new)
            .validBlock(() -> com.alsator.registry.ModBlocks.FACTORY_LOGIC_CONTROLLER.get())
            .renderer(() -> FactoryLogicControllerRenderer::new)
            .register();

        // The explicit type argument fixes the builder's type to SafetyClutchBE, so that visual
        // receives a factory for that class. The visual and the renderer are both attached, and
        // false is passed as visual's second argument.
        SAFETY_CLUTCH = CreateStats.registrate()
            .<SafetyClutchBE>blockEntity("safety_clutch", SafetyClutchBE::new)
            .visual(() -> SafetyClutchVisual::new, false)
            .validBlock(() -> com.alsator.registry.ModBlocks.SAFETY_CLUTCH.get())
            .renderer(() -> SafetyClutchRenderer::new)
            .register();

        // Same pattern as SAFETY_CLUTCH: the type argument, then a visual with false, then the
        // usual valid block and renderer.
        AUTO_TRANSMISSION_CLUTCH = CreateStats.registrate()
            .<AutoTransmissionClutchBE>blockEntity("auto_transmission_clutch", AutoTransmissionClutchBE::new)
            .visual(() -> AutoTransmissionClutchVisual::new, false)
            .validBlock(() -> com.alsator.registry.ModBlocks.AUTO_TRANSMISSION_CLUTCH.get())
            .renderer(() -> AutoTransmissionClutchRenderer::new)
            .register();

        // Same pattern as SAFETY_CLUTCH, with ControlClutchVisual and ControlClutchRenderer
        // attached to the one control clutch block.
        CONTROL_CLUTCH = CreateStats.registrate()
            .<ControlClutchBE>blockEntity("control_clutch", ControlClutchBE::new)
            .visual(() -> ControlClutchVisual::new, false)
            .validBlock(() -> com.alsator.registry.ModBlocks.CONTROL_CLUTCH.get())
            .renderer(() -> ControlClutchRenderer::new)
            .register();

        // The load balancer also gets both a visual and a renderer. It is the last of the four
        // entries built this way in the first group.
        LOAD_BALANCER = CreateStats.registrate()
            .<LoadBalancerBE>blockEntity("load_balancer", LoadBalancerBE::new)
            .visual(() -> LoadBalancerVisual::new, false)
            .validBlock(() -> com.alsator.registry.ModBlocks.LOAD_BALANCER.get())
            .renderer(() -> LoadBalancerRenderer::new)
            .register();

        // Unlike the clutches above, the gearshift attaches only a renderer and no visual.
        SMART_GEARSHIFT = CreateStats.registrate()
            .blockEntity("smart_gearshift", SmartGearshiftBE::new)
            .validBlock(() -> com.alsator.registry.ModBlocks.SMART_GEARSHIFT.get())
            .renderer(() -> SmartGearshiftRenderer::new)
            .register();

        // Same single-block pattern, with KineticFlywheelRenderer as the client renderer.
        KINETIC_FLYWHEEL = CreateStats.registrate()
            .blockEntity("kinetic_flywheel", KineticFlywheelBE::new)
            .validBlock(() -> com.alsator.registry.ModBlocks.KINETIC_FLYWHEEL.get())
            .renderer(() -> KineticFlywheelRenderer::new)
            .register();

        // The last assignment for the first blank-final group. From here on, the static block
        // fills the second group.
        INDUCTION_HEATER = CreateStats.registrate()
            .blockEntity("induction_heater", InductionHeaterBE::new)
            .validBlock(() -> com.alsator.registry.ModBlocks.INDUCTION_HEATER.get())
            .renderer(() -> InductionHeaterRenderer::new)
            .register();

        // The one entry in this stretch that uses the bare ModBlocks name instead of the qualified
        // one. Both resolve to the same class.
        OVERFLOW_GATE = CreateStats.registrate()
            .blockEntity("overflow_gate", OverflowGateBE::new)
            .validBlock(() -> ModBlocks.OVERFLOW_GATE.get())
            .renderer(() -> OverflowGateRenderer::new)
            .register();

        // Same single-block pattern, with FreightManifestRenderer as the client renderer.
        FREIGHT_MANIFEST_CLIPBOARD = CreateStats.registrate()
            .blockEntity("freight_manifest_clipboard", FreightManifestClipboardBE::new)
            .validBlock(() -> com.alsator.registry.ModBlocks.FREIGHT_MANIFEST_CLIPBOARD.get())
            .renderer(() -> FreightManifestRenderer::new)
            .register();

        // Same single-block pattern, with DispatchBoardRenderer as the client renderer.
        DISPATCH_BOARD = CreateStats.registrate()
            .blockEntity("dispatch_board", DispatchBoardBE::new)
            .validBlock(() -> com.alsator.registry.ModBlocks.DISPATCH_BOARD.get())
            .renderer(() -> DispatchBoardRenderer::new)
            .register();

        // The class comes from the flight package, but the renderer comes from the shared renderer
        // package.
        RPM_GOVERNOR = CreateStats.registrate()
            .blockEntity("rpm_governor", RpmGovernorBE::new)
            .validBlock(() -> com.alsator.registry.ModBlocks.RPM_GOVERNOR.get())
            .renderer(() -> RpmGovernorRenderer::new)
            .register();

        // The class and the renderer both come from the flight packages, bound to the single
        // flight control computer block.
        FLIGHT_CONTROL_COMPUTER = CreateStats.registrate()
            .blockEntity("flight_control_computer", FlightControlComputerBE::new)
            .validBlock(() -> com.alsator.registry.ModBlocks.FLIGHT_CONTROL_COMPUTER.get())
            .renderer(() -> FlightControlComputerRenderer::new)
            .register();

        // The field is VCC_MK_II, but the registry id is "vcc_mk2", and the id is what is saved.
        VCC_MK_II = CreateStats.registrate()
            .blockEntity("vcc_mk2", VccMk2BlockEntity::new)
            .validBlock(() -> com.alsator.registry.ModBlocks.VCC_MK_II.get())
            .renderer(() -> VccMk2Renderer::new)
            .register();

        // The MK3 type pairs VccMk3BlockEntity with VccMk3Renderer from the shared renderer
        // package.
        VCC_MK3 = CreateStats.registrate()
            .blockEntity("vcc_mk3", VccMk3BlockEntity::new)
            .validBlock(() -> com.alsator.registry.ModBlocks.VCC_MK3.get())
            .renderer(() -> VccMk3Renderer::new)
            .register();

        // VCC_MK4 and BTA_G1 are separate types built on the same block entity class.
        VCC_MK4 = CreateStats.registrate()
            .blockEntity("vcc_mk4", BtaG1BE::new)
            .validBlock(() -> com.alsator.registry.ModBlocks.VCC_MK4.get())
            .renderer(() -> BtaG1Renderer::new)
            .register();

        // Uses the same constructor reference and renderer as VCC_MK4 but a different id and
        // block, so the two blocks never produce the same type object.
        BTA_G1 = CreateStats.registrate()
            .blockEntity("bta_g1", BtaG1BE::new)
            .validBlock(() -> com.alsator.registry.ModBlocks.BTA_G1.get())
            .renderer(() -> BtaG1Renderer::new)
            .register();

        // The aerial type is also valid on the flight deck block.
        VCC_MK4_AERIAL = CreateStats.registrate()
            .blockEntity("vcc_mk4_aerial", AerialBE::new)
            .validBlock(() -> com.alsator.registry.ModBlocks.VCC_MK4_AERIAL.get())
            .validBlock(() -> com.alsator.registry.ModBlocks.VCC_MK4_AERIAL_DECK.get())
            .renderer(() -> AerialCockpitRenderer::new)
            .register();

        // The field is named for the deck part, but the id is "vcc_mk4_aerial_flight_deck_part".
        // Its only valid block is also valid for VCC_MK4_AERIAL, and no renderer is attached here.
        VCC_MK4_AERIAL_DECK_PART = CreateStats.registrate()
            .blockEntity("vcc_mk4_aerial_flight_deck_part", AerialDeckPartBE::new)
            .validBlock(() -> com.alsator.registry.ModBlocks.VCC_MK4_AERIAL_DECK.get())
            .register();

        // The three colored light blocks share this one type and renderer. Any difference between
        // them has to come from the block or its state, not from the block entity type.
        VEHICLE_LIGHT = CreateStats.registrate()
            .<VehicleLightBE>blockEntity("vehicle_light", VehicleLightBE::new)
            .validBlocks(() -> ModBlocks.VEHICLE_LIGHT_WHITE.get(), () -> ModBlocks.VEHICLE_LIGHT_RED.get(),
                () -> ModBlocks.VEHICLE_LIGHT_AMBER.get())
            .renderer(() -> VehicleLightRenderer::new)
            .register();

        // The explicit type argument binds the builder to DriverHelmetBE. The renderer comes from
        // the helmet's own client package.
        DRIVER_HELMET = CreateStats.registrate()
            .<DriverHelmetBE>blockEntity("driver_helmet", DriverHelmetBE::new)
            .validBlock(() -> ModBlocks.DRIVER_HELMET.get())
            .renderer(() -> DriverHelmetRenderer::new)
            .register();

        // Mirrors DRIVER_HELMET, using the aviator helmet's class, block and renderer.
        AVIATOR_HELMET = CreateStats.registrate()
            .<AviatorHelmetBE>blockEntity("aviator_helmet", AviatorHelmetBE::new)
            .validBlock(() -> ModBlocks.AVIATOR_HELMET.get())
            .renderer(() -> AviatorHelmetRenderer::new)
            .register();

        // The pathfinder computer and the path scanner that follows each have their own class and
        // renderer from the pathfinder packages.
        PATHFINDER_COMPUTER = CreateStats.registrate()
            .<PathfinderComputerBE>blockEntity("pathfinder_computer", PathfinderComputerBE::new)
            .validBlock(() -> com.alsator.registry.ModBlocks.PATHFINDER_COMPUTER.get())
            .renderer(() -> PathfinderComputerRenderer::new)
            .register();

        // Same shape as PATHFINDER_COMPUTER, bound to the path scanner block.
        PATH_SCANNER = CreateStats.registrate()
            .<PathScannerBE>blockEntity("path_scanner", PathScannerBE::new)
            .validBlock(() -> com.alsator.registry.ModBlocks.PATH_SCANNER.get())
            .renderer(() -> PathScannerRenderer::new)
            .register();

        // Same single-block pattern, with ArcFurnaceRenderer as the client renderer.
        ARC_FURNACE = CreateStats.registrate()
            .blockEntity("arc_furnace", ArcFurnaceBE::new)
            .validBlock(() -> com.alsator.registry.ModBlocks.ARC_FURNACE.get())
            .renderer(() -> ArcFurnaceRenderer::new)
            .register();

        // Same single-block pattern, with InductionSmelterRenderer as the client renderer.
        INDUCTION_SMELTER = CreateStats.registrate()
            .blockEntity("induction_smelter", InductionSmelterBE::new)
            .validBlock(() -> com.alsator.registry.ModBlocks.INDUCTION_SMELTER.get())
            .renderer(() -> InductionSmelterRenderer::new)
            .register();

        // Declared before ARC_FURNACE but registered after INDUCTION_SMELTER. Registration follows
        // this block's order.
        INDUCTION_RANGE = CreateStats.registrate()
            .blockEntity("induction_range", InductionRangeBE::new)
            .validBlock(() -> com.alsator.registry.ModBlocks.INDUCTION_RANGE.get())
            .renderer(() -> InductionRangeRenderer::new)
            .register();

        // One inline type covers the basic, advanced and industrial scanners, and it carries both
        // a visual and a renderer. Any change to NetscanInlineVisual or NetscanInlineRenderer
        // therefore affects all three tiers.
        TOPOLOGY_SCANNER_INLINE = CreateStats.registrate()
            .<NetscanInlineBE>blockEntity("topology_scanner_inline", NetscanInlineBE::new)
            .visual(() -> NetscanInlineVisual::new, false)
            .validBlocks(() -> ModBlocks.TOPOLOGY_SCANNER.get(), () -> ModBlocks.ADVANCED_TOPOLOGY_SCANNER.get(),
                () -> ModBlocks.INDUSTRIAL_TOPOLOGY_SCANNER.get())
            .renderer(() -> NetscanInlineRenderer::new)
            .register();

        // The probe type covers three tiers of probe blocks and attaches no renderer.
        TOPOLOGY_SCANNER_PROBE = CreateStats.registrate()
            .blockEntity("topology_scanner_probe", NetscanProbeBE::new)
            .validBlocks(() -> ModBlocks.TOPOLOGY_SCANNER_PROBE.get(),
                () -> ModBlocks.ADVANCED_TOPOLOGY_SCANNER_PROBE.get(),
                () -> ModBlocks.INDUSTRIAL_TOPOLOGY_SCANNER_PROBE.get())
            .register();

        // Three generator blocks share KineticDynamoBE and its renderer. The type argument fixes
        // the builder to that class.
        KINETIC_DYNAMO = CreateStats.registrate()
            .<KineticDynamoBE>blockEntity("kinetic_dynamo", KineticDynamoBE::new)
            .validBlocks(() -> ModBlocks.KINETIC_DYNAMO.get(), () -> ModBlocks.OPEN_FRAME_DYNAMO.get(),
                () -> ModBlocks.INDUSTRIAL_ALTERNATOR.get())
            .renderer(() -> KineticDynamoRenderer::new)
            .register();

        // No renderer is attached. The block is bound to its type and nothing else.
        BIOFUEL_BURNER = CreateStats.registrate()
            .blockEntity("biofuel_burner", BiofuelBurnerBE::new)
            .validBlock(() -> com.alsator.registry.ModBlocks.BIOFUEL_BURNER.get())
            .register();

        // Same single-block pattern, with StarterCapacitorRenderer as the client renderer.
        STARTER_CAPACITOR = CreateStats.registrate()
            .blockEntity("starter_capacitor", StarterCapacitorBE::new)
            .validBlock(() -> com.alsator.registry.ModBlocks.STARTER_CAPACITOR.get())
            .renderer(() -> StarterCapacitorRenderer::new)
            .register();

        // Three panel tiers share SolarPanelBE, and no renderer is attached to any of them.
        SOLAR_PANEL = CreateStats.registrate()
            .<SolarPanelBE>blockEntity("solar_panel", SolarPanelBE::new)
            .validBlocks(() -> ModBlocks.SOLAR_PANEL.get(), () -> ModBlocks.REINFORCED_SOLAR_PANEL.get(),
                () -> ModBlocks.PHOTOVOLTAIC_ARRAY.get())
            .register();

        // validBlocks is called with a single supplier, which has the same effect as validBlock
        // here. This entry registers before CABLE even though CABLE is declared first.
        INDOOR_CABLE = CreateStats.registrate()
            .blockEntity("indoor_cable", IndoorCableBE::new)
            .validBlocks(() -> ModBlocks.INDOOR_CABLE.get())
            .renderer(() -> IndoorCableRenderer::new)
            .register();

        // Four cable-style blocks share CableBE and CableRenderer. Adding another cable block
        // means extending this list, or that block cannot host the type.
        CABLE = CreateStats.registrate()
            .blockEntity("cable", CableBE::new)
            .validBlocks(() -> ModBlocks.SURFACE_CABLE.get(), () -> ModBlocks.CABLE_TRAY.get(),
                () -> ModBlocks.BUS_DUCT.get(), () -> ModBlocks.BUSBAR_TRUNK.get())
            .renderer(() -> CableRenderer::new)
            .register();

        // Eight different switch, button, dimmer and timer blocks share SwitchBE and
        // SwitchRenderer, so both classes must handle every one of those blocks.
        SWITCH = CreateStats.registrate()
            .blockEntity("switch", SwitchBE::new)
            .validBlocks(() -> ModBlocks.ROCKER_SWITCH.get(), () -> ModBlocks.TOGGLE_SWITCH.get(),
                () -> ModBlocks.DOUBLE_SWITCH.get(), () -> ModBlocks.ISOLATOR_SWITCH.get(),
                () -> ModBlocks.PUSH_BUTTON.get(), () -> ModBlocks.ROTARY_DIMMER_DIAL.get(),
                () -> ModBlocks.ROTARY_DIMMER_PUCK.get(), () -> ModBlocks.TIME_SWITCH.get())
            .renderer(() -> SwitchRenderer::new)
            .register();

        // The normal and creative main breakers share one type and one renderer.
        MAIN_BREAKER = CreateStats.registrate()
            .blockEntity("main_breaker", MainBreakerBE::new)
            .validBlocks(() -> ModBlocks.MAIN_BREAKER.get(), () -> ModBlocks.CREATIVE_MAIN_BREAKER.get())
            .renderer(() -> MainBreakerRenderer::new)
            .register();

        // Same single-block pattern, with ContactorRenderer as the client renderer.
        CONTACTOR = CreateStats.registrate()
            .blockEntity("contactor", ContactorBE::new)
            .validBlock(() -> ModBlocks.CONTACTOR.get())
            .renderer(() -> ContactorRenderer::new)
            .register();

        // Thirteen lamp blocks share LampBE and LampRenderer, the longest valid-block list in this
        // class.
        LAMP = CreateStats.registrate()
            .blockEntity("lamp", LampBE::new)
            .validBlocks(() -> ModBlocks.CAGED_BULKHEAD_LAMP.get(), () -> ModBlocks.HIGH_BAY_LAMP.get(),
                () -> ModBlocks.STRIP_LAMP.get(), () -> ModBlocks.DOME_LAMP.get(),
                () -> ModBlocks.WALL_SCONCE.get(), () -> ModBlocks.PANEL_LAMP.get(),
                () -> ModBlocks.PENDANT_LAMP.get(), () -> ModBlocks.FLOOD_LAMP.get(),
                () -> ModBlocks.VAPOUR_TIGHT_LAMP.get(), () -> ModBlocks.WELL_GLASS_LAMP.get(),
                () -> ModBlocks.FILAMENT_BULB.get(), () -> ModBlocks.EMERGENCY_LAMP.get(),
                () -> ModBlocks.BANKERS_LAMP.get())
            .renderer(() -> LampRenderer::new)
            .register();

        // Three tiers of connector share PowerConnectorBE and PowerConnectorRenderer.
        POWER_CONNECTOR = CreateStats.registrate()
            .blockEntity("power_connector", PowerConnectorBE::new)
            .validBlocks(() -> ModBlocks.POWER_CONNECTOR.get(), () -> ModBlocks.ADVANCED_POWER_CONNECTOR.get(),
                () -> ModBlocks.INDUSTRIAL_POWER_CONNECTOR.get())
            .renderer(() -> PowerConnectorRenderer::new)
            .register();

        // Two junction blocks with different names share DiagnosticJunctionBE and its renderer.
        DIAGNOSTIC_JUNCTION = CreateStats.registrate()
            .blockEntity("diagnostic_junction", DiagnosticJunctionBE::new)
            .validBlocks(() -> ModBlocks.CABLE_DIAGNOSTIC_JUNCTION.get(),
                () -> ModBlocks.WIRE_TERMINAL_JUNCTION.get())
            .renderer(() -> DiagnosticJunctionRenderer::new)
            .register();

        // Same single-block pattern, with CapacitorBankRenderer as the client renderer.
        CAPACITOR_BANK = CreateStats.registrate()
            .blockEntity("capacitor_bank", CapacitorBankBE::new)
            .validBlock(() -> ModBlocks.CAPACITOR_BANK.get())
            .renderer(() -> CapacitorBankRenderer::new)
            .register();

        // Same single-block pattern, with PowerDistributionUnitRenderer as the client renderer.
        POWER_DISTRIBUTION_UNIT = CreateStats.registrate()
            .blockEntity("power_distribution_unit", PowerDistributionUnitBE::new)
            .validBlock(() -> ModBlocks.POWER_DISTRIBUTION_UNIT.get())
            .renderer(() -> PowerDistributionUnitRenderer::new)
            .register();

        // The renderer is CabinetRenderer from the pducabinet client package, not a class named
        // after the field.
        PDU_CABINET = CreateStats.registrate()
            .blockEntity("pdu_cabinet", PduCabinetBE::new)
            .validBlock(() -> ModBlocks.PDU_CABINET.get())
            .renderer(() -> CabinetRenderer::new)
            .register();

        // The field is BATTERY_CONTROLLER, but the valid block is FE_BATTERY_CONTROLLER.
        BATTERY_CONTROLLER = CreateStats.registrate()
            .blockEntity("battery_controller", BatteryControllerBE::new)
            .validBlock(() -> ModBlocks.FE_BATTERY_CONTROLLER.get())
            .renderer(() -> BatteryControllerRenderer::new)
            .register();

        // Same single-block pattern, with PortablePowerInterfaceRenderer as the client renderer.
        PORTABLE_POWER_INTERFACE = CreateStats.registrate()
            .blockEntity("portable_power_interface", PortablePowerInterfaceBE::new)
            .validBlock(() -> ModBlocks.PORTABLE_POWER_INTERFACE.get())
            .renderer(() -> PortablePowerInterfaceRenderer::new)
            .register();

        // TrackFeederBE comes from the shared block entity package, while its renderer comes from
        // the powertrack client package.
        TRACK_FEEDER = CreateStats.registrate()
            .blockEntity("track_feeder", TrackFeederBE::new)
            .validBlock(() -> ModBlocks.TRACK_FEEDER.get())
            .renderer(() -> TrackFeederRenderer::new)
            .register();

        // The section insulator and the current collector after it both pair a powertrack class
        // with a powertrack renderer.
        SECTION_INSULATOR = CreateStats.registrate()
            .blockEntity("section_insulator", SectionInsulatorBE::new)
            .validBlock(() -> ModBlocks.SECTION_INSULATOR.get())
            .renderer(() -> SectionInsulatorRenderer::new)
            .register();

        // Same powertrack pairing as SECTION_INSULATOR, bound to the current collector block.
        CURRENT_COLLECTOR = CreateStats.registrate()
            .blockEntity("current_collector", CurrentCollectorBE::new)
            .validBlock(() -> ModBlocks.CURRENT_COLLECTOR.get())
            .renderer(() -> CurrentCollectorRenderer::new)
            .register();

        // The MK1 and MK2 pumps share one type, so a single FluidPumpBE class serves both tiers.
        FLUID_PUMP = CreateStats.registrate()
            .<FluidPumpBE>blockEntity("fluid_pump", FluidPumpBE::new)
            .validBlocks(() -> ModBlocks.FLUID_PUMP_MK1.get(), () -> ModBlocks.FLUID_PUMP_MK2.get())
            .renderer(() -> FluidPumpRenderer::new)
            .register();

        // The MK1 and MK2 motors share FeMotorBE and FeMotorRenderer in the same way as the pumps.
        FE_MOTOR = CreateStats.registrate()
            .<FeMotorBE>blockEntity("fe_motor", FeMotorBE::new)
            .validBlocks(() -> ModBlocks.FE_MOTOR_MK1.get(), () -> ModBlocks.FE_MOTOR_MK2.get())
            .renderer(() -> FeMotorRenderer::new)
            .register();

        // Same single-block pattern, with CoffeeMachineRenderer as the client renderer.
        COFFEE_MACHINE = CreateStats.registrate()
            .blockEntity("coffee_machine", CoffeeMachineBE::new)
            .validBlock(() -> ModBlocks.COFFEE_MACHINE.get())
            .renderer(() -> CoffeeMachineRenderer::new)
            .register();

        // Registered under "pa_brain", while the field and the block are named for an announcement
        // computer. Keep the id unchanged for saved worlds to keep loading.
        ANNOUNCEMENT_COMPUTER = CreateStats.registrate()
            .blockEntity("pa_brain", AnnouncementComputerBE::new)
            .validBlock(() -> ModBlocks.ANNOUNCEMENT_COMPUTER.get())
            .renderer(() -> AnnouncementComputerRenderer::new)
            .register();

        // Same single-block pattern, with WaterCoolerRenderer as the client renderer.
        WATER_COOLER = CreateStats.registrate()
            .blockEntity("water_cooler", WaterCoolerBE::new)
            .validBlock(() -> ModBlocks.WATER_COOLER.get())
            .renderer(() -> WaterCoolerRenderer::new)
            .register();

        // The class and the renderer come from the cinecam packages, bound to the single camera
        // block.
        CINE_CAMERA = CreateStats.registrate()
            .blockEntity("cine_camera", CineCameraBE::new)
            .validBlock(() -> ModBlocks.CINE_CAMERA.get())
            .renderer(() -> CineCameraRenderer::new)
            .register();

        // Same single-block pattern, with AirFryerRenderer as the client renderer.
        AIR_FRYER = CreateStats.registrate()
            .blockEntity("air_fryer", AirFryerBE::new)
            .validBlock(() -> ModBlocks.AIR_FRYER.get())
            .renderer(() -> AirFryerRenderer::new)
            .register();

        // Same single-block pattern, with BulkWasherRenderer as the client renderer.
        BULK_WASHER = CreateStats.registrate()
            .blockEntity("bulk_washer", BulkWasherBE::new)
            .validBlock(() -> ModBlocks.BULK_WASHER.get())
            .renderer(() -> BulkWasherRenderer::new)
            .register();

        // Same single-block pattern, with ToasterRenderer as the client renderer.
        TOASTER = CreateStats.registrate()
            .blockEntity("toaster", ToasterBE::new)
            .validBlock(() -> ModBlocks.TOASTER.get())
            .renderer(() -> ToasterRenderer::new)
            .register();

        // Same single-block pattern, with OvenRenderer as the client renderer.
        OVEN = CreateStats.registrate()
            .blockEntity("oven", OvenBE::new)
            .validBlock(() -> ModBlocks.OVEN.get())
            .renderer(() -> OvenRenderer::new)
            .register();

        // The first of three vacuum entries, each with its own class and renderer.
        VACUUM_COLLECTOR = CreateStats.registrate()
            .blockEntity("vacuum_collector", VacuumCollectorBE::new)
            .validBlock(() -> ModBlocks.VACUUM_COLLECTOR.get())
            .renderer(() -> VacuumCollectorRenderer::new)
            .register();

        // Same single-block pattern, with VacuumCleanerRenderer as the client renderer.
        VACUUM_CLEANER = CreateStats.registrate()
            .blockEntity("vacuum_cleaner", VacuumCleanerBE::new)
            .validBlock(() -> ModBlocks.VACUUM_CLEANER.get())
            .renderer(() -> VacuumCleanerRenderer::new)
            .register();

        // Same single-block pattern, with VacuumSnifferRenderer as the client renderer.
        VACUUM_SNIFFER = CreateStats.registrate()
            .blockEntity("vacuum_sniffer", VacuumSnifferBE::new)
            .validBlock(() -> ModBlocks.VACUUM_SNIFFER.get())
            .renderer(() -> VacuumSnifferRenderer::new)
            .register();

        // Same single-block pattern, with MobRepellerRenderer as the client renderer.
        MOB_REPELLER = CreateStats.registrate()
            .blockEntity("mob_repeller", MobRepellerBE::new)
            .validBlock(() -> ModBlocks.MOB_REPELLER.get())
            .renderer(() -> MobRepellerRenderer::new)
            .register();

        // Same single-block pattern, with StormCoilRenderer as the client renderer.
        STORM_COIL = CreateStats.registrate()
            .blockEntity("storm_coil", StormCoilBE::new)
            .validBlock(() -> ModBlocks.STORM_COIL.get())
            .renderer(() -> StormCoilRenderer::new)
            .register();

        // Same single-block pattern, with SparkCrownRenderer as the client renderer.
        SPARK_CROWN = CreateStats.registrate()
            .blockEntity("spark_crown", SparkCrownBE::new)
            .validBlock(() -> ModBlocks.SPARK_CROWN.get())
            .renderer(() -> SparkCrownRenderer::new)
            .register();

        // The renderer comes from the seismic client package, while the class comes from the
        // shared block entity package.
        SEISMIC_SCANNER = CreateStats.registrate()
            .blockEntity("seismic_scanner", SeismicScannerBE::new)
            .validBlock(() -> ModBlocks.SEISMIC_SCANNER.get())
            .renderer(() -> SeismicScannerRenderer::new)
            .register();

        // Declared near TOASTER but registered late in the static block, after SEISMIC_SCANNER.
        BREAD_SLICER = CreateStats.registrate()
            .blockEntity("bread_slicer", BreadSlicerBE::new)
            .validBlock(() -> ModBlocks.BREAD_SLICER.get())
            .renderer(() -> BreadSlicerRenderer::new)
            .register();

        // Like BLAST_SHUTTER, the valid blocks come from a ModBlocks helper,
        // poweredDoorSuppliers(), which runs during this static block.
        POWERED_DOOR = CreateStats.registrate()
            .blockEntity("powered_door", PoweredDoorBE::new)
            .validBlocks(ModBlocks.poweredDoorSuppliers())
            .renderer(() -> PoweredDoorRenderer::new)
            .register();

        // Speaker and megaphone share one block entity class, told apart by their SpeakerKind.
        PA_SPEAKER = CreateStats.registrate()
            .<PaSpeakerBE>blockEntity("pa_speaker",
                (type, pos, state) -> new PaSpeakerBE(type, pos, state, SpeakerKind.SPEAKER))
            .validBlock(() -> ModBlocks.PA_SPEAKER.get())
            .renderer(() -> PaSpeakerRenderer::new)
            .register();

        // The lambda passes SpeakerKind.MEGAPHONE, so every block entity built for this type
        // starts with that kind, whereas PA_SPEAKER passes SPEAKER. The explicit type argument
        // fixes the builder to PaSpeakerBE for the lambda factory.
        PA_MEGAPHONE = CreateStats.registrate()
            .<PaSpeakerBE>blockEntity("pa_megaphone",
                (type, pos, state) -> new PaSpeakerBE(type, pos, state, SpeakerKind.MEGAPHONE))
            .validBlock(() -> ModBlocks.PA_MEGAPHONE.get())
            .renderer(() -> PaSpeakerRenderer::new)
            .register();
    }
}
