/*
 * A display snapshot of a delivery order board: whether a train is present, whether arrival
 * tracking is active, the train name, a summary status, order counts, per-line views and history
 * entries. It round-trips through NBT with save and load, and through a network buffer with encode
 * and decode. Each pair must handle the same fields in the same order. empty builds a placeholder
 * with no train, no lines and zero counts.
 */
package com.alsator.train.manifest;

import java.util.ArrayList;
import java.util.List;

import net.createmod.catnip.nbt.NBTHelper;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;

public class DeliveryOrderBoardView {
    private final boolean trainPresent;
    private final boolean arrivalTrackingActive;
    private final String trainName;
    private final String summaryStatus;
    private final long currentTick;
    private final int totalOrders;
    private final int completedOrders;
    private final int dismissedOrders;
    private final List<DeliveryOrderLineView> lineViews;
    private final List<DeliveryOrderHistoryEntry> historyEntries;

    public DeliveryOrderBoardView(boolean trainPresent,
            boolean arrivalTrackingActive,
            String trainName,
            String summaryStatus,
            long currentTick,
            int totalOrders,
            int completedOrders,
            int dismissedOrders,
            List<DeliveryOrderLineView> lineViews,
            List<DeliveryOrderHistoryEntry> historyEntries) {
        this.trainPresent = trainPresent;
        this.arrivalTrackingActive = arrivalTrackingActive;
        this.trainName = trainName;
        this.summaryStatus = summaryStatus;
        this.currentTick = currentTick;
        this.totalOrders = totalOrders;
        this.completedOrders = completedOrders;
        this.dismissedOrders = dismissedOrders;
        // Both lists are copied into new ArrayLists, so later changes to the caller's lists don't
        // reach this view; history entries are each copied with copy(), while line view objects
        // are added as they are.
        this.lineViews = new ArrayList<>();
        for (DeliveryOrderLineView lineView : lineViews)
            this.lineViews.add(lineView);
        this.historyEntries = new ArrayList<>();
        for (DeliveryOrderHistoryEntry historyEntry : historyEntries)
            this.historyEntries.add(historyEntry.copy());
    }

    /**
     * Used when there is nothing to show: the flags are false, the counts are zero and the train
     * name is empty, so only the summary status and the tick carry information.
     */
    public static DeliveryOrderBoardView empty(long currentTick, String summaryStatus) {
        return new DeliveryOrderBoardView(false,
                false,
                "",
                summaryStatus,
                currentTick,
                0,
                0,
                0,
                List.of(),
                List.of());
    }

    public DeliveryOrderBoardView copy() {
        // Passing the current lists back through the constructor makes the copy, because the
        // constructor builds fresh lists and copies each history entry.
        return new DeliveryOrderBoardView(trainPresent,
                arrivalTrackingActive,
                trainName,
                summaryStatus,
                currentTick,
                totalOrders,
                completedOrders,
                dismissedOrders,
                lineViews,
                historyEntries);
    }

    public boolean isTrainPresent() {
        return trainPresent;
    }

    public boolean isArrivalTrackingActive() {
        return arrivalTrackingActive;
    }

    public String getTrainName() {
        return trainName;
    }

    public String getSummaryStatus() {
        return summaryStatus;
    }

    public long getCurrentTick() {
        return currentTick;
    }

    public int getTotalOrders() {
        return totalOrders;
    }

    public int getCompletedOrders() {
        return completedOrders;
    }

    public int getDismissedOrders() {
        return dismissedOrders;
    }

    public List<DeliveryOrderLineView> getLineViews() {
        // Returns the internal list itself, so callers can change this view's lines through it.
        return lineViews;
    }

    public List<DeliveryOrderHistoryEntry> getHistoryEntries() {
        return historyEntries;
    }

    /**
     * Writes every scalar under its own key, plus the "LineViews" and "HistoryEntries" lists; load
     * reads exactly these keys.
     */
    public CompoundTag save(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("TrainPresent", trainPresent);
        tag.putBoolean("ArrivalTrackingActive", arrivalTrackingActive);
        tag.putString("TrainName", trainName);
        tag.putString("SummaryStatus", summaryStatus);
        tag.putLong("CurrentTick", currentTick);
        tag.putInt("TotalOrders", totalOrders);
        tag.putInt("CompletedOrders", completedOrders);
        tag.putInt("DismissedOrders", dismissedOrders);
        ListTag lineList = new ListTag();
        for (DeliveryOrderLineView lineView : lineViews) {
            lineList.add(lineView.save(registries));
        }
        tag.put("LineViews", lineList);
        ListTag historyList = new ListTag();
        for (DeliveryOrderHistoryEntry historyEntry : historyEntries) {
            historyList.add(historyEntry.save());
        }
        tag.put("HistoryEntries", historyList);
        return tag;
    }

    public static DeliveryOrderBoardView load(CompoundTag tag, HolderLookup.Provider registries) {
        List<DeliveryOrderLineView> lineViews = new ArrayList<>();
        NBTHelper.iterateCompoundList(tag.getList("LineViews", Tag.TAG_COMPOUND),
                lineTag -> lineViews.add(DeliveryOrderLineView.load(lineTag, registries)));
        List<DeliveryOrderHistoryEntry> historyEntries = new ArrayList<>();
        NBTHelper.iterateCompoundList(tag.getList("HistoryEntries", Tag.TAG_COMPOUND),
                historyTag -> historyEntries.add(DeliveryOrderHistoryEntry.load(historyTag)));
        // Missing keys come back as CompoundTag defaults (false, empty string, zero), and missing
        // lists load as empty, so a partial tag still yields a usable view.
        return new DeliveryOrderBoardView(tag.getBoolean("TrainPresent"),
                tag.getBoolean("ArrivalTrackingActive"),
                tag.getString("TrainName"),
                tag.getString("SummaryStatus"),
                tag.getLong("CurrentTick"),
                tag.getInt("TotalOrders"),
                tag.getInt("CompletedOrders"),
                tag.getInt("DismissedOrders"),
                lineViews,
                historyEntries);
    }

    /**
     * The write order here is the wire format: decode must read fields in exactly this sequence,
     * including the size prefix before each list, or every later field is misread.
     */
    public void encode(RegistryFriendlyByteBuf buffer) {
        buffer.writeBoolean(trainPresent);
        buffer.writeBoolean(arrivalTrackingActive);
        buffer.writeUtf(trainName);
        buffer.writeUtf(summaryStatus);
        buffer.writeLong(currentTick);
        buffer.writeVarInt(totalOrders);
        buffer.writeVarInt(completedOrders);
        buffer.writeVarInt(dismissedOrders);
        // Each list is written as a VarInt count followed by its elements, so the reader knows how
        // many entries to decode before the next section starts.
        buffer.writeVarInt(lineViews.size());
        for (DeliveryOrderLineView lineView : lineViews) {
            lineView.encode(buffer);
        }
        buffer.writeVarInt(historyEntries.size());
        for (DeliveryOrderHistoryEntry historyEntry : historyEntries) {
            historyEntry.encode(buffer);
        }
    }

    /**
     * Mirrors encode field for field: after the three order counts, the next VarInt is the line
     * view count, then those line views, then the history count and its entries.
     */
    public static DeliveryOrderBoardView decode(RegistryFriendlyByteBuf buffer) {
        boolean trainPresent = buffer.readBoolean();
        boolean arrivalTrackingActive = buffer.readBoolean();
        String trainName = buffer.readUtf();
        String summaryStatus = buffer.readUtf();
        long currentTick = buffer.readLong();
        int totalOrders = buffer.readVarInt();
        int completedOrders = buffer.readVarInt();
        int dismissedOrders = buffer.readVarInt();
        int size = buffer.readVarInt();
        List<DeliveryOrderLineView> lineViews = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            lineViews.add(DeliveryOrderLineView.decode(buffer));
        }
        int historySize = buffer.readVarInt();
        List<DeliveryOrderHistoryEntry> historyEntries = new ArrayList<>();
        for (int i = 0; i < historySize; i++) {
            historyEntries.add(DeliveryOrderHistoryEntry.decode(buffer));
        }
        return new DeliveryOrderBoardView(trainPresent,
                arrivalTrackingActive,
                trainName,
                summaryStatus,
                currentTick,
                totalOrders,
                completedOrders,
                dismissedOrders,
                lineViews,
                historyEntries);
    }
}
