package com.alsator.flight.control;

import java.util.Objects;

/**
 * One wrench axis: a PID channel, a direction in wrench space and the target
 * the wrench needs to achieve along that direction.
 *
 * <p>Convention: {@code direction} is a {@link Wrench6} describing the
 * directional vector in the airship's body frame. For a pure lift axis along
 * +Y, the direction is {@code (0, 1, 0, 0, 0, 0)}.
 *
 * <p>The {@link #target} is the magnitude the wrench needs along that
 * direction, in the same units as the wrench row. Projection happens at
 * solve time — the allocator computes {@code direction · B[:, c]} for each
 * prop column.
 */
public record ProjectedAxis(PidChannel channel, Wrench6 direction, double target) {
  public ProjectedAxis {
    Objects.requireNonNull(channel, "channel");
    Objects.requireNonNull(direction, "direction");
    // A NaN or infinite target would poison the residual and every later solve, so it is rejected
    // at construction.
    if (!Double.isFinite(target)) {
      throw new IllegalArgumentException("target not finite");
    }
  }

  /** Project this axis's direction onto a wrench (dot product over all six components). */
  public double project(Wrench6 w) {
    // Uses the same component order as the allocator's per-column projection, so both give the
    // same value for a column's wrench.
    return direction.fx() * w.fx() + direction.fy() * w.fy() + direction.fz() * w.fz()
        + direction.tx() * w.tx() + direction.ty() * w.ty() + direction.tz() * w.tz();
  }
}
