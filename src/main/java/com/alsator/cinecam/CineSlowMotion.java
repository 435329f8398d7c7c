/*
 * Lowers the server tickrate while a camera films below real time and restores it afterwards. A
 * single static Hold records which camera set the rate, the rate before and the rate set. begin
 * creates the hold; any other camera then gets a busy message. end releases it only for the same
 * dimension and position, and restores the earlier rate only if the current rate still matches
 * what was set. The stop event clears the hold without touching the rate.
 */
package com.alsator.cinecam;

import com.alsator.cinecam.core.FilmClock;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerTickRateManager;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * Slows the server tickrate while a camera records below real time, and restores it afterwards.
 *
 * <p>Only one camera can hold the tickrate at a time. On release the previous rate is only restored if the
 * tickrate is still the one this class set.
 */
@EventBusSubscriber(modid = "create_stats")
public final class CineSlowMotion {
	private CineSlowMotion() {
	}

	/** The camera holding the tickrate, the rate before it was changed, and the rate that was set. */
	private record Hold(ResourceKey<Level> dimension, BlockPos pos, float before, float set) {
	}

	@Nullable
	private static Hold hold;

	/** Operator, or the singleplayer owner while alone on the server. */
	static boolean allowed(ServerPlayer player) {
		MinecraftServer server = player.getServer();
		if (server == null) {
			return false;
		}
		// Permission level 2 is required, unless the player is the singleplayer owner and the only
		// player online.
		return player.hasPermissions(2)
				|| (server.isSingleplayerOwner(player.getGameProfile()) && server.getPlayerCount() == 1);
	}

	/**
	 * Lowers the server tickrate to {@code speed} times normal for the camera at {@code pos}, if no other camera holds
	 * it and the player is allowed to change it.
	 */
	static void begin(ServerLevel level, BlockPos pos, ServerPlayer player, double speed) {
		// Speeds of one or more do nothing and send no message.
		if (speed >= 1.0) {
			return;
		}
		MinecraftServer server = level.getServer();
		String rate = speedLabel(speed);
		// If no camera block entity is at pos, 30 is used; frames only feeds the busy and refused
		// messages.
		int took = level.getBlockEntity(pos) instanceof CineCameraBE camera ? camera.filmRate() : 30;
		int frames = FilmClock.smoothFps(took, speed, false);

		if (hold != null) {
			player.displayClientMessage(Component.translatable("create_stats.cine_camera.slow.busy", frames)
					.withStyle(ChatFormatting.GOLD), false);
			return;
		}

		if (!allowed(player)) {
			player.displayClientMessage(Component.translatable("create_stats.cine_camera.slow.refused", frames)
					.withStyle(ChatFormatting.GOLD), false);
			return;
		}

		ServerTickRateManager ticks = server.tickRateManager();
		float prior = ticks.tickrate();
		// The normal 20 ticks per second times speed: speed 0.25 sets 5.
		float set = (float) (20.0 * speed);
		// In this case no hold is taken and no message is broadcast, so a later end for this
		// camera does nothing.
		if (prior <= set) {
			// Already at or below the requested rate; nothing to change.
			return;
		}
		ticks.setTickRate(set);
		hold = new Hold(level.dimension(), pos.immutable(), prior, set);
		server.getPlayerList().broadcastSystemMessage(
				Component.translatable("create_stats.cine_camera.slow.on", player.getDisplayName(),
						rate).withStyle(ChatFormatting.GRAY), false);
	}

	/** Releases the hold of the camera at {@code pos}, restoring the earlier tickrate if nobody changed it since. */
	static void end(ServerLevel level, BlockPos pos) {
		Hold held = hold;
		if (held == null || !held.pos().equals(pos) || !held.dimension().equals(level.dimension())) {
			return; // this camera never held the world
		}
		hold = null;
		MinecraftServer server = level.getServer();
		ServerTickRateManager ticks = server.tickRateManager();
		// A small tolerance absorbs float rounding between the stored rate and the manager's.
		if (Math.abs(ticks.tickrate() - held.set()) > 0.001F) {
			// The tickrate was changed by something else since it was set; leave it alone.
			return;
		}
		ticks.setTickRate(held.before());
		server.getPlayerList().broadcastSystemMessage(
				Component.translatable("create_stats.cine_camera.slow.off").withStyle(ChatFormatting.GRAY), false);
	}

	static boolean holding() {
		return hold != null;
	}

	/** Formats the speed as a fraction, e.g. "1/16". */
	private static String speedLabel(double speed) {
		// Speed 0.0625 rounds 16 to give "1/16"; speed 0.3 rounds 3.33 to give "1/3".
		return String.format(Locale.ROOT, "1/%d", Math.round(1 / speed));
	}

	/** Forgets the hold when the server stops. */
	@SubscribeEvent
	public static void stopped(ServerStoppedEvent event) {
		// The hold is static and would otherwise outlive the server within the same JVM, leaving
		// the next server busy.
		hold = null;
	}
}
