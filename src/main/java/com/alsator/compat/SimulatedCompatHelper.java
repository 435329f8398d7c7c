/*
 * Reads the live state of certain third-party block entities, recognised by their exact runtime
 * class name, into ordered maps of metric samples, and pushes those samples to stats display
 * receivers. Every value is fetched by reflection, so a missing method, field or type yields 0,
 * false, null or an empty string rather than an exception. readSource and readSourceForDisplay
 * dispatch to a per-device reader, and emitAutoData forwards the result, adding a contraption
 * force breakdown for gimbal sensors. Two static weak maps are shared by all calls: one keeps a
 * readout per game tick, the other the last resolved forward axis per block entity.
 */
package com.alsator.compat;

import com.alsator.blockentity.HolographicProjectorBE;
import com.alsator.blockentity.IAutoDataReceiver;
import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.data.MetricType;
import com.alsator.display.StatsDisplaySettings;
import com.alsator.display.VehicleForwardAuthority;
import com.alsator.util.InstrumentSourceHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * Compatibility helper for Simulated source reading and Stats Link targeting.
 * Supports Simulated portable engines, velocity/gimbal/altitude sensors,
 * docking connectors, steering wheels, laser/optical sensors, navigation
 * tables, and linked typewriters, plus Aeronautics hot-air/steam gas
 * emitters.
 */
public final class SimulatedCompatHelper {

    /**
     * Source type of the force breakdown readout. It is listed among the responsive types, so
     * isResponsiveSourceType accepts it even though getSourceType never returns it.
     */
    private static final String CONTRAPTION_INFO_SOURCE = "Contraption Info";

    /**
     * Registry paths accepted by supportsStatsLinkBlock when the block sits in one of the two
     * accepted namespaces. Portable engines are matched separately by the "_portable_engine"
     * suffix, so engine variants need no entry here.
     */
    private static final Set<String> STATS_LINK_BLOCK_PATHS = Set.of(
        "adjustable_burner",
        "altitude_sensor",
        "auger_shaft",
        "docking_connector",
        "paired_docking_connector",
        "gimbal_sensor",
        "laser_sensor",
        "linked_typewriter",
        "navigation_table",
        "optical_sensor",
        "steering_wheel",
        "steam_vent",
        "velocity_sensor"
    );

    /**
     * Exact source-type labels reported as responsive. Matching is case-sensitive, and "Auger
     * Throughput" is absent, so auger readouts never count as responsive.
     */
    private static final Set<String> RESPONSIVE_SOURCE_TYPES = Set.of(
        "Portable Engine",
        "Velocity Sensor",
        "Gimbal Sensor",
        "Altitude Sensor",
        "Docking Connector",
        "Steering Wheel",
        "Laser Sensor",
        "Optical Sensor",
        "Navigation Table",
        "Linked Typewriter",
        "Hot Air Burner",
        "Steam Vent",
        CONTRAPTION_INFO_SOURCE
    );

    /**
     * Weak keys let an entry vanish once nothing else holds the block entity. An entry is valid
     * only for the game tick stored with it.
     */
    private static final Map<BlockEntity, CachedReadout> READOUT_CACHE = new WeakHashMap<>();
    /**
     * Last forward axis resolved per sensor, tagged with a signature so that a change of nose
     * setting, candidate slots, block position or containing sub-level discards it.
     */
    private static final Map<BlockEntity, CachedForwardAxis> FORWARD_AXIS_CACHE = new WeakHashMap<>();
    private static final double BODY_FORWARD_MIN_HORIZONTAL_SQ = 0.0225D;
    private static final double MOTION_FORWARD_MIN_HORIZONTAL_SQ = 1.0E-4D;

    /**
     * Fully qualified class names compared with equals in matches. Subclasses never match, and a
     * class renamed or moved in the other mod silently stops being recognised.
     */
    private static final String PORTABLE_ENGINE_BE =
        "dev.simulated_team.simulated.content.blocks.portable_engine.PortableEngineBlockEntity";
    private static final String VELOCITY_SENSOR_BE =
        "dev.simulated_team.simulated.content.blocks.velocity_sensor.VelocitySensorBlockEntity";
    private static final String GIMBAL_SENSOR_BE =
        "dev.simulated_team.simulated.content.blocks.gimbal_sensor.GimbalSensorBlockEntity";
    private static final String ALTITUDE_SENSOR_BE =
        "dev.simulated_team.simulated.content.blocks.altitude_sensor.AltitudeSensorBlockEntity";
    private static final String DOCKING_CONNECTOR_BE =
        "dev.simulated_team.simulated.content.blocks.docking_connector.DockingConnectorBlockEntity";
    private static final String STEERING_WHEEL_BE =
        "dev.simulated_team.simulated.content.blocks.steering_wheel.SteeringWheelBlockEntity";
    private static final String LASER_SENSOR_BE =
        "dev.simulated_team.simulated.content.blocks.lasers.laser_sensor.LaserSensorBlockEntity";
    private static final String OPTICAL_SENSOR_BE =
        "dev.simulated_team.simulated.content.blocks.lasers.optical_sensor.OpticalSensorBlockEntity";
    private static final String NAV_TABLE_BE =
        "dev.simulated_team.simulated.content.blocks.nav_table.NavTableBlockEntity";
    private static final String LINKED_TYPEWRITER_BE =
        "dev.simulated_team.simulated.content.blocks.redstone.linked_typewriter.LinkedTypewriterBlockEntity";
    /**
     * The auger shaft is outside compact auto-read. Only supportsAutoRead accepts it, and it
     * reports as "Auger Throughput".
     */
    private static final String AUGER_SHAFT_BE =
        "dev.simulated_team.simulated.content.blocks.auger_shaft.AugerShaftBlockEntity";
    /**
     * Both gas emitters share readLiftingGasEmitter and differ only in their source-type label.
     */
    private static final String HOT_AIR_BURNER_BE =
        "dev.eriksonn.aeronautics.content.blocks.hot_air.hot_air_burner.HotAirBurnerBlockEntity";
    private static final String STEAM_VENT_BE =
        "dev.eriksonn.aeronautics.content.blocks.hot_air.steam_vent.SteamVentBlockEntity";

    private SimulatedCompatHelper() {
    }

    /**
     * True for every recognised block entity except the linked typewriter and auger shaft. Null
     * gives false because matches rejects null.
     */
    public static boolean supportsCompactAutoRead(@Nullable BlockEntity blockEntity) {
        return matches(blockEntity, PORTABLE_ENGINE_BE)
            || matches(blockEntity, VELOCITY_SENSOR_BE)
            || matches(blockEntity, GIMBAL_SENSOR_BE)
            || matches(blockEntity, ALTITUDE_SENSOR_BE)
            || matches(blockEntity, DOCKING_CONNECTOR_BE)
            || matches(blockEntity, STEERING_WHEEL_BE)
            || matches(blockEntity, LASER_SENSOR_BE)
            || matches(blockEntity, OPTICAL_SENSOR_BE)
            || matches(blockEntity, NAV_TABLE_BE)
            || matches(blockEntity, HOT_AIR_BURNER_BE)
            || matches(blockEntity, STEAM_VENT_BE);
    }

    /**
     * Superset of compact auto-read that adds the typewriter and auger shaft, so callers can tell
     * the two tiers apart by checking both.
     */
    public static boolean supportsAutoRead(@Nullable BlockEntity blockEntity) {
        return supportsCompactAutoRead(blockEntity)
            || matches(blockEntity, LINKED_TYPEWRITER_BE)
            || matches(blockEntity, AUGER_SHAFT_BE);
    }

    /**
     * Decides Stats Link targeting from the Block alone, without a block entity. The registry key
     * is checked first. Only a null key or a foreign namespace falls back to matching on package
     * prefix plus class-name suffix, so a block in another namespace whose class lies in the right
     * package and ends with "SteamVentBlock" still qualifies.
     */
    public static boolean supportsStatsLinkBlock(@Nullable Block block) {
        if (block == null) {
            return false;
        }

        ResourceLocation key = BuiltInRegistries.BLOCK.getKey(block);
        // A block in either accepted namespace is judged by its path alone and never reaches the
        // class-name test, even when the path is not listed.
        if (key != null && ("simulated".equals(key.getNamespace()) || "aeronautics".equals(key.getNamespace()))) {
            String path = key.getPath();
            return path.endsWith("_portable_engine") || STATS_LINK_BLOCK_PATHS.contains(path);
        }

        // Fallback test: a package prefix and a class suffix must both match, so a class with a
        // matching suffix in an unrelated package is rejected.
        String className = block.getClass().getName();
        return (className.startsWith("dev.simulated_team.simulated.content.blocks.")
            || className.startsWith("dev.eriksonn.aeronautics.content.blocks."))
            && (className.endsWith("PortableEngineBlock")
            || className.endsWith("VelocitySensorBlock")
            || className.endsWith("GimbalSensorBlock")
            || className.endsWith("AltitudeSensorBlock")
            || className.endsWith("DockingConnectorBlock")
            || className.endsWith("PairedDockingConnectorBlock")
            || className.endsWith("SteeringWheelBlock")
            || className.endsWith("LaserSensorBlock")
            || className.endsWith("OpticalSensorBlock")
            || className.endsWith("NavTableBlock")
            || className.endsWith("LinkedTypewriterBlock")
            || className.endsWith("AugerShaftBlock")
            || className.endsWith("HotAirBurnerBlock")
            || className.endsWith("SteamVentBlock"));
    }

    /**
     * Maps a block entity to the label its reader uses as the readout source type. An unknown or
     * null block entity gives an empty string.
     */
    public static String getSourceType(@Nullable BlockEntity blockEntity) {
        if (matches(blockEntity, PORTABLE_ENGINE_BE)) {
            return "Portable Engine";
        }
        if (matches(blockEntity, VELOCITY_SENSOR_BE)) {
            return "Velocity Sensor";
        }
        if (matches(blockEntity, GIMBAL_SENSOR_BE)) {
            return "Gimbal Sensor";
        }
        if (matches(blockEntity, ALTITUDE_SENSOR_BE)) {
            return "Altitude Sensor";
        }
        if (matches(blockEntity, DOCKING_CONNECTOR_BE)) {
            return "Docking Connector";
        }
        if (matches(blockEntity, STEERING_WHEEL_BE)) {
            return "Steering Wheel";
        }
        if (matches(blockEntity, LASER_SENSOR_BE)) {
            return "Laser Sensor";
        }
        if (matches(blockEntity, OPTICAL_SENSOR_BE)) {
            return "Optical Sensor";
        }
        if (matches(blockEntity, NAV_TABLE_BE)) {
            return "Navigation Table";
        }
        if (matches(blockEntity, LINKED_TYPEWRITER_BE)) {
            return "Linked Typewriter";
        }
        if (matches(blockEntity, AUGER_SHAFT_BE)) {
            return "Auger Throughput";
        }
        if (matches(blockEntity, HOT_AIR_BURNER_BE)) {
            return "Hot Air Burner";
        }
        if (matches(blockEntity, STEAM_VENT_BE)) {
            return "Steam Vent";
        }
        return "";
    }

    /**
     * Exact, case-sensitive membership test against RESPONSIVE_SOURCE_TYPES.
     */
    public static boolean isResponsiveSourceType(String sourceType) {
        return RESPONSIVE_SOURCE_TYPES.contains(sourceType);
    }

    /**
     * Returns at most one readout per block entity per game tick when the read is context-free.
     * With no face and an empty buffer, the readout cached for the current tick is reused;
     * otherwise a fresh one is built. A null result is never cached, so an unrecognised block
     * entity is retried on every call.
     */
    @Nullable
    public static InstrumentSourceHelper.SourceReadout readSource(
        BlockEntity blockEntity,
        @Nullable Direction face,
        Collection<ItemStack> bufferContents
    ) {
        // Face-specific or buffer-dependent reads bypass the cache, because a cached entry does
        // not record which face or buffer produced it.
        if (canUseReadoutCache(face, bufferContents)) {
            InstrumentSourceHelper.SourceReadout cached = getCachedReadout(blockEntity);
            if (cached != null) {
                return cached;
            }
        }

        InstrumentSourceHelper.SourceReadout readout = readSourceUncached(blockEntity, face, bufferContents);
        // Only context-free readouts are stored, so a later context-free call in the same tick
        // returns this same object.
        if (readout != null && canUseReadoutCache(face, bufferContents)) {
            cacheReadout(blockEntity, readout);
        }
        return readout;
    }

    /**
     * Dispatches by exact class name to the device's reader. Face and buffer contents are accepted
     * but no reader uses them. An unknown type returns null.
     */
    @Nullable
    private static InstrumentSourceHelper.SourceReadout readSourceUncached(
        BlockEntity blockEntity,
        @Nullable Direction face,
        Collection<ItemStack> bufferContents
    ) {
        if (matches(blockEntity, PORTABLE_ENGINE_BE)) {
            return readPortableEngine(blockEntity);
        }
        // Velocity and gimbal sensors use the settings-free readers on this cached path.
        // readSourceForDisplay uses the variants that add heading data.
        if (matches(blockEntity, VELOCITY_SENSOR_BE)) {
            return readVelocitySensor(blockEntity);
        }
        if (matches(blockEntity, GIMBAL_SENSOR_BE)) {
            return readGimbalSensor(blockEntity);
        }
        if (matches(blockEntity, ALTITUDE_SENSOR_BE)) {
            return readAltitudeSensor(blockEntity);
        }
        if (matches(blockEntity, DOCKING_CONNECTOR_BE)) {
            return readDockingConnector(blockEntity);
        }
        if (matches(blockEntity, STEERING_WHEEL_BE)) {
            return readSteeringWheel(blockEntity);
        }
        if (matches(blockEntity, LASER_SENSOR_BE)) {
            return readLaserSensor(blockEntity);
        }
        if (matches(blockEntity, OPTICAL_SENSOR_BE)) {
            return readOpticalSensor(blockEntity);
        }
        if (matches(blockEntity, NAV_TABLE_BE)) {
            return readNavigationTable(blockEntity);
        }
        if (matches(blockEntity, LINKED_TYPEWRITER_BE)) {
            return readLinkedTypewriter(blockEntity);
        }
        if (matches(blockEntity, AUGER_SHAFT_BE)) {
            return readAugerShaft(blockEntity);
        }
        if (matches(blockEntity, HOT_AIR_BURNER_BE)) {
            return readHotAirBurner(blockEntity);
        }
        if (matches(blockEntity, STEAM_VENT_BE)) {
            return readSteamVent(blockEntity);
        }
        return null;
    }

    public static boolean isItemThroughputSource(@Nullable BlockEntity blockEntity) {
        return matches(blockEntity, AUGER_SHAFT_BE);
    }

    /**
     * Chooses an item stack to show for an auger shaft: the first non-empty stack from its
     * "inventory" field, then from "actorInventory", else EMPTY. Any other block entity gets
     * EMPTY.
     */
    public static ItemStack resolveItemThroughputDisplayStack(@Nullable BlockEntity blockEntity) {
        if (!matches(blockEntity, AUGER_SHAFT_BE)) {
            return ItemStack.EMPTY;
        }

        ItemStack slotStack = extractContainedStack(readField(blockEntity, "inventory"));
        if (!slotStack.isEmpty()) {
            return slotStack;
        }

        return extractContainedStack(readField(blockEntity, "actorInventory"));
    }

    /**
     * Reads the source and pushes its metrics to the receiver, returning false only when the
     * source is not recognised. When the target is a stats panel, its settings steer heading
     * resolution. The contraption breakdown is sent after the main readout through the
     * exact-source path and does not touch the source type, so the receiver keeps the device's own
     * label.
     */
    public static boolean emitAutoData(IAutoDataReceiver target, BlockPos pos, BlockEntity source) {
        StatsDisplaySettings settings = target instanceof StatsDisplayPanelBE panel ? panel.getSettings() : null;
        InstrumentSourceHelper.SourceReadout readout = readSourceForDisplay(source, settings);
        if (readout == null) {
            return false;
        }

        // The main readout uses the generic receiver methods and updates the displayed source
        // type.
        emitReadout(target, pos, readout, false, true);

        // The breakdown is optional. A gimbal outside any sub-level yields a null readout, which
        // is skipped, and the call still reports success.
        if (shouldEmitContraptionInfo(target, source)) {
            InstrumentSourceHelper.SourceReadout contraption = readContraptionInfo(source, settings);
            if (contraption != null) {
                emitReadout(target, pos, contraption, true, false);
            }
        }

        return true;
    }

    /**
     * Velocity and gimbal sensors are read with settings so that heading metrics respect the
     * panel's nose setting; these reads bypass the per-tick cache. Every other source goes through
     * readSource with no face and no buffer, so it is cached.
     */
    @Nullable
    private static InstrumentSourceHelper.SourceReadout readSourceForDisplay(BlockEntity blockEntity,
            @Nullable StatsDisplaySettings settings) {
        if (matches(blockEntity, VELOCITY_SENSOR_BE)) {
            return readVelocitySensor(blockEntity, settings);
        }
        if (matches(blockEntity, GIMBAL_SENSOR_BE)) {
            return readGimbalSensor(blockEntity, settings);
        }
        return readSource(blockEntity, null, List.of());
    }

    /**
     * Compares the runtime class name exactly. Null gives false, and so does any subclass.
     */
    private static boolean matches(@Nullable BlockEntity blockEntity, String className) {
        return blockEntity != null && blockEntity.getClass().getName().equals(className);
    }

    /**
     * A readout may be cached only when nothing besides the block entity influenced it.
     */
    private static boolean canUseReadoutCache(@Nullable Direction face, Collection<ItemStack> bufferContents) {
        return face == null && bufferContents.isEmpty();
    }

    /**
     * Returns the entry only if it was stored in the current game tick, and removes a stale entry
     * on sight. A block entity without a level has tick -1, so it never hits. Example: an entry
     * stored at tick 1200 is reused at tick 1200; at tick 1201 it is dropped and null is returned.
     */
    @Nullable
    private static InstrumentSourceHelper.SourceReadout getCachedReadout(BlockEntity blockEntity) {
        long tick = getCurrentTick(blockEntity);
        if (tick < 0L) {
            return null;
        }

        CachedReadout cached = READOUT_CACHE.get(blockEntity);
        if (cached != null && cached.tick == tick) {
            return cached.readout;
        }
        if (cached != null) {
            READOUT_CACHE.remove(blockEntity);
        }
        return null;
    }

    /**
     * Skips storing when the block entity has no level, matching the lookup rule in
     * getCachedReadout.
     */
    private static void cacheReadout(BlockEntity blockEntity, InstrumentSourceHelper.SourceReadout readout) {
        long tick = getCurrentTick(blockEntity);
        if (tick < 0L) {
            return;
        }
        READOUT_CACHE.put(blockEntity, new CachedReadout(tick, readout));
    }

    /**
     * The level's game time is the cache clock. -1 signals no level, and callers treat any
     * negative tick as uncacheable.
     */
    private static long getCurrentTick(@Nullable BlockEntity blockEntity) {
        return blockEntity != null && blockEntity.getLevel() != null
            ? blockEntity.getLevel().getGameTime()
            : -1L;
    }

    /**
     * Builds engine metrics from reflected burn timers, fuel flags and generated speed. Total burn
     * is raised to at least the remaining burn, so the percentage cannot exceed 100, and infinite
     * fuel pins it at 100. Example: remaining 300 with total 1200 gives 25%; remaining 300 with a
     * reported total of 0 gives total 300 and 100%.
     */
    private static InstrumentSourceHelper.SourceReadout readPortableEngine(BlockEntity blockEntity) {
        Map<String, InstrumentSourceHelper.MetricSample> metrics = new LinkedHashMap<>();

        float remainingBurn = invokeFloat(blockEntity, "getCurrentBurnTime");
        float totalBurn = Math.max(remainingBurn, invokeFloat(blockEntity, "getTotalBurnTime"));
        boolean infiniteFuel = invokeBoolean(blockEntity, "isCurrentFuelInfinite");
        boolean superheated = invokeBoolean(blockEntity, "isSuperHeated");
        float generatedSpeed = invokeFloat(blockEntity, "getGeneratedSpeed");
        float rpm = Math.abs(generatedSpeed);
        float burnPercent = infiniteFuel
            ? 100f
            : totalBurn > 0f ? (remainingBurn * 100f) / totalBurn : 0f;
        // Infinite fuel counts as running even with no remaining burn. Speed is not consulted.
        boolean running = infiniteFuel || remainingBurn > 0f;

        putSample(metrics, "burn_time", "Current Burn", remainingBurn, MetricType.BURN_TIME);
        putSample(metrics, "burn_total", "Total Burn", totalBurn, MetricType.BURN_TIME);
        putSample(metrics, "burn_pct", "Burn %", burnPercent, MetricType.FILL_LEVEL);
        putSample(metrics, "fuel_infinite", "Infinite Fuel", infiniteFuel ? 1f : 0f, MetricType.BOOLEAN_FLAG);
        putSample(metrics, "superheated", "Superheated", superheated ? 1f : 0f, MetricType.BOOLEAN_FLAG);
        putSample(metrics, "generated_speed", "Generated Speed", generatedSpeed, MetricType.RPM);
        putSample(metrics, "rpm", "RPM", rpm, MetricType.RPM);
        putSample(metrics, "running", "Running", running ? 1f : 0f, MetricType.BOOLEAN_FLAG);

        // Tagged as a kinetic speed source, unlike most readers here, which report UNKNOWN.
        return new InstrumentSourceHelper.SourceReadout(
            "Portable Engine",
            InstrumentSourceHelper.SourceKind.KINETIC_SPEED,
            metrics
        );
    }

    /**
     * Settings-free velocity reading used by the cached readSource path. It reports reflected
     * velocity and redstone values plus a horizontal speed measured from the sub-level poses, with
     * no heading metrics.
     */
    private static InstrumentSourceHelper.SourceReadout readVelocitySensor(BlockEntity blockEntity) {
        Map<String, InstrumentSourceHelper.MetricSample> metrics = new LinkedHashMap<>();

        putSample(metrics, "adjusted_velocity", "Adjusted Velocity", invokeFloat(blockEntity, "getAdjustedVelocity"), MetricType.VELOCITY);
        putSample(metrics, "horizontal_velocity", "Horizontal Velocity", resolveHorizontalVelocity(blockEntity), MetricType.VELOCITY);
        putSample(metrics, "redstone_strength", "Redstone Strength", invokeFloat(blockEntity, "getRedstoneStrength"), MetricType.REDSTONE_POWER);
        // signedRedstoneStrength is read as a field, so a missing field reports 0.
        putSample(metrics, "signed_redstone", "Signed Redstone", readFloatField(blockEntity, "signedRedstoneStrength"), MetricType.REDSTONE_POWER);

        return new InstrumentSourceHelper.SourceReadout("Velocity Sensor", InstrumentSourceHelper.SourceKind.UNKNOWN, metrics);
    }

    /**
     * Display variant with the same four base metrics, followed by heading data. Yaw and forward
     * components appear only when a forward axis resolves. Source label, confidence and
     * velocity-assist state are always present, so the metric count varies with heading
     * availability.
     */
    private static InstrumentSourceHelper.SourceReadout readVelocitySensor(BlockEntity blockEntity,
            @Nullable StatsDisplaySettings settings) {
        Map<String, InstrumentSourceHelper.MetricSample> metrics = new LinkedHashMap<>();

        putSample(metrics, "adjusted_velocity", "Adjusted Velocity", invokeFloat(blockEntity, "getAdjustedVelocity"), MetricType.VELOCITY);
        putSample(metrics, "horizontal_velocity", "Horizontal Velocity", resolveHorizontalVelocity(blockEntity), MetricType.VELOCITY);
        putSample(metrics, "redstone_strength", "Redstone Strength", invokeFloat(blockEntity, "getRedstoneStrength"), MetricType.REDSTONE_POWER);
        putSample(metrics, "signed_redstone", "Signed Redstone", readFloatField(blockEntity, "signedRedstoneStrength"), MetricType.REDSTONE_POWER);

        // hasPoseBasis false and includeSecondaryPoseBasis true: the pose forward is offered as
        // the secondary candidate, the opposite of the gimbal display reader.
        VehicleForwardAuthority.Resolution heading = resolveVehicleHeading(blockEntity, settings, false, true);
        if (heading.hasForward()) {
            putSample(metrics, "heading_yaw", "Heading Yaw", heading.yawDegrees(), MetricType.ANGLE_DEGREES);
            putSample(metrics, "forward_x", "Forward X", heading.forwardX(), MetricType.GENERIC);
            putSample(metrics, "forward_z", "Forward Z", heading.forwardZ(), MetricType.GENERIC);
        }
        // The label carries the heading source text and the value carries confidence, so the same
        // number appears under two ids.
        putSample(metrics, "heading_source", "Heading Source: " + heading.sourceLabel(), heading.confidence(), MetricType.FILL_LEVEL);
        putSample(metrics, "heading_confidence", "Heading Confidence", heading.confidence(), MetricType.FILL_LEVEL);
        // Assist counts as ready when the authority reports velocity assist available or has
        // already chosen the velocity axis.
        boolean fallbackReady = heading.velocityAssistAvailable() || heading.source() == VehicleForwardAuthority.ForwardSource.VELOCITY_AXIS;
        putSample(
            metrics,
            "velocity_fallback",
            fallbackReady ? "Velocity Assist Ready" : "Velocity Assist Offline",
            fallbackReady ? 100.0f : 0.0f,
            MetricType.FILL_LEVEL
        );

        return new InstrumentSourceHelper.SourceReadout("Velocity Sensor", InstrumentSourceHelper.SourceKind.UNKNOWN, metrics);
    }

    /**
     * Reports the gimbal's two reflected tilt angles, an attitude derived from the containing
     * sub-level's pose when one exists, and redstone power on all six faces. The reflected X and Z
     * angles also serve as sign hints for the pose-derived pitch and bank.
     */
    private static InstrumentSourceHelper.SourceReadout readGimbalSensor(BlockEntity blockEntity) {
        Map<String, InstrumentSourceHelper.MetricSample> metrics = new LinkedHashMap<>();

        float xAngle = invokeFloat(blockEntity, "getXAngle");
        float zAngle = invokeFloat(blockEntity, "getZAngle");
        putSample(metrics, "x_angle", "X Angle", xAngle, MetricType.ANGLE_DEGREES);
        putSample(metrics, "z_angle", "Z Angle", zAngle, MetricType.ANGLE_DEGREES);

        // Attitude metrics are omitted when the gimbal is outside a sub-level, the pose is missing
        // or gravity is zero.
        AttitudeSample attitude = resolvePoseAttitude(blockEntity, xAngle, zAngle);
        if (attitude != null) {
            putSample(metrics, "attitude_pitch", "Attitude Pitch", attitude.pitch(), MetricType.ANGLE_DEGREES);
            putSample(metrics, "attitude_bank", "Attitude Bank", attitude.bank(), MetricType.ANGLE_DEGREES);
            putSample(metrics, "attitude_yaw", "Attitude Yaw", attitude.yaw(), MetricType.ANGLE_DEGREES);
            putSample(metrics, "forward_x", "Forward X", attitude.forwardX(), MetricType.GENERIC);
            putSample(metrics, "forward_z", "Forward Z", attitude.forwardZ(), MetricType.GENERIC);
        }

        // Each face is a separate reflective getPower call with a Direction argument. A call that
        // cannot be matched reports 0.
        putSample(metrics, "power_down", "Power Down", invokeFloat(blockEntity, "getPower", Direction.DOWN), MetricType.REDSTONE_POWER);
        putSample(metrics, "power_up", "Power Up", invokeFloat(blockEntity, "getPower", Direction.UP), MetricType.REDSTONE_POWER);
        putSample(metrics, "power_north", "Power North", invokeFloat(blockEntity, "getPower", Direction.NORTH), MetricType.REDSTONE_POWER);
        putSample(metrics, "power_south", "Power South", invokeFloat(blockEntity, "getPower", Direction.SOUTH), MetricType.REDSTONE_POWER);
        putSample(metrics, "power_west", "Power West", invokeFloat(blockEntity, "getPower", Direction.WEST), MetricType.REDSTONE_POWER);
        putSample(metrics, "power_east", "Power East", invokeFloat(blockEntity, "getPower", Direction.EAST), MetricType.REDSTONE_POWER);

        return new InstrumentSourceHelper.SourceReadout("Gimbal Sensor", InstrumentSourceHelper.SourceKind.UNKNOWN, metrics);
    }

    /**
     * Display variant that passes panel settings into the attitude, so the nose setting reorients
     * the forward and right axes. It then adds heading source and confidence, using the pose basis
     * as the primary candidate.
     */
    private static InstrumentSourceHelper.SourceReadout readGimbalSensor(BlockEntity blockEntity,
            @Nullable StatsDisplaySettings settings) {
        Map<String, InstrumentSourceHelper.MetricSample> metrics = new LinkedHashMap<>();

        float xAngle = invokeFloat(blockEntity, "getXAngle");
        float zAngle = invokeFloat(blockEntity, "getZAngle");
        putSample(metrics, "x_angle", "X Angle", xAngle, MetricType.ANGLE_DEGREES);
        putSample(metrics, "z_angle", "Z Angle", zAngle, MetricType.ANGLE_DEGREES);

        AttitudeSample attitude = resolvePoseAttitude(blockEntity, xAngle, zAngle, settings);
        if (attitude != null) {
            putSample(metrics, "attitude_pitch", "Attitude Pitch", attitude.pitch(), MetricType.ANGLE_DEGREES);
            putSample(metrics, "attitude_bank", "Attitude Bank", attitude.bank(), MetricType.ANGLE_DEGREES);
            putSample(metrics, "attitude_yaw", "Attitude Yaw", attitude.yaw(), MetricType.ANGLE_DEGREES);
            putSample(metrics, "forward_x", "Forward X", attitude.forwardX(), MetricType.GENERIC);
            putSample(metrics, "forward_z", "Forward Z", attitude.forwardZ(), MetricType.GENERIC);
        }

        // hasPoseBasis true and secondary false, the opposite arrangement to the velocity sensor's
        // display reader.
        VehicleForwardAuthority.Resolution heading = resolveVehicleHeading(blockEntity, settings, true, false);
        putSample(metrics, "heading_source", "Heading Source: " + heading.sourceLabel(), heading.confidence(), MetricType.FILL_LEVEL);
        putSample(metrics, "heading_confidence", "Heading Confidence", heading.confidence(), MetricType.FILL_LEVEL);

        putSample(metrics, "power_down", "Power Down", invokeFloat(blockEntity, "getPower", Direction.DOWN), MetricType.REDSTONE_POWER);
        putSample(metrics, "power_up", "Power Up", invokeFloat(blockEntity, "getPower", Direction.UP), MetricType.REDSTONE_POWER);
        putSample(metrics, "power_north", "Power North", invokeFloat(blockEntity, "getPower", Direction.NORTH), MetricType.REDSTONE_POWER);
        putSample(metrics, "power_south", "Power South", invokeFloat(blockEntity, "getPower", Direction.SOUTH), MetricType.REDSTONE_POWER);
        putSample(metrics, "power_west", "Power West", invokeFloat(blockEntity, "getPower", Direction.WEST), MetricType.REDSTONE_POWER);
        putSample(metrics, "power_east", "Power East", invokeFloat(blockEntity, "getPower", Direction.EAST), MetricType.REDSTONE_POWER);

        return new InstrumentSourceHelper.SourceReadout("Gimbal Sensor", InstrumentSourceHelper.SourceKind.UNKNOWN, metrics);
    }

    @Nullable
    private static InstrumentSourceHelper.SourceReadout readContraptionInfo(BlockEntity blockEntity) {
        if (!matches(blockEntity, GIMBAL_SENSOR_BE)) {
            return null;
        }

        Object subLevel = resolveContainingSubLevel(blockEntity);
        if (subLevel == null) {
            return null;
        }

        invoke(subLevel, "enableIndividualQueuedForcesTracking", true);

        float totalMass = Math.max(0.0f, resolveContraptionMass(subLevel));
        ContraptionForceSnapshot snapshot = resolveContraptionForceSnapshot(blockEntity, subLevel, totalMass);
        Map<String, InstrumentSourceHelper.MetricSample> metrics = new LinkedHashMap<>();
        putSample(metrics, "propulsion", "Propulsion Force", snapshot.magnitudes().getOrDefault("propulsion", 0f), MetricType.GENERIC);
        putSample(metrics, "gravity", "Weight Load", snapshot.gravityMagnitude(), MetricType.GENERIC);
        putSample(metrics, "drag", "Drag Force", snapshot.magnitudes().getOrDefault("drag", 0f), MetricType.GENERIC);
        putSample(metrics, "levitation", "Levitation Force", snapshot.magnitudes().getOrDefault("levitation", 0f), MetricType.GENERIC);
        putSample(metrics, "balloon_lift", "Balloon Buoyancy", snapshot.magnitudes().getOrDefault("balloon_lift", 0f), MetricType.GENERIC);
        putSample(metrics, "lift", "Aerodynamic Lift", snapshot.magnitudes().getOrDefault("lift", 0f), MetricType.GENERIC);
        putSample(metrics, "magnetic_force", "Magnetic Force", snapshot.magnitudes().getOrDefault("magnetic_force", 0f), MetricType.GENERIC);
        putSample(metrics, "other_force", "Other Force", snapshot.magnitudes().getOrDefault("other_force", 0f), MetricType.GENERIC);
        putSample(metrics, "support", "Support Force", snapshot.support(), MetricType.GENERIC);
        putSample(metrics, "forward_thrust", "Forward Thrust", snapshot.thrust(), MetricType.GENERIC);
        putSample(metrics, "vertical_margin", "Net Vertical", snapshot.verticalMargin(), MetricType.GENERIC);
        putSample(metrics, "forward_margin", "Forward Margin", snapshot.forwardMargin(), MetricType.GENERIC);
        putSample(metrics, "reverse_force", "Braking Force", snapshot.reverseForce(), MetricType.GENERIC);
        putSample(metrics, "downforce", "Downforce", snapshot.downforce(), MetricType.GENERIC);
        putSample(metrics, "lateral_force", "Lateral Force", snapshot.lateralForce(), MetricType.GENERIC);
        putSample(metrics, "propulsion_support", "Prop Support", snapshot.supportShares().getOrDefault("propulsion", 0f), MetricType.GENERIC);
        putSample(metrics, "levitation_support", "Levitation Support", snapshot.supportShares().getOrDefault("levitation", 0f), MetricType.GENERIC);
        putSample(metrics, "balloon_support", "Balloon Support", snapshot.supportShares().getOrDefault("balloon_lift", 0f), MetricType.GENERIC);
        putSample(metrics, "aero_support", "Aero Support", snapshot.supportShares().getOrDefault("lift", 0f), MetricType.GENERIC);
        putSample(metrics, "magnetic_support", "Magnetic Support", snapshot.supportShares().getOrDefault("magnetic_force", 0f), MetricType.GENERIC);
        putSample(metrics, "other_support", "Other Support", snapshot.supportShares().getOrDefault("other_force", 0f), MetricType.GENERIC);
        putSample(metrics, "classification_coverage", "Classified Share", snapshot.classifiedPercent(), MetricType.FILL_LEVEL);
        putSample(metrics, "directional_coverage", "Directional Share", snapshot.directionalPercent(), MetricType.FILL_LEVEL);
        putSample(metrics, "axis_mode", "Axis: " + snapshot.axisMode(), snapshot.axisConfidence(), MetricType.FILL_LEVEL);
        putSample(metrics, "heading_source", "Heading Source: " + snapshot.headingSource(), snapshot.axisConfidence(), MetricType.FILL_LEVEL);
        putSample(metrics, "total_mass", "Contraption Mass", totalMass, MetricType.GENERIC);

        return new InstrumentSourceHelper.SourceReadout(CONTRAPTION_INFO_SOURCE, InstrumentSourceHelper.SourceKind.UNKNOWN, metrics);
    }

    /**
     * Builds the force breakdown for the sub-level containing a gimbal sensor. Any other source,
     * or a gimbal outside a sub-level, yields null. Families missing from the snapshot report 0
     * through getOrDefault.
     */
    @Nullable
    private static InstrumentSourceHelper.SourceReadout readContraptionInfo(BlockEntity blockEntity,
            @Nullable StatsDisplaySettings settings) {
        if (!matches(blockEntity, GIMBAL_SENSOR_BE)) {
            return null;
        }

        Object subLevel = resolveContainingSubLevel(blockEntity);
        if (subLevel == null) {
            return null;
        }

        // Requests per-point force records on every read. Groups that still return no recorded
        // points fall back to their force total in the snapshot.
        invoke(subLevel, "enableIndividualQueuedForcesTracking", true);
        // Mass is clamped at zero. resolveGravityForce then reports 0 weight for any non-positive
        // mass.
        float totalMass = Math.max(0.0f, resolveContraptionMass(subLevel));
        ContraptionForceSnapshot snapshot = resolveContraptionForceSnapshot(blockEntity, subLevel, totalMass, settings);
        Map<String, InstrumentSourceHelper.MetricSample> metrics = new LinkedHashMap<>();
        putSample(metrics, "propulsion", "Propulsion Force", snapshot.magnitudes().getOrDefault("propulsion", 0f), MetricType.GENERIC);
        putSample(metrics, "gravity", "Weight Load", snapshot.gravityMagnitude(), MetricType.GENERIC);
        putSample(metrics, "drag", "Drag Force", snapshot.magnitudes().getOrDefault("drag", 0f), MetricType.GENERIC);
        putSample(metrics, "levitation", "Levitation Force", snapshot.magnitudes().getOrDefault("levitation", 0f), MetricType.GENERIC);
        putSample(metrics, "balloon_lift", "Balloon Buoyancy", snapshot.magnitudes().getOrDefault("balloon_lift", 0f), MetricType.GENERIC);
        putSample(metrics, "lift", "Aerodynamic Lift", snapshot.magnitudes().getOrDefault("lift", 0f), MetricType.GENERIC);
        putSample(metrics, "magnetic_force", "Magnetic Force", snapshot.magnitudes().getOrDefault("magnetic_force", 0f), MetricType.GENERIC);
        putSample(metrics, "other_force", "Other Force", snapshot.magnitudes().getOrDefault("other_force", 0f), MetricType.GENERIC);
        putSample(metrics, "support", "Support Force", snapshot.support(), MetricType.GENERIC);
        putSample(metrics, "forward_thrust", "Forward Thrust", snapshot.thrust(), MetricType.GENERIC);
        putSample(metrics, "vertical_margin", "Net Vertical", snapshot.verticalMargin(), MetricType.GENERIC);
        putSample(metrics, "forward_margin", "Forward Margin", snapshot.forwardMargin(), MetricType.GENERIC);
        putSample(metrics, "reverse_force", "Braking Force", snapshot.reverseForce(), MetricType.GENERIC);
        putSample(metrics, "downforce", "Downforce", snapshot.downforce(), MetricType.GENERIC);
        putSample(metrics, "lateral_force", "Lateral Force", snapshot.lateralForce(), MetricType.GENERIC);
        putSample(metrics, "propulsion_support", "Prop Support", snapshot.supportShares().getOrDefault("propulsion", 0f), MetricType.GENERIC);
        putSample(metrics, "levitation_support", "Levitation Support", snapshot.supportShares().getOrDefault("levitation", 0f), MetricType.GENERIC);
        putSample(metrics, "balloon_support", "Balloon Support", snapshot.supportShares().getOrDefault("balloon_lift", 0f), MetricType.GENERIC);
        putSample(metrics, "aero_support", "Aero Support", snapshot.supportShares().getOrDefault("lift", 0f), MetricType.GENERIC);
        putSample(metrics, "magnetic_support", "Magnetic Support", snapshot.supportShares().getOrDefault("magnetic_force", 0f), MetricType.GENERIC);
        putSample(metrics, "other_support", "Other Support", snapshot.supportShares().getOrDefault("other_force", 0f), MetricType.GENERIC);
        putSample(metrics, "classification_coverage", "Classified Share", snapshot.classifiedPercent(), MetricType.FILL_LEVEL);
        putSample(metrics, "directional_coverage", "Directional Share", snapshot.directionalPercent(), MetricType.FILL_LEVEL);
        // Axis mode and heading source are carried as labels. Both take the axis confidence as
        // their value.
        putSample(metrics, "axis_mode", "Axis: " + snapshot.axisMode(), snapshot.axisConfidence(), MetricType.FILL_LEVEL);
        putSample(metrics, "heading_source", "Heading Source: " + snapshot.headingSource(), snapshot.axisConfidence(), MetricType.FILL_LEVEL);
        putSample(metrics, "total_mass", "Contraption Mass", totalMass, MetricType.GENERIC);

        return new InstrumentSourceHelper.SourceReadout(CONTRAPTION_INFO_SOURCE, InstrumentSourceHelper.SourceKind.UNKNOWN, metrics);
    }

    /**
     * Converts the two stored signal thresholds to world heights through the sensor's own
     * toWorldHeight. Min and max order them, so the band is valid even if the thresholds are
     * stored reversed. Normalized height and air pressure are multiplied by 100 to fit FILL_LEVEL;
     * for example, getNormalHeight 0.42 reports 42.
     */
    private static InstrumentSourceHelper.SourceReadout readAltitudeSensor(BlockEntity blockEntity) {
        Map<String, InstrumentSourceHelper.MetricSample> metrics = new LinkedHashMap<>();

        float lowSignal = readFloatField(blockEntity, "lowSignal");
        float highSignal = readFloatField(blockEntity, "highSignal");
        // The threshold is passed boxed as a Float, which findMethod accepts for a float parameter
        // through box.
        float lowHeight = invokeFloat(blockEntity, "toWorldHeight", lowSignal);
        float highHeight = invokeFloat(blockEntity, "toWorldHeight", highSignal);

        putSample(metrics, "world_height", "World Height", invokeFloat(blockEntity, "getWorldHeight"), MetricType.GENERIC);
        putSample(metrics, "normalized_height", "Normalized Height", invokeFloat(blockEntity, "getNormalHeight") * 100f, MetricType.FILL_LEVEL);
        putSample(metrics, "band_min_height", "Band Min Height", Math.min(lowHeight, highHeight), MetricType.GENERIC);
        putSample(metrics, "band_max_height", "Band Max Height", Math.max(lowHeight, highHeight), MetricType.GENERIC);
        putSample(metrics, "air_pressure", "Air Pressure", invokeFloat(blockEntity, "getAirPressure") * 100f, MetricType.FILL_LEVEL);
        putSample(metrics, "signal", "Signal", invokeFloat(blockEntity, "getSignal"), MetricType.REDSTONE_POWER);

        return new InstrumentSourceHelper.SourceReadout("Altitude Sensor", InstrumentSourceHelper.SourceKind.UNKNOWN, metrics);
    }

    /**
     * Reports the pairing and lock state of a docking connector. "Paired" depends only on a stored
     * partner position, while "Pair Loaded" requires getOtherConnector to return a live block
     * entity, so a connector can be paired but not loaded. Pair coordinates read 0 when unpaired,
     * and the text metrics carry state, partner sub-level and position in their labels.
     */
    private static InstrumentSourceHelper.SourceReadout readDockingConnector(BlockEntity blockEntity) {
        Map<String, InstrumentSourceHelper.MetricSample> metrics = new LinkedHashMap<>();

        Object otherConnector = invoke(blockEntity, "getOtherConnector");
        BlockPos otherPos = readField(blockEntity, "otherConnectorPosition", BlockPos.class);
        UUID otherSubLevelId = readField(blockEntity, "otherConnectorSubLevelId", UUID.class);
        boolean paired = otherPos != null;
        boolean pairLoaded = otherConnector instanceof BlockEntity;
        boolean locked = invokeBoolean(blockEntity, "isLocked");
        boolean extended = invokeBoolean(blockEntity, "isExtended");
        boolean powered = readBooleanField(blockEntity, "powered");
        // The distance is a double field narrowed to float and clamped at zero. A missing field
        // reads 0.
        float closestDistance = Math.max(0f, (float) readDoubleField(blockEntity, "closestPairDistance"));
        String state = formatEnumLabel(readField(blockEntity, "state"));

        putSample(metrics, "paired", "Paired", paired ? 1f : 0f, MetricType.BOOLEAN_FLAG);
        putSample(metrics, "locked", "Locked", locked ? 1f : 0f, MetricType.BOOLEAN_FLAG);
        putSample(metrics, "pair_loaded", "Pair Loaded", pairLoaded ? 1f : 0f, MetricType.BOOLEAN_FLAG);
        putSample(metrics, "extended", "Extended", extended ? 1f : 0f, MetricType.BOOLEAN_FLAG);
        putSample(metrics, "powered", "Powered", powered ? 1f : 0f, MetricType.BOOLEAN_FLAG);
        putSample(metrics, "closest_pair_distance", "Closest Pair Distance", closestDistance, MetricType.GENERIC);
        putSample(metrics, "pair_x", "Pair X", otherPos != null ? otherPos.getX() : 0f, MetricType.GENERIC);
        putSample(metrics, "pair_y", "Pair Y", otherPos != null ? otherPos.getY() : 0f, MetricType.GENERIC);
        putSample(metrics, "pair_z", "Pair Z", otherPos != null ? otherPos.getZ() : 0f, MetricType.GENERIC);
        // A blank state label shows "--" with value 0.
        putSample(metrics, "connector_state", "State: " + (state.isBlank() ? "--" : state), state.isBlank() ? 0f : 1f, MetricType.BOOLEAN_FLAG);
        putSample(metrics, "pair_sublevel", "Sublevel: " + resolveDockingSubLevel(otherConnector, otherSubLevelId), paired ? 1f : 0f, MetricType.BOOLEAN_FLAG);
        putSample(metrics, "pair_position", "Position: " + (otherPos != null ? formatBlockPos(otherPos) : "--"), paired ? 1f : 0f, MetricType.BOOLEAN_FLAG);

        return new InstrumentSourceHelper.SourceReadout("Docking Connector", InstrumentSourceHelper.SourceKind.UNKNOWN, metrics);
    }

    /**
     * Reads wheel angle, committed and pending target angles, and both kinetic speeds. RPM is the
     * larger absolute speed, and running means RPM above 0.01; for example, generated -3 and
     * logical 2 give RPM 3 and running. inUse is a numeric field that counts as true when
     * positive.
     */
    private static InstrumentSourceHelper.SourceReadout readSteeringWheel(BlockEntity blockEntity) {
        Map<String, InstrumentSourceHelper.MetricSample> metrics = new LinkedHashMap<>();

        float angle = invokeFloat(blockEntity, "getAngle");
        float targetAngle = readFloatField(blockEntity, "targetAngle");
        float pendingTarget = readFloatField(blockEntity, "targetAngleToUpdate");
        float generatedSpeed = invokeFloat(blockEntity, "getGeneratedSpeed");
        float logicalSpeed = invokeFloat(blockEntity, "getLogicalSpeed");
        float rpm = Math.max(Math.abs(generatedSpeed), Math.abs(logicalSpeed));
        boolean held = readBooleanField(blockEntity, "held");
        boolean inUse = readFloatField(blockEntity, "inUse") > 0f;
        boolean running = rpm > 0.01f;

        putSample(metrics, "angle", "Angle", angle, MetricType.ANGLE_DEGREES);
        putSample(metrics, "target_angle", "Target", targetAngle, MetricType.ANGLE_DEGREES);
        putSample(metrics, "pending_target", "Pending Target", pendingTarget, MetricType.ANGLE_DEGREES);
        putSample(metrics, "generated_speed", "Generated Speed", generatedSpeed, MetricType.RPM);
        putSample(metrics, "logical_speed", "Logical Speed", logicalSpeed, MetricType.RPM);
        putSample(metrics, "rpm", "RPM", rpm, MetricType.RPM);
        putSample(metrics, "held", "Held", held ? 1f : 0f, MetricType.BOOLEAN_FLAG);
        putSample(metrics, "in_use", "In Use", inUse ? 1f : 0f, MetricType.BOOLEAN_FLAG);
        putSample(metrics, "running", "Running", running ? 1f : 0f, MetricType.BOOLEAN_FLAG);

        return new InstrumentSourceHelper.SourceReadout("Steering Wheel", InstrumentSourceHelper.SourceKind.KINETIC_SPEED, metrics);
    }

    /**
     * The closest hit distance counts as a hit only when it is finite and below one billion.
     * Anything else reads as no hit with distance 0. Powered means current power above 0.5.
     */
    private static InstrumentSourceHelper.SourceReadout readLaserSensor(BlockEntity blockEntity) {
        Map<String, InstrumentSourceHelper.MetricSample> metrics = new LinkedHashMap<>();

        double rawDistance = readDoubleField(blockEntity, "closestHitDistance");
        boolean hasHit = Double.isFinite(rawDistance) && rawDistance < 1_000_000_000D;
        float closestHitDistance = hasHit ? (float) rawDistance : 0f;
        float currentPower = readFloatField(blockEntity, "currentPower");
        boolean powered = currentPower > 0.5f;

        putSample(metrics, "current_power", "Current Power", currentPower, MetricType.REDSTONE_POWER);
        putSample(metrics, "closest_hit_distance", "Closest Hit Distance", closestHitDistance, MetricType.GENERIC);
        putSample(metrics, "hit_present", "Hit Present", hasHit ? 1f : 0f, MetricType.BOOLEAN_FLAG);
        putSample(metrics, "powered", "Powered", powered ? 1f : 0f, MetricType.BOOLEAN_FLAG);

        return new InstrumentSourceHelper.SourceReadout("Laser Sensor", InstrumentSourceHelper.SourceKind.UNKNOWN, metrics);
    }

    /**
     * A hit requires getHitBlock to return a non-air Block; a missing or non-Block value falls
     * back to air. Hit distance is queried only on a hit. Powered comes from the block state's
     * POWERED property when present, otherwise false.
     */
    private static InstrumentSourceHelper.SourceReadout readOpticalSensor(BlockEntity blockEntity) {
        Map<String, InstrumentSourceHelper.MetricSample> metrics = new LinkedHashMap<>();

        Object hitBlockValue = invoke(blockEntity, "getHitBlock");
        Block hitBlock = hitBlockValue instanceof Block block ? block : Blocks.AIR;
        boolean hasHit = hitBlock != Blocks.AIR && !hitBlock.defaultBlockState().isAir();
        float rayDistance = invokeFloat(blockEntity, "getRayDistance");
        float hitDistance = hasHit ? invokeFloat(blockEntity, "getHitBlockDistance") : 0f;
        boolean powered = blockEntity.getBlockState().hasProperty(BlockStateProperties.POWERED)
            ? blockEntity.getBlockState().getValue(BlockStateProperties.POWERED)
            : false;

        putSample(metrics, "ray_distance", "Ray Distance", rayDistance, MetricType.GENERIC);
        putSample(metrics, "hit_block_distance", "Hit Distance", hitDistance, MetricType.GENERIC);
        putSample(metrics, "hit_present", "Hit Present", hasHit ? 1f : 0f, MetricType.BOOLEAN_FLAG);
        putSample(metrics, "powered", "Powered", powered ? 1f : 0f, MetricType.BOOLEAN_FLAG);
        putSample(metrics, "hit_block", "Block: " + resolveBlockName(hitBlock), hasHit ? 1f : 0f, MetricType.BOOLEAN_FLAG);

        return new InstrumentSourceHelper.SourceReadout("Optical Sensor", InstrumentSourceHelper.SourceKind.UNKNOWN, metrics);
    }

    /**
     * Reports current and previous distance to the target and their difference; a negative delta
     * means the distance shrank, e.g. 40 now and 45 before give -5. The X and Z target deltas
     * appear only when both the projected own position and the target are Vec3 values.
     */
    private static InstrumentSourceHelper.SourceReadout readNavigationTable(BlockEntity blockEntity) {
        Map<String, InstrumentSourceHelper.MetricSample> metrics = new LinkedHashMap<>();

        float distanceToTarget = invokeFloat(blockEntity, "distanceToTarget");
        float lastDistanceToTarget = invokeFloat(blockEntity, "lastDistanceToTarget");

        putSample(metrics, "distance_to_target", "Distance to Target", distanceToTarget, MetricType.GENERIC);
        putSample(metrics, "last_distance_to_target", "Last Distance", lastDistanceToTarget, MetricType.GENERIC);
        putSample(metrics, "distance_delta", "Distance Delta", distanceToTarget - lastDistanceToTarget, MetricType.GENERIC);
        putSample(metrics, "relative_angle", "Relative Angle", invokeFloat(blockEntity, "getRelativeAngle"), MetricType.ANGLE_DEGREES);

        Object projectedSelfPos = invoke(blockEntity, "getProjectedSelfPos");
        Object targetPos = invoke(blockEntity, "getTargetPosition", true);
        if (projectedSelfPos instanceof Vec3 selfPos && targetPos instanceof Vec3 targetVec) {
            putSample(metrics, "target_dx", "Target Delta X", (float) (targetVec.x - selfPos.x), MetricType.GENERIC);
            putSample(metrics, "target_dz", "Target Delta Z", (float) (targetVec.z - selfPos.z), MetricType.GENERIC);
        }

        // This device exposes per-face strength through getRedstoneStrength with a Direction
        // argument, not getPower as on the gimbal.
        putSample(metrics, "power_down", "Power Down", invokeFloat(blockEntity, "getRedstoneStrength", Direction.DOWN), MetricType.REDSTONE_POWER);
        putSample(metrics, "power_up", "Power Up", invokeFloat(blockEntity, "getRedstoneStrength", Direction.UP), MetricType.REDSTONE_POWER);
        putSample(metrics, "power_north", "Power North", invokeFloat(blockEntity, "getRedstoneStrength", Direction.NORTH), MetricType.REDSTONE_POWER);
        putSample(metrics, "power_south", "Power South", invokeFloat(blockEntity, "getRedstoneStrength", Direction.SOUTH), MetricType.REDSTONE_POWER);
        putSample(metrics, "power_west", "Power West", invokeFloat(blockEntity, "getRedstoneStrength", Direction.WEST), MetricType.REDSTONE_POWER);
        putSample(metrics, "power_east", "Power East", invokeFloat(blockEntity, "getRedstoneStrength", Direction.EAST), MetricType.REDSTONE_POWER);

        return new InstrumentSourceHelper.SourceReadout("Navigation Table", InstrumentSourceHelper.SourceKind.UNKNOWN, metrics);
    }

    /**
     * Reports the typed entry, its length, the pressed-key count and the powered flag. The entry
     * is cleaned of control characters and whitespace runs first, and the label shows at most 20
     * characters. Example: a 25-character entry shows its first 18 characters plus "..", while
     * Typed Length still reports 25.
     */
    private static InstrumentSourceHelper.SourceReadout readLinkedTypewriter(BlockEntity blockEntity) {
        Map<String, InstrumentSourceHelper.MetricSample> metrics = new LinkedHashMap<>();

        String typedEntry = sanitizeLiveText(invoke(blockEntity, "getTypedEntry") instanceof String text ? text : null);
        boolean hasText = !typedEntry.isBlank();
        boolean powered = readBooleanField(blockEntity, "powered");
        int pressedKeys = resolvePressedKeyCount(blockEntity);

        putSample(metrics, "typed_text", "Text: " + (hasText ? truncateLabelText(typedEntry, 20) : "--"), hasText ? 1f : 0f, MetricType.BOOLEAN_FLAG);
        putSample(metrics, "typed_length", "Typed Length", typedEntry.length(), MetricType.GENERIC);
        putSample(metrics, "active_keys", "Active Keys", pressedKeys, MetricType.GENERIC);
        putSample(metrics, "powered", "Powered", powered ? 1f : 0f, MetricType.BOOLEAN_FLAG);

        return new InstrumentSourceHelper.SourceReadout("Linked Typewriter", InstrumentSourceHelper.SourceKind.UNKNOWN, metrics);
    }

    /**
     * Starts from InstrumentSourceHelper's generic readout and layers auger metrics over a copy of
     * its map. An id that already exists is replaced in place and keeps its original position.
     * Items per second is absolute speed divided by 102.4, so 51.2 gives 0.5. The source kind is
     * inherited from the base readout.
     */
    private static InstrumentSourceHelper.SourceReadout readAugerShaft(BlockEntity blockEntity) {
        InstrumentSourceHelper.SourceReadout base = InstrumentSourceHelper.readBaseSource(blockEntity, null, List.of());
        Map<String, InstrumentSourceHelper.MetricSample> metrics = new LinkedHashMap<>(base.metrics());

        float speed = Math.abs(invokeFloat(blockEntity, "getSpeed"));
        float itemsPerSecond = speed / 102.4f;

        putSample(metrics, "generated_speed", "Generated Speed", speed, MetricType.RPM);
        putSample(metrics, "abs_speed", "Speed (abs)", speed, MetricType.RPM);
        putSample(metrics, "item_speed", "Items/sec", itemsPerSecond, MetricType.ITEMS_PER_SEC);
        putSample(metrics, "actor_items", "Actor Items", resolveActorItemCount(blockEntity), MetricType.ITEM_COUNT);
        putSample(metrics, "max_speed", "Max Speed", readBooleanField(blockEntity, "maxSpeed") ? 1f : 0f, MetricType.BOOLEAN_FLAG);
        putSample(metrics, "running", "Running", speed > 0.01f ? 1f : 0f, MetricType.BOOLEAN_FLAG);

        return new InstrumentSourceHelper.SourceReadout("Auger Throughput", base.sourceKind(), metrics);
    }

    private static InstrumentSourceHelper.SourceReadout readHotAirBurner(BlockEntity blockEntity) {
        return readLiftingGasEmitter(blockEntity, "Hot Air Burner");
    }

    private static InstrumentSourceHelper.SourceReadout readSteamVent(BlockEntity blockEntity) {
        return readLiftingGasEmitter(blockEntity, "Steam Vent");
    }

    /**
     * Shared reader for both gas emitters. Output, configured and predicted volumes are set
     * against the emitter's capacity, capped at 100, and read 0 when capacity is zero or missing.
     * Balloon fill and target use the balloon's own capacity. Without a balloon, the reflective
     * calls on null return 0, so every balloon metric reads 0.
     */
    private static InstrumentSourceHelper.SourceReadout readLiftingGasEmitter(BlockEntity blockEntity, String sourceType) {
        Map<String, InstrumentSourceHelper.MetricSample> metrics = new LinkedHashMap<>();

        float signalStrength = invokeFloat(blockEntity, "getSignalStrength");
        float currentOutput = invokeFloat(blockEntity, "getGasOutput");
        float configuredVolume = resolveConfiguredGasVolume(blockEntity);
        float capacity = Math.max(0f, readFloatField(blockEntity, "maxCapacity"));
        // Powered when the field says so or when any signal strength arrives; either alone is
        // enough.
        boolean powered = readBooleanField(blockEntity, "powered") || signalStrength > 0f;
        boolean canOutputGas = invokeBoolean(blockEntity, "canOutputGas");
        float predictedVolume = invokeFloat(blockEntity, "getClientPredictedVolume");
        // Efficiency is stored as a fraction, scaled to percent and clamped to 0–100: 0.85 becomes
        // 85 and 1.3 becomes 100.
        float efficiency = Math.max(0f, Math.min(100f, readFloatField(blockEntity, "efficiency") * 100f));

        Object balloon = invoke(blockEntity, "getBalloon");
        boolean hasBalloon = balloon != null;
        // Example: output 30 with capacity 120 gives 25%; output 200 with the same capacity is
        // capped at 100%.
        float outputPercent = capacity > 0f ? Math.min(100f, (currentOutput * 100f) / capacity) : 0f;
        float configuredPercent = capacity > 0f ? Math.min(100f, (configuredVolume * 100f) / capacity) : 0f;
        float predictedPercent = capacity > 0f ? Math.min(100f, (predictedVolume * 100f) / capacity) : 0f;

        // invokeInt returns null for a missing method, which falls back to capacity 0 and so also
        // zeroes both balloon percentages.
        Integer balloonCapacityValue = invokeInt(balloon, "getCapacity");
        float balloonCapacity = balloonCapacityValue != null ? balloonCapacityValue.floatValue() : 0f;
        float balloonVolume = invokeFloat(balloon, "getTotalFilledVolume");
        float balloonTargetVolume = invokeFloat(balloon, "getTotalTargetVolume");
        float balloonLift = invokeFloat(balloon, "getTotalLift");
        float balloonFillPercent = balloonCapacity > 0f ? Math.min(100f, (balloonVolume * 100f) / balloonCapacity) : 0f;
        float balloonTargetPercent = balloonCapacity > 0f ? Math.min(100f, (balloonTargetVolume * 100f) / balloonCapacity) : 0f;

        Object gas = invoke(blockEntity, "getLiftingGasType");
        String gasName = resolveLiftingGasTypeName(gas);
        // A null gas type gives lift strength 0 and an empty gas name, so the label reads "Gas: "
        // with value 0.
        float gasLiftStrength = invokeFloat(gas, "getLiftStrength");

        putSample(metrics, "signal_strength", "Signal Strength", signalStrength, MetricType.REDSTONE_POWER);
        putSample(metrics, "gas_output", "Gas Output", currentOutput, MetricType.GENERIC);
        putSample(metrics, "gas_target_volume", "Target Volume", configuredVolume, MetricType.GENERIC);
        putSample(metrics, "gas_capacity_volume", "Capacity", capacity, MetricType.GENERIC);
        putSample(metrics, "output_pct", "Output %", outputPercent, MetricType.FILL_LEVEL);
        putSample(metrics, "target_pct", "Target %", configuredPercent, MetricType.FILL_LEVEL);
        putSample(metrics, "powered", "Powered", powered ? 1f : 0f, MetricType.BOOLEAN_FLAG);
        putSample(metrics, "can_output", "Can Output", canOutputGas ? 1f : 0f, MetricType.BOOLEAN_FLAG);
        putSample(metrics, "predicted_volume", "Predicted Volume", predictedVolume, MetricType.GENERIC);
        putSample(metrics, "predicted_pct", "Predicted Fill %", predictedPercent, MetricType.FILL_LEVEL);
        putSample(metrics, "emitter_efficiency", "Emitter Efficiency", efficiency, MetricType.FILL_LEVEL);
        putSample(metrics, "gas_type", "Gas: " + gasName, gas != null ? 1f : 0f, MetricType.BOOLEAN_FLAG);
        putSample(metrics, "gas_lift_strength", "Gas Lift Strength", gasLiftStrength, MetricType.GENERIC);
        putSample(metrics, "balloon_present", "Balloon Attached", hasBalloon ? 1f : 0f, MetricType.BOOLEAN_FLAG);
        putSample(metrics, "balloon_fill_pct", "Balloon Fill %", balloonFillPercent, MetricType.FILL_LEVEL);
        putSample(metrics, "balloon_target_pct", "Balloon Target %", balloonTargetPercent, MetricType.FILL_LEVEL);
        putSample(metrics, "balloon_lift", "Balloon Lift", balloonLift, MetricType.GENERIC);

        return new InstrumentSourceHelper.SourceReadout(sourceType, InstrumentSourceHelper.SourceKind.UNKNOWN, metrics);
    }

    /**
     * Only gimbal sensors feeding a stats panel or a holographic projector get the breakdown.
     * These are the two receiver types that emitExactMetric addresses directly.
     */
    private static boolean shouldEmitContraptionInfo(IAutoDataReceiver target, @Nullable BlockEntity source) {
        if (!matches(source, GIMBAL_SENSOR_BE)) {
            return false;
        }
        return target instanceof StatsDisplayPanelBE || target instanceof HolographicProjectorBE;
    }

    /**
     * Sends a readout either through the receiver's generic auto-data methods or, when exact is
     * set, through the exact-source methods of panels and projectors. A readout with no metrics
     * still registers its source with the receiver. Metrics go out in the readout's insertion
     * order.
     */
    private static void emitReadout(
        IAutoDataReceiver target,
        BlockPos pos,
        InstrumentSourceHelper.SourceReadout readout,
        boolean exact,
        boolean updateDisplaySourceType
    ) {
        // Only the primary readout sets the source type. Setting it for the breakdown would
        // replace the device label with "Contraption Info".
        if (updateDisplaySourceType) {
            target.setSourceType(readout.sourceType());
        }

        if (readout.metrics().isEmpty()) {
            if (exact) {
                registerExactSource(target, pos, readout.sourceType());
            } else {
                target.registerOrUpdateSource(pos, readout.sourceType());
            }
            return;
        }

        for (InstrumentSourceHelper.MetricSample sample : readout.metrics().values()) {
            if (exact) {
                emitExactMetric(target, pos, readout.sourceType(), sample);
            } else {
                target.onAutoData(pos, readout.sourceType(), sample.metricId(), sample.label(), sample.value(), sample.type());
            }
        }
    }

    /**
     * Exact registration for panels and projectors. Any other receiver falls back to generic
     * registration.
     */
    private static void registerExactSource(IAutoDataReceiver target, BlockPos pos, String sourceType) {
        if (target instanceof StatsDisplayPanelBE panel) {
            panel.registerOrUpdateSourceExact(pos, sourceType);
        } else if (target instanceof HolographicProjectorBE projector) {
            projector.registerOrUpdateSourceExact(pos, sourceType);
        } else {
            target.registerOrUpdateSource(pos, sourceType);
        }
    }

    /**
     * Exact metric delivery for panels and projectors, with the same generic fallback as
     * registerExactSource.
     */
    private static void emitExactMetric(
        IAutoDataReceiver target,
        BlockPos pos,
        String sourceType,
        InstrumentSourceHelper.MetricSample sample
    ) {
        if (target instanceof StatsDisplayPanelBE panel) {
            panel.onAutoDataExact(pos, sourceType, sample.metricId(), sample.label(), sample.value(), sample.type());
        } else if (target instanceof HolographicProjectorBE projector) {
            projector.onAutoDataExact(pos, sourceType, sample.metricId(), sample.label(), sample.value(), sample.type());
        } else {
            target.onAutoData(pos, sourceType, sample.metricId(), sample.label(), sample.value(), sample.type());
        }
    }

    /**
     * Fetches the physics library's static HELPER by reflection and asks it for the sub-level
     * containing the target. A missing class or field gives null, and so does a failure inside
     * getContaining, because invoke swallows it. Callers read null as "not inside a sub-level".
     */
    @Nullable
    private static Object resolveContainingSubLevel(Object target) {
        try {
            Class<?> sableClass = Class.forName("dev.ryanhcode.sable.Sable");
            Object helper = sableClass.getField("HELPER").get(null);
            return invoke(helper, "getContaining", target);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /**
     * Mass comes from the sub-level's mass tracker. If either reflective step fails, the result is
     * 0.
     */
    private static float resolveContraptionMass(Object subLevel) {
        Object massTracker = invoke(subLevel, "getMassTracker");
        return invokeFloat(massTracker, "getMass");
    }

    /**
     * Readout paired with the game tick it was built in. getCachedReadout requires the tick to be
     * equal.
     */
    private static final class CachedReadout {
        private final long tick;
        private final InstrumentSourceHelper.SourceReadout readout;

        private CachedReadout(long tick, InstrumentSourceHelper.SourceReadout readout) {
            this.tick = tick;
            this.readout = readout;
        }
    }

    private static ContraptionForceSnapshot resolveContraptionForceSnapshot(BlockEntity gimbal, Object subLevel,
        float totalMass) {
        return resolveContraptionForceSnapshot(gimbal, subLevel, totalMass, null);
    }

    /**
     * Groups the sub-level's queued forces into named families and splits each family's summed
     * world vector along the up, forward and right axes. Gravity groups are skipped and replaced
     * by mass times gravity length, and unclassified groups go to other_force. Each group
     * contributes its recorded point forces, or its last local force total when there are none,
     * with every vector divided by the physics step duration.
     */
    private static ContraptionForceSnapshot resolveContraptionForceSnapshot(BlockEntity gimbal, Object subLevel,
        float totalMass, @Nullable StatsDisplaySettings settings) {
        Map<String, ForceFamilyAccumulator> families = new LinkedHashMap<>();
        // The step is floored at 1e-4 so the division stays bounded. Example: 0.05 with 4 substeps
        // gives 0.0125, so a recorded vector of length 1 becomes 80.
        float dt = Math.max(1.0e-4f, resolvePhysicsStepDuration(subLevel));
        float totalMagnitude = 0.0f;
        float classifiedMagnitude = 0.0f;
        float directionalMagnitude = 0.0f;
        Object referencePose = invoke(subLevel, "logicalPose");
        // World position of the sub-level's local origin. transformPoseVector subtracts it from
        // transformed points to get world directions.
        Vector3d origin = transformPosePosition(referencePose, new Vector3d());

        Object groups = invoke(subLevel, "getQueuedForceGroups");
        if (groups instanceof Map<?, ?> queuedForceGroups) {
            for (Map.Entry<?, ?> entry : queuedForceGroups.entrySet()) {
                String key = normalizeContraptionForceKey(entry.getKey());
                // Gravity is left out of the families because weight is added separately from mass
                // and later subtracted from the net vertical force; keeping it here would count it
                // twice.
                if ("gravity".equals(key)) {
                    continue;
                }
                if (key.isEmpty()) {
                    key = "other_force";
                }
                ForceFamilyAccumulator accumulator = families.computeIfAbsent(key, ignored -> new ForceFamilyAccumulator());
                Object forceGroup = entry.getValue();
                Object recordedPoints = invoke(forceGroup, "getRecordedPointForces");
                // Recorded point forces take precedence. The group total is used only when that
                // collection is missing or empty, so a group is never counted twice.
                if (recordedPoints instanceof Collection<?> recorded && !recorded.isEmpty()) {
                    for (Object force : recorded) {
                        ForceContribution contribution = resolveContraptionForceContribution(
                            invoke(force, "force"),
                            dt,
                            true,
                            referencePose,
                            origin
                        );
                        // Every contribution adds to the total. Those with a known direction also
                        // feed the directional share, and those outside other_force feed the
                        // classified share.
                        accumulator.add(contribution);
                        totalMagnitude += contribution.magnitude();
                        if (contribution.directionKnown()) {
                            directionalMagnitude += contribution.magnitude();
                        }
                        if (!"other_force".equals(key)) {
                            classifiedMagnitude += contribution.magnitude();
                        }
                    }
                    continue;
                }

                Object forceTotal = invoke(forceGroup, "getForceTotal");
                // lastLocalForce is tried first as a method, then as a field, so either shape of
                // the reflected type works.
                Object localForce = invoke(forceTotal, "lastLocalForce");
                if (localForce == null) {
                    localForce = readField(forceTotal, "lastLocalForce");
                }
                ForceContribution contribution = resolveContraptionForceContribution(localForce, dt, true, referencePose, origin);
                accumulator.add(contribution);
                totalMagnitude += contribution.magnitude();
                if (contribution.directionKnown()) {
                    directionalMagnitude += contribution.magnitude();
                }
                if (!"other_force".equals(key)) {
                    classifiedMagnitude += contribution.magnitude();
                }
            }
        }

        // A family's magnitude is its resolved vector length plus any magnitude of unknown
        // direction. Opposing directed forces within a family cancel, while undirected ones only
        // add.
        Map<String, Float> magnitudes = new LinkedHashMap<>();
        for (Map.Entry<String, ForceFamilyAccumulator> entry : families.entrySet()) {
            magnitudes.put(entry.getKey(), entry.getValue().magnitude());
        }
        float gravity = resolveGravityForce(subLevel, totalMass);
        // Axes come from gravity and the vehicle heading. Forward and right are null when no
        // heading resolves.
        ForceAxes axes = resolveForceAxes(gimbal, subLevel, referencePose, resolveGravityVector(subLevel), settings);
        Vector3d up = axes.up();
        Vector3d forward = axes.forward();
        Vector3d right = axes.right();
        float support = 0.0f;
        float thrust = 0.0f;
        float netVertical = 0.0f;
        float netForward = 0.0f;
        float reverseForce = 0.0f;
        float downforce = 0.0f;
        float lateralForce = 0.0f;
        Map<String, Float> supportShares = new LinkedHashMap<>();
        for (Map.Entry<String, ForceFamilyAccumulator> entry : families.entrySet()) {
            Vector3d vector = entry.getValue().resolvedVector();
            String key = entry.getKey();
            // Positive vertical parts add to support and record a per-family share; negative parts
            // add to downforce. The signed sum forms the net vertical force.
            float verticalComponent = (float) vector.dot(up);
            netVertical += verticalComponent;
            if (verticalComponent > 0.0f) {
                support += verticalComponent;
                supportShares.put(key, verticalComponent);
            }
            if (verticalComponent < 0.0f) {
                downforce += -verticalComponent;
            }

            // Forward and lateral figures are gathered only when a forward axis exists. Lateral
            // force sums absolute right components, so right components of +3 and -2 give 5, not
            // 1.
            if (forward != null) {
                float forwardComponent = (float) vector.dot(forward);
                netForward += forwardComponent;
                if (forwardComponent > 0.0f) {
                    thrust += forwardComponent;
                } else if (forwardComponent < 0.0f) {
                    reverseForce += -forwardComponent;
                }

                if (right != null) {
                    float lateralComponent = (float) vector.dot(right);
                    lateralForce += Math.abs(lateralComponent);
                }
            }
        }

        // Coverage is 100% when the total is at most 0.01, so an idle contraption does not show
        // 0%. Example: total 50 with 40 classified gives 80%.
        float classificationCoverage = totalMagnitude > 0.01f ? Math.min(100f, (classifiedMagnitude * 100f) / totalMagnitude) : 100f;
        float directionalCoverage = totalMagnitude > 0.01f ? Math.min(100f, (directionalMagnitude * 100f) / totalMagnitude) : 100f;
        // Vertical margin is net vertical minus weight; for example, 120 support, 10 downforce and
        // 100 weight give 10. Forward margin and lateral force are 0 without a forward axis.
        return new ContraptionForceSnapshot(
            magnitudes,
            supportShares,
            gravity,
            support,
            thrust,
            netVertical - gravity,
            forward != null ? netForward : 0.0f,
            reverseForce,
            downforce,
            forward != null ? lateralForce : 0.0f,
            axes.mode(),
            axes.confidence(),
            axes.headingSource(),
            classificationCoverage,
            directionalCoverage
        );
    }

    /**
     * Turns a reflected force into a contribution. The vector is divided by dt, and a length of at
     * most 1e-6 counts as zero with a known direction. Local forces are moved into world space
     * through the pose. When that transform fails, the magnitude is kept but the direction is
     * marked unknown, so the force counts in totals but not in axis components.
     */
    private static ForceContribution resolveContraptionForceContribution(
        @Nullable Object directionalForce, float dt, boolean localForce, @Nullable Object pose, @Nullable Vector3d origin) {
        Vector3d vector = readVector(directionalForce, dt);
        float magnitude = (float) vector.length();
        if (magnitude <= 1.0e-6f) {
            return new ForceContribution(null, 0.0f, true);
        }

        if (!localForce) {
            return new ForceContribution(vector, magnitude, true);
        }

        Vector3d world = transformPoseVector(pose, vector, origin);
        return new ForceContribution(world, magnitude, world != null);
    }

    /**
     * Weight is gravity length times mass. Non-positive mass or zero gravity gives 0; gravity (0,
     * -9.81, 0) with mass 100 gives 981.
     */
    private static float resolveGravityForce(Object subLevel, float totalMass) {
        if (totalMass <= 0.0f) {
            return 0.0f;
        }

        Vector3d gravity = resolveGravityVector(subLevel);
        return gravity.lengthSquared() > 0.0D ? (float) gravity.length() * totalMass : 0.0f;
    }

    /**
     * Duration of one physics substep: 0.05 divided by the configured substeps, with at least one
     * substep. A missing level or any reflective failure gives the full 0.05.
     */
    private static float resolvePhysicsStepDuration(Object subLevel) {
        Object levelValue = invoke(subLevel, "getLevel");
        if (!(levelValue instanceof Level level)) {
            return 0.05f;
        }

        try {
            Class<?> physicsSystemClass = Class.forName("dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem");
            Object physicsSystem = physicsSystemClass.getMethod("get", Level.class).invoke(null, level);
            Object config = invoke(physicsSystem, "getConfig");
            Object substepsValue = readField(config, "substepsPerTick");
            float substeps = substepsValue instanceof Number value ? Math.max(1f, value.floatValue()) : 1f;
            return 0.05f / substeps;
        } catch (ReflectiveOperationException ignored) {
            return 0.05f;
        }
    }

    /**
     * Builds the axes for the force snapshot. Up is negated gravity passed through normalizeUp, or
     * +Y when gravity is zero. The pose's local +Z at the gimbal centre is offered as the primary
     * forward candidate, together with horizontal motion, and right is up cross forward when that
     * is non-degenerate.
     */
    private static ForceAxes resolveForceAxes(BlockEntity gimbal, Object subLevel, @Nullable Object pose, Vector3d gravityVector,
            @Nullable StatsDisplaySettings settings) {
        Vector3d up = VehicleForwardAuthority.normalizeUp(
            gravityVector.lengthSquared() > 1.0e-8D ? new Vector3d(gravityVector).negate() : new Vector3d(0.0D, 1.0D, 0.0D)
        );
        Vector3d localOrigin = new Vector3d(gimbal.getBlockPos().getX() + 0.5D, gimbal.getBlockPos().getY() + 0.5D,
            gimbal.getBlockPos().getZ() + 0.5D);
        Vector3d tentativePoseForward = transformBasis(pose, localOrigin, 0.0D, 0.0D, 1.0D,
            transformPosePosition(pose, localOrigin));
        Vector3d motion = resolveMotionVector(gimbal, subLevel, up);
        VehicleForwardAuthority.Resolution heading = resolveVehicleHeading(
            gimbal,
            settings,
            tentativePoseForward,
            null,
            motion
        );

        Vector3d forward = heading.hasForward() ? new Vector3d(heading.forward()) : null;
        Vector3d right = null;
        if (forward != null) {
            // Right stays null when forward is parallel to up, because the cross product then
            // vanishes.
            Vector3d rightCandidate = new Vector3d(up).cross(forward);
            if (rightCandidate.lengthSquared() > 1.0e-8D) {
                right = rightCandidate.normalize();
            }
        }
        return new ForceAxes(up, forward, right, heading.sourceTag(), heading.confidence(), heading.sourceLabel());
    }

    /**
     * Horizontal displacement of the sensor block's centre between the sub-level's last and
     * current poses, multiplied by 20. Moving 0.3 on X and 0.4 on Z gives 0.5 × 20 = 10. Outside a
     * sub-level, or when a pose cannot transform, it reads 0.
     */
    private static float resolveHorizontalVelocity(BlockEntity gimbal) {
        Object subLevel = resolveContainingSubLevel(gimbal);
        if (subLevel == null) {
            return 0.0f;
        }

        Vector3d localPos = new Vector3d(gimbal.getBlockPos().getX() + 0.5D, gimbal.getBlockPos().getY() + 0.5D, gimbal.getBlockPos().getZ() + 0.5D);
        Object pose = invoke(subLevel, "logicalPose");
        Object lastPose = invoke(subLevel, "lastPose");
        Object worldPos = invoke(pose, "transformPosition", localPos, new Vector3d());
        Object lastWorldPos = invoke(lastPose, "transformPosition", localPos, new Vector3d());
        if (worldPos == null || lastWorldPos == null) {
            return 0.0f;
        }

        double dx = readCoordinate(worldPos, "x") - readCoordinate(lastWorldPos, "x");
        double dz = readCoordinate(worldPos, "z") - readCoordinate(lastWorldPos, "z");
        return (float) (Math.sqrt(dx * dx + dz * dz) * 20.0D);
    }

    /**
     * Gathers heading candidates from the current sub-level and delegates to the five-argument
     * overload. Without a sub-level, the authority is called directly with +Y up, no candidates
     * and the axis cached under "no_sublevel". This path never writes the cache.
     */
    private static VehicleForwardAuthority.Resolution resolveVehicleHeading(BlockEntity gimbal,
            @Nullable StatsDisplaySettings settings, boolean hasPoseBasis, boolean includeSecondaryPoseBasis) {
        Object subLevel = resolveContainingSubLevel(gimbal);
        if (subLevel == null) {
            return VehicleForwardAuthority.resolve(
                new Vector3d(0.0D, 1.0D, 0.0D),
                null,
                null,
                null,
                resolveCachedForward(gimbal, "no_sublevel"),
                resolveNoseSetting(settings)
            );
        }

        Vector3d gravityVector = resolveGravityVector(subLevel);
        Vector3d up = VehicleForwardAuthority.normalizeUp(
            gravityVector.lengthSquared() > 1.0e-8D ? new Vector3d(gravityVector).negate() : new Vector3d(0.0D, 1.0D, 0.0D)
        );
        // The same pose basis is computed for either slot. The flags only decide which candidate
        // slot it fills.
        Vector3d poseForward = hasPoseBasis ? resolvePoseForwardBasis(gimbal, subLevel) : null;
        Vector3d secondaryPoseForward = includeSecondaryPoseBasis ? resolvePoseForwardBasis(gimbal, subLevel) : null;
        Vector3d motion = resolveMotionVector(gimbal, subLevel, up);
        return resolveVehicleHeading(gimbal, settings, poseForward, secondaryPoseForward, motion);
    }

    /**
     * Resolves the heading through VehicleForwardAuthority from up, the given candidates, the
     * previously cached axis and the panel's nose setting. Any resolved forward is then stored
     * under a signature describing this call. Up is recomputed from gravity here rather than taken
     * from the caller.
     */
    private static VehicleForwardAuthority.Resolution resolveVehicleHeading(BlockEntity gimbal,
            @Nullable StatsDisplaySettings settings, @Nullable Vector3d poseForward,
            @Nullable Vector3d secondaryPoseForward, @Nullable Vector3d motionForward) {
        Object subLevel = resolveContainingSubLevel(gimbal);
        Vector3d gravityVector = subLevel != null ? resolveGravityVector(subLevel) : new Vector3d();
        Vector3d up = VehicleForwardAuthority.normalizeUp(
            gravityVector.lengthSquared() > 1.0e-8D ? new Vector3d(gravityVector).negate() : new Vector3d(0.0D, 1.0D, 0.0D)
        );
        // A cached axis is reused only when nose setting, filled candidate slots, block position
        // and sub-level identity hash all match. Any change discards the stored axis.
        String cacheSignature = buildForwardCacheSignature(gimbal, settings, poseForward != null, secondaryPoseForward != null, subLevel);
        VehicleForwardAuthority.Resolution resolution = VehicleForwardAuthority.resolve(
            up,
            poseForward,
            secondaryPoseForward,
            motionForward,
            resolveCachedForward(gimbal, cacheSignature),
            resolveNoseSetting(settings)
        );
        if (resolution.hasForward()) {
            // A copy is stored, so later changes to the resolution's vector do not alter the
            // cache.
            FORWARD_AXIS_CACHE.put(gimbal, new CachedForwardAxis(new Vector3d(resolution.forward()), cacheSignature));
        }
        return resolution;
    }

    /**
     * World direction of the block's local +Z axis, measured at the block centre. Null if the pose
     * cannot transform or the axis degenerates.
     */
    @Nullable
    private static Vector3d resolvePoseForwardBasis(BlockEntity gimbal, Object subLevel) {
        Vector3d localOrigin = new Vector3d(gimbal.getBlockPos().getX() + 0.5D, gimbal.getBlockPos().getY() + 0.5D, gimbal.getBlockPos().getZ() + 0.5D);
        Object pose = invoke(subLevel, "logicalPose");
        return transformBasis(pose, localOrigin, 0.0D, 0.0D, 1.0D, transformPosePosition(pose, localOrigin));
    }

    /**
     * Displacement of the block centre between the last and current poses, with its component
     * along up removed. Returns null when either pose is missing or the remaining horizontal
     * motion has squared length at most 1e-8, as in a purely vertical climb.
     */
    @Nullable
    private static Vector3d resolveMotionVector(BlockEntity gimbal, Object subLevel, Vector3d up) {
        Vector3d localOrigin = new Vector3d(gimbal.getBlockPos().getX() + 0.5D, gimbal.getBlockPos().getY() + 0.5D,
            gimbal.getBlockPos().getZ() + 0.5D);
        Object pose = invoke(subLevel, "logicalPose");
        Object lastPose = invoke(subLevel, "lastPose");
        if (pose == null || lastPose == null) {
            return null;
        }

        Vector3d currentWorld = transformPosePosition(pose, localOrigin);
        Vector3d previousWorld = transformPosePosition(lastPose, localOrigin);
        if (currentWorld == null || previousWorld == null) {
            return null;
        }
        Vector3d delta = currentWorld.sub(previousWorld, new Vector3d());
        return projectOntoPlane(delta, up);
    }

    /**
     * Returns the stored axis only for an identical signature. A mismatch evicts the entry, so the
     * next resolution starts without a previous axis.
     */
    @Nullable
    private static Vector3d resolveCachedForward(BlockEntity gimbal, String signature) {
        CachedForwardAxis cached = FORWARD_AXIS_CACHE.get(gimbal);
        if (cached == null) {
            return null;
        }
        if (!cached.signature.equals(signature)) {
            FORWARD_AXIS_CACHE.remove(gimbal);
            return null;
        }
        return cached.axis;
    }

    /**
     * Joins, with '|', the nose setting name, the two slot flags, the packed block position and
     * the sub-level identity hash, or 0 when there is no sub-level.
     */
    private static String buildForwardCacheSignature(BlockEntity gimbal, @Nullable StatsDisplaySettings settings,
            boolean poseBasis, boolean secondaryPoseBasis, @Nullable Object subLevel) {
        return resolveNoseSetting(settings).name()
            + "|" + poseBasis
            + "|" + secondaryPoseBasis
            + "|" + gimbal.getBlockPos().asLong()
            + "|" + (subLevel != null ? System.identityHashCode(subLevel) : 0);
    }

    /**
     * Without settings, the nose setting is UNSET.
     */
    private static StatsDisplaySettings.NoseSetting resolveNoseSetting(@Nullable StatsDisplaySettings settings) {
        return settings != null ? settings.getNoseSetting() : StatsDisplaySettings.NoseSetting.UNSET;
    }

    @Nullable
    private static AttitudeSample resolvePoseAttitude(BlockEntity gimbal, float previousPitch, float previousBank) {
        return resolvePoseAttitude(gimbal, previousPitch, previousBank, null);
    }

    /**
     * Computes gimbal pitch, bank and yaw from the sub-level pose. The block's local X, Y and Z
     * unit axes are transformed into world directions, the nose setting reorients forward and
     * right, and normalised gravity is projected onto right, up and forward. A missing pose, zero
     * gravity or a degenerate axis yields null.
     */
    @Nullable
    private static AttitudeSample resolvePoseAttitude(BlockEntity gimbal, float previousPitch, float previousBank,
            @Nullable StatsDisplaySettings settings) {
        Object subLevel = resolveContainingSubLevel(gimbal);
        if (subLevel == null) {
            return null;
        }

        Object pose = invoke(subLevel, "logicalPose");
        if (pose == null) {
            return null;
        }

        Vector3d gravityVector = resolveGravityVector(subLevel);
        if (gravityVector.lengthSquared() < 1.0e-8D) {
            return null;
        }

        Vector3d localOrigin = new Vector3d(gimbal.getBlockPos().getX() + 0.5D, gimbal.getBlockPos().getY() + 0.5D,
            gimbal.getBlockPos().getZ() + 0.5D);
        Vector3d worldOrigin = transformPosePosition(pose, localOrigin);
        Vector3d worldXAxis = transformBasis(pose, localOrigin, 1.0D, 0.0D, 0.0D, worldOrigin);
        Vector3d worldYAxis = transformBasis(pose, localOrigin, 0.0D, 1.0D, 0.0D, worldOrigin);
        Vector3d worldZAxis = transformBasis(pose, localOrigin, 0.0D, 0.0D, 1.0D, worldOrigin);
        if (worldOrigin == null || worldXAxis == null || worldYAxis == null || worldZAxis == null) {
            return null;
        }

        VehicleForwardAuthority.PoseAxes orientedAxes = VehicleForwardAuthority.applyNoseToPoseAxes(
            worldZAxis,
            worldXAxis,
            resolveNoseSetting(settings)
        );
        Vector3d forwardAxis = orientedAxes.forward();
        Vector3d rightAxis = orientedAxes.right();

        // Normalising in place is harmless because resolveGravityVector returns a fresh vector on
        // every call.
        gravityVector.normalize();
        double worldX = gravityVector.dot(rightAxis);
        double worldY = gravityVector.dot(worldYAxis);
        double worldZ = gravityVector.dot(forwardAxis);

        // With gravity straight down along local Y the forward and right parts are 0, so pitch and
        // bank are atan2(0, 1) = 0. A forward part of 0.5 with Y at -0.866 gives a pitch of 30
        // degrees.
        float pitch = (float) Math.toDegrees(Math.atan2(worldZ, -worldY));
        float bank = (float) Math.toDegrees(Math.atan2(worldX, -worldY));
        // Yaw comes from the forward axis' world X and Z: forward (0, 0, 1) gives atan2(1, 0) = 90
        // degrees.
        float yaw = normalizeAngle((float) Math.toDegrees(Math.atan2(forwardAxis.z, forwardAxis.x)));

        // Forward X and Z give the horizontal forward direction at unit length. A forward pointing
        // straight up or down reports 0, 0.
        double horizontalLength = Math.sqrt(forwardAxis.x * forwardAxis.x + forwardAxis.z * forwardAxis.z);
        float forwardX = horizontalLength > 1.0e-6D ? (float) (forwardAxis.x / horizontalLength) : 0.0f;
        float forwardZ = horizontalLength > 1.0e-6D ? (float) (forwardAxis.z / horizontalLength) : 0.0f;

        // Signs follow the reflected gimbal angles. A value is flipped when it and its hint both
        // exceed 1 degree in magnitude but disagree in sign.
        pitch = alignAttitudeSign(pitch, previousPitch);
        bank = alignAttitudeSign(bank, previousBank);

        return new AttitudeSample(normalizeAngle(pitch), normalizeAngle(bank), yaw, forwardX, forwardZ);
    }

    /**
     * Calls the pose's transformPosition(local, destination) by reflection and copies the
     * coordinates into a new vector. A null pose or failed call gives null.
     */
    @Nullable
    private static Vector3d transformPosePosition(@Nullable Object pose, Vector3d local) {
        Object transformed = invoke(pose, "transformPosition", local, new Vector3d());
        if (transformed == null) {
            return null;
        }
        return new Vector3d(readCoordinate(transformed, "x"), readCoordinate(transformed, "y"), readCoordinate(transformed, "z"));
    }

    /**
     * Treats the local vector as a point and subtracts the transformed local origin, which removes
     * the translation and leaves the world direction. A null origin gives null.
     */
    @Nullable
    private static Vector3d transformPoseVector(@Nullable Object pose, Vector3d localVector, @Nullable Vector3d origin) {
        if (origin == null) {
            return null;
        }
        Vector3d transformedPoint = transformPosePosition(pose, localVector);
        return transformedPoint != null ? transformedPoint.sub(origin, new Vector3d()) : null;
    }

    /**
     * Unit world direction of a local offset: transforms the point plus (dx, dy, dz), subtracts
     * the world origin and normalises. Null when the origin or the transform is missing, or when
     * the difference has squared length at most 1e-8.
     */
    @Nullable
    private static Vector3d transformBasis(@Nullable Object pose, Vector3d localOrigin, double dx, double dy, double dz,
        @Nullable Vector3d worldOrigin) {
        if (worldOrigin == null) {
            return null;
        }
        Vector3d localPoint = new Vector3d(localOrigin).add(dx, dy, dz);
        Vector3d worldPoint = transformPosePosition(pose, localPoint);
        if (worldPoint == null) {
            return null;
        }

        Vector3d axis = worldPoint.sub(worldOrigin, new Vector3d());
        return axis.lengthSquared() > 1.0e-8D ? axis.normalize() : null;
    }

    /**
     * Example: previous 10 with value -12 returns 12. A previous value within 1 degree of zero is
     * not used as a hint, so the value is left unchanged.
     */
    private static float alignAttitudeSign(float value, float previous) {
        if (Math.abs(previous) > 1.0f && Math.abs(value) > 1.0f && Math.signum(previous) != Math.signum(value)) {
            return -value;
        }
        return value;
    }

    /**
     * Wraps into (-180, 180]: 190 becomes -170 and -180 becomes 180.
     */
    private static float normalizeAngle(float angle) {
        while (angle <= -180.0f) {
            angle += 360.0f;
        }
        while (angle > 180.0f) {
            angle -= 360.0f;
        }
        return angle;
    }

    /**
     * Gravity for the sub-level's level, taken from the physics library's DimensionPhysicsData. A
     * missing level, class or method gives a zero vector, which callers treat as "no gravity
     * known". Every call returns a new vector.
     */
    private static Vector3d resolveGravityVector(Object subLevel) {
        try {
            Object levelValue = invoke(subLevel, "getLevel");
            if (!(levelValue instanceof Level level)) {
                return new Vector3d();
            }

            Class<?> dimensionPhysicsClass = Class.forName("dev.ryanhcode.sable.physics.config.dimension_physics.DimensionPhysicsData");
            Method getGravity = dimensionPhysicsClass.getMethod("getGravity", Level.class);
            Object gravity = getGravity.invoke(null, level);
            return new Vector3d(readCoordinate(gravity, "x"), readCoordinate(gravity, "y"), readCoordinate(gravity, "z"));
        } catch (ReflectiveOperationException ignored) {
            return new Vector3d();
        }
    }

    /**
     * Public entry to the family classification used by the force snapshot, so other code can
     * label force groups the same way.
     */
    public static String forceGroupKey(@Nullable Object forceGroup) {
        return normalizeContraptionForceKey(forceGroup);
    }

    /**
     * Classifies a force group by keywords found in its registry key joined with its display name,
     * lower-cased. Order matters: "thrust" wins over "lift", and "balloon" with "lift" is checked
     * before plain "lift", so "balloon lift" becomes balloon_lift and "aero lift" becomes lift. No
     * keyword gives an empty string.
     */
    private static String normalizeContraptionForceKey(@Nullable Object forceGroup) {
        String registryKey = resolveForceGroupRegistryKey(forceGroup);
        String normalized = (registryKey + " " + resolveForceGroupName(forceGroup)).toLowerCase();
        if (normalized.contains("propulsion") || normalized.contains("thrust")) {
            return "propulsion";
        }
        if (normalized.contains("gravity")) {
            return "gravity";
        }
        if (normalized.contains("drag")) {
            return "drag";
        }
        if (normalized.contains("levitation")) {
            return "levitation";
        }
        if (normalized.contains("balloon") && normalized.contains("lift")) {
            return "balloon_lift";
        }
        if (normalized.contains("magnetic")) {
            return "magnetic_force";
        }
        if (normalized.contains("lift")) {
            return "lift";
        }
        return "";
    }

    /**
     * Removes the component along normal, which callers pass as a unit vector: (3, 2, 4) with
     * normal (0, 1, 0) gives (3, 0, 4). A zero normal, or a result with squared length at most
     * 1e-8, yields null.
     */
    @Nullable
    private static Vector3d projectOntoPlane(@Nullable Vector3d vector, Vector3d normal) {
        if (vector == null) {
            return null;
        }
        if (normal.lengthSquared() < 1.0e-8D) {
            return null;
        }

        double dot = vector.dot(normal);
        Vector3d projected = new Vector3d(vector).sub(new Vector3d(normal).mul(dot));
        return projected.lengthSquared() > 1.0e-8D ? projected : null;
    }

    /**
     * Looks up the group's key in the physics library's ForceGroups registry. Any failure gives an
     * empty key, so classification then relies on the name alone.
     */
    private static String resolveForceGroupRegistryKey(@Nullable Object forceGroup) {
        if (forceGroup == null) {
            return "";
        }
        try {
            Class<?> forceGroupsClass = Class.forName("dev.ryanhcode.sable.api.physics.force.ForceGroups");
            Object registry = forceGroupsClass.getField("REGISTRY").get(null);
            Object key = invoke(registry, "getKey", forceGroup);
            return key != null ? key.toString() : "";
        } catch (ReflectiveOperationException ignored) {
            return "";
        }
    }

    /**
     * Uses the text from name().getString() when available, otherwise String.valueOf of the name,
     * which is "null" when the name is missing.
     */
    private static String resolveForceGroupName(@Nullable Object forceGroup) {
        Object nameValue = invoke(forceGroup, "name");
        Object asString = invoke(nameValue, "getString");
        return asString instanceof String text ? text : String.valueOf(nameValue);
    }

    /**
     * Prefers the hot-air amount behaviour, then the steam one. It reads getValue first, then a
     * value field; with no behaviour the result is 0.
     */
    private static float resolveConfiguredGasVolume(Object blockEntity) {
        Object hotAir = readField(blockEntity, "hotAirAmountBehaviour");
        Object steam = readField(blockEntity, "steamAmountBehaviour");
        Object behaviour = hotAir != null ? hotAir : steam;
        if (behaviour == null) {
            return 0.0f;
        }

        Integer boxed = invokeInt(behaviour, "getValue");
        if (boxed != null) {
            return boxed.floatValue();
        }

        return readFloatField(behaviour, "value");
    }

    /**
     * Uses the gas's name text when non-blank, otherwise a title-cased enum-style label.
     */
    private static String resolveLiftingGasTypeName(@Nullable Object gas) {
        Object name = invoke(invoke(gas, "getName"), "getString");
        if (name instanceof String text && !text.isBlank()) {
            return text;
        }
        return formatEnumLabel(gas);
    }

    /**
     * Title-cases an enum constant name, splitting on runs of underscores and hyphens and dropping
     * empty pieces: "HOT__AIR-GAS" becomes "Hot Air Gas". Non-enums fall back to toString. Null or
     * blank gives an empty string.
     */
    private static String formatEnumLabel(@Nullable Object enumValue) {
        if (enumValue == null) {
            return "";
        }
        Object nameValue = invoke(enumValue, "name");
        String raw = nameValue instanceof String valueName && !valueName.isBlank() ? valueName : enumValue.toString();
        if (raw == null || raw.isBlank()) {
            return "";
        }

        String[] segments = raw.replace('-', '_').split("_+");
        StringBuilder builder = new StringBuilder();
        for (String segment : segments) {
            if (segment == null || segment.isBlank()) {
                continue;
            }
            if (!builder.isEmpty()) {
                builder.append(' ');
            }
            String lower = segment.toLowerCase();
            builder.append(Character.toUpperCase(lower.charAt(0)));
            if (lower.length() > 1) {
                builder.append(lower.substring(1));
            }
        }
        return builder.toString();
    }

    private static float vectorMagnitude(@Nullable Object vector) {
        if (vector == null) {
            return 0.0f;
        }

        Vector3d direction = readVector(vector, 1.0f);
        return (float) Math.sqrt(direction.x * direction.x + direction.y * direction.y + direction.z * direction.z);
    }

    /**
     * Reads x, y and z by reflection and divides them by scale; a scale at or below 1e-8 leaves
     * the vector unscaled. Example: (0.5, 0, 0) with scale 0.0125 gives (40, 0, 0).
     */
    private static Vector3d readVector(@Nullable Object vector, float scale) {
        if (vector == null) {
            return new Vector3d();
        }

        double multiplier = scale <= 1.0e-8f ? 1.0D : 1.0D / scale;
        return new Vector3d(
            readCoordinate(vector, "x") * multiplier,
            readCoordinate(vector, "y") * multiplier,
            readCoordinate(vector, "z") * multiplier
        );
    }

    /**
     * Tries an accessor method named after the axis first, then a field of that name, and defaults
     * to 0.
     */
    private static double readCoordinate(Object vector, String axis) {
        Object value = invoke(vector, axis);
        if (value instanceof Number number) {
            return number.doubleValue();
        }

        value = readField(vector, axis);
        return value instanceof Number number ? number.doubleValue() : 0.0d;
    }

    /**
     * Stores the sample under metricId. Reusing an id replaces the earlier sample, which keeps its
     * original position in a LinkedHashMap.
     */
    private static void putSample(
        Map<String, InstrumentSourceHelper.MetricSample> metrics,
        String metricId,
        String label,
        float value,
        MetricType type
    ) {
        metrics.put(metricId, new InstrumentSourceHelper.MetricSample(metricId, label, value, type));
    }

    /**
     * Angles in degrees. forwardX and forwardZ form the unit horizontal forward direction.
     */
    private record AttitudeSample(float pitch, float bank, float yaw, float forwardX, float forwardZ) {
    }

    /**
     * Axis set for one snapshot. Forward and right are null when no heading resolves, and mode
     * holds the authority's source tag.
     */
    private record ForceAxes(Vector3d up, @Nullable Vector3d forward, @Nullable Vector3d right, String mode,
        float confidence, String headingSource) {
        @Nullable
        public Vector3d forward() {
            return forward;
        }

        @Nullable
        public Vector3d right() {
            return right;
        }
    }

    /**
     * Result of one force aggregation. Margins and lateral force are 0 without a forward axis, and
     * the two coverage percentages lie between 0 and 100.
     */
    private record ContraptionForceSnapshot(Map<String, Float> magnitudes, Map<String, Float> supportShares,
            float gravityMagnitude,
        float support, float thrust, float verticalMargin, float forwardMargin,
        float reverseForce, float downforce, float lateralForce,
        String axisMode, float axisConfidence, String headingSource,
        float classifiedPercent, float directionalPercent) {
    }

    /**
     * A null worldVector with directionKnown true means a zero force. A null vector with
     * directionKnown false means the transform failed and only the magnitude is known.
     */
    private record ForceContribution(@Nullable Vector3d worldVector, float magnitude, boolean directionKnown) {
        @Nullable
        public Vector3d worldVector() {
            return worldVector;
        }
    }

    /**
     * Forward axis together with the signature it was resolved under.
     */
    private static final class CachedForwardAxis {
        private final Vector3d axis;
        private final String signature;

        private CachedForwardAxis(Vector3d axis, String signature) {
            this.axis = axis;
            this.signature = signature;
        }
    }

    /**
     * Sums directed contributions as a vector and undirected ones as a scalar. magnitude adds the
     * vector length to the scalar.
     */
    private static final class ForceFamilyAccumulator {
        private final Vector3d resolvedVector = new Vector3d();
        private float unresolvedMagnitude;

        private void add(ForceContribution contribution) {
            if (contribution.worldVector() != null) {
                resolvedVector.add(contribution.worldVector());
            } else {
                unresolvedMagnitude += contribution.magnitude();
            }
        }

        private Vector3d resolvedVector() {
            return resolvedVector;
        }

        private float magnitude() {
            return (float) resolvedVector.length() + unresolvedMagnitude;
        }

        private float unresolvedMagnitude() {
            return unresolvedMagnitude;
        }
    }

    // ── Reflection helpers ─────────────────────────────────────────────────

    private static float invokeFloat(Object target, String methodName, Object... args) {
        // Any non-Number result, including null from a failed lookup, becomes 0, so a missing
        // method looks the same as a real zero reading.
        Object value = invoke(target, methodName, args);
        return value instanceof Number number ? number.floatValue() : 0.0f;
    }

    private static double invokeDouble(Object target, String methodName, Object... args) {
        Object value = invoke(target, methodName, args);
        return value instanceof Number number ? number.doubleValue() : 0.0D;
    }

    /**
     * Only a Boolean true counts. Null or any other type is false.
     */
    private static boolean invokeBoolean(Object target, String methodName, Object... args) {
        Object value = invoke(target, methodName, args);
        return value instanceof Boolean flag && flag;
    }

    /**
     * Same default rule for fields: a missing field or a non-Number value reads 0.
     */
    private static double readDoubleField(Object target, String fieldName) {
        Object value = readField(target, fieldName);
        return value instanceof Number number ? number.doubleValue() : 0.0D;
    }

    private static boolean readBooleanField(Object target, String fieldName) {
        Object value = readField(target, fieldName);
        return value instanceof Boolean flag && flag;
    }

    private static float readFloatField(Object target, String fieldName) {
        Object value = readField(target, fieldName);
        return value instanceof Number number ? number.floatValue() : 0.0f;
    }

    /**
     * Walks from the runtime class up through its superclasses and reads the first declared field
     * with that name. Returns null when the target is null or no class in the chain declares the
     * field.
     */
    @Nullable
    private static Object readField(Object target, String fieldName) {
        if (target == null) {
            return null;
        }
        Class<?> type = target.getClass();
        while (type != null) {
            try {
                Field field = type.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(target);
            } catch (ReflectiveOperationException ignored) {
                type = type.getSuperclass();
            }
        }
        return null;
    }

    /**
     * Typed variant that returns null when the value is absent or is not an instance of the
     * expected type.
     */
    @Nullable
    private static <T> T readField(Object target, String fieldName, Class<T> expectedType) {
        Object value = readField(target, fieldName);
        return expectedType.isInstance(value) ? expectedType.cast(value) : null;
    }

    /**
     * Central reflective call used by every reader. A null target, no matching public method or a
     * reflective failure all give null. That includes exceptions thrown by the invoked method,
     * which arrive wrapped in InvocationTargetException.
     */
    @Nullable
    private static Object invoke(Object target, String methodName, Object... args) {
        if (target == null) {
            return null;
        }
        try {
            Method method = findMethod(target.getClass(), methodName, args);
            if (method == null) {
                return null;
            }
            return method.invoke(target, args);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /**
     * Returns null rather than 0 on failure, so callers such as resolveConfiguredGasVolume can
     * tell a missing value from zero.
     */
    @Nullable
    private static Integer invokeInt(Object target, String methodName, Object... args) {
        Object value = invoke(target, methodName, args);
        return value instanceof Number number ? number.intValue() : null;
    }

    /**
     * Scans public methods, inherited ones included, for a matching name and arity whose
     * parameters accept the arguments. Among equal-arity overloads, the first compatible one
     * returned by getMethods is used.
     */
    @Nullable
    private static Method findMethod(Class<?> type, String methodName, Object... args) {
        for (Method method : type.getMethods()) {
            if (!method.getName().equals(methodName) || method.getParameterCount() != args.length) {
                continue;
            }

            Class<?>[] parameterTypes = method.getParameterTypes();
            boolean match = true;
            for (int index = 0; index < parameterTypes.length; index++) {
                if (!isCompatible(parameterTypes[index], args[index])) {
                    match = false;
                    break;
                }
            }

            if (match) {
                // Needed when a public method is declared in a non-public class, where invoke
                // would otherwise refuse access.
                method.setAccessible(true);
                return method;
            }
        }

        return null;
    }

    /**
     * A null argument fits any reference parameter but no primitive one. Otherwise the parameter
     * type is boxed, so a Float matches a float parameter. There is no widening: an Integer does
     * not match a float or long parameter.
     */
    private static boolean isCompatible(Class<?> parameterType, @Nullable Object argument) {
        if (argument == null) {
            return !parameterType.isPrimitive();
        }

        Class<?> argumentType = argument.getClass();
        return box(parameterType).isAssignableFrom(argumentType);
    }

    /**
     * Maps primitive classes to their wrappers. void, the only primitive not listed, is returned
     * unchanged.
     */
    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == int.class) {
            return Integer.class;
        }
        if (type == float.class) {
            return Float.class;
        }
        if (type == double.class) {
            return Double.class;
        }
        if (type == boolean.class) {
            return Boolean.class;
        }
        if (type == long.class) {
            return Long.class;
        }
        if (type == short.class) {
            return Short.class;
        }
        if (type == byte.class) {
            return Byte.class;
        }
        if (type == char.class) {
            return Character.class;
        }
        return type;
    }

    /**
     * Names the partner's sub-level. It uses the sub-level's name when the partner is loaded and
     * the name is non-blank, then the first 8 characters of its unique id, then the stored
     * sub-level id shortened the same way, and finally "--".
     */
    private static String resolveDockingSubLevel(@Nullable Object otherConnector, @Nullable UUID subLevelId) {
        if (otherConnector != null) {
            try {
                Class<?> sableClass = Class.forName("dev.ryanhcode.sable.Sable");
                Object helper = sableClass.getField("HELPER").get(null);
                Object storage = invoke(helper, "getContaining", otherConnector);
                Object name = invoke(storage, "getName");
                if (name instanceof String stringValue && !stringValue.isBlank()) {
                    return stringValue;
                }
                if (invoke(storage, "getUniqueId") instanceof UUID id) {
                    return shortUuid(id);
                }
            } catch (ReflectiveOperationException ignored) {
            }
        }

        return subLevelId != null ? shortUuid(subLevelId) : "--";
    }

    /**
     * A canonical 36-character UUID string is cut to its first 8 characters, its leading hex
     * group.
     */
    private static String shortUuid(UUID id) {
        String value = id.toString();
        return value.length() > 8 ? value.substring(0, 8) : value;
    }

    /**
     * Comma-separated coordinates, e.g. "10, 64, -3".
     */
    private static String formatBlockPos(BlockPos pos) {
        return pos.getX() + ", " + pos.getY() + ", " + pos.getZ();
    }

    /**
     * Prefers the block's display name, then its registry id. Air or null shows "--".
     */
    private static String resolveBlockName(@Nullable Block block) {
        if (block == null || block.defaultBlockState().isAir()) {
            return "--";
        }
        String displayName = block.getName().getString();
        if (displayName != null && !displayName.isBlank()) {
            return displayName;
        }
        ResourceLocation key = BuiltInRegistries.BLOCK.getKey(block);
        return key != null ? key.toString() : "--";
    }

    /**
     * Control characters become spaces, whitespace runs collapse to a single space and the ends
     * are trimmed, so a tab and two newlines between words leave one space.
     */
    private static String sanitizeLiveText(@Nullable String value) {
        if (value == null || value.isBlank()) {
            return "";
        }
        return value.replaceAll("\\p{Cntrl}", " ").replaceAll("\\s+", " ").trim();
    }

    /**
     * Keeps maxLength minus 2 characters and appends "..", so the total stays at maxLength; with
     * 20, a 25-character string keeps 18 characters. Math.max keeps at least one character for
     * very small limits.
     */
    private static String truncateLabelText(String value, int maxLength) {
        if (value == null || value.length() <= maxLength) {
            return value == null ? "" : value;
        }
        return value.substring(0, Math.max(1, maxLength - 2)) + "..";
    }

    /**
     * Counts entries of any Collection returned by getPressedKeys. Anything else counts as 0.
     */
    private static int resolvePressedKeyCount(Object blockEntity) {
        Object keys = invoke(blockEntity, "getPressedKeys");
        if (keys instanceof Collection<?> collection) {
            return collection.size();
        }
        return 0;
    }

    /**
     * Reads storedItemCount from the actorInventory field. A missing inventory or field gives 0.
     */
    private static int resolveActorItemCount(Object augerShaft) {
        Object actorInventory = readField(augerShaft, "actorInventory");
        Object storedItemCount = readField(actorInventory, "storedItemCount");
        return storedItemCount instanceof Number number ? number.intValue() : 0;
    }

    /**
     * Tries, in order: slot 0 through getItem, then a slot field's getStack or stack field, then
     * every index below getContainerSize. Returns the first non-empty stack found, else EMPTY.
     */
    private static ItemStack extractContainedStack(@Nullable Object container) {
        if (container == null) {
            return ItemStack.EMPTY;
        }

        // The boxed Integer index matches an int parameter through box in isCompatible.
        Object containerItem = invoke(container, "getItem", 0);
        if (containerItem instanceof ItemStack stack && !stack.isEmpty()) {
            return stack;
        }

        Object slot = readField(container, "slot");
        if (slot != null) {
            Object slotStack = invoke(slot, "getStack");
            if (slotStack instanceof ItemStack stack && !stack.isEmpty()) {
                return stack;
            }

            ItemStack fieldStack = readField(slot, "stack", ItemStack.class);
            if (fieldStack != null && !fieldStack.isEmpty()) {
                return fieldStack;
            }
        }

        Integer size = invokeInt(container, "getContainerSize");
        if (size != null) {
            for (int index = 0; index < size; index++) {
                Object stored = invoke(container, "getItem", index);
                if (stored instanceof ItemStack stack && !stack.isEmpty()) {
                    return stack;
                }
            }
        }

        return ItemStack.EMPTY;
    }
}
