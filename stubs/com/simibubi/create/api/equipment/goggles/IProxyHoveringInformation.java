// Stands in for Create's com.simibubi.create.api.equipment.goggles.IProxyHoveringInformation.
package com.simibubi.create.api.equipment.goggles;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public interface IProxyHoveringInformation {

    BlockPos getInformationSource(Level level, BlockPos pos, BlockState state);
}
