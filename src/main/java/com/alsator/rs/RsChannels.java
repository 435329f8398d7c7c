/*
 * Metric ids for Refined Storage network channels. itemMetricId turns an item name into a per-item
 * id under ITEM_PREFIX.
 */
package com.alsator.rs;

import java.util.Locale;

public final class RsChannels {

    public static final String STORED = "rs_stored";

    public static final String CAPACITY = "rs_capacity";

    public static final String FILL = "rs_fill";

    public static final String TYPES = "rs_types";

    public static final String FLUID = "rs_fluid";

    public static final String FLUID_TYPES = "rs_fluid_types";

    public static final String ENERGY = "rs_energy";

    public static final String ENERGY_PERCENT = "rs_energy_pct";

    public static final String PATTERNS = "rs_patterns";

    public static final String DISKS = "rs_disks";

    public static final String ONLINE = "rs_online";

    public static final String ITEM_PREFIX = "rsi_";

    private RsChannels() {
    }

    public static String itemMetricId(String itemName) {
        // A null name gives the bare prefix. The name is lowercased and every character outside
        // a-z and 0-9 becomes '_', so "minecraft:iron_ingot" becomes "rsi_minecraft_iron_ingot".
        // Names that differ only in other characters end up with the same id.
        String name = itemName == null ? "" : itemName.toLowerCase(Locale.ROOT);
        StringBuilder sb = new StringBuilder(ITEM_PREFIX.length() + name.length());
        sb.append(ITEM_PREFIX);
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            sb.append((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') ? c : '_');
        }
        return sb.toString();
    }
}
