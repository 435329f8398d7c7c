/*
 * Rate-limits notifications per key in tick time: ask answers whether a toast may be shown now and
 * records it when it is. A key gets at most one toast per GAP_TICKS, and the third toast within
 * WINDOW_TICKS is marked LAST and mutes the key. retain drops state for keys no longer live.
 */
package com.alsator.home;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class ToastGuard {

    public static final int GAP_TICKS = 1200;

    public static final int ALLOWED = 3;

    public static final int WINDOW_TICKS = 12_000;

    public enum Verdict { QUIET, TOAST, LAST }

    private final Map<Long, ArrayDeque<Long>> sent = new HashMap<>();
    private final Map<Long, Long> muted = new HashMap<>();

    public Verdict ask(long key, long now) {
        Long until = muted.get(key);
        if (until != null) {
            // Each QUIET answer while muted moves the mute start to now, so the key stays muted
            // until it goes WINDOW_TICKS without being asked.
            if (now - until < WINDOW_TICKS) {
                muted.put(key, now);
                return Verdict.QUIET;
            }
            // Once the mute lapses, the history is cleared and the key gets its full allowance
            // back.
            muted.remove(key);
            sent.remove(key);
        }

        ArrayDeque<Long> deque = sent.computeIfAbsent(key, k -> new ArrayDeque<>());

        // With toasts at 0 and 1200, an ask at 12000 drops the one at 0, because 12000 - 0 >=
        // 12000.
        while (!deque.isEmpty() && now - deque.peekFirst() >= WINDOW_TICKS)
            deque.pollFirst();

        // A suppressed ask is not recorded, so it does not push the gap further out.
        if (!deque.isEmpty() && now - deque.peekLast() < GAP_TICKS)
            return Verdict.QUIET;

        deque.addLast(now);
        // For example, toasts at 0, 1200 and 2400 return TOAST, TOAST, then LAST.
        if (deque.size() >= ALLOWED) {
            muted.put(key, now);
            return Verdict.LAST;
        }
        return Verdict.TOAST;
    }

    public void retain(Set<Long> liveKeys) {
        sent.keySet().retainAll(liveKeys);
        muted.keySet().retainAll(liveKeys);
    }
}
