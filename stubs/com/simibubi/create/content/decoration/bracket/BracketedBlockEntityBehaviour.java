// Stands in for Create's com.simibubi.create.content.decoration.bracket.BracketedBlockEntityBehaviour.
package com.simibubi.create.content.decoration.bracket;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class BracketedBlockEntityBehaviour extends BlockEntityBehaviour {

    public static final BehaviourType<BracketedBlockEntityBehaviour> TYPE = new BehaviourType<>();

    private BlockState bracket;

    public BracketedBlockEntityBehaviour(SmartBlockEntity be) {
        super(be);
    }

    @Override
    public BehaviourType<?> getType() {
        return TYPE;
    }

    public boolean isBracketPresent() {
        return bracket != null;
    }

    public BlockState getBracket() {
        return bracket;
    }

    public void applyBracket(BlockState state) {
        this.bracket = state;
    }
}
