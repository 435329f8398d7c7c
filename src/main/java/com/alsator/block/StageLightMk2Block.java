package com.alsator.block;

import com.alsator.blockentity.StageLightBE;
import com.alsator.blockentity.StageLightMk2BE;
import com.alsator.registry.ModBlockEntities;
import com.mojang.serialization.MapCodec;
import com.simibubi.create.AllItems;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * The Mk2 stage light: the stage light's block with the Mk2 block entity. Use with a Beacon slots the
 * range upgrade in; a wrench pops the Beacon back out.
 */
public class StageLightMk2Block extends StageLightBlock {

    public StageLightMk2Block(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    protected MapCodec<? extends DirectionalBlock> codec() {
        return simpleCodec(StageLightMk2Block::new);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        if (level.getBlockEntity(pos) instanceof StageLightMk2BE be) {
            boolean fit = stack.is(Items.BEACON) && !be.hasBeaconUpgrade();
            boolean pop = AllItems.WRENCH.isIn(stack) && be.hasBeaconUpgrade();
            if (fit || pop) {
                if (!level.isClientSide()) {
                    if (fit) stack.consume(1, player);
                    else Block.popResource(level, pos, new ItemStack(Items.BEACON));
                    be.setBeaconUpgrade(fit);
                }
                return ItemInteractionResult.sidedSuccess(level.isClientSide());
            }
        }
        return super.useItemOn(stack, state, level, pos, player, hand, hit);
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new StageLightMk2BE(ModBlockEntities.STAGE_LIGHT_MK2.get(), pos, state);
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        if (type != ModBlockEntities.STAGE_LIGHT_MK2.get()) return null;
        return (lvl, p, st, be) -> ((StageLightBE) be).tick();
    }
}
