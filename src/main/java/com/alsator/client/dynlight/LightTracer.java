/*
 * Converts lights into lit cells. A point light lights the one block it sits in. A beam lights its
 * origin at spill level, then casts a main ray and a ring of rim rays sized by how far the main
 * ray got. If the main ray hit something, it adds rays toward points across the hit surface. Each
 * ray goes through land, which paints the last open cell before the hit.
 */
package com.alsator.client.dynlight;

import com.alsator.dynlight.BeamLight;
import com.alsator.dynlight.BeamShape;
import com.alsator.dynlight.EmissionPlan;
import com.alsator.dynlight.Light;
import com.alsator.dynlight.PointLight;

import it.unimi.dsi.fastutil.longs.Long2ByteMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Resolves abstract {@link Light}s into per-block paintable cells, tracing beams against the
 * world's block shapes.
 */
final class LightTracer {

	private LightTracer() {}

	/**
	 * Feeds the cells a {@link Light} reaches into {@code cells}: lit block cell to emitted level,
	 * each cell keeping only its brightest level.
	 */
	static void resolve(BlockGetter level, Light light, Long2ByteMap cells) {
		// A pattern switch with no default must be exhaustive, so a new kind of Light needs a case
		// here.
		switch (light) {
			case PointLight p -> EmissionPlan.mergeMax(cells,
					BlockPos.asLong(Mth.floor(p.x()), Mth.floor(p.y()), Mth.floor(p.z())), p.level());
			case BeamLight b -> beam(level, b, cells);
		}
	}

	private static void beam(BlockGetter level, BeamLight b, Long2ByteMap cells) {
		long origin = BlockPos.asLong(Mth.floor(b.x()), Mth.floor(b.y()), Mth.floor(b.z()));
		// The origin cell always gets the spill level.
		EmissionPlan.mergeMax(cells, origin, b.spill());
		if (b.level() <= 0 || b.reach() <= 0.0) {
			return;
		}
		var start = new Vec3(b.x(), b.y(), b.z());

		// The main ray uses loss 0, and its landing drives both the pool size and the spine rays.
		var primary = land(level, start, b.dx(), b.dy(), b.dz(), b, origin, 0, cells);

		// The pool is sized at the distance the main ray actually travelled: full reach when it hit
		// nothing, otherwise the distance to its hit.
		double effectiveReach = primary == null
				? b.reach()
				: primary.hit().getLocation().distanceTo(start);
		double poolRadius = b.poolRadiusAt(effectiveReach);
		int rays = BeamShape.ringRays(poolRadius);
		if (rays > 0) {
			double phi = BeamShape.ringHalfAngle(poolRadius, effectiveReach);
			// Each ring entry is used as a direction only; land rescales it to the beam's reach.
			for (double[] u : BeamShape.ring(b.dx(), b.dy(), b.dz(), phi, rays)) {
				// Rim rays land one level below the main ray.
				land(level, start, u[0], u[1], u[2], b, origin, 1, cells);
			}
		}

		// With a hit, extra rays are cast toward points along the spine across the hit surface.
		if (primary != null) {
			double[] normal = surfaceNormal(primary);
			for (double[] bearing : BeamShape.spine(start.x, start.y, start.z,
					b.dx(), b.dy(), b.dz(), effectiveReach,
					normal[0], normal[1], normal[2], poolRadius, b.reach(), 4.0)) {
				// Spine entries are points, so they become directions from the start, and land
				// normalises their length away.
				double ex = bearing[0] - start.x;
				double ey = bearing[1] - start.y;
				double ez = bearing[2] - start.z;
				land(level, start, ex, ey, ez, b, origin, 1, cells);
			}
		}
	}

	/** Where a ray stopped: the block hit and the last open cell before it. */
	record Landing(BlockHitResult hit, long openCell) {}

	/** Normal of the hit face, taken from the open cell when it is a direct neighbour of the hit block. */
	private static double[] surfaceNormal(Landing landing) {
		var block = landing.hit().getBlockPos();
		// Example: a hit block at (5, 64, 5) with open cell (5, 65, 5) gives offset (0, 1, 0), a
		// face neighbour, so the normal points up. A diagonal open cell such as (6, 65, 5) sums to
		// 2, so the hit face's direction is used instead.
		int ox = BlockPos.getX(landing.openCell()) - block.getX();
		int oy = BlockPos.getY(landing.openCell()) - block.getY();
		int oz = BlockPos.getZ(landing.openCell()) - block.getZ();
		if (Math.abs(ox) + Math.abs(oy) + Math.abs(oz) == 1) {
			return new double[] {ox, oy, oz};
		}
		var direction = landing.hit().getDirection();
		return new double[] {direction.getStepX(), direction.getStepY(), direction.getStepZ()};
	}

	/**
	 * Casts one ray of the beam over its full reach and paints the open cell before where it stopped,
	 * {@code loss} levels below the beam's level at that distance.
	 *
	 * @return where the ray stopped, or {@code null} when it hit nothing or has no direction
	 */
	@Nullable
	private static Landing land(BlockGetter level, Vec3 start, double dx, double dy, double dz,
								BeamLight b, long originCell, int loss, Long2ByteMap cells) {
		double scale = Math.sqrt(dx * dx + dy * dy + dz * dz);
		// The negated comparison also returns null for a NaN length, since every comparison with
		// NaN is false.
		if (!(scale > 1.0e-9)) {
			return null;
		}
		// Dividing reach by the length puts the end exactly reach away. For (0, -2, 0) and reach
		// 10 the factor is 5, ending 10 blocks below.
		double distance = b.reach() / scale;
		var end = start.add(dx * distance, dy * distance, dz * distance);
		var landing = trace(level, start, end, originCell);
		if (landing == null) {
			return null;
		}
		// The level is taken at the hit point's distance, and a result of zero or less paints
		// nothing.
		int diffused = b.levelAt(landing.hit().getLocation().distanceTo(start)) - loss;
		if (diffused > 0) {
			EmissionPlan.mergeMax(cells, landing.openCell(), diffused);
		}
		return landing;
	}

	/**
	 * Walks the cells between two points and stops at the first non-air block that can occlude or
	 * blocks light, clipped against its shape. The origin cell is skipped.
	 *
	 * @return the block hit plus the last open cell before it, or {@code null} when nothing was hit
	 */
	@Nullable
	static Landing trace(BlockGetter level, Vec3 start, Vec3 end, long originCell) {
		// A one-element array lets the lambda update the open cell. It starts at the origin, so a
		// ray blocked in the next cell paints the origin.
		long[] openCell = new long[] {originCell};
		BlockHitResult hit = BlockGetter.traverseBlocks(start, end, level, (blocks, pos) -> {
			long cell = pos.asLong();
			if (cell == originCell) {
				// The light's own cell never blocks it.
				return null;
			}
			BlockState state = blocks.getBlockState(pos);
			// Air, and blocks that neither occlude nor block light, are passed through and become
			// the new open cell.
			if (state.isAir() || !(state.canOcclude() || state.getLightBlock(blocks, pos) != 0)) {
				openCell[0] = cell;
				return null;
			}
			// Clip against the block's real shape; a miss or a hit from inside counts as open.
			VoxelShape shape = state.getShape(blocks, pos);
			var blockHit = shape.isEmpty() ? null
					: shape.clip(start, end, pos.immutable());
			if (blockHit != null && !blockHit.isInside()) {
				return blockHit;
			}
			openCell[0] = cell;
			return null;
		}, blocks -> null);
		// A walk that reaches end without a hit yields the fallback null, which becomes a null
		// landing.
		return hit == null ? null : new Landing(hit, openCell[0]);
	}
}
