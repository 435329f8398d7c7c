package com.alsator.compat.runtime;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;

/**
 * Static holder for short-lived mount-control click suppressions, keyed by
 * block position. A writer records the tick on which a click was intercepted;
 * readers check whether the suppression is still in effect.
 */
public final class BattleScreenMountControlSuppressions {

    private static final Map<Long, Long> BY_POS = new ConcurrentHashMap<>();

    private BattleScreenMountControlSuppressions() {}

    /** Mark a click-suppression for this position on the given tick. */
    public static void suppressForTick(@Nullable BlockPos pos, long tick) {
        if (pos == null) return;
        // Keyed by packed position, so a later click at the same position overwrites the earlier
        // tick.
        BY_POS.put(pos.asLong(), tick);
    }

    /**
     * @return true if a suppression for this position was recorded on the
     * given tick or the tick before it.
     */
    public static boolean isSuppressed(@Nullable BlockPos pos, long tick) {
        if (pos == null) return false;
        Long entryTick = BY_POS.get(pos.asLong());
        // Active on the recorded tick and the one after it; a stored tick later than the query
        // tick does not count.
        return entryTick != null && entryTick <= tick && tick - entryTick <= 1L;
    }
}
