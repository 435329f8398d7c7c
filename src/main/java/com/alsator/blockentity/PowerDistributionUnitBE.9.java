/*
 * Holds a studded panel's own FE buffer, splits each pass's budget across its branch legs, and
 * keeps the roster of branch devices whose priority and lock can be changed from the panel.
 * fillBuffers walks the legs round-robin and trims each node's want by what parallel feeds already
 * got this pass. It then delivers emptiest first, per cap group, through FeGridSolver.deliver,
 * booking flow into branchFlowByNode and legOutflow. Every setting change goes through settingsAt,
 * runs only on the server, is checked against the non-storage roster rows, and is followed by a
 * block update so clients see it. Each row's reason comes from its lock, its breaker and the mode.
 */
package com.alsator.blockentity;
import com.alsator.block.BlastShutterBlock;
import com.alsator.block.SecurityLockerBlock;
import com.alsator.block.SecuritySensorBlock;
import com.alsator.power.FeBoardPeer;
import com.alsator.power.FeConsumer;
import com.alsator.power.FeForecastingSource;
import com.alsator.power.FeGridNode;
import com.alsator.power.FeGridSolver;
import com.alsator.power.FeLock;
import com.alsator.power.FeManagedLoad;
import com.alsator.power.FePriority;
import com.alsator.power.FeStudPanel;
import com.alsator.power.FeSupply;
import com.alsator.power.IFeConsumer;
import com.alsator.power.PduBranchGuard;
import com.alsator.power.PduDeviceIds;
import com.alsator.power.PduDeviceKind;
import com.alsator.power.PduDeviceOverrides;
import com.alsator.power.PduMode;
import com.alsator.power.PduReason;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * The Power Distribution Unit: a studded panel that feeds its branch legs from
 * its own FE buffer and manages the priority and lock settings of the devices
 * on its branches.
 */
public class PowerDistributionUnitBE extends BlockEntity implements FeStudPanel, FeManagedLoad, FeBoardPeer, FeSupply,
        FeForecastingSource, IHaveGoggleInformation {
    private int energy; // FE buffer
    /**
     * Per-node reasons from the last solve, keyed by node key; reasonFor reads them only in AUTO
     * mode and falls back to RUNNING for missing keys. The initial Map.of() is immutable, so this
     * map must be replaced, not mutated.
     */
    private Map<Long, PduReason> lastReasons = Map.of();

    /** A node fed on the given leg alongside another node. */
    private record ParallelFeed(int leg, FeGridNode node) {}

    /** Parallel feeds: node key -> extra (leg, node) feeds added when that node is on a leg. */
    private final Map<Long, List<ParallelFeed>> parallelFeeds = new HashMap<>(2);
    /** Per-node flow booked by the solver. */
    private final Map<Long, Integer> branchFlowByNode = new HashMap<>();
    /** Per-leg outflow booked this pass. */
    private final int[] legOutflow;
    /** Cap group of each node; nodes sharing a group are delivered together. */
    private final Map<Long, List<Long>> capsOfNode;
    /** Node keys shed in manual mode. */
    private final Set<Long> manualShed;
    private BranchWiring wiring;
    /**
     * Priority and lock kept by this panel for devices in panelOwnedDevices, keyed by
     * pos.asLong(); settingsAt only falls back to these when the block entity at the position is
     * neither an IFeConsumer nor an FeManagedLoad.
     */
    private final PduDeviceOverrides overrides;
    private final Set<Long> panelOwnedDevices;
    /**
     * Keyed by pos.asLong(); filled lazily by metaOf and pruned together with the overrides.
     */
    private final Map<Long, RowMeta> rowMeta;
    /**
     * The source of branchPositions and settablePositions, so it decides which received positions
     * any setting change may touch.
     */
    private final List<BranchDevice> roster;
    private PduMode mode;

    /**
     * Holds two int arrays; record equality and hashCode compare the arrays by reference, not by
     * content.
     */
    public record TierRollCall(int[] total, int[] served) {}

    /**
     * Offers at most budget FE to the nodes on the legs, starting at leg startLeg and returning
     * the total delivered. Flow is booked into branchFlowByNode, legOutflow and the cap and board
     * accounts as it goes. Returns 0 at once for a non-positive budget, while upstream holds
     * charging, or when nothing is above the floor.
     */
    private int fillBuffers(List<List<FeGridNode>> legs, int budget, int reserve, int startLeg) {
        if (budget <= 0)
            return 0;
        if (upstreamHoldsCharging())
            return 0;
        int bufCap = bufferCapacity();
        // Keep the buffer above the restore fraction or the reserve floor, whichever is higher.
        float floorFrac = Math.max(restoreSocFraction(), reserveFloorPct() / 100f);
        // Example: bufCap 10000, restore fraction 0.2 and reserve floor 30% give floorFrac 0.3, so
        // the floor is 3000.
        int reserveFloor = Math.round(bufCap * floorFrac);
        // Continuing the example with energy 8000, reserve 1000 and budget 5000: take = min(5000,
        // 8000 - 1000 - 3000) = 4000. A negative reserve counts as zero.
        int take = Math.min(budget, energy - Math.max(0, reserve) - reserveFloor);
        if (take <= 0)
            return 0;
        // One pass per leg, round-robin from startLeg.
        Map<Long, Integer> want = new HashMap<>();
        // Returns the same list when there are no parallel feeds, or a copy with the feed nodes
        // appended to their legs.
        List<List<FeGridNode>> fillLegs = withParallelFeeds(legs);
        int delivered = 0;
        // Only tracked when parallel feeds exist, so a node reached on two legs is not filled
        // twice; null skips the per-span snapshots below.
        Map<Long, Integer> parallelFlow = parallelFeeds.isEmpty() ? null : new HashMap<>(2);
        for (int i = 0; i < fillLegs.size() && take > 0; i++) {
            // Example: with 3 legs and startLeg 2 the order is 2, 0, 1; floorMod also keeps a
            // negative or oversized startLeg in range.
            int legIndex = Math.floorMod(startLeg + i, fillLegs.size());
            List<FeGridNode> leg = fillLegs.get(legIndex);
            if (leg.isEmpty() || !isLegEnergised(legIndex))
                continue;
            // Nodes with room left, minus what they already got as parallel feeds this pass.
            List<FeGridNode> kept = new ArrayList<>(leg.size());
            // Reused across legs and cleared so each leg's solve sees only this leg's wants.
            want.clear();
            for (FeGridNode n : leg) {
                // Room left is the node's fill demand minus what it already took as a parallel
                // feed this pass: fill 500 with 200 already booked gives 300; zero or less drops
                // the node from this leg.
                int empty = demandOf(n).fill()
                        - (parallelFlow == null ? 0 : parallelFlow.getOrDefault(n.nodeKey(), 0));
                if (empty <= 0)
                    continue;
                want.put(n.nodeKey(), empty);
                kept.add(n);
            }
            if (kept.isEmpty())
                continue;
            // Board gating sees this leg's kept nodes as a single list. The board flow is
            // snapshotted before any delivery so bookBoardExport can book the difference once all
            // of the leg's spans are served.
            List<FeGridNode> boards = gateBoardsToSpare(List.of(kept), want, startLeg);
            Map<Long, Integer> boardsBefore = boardFlowSnapshot(boards);
            // Emptiest first.
            kept.sort(Comparator.comparingDouble(
                    (FeGridNode n) -> demandOf(n).fillFraction()));
            // The leg's share is bounded by both the pass's remaining take and the leg's own room
            // after earlier outflow.
            int legBudget = Math.min(take, legRoom(legOutflow, legIndex));
            if (legBudget <= 0)
                continue;
            // Each cap group is limited by its own room as well as the leg's.
            for (List<FeGridNode> span : byCapGroup(kept)) {
                if (legBudget <= 0)
                    break;
                // The whole span's room is read from its first node.
                int spanRoom = capRoomOf(span.get(0));
                if (spanRoom <= 0) {
                    // Closed group: still booked with zero delivery.
                    spendCapOf(span.get(0), 0, 0, legBudget);
                    continue;
                }
                // Example: legBudget 800 and spanRoom 300 give grid 300; any of the 800 left over
                // goes to the next group.
                int grid = Math.min(legBudget, spanRoom);
                // Snapshot of each span node's booked flow, so its growth from deliver can be
                // credited to parallelFlow.
                Map<Long, Integer> spanBefore = parallelFlow == null ? null : flowOf(span);
                // Returns the amount delivered to the span, limited to grid and to each node's
                // entry in want; the per-node growth is read back from branchFlowByNode below.
                int got = FeGridSolver.deliver(span, grid, 0, branchFlowByNode, want);
                if (spanBefore != null) {
                    for (FeGridNode node : span) {
                        // Example: a node booked at 100 before and 250 after gets 150 added to its
                        // parallel flow, which lowers its room on later legs.
                        int added = branchFlowByNode.getOrDefault(node.nodeKey(), 0)
                                - spanBefore.getOrDefault(node.nodeKey(), 0);
                        if (added > 0)
                            parallelFlow.merge(node.nodeKey(), added, Integer::sum);
                    }
                }
                // Called even when nothing was delivered, with the granted amount and the leg's
                // remaining budget.
                spendCapOf(span.get(0), got, grid, legBudget);
                if (got <= 0)
                    continue;
                // Leg outflow, the pass total, the remaining take and the leg budget all move by
                // the same amount, so take never exceeds the floor computed above.
                spendLeg(legOutflow, legIndex, got);
                delivered += got;
                take -= got;
                legBudget -= got;
            }
            bookBoardExport(boards, boardsBefore);
        }
        return delivered;
    }

    /** The legs with each present node's parallel feeds appended to their legs. */
    private List<List<FeGridNode>> withParallelFeeds(List<List<FeGridNode>> legs) {
        if (parallelFeeds.isEmpty())
            return legs;
        // Node keys present on any leg; a node's parallel feeds are added only when that node
        // itself is on a leg.
        Set<Long> trunks = new HashSet<>();
        for (List<FeGridNode> leg : legs)
            for (FeGridNode n : leg)
                trunks.add(n.nodeKey());
        List<List<FeGridNode>> out = new ArrayList<>(legs.size());
        // Copies each leg so appending feed nodes never changes the caller's lists.
        for (List<FeGridNode> leg : legs)
            out.add(new ArrayList<>(leg));
        for (Map.Entry<Long, List<ParallelFeed>> e : parallelFeeds.entrySet()) {
            if (!trunks.contains(e.getKey()))
                continue;
            for (ParallelFeed feed : e.getValue()) {
                // Feeds naming a leg outside the leg list are ignored.
                if (feed.leg() >= 0 && feed.leg() < out.size())
                    out.get(feed.leg()).add(feed.node());
            }
        }
        return out;
    }

    /** Snapshot of the current booked flow of each node in a span. */
    private Map<Long, Integer> flowOf(List<FeGridNode> span) {
        // Records 0 for nodes with no flow booked yet, so the later subtraction counts their whole
        // booked flow.
        Map<Long, Integer> flow = new HashMap<>(span.size() * 2);
        for (FeGridNode n : span)
            flow.put(n.nodeKey(), branchFlowByNode.getOrDefault(n.nodeKey(), 0));
        return flow;
    }

    /** Nodes grouped by cap group, ungrouped nodes last; one group of all nodes when none is tagged. */
    private List<List<FeGridNode>> byCapGroup(List<FeGridNode> kept) {
        // With no cap tags at all, every node forms a single span.
        if (capsOfNode.isEmpty())
            return List.of(kept);
        // Keyed by the cap list itself, so nodes whose lists are equal by List.equals share a
        // span; LinkedHashMap keeps first-seen order, which follows the emptiest-first sort.
        Map<List<Long>, List<FeGridNode>> groups = new LinkedHashMap<>();
        List<FeGridNode> free = new ArrayList<>(kept.size());
        for (FeGridNode n : kept) {
            List<Long> caps = capsOfNode.get(n.nodeKey());
            if (caps == null || caps.isEmpty())
                free.add(n);
            else
                groups.computeIfAbsent(caps, k -> new ArrayList<>()).add(n);
        }
        // All nodes untagged: one span, the same as when no tags exist.
        if (groups.isEmpty())
            return List.of(kept);
        List<List<FeGridNode>> out = new ArrayList<>(groups.size() + 1);
        out.addAll(groups.values());
        // Untagged nodes form one last span, served only from what the grouped spans leave.
        if (!free.isEmpty())
            out.add(free);
        return out;
    }

    /** Wiring summary: cable segments and their buffered/capacity FE. */
    public record BranchWiring(int segments, int buffered, int capacity) {
        /**
         * The all-zero summary, with no segments and nothing buffered.
         */
        public static final BranchWiring NONE = new BranchWiring(0, 0, 0);
    }

    /** Per-block row data: display name key and whether the block is lighting. */
    private record RowMeta(net.minecraft.world.level.block.Block block, String nameKey, boolean lighting) {}

    public BranchWiring wiring() {
        return wiring;
    }

    private static final class HistorySub {
        int range;
        long lastSeen;
    }

    /** One branch row: a device on this PDU's branches. */
    public record BranchDevice(BlockPos pos, String name, int id, int leg,
            FePriority priority, int draw, boolean shed, FeLock lock, PduReason reason, boolean lighting,
            PduDeviceKind kind, int stored, int capacity, int cost) {
        /**
         * Short form: a MACHINE row with nothing stored, no capacity, and cost equal to draw.
         */
        public BranchDevice(BlockPos pos, String name, int id, int leg,
                FePriority priority, int draw, boolean shed, FeLock lock, PduReason reason, boolean lighting) {
            this(pos, name, id, leg, priority, draw, shed, lock, reason, lighting,
                    PduDeviceKind.MACHINE, 0, 0, draw);
        }
        /** Cost defaults to the draw. */
        public BranchDevice(BlockPos pos, String name, int id, int leg,
                FePriority priority, int draw, boolean shed, FeLock lock, PduReason reason, boolean lighting,
                PduDeviceKind kind, int stored, int capacity) {
            this(pos, name, id, leg, priority, draw, shed, lock, reason, lighting, kind, stored, capacity, draw);
        }
        /**
         * Canonical constructor: a null kind becomes MACHINE, and negative stored, capacity and
         * cost are clamped to zero.
         */
        public BranchDevice(BlockPos pos, String name, int id, int leg,
                FePriority priority, int draw, boolean shed, FeLock lock, PduReason reason, boolean lighting,
                PduDeviceKind kind, int stored, int capacity, int cost) {
            this.pos = pos;
            this.name = name;
            this.id = id;
            this.leg = leg;
            this.priority = priority;
            this.draw = draw;
            this.shed = shed;
            this.lock = lock;
            this.reason = reason;
            this.lighting = lighting;
            this.kind = kind == null ? PduDeviceKind.MACHINE : kind;
            this.stored = Math.max(0, stored);
            this.capacity = Math.max(0, capacity);
            this.cost = Math.max(0, cost);
        }
        /**
         * A non-positive id is passed to PduDeviceIds.label as the flag of the third argument.
         */
        public String label() { return PduDeviceIds.label(name, id, id <= 0); }
        public boolean isStorage() { return kind == PduDeviceKind.STORAGE; }
        /** Shed, locked off, or behind an open breaker. */
        public boolean isDark() { return shed || reason == PduReason.LOCKED_OFF || reason == PduReason.BREAKER_OPEN; }
        /** Storage fill as a 0..1 fraction. */
        public float fill() { return capacity <= 0 ? 0f : Math.min(1f, (float) stored / (float) capacity); }
    }

    /** The panel's branch roster. */
    public List<BranchDevice> roster() { return roster; }

    public PduMode mode() { return mode; }

    /** Set the mode (null means MANUAL), mark dirty and sync the client. */
    public void setMode(PduMode m) {
        // A null argument is stored as MANUAL, so mode stays non-null through this setter.
        this.mode = m == null ? PduMode.MANUAL : m;
        setChanged();
        if (level != null && !level.isClientSide)
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
    }

    /** Switch to the next mode. */
    public void cycleMode() {
        setMode(mode.next());
    }

    /** Mutable priority/lock view of one branch device. */
    private interface DeviceSettings {
        FePriority priority();
        void setPriority(FePriority priority);
        FeLock lock();
        void setLock(FeLock lock);
    }

    /**
     * The settings view for the device at {@code pos}, or {@code null} if none:
     * a native consumer's own settings, a managed load's settings, or this
     * panel's overrides for devices it owns.
     */
    @Nullable
    private DeviceSettings settingsAt(BlockPos pos) {
        if (level == null) return null;
        BlockEntity be = level.getBlockEntity(pos);
        // A native consumer is checked first, so its own settings win over a managed-load
        // interface or a panel override at the same position.
        if (be instanceof IFeConsumer c) {
            FeConsumer s = c.feConsumer();
            return new DeviceSettings() {
                @Override public FePriority priority() { return s.priority(); }
                @Override public void setPriority(FePriority p) { s.setPriority(p); }
                @Override public FeLock lock() { return s.lock(); }
                @Override public void setLock(FeLock l) {
                    s.setLock(l);
                    // Clearing the lock to NONE also clears the consumer's load-shed flag.
                    if (l == FeLock.NONE) s.setLoadShed(false);
                }
            };
        }
        if (be instanceof FeManagedLoad m) {
            return new DeviceSettings() {
                @Override public FePriority priority() { return m.managedPriority(); }
                @Override public void setPriority(FePriority p) { m.setManagedPriority(p); }
                @Override public FeLock lock() { return m.managedLock(); }
                @Override public void setLock(FeLock l) { m.setManagedLock(l); }
            };
        }
        // Only positions this panel owns fall back to its overrides; other positions yield no
        // settings view.
        if (panelOwnedDevices.contains(pos.asLong())) {
            long key = pos.asLong();
            return new DeviceSettings() {
                @Override public FePriority priority() { return overrides.priority(key); }
                @Override public void setPriority(FePriority p) {
                    overrides.setPriority(key, p);
                    // The override lives in this block entity, so it is marked dirty here to be
                    // saved.
                    setChanged();
                }
                @Override public FeLock lock() { return overrides.lock(key); }
                @Override public void setLock(FeLock l) {
                    overrides.setLock(key, l);
                    setChanged();
                }
            };
        }
        return null;
    }

    /**
     * Drop override and row-meta entries for loaded positions that are no
     * longer on the branches.
     */
    private void pruneOverrides() {
        // Nothing to prune when no level is set or both maps are empty.
        if (level == null || (overrides.size() == 0 && rowMeta.isEmpty())) return;
        Set<BlockPos> live = branchPositions();
        for (long k : overrides.positions()) {
            BlockPos p = BlockPos.of(k);
            // Only loaded positions are forgotten, so an entry in an unloaded chunk keeps its
            // settings until the chunk loads and is seen off the branches.
            if (level.isLoaded(p) && !live.contains(p)) overrides.forget(k);
        }
        rowMeta.keySet().removeIf(k -> {
            BlockPos p = BlockPos.of(k);
            return level.isLoaded(p) && !live.contains(p);
        });
    }

    /** Whether a received position is a settable roster row. */
    private boolean isSettable(BlockPos pos) {
        // A null position or a storage row is refused, so storage devices never change through
        // single-row actions.
        return pos != null && settablePositions().contains(pos);
    }

    /** Cycle one branch device's priority. */
    public void cyclePriority(BlockPos pos) {
        // Setting changes run only on the server; a client call does nothing.
        if (level == null || level.isClientSide) return;
        if (!isSettable(pos)) return;
        var s = settingsAt(pos);
        if (s == null) return;
        s.setPriority(s.priority().next());
        // Resent so client-side rows show the new priority.
        level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
    }

    /** Cycle one branch device's lock. */
    public void cycleLock(BlockPos pos) {
        if (level == null || level.isClientSide) return;
        if (!isSettable(pos)) return;
        var s = settingsAt(pos);
        if (s == null) return;
        s.setLock(s.lock().next());
        level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
    }

    /** Positions of all roster rows. */
    private Set<BlockPos> branchPositions() {
        Set<BlockPos> out = new HashSet<>(roster.size() * 2);
        for (BranchDevice d : roster)
            out.add(d.pos());
        return out;
    }

    /** Positions of the non-storage roster rows: the only ones whose settings may be changed. */
    private Set<BlockPos> settablePositions() {
        Set<BlockPos> out = new HashSet<>(roster.size() * 2);
        for (BranchDevice d : roster) {
            if (d.isStorage()) continue;
            out.add(d.pos());
        }
        return out;
    }

    /** Set one priority, given by ordinal, on the given positions that are settable roster rows. */
    public void bulkSetPriority(List<BlockPos> sites, int ordinal) {
        if (level == null || level.isClientSide) return;
        // The received ordinal is turned into a priority by FePriority.byOrdinal before any row is
        // touched.
        FePriority p = FePriority.byOrdinal(ordinal);
        boolean any = false;
        // Received positions are filtered against the settable roster rows first, so positions off
        // this panel's branches are not changed.
        for (BlockPos pos : PduBranchGuard.retainOnBranch(sites, settablePositions())) {
            var s = settingsAt(pos);
            if (s != null) { s.setPriority(p); any = true; }
        }
        // A client update is sent only when at least one row changed.
        if (any) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
    }

    /** Set one lock, given by ordinal, on the given positions that are settable roster rows. */
    public void bulkSetLock(List<BlockPos> sites, int ordinal) {
        if (level == null || level.isClientSide) return;
        FeLock l = FeLock.byOrdinal(ordinal);
        boolean any = false;
        for (BlockPos pos : PduBranchGuard.retainOnBranch(sites, settablePositions())) {
            var s = settingsAt(pos);
            if (s != null) { s.setLock(l); any = true; }
        }
        if (any) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
    }

    /** Set every non-storage lighting row to one priority. */
    public void setAllLightingTier(int ordinal) {
        if (level == null || level.isClientSide) return;
        FePriority p = FePriority.byOrdinal(ordinal);
        boolean any = false;
        for (BranchDevice d : roster) {
            // Uses the roster row's lighting flag, not the block type, and skips storage rows.
            if (!d.lighting() || d.isStorage()) continue;
            var s = settingsAt(d.pos());
            if (s != null) { s.setPriority(p); any = true; }
        }
        if (any) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
    }

    /** Give every non-storage roster device its automatic priority from {@link #autoTierFor}. */
    public void assignAutoPriorities() {
        if (level == null || level.isClientSide) return;
        // Iterates a copy of the roster. Unlike the bulk setters, the update is sent even when no
        // row changed.
        for (BranchDevice d : new ArrayList<>(roster)) {
            if (d.isStorage()) continue;
            var s = settingsAt(d.pos());
            if (s != null)
                s.setPriority(autoTierFor(level.getBlockState(d.pos()).getBlock()));
        }
        level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
    }

    /** A block's automatic priority: per type for this mod's blocks, DEFAULT for anything else or unlisted. */
    private static FePriority autoTierFor(net.minecraft.world.level.block.Block block) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
        // Blocks outside the create_stats namespace, or without a registry key, always get
        // DEFAULT.
        if (id == null || !"create_stats".equals(id.getNamespace()))
            return FePriority.DEFAULT;
        String p = id.getPath();
        // Checks run in order: a door suffix wins before any class check, the lamp suffix comes
        // after the class checks, and the table is last.
        if (p.endsWith("_powered_door"))
            return FePriority.CRITICAL;
        if (block instanceof BlastShutterBlock)
            return BlastShutterBE.defaultTier();
        if (block instanceof SecurityLockerBlock)
            return SecurityLockerBE.defaultTier();
        if (block instanceof SecuritySensorBlock ss)
            return SecuritySensorBE.defaultTier(ss.kind());
        if (p.endsWith("_lamp"))
            return FePriority.OPTIONAL;
        return AUTO_TIERS.getOrDefault(p, FePriority.DEFAULT);
    }

    /**
     * Map.ofEntries builds an immutable map and throws at class initialisation if a key appears
     * twice, so a new block path must be added only once.
     */
    private static final Map<String, FePriority> AUTO_TIERS = Map.ofEntries(
            Map.entry("home_security_panel", FePriority.CRITICAL),
            Map.entry("security_relay", FePriority.CRITICAL),
            Map.entry("spark_crown", FePriority.CRITICAL),
            Map.entry("flight_control_computer", FePriority.CRITICAL),
            Map.entry("vcc_mk2", FePriority.CRITICAL),
            Map.entry("pathfinder_computer", FePriority.CRITICAL),
            Map.entry("power_distribution_unit", FePriority.HIGH),
            Map.entry("path_scanner", FePriority.HIGH),
            Map.entry("stats_alarm", FePriority.HIGH),
            Map.entry("battle_screen_display", FePriority.HIGH),
            Map.entry("mob_repeller", FePriority.HIGH),
            Map.entry("storm_coil", FePriority.HIGH),
            Map.entry("factory_logic_controller", FePriority.NORMAL),
            Map.entry("production_detector", FePriority.NORMAL),
            Map.entry("stats_display_panel", FePriority.NORMAL),
            Map.entry("stats_display_mk2", FePriority.NORMAL),
            Map.entry("stats_display_mk3", FePriority.NORMAL),
            Map.entry("stats_display_mk3_console", FePriority.NORMAL),
            Map.entry("vcc_mk3", FePriority.CRITICAL),
            Map.entry("pa_brain", FePriority.HIGH),
            Map.entry("klaxon_alarm", FePriority.HIGH),
            Map.entry("sentry_alarm", FePriority.HIGH),
            Map.entry("smart_home_panel", FePriority.NORMAL),
            Map.entry("topology_scanner_probe", FePriority.NORMAL),
            Map.entry("advanced_topology_scanner_probe", FePriority.NORMAL),
            Map.entry("industrial_topology_scanner_probe", FePriority.NORMAL),
            Map.entry("power_outlet", FePriority.HIGH),
            Map.entry("duplex_power_outlet", FePriority.HIGH),
            Map.entry("pa_speaker", FePriority.LOW),
            Map.entry("pa_megaphone", FePriority.LOW),
            Map.entry("starter_capacitor", FePriority.LOW),
            Map.entry("portable_power_interface", FePriority.LOW),
            Map.entry("track_feeder", FePriority.LOW),
            Map.entry("seismic_scanner", FePriority.LOW),
            Map.entry("arc_furnace", FePriority.LOW),
            Map.entry("induction_smelter", FePriority.LOW),
            Map.entry("fe_motor_mk1", FePriority.LOW),
            Map.entry("fe_motor_mk2", FePriority.LOW),
            Map.entry("fluid_pump_mk1", FePriority.LOW),
            Map.entry("fluid_pump_mk2", FePriority.LOW),
            Map.entry("bulk_washer", FePriority.LOW),
            Map.entry("vacuum_collector", FePriority.LOW),
            Map.entry("vacuum_sniffer", FePriority.LOW),
            Map.entry("vacuum_cleaner", FePriority.OPTIONAL),
            Map.entry("induction_range", FePriority.OPTIONAL),
            Map.entry("coffee_machine", FePriority.OPTIONAL),
            Map.entry("water_cooler", FePriority.OPTIONAL),
            Map.entry("air_fryer", FePriority.OPTIONAL),
            Map.entry("toaster", FePriority.OPTIONAL),
            Map.entry("bread_slicer", FePriority.OPTIONAL),
            Map.entry("oven", FePriority.OPTIONAL),
            Map.entry("stats_recorder", FePriority.NORMAL),
            Map.entry("dispatch_board", FePriority.NORMAL),
            Map.entry("mini_display", FePriority.NORMAL),
            Map.entry("holographic_projector", FePriority.LOW),
            Map.entry("status_tower_light", FePriority.OPTIONAL),
            Map.entry("stage_light", FePriority.OPTIONAL),
            Map.entry("stage_light_mk2", FePriority.OPTIONAL),
            Map.entry("projected_light", FePriority.OPTIONAL));

    /** The reason shown on a node's row. */
    private PduReason reasonFor(FeGridNode n, BlockPos pos) {
        // Order decides the reason: FORCE_OFF beats an open breaker, an open breaker beats the
        // mode, and in AUTO a FORCE_ON lock is shown only as the last solve reported it.
        FeLock lock = lockOf(n);
        if (lock == FeLock.FORCE_OFF) return PduReason.LOCKED_OFF;
        if (!isLegEnergised(legOf(n))) return PduReason.BREAKER_OPEN;
        // AUTO shows the reasons from the last solve.
        if (mode == PduMode.AUTO)
            return lastReasons.getOrDefault(n.nodeKey(), PduReason.RUNNING);
        if (lock == FeLock.FORCE_ON) return PduReason.LOCKED_ON;
        // In manual mode a node is shown as tier-shed only while its key is in manualShed.
        return manualShed.contains(n.nodeKey()) ? PduReason.TIER_SHED : PduReason.RUNNING;
    }

    private static final Set<String> LIGHTING_IDS = Set.of(
            "status_tower_light", "stage_light", "stage_light_mk2", "projected_light");

    @Nullable
    private TierRollCall cachedRollCall;

    /** Name key + lighting flag for a row's block, cached until the block at that position changes. */
    private RowMeta metaOf(BlockPos pos) {
        // Needs a non-null level; the current block is read on every call to check the cache.
        BlockState bs = level.getBlockState(pos);
        Block b = bs.getBlock();
        RowMeta m = rowMeta.get(pos.asLong());
        // The cache is valid only while the same block instance stands at the position; a replaced
        // block rebuilds the entry.
        if (m != null && m.block() == b)
            return m;
        m = new RowMeta(b, b.getDescriptionId(), isLighting(pos, bs));
        rowMeta.put(pos.asLong(), m);
        return m;
    }
}
