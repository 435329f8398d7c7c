/*
 * Keeps one saved map of crown stations for the whole server, keyed by dimension id and packed
 * block position and stored in the overworld's data storage. Placement checks holderOf and
 * ownerTotal, and the ticket validator asks keepsTicket when tickets come back. put and remove
 * mark the data dirty only when something changes. Each Station keeps its own copy of its picks
 * plus a count of the held prefix, and save and load carry every field through one list of
 * compound tags.
 */
package com.alsator.chunkloader;

import com.alsator.blockentity.SparkCrownBE;
import com.alsator.chunkloader.core.CrownRegion;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.LongPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;

import org.jetbrains.annotations.Nullable;

/**
 * Records every Spark Crown station: its owner, its region and the chunks it holds.
 * Crowns of every dimension live in this one registry, told apart by {@link #dimensionOf}.
 */
public final class CrownRegistry extends SavedData {

    private static final String FILE = "create_stats_spark_crowns";

    /**
     * One station, keyed by dimension|pos. Only the first {@code held} picks are held.
     */
    public record Station(String dimension, long pos, @Nullable UUID owner,
                          int regionX, int regionZ, long[] picks, int held) {
        public Station(String dimension, long pos, @Nullable UUID owner,
                       int regionX, int regionZ, long[] picks, int held) {
            this.dimension = dimension;
            this.pos = pos;
            this.owner = owner;
            this.regionX = regionX;
            this.regionZ = regionZ;
            // Copying the array keeps later edits to the caller's array out of the registry; a
            // null array becomes an empty one.
            this.picks = picks == null ? new long[0] : picks.clone();
            // held is clamped to 0..picks.length, so holds never reads past the array: held 5 with
            // 3 picks becomes 3, and held -1 becomes 0.
            this.held = Math.max(0, Math.min(held, this.picks.length));
        }

        public boolean holds(long pick) {
            // Scans only the held prefix; picks at or beyond held never count.
            for (int i = 0; i < held; i++) if (picks[i] == pick) return true;
            return false;
        }
    }

    /**
     * Keyed by keyOf(dimension, pos), so each position in each dimension has at most one station.
     */
    private final Map<String, Station> stations = new HashMap<>();

    public static CrownRegistry get(ServerLevel level) {
        return get(level.getServer());
    }

    public static CrownRegistry get(MinecraftServer server) {
        // Pinned to the overworld so every dimension reads and writes one dictionary.
        DimensionDataStorage storage = server.overworld().getDataStorage();
        // Creates an empty registry on first use and otherwise loads the saved file, so both get
        // overloads share one instance per server.
        return storage.computeIfAbsent(new SavedData.Factory<>(CrownRegistry::new, CrownRegistry::load), FILE);
    }

    public static String keyOf(String dimension, long pos) {
        // The dimension id and packed position joined with a bar; this string is the map key
        // everywhere.
        return dimension + "|" + pos;
    }

    public static String dimensionOf(ServerLevel level) {
        return level.dimension().location().toString();
    }

    /**
     * Is the crown still at this position? An unloaded position is assumed yes.
     */
    public static boolean stationStillAt(ServerLevel level, long pos) {
        BlockPos at = BlockPos.of(pos);
        // False only when the chunk is loaded and the block entity there is not a SparkCrownBE.
        return !level.isLoaded(at) || level.getBlockEntity(at) instanceof SparkCrownBE;
    }

    public @Nullable Station at(String dimension, long pos) {
        return stations.get(keyOf(dimension, pos));
    }

    /**
     * The station standing on this region. Stations in the region that fail {@code exceptPos}
     * are dropped from the registry as stale; a null predicate accepts the first one found.
     */
    public @Nullable Station holderOf(String dimension, int regionX, int regionZ,
                                      @Nullable LongPredicate exceptPos) {
        List<String> stale = new ArrayList<>();
        Station found = null;
        // Iteration follows HashMap order and stops at the first match, so only failing stations
        // met before that match are removed.
        for (var e : stations.entrySet()) {
            Station s = e.getValue();
            if (!s.dimension().equals(dimension) || s.regionX() != regionX || s.regionZ() != regionZ) continue;
            // A null predicate accepts any station in the region; otherwise a failing station is
            // queued as stale.
            if (exceptPos == null || exceptPos.test(s.pos())) { found = s; break; }
            stale.add(e.getKey());
        }
        // Removal waits until after the loop so the map is not changed while its entry set is
        // being iterated.
        if (!stale.isEmpty()) {
            stale.forEach(stations::remove);
            setDirty();
        }
        return found;
    }

    /** How many picks a player has across every station. */
    public int ownerTotal(@Nullable UUID owner) {
        if (owner == null) return 0;
        int total = 0;
        // Counts every pick a station lists, not just the held ones: a station with 4 picks and
        // held 2 adds 4.
        for (Station s : stations.values()) if (owner.equals(s.owner())) total += s.picks().length;
        return total;
    }

    /**
     * Every held pick inside this chunk box in the given dimension, except those of the
     * station at exceptPos.
     */
    public long[] heldIn(String dimension, int minX, int minZ, int maxX, int maxZ, long exceptPos) {
        LongArrayList out = new LongArrayList();
        for (Station s : stations.values()) {
            // Skips other dimensions and the excluded station; a position that no station has
            // excludes nothing.
            if (!s.dimension().equals(dimension) || s.pos() == exceptPos) continue;
            for (int i = 0; i < s.held(); i++) {
                long pick = s.picks()[i];
                int x = CrownRegion.x(pick);
                int z = CrownRegion.z(pick);
                // Bounds are half-open: minX and minZ are inside the box, while maxX and maxZ are
                // not.
                if (x >= minX && x < maxX && z >= minZ && z < maxZ) out.add(pick);
            }
        }
        return out.toLongArray();
    }

    /** How many stations a player owns. */
    public int stationsOf(@Nullable UUID owner) {
        if (owner == null) return 0;
        int n = 0;
        for (Station s : stations.values()) if (owner.equals(s.owner())) n++;
        return n;
    }

    public void put(Station station) {
        String key = keyOf(station.dimension(), station.pos());
        Station previous = stations.get(key);
        // Dimension and pos already match through the key, so an unchanged station is ignored and
        // the data is not marked dirty.
        if (previous != null && previous.held() == station.held()
                && previous.regionX() == station.regionX() && previous.regionZ() == station.regionZ()
                && Objects.equals(previous.owner(), station.owner())
                && Arrays.equals(previous.picks(), station.picks())) return;
        stations.put(key, station);
        setDirty();
    }

    public void remove(String dimension, long pos) {
        // Only an actual removal marks the data dirty.
        if (stations.remove(keyOf(dimension, pos)) != null) setDirty();
    }

    /**
     * Whether the station recorded at pos holds this pick, as answered to the ticket controller.
     */
    public boolean keepsTicket(String dimension, long pos, long pick) {
        Station s = at(dimension, pos);
        // With no station recorded at pos, the answer is false, so validate drops the ticket.
        return s != null && s.holds(pick);
    }

    private static CrownRegistry load(CompoundTag tag, HolderLookup.Provider lookupProvider) {
        CrownRegistry registry = new CrownRegistry();
        ListTag list = tag.getList("Stations", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.getCompound(i);
            long pos = t.getLong("Pos");
            String dimension = t.getString("Dim");
            // Missing tags read as empty or zero: no Picks gives an empty array, and no Held gives
            // 0, which the Station constructor then clamps.
            long[] picks = t.getLongArray("Picks");
            // Records without a Region array fall back to the region of their position.
            int[] region = t.getIntArray("Region");
            registry.stations.put(keyOf(dimension, pos), new Station(dimension, pos,
                    t.hasUUID("Owner") ? t.getUUID("Owner") : null,
                    region.length == 2 ? region[0] : CrownRegion.regionOf(BlockPos.getX(pos) >> 4),
                    region.length == 2 ? region[1] : CrownRegion.regionOf(BlockPos.getZ(pos) >> 4),
                    picks, t.getInt("Held")));
        }
        return registry;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookupProvider) {
        ListTag list = new ListTag();
        for (Station s : stations.values()) {
            CompoundTag t = new CompoundTag();
            t.putString("Dim", s.dimension());
            t.putLong("Pos", s.pos());
            if (s.owner() != null) t.putUUID("Owner", s.owner());
            // Region is always written, so reloaded records never need the position-based
            // fallback.
            t.putIntArray("Region", new int[]{s.regionX(), s.regionZ()});
            t.putLongArray("Picks", s.picks());
            t.putInt("Held", s.held());
            list.add(t);
        }
        tag.put("Stations", list);
        return tag;
    }
}
