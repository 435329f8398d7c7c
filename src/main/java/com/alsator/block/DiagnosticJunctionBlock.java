/*
 * Defines a wall-only block in two variants, with FACING pointing at the block that holds it and
 * OPEN marking whether its cover is open. It can only be placed against a side face, and it
 * survives while GirderMounting holds it or a chest is behind it; updateShape drops it when that
 * support changes. A click without an item is resolved in a fixed order: first the cut-off switch
 * on one side face, then, for the wire variant with the cover open, the merged/separate switch,
 * and otherwise the cover itself. Switch states live in the DiagnosticJunctionBE, which only the
 * server ticks and which drops its stud wires when the block is removed.
 */
package com.alsator.block;

import com.alsator.blockentity.DiagnosticJunctionBE;
import com.alsator.item.CopperWireItem;
import com.alsator.power.PduStuds;
import com.alsator.registry.ModBlockEntities;
import com.alsator.util.CreateStatsTooltipHelper;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Wall-mounted diagnostic junction, in a cable or a wire variant. A side switch toggles the
 * cut-off; the wire variant also has a merged/separate switch reachable while the cover is
 * open. Any other click opens or closes the cover.
 */
public class DiagnosticJunctionBlock extends Block implements EntityBlock, GirderMounting.Fixture {

	/**
	 * The variant is chosen when the block instance is built and is not a block-state property, so
	 * each variant is a separate block.
	 */
	public enum Kind { CABLE, WIRE }

	public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
	public static final BooleanProperty OPEN = BooleanProperty.create("open");

	/**
	 * Each shape is 16 pixels wide and 15.4 high, reaching 8.05 pixels out from the support side,
	 * for example z 0 to 8.05 when FACING is NORTH.
	 */
	private static final VoxelShape SHAPE_NORTH = Block.box(0, 0, 0, 16, 15.4, 8.05);
	private static final VoxelShape SHAPE_SOUTH = Block.box(0, 0, 7.95, 16, 15.4, 16);
	private static final VoxelShape SHAPE_EAST = Block.box(7.95, 0, 0, 16, 15.4, 16);
	private static final VoxelShape SHAPE_WEST = Block.box(0, 0, 0, 8.05, 15.4, 16);

	private final Kind kind;

	public DiagnosticJunctionBlock(BlockBehaviour.Properties props, Kind kind) {
		super(props);
		// A null kind falls back to CABLE, so kind() never returns null.
		this.kind = kind == null ? Kind.CABLE : kind;
		registerDefaultState(stateDefinition.any()
			.setValue(FACING, Direction.NORTH)
			.setValue(OPEN, false));
	}

	public Kind kind() { return kind; }

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(FACING, OPEN);
	}

	@Nullable
	@Override
	public BlockState getStateForPlacement(BlockPlaceContext ctx) {
		final Direction against = ctx.getClickedFace();
		// A top or bottom face returns null, so the block can only be placed against a side face.
		if (!against.getAxis().isHorizontal()) return null;
		final BlockState state = defaultBlockState().setValue(FACING, against.getOpposite());
		return state.canSurvive(ctx.getLevel(), ctx.getClickedPos()) ? state : null;
	}

	@Override
	public boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
		final Direction facing = state.getValue(FACING);
		final BlockPos support = pos.relative(facing);
		// The support is first checked through GirderMounting on the face pointing back at this
		// block; failing that, a chest behind it is enough.
		if (GirderMounting.holds(level, support, facing.getOpposite())) return true;
		return level.getBlockState(support).getBlock() instanceof ChestBlock;
	}

	@Override
	public boolean isBackedBy(BlockState state, Direction face) {
		// Only the FACING side, where the support is, counts as backed.
		return state.getValue(FACING) == face;
	}

	@Override
	protected BlockState updateShape(BlockState state, Direction facing, BlockState neighborState,
		LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
		// Only a change on the FACING side, where the support is, can remove the block; updates
		// from other neighbours go to the default handling.
		if (facing == state.getValue(FACING) && !state.canSurvive(level, pos)) {
			return Blocks.AIR.defaultBlockState();
		}
		return super.updateShape(state, facing, neighborState, level, pos, neighborPos);
	}

	@Override
	public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
		return switch (state.getValue(FACING)) {
			case SOUTH -> SHAPE_SOUTH;
			case EAST -> SHAPE_EAST;
			case WEST -> SHAPE_WEST;
			default -> SHAPE_NORTH;
		};
	}

	@Override
	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
		Player player, BlockHitResult hit) {
		// The cut-off switch is tested first and does not depend on OPEN, so a hit in its area
		// toggles the cut-off even while the cover is closed and never opens the cover.
		if (hitCutSwitch(state, pos, hit)
			&& level.getBlockEntity(pos) instanceof DiagnosticJunctionBE diagnostic) {
			// Only the server changes state; sidedSuccess reports success on the client and
			// consumes the click on the server.
			if (!level.isClientSide()) {
				diagnostic.toggleCutOff();
				// The pitch is read after the toggle, so it follows the new state: 0.75 when now
				// cut off and 1.45 when conducting.
				level.playSound(null, pos, SoundEvents.STONE_BUTTON_CLICK_ON,
					SoundSource.BLOCKS, 0.5f,
					diagnostic.isCutOff() ? 0.75f : 1.45f);
				player.displayClientMessage(Component.translatable(diagnostic.isCutOff()
					? "message.create_stats.diagnostic_junction.cut_off"
					: "message.create_stats.diagnostic_junction.conducting"), true);
			}
			return InteractionResult.sidedSuccess(level.isClientSide());
		}
		// Only the wire variant has this switch, and hitModeSwitch also needs the cover to be
		// open.
		if (kind == Kind.WIRE
			&& hitModeSwitch(state, pos, hit)
			&& level.getBlockEntity(pos) instanceof DiagnosticJunctionBE diagnostic) {
			if (!level.isClientSide()) {
				diagnostic.toggleMerged();
				level.playSound(null, pos, SoundEvents.STONE_BUTTON_CLICK_ON,
					SoundSource.BLOCKS, 0.45f,
					diagnostic.isMerged() ? 1.6f : 1.1f);
				player.displayClientMessage(Component.translatable(diagnostic.isMerged()
					? "message.create_stats.wire_terminal_junction.merged"
					: "message.create_stats.wire_terminal_junction.separate"), true);
			}
			return InteractionResult.sidedSuccess(level.isClientSide());
		}
		// Any other click toggles the cover; flag 3 both notifies neighbours and sends the change
		// to clients.
		final boolean open = !state.getValue(OPEN);
		if (!level.isClientSide()) {
			level.setBlock(pos, state.setValue(OPEN, open), 3);
			level.playSound(null, pos,
				open ? SoundEvents.IRON_TRAPDOOR_OPEN
					: SoundEvents.IRON_TRAPDOOR_CLOSE,
				SoundSource.BLOCKS, 0.45f, open ? 1.25f : 1.05f);
		}
		return InteractionResult.sidedSuccess(level.isClientSide());
	}

	/**
	 * hitModeSwitch turns the hit into block-local coordinates and maps x and z through
	 * PduStuds.toModelSpace for the facing; only model[0] and y are bounded. For example, with the
	 * cover open, a hit at y 0.25 and model[0] 0.3 counts, while model[0] 0.4 does not.
	 */
	private static boolean hitModeSwitch(BlockState state, BlockPos pos, BlockHitResult hit) {
		if (!state.getValue(OPEN)) return false;
		final Direction facing = state.getValue(FACING);
		final double localX = hit.getLocation().x - pos.getX();
		final double y = hit.getLocation().y - pos.getY();
		final double[] model = PduStuds.toModelSpace(
			facing, localX, hit.getLocation().z - pos.getZ());
		// Mode switch area in model space, only reachable while the cover is open.
		return model[0] >= 0.20625 && model[0] <= 0.35 && y >= 0.175 && y <= 0.375;
	}

	private static boolean hitCutSwitch(BlockState state, BlockPos pos, BlockHitResult hit) {
		final Direction facing = state.getValue(FACING);
		// The switch sits on the side face clockwise of FACING: with FACING NORTH only hits on the
		// EAST face count, whatever the coordinates.
		if (hit.getDirection() != facing.getClockWise()) return false;
		final double localX = hit.getLocation().x - pos.getX();
		final double y = hit.getLocation().y - pos.getY();
		final double[] model = PduStuds.toModelSpace(
			facing, localX, hit.getLocation().z - pos.getZ());
		// Cut-off switch area on the side face clockwise of the facing.
		return model[0] >= 0.8125 && model[1] >= 0.2875
			&& model[1] <= 0.503125 && y >= 0.325 && y <= 0.675;
	}

	@Override
	protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level,
		BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
		// Copper wire on a wire terminal skips the block's own use and goes to the item.
		if (kind == Kind.WIRE && stack.getItem() instanceof CopperWireItem) {
			// Copper wire on the wire variant skips useWithoutItem, so the item's own use runs
			// instead; any other item goes to the default handling, which can still reach the
			// switches and cover.
			return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
		}
		return super.useItemOn(stack, state, level, pos, player, hand, hit);
	}

	@Override
	public void onRemove(BlockState state, Level level, BlockPos pos,
		BlockState newState, boolean moved) {
		// Wires are only dropped when the block itself changes, not when only OPEN changes. The
		// drop runs before super.onRemove, while the block entity can still be found at this
		// position.
		if (state.getBlock() != newState.getBlock()
			&& !level.isClientSide()
			&& level.getBlockEntity(pos) instanceof DiagnosticJunctionBE diagnostic) {
			diagnostic.dropAllStudWires();
		}
		super.onRemove(state, level, pos, newState, moved);
	}

	@Override
	@Nullable
	public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		return new DiagnosticJunctionBE(ModBlockEntities.DIAGNOSTIC_JUNCTION.get(), pos, state);
	}

	@Nullable
	@Override
	public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
		Level level, BlockState state, BlockEntityType<T> type) {
		// Only the server gets a ticker, and only for the registered DIAGNOSTIC_JUNCTION type, so
		// the client-side block entity never ticks.
		return (!level.isClientSide() && type == ModBlockEntities.DIAGNOSTIC_JUNCTION.get())
			? (lvl, pos, blockState, blockEntity) -> ((DiagnosticJunctionBE) blockEntity).tick()
			: null;
	}

	@Override
	public void appendHoverText(ItemStack stack, Item.TooltipContext context,
		List<Component> tooltip, TooltipFlag flag) {
		// The tooltip key depends only on the variant, so every stack of one variant shows the
		// same lines.
		CreateStatsTooltipHelper.addBlockTooltip(tooltip,
			kind == Kind.WIRE ? "block.create_stats.wire_terminal_junction"
				: "block.create_stats.cable_diagnostic_junction");
	}
}
