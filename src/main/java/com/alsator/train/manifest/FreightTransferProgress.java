/*
 * Immutable triple of the current whole-train cargo snapshot and the cargo moved to the station
 * and to the train. Both the constructor and the getters copy, so neither the caller nor a reader
 * shares the stored snapshots.
 */
package com.alsator.train.manifest;

public class FreightTransferProgress {
    private final TrainCargoSnapshot currentSnapshot;
    private final TrainCargoSnapshot movedToStation;
    private final TrainCargoSnapshot movedToTrain;

    public FreightTransferProgress(
        TrainCargoSnapshot currentSnapshot,
        TrainCargoSnapshot movedToStation,
        TrainCargoSnapshot movedToTrain
    ) {
        this.currentSnapshot = currentSnapshot.copy();
        this.movedToStation = movedToStation.copy();
        this.movedToTrain = movedToTrain.copy();
    }

    /**
     * Used by FreightStationCargoView.preview before any movement has been recorded.
     */
    public static FreightTransferProgress empty(TrainCargoSnapshot currentSnapshot) {
        return new FreightTransferProgress(
            currentSnapshot,
            new TrainCargoSnapshot(),
            new TrainCargoSnapshot()
        );
    }

    public TrainCargoSnapshot getCurrentSnapshot() {
        return currentSnapshot.copy();
    }

    public TrainCargoSnapshot getMovedToStation() {
        return movedToStation.copy();
    }

    public TrainCargoSnapshot getMovedToTrain() {
        return movedToTrain.copy();
    }
}
