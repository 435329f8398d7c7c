// Stands in for Create's com.simibubi.create.content.trains.schedule.ScheduleDataEntry.
package com.simibubi.create.content.trains.schedule;

import com.simibubi.create.foundation.gui.ModularGuiLineBuilder;
import java.util.List;
import net.createmod.catnip.data.Pair;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public abstract class ScheduleDataEntry {

    protected CompoundTag data = new CompoundTag();

    public abstract Pair<ItemStack, Component> getSummary();

    public abstract ResourceLocation getId();

    public CompoundTag getData() {
        return data;
    }

    protected int intData(String key) {
        return data.getInt(key);
    }

    protected String textData(String key) {
        return data.getString(key);
    }

    public List<Component> getTitleAs(String type) {
        return List.of(Component.translatable(getId().getNamespace() + ".schedule." + type + "." + getId().getPath()));
    }

    public void initConfigurationWidgets(ModularGuiLineBuilder builder) {
    }

    protected void writeAdditional(HolderLookup.Provider registries, CompoundTag tag) {
    }

    protected void readAdditional(HolderLookup.Provider registries, CompoundTag tag) {
    }
}
