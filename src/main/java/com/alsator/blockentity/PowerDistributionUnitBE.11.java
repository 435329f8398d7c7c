/*
 * Keeps the saved and displayed state of a power distribution unit, and records and streams its
 * supply and demand history to players who watch it. loadAdditional rebuilds every field from NBT,
 * clamping counts to zero or more and putting in sentinels or defaults when keys are absent. The
 * same data goes to clients: getUpdateTag embeds the full save, and handleUpdateTag feeds it back
 * through loadAdditional. recordHistory samples three rolling buffers at different tick rates and
 * pushes each newest sample to subscribed players. Subscribers are added, refreshed or removed
 * through the subscribe, keep-alive and unsubscribe methods, and are dropped when they go stale.
 */
package com.alsator.blockentity;
import com.alsator.gui.pdu.PduHistory;
import com.alsator.gui.pdu.PduTopology;
import com.alsator.network.PduHistoryPacket;
import com.alsator.power.FeBoardPeer;
import com.alsator.power.FeForecastingSource;
import com.alsator.power.FeGridSolver;
import com.alsator.power.FeLock;
import com.alsator.power.FeManagedLoad;
import com.alsator.power.FePriority;
import com.alsator.power.FeReserve;
import com.alsator.power.FeReserveBand;
import com.alsator.power.FeReserveReport;
import com.alsator.power.FeStudPanel;
import com.alsator.power.FeSupply;
import com.alsator.power.FeSupplyMemory;
import com.alsator.power.PduDeviceKind;
import com.alsator.power.PduDeviceOverrides;
import com.alsator.power.PduMode;
import com.alsator.power.PduReason;
import com.alsator.power.WireTier;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

public class PowerDistributionUnitBE extends BlockEntity implements FeStudPanel, FeManagedLoad, FeBoardPeer, FeSupply, FeForecastingSource,
		IHaveGoggleInformation {
	private int energy;

	/**
	 * Starts as EMPTY and is rebuilt on load from the Delivered, Served and Shed ints;
	 * recordHistory reads only its shed count.
	 */
	private FeGridSolver.BranchResult lastBranch = FeGridSolver.BranchResult.EMPTY;
	private int measuredInput;
	private int backExport;
	private int exportDemand;
	private final FeSupplyMemory supplyMemory = new FeSupplyMemory();
	private final FeSupplyMemory weatherShareMemory = new FeSupplyMemory();
	private int lastProjectedFe;
	/**
	 * -1 means no forecast floor; load restores -1 whenever "FcFloor" is absent rather than
	 * reading 0.
	 */
	private int syncedForecastFloor = -1;
	private int syncedForecastDrop;
	private int syncedForecastSources;
	private int syncedDayWarmBuckets;
	private int syncedOutlookShortfall;
	private int syncedOutlookDarkTicks;
	private boolean syncedOutlookCertain;
	private int syncedOwnHoldFe;
	private boolean syncedOwnHeld;
	private int syncedPeerHoldFe;
	private int syncedOutlookCritical;
	private int syncedSeriesStep;
	/**
	 * Both series arrays start empty and are replaced whole on load, so their length follows
	 * whatever the tag held.
	 */
	private int[] syncedSeriesRate = new int[0];
	private int[] syncedSeriesClear = new int[0];
	private long syncedSeriesCold;
	private long syncedSeriesDayTime;
	private int syncedWeatherNow;
	/**
	 * -1 marks an unknown weather change time, restored only when "WxIn" is missing.
	 */
	private int syncedWeatherIn = -1;
	private int syncedWeatherThen;
	private int syncedHoldFe;
	private int syncedEffectiveFloorPct;
	private boolean lastThroughputLimited;
	private int lastCeiling;
	private int syncedCapacity;
	/**
	 * Defaults to 15 and is clamped to 0..90 on load, so a saved 120 becomes 90.
	 */
	private int syncedFloorPct = 15;
	private int syncedUpkeep;
	private int syncedTankCount;
	private int syncedReserveDepth;
	private int syncedReserveTotal;
	private int syncedReserveCapacity;
	/**
	 * Defaults to 5; a saved value passes through FeReserve.clamp first.
	 */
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
	private int syncedSupPriced;
	private int syncedSupWeather;
	private int syncedSupObserved;
	private int syncedSupLinked;
	private int syncedSupLegs;
	private boolean syncedSupAllPriced;
	private boolean syncedSupControllerLinked;
	private int lastServedDemand;
	/**
	 * Integer.MAX_VALUE is the no-estimate value, used when the save has no "End" key.
	 */
	private int lastEnduranceTicks = Integer.MAX_VALUE;
	private boolean lastSurplus;
	private int syncedStrayPanelStudLegs;
	private int syncedStrayControllerLegs;
	private int syncedUpstreamPanels;
	private int syncedUpstreamPanelFeed;
	private int storeCount;
	private int storeStored;
	private int storeCapacity;
	private int storeCharged;
	private int[] syncedDeal = new int[0];

	/**
	 * Restored from the "BankWant" amount, clamped to zero or more, and the "BankWantAt" tick.
	 */
	private final FeReserveBand.WantPeak bankWant = new FeReserveBand.WantPeak();
	/**
	 * Non-null only when the save's "LnkOn" flag was true.
	 */
	@Nullable
	private SyncedLink syncedLink;
	private int syncedLinkCount;

	/**
	 * Holds the linked unit's readings in the order of the Lnk* keys; the stance is kept as a raw
	 * ordinal and resolved only when read.
	 */
	private record SyncedLink(int socPct, int stanceOrdinal, int sustainedDraw, int generation, int floorPct,
			int ceilingPct, int criticalDraw, int chargeClaim, int stored, int capacity) {
		// Out-of-range ordinals fall back to CONSERVE.
		FeReserveReport.Stance stance() {
			FeReserveReport.Stance[] stances = FeReserveReport.Stance.values();
			return stanceOrdinal >= 0 && stanceOrdinal < stances.length ? stances[stanceOrdinal]
					: FeReserveReport.Stance.CONSERVE;
		}
	}
	/**
	 * -1 in this and the next field means no value was saved under "LnkShortT" or "LnkSettle".
	 */
	private int syncedOutlookShort = -1;
	private int syncedOutlookSettle = -1;
	private int syncedLinkRate;
	private int syncedControllerCount;
	private int syncedControllerDraw;
	/**
	 * -1 means no downstream charge percent was saved.
	 */
	private int syncedDownstreamSocPct = -1;
	private boolean syncedExportHeld;

	private FePriority upstreamTier = FePriority.DEFAULT;
	/**
	 * Tells an explicitly chosen upstream tier apart from one that merely equals DEFAULT.
	 */
	private boolean upstreamTierChosen;
	private FeLock upstreamLock = FeLock.NONE;
	private boolean syncedManagedShed;

	public record StudLink(BlockPos to, WireTier tier) {}

	/**
	 * One run of wire links per stud cell; load fills only cells 0 to 7 and skips any other cell
	 * index.
	 */
	private final List<List<StudLink>> studLinks = newStudLinks();

	/**
	 * Each leg array has one slot per leg, nine in all, matching the nine legs load unpacks from
	 * "Legs".
	 */
	private final boolean[] legClosed = newAllClosed();
	private final boolean[] legTripped = new boolean[9];
	private final FePriority[] legPriority = newLegPriorities();
	private int syncedBranchSources;
	private int syncedBranchSourceInput;
	private BranchStorage branchStorageSummary;
	/**
	 * This and the next two arrays are filled per leg from the packed "Legs" ints.
	 */
	private final int[] syncedLegCeiling;
	private final int[] syncedLegDemand;
	private final int[] syncedLegAdmitted;
	private int legsEverWired;
	private BranchWiring wiring;
	private final PduDeviceOverrides overrides;
	private final List<BranchDevice> roster;
	private PduMode mode;
	private final PduHistory history1m;
	private final PduHistory history5m;
	private List<PduTopology.BranchNode> topology;
	private boolean topologyTruncated;

	/**
	 * NONE is all zeros, which is also what load builds when the Wire keys are absent.
	 */
	public record BranchWiring(int segments, int buffered, int capacity) {
		public static final BranchWiring NONE = new BranchWiring(0, 0, 0);
	}
	@Nullable
	private TierRollCall cachedRollCall;

	// ---- Lifecycle: NBT + update tag ----

	@Override
	protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		super.loadAdditional(tag, registries);

		// Negative saved values become 0; the same guard recurs for most counters below.
		energy = Math.max(0, tag.getInt("Energy"));
		lastBranch = new FeGridSolver.BranchResult(tag.getInt("Delivered"), tag.getInt("Served"), tag.getInt("Shed"));
		int[] branchStored = tag.getIntArray("BranchStore");
		// Needs exactly four ints; a missing key reads as an empty array and gives NONE.
		branchStorageSummary = branchStored.length == 4
				? new BranchStorage(branchStored[0], branchStored[1], branchStored[2], branchStored[3])
				: BranchStorage.NONE;
		bankWant.restore(Math.max(0, tag.getInt("BankWant")), tag.getLong("BankWantAt"));

		// Trace: a "Mode" key wins; otherwise "Shedding" false gives OFF, and "Shedding" true or
		// no key at all gives MANUAL.
		if (tag.contains("Mode")) {
			mode = PduMode.byOrdinal(tag.getInt("Mode"));
		} else {
			// One-boolean worlds migrate to the mode they were running in.
			mode = tag.contains("Shedding") && !tag.getBoolean("Shedding") ? PduMode.OFF : PduMode.MANUAL;
		}
		// Saves without "UpTierSet" count a saved non-default tier as an explicit choice.
		upstreamTier = tag.contains("UpTier")
				? FePriority.byOrdinal(tag.getInt("UpTier"))
				: FePriority.DEFAULT;
		// With no "UpTierSet", a saved non-default tier counts as chosen; a missing "UpTier" gives
		// DEFAULT and false.
		upstreamTierChosen = tag.contains("UpTierSet")
				? tag.getBoolean("UpTierSet")
				: tag.contains("UpTier") && upstreamTier != FePriority.DEFAULT;
		// A missing "UpLock" reads as ordinal 0.
		upstreamLock = FeLock.byOrdinal(tag.getInt("UpLock"));
		// Override entries are read under the "Ovr" key prefix.
		overrides.load(tag, "Ovr");
		syncedManagedShed = tag.getBoolean("UpShed");
		lastGeneration = Math.max(0, tag.getInt("Gen"));
		// The per-day supply curves ride the save.
		supplyMemory.restore(tag.getIntArray("DayRates"), tag.getIntArray("DaySamples"));
		// Weather share curves use their own rate and sample keys, separate from the overall
		// supply curve.
		weatherShareMemory.restore(tag.getIntArray("DayWxRates"), tag.getIntArray("DayWxSamples"));
		// Forecast state.
		syncedForecastFloor = tag.contains("FcFloor") ? tag.getInt("FcFloor") : -1;
		syncedForecastDrop = Math.max(0, tag.getInt("FcDrop"));
		syncedForecastSources = Math.max(0, tag.getInt("FcSources"));
		syncedDayWarmBuckets = Math.max(0, tag.getInt("DayWarm"));
		lastProjectedFe = Math.max(0, tag.getInt("DayAhead"));
		// Outlook state.
		syncedOutlookShortfall = Math.max(0, tag.getInt("OutShort"));
		syncedOutlookDarkTicks = Math.max(0, tag.getInt("OutDark"));
		syncedOutlookCertain = tag.getBoolean("OutSure");
		syncedOwnHoldFe = Math.max(0, tag.getInt("OutOwn"));
		syncedOwnHeld = tag.getBoolean("OutOwnHeld");
		syncedPeerHoldFe = Math.max(0, tag.getInt("OutPeers"));
		syncedOutlookCritical = Math.max(0, tag.getInt("OutCrit"));
		syncedSeriesStep = Math.max(0, tag.getInt("SerStep"));
		// A missing key yields an empty array, so an old save simply has no series to draw.
		syncedSeriesRate = tag.getIntArray("SerRate");
		syncedSeriesClear = tag.getIntArray("SerClr");
		syncedSeriesCold = tag.getLong("SerCold");
		syncedSeriesDayTime = tag.getLong("SerDay");
		syncedWeatherNow = tag.getInt("WxNow");
		syncedWeatherIn = tag.contains("WxIn") ? tag.getInt("WxIn") : -1;
		syncedWeatherThen = tag.getInt("WxThen");
		syncedHoldFe = Math.max(0, tag.getInt("HoldFe"));
		syncedEffectiveFloorPct = Math.max(0, tag.getInt("EffFlr"));
		// The budget decomposition survives a world reload.
		lastDemand = Math.max(0, tag.getInt("Dmd"));
		lastBudget = Math.max(0, tag.getInt("Bud"));
		lastAdmitBudget = Math.max(0, tag.getInt("BudAdm"));
		lastCriticalBudget = Math.max(0, tag.getInt("BudCrit"));
		lastSupplyDrop = Math.max(0, tag.getInt("BudDrop"));
		lastStanding = Math.max(0, tag.getInt("BudStand"));
		lastChargeClaimUsed = Math.max(0, tag.getInt("BudClaim"));
		lastRideBudget = Math.max(0, tag.getInt("BudRide"));
		lastBelowFloor = tag.getBoolean("BudLow");
		lastLinkedDecision = tag.getBoolean("BudLnk");
		// Supply tallies.
		syncedSupPriced = Math.max(0, tag.getInt("SupPri"));
		syncedSupWeather = Math.max(0, tag.getInt("SupWx"));
		syncedSupObserved = Math.max(0, tag.getInt("SupObs"));
		syncedSupLinked = Math.max(0, tag.getInt("SupLnk"));
		syncedSupLegs = Math.max(0, tag.getInt("SupLeg"));
		syncedSupAllPriced = tag.getBoolean("SupAll");
		syncedSupControllerLinked = tag.getBoolean("SupCtl");
		syncedDeal = tag.getIntArray("Deal");
		lastServedDemand = Math.max(0, tag.getInt("Svd"));
		legsEverWired = tag.getInt("LegsSeen");
		syncedStrayControllerLegs = tag.getInt("StrayCtl");
		syncedStrayPanelStudLegs = tag.getInt("StrayStud");
		// Only a present key replaces the no-estimate sentinel; a saved 0 stays 0.
		lastEnduranceTicks = tag.contains("End") ? tag.getInt("End") : Integer.MAX_VALUE;
		lastSurplus = tag.getBoolean("Srp");
		lastThroughputLimited = tag.getBoolean("Thr");
		lastCeiling = Math.max(0, tag.getInt("Ceil"));
		// The stance ordinal is stored raw here and checked only when stance() is called.
		syncedLink = tag.getBoolean("LnkOn")
				? new SyncedLink(tag.getInt("LnkSoc"), tag.getInt("LnkStance"), tag.getInt("LnkSust"),
						tag.getInt("LnkGen"), tag.getInt("LnkFloor"), tag.getInt("LnkCeil"),
						tag.getInt("LnkCrit"), tag.getInt("LnkClaim"), tag.getInt("LnkStore"),
						tag.getInt("LnkCap"))
				: null;
		// A present link always counts as at least one, so "LnkOn" true with "LnkN" 0 gives 1.
		syncedLinkCount = Math.max(syncedLink == null ? 0 : 1, tag.getInt("LnkN"));
		syncedLinkRate = tag.getInt("LnkRate");
		syncedOutlookShort = tag.contains("LnkShortT") ? tag.getInt("LnkShortT") : -1;
		syncedOutlookSettle = tag.contains("LnkSettle") ? tag.getInt("LnkSettle") : -1;
		// Storage board readings.
		storeCount = Math.max(0, tag.getInt("StoreN"));
		storeStored = Math.max(0, tag.getInt("StoreE"));
		storeCapacity = Math.max(0, tag.getInt("StoreC"));
		storeCharged = Math.max(0, tag.getInt("StoreIn"));
		syncedCapacity = Math.max(0, tag.getInt("Cap"));
		syncedUpkeep = Math.max(0, tag.getInt("Upk"));
		// Floor percent, clamped to 0..90; 15 when the save has none.
		syncedFloorPct = tag.contains("Flr") ? Math.max(0, Math.min(90, tag.getInt("Flr"))) : 15;
		// Declared reserve.
		syncedTankCount = Math.max(0, tag.getInt("RsvN"));
		syncedReserveDepth = Math.max(0, tag.getInt("RsvD"));
		syncedReserveTotal = Math.max(0, tag.getInt("RsvE"));
		syncedReserveCapacity = Math.max(0, tag.getInt("RsvC"));
		// Absent "RsvR" falls back to 5, the same as the field default.
		syncedCoreRank = tag.contains("RsvR") ? FeReserve.clamp(tag.getInt("RsvR")) : 5;
		syncedCoreOnly = tag.getBoolean("RsvP");
		syncedSourceCount = Math.max(0, tag.getInt("Src"));
		syncedFeedMisplaced = tag.getBoolean("FeedX");
		// Clearing first keeps a reload or client update from appending duplicate rows to the
		// previous roster.
		roster.clear();
		cachedRollCall = null;
		ListTag listTag = tag.getList("Roster", Tag.TAG_COMPOUND);
		for (int i = 0; i < listTag.size(); i++) {
			CompoundTag e = listTag.getCompound(i);
			// Constructor arguments follow the row keys in order: position, name, id, leg, tier,
			// draw, flag, lock, reason, flag, kind, stored, capacity, cost.
			roster.add(new BranchDevice(
					BlockPos.of(e.getLong("P")),
					rowName(e),
					e.getInt("Id"),
					e.getInt("Leg"),
					FePriority.byOrdinal(e.getInt("T")),
					e.getInt("D"),
					e.getBoolean("S"),
					FeLock.byOrdinal(e.getInt("L")),
					PduReason.byOrdinal(e.getInt("R")),
					e.getBoolean("Lt"),
					PduDeviceKind.byOrdinal(e.getInt("K")),
					e.getInt("St"),
					e.getInt("Cp"),
					// Rows without a "C" cost fall back to the measured draw.
					e.contains("C") ? e.getInt("C") : e.getInt("D")));
		}
		// Four ints per leg: flags (bit 0 closed, bit 1 tripped, priority above), ceiling, demand, admitted.
		int[] legs = tag.getIntArray("Legs");
		// If the array is short, the loop stops and later legs keep their prior values; with 8
		// ints, legs 0 and 1 load and leg 2 breaks since 8+3 >= 8.
		for (int leg = 0; leg < 9; leg++) {
			int i = leg * 4;
			if (i + 3 >= legs.length) break;
			legClosed[leg] = (legs[i] & 1) != 0;
			legTripped[leg] = (legs[i] & 2) != 0;
			// Example: flags 6 is binary 110, so closed is false, tripped is true and the priority
			// ordinal is 6 >> 2 = 1.
			legPriority[leg] = FePriority.byOrdinal(legs[i] >> 2);
			syncedLegCeiling[leg] = legs[i + 1];
			syncedLegDemand[leg] = legs[i + 2];
			syncedLegAdmitted[leg] = legs[i + 3];
		}
		// Always replaced; missing keys give a zero wiring equal in value to NONE.
		BranchWiring restored = new BranchWiring(tag.getInt("WireN"), tag.getInt("WireE"), tag.getInt("WireC"));
		wiring = restored;
		syncedBranchSources = Math.max(0, tag.getInt("FeedN"));
		syncedBranchSourceInput = Math.max(0, tag.getInt("FeedE"));
		measuredInput = Math.max(0, tag.getInt("InFe"));
		backExport = Math.max(0, tag.getInt("OutFe"));
		exportDemand = Math.max(0, tag.getInt("OutDmd"));
		syncedControllerCount = Math.max(0, tag.getInt("DnCtl"));
		syncedControllerDraw = Math.max(0, tag.getInt("DnFe"));
		// -1 marks no downstream charge reading.
		syncedDownstreamSocPct = tag.contains("DnSoc") ? tag.getInt("DnSoc") : -1;
		syncedExportHeld = tag.getBoolean("OutHeld");
		syncedUpstreamPanels = Math.max(0, tag.getInt("UpPan"));
		syncedUpstreamPanelFeed = Math.max(0, tag.getInt("UpPanFe"));
		// Runs are emptied in place because the list itself is final.
		for (List<StudLink> run : studLinks) run.clear();
		ListTag studTag = tag.getList("StudWires", Tag.TAG_COMPOUND);
		for (int i = 0; i < studTag.size(); i++) {
			CompoundTag e = studTag.getCompound(i);
			byte cell = e.getByte("S");
			// Cells outside 0..7 are ignored rather than indexed.
			if (cell < 0 || cell >= 8) continue;
			studLinks.get(cell).add(new StudLink(BlockPos.of(e.getLong("P")), WireTier.byOrdinal(e.getByte("T"))));
		}
		// Built in a fresh list and swapped in at the end, replacing the old topology instead of
		// appending to it.
		List<PduTopology.BranchNode> restoredTopology = new ArrayList<>();
		ListTag topoTag = tag.getList("Topo", Tag.TAG_COMPOUND);
		for (int i = 0; i < topoTag.size(); i++) {
			CompoundTag e = topoTag.getCompound(i);
			restoredTopology.add(new PduTopology.BranchNode(
					BlockPos.of(e.getLong("P")), e.getByte("K"), e.getByte("T"), e.getBoolean("O"),
					e.getInt("Pa")));
		}
		topology = restoredTopology;
		topologyTruncated = tag.getBoolean("TopoTrunc");
	}

	// Translates the row's key when it has one; keeps the plain name if the key has no translation.
	private static String rowName(CompoundTag tag) {
		String key = tag.getString("Nk");
		String fallback = tag.getString("N");
		if (key.isEmpty()) return fallback;
		String localized = Component.translatable(key).getString();
		// Trace: no "Nk" gives "N"; a key that translates to itself gives "N" if that is
		// non-empty, else the key itself.
		return localized.equals(key) && !fallback.isEmpty() ? fallback : localized;
	}

	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
		CompoundTag tag = super.getUpdateTag(registries);
		// Embeds the full save, so the client receives every field that loadAdditional reads.
		saveAdditional(tag, registries);
		return tag;
	}

	@Nullable
	@Override
	public Packet<ClientGamePacketListener> getUpdatePacket() {
		// The packet carries this entity's update tag, which is the full save shown above.
		return ClientboundBlockEntityDataPacket.create(this);
	}

	@Override
	public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
		// Goes straight to loadAdditional, so a client update overwrites all synced fields,
		// including the roster and topology.
		loadAdditional(tag, registries);
	}

	// ---- History recording + subscriber broadcast ----

	// history1m samples every 4 ticks, history5m every 20 and history15m every 60.
	private void recordHistory() {
		// Example: tick 60 makes all three due, tick 40 makes short and mid due, and tick 8 only
		// short.
		long now = level.getGameTime();
		boolean shortDue = now % 4L == 0L;
		boolean midDue = now % 20L == 0L;
		boolean longDue = now % 60L == 0L;
		if (!shortDue && !midDue && !longDue) return;
		// AUTO reports the solver's generation figure; the other modes report the measured input.
		int supply = mode == PduMode.AUTO ? lastGeneration : measuredInput;
		// Export demand and upkeep are added in every mode, on top of either the solver or the
		// roster figure.
		int demand = (mode == PduMode.AUTO ? lastDemand : currentRosterDemand()) + exportDemand + upkeepFePerTick();
		int shed = lastBranch.shed();
		if (shortDue) history1m.record(supply, demand, shed);
		if (midDue) history5m.record(supply, demand, shed);
		if (longDue) history15m.record(supply, demand, shed);
		// Broadcasting runs after the buffers are written, so each due buffer already holds this
		// tick's sample.
		if (!historySubs.isEmpty()) broadcastHistory(shortDue, midDue, longDue);
	}

	// Configured cost of every roster device that is not forced off and is not storage.
	private int currentRosterDemand() {
		// Uses the configured cost, not the measured draw, so the history shows what the roster
		// would ask for.
		int total = 0;
		for (BranchDevice device : roster) {
			if (device.lock() != FeLock.FORCE_OFF && !device.isStorage()) {
				total += device.cost();
			}
		}
		return total;
	}

	private void broadcastHistory(boolean shortDue, boolean midDue, boolean longDue) {
		MinecraftServer server = level.getServer();
		// Without a server there are no players to look up, so nothing is sent.
		if (server == null) return;
		long now = level.getGameTime();
		// An explicit iterator lets stale subscribers be removed while looping.
		Iterator<Map.Entry<UUID, HistorySub>> it = historySubs.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<UUID, HistorySub> entry = it.next();
			ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
			HistorySub sub = entry.getValue();
			// Drop subscribers that are gone, in another level, silent for over 100 ticks or beyond 128 blocks.
			if (player == null || player.level() != level || now - sub.lastSeen > 100L
					|| player.distanceToSqr(worldPosition.getX() + 0.5, worldPosition.getY() + 0.5,
							worldPosition.getZ() + 0.5) > 16384.0) {
				it.remove();
				continue;
			}
			// Range 0 follows the 4-tick buffer, 1 the 20-tick buffer, and anything else the
			// 60-tick buffer.
			boolean due = sub.range == 0 ? shortDue : sub.range == 1 ? midDue : longDue;
			if (!due) continue;
			PduHistory history = historyFor(sub.range);
			// The due buffer was just recorded, so this index points at the newest sample, which
			// is the only one sent as a delta.
			int last = history.count() - 1;
			PacketDistributor.sendToPlayer(player, PduHistoryPacket.delta(worldPosition, sub.range,
					history.supplyAt(last), history.demandAt(last), history.shedAt(last)));
		}
	}

	private PduHistory historyFor(int range) {
		// Any range other than 0 or 1 maps to the 15-minute buffer.
		return range == 0 ? history1m : range == 1 ? history5m : history15m;
	}

	public void subscribeHistory(ServerPlayer player, int range) {
		// Only the server tracks subscribers; a client-side call does nothing.
		if (level == null || level.isClientSide()) return;
		// Out-of-range requests are clamped, so 5 becomes 2 and -1 becomes 0.
		int clamped = Mth.clamp(range, 0, 2);
		// A returning player reuses their entry, so resubscribing only changes the range and the
		// last-seen tick.
		HistorySub sub = historySubs.computeIfAbsent(player.getUUID(), uuid -> new HistorySub());
		sub.range = clamped;
		sub.lastSeen = level.getGameTime();
		PduHistory history = historyFor(clamped);
		// The first message is the whole buffer in chronological order; later ticks send only
		// deltas.
		PacketDistributor.sendToPlayer(player, PduHistoryPacket.full(worldPosition, clamped,
				history.supplyChronological(), history.demandChronological(), history.shedChronological()));
	}

	public void keepAliveHistory(UUID playerId, int range) {
		// Unknown players are ignored, and nothing is sent; this only resets the 100-tick timeout
		// and may switch the range.
		HistorySub sub = historySubs.get(playerId);
		if (sub != null && level != null) {
			sub.range = Mth.clamp(range, 0, 2);
			sub.lastSeen = level.getGameTime();
		}
	}

	public void unsubscribeHistory(UUID playerId) {
		// After this the player gets no more deltas unless they subscribe again.
		historySubs.remove(playerId);
	}

	@Override
	public void setRemoved() {
		super.setRemoved();
		// Dropping subscribers here stops a removed unit from keeping player entries.
		historySubs.clear();
	}
}
