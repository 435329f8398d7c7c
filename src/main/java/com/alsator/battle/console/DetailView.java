/*
 * Holds an immutable snapshot of one ship's detail tier in column arrays plus a list of places.
 * Ages are stored as they were when the snapshot was received and are advanced on each read.
 */
package com.alsator.battle.console;

import java.util.List;

/**
 * The detail tier of a ship's report: lost entries with their ages and
 * causes, burning positions and the list of places, as column arrays.
 */
public record DetailView(
        String key, int lostVersion,
        int[] lost, int[] ageTicks, byte[] causes, int[] burning,
        List<Place> places, long receivedAt) {

    /** One place on the ship with its kind, size and anchor position. */
    public record Place(int id, String name, int kind, int size, int anchor) {}

    /**
     * An empty view has lostVersion -1, no entries or places, and receivedAt 0.
     */
    public static DetailView empty(String key) {
        return new DetailView(key, -1, new int[0], new int[0], new byte[0],
                new int[0], List.of(), 0L);
    }

    /** Age of entry {@code i}, advanced by the time since it was received. */
    public long age(int i, long nowTicks) {
        // ageTicks[i] is the age at receipt. The elapsed time is clamped at zero, so a clock
        // earlier than receivedAt never shrinks it. For example, with a stored age of 40 and
        // receipt at 100, now 130 gives 70 and now 90 gives 40.
        return ageTicks[i] + Math.max(0, nowTicks - receivedAt);
    }
}
