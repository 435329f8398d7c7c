/*
 * Turns a stored target id into a matcher the scan can query, and lists every searchable target as
 * tuner rows. Two fixed ids stand for air pockets and fluids. Any other id becomes an Ore only
 * when three things hold: SeismicCatalog accepts it as an ore id, it parses as a resource
 * location, and the level's block registry holds that tag with at least one member. stations
 * applies the same acceptance rule and sorts the result with SeismicCatalog.compare, while sample
 * picks a representative block for an ore row's name and icon. The Target implementations are what
 * the per-block scan calls, and they only read block and section state.
 */
package com.alsator.seismic;

import com.alsator.tuner.TunerStation;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;

import org.jetbrains.annotations.Nullable;

/**
 * What the scanner can search for, as data.
 *
 * <p>A target is anything a block can match: an ore block tag, or one of the
 * two special cavities. Ores are enumerated from the tags the loaded data
 * actually defines, and an unknown id simply matches nothing.</p>
 */
public final class SeismicTargets {
    static final String VOIDS_ICON = "minecraft:pointed_dripstone";
    static final String LIQUIDS_ICON = "minecraft:lava_bucket";

    private SeismicTargets() {
    }

    /** Target id → target, or {@code null} when it names nothing searchable. */
    @Nullable
    public static Target resolve(Level level, @Nullable String id) {
        // An unset id resolves to no target rather than failing, so callers can treat "nothing
        // selected" and "nothing matchable" alike.
        if (id == null || id.isEmpty()) {
            return null;
        }
        if ("create_stats:voids".equals(id)) {
            return Voids.INSTANCE;
        }
        if ("create_stats:liquids".equals(id)) {
            return Liquids.INSTANCE;
        }
        // Every id other than the two special ones must pass oreTag; an id the catalog rejects or
        // that does not parse yields null here.
        TagKey<Block> tag = oreTag(id);
        if (tag == null) {
            return null;
        }
        // A tag the loaded data defines but leaves empty also resolves to null, so a stored id
        // quietly stops matching when the data lacks it. Each call builds a new Ore, and because
        // Ore is a record, two of them compare equal when their id and tag match.
        Optional<HolderSet.Named<Block>> set = blocks(level).getTag(tag);
        return set.isPresent() && set.get().size() > 0 ? new Ore(id, tag) : null;
    }

    /** Whether an id is empty or names a searchable target. */
    public static boolean valid(Level level, String id) {
        // The empty string counts as a valid choice meaning no target. id must be non-null, since
        // isEmpty is called on it first.
        return id.isEmpty() || resolve(level, id) != null;
    }

    /** Every target the loaded data makes searchable, as channel-list rows. */
    public static List<TunerStation> stations(Level level) {
        List<String> ids = new ArrayList<>();
        ids.add("create_stats:voids");
        ids.add("create_stats:liquids");
        // Only tags the catalog treats as ore ids and that have members become rows, which is the
        // same test resolve applies, so every listed id resolves.
        blocks(level).getTags()
                .filter(tag -> isOreTag(tag.getFirst()) && tag.getSecond().size() > 0)
                .map(tag -> tag.getFirst().location().toString())
                .forEach(ids::add);
        // The special ids are added before sorting, so their position is whatever
        // SeismicCatalog.compare gives them rather than necessarily first.
        ids.sort(SeismicCatalog::compare);

        List<TunerStation> out = new ArrayList<>(ids.size());
        // order is the row's index in the sorted list: 0 for the first id, 1 for the next, and so
        // on.
        int order = 0;
        for (String id : ids) {
            out.add(station(level, id, order++));
        }
        return out;
    }

    private static TunerStation station(Level level, String id, int order) {
        // Setting the top byte to 0xFF makes the catalog colour fully opaque whatever alpha it
        // carried.
        int colour = 0xFF000000 | SeismicCatalog.colour(id, 0);
        if ("create_stats:voids".equals(id)) {
            return new TunerStation(id, "block.create_stats.seismic_scanner.target.voids",
                    SeismicCatalog.subLabel(id), VOIDS_ICON, colour,
                    32, 0, order);
        }
        if ("create_stats:liquids".equals(id)) {
            return new TunerStation(id, "block.create_stats.seismic_scanner.target.liquids",
                    SeismicCatalog.subLabel(id), LIQUIDS_ICON, colour,
                    32, 0, order);
        }

        // Ore rows take their name and icon from a sample block. When none is found, the raw id
        // stands in as the name and no item key is used for the icon.
        Block sample = sample(level, id);
        String name = sample == null ? id
                : sample.getDescriptionId();
        String icon = sample == null ? ""
                : BuiltInRegistries.ITEM.getKey(sample.asItem()).toString();
        return new TunerStation(id, name, SeismicCatalog.subLabel(id), icon, colour,
                32, 0, order);
    }

    /**
     * A block this target stands for, for drawing its icon.
     *
     * <p>Prefers the block whose path is the ore name plus {@code _ore}, then
     * the first member that is not a deepslate variant, then any member of the
     * tag.</p>
     *
     * <p>Returns {@code null} when the target matches no block.</p>
     */
    @Nullable
    public static Block sample(Level level, String id) {
        // Mirrors resolve's checks, so an id that would not resolve never yields a sample.
        TagKey<Block> tag = oreTag(id);
        if (tag == null) {
            return null;
        }
        Optional<HolderSet.Named<Block>> set = blocks(level).getTag(tag);
        if (set.isEmpty() || set.get().size() == 0) {
            return null;
        }
        // Walks the tag once, keeping its first member and its first non-deepslate member while
        // looking for an exact name. A member whose registry path equals the catalog's ore path
        // with _ore appended is returned at once.
        String preferred = SeismicCatalog.orePath(id) + "_ore";
        Block fallback = null;
        Block anyOre = null;
        for (Holder<Block> holder : set.get()) {
            Block block = holder.value();
            String path = BuiltInRegistries.BLOCK.getKey(block).getPath();
            if (path.equals(preferred)) {
                return block;
            }
            if (fallback == null) {
                fallback = block;
            }
            // deepslate_ is tested only as a path prefix; a member with deepslate elsewhere in its
            // path still counts as a plain ore.
            if (anyOre == null && !path.startsWith("deepslate_")) {
                anyOre = block;
            }
        }
        // With no exact match, the first member not starting with deepslate_ wins; if every member
        // does, the first member in tag order is used.
        return anyOre != null ? anyOre : fallback;
    }

    @Nullable
    static TagKey<Block> oreTag(String id) {
        if (!SeismicCatalog.isOre(id)) {
            return null;
        }
        // tryParse returns null for a malformed location instead of throwing, and oreTag passes
        // that on as no tag.
        ResourceLocation rl = ResourceLocation.tryParse(id);
        return rl == null ? null : TagKey.create(Registries.BLOCK, rl);
    }

    /** Whether a block tag counts as an ore tag. */
    private static boolean isOreTag(TagKey<Block> tag) {
        return SeismicCatalog.isOre(tag.location().toString());
    }

    private static Registry<Block> blocks(Level level) {
        // Reads through the level's registry access, so tags reflect the data loaded into that
        // level. registryOrThrow throws when the block registry is absent.
        return level.registryAccess().registryOrThrow(Registries.BLOCK);
    }

    // ========================================================================
    // Matching — the only part of a target the hot scan calls
    // ========================================================================

    /** What a target matches, as the scan asks it. */
    public interface Target {
        String id();

        /**
         * Whether this section might hold the target. May be loose — a section
         * it reports as possible and turns out to lack is wasted work, never a
         * wrong answer.
         */
        boolean maybeIn(LevelChunkSection section);

        /**
         * What kind of match {@code state} is, or {@code -1} for none. For
         * liquids, lava is tested before water.
         */
        int kindOf(BlockState state);

        /**
         * The heightmap used for this target, or {@code null} for none.
         * {@code MOTION_BLOCKING_NO_LEAVES} for voids, {@code OCEAN_FLOOR} for
         * liquids.
         */
        @Nullable
        Heightmap.Types cover();

        /** Whether diagonal neighbours count for this target; {@code true} for ores only. */
        boolean diagonal();
    }

    /**
     * Matches air: every air block reads as kind 0, and only orthogonal neighbours join it.
     */
    private static final class Voids implements Target {
        static final Voids INSTANCE = new Voids();

        @Override
        public String id() {
            return "create_stats:voids";
        }

        @Override
        public boolean maybeIn(LevelChunkSection section) {
            // A section that is all air is reported at once; otherwise maybeHas asks whether any
            // state the section may contain is air.
            return section.hasOnlyAir() || section.maybeHas(BlockBehaviour.BlockStateBase::isAir);
        }

        @Override
        public int kindOf(BlockState state) {
            return state.isAir() ? 0 : -1;
        }

        @Override
        public Heightmap.Types cover() {
            return Heightmap.Types.MOTION_BLOCKING_NO_LEAVES;
        }

        @Override
        public boolean diagonal() {
            return false;
        }
    }

    /**
     * Matches any block carrying a fluid and splits it into kind 0 for lava and kind 1 for water,
     * so the two are reported as separate kinds.
     */
    private static final class Liquids implements Target {
        static final Liquids INSTANCE = new Liquids();

        @Override
        public String id() {
            return "create_stats:liquids";
        }

        @Override
        public boolean maybeIn(LevelChunkSection section) {
            // An all-air section can hold no fluid, so it is ruled out before the palette test.
            return !section.hasOnlyAir()
                    && section.maybeHas(state -> !state.getFluidState().isEmpty());
        }

        @Override
        public int kindOf(BlockState state) {
            FluidState fluid = state.getFluidState();
            // Source, flowing, or a waterlogged block — every form reads the
            // same. Lava is tested first.
            if (fluid.isEmpty()) {
                return -1;
            }
            if (fluid.is(FluidTags.LAVA)) {
                return 0;
            }
            // A fluid in neither tag counts as no match and returns -1.
            return fluid.is(FluidTags.WATER) ? 1 : -1;
        }

        @Override
        public Heightmap.Types cover() {
            return Heightmap.Types.OCEAN_FLOOR;
        }

        @Override
        public boolean diagonal() {
            return false;
        }
    }

    /**
     * Matches any block in the tag as kind 0. It is the only target whose finds join across
     * diagonals and the only one with no heightmap.
     */
    private record Ore(String id, TagKey<Block> tag) implements Target {
        @Override
        public boolean maybeIn(LevelChunkSection section) {
            // Follows the same pattern as Liquids: all-air sections are skipped, then the palette
            // is asked for a state in the tag.
            return !section.hasOnlyAir() && section.maybeHas(state -> state.is(tag));
        }

        @Override
        public int kindOf(BlockState state) {
            return state.is(tag) ? 0 : -1;
        }

        @Override
        public Heightmap.Types cover() {
            return null;
        }

        @Override
        public boolean diagonal() {
            return true;
        }
    }
}
