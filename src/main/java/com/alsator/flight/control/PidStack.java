package com.alsator.flight.control;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * The cascade PIDs for one assembly, at most one per {@link PidChannel}. Each PID owns its own
 * integrator so a saturated channel doesn't bleed across axes.
 */
public final class PidStack {
  private final EnumMap<PidChannel, Pid> pids = new EnumMap<>(PidChannel.class);

  public void put(PidChannel ch, Pid pid) {
    // Nulls are rejected so every stored entry is usable by resetAll and resetTransients.
    Objects.requireNonNull(ch, "channel");
    Objects.requireNonNull(pid, "pid");
    pids.put(ch, pid);
  }

  public @Nullable Pid get(PidChannel ch) { return pids.get(ch); }

  public boolean has(PidChannel ch) { return pids.containsKey(ch); }

  /**
   * The view is read-only but live, so later puts show through it.
   */
  public Map<PidChannel, Pid> all() { return Collections.unmodifiableMap(pids); }

  /** Reset every owned PID's state. */
  public void resetAll() {
    for (Pid p : pids.values()) p.reset();
  }

  /** Reset the integrator and derivative history of every owned PID. */
  public void resetTransients() {
    for (Pid p : pids.values()) {
      // Only integrator and derivative history are cleared here; any other Pid state kept by reset
      // is left alone.
      p.resetIntegrator();
      p.resetDerivativeHistory();
    }
  }
}
