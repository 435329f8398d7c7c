/*
 * Plans a drivable local route from a scanner's cached chunk silhouette toward a target point.
 * planLocalCorridor first collects passable columns from the cached chunk payloads into a map
 * keyed by packed x/z. It then anchors a start cell at the region origin. If a straight clear line
 * reaches a nearby target, it returns a two-point route; otherwise it ranks target cells and runs
 * budgeted A* on them until one is reached. The chosen cell path is string-pulled, corner-filleted
 * and resampled into world points, then given per-point speeds, a confidence value and a
 * deterministic route id. The cell map and the berth cache exist only for one call and are shared
 * by its helpers.
 */
package com.alsator.pathfinder.planner;

import com.alsator.pathfinder.blockentity.PathScannerBE;
import com.alsator.pathfinder.model.ChunkScanCacheEntry;
import com.alsator.pathfinder.model.Passability;
import com.alsator.pathfinder.model.PlannerJobStage;
import com.alsator.pathfinder.model.RouteGuidance;
import com.alsator.pathfinder.model.ScanRegion;
import com.alsator.pathfinder.model.UnknownPolicy;
import com.alsator.pathfinder.util.PathPayloadDecoder;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Dynamic Nav Table planner.
 *
 * <p>The route graph is built from the 5x5-chunk silhouette cached by {@link PathScannerBE}:
 * Passable/Marginal columns become nodes and hazardous cells are penalized or excluded. A*
 * searches toward the target and falls back to the closest reachable silhouette point when the
 * target cannot be reached.
 */
public final class PathRoutePlanner {
  /**
   * Blocks per chunk edge. Chunk and block coordinates are also converted with shifts of 4, and
   * those conversions agree with this value only while it stays 16.
   */
  private static final int CHUNK_SIZE = 16;
  /**
   * Entries a chunk's cell payload must hold; shorter payloads are skipped, and a column sits at
   * index localZ * 16 + localX.
   */
  private static final int CELL_COUNT = CHUNK_SIZE * CHUNK_SIZE;
  /**
   * smoothPath widens its resample spacing to keep the point count under this bound.
   */
  private static final int MAX_ROUTE_POINTS = 160;
  /**
   * At most this many ranked target cells get an A* attempt in one planner call.
   */
  private static final int MAX_TARGET_ATTEMPTS = 96;
  /**
   * Largest height difference in blocks allowed for a step, a line-of-sight hop or a clearance
   * neighbour; a larger difference counts as an obstacle.
   */
  private static final int MAX_VERTICAL_STEP = 2;
  /** Cap on A* node expansions summed over all target attempts of one planner call. */
  private static final int MAX_EXPANDED_STATES = 30_000;

  /** Escalating slope penalty: each further climb step in one contiguous run costs more, capped at
   *  {@link #SLOPE_STEP_MAX} per step. Descending steps cost a flat penalty per block. */
  private static final double SLOPE_STEP_BASE = 3.0;
  /**
   * The k-th step of one climb run (k from 0) costs 3.0 + 1.6*k, so the steps cost 3.0, 4.6, 6.2
   * and so on. The 13th step would cost 22.2 and is capped at 22.
   */
  private static final double SLOPE_STEP_ESCALATION = 1.6;
  private static final double SLOPE_STEP_MAX = 22.0;
  /**
   * A descent of 2 blocks in one step adds 1.2.
   */
  private static final double DESCENT_STEP_PENALTY = 0.6;

  /** Obstacle-berth: penalty for stepping next to an obstacle, scaled by how far inside the
   *  berth band (berth + extra) the nearest obstacle sits. */
  private static final double OBSTACLE_BERTH_EXTRA = 1.0;
  /**
   * Penalty is 2.6 * (band - distance to nearest obstacle). With berth 3 the band is 4, so an
   * obstacle 2 blocks away adds 5.2.
   */
  private static final double OBSTACLE_BERTH_WEIGHT = 2.6;
  /**
   * Eight-connected grid; canStep checks the four diagonal moves against corner cutting.
   */
  private static final int[][] NEIGHBORS = {
      {1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1},
  };
  /**
   * Spacing in blocks between samples along a line-of-sight test; a 10-block line is sampled at 20
   * points.
   */
  private static final double LOS_SAMPLE_STEP = 0.5;
  /**
   * Target spacing of output points. At this pitch, routes longer than roughly 199 blocks would
   * exceed MAX_ROUTE_POINTS.
   */
  private static final double RESAMPLE_SPACING = 1.25;

  /**
   * Only static entry points; never instantiated.
   */
  private PathRoutePlanner() {
  }

  /**
   * Result of one planning call. guidance is always non-null, with empty point lists when no route
   * exists. expandedStates is the sum of A* node expansions over all attempts.
   */
  public record PlannedRoute(RouteGuidance guidance, String status, int inspectedCells, int usableCells, int blockedCells,
      int hazardFlags, PlannerJobStage stage, int progressPercent, int expandedStates, boolean budgetExhausted) {
  }

  /**
   * With no target point this overload can only end in one of the waiting or hold results.
   */
  public static PlannedRoute planLocalCorridor(PathScannerBE scanner, BlockPos scanPos, float speed) {
    return planLocalCorridor(scanner, scanPos, speed, null);
  }

  /**
   * Clearance 0 switches off the hard clearance check (anything below 0.75 passes), while the
   * obstacle berth still becomes at least 3.
   */
  public static PlannedRoute planLocalCorridor(PathScannerBE scanner, BlockPos scanPos, float speed, @Nullable Vec3 targetPoint) {
    return planLocalCorridor(scanner, scanPos, speed, targetPoint, 0.0D);
  }

  /**
   * @param clearanceCells  used as both the hard clearance and the desired obstacle berth.
   */
  public static PlannedRoute planLocalCorridor(
      PathScannerBE scanner,
      BlockPos scanPos,
      float speed,
      @Nullable Vec3 targetPoint,
      double clearanceCells
  ) {
    // For example, 1.0 yields clearance 1 and, after the minimum-berth rule, berth max(1 + 3, 1) =
    // 4.
    return planLocalCorridor(scanner, scanPos, speed, targetPoint, clearanceCells, clearanceCells);
  }

  /**
   * @param minClearance  hard requirement — every route cell keeps this many cells of passable,
   *                      height-matching terrain around it (clamped to 0..2).
   * @param berthClearance desired obstacle berth; the effective berth is at least
   *                      {@code minClearance + 3} and at most 6. Cells with an obstacle inside the
   *                      berth band cost more but are not forbidden.
   */
  public static PlannedRoute planLocalCorridor(
      PathScannerBE scanner,
      BlockPos scanPos,
      float speed,
      @Nullable Vec3 targetPoint,
      double minClearance,
      double berthClearance
  ) {
    // Every early return goes through empty, so callers always receive guidance with no points
    // plus a stage and progress value describing what is missing.
    if (scanner == null || scanPos == null) {
      return empty("No scanner linked", null, 0, 0, 0, 0, PlannerJobStage.WAITING_FOR_SCAN, 0, 0);
    }

    ScanRegion region = scanner.currentRegion();
    if (region == null) {
      return empty("Waiting for 5x5 silhouette", scanner.scannerId(), 0, 0, 0, 0, PlannerJobStage.WAITING_FOR_SCAN, 10, 0);
    }
    if (targetPoint == null) {
      return empty("Waiting for Nav Table target", scanner.scannerId(), 0, 0, 0, 0, PlannerJobStage.HOLD, 0, 0);
    }

    // The continuous basis projects columns onto the exact yaw; collectSilhouetteCells also snaps
    // yaw to a grid axis to choose which chunks to read.
    DirectionBasis basis = DirectionBasis.fromYaw(region.yawDeg());
    // The map stays mutable: anchorStartCell may insert a synthetic start cell into it.
    Map<Long, Cell> cells = collectSilhouetteCells(scanner, region, basis);
    // Counted before anchorStartCell runs, so later uses of cells.size() can be one larger than
    // this.
    int inspected = cells.size();
    if (cells.isEmpty()) {
      return empty("No top-view silhouette cells", scanner.scannerId(), 0, 0, 0, 0, PlannerJobStage.WAITING_FOR_SCAN, 20, 0);
    }

    Cell start = anchorStartCell(cells, region.origin());
    // Example: minClearance 1.0 and berthClearance 1.0 give clearance 1, berth max(4, 1) = 4 and
    // fillet radius 5.5. minClearance 0 gives berth 3 and fillet radius 4.5.
    double clearance = clampDouble(minClearance, 0.0D, 2.0D);
    double berth = clampDouble(Math.max(clearance + 3.0D, berthClearance), 0.0D, 6.0D);
    double filletRadius = clampDouble(berth + 1.5D, 3.0D, 8.0D);

    // Direct line-of-sight fast path: if the target is close and there is a clear,
    // contiguous straight line of passable cells from the start, skip the grid A*
    // entirely and drive the straight segment.
    if (targetPoint != null) {
      // Offsets are taken from the start cell's centre. The squared distance is compared with 32 *
      // 32, so no square root is needed before the test.
      double targetDx = targetPoint.x - (start.x() + 0.5D);
      double targetDz = targetPoint.z - (start.z() + 0.5D);
      double distToTarget = targetDx * targetDx + targetDz * targetDz;
      if (distToTarget <= 32.0D * 32.0D) {
        if (lineOfSightClearToPoint(start, targetPoint, cells, clearance)) {
          // Arrive at the target point itself, keeping target.y.
          Vec3 entry = new Vec3(start.x() + 0.5D, start.y() + 1.0D, start.z() + 0.5D);
          double directDist = Math.hypot(targetDx, targetDz);
          float directSpeed = clamp(speed, 1.0F, 32.0F);
          // The id is built from the start cell alone with hazard flags 0, so every direct route
          // from the same scanner, position and start cell gets the same id regardless of target.
          UUID dId = routeId(scanner.scannerId(), scanPos, List.of(start), 0);
          RouteGuidance guidance = new RouteGuidance(
              dId,
              "Home stretch (direct)",
              scanner.scannerId().toString(),
              0.95F,
              List.of(entry, targetPoint),
              List.of(directSpeed, directSpeed),
              List.of(),
              directDist,
              0L,
              0
          );
          String dStatus = String.format(Locale.ROOT, "Home stretch: %.0fm direct to target", directDist);
          // A direct route reports no hazard flags and zero A* expansions.
          return new PlannedRoute(guidance, dStatus, inspected, cells.size(), 0, 0, PlannerJobStage.READY, 100, 0, false);
        }
      }
    }

    // Candidates exclude the start cell and any cell failing hard clearance, sorted best first.
    List<Cell> targetCandidates = targetCandidates(cells, start, region, basis, targetPoint, clearance);
    if (targetCandidates.isEmpty()) {
      return empty("No sensible target inside 5x5 silhouette", scanner.scannerId(), inspected, cells.size(), 0, 0, PlannerJobStage.HOLD, 100, 0);
    }

    // Per-run obstacle-berth cache, shared by all A* attempts of this planner call.
    HashMap<Long, Double> berthCache = new HashMap<>();

    GridRoute best = null;
    int totalExpanded = 0;
    // Only the best-ranked candidates are tried, at most MAX_TARGET_ATTEMPTS of them.
    int attempts = Math.min(MAX_TARGET_ATTEMPTS, targetCandidates.size());
    for (int i = 0; i < attempts; i++) {
      Cell selectedTarget = targetCandidates.get(i);
      // The budget shrinks with each attempt. Once it reaches zero, findAStarRoute returns an
      // empty route without searching.
      int remaining = MAX_EXPANDED_STATES - totalExpanded;
      GridRoute candidate = findAStarRoute(cells, start, selectedTarget, clearance, berth, berthCache, remaining);
      totalExpanded += candidate.expandedStates();
      // Candidates are sorted, so the first reached target is the best-ranked reachable one, and
      // the search stops there.
      if (candidate.reachedTarget() && candidate.path().size() >= 2) {
        best = candidate;
        break;
      }
      // Otherwise the partial route with the most cells is kept as the closest-point fallback. If
      // attempt 1 ends with 12 cells and attempt 2 with 20, the 20-cell route wins.
      if (best == null || candidate.path().size() > best.path().size()) {
        best = candidate;
      }
      if (totalExpanded >= MAX_EXPANDED_STATES) {
        break;
      }
    }

    // A single-cell or empty path gives nothing to drive, so this counts as no route.
    if (best == null || best.path().size() < 2) {
      return empty("Dynamic A* found no reachable silhouette point", scanner.scannerId(), inspected, cells.size(), 0, 0, PlannerJobStage.HOLD, 100, totalExpanded);
    }

    List<Cell> shortPath = best.path();
    // OR of every path cell's hazard bits; it drives the speed cap, confidence and route id.
    int hazardFlags = pathHazards(shortPath);
    List<Vec3> smoothed = smoothPath(shortPath, cells, clearance, filletRadius);
    float safeSpeed = clamp(speed, 1.0F, 32.0F);
    // Confidence is based on the grid path's cell count, not on the smoothed point count.
    float confidence = confidence(best.reachedTarget(), shortPath.size(), cells.size(), hazardFlags);
    // The id hashes the unsmoothed cell path, so the same grid path from the same scanner and
    // position always yields the same id.
    UUID routeId = routeId(scanner.scannerId(), scanPos, shortPath, hazardFlags);
    RouteGuidance guidance = new RouteGuidance(
        routeId,
        "Nav Table 5x5 route",
        scanner.scannerId().toString(),
        confidence,
        smoothed,
        vehicleSpeeds(smoothed, safeSpeed, hazardFlags, filletRadius),
        List.of(),
        pathLength(smoothed),
        0L,
        hazardFlags
    );
    // The "closest-point" suffix marks a route that stops short of every target candidate.
    String status = String.format(
        Locale.ROOT,
        "Dynamic A* ready: %d pts %.0fm inside 5x5%s",
        smoothed.size(),
        guidance.estimatedDistance(),
        best.reachedTarget() ? "" : " closest-point"
    );
    return new PlannedRoute(guidance, status, inspected, cells.size(), 0, hazardFlags, PlannerJobStage.READY, 100, totalExpanded, false);
  }

  /**
   * Reads chunks from 3 behind to forwardChunks - 1 ahead, and sideChunks to each side, along the
   * snapped grid facing. collectSilhouetteEntry then filters each column against the continuous
   * yaw, so the result stays inside the rotated scan box.
   */
  private static Map<Long, Cell> collectSilhouetteCells(PathScannerBE scanner, ScanRegion region, DirectionBasis basis) {
    HashMap<Long, Cell> result = new HashMap<>();
    GridFacing facing = GridFacing.fromYaw(region.yawDeg());
    // The arithmetic shift floors, so negative block coordinates map to the correct chunk.
    int originCx = region.origin().getX() >> 4;
    int originCz = region.origin().getZ() >> 4;
    // Both limits are at least one chunk. Example: forwardChunks 2 and sideChunks 2 give
    // maxForward 32 and maxRight 48.
    int maxForward = Math.max(CHUNK_SIZE, region.forwardChunks() * CHUNK_SIZE);
    int maxRight = Math.max(CHUNK_SIZE, (region.sideChunks() + 1) * CHUNK_SIZE);
    // Starting at -3 matches the -3 * CHUNK_SIZE backward limit applied to each column.
    for (int f = -3; f < region.forwardChunks(); f++) {
      for (int s = -region.sideChunks(); s <= region.sideChunks(); s++) {
        int cx = originCx + facing.forwardX() * f + facing.rightX() * s;
        int cz = originCz + facing.forwardZ() * f + facing.rightZ() * s;
        collectSilhouetteEntry(result, region, basis, maxForward, maxRight, scanner.getCacheEntry(cx, cz));
      }
    }
    return result;
  }

  private static void collectSilhouetteEntry(
      Map<Long, Cell> result,
      ScanRegion region,
      DirectionBasis basis,
      int maxForward,
      int maxRight,
      @Nullable ChunkScanCacheEntry entry
  ) {
    // Chunks with no cache entry or an unloaded entry add no cells.
    if (entry == null || !entry.loaded()) {
      return;
    }
    byte[] cells = entry.compressedCellPayload();
    byte[] heights = entry.compressedHeightPayload();
    if (cells == null || cells.length < CELL_COUNT) {
      return;
    }
    for (int localZ = 0; localZ < CHUNK_SIZE; localZ++) {
      for (int localX = 0; localX < CHUNK_SIZE; localX++) {
        // Chunk coordinates are shifted back to block coordinates, then made relative to the
        // origin for projection.
        int worldX = (entry.chunkX() << 4) + localX;
        int worldZ = (entry.chunkZ() << 4) + localZ;
        int relX = worldX - region.origin().getX();
        int relZ = worldZ - region.origin().getZ();
        double forward = basis.forward(relX, relZ);
        double side = basis.side(relX, relZ);
        // Chunks picked on the snapped grid can stick out of the box when the yaw is diagonal;
        // this drops columns more than 48 blocks behind, past maxForward ahead, or farther than
        // maxRight sideways.
        if (forward < -3.0D * CHUNK_SIZE || forward > maxForward || Math.abs(side) > maxRight) {
          continue;
        }
        // The same index addresses both the cell payload and the height payload.
        int index = localZ * CHUNK_SIZE + localX;
        byte encoded = cells[index];
        Passability pass = PathPayloadDecoder.passability(encoded);
        int hazardBits = PathPayloadDecoder.hazards(encoded);
        // Columns that are not passable never enter the map, so later code treats their positions
        // as obstacles.
        if (!isPassable(pass, hazardBits, region.unknownPolicy())) {
          continue;
        }
        // Height is decoded from the height payload at this column's index, given the origin's y.
        int y = PathPayloadDecoder.supportY(heights, index, region.origin().getY());
        Cell cell = new Cell(worldX, y, worldZ, hazardBits);
        result.put(cell.key(), cell);
      }
    }
  }

  /**
   * Uses the origin column when it is in the silhouette. Otherwise it inserts a hazard-free cell
   * at the origin with the height of the nearest known column, so A* always has a start node.
   */
  private static Cell anchorStartCell(Map<Long, Cell> cells, BlockPos origin) {
    int startX = origin.getX();
    int startZ = origin.getZ();
    Cell atOrigin = cells.get(cellKey(startX, startZ));
    if (atOrigin != null) {
      return atOrigin;
    }
    int y = nearestHeight(cells, startX, startZ, origin.getY());
    Cell fallback = new Cell(startX, y, startZ, 0);
    // The synthetic cell becomes visible to clearance, line-of-sight and berth checks for the rest
    // of the call.
    cells.put(fallback.key(), fallback);
    return fallback;
  }

  /**
   * Linear scan by squared x/z distance; on a tie, the first cell in map iteration order wins. The
   * fallback applies only to an empty map.
   */
  private static int nearestHeight(Map<Long, Cell> cells, int x, int z, int fallback) {
    Cell best = null;
    int bestDistance = Integer.MAX_VALUE;
    for (Cell cell : cells.values()) {
      int dx = cell.x() - x;
      int dz = cell.z() - z;
      int distance = dx * dx + dz * dz;
      if (distance < bestDistance) {
        bestDistance = distance;
        best = cell;
      }
    }
    return best == null ? fallback : best.y();
  }

  /**
   * Lower score means a better target, so the sorted list starts with the best candidate.
   */
  private static List<Cell> targetCandidates(Map<Long, Cell> cells, Cell start, ScanRegion region, DirectionBasis basis, @Nullable Vec3 targetPoint, double clearance) {
    List<CellScore> scored = new ArrayList<>();
    double originX = region.origin().getX() + 0.5D;
    double originZ = region.origin().getZ() + 0.5D;
    for (Cell cell : cells.values()) {
      // Keys compare x/z only, so any cell in the start's column is skipped.
      if (cell.key() == start.key()) {
        continue;
      }
      // Cells that fail hard clearance can never be stepped onto by A*, so they are not offered as
      // targets.
      if (!hasClearance(cells, cell, clearance)) {
        continue;
      }
      double cellX = cell.x() + 0.5D;
      double cellZ = cell.z() + 0.5D;
      double localX = cellX - originX;
      double localZ = cellZ - originZ;
      double score;
      if (targetPoint != null) {
        // Nearness to the target, with a small bonus for progress along the origin-to-target direction.
        double dx = targetPoint.x - cellX;
        double dz = targetPoint.z - cellZ;
        double targetDistance = Math.hypot(dx, dz);
        double toTargetX = targetPoint.x - originX;
        double toTargetZ = targetPoint.z - originZ;
        // Alignment is the cell's origin-relative offset projected onto the unit origin-to-target
        // direction. With the target 20 blocks along x, a cell at (10, 0) scores 10 - 1.5 = 8.5,
        // while a cell at (18, 6) scores about 6.32 - 2.7 = 3.62. The max(1, ...) avoids dividing
        // by zero when the target sits on the origin.
        double alignment = (localX * toTargetX + localZ * toTargetZ) / Math.max(1.0D, Math.hypot(toTargetX, toTargetZ));
        score = targetDistance - alignment * 0.15D;
      } else {
        // Without a target, progress along the yaw lowers the score, and each block of sideways
        // offset adds 0.35.
        score = -basis.forward(localX, localZ) + Math.abs(basis.side(localX, localZ)) * 0.35D;
      }
      scored.add(new CellScore(cell, score));
    }
    scored.sort(Comparator.comparingDouble(CellScore::score));
    // Every scored cell is kept; the capacity is only a sizing hint, and the caller limits how
    // many are tried.
    List<Cell> out = new ArrayList<>(Math.min(scored.size(), MAX_TARGET_ATTEMPTS));
    for (CellScore item : scored) {
      out.add(item.cell());
    }
    return List.copyOf(out);
  }

  /**
   * When the target is reached, the path runs from start to target. Otherwise it runs to the
   * expanded node closest to the target in straight-line distance, and it is empty if no expanded
   * node beat the start.
   */
  private static GridRoute findAStarRoute(Map<Long, Cell> cells, Cell start, Cell target, double clearance, double berth, Map<Long, Double> berthCache, int expansionBudget) {
    // No budget left, or start and target in the same column: an empty route that is not reached,
    // and the caller moves on.
    if (expansionBudget <= 0 || start.key() == target.key()) {
      return new GridRoute(List.of(), 0, false);
    }
    // A* with a straight-line heuristic. Equal-priority entries are ordered by distance from the
    // start-to-target line, so open ground stays close to a straight course.
    long dx = (long) target.x() - (long) start.x();
    long dz = (long) target.z() - (long) start.z();
    Map<Long, SearchNode> visited = new HashMap<>();
    PriorityQueue<QueueEntry> open = new PriorityQueue<>(
        Comparator.comparingDouble(QueueEntry::f).thenComparingDouble(QueueEntry::tieBreak)
    );
    SearchNode startNode = new SearchNode(start);
    startNode.g = 0.0D;
    startNode.f = heuristic(start, target);
    visited.put(start.key(), startNode);
    open.add(new QueueEntry(start.key(), startNode.f, startNode.g, 0.0D));

    // best records the expanded node closest to the target, used for the closest-point fallback.
    SearchNode best = startNode;
    double bestHeuristic = startNode.f;
    int expanded = 0;
    while (!open.isEmpty() && expanded < expansionBudget) {
      QueueEntry entry = open.poll();
      SearchNode node = visited.get(entry.key());
      // Stale-queue skip: PriorityQueue has no decreaseKey, so a node is pushed again every
      // time it's relaxed. Process it only at its latest (smallest) g.
      if (node == null || node.closed || entry.g() > node.g + 1.0E-8D) {
        continue;
      }
      // A node is closed when popped, so later neighbours skip it and stale entries for it are
      // dropped.
      node.closed = true;
      expanded++;
      double h = heuristic(node.cell, target);
      if (h < bestHeuristic) {
        bestHeuristic = h;
        best = node;
      }
      // The goal is tested when popped rather than when pushed. With the heuristic never
      // overestimating, the returned path has the lowest cost this cost model assigns.
      if (node.cell.key() == target.key()) {
        return new GridRoute(reconstruct(node), expanded, true);
      }
      for (int[] offset : NEIGHBORS) {
        Cell next = cells.get(cellKey(node.cell.x() + offset[0], node.cell.z() + offset[1]));
        if (next == null || !canStep(cells, node.cell, next, clearance)) {
          continue;
        }
        long nextKey = next.key();
        // SearchNode objects are created lazily, starting with g at infinity, so the first
        // relaxation always succeeds.
        SearchNode nextNode = visited.computeIfAbsent(nextKey, ignored -> new SearchNode(next));
        if (nextNode.closed) {
          continue;
        }
        int deltaY = next.y() - node.cell.y();
        // Only rising steps extend the run; a level or falling step resets it to 0. From run 1, a
        // +2 step costs 4.6 + 6.2 = 10.8 and leaves run 3.
        int newClimbRun = deltaY > 0 ? node.climbRun + deltaY : 0;
        double slope = deltaY > 0 ? slopeStepPenalty(node.climbRun, deltaY)
            : deltaY < 0 ? DESCENT_STEP_PENALTY * -deltaY : 0.0D;
        // The berth penalty depends only on the cell and on berth, both fixed for this call, so
        // one computation serves every attempt.
        double berthPen = berthCache.computeIfAbsent(nextKey, key -> obstacleBerthPenalty(cells, next, berth));
        double stepCost = movementCost(node.cell, next, berthPen) + slope;
        double tentative = node.g + stepCost;
        // Only a strictly cheaper cost updates the node and pushes a new queue entry.
        if (tentative >= nextNode.g) {
          continue;
        }
        nextNode.g = tentative;
        nextNode.climbRun = newClimbRun;
        nextNode.f = tentative + heuristic(next, target);
        nextNode.parent = node;
        // The cross product's magnitude is the distance from the start-to-target line times that
        // line's length. Scaled by 1e-5, it only orders entries whose f values are equal.
        double tie = Math.abs(((long) next.x() - (long) start.x()) * dz - ((long) next.z() - (long) start.z()) * dx) * 1.0E-5D;
        open.add(new QueueEntry(nextKey, nextNode.f, tentative, tie));
      }
    }
    // Comparing against startNode means a search that never got closer than the start reports no
    // path.
    return new GridRoute(best == startNode ? List.of() : reconstruct(best), expanded, false);
  }

  /**
   * Height and clearance are checked before adjacency, and a diagonal move also needs both
   * orthogonal side columns present and within a step of from. The side columns' own clearance is
   * not checked.
   */
  private static boolean canStep(Map<Long, Cell> cells, Cell from, Cell to, double clearance) {
    if (Math.abs(to.y() - from.y()) > MAX_VERTICAL_STEP) {
      return false;
    }
    if (!hasClearance(cells, to, clearance)) {
      return false;
    }
    int dx = to.x() - from.x();
    int dz = to.z() - from.z();
    // Rejects anything that is not one of the eight adjacent columns.
    if (Math.abs(dx) > 1 || Math.abs(dz) > 1 || (dx == 0 && dz == 0)) {
      return false;
    }
    if (dx != 0 && dz != 0) {
      Cell sideA = cells.get(cellKey(from.x() + dx, from.z()));
      Cell sideB = cells.get(cellKey(from.x(), from.z() + dz));
      return sideA != null && sideB != null
          && Math.abs(sideA.y() - from.y()) <= MAX_VERTICAL_STEP
          && Math.abs(sideB.y() - from.y()) <= MAX_VERTICAL_STEP;
    }
    return true;
  }

  /**
   * Hard clearance requirement: every cell within radius {@code clearance} must exist, match the
   * height within {@link #MAX_VERTICAL_STEP}, and carry none of the hazard bits 0x14.
   */
  private static boolean hasClearance(Map<Long, Cell> cells, Cell cell, double clearance) {
    // Example: clearance 1 checks the cell and its 4 orthogonal neighbours, clearance 1.5 checks
    // the 3x3 block, and clearance 2 checks a 13-cell disk. The centre cell is always among them,
    // so its own hazard bits count too.
    if (clearance < 0.75D) {
      return true;
    }
    int r = Math.max(1, (int) Math.ceil(clearance));
    double limitSq = clearance * clearance;
    for (int dz = -r; dz <= r; dz++) {
      for (int dx = -r; dx <= r; dx++) {
        if (dx * dx + dz * dz > limitSq) {
          continue;
        }
        Cell neighbor = cells.get(cellKey(cell.x() + dx, cell.z() + dz));
        if (neighbor == null) {
          return false;
        }
        if (Math.abs(neighbor.y() - cell.y()) > MAX_VERTICAL_STEP) {
          return false;
        }
        if ((neighbor.hazards() & 0x14) != 0) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Adds fixed surcharges per hazard bit of the destination, then the berth penalty. Example: a
   * diagonal step onto a cell with bit 1 and berth penalty 5.2 costs 1.414 + 6 + 5.2 ≈ 12.61. All
   * additions are non-negative, so the heuristic stays a lower bound.
   */
  private static double movementCost(Cell from, Cell to, double berthPenalty) {
    // Sharing an x or a z means an orthogonal move; otherwise it is diagonal.
    double distance = (from.x() == to.x() || from.z() == to.z()) ? 1.0D : Math.sqrt(2.0D);
    int hazards = to.hazards();
    if ((hazards & 0x20) != 0) {
      distance += 1.4D;
    }
    if ((hazards & 2) != 0) {
      distance += 50.0D;
    }
    if ((hazards & 1) != 0) {
      distance += 6.0D;
    }
    return distance + berthPenalty;
  }

  /**
   * Soft obstacle-berth penalty: how far inside the band ({@code berth} + {@link #OBSTACLE_BERTH_EXTRA})
   * the nearest obstacle is. Cells close to an obstacle cost more, so A* keeps away from walls.
   * Zero when there's no obstacle within the band.
   */
  static double obstacleBerthPenalty(Map<Long, Cell> cells, Cell cell, double berth) {
    if (berth < 1.0D) {
      return 0.0D;
    }
    double band = berth + OBSTACLE_BERTH_EXTRA;
    // Scans the square around the cell; the dSq test below trims it to the band disk.
    int range = (int) Math.ceil(band);
    double bandSq = band * band;
    int minDistSq = Integer.MAX_VALUE;
    for (int dz = -range; dz <= range; dz++) {
      for (int dx = -range; dx <= range; dx++) {
        if (dx == 0 && dz == 0) {
          continue;
        }
        int dSq = dx * dx + dz * dz;
        if (dSq > bandSq) {
          continue;
        }
        // An obstacle is a missing column, a step of more than MAX_VERTICAL_STEP, or hazard bits 0x14.
        Cell n = cells.get(cellKey(cell.x() + dx, cell.z() + dz));
        boolean blocked = n == null
            || Math.abs(n.y() - cell.y()) > MAX_VERTICAL_STEP
            || (n.hazards() & 0x14) != 0;
        if (blocked && dSq < minDistSq) {
          minDistSq = dSq;
        }
      }
    }
    // No obstacle lies within the band, so no penalty applies.
    if (minDistSq == Integer.MAX_VALUE) {
      return 0.0D;
    }
    // Example: berth 4 gives band 5. An obstacle at offset (3, 1) is about 3.16 away, giving 2.6 *
    // 1.84 ≈ 4.78; an orthogonally adjacent obstacle gives 2.6 * 4 = 10.4. Missing columns at the
    // silhouette edge count as obstacles, so cells near the scan boundary also cost more.
    return OBSTACLE_BERTH_WEIGHT * Math.max(0.0D, band - Math.sqrt(minDistSq));
  }

  /**
   * Escalating climb penalty for adding {@code steps} more cells of climb to a run already
   * {@code climbRun} cells long: sum of the per-step penalty, each step costlier than the last
   * (capped at {@link #SLOPE_STEP_MAX}).
   */
  static double slopeStepPenalty(int climbRun, int steps) {
    // Example: climbRun 0 and steps 2 give 3.0 + 4.6 = 7.6.
    double p = 0.0D;
    for (int k = 0; k < steps; k++) {
      p += Math.min(SLOPE_STEP_MAX, SLOPE_STEP_BASE + SLOPE_STEP_ESCALATION * (climbRun + k));
    }
    return p;
  }

  private static double heuristic(Cell cell, Cell target) {
    // Straight-line grid distance: a lower bound on the remaining move cost
    // (every step costs at least its distance, penalties only add).
    return Math.hypot(target.x() - cell.x(), target.z() - cell.z());
  }

  /**
   * Follows parent links back to the start, then reverses, so the list starts at the start cell
   * and ends at the node given.
   */
  private static List<Cell> reconstruct(SearchNode node) {
    ArrayList<Cell> cells = new ArrayList<>();
    SearchNode current = node;
    while (current != null) {
      cells.add(current.cell);
      current = current.parent;
    }
    List<Cell> out = new ArrayList<>(cells.size());
    for (int i = cells.size() - 1; i >= 0; i--) {
      out.add(cells.get(i));
    }
    return List.copyOf(out);
  }

  /** Below this turn angle a cell is treated as no real corner — straight already. */
  private static final double NEAR_STRAIGHT_RAD = Math.toRadians(7.0D);

  /**
   * Turn the cell-path into a drive-only spline:
   * <ol>
   *   <li>{@code stringPull} collapses staircases / collinear runs to the key corners;</li>
   *   <li>{@code filletCorners} replaces corners with tangent-continuous quadratic arcs while
   *       leaving straight runs unchanged;</li>
   *   <li>{@code resample} re-parameterizes by arc length to ~uniform spacing with a bounded
   *       point count.</li>
   * </ol>
   * Heightmap nodes store floor-top Y, so a Minecraft vehicle origin is one block above.
   */
  static List<Vec3> smoothPath(List<Cell> cells, Map<Long, Cell> allCells, double clearance, double filletRadius) {
    // With fewer than two cells there is nothing to smooth, so the cells are converted directly.
    if (cells.size() < 2) {
      return toWaypoints(cells);
    }
    List<Cell> pulled = stringPull(cells, allCells, clearance);
    List<Vec3> raw = new ArrayList<>(pulled.size());
    for (Cell c : pulled) {
      // Center of the cell for x/z; surface + 1 for y, so the route keeps each cell's real height.
      raw.add(worldPoint(c));
    }
    List<Vec3> curved = filletCorners(raw, allCells, clearance, filletRadius);
    List<Vec3> spline = resample(curved, RESAMPLE_SPACING);
    // Keep the point budget: if sampling every 1.25 blocks exceeds MAX_ROUTE_POINTS,
    // resample with a wider pitch instead.
    if (spline.size() > MAX_ROUTE_POINTS) {
      // Example: a 300-block spline gives spacing max(1.25, 300 / 159) ≈ 1.89.
      double cap = Math.max(RESAMPLE_SPACING, pathLength(spline) / (MAX_ROUTE_POINTS - 1));
      // Resamples the filleted polyline again, not the oversized spline.
      spline = resample(curved, cap);
    }
    // If resampling somehow leaves fewer than two points, the raw cell waypoints are used instead.
    return spline.size() >= 2 ? List.copyOf(spline) : toWaypoints(cells);
  }

  // World-space point above a cell's surface top: x/z centered, y = full drive height.
  private static Vec3 worldPoint(Cell c) {
    // Same conversion as toWaypoints, applied to a single cell.
    return new Vec3(c.x() + 0.5D, c.y() + 1.0D, c.z() + 0.5D);
  }

  /** Greedy line-of-sight pull: keep the first cell, then walk to the farthest cell still visible. */
  static List<Cell> stringPull(List<Cell> cells, Map<Long, Cell> allCells, double clearance) {
    // Two or fewer cells have no interior corners to remove.
    if (cells.size() <= 2) {
      return cells;
    }
    List<Cell> out = new ArrayList<>();
    out.add(cells.get(0));
    int index = 0;
    // Each pass appends one cell and advances at least one index, so the loop ends on the last
    // cell. Probing from the far end costs up to O(n^2) line tests.
    while (index < cells.size() - 1) {
      int next = index + 1;
      // Try to skip as far ahead as line-of-sight allows.
      for (int probe = cells.size() - 1; probe > index + 1; probe--) {
        // Visibility is tested from cell centre to cell centre.
        if (lineOfSightClear(cells.get(index), cells.get(probe), allCells, clearance)) {
          next = probe;
          break;
        }
      }
      out.add(cells.get(next));
      index = next;
    }
    return out;
  }

  /**
   * Aims at the centre of the destination cell.
   */
  private static boolean lineOfSightClear(Cell from, Cell to, Map<Long, Cell> cells, double clearance) {
    return lineOfSightClearToXZ(from, to.x() + 0.5D, to.z() + 0.5D, cells, clearance);
  }

  /** Line-of-sight to a continuous world point. */
  private static boolean lineOfSightClearToPoint(Cell from, Vec3 target, Map<Long, Cell> cells, double clearance) {
    return lineOfSightClearToXZ(from, target.x, target.z, cells, clearance);
  }

  /**
   * Sample 1 lies past the start, so the start cell itself is never checked. Height is compared
   * against the previously entered cell rather than the start, so a gradual slope passes while a
   * single jump over MAX_VERTICAL_STEP fails. Example: a 7-block line takes 14 samples.
   */
  private static boolean lineOfSightClearToXZ(Cell from, double toX, double toZ, Map<Long, Cell> cells, double clearance) {
    double fx = from.x() + 0.5D;
    double fz = from.z() + 0.5D;
    double dist = Math.hypot(toX - fx, toZ - fz);
    int steps = Math.max(1, (int) Math.ceil(dist / LOS_SAMPLE_STEP));
    int prevCellX = from.x();
    int prevCellZ = from.z();
    int prevY = from.y();
    for (int i = 1; i <= steps; i++) {
      double t = (double) i / steps;
      int px = (int) Math.floor(fx + (toX - fx) * t);
      int pz = (int) Math.floor(fz + (toZ - fz) * t);
      // Several samples can fall in one cell, and a cell is checked only on entering it.
      if (px == prevCellX && pz == prevCellZ) {
        continue;
      }
      Cell cell = cells.get(cellKey(px, pz));
      if (cell == null) {
        return false;
      }
      if (Math.abs(cell.y() - prevY) > MAX_VERTICAL_STEP) {
        return false;
      }
      if (!hasClearance(cells, cell, clearance)) {
        return false;
      }
      prevCellX = px;
      prevCellZ = pz;
      prevY = cell.y();
    }
    return true;
  }

  /**
   * Replace each real corner with a quadratic Bezier arc of up to {@code filletRadius}, blended
   * tangent-continuous into the adjacent segments. The two free control points sit on the incoming /
   * outgoing tangents exactly at the blend points, so the junction is G0+G1 (no velocity kink). The
   * arc is validated against the clearance map — if any sample crosses a too-thin spot the corner is
   * left as-is, so a fillet can never clip a wall.
   */
  // Try the full fillet radius first, then 60 %, then 35 % — a wide bend near an obstacle can clip
  // even when a tight notch is clear, so shrinking the radius rejects clipping corners while still
  // curving anywhere there's room (instead of all-or-nothing).
  private static final double[] FILLET_TRY_FACTORS = {1.0D, 0.6D, 0.35D};

  /**
   * Each corner is computed from the original neighbouring points a and c, not from the previous
   * fillet's output.
   */
  static List<Vec3> filletCorners(List<Vec3> points, Map<Long, Cell> cells, double clearance, double filletRadius) {
    if (points.size() <= 2) {
      return points;
    }
    List<Vec3> out = new ArrayList<>();
    out.add(points.get(0));
    for (int i = 1; i < points.size() - 1; i++) {
      Vec3 a = points.get(i - 1);
      Vec3 b = points.get(i);
      Vec3 c = points.get(i + 1);
      double inX = b.x - a.x;
      double inZ = b.z - a.z;
      double outX = c.x - b.x;
      double outZ = c.z - b.z;
      double inLen = Math.hypot(inX, inZ);
      double outLen = Math.hypot(outX, outZ);
      // A zero-length segment has no direction, so the corner is kept unchanged.
      if (inLen < 1.0E-3D || outLen < 1.0E-3D) {
        out.add(b);
        continue;
      }
      inX /= inLen;
      inZ /= inLen;
      outX /= outLen;
      outZ /= outLen;
      // Rounding can push the dot product just past ±1; clamping keeps acos from returning NaN.
      double turn = Math.acos(clampDouble(inX * outX + inZ * outZ, -1.0D, 1.0D));
      if (turn < NEAR_STRAIGHT_RAD) {
        out.add(b);
        continue;
      }
      // Largest radius that both respects the segment budget AND stays inside the clearance map;
      // step down if the full bend would clip a wall.
      double budget = Math.min(filletRadius, Math.min(inLen * 0.5D, outLen * 0.5D));
      List<Vec3> arc = null;
      for (double factor : FILLET_TRY_FACTORS) {
        double r = budget * factor;
        // The factors only shrink, so once one radius falls under half a block, every later one
        // would too.
        if (r < 0.5D) {
          break;
        }
        arc = tryFillet(b, inX, inZ, outX, outZ, r, turn, cells, clearance);
        if (arc != null) {
          break;
        }
      }
      // The arc runs from blend point to blend point; the corner point b itself is not emitted.
      if (arc != null) {
        out.addAll(arc);
      } else {
        out.add(b);
      }
    }
    out.add(points.get(points.size() - 1));
    return out;
  }

  /** Sample a quadratic fillet of the given radius; returns null if any sample is off the clearance map. */
  private static List<Vec3> tryFillet(Vec3 b, double inX, double inZ, double outX, double outZ, double r, double turn, Map<Long, Cell> cells, double clearance) {
    // Blend points lie r back along the incoming direction and r forward along the outgoing one.
    // All three control points share b.y, so the whole arc keeps the corner's height.
    Vec3 startPt = new Vec3(b.x - inX * r, b.y, b.z - inZ * r);
    Vec3 endPt = new Vec3(b.x + outX * r, b.y, b.z + outZ * r);
    // Sample density scales with turn angle so a tight hairpin still curves smoothly.
    int arcSegments = Math.max(4, (int) Math.ceil(turn / Math.toRadians(18.0D)) * 2);
    List<Vec3> arc = new ArrayList<>(arcSegments + 1);
    // b.y is the floor plus one, so nearY is the corner cell's floor height.
    int nearY = (int) Math.floor(b.y - 1.0D);
    for (int s = 0; s <= arcSegments; s++) {
      double t = (double) s / arcSegments;
      double u = 1.0D - t;
      double x = u * u * startPt.x + 2.0D * u * t * b.x + t * t * endPt.x;
      double z = u * u * startPt.z + 2.0D * u * t * b.z + t * t * endPt.z;
      double y = u * u * startPt.y + 2.0D * u * t * b.y + t * t * endPt.y;
      if (!worldCellDrivable(cells, x, z, clearance, nearY)) {
        return null;
      }
      arc.add(new Vec3(x, y, z));
    }
    return arc;
  }

  /**
   * Allows one more block of height difference than a normal step, measured against the corner's
   * floor, before applying hard clearance.
   */
  private static boolean worldCellDrivable(Map<Long, Cell> cells, double x, double z, double clearance, int nearY) {
    Cell cell = cells.get(cellKey((int) Math.floor(x), (int) Math.floor(z)));
    if (cell == null) {
      return false;
    }
    if (Math.abs(cell.y() - nearY) > MAX_VERTICAL_STEP + 1) {
      return false;
    }
    return hasClearance(cells, cell, clearance);
  }

  /** Re-parameterize a polyline to ~uniform {@code spacing} point spacing (carrying leftover arc length). */
  static List<Vec3> resample(List<Vec3> points, double spacing) {
    // Two points, meaning one straight segment, come back unchanged, and so does a spacing too
    // small to use.
    if (points.size() <= 2 || spacing <= 1.0E-3D) {
      return points;
    }
    List<Vec3> out = new ArrayList<>();
    out.add(points.get(0));
    // carry is the arc length already covered since the last emitted point; it flows into the next
    // segment.
    double carry = 0.0D;
    for (int i = 1; i < points.size(); i++) {
      Vec3 a = points.get(i - 1);
      Vec3 b = points.get(i);
      // Length is measured in x/z only, while y is interpolated along with it.
      double segLen = Math.hypot(b.x - a.x, b.z - a.z);
      if (segLen < 1.0E-6D) {
        continue;
      }
      double traveled = 0.0D;
      // Emit as many samples as fit in the remaining arc length of this segment.
      while (carry + (segLen - traveled) >= spacing) {
        double need = spacing - carry;
        traveled += need;
        double t = traveled / segLen;
        out.add(new Vec3(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t, a.z + (b.z - a.z) * t));
        carry = 0.0D;
      }
      carry += segLen - traveled;
    }
    Vec3 tail = points.get(points.size() - 1);
    Vec3 last = out.get(out.size() - 1);
    // Always end exactly on the route end.
    if (Math.hypot(tail.x - last.x, tail.z - last.z) > 1.0E-3D) {
      out.add(tail);
    }
    return out;
  }

  /**
   * Hazard bits 4 and 0x10 exclude a column before its passability is looked at. Only PASSABLE and
   * MARGINAL columns enter the cell map.
   */
  private static boolean isPassable(Passability passability, int hazards, UnknownPolicy policy) {
    if ((hazards & 4) != 0) {
      return false;
    }
    if ((hazards & 0x10) != 0) {
      return false;
    }
    return switch (passability) {
      case PASSABLE, MARGINAL -> true;
      case UNKNOWN -> false;
      case BLOCKED -> false;
    };
  }

  /**
   * Same conversion as worldPoint; the result is immutable.
   */
  private static List<Vec3> toWaypoints(List<Cell> cells) {
    List<Vec3> out = new ArrayList<>(cells.size());
    for (Cell cell : cells) {
      out.add(new Vec3(cell.x() + 0.5D, cell.y() + 1.0D, cell.z() + 0.5D));
    }
    return List.copyOf(out);
  }

  /**
   * Per-waypoint target speed the follower steers toward, from two caps:
   *
   * <ol>
   *   <li><b>Curvature cap</b> — {@code v = sqrt(a_lat · R)} at each waypoint's local turning radius
   *       (at least 2), so tight bends cap the speed hard while gentle ones barely do.</li>
   *   <li><b>Braking backward-pass</b> — each cap is pushed back along the route so the vehicle is
   *       already slow when it reaches a tight turn.</li>
   * </ol>
   *
   * Any of the hazard bits 0x23 on the route caps the speed at 4.
   */
  static List<Float> vehicleSpeeds(List<Vec3> points, float safeSpeed, int hazards, double filletRadius) {
    float speed = safeSpeed;
    // The cap is applied before the curvature limits, so every point's limit respects it.
    if ((hazards & 0x23) != 0) {
      speed = Math.min(speed, 4.0F);
    }
    int n = points.size();
    if (n == 0) {
      return List.of();
    }
    final double aLat = 3.2D; // comfortable lateral accel through a corner
    final double brakeDecel = 7.0D; // braking term in v^2 = v_next^2 + brakeDecel * distance
    final float floorSpeed = 1.0F;

    float[] limit = new float[n];
    for (int i = 0; i < n; i++) {
      float v = speed;
      // Radius is measured over about 2 blocks of path on each side. Endpoints and straight
      // stretches return infinity and keep the full speed.
      double radius = localRadius(points, i, 2.0D);
      if (Double.isFinite(radius) && radius > 0.0D) {
        // Example: radius 2 gives sqrt(6.4) ≈ 2.53, and radius 10 gives sqrt(32) ≈ 5.66. A radius
        // under 1.25 would give less than 2, so the floor of 2 applies.
        v = (float) Math.min(v, Math.max(2.0D, Math.sqrt(aLat * radius)));
      }
      limit[i] = clamp(v, floorSpeed, safeSpeed);
    }
    // Backward pass: reachable speed at i given the next point's limit and the segment between.
    for (int i = n - 2; i >= 0; i--) {
      double seg = Math.hypot(points.get(i + 1).x - points.get(i).x, points.get(i + 1).z - points.get(i).z);
      // Example: next limit 3 and a 1.25-block segment give sqrt(9 + 8.75) ≈ 4.21 as the cap here.
      // Walking backward lets one slow corner lower several earlier points in turn.
      float reachable = (float) Math.sqrt(limit[i + 1] * limit[i + 1] + brakeDecel * seg);
      if (limit[i] > reachable) {
        limit[i] = reachable;
      }
    }
    List<Float> out = new ArrayList<>(n);
    for (float v : limit) {
      out.add(v);
    }
    return List.copyOf(out);
  }

  /** Local turning radius at waypoint {@code i}: circumradius over a small window of neighbours. */
  static double localRadius(List<Vec3> points, int i, double window) {
    // Walks outward from i until at least window blocks are covered on each side, or an end is
    // hit. At 1.25 spacing and window 2 it uses points i - 2 and i + 2. The radius then comes from
    // the three chosen points.
    int n = points.size();
    if (i <= 0 || i >= n - 1) {
      return Double.POSITIVE_INFINITY; // endpoints have no turn
    }
    int lo = i;
    double back = 0.0D;
    while (lo > 0 && back < window) {
      back += segLen(points, lo - 1, lo);
      lo--;
    }
    int hi = i;
    double fwd = 0.0D;
    while (hi < n - 1 && fwd < window) {
      fwd += segLen(points, hi, hi + 1);
      hi++;
    }
    Vec3 a = points.get(lo);
    Vec3 b = points.get(i);
    Vec3 c = points.get(hi);
    double area2 = Math.abs((b.x - a.x) * (c.z - a.z) - (c.x - a.x) * (b.z - a.z));
    if (area2 < 1.0E-6D) {
      return Double.POSITIVE_INFINITY; // effectively collinear
    }
    double ab = Math.hypot(b.x - a.x, b.z - a.z);
    double bc = Math.hypot(c.x - b.x, c.z - b.z);
    double ca = Math.hypot(a.x - c.x, a.z - c.z);
    // area2 is twice the triangle's area, so this equals the usual abc / (4 * area).
    return (ab * bc * ca) / (2.0D * area2); // circumradius
  }

  private static double segLen(List<Vec3> points, int i, int j) {
    return Math.hypot(points.get(j).x - points.get(i).x, points.get(j).z - points.get(i).z);
  }

  /**
   * Length is measured in x/z only and ignores height changes; it becomes the guidance's estimated
   * distance.
   */
  private static double pathLength(List<Vec3> points) {
    double total = 0.0D;
    for (int i = 1; i < points.size(); i++) {
      Vec3 a = points.get(i - 1);
      Vec3 b = points.get(i);
      total += Math.hypot(b.x - a.x, b.z - a.z);
    }
    return total;
  }

  private static int pathHazards(List<Cell> cells) {
    int hazards = 0;
    for (Cell cell : cells) {
      hazards |= cell.hazards();
    }
    return hazards;
  }

  /**
   * Example: a reached target over 300 cells gives 0.76 + 0.18 = 0.94, and bit 1 on the path drops
   * that to 0.78. The cell bonus reaches its 0.18 cap at about 92 cells. Only one deduction
   * applies, and bit 1 takes precedence over 0x22.
   */
  private static float confidence(boolean reachedTarget, int waypointCount, int cellCount, int hazardFlags) {
    if (waypointCount < 2) {
      return 0.0F;
    }
    float value = reachedTarget ? 0.76F : 0.54F;
    value += Math.min(0.18F, cellCount / 512.0F);
    if ((hazardFlags & 1) != 0) {
      value -= 0.16F;
    } else if ((hazardFlags & 0x22) != 0) {
      value -= 0.08F;
    }
    return Math.max(0.05F, Math.min(1.0F, value));
  }

  private static PlannedRoute empty(
      String status,
      @Nullable UUID scannerId,
      int inspectedCells,
      int usableCells,
      int blockedCells,
      int hazardFlags,
      PlannerJobStage stage,
      int progressPercent,
      int expandedStates
  ) {
    RouteGuidance guidance = new RouteGuidance(
        routeId(scannerId, BlockPos.ZERO, List.of(), hazardFlags),
        "No 5x5 route",
        scannerId == null ? "" : scannerId.toString(),
        0.0F,
        List.of(),
        List.of(),
        List.of(),
        0.0D,
        0L,
        hazardFlags
    );
    // A null stage falls back to HOLD and progress is clamped to 0..100.
    return new PlannedRoute(guidance, status, inspectedCells, usableCells, blockedCells, hazardFlags, stage == null ? PlannerJobStage.HOLD : stage, clamp(progressPercent, 0, 100), expandedStates, false);
  }

  /**
   * Builds a name string from scanner, origin, hazard flags and every cell, then hashes it into a
   * name-based UUID, so identical inputs always give the same id.
   */
  private static UUID routeId(@Nullable UUID scannerId, BlockPos origin, List<Cell> cells, int hazardFlags) {
    StringBuilder builder = new StringBuilder("silhouette-a-star:")
        .append(scannerId == null ? "none" : scannerId)
        .append(':')
        .append(origin == null ? 0L : origin.asLong())
        .append(':')
        .append(hazardFlags);
    for (Cell cell : cells) {
      builder.append(':').append(cell.x()).append(',').append(cell.y()).append(',').append(cell.z());
    }
    return UUID.nameUUIDFromBytes(builder.toString().getBytes(StandardCharsets.UTF_8));
  }

  static long cellKey(int x, int z) {
    // x fills the low 32 bits and z the high 32 bits; masking stops a negative x from
    // sign-extending into z. Example: (-1, 0) gives 0x00000000FFFFFFFF, and (0, -1) gives
    // 0xFFFFFFFF00000000.
    return ((long) x & 0xFFFF_FFFFL) | (((long) z & 0xFFFF_FFFFL) << 32);
  }

  private static float clamp(float value, float min, float max) {
    return Math.max(min, Math.min(max, value));
  }

  private static int clamp(int value, int min, int max) {
    return Math.max(min, Math.min(max, value));
  }

  private static double clampDouble(double value, double min, double max) {
    return Math.max(min, Math.min(max, value));
  }

  private record GridRoute(List<Cell> path, int expandedStates, boolean reachedTarget) {
  }

  private record CellScore(Cell cell, double score) {
  }

  /**
   * g is stored on each entry so that entries pushed before a later improvement can be recognised
   * as stale.
   */
  private record QueueEntry(long key, double f, double g, double tieBreak) {
  }

  /** Lazily-created A* bookkeeping per expanded cell. {@code g} is the true cost-so-far, {@code f} = g + h,
   *  {@code closed} marks a settled node so stale PQ entries are skipped. */
  private static final class SearchNode {
    private final Cell cell;
    private double g = Double.POSITIVE_INFINITY;
    private double f = Double.POSITIVE_INFINITY;
    private boolean closed;
    /**
     * Number of consecutive blocks climbed along the current best path to this node; it feeds the
     * slope penalty of the next rising step.
     */
    private int climbRun;
    /**
     * Predecessor on the current best path; it stays null only for the start node.
     */
    @Nullable
    private SearchNode parent;

    private SearchNode(Cell cell) {
      this.cell = cell;
    }
  }

  /**
   * y is the support height decoded from the payload. The key ignores y, so the map holds at most
   * one cell per column.
   */
  record Cell(int x, int y, int z, int hazards) {
    long key() {
      return cellKey(x, z);
    }
  }

  private record GridFacing(int forwardX, int forwardZ, int rightX, int rightZ) {
    /**
     * The % operator keeps the sign, so -270 becomes -270 and is then shifted to 90 before
     * snapping. Each quadrant snaps to one axis direction, with right set to forward rotated to
     * match DirectionBasis. Example: yaw 0 gives forward (0, 1) and right (-1, 0), and yaw 90
     * gives forward (-1, 0) and right (0, -1).
     */
    static GridFacing fromYaw(float yawDeg) {
      float yaw = yawDeg % 360.0F;
      if (yaw < -180.0F) {
        yaw += 360.0F;
      }
      if (yaw > 180.0F) {
        yaw -= 360.0F;
      }
      if (yaw > 45.0F && yaw <= 135.0F) {
        return new GridFacing(-1, 0, 0, -1);
      }
      if (yaw < -45.0F && yaw >= -135.0F) {
        return new GridFacing(1, 0, 0, 1);
      }
      if (yaw > 135.0F || yaw <= -135.0F) {
        return new GridFacing(0, -1, 1, 0);
      }
      return new GridFacing(0, 1, -1, 0);
    }
  }

  private record DirectionBasis(double forwardX, double forwardZ, double rightX, double rightZ) {
    static DirectionBasis fromYaw(float yawDeg) {
      // The forward vector is (-sin yaw, cos yaw), and right is (-fz, fx). At yaw 0 this gives
      // forward +z and right -x, matching GridFacing's snapped result.
      double rad = Math.toRadians(yawDeg);
      double fx = -Math.sin(rad);
      double fz = Math.cos(rad);
      return new DirectionBasis(fx, fz, -fz, fx);
    }

    /**
     * Dot product with the forward vector. side works the same way, with positive values to the
     * right.
     */
    double forward(double x, double z) {
      return x * forwardX + z * forwardZ;
    }

    double side(double x, double z) {
      return x * rightX + z * rightZ;
    }
  }
}
