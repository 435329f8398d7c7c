/*
 * Holds one station's reserve-band edges and capacities as an immutable value whose constructor
 * clamps every field and forces each triple into non-decreasing order. Edges are stored either as
 * percentages or as minutes. band() uses percentage edges directly, but hands minute edges,
 * together with the capacities, to FeReserveBand.sized to get a percentage band. The with* methods
 * build replacements instead of mutating: they pre-order the untouched fields around the new value
 * and leave the final bounds to the constructor.
 */
package com.alsator.power;

/**
 * The three FE reserve-band edges of one station — recharge floor, discharge ceiling, healthy
 * level — stored in a per-station {@link Unit}, together with three capacities that are always
 * kept as percentages.
 */
public record FeBandSettings(Unit unit, int floor, int top, int healthy,
                             int capFloor, int capTop, int capHealthy) {

    /** The unit the band edges are stored in. */
    public enum Unit { MINUTES, PERCENT }

    /** The largest accepted edge, in minutes. */
    public static final int MAX_MINUTES = 100_000;

    public FeBandSettings {
        // A null unit is treated as minutes, so callers may pass null and still get a valid
        // record.
        if (unit == null) unit = Unit.MINUTES;
        int f;
        int t;
        int h;
        if (unit == Unit.PERCENT) {
            // Each upper edge is first capped, then raised to at least the edge below it, so order
            // wins over the cap. For example, percent floor 97, top 50, healthy 99 becomes 95, 95,
            // 99.
            f = Math.max(0, Math.min(95, floor));
            t = Math.max(f, Math.min(98, top));
            h = Math.max(t, Math.min(100, healthy));
        } else {
            f = Math.max(0, Math.min(MAX_MINUTES, floor));
            t = Math.max(f, Math.min(MAX_MINUTES, top));
            h = Math.max(t, Math.min(MAX_MINUTES, healthy));
        }
        // Capacities always use the percentage limits, whichever unit the edges are in.
        int cf = Math.max(0, Math.min(95, capFloor));
        int ct = Math.max(cf, Math.min(98, capTop));
        int ch = Math.max(ct, Math.min(100, capHealthy));
        floor = f;
        top = t;
        healthy = h;
        capFloor = cf;
        capTop = ct;
        capHealthy = ch;
    }

    /** Server side: derive the settings from the resolved band and the minute edges. */
    public static FeBandSettings server(FeReserveBand.Band band, FeReserveBand.Minutes minutes) {
        // Null inputs fall back to the defaults, so the result is always defined.
        FeReserveBand.Band b = band == null ? FeReserveBand.Band.DEFAULT : band;
        FeReserveBand.Minutes m = minutes == null ? FeReserveBand.Minutes.DEFAULT : minutes;
        return new FeBandSettings(Unit.MINUTES, m.floor(), m.ceiling(), m.healthy(),
                b.floorPct(), b.ceilingPct(), b.healthyPct());
    }

    /** The stored capacities as a band. */
    public FeReserveBand.Band caps() {
        return new FeReserveBand.Band(capFloor, capTop, capHealthy);
    }

    /** Resolve the edges to a percentage band; minute edges are sized through {@link FeReserveBand#sized}. */
    public FeReserveBand.Band band(int base, int peak, int magnitude, int leverage) {
        if (unit == Unit.PERCENT) {
            return new FeReserveBand.Band(floor, top, healthy);
        }
        return FeReserveBand.sized(caps(),
                new FeReserveBand.Minutes(floor, top, healthy), base, peak, magnitude, leverage);
    }

    /** One of the three edges, by index — 0 = floor, 1 = ceiling, 2 = healthy. */
    public int edge(int which) {
        // Any index other than 0 or 1, including negatives, returns healthy.
        return which == 0 ? floor : which == 1 ? top : healthy;
    }

    /** One of the three capacities, by index — 0 = floor, 1 = ceiling, 2 = healthy. */
    public int cap(int which) {
        return which == 0 ? capFloor : which == 1 ? capTop : capHealthy;
    }

    /** Edge {@code which} set to {@code value}, moving the other edges so the order floor ≤ ceiling ≤ healthy holds. */
    public FeBandSettings withEdge(int which, int value) {
        // The untouched edges are pushed past the new value instead of the value being rejected.
        // For example, edges 20, 30, 40 with edge 1 set to 10 give 10, 10, 40. The constructor
        // then clamps the new value itself, and an unknown index returns this unchanged.
        return switch (which) {
            case 0 -> new FeBandSettings(unit, value, Math.max(value, top),
                    Math.max(value, healthy), capFloor, capTop, capHealthy);
            case 1 -> new FeBandSettings(unit, Math.min(floor, value), value,
                    Math.max(value, healthy), capFloor, capTop, capHealthy);
            case 2 -> new FeBandSettings(unit, Math.min(floor, value), Math.min(top, value),
                    value, capFloor, capTop, capHealthy);
            default -> this;
        };
    }

    /** Capacity {@code which} set to {@code value}, moving the other capacities so their order holds. */
    public FeBandSettings withCap(int which, int value) {
        return switch (which) {
            case 0 -> new FeBandSettings(unit, floor, top, healthy, value,
                    Math.max(value, capTop), Math.max(value, capHealthy));
            case 1 -> new FeBandSettings(unit, floor, top, healthy,
                    Math.min(capFloor, value), value, Math.max(value, capHealthy));
            case 2 -> new FeBandSettings(unit, floor, top, healthy,
                    Math.min(capFloor, value), Math.min(capTop, value), value);
            default -> this;
        };
    }

    /** Switch unit, converting the edges through the given sizing values. */
    public FeBandSettings withUnit(Unit newUnit, int base, int peak, int magnitude, int leverage,
                                   FeReserveBand.Minutes endpoints) {
        if (newUnit == null || newUnit == unit) {
            return this;
        }
        if (newUnit == Unit.PERCENT) {
            // Converting to percent resolves the current band with the given sizing values and
            // takes its three percentages as the new edges. The capacities carry over unchanged.
            FeReserveBand.Band b = band(base, peak, magnitude, leverage);
            return new FeBandSettings(Unit.PERCENT, b.floorPct(), b.ceilingPct(), b.healthyPct(),
                    capFloor, capTop, capHealthy);
        }
        if (peak <= 0 || base <= 0) {
            // Nothing to translate a percentage against — fall back to the given (or default) minute edges.
            FeReserveBand.Minutes d = endpoints == null ? FeReserveBand.Minutes.DEFAULT : endpoints;
            return new FeBandSettings(Unit.MINUTES, d.floor(), d.ceiling(), d.healthy(),
                    capFloor, capTop, capHealthy);
        }
        return new FeBandSettings(Unit.MINUTES,
                minutesFor(floor, base, peak),
                minutesFor(top, base, peak),
                minutesFor(healthy, base, peak),
                capFloor, capTop, capHealthy);
    }

    /** The minute value of a percentage: {@code peak * pct / 100 / (magnitude * 1200)}, capped at {@link #MAX_MINUTES}. */
    public static int minutesFor(int pct, int peak, int magnitude) {
        // Non-positive input returns 0 before any division, so a zero magnitude never divides by
        // zero.
        if (pct <= 0 || peak <= 0 || magnitude <= 0) {
            return 0;
        }
        // Long arithmetic keeps peak * pct from overflowing int, and each division truncates.
        // Example: peak 240000, pct 50, magnitude 1 gives 12000000 / 100 = 120000, then 120000 /
        // 1200 = 100 minutes.
        long minutes = (long) peak * pct / 100 / ((long) magnitude * 1200);
        return (int) Math.min(MAX_MINUTES, minutes);
    }
}
