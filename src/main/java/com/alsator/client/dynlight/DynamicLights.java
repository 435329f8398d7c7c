/*
 * Public entry points that forward straight to ClientDynamicLights, which owns all the state. Item
 * lights and sources are registered once and consulted on every tick. A submitted light stays lit
 * only while it is re-submitted under the same owner.
 */
package com.alsator.client.dynlight;

import com.alsator.dynlight.Light;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ItemLike;

/**
 * Facade over {@link ClientDynamicLights} for other mods.
 *
 * <p>Lights painted here exist on the client only.
 */
public final class DynamicLights {

	private DynamicLights() {}

	/**
	 * Gives every stack of {@code item} a light while it is held or dropped. Replaces any earlier
	 * registration for the same item. The function is only called for stacks of this item, so it
	 * does not have to check.
	 */
	public static void registerItemLight(ItemLike item, ItemLight light) {
		// Only the Item is kept, so every ItemLike that resolves to the same item shares one
		// registration.
		ClientDynamicLights.registerItemLight(item.asItem(), light);
	}

	/**
	 * Adds a source that walks the world itself. Call it again with the same id to replace it.
	 *
	 * <p>The source runs once per client tick and must stay cheap.
	 */
	public static void registerSource(ResourceLocation id, LightSource source) {
		ClientDynamicLights.registerSource(id, source);
	}

	/**
	 * Paints {@code light} into the world for as long as you keep re-submitting it under the same
	 * {@code owner}. Stop submitting and it goes out on its own within a few ticks.
	 *
	 * <p>The owner is only used as a key.
	 */
	public static void submit(Object owner, Light light) {
		// May be called from any thread; from another thread the lease is queued onto the client
		// thread before it is stored.
		ClientDynamicLights.submit(owner, light);
	}

	/** Withdraws a light {@linkplain #submit submitted} under this owner. */
	public static void remove(Object owner) {
		ClientDynamicLights.remove(owner);
	}

	/** Whether painting is live at all: the feature is enabled and a level is loaded. */
	public static boolean isActive() {
		return ClientDynamicLights.isActive();
	}
}
