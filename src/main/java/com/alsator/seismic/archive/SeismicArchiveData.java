/*
 * Stores the SeismicArchive as one byte array in the level's saved data, and starts an empty
 * archive when none is stored or the stored one cannot be decoded. touched must be called after
 * the archive changes; it marks the data dirty only when the revision has moved, and save then
 * re-encodes the whole archive.
 */
package com.alsator.seismic.archive;

import com.alsator.CreateStats;

import java.io.IOException;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Saved-data persistence for the survey's {@link SeismicArchive}.
 */
public final class SeismicArchiveData extends SavedData {

    static final String FILE = "create_stats_seismic_archive";

    private final SeismicArchive archive;
    /**
     * No real revision ever equals Long.MIN_VALUE, so the first touched call always marks the data
     * dirty.
     */
    private long savedRevision = Long.MIN_VALUE;

    private SeismicArchiveData(SeismicArchive archive) {
        this.archive = archive;
    }

    public static SeismicArchiveData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
            new SavedData.Factory<>(() -> new SeismicArchiveData(new SeismicArchive()),
                SeismicArchiveData::load),
            FILE);
    }

    public SeismicArchive archive() {
        return archive;
    }

    /** mark dirty whenever the revision has moved */
    public void touched() {
        if (archive.revision() != savedRevision) {
            savedRevision = archive.revision();
            setDirty();
        }
    }

    private static SeismicArchiveData load(CompoundTag tag, HolderLookup.Provider registries) {
        // A missing or wrongly typed entry gives an empty archive, and a decode failure is logged
        // and also falls back to empty, so the next save overwrites the unreadable bytes.
        if (!tag.contains("Archive", Tag.TAG_BYTE_ARRAY)) {
            return new SeismicArchiveData(new SeismicArchive());
        }
        try {
            return new SeismicArchiveData(ArchiveCodec.decode(tag.getByteArray("Archive")));
        } catch (IOException e) {
            CreateStats.LOGGER.warn("[Seismic] the survey archive could not be read and starts empty: {}", e.toString());
            return new SeismicArchiveData(new SeismicArchive());
        }
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putByteArray("Archive", ArchiveCodec.encode(archive));
        return tag;
    }
}
