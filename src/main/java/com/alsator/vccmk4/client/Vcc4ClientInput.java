/*
 * While the local player holds a console's helm, polls the watched keys every client tick and
 * sends the held subset to the server. setHelm, called from helm packets, sets the shared static
 * state that the tick handler reads: the helm position, the watched codes and the last state sent.
 * A send happens when the held set changes, when the state was reset, and at least every 10 game
 * ticks as a repeat.
 */
package com.alsator.vccmk4.client;

import com.alsator.driverhelmet.client.HudSession;
import com.alsator.vccmk4.network.Vcc4InputPacket;

import java.util.Arrays;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Reads the player's held watched keys while he is at a console's helm and sends them to the server.
 */
@EventBusSubscriber(modid = "create_stats", value = Dist.CLIENT)
public final class Vcc4ClientInput {

	private static final int[] NONE = new int[0];

	/** The console whose keys are read, or null. */
	@Nullable
	private static BlockPos helm;

	/** The key codes watched for that console. */
	private static int[] watch = NONE;

	/** What went out last, so an unchanged state is not resent every tick. */
	@Nullable
	private static int[] lastHeld;
	/**
	 * Game time of the last send, used for the 10-tick repeat.
	 */
	private static long lastSent;

	private Vcc4ClientInput() {
	}

	/** Takes the helm at {@code pos} with the given watched keys, or releases it if it is the one held. */
	public static void setHelm(BlockPos pos, boolean on, int[] watch) {
		// Turning on replaces any helm already held; turning off only releases if the position
		// matches the held one.
		if (on) {
			/* a new helm, or a different one */
			if (helm == null || !helm.equals(pos))
				HudSession.helmTaken();
			helm = pos.immutable();
			// The array is cloned so later changes by the caller do not alter what is polled.
			Vcc4ClientInput.watch = watch == null ? NONE : watch.clone();
		} else if (helm != null && helm.equals(pos)) {
			helm = null;
			watch = NONE;
		}
		// Clearing lastHeld forces a send on the next tick, even if the held set looks unchanged.
		lastHeld = null;
	}

	/** The console whose keys are read, or null. */
	@Nullable
	public static BlockPos helm() {
		return helm;
	}

	@SubscribeEvent
	public static void onClientTick(ClientTickEvent.Post event) {
		Minecraft mc = Minecraft.getInstance();
		LocalPlayer player = mc.player;
		if (player == null || mc.level == null) {
			/* no player or level: drop the helm */
			helm = null;
			watch = NONE;
			lastHeld = null;
			return;
		}
		if (helm == null)
			return;

		/* keys are read only while reading() allows; otherwise nothing is held */
		int[] now;
		if (reading(mc, player)) {
			// Held codes keep their order in watch, and the order-sensitive Arrays.equals relies
			// on that stable order.
			int[] held = new int[watch.length];
			int n = 0;
			for (int code : watch)
				if (Vcc4Keys.isHeld(code))
					held[n++] = code;
			now = Arrays.copyOf(held, n);
		} else {
			now = NONE;
		}

		/* send on change, and repeat the state every 10 ticks */
		long time = mc.level.getGameTime();
		// Example: last sent at tick 100 with nothing changed, the state goes out again at tick
		// 110. When reading stops, an empty set is sent, so the server sees the keys released.
		if (lastHeld == null || !Arrays.equals(now, lastHeld) || time - lastSent >= 10) {
			PacketDistributor.sendToServer(new Vcc4InputPacket(helm, now));
			lastHeld = now;
			lastSent = time;
		}
	}

	private static boolean reading(Minecraft mc, LocalPlayer player) {
		// Keys count only while the window has focus and the player is riding something.
		if (!mc.isWindowActive() || !player.isPassenger())
			return false;
		if (mc.screen == null)
			return true;
		/* a helm screen passes keys through, but only for this console */
		return mc.screen instanceof HelmScreen sheet && sheet.pos().equals(helm) && sheet.passesKeys();
	}
}
