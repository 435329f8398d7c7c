/*
 * Registers three client key mappings for the worn helmet and, after each client tick, drains
 * their queued presses. Visor and theme presses become packets to the server with codes 0 and 2,
 * and a theme press also tells the HUD. A night vision press is first checked against the visor's
 * open state through VisorModes, and is then either sent with code 1 or refused with an action-bar
 * message. While there is no player, queued presses are thrown away.
 */
package com.alsator.driverhelmet.client;

import com.alsator.driverhelmet.DriverHelmetItem;
import com.alsator.driverhelmet.DriverHelmetPacket;
import com.alsator.driverhelmet.DriverHelmets;
import com.alsator.driverhelmet.VisorModes;
import com.mojang.blaze3d.platform.InputConstants;

import org.lwjgl.glfw.GLFW;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.settings.IKeyConflictContext;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The helmet's keys. All three only act in game while a helmet is worn, and their conflict context makes them conflict only with
 * each other.
 */
@EventBusSubscriber(modid = "create_stats", value = Dist.CLIENT)
public final class DriverHelmetKeys {

	private DriverHelmetKeys() {}

	static final IKeyConflictContext WEARING = new IKeyConflictContext() {
		@Override
		public boolean isActive() {
			Minecraft mc = Minecraft.getInstance();
			return KeyConflictContext.IN_GAME.isActive()
				&& mc.player != null
				&& !DriverHelmets.worn(mc.player)
					.isEmpty();
		}

		@Override
		public boolean conflicts(IKeyConflictContext other) {
			// Only a mapping holding this same context instance counts as a conflict, so bindings
			// in any other context never clash with these three.
			return other == this;
		}
	};

	/** Raise and lower the visor. */
	public static final KeyMapping VISOR = new KeyMapping("key.create_stats.driver_helmet_visor", WEARING,
		InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_V, "key.categories.create_stats");

	/** Night vision; refused with a message when the visor's position does not allow it. */
	public static final KeyMapping NIGHT_VISION = new KeyMapping("key.create_stats.driver_helmet_night_vision", WEARING,
		InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_N, "key.categories.create_stats");

	/** Cycles the HUD theme. */
	public static final KeyMapping THEME = new KeyMapping("key.create_stats.driver_helmet_theme", WEARING,
		InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_H, "key.categories.create_stats");

	@SubscribeEvent
	public static void onClientTick(ClientTickEvent.Post event) {
		Minecraft mc = Minecraft.getInstance();
		// With no player, presses are drained and dropped so they are not acted on once a world is
		// joined.
		if (mc.player == null) {
			while (VISOR.consumeClick());
			while (NIGHT_VISION.consumeClick());
			while (THEME.consumeClick());
			return;
		}

		// consumeClick is true once per queued press, so several presses in one tick each send
		// their own packet.
		while (VISOR.consumeClick()) {
			if (!DriverHelmets.worn(mc.player)
				.isEmpty())
				PacketDistributor.sendToServer(new DriverHelmetPacket(DriverHelmetPacket.FLICK_VISOR));
		}

		while (THEME.consumeClick()) {
			if (!DriverHelmets.worn(mc.player)
				.isEmpty()) {
				PacketDistributor.sendToServer(new DriverHelmetPacket(DriverHelmetPacket.THEME));
				// The HUD is notified on this client in the same step that the packet is sent.
				DriverHelmetHud.themeChanged();
			}
		}

		while (NIGHT_VISION.consumeClick()) {
			ItemStack helmet = DriverHelmets.worn(mc.player);
			if (helmet.isEmpty())
				continue;
			// Acceptance depends only on the visor's open flag as read from the helmet stack on
			// this client.
			if (VisorModes.nightVisionKeyAccepted(DriverHelmetItem.visor(helmet)
				.open()))
				PacketDistributor.sendToServer(new DriverHelmetPacket(DriverHelmetPacket.NIGHT_VISION));
			else
				// refused: tell the player why, naming the visor key
				mc.player.displayClientMessage(
					Component.translatable("message.create_stats.driver_helmet.night_vision_visor_up", Component
						.keybind("key.create_stats.driver_helmet_visor")),
					true);
		}
	}

}
