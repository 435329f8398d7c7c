/*
 * Defines a shaped, horizontally facing machine whose block entity holds contents and provides a
 * menu. A right-click with an item first goes to the antenna helper. If the helper declines, a
 * wrench falls through to default handling; anything else opens the block entity's menu on the
 * server. When the block is replaced by a different block, the contents are dropped before the
 * block entity goes. The block entity ticks on the server only.
 */
package com.alsator.block;

import com.alsator.antenna.AntennaAttachmentHelper;
import com.alsator.blockentity.FactoryLogicControllerBE;
import com.alsator.registry.ModBlockEntities;
import com.alsator.util.CreateStatsTooltipHelper;
import com.mojang.serialization.MapCodec;
import com.simibubi.create.AllItems;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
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
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class FactoryLogicControllerBlock extends HorizontalDirectionalBlock implements EntityBlock {

    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

    /**
     * Each facing uses the same five boxes: a full 3-high base plus four parts rotated to the
     * facing. For example, NORTH's z 0..6 ledge becomes z 10..16 for SOUTH, x 10..16 for EAST and
     * x 0..6 for WEST.
     */
    private static final VoxelShape SHAPE_NORTH = Shapes.or(
        Block.box(0, 0, 0, 16, 3, 16),
        Block.box(0, 3, 0, 16, 5, 6),
        Block.box(0, 5, 2, 16, 15, 12),
        Block.box(2, 5, 12, 14, 14, 16),
        Block.box(0, 14, 5, 16, 16, 12)
    );

    private static final VoxelShape SHAPE_SOUTH = Shapes.or(
        Block.box(0, 0, 0, 16, 3, 16),
        Block.box(0, 3, 10, 16, 5, 16),
        Block.box(0, 5, 4, 16, 15, 14),
        Block.box(2, 5, 0, 14, 14, 4),
        Block.box(0, 14, 4, 16, 16, 11)
    );

    private static final VoxelShape SHAPE_EAST = Shapes.or(
        Block.box(0, 0, 0, 16, 3, 16),
        Block.box(10, 3, 0, 16, 5, 16),
        Block.box(4, 5, 0, 14, 15, 16),
        Block.box(0, 5, 2, 4, 14, 14),
        Block.box(4, 14, 0, 11, 16, 16)
    );

    private static final VoxelShape SHAPE_WEST = Shapes.or(
        Block.box(0, 0, 0, 16, 3, 16),
        Block.box(0, 3, 0, 6, 5, 16),
        Block.box(2, 5, 0, 12, 15, 16),
        Block.box(12, 5, 2, 16, 14, 14),
        Block.box(5, 14, 0, 12, 16, 16)
    );

    public FactoryLogicControllerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // NORTH is only a default. Placement always sets the facing from the player.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        // The codec rebuilds the block from its Properties alone through the same constructor.
        return simpleCodec(FactoryLogicControllerBlock::new);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The front faces the player: a player looking north places a block with FACING SOUTH.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return getFacingShape(state);
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Collision matches the outline, so entities stand on and bump into the stepped parts
        // rather than a full cube.
        return getFacingShape(state);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level,
                                              BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (level.getBlockEntity(pos) instanceof FactoryLogicControllerBE be) {
            // Antenna handling runs first. Any result other than passing to the default
            // interaction ends the click there.
            ItemInteractionResult antennaResult =
                AntennaAttachmentHelper.handleUse(stack, level, player, hand, be);
            if (antennaResult != ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION) {
                return antennaResult;
            }
            // A wrench skips the menu so the default interaction can handle it.
            if (AllItems.WRENCH.isIn(stack))
                return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
            // The client reports SUCCESS without opening anything, because the menu is opened by
            // the server.
            if (level.isClientSide()) return ItemInteractionResult.SUCCESS;
            if (player instanceof ServerPlayer sp) {
                // The block entity serves as the menu provider, and the block position is passed
                // along with it. A server-side player that is not a ServerPlayer gets CONSUME with
                // no menu.
                sp.openMenu(be, pos);
            }
            return ItemInteractionResult.CONSUME;
        }
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // A change of state within the same block, such as a new FACING, keeps the contents.
        // Contents are dropped before super.onRemove, while the block entity still exists.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof FactoryLogicControllerBE be) {
            be.dropContents();
        }
        super.onRemove(state, level, pos, newState, isMoving);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new FactoryLogicControllerBE(ModBlockEntities.FACTORY_LOGIC_CONTROLLER.get(), pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                   BlockEntityType<T> type) {
        // No ticker is returned on the client. The type check is what lets the lambda cast the
        // entity to FactoryLogicControllerBE.
        if (!level.isClientSide() && type == ModBlockEntities.FACTORY_LOGIC_CONTROLLER.get()) {
            return (lvl, pos, st, be) -> ((FactoryLogicControllerBE) be).tick();
        }
        return null;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        CreateStatsTooltipHelper.addBlockTooltip(tooltip,
            "block.create_stats.factory_logic_controller");
    }

    private static VoxelShape getFacingShape(BlockState state) {
        Direction facing = state.getValue(FACING);
        // FACING holds only horizontal values, so only NORTH reaches the default branch.
        return switch (facing) {
            case SOUTH -> SHAPE_SOUTH;
            case EAST -> SHAPE_EAST;
            case WEST -> SHAPE_WEST;
            default -> SHAPE_NORTH;
        };
    }
}
