// Stands in for Create's com.simibubi.create.content.trains.schedule.ScheduleEntry.
package com.simibubi.create.content.trains.schedule;

import com.simibubi.create.content.trains.schedule.condition.ScheduleWaitCondition;
import java.util.ArrayList;
import java.util.List;

public class ScheduleEntry {

    public ScheduleInstruction instruction;
    public List<List<ScheduleWaitCondition>> conditions = new ArrayList<>();
}
