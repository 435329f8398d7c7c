/*
 * Turns the client-side power readings of one stats display panel into a "power" JSON object for
 * the web UI. write opens the object, then writePdus, writeBanks and writeMeters each emit one
 * array (pdu, bank, flow) in that fixed order. Each writer reads a unit list from PowerReadings,
 * skips units whose reading is null, and writes scalar fields, nested arrays and sampled
 * histories. Shared helpers turn TimeSeriesStore histories into capped sample arrays and a
 * seconds-per-sample cadence, and build id and position strings. The methods keep no state and
 * write through the caller's WebJson, so each must be called where that writer accepts a named
 * member.
 */
package com.alsator.web;

import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.client.statspower.PowerReadings;
import com.alsator.data.TimeSeriesStore;
import com.alsator.power.FePriority;
import com.alsator.power.FeReserveReport;
import com.alsator.renderer.FluidPalette;
import com.alsator.statsmk3.page.SourceProbe;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * JSON mirror of the {@link PowerReadings} views for the web UI.
 *
 * <p>All sections are written inside one try/catch; if a unit throws, an {@code "error"} flag
 * is set and the power object is closed with whatever was already emitted.</p>
 */
@OnlyIn(Dist.CLIENT)
public final class WebPower {

    /** Number of bins in the flow-rate histogram. */
    private static final int HISTOGRAM_BINS = 14;
    /** Game ticks per second, for the second-based endurance values. */
    private static final float TPS = 20.0F;

    private WebPower() {}

    /**
     * Appends the full {@code "power":{...}} member (PDUs, banks, meters), guarded against
     * runtime exceptions.
     */
    public static void write(WebJson web, StatsDisplayPanelBE panel) {
        // The power object is opened before the try block, so the endObject below still runs and
        // the object is closed even when a section throws.
        web.name("power").beginObject();
        int depth = web.depth();
        try {
            // A null panel still yields all three keys, each as an empty array, because each
            // writer is handed an empty list instead of being skipped.
            writePdus(web, panel == null ? List.of() : PowerReadings.pduUnits(panel));
            writeBanks(web, panel == null ? List.of() : PowerReadings.bankUnits(panel));
            writeMeters(web, panel == null ? List.of() : PowerReadings.meterUnits(panel));
        } catch (RuntimeException unexpected) {
            // Only RuntimeException is caught, so checked failures and Errors still propagate. The
            // arrays and objects the failed section left open are closed first, so the flag lands
            // as a member of the power object.
            web.closeTo(depth);
            web.name("error").value(true); // keep delivering what did emit
        }
        web.endObject();
    }

    /** Empty keys for an unresolved panel. */
    public static void writeEmpty(WebJson web) {
        // Uses the same three keys as write (pdu, bank, flow), so the client reads one shape
        // whether or not a panel resolved.
        web.name("power").beginObject()
                .name("pdu").beginArray().endArray()
                .name("bank").beginArray().endArray()
                .name("flow").beginArray().endArray()
                .endObject();
    }

    // ── PDUs ───────────────────────────────────────────────────────────────

    private static void writePdus(WebJson web, List<SourceProbe.Unit> units) {
        web.name("pdu").beginArray();
        for (SourceProbe.Unit unit : units) {
            PowerReadings.Pdu pdu = PowerReadings.readPdu(unit);
            // Units with no PDU reading are dropped, so an index in the emitted array need not
            // match the unit's position in the input list.
            if (pdu == null) continue;
            web.beginObject();
            web.put("id", idOf(unit));
            web.put("label", pdu.label());
            web.put("pos", posOf(pdu.pos()));

            web.put("gen", pdu.generation());
            web.put("demand", pdu.demand());
            web.put("served", pdu.served());
            web.put("budget", pdu.budget());
            web.put("ceiling", pdu.ceiling());
            web.put("shortfall", pdu.shortfall());
            web.put("headroom", pdu.headroom());

            web.put("stored", pdu.stored());
            web.put("capacity", pdu.capacity());
            web.put("fill", pdu.fillPct());
            web.put("input", pdu.input());
            web.put("delivered", pdu.delivered());
            web.put("net", pdu.net());
            // Ticks become seconds at 20 ticks per second, so 1200 ticks is sent as 60.0.
            web.put("endurance", pdu.enduranceTicks() / TPS); // seconds
            // A PDU counts as draining only when net is below -0.5, so a small negative value such
            // as -0.3 still reads as not draining.
            web.put("draining", pdu.net() < -0.5F);

            web.put("devices", pdu.devices());
            web.put("servedDevices", pdu.servedDevices());
            web.put("shedDevices", pdu.shedDevices());

            // Mode + allocator state.
            web.put("mode", pdu.mode().getDisplayName());
            web.put("surplus", pdu.surplus());
            web.put("wiringLimited", pdu.throughputLimited());
            // A null diagnosis is sent as an empty string, so the member is always a string.
            web.put("diagnosis", pdu.diagnosis() == null ? "" : pdu.diagnosis());

            web.name("legs").beginArray();
            for (PowerReadings.Leg leg : pdu.legs()) {
                web.beginObject()
                        .put("i", leg.index()).put("name", leg.name()).put("wired", leg.wired())
                        .put("demand", leg.demand()).put("served", leg.served()).put("rating", leg.rating())
                        .put("devices", leg.devices()).put("state", leg.stateLabel())
                        .put("open", leg.open()).put("tripped", leg.tripped())
                        .put("over", leg.overCapacity())
                        .endObject();
            }
            web.endArray();

            web.name("tiers").beginArray();
            // Index tierTotal/tierServed alongside FePriority.values(), guarded so shorter
            // arrays don't overrun.
            FePriority[] tiers = FePriority.values();
            // Every priority tier is emitted even when the PDU arrays are shorter; for example,
            // with four tiers and a tierTotal of length 3, the fourth tier gets total 0 instead of
            // an index error.
            for (int t = 0; t < tiers.length; t++) {
                web.beginObject()
                        .put("name", tiers[t].getDisplayName())
                        .put("total", t < pdu.tierTotal().length ? pdu.tierTotal()[t] : 0)
                        .put("served", t < pdu.tierServed().length ? pdu.tierServed()[t] : 0)
                        .endObject();
            }
            web.endArray();

            FeReserveReport.Stance stance = pdu.stance();
            // A null stance still produces the full reserve object, with an empty label and blurb
            // and rationing false.
            web.name("reserve").beginObject()
                    .put("linked", pdu.reserveLinked()).put("pct", pdu.reservePct())
                    .put("stance", stance == null ? "" : stance.label())
                    .put("blurb", stance == null ? "" : stance.blurb())
                    .put("rationing", stance != null && stance.isRationing())
                    .put("allowance", pdu.reserveAllowance())
                    .put("sources", pdu.upstreamSources()).put("tanks", pdu.reserveTanks())
                    .put("depth", pdu.reserveDepth())
                    .put("core", pdu.coreProtected())
                    .endObject();

            // Sample cadence of the served-demand history.
            web.put("dt", cadence(pdu.history("pdu_served_demand")));

            // Each series sends at most 240 samples, or an empty array when its history is null or
            // has no samples.
            web.name("h").beginObject();
            series(web, "gen", pdu.history("pdu_generation"));
            series(web, "demand", pdu.history("pdu_demand"));
            series(web, "served", pdu.history("pdu_served_demand"));
            series(web, "fill", pdu.history("energy_fill_pct"));
            web.endObject();
            web.endObject();
        }
        web.endArray();
    }

    // ── Banks ──────────────────────────────────────────────────────────────

    private static void writeBanks(WebJson web, List<SourceProbe.Unit> units) {
        web.name("bank").beginArray();
        for (SourceProbe.Unit unit : units) {
            PowerReadings.Bank bank = PowerReadings.readBank(unit);
            if (bank == null) continue;
            web.beginObject();
            web.put("id", idOf(unit));
            web.put("label", bank.label());
            web.put("pos", posOf(bank.pos()));

            web.put("reserve", bank.reserve());
            web.put("capacity", bank.capacity());
            web.put("fill", bank.fillPct());
            web.put("gen", bank.generation());
            web.put("delivered", bank.delivered());
            web.put("net", bank.net());
            web.put("bus", bank.bus());
            web.put("charging", bank.charging());
            web.put("discharging", bank.discharging());
            web.put("endurance", bank.enduranceTicks() / TPS);             // seconds remaining
            // A negative ticksToFull is sent as -1.0; otherwise 400 ticks, for example, is sent as
            // 20.0 seconds.
            web.put("toFull", bank.ticksToFull() < 0.0F ? -1.0 : bank.ticksToFull() / TPS); // -1 = n/a
            web.put("demandTotal", bank.totalDemand());
            web.put("shortfall", bank.totalShortfall());
            web.put("managed", bank.managedDownstream());
            web.put("diagnosis", bank.diagnosis() == null ? "" : bank.diagnosis());

            // Allocator verdict: the named stance of the reserve.
            FeReserveReport.Stance stance = bank.stance();
            // A null stance gives empty strings and rationing false, the same defaults the PDU
            // reserve object uses.
            web.put("stance", stance == null ? "" : stance.label());
            web.put("stanceBlurb", stance == null ? "" : stance.blurb());
            web.put("rationing", stance != null && stance.isRationing());

            web.name("feeds").beginArray();
            for (PowerReadings.Feed feed : bank.feeds()) {
                web.beginObject()
                        .put("name", feed.name()).put("flow", feed.flow())
                        .put("tanks", feed.tanks()).put("sources", feed.sources())
                        .put("wired", feed.wired())
                        .endObject();
            }
            web.endArray();

            web.name("circuits").beginArray();
            // Each circuit object carries its current mode label and blurb and the display name of
            // its priority tier.
            for (PowerReadings.Circuit circuit : bank.circuits()) {
                web.beginObject()
                        .put("name", circuit.name()).put("flow", circuit.flow())
                        .put("demand", circuit.demand()).put("ceiling", circuit.ceiling())
                        .put("floor", circuit.floorPct()).put("critical", circuit.critical())
                        .put("devices", circuit.devices()).put("panels", circuit.panels())
                        .put("wired", circuit.wired())
                        .put("withheld", circuit.withheld()).put("faulted", circuit.faulted())
                        .put("reason", circuit.reasonLabel())
                        // Mode: what this circuit's rule does this moment.
                        .put("mode", circuit.mode().label())
                        .put("modeBlurb", circuit.mode().blurb())
                        .put("tier", circuit.tier().getDisplayName())
                        .endObject();
            }
            web.endArray();

            // Sample cadence (seconds) of the bank's net-rate history.
            web.put("dt", cadence(bank.history("energy_net_rate")));

            web.name("h").beginObject();
            series(web, "net", bank.history("energy_net_rate"));
            series(web, "soc", bank.history("energy_fill_pct"));
            series(web, "in", bank.history("energy_input_rate"));
            series(web, "out", bank.history("energy_output_rate"));
            web.endObject();
            web.endObject();
        }
        web.endArray();
    }

    // ── Flow meters ────────────────────────────────────────────────────────

    private static void writeMeters(WebJson web, List<SourceProbe.Unit> units) {
        web.name("flow").beginArray();
        for (SourceProbe.Unit unit : units) {
            PowerReadings.Meter meter = PowerReadings.readMeter(unit);
            if (meter == null) continue;
            // The rate history is fetched once and reused for the statistics, the cadence and the
            // rate series, so all three describe the same store.
            TimeSeriesStore rateHistory = meter.history();
            web.beginObject();
            web.put("id", idOf(unit));
            web.put("label", meter.label());
            web.put("pos", posOf(meter.pos()));
            web.put("rate", meter.rate());
            web.put("total", meter.total());
            web.put("dir", meter.sign());
            web.put("flowing", meter.flowing());
            web.put("bpm", meter.bucketsPerMinute());            // buckets/min
            web.put("fluidId", meter.fluidId());
            // Resolved fluid + its tint, so the web meter renders the same fluid as the block.
            web.put("fluid", meter.known() ? meter.fluidName() : "");
            // Only a known fluid gets a palette lookup; an unknown one gets a fixed fallback
            // color, so color is always present.
            web.putColor("color", meter.known()
                    ? FluidPalette.colorForFluidId(meter.fluidId())
                    : 0xFF5F6773);
            writeMeterStatistics(web, rateHistory);
            web.put("dt", cadence(rateHistory));
            web.name("h").beginObject();
            series(web, "rate", rateHistory);
            series(web, "total", meter.totalHistory());        // cumulative buckets
            web.endObject();
            web.endObject();
        }
        web.endArray();
    }

    /**
     * Summary of the flow history: duty (samples with flow), steadiness (100 minus the
     * coefficient of variation, clamped) and a {@link #HISTOGRAM_BINS}-bin rate histogram
     * scaled to the peak.
     */
    private static void writeMeterStatistics(WebJson web, TimeSeriesStore history) {
        // A null or empty history writes every statistic as zero and an empty bins array, so the
        // object has the same keys as the populated case.
        if (history == null || history.getSampleCount() < 1) {
            web.put("min", 0.0).put("avg", 0.0).put("max", 0.0).put("sd", 0.0)
                    .put("duty", 0.0).put("steady", 0.0).put("samples", 0)
                    .name("bins").beginArray().endArray();
            return;
        }
        float[] points = history.getData();
        float peak = history.getMax();
        float mean = history.getAverage();
        float spread = history.getStdDev();
        int flowing = 0;
        int[] bins = new int[HISTOGRAM_BINS];
        // The peak is floored at 1.0e-4, so a history whose peak is zero or negative never divides
        // by zero.
        float scale = Math.max(1.0e-4F, peak);
        for (float sample : points) {
            if (sample > 0.0F) flowing++;
            // Each sample goes to bin (int)(sample / peak × 13), clamped to 0..13. With peak 10, a
            // sample of 5 gives 6.5, which lands in bin 6. Only samples at the peak reach bin 13,
            // and negatives clamp to bin 0.
            bins[Math.max(0, Math.min(HISTOGRAM_BINS - 1, (int) (sample / scale * (HISTOGRAM_BINS - 1))))]++;
        }
        web.put("min", history.getMin());
        web.put("avg", mean);
        web.put("max", peak);
        web.put("sd", spread);
        web.put("samples", history.getSampleCount());
        // Duty is the percentage of samples strictly above zero; 30 flowing samples out of 120
        // gives 25.0.
        web.put("duty", points.length == 0 ? 0.0 : (100.0F * flowing / points.length));
        // Steadiness is 100 × (1 − sd/mean), with sd/mean capped at 1 and the result clamped to
        // 0..100. A mean of 10 with sd 2 gives 80, and any mean at or below zero gives 0.
        web.put("steady", mean <= 0.0F ? 0.0
                : Math.max(0.0F, Math.min(100.0F, 100.0F * (1.0F - Math.min(1.0F, spread / mean)))));
        web.name("bins").beginArray();
        for (int bin : bins) web.value(bin);
        web.endArray();
    }

    // ── History encoding ───────────────────────────────────────────────────

    /**
     * JSON array of a history's recent samples (a window of up to 240 points).
     */
    private static void series(WebJson web, String member, TimeSeriesStore store) {
        web.name(member).beginArray();
        if (store != null && store.getSampleCount() > 0) {
            // Only a window of up to 240 points is requested, and a null window still closes as an
            // empty array.
            float[] values = store.getDataWindow(240);
            if (values != null) for (float v : values) web.value(v);
        }
        web.endArray();
    }

    /** Real seconds per history sample for a series; 1.0 if there's no history yet. */
    private static double cadence(TimeSeriesStore store) {
        // Interval ticks are floored at 1 and divided by 20, so a 10-tick interval gives 0.5
        // seconds and a zero interval gives 0.05.
        return store == null ? 1.0 : Math.max(1, store.getSampleIntervalTicks()) / 20.0;
    }

    // ── Identity helpers ────────────────────────────────────────────────────

    private static String idOf(SourceProbe.Unit unit) {
        // A missing config and a missing source id both yield an empty id string.
        return unit.config() == null || unit.config().getSourceId() == null
                ? "" : unit.config().getSourceId();
    }

    private static String posOf(BlockPos pos) {
        // Formats as "x, y, z", for example "10, 64, -3"; a null position gives an empty string.
        return pos == null ? "" : pos.getX() + ", " + pos.getY() + ", " + pos.getZ();
    }
}
