// Stands in for Create's com.simibubi.create.content.trains.GlobalRailwayManager.
package com.simibubi.create.content.trains;

import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.signal.SignalEdgeGroup;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.world.level.LevelAccessor;

public class GlobalRailwayManager {

    public Map<UUID, TrackGraph> trackNetworks = new HashMap<>();
    public Map<UUID, SignalEdgeGroup> signalEdgeGroups = new HashMap<>();
    public Map<UUID, Train> trains = new HashMap<>();

    public GlobalRailwayManager sided(LevelAccessor level) {
        return this;
    }
}
