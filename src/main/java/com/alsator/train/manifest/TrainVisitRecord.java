/*
 * Holds one train's stay as an identity, a display name and arrival and departure ticks, and moves
 * it between NBT storage and network buffers. Only the departure tick can change, so an open visit
 * is stamped in place when the train leaves rather than replaced. save and load share tag keys,
 * and encode and decode share a field order, so either round trip rebuilds the same values.
 */
package com.alsator.train.manifest;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;

/**
 * One stay of a train. {@code departureTick < 0} means the train is still
 * present; the departure is stamped in place when it leaves.
 */
public class TrainVisitRecord {
    private final UUID trainId;
    private final String trainName;
    private final long arrivalTick;
    /**
     * The only non-final field; it stays negative while the train is present and is overwritten
     * through setDepartureTick.
     */
    private long departureTick;

    public TrainVisitRecord(UUID trainId, String trainName, long arrivalTick, long departureTick) {
        this.trainId = trainId;
        this.trainName = trainName;
        this.arrivalTick = arrivalTick;
        this.departureTick = departureTick;
    }

    public UUID getTrainId() { return trainId; }
    public String getTrainName() { return trainName; }
    public long getArrivalTick() { return arrivalTick; }
    public long getDepartureTick() { return departureTick; }

    /** True while the train has not yet left. */
    public boolean isStillPresent() { return departureTick < 0; }

    public void setDepartureTick(long departureTick) { this.departureTick = departureTick; }

    /**
     * Gives a separate record, so stamping the copy's departure leaves this one open; the UUID and
     * name are shared, which is harmless since both are immutable.
     */
    public TrainVisitRecord copy() {
        return new TrainVisitRecord(trainId, trainName, arrivalTick, departureTick);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("TrainId", trainId);
        tag.putString("TrainName", trainName);
        tag.putLong("ArrivalTick", arrivalTick);
        tag.putLong("DepartureTick", departureTick);
        return tag;
    }

    public static TrainVisitRecord load(CompoundTag tag) {
        return new TrainVisitRecord(tag.getUUID("TrainId"), tag.getString("TrainName"),
                tag.getLong("ArrivalTick"), tag.getLong("DepartureTick"));
    }

    /**
     * The buffer carries no field markers, so this write order must match the read order in decode
     * exactly.
     */
    public void encode(FriendlyByteBuf buf) {
        buf.writeUUID(trainId);
        buf.writeUtf(trainName);
        buf.writeLong(arrivalTick);
        buf.writeLong(departureTick);
    }

    public static TrainVisitRecord decode(FriendlyByteBuf buf) {
        return new TrainVisitRecord(buf.readUUID(), buf.readUtf(),
                buf.readLong(), buf.readLong());
    }
}
