/*
 * Picks speed readings out of action-bar system messages for the helmet HUD. Each overlay message
 * that DashLine parses shifts the stored latest line into previous and stamps the time on
 * HelmetView's clock. current serves only fresh lines, and smoothKmh blends the last two readings.
 * All state is static and is written only by the chat event.
 */
package com.alsator.driverhelmet.client;

import com.alsator.driverhelmet.DashLine;

import javax.annotation.Nullable;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;

/**
 * The helmet's speed readout, read out of the action bar.
 *
 * <p>Every overlay message that parses as a dash line is kept; while the
 * helmet HUD is showing, the original message is cancelled.
 */
@EventBusSubscriber(value = Dist.CLIENT, modid = "create_stats")
public final class DashFeed {
    /** Age in ticks after which the last line is no longer believed. */
    static final double STALE_TICKS = 20.0;

    @Nullable
    private static DashLine latest;
    @Nullable
    private static DashLine previous;
    private static double latestAt = Double.NEGATIVE_INFINITY;

    private DashFeed() {
    }

    @SubscribeEvent
    public static void onSystemMessage(ClientChatReceivedEvent.System event) {
        // Only action-bar messages are considered; normal chat lines pass through untouched.
        if (!event.isOverlay()) {
            return;
        }
        DashLine line = DashLine.parse(event.getMessage().getString());
        if (line == null) {
            return;
        }
        // previous must take latest before latest is overwritten, or smoothKmh would lose its
        // starting reading.
        previous = latest;
        latest = line;
        latestAt = HelmetView.now();

        // Only cancelled while the helmet HUD is showing; everywhere else the
        // original message stays untouched.
        if (DriverHelmetHud.showing()) {
            event.setCanceled(true);
        }
    }

    @Nullable
    static DashLine current() {
        // A line exactly 20 ticks old already counts as stale. Before any line arrives, latest is
        // null and this returns null.
        return latest != null && HelmetView.now() - latestAt < STALE_TICKS ? latest : null;
    }

    /**
     * km/h eased between the last two readings over five ticks.
     */
    static double smoothKmh() {
        if (latest == null) {
            return 0;
        }
        if (previous == null) {
            return latest.kmh();
        }
        // Example: previous 40 km/h, latest 50, two ticks later gives t = 0.4 and 44 km/h. From
        // five ticks on, it holds 50. Staleness is not checked here.
        double t = Math.max(0.0, Math.min(1.0, (HelmetView.now() - latestAt) / 5.0));
        return previous.kmh() + (latest.kmh() - previous.kmh()) * t;
    }
}
