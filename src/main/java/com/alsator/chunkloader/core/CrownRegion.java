/*
 * Divides chunk coordinates into 32-chunk square regions, packs a chunk pair into one long, and
 * walks square rings outward from a centre chunk. nextInSpiral and spiralAt share scanRing and
 * candidate, so both offer positions in the same order. Only nextInSpiral keeps to the centre's
 * region and stops after MAX_RING.
 */
package com.alsator.chunkloader.core;

import java.util.OptionalLong;
import java.util.function.LongPredicate;

/**
 * Logical region arithmetic for the ownership board: 32x32
 * chunks per region, spiral search outward from a station, hard cap
 * ring 31. All in CHUNK coordinates.
 */
public final class CrownRegion {
	private CrownRegion() {
	}

	public static final int CHUNKS = 32;
	public static final int MAX_RING = 31;
	public static final int FIRST_PLOT_CHUNK = 1280000;

	/**
	 * Floor division keeps negative chunks in the right region: chunk 31 is region 0, chunk 32 is
	 * region 1, and chunk -1 is region -1, not 0.
	 */
	public static int regionOf(int chunk) {
		return Math.floorDiv(chunk, CHUNKS);
	}

	public static int firstBlock(int region) {
		return region * CHUNKS * 16;
	}

	public static int lastBlock(int region) {
		return firstBlock(region) + CHUNKS * 16 - 1;
	}

	public static boolean sameRegion(int ax, int az, int bx, int bz) {
		return regionOf(ax) == regionOf(bx) && regionOf(az) == regionOf(bz);
	}

	public static boolean isPlotChunk(int x, int z) {
		return x >= FIRST_PLOT_CHUNK && z >= FIRST_PLOT_CHUNK;
	}

	public static long pack(int x, int z) {
		// Masking to the unsigned 32 bits stops a negative x from sign-extending into z's half, so
		// x(pack(-1, 5)) gives back -1.
		return (x & 0xFFFFFFFFL) | ((z & 0xFFFFFFFFL) << 32);
	}

	public static int x(long packed) {
		return (int) (packed & 0xFFFFFFFFL);
	}

	public static int z(long packed) {
		return (int) ((packed >>> 32) & 0xFFFFFFFFL);
	}

	/**
	 * Spiral out from the given chunk (ring 0 is the chunk itself),
	 * offering every chunk of the same region to the predicate, and
	 * return the first it accepts, or empty when none up to
	 * {@link #MAX_RING} is accepted.
	 */
	public static OptionalLong nextInSpiral(int centerX, int centerZ, LongPredicate accept) {
		// Ring 31 is enough, because two chunks of one 32-chunk region never differ by more than
		// 31 on either axis.
		for (int ring = 0; ring <= MAX_RING; ring++) {
			OptionalLong found = scanRing(centerX, centerZ, ring, true, accept);
			if (found.isPresent()) {
				return found;
			}
		}
		return OptionalLong.empty();
	}

	/** The index-th position of the same walk, ignoring region bounds. */
	public static long spiralAt(int centerX, int centerZ, int index) {
		int[] counter = { 0 };
		for (int ring = 0; ; ring++) {
			// The predicate counts every position it is offered, ring 0 included, so index 0 is
			// the centre and 1 to 8 are ring 1.
			OptionalLong found = scanRing(centerX, centerZ, ring, false,
					pos -> counter[0]++ == index);
			if (found.isPresent()) {
				return found.getAsLong();
			}
		}
	}

	private static OptionalLong scanRing(int cx, int cz, int ring, boolean sameRegionOnly,
			LongPredicate accept) {
		if (ring == 0) {
			return candidate(cx, cz, cx, cz, sameRegionOnly, accept);
		}
		int minX = cx - ring;
		int minZ = cz - ring;
		int side = ring * 2;
		// Each edge takes 2*ring steps and leaves its last corner to the next edge, so ring r
		// visits 8r chunks once each. Ring 1 around (0,0) starts at (-1,-1), then (0,-1), (1,-1),
		// (1,0).
		for (int edge = 0; edge < 4; edge++) {
			for (int step = 0; step < side; step++) {
				int x = switch (edge) {
					case 0 -> minX + step;
					case 1 -> minX + side;
					case 2 -> minX + side - step;
					default -> minX;
				};
				int z = switch (edge) {
					case 0 -> minZ;
					case 1 -> minZ + step;
					case 2 -> minZ + side;
					default -> minZ + side - step;
				};
				OptionalLong found = candidate(cx, cz, x, z, sameRegionOnly, accept);
				if (found.isPresent()) {
					return found;
				}
			}
		}
		return OptionalLong.empty();
	}

	private static OptionalLong candidate(int cx, int cz, int x, int z, boolean sameRegionOnly,
			LongPredicate accept) {
		if (sameRegionOnly && !sameRegion(cx, cz, x, z)) {
			return OptionalLong.empty();
		}
		long packed = pack(x, z);
		return accept.test(packed) ? OptionalLong.of(packed) : OptionalLong.empty();
	}
}
