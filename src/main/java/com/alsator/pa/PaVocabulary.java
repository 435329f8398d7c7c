/*
 * Turns channel keys, metric types, block ids and source kinds into fixed spoken words for
 * announcement phrases. The measure word comes from the channel key when it carries _auto_,
 * otherwise from the metric type. unit and convertForSpeech give the matching unit word and scale
 * the number. Subject words come from the block id first and the source kind second. Every lookup
 * ends in a fallback word (level, machine or an empty string) instead of null.
 */
package com.alsator.pa;

import com.alsator.data.MetricType;
import com.alsator.util.InstrumentSourceHelper;

import java.util.Map;

/**
 * The fixed word vocabulary the dispatch phrases are built from: measure, unit and subject words.
 */
public final class PaVocabulary {

    private PaVocabulary() {}

    /** Channel key to spoken measure word. */
    private static final Map<String, String> MEASURES = Map.ofEntries(
            Map.entry("rpm", "speed"), Map.entry("abs_rpm", "speed"),
            Map.entry("generated_speed", "speed"), Map.entry("stored_rpm", "speed"),
            Map.entry("stress_pct", "stress"), Map.entry("stress_su", "stress"),
            Map.entry("capacity_su", "capacity"), Map.entry("remaining_su", "capacity"),
            Map.entry("output_su", "capacity"), Map.entry("overstressed", "stress"),
            Map.entry("fill_pct", "fill"), Map.entry("tank_fill", "fill"),
            Map.entry("fluid_amount", "level"), Map.entry("fluid_capacity", "capacity"),
            Map.entry("tank_capacity", "capacity"), Map.entry("stock_level", "stock"),
            Map.entry("stock_capacity", "capacity"), Map.entry("total_items", "stock"),
            Map.entry("item_capacity", "capacity"), Map.entry("unique_types", "stock"),
            Map.entry("charge_pct", "charge"), Map.entry("energy_stored", "charge"),
            Map.entry("energy_output_rate", "flow"), Map.entry("energy_net_rate", "flow"),
            Map.entry("heat_level", "temperature"), Map.entry("heat_pct", "temperature"),
            Map.entry("boiler_gauge", "temperature"), Map.entry("throughput", "throughput"),
            Map.entry("running", "level"), Map.entry("powered", "level"));

    /**
     * Which measure a channel is watching, as a vocabulary word.
     *
     * <p>If the channel contains {@code _auto_}, the measure is whatever follows it; otherwise
     * the measure falls back to the {@link MetricType}.</p>
     */
    public static String measureForChannel(String cue, MetricType type) {
        if (cue != null) {
            // Example: "pump_auto_fill_pct" yields the key "fill_pct", which measure turns into
            // "fill". Only the first "_auto_" counts, and a cue ending in "_auto_" gives an empty
            // key and so "level".
            int mark = cue.indexOf("_auto_");
            if (mark >= 0) return measure(cue.substring(mark + "_auto_".length()));
        }
        return measureOfType(type);
    }

    /** The measure word for a metric type, or {@code level} for the ones unnamed. */
    public static String measureOfType(MetricType type) {
        // Null and unlisted types are spoken as "level".
        if (type == null) return "level";
        return switch (type) {
            case RPM -> "speed";
            case STRESS_SU, STRESS_PERCENT -> "stress";
            case FILL_LEVEL, WATER_SUPPLY -> "fill";
            case FLUID_MB, FLUID_MB_PER_TICK -> "level";
            case ENERGY_FE -> "charge";
            case ENERGY_FE_PER_TICK -> "flow";
            case ITEMS_PER_MIN, ITEMS_PER_SEC, ITEMS_PER_HR -> "throughput";
            case ITEM_COUNT -> "stock";
            case HEAT_LEVEL, BURN_TIME -> "temperature";
            case ENDURANCE_TICKS -> "endurance";
            default -> "level";
        };
    }

    public static String measure(String channelKey) {
        // The null check must come first, because maps from Map.ofEntries throw on a null lookup.
        if (channelKey == null || channelKey.isEmpty()) return "level";
        // Checked before the table, so every key starting with item_ is "stock" whatever the table
        // holds.
        if (channelKey.startsWith("item_")) return "stock";
        return MEASURES.getOrDefault(channelKey, "level");
    }

    /** The unit word a metric type is spoken in, or empty if it has none. */
    public static String unit(MetricType type) {
        // An empty string means no unit. The "seconds" types pair with convertForSpeech, which
        // divides those two types by 20.
        if (type == null) return "";
        return switch (type) {
            case STRESS_SU -> "stress_units";
            case STRESS_PERCENT, FILL_LEVEL, EFFICIENCY_SCORE -> "percent";
            case ENERGY_FE -> "fe";
            case ENERGY_FE_PER_TICK -> "fe_per_tick";
            case FLUID_MB, FLUID_MB_PER_TICK -> "millibuckets";
            case WATER_SUPPLY -> "millibuckets";
            case ITEMS_PER_MIN, ITEMS_PER_SEC, ITEMS_PER_HR -> "per_minute";
            case RPM -> "rpm";
            case ANGLE_DEGREES -> "degrees";
            case BURN_TIME, ENDURANCE_TICKS -> "seconds";
            default -> "";
        };
    }

    /** The value in the unit actually spoken: durations in ticks become seconds. */
    public static double convertForSpeech(MetricType type, double value) {
        // Converts ticks to seconds at 20 ticks per second: 100 ticks is spoken as 5.0. Item rates
        // per second or per hour become per minute, matching their per_minute unit. Other types
        // pass through unchanged.
        if (type == MetricType.ENDURANCE_TICKS || type == MetricType.BURN_TIME) return value / 20.0;
        if (type == MetricType.ITEMS_PER_SEC) return value * 60.0;
        if (type == MetricType.ITEMS_PER_HR) return value / 60.0;
        return value;
    }

    public static String subject(InstrumentSourceHelper.SourceKind kind) {
        // KINETIC_SPEED shares the stress_network word with KINETIC_STRESS; null and unlisted
        // kinds are "machine".
        if (kind == null) return "machine";
        return switch (kind) {
            case KINETIC_STRESS, KINETIC_SPEED -> "stress_network";
            case ITEM_STORAGE -> "item_store";
            case FLUID_STORAGE -> "fluid_tank";
            case ENERGY_STORAGE -> "battery_bank";
            case POWER_GRID -> "power_grid";
            case BOILER -> "boiler";
            default -> "machine";
        };
    }

    /** The subject word for a binding's block id, falling back to the source kind. */
    public static String subjectForBlock(String blockId, InstrumentSourceHelper.SourceKind kind) {
        if (blockId == null) return subject(kind);
        // The substring tests run in this order and the first hit wins, so "alarm_panel" is
        // "alarm" and "battery_panel" is "panel". Only when nothing matches does the source kind
        // decide.
        if (blockId.contains("annunciator")
                || blockId.contains("alarm")
                || blockId.contains("klaxon")
                || blockId.contains("sentry")) return "alarm";
        if (blockId.contains("stats_display")
                || blockId.contains("panel")
                || blockId.contains("eink")) return "panel";
        if (blockId.contains("battery") || blockId.contains("capacitor")) return "battery_bank";
        if (blockId.contains("stressometer")
                || blockId.contains("speedometer")) return "stress_network";
        if (blockId.contains("boiler")) return "boiler";
        if (blockId.contains("tank") || blockId.contains("pump")) return "fluid_tank";
        if (blockId.contains("connector") || blockId.contains("pdu")
                || blockId.contains("dynamo")) return "power_grid";
        return subject(kind);
    }
}
