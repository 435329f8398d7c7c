/*
 * The Capacitor Bank: a stackable FE store. Touching banks form one group whose fill
 * CapacitorBankBE shows on every member: LEVEL lights 0 to 8 segments and sets the light, and
 * SEGMENT is the bank's place in its column (single, bottom, middle, top). A bank item aimed at a
 * bank grows the group through CapacitorBankPlacementHelper; a use with anything else steps the
 * group's reserve rank up, or down while sneaking, and reports it on the action bar. Only the
 * server ticks the block entity.
 */
package com.alsator.block;

import com.alsator.blockentity.CapacitorBankBE;
import com.alsator.registry.ModBlockEntities;

import java.util.Locale;

import net.createmod.catnip.placement.IPlacementHelper;
import net.createmod.catnip.placement.PlacementHelpers;
import net.createmod.catnip.placement.PlacementOffset;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

public class CapacitorBankBlock extends Block implements EntityBlock {

    /** A bank's place in its column of the group. */
    public enum Segment implements StringRepresentable {
        SINGLE, BOTTOM, MIDDLE, TOP;

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** Lit LED segments, 0 to 8, from the group's fill. */
    public static final IntegerProperty LEVEL = IntegerProperty.create("level", 0, 8);
    public static final EnumProperty<Segment> SEGMENT = EnumProperty.create("segment", Segment.class);

    private static final int PLACEMENT_HELPER_ID = PlacementHelpers.register(new CapacitorBankPlacementHelper());

    public CapacitorBankBlock(BlockBehaviour.Properties props) {
        super(props);
        registerDefaultState(stateDefinition.any().setValue(LEVEL, 0).setValue(SEGMENT, Segment.SINGLE));
    }

    /** One light level per lit segment. */
    public static int getLightEmission(BlockState state) {
        return state.getValue(LEVEL);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LEVEL, SEGMENT);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        IPlacementHelper helper = PlacementHelpers.get(PLACEMENT_HELPER_ID);
        if (helper.matchesItem(stack) && !player.isShiftKeyDown()) {
            PlacementOffset offset = helper.getOffset(player, level, state, pos, hit);
            if (!offset.isSuccessful()) return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
            return offset.placeInWorld(level, (BlockItem) stack.getItem(), player, hand, hit);
        }
        if (!(level.getBlockEntity(pos) instanceof CapacitorBankBE be))
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        if (!level.isClientSide()) {
            int rank = player.isShiftKeyDown() ? be.cycleReserveRankBack() : be.cycleReserveRank();
            player.displayClientMessage(Component.translatable("message.create_stats.capacitor_bank.reserve_rank", rank), true);
        }
        return ItemInteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CapacitorBankBE(ModBlockEntities.CAPACITOR_BANK.get(), pos, state);
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        if (level.isClientSide() || type != ModBlockEntities.CAPACITOR_BANK.get()) return null;
        return (lvl, p, st, be) -> ((CapacitorBankBE) be).tick();
    }
}
