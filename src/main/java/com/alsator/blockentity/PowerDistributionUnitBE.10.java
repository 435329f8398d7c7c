/*
 * Block entity for a power distribution unit that holds an energy buffer, nine breaker legs, stud
 * wires and a roster of the devices on its branch, and writes all of it to NBT. rebuildRoster
 * turns the branch's grid nodes into BranchDevice rows: it resolves each node to a device
 * position, records downstream distribution units, numbers same-named devices, marks panel-owned
 * devices, then appends storage rows and sorts. syncIfDue hashes the displayed state with
 * rosterSignature and sends a client block update only when that hash changes, when energy moves
 * by a quantum, or after 20 calls. saveAdditional writes persistent state together with the last
 * solved and surveyed figures held in the last* and synced* fields, so they are saved as they
 * stand instead of being recomputed.
 */
package com.alsator.blockentity;
import com.alsator.block.PowerConnectorBlock;
import com.alsator.gui.pdu.PduFlowModel;
import com.alsator.gui.pdu.PduTopology;
import com.alsator.power.FeAttachment;
import com.alsator.power.FeBoardDeal;
import com.alsator.power.FeBoardPeer;
import com.alsator.power.FeConsumer;
import com.alsator.power.FeForecastingSource;
import com.alsator.power.FeGridNode;
import com.alsator.power.FeGridSolver;
import com.alsator.power.FeLock;
import com.alsator.power.FeManagedLoad;
import com.alsator.power.FePriority;
import com.alsator.power.FeReserveBand;
import com.alsator.power.FeReserveReport;
import com.alsator.power.FeStudPanel;
import com.alsator.power.FeSupply;
import com.alsator.power.FeSupplyMemory;
import com.alsator.power.FeSupplyOutlook;
import com.alsator.power.PduDeviceIds;
import com.alsator.power.PduDeviceKind;
import com.alsator.power.PduDeviceOverrides;
import com.alsator.power.PduMode;
import com.alsator.power.PduReason;
import com.alsator.power.PduSupplySurvey;
import com.alsator.power.SolarCurve;
import com.alsator.power.WireTier;
import com.alsator.registry.ModBlocks;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.energy.IEnergyStorage;

import org.jetbrains.annotations.Nullable;

public class PowerDistributionUnitBE extends BlockEntity implements FeStudPanel, FeManagedLoad, FeBoardPeer, FeSupply, FeForecastingSource, IHaveGoggleInformation {

    /**
     * Buffered energy. syncIfDue compares it with lastSyncedEnergy to decide whether a change is
     * worth sending.
     */
    private int energy;

    private FeGridSolver.BranchResult lastBranch = FeGridSolver.BranchResult.EMPTY;

    /**
     * Starts at -1, and lastRosterSignature starts at Integer.MIN_VALUE, so the first syncIfDue
     * call almost always sees a change and sends.
     */
    private int lastSyncedEnergy = -1;

    /**
     * Counts syncIfDue calls since the last send; reaching 20 forces a send even when nothing
     * changed.
     */
    private int ticksSinceSync = 0;

    private int lastRosterSignature = Integer.MIN_VALUE;

    private int measuredInput;

    private int backExport;

    private int exportDemand;

    private PduSupplySurvey.Result survey = PduSupplySurvey.Result.EMPTY;

    private final FeSupplyMemory supplyMemory = new FeSupplyMemory();

    private final FeSupplyMemory weatherShareMemory = new FeSupplyMemory();

    private int lastProjectedFe;

    private FeSupplyOutlook.Result outlook = FeSupplyOutlook.Result.NONE;

    private int ownHoldFe;

    private int peerHoldFe;

    private boolean ownHoldApplied;

    private FeSupplyOutlook.Series outlookSeries = FeSupplyOutlook.Series.NONE;

    private long outlookSeriesDayTime;

    private FeSupplyOutlook.Weather outlookWeather = FeSupplyOutlook.Weather.steady(SolarCurve.Sky.CLEAR);

    private boolean lastThroughputLimited;

    private int lastCeiling;

    private int syncedCapacity;

    private int syncedFloorPct = 15;

    private int syncedUpkeep;

    private int syncedTankCount;

    private int syncedReserveDepth;

    private int syncedReserveTotal;

    private int syncedReserveCapacity;

    private int syncedCoreRank = 5;

    private boolean syncedCoreOnly;

    private int syncedSourceCount;

    private boolean syncedFeedMisplaced;

    private int lastGeneration;

    private int lastDemand;

    private int lastBudget;

    private int lastAdmitBudget;

    private int lastCriticalBudget;

    private int lastSupplyDrop;

    private int lastStanding;

    private int lastChargeClaimUsed;

    private int lastRideBudget;

    private boolean lastBelowFloor;

    private boolean lastLinkedDecision;

    private int lastServedDemand;

    /**
     * Starts at Integer.MAX_VALUE and is written under "End".
     */
    private int lastEnduranceTicks = Integer.MAX_VALUE;

    private boolean lastSurplus;

    private int strayControllerLegs;

    private int strayPanelStudLegs;

    private final List<BlockPos> downstreamPanels = new ArrayList<>();

    private int upstreamPanelFeed;

    private int storeCount;

    private int storeStored;

    private int storeCapacity;

    private int storeCharged;

    private final Map<Long, FeReserveReport> reserveReports = new HashMap<>();

    private FeBoardDeal.Answer lastDeal = FeBoardDeal.Answer.NONE;

    private final FeReserveBand.WantPeak bankWant = new FeReserveBand.WantPeak();

    private int controllerDraw;

    /**
     * Holds -1 until a reading replaces it, and is written under "DnSoc" as it stands.
     */
    private int syncedDownstreamSocPct = -1;

    private FePriority upstreamTier = FePriority.DEFAULT;

    private boolean upstreamTierChosen;

    private FeLock upstreamLock = FeLock.NONE;

    /**
     * One wire from a stud slot to a target position, with its wire tier; saveAdditional flattens
     * these per slot under "StudWires".
     */
    public record StudLink(BlockPos to, WireTier tier) {}

    /**
     * Per-slot wire lists. Only slots 0 to 7 are read here: rosterSignature and saveAdditional
     * both stop at eight.
     */
    private final List<List<StudLink>> studLinks = newStudLinks();

    /**
     * legClosed, legTripped and legPriority are parallel per-leg arrays. rosterSignature loops
     * over legClosed.length and indexes the other two with it, so all three must stay the same
     * length as the nine legs saveAdditional packs.
     */
    private final boolean[] legClosed = newAllClosed();

    private final boolean[] legTripped = new boolean[9];

    private final FePriority[] legPriority = newLegPriorities();

    private final List<FeGridNode> branchStorage = new ArrayList<>();

    /**
     * Per-node storage flow keyed by nodeKey: positive means charging and negative means
     * discharging, as storageReason reads it; a missing key counts as 0.
     */
    private final Map<Long, Integer> storageFlowByNode = new HashMap<>();

    private final List<FeGridNode> branchSources;

    private int branchSourceInput;

    private BranchStorage branchStorageSummary;

    private int legsEverWired;

    private BranchWiring wiring;

    private final PduDeviceIds deviceIds;

    private final PduDeviceOverrides overrides;

    /**
     * Positions stored as BlockPos.asLong values, refilled on every rebuildRoster.
     */
    private final Set<Long> panelOwnedDevices;

    private final List<BranchDevice> roster;

    private PduMode mode;

    private List<PduTopology.BranchNode> topology;

    private boolean topologyTruncated;

    private record RowMeta(Block block, String nameKey, boolean lighting) {}

    /**
     * Block paths that count as lighting, but only within the create_stats namespace.
     */
    private static final Set<String> LIGHTING_IDS = Set.of(
            "status_tower_light", "stage_light", "stage_light_mk2", "projected_light");

    /**
     * Cleared by rebuildRoster, so a cached roll call never outlives the roster it was built from.
     */
    @Nullable
    private TierRollCall cachedRollCall;

    /**
     * A device counts as lighting if its block entity is a LampBE or its block id is create_stats
     * with a path in LIGHTING_IDS. With no level it always answers false.
     */
    private boolean isLighting(BlockPos pos, BlockState state) {
        if (level == null) return false;
        if (level.getBlockEntity(pos) instanceof LampBE) return true;
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        return id != null && "create_stats".equals(id.getNamespace())
                && LIGHTING_IDS.contains(id.getPath());
    }

    /**
     * Resolves a grid node to the device it serves: an attachment gives its machine, a connector
     * gives the block behind its face, any other block entity gives its own position, and anything
     * else gives null, which callers skip. For example, a connector at (0,64,0) with FACING north
     * takes the opposite, south, and yields (0,64,1).
     */
    private BlockPos devicePosOf(FeGridNode st) {
        if (st instanceof FeAttachment a) return a.machine();
        if (st instanceof PowerConnectorBE p) {
            // The connector sits on the machine's face; the device is behind it.
            Direction f = p.getBlockState().getValue(PowerConnectorBlock.FACING).getOpposite();
            return p.getBlockPos().relative(f);
        }
        if (st instanceof BlockEntity be) return be.getBlockPos();
        return null;
    }

    /**
     * Three passes over the same nodes with the same skip rule. The first counts name keys and
     * collects downstream distribution units. The second marks panel-owned devices. The third
     * builds one row per device. Ids are assigned between the first and third passes, so numberFor
     * finds them ready.
     */
    private void rebuildRoster(List<FeGridNode> consumers) {
        roster.clear();
        cachedRollCall = null;
        Map<BlockPos, String> keyOf = new HashMap<>(consumers.size() * 2);
        Map<String, Integer> perKey = new HashMap<>();
        downstreamPanels.clear();
        for (FeGridNode st : consumers) {
            BlockPos pos = devicePosOf(st);
            // Nodes with no device position or no attached storage are skipped in every pass, so
            // only rows that can be located and measured appear.
            if (pos == null || st.attachedStorage() == null) continue;
            RowMeta m = metaOf(pos);
            // Distribution units found among this branch's consumers are remembered as downstream
            // panels, and they still get an ordinary roster row.
            if (m.block() == ModBlocks.POWER_DISTRIBUTION_UNIT.get()) {
                downstreamPanels.add(pos.immutable());
            }
            String key = m.nameKey();
            keyOf.put(pos, key);
            perKey.merge(key, 1, Integer::sum);
        }
        deviceIds.assignAll(keyOf);

        panelOwnedDevices.clear();
        for (FeGridNode st : consumers) {
            BlockPos pos = devicePosOf(st);
            if (pos == null || st.attachedStorage() == null) continue;
            // A device is panel-owned only when its storage is not an FeConsumer and it has no
            // managed load.
            if (st.attachedStorage() instanceof FeConsumer || managedLoadOf(st) != null) continue;
            panelOwnedDevices.add(pos.asLong());
        }
        for (FeGridNode st : consumers) {
            IEnergyStorage ies = st.attachedStorage();
            BlockPos pos = devicePosOf(st);
            if (pos == null || ies == null) continue;
            String key = keyOf.getOrDefault(pos, "");
            PduReason r = reasonFor(st, pos);
            // Load rows pass 0 for stored and capacity; storage rows fill those in addStorageRows.
            // The kind is BOARD for board nodes and MACHINE otherwise.
            roster.add(new BranchDevice(pos, key, numberFor(pos, key, keyOf, perKey),
                    legOf(st), FePriority.byOrdinal(priorityOrdinalOf(st)), rowDrawOf(st),
                    r.isShed(), lockOf(st), r, metaOf(pos).lighting(),
                    isBoardNode(st) ? PduDeviceKind.BOARD : PduDeviceKind.MACHINE,
                    0, 0, steadyDemandOf(st)));
        }
        // Storage rows are appended before sorting so the comparator can move them behind every
        // load.
        addStorageRows();
        // ArrayList.sort is stable, so rows of equal priority, including all storage rows at
        // NORMAL, keep the order they were added in.
        roster.sort((a, b) -> {
            // Storage rows go after loads; loads are ordered by priority.
            if (a.isStorage() != b.isStorage()) return a.isStorage() ? 1 : -1;
            return Integer.compare(a.priority().ordinal(), b.priority().ordinal());
        });
    }

    /**
     * Numbers storage devices among themselves: keys are counted only over branchStorage, so a
     * battery is not numbered against a load of the same name. Negative energy readings are
     * clamped to 0.
     */
    private void addStorageRows() {
        if (branchStorage.isEmpty()) return;
        Map<BlockPos, String> keyOf = new HashMap<>(branchStorage.size() * 2);
        Map<String, Integer> perKey = new HashMap<>();
        for (FeGridNode st : branchStorage) {
            BlockPos pos = storagePosOf(st);
            if (pos == null) continue;
            String key = metaOf(pos).nameKey();
            keyOf.put(pos, key);
            perKey.merge(key, 1, Integer::sum);
        }
        deviceIds.assignAll(keyOf);
        for (FeGridNode st : branchStorage) {
            BlockPos pos = storagePosOf(st);
            IEnergyStorage ies = st.attachedStorage();
            if (pos == null || ies == null) continue;
            String key = keyOf.getOrDefault(pos, "");
            int flow = storageFlowByNode.getOrDefault(st.nodeKey(), 0);
            roster.add(new BranchDevice(pos, key, numberFor(pos, key, keyOf, perKey),
                    legOf(st), FePriority.NORMAL, flow, false, FeLock.NONE,
                    storageReason(st, ies, flow), false, PduDeviceKind.STORAGE,
                    Math.max(0, ies.getEnergyStored()), Math.max(0, ies.getMaxEnergyStored())));
        }
    }

    /**
     * Storage uses the same position rule as loads.
     */
    @Nullable
    private BlockPos storagePosOf(FeGridNode st) {
        return devicePosOf(st);
    }

    /**
     * Checks run in order of precedence. An open or de-energised leg outranks any flow. Full is
     * reported only when idle and capacity is above zero. For example, 1000 of 1000 with flow 0
     * gives STORAGE_FULL, while the same store with flow -20 gives STORAGE_DISCHARGING.
     */
    private PduReason storageReason(FeGridNode st, IEnergyStorage storage, int flow) {
        if (!isLegEnergised(legOf(st))) return PduReason.BREAKER_OPEN;
        if (flow > 0) return PduReason.STORAGE_CHARGING;
        if (flow < 0) return PduReason.STORAGE_DISCHARGING;
        if (storage.getMaxEnergyStored() > 0 && storage.getEnergyStored() >= storage.getMaxEnergyStored()) {
            return PduReason.STORAGE_FULL;
        }
        return PduReason.STORAGE_IDLE;
    }

    // Devices get a number only when more than one of the same kind is on the branch.
    private int numberFor(BlockPos pos, String key, Map<BlockPos, String> keyOf,
                          Map<String, Integer> perKey) {
        // A key that was never counted reads as 0, so it gets number 0. For example, two devices
        // keyed "battery" both receive ids, while a lone one gets 0.
        return perKey.getOrDefault(key, 0) > 1 ? deviceIds.idFor(pos, key, keyOf) : 0;
    }

    /**
     * Builds a 31-multiplier hash of everything the display shows except raw energy, which
     * syncIfDue handles separately. Integer overflow simply wraps.
     */
    private int rosterSignature() {
        int h = mode.ordinal();
        h = h * 31 + lastBranch.served();
        h = h * 31 + lastBranch.shed();
        h = h * 31 + (lastSurplus ? 1 : 0);
        h = h * 31 + (lastThroughputLimited ? 1 : 0);
        h = h * 31 + syncedTankCount;
        h = h * 31 + syncedReserveDepth;
        h = h * 31 + (syncedCoreOnly ? 1 : 0);
        h = h * 31 + syncedSourceCount;
        h = h * 31 + (syncedFeedMisplaced ? 1 : 0);
        h = h * 31 + (lastDeal.isPresent() ? (lastDeal.own() ? 2 : 1) : 0);
        h = h * 31 + lastDeal.reason().ordinal();
        h = h * 31 + branchStorageSummary.tanks();
        // Charge rate and fill are bucketed so small drifts do not force a resend. Rates 100 and
        // 127 both give 1, and fills of 0.50 and 0.51 give 32 and 33.
        h = h * 31 + branchStorageSummary.chargeRate() / 64;
        h = h * 31 + Math.round(branchStorageSummary.fill() * 64.0F);
        for (int i = 0; i < legClosed.length; i++) {
            h = h * 31 + (legClosed[i] ? 1 : 0);
            h = h * 31 + (legTripped[i] ? 2 : 0);
            h = h * 31 + legPriority[i].ordinal();
            // Leg 8 has no stud slot, so it adds 0 here.
            h = h * 31 + (i < 8 ? studLinks.get(i).size() : 0);
        }
        // The roster is hashed in sorted order, so reordering rows alone changes the signature.
        for (BranchDevice d : roster) {
            h = h * 31 + d.pos().hashCode();
            h = h * 31 + d.priority().ordinal();
            h = h * 31 + (d.shed() ? 1 : 0);
            h = h * 31 + d.lock().ordinal();
            h = h * 31 + d.reason().ordinal();
        }
        return h;
    }

    /**
     * The energy quantum is one sixty-fourth of buffer capacity, with a minimum of 1. With
     * capacity 64000 the quantum is 1000, so an energy change of 999 waits for the 20-call timer.
     * level is used without a check, so this must run only while the block entity is placed in a
     * level.
     */
    private void syncIfDue() {
        final int sig = rosterSignature();
        final int quantum = Math.max(1, bufferCapacity() / 64);
        ticksSinceSync++;
        boolean rosterChanged = sig != lastRosterSignature;
        if (!rosterChanged
                && Math.abs(energy - lastSyncedEnergy) < quantum
                && ticksSinceSync < 20) {
            return;
        }
        if (rosterChanged) {
            // Topology is rebuilt only when the roster signature moved, never for energy-only or
            // timed resends.
            rebuildTopology();
        }
        lastRosterSignature = sig;
        lastSyncedEnergy = energy;
        ticksSinceSync = 0;
        // setChanged marks the entity for saving, and the block update with UPDATE_CLIENTS pushes
        // the new state to clients.
        setChanged();
        level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.saveAdditional(tag, provider);
        tag.putInt("Energy", energy);
        tag.putInt("Served", lastBranch.served());
        tag.putInt("Shed", lastBranch.shed());
        tag.putInt("Delivered", lastBranch.delivered());

        // Four ints in the fixed order tanks, stored, capacity, charge rate; a reader must unpack
        // them in that order.
        tag.putIntArray("BranchStore", new int[]{
                branchStorageSummary.tanks(), branchStorageSummary.stored(),
                branchStorageSummary.capacity(), branchStorageSummary.chargeRate()});
        tag.putInt("BankWant", bankWant.want());
        tag.putLong("BankWantAt", bankWant.since());
        tag.putInt("Mode", mode.ordinal());
        tag.putInt("UpTier", upstreamTier.ordinal());
        tag.putBoolean("UpTierSet", upstreamTierChosen);
        tag.putInt("UpLock", upstreamLock.ordinal());
        tag.putBoolean("UpShed", isManagedShed());
        overrides.save(tag, "Ovr");
        tag.putInt("Gen", lastGeneration);

        tag.putIntArray("DayRates", supplyMemory.snapshotRates());
        tag.putIntArray("DaySamples", supplyMemory.snapshotSamples());

        tag.putIntArray("DayWxRates", weatherShareMemory.snapshotRates());
        tag.putIntArray("DayWxSamples", weatherShareMemory.snapshotSamples());
        tag.putInt("FcDrop", expectedSupplyDropFePerTick());
        // -1 marks that the survey has no forecast.
        tag.putInt("FcFloor", survey.hasForecast() ? survey.forecastFloor() : -1);
        tag.putInt("FcSources", survey.forecastSources());
        tag.putInt("DayWarm", supplyMemory.warmBuckets());
        tag.putInt("DayAhead", lastProjectedFe);
        tag.putInt("OutShort", outlook.shortfallFe());
        tag.putInt("OutDark", outlook.darkTicks());
        tag.putBoolean("OutSure", outlook.certain());

        tag.putInt("OutOwn", ownHoldFe);
        tag.putBoolean("OutOwnHeld", ownHoldApplied);
        tag.putInt("OutPeers", peerHoldFe);
        // Integer division with a guard, so zero or negative needs give 0. For example, neededFe
        // 50000 gives 2.
        tag.putInt("OutCrit",
                outlook.neededFe() <= 0 ? 0 : outlook.neededFe() / 24000);

        tag.putInt("SerStep", outlookSeries.stepTicks());
        tag.putIntArray("SerRate", outlookSeries.rate());
        tag.putIntArray("SerClr", outlookSeries.clear());
        tag.putLong("SerCold", outlookSeries.coldMask());
        tag.putLong("SerDay", outlookSeriesDayTime);
        tag.putInt("WxNow", outlookWeather.now().ordinal());
        tag.putInt("WxIn", outlookWeather.ticksToChange());
        tag.putInt("WxThen", outlookWeather.then().ordinal());

        tag.putInt("HoldFe", holdTargetFe());
        tag.putInt("EffFlr", effectiveReserveFloorPct());
        tag.putInt("Dmd", lastDemand);
        tag.putInt("Bud", lastBudget);
        tag.putInt("BudAdm", lastAdmitBudget);
        tag.putInt("BudCrit", lastCriticalBudget);
        tag.putInt("BudDrop", lastSupplyDrop);
        tag.putInt("BudStand", lastStanding);
        tag.putInt("BudClaim", lastChargeClaimUsed);
        tag.putInt("BudRide", lastRideBudget);
        tag.putBoolean("BudLow", lastBelowFloor);
        tag.putBoolean("BudLnk", lastLinkedDecision);

        PduFlowModel.SupplyParts sp = supplyBreakdown();
        tag.putInt("SupPri", sp.priced());
        tag.putInt("SupWx", sp.weatherShare());
        tag.putInt("SupObs", sp.observed());
        tag.putInt("SupLnk", sp.linked());
        tag.putInt("SupLeg", sp.legs());
        tag.putBoolean("SupAll", sp.allPriced());
        tag.putBoolean("SupCtl", sp.controllerLinked());
        tag.putIntArray("Deal", dealTag());
        tag.putInt("Svd", lastServedDemand);
        tag.putInt("End", lastEnduranceTicks);
        tag.putBoolean("Srp", lastSurplus);
        tag.putBoolean("Thr", lastThroughputLimited);
        tag.putInt("Ceil", lastCeiling);
        tag.putInt("LegsSeen", legsEverWired);
        tag.putInt("StrayCtl", strayControllerLegs);
        tag.putInt("StrayStud", strayPanelStudLegs);
        // Linked-report fields are written only when a report is present, and "LnkOn" tells a
        // reader whether to look for them.
        FeReserveReport rep = reserveReport();
        tag.putBoolean("LnkOn", rep.isPresent());
        if (rep.isPresent()) {
            tag.putInt("LnkSoc", rep.socPct());
            tag.putInt("LnkStance", rep.stance().ordinal());
            tag.putInt("LnkSust", rep.sustainedDraw());
            tag.putInt("LnkGen", rep.generation());
            tag.putInt("LnkFloor", rep.floorPct());
            tag.putInt("LnkCeil", rep.ceilingPct());
            tag.putInt("LnkCrit", rep.criticalDraw());
            tag.putInt("LnkClaim", rep.chargeClaim());
            tag.putInt("LnkStore", rep.stored());
            tag.putInt("LnkCap", rep.capacity());
            tag.putInt("LnkN", reserveReports.size());
            tag.putInt("LnkRate", rep.netRate());
            tag.putInt("LnkShortT", linkedShortInTicks());
            tag.putInt("LnkSettle", linkedSettlePct());
        }
        tag.putInt("StoreN", storeCount);
        tag.putInt("StoreE", storeStored);
        tag.putInt("StoreC", storeCapacity);
        tag.putInt("StoreIn", storeCharged);
        tag.putInt("Cap", syncedCapacity);
        tag.putInt("Flr", syncedFloorPct);
        tag.putInt("Upk", syncedUpkeep);
        tag.putInt("RsvN", syncedTankCount);
        tag.putInt("RsvD", syncedReserveDepth);
        tag.putInt("RsvE", syncedReserveTotal);
        tag.putInt("RsvC", syncedReserveCapacity);
        tag.putInt("RsvR", syncedCoreRank);
        tag.putBoolean("RsvP", syncedCoreOnly);
        tag.putInt("Src", syncedSourceCount);
        tag.putBoolean("FeedX", syncedFeedMisplaced);

        ListTag legTag = new ListTag();
        // Each roster row is one compound. "C" appears only when cost differs from draw. "K" is
        // omitted for MACHINE rows, so a missing "K" means machine. "St" and "Cp" are written only
        // for storage rows.
        for (BranchDevice r : roster) {
            CompoundTag e = new CompoundTag();
            e.putLong("P", r.pos().asLong());
            e.putString("Nk", r.name());
            e.putInt("Id", r.id());
            e.putInt("Leg", r.leg());
            e.putInt("T", r.priority().ordinal());
            e.putInt("D", r.draw());
            if (r.cost() != r.draw()) e.putInt("C", r.cost());
            e.putBoolean("S", r.shed());
            e.putInt("L", r.lock().ordinal());
            e.putInt("R", r.reason().ordinal());
            e.putBoolean("Lt", r.lighting());
            if (r.isStorage()) {
                e.putInt("K", r.kind().ordinal());
                e.putInt("St", r.stored());
                e.putInt("Cp", r.capacity());
            } else if (r.kind() != PduDeviceKind.MACHINE) {
                e.putInt("K", r.kind().ordinal());
            }
            legTag.add(e);
        }
        tag.put("Roster", legTag);

        // Four ints per leg: state bits (closed, tripped, priority), ceiling, demand, admitted.
        final int[] branches = new int[4 * 9];
        // Leg state bits are closed in bit 0, tripped in bit 1 and priority ordinal from bit 2 up.
        // For example, a closed, untripped leg with priority ordinal 3 packs to 1 | 0 | 12 = 13.
        for (int i = 0; i < 9; i++) {
            branches[i * 4] = (legClosed[i] ? 1 : 0)
                    | (legTripped[i] ? 2 : 0)
                    | legPriority[i].ordinal() << 2;
            branches[i * 4 + 1] = legCeiling(i);
            branches[i * 4 + 2] = legDemand(i);
            branches[i * 4 + 3] = legAdmitted(i);
        }
        tag.putIntArray("Legs", branches);
        tag.putInt("WireN", wiring.segments());
        tag.putInt("WireE", wiring.buffered());
        tag.putInt("WireC", wiring.capacity());
        tag.putInt("FeedN", branchSources.size());
        tag.putInt("FeedE", branchSourceInput);
        tag.putInt("InFe", measuredInput);
        tag.putInt("OutFe", backExport);
        tag.putInt("OutDmd", exportDemand);
        tag.putInt("DnCtl", downstreamControllerCount());
        tag.putInt("DnFe", controllerDraw);
        tag.putInt("DnSoc", syncedDownstreamSocPct);
        tag.putBoolean("OutHeld", isExportHeld());
        tag.putInt("UpPan", upstreamPanelCount());
        tag.putInt("UpPanFe", upstreamPanelFeed);
        ListTag studLegs = new ListTag();
        // Wires are flattened into one list, each tagged with its slot byte and tier ordinal byte,
        // so a reader regroups them by "S".
        for (int slot = 0; slot < 8; slot++) {
            for (StudLink link : studLinks.get(slot)) {
                CompoundTag wire = new CompoundTag();
                wire.putByte("S", (byte) slot);
                wire.putLong("P", link.to().asLong());
                wire.putByte("T", (byte) link.tier().ordinal());
                studLegs.add(wire);
            }
        }
        tag.put("StudWires", studLegs);
        // Topology nodes are written one compound per node in list order, with "TopoTrunc" stored
        // alongside.
        ListTag topo = new ListTag();
        for (PduTopology.BranchNode n : topology) {
            CompoundTag e = new CompoundTag();
            e.putLong("P", n.pos().asLong());
            e.putByte("K", n.kind());
            e.putByte("T", n.tier());
            e.putBoolean("O", n.open());
            e.putInt("Pa", n.parentIndex());
            topo.add(e);
        }
        tag.put("Topo", topo);
        tag.putBoolean("TopoTrunc", topologyTruncated);
    }

}
