/*
 * Turns the keyed float and flag snapshot that a SourceProbe.Unit exposes for three block families
 * into typed records: Pdu with nine Legs, Bank with three Feeds and three Circuits, and Meter.
 * Callers list the units of a family with pduUnits, bankUnits or meterUnits, then pass each one to
 * readPdu, readBank or readMeter. Every missing key falls back to a default, so a partial snapshot
 * still decodes. Counts and enum ordinals arrive as floats and are rounded. Each record keeps its
 * unit so history() can reach its time series, and adds derived checks and a one-sentence
 * diagnosis.
 */
package com.alsator.client.statspower;

import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.data.TimeSeriesStore;
import com.alsator.power.BatteryControllerPlan;
import com.alsator.power.BatteryOutputMode;
import com.alsator.power.FePriority;
import com.alsator.power.FeReserveReport;
import com.alsator.power.PduMode;
import com.alsator.statsmk3.page.SourceProbe;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Decodes the live snapshots of the three power-system blocks into small typed
 * records the pages can lay out without re-parsing keys.
 */
@OnlyIn(Dist.CLIENT)
public final class PowerReadings {

    /**
     * These family strings are what SourceProbe.byFamily matches against, so they must equal the
     * family names the probe reports.
     */
    public static final String FAMILY_PDU = "energy.pdu";
    public static final String FAMILY_BANK = "energy.battery_controller";
    public static final String FAMILY_METER = "fluid.flow_meter";

    private PowerReadings() {
    }

    // =========================================================================
    // Records
    // =========================================================================

    /** One of the panel's mains legs. */
    public record Leg(int index, String name, boolean wired, float demand, float served,
                      float rating, float state, int devices) {

        /**
         * The state float is a severity ladder: below 1 is healthy, 1 up to 2 is over capacity, 2
         * up to 3 is open, and 3 or more is tripped. Each predicate excludes the higher bands, so
         * for any ordinary value exactly one of the four holds.
         */
        public boolean tripped() {
            return state >= 3f;
        }

        public boolean open() {
            return state >= 2f && !tripped();
        }

        public boolean overCapacity() {
            return state >= 1f && !open() && !tripped();
        }

        public boolean healthy() {
            return state < 1f;
        }

        /** A short state word for the page. */
        public String stateLabel() {
            // Breaker states take priority over load. Demand of 0.5 or less reads as Idle. A
            // half-unit tolerance applies to the rest: with demand 100, served 99.6 reads Served,
            // while 99.4 reads Partial because 99.4 + 0.5 < 100.
            if (tripped()) return "Tripped";
            if (open()) return "Breaker off";
            if (overCapacity()) return "Over capacity";
            if (demand <= 0.5f) return "Idle";
            if (served + 0.5f < demand) return "Partial";
            return "Served";
        }

        /** Served draw as a fraction of the conductor rating. */
        public float loadFraction() {
            // Clamped to 0..1.4 so moderate overloads stay visible; for example, served 150 on
            // rating 100 gives 1.5, clamped to 1.4. A rating of zero or less returns 0 instead of
            // dividing.
            return rating <= 0f ? 0f : Math.max(0f, Math.min(1.4f, served / rating));
        }

        public float shortfall() {
            return Math.max(0f, demand - served);
        }
    }

    /** {@code energy.pdu}. */
    public record Pdu(SourceProbe.Unit unit, String label, BlockPos pos,
                      float stored, float capacity, float fillPct,
                      float input, float delivered, float net, float enduranceTicks,
                      float generation, float demand, float served, float budget,
                      float ceiling,
                      int devices, int servedDevices, int shedDevices,
                      PduMode mode, boolean surplus, boolean throughputLimited,
                      List<Leg> legs,
                      int[] tierTotal, int[] tierServed,
                      boolean reserveLinked, float reservePct, FeReserveReport.Stance stance,
                      float reserveAllowance, int upstreamSources, int reserveTanks,
                      int reserveDepth, boolean coreProtected) {

        public float shortfall() {
            return Math.max(0f, demand - served);
        }

        public float headroom() {
            // Unlike shortfall, this is not clamped and goes negative whenever served exceeds
            // generation.
            return generation - served;
        }

        public boolean shedding() {
            // A shortfall of 1 or less does not count as shedding by itself; any shed device does.
            return shedDevices > 0 || shortfall() > 1f;
        }

        public int wiredLegs() {
            int n = 0;
            // Counts all nine legs, including the back leg at index 8.
            for (Leg leg : legs) if (leg.wired()) n++;
            return n;
        }

        public TimeSeriesStore history(String key) {
            // The key is a raw snapshot key handed straight to the unit's store.
            return unit.store(key);
        }

        /**
         * The one sentence that explains the panel, or {@code null} when there
         * is nothing to report.
         */
        public String diagnosis() {
            // Checks run in priority order and only the first match is reported: throughput limit,
            // then tripped legs, then over-capacity legs, then shed devices, then reserve
            // rationing. Tripped legs get their own loop first, so a tripped later leg wins over
            // an earlier over-capacity one.
            if (throughputLimited) {
                return "Wiring is the limit, not generation — "
                        + PowerFmt.rate(ceiling) + " ceiling";
            }
            for (Leg leg : legs) {
                if (leg.tripped()) {
                    return leg.name() + " tripped — sustained overload threw the breaker";
                }
            }
            for (Leg leg : legs) {
                if (leg.overCapacity()) {
                    return leg.name() + " over capacity — "
                            + PowerFmt.rate(leg.served()) + " on a "
                            + PowerFmt.rate(leg.rating()) + " conductor";
                }
            }
            if (shedDevices > 0) {
                // Picks singular or plural; for example, 3 shed devices reads "3 devices shed —
                // short by" plus the formatted shortfall.
                return shedDevices + (shedDevices == 1 ? " device shed" : " devices shed")
                        + " — short by " + PowerFmt.rate(shortfall());
            }
            // stance is null when the reserve is unlinked or its ordinal was out of range, so the
            // null check must stay.
            if (reserveLinked && stance != null && stance.isRationing()) {
                return "Upstream reserve is " + stance.label().toLowerCase(Locale.ROOT)
                        + " — the controller is holding charge back, not the panel";
            }
            return null;
        }
    }

    /** One of the bank's three delivery circuits. */
    public record Circuit(int index, String name, float flow, float demand, float ceiling,
                          float floorPct, float critical, int devices, int panels,
                          BatteryControllerPlan.Reason reason, BatteryOutputMode mode,
                          FePriority tier) {

        /**
         * A null reason counts as wired here, because only UNWIRED is excluded.
         */
        public boolean wired() {
            return reason != BatteryControllerPlan.Reason.UNWIRED;
        }

        /** True when the reason marks this circuit as withheld. */
        public boolean withheld() {
            return reason != null && reason.isWithheld();
        }

        public boolean faulted() {
            // Any known reason other than SERVED, IDLE or UNWIRED counts as a fault, FLOOR and
            // SHED included. A null reason is neither faulted nor withheld.
            return reason != null
                    && reason != BatteryControllerPlan.Reason.SERVED
                    && reason != BatteryControllerPlan.Reason.IDLE
                    && reason != BatteryControllerPlan.Reason.UNWIRED;
        }

        public String reasonLabel() {
            return reason == null ? "—" : reason.label();
        }

        public float loadFraction() {
            // Same 0..1.4 clamp and zero-ceiling guard as Leg.loadFraction.
            return ceiling <= 0f ? 0f : Math.max(0f, Math.min(1.4f, flow / ceiling));
        }

        public float shortfall() {
            return Math.max(0f, demand - flow);
        }
    }

    /** One of the bank's three intake feeds. */
    public record Feed(int index, String name, float flow, int tanks, int sources) {
        public boolean wired() {
            // A feed counts as wired if it has any tank or source, or a flow above 0.5, even with
            // no tanks listed.
            return tanks > 0 || sources > 0 || flow > 0.5f;
        }
    }

    /** {@code energy.battery_controller}. */
    public record Bank(SourceProbe.Unit unit, String label, BlockPos pos,
                       float reserve, float capacity, float fillPct,
                       float generation, float delivered, float net, float enduranceTicks,
                       float bus, FeReserveReport.Stance stance, boolean managedDownstream,
                       List<Feed> feeds, List<Circuit> circuits) {

        public boolean charging() {
            // Net between -0.5 and 0.5 is a deadband: the bank is then neither charging nor
            // discharging.
            return net > 0.5f;
        }

        public boolean discharging() {
            return net < -0.5f;
        }

        public float totalDemand() {
            float sum = 0f;
            // Sums all three circuits; circuits with no demand key decode to 0 and add nothing.
            for (Circuit c : circuits) sum += c.demand();
            return sum;
        }

        public float totalShortfall() {
            float sum = 0f;
            for (Circuit c : circuits) sum += c.shortfall();
            return sum;
        }

        public TimeSeriesStore history(String key) {
            return unit.store(key);
        }

        /** Ticks until the reserve is replenished, or {@code -1} when it is not rising. */
        public float ticksToFull() {
            // Returns -1 unless net is above 0.5 and there is room left. For example, capacity
            // 1000, reserve 400 and net 20 give (1000 - 400) / 20 = 30 ticks.
            if (net <= 0.5f || capacity <= 0f || reserve >= capacity) return -1f;
            return (capacity - reserve) / net;
        }

        /** The single sentence that explains the bank, or {@code null}. */
        public String diagnosis() {
            // A circuit held by the floor is doing exactly what it was told.
            for (Circuit c : circuits) {
                // A floor hold on any circuit is reported before a shed on any circuit. After
                // those come the CRITICAL stance, then a fill under 15% while still discharging,
                // then CONSERVE.
                if (c.reason() == BatteryControllerPlan.Reason.FLOOR) {
                    return c.name() + " is under its " + PowerFmt.pct0(c.floorPct())
                            + " floor — policy, not a shortage";
                }
            }
            for (Circuit c : circuits) {
                if (c.reason() == BatteryControllerPlan.Reason.SHED) {
                    return c.name() + " shed — higher tiers took the whole reserve";
                }
            }
            if (stance == FeReserveReport.Stance.CRITICAL) {
                return "Below the reserve band — critical load only until the banks recover";
            }
            if (discharging() && fillPct < 15f) {
                return "Reserve nearly empty and still draining";
            }
            if (stance == FeReserveReport.Stance.CONSERVE) {
                return "Holding the band — living on generation, nothing new restored";
            }
            return null;
        }
    }

    /** {@code fluid.flow_meter}. */
    public record Meter(SourceProbe.Unit unit, String label, BlockPos pos,
                        float rate, float total, float direction, String fluidId, String fluidName) {

        public boolean flowing() {
            return rate > 0f;
        }

        public boolean known() {
            // readMeter decodes a missing fluid_id as an empty string, which this treats as
            // unknown.
            return fluidId != null && !fluidId.isEmpty();
        }

        /** −1 reverse, 0 idle, 1 forward. */
        public int sign() {
            // Readings within ±0.1 of zero count as idle.
            return direction > 0.1f ? 1 : direction < -0.1f ? -1 : 0;
        }

        public TimeSeriesStore history() {
            // The two history keys are the same keys readMeter reads rate and total from.
            return unit.store("flow_rate_mbt");
        }

        public TimeSeriesStore totalHistory() {
            return unit.store("flow_total_mb");
        }

        /** Buckets per minute, from the per-tick millibucket rate. */
        public float bucketsPerMinute() {
            // 20 ticks per second, 60 seconds per minute and 1000 millibuckets per bucket; for
            // example, 50 mB/t gives 50 × 1200 / 1000 = 60 buckets per minute.
            return rate * 20f * 60f / 1000f;
        }
    }

    // =========================================================================
    // Decoding
    // =========================================================================

    public static List<SourceProbe.Unit> pduUnits(StatsDisplayPanelBE be) {
        return SourceProbe.byFamily(be, FAMILY_PDU);
    }

    public static List<SourceProbe.Unit> bankUnits(StatsDisplayPanelBE be) {
        return SourceProbe.byFamily(be, FAMILY_BANK);
    }

    public static List<SourceProbe.Unit> meterUnits(StatsDisplayPanelBE be) {
        return SourceProbe.byFamily(be, FAMILY_METER);
    }

    public static boolean hasAny(StatsDisplayPanelBE be) {
        // May run all three family lookups; it stops at the first one that is not empty.
        return !pduUnits(be).isEmpty() || !bankUnits(be).isEmpty() || !meterUnits(be).isEmpty();
    }

    /**
     * A null unit gives a null record, so callers must check the result.
     */
    public static Pdu readPdu(SourceProbe.Unit u) {
        if (u == null) return null;

        // Eight mains legs plus the back leg at index 8.
        List<Leg> legs = new ArrayList<>(9);
        // Bit i of the mask marks leg i wired; for example, mask 5 (binary 101) wires legs 0 and
        // 2. A leg with a served key also counts as wired when its bit is clear.
        int wiredMask = Math.round(u.value("pdu_legs_wired", 0f));
        for (int i = 0; i < 9; i++) {
            String k = "pdu_leg" + i + "_";
            boolean wired = (wiredMask & (1 << i)) != 0 || u.has(k + "served");
            // Mains legs are named from 1, so index 0 is "Leg 1".
            String name = i == 8 ? "Back" : "Leg " + (i + 1);
            legs.add(new Leg(i, name,
                    wired,
                    u.value(k + "demand", 0f),
                    u.value(k + "served", 0f),
                    u.value(k + "ceiling", 0f),
                    u.value(k + "state", 0f),
                    Math.round(u.value(k + "devices", 0f))));
        }

        // The tier arrays are sized and indexed by FePriority ordinal, so key pdu_tier0 belongs to
        // the first constant. Constants with no key read 0.
        FePriority[] tiers = FePriority.values();
        int[] tierTotal = new int[tiers.length];
        int[] tierServed = new int[tiers.length];
        for (int i = 0; i < tiers.length; i++) {
            tierTotal[i] = Math.round(u.value("pdu_tier" + i + "_total", 0f));
            tierServed[i] = Math.round(u.value("pdu_tier" + i + "_served", 0f));
        }

        // The stance is decoded only when linked; otherwise it stays null whatever the stance key
        // holds.
        boolean linked = u.flag("pdu_reserve_linked");
        // Arguments are positional and mostly floats, so their order must match the record's
        // components exactly, or fields swap without any compile error. Mode defaults to ordinal 1
        // when absent.
        return new Pdu(u,
                u.label(),
                posOf(u),
                u.value("energy_stored", 0f),
                u.value("energy_capacity", 0f),
                u.value("energy_fill_pct", 0f),
                u.value("energy_input_rate", 0f),
                u.value("energy_output_rate", 0f),
                u.value("energy_net_rate", 0f),
                u.value("energy_endurance", 0f),
                u.value("pdu_generation", 0f),
                u.value("pdu_demand", 0f),
                u.value("pdu_served_demand", 0f),
                u.value("pdu_budget", 0f),
                u.value("pdu_ceiling", 0f),
                Math.round(u.value("pdu_devices", 0f)),
                Math.round(u.value("pdu_served_devices", 0f)),
                Math.round(u.value("pdu_shed_devices", 0f)),
                PduMode.byOrdinal(Math.round(u.value("pdu_mode", 1f))),
                u.flag("pdu_surplus"),
                u.flag("pdu_throughput_limited"),
                legs,
                tierTotal, tierServed,
                linked,
                u.value("pdu_reserve_pct", 0f),
                linked ? stanceOf(u.value("pdu_reserve_stance", -1f)) : null,
                u.value("pdu_reserve_allowance", 0f),
                Math.round(u.value("pdu_upstream_sources", 0f)),
                Math.round(u.value("pdu_reserve_tanks", 0f)),
                Math.round(u.value("pdu_reserve_depth", 0f)),
                u.flag("pdu_core_protected"));
    }

    public static Bank readBank(SourceProbe.Unit u) {
        if (u == null) return null;

        // The feeds are named Input A, B and C by character arithmetic on index 0 to 2.
        List<Feed> feeds = new ArrayList<>(3);
        for (int i = 0; i < 3; i++) {
            feeds.add(new Feed(i,
                    "Input " + (char) ('A' + i),
                    u.value("bank_in" + i + "_flow", 0f),
                    Math.round(u.value("bank_in" + i + "_tanks", 0f)),
                    Math.round(u.value("bank_in" + i + "_sources", 0f))));
        }

        BatteryControllerPlan.Reason[] reasons = BatteryControllerPlan.Reason.values();
        List<Circuit> circuits = new ArrayList<>(3);
        for (int i = 0; i < 3; i++) {
            String k = "bank_out" + i + "_";
            // A missing reason key gives -1, and any ordinal outside Reason.values() becomes a
            // null reason.
            int r = Math.round(u.value(k + "reason", -1f));
            // When their keys are absent, mode defaults to ordinal 0 and tier to ordinal 2.
            circuits.add(new Circuit(i,
                    "Output " + (i + 1),
                    u.value(k + "flow", 0f),
                    u.value(k + "demand", 0f),
                    u.value(k + "ceiling", 0f),
                    u.value(k + "floor", 0f),
                    u.value(k + "critical", 0f),
                    Math.round(u.value(k + "devices", 0f)),
                    Math.round(u.value(k + "panels", 0f)),
                    (r >= 0 && r < reasons.length) ? reasons[r] : null,
                    BatteryOutputMode.byOrdinal(Math.round(u.value(k + "mode", 0f))),
                    FePriority.byOrdinal(Math.round(u.value(k + "tier", 2f)))));
        }

        // Reads the same energy_* keys as readPdu, so fill, rates and endurance share meaning
        // across both records. The order is positional here too.
        return new Bank(u,
                u.label(),
                posOf(u),
                u.value("energy_stored", 0f),
                u.value("energy_capacity", 0f),
                u.value("energy_fill_pct", 0f),
                u.value("energy_input_rate", 0f),
                u.value("energy_output_rate", 0f),
                u.value("energy_net_rate", 0f),
                u.value("energy_endurance", 0f),
                u.value("bank_bus", 0f),
                stanceOf(u.value("bank_stance", -1f)),
                u.flag("bank_managed"),
                feeds,
                circuits);
    }

    public static Meter readMeter(SourceProbe.Unit u) {
        if (u == null) return null;
        String id = u.labelOf("fluid_id", "");
        return new Meter(u,
                u.label(),
                posOf(u),
                u.value("flow_rate_mbt", 0f),
                u.value("flow_total_mb", 0f),
                u.value("flow_direction", 0f),
                id,
                PowerFmt.prettyFluidId(id));
    }

    private static BlockPos posOf(SourceProbe.Unit u) {
        // The position is null when the unit carries no config.
        return u.config() == null ? null : u.config().getSourcePos();
    }

    private static FeReserveReport.Stance stanceOf(float level) {
        // The value is rounded before the bounds check. The -1 default and any out-of-range
        // ordinal both yield null rather than an exception.
        int i = Math.round(level);
        FeReserveReport.Stance[] values = FeReserveReport.Stance.values();
        return (i >= 0 && i < values.length) ? values[i] : null;
    }
}
