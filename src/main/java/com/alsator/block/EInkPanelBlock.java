/*
 * Defines a thin panel that hangs on the horizontal side of a sturdy block and faces away from it.
 * Placement and later neighbour updates both go through canSurvive, which checks the block the
 * panel faces into. A right-click asks the block entity to advance its shown reading. On the
 * server it plays a click and shows the new reading's label on the action bar. The block entity
 * ticks on the server only.
 */
package com.alsator.block;

import com.alsator.blockentity.EInkPanelBE;
import com.alsator.registry.ModBlockEntities;
import com.alsator.util.CreateStatsTooltipHelper;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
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
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * A thin wall-mounted readout showing one reading of its block entity. Right-click cycles
 * which reading is shown — see {@link EInkPanelBE}.
 */
public class EInkPanelBlock extends Block implements EntityBlock {

    /** The wall the panel is attached to; only horizontal placement is allowed. */
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

    // Pre-built shapes per facing, so getShape only has to pick one.
    private static final VoxelShape SHAPE_NORTH = Block.box( 1.6, 1.6,  0.0, 14.4, 14.4,  2.1);
    /**
     * Each shape is a 2.1-pixel plate flush with the side named by FACING, inset 1.6 pixels on the
     * other two axes.
     */
    private static final VoxelShape SHAPE_SOUTH = Block.box( 1.6, 1.6, 13.9, 14.4, 14.4, 16.0);
    private static final VoxelShape SHAPE_EAST  = Block.box(13.9, 1.6,  1.6, 16.0, 14.4, 14.4);
    private static final VoxelShape SHAPE_WEST  = Block.box( 0.0, 1.6,  1.6,  2.1, 14.4, 14.4);

    public EInkPanelBlock(BlockBehaviour.Properties props) {
        super(props);
        // NORTH is only a default. Placement always sets the facing from the clicked face.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    // --- Placement: mount to a wall, screen facing out ---

    @Override
    @Nullable
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        Direction clicked = ctx.getClickedFace();
        // Returning null cancels placement, so clicks on a top or bottom face place nothing.
        if (!clicked.getAxis().isHorizontal()) return null;
        // Clicking the east face of a wall block gives FACING WEST, pointing back into that wall.
        BlockState state = defaultBlockState().setValue(FACING, clicked.getOpposite());
        return state.canSurvive(ctx.getLevel(), ctx.getClickedPos()) ? state : null;
    }

    @Override
    public boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        Direction facing = state.getValue(FACING);
        BlockPos attach = pos.relative(facing);
        // The attached block must be sturdy on the side that faces the panel.
        return level.getBlockState(attach).isFaceSturdy(level, attach, facing.getOpposite());
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction dir, BlockState neighbor,
                                     LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // Only changes to the supporting neighbour are checked. Turning into air removes the panel
        // when its wall goes.
        if (dir == state.getValue(FACING) && !state.canSurvive(level, pos)) {
            return Blocks.AIR.defaultBlockState();
        }
        return super.updateShape(state, dir, neighbor, level, pos, neighborPos);
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // FACING holds only horizontal values, so only NORTH reaches the default branch.
        return switch (state.getValue(FACING)) {
            case SOUTH -> SHAPE_SOUTH;
            case EAST  -> SHAPE_EAST;
            case WEST  -> SHAPE_WEST;
            default    -> SHAPE_NORTH;
        };
    }

    // --- Interaction: cycle what it shows ---

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        BlockEntity be = level.getBlockEntity(pos);
        // With no panel entity there is nothing to cycle, so the click passes on.
        if (!(be instanceof EInkPanelBE panel)) return InteractionResult.PASS;

        if (level.isClientSide()) {
            // The client does not change the reading. It only reports SUCCESS when the server will
            // have something to cycle.
            return panel.readingCount() > 1 ? InteractionResult.SUCCESS : InteractionResult.PASS;
        }
        // Nothing to cycle: swallow the click without feedback.
        if (!panel.cycleMetric()) return InteractionResult.CONSUME;
        // A null player argument means the clicking player hears the sound too, not just others
        // nearby.
        level.playSound(null, pos, SoundEvents.STONE_BUTTON_CLICK_ON, SoundSource.BLOCKS, 0.35f, 1.7f);
        EInkPanelBE.Reading shown = panel.selectedReading();
        // The label goes to the action bar (true) rather than chat. It is skipped if no reading is
        // selected.
        if (shown != null)
            player.displayClientMessage(
                Component.literal(shown.label())
                    .withStyle(ChatFormatting.GRAY),
                true);
        return InteractionResult.CONSUME;
    }

    // --- Block entity ---

    @Nullable @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new EInkPanelBE(ModBlockEntities.EINK_PANEL.get(), pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                   BlockEntityType<T> type) {
        // No ticker is returned on the client. Checking the type is what lets the lambda cast the
        // entity to EInkPanelBE.
        if (level.isClientSide() || type != ModBlockEntities.EINK_PANEL.get()) return null;
        return (lvl, p, st, be) -> ((EInkPanelBE) be).tick();
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        CreateStatsTooltipHelper.addBlockTooltip(tooltip,
            "block.create_stats.eink_panel");
    }
}
