/*
 * Keeps a tracked ship's block record in step with the live world, spreading the work over server
 * ticks under fixed budgets. Each tick resolves the scan area, then either advances a resumable
 * survey that rebuilds the store from scratch, or runs queued rechecks, a rotating slot check, a
 * periodic fire scan and a slow growth count. Survey and growth share the SectionWalk cursor,
 * which resumes where the last step stopped. ShipRecord holds all shared state: the store, the
 * pending causes, the queue, the fire-touch times and the job objects that carry progress from one
 * tick to the next.
 */
package com.alsator.battle.world;

import com.alsator.battle.core.BattleSystem;
import com.alsator.battle.core.BowGuess;
import com.alsator.battle.core.PackedPos;
import com.alsator.battle.core.ShipFrame;
import com.alsator.flight.bridge.SableBridge;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/** One throttled pass per tracked ship — read chunk sections directly, never setBlock. */
final class ShipScanner {

    /** Pending cause marker: the block was removed as a refit. */
    static final byte CAUSE_REFIT = 100;
    /** Pending cause marker: an add candidate — a new, unknown block appeared. */
    static final byte CAUSE_ADD = 101;

    /**
     * SectionWalk charges 4096 per non-empty section, so this budget lets a survey step walk four
     * sections per tick.
     */
    static final int SURVEY_BUDGET = 16384;
    /**
     * Upper bound on store slots checked per tick by the rotating loss check.
     */
    static final int LOSS_BUDGET = 4096;
    /**
     * Upper bound on queued positions handled per tick; anything left over waits in the queue for
     * the next tick.
     */
    static final int QUEUE_BUDGET = 4096;
    static final int GROWTH_BUDGET = 16384;
    /** Slow growth walk cadence, ticks. */
    static final long GROWTH_EVERY = 1200L;
    /** Ticks a fire touch still attributes a loss to fire. */
    static final long FIRE_MEMORY = 40L;

    /**
     * Cached once so the fire scan does not allocate a new array of the six directions on every
     * fire block.
     */
    private static final Direction[] DIRS = Direction.values();

    private ShipScanner() {}

    /**
     * subLevel is null for a ground record. bounds is used for the player and crew searches, which
     * return early when it is null.
     */
    record Area(List<LevelChunk> chunks, @Nullable Object subLevel, @Nullable AABB bounds) {
    }

    /**
     * Does nothing while the area cannot be resolved. A running survey returns early, so the
     * queue, loss checks, fire scan and growth never touch a store that is about to be replaced.
     */
    static void tick(ShipRecord r, ServerLevel level, BlockPos inboard, Direction facing, long tick) {
        Area area = area(r, level);
        if (area == null)
            return;
        r.bridgeDy = inboard.getY() - r.origin().getY();

        // Player presence and the sub-level name are refreshed only once a second, not every tick.
        if (tick % 20L == 0L) {
            r.playerAboard = playerAboard(level, area);
            if (area.subLevel() != null) {
                String name = SableBridge.subLevelName(area.subLevel());
                if (!name.equals(r.shipName)) {
                    r.shipName = name;
                    r.changed();
                }
            }
        }
        r.expirePending(tick);

        // A survey starts on request or when the store is empty. Any growth walk is dropped
        // because it would count against the store being replaced.
        if (r.survey == null && (r.surveyWanted || r.store.isEmpty())) {
            r.survey = new SurveyJob(r, area, inboard, facing);
            r.surveyWanted = false;
            r.growth = null;
            r.changed();
        }
        if (r.survey != null) {
            // While the survey runs, changed() fires every tenth tick so listeners can follow its
            // progress. When it finishes, the next growth walk is due GROWTH_EVERY ticks later.
            if (r.survey.step(level, SURVEY_BUDGET)) {
                r.survey.install(level, tick);
                r.survey = null;
                r.nextGrowthAt = tick + GROWTH_EVERY;
            } else if (tick % 10L == 0L)
                r.changed();
            return;
        }

        // A fresh cache each tick, so no chunk reference is held between ticks.
        ChunkCache cache = new ChunkCache();
        processQueued(r, level, cache, tick);
        // Bounded by store size as well, so a small store is not cycled more than once per tick. A
        // negative slot from nextSlot ends the loop early.
        for (int i = 0; i < LOSS_BUDGET && i < r.store.size(); i++) {
            int slot = r.store.nextSlot();
            if (slot < 0)
                break;
            check(r, level, slot, tick, cache);
        }
        r.checkSeparation(tick);

        if (tick % 20L == 0L)
            fireScan(r, level, area, tick);

        // A growth walk starts only once the cadence deadline has passed. Its count is published
        // only when it finishes, and changed() fires only if the value moved.
        if (r.growth == null && tick >= r.nextGrowthAt)
            r.growth = new GrowthJob(r, area);
        if (r.growth != null && r.growth.step(level, GROWTH_BUDGET)) {
            if (r.newBlocks != r.growth.count) {
                r.newBlocks = r.growth.count;
                r.changed();
            }
            r.growth = null;
            r.nextGrowthAt = tick + GROWTH_EVERY;
        }

        r.nameDirty();
        tellCrew(r, level, area, tick);
        r.expireMarkers(tick);
    }

    /** Sends closed hit tallies to players aboard when option bit 4 (crew chat) is set. */
    private static void tellCrew(ShipRecord r, ServerLevel level, Area area, long tick) {
        // Nothing is sent without closed hits, with crew chat off, or without bounds to search for
        // players.
        List<ShipRecord.HitAcc> hits = r.closedHits(tick);
        if (hits.isEmpty() || (r.options & 4) == 0 || area.bounds() == null)
            return;
        // The same 1.5-block margin as playerAboard, and spectators are left out.
        List<ServerPlayer> crew = level.getEntitiesOfClass(ServerPlayer.class,
                area.bounds().inflate(1.5), p -> !p.isSpectator());
        if (crew.isEmpty())
            return;
        for (ShipRecord.HitAcc hit : hits) {
            MutableComponent line = BattleText.tr("chat.hit", BattleText.place(hit.place), hit.count);
            for (ServerPlayer player : crew)
                player.sendSystemMessage(line);
        }
    }

    /** The world area a record scans: a sable plot's chunks + WC-AABB, or the ground cube. */
    @Nullable
    static Area area(ShipRecord r, ServerLevel level) {
        // A ship record with no ship id, or whose sub-level is not found, yields null, and tick
        // then skips the record.
        if (!r.ground()) {
            Object sub = r.key().ship() == null ? null : SableBridge.findSubLevelById(level, r.key().ship());
            if (sub == null)
                return null;
            return new Area(SablePlots.plotChunks(sub), sub, SablePlots.worldBounds(sub));
        }
        BlockPos o = r.origin();
        // The cube spans origin ± h. For example, groundSize 33 gives h = 16 and an AABB from o-16
        // to o+17, which is 33 blocks per side.
        int h = r.groundSize / 2;
        List<LevelChunk> chunks = new ArrayList<>();
        // The shift is a floor division by 16, so negative coordinates land in the right chunk.
        // getChunk with false returns only chunks that are already loaded, and the rest are left
        // out.
        for (int cx = (o.getX() - h) >> 4; cx <= (o.getX() + h) >> 4; cx++) {
            for (int cz = (o.getZ() - h) >> 4; cz <= (o.getZ() + h) >> 4; cz++) {
                LevelChunk lc = level.getChunkSource().getChunk(cx, cz, false);
                if (lc != null)
                    chunks.add(lc);
            }
        }
        AABB box = new AABB(o.getX() - h, o.getY() - h, o.getZ() - h,
                o.getX() + h + 1, o.getY() + h + 1, o.getZ() + h + 1);
        return new Area(chunks, null, box);
    }

    private static boolean playerAboard(ServerLevel level, Area area) {
        if (area.bounds() == null)
            return false;
        // The margin catches players standing on top of the hull or right beside it.
        AABB box = area.bounds().inflate(1.5);
        for (Player p : level.getEntitiesOfClass(Player.class, box))
            if (!p.isSpectator())
                return true;
        return false;
    }

    /** Queued positions: recheck tracked slots and add newly placed blocks. */
    private static void processQueued(ShipRecord r, ServerLevel level, ChunkCache cache, long tick) {
        // The post-increment test runs after hasNext, so at most QUEUE_BUDGET entries are taken
        // per tick.
        int budget = 0;
        for (var it = r.queued.iterator(); it.hasNext() && budget++ < QUEUE_BUDGET;) {
            int packed = it.nextInt();
            // Removed before handling, so an entry that is skipped below is dropped and not
            // retried.
            it.remove();
            // A tracked position is simply verified again. Only an untracked position with a
            // pending add marker may become a new slot.
            int slot = r.store.slotOf(packed);
            if (slot >= 0) {
                check(r, level, slot, tick, cache);
                continue;
            }
            // takePending consumes the entry whatever its cause, so a non-add cause here is
            // discarded.
            var pending = r.takePending(packed, tick);
            if (pending == null || pending.cause() != CAUSE_ADD)
                continue;
            BlockPos pos = r.unpack(packed);
            LevelChunk chunk = cache.get(level, pos);
            // An unloaded chunk drops the candidate, since its queue entry and pending marker are
            // already gone.
            if (chunk == null)
                continue;
            BlockState state = chunk.getBlockState(pos);
            if (!BlockInfo.counts(state, r.ground()))
                continue;
            if (r.ground() && !r.inGroundBox(pos))
                continue;
            // Reuse the palette's system for a known block id; otherwise classify from the live state.
            String id = BlockInfo.id(state.getBlock());
            int pal = r.store.paletteIndexOf(id);
            BattleSystem s = pal >= 0 ? r.store.paletteSystem(pal)
                    : BlockInfo.classify(level, pos, state, chunk);
            // A negative result means the store did not take the block, and no refit is credited
            // in that case.
            if (r.store.add(packed, id, s) >= 0) {
                r.refit(pending.who(), 1, tick);
                r.shapeChanged();
            }
        }
    }

    /** Verify one slot against the live world. */
    static void check(ShipRecord r, ServerLevel level, int slot, long tick, ChunkCache cache) {
        int packed = r.store.packedAt(slot);
        BlockPos pos = r.unpack(packed);
        LevelChunk chunk = cache.get(level, pos);
        if (chunk == null)
            return;
        BlockState state = chunk.getBlockState(pos);

        // A missing block becomes a loss, unless a pending refit marks it as a deliberate removal.
        // A refit frees the slot outright instead of marking it lost.
        if (BlockInfo.isGone(state)) {
            // An already lost slot stays lost; only its pending entry is consumed.
            if (r.store.isLost(slot)) {
                r.takePending(packed, tick);
                return;
            }
            var pending = r.takePending(packed, tick);
            String blockId = r.store.blockAt(slot);
            if (pending != null && pending.cause() == CAUSE_REFIT) {
                r.store.remove(slot);
                r.refit(pending.who(), 1, tick);
                r.shapeChanged();
                return;
            }
            int who = 0;
            byte cause;
            // Cause comes first from an explicit pending cause other than add. Otherwise fire
            // counts if the spot is burning now or a fire touched it within FIRE_MEMORY ticks. For
            // example, a touch at 100 and a check at 135 gives 35 ≤ 40, so cause 2; a check at 145
            // gives 45, so cause 0. The very negative default keeps untouched positions far
            // outside the window.
            if (pending != null && pending.cause() != CAUSE_ADD) {
                cause = pending.cause();
                who = pending.group();
            } else if (BlockInfo.isFire(state)
                    || tick - r.fireTouched.getOrDefault(packed, -4611686018427387904L) <= FIRE_MEMORY) {
                cause = 2;
            } else {
                cause = 0;
            }
            r.loss(slot, cause, tick, who, blockId);
            return;
        }

        // A present block also consumes any pending marker, so a stale cause cannot apply to a
        // later removal.
        r.takePending(packed, tick);
        // Compares block identity against the palette entry, so a change of state within the same
        // block does not count as a change.
        boolean same = state.getBlock() == r.paletteBlock(r.store.paletteAt(slot));
        if (same && !r.store.isLost(slot))
            return; // block still matches

        // Changed block, or a lost block back at this position: reclassify, then adopt or restore it.
        String blockId = BlockInfo.id(state.getBlock());
        // A known id reuses the palette's system, which avoids classifying the block again.
        int pal = r.store.paletteIndexOf(blockId);
        BattleSystem newSys = pal >= 0 ? r.store.paletteSystem(pal)
                : BlockInfo.classify(level, pos, state, chunk);
        if (r.store.isLost(slot))
            r.putBack(slot, blockId, newSys);
        else {
            r.store.adopt(slot, blockId, newSys);
            r.changed();
        }
    }

    /**
     * Marks every tracked position that holds a fire block or sits beside one with the current
     * tick, then updates the ship's fire flag and place.
     */
    private static void fireScan(ShipRecord r, ServerLevel level, Area area, long tick) {
        boolean burning = false;
        int burnPacked = -1;
        for (LevelChunk chunk : area.chunks()) {
            LevelChunkSection[] sections = chunk.getSections();
            for (int si = 0; si < sections.length; si++) {
                LevelChunkSection sec = sections[si];
                // maybeHas checks the section palette, so sections that cannot contain fire are
                // skipped without reading their 4096 states.
                if (sec == null || sec.hasOnlyAir() || !sec.maybeHas(s -> s.is(BlockTags.FIRE)))
                    continue;
                int bx0 = chunk.getPos().getMinBlockX();
                // Section index converted to the world Y of the section's lowest block.
                int by0 = chunk.getSectionYFromSectionIndex(si) << 4;
                int bz0 = chunk.getPos().getMinBlockZ();
                for (int y = 0; y < 16; y++)
                    for (int z = 0; z < 16; z++)
                        for (int x = 0; x < 16; x++) {
                            if (!sec.getBlockState(x, y, z).is(BlockTags.FIRE))
                                continue;
                            BlockPos fp = new BlockPos(bx0 + x, by0 + y, bz0 + z);
                            if (r.ground() && !r.inGroundBox(fp))
                                continue;
                            // d = -1 stands for the fire position itself, and 0..5 stand for its
                            // six neighbours.
                            for (int d = -1; d < DIRS.length; d++) {
                                BlockPos spot = d < 0 ? fp : fp.relative(DIRS[d]);
                                int pk = r.pack(spot);
                                if (pk < 0 || r.store.slotOf(pk) < 0)
                                    continue;
                                r.fireTouched.put(pk, tick);
                                burning = true;
                                // The first tracked spot found is the one used to name where the
                                // fire is.
                                if (burnPacked < 0)
                                    burnPacked = pk;
                            }
                        }
            }
        }
        // Entries are kept up to five times the attribution window (200 ticks) before pruning, and
        // check only trusts the last 40.
        r.fireTouched.int2LongEntrySet().removeIf(e -> tick - e.getLongValue() > FIRE_MEMORY * 5);
        String place = burning ? r.namer().name(new int[] { burnPacked }, (byte) 0) : "";
        // changed() fires only when the burning flag or the place name actually differs.
        if (burning != r.fireAboard || !place.equals(r.firePlace)) {
            r.fireAboard = burning;
            r.firePlace = place;
            r.changed();
        }
        // While burning, the tone sequence advances at most once every 200 ticks.
        if (burning && tick - r.lastFireTone >= 200L) {
            r.lastFireTone = tick;
            r.fireToneSeq++;
        }
    }

    // -- survey -----------------------------------------------------------------------------

    static abstract class SectionWalk {
        /**
         * A resumable walk over the non-air sections of a fixed chunk list, which calls visit for
         * each non-air block.
         */
        final ShipRecord r;
        final List<LevelChunk> chunks;
        /**
         * The cursor kept between step calls, so each call picks up at the next unvisited section.
         */
        int chunkIndex, sectionIndex;
        int sectionsDone;
        final int sectionsTotal;

        SectionWalk(ShipRecord r, Area area) {
            this.r = r;
            chunks = area.chunks();
            int total = 0;
            for (LevelChunk chunk : chunks)
                for (LevelChunkSection sec : chunk.getSections())
                    if (sec != null && !sec.hasOnlyAir())
                        total++;
            // Counted once at construction, while sections are read live during the walk. A
            // section that empties in between is skipped and leaves sectionsDone below the total.
            sectionsTotal = total;
        }

        /** Walk up to budget blocks; true once finished. */
        boolean step(ServerLevel level, int budget) {
            int n = 0;
            while (chunkIndex < chunks.size()) {
                LevelChunk chunk = chunks.get(chunkIndex);
                LevelChunkSection[] sections = chunk.getSections();
                if (sectionIndex >= sections.length) {
                    chunkIndex++;
                    sectionIndex = 0;
                    continue;
                }
                // The budget is tested before a section starts, so a section is always finished in
                // one step, and the first section runs even if the budget is below 4096.
                if (n >= budget)
                    return false;
                LevelChunkSection sec = sections[sectionIndex];
                final int si = sectionIndex++;
                if (sec == null || sec.hasOnlyAir())
                    continue;
                sectionsDone++;
                // Costs a flat 4096 per section, whatever number of blocks it really holds.
                n += 4096;
                int bx0 = chunk.getPos().getMinBlockX();
                int by0 = chunk.getSectionYFromSectionIndex(si) << 4;
                int bz0 = chunk.getPos().getMinBlockZ();
                for (int y = 0; y < 16; y++)
                    for (int z = 0; z < 16; z++)
                        for (int x = 0; x < 16; x++) {
                            BlockState state = sec.getBlockState(x, y, z);
                            if (!state.isAir())
                                visit(level, chunk, bx0 + x, by0 + y, bz0 + z, state);
                        }
            }
            return true;
        }

        abstract void visit(ServerLevel level, LevelChunk chunk, int x, int y, int z, BlockState state);

        int permille() {
            // Capped at 999 so an unfinished walk never shows as complete. For example, 3 of 8
            // sections gives 375, and no sections gives 0.
            return sectionsTotal == 0 ? 0 : (int) Math.min(999L, sectionsDone * 1000L / sectionsTotal);
        }
    }

    static final class SurveyJob extends SectionWalk {
        private final BlockPos master;
        private final Direction masterFacing;
        /**
         * packed and blockIndex are parallel lists: entry i is a position and the index of its
         * block in blockList.
         */
        private final IntArrayList packed = new IntArrayList();
        private final IntArrayList blockIndex = new IntArrayList();
        private final Map<Block, Integer> blocks = new IdentityHashMap<>();
        private final List<Block> blockList = new ArrayList<>();
        /**
         * The first position seen for each distinct block, used later as that block's
         * classification sample.
         */
        private final List<BlockPos> samples = new ArrayList<>();
        private final List<BowGuess.Thrust> thrusts = new ArrayList<>();
        private final IntArrayList propellers = new IntArrayList();
        /**
         * Set when some counted block could not be packed. install then marks the record as
         * capped.
         */
        private boolean outOfRange;

        SurveyJob(ShipRecord r, Area area, BlockPos master, Direction masterFacing) {
            super(r, area);
            this.master = master;
            this.masterFacing = masterFacing;
        }

        @Override
        void visit(ServerLevel level, LevelChunk chunk, int x, int y, int z, BlockState state) {
            BlockPos pos = new BlockPos(x, y, z);
            if (r.ground() && !r.inGroundBox(pos))
                return;
            if (!BlockInfo.counts(state, r.ground()))
                return;
            int pk = r.pack(pos);
            // Positions that pack to a negative value lie outside the record's packable range and
            // are left out.
            if (pk < 0) {
                outOfRange = true;
                return;
            }
            Block block = state.getBlock();
            Integer bi = blocks.get(block);
            if (bi == null) {
                bi = blockList.size();
                blocks.put(block, bi);
                blockList.add(block);
                samples.add(pos);
            }
            packed.add(pk);
            blockIndex.add(bi);
            // Propellers are collected only for off-ground ships.
            if (!r.ground() && state.hasBlockEntity()) {
                BlockEntity be = chunk.getBlockEntity(pos);
                if (be != null && SableBridge.matchesAnyPropeller(be)) {
                    propellers.add(pk);
                    SableBridge.PropData prop = SableBridge.readProp(be);
                    if (prop != null && prop.thrustDirLocal() != null) {
                        Vector3d d = prop.thrustDirLocal();
                        // A negative signed thrust flips the direction. A sail power of zero or
                        // below falls back to weight 1.
                        double sign = prop.thrustSigned() < 0.0 ? -1.0 : 1.0;
                        double weight = prop.sailPower() > 0f ? prop.sailPower() : 1.0;
                        thrusts.add(new BowGuess.Thrust(d.x * sign, d.y * sign, d.z * sign, weight));
                    }
                }
            }
        }

        /** Classify from full volume context, then install under the block budget (nearest master first). */
        void install(ServerLevel level, long tick) {
            ShipRecord r = this.r;
            int total = packed.size();
            Integer[] order = new Integer[total];
            for (int i = 0; i < total; i++)
                order[i] = i;
            boolean capped = outOfRange;
            // Above 65536 blocks, only the nearest 65536 to the master are kept, ranked by squared
            // distance in packed coordinates, or from 0 when the master does not pack. Long math
            // keeps the squares from overflowing.
            if (total > 65536) {
                int refPacked = r.pack(master);
                final int rx0 = refPacked < 0 ? 0 : PackedPos.dx(refPacked);
                final int ry0 = refPacked < 0 ? 0 : PackedPos.dy(refPacked);
                final int rz0 = refPacked < 0 ? 0 : PackedPos.dz(refPacked);
                Arrays.sort(order, Comparator.comparingLong(i -> {
                    int p = packed.getInt(i);
                    long dx = PackedPos.dx(p) - rx0;
                    long dy = PackedPos.dy(p) - ry0;
                    long dz = PackedPos.dz(p) - rz0;
                    return dx * dx + dy * dy + dz * dz;
                }));
                capped = true;
            }
            // Each distinct block is classified once, from its sample position. If that chunk is
            // no longer loaded, the block's default state is used.
            BattleSystem[] sys = new BattleSystem[blockList.size()];
            for (int i = 0; i < blockList.size(); i++) {
                BlockPos sample = samples.get(i);
                LevelChunk chunk = level.getChunkSource().getChunk(sample.getX() >> 4, sample.getZ() >> 4, false);
                BlockState state = chunk != null ? chunk.getBlockState(sample) : blockList.get(i).defaultBlockState();
                sys[i] = BlockInfo.classify(level, sample, state, chunk);
            }
            // All per-ship state tied to the old slots is wiped before the new slots go in, so no
            // stale pending, queued or fire entries apply to the new layout.
            r.store.clear();
            r.places.clear();
            r.bannerCells.clear();
            r.fireTouched.clear();
            r.separationWindow.clear();
            r.pending.clear();
            r.queued.clear();
            r.resetPaletteBlocks();
            for (int i = 0; i < Math.min(total, 65536); i++) {
                int src = order[i];
                int bi = blockIndex.getInt(src);
                r.store.add(packed.getInt(src), BlockInfo.id(blockList.get(bi)), sys[bi]);
            }
            r.store.setTaken(tick);
            r.capped = capped;
            r.newBlocks = 0;
            // Propellers still in the store, numbered fore to aft, then by starboard offset. Off-ground
            // ships decide their bow once, from propeller thrust or else the master's facing.
            ShipFrame f = r.frame();
            // Only propellers that survived the cap are numbered.
            List<Integer> props = new ArrayList<>();
            for (int i = 0; i < propellers.size(); i++)
                if (r.store.slotOf(propellers.getInt(i)) >= 0)
                    props.add(propellers.getInt(i));
            // The bow is set only once per record. If BowGuess finds no thrust direction, the bow
            // is taken as the opposite of the master's facing.
            if (!r.bowDecided && !r.ground()) {
                int guess = BowGuess.guess(thrusts);
                if (guess >= 0) {
                    r.bow = guess;
                    r.bowSource = 1;
                } else {
                    Direction b = masterFacing.getOpposite();
                    r.bow = ShipFrame.quarterOf(b.getStepX(), b.getStepZ());
                    r.bowSource = 0;
                }
                r.bowDecided = true;
                f = r.frame();
            }
            final ShipFrame sortFrame = f;
            // Sorted by descending fore offset and then by ascending starboard offset, so number 1
            // is the foremost propeller.
            props.sort(Comparator.<Integer>comparingInt(packedI -> -sortFrame.fore(PackedPos.dx(packedI), PackedPos.dz(packedI)))
                    .thenComparingInt(packedI -> sortFrame.stbd(PackedPos.dx(packedI), PackedPos.dz(packedI))));
            r.props.clear();
            for (int i = 0; i < props.size(); i++)
                r.props.add(new ShipRecord.Prop(i + 1, props.get(i)));
            r.shapeChanged();
            r.lostChanged();
        }
    }

    /** Counts counting blocks in the area that are not in the store, without changing the store. */
    static final class GrowthJob extends SectionWalk {
        /**
         * Counted blocks found in the area that have no store slot. Positions that cannot be
         * packed are not counted.
         */
        int count;

        GrowthJob(ShipRecord r, Area area) {
            super(r, area);
        }

        @Override
        void visit(ServerLevel level, LevelChunk chunk, int x, int y, int z, BlockState state) {
            if (!BlockInfo.counts(state, r.ground()))
                return;
            BlockPos pos = new BlockPos(x, y, z);
            if (r.ground() && !r.inGroundBox(pos))
                return;
            int pk = r.pack(pos);
            if (pk >= 0 && r.store.slotOf(pk) < 0)
                count++;
        }
    }

    /** Single-entry chunk memo for the block-by-block check walks. */
    static final class ChunkCache {
        private long key = Long.MIN_VALUE;
        @Nullable
        private LevelChunk chunk;

        @Nullable
        LevelChunk get(ServerLevel level, BlockPos pos) {
            // Chunk X goes in the high 32 bits and chunk Z in the low 32. The mask stops a
            // negative Z from changing the high half.
            long k = ((long) (pos.getX() >> 4) << 32) ^ ((pos.getZ() >> 4) & 0xFFFFFFFFL);
            if (k != key) {
                key = k;
                // A null result is cached too, so later lookups in the same missing chunk return
                // null without calling the chunk source again.
                chunk = level.getChunkSource().getChunk(pos.getX() >> 4, pos.getZ() >> 4, false);
            }
            return chunk;
        }
    }

}
