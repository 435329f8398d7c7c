/*
 * Derives cable, wire and connector transfer rates from PowerConnectorBE's base rate and formats
 * rates and amounts for display. Every rate method calls base() at call time, so a change to the
 * base rate reaches all tiers together.
 */
package com.alsator.power;

import com.alsator.blockentity.PowerConnectorBE;

import java.util.Locale;

/**
 * Shared transfer rates for cables, wires and connectors, all derived from one
 * base rate. Rates are per tick; buffer amounts carry the bare FE unit.
 */
public final class FeRates {
    private FeRates() {}

    public static int base() { return PowerConnectorBE.baseTransferRate(); }
    public static int cable(CableTier tier) { return tier.rate(base()); }
    public static int indoorCable() { return IndoorCable.rate(base()); }
    public static int wire(WireTier tier) { return base() * tier.multiplier(); }

    /**
     * Scales {@code load} against {@code gauge} into a step of at most {@code shallow},
     * never below 1; 0 if any argument is not positive.
     */
    public static int loadStep(int load, int gauge, int shallow) {
        if (load <= 0 || gauge <= 0 || shallow <= 0) return 0;
        // The product is taken in long so it cannot overflow. Load 50, gauge 200 and shallow 8
        // give 50 * 8 / 200 = 2. Load 500 gives 20, which is capped to 8. Load 1 with gauge 1000
        // gives 0, which is raised to 1.
        return Math.max(1, (int) Math.min(shallow, (long) load * shallow / gauge));
    }

    public static int connector(ConnectorTier tier) { return base() * tier.multiplier(); }

    /**
     * The connector's tier rate, capped by what can reach it: the summed rates of the
     * feeding wires plus the controller supply. With no feed at all the tier rate stands.
     */
    public static int connectorThroughput(int channels, ConnectorTier tier, Iterable<WireTier> feed) {
        return connectorThroughput(channels, tier, feed, 0);
    }

    public static int connectorThroughput(int channels, ConnectorTier tier, Iterable<WireTier> feed, int controllerSupply) {
        // Example: 4 channels on a tier with multiplier 8 give 32. Feeding wires with multipliers
        // 2 and 3 prove 8 + 12 = 20, so the result is 20. Null wires are skipped and do not count
        // as upstream, so a feed of only nulls with no controller supply leaves 32.
        int tierRate = channels * tier.multiplier();
        int provenCap = Math.max(0, controllerSupply);
        boolean hasUpstream = controllerSupply > 0;
        for (WireTier wire : feed) {
            if (wire == null) continue;
            hasUpstream = true;
            provenCap = plus(provenCap, channels * wire.multiplier());
        }
        return hasUpstream ? Math.min(tierRate, provenCap) : tierRate;
    }

    /** Saturating addition, clamped to {@code 0..Integer.MAX_VALUE}. */
    public static int plus(int a, int b) {
        long sum = (long) a + b;
        // For example, Integer.MAX_VALUE + 1 stays at MAX_VALUE, and -5 + 2 becomes 0.
        return sum > Integer.MAX_VALUE ? Integer.MAX_VALUE : sum < 0L ? 0 : (int) sum;
    }

    public static String perTick(int rate) {
        // The root locale keeps the comma grouping fixed, so 12345 prints as "12,345 FE/t".
        // Negative rates show as 0.
        return String.format(Locale.ROOT, "%,d FE/t", Math.max(0, rate));
    }

    public static String amount(int energy) {
        return String.format(Locale.ROOT, "%,d FE", Math.max(0, energy));
    }
}
