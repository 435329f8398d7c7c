/*
 * Adds player interaction to a Create brass tunnel subclass whose block entity is an
 * OverflowGateBE. Clicks with or without an item go through onBlockEntityUse to interact. On the
 * server, interact either gives the buffered stacks to a sneaking player or shows the gate's
 * routing summary. A held wrench bypasses all of this, so the wrench keeps its default behaviour.
 */
package com.alsator.block;

import com.alsator.blockentity.OverflowGateBE;
import com.alsator.registry.ModBlockEntities;
import com.alsator.util.CreateStatsTooltipHelper;
import com.simibubi.create.AllItems;
import com.simibubi.create.content.logistics.tunnel.BrassTunnelBlock;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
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
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class OverflowGateBlock extends BrassTunnelBlock {
    public OverflowGateBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // A held wrench skips the gate's own handling and goes straight to the default interaction
        // path.
        if (AllItems.WRENCH.isIn(stack)) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        // Any held item other than a wrench behaves exactly like an empty hand.
        InteractionResult result = onBlockEntityUse(level, pos, be -> interact(be, level, pos, player));
        // interact's result is translated to the item-use result; PASS or anything else lets
        // default interaction continue.
        if (result == InteractionResult.SUCCESS) return ItemInteractionResult.SUCCESS;
        if (result == InteractionResult.CONSUME) return ItemInteractionResult.CONSUME;
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        return onBlockEntityUse(level, pos, be -> interact(be, level, pos, player));
    }

    @Override
    public BlockEntityType<? extends OverflowGateBE> getBlockEntityType() {
        // Tells the tunnel base class which block entity type belongs to this block.
        return ModBlockEntities.OVERFLOW_GATE.get();
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context,
                                List<Component> tooltip, TooltipFlag flag) {
        CreateStatsTooltipHelper.addBlockTooltip(tooltip, "block.create_stats.overflow_gate");
    }

    private InteractionResult interact(BlockEntity blockEntity, Level level, BlockPos pos, Player player) {
        if (!(blockEntity instanceof OverflowGateBE gate)) return InteractionResult.PASS;
        // The client reports success without touching the buffer; all changes and messages happen
        // on the server.
        if (level.isClientSide) return InteractionResult.SUCCESS;

        if (player.isShiftKeyDown()) {
            // Sneaking collects the stacks returned by grabStoredStacks; an empty list shows a
            // grey notice instead.
            List<ItemStack> bufferedItems = gate.grabStoredStacks(false);
            if (bufferedItems.isEmpty()) {
                player.displayClientMessage(Component.translatable("message.create_stats.overflow_gate.buffer_empty")
                        .withStyle(ChatFormatting.GRAY), true);
                return InteractionResult.SUCCESS;
            }
            for (ItemStack itemStack : bufferedItems) {
                // Each stack is copied before insertion because inserting can shrink the stack it
                // is given, and the original count is still needed for the message.
                player.getInventory().placeItemBackInInventory(itemStack.copy());
                // One gold action-bar message is sent per stack, with its count and name.
                player.displayClientMessage(Component.translatable(
                                "message.create_stats.overflow_gate.collected",
                                itemStack.getCount(), itemStack.getHoverName())
                        .withStyle(ChatFormatting.GOLD), true);
            }
            // One pickup sound plays for the whole batch, with a random pitch between 1.0 and 2.0.
            level.playSound(null, pos, SoundEvents.ITEM_PICKUP,
                    SoundSource.PLAYERS, 0.2f, 1.0f + level.random.nextFloat());
        } else {
            // A plain click shows the gate's routing summary in the action bar.
            player.displayClientMessage(gate.getRoutingSummary(), true);
        }
        // Every server path ends in SUCCESS, including the empty-buffer notice.
        return InteractionResult.SUCCESS;
    }
}
