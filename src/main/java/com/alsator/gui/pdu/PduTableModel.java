/*
 * Turns a flat list of branch devices into the rows of the PDU tree table. A Filter decides which
 * devices survive. build puts the survivors into buckets keyed by a label chosen by Group and
 * orders the buckets by a rank for that grouping. It then emits each bucket's GroupRow header
 * followed by its DeviceRows, sorted by Sort. Status merges a device's storage flag, lock, reason
 * and shed flag into one displayable state, used both as a group key and as a sort key. Every
 * method is static, and each build call returns a fresh list without keeping state.
 */
package com.alsator.gui.pdu;

import com.alsator.blockentity.PowerDistributionUnitBE;
import com.alsator.power.FeLock;
import com.alsator.power.FePriority;
import com.alsator.power.PduReason;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The pure logic behind the tree table: grouping devices into level-2
 * aggregation rows, sorting, and the device search filter.
 *
 * <p>Pure Java over {@link PowerDistributionUnitBE.BranchDevice} records - no Minecraft
 * imports.
 */
public final class PduTableModel {

    private PduTableModel() {}

    /** How the level-2 aggregation rows are grouped. */
    public enum Group {
        TIER,
        TYPE,
        STATUS,
        LEG
    }

    /** How devices are ordered within (and across) groups. */
    public enum Sort {
        NAME("Device"),
        TIER("Tier"),
        DRAW("Draw"),
        STATUS("State"),
        LEG("Leg");

        private final String label;

        Sort(String label) {
            this.label = label;
        }

        public String label() {
            return label;
        }
    }

    /** Roll-up device status. */
    public enum Status {
        /** Shed by its tier policy this tick. */
        SHED("Shed"),
        /** Breaker open. */
        BREAKER("Breaker open"),
        /** Held off pending its dwell. */
        HOLDING("Holding"),
        /** Running normally. */
        RUNNING("Running"),
        /** Explicitly switched off via a forced FE mode. */
        OFF("Off"),
        /** Downstream storage node (battery / vault). */
        STORAGE("Storage");

        private final String label;

        Status(String label) {
            this.label = label;
        }

        public String label() {
            return label;
        }

        /**
         * The checks run in a fixed order: storage, then a forced-off lock, then breaker-open,
         * then awaiting dwell, and only then the shed flag. So a storage node is always STORAGE,
         * and a forced-off device whose reason is BREAKER_OPEN still reads OFF. The order of the
         * constants also sets the STATUS group and sort order through ordinal(), so SHED ranks
         * first and STORAGE last.
         */
        public static Status of(PowerDistributionUnitBE.BranchDevice d) {
            if (d.isStorage()) {
                return STORAGE;
            }
            // An explicitly forced controller is a deliberate choice - show it as
            // "Off" rather than letting it read as a transient hold or a shed.
            if (d.lock() == FeLock.FORCE_OFF) {
                return OFF;
            }
            if (d.reason() == PduReason.BREAKER_OPEN) {
                return BREAKER;
            }
            if (d.reason() == PduReason.AWAITING_DWELL) {
                return HOLDING;
            }
            return d.shed() ? SHED : RUNNING;
        }

        /** True for shed, breaker-open, or off. */
        public boolean isDark() {
            return this == SHED || this == BREAKER || this == OFF;
        }
    }

    /**
     * The view filters, packaged so they travel together. {@link #NONE} is the
     * unfiltered view; {@code withLeg} narrows by electrical leg.
     */
    public record Filter(String search, boolean shedOnly, FePriority tier, int leg) {

        /** "Show all legs" sentinel for {@link #leg}. */
        public static final int ANY_LEG = -1;

        /**
         * NONE passes every check in matches, and isEmpty returns true for it.
         */
        public static final Filter NONE = new Filter("", false, null, ANY_LEG);

        public Filter {
            // A null search becomes the empty string, so matchesSearch and isEmpty can call string
            // methods on it; every withX copy passes through here too.
            search = search == null ? "" : search;
        }

        /**
         * Each withX method returns a new Filter with one field changed, so callers must keep the
         * returned value.
         */
        public Filter withSearch(String s) {
            return new Filter(s, shedOnly, tier, leg);
        }

        public Filter withShedOnly(boolean s) {
            return new Filter(search, s, tier, leg);
        }

        public Filter withTier(FePriority t) {
            return new Filter(search, shedOnly, t, leg);
        }

        public Filter withLeg(int l) {
            return new Filter(search, shedOnly, tier, l);
        }

        public boolean isEmpty() {
            return search.isEmpty() && !shedOnly && tier == null && leg == ANY_LEG;
        }
    }

    /** One rendered table row - either a level-2 aggregation header or a device. */
    public sealed interface Row permits GroupRow, DeviceRow {}

    /** Aggregation header: {@code served/total} and total draw, and a {@code stored/capacity} fill bar for storage groups. */
    public record GroupRow(String label, int total, int served, int totalDraw, boolean storage, int stored, int capacity)
            implements Row {

        /** Non-storage group (no fill bar). */
        public GroupRow(String label, int total, int served, int totalDraw) {
            this(label, total, served, totalDraw, false, 0, 0);
        }

        /** Storage groups only: how full the combined buffer is, {@code 0..1}. */
        public float fill() { return capacity <= 0 ? 0f : Math.min(1f, (float) stored / capacity); }
    }

    /** One device row. */
    public record DeviceRow(PowerDistributionUnitBE.BranchDevice device) implements Row {}

    /** Shed-only and device-name match, across every tier and leg. */
    public static boolean matches(PowerDistributionUnitBE.BranchDevice d, String query, boolean shedOnly) {
        // The short overloads wrap their arguments in a Filter with ANY_LEG, so they never narrow
        // by leg.
        return matches(d, new Filter(query, shedOnly, null, Filter.ANY_LEG));
    }

    /** Convenience overload that also applies a priority-tier filter. */
    public static boolean matches(PowerDistributionUnitBE.BranchDevice d, String query, boolean shedOnly, FePriority tier) {
        return matches(d, new Filter(query, shedOnly, tier, Filter.ANY_LEG));
    }

    /** {@code true} if {@code d} survives all active filters: priority tier, leg, shed-only, and device-name query (case-insensitive). A null {@code tier} means "show every tier"; {@link Filter#ANY_LEG} means "show every leg". */
    public static boolean matches(PowerDistributionUnitBE.BranchDevice d, Filter f) {
        // The leg test runs before the storage branch, so a leg filter also hides storage nodes on
        // other legs.
        if (f.leg() != Filter.ANY_LEG && d.leg() != f.leg()) {
            return false;
        }
        // Example: a filter with any tier set hides every storage node, even one whose name
        // matches the search.
        if (d.isStorage()) {
            // A buffer has no priority tier and is never shed, so any tier or shed
            // filter hides it; otherwise the name search still applies.
            return (f.tier() == null && !f.shedOnly()) && matchesSearch(d, f.search());
        }
        if (f.tier() != null && d.priority() != f.tier()) {
            return false;
        }
        if (f.shedOnly() && !d.shed()) {
            return false;
        }
        return matchesSearch(d, f.search());
    }

    private static boolean matchesSearch(PowerDistributionUnitBE.BranchDevice d, String query) {
        if (query == null || query.isEmpty()) {
            return true;
        }
        // Case-insensitive substring match on label(), not name(). Locale.ROOT keeps the
        // lowercasing independent of the player's locale. Example: the query "FAN" matches the
        // label "Encased Fan".
        return d.label().toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT));
    }

    /**
     * Builds the flat row list: each non-empty group header followed by its
     * matching devices (sorted within the group). A header is emitted only if at
     * least one of its devices survives the filter.
     */
    public static List<Row> build(List<PowerDistributionUnitBE.BranchDevice> devices,
                                  Group group, Sort sort, boolean reverse, String query, boolean shedOnly) {
        return build(devices, group, sort, reverse, new Filter(query, shedOnly, null, Filter.ANY_LEG));
    }

    /** Priority-tier-aware overload. */
    public static List<Row> build(List<PowerDistributionUnitBE.BranchDevice> devices,
                                  Group group, Sort sort, boolean reverse, String query, boolean shedOnly, FePriority tier) {
        return build(devices, group, sort, reverse, new Filter(query, shedOnly, tier, Filter.ANY_LEG));
    }

    /** Full overload with a priority-tier filter and an electrical-leg filter. */
    public static List<Row> build(List<PowerDistributionUnitBE.BranchDevice> devices,
                                  Group group, Sort sort, boolean reverse, Filter f) {
        // LinkedHashMap keeps a deterministic insertion order; we re-order the
        // group keys explicitly below for the semantic groupings.
        Map<String, List<PowerDistributionUnitBE.BranchDevice>> buckets = new LinkedHashMap<>();
        // Each bucket keeps the rank of the first device that lands in it; putIfAbsent stops later
        // devices from overwriting it.
        Map<String, Integer> groupRank = new LinkedHashMap<>();
        for (PowerDistributionUnitBE.BranchDevice d : devices) {
            // Filtering happens before bucketing, so a group whose devices all fail the filter
            // gets no key and no header.
            if (!matches(d, f)) {
                continue;
            }
            String key = groupLabel(d, group);
            buckets.computeIfAbsent(key, k -> new ArrayList<>()).add(d);
            groupRank.putIfAbsent(key, groupRank(d, group));
        }

        List<String> keys = new ArrayList<>(buckets.keySet());
        // Every TYPE bucket has rank 0, so TYPE groups are ordered alphabetically, ignoring case.
        // Other groupings order by rank and use the label only to break ties.
        if (group == Group.TYPE) {
            keys.sort(String.CASE_INSENSITIVE_ORDER);
        } else {
            // Example for TIER: the storage rank equals FePriority.values().length, one past the
            // last ordinal, so the "Storage" header always lands after every tier header.
            keys.sort(Comparator.<String>comparingInt(groupRank::get)
                    .thenComparing(String.CASE_INSENSITIVE_ORDER));
        }

        // reverse flips the whole comparator, including DRAW's comparator, which is already
        // descending; so DRAW with reverse lists the smallest draw first. List.sort is stable, so
        // devices that compare equal keep their input order.
        Comparator<PowerDistributionUnitBE.BranchDevice> devCmp = comparator(sort);
        if (reverse) {
            devCmp = devCmp.reversed();
        }

        List<Row> rows = new ArrayList<>();
        for (String key : keys) {
            List<PowerDistributionUnitBE.BranchDevice> members = buckets.get(key);
            members.sort(devCmp);
            // live counts the members that are neither storage nor dark; it becomes the served
            // figure in non-storage headers.
            int live = 0;
            int draw = 0;
            // Storage groups roll up their combined buffer for the fill bar instead of
            // a meaningless served/total count.
            int stored = 0;
            int capacity = 0;
            boolean isStorage = false;
            // Draw is summed over every member, storage included. If any member is storage, the
            // whole group gets a storage header.
            for (PowerDistributionUnitBE.BranchDevice m : members) {
                if (m.isStorage()) {
                    isStorage = true;
                    stored += m.stored();
                    capacity += m.capacity();
                } else if (!m.isDark()) {
                    live++;
                }
                draw += m.draw();
            }
            if (isStorage) {
                // Storage headers report served equal to total and carry the summed stored and
                // capacity for fill(). Example: stored 300 of capacity 1200 gives 0.25, and
                // capacity 0 gives 0.
                rows.add(new GroupRow(key, members.size(), members.size(), draw, true, stored, capacity));
            } else {
                // Example: three members with one dark gives total 3 and served 2.
                rows.add(new GroupRow(key, members.size(), live, draw));
            }
            for (PowerDistributionUnitBE.BranchDevice m : members) {
                rows.add(new DeviceRow(m));
            }
        }
        return rows;
    }

    /** Number of device rows in {@code rows} (excluding headers). */
    public static int deviceCount(List<Row> rows) {
        // Counts only DeviceRow entries, so on a list from build the result equals the number of
        // devices that passed the filter.
        int n = 0;
        for (Row r : rows) {
            if (r instanceof DeviceRow) {
                n++;
            }
        }
        return n;
    }

    private static String groupLabel(PowerDistributionUnitBE.BranchDevice d, Group group) {
        return switch (group) {
            // TIER buckets use the priority's display name as both key and header text; every
            // storage node shares a single "Storage" bucket.
            case TIER -> d.isStorage() ? "Storage" : d.priority().getDisplayName();
            case TYPE -> d.name();
            case STATUS -> Status.of(d).label();
            case LEG -> PduLegRow.name(d.leg());
        };
    }

    /**
     * Each rank is stored against its bucket label and decides that header's position. For LEG the
     * leg number is itself the rank, so legs appear in numeric order.
     */
    private static int groupRank(PowerDistributionUnitBE.BranchDevice d, Group group) {
        return switch (group) {
            // Storage sorts after every priority tier.
            case TIER -> d.isStorage() ? FePriority.values().length : d.priority().ordinal();
            case TYPE -> 0;
            case STATUS -> Status.of(d).ordinal();
            case LEG -> d.leg();
        };
    }

    static Comparator<PowerDistributionUnitBE.BranchDevice> comparator(Sort sort) {
        return switch (sort) {
            case NAME -> Comparator.comparing(PowerDistributionUnitBE.BranchDevice::name, String.CASE_INSENSITIVE_ORDER);
            // Storage sorts after every priority tier.
            case TIER -> Comparator.comparingInt(d -> d.isStorage() ? FePriority.values().length : d.priority().ordinal());
            // reversed() makes DRAW descending by default: draws of 5, 40 and 12 sort as 40, 12,
            // 5.
            case DRAW -> Comparator.comparingInt(PowerDistributionUnitBE.BranchDevice::draw).reversed();
            case STATUS -> Comparator.comparingInt(d -> Status.of(d).ordinal());
            case LEG -> Comparator.comparingInt(PowerDistributionUnitBE.BranchDevice::leg);
        };
    }
}
