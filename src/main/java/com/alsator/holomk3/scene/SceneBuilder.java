/*
 * Turns the projector's channels into a fresh HoloScene on each call. build copies the volume
 * size, clamps boot and computes the sweep phase, then keeps only channels that have samples and
 * are not hidden, up to the lane limit. If none remain, it returns a NO SIGNAL scene. Otherwise
 * the focused channel moves to the front and each channel becomes a lane: place positions it by
 * layout, and trace maps the store's recent window through Plot into lane-plane coordinates. Axis
 * labels come from the first lane, and the scene-wide stale flag is computed last.
 */
package com.alsator.holomk3.scene;

import com.alsator.blockentity.HolographicProjectorBE;
import com.alsator.data.MetricType;
import com.alsator.data.TimeSeriesStore;
import com.alsator.holomk3.HoloMk3Settings;
import com.alsator.statsmk3.instrument.Plot;
import com.alsator.statsmk3.paint.ChannelView;
import com.alsator.statsmk3.ui.Rect;
import com.alsator.statsmk3.ui.Tokens;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Builds one {@link HoloScene} from the projector's data channels and their
 * {@link TimeSeriesStore}s. Only reads the existing stores.
 */
@OnlyIn(Dist.CLIENT)
public final class SceneBuilder {

    /**
     * Passed to Plot.map as its padding argument when tracing.
     */
    private static final float PAD = 0.08f;
    /** Ticks without a sample after which a channel counts as stale. */
    private static final long STALE_TICKS = 600L;

    private SceneBuilder() {}

    /**
     * @param chans        collected channels (all of them)
     * @param hiddenChans  ids to skip
     * @param s            settings
     * @param nowTick      game time, the staleness reference
     * @param clockSec     free-running UI clock, seconds
     * @param boot         power 0..1
     * @param traceSamples trace point count
     */
    public static HoloScene build(Collection<HolographicProjectorBE.DataChannel> chans, Set<String> hiddenChans,
            HoloMk3Settings s, long nowTick, float clockSec, float boot, int traceSamples) {
        HoloScene hs = new HoloScene();
        hs.w = s.getVolumeWidth();
        hs.h = s.getVolumeHeight();
        hs.d = s.getVolumeDepth();
        // Clamps boot into [0,1]; for example, -0.2 becomes 0 and 1.5 becomes 1.
        hs.boot = boot < 0f ? 0f : Math.min(boot, 1f);
        hs.sweep = sweepAt(s, clockSec);

        // live returns a new list, so the reordering below never touches the caller's collection.
        List<HolographicProjectorBE.DataChannel> live = live(chans, hiddenChans, s.getLaneLimit());
        hs.empty = live.isEmpty();
        // On an empty scene the method returns early: lanes stays empty, focus stays null, stale
        // stays false and every axis label stays empty.
        if (hs.empty) {
            hs.title = "NO SIGNAL";
            hs.subtitle = "no channel is reporting";
            return hs;
        }

        // The focused channel moves to the front; the others keep their order.
        int focus = focusIndex(live, s.getFocusChannelId());
        // For example, a focus at index 2 of [A,B,C,D] gives [C,A,B,D]. An index of 0, which also
        // covers a missing focus id, leaves the order as it is.
        if (focus > 0) live.add(0, live.remove(focus));

        int n = live.size();
        for (int i = 0; i < n; i++) {
            // Index 0 is always the focused lane. lane() marks it focused, and only its range and
            // store feed the axis labels.
            Built b = lane(live.get(i), hs, s, i, n, nowTick, traceSamples);
            hs.lanes.add(b.lane);
            if (i == 0) {
                hs.focus = b.lane;
                hs.title = b.lane.label;
                hs.axisValueLo = format(b.metric, b.lane.lo);
                hs.axisValueHi = format(b.metric, b.lane.hi);
                hs.axisTimeSpan = span(b.store);
            }
        }
        // Subtitle: the unit for a single channel, "N channels" for several.
        hs.subtitle = n == 1 ? unitText(hs.focus) : n + " channels";
        // Depth axis label only when several channels are stacked.
        hs.axisDepth = n > 1 ? "channel" : "";

        // This must run after every lane is built, because it reads each lane's stale flag.
        hs.stale = allStale(hs.lanes);
        return hs;
    }

    /**
     * Whether every shown lane has stopped receiving samples. False whenever
     * there are no lanes at all.
     */
    private static boolean allStale(List<HoloScene.Lane> lanes) {
        // Returns false as soon as it finds the first fresh lane.
        for (HoloScene.Lane l : lanes) if (!l.stale) return false;
        return !lanes.isEmpty();
    }

    private static String unitText(HoloScene.Lane focus) {
        if (focus == null) return "";
        // An empty unit falls back to "1 channel", so a single-channel subtitle is never blank.
        return focus.unit.isEmpty() ? "1 channel" : focus.unit;
    }

    // ---- channel selection -----------------------------------------------

    private static List<HolographicProjectorBE.DataChannel> live(
            Collection<HolographicProjectorBE.DataChannel> chans, Set<String> hidden, int limit) {
        List<HolographicProjectorBE.DataChannel> out = new ArrayList<>();
        if (chans == null) return out;
        for (HolographicProjectorBE.DataChannel c : chans) {
            // Null channels and channels with no samples are dropped before the hidden check.
            // Dropped and hidden channels never take a lane slot.
            if (c == null || c.getStore().getSampleCount() <= 0) continue;
            if (hidden != null && hidden.contains(c.getId())) continue;
            out.add(c);
            // The check runs after adding, so for a positive limit the list stops at exactly limit
            // channels.
            if (out.size() >= limit) break;
        }
        return out;
    }

    private static int focusIndex(List<HolographicProjectorBE.DataChannel> live, String focusId) {
        // A blank focus id and an id missing from the live list both give 0. A focus channel that
        // was hidden or cut off by the limit therefore falls back to the first live channel.
        if (focusId == null || focusId.isEmpty()) return 0;
        for (int i = 0; i < live.size(); i++) if (live.get(i).getId().equals(focusId)) return i;
        return 0;
    }

    // ---- lanes ------------------------------------------------------------

    private record Built(HoloScene.Lane lane, TimeSeriesStore store, MetricType metric) {}

    private static Built lane(HolographicProjectorBE.DataChannel c, HoloScene hs, HoloMk3Settings s,
            int index, int total, long nowTick, int traceSamples) {
        TimeSeriesStore store = c.getStore();
        MetricType metric = store.getMetricType();
        HoloScene.Lane lane = new HoloScene.Lane(c.getId());
        lane.label = c.getLabel();
        lane.unit = metric == null ? "" : metric.getUnit();
        // The color is derived from the channel id, so a channel keeps its color whatever its
        // position.
        lane.color = Tokens.seriesFor(c.getId());
        lane.focused = index == 0;
        lane.latest = store.getLatestValue();
        lane.min = store.getMin();
        lane.max = store.getMax();
        lane.mean = store.getAverage();
        lane.valueText = metric == null ? String.valueOf(lane.latest) : metric.formatValue(lane.latest);
        // A channel is stale only when its store reports valid timestamps and more than
        // STALE_TICKS have passed. For example, now 1000 and last 300 gives 700 and is stale; a
        // gap of exactly 600 is not.
        lane.stale = store.hasValidTimestamps() && (nowTick - store.getLastSampleTick()) > STALE_TICKS;

        // place must run before trace, because trace scales the points by planeW and planeH.
        place(lane, hs, s, index, total);
        trace(lane, store, traceSamples);
        return new Built(lane, store, metric);
    }

    /**
     * Per-layout lane placement: the ARRAY layout spreads lanes as yawed
     * panels along an arc; every other layout stacks full-size planes
     * front to back along z.
     */
    private static void place(HoloScene.Lane lane, HoloScene hs, HoloMk3Settings s, int index, int total) {
        HoloMk3Settings.Layout layout = s.getLayout();
        if (layout == HoloMk3Settings.Layout.ARRAY) {
            // The arc grows by 32 degrees per gap between panels and is capped at 120. Three lanes
            // give 64 degrees; five give min(120, 128) = 120.
            float yaw = Math.min(120f, 32f * Math.max(1, total - 1));
            // Panels spread evenly from -yaw/2 to +yaw/2, so three lanes sit at -32, 0 and 32
            // degrees. A single lane sits at 0.
            float panel = total <= 1 ? 0f : -yaw * 0.5f + yaw * index / (total - 1f);
            float rad = (float) Math.toRadians(panel);
            float radius = hs.d * 0.35f;
            lane.yawDeg = panel;
            lane.originX = (float) Math.sin(rad) * radius;
            // Origins lie on a circle of radius 0.35*d centred at z = radius, so the middle panel
            // sits at z 0 and outer panels move back. With d = 2 (radius 0.7) and a 32 degree
            // panel, x is about 0.371 and z is about 0.106.
            lane.originZ = radius - (float) Math.cos(rad) * radius;
            lane.z = lane.originZ;
            // Width shrinks with the lane count; for example, w 3.2 with 3 lanes gives 3.2 / 1.86,
            // about 1.72. One lane still gets the full width.
            lane.planeW = hs.w / Math.max(1f, total * 0.62f);
            lane.planeH = hs.h * 0.82f;
        } else {
            lane.yawDeg = 0f;
            lane.originX = 0f;
            lane.planeW = hs.w;
            lane.planeH = hs.h;
            if (total <= 1) {
                lane.z = 0f;
            } else {
                // Lanes run evenly from +0.42d for the focused lane to -0.42d for the last one.
                // With d = 2 and 3 lanes the positions are 0.84, 0 and -0.84.
                lane.z = hs.d * 0.42f - hs.d * 0.84f * index / (total - 1f);
            }
            lane.originZ = lane.z;
        }
    }

    // ---- trace readback ---------------------------------------------------

    /**
     * Maps the channel's most recent {@code samples} points into the lane
     * plane, oldest to newest.
     */
    private static void trace(HoloScene.Lane lane, TimeSeriesStore store, int samples) {
        // At least two points are requested, even when samples is 0 or 1.
        float[] window = store.getDataWindow(Math.max(2, samples));
        // With fewer than two points the lane stays flat: no polyline, count 0 and latestY
        // centred. A degenerate range is widened by 1 on each side, so min = max = 5 gives lo 4
        // and hi 6.
        if (window.length < 2) {
            lane.flat = true;
            lane.lo = store.getMin();
            lane.hi = store.getMax();
            if (lane.hi - lane.lo < 1e-6f) {
                lane.lo -= 1f;
                lane.hi += 1f;
            }
            lane.latestY = lane.planeH * 0.5f;
            return;
        }
        // Plot.map takes a ChannelView, so the window and the store's latest value and extents are
        // gathered into one here.
        ChannelView view = new ChannelView(lane.id);
        view.history = window;
        view.historyCount = window.length;
        view.value = store.getLatestValue();
        view.min = store.getMin();
        view.max = store.getMax();
        // The square's side is half the sample count, but at least 4; 64 samples give 32. The
        // coordinates are divided back by dim below, so only the proportions matter.
        float dim = Math.max(4f, samples * 0.5f);
        Plot.Points pts = Plot.map(view, new Rect(0f, 0f, dim, dim), samples, PAD);
        lane.lo = pts.lo;
        lane.hi = pts.hi;
        lane.count = pts.count;
        lane.xy = new float[pts.count * 2];
        for (int i = 0; i < pts.count; i++) {
            // Plot maps into a dim x dim square with y-down; convert to a
            // left-right / bottom-up lane plane.
            float nx = pts.xy[i * 2] / dim;
            float ny = pts.xy[i * 2 + 1] / dim;
            // For example, planeW 3.2 and nx 0.25 give x = -1.6 + 0.8 = -0.8. ny 0.25 (near the
            // top in y-down space) gives y = 0.75 * planeH.
            lane.xy[i * 2] = -lane.planeW * 0.5f + lane.planeW * nx;
            lane.xy[i * 2 + 1] = lane.planeH * (1f - ny);
        }
        float span = lane.hi - lane.lo;
        // The latest value is placed against the plotted range and clamped to [0,1]. For example,
        // lo 0, hi 10 and latest 12 gives 1.2, clamped to the top of the plane; a zero span
        // centres it at 0.5.
        float latestNorm = span <= 1e-6f ? 0.5f : (lane.latest - lane.lo) / span;
        lane.latestY = lane.planeH * Math.max(0f, Math.min(1f, latestNorm));
    }

    // ---- misc --------------------------------------------------------------

    private static float sweepAt(HoloMk3Settings s, float clockSec) {
        float period = s.getSweepSeconds();
        // A period of 0.05 seconds or less turns the sweep off and returns -1.
        if (period <= 0.05f) return -1f;
        float u = (clockSec % period) / period;
        // Java's % keeps the sign of the dividend, so a negative clock is shifted back into [0,1).
        // For example, clock -1 with period 4 gives u = -0.25, which becomes 0.75.
        return u < 0f ? u + 1f : u;
    }

    private static String format(MetricType metric, float v) {
        return metric == null ? trim(v) : metric.formatValue(v);
    }

    private static String trim(float v) {
        // Large magnitudes are rounded to whole numbers and smaller ones keep one decimal: 123.6
        // gives "124" and 12.34 gives "12.3".
        return Math.abs(v) >= 100f ? String.valueOf(Math.round(v)) : String.format("%.1f", v);
    }

    private static String span(TimeSeriesStore store) {
        int dur = store.getDurationSeconds();
        if (dur <= 0) return "";
        // Durations show in seconds below 90 s, in minutes below 90 min, and in hours after that.
        // 45 gives "45s", 600 gives "10m" and 7200 gives "2h".
        if (dur < 90) return dur + "s";
        if (dur < 90 * 60) return Math.round(dur / 60f) + "m";
        return Math.round(dur / 3600f) + "h";
    }
}
