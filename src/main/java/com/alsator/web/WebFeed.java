/*
 * Keeps a ready-made JSON snapshot of one bound panel for the web server. bind() points the feed
 * at a panel and publishes a first snapshot, and tick() rebuilds it from the panel on every fifth
 * call. json() hands the latest string to HTTP threads, and clear(), which LocalWebServer.stop()
 * calls, drops both the panel and the snapshot. WebSnapshot builds the text from the panel and an
 * uptime in milliseconds since bind().
 */
package com.alsator.web;

import com.alsator.blockentity.StatsDisplayPanelBE;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicReference;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Owns the "latest snapshot" of the bound panel.
 *
 * <p>The JSON is rebuilt on a throttle and stored in an {@link AtomicReference};
 * HTTP threads only read that string and never touch the panel block entity.</p>
 *
 * <p>A {@code WeakReference} holds the panel so a panel that is unloaded or broken
 * simply stops updating instead of being kept alive.</p>
 */
@OnlyIn(Dist.CLIENT)
public final class WebFeed {

    /** Ticks between snapshot rebuilds. */
    private static final int TICKS_PER_REBUILD = 5;

    /**
     * An empty string means there is no snapshot; clear() sets it, and json() substitutes a notice
     * for it.
     */
    private static final AtomicReference<String> LATEST = new AtomicReference<>("");

    /** The panel currently being streamed. Weak - see the class notes. */
    private static volatile WeakReference<StatsDisplayPanelBE> panel = new WeakReference<>(null);
    private static volatile String panelLabel = "";
    /**
     * Stays zero until the first bind(), and publish() reads zero as no uptime.
     */
    private static long startedAtNanos;
    /**
     * Counts calls since the last rebuild; bind() and clear() restart the count.
     */
    private static int ticks;

    private WebFeed() {
    }

    /** Starts streaming {@code panel} and replaces any stale snapshot. */
    public static void bind(StatsDisplayPanelBE panel, String label) {
        // A null panel is accepted and publishes the no-panel notice instead of a snapshot.
        WebFeed.panel = new WeakReference<>(panel);
        WebFeed.panelLabel = label == null ? "" : label;
        WebFeed.startedAtNanos = System.nanoTime();
        WebFeed.ticks = 0;
        LATEST.set(panel == null
                ? WebSnapshot.unavailable("No panel is bound to the web interface.", 0L)
                : WebSnapshot.of(panel, 0L));
    }

    /** Stops streaming and drops the snapshot. */
    public static void clear() {
        WebFeed.panel = new WeakReference<>(null);
        WebFeed.panelLabel = "";
        LATEST.set("");
        WebFeed.ticks = 0;
    }

    /** The label of the panel being watched. */
    public static String label() {
        return panelLabel;
    }

    /** Called once per tick; rebuilds the snapshot every {@link #TICKS_PER_REBUILD} calls. */
    public static void tick() {
        // Calls one to four only count; the fifth resets the counter and publishes, so rebuilds
        // happen on calls 5, 10, 15 and so on.
        if (++ticks < TICKS_PER_REBUILD) {
            return;
        }
        ticks = 0;
        publish();
    }

    /** The latest snapshot as JSON, safe to hand to an HTTP thread. */
    public static String json() {
        String current = LATEST.get();
        return current == null || current.isEmpty()
                ? WebSnapshot.unavailable("The interface is starting.", 0L)
                : current;
    }

    private static void publish() {
        StatsDisplayPanelBE bound = panel.get();
        // Converts nanoseconds to milliseconds: 2,500,000,000 ns after bind() gives an uptime of
        // 2500.
        long uptime = startedAtNanos == 0L ? 0L : (System.nanoTime() - startedAtNanos) / 1_000_000L;
        // Once the weak reference has lost its panel, the no-longer-loaded notice is republished
        // on every fifth tick.
        LATEST.set(bound == null
                ? WebSnapshot.unavailable("The panel this was serving is no longer loaded.", uptime)
                : WebSnapshot.of(bound, uptime));
    }
}
