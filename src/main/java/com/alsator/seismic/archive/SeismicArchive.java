/*
 * Keeps the history of seismic blows struck at rigs together with the cells each found, and
 * resolves overlaps so that a later blow on the same target owns the ground it covers. begin opens
 * one blow per rig position, step feeds it figures and vein reports, and finish, reached through
 * step's end flag, closeStale or closeAll, marks it done; the recall queries return only done
 * blows. add skips cells held by newer blows, while clearOlder strips covered cells from older
 * ones. Every change bumps a global revision and the rig's own revision, and trim drops the oldest
 * done blows once a limit is exceeded.
 */
package com.alsator.seismic.archive;

import com.alsator.seismic.SurveyShells;
import com.alsator.seismic.VeinBook;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The survey's memory: every blow recorded at a rig, the ones still open, and
 * the cells each blow found.
 */
public final class SeismicArchive {

    /**
     * Both limits are enforced by trim, which never removes open blows, so either can be exceeded
     * while blows are still open.
     */
    public static final int MAX_BLOWS = 2048;
    public static final int MAX_CELLS = 2_000_000;

    // how far a blow's recorded radius must advance before older blows are
    // cleared again beneath it
    static final double CLEAR_STEP = 8.0;

    // an open blow untouched for this long is closed
    static final long STALE_TICKS = 200L;

    /**
     * All blows in creation order, oldest first, with ids rising along the list; recall reads it
     * from the end and trim from the front.
     */
    private final List<ArchiveBlow> blows = new ArrayList<>();
    /**
     * The open blow for each rig key; begin keeps this to at most one per rig.
     */
    private final Map<Long, ArchiveBlow> open = new HashMap<>();
    /**
     * For each open blow id, the recorded radius at which clearOlder last ran for it.
     */
    private final Map<Integer, Double> cleared = new HashMap<>();
    /**
     * For each open blow id, the tick of its latest step, or of its begin before any step.
     */
    private final Map<Integer, Long> active = new HashMap<>();
    private final Map<Long, Long> rigRevision = new HashMap<>();
    private int nextId = 1;
    private long revision;
    /**
     * Sum of cells.length over every blow in the list, kept in step by add, clearOlder, trim and
     * restore.
     */
    private long cellTotal;

    public long revision() {
        return revision;
    }

    /** the revision at which {@code rigKey} was last written to, or 0 if never */
    public long revisionOf(long rigKey) {
        Long r = rigRevision.get(rigKey);
        return r == null ? 0 : r;
    }

    public List<ArchiveBlow> blows() {
        return Collections.unmodifiableList(blows);
    }

    public long cellTotal() {
        return cellTotal;
    }

    // ---- the recall ----

    /** the most recent COMPLETE reading for one press on one target */
    public SurveyRecall recall(int x, int y, int z, String target) {
        long key = ArchiveBlow.key(x, y, z);
        // Walking from the end meets the newest blow first; a null target accepts any target.
        for (int i = blows.size() - 1; i >= 0; i--) {
            ArchiveBlow b = blows.get(i);
            if (b.done && b.rigKey() == key && (target == null || b.target.equals(target))) {
                return SurveyRecall.of(b);
            }
        }
        return null;
    }

    /** every target that press has ever measured, newest first */
    public List<SurveyRecall> recallAll(int x, int y, int z) {
        List<SurveyRecall> out = new ArrayList<>();
        for (ArchiveBlow b : newestOfEachTarget(x, y, z)) {
            out.add(SurveyRecall.of(b));
        }
        return Collections.unmodifiableList(out);
    }

    // ---- the picture ----

    /** the newest COMPLETE reading for each target on one press, as detached copies */
    List<ArchiveBlow> newestOfEachTarget(int x, int y, int z) {
        long key = ArchiveBlow.key(x, y, z);
        Set<String> seen = new HashSet<>();
        List<ArchiveBlow> out = new ArrayList<>();
        for (int i = blows.size() - 1; i >= 0; i--) {
            ArchiveBlow b = blows.get(i);
            // seen.add returns false for a target already taken, so only the newest done blow per
            // target is kept.
            if (b.done && b.rigKey() == key && seen.add(b.target)) {
                out.add(b.snapshot());
            }
        }
        return out;
    }

    /** detached copies of every blow at the given rigs struck at or after {@code until} */
    public List<ArchiveBlow> snapshot(Collection<Long> rigs, long until) {
        Set<Long> s = new HashSet<>(rigs);
        List<ArchiveBlow> out = new ArrayList<>();
        for (ArchiveBlow b : blows) {
            // until acts as a lower bound on each blow's at value, not an upper one.
            if (s.contains(b.rigKey()) && b.at >= until) {
                out.add(b.snapshot());
            }
        }
        return Collections.unmodifiableList(out);
    }

    // ---- writing one ----

    public ArchiveBlow open(int x, int y, int z) {
        return open.get(ArchiveBlow.key(x, y, z));
    }

    /** open a new reading; anything already running there is finished first */
    public ArchiveBlow begin(int x, int y, int z, String target, int reach, long tick, int floor,
            long holeLo, long holeHi) {
        long key = ArchiveBlow.key(x, y, z);
        // Finishing the previous blow first keeps the one-open-blow-per-rig rule and drops its
        // cleared entry.
        ArchiveBlow stale = open.remove(key);
        if (stale != null) {
            clearOlder(stale);
            finish(stale);
        }
        ArchiveBlow b = new ArchiveBlow(nextId++, x, y, z, target, reach, tick, floor, holeLo, holeHi);
        blows.add(b);
        open.put(key, b);
        cleared.put(b.id, 0.0);
        active.put(b.id, tick);
        touch(b);
        // Adding a blow can push the list past MAX_BLOWS, so older done blows may be removed right
        // here.
        trim();
        return b;
    }

    /**
     * One figure arriving for an open reading.
     *
     * @param veins newly reported veins; they are merged with the cells the
     *              blow already holds rather than replacing them
     * @param tick  when the figure arrived; closeStale measures staleness from it
     */
    public void step(ArchiveBlow b, double meters, boolean full, List<VeinBook.Vein> veins, boolean end, long tick) {
        if (b == null || b.done) {
            return;
        }
        active.put(b.id, tick);
        boolean changed = false;
        if (full && !b.full) {
            b.full = true;
            changed = true;
        }
        // the front only moves outward, and never past the blow's reach
        double front = Math.max(b.front, Math.min(b.reach, meters));
        // With reach 32 and front 10, meters 40 moves the front to 32, while meters 5 leaves it at
        // 10.
        if (front > b.front) {
            b.front = front;
            changed = true;
        }
        // recorded follows the front only until the blow turns full, after which it stays at its
        // last value.
        if (!b.full && b.recorded < b.front) {
            b.recorded = b.front;
        }
        if (veins != null && !veins.isEmpty()) {
            add(b, veins);
            changed = true;
        }
        // clear older blows each time the recorded radius has advanced by
        // CLEAR_STEP, and always when the blow ends
        double clearedTo = cleared.getOrDefault(b.id, 0.0);
        // Starting from 0, recorded 7.5 does nothing while 8.0 sweeps and stores 8.0, so the next
        // sweep waits for 16.0.
        if (end || b.recorded - clearedTo >= CLEAR_STEP) {
            if (clearOlder(b)) {
                changed = true;
            }
            cleared.put(b.id, b.recorded);
        }
        if (end) {
            finish(b);
            changed = true;
        }
        if (changed) {
            touch(b);
        }
        // Runs after every step because the cells just added may have raised cellTotal past
        // MAX_CELLS.
        trim();
    }

    /** finish any blow nobody has touched in a while */
    public void closeStale(long tick) {
        if (open.isEmpty()) {
            return;
        }
        // Blows are gathered first because finish removes them from open, which must not happen
        // while its values are being iterated.
        List<ArchiveBlow> dead = new ArrayList<>();
        for (ArchiveBlow b : open.values()) {
            // Staleness runs from the blow's latest step, so a blow still receiving steps stays
            // open however long ago it began. A tick earlier than the blow's at also counts as
            // stale, so a clock that moves backwards closes the blow instead of keeping it open.
            if (tick - active.getOrDefault(b.id, b.at) > STALE_TICKS || tick < b.at) {
                dead.add(b);
            }
        }
        for (ArchiveBlow b : dead) {
            clearOlder(b);
            finish(b);
            touch(b);
        }
    }

    /** commit everything still open */
    public void closeAll() {
        // Iterates over a copy for the same reason: finish removes each blow from open.
        for (ArchiveBlow b : new ArrayList<>(open.values())) {
            clearOlder(b);
            finish(b);
            touch(b);
        }
    }

    private void finish(ArchiveBlow b) {
        b.done = true;
        open.remove(b.rigKey());
        cleared.remove(b.id);
        active.remove(b.id);
    }

    private void touch(ArchiveBlow b) {
        revision++;
        // The rig takes the new global value, so revisionOf rises whenever any blow at that rig
        // changes.
        rigRevision.put(b.rigKey(), revision);
    }

    // ---- the merge ----

    private void add(ArchiveBlow b, List<VeinBook.Vein> reported) {
        // a reading struck AFTER this one owns the ground it covers
        List<ArchiveBlow> above = new ArrayList<>();
        for (ArchiveBlow o : blows) {
            if (o != b && o.target.equals(b.target) && o.newerThan(b) && o.mayOverlap(b)) {
                above.add(o);
            }
        }

        // fresh is sized for every reported offset, and n counts only those not covered by a newer
        // blow; the vein count, block count and nearest distance are tallied for every reported
        // vein, held or not, with a negative nearestFound meaning none yet.
        int slots = 0;
        for (VeinBook.Vein v : reported) {
            slots += v.blocks().length;
        }
        int[] fresh = new int[slots];
        int n = 0;
        for (VeinBook.Vein v : reported) {
            b.veinsFound++;
            b.blocksFound += v.count();
            if (b.nearestFound < 0 || v.nearest() < b.nearestFound) {
                b.nearestFound = v.nearest();
            }
            for (int off : v.blocks()) {
                int wx = b.x + SurveyShells.dx(off);
                int wy = b.y + SurveyShells.dy(off);
                int wz = b.z + SurveyShells.dz(off);
                boolean held = false;
                for (ArchiveBlow o : above) {
                    if (o.covers(wx, wy, wz)) {
                        held = true;
                        break;
                    }
                }
                if (!held) {
                    fresh[n++] = ArchiveBlow.cell(v.kind(), off);
                }
            }
        }
        if (n == 0) {
            return;
        }
        // New cells are appended, sorted and compacted in place, so cells stays ascending without
        // repeats: 3, 7 plus 7, 9 sorts to 3, 7, 7, 9 and compacts to 3, 7, 9, and cellTotal grows
        // only by the one cell actually gained.
        int[] merged = Arrays.copyOf(b.cells, b.cells.length + n);
        System.arraycopy(fresh, 0, merged, b.cells.length, n);
        Arrays.sort(merged);
        int out = 0;
        for (int i = 0; i < merged.length; i++) {
            if (i == 0 || merged[i] != merged[i - 1]) {
                merged[out++] = merged[i];
            }
        }
        int[] result = out == merged.length ? merged : Arrays.copyOf(merged, out);
        cellTotal += result.length - b.cells.length;
        b.cells = result;
    }

    /**
     * Remove a blow's claim from every older blow for the same target in one
     * sweep, returning whether anything actually moved.
     */
    private boolean clearOlder(ArchiveBlow b) {
        // A blow whose recorded radius is still 0 or less clears nothing.
        if (b.recorded <= 0) {
            return false;
        }
        boolean changed = false;
        for (ArchiveBlow o : blows) {
            if (o == b || !o.target.equals(b.target) || !b.newerThan(o) || !o.mayOverlap(b)) {
                continue;
            }
            int[] old = o.cells;
            if (old.length == 0) {
                continue;
            }
            // The old array is copied only at the first covered cell, with w set to that index so
            // the prefix before it stays; later kept cells are written from there, so a, b, c, d
            // with b covered becomes a, c, d, and an array with no covered cell is left as it was.
            int w = 0;
            int[] kept = null;
            for (int i = 0; i < old.length; i++) {
                int key = old[i];
                boolean cleared = b.covers(o.cellX(key), o.cellY(key), o.cellZ(key));
                if (cleared) {
                    if (kept == null) {
                        kept = Arrays.copyOf(old, old.length);
                        w = i;
                    }
                } else if (kept != null) {
                    kept[w++] = key;
                }
            }
            if (kept != null) {
                o.cells = Arrays.copyOf(kept, w);
                cellTotal -= old.length - w;
                // The older blow's rig is touched as well, so its revision shows the lost cells.
                touch(o);
                changed = true;
            }
        }
        return changed;
    }

    private void trim() {
        int i = 0;
        // Removes done blows from the front, oldest first, and steps past open ones; the loop also
        // stops when i reaches the end, which leaves the limits exceeded if only open blows
        // remain, and each removal bumps the revision of that blow's rig.
        while ((blows.size() > MAX_BLOWS || cellTotal > MAX_CELLS) && i < blows.size()) {
            ArchiveBlow b = blows.get(i);
            if (!b.done) {
                i++;
                continue;
            }
            blows.remove(i);
            cellTotal -= b.cells.length;
            revision++;
            rigRevision.put(b.rigKey(), revision);
        }
    }

    // ---- persistence ----

    int nextId() {
        return nextId;
    }

    static SeismicArchive restore(List<ArchiveBlow> in, int id) {
        SeismicArchive a = new SeismicArchive();
        List<ArchiveBlow> sorted = new ArrayList<>(in);
        // Sorting by id rebuilds the creation order the list relies on; every restored blow is
        // marked done because no blow stays open across a restore, and each rig starts at revision
        // 1.
        sorted.sort((Comparator<ArchiveBlow>) (x, y) -> Integer.compare(x.id, y.id));
        int max = 0;
        for (ArchiveBlow b : sorted) {
            b.done = true;
            a.blows.add(b);
            a.cellTotal += b.cells.length;
            max = Math.max(max, b.id);
            a.rigRevision.put(b.rigKey(), 1L);
        }
        // nextId stays past the highest restored id, so ids 3 and 7 with a stored id of 5 give 8.
        a.nextId = Math.max(id, max + 1);
        a.revision = 1;
        a.trim();
        return a;
    }
}
