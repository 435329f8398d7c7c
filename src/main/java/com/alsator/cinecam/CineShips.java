/*
 * Caches one looked-up ship per instance, keyed by level and id. find returns the cached ship
 * while it has not been removed; otherwise it queries SableBridge, and after a miss it waits
 * before trying again. ownRadius and removed reach into ship objects only by reflection, so they
 * depend only on method names.
 */
package com.alsator.cinecam;

import com.alsator.flight.bridge.SableBridge;

import java.lang.reflect.Method;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.world.level.Level;

/**
 * Finds Sable sub-levels by id, caching the found ship and waiting a while before looking again after a miss.
 */
public final class CineShips {
	/** Ticks to wait after a failed lookup before trying again. */
	private static final int RETRY_TICKS = 20;

	@Nullable
	private Object ship;
	@Nullable
	private UUID id;
	@Nullable
	private Level level;
	/**
	 * Long.MIN_VALUE marks that no retry delay is pending.
	 */
	private long retryAt = Long.MIN_VALUE;

	/**
	 * The ship with {@code id} in {@code level}, or null if it was not found or the retry delay has not passed yet.
	 *
	 * <p>A cached reference is only returned while the ship reports that it has not been removed.
	 */
	@Nullable
	public Object find(Level current, UUID wanted, long now) {
		// The level is compared by identity. A new level or id clears the cache and the delay, so
		// the new target is looked up at once.
		if (current != level || !wanted.equals(id)) {
			level = current;
			id = wanted;
			ship = null;
			retryAt = Long.MIN_VALUE;
		}

		if (ship != null && !removed(ship)) {
			return ship;
		}
		ship = null;

		// A miss at tick 100 sets retryAt to 120, so calls up to tick 119 return null and the call
		// at 120 looks again.
		if (retryAt != Long.MIN_VALUE && now < retryAt) {
			return null;
		}
		ship = SableBridge.findSubLevelById(current, wanted);
		retryAt = ship == null ? now + RETRY_TICKS : Long.MIN_VALUE;
		return ship;
	}

	/**
	 * Clears all state, so the next find looks up its target immediately.
	 */
	public void forget() {
		ship = null;
		id = null;
		level = null;
		retryAt = Long.MIN_VALUE;
	}

	/**
	 * Half the diagonal of the bounding box of {@code ship}'s plot, read by reflection. Zero when the ship is null,
	 * the box is empty or the reflective lookup fails.
	 */
	public static double ownRadius(@Nullable Object ship) {
		if (ship == null) {
			return 0;
		}
		try {
			Object plot = ship.getClass().getMethod("getPlot").invoke(ship);
			if (plot == null) {
				return 0;
			}
			Object bounds = plot.getClass().getMethod("getBoundingBox").invoke(plot);
			if (bounds == null) {
				return 0;
			}

			double[] box = new double[6];
			String[] names = {"minX", "minY", "minZ", "maxX", "maxY", "maxZ"};
			for (int i = 0; i < 6; i++) {
				Method get = bounds.getClass().getMethod(names[i]);
				get.setAccessible(true);
				if (!(get.invoke(bounds) instanceof Number value)) {
					return 0;
				}
				box[i] = value.doubleValue();
			}

			// One is added to each extent, treating min and max as inclusive: minX 0 and maxX 9
			// give a width of 10.
			double wide = box[3] - box[0] + 1;
			double tall = box[4] - box[1] + 1;
			double deep = box[5] - box[2] + 1;
			if (wide <= 0 || tall <= 0 || deep <= 0) {
				return 0;
			}
			// A 10 by 4 by 10 box gives 0.5 * sqrt(100 + 16 + 100), about 7.35.
			return 0.5 * Math.sqrt(wide * wide + tall * tall + deep * deep);
		} catch (ReflectiveOperationException | RuntimeException e) {
			return 0;
		}
	}

	/**
	 * The method is looked up on the class of the first ship checked and then reused for every
	 * ship and every instance.
	 */
	private static volatile Method isRemoved;
	private static volatile boolean isRemovedMissing;

	private static boolean removed(Object ship) {
		// The reflective lookup is done once and cached; if the method does not exist, ships are never treated as removed.
		Method isRemoved = CineShips.isRemoved;
		if (isRemoved == null) {
			if (isRemovedMissing) {
				return false;
			}
			try {
				isRemoved = ship.getClass().getMethod("isRemoved");
				CineShips.isRemoved = isRemoved;
			} catch (NoSuchMethodException | RuntimeException unused) {
				isRemovedMissing = true;
				return false;
			}
		}
		try {
			return Boolean.TRUE.equals(isRemoved.invoke(ship));
		} catch (ReflectiveOperationException | RuntimeException unused) {
			// A ship that cannot be queried is treated as gone.
			return true;
		}
	}
}
