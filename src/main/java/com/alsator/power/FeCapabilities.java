/*
 * Answers NeoForge capability lookups for the mod's FE (energy) blocks. During
 * RegisterCapabilitiesEvent, register binds each block entity type, a set of blocks and the cine
 * camera item to a provider. Each provider turns a queried side into an IEnergyStorage handle or
 * null. Nearly every provider is wrapped in guard, or in guardBlock for door-style blocks, so
 * NewAgeFeed can veto a side first and the block's own face rule can only narrow what is left.
 * Providers are stateless lambdas run on each lookup, reading faces and handles from the block
 * entity at that moment. One fluid handler for the water cooler is registered alongside, outside
 * the guard.
 */
package com.alsator.power;

import com.alsator.blockentity.AnnouncementComputerBE;
import com.alsator.blockentity.BiofuelBurnerBE;
import com.alsator.cinecam.CineCameraItem;
import com.alsator.registry.ModBlockEntities;
import com.alsator.registry.ModBlocks;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.ICapabilityProvider;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.energy.IEnergyStorage;

/**
 * Static-only holder that keeps nothing between lookups, so every per-side decision comes from the
 * block entity or block state queried at call time.
 */
public final class FeCapabilities {

    /**
     * Private so the class is never instantiated; register is the only entry point.
     */
    private FeCapabilities() {}

    /**
     * Hides the FE capability on every side that {@link NewAgeFeed} refuses for
     * this block entity; otherwise asks the wrapped provider.
     */
    private static <T extends BlockEntity> ICapabilityProvider<T, Direction, IEnergyStorage> guard(
            ICapabilityProvider<T, Direction, IEnergyStorage> provider) {
        // The refusal check runs before the wrapped provider, so a refused side never reaches it,
        // and a face rule inside the provider can only remove more sides, never restore one. The
        // side is handed on unchanged, including null, so NewAgeFeed and the provider see the same
        // query. Each call builds a new wrapper lambda, one per registration.
        return (entity, side) -> NewAgeFeed.refusesSide(entity, side) ? null : provider.getCapability(entity, side);
    }

    /** The block-capability twin of {@link #guard}: tests the block in the world. */
    private static <T> net.neoforged.neoforge.capabilities.IBlockCapabilityProvider<T, Direction> guardBlock(
            net.neoforged.neoforge.capabilities.IBlockCapabilityProvider<T, Direction> provider) {
        // Tests by level and position rather than by a block entity, because these providers are
        // bound to blocks and the resolved owner (door leaf, shutter unit, controller) may sit at
        // another position; the veto therefore applies to the queried block's own position.
        return (level, pos, state, entity, side) -> NewAgeFeed.refusesSideAt(level, pos, side) ? null
                : provider.getCapability(level, pos, state, entity, side);
    }

    /**
     * Each registerBlockEntity call binds one type, and the lambdas rely on that type producing the
     * named class; a mismatch would throw ClassCastException at lookup time,
     * not during registration. Most provider bodies differ only in which faces return a handle. A
     * null side means an unsided lookup, and most rules below give it the main handle.
     */
    public static void register(RegisterCapabilitiesEvent event) {
        // The feConsumer entries expose one handle on every side, and only NewAgeFeed filters
        // them; the registered type's parameter already exposes feConsumer, so no cast is needed.
        event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                ModBlockEntities.FLIGHT_CONTROL_COMPUTER.get(),
                guard((be, side) -> be.feConsumer()));
        event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                ModBlockEntities.VCC_MK_II.get(),
                guard((be, side) -> be.feConsumer()));
        event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                ModBlockEntities.VCC_MK3.get(),
                guard((be, side) -> be.feConsumer()));
        event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                ModBlockEntities.PATHFINDER_COMPUTER.get(),
                guard((be, side) -> be.feConsumer()));
        event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                ModBlockEntities.PATH_SCANNER.get(),
                guard((be, side) -> be.feConsumer()));
        event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                ModBlockEntities.BATTLE_SCREEN_DISPLAY.get(),
                guard((be, side) -> be.feConsumer()));
        event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                ModBlockEntities.HOLOGRAPHIC_PROJECTOR.get(),
                guard((be, side) -> be.feConsumer()));
        event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                ModBlockEntities.HOLOGRAPHIC_PROJECTOR_MK3.get(),
                guard((be, side) -> be.feConsumer()));
        event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                ModBlockEntities.FACTORY_LOGIC_CONTROLLER.get(),
                guard((be, side) -> be.feConsumer()));
        event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                ModBlockEntities.STAGE_LIGHT.get(),
                guard((be, side) -> be.feConsumer()));
        event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                ModBlockEntities.STAGE_LIGHT_MK2.get(),
                guard((be, side) -> be.feConsumer()));
        event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                ModBlockEntities.STATUS_TOWER_LIGHT.get(),
                guard((be, side) -> be.feConsumer()));
        event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                ModBlockEntities.STATS_DISPLAY_PANEL.get(),
                guard((be, side) -> be.feConsumer()));
        event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                ModBlockEntities.STATS_DISPLAY_MK2.get(),
                guard((be, side) -> be.feConsumer()));
        event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                ModBlockEntities.STATS_DISPLAY_MK3.get(),
                guard((be, side) -> be.feConsumer()));
        event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                ModBlockEntities.STATS_DISPLAY_MK3_CONSOLE.get(),
                guard((be, side) -> be.feConsumer()));
        event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                ModBlockEntities.STATS_ALARM.get(),
                guard((be, side) -> be.feConsumer()));
        // PA Speaker and Megaphone share one block entity class.
        event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                ModBlockEntities.PA_SPEAKER.get(),
                guard((be, side) -> be.energyHandle()));

        // The megaphone uses the same energyHandle accessor as the speaker above, with no face
        // rule of its own.
        event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                ModBlockEntities.PA_MEGAPHONE.get(),
                guard((be, side) -> be.energyHandle()));
        event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                ModBlockEntities.ANNOUNCEMENT_COMPUTER.get(),
                guard((be, side) -> {
                    // Power only through the back.
                    AnnouncementComputerBE computer = be;
                    // The null side passes as well as the back, so an unsided query still finds
                    // the handle. For example, if backFace() returns SOUTH, a query from SOUTH or
                    // null gets energyHandle(), while NORTH, EAST, UP and the rest get null.
                    return side == null || side == computer.backFace() ? computer.energyHandle() : null;
                }));
        event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                ModBlockEntities.ANNUNCIATOR.get(),
                guard((be, side) -> be.feConsumer()));
        event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                ModBlockEntities.DISPATCH_BOARD.get(),
                guard((be, side) -> be.feConsumer()));
        event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                ModBlockEntities.PRODUCTION_DETECTOR.get(),
                guard((be, side) -> be.feConsumer()));
        event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                ModBlockEntities.WALL_OUTLET.get(),
                guard((be, side) -> be.feConsumer()));
        // The placed camera's block entity uses its feConsumer on all sides. The item form
        // registered next builds a new CineCameraItem.Battery wrapping the stack on every item
        // lookup, so each wrapper is tied to the stack it was built from.
        event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                ModBlockEntities.CINE_CAMERA.get(),
                guard((be, side) -> be.feConsumer()));

        // The camera item carries its own battery.
        event.registerItem(
                Capabilities.EnergyStorage.ITEM,
                (stack, ctx) -> new CineCameraItem.Battery(stack),
                ModBlocks.CINE_CAMERA.asItem());
        event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                ModBlockEntities.TOPOLOGY_SCANNER_PROBE.get(),
                guard((be, side) -> be.feConsumer()));
        event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                ModBlockEntities.KINETIC_DYNAMO.get(),
                guard((be, side) -> be.energyHandle()));
        // The starter capacitor decides per face itself. handleFor receives the raw side, null
        // included, and its result is returned unchanged once the NewAgeFeed check has passed.
        event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                ModBlockEntities.STARTER_CAPACITOR.get(),
                guard((be, side) -> be.handleFor(side)));
        event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                ModBlockEntities.BIOFUEL_BURNER.get(),
                guard((be, side) -> {
                    // No power through the front, the top or the bottom.
                    BiofuelBurnerBE burner = be;
                    // A null side skips both tests and gets the handle; otherwise vertical faces
                    // and the front face return null. Example: with frontFace() EAST, UP and DOWN
                    // fail the horizontal test, EAST matches the front, and NORTH, SOUTH and WEST
                    // get energyHandle().
                    return side != null && (!side.getAxis().isHorizontal() || side == burner.frontFace())
                            ? null
                            : burner.energyHandle();
                }));
        event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                ModBlockEntities.SOLAR_PANEL.get(),
                guard((be, side) -> side == Direction.UP ? null : be.energyHandle()));
        // From here through the security locker, every side gets the same handle once it passes
        // the guard; each lambda takes the concrete class only to reach energyHandle().
        event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                ModBlockEntities.POWER_CONNECTOR.get(),
                guard((be, side) -> be.energyHandle()));
        event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                ModBlockEntities.CAPACITOR_BANK.get(),
                guard((be, side) -> be.energyHandle()));
        event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                ModBlockEntities.CABLE.get(),
                guard((be, side) -> be.energyHandle()));
        event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                ModBlockEntities.INDOOR_CABLE.get(),
                guard((be, side) -> be.energyHandle()));
        event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                ModBlockEntities.DIAGNOSTIC_JUNCTION.get(),
                guard((be, side) -> be.energyHandle()));
        event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                ModBlockEntities.LAMP.get(),
                guard((be, side) -> be.energyHandle()));
        event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                ModBlockEntities.SMART_HOME_PANEL.get(),
                guard((be, side) -> be.energyHandle()));
        event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                ModBlockEntities.WEATHER_PANEL.get(),
                guard((be, side) -> be.energyHandle()));
        event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                ModBlockEntities.HOME_SECURITY_PANEL.get(),
                guard((be, side) -> be.energyHandle()));
        event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                ModBlockEntities.SECURITY_SENSOR.get(),
                guard((be, side) -> be.energyHandle()));
        event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                ModBlockEntities.SECURITY_RELAY.get(),
                guard((be, side) -> be.energyHandle()));
        event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                ModBlockEntities.SECURITY_LOCKER.get(),
                guard((be, side) -> be.energyHandle()));
        // Door blocks are registered per block; each part resolves to the block
        // entity that owns the door's energy.
        event.registerBlock(
                Capabilities.EnergyStorage.BLOCK,
                guardBlock((level, pos, state, be, side) -> {
                    // The be argument is ignored. leafAt works from level, position and state to
                    // find the owning leaf, and a null result leaves that position with no energy
                    // capability at all.
                    com.alsator.blockentity.PoweredDoorBE door = com.alsator.block.PoweredDoorBlock.leafAt(level, pos, state);
                    return door == null ? null : door.energyHandle();
                }),
                ModBlocks.poweredDoorBlocks());
        event.registerBlock(
                Capabilities.EnergyStorage.BLOCK,
                guardBlock((level, pos, state, be, side) -> {
                    // Same pattern for blast shutters: unitAt maps whichever shutter block was
                    // queried to its unit, and no unit means null.
                    com.alsator.blockentity.BlastShutterBE unit = com.alsator.block.BlastShutterBlock.unitAt(level, pos, state);
                    return unit == null ? null : unit.energyHandle();
                }),
                ModBlocks.blastShutterBlocks());
        event.registerBlock(
                Capabilities.EnergyStorage.BLOCK,
                guardBlock((level, pos, state, be, side) -> {
                    // Only blocks from garageDoorFeBlocks take part. controllerFrom resolves the
                    // queried block to the door's controller entity, and a null controller gives
                    // no capability.
                    com.alsator.blockentity.GarageDoorBE gate = com.alsator.block.GarageDoorHeaderBlock.controllerFrom(level, pos, state);
                    return gate == null ? null : gate.energyHandle();
                }),
                ModBlocks.garageDoorFeBlocks());
        event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                ModBlockEntities.INDUCTION_RANGE.get(),
                guard((be, side) -> be.energyHandle()));
        event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                ModBlockEntities.SWITCH.get(),
                guard((be, side) -> be.energyHandle()));
        event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                ModBlockEntities.FLUID_PUMP.get(),
                guard((be, side) -> be.energyHandle()));
        // The input face (and the null side) take power in; the output face hands it on.
        event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                ModBlockEntities.POWER_METER.get(),
                guard((be, side) -> {
                    com.alsator.blockentity.PowerMeterBE meter = be;
                    // Null and the input face both get inputHandle, and that test runs first, so
                    // if inputFace() and outputFace() ever returned the same face the input handle
                    // would win. The output face alone gets outputHandle, and the remaining four
                    // faces get null.
                    if (side == null || side == meter.inputFace()) return meter.inputHandle();
                    return side == meter.outputFace() ? meter.outputHandle() : null;
                }));
        event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                ModBlockEntities.POWER_LIMITER.get(),
                guard((be, side) -> {
                    com.alsator.blockentity.PowerLimiterBE gate = be;
                    // The limiter repeats the meter's face rule: input or null yields inputHandle,
                    // the output face yields outputHandle, and any other face yields null.
                    if (side == null || side == gate.inputFace()) return gate.inputHandle();
                    return side == gate.outputFace() ? gate.outputHandle() : null;
                }));
        // Not wrapped in guard: the foreign face answers before the NewAgeFeed check.
        // The null side gets the grid handle.
        event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                ModBlockEntities.UNIVERSAL_POWER_COUPLER.get(),
                (be, side) -> {
                    com.alsator.blockentity.UniversalPowerCouplerBE coupler = be;
                    // The side != null test keeps an unsided query off the seam branch even if
                    // foreignFace() returned null. Because this runs before NewAgeFeed, a refusal
                    // on the foreign face cannot hide seamHandle.
                    if (side != null && side == coupler.foreignFace()) return coupler.seamHandle();
                    // Every other side, null included, now goes through the same NewAgeFeed veto
                    // that guard applies elsewhere.
                    if (NewAgeFeed.refusesSide(coupler, side)) return null;
                    // Past the veto, only the grid face and the null side get gridHandle. Example:
                    // with foreignFace() WEST and gridFace() EAST, WEST yields seamHandle, EAST
                    // and null yield gridHandle unless refused, and the other four faces yield
                    // null.
                    return side == null || side == coupler.gridFace() ? coupler.gridHandle() : null;
                });
        event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                ModBlockEntities.FE_MOTOR.get(),
                guard((be, side) -> be.energyHandle()));
        event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                ModBlockEntities.PORTABLE_POWER_INTERFACE.get(),
                guard((be, side) -> {
                    // Every face but the front takes power.
                    com.alsator.blockentity.PortablePowerInterfaceBE device = be;
                    // Only an exact match with front() is closed, so a null side gets the handle
                    // as long as front() does not itself return null.
                    return side == device.front() ? null : device.energyHandle();
                }));
        event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                ModBlockEntities.TRACK_FEEDER.get(),
                guard((be, side) -> {
                    // Power only through the back.
                    com.alsator.blockentity.TrackFeederBE feeder = be;
                    // Same back-only rule as the announcement computer: null or backFace() gets
                    // energyHandle, and every other face gets null.
                    return side == null || side == feeder.backFace() ? feeder.energyHandle() : null;
                }));
        event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                ModBlockEntities.ARC_FURNACE.get(),
                guard((be, side) -> be.energyHandle()));
        event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                ModBlockEntities.INDUCTION_SMELTER.get(),
                guard((be, side) -> {
                    // Power only through the back.
                    com.alsator.blockentity.InductionSmelterBE smelter = be;
                    return side == null || side == smelter.backFace() ? smelter.energyHandle() : null;
                }));
        event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                ModBlockEntities.COFFEE_MACHINE.get(),
                guard((be, side) -> {
                    // Power only through the back.
                    com.alsator.blockentity.CoffeeMachineBE machine = be;
                    return side == null || side == machine.backFace() ? machine.energyHandle() : null;
                }));
        event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                ModBlockEntities.WATER_COOLER.get(),
                guard((be, side) -> {
                    com.alsator.blockentity.WaterCoolerBE cooler = be;
                    // The cooler's energy here and its fluid handler further down share the same
                    // back-face test, so both capabilities are offered only on backFace() and to
                    // unsided queries.
                    return side == null || side == cooler.backFace() ? cooler.energyHandle() : null;
                }));
        event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                ModBlockEntities.AIR_FRYER.get(),
                guard((be, side) -> {
                    com.alsator.blockentity.AirFryerBE fryer = be;
                    return side == null || side == fryer.backFace() ? fryer.energyHandle() : null;
                }));
        event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                ModBlockEntities.BULK_WASHER.get(),
                guard((be, side) -> {
                    com.alsator.blockentity.BulkWasherBE washer = be;
                    return side == null || side == washer.backFace() ? washer.energyHandle() : null;
                }));
        event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                ModBlockEntities.TOASTER.get(),
                guard((be, side) -> {
                    // Power through the sides, not the top or bottom.
                    com.alsator.blockentity.ToasterBE toaster = be;
                    // Only the axis is tested, so the front, whichever face it is, counts as a
                    // side here. UP and DOWN are the only faces that get null, and a null side
                    // gets the handle.
                    return side == null || side.getAxis().isHorizontal()
                            ? toaster.energyHandle() : null;
                }));
        event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                ModBlockEntities.BREAD_SLICER.get(),
                guard((be, side) -> {
                    // Power through the sides, not the top or bottom.
                    com.alsator.blockentity.BreadSlicerBE slicer = be;
                    return side == null || side.getAxis().isHorizontal()
                            ? slicer.energyHandle() : null;
                }));
        event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                ModBlockEntities.VACUUM_COLLECTOR.get(),
                guard((be, side) -> {
                    // No power through the facing side, the top or the bottom.
                    com.alsator.blockentity.VacuumCollectorBE node = be;
                    // Same shape as the burner rule, keyed on facing() instead: null passes,
                    // vertical faces and the facing side fail, and the three other horizontal
                    // faces get energyHandle().
                    return side != null && (!side.getAxis().isHorizontal() || side == node.facing())
                            ? null : node.energyHandle();
                }));
        event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                ModBlockEntities.VACUUM_CLEANER.get(),
                guard((be, side) -> {
                    // No power through the facing side, the top or the bottom.
                    com.alsator.blockentity.VacuumCleanerBE node = be;
                    // The vacuum cleaner uses the identical test; for example, facing() NORTH
                    // leaves EAST, SOUTH and WEST open.
                    return side != null && (!side.getAxis().isHorizontal() || side == node.facing())
                            ? null : node.energyHandle();
                }));
        event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                ModBlockEntities.VACUUM_SNIFFER.get(),
                guard((be, side) -> {
                    // Every face but the facing one takes power.
                    com.alsator.blockentity.VacuumSnifferBE probe = be;
                    // Unlike the collector, vertical faces stay open here. The side != null test
                    // means a null query gets the handle even if facing() were null.
                    return side != null && side == probe.facing() ? null : probe.energyHandle();
                }));
        event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                ModBlockEntities.MOB_REPELLER.get(),
                guard((be, side) -> {
                    com.alsator.blockentity.MobRepellerBE field = be;
                    // takesPowerOn receives the raw side, null included, so the repeller's own
                    // code decides every face, unsided queries among them.
                    return field.takesPowerOn(side) ? field.energyHandle() : null;
                }));
        event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                ModBlockEntities.SEISMIC_SCANNER.get(),
                guard((be, side) -> {
                    com.alsator.blockentity.SeismicScannerBE scanner = be;
                    // The scanner, and the spark crown after it, delegate the same way to their
                    // own takesPowerOn, with the guard still applied first.
                    return scanner.takesPowerOn(side) ? scanner.energyHandle() : null;
                }));
        event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                ModBlockEntities.SPARK_CROWN.get(),
                guard((be, side) -> {
                    com.alsator.blockentity.SparkCrownBE crown = be;
                    return crown.takesPowerOn(side) ? crown.energyHandle() : null;
                }));
        event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                ModBlockEntities.OVEN.get(),
                guard((be, side) -> {
                    com.alsator.blockentity.OvenBE oven = be;
                    // The oven follows the burner's rule with frontFace(): it is open on null and
                    // on the three horizontal faces other than the front.
                    return side != null && (!side.getAxis().isHorizontal() || side == oven.frontFace())
                            ? null : oven.energyHandle();
                }));
        // This fluid registration is not wrapped in guard, so NewAgeFeed has no say over fluid
        // access; only the back-face rule applies.
        event.registerBlockEntity(
                Capabilities.FluidHandler.BLOCK,
                ModBlockEntities.WATER_COOLER.get(),
                (be, side) -> {
                    com.alsator.blockentity.WaterCoolerBE cooler = be;
                    return side == null || side == cooler.backFace() ? cooler.fluidHandle() : null;
                });
        event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                ModBlockEntities.PDU_CABINET.get(),
                guard((be, side) -> {
                    // The null side gets the whole cell, the back face the output,
                    // and every other face its own input.
                    com.alsator.blockentity.PduCabinetBE cabinet = be;
                    // The null check must come first, or an unsided query would fall through to
                    // inputHandle(null) instead of the whole cell. inputHandle receives the side,
                    // so each face can be given its own input. Example: with backFace() NORTH, a
                    // query from NORTH gets backOutputHandle() and UP gets inputHandle(UP).
                    if (side == null) return cabinet.energyHandle();
                    return side == cabinet.backFace() ? cabinet.backOutputHandle() : cabinet.inputHandle(side);
                }));
        event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                ModBlockEntities.POWER_DISTRIBUTION_UNIT.get(),
                guard((be, side) -> {
                    com.alsator.blockentity.PowerDistributionUnitBE pdu = be;
                    // The distribution unit repeats the cabinet's rule: null gets the full handle,
                    // backFace() gets the output, and any other face gets inputHandle(side).
                    if (side == null) return pdu.energyHandle();
                    return side == pdu.backFace() ? pdu.backOutputHandle() : pdu.inputHandle(side);
                }));
    }
}
