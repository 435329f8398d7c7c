/*
 * A plain item that carries one fixed antenna tier, set at construction and read back through
 * getTier. Its tooltip shows an attach line, a tier-specific line and a removal line.
 */
package com.alsator.item;

import com.alsator.antenna.AntennaTier;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

public class SignalAntennaItem extends Item {

    /**
     * Fixed for each item instance, so every stack of this item shares the same tier.
     */
    private final AntennaTier tier;

    public SignalAntennaItem(AntennaTier tier, Properties properties) {
        super(properties);
        this.tier = tier;
    }

    public AntennaTier getTier() {
        return tier;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("item.create_stats.signal_antenna.tooltip.attach")
                .withStyle(ChatFormatting.GRAY));
        // The translation key ends with the tier's serialized name, so each tier needs its own
        // matching key in the language file.
        tooltip.add(Component.translatable("item.create_stats.signal_antenna.tooltip." + tier.getSerializedName())
                .withStyle(ChatFormatting.DARK_GRAY));
        tooltip.add(Component.translatable("item.create_stats.signal_antenna.tooltip.remove")
                .withStyle(ChatFormatting.DARK_GRAY));
    }
}
