/*
 * Connects a scene's simulated car to the client rail renderer: update copies the car offset and
 * shoe angles from the current RailStory frame, and shift and angle blend the previous and current
 * values by the partial tick. Car blocks and collectors are found by their authored, unmoved block
 * positions.
 */
package com.alsator.client.ponder.powertrack;

import com.alsator.powertrack.client.ClientRail;
import com.alsator.powertrack.core.RailLayout;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Links a scene's rail to its car: the layout to test shoes against, the shift of the
 * car's blocks by the current frame's offset, and the swing angle of each collector.
 */
final class SceneRailHook implements ClientRail.SceneRail {

	private final RailLayout layout;
	private final int carX0, carY, carZ;
	/**
	 * Maps each collector's authored block, packed as a long, to its index in the angle arrays;
	 * two collectors at one offset keep the later index.
	 */
	private final Map<Long, Integer> collectors = new HashMap<>();

	// Values of the current frame and the one before, blended by the partial tick.
	private double carX;
	private double carXOld;
	private final double[] angle;
	private final double[] angleOld;

	SceneRailHook(RailLayout layout, int carX0, int carY, int carZ, int[] collectorOffsets) {
		this.layout = layout;
		this.carX0 = carX0;
		this.carY = carY;
		this.carZ = carZ;
		this.angle = new double[collectorOffsets.length];
		this.angleOld = new double[collectorOffsets.length];
		for (int i = 0; i < collectorOffsets.length; i++) {
			this.collectors.put(BlockPos.asLong(carX0 + collectorOffsets[i], carY, carZ), i);
		}
	}

	/** Takes the car offset and shoe angles from a frame. */
	void update(RailStory.Frame frame) {
		this.carXOld = frame.carXOld();
		this.carX = frame.carX();
		// Only as many shoes as both sides hold are copied; any remaining entries keep their
		// earlier values.
		for (int i = 0; i < Math.min(angle.length, frame.shoes().length); i++) {
			this.angleOld[i] = frame.shoes()[i].angleOld();
			this.angle[i] = frame.shoes()[i].angle();
		}
	}

	@Override public RailLayout layout() { return layout; }

	@Override
	public Vec3 shift(BlockPos pos, float pt) {
		// The car's blocks, two high and seven long, move with it; everything else stays.
		boolean carCell = pos.getY() >= carY && pos.getY() <= carY + 1
			&& pos.getZ() == carZ && pos.getX() >= carX0 && pos.getX() < carX0 + 7;
		if (!carCell) return Vec3.ZERO;
		return new Vec3(Mth.lerp(pt, carXOld, carX), 0, 0);
	}

	@Override
	public int trailSign(BlockPos pos) {
		return PowerTrackStage.trailSign(pos.getX() - carX0);
	}

	@Override
	public double angle(BlockPos pos, float pt) {
		Integer id = collectors.get(pos.asLong());
		// NaN marks a block that is not a collector.
		if (id == null) return Double.NaN;
		return Mth.lerp(pt, angleOld[id], angle[id]);
	}
}
