/*
 * Mutable progress for one delivery order line: the amount delivered toward a target, a dismissed
 * flag, and the ticks when the cycle started, the line last changed and the line last completed.
 * The target itself is not stored. Callers pass it to isComplete, addDelivered, markComplete and
 * reconcileTarget each time. lastCompletionTick uses -1 to mean no completion in the current
 * cycle.
 */
package com.alsator.train.manifest;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public class DeliveryOrderLineState {
    private final UUID lineId;
    private int deliveredAmount;
    private boolean dismissed;
    private long cycleStartTick;
    private long lastUpdateTick;
    private long lastCompletionTick;

    public DeliveryOrderLineState(UUID lineId,
            int deliveredAmount,
            boolean dismissed,
            long cycleStartTick,
            long lastUpdateTick,
            long lastCompletionTick) {
        this.lineId = lineId;
        // Negative amounts and ticks are clamped to zero, but lastCompletionTick is kept as given
        // so the -1 sentinel survives copies and loads.
        this.deliveredAmount = Math.max(0, deliveredAmount);
        this.dismissed = dismissed;
        this.cycleStartTick = Math.max(0L, cycleStartTick);
        this.lastUpdateTick = Math.max(0L, lastUpdateTick);
        this.lastCompletionTick = lastCompletionTick;
    }

    public static DeliveryOrderLineState create(UUID lineId, long gameTime) {
        return new DeliveryOrderLineState(lineId, 0, false, gameTime, gameTime, -1L);
    }

    public UUID getLineId() {
        return lineId;
    }

    public int getDeliveredAmount() {
        return deliveredAmount;
    }

    public boolean isDismissed() {
        return dismissed;
    }

    public long getCycleStartTick() {
        return cycleStartTick;
    }

    public long getLastUpdateTick() {
        return lastUpdateTick;
    }

    public long getLastCompletionTick() {
        return lastCompletionTick;
    }

    public boolean hasProgress() {
        return deliveredAmount > 0;
    }

    public boolean isComplete(int targetAmount) {
        // A target of zero or less is never complete, so a line without a target can't be
        // satisfied.
        return targetAmount > 0 && deliveredAmount >= targetAmount;
    }

    public void setDismissed(boolean dismissed) {
        this.dismissed = dismissed;
    }

    public void markComplete(int targetAmount, long gameTime) {
        int clampedTarget = Math.max(0, targetAmount);
        // Raises the delivered amount to the target but never lowers it: 12 delivered against a
        // target of 10 stays 12. The completion tick is set only for a positive target.
        this.deliveredAmount = Math.max(this.deliveredAmount, clampedTarget);
        this.dismissed = false;
        this.lastUpdateTick = gameTime;
        if (clampedTarget > 0)
            this.lastCompletionTick = gameTime;
    }

    public int addDelivered(int amount, int targetAmount, long gameTime) {
        // Worked example: target 10, delivered 7, amount 5 gives remaining 3, applied 3, delivered
        // 10 and a completion tick, and returns 2 as leftover. If the amount is non-positive or
        // the line is already full, nothing changes and the whole amount is returned.
        int remainingCapacity = Math.max(0, Math.max(0, targetAmount) - deliveredAmount);
        if (amount <= 0 || remainingCapacity <= 0)
            return amount;

        int applied = Math.min(amount, remainingCapacity);
        this.deliveredAmount += applied;
        this.dismissed = false;
        this.lastUpdateTick = gameTime;
        if (this.deliveredAmount >= Math.max(0, targetAmount))
            this.lastCompletionTick = gameTime;
        return amount - applied;
    }

    public void reset(long gameTime) {
        this.deliveredAmount = 0;
        this.dismissed = false;
        this.cycleStartTick = Math.max(0L, gameTime);
        this.lastUpdateTick = Math.max(0L, gameTime);
        this.lastCompletionTick = -1L;
    }

    public void reconcileTarget(int targetAmount, long gameTime) {
        int clampedTarget = Math.max(0, targetAmount);
        // A zero target wipes progress and clears the completion tick, but leaves cycleStartTick
        // alone.
        if (clampedTarget == 0) {
            this.deliveredAmount = 0;
            this.dismissed = false;
            this.lastCompletionTick = -1L;
            return;
        }

        // Delivered 8 with a new target of 5 becomes 5, which is complete; if no completion tick
        // was recorded yet, it gets gameTime. An incomplete line always loses its dismissal, so
        // only complete lines can stay dismissed.
        if (this.deliveredAmount > clampedTarget)
            this.deliveredAmount = clampedTarget;

        if (!isComplete(clampedTarget)) {
            this.dismissed = false;
            if (this.deliveredAmount <= 0)
                this.lastCompletionTick = -1L;
        } else if (this.lastCompletionTick < 0L) {
            this.lastCompletionTick = gameTime;
        }
    }

    public DeliveryOrderLineState copy() {
        return new DeliveryOrderLineState(lineId,
                deliveredAmount,
                dismissed,
                cycleStartTick,
                lastUpdateTick,
                lastCompletionTick);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("LineId", lineId);
        tag.putInt("DeliveredAmount", deliveredAmount);
        tag.putBoolean("Dismissed", dismissed);
        tag.putLong("CycleStartTick", cycleStartTick);
        tag.putLong("LastUpdateTick", lastUpdateTick);
        tag.putLong("LastCompletionTick", lastCompletionTick);
        return tag;
    }

    public static DeliveryOrderLineState load(CompoundTag tag) {
        // A tag without a line id yields a fresh line with a random id at tick zero instead of
        // failing; missing tick keys default to 0, or to -1 for the completion tick.
        if (!tag.hasUUID("LineId"))
            return create(UUID.randomUUID(), 0L);
        return new DeliveryOrderLineState(tag.getUUID("LineId"),
                tag.getInt("DeliveredAmount"),
                tag.getBoolean("Dismissed"),
                tag.contains("CycleStartTick") ? tag.getLong("CycleStartTick") : 0L,
                tag.contains("LastUpdateTick") ? tag.getLong("LastUpdateTick") : 0L,
                tag.contains("LastCompletionTick") ? tag.getLong("LastCompletionTick") : -1L);
    }
}
