/*
 * Tracks, per key, which holder has it and until which tick, so several holders can take turns on
 * a shared key.
 */
package com.alsator.power;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Time-limited claims on a key, held by one holder at a time.
 */
public final class StarterClaims {

    /** Who holds a key, and until which tick. */
    private record Claim(Object holder, long until) {}

    /**
     * Weak keys let an entry vanish once nothing else holds the key. Holders are compared by
     * identity, not by equals.
     */
    private final Map<Object, Claim> claims = new WeakHashMap<>();

    /**
     * Takes the key's claim until {@code windowUntil}, unless another holder's claim is still live.
     *
     * An expired claim is anyone's. A null key always succeeds.
     */
    public boolean claim(Object key, Object holder, long now, long windowUntil) {
        if (key == null) return true;
        Claim current = claims.get(key);
        // A claim is live while until >= now, so one held until tick 100 blocks others at tick 100
        // and frees at tick 101; the same holder can always renew or shorten its own claim.
        if (current != null && current.holder() != holder && current.until() >= now) return false;
        claims.put(key, new Claim(holder, windowUntil));
        return true;
    }

    /** Whether another holder has a live claim on this key right now. */
    public boolean heldByOther(Object key, Object holder, long now) {
        if (key == null) return false;
        Claim current = claims.get(key);
        return current != null && current.holder() != holder && current.until() >= now;
    }
}
