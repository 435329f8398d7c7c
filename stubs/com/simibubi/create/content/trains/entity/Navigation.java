// Stands in for Create's com.simibubi.create.content.trains.entity.Navigation.
package com.simibubi.create.content.trains.entity;

import com.simibubi.create.content.trains.station.GlobalStation;
import java.util.UUID;
import net.createmod.catnip.data.Pair;

public class Navigation {

    public Train train;
    public GlobalStation destination;
    public double distanceToDestination;
    public double distanceStartedAt;
    public boolean destinationBehindTrain;
    public Pair<UUID, Boolean> waitingForSignal;
    public double distanceToSignal;
    public int ticksWaitingForSignal;

    public Navigation(Train train) {
        this.train = train;
    }

    public boolean isActive() {
        return destination != null;
    }
}
