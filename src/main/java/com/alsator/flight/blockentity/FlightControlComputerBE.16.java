/*
 * Works out a vehicle's horizontal heading from the world positions of its wheel or thrust zones,
 * and turns drive and steering input into per-governor RPM targets, per-row steering signals and
 * per-tick wheel-mount overrides. A zone name resolves through diagramZoneSpec and
 * findDiagramGroupId to an FccGroup. Each enabled device in that group maps to a governor
 * position, taken from its secondaryPos or from a binding whose prop matches its primaryPos. The
 * zone methods all write into the same targetRpm map, steering map and touched set during one
 * pass, so equalizeVehicleWheelPair must run after the commands whose values it averages. Six-slot
 * telemetry arrays keep the last commanded, steering and measured values for each wheel zone.
 */
package com.alsator.flight.blockentity;
import com.alsator.DebugLogging;
import com.alsator.flight.FccBinding;
import com.alsator.flight.bridge.SableBridge;
import com.alsator.flight.runtime.WheelMountSteeringOverrides;
import com.alsator.flight.workbench.FccCompositeControl;
import com.alsator.flight.workbench.FccControlRole;
import com.alsator.flight.workbench.FccControlRoute;
import com.alsator.flight.workbench.FccDevice;
import com.alsator.flight.workbench.FccDeviceCategory;
import com.alsator.flight.workbench.FccGroup;
import com.alsator.flight.workbench.FccOutputType;
import com.alsator.power.IFeConsumer;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.level.block.entity.BlockEntity;
import org.joml.Vector3d;

public class FlightControlComputerBE extends BlockEntity implements MenuProvider, IHaveGoggleInformation, IFeConsumer {
    /**
     * Describes one diagram zone: its key, display label, ARGB colour, note and alternative names;
     * switchLabel appends " Switch" to the label.
     */
    private record DiagramZoneSpec(String key, String label, int colorArgb, String note, String... aliases) {
        private String switchLabel() {
            return label + " Switch";
        }
    }

    /**
     * Holds the two redstone rows that carry left and right steering; -1 means no row was found,
     * and ready needs both rows to be found.
     */
    private record SteeringRows(int leftRow, int rightRow) {
        private boolean ready() {
            return leftRow >= 0 && rightRow >= 0;
        }
    }

    private final List<FccDevice> devices = new ArrayList<>();
    private final List<FccGroup> groups = new ArrayList<>();
    private final List<FccCompositeControl> controls = new ArrayList<>();
    /**
     * One slot per wheel zone, indexed by vehicleWheelTelemetryIndex; captureVehicleWheelTelemetry
     * writes only when that index is not negative, so indices must stay within 0..5.
     */
    private final int[] lastVehicleWheelRpm = new int[6];
    private final int[] lastVehicleWheelSteer = new int[6];
    private final int[] lastVehicleWheelActualRpm = new int[6];
    /**
     * -1 means no steering mode is recorded; clearVehicleWheelTelemetry puts it back to -1 along
     * with the arrays.
     */
    private int lastVehicleSteerModeOrdinal = -1;
    /**
     * Used as the clock that limits how often the wheel-probe debug line is logged.
     */
    private long serverTickCount = 0L;

    /**
     * Tries front-to-rear, then front-to-mid, then front-to-contraption-centre, and takes the
     * first pair whose horizontal separation squared is above 0.25, meaning more than half a block
     * apart. Closer points give too short a vector for a reliable direction. Returns NaN when no
     * pair qualifies. Example: front (0,64,3) and rear (0,64,-1) give dx=0 and dz=4, so the yaw is
     * 0.
     */
    private double vehicleNoseHeadingDeg() {
        Vector3d front = averageVehicleZoneWorldPosition("FRONT_LEFT_WHEEL", "FRONT_RIGHT_WHEEL");
        Vector3d rear = averageVehicleZoneWorldPosition("REAR_LEFT_WHEEL", "REAR_RIGHT_WHEEL");
        if (front != null && rear != null) {
            double dx = front.x - rear.x;
            double dz = front.z - rear.z;
            if (dx * dx + dz * dz > 0.25) {
                return yawDegreesFromVector(dx, dz);
            }
        }

        Vector3d mid = averageVehicleZoneWorldPosition("MID_LEFT_WHEEL", "MID_RIGHT_WHEEL");
        if (front != null && mid != null) {
            double dx = front.x - mid.x;
            double dz = front.z - mid.z;
            if (dx * dx + dz * dz > 0.25) {
                return yawDegreesFromVector(dx, dz);
            }
        }

        if (front != null) {
            Vector3d center = currentContraptionWorldPosition();
            double dx = front.x - center.x;
            double dz = front.z - center.z;
            if (dx * dx + dz * dz > 0.25) {
                return yawDegreesFromVector(dx, dz);
            }
        }
        return Double.NaN;
    }

    /**
     * Same threshold test as the wheeled heading, but uses only the front and back main thrust
     * zones and has no fallback pair, so missing or overlapping thrust zones give NaN.
     */
    private double airshipNoseHeadingDeg() {
        Vector3d front = averageVehicleZoneWorldPosition("FRONT_MAIN_THRUST");
        Vector3d back = averageVehicleZoneWorldPosition("BACK_MAIN_THRUST");
        if (front != null && back != null) {
            double dx = front.x - back.x;
            double dz = front.z - back.z;
            if (dx * dx + dz * dz > 0.25) {
                return yawDegreesFromVector(dx, dz);
            }
        }
        return Double.NaN;
    }

    /**
     * atan2(-dx, dz) gives 0 for +Z, -90 for +X and 90 for -X. For example dx=1, dz=0 gives
     * atan2(-1,0), which is -90 degrees. Results fall in -180..180.
     */
    private static double yawDegreesFromVector(double dx, double dz) {
        return Math.toDegrees(Math.atan2(-dx, dz));
    }

    /**
     * Each named zone contributes one point: the mean of its enabled wheel mounts, or, if it has
     * none, the mean of its enabled devices that are not redstone links. Zones are then weighted
     * equally whatever their device count. Example: one zone with wheels at x=0 and x=2 averages
     * to 1; a second zone with one wheel at x=6 gives a result of x=3.5. Returns null when no zone
     * contributes.
     */
    @Nullable
    private Vector3d averageVehicleZoneWorldPosition(String... zones) {
        Vector3d sum = new Vector3d();
        int count = 0;
        for (String zone : zones) {
            FccGroup group = vehicleZoneGroup(zone);
            if (group == null) {
                continue;
            }
            int wheelCount = 0;
            Vector3d wheelSum = new Vector3d();
            for (UUID deviceId : group.deviceIds()) {
                FccDevice device = findDevice(deviceId);
                if (device == null || !device.enabled() || device.category() != FccDeviceCategory.WHEEL_MOUNT) {
                    continue;
                }
                Vector3d wheelCenter = deviceWorldCenter(device.primaryPos());
                if (wheelCenter == null) {
                    continue;
                }
                wheelSum.add(wheelCenter);
                wheelCount++;
            }
            if (wheelCount > 0) {
                // div changes wheelSum in place before it is added; the vector is rebuilt for each
                // zone, so nothing carries over.
                sum.add(wheelSum.div(wheelCount));
                count++;
                continue;
            }

            // Runs only when the zone has no placed wheel mount, so thrusters or other devices
            // still give the zone a position.
            Vector3d fallbackSum = new Vector3d();
            int fallbackCount = 0;
            for (UUID deviceId : group.deviceIds()) {
                FccDevice device = findDevice(deviceId);
                if (device == null || !device.enabled() || device.category() == FccDeviceCategory.REDSTONE_LINK) {
                    continue;
                }
                Vector3d fallbackCenter = deviceWorldCenter(device.primaryPos());
                if (fallbackCenter == null) {
                    continue;
                }
                fallbackSum.add(fallbackCenter);
                fallbackCount++;
            }
            if (fallbackCount > 0) {
                sum.add(fallbackSum.div(fallbackCount));
                count++;
            }
        }
        return count <= 0 ? null : sum.div(count);
    }

    @Nullable
    private FccGroup vehicleZoneGroup(String zone) {
        UUID groupId = findVehicleZoneGroupId(zone);
        return groupId == null ? null : findGroup(groupId);
    }

    /**
     * Uses the block centre (+0.5 on each axis). When subLevelAccessOf returns a handle, the point
     * is converted with localToWorld. A null or non-finite result falls back to the untransformed
     * local centre.
     */
    @Nullable
    private Vector3d deviceWorldCenter(@Nullable BlockPos pos) {
        if (pos == null) {
            return null;
        }
        Vector3d local = new Vector3d(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
        Object subLevel = SableBridge.subLevelAccessOf(this);
        if (subLevel != null) {
            Vector3d world = SableBridge.localToWorld(subLevel, local);
            if (world != null && Double.isFinite(world.x) && Double.isFinite(world.y) && Double.isFinite(world.z)) {
                return world;
            }
        }
        return local;
    }

    /**
     * Java's % keeps the sign of the dividend, so one correction each way is enough. For example
     * 190 gives -170, -370 gives -10, and 540 gives 180. The result lies in -180..180, and both
     * ends can occur.
     */
    private static double wrapDegrees(double degrees) {
        double wrapped = degrees % 360.0;
        if (wrapped > 180.0) {
            wrapped -= 360.0;
        }
        if (wrapped < -180.0) {
            wrapped += 360.0;
        }
        return wrapped;
    }

    /**
     * Null when the zone name has no spec or the spec has no matching group.
     */
    @Nullable
    private UUID findVehicleZoneGroupId(String zone) {
        DiagramZoneSpec spec = diagramZoneSpec(zone);
        return spec == null ? null : findDiagramGroupId(spec);
    }

    /**
     * A zone with no group counts as not inverted, unlike a group with no routes, which
     * isVehicleWheelInverted treats as inverted.
     */
    private boolean isVehicleWheelInvertedNullable(@Nullable UUID groupId, @Nullable FccCompositeControl cc) {
        return groupId != null && isVehicleWheelInverted(groupId, cc);
    }

    /**
     * Gives a marker naming the first lookup that failed. Otherwise it gives the zone state, the
     * count of all devices (enabled or not), the count of governors, the inversion and the
     * steering rows. Example: "on,d=2,g=2,inv=true,rows=0/1,ready=true".
     */
    private String vehicleZoneDebugLine(String zone, @Nullable FccCompositeControl cc) {
        DiagramZoneSpec spec = diagramZoneSpec(zone);
        if (spec == null) {
            return "zone?";
        }
        UUID groupId = findDiagramGroupId(spec);
        if (groupId == null) {
            return "group?";
        }
        FccGroup group = findGroup(groupId);
        if (group == null) {
            return "groupMissing";
        }
        SteeringRows rows = steeringRowsForZone(zone, group);
        int devices = group.deviceIds().size();
        int govs = vehicleZoneGovernorCount(zone);
        boolean inv = isVehicleWheelInverted(groupId, cc);
        return (isVehicleZoneActive(group) ? "on" : "off")
                + ",d=" + devices
                + ",g=" + govs
                + ",inv=" + inv
                + ",rows=" + rows.leftRow() + "/" + rows.rightRow()
                + ",ready=" + rows.ready();
    }

    /**
     * Adds delta to whatever each governor already holds in out (0 if unset) and clamps the sum.
     * Example: 100 plus 20 stores clampVehicleRpm(120). Two devices sharing one governor get the
     * delta twice and are counted twice. A zero delta, an unknown zone or an inactive zone changes
     * nothing and returns 0.
     */
    private int applyVehicleWheelZoneDelta(String zone, int delta, Map<BlockPos, Integer> out, Set<BlockPos> touched) {
        if (delta == 0) {
            return 0;
        }
        DiagramZoneSpec spec = diagramZoneSpec(zone);
        if (spec == null) {
            return 0;
        }
        UUID groupId = findDiagramGroupId(spec);
        if (groupId == null) {
            return 0;
        }
        FccGroup group = findGroup(groupId);
        if (group == null || !isVehicleZoneActive(group)) {
            return 0;
        }

        int touchedCount = 0;
        for (UUID deviceId : group.deviceIds()) {
            FccDevice device = findDevice(deviceId);
            if (device == null || !device.enabled()) {
                continue;
            }
            BlockPos pos = governorPosForDevice(device);
            if (pos == null) {
                continue;
            }
            out.put(pos, clampVehicleRpm(out.getOrDefault(pos, 0) + delta));
            touched.add(pos);
            touchedCount++;
        }
        return touchedCount;
    }

    /**
     * Counts enabled devices that resolve to a governor, one per device, so a shared governor is
     * counted more than once. Unlike the command paths, it does not check whether the zone is
     * active.
     */
    private int vehicleZoneGovernorCount(String zone) {
        DiagramZoneSpec spec = diagramZoneSpec(zone);
        if (spec == null) {
            return 0;
        }
        UUID groupId = findDiagramGroupId(spec);
        if (groupId == null) {
            return 0;
        }
        FccGroup group = findGroup(groupId);
        if (group == null) {
            return 0;
        }
        int count = 0;
        for (UUID deviceId : group.deviceIds()) {
            FccDevice device = findDevice(deviceId);
            if (device != null && device.enabled() && governorPosForDevice(device) != null) {
                count++;
            }
        }
        return count;
    }

    /**
     * An explicit secondaryPos takes precedence; otherwise the first binding whose prop equals the
     * device's primaryPos gives its governor; null if neither exists.
     */
    @Nullable
    private BlockPos governorPosForDevice(FccDevice device) {
        if (device.secondaryPos() != null) {
            return device.secondaryPos();
        }
        for (FccBinding binding : getBindings()) {
            if (binding.prop().equals(device.primaryPos())) {
                return binding.governor();
            }
        }
        return null;
    }

    /**
     * True only when the zone's group resolves both left and right steering rows, using the same
     * row fallback that the command path uses.
     */
    private boolean vehicleZoneSteeringReady(String zone) {
        DiagramZoneSpec spec = diagramZoneSpec(zone);
        if (spec == null) {
            return false;
        }
        UUID groupId = findDiagramGroupId(spec);
        if (groupId == null) {
            return false;
        }
        FccGroup group = findGroup(groupId);
        if (group == null) {
            return false;
        }
        return steeringRowsForZone(zone, group).ready();
    }

    /** @return number of governor RPM commands queued. */
    private int applyVehicleWheelZoneCommand(
            String zone,
            @Nullable FccCompositeControl cc,
            boolean driveActive,
            int rpmMagnitude,
            double steer,
            boolean hasSteer,
            Map<BlockPos, Integer> targetRpm,
            Map<Integer, Integer> steeringOut,
            Set<BlockPos> touchedGovs
    ) {
        // Drive and steering are applied together. Every enabled device with a governor gets the
        // same signed RPM, and steering is sent both as wheel-mount overrides and, when both rows
        // are known, as row signals in steeringOut.
        DiagramZoneSpec spec = diagramZoneSpec(zone);
        if (spec == null) {
            return 0;
        }
        UUID groupId = findDiagramGroupId(spec);
        if (groupId == null) {
            return 0;
        }
        FccGroup group = findGroup(groupId);
        if (group == null || !isVehicleZoneActive(group)) {
            return 0;
        }

        // When inverted, the RPM sign is flipped and the left and right steering sides are swapped
        // below. An inactive drive still writes 0, so governors are actively commanded to stop
        // rather than left as they were.
        boolean invert = isVehicleWheelInverted(group.id(), cc);
        int signedRpm = 0;
        if (driveActive) {
            signedRpm = invert ? -rpmMagnitude : rpmMagnitude;
        }
        int queued = 0;

        SteeringRows rows = null;
        if (hasSteer) {
            rows = steeringRowsForZone(zone, group);
        }
        int steerLeft = 0;
        int steerRight = 0;
        if (hasSteer) {
            // Steering magnitude is |steer| scaled to 0..15 and rounded. Positive steer drives the
            // left side and negative drives the right. Example: steer=0.4 gives round(6.0)=6, so
            // left=6 and right=0. A magnitude that rounds to 0 leaves both sides at 0.
            int mag = clampSignal((int) Math.round(Math.abs(steer) * 15.0));
            if (mag > 0) {
                if (steer > 0.0) {
                    steerLeft = mag;
                } else {
                    steerRight = mag;
                }
            }
            if (invert) {
                int swap = steerLeft;
                steerLeft = steerRight;
                steerRight = swap;
            }
        }

        for (UUID deviceId : group.deviceIds()) {
            FccDevice device = findDevice(deviceId);
            if (device == null || !device.enabled()) {
                continue;
            }
            BlockPos pos = governorPosForDevice(device);
            if (pos == null) {
                continue;
            }
            // put replaces any earlier value for this governor, unlike applyVehicleWheelZoneDelta,
            // which adds to it; the last zone to touch a shared governor wins.
            targetRpm.put(pos, signedRpm);
            touchedGovs.add(pos);
            queued++;

            // The override is set directly on the device's own position when that block is a wheel
            // mount. It is also set on any wheel mount at or next to the governor, primary and
            // secondary positions, so a mount placed beside its governor is still reached.
            if (hasSteer) {
                if (device.primaryPos() != null && isWheelMountAt(device.primaryPos())) {
                    WheelMountSteeringOverrides.setForTick(
                            device.primaryPos(),
                            steerLeft,
                            steerRight,
                            level.getGameTime()
                    );
                }
                applyWheelMountOverridesNearPosition(pos, steerLeft, steerRight);
                applyWheelMountOverridesNearPosition(device.primaryPos(), steerLeft, steerRight);
                applyWheelMountOverridesNearPosition(device.secondaryPos(), steerLeft, steerRight);
            }
        }

        // Row signals are written only when both rows are known; a single row would steer one side
        // only.
        if (hasSteer && rows != null && rows.ready()) {
            steeringOut.put(rows.leftRow(), steerLeft);
            steeringOut.put(rows.rightRow(), steerRight);
        }
        return queued;
    }

    /**
     * Recognises a wheel mount only by its class name ending in "WheelMountBlockEntity", and only
     * on a server level.
     */
    private boolean isWheelMountAt(BlockPos pos) {
        if (!(this.level instanceof ServerLevel level) || pos == null) {
            return false;
        }
        BlockEntity be = SableBridge.getBlockEntityOnContraption(level, pos);
        return be != null && be.getClass().getName().endsWith("WheelMountBlockEntity");
    }

    /**
     * Long.MIN_VALUE means no probe line has been logged yet, so the first nonzero steer logs at
     * once.
     */
    private long lastWheelProbeDebugTick = Long.MIN_VALUE;

    /**
     * Checks the position and its six neighbours; the LinkedHashSet drops repeats. Every wheel
     * mount found gets the left and right values for the current game tick. The debug line appears
     * only for nonzero steering and at most once every 20 server ticks.
     */
    private void applyWheelMountOverridesNearPosition(@Nullable BlockPos pos, int left, int right) {
        if (!(this.level instanceof ServerLevel level) || pos == null) {
            return;
        }
        Set<BlockPos> candidates = new LinkedHashSet<>();
        candidates.add(pos);
        for (Direction direction : Direction.values()) {
            candidates.add(pos.relative(direction));
        }
        int mountsTagged = 0;
        for (BlockPos candidate : candidates) {
            BlockEntity be = SableBridge.getBlockEntityOnContraption(level, candidate);
            if (be == null || !be.getClass().getName().endsWith("WheelMountBlockEntity")) {
                continue;
            }
            WheelMountSteeringOverrides.setForTick(
                    candidate,
                    left,
                    right,
                    this.level.getGameTime()
            );
            mountsTagged++;
        }
        if ((left > 0 || right > 0)
                && (lastWheelProbeDebugTick == Long.MIN_VALUE
                || serverTickCount - lastWheelProbeDebugTick >= 20L)) {
            lastWheelProbeDebugTick = serverTickCount;
            DebugLogging.fccDebug(
                    "[FCC/WHEEL_PROBE] governor={} tick={} left={} right={} candidates={} hits={}",
                    pos,
                    serverTickCount,
                    left,
                    right,
                    candidates.size(),
                    mountsTagged
            );
        }
    }

    /**
     * Precedence: first, the first RPM_SCALE route in cc that targets the group. Next, the first
     * matching route on any control whose role is THRUST. Last, the first matching route on any
     * control at all. With no matching route anywhere, the wheel counts as inverted.
     */
    private boolean isVehicleWheelInverted(UUID groupId, @Nullable FccCompositeControl cc) {
        if (cc != null) {
            for (FccControlRoute route : cc.routes()) {
                if (!groupId.equals(route.targetGroupId()) || route.outputType() != FccOutputType.RPM_SCALE) {
                    continue;
                }
                return route.invert();
            }
        }

        FccControlRoute fallback = null;
        for (FccCompositeControl control : controls) {
            for (FccControlRoute route : control.routes()) {
                if (!groupId.equals(route.targetGroupId()) || route.outputType() != FccOutputType.RPM_SCALE) {
                    continue;
                }
                if (control.role() == FccControlRole.THRUST) {
                    return route.invert();
                }
                if (fallback == null) {
                    fallback = route;
                }
            }
        }

        return fallback == null || fallback.invert();
    }

    /**
     * Sets invert to true on every non-inverted RPM_SCALE route that targets a wheel group. Each
     * changed control is rebuilt with its label, widget type and new route list. Running it again
     * changes nothing, because those routes are already inverted. Returns whether any control was
     * replaced.
     */
    private boolean migrateVehicleWheelRouteInversionDefaults() {
        if (controls.isEmpty() || groups.isEmpty()) {
            return false;
        }
        Set<UUID> wheelGroupIds = new LinkedHashSet<>();
        for (FccGroup group : groups) {
            if (isVehicleWheelGroup(group)) {
                wheelGroupIds.add(group.id());
            }
        }
        if (wheelGroupIds.isEmpty()) {
            return false;
        }

        boolean changed = false;
        for (int i = 0; i < controls.size(); i++) {
            FccCompositeControl control = controls.get(i);
            List<FccControlRoute> nextRoutes = new ArrayList<>(control.routes().size());
            boolean replaced = false;
            for (FccControlRoute route : control.routes()) {
                if (route.outputType() == FccOutputType.RPM_SCALE
                        && wheelGroupIds.contains(route.targetGroupId())
                        && !route.invert()) {
                    nextRoutes.add(copyRoute(route, route.outputType(), route.scale(), true));
                    replaced = true;
                } else {
                    nextRoutes.add(route);
                }
            }
            if (replaced) {
                controls.set(i, copyControl(
                        control,
                        control.label(),
                        control.widgetType(),
                        nextRoutes
                ));
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Only enabled redstone-link devices whose row has a complete pair count. A label token
     * containing "left" or ending in "l" claims left, and one containing "right" or ending in "r"
     * claims right, first match winning. Unclaimed sides fall back to sorted order. Example:
     * unlabeled rows 3 and 1 give left=1 and right=3.
     */
    private SteeringRows steeringRowsForGroup(FccGroup group) {
        int left = -1;
        int right = -1;
        List<Integer> rows = new ArrayList<>();
        for (UUID deviceId : group.deviceIds()) {
            FccDevice device = findDevice(deviceId);
            if (device == null || !device.enabled() || device.category() != FccDeviceCategory.REDSTONE_LINK) {
                continue;
            }
            int row = redstoneDeviceRow(device);
            if (row < 0 || !isRedstonePairComplete(row)) {
                continue;
            }
            rows.add(row);
            String token = normalizeDiagramToken(device.label());
            if (left < 0 && (token.contains("left") || token.endsWith("l"))) {
                left = row;
            } else if (right < 0 && (token.contains("right") || token.endsWith("r"))) {
                right = row;
            }
        }
        rows.sort(Integer::compareTo);
        if (left < 0 && !rows.isEmpty()) {
            left = rows.get(0);
        }
        if (right < 0) {
            for (int row : rows) {
                if (row != left) {
                    right = row;
                    break;
                }
            }
        }
        return new SteeringRows(left, right);
    }

    /**
     * The group's own rows win when both are found. Otherwise it uses every complete row on the
     * block, sorted. FRONT_ zones take the first two rows; REAR_ zones take the third and fourth
     * when there are at least four, otherwise the first two. Example: rows [2,5,7,9] give front
     * 2/5 and rear 7/9. Other zones keep the group's result.
     */
    private SteeringRows steeringRowsForZone(String zone, FccGroup group) {
        SteeringRows fromGroup = steeringRowsForGroup(group);
        if (fromGroup.ready()) {
            return fromGroup;
        }
        List<Integer> activeRows = collectActiveRedstoneRows();
        if (activeRows.size() < 2) {
            return fromGroup;
        }
        if (zone.startsWith("FRONT_")) {
            return new SteeringRows(activeRows.get(0), activeRows.get(1));
        }
        if (zone.startsWith("REAR_")) {
            if (activeRows.size() >= 4) {
                return new SteeringRows(activeRows.get(2), activeRows.get(3));
            }
            return new SteeringRows(activeRows.get(0), activeRows.get(1));
        }
        return fromGroup;
    }

    /**
     * Distinct rows from all enabled redstone-link devices whose pair is complete, in ascending
     * order.
     */
    private List<Integer> collectActiveRedstoneRows() {
        List<Integer> rows = new ArrayList<>();
        for (FccDevice device : devices) {
            if (!device.enabled() || device.category() != FccDeviceCategory.REDSTONE_LINK) {
                continue;
            }
            int row = redstoneDeviceRow(device);
            if (row < 0 || !isRedstonePairComplete(row) || rows.contains(row)) {
                continue;
            }
            rows.add(row);
        }
        rows.sort(Integer::compareTo);
        return rows;
    }

    /**
     * Sets every governor of both zones to the clamped mean of the values already in out, counting
     * unset ones as 0. Example: 100 and 60 give 80. Math.round sends 2.5 to 3 and -2.5 to -2. A
     * governor in both zones appears twice and weighs double. Returns the number of list entries
     * written.
     */
    private int equalizeVehicleWheelPair(
            String leftZone,
            String rightZone,
            Map<BlockPos, Integer> out,
            Set<BlockPos> touched
    ) {
        List<BlockPos> govs = new ArrayList<>();
        govs.addAll(vehicleZoneGovernorPositions(leftZone));
        govs.addAll(vehicleZoneGovernorPositions(rightZone));
        if (govs.isEmpty()) {
            return 0;
        }
        int sum = 0;
        int count = 0;
        for (BlockPos pos : govs) {
            sum += out.getOrDefault(pos, 0);
            count++;
        }
        if (count == 0) {
            return 0;
        }
        int avg = clampVehicleRpm((int) Math.round((double) sum / count));
        for (BlockPos pos : govs) {
            out.put(pos, avg);
            touched.add(pos);
        }
        return govs.size();
    }

    /**
     * Distinct governor positions of an active zone, in device order; an inactive or unresolved
     * zone gives an empty list.
     */
    private List<BlockPos> vehicleZoneGovernorPositions(String zone) {
        DiagramZoneSpec spec = diagramZoneSpec(zone);
        if (spec == null) {
            return List.of();
        }
        UUID groupId = findDiagramGroupId(spec);
        if (groupId == null) {
            return List.of();
        }
        FccGroup group = findGroup(groupId);
        if (group == null || !isVehicleZoneActive(group)) {
            return List.of();
        }
        List<BlockPos> positions = new ArrayList<>();
        for (UUID deviceId : group.deviceIds()) {
            FccDevice device = findDevice(deviceId);
            if (device == null || !device.enabled()) {
                continue;
            }
            BlockPos pos = governorPosForDevice(device);
            if (pos != null && !positions.contains(pos)) {
                positions.add(pos);
            }
        }
        return positions;
    }

    private void clearVehicleWheelTelemetry() {
        Arrays.fill(lastVehicleWheelRpm, 0);
        Arrays.fill(lastVehicleWheelSteer, 0);
        Arrays.fill(lastVehicleWheelActualRpm, 0);
        lastVehicleSteerModeOrdinal = -1;
    }

    /**
     * Zones without a telemetry slot are ignored. The steering slot is 0 when no steering was
     * given this pass.
     */
    private void captureVehicleWheelTelemetry(
            String zone,
            Map<BlockPos, Integer> targetRpm,
            double steer,
            boolean hasSteer
    ) {
        int index = vehicleWheelTelemetryIndex(zone);
        if (index < 0) {
            return;
        }
        lastVehicleWheelRpm[index] = vehicleZoneCommandAverage(zone, targetRpm);
        lastVehicleWheelSteer[index] = hasSteer ? vehicleSteerSignalForTelemetry(steer) : 0;
        lastVehicleWheelActualRpm[index] = vehicleZoneActualRpmAverage(zone);
    }

    /**
     * Reads each governor's applied RPM, trying SableBridge first and then the plain level when
     * the position is loaded. Only RpmGovernorBE hits are counted, and the total is kept as a
     * long. Example: 100 and 61 average to 80.5, which rounds to 81 before clamping. It gives 0
     * when no governor is found.
     */
    private int vehicleZoneActualRpmAverage(String zone) {
        if (!(this.level instanceof ServerLevel level)) {
            return 0;
        }
        List<BlockPos> positions = vehicleZoneGovernorPositions(zone);
        if (positions.isEmpty()) {
            return 0;
        }
        long sum = 0L;
        int count = 0;
        for (BlockPos pos : positions) {
            BlockEntity be = SableBridge.getBlockEntityOnContraption(level, pos);
            if (!(be instanceof RpmGovernorBE) && level.isLoaded(pos)) {
                be = level.getBlockEntity(pos);
            }
            if (be instanceof RpmGovernorBE gov) {
                sum += (long) gov.getAppliedRpm();
                count++;
            }
        }
        if (count <= 0) {
            return 0;
        }
        return clampVehicleRpm((int) Math.round((double) sum / count));
    }

}
