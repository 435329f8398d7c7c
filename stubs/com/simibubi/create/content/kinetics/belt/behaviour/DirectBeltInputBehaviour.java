// Stands in for Create's com.simibubi.create.content.kinetics.belt.behaviour.DirectBeltInputBehaviour.
package com.simibubi.create.content.kinetics.belt.behaviour;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import java.util.function.Predicate;
import net.minecraft.core.Direction;

public class DirectBeltInputBehaviour extends BlockEntityBehaviour {

    public static final BehaviourType<DirectBeltInputBehaviour> TYPE = new BehaviourType<>();

    private Predicate<Direction> canInsert = d -> true;

    public DirectBeltInputBehaviour(SmartBlockEntity be) {
        super(be);
    }

    @Override
    public BehaviourType<?> getType() {
        return TYPE;
    }

    public DirectBeltInputBehaviour onlyInsertWhen(Predicate<Direction> pred) {
        this.canInsert = pred;
        return this;
    }

    public boolean canInsertFromSide(Direction side) {
        return canInsert.test(side);
    }
}
