/*
 * Tracks short per-key UI micro-animations as start timestamps in static maps and turns their age
 * into progress, scale or pixel offsets at draw time. Event methods stamp the current time; read
 * methods compute progress and remove entries whose animation has ended. A sweep, run from the
 * event methods at most every 3 seconds, discards old entries never read again. The draw helpers
 * read hover and snap progress for a key and paint 1 px outlines around a rectangle.
 */
package com.alsator.client.hud;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;

public final class HudMicro {

    private HudMicro() {}

    public static final long HOVER_RAISE_MS = 120L;
    public static final long PRESS_DOWN_MS = 70L;
    public static final long ADD_TRACE_MS = 220L;
    public static final long REMOVE_FADE_MS = 200L;
    public static final long DRAG_LIFT_MS = 110L;
    public static final long SNAP_POP_MS = 140L;
    public static final long ERROR_SHAKE_MS = 80L;
    private static final long SWEEP_INTERVAL_MS = 3_000L;

    private static final Map<String, Long> HOVER_START = new HashMap<>();
    private static final Map<String, Long> PRESS_START = new HashMap<>();
    private static final Map<String, Long> ADD_START = new HashMap<>();
    private static final Map<String, Long> REMOVE_START = new HashMap<>();
    private static final Map<String, Long> SNAP_START = new HashMap<>();
    private static final Map<String, Long> ERROR_START = new HashMap<>();

    private static long lastSweep = 0L;

    public static void hover(String key, boolean hovered) {
        sweepIfStale();
        if (hovered) {
            // putIfAbsent keeps the first start while hovered is passed every frame, so the raise
            // is not restarted; leaving hover drops the value back to 0.
            HOVER_START.putIfAbsent(key, System.currentTimeMillis());
        } else {
            HOVER_START.remove(key);
        }
    }

    public static void press(String key) {
        sweepIfStale();
        // put overwrites, so a repeated event restarts its animation from zero; the other event
        // methods behave the same way.
        PRESS_START.put(key, System.currentTimeMillis());
    }

    public static void onAdded(String key) {
        sweepIfStale();
        ADD_START.put(key, System.currentTimeMillis());
    }

    public static void onRemoved(String key) {
        sweepIfStale();
        REMOVE_START.put(key, System.currentTimeMillis());
    }

    public static void onSnap(String key) {
        sweepIfStale();
        SNAP_START.put(key, System.currentTimeMillis());
    }

    public static void onError(String key) {
        sweepIfStale();
        ERROR_START.put(key, System.currentTimeMillis());
    }

    public static float hoverRaise01(String key) {
        Long start = HOVER_START.get(key);
        if (start == null) return 0f;
        long age = System.currentTimeMillis() - start;
        // Hover stays at 1 once raised and is never swept, so it lasts until hover(key, false).
        if (age >= HOVER_RAISE_MS) return 1f;
        return HudAnim.easeOutCubic(age / (float) HOVER_RAISE_MS);
    }

    public static float pressScale01(String key) {
        Long start = PRESS_START.get(key);
        if (start == null) return 1f;
        long age = System.currentTimeMillis() - start;
        if (age >= PRESS_DOWN_MS) {
            PRESS_START.remove(key);
            return 1f;
        }
        float phase = age / (float) PRESS_DOWN_MS;
        // Scale dips linearly to 0.92 at 35 ms and returns to 1.
        return 1f - 0.08f * (phase < 0.5f ? phase * 2f : 2f - phase * 2f);
    }

    public static float addTrace01(String key) {
        return progress01(ADD_START, key, ADD_TRACE_MS);
    }

    public static float removeFade01(String key) {
        return progress01(REMOVE_START, key, REMOVE_FADE_MS);
    }

    public static float snapPop01(String key) {
        return progress01(SNAP_START, key, SNAP_POP_MS);
    }

    public static int errorShakePx(String key) {
        Long start = ERROR_START.get(key);
        if (start == null) return 0;
        long age = System.currentTimeMillis() - start;
        if (age >= ERROR_SHAKE_MS) {
            ERROR_START.remove(key);
            return 0;
        }
        float decay = 1f - (age / (float) ERROR_SHAKE_MS);
        // Sign flips every 18 ms; the int cast truncates 2 * decay, so the offset is already 0
        // once decay is under 0.5, e.g. at 45 ms decay is 0.4375 and the result 0.
        int sign = ((age / 18L) & 1L) == 0L ? 1 : -1;
        return (int) (sign * 2 * decay);
    }

    private static float progress01(Map<String, Long> map, String key, long durationMs) {
        Long start = map.get(key);
        if (start == null) return 0f;
        long age = System.currentTimeMillis() - start;
        // A finished animation reports 0, the same as one never started, so progress rises toward
        // 1 and then drops to 0.
        if (age >= durationMs) {
            map.remove(key);
            return 0f;
        }
        return HudAnim.easeOutCubic(age / (float) durationMs);
    }

    private static void sweepIfStale() {
        long now = System.currentTimeMillis();
        if (now - lastSweep < SWEEP_INTERVAL_MS) return;
        lastSweep = now;
        // Press entries older than 1 s and other one-shot entries older than 2 s are discarded;
        // hover starts are not swept.
        sweep(PRESS_START, now, 1000L);
        sweep(ADD_START, now, 2000L);
        sweep(REMOVE_START, now, 2000L);
        sweep(SNAP_START, now, 2000L);
        sweep(ERROR_START, now, 2000L);
    }

    private static void sweep(Map<String, Long> map, long now, long maxAge) {
        Iterator<Map.Entry<String, Long>> it = map.entrySet().iterator();
        while (it.hasNext()) {
            if (now - it.next().getValue() > maxAge) it.remove();
        }
    }

    public static void drawHoverGlow(GuiGraphics g, String key, int x, int y, int w, int h, int rgb) {
        float hover01 = hoverRaise01(key);
        if (hover01 <= 0.01f) return;
        // Glow alpha rises from 40 to 140 with the hover raise; the fills frame the rectangle one
        // pixel outside it.
        int alpha = (int) (40 + 100 * hover01);
        int argb = HudAnim.withAlpha(rgb, alpha);
        g.fill(x - 1, y - 1, x + w + 1, y, argb);
        g.fill(x - 1, y + h, x + w + 1, y + h + 1, argb);
        g.fill(x - 1, y, x, y + h, argb);
        g.fill(x + w, y, x + w + 1, y + h, argb);
    }

    public static void drawSnapPop(GuiGraphics g, String key, int x, int y, int w, int h, int rgb) {
        float pop = snapPop01(key);
        if (pop <= 0.01f) return;
        // The outline grows outward as it fades: at pop 0.5 expand is 1 + round(1.5) = 3 and alpha
        // is 100.
        int expand = 1 + Math.round(3f * pop);
        int alpha = (int) (200 * (1f - pop));
        int argb = HudAnim.withAlpha(rgb, alpha);
        g.fill(x - expand, y - expand, x + w + expand, y - expand + 1, argb);
        g.fill(x - expand, y + h + expand - 1, x + w + expand, y + h + expand, argb);
        g.fill(x - expand, y - expand, x - expand + 1, y + h + expand, argb);
        g.fill(x + w + expand - 1, y - expand, x + w + expand, y + h + expand, argb);
    }
}
