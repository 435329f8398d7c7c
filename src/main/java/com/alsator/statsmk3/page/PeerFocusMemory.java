/*
 * Remembers a focus string for each block position and page name in a static map, so it can be
 * restored later; unknown keys recall as "". Storing an empty or null focus removes the entry.
 */
package com.alsator.statsmk3.page;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class PeerFocusMemory {
    private static final int LIMIT = 64;
    /**
     * Access order means every get or put moves the entry to the end, so after an insert that
     * pushes the size past 64, the least recently used entry is dropped.
     */
    private static final Map<String, String> LAST = new LinkedHashMap<String, String>(16, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
            return size() > LIMIT;
        }
    };

    private PeerFocusMemory() {
    }

    private static String key(BlockPos pos, String page) {
        return (pos == null ? "?" : pos.asLong()) + "/" + (page == null ? "" : page);
    }

    public static void remember(BlockPos pos, String page, String focus) {
        String key = key(pos, page);
        if (focus == null || focus.isEmpty()) {
            LAST.remove(key);
        } else {
            LAST.put(key, focus);
        }
    }

    public static String recall(BlockPos pos, String page) {
        String focus = LAST.get(key(pos, page));
        return focus == null ? "" : focus;
    }

    public static void clear() {
        LAST.clear();
    }
}
