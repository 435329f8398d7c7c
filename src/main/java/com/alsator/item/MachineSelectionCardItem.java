/*
 * Configures a card that names a machine block type and a cuboid area given by two corners in one
 * dimension, all kept in a MachineSelectionCardData stored in the stack's custom data. useOn
 * handles block clicks: sneaking records the clicked block's type, plain clicks alternate between
 * setting corner A and corner B. use handles sneaking clicks that useOn did not consume and wipes
 * the card. getData and setData are the only bridge to the stack: every change is made on a loaded
 * copy and must be written back with setData or it is lost. The tooltip renders whichever parts of
 * the selection are present.
 */
package com.alsator.item;

import com.alsator.factorylogic.MachineSelectionCardData;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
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
import net.minecraft.world.level.block.Block;

/**
 * Machine Selection Card - Used to define a machine type and a monitoring area
 *
 * Two-click area selection:
 * 1. Shift + Right-Click block: Set machine type
 * 2. Right-Click block: Set first corner (Corner A)
 * 3. Right-Click block again: Set second corner (Corner B)
 *
 * Interactions:
 * - Shift + Right-Click (block): Set machine type
 * - Right-Click (block): Set corner position
 * - Shift + Right-Click (air): Clear all data
 */
public class MachineSelectionCardItem extends Item {
    /**
     * Key of the nested compound inside the stack's custom data that holds the serialized
     * MachineSelectionCardData.
     */
    private static final String TAG_KEY = "MachineSelectionCard";

    public MachineSelectionCardItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        Player player = context.getPlayer();
        ItemStack stack = context.getItemInHand();
        BlockPos clickedPos = context.getClickedPos();
        ResourceLocation dimensionId = level.dimension().location();
        MachineSelectionCardData data = getData(stack);

        // Shift + Right-Click: Set machine type
        if (player != null && player.isShiftKeyDown()) {
            // The type is set on both client and server so each side's stack agrees; only the
            // server sends the confirmation message.
            Block block = level.getBlockState(clickedPos).getBlock();
            ResourceLocation blockId = BuiltInRegistries.BLOCK.getKey(block);
            if (blockId == null) {
                // A block with no registry key leaves the card unchanged and passes the
                // interaction on.
                return InteractionResult.PASS;
            }

            data.setMachineBlockId(blockId);
            setData(stack, data);

            if (!level.isClientSide()) {
                Component blockName = getBlockDisplayName(blockId);
                player.displayClientMessage(
                    Component.translatable("message.create_stats.machine_card.type_set", blockName)
                        .withStyle(ChatFormatting.GOLD),
                    true
                );
            }

            return InteractionResult.sidedSuccess(level.isClientSide());
        }

        // Regular Right-Click: Set corner
        if (data.getFirstCorner() == null || data.getSecondCorner() != null) {
            // First click or restart - set corner A
            data.startAreaSelection(clickedPos, dimensionId);
            setData(stack, data);

            if (!level.isClientSide() && player != null) {
                player.displayClientMessage(
                    Component.translatable("message.create_stats.machine_card.corner_a",
                            formatPos(clickedPos))
                        .withStyle(ChatFormatting.AQUA),
                    true
                );
            }
        } else {
            // Corner B is refused when the player is now in a different dimension from corner A;
            // the card stays waiting for corner B.
            if (data.hasDimensionMismatch(dimensionId)) {
                if (!level.isClientSide() && player != null) {
                    player.displayClientMessage(
                        Component.translatable("message.create_stats.machine_card.dimension_mismatch")
                            .withStyle(ChatFormatting.RED),
                        true
                    );
                }
                return InteractionResult.sidedSuccess(level.isClientSide());
            }

            // Fills in a dimension if corner A was stored without one, so the completed area
            // always records where it lives.
            if (data.getDimensionId() == null) {
                data.setDimensionId(dimensionId);
            }

            // Second click - set corner B and complete selection
            data.setSecondCorner(clickedPos);
            setData(stack, data);

            if (!level.isClientSide() && player != null) {
                player.displayClientMessage(
                    Component.translatable("message.create_stats.machine_card.corner_b",
                            formatPos(clickedPos), data.getAreaSizeLabel())
                        .withStyle(ChatFormatting.AQUA),
                    true
                );
            }
        }

        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);

        // Plain clicks in air do nothing, leaving the hand free for other uses.
        if (!player.isShiftKeyDown()) {
            return InteractionResultHolder.pass(stack);
        }

        // Shift + Right-Click in Air: Clear all data
        MachineSelectionCardData data = getData(stack);
        // Clearing removes machine type and both corners in one step; the card must then be set up
        // again from scratch.
        data.clearAll();
        setData(stack, data);

        if (!level.isClientSide()) {
            player.displayClientMessage(
                Component.translatable("message.create_stats.machine_card.cleared")
                    .withStyle(ChatFormatting.RED),
                true
            );
        }

        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines, TooltipFlag flag) {
        super.appendHoverText(stack, context, lines, flag);

        MachineSelectionCardData data = getData(stack);

        if (data.hasMachineType()) {
            Component machineName = getBlockDisplayName(data.getMachineBlockId());
            lines.add(Component.translatable("item.create_stats.machine_selection_card.tooltip.machine", machineName)
                .withStyle(ChatFormatting.GOLD));
        } else {
            lines.add(Component.translatable("item.create_stats.machine_selection_card.tooltip.choose")
                .withStyle(ChatFormatting.GRAY));
        }

        // Corner A's line appears on its own; the next block shows corner B with the area size, or
        // a hint for whichever corner is still missing.
        if (data.getFirstCorner() != null) {
            lines.add(Component.translatable("item.create_stats.machine_selection_card.tooltip.corner_a",
                        formatPos(data.getFirstCorner()))
                .withStyle(ChatFormatting.DARK_AQUA));
        }

        if (data.getSecondCorner() != null) {
            lines.add(Component.translatable("item.create_stats.machine_selection_card.tooltip.corner_b",
                        formatPos(data.getSecondCorner()),
                        data.getAreaSizeLabel())
                .withStyle(ChatFormatting.DARK_AQUA));
        } else if (data.getFirstCorner() != null) {
            lines.add(Component.translatable("item.create_stats.machine_selection_card.tooltip.set_b")
                .withStyle(ChatFormatting.DARK_GRAY));
        } else {
            lines.add(Component.translatable("item.create_stats.machine_selection_card.tooltip.set_ab")
                .withStyle(ChatFormatting.DARK_GRAY));
        }

        if (data.getFirstCorner() != null && data.getDimensionId() != null) {
            lines.add(Component.translatable("item.create_stats.machine_selection_card.tooltip.dimension",
                        data.getDimensionId().toString())
                .withStyle(ChatFormatting.DARK_GRAY));
        }

        // Always shown, even on a blank card, since the idle timeout value comes from the data
        // object rather than from the selection.
        lines.add(Component.translatable("item.create_stats.machine_selection_card.tooltip.idle",
                    data.getIdleTimeoutSeconds())
            .withStyle(ChatFormatting.BLUE));
        lines.add(Component.translatable("item.create_stats.machine_selection_card.tooltip.clear")
            .withStyle(ChatFormatting.DARK_GRAY));
    }

    /**
     * Returns a fresh default object when the stack has no custom data or no entry under TAG_KEY;
     * otherwise loads from a copy of the tag, so edits to the result don't reach the stack until
     * setData.
     */
    public static MachineSelectionCardData getData(ItemStack stack) {
        var customData = stack.get(DataComponents.CUSTOM_DATA);
        if (customData == null) {
            return new MachineSelectionCardData();
        }
        CompoundTag tag = customData.copyTag();
        if (!tag.contains(TAG_KEY)) {
            return new MachineSelectionCardData();
        }
        return MachineSelectionCardData.load(tag.getCompound(TAG_KEY));
    }

    public static void setData(ItemStack stack, MachineSelectionCardData data) {
        // Only the TAG_KEY entry is replaced, so any other keys stored in the stack's custom data
        // are kept.
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.put(TAG_KEY, data.save()));
    }

    /**
     * A null id means no machine type has been chosen and gets the "unset" text; otherwise the
     * block's own translation key is used.
     */
    private static Component getBlockDisplayName(@Nullable ResourceLocation blockId) {
        if (blockId == null) {
            return Component.translatable("message.create_stats.machine_card.unset");
        }
        Block block = BuiltInRegistries.BLOCK.get(blockId);
        if (block == null) {
            return Component.literal(blockId.toString());
        }
        return Component.translatable(block.getDescriptionId());
    }

    /**
     * Plain "x, y, z" text, e.g. "10, 64, -3", passed as an argument into the translated messages.
     */
    private static String formatPos(BlockPos pos) {
        return pos.getX() + ", " + pos.getY() + ", " + pos.getZ();
    }
}
