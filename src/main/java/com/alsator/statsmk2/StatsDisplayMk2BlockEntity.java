/*
 * Subclasses StatsDisplayPanelBE without overriding anything, so all panel behaviour is inherited
 * unchanged.
 */
package com.alsator.statsmk2;

import com.alsator.blockentity.StatsDisplayPanelBE;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** MK2 panel block entity. */
public class StatsDisplayMk2BlockEntity extends StatsDisplayPanelBE {
	public StatsDisplayMk2BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
		// Forwards all three arguments as given, since this subclass adds no fields of its own to
		// set up.
		super(type, pos, state);
	}
}
