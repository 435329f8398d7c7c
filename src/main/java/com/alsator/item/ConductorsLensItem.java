/*
 * Turns the lens's stored train reading into tooltip lines, taken from ConductorsLensData. A lens
 * with no data shows usage hints, a reading with no train shows one red line, and a full reading
 * lists name, speed, carriages and owner. After those come running state and cargo, and each of
 * those lines appears only when its value is present or positive.
 */
package com.alsator.item;

import com.alsator.data.ConductorsLensData;
import com.alsator.train.smart.TrainIntel;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

public class ConductorsLensItem extends Item {
    public ConductorsLensItem(Properties props) {
        super(props);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip,
                                TooltipFlag flag) {
        // Nothing has been recorded on this lens yet.
        if (!ConductorsLensData.has(stack)) {
            tooltip.add(Component.translatable("item.create_stats.conductors_lens.tooltip.empty")
                .withStyle(ChatFormatting.GRAY));
            tooltip.add(Component.translatable("item.create_stats.conductors_lens.tooltip.usage")
                .withStyle(ChatFormatting.DARK_GRAY));
            return;
        }
        ConductorsLensData.Reading reading = ConductorsLensData.read(stack);
        // Data was saved but no train was found, so only the red line is shown.
        if (!reading.hasTrain()) {
            tooltip.add(Component.translatable("item.create_stats.conductors_lens.tooltip.no_train")
                .withStyle(ChatFormatting.RED));
            return;
        }
        tooltip.add(Component.translatable("item.create_stats.conductors_lens.tooltip.target", reading.trainName())
            .withStyle(ChatFormatting.GOLD));
        // Speeds use one decimal place, so 12.345 is shown as "12.3".
        tooltip.add(Component.translatable("item.create_stats.conductors_lens.tooltip.speed",
            String.format("%.1f", reading.speedMps()), String.format("%.1f", reading.maxSpeedMps()))
            .withStyle(ChatFormatting.AQUA));
        tooltip.add(Component.translatable("item.create_stats.conductors_lens.tooltip.carriages",
            String.valueOf(reading.carriages())).withStyle(ChatFormatting.GRAY));
        // An empty owner string leaves out the owner line.
        if (!reading.owner().isEmpty()) {
            tooltip.add(Component.translatable("item.create_stats.conductors_lens.tooltip.owner", reading.owner())
                .withStyle(ChatFormatting.GRAY));
        }

        // Live running info
        if (reading.hasDestination()) {
            tooltip.add(Component.translatable("item.create_stats.conductors_lens.tooltip.next_stop",
                reading.destinationName()).withStyle(ChatFormatting.YELLOW));
            // The distance line appears only together with a destination.
            tooltip.add(Component.translatable("item.create_stats.conductors_lens.tooltip.track_remaining",
                TrainIntel.distance(reading.distanceToDestination())).withStyle(ChatFormatting.DARK_GRAY));
        }
        if (reading.waitingForSignal()) {
            tooltip.add(Component.translatable("item.create_stats.conductors_lens.tooltip.signal_ahead",
                TrainIntel.distance(reading.distanceToSignal())).withStyle(ChatFormatting.RED));
        }
        // Ticks are divided by 20 as a float to get seconds, so 600 ticks is 30.0 and 30 ticks is
        // 1.5.
        if (reading.fuelTicks() > 0) {
            tooltip.add(Component.translatable("item.create_stats.conductors_lens.tooltip.fuel",
                TrainIntel.duration(reading.fuelTicks() / 20f)).withStyle(ChatFormatting.GOLD));
        }

        // Aggregated cargo summary
        if (reading.itemCount() > 0) {
            // Cargo and fluid lines each need a positive total and show it next to the top entry.
            tooltip.add(Component.translatable("item.create_stats.conductors_lens.tooltip.cargo",
                String.valueOf(reading.itemCount()), reading.topItem()).withStyle(ChatFormatting.GREEN));
        }
        if (reading.fluidAmount() > 0) {
            tooltip.add(Component.translatable("item.create_stats.conductors_lens.tooltip.fluid",
                String.valueOf(reading.fluidAmount()), reading.topFluid()).withStyle(ChatFormatting.BLUE));
        }
    }
}
