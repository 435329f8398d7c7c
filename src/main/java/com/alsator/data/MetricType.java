/*
 * Defines each kind of metric with a display name, a unit suffix and a description, and turns raw
 * float samples into display strings. formatValue picks a layout by comparing this against the
 * constants. It hands energy to formatEnergy and voltage and current to formatElectric, and both
 * of those scale by factors of 1000 and add a prefix. The store saves constants by name in NBT but
 * sends them over the network with FriendlyByteBuf.writeEnum, which writes the ordinal, so both
 * ends must share the same constant order.
 */
package com.alsator.data;

/**
 * Identifies the type of metric being tracked.
 * Used for labeling, unit conversion, and formatting.
 */
public enum MetricType {

    RPM("RPM", "rpm", "Rotations per minute"),

    STRESS_SU("Stress (SU)", "su", "Stress units used"),

    STRESS_PERCENT("Stress %", "%", "Percentage of network capacity used"),

    ITEMS_PER_MIN("Items/min", "items/min", "Item throughput per minute"),

    ITEMS_PER_SEC("Items/sec", "items/s", "Item throughput per second"),

    ITEMS_PER_HR("Items/hr", "items/hr", "Item throughput per hour"),

    ITEM_COUNT("Items", "", "Item count"),

    FILL_LEVEL("Fill Level", "%", "Container fill percentage"),

    FLUID_MB("Fluid (mB)", "mB", "Fluid amount in millibuckets"),

    FLUID_MB_PER_TICK("Flow Rate", "mB/t", "Fluid throughput per tick"),

    ENERGY_FE("Energy (FE)", "FE", "Forge Energy stored or transferred"),

    ENERGY_FE_PER_TICK("Energy Rate", "FE/t", "Forge Energy transferred per tick"),

    HEAT_LEVEL("Heat Level", "", "Boiler heat level"),

    ENGINE_COUNT("Engines", "", "Attached engine count"),

    WATER_SUPPLY("Water Supply", "mB/t", "Water supply rate"),

    REDSTONE_POWER("Redstone", "", "Redstone signal strength"),

    BURN_TIME("Burn Time", "t", "Fuel burn time in ticks"),

    VELOCITY("Velocity", "", "Adjusted signed velocity"),

    ANGLE_DEGREES("Angle", "\u00b0", "Angle in degrees"),

    BOOLEAN_FLAG("State", "", "On/Off state"),

    EFFICIENCY_SCORE("Efficiency", "/100", "Network efficiency score (0-100)"),

    /**
     * Ticks of runtime left at the current net drain.
     */
    ENDURANCE_TICKS("Endurance", "t", "Ticks of runtime left at the current net drain"),

    GENERIC("Value", "", "Generic numeric value"),

    /** Electric potential, formatted with SI prefixes. */
    VOLTAGE("Voltage", "V", "Electric potential, read off a voltmeter"),

    /** Electric current, formatted with SI prefixes. */
    CURRENT("Current", "A", "Electric current, read off an ammeter");

    private final String displayName;
    private final String unit;
    private final String description;

    MetricType(String displayName, String unit, String description) {
        this.displayName = displayName;
        this.unit = unit;
        this.description = description;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getUnit() {
        return unit;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Formats a value with appropriate precision and unit.
     */
    public String formatValue(float value) {
        // Percentages join value and unit without a space: 42.345 gives "42.3%".
        if (this == STRESS_PERCENT || this == FILL_LEVEL) {
            return String.format("%.1f%s", value, unit);
        }
        // RPM and item rates round to whole numbers with a space before the unit, so 59.6 as RPM
        // gives "60 rpm".
        if (this == RPM || this == ITEMS_PER_MIN || this == ITEMS_PER_SEC || this == ITEMS_PER_HR) {
            return String.format("%.0f %s", value, unit);
        }
        // Counts and redstone strength show the bare rounded number with no unit.
        if (this == ITEM_COUNT || this == ENGINE_COUNT || this == REDSTONE_POWER) {
            return String.format("%.0f", value);
        }
        if (this == BURN_TIME) {
            return String.format("%.0f %s", value, unit);
        }
        if (this == ENERGY_FE) {
            return formatEnergy(value, false);
        }
        if (this == ENERGY_FE_PER_TICK) {
            return formatEnergy(value, true);
        }
        if (this == VOLTAGE || this == CURRENT) {
            return formatElectric(value, unit);
        }
        // Magnitudes of 1000 or more switch to buckets: 2500 gives "2.5B", -1500 gives "-1.5B",
        // while 750 gives "750 mB".
        if (this == FLUID_MB || this == WATER_SUPPLY || this == FLUID_MB_PER_TICK) {
            if (Math.abs(value) >= 1000f) {
                return String.format("%.1fB", value / 1000f);
            }
            return String.format("%.0f %s", value, unit);
        }
        // Positive values get an explicit plus, negatives already carry a minus from the format,
        // and zero has no sign; 1.5 gives "+1.50".
        if (this == VELOCITY) {
            String sign = value > 0 ? "+" : "";
            return sign + String.format("%.2f", value);
        }
        if (this == ANGLE_DEGREES) {
            return String.format("%.1f%s", value, unit);
        }
        if (this == HEAT_LEVEL) {
            return String.format("Lvl %.0f", value);
        }
        if (this == ENGINE_COUNT) {
            return String.format("%.0f", value);
        }
        // Any value above 0.5 counts as on.
        if (this == BOOLEAN_FLAG) {
            return value > 0.5f ? "ON" : "OFF";
        }
        // The "/100" unit is not appended; 87.25 shows as "87.3".
        if (this == EFFICIENCY_SCORE) {
            return String.format("%.1f", value);
        }
        // Covers GENERIC and every constant not matched above; trim removes the trailing space
        // when the unit is empty, so 3 as GENERIC gives "3.0".
        return String.format("%.1f %s", value, unit).trim();
    }

    /**
     * Formats an electric quantity with SI prefixes (m / k / M) followed by
     * the {@code unit} symbol. Values below 0.0005 read as zero.
     */
    static String formatElectric(float value, String unit) {
        // Works on the magnitude and prepends the sign, so prefix choice is symmetric around zero.
        // Examples: 0.0123 A gives "12 mA", 2.5 V gives "2.5 V", 1500 V gives "1.50 kV"; 0.0004
        // falls under the cutoff and gives "0 A", with no prefix or sign.
        float a = Math.abs(value);
        String sign = value < 0 ? "-" : "";
        if (a < 0.0005f) return "0 " + unit;
        if (a >= 1_000_000f) return sign + String.format("%.2f M", a / 1_000_000f) + unit;
        if (a >= 1_000f) return sign + String.format("%.2f k", a / 1_000f) + unit;
        if (a >= 1f) return sign + String.format("%.1f ", a) + unit;
        return sign + String.format("%.0f m", a * 1_000f) + unit;
    }

    /**
     * Formats an energy value with k / M prefixes. Scaled values show one decimal place,
     * unscaled values none. Per-tick values get an explicit "+" for positive rates.
     */
    private static String formatEnergy(float value, boolean perTick) {
        // Scale and suffix use the same thresholds on the magnitude. Examples: 2,500,000 per tick
        // gives "+2.5M FE/t", 1234 stored gives "1.2k FE", -750 stored gives "-750 FE"; zero gets
        // no sign.
        float abs = Math.abs(value);
        String sign = (perTick && value > 0) ? "+" : (value < 0 ? "-" : "");
        float scaled = abs >= 1e6f ? abs / 1e6f : (abs >= 1e3f ? abs / 1e3f : abs);
        String suffix = abs >= 1e6f ? "M" : (abs >= 1e3f ? "k" : "");
        return sign + (abs >= 1e3f ? String.format("%.1f", scaled) : String.format("%.0f", scaled))
                + suffix + (perTick ? " FE/t" : " FE");
    }
}
