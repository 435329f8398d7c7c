/*
 * Gathers one tick's actuator commands into insertion-ordered maps keyed by block position, or by
 * channel for signals. Each add method merges repeated keys: RPM, angle and steer values are
 * summed, while signal levels keep the maximum. Reverse permission is recorded per shaft and never
 * withdrawn. The route counters are plain tallies that only grow. The accessors hand out the
 * internal maps themselves, not copies, so anything a caller changes is visible through the batch.
 */
package com.alsator.vccmk3.runtime;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;

/**
 * One tick's actuator commands, keyed by the kinetic block position the route resolves to: signed
 * RPM, angle offsets, steering targets and a signal level per channel. Two devices routed to one
 * shaft arrive as one netted command, with a record of which shafts may run in reverse.
 */
public final class CommandBatch {

  private final Map<BlockPos, Integer> rpm = new LinkedHashMap<>();
  private final Map<BlockPos, Double> angle = new LinkedHashMap<>();
  private final Map<BlockPos, Integer> steer = new LinkedHashMap<>();
  private final Map<Integer, Integer> signals = new LinkedHashMap<>();
  private final Set<BlockPos> reverseAllowed = new LinkedHashSet<>();

  private int routesApplied;
  private int routesUnsupported;

  /** Speed targets SUM into one RPM command, so two devices on a shaft net rather than fight. */
  public void addRpm(BlockPos pos, int rpm, boolean allowReverse) {
    if (pos == null) {
      return;
    }
    // Netting example: +30 and -10 on one shaft give a single command of 20.
    this.rpm.merge(pos, rpm, Integer::sum);
    // Permission is sticky. If any contributor allows reverse, the whole netted command may go
    // negative.
    if (allowReverse) {
      reverseAllowed.add(pos);
    }
  }

  /** Replaces any summed target for the shaft and always permits reverse. */
  public void setRpm(BlockPos pos, int rpm) {
    if (pos == null) {
      return;
    }
    // Overwrites whatever sum has built up so far. Later addRpm calls still add on top of this
    // value.
    this.rpm.put(pos, rpm);
    reverseAllowed.add(pos);
  }

  public void addAngle(BlockPos pos, double degrees) {
    if (pos == null) {
      return;
    }
    // Angle offsets from several devices sum, the same way RPM does.
    angle.merge(pos, degrees, Double::sum);
  }

  public void addSteer(BlockPos pos, int target) {
    if (pos == null) {
      return;
    }
    // Steering targets also sum per position.
    steer.merge(pos, target, Integer::sum);
  }

  /** Two devices on one channel keep the higher of the two levels. */
  public void raiseSignal(int channel, int level) {
    // Levels 5 and 12 on one channel leave 12. Unlike the position methods, there is no null guard
    // here, because the key is an int.
    signals.merge(channel, level, Math::max);
  }

  public void countApplied() {
    routesApplied++;
  }

  public void countUnsupported() {
    routesUnsupported++;
  }

  /**
   * Returns the live map, so a caller's edits change this batch.
   */
  public Map<BlockPos, Integer> rpmCommands() {
    return rpm;
  }

  public Map<BlockPos, Double> angleCommands() {
    return angle;
  }

  public Map<BlockPos, Integer> steerCommands() {
    return steer;
  }

  public Map<Integer, Integer> signalCommands() {
    return signals;
  }

  /** Whether the shaft's netted command may carry negative RPM. */
  public boolean allowsReverse(BlockPos pos) {
    return reverseAllowed.contains(pos);
  }

  public int routesApplied() {
    return routesApplied;
  }

  public int routesUnsupported() {
    return routesUnsupported;
  }

  /**
   * Counts only command maps. The route counters and reverse permissions do not make a batch
   * non-empty.
   */
  public boolean isEmpty() {
    return rpm.isEmpty() && angle.isEmpty() && steer.isEmpty() && signals.isEmpty();
  }
}
