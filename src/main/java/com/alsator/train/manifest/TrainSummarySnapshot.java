/*
 * Freezes one Create train's state at a game tick into a value that can be stored, copied and sent
 * over the network. capture reads the live train: name, owner resolved through the server's
 * profile cache, carriage count, speed, navigation target, the destination filters in its
 * schedule, stop and signal status, cargo through TrainCargoSnapshot.capture, and a charge reading
 * from TrainChargeProbe backed by TrainChargeLedger. An optional context station decides
 * inboundToStation, which StationTrainRoster uses to sort. The stop list and cargo are copied on
 * the way in and out, and save/load and encode/decode carry the same fields in a fixed order.
 */
package com.alsator.train.manifest;

import com.alsator.train.power.TrainChargeLedger;
import com.alsator.train.power.TrainChargeProbe;
import com.alsator.train.power.TrainChargeReading;
import com.mojang.authlib.GameProfile;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.schedule.ScheduleEntry;
import com.simibubi.create.content.trains.schedule.destination.DestinationInstruction;
import com.simibubi.create.content.trains.station.GlobalStation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.players.GameProfileCache;

/**
 * A single manifest snapshot describing one train at one instant.
 */
public class TrainSummarySnapshot {

    private final UUID trainId;
    private final String trainName;
    private final String ownerName;
    private final int carriageCount;
    private final float speed;
    /**
     * Name of the navigation destination, or empty when the train has none or it has no name.
     */
    private final String nextDestination;
    /**
     * Raw destination filters from the schedule in schedule order, not resolved station names;
     * duplicates are kept.
     */
    private final List<String> scheduleStops;
    /**
     * True whenever the train reports a current station id, even if that id had no name in the
     * station table.
     */
    private final boolean stoppedAtStation;
    /**
     * Empty when not stopped or when the stopped-at station is missing from the table given to
     * capture.
     */
    private final String currentStationName;
    private final boolean waitingForSignal;
    /**
     * Zero whenever waitingForSignal is false.
     */
    private final int ticksWaitingForSignal;
    /**
     * Meaningful only relative to the station passed to capture; false when no station was given.
     */
    private final boolean inboundToStation;
    private final TrainCargoSnapshot cargoSnapshot;
    /**
     * Null when neither the probe nor the ledger had a reading for this train.
     */
    @Nullable
    private final TrainChargeReading charge;
    private final long captureTick;

    public TrainSummarySnapshot(UUID trainId, String trainName, String ownerName,
                                int carriageCount, float speed, String nextDestination,
                                List<String> scheduleStops, boolean stoppedAtStation,
                                String currentStationName, boolean waitingForSignal,
                                int ticksWaitingForSignal,
                                boolean inboundToStation,
                                TrainCargoSnapshot cargoSnapshot,
                                long captureTick) {
        // Builds a snapshot with no charge reading.
        this(trainId, trainName, ownerName, carriageCount, speed, nextDestination,
            scheduleStops, stoppedAtStation, currentStationName, waitingForSignal,
            ticksWaitingForSignal, inboundToStation, cargoSnapshot, captureTick, null);
    }

    public TrainSummarySnapshot(UUID trainId, String trainName, String ownerName,
                                int carriageCount, float speed, String nextDestination,
                                List<String> scheduleStops, boolean stoppedAtStation,
                                String currentStationName, boolean waitingForSignal,
                                int ticksWaitingForSignal,
                                boolean inboundToStation,
                                TrainCargoSnapshot cargoSnapshot,
                                long captureTick,
                                @Nullable TrainChargeReading charge) {
        this.trainId = trainId;
        this.trainName = trainName;
        this.ownerName = ownerName;
        this.carriageCount = carriageCount;
        this.speed = speed;
        this.nextDestination = nextDestination;
        // The stop list is copied and the cargo copied, or replaced by an empty snapshot when
        // null, so later changes by the caller do not reach this snapshot.
        this.scheduleStops = new ArrayList<>(scheduleStops);
        this.stoppedAtStation = stoppedAtStation;
        this.currentStationName = currentStationName;
        this.waitingForSignal = waitingForSignal;
        this.ticksWaitingForSignal = ticksWaitingForSignal;
        this.inboundToStation = inboundToStation;
        this.cargoSnapshot = cargoSnapshot == null ? new TrainCargoSnapshot() : cargoSnapshot.copy();
        this.captureTick = captureTick;
        this.charge = charge;
    }

    /**
     * Capture a snapshot from a live Train object.
     *
     * @param train          Live Create train
     * @param server         Server for username resolution
     * @param stationTrackNet Mapping of station-id -> station name
     * @param captureTick    Current game tick
     */
    public static TrainSummarySnapshot capture(Train train, MinecraftServer server,
                                                Map<UUID, String> stationTrackNet,
                                                long captureTick) {
        // Delegates with no context station, so inboundToStation always comes out false.
        return capture(train, server, stationTrackNet, null, captureTick);
    }

    /**
     * Capture a snapshot from a live Train object with optional station context.
     */
    public static TrainSummarySnapshot capture(Train train, MinecraftServer server,
                                               Map<UUID, String> stationTrackNet,
                                               @Nullable GlobalStation contextStation,
                                               long captureTick) {
        UUID trainId = train.id;
        // A train with a null name is labelled "Train".
        String name = train.name != null ? train.name.getString() : "Train";

        String ownerName = resolveOwnerName(server, train.owner);

        int carriageCount = train.carriages.size();
        // Direction is dropped: a speed of -0.5 is stored as 0.5.
        float speed = (float) Math.abs(train.speed);

        String nextDest = "";
        // A null navigation, destination or destination name each leaves the destination empty.
        if (train.navigation != null && train.navigation.destination != null) {
            nextDest = train.navigation.destination.name != null
                    ? train.navigation.destination.name
                    : "";
        }

        List<String> stops = new ArrayList<>();
        if (train.runtime != null && train.runtime.schedule != null) {
            for (ScheduleEntry entry : train.runtime.schedule.entries) {
                // Only destination instructions contribute, and null or empty filters are left
                // out.
                if (entry.instruction instanceof DestinationInstruction di) {
                    String filter = di.getFilter();
                    if (filter != null && !filter.isEmpty()) {
                        stops.add(filter);
                    }
                }
            }
        }

        boolean stopped = train.currentStation != null;
        String currentStation = "";
        if (train.currentStation != null) {
            // The station id is looked up in the table built by the caller, not on the train
            // itself.
            String stationName = stationTrackNet.get(train.currentStation);
            currentStation = stationName != null ? stationName : "";
        }

        boolean waitingSignal = train.navigation != null
                && train.navigation.waitingForSignal != null;
        int ticksWaiting = waitingSignal ? train.navigation.ticksWaitingForSignal : 0;

        // Compared by id: the train counts as inbound only when its navigation destination is the
        // context station itself.
        boolean inboundToStation = contextStation != null
                && train.navigation != null
                && train.navigation.destination != null
                && contextStation.getId().equals(train.navigation.destination.getId());

        TrainCargoSnapshot cargoSnapshot = TrainCargoSnapshot.capture(train);

        // A fresh probe reading is recorded in the ledger; when the probe returns null, the last
        // reading recorded for this train is used instead. Without a ledger the probe result
        // stands, possibly null.
        TrainChargeReading charge = TrainChargeProbe.read(train, captureTick, currentStation);
        TrainChargeLedger ledger = TrainChargeLedger.get(server);
        if (ledger != null) {
            if (charge != null) {
                ledger.record(trainId, charge);
            } else {
                charge = ledger.get(trainId);
            }
        }

        return new TrainSummarySnapshot(trainId, name, ownerName, carriageCount, speed, nextDest,
            stops, stopped, currentStation, waitingSignal, ticksWaiting, inboundToStation,
            cargoSnapshot, captureTick, charge);
    }

    /**
     * Falls back in steps: "Unknown" for no owner, the cached profile name when one is found, else
     * the first eight characters of the UUID string, so 123e4567-e89b-... gives "123e4567".
     */
    private static String resolveOwnerName(MinecraftServer server, @Nullable UUID owner) {
        if (owner == null) return "Unknown";
        GameProfileCache profileCache = server.getProfileCache();
        if (profileCache != null) {
            Optional<GameProfile> profile = profileCache.get(owner);
            if (profile.isPresent()) {
                return profile.get().getName();
            }
        }
        return owner.toString().substring(0, 8);
    }

    public UUID getTrainId() { return trainId; }
    public String getTrainName() { return trainName; }
    public String getOwnerName() { return ownerName; }
    public int getCarriageCount() { return carriageCount; }
    public float getSpeed() { return speed; }
    public String getNextDestination() { return nextDestination; }
    /**
     * Read-only view, so the stop list cannot be changed through it.
     */
    public List<String> getScheduleStops() { return Collections.unmodifiableList(scheduleStops); }
    public boolean isStoppedAtStation() { return stoppedAtStation; }
    public String getCurrentStationName() { return currentStationName; }
    public boolean isWaitingForSignal() { return waitingForSignal; }
    public int getTicksWaitingForSignal() { return ticksWaitingForSignal; }
    public boolean isInboundToStation() { return inboundToStation; }
    /**
     * Returns a copy, so callers cannot change this snapshot's cargo totals.
     */
    public TrainCargoSnapshot getCargoSnapshot() { return cargoSnapshot.copy(); }
    public long getCaptureTick() { return captureTick; }
    @Nullable public TrainChargeReading getCharge() { return charge; }

    /**
     * The constructor copies the stop list and cargo again; the charge reading is passed on as the
     * same object.
     */
    public TrainSummarySnapshot copy() {
        return new TrainSummarySnapshot(trainId, trainName, ownerName, carriageCount, speed,
            nextDestination, new ArrayList<>(scheduleStops), stoppedAtStation,
            currentStationName, waitingForSignal, ticksWaitingForSignal, inboundToStation,
            cargoSnapshot, captureTick, charge);
    }

    /**
     * Charge is written only when present; load tells the two cases apart by whether the Charge
     * key exists.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("TrainId", trainId);
        tag.putString("TrainName", trainName);
        tag.putString("OwnerName", ownerName);
        tag.putInt("CarriageCount", carriageCount);
        tag.putFloat("Speed", speed);
        tag.putString("NextDest", nextDestination);
        ListTag stops = new ListTag();
        for (String stop : scheduleStops) stops.add(StringTag.valueOf(stop));
        tag.put("ScheduleStops", stops);
        tag.putBoolean("Stopped", stoppedAtStation);
        tag.putString("CurrentStation", currentStationName);
        tag.putBoolean("WaitSignal", waitingForSignal);
        tag.putInt("WaitTicks", ticksWaitingForSignal);
        tag.putBoolean("InboundToStation", inboundToStation);
        tag.put("CargoSnapshot", cargoSnapshot.save());
        tag.putLong("CaptureTick", captureTick);
        if (charge != null) {
            tag.put("Charge", charge.save());
        }
        return tag;
    }

    public static TrainSummarySnapshot load(CompoundTag tag) {
        List<String> stops = new ArrayList<>();
        // Type 8 selects string elements; a missing list gives no stops.
        ListTag stopTag = tag.getList("ScheduleStops", 8);
        for (int i = 0; i < stopTag.size(); i++) {
            stops.add(stopTag.getString(i));
        }
        // Tags lacking CargoSnapshot or Charge load with empty cargo and a null charge; missing
        // number, boolean and string keys read as zero, false and empty.
        return new TrainSummarySnapshot(
            tag.getUUID("TrainId"), tag.getString("TrainName"), tag.getString("OwnerName"),
            tag.getInt("CarriageCount"), tag.getFloat("Speed"), tag.getString("NextDest"),
            stops, tag.getBoolean("Stopped"), tag.getString("CurrentStation"),
            tag.getBoolean("WaitSignal"), tag.getInt("WaitTicks"), tag.getBoolean("InboundToStation"),
            tag.contains("CargoSnapshot") ? TrainCargoSnapshot.load(tag.getCompound("CargoSnapshot")) : new TrainCargoSnapshot(),
            tag.getLong("CaptureTick"),
            tag.contains("Charge") ? TrainChargeReading.load(tag.getCompound("Charge")) : null
        );
    }

    /**
     * Field order here must match decode exactly; the cargo travels as an NBT compound inside the
     * buffer, and the nullable charge comes last.
     */
    public void encode(FriendlyByteBuf buf) {
        buf.writeUUID(trainId);
        buf.writeUtf(trainName);
        buf.writeUtf(ownerName);
        buf.writeVarInt(carriageCount);
        buf.writeFloat(speed);
        buf.writeUtf(nextDestination);
        buf.writeVarInt(scheduleStops.size());
        for (String s : scheduleStops) buf.writeUtf(s);
        buf.writeBoolean(stoppedAtStation);
        buf.writeUtf(currentStationName);
        buf.writeBoolean(waitingForSignal);
        buf.writeVarInt(ticksWaitingForSignal);
        buf.writeBoolean(inboundToStation);
        buf.writeNbt(cargoSnapshot.save());
        buf.writeLong(captureTick);
        TrainChargeReading.encodeNullable(buf, charge);
    }

    public static TrainSummarySnapshot decode(FriendlyByteBuf buf) {
        UUID trainId = buf.readUUID();
        String trainName = buf.readUtf();
        String ownerName = buf.readUtf();
        int carriageCount = buf.readVarInt();
        float speed = buf.readFloat();
        String nextDest = buf.readUtf();
        int stopCount = buf.readVarInt();
        List<String> stops = new ArrayList<>();
        for (int i = 0; i < stopCount; i++) stops.add(buf.readUtf());
        boolean stopped = buf.readBoolean();
        String currentStation = buf.readUtf();
        boolean waitingSignal = buf.readBoolean();
        int ticksWaiting = buf.readVarInt();
        boolean inboundToStation = buf.readBoolean();
        // readNbt can return null, which TrainCargoSnapshot.load turns into an empty snapshot.
        TrainCargoSnapshot cargoSnapshot = TrainCargoSnapshot.load(buf.readNbt());
        long captureTick = buf.readLong();
        TrainChargeReading charge = TrainChargeReading.decodeNullable(buf);
        return new TrainSummarySnapshot(trainId, trainName, ownerName, carriageCount, speed,
            nextDest, stops, stopped, currentStation, waitingSignal, ticksWaiting,
            inboundToStation, cargoSnapshot, captureTick, charge);
    }
}
