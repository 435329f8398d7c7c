/*
 * Builds the client-side model behind the storage dashboard from a display panel block entity.
 * boardsOf walks the probe units of the Refined Storage family and makes one Board per unit, using
 * that unit's synced network state. Each state row becomes a Stock that carries its resolved
 * ItemStack, a display name and the unit's per-item series store. Item stacks are resolved through
 * the item registry and cached in a static map, and misses are cached as well. The series helpers
 * use the row's window series when it has more than one point, and otherwise fall back to the
 * per-item store capped at 180 seconds.
 */
package com.alsator.statsmk3.page;

import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.data.TimeSeriesStore;
import com.alsator.data.WindowedTrend;
import com.alsator.rs.RsChannels;
import com.alsator.rs.RsNetworkState;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

/**
 * Readings for the Refined Storage family: controller boards (label / online / state) and the
 * stock rows joined to each item's own series, read through the {@link WindowedTrend} windows.
 */
@OnlyIn(Dist.CLIENT)
public final class RsReadings {
    /** Source family key of Refined Storage units. */
    public static final String FAMILY = "storage.refined_storage";

    private RsReadings() {}

    /** One controller: its decoded state plus its stock rows. */
    public record Board(String label, boolean online, RsNetworkState state, List<Stock> stock) {
        public static final Board NONE = new Board("Storage Network", false, null, List.of());
        public boolean hasState() { return state != null; }
    }

    /** One stocked item: the decoded row, its icon, and its own series store. */
    public record Stock(String itemId, ItemStack stack, String name, long amount,
                        RsNetworkState.Row row, TimeSeriesStore store) {
        /**
         * These readings all return zero or empty when the stock has no decoded row.
         */
        public long delta(WindowedTrend.Window w) { return row == null ? 0 : row.deltaFor(w); }
        public float spread(WindowedTrend.Window w) { return row == null ? 0f : row.spreadFor(w); }
        public int coverageSeconds(WindowedTrend.Window w) { return row == null ? 0 : row.coverageFor(w); }
        /** Volatility as a fraction of the current amount. */
        public float relativeSpread(WindowedTrend.Window w) {
            // For example, a spread of 50 on an amount of 1000 gives 0.05, and a zero or negative
            // amount gives 0.
            return amount <= 0 ? 0f : spread(w) / amount;
        }
        /** Items per minute over the covered part of the window. */
        public float perMinute(WindowedTrend.Window w) {
            int coverageSeconds = coverageSeconds(w);
            // For example, a delta of 120 over 30 covered seconds gives 120 * 60 / 30 = 240 per
            // minute.
            return coverageSeconds <= 0 ? 0f : delta(w) * 60f / coverageSeconds;
        }
        public float[] series(WindowedTrend.Window w) { return row == null ? new float[0] : row.seriesFor(w); }
        public boolean hasSeries() { return row != null && row.hasSeries(); }
    }

    public static List<Board> boardsOf(StatsDisplayPanelBE be) {
        List<Board> boards = new ArrayList<>();
        // A null panel yields an empty, mutable list rather than null.
        if (be == null) return boards;

        for (SourceProbe.Unit unit : SourceProbe.byFamily(be, FAMILY)) {
            RsNetworkState state = be.getRsNetwork(unit.config() == null ? "" : unit.config().getSourceId());
            String user = unit.config() == null ? "" : unit.config().getUserLabel();
            // Falls back to the probe flag when no synced state is present.
            boolean online = state != null ? state.online() : unit.flag("rs_online");
            // A null or empty user label falls back to the same default name as Board.NONE.
            boards.add(new Board(user != null && !user.isEmpty() ? user : "Storage Network",
                online, state, stockOf(unit, state)));
        }
        return boards;
    }

    public static boolean any(StatsDisplayPanelBE be) {
        // Builds the full board list, stock rows included, just to test whether it is empty.
        return !boardsOf(be).isEmpty();
    }

    private static List<Stock> stockOf(SourceProbe.Unit unit, RsNetworkState state) {
        List<Stock> out = new ArrayList<>();
        // Without synced state there are no rows, so a board that is online only by the probe flag
        // shows no stock.
        if (state == null) return out;
        for (RsNetworkState.Row row : state.rows()) {
            ItemStack stack = stackOf(row.itemId());
            // Items that resolve use their hover name, and unknown ids get a title-cased form of
            // the id.
            String name = stack == null ? prettyId(row.itemId()) : stack.getHoverName().getString();
            out.add(new Stock(row.itemId(), stack, name, row.amount(), row,
                unit == null ? null : unit.store(RsChannels.itemMetricId(row.itemId()))));
        }
        return out;
    }

    /**
     * The stock item promoted to the hero reading: the focused item when it is still stocked,
     * else the first row. Null only for an empty list.
     */
    public static Stock hero(List<Stock> stock, String focusId) {
        if (stock.isEmpty()) return null;
        if (focusId != null && !focusId.isEmpty()) {
            for (var s : stock) if (s.itemId().equals(focusId)) return s;
        }
        return stock.get(0);
    }

    /** Resolved stacks cached by namespaced item id. */
    private static final Map<String, ItemStack> STACK_CACHE = new ConcurrentHashMap<>();
    /** Sentinel for ids that do not resolve, so the miss is cached too. */
    private static final ItemStack MISSING = missingSentinel();

    @Nullable
    private static ItemStack missingSentinel() {
        try { return ItemStack.EMPTY; }
        catch (RuntimeException | LinkageError e) { return null; }
    }

    @Nullable
    public static ItemStack stackOf(String namespacedId) {
        if (namespacedId == null || namespacedId.isEmpty()) return null;
        ItemStack cached = STACK_CACHE.get(namespacedId);
        // ConcurrentHashMap cannot hold nulls, so a miss is stored as the sentinel and turned back
        // into null here.
        if (cached != null) return cached == MISSING ? null : cached;
        ItemStack resolved = null;
        try {
            // Parse or registry failures leave resolved null, so bad ids are cached as misses and
            // never retried.
            ResourceLocation loc = ResourceLocation.tryParse(namespacedId);
            Item item = loc == null ? null : BuiltInRegistries.ITEM.getOptional(loc).orElse(null);
            resolved = item == null ? null : new ItemStack(item);
        } catch (RuntimeException | LinkageError ignored) {
        }
        try { STACK_CACHE.put(namespacedId, resolved == null ? MISSING : resolved); }
        catch (RuntimeException | LinkageError ignored) { /* sentinel may be unavailable: miss uncached */ }
        return resolved;
    }

    /** "minecraft:iron_ingot" → "Iron Ingot" for ids that do not resolve to a stack. */
    public static String prettyId(String namespacedId) {
        int colon = namespacedId.indexOf(':');
        // An id without a colon is used whole, so "stone" becomes "Stone".
        String path = colon < 0 ? namespacedId : namespacedId.substring(colon + 1);
        StringBuilder out = new StringBuilder(path.length());
        boolean upper = true;
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            if (c == '_') c = ' ';
            out.append(upper ? Character.toUpperCase(c) : c);
            // Only the character after an underscore or space is upper-cased, and all other
            // characters keep their case.
            upper = c == ' ';
        }
        return out.toString();
    }

    /** The shape series for a stock row and window, falling back to the item's own store. */
    public static float[] seriesFor(Stock s, WindowedTrend.Window w) {
        var fine = s.series(w);
        // A single point cannot form a shape, so one or fewer points fall through to the store.
        if (fine.length > 1) return fine;
        TimeSeriesStore store = s.store();
        if (store == null || store.getSampleCount() < 2) return new float[0];
        // The store fallback spans at most 180 seconds, whatever the window length.
        return store.getDataForTimeScale(Math.min(w.spanSeconds(), 180));
    }

    /** Time span covered by {@link #seriesFor}. */
    public static int coveredSeconds(Stock s, WindowedTrend.Window w) {
        // This makes the same choice as seriesFor, so the span it reports matches the series
        // drawn. For example, with no fine series, a window spanning 3600 seconds and a store
        // holding 90 seconds, it gives min(90, min(3600, 180)) = 90.
        if (s.series(w).length > 1) return s.coverageSeconds(w);
        TimeSeriesStore store = s.store();
        if (store == null || store.getSampleCount() < 2) return 0;
        return Math.min(store.getDurationSeconds(), Math.min(w.spanSeconds(), 180));
    }
}
