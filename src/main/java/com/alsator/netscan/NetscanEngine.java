/*
 * Runs one scanner's survey over server ticks, spreading a budgeted kinetic walk across several
 * ticks and swapping in the finished graph. Each tick prunes expired watchers, clears the graph
 * when power or the clamp is lost, and starts a new walk when the network fingerprint changes or
 * the rescan interval has passed. Once a graph exists, it samples stress history and, only while
 * players are watching, re-reads every node in place and sends live values to them. On the client,
 * acceptLive applies those packets only when the content hash matches, so live arrays are never
 * laid over a graph with a different shape.
 */
package com.alsator.netscan;

import com.alsator.ModConfiguration;
import com.alsator.netscan.scan.KineticWalk;
import com.alsator.netscan.scan.ScanGraph;
import com.alsator.netscan.scan.ScanNode;
import com.alsator.netscan.scan.WorldProbe;
import com.alsator.network.NetscanLivePacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * One per scanner: drains a {@link KineticWalk} across ticks, keeps the live
 * {@link ScanGraph} and owns who is watching it.
 */
public final class NetscanEngine {

	/** Ticks a watcher survives without renewing. */
	private static final int WATCH_TIMEOUT_TICKS = 60;

	/** How many synced samples the history chart retains. */
	public static final int HISTORY_SAMPLES = 120;

	/** Interval between synced history samples, in ticks. */
	private static final int HISTORY_INTERVAL_TICKS = 20;

	private final NetscanHost host;

	/**
	 * Never null: setGraph and load both fall back to EMPTY.
	 */
	private ScanGraph graph = ScanGraph.EMPTY;
	/**
	 * Non-null exactly while a sweep is in progress; sweeping() and sweepCount() depend on this.
	 */
	private KineticWalk walk;
	/**
	 * Created lazily on the first powered, clamped tick, and replaced each time a new walk starts.
	 */
	private WorldProbe probe;

	private long lastCompletedTick;
	private long lastLiveSyncTick;
	private long lastHistoryTick;

	/** The network the current graph was resolved against. */
	private long seenNetworkId;
	/**
	 * Starts at -1 so the first size comparison after a graph exists counts as a change.
	 */
	private int seenNetworkSize = -1;

	/** Whether the graph's shape changed over the most recent tick. */
	private boolean structureDirty;

	/** Player UUID -> tick at which that watch lapses. */
	private final Map<UUID, Long> watchers = new HashMap<>();

	/** Accumulated {stress, capacity} samples. */
	private final List<float[]> history = new ArrayList<>();

	public NetscanEngine(NetscanHost host) {
		this.host = host;
	}

	// -- graph ---------------------------------------------------------------------------------

	public ScanGraph graph() {
		return graph;
	}

	public void setGraph(ScanGraph graph) {
		this.graph = graph == null ? ScanGraph.EMPTY : graph;
	}

	public float sweepProgress() {
		if (walk == null) return 1f;
		// The divisor is held at least 1 and the result capped at 1, so a visited count of 32
		// against a budget of 64 gives 0.5, and a zero budget cannot divide by zero.
		return Math.min(1f, walk.visitedCount() / (float) Math.max(1, walk.budget()));
	}

	public boolean sweeping() {
		return walk != null;
	}

	public int sweepCount() {
		// Reports progress while sweeping and the finished graph's size otherwise.
		return walk == null ? graph.size() : walk.visitedCount();
	}

	public List<float[]> history() {
		return history;
	}

	/** True when the scanner has not been clamped to anything. */
	public boolean seedMissing() {
		return host.scanSeed() == null;
	}

	// -- server loop ---------------------------------------------------------------------------

	/**
	 * Advance the scanner one server tick.
	 *
	 * @return true when the graph's shape changed this tick.
	 */
	public boolean serverTick(ServerLevel level, long tick) {
		// Expired watchers are pruned before anything else so syncLive sees only current ones.
		pruneWatchers(tick);
		structureDirty = false;

		if (!host.scanPowered()) {
			if (!graph.isEmpty() || walk != null) {
				// Losing power blanks the graph rather than freezing the last numbers.
				graph = ScanGraph.EMPTY;
				walk = null;
				// History is cleared only on power loss; losing the clamp below keeps it.
				history.clear();
				structureDirty = true;
			}
			return structureDirty;
		}

		BlockPos seed = host.scanSeed();
		if (seed == null) {
			if (!graph.isEmpty() || walk != null) {
				graph = ScanGraph.EMPTY;
				walk = null;
				structureDirty = true;
			}
			return structureDirty;
		}

		// Needed before shouldRestart, which reads the network fingerprint through the probe.
		if (probe == null) probe = new WorldProbe(level);

		// A new walk starts only when none is running, so a running sweep is never restarted
		// midway.
		if (walk == null && shouldRestart(seed, tick)) {
			walk = new KineticWalk(seed, host.scannerTier().elementBudget());
			probe = new WorldProbe(level);
		}

		if (walk != null) {
			// The walk advances by the tier's per-tick rate; a false return means it is finished
			// and its graph can be built.
			boolean more = walk.step(host.scannerTier().elementsPerTick(), probe);
			if (!more) finishSweep(seed, tick);
		}

		if (!graph.isEmpty()) {
			recordHistory(level, seed, tick);
			syncLive(level, tick);
		}
		return structureDirty;
	}

	private boolean shouldRestart(BlockPos seed, long tick) {
		// With no graph yet, every idle tick starts a sweep.
		if (graph.isEmpty()) return true;
		long id = probe.networkIdAt(seed);
		int size = probe.networkSizeAt(seed);
		// A changed network fingerprint forces a new sweep; otherwise wait for the rescan interval.
		if (id != seenNetworkId || size != seenNetworkSize) return true;
		return tick - lastCompletedTick >= rescanIntervalTicks();
	}

	private void finishSweep(BlockPos seed, long tick) {
		ScanGraph swept = walk.build(probe.networkIdAt(seed), tick);
		// Only a change in content hash marks the structure dirty, so a rescan of an unchanged
		// network leaves it false.
		structureDirty = swept.contentHash() != graph.contentHash();
		graph = swept;
		walk = null;
		lastCompletedTick = tick;
		// The fingerprint is recorded after the sweep, and shouldRestart compares new fingerprints
		// against it.
		seenNetworkId = probe.networkIdAt(seed);
		seenNetworkSize = probe.networkSizeAt(seed);
	}

	private void recordHistory(ServerLevel level, BlockPos seed, long tick) {
		// Only tiers with detail level 3 keep a history.
		if (host.scannerTier().detailLevel() < 3) return;
		// At 20 ticks per sample and 120 samples, the history spans 2400 ticks.
		if (tick - lastHistoryTick < HISTORY_INTERVAL_TICKS) return;
		lastHistoryTick = tick;
		history.add(new float[]{graph.totalStress(), graph.totalCapacity()});
		while (history.size() > HISTORY_SAMPLES) history.remove(0);
	}

	// -- sync ----------------------------------------------------------------------------------

	public void watch(ServerPlayer player) {
		if (player == null || player.level() == null) return;
		// The watch lapses 60 ticks after the player's current game time unless watch is called
		// again.
		watchers.put(player.getUUID(), player.level().getGameTime() + WATCH_TIMEOUT_TICKS);
	}

	public void unwatch(ServerPlayer player) {
		if (player != null) watchers.remove(player.getUUID());
	}

	public boolean watched() {
		return !watchers.isEmpty();
	}

	private void pruneWatchers(long now) {
		// Removes a watch only once its expiry tick is strictly past, so it still counts on the
		// expiry tick itself.
		watchers.values().removeIf(expires -> expires < now);
	}

	/**
	 * Refresh the live tier by reading each element in place (no traversal) and
	 * push it to whoever is watching. Skipped entirely when nobody is.
	 */
	private void syncLive(ServerLevel level, long tick) {
		if (watchers.isEmpty()) return;
		// Throttled separately from history, using the configured live sync interval.
		if (tick - lastLiveSyncTick < liveSyncIntervalTicks()) return;
		lastLiveSyncTick = tick;

		int size = graph.size();
		float[] speed = new float[size];
		float[] stress = new float[size];
		float[] capacity = new float[size];
		boolean[] over = new boolean[size];
		WorldProbe liveProbe = new WorldProbe(level);

		int i = 0;
		// The arrays are filled in the iteration order of the node keys, and withLive and the
		// packet both rely on that position order.
		for (BlockPos pos : graph.nodes().keySet()) {
			ScanNode node = liveProbe.probe(pos);
			if (node == null) node = graph.node(pos); // unreadable now: fall back to the surveyed node
			speed[i] = node.speed();
			stress[i] = node.stressImpact();
			capacity[i] = node.capacityProvided();
			over[i] = node.isOverStressed();
			i++;
		}
		// Updates the server's own graph too, so the display source and goggles show the live
		// values.
		graph = graph.withLive(speed, stress, capacity, over);

		NetscanLivePacket packet = new NetscanLivePacket(host.scanPos(), graph.contentHash(),
				speed, stress, capacity, over, historySnapshot());

		// Iterates over a copy because players that cannot be found in this level are removed from
		// the map inside the loop.
		for (UUID watcher : List.copyOf(watchers.keySet())) {
			Player player = level.getPlayerByUUID(watcher);
			if (player instanceof ServerPlayer serverPlayer) {
				PacketDistributor.sendToPlayer(serverPlayer, packet);
			} else {
				watchers.remove(watcher);
			}
		}
	}

	private float[] historySnapshot() {
		// Flattened as stress, capacity pairs: sample k sits at indices 2k and 2k+1.
		float[] data = new float[history.size() * 2];
		for (int k = 0; k < history.size(); k++) {
			data[k * 2] = history.get(k)[0];
			data[k * 2 + 1] = history.get(k)[1];
		}
		return data;
	}

	/** Client side: apply a live-data packet onto the existing graph. */
	public void acceptLive(int hash, float[] speed, float[] stress, float[] capacity, boolean[] over,
						   float[] historyData) {
		// A mismatched hash means the client holds a different graph shape, so the packet is
		// dropped whole.
		if (graph.contentHash() != hash) return;
		graph = graph.withLive(speed, stress, capacity, over);
		history.clear();
		if (historyData != null)
			for (int k = 0; k + 1 < historyData.length; k += 2)
				history.add(new float[]{historyData[k], historyData[k + 1]});
	}

	// -- persistence ---------------------------------------------------------------------------

	public void save(CompoundTag tag) {
		// An empty graph writes no key, and load reads a missing key back as EMPTY.
		if (!graph.isEmpty()) tag.put("NetscanGraph", graph.save());
	}

	public void load(CompoundTag tag) {
		if (tag.contains("NetscanGraph")) graph = ScanGraph.load(tag.getCompound("NetscanGraph"));
		else graph = ScanGraph.EMPTY;
	}

	// -- config, read live so balance changes need no restart -----------------------------------

	private static int rescanIntervalTicks() {
		try {
			return ModConfiguration.COMMON.scannerRescanIntervalTicks.get();
		} catch (RuntimeException e) {
			// Used whenever the config value cannot be read, for example before the config is
			// loaded.
			return 200; // config not loaded yet
		}
	}

	private static int liveSyncIntervalTicks() {
		try {
			return ModConfiguration.COMMON.scannerLiveSyncIntervalTicks.get();
		} catch (RuntimeException e) {
			return 10;
		}
	}

	public static NetscanEngine of(Level level, BlockPos pos) {
		// Returns null for a missing level or position, or for a block entity that is not a
		// scanner host.
		if (level == null || pos == null) return null;
		return level.getBlockEntity(pos) instanceof NetscanHost host ? host.scanEngine() : null;
	}
}
