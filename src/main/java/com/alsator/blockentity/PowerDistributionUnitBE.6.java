/*
 * Runs a power distribution block that routes energy to nine legs (indexes 0 to 8) and keeps the
 * wiring of its studs, where each stud holds a list of wire links to terminal blocks. Changes to
 * stud links and to leg switches happen only on the server, are saved with setChanged and are
 * pushed to clients with a block update. Getters for the display read synced arrays on the client
 * but compute live values on the server. Loads are served in groups that share the same list of
 * inline-instrument caps, with one shared cursor rotating where the solver starts. Lock and
 * priority are read first from the node's consumer, then from a managed load, then from
 * per-position overrides.
 */
package com.alsator.blockentity;
import com.alsator.gui.pdu.PduHistory;
import com.alsator.gui.pdu.PduTopology;
import com.alsator.power.FeBoardPeer;
import com.alsator.power.FeConsumer;
import com.alsator.power.FeForecastingSource;
import com.alsator.power.FeGridMember;
import com.alsator.power.FeGridNode;
import com.alsator.power.FeGridSolver;
import com.alsator.power.FeInlineInstrument;
import com.alsator.power.FeInstrumentBudget;
import com.alsator.power.FeLoadCost;
import com.alsator.power.FeLock;
import com.alsator.power.FeManagedLoad;
import com.alsator.power.FePriority;
import com.alsator.power.FeRatedLoad;
import com.alsator.power.FeReserveReport;
import com.alsator.power.FeServePolicy;
import com.alsator.power.FeStudPanel;
import com.alsator.power.FeSupply;
import com.alsator.power.FeWireNetwork;
import com.alsator.power.FeWireTerminal;
import com.alsator.power.PduDeviceIds;
import com.alsator.power.PduDeviceOverrides;
import com.alsator.power.PduLegPlan;
import com.alsator.power.PduMode;
import com.alsator.power.PduSupplySurvey;
import com.alsator.power.WireTier;
import com.alsator.registry.ModItems;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

public class PowerDistributionUnitBE extends BlockEntity implements FeStudPanel, FeManagedLoad, FeBoardPeer, FeSupply,
        FeForecastingSource, IHaveGoggleInformation {

    /**
     * Stored energy, compared in isUpstreamSurplus against bufferCapacity() scaled by the restore
     * fraction.
     */
    private int energy;

    /**
     * Start offset handed to the solver and incremented after every serveGroup call, so successive
     * groups and ticks begin at a different load.
     */
    private int cursor;

    /**
     * Makes isUpstreamSurplus report surplus on its own, but only when no reserve report is
     * present.
     */
    private boolean rawBankCharging;

    /**
     * Starts as EMPTY rather than null, so the reserve checks in isUpstreamSurplus can read it
     * without a null test.
     */
    private PduSupplySurvey.Result survey = PduSupplySurvey.Result.EMPTY;

    /**
     * One network reached from a leg; conduitCeilingOf skips series grids, and noteParallelFeed
     * ignores grids that carry any instruments.
     */
    private record LegGrid(FeWireNetwork network, long anchorKey, int conduitCeiling, boolean series,
                           List<Long> instruments, int pathCeiling) {

        /**
         * A grid with no instruments whose pathCeiling equals its conduitCeiling.
         */
        LegGrid(FeWireNetwork network, long anchorKey, int conduitCeiling, boolean series) {
            this(network, anchorKey, conduitCeiling, series, List.of(), conduitCeiling);
        }

        /**
         * List.copyOf makes the instrument list unmodifiable and throws NullPointerException for a
         * null list or element.
         */
        LegGrid {
            List<Long> instrumentList = List.copyOf(instruments);
            instruments = instrumentList;
        }
    }

    public record StudLink(BlockPos to, WireTier tier) {}

    /**
     * Outer list indexed by stud; dropStudWires accepts studs 0 to 7.
     */
    private final List<List<StudLink>> studLinks = newStudLinks();

    public record BranchWiring(int segments, int buffered, int capacity) {

        public static final BranchWiring NONE = new BranchWiring(0, 0, 0);
    }

    private record RowMeta(Block block, String nameKey, boolean lighting) {}

    private static final class HistorySub {
        int range;
        long lastSeen;
    }

    @Override
    public int dropStudWires(int stud) {
        // On the client, or for a stud outside 0 to 7, nothing is dropped and 0 is returned.
        if (level == null || level.isClientSide() || stud < 0 || stud >= 8) return 0;
        List<StudLink> links = studLinks.get(stud);
        if (links.isEmpty()) return 0;
        // Counted before the list is cleared, because the count is the return value.
        int dropped = links.size();
        // Tallies links per tier so that one stack per tier is popped; for links of tiers A, A, B
        // this gives a stack of 2 and a stack of 1.
        java.util.Map<WireTier, Integer> spooled = new java.util.EnumMap<>(WireTier.class);
        // Loops over a copy so the iteration stays valid even if a terminal's removeDeadLink
        // changes this list.
        for (StudLink link : new ArrayList<>(links)) {
            spooled.merge(link.tier(), 1, Integer::sum);
            // Only a far end that is still a FeWireTerminal is told to drop its link back to this
            // block.
            if (level.getBlockEntity(link.to()) instanceof FeWireTerminal terminal) {
                terminal.removeDeadLink(worldPosition);
            }
        }
        links.clear();
        for (var entry : spooled.entrySet()) {
            Block.popResource(level, worldPosition,
                    new net.minecraft.world.item.ItemStack(ModItems.wireItem(entry.getKey()), entry.getValue()));
        }
        syncStudLinks();
        return dropped;
    }

    /**
     * A stud with no links returns early, so only studs that had wires trigger a sync.
     */
    public void dropAllStudWires() {
        for (int stud = 0; stud < 8; stud++) dropStudWires(stud);
    }

    @Override
    public void forgetLinksTo(BlockPos terminal) {
        if (level == null || level.isClientSide()) return;
        boolean changed = false;
        for (List<StudLink> slot : studLinks) {
            changed |= slot.removeIf(link -> link.to().equals(terminal));
        }
        if (changed) syncStudLinks();
    }

    private void pruneStudLinks() {
        if (level == null) return;
        boolean changed = false;
        for (List<StudLink> slot : studLinks) {
            // A link whose far end is not loaded is kept, since it cannot be checked; a loaded end
            // is dropped if it is no longer a terminal or does not list this block back.
            changed |= slot.removeIf(link -> {
                if (!level.isLoaded(link.to())) return false;
                return !(level.getBlockEntity(link.to()) instanceof FeWireTerminal terminal)
                        || !terminal.links().contains(worldPosition);
            });
        }
        if (changed) syncStudLinks();
    }

    /**
     * Passes the same state as old and new with UPDATE_CLIENTS so clients receive the new stud
     * data; the world update runs only on the server.
     */
    private void syncStudLinks() {
        setChanged();
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    /**
     * All nine legs start closed; legTripped starts false, so every leg starts energised.
     */
    private final boolean[] legClosed = newAllClosed();

    private final boolean[] legTripped = new boolean[9];

    private final FePriority[] legPriority = newLegPriorities();

    private static FePriority[] newLegPriorities() {
        FePriority[] p = new FePriority[9];
        java.util.Arrays.fill(p, FePriority.DEFAULT);
        return p;
    }

    /**
     * Node key to its home leg; noteParallelFeed only records a feed on a different leg.
     */
    private final Map<Long, Integer> legOfNode = new java.util.HashMap<>();

    private final List<FeGridNode> branchStorage = new ArrayList<>();

    private int branchTankStored;
    private int branchTankCapacity;

    private record ParallelFeed(int leg, FeGridNode node) {}

    /**
     * Node key to the extra legs that also feed it, one entry per leg.
     */
    private final Map<Long, List<ParallelFeed>> parallelFeeds = new java.util.HashMap<>(2);

    /**
     * Node key to leg to network, where the first network seen for a leg is kept.
     */
    private final Map<Long, Map<Integer, FeWireNetwork>> stationLegNetworks = new java.util.HashMap<>(2);

    private Map<Long, int[]> lastStationShares = Map.of();

    private final Map<Long, Integer> storageFlowByNode = new java.util.HashMap<>();

    private final Map<Long, Integer> branchFlowByNode = new java.util.HashMap<>();

    private final List<Long> managedAnchors = new ArrayList<>();

    private final List<FeWireNetwork> cappedNetworks = new ArrayList<>();

    /**
     * Per-leg conduit limit, read by legRoom only while the cable limit is enabled.
     */
    private final int[] legConduitCeiling = new int[9];

    private final List<FeWireNetwork> managedNetworks;

    private final List<FeGridNode> branchSources;

    private int branchSourceInput;

    private int legFeedGeneration;

    private int syncedBranchSources;
    private int syncedBranchSourceInput;

    private int branchStorageDrawn;

    private BranchStorage branchStorageSummary;

    private final int[] syncedLegCeiling;
    private final int[] syncedLegDemand;
    private final int[] syncedLegAdmitted;
    /**
     * Bit mask in which bit n marks leg n as wired at some time; legHasChannels reads it.
     */
    private int legsEverWired;

    private final int[] legOverload;
    private final int[] legIntake;
    private final int[] legOutflow;
    /**
     * Tick on which legIntake and legOutflow were last zeroed.
     */
    private long legBudgetTick;

    /**
     * Node key to the positions of the instruments that cap it; the list is the grouping key in
     * serveLegLoads, so only equal lists in equal order share a group.
     */
    private final Map<Long, List<Long>> capsOfNode;

    private final FeServePolicy servePolicy;

    private final Set<Long> manualShed;

    private final FeInstrumentBudget instrumentBudget;

    private static final int TRIP_TICKS = 60;

    /**
     * Null until a leg plan has been screened; legDemand and legAdmitted then return 0.
     */
    @Nullable
    private PduLegPlan.Screened lastScreened;

    private BranchWiring wiring;

    private final PduDeviceIds deviceIds;

    private final PduDeviceOverrides overrides;

    private final Set<Long> panelOwnedDevices;

    private int overridePruneCountdown;

    private static final int OVERRIDE_PRUNE_INTERVAL = 200;

    private final Map<Long, RowMeta> rowMeta;

    private final List<BranchDevice> roster;

    private PduMode mode;

    private final PduHistory history1m;
    private final PduHistory history5m;
    private final PduHistory history15m;

    private final Map<UUID, HistorySub> historySubs;

    private static final long HISTORY_TIMEOUT = 100L;

    /**
     * Squared distance, so 16384 is a range of 128 blocks.
     */
    private static final double HISTORY_RANGE_SQ = 16384.0;

    private List<PduTopology.BranchNode> topology;

    private boolean topologyTruncated;

    public record BranchStorage(int tanks, int stored, int capacity, int chargeRate) {
        public static final BranchStorage NONE = new BranchStorage(0, 0, 0, 0);

        /**
         * Returns 0 for zero or negative capacity and is clamped to 1; stored 25 of 100 gives
         * 0.25, and stored 150 of 100 gives 1.
         */
        public float fill() {
            return capacity <= 0 ? 0f : Math.min(1f, (float) stored / capacity);
        }
    }

    /**
     * Returns the synced count on both sides, unlike the leg getters.
     */
    public int branchSourceCount() {
        return syncedBranchSources;
    }

    public int branchSourceInputFePerTick() {
        return syncedBranchSourceInput;
    }

    public BranchStorage branchStorageSummary() {
        return branchStorageSummary;
    }

    /**
     * Out-of-range legs give 0; the client reads the synced array, while the server computes
     * legCeiling live. legShownDemand and legShownAdmitted follow the same pattern.
     */
    public int legRating(int leg) {
        if (leg < 0 || leg >= syncedLegCeiling.length) return 0;
        return level != null && level.isClientSide() ? syncedLegCeiling[leg] : legCeiling(leg);
    }

    public boolean isLegWired(int leg) {
        return legRating(leg) > 0;
    }

    public int legShownDemand(int leg) {
        if (leg < 0 || leg >= syncedLegDemand.length) return 0;
        return level != null && level.isClientSide() ? syncedLegDemand[leg] : legDemand(leg);
    }

    public int legShownAdmitted(int leg) {
        if (leg < 0 || leg >= syncedLegAdmitted.length) return 0;
        return level != null && level.isClientSide() ? syncedLegAdmitted[leg] : legAdmitted(leg);
    }

    /**
     * For example, demand 500 with 400 admitted reports over capacity.
     */
    public boolean isLegOverCapacity(int leg) {
        return legShownDemand(leg) > legShownAdmitted(leg);
    }

    /**
     * Wired now or wired before; leg 3 tests bit 1<<3 = 8, and the range check keeps the shift
     * within the nine legs.
     */
    public boolean legHasChannels(int leg) {
        return isLegWired(leg) || (leg >= 0 && leg < 9 && (legsEverWired & (1 << leg)) != 0);
    }

    public int legDeviceCount(int leg) {
        int n = 0;
        for (BranchDevice device : roster) if (device.leg() == leg) n++;
        return n;
    }

    /**
     * Returns the first board-kind row on the leg, or null if there is none.
     */
    @Nullable
    public BranchDevice legBoardRow(int leg) {
        for (BranchDevice device : roster) {
            if (device.leg() == leg && device.kind().isBoard()) return device;
        }
        return null;
    }

    /**
     * Repeat calls within the same game tick do nothing, so spending recorded earlier in that tick
     * is not wiped.
     */
    private void refillLegBudgets(long gameTick) {
        if (gameTick == legBudgetTick) return;
        legBudgetTick = gameTick;
        java.util.Arrays.fill(legIntake, 0);
        java.util.Arrays.fill(legOutflow, 0);
    }

    private FeGridSolver.BranchResult serveLegLoads(List<FeGridNode> loads, int leg,
                                                     int budget, boolean priority) {
        return serveLegLoads(loads, leg, budget, priority, null);
    }

    private FeGridSolver.BranchResult serveLegLoads(List<FeGridNode> loads, int leg,
                                                     int budget, boolean priority,
                                                     @Nullable Map<Long, Integer> nodeCaps) {
        // With no caps registered anywhere, all loads are served as one group.
        if (capsOfNode.isEmpty()) {
            return serveGroup(loads, budget, priority, nodeCaps);
        }
        // LinkedHashMap keeps first-seen order, so capped groups are served in the order their
        // first load appears.
        Map<List<Long>, List<FeGridNode>> groups = new LinkedHashMap<>();
        List<FeGridNode> free = new ArrayList<>(loads.size());
        for (FeGridNode node : loads) {
            List<Long> caps = capsOfNode.get(node.nodeKey());
            if (caps == null || caps.isEmpty()) {
                free.add(node);
            } else {
                groups.computeIfAbsent(caps, k -> new ArrayList<>()).add(node);
            }
        }
        // All loads are uncapped, so the grouping is skipped.
        if (groups.isEmpty()) {
            return serveGroup(loads, budget, priority, nodeCaps);
        }
        int delivered = 0;
        int served = 0;
        int shed = 0;
        int remaining = budget;
        for (Map.Entry<List<Long>, List<FeGridNode>> entry : groups.entrySet()) {
            List<Long> caps = entry.getKey();
            // Remaining 1000 with cap room 300 gives the group 300; if it takes 250, remaining
            // drops to 750.
            int ceiling = Math.min(remaining, capRoom(caps));
            FeGridSolver.BranchResult group =
                    serveGroup(entry.getValue(), ceiling, priority, nodeCaps);
            // Passes both the group ceiling and the leg remainder, so spendCap can tell whether
            // the cap or the leg was the limit.
            spendCap(caps, group.delivered(), ceiling, remaining);
            delivered += group.delivered();
            served += group.served();
            shed += group.shed();
            remaining = Math.max(0, remaining - group.delivered());
        }
        // Uncapped loads are served last and receive only what the capped groups left.
        if (!free.isEmpty()) {
            FeGridSolver.BranchResult group =
                    serveGroup(free, remaining, priority, nodeCaps);
            delivered += group.delivered();
            served += group.served();
            shed += group.shed();
        }
        return new FeGridSolver.BranchResult(delivered, served, shed);
    }

    /**
     * The cursor is post-incremented, so each call gets a new rotation start; nodeCaps is used
     * only on the priority path.
     */
    private FeGridSolver.BranchResult serveGroup(List<FeGridNode> loads, int budget,
                                                  boolean priority,
                                                  @Nullable Map<Long, Integer> nodeCaps) {
        return priority
                ? FeGridSolver.serveByPriority(loads, budget, cursor++,
                        branchFlowByNode, nodeCaps, servePolicy)
                : FeGridSolver.serveFlat(loads, budget, cursor++, branchFlowByNode, servePolicy);
    }

    private int capRoomOf(FeGridNode node) {
        List<Long> caps = capsOfNode.get(node.nodeKey());
        // A load with no caps is treated as unlimited.
        return caps == null || caps.isEmpty() ? Integer.MAX_VALUE : capRoom(caps);
    }

    private int capRoom(List<Long> caps) {
        if (level == null) return Integer.MAX_VALUE;
        // Without a level there is no game time, so the room is unlimited.
        return instrumentBudget.remaining(caps, this::managedCeilingAt, level.getGameTime());
    }

    private int managedCeilingAt(long pos) {
        // A position that is not an inline instrument imposes no limit; a negative ceiling is
        // clamped to 0.
        return level != null && level.getBlockEntity(BlockPos.of(pos))
                instanceof FeInlineInstrument managed
                ? Math.max(0, managed.managedThroughputCeiling())
                : Integer.MAX_VALUE;
    }

    private void spendCapOf(FeGridNode node, int delivered, int budget, int windowBase) {
        List<Long> caps = capsOfNode.get(node.nodeKey());
        if (caps == null || caps.isEmpty()) return;
        spendCap(caps, delivered, budget, windowBase);
    }

    private void spendCap(List<Long> caps, int delivered, int budget, int windowBase) {
        if (level == null) return;
        // Gated only when the cap was tighter than the leg and was used up: base 1000, budget 300
        // and delivered 300 is gated, while delivered 250, or a base of 300, is not.
        boolean gated = windowBase > budget && delivered >= budget;
        instrumentBudget.spend(caps, delivered, gated, level.getGameTime());
    }

    private int legRoom(int[] spent, int leg) {
        int ceiling = legCeiling(leg);
        // With the cable limit off, the full leg ceiling is returned and spending is ignored.
        if (!cableLimitEnabled()) return ceiling;
        int conduit = leg >= 0 && leg < legConduitCeiling.length
                ? Math.min(ceiling, legConduitCeiling[leg]) : ceiling;
        // For a ceiling of 800, conduit 500 and 200 spent, the room is 300; it never goes below 0.
        return Math.max(0, conduit - spent[leg]);
    }

    private static int conduitCeilingOf(List<LegGrid> netGrids) {
        // With no grids, nothing limits the leg.
        if (netGrids.isEmpty()) return Integer.MAX_VALUE;
        int sum = 0;
        for (LegGrid grid : netGrids) {
            if (grid.series()) continue;
            int capacity = grid.conduitCeiling();
            // Any unlimited parallel grid makes the whole leg unlimited; otherwise, for example,
            // 200 + 300 gives 500, and a set of only series grids gives 0.
            if (capacity >= Integer.MAX_VALUE) return Integer.MAX_VALUE;
            sum += capacity;
        }
        return sum;
    }

    private void spendLeg(int[] spent, int leg, int amount) {
        // Zero or negative amounts and out-of-range legs are ignored.
        if (amount <= 0 || leg < 0 || leg >= spent.length) return;
        spent[leg] += amount;
    }

    private static boolean cableLimitEnabled() {
        return FeWireNetwork.cableLimitEnabled();
    }

    public int legDemand(int leg) {
        return lastScreened != null && leg >= 0 && leg < lastScreened.legDemand().length
                ? lastScreened.legDemand()[leg] : 0;
    }

    public int legAdmitted(int leg) {
        return lastScreened != null && leg >= 0 && leg < lastScreened.legAdmitted().length
                ? lastScreened.legAdmitted()[leg] : 0;
    }

    public boolean isLegAtCapacity(int leg) {
        return lastScreened != null && lastScreened.isAtCapacity(leg);
    }

    private static boolean[] newAllClosed() {
        boolean[] s = new boolean[9];
        java.util.Arrays.fill(s, true);
        return s;
    }

    public boolean isLegClosed(int leg) {
        return leg >= 0 && leg < legClosed.length && legClosed[leg];
    }

    public boolean isLegTripped(int leg) {
        return leg >= 0 && leg < legTripped.length && legTripped[leg];
    }

    /**
     * A leg carries power only when it is closed and not tripped.
     */
    public boolean isLegEnergised(int leg) {
        return isLegClosed(leg) && !isLegTripped(leg);
    }

    public FePriority legPriority(int leg) {
        return leg >= 0 && leg < legPriority.length ? legPriority[leg] : FePriority.DEFAULT;
    }

    private int[] legPriorityOrdinals() {
        int[] out = new int[9];
        for (int leg = 0; leg < 9; leg++) out[leg] = legPriority[leg].ordinal();
        return out;
    }

    public void setLegPriority(int leg, FePriority priority) {
        // A null priority is ignored, and nothing happens on the client.
        if (leg < 0 || leg >= legPriority.length || priority == null) return;
        if (level == null || level.isClientSide()) return;
        // Skips the save and client update when the priority is unchanged.
        if (legPriority[leg] == priority) return;
        legPriority[leg] = priority;
        setChanged();
        level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }

    public void cycleLegPriority(int leg) {
        setLegPriority(leg, legPriority(leg).next());
    }

    public void setLegClosed(int leg, boolean closed) {
        if (leg < 0 || leg >= legClosed.length) return;
        if (level == null || level.isClientSide()) return;
        legClosed[leg] = closed;
        // Closing clears a trip; opening leaves the trip flag as it is, and the change is synced
        // even if the value was already set.
        if (closed) legTripped[leg] = false;
        setChanged();
        level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }

    private boolean isUpstreamSurplus() {
        // With a tank capacity of 10000 and a fraction of 0.5, more than 5000 stored already
        // counts as surplus.
        if (branchTankCapacity > 0 && branchTankStored > Math.round(branchTankCapacity * restoreSocFraction())) {
            return true;
        }
        FeReserveReport report = reserveReport();
        // A present reserve report decides alone; the buffer, bank and survey checks below are
        // used only without one.
        if (report.isPresent()) {
            return report.sustainedDraw() > 0 || report.netRate() > 0;
        }
        return energy > Math.round(bufferCapacity() * restoreSocFraction())
                || rawBankCharging
                || (survey.hasReserve() && survey.reserveFill() > restoreSocFraction());
    }

    private FeLock lockOf(FeGridNode node) {
        // Checked in a fixed order: the attached consumer's lock, then the managed load's lock,
        // then an override at the device position; with no position the result is FeLock.NONE.
        if (node.attachedStorage() instanceof FeConsumer consumer) return consumer.lock();
        FeManagedLoad managed = managedLoadOf(node);
        if (managed != null) return managed.managedLock();
        BlockPos pos = devicePosOf(node);
        return pos == null ? FeLock.NONE : overrides.lock(pos.asLong());
    }

    /**
     * Uses the same lookup order as lockOf, with DEFAULT when there is no position.
     */
    private int priorityOrdinalOf(FeGridNode node) {
        if (node.attachedStorage() instanceof FeConsumer consumer) return consumer.priority().ordinal();
        FeManagedLoad managed = managedLoadOf(node);
        if (managed != null) return managed.managedPriority().ordinal();
        BlockPos pos = devicePosOf(node);
        return pos == null ? FePriority.DEFAULT.ordinal() : overrides.priority(pos.asLong()).ordinal();
    }

    @Nullable
    private FeManagedLoad managedLoadOf(FeGridNode node) {
        // Checks the node itself first, then the block entity attached to a grid member.
        if (node instanceof FeManagedLoad managed) return managed;
        return node instanceof FeGridMember gm && attachedBlockEntity(gm) instanceof FeManagedLoad be ? be : null;
    }

    // Flipping the sign bit gives a key that cannot collide with the node's own key.
    private static long splitKey(FeGridNode instrument) {
        // Applying the XOR twice gives back the original key.
        return instrument.nodeKey() ^ 0x8000000000000000L;
    }

    private int criticalDemandOf(FeGridNode node) {
        FeBoardPeer peer = boardPeerOf(node);
        // Returns 0 without a board peer, and a negative declared demand is clamped to 0.
        return peer == null ? 0 : Math.max(0, peer.declaredCriticalDemandFePerTick());
    }

    @Nullable
    private FeRatedLoad ratedLoadOf(FeGridNode node) {
        if (node instanceof FeRatedLoad rated) return rated;
        return node instanceof FeGridMember gm && attachedBlockEntity(gm) instanceof FeRatedLoad be ? be : null;
    }

    private FeLoadCost costOf(FeGridNode node) {
        return demandOf(node).cost();
    }

    private void noteParallelFeed(FeGridNode node, int leg, LegGrid grid) {
        // Records only nodes that feed in parallel, and only through grids without instruments,
        // since instrument paths are capped separately.
        if (!feedsInParallel(node) || !grid.instruments().isEmpty()) return;
        Integer home = legOfNode.get(node.nodeKey());
        // The node needs a known home leg, and feeding back into that same leg is not a parallel
        // feed.
        if (home == null || home == leg) return;
        List<ParallelFeed> feeds = parallelFeeds.computeIfAbsent(node.nodeKey(), k -> new ArrayList<>(1));
        // Each leg is recorded at most once per node.
        for (ParallelFeed feed : feeds) if (feed.leg() == leg) return;
        feeds.add(new ParallelFeed(leg, node));
        noteStationLeg(node, leg, grid);
    }

    private void noteStationLeg(FeGridNode node, int leg, LegGrid grid) {
        // Only station nodes are tracked, and putIfAbsent keeps the first network noted for each
        // leg.
        if (stationOf(node) == null) return;
        stationLegNetworks.computeIfAbsent(node.nodeKey(), k -> new java.util.HashMap<>(2))
                .putIfAbsent(leg, grid.network());
    }
}
