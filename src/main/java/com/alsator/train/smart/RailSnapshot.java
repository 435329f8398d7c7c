/*
 * Holds one view of a rail network: stations, the links between them, track polylines, train
 * states and an arrival list, plus a tick and a topology checksum. Callers look up stations and
 * trains by id, match station names against simple wildcard filters, and cut the view down to one
 * dimension with inDimension. write turns the snapshot into a CompoundTag with short keys, and
 * read rebuilds it from one. The topology half can be left out, so a trains-only tag can be read
 * and then completed with adoptTopology from an earlier full snapshot. Tracks are packed by
 * TrackCodec as delta varints, and cars are packed as flat int arrays.
 */
package com.alsator.train.smart;

import com.alsator.train.power.TrainChargeReading;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * A snapshot of stations, links, tracks, trains and arrivals, serializable
 * to NBT. {@link #arrivals} holds the arrival list as the server sent it.
 */
public final class RailSnapshot {
    /** An empty snapshot. */
    public static final RailSnapshot EMPTY = new RailSnapshot();

    /**
     * Copied unchanged by inDimension and written in both the full and the trains-only serialized
     * forms.
     */
    public long serverTick;
    /**
     * Written in every serialized form, even when stations, links and tracks are left out.
     * adoptTopology replaces it together with those lists.
     */
    public int topologyChecksum;
    private final List<Station> stations = new ArrayList<>();
    private final List<Link> links = new ArrayList<>();
    private final List<Track> tracks = new ArrayList<>();
    private final List<TrainState> trains = new ArrayList<>();
    private final List<Arrival> arrivals = new ArrayList<>();
    /** Whether the track list was truncated. */
    public boolean tracksTruncated;

    /**
     * These accessors return the live backing lists, not copies, so anything a caller adds or
     * removes changes this snapshot.
     */
    public List<Station> stations() { return stations; }
    public List<Link> links() { return links; }
    public List<Track> tracks() { return tracks; }
    public List<TrainState> trains() { return trains; }
    public List<Arrival> arrivals() { return arrivals; }

    /**
     * Only stations and trains are counted. A snapshot that holds links, tracks or arrivals but no
     * stations or trains still reports empty.
     */
    public boolean isEmpty() { return stations.isEmpty() && trains.isEmpty(); }

    /** Station by id, or null. */
    public Station station(UUID id) {
        if (id == null) return null;
        // Linear scan where the first id match wins. inDimension calls this once per link end, so
        // filtering costs stations times links.
        for (Station station : stations) if (id.equals(station.id)) return station;
        return null;
    }

    /** Train by id, or null. */
    public TrainState train(UUID id) {
        if (id == null) return null;
        for (TrainState train : trains) if (id.equals(train.id)) return train;
        return null;
    }

    /**
     * Resolves a name filter to one station. A name can match several
     * stations: prefer the station in {@code dimension}, else the first match.
     */
    public Station resolveFilter(String filter, String dimension) {
        // A null or empty filter resolves to no station, rather than matching every station as a
        // lone "*" would.
        if (filter == null || filter.isEmpty()) return null;
        Station loose = null;
        for (Station station : stations) {
            if (!matches(filter, station.name)) continue;
            // An exact dimension match returns at once; other matches only fill loose. Example:
            // with "Depot*", "Depot A" in dimension n and "Depot B" in dimension o, asking for o
            // skips A as loose and returns B. A null dimension never equals, so the first match is
            // returned.
            if (station.dimension.equals(dimension)) return station;
            if (loose == null) loose = station;
        }
        return loose;
    }

    /**
     * Case-sensitive filter match: exact name, or the {@code *suffix} and
     * {@code prefix*} wildcard forms.
     */
    public static boolean matches(String filter, String name) {
        if (filter == null || name == null) return false;
        // The wildcard forms do not combine: "*mid*" is tested as the literal suffix "mid*" and
        // then as the literal prefix "*mid".
        if (filter.equals(name)) return true;
        // A lone "*" yields an empty suffix, so it matches every non-null name.
        if (filter.startsWith("*") && name.endsWith(filter.substring(1))) return true;
        return filter.endsWith("*") && name.startsWith(filter.substring(0, filter.length() - 1));
    }

    /** Every non-empty dimension of stations and trains, in first-seen order. */
    public Set<String> dimensions() {
        // LinkedHashSet keeps first-seen order, with station dimensions ahead of train-only ones,
        // and drops duplicates.
        LinkedHashSet<String> out = new LinkedHashSet<>();
        for (Station station : stations) {
            if (!station.dimension.isEmpty()) out.add(station.dimension);
        }
        for (TrainState train : trains) {
            if (!train.dimension.isEmpty()) out.add(train.dimension);
        }
        return Collections.unmodifiableSet(out);
    }

    /**
     * The same snapshot restricted to one dimension: stations, trains and
     * tracks outside it dropped, links kept when both stations remain and
     * arrivals kept when their train remains. Empty or null = no filter.
     */
    public RailSnapshot inDimension(String dimension) {
        // Returns this same instance, not a copy, so callers must not assume they own the result.
        if (dimension == null || dimension.isEmpty()) return this;
        RailSnapshot out = new RailSnapshot();
        out.serverTick = serverTick;
        out.topologyChecksum = topologyChecksum;
        // Kept elements are the same objects as in this snapshot; changing a station or train
        // through either snapshot shows in both.
        for (Station station : stations) {
            if (dimension.equals(station.dimension)) out.stations.add(station);
        }
        for (TrainState train : trains) {
            if (dimension.equals(train.dimension)) out.trains.add(train);
        }
        // Links are filtered after stations so that out.station sees only the kept stations. A
        // link with one end in another dimension is dropped.
        for (Link link : links) {
            if (out.station(link.from) != null && out.station(link.to) != null) out.links.add(link);
        }
        for (Track track : tracks) {
            if (dimension.equals(track.dimension)) out.tracks.add(track);
        }
        // The flag is copied as it stands, even though tracks from other dimensions were removed
        // above.
        out.tracksTruncated = tracksTruncated;
        // Arrivals are filtered after trains for the same reason links follow stations: out.train
        // must already hold the kept trains.
        for (Arrival arrival : arrivals) {
            if (out.train(arrival.trainId) != null) out.arrivals.add(arrival);
        }
        return out;
    }

    /** One station. */
    public static final class Station {
        public UUID id;
        public String name = "";
        public String dimension = "";
        public double x;
        public double y;
        public double z;
        public boolean assembling;
        public UUID presentTrain;
        public UUID imminentTrain;
        /** Package port count. */
        public int packagePorts;

        CompoundTag write() {
            CompoundTag tag = new CompoundTag();
            // id is written unconditionally, while presentTrain and imminentTrain go through
            // putUUID and are left out when null.
            tag.putUUID("id", id);
            tag.putString("n", name);
            tag.putString("d", dimension);
            tag.putDouble("x", x);
            tag.putDouble("y", y);
            tag.putDouble("z", z);
            tag.putBoolean("a", assembling);
            putUUID(tag, "p", presentTrain);
            putUUID(tag, "i", imminentTrain);
            tag.putInt("pp", packagePorts);
            return tag;
        }

        /**
         * Keys must match write exactly. presentTrain and imminentTrain come back null when their
         * keys were never written.
         */
        static Station read(CompoundTag tag) {
            Station out = new Station();
            out.id = tag.getUUID("id");
            out.name = tag.getString("n");
            out.dimension = tag.getString("d");
            out.x = tag.getDouble("x");
            out.y = tag.getDouble("y");
            out.z = tag.getDouble("z");
            out.assembling = tag.getBoolean("a");
            out.presentTrain = getUUID(tag, "p");
            out.imminentTrain = getUUID(tag, "i");
            out.packagePorts = tag.getInt("pp");
            return out;
        }
    }

    /** One link between two stations. */
    public static final class Link {
        public UUID from;
        public UUID to;
        public double length;
        /** Track path, flat {@code x,y,x,y…}. */
        public float[] path = new float[0];

        public boolean hasPath() {
            // At least four floats means at least two x,y points, the minimum for one drawable
            // segment.
            return path.length >= 4;
        }

        CompoundTag write() {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("f", from);
            tag.putUUID("t", to);
            tag.putDouble("l", length);
            // Floats are stored as their raw int bits in an int array, so every path value
            // round-trips exactly. An empty path writes no "p" key at all.
            if (path.length > 0) {
                int[] bits = new int[path.length];
                for (int i = 0; i < path.length; i++) bits[i] = Float.floatToRawIntBits(path[i]);
                tag.putIntArray("p", bits);
            }
            return tag;
        }

        static Link read(CompoundTag tag) {
            Link out = new Link();
            out.from = tag.getUUID("f");
            out.to = tag.getUUID("t");
            out.length = tag.getDouble("l");
            // Without "p", path stays the empty default and hasPath is false.
            if (tag.contains("p")) {
                int[] bits = tag.getIntArray("p");
                out.path = new float[bits.length];
                for (int i = 0; i < bits.length; i++) out.path[i] = Float.intBitsToFloat(bits[i]);
            }
            return out;
        }
    }

    /** One track polyline in a dimension. */
    public static final class Track {
        public String dimension = "";
        /** Flat {@code x,y,x,y…} points. */
        public float[] path = new float[0];
        /**
         * Cache filled by the first bounds() call and never cleared. path must not be replaced or
         * changed afterwards, or the bounds go stale.
         */
        private float[] bounds;

        public boolean valid() { return path.length >= 4; }

        /** {minX, minY, maxX, maxY}, computed once and cached. */
        public float[] bounds() {
            if (bounds == null) {
                // For an empty path the loop never runs and the result is {MAX, MAX, -MAX, -MAX},
                // a box with min above max.
                float minX = Float.MAX_VALUE;
                float minY = Float.MAX_VALUE;
                float maxX = -Float.MAX_VALUE;
                float maxY = -Float.MAX_VALUE;
                // Steps by two over x,y pairs; path[i + 1] is the y of the pair that starts at i.
                for (int i = 0; i < path.length; i += 2) {
                    minX = Math.min(minX, path[i]);
                    maxX = Math.max(maxX, path[i]);
                    minY = Math.min(minY, path[i + 1]);
                    maxY = Math.max(maxY, path[i + 1]);
                }
                bounds = new float[]{minX, minY, maxX, maxY};
            }
            return bounds;
        }
    }

    /** Tracks as varint delta polylines, quarter-block fixed point. */
    private static final class TrackCodec {
        /** Fixed-point steps per block. */
        private static final float UNITS = 4f;

        static ListTag write(List<Track> tracks) {
            ListTag out = new ListTag();
            // One entry per dimension: {dimension, packed bytes}.
            LinkedHashMap<String, List<Track>> byDim = new LinkedHashMap<>();
            for (Track track : tracks) {
                // Tracks with fewer than two points are never serialized.
                if (!track.valid()) continue;
                // Grouping by dimension in first-seen order means tracks come back grouped per
                // dimension, so the original interleaving across dimensions is not kept.
                byDim.computeIfAbsent(track.dimension, k -> new ArrayList<>()).add(track);
            }
            for (Map.Entry<String, List<Track>> entry : byDim.entrySet()) {
                CompoundTag tag = new CompoundTag();
                tag.putString("d", entry.getKey());
                tag.putByteArray("p", pack(entry.getValue()));
                out.add(tag);
            }
            return out;
        }

        static void read(ListTag packed, List<Track> into) {
            for (int i = 0; i < packed.size(); i++) {
                CompoundTag tag = packed.getCompound(i);
                // Each entry's dimension string is stamped on every track unpacked from its bytes.
                unpack(tag.getString("d"), tag.getByteArray("p"), into);
            }
        }

        private static byte[] pack(List<Track> tracks) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(1024);
            // Byte layout: track count, then for each track its point count followed by zigzag
            // varint x and y deltas for each point.
            varint(bytes, tracks.size());
            // prevX and prevY carry over from one track to the next within a dimension, so a
            // track's first delta is measured from the previous track's last point. unpack must
            // keep the same running values.
            int prevX = 0;
            int prevY = 0;
            for (Track track : tracks) {
                int points = track.path.length / 2;
                varint(bytes, points);
                for (int i = 0; i < points; i++) {
                    // Example: points (10, 0) then (11, 0) become units (40, 0) and (44, 0), so
                    // the deltas are 40, 0, 4, 0 and are written as zigzag 80, 0, 8, 0.
                    int x = Math.round(track.path[i * 2] * UNITS);
                    int y = Math.round(track.path[i * 2 + 1] * UNITS);
                    // Zigzag keeps small negative deltas to one byte; a raw negative int would
                    // take five varint bytes.
                    varint(bytes, zigzag(x - prevX));
                    varint(bytes, zigzag(y - prevY));
                    prevX = x;
                    prevY = y;
                }
            }
            return bytes.toByteArray();
        }

        private static void unpack(String dimension, byte[] data, List<Track> into) {
            // A one-element array acts as a cursor that readVarint advances in place across calls.
            int[] at = {0};
            int tracks = readVarint(data, at);
            int prevX = 0;
            int prevY = 0;
            // Stops early when the bytes run out, so a short buffer yields fewer tracks instead of
            // reading past the end.
            for (int i = 0; i < tracks && at[0] < data.length; i++) {
                int points = readVarint(data, at);
                // A negative or oversized count (above 1 << 20 points) ends this dimension's
                // decoding. Tracks already added stay in the list, and the rest are skipped.
                if (points < 0 || points > 1 << 20) return;
                Track track = new Track();
                track.dimension = dimension;
                track.path = new float[points * 2];
                for (int j = 0; j < points; j++) {
                    // Deltas accumulate into the same running position the encoder used, which is
                    // why prevX and prevY live outside the track loop.
                    prevX += unzigzag(readVarint(data, at));
                    prevY += unzigzag(readVarint(data, at));
                    track.path[j * 2] = prevX / UNITS;
                    track.path[j * 2 + 1] = prevY / UNITS;
                }
                // Mirrors write, which skipped tracks with fewer than two points, so a decoded
                // track is kept only if it is drawable.
                if (track.valid()) into.add(track);
            }
        }

        private static int zigzag(int value) {
            // Maps signed values to unsigned ones: 0→0, -1→1, 1→2, -3→5, 3→6. The arithmetic shift
            // by 31 gives all ones for negatives, which flips the shifted bits.
            return (value << 1) ^ (value >> 31);
        }

        private static int unzigzag(int value) {
            // Inverse of zigzag. Example: 5 gives (5 >>> 1) ^ -(1) = 2 ^ -1 = -3.
            return (value >>> 1) ^ -(value & 1);
        }

        private static void varint(ByteArrayOutputStream out, int value) {
            int v = value;
            // Seven bits per byte, low group first, with the high bit set while more bytes follow.
            // Example: 300 is written as 0xAC then 0x02. The unsigned shift makes a negative value
            // end after five bytes.
            while ((v & ~0x7F) != 0) {
                out.write((v & 0x7F) | 0x80);
                v >>>= 7;
            }
            out.write(v);
        }

        private static int readVarint(byte[] data, int[] at) {
            int value = 0;
            // Reads at most five bytes (shifts 0 to 28). If the data ends mid-value, the bits read
            // so far are returned.
            for (int shift = 0; at[0] < data.length && shift < 35; shift += 7) {
                int b = data[at[0]++] & 0xFF;
                value |= (b & 0x7F) << shift;
                if ((b & 0x80) == 0) break;
            }
            return value;
        }
    }

    /** Which part of the schedule a train is running. */
    public enum SchedulePhase {
        /**
         * Stored on the wire as ordinals, so reordering or inserting constants would change how
         * existing tags decode.
         */
        NONE, PRE_TRANSIT, IN_TRANSIT, POST_TRANSIT;

        public static SchedulePhase of(int ordinal) {
            SchedulePhase[] all = values();
            // Any ordinal outside the constants, negative included, decodes as NONE.
            return ordinal >= 0 && ordinal < all.length ? all[ordinal] : NONE;
        }
    }

    /** One carriage: its spacing, flags and cargo. */
    public static final class Car {
        /** Spacing, clamped to 0..255 on the wire. */
        public int spacing;
        public boolean conductor;
        public boolean blocked;
        public boolean stalled;
        public boolean twoBogeys;
        public boolean portal;
        public int items;
        public int slots;
        public int usedSlots;
        public int fluid;
        public int fluidCapacity;
        /**
         * The flags use bits 0 to 4, and pack puts spacing in bits 8 to 15, so the two never
         * overlap within one int.
         */
        private static final int FLAG_CONDUCTOR = 1;
        private static final int FLAG_BLOCKED = 2;
        private static final int FLAG_STALLED = 4;
        private static final int FLAG_TWO_BOGEYS = 8;
        private static final int FLAG_PORTAL = 16;

        /** How full the car reads: whichever of items or fluids is fuller. */
        public float fill() {
            // Example: 9 of 27 slots used gives 0.33 and 500 of 1000 fluid gives 0.5, so fill is
            // 0.5. Zero capacity counts as 0 instead of dividing by zero.
            float itemFill = slots <= 0 ? 0f : (float) usedSlots / slots;
            float fluidFill = fluidCapacity <= 0 ? 0f : (float) fluid / fluidCapacity;
            return Math.max(itemFill, fluidFill);
        }

        /** Whether the car has any item slots or fluid capacity. */
        public boolean carriesAnything() {
            return slots > 0 || fluidCapacity > 0;
        }

        /** Six ints per car; the first packs the spacing (bits 8-15) with the flags. */
        static int[] pack(List<Car> cars) {
            int[] out = new int[cars.size() * 6];
            for (int i = 0; i < cars.size(); i++) {
                Car car = cars.get(i);
                int flags = 0;
                if (car.conductor) flags |= FLAG_CONDUCTOR;
                if (car.blocked) flags |= FLAG_BLOCKED;
                if (car.stalled) flags |= FLAG_STALLED;
                if (car.twoBogeys) flags |= FLAG_TWO_BOGEYS;
                if (car.portal) flags |= FLAG_PORTAL;
                // Example: conductor and stalled give flags 5; a spacing of 300 clamps to 255, so
                // the first int is 5 | (255 << 8) = 65285 and reads back as spacing 255.
                out[i * 6] = (flags) | (Math.min(255, Math.max(0, car.spacing)) << 8);
                out[i * 6 + 1] = car.slots;
                out[i * 6 + 2] = car.usedSlots;
                out[i * 6 + 3] = car.items;
                out[i * 6 + 4] = car.fluid;
                out[i * 6 + 5] = car.fluidCapacity;
            }
            return out;
        }

        static void unpack(int[] in, List<Car> into) {
            if (in == null) return;
            // Only whole groups of six are read, so trailing ints that do not fill a group are
            // ignored. A null array adds no cars.
            for (int i = 0; i + 5 < in.length; i += 6) {
                Car car = new Car();
                int flags = in[i];
                // The mask drops anything above bit 15, recovering exactly the clamped 0..255
                // spacing.
                car.spacing = (flags >> 8) & 0xFF;
                car.conductor = (flags & FLAG_CONDUCTOR) != 0;
                car.blocked = (flags & FLAG_BLOCKED) != 0;
                car.stalled = (flags & FLAG_STALLED) != 0;
                car.twoBogeys = (flags & FLAG_TWO_BOGEYS) != 0;
                car.portal = (flags & FLAG_PORTAL) != 0;
                car.slots = in[i + 1];
                car.usedSlots = in[i + 2];
                car.items = in[i + 3];
                car.fluid = in[i + 4];
                car.fluidCapacity = in[i + 5];
                into.add(car);
            }
        }
    }

    /** One train's state: health, position, schedule and cargo. */
    public static final class TrainState {
        public UUID id;
        public String name = "";
        public String owner = "";
        public String dimension = "";
        public double x;
        public double z;
        public boolean positionValid;
        public float speed;
        /**
         * Defaults to 1 on a fresh TrainState. read overwrites it with whatever "th" holds.
         */
        public float throttle = 1f;
        public float maxSpeed;
        public int carriages;
        public boolean derailed;
        public int fuelTicks;
        /**
         * The health flags default to true, so a new TrainState is not unhealthy until data says
         * otherwise.
         */
        public boolean navigationOk = true;
        public boolean trackOk = true;
        public boolean conductorOk = true;
        public UUID currentStation;
        public UUID destinationStation;
        public String destinationName = "";
        public double distanceToDestination;
        /** Distance to the destination when the leg started; 0 = unknown. */
        public double distanceStartedAt;
        public boolean waitingForSignal;
        public int ticksWaitingForSignal;
        public double distanceToSignal;
        public UUID blockedByTrain;
        public String blockedAt = "";
        public boolean hasSchedule;
        public boolean schedulePaused;
        public boolean scheduleCompleted;
        public int currentEntry;
        public SchedulePhase phase = SchedulePhase.NONE;
        public String scheduleTitle = "";
        public String waitingStatus = "";
        public List<String> stops = new ArrayList<>();
        public int itemCount;
        public int fluidAmount;
        public String topItem = "";
        public String topFluid = "";
        public int occupiedBlocks;
        public int reservedBlocks;
        /** Buffered energy; written only when {@link #feCapacity} is above 0. */
        public int feStored;
        public int feCapacity;
        public long feReadTick;
        /** Written only when {@link #railState} is non-zero; read as 0 when absent. */
        public int railState;
        public int railFlow;
        public String iconId = "";
        /**
         * -1 is the default when no colour is set. read restores it when "mc" is absent, because
         * getInt alone would give 0.
         */
        public int mapColor = -1;
        public boolean doubleEnded;
        public boolean backwards;
        public boolean manual;
        public float targetSpeed;
        public float length;
        /** Per-car details. */
        public final List<Car> cars = new ArrayList<>();
        /** Ticks spent in transit on the current leg. */
        public int ticksInTransit;
        /** Planned ticks for the current leg; -1 = none. */
        public int legPlannedTicks = -1;

        /** Signed seconds past the planned leg time while in transit; NaN otherwise. */
        public float secondsLate() {
            // Example: 1300 ticks in transit against 1200 planned gives (1300 - 1200) / 20 = 5.0
            // seconds late; 1100 ticks gives -5.0. A plan of 0 or -1, or any phase other than
            // IN_TRANSIT, gives NaN.
            if (legPlannedTicks <= 0 || phase != SchedulePhase.IN_TRANSIT) return Float.NaN;
            return (ticksInTransit - legPlannedTicks) / 20f;
        }

        /** Speed in metres per second (Create keeps it in blocks per tick). */
        public float metresPerSecond() {
            // The sign of speed is dropped, so -0.5 and 0.5 both give 10.
            return Math.abs(speed) * 20f;
        }

        /** Absolute speed above 0.01. */
        public boolean moving() {
            return Math.abs(speed) > 0.01f;
        }

        public boolean docked() {
            return currentStation != null;
        }

        /** The train's buffered energy as a charge reading, or null when capacity is 0. */
        public TrainChargeReading charge() {
            // A capacity of 0 or below means no reading, which also covers tags read without the
            // "fc" key.
            if (feCapacity <= 0) return null;
            return new TrainChargeReading(feStored, feCapacity, feReadTick, "");
        }

        /** Derailed or any health flag down. */
        public boolean unhealthy() {
            return derailed || !navigationOk || !trackOk || !conductorOk;
        }

        /** 0..1 progress along the active leg, 0 when the start distance is unknown. */
        public float legProgress() {
            // Example: started at 200 with 50 left gives 150 / 200 = 0.75. If the remaining
            // distance exceeds the start distance, the ratio goes negative and is clamped to 0;
            // overshoot is clamped to 1.
            if (distanceStartedAt <= 0.01) return 0f;
            double traveled = distanceStartedAt - distanceToDestination;
            return (float) Math.min(Math.max(traveled / distanceStartedAt, 0), 1);
        }

        CompoundTag write() {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("id", id);
            tag.putString("n", name);
            tag.putString("o", owner);
            tag.putString("d", dimension);
            tag.putDouble("x", x);
            tag.putDouble("z", z);
            tag.putBoolean("pv", positionValid);
            tag.putFloat("sp", speed);
            tag.putFloat("th", throttle);
            tag.putFloat("ms", maxSpeed);
            tag.putInt("cc", carriages);
            tag.putBoolean("dr", derailed);
            tag.putInt("ft", fuelTicks);
            tag.putBoolean("sn", navigationOk);
            tag.putBoolean("st", trackOk);
            tag.putBoolean("sc", conductorOk);
            putUUID(tag, "cs", currentStation);
            putUUID(tag, "ds", destinationStation);
            tag.putString("dn", destinationName);
            tag.putDouble("dd", distanceToDestination);
            tag.putDouble("d0", distanceStartedAt);
            tag.putBoolean("wf", waitingForSignal);
            tag.putInt("wt", ticksWaitingForSignal);
            tag.putDouble("wd", distanceToSignal);
            putUUID(tag, "bb", blockedByTrain);
            // Left out when empty. read then gets the empty string from getString, which equals
            // the field's default.
            if (!blockedAt.isEmpty()) tag.putString("ba", blockedAt);
            tag.putBoolean("hs", hasSchedule);
            tag.putBoolean("sp2", schedulePaused);
            tag.putBoolean("sc2", scheduleCompleted);
            tag.putInt("ce", currentEntry);
            // The phase goes out as its ordinal and is decoded by SchedulePhase.of, which falls
            // back to NONE.
            tag.putInt("ph", phase.ordinal());
            tag.putString("tt", scheduleTitle);
            tag.putString("ws", waitingStatus);
            // Each stop is wrapped in its own compound under "s", so stops read back as a list of
            // compounds in the same order.
            ListTag stopList = new ListTag();
            for (String stop : stops) {
                CompoundTag entry = new CompoundTag();
                entry.putString("s", stop);
                stopList.add(entry);
            }
            tag.put("st2", stopList);
            tag.putInt("ic", itemCount);
            tag.putInt("fa", fluidAmount);
            tag.putString("ti", topItem);
            tag.putString("tf", topFluid);
            tag.putInt("ob", occupiedBlocks);
            // The energy triple is written only for a positive capacity. When it is absent, read
            // yields 0 for all three and charge() returns null.
            if (feCapacity > 0) {
                tag.putInt("fs", feStored);
                tag.putInt("fc", feCapacity);
                tag.putLong("fr", feReadTick);
            }
            // railFlow is written only alongside a non-zero railState, so a zero state reads back
            // with a flow of 0 too.
            if (railState != 0) {
                tag.putInt("rs", railState);
                tag.putInt("rf", railFlow);
            }
            tag.putInt("rb", reservedBlocks);
            tag.putString("ic2", iconId);
            tag.putInt("mc", mapColor);
            tag.putBoolean("de", doubleEnded);
            tag.putBoolean("bw", backwards);
            tag.putBoolean("mn", manual);
            tag.putFloat("ts", targetSpeed);
            tag.putFloat("ln", length);
            tag.putInt("tit", ticksInTransit);
            tag.putInt("lpt", legPlannedTicks);
            // An empty car list writes no "cr" key, and read then passes null to Car.unpack, which
            // adds nothing.
            if (!cars.isEmpty()) tag.putIntArray("cr", Car.pack(cars));
            return tag;
        }

        static TrainState read(CompoundTag tag) {
            TrainState out = new TrainState();
            out.id = tag.getUUID("id");
            out.name = tag.getString("n");
            out.owner = tag.getString("o");
            out.dimension = tag.getString("d");
            out.x = tag.getDouble("x");
            out.z = tag.getDouble("z");
            out.positionValid = tag.getBoolean("pv");
            out.speed = tag.getFloat("sp");
            out.throttle = tag.getFloat("th");
            out.maxSpeed = tag.getFloat("ms");
            out.carriages = tag.getInt("cc");
            out.derailed = tag.getBoolean("dr");
            out.fuelTicks = tag.getInt("ft");
            out.navigationOk = tag.getBoolean("sn");
            out.trackOk = tag.getBoolean("st");
            out.conductorOk = tag.getBoolean("sc");
            out.currentStation = getUUID(tag, "cs");
            out.destinationStation = getUUID(tag, "ds");
            out.destinationName = tag.getString("dn");
            out.distanceToDestination = tag.getDouble("dd");
            out.distanceStartedAt = tag.getDouble("d0");
            out.waitingForSignal = tag.getBoolean("wf");
            out.ticksWaitingForSignal = tag.getInt("wt");
            out.distanceToSignal = tag.getDouble("wd");
            out.blockedByTrain = getUUID(tag, "bb");
            out.blockedAt = tag.getString("ba");
            out.hasSchedule = tag.getBoolean("hs");
            out.schedulePaused = tag.getBoolean("sp2");
            out.scheduleCompleted = tag.getBoolean("sc2");
            out.currentEntry = tag.getInt("ce");
            out.phase = SchedulePhase.of(tag.getInt("ph"));
            out.scheduleTitle = tag.getString("tt");
            out.waitingStatus = tag.getString("ws");
            // Same compound-per-stop layout that write produced; a missing "st2" yields no stops.
            ListTag stopList = tag.getList("st2", 10);
            for (int i = 0; i < stopList.size(); i++) {
                out.stops.add(stopList.getCompound(i).getString("s"));
            }
            out.itemCount = tag.getInt("ic");
            out.fluidAmount = tag.getInt("fa");
            out.topItem = tag.getString("ti");
            out.topFluid = tag.getString("tf");
            out.occupiedBlocks = tag.getInt("ob");
            // These read as 0 when write left them out because feCapacity was 0.
            out.feStored = tag.getInt("fs");
            out.feCapacity = tag.getInt("fc");
            out.feReadTick = tag.getLong("fr");
            out.railState = tag.getInt("rs");
            out.railFlow = tag.getInt("rf");
            out.reservedBlocks = tag.getInt("rb");
            out.iconId = tag.getString("ic2");
            out.mapColor = tag.contains("mc") ? tag.getInt("mc") : -1;
            out.doubleEnded = tag.getBoolean("de");
            out.backwards = tag.getBoolean("bw");
            out.manual = tag.getBoolean("mn");
            out.targetSpeed = tag.getFloat("ts");
            out.length = tag.getFloat("ln");
            out.ticksInTransit = tag.getInt("tit");
            // Needs a contains check because a missing key would read as 0, a real planned length,
            // not the -1 that means no plan.
            out.legPlannedTicks = tag.contains("lpt") ? tag.getInt("lpt") : -1;
            Car.unpack(tag.contains("cr") ? tag.getIntArray("cr") : null, out.cars);
            return out;
        }
    }

    /** One row of the arrival list. */
    public static final class Arrival {
        public UUID trainId;
        public String trainName = "";
        public String station = "";
        public String scheduleTitle = "";
        /** Ticks until arrival; negative = untimed, -2 = unreachable. */
        public int ticks;

        /**
         * ticks of -2 is both untimed and unreachable; every other negative is only untimed.
         */
        public boolean timed() { return ticks >= 0; }
        public boolean unreachable() { return ticks == -2; }
        /** Seconds, for display. */
        public float seconds() { return ticks / 20f; }

        CompoundTag write() {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("id", trainId);
            tag.putString("n", trainName);
            tag.putString("s", station);
            tag.putString("t", scheduleTitle);
            tag.putInt("k", ticks);
            return tag;
        }

        static Arrival read(CompoundTag tag) {
            Arrival out = new Arrival();
            out.trainId = tag.getUUID("id");
            out.trainName = tag.getString("n");
            out.station = tag.getString("s");
            out.scheduleTitle = tag.getString("t");
            out.ticks = tag.getInt("k");
            return out;
        }
    }

    public CompoundTag write() {
        // The default form always includes topology.
        return write(true);
    }

    /**
     * Serialized form. The topology half (stations, links, tracks) is written
     * only when {@code topology} is set; trains and arrivals always are.
     */
    public CompoundTag write(boolean topology) {
        CompoundTag tag = new CompoundTag();
        tag.putLong("tick", serverTick);
        tag.putInt("sum", topologyChecksum);
        // With topology off, the tick and checksum still go out, so a receiver can compare the
        // checksum with the topology it already holds.
        if (topology) {
            tag.put("st", writeList(stations, Station::write));
            tag.put("lk", writeList(links, Link::write));
            tag.put("tk", TrackCodec.write(tracks));
            tag.putBoolean("tkc", tracksTruncated);
        }
        tag.put("tr", writeList(trains, TrainState::write));
        tag.put("ar", writeList(arrivals, Arrival::write));
        return tag;
    }

    public static RailSnapshot read(CompoundTag tag) {
        RailSnapshot out = new RailSnapshot();
        // A null tag gives a fresh empty snapshot, a separate instance from EMPTY.
        if (tag == null) return out;
        out.serverTick = tag.getLong("tick");
        out.topologyChecksum = tag.getInt("sum");
        // Missing keys yield empty lists, so a tag from write(false) reads back with no stations,
        // links or tracks until adoptTopology fills them.
        readList(tag, "st", Station::read, out.stations);
        readList(tag, "lk", Link::read, out.links);
        // Tracks go through TrackCodec rather than readList because they are stored as packed
        // bytes per dimension.
        TrackCodec.read(tag.getList("tk", 10), out.tracks);
        out.tracksTruncated = tag.getBoolean("tkc");
        readList(tag, "tr", TrainState::read, out.trains);
        readList(tag, "ar", Arrival::read, out.arrivals);
        return out;
    }

    /**
     * Copies another snapshot's topology half (stations, links, tracks) and its
     * checksum in place. A no-op with a null source.
     */
    public void adoptTopology(RailSnapshot from) {
        if (from == null) return;
        // The lists are cleared and refilled with the same element objects as the source, so
        // stations, links and tracks are shared between the two snapshots from then on.
        stations.clear();
        stations.addAll(from.stations);
        links.clear();
        links.addAll(from.links);
        tracks.clear();
        tracks.addAll(from.tracks);
        tracksTruncated = from.tracksTruncated;
        topologyChecksum = from.topologyChecksum;
    }

    /**
     * Keeps the items' order; readList relies on that to rebuild the lists in the same order.
     */
    private static <T> ListTag writeList(List<T> items, Function<T, CompoundTag> write) {
        ListTag out = new ListTag();
        for (T item : items) out.add(write.apply(item));
        return out;
    }

    private static <T> void readList(CompoundTag tag, String key, Function<CompoundTag, T> read, List<T> into) {
        // A missing key gives an empty list here, so a snapshot without that section gets no
        // entries rather than an error.
        ListTag list = tag.getList(key, 10);
        for (int i = 0; i < list.size(); i++) into.add(read.apply(list.getCompound(i)));
    }

    private static void putUUID(CompoundTag tag, String key, UUID id) {
        // A null id writes no key at all; getUUID turns the missing key back into null.
        if (id != null) tag.putUUID(key, id);
    }

    private static UUID getUUID(CompoundTag tag, String key) {
        // hasUUID is checked first so that absent keys decode as null instead of a value read from
        // nothing.
        return tag.hasUUID(key) ? tag.getUUID(key) : null;
    }
}
