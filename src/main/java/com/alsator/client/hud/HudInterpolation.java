/*
 * Keeps per-key spring state in a static map so HUD values glide toward changing targets without
 * callers storing velocity. smooth seeds a key with its first target, then advances HudAnim.spring
 * by the wall-clock time since the key was last touched. A sweep, run at most every 3 seconds,
 * drops keys untouched for 8 seconds, so a value that returns after that restarts at its target.
 */
package com.alsator.client.hud;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class HudInterpolation {

    private HudInterpolation() {}

    private static final class Entry {
        float value;
        final float[] velocity = {0f};
        long lastTouchMs;
    }

    private static final Map<String, Entry> ENTRIES = new HashMap<>();
    private static final long STALE_MS = 8_000L;
    private static final long SWEEP_INTERVAL_MS = 3_000L;
    private static long lastSweep = 0L;

    public static final float DEFAULT_HALF_LIFE = 0.18f;

    public static float smooth(String key, float target) {
        return smooth(key, target, DEFAULT_HALF_LIFE);
    }

    public static float smooth(String key, float target, float halfLifeSeconds) {
        // Null or empty keys and non-finite targets bypass the map and come straight back.
        if (key == null || key.isEmpty() || !Float.isFinite(target)) return target;
        long now = System.currentTimeMillis();
        sweepIfStale(now);

        Entry entry = ENTRIES.get(key);
        if (entry == null) {
            entry = new Entry();
            entry.value = target;
            entry.lastTouchMs = now;
            ENTRIES.put(key, entry);
            return target;
        }

        long previous = entry.lastTouchMs;
        long delta = now - previous;
        // A zero or backwards clock gives a nominal 1/60 s step, and gaps over 0.1 s are capped so
        // a stalled frame does not make the spring leap.
        float dtSeconds = delta <= 0L ? 1f / 60f : Math.min(0.1f, delta / 1000f);
        entry.value = HudAnim.spring(entry.value, target, entry.velocity, dtSeconds, halfLifeSeconds);
        entry.lastTouchMs = now;
        return entry.value;
    }

    public static void snap(String key, float target) {
        if (key == null || key.isEmpty() || !Float.isFinite(target)) return;
        Entry entry = ENTRIES.computeIfAbsent(key, k -> new Entry());
        entry.value = target;
        // Zeroing velocity stops the spring carrying momentum past the snapped value.
        entry.velocity[0] = 0f;
        entry.lastTouchMs = System.currentTimeMillis();
    }

    public static void clear(String key) {
        if (key == null || key.isEmpty()) return;
        ENTRIES.remove(key);
    }

    public static void clearAll() {
        ENTRIES.clear();
        // Resetting lastSweep makes the next smooth call sweep at once.
        lastSweep = 0L;
    }

    public static int size() {
        return ENTRIES.size();
    }

    private static void sweepIfStale(long now) {
        if (now - lastSweep < SWEEP_INTERVAL_MS) return;
        lastSweep = now;
        long cutoff = now - STALE_MS;
        Iterator<Map.Entry<String, Entry>> it = ENTRIES.entrySet().iterator();
        while (it.hasNext()) {
            if (it.next().getValue().lastTouchMs < cutoff) it.remove();
        }
    }
}
