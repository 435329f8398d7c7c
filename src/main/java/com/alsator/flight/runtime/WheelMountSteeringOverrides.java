/*
 * Holds the latest left and right signal pair written for each wheel mount position, tagged with
 * the game tick it was meant for. Writers call setForTick each tick. Readers call getForTick with
 * the current game time and get an entry only if it was written for that tick or the one before,
 * so a mount stops being overridden once writes stop. peek skips that freshness check.
 */
package com.alsator.flight.runtime;

import com.alsator.DebugLogging;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;

/**
 * Thread-safe per-wheel-mount left/right signal overrides, keyed by the wheel mount's
 * {@link BlockPos} and stamped with the tick they were written for.
 */
public final class WheelMountSteeringOverrides {
  /**
   * Keyed by the packed long from BlockPos.asLong, so mutable and immutable positions with equal
   * coordinates hit the same entry.
   */
  private static final Map<Long, Entry> BY_POS = new ConcurrentHashMap<>();
  /**
   * Tick of the last debug log line, shared by all positions; Long.MIN_VALUE means nothing has
   * been logged yet.
   */
  private static long lastWriteDebugTick = Long.MIN_VALUE;

  public record Entry(int leftSignal, int rightSignal, long tick) {}

  private WheelMountSteeringOverrides() {}

  public static void setForTick(BlockPos localPos, int leftSignal, int rightSignal, long tick) {
    if (localPos == null) return;
    int l = clampSignal(leftSignal);
    int r = clampSignal(rightSignal);
    Entry entry = new Entry(l, r, tick);
    BY_POS.put(localPos.asLong(), entry);
    // Logs only when a signal is non-zero and at least 20 ticks have passed since the last logged
    // write. For example, writes at ticks 100 and 110 log once, and a write at 120 logs again.
    if ((l > 0 || r > 0)
        && (lastWriteDebugTick == Long.MIN_VALUE || tick - lastWriteDebugTick >= 20L)) {
      lastWriteDebugTick = tick;
      DebugLogging.fccInfo("[FCC/WHEEL_WRITE] pos={} tick={} left={} right={}", localPos, tick, l, r);
    }
  }

  /**
   * Returns the current override for this wheel mount if it was written for {@code gameTime} or
   * the tick before; otherwise null.
   */
  @Nullable
  public static Entry getForTick(BlockPos localPos, long gameTime) {
    if (localPos == null) return null;
    Entry entry = BY_POS.get(localPos.asLong());
    if (entry == null) return null;
    // With an entry at tick 100, gameTime 99 returns null because the entry is for a later tick,
    // 100 and 101 return it, and 102 returns null as stale.
    if (entry.tick() > gameTime) return null;
    if (gameTime - entry.tick() > 1L) return null;
    return entry;
  }

  /** Diagnostic helper: returns last-written entry even if stale. */
  @Nullable
  public static Entry peek(BlockPos localPos) {
    return localPos == null ? null : BY_POS.get(localPos.asLong());
  }

  private static int clampSignal(int value) {
    // Keeps signals in 0..15, so 20 becomes 15 and -3 becomes 0.
    return Math.max(0, Math.min(15, value));
  }
}
