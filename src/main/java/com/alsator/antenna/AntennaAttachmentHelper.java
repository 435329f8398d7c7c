/*
 * Handles a player's use of an item on a block entity that is a RangeAttachment. The held stack
 * either installs a signal antenna, or a sneaking use takes the installed antenna back as an item.
 * handleUse picks the branch, and attach and remove change the attachment only on the server. Both
 * send an action-bar message built from the tier's serialized name.
 */
package com.alsator.antenna;

import com.alsator.item.SignalAntennaItem;
import com.alsator.registry.ModItems;
import com.simibubi.create.AllItems;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Shared flow for attaching a signal antenna to a range attachment by use, and removing it again. */
public final class AntennaAttachmentHelper {
    private AntennaAttachmentHelper() {}

    /** Dispatches a use of an antenna attachment point entity against the held item: attaching
     *  a {@link SignalAntennaItem}, or shift-using with an empty hand or a wrench to remove an
     *  attached one. Anything else passes to the block. */
    public static ItemInteractionResult handleUse(ItemStack stack, Level level, Player player,
                                                  InteractionHand hand, BlockEntity blockEntity) {
        // Block entities that are not range attachments are left entirely to the block's own use
        // handling.
        if (!(blockEntity instanceof RangeAttachment attachment)) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        // The antenna check comes before the sneak check. Sneaking with an antenna in hand while
        // one is attached therefore reports it as already attached instead of removing it.
        if (stack.getItem() instanceof SignalAntennaItem antennaItem) {
            return attach(stack, level, player, attachment, antennaItem.getTier());
        }
        if (player.isShiftKeyDown() && attachment.hasAntenna()
            && (stack.isEmpty() || AllItems.WRENCH.isIn(stack))) {
            return remove(level, player, attachment);
        }
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    private static ItemInteractionResult attach(ItemStack stack, Level level, Player player,
                                                RangeAttachment attachment, AntennaTier tier) {
        // Only one antenna fits at a time. A second use is still reported as success, without
        // touching the stack or the tier.
        if (attachment.hasAntenna()) {
            if (!level.isClientSide()) {
                player.displayClientMessage(Component.translatable("message.create_stats.antenna.already_attached")
                    .withStyle(ChatFormatting.RED), true);
            }
            return ItemInteractionResult.sidedSuccess(level.isClientSide());
        }
        if (!level.isClientSide()) {
            attachment.setAntennaTier(tier);
            // Creative players keep the antenna item; otherwise one is taken from the held stack.
            if (!player.getAbilities().instabuild) {
                stack.shrink(1);
            }
            player.displayClientMessage(Component.translatable("message.create_stats.antenna.attached",
                    tierLabel(tier))
                .append(Component.literal(" "))
                .append(Component.translatable("message.create_stats.antenna.status." + tier.getSerializedName()))
                .withStyle(ChatFormatting.GOLD), true);
        }
        return ItemInteractionResult.sidedSuccess(level.isClientSide());
    }

    private static ItemInteractionResult remove(Level level, Player player, RangeAttachment attachment) {
        // The tier is read before removeAntenna runs, so the returned item and the message name
        // the antenna that was fitted.
        AntennaTier tier = attachment.getAntennaTier();
        if (!level.isClientSide()) {
            attachment.removeAntenna();
            ItemStack antenna = itemFor(tier);
            // NONE maps to an empty stack, so nothing is handed back. When addItem fails, for
            // example with a full inventory, the item is dropped at the player instead.
            if (!antenna.isEmpty() && !player.addItem(antenna)) {
                player.drop(antenna, false);
            }
            player.displayClientMessage(Component.translatable("message.create_stats.antenna.removed", tierLabel(tier))
                .withStyle(ChatFormatting.YELLOW), true);
        }
        return ItemInteractionResult.sidedSuccess(level.isClientSide());
    }

    private static ItemStack itemFor(AntennaTier tier) {
        return switch (tier) {
            case SMALL -> new ItemStack((ItemLike) ModItems.SMALL_SIGNAL_ANTENNA.get());
            case ADVANCED -> new ItemStack((ItemLike) ModItems.ADVANCED_SIGNAL_ANTENNA.get());
            case TRT -> new ItemStack((ItemLike) ModItems.TRT_SIGNAL_ANTENNA.get());
            // NONE, and any tier without an item, yields an empty stack.
            default -> ItemStack.EMPTY;
        };
    }

    /**
     * Builds a translation key from the serialized name, e.g. ADVANCED gives
     * item.create_stats.signal_antenna.tier.advanced.
     */
    private static Component tierLabel(AntennaTier tier) {
        return Component.translatable("item.create_stats.signal_antenna.tier." + tier.getSerializedName());
    }

}
