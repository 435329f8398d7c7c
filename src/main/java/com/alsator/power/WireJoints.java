/*
 * Caches which of the six faces have a wire as a bitmask keyed by Direction ordinal, so callers
 * learn whether a face's wire state changed.
 */
package com.alsator.power;

import java.util.function.Predicate;

import net.minecraft.core.Direction;

public final class WireJoints {

	private int mask;
	private boolean sampled;

	/**
	 * The first call samples all faces and reports true; later calls test one face and flip its
	 * bit only when the predicate disagrees with it.
	 */
	public boolean note(Direction face, Predicate<Direction> wire) {
		if (!sampled) {
			resample(wire);
			return true;
		}

		int bit = 1 << face.ordinal();
		if (((mask & bit) != 0) == wire.test(face))
			return false;

		mask ^= bit;
		return true;
	}

	private void resample(Predicate<Direction> wire) {
		int answer = 0;
		for (Direction face : Direction.values()) {
			if (wire.test(face))
				answer |= 1 << face.ordinal();
		}
		mask = answer;
		sampled = true;
	}
}
