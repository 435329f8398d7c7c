/*
 * Stores kinetic energy as a Create directional kinetic block that takes a shaft only on its
 * FACING side and spins on that side's axis, while KineticFlywheelBE holds the stage count.
 * VISUAL_STATE (idle, charging, discharging) sets only the light level here. Players change stages
 * by hand: holding a Create flywheel and not sneaking adds a stage through useItemOn, and a
 * sneaking click reaching useWithoutItem removes one. Both paths share playStageSound, and
 * getDrops adds one flywheel per stage so installed items come back when the block breaks.
 */
package com.alsator.block;

import com.alsator.blockentity.KineticFlywheelBE;
import com.alsator.registry.ModBlockEntities;
import com.alsator.util.CreateStatsTooltipHelper;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.AllItems;
import com.simibubi.create.content.kinetics.base.DirectionalKineticBlock;
import com.simibubi.create.foundation.block.IBE;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Kinetic flywheel storage block, upgradeable in stages.
 *
 * <h3>Upgrade flow</h3>
 * Right-click with a Create flywheel (not sneaking) to add one stage, up to the block
 * entity's maximum. Plays ANVIL_PLACE and a particle burst.
 *
 * <h3>Downgrade flow</h3>
 * Shift-right-click with an empty hand removes one stage and returns a flywheel
 * (not in creative). Plays ITEM_FRAME_REMOVE_ITEM and a particle burst.
 *
 * <p>Breaking the block drops one flywheel per installed stage.
 */
public class KineticFlywheelBlock extends DirectionalKineticBlock implements IBE<KineticFlywheelBE> {

	/**
	 * Serialized names are the lowercase values stored in the block state.
	 */
	public enum VisualState implements StringRepresentable {
		IDLE("idle"),
		CHARGING("charging"),
		DISCHARGING("discharging");
		private final String name;
		VisualState(String name) { this.name = name; }
		@Override
		public String getSerializedName() {
			return name;
		}
	}

	public static final EnumProperty<VisualState> VISUAL_STATE =
		EnumProperty.create("visual_state", VisualState.class);

	public KineticFlywheelBlock(BlockBehaviour.Properties properties) {
		super(properties);
		// VISUAL_STATE starts idle; FACING keeps the default the superclass set.
		registerDefaultState(this.defaultBlockState().setValue(VISUAL_STATE, VisualState.IDLE));
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		// VISUAL_STATE is added before super adds FACING, and the state needs both properties.
		builder.add(VISUAL_STATE);
		super.createBlockStateDefinition(builder);
	}

	@Override
	public boolean hasShaftTowards(LevelReader world, BlockPos pos, BlockState state, Direction face) {
		// Only the face the block points toward takes a shaft, not the opposite face on the same
		// axis.
		return face == state.getValue(FACING);
	}

	@Override
	public Direction.Axis getRotationAxis(BlockState state) {
		return state.getValue(FACING).getAxis();
	}

	/**
	 * Light is 0 when idle, 5 while charging and 8 while discharging.
	 */
	public static int getLight(BlockState state) {
		return switch (state.getValue(VISUAL_STATE)) {
			case IDLE -> 0;
			case CHARGING -> 5;
			case DISCHARGING -> 8;
		};
	}

	@Override
	public boolean hasAnalogOutputSignal(BlockState state) {
		return true;
	}

	@Override
	public int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) {
		// With no flywheel block entity the comparator reads 0.
		return level.getBlockEntity(pos) instanceof KineticFlywheelBE d ? d.getComparatorOutput() : 0;
	}

	@Override
	public Class<KineticFlywheelBE> getBlockEntityClass() {
		return KineticFlywheelBE.class;
	}

	@Override
	public BlockEntityType<? extends KineticFlywheelBE> getBlockEntityType() {
		return ModBlockEntities.KINETIC_FLYWHEEL.get();
	}

	@Override
	public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
		CreateStatsTooltipHelper.addBlockTooltip(tooltip, "block.create_stats.kinetic_flywheel");
	}

	// ---- Interaction ----

	/**
	 * Right-click upgrade path: a Create flywheel in hand adds one stage. The wrench
	 * keeps its default behaviour.
	 */
	@Override
	protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level,
											 BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
		// The wrench goes straight to the default handling, so Create's wrench actions still work.
		if (AllItems.WRENCH.isIn(stack))
			return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;

		// Upgrade: only with a Create flywheel and not while sneaking
		if (player.isShiftKeyDown() || !stack.is(AllBlocks.FLYWHEEL.asItem()))
			return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;

		// Without the flywheel block entity the stage cannot be read, so the click passes on.
		if (!(level.getBlockEntity(pos) instanceof KineticFlywheelBE flywheel))
			return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;

		// At the maximum stage the click passes and the item is kept.
		if (flywheel.getTier() >= flywheel.getMaxTier())
			return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;

		// Only the server raises the stage, takes one item unless the player is in creative, and
		// plays the feedback; sidedSuccess reports success on both sides.
		if (!level.isClientSide) {
			flywheel.setTier(flywheel.getTier() + 1);
			if (!player.isCreative())
				stack.shrink(1);
			playStageSound(level, pos, true);
		}
		return ItemInteractionResult.sidedSuccess(level.isClientSide);
	}

	/**
	 * Shift-right-click downgrade path. Pops one stage off the wheel and returns a flywheel,
	 * with the same stage-transition audio + particle burst.
	 */
	@Override
	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
											   Player player, BlockHitResult hit) {
		// Without sneaking, or with no flywheel block entity, the click passes.
		if (!player.isShiftKeyDown() || !(level.getBlockEntity(pos) instanceof KineticFlywheelBE flywheel))
			return InteractionResult.PASS;
		// At stage 0 there is nothing to remove, so no item is handed out.
		if (flywheel.getTier() <= 0)
			return InteractionResult.PASS;

		if (!level.isClientSide()) {
			popOneStage(level, pos, flywheel, player);
		}
		return InteractionResult.sidedSuccess(level.isClientSide);
	}

	/** Steps the wheel back one stage and gives the flywheel back to the player or drops it. */
	private void popOneStage(Level level, BlockPos pos, KineticFlywheelBE flywheel, @Nullable Player player) {
		// A null player is allowed and always gets the flywheel dropped in the world; here it is
		// only called with the clicking player.
		flywheel.setTier(flywheel.getTier() - 1);
		if (player == null || !player.isCreative()) {
			ItemStack wheel = new ItemStack(AllBlocks.FLYWHEEL.asItem());
			// If the flywheel cannot be added to the player's inventory, it pops out at the
			// block's position.
			if (player == null || !player.getInventory().add(wheel))
				Block.popResource(level, pos, wheel);
		}
		playStageSound(level, pos, false);
	}

	/** Audio + particle feedback shared by upgrade and downgrade paths. */
	private static void playStageSound(Level level, BlockPos pos, boolean upgrading) {
		// A null player here sends the sound to every player nearby, including the one who
		// clicked; pitch is 0.9 when adding a stage and 1.2 when removing one.
		level.playSound(null, pos,
			upgrading ? SoundEvents.ANVIL_PLACE
					  : SoundEvents.ITEM_FRAME_REMOVE_ITEM,
			SoundSource.BLOCKS, 0.5f, upgrading ? 0.9f : 1.2f);
		// Particles are sent only from the server: 22 enchanted-hit when adding or 14 crit when
		// removing, spread 0.35, plus 6 cloud particles.
		if (level instanceof ServerLevel sl) {
			double cx = pos.getX() + 0.5, cy = pos.getY() + 0.5, cz = pos.getZ() + 0.5;
			sl.sendParticles(upgrading ? ParticleTypes.ENCHANTED_HIT
									   : ParticleTypes.CRIT,
					cx, cy, cz, upgrading ? 22 : 14, 0.35, 0.35, 0.35, 0.06);
			sl.sendParticles(ParticleTypes.CLOUD,
					cx, cy, cz, 6, 0.18, 0.18, 0.18, 0.01);
		}
	}

	// ---- Drops ----

	@Override
	protected List<ItemStack> getDrops(BlockState state, LootParams.Builder builder) {
		// Base drops are copied into a new list so the extra flywheels can be added.
		List<ItemStack> drops = new ArrayList<>(super.getDrops(state, builder));
		// The block entity comes from the loot parameters; when it is absent only the base drops
		// remain, and at stage 3 three flywheels are added.
		if (builder.getOptionalParameter(LootContextParams.BLOCK_ENTITY) instanceof KineticFlywheelBE flywheel) {
			for (int i = 0; i < flywheel.getTier(); i++) {
				drops.add(new ItemStack(AllBlocks.FLYWHEEL.asItem()));
			}
		}
		return drops;
	}
}
