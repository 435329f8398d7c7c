/*
 * Holds one flight control computer's links to its gimbal, sensors, nav table and a pathfinder
 * computer, and keeps a local mirror of the pathfinder's current route guidance.
 * ingestPathfinderGuidance is the main data path: it reads the pathfinder's guidance, accepts or
 * rejects it with a status string, copies the route fields and waypoints, keeps a waypoint index,
 * reports the result back to the pathfinder, and then persists and broadcasts. The manual link
 * setters force an immediate sensor rescan before persisting and broadcasting. Linked positions
 * can be resolved either directly or by mapping world coordinates into the contraption sub-level
 * through SableBridge. The block's visual state is derived from the flight mode and whether the
 * sensor scan found a gimbal.
 */
package com.alsator.flight.blockentity;
import com.alsator.DebugLogging;
import com.alsator.flight.FlightMode;
import com.alsator.flight.NoseAxis;
import com.alsator.flight.SensorRequirement;
import com.alsator.flight.block.FlightControlComputerBlock;
import com.alsator.flight.bridge.SableBridge;
import com.alsator.flight.control.SensorDiscovery;
import com.alsator.pathfinder.blockentity.PathfinderComputerBE;
import com.alsator.pathfinder.model.PlannerJobStage;
import com.alsator.pathfinder.model.RouteGuidance;
import com.alsator.power.IFeConsumer;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.items.ItemStackHandler;
import org.joml.Vector3d;

public class FlightControlComputerBE extends BlockEntity
        implements MenuProvider, IHaveGoggleInformation, IFeConsumer {

    /**
     * Identity used as the ownership key when releasing a governor; while it is null,
     * releaseGovernor does nothing.
     */
    @Nullable private UUID fccUuid;

    /**
     * Contents are spilled into the world and then emptied by dropContents.
     */
    private final ItemStackHandler inventory;

    /**
     * The linked positions below use null to mean "not linked"; the four sensor and table links
     * are replaced only through the manual setters shown here.
     */
    private @Nullable BlockPos gimbalPos;
    private @Nullable BlockPos altitudeSensorPos;
    private @Nullable BlockPos velocitySensorPos;
    private @Nullable BlockPos navTablePos;
    private @Nullable BlockPos pathfinderComputerPos;
    /**
     * The computer and route ids are compared on each ingest to detect a new or switched route.
     */
    private @Nullable UUID pathfinderComputerId;
    private @Nullable UUID pathfinderRouteId;
    private String pathfinderRouteName = "";
    /**
     * Initial status shown until the first ingest or pause replaces it.
     */
    private String pathfinderRouteStatus = "No Pathfinder linked";
    private boolean pathfinderRouteAccepted;
    private float pathfinderRouteConfidence;
    private int pathfinderRouteWaypointCount;
    private double pathfinderRouteDistance;
    private int pathfinderRouteHazardFlags;
    /**
     * Game tick of the last ingest, clear or resume; it is 0 when there was no level at that
     * moment.
     */
    private long pathfinderRouteLastSeenTick;
    /**
     * Waypoints and speeds are cleared and refilled as a whole on every ingest, so they never hold
     * a mix of two routes.
     */
    private final List<Vec3> pathfinderGuidanceWaypoints = new ArrayList<>();
    private final List<Float> pathfinderGuidanceSpeeds = new ArrayList<>();
    /**
     * Index into pathfinderGuidanceWaypoints; ingest keeps it within 0..size-1, or at 0 when no
     * route is accepted.
     */
    private int pathfinderRouteWaypointIndex;
    /**
     * When false, every ingest pauses the pathfinder remotely and clears the mirrored guidance
     * instead of reading it.
     */
    private boolean pathfinderSystemsEnabled = true;

    private NoseAxis noseAxis = NoseAxis.POS_Z;
    private FlightMode mode = FlightMode.OFF;

    /**
     * When null, the manual setters skip the rescan and an active mode shows the WARNING visual
     * state.
     */
    @Nullable private SensorDiscovery sensors;

    /**
     * Returns pos if a matching block entity sits there; otherwise it treats pos as world
     * coordinates, maps the block centre into this entity's sub-level and tests that local block.
     * For example, (10,64,-3) becomes centre (10.5,64.5,-2.5) before mapping. It returns null when
     * there is no level, no sub-level, a non-finite result, or no match.
     */
    private @Nullable BlockPos resolveLinkedPos(@Nullable BlockPos pos, java.util.function.Predicate<BlockEntity> matches) {
        if (level == null || pos == null) return null;

        BlockEntity direct = SableBridge.getBlockEntityOnContraption(level, pos);
        if (matchesLinkedTarget(direct, matches)) return pos.immutable();

        Object subLevel = SableBridge.subLevelAccessOf(this);
        if (subLevel == null) return null;

        // Mapping the centre rather than the corner means small transform errors still floor to
        // the intended block in containing().
        Vector3d local = SableBridge.worldToLocal(subLevel, new Vector3d(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5));
        if (local == null || !Double.isFinite(local.x) || !Double.isFinite(local.y) || !Double.isFinite(local.z)) return null;
        BlockPos localPos = BlockPos.containing(local.x, local.y, local.z);
        return matchesLinkedTarget(SableBridge.getBlockEntityOnContraption(level, localPos), matches)
                ? localPos.immutable()
                : null;
    }

    /**
     * A null block entity never matches; a predicate that throws is treated the same as a false
     * result.
     */
    private static boolean matchesLinkedTarget(@Nullable BlockEntity be, java.util.function.Predicate<BlockEntity> matches) {
        if (be == null) return false;
        try {
            return matches.test(be);
        } catch (RuntimeException | LinkageError ex) {
            // A predicate that fails (e.g. on missing classes) counts as no match.
            return false;
        }
    }

    /**
     * Runs only on the server and only with an fccUuid set; it acts only on an RpmGovernorBE, and
     * a failing release is logged rather than allowed to propagate.
     */
    private void releaseGovernor(BlockPos pos) {
        if (level == null || level.isClientSide || fccUuid == null) return;
        BlockEntity be = SableBridge.getBlockEntityOnContraption(level, pos);
        if (be instanceof RpmGovernorBE gov) {
            try { gov.releaseOwnership(fccUuid); }
            catch (Exception e) {
                DebugLogging.fccDebug("[FCC] Failed to release governor at {}", pos, e);
            }
        }
    }

    /**
     * Server-side only. The first pass drops every non-empty slot at this block's position.
     */
    public void dropContents() {
        if (level == null || level.isClientSide) return;
        for (int i = 0; i < inventory.getSlots(); i++) {
            net.minecraft.world.item.ItemStack s = inventory.getStackInSlot(i);
            if (!s.isEmpty()) {
                net.minecraft.world.Containers.dropItemStack(
                        level, worldPosition.getX(), worldPosition.getY(), worldPosition.getZ(), s);
            }
        }
        // Emptying the slots afterwards means a repeated call drops nothing further.
        for (int i = 0; i < inventory.getSlots(); i++)
            inventory.setStackInSlot(i, net.minecraft.world.item.ItemStack.EMPTY);
    }

    public NoseAxis getNoseAxis() { return noseAxis; }

    public FlightMode getMode() { return mode; }

    public @Nullable BlockPos getGimbalPos() { return gimbalPos; }
    public @Nullable BlockPos getAltitudeSensorPos() { return altitudeSensorPos; }
    public @Nullable BlockPos getVelocitySensorPos() { return velocitySensorPos; }
    public @Nullable BlockPos getNavTablePos() { return navTablePos; }
    public @Nullable BlockPos getPathfinderComputerPos() { return pathfinderComputerPos; }
    public boolean isPathfinderSystemsEnabled() { return pathfinderSystemsEnabled; }
    public String getPathfinderRouteStatus() { return pathfinderRouteStatus; }
    public boolean isPathfinderRouteAccepted() { return pathfinderRouteAccepted; }
    public String getPathfinderRouteName() { return pathfinderRouteName == null ? "" : pathfinderRouteName; }
    public float getPathfinderRouteConfidence() { return pathfinderRouteConfidence; }
    public int getPathfinderRouteWaypointCount() { return pathfinderRouteWaypointCount; }
    public int getPathfinderRouteWaypointIndex() { return pathfinderRouteWaypointIndex; }
    public double getPathfinderRouteDistance() { return pathfinderRouteDistance; }
    public int getPathfinderRouteHazardFlags() { return pathfinderRouteHazardFlags; }

    /**
     * forceScanNow followed by maybeScan with the current tick makes the new link take effect at
     * once rather than on the next scheduled scan; setChanged then persists it and
     * broadcastSnapshot publishes it.
     */
    public void setManualGimbalPos(@Nullable BlockPos pos) {
        this.gimbalPos = pos;
        if (sensors != null) {
            sensors.forceScanNow();
            if (level != null) sensors.maybeScan(level.getGameTime());
        }
        setChanged();
        broadcastSnapshot();
    }

    /**
     * Same rescan, persist and broadcast sequence as setManualGimbalPos, applied to the altitude
     * sensor link.
     */
    public void setManualAltitudePos(@Nullable BlockPos pos) {
        this.altitudeSensorPos = pos;
        if (sensors != null) {
            sensors.forceScanNow();
            if (level != null) sensors.maybeScan(level.getGameTime());
        }
        setChanged();
        broadcastSnapshot();
    }

    public void setManualVelocityPos(@Nullable BlockPos pos) {
        this.velocitySensorPos = pos;
        if (sensors != null) {
            sensors.forceScanNow();
            if (level != null) sensors.maybeScan(level.getGameTime());
        }
        setChanged();
        broadcastSnapshot();
    }

    public void setManualNavTablePos(@Nullable BlockPos pos) {
        this.navTablePos = pos;
        if (sensors != null) {
            sensors.forceScanNow();
            if (level != null) sensors.maybeScan(level.getGameTime());
        }
        setChanged();
        broadcastSnapshot();
    }

    /**
     * Called with a pathfinder and its position; a null for either leaves all state untouched.
     * Every mirrored field is recomputed, so a rejected route zeroes the stored route data but
     * still updates the status and the linked pathfinder position.
     */
    public void ingestPathfinderGuidance(@Nullable PathfinderComputerBE pathfinder, @Nullable BlockPos pathfinderPos) {
        if (pathfinder == null || pathfinderPos == null) return;
        // Disabling pathfinder systems wins over any available guidance: the pathfinder is told to
        // pause and the local route is wiped.
        if (!pathfinderSystemsEnabled) {
            pathfinder.setRemotePaused(true);
            clearPathfinderGuidance("Pathfinder paused from FCC");
            return;
        }
        pathfinder.setRemotePaused(false);

        RouteGuidance guidance = pathfinder.activeGuidance();
        long now = level == null ? 0 : level.getGameTime();
        // Either the pathfinder mode or any auto-drive mode counts as active.
        boolean modeActive = isPathfinderModeActive() || isAnyAutoDriveActive();
        boolean hasTarget = pathfinderNavTarget() != null;
        boolean scannerValid = pathfinder.hasLinkedScanner() && !pathfinder.isLinkedScannerStale();
        // A route is accepted only when every check holds; a route needs at least two waypoints.
        boolean routeFresh = guidance != null
                && guidance.confidence() > 0.0f
                && guidance.waypoints().size() >= 2
                && scannerValid
                && modeActive
                && hasTarget;
        String plannerStatus = pathfinder.plannerStatus();
        // Retention requires an accepted route while the planner is in HOLD and its status begins
        // with "Keeping last route".
        boolean retainingRoute = routeFresh
                && pathfinder.plannerStage() == PlannerJobStage.HOLD
                && plannerStatus != null
                && plannerStatus.startsWith("Keeping last route");
        // The first failing check decides the status. For example, guidance with one waypoint,
        // confidence 0.8, a fresh scanner, an active mode and a target gives "Rejected: route too
        // short".
        String nextStatus = guidance == null || guidance.waypoints().isEmpty()
                ? "Rejected: no route candidate"
                : !modeActive
                        ? "Rejected: Auto drive off"
                        : !hasTarget
                                ? "Rejected: no Nav Table target"
                                : !pathfinder.hasLinkedScanner()
                                        ? "Rejected: Pathfinder has no scanner"
                                        : pathfinder.isLinkedScannerStale()
                                                ? "Rejected: scanner stale"
                                                : guidance.confidence() <= 0.0f
                                                        ? "Rejected: corridor blocked"
                                                        : guidance.waypoints().size() < 2
                                                                ? "Rejected: route too short"
                                                                : retainingRoute
                                                                        ? "Accepted: retaining scanner route"
                                                                        : "Accepted: scanner route ready";
        UUID computerId = pathfinder.computerId();
        // When the route is rejected, each of these falls back to null, empty or zero.
        UUID routeId = routeFresh ? guidance.routeId() : null;
        String routeName = routeFresh ? guidance.routeName() : "";
        float confidence = routeFresh ? guidance.confidence() : 0.0f;
        int waypointCount = routeFresh ? guidance.waypoints().size() : 0;
        double distance = routeFresh ? guidance.estimatedDistance() : 0.0;
        int hazardFlags = routeFresh ? guidance.hazardFlags() : 0;
        List<Vec3> waypoints = routeFresh ? guidance.waypoints() : List.of();
        // While a route is being retained, speeds go through the hold cap in
        // pathfinderSpeedsForIngest.
        List<Float> speeds = routeFresh ? pathfinderSpeedsForIngest(guidance.targetSpeeds(), retainingRoute) : List.of();
        boolean routeChanged = routeFresh && !pathfinderGuidanceWaypoints.equals(waypoints);
        // A route counts as started when its id differs from the stored one or its waypoint list
        // changed.
        boolean routeStarted = !Objects.equals(routeId, pathfinderRouteId) || routeChanged;
        // For a continuing, non-retained route, an existing runtime status such as one beginning
        // "Hold:" is kept, so an ingest does not replace progress text with "Accepted: scanner
        // route ready".
        String normalizedStatus = routeFresh && !retainingRoute && !routeStarted && isRuntimePathfinderStatus(pathfinderRouteStatus)
                ? pathfinderRouteStatus
                : nextStatus;
        // Every incoming value is compared with the stored one before any field is overwritten.
        boolean changed = !pathfinderPos.equals(pathfinderComputerPos)
                || !Objects.equals(computerId, pathfinderComputerId)
                || !Objects.equals(routeId, pathfinderRouteId)
                || !Objects.equals(routeName, pathfinderRouteName)
                || !Objects.equals(normalizedStatus, pathfinderRouteStatus)
                || pathfinderRouteAccepted != routeFresh
                || Float.compare(pathfinderRouteConfidence, confidence) != 0
                || pathfinderRouteWaypointCount != waypointCount
                || Double.compare(pathfinderRouteDistance, distance) != 0
                || pathfinderRouteHazardFlags != hazardFlags
                || !pathfinderGuidanceWaypoints.equals(waypoints)
                || !pathfinderGuidanceSpeeds.equals(speeds);

        pathfinderComputerPos = pathfinderPos.immutable();
        pathfinderComputerId = computerId;
        pathfinderRouteId = routeId;
        pathfinderRouteName = routeName == null ? "" : routeName;
        pathfinderRouteStatus = normalizedStatus;
        pathfinderRouteAccepted = routeFresh;
        pathfinderRouteConfidence = confidence;
        pathfinderRouteWaypointCount = waypointCount;
        pathfinderRouteDistance = distance;
        pathfinderRouteHazardFlags = hazardFlags;
        pathfinderRouteLastSeenTick = now;
        pathfinderGuidanceWaypoints.clear();
        pathfinderGuidanceWaypoints.addAll(waypoints);
        pathfinderGuidanceSpeeds.clear();
        pathfinderGuidanceSpeeds.addAll(speeds);
        // The index resets to 0 for a rejected route, jumps to the nearest waypoint for a newly
        // started route, and is otherwise clamped. For example, index 7 with a new list of 5
        // waypoints becomes 4.
        int previousWaypointIndex = pathfinderRouteWaypointIndex;
        if (!routeFresh || pathfinderGuidanceWaypoints.isEmpty()) {
            pathfinderRouteWaypointIndex = 0;
        } else if (routeStarted) {
            pathfinderRouteWaypointIndex = nearestPathfinderWaypointIndex();
        } else {
            pathfinderRouteWaypointIndex = Math.max(0, Math.min(pathfinderRouteWaypointIndex, pathfinderGuidanceWaypoints.size() - 1));
        }
        changed |= previousWaypointIndex != pathfinderRouteWaypointIndex;
        // The link report back to the pathfinder is sent only on a server level.
        if (level instanceof ServerLevel) {
            pathfinder.markFccGuidanceLink(
                    worldPosition,
                    routeFresh,
                    normalizedStatus,
                    pathfinderRouteWaypointIndex,
                    pathfinderRouteWaypointCount);
        }
        // The state is always marked dirty; client sync and broadcast happen only when a mirrored
        // value or the waypoint index actually moved.
        if (changed) {
            setChanged();
            syncClientVisualState();
            broadcastSnapshot();
        } else {
            setChanged();
        }
    }

    /**
     * Null or empty input yields an empty list, and a non-retained route passes through unchanged.
     * While retaining, finite positive speeds are capped at 5 and other values are kept as they
     * are. For example, [12, 3, -1] becomes [5, 3, -1].
     */
    private static List<Float> pathfinderSpeedsForIngest(List<Float> speeds, boolean retainingRoute) {
        if (speeds == null || speeds.isEmpty()) return List.of();
        if (!retainingRoute) return speeds;
        final float holdCap = 5f;
        List<Float> capped = new ArrayList<>(speeds.size());
        for (Float speed : speeds) {
            if (speed == null || !Float.isFinite(speed) || speed <= 0f) capped.add(speed);
            else capped.add(Math.min(speed, holdCap));
        }
        return List.copyOf(capped);
    }

    /**
     * These prefixes mark statuses that describe progress along an accepted route, which ingest
     * preserves while the same route continues.
     */
    private static boolean isRuntimePathfinderStatus(String status) {
        return status != null && (status.startsWith("Executing scanner route")
                || status.startsWith("Hold:")
                || status.startsWith("Arrived scanner route")
                || status.startsWith("Reversing scanner route"));
    }

    /**
     * Setting the current value again only re-sends the pause flag to the pathfinder. A real
     * change clears the guidance when disabling, or sets a resume status when a pathfinder is
     * linked.
     */
    public void setPathfinderSystemsEnabled(boolean enabled) {
        if (this.pathfinderSystemsEnabled == enabled) {
            syncPathfinderRemotePause();
            return;
        }
        this.pathfinderSystemsEnabled = enabled;
        if (!enabled) {
            clearPathfinderGuidance("Pathfinder paused from FCC");
        } else if (pathfinderComputerPos != null) {
            pathfinderRouteStatus = "Pathfinder resumed";
            pathfinderRouteLastSeenTick = level == null ? 0 : level.getGameTime();
        }
        syncPathfinderRemotePause();
        setChanged();
        broadcastSnapshot();
    }

    /**
     * Resets every mirrored route field and the waypoint index; a null status becomes "Pathfinder
     * paused". The linked pathfinder position and id are left in place so the link survives a
     * pause.
     */
    private void clearPathfinderGuidance(String status) {
        pathfinderRouteId = null;
        pathfinderRouteName = "";
        pathfinderRouteStatus = status == null ? "Pathfinder paused" : status;
        pathfinderRouteAccepted = false;
        pathfinderRouteConfidence = 0f;
        pathfinderRouteWaypointCount = 0;
        pathfinderRouteDistance = 0.0;
        pathfinderRouteHazardFlags = 0;
        pathfinderRouteWaypointIndex = 0;
        pathfinderRouteLastSeenTick = level == null ? 0 : level.getGameTime();
        pathfinderGuidanceWaypoints.clear();
        pathfinderGuidanceSpeeds.clear();
    }

    /**
     * The remote pause flag is always the inverse of pathfinderSystemsEnabled; nothing is sent
     * when the pathfinder cannot be resolved.
     */
    private void syncPathfinderRemotePause() {
        PathfinderComputerBE pathfinder = resolveLinkedPathfinderComputer();
        if (pathfinder != null) pathfinder.setRemotePaused(!pathfinderSystemsEnabled);
    }

    /**
     * Server-side only. It tries a contraption-aware lookup first, then a plain world lookup that
     * is made only when the position is loaded, so an unloaded position is never queried.
     */
    private @Nullable PathfinderComputerBE resolveLinkedPathfinderComputer() {
        if (!(level instanceof ServerLevel serverLevel) || pathfinderComputerPos == null) return null;
        BlockEntity direct = SableBridge.getBlockEntityOnContraption(serverLevel, pathfinderComputerPos);
        if (direct instanceof PathfinderComputerBE be) return be;
        if (serverLevel.isLoaded(pathfinderComputerPos)) {
            BlockEntity actual = serverLevel.getBlockEntity(pathfinderComputerPos);
            if (actual instanceof PathfinderComputerBE be) return be;
        }
        return null;
    }

    /**
     * Picks the FCC block's visual state (OFF / STANDBY / ACTIVE / WARNING) based on the flight mode
     * and whether a gimbal is detected. Only writes the blockstate when the value actually changes.
     */
    private void syncVisualState() {
        // Blocks whose state lacks the VISUAL_STATE property are left alone.
        if (level == null || level.isClientSide) return;
        BlockState curState = getBlockState();
        if (!curState.hasProperty(FlightControlComputerBlock.VISUAL_STATE)) return;

        FlightControlComputerBlock.VisualState desired;
        if (mode == FlightMode.OFF) {
            desired = FlightControlComputerBlock.VisualState.OFF;
        } else if (mode == FlightMode.STANDBY) {
            desired = FlightControlComputerBlock.VisualState.STANDBY;
        } else {
            // Active mode — show warning if no gimbal is detected, active otherwise.
            if (sensors == null || !sensors.hasGimbal()) {
                desired = FlightControlComputerBlock.VisualState.WARNING;
            } else {
                desired = FlightControlComputerBlock.VisualState.ACTIVE;
            }
        }
        // Writing only on a difference avoids a block update and client packet on every call.
        if (curState.getValue(FlightControlComputerBlock.VISUAL_STATE) != desired) {
            level.setBlock(getBlockPos(),
                    curState.setValue(FlightControlComputerBlock.VISUAL_STATE, desired),
                    2 /* send-to-client */);
        }
    }

    /**
     * Starts null, so no set of sensor requirements is recorded as emitted yet.
     */
    @Nullable private Set<SensorRequirement> lastEmittedAvail = null;

}
