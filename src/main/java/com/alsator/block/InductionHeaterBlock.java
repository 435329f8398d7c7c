/*
 * The Induction Heater: a kinetic heater driven by a shaft from below. InductionHeaterBE writes
 * the heat it reaches into HEAT_LEVEL, Create's blaze burner heat, which boilers read (CreateStats
 * registers the block as a boiler heater) and which sets the light. The top is a hotplate: use with
 * food puts it on, an induction coil goes into the coil slot, an empty hand takes the food back and,
 * while sneaking, the coil. Removing the block drops both.
 */
package com.alsator.block;

import com.alsator.blockentity.InductionHeaterBE;
import com.alsator.registry.ModBlockEntities;
import com.simibubi.create.content.kinetics.base.KineticBlock;
import com.simibubi.create.content.processing.burner.BlazeBurnerBlock;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;

public class InductionHeaterBlock extends KineticBlock implements IBE<InductionHeaterBE> {

    public InductionHeaterBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(BlazeBurnerBlock.HEAT_LEVEL, BlazeBurnerBlock.HeatLevel.NONE));
    }

    /** Brighter the hotter the plate runs. */
    public static int getLight(BlockState state) {
        return switch (state.getValue(BlazeBurnerBlock.HEAT_LEVEL)) {
            case NONE -> 0;
            case SMOULDERING -> 4;
            case FADING -> 7;
            case KINDLED -> 10;
            case SEETHING -> 13;
        };
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(BlazeBurnerBlock.HEAT_LEVEL);
    }

    @Override
    public Direction.Axis getRotationAxis(BlockState state) {
        return Direction.Axis.Y;
    }

    @Override
    public boolean hasShaftTowards(LevelReader world, BlockPos pos, BlockState state, Direction face) {
        return face == Direction.DOWN;
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        if (!(level.getBlockEntity(pos) instanceof InductionHeaterBE be))
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        if (be.isCoilItem(stack)) {
            if (be.hasCoil()) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
            if (!level.isClientSide()) be.insertCoil(stack.split(1));
            return ItemInteractionResult.sidedSuccess(level.isClientSide());
        }
        if (!be.isCookableItem(stack)) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        if (!level.isClientSide()) {
            int placed = be.placeFood(stack);
            if (placed <= 0) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
            if (!player.isCreative()) stack.shrink(placed);
        }
        return ItemInteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!(level.getBlockEntity(pos) instanceof InductionHeaterBE be)) return InteractionResult.PASS;
        if (!level.isClientSide()) {
            ItemStack out = player.isShiftKeyDown() ? be.extractCoil() : be.takeFood();
            if (!out.isEmpty()) player.getInventory().placeItemBackInInventory(out);
        }
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof InductionHeaterBE be) {
            be.dropFood();
            be.dropCoil();
        }
        super.onRemove(state, level, pos, newState, moved);
    }

    @Override
    public Class<InductionHeaterBE> getBlockEntityClass() {
        return InductionHeaterBE.class;
    }

    @Override
    public BlockEntityType<? extends InductionHeaterBE> getBlockEntityType() {
        return ModBlockEntities.INDUCTION_HEATER.get();
    }
}
