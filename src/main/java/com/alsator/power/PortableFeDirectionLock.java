/*
 * Remembers, per key, the last transfer mode stamped and the tick it was stamped. The opposite
 * mode is refused while that claim is fresh. stamp sweeps stale claims at most once per tick value
 * before checking and recording, so the map holds only recent claims.
 */
package com.alsator.power;

import java.util.HashMap;
import java.util.Map;

public final class PortableFeDirectionLock {

    static final long GRACE_TICKS = 1;

    private record Claim(PortableFeTransfer.Mode mode, long stamp) {}

    private final Map<Long, Claim> claims = new HashMap<>();
    private long lastSweep = Long.MIN_VALUE;

    public boolean mayMove(long key, PortableFeTransfer.Mode mode, long now) {
        Claim claim = claims.get(key);
        if (claim == null) return true;
        if (claim.mode() == mode) return true;
        return !fresh(claim, now);
    }

    public boolean stamp(long key, PortableFeTransfer.Mode mode, long now) {
        sweep(now);
        if (!mayMove(key, mode, now)) return false;
        claims.put(key, new Claim(mode, now));
        return true;
    }

    int size() { return claims.size(); }

    private static boolean fresh(Claim claim, long now) {
        // A stamp later than now counts as stale, so it neither blocks nor survives a sweep.
        if (claim.stamp() > now) return false;
        // With GRACE_TICKS 1, a claim stamped at 10 blocks at ticks 10 and 11 and expires at 12.
        return now - claim.stamp() <= GRACE_TICKS;
    }

    private void sweep(long now) {
        if (now == lastSweep) return;
        lastSweep = now;
        claims.values().removeIf(c -> !fresh(c, now));
    }
}
