/*
 * Records, per endpoint and hazard, when detectors last reported, and turns that into a
 * three-valued truth. Positives and sweeps store their time together with the detector's sweep and
 * cooldown periods, which size the leases that decide how long each report stays believable.
 * Entries persist until retain drops endpoints that are no longer live.
 */
package com.alsator.security;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

public final class HazardWatch {

    public static final int RELEASE_FLOOR = 200;

    public enum Hazard {
        FIRE,
        WATER;

        public String key() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    private static final class Facet {

        /**
         * Long.MIN_VALUE means never reported.
         */
        long lastPositive = Long.MIN_VALUE;

        long lastClean = Long.MIN_VALUE;

        long lastHeartbeat = Long.MIN_VALUE;

        int sweepTicks;

        int cooldownTicks;
    }

    private final Map<SecurityEndpoint, Map<Hazard, Facet>> facets = new HashMap<>();

    /**
     * A positive stays true for sweep plus cooldown plus 5, never less than RELEASE_FLOOR; sweep
     * 40 and cooldown 100 give the floor of 200, while 150 and 100 give 255.
     */
    public static long positiveLease(int sweepTicks, int cooldownTicks) {
        return Math.max((long) RELEASE_FLOOR,
                (long) Math.max(0, sweepTicks) + Math.max(0, cooldownTicks) + 5L);
    }

    /**
     * Sweeps under 5 count as 5; a sweep period of 40 keeps a heartbeat fresh for 100.
     */
    public static long heartbeatLease(int sweepTicks) {
        return 2L * Math.max(5, sweepTicks) + 20L;
    }

    public enum Report {
        POSITIVE,

        SWEEP_CLEAN,

        SWEEP_FOUND
    }

    public void report(SecurityEndpoint endpoint, Hazard hazard, Report kind, long gameTime, int sweepTicks, int cooldownTicks) {
        switch (kind) {
            case POSITIVE -> positive(endpoint, hazard, gameTime, sweepTicks, cooldownTicks);
            case SWEEP_CLEAN -> sweep(endpoint, hazard, gameTime, true, sweepTicks, cooldownTicks);
            case SWEEP_FOUND -> sweep(endpoint, hazard, gameTime, false, sweepTicks, cooldownTicks);
        }
    }

    public void positive(SecurityEndpoint endpoint, Hazard hazard, long gameTime, int sweepTicks, int cooldownTicks) {
        Facet facet = facet(endpoint, hazard);
        facet.lastPositive = gameTime;
        facet.sweepTicks = sweepTicks;
        facet.cooldownTicks = cooldownTicks;
    }

    public void sweep(SecurityEndpoint endpoint, Hazard hazard, long gameTime, boolean clean, int sweepTicks, int cooldownTicks) {
        Facet facet = facet(endpoint, hazard);
        facet.lastHeartbeat = gameTime;
        facet.sweepTicks = sweepTicks;
        facet.cooldownTicks = cooldownTicks;
        if (clean) {
            facet.lastClean = gameTime;
        }
    }

    public Truth truth(SecurityEndpoint endpoint, Hazard hazard, long now) {
        Map<Hazard, Facet> detector = facets.get(endpoint);
        Facet facet = detector == null ? null : detector.get(hazard);
        return facet == null ? Truth.UNKNOWN : truthOf(facet, now);
    }

    private static Truth truthOf(Facet facet, long now) {
        // FALSE needs a fresh heartbeat and a clean sweep strictly newer than the last positive.
        // Otherwise a positive still inside its lease gives TRUE, and anything else, including a
        // stale clean sweep, gives UNKNOWN. With a positive at 0, a clean sweep at 50, now 60 and
        // sweep 40, the heartbeat is 10 old against a lease of 100 and the clean sweep is newer,
        // so the result is FALSE.
        boolean heardFresh = facet.lastHeartbeat != Long.MIN_VALUE
                && now - facet.lastHeartbeat <= heartbeatLease(facet.sweepTicks);
        if (heardFresh && facet.lastClean != Long.MIN_VALUE && facet.lastClean > facet.lastPositive) {
            return Truth.FALSE;
        }
        if (facet.lastPositive != Long.MIN_VALUE
                && now - facet.lastPositive < positiveLease(facet.sweepTicks, facet.cooldownTicks)) {
            return Truth.TRUE;
        }
        return Truth.UNKNOWN;
    }

    public boolean heardFrom(SecurityEndpoint endpoint, Hazard hazard) {
        Map<Hazard, Facet> detector = facets.get(endpoint);
        return detector != null && detector.containsKey(hazard);
    }

    public void retain(Predicate<SecurityEndpoint> live) {
        facets.keySet().removeIf(endpoint -> !live.test(endpoint));
    }

    private Facet facet(SecurityEndpoint endpoint, Hazard hazard) {
        return facets.computeIfAbsent(endpoint, key -> new EnumMap<>(Hazard.class))
                .computeIfAbsent(hazard, key -> new Facet());
    }
}
