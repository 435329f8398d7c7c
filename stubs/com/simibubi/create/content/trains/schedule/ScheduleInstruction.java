// Stands in for Create's com.simibubi.create.content.trains.schedule.ScheduleInstruction.
package com.simibubi.create.content.trains.schedule;

public abstract class ScheduleInstruction extends ScheduleDataEntry {

    public abstract boolean supportsConditions();
}
