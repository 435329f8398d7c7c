/*
 * Builds fixed sample readings for the capacitor bank and battery controller faces. The bank
 * reading is computed from configured capacity settings and one standard dynamo's flow, and
 * derives fill, net rate and time-to-full or time-to-empty from its own fields. The controller
 * reading copies values from the battery plates' view, turning its outputs into a lamp list.
 */
package com.alsator.book.specimen;

import com.alsator.book.content.Configs;
import com.alsator.power.BatteryControllerPlan;
import com.alsator.power.DynamoTier;
import com.alsator.power.FeBankMerge;
import com.alsator.power.ReserveProjection;

import java.util.List;

/**
 * Fixture readings for the two store faces: a capacitor bank computed
 * through {@link FeBankMerge}, and a battery controller read from
 * {@link BatteryPlates#view()}.
 */
public final class StoreFixtures {

    private StoreFixtures() {}

    /** The face ids the store spreads bind to. */
    public static final String BANK_FACE = "capacitor_bank.face";
    public static final String CONTROLLER_FACE = "fe_battery_controller.face";

    /**
     * A bank reading: block count, capacity, stored energy and the
     * in and out rates.
     */
    public record BankReading(int blocks, int capacity, int stored,
                              int in, int out) {

        /**
         * Never leaves 0..1, and a zero or negative capacity gives 0 rather than dividing by it.
         * For example, stored 150 of capacity 100 gives 1.
         */
        public float fill() {
            return capacity <= 0 ? 0f
                : Math.max(0f, Math.min(1f, stored / (float) capacity));
        }

        /** Net rate, positive charging. */
        public int rate() { return in - out; }

        /**
         * Ticks until full when charging or until empty when draining;
         * {@code -1} when the rate is zero or there is nothing left to
         * fill or drain.
         */
        public int enduranceTicks() {
            // Integer division drops the remainder: capacity 1000, stored 500 and a rate of 30
            // give 500 / 30 = 16 ticks.
            int r = rate();
            if (r > 0) {
                int free = capacity - stored;
                return free <= 0 ? -1 : free / r;
            }
            if (r < 0) {
                if (stored <= 0) return -1;
                return stored / -r;
            }
            return -1;
        }
    }

    /** A standard dynamo's flow at 256 rpm. */
    public static int dynamoFlow() {
        // Rounds to the nearest whole flow per tick at a fixed 256 rpm.
        return (int) Math.round(DynamoTier.STANDARD.fePerRpm() * 256.0);
    }

    public static BankReading bank() {
        // 27 merged blocks under the configured block capacity and exponent,
        // half full and charged by one standard dynamo.
        int k = 27;
        int cap = FeBankMerge.capacity(k, Configs.bankBlockCapacity(), Configs.bankMergeExponent());
        int flow = dynamoFlow();
        // cap / 2 rounds down for an odd capacity. With out fixed at 0 the net rate equals flow,
        // so enduranceTicks counts ticks to full.
        return new BankReading(k, cap, cap / 2, flow, 0);
    }

    /** A controller face reading. */
    public record ControllerReading(int capacity, int pct, int rate,
                                    int generation, int delivered,
                                    List<BatteryControllerPlan.Reason> lamps,
                                    ReserveProjection.Result outlook) {

        public ControllerReading {
            // Copies the lamps into an unmodifiable list so the reading does not change with the
            // caller's list; a null list or entry throws.
            lamps = List.copyOf(lamps);
        }
    }

    /** The controller reading built from the battery plates' view. */
    public static ControllerReading controller() {
        var v = BatteryPlates.view();
        List<BatteryControllerPlan.Reason> lit = new java.util.ArrayList<>();
        // One lamp per output, in the view's output order; duplicate reasons are kept.
        for (var o : v.outputs()) lit.add(o.reason());
        return new ControllerReading(
            v.capacity(), v.socPct(), v.reserveRate(),
            v.generation(), v.delivered(), lit, v.outlook());
    }
}
