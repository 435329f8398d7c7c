/*
 * Registers /vcc4 when commands are registered. The bare command and status report the disarm
 * flag, the number of loaded consoles and the recent removals. destroy removes the consoles near
 * the player, while destroy all, disarm and arm need permission level 2. Handlers pass the work to
 * ConsoleFault and Mk4DisarmData and return a count as the command result.
 */
package com.alsator.vccmk4;

import com.alsator.CreateStats;
import com.mojang.brigadier.context.CommandContext;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

@EventBusSubscriber(modid = "create_stats")
public final class Mk4Commands {
	private Mk4Commands() {}

	@SubscribeEvent
	public static void onRegisterCommands(RegisterCommandsEvent event) {
		event.getDispatcher().register(Commands.literal("vcc4")
				.executes(Mk4Commands::status)
				.then(Commands.literal("status").executes(Mk4Commands::status))
				.then(Commands.literal("destroy")
						.executes(ctx -> destroy(ctx, false))
						.then(Commands.literal("all")
								.requires(s -> s.hasPermission(2))
								.executes(ctx -> destroy(ctx, true))))
				.then(Commands.literal("disarm")
						.requires(s -> s.hasPermission(2))
						.executes(ctx -> setDisarmed(ctx, true)))
				.then(Commands.literal("arm")
						.requires(s -> s.hasPermission(2))
						.executes(ctx -> setDisarmed(ctx, false))));
		CreateStats.LOGGER.info("[VCC Mk IV] the console fault guard and /vcc4 are active");
	}

	private static int destroy(CommandContext<CommandSourceStack> ctx, boolean all) {
		CommandSourceStack src = ctx.getSource();
		ServerPlayer player = src.getPlayer();
		// A source with no player has no position to measure reach from, so it removes every
		// loaded console and is named as the server console.
		if (all || player == null) {
			int n = ConsoleFault.destroyAll(player == null ? "the server console" : player.getGameProfile().getName());
			src.sendSuccess(() -> Component.literal(n == 0 ? "No VCC Mk IV console is loaded."
					: n + " VCC Mk IV console" + (n == 1 ? "" : "s") + " sent away."), true);
			return n;
		}
		int[] r = ConsoleFault.destroyNear(player);
		// Both counts at zero means no loaded console was within reach at all.
		if (r[0] == 0 && r[1] == 0) {
			src.sendFailure(Component.literal("No VCC Mk IV console within "
					+ (int) ConsoleFault.DESTROY_REACH + " blocks of you."));
			return 0;
		}
		String msg = r[0] + " VCC Mk IV console" + (r[0] == 1 ? "" : "s") + " back in your inventory."
				+ (r[1] > 0 ? " " + r[1] + " you may not break here stayed." : "");
		src.sendSuccess(() -> Component.literal(msg), false);
		// The command result is the number actually removed.
		return r[0];
	}

	private static int setDisarmed(CommandContext<CommandSourceStack> ctx, boolean disarmed) {
		CommandSourceStack src = ctx.getSource();
		Mk4DisarmData data = Mk4DisarmData.get(src.getServer());
		// The data is marked dirty only when the value changes.
		data.setDisarmed(disarmed);
		String msg = disarmed
				? "VCC Mk IV consoles disarmed: every one that loads takes itself off its ship"
						+ " and drops as an item. /vcc4 arm to allow them again."
				: "VCC Mk IV consoles allowed again.";
		src.sendSuccess(() -> Component.literal(msg), true);
		return 1;
	}

	private static int status(CommandContext<CommandSourceStack> ctx) {
		CommandSourceStack src = ctx.getSource();
		boolean disarmed = Mk4DisarmData.get(src.getServer()).isDisarmed();
		// Read before the lambdas, so every message reports the same snapshot.
		int loaded = ConsoleFault.loaded().size();
		List<String> recent = ConsoleFault.recent();
		src.sendSuccess(() -> Component.literal("VCC Mk IV: "
						+ (disarmed ? "DISARMED" : "armed") + ", "
						+ loaded + " console" + (loaded == 1 ? "" : "s") + " loaded.")
				.withStyle(disarmed ? ChatFormatting.RED : ChatFormatting.GREEN), false);
		for (String line : recent) {
			src.sendSuccess(() -> Component.literal("  " + line).withStyle(ChatFormatting.GRAY), false);
		}
		return loaded;
	}
}
