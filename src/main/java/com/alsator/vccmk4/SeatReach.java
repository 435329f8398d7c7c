/*
 * Turns a pilot's position into a whole-block offset from a console position, mapping the position
 * into the console's sub-level frame through SableBridge when the pilot is far from the console's
 * block coordinates. Non-finite positions give null instead of an offset.
 */
package com.alsator.vccmk4;

import com.alsator.flight.bridge.SableBridge;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/**
 * Where a pilot of a helm console sits relative to the console, in the console's own frame.
 */
public final class SeatReach {

	/** Lift the seat point above the pilot's feet so a slightly low position still counts as the seat's block. */
	static final double SEAT_LIFT = 0.25;

	/** Within this distance on every axis the pilot and the console are taken to share one frame. */
	static final double SAME_GRID = 64.0;

	private SeatReach() {
	}

	/**
	 * The pilot's position relative to {@code pos}, as whole blocks of console-local space, or null
	 * when no finite position can be found.
	 *
	 * <p>When the pilot is near the console on every axis the raw position is used. Otherwise, if the
	 * console is on a sub-level, the pilot's position is first mapped into that sub-level's frame; a
	 * position that cannot be mapped means no seat.
	 */
	@Nullable
	public static int[] offset(Player player, BlockPos pos, @Nullable Object subLevel) {
		// A mounted pilot is measured from its vehicle, not its body.
		Entity vehicle = player.getVehicle();
		// The vehicle's position, or the player's feet, not the eye height.
		Vec3 eye = vehicle != null ? vehicle.position() : player.position();
		Vector3d point = new Vector3d(eye.x, eye.y, eye.z);
		// The raw position is used when it is within 64 blocks of pos on every axis, or when there
		// is no sub-level; only a distant pilot on a console with a sub-level is mapped.
		if (!(Math.abs(point.x - pos.getX()) < SAME_GRID
				&& Math.abs(point.y - pos.getY()) < SAME_GRID
				&& Math.abs(point.z - pos.getZ()) < SAME_GRID) && subLevel != null) {
			Vector3d local = SableBridge.worldToLocal(subLevel, point);
			if (local == null || !Double.isFinite(local.x) || !Double.isFinite(local.y) || !Double.isFinite(local.z)) {
				return null;
			}
			point = local;
		}
		// The raw position can also be non-finite, and then there is no seat either.
		if (!Double.isFinite(point.x) || !Double.isFinite(point.y) || !Double.isFinite(point.z)) {
			return null;
		}
		// With point (101.3, 63.8, 99.9) and pos (100, 64, 100), the lift turns 63.8 into 64.05,
		// giving {1, 0, -1}.
		return new int[] {
				Mth.floor(point.x) - pos.getX(),
				Mth.floor(point.y + SEAT_LIFT) - pos.getY(),
				Mth.floor(point.z) - pos.getZ()
		};
	}
}
