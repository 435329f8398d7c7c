// Stands in for Create's com.simibubi.create.content.trains.track.TrackTargetingBehaviour.
package com.simibubi.create.content.trains.track;

import com.simibubi.create.content.trains.graph.EdgePointType;
import com.simibubi.create.content.trains.signal.TrackEdgePoint;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

public class TrackTargetingBehaviour<T extends TrackEdgePoint> extends BlockEntityBehaviour {

    public static final BehaviourType<TrackTargetingBehaviour<?>> TYPE = new BehaviourType<>();

    private final EdgePointType<T> edgePointType;
    private T edgePoint;

    public TrackTargetingBehaviour(SmartBlockEntity be, EdgePointType<T> edgePointType) {
        super(be);
        this.edgePointType = edgePointType;
    }

    @Override
    public BehaviourType<?> getType() {
        return TYPE;
    }

    public EdgePointType<T> getEdgePointType() {
        return edgePointType;
    }

    public T getEdgePoint() {
        return edgePoint;
    }
}
