/*
 * Scans the chunks ahead of a block for drivability and keeps the results for path queries and for
 * display. Each server tick, if the power consumer reports it active and remote pause is off, tick
 * works out a scan frame (origin, cardinal facing, yaw). The frame comes from a fresh vehicle
 * frame or from the block's own pose. The chunk queue is rebuilt when that frame or the region
 * size changes, and a few queued chunks are then drained into an access-ordered cache. Coverage
 * totals are recomputed from the cache after each change and pushed to clients on a throttle,
 * along with metadata-only copies of cached entries. scanQueue and queuedChunks always change
 * together, and every counter and lookup is measured against currentRegion.
 */
package com.alsator.pathfinder.blockentity;

import com.alsator.CreateStats;
import com.alsator.flight.bridge.SableBridge;
import com.alsator.pathfinder.block.PathScannerBlock;
import com.alsator.pathfinder.menu.PathScannerMenu;
import com.alsator.pathfinder.model.ChunkScanCacheEntry;
import com.alsator.pathfinder.model.ScanRegion;
import com.alsator.pathfinder.model.UnknownPolicy;
import com.alsator.pathfinder.settings.PathScanSettings;
import com.alsator.pathfinder.util.DrivabilityScanner;
import com.alsator.power.FeConsumer;
import com.alsator.power.FePowerFx;
import com.alsator.power.FeProfiles;
import com.alsator.power.IFeConsumer;
import com.alsator.util.CopyableSettings;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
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
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public class PathScannerBE extends BlockEntity implements MenuProvider, IHaveGoggleInformation, IFeConsumer, CopyableSettings {
    /**
     * The consumer gates all scanning: tick asks it whether to run this tick, and spendBurst
     * decides whether a queue rebuild may go ahead.
     */
    private final FeConsumer feConsumer = FeConsumer.forBlockEntity(this, FeProfiles.settings("pathScanner"));
    @Override public FeConsumer feConsumer() { return feConsumer; }
    public static final int SCHEMA_VERSION = 1;

    private static final int CHUNK_CELL_COUNT = 16 * 16;
    /**
     * Evaluates to 1024; enqueueChunk silently drops new keys once the queue holds this many.
     */
    public static final int MAX_QUEUE_CHUNKS = Math.max(1024, 91);
    /**
     * Evaluates to 256 entries; putCacheEntry evicts from the front of the access order beyond
     * this.
     */
    private static final int MAX_CACHE_ENTRIES = Math.max(256, 91);
    /**
     * Only this many entries go into saved NBT; the client update tag replaces that list with up
     * to MAX_CACHE_ENTRIES entries from the current region.
     */
    private static final int MAX_PERSISTED_CACHE_ENTRIES = 16;
    /**
     * processQueue sends a full block update at most once per this many ticks; between those ticks
     * it only marks the entity changed.
     */
    private static final int CLIENT_SYNC_INTERVAL_TICKS = 10;
    /**
     * Lower bound on the per-tick budget while a vehicle frame is fresh, still subject to the cap
     * of 8 in processQueue.
     */
    private static final int VEHICLE_SCAN_MIN_CHUNKS_PER_TICK = 5;

    public static final int HAZARD_UNKNOWN_CHUNK = 1;

    private UUID scannerId;
    private PathScanSettings settings;

    /**
     * FIFO of chunk keys awaiting a scan. queuedChunks mirrors its contents so membership tests
     * take constant time, and every add or remove touches both.
     */
    private final ArrayDeque<Long> scanQueue;
    private final Set<Long> queuedChunks;
    /**
     * The constructor builds this map in access order, so any get moves an entry to the end. The
     * first key in iteration is therefore the least recently touched one, and that is what
     * putCacheEntry evicts.
     */
    private final LinkedHashMap<Long, ChunkScanCacheEntry> chunkCache;
    private @Nullable ScanRegion currentRegion;
    private long lastScannerChunkKey;
    private Direction lastFacing;
    /**
     * Real yaw buckets are 0 to 23, so this sentinel never matches and the first comparison in
     * tick always differs.
     */
    private int lastYawBucket = Integer.MIN_VALUE;
    /**
     * Set by setSettings, by unpausing and by external callers. tick clears it only when a rebuild
     * actually runs, and passes it as the incremental flag so cached chunks are rescanned
     * regardless of TTL.
     */
    private boolean manualRescanRequested;
    private long lastClientSyncTick;

    private int expectedChunkCount;
    private int loadedChunkCount;
    private int unknownChunkCount;
    private int totalPassableCells;
    private int totalMarginalCells;
    private int totalBlockedCells;
    private long lastScanTick;
    private int lastProcessedChunks;
    /**
     * The clamped budget processQueue last used; it is shown by debugLine and saved.
     */
    private int lastEffectiveChunkBudget;
    private long lastDebugLogTick = Long.MIN_VALUE;
    private static final long DEBUG_LOG_INTERVAL_TICKS = 40L;

    /** Remote kill switch — when true, the scanner stops scanning but keeps its cache. */
    private boolean remotePaused;

    /**
     * Last origin/yaw frame pushed by a vehicle controller. While fresh, the scanner
     * follows this frame instead of its own block facing.
     */
    private @Nullable BlockPos externalScanOrigin;
    /**
     * These defaults match the values the shorter setVehicleScanFrame overload passes.
     */
    private float externalScanYawDeg = 180.0f;
    private int externalForwardChunks = 8;
    private int externalSideChunks = 3;
    /**
     * Long.MIN_VALUE means no vehicle frame has been received yet.
     */
    private long externalScanFrameTick = Long.MIN_VALUE;
    /**
     * A vehicle frame counts as fresh until the game time is more than this many ticks past the
     * tick passed to setVehicleScanFrame.
     */
    private static final long EXTERNAL_SCAN_FRAME_STALE_TICKS = 60L;

    /**
     * Every new instance gets a random scanner id; loadAdditional replaces it with the saved one
     * when present.
     */
    public PathScannerBE(final BlockEntityType<?> type, final BlockPos pos, final BlockState state) {
        super(type, pos, state);
        this.scannerId = UUID.randomUUID();
        this.settings = PathScanSettings.defaults();
        this.scanQueue = new ArrayDeque<>();
        this.queuedChunks = new HashSet<>();
        this.chunkCache = new LinkedHashMap<>(64, 0.75f, true);
        this.lastScannerChunkKey = Long.MIN_VALUE;
        this.lastFacing = Direction.NORTH;
    }

    public UUID scannerId() { return this.scannerId; }

    public PathScanSettings settings() { return this.settings; }

    /**
     * A null argument falls back to defaults. Any call requests a full rescan and sends an
     * immediate client update, so the next powered server tick rebuilds the queue.
     */
    public void setSettings(final PathScanSettings settings) {
        this.settings = settings == null ? PathScanSettings.defaults() : settings;
        this.requestManualRescan();
        this.markDirtyAndSync();
    }

    @Override
    public String settingsKey() { return "create_stats:path_scanner"; }

    @Override
    public void writeSettings(CompoundTag tag, HolderLookup.Provider registries) {
        tag.put("Settings", this.settings.save());
    }

    @Override
    public boolean applySettings(CompoundTag tag, HolderLookup.Provider registries, @Nullable Player player, boolean simulate) {
        if (!tag.contains("Settings")) return false;
        if (simulate || alreadyHolds(tag, registries)) return true;
        this.setSettings(PathScanSettings.load(tag.getCompound("Settings")));
        return true;
    }

    public void requestManualRescan() { this.manualRescanRequested = true; }

    public int queueDepth() { return this.scanQueue.size(); }
    public int expectedChunkCount() { return this.expectedChunkCount; }
    public int loadedChunkCount() { return this.loadedChunkCount; }
    public int unknownChunkCount() { return this.unknownChunkCount; }
    public int totalPassableCells() { return this.totalPassableCells; }
    public int totalMarginalCells() { return this.totalMarginalCells; }
    public int totalBlockedCells() { return this.totalBlockedCells; }
    public long lastScanTick() { return this.lastScanTick; }
    public int lastProcessedChunks() { return this.lastProcessedChunks; }
    /**
     * With no region yet, the block's own position is reported.
     */
    public BlockPos debugScanOrigin() { return this.currentRegion == null ? this.worldPosition : this.currentRegion.origin(); }
    /**
     * Region yaw takes priority over the last block facing, because a vehicle frame can point
     * between the four directions.
     */
    public String debugFacingLabel() {
        if (this.currentRegion != null) {
            return String.format(Locale.ROOT, "yaw %.0f", (double) this.currentRegion.yawDeg());
        }
        return this.lastFacing == null ? "unknown" : this.lastFacing.getName();
    }

    /**
     * Uses 8 forward chunks and 3 side chunks.
     */
    public void setVehicleScanFrame(final BlockPos origin, final float yawDeg, final long gameTick) {
        setVehicleScanFrame(origin, yawDeg, gameTick, 8, 3);
    }

    /**
     * Null origins are ignored. Yaw is normalized into -180..180, forward chunks are clamped to
     * 1..10 and side chunks to 0..3, so (forward 15, side -2) becomes (10, 0). The frame takes
     * effect on the next tick and stays in force until it is more than 60 ticks old.
     */
    public void setVehicleScanFrame(final BlockPos origin, final float yawDeg,
                                    final long gameTick, final int forwardChunks, final int sideChunks) {
        if (origin == null) return;
        this.externalScanOrigin = origin.immutable();
        this.externalScanYawDeg = normalizeYaw(yawDeg);
        this.externalForwardChunks = clamp(forwardChunks, 1, 10);
        this.externalSideChunks = clamp(sideChunks, 0, 3);
        this.externalScanFrameTick = gameTick;
    }

    /**
     * Builds a one-line status string. With no region it reports the stored settings; otherwise it
     * reports the region's geometry and unknown policy.
     */
    public String debugLine() {
        final BlockPos origin = this.debugScanOrigin();
        final String frame = this.hasActiveVehicleScanFrame() ? "vehicle" : "scanner";
        final String paused = this.remotePaused ? " paused" : "";
        final int forwardChunks = this.currentRegion == null ? this.settings.forwardChunks() : this.currentRegion.forwardChunks();
        final int sideChunks = this.currentRegion == null ? this.settings.sideChunks() : this.currentRegion.sideChunks();
        // Two-step paths follow the stored setting, which the scanner applies with or without a
        // vehicle frame.
        final boolean twoBlockPaths = this.settings.allowTwoBlockPaths();
        final UnknownPolicy unknownPolicy = this.currentRegion == null ? this.settings.unknownPolicy() : this.currentRegion.unknownPolicy();
        return String.format(Locale.ROOT,
                "frame=%s%s origin=%d,%d,%d facing=%s scan=%dx%d twoStep=%s unknown=%s stride=%d budget=%d queue=%d loaded=%d/%d unknown=%d cells[p=%d m=%d b=%d] lastTick=%d lastChunks=%d",
                frame,
                paused,
                origin.getX(),
                origin.getY(),
                origin.getZ(),
                this.debugFacingLabel(),
                forwardChunks,
                sideChunks,
                twoBlockPaths,
                unknownPolicy,
                this.activeChunkStride(),
                this.lastEffectiveChunkBudget,
                this.queueDepth(),
                this.loadedChunkCount,
                Math.max(1, this.expectedChunkCount),
                this.unknownChunkCount,
                this.totalPassableCells,
                this.totalMarginalCells,
                this.totalBlockedCells,
                this.lastScanTick,
                this.lastProcessedChunks);
    }

    public boolean isRemotePaused() { return this.remotePaused; }

    /**
     * Does nothing when the state is unchanged. Pausing drops every queued key but keeps the cache
     * and region. Unpausing requests a manual rescan, so the next powered tick rebuilds the queue
     * from scratch.
     */
    public void setRemotePaused(final boolean remotePaused) {
        if (this.remotePaused == remotePaused) return;
        this.remotePaused = remotePaused;
        if (remotePaused) {
            this.scanQueue.clear();
            this.queuedChunks.clear();
            this.lastProcessedChunks = 0;
        } else {
            this.requestManualRescan();
        }
        this.markDirtyAndSync();
    }

    public @Nullable ScanRegion currentRegion() { return this.currentRegion; }

    /**
     * True only when every chunk within centerHalfWidth chunks of the region axis is cached and
     * marked loaded, across all forward rows. The half-width is clamped to 0..sideChunks; with
     * half 1 and 8 forward rows, 24 chunks are checked. Rows behind the origin are not checked,
     * and with no region the result is false.
     */
    public boolean hasLoadedCenterCorridor(final int centerHalfWidth) {
        if (this.currentRegion == null) return false;
        int half = Math.max(0, Math.min(centerHalfWidth, this.currentRegion.sideChunks()));
        // Facing is rederived from the region yaw, so it snaps to the nearest of the four cardinal
        // directions.
        Direction forward = facingForYaw(this.currentRegion.yawDeg());
        int originChunkX = this.currentRegion.origin().getX() >> 4;
        int originChunkZ = this.currentRegion.origin().getZ() >> 4;
        int forwardDx = forward.getStepX();
        int forwardDz = forward.getStepZ();
        // Right is forward turned a quarter clockwise seen from above: facing north (0,-1) gives
        // right (1,0), which is east.
        int rightDx = -forwardDz;
        int rightDz = forwardDx;
        for (int depth = 0; depth < this.currentRegion.forwardChunks(); depth++) {
            for (int lateral = -half; lateral <= half; lateral++) {
                int chunkX = originChunkX + forwardDx * depth + rightDx * lateral;
                int chunkZ = originChunkZ + forwardDz * depth + rightDz * lateral;
                long key = chunkKey(chunkX, chunkZ);
                // Because the map is access-ordered, this get also moves each checked entry away
                // from eviction.
                ChunkScanCacheEntry entry = this.chunkCache.get(key);
                if (entry == null || !entry.loaded()) return false;
            }
        }
        return true;
    }

    public @Nullable ChunkScanCacheEntry getCacheEntry(final int chunkX, final int chunkZ) {
        return this.chunkCache.get(chunkKey(chunkX, chunkZ));
    }

    /**
     * Returns the last maxEntries values in access order, the most recently touched ones, as an
     * immutable copy. A zero or negative limit, or an empty cache, gives an empty list.
     */
    public List<ChunkScanCacheEntry> recentCacheEntries(final int maxEntries) {
        final int safeMaxEntries = Math.max(0, maxEntries);
        if (safeMaxEntries == 0 || this.chunkCache.isEmpty()) return List.of();

        final List<ChunkScanCacheEntry> entries = new ArrayList<>(this.chunkCache.values());
        final int firstIndex = Math.max(0, entries.size() - safeMaxEntries);
        return List.copyOf(entries.subList(firstIndex, entries.size()));
    }

    /**
     * Runs only on the server. The power tick is told whether queued work exists. When the
     * consumer is inactive or the scanner is paused, the processed count is zeroed and nothing
     * else changes.
     */
    public void tick() {
        if (!(this.level instanceof ServerLevel)) return;

        boolean hasQueue = this.scanQueue.size() > 0;
        boolean active = this.feConsumer.serviceTick(hasQueue);
        // Power effects follow the consumer's state transitions even on ticks that end early.
        FePowerFx.handleTransition(this.level, this.worldPosition, this.feConsumer);
        if (!active) {
            this.lastProcessedChunks = 0;
            return;
        }

        // Remote pause hard-stops scanning; the cache stays intact and unpausing requests a rescan.
        if (this.remotePaused) {
            this.lastProcessedChunks = 0;
            return;
        }

        final ScanFrame frame = this.currentScanFrame((ServerLevel) this.level);
        final PathScanSettings activeSettings = this.activeScanSettings((ServerLevel) this.level);
        final BlockPos worldOrigin = frame.origin();
        final Direction facing = frame.facing();
        // The shift floors toward negative infinity, so block x -1 lies in chunk -1 and block x 15
        // in chunk 0.
        final long chunkKey = chunkKey(worldOrigin.getX() >> 4, worldOrigin.getZ() >> 4);
        final int yawBucket = yawBucket(frame.yawDeg());
        // A rebuild is triggered by a change of origin chunk, cardinal facing, 15-degree yaw
        // bucket or region size, or by a pending manual request. A change of stride or unknown
        // policy alone does not trigger one.
        final boolean regionChanged = this.currentRegion == null
                || this.lastScannerChunkKey != chunkKey
                || this.lastFacing != facing
                || this.lastYawBucket != yawBucket
                || this.currentRegion.forwardChunks() != activeSettings.forwardChunks()
                || this.currentRegion.sideChunks() != activeSettings.sideChunks()
                || this.manualRescanRequested;

        // If spendBurst refuses, the trackers stay stale so the rebuild is retried next tick, and
        // the old queue keeps draining in the meantime.
        if (regionChanged && this.feConsumer.spendBurst()) {
            // A manual request or the first region forces TTL-free enqueueing. includeQueueTail
            // true means the previous queue is discarded before the new keys go in.
            this.enqueueCurrentRegion((ServerLevel) this.level, this.manualRescanRequested || this.currentRegion == null, true, worldOrigin, facing, frame.yawDeg(), activeSettings);
            this.lastScannerChunkKey = chunkKey;
            this.lastFacing = facing;
            this.lastYawBucket = yawBucket;
            this.manualRescanRequested = false;
        }

        this.processQueue((ServerLevel) this.level);
        this.logDebug(regionChanged, worldOrigin, facing);
    }

    /**
     * Throttles debug output. Region changes always log, ticks with other activity log at most
     * every 40 ticks, and idle ticks at most every 80.
     */
    private void logDebug(final boolean regionChanged, final BlockPos worldOrigin, final Direction facing) {
        if (!pathfinderDebugLoggingEnabled()) return;
        final ServerLevel serverLevel = (ServerLevel) this.level;
        final boolean active = regionChanged || this.lastProcessedChunks > 0 || this.scanQueue.size() > 0;
        if (!active && this.lastDebugLogTick != Long.MIN_VALUE
                && serverLevel.getGameTime() - this.lastDebugLogTick < DEBUG_LOG_INTERVAL_TICKS * 2) {
            return;
        }
        if (!regionChanged && this.lastDebugLogTick != Long.MIN_VALUE
                && serverLevel.getGameTime() - this.lastDebugLogTick < DEBUG_LOG_INTERVAL_TICKS) {
            return;
        }
        this.lastDebugLogTick = serverLevel.getGameTime();
        CreateStats.LOGGER.info(
                "[PFDEBUG/SCANNER] pos={} worldOrigin={} facing={} regionChanged={} {}",
                this.worldPosition,
                worldOrigin,
                facing,
                regionChanged,
                this.debugLine()
        );
    }

    private static boolean pathfinderDebugLoggingEnabled() {
        return false;
    }

    /**
     * Replaces currentRegion and rebuilds the queue around the new frame. Chunks are visited ring
     * by ring outward from the center column: for each lateral offset, rows 0..forwardChunks-1
     * ahead, then three rows behind. With 8 forward and 3 side chunks that is 11 + 3 × 22 = 77
     * keys, though coverage counts only the 56 forward ones.
     */
    private void enqueueCurrentRegion(final ServerLevel level, final boolean incremental, final boolean includeQueueTail, final BlockPos worldOrigin, final Direction facing, final float yawDeg, final PathScanSettings activeSettings) {
        this.currentRegion = ScanRegion.fromSettings(worldOrigin, yawDeg, activeSettings);
        this.expectedChunkCount = activeSettings.expectedChunkCount();
        // Clearing both collections together keeps them in step and lets enqueueChunk re-add keys
        // that were already waiting.
        if (incremental || includeQueueTail) {
            this.scanQueue.clear();
            this.queuedChunks.clear();
        }

        int originChunkX = worldOrigin.getX() >> 4;
        int originChunkZ = worldOrigin.getZ() >> 4;
        int forwardX = facing.getStepX();
        int forwardZ = facing.getStepZ();
        int rightX = -forwardZ;
        int rightZ = forwardX;
        List<Long> primaryKeys = new ArrayList<>();
        List<Long> secondaryKeys = new ArrayList<>();

        for (int side = 0; side <= activeSettings.sideChunks(); side++) {
            for (int forward = 0; forward < activeSettings.forwardChunks(); forward++) {
                if (side == 0) {
                    this.addScanKey(primaryKeys, secondaryKeys, originChunkX, originChunkZ, forwardX, forwardZ, rightX, rightZ, forward, 0);
                } else {
                    this.addScanKey(primaryKeys, secondaryKeys, originChunkX, originChunkZ, forwardX, forwardZ, rightX, rightZ, forward, -side);
                    this.addScanKey(primaryKeys, secondaryKeys, originChunkX, originChunkZ, forwardX, forwardZ, rightX, rightZ, forward, side);
                }
            }

            for (int forward = -1; forward >= -3; forward--) {
                if (side == 0) {
                    this.addScanKey(primaryKeys, secondaryKeys, originChunkX, originChunkZ, forwardX, forwardZ, rightX, rightZ, forward, 0);
                } else {
                    this.addScanKey(primaryKeys, secondaryKeys, originChunkX, originChunkZ, forwardX, forwardZ, rightX, rightZ, forward, -side);
                    this.addScanKey(primaryKeys, secondaryKeys, originChunkX, originChunkZ, forwardX, forwardZ, rightX, rightZ, forward, side);
                }
            }
        }

        // Primary keys go in before secondary ones. With a stride above 1, the even-distance
        // checkerboard is scanned first and its gaps afterwards.
        for (long key : primaryKeys) {
            this.enqueueChunk(level, key, incremental);
        }
        for (long key : secondaryKeys) {
            this.enqueueChunk(level, key, incremental);
        }

        // Coverage is recomputed at once, so chunks of the new region with no cache entry count as
        // unknown before any scanning happens.
        this.recalculateCoverageStats();
        this.markDirtyAndSync();
    }

    /**
     * Sorts one chunk offset into the primary or secondary list. With stride 1 every key is
     * primary. Otherwise keys with an even Manhattan distance |forward| + |side| are primary, so
     * offset (2, -1), with distance 3, goes to secondary.
     */
    private void addScanKey(final List<Long> primaryKeys, final List<Long> secondaryKeys, final int originChunkX, final int originChunkZ, final int forwardX, final int forwardZ, final int rightX, final int rightZ, final int forward, final int side) {
        int chunkX = originChunkX + forwardX * forward + rightX * side;
        int chunkZ = originChunkZ + forwardZ * forward + rightZ * side;
        long key = chunkKey(chunkX, chunkZ);
        int distance = Math.abs(forward) + Math.abs(side);
        if (this.activeChunkStride() == 1 || distance % 2 == 0) {
            primaryKeys.add(key);
        } else {
            secondaryKeys.add(key);
        }
    }

    /**
     * Skips keys once the queue holds MAX_QUEUE_CHUNKS, and skips keys already queued. When not
     * incremental, it also skips a cached chunk scanned less than cacheTtlTicks ago: with a TTL of
     * 200, an entry scanned at tick 1000 is skipped until tick 1200.
     */
    private void enqueueChunk(final ServerLevel level, final long key, final boolean incremental) {
        if (this.scanQueue.size() >= MAX_QUEUE_CHUNKS) return;
        if (this.queuedChunks.contains(key)) return;

        ChunkScanCacheEntry existing = this.chunkCache.get(key);
        if (!incremental && existing != null && level.getGameTime() - existing.lastScannedTick() < this.settings.cacheTtlTicks()) return;

        this.scanQueue.addLast(key);
        this.queuedChunks.add(key);
    }

    /**
     * Pops keys from the queue head up to the budget, scans each chunk and replaces its cache
     * entry, then refreshes the coverage counters if anything was scanned.
     */
    private void processQueue(final ServerLevel level) {
        // Chunks are read from the outer level when the bridge reports one, while game time always
        // comes from this block's own level.
        ServerLevel scanLevel = this.scanLevel(level);
        this.lastProcessedChunks = 0;
        // The budget starts at chunksPerTick, rises to at least 5 while a vehicle frame is fresh,
        // then is clamped to 1..8. So 2 becomes 5 with a vehicle, 20 becomes 8 and 0 becomes 1.
        int chunkBudget = this.settings.chunksPerTick();
        if (this.hasRecentVehicleScanFrame(level)) {
            chunkBudget = Math.max(chunkBudget, VEHICLE_SCAN_MIN_CHUNKS_PER_TICK);
        }
        // Cap the per-tick chunk budget at 8.
        chunkBudget = Math.max(1, Math.min(8, chunkBudget));
        this.lastEffectiveChunkBudget = chunkBudget;
        while (this.lastProcessedChunks < chunkBudget && !this.scanQueue.isEmpty()) {
            long key = this.scanQueue.removeFirst();
            this.queuedChunks.remove(key);

            int chunkX = keyChunkX(key);
            int chunkZ = keyChunkZ(key);
            // Each scan overwrites any older entry for the key and may evict the least recently
            // accessed entry.
            this.putCacheEntry(key, this.scanChunk(level, scanLevel, chunkX, chunkZ));

            this.lastProcessedChunks++;
            this.lastScanTick = level.getGameTime();
        }

        if (this.lastProcessedChunks > 0) {
            this.recalculateCoverageStats();
            // Full updates go out at most every CLIENT_SYNC_INTERVAL_TICKS; in between, setChanged
            // only marks the data for saving.
            if (level.getGameTime() - this.lastClientSyncTick >= CLIENT_SYNC_INTERVAL_TICKS) {
                this.markDirtyAndSync();
            } else {
                this.setChanged();
            }
        }
    }

    private ServerLevel scanLevel(final ServerLevel fallback) {
        ServerLevel outerLevel = SableBridge.outerServerLevelOf(this);
        return outerLevel == null ? fallback : outerLevel;
    }

    /**
     * Normally scans against currentRegion. Only when no region exists is one built from the
     * current frame and the stored settings.
     */
    private ChunkScanCacheEntry scanChunk(final ServerLevel fallback, final ServerLevel chunkLevel, final int chunkX, final int chunkZ) {
        ScanFrame frame = this.currentScanFrame(fallback);
        ScanRegion region = this.currentRegion;
        if (region == null) {
            region = ScanRegion.fromSettings(frame.origin(), frame.yawDeg(), this.settings);
        }
        return DrivabilityScanner.scanChunk(chunkLevel, chunkX, chunkZ, region, this.scanSettingsForRegion(fallback, region));
    }

    /**
     * Combines geometry from the region (size, stride, vertical window, unknown policy) with
     * per-block options from the stored settings. The scanner therefore applies the region's
     * policy, for example BLOCK under a vehicle frame.
     */
    private PathScanSettings scanSettingsForRegion(final ServerLevel level, final ScanRegion region) {
        return new PathScanSettings(
                region.forwardChunks(),
                region.sideChunks(),
                region.chunkStride(),
                this.settings.chunksPerTick(),
                region.verticalWindow(),
                this.settings.allowTwoBlockPaths(),
                region.unknownPolicy(),
                this.settings.riskPreset(),
                this.settings.cacheTtlTicks()
        );
    }

    /**
     * Inserts the entry, then trims from the front of the access order until at most 256 entries
     * remain.
     */
    private void putCacheEntry(final long key, final ChunkScanCacheEntry entry) {
        this.chunkCache.put(key, entry);
        while (this.chunkCache.size() > MAX_CACHE_ENTRIES) {
            Long oldest = this.chunkCache.keySet().iterator().next();
            this.chunkCache.remove(oldest);
        }
    }

    /**
     * Recomputes counters over the current region's forward rows, or over the whole cache when
     * there is no region. A missing entry, or one not marked loaded, counts as unknown and adds
     * 256 cells to blocked under BLOCK or to marginal otherwise. Every present entry also adds its
     * own cell counts: 56 keys with 6 missing under BLOCK give unknown 6 and 1536 extra blocked
     * cells.
     */
    private void recalculateCoverageStats() {
        int loaded = 0;
        int unknown = 0;
        int passable = 0;
        int marginal = 0;
        int blocked = 0;
        List<ChunkScanCacheEntry> entries = new ArrayList<>();
        UnknownPolicy policy = this.currentRegion == null ? this.settings.unknownPolicy() : this.currentRegion.unknownPolicy();

        if (this.currentRegion != null) {
            for (long key : regionChunkKeys(this.currentRegion)) {
                // This lookup also touches the access order of every region entry.
                ChunkScanCacheEntry entry = this.chunkCache.get(key);
                if (entry == null) {
                    unknown++;
                    if (policy == UnknownPolicy.BLOCK) blocked += CHUNK_CELL_COUNT;
                    else marginal += CHUNK_CELL_COUNT;
                } else {
                    entries.add(entry);
                }
            }
        } else {
            entries.addAll(this.chunkCache.values());
        }

        for (ChunkScanCacheEntry entry : entries) {
            if (entry.loaded()) {
                loaded++;
            } else {
                unknown++;
                if (policy == UnknownPolicy.BLOCK) blocked += CHUNK_CELL_COUNT;
                else marginal += CHUNK_CELL_COUNT;
            }
            passable += entry.passableCount();
            marginal += entry.marginalCount();
            blocked += entry.blockedCount();
        }

        this.loadedChunkCount = loaded;
        this.unknownChunkCount = unknown;
        this.totalPassableCells = passable;
        this.totalMarginalCells = marginal;
        this.totalBlockedCells = blocked;
    }

    /**
     * Lists keys for the region's forward rows, lateral offsets -side..side, row by row; rows
     * behind the origin are excluded. Capacity is forward × (2 × side + 1), with a minimum of 1.
     */
    private static List<Long> regionChunkKeys(final ScanRegion region) {
        List<Long> keys = new ArrayList<>(Math.max(1, region.forwardChunks() * (region.sideChunks() * 2 + 1)));
        Direction facing = facingForYaw(region.yawDeg());
        int originChunkX = region.origin().getX() >> 4;
        int originChunkZ = region.origin().getZ() >> 4;
        int forwardX = facing.getStepX();
        int forwardZ = facing.getStepZ();
        int rightX = -forwardZ;
        int rightZ = forwardX;
        for (int forward = 0; forward < region.forwardChunks(); forward++) {
            for (int lateral = -region.sideChunks(); lateral <= region.sideChunks(); lateral++) {
                int chunkX = originChunkX + forwardX * forward + rightX * lateral;
                int chunkZ = originChunkZ + forwardZ * forward + rightZ * lateral;
                keys.add(chunkKey(chunkX, chunkZ));
            }
        }
        return keys;
    }

    public boolean isPlayerInInteractionRange(final Player player) {
        return SableBridge.isPlayerInInteractionRangeFor(this, player);
    }

    private Vector3d interactionWorldCenter() {
        final Object subLevel = SableBridge.subLevelAccessOf(this);
        if (subLevel != null) {
            final Vector3d rendererLocal = new Vector3d(
                    this.worldPosition.getX() + 0.5D,
                    this.worldPosition.getY() + 0.5D,
                    this.worldPosition.getZ() + 0.5D);
            final Vector3d worldPos = SableBridge.localToWorld(subLevel, rendererLocal);
            if (worldPos != null && Double.isFinite(worldPos.x) && Double.isFinite(worldPos.y) && Double.isFinite(worldPos.z)) {
                return worldPos;
            }
        }

        return new Vector3d(
                this.worldPosition.getX() + 0.5D,
                this.worldPosition.getY() + 0.5D,
                this.worldPosition.getZ() + 0.5D
        );
    }

    @Override
    public boolean addToGoggleTooltip(final List<Component> tooltip, final boolean isPlayerSneaking) {
        tooltip.add(Component.literal("  ")
                .append(Component.literal("Path Scanner").withStyle(ChatFormatting.GRAY)));

        int loaded = this.loadedChunkCount;
        int expected = Math.max(1, this.expectedChunkCount);
        int coverage = Math.round(loaded * 100.0F / expected);
        tooltip.add(Component.literal("    ")
                .append(Component.literal(String.format(Locale.ROOT, "Chunks: %d / %d  (%d %%)", loaded, expected, coverage))
                        .withStyle(coverage >= 90 ? ChatFormatting.GREEN : ChatFormatting.YELLOW)));

        int passable = this.totalPassableCells;
        int marginal = this.totalMarginalCells;
        int blocked = this.totalBlockedCells;
        int total = Math.max(1, passable + marginal + blocked);
        // Integer division truncates the passable share, so 2 of 3 shows as 66.
        int passablePct = passable * 100 / total;
        tooltip.add(Component.literal("    ")
                .append(Component.literal(String.format(Locale.ROOT, "Passable: %d  (%d %%)", passable, passablePct))
                        .withStyle(ChatFormatting.GREEN)));
        tooltip.add(Component.literal("    ")
                .append(Component.literal(String.format(Locale.ROOT, "Marginal: %d", marginal))
                        .withStyle(ChatFormatting.YELLOW)));
        tooltip.add(Component.literal("    ")
                .append(Component.literal(String.format(Locale.ROOT, "Blocked:  %d", blocked))
                        .withStyle(ChatFormatting.RED)));
        return true;
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.create_stats.path_scanner");
    }

    @Override
    public @Nullable AbstractContainerMenu createMenu(final int containerId, final Inventory inventory, final Player player) {
        return new PathScannerMenu(containerId, inventory, this);
    }

    /**
     * Writes power state, settings, counters, the pause flag and the region. It also writes up to
     * 16 cache entries in access order, with their byte arrays emptied by metadataOnlyEntry. The
     * queue, vehicle frame and change trackers are not saved.
     */
    @Override
    protected void saveAdditional(final CompoundTag tag, final HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        this.feConsumer.save(tag);
        tag.putInt("Version", SCHEMA_VERSION);
        tag.putUUID("ScannerId", this.scannerId);
        tag.put("Settings", this.settings.save());
        tag.putInt("ExpectedChunks", this.expectedChunkCount);
        tag.putInt("LoadedChunks", this.loadedChunkCount);
        tag.putInt("UnknownChunks", this.unknownChunkCount);
        tag.putInt("PassableCells", this.totalPassableCells);
        tag.putInt("MarginalCells", this.totalMarginalCells);
        tag.putInt("BlockedCells", this.totalBlockedCells);
        tag.putLong("LastScanTick", this.lastScanTick);
        tag.putInt("EffectiveBudget", this.lastEffectiveChunkBudget);
        tag.putBoolean("RemotePaused", this.remotePaused);
        if (this.currentRegion != null) {
            tag.put("CurrentRegion", this.currentRegion.save());
        }
        this.writeCacheEntries(tag, this.chunkCache.values(), MAX_PERSISTED_CACHE_ENTRIES);
    }

    @Override
    protected void loadAdditional(final CompoundTag tag, final HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        this.feConsumer.load(tag);
        this.scannerId = tag.hasUUID("ScannerId") ? tag.getUUID("ScannerId") : UUID.randomUUID();
        this.settings = tag.contains("Settings") ? PathScanSettings.load(tag.getCompound("Settings")) : PathScanSettings.defaults();
        this.expectedChunkCount = tag.getInt("ExpectedChunks");
        this.loadedChunkCount = tag.getInt("LoadedChunks");
        this.unknownChunkCount = tag.getInt("UnknownChunks");
        this.totalPassableCells = tag.getInt("PassableCells");
        this.totalMarginalCells = tag.getInt("MarginalCells");
        this.totalBlockedCells = tag.getInt("BlockedCells");
        this.lastScanTick = tag.getLong("LastScanTick");
        this.lastEffectiveChunkBudget = Math.max(0, tag.getInt("EffectiveBudget"));
        this.remotePaused = tag.getBoolean("RemotePaused");
        this.currentRegion = tag.contains("CurrentRegion", Tag.TAG_COMPOUND) ? ScanRegion.load(tag.getCompound("CurrentRegion")) : null;
        this.chunkCache.clear();
        // The level can still be null during the initial load, and that case counts as server side
        // here.
        boolean clientSide = this.level != null && this.level.isClientSide;
        if (tag.contains("Cache", Tag.TAG_LIST)) {
            ListTag list = tag.getList("Cache", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                ChunkScanCacheEntry entry = ChunkScanCacheEntry.load(list.getCompound(i));
                // Server side only keeps entries that still carry a full cell payload.
                if (!clientSide && entry.compressedCellPayload().length < CHUNK_CELL_COUNT) continue;
                this.chunkCache.put(chunkKey(entry.chunkX(), entry.chunkZ()), entry);
            }
        }
        this.scanQueue.clear();
        this.queuedChunks.clear();
        this.recalculateCoverageStats();
    }

    /**
     * Writes at most maxEntries entries, each through metadataOnlyEntry, and replaces any existing
     * Cache list in the tag.
     */
    private void writeCacheEntries(final CompoundTag tag, final Iterable<ChunkScanCacheEntry> entries, final int maxEntries) {
        ListTag list = new ListTag();
        int written = 0;
        for (ChunkScanCacheEntry entry : entries) {
            list.add(metadataOnlyEntry(entry).save());
            written++;
            if (written >= maxEntries) break;
        }
        tag.put("Cache", list);
    }

    /**
     * With a region, only cached entries for its forward-row keys are sent, in region order;
     * without one, the whole cache is sent.
     */
    private Iterable<ChunkScanCacheEntry> clientSyncCacheEntries() {
        if (this.currentRegion == null) {
            return this.chunkCache.values();
        }

        List<ChunkScanCacheEntry> entries = new ArrayList<>();
        for (long key : regionChunkKeys(this.currentRegion)) {
            ChunkScanCacheEntry entry = this.chunkCache.get(key);
            if (entry != null) entries.add(entry);
        }
        return entries;
    }

    /**
     * Copies every field except the two byte arrays, which become empty.
     */
    private static ChunkScanCacheEntry metadataOnlyEntry(final ChunkScanCacheEntry entry) {
        return new ChunkScanCacheEntry(
                entry.chunkX(),
                entry.chunkZ(),
                entry.lastScannedTick(),
                entry.dirtySinceTick(),
                entry.loaded(),
                entry.summaryHash(),
                new byte[0],
                new byte[0],
                entry.passableCount(),
                entry.marginalCount(),
                entry.blockedCount(),
                entry.hazardFlags()
        );
    }

    @Override
    public CompoundTag getUpdateTag(final HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        this.saveAdditional(tag, registries);
        this.writeCacheEntries(tag, this.clientSyncCacheEntries(), MAX_CACHE_ENTRIES);
        return tag;
    }

    @Override
    public void handleUpdateTag(final CompoundTag tag, final HolderLookup.Provider registries) {
        this.loadAdditional(tag, registries);
    }

    @Override
    public @Nullable Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void onDataPacket(final Connection connection, final ClientboundBlockEntityDataPacket packet, final HolderLookup.Provider registries) {
        CompoundTag tag = packet.getTag();
        if (tag != null) {
            this.loadAdditional(tag, registries);
        }
    }

    /**
     * Flag 3 notifies neighbours and sends the block to clients. It also records the sync tick
     * that processQueue uses for throttling.
     */
    public void markDirtyAndSync() {
        this.setChanged();
        if (this.level instanceof ServerLevel serverLevel) {
            this.lastClientSyncTick = serverLevel.getGameTime();
            serverLevel.sendBlockUpdated(this.worldPosition, this.getBlockState(), this.getBlockState(), 3);
        }
    }

    private Direction getFacing() {
        BlockState state = this.getBlockState();
        // Falls back to NORTH when the block state lacks FACING.
        return state.hasProperty(PathScannerBlock.FACING) ? state.getValue(PathScannerBlock.FACING) : Direction.NORTH;
    }

    /**
     * On a sub-level, maps the block center to world space and takes the containing block, so a
     * world point (10.7, 64.2, -3.4) becomes (10, 64, -4). Without a sub-level, or when the output
     * is not finite, it falls back to the local position.
     */
    private BlockPos currentWorldScanOrigin() {
        Object subLevel = SableBridge.subLevelAccessOf(this);
        if (subLevel != null) {
            Vector3d local = new Vector3d(
                    this.worldPosition.getX() + 0.5D,
                    this.worldPosition.getY() + 0.5D,
                    this.worldPosition.getZ() + 0.5D);
            Vector3d world = SableBridge.localToWorld(subLevel, local);
            if (world != null
                    && Double.isFinite(world.x)
                    && Double.isFinite(world.y)
                    && Double.isFinite(world.z)) {
                return BlockPos.containing(world.x, world.y, world.z);
            }
        }
        return this.worldPosition;
    }

    /**
     * Rotates the local horizontal facing by the body orientation and snaps to the larger
     * horizontal component, with equal magnitudes going to the z axis. A world forward of (0.6, y,
     * -0.8) snaps to NORTH. Without an orientation, or when the output is not finite, the local
     * facing is used.
     */
    private Direction getWorldFacing() {
        Direction localFacing = this.getFacing();
        Object subLevel = SableBridge.subLevelAccessOf(this);
        Quaterniond bodyPose = SableBridge.bodyOrientation(subLevel);
        if (bodyPose == null) return localFacing;

        Vector3d localForward = new Vector3d(localFacing.getStepX(), 0.0D, localFacing.getStepZ());
        Vector3d worldForward = bodyPose.transform(localForward);
        if (!Double.isFinite(worldForward.x) || !Double.isFinite(worldForward.z)) return localFacing;

        if (Math.abs(worldForward.x) > Math.abs(worldForward.z)) {
            return worldForward.x >= 0.0D ? Direction.EAST : Direction.WEST;
        }
        return worldForward.z >= 0.0D ? Direction.SOUTH : Direction.NORTH;
    }

    /**
     * A fresh vehicle frame supplies origin and yaw, and facing is derived from the yaw. Otherwise
     * facing comes first and yaw is its canonical value, so block-driven frames only ever use four
     * yaws.
     */
    private ScanFrame currentScanFrame(final ServerLevel level) {
        if (this.hasRecentVehicleScanFrame(level)) {
            float yaw = normalizeYaw(this.externalScanYawDeg);
            return new ScanFrame(this.externalScanOrigin, facingForYaw(yaw), yaw);
        }
        Direction facing = this.getWorldFacing();
        return new ScanFrame(this.currentWorldScanOrigin(), facing, yawForFacing(facing));
    }

    private boolean hasRecentVehicleScanFrame(final ServerLevel level) {
        return this.externalScanOrigin != null
                && this.externalScanFrameTick != Long.MIN_VALUE
                && level.getGameTime() - this.externalScanFrameTick <= EXTERNAL_SCAN_FRAME_STALE_TICKS;
    }

    /**
     * While a vehicle frame is fresh, its forward and side counts replace the stored ones and
     * unknown chunks are forced to BLOCK; every other option is copied unchanged.
     */
    private PathScanSettings activeScanSettings(final ServerLevel level) {
        if (!this.hasRecentVehicleScanFrame(level)) return this.settings;
        return new PathScanSettings(
                this.externalForwardChunks,
                this.externalSideChunks,
                this.settings.chunkStride(),
                this.settings.chunksPerTick(),
                this.settings.verticalWindow(),
                this.settings.allowTwoBlockPaths(),
                UnknownPolicy.BLOCK,
                this.settings.riskPreset(),
                this.settings.cacheTtlTicks()
        );
    }

    /**
     * Prefers the region's stride, so key splitting and debug output match the region in force.
     */
    private int activeChunkStride() {
        return this.currentRegion == null ? this.settings.chunkStride() : this.currentRegion.chunkStride();
    }

    /**
     * On the server, freshness is checked against game time; on any other level it only reports
     * whether an origin was ever set.
     */
    public boolean hasActiveVehicleScanFrame() {
        if (this.level instanceof ServerLevel level) {
            return this.hasRecentVehicleScanFrame(level);
        }
        return this.externalScanOrigin != null;
    }

    /**
     * Bundles origin, cardinal facing and exact yaw for one tick. The facing lays out queued
     * chunks, while the yaw feeds the bucket check and the region.
     */
    private record ScanFrame(BlockPos origin, Direction facing, float yawDeg) {}

    /**
     * Packs chunk X into the low 32 bits and Z into the high 32, so (-1, 2) gives
     * 0x00000002FFFFFFFF.
     */
    private static long chunkKey(final int chunkX, final int chunkZ) {
        return ((long) chunkX & 0xFFFFFFFFL) | (((long) chunkZ & 0xFFFFFFFFL) << 32);
    }

    /**
     * Casting the low 32 bits back restores the sign, so 0xFFFFFFFF reads as -1.
     */
    private static int keyChunkX(final long key) {
        return (int) (key & 0xFFFFFFFFL);
    }

    /**
     * The shift leaves Z in the low 32 bits, and the cast keeps exactly those.
     */
    private static int keyChunkZ(final long key) {
        return (int) (key >> 32);
    }

    /**
     * Quantizes yaw into 24 steps of 15 degrees, so small turns do not force a rebuild. Yaw 100
     * gives round(6.67) = 7; -90 gives -6, which maps to 18; 180 and -180 both land on 12.
     */
    private static int yawBucket(final float yawDeg) {
        return Math.floorMod(Math.round(normalizeYaw(yawDeg) / 15.0f), 24);
    }

    /**
     * Quarter ranges centered on yawForFacing's canonical yaws: 90 is WEST, -90 EAST, 180 NORTH
     * and 0 SOUTH. At the boundaries, 45 goes SOUTH, 135 goes WEST and -135 goes NORTH.
     */
    private static Direction facingForYaw(final float yawDeg) {
        float yaw = normalizeYaw(yawDeg);
        if (yaw > 45.0f && yaw <= 135.0f) return Direction.WEST;
        if (yaw < -45.0f && yaw >= -135.0f) return Direction.EAST;
        if (yaw > 135.0f || yaw <= -135.0f) return Direction.NORTH;
        return Direction.SOUTH;
    }

    /**
     * Inverse of facingForYaw for horizontal directions; NORTH and every other value map to 180.
     */
    private static float yawForFacing(final Direction facing) {
        return switch (facing) {
            case SOUTH -> 0.0f;
            case WEST -> 90.0f;
            case EAST -> -90.0f;
            default -> 180.0f;
        };
    }

    /**
     * Maps into -180..180 and keeps both ends: 370 becomes 10 and -190 becomes 170, while 180 and
     * -180 stay unchanged.
     */
    private static float normalizeYaw(final float yawDeg) {
        float yaw = yawDeg % 360.0f;
        if (yaw < -180.0f) yaw += 360.0f;
        if (yaw > 180.0f) yaw -= 360.0f;
        return yaw;
    }

    /**
     * Out-of-range values pin to the nearer bound, so clamp(15, 1, 10) is 10 and clamp(-2, 0, 3)
     * is 0.
     */
    private static int clamp(final int value, final int min, final int max) {
        return Math.max(min, Math.min(max, value));
    }
}
