/*
 * Mirrors a linked path scanner's chunk-scan summary and a linked VCC's drive state, and turns
 * them into route guidance through a multi-phase planner job. Each ingestScannerSummary call is
 * reached from tick through refreshLinkedScanner about once per second. It checks the plan gate,
 * aims the scanner window from the VCC's position and heading, waits for a loaded scan, then
 * starts or advances the job by one phase; the last phase merges the fresh plan into the active
 * route. markFccGuidanceLink feeds back the VCC's status and waypoint index, which drive the
 * arrival, stall and obstruction replans. State persists in NBT and reaches clients through block
 * updates.
 */
package com.alsator.pathfinder.blockentity;

import com.alsator.CreateStats;
import com.alsator.flight.blockentity.FlightControlComputerBE;
import com.alsator.flight.bridge.SableBridge;
import com.alsator.pathfinder.menu.PathfinderComputerMenu;
import com.alsator.pathfinder.model.ChunkScanCacheEntry;
import com.alsator.pathfinder.model.Passability;
import com.alsator.pathfinder.model.PlannerJobStage;
import com.alsator.pathfinder.model.RouteCandidate;
import com.alsator.pathfinder.model.RouteGuidance;
import com.alsator.pathfinder.planner.PathRoutePlanner;
import com.alsator.pathfinder.util.PathPayloadDecoder;
import com.alsator.power.FeConsumer;
import com.alsator.power.FePowerFx;
import com.alsator.power.FeProfiles;
import com.alsator.power.IFeConsumer;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

public class PathfinderComputerBE extends BlockEntity implements MenuProvider, IHaveGoggleInformation, IFeConsumer {
    /**
     * Energy consumer configured from the pathfinderComputer profile. tick bills it before
     * anything else and stops the whole tick when it reports no power, so an unpowered computer
     * neither refreshes its scanner nor plans.
     */
    private final FeConsumer feConsumer = FeConsumer.forBlockEntity(this, FeProfiles.settings("pathfinderComputer"));
    @Override public FeConsumer feConsumer() { return feConsumer; }

    /**
     * Written into saved data under the Version key.
     */
    public static final int SCHEMA_VERSION = 3;
    /**
     * 20 ticks times 60 gives 1200 ticks, one minute of game time. A linked scanner last seen
     * longer ago than this counts as stale in isLinkedScannerStale.
     */
    private static final int STALE_AFTER_TICKS = 20 * 60;
    // Refresh the scanner link about once per second.
    private static final int LINK_REFRESH_INTERVAL_TICKS = 20;
    // Keep the panel mostly quiet during rolling replans, but make sure it still refreshes
    // often enough that the planner does not look disconnected.
    private static final int HEARTBEAT_SYNC_INTERVAL_TICKS = 200;
    // Grace period before dropping the last usable route after a no-route result.
    private static final int TRANSIENT_NO_ROUTE_GRACE_TICKS = 160;
    // Replan at most every 3 seconds while usable guidance exists.
    private static final int PLANNER_MIN_INTERVAL_TICKS = 60;
    // Once FCC has reached the current Nav Table target, do not spend worker time
    // replanning through the last waypoint unless the target actually moved.
    private static final double ARRIVED_NAV_TARGET_REPLAN_RADIUS_BLOCKS = 4.0D;
    // Minimum side chunks of the route scan window.
    private static final int ROUTE_SCAN_MIN_SIDE_CHUNKS = 3;
    // Long-mile routes are mostly a forward corridor: keep a thin side apron
    // for bypasses/corners, but buy range in the direction actually being driven.
    private static final int ROUTE_MONITOR_FORWARD_CHUNKS = 8;
    // When a searched route is only provisional, do not fire identical A* recovery
    // searches every planner cadence. Only recheck once the remaining route is short
    // enough and enough time has passed since the last recheck.
    private static final double PROVISIONAL_ROUTE_RECHECK_DISTANCE_BLOCKS = 48.0D;
    private static final long PROVISIONAL_ROUTE_RECHECK_INTERVAL_TICKS = 160L;
    /**
     * Side widths offered to advanceRouteScanSideChunks; each entry is capped at
     * ROUTE_SCAN_MIN_SIDE_CHUNKS before it is compared with the current width.
     */
    private static final int[] ROUTE_SCAN_SIDE_STEPS = new int[] { 3 };
    // Default motion controls for the scanner-backed guidance bridge.
    public static final float MIN_GUIDANCE_SPEED = 1.0F;
    public static final float MAX_GUIDANCE_SPEED = 32.0F;
    // User-facing clearance ladder. Player steps are 0.5 block; the field still
    // stores extra radius beyond the planner's hard clearance.
    public static final float MIN_CORNER_CLEARANCE_EXTRA_BLOCKS = 0.0F;
    public static final float MAX_CORNER_CLEARANCE_EXTRA_BLOCKS = 4.0F;
    public static final float CORNER_CLEARANCE_STEP_BLOCKS = 0.5F;
    /**
     * (4.0 - 0.0) / 0.5 rounds to 8, so the ladder has nine positions, step 0 through step 8,
     * mapping to 0.0 through 4.0 extra blocks in 0.5 steps.
     */
    public static final int CORNER_CLEARANCE_STEPS = Math.round((MAX_CORNER_CLEARANCE_EXTRA_BLOCKS - MIN_CORNER_CLEARANCE_EXTRA_BLOCKS) / CORNER_CLEARANCE_STEP_BLOCKS);

    /**
     * Drawn at random for each new block entity; loadAdditional keeps the saved value and only
     * draws a fresh one when the tag has none.
     */
    private UUID computerId;
    @Nullable private BlockPos linkedScannerPos;
    @Nullable private UUID linkedScannerId;
    /**
     * Game time of the last unpaused ingest. 0 means not seen: isLinkedScannerStale treats it as
     * stale, and tick writes 0 after a failed refresh.
     */
    private long linkedScannerLastSeenTick;
    private long linkedScannerScanTick;
    /**
     * linkedExpectedChunks through linkedLastProcessedChunks copy the scanner's counters on every
     * unpaused ingest. isPlannerScanReady reads the expected, loaded and unknown counts, and
     * debugLine and saveAdditional report all of them.
     */
    private int linkedExpectedChunks;
    private int linkedLoadedChunks;
    private int linkedUnknownChunks;
    private int linkedPassableCells;
    private int linkedMarginalCells;
    private int linkedBlockedCells;
    private int linkedQueueDepth;
    private int linkedLastProcessedChunks;

    /**
     * Route currently offered to the VCC; null while holding, paused or cleared. Only
     * applyPlannedRoute installs a new one, and it keeps the old one through short planner misses
     * while noRouteSinceTick is within the grace window.
     */
    @Nullable private RouteGuidance activeGuidance;
    private String plannerStatus = "Waiting for scanner";
    private int plannerInspectedCells;
    private int plannerUsableCells;
    private int plannerBlockedCells;
    private int plannerHazardFlags;
    private PlannerJobStage plannerStage = PlannerJobStage.WAITING_FOR_SCAN;
    private int plannerProgressPercent;
    private int plannerExpandedStates;
    /**
     * Tick of the last job start, job phase step or applied route. While guidance is usable,
     * ingest waits PLANNER_MIN_INTERVAL_TICKS after it before starting a new job. Writing 0 lifts
     * that wait for the next ingest.
     */
    private long plannerLastComputedTick;
    /**
     * True from startPlannerJob until the apply phase. While it is set, ingest advances the
     * running job instead of starting another, and tick passes it to the energy consumer.
     */
    private boolean plannerJobActive;
    /**
     * Set when speed, clearance or pause change, and after a failed plan, so the next allowed
     * ingest replans even while guidance is usable. startPlannerJob clears it.
     */
    private boolean plannerSettingsDirty;
    // 0 idle, 1 wait for scan, 2 plan route, 3 confirm, 4 apply.
    private int plannerJobPhase;
    /**
     * plannerJobNavTarget through plannerJobPlannedRoute are snapshots taken in startPlannerJob.
     * Settings or target changes during a job do not alter the plan in progress; such changes only
     * mark the settings dirty, which leads to a later job.
     */
    @Nullable private net.minecraft.world.phys.Vec3 plannerJobNavTarget;
    private double plannerJobHardClearance;
    private double plannerJobPreferredClearance;
    private float plannerJobMaxSpeed;
    @Nullable private com.alsator.pathfinder.planner.PathRoutePlanner.PlannedRoute plannerJobPlannedRoute;
    /**
     * Raised by one whenever a usable route different from the active one is applied. Once raised
     * it stays at 1 or more until clearLinkedScanner resets it to 0.
     */
    private long routeGeneration;
    /**
     * These four values come from the last mergeContinuousRoute: kept prefix distance, fresh tail
     * distance, total distance, and whether the applied route was a splice. Holds and pauses zero
     * them.
     */
    private double routeBufferPreservedDistance;
    private double routeBufferFreshDistance;
    private double routeBufferTotalDistance;
    private boolean routeBufferMerged;
    /**
     * Starting value of 8.0 on the guidance speed ladder; it is clamped to
     * MIN_GUIDANCE_SPEED..MAX_GUIDANCE_SPEED whenever it is adjusted or loaded.
     */
    private float maxGuidanceSpeed = 8.0F;
    private float cornerClearanceExtraBlocks = 0.0F;
    // Used by the server tick so the heavier planner cadence can stay simple and predictable.
    private long nextLinkRefreshTick;
    /**
     * Server game time of the last markDirtyAndSync. Ingest forces a sync once
     * HEARTBEAT_SYNC_INTERVAL_TICKS have passed since this tick, even when nothing visible
     * changed.
     */
    private long lastHeartbeatSyncTick;

    // Mirror of the linked VCC's last reported state.
    @Nullable private BlockPos linkedFccPos;
    /**
     * Stays 0 until markFccGuidanceLink runs with a level present. hasLinkedFcc needs this above 0
     * as well as a stored position.
     */
    private long linkedFccLastSeenTick;
    private String linkedFccStatus = "No VCC linked";
    private int linkedFccRouteWaypointIndex;
    private int linkedFccRouteWaypointCount;
    private String linkedFccFrameDebug = "frame=scanner";
    /**
     * NaN marks an unknown heading or speed. The goggle tooltip and saveAdditional skip non-finite
     * values.
     */
    private float linkedFccHeadingDeg = Float.NaN;
    private float linkedFccSpeedMs = Float.NaN;
    private boolean linkedFccHasFrontWheels = false;

    // Reactive monitor state. This keeps the last accepted route while the VCC/scanner
    // reports a short-lived no-route result.
    private long noRouteSinceTick = -1L;
    // Debug/log pacing. Keeps the server log useful during live testing without spamming every tick.
    private long lastDebugLogTick = Long.MIN_VALUE;
    /**
     * Long.MIN_VALUE means no recheck has run yet, which lets the first provisional recheck
     * through without waiting out PROVISIONAL_ROUTE_RECHECK_INTERVAL_TICKS.
     */
    private long lastProvisionalRouteRecheckTick = Long.MIN_VALUE;
    // Planning-control state synced into the Computer so the VCC can freeze us remotely.
    private boolean remotePaused;
    // Side chunks of the route scan window.
    private int routeScanSideChunks = 3;
    /**
     * A new block entity starts unlinked, with a random id that saved data later replaces.
     */
    public PathfinderComputerBE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        this.computerId = UUID.randomUUID();
    }

    public UUID computerId() { return computerId; }
    @Nullable public BlockPos linkedScannerPos() { return linkedScannerPos; }
    @Nullable public UUID linkedScannerId() { return linkedScannerId; }
    /**
     * Both the position and the id are required. tick skips all scanner work when either is
     * missing.
     */
    public boolean hasLinkedScanner() { return linkedScannerPos != null && linkedScannerId != null; }
    public long linkedScannerLastSeenTick() { return linkedScannerLastSeenTick; }
    public long linkedScannerScanTick() { return linkedScannerScanTick; }
    public int linkedExpectedChunks() { return linkedExpectedChunks; }
    public int linkedLoadedChunks() { return linkedLoadedChunks; }
    public int linkedUnknownChunks() { return linkedUnknownChunks; }
    public int linkedPassableCells() { return linkedPassableCells; }
    public int linkedMarginalCells() { return linkedMarginalCells; }
    public int linkedBlockedCells() { return linkedBlockedCells; }
    public int linkedQueueDepth() { return linkedQueueDepth; }
    public int linkedLastProcessedChunks() { return linkedLastProcessedChunks; }
    @Nullable public RouteGuidance activeGuidance() { return activeGuidance; }
    /**
     * Built from the active guidance on every call; null when no route is active.
     */
    @Nullable public RouteCandidate activeCandidate() { return activeGuidance == null ? null : activeGuidance.toCandidate(); }
    public String plannerStatus() { return plannerStatus; }
    public int plannerInspectedCells() { return plannerInspectedCells; }
    public int plannerUsableCells() { return plannerUsableCells; }
    public int plannerBlockedCells() { return plannerBlockedCells; }
    public int plannerHazardFlags() { return plannerHazardFlags; }
    public PlannerJobStage plannerStage() { return plannerStage; }
    public int plannerProgressPercent() { return plannerProgressPercent; }
    public int plannerExpandedStates() { return plannerExpandedStates; }
    public long plannerLastComputedTick() { return plannerLastComputedTick; }
    public long routeGeneration() { return routeGeneration; }
    public double routeBufferPreservedDistance() { return routeBufferPreservedDistance; }
    public double routeBufferFreshDistance() { return routeBufferFreshDistance; }
    public double routeBufferTotalDistance() { return routeBufferTotalDistance; }
    public boolean routeBufferMerged() { return routeBufferMerged; }
    public float maxGuidanceSpeed() { return maxGuidanceSpeed; }

    /**
     * The sum is clamped to 1..32 before it is compared, so 31 plus 4 becomes 32, and a further +4
     * at 32 returns early without touching anything. A real change marks the settings dirty,
     * zeroes the computed tick so the planner interval is skipped, and refreshes the scanner at
     * once so a replan can start in the same call.
     */
    public void adjustMaxGuidanceSpeed(float delta) {
        float next = clamp(maxGuidanceSpeed + delta, MIN_GUIDANCE_SPEED, MAX_GUIDANCE_SPEED);
        if (Float.compare(next, maxGuidanceSpeed) == 0) return;
        maxGuidanceSpeed = next;
        plannerSettingsDirty = true;
        plannerLastComputedTick = 0L;
        refreshLinkedScanner();
        markDirtyAndSync();
    }

    public float cornerClearanceExtraBlocks() { return cornerClearanceExtraBlocks; }
    /**
     * Rounds the stored extra blocks back onto the ladder, so a stored 1.3 reports step 3.
     */
    public int cornerClearanceStep() { return cornerClearanceStepFor(cornerClearanceExtraBlocks); }

    /**
     * The step is mapped through cornerClearanceExtraForStep, so out-of-range steps snap to the
     * ends. Like adjustMaxGuidanceSpeed, a real change forces an immediate, unthrottled replan
     * through refreshLinkedScanner and syncs clients.
     */
    public void setCornerClearanceStep(int step) {
        float next = cornerClearanceExtraForStep(step);
        if (Float.compare(next, cornerClearanceExtraBlocks) == 0) return;
        cornerClearanceExtraBlocks = next;
        plannerSettingsDirty = true;
        plannerLastComputedTick = 0L;
        refreshLinkedScanner();
        markDirtyAndSync();
    }

    /**
     * The step is bounded to 0..CORNER_CLEARANCE_STEPS before it is scaled: step 3 gives 1.5 extra
     * blocks, step 12 is treated as 8 and gives 4.0, and step -1 gives 0.0.
     */
    public static float cornerClearanceExtraForStep(int step) {
        int bounded = Math.max(0, Math.min(CORNER_CLEARANCE_STEPS, step));
        return clamp(MIN_CORNER_CLEARANCE_EXTRA_BLOCKS + bounded * CORNER_CLEARANCE_STEP_BLOCKS,
                MIN_CORNER_CLEARANCE_EXTRA_BLOCKS,
                MAX_CORNER_CLEARANCE_EXTRA_BLOCKS);
    }

    /**
     * Inverse of cornerClearanceExtraForStep: 2.25 extra blocks gives round(4.5) = 5, and anything
     * above 4.0 clamps to step 8.
     */
    public static int cornerClearanceStepFor(float extraBlocks) {
        float clamped = clamp(extraBlocks, MIN_CORNER_CLEARANCE_EXTRA_BLOCKS, MAX_CORNER_CLEARANCE_EXTRA_BLOCKS);
        return Math.max(0, Math.min(CORNER_CLEARANCE_STEPS,
                Math.round((clamped - MIN_CORNER_CLEARANCE_EXTRA_BLOCKS) / CORNER_CLEARANCE_STEP_BLOCKS)));
    }

    @Nullable public BlockPos linkedFccPos() { return linkedFccPos; }
    public String linkedFccStatus() { return linkedFccStatus; }
    public int linkedFccRouteWaypointIndex() { return linkedFccRouteWaypointIndex; }
    public int linkedFccRouteWaypointCount() { return linkedFccRouteWaypointCount; }
    public boolean hasLinkedFcc() { return linkedFccPos != null && linkedFccLastSeenTick > 0L; }

    /**
     * Builds the one-line state summary used by logDebug. The waypoint index is shown one-based,
     * and the coverage and waypoint denominators use at least 1, so an empty route prints 1/1
     * rather than 1/0.
     */
    public String debugLine() {
        String scannerText = linkedScannerPos == null ? "none" : linkedScannerPos.toShortString();
        String routeText = "none";
        if (activeGuidance != null) {
            Vec3 first = activeGuidance.waypoints().isEmpty() ? null : activeGuidance.waypoints().get(0);
            Vec3 last = activeGuidance.waypoints().isEmpty() ? null : activeGuidance.waypoints().get(activeGuidance.waypoints().size() - 1);
            routeText = String.format(Locale.ROOT,
                    "%s id=%s conf=%.2f wp=%d dist=%.1f first=%s last=%s provisional=%s hazards=%d",
                    activeGuidance.routeName(),
                    shortId(activeGuidance.routeId()),
                    activeGuidance.confidence(),
                    activeGuidance.waypoints().size(),
                    activeGuidance.estimatedDistance(),
                    formatVec(first),
                    formatVec(last),
                    activeGuidance.nextReplanTick() > 0L,
                    activeGuidance.hazardFlags());
        }
        return String.format(Locale.ROOT,
                "scanner=%s paused=%s stale=%s scanTick=%d coverage=%d/%d unknown=%d queue=%d stage=%s %d%% expanded=%d status=%s speed=%.1f corner=+%.1f scanSide=%d gen=%d buffer=%.0f+%.0f/%.0f merged=%s route=%s fcc=%s %s wp=%d/%d",
                scannerText,
                remotePaused,
                isLinkedScannerStale(),
                linkedScannerScanTick,
                linkedLoadedChunks,
                Math.max(1, linkedExpectedChunks),
                linkedUnknownChunks,
                linkedQueueDepth,
                plannerStage.label(),
                plannerProgressPercent,
                plannerExpandedStates,
                plannerStatus,
                maxGuidanceSpeed,
                cornerClearanceExtraBlocks,
                routeScanSideChunks,
                routeGeneration,
                routeBufferPreservedDistance,
                routeBufferFreshDistance,
                routeBufferTotalDistance,
                routeBufferMerged,
                routeText,
                linkedFccStatus,
                linkedFccFrameDebug,
                linkedFccRouteWaypointIndex + 1,
                Math.max(1, linkedFccRouteWaypointCount));
    }

    /**
     * Returns false without a full link or a level. Otherwise a never-seen scanner, or one last
     * seen more than 1200 ticks before the current game time, counts as stale.
     */
    public boolean isLinkedScannerStale() {
        Level level = this.level;
        return hasLinkedScanner() && (level != null) && (linkedScannerLastSeenTick <= 0L || level.getGameTime() - linkedScannerLastSeenTick > STALE_AFTER_TICKS);
    }

    /**
     * Runs only on the server. The order is fixed: bill energy, stop if unpowered, stop if
     * unlinked, then refresh at most once per LINK_REFRESH_INTERVAL_TICKS. The refresh drives
     * ingestScannerSummary and with it the whole planner.
     */
    public void tick() {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        // Bill FE first; skip the rest of the tick while unpowered.
        boolean fePowered = feConsumer.serviceTick(plannerJobActive);
        FePowerFx.handleTransition(level, worldPosition, feConsumer);
        if (!fePowered) {
            return;
        }
        if (!hasLinkedScanner()) {
            return;
        }
        long now = serverLevel.getGameTime();
        if (now < nextLinkRefreshTick) {
            return;
        }
        // The next refresh time is set before refreshing, so the one-second cadence holds whether
        // or not the refresh succeeds.
        nextLinkRefreshTick = now + LINK_REFRESH_INTERVAL_TICKS;
        boolean refreshed = refreshLinkedScanner();
        if (!refreshed) {
            // Keep the link identity so the scanner can reconnect later;
            // only mark it as not seen.
            boolean hadIdentity = linkedScannerPos != null || linkedScannerId != null;
            // Zeroing the seen tick makes isLinkedScannerStale report stale at once. Because a
            // link identity is present here, clients are synced so the panel shows the lost
            // scanner.
            linkedScannerLastSeenTick = 0L;
            if (hadIdentity || isLinkedScannerStale()) markDirtyAndSync();
        }
    }

    /**
     * Drops the scanner link and every mirrored, planner and route-buffer value. It keeps the VCC
     * position, VCC status and last-seen tick, the speed and clearance settings and the pause
     * flag. The job speed snapshot is reset to the current maximum and routeScanSideChunks returns
     * to its minimum before clients are synced.
     */
    public void clearLinkedScanner() {
        linkedScannerPos = null;
        linkedScannerId = null;
        linkedScannerLastSeenTick = 0L;
        linkedScannerScanTick = 0L;
        linkedExpectedChunks = 0;
        linkedLoadedChunks = 0;
        linkedUnknownChunks = 0;
        linkedPassableCells = 0;
        linkedMarginalCells = 0;
        linkedBlockedCells = 0;
        linkedQueueDepth = 0;
        linkedLastProcessedChunks = 0;
        activeGuidance = null;
        plannerStatus = "Waiting for scanner";
        plannerInspectedCells = 0;
        plannerUsableCells = 0;
        plannerBlockedCells = 0;
        plannerHazardFlags = 0;
        plannerStage = PlannerJobStage.WAITING_FOR_SCAN;
        plannerProgressPercent = 0;
        plannerExpandedStates = 0;
        plannerLastComputedTick = 0L;
        plannerJobActive = false;
        plannerSettingsDirty = false;
        plannerJobPhase = 0;
        plannerJobNavTarget = null;
        plannerJobHardClearance = 0.0D;
        plannerJobPreferredClearance = 0.0D;
        plannerJobMaxSpeed = maxGuidanceSpeed;
        plannerJobPlannedRoute = null;
        routeGeneration = 0L;
        routeBufferPreservedDistance = 0.0D;
        routeBufferFreshDistance = 0.0D;
        routeBufferTotalDistance = 0.0D;
        routeBufferMerged = false;
        linkedFccRouteWaypointIndex = 0;
        linkedFccRouteWaypointCount = 0;
        linkedFccFrameDebug = "frame=scanner";
        linkedFccHeadingDeg = Float.NaN;
        linkedFccSpeedMs = Float.NaN;
        linkedFccHasFrontWheels = false;
        noRouteSinceTick = -1L;
        lastProvisionalRouteRecheckTick = Long.MIN_VALUE;
        routeScanSideChunks = ROUTE_SCAN_MIN_SIDE_CHUNKS;
        markDirtyAndSync();
    }

    /**
     * Main planner step, called with the linked scanner on every refresh. It mirrors the scanner
     * counters, reads live VCC data, checks the plan gate, aims the scan window, waits for a ready
     * scan, then starts or advances a planner job. Each exit ends in either a full client sync or
     * a plain setChanged, decided by the heartbeat flags.
     */
    public void ingestScannerSummary(PathScannerBE scanner, BlockPos scannerPos) {
        if (scanner == null || scannerPos == null) {
            return;
        }

        // While paused, the scanner is told to stay paused and nothing is mirrored, so the hold
        // state written by setRemotePaused stays in place.
        if (remotePaused) {
            scanner.setRemotePaused(true);
            return;
        }

        boolean wasStale = isLinkedScannerStale();
        UUID newScannerId = scanner.scannerId();
        // True when any mirrored scanner value differs from the stored copy. It seeds
        // heartbeatChanged and later decides whether a scanner change alone may trigger a replan.
        boolean mirroredChanged =
                !scannerPos.equals(linkedScannerPos)
                        || !Objects.equals(newScannerId, linkedScannerId)
                        || linkedScannerScanTick != scanner.lastScanTick()
                        || linkedExpectedChunks != scanner.expectedChunkCount()
                        || linkedLoadedChunks != scanner.loadedChunkCount()
                        || linkedUnknownChunks != scanner.unknownChunkCount()
                        || linkedPassableCells != scanner.totalPassableCells()
                        || linkedMarginalCells != scanner.totalMarginalCells()
                        || linkedBlockedCells != scanner.totalBlockedCells()
                        || linkedQueueDepth != scanner.queueDepth()
                        || linkedLastProcessedChunks != scanner.lastProcessedChunks();

        boolean heartbeatChanged = mirroredChanged;

        linkedScannerPos = scannerPos.immutable();
        linkedScannerId = newScannerId;
        Level heartbeatLevel = this.level;
        // Without a level, the scanner's last scan tick stands in as the current time, and the
        // periodic heartbeat is disabled.
        long heartbeatNow = heartbeatLevel == null ? scanner.lastScanTick() : heartbeatLevel.getGameTime();
        // With a last sync at tick 1000, an ingest at tick 1200 forces a sync even if nothing
        // visible changed, so the panel never goes quiet for more than 200 ticks.
        boolean periodicHeartbeatSync = heartbeatLevel != null && (heartbeatNow - lastHeartbeatSyncTick) >= HEARTBEAT_SYNC_INTERVAL_TICKS;
        linkedScannerLastSeenTick = heartbeatNow;
        linkedScannerScanTick = scanner.lastScanTick();
        linkedExpectedChunks = scanner.expectedChunkCount();
        linkedLoadedChunks = scanner.loadedChunkCount();
        linkedUnknownChunks = scanner.unknownChunkCount();
        linkedPassableCells = scanner.totalPassableCells();
        linkedMarginalCells = scanner.totalMarginalCells();
        linkedBlockedCells = scanner.totalBlockedCells();
        linkedQueueDepth = scanner.queueDepth();
        linkedLastProcessedChunks = scanner.lastProcessedChunks();

        // With a route computed at tick 1000 and usable guidance, an ingest at 1040 may not start
        // a new job, while one at 1060 may. An unusable route, or a computed tick of 0, lifts the
        // wait.
        boolean allowRouteRecompute = true;
        if (plannerLastComputedTick > 0L) {
            allowRouteRecompute = heartbeatNow - plannerLastComputedTick >= PLANNER_MIN_INTERVAL_TICKS || !isUsableGuidance(activeGuidance);
        }

        // Looked up fresh on every call, so a VCC that is unloaded or removed simply reads as null
        // here and closes the plan gate.
        FlightControlComputerBE fccForPlan = resolveLinkedFcc();
        // Surface live FCC drive data so the goggle tooltip can show front direction and speed.
        if (fccForPlan != null) {
            this.linkedFccHeadingDeg = fccForPlan.pathfinderPlanningYawDeg();
            double spd = fccForPlan.pathfinderVehicleSpeedMs();
            // The VCC's speed arrives as a double; NaN is carried over as float NaN, so the
            // tooltip hides the speed line.
            this.linkedFccSpeedMs = java.lang.Double.isNaN(spd) ? Float.NaN : (float) spd;
            this.linkedFccHasFrontWheels = fccForPlan.pathfinderHasFrontWheelZones();
        } else {
            this.linkedFccHeadingDeg = Float.NaN;
            this.linkedFccSpeedMs = Float.NaN;
            this.linkedFccHasFrontWheels = false;
        }
        // A closed gate drops guidance and any running job through holdForPlanGate, then returns
        // before the scan window is aimed and before the readiness check.
        PlanGate planGate = planGateFor(fccForPlan);
        if (!planGate.allowed()) {
            boolean held = holdForPlanGate(planGate.status());
            heartbeatChanged |= held;
            if (heartbeatLevel instanceof ServerLevel serverLevel) {
                logDebug(serverLevel, scanner, false, heartbeatChanged || wasStale || periodicHeartbeatSync);
            }
            // Without a visible change, stale recovery or heartbeat, only setChanged runs, which
            // marks the block for saving without sending clients an update.
            if (heartbeatChanged || wasStale || periodicHeartbeatSync) markDirtyAndSync();
            else setChanged();
            return;
        }

        // Evaluated before aiming the scanner; the recheck tick it depends on is only reserved
        // later, when a job actually starts.
        boolean provisionalRecheckRequested = shouldRequestProvisionalRouteRecheck(fccForPlan, heartbeatNow);
        // Aim the scanner window from the linked VCC's planning origin and heading.
        if (fccForPlan != null && heartbeatLevel instanceof ServerLevel) {
            // In route monitor mode the window is centred on the active waypoint the VCC is
            // driving toward, and the VCC's own yaw is kept. Otherwise it is centred on the VCC
            // and turned toward the Nav Table target.
            boolean routeMonitor = isRouteMonitorMode();
            BlockPos scanOrigin = fccForPlan.pathfinderPlanningOrigin();
            if (routeMonitor) scanOrigin = activeRouteMonitorOrigin(scanOrigin);
            float scanYaw = planningScanYaw(fccForPlan, scanOrigin, fccForPlan.pathfinderPlanningYawDeg(), routeMonitor);
            VehicleScanRequest scanRequest = vehicleScanRequest(scanner, fccForPlan, scanOrigin, scanYaw, routeMonitor);
            scanner.setVehicleScanFrame(scanOrigin, scanYaw, heartbeatNow, scanRequest.forwardChunks(), scanRequest.sideChunks());
            String frameDebug = String.format(Locale.ROOT, "frame=fcc %s scanYaw=%.1f routeMonitor=%s",
                    fccForPlan.pathfinderPlanningDebugLine(), scanYaw, routeMonitor);
            // A changed frame description counts as a visible change, so clients see when the scan
            // frame moves.
            heartbeatChanged |= !Objects.equals(linkedFccFrameDebug, frameDebug);
            linkedFccFrameDebug = frameDebug;
        } else if (!Objects.equals(linkedFccFrameDebug, "frame=scanner")) {
            linkedFccFrameDebug = "frame=scanner";
            heartbeatChanged = true;
        }

        // Hold planning until the scan window is fully loaded with at most 3 unknown chunks.
        if (!isPlannerScanReady(scanner)) {
            boolean held = holdForPlanGate("Waiting for loaded 5x5 scan");
            heartbeatChanged |= held;
            if (heartbeatLevel instanceof ServerLevel serverLevel) {
                logDebug(serverLevel, scanner, false, heartbeatChanged || wasStale || periodicHeartbeatSync);
            }
            if (heartbeatChanged || wasStale || periodicHeartbeatSync) markDirtyAndSync();
            else setChanged();
            return;
        }

        boolean guidanceUsable = isUsableGuidance(activeGuidance);
        boolean reactiveReplanRequested = shouldRequestReactiveReplan(scanner);
        boolean rollingReplanRequested = shouldRequestRollingReplan(fccForPlan);
        // A new scanner summary only justifies a replan when the route is unusable or already
        // under reactive suspicion. Otherwise routine scanner churn would restart planning every
        // second.
        boolean scannerChangedDuringSilence = mirroredChanged && (!guidanceUsable || reactiveReplanRequested);
        // Every trigger is still subject to allowRouteRecompute, so even a stuck or obstructed
        // route waits out the 60-tick interval while usable guidance exists.
        boolean shouldReplan = allowRouteRecompute && (
                plannerSettingsDirty
                || scannerChangedDuringSilence
                || !guidanceUsable
                || reactiveReplanRequested
                || rollingReplanRequested
                || provisionalRecheckRequested
        );

        // A running job always advances, even when shouldReplan is false or throttled. From start,
        // a job therefore applies its route after four more calls, one each for the scan check,
        // planning, confirmation and apply.
        if (shouldReplan && !plannerJobActive) {
            if (provisionalRecheckRequested) {
                // Reserve this recovery search before running it so following
                // scanner frames do not trigger identical searches.
                lastProvisionalRouteRecheckTick = heartbeatNow;
            }
            heartbeatChanged |= startPlannerJob(scanner, fccForPlan, heartbeatNow);
        } else if (plannerJobActive) {
            heartbeatChanged |= advancePlannerJob(scanner, scannerPos, heartbeatNow);
        }

        if (level instanceof ServerLevel serverLevel) {
            logDebug(serverLevel, scanner, shouldReplan, heartbeatChanged || wasStale || periodicHeartbeatSync);
        }

        if (heartbeatChanged || wasStale || periodicHeartbeatSync) {
            markDirtyAndSync();
        } else {
            setChanged();
        }
    }

    private boolean startPlannerJob(PathScannerBE scanner, @Nullable FlightControlComputerBE fcc, long nowTick) {
        if (remotePaused) return false;
        PlanGate planGate = planGateFor(fcc);
        // Re-checks the gate, since startPlannerJob can be reached with a VCC that was only valid
        // when ingest began.
        if (!planGate.allowed()) return holdForPlanGate(planGate.status());
        plannerJobActive = true;
        plannerJobPhase = 1;
        plannerJobNavTarget = fcc != null ? fcc.pathfinderNavTarget() : null;
        double hardClearance = fcc != null ? fcc.pathfinderVehicleClearanceRadius() : 0.0D;
        plannerJobHardClearance = hardClearance;
        // Preferred clearance is the VCC's hard radius plus the player's extra; with a hard radius
        // of 2.5 and step 2, the planner is asked for 2.5 hard and 3.5 preferred.
        plannerJobPreferredClearance = hardClearance + cornerClearanceExtraBlocks;
        plannerJobMaxSpeed = maxGuidanceSpeed;
        plannerJobPlannedRoute = null;
        plannerSettingsDirty = false;
        plannerLastComputedTick = nowTick;
        // A new job reports BUILDING_GRAPH at 20 percent; the status string counts the chunks
        // loaded so far.
        return updatePlannerPhaseFromScanner(scanner,
                String.format(Locale.ROOT, "A* 1/4 Detection: scan %d/%d chunks", linkedLoadedChunks, Math.max(1, linkedExpectedChunks)),
                PlannerJobStage.BUILDING_GRAPH,
                20,
                0);
    }

    /**
     * Advances a running job by exactly one phase per call. Phase 1 waits for a ready scan (20 to
     * 40 percent), phase 2 runs the planner (75), phase 3 confirms (90), and the final call
     * applies the stored route and ends the job. Returns whether visible state changed.
     */
    private boolean advancePlannerJob(PathScannerBE scanner, BlockPos computerPos, long nowTick) {
        if (!plannerJobActive) return false;
        plannerLastComputedTick = nowTick;
        if (plannerJobPhase == 1) {
            if (!isPlannerScanReady(scanner)) {
                String status = String.format(Locale.ROOT, "A* 1/4 Detection: scan %d/%d chunks", linkedLoadedChunks, Math.max(1, linkedExpectedChunks));
                // With 12 of 25 chunks loaded, progress is 20 + round(20 * 12 / 25) = 20 + 10 = 30
                // percent; the clamp keeps it within 20..40.
                int progress = 20 + (int) Math.round(20.0D * (double) linkedLoadedChunks / (double) Math.max(1, linkedExpectedChunks));
                return updatePlannerPhaseFromScanner(scanner, status, PlannerJobStage.BUILDING_GRAPH, Math.max(20, Math.min(40, progress)), 0);
            }
            plannerJobPhase = 2;
            return updatePlannerPhaseFromScanner(scanner,
                    String.format(Locale.ROOT, "A* 2/4 Understanding: clearance %.1fb hard / %.1fb preferred target=%s scanSide=%d", plannerJobHardClearance, plannerJobPreferredClearance, formatPlanningTarget(plannerJobNavTarget), routeScanSideChunks),
                    PlannerJobStage.COARSE_SEARCH,
                    45,
                    0);
        }
        if (plannerJobPhase == 2) {
            // The only phase that runs the route search. It uses the snapshots from
            // startPlannerJob rather than the live settings, and a null result is tolerated by
            // every later phase.
            PathRoutePlanner.PlannedRoute planned = PathRoutePlanner.planLocalCorridor(scanner, computerPos, plannerJobMaxSpeed, plannerJobNavTarget, plannerJobHardClearance, plannerJobPreferredClearance);
            plannerJobPlannedRoute = planned;
            plannerJobPhase = 3;
            int expanded = planned == null ? 0 : planned.expandedStates();
            return updatePlannerPhaseFromRoute(planned,
                    String.format(Locale.ROOT, "A* 3/4 Pathway routing: expanded %d", expanded),
                    PlannerJobStage.FINE_SEARCH,
                    75);
        }
        // Confirmation only reports whether the stored plan has positive confidence; the plan
        // itself is not changed here.
        if (plannerJobPhase == 3) {
            plannerJobPhase = 4;
            PathRoutePlanner.PlannedRoute planned = plannerJobPlannedRoute;
            return updatePlannerPhaseFromRoute(planned,
                    "A* 4/4 Confirmation: " + ((planned == null || planned.guidance().confidence() <= 0.0F) ? "hold" : "route found"),
                    PlannerJobStage.SMOOTHING,
                    90);
        }

        // The job flags are cleared before applying, so nothing applyPlannedRoute sets can
        // re-enter the job. A null plan ends the job without touching the active guidance.
        plannerJobActive = false;
        plannerJobPhase = 0;
        PathRoutePlanner.PlannedRoute planned = plannerJobPlannedRoute;
        plannerJobPlannedRoute = null;
        if (planned != null) {
            return applyPlannedRoute(planned);
        }
        return false;
    }

    private boolean isPlannerScanReady(PathScannerBE scanner) {
        int expected = Math.max(1, linkedExpectedChunks);
        int loaded = linkedLoadedChunks;
        int unknown = linkedUnknownChunks;
        // Ready means every expected chunk is loaded and at most 3 remain unknown. For example, 25
        // of 25 loaded with 3 unknown passes, and 25 loaded with 4 unknown holds. An expected
        // count of 0 is treated as 1.
        return loaded >= expected && unknown <= 3;
    }

    /**
     * Monitoring applies only while a usable route exists and the VCC reports neither arrival nor
     * a stall or reversal; in those cases the window is re-aimed at the Nav Table target instead.
     */
    private boolean isRouteMonitorMode() {
        return isUsableGuidance(activeGuidance) && !isFccRouteArrived() && !isFccPathfinderStalledOrReversing();
    }

    private BlockPos activeRouteMonitorOrigin(BlockPos fallback) {
        if (activeGuidance == null || activeGuidance.waypoints().isEmpty()) return fallback;
        // The VCC's waypoint index is clamped into the route, so a stale index past the end uses
        // the last waypoint. BlockPos.containing floors the coordinates.
        int idx = Math.max(0, Math.min(linkedFccRouteWaypointIndex, activeGuidance.waypoints().size() - 1));
        Vec3 p = activeGuidance.waypoints().get(idx);
        return BlockPos.containing(p.x, p.y, p.z);
    }

    /**
     * Sizes the scan window in chunks. Forward is at least 8. Outside monitoring it grows to reach
     * the target plus 32 blocks: a target 100 blocks east of the block centre gives ceil(132 / 16)
     * = 9. Side grows to cover the target's offset across the heading plus 16 blocks; with the yaw
     * aimed straight at the target that offset is 0, giving 1. clampRouteWindow then limits both.
     */
    private VehicleScanRequest vehicleScanRequest(PathScannerBE scanner, FlightControlComputerBE fcc, BlockPos scanOrigin, float scanYaw, boolean routeMonitor) {
        net.minecraft.world.phys.Vec3 target = fcc.pathfinderNavTarget();
        int forward = Math.max(scanner.settings().forwardChunks(), ROUTE_MONITOR_FORWARD_CHUNKS);
        int side = Math.max(Math.max(scanner.settings().sideChunks(), ROUTE_SCAN_MIN_SIDE_CHUNKS), routeScanSideChunks);

        // Outside route monitoring, stretch the window so the Nav Table target fits inside it.
        if (!routeMonitor && target != null) {
            double dx = target.x - (scanOrigin.getX() + 0.5D);
            double dz = target.z - (scanOrigin.getZ() + 0.5D);
            forward = Math.max(forward, (int) Math.ceil((Math.hypot(dx, dz) + 32.0D) / 16.0D));
            double yawRad = Math.toRadians(scanYaw);
            double right = Math.abs(dx * (-Math.cos(yawRad)) + dz * (-Math.sin(yawRad)));
            side = Math.max(side, (int) Math.ceil((right + 16.0D) / 16.0D));
        }
        return clampRouteWindow(forward, side);
    }

    /**
     * Checks run in a fixed order, and the first failure supplies the status shown to players:
     * pause, missing VCC, systems closed, auto drive off, then a missing Nav Table target.
     */
    private PlanGate planGateFor(@Nullable FlightControlComputerBE fcc) {
        if (remotePaused) return new PlanGate(false, "Pathfinder paused from VCC");
        if (fcc == null) return new PlanGate(false, "Waiting for VCC link");
        if (!fcc.isPathfinderSystemsEnabled()) return new PlanGate(false, "Pathfinder systems closed");
        if (!fcc.isAnyAutoDriveActive()) return new PlanGate(false, "Waiting for VCC auto drive");
        if (fcc.pathfinderNavTarget() == null) return new PlanGate(false, "Waiting for Nav Table target");
        return new PlanGate(true, "Ready");
    }

    /**
     * Drops the active route and any job and puts the planner into HOLD with the given status. The
     * return value is true when anything visible was not already in that held state, which callers
     * use to decide on a client sync.
     */
    private boolean holdForPlanGate(String status) {
        String safeStatus = status == null || status.isBlank() ? "Waiting for VCC" : status;
        boolean changed = activeGuidance != null
                || plannerJobActive
                || !Objects.equals(plannerStatus, safeStatus)
                || plannerStage != PlannerJobStage.HOLD
                || plannerProgressPercent != 0
                || plannerExpandedStates != 0
                || routeBufferPreservedDistance != 0.0D
                || routeBufferFreshDistance != 0.0D
                || routeBufferTotalDistance != 0.0D
                || routeBufferMerged;
        activeGuidance = null;
        plannerJobActive = false;
        plannerJobPhase = 0;
        plannerJobNavTarget = null;
        plannerJobPlannedRoute = null;
        plannerStatus = safeStatus;
        plannerStage = PlannerJobStage.HOLD;
        plannerProgressPercent = 0;
        plannerExpandedStates = 0;
        plannerHazardFlags = 0;
        routeBufferPreservedDistance = 0.0D;
        routeBufferFreshDistance = 0.0D;
        routeBufferTotalDistance = 0.0D;
        routeBufferMerged = false;
        return changed;
    }

    /**
     * Inspected cells are the passable, marginal and blocked totals added together, while usable
     * counts only passable cells. Returns true when any displayed value changed.
     */
    private boolean updatePlannerPhaseFromScanner(PathScannerBE scanner, String status, PlannerJobStage stage, int progress, int expanded) {
        int inspected = scanner.totalPassableCells() + scanner.totalMarginalCells() + scanner.totalBlockedCells();
        boolean changed = !Objects.equals(plannerStatus, status)
                || plannerInspectedCells != inspected
                || plannerUsableCells != scanner.totalPassableCells()
                || plannerBlockedCells != scanner.totalBlockedCells()
                || plannerStage != stage
                || plannerProgressPercent != progress
                || plannerExpandedStates != expanded;
        plannerStatus = status;
        plannerInspectedCells = inspected;
        plannerUsableCells = scanner.totalPassableCells();
        plannerBlockedCells = scanner.totalBlockedCells();
        plannerStage = stage;
        plannerProgressPercent = progress;
        plannerExpandedStates = expanded;
        return changed;
    }

    /**
     * When the planner returned null, the previous cell counts and hazard flags are kept and the
     * expanded count drops to 0.
     */
    private boolean updatePlannerPhaseFromRoute(@Nullable PathRoutePlanner.PlannedRoute planned, String status, PlannerJobStage stage, int progress) {
        int inspected = planned == null ? plannerInspectedCells : planned.inspectedCells();
        int usable = planned == null ? plannerUsableCells : planned.usableCells();
        int blocked = planned == null ? plannerBlockedCells : planned.blockedCells();
        int hazards = planned == null ? plannerHazardFlags : planned.hazardFlags();
        int expanded = planned == null ? 0 : planned.expandedStates();
        boolean changed = !Objects.equals(plannerStatus, status)
                || plannerInspectedCells != inspected
                || plannerUsableCells != usable
                || plannerBlockedCells != blocked
                || plannerHazardFlags != hazards
                || plannerStage != stage
                || plannerProgressPercent != progress
                || plannerExpandedStates != expanded;
        plannerStatus = status;
        plannerInspectedCells = inspected;
        plannerUsableCells = usable;
        plannerBlockedCells = blocked;
        plannerHazardFlags = hazards;
        plannerStage = stage;
        plannerProgressPercent = progress;
        plannerExpandedStates = expanded;
        return changed;
    }

    /**
     * Rounds the target's X and Z to whole blocks for the status line; "corridor" stands for no
     * target.
     */
    private static String formatPlanningTarget(@Nullable net.minecraft.world.phys.Vec3 target) {
        if (target == null) return "corridor";
        return String.format(Locale.ROOT, "%.0f,%.0f", target.x, target.z);
    }

    /**
     * Installs a finished plan. It merges it with the route already driven, adjusts the scan side
     * width, keeps the old route through a short miss, tracks when routes went missing, bumps the
     * generation for real changes, and copies the planner counters. Returns true when anything
     * visible changed.
     */
    private boolean applyPlannedRoute(@Nullable PathRoutePlanner.PlannedRoute planned) {
        if (planned == null) return false;
        MergedRoute merged = mergeContinuousRoute(planned.guidance());
        RouteGuidance nextGuidance = merged.guidance();
        Level heartbeatLevel = this.level;
        long nowTick = heartbeatLevel == null ? linkedScannerScanTick : heartbeatLevel.getGameTime();
        boolean nextUsable = isUsableGuidance(nextGuidance);
        boolean previousUsable = isUsableGuidance(activeGuidance);
        int previousSearchWindow = routeScanSideChunks;

        // Provisional routes try to widen the scan window; confirmed routes reset it.
        boolean provisionalGuidance = isProvisionalGuidance(nextGuidance);
        // A usable, non-provisional route puts the side width back to the minimum; a provisional
        // one calls advanceRouteScanSideChunks.
        if (nextUsable) {
            if (provisionalGuidance) {
                advanceRouteScanSideChunks();
            } else {
                routeScanSideChunks = ROUTE_SCAN_MIN_SIDE_CHUNKS;
            }
        }
        else if (planned.guidance().confidence() <= 0.0F) {
            boolean preservedSearchWindow = advanceRouteScanSideChunks();
            if (!preservedSearchWindow) {
                // The scan window cannot widen further; retry on the next planner pass.
                plannerLastComputedTick = 0L;
            } else {
                // Keep retrying promptly but let the next planner pass widen the scan window.
                plannerSettingsDirty = true;
                plannerLastComputedTick = 0L;
            }
        }

        // Whether the VCC has reached the end of the current route.
        boolean routeReachedPlayerTarget = fccRouteProgressFraction() >= 0.95D || linkedFccStatus.startsWith("Arrived scanner route");

        // A spliced route reports MERGING; otherwise the planner's own stage is used, falling back
        // to HOLD.
        PlannerJobStage nextPlannerStage = merged.merged() ? PlannerJobStage.MERGING : (planned.stage() == null ? PlannerJobStage.HOLD : planned.stage());
        // A miss after a usable route keeps the old route. With a first miss at tick 1000,
        // noRouteSinceTick becomes 1000, a miss at 1100 still keeps it, and one at 1170 is past
        // the 160-tick grace and falls through to replace it. Only the counters are updated here,
        // not the route or the buffer values.
        if (!nextUsable && previousUsable && shouldKeepActiveGuidanceDuringTransientMiss(nowTick)) {
            if (noRouteSinceTick < 0L) noRouteSinceTick = nowTick;
            String keptGuidanceStatus = "Keeping last route: " + (planned.status() == null ? "planner miss" : planned.status());
            boolean changed = !Objects.equals(plannerStatus, keptGuidanceStatus)
                    || plannerInspectedCells != planned.inspectedCells()
                    || plannerUsableCells != planned.usableCells()
                    || plannerBlockedCells != planned.blockedCells()
                    || plannerHazardFlags != planned.hazardFlags()
                    || plannerStage != PlannerJobStage.HOLD
                    || plannerProgressPercent != planned.progressPercent()
                    || plannerExpandedStates != planned.expandedStates();
            plannerStatus = keptGuidanceStatus;
            plannerInspectedCells = planned.inspectedCells();
            plannerUsableCells = planned.usableCells();
            plannerBlockedCells = planned.blockedCells();
            plannerHazardFlags = planned.hazardFlags();
            plannerStage = PlannerJobStage.HOLD;
            plannerProgressPercent = planned.progressPercent();
            plannerExpandedStates = planned.expandedStates();
            plannerLastComputedTick = nowTick;
            return changed;
        }

        // A usable route ends any miss window; the first unusable result starts one at the current
        // tick.
        if (nextUsable) {
            noRouteSinceTick = -1L;
        } else if (noRouteSinceTick < 0L) {
            noRouteSinceTick = nowTick;
        }

        long nextGeneration = routeGeneration;
        // Only a usable route that differs from the active one advances the generation; Math.max
        // ensures the first such route is generation 1.
        if (nextUsable && !sameGuidance(activeGuidance, nextGuidance)) nextGeneration = Math.max(1L, routeGeneration + 1L);

        String status = merged.merged()
                ? String.format(Locale.ROOT, "Merged continuous route: %.0fm kept + %.0fm fresh", merged.preservedDistance(), merged.freshDistance())
                : (planned.status() == null ? "Planner idle" : planned.status());

        // Compares the new guidance, counters, stage, side width, generation and buffer distances
        // against the current state before anything is overwritten.
        boolean changed = !sameGuidance(activeGuidance, nextGuidance)
                || !Objects.equals(plannerStatus, status)
                || plannerInspectedCells != planned.inspectedCells()
                || plannerUsableCells != planned.usableCells()
                || plannerBlockedCells != planned.blockedCells()
                || plannerHazardFlags != planned.hazardFlags()
                || plannerStage != nextPlannerStage
                || plannerProgressPercent != planned.progressPercent()
                || plannerExpandedStates != planned.expandedStates()
                || routeScanSideChunks != previousSearchWindow
                || routeGeneration != nextGeneration
                || Double.compare(routeBufferPreservedDistance, merged.preservedDistance()) != 0
                || Double.compare(routeBufferFreshDistance, merged.freshDistance()) != 0
                || Double.compare(routeBufferTotalDistance, merged.totalDistance()) != 0
                || routeBufferMerged != merged.merged();

        activeGuidance = nextGuidance;
        plannerStatus = status;
        plannerInspectedCells = planned.inspectedCells();
        plannerUsableCells = planned.usableCells();
        plannerBlockedCells = planned.blockedCells();
        plannerHazardFlags = planned.hazardFlags();
        plannerStage = nextPlannerStage;
        plannerProgressPercent = planned.progressPercent();
        plannerExpandedStates = planned.expandedStates();
        routeGeneration = nextGeneration;
        routeBufferPreservedDistance = merged.preservedDistance();
        routeBufferFreshDistance = merged.freshDistance();
        routeBufferTotalDistance = merged.totalDistance();
        routeBufferMerged = merged.merged();
        plannerLastComputedTick = nowTick;
        return changed;
    }

    // Keep the already-passed part of the active route through the FCC's last
    // waypoint, then append the fresh tail from the latest plan.
    private MergedRoute mergeContinuousRoute(@Nullable RouteGuidance candidate) {
        if (!isUsableGuidance(candidate)) {
            return new MergedRoute(candidate, 0.0D, 0.0D, 0.0D, false);
        }
        // With no usable active route, or the VCC still at waypoint 0, nothing has been driven
        // yet, so the candidate is used whole and its distance counts as entirely fresh.
        if (!isUsableGuidance(activeGuidance) || linkedFccRouteWaypointIndex <= 0) {
            return new MergedRoute(candidate, 0.0D, candidate.estimatedDistance(), candidate.estimatedDistance(), false);
        }

        List<Vec3> oldWaypoints = activeGuidance.waypoints();
        List<Vec3> newWaypoints = candidate.waypoints();
        // The kept prefix runs up to and including the VCC's current waypoint. With 10 old
        // waypoints and the VCC at index 3, overlapStart is 4 and old waypoints 0 to 3 are kept,
        // together with their speeds.
        int overlapStart = Math.max(1, Math.min(linkedFccRouteWaypointIndex + 1, oldWaypoints.size()));
        List<Vec3> mergedWaypoints = new ArrayList<>(oldWaypoints.subList(0, overlapStart));
        List<Float> mergedSpeeds = new ArrayList<>();
        for (int i = 0; i < overlapStart; i++) mergedSpeeds.add(speedAt(activeGuidance.targetSpeeds(), i));

        // The fresh tail starts at the candidate waypoint horizontally nearest to the last kept
        // one, so the part of the new plan lying behind the vehicle is dropped.
        int closestNewIndex = nearestWaypointIndex(newWaypoints, mergedWaypoints.get(mergedWaypoints.size() - 1));
        for (int i = closestNewIndex; i < newWaypoints.size(); i++) {
            Vec3 point = newWaypoints.get(i);
            // Points within 0.35 blocks horizontally of the last appended point are skipped, which
            // usually drops the candidate's nearest waypoint when it sits on the splice point.
            if (!mergedWaypoints.isEmpty() && horizontalDistance(mergedWaypoints.get(mergedWaypoints.size() - 1), point) < 0.35D) continue;
            mergedWaypoints.add(point);
            mergedSpeeds.add(speedAt(candidate.targetSpeeds(), i));
        }
        // A splice shorter than two waypoints cannot be driven, so the candidate is used whole
        // instead.
        if (mergedWaypoints.size() < 2) {
            return new MergedRoute(candidate, 0.0D, candidate.estimatedDistance(), candidate.estimatedDistance(), false);
        }

        // Both spans share the splice waypoint at overlapStart - 1, so preserved plus fresh equals
        // the horizontal length of the merged route.
        double preserved = pathDistance(mergedWaypoints, 0, Math.max(0, overlapStart - 1));
        double fresh = pathDistance(mergedWaypoints, Math.max(0, overlapStart - 1), mergedWaypoints.size() - 1);
        // Confidence takes the lower of the two routes but never less than 0.05, so a spliced
        // route always stays usable. The cost adds the kept distance to the candidate's cost, and
        // hazard flags from both routes are combined.
        RouteGuidance merged = new RouteGuidance(
                mergedRouteId(activeGuidance.routeId(), candidate.routeId(), routeGeneration + 1L, overlapStart, mergedWaypoints),
                candidate.routeName(),
                candidate.sourceScannerId(),
                Math.max(0.05F, Math.min(activeGuidance.confidence(), candidate.confidence())),
                mergedWaypoints,
                mergedSpeeds,
                candidate.safetyStops(),
                candidate.routeCost() + preserved,
                candidate.nextReplanTick(),
                activeGuidance.hazardFlags() | candidate.hazardFlags()
        );
        return new MergedRoute(merged, preserved, fresh, merged.estimatedDistance(), true);
    }

    /**
     * Returns the first index among equally close waypoints; an empty list yields 0.
     */
    private static int nearestWaypointIndex(List<Vec3> waypoints, Vec3 origin) {
        int best = 0;
        double bestDistance = Double.POSITIVE_INFINITY;
        for (int i = 0; i < waypoints.size(); i++) {
            double distance = horizontalDistance(waypoints.get(i), origin);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        return best;
    }

    /**
     * Indexes past the end reuse the last speed, and a missing list or a null entry gives 0.
     */
    private static float speedAt(List<Float> speeds, int index) {
        if (speeds == null || speeds.isEmpty()) return 0.0F;
        Float value = speeds.get(Math.max(0, Math.min(index, speeds.size() - 1)));
        return value == null ? 0.0F : value;
    }

    /**
     * Both indexes are clamped into the list and the end never precedes the start, so from greater
     * than to, or a list under two points, gives 0.
     */
    private static double pathDistance(List<Vec3> waypoints, int from, int to) {
        if (waypoints == null || waypoints.size() < 2) return 0.0D;
        int start = Math.max(0, Math.min(from, waypoints.size() - 1));
        int end = Math.max(start, Math.min(to, waypoints.size() - 1));
        double total = 0.0D;
        Vec3 previous = waypoints.get(start);
        for (int i = start + 1; i <= end; i++) {
            Vec3 next = waypoints.get(i);
            total += horizontalDistance(previous, next);
            previous = next;
        }
        return total;
    }

    /**
     * Ignores Y, so climbs and drops add no length to route distances.
     */
    private static double horizontalDistance(Vec3 a, Vec3 b) {
        double dx = b.x - a.x;
        double dz = b.z - a.z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * Builds a name-based UUID from both route ids, the generation, the splice index, the size and
     * the endpoints rounded to tenths of a block. The same merge inputs therefore always produce
     * the same id.
     */
    private static UUID mergedRouteId(UUID activeId, UUID candidateId, long generation, int overlapStart, List<Vec3> waypoints) {
        Vec3 first = waypoints.isEmpty() ? Vec3.ZERO : waypoints.get(0);
        Vec3 last = waypoints.isEmpty() ? Vec3.ZERO : waypoints.get(waypoints.size() - 1);
        String seed = "simple-merge:" + activeId + ":" + candidateId + ":" + generation + ":" + overlapStart + ":" + waypoints.size()
                + ":" + Math.round(first.x * 10.0D) + "," + Math.round(first.z * 10.0D)
                + ":" + Math.round(last.x * 10.0D) + "," + Math.round(last.z * 10.0D);
        return UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Index over the last index: waypoint 5 of 11 gives 5 / 10 = 0.5. A route of one waypoint or
     * none gives 0.
     */
    private double fccRouteProgressFraction() {
        if (linkedFccRouteWaypointCount <= 1) return 0.0D;
        return Math.max(0.0D, Math.min(1.0D, (double) linkedFccRouteWaypointIndex / (double) (linkedFccRouteWaypointCount - 1)));
    }

    /**
     * Requested when the VCC is stuck on the last waypoint. After arrival it is requested only
     * when the Nav Table target has moved more than 4 blocks horizontally from the route's end: a
     * terminal at (100, 0) with a target at (103, 4) is 5 blocks away and replans. An arrival with
     * no target or no terminal always replans.
     */
    private boolean shouldRequestRollingReplan(@Nullable FlightControlComputerBE fcc) {
        if (!isUsableGuidance(activeGuidance)) return false;
        Vec3 activeTerminal = activeGuidance == null || activeGuidance.waypoints().isEmpty() ? null : activeGuidance.waypoints().get(activeGuidance.waypoints().size() - 1);
        // Stuck recovery ignores whether the Nav Table target moved.
        if (fcc != null && activeTerminal != null && isFccStuckOnTerminalWaypoint(fcc, activeTerminal)) return true;
        if (!isFccRouteArrived()) return false;

        net.minecraft.world.phys.Vec3 currentTarget = fcc == null ? null : fcc.pathfinderNavTarget();
        if (currentTarget != null && activeTerminal != null) {
            double dx = activeTerminal.x - currentTarget.x;
            double dz = activeTerminal.z - currentTarget.z;
            double radius = ARRIVED_NAV_TARGET_REPLAN_RADIUS_BLOCKS;
            // Once we are at the target, only create the next route when the Nav
            // Table actually has a new target far enough away to matter.
            return (dx * dx + dz * dz) > radius * radius;
        }

        return true;
    }

    /**
     * Only provisional routes, those with a positive nextReplanTick, qualify, and only with a Nav
     * Table target. At least 160 ticks must have passed since the last recheck, and at most 48
     * blocks of route may remain from the VCC's waypoint.
     */
    private boolean shouldRequestProvisionalRouteRecheck(@Nullable FlightControlComputerBE fcc, long nowTick) {
        if (!isUsableGuidance(activeGuidance) || activeGuidance.nextReplanTick() <= 0L) return false;
        if (fcc == null || fcc.pathfinderNavTarget() == null) return false;
        if (lastProvisionalRouteRecheckTick != Long.MIN_VALUE
                && nowTick - lastProvisionalRouteRecheckTick < PROVISIONAL_ROUTE_RECHECK_INTERVAL_TICKS) return false;
        return activeRouteRemainingDistance() <= PROVISIONAL_ROUTE_RECHECK_DISTANCE_BLOCKS;
    }

    /**
     * A usable route is replanned when the VCC reports reversing or a hold, or when the scanner
     * shows an obstruction on the next waypoints.
     */
    private boolean shouldRequestReactiveReplan(PathScannerBE scanner) {
        if (!isUsableGuidance(activeGuidance)) return false;
        return isFccPathfinderStalledOrReversing() || isActiveRouteObstructed(scanner);
    }

    /**
     * Stuck means the VCC reports it is executing a route and sits at its last waypoint, while its
     * planning origin is still more than 12 blocks from that waypoint horizontally.
     */
    private boolean isFccStuckOnTerminalWaypoint(FlightControlComputerBE fcc, Vec3 activeTerminal) {
        if (linkedFccRouteWaypointCount <= 0) return false;
        if (linkedFccRouteWaypointIndex < linkedFccRouteWaypointCount - 1) return false;
        if (linkedFccStatus == null || !linkedFccStatus.startsWith("Executing scanner route")) return false;
        BlockPos origin = fcc.pathfinderPlanningOrigin();
        double dx = activeTerminal.x - (origin.getX() + 0.5D);
        double dz = activeTerminal.z - (origin.getZ() + 0.5D);
        double radius = Math.max(12.0D, 8.0D);
        return (dx * dx + dz * dz) > radius * radius;
    }

    /**
     * These status prefixes must match the strings the VCC reports through markFccGuidanceLink; a
     * different wording turns these checks off.
     */
    private boolean isFccRouteArrived() {
        return linkedFccStatus != null && linkedFccStatus.startsWith("Arrived scanner route");
    }

    private boolean isFccPathfinderStalledOrReversing() {
        if (linkedFccStatus == null) return false;
        return linkedFccStatus.startsWith("Reversing scanner route") || linkedFccStatus.startsWith("Hold:");
    }

    /**
     * Sums horizontal segment lengths from the VCC's clamped waypoint index to the end. A route of
     * fewer than two points returns infinity, which keeps the provisional recheck from firing.
     */
    private double activeRouteRemainingDistance() {
        if (activeGuidance == null || activeGuidance.waypoints().size() < 2) return Double.POSITIVE_INFINITY;
        int from = Math.max(0, Math.min(linkedFccRouteWaypointIndex, activeGuidance.waypoints().size() - 1));
        double total = 0.0D;
        Vec3 previous = activeGuidance.waypoints().get(from);
        for (int i = from + 1; i < activeGuidance.waypoints().size(); i++) {
            Vec3 next = activeGuidance.waypoints().get(i);
            total += Math.hypot(next.x - previous.x, next.z - previous.z);
            previous = next;
        }
        return total;
    }

    /**
     * Looks at up to 8 waypoints from the VCC's index in the scanner's cached chunk payloads,
     * skipping chunks that are missing, unloaded or have short payloads. A waypoint at x = -3.2
     * floors to -4, which falls in chunk -1 at local column 12; the cell byte sits at localZ * 16
     * + localX. A hazard bit in the 0x15 mask, or a blocked or unknown cell, counts as
     * obstruction.
     */
    private boolean isActiveRouteObstructed(PathScannerBE scanner) {
        if (scanner == null || activeGuidance == null || activeGuidance.waypoints().isEmpty()) return false;
        int from = Math.max(0, Math.min(linkedFccRouteWaypointIndex, activeGuidance.waypoints().size() - 1));
        int to = Math.min(activeGuidance.waypoints().size(), from + 8);
        for (int i = from; i < to; i++) {
            Vec3 waypoint = activeGuidance.waypoints().get(i);
            int x = (int) Math.floor(waypoint.x);
            int z = (int) Math.floor(waypoint.z);
            ChunkScanCacheEntry entry = scanner.getCacheEntry(x >> 4, z >> 4);
            if (entry == null || !entry.loaded()) continue;
            byte[] payload = entry.compressedCellPayload();
            if (payload == null || payload.length < 256) continue;
            int localX = Math.floorMod(x, 16);
            int localZ = Math.floorMod(z, 16);
            byte packed = payload[localZ * 16 + localX];
            Passability passability = PathPayloadDecoder.passability(packed);
            if ((PathPayloadDecoder.hazards(packed) & 0x15) != 0) return true;
            if (passability == Passability.BLOCKED || passability == Passability.UNKNOWN) return true;
        }
        return false;
    }

    /**
     * Without a miss in progress the old route may always be kept; once a miss has started it may
     * be kept for at most 160 ticks.
     */
    private boolean shouldKeepActiveGuidanceDuringTransientMiss(long nowTick) {
        if (noRouteSinceTick < 0L) return true;
        return nowTick - noRouteSinceTick <= TRANSIENT_NO_ROUTE_GRACE_TICKS;
    }

    /**
     * Raises routeScanSideChunks to the first capped step that exceeds the current width, which is
     * itself floored at the minimum. Returns true only when the width actually changed;
     * applyPlannedRoute uses that to choose between a forced and a plain retry.
     */
    private boolean advanceRouteScanSideChunks() {
        int current = Math.max(ROUTE_SCAN_MIN_SIDE_CHUNKS, routeScanSideChunks);
        for (int step : ROUTE_SCAN_SIDE_STEPS) {
            int candidate = Math.min(step, ROUTE_SCAN_MIN_SIDE_CHUNKS);
            if (candidate > current) {
                routeScanSideChunks = candidate;
                return true;
            }
        }

        if (current < ROUTE_SCAN_MIN_SIDE_CHUNKS) {
            routeScanSideChunks = ROUTE_SCAN_MIN_SIDE_CHUNKS;
            return true;
        }
        return false;
    }

    /**
     * A positive nextReplanTick marks a route the planner treats as provisional.
     */
    private static boolean isProvisionalGuidance(@Nullable RouteGuidance guidance) {
        return guidance != null && guidance.nextReplanTick() > 0L;
    }

    /**
     * Monitor mode, or a target within 0.01 blocks of the vehicle, keeps the fallback yaw.
     * Otherwise the yaw points at the target: a target due south gives 0, and one due east gives
     * atan2(-dx, 0) = -90.
     */
    private static float planningScanYaw(@Nullable FlightControlComputerBE fcc, BlockPos vehiclePos, float fallbackYaw, boolean routeMonitor) {
        if (routeMonitor || fcc == null || vehiclePos == null) return fallbackYaw;
        net.minecraft.world.phys.Vec3 target = fcc.pathfinderNavTarget();
        if (target == null) return fallbackYaw;
        double dx = target.x - (vehiclePos.getX() + 0.5D);
        double dz = target.z - (vehiclePos.getZ() + 0.5D);
        if (dx * dx + dz * dz < 0.0001D) return fallbackYaw;
        // Yaw toward the target in Minecraft's convention (south = 0).
        return wrapDegrees((float) Math.toDegrees(Math.atan2(-dx, dz)));
    }

    /**
     * Maps any angle into [-180, 180): 190 becomes -170, -190 becomes 170, and 180 becomes -180.
     */
    private static float wrapDegrees(float degrees) {
        float value = degrees % 360.0F;
        if (value >= 180.0F) value -= 360.0F;
        if (value < -180.0F) value += 360.0F;
        return value;
    }

    /**
     * Forward is held to 1..10 and side to 0..3. For example, a request for 12 forward and 5 side
     * becomes 10 by 3, a window 7 chunks wide; the loop then trims the side first and then the
     * forward reach while the area is above 91 chunks.
     */
    private VehicleScanRequest clampRouteWindow(int forwardChunks, int sideChunks) {
        int forward = clamp(forwardChunks, 1, 10);
        int side = clamp(sideChunks, 0, ROUTE_SCAN_MIN_SIDE_CHUNKS);
        while (forward * (side * 2 + 1) > 91) {
            if (side > ROUTE_SCAN_MIN_SIDE_CHUNKS) side--;
            else if (forward > 1) forward--;
            else break;
        }
        return new VehicleScanRequest(forward, side);
    }

    /**
     * Usable means positive confidence and at least two waypoints. A failed or single-point plan
     * fails this test, which is what triggers the replan, hold and grace logic.
     */
    private static boolean isUsableGuidance(@Nullable RouteGuidance guidance) {
        return guidance != null && guidance.confidence() > 0.0F && guidance.waypoints().size() >= 2;
    }

    public void markFccGuidanceLink(BlockPos fccPos, boolean accepted, String status) {
        markFccGuidanceLink(fccPos, accepted, status, 0, 0);
    }

    /**
     * Called by the VCC to report its status and progress along the route. A blank status gets a
     * default depending on acceptance; a negative count becomes 0, and the index is clamped into
     * the route, so index 9 of 5 waypoints is stored as 4. Only a visible change sends clients an
     * update.
     */
    public void markFccGuidanceLink(BlockPos fccPos, boolean accepted, String status, int routeWaypointIndex, int routeWaypointCount) {
        if (fccPos == null) return;
        String safeStatus = status == null || status.isBlank() ? (accepted ? "VCC accepted guidance" : "VCC rejected guidance") : status;
        int safeCount = Math.max(0, routeWaypointCount);
        int safeIndex = safeCount <= 0 ? 0 : Math.max(0, Math.min(routeWaypointIndex, safeCount - 1));
        boolean changed = !fccPos.equals(linkedFccPos)
                || !Objects.equals(linkedFccStatus, safeStatus)
                || linkedFccRouteWaypointIndex != safeIndex
                || linkedFccRouteWaypointCount != safeCount;
        linkedFccPos = fccPos.immutable();
        Level heartbeatLevel = this.level;
        linkedFccLastSeenTick = heartbeatLevel == null ? 0L : heartbeatLevel.getGameTime();
        linkedFccStatus = safeStatus;
        linkedFccRouteWaypointIndex = safeIndex;
        linkedFccRouteWaypointCount = safeCount;
        if (changed) markDirtyAndSync();
        else setChanged();
    }

    /**
     * Field-by-field equality used to decide whether a plan really changed the route; identical
     * references, including two nulls, match at once.
     */
    private static boolean sameGuidance(@Nullable RouteGuidance a, @Nullable RouteGuidance b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        return Objects.equals(a.routeId(), b.routeId())
                && Objects.equals(a.routeName(), b.routeName())
                && Objects.equals(a.waypoints(), b.waypoints())
                && Objects.equals(a.targetSpeeds(), b.targetSpeeds())
                && Objects.equals(a.safetyStops(), b.safetyStops())
                && Float.compare(a.confidence(), b.confidence()) == 0
                && Double.compare(a.routeCost(), b.routeCost()) == 0
                && a.hazardFlags() == b.hazardFlags();
    }

    /**
     * Returns false with no level or position, or when the scanner cannot be found. A scanner
     * whose id no longer matches the link clears everything. When paused, it only pushes the pause
     * to the scanner; otherwise it runs a full ingest.
     */
    public boolean refreshLinkedScanner() {
        if (level == null || linkedScannerPos == null) {
            return false;
        }
        PathScannerBE scanner = resolveLinkedScanner();
        if (scanner == null) {
            return false;
        }
        if (linkedScannerId != null && !linkedScannerId.equals(scanner.scannerId())) {
            clearLinkedScanner();
            return false;
        }
        scanner.setRemotePaused(remotePaused);
        if (remotePaused) {
            return true;
        }
        ingestScannerSummary(scanner, linkedScannerPos);
        return true;
    }

    public boolean isRemotePaused() {
        return remotePaused;
    }

    public void setRemotePaused(boolean paused) {
        // Re-sending an unchanged flag still pushes it to the scanner, keeping a reloaded or
        // replaced scanner in step with the computer.
        if (this.remotePaused == paused) {
            PathScannerBE scanner = resolveLinkedScanner();
            if (scanner != null) {
                scanner.setRemotePaused(paused);
            }
            return;
        }

        // Any change cancels the running job. Pausing drops the route and holds; resuming marks
        // the settings dirty and zeroes the computed tick, so the first ready ingest starts a job
        // without waiting.
        this.remotePaused = paused;
        plannerJobActive = false;
        plannerJobPhase = 0;
        plannerJobNavTarget = null;
        plannerJobPlannedRoute = null;
        if (paused) {
            activeGuidance = null;
            plannerStatus = "Paused by VCC";
            plannerStage = PlannerJobStage.HOLD;
            plannerProgressPercent = 0;
            plannerExpandedStates = 0;
            routeBufferPreservedDistance = 0.0D;
            routeBufferFreshDistance = 0.0D;
            routeBufferTotalDistance = 0.0D;
            routeBufferMerged = false;
        } else {
            plannerSettingsDirty = true;
            plannerLastComputedTick = 0L;
            plannerStatus = "Waiting for scanner";
            plannerStage = PlannerJobStage.WAITING_FOR_SCAN;
        }

        PathScannerBE scanner = resolveLinkedScanner();
        if (scanner != null) {
            scanner.setRemotePaused(paused);
        }
        markDirtyAndSync();
    }

    /**
     * Looks on a contraption first through SableBridge. A plain world lookup is tried only when
     * the position is loaded, so an unloaded scanner resolves to null rather than being looked up.
     */
    @Nullable
    private PathScannerBE resolveLinkedScanner() {
        if (level == null || linkedScannerPos == null) {
            return null;
        }

        BlockEntity be = SableBridge.getBlockEntityOnContraption(level, linkedScannerPos);
        if (!(be instanceof PathScannerBE) && level.isLoaded(linkedScannerPos)) {
            be = level.getBlockEntity(linkedScannerPos);
        }
        return be instanceof PathScannerBE scanner ? scanner : null;
    }

    /**
     * Same two-step lookup as the scanner, but only on the server; on clients it always returns
     * null.
     */
    @Nullable
    private FlightControlComputerBE resolveLinkedFcc() {
        if (!(this.level instanceof ServerLevel serverLevel) || linkedFccPos == null) {
            return null;
        }
        BlockEntity be = SableBridge.getBlockEntityOnContraption(serverLevel, linkedFccPos);
        if (!(be instanceof FlightControlComputerBE) && serverLevel.isLoaded(linkedFccPos)) {
            be = serverLevel.getBlockEntity(linkedFccPos);
        }
        return be instanceof FlightControlComputerBE fcc ? fcc : null;
    }

    /**
     * Paces the planner log: routine lines at most every 80 ticks, and forced lines, from replans,
     * changes, a queued scan or a non-READY stage, at most every 40 ticks.
     */
    private void logDebug(ServerLevel level, PathScannerBE scanner, boolean jobAdvanced, boolean stateChanged) {
        if (!pathfinderDebugLoggingEnabled()) {
            return;
        }
        boolean force = jobAdvanced || stateChanged || linkedQueueDepth > 0 || plannerStage != PlannerJobStage.READY;
        if (!force && lastDebugLogTick != Long.MIN_VALUE && level.getGameTime() - lastDebugLogTick < 80L) {
            return;
        }
        if (force && lastDebugLogTick != Long.MIN_VALUE && level.getGameTime() - lastDebugLogTick < 40L) {
            return;
        }
        lastDebugLogTick = level.getGameTime();
        CreateStats.LOGGER.info("[PFDEBUG/COMPUTER] pos={} replanned={} changed={} {} scanner={} routePts={}",
                this.worldPosition,
                jobAdvanced,
                stateChanged,
                debugLine(),
                scanner.debugLine(),
                routeWaypointSample(activeGuidance));
    }

    private static boolean pathfinderDebugLoggingEnabled() {
        return true;
    }

    public boolean isPlayerInInteractionRange(Player player) {
        return SableBridge.isPlayerInInteractionRangeFor(this, player);
    }

    /**
     * Maps the block centre through the sub-level to world space when the block is on one. A
     * missing or non-finite result falls back to the plain block centre.
     */
    private Vector3d interactionWorldCenter() {
        Object subLevel = SableBridge.subLevelAccessOf(this);
        if (subLevel != null) {
            Vector3d local = new Vector3d(worldPosition.getX() + 0.5D, worldPosition.getY() + 0.5D, worldPosition.getZ() + 0.5D);
            Vector3d world = SableBridge.localToWorld(subLevel, local);
            if (world != null && Double.isFinite(world.x) && Double.isFinite(world.y) && Double.isFinite(world.z)) {
                return world;
            }
        }
        return new Vector3d(worldPosition.getX() + 0.5D, worldPosition.getY() + 0.5D, worldPosition.getZ() + 0.5D);
    }

    /**
     * Always returns true so the goggle panel is shown. Without a VCC it lists only the header and
     * the no-VCC line; otherwise it shows heading, speed when finite, and the front-wheel state.
     */
    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        tooltip.add(Component.literal("  ").append(Component.literal("Pathfinder Computer").withStyle(ChatFormatting.GRAY)));

        if (!hasLinkedFcc()) {
            tooltip.add(Component.literal("    ").append(Component.literal("No VCC linked").withStyle(ChatFormatting.DARK_GRAY)));
            return true;
        }

        // Front direction (wheel-detected heading)
        if (Float.isNaN(linkedFccHeadingDeg)) {
            tooltip.add(Component.literal("    ").append(Component.literal("Front: unknown").withStyle(ChatFormatting.DARK_GRAY)));
        } else {
            String arrow   = goggleHeadingArrow(linkedFccHeadingDeg);
            String cardinal = goggleCardinalName(linkedFccHeadingDeg);
            tooltip.add(Component.literal("    ").append(
                    Component.literal(String.format("Front: %s %s (%.0f°)", arrow, cardinal, linkedFccHeadingDeg))
                            .withStyle(ChatFormatting.AQUA)));
        }

        // Speed
        if (Float.isFinite(linkedFccSpeedMs)) {
            tooltip.add(Component.literal("    ").append(
                    Component.literal(String.format("Speed: %.1f m/s", linkedFccSpeedMs))
                            .withStyle(ChatFormatting.WHITE)));
        }

        // Wheel status
        tooltip.add(Component.literal("    ").append(
                Component.literal(linkedFccHasFrontWheels ? "Wheels: front set ✔" : "Wheels: front not set ⚠")
                        .withStyle(linkedFccHasFrontWheels ? ChatFormatting.GREEN : ChatFormatting.YELLOW)));

        return true;
    }

    /**
     * Snaps the heading to the nearest of eight 45-degree sectors starting at south: -90
     * normalises to 270, giving index 6, and 350 rounds to 8, which wraps to 0. goggleCardinalName
     * below uses the same indexing for its letters.
     */
    private static String goggleHeadingArrow(float degrees) {
        float norm = ((degrees % 360f) + 360f) % 360f;
        int idx = Math.round(norm / 45f) % 8;
        String[] a = {"↓", "↙", "←", "↖", "↑", "↗", "→", "↘"};
        return a[idx];
    }

    private static String goggleCardinalName(float degrees) {
        float norm = ((degrees % 360f) + 360f) % 360f;
        int idx = Math.round(norm / 45f) % 8;
        String[] c = {"S", "SW", "W", "NW", "N", "NE", "E", "SE"};
        return c[idx];
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.create_stats.pathfinder_computer");
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        return new PathfinderComputerMenu(id, inventory, this);
    }

    /**
     * Writes the settings, mirrored counters, planner state and VCC mirror. The active route is
     * not written here; only getUpdateTag adds it, so loading saved data leaves activeGuidance
     * null.
     */
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        feConsumer.save(tag);
        tag.putInt("Version", SCHEMA_VERSION);
        tag.putUUID("ComputerId", computerId);
        if (linkedScannerPos != null) {
            tag.putLong("LinkedScannerPos", linkedScannerPos.asLong());
        }
        if (linkedScannerId != null) {
            tag.putUUID("LinkedScannerId", linkedScannerId);
        }
        tag.putLong("LinkedLastSeen", linkedScannerLastSeenTick);
        tag.putLong("LinkedScanTick", linkedScannerScanTick);
        tag.putInt("LinkedExpected", linkedExpectedChunks);
        tag.putInt("LinkedLoaded", linkedLoadedChunks);
        tag.putInt("LinkedUnknown", linkedUnknownChunks);
        tag.putInt("LinkedPassable", linkedPassableCells);
        tag.putInt("LinkedMarginal", linkedMarginalCells);
        tag.putInt("LinkedBlocked", linkedBlockedCells);
        tag.putInt("LinkedQueue", linkedQueueDepth);
        tag.putInt("LinkedProcessed", linkedLastProcessedChunks);
        tag.putString("PlannerStatus", plannerStatus);
        tag.putInt("PlannerInspected", plannerInspectedCells);
        tag.putInt("PlannerUsable", plannerUsableCells);
        tag.putInt("PlannerBlocked", plannerBlockedCells);
        tag.putInt("PlannerHazards", plannerHazardFlags);
        tag.putString("PlannerStage", plannerStage.name());
        tag.putInt("PlannerProgress", plannerProgressPercent);
        tag.putInt("PlannerExpanded", plannerExpandedStates);
        tag.putLong("PlannerComputed", plannerLastComputedTick);
        tag.putLong("RouteGeneration", routeGeneration);
        tag.putDouble("RouteBufferPreserved", routeBufferPreservedDistance);
        tag.putDouble("RouteBufferFresh", routeBufferFreshDistance);
        tag.putDouble("RouteBufferTotal", routeBufferTotalDistance);
        tag.putBoolean("RouteBufferMerged", routeBufferMerged);
        tag.putLong("NoRouteSince", noRouteSinceTick);
        tag.putFloat("MaxGuidanceSpeed", maxGuidanceSpeed);
        tag.putFloat("CornerClearanceExtra", cornerClearanceExtraBlocks);
        tag.putInt("RouteScanSideChunks", routeScanSideChunks);
        tag.putBoolean("RemotePaused", remotePaused);
        if (linkedFccPos != null) {
            tag.putLong("LinkedFccPos", linkedFccPos.asLong());
        }
        tag.putLong("LinkedFccSeen", linkedFccLastSeenTick);
        tag.putString("LinkedFccStatus", linkedFccStatus);
        tag.putInt("LinkedFccWaypointIndex", linkedFccRouteWaypointIndex);
        tag.putInt("LinkedFccWaypointCount", linkedFccRouteWaypointCount);
        // Unknown heading and speed are left out, and loadAdditional reads the missing keys back
        // as NaN.
        if (Float.isFinite(linkedFccHeadingDeg)) tag.putFloat("LinkedFccHeadingDeg", linkedFccHeadingDeg);
        if (Float.isFinite(linkedFccSpeedMs)) tag.putFloat("LinkedFccSpeedMs", linkedFccSpeedMs);
        tag.putBoolean("LinkedFccHasFrontWheels", linkedFccHasFrontWheels);
    }

    /**
     * Also applies client sync tags. Ranges are enforced on read: progress is clamped to 0..100,
     * counts and distances to non-negatives, and speed and clearance to their ladders. Missing
     * strings fall back to their defaults, and the dirty flag is always cleared.
     */
    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        feConsumer.load(tag);
        computerId = tag.hasUUID("ComputerId") ? tag.getUUID("ComputerId") : UUID.randomUUID();
        linkedScannerPos = tag.contains("LinkedScannerPos") ? BlockPos.of(tag.getLong("LinkedScannerPos")) : null;
        linkedScannerId = tag.hasUUID("LinkedScannerId") ? tag.getUUID("LinkedScannerId") : null;
        linkedScannerLastSeenTick = tag.getLong("LinkedLastSeen");
        linkedScannerScanTick = tag.getLong("LinkedScanTick");
        linkedExpectedChunks = tag.getInt("LinkedExpected");
        linkedLoadedChunks = tag.getInt("LinkedLoaded");
        linkedUnknownChunks = tag.getInt("LinkedUnknown");
        linkedPassableCells = tag.getInt("LinkedPassable");
        linkedMarginalCells = tag.getInt("LinkedMarginal");
        linkedBlockedCells = tag.getInt("LinkedBlocked");
        linkedQueueDepth = tag.getInt("LinkedQueue");
        linkedLastProcessedChunks = tag.getInt("LinkedProcessed");
        activeGuidance = tag.contains("ActiveGuidance") ? RouteGuidance.load(tag.getCompound("ActiveGuidance")) : null;
        plannerStatus = tag.contains("PlannerStatus", Tag.TAG_STRING) ? tag.getString("PlannerStatus") : "Waiting for scanner";
        plannerInspectedCells = tag.getInt("PlannerInspected");
        plannerUsableCells = tag.getInt("PlannerUsable");
        plannerBlockedCells = tag.getInt("PlannerBlocked");
        plannerHazardFlags = tag.getInt("PlannerHazards");
        plannerStage = PlannerJobStage.safeValueOf(tag.getString("PlannerStage"), PlannerJobStage.WAITING_FOR_SCAN);
        plannerProgressPercent = Math.max(0, Math.min(100, tag.getInt("PlannerProgress")));
        plannerExpandedStates = Math.max(0, tag.getInt("PlannerExpanded"));
        plannerLastComputedTick = tag.getLong("PlannerComputed");
        routeGeneration = Math.max(0L, tag.getLong("RouteGeneration"));
        routeBufferPreservedDistance = Math.max(0.0D, tag.getDouble("RouteBufferPreserved"));
        routeBufferFreshDistance = Math.max(0.0D, tag.getDouble("RouteBufferFresh"));
        routeBufferTotalDistance = Math.max(0.0D, tag.getDouble("RouteBufferTotal"));
        routeBufferMerged = tag.getBoolean("RouteBufferMerged");
        noRouteSinceTick = tag.contains("NoRouteSince") ? tag.getLong("NoRouteSince") : -1L;
        maxGuidanceSpeed = tag.contains("MaxGuidanceSpeed") ? clamp(tag.getFloat("MaxGuidanceSpeed"), MIN_GUIDANCE_SPEED, MAX_GUIDANCE_SPEED) : 8.0F;
        cornerClearanceExtraBlocks = tag.contains("CornerClearanceExtra") ? clamp(tag.getFloat("CornerClearanceExtra"), MIN_CORNER_CLEARANCE_EXTRA_BLOCKS, MAX_CORNER_CLEARANCE_EXTRA_BLOCKS) : 0.0F;
        // Clamped with the minimum as both bounds, so any saved width loads as
        // ROUTE_SCAN_MIN_SIDE_CHUNKS.
        routeScanSideChunks = tag.contains("RouteScanSideChunks") ? clamp(tag.getInt("RouteScanSideChunks"), ROUTE_SCAN_MIN_SIDE_CHUNKS, ROUTE_SCAN_MIN_SIDE_CHUNKS) : ROUTE_SCAN_MIN_SIDE_CHUNKS;
        remotePaused = tag.getBoolean("RemotePaused");
        plannerSettingsDirty = false;
        linkedFccPos = tag.contains("LinkedFccPos") ? BlockPos.of(tag.getLong("LinkedFccPos")) : null;
        linkedFccLastSeenTick = tag.getLong("LinkedFccSeen");
        linkedFccStatus = tag.contains("LinkedFccStatus", Tag.TAG_STRING) ? tag.getString("LinkedFccStatus") : "No VCC linked";
        linkedFccRouteWaypointCount = Math.max(0, tag.getInt("LinkedFccWaypointCount"));
        // The count is read first, so the index can be clamped against it: a saved index of 7 with
        // a count of 5 loads as 4.
        linkedFccRouteWaypointIndex = linkedFccRouteWaypointCount <= 0 ? 0 : Math.max(0, Math.min(tag.getInt("LinkedFccWaypointIndex"), linkedFccRouteWaypointCount - 1));
        linkedFccHeadingDeg = tag.contains("LinkedFccHeadingDeg") ? tag.getFloat("LinkedFccHeadingDeg") : Float.NaN;
        linkedFccSpeedMs = tag.contains("LinkedFccSpeedMs") ? tag.getFloat("LinkedFccSpeedMs") : Float.NaN;
        linkedFccHasFrontWheels = tag.getBoolean("LinkedFccHasFrontWheels");
    }

    /**
     * Adds the active route to the saved fields for clients, but only when its confidence is
     * positive; otherwise the client's loadAdditional clears its copy.
     */
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        saveAdditional(tag, registries);
        if (activeGuidance != null && activeGuidance.confidence() > 0.0F) {
            tag.put("ActiveGuidance", activeGuidance.save());
        }
        return tag;
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        loadAdditional(tag, registries);
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet carries this block entity's update tag, so clients receive the saved fields
        // together with the active route.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet, HolderLookup.Provider registries) {
        // A packet without a tag leaves the client state unchanged.
        CompoundTag tag = packet.getTag();
        if (tag != null) {
            loadAdditional(tag, registries);
        }
    }

    /**
     * Marks the block for saving and, on the server, sends a block update so clients get a fresh
     * update packet. Recording the time here is what lets the heartbeat count from the last real
     * sync.
     */
    public void markDirtyAndSync() {
        setChanged();
        if (level instanceof ServerLevel serverLevel) {
            lastHeartbeatSyncTick = serverLevel.getGameTime();
            serverLevel.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static String shortId(@Nullable UUID id) {
        // Shows the first 8 characters of the UUID, its first hyphen-free group.
        return id == null ? "none" : id.toString().substring(0, 8);
    }

    private static String formatVec(@Nullable Vec3 vec) {
        if (vec == null) return "none";
        return String.format(Locale.ROOT, "%.1f,%.1f,%.1f", vec.x, vec.y, vec.z);
    }

    /**
     * Shows up to the first 4 waypoints and then the last: 10 waypoints print 0 to 3, then "... |
     * 9:" with the final point.
     */
    private static String routeWaypointSample(@Nullable RouteGuidance guidance) {
        if (guidance == null || guidance.waypoints().isEmpty()) {
            return "none";
        }
        int count = guidance.waypoints().size();
        int visible = Math.min(4, count);
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < visible; i++) {
            if (i > 0) {
                builder.append(" | ");
            }
            builder.append(i).append(':').append(formatVec(guidance.waypoints().get(i)));
        }
        if (count > visible) {
            builder.append(" | ... | ").append(count - 1).append(':').append(formatVec(guidance.waypoints().get(count - 1)));
        }
        return builder.toString();
    }

    /**
     * VehicleScanRequest carries the clamped window size; MergedRoute carries a splice result and
     * its distances; PlanGate carries a gate decision with its status text.
     */
    private record VehicleScanRequest(int forwardChunks, int sideChunks) {}
    private record MergedRoute(@Nullable RouteGuidance guidance, double preservedDistance, double freshDistance, double totalDistance, boolean merged) {}
    private record PlanGate(boolean allowed, String status) {}
}
