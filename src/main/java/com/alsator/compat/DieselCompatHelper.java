/*
 * Reads live state from the diesel add-on's block entities (engines, distillation towers,
 * pumpjacks, burners, oil barrels) and turns it into named metric samples for instrument readouts
 * and display-link auto data. Each add-on type is recognised by class or registry name and probed
 * through reflection, so a missing method or field becomes zero, false or an absent sample rather
 * than an error. Callers enter through readSource or emitAutoData. Both first map the given block
 * or block entity to the real source, so a pumpjack part becomes its hole and a multi-block part
 * becomes its controller, and both reuse a per-tick readout cache. emitAutoData tries a
 * fuel-reserve readout, then a grouped engine readout, then a single-source readout, guided by
 * settings stored in the caller's display-link tag.
 */
package com.alsator.compat;

import com.alsator.ModConfiguration;
import com.alsator.blockentity.IAutoDataReceiver;
import com.alsator.data.MetricType;
import com.alsator.util.InstrumentSourceHelper;
import com.alsator.util.KineticNetworkMetrics;
import com.simibubi.create.content.fluids.tank.FluidTankBlockEntity;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

import org.jetbrains.annotations.Nullable;

/**
 * Optional Create Diesel Generators instrumentation support.
 */
public final class DieselCompatHelper {

    /**
     * Display-link tag key holding the explicit grouped-engine choice; when it is absent,
     * isMultiStructureMode decides from the engine's own shape.
     */
    public static final String DISPLAY_LINK_MULTI_TAG = "CreateStatsDieselMulti";
    /**
     * Boolean key for the fuel-reserve switch; its presence alone also counts as an explicit
     * configuration in hasFuelReserveConfig.
     */
    private static final String DISPLAY_LINK_FUEL_RESERVE_TAG = "CreateStatsDieselFuelReserve";
    /**
     * Key for the chosen fuel type, written in the normalised form taken from FUEL_RESERVE_TYPES.
     */
    private static final String DISPLAY_LINK_FUEL_RESERVE_TYPE_TAG = "CreateStatsDieselFuelReserveType";
    /**
     * Source type reported for merged multi-engine readouts; curatedMetrics treats it as an engine
     * type.
     */
    private static final String GROUP_SOURCE_TYPE = "Diesel Engine Group";
    private static final String FUEL_RESERVE_SOURCE_TYPE = "Diesel Fuel Reserve";
    private static final String FUEL_AUTO = "auto";
    private static final String FUEL_OFF = "off";
    /**
     * The order here is the cycle order used by nextFuelReserveType, and membership here is what
     * normalizeFuelReserveType accepts; any other string collapses to auto.
     */
    private static final String[] FUEL_RESERVE_TYPES = new String[] {
        FUEL_AUTO, "diesel", "gasoline", "biodiesel", "ethanol", "plantoil", FUEL_OFF
    };
    /**
     * Cap on positions visited by the group flood fill; rejected positions count as well, so a
     * large shaft network ends the scan early.
     */
    private static final int MAX_GROUP_SCAN_BLOCKS = 96;
    /**
     * Half-width of the cube scanned for a pumpjack hole: a radius of 14 gives a cube 29 blocks
     * wide, 24,389 positions per scan.
     */
    private static final int PUMPJACK_PART_SCAN_RADIUS = 14;

    /**
     * Manhattan distance from the starting controller beyond which the group scan neither visits
     * nor enqueues positions.
     */
    private static final int MAX_GROUP_DISTANCE = 12;

    /**
     * Exact class names checked by matches; the is* helpers also accept suffix matches, so related
     * classes are recognised too.
     */
    private static final String NORMAL_ENGINE_BE =
        "com.jesz.createdieselgenerators.content.diesel_engine.normal.DieselEngineBlockEntity";
    private static final String MODULAR_ENGINE_BE =
        "com.jesz.createdieselgenerators.content.diesel_engine.modular.ModularDieselEngineBlockEntity";
    private static final String HUGE_ENGINE_BE =
        "com.jesz.createdieselgenerators.content.diesel_engine.huge.HugeDieselEngineBlockEntity";
    private static final String DISTILLATION_TANK_BE =
        "com.jesz.createdieselgenerators.content.distillation.DistillationTankBlockEntity";
    private static final String PUMPJACK_HOLE_BE =
        "com.jesz.createdieselgenerators.content.pumpjack.PumpjackHoleBlockEntity";
    private static final String BURNER_BE =
        "com.jesz.createdieselgenerators.content.burner.BurnerBlockEntity";
    private static final String OIL_BARREL_BE =
        "com.jesz.createdieselgenerators.content.oil_barrel.OilBarrelBlockEntity";

    /**
     * Registry paths under the add-on namespace that the stats link accepts outright;
     * supportsStatsLinkBlock adds looser substring checks on top of these.
     */
    private static final Set<String> DIESEL_BLOCK_PATHS = Set.of(
        "diesel_engine",
        "large_diesel_engine",
        "modular_diesel_engine",
        "huge_diesel_engine",
        "distillation_tank",
        "pumpjack_hole",
        "pumpjack_bearing",
        "pumpjack_bearing_b",
        "pumpjack_crank",
        "pumpjack_head",
        "burner",
        "oil_barrel"
    );

    /**
     * Holds one readout per block entity, valid only for the game tick in which it was taken; weak
     * keys let discarded block entities drop out without an explicit removal.
     */
    private static final Map<BlockEntity, CachedReadout> READOUT_CACHE = new WeakHashMap<>();

    private DieselCompatHelper() {}

    /**
     * Requires the add-on to be loaded as well as a recognised source, and pumpjack parts that
     * trace to a hole count as sources.
     */
    public static boolean supportsCompactAutoRead(@Nullable BlockEntity blockEntity) {
        return DieselCompat.isAvailable() && isDieselSource(blockEntity);
    }

    /**
     * Same answer as the compact check; both kinds of auto read cover the same sources.
     */
    public static boolean supportsAutoRead(@Nullable BlockEntity blockEntity) {
        return supportsCompactAutoRead(blockEntity);
    }

    /**
     * Checks the block's registry id first; only blocks with no id, or with an id outside the
     * add-on namespace, fall through to the class-name test.
     */
    public static boolean supportsStatsLinkBlock(@Nullable Block block) {
        if (!DieselCompat.isAvailable() || block == null) {
            return false;
        }
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
        if (id != null && "createdieselgenerators".equals(id.getNamespace())) {
            String path = id.getPath();
            return DIESEL_BLOCK_PATHS.contains(path)
                || path.contains("pumpjack")
                || path.contains("diesel_engine")
                || path.contains("distillation")
                || path.contains("oil_barrel")
                || path.equals("burner");
        }
        String className = block.getClass().getName();
        return className.startsWith("com.jesz.createdieselgenerators.")
            && (className.contains("DieselEngine")
                || className.contains("DistillationTank")
                || className.contains("Pumpjack")
                || className.contains("Burner")
                || className.contains("OilBarrel"));
    }

    /**
     * True for non-diesel blocks, such as ordinary tanks, whose fluid handler holds at least one
     * recognised fuel; an auto read returns null for empty tanks and for unrecognised fluids, so
     * those give false.
     */
    public static boolean isFuelReserveCandidate(@Nullable BlockEntity blockEntity) {
        return blockEntity != null
            && !isDieselSource(blockEntity)
            && readFuelReserve(blockEntity, FUEL_AUTO, false) != null;
    }

    /**
     * Presence of either key counts as explicit; the stored values are not inspected.
     */
    public static boolean hasFuelReserveConfig(@Nullable CompoundTag config) {
        return config != null
            && (config.contains(DISPLAY_LINK_FUEL_RESERVE_TAG)
                || config.contains(DISPLAY_LINK_FUEL_RESERVE_TYPE_TAG));
    }

    /**
     * An explicit switch wins, but a stored type of off still disables it; without the key, the
     * block is enabled only when it looks like a fuel reserve.
     */
    public static boolean isFuelReserveEnabled(@Nullable CompoundTag config,
                                               @Nullable BlockEntity blockEntity) {
        if (config != null && config.contains(DISPLAY_LINK_FUEL_RESERVE_TAG)) {
            return config.getBoolean(DISPLAY_LINK_FUEL_RESERVE_TAG)
                && !FUEL_OFF.equals(getFuelReserveType(config, blockEntity));
        }
        return isFuelReserveCandidate(blockEntity);
    }

    /**
     * A stored type wins after normalisation. Otherwise the detected kind is returned, which is
     * mixed when tanks hold different fuels; readFuelReserve later normalises mixed back to auto.
     */
    public static String getFuelReserveType(@Nullable CompoundTag config,
                                            @Nullable BlockEntity blockEntity) {
        if (config != null && config.contains(DISPLAY_LINK_FUEL_RESERVE_TYPE_TAG)) {
            return normalizeFuelReserveType(config.getString(DISPLAY_LINK_FUEL_RESERVE_TYPE_TAG));
        }
        FuelReserveInfo info = blockEntity == null ? null : readFuelReserve(blockEntity, FUEL_AUTO, false);
        return info == null || info.fuelKind().isEmpty() ? FUEL_AUTO : info.fuelKind();
    }

    /**
     * Steps to the next entry and wraps: diesel gives gasoline, and off at index 6 gives (6+1)%7 =
     * 0, which is auto. Unknown input normalises to auto, so its result is diesel.
     */
    public static String nextFuelReserveType(String currentType) {
        String normalized = normalizeFuelReserveType(currentType);
        for (int i = 0; i < FUEL_RESERVE_TYPES.length; i++) {
            if (FUEL_RESERVE_TYPES[i].equals(normalized)) {
                return FUEL_RESERVE_TYPES[(i + 1) % FUEL_RESERVE_TYPES.length];
            }
        }
        return FUEL_AUTO;
    }

    /**
     * Disabling stores type off, so isFuelReserveEnabled later sees both a false switch and an off
     * type; enabling with type off also stores false.
     */
    public static void setFuelReserveMode(CompoundTag config, boolean enabled, String type) {
        String requestedType = enabled ? normalizeFuelReserveType(type) : FUEL_OFF;
        config.putBoolean(DISPLAY_LINK_FUEL_RESERVE_TAG, enabled && !FUEL_OFF.equals(requestedType));
        config.putString(DISPLAY_LINK_FUEL_RESERVE_TYPE_TAG, requestedType);
    }

    /**
     * Engines are named by exact class first and then by registry path, so a large_diesel_engine
     * block also reports as modular. Pumpjack parts are only named Oil Pumpjack when a hole can be
     * found for them.
     */
    public static String getSourceType(@Nullable BlockEntity blockEntity) {
        if (blockEntity == null) return "";
        if (isDieselEngine(blockEntity)) {
            if (matches(blockEntity, MODULAR_ENGINE_BE)) return "Modular Diesel Engine";
            if (matches(blockEntity, HUGE_ENGINE_BE)) return "Huge Diesel Engine";
            ResourceLocation id = BuiltInRegistries.BLOCK.getKey(blockEntity.getBlockState().getBlock());
            if (id != null) {
                if ("large_diesel_engine".equals(id.getPath()) || "modular_diesel_engine".equals(id.getPath())) {
                    return "Modular Diesel Engine";
                }
                if ("huge_diesel_engine".equals(id.getPath())) {
                    return "Huge Diesel Engine";
                }
            }
            return "Diesel Engine";
        }
        if (isDistillationTank(blockEntity)) return "Diesel Distillation Tower";
        if (isPumpjackHole(blockEntity) || resolvePumpjackHole(blockEntity) != null) return "Oil Pumpjack";
        if (isDieselBurner(blockEntity)) return "Diesel Burner";
        if (isOilBarrel(blockEntity)) return "Oil Barrel";
        return "";
    }

    /**
     * For the rest of the tick a cached readout is returned, whatever side is asked for. Engines
     * get fuel metrics from the controller's fluid handler plus engine metrics; every other source
     * goes through readProcessSource.
     */
    @Nullable
    public static InstrumentSourceHelper.SourceReadout readSource(BlockEntity source,
                                                                  @Nullable Direction side) {
        // A pumpjack part is swapped for its hole here, so the hole is also the cache key.
        BlockEntity diesel = resolveDieselSource(source == null ? null : source.getLevel(),
            source == null ? null : source.getBlockPos(), source);
        if (!DieselCompat.isAvailable() || !isDieselSource(diesel)) {
            return null;
        }
        // A hit skips every reflective read, so several links or group scans reading the same
        // block in one tick share one result.
        InstrumentSourceHelper.SourceReadout cached = getCachedReadout(diesel);
        if (cached != null) return cached;
        if (!isDieselEngine(diesel)) {
            InstrumentSourceHelper.SourceReadout fallback = readProcessSource(diesel, side);
            if (fallback != null) {
                cacheReadout(diesel, fallback);
            }
            return fallback;
        }

        // Fuel is read from the controller, which holds the tank for a multi-block engine, while
        // engine flags look at both the engine block and its controller.
        BlockEntity controller = resolveController(diesel);
        Map<String, InstrumentSourceHelper.MetricSample> metrics = new LinkedHashMap<>();
        putFuelMetrics(metrics, controller, side);
        putEngineMetrics(metrics, diesel, controller);
        if (metrics.isEmpty()) {
            return null;
        }

        InstrumentSourceHelper.SourceReadout readout = new InstrumentSourceHelper.SourceReadout(
            getSourceType(diesel), InstrumentSourceHelper.SourceKind.KINETIC_STRESS, metrics);
        cacheReadout(diesel, readout);
        return readout;
    }

    /**
     * Position-based entry. When the position has no block entity, only a pumpjack block leads to
     * a readout, through a scan for the nearest hole.
     */
    @Nullable
    public static InstrumentSourceHelper.SourceReadout readSource(@Nullable Level level,
                                                                  @Nullable BlockPos pos,
                                                                  @Nullable Direction side) {
        BlockEntity blockEntity = resolveDieselSource(level, pos,
            level == null || pos == null ? null : level.getBlockEntity(pos));
        return blockEntity == null ? null : readSource(blockEntity, side);
    }

    /**
     * Grouping applies only to engines; when no group or level can be found, the single-source
     * read is used instead.
     */
    @Nullable
    public static InstrumentSourceHelper.SourceReadout readSource(BlockEntity source,
                                                                  @Nullable Direction side,
                                                                  boolean scanGroup) {
        if (scanGroup && isDieselEngine(source)) {
            GroupedEngineReadout grouped = readGroupedEngineSource(source);
            if (grouped != null) {
                return grouped.readout();
            }
        }
        return readSource(source, side);
    }

    /**
     * Takes the level from the source so a pumpjack part can still be traced to its hole.
     */
    public static boolean emitAutoData(IAutoDataReceiver receiver, BlockPos blockPos,
                                       BlockEntity source) {
        return emitAutoData(receiver, blockPos, source, null);
    }

    public static boolean emitAutoData(IAutoDataReceiver receiver, BlockPos blockPos,
                                       BlockEntity source, @Nullable CompoundTag config) {
        return emitAutoData(receiver, blockPos, source, config, source == null ? null : source.getLevel());
    }

    /**
     * Tries the three readouts in priority order and returns true as soon as one of them has
     * written samples. Every path calls setSourceType before any onAutoData, so the receiver
     * learns the type first.
     */
    public static boolean emitAutoData(IAutoDataReceiver receiver, BlockPos blockPos,
                                       @Nullable BlockEntity source, @Nullable CompoundTag config,
                                       @Nullable Level level) {
        BlockEntity diesel = resolveDieselSource(level, blockPos, source);
        if (diesel == null) {
            return false;
        }
        // If the config switch is set, a fuel-reserve readout takes precedence even for diesel
        // sources; it returns false when no reserve can be read, which lets the other readouts
        // run.
        if (isFuelReserveEnabled(config, diesel) && emitFuelReserveData(receiver, blockPos, diesel, config)) {
            return true;
        }
        if (isDieselEngine(diesel) && isMultiStructureMode(config, diesel)) {
            // Grouped samples are reported at the group anchor, the smallest engine position,
            // instead of blockPos, so links on the same group report one position.
            GroupedEngineReadout grouped = readGroupedEngineSource(diesel);
            if (grouped != null && !grouped.readout().metrics().isEmpty()) {
                receiver.setSourceType(grouped.readout().sourceType());
                // Raw mode sends every sample; otherwise only the whitelist for the source type is
                // sent.
                Collection<InstrumentSourceHelper.MetricSample> metrics =
                    (shouldShowRawMetrics() ? grouped.readout().metrics() : curatedMetrics(grouped.readout())).values();
                for (InstrumentSourceHelper.MetricSample metric : metrics) {
                    receiver.onAutoData(grouped.anchor(), grouped.readout().sourceType(),
                        metric.metricId(), metric.label(), metric.value(), metric.type());
                }
                return true;
            }
        }
        // Single-source path, also reached when grouped mode yields no samples.
        InstrumentSourceHelper.SourceReadout readout = readSource(diesel, null);
        if (readout == null || readout.metrics().isEmpty()) {
            return false;
        }
        receiver.setSourceType(readout.sourceType());
        Collection<InstrumentSourceHelper.MetricSample> metrics =
            (shouldShowRawMetrics() ? readout.metrics() : curatedMetrics(readout)).values();
        for (InstrumentSourceHelper.MetricSample metric : metrics) {
            receiver.onAutoData(blockPos, readout.sourceType(), metric.metricId(), metric.label(),
                metric.value(), metric.type());
        }
        return true;
    }

    /**
     * Emits five fixed samples plus, for a single known fuel, a per-type amount whose id embeds
     * the type, such as reserve_diesel_amount. The reserve_links sample is always 1.
     */
    private static boolean emitFuelReserveData(IAutoDataReceiver receiver, BlockPos blockPos,
                                               BlockEntity blockEntity,
                                               @Nullable CompoundTag config) {
        String reserveType = getFuelReserveType(config, blockEntity);
        // Passing whether the config is explicit lets a chosen fuel with no matching fluid still
        // produce a zero reading instead of nothing.
        FuelReserveInfo reserve = readFuelReserve(blockEntity, reserveType, hasFuelReserveConfig(config));
        if (reserve == null) {
            return false;
        }
        receiver.setSourceType(FUEL_RESERVE_SOURCE_TYPE);
        receiver.onAutoData(blockPos, FUEL_RESERVE_SOURCE_TYPE, "reserve_fuel_amount",
            reserve.label() + " Reserve (mB)", reserve.amount(), MetricType.FLUID_MB);
        receiver.onAutoData(blockPos, FUEL_RESERVE_SOURCE_TYPE, "reserve_fuel_capacity",
            "Reserve Capacity (mB)", reserve.capacity(), MetricType.FLUID_MB);
        receiver.onAutoData(blockPos, FUEL_RESERVE_SOURCE_TYPE, "reserve_fuel_fill_pct",
            "Reserve Fuel %", reserve.fillPercent(), MetricType.FILL_LEVEL);
        receiver.onAutoData(blockPos, FUEL_RESERVE_SOURCE_TYPE, "reserve_fuel_mismatch",
            "Reserve Mismatch", reserve.mismatch() ? 1F : 0F, MetricType.BOOLEAN_FLAG);
        receiver.onAutoData(blockPos, FUEL_RESERVE_SOURCE_TYPE, "reserve_links",
            "Reserve Links", 1F, MetricType.GENERIC);
        String exactType = reserve.fuelKind().isEmpty() ? FUEL_AUTO : reserve.fuelKind();
        // Neither auto nor mixed names a single fuel, so no per-type sample is emitted for them.
        if (!FUEL_AUTO.equals(exactType) && !"mixed".equals(exactType)) {
            receiver.onAutoData(blockPos, FUEL_RESERVE_SOURCE_TYPE, "reserve_" + exactType + "_amount",
                reserve.label() + " (mB)", reserve.amount(), MetricType.FLUID_MB);
        }
        return true;
    }

    public static boolean isDieselSourceBlockEntity(@Nullable BlockEntity blockEntity) {
        return DieselCompat.isAvailable() && isDieselSource(blockEntity);
    }

    public static boolean isDieselEngineBlockEntity(@Nullable BlockEntity blockEntity) {
        return DieselCompat.isAvailable() && isDieselEngine(blockEntity);
    }

    /**
     * An explicit tag wins. Otherwise modular engines, huge engines and shaft-linked groups with
     * more than one controller default to grouped mode; the default runs a group scan, so it costs
     * more than a tag lookup.
     */
    public static boolean isMultiStructureMode(@Nullable CompoundTag displayLinkTag,
                                               @Nullable BlockEntity blockEntity) {
        if (displayLinkTag != null && displayLinkTag.contains(DISPLAY_LINK_MULTI_TAG)) {
            return displayLinkTag.getBoolean(DISPLAY_LINK_MULTI_TAG);
        }
        return isDefaultMultiEngine(blockEntity);
    }

    /**
     * Writing the key, with either value, overrides the shape-based default from then on.
     */
    public static void setMultiStructureMode(CompoundTag displayLinkTag, boolean enabled) {
        displayLinkTag.putBoolean(DISPLAY_LINK_MULTI_TAG, enabled);
    }

    /**
     * Non-engines get their own one-block box; engines get the box around every engine found by
     * the group scan.
     */
    @Nullable
    public static AABB getDieselGroupBounds(@Nullable BlockEntity blockEntity) {
        if (!isDieselEngine(blockEntity)) {
            return blockEntity == null ? null : new AABB(blockEntity.getBlockPos());
        }
        DieselEngineGroup group = detectEngineGroup(blockEntity);
        return group == null ? new AABB(blockEntity.getBlockPos()) : group.bounds();
    }

    /**
     * Sums amount and capacity over all tanks and names the first non-empty fluid. For tanks
     * holding 500 of 1000 and 0 of 1000, fill is 500*100/2000 = 25%. Fill is published under two
     * ids for receivers that expect either one, and infinite fuel is always reported as 0.
     */
    private static void putFuelMetrics(Map<String, InstrumentSourceHelper.MetricSample> metrics,
                                       BlockEntity blockEntity, @Nullable Direction side) {
        IFluidHandler fluidHandler = resolveFluidHandler(blockEntity, side);
        if (fluidHandler == null) return;

        float fuelMb = 0F;
        float capacityMb = 0F;
        String activeFluid = "";
        for (int i = 0; i < fluidHandler.getTanks(); i++) {
            FluidStack fluidStack = fluidHandler.getFluidInTank(i);
            fuelMb += fluidStack.getAmount();
            capacityMb += fluidHandler.getTankCapacity(i);
            if (activeFluid.isEmpty() && !fluidStack.isEmpty()) {
                activeFluid = fluidStack.getHoverName().getString();
            }
        }

        // Zero capacity gives 0 rather than a division by zero.
        float burnPct = capacityMb > 0F ? (fuelMb * 100F) / capacityMb : 0F;
        putSample(metrics, "fuel_fill_pct", "Fuel %", burnPct, MetricType.FILL_LEVEL);
        putSample(metrics, "burn_pct", "Burn %", burnPct, MetricType.FILL_LEVEL);
        putSample(metrics, "fuel_amount", "Fuel Amount (mB)", fuelMb, MetricType.FLUID_MB);
        putSample(metrics, "fuel_capacity", "Fuel Capacity (mB)", capacityMb, MetricType.FLUID_MB);
        putSample(metrics, "fuel_infinite", "Infinite Fuel", 0F, MetricType.BOOLEAN_FLAG);
        if (!activeFluid.isEmpty()) {
            putSample(metrics, "fuel_present", "Fuel " + activeFluid, 1F, MetricType.BOOLEAN_FLAG);
        }
    }

    /**
     * Fluid samples come from the controller, so a multi-block tower or barrel reports its whole
     * volume. The source kind is BOILER for burners and FLUID_STORAGE for everything else.
     */
    @Nullable
    private static InstrumentSourceHelper.SourceReadout readProcessSource(
        BlockEntity source, @Nullable Direction side) {
        BlockEntity controller = resolveController(source);
        Map<String, InstrumentSourceHelper.MetricSample> metrics = new LinkedHashMap<>();
        putProcessFluidMetrics(metrics, controller, side);
        putProcessMetrics(metrics, source, controller);
        if (metrics.isEmpty()) {
            return null;
        }

        String sourceType = getSourceType(source);
        InstrumentSourceHelper.SourceKind sourceKind = isDieselBurner(source)
            ? InstrumentSourceHelper.SourceKind.BOILER
            : InstrumentSourceHelper.SourceKind.FLUID_STORAGE;
        return new InstrumentSourceHelper.SourceReadout(sourceType, sourceKind, metrics);
    }

    /**
     * Same summing as putFuelMetrics but with fluid ids; fill and capacity are each published
     * under two ids.
     */
    private static void putProcessFluidMetrics(Map<String, InstrumentSourceHelper.MetricSample> metrics,
                                               BlockEntity blockEntity, @Nullable Direction side) {
        IFluidHandler fluidHandler = resolveFluidHandler(blockEntity, side);
        if (fluidHandler == null) return;

        float amountMb = 0F;
        float capacityMb = 0F;
        String fluidName = "";
        for (int i = 0; i < fluidHandler.getTanks(); i++) {
            FluidStack fluidStack = fluidHandler.getFluidInTank(i);
            amountMb += fluidStack.getAmount();
            capacityMb += fluidHandler.getTankCapacity(i);
            if (fluidName.isEmpty() && !fluidStack.isEmpty()) {
                fluidName = fluidStack.getHoverName().getString();
            }
        }

        float fillPct = capacityMb > 0F ? amountMb * 100F / capacityMb : 0F;
        putSample(metrics, "fluid_fill_pct", "Fluid %", fillPct, MetricType.FILL_LEVEL);
        putSample(metrics, "tank_fill", "Tank Fill %", fillPct, MetricType.FILL_LEVEL);
        putSample(metrics, "fluid_amount", "Fluid Amount (mB)", amountMb, MetricType.FLUID_MB);
        putSample(metrics, "fluid_capacity", "Fluid Capacity (mB)", capacityMb, MetricType.FLUID_MB);
        putSample(metrics, "tank_capacity", "Tank Capacity (mB)", capacityMb, MetricType.FLUID_MB);
        if (!fluidName.isEmpty()) {
            putSample(metrics, "fluid_present", "Fluid " + fluidName, 1F, MetricType.BOOLEAN_FLAG);
        }
    }

    /**
     * Only the first matching source type is handled, since each branch returns early. Structure
     * sizes are read from the controller, while pumpjack and burner fields are read from the
     * source itself.
     */
    private static void putProcessMetrics(
        Map<String, InstrumentSourceHelper.MetricSample> metrics,
        BlockEntity source, BlockEntity controller) {
        if (isDistillationTank(source)) {
            // Progress is clamped to 0..1 and shown inverted, so a progress of 0.25 reports 75%.
            float cookingTicks = Math.max(0F, Math.min(1F, readFieldFloat(controller, "progress")));
            // Counts as processing when processingTime or progress is above zero; readFieldFloat
            // yields 0 for a field it cannot read.
            boolean processing = readFieldFloat(controller, "processingTime") > 0F || cookingTicks > 0F;
            putSample(metrics, "processing", "Processing", processing ? 1F : 0F, MetricType.BOOLEAN_FLAG);
            putSample(metrics, "process_progress_pct", "Process %",
                processing ? (1F - cookingTicks) * 100F : 0F, MetricType.FILL_LEVEL);
            // Sizes floor at 1, so a size that cannot be read shows one block rather than zero.
            putSample(metrics, "tower_width", "Tower Width",
                Math.max(1F, invokeFloat(controller, "getWidth")), MetricType.GENERIC);
            putSample(metrics, "tower_height", "Tower Height",
                Math.max(1F, invokeFloat(controller, "getHeight")), MetricType.GENERIC);
            putSample(metrics, "tower_blocks", "Tower Tanks",
                Math.max(1F, invokeFloat(controller, "getTotalTankSize")), MetricType.GENERIC);
            Object heatLevel = invoke(controller, "getHeat");
            // Uses the heat enum's ordinal, trying getHeat first and then the highestHeatLevel
            // field; the -1 from enumOrdinal means neither was an enum, and the sample is left
            // out.
            float heat = heatLevel != null ? enumOrdinal(heatLevel) : enumOrdinal(readField(controller, "highestHeatLevel"));
            if (heat >= 0F) {
                putSample(metrics, "heat_level", "Heat Level", heat, MetricType.HEAT_LEVEL);
            }
            return;
        }
        // Oil amount and pipe length are raw field values read from the hole itself.
        if (isPumpjackHole(source)) {
            putSample(metrics, "oil_remaining_mb", "Oil Remaining (mB)",
                readFieldFloat(source, "oilAmount"), MetricType.FLUID_MB);
            putSample(metrics, "pumpjack_started", "Pumpjack Started",
                readFieldBoolean(source, "started") ? 1F : 0F, MetricType.BOOLEAN_FLAG);
            putSample(metrics, "pumpjack_valid", "Pipe Valid",
                readFieldBoolean(source, "valid") ? 1F : 0F, MetricType.BOOLEAN_FLAG);
            putSample(metrics, "pipe_length", "Pipe Length",
                Math.max(0F, readFieldFloat(source, "pipeLength")), MetricType.GENERIC);
            return;
        }
        if (isDieselBurner(source)) {
            // Heat floors at 0 and the valve is clamped to 0..1 before scaling, so a valveState of
            // 0.4 shows 40%; the burner counts as lit whenever heat is above 0.
            float heat = Math.max(0F, readFieldFloat(source, "heat"));
            float valve = Math.max(0F, Math.min(1F, readFieldFloat(source, "valveState")));
            putSample(metrics, "burner_heat", "Burner Heat", heat, MetricType.HEAT_LEVEL);
            putSample(metrics, "valve_pct", "Valve %", valve * 100F, MetricType.FILL_LEVEL);
            putSample(metrics, "burner_lit", "Burner Lit", heat > 0F ? 1F : 0F, MetricType.BOOLEAN_FLAG);
            putSample(metrics, "redstone_power", "Redstone Power",
                readFieldBoolean(source, "redstonePower") ? 1F : 0F, MetricType.BOOLEAN_FLAG);
            return;
        }
        // Barrels only add structure size here; their fluid samples come from
        // putProcessFluidMetrics.
        if (isOilBarrel(source)) {
            putSample(metrics, "barrel_width", "Barrel Width",
                Math.max(1F, invokeFloat(controller, "getWidth")), MetricType.GENERIC);
            putSample(metrics, "barrel_height", "Barrel Height",
                Math.max(1F, invokeFloat(controller, "getHeight")), MetricType.GENERIC);
            putSample(metrics, "barrel_blocks", "Barrel Blocks",
                Math.max(1F, invokeFloat(controller, "getTotalTankSize")), MetricType.GENERIC);
        }
    }

    /**
     * Speed comes from three readings: the output's kinetic network speed, its generated speed and
     * the controller's fuel speed. Network speed wins when above 0.01; otherwise the shown speed
     * is the larger of the other two, while produced stress uses generated speed only. Example
     * with network 0, generated 64, fuel speed 96 and stress capacity 8: shown speed 96, produced
     * 8*64 = 512.
     */
    private static void putEngineMetrics(Map<String, InstrumentSourceHelper.MetricSample> metrics,
                                         BlockEntity source, BlockEntity controller) {
        // Huge engines report their kinetic values from their shaft entity.
        BlockEntity output = resolveEngineMetricSource(controller);
        float addonSpeed = Math.abs(invokeFloat(controller, "getFuelSpeed"));
        float configuredSpeed = Math.abs(invokeFloat(output, "getGeneratedSpeed"));
        float networkSpeed = output instanceof KineticBlockEntity kinetic
            ? Math.abs(kinetic.getSpeed())
            : 0F;
        float visibleSpeed = networkSpeed > 0.01F ? networkSpeed : Math.max(configuredSpeed, addonSpeed);
        // Takes the larger of the output's added stress capacity and the controller's fuel
        // capacity; each reads as 0 when it cannot be called.
        float configuredStress = Math.max(
            invokeFloat(output, "calculateAddedStressCapacity"),
            invokeFloat(controller, "getFuelCapacity"));
        float activeSpeed = networkSpeed > 0.01F ? networkSpeed : configuredSpeed;
        float producedStress = configuredStress > 0F && activeSpeed > 0.01F
            ? configuredStress * activeSpeed
            : 0F;
        float burnRate = invokeFloat(controller, "getFuelBurnRate");
        float remaining = invokeFloat(controller, "getRemainingTicks");
        // enabled and validFS are called as public no-argument methods, and each reads false when
        // it cannot be called.
        boolean enabled = invokeBoolean(controller, "enabled");
        boolean validFuel = invokeBoolean(controller, "validFS");
        // A true powered property on either the engine block or its controller counts as a
        // redstone stop.
        boolean redstoneDisabled = readPowered(source.getBlockState()) || readPowered(controller.getBlockState());

        // Network motion alone counts as running; otherwise the engine needs to be enabled, have
        // valid fuel and have burn time left.
        boolean running = networkSpeed > 0.01F || (enabled && validFuel && remaining > 0F);
        putSample(metrics, "running", "Running", running ? 1F : 0F, MetricType.BOOLEAN_FLAG);
        putSample(metrics, "enabled", "Enabled", enabled ? 1F : 0F, MetricType.BOOLEAN_FLAG);
        putSample(metrics, "valid_fuel", "Valid Fuel", validFuel ? 1F : 0F, MetricType.BOOLEAN_FLAG);
        putSample(metrics, "redstone_disabled", "Redstone Disabled", redstoneDisabled ? 1F : 0F, MetricType.BOOLEAN_FLAG);
        // Network RPM appears only while the network turns, whereas generated speed can still show
        // when the network is still.
        if (networkSpeed > 0F) {
            putSample(metrics, "rpm", "Network RPM", networkSpeed, MetricType.RPM);
        }
        if (visibleSpeed > 0F) {
            putSample(metrics, "generated_rpm", "Generated RPM", visibleSpeed, MetricType.RPM);
            putSample(metrics, "generated_speed", "Generated Speed", visibleSpeed, MetricType.RPM);
        }
        if (producedStress > 0F) {
            putSample(metrics, "generated_stress_su", "Produced SU", producedStress, MetricType.STRESS_SU);
        }
        // Network load and capacity come from the controller's kinetic network, and only when the
        // helper reports that it can read them.
        if (controller instanceof KineticBlockEntity kineticController && KineticNetworkMetrics.supportsStressReadout(kineticController)) {
            KineticNetworkMetrics.Readout network = KineticNetworkMetrics.read(kineticController);
            putSample(metrics, "stress_su", "Network Load (SU)", network.networkStress(), MetricType.STRESS_SU);
            putSample(metrics, "capacity_su", "Network Capacity (SU)", network.networkCapacity(), MetricType.STRESS_SU);
            putSample(metrics, "stress_pct", "Network Stress %", network.stressPercent(), MetricType.STRESS_PERCENT);
        }
        if (burnRate > 0F) {
            // Burn rate is published twice, under two metric types, for receivers that expect
            // either.
            putSample(metrics, "fuel_burn_rate", "Burn Rate", burnRate, MetricType.WATER_SUPPLY);
            putSample(metrics, "fuel_burn_mbt", "Fuel Burn (mB/t)", burnRate, MetricType.FLUID_MB_PER_TICK);
        }
        if (remaining > 0F) {
            putSample(metrics, "remaining_burn_ticks", "Remaining Burn", remaining, MetricType.BURN_TIME);
            putSample(metrics, "burn_time", "Current Burn", remaining, MetricType.BURN_TIME);
            // Emitted only when burn time remains, so the floor of 1 only lifts values below one
            // tick.
            putSample(metrics, "burn_total", "Total Burn", Math.max(remaining, 1F), MetricType.BURN_TIME);
        }
        // Always reported as 0 for diesel engines.
        putSample(metrics, "superheated", "Superheated", 0F, MetricType.BOOLEAN_FLAG);

        // At least one engine, so SU per engine never divides by zero.
        float engineCount = Math.max(1F, resolveEngineCount(controller));
        putSample(metrics, "engine_count", "Engine Blocks", engineCount, MetricType.ENGINE_COUNT);
        if (producedStress > 0F) {
            putSample(metrics, "su_per_engine", "SU per Engine", producedStress / engineCount, MetricType.STRESS_SU);
        }
        // Present only when the controller reports an upgrade that is not empty.
        String upgradeName = resolveUpgradeName(controller);
        if (!upgradeName.isEmpty()) {
            putSample(metrics, "upgrade_installed", "Upgrade " + upgradeName, 1F, MetricType.BOOLEAN_FLAG);
        }
    }

    /**
     * Reads each distinct controller in the scanned group through readSource, which caches each
     * one for the tick, then merges the results. Fuel and produced SU are summed, while speed and
     * network figures take the maximum. Each controller's state counts are weighted by its
     * engine_count. Returns null when the scan or the level is unavailable.
     */
    @Nullable
    private static GroupedEngineReadout readGroupedEngineSource(BlockEntity source) {
        DieselEngineGroup group = detectEngineGroup(source);
        if (group == null || group.enginePositions().isEmpty()) {
            return null;
        }

        Level level = source.getLevel();
        if (level == null) {
            return null;
        }

        Map<String, InstrumentSourceHelper.MetricSample> metrics = new LinkedHashMap<>();
        float fuelMb = 0F;
        float fuelCapacityMb = 0F;
        float generatedSpeed = 0F;
        float producedStress = 0F;
        float networkStress = 0F;
        float networkCapacity = 0F;
        float weightedBurnPct = 0F;
        float engineWeight = 0F;
        float okEngines = 0F;
        float stallingEngines = 0F;
        float offEngines = 0F;
        boolean anyRedstoneDisabled = false;
        boolean allValidFuel = true;
        Set<BlockPos> seenControllers = new LinkedHashSet<>();

        for (BlockPos enginePos : group.enginePositions()) {
            BlockEntity engine = level.getBlockEntity(enginePos);
            if (!isDieselEngine(engine)) {
                continue;
            }
            BlockEntity controller = resolveController(engine);
            // Several engine blocks of one multi-block share a controller; only the first is read,
            // so its fuel and stress are not counted twice.
            if (!seenControllers.add(controller.getBlockPos().immutable())) {
                continue;
            }
            InstrumentSourceHelper.SourceReadout readout = readSource(controller, null);
            if (readout == null || readout.metrics().isEmpty()) {
                continue;
            }

            Map<String, InstrumentSourceHelper.MetricSample> values = readout.metrics();
            // This controller's weight in the engine counts, at least 1.
            float engineGroupCount = Math.max(1F, sampleValue(values, "engine_count", 1F));
            float controllerFuelMb = sampleValue(values, "fuel_amount", 0F);
            float controllerCapacityMb = sampleValue(values, "fuel_capacity", 0F);
            // Falls back from fuel_fill_pct to burn_pct, and then to a fill computed from amount
            // and capacity.
            float controllerBurnPct = sampleValue(values, "fuel_fill_pct",
                sampleValue(values, "burn_pct",
                    controllerCapacityMb > 0F ? controllerFuelMb * 100F / controllerCapacityMb : 0F));
            boolean controllerRunning = sampleValue(values, "running", 0F) > 0.5F
                || sampleValue(values, "generated_speed", 0F) > 0.01F;
            // Without a valid_fuel sample, any fuel in the tank counts as valid.
            boolean controllerValidFuel = sampleValue(values, "valid_fuel",
                controllerBurnPct > 0F ? 1F : 0F) > 0.5F;
            boolean controllerRedstone = sampleValue(values, "redstone_disabled", 0F) > 0.5F;

            fuelMb += controllerFuelMb;
            fuelCapacityMb += controllerCapacityMb;
            generatedSpeed = Math.max(generatedSpeed, sampleValue(values, "generated_speed",
                sampleValue(values, "generated_rpm", 0F)));
            producedStress += sampleValue(values, "generated_stress_su", 0F);
            // Maximum rather than sum, because engines on one shaft report the same network load
            // and capacity.
            networkStress = Math.max(networkStress, sampleValue(values, "stress_su", 0F));
            networkCapacity = Math.max(networkCapacity, sampleValue(values, "capacity_su", 0F));
            weightedBurnPct += controllerBurnPct * engineGroupCount;
            engineWeight += engineGroupCount;
            anyRedstoneDisabled |= controllerRedstone;
            allValidFuel &= controllerValidFuel;

            // OK means running with valid fuel and no redstone stop; stalling means valid fuel, no
            // stop and fuel present but not running; everything else is off. Each case adds the
            // controller's engine weight, so a modular engine of three blocks adds 3.
            if (controllerRunning && controllerValidFuel && !controllerRedstone) {
                okEngines += engineGroupCount;
            } else if (controllerValidFuel && !controllerRedstone && controllerBurnPct > 0F) {
                stallingEngines += engineGroupCount;
            } else {
                offEngines += engineGroupCount;
            }
        }

        // Prefers the summed fuel ratio: controllers holding 1000 of 4000 and 3000 of 4000 give
        // 4000*100/8000 = 50%. Only when no capacity is known does it average the per-controller
        // fills, weighted by engine count.
        float burnPct = fuelCapacityMb > 0F
            ? Math.max(0F, Math.min(100F, fuelMb * 100F / fuelCapacityMb))
            : engineWeight > 0F ? weightedBurnPct / engineWeight : 0F;
        // Falls back to the number of engine positions when no controller produced a readout, and
        // never goes below 1.
        float totalEngines = Math.max(1F, engineWeight > 0F ? engineWeight : group.enginePositions().size());
        putSample(metrics, "burn_pct", "Fuel %", burnPct, MetricType.FILL_LEVEL);
        putSample(metrics, "fuel_amount", "Fuel Amount (mB)", fuelMb, MetricType.FLUID_MB);
        putSample(metrics, "fuel_capacity", "Fuel Capacity (mB)", fuelCapacityMb, MetricType.FLUID_MB);
        putSample(metrics, "rpm", "Group RPM", generatedSpeed, MetricType.RPM);
        putSample(metrics, "generated_speed", "Group RPM", generatedSpeed, MetricType.RPM);
        putSample(metrics, "generated_stress_su", "Produced SU", producedStress, MetricType.STRESS_SU);
        putSample(metrics, "stress_su", "Network Load (SU)", networkStress, MetricType.STRESS_SU);
        putSample(metrics, "capacity_su", "Network Capacity (SU)", networkCapacity, MetricType.STRESS_SU);
        // Spare capacity floors at zero when load exceeds capacity.
        putSample(metrics, "remaining_su", "Remaining (SU)", Math.max(0F, networkCapacity - networkStress), MetricType.STRESS_SU);
        if (networkCapacity > 0F) {
            putSample(metrics, "stress_pct", "Network Stress %",
                Math.max(0F, Math.min(100F, networkStress * 100F / networkCapacity)), MetricType.STRESS_PERCENT);
        }
        putSample(metrics, "engine_count", "Engines", totalEngines, MetricType.ENGINE_COUNT);
        if (producedStress > 0F) {
            // Produced SU is shared among the OK engines when there are any, otherwise among all
            // engines.
            putSample(metrics, "su_per_engine", "SU per Engine",
                producedStress / Math.max(1F, okEngines > 0F ? okEngines : totalEngines), MetricType.STRESS_SU);
        }
        putSample(metrics, "ok_engines", "OK Engines", okEngines, MetricType.ENGINE_COUNT);
        putSample(metrics, "stalling_engines", "Stalling Engines", stallingEngines, MetricType.ENGINE_COUNT);
        putSample(metrics, "off_engines", "Off Engines", offEngines, MetricType.ENGINE_COUNT);
        putSample(metrics, "running", "Group Running", okEngines > 0F ? 1F : 0F, MetricType.BOOLEAN_FLAG);
        putSample(metrics, "valid_fuel", "All Fuel Valid", allValidFuel ? 1F : 0F, MetricType.BOOLEAN_FLAG);
        putSample(metrics, "redstone_disabled", "Any Redstone Stop", anyRedstoneDisabled ? 1F : 0F, MetricType.BOOLEAN_FLAG);

        InstrumentSourceHelper.SourceReadout readout = new InstrumentSourceHelper.SourceReadout(
            GROUP_SOURCE_TYPE, InstrumentSourceHelper.SourceKind.KINETIC_STRESS, metrics);
        return new GroupedEngineReadout(group.anchor(), group.bounds(), readout);
    }

    /**
     * Breadth-first flood fill from the controller through engines and shafts, bounded by
     * MAX_GROUP_SCAN_BLOCKS visited positions and MAX_GROUP_DISTANCE from the start. Only engine
     * positions are kept. The anchor is the smallest of them by x, then y, then z, and the bounds
     * enclose them all. When no engine is found, the start position alone forms the group.
     */
    @Nullable
    private static DieselEngineGroup detectEngineGroup(BlockEntity source) {
        Level level = source.getLevel();
        if (level == null) {
            return null;
        }
        BlockPos startPos = resolveController(source).getBlockPos();
        Queue<BlockPos> queue = new ArrayDeque<>();
        Set<BlockPos> visited = new LinkedHashSet<>();
        Set<BlockPos> enginePositions = new LinkedHashSet<>();
        queue.add(startPos);

        while (!queue.isEmpty() && visited.size() < MAX_GROUP_SCAN_BLOCKS) {
            BlockPos pos = queue.remove();
            // visited.add runs before the other checks, so no position is examined twice and
            // rejected positions still count toward the cap.
            if (!visited.add(pos) || pos.distManhattan(startPos) > MAX_GROUP_DISTANCE
                || !isEngineGroupConnector(level, pos)) {
                continue;
            }
            if (isDieselEngine(level.getBlockEntity(pos))) {
                enginePositions.add(pos.immutable());
            }
            for (Direction dir : Direction.values()) {
                BlockPos neighbor = pos.relative(dir);
                // Neighbours are filtered before they are enqueued, which keeps the queue short; a
                // neighbour can still be queued twice, and its second copy fails visited.add.
                if (!visited.contains(neighbor) && neighbor.distManhattan(startPos) <= MAX_GROUP_DISTANCE
                    && isEngineGroupConnector(level, neighbor)) {
                    queue.add(neighbor.immutable());
                }
            }
        }

        // Keeps the anchor and bounds defined when the start position is not itself recognised as
        // an engine.
        if (enginePositions.isEmpty()) {
            enginePositions.add(startPos.immutable());
        }
        BlockPos anchor = null;
        AABB bounds = null;
        for (BlockPos pos : enginePositions) {
            anchor = minPos(anchor, pos);
            AABB posBounds = new AABB(pos);
            bounds = bounds == null ? posBounds : bounds.minmax(posBounds);
        }
        return anchor == null || bounds == null
            ? null
            : new DieselEngineGroup(anchor, bounds, enginePositions);
    }

    /**
     * Engines and anything shaft-like join the group: a registry path of exactly shaft in any
     * namespace, or a block or block entity class whose simple name contains Shaft.
     */
    private static boolean isEngineGroupConnector(Level level, BlockPos pos) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (isDieselEngine(blockEntity)) {
            return true;
        }
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos).getBlock());
        if (id != null && "shaft".equals(id.getPath())) {
            return true;
        }
        String blockName = level.getBlockState(pos).getBlock().getClass().getSimpleName();
        String beName = blockEntity == null ? "" : blockEntity.getClass().getSimpleName();
        return blockName.contains("Shaft") || beName.contains("Shaft");
    }

    /**
     * Modular and huge engines default to grouped mode; a normal engine does so only when its
     * shaft line reaches engines with more than one controller.
     */
    private static boolean isDefaultMultiEngine(@Nullable BlockEntity blockEntity) {
        return matches(blockEntity, MODULAR_ENGINE_BE)
            || matches(blockEntity, HUGE_ENGINE_BE)
            || "Modular Diesel Engine".equals(getSourceType(blockEntity))
            || "Huge Diesel Engine".equals(getSourceType(blockEntity))
            || hasMultipleEngineControllers(blockEntity);
    }

    /**
     * Counts distinct controllers among the group's engines, so a single multi-block with several
     * engine blocks still counts as one.
     */
    private static boolean hasMultipleEngineControllers(@Nullable BlockEntity blockEntity) {
        if (!isDieselEngine(blockEntity)) {
            return false;
        }
        DieselEngineGroup group = detectEngineGroup(blockEntity);
        if (group == null || group.enginePositions().size() < 2) {
            return false;
        }
        Level level = blockEntity.getLevel();
        if (level == null) {
            return false;
        }
        Set<BlockPos> controllers = new LinkedHashSet<>();
        for (BlockPos pos : group.enginePositions()) {
            BlockEntity engine = level.getBlockEntity(pos);
            if (isDieselEngine(engine)) {
                controllers.add(resolveController(engine).getBlockPos().immutable());
            }
        }
        return controllers.size() > 1;
    }

    /**
     * Orders positions by x, then y, then z: (0,5,9) beats (1,0,0), and (0,2,3) beats (0,2,4). On
     * a full tie the current position is kept.
     */
    private static BlockPos minPos(@Nullable BlockPos current, BlockPos candidate) {
        if (current == null) return candidate.immutable();
        if (candidate.getX() != current.getX()) {
            return candidate.getX() < current.getX() ? candidate.immutable() : current;
        }
        if (candidate.getY() != current.getY()) {
            return candidate.getY() < current.getY() ? candidate.immutable() : current;
        }
        return candidate.getZ() < current.getZ() ? candidate.immutable() : current;
    }

    /**
     * A missing sample yields the given fallback, which lets callers chain fallbacks.
     */
    private static float sampleValue(Map<String, InstrumentSourceHelper.MetricSample> samples,
                                     String id, float fallback) {
        InstrumentSourceHelper.MetricSample sample = samples.get(id);
        return sample == null ? fallback : sample.value();
    }

    /**
     * Create fluid tanks are read from the controller's tank inventory, so the whole multi-block
     * counts. Otherwise the block capability is tried for the given side, then without a side, and
     * last a reflective getTank whose result must be a fluid handler.
     */
    @Nullable
    private static IFluidHandler resolveFluidHandler(BlockEntity blockEntity, @Nullable Direction side) {
        if (blockEntity instanceof FluidTankBlockEntity tankEntity) {
            BlockEntity controller = tankEntity.getControllerBE();
            if (controller != null) {
                blockEntity = controller;
            }
            FluidTank inventory = ((FluidTankBlockEntity) blockEntity).getTankInventory();
            if (inventory != null) {
                return inventory;
            }
        }
        IFluidHandler capabilityHandler = blockEntity.getLevel() == null ? null
            : blockEntity.getLevel().getCapability(Capabilities.FluidHandler.BLOCK, blockEntity.getBlockPos(), side);
        if (capabilityHandler == null && blockEntity.getLevel() != null) {
            capabilityHandler = blockEntity.getLevel().getCapability(Capabilities.FluidHandler.BLOCK,
                blockEntity.getBlockPos(), null);
        }
        if (capabilityHandler != null) {
            return capabilityHandler;
        }
        Object tank = invoke(blockEntity, "getTank");
        return tank instanceof IFluidHandler handler ? handler : null;
    }

    /**
     * Sums the requested fuel across all tanks, while capacity counts every tank even when its
     * fluid is skipped. With 1000 diesel in a 4000 tank, 500 gasoline in a 2000 tank and diesel
     * requested: amount 1000, capacity 6000, fill about 16.7%, mismatch true. Auto returns null
     * when no recognised fuel is present; a specific type returns null only when the config is not
     * explicit and no recognised fuel is present.
     */
    @Nullable
    private static FuelReserveInfo readFuelReserve(@Nullable BlockEntity blockEntity,
                                                   String requestedType,
                                                   boolean explicitConfig) {
        if (blockEntity == null || FUEL_OFF.equals(normalizeFuelReserveType(requestedType))) {
            return null;
        }
        IFluidHandler fluidHandler = resolveFluidHandler(blockEntity, null);
        if (fluidHandler == null) {
            return null;
        }

        boolean auto = FUEL_AUTO.equals(normalizeFuelReserveType(requestedType));
        String selectedType = normalizeFuelReserveType(requestedType);
        float amountMb = 0F;
        float capacityMb = 0F;
        boolean foundMatch = false;
        boolean mismatch = false;
        String detectedType = "";
        for (int i = 0; i < fluidHandler.getTanks(); i++) {
            capacityMb += Math.max(0F, fluidHandler.getTankCapacity(i));
            FluidStack stack = fluidHandler.getFluidInTank(i);
            if (stack.isEmpty()) {
                continue;
            }
            String fluidType = fuelKind(stack);
            if (fluidType.isEmpty()) {
                // An unrecognised fluid counts as a mismatch only when a specific type was
                // requested.
                mismatch |= !auto;
                continue;
            }
            // Set by any recognised fuel, not only the requested one.
            foundMatch = true;
            if (detectedType.isEmpty()) {
                detectedType = fluidType;
            } else if (!detectedType.equals(fluidType)) {
                // Two different recognised fuels make the detected kind mixed.
                detectedType = "mixed";
            }
            if (!auto && !fluidType.equals(selectedType)) {
                mismatch = true;
                continue;
            }
            amountMb += stack.getAmount();
        }

        if (auto && !foundMatch) {
            return null;
        }
        if (!explicitConfig && !foundMatch) {
            return null;
        }
        // Auto reports the detected kind; a specific request reports the requested kind even when
        // only other fuels were found.
        String fuelKind = auto ? (detectedType.isEmpty() ? FUEL_AUTO : detectedType) : selectedType;
        float fillPercent = capacityMb > 0F ? Math.max(0F, Math.min(100F, amountMb * 100F / capacityMb)) : 0F;
        return new FuelReserveInfo(fuelKind, fuelLabel(fuelKind), amountMb, capacityMb, fillPercent, mismatch);
    }

    /**
     * Classifies a fluid by its lowercased registry path joined to its lowercased display name.
     * biodiesel is tested before diesel because its name also contains diesel and would otherwise
     * be read as diesel. Fluids that match none of the names give an empty string.
     */
    private static String fuelKind(FluidStack stack) {
        if (stack == null || stack.isEmpty()) {
            return "";
        }
        ResourceLocation id = BuiltInRegistries.FLUID.getKey(stack.getFluid());
        String value = (id == null ? "" : id.getPath().toLowerCase(Locale.ROOT)) + "_"
            + stack.getHoverName().getString().toLowerCase(Locale.ROOT).replace(" ", "_");
        if (value.contains("biodiesel")) return "biodiesel";
        if (value.contains("gasoline")) return "gasoline";
        if (value.contains("ethanol")) return "ethanol";
        if (value.contains("plantoil") || value.contains("plant_oil")) return "plantoil";
        if (value.contains("diesel")) return "diesel";
        return "";
    }

    /**
     * Lowercases, turns spaces into underscores and merges plant_oil, so Plant Oil becomes
     * plantoil. Null, mixed and anything else outside FUEL_RESERVE_TYPES become auto.
     */
    private static String normalizeFuelReserveType(String type) {
        String normalized = type == null ? FUEL_AUTO : type.toLowerCase(Locale.ROOT)
            .replace(" ", "_")
            .replace("plant_oil", "plantoil");
        for (String candidate : FUEL_RESERVE_TYPES) {
            if (candidate.equals(normalized)) {
                return candidate;
            }
        }
        return FUEL_AUTO;
    }

    /**
     * auto, off and unknown types all get the label Fuel.
     */
    private static String fuelLabel(String type) {
        return switch (normalizeFuelReserveType(type)) {
            case "diesel" -> "Diesel";
            case "gasoline" -> "Gasoline";
            case "biodiesel" -> "Biodiesel";
            case "ethanol" -> "Ethanol";
            case "plantoil" -> "Plant Oil";
            default -> "Fuel";
        };
    }

    /**
     * Uses getHeight when it is positive, then a numeric length field, then 1.
     */
    private static float resolveEngineCount(BlockEntity source) {
        float height = invokeFloat(source, "getHeight");
        if (height > 0F) {
            return height;
        }
        Object length = readField(source, "length");
        return length instanceof Number number ? number.floatValue() : 1F;
    }

    /**
     * Reads the upgrade's id field when present, otherwise the upgrade's string form; blank or
     * empty ids mean no upgrade. The part after the last colon is split on underscores and hyphens
     * and each word is capitalised, so example:turbo_charger becomes Turbo Charger.
     */
    private static String resolveUpgradeName(BlockEntity source) {
        Object upgrade = invoke(source, "getUpgrade");
        if (upgrade == null) {
            return "";
        }
        Object id = readField(upgrade, "id");
        String value = id == null ? safeObjectString(upgrade) : safeObjectString(id);
        if (value.isBlank() || value.endsWith(":empty") || value.equalsIgnoreCase("empty")) {
            return "";
        }
        int namespace = value.lastIndexOf(':');
        String path = namespace >= 0 ? value.substring(namespace + 1) : value;
        String[] parts = path.replace('-', '_').split("_");
        StringBuilder name = new StringBuilder();
        for (String part : parts) {
            if (part.isBlank()) continue;
            if (!name.isEmpty()) name.append(' ');
            name.append(part.substring(0, 1).toUpperCase(Locale.ROOT));
            if (part.length() > 1) name.append(part.substring(1));
        }
        return name.toString();
    }

    /**
     * Exact class matches come first; any add-on class ending in DieselEngineBlockEntity is also
     * accepted.
     */
    private static boolean isDieselEngine(@Nullable BlockEntity blockEntity) {
        if (blockEntity == null) return false;
        if (matches(blockEntity, NORMAL_ENGINE_BE)
            || matches(blockEntity, MODULAR_ENGINE_BE)
            || matches(blockEntity, HUGE_ENGINE_BE)) {
            return true;
        }
        String className = blockEntity.getClass().getName();
        return className.startsWith("com.jesz.createdieselgenerators.")
            && className.endsWith("DieselEngineBlockEntity");
    }

    /**
     * Includes pumpjack parts that trace to a hole, so this check can scan the surrounding world.
     */
    private static boolean isDieselSource(@Nullable BlockEntity blockEntity) {
        return isDieselEngine(blockEntity)
            || isDistillationTank(blockEntity)
            || isPumpjackHole(blockEntity)
            || resolvePumpjackHole(blockEntity) != null
            || isDieselBurner(blockEntity)
            || isOilBarrel(blockEntity);
    }

    private static boolean isDistillationTank(@Nullable BlockEntity blockEntity) {
        if (blockEntity == null) return false;
        String className = blockEntity.getClass().getName();
        return matches(blockEntity, DISTILLATION_TANK_BE) || className.endsWith("DistillationTankBlockEntity");
    }

    private static boolean isPumpjackHole(@Nullable BlockEntity blockEntity) {
        if (blockEntity == null) return false;
        String className = blockEntity.getClass().getName();
        return matches(blockEntity, PUMPJACK_HOLE_BE) || className.endsWith("PumpjackHoleBlockEntity");
    }

    /**
     * Pumpjack blocks other than the hole: add-on classes in a pumpjack package with Pumpjack in
     * the name.
     */
    private static boolean isPumpjackPart(@Nullable BlockEntity blockEntity) {
        if (blockEntity == null || isPumpjackHole(blockEntity)) return false;
        String className = blockEntity.getClass().getName();
        return className.startsWith("com.jesz.createdieselgenerators.")
            && className.contains(".pumpjack.")
            && className.contains("Pumpjack");
    }

    /**
     * Block-level test used when there is no block entity: registry namespace and path first, then
     * class name.
     */
    private static boolean isPumpjackBlock(@Nullable Block block) {
        if (block == null) return false;
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
        if (id != null && "createdieselgenerators".equals(id.getNamespace())
            && id.getPath().contains("pumpjack")) {
            return true;
        }
        String className = block.getClass().getName();
        return className.startsWith("com.jesz.createdieselgenerators.") && className.contains("Pumpjack");
    }

    /**
     * Given a block entity, only pumpjack parts are replaced, by their hole when one is found;
     * anything else is returned unchanged and checked by the caller. Without a block entity, only
     * a pumpjack block position leads to a hole search.
     */
    @Nullable
    private static BlockEntity resolveDieselSource(@Nullable Level level, @Nullable BlockPos pos,
                                                   @Nullable BlockEntity blockEntity) {
        if (blockEntity != null) {
            if (isPumpjackHole(blockEntity)) {
                return blockEntity;
            }
            if (isPumpjackPart(blockEntity)) {
                BlockEntity hole = resolvePumpjackHole(blockEntity);
                return hole != null ? hole : blockEntity;
            }
            return blockEntity;
        }
        if (level == null || pos == null || !isPumpjackBlock(level.getBlockState(pos).getBlock())) {
            return null;
        }
        return findNearestPumpjackHole(level, pos, PUMPJACK_PART_SCAN_RADIUS);
    }

    /**
     * Follows the part's bearingPos, bearingBPos and crankPos fields in that order: a hole at the
     * linked position wins, otherwise the nearest hole within 6 of it. Only when no field leads to
     * a hole does it scan around the part itself.
     */
    @Nullable
    private static BlockEntity resolvePumpjackHole(@Nullable BlockEntity source) {
        if (source == null) {
            return null;
        }
        if (isPumpjackHole(source)) {
            return source;
        }
        if (!isPumpjackPart(source)) {
            return null;
        }
        Level level = source.getLevel();
        if (level == null) {
            return null;
        }
        for (String field : new String[] {"bearingPos", "bearingBPos", "crankPos"}) {
            Object value = readField(source, field);
            if (value instanceof BlockPos linkedPos) {
                BlockEntity controller = level.getBlockEntity(linkedPos);
                if (isPumpjackHole(controller)) {
                    return controller;
                }
                BlockEntity nearbyController = findNearestPumpjackHole(level, linkedPos, 6);
                if (nearbyController != null) {
                    return nearbyController;
                }
            }
        }
        return findNearestPumpjackHole(level, source.getBlockPos(), PUMPJACK_PART_SCAN_RADIUS);
    }

    /**
     * Scans a full cube and keeps the closest hole. The comparison is strict, so on a tie the
     * first hole found stays; only the block entity is kept, never the iterated position.
     */
    @Nullable
    private static BlockEntity findNearestPumpjackHole(Level level, BlockPos origin, int radius) {
        BlockEntity best = null;
        double bestDistance = Double.MAX_VALUE;
        for (BlockPos scanPos : BlockPos.betweenClosed(
            origin.offset(-radius, -radius, -radius),
            origin.offset(radius, radius, radius)
        )) {
            BlockEntity candidate = level.getBlockEntity(scanPos);
            if (!isPumpjackHole(candidate)) {
                continue;
            }
            // Squared distance keeps the same order without a square root.
            double distance = origin.distSqr(scanPos);
            if (distance < bestDistance) {
                best = candidate;
                bestDistance = distance;
            }
        }
        return best;
    }

    /**
     * Burner classes are also accepted by suffix, but only inside the add-on package.
     */
    private static boolean isDieselBurner(@Nullable BlockEntity blockEntity) {
        if (blockEntity == null) return false;
        String className = blockEntity.getClass().getName();
        return matches(blockEntity, BURNER_BE)
            || (className.endsWith("BurnerBlockEntity") && className.startsWith("com.jesz.createdieselgenerators."));
    }

    private static boolean isOilBarrel(@Nullable BlockEntity blockEntity) {
        if (blockEntity == null) return false;
        String className = blockEntity.getClass().getName();
        return matches(blockEntity, OIL_BARREL_BE) || className.endsWith("OilBarrelBlockEntity");
    }

    /**
     * Uses getControllerBE when it returns a block entity; otherwise the entity acts as its own
     * controller.
     */
    private static BlockEntity resolveController(BlockEntity blockEntity) {
        Object controller = invoke(blockEntity, "getControllerBE");
        return controller instanceof BlockEntity be ? be : blockEntity;
    }

    /**
     * Only huge engines are redirected, to the block entity returned by getShaft; other engines,
     * and failed lookups, keep the controller.
     */
    private static BlockEntity resolveEngineMetricSource(BlockEntity controller) {
        if ((!matches(controller, HUGE_ENGINE_BE) && !"Huge Diesel Engine".equals(getSourceType(controller)))) {
            return controller;
        }
        Object shaft = invoke(controller, "getShaft");
        return shaft instanceof BlockEntity shaftEntity ? shaftEntity : controller;
    }

    /**
     * Looks for a property named powered of any type, and only a Boolean true counts.
     */
    private static boolean readPowered(BlockState state) {
        for (var property : state.getProperties()) {
            if (!"powered".equals(property.getName())) {
                continue;
            }
            return state.getValue(property) instanceof Boolean value && value;
        }
        return false;
    }

    /**
     * Compares the exact runtime class name, so subclasses do not match here.
     */
    private static boolean matches(@Nullable BlockEntity blockEntity, String className) {
        return blockEntity != null && blockEntity.getClass().getName().equals(className);
    }

    private static void putSample(Map<String, InstrumentSourceHelper.MetricSample> samples,
                                  String id, String label, float value, MetricType type) {
        samples.put(id, new InstrumentSourceHelper.MetricSample(id, label, value, type));
    }

    /**
     * Common config toggle choosing raw samples over curated ones.
     */
    private static boolean shouldShowRawMetrics() {
        return ModConfiguration.COMMON.showRawDieselMetrics.get();
    }

    /**
     * Keeps only whitelisted ids, in a fixed order for each source type. Ids missing from the
     * readout are skipped, so the engine list also fits single engines that lack group counts. If
     * nothing on a list is present the full map is returned, and unknown source types are returned
     * whole.
     */
    private static Map<String, InstrumentSourceHelper.MetricSample> curatedMetrics(
        InstrumentSourceHelper.SourceReadout readout) {
        Map<String, InstrumentSourceHelper.MetricSample> metrics = readout.metrics();
        Map<String, InstrumentSourceHelper.MetricSample> curated = new LinkedHashMap<>();
        String source = readout.sourceType();
        if (isDieselEngineSourceType(source)) {
            putIfPresent(curated, metrics, "burn_pct");
            putIfPresent(curated, metrics, "fuel_amount");
            putIfPresent(curated, metrics, "fuel_capacity");
            putIfPresent(curated, metrics, "rpm");
            putIfPresent(curated, metrics, "generated_speed");
            putIfPresent(curated, metrics, "generated_stress_su");
            putIfPresent(curated, metrics, "stress_su");
            putIfPresent(curated, metrics, "capacity_su");
            putIfPresent(curated, metrics, "remaining_su");
            putIfPresent(curated, metrics, "stress_pct");
            putIfPresent(curated, metrics, "engine_count");
            putIfPresent(curated, metrics, "ok_engines");
            putIfPresent(curated, metrics, "stalling_engines");
            putIfPresent(curated, metrics, "off_engines");
            putIfPresent(curated, metrics, "running");
            putIfPresent(curated, metrics, "valid_fuel");
            putIfPresent(curated, metrics, "redstone_disabled");
            putIfPresent(curated, metrics, "upgrade_installed");
            return curated.isEmpty() ? metrics : curated;
        }
        if ("Diesel Distillation Tower".equals(source)) {
            putIfPresent(curated, metrics, "fluid_fill_pct");
            putIfPresent(curated, metrics, "fluid_amount");
            putIfPresent(curated, metrics, "fluid_capacity");
            putIfPresent(curated, metrics, "processing");
            putIfPresent(curated, metrics, "process_progress_pct");
            putIfPresent(curated, metrics, "heat_level");
            putIfPresent(curated, metrics, "tower_width");
            putIfPresent(curated, metrics, "tower_height");
            putIfPresent(curated, metrics, "tower_blocks");
            return curated.isEmpty() ? metrics : curated;
        }
        if ("Oil Pumpjack".equals(source)) {
            putIfPresent(curated, metrics, "oil_remaining_mb");
            putIfPresent(curated, metrics, "pumpjack_started");
            putIfPresent(curated, metrics, "pumpjack_valid");
            putIfPresent(curated, metrics, "pipe_length");
            return curated.isEmpty() ? metrics : curated;
        }
        if ("Diesel Burner".equals(source)) {
            putIfPresent(curated, metrics, "burner_heat");
            putIfPresent(curated, metrics, "valve_pct");
            putIfPresent(curated, metrics, "burner_lit");
            return curated.isEmpty() ? metrics : curated;
        }
        if ("Oil Barrel".equals(source)) {
            putIfPresent(curated, metrics, "fluid_fill_pct");
            putIfPresent(curated, metrics, "fluid_amount");
            putIfPresent(curated, metrics, "fluid_capacity");
            putIfPresent(curated, metrics, "barrel_blocks");
            return curated.isEmpty() ? metrics : curated;
        }
        return metrics;
    }

    /**
     * Group readouts share the engine whitelist.
     */
    private static boolean isDieselEngineSourceType(String sourceType) {
        return "Diesel Engine".equals(sourceType)
            || "Modular Diesel Engine".equals(sourceType)
            || "Huge Diesel Engine".equals(sourceType)
            || GROUP_SOURCE_TYPE.equals(sourceType);
    }

    private static void putIfPresent(Map<String, InstrumentSourceHelper.MetricSample> dest,
                                     Map<String, InstrumentSourceHelper.MetricSample> source,
                                     String metricId) {
        InstrumentSourceHelper.MetricSample metric = source.get(metricId);
        if (metric != null) {
            dest.put(metricId, metric);
        }
    }

    /**
     * Block entities without a level are never cached. An entry from an earlier tick is removed as
     * soon as it is looked up, so the map holds at most one readout per block entity.
     */
    @Nullable
    private static InstrumentSourceHelper.SourceReadout getCachedReadout(BlockEntity source) {
        long now = source.getLevel() == null ? -1L : source.getLevel().getGameTime();
        if (now < 0L) return null;
        CachedReadout cached = READOUT_CACHE.get(source);
        if (cached == null) return null;
        if (cached.tick() != now) {
            READOUT_CACHE.remove(source);
            return null;
        }
        return cached.readout();
    }

    private static void cacheReadout(BlockEntity source,
                                     InstrumentSourceHelper.SourceReadout readout) {
        long now = source.getLevel() == null ? -1L : source.getLevel().getGameTime();
        if (now >= 0L) {
            READOUT_CACHE.put(source, new CachedReadout(now, readout));
        }
    }

    /**
     * tick is the level's game time when the readout was stored.
     */
    private record CachedReadout(long tick, InstrumentSourceHelper.SourceReadout readout) {}
    /**
     * fuelKind is a normalised type or mixed, and label is its display word.
     */
    private record FuelReserveInfo(String fuelKind, String label, float amount, float capacity,
                                   float fillPercent, boolean mismatch) {}
    /**
     * anchor is the smallest engine position, and bounds is the box around all engine positions.
     */
    private record DieselEngineGroup(BlockPos anchor, AABB bounds, Set<BlockPos> enginePositions) {}
    /**
     * anchor is the position at which grouped samples are reported.
     */
    private record GroupedEngineReadout(BlockPos anchor, AABB bounds, InstrumentSourceHelper.SourceReadout readout) {}

    /**
     * Calls a public method, including inherited ones, through getMethod. Parameter types come
     * from primitiveType, so boxed Integer, Float and Boolean arguments match int, float and
     * boolean parameters. Any failure, including a missing method or an exception thrown inside
     * it, returns null.
     */
    @Nullable
    private static Object invoke(Object target, String methodName, Object... args) {
        if (target == null) return null;
        Class<?>[] types = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = primitiveType(args[i]);
        }
        try {
            Method method = target.getClass().getMethod(methodName, types);
            method.setAccessible(true);
            return method.invoke(target, args);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * A toString that throws yields an empty string.
     */
    private static String safeObjectString(@Nullable Object object) {
        try {
            return object == null ? "" : object.toString();
        } catch (RuntimeException | LinkageError ignored) {
            return "";
        }
    }

    /**
     * Missing or non-numeric results read as 0.
     */
    private static float invokeFloat(Object target, String methodName, Object... args) {
        Object value = invoke(target, methodName, args);
        return value instanceof Number number ? number.floatValue() : 0F;
    }

    /**
     * Anything other than Boolean true reads as false.
     */
    private static boolean invokeBoolean(Object target, String methodName, Object... args) {
        Object value = invoke(target, methodName, args);
        return value instanceof Boolean bool && bool;
    }

    private static float readFieldFloat(Object target, String fieldName) {
        Object value = readField(target, fieldName);
        return value instanceof Number number ? number.floatValue() : 0F;
    }

    private static boolean readFieldBoolean(Object target, String fieldName) {
        Object value = readField(target, fieldName);
        return value instanceof Boolean bool && bool;
    }

    /**
     * -1 means the value was null or not an enum.
     */
    private static float enumOrdinal(@Nullable Object enumValue) {
        return enumValue instanceof Enum<?> enumConstant ? enumConstant.ordinal() : -1F;
    }

    /**
     * Walks up the class hierarchy, so private fields declared in a superclass are found; the
     * first class declaring the name wins, and null means no class had the field or reading it
     * failed.
     */
    @Nullable
    private static Object readField(Object target, String fieldName) {
        if (target == null) return null;
        Class<?> cls = target.getClass();
        while (cls != null) {
            try {
                Field field = cls.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(target);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
                cls = cls.getSuperclass();
            }
        }
        return null;
    }

    /**
     * Any other argument uses its exact runtime class as the parameter type, and a null argument
     * uses Object.
     */
    private static Class<?> primitiveType(Object value) {
        if (value instanceof Integer) return int.class;
        if (value instanceof Float) return float.class;
        if (value instanceof Boolean) return boolean.class;
        if (value instanceof Direction) return Direction.class;
        return value == null ? Object.class : value.getClass();
    }
}
