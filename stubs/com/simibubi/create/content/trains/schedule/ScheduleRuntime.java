// Stands in for Create's com.simibubi.create.content.trains.schedule.ScheduleRuntime.
package com.simibubi.create.content.trains.schedule;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.level.Level;

public class ScheduleRuntime {

    public enum State {
        PRE_TRANSIT, IN_TRANSIT, POST_TRANSIT
    }

    public Schedule schedule;
    public boolean paused;
    public boolean completed;
    public boolean isAutoSchedule;
    public int currentEntry;
    public State state = State.PRE_TRANSIT;
    public String currentTitle = "";
    public int ticksInTransit;
    public List<Integer> conditionProgress = new ArrayList<>();
    public List<CompoundTag> conditionContext = new ArrayList<>();
    public List<Integer> predictionTicks = new ArrayList<>();

    public Schedule getSchedule() {
        return schedule;
    }

    public MutableComponent getWaitingStatus(Level level) {
        return Component.empty();
    }
}
