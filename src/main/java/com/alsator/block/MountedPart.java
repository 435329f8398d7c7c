package com.alsator.block;

import net.minecraft.core.Direction;

/**
 * Orientation helpers for parts that mount on a block face and carry an in-plane spin.
 * The model is rotated about X first, then about Y, each by a multiple of 90°.
 */
public final class MountedPart {
	private MountedPart() {}

	/** Model rotation degrees {@code (ry, rx)} for a mounted FACING. */
	public static float[] rotationDegrees(Direction facing) {
		return switch (facing) {
			case UP -> new float[]{0f, 0f};
			case DOWN -> new float[]{0f, 180f};
			case NORTH -> new float[]{0f, -90f};
			case SOUTH -> new float[]{180f, -90f};
			case WEST -> new float[]{90f, -90f};
			case EAST -> new float[]{270f, -90f};
		};
	}

	/** Which axis face the part's unrotated -Y base lands on once mounted. */
	public static Direction baseFace(Direction facing) {
		float[] r = rotationDegrees(facing);
		// The unrotated base normal; turning it with the same X-then-Y order as the model gives
		// the face it rests on.
		int[] v = {0, -1, 0};

		// Order matters: rotating about Y before X lands on a different face for the side facings.
		v = aboutX(v, Math.round(r[1]));
		v = aboutY(v, Math.round(r[0]));

		// Throws if the rotation left a non-unit or mixed vector; with the table above every
		// facing yields an axis.
		return axis(v, facing);
	}

	/** The spun model yaw in degrees, for the renderers' pose stacks. */
	public static float spinDegrees(int spin) {
		// floorMod keeps negative spins in 0..3, so -1 gives 270°, not -90°.
		return 90f * Math.floorMod(spin, 4);
	}

	/**
	 * The direction the part's authored +Z face points to once spun and mounted: +Z is turned
	 * by the spin about Y first, then by the mount rotation.
	 */
	public static Direction authoredFront(Direction facing, int spin) {
		float[] r = rotationDegrees(facing);
		int[] v = {0, 0, 1};

		// The spin is applied in model space before mounting, so it turns the part about its own
		// base normal.
		v = aboutY(v, Math.round(spinDegrees(spin))); // the spin
		v = aboutX(v, Math.round(r[1])); // then the mount
		v = aboutY(v, Math.round(r[0]));

		return axis(v, facing);
	}

	/** The spin (0..3) whose authored front points at {@code towards}, or 0 if none does. */
	public static int spinTowards(Direction facing, Direction towards) {
		// Returns the first match; for a towards along the facing axis no spin matches and 0 is
		// returned.
		for (int spin = 0; spin < 4; spin++) {
			if (authoredFront(facing, spin) == towards) return spin;
		}
		return 0;
	}

	/**
	 * A model-space point turned through the mount rotation about the block centre
	 * (X first, then Y), giving where it lands in block space.
	 */
	public static double[] toBlockSpace(Direction facing, double x, double y, double z) {
		float[] r = rotationDegrees(facing);

		// Rotation is about the block centre, so shift to the origin first and back after.
		double[] v = {x - 0.5, y - 0.5, z - 0.5};

		v = pointAboutX(v, Math.round(r[1]));
		v = pointAboutY(v, Math.round(r[0]));

		return new double[]{v[0] + 0.5, v[1] + 0.5, v[2] + 0.5};
	}

	private static double[] pointAboutX(double[] v, int degrees) {
		int cos = cos(degrees), sin = sin(degrees);
		return new double[]{v[0], v[1] * cos - v[2] * sin, v[1] * sin + v[2] * cos};
	}

	private static double[] pointAboutY(double[] v, int degrees) {
		int cos = cos(degrees), sin = sin(degrees);
		return new double[]{v[0] * cos + v[2] * sin, v[1], -v[0] * sin + v[2] * cos};
	}

	private static Direction axis(int[] v, Direction facing) {
		for (Direction d : Direction.values()) {
			if (d.getStepX() == v[0] && d.getStepY() == v[1] && d.getStepZ() == v[2]) return d;
		}

		throw new IllegalStateException("rotation produced no axis direction for " + facing);
	}

	private static int[] aboutX(int[] v, int degrees) {
		int cos = cos(degrees), sin = sin(degrees);
		return new int[]{v[0], v[1] * cos - v[2] * sin, v[1] * sin + v[2] * cos};
	}

	private static int[] aboutY(int[] v, int degrees) {
		int cos = cos(degrees), sin = sin(degrees);
		return new int[]{v[0] * cos + v[2] * sin, v[1], -v[0] * sin + v[2] * cos};
	}

	/**
	 * Only multiples of 90° are supported; other angles yield cos and sin of zero and collapse the
	 * vector.
	 */
	private static int cos(int degrees) {
		return switch (Math.floorMod(degrees, 360)) {
			case 0 -> 1;
			case 180 -> -1;
			default -> 0; // any other angle counts as zero
		};
	}

	private static int sin(int degrees) {
		return switch (Math.floorMod(degrees, 360)) {
			case 90 -> 1;
			case 270 -> -1;
			default -> 0; // any other angle counts as zero
		};
	}
}
