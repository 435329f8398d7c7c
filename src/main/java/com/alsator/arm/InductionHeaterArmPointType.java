/*
 * Lets a mechanical arm use the induction heater block as a target. canCreatePoint accepts only
 * that block's state, and createPoint then wraps the position in a plain ArmInteractionPoint with
 * no added behaviour.
 */
package com.alsator.arm;

import com.alsator.registry.ModBlocks;
import com.simibubi.create.content.kinetics.mechanicalArm.ArmInteractionPoint;
import com.simibubi.create.content.kinetics.mechanicalArm.ArmInteractionPointType;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class InductionHeaterArmPointType extends ArmInteractionPointType {

    @Override public boolean canCreatePoint(Level level, BlockPos pos, BlockState state) {
        // Every other block state returns false here, so this type never produces a point for
        // anything but the induction heater.
        return state.is((Block) ModBlocks.INDUCTION_HEATER.get());
    }

    @Nullable @Override public ArmInteractionPoint createPoint(Level level, BlockPos pos, BlockState state) {
        return new ArmInteractionPoint(this, level, pos, state);
    }
}
