// Stands in for Create's com.simibubi.create.content.trains.entity.Train.
package com.simibubi.create.content.trains.entity;

import com.simibubi.create.content.trains.graph.EdgePointType;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.schedule.ScheduleRuntime;
import com.simibubi.create.content.trains.station.GlobalStation;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class Train {

    public UUID id;
    public UUID owner;
    public TrackGraph graph;
    public Navigation navigation;
    public ScheduleRuntime runtime = new ScheduleRuntime();
    public TrainIconType icon = new TrainIconType(ResourceLocation.fromNamespaceAndPath("create", "traditional"));
    public Component name;
    public TrainStatus status;
    public boolean invalid;
    public boolean derailed;
    public boolean doubleEnded;
    public boolean currentlyBackwards;
    public boolean manualTick;
    public double speed;
    public double targetSpeed;
    public double throttle = 1;
    public int fuelTicks;
    public int mapColorIndex;
    public UUID currentStation;
    public List<Carriage> carriages = new ArrayList<>();
    public List<Integer> carriageSpacing = new ArrayList<>();
    public Map<UUID, UUID> occupiedSignalBlocks = new HashMap<>();
    public Set<UUID> reservedSignalBlocks = new HashSet<>();

    public Train(UUID id, UUID owner, TrackGraph graph, List<Carriage> carriages, List<Integer> carriageSpacing,
            boolean doubleEnded) {
        this.id = id;
        this.owner = owner;
        this.graph = graph;
        this.carriages = carriages;
        this.carriageSpacing = carriageSpacing;
        this.doubleEnded = doubleEnded;
        this.navigation = new Navigation(this);
        this.status = new TrainStatus(this);
        this.name = Component.literal("Train");
        for (Carriage carriage : carriages) {
            carriage.train = this;
            carriage.trainId = id;
        }
    }

    public GlobalStation getCurrentStation() {
        if (currentStation == null || graph == null)
            return null;
        return graph.getPoint(EdgePointType.STATION, currentStation);
    }

    public float maxSpeed() {
        return 1.2f;
    }

    public float acceleration() {
        return 0.01f;
    }
}
