/*
 * Collects one frame of dispatch-board data. assemble computes the layout from the board size and
 * derives the header state. It then turns each order line into a DispatchRowEntry and trims rows,
 * cargo, history, roster and visits to the capacities the layout allows. The constructor wraps
 * every list as unmodifiable, and the getters hand those views out unchanged. The total, completed
 * and dismissed counts come straight from the board view rather than from the trimmed rows. That
 * is why hasOverflowRows and getCompletionLabel can count rows that are not in visibleRows.
 */
package com.alsator.dispatch;

import com.alsator.train.manifest.DeliveryOrderBoardView;
import com.alsator.train.manifest.DeliveryOrderHistoryEntry;
import com.alsator.train.manifest.DeliveryOrderLineView;
import com.alsator.train.manifest.FreightManifest;
import com.alsator.train.manifest.FreightManifestResourceKey;
import com.alsator.train.manifest.FreightStationCargoView;
import com.alsator.train.manifest.FreightStationLink;
import com.alsator.train.manifest.StationTrainRoster;
import com.alsator.train.manifest.TrainCargoSnapshot;
import com.alsator.train.manifest.TrainSummarySnapshot;
import com.alsator.train.manifest.TrainVisitRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Immutable snapshot of everything the dispatch board needs to render one frame.
 * Built from an existing DeliveryOrderBoardView plus layout spec, station link,
 * cargo view, roster, and visit history.
 */
public class DispatchBoardSnapshot {

    private final BoardLayoutSpec layout;
    private final BoardHeaderState headerState;

    private final String stationName;
    private final String trainName;
    private final String summaryStatus;
    private final boolean trainPresent;
    private final boolean arrivalTracking;

    private final List<DispatchRowEntry> visibleRows;
    private final int totalRowCount;
    private final int completedRowCount;
    private final int dismissedRowCount;

    private final List<CargoSummaryEntry> cargoSummary;

    private final List<DeliveryOrderHistoryEntry> visibleHistory;

    private final List<TrainSummarySnapshot> rosterEntries;

    private final List<TrainVisitRecord> visibleVisits;

    private final long captureTick;

    private DispatchBoardSnapshot(BoardLayoutSpec layout, BoardHeaderState headerState,
            String stationName, String trainName, String summaryStatus,
            boolean trainPresent, boolean arrivalTracking,
            List<DispatchRowEntry> visibleRows, int totalRowCount,
            int completedRowCount, int dismissedRowCount,
            List<CargoSummaryEntry> cargoSummary,
            List<DeliveryOrderHistoryEntry> visibleHistory,
            List<TrainSummarySnapshot> rosterEntries,
            List<TrainVisitRecord> visibleVisits,
            long captureTick) {
        this.layout = layout;
        this.headerState = headerState;
        this.stationName = stationName;
        this.trainName = trainName;
        this.summaryStatus = summaryStatus;
        this.trainPresent = trainPresent;
        this.arrivalTracking = arrivalTracking;
        this.visibleRows = Collections.unmodifiableList(visibleRows);
        this.totalRowCount = totalRowCount;
        this.completedRowCount = completedRowCount;
        this.dismissedRowCount = dismissedRowCount;
        this.cargoSummary = Collections.unmodifiableList(cargoSummary);
        this.visibleHistory = Collections.unmodifiableList(visibleHistory);
        this.rosterEntries = Collections.unmodifiableList(rosterEntries);
        this.visibleVisits = Collections.unmodifiableList(visibleVisits);
        this.captureTick = captureTick;
    }

    public static DispatchBoardSnapshot assemble(int widthBlocks, int heightBlocks,
            FreightStationLink link,
            DeliveryOrderBoardView boardView,
            FreightManifest manifest,
            FreightStationCargoView cargoView,
            StationTrainRoster roster,
            List<TrainVisitRecord> visitHistory) {

        BoardLayoutSpec layout = BoardLayoutSpec.compute(widthBlocks, heightBlocks);
        BoardHeaderState headerState = BoardHeaderState.derive(link, boardView);

        // An unlinked station gets an empty name rather than whatever the link reports.
        String stationName = link.isLinked() ? link.getStationName() : "";
        boolean trainPresent = boardView.isTrainPresent();

        List<DispatchRowEntry> allRows = new ArrayList<>();
        for (int i = 0; i < boardView.getLineViews().size(); i++) {
            DeliveryOrderLineView line = boardView.getLineViews().get(i);
            DispatchRowState state = DispatchRowState.derive(line, trainPresent);
            // i is the line's position in the board view's list, taken before dismissed rows are
            // removed. rowIndex therefore keeps pointing at that original position, and the sort
            // below uses it as the tie-break.
            allRows.add(new DispatchRowEntry(line, state, i));
        }

        // Dismissed rows are dropped before sorting and capping, so they never take a visible
        // slot.
        allRows.removeIf(e -> e.getLineView().isDismissed());

        // Open rows first, then completed ones, each in original order.
        allRows.sort(
                Comparator.comparing(
                        (DispatchRowEntry e) -> e.getLineView().isComplete())
                        .thenComparingInt(DispatchRowEntry::getRowIndex));

        int rowCapacity = layout.getDispatchRowCapacity();
        // When every row fits, the list is used as is; otherwise only a copy of the first
        // rowCapacity rows is kept. With capacity 4 and six open rows, the last two open rows and
        // all completed rows are cut.
        List<DispatchRowEntry> visibleRows = allRows.size() <= rowCapacity
                ? allRows
                : new ArrayList<>(allRows.subList(0, rowCapacity));

        List<CargoSummaryEntry> cargoSummary = buildCargoSummary(cargoView, layout.getCargoSummarySlots());

        List<DeliveryOrderHistoryEntry> allHistory = boardView.getHistoryEntries();
        int historyCapacity = layout.getHistoryEntryCapacity();
        // Keeps the leading entries in the order the board view returns them. Both branches copy,
        // so the snapshot never shares the view's list.
        List<DeliveryOrderHistoryEntry> visibleHistory = allHistory.size() <= historyCapacity
                ? new ArrayList<>(allHistory)
                : new ArrayList<>(allHistory.subList(0, historyCapacity));

        List<TrainSummarySnapshot> rosterEntries = new ArrayList<>();
        if (layout.hasRosterRegion()) {
            // The present train is added before any capacity check, and associated trains fill the
            // remaining slots. With a roster capacity of 3, at most two associated trains appear
            // next to a present one.
            if (roster.getPresentTrain() != null) {
                rosterEntries.add(roster.getPresentTrain());
            }
            for (TrainSummarySnapshot snapshot : roster.getAssociatedTrains()) {
                if (rosterEntries.size() >= layout.getRosterCapacity()) {
                    break;
                }
                rosterEntries.add(snapshot);
            }
        }

        List<TrainVisitRecord> visibleVisits = new ArrayList<>();
        if (layout.getTier().showsVisitTimeline()) {
            // Visits are capped by the history capacity, not the roster capacity. A 3x3 RICH board
            // shows up to 6 visits, and tiers below RICH show none.
            int count = Math.min(visitHistory.size(), layout.getHistoryEntryCapacity());
            for (int i = 0; i < count; i++) {
                visibleVisits.add(visitHistory.get(i));
            }
        }

        return new DispatchBoardSnapshot(
                layout,
                headerState,
                stationName,
                boardView.getTrainName(),
                boardView.getSummaryStatus(),
                trainPresent,
                boardView.isArrivalTrackingActive(),
                visibleRows,
                boardView.getTotalOrders(),
                boardView.getCompletedOrders(),
                boardView.getDismissedOrders(),
                cargoSummary,
                visibleHistory,
                rosterEntries,
                visibleVisits,
                boardView.getCurrentTick());
    }

    /** The largest freight totals on the present train, up to the given number of slots. */
    private static List<CargoSummaryEntry> buildCargoSummary(FreightStationCargoView cargoView, int slots) {
        // Returns an immutable empty list when the layout has no cargo slots or no train is
        // present.
        if (slots <= 0 || !cargoView.isTrainPresent()) {
            return List.of();
        }

        TrainCargoSnapshot freight = cargoView.getFreightTotals();
        List<Map.Entry<FreightManifestResourceKey, Integer>> entries = new ArrayList<>(freight.getAmounts().entrySet());
        // Sorted by amount, largest first. List.sort is stable, so equal amounts keep the map's
        // iteration order.
        entries.sort(Comparator.comparing(Map.Entry<FreightManifestResourceKey, Integer>::getValue).reversed());

        List<CargoSummaryEntry> result = new ArrayList<>();
        int count = Math.min(entries.size(), slots);
        for (int i = 0; i < count; i++) {
            Map.Entry<FreightManifestResourceKey, Integer> entry = entries.get(i);
            result.add(new CargoSummaryEntry(entry.getKey(), entry.getValue()));
        }
        return result;
    }

    public BoardLayoutSpec getLayout() { return layout; }
    public BoardTier getTier() { return layout.getTier(); }
    public BoardHeaderState getHeaderState() { return headerState; }

    public String getStationName() { return stationName; }
    public String getTrainName() { return trainName; }
    public String getSummaryStatus() { return summaryStatus; }
    public boolean isTrainPresent() { return trainPresent; }
    public boolean isArrivalTracking() { return arrivalTracking; }

    public List<DispatchRowEntry> getVisibleRows() { return visibleRows; }
    public int getTotalRowCount() { return totalRowCount; }
    public int getCompletedRowCount() { return completedRowCount; }
    public int getDismissedRowCount() { return dismissedRowCount; }
    public boolean hasOverflowRows() {
        // Overflow needs both a visible list filled to capacity and more non-dismissed orders than
        // are shown. With capacity 4, 7 total and 1 dismissed, 6 > 4 gives true.
        return visibleRows.size() >= layout.getDispatchRowCapacity()
                && (totalRowCount - dismissedRowCount) > visibleRows.size();
    }

    public List<CargoSummaryEntry> getCargoSummary() { return cargoSummary; }

    public List<DeliveryOrderHistoryEntry> getVisibleHistory() { return visibleHistory; }

    public List<TrainSummarySnapshot> getRosterEntries() { return rosterEntries; }

    public List<TrainVisitRecord> getVisibleVisits() { return visibleVisits; }

    public long getCaptureTick() { return captureTick; }

    public String getCompletionLabel() {
        if (totalRowCount <= 0) {
            // A zero or negative total reads as "No orders"; otherwise the label looks like "3/5
            // complete".
            return "No orders";
        }
        return completedRowCount + "/" + totalRowCount + " complete";
    }

    public int countRowsInState(DispatchRowState state) {
        // Only visible rows are counted, so rows cut off by the row capacity are left out;
        // hasExceptions scans the same list.
        int count = 0;
        for (DispatchRowEntry entry : visibleRows) {
            if (entry.getState() == state) {
                count++;
            }
        }
        return count;
    }

    public boolean hasExceptions() {
        for (DispatchRowEntry entry : visibleRows) {
            if (entry.getState() == DispatchRowState.INVALID
                    || entry.getState() == DispatchRowState.NEEDS_SETUP) {
                return true;
            }
        }
        return false;
    }
}
