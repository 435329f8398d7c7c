/*
 * Runs a wall-mounted board for one linked train station, showing delivery orders, cargo, a train
 * roster and a log of train visits. Boards that face the same way merge into a rectangular
 * multiblock. One controller block owns the station link, the FE buffer and all refreshed data;
 * member blocks forward power and snapshot requests to it. Each server tick the controller
 * charges, checks power and counts down a cooldown, then pays an energy burst and calls
 * refreshSummary. That method probes the station, records arrivals and departures, rebuilds the
 * snapshot and syncs to clients only when a hash signature changes. Disk and client state both
 * load through loadAdditional.
 */
package com.alsator.blockentity;

import com.alsator.advancement.ModAdvancements;
import com.alsator.antenna.AntennaRange;
import com.alsator.antenna.AntennaTier;
import com.alsator.antenna.RangeAttachment;
import com.alsator.block.DispatchBoardBlock;
import com.alsator.dispatch.BoardTier;
import com.alsator.dispatch.DispatchBoardSnapshot;
import com.alsator.power.FeConsumer;
import com.alsator.power.FePowerFx;
import com.alsator.power.FeProfiles;
import com.alsator.power.IFeConsumer;
import com.alsator.train.egg.ManifestEgg;
import com.alsator.train.manifest.DeliveryOrderBoardView;
import com.alsator.train.manifest.DeliveryOrderHistoryEntry;
import com.alsator.train.manifest.DeliveryOrderLineView;
import com.alsator.train.manifest.FreightManifest;
import com.alsator.train.manifest.FreightManifestResourceKey;
import com.alsator.train.manifest.FreightManifestStationResolver;
import com.alsator.train.manifest.FreightStationCargoView;
import com.alsator.train.manifest.FreightStationLink;
import com.alsator.train.manifest.StationTrainRoster;
import com.alsator.train.manifest.TrainSummarySnapshot;
import com.alsator.train.manifest.TrainVisitRecord;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.station.GlobalStation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Implements RangeAttachment so an antenna tier can widen the player's direct interaction range,
 * and IFeConsumer so power logic reaches the buffer through feConsumer().
 */
public class DispatchBoardBE extends BlockEntity implements RangeAttachment, IFeConsumer {

    // === FE (powered block) ===
    private final FeConsumer feConsumer = FeConsumer.forBlockEntity(this, FeProfiles.settings("dispatchBoard"));

    /**
     * A member resolves to its controller's buffer, so neighbor charging and power checks all land
     * on one shared buffer. If the controller can't be found, getControllerBE returns this block
     * and the block's own buffer is used.
     */
    @Override
    public FeConsumer feConsumer() {
        if (!isController) {
            DispatchBoardBE be = getControllerBE();
            if (be != null && be != this) return be.feConsumer;
        }
        return feConsumer;
    }

    public static final String TAG_STATION_LINK = "StationLink";
    private static final String TAG_TRAIN_PRESENT = "TrainPresent";
    private static final String TAG_ARRIVAL_TRACKING_ACTIVE = "ArrivalTrackingActive";
    private static final String TAG_TRAIN_NAME = "TrainName";
    private static final String TAG_SUMMARY_STATUS = "SummaryStatus";
    private static final String TAG_TOTAL_ORDERS = "TotalOrders";
    private static final String TAG_COMPLETED_ORDERS = "CompletedOrders";
    private static final String TAG_DISMISSED_ORDERS = "DismissedOrders";
    private static final String TAG_MANIFEST_SHOW_UNTIL = "ManifestShowUntil";
    /**
     * Refresh periods in ticks: 40 while no train is present and 10 while one is, so the board
     * updates faster during a visit.
     */
    private static final int REFRESH_IDLE_TICKS = 40;
    private static final int REFRESH_ACTIVE_TICKS = 10;
    /** Max age in ticks for screen-open refresh requests accepted as fresh enough */
    private static final int SCREEN_REFRESH_MAX_AGE_TICKS = 5;
    /** Max age for roster requests from the screen */
    private static final int SCREEN_ROSTER_MAX_AGE_TICKS = 20;
    /**
     * Status text for any board without a link; it also seeds the initial cargo view and delivery
     * board.
     */
    private static final String UNLINKED_STATUS = "Dispatch board is not linked.";

    private FreightStationLink stationLink = new FreightStationLink();
    private boolean trainPresent;
    private boolean arrivalTrackingActive;
    private String trainName = "";
    private String summaryStatus = UNLINKED_STATUS;
    private int totalOrders;
    private int completedOrders;
    private int dismissedOrders;
    private FreightManifest manifest = new FreightManifest();
    private FreightStationCargoView cargoView = FreightStationCargoView.unavailable(UNLINKED_STATUS);
    private DeliveryOrderBoardView deliveryBoard = DeliveryOrderBoardView.empty(0L, UNLINKED_STATUS);
    private StationTrainRoster stationRoster = StationTrainRoster.empty(0L);
    /**
     * Null until first needed; getBoardSnapshot builds it lazily, and loadAdditional clears it so
     * it is rebuilt from the loaded data.
     */
    private DispatchBoardSnapshot boardSnapshot;

    /**
     * Caps both width and height of the rectangle that detectAndFormMultiblock will accept as one
     * wall.
     */
    public static final int MAX_WALL_SIZE = 8;
    /**
     * Visit history is kept newest-first and trimmed from the end to this many records.
     */
    public static final int MAX_VISIT_HISTORY = 24;

    private List<TrainVisitRecord> visitHistory = new ArrayList<>();
    /**
     * Id of the train present at the previous refresh; trackTrainVisit compares it with the
     * current one to detect an arrival or a departure.
     */
    private UUID lastSeenTrainId;
    private long manifestShowUntil;

    private boolean isController;
    private BlockPos controllerPos;
    private int multiblockWidth;
    private int multiblockHeight;
    /**
     * Ticks left until the next tick-driven refresh; tick decrements it once per controller tick.
     */
    private int refreshCooldown;
    /** Heavyweight station-roster rebuild is rate-limited separately from delivery summary refreshes. */
    private static final int ROSTER_REFRESH_INTERVAL_TICKS = 100;
    /**
     * Unlike refreshCooldown, this counts down by the ticks elapsed between refreshes, inside
     * refreshSummary, not once per tick.
     */
    private int rosterCooldown;
    /**
     * Long.MIN_VALUE means never refreshed. It forces refreshSummaryIfStale to run, and it makes
     * refreshSummary treat the roster interval as fully elapsed.
     */
    private long lastRefreshTick = Long.MIN_VALUE;
    /**
     * Sentinel that makes the next refresh send to clients, unless the new hash happens to equal
     * it.
     */
    private int lastSyncSignature = Integer.MIN_VALUE;
    /**
     * Post-load validation runs once per load; while a needed chunk is missing it retries,
     * counting those ticks up to POST_LOAD_RETRY_MAX.
     */
    private boolean postLoadValidated = false;
    private int postLoadRetryTicks = 0;
    private static final int POST_LOAD_RETRY_MAX = 20;

    private AntennaTier antennaTier = AntennaTier.NONE;

    /**
     * Every board starts as a standalone 1x1 controller of itself until detectAndFormMultiblock or
     * loaded data says otherwise.
     */
    public DispatchBoardBE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        this.isController = true;
        this.controllerPos = pos;
        this.multiblockWidth = 1;
        this.multiblockHeight = 1;
        this.antennaTier = AntennaTier.NONE;
        // Staggers the first refresh: floorMod keeps even a negative hash in 0..39, so the first
        // refresh lands 1 to 40 ticks after creation. This spreads out boards placed or loaded
        // together.
        this.refreshCooldown = Math.floorMod(pos.hashCode(), REFRESH_IDLE_TICKS) + 1;
        // A cooldown of 1 lets the first refresh that resolves a station capture the roster at
        // once.
        this.rosterCooldown = 1;
    }

    public void tick() {
        if (level == null || level.isClientSide()) {
            return;
        }
        // Validation comes first so a member or controller whose saved layout no longer matches
        // the world re-forms before it charges or refreshes.
        if (!postLoadValidated) runPostLoadValidation();
        // Every board, controller or member, is a parasitic draw point:
        // its own neighbors power it directly; members hand the charge on
        // to the controller.
        FePowerFx.chargeFromNeighbors(level, worldPosition, feConsumer());
        // Members end here after donating charge; only the controller services power and refreshes
        // data.
        if (!isController) {
            return;
        }
        // serviceTick's result gates everything below; the state-transition handling runs every
        // controller tick, powered or not, before the early return.
        boolean powered = feConsumer.serviceTick(true);
        FePowerFx.handleTransition(level, worldPosition, feConsumer);
        if (!powered) {
            return; // browning out — data freezes like an unpowered display
        }
        // Pre-decrement: a cooldown of 1 refreshes on this very tick, which is why resets
        // elsewhere use 1.
        if (--refreshCooldown > 0) {
            return;
        }
        // The refresh is the recurring cost of the board, paid in bursts.
        if (!feConsumer.spendBurst()) {
            refreshCooldown = 1; // starved — retry until the charge catches up
            return;
        }
        refreshSummary();
        // Picks the next period from the summary just applied, e.g. a train present gives 10
        // ticks, otherwise 40.
        refreshCooldown = trainPresent ? REFRESH_ACTIVE_TICKS : REFRESH_IDLE_TICKS;
    }

    /**
     * Screen-open path that refreshes without a power check or burst cost. It skips only when the
     * last refresh was under 5 game ticks ago, e.g. last at 200 and now 203 skips. The
     * never-refreshed sentinel or a null level always refreshes.
     */
    public void refreshSummaryIfStale() {
        if (level != null && lastRefreshTick != Long.MIN_VALUE
                && level.getGameTime() - lastRefreshTick < SCREEN_REFRESH_MAX_AGE_TICKS) {
            return;
        }
        refreshSummary();
    }

    /**
     * Rebuilds only the associated-trains roster, for the open dispatch screen.
     * Skipped while the last capture is younger than SCREEN_ROSTER_MAX_AGE_TICKS.
     */
    public void refreshRosterForScreenIfStale() {
        if (level == null || level.isClientSide() || level.getServer() == null || !stationLink.isLinked()) {
            return;
        }
        long now = level.getGameTime();
        // A capture tick of 0 counts as never captured. Example: captured at 1000, now 1015, so 15
        // < 20 and the capture is skipped.
        if (stationRoster.getCaptureTick() > 0L && now - stationRoster.getCaptureTick() < SCREEN_ROSTER_MAX_AGE_TICKS) {
            return;
        }
        ServerLevel stationLevel = FreightManifestStationResolver.resolveStationLevel(level.getServer(), stationLink);
        if (stationLevel == null) {
            // An unresolvable level still stamps an empty roster with the current tick, so
            // repeated screen requests in the next 20 ticks are skipped too.
            stationRoster = StationTrainRoster.empty(now);
            rebuildSnapshot();
            return;
        }
        GlobalStation station = FreightManifestStationResolver.resolveStation(stationLevel, stationLink);
        if (station == null) {
            stationRoster = StationTrainRoster.empty(now);
            rebuildSnapshot();
            return;
        }
        // Falls back to the name stored in the link when the live station has none.
        String stationName = station.name != null ? station.name : stationLink.getStationName();
        // The capture takes the visit history, so the roster can draw on past arrivals as well as
        // live trains.
        stationRoster = StationTrainRoster.capture(level.getServer(), station, stationName, visitHistory, now);
        rebuildSnapshot();
    }

    public boolean isController() {
        return isController;
    }

    public BlockPos getControllerPos() {
        return controllerPos;
    }

    /**
     * Never returns null. It falls back to this block when the stored controller is missing, is
     * not a board, or is no longer a controller, so callers can always treat the result as a
     * board.
     */
    public DispatchBoardBE getControllerBE() {
        if (isController) {
            return this;
        }
        if (level != null && controllerPos != null) {
            BlockEntity be = level.getBlockEntity(controllerPos);
            if (be instanceof DispatchBoardBE dbe && dbe.isController()) {
                return dbe;
            }
        }
        return this;
    }

    public int getMultiblockWidth() {
        return multiblockWidth;
    }

    public int getMultiblockHeight() {
        return multiblockHeight;
    }

    /**
     * Lists the wall's positions from controllerPos, stepping right (counter-clockwise of facing)
     * and up. Example: a 3x2 board facing north steps west, giving origin, origin.west(1),
     * origin.west(2), and the same three one block higher. A member uses its controller's
     * position, so it lists the whole wall too.
     */
    public List<BlockPos> getMultiblockMembers() {
        List<BlockPos> members = new ArrayList<>();
        BlockPos origin = controllerPos != null ? controllerPos : worldPosition;
        // Without a level, a valid size or a facing, only this block's own position is returned.
        if (level == null || multiblockWidth <= 0 || multiblockHeight <= 0) {
            members.add(worldPosition);
            return members;
        }
        BlockState state = getBlockState();
        if (!state.hasProperty(DispatchBoardBlock.FACING)) {
            members.add(worldPosition);
            return members;
        }
        Direction facing = state.getValue(DispatchBoardBlock.FACING);
        Direction right = facing.getCounterClockWise();
        for (int vy = 0; vy < multiblockHeight; vy++) {
            for (int hx = 0; hx < multiblockWidth; hx++) {
                members.add(origin.relative(right, hx).above(vy));
            }
        }
        return members;
    }

    /**
     * Uses the controller's dimension and antenna tier around a base of 64 blocks. It returns true
     * if the player is within range of the center of any member block, so large walls can be
     * reached from farther along their face. Squared distances avoid a square root.
     */
    public boolean isPlayerInInteractionRange(Player player) {
        DispatchBoardBE controller = getControllerBE();
        double range = AntennaRange.directRange(
                controller.getLevel() != null ? controller.getLevel().dimension() : null,
                64.0,
                controller.getAntennaTier());
        for (BlockPos pos : controller.getMultiblockMembers()) {
            if (player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= range * range) {
                return true;
            }
        }
        return false;
    }

    @Override
    public AntennaTier getAntennaTier() {
        return antennaTier;
    }

    @Override
    public void setAntennaTier(AntennaTier tier) {
        // Null is normalized to NONE, and an unchanged tier returns early so no save or update
        // packet is sent.
        AntennaTier next = tier == null ? AntennaTier.NONE : tier;
        if (antennaTier == next) return;
        antennaTier = next;
        notifyUpdate();
    }

    /**
     * Re-forms the wall that contains this block. It flood-fills same-facing boards in the wall's
     * plane, finds the largest rectangle among them, and makes that rectangle one multiblock.
     * Every other connected board becomes a standalone 1x1 controller. Server side only, and the
     * block must have a facing.
     */
    public void detectAndFormMultiblock() {
        if (level == null || level.isClientSide()) return;
        BlockState state = getBlockState();
        if (!state.hasProperty(DispatchBoardBlock.FACING)) return;

        Direction facing = state.getValue(DispatchBoardBlock.FACING);
        Direction right = facing.getCounterClockWise();
        Set<BlockPos> connected = new HashSet<>();
        Queue<BlockPos> queue = new LinkedList<>();
        queue.add(worldPosition);
        connected.add(worldPosition);

        // Breadth-first search over the four in-plane neighbors (left, right, up, down); blocks in
        // front of or behind the wall are never joined, nor are boards facing another way.
        while (!queue.isEmpty()) {
            BlockPos cur = queue.poll();
            for (Direction dir : new Direction[]{right, right.getOpposite(), Direction.UP, Direction.DOWN}) {
                BlockPos nearby = cur.relative(dir);
                if (connected.contains(nearby)) continue;
                BlockEntity be = level.getBlockEntity(nearby);
                if (be instanceof DispatchBoardBE) {
                    BlockState otherState = be.getBlockState();
                    if (otherState.hasProperty(DispatchBoardBlock.FACING)
                            && otherState.getValue(DispatchBoardBlock.FACING) == facing) {
                        connected.add(nearby);
                        queue.add(nearby);
                    }
                }
            }
        }

        // Any connected block serves as the anchor; all later coordinates are relative to it, so
        // hx and vy may be negative.
        BlockPos anyPos = connected.iterator().next();
        long anchorOffset = dotAlongAxis(anyPos, right);
        long ay = anyPos.getY();

        Set<Long> occupied = new HashSet<>();
        int maxHx = Integer.MIN_VALUE, minHx = Integer.MAX_VALUE;
        int maxVy = Integer.MIN_VALUE, minVy = Integer.MAX_VALUE;
        for (BlockPos pos : connected) {
            // hx is the signed offset along the right axis and vy the offset in height, giving a
            // 2D grid of the wall face.
            int hx = (int) (dotAlongAxis(pos, right) - anchorOffset);
            int vy = (int) (pos.getY() - ay);
            occupied.add(packHV(hx, vy));
            maxHx = Math.max(maxHx, hx);
            minHx = Math.min(minHx, hx);
            maxVy = Math.max(maxVy, vy);
            minVy = Math.min(minVy, vy);
        }

        // Largest-rectangle search: each occupied cell is tried as the bottom-left corner, growing
        // height row by row. Width shrinks to the shortest run of occupied cells in the rows so
        // far. Example: row 0 holds hx 0..2 and row 1 holds hx 0..1; from (0,0), h=1 gives area 3,
        // then h=2 gives width 2 and area 4, so the result is 2x2.
        int bestHx = minHx;
        int bestVy = minVy;
        int bestW = 1;
        int bestH = 1;
        int bestArea = 0;

        for (int vy = minVy; vy <= maxVy; vy++) {
            for (int hx = minHx; hx <= maxHx; hx++) {
                if (!occupied.contains(packHV(hx, vy))) continue;
                // Width is limited by the bounding box and by MAX_WALL_SIZE; the height loop below
                // is capped the same way.
                int maxW = Math.min(maxHx - hx + 1, MAX_WALL_SIZE);
                for (int h = 1; h <= Math.min(maxVy - vy + 1, MAX_WALL_SIZE); h++) {
                    int w = 0;
                    for (int d = 0; d < maxW; d++) {
                        // Scans the top row of the candidate, row vy+h-1, counting contiguous
                        // occupied cells from hx.
                        if (occupied.contains(packHV(hx + d, vy + h - 1))) {
                            w = d + 1;
                        } else {
                            break;
                        }
                    }
                    maxW = Math.min(maxW, w);
                    // The new row has no occupied cell at hx, so no taller rectangle can start
                    // from this corner.
                    if (maxW == 0) break;
                    int area = maxW * h;
                    // Strict > keeps the first rectangle found among equal areas, which is the one
                    // with the lowest vy and then the lowest hx.
                    if (area > bestArea) {
                        bestArea = area;
                        bestW = maxW;
                        bestH = h;
                        bestHx = hx;
                        bestVy = vy;
                    }
                }
            }
        }

        int fw = bestW;
        int fh = bestH;
        int fBase = bestHx;
        int fBottom = bestVy;
        // Only connected blocks inside the chosen rectangle join; the rest are reset to standalone
        // boards below.
        Set<BlockPos> exactMembers = new HashSet<>();
        for (BlockPos pos : connected) {
            int hx = (int) (dotAlongAxis(pos, right) - anchorOffset);
            int vy = (int) (pos.getY() - ay);
            if (hx >= fBase && hx < fBase + fw && vy >= fBottom && vy < fBottom + fh) {
                exactMembers.add(pos);
            }
        }

        // The controller is the block with the lowest Y and then the lowest position along the
        // right axis. That is the rectangle's bottom corner from which getMultiblockMembers steps
        // right and up, so member lists computed from it match the rectangle.
        BlockPos newController = exactMembers.stream()
                .min(Comparator.comparing((BlockPos p) -> p.getY())
                        .thenComparing(p -> (long) dotAlongAxis(p, right)))
                .orElse(worldPosition);

        // Link priority: the new controller's own link wins over all others. Otherwise a
        // former controller's link overrides any other, and failing that the first linked member
        // visited (HashSet order) is kept. The antenna tier is raised from every member.
        FreightStationLink inheritedLink = null;
        boolean controllerLinked = false;
        AntennaTier bestTier = AntennaTier.NONE;
        for (BlockPos pos : exactMembers) {
            BlockEntity be = level.getBlockEntity(pos);
            if (!(be instanceof DispatchBoardBE dbe)) continue;
            if (dbe.antennaTier.ordinal() > bestTier.ordinal()) {
                bestTier = dbe.antennaTier;
            }
            if (dbe.stationLink.isLinked()) {
                if (pos.equals(newController)) {
                    inheritedLink = dbe.stationLink;
                    controllerLinked = true;
                } else if (!controllerLinked && (inheritedLink == null || dbe.isController)) {
                    inheritedLink = dbe.stationLink;
                }
            }
        }

        for (BlockPos pos : connected) {
            BlockEntity be = level.getBlockEntity(pos);
            if (!(be instanceof DispatchBoardBE dbe)) continue;

            if (exactMembers.contains(pos)) {
                // Rectangle members all point at the new controller and take its size; only the
                // controller gets the inherited link copy and any higher tier.
                dbe.isController = pos.equals(newController);
                dbe.controllerPos = newController;
                dbe.multiblockWidth = fw;
                dbe.multiblockHeight = fh;
                if (dbe.isController) {
                    if (inheritedLink != null) {
                        dbe.stationLink = inheritedLink.copy();
                    }
                    if (bestTier.ordinal() > dbe.antennaTier.ordinal()) {
                        dbe.antennaTier = bestTier;
                    }
                    // Resets the refresh sentinels so the next controller tick refreshes and the
                    // result is sent to clients even if unchanged.
                    dbe.refreshCooldown = 1;
                    dbe.lastRefreshTick = Long.MIN_VALUE;
                    dbe.lastSyncSignature = Integer.MIN_VALUE;
                }
            } else {
                // Boards left outside the rectangle become their own 1x1 controllers and keep
                // whatever link they had.
                dbe.isController = true;
                dbe.controllerPos = pos;
                dbe.multiblockWidth = 1;
                dbe.multiblockHeight = 1;
            }

            dbe.setChanged();
            // Flag 3 notifies neighbors and sends the new layout to clients. Capabilities are
            // invalidated because feConsumer() now resolves to a different buffer for this
            // position.
            level.sendBlockUpdated(pos, dbe.getBlockState(), dbe.getBlockState(), 3);
            level.invalidateCapabilities(pos);
        }

        // Members hand their stored charge to the controller's buffer.
        if (level.getBlockEntity(newController) instanceof DispatchBoardBE ctrlBoard) {
            for (BlockPos pos : exactMembers) {
                if (pos.equals(newController)) continue;
                if (level.getBlockEntity(pos) instanceof DispatchBoardBE member) {
                    member.feConsumer.transferChargeTo(ctrlBoard.feConsumer);
                }
            }
        }
    }

    /**
     * Called as a board goes away: the whole wall is split into standalone boards, then re-formed
     * from one survivor. Members without a link inherit a copy of this board's link so the station
     * binding survives the re-form.
     */
    public void onRemoved() {
        if (level == null || level.isClientSide()) return;

        // The member list and link are read before this block resets itself, since
        // getMultiblockMembers depends on controllerPos and the size.
        List<BlockPos> allMembers = getMultiblockMembers();
        FreightStationLink link = stationLink.isLinked() ? stationLink.copy() : null;

        this.isController = true;
        this.controllerPos = worldPosition;
        this.multiblockWidth = 1;
        this.multiblockHeight = 1;

        for (BlockPos pos : allMembers) {
            if (pos.equals(worldPosition)) continue;
            BlockEntity be = level.getBlockEntity(pos);
            if (!(be instanceof DispatchBoardBE dbe)) continue;

            if (link != null && !dbe.stationLink.isLinked()) {
                dbe.stationLink = link.copy();
            }
            dbe.isController = true;
            dbe.controllerPos = pos;
            dbe.multiblockWidth = 1;
            dbe.multiblockHeight = 1;
            dbe.setChanged();
            level.sendBlockUpdated(pos, dbe.getBlockState(), dbe.getBlockState(), 3);
            level.invalidateCapabilities(pos);
        }

        // Only one survivor starts the re-detection. Boards its flood fill doesn't reach, for
        // example across a gap left by the removal, stay as 1x1 boards.
        for (BlockPos pos : allMembers) {
            if (pos.equals(worldPosition)) continue;
            BlockEntity be = level.getBlockEntity(pos);
            if (be instanceof DispatchBoardBE dbe) {
                dbe.detectAndFormMultiblock();
                break;
            }
        }
    }

    /**
     * Checks that the saved multiblock layout still matches the world before this board ticks
     * normally.
     */
    private void runPostLoadValidation() {
        if (level == null || level.isClientSide()) return;

        // Controller branch: wait until every member's chunk is loaded, then verify each member,
        // re-forming on any mismatch.
        if (isController) {
            List<BlockPos> members = getMultiblockMembers();
            for (BlockPos pos : members) {
                if (!level.hasChunkAt(pos)) {
                    // Each tick with a missing chunk counts one retry; after 20 such ticks the
                    // wall is re-formed from whatever is loaded, and validation ends.
                    if (++postLoadRetryTicks > POST_LOAD_RETRY_MAX) {
                        detectAndFormMultiblock();
                        postLoadValidated = true;
                    }
                    return;
                }
            }
            boolean inconsistent = false;
            Direction expectedFacing = getBlockState().hasProperty(DispatchBoardBlock.FACING)
                    ? getBlockState().getValue(DispatchBoardBlock.FACING) : null;
            // Every member must still be a board with the controller's facing; this block must be
            // a controller, and every other member must point back at this position.
            for (BlockPos pos : members) {
                BlockEntity be = level.getBlockEntity(pos);
                if (!(be instanceof DispatchBoardBE dbe)) {
                    inconsistent = true;
                    break;
                }
                BlockState memberState = dbe.getBlockState();
                if (expectedFacing != null
                        && (!memberState.hasProperty(DispatchBoardBlock.FACING)
                        || memberState.getValue(DispatchBoardBlock.FACING) != expectedFacing)) {
                    inconsistent = true;
                    break;
                }
                if (pos.equals(worldPosition)) {
                    if (!dbe.isController) {
                        inconsistent = true;
                        break;
                    }
                } else if (dbe.isController || dbe.controllerPos == null || !dbe.controllerPos.equals(worldPosition)) {
                    inconsistent = true;
                    break;
                }
            }
            if (inconsistent) {
                detectAndFormMultiblock();
            }
            postLoadValidated = true;
        } else {
            if (controllerPos == null) {
                postLoadValidated = true;
                return;
            }
            if (!level.hasChunkAt(controllerPos)) {
                if (++postLoadRetryTicks > POST_LOAD_RETRY_MAX) {
                    detectAndFormMultiblock();
                    postLoadValidated = true;
                }
                return;
            }
            BlockEntity be = level.getBlockEntity(controllerPos);
            boolean listedByController = false;
            if (be instanceof DispatchBoardBE ctrl && ctrl.isController()) {
                for (BlockPos pos : ctrl.getMultiblockMembers()) {
                    if (pos.equals(worldPosition)) {
                        listedByController = true;
                        break;
                    }
                }
            }
            if (!listedByController) {
                detectAndFormMultiblock();
            }
            postLoadValidated = true;
        }
    }

    /**
     * hx fills the high 32 bits and vy the low 32; the mask stops a negative vy from
     * sign-extending over hx. Example: hx=1, vy=-1 packs to 0x00000001FFFFFFFF.
     */
    private static long packHV(int hx, int vy) {
        return ((long) hx << 32) | (vy & 0xFFFFFFFFL);
    }

    /**
     * Projects a position onto a horizontal unit axis, giving its signed coordinate along the
     * wall. Example: for WEST (step -1, 0), x=10 gives -10, so the value grows toward the right
     * axis.
     */
    private static int dotAlongAxis(BlockPos pos, Direction axis) {
        return pos.getX() * axis.getStepX() + pos.getZ() * axis.getStepZ();
    }

    /**
     * Returns a copy so callers cannot change the stored link; setStationLink is the way to change
     * it.
     */
    public FreightStationLink getStationLink() {
        return stationLink.copy();
    }

    public boolean isLinked() {
        return stationLink.isLinked();
    }

    public boolean isTrainPresent() {
        return trainPresent;
    }

    public boolean isArrivalTrackingActive() {
        return arrivalTrackingActive;
    }

    public String getTrainName() {
        return trainName;
    }

    public String getSummaryStatus() {
        return summaryStatus;
    }

    public int getTotalOrders() {
        return totalOrders;
    }

    public int getCompletedOrders() {
        return completedOrders;
    }

    public int getDismissedOrders() {
        return dismissedOrders;
    }

    public FreightManifest getManifest() {
        return manifest.copy();
    }

    public FreightStationCargoView getCargoView() {
        return cargoView.copy();
    }

    public DeliveryOrderBoardView getDeliveryBoard() {
        return deliveryBoard;
    }

    public StationTrainRoster getStationRoster() {
        return stationRoster.copy();
    }

    public List<TrainVisitRecord> getVisitHistory() {
        List<TrainVisitRecord> copy = new ArrayList<>();
        for (TrainVisitRecord record : visitHistory) {
            copy.add(record.copy());
        }
        return copy;
    }

    /**
     * Members delegate to their controller, which holds the refreshed data; a missing snapshot is
     * built on demand.
     */
    public DispatchBoardSnapshot getBoardSnapshot() {
        if (!isController) {
            DispatchBoardBE controller = getControllerBE();
            if (controller != this) return controller.getBoardSnapshot();
        }
        if (boardSnapshot == null) {
            rebuildSnapshot();
        }
        return boardSnapshot;
    }

    /**
     * Read from the controller, because in tick greetManifest only runs on the controller's
     * refresh.
     */
    public long getManifestShowUntil() {
        DispatchBoardBE controller = getControllerBE();
        return controller == this ? manifestShowUntil : controller.manifestShowUntil;
    }

    /**
     * Stores a copy. On a controller, it clears both sentinels and refreshes at once, with no
     * power check, so the new station shows immediately. On a member, only this block's link
     * changes, and it may be inherited when the wall next forms.
     */
    public void setStationLink(FreightStationLink link) {
        stationLink = link.copy();
        if (isController) {
            lastRefreshTick = Long.MIN_VALUE;
            lastSyncSignature = Integer.MIN_VALUE;
            refreshSummary();
        }
        notifyUpdate();
    }

    /**
     * Gathers all station data into local values, commits them, updates visit tracking and the
     * roster, then rebuilds the snapshot. It syncs to clients only when the signature changes.
     * Each fallback starts from unlinked defaults.
     */
    public void refreshSummary() {
        FreightManifest nextManifest = new FreightManifest();
        FreightStationCargoView nextCargoView =
                FreightStationCargoView.unavailable(UNLINKED_STATUS);
        DeliveryOrderBoardView nextDeliveryBoard;
        GlobalStation station = null;
        Train present = null;
        // With no level or no server, the last status is kept for a linked board so the display
        // does not flash to the unlinked text.
        if (level == null) {
            nextDeliveryBoard = DeliveryOrderBoardView.empty(
                    0L,
                    stationLink.isLinked() ? summaryStatus : UNLINKED_STATUS
            );
        } else if (!stationLink.isLinked()) {
            nextDeliveryBoard = DeliveryOrderBoardView.empty(level.getGameTime(), UNLINKED_STATUS);
        } else {
            MinecraftServer server = level.getServer();
            if (server == null) {
                nextDeliveryBoard = DeliveryOrderBoardView.empty(level.getGameTime(), summaryStatus);
            } else {
                // One combined probe captures delivery board, cargo view and manifest.
                FreightManifestStationResolver.StationView view =
                        FreightManifestStationResolver.captureStationView(server, stationLink);
                nextDeliveryBoard = view.deliveryBoard();
                nextCargoView = view.cargoView();
                nextManifest = view.manifest();
                // Resolve the station itself to read its present train.
                ServerLevel stationLevel =
                        FreightManifestStationResolver.resolveStationLevel(server, stationLink);
                // The present train is read only when the station id is known and the station
                // resolves; otherwise present stays null and trackTrainVisit records any
                // departure.
                if (stationLevel != null && stationLink.getStationId() != null) {
                    station = FreightManifestStationResolver.resolveStation(stationLevel, stationLink);
                    if (station != null) {
                        present = station.getPresentTrain();
                    }
                }
            }
        }

        manifest = nextManifest;
        cargoView = nextCargoView;
        deliveryBoard = nextDeliveryBoard;
        long now = level != null ? level.getGameTime() : 0L;
        boolean visitHistoryChanged = trackTrainVisit(present, now);

        // When the station can't be resolved, any roster still listing trains is replaced with an
        // empty one stamped now.
        if (station == null && (stationRoster.getPresentTrain() != null || !stationRoster.getAssociatedTrains().isEmpty())) {
            stationRoster = StationTrainRoster.empty(now);
        }

        // The first refresh counts as a full 100-tick interval so the roster is captured
        // immediately. max(0) guards against game time moving backwards. Example: idle refreshes
        // every 40 ticks take 100 down through 60, 20 and -20, so the roster recaptures every
        // third refresh.
        long elapsed = lastRefreshTick == Long.MIN_VALUE
                ? (long) ROSTER_REFRESH_INTERVAL_TICKS
                : Math.max(0L, now - lastRefreshTick);
        rosterCooldown -= (int) Math.min(Integer.MAX_VALUE, elapsed);

        // The roster is captured only for boards whose size tier shows it, and only when the
        // station resolved on this pass.
        if (station != null && level != null && level.getServer() != null
                && rosterCooldown <= 0 && showsRoster()) {
            rosterCooldown = ROSTER_REFRESH_INTERVAL_TICKS;
            String stationName = station.name != null ? station.name : stationLink.getStationName();
            stationRoster = StationTrainRoster.capture(level.getServer(), station, stationName, visitHistory, now);
        }

        boolean deliveryChanged = applySummary(nextDeliveryBoard);
        // Only summary or visit-history changes mark the block dirty; roster and cargo changes are
        // still sent to clients but do not force a save.
        boolean persistent = deliveryChanged || visitHistoryChanged;
        lastRefreshTick = now;
        rebuildSnapshot();
        int signature = computeSyncSignature();
        if (signature != lastSyncSignature) {
            lastSyncSignature = signature;
            if (persistent) {
                setChanged();
            }
            sendToClients();
        }
    }

    private boolean showsRoster() {
        // BoardTier decides from the wall's width and height whether the roster is part of this
        // board's display.
        return BoardTier.fromSize(multiblockWidth, multiblockHeight).showsTrainRoster();
    }

    /**
     * Folds every displayed value into one int; refreshSummary sends an update only when it
     * differs from the last one sent.
     */
    private int computeSyncSignature() {
        int hash = stationLink.isLinked() ? stationLink.getStationName().hashCode() : 0;
        hash = hash * 31 + (trainPresent ? 1 : 0) + (arrivalTrackingActive ? 2 : 0);
        hash = hash * 31 + trainName.hashCode();
        hash = hash * 31 + summaryStatus.hashCode();
        hash = hash * 31 + totalOrders;
        hash = hash * 31 + completedOrders;
        hash = hash * 31 + dismissedOrders;
        hash = hash * 31 + multiblockWidth * 31 + multiblockHeight;
        hash = hash * 31 + antennaTier.ordinal();
        for (DeliveryOrderLineView line : deliveryBoard.getLineViews()) {
            hash = hash * 31 + line.getLineId().hashCode();
            hash = hash * 31 + line.getDeliveredAmount();
            hash = hash * 31 + line.getTargetAmount();
            hash = hash * 31 + line.getFreightAmount();
            hash = hash * 31 + (line.isDismissed() ? 1 : 0);
            hash = hash * 31 + line.getDisplayName().hashCode();
            hash = hash * 31 + line.getOperation().ordinal() * 31 + line.getResetMode().ordinal();
            hash = hash * 31 + line.getResetIntervalValue();
            // Only whether a reset is pending is hashed, not the countdown, so a ticking timer
            // alone does not force a sync on every refresh.
            hash = hash * 31 + (line.getTicksUntilReset() > 0L ? 1 : 0);
        }
        for (java.util.Map.Entry<FreightManifestResourceKey, Integer> totalEntry
                : cargoView.getFreightTotals().getAmounts().entrySet()) {
            // Totals are added rather than chained by multiplication, so the map's iteration order
            // does not change the result.
            hash += totalEntry.getKey().hashCode() * 31 + totalEntry.getValue();
        }
        List<DeliveryOrderHistoryEntry> history = deliveryBoard.getHistoryEntries();
        // Of the order history, only its size and newest entry (index 0) are hashed.
        hash = hash * 31 + history.size();
        if (!history.isEmpty()) {
            DeliveryOrderHistoryEntry h = history.get(0);
            hash = hash * 31 + (int) h.getTick();
            hash = hash * 31 + h.getType().ordinal();
            hash = hash * 31 + h.getTitle().hashCode();
            hash = hash * 31 + h.getDetail().hashCode();
        }
        hash = hashTrainSnapshot(hash, stationRoster.getPresentTrain());
        for (TrainSummarySnapshot associated : stationRoster.getAssociatedTrains()) {
            hash = hashTrainSnapshot(hash, associated);
        }
        for (TrainVisitRecord record : visitHistory) {
            hash = hash * 31 + record.getTrainId().hashCode();
            hash = hash * 31 + record.getTrainName().hashCode();
            hash = hash * 31 + Long.hashCode(record.getArrivalTick());
            hash = hash * 31 + Long.hashCode(record.getDepartureTick());
        }
        return hash * 31 + Long.hashCode(manifestShowUntil);
    }

    /**
     * A 0 or 1 marker separates a missing train from a present one. Speed is hashed by its float
     * bits, so any speed change alters the signature. Cargo amounts are summed so map order does
     * not matter.
     */
    private static int hashTrainSnapshot(int hash, @Nullable TrainSummarySnapshot train) {
        hash = hash * 31 + (train == null ? 0 : 1);
        if (train == null) {
            return hash;
        }
        hash = hash * 31 + train.getTrainId().hashCode();
        hash = hash * 31 + train.getTrainName().hashCode();
        hash = hash * 31 + train.getCarriageCount();
        hash = hash * 31 + Float.floatToIntBits(train.getSpeed());
        hash = hash * 31 + train.getNextDestination().hashCode();
        hash = hash * 31 + (train.isStoppedAtStation() ? 1 : 0);
        hash = hash * 31 + (train.isWaitingForSignal() ? 1 : 0);
        hash = hash * 31 + (train.isInboundToStation() ? 1 : 0);
        for (java.util.Map.Entry<FreightManifestResourceKey, Integer> entry
                : train.getCargoSnapshot().getAmounts().entrySet()) {
            hash += entry.getKey().hashCode() * 31 + entry.getValue();
        }
        return hash;
    }

    /**
     * Compares the board's summary fields with the stored ones before overwriting them all, and
     * returns whether anything differed.
     */
    private boolean applySummary(DeliveryOrderBoardView board) {
        boolean changed = trainPresent != board.isTrainPresent()
                || arrivalTrackingActive != board.isArrivalTrackingActive()
                || !trainName.equals(board.getTrainName())
                || !summaryStatus.equals(board.getSummaryStatus())
                || totalOrders != board.getTotalOrders()
                || completedOrders != board.getCompletedOrders()
                || dismissedOrders != board.getDismissedOrders();

        trainPresent = board.isTrainPresent();
        arrivalTrackingActive = board.isArrivalTrackingActive();
        trainName = board.getTrainName();
        summaryStatus = board.getSummaryStatus();
        totalOrders = board.getTotalOrders();
        completedOrders = board.getCompletedOrders();
        dismissedOrders = board.getDismissedOrders();
        return changed;
    }

    /**
     * Captures the current size, link, delivery board, manifest, cargo view, roster and visit
     * history in one snapshot; callers rebuild it after any of these change.
     */
    private void rebuildSnapshot() {
        boardSnapshot = DispatchBoardSnapshot.assemble(
                multiblockWidth,
                multiblockHeight,
                stationLink,
                deliveryBoard,
                manifest,
                cargoView,
                stationRoster,
                visitHistory);
    }

    /**
     * Detects visits by comparing the present train id with the last one seen. Example: A was seen
     * and B is now present, so A's open record gets departure now and a record for B is prepended.
     * Returns true if a record was closed or added.
     */
    private boolean trackTrainVisit(@Nullable Train present, long now) {
        UUID presentId = present != null ? present.id : null;
        boolean changed = false;

        if (lastSeenTrainId != null && !lastSeenTrainId.equals(presentId)) {
            for (TrainVisitRecord record : visitHistory) {
                // Closes only the first record for the departed train still marked present, which
                // is its newest visit.
                if (record.getTrainId().equals(lastSeenTrainId) && record.isStillPresent()) {
                    record.setDepartureTick(now);
                    changed = true;
                    break;
                }
            }
        }

        if (presentId != null && !presentId.equals(lastSeenTrainId)) {
            String name = present.name != null ? present.name.getString() : "Train";
            // A departure of -1 marks a visit still open; the oldest records are dropped from the
            // end once the list exceeds 24.
            visitHistory.add(0, new TrainVisitRecord(presentId, name, now, -1L));
            while (visitHistory.size() > MAX_VISIT_HISTORY) {
                visitHistory.remove(visitHistory.size() - 1);
            }
            greetManifest(name, present.carriages.size(), now);
            changed = true;
        }

        lastSeenTrainId = presentId;
        return changed;
    }

    /** An unpowered board does not greet the arriving train. */
    private void greetManifest(String trainName, int carriageCount, long now) {
        if (!ManifestEgg.isManifest(trainName, carriageCount)) return;
        // Runs only on a server level and only when the controller's buffer is powered.
        if (!(level instanceof ServerLevel serverLevel) || !feConsumer().isPowered()) return;
        manifestShowUntil = ManifestEgg.showUntil(now);
        // Award radius grows with the wall: 16 plus the larger dimension, e.g. a 4x2 board gives
        // 20 blocks.
        ModAdvancements.awardNearby(serverLevel, worldPosition,
                16.0 + Math.max(multiblockWidth, multiblockHeight), "manifest_yaaa");
    }

    /**
     * Marks the block for saving and pushes its state to clients.
     */
    private void notifyUpdate() {
        setChanged();
        sendToClients();
    }

    private void sendToClients() {
        if (level == null) {
            return;
        }
        // UPDATE_CLIENTS sends only the client sync, which goes out through getUpdatePacket and
        // getUpdateTag.
        level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        feConsumer.save(tag);
        if (stationLink.isLinked()) {
            tag.put(TAG_STATION_LINK, stationLink.save());
        }
        tag.putBoolean(TAG_TRAIN_PRESENT, trainPresent);
        tag.putBoolean(TAG_ARRIVAL_TRACKING_ACTIVE, arrivalTrackingActive);
        tag.putString(TAG_TRAIN_NAME, trainName);
        tag.putString(TAG_SUMMARY_STATUS, summaryStatus);
        tag.putInt(TAG_TOTAL_ORDERS, totalOrders);
        tag.putInt(TAG_COMPLETED_ORDERS, completedOrders);
        tag.putInt(TAG_DISMISSED_ORDERS, dismissedOrders);
        ListTag historyTag = new ListTag();
        for (TrainVisitRecord record : visitHistory) {
            historyTag.add(record.save());
        }
        tag.put("VisitHistory", historyTag);
        tag.putBoolean("IsController", isController);
        tag.putLong("ControllerPos", (controllerPos != null ? controllerPos : worldPosition).asLong());
        tag.putInt("MBWidth", multiblockWidth);
        tag.putInt("MBHeight", multiblockHeight);
        tag.putString("AntennaTier", antennaTier.name());
    }

    /**
     * Bulk state visible to open screens, appended to the update tag.
     */
    private void writeSyncPayload(CompoundTag tag, HolderLookup.Provider registries) {
        if (deliveryBoard != null) {
            tag.put("DeliveryBoard", deliveryBoard.save(registries));
        }
        if (cargoView != null) {
            tag.put("CargoView", cargoView.save());
        }
        if (stationRoster != null) {
            tag.put("StationRoster", stationRoster.save());
        }
        tag.putLong(TAG_MANIFEST_SHOW_UNTIL, manifestShowUntil);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        feConsumer.load(tag);
        if (tag.contains(TAG_STATION_LINK)) {
            stationLink = FreightStationLink.load(tag.getCompound(TAG_STATION_LINK));
        } else {
            stationLink = new FreightStationLink();
        }
        trainPresent = tag.getBoolean(TAG_TRAIN_PRESENT);
        arrivalTrackingActive = tag.getBoolean(TAG_ARRIVAL_TRACKING_ACTIVE);
        trainName = tag.getString(TAG_TRAIN_NAME);
        summaryStatus = tag.contains(TAG_SUMMARY_STATUS) ? tag.getString(TAG_SUMMARY_STATUS) : UNLINKED_STATUS;
        totalOrders = tag.getInt(TAG_TOTAL_ORDERS);
        completedOrders = tag.getInt(TAG_COMPLETED_ORDERS);
        dismissedOrders = tag.getInt(TAG_DISMISSED_ORDERS);
        visitHistory.clear();
        if (tag.contains("VisitHistory")) {
            net.minecraft.nbt.ListTag list = tag.getList("VisitHistory", net.minecraft.nbt.Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                visitHistory.add(TrainVisitRecord.load(list.getCompound(i)));
            }
        }
        // The newest record still marked present becomes the last seen train. A train still docked
        // across a reload is then not logged as a new arrival.
        lastSeenTrainId = null;
        for (TrainVisitRecord record : visitHistory) {
            if (record.isStillPresent()) {
                lastSeenTrainId = record.getTrainId();
                break;
            }
        }
        isController = tag.contains("IsController") ? tag.getBoolean("IsController") : true;
        if (tag.contains("ControllerPos")) {
            controllerPos = BlockPos.of(tag.getLong("ControllerPos"));
        } else {
            controllerPos = worldPosition;
        }
        multiblockWidth = tag.getInt("MBWidth");
        multiblockHeight = tag.getInt("MBHeight");
        antennaTier = AntennaTier.byName(tag.getString("AntennaTier"));
        // Missing size tags read as 0 and are raised to 1, so an old or partial tag still yields a
        // valid 1x1 board.
        if (multiblockWidth <= 0) multiblockWidth = 1;
        if (multiblockHeight <= 0) multiblockHeight = 1;
        if (tag.contains("DeliveryBoard")) {
            deliveryBoard = DeliveryOrderBoardView.load(tag.getCompound("DeliveryBoard"), registries);
        }
        if (tag.contains("CargoView")) {
            cargoView = FreightStationCargoView.load(tag.getCompound("CargoView"));
        }
        if (tag.contains("StationRoster")) {
            stationRoster = StationTrainRoster.load(tag.getCompound("StationRoster"));
        }
        if (tag.contains(TAG_MANIFEST_SHOW_UNTIL)) {
            manifestShowUntil = tag.getLong(TAG_MANIFEST_SHOW_UNTIL);
        }
        // The cached snapshot is cleared so it is rebuilt from the loaded fields on next use.
        boardSnapshot = null;
    }

    // Clients receive the saved state plus the screen payload.
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Includes everything saveAdditional writes, the FE buffer state included, then the screen
        // payload on top.
        CompoundTag tag = super.getUpdateTag(registries);
        saveAdditional(tag, registries);
        writeSyncPayload(tag, registries);
        return tag;
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet carries this block's getUpdateTag, so every client update includes the screen
        // payload.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void onDataPacket(Connection net, ClientboundBlockEntityDataPacket pkt,
                             HolderLookup.Provider registries) {
        // The client applies the packet through the same loadAdditional path as a disk load; a
        // packet without a tag is ignored.
        CompoundTag tag = pkt.getTag();
        if (tag != null) {
            loadAdditional(tag, registries);
        }
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        // The initial sync when a chunk is sent to a client uses the same load path as later
        // update packets.
        loadAdditional(tag, registries);
    }
}
