/*
 * Reads Create New Age machines and electrical networks only through reflection and the NeoForge
 * energy capability, turning them into metric samples, network snapshots and simulated or real
 * energy transfers. Class and member names are held as strings; isKind, invoke and readField
 * resolve them against the runtime class and cache hits and misses, so a missing class or member
 * gives false, null or zero instead of an error. readSource fills one insertion-ordered map
 * through the put* helpers and classifies it with kindOf. surveyNetwork, acceptanceFePerTick,
 * drainNetwork and pullSourceCount each walk the connector's node list on the server, capped at
 * MAX_NODES and deduplicated by supporting block.
 */
package com.alsator.compat;

import com.alsator.blockentity.IAutoDataReceiver;
import com.alsator.blockentity.UniversalPowerCouplerBE;
import com.alsator.data.MetricType;
import com.alsator.util.InstrumentSourceHelper;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;

import org.jetbrains.annotations.Nullable;

/**
 * Reflective metric provider for Create New Age. No NewAge class is linked
 * directly; callers should guard use of this class behind
 * {@link NewAgeCompat#isAvailable()}.
 */
public final class NewAgeCompatHelper {
    /**
     * These type names are only compared as strings against a block entity's class chain in
     * isKind, so none of these classes is ever loaded here; a renamed class makes its branch
     * silently stop matching.
     */
    private static final String CONNECTOR_BASE = "org.antarcticgardens.cna.content.electricity.connector.AbstractElectricalConnector";
    /**
     * Matched by exact class name in isNetworkConduit, so unlike CONNECTOR_BASE it does not match
     * subclasses.
     */
    private static final String CONNECTOR_BE = "org.antarcticgardens.cna.content.electricity.connector.ElectricalConnectorBlockEntity";
    private static final String CARBON_BRUSHES_BE = "org.antarcticgardens.cna.content.electricity.generation.brushes.CarbonBrushesBlockEntity";
    private static final String GENERATOR_COIL_BE = "org.antarcticgardens.cna.content.electricity.generation.coil.GeneratorCoilBlockEntity";
    private static final String MOTOR_BE = "org.antarcticgardens.cna.content.motor.MotorBlockEntity";
    private static final String MOTOR_EXTENSION_BE = "org.antarcticgardens.cna.content.motor.extension.MotorExtensionBlockEntity";
    private static final String ENERGISER_BE = "org.antarcticgardens.cna.content.energising.EnergiserBlockEntity";
    private static final String STREET_LIGHT_BE = "org.antarcticgardens.cna.content.electricity.light.StreetLightBlockEntity";
    private static final String STIRLING_BE = "org.antarcticgardens.cna.content.heat.stirling.StirlingEngineBlockEntity";
    /**
     * Checked in the class chain by hasAncestor, which also compares the interfaces each class
     * declares, so heat blocks match whether this name is a class or an interface.
     */
    private static final String HEAT_INTERFACE = "org.antarcticgardens.cna.content.heat.HeatBlockEntity";
    private static final String REACTOR_ROD_BE = "org.antarcticgardens.cna.content.nuclear.reactor.rod.ReactorRodBlockEntity";
    private static final String REACTOR_VENT_BE = "org.antarcticgardens.cna.content.nuclear.reactor.vent.ReactorHeatVentBlockEntity";
    private static final String HEAT_PIPE_BE = "org.antarcticgardens.cna.content.heat.pipe.HeatPipeBlockEntity";
    private static final String HEAT_PUMP_BE = "org.antarcticgardens.cna.content.heat.pump.HeatPumpBlockEntity";
    private static final String SOLAR_PLATE_BE = "org.antarcticgardens.cna.content.heat.plate.SolarHeatingPlateBlockEntity";
    private static final String HEATER_BE = "org.antarcticgardens.cna.content.heat.heater.HeaterBlockEntity";
    /**
     * Registry id used by isNetworkConduit to recognise the plain connector block regardless of
     * its block entity class.
     */
    private static final ResourceLocation ELECTRICAL_CONNECTOR = ResourceLocation.fromNamespaceAndPath(
            "create_new_age", "electrical_connector");

    /**
     * Registry paths, within the create_new_age namespace only, for which supportsStatsLinkBlock
     * answers true.
     */
    private static final Set<String> STATS_LINK_BLOCK_PATHS = Set.of(
            "electrical_connector", "carbon_brushes", "generator_coil",
            "basic_motor", "advanced_motor", "reinforced_motor",
            "basic_motor_extension", "advanced_motor_extension",
            "basic_energiser", "advanced_energiser", "reinforced_energiser",
            "street_light", "lamp_post",
            "stirling_engine",
            "heater",
            "heat_pipe", "heat_pump", "basic_solar_heating_plate",
            "advanced_solar_heating_plate",
            "reactor_rod", "reactor_heat_vent", "reactor_fuel_acceptor");

    /**
     * Display labels keyed by registry path; getSourceType falls back to the block's translated
     * name for any path missing here.
     */
    private static final Map<String, String> SOURCE_TYPES = Map.ofEntries(
            Map.entry("electrical_connector", "Electrical Connector"),
            Map.entry("carbon_brushes", "Carbon Brushes"),
            Map.entry("generator_coil", "Generator Coil"),
            Map.entry("basic_motor", "Basic Motor"),
            Map.entry("advanced_motor", "Advanced Motor"),
            Map.entry("reinforced_motor", "Reinforced Motor"),
            Map.entry("basic_motor_extension", "Basic Motor Extension"),
            Map.entry("advanced_motor_extension", "Advanced Motor Extension"),
            Map.entry("basic_energiser", "Basic Energiser"),
            Map.entry("advanced_energiser", "Advanced Energiser"),
            Map.entry("reinforced_energiser", "Reinforced Energiser"),
            Map.entry("street_light", "Street Light"),
            Map.entry("lamp_post", "Lamp Post"),
            Map.entry("stirling_engine", "Stirling Engine"),
            Map.entry("heater", "Heater"),
            Map.entry("heat_pipe", "Heat Pipe"),
            Map.entry("heat_pump", "Heat Pump"),
            Map.entry("basic_solar_heating_plate", "Solar Heating Plate"),
            Map.entry("advanced_solar_heating_plate", "Advanced Solar Heating Plate"),
            Map.entry("reactor_rod", "Reactor Rod"),
            Map.entry("reactor_heat_vent", "Reactor Heat Vent"),
            Map.entry("reactor_fuel_acceptor", "Reactor Fuel Acceptor"));

    /**
     * Caches isKind answers under "className|ancestor", so each class chain is walked once per
     * ancestor name.
     */
    private static final Map<String, Boolean> ANCESTRY = new ConcurrentHashMap<>();
    /**
     * Keyed by "className#method"; holds NO_METHOD for lookups that failed, because
     * ConcurrentHashMap cannot store null and a null result from computeIfAbsent would repeat the
     * failed lookup every call.
     */
    private static final Map<String, Method> METHODS = new ConcurrentHashMap<>();
    /**
     * Keyed by "className#field", with NO_FIELD recorded for fields not found anywhere in the
     * class chain.
     */
    private static final Map<String, Field> FIELDS = new ConcurrentHashMap<>();
    /**
     * Reference to this class's own empty noMember method, compared by identity in invoke to mean
     * that no method was found.
     */
    private static final Method NO_METHOD;
    private static final Field NO_FIELD;
    // Looked up by name to obtain the NO_FIELD sentinel.
    private static final int NO_MEMBER_MARKER = 0;

    static {
        Method noMethod = null;
        Field noField = null;
        try {
            // Both lookups target members declared in this class, so they resolve; if they did
            // not, the markers would stay null and a cached null would again read as a miss.
            noMethod = NewAgeCompatHelper.class.getDeclaredMethod("noMember");
            noField = NewAgeCompatHelper.class.getDeclaredField("NO_MEMBER_MARKER");
        } catch (ReflectiveOperationException ignored) {
        }
        NO_METHOD = noMethod;
        NO_FIELD = noField;
    }

    /**
     * No instances; every member is static.
     */
    private NewAgeCompatHelper() {
    }

    private static void noMember() {
    }

    /**
     * A block position with an FE-per-tick figure; in NetworkView it means generation potential in
     * sources and pulledSources, and the simulated accepted amount in consumers.
     */
    public record Source(BlockPos pos, int fePerTick) {
    }

    /**
     * One energiser's buffer; spendable is true when the connector on it is in pull mode.
     */
    public record Tank(BlockPos pos, int stored, int capacity, boolean spendable) {
    }

    /** Snapshot of the electrical network around one connector. */
    public record NetworkView(int networkId,
                              int nodeCount,
                              int sourceCount,
                              int consumerCount,
                              int generation,
                              int demand,
                              int stored,
                              int capacity,
                              int conductivity,
                              List<Source> sources,
                              List<Tank> tanks,
                              List<BlockPos> supportedPositions,
                              int pulledGeneration,
                              List<Source> pulledSources,
                              List<Source> consumers) {
        /**
         * List.copyOf gives unmodifiable copies, so later changes to the lists built in
         * walkNetwork cannot alter a published view; it also throws on a null list or null
         * element.
         */
        public NetworkView {
            sources = List.copyOf(sources);
            tanks = List.copyOf(tanks);
            supportedPositions = List.copyOf(supportedPositions);
            pulledSources = List.copyOf(pulledSources);
            consumers = List.copyOf(consumers);
        }

        /** Summed consumer demand, leaving out the consumer at the given position. */
        public int demandExcluding(@Nullable BlockPos excluded) {
            // Summed in a long and clamped at the end so that many large consumers cannot overflow
            // int.
            long total = 0L;
            for (Source consumer : consumers) {
                // A null exclusion keeps every consumer; for consumers at A 40, B 60 and C -5,
                // excluding B gives 40 + 0 = 40, because negatives count as zero.
                if (excluded == null || !excluded.equals(consumer.pos())) {
                    total += Math.max(0, consumer.fePerTick());
                }
            }
            // Clamped to Integer.MAX_VALUE before narrowing, so the cast cannot wrap negative.
            return (int) Math.min(Integer.MAX_VALUE, total);
        }
    }

    /**
     * Decides by the runtime class's package prefix alone, so any block entity class from that
     * package passes, whether or not it is listed in SOURCE_TYPES.
     */
    public static boolean isNewAgeBlockEntity(@Nullable BlockEntity blockEntity) {
        return blockEntity != null
                && blockEntity.getClass().getName().startsWith("org.antarcticgardens.cna.");
    }

    public static boolean isElectricalConnector(@Nullable BlockEntity blockEntity) {
        // Matches the connector base type and every subclass, which is wider than
        // isNetworkConduit.
        return isKind(blockEntity, CONNECTOR_BASE);
    }

    /** True for the plain electrical connector block or its block entity. */
    public static boolean isNetworkConduit(@Nullable BlockEntity blockEntity) {
        if (blockEntity == null) {
            return false;
        }
        // Either the registry id or the exact block entity class is enough, so a connector with
        // either one is still treated as the conduit.
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(blockEntity.getBlockState().getBlock());
        return ELECTRICAL_CONNECTOR.equals(id) || CONNECTOR_BE.equals(blockEntity.getClass().getName());
    }

    /**
     * True for storages that look like NewAge's network-mouth handlers: an
     * Integer.MAX_VALUE capacity, nothing stored, and accepting input. These are
     * skipped so the shared network buffer is never pumped directly.
     */
    public static boolean isNetworkMouthHandler(@Nullable IEnergyStorage energy) {
        // All three conditions must hold; a real battery that happens to be empty is only caught
        // if its capacity is exactly Integer.MAX_VALUE.
        return energy != null
                && energy.getMaxEnergyStored() == Integer.MAX_VALUE
                && energy.getEnergyStored() == 0
                && energy.canReceive();
    }

    /** True when the state has a "mode" property set to pull. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static boolean isPullMode(@Nullable BlockState state) {
        if (state == null) {
            return false;
        }
        // Scans properties by name because the property object belongs to NewAge; only the first
        // property named mode is considered.
        for (Property property : state.getProperties()) {
            if ("mode".equals(property.getName())) {
                // The value's string form is compared case-insensitively, so an enum value
                // printing as PULL or pull both count.
                return "pull".equalsIgnoreCase(String.valueOf(state.getValue(property)));
            }
        }
        // States without a mode property are treated as push, which excludes them from
        // pulledGeneration and drainNetwork.
        return false;
    }

    public static @Nullable BlockPos supportingPosOf(@Nullable BlockEntity connector) {
        // Reflection returns null when the method is missing or fails, and any other return type
        // is also turned into null by the pattern test.
        return invoke(connector, "getSupportingBlockPos") instanceof BlockPos pos ? pos : null;
    }

    public static @Nullable Direction facingOf(@Nullable BlockEntity connector) {
        return invoke(connector, "getFacing") instanceof Direction direction ? direction : null;
    }

    /** Highest conductivity among the connector's wires. */
    public static int conductivityOf(@Nullable BlockEntity connector) {
        // A missing method, a non-map result or an empty map all mean the connector has no wires
        // and a rating of 0.
        if (!(invoke(connector, "getConnectorPositions") instanceof Map<?, ?> positions)
                || positions.isEmpty()) {
            return 0;
        }
        // Despite its name this keeps the highest value: wires rated 256 and 1024 give 1024, and
        // values that are not numbers are ignored.
        long weakest = 0L;
        for (Object value : positions.values()) {
            if (invoke(value, "getConductivity") instanceof Number number) {
                weakest = Math.max(weakest, number.longValue());
            }
        }
        // Clamped into 0..Integer.MAX_VALUE before narrowing so a huge or negative long cannot
        // wrap.
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0L, weakest));
    }

    public static String getSourceType(@Nullable BlockEntity blockEntity) {
        // Non-NewAge block entities get an empty label rather than null, so callers can pass the
        // result straight to receivers.
        if (blockEntity == null || !isNewAgeBlockEntity(blockEntity)) {
            return "";
        }
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(blockEntity.getBlockState().getBlock());
        // Custom labels only apply inside the create_new_age namespace; a block from another
        // namespace with a matching path still uses its own name.
        if (id != null && "create_new_age".equals(id.getNamespace())) {
            String custom = SOURCE_TYPES.get(id.getPath());
            if (custom != null) {
                return custom;
            }
        }
        return blockEntity.getBlockState().getBlock().getName().getString();
    }

    public static boolean supportsStatsLinkBlock(@Nullable Block block) {
        // Checked first so no registry work is done when the mod is absent.
        if (!NewAgeCompat.isAvailable() || block == null) {
            return false;
        }
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
        return id != null
                && "create_new_age".equals(id.getNamespace())
                && STATS_LINK_BLOCK_PATHS.contains(id.getPath());
    }

    public static boolean supportsCompactAutoRead(@Nullable BlockEntity blockEntity) {
        // isNewAgeBlockEntity also rejects null, so the checks below never see a null block
        // entity.
        if (!NewAgeCompat.isAvailable() || !isNewAgeBlockEntity(blockEntity)) {
            return false;
        }
        // Any one of these four is enough: a connector, a heat block, a block exposing energy on
        // some side, or a Create kinetic block.
        return isElectricalConnector(blockEntity)
                || isKind(blockEntity, HEAT_INTERFACE)
                || energyOf(blockEntity, null) != null
                || blockEntity instanceof KineticBlockEntity;
    }

    public static boolean supportsAutoRead(@Nullable BlockEntity blockEntity) {
        // Currently identical to supportsCompactAutoRead; both answer the same question.
        return supportsCompactAutoRead(blockEntity);
    }

    public static @Nullable InstrumentSourceHelper.SourceReadout readSource(@Nullable BlockEntity blockEntity,
                                                                            @Nullable Direction side,
                                                                            Collection<ItemStack> drops) {
        // Returns null rather than an empty readout so callers can treat unsupported blocks and
        // blocks with no data alike.
        if (!NewAgeCompat.isAvailable() || !isNewAgeBlockEntity(blockEntity)) {
            return null;
        }

        // Insertion order is the order samples are emitted in; a later put with the same id
        // replaces the value but keeps the first position.
        Map<String, InstrumentSourceHelper.MetricSample> metrics = new LinkedHashMap<>();
        IEnergyStorage energy = energyOf(blockEntity, side);
        // Conduits are skipped because their capability view is the shared network buffer; network
        // figures come from putNetwork instead.
        if (energy != null && !isNetworkConduit(blockEntity)) {
            putEnergyMetrics(metrics, energy);
        }
        // The order matters where ids overlap: putMachine and putNetwork run last, so their rpm,
        // stress_su, energy_output_rate or energy_fill_pct replace values from the earlier steps.
        putKinetic(metrics, blockEntity);
        putHeat(metrics, blockEntity);
        putMachine(metrics, blockEntity);
        putNetwork(metrics, blockEntity);

        // An empty map means nothing matched, so the block yields no readout at all.
        if (metrics.isEmpty()) {
            return null;
        }
        // kindOf sees the finished map, so the classification reflects every metric written above.
        return new InstrumentSourceHelper.SourceReadout(getSourceType(blockEntity), kindOf(blockEntity, metrics), metrics);
    }

    public static boolean emitAutoData(IAutoDataReceiver receiver, BlockPos pos, BlockEntity blockEntity) {
        // Auto-emission reads the unsided capability, since energyOf with a null side asks for the
        // block's default storage.
        InstrumentSourceHelper.SourceReadout readout = readSource(blockEntity, null, List.of());
        // Returns false when nothing was read, so the caller can tell that no data was sent.
        if (readout == null || readout.metrics().isEmpty()) {
            return false;
        }
        emitReadout(receiver, pos, readout);
        return true;
    }

    public static void emitReadout(IAutoDataReceiver receiver,
                                   BlockPos pos,
                                   InstrumentSourceHelper.SourceReadout readout) {
        // The source type is set before the samples, which are then sent one by one in the map's
        // insertion order.
        receiver.setSourceType(readout.sourceType());
        for (InstrumentSourceHelper.MetricSample sample : readout.metrics().values()) {
            receiver.onAutoData(pos, readout.sourceType(), sample.metricId(), sample.label(),
                    sample.value(), sample.type());
        }
    }

    private static InstrumentSourceHelper.SourceKind kindOf(BlockEntity blockEntity,
                                                            Map<String, InstrumentSourceHelper.MetricSample> metrics) {
        // Connectors win over every metric check, so a connector is always POWER_GRID even though
        // putNetwork writes energy_output_rate.
        if (isElectricalConnector(blockEntity)) return InstrumentSourceHelper.SourceKind.POWER_GRID;
        // Energy is tested before heat and stress; a generator coil, which writes
        // energy_output_rate and stress_su, is therefore ENERGY_STORAGE.
        if (metrics.containsKey("energy_stored") || metrics.containsKey("energy_output_rate")) {
            return InstrumentSourceHelper.SourceKind.ENERGY_STORAGE;
        }
        if (metrics.containsKey("heat")) return InstrumentSourceHelper.SourceKind.BOILER;
        if (metrics.containsKey("stress_su")) return InstrumentSourceHelper.SourceKind.KINETIC_STRESS;
        if (metrics.containsKey("rpm")) return InstrumentSourceHelper.SourceKind.KINETIC_SPEED;
        return InstrumentSourceHelper.SourceKind.UNKNOWN;
    }

    private static void putKinetic(Map<String, InstrumentSourceHelper.MetricSample> metrics, BlockEntity blockEntity) {
        // Only Create's kinetic block entities are read here; motors and Stirling engines also get
        // their own figures in putMachine, which overwrite rpm.
        if (!(blockEntity instanceof KineticBlockEntity kinetic)) return;
        float speed = Math.abs(kinetic.getSpeed());
        putSample(metrics, "rpm", "RPM", speed, MetricType.RPM);
        // Speeds within 0.01 RPM of zero, in either direction, count as stopped.
        putSample(metrics, "running", "Running", speed > 0.01f ? 1.0f : 0.0f, MetricType.BOOLEAN_FLAG);
    }

    private static void putHeat(Map<String, InstrumentSourceHelper.MetricSample> metrics, BlockEntity blockEntity) {
        if (!isKind(blockEntity, HEAT_INTERFACE)) {
            return;
        }
        // floatOf turns a missing method or a non-number into 0, so an unreadable heat block
        // reports a temperature of 0.
        float heat = floatOf(invoke(blockEntity, "getHeat"));
        float maxHeat = floatOf(invoke(blockEntity, "maxHeat"));
        putSample(metrics, "heat", "Temperature", heat, MetricType.GENERIC);
        // Without a positive maximum no percentage is possible, so both extra samples are left
        // out; heat 300 against a maximum of 1200 gives 25.
        if (maxHeat > 0f) {
            putSample(metrics, "heat_max", "Overheat At", maxHeat, MetricType.GENERIC);
            // Capped at 100 so overheating past the maximum still shows as full.
            putSample(metrics, "heat_pct", "Heat %", Math.min(100f, heat * 100f / maxHeat), MetricType.FILL_LEVEL);
        }
    }

    private static void putMachine(Map<String, InstrumentSourceHelper.MetricSample> metrics,
                                   BlockEntity blockEntity) {
        // Only the first matching type is read, since every branch returns; the order of these
        // checks decides which figures a block gets.
        if (isKind(blockEntity, CARBON_BRUSHES_BE)) {
            putSample(metrics, "energy_output_rate", "Generated FE/t", intField(blockEntity, "lastOutput"), MetricType.ENERGY_FE_PER_TICK);
            putStorage(metrics, invoke(blockEntity, "getEnergyStorage"));
            return;
        }
        if (isKind(blockEntity, GENERATOR_COIL_BE)) {
            putSample(metrics, "energy_output_rate", "Generated FE/t", intField(blockEntity, "generatedEnergy"), MetricType.ENERGY_FE_PER_TICK);
            float realStress = floatField(blockEntity, "lastStressApplied");
            float plain = floatField(blockEntity, "plainStress");
            putSample(metrics, "stress_su", "Stress (SU)", realStress, MetricType.STRESS_SU);
            if (realStress > 0f) {
                // The share of applied stress not covered by plain stress: real 200 and plain 50
                // give (200 - 50) * 100 / 200 = 75, clamped into 0..100.
                float protection = Math.max(0f, Math.min(100f, (realStress - plain) * 100f / realStress));
                putSample(metrics, "efficiency_pct", "Magnet Coverage", protection, MetricType.FILL_LEVEL);
            }
            return;
        }
        if (isKind(blockEntity, MOTOR_BE)) {
            // Reads field e as a long and reports it as the motor's consumption; a missing field
            // reads as 0.
            putSample(metrics, "energy_input_rate", "Consumed FE/t", longField(blockEntity, "e"), MetricType.ENERGY_FE_PER_TICK);
            putSample(metrics, "rpm", "RPM", Math.abs(floatField(blockEntity, "actualSpeed")), MetricType.RPM);
            putSample(metrics, "stress_su", "Generated Stress (SU)", floatField(blockEntity, "actualStress"), MetricType.STRESS_SU);
            putSample(metrics, "tier", "Tier", intField(blockEntity, "tier"), MetricType.ITEM_COUNT);
            return;
        }
        if (isKind(blockEntity, MOTOR_EXTENSION_BE)) {
            // A missing getMultiplier method reports a multiplier of 0.
            putSample(metrics, "multiplier", "Power Multiplier", floatOf(invoke(blockEntity, "getMultiplier")), MetricType.GENERIC);
            return;
        }
        if (isKind(blockEntity, ENERGISER_BE)) {
            putStorage(metrics, invoke(blockEntity, "getEnergyStorage"));
            long charged = longField(blockEntity, "lastCharged");
            // Only shown while the energiser charged something, so an idle one reports no output
            // rate.
            if (charged > 0) {
                putSample(metrics, "energy_output_rate", "Energising FE/t", charged, MetricType.ENERGY_FE_PER_TICK);
            }
            putSample(metrics, "tier", "Tier", intField(blockEntity, "tier"), MetricType.ITEM_COUNT);
            return;
        }
        if (isKind(blockEntity, STREET_LIGHT_BE)) {
            // The level comes from a scroll behaviour's getValue; any unreadable step gives level
            // 0 and so a draw of 0.
            int level = scrollValue(blockEntity, "lightLevelBehaviour");
            putSample(metrics, "light_level", "Light Level", level, MetricType.ITEM_COUNT);
            // The same figure as consumptionFePerTick reports, since both go through
            // streetLightDrawPerTick.
            putSample(metrics, "energy_input_rate", "Consumed FE/t", streetLightDrawPerTick(level),
                    MetricType.ENERGY_FE_PER_TICK);
            return;
        }
        if (isKind(blockEntity, STIRLING_BE)) {
            putSample(metrics, "rpm", "Generated RPM",
                    Math.abs(floatField(blockEntity, "speed")), MetricType.RPM);
            return;
        }
        if (isKind(blockEntity, REACTOR_ROD_BE)) {
            putSample(metrics, "fuel", "Fuel", intField(blockEntity, "fuel"), MetricType.ITEM_COUNT);
            // Any value other than Boolean true in working, including a missing field, reads as
            // not reacting.
            putSample(metrics, "running", "Reacting",
                    booleanField(blockEntity, "working") ? 1.0f : 0.0f, MetricType.BOOLEAN_FLAG);
            return;
        }
        if (isKind(blockEntity, REACTOR_VENT_BE)) {
            putSample(metrics, "heat_extract", "Venting /t",
                    floatField(blockEntity, "extract"), MetricType.GENERIC);
            return;
        }
        if (isKind(blockEntity, HEAT_PIPE_BE)) {
            putSample(metrics, "heat_generating", "Absorbing /s",
                    floatField(blockEntity, "generating"), MetricType.GENERIC);
            return;
        }
        if (isKind(blockEntity, HEAT_PUMP_BE)) {
            putSample(metrics, "heat_pumped", "Pumped /s",
                    floatField(blockEntity, "lastPump"), MetricType.GENERIC);
            return;
        }
        if (isKind(blockEntity, SOLAR_PLATE_BE)) {
            putSample(metrics, "heat_generating", "Collecting /s",
                    floatField(blockEntity, "last"), MetricType.GENERIC);
            return;
        }
        // Last branch with no return; falling through here ends putMachine for every other kind.
        if (isKind(blockEntity, HEATER_BE)) {
            putSample(metrics, "running", "Heating",
                    floatOf(invoke(blockEntity, "getHeat")) > 0f ? 1.0f : 0.0f, MetricType.BOOLEAN_FLAG);
        }
    }

    private static void putNetwork(Map<String, InstrumentSourceHelper.MetricSample> metrics,
                                   BlockEntity blockEntity) {
        // Connector subclasses count here, so both plain and specialised connectors get network
        // figures.
        if (!isElectricalConnector(blockEntity)) {
            return;
        }
        // Written before the survey so the rating still appears when the network cannot be
        // surveyed, such as on the client.
        putSample(metrics, "conductivity", "Wire Rating", conductivityOf(blockEntity),
                MetricType.ENERGY_FE_PER_TICK);
        // Uses the per-tick cached survey, so reading several connectors in one tick does not walk
        // the same network repeatedly.
        NetworkView network = surveyNetwork(blockEntity);
        if (network == null) {
            return;
        }
        putSample(metrics, "wire_nodes", "Connectors", network.nodeCount(), MetricType.ITEM_COUNT);
        putSample(metrics, "network_sources", "Generators", network.sourceCount(), MetricType.ITEM_COUNT);
        putSample(metrics, "network_consumers", "Consumers", network.consumerCount(), MetricType.ITEM_COUNT);
        // Written under energy_output_rate, which makes kindOf-independent consumers see
        // generation in the same slot as a generator's output.
        putSample(metrics, "energy_output_rate", "Network Generation", network.generation(), MetricType.ENERGY_FE_PER_TICK);
        putSample(metrics, "network_demand", "Network Demand", network.demand(), MetricType.ENERGY_FE_PER_TICK);
        putSample(metrics, "network_buffer", "Network Buffer", network.stored(), MetricType.ENERGY_FE);
        // A network with no energiser buffers has capacity 0 and gets no fill percentage.
        if (network.capacity() > 0) {
            putSample(metrics, "energy_fill_pct", "Buffer %",
                    Math.min(100f, network.stored() * 100f / network.capacity()), MetricType.FILL_LEVEL);
        }
    }

    private static void putStorage(Map<String, InstrumentSourceHelper.MetricSample> metrics, @Nullable Object storage) {
        // A null storage object means the method was missing or failed; nothing is written.
        if (storage == null) return;
        long stored = longOf(invoke(storage, "getStoredEnergy"));
        long capacity = longOf(invoke(storage, "getCapacity"));
        // Skipping zero or negative capacities keeps the division below from producing infinity or
        // NaN.
        if (capacity <= 0L) return;
        putSample(metrics, "energy_stored", "Stored FE", stored, MetricType.ENERGY_FE);
        putSample(metrics, "energy_capacity", "Capacity FE", capacity, MetricType.ENERGY_FE);
        // Computed in float, and capped at 100 in case stored exceeds capacity.
        putSample(metrics, "energy_fill_pct", "Energy %", Math.min(100f, stored * 100f / capacity), MetricType.FILL_LEVEL);
    }

    private static void putEnergyMetrics(Map<String, InstrumentSourceHelper.MetricSample> metrics, IEnergyStorage energy) {
        // Negative readings are clamped to 0 before being reported.
        int stored = Math.max(0, energy.getEnergyStored());
        int capacity = Math.max(0, energy.getMaxEnergyStored());
        putSample(metrics, "energy_stored", "Stored FE", stored, MetricType.ENERGY_FE);
        putSample(metrics, "energy_capacity", "Capacity FE", capacity, MetricType.ENERGY_FE);
        // A zero capacity reports 0 percent instead of dividing by zero.
        putSample(metrics, "energy_fill_pct", "Energy %",
                capacity > 0 ? stored * 100f / capacity : 0f, MetricType.FILL_LEVEL);
        putSample(metrics, "energy_can_receive", "Can Receive", energy.canReceive() ? 1f : 0f, MetricType.BOOLEAN_FLAG);
        putSample(metrics, "energy_can_extract", "Can Extract", energy.canExtract() ? 1f : 0f, MetricType.BOOLEAN_FLAG);
    }

    public static boolean isNewAgeGenerator(@Nullable BlockEntity blockEntity) {
        // Only carbon brushes and generator coils count; walkNetwork uses this to sort supporting
        // blocks into generators.
        return NewAgeCompat.isAvailable() && (isKind(blockEntity, CARBON_BRUSHES_BE)
                || isKind(blockEntity, GENERATOR_COIL_BE));
    }

    public static int generationPotentialFePerTick(@Nullable BlockEntity blockEntity) {
        if (!NewAgeCompat.isAvailable() || !isNewAgeBlockEntity(blockEntity)) {
            return 0;
        }
        if (isKind(blockEntity, CARBON_BRUSHES_BE)) {
            // Negative field values are reported as 0 potential.
            return Math.max(0, intField(blockEntity, "lastOutput"));
        }
        if (isKind(blockEntity, GENERATOR_COIL_BE)) {
            return Math.max(0, intField(blockEntity, "generatedEnergy"));
        }
        return 0;
    }

    public static int consumptionFePerTick(@Nullable BlockEntity blockEntity) {
        if (!NewAgeCompat.isAvailable() || !isNewAgeBlockEntity(blockEntity)) {
            // -1 means not a known consumer, keeping it apart from a consumer that currently draws
            // 0.
            return -1;
        }
        if (isKind(blockEntity, MOTOR_BE)) {
            // Clamped to 0 before narrowing; the cast itself does not guard values above
            // Integer.MAX_VALUE.
            return (int) Math.max(0L, longField(blockEntity, "e"));
        }
        if (isKind(blockEntity, STREET_LIGHT_BE)) {
            // Same draw as reported by putMachine for the street light.
            return streetLightDrawPerTick(scrollValue(blockEntity, "lightLevelBehaviour"));
        }
        return -1;
    }

    /** Light level times the server config's streetLightLevelExtraction (1 when unreadable). */
    private static int streetLightDrawPerTick(int lightLevel) {
        // With level 15 and an extraction setting of 2 the draw is 30 FE/t; a missing or
        // unreadable setting makes the draw equal the light level.
        int extraction = serverConfigInt("streetLightLevelExtraction", 1);
        // Negative levels are treated as 0 so the draw is never negative.
        return Math.max(0, lightLevel) * extraction;
    }

    private static int serverConfigInt(String field, int fallback) {
        try {
            // Class.forName initialises the config class and getServer is called statically; any
            // reflective or runtime failure falls back to the given default.
            Object serverConfig = Class.forName("org.antarcticgardens.cna.config.CNAConfig")
                    .getMethod("getServer").invoke(null);
            Object holder = readField(serverConfig, field);
            // The field holds an object whose get result is read; a non-number result also yields
            // the fallback.
            return invoke(holder, "get") instanceof Number number ? number.intValue() : fallback;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * A view, possibly null, together with the game time it was built on; it is only reused on
     * that same tick.
     */
    private record CachedSurvey(long tick, @Nullable NetworkView view) {
    }

    private record CachedAcceptance(long tick, int value) {
    }

    /**
     * Survey of the electrical network around one connector, server side only,
     * cached once per game tick.
     */
    public static @Nullable NetworkView surveyNetwork(@Nullable BlockEntity connector) {
        // Client levels are rejected because the node list and capabilities are read from the
        // server's world.
        if (!NewAgeCompat.isAvailable() || connector == null
                || connector.getLevel() == null || connector.getLevel().isClientSide()
                || !isElectricalConnector(connector)) {
            return null;
        }
        long gameTick = connector.getLevel().getGameTime();
        // Keyed by the block entity object itself in a WeakHashMap, so entries for unloaded or
        // replaced block entities can be collected.
        CachedSurvey cached = SURVEYS.get(connector);
        // Any tick change rebuilds the survey, so a view is at most one tick old; a null result is
        // cached too and is not retried within the tick.
        if (cached != null && cached.tick() == gameTick) {
            return cached.view();
        }

        NetworkView view = walkNetwork(connector);
        SURVEYS.put(connector, new CachedSurvey(gameTick, view));
        return view;
    }

    /** Build a fresh network survey. Callers should prefer {@link #surveyNetwork}. */
    private static @Nullable NetworkView walkNetwork(BlockEntity connector) {
        // Both a missing network and an empty node list give no view, so surveyNetwork returns
        // null.
        Object network = invoke(connector, "getNetwork");
        if (network == null) {
            return null;
        }
        if (!(invoke(network, "getNodes") instanceof List<?> nodes) || nodes.isEmpty()) {
            return null;
        }

        Level level = connector.getLevel();
        // The requesting connector's own rating sets the probe size for every consumer on the
        // network.
        int conductivity = conductivityOf(connector);
        // Simulated receive size: the wire rating, or a large default when unrated.
        int probe = probeSize(conductivity);
        // Result lists start small since most networks have few endpoints; they are copied again
        // by the NetworkView constructor.
        List<Source> sources = new ArrayList<>(2);
        List<Source> pulledSources = new ArrayList<>(2);
        List<Source> consumers = new ArrayList<>(2);
        List<Tank> tanks = new ArrayList<>(2);
        // Tracks supporting positions already handled, so a block held by several connectors
        // counts once; its contents become supportedPositions.
        Set<BlockPos> seen = new HashSet<>();
        int generation = 0;
        int pulledGeneration = 0;
        int demand = 0;
        int bufferStored = 0;
        int bufferCapacity = 0;
        int consumerCount = 0;
        int weakest = 0;
        int walked = 0;
        for (Object node : nodes) {
            // Stops after MAX_NODES nodes to bound the work per call on very large networks.
            if (walked >= MAX_NODES) {
                break;
            }
            // Counted before the removed or non-block-entity check, so skipped nodes still use up
            // the node budget and appear in nodeCount.
            walked++;
            if (!(node instanceof BlockEntity connectorPart) || connectorPart.isRemoved()) {
                continue;
            }
            // Keeps the highest rating seen across every live node, even those whose supporting
            // block is later skipped.
            weakest = Math.max(weakest, conductivityOf(connectorPart));
            BlockPos supporting = supportingPosOf(connectorPart);
            // Unloaded positions are skipped to avoid loading chunks, and seen.add rejects repeats
            // in the same test.
            if (supporting == null || !level.isLoaded(supporting) || !seen.add(supporting)) {
                continue;
            }
            BlockEntity neighbour = level.getBlockEntity(supporting);
            if (neighbour == null) {
                continue;
            }
            // Generators are checked first and then skipped, so a generator is never also counted
            // as a consumer or buffer.
            if (isNewAgeGenerator(neighbour)) {
                int potential = generationPotentialFePerTick(neighbour);
                generation += potential;
                sources.add(new Source(supporting, potential));
                // Pull mode is a property of the connector, not the generator, so the same
                // generator can be pulled through one connector and not another.
                if (isPullMode(connectorPart.getBlockState())) {
                    pulledGeneration += potential;
                    pulledSources.add(new Source(supporting, potential));
                }
                continue;
            }
            // Energisers are read through their own energy storage object.
            if (isKind(neighbour, ENERGISER_BE)) {
                // invoke returns null for a missing storage, and longOf turns that into 0, which
                // fails the capacity test below.
                Object tank = invoke(neighbour, "getEnergyStorage");
                int stored = (int) Math.min(Integer.MAX_VALUE,
                        longOf(invoke(tank, "getStoredEnergy")));
                int maximum = (int) Math.min(Integer.MAX_VALUE,
                        longOf(invoke(tank, "getCapacity")));
                // Energisers with no readable capacity fall through to the capability check and
                // may be counted as consumers.
                if (maximum > 0) {
                    bufferStored += stored;
                    bufferCapacity += maximum;
                    tanks.add(new Tank(supporting, stored, maximum,
                            isPullMode(connectorPart.getBlockState())));
                    continue;
                }
            }
            // The capability is looked up on the side the connector faces, which may differ from
            // the block's default side.
            IEnergyStorage storage = level.getCapability(Capabilities.EnergyStorage.BLOCK,
                    supporting, facingOf(connectorPart));
            // Storages that cannot receive, and the network's own mouth handlers, are neither
            // consumers nor counted in demand.
            if (storage == null || !storage.canReceive() || isNetworkMouthHandler(storage)) {
                continue;
            }
            consumerCount++;
            // simulate is true, so this asks how much the block would take without moving any
            // energy; negative answers count as 0.
            int accepted = Math.max(0, storage.receiveEnergy(probe, true));
            demand += accepted;
            consumers.add(new Source(supporting, accepted));
        }
        // identityHashCode distinguishes network objects during one run but is not guaranteed
        // unique.
        return new NetworkView(System.identityHashCode(network),
                Math.min(walked, nodes.size()), sources.size(), consumerCount,
                generation, demand, bufferStored, bufferCapacity, weakest, sources, tanks,
                new ArrayList<>(seen), pulledGeneration, pulledSources, consumers);
    }

    /**
     * Total simulated acceptance of the receivers on the connector's network,
     * optionally leaving out one position, capped by the connector's wire rating.
     * Cached once per game tick when nothing is excluded.
     */
    public static int acceptanceFePerTick(@Nullable BlockEntity connector,
                                           @Nullable BlockPos excluded) {
        // Returns 0, the same as an empty network, for client levels, missing mods and
        // non-connectors.
        if (!NewAgeCompat.isAvailable() || connector == null
                || connector.getLevel() == null || connector.getLevel().isClientSide()
                || !isElectricalConnector(connector)) {
            return 0;
        }
        // Results with an exclusion depend on the excluded position, so they are computed fresh
        // and never cached.
        if (excluded != null) {
            return walkAcceptance(connector, excluded);
        }

        // Cached per connector per tick like surveyNetwork, in its own weak map.
        long gameTick = connector.getLevel().getGameTime();
        CachedAcceptance cached = ACCEPTANCE.get(connector);
        if (cached != null && cached.tick() == gameTick) {
            return cached.value();
        }
        int acceptance = walkAcceptance(connector, null);
        ACCEPTANCE.put(connector, new CachedAcceptance(gameTick, acceptance));
        return acceptance;
    }

    /**
     * Same walk as walkNetwork but only sums simulated receive amounts, with no generator or
     * energiser sorting.
     */
    private static int walkAcceptance(BlockEntity connector, @Nullable BlockPos excluded) {
        Object network = invoke(connector, "getNetwork");
        if (network == null
                || !(invoke(network, "getNodes") instanceof List<?> nodes) || nodes.isEmpty()) {
            return 0;
        }
        Level level = connector.getLevel();
        int conductivity = conductivityOf(connector);
        // probeSize gives the wire rating, or 1_000_000 when the connector has no rated wire.
        int probe = probeSize(conductivity);
        Set<BlockPos> seen = new HashSet<>();
        long total = 0L;
        int walked = 0;
        for (Object node : nodes) {
            if (walked >= MAX_NODES) {
                break;
            }
            walked++;
            if (!(node instanceof BlockEntity connectorPart) || connectorPart.isRemoved()) {
                continue;
            }
            BlockPos supporting = supportingPosOf(connectorPart);
            // Skipping the excluded position removes its acceptance; since seen.add is last, an
            // excluded position is never marked as seen.
            if (supporting == null || supporting.equals(excluded)
                    || !level.isLoaded(supporting) || !seen.add(supporting)) {
                continue;
            }
            BlockEntity neighbour = level.getBlockEntity(supporting);
            if (neighbour == null) {
                continue;
            }
            IEnergyStorage storage = level.getCapability(Capabilities.EnergyStorage.BLOCK,
                    supporting, facingOf(connectorPart));
            // Unlike walkNetwork, generators and energisers are not filtered out first, so any
            // receiving storage adds to the total.
            if (storage != null && storage.canReceive() && !isNetworkMouthHandler(storage)) {
                total += Math.max(0, storage.receiveEnergy(probe, true));
                // Stops once the long total reaches the int range, since further nodes cannot
                // change the clamped result.
                if (total >= Integer.MAX_VALUE) {
                    break;
                }
            }
        }
        // With rating 500 and summed acceptance 1200 the result is 500; an unrated connector
        // returns the full 1200.
        int acceptance = (int) Math.min(Integer.MAX_VALUE, total);
        // Capped by the connector's wire rating when it has one.
        return conductivity <= 0 ? acceptance : Math.min(conductivity, acceptance);
    }

    /**
     * Extract FE from the storages behind pull-mode connectors on the network.
     * Each drained amount is limited by, and booked against, the path to the
     * requesting connector; when NewAge's path manager cannot be resolved,
     * extraction is capped by the connector's wire rating instead.
     */
    public static int drainNetwork(@Nullable BlockEntity connector, int maxFePerTick, boolean simulate) {
        // A non-positive request returns 0 at once, so nothing is probed or extracted.
        if (!NewAgeCompat.isAvailable() || maxFePerTick <= 0 || connector == null
                || connector.getLevel() == null || connector.getLevel().isClientSide()
                || !isElectricalConnector(connector)) {
            return 0;
        }
        Object network = invoke(connector, "getNetwork");
        if (network == null
                || !(invoke(network, "getNodes") instanceof List<?> nodes) || nodes.isEmpty()) {
            return 0;
        }

        Level level = connector.getLevel();
        Set<BlockPos> seen = new HashSet<>();
        int drained = 0;
        int walked = 0;
        for (Object node : nodes) {
            // The loop also ends once the request is met, so later pull sources are not touched.
            if (walked >= MAX_NODES || drained >= maxFePerTick) {
                break;
            }
            walked++;
            // Only connectors in pull mode are drain points; push-mode nodes are skipped without
            // reading their supporting block.
            if (!(node instanceof BlockEntity connectorPart)
                    || connectorPart.isRemoved()
                    || !isPullMode(connectorPart.getBlockState())) {
                continue;
            }
            BlockPos supporting = supportingPosOf(connectorPart);
            // UniversalPowerCouplerBE.isSeamTarget must accept the supporting block as well, so
            // only those blocks are drained.
            if (supporting == null || !level.isLoaded(supporting) || !seen.add(supporting)
                    || level.getBlockEntity(supporting) == null
                    || !UniversalPowerCouplerBE.isSeamTarget(level, supporting)) {
                continue;
            }
            IEnergyStorage storage = level.getCapability(Capabilities.EnergyStorage.BLOCK,
                    supporting, facingOf(connectorPart));
            // Mouth handlers are excluded so the shared network buffer is not drawn from as if it
            // were a source.
            if (storage == null || !storage.canExtract() || isNetworkMouthHandler(storage)) {
                continue;
            }

            int ownCapacity;
            Object path;
            // The requesting connector's own supporting block needs no path, so only the unmet
            // remainder limits it.
            if (connectorPart == connector) {
                ownCapacity = maxFePerTick - drained;
                path = null;
            } else {
                // For remote sources the remaining request is capped by the path's spare
                // conductivity: 700 still wanted and a path capacity of 400 gives 400.
                path = PathAccess.find(network, connectorPart, connector);
                if (path != null) {
                    long pathCapacity = PathAccess.conductivity(network, path);
                    ownCapacity = (int) Math.min(maxFePerTick - drained, pathCapacity);
                } else if (PathAccess.available()) {
                    // Path lookup works but found no path to the requesting connector.
                    continue;
                } else {
                    // Fallback when path accounting cannot be resolved: a rating of 500 with 300
                    // already drained gives min(remaining, 200), so the total never exceeds the
                    // rating.
                    ownCapacity = Math.min(maxFePerTick - drained,
                            Math.max(0, conductivityOf(connector) - drained));
                }
            }
            // Zero capacity, such as a saturated path, skips this source without calling
            // extractEnergy.
            if (ownCapacity <= 0) {
                continue;
            }
            // Uses the same simulate flag as the caller, so a simulated drain reports what a real
            // one would take from each source in turn.
            int extracted = Math.max(0, storage.extractEnergy(ownCapacity, simulate));
            drained += extracted;
            // Only real, non-zero extractions over a found path are booked; the own-connector case
            // and the fallback have no path to charge.
            if (!simulate && extracted > 0 && path != null) {
                PathAccess.spend(network, path, extracted);
            }
        }
        // Clamped to the request and to non-negative in case a storage returned more than asked.
        return Math.min(maxFePerTick, Math.max(0, drained));
    }

    /** Reflective bridge to NewAge's network path conductivity accounting. */
    private static final class PathAccess {
        /**
         * Set before resolution is attempted, so a failed lookup is never retried; volatile lets
         * the flag be read across threads.
         */
        private static volatile boolean resolved;
        private static @Nullable Method getPathManager;
        private static @Nullable Method findPath;
        private static @Nullable Method getContext;
        private static @Nullable Method conductivity;
        private static @Nullable Method decrease;

        /**
         * Synchronized so concurrent first callers run resolution once; every later call returns
         * at the first check.
         */
        private static synchronized void resolve() {
            if (resolved) {
                return;
            }
            resolved = true;
            try {
                // Classes are looked up without initialisation through this class's loader, so
                // only their presence and signatures matter here.
                ClassLoader loader = NewAgeCompatHelper.class.getClassLoader();
                Class<?> networkType = Class.forName(
                        "org.antarcticgardens.cna.content.electricity.network.ElectricalNetwork",
                        false, loader);
                Class<?> managerType = Class.forName(
                        "org.antarcticgardens.cna.content.electricity.network.NetworkPathManager",
                        false, loader);
                Class<?> contextType = Class.forName(
                        "org.antarcticgardens.cna.content.electricity.network.NetworkPathConductivityContext",
                        false, loader);
                Class<?> pathType = Class.forName(
                        "org.antarcticgardens.cna.content.electricity.network.NetworkPath",
                        false, loader);
                Class<?> connectorType = Class.forName(CONNECTOR_BASE, false, loader);
                Method pathManager = networkType.getDeclaredMethod("getPathManager");
                Method path = managerType.getDeclaredMethod("findConductiblePath",
                        connectorType, connectorType);
                Method context = managerType.getDeclaredMethod("getConductivityContext");
                Method weakest = contextType.getDeclaredMethod("calculatePathConductivity", pathType);
                Method spend = contextType.getDeclaredMethod("decreasePathConductivity",
                        pathType, long.class);
                // The methods may be non-public, so each is made accessible before any is stored.
                for (Method method : new Method[] {pathManager, path, context, weakest, spend}) {
                    method.setAccessible(true);
                }
                // getPathManager is assigned last, so a non-null value there means every other
                // method was resolved too.
                findPath = path;
                getContext = context;
                conductivity = weakest;
                decrease = spend;
                getPathManager = pathManager;
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
                // Any failure, including a missing class or a linkage error, leaves getPathManager
                // null, which available reports as false.
                getPathManager = null;
            }
        }

        /**
         * Triggers resolution on first use; drainNetwork uses this to tell a missing path apart
         * from missing path support.
         */
        static boolean available() {
            resolve();
            return getPathManager != null;
        }

        static @Nullable Object find(Object network, Object from, Object to) {
            if (!available()) {
                return null;
            }
            try {
                Object manager = getPathManager.invoke(network);
                // A null manager or any reflective failure gives null, which drainNetwork reads as
                // no path.
                return manager == null ? null : findPath.invoke(manager, from, to);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                return null;
            }
        }

        /**
         * Only called after find returned a path, so the resolved methods are present; the result
         * is clamped into 0..Integer.MAX_VALUE, and failures give 0, which drainNetwork treats as
         * no room.
         */
        static long conductivity(Object network, Object path) {
            try {
                Object context = getContext.invoke(getPathManager.invoke(network));
                return conductivity.invoke(context, path) instanceof Number number
                        ? Math.max(0L, Math.min(Integer.MAX_VALUE, number.longValue())) : 0L;
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                return 0L;
            }
        }

        static void spend(Object network, Object path, long amount) {
            try {
                Object context = getContext.invoke(getPathManager.invoke(network));
                // Lowers the path's remaining conductivity by the amount moved, so later drains on
                // the same path in the tick see less room.
                decrease.invoke(context, path, amount);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // The extraction already happened; only the path accounting is skipped.
            }
        }
    }

    /** Highest conductivity among NewAge's wire types; 0 when unavailable. */
    public static long bestWireConductivity() {
        // Returns 0 without touching any class when the mod is absent.
        if (!NewAgeCompat.isAvailable()) {
            return 0L;
        }
        try {
            Class<?> wireType = Class.forName("org.antarcticgardens.cna.content.electricity.wire.WireType",
                    false, NewAgeCompatHelper.class.getClassLoader());
            long best = 0L;
            // getEnumConstants returns null for a non-enum type; the resulting exception is caught
            // below and gives 0.
            for (Object value : wireType.getEnumConstants()) {
                if (invoke(value, "getConductivity") instanceof Number number) {
                    best = Math.max(best, number.longValue());
                }
            }
            // Keeps the highest value; wire types whose getConductivity is missing or not a number
            // are ignored.
            return Math.max(0L, best);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return 0L;
        }
    }

    /** Count pull-mode connectors on the network whose supporting block is a seam target. */
    public static int pullSourceCount(@Nullable BlockEntity connector) {
        // Uses the same guards as drainNetwork, so both agree on which connectors have no pull
        // sources.
        if (!NewAgeCompat.isAvailable() || connector == null
                || connector.getLevel() == null || connector.getLevel().isClientSide()
                || !isElectricalConnector(connector)) {
            return 0;
        }
        Object network = invoke(connector, "getNetwork");
        if (network == null || !(invoke(network, "getNodes") instanceof List<?> nodes) || nodes.isEmpty()) {
            return 0;
        }
        Level level = connector.getLevel();
        Set<BlockPos> seen = new HashSet<>();
        int count = 0;
        int walked = 0;
        for (Object node : nodes) {
            if (walked >= MAX_NODES) {
                break;
            }
            walked++;
            // Filters match drainNetwork up to the seam-target check, but no energy capability is
            // checked, so a counted position may still give nothing when drained.
            if (!(node instanceof BlockEntity connectorPart)
                    || connectorPart.isRemoved()
                    || !isPullMode(connectorPart.getBlockState())) {
                continue;
            }
            BlockPos supporting = supportingPosOf(connectorPart);
            if (supporting != null && level.isLoaded(supporting) && seen.add(supporting)
                    && level.getBlockEntity(supporting) != null
                    && UniversalPowerCouplerBE.isSeamTarget(level, supporting)) {
                count++;
            }
        }
        return count;
    }

    private static int probeSize(int conductivity) {
        // An unrated connector probes with 1_000_000, so consumers are asked for far more than
        // they usually take in a tick.
        return conductivity > 0 ? conductivity : 1_000_000;
    }

    /**
     * Shared cap on nodes per walk, used by all four network walks.
     */
    private static final int MAX_NODES = 512;
    /**
     * Not synchronized; the server-only guards in surveyNetwork and acceptanceFePerTick keep
     * access to the server side.
     */
    private static final Map<BlockEntity, CachedSurvey> SURVEYS = new WeakHashMap<>();
    private static final Map<BlockEntity, CachedAcceptance> ACCEPTANCE = new WeakHashMap<>();

    private static @Nullable IEnergyStorage energyOf(@Nullable BlockEntity blockEntity, @Nullable Direction side) {
        if (blockEntity == null || blockEntity.getLevel() == null) return null;
        // Asks for the requested side first and then the unsided capability, so a block exposing
        // energy only without a side is still found.
        IEnergyStorage energy = blockEntity.getLevel().getCapability(
                Capabilities.EnergyStorage.BLOCK, blockEntity.getBlockPos(), side);
        return energy != null ? energy
                : blockEntity.getLevel().getCapability(Capabilities.EnergyStorage.BLOCK,
                blockEntity.getBlockPos(), null);
    }

    private static boolean isKind(@Nullable BlockEntity blockEntity, String ancestor) {
        if (blockEntity == null) return false;
        // The key uses the runtime class name, so every instance of the same class shares one
        // cached answer per ancestor.
        String key = blockEntity.getClass().getName() + "|" + ancestor;
        return ANCESTRY.computeIfAbsent(key, unused -> hasAncestor(blockEntity.getClass(), ancestor));
    }

    private static boolean hasAncestor(Class<?> value, String ancestor) {
        // Walks superclasses up to, but not including, Object, comparing each class's name and the
        // names of the interfaces it declares directly.
        for (Class<?> current = value; current != null && current != Object.class; current = current.getSuperclass()) {
            if (current.getName().equals(ancestor)) return true;
            for (Class<?> iface : current.getInterfaces()) {
                if (iface.getName().equals(ancestor)) return true;
            }
        }
        return false;
    }

    private static void putSample(Map<String, InstrumentSourceHelper.MetricSample> metrics,
                                  String id, String label, float value, MetricType type) {
        // put rather than putIfAbsent, so a repeated id keeps its original position but takes the
        // newest value.
        metrics.put(id, new InstrumentSourceHelper.MetricSample(id, label, value, type));
    }

    private static int scrollValue(@Nullable Object blockEntity, String field) {
        // A missing behaviour field gives null, and invoke on null returns null, so the level
        // falls back to 0.
        Object behaviour = readField(blockEntity, field);
        return invoke(behaviour, "getValue") instanceof Number number ? number.intValue() : 0;
    }

    private static @Nullable Object invoke(@Nullable Object target, String name) {
        if (target == null) return null;
        // getMethod finds only public no-argument methods, including inherited ones; a miss is
        // cached as NO_METHOD and not retried for that class.
        Method method = METHODS.computeIfAbsent(target.getClass().getName() + "#" + name, key -> {
            try {
                Method found = target.getClass().getMethod(name);
                found.setAccessible(true);
                return found;
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                return NO_METHOD;
            }
        });
        if (method == NO_METHOD) return null;
        try {
            // Failures during the call itself return null without being cached, so the next call
            // tries again.
            return method.invoke(target);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    private static @Nullable Object readField(@Nullable Object target, String name) {
        if (target == null) return null;
        // getDeclaredField sees any access level but only one class, so the loop climbs the
        // superclass chain until it finds the field or reaches Object.
        Field field = FIELDS.computeIfAbsent(target.getClass().getName() + "#" + name, key -> {
            Class<?> current = target.getClass();
            while (current != null && current != Object.class) {
                try {
                    Field found = current.getDeclaredField(name);
                    found.setAccessible(true);
                    return found;
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                    current = current.getSuperclass();
                }
            }
            return NO_FIELD;
        });
        if (field == NO_FIELD) return null;
        try {
            // The value is read fresh each time; only the Field lookup is cached.
            return field.get(target);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    private static int intField(Object target, String name) {
        // A missing field or a non-number reads as 0; these typed helpers never throw.
        return readField(target, name) instanceof Number number ? number.intValue() : 0;
    }

    private static long longField(Object target, String name) {
        return readField(target, name) instanceof Number number ? number.longValue() : 0L;
    }

    private static float floatField(Object target, String name) {
        return readField(target, name) instanceof Number number ? number.floatValue() : 0f;
    }

    private static boolean booleanField(Object target, String name) {
        // Only a Boolean true counts; anything else, including null, is false.
        return readField(target, name) instanceof Boolean value && value;
    }

    /**
     * Used for invoke results, where null stands for a missing method or a failed call.
     */
    private static float floatOf(@Nullable Object value) {
        return value instanceof Number number ? number.floatValue() : 0f;
    }

    private static long longOf(@Nullable Object value) {
        return value instanceof Number number ? number.longValue() : 0L;
    }
}
