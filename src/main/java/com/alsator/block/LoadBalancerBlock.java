/*
 * Defines a horizontally facing Create kinetic block backed by LoadBalancerBE. It takes shafts on
 * its back face and both side faces, treating the back as the input and the sides as left and
 * right outputs relative to the front. Using it with anything but a wrench opens its screen on the
 * client, and comparators read a signal supplied by the block entity. The state also carries a
 * VISUAL_STATUS value from 1 to 4, starting at 1.
 */
package com.alsator.block;

import com.alsator.blockentity.LoadBalancerBE;
import com.alsator.registry.ModBlockEntities;
import com.alsator.util.ClientScreenAccess;
import com.alsator.util.CreateStatsTooltipHelper;
import com.simibubi.create.AllItems;
import com.simibubi.create.content.kinetics.base.HorizontalKineticBlock;
import com.simibubi.create.foundation.block.IBE;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;

public class LoadBalancerBlock extends HorizontalKineticBlock implements IBE<LoadBalancerBE> {

    public static final IntegerProperty VISUAL_STATUS = IntegerProperty.create("visual_status", 1, 4);

    public LoadBalancerBlock(Properties properties) {
        super(properties);
        this.registerDefaultState(this.defaultBlockState()
            .setValue(HORIZONTAL_FACING, Direction.NORTH)
            .setValue(VISUAL_STATUS, 1));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(VISUAL_STATUS);
    }

    /**
     * Example: a front of NORTH gives input SOUTH, left output WEST and right output EAST.
     */
    public static Direction getFrontFacing(BlockState state) {
        return state.getValue(HORIZONTAL_FACING);
    }

    public static Direction getInputFacing(BlockState state) {
        return getFrontFacing(state).getOpposite();
    }

    public static Direction getLeftOutputFacing(BlockState state) {
        return getFrontFacing(state).getCounterClockWise();
    }

    public static Direction getRightOutputFacing(BlockState state) {
        return getFrontFacing(state).getClockWise();
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // getPreferredHorizontalFacing, from the Create parent, may pick a direction from the
        // surroundings; when it finds none, or the placer is sneaking, placement falls back to the
        // parent's rule.
        Direction preferred = getPreferredHorizontalFacing(context);
        if ((preferred == null) || ((context.getPlayer() != null) && context.getPlayer()
            .isShiftKeyDown()))
            return super.getStateForPlacement(context);
        // Setting the front opposite the preferred direction turns the input face, which is the
        // front's opposite, toward that direction.
        return this.defaultBlockState()
            .setValue(HORIZONTAL_FACING, preferred.getOpposite());
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                            Player player, InteractionHand hand, BlockHitResult hit) {
        // Allow Wrench to work
        if (AllItems.WRENCH.isIn(stack)) {
            // Passing on lets the wrench's own use run instead of the screen opening.
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }

        // Open GUI
        InteractionResult result = onBlockEntityUse(level, pos, be -> {
            // The screen opens only on the client; the server answers CONSUME so the use still
            // counts as handled there.
            if (level.isClientSide) {
                ClientScreenAccess.openLoadBalancer(be);
                return InteractionResult.SUCCESS;
            }
            return InteractionResult.CONSUME;
        });

        // The callback's SUCCESS and CONSUME map to their item-interaction equivalents, and any
        // other result from onBlockEntityUse passes on.
        if (result == InteractionResult.SUCCESS) return ItemInteractionResult.SUCCESS;
        if (result == InteractionResult.CONSUME) return ItemInteractionResult.CONSUME;
        
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    // --- Kinetic Logic ---

    @Override
    public boolean hasShaftTowards(LevelReader world, BlockPos pos, BlockState state, Direction face) {
        // Exactly three faces accept shafts, and the front never connects.
        return (face == getInputFacing(state)) || (face == getLeftOutputFacing(state)) || (face == getRightOutputFacing(state));
    }

    @Override
    public Direction.Axis getRotationAxis(BlockState state) {
        // A front of NORTH or SOUTH gives the Z axis, and EAST or WEST gives X.
        return state.getValue(HORIZONTAL_FACING)
            .getAxis();
    }

    @Override
    public boolean hasAnalogOutputSignal(BlockState state) {
        return true;
    }

    @Override
    public int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) {
        // Returns 0 when the entity at pos is missing or of another type.
        BlockEntity be = level.getBlockEntity(pos);
        if (be instanceof LoadBalancerBE) {
            return ((LoadBalancerBE) be).getAnalogOutputSignal();
        }
        return 0;
    }

    @Override
    public Class<LoadBalancerBE> getBlockEntityClass() {
        return LoadBalancerBE.class;
    }

    @Override
    public BlockEntityType<? extends LoadBalancerBE> getBlockEntityType() {
        return ModBlockEntities.LOAD_BALANCER.get();
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // Uses a fixed description key and adds no spec lines.
        CreateStatsTooltipHelper.addBlockTooltip(tooltip, "block.create_stats.load_balancer");
    }
}
