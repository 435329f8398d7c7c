/*
 * Holds one rule's last evaluated state, severity, value and availability, plus the tick when that
 * state began. It is immutable: withState builds the next status, keeping the start tick unless
 * the state changed. save and load persist it to NBT.
 */
package com.alsator.alarm.annunciator;

import net.minecraft.nbt.CompoundTag;

/**
 * The persisted state of one rule.
 */
public record RuleStatus(
        String ruleId,
        AnnunciatorState state,
        AlarmSeverity severity,
        float value,
        boolean available,
        long sinceTick) {

    public static RuleStatus initial(String ruleId) {
        // A new rule starts quiet and unavailable, with a zero value and a start tick of 0.
        return new RuleStatus(ruleId, AnnunciatorState.NORMAL, AlarmSeverity.NORMAL, 0f, false, 0L);
    }

    /** Severity to render with for the current state. */
    public AlarmSeverity effectiveSeverity() {
        // RINGBACK always renders as NOTICE. Only ALARM and ACKNOWLEDGED use the rule's stored
        // severity.
        return switch (state) {
            case NORMAL -> AlarmSeverity.NORMAL;
            case RINGBACK -> AlarmSeverity.NOTICE;
            case ALARM, ACKNOWLEDGED -> severity;
        };
    }

    public boolean isOutstanding() {
        return state.isOutstanding();
    }

    /** A transition stamps its own time; sitting still keeps the old one. */
    public RuleStatus withState(AnnunciatorState newState, AlarmSeverity newSeverity,
                                float newValue, boolean newAvailable, long gameTime) {
        // For a status in ALARM since tick 100, calling withState with ALARM at tick 250 keeps
        // 100, but moving to ACKNOWLEDGED at 250 stamps 250. A change in value or severity alone
        // never resets the tick.
        long since = newState == state ? sinceTick : gameTime;
        return new RuleStatus(ruleId, newState, newSeverity, newValue, newAvailable, since);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("Rule", ruleId);
        tag.putString("State", state.getSerializedName());
        tag.putString("Severity", severity.getSerializedName());
        tag.putFloat("Value", value);
        tag.putBoolean("Available", available);
        tag.putLong("Since", sinceTick);
        return tag;
    }

    public static RuleStatus load(CompoundTag tag) {
        // Missing numeric or boolean keys read as 0 or false.
        return new RuleStatus(
                tag.getString("Rule"),
                AnnunciatorState.byName(tag.getString("State")),
                AlarmSeverity.byName(tag.getString("Severity")),
                tag.getFloat("Value"),
                tag.getBoolean("Available"),
                tag.getLong("Since"));
    }
}
