package com.alsator.power;

/**
 * What a distribution board reports to a station load on its legs: which board, the two legs with
 * whether each is live and its share, the FE/t carried against the cost asked, why, how long until
 * the supply runs short (−1 never) and the banks' net rate (negative when running on the banks).
 * A feed holds until the game tick {@code until}.
 */
public record FeStationFeed(long board, int legA, int legB, boolean liveA, boolean liveB, int shareA, int shareB,
                            int carried, int cost, PduReason reason, int shortIn, int banks, long until) {

    /** Whether the feed still holds at {@code now}. */
    public boolean fresh(long now) {
        return now <= until;
    }
}
