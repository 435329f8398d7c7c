/*
 * Records short route messages per dimension, keyed by the level's dimension key, in a deque that
 * add fills at the front and trims from the back. Each Log is locked on itself while lines are
 * added or copied. version reads the counter without taking the lock. lines returns a copy that
 * the caller can keep and change freely.
 */
package com.alsator.surveyor;

import com.alsator.surveyor.core.Pathway;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * Per-dimension rolling log of route events.
 * <p>
 * Newest lines come first; at most {@link #KEEP} lines are kept per dimension. Each log carries a
 * version that grows with every added line. All logs are cleared when the server stops.
 */
@EventBusSubscriber(modid = "create_stats")
public final class RouteEvents {

    public static final int KEEP = 64;

    public record Line(long time, UUID pathway, String text) {}

    private static final class Log {
        final Deque<Line> lines = new ArrayDeque<>();
        long version;
    }

    private static final Map<ResourceKey<Level>, Log> LOGS = new ConcurrentHashMap<>();

    private RouteEvents() {}

    public static void add(ServerLevel level, UUID pathway, String text) {
        // computeIfAbsent gives one Log per dimension, even when two threads make the first call
        // at once.
        Log log = LOGS.computeIfAbsent(level.dimension(), key -> new Log());
        synchronized (log) {
            // Lines are stamped with the level's game time, not wall-clock time.
            log.lines.addFirst(new Line(level.getGameTime(), pathway, text));
            while (log.lines.size() > KEEP) log.lines.pollLast();
            // The version counts every add, including those that push out the oldest line, so it
            // keeps rising after the log is full: 65 adds give version 65 with 64 lines.
            log.version++;
        }
    }

    static void edited(ServerLevel level, Pathway pathway) {
    }

    public static long version(ServerLevel level) {
        Log log = LOGS.get(level.dimension());
        // A dimension with no log yet reports version 0, the same as before any add.
        return log == null ? 0 : log.version;
    }

    public static List<Line> lines(ServerLevel level) {
        Log log = LOGS.get(level.dimension());
        if (log == null) return List.of();
        synchronized (log) {
            return new ArrayList<>(log.lines);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Clearing the map also resets every version to 0 for the next server run.
        LOGS.clear();
    }
}
