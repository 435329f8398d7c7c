/*
 * Holds one scanner's settings and the results of its last scan, and converts them to NBT for
 * saving and to a byte buffer for the network. The radius and interval setters clamp their input.
 * The radius cap depends on the unlock flag, so setRadiusUnlocked(true) must be called before a
 * radius above 64 can be set. A source is enabled unless its id is in disabledSources, and those
 * ids are the same strings used as keys in discoveredSources. The network form carries only mode,
 * radius, unlock flag and interval; discovered sources, disabled ids and lastScanTick travel only
 * through NBT.
 */
package com.alsator.blockentity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;

/**
 * Scanning configuration: mode, radius, auto interval and per-source state.
 * The radius is capped at 64 unless unlocked, then at 512.
 */
public class ScanSettings {

    /**
     * save stores the constant's name, but encode and decode send its ordinal, so both network
     * sides need the same constant order.
     */
    public enum ScanMode { MANUAL, AUTO }

    private ScanMode scanMode = ScanMode.MANUAL;
    private int scanRadius = 8;
    private boolean radiusUnlocked = false;
    /**
     * At 20 ticks per second, as getAutoIntervalSeconds assumes, the default of 100 ticks is 5
     * seconds.
     */
    private int autoIntervalTicks = 100;
    private long lastScanTick = 0;

    /** Sources the user has DISABLED — everything else is on. */
    private final Set<String> disabledSources = new HashSet<>();

    /** Per-source data from the last scan. Key = sourceId string. */
    public static class DiscoveredSource {
        public final String sourceId;
        public BlockPos pos;
        public String sourceType;
        public boolean active;
        public long lastSeenTick;
        // Channel id, label and latest value
        public final List<ChannelSnapshot> channels = new ArrayList<>();

        public DiscoveredSource(String sourceId, BlockPos pos, String sourceType) {
            this.sourceId = sourceId;
            this.pos = pos;
            this.sourceType = sourceType;
            this.active = true;
            this.lastSeenTick = 0;
        }

        /**
         * Writes its channels as a nested list under "Ch", in list order, so load rebuilds them in
         * the same order.
         */
        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putString("Id", sourceId);
            tag.putLong("Pos", pos.asLong());
            tag.putString("Type", sourceType);
            tag.putBoolean("Active", active);
            tag.putLong("Seen", lastSeenTick);
            ListTag chList = new ListTag();
            for (ChannelSnapshot ch : channels) chList.add(ch.save());
            tag.put("Ch", chList);
            return tag;
        }

        /**
         * Missing keys read as an empty string, 0 or false, so a bare tag yields an id of "" at
         * the position decoded from 0.
         */
        public static DiscoveredSource load(CompoundTag tag) {
            DiscoveredSource s = new DiscoveredSource(
                    tag.getString("Id"),
                    BlockPos.of(tag.getLong("Pos")),
                    tag.getString("Type")
            );
            s.active = tag.getBoolean("Active");
            s.lastSeenTick = tag.getLong("Seen");
            // A tag without a "Ch" list loads with no channels instead of failing.
            if (tag.contains("Ch", Tag.TAG_LIST)) {
                ListTag chList = tag.getList("Ch", Tag.TAG_COMPOUND);
                for (int j = 0; j < chList.size(); j++) {
                    s.channels.add(ChannelSnapshot.load(chList.getCompound(j)));
                }
            }
            return s;
        }
    }

    /** Lightweight channel info. */
    public static class ChannelSnapshot {
        public final String channelId;
        public String label;
        public float latestValue;

        public ChannelSnapshot(String channelId, String label, float latestValue) {
            this.channelId = channelId;
            this.label = label;
            this.latestValue = latestValue;
        }

        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putString("Id", channelId);
            tag.putString("L", label);
            tag.putFloat("V", latestValue);
            return tag;
        }

        public static ChannelSnapshot load(CompoundTag tag) {
            return new ChannelSnapshot(
                    tag.getString("Id"),
                    tag.getString("L"),
                    tag.getFloat("V")
            );
        }
    }

    /**
     * A LinkedHashMap keeps sources in first-discovery order, which getEnabledSources, save and
     * load all preserve.
     */
    private final LinkedHashMap<String, DiscoveredSource> discoveredSources = new LinkedHashMap<>();

    // ─── Getters / Setters ───

    public ScanMode getScanMode() { return scanMode; }
    public void setScanMode(ScanMode mode) { this.scanMode = mode; }

    public int getScanRadius() { return scanRadius; }
    public void setScanRadius(int radius) {
        // For example, a locked request for 100 becomes 64, a request for 2 becomes 4, and an
        // unlocked request for 600 becomes 512.
        int max = radiusUnlocked ? 512 : 64;
        this.scanRadius = Math.max(4, Math.min(max, radius));
    }

    public boolean isRadiusUnlocked() { return radiusUnlocked; }
    public void setRadiusUnlocked(boolean unlocked) {
        this.radiusUnlocked = unlocked;
        // Relocking cuts a radius above 64 down to 64, but unlocking never raises the radius by
        // itself.
        if (!unlocked && scanRadius > 64) scanRadius = 64;
    }

    public int getAutoIntervalTicks() { return autoIntervalTicks; }
    /**
     * Keeps the interval between 20 and 1200 ticks, which is 1 to 60 seconds.
     */
    public void setAutoIntervalTicks(int ticks) { this.autoIntervalTicks = Math.max(20, Math.min(1200, ticks)); }

    public float getAutoIntervalSeconds() { return autoIntervalTicks / 20f; }
    /**
     * For example, 2.5 seconds becomes 50 ticks, while 0.4 seconds rounds to 8 and is raised to
     * 20.
     */
    public void setAutoIntervalSeconds(float seconds) { setAutoIntervalTicks(Math.round(seconds * 20f)); }

    public long getLastScanTick() { return lastScanTick; }
    public void setLastScanTick(long tick) { this.lastScanTick = tick; }

    // ─── Enabled/Disabled Sources ───
    // Default: ALL sources are enabled. User disables specific ones.

    public Set<String> getDisabledSources() { return disabledSources; }

    /**
     * Any id not in the set counts as enabled, including ids that have never been discovered.
     */
    public boolean isSourceEnabled(String sourceId) { return !disabledSources.contains(sourceId); }
    public void setSourceEnabled(String sourceId, boolean enabled) {
        if (enabled) disabledSources.remove(sourceId);
        else disabledSources.add(sourceId);
    }
    /**
     * Flips membership, so calling it twice leaves the source's state unchanged.
     */
    public void toggleSource(String sourceId) {
        if (disabledSources.contains(sourceId)) disabledSources.remove(sourceId);
        else disabledSources.add(sourceId);
    }

    /**
     * Returns the live map, so changes made by the caller alter these settings directly.
     */
    public LinkedHashMap<String, DiscoveredSource> getDiscoveredSources() { return discoveredSources; }

    public void clearDiscoveredSources() { discoveredSources.clear(); }

    /**
     * An existing entry keeps its active flag, lastSeenTick and channels, and only its position
     * and type are overwritten. A new entry starts active with lastSeenTick 0, at the end of the
     * iteration order.
     */
    public DiscoveredSource getOrCreateSource(String sourceId, BlockPos pos, String sourceType) {
        DiscoveredSource existing = discoveredSources.get(sourceId);
        if (existing != null) {
            existing.pos = pos;
            existing.sourceType = sourceType;
            return existing;
        }
        DiscoveredSource newSource = new DiscoveredSource(sourceId, pos, sourceType);
        discoveredSources.put(sourceId, newSource);
        return newSource;
    }

    /** Get all currently enabled sources. */
    public List<DiscoveredSource> getEnabledSources() {
        List<DiscoveredSource> result = new ArrayList<>();
        for (DiscoveredSource ds : discoveredSources.values()) {
            // Filters against the current disabled set on every call, so the returned list is a
            // fresh snapshot.
            if (isSourceEnabled(ds.sourceId)) result.add(ds);
        }
        return result;
    }

    // ─── Save / Load ───

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("Mode", scanMode.name());
        tag.putInt("Radius", scanRadius);
        tag.putBoolean("Unlocked", radiusUnlocked);
        tag.putInt("Interval", autoIntervalTicks);
        tag.putLong("LastScan", lastScanTick);

        // Save disabled sources list
        ListTag disList = new ListTag();
        // Each id goes into its own compound under "id". Because the set is a HashSet, the saved
        // order is not fixed.
        for (String name : disabledSources) {
            CompoundTag nameTag = new CompoundTag();
            nameTag.putString("id", name);
            disList.add(nameTag);
        }
        tag.put("Disabled", disList);

        ListTag srcList = new ListTag();
        for (DiscoveredSource ds : discoveredSources.values()) {
            srcList.add(ds.save());
        }
        tag.put("Sources", srcList);
        return tag;
    }

    public static ScanSettings load(CompoundTag tag) {
        ScanSettings ss = new ScanSettings();
        // valueOf throws on an unknown or empty name, and a missing key gives an empty string, so
        // both cases fall back to MANUAL.
        try { ss.scanMode = ScanMode.valueOf(tag.getString("Mode")); }
        catch (Exception e) { ss.scanMode = ScanMode.MANUAL; }
        // A missing key reads as 0, which is replaced by the default of 8. Only the lower bound is
        // checked here, because the setter's caps are bypassed.
        ss.scanRadius = tag.getInt("Radius");
        if (ss.scanRadius < 4) ss.scanRadius = 8;
        ss.radiusUnlocked = tag.getBoolean("Unlocked");
        ss.autoIntervalTicks = tag.getInt("Interval");
        // Any value below 20, including a missing key read as 0, resets to the 100-tick default.
        if (ss.autoIntervalTicks < 20) ss.autoIntervalTicks = 100;
        ss.lastScanTick = tag.getLong("LastScan");

        // Load disabled sources
        ss.disabledSources.clear();
        if (tag.contains("Disabled", Tag.TAG_LIST)) {
            ListTag disList = tag.getList("Disabled", Tag.TAG_COMPOUND);
            for (int i = 0; i < disList.size(); i++) {
                ss.disabledSources.add(disList.getCompound(i).getString("id"));
            }
        }

        ss.discoveredSources.clear();
        if (tag.contains("Sources", Tag.TAG_LIST)) {
            ListTag srcList = tag.getList("Sources", Tag.TAG_COMPOUND);
            for (int i = 0; i < srcList.size(); i++) {
                DiscoveredSource ds = DiscoveredSource.load(srcList.getCompound(i));
                // If two entries share an id, the later data replaces the earlier but keeps the
                // first entry's position in the order.
                ss.discoveredSources.put(ds.sourceId, ds);
            }
        }
        return ss;
    }

    // ─── Network ───

    public void encode(FriendlyByteBuf buf) {
        // The write order must match the read order in decode exactly, because the buffer has no
        // field markers.
        buf.writeEnum(scanMode);
        buf.writeVarInt(scanRadius);
        buf.writeBoolean(radiusUnlocked);
        buf.writeVarInt(autoIntervalTicks);
    }

    public static ScanSettings decode(FriendlyByteBuf buf) {
        // The decoded instance keeps its defaults for lastScanTick, disabled ids and discovered
        // sources, since none of them are sent.
        ScanSettings ss = new ScanSettings();
        ss.scanMode = buf.readEnum(ScanMode.class);
        ss.scanRadius = buf.readVarInt();
        ss.radiusUnlocked = buf.readBoolean();
        ss.autoIntervalTicks = buf.readVarInt();
        return ss;
    }
}
