// Stands in for Create's com.simibubi.create.content.fluids.FluidTransportBehaviour.
package com.simibubi.create.content.fluids;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import java.util.EnumMap;
import java.util.Map;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

public abstract class FluidTransportBehaviour extends BlockEntityBehaviour {

    public static final BehaviourType<FluidTransportBehaviour> TYPE = new BehaviourType<>();

    private final Map<Direction, PipeConnection> interfaces = new EnumMap<>(Direction.class);

    public FluidTransportBehaviour(SmartBlockEntity be) {
        super(be);
    }

    @Override
    public BehaviourType<?> getType() {
        return TYPE;
    }

    public abstract boolean canHaveFlowToward(BlockState state, Direction direction);

    public PipeConnection getConnection(Direction side) {
        if (!canHaveFlowToward(blockEntity.getBlockState(), side))
            return null;
        return interfaces.computeIfAbsent(side, PipeConnection::new);
    }

    public PipeConnection.Flow getFlow(Direction side) {
        PipeConnection connection = interfaces.get(side);
        return connection == null ? null : connection.getFlow();
    }

    public void addPressure(Direction side, boolean inbound, float pressure) {
        PipeConnection connection = getConnection(side);
        if (connection != null)
            connection.addPressure(inbound, pressure);
    }

    public void wipePressure() {
        for (PipeConnection connection : interfaces.values())
            connection.wipePressure();
    }
}
