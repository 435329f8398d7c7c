/*
 * Item whose only behaviour is presentation of a snapshot held in its stack through MemoryCogData:
 * it glows while a snapshot is stored, and its tooltip lists the metric, sample count and, where
 * present, the source, position and dimension. With no snapshot the tooltip shows a single
 * empty-state line.
 */
package com.alsator.item;

import com.alsator.data.MemoryCogData;
import com.alsator.data.MetricType;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * Memory Cog - Stores and displays historical data snapshots
 */
public class MemoryCogItem extends Item {
    public MemoryCogItem(Properties properties) {
        super(properties);
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        // Cogs with saved data glow
        return MemoryCogData.hasData(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines, TooltipFlag flag) {
        // Every getter below is read only after hasData confirms a snapshot exists on the stack.
        if (MemoryCogData.hasData(stack)) {
            MetricType metricType = MemoryCogData.getMetricType(stack);
            int sampleCount = MemoryCogData.getSampleCount(stack);
            MemoryCogData.SnapshotMetadata metadata = MemoryCogData.getMetadata(stack);

            lines.add(Component.translatable("item.create_stats.memory_cog.tooltip.metric", metricType.getDisplayName())
                    .withStyle(ChatFormatting.GOLD));
            lines.add(Component.translatable("item.create_stats.memory_cog.tooltip.samples", sampleCount)
                    .withStyle(ChatFormatting.YELLOW));

            if (metadata.hasSourceDetails()) {
                // Prefers the source's label and falls back to its type when the label is empty.
                String sourceLabel = metadata.sourceLabel().isEmpty() ? metadata.sourceType() : metadata.sourceLabel();
                lines.add(Component.translatable("item.create_stats.memory_cog.tooltip.source", sourceLabel)
                    .withStyle(ChatFormatting.AQUA));
            }
            BlockPos sourcePos = metadata.sourcePos();
            if (sourcePos != null) {
                lines.add(Component.translatable("item.create_stats.memory_cog.tooltip.position",
                    sourcePos.getX(), sourcePos.getY(), sourcePos.getZ()).withStyle(ChatFormatting.DARK_AQUA));
            }
            // The dimension id is shown raw, untranslated, and skipped when empty.
            if (!metadata.dimensionId().isEmpty()) {
                lines.add(Component.literal(metadata.dimensionId()).withStyle(ChatFormatting.DARK_GRAY));
            }
            lines.add(Component.translatable("item.create_stats.memory_cog.tooltip.view")
                    .withStyle(ChatFormatting.DARK_GRAY));
        } else {
            lines.add(Component.translatable("item.create_stats.memory_cog.tooltip.empty")
                    .withStyle(ChatFormatting.GRAY));
        }
    }
}
