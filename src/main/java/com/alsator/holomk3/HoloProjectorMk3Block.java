/*
 * The Holographic Projector Mk III: the projector's block with the Mk III block entity and its own
 * settings screen, which use opens on the client (antenna items still go to the range attachment);
 * sneak-use steps its render style in place on the server. It lights only while ACTIVE, which its
 * block entity keeps equal to whether it has data.
 */
package com.alsator.holomk3;

import com.alsator.antenna.AntennaAttachmentHelper;
import com.alsator.block.HolographicProjectorBlock;
import com.alsator.blockentity.HolographicProjectorBE;
import com.alsator.registry.ModBlockEntities;
import com.alsator.util.ClientScreenAccess;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

public class HoloProjectorMk3Block extends HolographicProjectorBlock {

    public HoloProjectorMk3Block(BlockBehaviour.Properties props) {
        super(props);
    }

    /** Lit while projecting. */
    public static int lightLevel(BlockState state) {
        return state.getValue(ACTIVE) ? 10 : 0;
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return simpleCodec(HoloProjectorMk3Block::new);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        if (!(level.getBlockEntity(pos) instanceof HoloProjectorMk3BE be))
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        ItemInteractionResult antennaResult = AntennaAttachmentHelper.handleUse(stack, level, player, hand, be);
        if (antennaResult != ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION) return antennaResult;
        if (player.isShiftKeyDown()) {
            if (!level.isClientSide()) {
                HoloMk3Settings settings = be.mk3Settings();
                settings.cycleStyle();
                be.setMk3Settings(settings);
            }
            return ItemInteractionResult.sidedSuccess(level.isClientSide());
        }
        if (level.isClientSide()) {
            ClientScreenAccess.openHoloMk3(be);
            return ItemInteractionResult.SUCCESS;
        }
        return ItemInteractionResult.CONSUME;
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new HoloProjectorMk3BE(ModBlockEntities.HOLOGRAPHIC_PROJECTOR_MK3.get(), pos, state);
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        if (level.isClientSide() || type != ModBlockEntities.HOLOGRAPHIC_PROJECTOR_MK3.get()) return null;
        return (lvl, p, st, be) -> ((HolographicProjectorBE) be).tick();
    }
}
