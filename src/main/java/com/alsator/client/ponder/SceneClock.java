/*
 * Keeps a per-level tick that overrides game time for ponder levels. Every other level gets
 * getGameTime.
 */
package com.alsator.client.ponder;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.createmod.ponder.api.level.PonderLevel;
import net.minecraft.world.level.Level;

public final class SceneClock {

    /**
     * Weak keys drop a level's entry once the level is no longer reachable, and the one-element
     * arrays let set update the value in place.
     */
    private static final Map<Level, long[]> TICKS = Collections.synchronizedMap(new WeakHashMap<>());

    private SceneClock() {}

    public static void set(Level level, long tick) {
        TICKS.computeIfAbsent(level, l -> new long[1])[0] = tick;
    }

    public static long now(Level level) {
        if (level instanceof PonderLevel) {
            long[] tick = TICKS.get(level);
            if (tick != null) return tick[0];
        }
        return level.getGameTime();
    }
}
