/*
 * Holds a snapshot of the blocks in a box around an observer block. Each cell of a dx by dy by dz
 * grid stores an index into a block-state palette whose entry 0 is air. A parallel bit set marks
 * which cells held a block in the baseline, and comparing the two gives counts of present, missing
 * and new blocks. An optional cannon model keeps world positions as packed longs with their own
 * palette and per-position indices. Builder fills the grid during a scan, and toNbt and fromNbt
 * carry the whole snapshot, cannon model included, through NBT.
 */
package com.alsator.battle;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * 观察点周围结构的体素快照.
 *
 * <p>3D 网格 + 调色板 + baseline 位集, 外加可选的炮位模型
 * (炮位坐标 / 调色板 / 下标分开存放). 可与 NBT 往返.
 */
public final class DamageObserverVoxelMap {

    /** 观察方块在世界里的位置. */
    public final BlockPos observerPos;

    /** 网格最小角的世界坐标. */
    public final BlockPos minCorner;

    /** 尺寸 (方块数). */
    public final int dx;
    public final int dy;
    public final int dz;

    /** 调色板: 索引 0 为 AIR. */
    public final BlockState[] palette;

    /** 扁平索引 {@code (x + dx * (y + dy * z))} → palette 下标 (air=0). */
    public final int[] paletteIndices;

    /** baseline present 位集 (长度 = dx*dy*dz). */
    public final BitSet baselineMask;

    /** 采集时的游戏刻. */
    public final long capturedTick;

    /** 观察点名称. */
    public final String observerName;
    /** 观察点分类 key. */
    public final String observerCategory;

    /** 炮位模型 · 为空表示没有. */
    public BlockState[] cannonPalette;
    /**
     * cannonIndices[i] is the cannonPalette slot for the position packed in cannonPositions[i];
     * setCannonModel sets or clears all three arrays together.
     */
    public int[] cannonIndices;
    public long[] cannonPositions;

    /**
     * Arrays and the bit set are stored as passed, so paletteIndices should hold volume() entries
     * laid out as indexFor computes; null names become empty strings so toNbt can always write
     * them.
     */
    public DamageObserverVoxelMap(BlockPos observerPos, BlockPos minCorner,
                                  int dx, int dy, int dz,
                                  BlockState[] palette, int[] paletteIndices,
                                  BitSet baselineMask, long capturedTick,
                                  String observerName, String observerCategory) {
        this.observerPos = observerPos;
        this.minCorner = minCorner;
        this.dx = dx; this.dy = dy; this.dz = dz;
        this.palette = palette;
        this.paletteIndices = paletteIndices;
        this.baselineMask = baselineMask;
        this.capturedTick = capturedTick;
        this.observerName = observerName == null ? "" : observerName;
        this.observerCategory = observerCategory == null ? "" : observerCategory;
    }

    /** 网格体积 (方格数). */
    public int volume() { return dx * dy * dz; }

    /** 扁平索引. */
    public int indexFor(int x, int y, int z) {
        // X varies fastest, then y, then z: in a 4×3×2 grid, cell (1,2,1) maps to 1 + 4 * (2 + 3 *
        // 1) = 21.
        return x + dx * (y + dy * z);
    }

    /** 当前"有方块"的格子数. */
    public int presentCount() {
        int n = 0;
        // Any non-zero index counts, because slot 0 is reserved for air.
        for (int i : paletteIndices) if (i > 0) n++;
        return n;
    }

    /**
     * 缺块数 · baseline 里有但现在是空气的格子.
     */
    public int missingCount() {
        int n = 0;
        for (int i = 0; i < paletteIndices.length; i++) {
            // The loop runs over paletteIndices, so baseline bits beyond its length are never
            // looked at.
            if (baselineMask.get(i) && paletteIndices[i] == 0) n++;
        }
        return n;
    }

    /** 新增数 · 现在有方块但 baseline 没有. */
    public int newCount() {
        int n = 0;
        for (int i = 0; i < paletteIndices.length; i++) {
            // BitSet.get returns false for bits never set, so any filled cell without a baseline
            // mark counts as new.
            if (!baselineMask.get(i) && paletteIndices[i] > 0) n++;
        }
        return n;
    }

    /** 炮位模型是否存在. */
    public boolean hasCannonModel() {
        // At least one position is required; cannonIndices and cannonPalette only need to be
        // non-null, their lengths are not compared here.
        return cannonPositions != null && cannonPositions.length > 0
                && cannonIndices != null && cannonPalette != null;
    }

    /** 写入炮位模型 · 炮位与对应 BlockState 分离存放; 空或 null 时清除. */
    public void setCannonModel(Map<BlockPos, BlockState> cannons) {
        // Clearing all three arrays makes hasCannonModel false, so toNbt then writes no CM tag.
        if (cannons == null || cannons.isEmpty()) {
            this.cannonPositions = null;
            this.cannonIndices = null;
            this.cannonPalette = null;
            return;
        }
        int n = cannons.size();
        long[] positions = new long[n];
        int[] indices = new int[n];
        List<BlockState> list = new ArrayList<>();
        // lookup gives each distinct state one slot in first-seen order; states A, B, A give
        // palette [A, B] and indices [0, 1, 0].
        Map<BlockState, Integer> lookup = new HashMap<>();
        int i = 0;
        for (Map.Entry<BlockPos, BlockState> e : cannons.entrySet()) {
            // Position i and index i come from the same entry in one pass, so they stay paired
            // whatever order the map iterates in.
            positions[i] = e.getKey().asLong();
            BlockState st = e.getValue();
            Integer idx = lookup.get(st);
            if (idx == null) {
                idx = list.size();
                list.add(st);
                lookup.put(st, idx);
            }
            indices[i] = idx;
            i++;
        }
        this.cannonPositions = positions;
        this.cannonIndices = indices;
        // Unlike the grid palette, this one has no reserved air slot at 0.
        this.cannonPalette = list.toArray(new BlockState[0]);
    }

    // ─── NBT 往返 ─────────────────────────────────────────────

    public CompoundTag toNbt(HolderLookup.Provider registries) {
        // Every key written here must match the key read back in fromNbt.
        CompoundTag tag = new CompoundTag();
        tag.putLong("Pos", observerPos.asLong());
        tag.putLong("Min", minCorner.asLong());
        tag.putInt("Dx", dx);
        tag.putInt("Dy", dy);
        tag.putInt("Dz", dz);
        tag.putLong("Tick", capturedTick);
        tag.putString("Name", observerName);
        tag.putString("Cat", observerCategory);

        ListTag palList = new ListTag();
        // 跳过 palette[0] (AIR, 重建时固定写回)
        for (int i = 1; i < palette.length; i++) {
            palList.add(NbtUtils.writeBlockState(palette[i]));
        }
        tag.put("Palette", palList);

        // Indices are written unchanged, so they still count the skipped air slot; fromNbt
        // restores that offset by putting air back at 0.
        tag.putIntArray("Idx", paletteIndices);
        // toLongArray drops trailing zero words, so the stored array may be shorter than the grid
        // needs; BitSet.valueOf gives back the same bits.
        tag.putLongArray("Baseline", baselineMask.toLongArray());

        // The cannon palette is written in full from index 0 inside a nested CM compound.
        if (hasCannonModel()) {
            CompoundTag cm = new CompoundTag();
            ListTag cPal = new ListTag();
            for (BlockState st : cannonPalette) cPal.add(NbtUtils.writeBlockState(st));
            cm.put("Pal", cPal);
            cm.putIntArray("Idx", cannonIndices);
            cm.putLongArray("Pos", cannonPositions);
            tag.put("CM", cm);
        }
        return tag;
    }

    /**
     * Missing keys read back as zero, empty strings or empty arrays through the CompoundTag
     * getters, so a tag without CM gives a map with no cannon model.
     */
    public static DamageObserverVoxelMap fromNbt(CompoundTag tag, HolderLookup.Provider registries) {
        BlockPos obs = BlockPos.of(tag.getLong("Pos"));
        BlockPos min = BlockPos.of(tag.getLong("Min"));
        int dx = tag.getInt("Dx");
        int dy = tag.getInt("Dy");
        int dz = tag.getInt("Dz");
        long tick = tag.getLong("Tick");
        String name = tag.getString("Name");
        String cat = tag.getString("Cat");

        // 10 is the NBT compound type id; getList returns an empty list when the stored elements
        // are of another type.
        ListTag palList = tag.getList("Palette", 10);
        // One extra slot so stored entry i lands at pal[i + 1], matching the indices written by
        // toNbt.
        BlockState[] pal = new BlockState[palList.size() + 1];
        pal[0] = Blocks.AIR.defaultBlockState();
        for (int i = 0; i < palList.size(); i++) {
            // Block ids are resolved against the block registry from the caller's provider;
            // lookupOrThrow throws if that registry is absent.
            pal[i + 1] = NbtUtils.readBlockState(
                    registries.lookupOrThrow(Registries.BLOCK),
                    palList.getCompound(i));
        }

        int[] idx = tag.getIntArray("Idx");
        BitSet baseline = BitSet.valueOf(tag.getLongArray("Baseline"));

        DamageObserverVoxelMap out = new DamageObserverVoxelMap(
                obs, min, dx, dy, dz, pal, idx, baseline, tick, name, cat);

        // The fields are assigned directly rather than through setCannonModel, so the saved
        // palette order and indices are kept as they were.
        if (tag.contains("CM", 10)) {
            CompoundTag cm = tag.getCompound("CM");
            ListTag cPal = cm.getList("Pal", 10);
            BlockState[] cannonPal = new BlockState[cPal.size()];
            for (int i = 0; i < cPal.size(); i++) {
                cannonPal[i] = NbtUtils.readBlockState(
                        registries.lookupOrThrow(Registries.BLOCK),
                        cPal.getCompound(i));
            }
            out.cannonPalette = cannonPal;
            out.cannonIndices = cm.getIntArray("Idx");
            out.cannonPositions = cm.getLongArray("Pos");
        }
        return out;
    }

    /** Builder · 扫描流程的便利封装. */
    public static final class Builder {
        private final BlockPos observerPos;
        private final BlockPos minCorner;
        private final int dx, dy, dz;
        /**
         * All zeros at start, so every cell is air until setBlock writes it.
         */
        private final int[] indices;
        private final BitSet baseline;
        private final List<BlockState> palette = new ArrayList<>();
        /**
         * Air is placed at palette slot 0 but never entered in this lookup, since setBlock ignores
         * air.
         */
        private final Map<BlockState, Integer> paletteLookup = new HashMap<>();
        private String name = "";
        private String category = "";

        public Builder(BlockPos observerPos, BlockPos minCorner, int dx, int dy, int dz) {
            this.observerPos = observerPos;
            this.minCorner = minCorner;
            this.dx = dx; this.dy = dy; this.dz = dz;
            this.indices = new int[dx * dy * dz];
            this.baseline = new BitSet(dx * dy * dz);
            this.palette.add(Blocks.AIR.defaultBlockState());
        }

        public Builder name(String s) { this.name = s == null ? "" : s; return this; }
        public Builder category(String s) { this.category = s == null ? "" : s; return this; }

        /**
         * Same layout as indexFor, so the built indices line up with the map's.
         */
        public int flatIndex(int lx, int ly, int lz) { return lx + dx * (ly + dy * lz); }
        public boolean inBounds(int lx, int ly, int lz) {
            return lx >= 0 && lx < dx && ly >= 0 && ly < dy && lz >= 0 && lz < dz;
        }

        public void markBaseline(int lx, int ly, int lz) {
            // Out-of-range coordinates are dropped without an error.
            if (inBounds(lx, ly, lz)) baseline.set(flatIndex(lx, ly, lz));
        }

        public void setBlock(int lx, int ly, int lz, BlockState state) {
            if (!inBounds(lx, ly, lz)) return;
            // Null and air leave the cell as it was, so passing air never clears a block written
            // earlier; a second real state overwrites the first.
            if (state == null || state.isAir()) return;
            Integer idx = paletteLookup.get(state);
            if (idx == null) {
                idx = palette.size();
                palette.add(state);
                paletteLookup.put(state, idx);
            }
            indices[flatIndex(lx, ly, lz)] = idx;
        }

        public DamageObserverVoxelMap build(long tick) {
            // The index array and bit set are passed by reference, so later setBlock or
            // markBaseline calls also change the built map's grid; the palette is copied into a
            // new array here.
            return new DamageObserverVoxelMap(observerPos, minCorner, dx, dy, dz,
                    palette.toArray(new BlockState[0]), indices, baseline, tick, name, category);
        }
    }
}
