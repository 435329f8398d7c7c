/*
 * Builds the craft's axes and pivot for ControlMixer. Forward is the ship facing flattened to the
 * horizontal plane, up is world +Y, and right is forward crossed with up. The pivot is chosen in a
 * fixed order: Sable's centre of mass for the controller's sub-level, then the mean of the linked
 * hardware's block centres, then none. pivotSource records which of these was used. reference,
 * armTo and hasPivot are the queries the mixer asks of a frame.
 */
package com.alsator.vccmk3.runtime;

import com.alsator.flight.bridge.SableBridge;
import com.alsator.vccmk3.avionics.SensorSource;
import com.alsator.vccmk3.model.ControlAxis;
import com.alsator.vccmk3.model.VccDevice;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/**
 * The craft's own geometry: forward, up and right axes, and the pivot that moments are
 * taken about, together with where that pivot came from.
 *
 * Axes are Minecraft Y-up. The pivot is the Sable centre of mass when one can be read,
 * otherwise the centroid of the linked hardware, otherwise unknown.
 */
public record CraftFrame(Vec3 forward, Vec3 up, Vec3 right, Vec3 centreOfMass,
    SensorSource pivotSource, String note) {

  /** No Sable sample and no devices. */
  public static final CraftFrame UNKNOWN = new CraftFrame(new Vec3(0, 0, -1), new Vec3(0, 1, 0),
      new Vec3(1, 0, 0), Vec3.ZERO, SensorSource.NONE,
      "The craft frame has not been established.");

  /**
   * @param controller the block entity the supervisor polls. May be null.
   * @param shipFacing level-surface forward; north when null.
   * @param entries    the linked devices, used for the fallback pivot.
   */
  public static CraftFrame of(@Nullable BlockEntity controller, @Nullable Direction shipFacing,
      @Nullable List<VccDevice> entries) {
    // North steps to (0, 0, -1), so the default forward points along -Z.
    Direction facing = shipFacing == null ? Direction.NORTH : shipFacing;
    Vec3 fwd = new Vec3(facing.getStepX(), 0, facing.getStepZ());
    Vec3 up = new Vec3(0, 1, 0);
    // Facing north gives right = (1, 0, 0). Facing east gives (1, 0, 0) × (0, 1, 0) = (0, 0, 1).
    Vec3 side = fwd.cross(up);

    // Prefer the centre of mass Sable reports for the controller's sub-level.
    Vector3d com = controller == null ? null
        : SableBridge.centerOfMassLocal(SableBridge.subLevelAccessOf(controller));
    // Any non-finite component makes the reading count as absent, and the fallback is used
    // instead.
    if (com != null && Double.isFinite(com.x) && Double.isFinite(com.y) && Double.isFinite(com.z)) {
      return new CraftFrame(fwd, up, side, new Vec3(com.x, com.y, com.z),
          SensorSource.SENSOR, "");
    }

    Vec3 centroid = centroidOf(entries);
    if (centroid == null) {
      // Without a pivot, the centre of mass is ZERO and the note explains how to get one.
      return new CraftFrame(fwd, up, side, Vec3.ZERO, SensorSource.NONE,
          "No centre of mass. Assemble the craft, or link some hardware, before mixing.");
    }
    return new CraftFrame(fwd, up, side, centroid, SensorSource.DERIVED,
        "Pivoting about the middle of your hardware. Assemble the craft for the real centre of mass.");
  }

  /**
   * The direction the axis moves the craft along, which for a moment axis is the rotation vector.
   * Null for AUX.
   */
  @Nullable
  public Vec3 reference(@Nullable ControlAxis axis) {
    // YAW uses down, so a positive yaw moment turns the craft clockwise seen from above. That
    // matches the clockwise-from-north bearing in AutoPilot. ROLL shares FORWARD's vector.
    if (axis == null) {
      return null;
    }
    return switch (axis) {
      case FORWARD -> forward;
      case UP -> up;
      case YAW -> up.scale(-1.0);
      case PITCH -> right;
      case ROLL -> forward;
      case AUX -> null;
    };
  }

  /**
   * Is there a pivot to take moments about? True when the pivot source has a reading.
   */
  public boolean hasPivot() {
    return pivotSource.hasReading();
  }

  /** Offset from the pivot to the centre of one block, which is all a moment ever needs. */
  public Vec3 armTo(BlockPos actuatorPos) {
    // Block (10, 64, -3) with the pivot at (10.5, 64.5, 0.5) gives an arm of (0, 0, -3).
    return new Vec3(actuatorPos.getX() + 0.5 - centreOfMass.x,
        actuatorPos.getY() + 0.5 - centreOfMass.y,
        actuatorPos.getZ() + 0.5 - centreOfMass.z);
  }

  @Nullable
  private static Vec3 centroidOf(@Nullable List<VccDevice> entries) {
    // An empty or missing list gives no centroid, which leaves the frame without a pivot.
    if (entries == null || entries.isEmpty()) {
      return null;
    }
    double x = 0;
    double y = 0;
    double z = 0;
    int count = 0;
    for (VccDevice device : entries) {
      // Null devices and devices without a position are skipped and not counted.
      if (device == null || device.actuatorPos() == null) {
        continue;
      }
      x += device.actuatorPos().getX() + 0.5;
      y += device.actuatorPos().getY() + 0.5;
      z += device.actuatorPos().getZ() + 0.5;
      count++;
    }
    // The mean of the block centres. If every entry was skipped, the result is null.
    return count == 0 ? null : new Vec3(x / count, y / count, z / count);
  }
}
