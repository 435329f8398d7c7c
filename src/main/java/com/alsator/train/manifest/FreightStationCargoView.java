/*
 * Immutable, serialisable picture of a train's cargo at a station for display: carriage count,
 * freight totals, cargo moved to the station and to the train, and a status line. unavailable
 * builds the no-train form, capture reads a live train together with its transfer progress, and
 * preview reads a live train with nothing moved yet. Snapshots are copied on the way in and on the
 * way out, so a view never shares state with its source or its readers. save/load use NBT and
 * encode/decode use a network buffer; both carry the same seven fields.
 */
package com.alsator.train.manifest;

import com.simibubi.create.content.trains.entity.Train;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;

public class FreightStationCargoView {
    private final boolean trainPresent;
    private final String trainName;
    private final String statusMessage;
    private final int carriageCount;
    private final TrainCargoSnapshot freightTotals;
    private final TrainCargoSnapshot movedToStation;
    private final TrainCargoSnapshot movedToTrain;

    public FreightStationCargoView(boolean trainPresent,
                                   String trainName,
                                   String statusMessage,
                                   int carriageCount,
                                   TrainCargoSnapshot freightTotals,
                                   TrainCargoSnapshot movedToStation,
                                   TrainCargoSnapshot movedToTrain) {
        this.trainPresent = trainPresent;
        this.trainName = trainName;
        this.statusMessage = statusMessage;
        this.carriageCount = carriageCount;
        // Copies, so later changes to the passed snapshots do not alter this view.
        this.freightTotals = freightTotals.copy();
        this.movedToStation = movedToStation.copy();
        this.movedToTrain = movedToTrain.copy();
    }

    public static FreightStationCargoView unavailable(String statusMessage) {
        // trainPresent false, zero carriages and three empty snapshots.
        return new FreightStationCargoView(false, "", statusMessage, 0, new TrainCargoSnapshot(), new TrainCargoSnapshot(), new TrainCargoSnapshot());
    }

    public static FreightStationCargoView capture(Train train, FreightTransferProgress progress) {
        // A train without a name shows as "Train".
        String trainName = train.name != null ? train.name.getString() : "Train";
        // The status line is a fixed colour legend rather than a message from the caller.
        return new FreightStationCargoView(
            true,
            trainName,
            "Left: freight total | Green: to station | Red: to train",
            train.carriages.size(),
            progress.getCurrentSnapshot(),
            progress.getMovedToStation(),
            progress.getMovedToTrain()
        );
    }

    public static FreightStationCargoView preview(Train train, String statusMessage) {
        String trainName = train.name != null ? train.name.getString() : "Train";
        // The current cargo is captured now and both moved snapshots are empty, so a preview shows
        // totals with no movement.
        FreightTransferProgress progress = FreightTransferProgress.empty(TrainCargoSnapshot.capture(train));
        return new FreightStationCargoView(
            true,
            trainName,
            statusMessage,
            train.carriages.size(),
            progress.getCurrentSnapshot(),
            progress.getMovedToStation(),
            progress.getMovedToTrain()
        );
    }

    public boolean isTrainPresent() {
        return trainPresent;
    }

    public String getTrainName() {
        return trainName;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public int getCarriageCount() {
        return carriageCount;
    }

    public TrainCargoSnapshot getFreightTotals() {
        return freightTotals.copy();
    }

    public TrainCargoSnapshot getMovedToStation() {
        return movedToStation.copy();
    }

    public TrainCargoSnapshot getMovedToTrain() {
        return movedToTrain.copy();
    }

    public FreightStationCargoView copy() {
        // The constructor copies the snapshots again, so the copy shares none of them with this
        // view.
        return new FreightStationCargoView(
            trainPresent,
            trainName,
            statusMessage,
            carriageCount,
            freightTotals,
            movedToStation,
            movedToTrain
        );
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("TrainPresent", trainPresent);
        tag.putString("TrainName", trainName);
        tag.putString("StatusMessage", statusMessage);
        tag.putInt("CarriageCount", carriageCount);
        tag.put("FreightTotals", freightTotals.save());
        tag.put("MovedToStation", movedToStation.save());
        tag.put("MovedToTrain", movedToTrain.save());
        return tag;
    }

    public static FreightStationCargoView load(CompoundTag tag) {
        // Missing keys read as false, "" or 0 for the plain fields.
        return new FreightStationCargoView(
            tag.getBoolean("TrainPresent"),
            tag.getString("TrainName"),
            tag.getString("StatusMessage"),
            tag.getInt("CarriageCount"),
            TrainCargoSnapshot.load(tag.getCompound("FreightTotals")),
            TrainCargoSnapshot.load(tag.getCompound("MovedToStation")),
            TrainCargoSnapshot.load(tag.getCompound("MovedToTrain"))
        );
    }

    /**
     * decode reads fields in exactly this order, so the two methods must change together.
     */
    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(trainPresent);
        buf.writeUtf(trainName);
        buf.writeUtf(statusMessage);
        // A VarInt sends any count below 128 in a single byte.
        buf.writeVarInt(carriageCount);
        // Each snapshot travels as its NBT compound from save and is rebuilt with
        // TrainCargoSnapshot.load.
        buf.writeNbt(freightTotals.save());
        buf.writeNbt(movedToStation.save());
        buf.writeNbt(movedToTrain.save());
    }

    public static FreightStationCargoView decode(FriendlyByteBuf buf) {
        // Reads in the same order encode writes; the snapshots are read inline in argument order,
        // which Java evaluates left to right.
        boolean trainPresent = buf.readBoolean();
        String trainName = buf.readUtf();
        String statusMessage = buf.readUtf();
        int carriageCount = buf.readVarInt();
        return new FreightStationCargoView(
            trainPresent,
            trainName,
            statusMessage,
            carriageCount,
            TrainCargoSnapshot.load(buf.readNbt()),
            TrainCargoSnapshot.load(buf.readNbt()),
            TrainCargoSnapshot.load(buf.readNbt())
        );
    }
}
