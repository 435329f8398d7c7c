/*
 * When the player logs in to a remote server and the config file lists commands, it presses sneak and then
 * sends each listed command. It then counts client ticks from login. On the 10th tick it releases
 * sneak, and on the 30th it sends the commands again, shows a yellow chat notice and stops
 * counting. The login, tick and logout handlers share the static counter and command list. A value
 * of -1 means idle, and logout, a missing player or a missing connection all set it back to idle.
 */
package com.alsator.vccmk4.client;

import com.alsator.CreateStats;
import com.alsator.vccmk4.core.JoinEscapeFile;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/** On joining a remote server, gets off a seat by pressing sneak and sending the commands listed in
 * {@code config/create_stats-join-escape.txt}. The sneak is released after {@link #RELEASE_AT} ticks and
 * the commands are sent again after {@link #RESEND_AT} ticks. Does nothing without the config file. */
@EventBusSubscriber(modid = "create_stats", value = Dist.CLIENT)
public final class JoinEscape {
    /** Release the sneak this many ticks after login. */
    static final int RELEASE_AT = 10;

    /** Send the commands again this many ticks after login. */
    static final int RESEND_AT = 30;

    /**
     * This is 0 right after the login sends. Each tick adds one before the checks, so it reaches
     * 10 on the 10th tick after login.
     */
    private static int sinceLogin = -1; // -1 = nothing pending
    /**
     * The commands are kept from login so the second send uses exactly the same list.
     */
    private static List<String> commands = List.of();

    private JoinEscape() {}

    @SubscribeEvent
    public static void onLogin(ClientPlayerNetworkEvent.LoggingIn event) {
        // Resetting first stops a countdown left over from an earlier session from carrying into
        // this login. Every early return then leaves the counter idle.
        sinceLogin = -1;
        // Not done on the integrated server.
        if (Minecraft.getInstance().isLocalServer()) return;
        List<String> found = read();
        // No file, an unreadable one or one of comments only leaves the escape off.
        if (found == null || found.isEmpty()) return;
        LocalPlayer player = event.getPlayer();
        if (player == null || player.connection == null) return;
        // The stored list is replaced only once the sends are sure to happen.
        commands = found;
        // Sneak first, then the commands in config order.
        player.connection.send(new ServerboundPlayerCommandPacket(player, ServerboundPlayerCommandPacket.Action.PRESS_SHIFT_KEY));
        for (String command : commands) player.connection.sendCommand(command);
        sinceLogin = 0;
        CreateStats.LOGGER.info("[Join escape] sneak pressed and {} sent on login", commands);
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        if (sinceLogin < 0) return;
        LocalPlayer player = Minecraft.getInstance().player;
        // If the player or connection goes away mid-countdown, the countdown is dropped and the
        // remaining steps never run.
        if (player == null || player.connection == null) {
            sinceLogin = -1;
            return;
        }
        sinceLogin++;
        // Both checks run on every tick. Because RELEASE_AT is less than RESEND_AT, the sneak
        // release always comes before the second send.
        if (sinceLogin == RELEASE_AT) {
            player.connection.send(new ServerboundPlayerCommandPacket(player, ServerboundPlayerCommandPacket.Action.RELEASE_SHIFT_KEY));
        }
        if (sinceLogin == RESEND_AT) {
            for (String command : commands) player.connection.sendCommand(command);
            // The counter goes idle before the notice, so the second send happens exactly once.
            sinceLogin = -1;
            player.displayClientMessage(
                    Component.literal("[Create: S&P] Join escape: got off the seat and sent /"
                                    + String.join(", /", commands)
                                    + ". Delete config/create_stats-join-escape.txt to turn it off.")
                            .withStyle(ChatFormatting.YELLOW),
                    false);
            CreateStats.LOGGER.info("[Join escape] {} sent again", commands);
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        sinceLogin = -1;
    }

    /** Reads the config file into the command list through {@link JoinEscapeFile#commands}. Returns null
     * when there is no file, and an empty list when it cannot be read. */
    private static List<String> read() {
        Path file = FMLPaths.CONFIGDIR.get().resolve("create_stats-join-escape.txt");
        // A missing file, or a path that is not a regular file, returns null, which turns the
        // feature off.
        if (!Files.isRegularFile(file)) return null;
        try {
            return JoinEscapeFile.commands(Files.readAllLines(file, StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            CreateStats.LOGGER.warn("[Join escape] could not read {}: {}", file, e.toString());
            return List.of();
        }
    }
}
