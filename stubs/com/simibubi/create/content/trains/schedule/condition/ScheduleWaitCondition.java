// Stands in for Create's com.simibubi.create.content.trains.schedule.condition.ScheduleWaitCondition.
package com.simibubi.create.content.trains.schedule.condition;

import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.schedule.ScheduleDataEntry;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.level.Level;

public abstract class ScheduleWaitCondition extends ScheduleDataEntry {

    public abstract boolean tickCompletion(Level level, Train train, CompoundTag context);

    protected void requestStatusToUpdate(CompoundTag context) {
        context.putInt("StatusVersion", context.getInt("StatusVersion") + 1);
    }

    public final CompoundTag write(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Id", getId().toString());
        tag.put("Data", data.copy());
        writeAdditional(registries, tag);
        return tag;
    }

    public abstract MutableComponent getWaitingStatus(Level level, Train train, CompoundTag tag);
}
