/*
 * Defines a handheld stats device that links to a stats display, stats recorder or dispatch board.
 * Using it on one of those blocks builds a `HandheldLinkData` with target type, position, display
 * name and dimension, and stores it in the stack's custom data under one key. Shift-use in the air
 * clears an existing link. Any other use in the air opens the handheld screen on the client. The
 * static `getLinkData` and `setLinkData` are the single read and write path for that data, and
 * `getReadableCog` finds a Memory Cog carrying data in the other hand.
 */
package com.alsator.item;

import com.alsator.blockentity.DispatchBoardBE;
import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.blockentity.StatsRecorderBE;
import com.alsator.data.MemoryCogData;
import com.alsator.util.ClientScreenAccess;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public class StatsHandheldItem extends Item {

    /**
     * Key inside `CUSTOM_DATA` under which the serialized link is kept. It sits alongside any
     * other custom data on the stack.
     */
    private static final String TAG_KEY = "StatsHandheldLink";

    public StatsHandheldItem(Properties props) {
        super(props);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        BlockEntity be = level.getBlockEntity(context.getClickedPos());
        Player player = context.getPlayer();
        ItemStack stack = context.getItemInHand();

        // Starts from an empty link, so every successful click fully replaces the previous link
        // instead of merging with it.
        HandheldLinkData linkData = new HandheldLinkData();
        if (be instanceof StatsDisplayPanelBE panel) {
            // Panels link to whatever `getControllerBE` returns, so any panel of a multi-panel
            // display records the same target position.
            StatsDisplayPanelBE controller = panel.getControllerBE();
            linkData.setTargetType(HandheldLinkData.TargetType.STATS_DISPLAY);
            linkData.setTargetPos(controller.getBlockPos());
            // The name is resolved to a plain string with `getString()` at link time, so the
            // stored name is fixed text rather than a translation key.
            linkData.setTargetName(Component.translatable("block.create_stats.stats_display_panel").getString());
        } else if (be instanceof StatsRecorderBE) {
            // A recorder links to its own position; there is no controller lookup.
            linkData.setTargetType(HandheldLinkData.TargetType.STATS_RECORDER);
            linkData.setTargetPos(be.getBlockPos());
            linkData.setTargetName(Component.translatable("block.create_stats.stats_recorder").getString());
        } else if (be instanceof DispatchBoardBE board) {
            // As with panels, a dispatch board links through `getControllerBE`, and the stored
            // position is that block's position.
            DispatchBoardBE controller = board.getControllerBE();
            linkData.setTargetType(HandheldLinkData.TargetType.DISPATCH_BOARD);
            linkData.setTargetPos(controller.getBlockPos());
            linkData.setTargetName(Component.translatable("block.create_stats.dispatch_board").getString());
        } else {
            return InteractionResult.PASS;
        }
        // The dimension is recorded so the link identifies a block in one specific dimension, not
        // just a position.
        linkData.setDimensionId(level.dimension().location());
        // Runs on both client and server, so both sides' copies of the stack get the same link.
        // Only the chat message is limited to the server.
        setLinkData(stack, linkData);

        if (!level.isClientSide() && player != null) {
            player.displayClientMessage(
                    Component.translatable("message.create_stats.stats_handheld.linked",
                            linkData.getTargetName()).withStyle(ChatFormatting.GOLD), true);
        }
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);

        // Shift-use only clears when a link exists. An unlinked shift-use falls through and opens
        // the screen like a normal use.
        if (player.isShiftKeyDown()) {
            HandheldLinkData linkData = getLinkData(stack);
            if (linkData.isLinked()) {
                linkData.clear();
                // Writing back cleared data goes through the unlinked branch of `setLinkData`,
                // which deletes the key rather than storing an empty link.
                setLinkData(stack, linkData);
                if (!level.isClientSide()) {
                    player.displayClientMessage(
                            Component.translatable("message.create_stats.stats_handheld.cleared")
                                    .withStyle(ChatFormatting.RED), true);
                }
                return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
            }
        }

        if (level.isClientSide()) {
            // The screen receives the hand rather than the stack, so it can look up the current
            // stack itself. That also lets it find the opposite hand for `getReadableCog`.
            ClientScreenAccess.openStatsHandheld(hand);
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("create_stats.tooltip.handheld")
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("item.create_stats.stats_handheld.tooltip.remote")
                .withStyle(ChatFormatting.DARK_GRAY));
        tooltip.add(Component.translatable("item.create_stats.stats_handheld.tooltip.local")
                .withStyle(ChatFormatting.DARK_GRAY));

        HandheldLinkData linkData = getLinkData(stack);
        if (linkData.isLinked()) {
            tooltip.add(Component.translatable("item.create_stats.stats_handheld.tooltip.linked",
                    linkData.getTargetName()).withStyle(ChatFormatting.GOLD));
            // The dimension line is optional. Link data whose dimension id is null still shows as
            // linked, just without this line.
            if (linkData.getDimensionId() != null) {
                tooltip.add(Component.literal(linkData.getDimensionId().toString())
                        .withStyle(ChatFormatting.DARK_GRAY));
            }
        } else {
            tooltip.add(Component.translatable("item.create_stats.stats_handheld.tooltip.link_hint")
                    .withStyle(ChatFormatting.GRAY));
        }
        tooltip.add(Component.translatable("item.create_stats.stats_handheld.tooltip.clear")
                .withStyle(ChatFormatting.DARK_GRAY));
    }

    public static HandheldLinkData getLinkData(ItemStack stack) {
        CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
        // With no stored link, this returns a fresh unlinked `HandheldLinkData`, never null.
        // Callers can always call `isLinked()` directly.
        if (customData != null && customData.copyTag().contains(TAG_KEY)) {
            return HandheldLinkData.load(customData.copyTag().getCompound(TAG_KEY));
        }
        return new HandheldLinkData();
    }

    public static void setLinkData(ItemStack stack, HandheldLinkData data) {
        // Unlinked data is never serialized. The key is removed instead, and a stack with no
        // custom data is left untouched.
        if (!data.isLinked()) {
            CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
            if (customData == null) return;
            CompoundTag tag = customData.copyTag();
            tag.remove(TAG_KEY);
            // The component is dropped when the tag becomes empty, so clearing a link leaves no
            // empty custom data behind.
            if (tag.isEmpty()) {
                stack.remove(DataComponents.CUSTOM_DATA);
            } else {
                stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
            }
            return;
        }

        // Linked data is merged into the existing tag through `CustomData.update`, replacing only
        // this key.
        CustomData.update(DataComponents.CUSTOM_DATA, stack,
                tag -> tag.put(TAG_KEY, data.save()));
    }

    /** The Memory Cog with data held in the hand opposite the handheld, or an empty stack. */
    public static ItemStack getReadableCog(Player player, InteractionHand handheldHand) {
        // Always picks the hand that is not holding the handheld, whichever side that is.
        InteractionHand other = handheldHand == InteractionHand.MAIN_HAND
                ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        ItemStack candidate = player.getItemInHand(other);
        return MemoryCogData.hasData(candidate) ? candidate : ItemStack.EMPTY;
    }
}
