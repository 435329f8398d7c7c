// Stands in for Create's com.simibubi.create.content.trains.entity.TrainStatus.
package com.simibubi.create.content.trains.entity;

public class TrainStatus {

    public boolean navigation;
    public boolean track;
    public boolean conductor;

    private final Train train;

    public TrainStatus(Train train) {
        this.train = train;
    }

    public Train getTrain() {
        return train;
    }
}
