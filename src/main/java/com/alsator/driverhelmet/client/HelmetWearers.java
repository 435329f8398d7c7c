/*
 * Around each living-entity render, before hides the head and hat parts of a humanoid model when
 * the entity wears the helmet, saving their prior visibility and the entity. after restores those
 * parts once the same entity's render ends. One wearer is held at a time in static fields, so
 * between those two events wearer, faceSkin and faceHatShown describe the entity being drawn.
 */
package com.alsator.driverhelmet.client;

import com.alsator.driverhelmet.DriverHelmets;

import javax.annotation.Nullable;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLivingEvent;

/**
 * Hides the head and hat of an entity wearing the helmet while it is rendered, and restores them afterwards. The entity being
 * rendered is kept so the helmet can paint the wearer's face.
 */
@EventBusSubscriber(modid = "create_stats", value = Dist.CLIENT)
public final class HelmetWearers {

	private HelmetWearers() {}

	/** The helmet wearer currently being rendered. */
	@Nullable
	private static LivingEntity wearer;

	/** The model whose head was hidden, restored once the wearer is rendered. */
	@Nullable
	private static HumanoidModel<?> hiddenFrom;
	private static boolean headWasVisible, hatWasVisible;

	/**
	 * Lowest priority makes this run after other handlers of the same event.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void before(RenderLivingEvent.Pre<?, ?> event) {
		LivingEntity entity = event.getEntity();
		if (DriverHelmets.worn(entity)
			.isEmpty())
			return;
		// The wearer is recorded even when the model is not humanoid, so the face lookups still
		// work.
		wearer = entity;

		if (event.getRenderer()
			.getModel() instanceof HumanoidModel<?> model) {
			hiddenFrom = model;
			// Prior visibility is saved rather than assumed true, so parts that were already
			// hidden stay hidden after the restore.
			headWasVisible = model.head.visible;
			hatWasVisible = model.hat.visible;
			model.head.visible = false;
			model.hat.visible = false;
		}
	}

	@SubscribeEvent
	public static void after(RenderLivingEvent.Post<?, ?> event) {
		// A Post event for any other entity leaves the saved state untouched.
		if (event.getEntity() != wearer)
			return;
		// This is null when the wearer's model was not humanoid and nothing was hidden.
		if (hiddenFrom != null) {
			hiddenFrom.head.visible = headWasVisible;
			hiddenFrom.hat.visible = hatWasVisible;
		}
		// Cleared so that the face lookups give null or false outside the wearer's render.
		wearer = null;
		hiddenFrom = null;
	}

	@Nullable
	static LivingEntity wearer() {
		return wearer;
	}

	/** The wearer's skin texture, or {@code null} when the wearer is not a player. */
	@Nullable
	static ResourceLocation faceSkin() {
		return wearer instanceof AbstractClientPlayer player ? player.getSkin()
			.texture() : null;
	}

	/** Whether the wearer is a player showing the hat layer. */
	static boolean faceHatShown() {
		return wearer instanceof AbstractClientPlayer player && player.isModelPartShown(PlayerModelPart.HAT);
	}

}
