/*
 * Keeps the fixed table of Ponder scenes, each filed under one owning item with a label key and
 * the other items that share it. rows() turns a section's block list into one row per scene,
 * reusing a table row only when its owning item is in that list and inventing an unlabelled
 * single-item row otherwise. covers() answers from the whole table, whether or not the owning item
 * is present. Rows are immutable records, so equality is by value and duplicates collapse.
 */
package com.alsator.book.content;

import java.util.ArrayList;
import java.util.List;

/** The Ponder pairings, gathered in one place. */
public final class Scenes {

    /**
     * Prefix joined to every item id in the table, so ids compare equal to the full namespaced ids
     * callers pass in.
     */
    private static final String P = "create_stats:";

    /**
     * One scene: the item its row is filed under, the label key of the scene, and the other items that share the same scene.
     */
    public record Row(Section section, String itemId, String labelKey, List<String> alsoOn) {
        public Row {
            // List.copyOf makes the list unmodifiable and throws if it or any element is null.
            alsoOn = List.copyOf(alsoOn);
        }

        public boolean covers(String item) {
            // True for the owning item itself as well as for any item listed as sharing the scene.
            return itemId.equals(item) || alsoOn.contains(item);
        }
    }

    /**
     * Order matters: rows() takes the first matching row, so an item listed in two rows joins the
     * earlier one.
     */
    private static final List<Row> ROWS = List.of(
        new Row(Section.POWER, P + "surface_cable", "create_stats.ponder.fe_cables.header",
            List.of(P + "cable_tray", P + "bus_duct", P + "busbar_trunk")),
        new Row(Section.POWER, P + "capacitor_bank", "create_stats.ponder.fe_capacitor_bank.header", List.of()),
        new Row(Section.POWER, P + "fe_battery_controller", "create_stats.book.ponder.battery_controller", List.of()),
        new Row(Section.POWER, P + "power_connector", "create_stats.ponder.fe_wires.header",
            List.of(P + "advanced_power_connector", P + "industrial_power_connector", P + "copper_wire",
                P + "insulated_wire", P + "shielded_wire", P + "hv_line")),
        new Row(Section.POWER, P + "power_distribution_unit", "create_stats.book.ponder.pdu", List.of()),
        new Row(Section.POWER, P + "power_track", "create_stats.book.ponder.power_track", List.of(P + "section_insulator")),
        new Row(Section.POWER, P + "track_feeder", "create_stats.book.ponder.track_feeder", List.of()),
        new Row(Section.POWER, P + "current_collector", "create_stats.ponder.power_track_collector.header", List.of()),
        new Row(Section.POWER, P + "storm_coil", "create_stats.ponder.storm_coil.header", List.of()),
        new Row(Section.POWER, P + "spark_crown", "create_stats.ponder.spark_crown.header", List.of()),
        new Row(Section.POWER, P + "universal_power_coupler", "create_stats.ponder.universal_power_coupler.header", List.of()),
        new Row(Section.MACHINES, P + "seismic_scanner", "create_stats.book.ponder.seismic_scanner", List.of()),
        new Row(Section.TRANSPORT, P + "vcc_mk4_aerial", "create_stats.book.ponder.vcc_mk4_aerial", List.of()));

    private Scenes() {
    }

    /** Every pairing, in the order the book gathers them. */
    public static List<Row> all() {
        return ROWS;
    }

    /**
     * One row per scene for the given blocks. A block joins a known row only when that row's own item is among the blocks too;
     * otherwise it stands alone in a row without a label.
     */
    public static List<Row> rows(Section section, List<String> blocks) {
        List<Row> out = new ArrayList<>();
        for (String block : blocks) {
            // Example: blocks [cable_tray, surface_cable] both map to the surface_cable row
            // because surface_cable is present; blocks [cable_tray] alone yields a new row for
            // cable_tray with a null label.
            Row row = ROWS.stream().filter(r -> r.covers(block) && blocks.contains(r.itemId())).findFirst()
                .orElse(new Row(section, block, null, List.of()));
            // Record equality drops the repeat when several blocks map to the same scene, so
            // output keeps first-seen order with one row per scene.
            if (!out.contains(row)) out.add(row);
        }
        return out;
    }

    /** True when some pairing covers the item. */
    public static boolean covers(String item) {
        // Unlike rows(), this does not require the owning item to be present.
        return ROWS.stream().anyMatch(row -> row.covers(item));
    }
}
