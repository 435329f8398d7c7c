/*
 * Defines the G1 console block: it keeps all Vcc4Block behaviour, supplies its own codec and the
 * BTA_G1 block entity type, and returns the plain VCC Mk IV item as its pick-block.
 */
package com.alsator.vccmk4;

import com.alsator.registry.ModBlockEntities;
import com.alsator.registry.ModBlocks;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The BTA G1 console block. Everything behaves like {@link Vcc4Block}; only the block entity is
 * the airframe variant, {@link BtaG1BE}.
 */
public class BtaG1Block extends Vcc4Block {

	/**
	 * Built by simpleCodec from the properties constructor and returned by codec().
	 */
	public static final MapCodec<BtaG1Block> CODEC = simpleCodec(BtaG1Block::new);

	public BtaG1Block(BlockBehaviour.Properties props) {
		super(props);
	}

	@Override
	protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
		return CODEC;
	}

	@Override
	protected BlockEntityType<? extends BtaG1BE> consoleType() {
		// The type is fetched from the registry holder each time through get(), not cached.
		return ModBlockEntities.BTA_G1.get();
	}

	/** A pick-block of the G1 gives a plain VCC Mk IV. */
	@Override
	public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) {
		return new ItemStack(ModBlocks.VCC_MK4.get());
	}
}
