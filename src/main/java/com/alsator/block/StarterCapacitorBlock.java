/*
 * The Starter Capacitor: stores FE and dumps it in a burst into a kinetic start. FACING turns it;
 * its two terminals sit either side of the facing (StarterCapacitorBE.glandFace, lugFace). FIRING
 * is set by the block entity while it discharges and lights the block. The item carries the stored
 * charge and the mode: placing it restores both, and a capacitor broken in survival drops itself
 * carrying them. The block entity is a smart block entity, ticked through IBE.
 */
package com.alsator.block;

import com.alsator.blockentity.StarterCapacitorBE;
import com.alsator.item.StarterCapacitorItem;
import com.alsator.registry.ModBlockEntities;
import com.alsator.registry.ModDataComponents;
import com.mojang.serialization.MapCodec;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

import org.jetbrains.annotations.Nullable;

public class StarterCapacitorBlock extends HorizontalDirectionalBlock implements IBE<StarterCapacitorBE> {

    public static final BooleanProperty FIRING = BooleanProperty.create("firing");

    public StarterCapacitorBlock(BlockBehaviour.Properties props) {
        super(props);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(FIRING, false));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return simpleCodec(StarterCapacitorBlock::new);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, FIRING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof StarterCapacitorBE be) {
            be.loadFromItem(stack.getOrDefault(ModDataComponents.STORED_FE.get(), 0),
                    stack.getOrDefault(ModDataComponents.CAPACITOR_MODE.get(), 0));
        }
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        if (!level.isClientSide() && !player.isCreative() && level.getBlockEntity(pos) instanceof StarterCapacitorBE be) {
            Block.popResource(level, pos, StarterCapacitorItem.carrying(this, be.port().stored(), be.mode().ordinal()));
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    public Class<StarterCapacitorBE> getBlockEntityClass() {
        return StarterCapacitorBE.class;
    }

    @Override
    public BlockEntityType<? extends StarterCapacitorBE> getBlockEntityType() {
        return ModBlockEntities.STARTER_CAPACITOR.get();
    }
}
