/*
 * Carries a snapshot of train stations and trains, stamped with a server tick, and converts it to
 * and from NBT. StationEntry and TrainEntry each write and read their own compound tag, and the
 * outer write and read wrap them in lists under "stations" and "trains". getDimensions and
 * filterByDimension narrow the snapshot to one dimension. matchesStationFilter compares a station
 * name with a pattern that may start or end with an asterisk. The lists are mutable and returned
 * directly by their getters, so a new instance is filled by adding to getStations and getTrains.
 */
package com.alsator.train;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * Data transfer object for train and station information.
 * Serialized to NBT.
 */
public class TrainMapData {
    
    private final List<StationEntry> stations = new ArrayList<>();
    private final List<TrainEntry> trains = new ArrayList<>();
    private long serverTick;
    
    public List<StationEntry> getStations() { return stations; }
    public List<TrainEntry> getTrains() { return trains; }
    public long getServerTick() { return serverTick; }
    public void setServerTick(long tick) { this.serverTick = tick; }
    
    /**
     * Empty only when both lists are empty; serverTick plays no part.
     */
    public boolean isEmpty() {
        return stations.isEmpty() && trains.isEmpty();
    }
    
    /**
     * Gets the unique set of dimensions present in the station and train data.
     */
    public Set<String> getDimensions() {
        // LinkedHashSet drops duplicates and keeps first-seen order, stations before trains:
        // stations in A, B, A and a train in C give A, B, C.
        LinkedHashSet<String> dims = new LinkedHashSet<>();
        for (StationEntry station : stations) {
            // Null or empty dimension strings are skipped, so entries without one add nothing.
            if (station.dimension != null && !station.dimension.isEmpty()) {
                dims.add(station.dimension);
            }
        }
        for (TrainEntry train : trains) {
            if (train.dimension != null && !train.dimension.isEmpty()) {
                dims.add(train.dimension);
            }
        }
        // The returned view is unmodifiable; add or remove on it throws
        // UnsupportedOperationException.
        return Collections.unmodifiableSet(dims);
    }
    
    /**
     * Returns a new TrainMapData containing only entries from the given dimension.
     */
    public TrainMapData filterByDimension(String dimension) {
        // A null or empty dimension returns this very instance, not a copy, so changing the
        // result's lists changes this one.
        if (dimension == null || dimension.isEmpty()) return this;
        TrainMapData filtered = new TrainMapData();
        // The copy keeps the tick. Entries are added by reference, so both instances share the
        // same entry objects.
        filtered.setServerTick(this.serverTick);
        for (StationEntry station : stations) {
            // equals is called on the argument, so entries with a null dimension never match and
            // cause no exception.
            if (dimension.equals(station.dimension)) {
                filtered.getStations().add(station);
            }
        }
        for (TrainEntry train : trains) {
            if (dimension.equals(train.dimension)) {
                filtered.getTrains().add(train);
            }
        }
        return filtered;
    }
    
    /**
     * Checks whether a station name matches a filter pattern.
     * <p>
     * Supports two wildcard modes:
     * <ul>
     *   <li>Prefix wildcard: {@code "*Depot"} matches any name ending with "Depot" (case-sensitive)</li>
     *   <li>Suffix wildcard: {@code "Depot*"} matches any name starting with "Depot" (case-sensitive)</li>
     *   <li>Exact match: {@code "Depot"} matches only "Depot" (case-sensitive)</li>
     * </ul>
     * Matching is case-sensitive.
     */
    public static boolean matchesStationFilter(String filter, String stationName) {
        // If either argument is null the result is false instead of an exception.
        if (filter == null || stationName == null) return false;
        // Exact equality is tried first, so a filter holding a literal asterisk still matches a
        // name identical to it, such as A* matching A*.
        if (filter.equals(stationName)) return true;
        // *xxx — ends-with match (case-sensitive)
        if (filter.startsWith("*") && stationName.endsWith(filter.substring(1))) {
            return true;
        }
        // xxx* — starts-with match (case-sensitive)
        if (filter.endsWith("*")) {
            // Starts-with test after dropping the trailing star: Depot* accepts Depot 2. Its
            // result is returned directly, so a filter ending in a star never reaches the final
            // false.
            return stationName.startsWith(filter.substring(0, filter.length() - 1));
        }
        // Reached only by filters without a trailing star that neither equal the name nor pass the
        // ends-with test.
        return false;
    }
    
    /**
     * Writes the tick and both lists, each entry through its own write in list order, so read
     * rebuilds the lists in the same order.
     */
    public CompoundTag write() {
        CompoundTag tag = new CompoundTag();
        tag.putLong("tick", serverTick);
        
        ListTag stationList = new ListTag();
        for (StationEntry station : stations) {
            stationList.add(station.write());
        }
        tag.put("stations", stationList);
        
        ListTag trainList = new ListTag();
        for (TrainEntry train : trains) {
            trainList.add(train.write());
        }
        tag.put("trains", trainList);
        
        return tag;
    }
    
    public static TrainMapData read(CompoundTag tag) {
        TrainMapData data = new TrainMapData();
        data.serverTick = tag.getLong("tick");
        
        // getList with TAG_COMPOUND gives an empty list when the key is missing or holds another
        // element type, so a missing section reads as no entries.
        ListTag stationList = tag.getList("stations", Tag.TAG_COMPOUND);
        for (int i = 0; i < stationList.size(); i++) {
            data.stations.add(StationEntry.read(stationList.getCompound(i)));
        }
        
        ListTag trainList = tag.getList("trains", Tag.TAG_COMPOUND);
        for (int i = 0; i < trainList.size(); i++) {
            data.trains.add(TrainEntry.read(trainList.getCompound(i)));
        }
        
        return data;
    }
    
    /**
     * Station snapshot with final fields; only the horizontal x and z are kept, with no height.
     */
    public static class StationEntry {
        public final UUID id;
        public final String name;
        public final double x;
        public final double z;
        public final String dimension;
        public final boolean assembling;
        
        public StationEntry(UUID id, String name, double x, double z, String dimension, boolean assembling) {
            this.id = id;
            this.name = name;
            this.x = x;
            this.z = z;
            this.dimension = dimension;
            this.assembling = assembling;
        }
        
        public CompoundTag write() {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("id", id);
            tag.putString("name", name);
            tag.putDouble("x", x);
            tag.putDouble("z", z);
            tag.putString("dim", dimension);
            tag.putBoolean("asm", assembling);
            return tag;
        }
        
        /**
         * Reads back the keys that write uses. Missing string, number and boolean keys come back
         * from the CompoundTag getters as empty strings, zeros and false.
         */
        public static StationEntry read(CompoundTag tag) {
            return new StationEntry(
                tag.getUUID("id"),
                tag.getString("name"),
                tag.getDouble("x"),
                tag.getDouble("z"),
                tag.getString("dim"),
                tag.getBoolean("asm")
            );
        }
    }
    
    /**
     * Train snapshot with final fields. The fields from positionValid on are optional in NBT and
     * fall back to defaults in read.
     */
    public static class TrainEntry {
        public final UUID id;
        public final String name;
        public final String ownerName;
        public final double x;
        public final double z;
        public final String dimension;
        public final float speed;
        public final String nextDestination;
        public final List<String> scheduleStops;
        /** True when the train is stopped. */
        public final boolean stopped;
        /** The name of the station the train is at, or empty when unknown. */
        public final String currentStationName;
        /** True when the train is waiting for a signal. */
        public final boolean waitingForSignal;
        /** How many ticks this train has been waiting for a signal. */
        public final int ticksWaitingForSignal;
        /** True when the position of this train is valid. */
        public final boolean positionValid;
        /** The current station id, when known. */
        public final UUID currentStationId;
        /** The previous station id, when known. */
        public final UUID previousStationId;
        /** The destination station id, when known. */
        public final UUID destinationStationId;
        /** Rail segment endpoint ids, when known. */
        public final UUID activeSegmentFromId;
        public final UUID activeSegmentToId;
        /** Progress from segment from -> to, clamped to 0..1. */
        public final float segmentProgress;
        /** Signed speed; negative means reversed. */
        public final float signedSpeed;
        /** Route-direction key. */
        public final String routeKey;

        public TrainEntry(UUID id, String name, String ownerName, double x, double z,
                         String dimension, float speed, String nextDestination, List<String> scheduleStops,
                         boolean stopped, String currentStationName, boolean waitingForSignal,
                         int ticksWaitingForSignal) {
            // Shorter form: position valid, every station and segment id null, progress 0,
            // signedSpeed equal to the unsigned speed and an empty route key.
            this(id, name, ownerName, x, z, dimension, speed, nextDestination, scheduleStops,
                stopped, currentStationName, waitingForSignal, ticksWaitingForSignal,
                true, null, null, null, null, null, 0f, speed, "");
        }

        public TrainEntry(UUID id, String name, String ownerName, double x, double z,
                         String dimension, float speed, String nextDestination, List<String> scheduleStops,
                         boolean stopped, String currentStationName, boolean waitingForSignal,
                         int ticksWaitingForSignal, boolean positionValid, UUID currentStationId,
                         UUID previousStationId, UUID destinationStationId, UUID activeSegmentFromId,
                         UUID activeSegmentToId, float segmentProgress, float signedSpeed, String routeKey) {
            this.id = id;
            this.name = name;
            this.ownerName = ownerName;
            this.x = x;
            this.z = z;
            this.dimension = dimension;
            this.speed = speed;
            this.nextDestination = nextDestination;
            // Null becomes an immutable empty list. A non-null list is stored as passed, not
            // copied, so later changes to it show through.
            this.scheduleStops = scheduleStops != null ? scheduleStops : Collections.emptyList();
            this.stopped = stopped;
            // Null becomes the empty string, the value the field uses for an unknown station, so
            // write always has a string to store.
            this.currentStationName = currentStationName != null ? currentStationName : "";
            this.waitingForSignal = waitingForSignal;
            this.ticksWaitingForSignal = ticksWaitingForSignal;
            this.positionValid = positionValid;
            this.currentStationId = currentStationId;
            this.previousStationId = previousStationId;
            this.destinationStationId = destinationStationId;
            this.activeSegmentFromId = activeSegmentFromId;
            this.activeSegmentToId = activeSegmentToId;
            // Clamps progress into 0..1: 1.4 becomes 1 and -0.2 becomes 0.
            this.segmentProgress = Math.max(0f, Math.min(1f, segmentProgress));
            this.signedSpeed = signedSpeed;
            // Null becomes the empty string, as for currentStationName.
            this.routeKey = routeKey != null ? routeKey : "";
        }

        public CompoundTag write() {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("id", id);
            tag.putString("name", name);
            tag.putString("owner", ownerName);
            tag.putDouble("x", x);
            tag.putDouble("z", z);
            tag.putString("dim", dimension);
            tag.putFloat("spd", speed);
            tag.putString("dest", nextDestination);
            tag.putBoolean("stop", stopped);
            tag.putString("curStn", currentStationName);
            tag.putBoolean("sigWait", waitingForSignal);
            tag.putInt("sigTicks", ticksWaitingForSignal);
            tag.putBoolean("posValid", positionValid);
            // Optional ids are written only when non-null, and read turns their absence back into
            // null through getUUIDIfPresent.
            putUUIDIfPresent(tag, "curStnId", currentStationId);
            putUUIDIfPresent(tag, "prevStnId", previousStationId);
            putUUIDIfPresent(tag, "destStnId", destinationStationId);
            putUUIDIfPresent(tag, "segFromId", activeSegmentFromId);
            putUUIDIfPresent(tag, "segToId", activeSegmentToId);
            tag.putFloat("segProg", segmentProgress);
            tag.putFloat("signedSpd", signedSpeed);
            tag.putString("routeKey", routeKey);

            // Each stop is wrapped in its own compound under "s", so the list holds compound
            // elements and read can fetch it with TAG_COMPOUND.
            ListTag scheduleList = new ListTag();
            for (String stop : scheduleStops) {
                CompoundTag stopTag = new CompoundTag();
                stopTag.putString("s", stop);
                scheduleList.add(stopTag);
            }
            tag.put("sched", scheduleList);

            return tag;
        }

        public static TrainEntry read(CompoundTag tag) {
            List<String> scheduleStops = new ArrayList<>();
            // Stops go into a new ArrayList, so entries read from NBT hold a modifiable schedule,
            // unlike those built with a null list.
            ListTag scheduleList = tag.getList("sched", Tag.TAG_COMPOUND);
            for (int i = 0; i < scheduleList.size(); i++) {
                scheduleStops.add(scheduleList.getCompound(i).getString("s"));
            }

            // Absent keys fall back as follows: posValid to true, segProg to 0, signedSpd to the
            // unsigned spd, routeKey to empty, and each optional id to null. A tag with spd 8 and
            // no signedSpd loads signedSpeed 8.
            return new TrainEntry(
                tag.getUUID("id"),
                tag.getString("name"),
                tag.getString("owner"),
                tag.getDouble("x"),
                tag.getDouble("z"),
                tag.getString("dim"),
                tag.getFloat("spd"),
                tag.getString("dest"),
                scheduleStops,
                tag.getBoolean("stop"),
                tag.getString("curStn"),
                tag.getBoolean("sigWait"),
                tag.getInt("sigTicks"),
                !tag.contains("posValid") || tag.getBoolean("posValid"),
                getUUIDIfPresent(tag, "curStnId"),
                getUUIDIfPresent(tag, "prevStnId"),
                getUUIDIfPresent(tag, "destStnId"),
                getUUIDIfPresent(tag, "segFromId"),
                getUUIDIfPresent(tag, "segToId"),
                tag.contains("segProg") ? tag.getFloat("segProg") : 0f,
                tag.contains("signedSpd") ? tag.getFloat("signedSpd") : tag.getFloat("spd"),
                tag.contains("routeKey") ? tag.getString("routeKey") : ""
            );
        }

        private static void putUUIDIfPresent(CompoundTag tag, String key, UUID id) {
            // Null ids are skipped, so the tag simply has no key for them.
            if (id != null) tag.putUUID(key, id);
        }

        private static UUID getUUIDIfPresent(CompoundTag tag, String key) {
            // Only a value stored as a UUID is read; a missing key, or one holding another type,
            // gives null.
            return tag.hasUUID(key) ? tag.getUUID(key) : null;
        }
    }
}
