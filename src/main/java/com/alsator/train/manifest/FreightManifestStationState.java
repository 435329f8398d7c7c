/*
 * Holds one station's freight manifest, its persistent per-line delivery counters, the retired
 * Once-Only gates, a capped history log and the accounting for at most one stopped train.
 * beginVisit opens a visit; during the dwell, callers add orders through getMutableVisitOrders and
 * add cargo movement through recordVisitMovement. endVisit, or a beginVisit for a different train,
 * copies the visit's orders into the last-visit fields and resets the visit accumulators.
 * setManifest swaps in a new manifest and trims every order board to the new line ids, and
 * retireCompletedOnceOrders moves fulfilled lines out of the manifest into the gates. Most getters
 * hand out copies, and save/load round-trip everything except lastUnaccounted and the allocation
 * tick.
 */
package com.alsator.train.manifest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nullable;

import net.createmod.catnip.nbt.NBTHelper;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/** Authoritative station-side freight manifest and delivery-order state. */
public class FreightManifestStationState {
    /** Upper bound on stored history entries. */
    private static final int MAX_HISTORY_ENTRIES = 64;

    /**
     * Owned instance: setManifest stores a copy of its argument, and getManifest hands out copies,
     * so only peekManifest and retireCompletedOnceOrders touch this object directly.
     */
    private FreightManifest manifest;
    /**
     * Counters keyed by manifest line id; after a reconcile only lines with a persistent reset
     * mode have entries, and a line's entry is removed when that line is retired or leaves the
     * manifest.
     */
    private DeliveryOrderBoard persistentOrders;
    /**
     * Once-Only lines that were fulfilled and retired from the active
     * manifest; they record which operation/cargo directions were completed.
     */
    private final List<FreightManifestLine> completedOnceGates;
    /**
     * Newest entry at index 0; addHistory trims from the end once the list exceeds
     * MAX_HISTORY_ENTRIES.
     */
    private final List<DeliveryOrderHistoryEntry> historyEntries;
    /** Order snapshot of the last visit. */
    private DeliveryOrderBoard lastVisitOrders;
    /**
     * Null until a visit is closed or recordVisitOrders supplies an id; only written to NBT when
     * non-null.
     */
    @Nullable private UUID lastVisitTrainId;
    private String lastVisitTrainName;
    /**
     * -1 means no last visit has been recorded, which hasLastVisit relies on.
     */
    private long lastVisitTick;

    /**
     * Accounting for the train currently stopped here. {@link #visitTrainId}
     * is non-null only while a visit is open; the visit fields are saved so a
     * reload mid-dwell resumes the visit.
     */
    @Nullable private UUID visitTrainId;
    private String visitTrainName;
    /**
     * -1 whenever no visit is open.
     */
    private long visitStartTick;
    /** Order deltas accrued during the current visit. */
    private DeliveryOrderBoard visitOrders;
    /** Last-seen whole-train cargo snapshot of the current visit. */
    private TrainCargoSnapshot visitLastSnapshot;
    /** Cargo moved to the station and to the train during the current visit. */
    private TrainCargoSnapshot visitMovedToStation;
    private TrainCargoSnapshot visitMovedToTrain;
    /** {@code visitLastSnapshot} has been set during this visit. */
    private boolean visitSnapshotTaken;
    /** Tick of the last refresh of the current visit. */
    private long visitLastSeenTick;
    /** Description of the last unaccounted cargo; empty when there is none. */
    private String lastUnaccounted;
    /** Last tick claimed through {@link #claimAllocationTick}; not saved. */
    private transient long lastAllocationTick = Long.MIN_VALUE;

    /**
     * Every board and snapshot starts empty and every tick starts at -1, so getters never return
     * null and the "no visit" checks hold on a fresh state; load builds on these defaults, so keys
     * missing from a tag keep them.
     */
    public FreightManifestStationState() {
        manifest = new FreightManifest();
        persistentOrders = new DeliveryOrderBoard();
        completedOnceGates = new ArrayList<>();
        historyEntries = new ArrayList<>();
        lastVisitOrders = new DeliveryOrderBoard();
        lastVisitTrainName = "";
        lastVisitTick = -1L;
        visitTrainName = "";
        visitStartTick = -1L;
        visitOrders = new DeliveryOrderBoard();
        visitLastSnapshot = new TrainCargoSnapshot();
        visitMovedToStation = new TrainCargoSnapshot();
        visitMovedToTrain = new TrainCargoSnapshot();
        visitLastSeenTick = -1L;
        lastUnaccounted = "";
    }

    /** {@code true} while {@code trainId} is the train currently stopped here. */
    public boolean isVisitActive(@Nullable UUID trainId) {
        // A null id never matches, including when no visit is open and visitTrainId is itself
        // null.
        return trainId != null && trainId.equals(visitTrainId);
    }

    @Nullable public UUID getVisitTrainId() { return visitTrainId; }
    public String getVisitTrainName() { return visitTrainName; }
    public long getVisitStartTick() { return visitStartTick; }
    /** Live mutable visit orders; {@link #getVisitOrders()} returns a copy. */
    public DeliveryOrderBoard getMutableVisitOrders() { return visitOrders; }
    public DeliveryOrderBoard getVisitOrders() { return visitOrders.copy(); }
    /**
     * Copies, so a caller cannot change the running totals; recordVisitMovement is the only way to
     * add to them.
     */
    public TrainCargoSnapshot getVisitMovedToStation() { return visitMovedToStation.copy(); }
    public TrainCargoSnapshot getVisitMovedToTrain() { return visitMovedToTrain.copy(); }

    /** Adds the given moved amounts onto this visit's totals. */
    public void recordVisitMovement(TrainCargoSnapshot movedToStation, TrainCargoSnapshot movedToTrain) {
        // Amounts accumulate across calls: two calls that each report 16 of the same cargo key
        // leave 32 in the visit total.
        for (var entry : movedToStation.getAmounts().entrySet()) {
            visitMovedToStation.addAmount(entry.getKey(), entry.getValue());
        }
        for (var entry : movedToTrain.getAmounts().entrySet()) {
            visitMovedToTrain.addAmount(entry.getKey(), entry.getValue());
        }
    }

    /** Not saved; cleared whenever a visit begins or ends. */
    public String getLastUnaccounted() { return lastUnaccounted; }

    public void setLastUnaccounted(String lastUnaccounted) {
        // Null is stored as "", so readers can test isEmpty without a null check, and passing ""
        // clears the value.
        this.lastUnaccounted = lastUnaccounted == null ? "" : lastUnaccounted;
    }

    public long getVisitLastSeenTick() { return visitLastSeenTick; }

    /** Live reference to the last-seen cargo snapshot of the current visit. */
    public TrainCargoSnapshot getVisitLastSnapshot() { return visitLastSnapshot; }

    public void setVisitLastSnapshot(TrainCargoSnapshot snapshot) {
        // Stores a copy so later changes to the caller's snapshot do not shift the baseline; the
        // flag separates an empty first snapshot from one that was never taken.
        visitLastSnapshot = snapshot.copy();
        visitSnapshotTaken = true;
    }

    /** Whether {@link #setVisitLastSnapshot} has been called since the visit began. */
    public boolean isVisitSnapshotTaken() { return visitSnapshotTaken; }

    /**
     * Opens a visit for the given train, closing any visit of another train
     * first. For the train already visiting only the seen tick and name are
     * refreshed. Returns whether a new visit began or the train name changed.
     */
    public boolean beginVisit(UUID trainId, String trainName, long tick) {
        // trainId must be non-null here, because equals is called on it.
        if (trainId.equals(this.visitTrainId)) {
            this.visitLastSeenTick = tick;
            // A rename during the same dwell reports true but keeps the accumulated orders and
            // cargo untouched.
            if (!this.visitTrainName.equals(trainName)) {
                this.visitTrainName = trainName;
                return true;
            }
            return false;
        }
        // Does nothing when no visit is open; otherwise the previous train's orders become the
        // last visit, stamped with this tick.
        endVisit(tick); // close any stale visit for a different train first
        this.visitLastSeenTick = tick;
        this.visitTrainId = trainId;
        this.visitTrainName = trainName;
        this.visitStartTick = tick;
        // Fresh accumulators so nothing from a previous train's dwell leaks into this visit.
        this.visitOrders = new DeliveryOrderBoard();
        this.visitLastSnapshot = new TrainCargoSnapshot();
        this.visitMovedToStation = new TrainCargoSnapshot();
        this.visitMovedToTrain = new TrainCargoSnapshot();
        this.visitSnapshotTaken = false;
        this.lastUnaccounted = "";
        return true;
    }

    /**
     * Closes the current visit: its orders, train and tick become the last
     * visit and the live fields are cleared. Returns whether a visit was open.
     */
    public boolean endVisit(long tick) {
        // With no open visit the last-visit fields are left exactly as they were.
        if (visitTrainId == null) return false;
        // Copied so that a caller still holding the getMutableVisitOrders reference cannot alter
        // the recorded last visit.
        lastVisitOrders = visitOrders.copy();
        lastVisitTrainId = visitTrainId;
        lastVisitTrainName = visitTrainName;
        lastVisitTick = tick;
        visitTrainId = null;
        visitTrainName = "";
        visitStartTick = -1L;
        visitOrders = new DeliveryOrderBoard();
        visitLastSnapshot = new TrainCargoSnapshot();
        visitMovedToStation = new TrainCargoSnapshot();
        visitMovedToTrain = new TrainCargoSnapshot();
        visitSnapshotTaken = false;
        visitLastSeenTick = -1L;
        lastUnaccounted = "";
        return true;
    }

    /** Returns {@code true} only for the first claim of a given tick. */
    public boolean claimAllocationTick(long tick) {
        // The Long.MIN_VALUE start lets the first claim of any real tick succeed; claiming 100,
        // 100, 101 returns true, false, true. The field is not saved, so after a reload the first
        // claim succeeds again.
        if (lastAllocationTick == tick) return false;
        lastAllocationTick = tick;
        return true;
    }

    /** Copy of the last visit's orders. */
    public DeliveryOrderBoard getLastVisitOrders() {
        return lastVisitOrders.copy();
    }

    public String getLastVisitTrainName() {
        return lastVisitTrainName;
    }

    public long getLastVisitTick() {
        return lastVisitTick;
    }

    /** Whether a last visit was recorded with at least one order line. */
    public boolean hasLastVisit() {
        // Both checks are needed: a closed visit that produced no order lines counts as no last
        // visit, as does the -1 tick from the constructor or load default.
        return lastVisitTick >= 0L && !lastVisitOrders.getLineStates().isEmpty();
    }

    /**
     * Replaces the last-visit orders, train and tick. Returns whether the
     * train or the delivered figures changed.
     */
    public boolean recordVisitOrders(DeliveryOrderBoard snapshot, @Nullable UUID trainId, String trainName, long tick) {
        // The tick is left out of the comparison: the same train with the same delivered figures
        // at a later tick returns false, yet the stored tick is still updated.
        boolean changed = !Objects.equals(lastVisitTrainId, trainId)
                || !lastVisitTrainName.equals(trainName)
                || !sameDeliveredFigures(lastVisitOrders, snapshot);
        lastVisitOrders = snapshot.copy();
        lastVisitTrainId = trainId;
        lastVisitTrainName = trainName;
        lastVisitTick = tick;
        return changed;
    }

    /** SAME delivered/dismissed figures per line, ignoring prose and timestamps. */
    private static boolean sameDeliveredFigures(DeliveryOrderBoard a, DeliveryOrderBoard b) {
        var aState = a.getLineStates();
        var bState = b.getLineStates();
        // The size check catches a line that exists only in b, since the loop below walks only a's
        // keys.
        if (aState.size() != bState.size()) return false;
        for (var entry : aState.entrySet()) {
            var other = bState.get(entry.getKey());
            // Only the delivered amount and dismissed flag are compared; any other per-line data
            // may differ without affecting the result.
            if (other == null
                    || other.getDeliveredAmount() != entry.getValue().getDeliveredAmount()
                    || other.isDismissed() != entry.getValue().isDismissed()) {
                return false;
            }
        }
        return true;
    }

    public FreightManifest getManifest() {
        return manifest.copy();
    }

    /** Live reference for hot station-local workflows; callers must not mutate it. */
    public FreightManifest peekManifest() {
        return manifest;
    }

    /** Authoritative mutable persistent counters. Callers only use this inside the station writer. */
    public DeliveryOrderBoard getMutablePersistentOrders() {
        return persistentOrders;
    }

    public DeliveryOrderBoard getPersistentOrders() {
        return persistentOrders.copy();
    }

    public List<DeliveryOrderHistoryEntry> getHistoryEntries() {
        // Each entry is copied, so editing the returned list or its entries never changes the
        // stored history; the order is newest first.
        var entries = new ArrayList<DeliveryOrderHistoryEntry>();
        for (var entry : historyEntries) {
            entries.add(entry.copy());
        }
        return entries;
    }

    /**
     * Adds a history entry at the front, skipping an exact repeat of the latest
     * entry and keeping at most {@link #MAX_HISTORY_ENTRIES} entries.
     */
    public void addHistory(DeliveryOrderHistoryType type, long tick, String title, String detail) {
        var next = new DeliveryOrderHistoryEntry(type, tick, title, detail);
        // Only index 0 is compared, so the sequence A, B, A still stores three entries; only
        // back-to-back repeats are dropped.
        if (!historyEntries.isEmpty()) {
            var latest = historyEntries.get(0);
            if (latest.getType() == type
                    && latest.getTick() == tick
                    && latest.getTitle().equals(title)
                    && latest.getDetail().equals(detail)) {
                return;
            }
        }
        // Inserting at the front and trimming from the end keeps the newest entries: the 65th add
        // discards the oldest one.
        historyEntries.add(0, next);
        while (historyEntries.size() > MAX_HISTORY_ENTRIES) {
            historyEntries.remove(historyEntries.size() - 1);
        }
    }

    /** Whether a completed Once-Only gate exists for this operation and cargo kind. */
    public boolean hasCompletedOnceGate(ManifestOperation operation, ManifestCargoKind cargoKind) {
        // Linear scan; any gate with a matching operation and cargo kind counts, whatever its line
        // id or amount.
        for (var gate : completedOnceGates) {
            if (gate.getOperation() == operation && gate.getCargoKind() == cargoKind) {
                return true;
            }
        }
        return false;
    }

    /**
     * Moves every fulfilled Once-Only line from the active manifest into the
     * completed gates. Returns whether any line was retired.
     */
    public boolean retireCompletedOnceOrders() {
        var completed = new ArrayList<FreightManifestLine>();
        // Each line's reset mode and completion state go to the lifecycle policy; a line with no
        // persistent counter is passed as not complete.
        for (var line : manifest.getLines()) {
            var state = persistentOrders.get(line.getLineId());
            if (DeliveryOrderLifecyclePolicy.retiresFromActiveManifest(line.getResetMode(),
                    state != null && state.isComplete(line.getAmount()))) {
                completed.add(line);
            }
        }
        // Nothing retired means the manifest is untouched and its version is not bumped.
        if (completed.isEmpty()) return false;
        for (var line : completed) {
            // The gate keeps a copy of the line, and the line's counter is dropped because the
            // line is leaving the active manifest.
            completedOnceGates.add(line.copy());
            persistentOrders.remove(line.getLineId());
        }
        // Lines were gathered in a separate list first so the manifest's line list is not modified
        // while the loop above iterates it.
        manifest.getLines().removeAll(completed);
        manifest.bumpVersion();
        return true;
    }

    public void setManifest(FreightManifest manifest, long tick) {
        // The previous manifest is copied before replacement so reconcilePersistentOrders can
        // compare each line with its earlier definition.
        var oldManifest = this.manifest.copy();
        this.manifest = manifest.copy();
        // Collects the operation and cargo-kind directions present in the new manifest; the policy
        // decides, for each gate, whether it survives given this set.
        var activeDirections = new HashSet<DeliveryOrderLifecyclePolicy.Direction>();
        for (var line : this.manifest.getLines()) {
            activeDirections.add(new DeliveryOrderLifecyclePolicy.Direction(line.getOperation(), line.getCargoKind()));
        }
        completedOnceGates.removeIf(gate -> !DeliveryOrderLifecyclePolicy.publishKeepsOnceGate(
                new DeliveryOrderLifecyclePolicy.Direction(gate.getOperation(), gate.getCargoKind()),
                activeDirections));
        // Runs after gate pruning, against a copy of the old manifest and the newly stored one.
        reconcilePersistentOrders(oldManifest, this.manifest, tick);
    }

    /** Reconcile station-owned manifest lines against persistent counters and current live order views. */
    private void reconcilePersistentOrders(FreightManifest oldManifest, FreightManifest newManifest, long tick) {
        var oldLines = indexById(oldManifest);
        var newLines = indexById(newManifest);
        // Counters for line ids that are no longer in the manifest are dropped from all three
        // boards, so a removed line leaves nothing stale in the persistent, last-visit or
        // current-visit orders.
        persistentOrders.retainAll(newLines.keySet());
        lastVisitOrders.retainAll(newLines.keySet());
        visitOrders.retainAll(newLines.keySet());

        for (var line : newManifest.getLines()) {
            if (!line.getResetMode().isPersistent()) {
                // Non-persistent lines keep no counters on the persistent board.
                persistentOrders.remove(line.getLineId());
                continue;
            }
            // A persistent line seen for the first time gets a counter created at this tick.
            var state = persistentOrders.getOrCreate(line.getLineId(), tick);
            var oldLine = oldLines.get(line.getLineId());
            // A line that is new, or not cycle-compatible with its previous definition, restarts
            // its counter; a compatible edit keeps its progress and only has its target reconciled
            // to the new amount.
            if (oldLine == null || !oldLine.isCycleCompatibleWith(line)) {
                state.reset(tick);
            }
            state.reconcileTarget(line.getAmount(), tick);
        }
    }

    private static Map<UUID, FreightManifestLine> indexById(FreightManifest manifest) {
        // If two lines share an id, the later one in the list wins.
        var index = new HashMap<UUID, FreightManifestLine>();
        for (var line : manifest.getLines()) {
            index.put(line.getLineId(), line);
        }
        return index;
    }

    public FreightManifestStationState copy() {
        // The copy starts from constructor defaults; lastAllocationTick is not carried over, so
        // the copy's first claim of any tick succeeds.
        var copy = new FreightManifestStationState();
        copy.manifest = manifest.copy();
        copy.persistentOrders = persistentOrders.copy();
        for (var line : completedOnceGates) {
            copy.completedOnceGates.add(line.copy());
        }
        copy.lastVisitOrders = lastVisitOrders.copy();
        // UUIDs and Strings are immutable, so sharing them with the copy is enough.
        copy.lastVisitTrainId = lastVisitTrainId;
        copy.lastVisitTrainName = lastVisitTrainName;
        copy.lastVisitTick = lastVisitTick;
        copy.visitTrainId = visitTrainId;
        copy.visitTrainName = visitTrainName;
        copy.visitStartTick = visitStartTick;
        copy.visitOrders = visitOrders.copy();
        copy.visitLastSnapshot = visitLastSnapshot.copy();
        copy.visitMovedToStation = visitMovedToStation.copy();
        copy.visitMovedToTrain = visitMovedToTrain.copy();
        copy.visitSnapshotTaken = visitSnapshotTaken;
        copy.visitLastSeenTick = visitLastSeenTick;
        copy.lastUnaccounted = lastUnaccounted;
        for (var entry : historyEntries) {
            copy.historyEntries.add(entry.copy());
        }
        return copy;
    }

    /** Saves the durable station-owned manifest state. */
    public CompoundTag save(HolderLookup.Provider registries) {
        var tag = new CompoundTag();
        tag.put("Manifest", manifest.save(registries));
        tag.put("PersistentOrders", persistentOrders.save());
        var completedTag = new ListTag();
        for (var line : completedOnceGates) {
            completedTag.add(line.save(registries));
        }
        tag.put("CompletedOnceGates", completedTag);
        var historyTag = new ListTag();
        for (var entry : historyEntries) {
            historyTag.add(entry.save());
        }
        tag.put("HistoryEntries", historyTag);
        tag.put("LastVisitOrders", lastVisitOrders.save());
        // putUUID cannot store null, so the key is omitted instead, and load checks hasUUID before
        // reading it.
        if (lastVisitTrainId != null) {
            tag.putUUID("LastVisitTrainId", lastVisitTrainId);
        }
        tag.putString("LastVisitTrainName", lastVisitTrainName);
        tag.putLong("LastVisitTick", lastVisitTick);
        // Visit fields are written only while a visit is open; lastUnaccounted is never written,
        // so a reloaded state starts with it empty.
        if (visitTrainId != null) {
            tag.putUUID("VisitTrainId", visitTrainId);
            tag.putString("VisitTrainName", visitTrainName);
            tag.putLong("VisitStartTick", visitStartTick);
            tag.put("VisitOrders", visitOrders.save());
            tag.put("VisitLastSnapshot", visitLastSnapshot.save());
            tag.put("VisitMovedToStation", visitMovedToStation.save());
            tag.put("VisitMovedToTrain", visitMovedToTrain.save());
            tag.putBoolean("VisitSnapshotTaken", visitSnapshotTaken);
            tag.putLong("VisitLastSeenTick", visitLastSeenTick);
        }
        return tag;
    }

    /** Loads the durable station-owned manifest state. */
    public static FreightManifestStationState load(CompoundTag tag, HolderLookup.Provider registries) {
        var state = new FreightManifestStationState();
        // Each missing key leaves the constructor default in place, so a partial tag loads as
        // empty boards and an empty manifest.
        if (tag.contains("Manifest")) {
            state.manifest = FreightManifest.load(tag.getCompound("Manifest"), registries);
        }
        if (tag.contains("PersistentOrders")) {
            state.persistentOrders = DeliveryOrderBoard.load(tag.getCompound("PersistentOrders"));
        }
        // A missing list, or one with a different element type, comes back empty from getList,
        // leaving no gates.
        NBTHelper.iterateCompoundList(tag.getList("CompletedOnceGates", Tag.TAG_COMPOUND),
                entryTag -> state.completedOnceGates.add(FreightManifestLine.load(entryTag, registries)));
        NBTHelper.iterateCompoundList(tag.getList("HistoryEntries", Tag.TAG_COMPOUND),
                entryTag -> state.historyEntries.add(DeliveryOrderHistoryEntry.load(entryTag)));
        if (tag.contains("LastVisitOrders")) {
            state.lastVisitOrders = DeliveryOrderBoard.load(tag.getCompound("LastVisitOrders"));
        }
        if (tag.hasUUID("LastVisitTrainId")) {
            state.lastVisitTrainId = tag.getUUID("LastVisitTrainId");
        }
        // getString yields "" for a missing key, which matches the constructor default.
        state.lastVisitTrainName = tag.getString("LastVisitTrainName");
        // An explicit -1 default is needed because getLong returns 0 for a missing key, and
        // hasLastVisit would treat 0 as a recorded visit.
        state.lastVisitTick = tag.contains("LastVisitTick") ? tag.getLong("LastVisitTick") : -1L;
        // The visit block is restored only when a train id was saved, which mirrors the condition
        // in save.
        if (tag.hasUUID("VisitTrainId")) {
            state.visitTrainId = tag.getUUID("VisitTrainId");
            state.visitTrainName = tag.getString("VisitTrainName");
            state.visitStartTick = tag.getLong("VisitStartTick");
            state.visitOrders = DeliveryOrderBoard.load(tag.getCompound("VisitOrders"));
            state.visitLastSnapshot = TrainCargoSnapshot.load(tag.getCompound("VisitLastSnapshot"));
            state.visitMovedToStation = TrainCargoSnapshot.load(tag.getCompound("VisitMovedToStation"));
            state.visitMovedToTrain = TrainCargoSnapshot.load(tag.getCompound("VisitMovedToTrain"));
            state.visitSnapshotTaken = tag.getBoolean("VisitSnapshotTaken");
            // Same -1 default as the last-visit tick, since 0 would look like a real tick.
            state.visitLastSeenTick = tag.contains("VisitLastSeenTick") ? tag.getLong("VisitLastSeenTick") : -1L;
        }
        return state;
    }
}
