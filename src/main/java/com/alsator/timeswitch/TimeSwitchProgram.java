/*
 * Models a daily schedule as a 24-bit hour mask plus a mode, answering time questions with integer
 * tick arithmetic. hourOf, startTick and tickOfDay convert between game ticks and hours, with day
 * tick 0 at hour 6. closed and nextChange read the mask at those hours, startingIn and preset
 * build masks from tick windows, and ranges and describe turn a mask into text. No state is held;
 * every method works only on its arguments.
 */
package com.alsator.timeswitch;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The time switch's schedule as pure math: a 24-bit mask with one bit per hour of the day,
 * and a mode.
 *
 * <p>Everything here takes {@code time} modulo {@link #DAY_TICKS}, so raw game time works too.
 */
public final class TimeSwitchProgram {
  public static final int HOURS = 24;
  public static final long DAY_TICKS = 24_000L;
  /**
   * 1000 ticks per hour.
   */
  public static final long HOUR_TICKS = DAY_TICKS / HOURS;
  /** The hour at day tick 0. */
  public static final int HOUR_AT_ZERO = 6;
  /**
   * ALL has exactly the low 24 bits set, one per hour; set, count, preset and ranges mask with it
   * to drop higher bits.
   */
  public static final int ALL = 0xFFFFFF, NONE = 0;

  /** The switch's mode; modes and presets persist by ordinal. AUTO follows the mask. */
  public enum Mode {
    AUTO, ON, OFF;
    public int id() { return ordinal(); }
    public static Mode byId(int id) {
      Mode[] v = values();
      // Unknown or out-of-range stored ids fall back to AUTO, just as Preset.byId falls back to
      // CLEAR.
      return id >= 0 && id < v.length ? v[id] : AUTO;
    }
  }

  /** Ready-made masks. */
  public enum Preset {
    /** Hours starting from dusk until dawn. */
    DUSK_TO_DAWN,
    /** Hours starting from dawn until dusk. */
    DAYTIME,
    CLEAR,
    INVERT;
    public int id() { return ordinal(); }
    public static Preset byId(int id) {
      Preset[] v = values();
      return id >= 0 && id < v.length ? v[id] : CLEAR;
    }
  }

  private TimeSwitchProgram() {}

  /** 0&ndash;23, the hour at {@code time}. Non-negative for negative time too. */
  public static int hourOf(long time) {
    // For example, tick 0 gives 0 + 6 = hour 6 and tick 18000 gives (18 + 6) % 24 = 0. Time -1000
    // first becomes tick 23000, giving (23 + 6) % 24 = 5.
    return (int) ((tickOfDay(time) / HOUR_TICKS + HOUR_AT_ZERO) % HOURS);
  }

  /** The fractional hour at {@code time}, in [0, 24). */
  public static double hourOf(double time) {
    // Same mapping without truncation; the sum is below 30, so one subtraction suffices. For
    // example, tick 19500 gives 19.5 + 6 = 25.5, which becomes 1.5.
    double h = ((time - Math.floor(time / DAY_TICKS) * DAY_TICKS) / HOUR_TICKS + HOUR_AT_ZERO);
    return h >= HOURS ? h - HOURS : h;
  }

  /** Day tick at the start of {@code hour}. */
  public static long startTick(int hour) {
    // Inverse of hourOf: hour 6 gives tick 0 and hour 0 gives floorMod(-6000, 24000) = 18000.
    // Hours outside 0 through 23 wrap by whole days.
    return Math.floorMod((hour - HOUR_AT_ZERO) * HOUR_TICKS, DAY_TICKS);
  }

  /** {@code time}'s offset into the day. */
  public static long tickOfDay(long time) { return Math.floorMod(time, DAY_TICKS); }

  /**
   * floorMod maps hour -1 to bit 23 and hour 24 to bit 0, which lets ranges and sweep step across
   * midnight without bounds checks.
   */
  public static int bit(int hour) { return 1 << Math.floorMod(hour, HOURS); }
  public static boolean isIn(int mask, int hour) { return (mask & bit(hour)) != 0; }
  public static int set(int mask, int hours, boolean in) {
    return (in ? mask | hours : mask & ~hours) & ALL;
  }
  public static int count(int mask) { return Integer.bitCount(mask & ALL); }

  /**
   * @return whether the switch is closed at {@code time} under {@code mask} and {@code mode}.
   */
  public static boolean closed(long time, int mask, Mode mode) {
    return switch (mode) {
      case AUTO -> isIn(mask, hourOf(time));
      case ON -> true;
      case OFF -> false;
    };
  }

  /**
   * The next hour at which the AUTO state flips, found by walking forward from the current hour.
   * Returns {@code -1} for non-auto modes and if the mask is empty or constant all day.
   */
  public static int nextChange(long time, int mask, Mode mode) {
    if (mode != Mode.AUTO) return -1;
    int hour = hourOf(time);
    boolean now = isIn(mask, hour);
    // Steps 1 through 23 visit every other hour once, so a mask that is all on or all off returns
    // -1. The result is an hour, not a tick.
    for (int step = 1; step < HOURS; step++) {
      int h = (hour + step) % HOURS;
      if (isIn(mask, h) != now) return h;
    }
    return -1;
  }

  /** Ticks (1..DAY_TICKS) until {@link #nextChange}, or {@code -1} when there is none. */
  public static long ticksToNextChange(long time, int mask, Mode mode) {
    int hour = nextChange(time, mask, mode);
    if (hour < 0) return -1;
    // floorMod wraps past midnight. For example, at tick 23500 (hour 5) with the change at hour 7
    // (start tick 1000), 1000 - 23500 wraps to 1500 ticks.
    long ticks = Math.floorMod(startTick(hour) - tickOfDay(time), DAY_TICKS);
    return ticks == 0 ? DAY_TICKS : ticks;
  }

  /** Hours whose start falls in&nbsp;[from, to) on the day cycle, handling the wrap past the
   *  end of the day. Equal {@code from} and {@code to} give no hours. */
  public static int startingIn(long from, long to) {
    long f = tickOfDay(from), t = tickOfDay(to);
    int mask = 0;
    for (int h = 0; h < HOURS; h++) {
      long tick = startTick(h);
      // When from precedes to the window is plain; otherwise it wraps the day end. For example,
      // dusk 13000 to dawn 23000 takes start ticks 13000 through 22000, which are hours 19 through
      // 4. Equal ends fall in the first branch, where no tick can satisfy both bounds.
      boolean inWindow = f <= t ? tick >= f && tick < t : tick >= f || tick < t;
      if (inWindow) mask |= bit(h);
    }
    return mask;
  }

  /**
   * The mask for {@code preset}; {@code dusk} and {@code dawn} are day ticks, {@code mask} is the
   * current mask for {@link Preset#INVERT}.
   */
  public static int preset(Preset preset, int mask, long dusk, long dawn) {
    return switch (preset) {
      case DUSK_TO_DAWN -> startingIn(dusk, dawn);
      case DAYTIME -> startingIn(dawn, dusk);
      case CLEAR -> NONE;
      // Only the 24 hour bits are flipped, so the result stays within ALL.
      case INVERT -> ~mask & ALL;
    };
  }

  /** Contiguous runs of the mask as [start, end&#41; hours, for display. */
  public static List<int[]> ranges(int mask) {
    mask &= ALL;
    List<int[]> out = new ArrayList<>();
    if (mask == NONE) return out;
    // With every hour set, each hour's predecessor would be set too, so no run would ever start;
    // the full mask is returned as a single [0, 24) run.
    if (mask == ALL) { out.add(new int[] {0, HOURS}); return out; }
    for (int h = 0; h < HOURS; h++) {
      if (isIn(mask, h) && !isIn(mask, h - 1)) {
        int end = h;
        while (isIn(mask, end)) end = (end + 1) % HOURS;
        out.add(new int[] {h, end});
      }
    }
    return out; // a run starts where the hour before it is not in the mask
  }

  /** 24-hour clock reading of an hour (hour 18 &rarr; "18:00"). */
  public static String clock(int hour) {
    // Locale.ROOT keeps ASCII digits whatever the default locale.
    return String.format(Locale.ROOT, "%02d:00", hour);
  }

  /**
   * Text for the mask's runs: each run as start, {@code label}, end, runs joined by
   * {@code comma}.
   */
  public static String describe(int mask, String label, String comma) {
    StringBuilder out = new StringBuilder();
    for (int[] r : ranges(mask)) {
      if (out.length() > 0) out.append(comma);
      // The end is the first hour after the run. For example, a mask of hours 19 through 4 with
      // label "to" reads "19:00 to 05:00".
      out.append(clock(r[0])).append(' ').append(label).append(' ').append(clock(r[1]));
    }
    return out.toString();
  }
}
