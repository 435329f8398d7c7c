package com.alsator.client.dynlight;

import com.alsator.dynlight.Light;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Turns the stacks of one item into lights. Registered through
 * {@link DynamicLights#registerItemLight}.
 */
@FunctionalInterface
public interface ItemLight {

	/**
	 * The light given by this stack held or dropped by {@code entity} at this moment, or
	 * {@code null} to leave it dark.
	 */
	@Nullable
	Light lightFor(Entity entity, ItemStack stack);
}
