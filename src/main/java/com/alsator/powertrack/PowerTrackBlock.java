/*
 * A track block whose tooltip reports the current section ceiling and collector rate, both derived
 * from the shared base FE rate, plus a station note highlighted in gold.
 */
package com.alsator.powertrack;

import com.alsator.power.FeRates;
import com.alsator.powertrack.core.RailPower;
import com.alsator.util.CreateStatsTooltipHelper;
import com.simibubi.create.content.trains.track.TrackBlock;
import com.simibubi.create.content.trains.track.TrackMaterial;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class PowerTrackBlock extends TrackBlock {

    public PowerTrackBlock(BlockBehaviour.Properties properties, TrackMaterial material) {
        super(properties, material);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip,
            TooltipFlag options) {
        // The rates are recomputed from FeRates.base() on every tooltip call rather than cached,
        // and both pass through FeRates.perTick before going into the rate line.
        int base = FeRates.base();
        int section = RailPower.sectionCeiling(base);
        int collect = RailPower.collectorRate(base);
        CreateStatsTooltipHelper.addBlockTooltip(tooltip, "block.create_stats.power_track", List.of(
                CreateStatsTooltipHelper.spec("block.create_stats.power_track.tooltip.rate",
                        FeRates.perTick(section), FeRates.perTick(collect)),
                Component.translatable("block.create_stats.power_track.tooltip.station")
                        .withStyle(ChatFormatting.GOLD)));
    }
}
