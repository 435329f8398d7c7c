/*
 * Runs a power distribution panel in an FE grid. It buffers energy, relays exported power and
 * forecasts to the node above, and gathers short-lived reports from reserve controllers, board
 * peers, downstream reserves and upstream panels. Each report kind is kept in a map keyed by a
 * packed block position, next to an expiry tick REPORT_GRACE_TICKS ahead, and expired entries are
 * dropped lazily when the data is next read. Settled results sit in last* fields that the getters
 * and decisionBudgets expose. On the client the same getters read synced* fields instead, and
 * every incoming report is ignored on the client or before a level exists.
 */
package com.alsator.blockentity;
import com.alsator.block.PowerConnectorBlock;
import com.alsator.gui.pdu.PduFlowModel;
import com.alsator.power.FeAttachment;
import com.alsator.power.FeBoardDeal;
import com.alsator.power.FeBoardPeer;
import com.alsator.power.FeExportReport;
import com.alsator.power.FeForecastRelay;
import com.alsator.power.FeForecastingSource;
import com.alsator.power.FeGridMember;
import com.alsator.power.FeGridSolver;
import com.alsator.power.FeHoldBook;
import com.alsator.power.FeManagedLoad;
import com.alsator.power.FeRates;
import com.alsator.power.FeReserveBand;
import com.alsator.power.FeReserveReport;
import com.alsator.power.FeStudPanel;
import com.alsator.power.FeSupply;
import com.alsator.power.FeWireNetwork;
import com.alsator.power.PduExportPolicy;
import com.alsator.power.PduMode;
import com.alsator.power.PduSupplySurvey;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/**
 * One instance fills several grid roles at once (stud panel, managed load, board peer, supply,
 * forecasting source and goggle-information provider), so the grid can reach the same state
 * through any of these interfaces.
 */
public class PowerDistributionUnitBE extends BlockEntity implements FeStudPanel, FeManagedLoad, FeBoardPeer, FeSupply, FeForecastingSource, IHaveGoggleInformation {

    /** Buffered energy, measured against {@link #bufferCapacity()}. */
    private int energy;

    /**
     * Starts as EMPTY rather than null, because boardReserveReport subtracts its delivered amount
     * from measuredInput to report a net rate, even before any branch solve has run.
     */
    private FeGridSolver.BranchResult lastBranch = FeGridSolver.BranchResult.EMPTY;
    private int measuredInput;

    /** Exported back toward the node above; reported as this panel's potential. */
    private int backExport;
    /**
     * Supplies this panel's own reserve totals and capacity plus the weather-sensitive generation
     * that is relayed upward.
     */
    private PduSupplySurvey.Result survey = PduSupplySurvey.Result.EMPTY;
    /**
     * Only its weather-sensitive part is used here, capped by legFeedGeneration in
     * relayedWeatherShareFePerTick.
     */
    private PduSupplySurvey.Result legForecast = PduSupplySurvey.Result.EMPTY;
    /**
     * Set only in ownBankAnswer: true when ownHoldFe is positive and the own bank band's floor
     * sits above the plain sized band's floor; cleared when there is no capacity.
     */
    private int ownHoldFe;
    private boolean ownHoldApplied;
    /**
     * Collects hold targets per holder with an expiry; holdTargetFe reports the largest live one.
     */
    private final FeHoldBook holdBook = new FeHoldBook();
    private int syncedHoldFe;

    private boolean lastThroughputLimited;
    private int lastCeiling;
    private int lastGeneration;

    // The last settled decision, as shown by decisionBudgets().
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
    private int lastScreenedShed;

    /** MAX_VALUE when no endurance applies. */
    private int lastEnduranceTicks = Integer.MAX_VALUE;
    private boolean lastSurplus;
    /**
     * The branch tank is added to the survey reserve in ownBankAnswer and assessed alone in
     * legBankAnswer; a capacity of 0 means there is no tank.
     */
    private int branchTankStored;
    private int branchTankCapacity;
    private int legFeedGeneration;
    private PduMode mode;

    /**
     * The block entity a grid member stands for: an attachment's machine, the block behind a connector,
     * a dynamo or capacitor bank next to a cable, or the member itself.
     */
    @Nullable
    private BlockEntity attachedBlockEntity(FeGridMember member) {
        // Without a level no neighbour can be looked up, so every kind of member resolves to null.
        if (level == null) {
            return null;
        }
        if (member instanceof FeAttachment attachment) {
            return level.getBlockEntity(attachment.machine());
        }
        if (member instanceof PowerConnectorBE connector) {
            // A connector without a FACING property is treated as facing UP. The machine is taken
            // from the opposite side, so a connector facing NORTH resolves to the block entity to
            // its south.
            Direction facing = connector.getBlockState().hasProperty(PowerConnectorBlock.FACING)
                    ? connector.getBlockState().getValue(PowerConnectorBlock.FACING) : Direction.UP;
            return level.getBlockEntity(connector.getBlockPos().relative(facing.getOpposite()));
        }
        if (member instanceof CableBE cable) {
            // Scans the six neighbours in Direction.values() order and returns the first dynamo or
            // capacitor bank found. With none found, it falls through to the later checks.
            for (Direction direction : Direction.values()) {
                BlockEntity neighbour = level.getBlockEntity(cable.getBlockPos().relative(direction));
                if (neighbour instanceof KineticDynamoBE || neighbour instanceof CapacitorBankBE) {
                    return neighbour;
                }
            }
        }
        if (member instanceof BlockEntity entity) {
            return entity;
        }
        return null;
    }

    public int backExportFePerTick() {
        return backExport;
    }

    @Override
    public int potentialFePerTickIn(int relayDepth) {
        int potential = potentialFePerTick();
        // At relay depth 0 the raw potential is returned. Deeper relays pass it through
        // FeForecastRelay.export together with the expected supply drop, and a potential of 0 is
        // never adjusted.
        if (relayDepth > 0 && potential > 0) {
            return FeForecastRelay.export(potential, expectedSupplyDropFePerTick());
        }
        return potential;
    }

    @Override
    public int relayedWeatherShareFePerTick() {
        // The leg's weather-sensitive share can't exceed what the leg feed actually generated. For
        // example, 300 sensitive against a leg feed of 120 gives 120, and a negative leg feed
        // gives 0.
        int legShare = Math.min(legForecast.weatherSensitiveNow(), Math.max(0, legFeedGeneration));
        return FeForecastRelay.exportWeatherShare(potentialFePerTick(), FeRates.plus(survey.weatherSensitiveNow(), legShare));
    }

    @Override
    public boolean relays() {
        return true;
    }

    @Override
    public int potentialFePerTick() {
        // A negative back-export is reported as zero potential.
        return Math.max(0, backExport);
    }

    public int measuredInputFePerTick() {
        return measuredInput;
    }

    public int generationFePerTick() {
        return lastGeneration;
    }

    public int branchDemandFePerTick() {
        return lastDemand;
    }

    public int budgetFePerTick() {
        return lastBudget;
    }

    public int servedDemandFePerTick() {
        return lastServedDemand;
    }

    public int autoEnduranceTicks() {
        return lastEnduranceTicks;
    }

    public boolean isSurplus() {
        return lastSurplus;
    }

    public boolean isThroughputLimited() {
        return lastThroughputLimited;
    }

    public int branchCeilingFePerTick() {
        return lastCeiling;
    }

    /** Latest reserve report per controller position. */
    private final Map<Long, FeReserveReport> reserveReports = new HashMap<>();

    /** Expiry tick of each entry in {@link #reserveReports}. */
    private final Map<Long, Long> reserveReportUntil = new HashMap<>();

    /** Memo of the fold, rebuilt at most once per game tick. */
    private FeReserveReport combinedReport = FeReserveReport.NONE;
    /**
     * Long.MIN_VALUE never equals a real game time, so the first read rebuilds the fold.
     * acceptReserveReport resets it to this value to force a rebuild on the same tick.
     */
    private long combinedReportTick = Long.MIN_VALUE;

    /**
     * Each stored report, draw or answer lives this many ticks after arrival. A report accepted at
     * tick 100 is kept through tick 110 and dropped from tick 111 on.
     */
    private static final int REPORT_GRACE_TICKS = 10;
    private FeBoardDeal.Request currentRequest = FeBoardDeal.Request.NONE;
    /**
     * Keyed by the answering peer's source position, so a newer answer from the same peer replaces
     * its older one.
     */
    private final Map<Long, FeBoardDeal.Answer> boardAnswers = new HashMap<>();
    private FeBoardDeal.Answer lastDeal = FeBoardDeal.Answer.NONE;
    @Nullable
    private FeReserveReport.Stance ownBankStance;
    /**
     * Networks whose last solver results feedStorageIntake sums; an empty list makes every sum
     * zero.
     */
    private List<FeWireNetwork> feedNetworks = List.of();
    private int rawControllerGeneration;
    /**
     * Client copy of dealTag's array; an empty array reads as no deal.
     */
    private int[] syncedDeal = new int[0];

    public FeBoardDeal.Request boardRequest() {
        return currentRequest;
    }

    /**
     * This peer's share of the current request, split in proportion to what each board peer answered;
     * a peer without a live answer weighs as the average of the others.
     */
    public FeBoardDeal.Request boardRequest(long peerPos) {
        if (level == null) {
            return currentRequest;
        }
        // Expired answers are skipped here but stay in the map until controllerAnswer prunes them.
        long gameTime = level.getGameTime();
        List<Long> peers = new ArrayList<>(2);
        List<Integer> weights = new ArrayList<>(2);
        long weightSum = 0L;
        int answered = 0;
        for (Map.Entry<Long, FeBoardDeal.Answer> entry : boardAnswers.entrySet()) {
            FeBoardDeal.Answer answer = entry.getValue();
            if (answer.untilTick() < gameTime) {
                continue;
            }
            // A peer weighs as its answered total plus spare, summed through FeRates.plus.
            int weight = FeRates.plus(answer.total(), answer.spare());
            peers.add(entry.getKey());
            weights.add(weight);
            weightSum += weight;
            answered++;
        }
        if (!peers.contains(peerPos)) {
            peers.add(peerPos);
            // Adds the asking peer with a weight of -1 when it has no live answer, so it gets a
            // slot in the split.
            weights.add(-1);
        }
        // When the asking peer is the only entry, it receives the whole request unsplit.
        if (peers.size() == 1) {
            return currentRequest;
        }
        // The average is at least 1, and is exactly 1 when no peer answered, so a peer without an
        // answer never gets a zero weight.
        int average = answered == 0 ? 1 : (int) Math.max(1L, weightSum / answered);
        int[] shares = new int[peers.size()];
        for (int index = 0; index < shares.length; index++) {
            int weight = weights.get(index);
            // Any negative weight, including the -1 marker, is replaced by the average. For
            // example, live answers weighing 300 and 100 give an average of 200, so an unanswered
            // asker gets shares of 300, 100 and 200.
            shares[index] = weight < 0 ? average : weight;
        }
        // Weights and peers share indexes, so the asker's slice is found by its index even though
        // HashMap order is arbitrary.
        return FeBoardDeal.splitRequest(currentRequest, shares)[peers.indexOf(peerPos)];
    }

    public void acceptBoardAnswer(FeBoardDeal.Answer answer) {
        if (answer == null || level == null || level.isClientSide()) {
            return;
        }
        boardAnswers.put(answer.sourcePos(), answer);
    }

    private FeBoardDeal.Answer controllerAnswer(long gameTime) {
        // Prunes answers whose until tick has passed before combining the remaining live ones into
        // one answer.
        boardAnswers.values().removeIf(answer -> answer.untilTick() < gameTime);
        return FeBoardDeal.combine(boardAnswers.values());
    }

    private final FeReserveBand.WantPeak bankWant = new FeReserveBand.WantPeak();
    @Nullable
    private FeReserveReport.Stance legBankStance;
    @Nullable
    private SyncedLink syncedLink;
    private int syncedLinkCount;

    private FeReserveBand.Band sizedBankBand(int capacity, int netRate) {
        return FeReserveBand.sized(
                BatteryControllerBE.band(),
                BatteryControllerBE.bandMinutes(),
                capacity, bankWant.want(), netRate, BatteryControllerBE.rideTicks());
    }

    /** This panel's own reserve, survey plus branch tank, answering the given request; null without capacity. */
    @Nullable
    private FeBoardDeal.Answer ownBankAnswer(long now, int demand, int netRate,
                                             FeBoardDeal.Request request) {
        // Survey reserve and branch tank are summed with negatives clamped to 0, giving one
        // combined bank.
        int stored = FeRates.plus(Math.max(0, survey.reserveTotal()), Math.max(0, branchTankStored));
        int capacity = FeRates.plus(Math.max(0, survey.reserveCapacity()), Math.max(0, branchTankCapacity));
        // With no capacity the stance and the hold flag are cleared, so a bank that appears later
        // is assessed without a leftover stance.
        if (capacity <= 0) {
            ownBankStance = null;
            ownHoldApplied = false;
            return null;
        }

        // The net rate is clamped to at least 1 FE/t and passed as both rate parameters.
        int rate = Math.max(1, netRate);
        FeReserveReport report = FeReserveBand.assess(worldPosition.asLong(), new FeReserveBand.Params(
                stored, capacity, demand, 0, rate, rate, ownBankBand(capacity, rate),
                BatteryControllerBE.rideTicks(), ownBankStance, bankWant.want()));
        // The returned stance is stored and handed back as the previous stance on the next
        // assessment, so each decision depends on the last one.
        ownBankStance = report.stance();
        ownHoldApplied = ownHoldFe > 0 && ownBankBand(capacity, rate).floorPct() > sizedBankBand(capacity, rate).floorPct();

        // Offers the assessed report against this single request and takes the only answer, which
        // expires 10 ticks from now.
        return FeBoardDeal.split(worldPosition.asLong(), true,
                        FeBoardDeal.Offer.of(report, 0, upstreamHoldsCharging()), List.of(request), null, null,
                        now + 10L)
                .get(0);
    }

    /** The branch tank alone answering the given request; null without a tank or a request. */
    @Nullable
    private FeBoardDeal.Answer legBankAnswer(long now, int netRate, FeBoardDeal.Request request) {
        // Answers only when a tank exists and something is asked; otherwise the leg stance is
        // cleared and null is returned.
        if (branchTankCapacity > 0 && request.total() > 0) {
            int rate = Math.max(1, netRate);
            FeReserveReport report = FeReserveBand.assess(worldPosition.asLong(),
                    new FeReserveBand.Params(Math.max(0, branchTankStored), branchTankCapacity, 0, 0, rate, rate,
                    sizedBankBand(branchTankCapacity, rate), BatteryControllerBE.rideTicks(), legBankStance,
                    bankWant.want()));
            legBankStance = report.stance();
            return FeBoardDeal.split(worldPosition.asLong(), true,
                    FeBoardDeal.Offer.of(report, 0, upstreamHoldsCharging()), List.of(request), null, null, now + 10L)
                    .get(0);
        }
        legBankStance = null;
        return null;
    }

    /** The last deal; on the client it is rebuilt from the tag written by {@link #dealTag()}. */
    public FeBoardDeal.Answer dealShown() {
        if (level != null && level.isClientSide()) {
            // The layout is the one written by dealTag: presence flag, own flag, the three asked
            // amounts, the three granted amounts, reason ordinal, stance ordinal, SOC percent,
            // then an optional spare.
            int[] syncedDeal = this.syncedDeal;
            // At least 11 entries and a nonzero flag are required; an array of 11 entries has no
            // spare, which then defaults to 0.
            if (syncedDeal.length >= 11 && syncedDeal[0] != 0) {
                FeBoardDeal.Reason[] reasons = FeBoardDeal.Reason.values();
                FeReserveReport.Stance[] stances = FeReserveReport.Stance.values();
                // floorMod keeps synced ordinals inside the enum ranges. The rebuilt answer
                // carries a zero first field and an expiry of Long.MAX_VALUE, so the client copy
                // never expires.
                return new FeBoardDeal.Answer(0L, syncedDeal[1] != 0,
                        new FeBoardDeal.Request(worldPosition.asLong(), syncedDeal[2], syncedDeal[3], syncedDeal[4]),
                        syncedDeal[5], syncedDeal[6], syncedDeal[7],
                        reasons[Math.floorMod(syncedDeal[8], reasons.length)],
                        stances[Math.floorMod(syncedDeal[9], stances.length)], syncedDeal[10], Long.MAX_VALUE,
                        syncedDeal.length > 11 ? syncedDeal[11] : 0);
            }
            return FeBoardDeal.Answer.NONE;
        }
        return lastDeal;
    }

    private int feedStorageIntake(int amount) {
        int discharged = 0;
        int collected = 0;
        // Sums discharged and collected across the feed networks' last solves. Networks not yet
        // solved are skipped and negative values are clamped to 0, and FeBoardDeal.fromStorage
        // then derives the storage part of amount from both sums.
        for (FeWireNetwork network : feedNetworks) {
            FeGridSolver.Result result = network.lastResult();
            if (result != null) {
                discharged = FeRates.plus(discharged, Math.max(0, result.discharged()));
                collected = FeRates.plus(collected, Math.max(0, result.collected()));
            }
        }
        return FeBoardDeal.fromStorage(amount, discharged, collected);
    }

    /** Client sync form of the last deal: a leading 0 when there is none. */
    private int[] dealTag() {
        FeBoardDeal.Answer deal = this.lastDeal;
        if (!deal.isPresent()) {
            // A single 0 marks no deal, which dealShown turns back into Answer.NONE.
            return new int[]{0};
        }
        // Twelve entries; the spare comes last so that dealShown can treat it as optional.
        return new int[]{1, deal.own() ? 1 : 0, deal.asked().critical(), deal.asked().running(),
                deal.asked().restore(), deal.critical(), deal.running(), deal.restore(),
                deal.reason().ordinal(), deal.stance().ordinal(), deal.socPct(), deal.spare()};
    }

    /**
     * Client-side copy of the linked reserve, read by the linked* getters when the level is client
     * side.
     */
    private record SyncedLink(int socPct, int stanceOrdinal, int sustainedDraw, int generation, int floorPct,
            int ceilingPct, int criticalDraw, int chargeClaim, int stored, int capacity) {
        FeReserveReport.Stance stance() {
            FeReserveReport.Stance[] stances = FeReserveReport.Stance.values();
            // An ordinal outside the enum, for example from a stale sync, falls back to CONSERVE.
            return stanceOrdinal >= 0 && stanceOrdinal < stances.length ? stances[stanceOrdinal]
                    : FeReserveReport.Stance.CONSERVE;
        }
    }

    public boolean isReserveLinked() {
        return level != null && level.isClientSide() ? syncedLink != null : hasReserveLink();
    }

    public int linkedReserveSocPct() {
        if (level != null && level.isClientSide()) {
            // -1 means no link, both from a missing synced link on the client and from
            // hasReserveLink on the server.
            return syncedLink == null ? -1 : syncedLink.socPct();
        }
        return hasReserveLink() ? reserveReport().socPct() : -1;
    }

    @Nullable
    public FeReserveReport.Stance linkedStance() {
        if (level != null && level.isClientSide()) {
            return syncedLink == null ? null : syncedLink.stance();
        }
        return hasReserveLink() ? reserveReport().stance() : null;
    }

    public int linkedSustainedDraw() {
        if (level != null && level.isClientSide()) {
            return syncedLink == null ? 0 : syncedLink.sustainedDraw();
        }
        // The server reads the fold directly, which is FeReserveReport.NONE while no report is
        // held.
        return reserveReport().sustainedDraw();
    }

    public int linkedBandFloorPct() {
        if (level != null && level.isClientSide()) {
            return syncedLink == null ? 0 : syncedLink.floorPct();
        }
        return reserveReport().floorPct();
    }

    public int linkedBandCeilingPct() {
        if (level != null && level.isClientSide()) {
            return syncedLink == null ? 0 : syncedLink.ceilingPct();
        }
        return reserveReport().ceilingPct();
    }

    public int linkedGeneration() {
        if (level != null && level.isClientSide()) {
            return syncedLink == null ? 0 : syncedLink.generation();
        }
        return reserveReport().generation();
    }

    public int linkedCriticalDraw() {
        if (level != null && level.isClientSide()) {
            return syncedLink == null ? 0 : syncedLink.criticalDraw();
        }
        return reserveReport().criticalDraw();
    }

    public int linkedChargeClaim() {
        if (level != null && level.isClientSide()) {
            return syncedLink == null ? 0 : syncedLink.chargeClaim();
        }
        return reserveReport().chargeClaim();
    }

    public int linkedReserveStored() {
        if (level != null && level.isClientSide()) {
            return syncedLink == null ? 0 : syncedLink.stored();
        }
        return reserveReport().stored();
    }

    public int linkedReserveCapacity() {
        if (level != null && level.isClientSide()) {
            return syncedLink == null ? 0 : syncedLink.capacity();
        }
        return reserveReport().capacity();
    }

    /** Store a controller's reserve report until its grace period runs out and invalidate the memo. */
    public void acceptReserveReport(FeReserveReport report) {
        if (report == null || level == null || level.isClientSide()) {
            return;
        }
        long key = report.controllerPos();
        reserveReports.put(key, report);
        // Every new report from a controller pushes its expiry 10 ticks past the current tick.
        reserveReportUntil.put(key, level.getGameTime() + REPORT_GRACE_TICKS);
        combinedReportTick = Long.MIN_VALUE;
    }

    /**
     * -1 means no outlook. These values are folded per tick by acceptReserveOutlook and shown
     * until outlookUntil.
     */
    private int outlookShortTicks = -1;
    private int outlookSettlePct = -1;
    private long outlookTick = Long.MIN_VALUE;
    private long outlookUntil = Long.MIN_VALUE;
    private int syncedOutlookShort = -1;
    private int syncedOutlookSettle = -1;
    private int syncedLinkRate;

    /**
     * Fold a controller's outlook into this panel's own; within one tick the lower value wins,
     * a negative value meaning none.
     */
    public void acceptReserveOutlook(int shortInTicks, int settlePct, long untilTick) {
        if (level == null || level.isClientSide()) {
            return;
        }
        long now = level.getGameTime();
        // The first outlook in a new tick replaces the old values; later ones in the same tick
        // keep the minimum while ignoring negatives. Receiving (200, 40) and then (-1, 30) in one
        // tick leaves 200 ticks and 30 percent.
        if (outlookTick != now) {
            outlookTick = now;
            outlookShortTicks = shortInTicks;
            outlookSettlePct = settlePct;
        } else {
            outlookShortTicks = outlookShortTicks < 0 ? shortInTicks
                    : shortInTicks < 0 ? outlookShortTicks : Math.min(outlookShortTicks, shortInTicks);
            outlookSettlePct = outlookSettlePct < 0 ? settlePct
                    : settlePct < 0 ? outlookSettlePct : Math.min(outlookSettlePct, settlePct);
        }
        // The expiry comes from the most recent call, not the latest of all calls.
        outlookUntil = untilTick;
    }

    public int linkedShortInTicks() {
        if (level != null && level.isClientSide()) {
            return syncedOutlookShort;
        }
        // The server reports the outlook only through outlookUntil and -1 after it, so a stale
        // outlook vanishes without any reset.
        return level != null && level.getGameTime() <= outlookUntil ? outlookShortTicks : -1;
    }

    public int linkedSettlePct() {
        if (level != null && level.isClientSide()) {
            return syncedOutlookSettle;
        }
        return level != null && level.getGameTime() <= outlookUntil ? outlookSettlePct : -1;
    }

    public int linkedReserveRate() {
        return level != null && level.isClientSide() ? syncedLinkRate : reserveReport().netRate();
    }

    /** The fold of every fresh report; drops a report once its deadline has passed. */
    public FeReserveReport reserveReport() {
        if (level == null) {
            return combinedReport;
        }
        long now = level.getGameTime();
        // The fold is built at most once per tick; later reads in the same tick return the memo.
        if (now == combinedReportTick) {
            return combinedReport;
        }
        combinedReportTick = now;
        if (reserveReports.isEmpty()) {
            return combinedReport = FeReserveReport.NONE;
        }
        // Removing from the expiry map also removes the matching report, which keeps both maps
        // keyed alike. An entry with until 110 survives at tick 110 and is gone at tick 111.
        reserveReportUntil.entrySet().removeIf(entry -> {
            if (now <= entry.getValue()) {
                return false;
            }
            reserveReports.remove(entry.getKey());
            return true;
        });
        return combinedReport = FeReserveReport.combine(reserveReports.values());
    }

    private final Map<Long, Long> controllerDrawUntil = new HashMap<>();
    /**
     * Every noted draw adds here and to its position's entry in the per-position accumulator.
     */
    private int controllerDrawAccumulator;
    private int controllerDraw;
    private int syncedControllerCount;
    private int syncedControllerDraw;
    private final Map<Long, Integer> controllerDrawAccumulatorByPos = new HashMap<>();
    private final Map<Long, Integer> controllerDrawByPos = new HashMap<>();

    /** Downstream reserve reports, keyed by controller position, each with an expiry tick. */
    private final Map<Long, FeReserveReport> downstreamReports = new HashMap<>();
    private final Map<Long, Long> downstreamReportUntil = new HashMap<>();
    private int syncedDownstreamSocPct = -1;

    public void noteControllerDraw(BlockPos pos, int fePerTick) {
        // Draws of zero or less are ignored, as are null positions and calls on the client.
        if (level == null || level.isClientSide() || pos == null || fePerTick <= 0) {
            return;
        }
        // Refreshes the position's expiry 10 ticks ahead on every note.
        controllerDrawUntil.put(pos.asLong(), level.getGameTime() + REPORT_GRACE_TICKS);
        controllerDrawAccumulator += fePerTick;
        controllerDrawAccumulatorByPos.merge(pos.asLong(), fePerTick, Integer::sum);
    }

    /** Like {@link #noteControllerDraw}, but counted only per position, not in the total draw. */
    public void noteBoardFeed(BlockPos pos, int fePerTick) {
        if (level == null || level.isClientSide() || pos == null || fePerTick <= 0) {
            return;
        }
        // Shares the expiry map with noteControllerDraw, so a board feed keeps a position live
        // just as a draw does.
        controllerDrawUntil.put(pos.asLong(), level.getGameTime() + REPORT_GRACE_TICKS);
        controllerDrawAccumulatorByPos.merge(pos.asLong(), fePerTick, Integer::sum);
    }

    public void noteDownstreamReserve(FeReserveReport report) {
        if (report == null || level == null || level.isClientSide()) {
            return;
        }
        // One report is kept per downstream controller; a newer report replaces the older one,
        // with a fresh expiry.
        downstreamReports.put(report.controllerPos(), report);
        downstreamReportUntil.put(report.controllerPos(), level.getGameTime() + REPORT_GRACE_TICKS);
    }

    private final Map<Long, FeExportReport> upstreamExportReports = new HashMap<>();
    private final Map<Long, Long> upstreamExportUntil = new HashMap<>();
    private boolean syncedExportHeld;
    private int lastBoardDemand;
    private int lastBurstRelief;

    @Override
    public void acceptExportReport(FeExportReport report) {
        // Absent reports and reports carrying this panel's own position are dropped, so the panel
        // never counts its own export as coming from upstream.
        if (report == null || !report.isPresent() || level == null || level.isClientSide() || report.panelPos() == worldPosition.asLong()) {
            return;
        }
        upstreamExportReports.put(report.panelPos(), report);
        upstreamExportUntil.put(report.panelPos(), level.getGameTime() + REPORT_GRACE_TICKS);
    }

    /**
     * Among the unexpired upstream export reports that hold charging, the one with the highest stance.
     * Null when nothing holds charging.
     */
    @Nullable
    public FeExportReport upstreamHoldingReport() {
        if (level == null || upstreamExportReports.isEmpty()) {
            return null;
        }
        long now = level.getGameTime();
        // Expired deadlines are removed first, then only reports that still have a live deadline
        // are kept.
        upstreamExportUntil.entrySet().removeIf(e -> now > e.getValue());
        upstreamExportReports.keySet().retainAll(upstreamExportUntil.keySet());
        FeExportReport best = null;
        for (FeExportReport r : upstreamExportReports.values()) {
            // Only reports that hold charging compete, and a higher stance ordinal wins; on a tie
            // the first one seen in HashMap order stays.
            if (r.holdCharging() && (best == null || r.stance().ordinal() > best.stance().ordinal())) {
                best = r;
            }
        }
        return best;
    }

    /** True while an unexpired upstream export report holds charging. */
    public boolean upstreamHoldsCharging() {
        return upstreamHoldingReport() != null;
    }

    @Override
    public FeReserveReport boardReserveReport() {
        int capacity = bufferCapacity();
        // Reports the buffer itself: net rate is measured input minus what the branch delivered,
        // and the restore fraction becomes a percent, so 0.8 becomes 80.
        return new FeReserveReport(worldPosition.asLong(), energy, capacity, Math.max(0, lastGeneration),
                measuredInput - lastBranch.delivered(), Math.max(0, lastServedDemand),
                Math.max(0, declaredCriticalDemandFePerTick()), 0, Math.max(0, widestExportConductor()),
                effectiveReserveFloorPct(), Math.round(restoreSocFraction() * 100.0F),
                PduExportPolicy.stanceOf(energy, capacity, effectiveReserveFloorPct(),
                Math.round(restoreSocFraction() * 100.0F), mode == PduMode.AUTO && lastScreenedShed > 0));
    }

    @Override
    public void notePushFrom(BlockPos pos, int fePerTick) {
        if (pos == null || level == null || level.isClientSide()) {
            return;
        }
        // Negative pushes are recorded as 0 FE/t from that upstream panel.
        noteUpstreamPanel(pos, Math.max(0, fePerTick));
    }

    @Override
    public void acceptHoldTarget(int fe, long expiry) {
        // A hold without a holder is filed under Long.MIN_VALUE as its holder key.
        acceptHoldTarget(Long.MIN_VALUE, fe, expiry);
    }

    @Override
    public void acceptHoldTarget(long holder, int fe, long expiry) {
        if (level == null || level.isClientSide()) {
            return;
        }
        // Negative hold amounts are stored as 0.
        holdBook.accept(holder, Math.max(0, fe), expiry);
    }

    public int holdTargetFe() {
        if (level != null && level.isClientSide()) {
            return syncedHoldFe;
        }
        // The server reports the largest hold still live at the current tick, and 0 when there is
        // no level.
        return level == null ? 0 : holdBook.largest(level.getGameTime()).fe();
    }

    public PduFlowModel.Budgets decisionBudgets() {
        // Packs the last settled decision for the flow model, in the order that
        // PduFlowModel.Budgets takes its arguments.
        return new PduFlowModel.Budgets(lastBudget, lastAdmitBudget, lastCriticalBudget, lastSupplyDrop, lastStanding,
                lastChargeClaimUsed, lastRideBudget, lastBelowFloor, lastLinkedDecision, lastSurplus,
                lastThroughputLimited, lastCeiling);
    }
}
