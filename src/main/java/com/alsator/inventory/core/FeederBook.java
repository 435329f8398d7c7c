/*
 * Keeps a most-recent-first list of (dimension, pos) positions, capped at four, and picks one of
 * them on request. announce moves a position to the front, removing any older copy and trimming
 * the tail. choose asks a caller-supplied classifier about each entry, drops the GONE ones and
 * returns the first loaded entry, or else the first unloaded one. restore rebuilds the list under
 * the same cap and no-duplicate rule, so the list never holds two entries for one position.
 */
package com.alsator.inventory.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

/**
 * Remembers up to {@link #MAX_LINKS} announced positions, newest first.
 * Announcing a known position moves it to the front.
 */
public final class FeederBook {
    public static final int MAX_LINKS = 4;

    /**
     * @param announced the tick the position was announced
     */
    public record Entry(String dimension, long pos, long announced) {
        public boolean same(String dimension, long pos) {
            return this.pos == pos && Objects.equals(this.dimension, dimension);
        }
    }

    public enum State { LOADED, UNLOADED, GONE }

    private final List<Entry> entries = new ArrayList<>();

    /**
     * @return true unless the position was already at the front
     */
    public boolean announce(String dimension, long pos, long tick) {
        // Index of the existing entry for this position, or -1; positions are unique, so the first
        // match is the only one.
        int existing = -1;
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).same(dimension, pos)) { existing = i; break; }
        }
        // Only a position already at index 0 counts as unchanged; its entry is still replaced
        // below, so its tick is refreshed either way.
        boolean frontChanged = existing != 0;
        if (existing >= 0) entries.remove(existing);
        entries.add(0, new Entry(dimension, pos, tick));
        while (entries.size() > MAX_LINKS) entries.remove(entries.size() - 1);
        return frontChanged;
    }

    /** Removes the position; returns whether it was present. */
    public boolean drop(String dimension, long pos) {
        // Matching uses dimension and pos only, so the announced tick plays no part.
        return entries.removeIf(e -> e.same(dimension, pos));
    }

    public record Choice(Entry entry, boolean loaded) {}

    /**
     * Front-first classification: the first loaded entry wins, otherwise the
     * first unloaded one. Unloaded entries keep their place and gone ones leave
     * the book.
     */
    public Optional<Choice> choose(Function<Entry, State> classify) {
        Entry loaded = null;
        Entry unloaded = null;
        List<Entry> gone = new ArrayList<>();
        for (Entry entry : entries) {
            // The classifier runs on every entry, front to back, even after a loaded one is found,
            // so every GONE entry is pruned in one pass.
            State state = classify.apply(entry);
            if (state == State.GONE) { gone.add(entry); continue; }
            if (state == State.LOADED && loaded == null) { loaded = entry; continue; }
            if (state == State.UNLOADED && unloaded == null) { unloaded = entry; }
        }
        entries.removeAll(gone);
        if (loaded != null) return Optional.of(new Choice(loaded, true));
        return unloaded != null ? Optional.of(new Choice(unloaded, false)) : Optional.empty();
    }

    public List<Entry> entries() {
        return Collections.unmodifiableList(entries);
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    public void clear() {
        entries.clear();
    }

    public void restore(List<Entry> saved) {
        entries.clear();
        for (Entry e : saved) {
            if (entries.size() >= MAX_LINKS) break;
            // The first copy of a repeated position wins and skipped duplicates don't count toward
            // MAX_LINKS; a longer saved list keeps its front entries.
            if (entries.stream().noneMatch(x -> x.same(e.dimension(), e.pos()))) entries.add(e);
        }
    }
}
