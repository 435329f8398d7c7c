/*
 * Builds and carries one station's view of the trains that concern it: the train standing there
 * now, the other trains whose schedules name it, and a list of past visits supplied by the caller.
 * capture reads Create's global railway manager once, builds a station id to name table, and turns
 * each matching train into a TrainSummarySnapshot. The result is held in private lists that are
 * copied on construction and exposed read-only. save/load carry the same fields through NBT and
 * encode/decode through a network buffer, and each reader must consume fields in exactly the order
 * its writer produced them.
 */
package com.alsator.train.manifest;

import com.alsator.train.TrainMapData;
import com.simibubi.create.Create;
import com.simibubi.create.content.trains.GlobalRailwayManager;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.graph.EdgePointType;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.schedule.ScheduleEntry;
import com.simibubi.create.content.trains.schedule.destination.DestinationInstruction;
import com.simibubi.create.content.trains.station.GlobalStation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;

/**
 * Station-centric view of trains associated with a station.
 */
public class StationTrainRoster {

    /**
     * Train standing at the station when the roster was captured; null when none is there, which
     * save and encode mark with a leading boolean.
     */
    @Nullable
    private final TrainSummarySnapshot presentTrain;
    /**
     * Trains whose schedule names this station but which are not the present train, so no train
     * appears both here and in presentTrain; kept in the order capture sorted them.
     */
    private final List<TrainSummarySnapshot> associatedTrains;
    /**
     * Visit records passed in by the caller; capture neither builds nor trims them.
     */
    private final List<TrainVisitRecord> recentVisits;
    private final long captureTick;

    public StationTrainRoster(@Nullable TrainSummarySnapshot presentTrain,
                              List<TrainSummarySnapshot> associatedTrains,
                              List<TrainVisitRecord> recentVisits,
                              long captureTick) {
        this.presentTrain = presentTrain;
        // Both lists are copied, so later changes to the caller's lists do not reach this roster.
        this.associatedTrains = new ArrayList<>(associatedTrains);
        this.recentVisits = new ArrayList<>(recentVisits);
        this.captureTick = captureTick;
    }

    /**
     * Capture a roster from live Create state for a specific station filter name.
     */
    public static StationTrainRoster capture(MinecraftServer server,
                                             GlobalStation station,
                                             String stationName,
                                             List<TrainVisitRecord> visitArchive,
                                             long captureTick) {
        // Stays null unless the loop below meets the station's own present train.
        TrainSummarySnapshot presentTrain = null;
        List<TrainSummarySnapshot> associated = new ArrayList<>();

        GlobalRailwayManager manager = Create.RAILWAYS;
        // Without a railway manager the roster still carries the caller's visit archive, just with
        // no trains.
        if (manager == null) {
            return new StationTrainRoster(null, associated, visitArchive, captureTick);
        }

        // Id to name table across every track graph, handed to each snapshot so it can name the
        // station a train is stopped at; a station with a null name maps to "Unknown".
        Map<UUID, String> stationMap = new HashMap<>();
        // Iterates a copy of the values, so the loop walks a fixed list even if the networks map
        // changes while it runs; the trains loop below does the same.
        for (TrackGraph graph : new ArrayList<>(manager.trackNetworks.values())) {
            for (GlobalStation gs : graph.getPoints(EdgePointType.STATION)) {
                stationMap.put(gs.getId(), gs.name != null ? gs.name : "Unknown");
            }
        }

        // Read once so every train is compared by identity against the same present train.
        Train currentStationTrain = station.getPresentTrain();
        for (Train train : new ArrayList<>(manager.trains.values())) {
            if (train.invalid) continue;

            boolean isPresent = train == currentStationTrain;
            boolean scheduledHere = hasStationInSchedule(train, stationName);
            // A train must be standing at the station or scheduled to it; all others are dropped
            // before a snapshot, which also reads cargo and charge, is built.
            if (!isPresent && !scheduledHere) continue;

            TrainSummarySnapshot snapshot = TrainSummarySnapshot.capture(train, server, stationMap, station, captureTick);
            // A present train that is also scheduled here goes only to presentTrain; the check
            // below keeps it out of the associated list.
            if (isPresent) {
                presentTrain = snapshot;
            }
            if (scheduledHere && !isPresent) {
                associated.add(snapshot);
            }
        }

        // Inbound trains come first (reversed puts true ahead of false), then by name ignoring
        // case, then by id so equal names always order the same way. Example: an inbound "zeta"
        // precedes a non-inbound "Alpha", while "alpha" and "Alpha" fall back to their ids.
        associated.sort(Comparator
            .comparing(TrainSummarySnapshot::isInboundToStation)
            .reversed()
            .thenComparing(TrainSummarySnapshot::getTrainName, String.CASE_INSENSITIVE_ORDER)
            .thenComparing(TrainSummarySnapshot::getTrainId));

        return new StationTrainRoster(presentTrain, associated, visitArchive, captureTick);
    }

    /**
     * True when any destination instruction's filter matches the name under
     * TrainMapData.matchesStationFilter; a train without runtime or schedule, and entries of other
     * instruction types, never match.
     */
    private static boolean hasStationInSchedule(Train train, String stationName) {
        if (train.runtime == null || train.runtime.schedule == null) return false;
        for (ScheduleEntry entry : train.runtime.schedule.entries) {
            if (!(entry.instruction instanceof DestinationInstruction di)) continue;
            String filter = di.getFilter();
            if (filter != null && TrainMapData.matchesStationFilter(filter, stationName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Roster with no trains and no visits, keeping only the tick.
     */
    public static StationTrainRoster empty(long captureTick) {
        return new StationTrainRoster(null, List.of(), List.of(), captureTick);
    }

    @Nullable
    public TrainSummarySnapshot getPresentTrain() {
        return presentTrain;
    }

    /**
     * Read-only view over the internal list, so callers cannot add or remove entries;
     * getRecentVisits works the same way.
     */
    public List<TrainSummarySnapshot> getAssociatedTrains() {
        return Collections.unmodifiableList(associatedTrains);
    }

    public List<TrainVisitRecord> getRecentVisits() {
        return Collections.unmodifiableList(recentVisits);
    }

    public long getCaptureTick() {
        return captureTick;
    }

    public int getAssociatedTrainCount() {
        return associatedTrains.size();
    }

    public int getRecentVisitCount() {
        return recentVisits.size();
    }

    /**
     * Calls copy on every snapshot and visit record instead of sharing them with the new roster.
     */
    public StationTrainRoster copy() {
        TrainSummarySnapshot presentCopy = presentTrain != null ? presentTrain.copy() : null;
        List<TrainSummarySnapshot> assocCopy = new ArrayList<>();
        for (TrainSummarySnapshot train : associatedTrains) {
            assocCopy.add(train.copy());
        }
        List<TrainVisitRecord> visitsCopy = new ArrayList<>();
        for (TrainVisitRecord record : recentVisits) {
            visitsCopy.add(record.copy());
        }
        return new StationTrainRoster(presentCopy, assocCopy, visitsCopy, captureTick);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        // HasPresent records whether PresentTrain was written, since that key is omitted when no
        // train is present.
        tag.putBoolean("HasPresent", presentTrain != null);
        if (presentTrain != null) {
            tag.put("PresentTrain", presentTrain.save());
        }

        ListTag associatedTag = new ListTag();
        for (TrainSummarySnapshot train : associatedTrains) {
            associatedTag.add(train.save());
        }
        tag.put("AssociatedTrains", associatedTag);

        ListTag visitsTag = new ListTag();
        for (TrainVisitRecord visit : recentVisits) {
            visitsTag.add(visit.save());
        }
        tag.put("RecentVisits", visitsTag);
        tag.putLong("CaptureTick", captureTick);
        return tag;
    }

    public static StationTrainRoster load(CompoundTag tag) {
        // A missing HasPresent key reads as false, so such a tag loads with no present train.
        TrainSummarySnapshot present = tag.getBoolean("HasPresent")
            ? TrainSummarySnapshot.load(tag.getCompound("PresentTrain"))
            : null;

        List<TrainSummarySnapshot> associated = new ArrayList<>();
        // Type 10 asks for compound elements; a missing key or a list of another element type
        // reads as empty, giving an empty list here.
        ListTag associatedTag = tag.getList("AssociatedTrains", 10);
        for (int i = 0; i < associatedTag.size(); i++) {
            associated.add(TrainSummarySnapshot.load(associatedTag.getCompound(i)));
        }

        List<TrainVisitRecord> visits = new ArrayList<>();
        ListTag visitsTag = tag.getList("RecentVisits", 10);
        for (int i = 0; i < visitsTag.size(); i++) {
            visits.add(TrainVisitRecord.load(visitsTag.getCompound(i)));
        }

        long captureTick = tag.getLong("CaptureTick");
        return new StationTrainRoster(present, associated, visits, captureTick);
    }

    /**
     * Writes a presence flag, then a VarInt count before each list, then the tick; decode reads
     * back in this same order.
     */
    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(presentTrain != null);
        if (presentTrain != null) {
            presentTrain.encode(buf);
        }
        buf.writeVarInt(associatedTrains.size());
        for (TrainSummarySnapshot train : associatedTrains) {
            train.encode(buf);
        }
        buf.writeVarInt(recentVisits.size());
        for (TrainVisitRecord visit : recentVisits) {
            visit.encode(buf);
        }
        buf.writeLong(captureTick);
    }

    public static StationTrainRoster decode(FriendlyByteBuf buf) {
        TrainSummarySnapshot present = buf.readBoolean() ? TrainSummarySnapshot.decode(buf) : null;

        int assocCount = buf.readVarInt();
        List<TrainSummarySnapshot> associated = new ArrayList<>();
        for (int i = 0; i < assocCount; i++) {
            associated.add(TrainSummarySnapshot.decode(buf));
        }

        int visitCount = buf.readVarInt();
        List<TrainVisitRecord> visits = new ArrayList<>();
        for (int i = 0; i < visitCount; i++) {
            visits.add(TrainVisitRecord.decode(buf));
        }

        long captureTick = buf.readLong();
        return new StationTrainRoster(present, associated, visits, captureTick);
    }
}
