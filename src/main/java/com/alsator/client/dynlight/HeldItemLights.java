/*
 * Turns items carried by living entities, and items lying on the ground, into lights each tick.
 * collect walks the rendered entities near the camera and offers each non-empty stack. An add-on's
 * registered light for the item wins; otherwise the block's emission becomes a point light, cached
 * per item. The builtin fallback obeys the held and dropped switches, while registered lights run
 * regardless.
 */
package com.alsator.client.dynlight;

import com.alsator.dynlight.Light;
import com.alsator.dynlight.PointLight;

import it.unimi.dsi.fastutil.objects.Reference2ByteOpenHashMap;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Lights for held and dropped items. Walks the rendered entities within reach once per client tick.
 */
final class HeldItemLights {

	/** Light emission per item; -1 means not cached yet. */
	private static final Reference2ByteOpenHashMap<Item> BLOCK_LEVELS = new Reference2ByteOpenHashMap<>();

	static {
		// Absent keys answer -1, so a cached 0 (no light) can be told apart from an item not
		// cached yet.
		BLOCK_LEVELS.defaultReturnValue((byte) -1);
	}

	private HeldItemLights() {}

	static void collect(ClientLevel level, LightSink sink) {
		var settings = ClientDynamicLights.settings();
		// Skipped only when both builtin switches are off and no add-on light exists.
		if (!settings.heldItems() && !settings.droppedItems() && !ClientDynamicLights.hasItemLights()) {
			return;
		}

		var camera = sink.camera();
		double maxDistanceSq = sink.maxDistance() * sink.maxDistance();

		for (var entity : level.entitiesForRendering()) {
			// Far entities are cut before any stack work, using the same squared limit the sink
			// applies again.
			if (entity.isSpectator() || entity.distanceToSqr(camera) > maxDistanceSq) {
				continue;
			}
			if (entity instanceof LivingEntity living) {
				offer(sink, living, living.getMainHandItem(), settings.heldItems());
				offer(sink, living, living.getOffhandItem(), settings.heldItems());
			}
			else if (entity instanceof ItemEntity item) {
				offer(sink, item, item.getItem(), settings.droppedItems());
			}
		}
	}

	private static void offer(LightSink sink, Entity entity, ItemStack stack, boolean builtinEnabled) {
		if (stack.isEmpty()) {
			return;
		}
		var item = stack.getItem();

		var custom = ClientDynamicLights.itemLight(item);
		if (custom != null) {
			// A registered light that throws is switched off for its item only.
			Light light;
			try {
				light = custom.lightFor(entity, stack);
			} catch (RuntimeException e) {
				ClientDynamicLights.itemLightFailed(item, e);
				return;
			}
			if (light != null) {
				sink.add(light);
			}
			return;
		}

		if (!builtinEnabled) {
			return;
		}
		int level = blockLevel(item);
		if (level <= 0) {
			return;
		}
		// Dropped items light just above their base, held items at the holder's eyes.
		double y = entity instanceof ItemEntity ? entity.getY() + 0.25D : entity.getEyeY();
		sink.add(new PointLight(entity.getX(), y, entity.getZ(), level));
	}

	static int blockLevel(Item item) {
		byte cached = BLOCK_LEVELS.getByte(item);
		if (cached >= 0) {
			return cached;
		}
		// Emission of the block's default state, clamped to 0..15.
		int level = item instanceof BlockItem block ? Math.max(0, Math.min(15, block.getBlock().defaultBlockState().getLightEmission())) : 0;
		BLOCK_LEVELS.put(item, (byte) level);
		return level;
	}
}
