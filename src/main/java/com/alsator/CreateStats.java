/*
 * Bootstraps the mod. The constructor hands every registry, the config and each capability
 * listener to the mod event bus. Common setup then queues the work that binds the registered
 * display targets and sources to blocks and adds the schedule conditions, goggles hook and boiler
 * heat. The same instance also sits on the game bus, where it resets shared state when the server
 * stops, forgets learned handlers when tags reload and drops a player's unfinished placements on
 * logout. Chunk loads and level ticks share pendingAeroStatsLinkMigrations: a chunk load queues
 * display links still on the auto Stats Link source, and each server tick retries moving that
 * dimension's links to the aero source.
 */
package com.alsator;

import com.alsator.blockentity.AirFryerBE;
import com.alsator.blockentity.ArcFurnaceBE;
import com.alsator.blockentity.BiofuelBurnerBE;
import com.alsator.blockentity.BreadSlicerBE;
import com.alsator.blockentity.BulkWasherBE;
import com.alsator.blockentity.CoffeeMachineBE;
import com.alsator.blockentity.InductionHeaterBE;
import com.alsator.blockentity.InductionRangeBE;
import com.alsator.blockentity.InductionSmelterBE;
import com.alsator.blockentity.OvenBE;
import com.alsator.blockentity.OverflowGateBE;
import com.alsator.blockentity.ToasterBE;
import com.alsator.blockentity.VacuumCleanerBE;
import com.alsator.blockentity.VacuumCollectorBE;
import com.alsator.blockentity.VacuumSnifferBE;
import com.alsator.book.BookAliases;
import com.alsator.client.ModPartialModels;
import com.alsator.compat.CreateAdditionCompat;
import com.alsator.compat.CreateAdditionCompatHelper;
import com.alsator.compat.DieselCompat;
import com.alsator.compat.DieselCompatHelper;
import com.alsator.compat.NewAgeCompat;
import com.alsator.compat.NewAgeCompatHelper;
import com.alsator.compat.RefinedStorageCompat;
import com.alsator.compat.RefinedStorageCompatHelper;
import com.alsator.compat.SimulatedCompat;
import com.alsator.compat.SimulatedCompatHelper;
import com.alsator.compat.linktablet.LinkTabletCompat;
import com.alsator.display.AerialDisplaySource;
import com.alsator.display.AeroStatsLinkDisplaySource;
import com.alsator.display.AnnunciatorDisplaySource;
import com.alsator.display.AutoStatsLinkDisplaySource;
import com.alsator.display.AutoTransmissionClutchDisplaySource;
import com.alsator.display.BattleScreenDisplaySource;
import com.alsator.display.CineCameraDisplaySource;
import com.alsator.display.ControlClutchDisplaySource;
import com.alsator.display.DamageObserverDisplaySource;
import com.alsator.display.DispatchBoardDisplaySource;
import com.alsator.display.EInkPanelDisplayTarget;
import com.alsator.display.FlowMeterDisplaySource;
import com.alsator.display.FreightManifestClipboardDisplaySource;
import com.alsator.display.GroundDisplaySource;
import com.alsator.display.InductionHeaterDisplaySource;
import com.alsator.display.KineticFlywheelDisplaySource;
import com.alsator.display.LoadBalancerDisplaySource;
import com.alsator.display.MiniDisplayDisplaySource;
import com.alsator.display.PathwayStationDisplaySource;
import com.alsator.display.PowerDisplaySource;
import com.alsator.display.PowerLimiterDisplaySource;
import com.alsator.display.PowerMeterDisplaySource;
import com.alsator.display.ProductionDetectorDisplaySource;
import com.alsator.display.ProductionDetectorDisplayTarget;
import com.alsator.display.ProductionDetectorStatsLinkDisplaySource;
import com.alsator.display.RefinedStorageDisplaySource;
import com.alsator.display.SafetyClutchDisplaySource;
import com.alsator.display.SeismicDisplaySource;
import com.alsator.display.SmartGearshiftDisplaySource;
import com.alsator.display.StatsDisplayTarget;
import com.alsator.display.TunnelStatsLinkDisplaySource;
import com.alsator.flight.bridge.HingeConstraintBridge;
import com.alsator.flight.display.FccDisplayTarget;
import com.alsator.item.PilotHelmetItem;
import com.alsator.netscan.NetscanDisplaySource;
import com.alsator.pathfinder.display.PathScannerDisplaySource;
import com.alsator.pathfinder.display.PathfinderComputerDisplaySource;
import com.alsator.pathfinder.display.PathfinderDisplayTarget;
import com.alsator.power.FeCapabilities;
import com.alsator.registry.ModArmInteractionPoints;
import com.alsator.registry.ModArmorMaterials;
import com.alsator.registry.ModBlockEntities;
import com.alsator.registry.ModBlocks;
import com.alsator.registry.ModCreativeTab;
import com.alsator.registry.ModDataComponents;
import com.alsator.registry.ModFluids;
import com.alsator.registry.ModItems;
import com.alsator.registry.ModMenuTypes;
import com.alsator.registry.ModParticles;
import com.alsator.registry.ModRecipeConditions;
import com.alsator.registry.ModRecipes;
import com.alsator.registry.ModSounds;
import com.alsator.security.PanelGuard;
import com.alsator.security.SensorWatch;
import com.alsator.stormcoil.StormCoilAliases;
import com.alsator.train.power.CarriedDeviceSync;
import com.alsator.train.power.TrainChargeCondition;
import com.alsator.vccmk2.VccMk2DisplayTarget;
import com.alsator.vccmk3.VccMk3DisplayTarget;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.api.behaviour.display.DisplayTarget;
import com.simibubi.create.api.boiler.BoilerHeater;
import com.simibubi.create.api.registry.CreateRegistries;
import com.simibubi.create.content.equipment.goggles.GogglesItem;
import com.simibubi.create.content.trains.schedule.Schedule;
import com.simibubi.create.content.trains.schedule.condition.ScheduleWaitCondition;
import com.simibubi.create.foundation.data.CreateRegistrate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mod entry point for Create: Stats & Power.
 *
 * <p>Registers common blocks, items, block entities,
 * creative tabs, display targets, and display sources,
 * and hooks into common setup.</p>
 */
@Mod(CreateStats.MOD_ID)
public class CreateStats
{
    /**
     * Namespace for every id this class builds: both deferred registers, the Registrate instance
     * and the manifest_met schedule condition key all use it.
     */
    public static final String MOD_ID = "create_stats";
    public static final String MOD_NAME = "Create: Stats & Power";
    /**
     * The logger is named after the display name rather than the class, so log lines carry
     * "Create: Stats & Power".
     */
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_NAME);

    /**
     * The cast to ResourceKey picks that overload of defaultCreativeTab and starts with no default
     * tab. The constructor points it at the mod's own tab before Registrate's listeners are
     * attached to the bus.
     */
    private static final CreateRegistrate REGISTRATE =
        CreateRegistrate.create(MOD_ID).defaultCreativeTab((ResourceKey<CreativeModeTab>) null);

    // =======================================================================
    // Display Target Registry
    // =======================================================================

    public static final DeferredRegister<DisplayTarget> DISPLAY_TARGETS =
        DeferredRegister.create(CreateRegistries.DISPLAY_TARGET, MOD_ID);

    /** Stats Panel display target. */
    public static final DeferredHolder<DisplayTarget, StatsDisplayTarget> STATS_PANEL_TARGET =
        DISPLAY_TARGETS.register("stats_panel", StatsDisplayTarget::new);

    /** Inventory Display target — for the Production Detector. */
    public static final DeferredHolder<DisplayTarget, ProductionDetectorDisplayTarget> PRODUCTION_DETECTOR_TARGET =
        DISPLAY_TARGETS.register("inventory_display", ProductionDetectorDisplayTarget::new);

    /** FCC Display target — for the Flight Control Computer. */
    public static final DeferredHolder<DisplayTarget, FccDisplayTarget> FCC_TARGET =
        DISPLAY_TARGETS.register("fcc_display", FccDisplayTarget::new);

    /** VCC Mark III Display target. */
    public static final DeferredHolder<DisplayTarget, VccMk3DisplayTarget> VCC_MK3_TARGET =
        DISPLAY_TARGETS.register("vcc_mk3_display", VccMk3DisplayTarget::new);

    /** VCC Mark II Display target. */
    public static final DeferredHolder<DisplayTarget, VccMk2DisplayTarget> VCC_MK2_TARGET =
        DISPLAY_TARGETS.register("vcc_mk2_display", VccMk2DisplayTarget::new);

    /** Pathfinder Computer display target. */
    public static final DeferredHolder<DisplayTarget, PathfinderDisplayTarget> PATHFINDER_TARGET =
        DISPLAY_TARGETS.register("pathfinder_computer", PathfinderDisplayTarget::new);

    /** E-Ink Panel display target. */
    public static final DeferredHolder<DisplayTarget, EInkPanelDisplayTarget> EINK_PANEL_TARGET =
        DISPLAY_TARGETS.register("eink_panel", EInkPanelDisplayTarget::new);

    /**
     * Like DISPLAY_TARGETS, these holders hold no value until the register is attached to the mod
     * bus in the constructor and registration has run. That is why get() on them is only called
     * from the queued common setup work.
     */
    public static final DeferredRegister<DisplaySource> DISPLAY_SOURCES =
        DeferredRegister.create(CreateRegistries.DISPLAY_SOURCE, MOD_ID);

    /** Stats Link source for the exact supported blocks. */
    public static final DeferredHolder<DisplaySource, AutoStatsLinkDisplaySource> AUTO_STATS_LINK_SOURCE =
        DISPLAY_SOURCES.register("auto_stats_link", AutoStatsLinkDisplaySource::new);

    /** Stats Link source for Simulated blocks; older auto Stats Links are migrated to it. */
    public static final DeferredHolder<DisplaySource, AeroStatsLinkDisplaySource> AERO_STATS_LINK_SOURCE =
        DISPLAY_SOURCES.register("aero_stats_link", AeroStatsLinkDisplaySource::new);

    /** Stats Link source for chutes and tunnels. */
    public static final DeferredHolder<DisplaySource, TunnelStatsLinkDisplaySource> TUNNEL_STATS_LINK_SOURCE =
        DISPLAY_SOURCES.register("tunnel_stats_link", TunnelStatsLinkDisplaySource::new);

    /** Source for the Production Detector. */
    public static final DeferredHolder<DisplaySource, ProductionDetectorDisplaySource> PRODUCTION_DETECTOR_SOURCE =
        DISPLAY_SOURCES.register("production_detector", ProductionDetectorDisplaySource::new);

    /** Stats Link source for the Production Detector. */
    public static final DeferredHolder<DisplaySource, ProductionDetectorStatsLinkDisplaySource> PRODUCTION_DETECTOR_STATS_LINK_SOURCE =
        DISPLAY_SOURCES.register("production_detector_stats_link", ProductionDetectorStatsLinkDisplaySource::new);

    /**
     * Registered as create_stats:battle_screen and bound to the Battle Screen Display block in
     * registerStatsLinkMappings. Each single-block source below is bound there the same way.
     */
    public static final DeferredHolder<DisplaySource, BattleScreenDisplaySource> BATTLE_SCREEN_SOURCE =
        DISPLAY_SOURCES.register("battle_screen", BattleScreenDisplaySource::new);

    public static final DeferredHolder<DisplaySource, DamageObserverDisplaySource> DAMAGE_OBSERVER_SOURCE =
        DISPLAY_SOURCES.register("damage_observer", DamageObserverDisplaySource::new);

    public static final DeferredHolder<DisplaySource, SafetyClutchDisplaySource> SAFETY_CLUTCH_SOURCE =
        DISPLAY_SOURCES.register("safety_clutch", SafetyClutchDisplaySource::new);

    public static final DeferredHolder<DisplaySource, KineticFlywheelDisplaySource> KINETIC_FLYWHEEL_SOURCE =
        DISPLAY_SOURCES.register("kinetic_flywheel", KineticFlywheelDisplaySource::new);

    public static final DeferredHolder<DisplaySource, InductionHeaterDisplaySource> INDUCTION_HEATER_SOURCE =
        DISPLAY_SOURCES.register("induction_heater", InductionHeaterDisplaySource::new);

    public static final DeferredHolder<DisplaySource, AutoTransmissionClutchDisplaySource> AUTO_TRANSMISSION_CLUTCH_SOURCE =
        DISPLAY_SOURCES.register("auto_transmission_clutch", AutoTransmissionClutchDisplaySource::new);

    public static final DeferredHolder<DisplaySource, ControlClutchDisplaySource> CONTROL_CLUTCH_SOURCE =
        DISPLAY_SOURCES.register("control_clutch", ControlClutchDisplaySource::new);

    public static final DeferredHolder<DisplaySource, LoadBalancerDisplaySource> LOAD_BALANCER_SOURCE =
        DISPLAY_SOURCES.register("load_balancer", LoadBalancerDisplaySource::new);

    public static final DeferredHolder<DisplaySource, FlowMeterDisplaySource> FLOW_METER_SOURCE =
        DISPLAY_SOURCES.register("flow_meter", FlowMeterDisplaySource::new);

    /**
     * Always registered, but handed to blocks only when Refined Storage support reports itself
     * available. Without that addon, no block resolves to this source.
     */
    public static final DeferredHolder<DisplaySource, RefinedStorageDisplaySource> REFINED_STORAGE_SOURCE =
        DISPLAY_SOURCES.register("refined_storage_network", RefinedStorageDisplaySource::new);

    public static final DeferredHolder<DisplaySource, PowerMeterDisplaySource> POWER_METER_SOURCE =
        DISPLAY_SOURCES.register("power_meter", PowerMeterDisplaySource::new);

    public static final DeferredHolder<DisplaySource, PowerLimiterDisplaySource> POWER_LIMITER_SOURCE =
        DISPLAY_SOURCES.register("power_limiter", PowerLimiterDisplaySource::new);

    /**
     * One instance serves six power blocks: the dynamo, power connector, capacitor bank,
     * distribution unit, PDU cabinet and FE battery controller.
     */
    public static final DeferredHolder<DisplaySource, PowerDisplaySource> POWER_SOURCE =
        DISPLAY_SOURCES.register("power_readout", PowerDisplaySource::new);

    /**
     * Shared by the Klaxon Alarm and the Sentry Alarm blocks.
     */
    public static final DeferredHolder<DisplaySource, AnnunciatorDisplaySource> ANNUNCIATOR_SOURCE =
        DISPLAY_SOURCES.register("annunciator_status", AnnunciatorDisplaySource::new);

    public static final DeferredHolder<DisplaySource, SmartGearshiftDisplaySource> SMART_GEARSHIFT_SOURCE =
        DISPLAY_SOURCES.register("smart_gearshift", SmartGearshiftDisplaySource::new);

    public static final DeferredHolder<DisplaySource, MiniDisplayDisplaySource> MINI_DISPLAY_SOURCE =
        DISPLAY_SOURCES.register("mini_display", MiniDisplayDisplaySource::new);

    public static final DeferredHolder<DisplaySource, FreightManifestClipboardDisplaySource> FREIGHT_MANIFEST_CLIPBOARD_SOURCE =
        DISPLAY_SOURCES.register("freight_manifest_clipboard", FreightManifestClipboardDisplaySource::new);

    public static final DeferredHolder<DisplaySource, DispatchBoardDisplaySource> DISPATCH_BOARD_SOURCE =
        DISPLAY_SOURCES.register("dispatch_board", DispatchBoardDisplaySource::new);

    public static final DeferredHolder<DisplaySource, PathScannerDisplaySource> PATH_SCANNER_SOURCE =
        DISPLAY_SOURCES.register("path_scanner", PathScannerDisplaySource::new);

    /**
     * Uses the same path, pathfinder_computer, as PATHFINDER_TARGET. The two live in different
     * registries, so the ids do not collide, and the Pathfinder Computer block ends up as both a
     * source and a target.
     */
    public static final DeferredHolder<DisplaySource, PathfinderComputerDisplaySource> PATHFINDER_SOURCE =
        DISPLAY_SOURCES.register("pathfinder_computer", PathfinderComputerDisplaySource::new);

    /**
     * One instance serves all six topology scanner and probe blocks, from basic to industrial.
     */
    public static final DeferredHolder<DisplaySource, NetscanDisplaySource> TOPOLOGY_SCANNER_SOURCE =
        DISPLAY_SOURCES.register("topology_scanner", NetscanDisplaySource::new);

    /**
     * Not tied to one block. A class-based provider hands it to any AerialTelemetryBlock, so
     * subclasses are covered without further mapping.
     */
    public static final DeferredHolder<DisplaySource, AerialDisplaySource> AERIAL_SOURCE =
        DISPLAY_SOURCES.register("vcc_aerial", AerialDisplaySource::new);

    /**
     * Matched the same way as the aerial source, by an instanceof check on GroundTelemetryBlock.
     */
    public static final DeferredHolder<DisplaySource, GroundDisplaySource> GROUND_SOURCE =
        DISPLAY_SOURCES.register("vcc_ground", GroundDisplaySource::new);

    /**
     * Offered for every SignBlock through an instanceof provider, vanilla signs included.
     */
    public static final DeferredHolder<DisplaySource, PathwayStationDisplaySource> PATHWAY_STATION_SOURCE =
        DISPLAY_SOURCES.register("pathway_station", PathwayStationDisplaySource::new);

    public static final DeferredHolder<DisplaySource, CineCameraDisplaySource> CINE_CAMERA_SOURCE =
        DISPLAY_SOURCES.register("cine_camera", CineCameraDisplaySource::new);

    public static final DeferredHolder<DisplaySource, SeismicDisplaySource> SEISMIC_SOURCE =
        DISPLAY_SOURCES.register("seismic_scanner", SeismicDisplaySource::new);

    /** Display links per dimension still waiting to be moved from the auto to the aero Stats Link source. */
    private final Map<ResourceLocation, Set<BlockPos>> pendingAeroStatsLinkMigrations = new HashMap<>();

    /**
     * NeoForge builds this once and passes in the mod bus and container. Everything here only
     * registers listeners or deferred entries; nothing reads a registered value yet. The creative
     * tab is set first so that it is in place before Registrate's listeners go onto the bus.
     */
    public CreateStats(IEventBus modEventBus, ModContainer modContainer)
    {
        // Logged before any registration, so a failure further down appears after this line in the
        // log.
        LOGGER.info("{} initializing!", MOD_NAME);

        // 1. Set creative tab default to our mod tab
        REGISTRATE.setCreativeTab(ModCreativeTab.CREATE_STATS_TAB);

        // 2. Register all DeferredRegister to mod event bus
        REGISTRATE.registerEventListeners(modEventBus);
        // Config registration needs the container as well as the bus.
        ModConfiguration.register(modEventBus, modContainer);

        // 2a. Register Vanilla-style blocks, items, and block entities
        ModBlocks.register();
        ModItems.register();
        // Legacy compat aliases
        BookAliases.register(modEventBus);
        StormCoilAliases.register(modEventBus);
        ModFluids.register();
        ModBlockEntities.register();
        ModMenuTypes.register(modEventBus);
        // The creative tab register is attached here, after the blocks and items it lists.
        ModCreativeTab.register(modEventBus);
        ModRecipeConditions.register(modEventBus);
        ModRecipes.register(modEventBus);

        // 2b. Register sounds, particles, data components, armor materials
        ModSounds.register(modEventBus);
        ModParticles.register(modEventBus);
        ModDataComponents.register(modEventBus);
        ModArmorMaterials.register(modEventBus);
        ModArmInteractionPoints.register(modEventBus);

        // 3. Register the display target and display source registers
        DISPLAY_TARGETS.register(modEventBus);
        DISPLAY_SOURCES.register(modEventBus);

        // commonSetup runs in a later phase, once registration is done, which is when the holders
        // can be read.
        modEventBus.addListener(this::commonSetup);

        // Block entity capability registration
        modEventBus.addListener(OverflowGateBE::registerCapabilities);
        // Each block entity class supplies a static listener that attaches its capabilities. A new
        // capability-bearing block entity needs its own line here.
        modEventBus.addListener(InductionHeaterBE::registerCapabilities);
        modEventBus.addListener(InductionRangeBE::registerCapabilities);
        modEventBus.addListener(CoffeeMachineBE::registerCapabilities);
        modEventBus.addListener(AirFryerBE::registerCapabilities);
        modEventBus.addListener(BulkWasherBE::registerCapabilities);
        modEventBus.addListener(OvenBE::registerCapabilities);
        modEventBus.addListener(BiofuelBurnerBE::registerCapabilities);
        modEventBus.addListener(ToasterBE::registerCapabilities);
        modEventBus.addListener(BreadSlicerBE::registerCapabilities);
        modEventBus.addListener(ArcFurnaceBE::registerCapabilities);
        modEventBus.addListener(InductionSmelterBE::registerCapabilities);
        modEventBus.addListener(VacuumCollectorBE::registerCapabilities);
        modEventBus.addListener(VacuumCleanerBE::registerCapabilities);
        modEventBus.addListener(VacuumSnifferBE::registerCapabilities);
        // FE energy capabilities go through one shared listener instead of per-block ones.
        modEventBus.addListener(FeCapabilities::register);

        // Link tablet support starts only when that mod is loaded, so its compat code never runs
        // otherwise.
        if (ModList.get().isLoaded("linktablet")) LinkTabletCompat.init(modEventBus);
        // Registering the instance subscribes the @SubscribeEvent instance methods below, which
        // need this object's pending migration map. SensorWatch and PanelGuard are registered as
        // classes, which subscribes their static handlers.
        NeoForge.EVENT_BUS.register(this);
        NeoForge.EVENT_BUS.register(SensorWatch.class);
        NeoForge.EVENT_BUS.register(PanelGuard.class);
        // Client-only partial models.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            // Partial models are client rendering data, so a dedicated server skips them.
            ModPartialModels.init();
        }
    }

    /**
     * Common setup listener; its real work is deferred through enqueueWork.
     */
    private void commonSetup(FMLCommonSetupEvent event)
    {
        // enqueueWork runs the lambda later on the main thread, and the steps run in the order
        // written. registerDisplayTargetMappings also performs all display source mappings at its
        // end.
        event.enqueueWork(() -> {
            this.registerDisplayTargetMappings();
            this.registerScheduleConditions();
            this.registerPilotHelmetAsGoggles();
            this.registerInductionHeaterAsBoilerHeat();
            // Hanging behaviour for Current Collectors.
            com.alsator.powertrack.CurrentCollectorBlock.registerHanging();
            // Geckolib animatables, only when Geckolib is loaded.
            if (ModList.get().isLoaded("geckolib")) {
                // The Geckolib compat class is only referenced inside this check, so it is never
                // called when Geckolib is absent.
                com.alsator.compat.geckolib.GeckolibCompat.registerSyncedAnimatable();
            }
        });
        // Logged as soon as the work is queued, which can be before the queued calls have run.
        LOGGER.info("{} common setup complete!", MOD_NAME);
    }

    /** Allows using Pilot Helmet for wearing the Engineer's Goggles overlay. */
    private void registerPilotHelmetAsGoggles()
    {
        // Adds a predicate to Create's goggles check. A player counts as wearing goggles when the
        // head slot holds a PilotHelmetItem or a subclass of it.
        GogglesItem.addIsWearingPredicate(player -> {
            ItemStack helmet = player.getItemBySlot(EquipmentSlot.HEAD);
            // An empty head slot is rejected first, so a bare head gives false before the item
            // type is tested.
            return !helmet.isEmpty() && helmet.getItem() instanceof PilotHelmetItem;
        });
        LOGGER.info("Registered Pilot Helmet as a goggles-equivalent for Create overlays.");
    }

    /** Maps the mod's display targets to their blocks and block entities. */
    private void registerDisplayTargetMappings()
    {
        // One target instance is shared by every stats display block. Each block is mapped both by
        // block and by block entity type, so a new display block needs both registrations.
        StatsDisplayTarget statsTarget = STATS_PANEL_TARGET.get();

        // Stats display blocks (BY_BLOCK + BY_BLOCK_ENTITY)
        DisplayTarget.BY_BLOCK.register(ModBlocks.STATS_DISPLAY_PANEL.get(), statsTarget);
        DisplayTarget.BY_BLOCK.register(ModBlocks.STATS_RECORDER.get(), statsTarget);
        DisplayTarget.BY_BLOCK.register(ModBlocks.HOLOGRAPHIC_PROJECTOR.get(), statsTarget);
        DisplayTarget.BY_BLOCK.register(ModBlocks.STATUS_TOWER_LIGHT.get(), statsTarget);
        DisplayTarget.BY_BLOCK.register(ModBlocks.DATA_DIAL.get(), statsTarget);
        DisplayTarget.BY_BLOCK.register(ModBlocks.MINI_DISPLAY.get(), statsTarget);
        DisplayTarget.BY_BLOCK_ENTITY.register(ModBlockEntities.STATS_DISPLAY_PANEL.get(), statsTarget);
        DisplayTarget.BY_BLOCK_ENTITY.register(ModBlockEntities.STATS_RECORDER.get(), statsTarget);
        DisplayTarget.BY_BLOCK_ENTITY.register(ModBlockEntities.HOLOGRAPHIC_PROJECTOR.get(), statsTarget);
        DisplayTarget.BY_BLOCK_ENTITY.register(ModBlockEntities.STATUS_TOWER_LIGHT.get(), statsTarget);
        DisplayTarget.BY_BLOCK_ENTITY.register(ModBlockEntities.DATA_DIAL.get(), statsTarget);
        DisplayTarget.BY_BLOCK_ENTITY.register(ModBlockEntities.MINI_DISPLAY.get(), statsTarget);
        // The Mark II, Mark III and console variants use the same shared stats target as the
        // panels above.
        DisplayTarget.BY_BLOCK.register(ModBlocks.STATS_DISPLAY_MK2.get(), statsTarget);
        DisplayTarget.BY_BLOCK.register(ModBlocks.STATS_DISPLAY_MK3.get(), statsTarget);
        DisplayTarget.BY_BLOCK.register(ModBlocks.STATS_DISPLAY_MK3_CONSOLE.get(), statsTarget);
        DisplayTarget.BY_BLOCK_ENTITY.register(ModBlockEntities.STATS_DISPLAY_MK2.get(), statsTarget);
        DisplayTarget.BY_BLOCK_ENTITY.register(ModBlockEntities.STATS_DISPLAY_MK3.get(), statsTarget);
        DisplayTarget.BY_BLOCK_ENTITY.register(ModBlockEntities.STATS_DISPLAY_MK3_CONSOLE.get(), statsTarget);
        DisplayTarget.BY_BLOCK.register(ModBlocks.HOLOGRAPHIC_PROJECTOR_MK3.get(), statsTarget);
        DisplayTarget.BY_BLOCK_ENTITY.register(ModBlockEntities.HOLOGRAPHIC_PROJECTOR_MK3.get(), statsTarget);
        LOGGER.info("[{}] Display Target registered: {} -> BY_BLOCK + BY_BLOCK_ENTITY", MOD_ID, STATS_PANEL_TARGET.getId());

        // Production Detector (inventory target)
        ProductionDetectorDisplayTarget invTarget = PRODUCTION_DETECTOR_TARGET.get();
        // The Production Detector is also mapped as a display source in registerStatsLinkMappings,
        // so one block can both send and receive.
        DisplayTarget.BY_BLOCK.register(ModBlocks.PRODUCTION_DETECTOR.get(), invTarget);
        DisplayTarget.BY_BLOCK_ENTITY.register(ModBlockEntities.PRODUCTION_DETECTOR.get(), invTarget);
        LOGGER.info("[{}] Display Target registered: {} -> Inventory Display", MOD_ID, PRODUCTION_DETECTOR_TARGET.getId());

        // FCC (flight control target)
        FccDisplayTarget fccTarget = FCC_TARGET.get();
        // Each remaining target follows the same pattern: read its holder once, then map its
        // single block and its block entity type.
        DisplayTarget.BY_BLOCK.register(ModBlocks.FLIGHT_CONTROL_COMPUTER.get(), fccTarget);
        DisplayTarget.BY_BLOCK_ENTITY.register(ModBlockEntities.FLIGHT_CONTROL_COMPUTER.get(), fccTarget);
        LOGGER.info("[{}] Display Target registered: {} -> FCC", MOD_ID, FCC_TARGET.getId());

        // VCC Mark III
        VccMk3DisplayTarget vccMk3Target = VCC_MK3_TARGET.get();
        DisplayTarget.BY_BLOCK.register(ModBlocks.VCC_MK3.get(), vccMk3Target);
        DisplayTarget.BY_BLOCK_ENTITY.register(ModBlockEntities.VCC_MK3.get(), vccMk3Target);
        LOGGER.info("[{}] Display Target registered: {} -> VCC Mk III", MOD_ID, VCC_MK3_TARGET.getId());

        // VCC Mark II
        VccMk2DisplayTarget vccMk2Target = VCC_MK2_TARGET.get();
        DisplayTarget.BY_BLOCK.register(ModBlocks.VCC_MK_II.get(), vccMk2Target);
        DisplayTarget.BY_BLOCK_ENTITY.register(ModBlockEntities.VCC_MK_II.get(), vccMk2Target);
        LOGGER.info("[{}] Display Target registered: {} -> VCC Mk II", MOD_ID, VCC_MK2_TARGET.getId());

        // Pathfinder Computer
        PathfinderDisplayTarget pathfinderTarget = PATHFINDER_TARGET.get();
        DisplayTarget.BY_BLOCK.register(ModBlocks.PATHFINDER_COMPUTER.get(), pathfinderTarget);
        DisplayTarget.BY_BLOCK_ENTITY.register(ModBlockEntities.PATHFINDER_COMPUTER.get(), pathfinderTarget);
        LOGGER.info("[{}] Display Target registered: {} -> Pathfinder Computer", MOD_ID, PATHFINDER_TARGET.getId());

        // E-Ink Panel
        EInkPanelDisplayTarget einkTarget = EINK_PANEL_TARGET.get();
        DisplayTarget.BY_BLOCK.register(ModBlocks.EINK_PANEL.get(), einkTarget);
        DisplayTarget.BY_BLOCK_ENTITY.register(ModBlockEntities.EINK_PANEL.get(), einkTarget);
        LOGGER.info("[{}] Display Target registered: {} -> E-Ink Data Panel", MOD_ID, EINK_PANEL_TARGET.getId());

        // Sources are mapped at the end of this method, so targets and sources are both bound
        // within the same queued work.
        registerStatsLinkMappings();
    }

    /** Maps the display sources to their blocks; optional addon providers come last. */
    private void registerStatsLinkMappings()
    {
        // Both are read once, so every provider below returns these same instances. onChunkLoad
        // and tryMigrateAeroStatsLink compare a link's activeSource against these holders by
        // identity.
        AutoStatsLinkDisplaySource autoStatsLinkSource = AUTO_STATS_LINK_SOURCE.get();
        AeroStatsLinkDisplaySource aeroStatsLinkSource = AERO_STATS_LINK_SOURCE.get();

        // Create's own blocks are mapped by exact block. Each call adds a separate provider that
        // matches only its one block.
        registerDisplaySourceMapping(autoStatsLinkSource, AllBlocks.STRESSOMETER);
        registerDisplaySourceMapping(autoStatsLinkSource, AllBlocks.SPEEDOMETER);
        registerDisplaySourceMapping(autoStatsLinkSource, AllBlocks.THRESHOLD_SWITCH);
        registerDisplaySourceMapping(autoStatsLinkSource, AllBlocks.FLUID_TANK);
        registerDisplaySourceMapping(autoStatsLinkSource, AllBlocks.CREATIVE_FLUID_TANK);
        registerDisplaySourceMapping(autoStatsLinkSource, AllBlocks.ITEM_VAULT);
        registerDisplaySourceMapping(autoStatsLinkSource, AllBlocks.SMART_OBSERVER);
        registerDisplaySourceMapping(autoStatsLinkSource, AllBlocks.TRACK_STATION);
        registerDisplaySourceMapping(autoStatsLinkSource, AllBlocks.FACTORY_GAUGE);

        // Tunnels and chutes, the smart chute included, share a separate Stats Link source.
        TunnelStatsLinkDisplaySource tunnelStatsLinkSource = TUNNEL_STATS_LINK_SOURCE.get();
        registerDisplaySourceMapping(tunnelStatsLinkSource, AllBlocks.ANDESITE_TUNNEL);
        registerDisplaySourceMapping(tunnelStatsLinkSource, AllBlocks.BRASS_TUNNEL);
        registerDisplaySourceMapping(tunnelStatsLinkSource, AllBlocks.CHUTE);
        registerDisplaySourceMapping(tunnelStatsLinkSource, AllBlocks.SMART_CHUTE);
        registerDisplaySourceMapping(PRODUCTION_DETECTOR_SOURCE.get(), ModBlocks.PRODUCTION_DETECTOR);
        registerDisplaySourceMapping(PRODUCTION_DETECTOR_STATS_LINK_SOURCE.get(), ModBlocks.PRODUCTION_DETECTOR);
        registerDisplaySourceMapping(BATTLE_SCREEN_SOURCE.get(), ModBlocks.BATTLE_SCREEN_DISPLAY);
        registerDisplaySourceMapping(DAMAGE_OBSERVER_SOURCE.get(), ModBlocks.DAMAGE_OBSERVER);
        registerDisplaySourceMapping(SAFETY_CLUTCH_SOURCE.get(), ModBlocks.SAFETY_CLUTCH);
        registerDisplaySourceMapping(KINETIC_FLYWHEEL_SOURCE.get(), ModBlocks.KINETIC_FLYWHEEL);
        registerDisplaySourceMapping(INDUCTION_HEATER_SOURCE.get(), ModBlocks.INDUCTION_HEATER);
        registerDisplaySourceMapping(FLOW_METER_SOURCE.get(), ModBlocks.FLOW_METER);
        registerDisplaySourceMapping(POWER_METER_SOURCE.get(), ModBlocks.POWER_METER);
        registerDisplaySourceMapping(POWER_LIMITER_SOURCE.get(), ModBlocks.POWER_LIMITER);
        // The shared power source is read once and mapped to all six power blocks.
        PowerDisplaySource powerSource = POWER_SOURCE.get();
        registerDisplaySourceMapping(powerSource, ModBlocks.KINETIC_DYNAMO);
        registerDisplaySourceMapping(powerSource, ModBlocks.POWER_CONNECTOR);
        registerDisplaySourceMapping(powerSource, ModBlocks.CAPACITOR_BANK);
        registerDisplaySourceMapping(powerSource, ModBlocks.POWER_DISTRIBUTION_UNIT);
        registerDisplaySourceMapping(powerSource, ModBlocks.PDU_CABINET);
        registerDisplaySourceMapping(powerSource, ModBlocks.FE_BATTERY_CONTROLLER);

        AnnunciatorDisplaySource annunciatorSource = ANNUNCIATOR_SOURCE.get();
        registerDisplaySourceMapping(annunciatorSource, ModBlocks.KLAXON_ALARM);
        registerDisplaySourceMapping(annunciatorSource, ModBlocks.SENTRY_ALARM);
        registerDisplaySourceMapping(AUTO_TRANSMISSION_CLUTCH_SOURCE.get(), ModBlocks.AUTO_TRANSMISSION_CLUTCH);
        registerDisplaySourceMapping(CONTROL_CLUTCH_SOURCE.get(), ModBlocks.CONTROL_CLUTCH);
        registerDisplaySourceMapping(LOAD_BALANCER_SOURCE.get(), ModBlocks.LOAD_BALANCER);
        registerDisplaySourceMapping(SMART_GEARSHIFT_SOURCE.get(), ModBlocks.SMART_GEARSHIFT);
        // The Mini Display is both a stats display target, mapped earlier, and a source.
        registerDisplaySourceMapping(MINI_DISPLAY_SOURCE.get(), ModBlocks.MINI_DISPLAY);
        registerDisplaySourceMapping(FREIGHT_MANIFEST_CLIPBOARD_SOURCE.get(), ModBlocks.FREIGHT_MANIFEST_CLIPBOARD);
        registerDisplaySourceMapping(DISPATCH_BOARD_SOURCE.get(), ModBlocks.DISPATCH_BOARD);
        registerDisplaySourceMapping(PATH_SCANNER_SOURCE.get(), ModBlocks.PATH_SCANNER);
        // This is the same Pathfinder Computer block that PATHFINDER_TARGET was mapped to.
        registerDisplaySourceMapping(PATHFINDER_SOURCE.get(), ModBlocks.PATHFINDER_COMPUTER);
        NetscanDisplaySource netscanSource = TOPOLOGY_SCANNER_SOURCE.get();
        registerDisplaySourceMapping(netscanSource, ModBlocks.TOPOLOGY_SCANNER);
        registerDisplaySourceMapping(netscanSource, ModBlocks.ADVANCED_TOPOLOGY_SCANNER);
        registerDisplaySourceMapping(netscanSource, ModBlocks.INDUSTRIAL_TOPOLOGY_SCANNER);
        registerDisplaySourceMapping(netscanSource, ModBlocks.TOPOLOGY_SCANNER_PROBE);
        registerDisplaySourceMapping(netscanSource, ModBlocks.ADVANCED_TOPOLOGY_SCANNER_PROBE);
        registerDisplaySourceMapping(netscanSource, ModBlocks.INDUSTRIAL_TOPOLOGY_SCANNER_PROBE);
        // VCC aerial telemetry blocks act as data sources, matched by block class.
        AerialDisplaySource aerialSource = AERIAL_SOURCE.get();
        // Class-based provider: any AerialTelemetryBlock gets aerialSource. For other blocks it
        // returns null, which leaves them to the other providers.
        DisplaySource.BY_BLOCK.addProvider(block -> block instanceof com.alsator.aerial.AerialTelemetryBlock ? aerialSource : null);
        registerDisplaySourceMapping(CINE_CAMERA_SOURCE.get(), ModBlocks.CINE_CAMERA);
        registerDisplaySourceMapping(SEISMIC_SOURCE.get(), ModBlocks.SEISMIC_SCANNER);

        PathwayStationDisplaySource pathwayStationSource = PATHWAY_STATION_SOURCE.get();
        // Every sign block resolves to the pathway station source.
        DisplaySource.BY_BLOCK.addProvider(block -> block instanceof net.minecraft.world.level.block.SignBlock ? pathwayStationSource : null);

        // Ground telemetry blocks, matched by block class.
        GroundDisplaySource groundSource = GROUND_SOURCE.get();
        // Same instanceof pattern, for ground telemetry blocks.
        DisplaySource.BY_BLOCK.addProvider(block -> block instanceof com.alsator.ground.GroundTelemetryBlock ? groundSource : null);

        // Optional addon providers, registered last and only when the addon is present.
        if (SimulatedCompat.isAvailable())
            DisplaySource.BY_BLOCK.addProvider(block -> SimulatedCompatHelper.supportsStatsLinkBlock(block) ? aeroStatsLinkSource : null);
        // Each addon provider is added only when its addon reports itself available, so the helper
        // checks never run otherwise. Simulated blocks go to the aero source, the one queued links
        // are migrated to. Blocks from these other addons go to the auto source.
        if (CreateAdditionCompat.isAvailable())
            DisplaySource.BY_BLOCK.addProvider(block -> CreateAdditionCompatHelper.supportsStatsLinkBlock(block) ? autoStatsLinkSource : null);
        if (DieselCompat.isAvailable())
            DisplaySource.BY_BLOCK.addProvider(block -> DieselCompatHelper.supportsStatsLinkBlock(block) ? autoStatsLinkSource : null);
        if (NewAgeCompat.isAvailable())
            DisplaySource.BY_BLOCK.addProvider(block -> NewAgeCompatHelper.supportsStatsLinkBlock(block) ? autoStatsLinkSource : null);
        if (RefinedStorageCompat.isAvailable())
        {
            // The Refined Storage source is read only inside this branch, so it stays unused when
            // the addon is missing.
            RefinedStorageDisplaySource refinedStorageSource = REFINED_STORAGE_SOURCE.get();
            DisplaySource.BY_BLOCK.addProvider(block -> RefinedStorageCompatHelper.supportsStatsLinkBlock(block) ? refinedStorageSource : null);
        }

        // Logged once after all providers are added, whatever addons were found.
        LOGGER.info("[{}] Display Source registered: Stats Link / Cargo Link -> supported display-link sources", MOD_ID);
    }

    /** The Induction Heater and Induction Range heat boilers like a Blaze Burner. */
    private void registerInductionHeaterAsBoilerHeat()
    {
        // Both blocks are registered with the same heater function Create uses for the Blaze
        // Burner.
        BoilerHeater.REGISTRY.register(ModBlocks.INDUCTION_HEATER.get(), BoilerHeater.BLAZE_BURNER);
        BoilerHeater.REGISTRY.register(ModBlocks.INDUCTION_RANGE.get(), BoilerHeater.BLAZE_BURNER);
        LOGGER.info("Registered Induction Heater as a boiler heat source.");
    }

    /**
     * Resolves the block supplier at once, so this must run after blocks are registered. The
     * provider then compares by identity and returns source only for that exact block, null
     * otherwise. Every call adds one more provider; the six power blocks, for example, add six.
     */
    private void registerDisplaySourceMapping(DisplaySource source, java.util.function.Supplier<? extends Block> blockSupplier)
    {
        Block block = blockSupplier.get();
        DisplaySource.BY_BLOCK.addProvider(blockTarget -> blockTarget == block ? source : null);
    }

    /** Registers the mod's custom schedule wait conditions (manifest met, train charge). */
    private void registerScheduleConditions()
    {
        // The key is create_stats:manifest_met. CONDITION_TYPES is scanned for it first, so
        // running this a second time cannot add a duplicate entry.
        net.minecraft.resources.ResourceLocation key = net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(MOD_ID, "manifest_met");
        boolean alreadyRegistered = Schedule.CONDITION_TYPES.stream()
            .anyMatch(pair -> pair.getFirst().equals(key));
        // The cast fixes the Pair's second type as Supplier<ScheduleWaitCondition>, matching the
        // element type of the condition list.
        if (!alreadyRegistered)
            Schedule.CONDITION_TYPES.add(net.createmod.catnip.data.Pair.of(key,
                (Supplier<ScheduleWaitCondition>) com.alsator.train.manifest.CargoManifestMetCondition::new));

        // Train charge condition, keyed by its own ID.
        net.minecraft.resources.ResourceLocation chargeKey = TrainChargeCondition.ID;
        // The charge condition uses the key TrainChargeCondition.ID rather than one built here,
        // with the same duplicate check.
        boolean chargeRegistered = Schedule.CONDITION_TYPES.stream()
            .anyMatch(pair -> pair.getFirst().equals(chargeKey));
        if (!chargeRegistered)
            Schedule.CONDITION_TYPES.add(net.createmod.catnip.data.Pair.of(chargeKey,
                (Supplier<ScheduleWaitCondition>) TrainChargeCondition::new));
    }

    /**
     * These services keep state that is cleared here, so the next server started in the same
     * process, such as another singleplayer world, begins empty.
     */
    @net.neoforged.bus.api.SubscribeEvent
    public void onServerStopped(net.neoforged.neoforge.event.server.ServerStoppedEvent event)
    {
        // Alongside the static services, the instance's own pending migration map is emptied,
        // since its positions belong to the stopped server's levels.
        com.alsator.train.manifest.ManifestUnloadTracker.clearAll();
        // Pending migrations belong to the stopped server.
        this.pendingAeroStatsLinkMigrations.clear();
        // RailNetworkService is ticked per level in onLevelTick and reset here.
        com.alsator.train.smart.RailNetworkService.reset();
        // The audit flag is reset with the rest of the server state.
        com.alsator.support.SupportAccess.resetAuditEnabled();
    }

    /**
     * Runs each time tags are reloaded.
     */
    @net.neoforged.bus.api.SubscribeEvent
    public void onTagsUpdated(net.neoforged.neoforge.event.TagsUpdatedEvent event)
    {
        // Tags may have changed; forget what was learned about foreign handlers.
        com.alsator.power.FeForeignHandlers.forgetLearned();
    }

    @net.neoforged.bus.api.SubscribeEvent
    public void onPlayerLogout(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent event)
    {
        // Drop the player's half-finished placements and links.
        java.util.UUID id = event.getEntity().getUUID();
        // Each helper keys its pending state by the player's UUID. A new item with pending state
        // needs its own line here.
        com.alsator.item.HingeItem.clearPending(id);
        com.alsator.item.CopperWireItem.clearPending(id);
        com.alsator.item.ApplianceCordItem.clearPending(id);
        // Compat spool handling is cleared the same way as the mod's own items.
        com.alsator.compat.ForeignSpoolHandler.clearPending(id);
        com.alsator.item.SwitchLinkCardItem.clearPending(id);
        // CablePlacement uses clear rather than clearPending, but is keyed by the same UUID.
        com.alsator.power.CablePlacement.clear(id);
    }

    /**
     * Fires on both sides; only full LevelChunks on a server-side Level get past the checks below.
     */
    @net.neoforged.bus.api.SubscribeEvent
    public void onChunkLoad(net.neoforged.neoforge.event.level.ChunkEvent.Load event)
    {
        // Queue display links still on the auto Stats Link source; they are migrated on a later level tick.
        if (!(event.getChunk() instanceof net.minecraft.world.level.chunk.LevelChunk chunk)
            || !(event.getLevel() instanceof net.minecraft.world.level.Level level)
            || level.isClientSide())
            return;
        // The dimension id keys the pending map, so onLevelTick handles only the links of the
        // level being ticked.
        net.minecraft.resources.ResourceLocation dimensionId = level.dimension().location();

        // Every block entity in the chunk is scanned. Only display links whose activeSource is the
        // very auto source instance are queued.
        for (net.minecraft.world.level.block.entity.BlockEntity blockEntity : chunk.getBlockEntities().values())
        {
            if (!(blockEntity instanceof com.simibubi.create.content.redstone.displayLink.DisplayLinkBlockEntity displayLink))
                continue;
            if (displayLink.activeSource != AUTO_STATS_LINK_SOURCE.get())
                continue;

            // immutable() keeps the stored key from changing if a mutable position came back. The
            // set drops repeats, such as a link queued again when its chunk reloads.
            this.pendingAeroStatsLinkMigrations
                .computeIfAbsent(dimensionId, ignored -> new java.util.HashSet<>())
                .add(displayLink.getBlockPos().immutable());
        }
    }

    /**
     * Post phase of every level tick; client levels return at once.
     */
    @net.neoforged.bus.api.SubscribeEvent
    public void onLevelTick(net.neoforged.neoforge.event.tick.LevelTickEvent.Post event)
    {
        if (!(event.getLevel() instanceof net.minecraft.world.level.Level level) || level.isClientSide())
            return;

        // Both services are ticked every tick on each server level.
        com.alsator.train.smart.RailNetworkService.tick(level);
        CarriedDeviceSync.tick(level);

        // Once a second, drop visits of departed trains.
        if (level instanceof net.minecraft.server.level.ServerLevel serverLevel
            && serverLevel.getGameTime() % 20L == 0L)
            com.alsator.train.manifest.FreightManifestLogic.sweepDepartedVisits(serverLevel);

        // Runs every tick, unlike the visit sweep above, which fires only when game time is a
        // multiple of 20, for example at 40 and 60 but not at 41.
        if (level instanceof net.minecraft.server.level.ServerLevel showLevel)
            com.alsator.train.egg.ManifestShow.tick(showLevel);

        // Once a second, make sure hinge joints have their handles while the bridge is available.
        if (level instanceof net.minecraft.server.level.ServerLevel hingeLevel
            && hingeLevel.getGameTime() % 20L == 0L
            && HingeConstraintBridge.isAvailable())
        {
            // Reached only on server levels at multiples of 20 ticks, and only when the hinge
            // bridge reports itself available.
            com.alsator.flight.hinge.HingeJointManager.get(hingeLevel).ensureHandles(hingeLevel);
        }

        // From here on, only this dimension's queued migrations are handled.
        ResourceLocation dimensionId = level.dimension().location();
        Set<BlockPos> pendingPositions = this.pendingAeroStatsLinkMigrations.get(dimensionId);
        // A missing or empty set ends the work. The remove also clears an empty set left behind,
        // and does nothing when there is no entry.
        if (pendingPositions == null || pendingPositions.isEmpty())
        {
            this.pendingAeroStatsLinkMigrations.remove(dimensionId);
            return;
        }
        // Iterates over a copy because positions are removed from the live set inside the loop.
        for (BlockPos sourcePosition : List.copyOf(pendingPositions))
        {
            net.minecraft.world.level.block.entity.BlockEntity blockEntity = level.getBlockEntity(sourcePosition);
            if (blockEntity instanceof com.simibubi.create.content.redstone.displayLink.DisplayLinkBlockEntity displayLink)
            {
                // true means the link needs no more work, so its position is dropped; false keeps
                // it for the next tick. For example, a link whose source sits in an unloaded chunk
                // stays queued every tick until that chunk loads.
                if (this.tryMigrateAeroStatsLink(displayLink))
                    pendingPositions.remove(sourcePosition);
                continue;
            }

            // No display link here any more; stop tracking the position.
            pendingPositions.remove(sourcePosition);
        }

        // Removing the now-empty set lets the early return above be taken on later ticks.
        if (pendingPositions.isEmpty())
            this.pendingAeroStatsLinkMigrations.remove(dimensionId);
    }

    /**
     * Exposes the shared Registrate instance, whose creative tab is set in the constructor.
     */
    public static CreateRegistrate registrate()
    {
        return REGISTRATE;
    }

    /**
     * Moves an auto Stats Link to the aero Stats Link source once its source block
     * is loaded and supported by Simulated. Returns false to retry later.
     */
    private boolean tryMigrateAeroStatsLink(
        com.simibubi.create.content.redstone.displayLink.DisplayLinkBlockEntity displayLink)
    {
        // A link that is no longer on the auto source, because it was already moved or switched
        // some other way, counts as finished.
        if (displayLink.activeSource != AUTO_STATS_LINK_SOURCE.get())
            return true;

        net.minecraft.world.level.Level level = displayLink.getLevel();
        // Without a level the link cannot be checked, so it is dropped rather than retried.
        if (level == null)
            return true;

        BlockPos sourcePosition = displayLink.getSourcePosition();
        // An unloaded source is the only case that returns false, and so the only case that keeps
        // the position queued.
        if (!level.isLoaded(sourcePosition))
            return false;

        // The source block is read from the block state at the link's source position.
        Block sourceBlock = level.getBlockState(sourcePosition).getBlock();
        // Blocks that Simulated support does not accept stay on the auto source and are not
        // checked again.
        if (!SimulatedCompatHelper.supportsStatsLinkBlock(sourceBlock))
            return true;

        // Switches to the aero source and sets refreshTicks to 0. setChanged marks the block
        // entity so the new source is saved, and sendData pushes the change to clients.
        displayLink.activeSource = AERO_STATS_LINK_SOURCE.get();
        displayLink.refreshTicks = 0;
        displayLink.setChanged();
        displayLink.sendData();
        return true;
    }
}
