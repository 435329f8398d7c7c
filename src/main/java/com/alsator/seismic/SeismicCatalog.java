/*
 * Turns survey ids into display and sorting data. An id is one of the two fixed tags, VOIDS and
 * LIQUIDS, or an ore tag under ORE_PREFIX. For an ore tag, the part after the prefix is the ore
 * path, which keys both the mineral table and the densest-layer table. Every lookup checks the
 * fixed tags first, then the mineral table, then a fallback. compare orders veins by impedance.
 * bandMissed uses the densest layers to tell whether a survey's vertical band can reach an ore's
 * richest depth.
 */
package com.alsator.seismic;

import java.util.Locale;
import java.util.Map;

/**
 * What the seismic survey knows about the things it finds: ore minerals, voids and liquids, with their
 * labels, colours, acoustic impedances and densest layers.
 */
public final class SeismicCatalog {

    private SeismicCatalog() {
    }

    public static final String VOIDS = "create_stats:voids";
    public static final String LIQUIDS = "create_stats:liquids";
    /**
     * For example, "c:ores/coal" has the ore path "coal".
     */
    public static final String ORE_PREFIX = "c:ores/";

    // Liquid kinds for LIQUIDS veins.
    public static final int KIND_LAVA = 0;
    /**
     * The kind only matters for LIQUIDS, and any value other than KIND_LAVA is treated as water.
     */
    public static final int KIND_WATER = 1;

    public record Mineral(String mineral, double impedance, int colour) {
    }

    // Ore path → mineral name, impedance (MRayl) and swatch colour.
    private static final Map<String, Mineral> KNOWN = Map.ofEntries(
            Map.entry("coal", new Mineral("coal", 3.2, 0xB4B4B4)),
            Map.entry("lapis", new Mineral("lazurite", 12.0, 0x4F7BF0)),
            Map.entry("quartz", new Mineral("quartz", 16.0, 0xF2ECE4)),
            Map.entry("copper", new Mineral("chalcopyrite", 23.0, 0xE88A55)),
            Map.entry("zinc", new Mineral("sphalerite", 22.7, 0xB9D8CC)),
            Map.entry("emerald", new Mineral("beryl", 25.0, 0x2EE57A)),
            Map.entry("redstone", new Mineral("cinnabar", 25.5, 0xFF3B30)),
            Map.entry("tin", new Mineral("cassiterite", 48.0, 0xD9D2C8)),
            Map.entry("lead", new Mineral("galena", 28.0, 0x9A9FC8)),
            Map.entry("silver", new Mineral("native silver", 37.8, 0xE6EEF5)),
            Map.entry("nickel", new Mineral("pentlandite", 25.0, 0xD8D0A0)),
            Map.entry("uranium", new Mineral("uraninite", 53.0, 0x9BE35A)),
            Map.entry("iron", new Mineral("magnetite", 38.3, 0xE3B596)),
            Map.entry("diamond", new Mineral("diamond", 61.6, 0x63F0F2)),
            Map.entry("gold", new Mineral("native gold", 62.5, 0xFFE44A))
    );

    public static boolean isOre(final String id) {
        // At least one character must follow the prefix, so the bare prefix is not an ore and
        // orePath gives "" for it.
        return id != null && id.startsWith(ORE_PREFIX) && id.length() > ORE_PREFIX.length();
    }

    public static String orePath(final String id) {
        return isOre(id) ? id.substring(ORE_PREFIX.length()) : "";
    }

    public static Mineral mineral(final String id) {
        // Non-ore ids become the path "", which is not a key, so the result is null, the same as
        // for an unmapped ore such as netherite_scrap.
        return KNOWN.get(orePath(id));
    }

    /** Acoustic impedance in MRayl. Unknown ids get +inf so they sort last. */
    public static double impedance(final String id) {
        // The fixed tags are tested before the mineral lookup because neither begins with
        // ORE_PREFIX.
        if (VOIDS.equals(id)) return 0.0004;   // ~air
        if (LIQUIDS.equals(id)) return 1.5;    // ~water
        final Mineral mineral = mineral(id);
        return mineral == null ? Double.POSITIVE_INFINITY : mineral.impedance();
    }

    /** Upper-case display name of a vein. */
    public static String veinLabel(final String id, final int kind) {
        if (VOIDS.equals(id)) return "VOID";
        if (LIQUIDS.equals(id)) return kind == KIND_LAVA ? "LAVA" : "WATER";
        final String path = orePath(id);
        if (path.equals("netherite_scrap")) return "DEBRIS";
        // For example, "c:ores/nether_gold" becomes "NETHER GOLD". A non-ore id other than the
        // fixed tags gives an empty label.
        return path.replace('/', ' ').replace('_', ' ').toUpperCase(Locale.ROOT);
    }

    public static int colour(final String id, final int kind) {
        if (VOIDS.equals(id)) return 0x7FD8FF;
        if (LIQUIDS.equals(id)) return kind == KIND_LAVA ? 0xFF8A1E : 0x4A86F0;
        final Mineral mineral = mineral(id);
        if (mineral != null) return mineral.colour();
        final String path = orePath(id);
        if (path.equals("netherite_scrap")) return 0xC0866E;
        // Unknown ores get a colour taken from the hash of their path, so each keeps the same
        // colour on every run.
        return hashColour(path);
    }

    /** Detail line under the name: the mineral and its impedance. */
    public static String subLabel(final String id) {
        if (VOIDS.equals(id)) return "air, ~0 MRayl";
        if (LIQUIDS.equals(id)) return "water 1.5, lava 6.8 MRayl";
        final Mineral mineral = mineral(id);
        // With no mineral known, the raw id itself becomes the detail line.
        if (mineral == null) return id;
        // The impedance is printed with no decimals, so zinc at 22.7 shows as "sphalerite, 23
        // MRayl".
        return String.format(Locale.ROOT, "%s, %.0f MRayl", mineral.mineral(), mineral.impedance());
    }

    /** Sort order: ascending by impedance, id as tiebreak. */
    public static int compare(final String a, final String b) {
        final int primary = Double.compare(impedance(a), impedance(b));
        // Ties fall back to the id, for example emerald and nickel at 25.0. All unknown ids share
        // +inf, so they sort last and in id order among themselves.
        return primary != 0 ? primary : a.compareTo(b);
    }

    // Densest Y layer of each known ore; unmapped ores make no claim.
    private static final Map<String, Integer> DENSEST = Map.ofEntries(
            Map.entry("coal", 96),
            Map.entry("copper", 48),
            Map.entry("iron", 16),
            Map.entry("gold", -16),
            Map.entry("lapis", 0),
            Map.entry("redstone", -59),
            Map.entry("diamond", -59),
            Map.entry("emerald", 232),
            Map.entry("netherite_scrap", 15)
    );

    /** The densest layer of the ore, or null if unknown. */
    public static Integer densest(final String id) {
        // The result is null for non-ore ids and for ores missing from the table, such as tin.
        return DENSEST.get(orePath(id));
    }

    /** The lowest layer of the surveyed bowl: {@code depth} below {@code topY}. */
    public static int bowlBottom(final int topY, final int gravimeterDepth) {
        // There is no clamping, so a depth of 0 puts the bottom at topY itself.
        return topY - gravimeterDepth;
    }

    /**
     * Whether the ore's densest layer lies outside the band from the bowl bottom up to just below
     * {@code topY}. Ores with no known densest layer never miss.
     */
    public static boolean bandMissed(final String id, final int topY, final int gravimeterDepth) {
        final Integer densest = densest(id);
        // The band runs from bowlBottom up to topY - 1, both ends included. With topY 64 and depth
        // 80 the band is -16..63. Iron at 16 lies inside it. Diamond at -59 misses below and
        // emerald at 232 misses above.
        return densest != null && (densest < bowlBottom(topY, gravimeterDepth) || densest > topY - 1);
    }

    // Unknown ore → a stable colour from an FNV-1a hash of its path, turned into a hue.
    static int hashColour(final String s) {
        // This is the FNV-1a offset basis and prime. The int multiply wraps modulo 2^32, as Java
        // int arithmetic does.
        int h = 0x811C9DC5;
        for (int i = 0; i < s.length(); i++) {
            h = (h ^ s.charAt(i)) * 0x01000193;
        }
        // Sixteen bits from the middle of the hash give a hue in [0, 1).
        final double hue = ((h >>> 8) & 0xFFFF) / 65536.0;
        final double sat = 0.62, val = 1.0;
        // This is an HSV-to-RGB conversion at saturation 0.62 and value 1. Region is the hue
        // sextant 0..5, and pp, qq and tt are the low, falling and rising channels. Because hue
        // stays below 1, region never reaches 6.
        final int region = (int) (hue * 6);
        final double frac = hue * 6 - region;
        final double pp = val * (1 - sat);
        final double qq = val * (1 - sat * frac);
        final double tt = val * (1 - sat * (1 - frac));
        final double[] rgb = switch (region % 6) {
            case 0 -> new double[] {val, tt, pp};
            case 1 -> new double[] {qq, val, pp};
            case 2 -> new double[] {pp, val, tt};
            case 3 -> new double[] {pp, qq, val};
            case 4 -> new double[] {tt, pp, val};
            default -> new double[] {val, pp, qq};
        };
        // The channels are packed as 0xRRGGBB. With value 1, one channel is always 255 and none
        // falls below round(0.38 × 255) = 97.
        return (int) Math.round(rgb[0] * 255) << 16 | (int) Math.round(rgb[1] * 255) << 8 | (int) Math.round(rgb[2] * 255);
    }
}
