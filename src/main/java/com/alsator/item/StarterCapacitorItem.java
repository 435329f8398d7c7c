/*
 * Defines the block item for the starter capacitor, which can carry stored FE and a mode with it.
 * `carrying` builds a stack and writes the FE amount and mode into data components. The durability
 * bar, its colour and the tooltip all read the FE value back through `stored`. All of them measure
 * fullness against the fixed capacity of 10485760.
 */
package com.alsator.item;

import com.alsator.power.CapacitorDischarge;
import com.alsator.power.FeGoggle;
import com.alsator.registry.ModDataComponents;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;

/**
 * Capacitor block item. Can carry FE in its own {@link ModDataComponents#STORED_FE} component.
 */
public class StarterCapacitorItem extends BlockItem {

    /**
     * Display names indexed by the `CAPACITOR_MODE` value. An index of 0 is the default, used when
     * no component is set.
     */
    private static final String[] MODES = {"Auto", "Redstone", "Hold"};

    public StarterCapacitorItem(Block block, Properties props) {
        super(block, props);
    }

    /**
     * Carry {@code stored} FE (clamped to 0..10485760) and the {@code mode} (0 auto / 1 redstone /
     * 2 hold) with the item.
     */
    public static ItemStack carrying(ItemLike block, int stored, int mode) {
        ItemStack stack = new ItemStack(block);
        // Negative input becomes 0 and anything above capacity becomes 10485760. Zero is never
        // written, so an empty capacitor gives a stack with no `STORED_FE` component.
        int clamped = Math.max(0, Math.min(10485760, stored));
        if (clamped > 0) {
            stack.set(ModDataComponents.STORED_FE.get(), clamped);
        }
        // Mode 0 and out-of-range modes are not stored. Readers fall back to 0, so mode 0 and a
        // missing component read the same, and an invalid mode silently becomes Auto.
        if (mode > 0 && mode < MODES.length) {
            stack.set(ModDataComponents.CAPACITOR_MODE.get(), mode);
        }
        return stack;
    }

    private static int stored(ItemStack stack) {
        // A missing component counts as 0 FE, so stacks built without `carrying` read as empty.
        return stack.getOrDefault(ModDataComponents.STORED_FE.get(), 0);
    }

    @Override
    public boolean isBarVisible(ItemStack stack) {
        // The bar only appears once some FE is stored, so an empty capacitor looks like a plain
        // block item.
        return stored(stack) > 0;
    }

    @Override
    public int getBarWidth(ItemStack stack) {
        // Scales stored FE onto the 13-pixel bar and rounds it. For example, 5242880 FE gives 13 ×
        // 0.5 = 6.5, which rounds to 7.
        return Math.round(13f * stored(stack) / 10485760f);
    }

    @Override
    public int getBarColor(ItemStack stack) {
        // The fill fraction `f` runs from 0 to 1 and blends each RGB channel linearly. Empty gives
        // (40, 90, 160) and full gives (104, 220, 255), so no channel goes past 255 and no channel
        // spills into its neighbour's bits.
        float f = stored(stack) / 10485760f;
        return (Math.round(40f + 64f * f) << 16) | (Math.round(90f + 130f * f) << 8)
                | Math.round(160f + 95f * f);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip,
                                TooltipFlag flag) {
        int stored = stored(stack);
        tooltip.add(Component.literal(String.format("Stored %,d / %,d FE",
                stored, 10485760))
                .withStyle(stored >= 10485760
                        ? ChatFormatting.AQUA : ChatFormatting.GRAY));
        int mode = stack.getOrDefault(ModDataComponents.CAPACITOR_MODE.get(), 0);
        // The mode is clamped into the array bounds, so a component value written elsewhere that
        // is out of range shows as the last name, not as an index error.
        tooltip.add(Component.literal("Mode: " + MODES[Math.max(0, Math.min(MODES.length - 1, mode))])
                .withStyle(ChatFormatting.DARK_GRAY));
        // A full capacitor has no time left to fill, so the line is skipped. For anything else,
        // the value from `ticksToFull(stored)` is formatted by `FeGoggle.time`.
        if (stored < 10485760) {
            tooltip.add(Component.literal("Full in " + FeGoggle.time(CapacitorDischarge.ticksToFull(stored)))
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
        super.appendHoverText(stack, context, tooltip, flag);
    }
}
