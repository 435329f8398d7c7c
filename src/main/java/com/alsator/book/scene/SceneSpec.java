/*
 * Describes a block scene as integer grid placements with a pitch and a spin flag, which
 * SceneRenderer draws. The record copies its placement list once. The Builder collects single
 * blocks or runs along X and defaults to a 22° pitch with spin on.
 */
package com.alsator.book.scene;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.world.level.block.state.BlockState;

/**
 * A 3D scene described as block states on integer grid coordinates.
 *
 * <p>Each {@link Placement} carries three integer block coordinates and a
 * {@link BlockState} supplier; what is drawn is the block's own model.
 *
 * @param placements the blocks, in draw order
 * @param pitch      the viewing pitch, in degrees
 * @param spin       whether the scene turns; a still scene is shown at a
 *                   fixed angle
 */
public record SceneSpec(List<Placement> placements, float pitch, boolean spin) {

	public SceneSpec(List<Placement> placements, float pitch, boolean spin) {
		// The copy is immutable, so later Builder calls cannot change a scene already built.
		// List.copyOf also rejects null placements.
		this.placements = List.copyOf(placements);
		this.pitch = pitch;
		this.spin = spin;
	}

	/**
	 * One block on the grid. The state is supplied when drawn; a null or air
	 * state is not drawn.
	 */
	public record Placement(int x, int y, int z, Supplier<BlockState> state) {
	}

	public static Builder builder() {
		return new Builder();
	}

	/** A one-block scene. */
	public static SceneSpec single(Supplier<BlockState> state) {
		return builder().at(0, 0, 0, state).build();
	}

	/** Incremental builder for a list of placements. */
	public static final class Builder {
		private final List<Placement> placements = new ArrayList<>();
		private float pitch = 22F;
		private boolean spin = true;

		private Builder() {
		}

		/** Places one block at grid cell {@code (x, y, z)}. */
		public Builder at(int x, int y, int z, Supplier<BlockState> state) {
			placements.add(new Placement(x, y, z, state));
			return this;
		}

		/** Places a run of blocks along the X axis, both ends inclusive. */
		public Builder run(int xFrom, int xTo, int y, int z, Supplier<BlockState> state) {
			// An xFrom greater than xTo adds nothing. Every block in the run shares the same
			// supplier.
			for (int x = xFrom; x <= xTo; x++)
				at(x, y, z, state);
			return this;
		}

		public Builder pitch(float degrees) {
			this.pitch = degrees;
			return this;
		}

		public Builder still() {
			this.spin = false;
			return this;
		}

		public SceneSpec build() {
			return new SceneSpec(placements, pitch, spin);
		}
	}
}
