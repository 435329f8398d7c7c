/*
 * Turns a goggle stroke, given by its tick and its direction, into seconds since it began;
 * GoggleMotion.pose then turns that into the pose array. The first time a stroke is seen, the
 * current animation time is stored in a small bounded map. Later frames measure from that stored
 * time. A stroke whose tick is already far from now is treated as long finished, so it shows its
 * end pose instead of replaying.
 */
package com.alsator.aviatorhelmet.client;

import com.alsator.aviatorhelmet.AviatorGoggles;
import com.alsator.aviatorhelmet.GoggleMotion;
import com.alsator.client.AnimationClock;

import java.util.LinkedHashMap;
import java.util.Map;

import net.createmod.catnip.animation.AnimationTickHolder;
import net.minecraft.client.Minecraft;

/** Shared goggle motion state for renderers and the HUD, keyed by the stroke tick and direction. */
public final class GoggleView {
    static final double FRESH_TICKS = 60.0, LONG_AGO = FRESH_TICKS;
    private static final double HISTORY = Double.NEGATIVE_INFINITY;
    private static final int REMEMBERED = 128;
    /**
     * Access order is off, so the map keeps insertion order and drops the oldest stroke once it
     * holds more than 128.
     */
    private static final Map<Long, Double> FIRST_SEEN = new LinkedHashMap<>(REMEMBERED, 0.75f, false) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, Double> eldest) {
            return size() > REMEMBERED;
        }
    };

    private GoggleView() {
    }

    static double now() {
        Minecraft mc = Minecraft.getInstance();
        // With no client level the clock reads 0.
        return mc.level == null ? 0 : AnimationClock.time(mc.level, AnimationTickHolder.getPartialTicks());
    }

    static double secondsInto(boolean down, long strokeTick) {
        double now = now();
        // Packs the tick and the direction into one key. For example, tick 100 down is 201 and
        // tick 100 up is 200.
        long key = strokeTick * 2 + (down ? 1 : 0);
        Double first = FIRST_SEEN.get(key);
        if (first == null) {
            // A stroke tick within 60 ticks of now starts its animation from now. An older stroke
            // is marked HISTORY.
            first = Math.abs(now - strokeTick) < FRESH_TICKS ? now : HISTORY;
            FIRST_SEEN.put(key, first);
        }
        // HISTORY reports LONG_AGO, which is 60. Otherwise ticks become seconds: 30 ticks after
        // first sight gives 1.5.
        return first == HISTORY ? LONG_AGO : Math.max(0, (now - first) / 20.0);
    }

    static double secondsInto(AviatorGoggles goggles) {
        return secondsInto(goggles.down(), goggles.strokeTick());
    }

    static double[] pose(AviatorGoggles goggles) {
        return GoggleMotion.pose(goggles.down(), secondsInto(goggles));
    }
}
