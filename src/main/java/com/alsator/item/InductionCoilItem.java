/*
 * Keeps a wear count in the stack's custom data, always clamped to 0…MAX_WEAR, with zero stored as
 * no custom data at all. Wear is mapped to the item bar: the bar is shown only once worn, and both
 * its width and its hue shrink as wear grows. The tooltip comes from the shared helper.
 */
package com.alsator.item;

import com.alsator.util.CreateStatsTooltipHelper;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;

/**
 * The Induction Coil. Tracks wear (0 … {@value #MAX_WEAR}) in the stack's custom data
 * and shows it as an item bar once worn.
 */
public class InductionCoilItem extends Item {

    /** Maximum wear value. */
    public static final int MAX_WEAR = 4800;

    /**
     * Tag key under which wear is stored inside the custom data compound.
     */
    private static final String WEAR_KEY = "Wear";

    public InductionCoilItem(Properties properties) {
        super(properties);
    }

    /** Wear 0 (new) … {@link #MAX_WEAR} (spent). */
    public static int getWear(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) return 0;
        // A missing key reads as 0. Out-of-range stored values are clamped, so callers always get
        // a value in 0…MAX_WEAR.
        return Mth.clamp(data.copyTag().getInt(WEAR_KEY), 0, MAX_WEAR);
    }

    public static void setWear(ItemStack stack, int wear) {
        int w = Mth.clamp(wear, 0, MAX_WEAR);
        // Zero or negative wear removes the component, so an unworn stack carries no custom data.
        if (w <= 0) {
            stack.remove(DataComponents.CUSTOM_DATA);
            return;
        }
        // A fresh tag is written, so any other keys in the stack's custom data are replaced.
        CompoundTag tag = new CompoundTag();
        tag.putInt(WEAR_KEY, w);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    public static boolean isWorn(ItemStack stack) {
        return getWear(stack) > 0;
    }

    // Wear bar: full 13-wide bar while new, draining to empty at MAX_WEAR.

    @Override
    public boolean isBarVisible(ItemStack stack) {
        return isWorn(stack);
    }

    @Override
    public int getBarWidth(ItemStack stack) {
        // Example: wear 1200 gives frac 1 − 0.25 = 0.75, and round(13 × 0.75) = round(9.75) = 10
        // pixels.
        float frac = Mth.clamp(1f - (getWear(stack) / (float) MAX_WEAR), 0f, 1f);
        return Math.round(13f * frac);
    }

    @Override
    public int getBarColor(ItemStack stack) {
        float frac = Mth.clamp(1f - (getWear(stack) / (float) MAX_WEAR), 0f, 1f);
        // Hue runs from 1/3 when new down to 0 when spent. Wear 2400 gives frac 0.5 and hue 1/6.
        return Mth.hsvToRgb(frac / 3f, 1f, 1f); // green -> yellow -> red as it wears
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tooltip, TooltipFlag flag) {
        // The helper builds the tooltip from this translation key prefix.
        CreateStatsTooltipHelper.addBlockTooltip(tooltip, "item.create_stats.induction_coil");
    }
}
