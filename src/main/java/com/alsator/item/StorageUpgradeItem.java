/*
 * Defines a storage upgrade item whose kind and degree are fixed at construction and read straight
 * off the item. `of` narrows any stack to this type, or null. The tooltip names the kind through
 * its serialized name and prints the degree's multiplier alongside a fixed 12.
 */
package com.alsator.item;

import com.alsator.upgrade.UpgradeDegree;
import com.alsator.upgrade.UpgradeKind;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * A storage upgrade item. Carries its {@link UpgradeKind} and {@link UpgradeDegree} as plain
 * fields, so they can be read straight off the stack's item.
 */
public class StorageUpgradeItem extends Item {

    private final UpgradeKind kind;
    private final UpgradeDegree degree;

    public StorageUpgradeItem(UpgradeKind kind, UpgradeDegree degree, Properties props) {
        super(props);
        this.kind = kind;
        this.degree = degree;
    }

    public UpgradeKind kind() {
        return kind;
    }

    public UpgradeDegree degree() {
        return degree;
    }

    /** The upgrade item in {@code stack}, or {@code null} if it isn't one. */
    @Nullable
    public static StorageUpgradeItem of(ItemStack stack) {
        // Null stacks, empty stacks and stacks of other items all give null, so callers only need
        // a single null check.
        return stack != null && !stack.isEmpty() && stack.getItem() instanceof StorageUpgradeItem upgrade
                ? upgrade : null;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip,
                                TooltipFlag flag) {
        tooltip.add(Component.translatable(
                "item.create_stats.storage_upgrade.tooltip." + kind.getSerializedName(),
                format(degree.multiplier())).withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("item.create_stats.storage_upgrade.tooltip.rack")
                .withStyle(ChatFormatting.DARK_GRAY));
        tooltip.add(Component.translatable("item.create_stats.storage_upgrade.tooltip.cumulative",
                format(12.0)).withStyle(ChatFormatting.DARK_GRAY));
    }

    private static String format(double v) {
        // Whole numbers print without a decimal part and other values print as they are. For
        // example, 2.0 gives "2" and 1.5 gives "1.5".
        return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v);
    }
}
