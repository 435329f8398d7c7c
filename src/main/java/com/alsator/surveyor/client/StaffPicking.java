/*
 * Casts the player's eye ray up to RANGE blocks and decides what the staff points at. pick first
 * clips the ray against the world's block outlines, and that hit distance caps every later test.
 * Node columns and mid-span handles from PathwayClientCache compete by nearest hit; only if none
 * is hit are vehicles tried, then the line sample nearest the ray, then the ground under the block
 * hit. The result is one Pick record that also carries the block hit, whatever the kind.
 * groundFrom and groundAhead turn a block face into a ground point.
 */
package com.alsator.surveyor.client;

import com.alsator.surveyor.PathwayChecks;
import com.alsator.surveyor.core.PathNode;
import com.alsator.surveyor.core.PathSpline;
import com.alsator.surveyor.core.Pathway;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * What the staff is aimed at: a node's column, a segment's mid-span handle, a vehicle, a point on a pathway's line, or
 * the ground, tried in that order along the player's eye ray.
 */
public final class StaffPicking {
  private StaffPicking() {}

  public static final double RANGE = 96.0;
  /** Horizontal half-extent of a node's column. */
  public static final double STAKE_HALF = 0.32;
  /** Column height for an ordinary node, and for a stop. */
  public static final double STAKE_HEIGHT = 1.25;
  public static final double POST_HEIGHT = 2.0;
  /** Half-size of a mid-span handle's box, and how far from the eye ray a line sample may lie and still be picked. */
  public static final double HANDLE_HALF = 0.28;
  public static final double LINE_REACH = 0.55;

  public enum Kind {
    NONE,
    NODE,
    HANDLE,
    SEGMENT,
    VEHICLE,
    GROUND
  }

  /**
   * One record for every kind: nodeId is -1 and s is 0 where they do not apply, distance is
   * measured along the eye ray and is infinite for NONE, and blockHit holds the ray's block hit,
   * if any, whatever was picked.
   */
  public record Pick(Kind kind, @Nullable UUID pathway, int nodeId, double s, double distance, Vec3 point,
      @Nullable UUID vehicle, @Nullable BlockHitResult blockHit) {
    public static final Pick NONE = new Pick(Kind.NONE, null, -1, 0, Double.POSITIVE_INFINITY, Vec3.ZERO, null, null);
  }

  /** Pick along the eye's ray. A non-null [candidate] limits nodes, handles and lines to that pathway; handles are only
   *  tried when [throughTheLine] is set and vehicles only when [pickVehicles] is. */
  public static Pick pick(Minecraft mc, float partialTick, boolean throughTheLine, @Nullable UUID candidate,
      boolean pickVehicles) {
    Player player = mc.player;
    if (player == null || mc.level == null) {
      return Pick.NONE;
    }
    Vec3 eye = player.getEyePosition(partialTick);
    Vec3 look = player.getViewVector(partialTick);
    Vec3 end = eye.add(look.scale(RANGE));
    BlockHitResult block = mc.level.clip(
        new ClipContext(eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
    // With no block hit the whole RANGE counts as open.
    double blockDistance = block.getType() == HitResult.Type.MISS ? RANGE : block.getLocation().distanceTo(eye);
    BlockHitResult blockHit = block.getType() == HitResult.Type.MISS ? null : block;
    // hitting a block's top face lets nodes and the line win a little past the block
    boolean reachesTop = blockHit != null && blockHit.getDirection() == Direction.UP;

    Pick best = null;
    // A column or handle must be hit no more than 5 cm past the block to beat it.
    double bestDistance = blockDistance + 0.05;

    // nodes: a column standing over each one
    for (PathwayClientCache.Entry entry : PathwayClientCache.all()) {
      Pathway pathway = entry.pathway;
      if (candidate != null && !candidate.equals(pathway.id())) {
        continue;
      }
      PathSpline spline = entry.spline();
      for (PathNode node : pathway.nodes()) {
        double height = node.isStop() ? POST_HEIGHT : STAKE_HEIGHT;
        AABB column = new AABB(node.x() - STAKE_HALF, node.y(), node.z() - STAKE_HALF,
            node.x() + STAKE_HALF, node.y() + height, node.z() + STAKE_HALF);
        var hit = column.clip(eye, end);
        if (hit.isEmpty()) {
          continue;
        }
        double distance = hit.get().distanceTo(eye);
        // Nodes win ties and, on a top face, get 0.30 of extra slack, so a column standing on the
        // clicked surface still wins. bestDistance shrinks with each win, so every later node or
        // handle must be nearer still.
        if (distance <= (best == null ? bestDistance + (reachesTop ? 0.30 : 0.0) : bestDistance)) {
          bestDistance = distance;
          best = new Pick(Kind.NODE, pathway.id(), node.id(), 0, distance,
              new Vec3(node.x(), node.y(), node.z()), null, blockHit);
        }
      }

      // handles: a box a little above the middle of each segment
      if (throughTheLine && pathway.nodes().size() >= 2) {
        // An open pathway of n nodes has n - 1 segments and a closed one n; the closed one's last
        // segment runs from the final node back to the start, so its end is forced to the spline's
        // full length.
        int count = pathway.closed() ? pathway.nodes().size() : pathway.nodes().size() - 1;
        for (int i = 0; i < count; i++) {
          double s0 = spline.nodeS(i);
          double s1 = i + 1 < spline.nodeCount() ? spline.nodeS(i + 1) : spline.length();
          if (pathway.closed() && i == count - 1) {
            s1 = spline.length();
          }
          // The handle sits at the arc-length midpoint, raised 0.35 above the line. Example: a
          // segment from s 10 to s 16 puts it at s 13.
          double sMid = (s0 + s1) * 0.5;
          Vec3 anchor = new Vec3(spline.x(sMid), spline.y(sMid) + 0.35, spline.z(sMid));
          AABB handle = new AABB(anchor.x - HANDLE_HALF, anchor.y - HANDLE_HALF, anchor.z - HANDLE_HALF,
              anchor.x + HANDLE_HALF, anchor.y + HANDLE_HALF, anchor.z + HANDLE_HALF);
          var hit = handle.clip(eye, end);
          if (hit.isEmpty()) {
            continue;
          }
          double distance = hit.get().distanceTo(eye);
          if (distance < bestDistance) {
            bestDistance = distance;
            // nodeId is the segment's starting node and s the midpoint.
            best = new Pick(Kind.HANDLE, pathway.id(), pathway.nodes().get(i).id(), sMid, distance, anchor, null,
                blockHit);
          }
        }
      }
    }
    // A node or handle hit returns here, so vehicles and the line are never weighed against it,
    // even when closer.
    if (best != null) {
      return best;
    }

    // vehicles: a box around each one's interpolated position
    if (pickVehicles) {
      for (PathwayClientCache.Vehicle vehicle : PathwayClientCache.vehicles()) {
        if (vehicle.now == null) {
          continue;
        }
        // The box spans 1.6 to each horizontal side of the sampled position, from 0.2 below it to
        // 2.6 above.
        double[] position = vehicle.at(PathwayClientCache.clientTime() + partialTick);
        AABB body = new AABB(position[0] - 1.6, position[1] - 0.2, position[2] - 1.6,
            position[0] + 1.6, position[1] + 2.6, position[2] + 1.6);
        var hit = body.clip(eye, end);
        if (hit.isEmpty()) {
          continue;
        }
        double distance = hit.get().distanceTo(eye);
        if (distance < bestDistance) {
          bestDistance = distance;
          // The pick carries the vehicle's pathway and arc position, with its console() as the
          // vehicle UUID.
          best = new Pick(Kind.VEHICLE, vehicle.now.pathway(), -1, vehicle.now.s(), distance,
              new Vec3(position[0], position[1], position[2]), vehicle.now.console(), blockHit);
        }
      }
      if (best != null) {
        return best;
      }
    }

    // the line: the sample nearest the eye ray, no farther along it than the block hit
    best = pickLine(eye, look, reachesTop ? blockDistance + 0.5 : blockDistance, candidate, blockHit);
    if (best != null) {
      return best;
    }

    // the ground under the block hit
    if (blockHit != null) {
      Vec3 ground = groundFrom(mc, blockHit);
      if (ground != null) {
        // GROUND reports the block distance even when groundFrom moved the point off a side face.
        return new Pick(Kind.GROUND, null, -1, 0, blockDistance, ground, null, blockHit);
      }
    }
    // A miss still returns the block hit, if any.
    return new Pick(Kind.NONE, null, -1, 0, Double.POSITIVE_INFINITY, Vec3.ZERO, null, blockHit);
  }

  /** Pick the line sample whose perpendicular distance to the eye ray is smallest and below LINE_REACH, among samples
   *  between the eye and [reach] along the ray. */
  @Nullable
  private static Pick pickLine(Vec3 eye, Vec3 look, double reach, @Nullable UUID candidate,
      @Nullable BlockHitResult blockHit) {
    Pick best = null;
    // Despite its name this is a perpendicular distance in blocks. It starts at LINE_REACH and
    // shrinks with each better sample, so the winner is the sample nearest the ray across all
    // pathways, not the one nearest the eye.
    double reachAngle = LINE_REACH;
    for (PathwayClientCache.Entry entry : PathwayClientCache.all()) {
      if (candidate != null && !candidate.equals(entry.pathway.id())) {
        continue;
      }
      PathSpline spline = entry.spline();
      // use the checked ground height where it is known, the spline's height otherwise
      PathwayChecks.Result result = entry.lastChecks();
      for (int i = 0; i < spline.sampleCount(); i++) {
        // The height comes from the last checks' ground array at the same sample index when
        // present and finite; the sample is then lifted 0.06.
        double sampleY = result != null && i < result.ground().length && Double.isFinite(result.ground()[i])
            ? result.ground()[i]
            : spline.sampleY(i);
        Vec3 sample = new Vec3(spline.sampleX(i), sampleY + 0.06, spline.sampleZ(i));
        Vec3 toSample = sample.subtract(eye);
        // look is a unit vector, so along is the distance along the ray; samples behind the eye or
        // past reach are skipped.
        double along = toSample.dot(look);
        if (along <= 0 || along > reach) {
          continue;
        }
        // Removing the along-ray part leaves the perpendicular offset from the ray.
        double angle = toSample.subtract(look.scale(along)).length();
        if (angle < reachAngle) {
          reachAngle = angle;
          // The sample's arc length maps to a segment index, whose starting node becomes nodeId;
          // an index outside the node list gives -1.
          int segment = spline.segmentAt(spline.sampleS(i));
          int id = segment >= 0 && segment < entry.pathway.nodes().size()
              ? entry.pathway.nodes().get(segment).id() : -1;
          best = new Pick(Kind.SEGMENT, entry.pathway.id(), id, spline.sampleS(i), along, sample, null, blockHit);
        }
      }
    }
    return best;
  }

  /** Resolve a clicked block face to a ground point: a top face gives the hit point itself, a side face the ground in
   *  the column just past it, or null if there is none. */
  @Nullable
  public static Vec3 groundFrom(Minecraft mc, BlockHitResult ray) {
    if (mc.level == null) {
      return null;
    }
    Vec3 struck = ray.getLocation();
    // A top face returns a copy of the hit point.
    if (ray.getDirection() == Direction.UP) {
      return new Vec3(struck.x, struck.y, struck.z);
    }

    // a side face: step a little out from it and look for the ground there
    Vec3 toward = struck.add(ray.getDirection().getStepX() * 0.3, 0, ray.getDirection().getStepZ() * 0.3);
    BlockPos.MutableBlockPos down = new BlockPos.MutableBlockPos();
    // The search starts at the hit height; a NaN result is taken as no ground and gives null.
    double y = PathwayChecks.groundAt(mc.level, toward.x, struck.y, toward.z, down);
    return Double.isNaN(y) ? null : new Vec3(toward.x, y, toward.z);
  }

  /** The ground point the player is looking at, tracing against collision shapes, or null if nothing is hit. */
  @Nullable
  public static Vec3 groundAhead(Minecraft mc, float partialTick) {
    Player player = mc.player;
    if (player == null || mc.level == null) {
      return null;
    }
    Vec3 eye = player.getEyePosition(partialTick);
    Vec3 look = player.getViewVector(partialTick);
    Vec3 end = eye.add(look.scale(RANGE));
    // Unlike pick's outline trace, this traces collision shapes, so blocks without one are passed
    // through.
    BlockHitResult far = mc.level.clip(
        new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
    if (far.getType() == HitResult.Type.MISS) {
      return null;
    }
    return groundFrom(mc, far);
  }
}
