package com.alsator.flight.control;

import java.util.List;
import java.util.Objects;

/**
 * One tier of the priority cascade: a set of projected axes that share a
 * single priority level.
 *
 * <p>{@link ForceAllocator} treats every axis in a group as one joint
 * least-squares problem. Groups are processed in descending priority order;
 * once a group is solved, its projections are frozen and penalised in the
 * solves of all lower-priority groups.
 *
 * <p>An empty group is a programming error — the constructor refuses it.
 *
 * @param axes the axes in this priority level. Must contain at least one
 *             entry. Order is irrelevant inside the group (the normal
 *             equations are permutation-symmetric).
 */
public record PriorityGroup(List<ProjectedAxis> axes) {
  public PriorityGroup {
    Objects.requireNonNull(axes, "axes");
    // Empty groups are refused because an empty group would give the allocator's solve zero rows.
    if (axes.isEmpty()) {
      throw new IllegalArgumentException("empty priority group");
    }
    for (ProjectedAxis a : axes) {
      Objects.requireNonNull(a, "axis");
    }
    // Defensive copy so the caller cannot mutate later.
    axes = List.copyOf(axes);
  }

  /** Convenience factory for a group of the given axes. */
  public static PriorityGroup of(ProjectedAxis... a) {
    // List.of throws on a null element, so a null axis fails here before the constructor check.
    return new PriorityGroup(List.of(a));
  }
}
