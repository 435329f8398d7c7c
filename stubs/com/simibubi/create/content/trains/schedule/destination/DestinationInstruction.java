// Stands in for Create's com.simibubi.create.content.trains.schedule.destination.DestinationInstruction.
package com.simibubi.create.content.trains.schedule.destination;

import com.simibubi.create.content.trains.schedule.ScheduleInstruction;
import net.createmod.catnip.data.Pair;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class DestinationInstruction extends ScheduleInstruction {

    @Override
    public Pair<ItemStack, Component> getSummary() {
        return Pair.of(ItemStack.EMPTY, Component.literal(getFilter()));
    }

    @Override
    public ResourceLocation getId() {
        return ResourceLocation.fromNamespaceAndPath("create", "destination");
    }

    @Override
    public boolean supportsConditions() {
        return true;
    }

    public String getFilter() {
        return data.getString("Text");
    }

    public String getFilterForRegex() {
        return getFilter();
    }
}
