/*
 * Reads energy, kinetic and wire-network figures from Create Addition block entities and turns
 * them into named metric samples for stats links, and it also wraps connector entities as energy
 * mouths for the power feed. Create Addition types are recognised only by registry namespace,
 * class name or method name, and are always called through reflection, so a missing method yields
 * null, zero or false instead of an exception. The public entry points check availability and
 * identity, resolve a multiblock controller, and then fill one ordered metric map. Two weak-keyed
 * maps hold state across calls: a one-tick readout cache and per-entity flow history for rate
 * estimates.
 */
package com.alsator.compat;

import com.alsator.blockentity.IAutoDataReceiver;
import com.alsator.data.MetricType;
import com.alsator.power.CouplerForeign;
import com.alsator.power.CreateAdditionFeed;
import com.alsator.util.InstrumentSourceHelper;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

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
 * All optional Create Addition access lives here.
 */
public final class CreateAdditionCompatHelper {
    /**
     * Compared against the entity's exact runtime class name by matches, so a subclass of any of
     * these does not match.
     */
    private static final String ALTERNATOR_BE =
            "com.mrh0.createaddition.blocks.alternator.AlternatorBlockEntity";
    private static final String ELECTRIC_MOTOR_BE =
            "com.mrh0.createaddition.blocks.electric_motor.ElectricMotorBlockEntity";
    private static final String MODULAR_ACCUMULATOR_BE =
            "com.mrh0.createaddition.blocks.modular_accumulator.ModularAccumulatorBlockEntity";
    private static final String PORTABLE_ENERGY_INTERFACE_BE =
            "com.mrh0.createaddition.blocks.portable_energy_interface.PortableEnergyInterfaceBlockEntity";
    /**
     * Registry paths under the createaddition namespace that a stats link accepts;
     * supportsStatsLinkBlock also accepts any other path containing "connector".
     */
    private static final Set<String> STATS_LINK_BLOCK_PATHS = Set.of(
            "alternator",
            "electric_motor",
            "modular_accumulator",
            "portable_energy_interface",
            "connector",
            "small_light_connector",
            "large_connector",
            "creative_energy",
            "digital_adapter",
            "tesla_coil",
            "redstone_relay"
    );
    /**
     * Holds at most one readout per block entity, valid only for the game tick it was taken in;
     * weak keys let entries go when the entity is collected.
     */
    private static final Map<BlockEntity, CachedReadout> READOUT_CACHE = new WeakHashMap<>();
    /**
     * Flow history per block entity, used to turn changes in stored energy between calls into
     * per-tick rates and running totals.
     */
    private static final Map<BlockEntity, EnergyAccumulatorState> ENERGY_STATES = new WeakHashMap<>();

    private CreateAdditionCompatHelper() {
    }

    /**
     * Wraps a Create Addition connector entity as an energy mouth. Connector
     * classes are identified by name and driven through reflective calls; null
     * when the entity is not a connector or its methods cannot be found.
     */
    @Nullable
    public static IEnergyStorage seamMouth(
            @Nullable BlockEntity connector) {
        // The connector check runs on the class name only, so no Create Addition class has to be
        // loaded for this to work.
        if (connector == null
                || !CouplerForeign.isCreateAdditionConnector(connector.getClass().getName())) {
            return null;
        }
        // A null array means at least one of getNetwork(int), getMaxIn() or getMaxOut() was not
        // found as a public method on this class.
        Method[] methods = CONNECTOR_CALLS.get(connector.getClass());
        if (methods == null) {
            return null;
        }
        // The wrapper resolves the network again on every network() call, so a removed entity or a
        // network that has become invalid is noticed at once.
        return CreateAdditionFeed.mouth(new SeamConnector(connector, methods));
    }

    /**
     * Looks up the three connector methods once per class; SeamConnector reads them by index, so
     * the order of names here must match m[0], m[1] and m[2].
     */
    private static final ClassValue<Method[]> CONNECTOR_CALLS = new ClassValue<>() {
        @Override protected Method[] computeValue(Class<?> type) {
            return methods(type, new String[]{"getNetwork", "getMaxIn", "getMaxOut"},
                    new Class<?>[][]{{int.class}, {}, {}});
        }
    };

    /**
     * Network methods are indexed in the same way: 0 isValid, 1 pull, 2 push, 3 demand, each with
     * the exact primitive parameter types given here.
     */
    private static final ClassValue<Method[]> NETWORK_CALLS = new ClassValue<>() {
        @Override protected Method[] computeValue(Class<?> type) {
            return methods(type, new String[]{"isValid", "pull", "push", "demand"},
                    new Class<?>[][]{{}, {int.class, boolean.class},
                            {int.class, boolean.class}, {int.class}});
        }
    };

    /**
     * Returns either a full array or null, never a partial one, so callers can index into any
     * non-null result freely.
     */
    private static @Nullable Method[] methods(Class<?> type, String[] names, Class<?>[][] params) {
        try {
            Method[] out = new Method[names.length];
            for (int i = 0; i < names.length; i++) {
                out[i] = type.getMethod(names[i], params[i]);
                // setAccessible is called inside the same try, so a failure here also turns the
                // whole lookup into null.
                out[i].setAccessible(true);
            }
            return out;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return null;
        }
    }

    /**
     * A failed invoke, including one where the target method throws, comes back as null; the
     * wrappers then turn that null into 0.
     */
    private static @Nullable Object call(Method method, Object target, Object... args) {
        try {
            return method.invoke(target, args);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Adapts a reflected connector to CreateAdditionFeed.Connector; be is the connector entity and
     * m is its CONNECTOR_CALLS array.
     */
    private record SeamConnector(BlockEntity be, Method[] m) implements CreateAdditionFeed.Connector {
        @Override public @Nullable CreateAdditionFeed.Network network() {
            if (be.isRemoved()) return null;
            // Passes node index 0 to getNetwork(int), so only the connector's first node is ever
            // used as its network.
            Object network = call(m[0], be, 0);
            if (network == null) return null;
            Method[] nm = NETWORK_CALLS.get(network.getClass());
            // The network is exposed only when isValid() really returns Boolean true; a missing
            // method, a false result or a failed call all give null.
            return nm != null && call(nm[0], network) instanceof Boolean b && b
                    ? new SeamNetwork(network, nm) : null;
        }

        /**
         * The maxIn and maxOut limits fall back to 0 whenever the call fails or returns something
         * other than an Integer.
         */
        @Override public int maxIn() {
            return call(m[1], be) instanceof Integer i ? i : 0;
        }

        @Override public int maxOut() {
            return call(m[2], be) instanceof Integer i ? i : 0;
        }
    }

    /**
     * Adapts a reflected network object; pull and push forward the simulate flag unchanged and
     * report 0 on any failure.
     */
    private record SeamNetwork(Object network, Method[] m) implements CreateAdditionFeed.Network {
        @Override public int pull(int amount, boolean simulate) {
            return call(m[1], network, amount, simulate) instanceof Integer i ? i : 0;
        }

        @Override public int push(int amount, boolean simulate) {
            return call(m[2], network, amount, simulate) instanceof Integer i ? i : 0;
        }

        /**
         * The result of demand is ignored, and a failed call is silently dropped.
         */
        @Override public void demand(int amount) {
            call(m[3], network, amount);
        }
    }

    /**
     * True when the entity is one of the named Create Addition classes, exposes an unsided energy
     * capability, or has the wire-node methods.
     */
    public static boolean supportsCompactAutoRead(@Nullable BlockEntity be) {
        if (!CreateAdditionCompat.isAvailable() || be == null || !isCreateAdditionBlockEntity(be)) {
            return false;
        }
        // The cheap class-name check runs first; the capability lookup and the reflective
        // wire-node probe run only when it fails.
        return isKnownCreateAdditionEnergySource(be)
                || resolveEnergyStorage(be, null) != null
                || isWireNode(be);
    }

    /**
     * Has no rules of its own and gives the same answer as supportsCompactAutoRead.
     */
    public static boolean supportsAutoRead(@Nullable BlockEntity be) {
        return supportsCompactAutoRead(be);
    }

    /**
     * Decides by block alone, without a block entity, so it can be used before any entity exists.
     */
    public static boolean supportsStatsLinkBlock(@Nullable Block block) {
        if (!CreateAdditionCompat.isAvailable() || block == null) return false;
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
        // For blocks registered under createaddition the registry path decides, for example
        // "large_connector" through the set or "foo_connector" through the substring test.
        if (id != null && "createaddition".equals(id.getNamespace())) {
            return STATS_LINK_BLOCK_PATHS.contains(id.getPath()) || id.getPath().contains("connector");
        }
        // Fallback for blocks without a createaddition id: the class must sit in the Create
        // Addition package and its name must contain one of the listed words.
        String className = block.getClass().getName();
        return className.startsWith("com.mrh0.createaddition.")
                && (className.contains("Alternator")
                || className.contains("ElectricMotor")
                || className.contains("Accumulator")
                || className.contains("EnergyInterface")
                || className.contains("Connector")
                || className.contains("TeslaCoil")
                || className.contains("CreativeEnergy"));
    }

    /**
     * Returns an empty string for null or for entities that are not Create Addition ones; exact
     * class matches take priority over the simple-name tests below.
     */
    public static String getSourceType(@Nullable BlockEntity be) {
        if (be == null || !isCreateAdditionBlockEntity(be)) {
            return "";
        }
        // The accumulator is tested first; its label therefore wins even though its class name
        // would also pass the broader tests further down.
        if (matches(be, MODULAR_ACCUMULATOR_BE)) return "Modular Accumulator";
        if (matches(be, ALTERNATOR_BE)) return "Alternator";
        if (matches(be, ELECTRIC_MOTOR_BE)) return "Electric Motor";
        if (matches(be, PORTABLE_ENERGY_INTERFACE_BE)) return "Portable Energy Interface";

        // A simple name like LargeConnectorBlockEntity gives "Large Energy Connector", while any
        // other name containing Connector gives "Energy Connector".
        String simpleName = be.getClass().getSimpleName();
        if (simpleName.contains("Connector")) {
            return simpleName.contains("Large") ? "Large Energy Connector" : "Energy Connector";
        }
        if (simpleName.contains("TeslaCoil")) return "Tesla Coil";
        if (simpleName.contains("CreativeEnergy")) return "Creative Energy Source";

        // Anything not recognised above is labelled with the block's display name.
        return be.getBlockState().getBlock().getName().getString();
    }

    /**
     * Only the plain request, with no side and no upgrades, is served from or stored in the
     * per-tick cache, because sided or upgraded reads can give different results.
     */
    public static @Nullable InstrumentSourceHelper.SourceReadout readSource(
            BlockEntity be,
            @Nullable Direction side,
            Collection<ItemStack> upgrades) {
        if (!CreateAdditionCompat.isAvailable() || be == null || !isCreateAdditionBlockEntity(be)) {
            return null;
        }
        // A cache hit skips the whole reflective read and also the flow sampling, so repeated
        // calls in one tick give identical samples.
        if (side == null && upgrades.isEmpty()) {
            InstrumentSourceHelper.SourceReadout cached = getCachedReadout(be);
            if (cached != null) return cached;
        }
        InstrumentSourceHelper.SourceReadout readout = readSourceUncached(be, side);
        // Null readouts are never cached, so an entity with nothing to report is read again on
        // every call.
        if (readout != null && side == null && upgrades.isEmpty()) {
            cacheReadout(be, readout);
        }
        return readout;
    }

    /**
     * Reads the source and emits its metrics to the receiver; returns false
     * when there is nothing to emit.
     */
    public static boolean emitAutoData(IAutoDataReceiver receiver, BlockPos link, BlockEntity source) {
        // Uses the plain cached form of readSource, so several links polling the same source in
        // one tick share a single readout.
        InstrumentSourceHelper.SourceReadout readout = readSource(source, null, List.of());
        if (readout == null || readout.metrics().isEmpty()) return false;
        emitReadout(receiver, link, readout);
        return true;
    }

    /**
     * Sets the source type once, then sends each sample in the map's insertion order, all tagged
     * with the same link position and source type.
     */
    public static void emitReadout(
            IAutoDataReceiver receiver,
            BlockPos link,
            InstrumentSourceHelper.SourceReadout readout) {
        receiver.setSourceType(readout.sourceType());
        for (InstrumentSourceHelper.MetricSample sample : readout.metrics().values()) {
            receiver.onAutoData(link, readout.sourceType(), sample.metricId(), sample.label(), sample.value(), sample.type());
        }
    }

    /**
     * Builds generic energy metrics first and source-specific ones second, so on duplicate keys
     * the specific value wins.
     */
    private static @Nullable InstrumentSourceHelper.SourceReadout readSourceUncached(
            BlockEntity be,
            @Nullable Direction side) {
        // Energy comes from the multiblock controller, but the specific metrics also receive the
        // original entity, because kinetic and machine methods live on the part that was clicked.
        BlockEntity controller = resolveController(be);
        IEnergyStorage energy = resolveEnergyStorage(controller, side);

        Map<String, InstrumentSourceHelper.MetricSample> metrics = new LinkedHashMap<>();
        if (energy != null) {
            putEnergyMetrics(metrics, controller, energy);
        }
        // Runs even when there is no energy capability, which lets wire nodes and the portable
        // interface report values on their own.
        putCreateAdditionSpecificMetrics(metrics, be, controller, energy);

        if (metrics.isEmpty()) return null;
        return new InstrumentSourceHelper.SourceReadout(
                getSourceType(be),
                InstrumentSourceHelper.SourceKind.ENERGY_STORAGE,
                metrics);
    }

    /**
     * Writes into the shared map; putSample replaces existing keys, so the order of the blocks
     * below decides which value is kept.
     */
    private static void putCreateAdditionSpecificMetrics(
            Map<String, InstrumentSourceHelper.MetricSample> map,
            BlockEntity original,
            BlockEntity controller,
            @Nullable IEnergyStorage energy) {
        // Any kinetic entity reports absolute speed, and Running turns on above 0.01 RPM, so a
        // speed of -32 gives RPM 32 and Running 1.
        if (original instanceof KineticBlockEntity kinetic) {
            float rpm = Math.abs(kinetic.getSpeed());
            putSample(map, "rpm", "RPM", rpm, MetricType.RPM);
            putSample(map, "running", "Running", rpm > 0.01f ? 1f : 0f, MetricType.BOOLEAN_FLAG);
        }

        // Accumulator geometry and fill are read from the controller, which holds the multiblock
        // data.
        if (matches(original, MODULAR_ACCUMULATOR_BE)) {
            float fill = invokeFloat(controller, "getFillState");
            // A zero fill from reflection does not overwrite a fill already taken from the energy
            // capability; a getFillState of 0.42 becomes 42 and is clamped to 0 to 100.
            if (fill > 0f || !map.containsKey("energy_fill_pct")) {
                putSample(map, "energy_fill_pct", "Energy %",
                        Math.max(0f, Math.min(100f, fill * 100f)), MetricType.FILL_LEVEL);
            }
            putSample(map, "accumulator_size", "Accumulator Blocks",
                    invokeFloat(controller, "getTotalAccumulatorSize"), MetricType.ITEM_COUNT);
            putSample(map, "accumulator_width", "Width", invokeFloat(controller, "getWidth"), MetricType.ITEM_COUNT);
            putSample(map, "accumulator_height", "Height", invokeFloat(controller, "getHeight"), MetricType.ITEM_COUNT);
            putSample(map, "connector_count", "Connectors", countNearbyConnectors(controller), MetricType.ITEM_COUNT);
        }

        if (matches(original, ALTERNATOR_BE)) {
            // The speed is rounded to an int because getEnergyProductionRate is looked up with an
            // int parameter; for example -63.6 RPM becomes 64.
            int inputRpm = Math.round(Math.abs(resolveKineticSpeed(original)));
            putSample(map, "energy_output_rate", "Generated FE/t",
                    invokeFloat(original, "getEnergyProductionRate", inputRpm), MetricType.ENERGY_FE_PER_TICK);
        }

        // For the electric motor, RPM is overwritten with getRPM only when it is nonzero, so the
        // kinetic speed stays when the call fails.
        if (matches(original, ELECTRIC_MOTOR_BE)) {
            float speed = invokeFloat(original, "getRPM");
            if (speed != 0f) {
                putSample(map, "rpm", "RPM", Math.abs(speed), MetricType.RPM);
            }
            // Takes the larger of the two consumption getters, so whichever one is missing, and so
            // reads as 0, does not hide the other; this replaces the flow-based input rate.
            putSample(map, "energy_input_rate", "Consumed FE/t",
                    Math.max(
                            invokeFloat(original, "getEnergyConsumption"),
                            invokeFloat(original, "getEnergyConsumptionRate", speed)
                    ),
                    MetricType.ENERGY_FE_PER_TICK);
            putSample(map, "stress_su", "Generated Stress (SU)",
                    invokeFloat(original, "getGeneratedStress"), MetricType.STRESS_SU);
        }

        // The connected flag is always reported; stored and capacity are read from the entity only
        // when no energy capability was found.
        if (matches(original, PORTABLE_ENERGY_INTERFACE_BE)) {
            putSample(map, "connected", "Connected",
                    invokeBoolean(original, "isConnected") ? 1f : 0f, MetricType.BOOLEAN_FLAG);
            // Here capacity 0 gives a fill of 0 instead of dividing by zero; for example 300 of
            // 1200 gives 25.
            if (energy == null) {
                float stored = invokeFloat(original, "getEnergy");
                float capacity = invokeFloat(original, "getCapacity");
                putSample(map, "energy_stored", "Stored FE", stored, MetricType.ENERGY_FE);
                putSample(map, "energy_capacity", "Capacity FE", capacity, MetricType.ENERGY_FE);
                putSample(map, "energy_fill_pct", "Energy %",
                        capacity > 0f ? stored * 100f / capacity : 0f, MetricType.FILL_LEVEL);
            }
        }

        // Wire nodes are recognised by method shape, so any entity with getNodeCount() and
        // hasConnection(int) qualifies whatever its class.
        if (isWireNode(original)) {
            int nodes = Math.max(0, Math.round(invokeFloat(original, "getNodeCount")));
            int connected = 0;
            // A negative or failed node count turns into 0 iterations.
            for (int i = 0; i < nodes; i++) {
                if (!invokeBoolean(original, "hasConnection", i)) continue;
                connected++;
                Object network = invoke(original, "getNetwork", i);
                if (network == null) continue;
                // Each connected node overwrites the network samples, so the values that remain
                // come from the last connected node whose network was returned.
                putSample(map, "network_buffer", "Network Buffer",
                        invokeFloat(network, "getBuff"), MetricType.ENERGY_FE);
                putSample(map, "network_demand", "Network Demand",
                        invokeFloat(network, "getDemand"), MetricType.ENERGY_FE_PER_TICK);
                putSample(map, "network_pulled", "Network Pulled",
                        invokeFloat(network, "getPulled"), MetricType.ENERGY_FE_PER_TICK);
                putSample(map, "network_pushed", "Network Pushed",
                        invokeFloat(network, "getPushed"), MetricType.ENERGY_FE_PER_TICK);
            }
            // For wire nodes, connector_count holds connected nodes and not nearby blocks; for
            // example 3 nodes with 2 connected gives Wire Nodes 3 and Connections 2.
            putSample(map, "wire_nodes", "Wire Nodes", nodes, MetricType.ITEM_COUNT);
            putSample(map, "connector_count", "Connections", connected, MetricType.ITEM_COUNT);
        }
    }

    /**
     * Public entry for callers that already hold an energy storage; it also advances that entity's
     * flow history.
     */
    public static void putGenericEnergyMetrics(
            Map<String, InstrumentSourceHelper.MetricSample> map,
            BlockEntity be,
            IEnergyStorage energy) {
        putEnergyMetrics(map, be, energy);
    }

    /**
     * Generation capacity of an alternator at its current speed. Other Create
     * Addition blocks return zero.
     */
    public static int generationPotentialFePerTick(@Nullable BlockEntity raw) {
        // Zero covers every case that is not an alternator, including an unavailable mod and a
        // null entity.
        if (!CreateAdditionCompat.isAvailable() || raw == null || !isCreateAdditionBlockEntity(raw)) {
            return 0;
        }
        if (matches(raw, ALTERNATOR_BE)) {
            // Uses the same int rounding as the alternator metric, and negative or failed results
            // are clamped to 0.
            int inputRpm = Math.round(Math.abs(resolveKineticSpeed(raw)));
            return Math.max(0, Math.round(invokeFloat(raw, "getEnergyProductionRate", inputRpm)));
        }
        return 0;
    }

    /**
     * Energy draw of an electric motor; zero when the motor reports a powered
     * state, -1 for anything that is not an electric motor.
     */
    public static int consumptionFePerTick(@Nullable BlockEntity raw) {
        if (!CreateAdditionCompat.isAvailable() || raw == null || !isCreateAdditionBlockEntity(raw)) {
            return -1;
        }
        if (matches(raw, ELECTRIC_MOTOR_BE)) {
            // A powered state short-circuits to 0 before any consumption getter is tried.
            if (invokeBoolean(raw, "isPoweredState")) return 0;
            float rpm = invokeFloat(raw, "getRPM");
            return Math.max(0, Math.round(Math.max(
                    invokeFloat(raw, "getEnergyConsumption"),
                    invokeFloat(raw, "getEnergyConsumptionRate", rpm))));
        }
        return -1;
    }

    /** Position of the multiblock controller, or of the entity itself when it has none. */
    public static @Nullable BlockPos controllerPosOf(@Nullable BlockEntity raw) {
        if (!CreateAdditionCompat.isAvailable() || raw == null || !isCreateAdditionBlockEntity(raw)) {
            return null;
        }
        // resolveController falls back to the entity itself, so past the guard the result is never
        // null.
        BlockEntity controller = resolveController(raw);
        return controller == null ? null : controller.getBlockPos();
    }

    /**
     * Negative storage values are clamped to 0; the fill is a percentage, so 250 of 1000 gives 25
     * and a capacity of 0 gives 0.
     */
    private static void putEnergyMetrics(
            Map<String, InstrumentSourceHelper.MetricSample> map,
            BlockEntity source,
            IEnergyStorage energy) {
        int stored = Math.max(0, energy.getEnergyStored());
        int capacity = Math.max(0, energy.getMaxEnergyStored());
        putSample(map, "energy_fill_pct", "Energy %",
                capacity > 0 ? stored * 100f / capacity : 0f, MetricType.FILL_LEVEL);
        putSample(map, "energy_stored", "Stored FE", stored, MetricType.ENERGY_FE);
        putSample(map, "energy_capacity", "Capacity FE", capacity, MetricType.ENERGY_FE);
        putSample(map, "energy_can_receive", "Can Receive", energy.canReceive() ? 1f : 0f, MetricType.BOOLEAN_FLAG);
        putSample(map, "energy_can_extract", "Can Extract", energy.canExtract() ? 1f : 0f, MetricType.BOOLEAN_FLAG);

        // Flow is sampled against the stored value already read here, so the snapshot and the
        // stored sample agree.
        EnergyFlowSnapshot flow = sampleEnergyFlow(source, energy, stored);
        putSample(map, "energy_net_rate", "Net FE/t", flow.netRate(), MetricType.ENERGY_FE_PER_TICK);
        putSample(map, "energy_input_rate", "Input FE/t", flow.inputRate(), MetricType.ENERGY_FE_PER_TICK);
        putSample(map, "energy_output_rate", "Output FE/t", flow.outputRate(), MetricType.ENERGY_FE_PER_TICK);
        putSample(map, "energy_total_in", "Total FE In", flow.totalIn(), MetricType.ENERGY_FE);
        putSample(map, "energy_total_out", "Total FE Out", flow.totalOut(), MetricType.ENERGY_FE);
    }

    /**
     * Tries the requested side first and falls back to the unsided capability, so a face without
     * energy can still report the block's storage.
     */
    private static @Nullable IEnergyStorage resolveEnergyStorage(BlockEntity be, @Nullable Direction side) {
        if (be == null || be.getLevel() == null) return null;
        IEnergyStorage energy = be.getLevel().getCapability(
                Capabilities.EnergyStorage.BLOCK,
                be.getBlockPos(),
                side);
        if (energy == null) {
            energy = be.getLevel().getCapability(
                    Capabilities.EnergyStorage.BLOCK,
                    be.getBlockPos(),
                    null);
        }
        return energy;
    }

    /**
     * Derives rates from the change in stored energy since the previous call on this entity, and
     * keeps running totals in ENERGY_STATES.
     */
    private static EnergyFlowSnapshot sampleEnergyFlow(BlockEntity be, IEnergyStorage energy, int stored) {
        long now = be.getLevel() != null ? be.getLevel().getGameTime() : 0L;
        EnergyAccumulatorState state = ENERGY_STATES.get(be);
        // The first call only records a baseline and returns zeros; a second call in the same tick
        // or earlier returns the last snapshot unchanged, so rates are never computed over zero
        // ticks.
        if (state == null || now <= state.lastTick) {
            if (state == null) {
                state = new EnergyAccumulatorState(now, stored, 0f, 0f, 0f, 0f, 0f);
                ENERGY_STATES.put(be, state);
            }
            return new EnergyFlowSnapshot(state.netRate, state.inputRate, state.outputRate, state.totalIn, state.totalOut);
        }

        // Rates are averaged over the ticks elapsed; for example 800 rising to 1000 over 4 ticks
        // gives a net of 50 FE/t.
        int delta = stored - state.lastStored;
        long ticks = Math.max(1L, now - state.lastTick);
        float net = delta / (float) ticks;
        // Output is the larger of the estimated accumulator push and the observed drain; from 1000
        // down to 600 over 2 ticks with no estimate, output is 200 and input is 0.
        float output = Math.max(estimateAccumulatorOutputRate(be, energy), Math.max(0f, -net));
        // Input is net plus output, so with a net of 50 and an output of 30 the input is 80.
        float input = Math.max(0f, net + output);

        state.lastTick = now;
        state.lastStored = stored;
        state.netRate = net;
        state.inputRate = input;
        state.outputRate = output;
        // Totals grow by rate times the ticks elapsed, so in the example above totalIn rises by
        // 320 and totalOut by 120.
        state.totalIn += input * ticks;
        state.totalOut += output * ticks;

        return new EnergyFlowSnapshot(state.netRate, state.inputRate, state.outputRate, state.totalIn, state.totalOut);
    }

    /**
     * Gives an estimate only for accumulator controllers on the server side; all other cases
     * contribute 0 to the output rate.
     */
    private static float estimateAccumulatorOutputRate(BlockEntity be, IEnergyStorage energy) {
        if (!matches(be, MODULAR_ACCUMULATOR_BE) || be.getLevel() == null || be.getLevel().isClientSide()) {
            return 0f;
        }
        // Every transfer is simulated, so no energy moves; the sum is capped by the energy stored.
        int remaining = Math.max(0, energy.getEnergyStored());
        int sent = 0;
        // Width and height are at least 1, even when the getters fail.
        int width = Math.max(1, Math.round(invokeFloat(be, "getWidth")));
        int height = Math.max(1, Math.round(invokeFloat(be, "getHeight")));
        // The search reaches at least two blocks past the controller; width 2 and height 3 give
        // radii 3 and 4, which scan 7 by 9 by 7 positions.
        int radiusX = Math.max(2, width + 1);
        int radiusY = Math.max(2, height + 1);
        BlockPos center = be.getBlockPos();

        // The scan stops early once the stored energy is used up.
        for (BlockPos pos : BlockPos.betweenClosed(
                center.offset(-radiusX, -radiusY, -radiusX),
                center.offset(radiusX, radiusY, radiusX))) {
            if (remaining <= 0) break;
            BlockEntity candidate = be.getLevel().getBlockEntity(pos);
            if (!isSameAccumulatorController(candidate, be)) continue;
            // Only the top and bottom faces are checked, and only when the block state enables
            // them.
            for (Direction side : new Direction[]{Direction.UP, Direction.DOWN}) {
                if (remaining <= 0 || !isAccumulatorOutputSide(candidate, side)) continue;
                int out = estimateAccumulatorOutputSide(candidate, side, energy, remaining);
                sent += out;
                remaining -= out;
            }
        }
        return sent;
    }

    /**
     * Simulates one face: what the storage could give, limited by remaining, then what the
     * neighbour accepts, then a simulated extract of the smaller amount.
     */
    private static int estimateAccumulatorOutputSide(
            BlockEntity accumulatorPart,
            Direction side,
            IEnergyStorage storage,
            int remaining) {
        if (accumulatorPart.getLevel() == null) return 0;
        BlockPos target = accumulatorPart.getBlockPos().relative(side);
        IEnergyStorage receiver = accumulatorPart.getLevel().getCapability(
                Capabilities.EnergyStorage.BLOCK,
                target,
                side.getOpposite());
        if (receiver == null || !receiver.canReceive()) return 0;

        // The simulated extract with Integer.MAX_VALUE reports the storage's current output limit,
        // which is then capped by what is still unassigned.
        int available = Math.max(0, Math.min(remaining, storage.extractEnergy(Integer.MAX_VALUE, true)));
        if (available <= 0) return 0;
        // The neighbour's capability is queried from the opposite side, the face that touches this
        // accumulator part.
        int accepted = Math.max(0, receiver.receiveEnergy(available, true));
        if (accepted <= 0) return 0;
        // The final simulated extract re-applies the storage's own limits to the accepted amount.
        return Math.max(0, storage.extractEnergy(Math.min(accepted, available), true));
    }

    /**
     * Parts belong together when they resolve to the same controller instance or to a controller
     * at the same position.
     */
    private static boolean isSameAccumulatorController(@Nullable BlockEntity candidate, BlockEntity accumulator) {
        if (!matches(candidate, MODULAR_ACCUMULATOR_BE)) return false;
        BlockEntity candidateController = resolveController(candidate);
        return candidateController == accumulator
                || candidateController.getBlockPos().equals(accumulator.getBlockPos());
    }

    /**
     * Reads a boolean block-state property named "top" or "bottom"; a missing property or a
     * non-boolean value counts as disabled.
     */
    private static boolean isAccumulatorOutputSide(BlockEntity source, Direction side) {
        if (side != Direction.UP && side != Direction.DOWN) return false;
        String expectedName = side == Direction.UP ? "top" : "bottom";
        BlockState state = source.getBlockState();
        for (Property<?> property : state.getProperties()) {
            if (!expectedName.equals(property.getName())) continue;
            return state.getValue(property) instanceof Boolean enabled && enabled;
        }
        return false;
    }

    /**
     * Counts Create Addition entities whose simple class name contains Connector in the 5 by 5 by
     * 5 cube around the source, leaving out the centre, so 124 positions.
     */
    private static int countNearbyConnectors(BlockEntity source) {
        Level level = source.getLevel();
        if (level == null) return 0;
        int total = 0;
        BlockPos base = source.getBlockPos();
        for (BlockPos pos : BlockPos.betweenClosed(base.offset(-2, -2, -2), base.offset(2, 2, 2))) {
            if (pos.equals(base)) continue;
            BlockEntity other = level.getBlockEntity(pos);
            if (other == null || !isCreateAdditionBlockEntity(other)) continue;
            if (other.getClass().getSimpleName().contains("Connector")) total++;
        }
        return total;
    }

    /**
     * Any class whose simple name contains Energy also counts, which is broader than the exact
     * class names above.
     */
    private static boolean isKnownCreateAdditionEnergySource(BlockEntity be) {
        return matches(be, ALTERNATOR_BE)
                || matches(be, ELECTRIC_MOTOR_BE)
                || matches(be, MODULAR_ACCUMULATOR_BE)
                || matches(be, PORTABLE_ENERGY_INTERFACE_BE)
                || be.getClass().getSimpleName().contains("Connector")
                || be.getClass().getSimpleName().contains("Energy");
    }

    /**
     * Registry namespace or package prefix, either is enough; && binds tighter than ||, so the id
     * null check guards only the namespace test.
     */
    private static boolean isCreateAdditionBlockEntity(BlockEntity be) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(be.getBlockState().getBlock());
        return id != null && "createaddition".equals(id.getNamespace())
                || be.getClass().getName().startsWith("com.mrh0.createaddition.");
    }

    /**
     * Checks only that public methods of these signatures exist and never calls them.
     */
    private static boolean isWireNode(BlockEntity be) {
        return hasMethod(be, "getNodeCount") && hasMethod(be, "hasConnection", int.class);
    }

    /**
     * Returns the entity itself when getControllerBE is missing or returns something that is not a
     * block entity.
     */
    private static BlockEntity resolveController(BlockEntity be) {
        Object controller = invoke(be, "getControllerBE");
        if (controller instanceof BlockEntity controllerBe) {
            return controllerBe;
        }
        return be;
    }

    /**
     * Uses the typed API when it is available and otherwise a reflected getSpeed, which is 0 on
     * failure.
     */
    private static float resolveKineticSpeed(BlockEntity be) {
        if (be instanceof KineticBlockEntity kinetic) {
            return kinetic.getSpeed();
        }
        return invokeFloat(be, "getSpeed");
    }

    /**
     * Compares exact class names; a null entity never matches.
     */
    private static boolean matches(@Nullable BlockEntity be, String className) {
        return be != null && be.getClass().getName().equals(className);
    }

    /**
     * Replacing a key keeps its first insertion position in a LinkedHashMap, so emitted order
     * follows the first write.
     */
    private static void putSample(
            Map<String, InstrumentSourceHelper.MetricSample> map,
            String id,
            String label,
            float value,
            MetricType type) {
        map.put(id, new InstrumentSourceHelper.MetricSample(id, label, value, type));
    }

    /**
     * A tick of -1 means no level, so that entity is never served from the cache.
     */
    private static @Nullable InstrumentSourceHelper.SourceReadout getCachedReadout(BlockEntity be) {
        long tick = be.getLevel() != null ? be.getLevel().getGameTime() : -1L;
        if (tick < 0) return null;
        CachedReadout cached = READOUT_CACHE.get(be);
        // An entry from an older tick is removed instead of being kept, so the map holds at most
        // one stale entry per live entity.
        if (cached != null && cached.tick == tick) return cached.readout();
        if (cached != null) READOUT_CACHE.remove(be);
        return null;
    }

    /**
     * Entities without a level are not cached, which matches getCachedReadout.
     */
    private static void cacheReadout(BlockEntity be, InstrumentSourceHelper.SourceReadout readout) {
        long tick = be.getLevel() != null ? be.getLevel().getGameTime() : -1L;
        if (tick >= 0) {
            READOUT_CACHE.put(be, new CachedReadout(tick, readout));
        }
    }

    /**
     * Only public methods, including inherited ones, are seen by getMethod.
     */
    private static boolean hasMethod(Object target, String name, Class<?>... params) {
        if (target == null) return false;
        try {
            target.getClass().getMethod(name, params);
            return true;
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }

    /**
     * Parameter types are inferred from the runtime arguments, so a method is found only when its
     * declared types match exactly, for example int and not Integer or long.
     */
    private static @Nullable Object invoke(Object target, String name, Object... args) {
        if (target == null) return null;
        Class<?>[] types = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            // A boxed Integer, Float or Boolean argument maps to its primitive type so that
            // getMethod can find primitive signatures.
            types[i] = primitiveType(args[i]);
        }
        try {
            // Looked up on every call with no caching, unlike the ClassValue paths used by the
            // connector wrappers.
            Method method = target.getClass().getMethod(name, types);
            method.setAccessible(true);
            return method.invoke(target, args);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /**
     * Any Number result is widened or narrowed to float; a missing method or any other type gives
     * 0.
     */
    private static float invokeFloat(Object target, String name, Object... args) {
        Object value = invoke(target, name, args);
        return value instanceof Number number ? number.floatValue() : 0f;
    }

    /**
     * Only a real Boolean true counts; null or any other type gives false.
     */
    private static boolean invokeBoolean(Object target, String name, Object... args) {
        Object value = invoke(target, name, args);
        return value instanceof Boolean bool && bool;
    }

    private static @Nullable Object readField(Object target, String name) {
        if (target == null) return null;
        Class<?> type = target.getClass();
        while (type != null) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (ReflectiveOperationException ignored) {
                type = type.getSuperclass();
            }
        }
        return null;
    }

    /**
     * Direction is mapped to itself; a null argument maps to Object.class, which will only match a
     * method declared with an Object parameter.
     */
    private static Class<?> primitiveType(Object value) {
        if (value instanceof Integer) return int.class;
        if (value instanceof Float) return float.class;
        if (value instanceof Boolean) return boolean.class;
        if (value instanceof Direction) return Direction.class;
        return value != null ? value.getClass() : Object.class;
    }

    /**
     * Pairs a readout with the game tick in which it was built.
     */
    private record CachedReadout(long tick, InstrumentSourceHelper.SourceReadout readout) {
    }

    /**
     * An immutable copy of the flow state, so callers never see later changes to the mutable
     * accumulator.
     */
    private record EnergyFlowSnapshot(
            float netRate,
            float inputRate,
            float outputRate,
            float totalIn,
            float totalOut) {
    }

    /**
     * Mutable per-entity history: lastTick and lastStored are the baseline for the next delta, the
     * rates are those of the last interval, and the totals keep growing for as long as the entity
     * is held.
     */
    private static final class EnergyAccumulatorState {
        long lastTick;
        int lastStored;
        float netRate;
        float inputRate;
        float outputRate;
        float totalIn;
        float totalOut;

        EnergyAccumulatorState(
                long lastTick,
                int lastStored,
                float netRate,
                float inputRate,
                float outputRate,
                float totalIn,
                float totalOut) {
            this.lastTick = lastTick;
            this.lastStored = lastStored;
            this.netRate = netRate;
            this.inputRate = inputRate;
            this.outputRate = outputRate;
            this.totalIn = totalIn;
            this.totalOut = totalOut;
        }
    }
}
