/*
 * Sits between upstream feed networks and a branch of devices, acting as a managed load toward
 * upstream and as a supply for its branch. readUpstream surveys pull couplers and feed networks
 * into a PduSupplySurvey, and learns a generation profile by day time in clear weather. It then
 * projects the supply outlook and day series from that profile. publishManagerView pushes stored
 * and capacity totals to the managed networks, refreshing the survey on an interval outside AUTO
 * mode. Most public getters return synced copies on the client and compute live values on the
 * server, so the two sides can differ.
 */
package com.alsator.blockentity;
import com.alsator.gui.pdu.PduDayOutlook;
import com.alsator.gui.pdu.PduFlowModel;
import com.alsator.power.FeBoardPeer;
import com.alsator.power.FeForecastingSource;
import com.alsator.power.FeForeignHandlers;
import com.alsator.power.FeGridMember;
import com.alsator.power.FeGridSolver;
import com.alsator.power.FeLock;
import com.alsator.power.FeManagedLoad;
import com.alsator.power.FeManagerView;
import com.alsator.power.FeNodeRole;
import com.alsator.power.FePriority;
import com.alsator.power.FeRates;
import com.alsator.power.FeReserveReport;
import com.alsator.power.FeStudPanel;
import com.alsator.power.FeSupply;
import com.alsator.power.FeSupplyMemory;
import com.alsator.power.FeSupplyOutlook;
import com.alsator.power.FeWireNetwork;
import com.alsator.power.NewAgeFeed;
import com.alsator.power.PduExportBudget;
import com.alsator.power.PduMode;
import com.alsator.power.PduSupplySurvey;
import com.alsator.power.PowerCouplerMode;
import com.alsator.power.SolarCurve;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.energy.IEnergyStorage;

/**
 * Block entity for one distribution unit; the upstream manager drives it through the FeManagedLoad
 * methods, and the branch and peers read it through the rest.
 */
public class PowerDistributionUnitBE extends BlockEntity implements FeStudPanel, FeManagedLoad,
        FeBoardPeer, FeSupply, FeForecastingSource, IHaveGoggleInformation {

    /**
     * Buffered FE; intakeCeilingFePerTick treats capacity minus this as the headroom left.
     */
    private int energy;
    /**
     * Last measured intake; reported clamped at zero and copied into observedInput when a supply
     * shock drops the source count.
     */
    private int measuredInput;
    private int backExport;
    /**
     * Input seen at the ports; measuredGeneration takes the larger of this and the surveyed
     * generation.
     */
    private int observedInput;
    /**
     * Added to declared demand, with negatives clamped to zero.
     */
    private int exportDemand;

    // Sentinel meaning "never read yet"
    private long lastSupplyReadTick = -4611686018427387904L;
    /**
     * Known generation from the last survey, including any battery controller output that
     * rawControllerGeneration also tracks.
     */
    private int rawGeneration;
    private boolean rawBankCharging;
    /**
     * Starts EMPTY so queries before the first read see zero sources rather than null.
     */
    private PduSupplySurvey.Result survey = PduSupplySurvey.Result.EMPTY;
    /**
     * Fed learnedGeneration by day time, only in clear weather.
     */
    private final FeSupplyMemory supplyMemory = new FeSupplyMemory();
    /**
     * Fed the weather-sensitive share of generation, capped at learnedGeneration so the share
     * never exceeds the whole.
     */
    private final FeSupplyMemory weatherShareMemory = new FeSupplyMemory();
    /**
     * Projection over a 12000 span with zero critical demand; stays 0 while supplyMemory is cold.
     */
    private int lastProjectedFe;
    private int syncedForecastDrop;
    private int syncedDayWarmBuckets;
    private FeSupplyOutlook.Result outlook = FeSupplyOutlook.Result.NONE;
    private int syncedOutlookShortfall;
    private boolean syncedOutlookCertain;
    private PduSupplySurvey.Result legForecast = PduSupplySurvey.Result.EMPTY;

    /**
     * Surveyed generation plus the leg feed confirmed by leg forecasts; the amount the memories
     * learn from.
     */
    private int learnedGeneration;
    private int ownHoldFe;
    private int peerHoldFe;
    private boolean ownHoldApplied;

    private FeSupplyOutlook.Series outlookSeries = FeSupplyOutlook.Series.NONE;
    private long outlookSeriesDayTime;
    private FeSupplyOutlook.Weather outlookWeather =
            FeSupplyOutlook.Weather.steady(SolarCurve.Sky.CLEAR);

    /**
     * Client-side mirrors; the getters return these instead of computing when the level is client
     * side.
     */
    private int syncedOwnHoldFe;
    private boolean syncedOwnHeld;
    private int syncedPeerHoldFe;
    private int syncedOutlookCritical;
    private int syncedSeriesStep;
    /**
     * Empty arrays so a client outlook built before any sync still has valid series.
     */
    private int[] syncedSeriesRate = new int[0];
    private int[] syncedSeriesClear = new int[0];
    private long syncedSeriesCold;
    private long syncedSeriesDayTime;
    private int syncedWeatherNow;
    /**
     * -1 is the default time-to-change before any sync.
     */
    private int syncedWeatherIn = -1;
    private int syncedWeatherThen;
    private int syncedEffectiveFloorPct;

    /**
     * Source signature of the last survey; a change after priming flags a supply shock.
     */
    private long lastSourceSignature;
    /**
     * False until the first survey, so the first read never counts as a shock.
     */
    private boolean surveyPrimed;
    private int lastSourceCount;

    private boolean supplyShock;

    /**
     * Default 15, which reserveFloorFraction turns into 0.15.
     */
    private int syncedFloorPct = 15;
    private int syncedTankCount;
    private int syncedReserveDepth;
    private int syncedReserveTotal;
    private int syncedReserveCapacity;
    private int syncedCoreRank = 5;
    private boolean syncedCoreOnly;
    private int syncedSourceCount;
    private boolean syncedFeedMisplaced;

    private int syncedSupPriced;
    private int syncedSupWeather;
    private int syncedSupObserved;
    private int syncedSupLinked;
    private int syncedSupLegs;
    private boolean syncedSupAllPriced;
    private boolean syncedSupControllerLinked;

    /**
     * Branch demand used instead of the live roster sum when mode is AUTO.
     */
    private int lastScreenedDemand;

    /**
     * -1 until a shock sets it to the current measured generation.
     */
    private float smoothGen = -1f;

    private final PduExportBudget exportBudget = new PduExportBudget();
    private int boardFeedRate;

    /**
     * Reserve link reports keyed by packed position; circularGeneration looks them up with
     * controller positions, and their count is the link count.
     */
    private final Map<Long, FeReserveReport> reserveReports = new HashMap<>();

    /**
     * Feed networks found by the last survey, replaced by an immutable copy on every read.
     */
    private List<FeWireNetwork> feedNetworks = List.of();

    /**
     * Reset at the start of each survey, then summed from battery controller generators.
     */
    private int rawControllerGeneration;

    private int syncedLinkCount;

    /**
     * Expiry tick per downstream controller; entries past it are pruned when counted.
     */
    private final Map<Long, Long> controllerDrawUntil = new HashMap<>();
    private int controllerDraw;
    private int syncedControllerCount;
    private int syncedControllerDraw;

    /**
     * Draws collect here during a period; snapshotControllerDraws moves them into
     * controllerDrawByPos and clears this map.
     */
    private final Map<Long, Integer> controllerDrawAccumulatorByPos = new HashMap<>();
    private final Map<Long, Integer> controllerDrawByPos = new HashMap<>();

    /**
     * Downstream reports with matching expiry ticks in downstreamReportUntil; both maps are pruned
     * together.
     */
    private final Map<Long, FeReserveReport> downstreamReports = new HashMap<>();
    private final Map<Long, Long> downstreamReportUntil = new HashMap<>();

    /**
     * -1 means no downstream reports.
     */
    private int syncedDownstreamSocPct = -1;
    private boolean syncedExportHeld;

    private int lastBurstRelief;

    private int branchTankStored;
    private int branchTankCapacity;

    /**
     * Networks in this list get the refusing variant of the manager view.
     */
    private final List<FeWireNetwork> cappedNetworks = new ArrayList<>();

    /**
     * Networks this unit manages; they are skipped as feed sources, and publishing does nothing
     * when the list is empty.
     */
    private final List<FeWireNetwork> managedNetworks;

    private int legFeedGeneration;

    private final List<BranchDevice> roster;
    private PduMode mode;

    /**
     * On the server, the kept part drops controller generation when a reserve link exists. That
     * output is counted in the linked part instead. Example: raw 500, controllers 200, linked →
     * kept 300. The linked part is the link's generation minus this unit's own circular draw.
     */
    public PduFlowModel.SupplyParts supplyBreakdown() {
        if (level != null && level.isClientSide()) {
            return new PduFlowModel.SupplyParts(syncedSupPriced, syncedSupWeather, syncedSupObserved,
                    syncedSupLinked, syncedSupLegs, syncedSupAllPriced, syncedSupControllerLinked);
        }
        boolean hasReserveLink = hasReserveLink();

        int keptGen = hasReserveLink
                ? Math.max(0, rawGeneration - rawControllerGeneration) : Math.max(0, rawGeneration);
        return new PduFlowModel.SupplyParts(
                keptGen,
                Math.max(0, survey.weatherSensitiveNow()),
                Math.max(0, observedInput),
                Math.max(0, reserveReport().generation() - circularGeneration()),
                Math.max(0, legFeedGeneration),

                surveyPricedEverySource(),
                hasReserveLink);
    }

    /**
     * False for an empty survey even though nothing is unpriced.
     */
    private boolean surveyPricedEverySource() {
        return survey.sourceCount() > 0 && survey.unpricedSources() == 0;
    }

    public int forecastDropFePerTick() {
        return level != null && level.isClientSide()
                ? syncedForecastDrop : expectedSupplyDropFePerTick();
    }

    /**
     * Synced weather ordinals are wrapped with floorMod, so an out-of-range value picks a valid
     * Sky instead of throwing; -1 maps to the last value.
     */
    public PduDayOutlook dayOutlook() {
        var weather = SolarCurve.Sky.values();
        if (level != null && level.isClientSide()) {
            return new PduDayOutlook(
                    syncedSeriesStep, syncedSeriesRate, syncedSeriesClear, syncedSeriesCold, syncedSeriesDayTime,
                    syncedOutlookCritical, syncedOutlookShortfall, syncedOutlookCertain,
                    syncedOwnHoldFe, syncedOwnHeld, syncedPeerHoldFe, syncedDayWarmBuckets,
                    weather[Math.floorMod(syncedWeatherNow, weather.length)], syncedWeatherIn,
                    weather[Math.floorMod(syncedWeatherThen, weather.length)]);
        }
        // The critical figure is neededFe divided by 24000, with non-positive values giving 0.
        // Example: 48000 gives 2, and 23999 gives 0 through integer division.
        return new PduDayOutlook(
                outlookSeries.stepTicks(), outlookSeries.rate(), outlookSeries.clear(),
                outlookSeries.coldMask(), outlookSeriesDayTime,
                outlook.neededFe() <= 0 ? 0 : outlook.neededFe() / 24000,
                outlook.shortfallFe(), outlook.certain(), ownHoldFe, ownHoldApplied, peerHoldFe,
                supplyMemory.warmBuckets(),
                outlookWeather.now(), outlookWeather.ticksToChange(), outlookWeather.then());
    }

    public int outlookShortfallFe() {
        return level != null && level.isClientSide()
                ? syncedOutlookShortfall : outlook.shortfallFe();
    }

    public int effectiveFloorPctShown() {
        return level != null && level.isClientSide()
                ? syncedEffectiveFloorPct : effectiveReserveFloorPct();
    }

    /**
     * Raises the base floor to the hold target as a percent of buffer capacity, capped at 85.
     * Example: floor 15, target 3000, capacity 10000 gives 30. Target 20000 gives 200, which is
     * capped at 85. With no target or no capacity the base floor stands.
     */
    private int effectiveReserveFloorPct() {
        int pct = reserveFloorPct();
        int target = holdTargetFe();
        if (target > 0 && bufferCapacity() > 0) {
            // Long math keeps target * 100 from overflowing int.
            long targetPct = Math.min(85, (long) target * 100 / bufferCapacity());
            pct = (int) Math.max(pct, targetPct);
        }
        return pct;
    }

    /**
     * Publishes the draws collected during the period and starts a fresh accumulator. It expires
     * downstream reports whose tick has passed, then recomputes the synced state of charge, which
     * is -1 when none remain.
     */
    private void snapshotControllerDraws() {
        controllerDrawByPos.clear();
        controllerDrawByPos.putAll(controllerDrawAccumulatorByPos);
        controllerDrawAccumulatorByPos.clear();

        if (level != null && !downstreamReportUntil.isEmpty()) {
            long now = level.getGameTime();
            // removeIf on the expiry entries removes from both maps in one pass.
            downstreamReportUntil.entrySet().removeIf(e -> {
                if (now <= e.getValue()) return false;
                downstreamReports.remove(e.getKey());
                return true;
            });
        }
        syncedDownstreamSocPct = downstreamReports.isEmpty() ? -1
                : FeReserveReport.combine(downstreamReports.values()).socPct();
    }

    /**
     * Sums, per controller that also has a link report, the smaller of this unit's draw and that
     * link's generation. This is the part of the link's generation that is this unit's own draw
     * coming back. Example: draw 300 and link generation 200 count 200, while a negative draw
     * counts 0.
     */
    private int circularGeneration() {
        if (controllerDrawByPos.isEmpty() || reserveReports.isEmpty()) return 0;
        int circular = 0;
        for (var e : controllerDrawByPos.entrySet()) {
            FeReserveReport report = reserveReports.get(e.getKey());
            if (report == null) continue;
            circular += Math.min(Math.max(0, e.getValue()), report.generation());
        }
        return circular;
    }

    /**
     * Held only if the budget, refilled to the current tick, holds for the widest conductor and
     * there is something downstream. That means a live controller, back export or board feed.
     * Counting controllers also prunes expired entries.
     */
    public boolean isExportHeld() {
        if (level != null && level.isClientSide()) return syncedExportHeld;
        if (!exportPolicyEnabled()) return false;
        refillExportBudget(level == null ? 0 : level.getGameTime());
        return exportBudget.isHeld(widestExportConductor())
                && downstreamControllerCount() + backExport + boardFeedRate > 0;
    }

    public int downstreamReserveSocPct() {
        if (level != null && level.isClientSide()) return syncedDownstreamSocPct;
        return downstreamReports.isEmpty() ? -1
                : FeReserveReport.combine(downstreamReports.values()).socPct();
    }

    /**
     * Prunes expired controllers as a side effect, so this getter mutates state on the server.
     */
    public int downstreamControllerCount() {
        if (level != null && level.isClientSide()) return syncedControllerCount;
        if (level == null || controllerDrawUntil.isEmpty()) return 0;
        long now = level.getGameTime();
        controllerDrawUntil.values().removeIf(until -> now > until);
        return controllerDrawUntil.size();
    }

    public int downstreamControllerDraw() {

        return level != null && level.isClientSide() ? syncedControllerDraw : controllerDraw;
    }

    /**
     * reserveReport() is called with its result discarded before the map is sized, so any update
     * it makes to reserveReports is counted.
     */
    public int reserveLinkCount() {

        if (level != null && level.isClientSide()) return syncedLinkCount;
        reserveReport();
        return reserveReports.size();
    }

    public boolean hasReserveLink() {
        return reserveReport().isPresent();
    }

    /**
     * AUTO uses the last screened demand, and other modes sum the roster now. Upkeep and export
     * demand are added. Example: branch -5, upkeep 10, export 40 gives 50.
     */
    public int declaredDemandFePerTick() {

        int branch = mode == PduMode.AUTO
                ? lastScreenedDemand : currentRosterDemand();
        return Math.max(0, branch) + upkeepFePerTick() + Math.max(0, exportDemand);
    }

    public int exportDemandFePerTick() {
        return exportDemand;
    }

    /**
     * In AUTO a cached value of 0 or more wins. Otherwise it sums the cost of critical roster
     * devices not forced off.
     */
    @Override
    public int declaredCriticalDemandFePerTick() {
        if (mode == PduMode.AUTO && lastCriticalDemand >= 0) return lastCriticalDemand;
        int crit = 0;
        for (BranchDevice d : roster()) {
            if (d.priority() == FePriority.CRITICAL && d.lock() != FeLock.FORCE_OFF) {
                crit += Math.max(0, d.cost());
            }
        }
        return crit;
    }

    public int burstReliefFePerTick() {
        return lastBurstRelief;
    }

    /**
     * -1 means no cached critical demand, which makes declaredCriticalDemandFePerTick fall back to
     * the roster.
     */
    private int lastCriticalDemand = -1;

    public float reserveFloorFraction() {
        return syncedFloorPct / 100f;
    }

    private FePriority upstreamTier = FePriority.DEFAULT;

    /**
     * Once true, managedPriority returns upstreamTier as is instead of blending in the branch's
     * top priority.
     */
    private boolean upstreamTierChosen;

    private FeLock upstreamLock = FeLock.NONE;

    /**
     * Shed stays in effect through this tick; MIN_VALUE means not shed.
     */
    private long managedShedUntil = Long.MIN_VALUE;

    private static final int SHED_GRACE_TICKS = 10;

    private boolean syncedManagedShed;

    /**
     * FORCE_OFF reports zero draw regardless of demand.
     */
    @Override
    public int ratedDrawFePerTick() {
        if (upstreamLock == FeLock.FORCE_OFF) return 0;
        return Math.max(0, declaredDemandFePerTick());
    }

    /**
     * The smaller of the input rate and the remaining buffer headroom, never negative. Example:
     * capacity 10000, energy 9800, rate 500 gives 200.
     */
    public int intakeCeilingFePerTick() {
        if (upstreamLock == FeLock.FORCE_OFF) return 0;
        return Math.max(0, Math.min(inputRatePerBoss(), bufferCapacity() - energy));
    }

    @Override
    public int measuredDrawFePerTick() {
        return Math.max(0, measuredInput);
    }

    /**
     * Without an explicit choice, returns whichever of the branch top and the upstream tier has
     * the lower ordinal.
     */
    @Override
    public FePriority managedPriority() {
        if (upstreamTierChosen) return upstreamTier;
        var branchTop = branchTopSheddablePriority();
        return branchTop.ordinal() < upstreamTier.ordinal() ? branchTop : upstreamTier;
    }

    /**
     * Ignores storage, forced-off and critical devices, and returns DEFAULT when nothing else
     * qualifies.
     */
    public FePriority branchTopSheddablePriority() {
        FePriority top = FePriority.DEFAULT;
        for (BranchDevice r : roster) {
            if (r.isStorage() || r.lock() == FeLock.FORCE_OFF) continue;
            if (r.priority() == FePriority.CRITICAL) continue;
            if (r.priority().ordinal() < top.ordinal()) top = r.priority();
        }
        return top;
    }

    /**
     * Ignores null and repeats of an already chosen tier. Otherwise marks the tier chosen, saves,
     * and on the server sends a block update.
     */
    @Override
    public void setManagedPriority(FePriority priority) {
        if (priority == null) return;
        if (priority == upstreamTier && upstreamTierChosen) return;
        upstreamTier = priority;
        upstreamTierChosen = true;
        setChanged();
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
        }
    }

    @Override
    public FeLock managedLock() {
        return upstreamLock;
    }

    /**
     * Returning to NONE also cancels any pending shed.
     */
    @Override
    public void setManagedLock(FeLock lock) {
        if (lock == null || lock == upstreamLock) return;
        upstreamLock = lock;
        if (lock == FeLock.NONE) managedShedUntil = Long.MIN_VALUE;
        setChanged();
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
        }
    }

    /**
     * Server only. Shedding at tick 1000 holds through tick 1010, and clearing sets MIN_VALUE so
     * it ends at once.
     */
    @Override
    public void setManagedShed(boolean shed) {
        if (level == null || level.isClientSide()) return;
        managedShedUntil = shed ? level.getGameTime() + SHED_GRACE_TICKS : Long.MIN_VALUE;
    }

    /**
     * FORCE_OFF counts as shed on both sides; otherwise the client uses the synced flag.
     */
    @Override
    public boolean isManagedShed() {

        if (upstreamLock == FeLock.FORCE_OFF) return true;
        if (level != null && level.isClientSide()) return syncedManagedShed;
        return level != null && level.getGameTime() <= managedShedUntil;
    }

    public boolean isShedFromUpstream() {
        return isManagedShed();
    }

    public FeLock upstreamLock() {
        return upstreamLock;
    }

    /**
     * These reserve and source getters return the synced values on both sides, with no server-side
     * computation.
     */
    public int reserveTankCount() {
        return syncedTankCount;
    }

    public int reserveDepth() {
        return syncedReserveDepth;
    }

    public int reserveStored() {
        return syncedReserveTotal;
    }

    public int reserveCapacity() {
        return syncedReserveCapacity;
    }

    public int reserveCoreRank() {
        return syncedCoreRank;
    }

    public boolean isCoreProtected() {
        return syncedCoreOnly;
    }

    public int upstreamSourceCount() {
        return syncedSourceCount;
    }

    public boolean foreignFeedMisplaced() {
        return syncedFeedMisplaced;
    }

    /**
     * Zero capacity gives 0, and the ratio is capped at 1.
     */
    public float reserveFillFraction() {
        return syncedReserveCapacity <= 0
                ? 0f : Math.min(1f, (float) syncedReserveTotal / syncedReserveCapacity);
    }

    /**
     * Takes the larger of direct and reserve-seen generation, then adds leg feed. Example: raw
     * 400, observed 350, link 600 with circular 100 gives max(400, 500) = 500 plus leg feed.
     */
    public int measuredGeneration() {

        int direct = Math.max(rawGeneration, observedInput);
        int reserveSeen = Math.max(0, reserveReport().generation() - circularGeneration());
        return FeRates.plus(Math.max(direct, reserveSeen), legFeedGeneration);
    }

    private void publishManagerView(long time) {
        if (managedNetworks.isEmpty()) return;
        // Outside AUTO the survey is refreshed here on its interval.
        if (mode != PduMode.AUTO) readUpstreamIfDue(time);

        FeReserveReport report = reserveReport();
        // Link report totals are preferred; the survey's reserve totals are used when no link
        // exists.
        int upstreamStored = report.isPresent() ? report.stored() : survey.reserveTotal();
        int upstreamCapacity = report.isPresent() ? report.capacity() : survey.reserveCapacity();
        FeManagerView view = FeManagerView.leg(
                FeRates.plus(branchTankStored, upstreamStored),
                FeRates.plus(branchTankCapacity, upstreamCapacity),
                upstreamHoldsCharging(), lastBurstRelief)
                .withStoresFunded(storeGrantActive(time));
        FeManagerView refused = view.refusingSources();
        for (FeWireNetwork g : managedNetworks) {
            // Identity check, so only the exact capped instances receive the refusing view.
            g.noteManagerView(containsIdentity(cappedNetworks, g) ? refused : view, time);
        }
    }

    /**
     * The sentinel forces a read on the first call; after that, reads happen once per interval.
     */
    private void readUpstreamIfDue(long time) {

        if (lastSupplyReadTick == -4611686018427387904L
                || time - lastSupplyReadTick >= supplyReadIntervalTicks()) {
            lastSupplyReadTick = time;
            readUpstream();
        }
    }

    private void readUpstream() {
        PduSupplySurvey.Builder composite = new PduSupplySurvey.Builder();
        Direction outFace = outputFace();
        List<FeWireNetwork> found = new ArrayList<>(2);
        // Reset before both passes so controller generation never carries over between surveys.
        rawControllerGeneration = 0;

        // One set is handed to every survey call, so coupler and network passes share one record
        // of seen members.
        Set<Integer> seenMembers = new HashSet<>(2);
        // First pass: pull couplers on input faces whose grid face points back at this unit.
        for (Direction face : Direction.values()) {
            if (face == outFace || !isInputFace(face) || level == null) continue;
            BlockEntity neighbour = level.getBlockEntity(worldPosition.relative(face));
            if (!(neighbour instanceof UniversalPowerCouplerBE seam)) continue;
            if (!(seam.mode() == PowerCouplerMode.PULL
                    && seam.gridFace() == face.getOpposite())) continue;
            NewAgeFeed.surveyCouplerSeam(level, seam.getBlockPos(), seam.foreignFace(),
                    composite, seenMembers);
        }
        // Second pass: feed networks on input faces, skipping managed networks and any network
        // already found through another face.
        for (Direction face : Direction.values()) {
            if (face == outFace || !isInputFace(face)) continue;
            FeWireNetwork grid = feedNetworkOn(face);
            if (grid == null || containsIdentity(managedNetworks, grid)) continue;
            boolean already = false;
            for (FeWireNetwork f : found) {
                if (f == grid) {
                    already = true;
                    break;
                }
            }
            if (already) continue;
            found.add(grid);
            for (FeGridMember m : grid.members()) {
                surveyMember(composite, m, seenMembers);
            }
        }

        PduSupplySurvey.Result next = composite.build();

        // A shock needs a primed survey and a changed signature; it is computed before
        // lastSourceSignature is overwritten.
        supplyShock = surveyPrimed && next.sourceSignature() != lastSourceSignature;
        lastSourceSignature = next.sourceSignature();
        surveyPrimed = true;
        survey = next;
        feedNetworks = List.copyOf(found);
        rawGeneration = next.knownGeneration();
        rawBankCharging = next.bankCharging();

        legForecast = surveyLegForecasts();

        // Leg feed counts only up to what leg forecasts confirm. Example: forecast 200, feed 350
        // gives 200, and a negative feed gives 0.
        int legSeen = Math.min(legForecast.knownGeneration(), Math.max(0, legFeedGeneration));
        learnedGeneration = FeRates.plus(next.knownGeneration(), legSeen);

        if (level != null) {
            // Only clear-weather readings are learned, so rain or storms do not pull down the
            // stored profile.
            if (!level.isRaining() && !level.isThundering()) {
                supplyMemory.observe(level.getDayTime(), learnedGeneration);
                weatherShareMemory.observe(level.getDayTime(),
                        Math.min(learnedGeneration, FeRates.plus(next.weatherSensitiveNow(),
                                Math.min(legForecast.weatherSensitiveNow(), legSeen))));
            }
            outlookWeather = currentWeather();
            lastProjectedFe = supplyMemory.isWarm()
                    ? FeSupplyOutlook.project(supplyMemory, weatherShareMemory, unpricedSupplyFePerTick(),
                            level.getDayTime(), 12000, outlookWeather, 0).projectedFe()
                    : 0;
            outlook = projectSupply();
            outlookSeries = FeSupplyOutlook.series(supplyMemory, weatherShareMemory,
                    unpricedSupplyFePerTick(), level.getDayTime(), 24000, 500, outlookWeather);
            outlookSeriesDayTime = level.getDayTime();
            // Runs after the outlook and series are refreshed, since it follows them.
            splitNightHold();
        }

        // After a shock, a lost source resets observedInput to the current intake, and smoothGen
        // jumps to the new measured generation.
        if (supplyShock) {
            if (next.sourceCount() < lastSourceCount) observedInput = measuredInput;
            smoothGen = measuredGeneration();
        }
        // Updated after the shock check so that check compares against the previous survey's
        // count.
        lastSourceCount = next.sourceCount();
    }

    /**
     * Checked in order: pull coupler, capacitor bank, dynamo, then any attached storage classified
     * by its node role.
     */
    private void surveyMember(PduSupplySurvey.Builder result, FeGridMember m, Set<Integer> seenMembers) {
        BlockEntity occupant = attachedBlockEntity(m);
        if (occupant instanceof UniversalPowerCouplerBE seam && seam.mode() == PowerCouplerMode.PULL) {
            NewAgeFeed.surveyCouplerSeam(level, seam.getBlockPos(), seam.foreignFace(),
                    result, seenMembers);
            return;
        }
        if (occupant instanceof CapacitorBankBE bank) {
            // Every member of one bank structure gives the same key.
            long structure = bank.structureMin().asLong();
            result.addTank(structure, bank.groupReserveRank(),
                    bank.groupEnergy(), bank.groupCapacity());
            if (bank.chargeRatePerTick() > 0) result.markBankCharging();
            return;
        }
        if (occupant instanceof KineticDynamoBE dyn) {
            result.addSource(dyn.getBlockPos().asLong(), dyn.potentialFePerTick());
            noteForecast(result, dyn.getBlockPos().asLong(), dyn);
            return;
        }
        // Members with no attached storage add nothing.
        IEnergyStorage store = m.attachedStorage();
        if (store == null) return;

        FeForeignHandlers.learn(level, memberPos(m, occupant), store);
        FeNodeRole role = FeNodeRole.of(store, m.transferRate());
        switch (role.kind()) {
            case GENERATOR -> {
                int foreign = foreignGenerationOf(occupant);
                // Priced when the occupant is a supply or its foreign generation is known;
                // otherwise listed as unpriced.
                if (occupant instanceof FeSupply || foreign > 0) {
                    int gen = Math.max(ownGenerationOf(occupant, worldPosition.asLong()), foreign);
                    result.addSource(sourceKeyFor(m, occupant), gen);
                    if (occupant instanceof BatteryControllerBE) {
                        rawControllerGeneration = FeRates.plus(rawControllerGeneration, gen);
                    }
                } else {
                    result.addUnpricedSource(sourceKeyFor(m, occupant));
                }
                // Forecasts are noted for priced and unpriced generators alike.
                noteForecast(result, sourceKeyFor(m, occupant), occupant);
            }
            case STORAGE -> result.addForeignTank(
                    store, foreignTankKey(m, occupant), FeGridSolver.reserveRankOf(m),
                    store.getEnergyStored(), store.getMaxEnergyStored());
            // Other roles add nothing to the survey.
            default -> {
            }
        }
    }

    /**
     * NONE with no level or while supplyMemory is still cold.
     */
    private FeSupplyOutlook.Result projectSupply() {
        if (level == null || !supplyMemory.isWarm()) return FeSupplyOutlook.Result.NONE;
        return FeSupplyOutlook.project(supplyMemory, weatherShareMemory, unpricedSupplyFePerTick(),
                level.getDayTime(), 24000, outlookWeather, declaredCriticalDemandFePerTick());
    }

    /**
     * Generation measured beyond what the survey priced. Example: measured 800 and learned 500
     * give 300, and never below zero.
     */
    private int unpricedSupplyFePerTick() {
        return Math.max(0, measuredGeneration() - Math.max(0, learnedGeneration));
    }

}
