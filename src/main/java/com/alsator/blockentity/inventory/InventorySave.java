/*
 * Serializes the inventory display's state into one NBT compound and rebuilds it into a fresh
 * Loaded holder. write stores a presence marker, hands the settings to InventorySettings.save,
 * then writes the feeders, the antenna tier name, the bin-card book, the chart arrays with the
 * pen, and the stall time only when one is set. read mirrors this key by key and restores each
 * section only when its tag is present, so missing sections keep the defaults Loaded starts with.
 * It then runs readLegacy when the marker is absent. The short keys such as "K" or "YC" are
 * matched only by string, so write and read must stay in step.
 */
package com.alsator.blockentity.inventory;

import com.alsator.antenna.AntennaTier;
import com.alsator.inventory.core.BinCardLedger;
import com.alsator.inventory.core.ChartHistory;
import com.alsator.inventory.core.FeederBook;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * Saves and loads the inventory display's persisted state: its settings, the feeders
 * it has heard, the bin-card book, the saved chart and the remembered pen.
 *
 * <p>Reading also accepts tags written before the inventory display marker existed.
 */
public final class InventorySave {

    private InventorySave() {
    }

    /** Writes every persisted field into the given tag. */
    public static void write(CompoundTag tag, InventorySettings settings, FeederBook feeders,
                             BinCardLedger ledger, ChartHistory chart, AntennaTier antenna,
                             String chartPenKey, long stallLastMovement) {
        // read tests only whether this key exists to decide legacy, never its value.
        tag.putInt("InventoryDisplay", 2);
        settings.save(tag);

        ListTag feederList = new ListTag();
        for (FeederBook.Entry e : feeders.entries()) {
            CompoundTag row = new CompoundTag();
            row.putString("Dim", e.dimension());
            row.putLong("Pos", e.pos());
            row.putLong("At", e.announced());
            feederList.add(row);
        }
        tag.put("Feeders", feederList);

        // A null tier is stored as NONE's serialized name, so the Antenna key is always written.
        tag.putString("Antenna", (antenna == null ? AntennaTier.NONE : antenna).getSerializedName());

        CompoundTag books = new CompoundTag();
        books.putInt("Today", ledger.today());
        books.putInt("Opened", ledger.openedDay());
        ListTag cards = new ListTag();
        for (BinCardLedger.Row r : ledger.export()) {
            CompoundTag row = new CompoundTag();
            row.putString("K", r.key());
            row.putLong("O", r.opening());
            row.putLong("R", r.received());
            row.putLong("I", r.issued());
            row.putLong("TI", r.todayIn());
            row.putLong("TO", r.todayOut());
            row.putLong("YI", r.yesterdayIn());
            row.putLong("YO", r.yesterdayOut());
            row.putLong("YC", r.yesterdayClose());
            row.putBoolean("Y", r.hasYesterday());
            cards.add(row);
        }
        books.put("Cards", cards);
        tag.put("Books", books);

        CompoundTag c = new CompoundTag();
        c.putLong("Last", chart.lastPeriod());
        // The three arrays are exported separately and handed back to ChartHistory.restore in the
        // same V, S, F order.
        c.putIntArray("V", chart.exportValues());
        c.putIntArray("S", chart.exportStamps());
        c.putByteArray("F", chart.exportFlags());
        // A null pen key is stored as an empty string, which read hands back as "" rather than
        // null.
        c.putString("Pen", chartPenKey == null ? "" : chartPenKey);
        tag.put("Chart", c);

        // Long.MIN_VALUE means no movement has been recorded yet.
        if (stallLastMovement != Long.MIN_VALUE) {
            // Leaving the key out lets read keep Loaded.stallLastMovement at its Long.MIN_VALUE
            // default, so the sentinel survives a round trip without being stored.
            tag.putLong("StallMoved", stallLastMovement);
        }
    }

    /** Everything read back from a tag, together. */
    public static final class Loaded {
        /**
         * Every field starts at a default that read overwrites only for sections present in the
         * tag, so a bare tag yields empty books, an empty chart and no pen.
         */
        public final InventorySettings settings = new InventorySettings();
        public final FeederBook feeders = new FeederBook();
        public final BinCardLedger ledger = new BinCardLedger();
        public final ChartHistory chart = new ChartHistory();
        public AntennaTier antenna = AntennaTier.NONE;
        public String penKey = "";
        /**
         * Same sentinel write uses for "no movement recorded", so an untouched value skips the
         * StallMoved key.
         */
        public long stallLastMovement = Long.MIN_VALUE;
        /** Set when the tag has no inventory display marker. */
        public boolean legacy;
        /** Legacy bridge link to carry across, or {@code null} if it had none. */
        public Long legacyLinkPos;
    }

    /**
     * Reads the sections in the same order write stores them; legacy handling runs last.
     */
    public static Loaded read(CompoundTag tag) {
        Loaded out = new Loaded();
        // Decided first but acted on last, so readLegacy's writes to settings override what
        // settings.load produced.
        out.legacy = !tag.contains("InventoryDisplay");

        out.settings.load(tag);

        // The type check skips a Feeders key holding anything other than a list; each element is
        // read as a compound row.
        if (tag.contains("Feeders", Tag.TAG_LIST)) {
            ListTag list = tag.getList("Feeders", Tag.TAG_COMPOUND);
            List<FeederBook.Entry> entries = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                CompoundTag row = list.getCompound(i);
                entries.add(new FeederBook.Entry(row.getString("Dim"),
                        row.getLong("Pos"), row.getLong("At")));
            }
            out.feeders.restore(entries);
        }

        // Runs even when the key is missing, in which case getString yields an empty name for
        // byName.
        out.antenna = AntennaTier.byName(tag.getString("Antenna"));

        if (tag.contains("Books", Tag.TAG_COMPOUND)) {
            CompoundTag books = tag.getCompound("Books");
            ListTag cards = books.getList("Cards", Tag.TAG_COMPOUND);
            List<BinCardLedger.Row> rows = new ArrayList<>();
            for (int i = 0; i < cards.size(); i++) {
                CompoundTag row = cards.getCompound(i);
                rows.add(new BinCardLedger.Row(row.getString("K"), row.getLong("O"),
                        row.getLong("R"), row.getLong("I"),
                        row.getLong("TI"), row.getLong("TO"),
                        row.getLong("YI"), row.getLong("YO"),
                        row.getLong("YC"), row.getBoolean("Y")));
            }
            // A Books compound without Today or Opened hands restore 0 for those days, since
            // getInt returns 0 for a missing key.
            out.ledger.restore(books.getInt("Today"), books.getInt("Opened"), rows);
        }

        if (tag.contains("Chart", Tag.TAG_COMPOUND)) {
            CompoundTag c = tag.getCompound("Chart");
            out.chart.restore(c.getLong("Last"),
                    c.getIntArray("V"), c.getIntArray("S"), c.getByteArray("F"));
            // The pen is only read inside the Chart section, so a tag without a chart keeps penKey
            // at "".
            out.penKey = c.getString("Pen");
        }
        if (tag.contains("StallMoved")) {
            // Without the key the Long.MIN_VALUE default stays, matching write's skipped case.
            out.stallLastMovement = tag.getLong("StallMoved");
        }

        if (out.legacy) {
            readLegacy(tag, out);
        }
        return out;
    }

    /**
     * Called only for tags without the marker and after settings.load, so its assignment to
     * settings replaces the loaded value.
     */
    private static void readLegacy(CompoundTag tag, Loaded out) {
        // A bridge link carries over, unless it was the smart observer.
        boolean bridged = "BRIDGE".equals(tag.getString("SourceMode"))
                && tag.contains("BridgeCandidatePos")
                && !"SMART_OBSERVER".equals(tag.getString("BridgeKind"));
        if (bridged) {
            // The long is boxed into legacyLinkPos; otherwise the field stays null.
            out.legacyLinkPos = tag.getLong("BridgeCandidatePos");
        }
        // The structure mode carries over only if it was explicitly configured.
        if (tag.getBoolean("DieselStructureModeConfigured")) {
            // Without the configured flag, the structure mode read by settings.load is kept.
            out.settings.dieselMulti = tag.getBoolean("DieselMultiStructureMode");
        }
    }
}
