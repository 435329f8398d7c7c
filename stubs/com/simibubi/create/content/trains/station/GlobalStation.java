// Stands in for Create's com.simibubi.create.content.trains.station.GlobalStation.
package com.simibubi.create.content.trains.station;

import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.signal.SingleBlockEntityEdgePoint;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;

public class GlobalStation extends SingleBlockEntityEdgePoint {

    public String name = "Track Station";
    public boolean assembling;
    public Map<BlockPos, Object> connectedPorts = new HashMap<>();
    private Train nearestTrain;
    private Train imminentTrain;

    public Train getPresentTrain() {
        return nearestTrain;
    }

    public Train getImminentTrain() {
        return imminentTrain;
    }

    public Train getNearestTrain() {
        return nearestTrain;
    }

    public void reserveFor(Train train) {
        imminentTrain = train;
    }

    public void trainDeparted(Train train) {
        if (nearestTrain == train)
            nearestTrain = null;
    }
}
