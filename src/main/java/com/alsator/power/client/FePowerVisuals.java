/*
 * Derives client-side screen brightness for powered blocks from their supply state, playing a
 * flicker-and-ramp boot sequence after power returns and a random dip pattern during brownout.
 * Power transitions are remembered per block position in a shared map, refreshed by
 * screenBrightness and only read by isBooting, with old entries pruned once the map grows to 512.
 */
package com.alsator.power.client;

import com.alsator.power.FeConsumer;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;

public final class FePowerVisuals {

	private static final long BOOT_MS = 900L;
	private static final float DEAD_BRIGHTNESS = 0.06F;
	private static final int MAX_TRACKED = 512;

	private static final Map<Long, State> STATES = new HashMap<>();

	private FePowerVisuals() {}

	/**
	 * Tracking runs before the powered check so the moment power is lost or returns is recorded; a
	 * position seen for the first time counts as just changed and so plays the boot curve.
	 */
	public static float screenBrightness(BlockPos pos, @Nullable FeConsumer consumer) {
		if (consumer == null || !consumer.requiresPower()) return 1F;
		long now = System.currentTimeMillis();
		State state = trackState(pos, consumer.isPowered(), now);

		if (!consumer.isPowered()) return DEAD_BRIGHTNESS;

		long sinceState = now - state.changedAt;

		// E.g. 450 ms after power returns, progress 0.5 lands on the ramp at about 0.31.
		if (sinceState < BOOT_MS)
			return bootCurve(sinceState / (float) BOOT_MS);

		if (consumer.isBrownout())
			return brownoutFlicker(now, consumer.fillPct());

		return 1F;
	}

	public static boolean isBooting(BlockPos pos, @Nullable FeConsumer consumer) {
		if (consumer == null || !consumer.requiresPower() || !consumer.isPowered())
			return false;
		State state = STATES.get(pos.asLong());
		return state != null && (System.currentTimeMillis() - state.changedAt) < BOOT_MS;
	}

	public static boolean isDead(@Nullable FeConsumer consumer) {
		return consumer != null && consumer.requiresPower() && !consumer.isPowered();
	}

	// A few hard flickers first, then a linear ramp up to full brightness.
	private static float bootCurve(float progress) {
		if (progress < 0.10F) return 0F;
		if (progress < 0.18F) return 1F;
		if (progress < 0.28F) return 0.10F;
		if (progress < 0.40F) return 0.68F;
		if (progress < 0.48F) return 0.28F;
		return Mth.clamp(0.28F + (progress - 0.48F) / 0.52F * 0.72F, 0F, 1F);
	}

	/**
	 * Brightness holds for each 80 ms slot; at fillPct 10, severity 0.5 gives base 0.7 and a 0.21
	 * chance of dropping to 0.21, then a further 0.12 chance of dropping to 0.49.
	 */
	private static float brownoutFlicker(long now, float fillPct) {
		float severity  = Mth.clamp(fillPct / 20F, 0F, 1F);
		float base      = 0.45F + 0.5F * severity;
		long  slot      = now / 80L;
		float roll      = hash01(slot);
		float dipChance = 0.30F - 0.18F * severity;
		if (roll < dipChance)
			return base * 0.30F;
		if (roll < dipChance + 0.12F)
			return base * 0.70F;
		return base;
	}

	private static float hash01(long slot) {
		long h = slot * 0x9E3779B97F4A7C15L;
		h = (h ^ (h >>> 30)) * 0xBF58476D1CE4E5B9L;
		return (((h ^ (h >>> 27)) >>> 40) & 0xFFFFL) / 65535.0F;
	}

	private static State trackState(BlockPos pos, boolean powered, long now) {
		long  key   = pos.asLong();
		State state = STATES.get(key);
		if (state == null) {
			state = new State();
			state.powered  = powered;
			state.changedAt = now;
			if (STATES.size() >= MAX_TRACKED) prune(now);
			STATES.put(key, state);
		}
		if (state.powered != powered) {
			state.powered   = powered;
			state.changedAt = now;
		}
		state.lastSeen = now;
		return state;
	}

	/**
	 * Drops entries unseen for 30 s; if the map is still full, everything is cleared.
	 */
	private static void prune(long now) {
		STATES.entrySet().removeIf(e -> now - e.getValue().lastSeen > 30_000L);
		if (STATES.size() >= MAX_TRACKED) STATES.clear();
	}

	private static final class State {
		boolean powered = true;
		long    changedAt;
		long    lastSeen;
	}
}
