// Stands in for Create's com.simibubi.create.foundation.blockEntity.behaviour.ValueBox.
package com.simibubi.create.foundation.blockEntity.behaviour;

import net.createmod.catnip.outliner.ChasingAABBOutline;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.AABB;

public class ValueBox extends ChasingAABBOutline {

    protected Component label;
    protected BlockPos pos;
    protected ValueBoxTransform transform;
    public boolean isPassive;

    public ValueBox(Component label, AABB bb, BlockPos pos) {
        super(bb);
        this.label = label;
        this.pos = pos;
    }

    public ValueBox passive(boolean passive) {
        this.isPassive = passive;
        return this;
    }
}
