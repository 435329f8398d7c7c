/*
 * Item that records an RPM governor's position and dimension on itself through FlightCardData
 * under TAG_KEY. useOn links the card when the clicked block entity is an RpmGovernorBE, refuses
 * other block entities with a message, and passes on blocks that have no block entity. use while
 * sneaking clears the link, and appendHoverText shows the stored link. The card data is written on
 * both client and server, but chat messages are sent only from the server side, so each message is
 * shown once.
 */
package com.alsator.flight.item;

import com.alsator.flight.blockentity.RpmGovernorBE;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Governor Issuer Card.
 *
 * Usage:
 * - Right-click on a Governor to store that governor's position.
 * - Shift + right-click in air to clear.
 */
public class GovernorCardItem extends Item {

    /**
     * Key inside the stack's custom data. Cards saved under a different key read as unlinked.
     */
    public static final String TAG_KEY = "FccGovernorCard";

    public GovernorCardItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        BlockPos clickedPos = context.getClickedPos();
        BlockEntity blockEntity = level.getBlockEntity(clickedPos);

        if (!(blockEntity instanceof RpmGovernorBE)) {
            // only a different block entity gets a warning; plain blocks pass through
            Player player = context.getPlayer();
            // FAIL stops the click from being handled further. PASS lets normal block interaction
            // go on for blocks without a block entity, and also on the client side.
            if (blockEntity != null && !level.isClientSide() && player != null) {
                player.displayClientMessage(Component.translatable("message.create_stats.governor_card.not_governor")
                    .withStyle(net.minecraft.ChatFormatting.RED), true);
                return InteractionResult.FAIL;
            }
            return InteractionResult.PASS;
        }

        ItemStack card = context.getItemInHand();
        // The old link is read before it is overwritten, so the message can tell a relink apart
        // from a first link.
        FlightCardData before = FlightCardData.get(card, TAG_KEY);
        FlightCardData next = new FlightCardData(clickedPos, level.dimension().location());
        FlightCardData.set(card, TAG_KEY, next);

        Player player = context.getPlayer();
        if (!level.isClientSide() && player != null) {
            MutableComponent message;
            // The relink message appears only when a different position was stored. Clicking the
            // same governor again shows the plain linked message, and so does a governor at the
            // same coordinates in another dimension, because dimensions are not compared.
            if (before.isLinked() && before.getLinkedPos() != null && !before.getLinkedPos().equals(clickedPos)) {
                message = Component.translatable("message.create_stats.governor_card.relinked",
                    formatPos(before.getLinkedPos()), formatPos(clickedPos))
                    .withStyle(net.minecraft.ChatFormatting.GOLD);
            } else {
                message = Component.translatable("message.create_stats.governor_card.linked",
                    formatPos(clickedPos)).withStyle(net.minecraft.ChatFormatting.GOLD);
            }
            player.displayClientMessage(message, true);
        }

        // Gives SUCCESS on the client so the hand swings, and CONSUME on the server.
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Without sneaking the item passes, so a plain right-click in the air does nothing here.
        if (!player.isShiftKeyDown()) {
            return InteractionResultHolder.pass(stack);
        }

        FlightCardData data = FlightCardData.get(stack, TAG_KEY);
        if (data.isLinked()) {
            // After clear, set sees an unlinked record and removes the key from the stack instead
            // of saving an empty entry.
            data.clear();
            FlightCardData.set(stack, TAG_KEY, data);
            if (!level.isClientSide()) {
                player.displayClientMessage(Component.translatable("message.create_stats.governor_card.cleared")
                    .withStyle(net.minecraft.ChatFormatting.RED), true);
            }
        } else if (!level.isClientSide()) {
            player.displayClientMessage(Component.translatable("message.create_stats.governor_card.empty")
                .withStyle(net.minecraft.ChatFormatting.GRAY), true);
        }

        // Success is returned even when the card was already empty, so the empty message still
        // counts as a handled use.
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }

    @Override
    public void appendHoverText(ItemStack stack,
                                Item.TooltipContext context,
                                List<Component> tooltip,
                                TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        FlightCardData data = FlightCardData.get(stack, TAG_KEY);
        if (data.isLinked()) {
            tooltip.add(Component.translatable("item.create_stats.governor_card.tooltip.linked")
                .withStyle(net.minecraft.ChatFormatting.GOLD));
            // isLinked guarantees a non-null position here, so formatPos never shows its fallback
            // text on this line.
            tooltip.add(Component.literal(formatPos(data.getLinkedPos())).withStyle(net.minecraft.ChatFormatting.DARK_AQUA));
            // The dimension can be absent even on a linked card, for example when the saved Dim
            // string failed to parse.
            if (data.getDimension() != null) {
                tooltip.add(Component.literal(data.getDimension().toString()).withStyle(net.minecraft.ChatFormatting.DARK_GRAY));
            }
        } else {
            tooltip.add(Component.translatable("item.create_stats.governor_card.tooltip.hint")
                .withStyle(net.minecraft.ChatFormatting.GRAY));
        }
        tooltip.add(Component.translatable("item.create_stats.governor_card.tooltip.clear")
            .withStyle(net.minecraft.ChatFormatting.DARK_GRAY));
    }

    /**
     * A null position becomes the translated "unset" text, resolved to a string on the side that
     * calls this method.
     */
    private static String formatPos(@javax.annotation.Nullable BlockPos pos) {
        if (pos == null) {
            return Component.translatable("create_stats.card.unset").getString();
        }
        // For example, position (10, 64, -3) becomes "10, 64, -3".
        return pos.getX() + ", " + pos.getY() + ", " + pos.getZ();
    }
}
