/*
 * Turns a stats display panel's live state into one JSON string for a browser view. `of` guards
 * `build`, which checks the panel, picks its settings, reads the visible channels once and then
 * writes the sections in a fixed order: header, panel, style, layout, auto, lamps, channels and
 * power. `unavailable` writes the same top-level keys with neutral values, so a client sees one
 * shape whether or not data was read. Every helper appends to a single shared `WebJson` builder in
 * sequence, so each must close every object or array it opens before the next helper runs.
 */
package com.alsator.web;

import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.data.MetricType;
import com.alsator.data.TimeSeriesStore;
import com.alsator.statsmk3.Mk3PanelBlockEntity;
import com.alsator.statsmk3.Mk3Settings;
import com.alsator.statsmk3.layout.Mk3Layout;
import com.alsator.statsmk3.layout.Tile;
import com.alsator.statsmk3.ui.Tokens;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Builds the JSON snapshot for the web display. It reads the panel's visible
 * channels, the touchscreen's {@link Mk3Settings} and the per-channel
 * {@link TimeSeriesStore}, and writes JSON.
 *
 * <p>{@link #of} returns a self-contained "no data" document rather than
 * throwing, so a failure while reading renders as an empty panel page.
 */
@OnlyIn(Dist.CLIENT)
public final class WebSnapshot {

    /** Payload version. */
    public static final int VERSION = 1;

    /** Hard ceiling on a per-channel history array. */
    public static final int HISTORY_CAP = 240;

    /**
     * Ticks per second, used to turn a sample interval in ticks into seconds for "dt"; for
     * example, an interval of 10 ticks is written as 0.5.
     */
    private static final float TPS = 20f;

    private WebSnapshot() {
    }

    /** The document for a live panel, or {@link #unavailable} if anything throws. */
    public static String of(StatsDisplayPanelBE be, long timestamp) {
        // Only RuntimeException is caught, so Errors still propagate. Any half-written builder
        // from `build` is dropped because `unavailable` starts a new one.
        try {
            return build(be, timestamp);
        } catch (RuntimeException e) {
            // Any failure while reading yields the unavailable document.
            return unavailable("This panel could not be read this instant.", timestamp);
        }
    }

    /** A document that says there's nothing to show, with sane style defaults. */
    public static String unavailable(String reason, long timestamp) {
        WebJson j = new WebJson();
        j.beginObject();
        j.put("v", VERSION);
        j.put("t", timestamp);
        j.put("ok", false);
        // A null reason is written as an empty string, so "reason" is always a string.
        j.put("reason", reason == null ? "" : reason);
        // These placeholder values fill the same keys that `writePanel` writes for a live panel.
        j.name("panel").beginObject()
                .put("name", "No panel").put("status", "NO DATA")
                .putColor("statusColor", 0xFF5F6773)
                .put("range", "").put("rangeSeconds", 0)
                .put("mode", "INSTRUMENTS").put("station", "").put("pos", "").endObject();
        // A fresh Mk3Settings supplies the default colours, grid and glass, and later the defaults
        // for the auto section.
        writeStyle(j, new Mk3Settings());
        j.name("layout").beginObject().put("cols", 0).put("rows", 0).put("preset", "")
                .name("tiles").beginArray().endArray().endObject();
        writeAuto(j, new Mk3Settings());
        j.name("lamps").beginArray();
        // Six slots, the same count `writeLamps` writes, all 0, which means dark.
        for (int i = 0; i < 6; i++) j.value(0);
        j.endArray();
        j.name("channels").beginArray().endArray();
        // The power section comes from WebPower's empty variant, paired with `WebPower.write` in
        // `build`.
        WebPower.writeEmpty(j);
        j.endObject();
        return j.toString();
    }

    // ---------------------------------------------------------------- build

    private static String build(StatsDisplayPanelBE be, long timestamp) {
        // A null or removed panel gives the unavailable document with its own reason instead of
        // being read.
        if (be == null || be.isRemoved()) {
            return unavailable("The panel this was serving is gone.", timestamp);
        }
        // Only Mk3PanelBlockEntity carries settings. Any other panel uses defaults, so its range,
        // layout and lamp pins all come from a new Mk3Settings.
        Mk3Settings s = be instanceof Mk3PanelBlockEntity mk3 ? mk3.mk3Settings() : new Mk3Settings();
        // The list is fetched once and reused, so the status, the lamps and the channel entries
        // all describe the same channels.
        List<StatsDisplayPanelBE.DataChannel> channels = channelsOf(be);

        boolean anyAlert = false;
        // `|=` keeps the flag true once any channel is alerting, and `writePanel` turns that into
        // the ALERT status.
        for (StatsDisplayPanelBE.DataChannel c : channels) anyAlert |= isAlerting(c);

        WebJson j = new WebJson();
        j.beginObject();
        j.put("v", VERSION);
        j.put("t", timestamp);
        j.put("ok", true);
        j.put("reason", "");

        // The order of these calls sets the order of keys in the output object.
        writePanel(j, be, s, channels, anyAlert);
        writeStyle(j, s);
        writeLayout(j, s.layout);
        writeAuto(j, s);
        writeLamps(j, s, channels);

        j.name("channels").beginArray();
        // The settings' time range limits how much history each channel sends.
        for (StatsDisplayPanelBE.DataChannel c : channels) writeChannel(j, c, s.timeRangeSeconds);
        j.endArray();

        WebPower.write(j, be);

        j.endObject();
        return j.toString();
    }

    private static void writePanel(WebJson j, StatsDisplayPanelBE be, Mk3Settings s,
                                   List<StatsDisplayPanelBE.DataChannel> channels, boolean anyAlert) {
        String status;
        int statusColor;
        // An empty list always gives NO DATA, and otherwise ALERT beats LIVE. The colours are ARGB
        // with full alpha.
        if (channels.isEmpty()) { status = "NO DATA"; statusColor = 0xFF5F6773; }
        else if (anyAlert) { status = "ALERT"; statusColor = 0xFFFF5A47; }
        else { status = "LIVE"; statusColor = 0xFF34D399; }

        // A position is written as "x, y, z", such as "10, 64, -3", or as an empty string when
        // there is none.
        BlockPos pos = be.getBlockPos();
        j.name("panel").beginObject()
                .put("name", titleFor(channels))
                .put("status", status)
                .putColor("statusColor", statusColor)
                .put("range", rangeLabel(s.timeRangeSeconds))
                .put("rangeSeconds", s.timeRangeSeconds)
                .put("mode", s.faceMode == null ? "INSTRUMENTS" : s.faceMode.name())
                .put("station", s.boardStation == null ? "" : s.boardStation)
                .put("pos", pos == null ? "" : pos.getX() + ", " + pos.getY() + ", " + pos.getZ())
                .endObject();
    }

    private static void writeStyle(WebJson j, Mk3Settings s) {
        j.name("style").beginObject()
                .putColor("accent", s.accent)
                .putColor("ground", s.ground)
                .put("grid", s.grid)
                .put("glass", s.glass)
                .endObject();
    }

    private static void writeLayout(WebJson j, Mk3Layout layout) {
        j.name("layout").beginObject();
        if (layout == null) {
            // A missing layout still writes every key, with zero size and no tiles, so the client
            // needs no special case.
            j.put("cols", 0).put("rows", 0).put("preset", "").name("tiles").beginArray().endArray();
            j.endObject();
            return;
        }
        j.put("cols", layout.cols());
        j.put("rows", layout.rows());
        j.put("preset", layout.presetId == null ? "" : layout.presetId);
        j.name("tiles").beginArray();
        for (Tile t : layout.tiles()) {
            // Null tiles are skipped. Width and height are clamped to at least 1, so a tile stored
            // with size 0 still fills one cell.
            if (t == null) continue;
            j.beginObject()
                    .put("x", t.gx).put("y", t.gy)
                    .put("w", Math.max(1, t.gw)).put("h", Math.max(1, t.gh))
                    .put("ch", t.channelId == null ? "" : t.channelId)
                    .put("inst", t.instrumentId == null ? "" : t.instrumentId)
                    .put("label", t.label)
                    .put("value", t.value)
                    .endObject();
        }
        j.endArray();
        j.endObject();
    }

    private static void writeAuto(WebJson j, Mk3Settings s) {
        j.name("auto").beginObject()
                .put("fallback", s.instrument == null ? "area" : s.instrument)
                .put("tiny", s.autoTiny == null ? "numeric" : s.autoTiny)
                .put("wide", s.autoWide == null ? "spark" : s.autoWide)
                .put("square", s.autoSquare == null ? "arc" : s.autoSquare)
                .endObject();
    }

    /**
     * A pinned channel id that is present wins, an unpinned slot falls back to
     * the visible channel of the same index, and anything absent reads dark.
     */
    private static void writeLamps(WebJson j, Mk3Settings s, List<StatsDisplayPanelBE.DataChannel> channels) {
        j.name("lamps").beginArray();
        for (int slot = 0; slot < 6; slot++) {
            // A missing lampChannels array, or one shorter than six, makes the slot unpinned.
            String pinned = s.lampChannels == null || slot >= s.lampChannels.length
                    ? "" : s.lampChannels[slot];
            // A null or empty pin falls through to the positional fallback below.
            if (pinned != null && !pinned.isEmpty()) {
                // State codes are 0 for dark, 1 for present and 2 for alerting. A pinned id that
                // no visible channel carries stays 0.
                int state = 0;
                for (StatsDisplayPanelBE.DataChannel c : channels) {
                    // The first channel with a matching id decides the lamp.
                    if (pinned.equals(c.getId())) {
                        state = isAlerting(c) ? 2 : 1;
                        break;
                    }
                }
                j.value(state);
            } else {
                // A slot past the end of the channel list reads dark.
                StatsDisplayPanelBE.DataChannel c =
                        slot < channels.size() ? channels.get(slot) : null;
                j.value(c == null ? 0 : (isAlerting(c) ? 2 : 1));
            }
        }
        j.endArray();
    }

    private static void writeChannel(WebJson j, StatsDisplayPanelBE.DataChannel c, int rangeSeconds) {
        TimeSeriesStore st = c.getStore();
        j.beginObject();
        j.put("id", c.getId() == null ? "" : c.getId());
        // When there is no label, the raw id is used in its place.
        j.put("label", c.getLabel() == null ? c.getId() : c.getLabel());
        // The colour is keyed by the raw id, which may be null even though "id" above was written
        // as an empty string.
        j.putColor("color", Tokens.seriesFor(c.getId()));
        boolean alerting = isAlerting(c);
        j.put("alerting", alerting);
        j.name("alert").beginObject()
                .put("on", c.isAlertEnabled())
                .put("above", c.isAlertAbove())
                .put("at", c.getAlertThreshold())
                .endObject();

        // The stale entry still writes every numeric key, with max 1.0 so the envelope is never
        // zero-width.
        if (st == null) {
            // A channel without a store still gets a complete, stale entry.
            j.put("unit", "").put("value", 0.0).put("min", 0.0).put("max", 1.0)
                    .put("avg", 0.0).put("lo", 0.0).put("hi", 0.0).put("rate", 0.0)
                    .put("samples", 0).put("dt", 1.0).put("stale", true);
            j.name("h").beginArray().endArray();
            j.endObject();
            return;
        }

        MetricType metric = st.getMetricType();
        float value = st.getLatestValue();
        j.put("unit", metric == null || metric.getUnit() == null ? "" : metric.getUnit());
        j.put("value", value);

        // Display envelope: at least 0..1, with headroom above the peak.
        float hi = Math.max(value, st.getMax());
        // Example: a value of -5 with a store max of -2 gives hi -2, which is not positive, so hi
        // becomes max(1, 5) = 5.
        if (!Float.isFinite(hi) || hi <= 0f) hi = Math.max(1f, Math.abs(value));
        // Zero is always inside the envelope: a store min of 3 still gives lo 0. A NaN min makes
        // lo non-finite, and it is then reset to 0.
        float lo = Math.min(0f, st.getMin());
        if (!Float.isFinite(lo)) lo = 0f;
        j.put("min", lo);
        // This adds 8% headroom plus a small offset; a hi of 100 is written as 108.001.
        j.put("max", hi * 1.08f + 0.001f);
        j.put("avg", st.getAverage());
        // "lo" and "hi" are the store's raw extremes, kept apart from the padded display envelope
        // in "min" and "max".
        j.put("lo", st.getMin());
        j.put("hi", st.getMax());
        j.put("rate", st.getRateOfChange());
        j.put("samples", st.getSampleCount());
        // The interval is clamped to at least one tick, so "dt" is never below 0.05 seconds.
        j.put("dt", Math.max(1, st.getSampleIntervalTicks()) / TPS);
        // A store with no samples yet is reported as stale.
        boolean stale = st.getSampleCount() <= 0;
        j.put("stale", stale);

        j.name("h").beginArray();
        for (float v : historyOf(st, rangeSeconds)) j.value(v);
        j.endArray();
        j.endObject();
    }

    /** The panel's time window, capped at {@link #HISTORY_CAP} samples. */
    private static float[] historyOf(TimeSeriesStore st, int rangeSeconds) {
        int want;
        if (rangeSeconds > 0) {
            // The sample count for the window is kept between 1 and 240; a count of 600 is sent as
            // 240, and 0 as 1.
            want = Math.min(HISTORY_CAP, Math.max(1, st.getSampleCountForSeconds(rangeSeconds)));
        } else {
            // A range of zero or less sends the full cap.
            want = HISTORY_CAP;
        }
        float[] series = st.getDataWindow(want);
        // A null window becomes an empty array, so "h" is always written.
        return series == null ? new float[0] : series;
    }

    // ---------------------------------------------------------------- model

    private static List<StatsDisplayPanelBE.DataChannel> channelsOf(StatsDisplayPanelBE be) {
        List<StatsDisplayPanelBE.DataChannel> out = be.getVisibleChannels();
        // A null list becomes an immutable empty list. Callers only read it.
        return out == null ? List.of() : out;
    }

    private static boolean isAlerting(StatsDisplayPanelBE.DataChannel c) {
        // The alert must be both enabled and triggered, so a triggered but disabled alert counts
        // as quiet.
        return c != null && c.isAlertEnabled() && c.isAlertTriggered();
    }

    private static String rangeLabel(int seconds) {
        String[] labels = Mk3Settings.TIME_RANGE_LABELS;
        int idx = Mk3Settings.timeRangeIndex(seconds);
        // Any index outside the labels array gives an empty label.
        return idx >= 0 && idx < labels.length ? labels[idx] : "";
    }

    /**
     * One owner names the panel after it, several owners collapse to how many
     * signals there are.
     */
    private static String titleFor(List<StatsDisplayPanelBE.DataChannel> channels) {
        if (channels.isEmpty()) return "Stats Display";
        // A single channel uses its own label, or the default title when the label is blank.
        if (channels.size() == 1) {
            String label = channels.get(0).getLabel();
            return label == null || label.isEmpty() ? "Stats Display" : label;
        }
        String sameOwner = null;
        // The first owner that differs from the first channel's owner ends the scan with a count,
        // such as "3 signals".
        for (StatsDisplayPanelBE.DataChannel c : channels) {
            String owner = sourceIdOf(c.getId());
            // `sourceIdOf` never returns null, so only the first channel sets `sameOwner`.
            if (sameOwner == null) sameOwner = owner;
            else if (!sameOwner.equals(owner)) return channels.size() + " signals";
        }
        // When every owner is empty, the title is the signal count.
        if (sameOwner == null || sameOwner.isEmpty()) return channels.size() + " signals";
        return pretty(sameOwner);
    }

    private static String sourceIdOf(String channelId) {
        // Ids without the "src_" prefix count as their own owner, and a null id counts as the
        // empty owner.
        if (channelId == null || !channelId.startsWith("src_")) return channelId == null ? "" : channelId;
        int cut = channelId.indexOf("_auto_");
        // Example: "src_pump_auto_flow" gives cut = 8 and owner "pump". Requiring cut > 4 rejects
        // an empty owner, so "src__auto_x" is kept whole.
        return cut > 4 ? channelId.substring(4, cut) : channelId;
    }

    private static String pretty(String snake) {
        // Underscores become spaces, the ends are trimmed and only the first letter is
        // capitalised; "main_boiler" becomes "Main boiler", and an all-underscore id becomes
        // "Source".
        String s = snake.replace('_', ' ').trim();
        if (s.isEmpty()) return "Source";
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}
