/*
 * A distribution panel block entity that keeps its own FE buffer (energy) and moves energy between
 * that buffer and the devices on its legs. Sources and branch storage are drained into the buffer,
 * and surplus is pushed out to branch storage and burst stores. Every move is bounded by per-leg
 * budgets (legIntake, legOutflow), per-node caps and a reserve floor. Each move is recorded as a
 * signed per-node flow, which the inline instrument readouts and downstream panel notices read.
 * Server-side results are copied into synced fields, and the client-side getters return those
 * instead.
 */
package com.alsator.blockentity;
import com.alsator.power.ConnectorTier;
import com.alsator.power.FeBoardPeer;
import com.alsator.power.FeForecastingSource;
import com.alsator.power.FeGridMember;
import com.alsator.power.FeGridNode;
import com.alsator.power.FeGridSolver;
import com.alsator.power.FeInlineInstrument;
import com.alsator.power.FeInstrumentBudget;
import com.alsator.power.FeManagedLoad;
import com.alsator.power.FeRatedLoad;
import com.alsator.power.FeRates;
import com.alsator.power.FeReserve;
import com.alsator.power.FeStudPanel;
import com.alsator.power.FeSupply;
import com.alsator.power.FeWireNetwork;
import com.alsator.power.FeWireTerminal;
import com.alsator.power.PduLegFeed;
import com.alsator.power.WireTier;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.energy.IEnergyStorage;

public class PowerDistributionUnitBE extends BlockEntity
		implements FeStudPanel, FeManagedLoad, FeBoardPeer, FeSupply, FeForecastingSource,
				IHaveGoggleInformation {

	/**
	 * FE held in the panel's own buffer. Draining adds to it and charging subtracts, clamped at
	 * zero. bufferCapacity() minus this value bounds how much more can be pulled in.
	 */
	private int energy;

	/**
	 * Its delivered() is subtracted from branchThroughputCeiling(), so storage and store charging
	 * only use throughput left over after branch delivery.
	 */
	private FeGridSolver.BranchResult lastBranch = FeGridSolver.BranchResult.EMPTY;

	/**
	 * chargeRate is signed: positive for FE pushed into storage, and the negated amount drawn when
	 * storage was discharged instead.
	 */
	public record BranchStorage(int tanks, int stored, int capacity, int chargeRate) {
		public static final BranchStorage NONE = new BranchStorage(0, 0, 0, 0);

		/**
		 * Zero or negative capacity gives 0 rather than a division by zero, and overfull storage
		 * is clamped, so 300 stored of 200 shows 1.0.
		 */
		public float fill() {
			return capacity <= 0 ? 0f : Math.min(1f, (float) stored / capacity);
		}
	}

	private record BoardLink(long nodeKey, BlockPos at, int leg) {}

	private final List<BoardLink> branchBoards = new ArrayList<>();

	public record StudLink(BlockPos to, WireTier tier) {}

	/**
	 * One list of stud links per leg; hasStudLinkTo and findStrayBoardLegs index legs 0 to 7.
	 */
	private final List<List<StudLink>> studLinks = newStudLinks();

	/**
	 * Node key to leg index; legOf treats unknown nodes as leg 0.
	 */
	private final Map<Long, Integer> legOfNode = new HashMap<>();

	private final List<FeGridNode> branchStorage = new ArrayList<>();

	/**
	 * Signed per-node storage flow: negative when drawn into the panel, positive when charged.
	 */
	private final Map<Long, Integer> storageFlowByNode = new HashMap<>();

	/**
	 * Signed flow for every branch node, covering sources, storage and stores. Instrument totals
	 * count only positive entries.
	 */
	private final Map<Long, Integer> branchFlowByNode = new HashMap<>();

	// Marks legs whose stud wiring ends at another controller input or another panel's stud.
	private void findStrayBoardLegs() {
		strayControllerLegs = 0;
		strayPanelStudLegs = 0;
		if (level == null)
			return;
		boolean[] busPaged = new boolean[9];
		for (BranchDevice device : roster) {
			if (device.leg() >= 0 && device.leg() < 9)
				busPaged[device.leg()] = true;
		}

		for (int leg = 0; leg < 8; leg++) {
			if (busPaged[leg] || studLinks.get(leg).isEmpty())
				continue;
			for (StudLink link : studLinks.get(leg)) {
				// Unloaded wire ends are skipped rather than looked up.
				if (!level.isLoaded(link.to()))
					continue;
				BlockEntity at = level.getBlockEntity(link.to());
				if (!(at instanceof FeWireTerminal terminal))
					continue;
				for (BlockPos board : terminal.links()) {
					if (!level.isLoaded(board))
						continue;
					BlockEntity boardAt = level.getBlockEntity(board);
					// One matching board is enough to flag the leg, so scanning this terminal's
					// boards stops there.
					if (boardAt instanceof BatteryControllerBE controller && controller.hasInputLinkTo(link.to())) {
						strayControllerLegs |= (1 << leg);
						break;
					}
					// The own panel is excluded because its studs would always match link.to().
					if (boardAt instanceof PowerDistributionUnitBE statBoard && statBoard != this
							&& statBoard.hasStudLinkTo(link.to())) {
						strayPanelStudLegs |= (1 << leg);
						break;
					}
				}
			}
		}
		syncedStrayControllerLegs = strayControllerLegs;
		syncedStrayPanelStudLegs = strayPanelStudLegs;
	}

	/**
	 * Linear scan over the eight stud legs. Other panels call it from findStrayBoardLegs to detect
	 * studs wired together.
	 */
	public boolean hasStudLinkTo(BlockPos to) {
		for (int leg = 0; leg < 8; leg++) {
			for (StudLink link : studLinks.get(leg)) {
				if (link.to().equals(to))
					return true;
			}
		}
		return false;
	}

	/**
	 * Each downstream panel that is not also a branch board is told this panel's position and the
	 * roster draw shown for it, clamped to zero.
	 */
	private void tellDownstreamPanels() {
		if (level == null || downstreamPanels.isEmpty())
			return;
		for (BlockPos panelPos : downstreamPanels) {
			if (isBranchBoardAt(panelPos))
				continue;
			if (!(level.getBlockEntity(panelPos) instanceof PowerDistributionUnitBE panel) || panel == this)
				continue;
			panel.noteUpstreamPanel(worldPosition, Math.max(0, drawShownFor(panelPos)));
		}
	}

	private boolean isBranchBoardAt(BlockPos at) {
		for (BoardLink board : branchBoards) {
			if (board.at().equals(at))
				return true;
		}
		return false;
	}

	/**
	 * Returns the draw of the first roster device at pos, or 0 when none is there.
	 */
	private int drawShownFor(BlockPos pos) {
		for (BranchDevice dev : roster) {
			if (dev.pos().equals(pos))
				return dev.draw();
		}
		return 0;
	}

	private final List<BlockPos> downstreamPanels = new ArrayList<>();

	/**
	 * Packed upstream position mapped to the game time its notice expires; every notice refreshes
	 * the entry.
	 */
	private final Map<Long, Long> upstreamPanelUntil = new HashMap<>();

	private int upstreamPanelFeed;

	/**
	 * Sum of the draws reported by upstream notices; it is only ever added to here.
	 */
	private int upstreamPanelAccumulator;

	private int syncedUpstreamPanels;
	private int syncedUpstreamPanelFeed;

	/**
	 * Server only. A notice at game time 100 keeps the sender counted through 110, because entries
	 * are pruned only when now exceeds until. Negative draw adds nothing.
	 */
	public void noteUpstreamPanel(BlockPos from, int drawFe) {
		if (level == null || level.isClientSide() || from == null)
			return;
		upstreamPanelUntil.put(from.asLong(), level.getGameTime() + 10L);
		upstreamPanelAccumulator += Math.max(0, drawFe);
	}

	/**
	 * On the server, expired entries are removed from the map before counting, so this call
	 * mutates state. Clients read the synced count.
	 */
	public int upstreamPanelCount() {
		if (level != null && level.isClientSide())
			return syncedUpstreamPanels;
		if (level == null || upstreamPanelUntil.isEmpty())
			return 0;
		long now = level.getGameTime();
		upstreamPanelUntil.values().removeIf(until -> now > until);
		return upstreamPanelUntil.size();
	}

	public int upstreamPanelFeed() {
		return level != null && level.isClientSide() ? syncedUpstreamPanelFeed : upstreamPanelFeed;
	}

	/**
	 * Legs outside 0 to 8 give false; the test reads the synced mask, so it answers the same way
	 * on both sides.
	 */
	public boolean legFeedsControllerInput(int leg) {
		if (leg < 0 || leg >= 9)
			return false;
		return (syncedStrayControllerLegs & (1 << leg)) != 0;
	}

	public boolean legFeedsPanelStud(int leg) {
		if (leg < 0 || leg >= 9)
			return false;
		return (syncedStrayPanelStudLegs & (1 << leg)) != 0;
	}

	/**
	 * Returns the lowest leg in 0 to 8 whose bit is set, or -1.
	 */
	public int firstStrayPanelStudLeg() {
		for (int leg = 0; leg < 9; leg++) {
			if (legFeedsPanelStud(leg))
				return leg;
		}
		return -1;
	}

	public int firstStrayControllerLeg() {
		for (int leg = 0; leg < 9; leg++) {
			if (legFeedsControllerInput(leg))
				return leg;
		}
		return -1;
	}

	private int legOf(FeGridNode node) {
		return legOfNode.getOrDefault(node.nodeKey(), 0);
	}

	// Storage without a shared pool always counts; pooled storage counts once per pool.
	private static boolean claimPool(IEnergyStorage buffer, Set<Long> claimed) {
		if (!(buffer instanceof FeReserve reserve))
			return true;
		long pool = reserve.reservePoolKey();
		return pool == Long.MIN_VALUE || claimed.add(pool);
	}

	/**
	 * For each source on an energised leg with no cap entries, a node without a board peer is
	 * first priced into legDraw. An output host (a non-relaying forecasting supply) is priced by
	 * potentialFePerTick, and anything else by a simulated extraction. legFeedGeneration gains
	 * only the increase that node caused after legCeiling clipping. A real extraction then
	 * follows, bounded by transfer rate, leg room and free buffer space.
	 */
	private int drainBranchSources() {
		branchSourceInput = 0;
		legFeedGeneration = 0;
		if (branchSources.isEmpty())
			return 0;
		int received = 0;
		int[] legDraw = new int[9];
		for (FeGridNode node : branchSources) {
			int leg = legOf(node);
			if (!isLegEnergised(leg))
				continue;
			List<Long> caps = capsOfNode.get(node.nodeKey());
			if (caps != null && !caps.isEmpty())
				continue;
			IEnergyStorage buffer = node.attachedStorage();
			if (buffer == null)
				continue;
			if (boardPeerOf(node) == null) {
				int ask = Math.min(node.transferRate(), legRoom(legIntake, leg));
				BlockEntity host = node instanceof FeGridMember member ? attachedBlockEntity(member) : null;
				boolean output = host instanceof FeForecastingSource source && !source.relays() && host instanceof FeSupply;
				int pullable = output ? 0 : buffer.extractEnergy(ask, true);
				int mine = output ? ((FeSupply) host).potentialFePerTick() : 0;
				int before = legDraw[leg];
				legDraw[leg] = PduLegFeed.addToLeg(before, PduLegFeed.price(output, mine, pullable, ask),
						legCeiling(leg));
				legFeedGeneration = FeRates.plus(legFeedGeneration, legDraw[leg] - before);
			}
			// received is counted as already stored, so later sources see less room: capacity
			// 1000, energy 900, received 60 leaves 40.
			int space = bufferCapacity() - energy - received;
			if (space <= 0)
				continue;
			int ask = Math.min(Math.min(node.transferRate(), legRoom(legIntake, leg)), space);
			if (ask <= 0)
				continue;
			int taken = buffer.extractEnergy(ask, false);
			if (taken <= 0)
				continue;
			received += taken;
			spendLeg(legIntake, leg, taken);
			// Negative because energy leaves the node into the panel.
			branchFlowByNode.merge(node.nodeKey(), -taken, Integer::sum);
			if (node instanceof FeGridMember member)
				member.setLastFlow(taken);
		}

		if (received > 0) {
			energy += received;
			setChanged();
		}
		branchSourceInput = received;
		return received;
	}

	private final List<FeGridNode> branchSources;

	private int branchSourceInput;

	private int legFeedGeneration;

	/**
	 * Pulls up to want from branch storage, highest rank first. Ties are ordered by ascending node
	 * key so the draw order is stable. The loop stops once got reaches want.
	 */
	private int dischargeBranchStorage(int want) {
		if (branchStorage.isEmpty() || want <= 0)
			return 0;
		List<FeGridNode> order = new ArrayList<>(branchStorage);
		// Highest reserve rank is drawn first.
		order.sort((first, second) -> {
			int rankA = FeGridSolver.reserveRankOf(first);
			int rankB = FeGridSolver.reserveRankOf(second);
			if (rankA != rankB)
				return Integer.compare(rankB, rankA);
			return Long.compare(first.nodeKey(), second.nodeKey());
		});
		int got = 0;
		for (FeGridNode node : order) {
			if (got >= want)
				break;
			int leg = legOf(node);
			if (!isLegEnergised(leg))
				continue;
			List<Long> caps = capsOfNode.get(node.nodeKey());
			if (caps != null && !caps.isEmpty())
				continue;
			IEnergyStorage buffer = node.attachedStorage();
			if (buffer == null)
				continue;
			int ask = Math.min(Math.min(node.transferRate(), legRoom(legIntake, leg)), want - got);
			if (ask <= 0)
				continue;
			int taken = buffer.extractEnergy(ask, false);
			if (taken <= 0)
				continue;
			got += taken;
			spendLeg(legIntake, leg, taken);
			storageFlowByNode.merge(node.nodeKey(), -taken, Integer::sum);
			branchFlowByNode.merge(node.nodeKey(), -taken, Integer::sum);
			if (node instanceof FeGridMember member)
				member.setLastFlow(taken);
		}

		if (got > 0) {
			energy += got;
			// Accumulated rather than reset here; chargeBranchStorage reads it to refuse charging.
			branchStorageDrawn += got;
			setChanged();
		}
		return got;
	}

	private int branchStorageDrawn;

	/**
	 * Rebuilds the storage summary from every node with a buffer, clamping negative readings and
	 * summing through FeRates.plus. The charge budget is the buffer above the reserve floor,
	 * limited by throughput left after branch delivery.
	 */
	private int chargeBranchStorage() {
		if (upstreamHoldsCharging())
			return 0;
		if (branchStorage.isEmpty()) {
			branchStorageSummary = BranchStorage.NONE;
			return 0;
		}
		int stored = 0;
		int capacity = 0;
		for (FeGridNode node : branchStorage) {
			IEnergyStorage buffer = node.attachedStorage();
			if (buffer == null)
				continue;
			stored = FeRates.plus(stored, Math.max(0, buffer.getEnergyStored()));
			capacity = FeRates.plus(capacity, Math.max(0, buffer.getMaxEnergyStored()));
		}
		branchStorageSummary = new BranchStorage(branchStorage.size(), stored, capacity, 0);

		// Storage that was drawn from this tick is not charged again.
		if (branchStorageDrawn > 0) {
			branchStorageSummary = new BranchStorage(branchStorage.size(), stored, capacity, -branchStorageDrawn);
			return 0;
		}
		// Example: capacity 10000 and a 20 percent floor give reserve 2000. With energy 5000,
		// ceiling 4000 and 3500 delivered, the budget is min(3000, 500) = 500.
		int reserve = Math.round(bufferCapacity() * (reserveFloorPct() / 100f));
		int tidesport = Math.min(energy - reserve, branchThroughputCeiling() - lastBranch.delivered());
		if (tidesport <= 0)
			return 0;
		List<FeGridNode> order = new ArrayList<>(branchStorage);
		// Lowest reserve rank is charged first.
		order.sort((first, second) -> {
			int rankA = FeGridSolver.reserveRankOf(first);
			int rankB = FeGridSolver.reserveRankOf(second);
			if (rankA != rankB)
				return Integer.compare(rankA, rankB);
			return Long.compare(first.nodeKey(), second.nodeKey());
		});
		int accepted = 0;
		for (FeGridNode node : order) {
			if (tidesport <= 0)
				break;
			int leg = legOf(node);
			if (!isLegEnergised(leg))
				continue;
			IEnergyStorage buffer = node.attachedStorage();
			if (buffer == null)
				continue;
			int ask = Math.min(Math.min(node.transferRate(), legRoom(legOutflow, leg)), tidesport);
			// spendCapOf is also called on a zero grant, so cap accounting still sees the amount
			// that was asked for and refused.
			int grant = Math.min(ask, capRoomOf(node));
			if (grant <= 0) {
				spendCapOf(node, 0, 0, ask);
				continue;
			}
			int pushed = buffer.receiveEnergy(grant, false);
			spendCapOf(node, pushed, grant, ask);
			if (pushed <= 0)
				continue;
			accepted += pushed;
			tidesport -= pushed;
			spendLeg(legOutflow, leg, pushed);
			storageFlowByNode.merge(node.nodeKey(), pushed, Integer::sum);
			branchFlowByNode.merge(node.nodeKey(), pushed, Integer::sum);
			if (node instanceof FeGridMember member)
				member.setLastFlow(pushed);
		}

		if (accepted > 0) {
			energy = Math.max(0, energy - accepted);
			setChanged();

			// Only chargeRate changes; stored and capacity keep the values measured before the
			// push.
			branchStorageSummary = new BranchStorage(branchStorageSummary.tanks(),
					branchStorageSummary.stored(), branchStorageSummary.capacity(), accepted);
		}
		return accepted;
	}

	private BranchStorage branchStorageSummary;

	/**
	 * Per-leg remaining budgets consumed through spendLeg: intake for pulls into the panel,
	 * outflow for pushes out.
	 */
	private final int[] legIntake;

	private final int[] legOutflow;

	/**
	 * Nodes with a non-empty cap list are skipped when draining and discharging.
	 */
	private final Map<Long, List<Long>> capsOfNode;

	private final FeInstrumentBudget instrumentBudget;

	private final List<BranchDevice> roster;
	
	private final Set<Long> branchInstruments = new HashSet<>();

	private final Map<Long, Integer> instrumentFlowByPos = new HashMap<>();
	
	/**
	 * Rebuilt from scratch from branchFlowByNode, so it reflects whatever flows have been merged
	 * when it is called. Only positive totals are kept, so reportInstruments sends 0 for the rest.
	 */
	private void cacheInstrumentFlows() {
		instrumentFlowByPos.clear();
		if (branchInstruments.isEmpty() || level == null)
			return;
		for (long packed : branchInstruments) {
			BlockPos at = BlockPos.of(packed);
			if (!(level.getBlockEntity(at) instanceof FeInlineInstrument instrument))
				continue;
			int delivered = deliveredBeyond(at, instrument);
			if (delivered > 0)
				instrumentFlowByPos.put(packed, delivered);
		}
	}

	private void reportInstruments() {
		if (branchInstruments.isEmpty() || level == null)
			return;
		for (long packed : branchInstruments) {
			BlockPos at = BlockPos.of(packed);
			if (!(level.getBlockEntity(at) instanceof FeInlineInstrument instrument))
				continue;
			// The clipped flag comes from the instrument budget for this packed position at the
			// current game time.
			boolean clipped = level != null && instrumentBudget.clipped(packed, level.getGameTime());
			instrument.recordManagedTransfer(instrumentFlowByPos.getOrDefault(packed, 0), clipped);
		}
	}

	// Sums the flow delivered past an inline instrument, following chained instruments downstream.
	private int deliveredBeyond(BlockPos instrumentPos, FeInlineInstrument instrument) {
		List<FeWireNetwork> seen = new ArrayList<>(2);
		ArrayDeque<BlockPos> frontier = new ArrayDeque<>();
		frontier.add(instrumentPos.relative(instrument.outputFace()));
		int delivered = 0;
		// The walk is capped at 16 networks.
		while (!frontier.isEmpty() && seen.size() < 16) {
			BlockPos cable = frontier.poll();
			if (!level.isLoaded(cable))
				continue;
			FeWireNetwork network = FeWireNetwork.liveNetworkOf(level.getBlockEntity(cable));
			if (network == null || containsIdentity(seen, network))
				continue;
			seen.add(network);
			for (FeGridMember served : network.servedMembers()) {
				Integer shown = branchFlowByNode.get(served.nodeKey());
				if (shown != null && shown > 0)
					delivered += shown;
				BlockPos servedPos = devicePosOf(served);
				if (servedPos != null && branchInstruments.contains(servedPos.asLong())
						&& level.getBlockEntity(servedPos) instanceof FeInlineInstrument next
						&& network.knowsPosition(servedPos.relative(next.inputFace())))
					frontier.add(servedPos.relative(next.outputFace()));
			}
			// Terminal boards on this network add their flow, with negatives clamped to zero.
			for (Map.Entry<Long, FeWireNetwork> terminal : terminalBoardNetworkByNode.entrySet()) {
				if (terminal.getValue() == network)
					delivered += Math.max(0,
							branchFlowByNode.getOrDefault(terminal.getKey(), 0));
			}
		}
		return delivered;
	}

	private final Map<Long, Long> terminalBoardOwnerByNode = new HashMap<>();

	private final Map<Long, FeWireNetwork> terminalBoardNetworkByNode = new HashMap<>();
	
	private int strayControllerLegs;

	private int strayPanelStudLegs;

	private int syncedStrayPanelStudLegs;

	private int syncedStrayControllerLegs;

	public static int backRate() {
		return studRate() * 2;
	}

	public static int inputRatePerBoss() {
		return PowerConnectorBE.baseTransferRate() * ConnectorTier.INDUSTRIAL.multiplier();
	}

	/**
	 * The input is the facing rotated clockwise; a state without FACING is treated as north,
	 * giving east.
	 */
	public Direction inputFace() {
		Direction facing = getBlockState().hasProperty(HorizontalDirectionalBlock.FACING)
				? getBlockState().getValue(HorizontalDirectionalBlock.FACING)
				: Direction.NORTH;
		return facing.getClockWise();
	}

	public Direction outputFace() {
		return Direction.UP;
	}

	public Direction backFace() {
		Direction facing = getBlockState().hasProperty(HorizontalDirectionalBlock.FACING)
				? getBlockState().getValue(HorizontalDirectionalBlock.FACING)
				: Direction.NORTH;
		return facing.getOpposite();
	}

	/**
	 * Both horizontal sides perpendicular to the facing count, so a north-facing panel accepts
	 * east and west. Vertical or null sides are rejected.
	 */
	public boolean isInputFace(Direction side) {
		if (side == null || side.getAxis() == Direction.Axis.Y)
			return false;
		Direction facing = getBlockState().hasProperty(HorizontalDirectionalBlock.FACING)
				? getBlockState().getValue(HorizontalDirectionalBlock.FACING)
				: Direction.NORTH;
		return side == facing.getClockWise() || side == facing.getCounterClockWise();
	}

	private long storeGrantUntil = Long.MIN_VALUE;

	/**
	 * Server only. Negative grants become 0; until is inclusive.
	 */
	public void acceptStoreGrant(int feGranted, long until) {
		if (level == null || level.isClientSide())
			return;
		storeGrant = Math.max(0, feGranted);
		storeGrantUntil = until;
	}

	private int storeGrant;

	private boolean storeGrantActive(long gameTime) {
		return storeGrant > 0 && gameTime <= storeGrantUntil;
	}

	private int storeAsk;

	public int storeAskFePerTick() {
		return storeAsk;
	}

	/**
	 * Never negative, even when the stored total exceeds capacity.
	 */
	public int storeRoomFe() {
		return Math.max(0, storeCapacity - storeStored);
	}

	public int storeCount() {
		return storeCount;
	}

	public int storeStored() {
		return storeStored;
	}

	public int storeCapacity() {
		return storeCapacity;
	}

	public int storeCharged() {
		return storeCharged;
	}

	private int storeCount;

	private int storeStored;

	private int storeCapacity;

	private int storeCharged;

	/**
	 * The first pass totals every burst source with storage, and asks for its host's rated draw
	 * minus positive flow already recorded. For example, rated 120 with 50 already flowing asks
	 * 70. The second pass runs only under an active grant and pushes to askers in discovery order.
	 */
	private int chargeBranchStores(List<FeGridNode> spokes, long gameTime,
			int alreadyDelivered) {
		int stores = 0;
		int stored = 0;
		int capacity = 0;
		int ask = 0;
		List<FeGridNode> askers = new ArrayList<>(1);
		for (FeGridNode spoke : spokes) {
			if (!isBurstSource(spoke))
				continue;
			IEnergyStorage buffer = spoke.attachedStorage();
			if (buffer == null)
				continue;
			stores++;
			stored = FeRates.plus(stored, Math.max(0, buffer.getEnergyStored()));
			capacity = FeRates
					.plus(capacity, Math.max(0, buffer.getMaxEnergyStored()));
			// Hosts that are not FeRatedLoad ask nothing, so they are counted but never charged.
			int host = spoke instanceof FeGridMember facing
					&& attachedBlockEntity(facing) instanceof FeRatedLoad rated
							? Math.max(0, rated.ratedDrawFePerTick())
							: 0;
			int was = Math.max(0,
					branchFlowByNode.getOrDefault(spoke.nodeKey(), 0));
			int want = Math.max(0, host - was);
			if (want > 0) {
				ask = FeRates.plus(ask, want);
				askers.add(spoke);
			}
		}
		storeCount = stores;
		storeStored = stored;
		storeCapacity = capacity;
		storeCharged = 0;
		// While upstream holds charging, zero is advertised and nothing is charged.
		storeAsk = upstreamHoldsCharging() ? 0 : ask;

		if (upstreamHoldsCharging() || !storeGrantActive(gameTime)
				|| askers.isEmpty())
			return 0;
		int reserve = Math.round(bufferCapacity() * (reserveFloorPct() / 100f));
		// Example: grant 800, energy minus reserve 600, ceiling 1000 minus 300 delivered minus 200
		// already gives min(800, 600, 500) = 500.
		int budget = Math.min(
				Math.min(storeGrant, energy - reserve),
				branchThroughputCeiling() - lastBranch.delivered()
						- Math.max(0, alreadyDelivered));
		int charged = 0;
		for (FeGridNode spoke : askers) {
			if (budget <= 0)
				break;
			int leg = legOf(spoke);
			if (!isLegEnergised(leg))
				continue;
			IEnergyStorage buffer = spoke.attachedStorage();
			int ration = Math.min(Math.min(spoke.transferRate(), legRoom(legOutflow, leg)),
					budget);
			int grant = Math.min(ration, capRoomOf(spoke));
			if (grant <= 0) {
				spendCapOf(spoke, 0, 0, ration);
				continue;
			}
			int pushed = buffer.receiveEnergy(grant, false);
			spendCapOf(spoke, pushed, grant, ration);
			if (pushed <= 0)
				continue;
			charged += pushed;
			budget -= pushed;
			spendLeg(legOutflow, leg, pushed);
			branchFlowByNode.merge(spoke.nodeKey(), pushed, Integer::sum);
			if (spoke instanceof FeGridMember member)
				member.setLastFlow(pushed);
		}

		if (charged > 0) {
			energy = Math.max(0, energy - charged);
			setChanged();
		}
		// Records only this call's pushes; storeCharged was zeroed above for the early-return
		// paths.
		storeCharged = charged;
		return charged;
	}

}
