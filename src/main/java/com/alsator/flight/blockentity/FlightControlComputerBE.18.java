/*
 * Holds the server-side state of a flight control computer block and turns it into two network
 * payloads. The state is made of parallel lists of prop/governor bindings and their rows,
 * workbench devices, groups, composite controls with their current values, linked sensor positions
 * and cached auto-target measurements. buildSnapshot gathers configuration, readiness flags,
 * workbench entries and text lines into an FccGuiSnapshot for the GUI. buildTelemetry samples
 * loaded prop and governor block entities into a per-tick FccTelemetryPacket. Both look up block
 * entities through SableBridge and skip unloaded positions, so an unloaded part lowers counts or
 * leaves zero readings instead of failing.
 */
package com.alsator.flight.blockentity;
import com.alsator.flight.FccBinding;
import com.alsator.flight.FlightMode;
import com.alsator.flight.NoseAxis;
import com.alsator.flight.SensorRequirement;
import com.alsator.flight.bridge.SableBridge;
import com.alsator.flight.control.BMatrix;
import com.alsator.flight.control.BMatrixBuilder;
import com.alsator.flight.control.SensorDiscovery;
import com.alsator.flight.item.PropellerCardItem;
import com.alsator.flight.network.FccGuiControlEntry;
import com.alsator.flight.network.FccGuiDeviceEntry;
import com.alsator.flight.network.FccGuiGroupEntry;
import com.alsator.flight.network.FccGuiRouteEntry;
import com.alsator.flight.network.FccGuiSnapshot;
import com.alsator.flight.network.FccTelemetryPacket;
import com.alsator.flight.workbench.FccCompositeControl;
import com.alsator.flight.workbench.FccControlRoute;
import com.alsator.flight.workbench.FccDevice;
import com.alsator.flight.workbench.FccDeviceCategory;
import com.alsator.flight.workbench.FccDiagramProfile;
import com.alsator.flight.workbench.FccGroup;
import com.alsator.power.FeConsumer;
import com.alsator.power.FeProfiles;
import com.alsator.power.IFeConsumer;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Flight Control Computer block entity.
 */
public class FlightControlComputerBE extends BlockEntity implements MenuProvider, IHaveGoggleInformation, IFeConsumer {

    /**
     * Tracks the block's power state using the settings profile keyed "fcc"; the snapshot reports
     * its powered flag and buffer percentage as its last two fields.
     */
    private final FeConsumer feConsumer =
            FeConsumer.forBlockEntity(this, FeProfiles.settings("fcc"));

    /**
     * Each binding pairs a prop position with a governor position. bindingRows holds the row for
     * the binding at the same index and may be shorter; a binding past its end reads as row -1.
     */
    private final List<FccBinding> bindings = new ArrayList<>();
    private final List<FccDevice> devices = new ArrayList<>();
    private final List<FccGroup> groups = new ArrayList<>();
    private final List<FccCompositeControl> controls = new ArrayList<>();
    /**
     * Current input value per composite control id. A control with no entry is reported at its
     * neutral value, and the LinkedHashMap keeps insertion order.
     */
    private final Map<UUID, Double> controlValues = new LinkedHashMap<>();
    private FccDiagramProfile diagramProfile = FccDiagramProfile.BALLOON_ZEPPELIN;
    /**
     * NaN means no target distance has been measured yet. buildTelemetry prefers the vehicle
     * value, then the airship value, and sends NaN when neither is finite.
     */
    private double lastVehicleAutoTargetDistance = Double.NaN;
    private double lastAirshipAutoTargetDistance = Double.NaN;
    /**
     * The airship speed-cap figures start as NaN and are passed to the snapshot as they stand,
     * together with the reachability reason, which starts as "measuring".
     */
    private double airshipAutoReachableSpeedCap = Double.NaN;
    private double lastAirshipAutoRequestedSpeedCap = Double.NaN;
    private double lastAirshipAutoEffectiveSpeedCap = Double.NaN;
    private String lastAirshipAutoReachabilityReason = "measuring";
    /**
     * Six per-wheel slots each hold the last commanded RPM, the steering and the measured RPM.
     * buildTelemetry copies these arrays, so a packet never shares them.
     */
    private final int[] lastVehicleWheelRpm = new int[6];
    private final int[] lastVehicleWheelSteer = new int[6];
    private final int[] lastVehicleWheelActualRpm = new int[6];
    /**
     * -1 stands for no steer mode recorded yet, since enum ordinals start at 0.
     */
    private int lastVehicleSteerModeOrdinal = -1;
    private final List<Integer> bindingRows = new ArrayList<>();
    /**
     * NaN until a baseline mass is recorded. The snapshot sends it with the current mass and the
     * integrity percentage.
     */
    private double battleBaselineMass = Double.NaN;
    /**
     * Bit r set marks row r as duplicated; it is sent to the GUI unchanged.
     */
    private int duplicateBindingRowMask = 0;

    // Manually linked peripheral positions.
    @Nullable private BlockPos gimbalPos;
    /**
     * buildSnapshot reads these fields only when sensors is null; otherwise it takes the
     * discovery's effective positions.
     */
    @Nullable private BlockPos altitudeSensorPos;
    @Nullable private BlockPos velocitySensorPos;
    @Nullable private BlockPos navTablePos;
    /**
     * Forwarded to the snapshot unchanged, next to the airship speed-cap values.
     */
    private float navTableMaxSpeed = 8.0f;
    private float pathfinderLookaheadScale = 1.0f;

    /**
     * Null when no pathfinder computer is linked; the snapshot forwards it as it is.
     */
    @Nullable private BlockPos pathfinderComputerPos;
    /**
     * World-space waypoints. buildPathfinderRoutePreview converts at most the first 96 of them to
     * block positions for the GUI.
     */
    private final List<Vec3> pathfinderGuidanceWaypoints = new ArrayList<>();

    private NoseAxis noseAxis = NoseAxis.POS_Z;
    private FlightMode mode = FlightMode.OFF;
    /**
     * Null until discovery exists. Once present, it supplies validated sensors, warm-up state,
     * effective sensor positions and the manual-link flags.
     */
    @Nullable private SensorDiscovery sensors;
    private int linkedControllerRampIntervalTicks = 2;

    /**
     * One diagram zone. isDiagramGroupLabel checks a group label against every entry of
     * DIAGRAM_ZONE_SPECS, and a match marks that group as a zone group. switchLabel appends "
     * Switch", so the label "Tail" gives "Tail Switch".
     */
    private record DiagramZoneSpec(String key, String label, int colorArgb, String note, String... aliases) {
        private String switchLabel() {
            return label + " Switch";
        }
    }

    /** Last warning, surfaced to the GUI. */
    @Nullable private String lastWarning = null;

    /**
     * One reading from sampleDirectTelemetry. When present, it replaces buildTelemetry's defaults
     * of block Y altitude and zero climb, heading, pitch and roll.
     */
    private record DirectTelemetrySample(double altitude,
                                         float climbRate,
                                         float headingDeg,
                                         float pitchDeg,
                                         float rollDeg) {}

    /**
     * Builds the GUI payload in one pass. Every helper reads the live lists, so the snapshot
     * reflects state at call time and nothing is cached between calls.
     */
    public FccGuiSnapshot buildSnapshot() {
        // Runs before any list is read, so its effect on the workbench state shows in the counts
        // and entries built below.
        ensureAutoAssistTuningControls();
        // Without a discovery, no sensor is reported as validated.
        EnumSet<SensorRequirement> validated = sensors != null
                ? sensors.validatedSet()
                : EnumSet.noneOf(SensorRequirement.class);
        int linkedPairs = 0;
        int desiredMask = 0;
        int validRowMask = 0;
        // desiredMask marks every configured row in 0..30. Other rows are dropped so the shift
        // stays clear of the int's sign bit; rows 0 and 3 give 1 | 8 = 9.
        for (int row : bindingRows) {
            if (row < 0 || row >= 31) continue;
            desiredMask |= 1 << row;
        }
        // validRowMask marks only rows whose binding has both positions loaded, a prop block
        // entity and an RpmGovernorBE governor, so comparing it with desiredMask shows which
        // configured rows are live. A binding with no row entry still counts toward linkedPairs
        // but sets no bit.
        if (level != null) {
            for (int i = 0; i < bindings.size(); i++) {
                var binding = bindings.get(i);
                int row = i < bindingRows.size() ? bindingRows.get(i) : -1;
                if (!level.isLoaded(binding.prop()) || !level.isLoaded(binding.governor())) continue;
                BlockEntity prop = SableBridge.getBlockEntityOnContraption(level, binding.prop());
                BlockEntity governor = SableBridge.getBlockEntityOnContraption(level, binding.governor());
                if (prop != null && governor instanceof RpmGovernorBE) {
                    linkedPairs++;
                    if (row >= 0 && row < 31) validRowMask |= 1 << row;
                }
            }
        }
        // Prefer the sensor discovery's effective positions when available.
        BlockPos gimbal = sensors != null ? sensors.effectiveGimbalPos() : gimbalPos;
        BlockPos altitude = sensors != null ? sensors.effectiveAltitudePos() : altitudeSensorPos;
        BlockPos velocity = sensors != null ? sensors.effectiveVelocityPos() : velocitySensorPos;
        BlockPos nav = sensors != null ? sensors.effectiveNavTablePos() : navTablePos;
        // One bit per sensor at its SensorRequirement ordinal, set when that sensor was linked by
        // hand rather than discovered; zero when sensors is null.
        int manualMask = 0;
        if (sensors != null) {
            if (sensors.isGimbalManual()) manualMask |= 1 << SensorRequirement.GIMBAL.ordinal();
            if (sensors.isAltitudeManual()) manualMask |= 1 << SensorRequirement.ALTITUDE.ordinal();
            if (sensors.isVelocityManual()) manualMask |= 1 << SensorRequirement.VELOCITY.ordinal();
            if (sensors.isNavTableManual()) manualMask |= 1 << SensorRequirement.NAV_TABLE.ordinal();
        }
        int compassHeading = 0;
        int gimbalPitch = 0;
        int gimbalRoll = 0;
        int targetHeading = -1;
        String configuredTargetDim = "";
        // Readiness bits come from building a control matrix over the bindings;
        // buildReadinessFlags documents the bit values.
        int readinessFlags = buildReadinessFlags();
        int calibratedCount = calibratedBindingCount();
        int deviceCount = devices.size();
        int groupCount = groups.size();
        int controlCount = controls.size();
        // Counts devices that appear in no group; the overview text uses it to choose its hints.
        int ungroupedCount = computeUngroupedDeviceCount();
        // The battle mass is read once here, so the integrity percentage is computed from the same
        // mass value that the snapshot reports.
        double currentBattleMass = currentBattleMass();
        boolean hasBattleBaseline = hasBattleBaseline();
        boolean staleBattleBaseline = isBattleBaselineStale();
        int battleIntegrityPct = battleIntegrityPercent(currentBattleMass);
        // These entry lists have no cap. The text lines built with limitSnapshotLines keep at most
        // eight lines.
        java.util.List<FccGuiDeviceEntry> deviceEntries = buildDeviceEntries();
        java.util.List<FccGuiGroupEntry> groupEntries = buildGroupEntries();
        java.util.List<FccGuiControlEntry> controlEntries = buildControlEntries();
        java.util.List<FccGuiRouteEntry> routeEntries = buildRouteEntries();
        return new FccGuiSnapshot(
                getBlockPos(),
                mode,
                noseAxis,
                diagramProfile,
                getTargetAlt(),
                getClimbRate(),
                getDescendFloor(),
                validated,
                sensors != null && sensors.isWarmedUp(),
                bindings.size(),
                linkedPairs,
                desiredMask,
                validRowMask,
                duplicateBindingRowMask,
                lastWarning == null ? "" : lastWarning,
                gimbal,
                altitude,
                velocity,
                nav,
                manualMask,
                compassHeading,
                gimbalPitch,
                gimbalRoll,
                targetHeading,
                configuredTargetDim,
                readinessFlags,
                calibratedCount,
                deviceCount,
                groupCount,
                controlCount,
                ungroupedCount,
                buildOverviewLines(deviceCount, groupCount, controlCount, ungroupedCount),
                buildDeviceLines(),
                buildGroupLines(),
                deviceEntries,
                groupEntries,
                controlEntries,
                routeEntries,
                getRedstoneRowMask(),
                getRedstoneActiveRowMask(),
                getRedstonePoweredRowMask(),
                getLinkedControllerConfiguredMask(),
                getLinkedControllerInputMask(),
                getLinkedControllerSignalPack(),
                linkedControllerRampIntervalTicks,
                pathfinderComputerPos,
                getPathfinderRouteName(),
                getPathfinderRouteStatus(),
                isPathfinderRouteAccepted(),
                getPathfinderRouteConfidence(),
                getPathfinderRouteWaypointIndex(),
                getPathfinderRouteWaypointCount(),
                getPathfinderRouteDistance(),
                getPathfinderRouteHazardFlags(),
                buildPathfinderRoutePreview(),
                isPathfinderSystemsEnabled(),
                hasBattleBaseline,
                staleBattleBaseline,
                battleBaselineMass,
                currentBattleMass,
                battleIntegrityPct,
                navTableMaxSpeed,
                lastAirshipAutoRequestedSpeedCap,
                airshipAutoReachableSpeedCap,
                lastAirshipAutoEffectiveSpeedCap,
                lastAirshipAutoReachabilityReason,
                pathfinderLookaheadScale,
                feConsumer.isPowered(),
                feConsumer.hudBufferPct());
    }

    /**
     * Returns an empty list when there is no route. Otherwise it returns the first 96 waypoints,
     * each floored to the block containing it: (10.7, 64.2, -3.5) becomes (10, 64, -4).
     */
    private java.util.List<net.minecraft.core.BlockPos> buildPathfinderRoutePreview() {
        if (pathfinderGuidanceWaypoints.isEmpty()) return java.util.List.of();
        int max = Math.min(96, pathfinderGuidanceWaypoints.size());
        java.util.List<net.minecraft.core.BlockPos> out = new java.util.ArrayList<>(max);
        for (int i = 0; i < max; i++) {
            Vec3 p = pathfinderGuidanceWaypoints.get(i);
            out.add(net.minecraft.core.BlockPos.containing(p.x, p.y, p.z));
        }
        return out;
    }

    /**
     * Makes one entry per device, in device order, with its display number, zone label, whether it
     * resolves in the world and whether any group holds it.
     */
    private java.util.List<com.alsator.flight.network.FccGuiDeviceEntry> buildDeviceEntries() {
        java.util.Set<UUID> grouped = new java.util.LinkedHashSet<>();
        java.util.Map<UUID, String> zoneLabelForDevice = new java.util.LinkedHashMap<>();
        for (FccGroup group : groups) {
            boolean isZoneGroup = isDiagramGroupLabel(group.label());
            // A device listed by several groups is marked grouped only once. Among zone groups,
            // the last one in list order sets the label.
            for (UUID id : group.deviceIds()) {
                grouped.add(id);
                // First-group-wins EXCEPT for zone groups, which always
                // upgrade the label so devices show their zone name even if a
                // control group was created first.
                if (isZoneGroup || !zoneLabelForDevice.containsKey(id)) {
                    zoneLabelForDevice.put(id, group.label());
                }
            }
        }
        java.util.List<com.alsator.flight.network.FccGuiDeviceEntry> out =
                new java.util.ArrayList<>(devices.size());
        for (int i = 0; i < devices.size(); i++) {
            FccDevice device = devices.get(i);
            out.add(new com.alsator.flight.network.FccGuiDeviceEntry(
                    device.id(),
                    device.label(),
                    device.category().shortLabel(),
                    workbenchDeviceNumber(device, i),
                    zoneLabelForDevice.getOrDefault(device.id(), ""),
                    isWorkbenchDeviceResolved(device),
                    grouped.contains(device.id())));
        }
        return out;
    }

    /** Row number for compact workbench displays: the configured row when
     *  present, otherwise the device's list position (both 1-based). */
    private int workbenchDeviceNumber(FccDevice device, int index) {
        // Row 0 in the config gives 1; with no Row key, the device at index 2 gives 3.
        CompoundTag cfg = device.config();
        if (cfg.contains("Row")) {
            return cfg.getInt("Row") + 1;
        }
        return index + 1;
    }

    /**
     * True when the label matches any zone spec, as judged by diagramGroupMatches.
     * buildDeviceEntries uses this to let zone groups replace earlier labels.
     */
    private boolean isDiagramGroupLabel(String label) {
        for (DiagramZoneSpec zone : DIAGRAM_ZONE_SPECS) {
            if (diagramGroupMatches(zone, label)) return true;
        }
        return false;
    }

    /**
     * Reports each group's id, label, device count and zone key, in list order.
     */
    private java.util.List<com.alsator.flight.network.FccGuiGroupEntry> buildGroupEntries() {
        java.util.List<com.alsator.flight.network.FccGuiGroupEntry> out =
                new java.util.ArrayList<>(groups.size());
        for (FccGroup group : groups) {
            out.add(new com.alsator.flight.network.FccGuiGroupEntry(
                    group.id(), group.label(), group.deviceIds().size(), group.zoneKey()));
        }
        return out;
    }

    private java.util.List<com.alsator.flight.network.FccGuiControlEntry> buildControlEntries() {
        java.util.List<com.alsator.flight.network.FccGuiControlEntry> out =
                new java.util.ArrayList<>(controls.size());
        for (FccCompositeControl control : controls) {
            out.add(new com.alsator.flight.network.FccGuiControlEntry(
                    control.id(),
                    control.label(),
                    control.widgetType().name(),
                    control.springCentered(),
                    control.curveType().name(),
                    control.routes().size(),
                    controlValues.getOrDefault(control.id(), control.neutralValue()),
                    control.inputMin(),
                    control.inputMax(),
                    control.neutralValue()));
        }
        return out;
    }

    /**
     * Flattens every control's routes into one list, and each entry carries its owning control's
     * id. Group labels are indexed by id first, so a route whose group id is not in the list shows
     * "Missing Group" rather than failing.
     */
    private java.util.List<com.alsator.flight.network.FccGuiRouteEntry> buildRouteEntries() {
        java.util.Map<UUID, String> groupLabels = new java.util.LinkedHashMap<>();
        for (FccGroup group : groups) {
            groupLabels.put(group.id(), group.label());
        }
        java.util.List<com.alsator.flight.network.FccGuiRouteEntry> out = new java.util.ArrayList<>();
        for (FccCompositeControl control : controls) {
            for (FccControlRoute route : control.routes()) {
                String targetLabel = groupLabels.getOrDefault(route.targetGroupId(), "Missing Group");
                out.add(new com.alsator.flight.network.FccGuiRouteEntry(
                        route.id(),
                        control.id(),
                        route.targetGroupId(),
                        targetLabel,
                        route.outputType().name(),
                        route.scale(),
                        route.invert()));
            }
        }
        return out;
    }

    /**
     * Grouped ids go into a set, so a device in several groups is counted once and ids that match
     * no device are ignored. Three devices, one of them in two groups and the others in none, give
     * 2.
     */
    private int computeUngroupedDeviceCount() {
        java.util.Set<UUID> grouped = new java.util.LinkedHashSet<>();
        for (FccGroup group : groups) {
            grouped.addAll(group.deviceIds());
        }
        int count = 0;
        for (FccDevice device : devices) {
            if (!grouped.contains(device.id())) {
                count++;
            }
        }
        return count;
    }

    /**
     * Gives guidance for the first missing stage only: no devices, then no groups, then no
     * controls; once all exist it reports the counts. For 5 devices, 0 groups and 5 ungrouped, it
     * yields the ungrouped line, "No groups yet." and the next-step hint.
     */
    private java.util.List<String> buildOverviewLines(int deviceCount,
                                                      int groupCount,
                                                      int controlCount,
                                                      int ungroupedCount) {
        java.util.List<String> out = new java.util.ArrayList<>();
        if (deviceCount == 0) {
            out.add("No linked devices yet.");
            out.add("Start by linking prop and governor cards.");
        } else if (groupCount == 0) {
            if (ungroupedCount > 0) {
                out.add(ungroupedCount + " devices still need group assignment.");
            }
            out.add("No groups yet.");
            out.add("Next: create groups for left, right, lift, and tail.");
        } else if (controlCount == 0) {
            if (ungroupedCount > 0) {
                out.add(ungroupedCount + " devices are still ungrouped.");
            }
            out.add(groupCount + " groups are ready.");
            out.add("Next: create the first cockpit control.");
        } else {
            out.add(groupCount + " groups are ready.");
            out.add(controlCount + " controls are already defined.");
            out.add("Workbench foundation is ready for control authoring.");
        }
        return limitSnapshotLines(out);
    }

    /**
     * One line per device, in the form category | label | LIVE or PEND | grouped or ungrouped. The
     * empty case returns its two hint lines before any capping.
     */
    private java.util.List<String> buildDeviceLines() {
        java.util.List<String> out = new java.util.ArrayList<>();
        if (devices.isEmpty()) {
            out.add("No devices yet");
            out.add("Link a propeller card and governor card in one row");
            return out;
        }
        java.util.Set<UUID> grouped = new java.util.LinkedHashSet<>();
        for (FccGroup group : groups) {
            grouped.addAll(group.deviceIds());
        }
        for (FccDevice device : devices) {
            String resolution = isWorkbenchDeviceResolved(device) ? "LIVE" : "PEND";
            String assignment = grouped.contains(device.id()) ? "grouped" : "ungrouped";
            out.add(device.category().shortLabel() + " | " + device.label() + " | " + resolution + " | " + assignment);
        }
        return limitSnapshotLines(out);
    }

    /**
     * One line per group with its device count. The empty case returns its two fixed lines
     * directly.
     */
    private java.util.List<String> buildGroupLines() {
        java.util.List<String> out = new java.util.ArrayList<>();
        if (groups.isEmpty()) {
            out.add("No groups defined");
            out.add("Phase 1 foundation is ready for group authoring");
            return out;
        }
        for (FccGroup group : groups) {
            out.add(group.label() + " | " + group.deviceIds().size() + " devices");
        }
        return limitSnapshotLines(out);
    }

    /**
     * A list of eight or fewer lines is returned as the same object. A longer one is copied out of
     * the subList view, so the result stays separate from the input; ten lines give the first
     * eight.
     */
    private static java.util.List<String> limitSnapshotLines(java.util.List<String> lines) {
        if (lines.size() <= 8) {
            return lines;
        }
        return new java.util.ArrayList<>(lines.subList(0, 8));
    }

    private boolean isWorkbenchDeviceResolved(FccDevice device) {
        // A redstone link device has no block entities to check. It resolves when its row is known
        // and that row's redstone pair is complete.
        if (device.category() == FccDeviceCategory.REDSTONE_LINK) {
            int row = redstoneDeviceRow(device);
            return row >= 0 && isRedstonePairComplete(row);
        }
        // Other devices need a level, both positions loaded and the secondary to be an
        // RpmGovernorBE; a null secondary position means unresolved.
        if (level == null || !level.isLoaded(device.primaryPos())) return false;
        if (device.secondaryPos() == null || !level.isLoaded(device.secondaryPos())) return false;
        BlockEntity prop = SableBridge.getBlockEntityOnContraption(level, device.primaryPos());
        BlockEntity governor = SableBridge.getBlockEntityOnContraption(level, device.secondaryPos());
        if (!(governor instanceof RpmGovernorBE)) return false;
        // The primary counts when SableBridge can read prop data from it or PropellerCardItem
        // accepts its position as a target, so a supported target without readable prop data still
        // resolves.
        return SableBridge.readProp(prop) != null || PropellerCardItem.isSupportedTarget(level, device.primaryPos());
    }

    /** Readiness bits: 1 = no bindings, 2 = control matrix unavailable or
     *  unusable, 4 = no row authority, 8 = no prop with yaw authority. */
    private int buildReadinessFlags() {
        // Bits 1 and 2 are returned alone and end the check early: no bindings gives exactly 1,
        // and a missing level or unusable matrix gives exactly 2. Bits 4 and 8 can combine, so a
        // usable matrix with no row authority and no yaw gives 12.
        int flags = 0;
        if (bindings.isEmpty()) {
            return 1;
        }
        if (level == null) {
            return 2;
        }
        // Any exception from building or querying the matrix is reported as bit 2 instead of
        // reaching the caller.
        try {
            BMatrix matrix = BMatrixBuilder.build(level, this, bindings);
            if (!matrix.usable()) {
                return 2;
            }
            double maxRowAuthority = matrix.maxRowAuthority(4, 256.0);
            boolean hasYawAuthority = false;
            for (BMatrix.Diagnostic diagnostic : matrix.perPropDiagnostics()) {
                // Yaw authority comes only from a valid prop diagnostic whose factor magnitude
                // exceeds 1e-6. One such prop is enough, so the scan stops there.
                if (diagnostic.valid() && Math.abs(diagnostic.yawFactor()) > 1e-06) {
                    hasYawAuthority = true;
                    break;
                }
            }
            if (maxRowAuthority < 1e-06) {
                flags |= 4;
            }
            if (!hasYawAuthority) {
                flags |= 8;
            }
            return flags;
        } catch (Exception e) {
            flags |= 2;
        }
        return flags;
    }

    /** Read every bound prop block entity and assemble the per-frame
     *  {@link FccTelemetryPacket}. */
    public FccTelemetryPacket buildTelemetry(int tick) {
        float headingDeg = 0f;
        float pitchDeg = 0f;
        float rollDeg = 0f;
        float vx = 0f;
        float vy = 0f;
        float vz = 0f;
        // Prefers the vehicle auto-target distance, then the airship one; NaN tells the receiver
        // that no distance is known.
        float targetHorizontalDistance = Double.isFinite(lastVehicleAutoTargetDistance)
                ? (float) lastVehicleAutoTargetDistance
                : (Double.isFinite(lastAirshipAutoTargetDistance) ? (float) lastAirshipAutoTargetDistance : Float.NaN);
        int n = bindings.size();
        // The per-binding arrays are indexed like bindings. rows starts filled with -1, so
        // bindings past the end of bindingRows report no row.
        int[] rows = new int[n];
        int[] govState = new int[n];
        int[] rpms = new int[n];
        float[] thrusts = new float[n];
        float[] thrustVertical = new float[n];
        float[] thrustHorizontal = new float[n];
        float[] sailPowers = new float[n];
        float[] thrustAngles = new float[n];
        int featureMask = 0;
        java.util.Arrays.fill(rows, -1);
        // Defaults to the block's own Y with zero rates and angles; a direct sample replaces them.
        double altitude = worldPosition.getY();
        float climbRate = 0f;
        DirectTelemetrySample direct = sampleDirectTelemetry();
        if (direct != null) {
            altitude = direct.altitude();
            climbRate = direct.climbRate();
            headingDeg = direct.headingDeg();
            pitchDeg = direct.pitchDeg();
            rollDeg = direct.rollDeg();
        }
        // Applied after the direct sample, so body velocity from SableBridge, when present,
        // overrides the sample's climb rate.
        Vector3d sableVelocity = SableBridge.linearVelocityWorld(this);
        if (sableVelocity != null) {
            vx = (float) sableVelocity.x;
            vy = (float) sableVelocity.y;
            vz = (float) sableVelocity.z;
            climbRate = (float) sableVelocity.y;
        }
        // A finite heading from currentHeadingDeg overrides the sample and is passed through
        // wrapDegrees before sending.
        double directHeading = currentHeadingDeg();
        if (Double.isFinite(directHeading)) {
            headingDeg = (float) wrapDegrees(directHeading);
        }
        if (level != null) {
            for (int i = 0; i < n; i++) {
                var binding = bindings.get(i);
                // The row is recorded before the loaded check, so an unloaded prop still reports
                // its row, with zero readings.
                if (i < bindingRows.size()) rows[i] = bindingRows.get(i);
                if (!level.isLoaded(binding.prop())) continue;
                BlockEntity propBe = SableBridge.getBlockEntityOnContraption(level, binding.prop());
                BlockEntity governorBe = level.isLoaded(binding.governor())
                        ? SableBridge.getBlockEntityOnContraption(level, binding.governor()) : null;
                // The governor's applied RPM is the fallback; a finite RPM read from the prop
                // below replaces it.
                if (governorBe instanceof RpmGovernorBE gov) {
                    rpms[i] = gov.getAppliedRpm();
                }
                SableBridge.PropData prop = propBe != null ? SableBridge.readProp(propBe) : null;
                // Without prop data, the only reading kept is a wheel mount's steering angle,
                // stored in thrustAngles; all thrust values stay zero.
                if (prop == null) {
                    if (PropellerCardItem.isWheelMountTarget(level, binding.prop())) {
                        Float steerAngle = readWheelMountSteeringAngleDeg(propBe);
                        if (steerAngle != null && Float.isFinite(steerAngle)) {
                            thrustAngles[i] = steerAngle;
                        }
                    }
                    continue;
                }
                if (Double.isFinite(prop.rpm())) rpms[i] = (int) Math.round(prop.rpm());
                if (Double.isFinite(prop.thrustSigned())) thrusts[i] = (float) prop.thrustSigned();
                if (Double.isFinite(prop.sailPower())) sailPowers[i] = (float) prop.sailPower();
                // A missing or non-finite direction leaves that binding's angle and thrust split
                // at zero.
                Vector3d localThrustDir = prop.thrustDirLocal();
                if (localThrustDir != null
                        && Double.isFinite(localThrustDir.x)
                        && Double.isFinite(localThrustDir.y)
                        && Double.isFinite(localThrustDir.z)) {
                    Vector3d dir = new Vector3d(localThrustDir);
                    double lenSq = dir.lengthSquared();
                    // Directions shorter than 1e-4 (squared length under 1e-8) are skipped, so the
                    // normalisation never divides by a value near zero.
                    if (lenSq >= 1.0e-8) {
                        dir.mul(1.0 / Math.sqrt(lenSq));
                        // Angle from local +Z. The clamp keeps acos inside its domain despite
                        // rounding: (0,0,1) gives 0, (0,1,0) gives 90 and (0,0,-1) gives 180
                        // degrees.
                        double dot = Math.max(-1.0, Math.min(1.0, dir.z));
                        thrustAngles[i] = (float) Math.toDegrees(Math.acos(dot));
                        // The local direction is rotated into world space by the body orientation.
                        // Without one, the local direction is used as the world direction.
                        Quaterniond bodyPose = SableBridge.bodyOrientation(
                                SableBridge.subLevelAccessOf(propBe));
                        Vector3d worldDir = bodyPose != null
                                ? new Quaterniond(bodyPose).transform(new Vector3d(dir))
                                : new Vector3d(dir);
                        double worldLenSq = worldDir.lengthSquared();
                        if (worldLenSq >= 1.0e-8) {
                            worldDir.mul(1.0 / Math.sqrt(worldLenSq));
                            // Split the signed thrust into world-vertical and horizontal parts.
                            float signedThrust = thrusts[i];
                            // Example: thrust -10 with world direction (0.6, 0.8, 0) gives
                            // vertical -8, and horizontal 0.6 * 10 = 6 signed to -6 to match the
                            // thrust. Zero thrust gives +0.
                            float vertical = (float) (signedThrust * worldDir.y);
                            float horizontal = (float) (Math.hypot(worldDir.x, worldDir.z)
                                    * Math.abs(signedThrust));
                            thrustVertical[i] = vertical;
                            thrustHorizontal[i] = Math.copySign(horizontal, signedThrust == 0f ? 1f : signedThrust);
                            // Bit i marks a gyro prop. Only the first 32 bindings fit, and bit 31
                            // lands in the sign bit.
                            if (prop.isGyro() && i < 32) featureMask |= 1 << i;
                        }
                    }
                }
            }
        }
        // Counts bindings with both positions loaded and an RpmGovernorBE governor. Unlike the
        // snapshot's linkedPairs, it does not require a prop block entity, so it can be higher.
        int gov = 0;
        if (level != null) {
            for (var b : bindings) {
                if (!level.isLoaded(b.prop()) || !level.isLoaded(b.governor())) continue;
                if (SableBridge.getBlockEntityOnContraption(level, b.governor()) instanceof RpmGovernorBE) gov++;
            }
        }
        // The wheel arrays are copied with Arrays.copyOf, so later updates to the fields do not
        // change a packet that was already built.
        return new FccTelemetryPacket(tick, getBlockPos().asLong(),
                altitude, climbRate, headingDeg, pitchDeg, rollDeg, vx, vz, vy, targetHorizontalDistance, n, gov, rows, govState, rpms, thrusts, thrustVertical, thrustHorizontal, sailPowers, thrustAngles, featureMask,
                java.util.Arrays.copyOf(lastVehicleWheelRpm, lastVehicleWheelRpm.length),
                java.util.Arrays.copyOf(lastVehicleWheelSteer, lastVehicleWheelSteer.length),
                java.util.Arrays.copyOf(lastVehicleWheelActualRpm, lastVehicleWheelActualRpm.length),
                lastVehicleSteerModeOrdinal);
    }

}
