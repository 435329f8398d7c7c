package com.alsator.statsmk3;

import com.alsator.statsmk3.layout.GridSpec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Console block entity — excluded from multiblock merging and using the fixed console grid
 * layout.
 */
public class Mk3ConsoleBlockEntity extends Mk3PanelBlockEntity {

	public Mk3ConsoleBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
		super(type, pos, state);
	}

	@Override
	public boolean isMultiblockMergeDisabled() {
		// Always true, so a console never joins a multiblock, and its grid comes from the fixed
		// console size rather than the panel's span.
		return true;
	}

	@Override
	public int layoutCols() {
		return GridSpec.consoleCols();
	}

	@Override
	public int layoutRows() {
		return GridSpec.consoleRows();
	}
}
