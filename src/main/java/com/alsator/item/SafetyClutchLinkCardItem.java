/*
 * A card item that remembers one target block (a safety clutch, control clutch or kinetic
 * flywheel) by type, dimension and position in the stack's custom data. Clicking a supported block
 * overwrites any earlier link, and sneaking while right-clicking in the air clears it. The tooltip
 * shows the stored target or a hint. setData keeps the stack free of leftovers: when the data is
 * not linked it removes the card's key, and it drops the whole custom-data component once nothing
 * else is left.
 */
package com.alsator.item;

import com.alsator.blockentity.ControlClutchBE;
import com.alsator.blockentity.KineticFlywheelBE;
import com.alsator.blockentity.SafetyClutchBE;
import com.alsator.factorylogic.SafetyClutchLinkData;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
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

public class SafetyClutchLinkCardItem extends Item {
    private static final String TAG_KEY = "SafetyClutchLinkCard";

    public SafetyClutchLinkCardItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        BlockEntity blockEntity = level.getBlockEntity(pos);
        SafetyClutchLinkData.TargetType targetType;
        // The checks run in this order and the first match decides the target type; any other
        // block passes and leaves the card unchanged.
        if (blockEntity instanceof SafetyClutchBE) {
            targetType = SafetyClutchLinkData.TargetType.SAFETY_CLUTCH;
        } else if (blockEntity instanceof ControlClutchBE) {
            targetType = SafetyClutchLinkData.TargetType.CONTROL_CLUTCH;
        } else if (blockEntity instanceof KineticFlywheelBE) {
            targetType = SafetyClutchLinkData.TargetType.KINETIC_FLYWHEEL;
        } else {
            return InteractionResult.PASS;
        }

        ItemStack stack = context.getItemInHand();
        // A new object is built rather than loading the old one, so nothing from an earlier link
        // carries over into the new one.
        SafetyClutchLinkData data = new SafetyClutchLinkData();
        data.setTargetType(targetType);
        data.setDimensionId(level.dimension().location());
        data.setClutchPos(pos);
        setData(stack, data);

        Player player = context.getPlayer();
        // Sent only on the server and only when a player is present, so it shows once on the
        // action bar.
        if (!level.isClientSide() && player != null) {
            player.displayClientMessage(Component.translatable(
                    "message.create_stats.clutch_card.linked",
                    data.getTargetDisplayName(),
                    formatPos(pos)
            ).withStyle(ChatFormatting.GOLD), true);
        }
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Without sneaking, the click passes and the stack is untouched.
        if (!player.isShiftKeyDown()) {
            return InteractionResultHolder.pass(stack);
        }
        SafetyClutchLinkData data = getData(stack);
        // Cleared data goes through setData, which removes the stored key, and possibly the whole
        // component, whenever isLinked reports false.
        data.clear();
        setData(stack, data);
        if (!level.isClientSide()) {
            player.displayClientMessage(Component.translatable("message.create_stats.clutch_card.cleared")
                    .withStyle(ChatFormatting.RED), true);
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // Inherited lines come first; the link details or the hint follow, and the clear
        // instruction is always last.
        super.appendHoverText(stack, context, tooltip, flag);
        SafetyClutchLinkData data = getData(stack);
        if (data.isLinked()) {
            tooltip.add(Component.translatable("item.create_stats.safety_clutch_link_card.tooltip.linked", data.getTargetDisplayName())
                    .withStyle(ChatFormatting.GOLD));
            tooltip.add(Component.literal(formatPos(data.getClutchPos()))
                    .withStyle(ChatFormatting.DARK_AQUA));
            // String.valueOf prints a null dimension as text instead of calling a method on null.
            tooltip.add(Component.literal(String.valueOf(data.getDimensionId()))
                    .withStyle(ChatFormatting.DARK_GRAY));
        } else {
            tooltip.add(Component.translatable("item.create_stats.safety_clutch_link_card.tooltip.hint")
                    .withStyle(ChatFormatting.GRAY));
        }
        tooltip.add(Component.translatable("item.create_stats.safety_clutch_link_card.tooltip.clear")
                .withStyle(ChatFormatting.DARK_GRAY));
    }

    /**
     * A missing component or missing key gives a new, empty SafetyClutchLinkData rather than null.
     */
    public static SafetyClutchLinkData getData(ItemStack stack) {
        var customData = stack.get(DataComponents.CUSTOM_DATA);
        if (customData == null || !customData.copyTag().contains(TAG_KEY)) {
            return new SafetyClutchLinkData();
        }
        return SafetyClutchLinkData.load(customData.copyTag().getCompound(TAG_KEY));
    }

    public static void setData(ItemStack stack, SafetyClutchLinkData data) {
        // Unlinked data is never saved as an empty entry: the key is removed from a copy of the
        // tag and that copy is stored back.
        if (!data.isLinked()) {
            var customData = stack.get(DataComponents.CUSTOM_DATA);
            if (customData != null) {
                CompoundTag tag = customData.copyTag();
                tag.remove(TAG_KEY);
                // When this key was the only entry, the whole component is removed instead of
                // leaving an empty tag on the stack.
                if (tag.isEmpty()) {
                    stack.remove(DataComponents.CUSTOM_DATA);
                } else {
                    stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
                }
            }
            return;
        }
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.put(TAG_KEY, data.save()));
    }

    private static String formatPos(@Nullable BlockPos pos) {
        // A null position shows as Unset; otherwise the coordinates are joined with commas, so
        // (10, 64, -3) gives "10, 64, -3".
        return pos == null ? "Unset" : pos.getX() + ", " + pos.getY() + ", " + pos.getZ();
    }
}
