// Stands in for Create's com.simibubi.create.content.contraptions.behaviour.MovementContext.
package com.simibubi.create.content.contraptions.behaviour;

import com.simibubi.create.content.contraptions.Contraption;
import java.util.function.UnaryOperator;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class MovementContext {

    public Vec3 position;
    public Vec3 motion;
    public Vec3 relativeMotion;
    public UnaryOperator<Vec3> rotation;
    public Level world;
    public BlockState state;
    public BlockPos localPos;
    public CompoundTag blockEntityData;
    public boolean stall;
    public boolean disabled;
    public boolean firstMovement = true;
    public CompoundTag data = new CompoundTag();
    public Contraption contraption;
    public Object temporaryData;

    public MovementContext(Level world, BlockState state, BlockPos localPos, CompoundTag blockEntityData,
            Contraption contraption) {
        this.world = world;
        this.state = state;
        this.localPos = localPos;
        this.blockEntityData = blockEntityData;
        this.contraption = contraption;
        this.motion = Vec3.ZERO;
        this.relativeMotion = Vec3.ZERO;
        this.rotation = v -> v;
    }
}
