/*
 * Tracks the damaged cells of one vessel as a bounded set of places, with a cell-to-id map beside
 * a list of open places. add gathers every same-kind place owning a cell within REACH on each
 * axis, folds them into the lowest id, then merges the smallest places away while more than
 * MAX_OPEN are open; remove and accept are the only ways cells leave. Names are computed lazily:
 * new and merged-into places are flagged dirty, and nameDirty asks a Namer for each flagged one.
 * Ids start at 1, because 0 in the map means undamaged.
 */
package com.alsator.battle.core;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntIterator;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.IntPredicate;

/**
 * The open damage places of a vessel: damaged cells grouped into bounded, named regions.
 *
 * <p>Damage is recorded by <em>merging</em>: a new cell joins every place of its kind within
 * {@link #REACH}, and past {@link #MAX_OPEN} places the smallest is merged into its nearest. Only
 * removing cells or {@link #accept(int) accepting} a place closes one.
 *
 * <p>Names are stored in the encoded form produced by the {@link Namer}, and rendered from lang keys
 * at the point of use.
 */
public final class Places {

    /** Most places kept open; beyond this, places are merged. */
    public static final int   MAX_OPEN           = 32;

    /** Cells within this (Chebyshev) distance of a place join it -- so a jagged blast does not
     *  shatter into many places merely for being jagged. */
    public static final int   REACH              = 2;

    /** An ordinary breach. */
    public static final byte  KIND_DAMAGE        = 0;
    /** A part that broke away. Never merged with a breach. */
    public static final byte  KIND_BROKE_AWAY    = 1;

    /** Names a place from its cells and kind. */
    public interface Namer {
        /**
         * Receives a fresh array of the place's cells, in no particular order, plus its kind.
         */
        String name(int[] cells, byte kind);
    }

    /**
     * One open place. The place that absorbs others in a merge keeps its id.
     */
    public static final class Place {
        private final int id;
        private final byte kind;
        private final IntOpenHashSet cells = new IntOpenHashSet();
        private String name = "";
        /**
         * Starts true, so a new place is named on the next nameDirty pass.
         */
        private boolean dirty = true;
        /**
         * Bounds start inverted so the first addCell sets them; they only ever grow, since remove
         * deletes from cells without touching them, and gap measures from these bounds.
         */
        private int minX = Integer.MAX_VALUE, minY = minX, minZ = minX;
        private int maxX = Integer.MIN_VALUE, maxY = maxX, maxZ = maxX;

        private Place(int id, byte kind) {
            this.id = id;
            this.kind = kind;
        }

        public int id()         { return id; }
        public byte kind()      { return kind; }
        public String name()    { return name; }
        public int size()       { return cells.size(); }
        public boolean contains(int packed) { return cells.contains(packed); }
        /**
         * Returns a new array on each call.
         */
        public int[] cells()    { return cells.toIntArray(); }

        private void addCell(int packed) {
            cells.add(packed);
            int x = PackedPos.dx(packed), y = PackedPos.dy(packed), z = PackedPos.dz(packed);
            minX = Math.min(minX, x); minY = Math.min(minY, y); minZ = Math.min(minZ, z);
            maxX = Math.max(maxX, x); maxY = Math.max(maxY, y); maxZ = Math.max(maxZ, z);
        }

        /** Gap to another place's bounds in whole blocks: 0 means they touch or overlap. */
        private int gap(Place other) {
            // Per axis, the larger of the two one-sided gaps, floored at 0: boxes spanning x 0..3
            // and 5..6 give max(5-3, 0-6) = 2. The result is the largest axis gap.
            int gx = Math.max(0, Math.max(other.minX - maxX, minX - other.maxX));
            int gy = Math.max(0, Math.max(other.minY - maxY, minY - other.maxY));
            int gz = Math.max(0, Math.max(other.minZ - maxZ, minZ - other.maxZ));
            return Math.max(gx, Math.max(gy, gz));
        }
    }

    /**
     * Holds each open place once; lookups by id scan it linearly, which stays cheap while its size
     * is held near MAX_OPEN.
     */
    private final List<Place> open = new ArrayList<>();
    /**
     * Maps every damaged cell to its place id; the default 0 stands for no place.
     */
    private final Int2IntOpenHashMap placeOfCell = new Int2IntOpenHashMap();
    private int nextId = 1;

    public Places() {
        placeOfCell.defaultReturnValue(0);
    }

    /**
     * An unmodifiable copy of the list; the Place objects in it are the live ones.
     */
    public List<Place> open()   { return List.copyOf(open); }
    public int count()          { return open.size(); }
    public int nextId()         { return nextId; }

    /** The place a cell belongs to, or {@code null} for an undamaged one. */
    public Place placeOf(int packed) {
        int id = placeOfCell.get(packed);
        // A map entry whose id matches no open place also yields null.
        return id == 0 ? null : byId(id);
    }

    public Place byId(int id) {
        for (Place p : open) if (p.id == id) return p;
        return null;
    }

    /**
     * Adds a damaged cell to the places, joining every place of its kind it touches -- whether it
     * sits next to one or bridges two.
     */
    public Place add(int packed, byte kind) {
        Place existing = placeOf(packed);
        // A cell already recorded stays where it is, even when the new kind differs.
        if (existing != null) return existing;

        List<Place> touching = new ArrayList<>(2);
        // Scans the 5x5x5 cube around the cell (124 neighbours with REACH 2), collecting each
        // distinct open place of the same kind that owns one of them.
        for (int i = -REACH; i <= REACH; i++)
            for (int j = -REACH; j <= REACH; j++)
                for (int k = -REACH; k <= REACH; k++) {
                    if (i == 0 && j == 0 && k == 0) continue;
                    int n = PackedPos.offset(packed, i, j, k);
                    if (n < 0) continue;
                    int id = placeOfCell.get(n);
                    if (id == 0) continue;
                    Place p = byId(id);
                    // A place of the other kind is never joined, so broken-away parts and breaches
                    // stay separate.
                    if (p != null && p.kind == kind && !touching.contains(p)) touching.add(p);
                }

        Place into;
        if (touching.isEmpty()) {
            // With no neighbour of this kind, a new place takes the next id; it starts dirty, so
            // it gets named.
            into = new Place(nextId++, kind);
            open.add(into);
        } else {
            // The lowest id absorbs the others.
            touching.sort(Comparator.comparingInt(Place::id));
            into = touching.get(0);
            // Merging into the lowest id keeps the oldest place's id stable, and each merge marks
            // into dirty. Joining exactly one place sets no flag, so that place keeps its current
            // name.
            for (int i = 1; i < touching.size(); i++) merge(touching.get(i), into);
        }
        into.addCell(packed);
        placeOfCell.put(packed, into.id);

        // The cap is checked after the cell is placed, so shrink may move it into another place.
        if (open.size() > MAX_OPEN) shrink();
        // Looked up again rather than returning into, because shrink may have merged into away.
        return placeOf(packed);
    }

    /** Restores a place from the saved copy, keeping its id. */
    public void load(int id, byte kind, String name, int[] cells) {
        Place p = new Place(id, kind);
        p.name = name == null ? "" : name;
        // A saved name is kept as is; only a place saved without one is renamed on the next pass.
        p.dirty = p.name.isEmpty();
        for (int c : cells) {
            if (placeOfCell.get(c) != 0) continue;  // a cell already owned by another place stays there
            p.addCell(c);
            placeOfCell.put(c, id);
        }
        // A place whose cells were all already taken is dropped, and nextId is not advanced for
        // it.
        if (p.size() == 0) return;
        open.add(p);
        // Keeps ids handed out later from colliding with the loaded one.
        nextId = Math.max(nextId, id + 1);
    }

    /** Sets the next id to hand out, at least 1. */
    public void setNextId(int id) {
        nextId = Math.max(1, id);
    }

    /**
     * Forgets a cell that has stopped being damage. A place left empty is closed.
     */
    public void remove(int packed) {
        // The map returns its default 0 for an unknown cell, which ends the call.
        int id = placeOfCell.remove(packed);
        if (id == 0) return;
        Place p = byId(id);
        if (p == null) return;
        // Only the set shrinks; the bounds used by gap keep their old extent.
        p.cells.remove(packed);
        if (p.cells.isEmpty()) close(p);
    }

    /**
     * Closes a place and hands back its cells.
     */
    public int[] accept(int id) {
        Place p = byId(id);
        if (p == null) return new int[0];
        // Taken before the map entries are removed, so the caller gets every cell the place held.
        int[] cells = p.cells();
        for (int c : cells) placeOfCell.remove(c);
        close(p);
        return cells;
    }

    /** Wipes all damage. */
    public void clear() {
        open.clear();
        placeOfCell.clear();
        nextId = 1;
    }

    /** Marks every place to be renamed. */
    public void clearNames() {
        // The next nameDirty pass then asks the Namer for every open place.
        for (Place p : open) p.dirty = true;
    }

    /** Names whatever changed since the last pass. Safe to call every interval: most are not dirty. */
    public void nameDirty(Namer namer) {
        for (Place p : open) {
            if (!p.dirty) continue;
            // The Namer sees the place's current cells and kind; the flag is cleared only after a
            // name is returned.
            p.name = namer.name(p.cells(), p.kind);
            p.dirty = false;
        }
    }

    /**
     * The places in reading order: those holding a cell matching the predicate first, then by size,
     * largest first, then by id so the order stays stable.
     */
    public List<Place> ordered(IntPredicate hasSlots) {
        List<Place> sorted = new ArrayList<>(open);
        // Boolean ordering puts false first, so negating holdsAny puts places with a matching cell
        // ahead of the rest.
        sorted.sort(Comparator.comparing((Place p) -> !holdsAny(p, hasSlots))
                .thenComparing(Comparator.comparingInt(Place::size).reversed())
                .thenComparingInt(Place::id));
        return sorted;
    }

    private static boolean holdsAny(Place p, IntPredicate hasSlots) {
        for (IntIterator it = p.cells.iterator(); it.hasNext(); )
            if (hasSlots.test(it.nextInt())) return true;
        return false;
    }

    /** Moves {@code from}'s cells into {@code into}, which keeps its id and is renamed. */
    private void merge(Place from, Place into) {
        // Each moved cell extends into's bounds and repoints the map, so later lookups find into.
        for (IntIterator it = from.cells.iterator(); it.hasNext(); ) {
            int c = it.nextInt();
            into.addCell(c);
            placeOfCell.put(c, into.id);
        }
        into.dirty = true;
        // from leaves the open list; its cells stay in its own set but are no longer mapped to it.
        open.remove(from);
    }

    /**
     * Over the cap, merges -- never drops: the smallest place goes into the nearest place of the
     * same kind, until at most {@link #MAX_OPEN} remain.
     */
    private void shrink() {
        while (open.size() > MAX_OPEN) {
            Place smallest = null;
            // Ties in size go to the higher id, so the newest of the smallest places is merged
            // away first.
            for (Place p : open)
                if (hasPeer(p) && (smallest == null || p.size() < smallest.size()
                        || (p.size() == smallest.size() && p.id > smallest.id))) smallest = p;
            if (smallest == null) break;

            Place nearest = null;
            int d = Integer.MAX_VALUE;
            for (Place p : open) {
                if (p == smallest || p.kind != smallest.kind) continue;
                int gap = smallest.gap(p);
                // Ties in gap go to the lower id; the first candidate is always taken, since any
                // gap is below MAX_VALUE.
                if (gap < d || (gap == d && nearest != null && p.id < nearest.id)) {
                    d = gap;
                    nearest = p;
                }
            }
            // No place of the same kind to merge into: stop rather than loop forever.
            if (nearest == null) break;
            // nearest keeps its own id, so the merged place keeps the receiving place's identity.
            merge(smallest, nearest);
        }
    }

    private boolean hasPeer(Place p) {
        for (Place q : open) if (q != p && q.kind == p.kind) return true;
        return false;
    }

    private void close(Place p) {
        open.remove(p);
        // Once nothing is open, ids restart at 1 and may be reused.
        if (open.isEmpty()) nextId = 1;
    }
}
