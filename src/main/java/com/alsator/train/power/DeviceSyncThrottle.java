/*
 * Decides, per key, whether a changed value is worth syncing now. It compares the value with the
 * last one recorded through sent(). The charge and rate gates only answer the question. Callers
 * must record each actual send, or the baseline and the settle timer never advance.
 */
package com.alsator.train.power;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Send gate for synced values. Tracks the last <b>sent</b> value and tick per key, and decides
 * whether a new value differs enough to be sent now.
 */
public final class DeviceSyncThrottle<K> {

    /** Ticks after which any changed value is sent, however small the change. */
    public static final int SETTLE_TICKS = 20;

    /**
     * The value and game tick of the last recorded send.
     */
    private record Sent(int value, long tick) {}

    /** Last sent value and tick per key. */
    private final Map<K, Sent> sent = new HashMap<>();

    /**
     * A charge is worth sending if nothing was sent yet, it crosses empty or full, it moved by at
     * least 1/64 of capacity, or {@link #SETTLE_TICKS} passed since the last send.
     */
    public boolean chargeWorthSending(K key, int energy, int capacity, long gameTime) {
        Sent last = this.sent.get(key);
        if (last == null) {
            return true;
        }
        if (last.value() == energy) {
            return false;
        }
        int cap = Math.max(1, capacity);
        // Crossing empty or full always sends: a last value of 0 and an energy of 10 differ in the
        // empty test.
        if ((energy <= 0) != (last.value() <= 0) || (energy >= cap) != (last.value() >= cap)) {
            return true;
        }
        // Step size is capacity / 64, at least 1: with capacity 6400, a change from 3000 to 3100
        // sends, but 3000 to 3050 waits for the settle timer.
        if (Math.abs((long) energy - last.value()) >= Math.max(1, cap / 64)) {
            return true;
        }
        return gameTime - last.tick() >= SETTLE_TICKS;
    }

    /**
     * A rate is worth sending if nothing was sent yet, it flips to or from zero, it moved by at
     * least 1/16 of its size, or {@link #SETTLE_TICKS} passed since the last send.
     */
    public boolean rateWorthSending(K key, int rate, long gameTime) {
        Sent last = this.sent.get(key);
        if (last == null) {
            return true;
        }
        if (last.value() == rate) {
            return false;
        }
        if ((rate == 0) != (last.value() == 0)) {
            return true;
        }
        // The threshold scales with the new rate: from 160 to 170 the step is 10 and 170 / 16 is
        // 10, so it sends. The long subtraction cannot overflow.
        if (Math.abs((long) rate - last.value()) >= Math.max(1, Math.abs(rate) / 16)) {
            return true;
        }
        return gameTime - last.tick() >= SETTLE_TICKS;
    }

    /** Records that {@code value} was sent for {@code key} at {@code gameTime}. */
    public void sent(K key, int value, long gameTime) {
        sent.put(key, new Sent(value, gameTime));
    }

    /** True if something was sent for {@code key} and it differs from {@code value}. */
    public boolean differs(K key, int value) {
        Sent last = this.sent.get(key);
        // An unsent key never differs, so a key with no recorded send never holds a contraption
        // awake.
        return last != null && last.value() != value;
    }

    /** Drops the state of keys that no longer match {@code keep}. */
    public void retain(Predicate<K> keep) {
        sent.keySet().removeIf(keep.negate());
    }

    public int size() {
        return sent.size();
    }
}
