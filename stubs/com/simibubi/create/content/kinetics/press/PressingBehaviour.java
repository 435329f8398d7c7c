// Stands in for Create's com.simibubi.create.content.kinetics.press.PressingBehaviour.
package com.simibubi.create.content.kinetics.press;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

public class PressingBehaviour extends BlockEntityBehaviour {

    public static final BehaviourType<PressingBehaviour> TYPE = new BehaviourType<>();

    public boolean running;
    public int runningTicks;

    public PressingBehaviour(SmartBlockEntity be) {
        super(be);
    }

    @Override
    public BehaviourType<?> getType() {
        return TYPE;
    }
}
