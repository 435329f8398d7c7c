/*
 * A three-state result for a device's tie to its panel. resolve picks the state from a cached
 * panel, a lost flag, whether the chunk is loaded and an optional fresh lookup. UNKNOWN marks an
 * answer that cannot be had right now, and isLost is false for it.
 */
package com.alsator.security;

import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

public enum SecurityLink {
    LINKED, UNKNOWN, LOST;

    /** Whether the link is known to be lost; UNKNOWN is not. */
    public boolean isLost() {
        return this == LOST;
    }

    /* The link state together with the panel it found, if any. */
    public record Contact<T>(SecurityLink state, @Nullable T panel) {
        @Nullable
        public T panel() {
            return this.panel;
        }
    }

    public static <T> Contact<T> resolve(@Nullable T cached, boolean lostFlag, boolean chunkLoaded,
                                         Supplier<T> rediscover) {
        // This shorthand treats the position as watched. Only a cached panel, or a lost flag with
        // the chunk unloaded, then skips the lookup.
        return resolve(cached, lostFlag, chunkLoaded, true, rediscover);
    }

    /**
     * A cached panel is LINKED. A lost link whose chunk is not loaded, or a position that is not
     * watched, is UNKNOWN. Otherwise the panel is looked up again: LINKED if found, LOST if not.
     */
    public static <T> Contact<T> resolve(@Nullable T cached, boolean lostFlag, boolean chunkLoaded,
                                         boolean positionWatched, Supplier<T> rediscover) {
        if (cached != null) return new Contact<>(LINKED, cached);
        if (lostFlag && !chunkLoaded) return new Contact<>(UNKNOWN, null);
        if (!positionWatched) return new Contact<>(UNKNOWN, null);
        // rediscover runs only after both earlier checks pass, so an unwatched position, or a lost
        // one whose chunk is not loaded, never triggers a lookup.
        T found = rediscover.get();
        // A failed lookup is the only way to reach LOST. For example: no cache, lostFlag false,
        // chunk loaded, position watched, and rediscover returns null gives LOST.
        return found != null ? new Contact<>(LINKED, found) : new Contact<>(LOST, null);
    }
}
