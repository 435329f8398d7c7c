/*
 * Holds a panel's recent events in a deque with the newest at the front, capped at CAPACITY by
 * dropping from the back. Every add clips the strings, trims the deque and then runs the single
 * onChange listener, so the owner can persist; clear notifies only when it removed something. save
 * writes rows front to back and load reads them back in the same order, so newest-first survives a
 * round trip.
 */
package com.alsator.security;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * The panel's ring of recent events, newest first.
 *
 * <p>It keeps the last {@link #CAPACITY} rows and forgets the rest. Strings are clipped to fixed
 * widths on the way in.
 */
public final class SecurityLog {

    /** How many rows the panel keeps. */
    public static final int CAPACITY = 200;
    /** Rows sent per pull. */
    public static final int SENT = 60;
    /** Field widths applied when an event is stored. */
    public static final int MAX_WHO = 32;
    /**
     * Widths count UTF-16 chars, because clip uses String.length and substring.
     */
    public static final int MAX_TARGET = 64;
    public static final int MAX_DETAIL = 64;

    public static String clip(String s, int max) {
        // Null becomes the empty string. For example, a 40-char name clipped to MAX_WHO keeps its
        // first 32 chars.
        return s == null ? "" : (s.length() <= max ? s : s.substring(0, max));
    }

    /**
     * The outcome of a logged event.
     */
    public enum Verdict {
        PASSED, DENIED, CHANGED, FAULT;

        /**
         * Cached once, because values() copies the array on every call.
         */
        private static final Verdict[] ORDER = values();

        public String key() {
            return name().toLowerCase(Locale.ROOT);
        }

        public static Verdict byOrdinal(int ordinal) {
            // An out-of-range ordinal falls back to PASSED instead of throwing.
            return ordinal >= 0 && ordinal < ORDER.length ? ORDER[ordinal] : PASSED;
        }
    }

    /** One row. */
    public record Event(long gameTime, String who, String target, String detail, Verdict verdict) {
    }

    /**
     * The front is the newest row; rows over capacity are dropped from the back.
     */
    private final Deque<Event> events = new ArrayDeque<>();
    /**
     * A no-op until a listener is set, so add works without one.
     */
    private Runnable onChange = () -> {
    };

    public void onChange(Runnable r) {
        // Only one listener is kept: a new one replaces the old, and null resets to a no-op.
        this.onChange = (r != null) ? r : () -> {
        };
    }

    public void add(Event e) {
        if (e == null) return;
        // When the 201st row arrives, the oldest row is removed from the back.
        this.events.addFirst(bounded(e));
        while (this.events.size() > CAPACITY) this.events.removeLast();
        // The listener runs on every add, including when the new row pushed an old one out.
        this.onChange.run();
    }

    public void add(long gameTime, String who, String target, String detail, Verdict verdict) {
        add(new Event(gameTime, who, target, detail, verdict));
    }

    private static Event bounded(Event e) {
        return new Event(e.gameTime(), clip(e.who(), MAX_WHO), clip(e.target(), MAX_TARGET),
                clip(e.detail(), MAX_DETAIL), e.verdict());
    }

    /**
     * Records an access check: an owner bypass, or the clearance compared against the requirement.
     */
    public void access(long gameTime, String who, String target,
                       boolean owner, int clearance, int required, boolean granted) {
        // For example, clearance 2 against a requirement of 3, not granted, gives the detail 2 < 3
        // and DENIED. An owner gets owner bypass whatever the numbers.
        add(gameTime, who, target,
                owner ? "owner bypass" : clearance + (granted ? " >= " : " < ") + required,
                granted ? Verdict.PASSED : Verdict.DENIED);
    }

    /** Newest first. */
    public List<Event> recent(int max) {
        // max must not be negative, since it sizes the list.
        List<Event> out = new ArrayList<>(Math.min(max, this.events.size()));
        for (Event e : this.events) {
            if (out.size() >= max) break;
            out.add(e);
        }
        return out;
    }

    public int size() {
        return this.events.size();
    }

    /**
     * Empties the log, notifying the listener only if there was something to remove.
     */
    public void clear() {
        if (!this.events.isEmpty()) {
            this.events.clear();
            this.onChange.run();
        }
    }

    public ListTag save() {
        ListTag list = new ListTag();
        for (Event e : this.events) {
            CompoundTag t = new CompoundTag();
            t.putLong("T", e.gameTime());
            t.putString("W", e.who());
            t.putString("D", e.target());
            t.putString("X", e.detail());
            // The verdict is stored by ordinal, so reordering the Verdict constants changes how
            // saved rows read back.
            t.putInt("V", e.verdict().ordinal());
            list.add(t);
        }
        return list;
    }

    public void load(ListTag list) {
        // load replaces the contents without running the listener.
        this.events.clear();
        // Rows past CAPACITY in the tag are ignored, and addLast keeps the saved newest-first
        // order.
        for (int i = 0; i < list.size() && i < CAPACITY; i++) {
            CompoundTag t = list.getCompound(i);
            this.events.addLast(bounded(new Event(
                    t.getLong("T"), t.getString("W"), t.getString("D"), t.getString("X"),
                    Verdict.byOrdinal(t.getInt("V")))));
        }
    }

    /** The NBT element type of the list {@link #save} writes. */
    public static int listType() {
        return Tag.TAG_COMPOUND;
    }
}
