/*
 * Registers every block of the mod through the shared Registrate instance from
 * CreateStats.registrate(). Each chain gives a registry id, a constructor, block properties (map
 * colour, hardness and blast resistance, sound, occlusion, light emission, push reaction, loot),
 * an optional client render layer, and either a plain item, a custom item class or no item at all.
 * Java runs the static field initialisers and static blocks top to bottom when the class is first
 * initialised, so declaration order matters. Families keyed by an enum (cakes, powered doors,
 * blast shutters, security sensors) are kept in private EnumMaps and read back through lookup,
 * array and supplier helpers. Two helpers at the end convert between mug items and small integer
 * indices.
 */
package com.alsator.registry;

import com.alsator.CreateStats;
import com.alsator.lighting.trigger.LightingTriggerBlock;
import com.alsator.aviatorhelmet.AviatorHelmetBlock;
import com.alsator.aviatorhelmet.AviatorHelmetItem;
import com.alsator.baking.CakeFlavor;
import com.alsator.block.AirFryerBlock;
import com.alsator.block.AnnouncementComputerBlock;
import com.alsator.block.AnnunciatorBlock;
import com.alsator.block.ArcFurnaceBlock;
import com.alsator.block.AutoTransmissionClutchBlock;
import com.alsator.block.BatteryControllerBlock;
import com.alsator.block.BattleScreenDisplayBlock;
import com.alsator.block.BiofuelBurnerBlock;
import com.alsator.block.BlankMonitorBezelBlock;
import com.alsator.block.BlastShutterBlock;
import com.alsator.block.BreadSlicerBlock;
import com.alsator.block.BulkWasherBlock;
import com.alsator.block.CableBlock;
import com.alsator.block.CalculatorBlock;
import com.alsator.block.CapacitorBankBlock;
import com.alsator.block.CoffeeMachineBlock;
import com.alsator.block.ContactorBlock;
import com.alsator.block.ControlClutchBlock;
import com.alsator.block.DamageObserverBlock;
import com.alsator.block.DataDialBlock;
import com.alsator.block.DiagnosticJunctionBlock;
import com.alsator.block.DispatchBoardBlock;
import com.alsator.block.DoorMaterial;
import com.alsator.block.EInkPanelBlock;
import com.alsator.block.FactoryLogicControllerBlock;
import com.alsator.block.FeMotorBlock;
import com.alsator.block.FlavouredCakeBlock;
import com.alsator.block.FloorGratingBlock;
import com.alsator.block.FlowMeterBlock;
import com.alsator.block.FluidPumpBlock;
import com.alsator.block.FreightManifestClipboardBlock;
import com.alsator.block.GarageDoorBodyBlock;
import com.alsator.block.GarageDoorHeaderBlock;
import com.alsator.block.GuardRailingBlock;
import com.alsator.block.HarvestBushBlock;
import com.alsator.block.HazardTrimBlock;
import com.alsator.block.HolographicProjectorBlock;
import com.alsator.block.HomeSecurityPanelBlock;
import com.alsator.block.IndoorCableBlock;
import com.alsator.block.InductionHeaterBlock;
import com.alsator.block.InductionRangeBlock;
import com.alsator.block.InductionSmelterBlock;
import com.alsator.block.KineticDynamoBlock;
import com.alsator.block.KineticFlywheelBlock;
import com.alsator.block.KlaxonAlarmBlock;
import com.alsator.block.LampBlock;
import com.alsator.block.LampShapes;
import com.alsator.block.LoadBalancerBlock;
import com.alsator.block.MainBreakerBlock;
import com.alsator.block.MiniDisplayBlock;
import com.alsator.block.MobRepellerBlock;
import com.alsator.block.MugBlock;
import com.alsator.block.OvenBlock;
import com.alsator.block.OverflowGateBlock;
import com.alsator.block.PaSpeakerBlock;
import com.alsator.block.PduCabinetBlock;
import com.alsator.block.PortablePowerInterfaceBlock;
import com.alsator.block.PortablePowerInterfaceMovement;
import com.alsator.block.PowerConnectorBlock;
import com.alsator.block.PowerDistributionUnitBlock;
import com.alsator.block.PowerLimiterBlock;
import com.alsator.block.PowerMeterBlock;
import com.alsator.block.PoweredDoorBlock;
import com.alsator.block.ProductionDetectorBlock;
import com.alsator.block.ProjectedLightBlock;
import com.alsator.block.RotaryDimmerBlock;
import com.alsator.block.SafetyClutchBlock;
import com.alsator.block.SecurityLockerBlock;
import com.alsator.block.SecurityRelayBlock;
import com.alsator.block.SecuritySensorBlock;
import com.alsator.block.SeismicScannerBlock;
import com.alsator.block.SentryAlarmBlock;
import com.alsator.block.ShutterTier;
import com.alsator.block.SimpleCropBlock;
import com.alsator.block.SmartGearshiftBlock;
import com.alsator.block.SmartHomePanelBlock;
import com.alsator.block.SolarPanelBlock;
import com.alsator.block.SparkCrownBlock;
import com.alsator.block.SparkCrownStructureBlock;
import com.alsator.block.StageLightBlock;
import com.alsator.block.StageLightMk2Block;
import com.alsator.block.StarterCapacitorBlock;
import com.alsator.block.StatsAlarmBlock;
import com.alsator.block.StatsDisplayPanelBlock;
import com.alsator.block.StatsRecorderBlock;
import com.alsator.block.StatusTowerLightBlock;
import com.alsator.block.StormCoilBlock;
import com.alsator.block.StormCoilPartBlock;
import com.alsator.block.SwitchBlock;
import com.alsator.block.TableAlarmClockBlock;
import com.alsator.block.TimeSwitchBlock;
import com.alsator.block.ToasterBlock;
import com.alsator.block.UniversalPowerCouplerBlock;
import com.alsator.block.VacuumCleanerBlock;
import com.alsator.block.VacuumCollectorBlock;
import com.alsator.block.VacuumSnifferBlock;
import com.alsator.block.VanillaBeanBlock;
import com.alsator.block.WallOutletBlock;
import com.alsator.block.WallPlateBlock;
import com.alsator.block.WaterCoolerBlock;
import com.alsator.block.WeatherPanelBlock;
import com.alsator.chunkloader.SparkCrownItem;
import com.alsator.cinecam.CineCameraBlock;
import com.alsator.cinecam.CineCameraItem;
import com.alsator.driverhelmet.DriverHelmetBlock;
import com.alsator.driverhelmet.DriverHelmetItem;
import com.alsator.flight.block.FlightControlComputerBlock;
import com.alsator.flight.block.RpmGovernorBlock;
import com.alsator.holomk3.HoloProjectorMk3Block;
import com.alsator.item.CableItem;
import com.alsator.item.CapacitorBankItem;
import com.alsator.item.CoffeeMugItem;
import com.alsator.item.DispatchBoardItem;
import com.alsator.item.FreightManifestClipboardItem;
import com.alsator.item.OverflowGateItem;
import com.alsator.item.SecurityLockerItem;
import com.alsator.item.StarterCapacitorItem;
import com.alsator.netscan.ScannerTier;
import com.alsator.netscan.block.NetscanInlineBlock;
import com.alsator.netscan.block.NetscanProbeBlock;
import com.alsator.pa.SpeakerKind;
import com.alsator.pathfinder.block.PathScannerBlock;
import com.alsator.pathfinder.block.PathfinderComputerBlock;
import com.alsator.power.CableTier;
import com.alsator.power.ConnectorTier;
import com.alsator.power.DynamoTier;
import com.alsator.power.MotorTier;
import com.alsator.power.PumpTier;
import com.alsator.power.SolarTier;
import com.alsator.powertrack.CurrentCollectorBlock;
import com.alsator.powertrack.CurrentCollectorMovement;
import com.alsator.powertrack.PowerTrack;
import com.alsator.powertrack.PowerTrackBlock;
import com.alsator.powertrack.SectionInsulatorBlock;
import com.alsator.powertrack.TrackFeederBlock;
import com.alsator.security.SensorKind;
import com.alsator.statsmk2.StatsDisplayMk2Block;
import com.alsator.statsmk3.Mk3ConsoleBlock;
import com.alsator.statsmk3.Mk3WallBlock;
import com.alsator.vccmk2.VccMk2Block;
import com.alsator.vccmk3.VccMk3Block;
import com.alsator.vccmk4.BtaG1Block;
import com.alsator.vccmk4.Vcc4Block;
import com.alsator.vccmk4.air.AerialBlock;
import com.alsator.vccmk4.air.AerialDeckBlock;
import com.alsator.vehiclelight.VehicleLightBlock;
import com.simibubi.create.api.behaviour.movement.MovementBehaviour;
import com.simibubi.create.content.trains.track.TrackBlock;
import com.simibubi.create.content.trains.track.TrackBlockItem;
import com.simibubi.create.content.trains.track.TrackModel;
import com.simibubi.create.content.trains.track.TrackTargetingBlockItem;
import com.simibubi.create.foundation.data.CreateRegistrate;
import com.simibubi.create.foundation.data.SharedProperties;
import com.tterrag.registrate.util.entry.BlockEntry;
import com.tterrag.registrate.util.nullness.NonNullSupplier;

import java.util.EnumMap;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

/**
 * The public fields hold Registrate BlockEntry handles, not Block instances. Other code reaches
 * the Block through get() and the matching item through asItem(). Every handle is created while
 * the class initialises, in source order, and the register() method at the bottom is what triggers
 * that.
 */
public class ModBlocks {

    /**
     * Holds one cake entry per CakeFlavor, filled by the cake static block below and read through
     * cake(). These four map declarations must stay above the static blocks that fill them. Java
     * rejects reading a static field by its simple name inside an initialiser that appears before
     * the field's declaration, so moving a map below its loop would not compile.
     */
    private static final EnumMap<CakeFlavor, BlockEntry<FlavouredCakeBlock>> CAKES = new EnumMap<>(CakeFlavor.class);
    /**
     * Holds one powered door per DoorMaterial returned by DoorMaterial.all(), filled by the door
     * loop further down. A material constant that all() does not return gets no entry, and
     * poweredDoor() gives null for it.
     */
    private static final EnumMap<DoorMaterial, BlockEntry<PoweredDoorBlock>> POWERED_DOORS = new EnumMap<>(DoorMaterial.class);
    /**
     * Holds one security sensor per SensorKind returned by SensorKind.all().
     * securitySensorBlocks() sizes its result from this map, so the array length equals the number
     * of kinds that were actually registered.
     */
    private static final EnumMap<SensorKind, BlockEntry<SecuritySensorBlock>> SECURITY_SENSORS = new EnumMap<>(SensorKind.class);
    /**
     * Holds one blast shutter per ShutterTier from ShutterTier.all(). It is read by
     * blastShutter(), blastShutterBlocks() and the suppliers built in blastShutterSuppliers().
     */
    private static final EnumMap<ShutterTier, BlockEntry<BlastShutterBlock>> BLAST_SHUTTERS = new EnumMap<>(ShutterTier.class);

    /**
     * Hardness 2.0 and blast resistance 3.0 with copper sounds is the baseline most devices here
     * share. noOcclusion keeps neighbouring faces from being culled against the non-cube model.
     * The light function ignores the state and always returns 7. simpleItem registers a plain
     * block item under the same id.
     */
    public static final BlockEntry<StatsDisplayPanelBlock> STATS_DISPLAY_PANEL = CreateStats.registrate()
            .block("stats_display_panel", StatsDisplayPanelBlock::new)
            .properties(p -> p.mapColor(MapColor.COLOR_ORANGE)
                    .strength(2.0f, 3.0f)
                    .sound(SoundType.COPPER)
                    .noOcclusion()
                    .lightLevel(state -> 7))
            .simpleItem()
            .register();

    /**
     * Uses exactly the same property set as the first stats panel; only the block class and the id
     * differ. A change to the shared values has to be made in both chains, because nothing links
     * them.
     */
    public static final BlockEntry<StatsDisplayMk2Block> STATS_DISPLAY_MK2 = CreateStats.registrate()
            .block("stats_display_mk2", StatsDisplayMk2Block::new)
            .properties(p -> p.mapColor(MapColor.COLOR_ORANGE)
                    .strength(2.0f, 3.0f)
                    .sound(SoundType.COPPER)
                    .noOcclusion()
                    .lightLevel(state -> 7))
            .simpleItem()
            .register();

    /**
     * The emission reads BlockStateProperties.LIT, giving 7 when it is true and 0 when it is
     * false. BlockState.getValue throws IllegalArgumentException for a property the state does not
     * have, so Mk3WallBlock's state definition must include LIT or the first light query fails.
     */
    public static final BlockEntry<Mk3WallBlock> STATS_DISPLAY_MK3 = CreateStats.registrate()
            .block("stats_display_mk3", Mk3WallBlock::new)
            .properties(p -> p.mapColor(MapColor.COLOR_BLACK)
                    .strength(2.0f, 3.0f)
                    .sound(SoundType.COPPER)
                    .noOcclusion()
                    .lightLevel(state -> state.getValue(BlockStateProperties.LIT) ? 7 : 0))
            .simpleItem()
            .register();

    /**
     * Follows the same LIT rule as the mk3 wall. A lit console emits 7 and an unlit one emits 0,
     * so Mk3ConsoleBlock must also declare LIT in its block state.
     */
    public static final BlockEntry<Mk3ConsoleBlock> STATS_DISPLAY_MK3_CONSOLE = CreateStats.registrate()
            .block("stats_display_mk3_console", Mk3ConsoleBlock::new)
            .properties(p -> p.mapColor(MapColor.COLOR_BLACK)
                    .strength(2.0f, 3.0f)
                    .sound(SoundType.COPPER)
                    .noOcclusion()
                    .lightLevel(state -> state.getValue(BlockStateProperties.LIT) ? 7 : 0))
            .simpleItem()
            .register();

    /**
     * Tougher than the display blocks, with hardness 3.0 and resistance 6.0. It has no loot table:
     * StatsRecorderBlock drops it, carrying its recording, when a player breaks it in survival.
     * It has no light function, so it never emits light.
     */
    public static final BlockEntry<StatsRecorderBlock> STATS_RECORDER = CreateStats.registrate()
            .block("stats_recorder", StatsRecorderBlock::new)
            .properties(p -> p.mapColor(MapColor.COLOR_ORANGE)
                    .strength(3.0f, 6.0f)
                    .sound(SoundType.COPPER)
                    .requiresCorrectToolForDrops()
                    .noOcclusion()
                    .noLootTable())
            .simpleItem()
            .register();

    public static final BlockEntry<ProductionDetectorBlock> PRODUCTION_DETECTOR = CreateStats.registrate()
            .block("production_detector", ProductionDetectorBlock::new)
            .properties(p -> p.mapColor(MapColor.COLOR_BROWN)
                    .strength(2.0f, 3.0f)
                    .sound(SoundType.COPPER)
                    .noOcclusion())
            .simpleItem()
            .register();

    /**
     * Emission comes from this class's own ACTIVE property. An active alarm gives 15, the maximum
     * block light level, and an inactive one gives 0, so toggling ACTIVE changes the surrounding
     * lighting at once.
     */
    public static final BlockEntry<StatsAlarmBlock> STATS_ALARM = CreateStats.registrate()
            .block("stats_alarm", StatsAlarmBlock::new)
            .properties(p -> p.mapColor(MapColor.COLOR_RED)
                    .strength(2.0f, 3.0f)
                    .sound(SoundType.COPPER)
                    .noOcclusion()
                    .lightLevel(state -> state.getValue(StatsAlarmBlock.ACTIVE) ? 15 : 0))
            .simpleItem()
            .register();

    /**
     * Light comes from a static method on AnnunciatorBlock rather than from KlaxonAlarmBlock
     * itself. The sentry alarm below uses the same method reference, so any change to that
     * function alters both alarms.
     */
    public static final BlockEntry<KlaxonAlarmBlock> KLAXON_ALARM = CreateStats.registrate()
            .block("klaxon_alarm", KlaxonAlarmBlock::new)
            .properties(p -> p.mapColor(MapColor.COLOR_RED)
                    .strength(2.0f, 3.0f)
                    .sound(SoundType.COPPER)
                    .noOcclusion()
                    .lightLevel(AnnunciatorBlock::lightLevel))
            .simpleItem()
            .register();

    /**
     * Identical to the klaxon apart from class, id and blue map colour, including the shared
     * AnnunciatorBlock light function.
     */
    public static final BlockEntry<SentryAlarmBlock> SENTRY_ALARM = CreateStats.registrate()
            .block("sentry_alarm", SentryAlarmBlock::new)
            .properties(p -> p.mapColor(MapColor.COLOR_BLUE)
                    .strength(2.0f, 3.0f)
                    .sound(SoundType.COPPER)
                    .noOcclusion()
                    .lightLevel(AnnunciatorBlock::lightLevel))
            .simpleItem()
            .register();

    /**
     * Wood hardness 1.5 and resistance 2.5 with wood sounds; it emits 10 while ACTIVE and 0
     * otherwise. addLayer takes a supplier that returns a supplier, so RenderType, a client-only
     * class, is touched only when the client invokes it and a dedicated server never loads it.
     * cutoutMipped draws fully transparent texels as holes and uses mipmaps.
     */
    public static final BlockEntry<TableAlarmClockBlock> TABLE_ALARM_CLOCK = CreateStats.registrate()
            .block("table_alarm_clock", TableAlarmClockBlock::new)
            .properties(p -> p.mapColor(MapColor.WOOD)
                    .strength(1.5f, 2.5f)
                    .sound(SoundType.WOOD)
                    .noOcclusion()
                    .lightLevel(state -> state.getValue(TableAlarmClockBlock.ACTIVE) ? 10 : 0))
            .addLayer(() -> net.minecraft.client.renderer.RenderType::cutoutMipped)
            .simpleItem()
            .register();

    /**
     * The light level is delegated entirely to StatusTowerLightBlock.getLightLevel. Whatever state
     * that method reads decides how bright the tower is, so this chain fixes no number of its own.
     */
    public static final BlockEntry<StatusTowerLightBlock> STATUS_TOWER_LIGHT = CreateStats.registrate()
            .block("status_tower_light", StatusTowerLightBlock::new)
            .properties(p -> p.mapColor(MapColor.COLOR_YELLOW)
                    .strength(2.0f, 3.0f)
                    .sound(SoundType.COPPER)
                    .noOcclusion()
                    .lightLevel(StatusTowerLightBlock::getLightLevel))
            .simpleItem()
            .register();

    /**
     * Uses StageLightBlock.getLightEmission for its own light. This block places the projected
     * light block registered just below, which carries its own light function.
     */
    public static final BlockEntry<StageLightBlock> STAGE_LIGHT = CreateStats.registrate()
            .block("stage_light", StageLightBlock::new)
            .properties(p -> p.mapColor(MapColor.METAL)
                    .strength(2.0f, 3.0f)
                    .sound(SoundType.COPPER)
                    .noOcclusion()
                    .lightLevel(StageLightBlock::getLightEmission))
            .addLayer(() -> net.minecraft.client.renderer.RenderType::cutoutMipped)
            .simpleItem()
            .register();

    /**
     * Reuses StageLightBlock::getLightEmission even though the block class is StageLightMk2Block.
     * Any state property that method reads must therefore exist on the mk2 block as well. It is
     * slightly tougher than the mk1, with hardness 2.5 and resistance 4.0, and has a gold map
     * colour.
     */
    public static final BlockEntry<StageLightMk2Block> STAGE_LIGHT_MK2 = CreateStats.registrate()
            .block("stage_light_mk2", StageLightMk2Block::new)
            .properties(p -> p.mapColor(MapColor.GOLD)
                    .strength(2.5f, 4.0f)
                    .sound(SoundType.COPPER)
                    .noOcclusion()
                    .lightLevel(StageLightBlock::getLightEmission))
            .addLayer(() -> net.minecraft.client.renderer.RenderType::cutoutMipped)
            .simpleItem()
            .register();

    public static final BlockEntry<LightingTriggerBlock> LIGHTING_TRIGGER = CreateStats.registrate()
            .block("lighting_trigger", LightingTriggerBlock::new)
            .properties(p -> p.mapColor(MapColor.METAL)
                    .strength(2.0f, 3.0f)
                    .sound(SoundType.COPPER))
            .simpleItem()
            .register();

    // Placed by the stage lights, never by the player, so it has no item.
    public static final BlockEntry<ProjectedLightBlock> PROJECTED_LIGHT = CreateStats.registrate()
            .block("projected_light", ProjectedLightBlock::new)
            .properties(p -> p.mapColor(net.minecraft.world.level.material.MapColor.NONE)
                    .noCollission()
                    .noLootTable()
                    .replaceable()
                    .instabreak()
                    .noOcclusion()
                    .sound(SoundType.WOOL)
                    .lightLevel(ProjectedLightBlock::lightLevel))
            .register();

    /**
     * Plain device properties with no light function and no extra render layer. It renders with
     * the default solid layer and emits nothing.
     */
    public static final BlockEntry<DataDialBlock> DATA_DIAL = CreateStats.registrate()
            .block("data_dial", DataDialBlock::new)
            .properties(p -> p.mapColor(MapColor.COLOR_ORANGE)
                    .strength(2.0f, 3.0f)
                    .sound(SoundType.COPPER)
                    .noOcclusion())
            .simpleItem()
            .register();

    /**
     * Reads its own class's ACTIVE property: 8 when active, 0 when not. The damage observer and
     * mini display below use the same 8-or-0 rule, each through the ACTIVE constant of its own
     * class.
     */
    public static final BlockEntry<BattleScreenDisplayBlock> BATTLE_SCREEN_DISPLAY = CreateStats.registrate()
            .block("battle_screen_display", BattleScreenDisplayBlock::new)
            .properties(p -> p.mapColor(MapColor.COLOR_ORANGE)
                    .strength(2.0f, 3.0f)
                    .sound(SoundType.COPPER)
                    .noOcclusion()
                    .lightLevel(s -> s.getValue(BattleScreenDisplayBlock.ACTIVE) ? 8 : 0))
            .simpleItem()
            .register();

    /**
     * Same 8-or-0 emission as the battle screen, keyed on DamageObserverBlock.ACTIVE.
     */
    public static final BlockEntry<DamageObserverBlock> DAMAGE_OBSERVER = CreateStats.registrate()
            .block("damage_observer", DamageObserverBlock::new)
            .properties(p -> p.mapColor(MapColor.COLOR_ORANGE)
                    .strength(2.0f, 3.0f)
                    .sound(SoundType.COPPER)
                    .noOcclusion()
                    .lightLevel(s -> s.getValue(DamageObserverBlock.ACTIVE) ? 8 : 0))
            .simpleItem()
            .register();

    /**
     * Same 8-or-0 emission, keyed on MiniDisplayBlock.ACTIVE.
     */
    public static final BlockEntry<MiniDisplayBlock> MINI_DISPLAY = CreateStats.registrate()
            .block("mini_display", MiniDisplayBlock::new)
            .properties(p -> p.mapColor(MapColor.COLOR_ORANGE)
                    .strength(2.0f, 3.0f)
                    .sound(SoundType.COPPER)
                    .noOcclusion()
                    .lightLevel(s -> s.getValue(MiniDisplayBlock.ACTIVE) ? 8 : 0))
            .simpleItem()
            .register();

    /**
     * Always emits 10 whatever its state, unlike the mk3 projector below, which computes its light
     * from state.
     */
    public static final BlockEntry<HolographicProjectorBlock> HOLOGRAPHIC_PROJECTOR = CreateStats.registrate()
            .block("holographic_projector", HolographicProjectorBlock::new)
            .properties(p -> p.mapColor(MapColor.COLOR_CYAN)
                    .strength(2.0f, 3.0f)
                    .sound(SoundType.COPPER)
                    .noOcclusion()
                    .lightLevel(s -> 10))
            .simpleItem()
            .register();

    /**
     * Light comes from HoloProjectorMk3Block.lightLevel. It is tougher than the first projector,
     * with hardness 2.5 against 2.0 and resistance 4.0 against 3.0.
     */
    public static final BlockEntry<HoloProjectorMk3Block> HOLOGRAPHIC_PROJECTOR_MK3 = CreateStats.registrate()
            .block("holographic_projector_mk3", HoloProjectorMk3Block::new)
            .properties(p -> p.mapColor(MapColor.COLOR_CYAN)
                    .strength(2.5f, 4.0f)
                    .sound(SoundType.COPPER)
                    .noOcclusion()
                    .lightLevel(HoloProjectorMk3Block::lightLevel))
            .simpleItem()
            .register();

    /**
     * Always emits 7. The factory logic controller below always emits 6, and neither value depends
     * on block state.
     */
    public static final BlockEntry<CalculatorBlock> CALCULATOR = CreateStats.registrate()
            .block("calculator", CalculatorBlock::new)
            .properties(p -> p.mapColor(MapColor.COLOR_ORANGE)
                    .strength(2.0f, 3.0f)
                    .sound(SoundType.COPPER)
                    .noOcclusion()
                    .lightLevel(s -> 7))
            .simpleItem()
            .register();

    public static final BlockEntry<FactoryLogicControllerBlock> FACTORY_LOGIC_CONTROLLER = CreateStats.registrate()
            .block("factory_logic_controller", FactoryLogicControllerBlock::new)
            .properties(p -> p.mapColor(MapColor.COLOR_ORANGE)
                    .strength(2.5f, 4.0f)
                    .sound(SoundType.COPPER)
                    .noOcclusion()
                    .lightLevel(s -> 6))
            .simpleItem()
            .register();

    /**
     * The clutches, smart gearshift, meters, limiter and coupler all add the cutoutMipped layer,
     * so their textures may contain fully transparent pixels that render as holes. Without the
     * layer those pixels would draw as solid.
     */
    public static final BlockEntry<SafetyClutchBlock> SAFETY_CLUTCH = CreateStats.registrate()
            .block("safety_clutch", SafetyClutchBlock::new)
            .properties(p -> p.mapColor(MapColor.COLOR_YELLOW)
                    .strength(2.0f, 3.0f)
                    .sound(SoundType.COPPER)
                    .noOcclusion())
            .addLayer(() -> net.minecraft.client.renderer.RenderType::cutoutMipped)
            .simpleItem()
            .register();

    /**
     * Same properties as the safety clutch except for the light blue map colour.
     */
    public static final BlockEntry<AutoTransmissionClutchBlock> AUTO_TRANSMISSION_CLUTCH = CreateStats.registrate()
            .block("auto_transmission_clutch", AutoTransmissionClutchBlock::new)
            .properties(p -> p.mapColor(MapColor.COLOR_LIGHT_BLUE)
                    .strength(2.0f, 3.0f)
                    .sound(SoundType.COPPER)
                    .noOcclusion())
            .addLayer(() -> net.minecraft.client.renderer.RenderType::cutoutMipped)
            .simpleItem()
            .register();

    public static final BlockEntry<ControlClutchBlock> CONTROL_CLUTCH = CreateStats.registrate()
            .block("control_clutch", ControlClutchBlock::new)
            .properties(p -> p.mapColor(MapColor.COLOR_LIGHT_BLUE)
                    .strength(2.0f, 3.0f)
                    .sound(SoundType.COPPER)
                    .noOcclusion())
            .addLayer(() -> net.minecraft.client.renderer.RenderType::cutoutMipped)
            .simpleItem()
            .register();

    /**
     * The load balancer is the one device in this group without an extra render layer, so it draws
     * in the default solid layer.
     */
    public static final BlockEntry<LoadBalancerBlock> LOAD_BALANCER = CreateStats.registrate()
            .block("load_balancer", LoadBalancerBlock::new)
            .properties(p -> p.mapColor(MapColor.COLOR_ORANGE)
                    .strength(2.0f, 3.0f)
                    .sound(SoundType.COPPER)
                    .noOcclusion())
            .simpleItem()
            .register();

    public static final BlockEntry<SmartGearshiftBlock> SMART_GEARSHIFT = CreateStats.registrate()
            .block("smart_gearshift", SmartGearshiftBlock::new)
            .properties(p -> p.mapColor(MapColor.COLOR_ORANGE)
                    .strength(2.0f, 3.0f)
                    .sound(SoundType.COPPER)
                    .noOcclusion())
            .addLayer(() -> net.minecraft.client.renderer.RenderType::cutoutMipped)
            .simpleItem()
            .register();

    /**
     * Hardness 3.0, resistance 6.0 and a correct tool needed for drops, with netherite sounds.
     * Light comes from KineticFlywheelBlock.getLight, so its brightness follows whatever state
     * that method reads.
     */
    public static final BlockEntry<KineticFlywheelBlock> KINETIC_FLYWHEEL = CreateStats.registrate()
            .block("kinetic_flywheel", KineticFlywheelBlock::new)
            .properties(p -> p.mapColor(MapColor.METAL)
                    .strength(3.0f, 6.0f)
                    .sound(SoundType.NETHERITE_BLOCK)
                    .requiresCorrectToolForDrops()
                    .noOcclusion()
                    .lightLevel(KineticFlywheelBlock::getLight))
            .addLayer(() -> net.minecraft.client.renderer.RenderType::cutoutMipped)
            .simpleItem()
            .register();

    /**
     * Hardness 2.5 and resistance 4.0 with netherite sounds; light is computed by
     * InductionHeaterBlock.getLight. Unlike the flywheel it drops with any tool.
     */
    public static final BlockEntry<InductionHeaterBlock> INDUCTION_HEATER = CreateStats.registrate()
            .block("induction_heater", InductionHeaterBlock::new)
            .properties(p -> p.mapColor(MapColor.COLOR_GRAY)
                    .strength(2.5f, 4.0f)
                    .sound(SoundType.NETHERITE_BLOCK)
                    .noOcclusion()
                    .lightLevel(InductionHeaterBlock::getLight))
            .simpleItem()
            .register();

    public static final BlockEntry<FlowMeterBlock> FLOW_METER = CreateStats.registrate()
            .block("flow_meter", FlowMeterBlock::new)
            .properties(p -> p.mapColor(MapColor.COLOR_ORANGE)
                    .strength(2.0f, 3.0f)
                    .sound(SoundType.COPPER)
                    .noOcclusion())
            .addLayer(() -> net.minecraft.client.renderer.RenderType::cutoutMipped)
            .simpleItem()
            .register();

    /**
     * Power meter, limiter and coupler share one property set: grey, hardness 2.0, resistance 3.0,
     * netherite sounds and a cutoutMipped layer. Only class and id differ between them.
     */
    public static final BlockEntry<PowerMeterBlock> POWER_METER = CreateStats.registrate()
            .block("power_meter", PowerMeterBlock::new)
            .properties(p -> p.mapColor(MapColor.COLOR_GRAY)
                    .strength(2.0f, 3.0f)
                    .sound(SoundType.NETHERITE_BLOCK)
                    .noOcclusion())
            .addLayer(() -> net.minecraft.client.renderer.RenderType::cutoutMipped)
            .simpleItem()
            .register();

    public static final BlockEntry<PowerLimiterBlock> POWER_LIMITER = CreateStats.registrate()
            .block("power_limiter", PowerLimiterBlock::new)
            .properties(p -> p.mapColor(MapColor.COLOR_GRAY)
                    .strength(2.0f, 3.0f)
                    .sound(SoundType.NETHERITE_BLOCK)
                    .noOcclusion())
            .addLayer(() -> net.minecraft.client.renderer.RenderType::cutoutMipped)
            .simpleItem()
            .register();

    public static final BlockEntry<UniversalPowerCouplerBlock> UNIVERSAL_POWER_COUPLER = CreateStats.registrate()
            .block("universal_power_coupler", UniversalPowerCouplerBlock::new)
            .properties(p -> p.mapColor(MapColor.COLOR_GRAY)
                    .strength(2.0f, 3.0f)
                    .sound(SoundType.NETHERITE_BLOCK)
                    .noOcclusion())
            .addLayer(() -> net.minecraft.client.renderer.RenderType::cutoutMipped)
            .simpleItem()
            .register();

    /**
     * item(...) opens an item sub-builder using OverflowGateItem in place of a plain block item,
     * and build() returns to the block builder. Calling register() without build() would register
     * the item and return an ItemEntry, which cannot be assigned to this BlockEntry field.
     */
    public static final BlockEntry<OverflowGateBlock> OVERFLOW_GATE = CreateStats.registrate()
            .block("overflow_gate", OverflowGateBlock::new)
            .properties(p -> p.mapColor(MapColor.COLOR_ORANGE)
                    .strength(2.0f, 3.0f)
                    .sound(SoundType.COPPER)
                    .noOcclusion())
            .addLayer(() -> net.minecraft.client.renderer.RenderType::cutoutMipped)
            .item(OverflowGateItem::new)
            .build()
            .register();

    /**
     * Uses the same custom item pattern with FreightManifestClipboardItem. Lantern sounds,
     * hardness 1.5 and resistance 2.0 make it the lightest of the devices so far.
     */
    public static final BlockEntry<FreightManifestClipboardBlock> FREIGHT_MANIFEST_CLIPBOARD = CreateStats.registrate()
            .block("freight_manifest_clipboard", FreightManifestClipboardBlock::new)
            .properties(p -> p.mapColor(MapColor.COLOR_GRAY)
                    .strength(1.5f, 2.0f)
                    .sound(SoundType.LANTERN)
                    .noOcclusion())
            .addLayer(() -> net.minecraft.client.renderer.RenderType::cutoutMipped)
            .item(FreightManifestClipboardItem::new)
            .build()
            .register();

    // The block entity type is handed over lazily, since it is registered after the blocks.
    public static final BlockEntry<DispatchBoardBlock> DISPATCH_BOARD = CreateStats.registrate()
            .block("dispatch_board", prop -> new DispatchBoardBlock(prop, ModBlockEntities.DISPATCH_BOARD::get))
            .properties(p -> p.mapColor(MapColor.COLOR_LIGHT_GRAY)
                    .strength(1.5f, 2.0f)
                    .sound(SoundType.WOOD)
                    .noOcclusion())
            .addLayer(() -> net.minecraft.client.renderer.RenderType::cutoutMipped)
            .item(DispatchBoardItem::new)
            .build()
            .register();

    /**
     * Needs the correct tool to drop and adds a cutoutMipped layer. It has no light function,
     * whereas the flight control computer below always emits 6.
     */
    public static final BlockEntry<RpmGovernorBlock> RPM_GOVERNOR = CreateStats.registrate()
            .block("rpm_governor", RpmGovernorBlock::new)
            .properties(p -> p.mapColor(MapColor.COLOR_BLUE)
                    .strength(2.5f, 4.0f)
                    .sound(SoundType.COPPER)
                    .requiresCorrectToolForDrops()
                    .noOcclusion())
            .addLayer(() -> net.minecraft.client.renderer.RenderType::cutoutMipped)
            .simpleItem()
            .register();

    public static final BlockEntry<FlightControlComputerBlock> FLIGHT_CONTROL_COMPUTER = CreateStats.registrate()
            .block("flight_control_computer", FlightControlComputerBlock::new)
            .properties(p -> p.mapColor(MapColor.COLOR_BLUE)
                    .strength(2.5f, 4.0f)
                    .sound(SoundType.COPPER)
                    .noOcclusion()
                    .lightLevel(s -> 6))
            .addLayer(() -> net.minecraft.client.renderer.RenderType::cutoutMipped)
            .simpleItem()
            .register();

    /**
     * Always emits 7 and has a gold map colour. The later VCC chains switch to netherite sounds
     * with grey or light blue colours.
     */
    public static final BlockEntry<VccMk2Block> VCC_MK_II = CreateStats.registrate()
            .block("vcc_mk2", VccMk2Block::new)
            .properties(p -> p.mapColor(MapColor.GOLD)
                    .strength(2.5f, 4.0f)
                    .sound(SoundType.COPPER)
                    .noOcclusion()
                    .lightLevel(s -> 7))
            .addLayer(() -> net.minecraft.client.renderer.RenderType::cutoutMipped)
            .simpleItem()
            .register();

    /**
     * Emits 9 while ARMED and 4 otherwise, so the block is never fully dark. A disarmed unit still
     * lights its surroundings at level 4.
     */
    public static final BlockEntry<VccMk3Block> VCC_MK3 = CreateStats.registrate()
            .block("vcc_mk3", VccMk3Block::new)
            .properties(p -> p.mapColor(MapColor.COLOR_GRAY)
                    .strength(2.5f, 4.0f)
                    .sound(SoundType.NETHERITE_BLOCK)
                    .noOcclusion()
                    .lightLevel(s -> s.getValue(VccMk3Block.ARMED) ? 9 : 4))
            .addLayer(() -> net.minecraft.client.renderer.RenderType::cutoutMipped)
            .simpleItem()
            .register();

    /**
     * Always emits 5. BTA_G1 and both aerial variants below reuse exactly this light level and
     * hardness.
     */
    public static final BlockEntry<Vcc4Block> VCC_MK4 = CreateStats.registrate()
            .block("vcc_mk4", Vcc4Block::new)
            .properties(p -> p.mapColor(MapColor.COLOR_GRAY)
                    .strength(2.5f, 4.0f)
                    .sound(SoundType.NETHERITE_BLOCK)
                    .noOcclusion()
                    .lightLevel(s -> 5))
            .addLayer(() -> net.minecraft.client.renderer.RenderType::cutoutMipped)
            .simpleItem()
            .register();

    /**
     * Has no item builder at all, so this chain registers a block with no matching item. The block
     * cannot be picked from an inventory through this registration.
     */
    public static final BlockEntry<BtaG1Block> BTA_G1 = CreateStats.registrate()
            .block("bta_g1", BtaG1Block::new)
            .properties(p -> p.mapColor(MapColor.COLOR_GRAY)
                    .strength(2.5f, 4.0f)
                    .sound(SoundType.NETHERITE_BLOCK)
                    .noOcclusion()
                    .lightLevel(s -> 5))
            .addLayer(() -> net.minecraft.client.renderer.RenderType::cutoutMipped)
            .register();

    public static final BlockEntry<AerialBlock> VCC_MK4_AERIAL = CreateStats.registrate()
            .block("vcc_mk4_aerial", AerialBlock::new)
            .properties(p -> p.mapColor(MapColor.COLOR_LIGHT_BLUE)
                    .strength(2.5f, 4.0f)
                    .sound(SoundType.NETHERITE_BLOCK)
                    .noOcclusion()
                    .lightLevel(s -> 5))
            .addLayer(() -> net.minecraft.client.renderer.RenderType::cutoutMipped)
            .simpleItem()
            .register();

    /**
     * The registry id "vcc_mk4_aerial_flight_deck" differs from the field name. Worlds store
     * blocks by id, so changing the string would leave saved blocks with nothing to load as, while
     * renaming the field is harmless.
     */
    public static final BlockEntry<AerialDeckBlock> VCC_MK4_AERIAL_DECK = CreateStats.registrate()
            .block("vcc_mk4_aerial_flight_deck", AerialDeckBlock::new)
            .properties(p -> p.mapColor(MapColor.COLOR_LIGHT_BLUE)
                    .strength(2.5f, 4.0f)
                    .sound(SoundType.NETHERITE_BLOCK)
                    .noOcclusion()
                    .lightLevel(s -> 5))
            .addLayer(() -> net.minecraft.client.renderer.RenderType::cutoutMipped)
            .simpleItem()
            .register();

    /**
     * The light kind is given twice, once to the constructor and once to
     * VehicleLightBlock.emission. Both must name the same VehicleLightKind, or the block's own
     * kind and its emitted light will disagree. The red and amber chains follow the same rule.
     */
    public static final BlockEntry<VehicleLightBlock> VEHICLE_LIGHT_WHITE = CreateStats.registrate()
            .block("vehicle_light_white", p -> new VehicleLightBlock(p, com.alsator.vehiclelight.VehicleLightKind.WHITE))
            .properties(p -> p.mapColor(MapColor.COLOR_BLACK)
                    .strength(1.0f, 2.0f)
                    .sound(SoundType.LANTERN)
                    .noOcclusion()
                    .lightLevel(com.alsator.vehiclelight.VehicleLightBlock.emission(
                            com.alsator.vehiclelight.VehicleLightKind.WHITE)))
            .addLayer(() -> net.minecraft.client.renderer.RenderType::cutoutMipped)
            .simpleItem()
            .register();

    /**
     * Same as the white light, with RED passed to both the constructor and emission.
     */
    public static final BlockEntry<VehicleLightBlock> VEHICLE_LIGHT_RED = CreateStats.registrate()
            .block("vehicle_light_red", p -> new VehicleLightBlock(p, com.alsator.vehiclelight.VehicleLightKind.RED))
            .properties(p -> p.mapColor(MapColor.COLOR_BLACK)
                    .strength(1.0f, 2.0f)
                    .sound(SoundType.LANTERN)
                    .noOcclusion()
                    .lightLevel(com.alsator.vehiclelight.VehicleLightBlock.emission(
                            com.alsator.vehiclelight.VehicleLightKind.RED)))
            .addLayer(() -> net.minecraft.client.renderer.RenderType::cutoutMipped)
            .simpleItem()
            .register();

    /**
     * Same as the white light, with AMBER passed to both the constructor and emission.
     */
    public static final BlockEntry<VehicleLightBlock> VEHICLE_LIGHT_AMBER = CreateStats.registrate()
            .block("vehicle_light_amber", p -> new VehicleLightBlock(p, com.alsator.vehiclelight.VehicleLightKind.AMBER))
            .properties(p -> p.mapColor(MapColor.COLOR_BLACK)
                    .strength(1.0f, 2.0f)
                    .sound(SoundType.LANTERN)
                    .noOcclusion()
                    .lightLevel(com.alsator.vehiclelight.VehicleLightBlock.emission(
                            com.alsator.vehiclelight.VehicleLightKind.AMBER)))
            .addLayer(() -> net.minecraft.client.renderer.RenderType::cutoutMipped)
            .simpleItem()
            .register();

    /**
     * The second properties call comes after item(...), so it configures Item.Properties rather
     * than the block. It limits the stack to one and applies the attribute set from
     * DriverHelmetItem.attributes(). Like the aviator helmet it has no light and no render layer.
     */
    public static final BlockEntry<DriverHelmetBlock> DRIVER_HELMET = CreateStats.registrate()
            .block("driver_helmet", DriverHelmetBlock::new)
            .properties(p -> p.mapColor(MapColor.TERRACOTTA_WHITE)
                    .strength(0.8f, 3.0f)
                    .sound(SoundType.COPPER)
                    .noOcclusion())
            .item(DriverHelmetItem::new)
            .properties(p -> p.stacksTo(1).attributes(DriverHelmetItem.attributes()))
            .build()
            .register();

    /**
     * Built the same way as the driver helmet: one per stack, with attributes from
     * AviatorHelmetItem.attributes(). Block hardness is lower, 0.6 against 0.8, and it uses wood
     * sounds.
     */
    public static final BlockEntry<AviatorHelmetBlock> AVIATOR_HELMET = CreateStats.registrate()
            .block("aviator_helmet", AviatorHelmetBlock::new)
            .properties(p -> p.mapColor(MapColor.COLOR_BROWN)
                    .strength(0.6f, 2.0f)
                    .sound(SoundType.WOOD)
                    .noOcclusion())
            .item(AviatorHelmetItem::new)
            .properties(p -> p.stacksTo(1).attributes(AviatorHelmetItem.attributes()))
            .build()
            .register();

    public static final BlockEntry<PathfinderComputerBlock> PATHFINDER_COMPUTER = CreateStats.registrate()
            .block("pathfinder_computer", PathfinderComputerBlock::new)
            .properties(p -> p.mapColor(MapColor.COLOR_CYAN)
                    .strength(2.5f, 4.0f)
                    .sound(SoundType.COPPER)
                    .noOcclusion())
            .simpleItem()
            .register();

    public static final BlockEntry<PathScannerBlock> PATH_SCANNER = CreateStats.registrate()
            .block("path_scanner", PathScannerBlock::new)
            .properties(p -> p.mapColor(MapColor.COLOR_LIGHT_BLUE)
                    .strength(2.0f, 3.0f)
                    .sound(SoundType.COPPER)
                    .noOcclusion())
            .simpleItem()
            .register();

    /**
     * Hardness 3.5 and resistance 8.0, the toughest ordinary machine values here, and a correct
     * tool is needed for drops. Light is computed by ArcFurnaceBlock.getLight; the induction
     * smelter below is identical apart from its own getLight.
     */
    public static final BlockEntry<ArcFurnaceBlock> ARC_FURNACE = CreateStats.registrate()
            .block("arc_furnace", ArcFurnaceBlock::new)
            .properties(p -> p.mapColor(MapColor.COLOR_GRAY)
                    .strength(3.5f, 8.0f)
                    .sound(SoundType.NETHERITE_BLOCK)
                    .requiresCorrectToolForDrops()
                    .noOcclusion()
                    .lightLevel(ArcFurnaceBlock::getLight))
            .simpleItem()
            .register();

    public static final BlockEntry<InductionSmelterBlock> INDUCTION_SMELTER = CreateStats.registrate()
            .block("induction_smelter", InductionSmelterBlock::new)
            .properties(p -> p.mapColor(MapColor.COLOR_GRAY)
                    .strength(3.5f, 8.0f)
                    .sound(SoundType.NETHERITE_BLOCK)
                    .requiresCorrectToolForDrops()
                    .noOcclusion()
                    .lightLevel(InductionSmelterBlock::getLight))
            .simpleItem()
            .register();

    /**
     * Softer than the smelter, with hardness 2.0 against 3.5 and resistance 4.0 against 8.0. It
     * still needs the correct tool, and its light comes from InductionRangeBlock.getLight.
     */
    public static final BlockEntry<InductionRangeBlock> INDUCTION_RANGE = CreateStats.registrate()
            .block("induction_range", InductionRangeBlock::new)
            .properties(p -> p.mapColor(MapColor.COLOR_GRAY)
                    .strength(2.0f, 4.0f)
                    .sound(SoundType.NETHERITE_BLOCK)
                    .requiresCorrectToolForDrops()
                    .noOcclusion()
                    .lightLevel(InductionRangeBlock::getLight))
            .simpleItem()
            .register();

    /**
     * All three dynamo chains build the same KineticDynamoBlock class and differ only in the
     * DynamoTier passed in and in their block properties. Behaviour that depends on the tier lives
     * in that enum, not here.
     */
    public static final BlockEntry<KineticDynamoBlock> KINETIC_DYNAMO = CreateStats.registrate()
            .block("kinetic_dynamo", p -> new KineticDynamoBlock(p, DynamoTier.STANDARD))
            .properties(p -> p.mapColor(MapColor.TERRACOTTA_ORANGE)
                    .strength(2.5f, 4.0f)
                    .sound(SoundType.NETHERITE_BLOCK)
                    .requiresCorrectToolForDrops()
                    .noOcclusion())
            .simpleItem()
            .register();

    /**
     * Uses the OPEN_FRAME tier with copper sounds and the lowest dynamo strength, hardness 2.0 and
     * resistance 3.5.
     */
    public static final BlockEntry<KineticDynamoBlock> OPEN_FRAME_DYNAMO = CreateStats.registrate()
            .block("open_frame_dynamo", p -> new KineticDynamoBlock(p, DynamoTier.OPEN_FRAME))
            .properties(p -> p.mapColor(MapColor.COLOR_BROWN)
                    .strength(2.0f, 3.5f)
                    .sound(SoundType.COPPER)
                    .requiresCorrectToolForDrops()
                    .noOcclusion())
            .simpleItem()
            .register();

    /**
     * Uses the INDUSTRIAL tier with hardness 3.0 and resistance 5.0, the strongest of the three
     * dynamos.
     */
    public static final BlockEntry<KineticDynamoBlock> INDUSTRIAL_ALTERNATOR = CreateStats.registrate()
            .block("industrial_alternator", p -> new KineticDynamoBlock(p, DynamoTier.INDUSTRIAL))
            .properties(p -> p.mapColor(MapColor.METAL)
                    .strength(3.0f, 5.0f)
                    .sound(SoundType.NETHERITE_BLOCK)
                    .requiresCorrectToolForDrops()
                    .noOcclusion())
            .simpleItem()
            .register();

    /**
     * Emits 9 while LIT and 0 otherwise. It uses plain cutout rather than cutoutMipped, so
     * transparent pixels still render as holes but without mipmapping.
     */
    public static final BlockEntry<BiofuelBurnerBlock> BIOFUEL_BURNER = CreateStats.registrate()
            .block("biofuel_burner", BiofuelBurnerBlock::new)
            .properties(p -> p.mapColor(MapColor.COLOR_BROWN)
                    .strength(2.5f, 4.0f)
                    .sound(SoundType.NETHERITE_BLOCK)
                    .requiresCorrectToolForDrops()
                    .noOcclusion()
                    .lightLevel(s -> s.getValue(BiofuelBurnerBlock.LIT) ? 9 : 0))
            .addLayer(() -> net.minecraft.client.renderer.RenderType::cutout)
            .simpleItem()
            .register();

    /**
     * Emits 12 while FIRING, and its high blast resistance of 6.0 matches the stats recorder. The
     * item is a StarterCapacitorItem rather than a plain block item. It has no loot table:
     * StarterCapacitorBlock drops it, carrying its charge and mode, when a player breaks it in survival.
     */
    public static final BlockEntry<StarterCapacitorBlock> STARTER_CAPACITOR = CreateStats.registrate()
            .block("starter_capacitor", StarterCapacitorBlock::new)
            .properties(p -> p.mapColor(MapColor.COLOR_YELLOW)
                    .strength(2.5f, 6.0f)
                    .sound(SoundType.COPPER)
                    .requiresCorrectToolForDrops()
                    .noOcclusion()
                    .noLootTable()
                    .lightLevel(s -> s.getValue(StarterCapacitorBlock.FIRING) ? 12 : 0))
            .item(StarterCapacitorItem::new)
            .build()
            .register();

    /**
     * The three solar panels share SolarPanelBlock and differ by SolarTier. Strength climbs from
     * 2.0/3.0 for BASIC to 2.5/4.0 for REINFORCED and 3.0/5.0 for PHOTOVOLTAIC.
     */
    public static final BlockEntry<SolarPanelBlock> SOLAR_PANEL = CreateStats.registrate()
            .block("solar_panel", p -> new SolarPanelBlock(p, SolarTier.BASIC))
            .properties(p -> p.mapColor(MapColor.COLOR_BLUE)
                    .strength(2.0f, 3.0f)
                    .sound(SoundType.COPPER)
                    .requiresCorrectToolForDrops()
                    .noOcclusion())
            .simpleItem()
            .register();

    public static final BlockEntry<SolarPanelBlock> REINFORCED_SOLAR_PANEL = CreateStats.registrate()
            .block("reinforced_solar_panel", p -> new SolarPanelBlock(p, SolarTier.REINFORCED))
            .properties(p -> p.mapColor(MapColor.COLOR_BLUE)
                    .strength(2.5f, 4.0f)
                    .sound(SoundType.NETHERITE_BLOCK)
                    .requiresCorrectToolForDrops()
                    .noOcclusion())
            .simpleItem()
            .register();

    public static final BlockEntry<SolarPanelBlock> PHOTOVOLTAIC_ARRAY = CreateStats.registrate()
            .block("photovoltaic_array", p -> new SolarPanelBlock(p, SolarTier.PHOTOVOLTAIC))
            .properties(p -> p.mapColor(MapColor.COLOR_BLACK)
                    .strength(3.0f, 5.0f)
                    .sound(SoundType.NETHERITE_BLOCK)
                    .requiresCorrectToolForDrops()
                    .noOcclusion())
            .simpleItem()
            .register();

    /**
     * Each lamp passes the same number to its constructor and to LampBlock.emission; here both are
     * 14. The number is written twice, so editing one without the other makes them differ. Some
     * lamps are built as the LampBlock.Spun subclass and others as plain LampBlock, while all are
     * held as BlockEntry<LampBlock>.
     */
    public static final BlockEntry<LampBlock> CAGED_BULKHEAD_LAMP = CreateStats.registrate()
            .block("caged_bulkhead_lamp", p -> (LampBlock) new LampBlock.Spun(p, LampShapes.CAGED_BULKHEAD, 14))
            .properties(p -> p.mapColor(MapColor.METAL)
                    .strength(1.5f, 2.0f)
                    .sound(SoundType.LANTERN)
                    .noOcclusion()
                    .lightLevel(LampBlock.emission(14)))
            .simpleItem()
            .register();

    /**
     * A plain LampBlock at level 15 in both places, the brightest lamp setting.
     */
    public static final BlockEntry<LampBlock> HIGH_BAY_LAMP = CreateStats.registrate()
            .block("high_bay_lamp", p -> new LampBlock(p, LampShapes.HIGH_BAY, 15))
            .properties(p -> p.mapColor(MapColor.METAL)
                    .strength(1.5f, 2.0f)
                    .sound(SoundType.LANTERN)
                    .noOcclusion()
                    .lightLevel(LampBlock.emission(15)))
            .simpleItem()
            .register();

    public static final BlockEntry<LampBlock> STRIP_LAMP = CreateStats.registrate()
            .block("strip_lamp", p -> (LampBlock) new LampBlock.Spun(p, LampShapes.STRIP, 14))
            .properties(p -> p.mapColor(MapColor.METAL)
                    .strength(1.5f, 2.0f)
                    .sound(SoundType.LANTERN)
                    .noOcclusion()
                    .lightLevel(LampBlock.emission(14)))
            .simpleItem()
            .register();

    public static final BlockEntry<LampBlock> DOME_LAMP = CreateStats.registrate()
            .block("dome_lamp", p -> new LampBlock(p, LampShapes.DOME, 13))
            .properties(p -> p.mapColor(MapColor.METAL)
                    .strength(1.5f, 2.0f)
                    .sound(SoundType.LANTERN)
                    .noOcclusion()
                    .lightLevel(LampBlock.emission(13)))
            .simpleItem()
            .register();

    public static final BlockEntry<LampBlock> WALL_SCONCE = CreateStats.registrate()
            .block("wall_sconce", p -> (LampBlock) new LampBlock.Spun(p, LampShapes.SCONCE, 12))
            .properties(p -> p.mapColor(MapColor.METAL)
                    .strength(1.5f, 2.0f)
                    .sound(SoundType.LANTERN)
                    .noOcclusion()
                    .lightLevel(LampBlock.emission(12)))
            .simpleItem()
            .register();

    public static final BlockEntry<LampBlock> PANEL_LAMP = CreateStats.registrate()
            .block("panel_lamp", p -> new LampBlock(p, LampShapes.PANEL, 15))
            .properties(p -> p.mapColor(MapColor.METAL)
                    .strength(1.5f, 2.0f)
                    .sound(SoundType.LANTERN)
                    .noOcclusion()
                    .lightLevel(LampBlock.emission(15)))
            .simpleItem()
            .register();

    public static final BlockEntry<LampBlock> PENDANT_LAMP = CreateStats.registrate()
            .block("pendant_lamp", p -> new LampBlock(p, LampShapes.PENDANT, 12))
            .properties(p -> p.mapColor(MapColor.TERRACOTTA_WHITE)
                    .strength(1.5f, 2.0f)
                    .sound(SoundType.LANTERN)
                    .noOcclusion()
                    .lightLevel(LampBlock.emission(12)))
            .simpleItem()
            .register();

    public static final BlockEntry<LampBlock> FLOOD_LAMP = CreateStats.registrate()
            .block("flood_lamp", p -> (LampBlock) new LampBlock.Spun(p, LampShapes.FLOOD, 15))
            .properties(p -> p.mapColor(MapColor.METAL)
                    .strength(1.5f, 2.0f)
                    .sound(SoundType.LANTERN)
                    .noOcclusion()
                    .lightLevel(LampBlock.emission(15)))
            .simpleItem()
            .register();

    public static final BlockEntry<LampBlock> VAPOUR_TIGHT_LAMP = CreateStats.registrate()
            .block("vapour_tight_lamp", p -> (LampBlock) new LampBlock.Spun(p, LampShapes.VAPOUR_TIGHT, 14))
            .properties(p -> p.mapColor(MapColor.COLOR_GRAY)
                    .strength(1.5f, 2.0f)
                    .sound(SoundType.LANTERN)
                    .noOcclusion()
                    .lightLevel(LampBlock.emission(14)))
            .simpleItem()
            .register();

    public static final BlockEntry<LampBlock> WELL_GLASS_LAMP = CreateStats.registrate()
            .block("well_glass_lamp", p -> (LampBlock) new LampBlock.Spun(p, LampShapes.WELL_GLASS, 13))
            .properties(p -> p.mapColor(MapColor.TERRACOTTA_ORANGE)
                    .strength(1.5f, 2.0f)
                    .sound(SoundType.LANTERN)
                    .noOcclusion()
                    .lightLevel(LampBlock.emission(13)))
            .simpleItem()
            .register();

    /**
     * The filament bulb is the dimmest lamp at 10 and the only one using glass sounds.
     */
    public static final BlockEntry<LampBlock> FILAMENT_BULB = CreateStats.registrate()
            .block("filament_bulb", p -> new LampBlock(p, LampShapes.FILAMENT, 10))
            .properties(p -> p.mapColor(MapColor.TERRACOTTA_WHITE)
                    .strength(1.5f, 2.0f)
                    .sound(SoundType.GLASS)
                    .noOcclusion()
                    .lightLevel(LampBlock.emission(10)))
            .simpleItem()
            .register();

    /**
     * Built as LampBlock.Spun at level 11, passed to both the constructor and emission.
     */
    public static final BlockEntry<LampBlock> BANKERS_LAMP = CreateStats.registrate()
            .block("bankers_lamp", p -> (LampBlock) new LampBlock.Spun(p, LampShapes.BANKERS, 11))
            .properties(p -> p.mapColor(MapColor.COLOR_BLACK)
                    .strength(1.5f, 2.0f)
                    .sound(SoundType.LANTERN)
                    .noOcclusion()
                    .lightLevel(LampBlock.emission(11)))
            .simpleItem()
            .register();

    public static final BlockEntry<LampBlock> EMERGENCY_LAMP = CreateStats.registrate()
            .block("emergency_lamp", p -> (LampBlock) new LampBlock.Spun(p, LampShapes.EMERGENCY, 12))
            .properties(p -> p.mapColor(MapColor.TERRACOTTA_WHITE)
                    .strength(1.5f, 2.0f)
                    .sound(SoundType.LANTERN)
                    .noOcclusion()
                    .lightLevel(LampBlock.emission(12)))
            .simpleItem()
            .register();

    /**
     * strength with a single argument sets hardness and blast resistance to the same 0.8. The
     * boolean third argument is true only for DOUBLE_SWITCH, and the Click value picks a variant
     * per switch: ROCKER here and on the double switch, DOLLY for the toggle, ISOLATOR for the
     * isolator, STOP for the push button.
     */
    public static final BlockEntry<SwitchBlock> ROCKER_SWITCH = CreateStats.registrate()
            .block("rocker_switch", p -> new SwitchBlock(p, LampShapes.ROCKER, false, SwitchBlock.Click.ROCKER))
            .properties(p -> p.mapColor(MapColor.METAL)
                    .strength(0.8f)
                    .sound(SoundType.STONE)
                    .noOcclusion())
            .simpleItem()
            .register();

    public static final BlockEntry<SwitchBlock> TOGGLE_SWITCH = CreateStats.registrate()
            .block("toggle_switch", p -> new SwitchBlock(p, LampShapes.TOGGLE, false, SwitchBlock.Click.DOLLY))
            .properties(p -> p.mapColor(MapColor.METAL)
                    .strength(0.8f)
                    .sound(SoundType.STONE)
                    .noOcclusion())
            .simpleItem()
            .register();

    /**
     * Passes true as the third SwitchBlock argument, the only switch that does. It also shares the
     * ROCKER click with the rocker switch.
     */
    public static final BlockEntry<SwitchBlock> DOUBLE_SWITCH = CreateStats.registrate()
            .block("double_switch", p -> new SwitchBlock(p, LampShapes.DOUBLE, true, SwitchBlock.Click.ROCKER))
            .properties(p -> p.mapColor(MapColor.METAL)
                    .strength(0.8f)
                    .sound(SoundType.STONE)
                    .noOcclusion())
            .simpleItem()
            .register();

    public static final BlockEntry<SwitchBlock> ISOLATOR_SWITCH = CreateStats.registrate()
            .block("isolator_switch", p -> new SwitchBlock(p, LampShapes.ISOLATOR, false, SwitchBlock.Click.ISOLATOR))
            .properties(p -> p.mapColor(MapColor.METAL)
                    .strength(0.8f)
                    .sound(SoundType.STONE)
                    .noOcclusion())
            .simpleItem()
            .register();

    /**
     * Both dimmers use RotaryDimmerBlock and differ by shape and Kind: DIAL here, PUCK below with
     * a black map colour.
     */
    public static final BlockEntry<RotaryDimmerBlock> ROTARY_DIMMER_DIAL = CreateStats.registrate()
            .block("rotary_dimmer_dial", p -> new RotaryDimmerBlock(p, LampShapes.DIMMER_DIAL, RotaryDimmerBlock.Kind.DIAL))
            .properties(p -> p.mapColor(MapColor.METAL)
                    .strength(0.8f)
                    .sound(SoundType.STONE)
                    .noOcclusion())
            .simpleItem()
            .register();

    public static final BlockEntry<RotaryDimmerBlock> ROTARY_DIMMER_PUCK = CreateStats.registrate()
            .block("rotary_dimmer_puck", p -> new RotaryDimmerBlock(p, LampShapes.DIMMER_PUCK, RotaryDimmerBlock.Kind.PUCK))
            .properties(p -> p.mapColor(MapColor.COLOR_BLACK)
                    .strength(0.8f)
                    .sound(SoundType.STONE)
                    .noOcclusion())
            .simpleItem()
            .register();

    public static final BlockEntry<TimeSwitchBlock> TIME_SWITCH = CreateStats.registrate()
            .block("time_switch", TimeSwitchBlock::new)
            .properties(p -> p.mapColor(MapColor.METAL)
                    .strength(0.8f)
                    .sound(SoundType.STONE)
                    .noOcclusion())
            .simpleItem()
            .register();

    /**
     * Hardness and resistance are both 1.2, slightly above the 0.8 switches. It uses its own
     * ContactorBlock class rather than SwitchBlock.
     */
    public static final BlockEntry<ContactorBlock> CONTACTOR = CreateStats.registrate()
            .block("contactor", ContactorBlock::new)
            .properties(p -> p.mapColor(MapColor.COLOR_BLACK)
                    .strength(1.2f)
                    .sound(SoundType.STONE)
                    .noOcclusion())
            .simpleItem()
            .register();

    /**
     * Registered as a SwitchBlock with the BUTTON shape and the STOP click.
     */
    public static final BlockEntry<SwitchBlock> PUSH_BUTTON = CreateStats.registrate()
            .block("push_button", p -> new SwitchBlock(p, LampShapes.BUTTON, false, SwitchBlock.Click.STOP))
            .properties(p -> p.mapColor(MapColor.METAL)
                    .strength(0.8f)
                    .sound(SoundType.STONE)
                    .noOcclusion())
            .simpleItem()
            .register();

    /**
     * The false flag separates this breaker from the creative one below, which builds the same
     * class with true. It can be mined normally, with hardness 1.5 and resistance 3.0.
     */
    public static final BlockEntry<MainBreakerBlock> MAIN_BREAKER = CreateStats.registrate()
            .block("main_breaker", p -> new MainBreakerBlock(p, false))
            .properties(p -> p.mapColor(MapColor.COLOR_GRAY)
                    .strength(1.5f, 3.0f)
                    .sound(SoundType.NETHERITE_BLOCK)
                    .noOcclusion())
            .simpleItem()
            .register();

    // Unbreakable, like other creative-only blocks.
    public static final BlockEntry<MainBreakerBlock> CREATIVE_MAIN_BREAKER = CreateStats.registrate()
            .block("creative_main_breaker", p -> new MainBreakerBlock(p, true))
            .properties(p -> p.mapColor(MapColor.COLOR_PURPLE)
                    .strength(-1.0f, 3600000.0f)
                    .sound(SoundType.NETHERITE_BLOCK)
                    .noOcclusion())
            .simpleItem()
            .register();

    /**
     * The tiered CableBlock chains (surface, tray, duct, trunk) use CableItem as their item.
     * Hardness rises with tier from 0.4 to 0.6, 0.8 and 1.2, and the trunk switches to netherite
     * sounds.
     */
    public static final BlockEntry<CableBlock> SURFACE_CABLE = CreateStats.registrate()
            .block("surface_cable", p -> new CableBlock(p, CableTier.SURFACE))
            .properties(p -> p.mapColor(MapColor.COLOR_ORANGE)
                    .strength(0.4f)
                    .sound(SoundType.COPPER)
                    .noOcclusion())
            .item(CableItem::new)
            .build()
            .register();

    public static final BlockEntry<CableBlock> CABLE_TRAY = CreateStats.registrate()
            .block("cable_tray", p -> new CableBlock(p, CableTier.TRAY))
            .properties(p -> p.mapColor(MapColor.METAL)
                    .strength(0.6f)
                    .sound(SoundType.COPPER)
                    .noOcclusion())
            .item(CableItem::new)
            .build()
            .register();

    /**
     * Indoor cable uses its own IndoorCableBlock class and a plain block item, unlike the four
     * tiered cables, which share CableBlock and CableItem.
     */
    public static final BlockEntry<IndoorCableBlock> INDOOR_CABLE = CreateStats.registrate()
            .block("indoor_cable", IndoorCableBlock::new)
            .properties(p -> p.mapColor(MapColor.COLOR_LIGHT_GRAY)
                    .strength(0.3f)
                    .sound(SoundType.COPPER)
                    .noOcclusion())
            .simpleItem()
            .register();

    public static final BlockEntry<CableBlock> BUS_DUCT = CreateStats.registrate()
            .block("bus_duct", p -> new CableBlock(p, CableTier.DUCT))
            .properties(p -> p.mapColor(MapColor.COLOR_GRAY)
                    .strength(0.8f)
                    .sound(SoundType.COPPER)
                    .noOcclusion())
            .item(CableItem::new)
            .build()
            .register();

    public static final BlockEntry<CableBlock> BUSBAR_TRUNK = CreateStats.registrate()
            .block("busbar_trunk", p -> new CableBlock(p, CableTier.TRUNK))
            .properties(p -> p.mapColor(MapColor.COLOR_GRAY)
                    .strength(1.2f)
                    .sound(SoundType.NETHERITE_BLOCK)
                    .noOcclusion())
            .item(CableItem::new)
            .build()
            .register();

    /**
     * The three inline scanners share NetscanInlineBlock and differ by ScannerTier. Each emits 7
     * while its LIT property is true and 0 otherwise. Strength rises from 2.0/3.0 for FIELD to
     * 2.5/3.5 for ADVANCED and 3.0/4.0 for INDUSTRIAL.
     */
    public static final BlockEntry<NetscanInlineBlock> TOPOLOGY_SCANNER = CreateStats.registrate()
            .block("topology_scanner", prop -> new NetscanInlineBlock(prop, ScannerTier.FIELD))
            .properties(p -> p.mapColor(MapColor.COLOR_GRAY)
                    .strength(2.0f, 3.0f)
                    .sound(SoundType.COPPER)
                    .noOcclusion()
                    .lightLevel(s -> s.getValue(NetscanInlineBlock.LIT) ? 7 : 0))
            .simpleItem()
            .register();

    public static final BlockEntry<NetscanInlineBlock> ADVANCED_TOPOLOGY_SCANNER = CreateStats.registrate()
            .block("advanced_topology_scanner", prop -> new NetscanInlineBlock(prop, ScannerTier.ADVANCED))
            .properties(p -> p.mapColor(MapColor.COLOR_LIGHT_GRAY)
                    .strength(2.5f, 3.5f)
                    .sound(SoundType.COPPER)
                    .noOcclusion()
                    .lightLevel(s -> s.getValue(NetscanInlineBlock.LIT) ? 7 : 0))
            .simpleItem()
            .register();

    public static final BlockEntry<NetscanInlineBlock> INDUSTRIAL_TOPOLOGY_SCANNER = CreateStats.registrate()
            .block("industrial_topology_scanner", prop -> new NetscanInlineBlock(prop, ScannerTier.INDUSTRIAL))
            .properties(p -> p.mapColor(MapColor.COLOR_BLACK)
                    .strength(3.0f, 4.0f)
                    .sound(SoundType.NETHERITE_BLOCK)
                    .noOcclusion()
                    .lightLevel(s -> s.getValue(NetscanInlineBlock.LIT) ? 7 : 0))
            .simpleItem()
            .register();

    /**
     * The probe chains mirror the inline scanners tier for tier, but their light reads
     * NetscanProbeBlock.LIT. Each probe class must declare its own LIT property for getValue to
     * succeed.
     */
    public static final BlockEntry<NetscanProbeBlock> TOPOLOGY_SCANNER_PROBE = CreateStats.registrate()
            .block("topology_scanner_probe", prop -> new NetscanProbeBlock(prop, ScannerTier.FIELD))
            .properties(p -> p.mapColor(MapColor.COLOR_GRAY)
                    .strength(2.0f, 3.0f)
                    .sound(SoundType.COPPER)
                    .noOcclusion()
                    .lightLevel(s -> s.getValue(NetscanProbeBlock.LIT) ? 7 : 0))
            .simpleItem()
            .register();

    public static final BlockEntry<NetscanProbeBlock> ADVANCED_TOPOLOGY_SCANNER_PROBE = CreateStats.registrate()
            .block("advanced_topology_scanner_probe", prop -> new NetscanProbeBlock(prop, ScannerTier.ADVANCED))
            .properties(p -> p.mapColor(MapColor.COLOR_LIGHT_GRAY)
                    .strength(2.5f, 3.5f)
                    .sound(SoundType.COPPER)
                    .noOcclusion()
                    .lightLevel(s -> s.getValue(NetscanProbeBlock.LIT) ? 7 : 0))
            .simpleItem()
            .register();

    public static final BlockEntry<NetscanProbeBlock> INDUSTRIAL_TOPOLOGY_SCANNER_PROBE = CreateStats.registrate()
            .block("industrial_topology_scanner_probe", prop -> new NetscanProbeBlock(prop, ScannerTier.INDUSTRIAL))
            .properties(p -> p.mapColor(MapColor.COLOR_BLACK)
                    .strength(3.0f, 4.0f)
                    .sound(SoundType.NETHERITE_BLOCK)
                    .noOcclusion()
                    .lightLevel(s -> s.getValue(NetscanProbeBlock.LIT) ? 7 : 0))
            .simpleItem()
            .register();

    /**
     * Three PowerConnectorBlock chains differing by ConnectorTier, with strength rising from
     * 1.5/2.0 through 2.0/3.0 to 2.5/4.0.
     */
    public static final BlockEntry<PowerConnectorBlock> POWER_CONNECTOR = CreateStats.registrate()
            .block("power_connector", prop -> new PowerConnectorBlock(prop, ConnectorTier.POWER))
            .properties(p -> p.mapColor(MapColor.COLOR_BROWN)
                    .strength(1.5f, 2.0f)
                    .sound(SoundType.COPPER)
                    .noOcclusion())
            .simpleItem()
            .register();

    public static final BlockEntry<PowerConnectorBlock> ADVANCED_POWER_CONNECTOR = CreateStats.registrate()
            .block("advanced_power_connector", prop -> new PowerConnectorBlock(prop, ConnectorTier.ADVANCED))
            .properties(p -> p.mapColor(MapColor.COLOR_LIGHT_GRAY)
                    .strength(2.0f, 3.0f)
                    .sound(SoundType.COPPER)
                    .noOcclusion())
            .simpleItem()
            .register();

    public static final BlockEntry<PowerConnectorBlock> INDUSTRIAL_POWER_CONNECTOR = CreateStats.registrate()
            .block("industrial_power_connector", prop -> new PowerConnectorBlock(prop, ConnectorTier.INDUSTRIAL))
            .properties(p -> p.mapColor(MapColor.GOLD)
                    .strength(2.5f, 4.0f)
                    .sound(SoundType.COPPER)
                    .noOcclusion())
            .simpleItem()
            .register();

    /**
     * Unlike most devices here it does not call noOcclusion, so it occludes and culls neighbouring
     * faces like a full block. Light comes from CapacitorBankBlock.getLightEmission, and the item
     * is a CapacitorBankItem.
     */
    public static final BlockEntry<CapacitorBankBlock> CAPACITOR_BANK = CreateStats.registrate()
            .block("capacitor_bank", CapacitorBankBlock::new)
            .properties(p -> p.mapColor(MapColor.COLOR_BLUE)
                    .strength(2.5f, 4.0f)
                    .sound(SoundType.NETHERITE_BLOCK)
                    .requiresCorrectToolForDrops()
                    .lightLevel(CapacitorBankBlock::getLightEmission))
            .item(CapacitorBankItem::new)
            .build()
            .register();

    /**
     * The distribution unit and the cabinet below always emit 4; the battery controller after them
     * always emits 5.
     */
    public static final BlockEntry<PowerDistributionUnitBlock> POWER_DISTRIBUTION_UNIT = CreateStats.registrate()
            .block("power_distribution_unit", PowerDistributionUnitBlock::new)
            .properties(p -> p.mapColor(MapColor.COLOR_GRAY)
                    .strength(2.5f, 4.0f)
                    .sound(SoundType.NETHERITE_BLOCK)
                    .requiresCorrectToolForDrops()
                    .noOcclusion()
                    .lightLevel(s -> 4))
            .simpleItem()
            .register();

    public static final BlockEntry<PduCabinetBlock> PDU_CABINET = CreateStats.registrate()
            .block("pdu_cabinet", PduCabinetBlock::new)
            .properties(p -> p.mapColor(MapColor.COLOR_GRAY)
                    .strength(2.5f, 4.0f)
                    .sound(SoundType.NETHERITE_BLOCK)
                    .requiresCorrectToolForDrops()
                    .noOcclusion()
                    .lightLevel(s -> 4))
            .simpleItem()
            .register();

    public static final BlockEntry<BatteryControllerBlock> FE_BATTERY_CONTROLLER = CreateStats.registrate()
            .block("fe_battery_controller", BatteryControllerBlock::new)
            .properties(p -> p.mapColor(MapColor.COLOR_GRAY)
                    .strength(2.5f, 4.0f)
                    .sound(SoundType.NETHERITE_BLOCK)
                    .requiresCorrectToolForDrops()
                    .noOcclusion()
                    .lightLevel(s -> 5))
            .simpleItem()
            .register();

    // Binds the contraption movement behaviour when the block registers.
    public static final BlockEntry<PortablePowerInterfaceBlock> PORTABLE_POWER_INTERFACE = CreateStats.registrate()
            .block("portable_power_interface", PortablePowerInterfaceBlock::new)
            .properties(p -> p.mapColor(MapColor.TERRACOTTA_LIGHT_GRAY)
                    .strength(1.5f, 3.0f)
                    .sound(SoundType.COPPER)
                    .requiresCorrectToolForDrops()
                    .noOcclusion())
            .onRegister(MovementBehaviour.movementBehaviour(new PortablePowerInterfaceMovement()))
            .simpleItem()
            .register();

    // The power track material and targeting types must exist before the track blocks are built.
    static {
        // Static blocks and field initialisers run in source order, so this call runs after the
        // portable power interface is registered and before POWER_TRACK. The track block factory
        // reads PowerTrack.MATERIAL, and the feeder and insulator items read PowerTrack.FEEDER and
        // PowerTrack.INSULATOR, so all three depend on this line coming first.
        PowerTrack.init();
    }

    /**
     * The block comes from PowerTrack.MATERIAL.createBlock and is cast to PowerTrackBlock, so the
     * cast throws ClassCastException if the material builds any other class. initialProperties
     * applies Create's stone defaults before properties adjusts them. The client extension, model
     * callback and TrackBlockItem are Create's own track pieces, so the block draws and places
     * like a Create track.
     */
    public static final BlockEntry<PowerTrackBlock> POWER_TRACK = CreateStats.registrate()
            .block("power_track", p -> (PowerTrackBlock) PowerTrack.MATERIAL.createBlock(p))
            .initialProperties(SharedProperties::stone)
            .properties(p -> p.mapColor(MapColor.METAL)
                    .strength(0.8f)
                    .sound(SoundType.METAL)
                    .noOcclusion()
                    .forceSolidOn())
            .addLayer(() -> net.minecraft.client.renderer.RenderType::cutoutMipped)
            .clientExtension(() -> () -> new TrackBlock.RenderProperties())
            .onRegister(CreateRegistrate.blockModel(() -> TrackModel::new))
            .item(TrackBlockItem::new)
            .build()
            .register();

    /**
     * The item factory comes from TrackTargetingBlockItem.ofType bound to PowerTrack.FEEDER, so
     * the item is placed against a track target of that type. It needs the correct tool to drop.
     */
    public static final BlockEntry<TrackFeederBlock> TRACK_FEEDER = CreateStats.registrate()
            .block("track_feeder", TrackFeederBlock::new)
            .properties(p -> p.mapColor(MapColor.COLOR_GRAY)
                    .strength(2.0f, 4.0f)
                    .sound(SoundType.NETHERITE_BLOCK)
                    .requiresCorrectToolForDrops()
                    .noOcclusion())
            .item(TrackTargetingBlockItem.ofType(PowerTrack.FEEDER))
            .build()
            .register();

    /**
     * Same item pattern as the feeder, but bound to PowerTrack.INSULATOR.
     */
    public static final BlockEntry<SectionInsulatorBlock> SECTION_INSULATOR = CreateStats.registrate()
            .block("section_insulator", SectionInsulatorBlock::new)
            .properties(p -> p.mapColor(MapColor.SNOW)
                    .strength(1.5f, 3.0f)
                    .sound(SoundType.METAL)
                    .requiresCorrectToolForDrops()
                    .noOcclusion())
            .item(TrackTargetingBlockItem.ofType(PowerTrack.INSULATOR))
            .build()
            .register();

    /**
     * As with the portable power interface, onRegister attaches one CurrentCollectorMovement
     * instance to the block through Create's MovementBehaviour registry. That single instance
     * serves every collector carried on a contraption.
     */
    public static final BlockEntry<CurrentCollectorBlock> CURRENT_COLLECTOR = CreateStats.registrate()
            .block("current_collector", CurrentCollectorBlock::new)
            .properties(p -> p.mapColor(MapColor.WOOD)
                    .strength(1.5f, 3.0f)
                    .sound(SoundType.WOOD)
                    .noOcclusion())
            .onRegister(MovementBehaviour.movementBehaviour(new CurrentCollectorMovement()))
            .simpleItem()
            .register();

    /**
     * The two pumps share FluidPumpBlock and the two motors below share FeMotorBlock. Within each
     * pair only the tier (MK_I or MK_II) and the map colour change.
     */
    public static final BlockEntry<FluidPumpBlock> FLUID_PUMP_MK1 = CreateStats.registrate()
            .block("fluid_pump_mk1", p -> new FluidPumpBlock(p, PumpTier.MK_I))
            .properties(p -> p.mapColor(MapColor.COLOR_GRAY)
                    .strength(2.5f, 4.0f)
                    .sound(SoundType.NETHERITE_BLOCK)
                    .requiresCorrectToolForDrops()
                    .noOcclusion())
            .simpleItem()
            .register();

    public static final BlockEntry<FluidPumpBlock> FLUID_PUMP_MK2 = CreateStats.registrate()
            .block("fluid_pump_mk2", p -> new FluidPumpBlock(p, PumpTier.MK_II))
            .properties(p -> p.mapColor(MapColor.METAL)
                    .strength(2.5f, 4.0f)
                    .sound(SoundType.NETHERITE_BLOCK)
                    .requiresCorrectToolForDrops()
                    .noOcclusion())
            .simpleItem()
            .register();

    public static final BlockEntry<FeMotorBlock> FE_MOTOR_MK1 = CreateStats.registrate()
            .block("fe_motor_mk1", p -> new FeMotorBlock(p, MotorTier.MK_I))
            .properties(p -> p.mapColor(MapColor.COLOR_GRAY)
                    .strength(2.5f, 4.0f)
                    .sound(SoundType.NETHERITE_BLOCK)
                    .requiresCorrectToolForDrops()
                    .noOcclusion())
            .simpleItem()
            .register();

    public static final BlockEntry<FeMotorBlock> FE_MOTOR_MK2 = CreateStats.registrate()
            .block("fe_motor_mk2", p -> new FeMotorBlock(p, MotorTier.MK_II))
            .properties(p -> p.mapColor(MapColor.GOLD)
                    .strength(2.5f, 4.0f)
                    .sound(SoundType.NETHERITE_BLOCK)
                    .requiresCorrectToolForDrops()
                    .noOcclusion())
            .simpleItem()
            .register();

    /**
     * Block.box takes pixel coordinates from 0 to 16, so this shape covers the full footprint and
     * is 2/16, or 0.125, of a block tall.
     */
    public static final BlockEntry<FloorGratingBlock> FLOOR_GRATING = CreateStats.registrate()
            .block("floor_grating", p -> new FloorGratingBlock(p, Block.box(0.0, 0.0, 0.0, 16.0, 2.0, 16.0)))
            .properties(p -> p.mapColor(MapColor.METAL)
                    .strength(1.5f, 2.0f)
                    .sound(SoundType.COPPER)
                    .noOcclusion())
            .simpleItem()
            .register();

    /**
     * The trim shape covers the full footprint and is 1.5 pixels tall, which is 1.5/16 = 0.09375
     * of a block.
     */
    public static final BlockEntry<HazardTrimBlock> HAZARD_TRIM = CreateStats.registrate()
            .block("hazard_trim", p -> new HazardTrimBlock(p, Block.box(0.0, 0.0, 0.0, 16.0, 1.5, 16.0)))
            .properties(p -> p.mapColor(MapColor.COLOR_YELLOW)
                    .strength(1.0f, 1.5f)
                    .sound(SoundType.COPPER)
                    .noOcclusion())
            .simpleItem()
            .register();

    /**
     * Guard railing takes only the properties and uses copper sounds, like the grating and trim
     * above.
     */
    public static final BlockEntry<GuardRailingBlock> GUARD_RAILING = CreateStats.registrate()
            .block("guard_railing", GuardRailingBlock::new)
            .properties(p -> p.mapColor(MapColor.METAL)
                    .strength(1.5f, 2.0f)
                    .sound(SoundType.COPPER)
                    .noOcclusion())
            .simpleItem()
            .register();

    public static final BlockEntry<WallPlateBlock> CONDUIT_JUNCTION_BOX = CreateStats.registrate()
            .block("conduit_junction_box", p -> new WallPlateBlock(p,
                    0, 0, 0, 16, 13.5, 6.4))
            .properties(p -> p.mapColor(MapColor.METAL)
                    .strength(1.5f, 2.0f)
                    .sound(SoundType.COPPER)
                    .noOcclusion())
            .simpleItem()
            .register();

    /**
     * Both junctions use DiagnosticJunctionBlock and differ only in Kind: CABLE here, WIRE below.
     */
    public static final BlockEntry<DiagnosticJunctionBlock> CABLE_DIAGNOSTIC_JUNCTION = CreateStats.registrate()
            .block("cable_diagnostic_junction", p -> new DiagnosticJunctionBlock(p, DiagnosticJunctionBlock.Kind.CABLE))
            .properties(p -> p.mapColor(MapColor.METAL)
                    .strength(1.5f, 2.0f)
                    .sound(SoundType.COPPER)
                    .noOcclusion())
            .simpleItem()
            .register();

    public static final BlockEntry<DiagnosticJunctionBlock> WIRE_TERMINAL_JUNCTION = CreateStats.registrate()
            .block("wire_terminal_junction", p -> new DiagnosticJunctionBlock(p, DiagnosticJunctionBlock.Kind.WIRE))
            .properties(p -> p.mapColor(MapColor.METAL)
                    .strength(1.5f, 2.0f)
                    .sound(SoundType.COPPER)
                    .noOcclusion())
            .simpleItem()
            .register();

    /**
     * Hardness and resistance are both 0.5, with decorated pot sounds. The duplex outlet below
     * uses the same class with different numeric arguments.
     */
    public static final BlockEntry<WallOutletBlock> POWER_OUTLET = CreateStats.registrate()
            .block("power_outlet", p -> new WallOutletBlock(p, 2, 2, 0, 14, 14, 2))
            .properties(p -> p.mapColor(MapColor.TERRACOTTA_WHITE)
                    .strength(0.5f)
                    .sound(SoundType.DECORATED_POT)
                    .noOcclusion())
            .simpleItem()
            .register();

    public static final BlockEntry<WallOutletBlock> DUPLEX_POWER_OUTLET = CreateStats.registrate()
            .block("duplex_power_outlet", p -> new WallOutletBlock(p, 0, 2, 0, 16, 14, 2))
            .properties(p -> p.mapColor(MapColor.TERRACOTTA_WHITE)
                    .strength(0.5f)
                    .sound(SoundType.DECORATED_POT)
                    .noOcclusion())
            .simpleItem()
            .register();

    public static final BlockEntry<BlankMonitorBezelBlock> BLANK_MONITOR_BEZEL = CreateStats.registrate()
            .block("blank_monitor_bezel", p -> new BlankMonitorBezelBlock(p, 2, 2, 0, 14, 14.4, 2))
            .properties(p -> p.mapColor(MapColor.COLOR_LIGHT_GRAY)
                    .strength(1.5f, 2.0f)
                    .sound(SoundType.COPPER)
                    .noOcclusion())
            .simpleItem()
            .register();

    public static final BlockEntry<EInkPanelBlock> EINK_PANEL = CreateStats.registrate()
            .block("eink_panel", EInkPanelBlock::new)
            .properties(p -> p.mapColor(MapColor.TERRACOTTA_WHITE)
                    .strength(1.5f, 2.0f)
                    .sound(SoundType.COPPER)
                    .noOcclusion())
            .simpleItem()
            .register();

    /**
     * The smart home, weather and home security panels use snow colour and glass sounds. The
     * security panel is much more blast resistant, 6.0 against 2.0.
     */
    public static final BlockEntry<SmartHomePanelBlock> SMART_HOME_PANEL = CreateStats.registrate()
            .block("smart_home_panel", SmartHomePanelBlock::new)
            .properties(p -> p.mapColor(MapColor.SNOW)
                    .strength(1.0f, 2.0f)
                    .sound(SoundType.GLASS)
                    .noOcclusion())
            .simpleItem()
            .register();

    public static final BlockEntry<WeatherPanelBlock> WEATHER_PANEL = CreateStats.registrate()
            .block("weather_panel", WeatherPanelBlock::new)
            .properties(p -> p.mapColor(MapColor.SNOW)
                    .strength(1.0f, 2.0f)
                    .sound(SoundType.GLASS)
                    .noOcclusion())
            .simpleItem()
            .register();

    public static final BlockEntry<HomeSecurityPanelBlock> HOME_SECURITY_PANEL = CreateStats.registrate()
            .block("home_security_panel", HomeSecurityPanelBlock::new)
            .properties(p -> p.mapColor(MapColor.SNOW)
                    .strength(1.6f, 6.0f)
                    .sound(SoundType.GLASS)
                    .noOcclusion())
            .simpleItem()
            .register();

    /**
     * Uses metal sounds with resistance 6.0 and the plain cutout layer.
     */
    public static final BlockEntry<SecurityRelayBlock> SECURITY_RELAY = CreateStats.registrate()
            .block("security_relay", SecurityRelayBlock::new)
            .properties(p -> p.mapColor(MapColor.METAL)
                    .strength(2.0f, 6.0f)
                    .sound(SoundType.METAL)
                    .noOcclusion())
            .addLayer(() -> net.minecraft.client.renderer.RenderType::cutout)
            .simpleItem()
            .register();

    public static final BlockEntry<CoffeeMachineBlock> COFFEE_MACHINE = CreateStats.registrate()
            .block("coffee_machine", CoffeeMachineBlock::new)
            .properties(p -> p.mapColor(MapColor.COLOR_GREEN)
                    .strength(2.0f, 3.0f)
                    .sound(SoundType.COPPER)
                    .noOcclusion())
            .addLayer(() -> net.minecraft.client.renderer.RenderType::cutoutMipped)
            .simpleItem()
            .register();

    public static final BlockEntry<WaterCoolerBlock> WATER_COOLER = CreateStats.registrate()
            .block("water_cooler", WaterCoolerBlock::new)
            .properties(p -> p.mapColor(MapColor.COLOR_BLUE)
                    .strength(2.0f, 3.0f)
                    .sound(SoundType.COPPER)
                    .noOcclusion())
            .simpleItem()
            .register();

    /**
     * Uses CineCameraItem in place of a plain block item, and metal sounds with hardness 2.0 and
     * resistance 4.0.
     */
    public static final BlockEntry<CineCameraBlock> CINE_CAMERA = CreateStats.registrate()
            .block("cine_camera", CineCameraBlock::new)
            .properties(p -> p.mapColor(MapColor.COLOR_GRAY)
                    .strength(2.0f, 4.0f)
                    .sound(SoundType.METAL)
                    .noOcclusion())
            .item(CineCameraItem::new)
            .build()
            .register();

    public static final BlockEntry<AirFryerBlock> AIR_FRYER = CreateStats.registrate()
            .block("air_fryer", AirFryerBlock::new)
            .properties(p -> p.mapColor(MapColor.COLOR_BLACK)
                    .strength(2.0f, 3.0f)
                    .sound(SoundType.COPPER)
                    .noOcclusion())
            .simpleItem()
            .register();

    public static final BlockEntry<BulkWasherBlock> BULK_WASHER = CreateStats.registrate()
            .block("bulk_washer", BulkWasherBlock::new)
            .properties(p -> p.mapColor(MapColor.COLOR_GRAY)
                    .strength(2.0f, 3.0f)
                    .sound(SoundType.COPPER)
                    .noOcclusion())
            .simpleItem()
            .register();

    /**
     * Emits 8 while LIT and 0 otherwise, and uses the plain cutout layer.
     */
    public static final BlockEntry<OvenBlock> OVEN = CreateStats.registrate()
            .block("oven", OvenBlock::new)
            .properties(p -> p.mapColor(MapColor.COLOR_GRAY)
                    .strength(2.2f, 4.0f)
                    .sound(SoundType.COPPER)
                    .noOcclusion()
                    .lightLevel(s -> s.getValue(OvenBlock.LIT) ? 8 : 0))
            .addLayer(() -> net.minecraft.client.renderer.RenderType::cutout)
            .simpleItem()
            .register();

    // One cake block per flavour.
    static {
        // values() covers every CakeFlavor, so cake() finds an entry for any non-null flavor. Each
        // flavor's cakeName() becomes a registry id, so the names must be distinct from each other
        // and from every other id in this class. The enhanced-for variable is fresh each pass,
        // which lets the constructor lambda capture it.
        for (CakeFlavor flavor : CakeFlavor.values()) {
            // register() runs during class initialisation and returns the handle that is stored
            // under this flavor. All cakes share wool properties with strength 0.5 and a plain
            // block item.
            CAKES.put(flavor, CreateStats.registrate()
                    .block(flavor.cakeName(), p -> new FlavouredCakeBlock(flavor, p))
                    .properties(p -> p.mapColor(MapColor.WOOL)
                            .strength(0.5f)
                            .sound(SoundType.WOOL)
                            .noOcclusion())
                    .simpleItem()
                    .register());
        }
    }

    /**
     * Emits 5 while LIT and 0 otherwise, with cutout rendering.
     */
    public static final BlockEntry<ToasterBlock> TOASTER = CreateStats.registrate()
            .block("toaster", ToasterBlock::new)
            .properties(p -> p.mapColor(MapColor.COLOR_LIGHT_GRAY)
                    .strength(1.6f, 3.0f)
                    .sound(SoundType.COPPER)
                    .noOcclusion()
                    .lightLevel(s -> s.getValue(ToasterBlock.LIT) ? 5 : 0))
            .addLayer(() -> net.minecraft.client.renderer.RenderType::cutout)
            .simpleItem()
            .register();

    /**
     * The vacuum collector, cleaner and sniffer and the mob repeller all use the plain cutout
     * layer and no light function.
     */
    public static final BlockEntry<VacuumCollectorBlock> VACUUM_COLLECTOR = CreateStats.registrate()
            .block("vacuum_collector", VacuumCollectorBlock::new)
            .properties(p -> p.mapColor(MapColor.METAL)
                    .strength(2.0f, 4.0f)
                    .sound(SoundType.COPPER)
                    .noOcclusion())
            .addLayer(() -> net.minecraft.client.renderer.RenderType::cutout)
            .simpleItem()
            .register();

    public static final BlockEntry<VacuumCleanerBlock> VACUUM_CLEANER = CreateStats.registrate()
            .block("vacuum_cleaner", VacuumCleanerBlock::new)
            .properties(p -> p.mapColor(MapColor.METAL)
                    .strength(2.0f, 4.0f)
                    .sound(SoundType.METAL)
                    .noOcclusion())
            .addLayer(() -> net.minecraft.client.renderer.RenderType::cutout)
            .simpleItem()
            .register();

    public static final BlockEntry<VacuumSnifferBlock> VACUUM_SNIFFER = CreateStats.registrate()
            .block("vacuum_sniffer", VacuumSnifferBlock::new)
            .properties(p -> p.mapColor(MapColor.COLOR_YELLOW)
                    .strength(1.6f, 3.0f)
                    .sound(SoundType.METAL)
                    .noOcclusion())
            .addLayer(() -> net.minecraft.client.renderer.RenderType::cutout)
            .simpleItem()
            .register();

    public static final BlockEntry<MobRepellerBlock> MOB_REPELLER = CreateStats.registrate()
            .block("mob_repeller", MobRepellerBlock::new)
            .properties(p -> p.mapColor(MapColor.METAL)
                    .strength(2.5f, 6.0f)
                    .sound(SoundType.METAL)
                    .noOcclusion())
            .addLayer(() -> net.minecraft.client.renderer.RenderType::cutout)
            .simpleItem()
            .register();

    /**
     * pushReaction(BLOCK) stops pistons from moving it, and the part block below has the same
     * setting.
     */
    public static final BlockEntry<StormCoilBlock> STORM_COIL = CreateStats.registrate()
            .block("storm_coil", StormCoilBlock::new)
            .properties(p -> p.mapColor(MapColor.METAL)
                    .strength(3.0f, 6.0f)
                    .sound(SoundType.METAL)
                    .noOcclusion()
                    .pushReaction(PushReaction.BLOCK))
            .addLayer(() -> net.minecraft.client.renderer.RenderType::cutout)
            .simpleItem()
            .register();

    /**
     * Registered with no item and noLootTable, so it cannot be placed from an inventory through
     * this registration and breaking it drops nothing.
     */
    public static final BlockEntry<StormCoilPartBlock> STORM_COIL_PART = CreateStats.registrate()
            .block("storm_coil_part", StormCoilPartBlock::new)
            .properties(p -> p.mapColor(MapColor.METAL)
                    .strength(3.0f, 6.0f)
                    .sound(SoundType.METAL)
                    .noOcclusion()
                    .noLootTable()
                    .pushReaction(PushReaction.BLOCK))
            .register();

    /**
     * Uses SparkCrownItem as its item and SparkCrownBlock.lightLevel for emission. Like the storm
     * coil it cannot be moved by pistons.
     */
    public static final BlockEntry<SparkCrownBlock> SPARK_CROWN = CreateStats.registrate()
            .block("spark_crown", SparkCrownBlock::new)
            .properties(p -> p.mapColor(MapColor.METAL)
                    .strength(3.0f, 6.0f)
                    .sound(SoundType.METAL)
                    .noOcclusion()
                    .lightLevel(SparkCrownBlock::lightLevel)
                    .pushReaction(PushReaction.BLOCK))
            .item(SparkCrownItem::new)
            .build()
            .register();

    /**
     * Has no item and no loot table, and cannot be moved by pistons, the same as the storm coil
     * part.
     */
    public static final BlockEntry<SparkCrownStructureBlock> SPARK_CROWN_STRUCTURE = CreateStats.registrate()
            .block("spark_crown_structure", SparkCrownStructureBlock::new)
            .properties(p -> p.mapColor(MapColor.METAL)
                    .strength(3.0f, 6.0f)
                    .sound(SoundType.METAL)
                    .noOcclusion()
                    .noLootTable()
                    .pushReaction(PushReaction.BLOCK))
            .register();

    public static final BlockEntry<SeismicScannerBlock> SEISMIC_SCANNER = CreateStats.registrate()
            .block("seismic_scanner", SeismicScannerBlock::new)
            .properties(p -> p.mapColor(MapColor.COLOR_YELLOW)
                    .strength(3.0f, 6.0f)
                    .sound(SoundType.METAL)
                    .noOcclusion()
                    .pushReaction(PushReaction.BLOCK))
            .addLayer(() -> net.minecraft.client.renderer.RenderType::cutout)
            .simpleItem()
            .register();

    /**
     * Emits 3 while LIT and 0 otherwise, the dimmest of the LIT-driven appliances here.
     */
    public static final BlockEntry<BreadSlicerBlock> BREAD_SLICER = CreateStats.registrate()
            .block("bread_slicer", BreadSlicerBlock::new)
            .properties(p -> p.mapColor(MapColor.COLOR_LIGHT_GRAY)
                    .strength(1.6f, 3.0f)
                    .sound(SoundType.COPPER)
                    .noOcclusion()
                    .lightLevel(s -> s.getValue(BreadSlicerBlock.LIT) ? 3 : 0))
            .addLayer(() -> net.minecraft.client.renderer.RenderType::cutout)
            .simpleItem()
            .register();

    /**
     * noCollission lets entities walk through it, and randomTicks is needed for the block to
     * receive random ticks at all. instabreak makes it break at once, and PushReaction.DESTROY
     * means a piston breaks it rather than moving it. It has no item in this chain.
     */
    public static final BlockEntry<HarvestBushBlock> BLUEBERRY_BUSH = CreateStats.registrate()
            .block("blueberry_bush", HarvestBushBlock::new)
            .properties(p -> p.mapColor(MapColor.PLANT)
                    .noCollission()
                    .randomTicks()
                    .instabreak()
                    .sound(SoundType.SWEET_BERRY_BUSH)
                    .pushReaction(PushReaction.DESTROY))
            .addLayer(() -> net.minecraft.client.renderer.RenderType::cutout)
            .register();

    /**
     * Same plant properties as the blueberry bush, with a brown map colour and the same
     * HarvestBushBlock class.
     */
    public static final BlockEntry<HarvestBushBlock> CINNAMON_SHRUB = CreateStats.registrate()
            .block("cinnamon_shrub", HarvestBushBlock::new)
            .properties(p -> p.mapColor(MapColor.COLOR_BROWN)
                    .noCollission()
                    .randomTicks()
                    .instabreak()
                    .sound(SoundType.SWEET_BERRY_BUSH)
                    .pushReaction(PushReaction.DESTROY))
            .addLayer(() -> net.minecraft.client.renderer.RenderType::cutout)
            .register();

    /**
     * Unlike the bush and the crop it keeps collision and is not instant-break: hardness 0.2,
     * resistance 3.0, wood sounds. It still random-ticks and breaks when pushed.
     */
    public static final BlockEntry<VanillaBeanBlock> VANILLA_BEAN_VINE = CreateStats.registrate()
            .block("vanilla_bean_vine", VanillaBeanBlock::new)
            .properties(p -> p.mapColor(MapColor.PLANT)
                    .randomTicks()
                    .strength(0.2f, 3.0f)
                    .sound(SoundType.WOOD)
                    .pushReaction(PushReaction.DESTROY))
            .addLayer(() -> net.minecraft.client.renderer.RenderType::cutout)
            .register();

    /**
     * A SimpleCropBlock with crop sounds, no collision, random ticks, instant break and no item in
     * this chain.
     */
    public static final BlockEntry<SimpleCropBlock> STRAWBERRY_CROP = CreateStats.registrate()
            .block("strawberry_crop", SimpleCropBlock::new)
            .properties(p -> p.mapColor(MapColor.PLANT)
                    .noCollission()
                    .randomTicks()
                    .instabreak()
                    .sound(SoundType.CROP)
                    .pushReaction(PushReaction.DESTROY))
            .addLayer(() -> net.minecraft.client.renderer.RenderType::cutout)
            .register();

    /**
     * Passes the block entity type through a lambda, the same lazy hand-off as the dispatch board.
     * The speaker and megaphone share PaSpeakerBlock and differ in shape, SpeakerKind and which
     * ModBlockEntities entry the lambda returns.
     */
    public static final BlockEntry<PaSpeakerBlock> PA_SPEAKER = CreateStats.registrate()
            .block("pa_speaker", prop -> new PaSpeakerBlock(prop, LampShapes.PA_SPEAKER,
                    SpeakerKind.SPEAKER, () -> ModBlockEntities.PA_SPEAKER.get()))
            .properties(p -> p.mapColor(MapColor.COLOR_BLACK)
                    .strength(1.5f, 2.0f)
                    .sound(SoundType.COPPER)
                    .noOcclusion())
            .simpleItem()
            .register();

    /**
     * Uses the megaphone shape and SpeakerKind, and its lambda returns
     * ModBlockEntities.PA_MEGAPHONE.
     */
    public static final BlockEntry<PaSpeakerBlock> PA_MEGAPHONE = CreateStats.registrate()
            .block("pa_megaphone", prop -> new PaSpeakerBlock(prop, LampShapes.PA_MEGAPHONE,
                    SpeakerKind.MEGAPHONE, () -> ModBlockEntities.PA_MEGAPHONE.get()))
            .properties(p -> p.mapColor(MapColor.METAL)
                    .strength(1.5f, 2.0f)
                    .sound(SoundType.COPPER)
                    .noOcclusion())
            .simpleItem()
            .register();

    /**
     * The registry id is "pa_brain" although the field is ANNOUNCEMENT_COMPUTER. Saved worlds
     * refer to the id, so the field can be renamed but the string cannot.
     */
    public static final BlockEntry<AnnouncementComputerBlock> ANNOUNCEMENT_COMPUTER = CreateStats.registrate()
            .block("pa_brain", AnnouncementComputerBlock::new)
            .properties(p -> p.mapColor(MapColor.COLOR_BLACK)
                    .strength(2.0f, 3.0f)
                    .sound(SoundType.COPPER)
                    .noOcclusion())
            .simpleItem()
            .register();

    /**
     * The three mugs share MugBlock and differ by id, colour, sound and strength. Each uses
     * CoffeeMugItem limited to 16 per stack. mugVariant and mugIndex convert between these three
     * items and the indices 0, 1 and 2.
     */
    public static final BlockEntry<MugBlock> CERAMIC_MUG = CreateStats.registrate()
            .block("ceramic_mug", MugBlock::new)
            .properties(p -> p.mapColor(MapColor.TERRACOTTA_WHITE)
                    .strength(0.2f)
                    .sound(SoundType.DECORATED_POT)
                    .noOcclusion())
            .addLayer(() -> net.minecraft.client.renderer.RenderType::cutoutMipped)
            .item(CoffeeMugItem::new)
            .properties(p -> p.stacksTo(16))
            .build()
            .register();

    public static final BlockEntry<MugBlock> ENAMEL_MUG = CreateStats.registrate()
            .block("enamel_mug", MugBlock::new)
            .properties(p -> p.mapColor(MapColor.COLOR_GREEN)
                    .strength(0.3f)
                    .sound(SoundType.LANTERN)
                    .noOcclusion())
            .addLayer(() -> net.minecraft.client.renderer.RenderType::cutoutMipped)
            .item(CoffeeMugItem::new)
            .properties(p -> p.stacksTo(16))
            .build()
            .register();

    public static final BlockEntry<MugBlock> STEEL_MUG = CreateStats.registrate()
            .block("steel_mug", MugBlock::new)
            .properties(p -> p.mapColor(MapColor.COLOR_LIGHT_GRAY)
                    .strength(0.3f)
                    .sound(SoundType.LANTERN)
                    .noOcclusion())
            .addLayer(() -> net.minecraft.client.renderer.RenderType::cutoutMipped)
            .item(CoffeeMugItem::new)
            .properties(p -> p.stacksTo(16))
            .build()
            .register();

    // One powered door per material and one blast shutter per tier; each supplies its own properties.
    static {
        // The material supplies the entire property set through material::apply, so strength,
        // sound and colour for each door live in DoorMaterial. Each material's blockId() becomes a
        // registry id and must be unique.
        for (DoorMaterial material : DoorMaterial.all()) {
            POWERED_DOORS.put(material, CreateStats.registrate()
                    .block(material.blockId(), p -> new PoweredDoorBlock(material, p))
                    .properties(material::apply)
                    .simpleItem()
                    .register());
        }
        // Built the same way as the doors: ShutterTier::apply supplies all properties, and
        // blockId() gives each tier its registry id.
        for (ShutterTier tier : ShutterTier.all()) {
            BLAST_SHUTTERS.put(tier, CreateStats.registrate()
                    .block(tier.blockId(), p -> new BlastShutterBlock(tier, p))
                    .properties(tier::apply)
                    .simpleItem()
                    .register());
        }
    }

    /**
     * Resistance 1200 makes it far more blast-proof than any other ordinary block here, while
     * hardness stays at 3.0. The item is a SecurityLockerItem. It has no loot table:
     * SecurityLockerBlock drops it sealed when a player breaks it in survival.
     */
    public static final BlockEntry<SecurityLockerBlock> SECURITY_LOCKER = CreateStats.registrate()
            .block("security_locker", SecurityLockerBlock::new)
            .properties(p -> p.mapColor(MapColor.COLOR_GRAY)
                    .strength(3.0f, 1200.0f)
                    .sound(SoundType.NETHERITE_BLOCK)
                    .requiresCorrectToolForDrops()
                    .noOcclusion()
                    .noLootTable())
            .item(SecurityLockerItem::new)
            .build()
            .register();

    // One security sensor per sensor kind.
    static {
        // Every sensor kind gets the same snow, copper, 1.2/4.0 property set; only the id and the
        // SensorKind passed to the constructor vary.
        for (SensorKind kind : SensorKind.all()) {
            SECURITY_SENSORS.put(kind, CreateStats.registrate()
                    .block(kind.blockId(), p -> new SecuritySensorBlock(p, kind))
                    .properties(p -> p.mapColor(MapColor.SNOW)
                            .strength(1.2f, 4.0f)
                            .sound(SoundType.COPPER)
                            .noOcclusion())
                    .simpleItem()
                    .register());
        }
    }

    /**
     * The header carries an item; the body registered below does not.
     */
    public static final BlockEntry<GarageDoorHeaderBlock> GARAGE_DOOR_HEADER = CreateStats.registrate()
            .block("garage_door_header", GarageDoorHeaderBlock::new)
            .properties(p -> p.mapColor(MapColor.TERRACOTTA_WHITE)
                    .strength(2.0f, 4.0f)
                    .sound(SoundType.METAL)
                    .noOcclusion())
            .simpleItem()
            .register();

    /**
     * Has no item builder, so the body cannot be placed from an inventory through this
     * registration.
     */
    public static final BlockEntry<GarageDoorBodyBlock> GARAGE_DOOR_BODY = CreateStats.registrate()
            .block("garage_door_body", GarageDoorBodyBlock::new)
            .properties(p -> p.mapColor(MapColor.TERRACOTTA_WHITE)
                    .strength(2.0f, 4.0f)
                    .sound(SoundType.METAL)
                    .noOcclusion())
            .register();

    /**
     * The body only writes a debug line. Calling any static method first initialises the class,
     * which runs every field initialiser and static block above in order, so this call is what
     * actually registers all the blocks.
     */
    public static void register() {
        CreateStats.LOGGER.debug("Registering blocks for {}", "create_stats");
    }

    /**
     * Returns a new one-element array holding only the header block; the garage door body is not
     * included. It calls get(), so it gives a usable result only once the header has been
     * registered.
     */
    public static Block[] garageDoorFeBlocks() {
        return new Block[]{GARAGE_DOOR_HEADER.get()};
    }

    /**
     * Returns null for a tier that ShutterTier.all() did not supply when the map was filled.
     */
    public static BlockEntry<BlastShutterBlock> blastShutter(ShutterTier tier) {
        return BLAST_SHUTTERS.get(tier);
    }

    public static Block[] blastShutterBlocks() {
        // The array is sized to the map and filled in EnumMap order, which is the declaration
        // order of the ShutterTier constants. For example, three registered tiers give an array of
        // length 3 filled from index 0 to 2.
        Block[] blocks = new Block[BLAST_SHUTTERS.size()];
        int i = 0;
        for (BlockEntry<BlastShutterBlock> entry : BLAST_SHUTTERS.values()) {
            blocks[i++] = entry.get();
        }
        return blocks;
    }

    /**
     * Returns one deferred supplier per tier, in the order ShutterTier.all() gives. No block is
     * fetched until a supplier is invoked, so the array can be built before the blocks are
     * available.
     */
    @SuppressWarnings("unchecked")
    public static NonNullSupplier<? extends Block>[] blastShutterSuppliers() {
        ShutterTier[] tiers = ShutterTier.all();
        // Java forbids creating a generic array directly, so a raw NonNullSupplier array is
        // created and assigned unchecked, which the annotation above silences.
        NonNullSupplier<? extends Block>[] suppliers = new NonNullSupplier[tiers.length];
        for (int i = 0; i < tiers.length; i++) {
            // The loop index i changes on each pass and cannot be captured by a lambda, so the
            // tier is copied into a local variable that is effectively final.
            ShutterTier tier = tiers[i];
            suppliers[i] = () -> blastShutter(tier).get();
        }
        return suppliers;
    }

    /**
     * Returns null for a kind that SensorKind.all() did not supply when the map was filled.
     */
    public static BlockEntry<SecuritySensorBlock> securitySensor(SensorKind kind) {
        return SECURITY_SENSORS.get(kind);
    }

    public static Block[] securitySensorBlocks() {
        // Fills the array in EnumMap order, the declaration order of the SensorKind constants,
        // with its length equal to the number of registered kinds.
        Block[] blocks = new Block[SECURITY_SENSORS.size()];
        int i = 0;
        for (BlockEntry<SecuritySensorBlock> entry : SECURITY_SENSORS.values()) {
            blocks[i++] = entry.get();
        }
        return blocks;
    }

    /**
     * Builds deferred suppliers in SensorKind.all() order. Each supplier looks its entry up only
     * when invoked, using the same unchecked raw-array creation as the shutter version.
     */
    @SuppressWarnings("unchecked")
    public static NonNullSupplier<? extends Block>[] securitySensorSuppliers() {
        SensorKind[] kinds = SensorKind.all();
        NonNullSupplier<? extends Block>[] suppliers = new NonNullSupplier[kinds.length];
        for (int i = 0; i < kinds.length; i++) {
            // Copies the array element into a local so the lambda captures an effectively final
            // value rather than the changing index.
            SensorKind kind = kinds[i];
            suppliers[i] = () -> securitySensor(kind).get();
        }
        return suppliers;
    }

    /**
     * Never null for a non-null flavor, because the cake loop registered every CakeFlavor.values()
     * constant. EnumMap.get(null) returns null.
     */
    public static BlockEntry<FlavouredCakeBlock> cake(CakeFlavor flavor) {
        return CAKES.get(flavor);
    }

    /**
     * Returns null for a material that DoorMaterial.all() did not supply when the map was filled.
     */
    public static BlockEntry<PoweredDoorBlock> poweredDoor(DoorMaterial material) {
        return POWERED_DOORS.get(material);
    }

    public static Block[] poweredDoorBlocks() {
        // Array length equals the number of registered doors, filled in DoorMaterial declaration
        // order.
        Block[] blocks = new Block[POWERED_DOORS.size()];
        int i = 0;
        for (BlockEntry<PoweredDoorBlock> entry : POWERED_DOORS.values()) {
            blocks[i++] = entry.get();
        }
        return blocks;
    }

    /**
     * Builds deferred suppliers in DoorMaterial.all() order. Each one looks up the door entry only
     * when invoked.
     */
    @SuppressWarnings("unchecked")
    public static NonNullSupplier<? extends Block>[] poweredDoorSuppliers() {
        DoorMaterial[] materials = DoorMaterial.all();
        NonNullSupplier<? extends Block>[] suppliers = new NonNullSupplier[materials.length];
        for (int i = 0; i < materials.length; i++) {
            // Copies the array element into a local so the lambda captures a stable, effectively
            // final value rather than the changing loop index.
            DoorMaterial material = materials[i];
            suppliers[i] = () -> poweredDoor(material).get();
        }
        return suppliers;
    }

    // 0 = ceramic, 1 = enamel, 2 = steel; unknown indices fall back to ceramic.
    public static Item mugVariant(int i) {
        // The default branch also covers negative input, so mugVariant(-1) returns the ceramic
        // item. That makes mugVariant(mugIndex(x)) give ceramic for any item that is not a mug.
        switch (i) {
            case 1:
                return ENAMEL_MUG.asItem();
            case 2:
                return STEEL_MUG.asItem();
            default:
                return CERAMIC_MUG.asItem();
        }
    }

    /**
     * Compares by reference, which works because each registered item is a single instance. The
     * result is 0, 1 or 2, the inverse of mugVariant for those indices, and -1 for any other item,
     * including null.
     */
    public static int mugIndex(Item item) {
        if (item == CERAMIC_MUG.asItem()) {
            return 0;
        }
        if (item == ENAMEL_MUG.asItem()) {
            return 1;
        }
        if (item == STEEL_MUG.asItem()) {
            return 2;
        }
        return -1;
    }
}
