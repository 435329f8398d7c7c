/*
 * Places a small value box on one of the four sides lying across the block's FACING axis. A sign
 * picks which half of that side it sits on, so two boxes, one positive and one negative, can share
 * a side.
 */
package com.alsator.block;

import com.simibubi.create.foundation.blockEntity.behaviour.ValueBoxTransform;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;

public class PortablePowerValueBox
  extends ValueBoxTransform.Sided
{
  private static final double INSET = 0.46875D;
  private static final double ALONG_FACING = -0.09375D;
  private static final double LATERAL = 0.21875D;
  /**
   * +1 for the positive box, -1 for the negative one; multiplies the sideways shift.
   */
  private final int lateral;

  public PortablePowerValueBox(boolean positive) {
    this.lateral = positive ? 1 : -1;
  }


  protected Vec3 getSouthLocation() {
    return Vec3.ZERO;
  }

  public Vec3 getLocalOffset(LevelAccessor level, BlockPos pos, BlockState state) {
    Direction side = getSide();
    Direction facing = facing(state);
    // Sides on the facing axis get no box, matching isSideActive.
    if (side.getAxis() == facing.getAxis())
      return null;
    Vec3 sideN = Vec3.atLowerCornerOf(side.getNormal());
    Vec3 facingN = Vec3.atLowerCornerOf(facing.getNormal());
    // Sideways axis is facing × side. With facing UP and side NORTH it is (-1,0,0), so the
    // positive box lands at (0.28125, 0.40625, 0.03125): centre, 0.46875 north, 0.09375 down and
    // 0.21875 west.
    Vec3 lateralAxis = facingN.cross(sideN);
    return (new Vec3(0.5D, 0.5D, 0.5D))
      .add(sideN.scale(0.46875D))
      .add(facingN.scale(-0.09375D))
      .add(lateralAxis.scale(0.21875D * this.lateral));
  }

  protected boolean isSideActive(BlockState state, Direction direction) {
    return (direction.getAxis() != facing(state).getAxis());
  }

  public float getScale() {
    return 0.4F;
  }

  private static Direction facing(BlockState state) {
    // States without FACING are treated as facing UP.
    return state.hasProperty((Property)BlockStateProperties.FACING) ? (Direction)state
      .getValue((Property)BlockStateProperties.FACING) : Direction.UP;
  }
}
