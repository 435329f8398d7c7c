/*
 * Registers the /pathways travel command tree and keeps per-player watches that refresh a route
 * readout on the action bar. The bare travel command lists every assigned route in the caller's
 * dimension that RouteOrders lets them order. Each listed route comes with a clickable link that
 * runs the watch subcommand for that route's console UUID. Watch stores player UUID to console
 * UUID in WATCHES, and the level tick handler reads that map once a second to print diagnostic for
 * the route. The off subcommand, a loss of order rights and server stop all remove entries.
 */
package com.alsator.surveyor;

import com.alsator.surveyor.core.RouteRunner;
import com.alsator.vccmk4.route.RouteHost;
import com.alsator.vccmk4.route.RouteHosts;
import com.alsator.vccmk4.route.Vcc4Route;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.UuidArgument;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

@EventBusSubscriber(modid = "create_stats")
public final class RouteTravelCommands {

    /**
     * Maps a player UUID to the console UUID being watched, one entry per player, so a new watch
     * replaces the old one.
     */
    private static final Map<UUID, UUID> WATCHES = new HashMap<>();

    private RouteTravelCommands() {
    }

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("pathways")
                .then(Commands.literal("travel")
                        .executes(context -> {
                            // Throws a command failure for sources that are not players, such as
                            // the server console, so only players get a listing.
                            ServerPlayer player = context.getSource().getPlayerOrException();
                            int count = 0;
                            for (Vcc4Route route : RouteHosts.all()) {
                                // A route is listed only when it is assigned, hosted in the very
                                // level object the player stands in, and orderable by this player;
                                // the level and permission checks recur in watch and in the tick
                                // refresh.
                                if (!route.assigned() || route.host().routeLevel() != player.serverLevel()
                                        || !RouteOrders.mayOrder(player, player.serverLevel(), route)) {
                                    continue;
                                }
                                String text = diagnostic(route);
                                context.getSource().sendSuccess(() -> Component.literal(text), false);
                                // Clicking the link runs the watch subcommand with the host's
                                // console UUID, which watch resolves through RouteHosts.get.
                                String command = "/pathways travel watch " + route.host().consoleId();
                                context.getSource().sendSuccess(() -> Component.literal("Watch " + route.host().vehicleName())
                                        .withStyle(style -> style.withUnderlined(true)
                                                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command))), false);
                                count++;
                            }
                            // The empty notice is sent only when nothing passed the filter; the
                            // command result is the number of routes listed, so zero means none.
                            if (count == 0) {
                                context.getSource().sendSuccess(() -> Component.literal("No active route vehicles you can inspect in this dimension."), false);
                            }
                            return count;
                        })
                        .then(Commands.literal("watch").then(Commands.argument("console", UuidArgument.uuid())
                                .executes(context -> {
                                    ServerPlayer player = context.getSource().getPlayerOrException();
                                    UUID console = UuidArgument.getUuid(context, "console");
                                    Vcc4Route route = RouteHosts.get(console);
                                    // An unknown console, another dimension and a route the player
                                    // may not order all get the same failure text and a result of
                                    // zero.
                                    if (route == null || route.host().routeLevel() != player.serverLevel()
                                            || !RouteOrders.mayOrder(player, player.serverLevel(), route)) {
                                        context.getSource().sendFailure(Component.literal("That vehicle is not available to you here."));
                                        return 0;
                                    }
                                    // Overwrites any earlier watch; the tick handler shows the new
                                    // route at its next 20-tick boundary.
                                    WATCHES.put(player.getUUID(), console);
                                    context.getSource().sendSuccess(() -> Component.literal("Watching " + route.host().vehicleName() + ". Stop with /pathways travel off."), false);
                                    return 1;
                                })))
                        .then(Commands.literal("off").executes(context -> {
                            // Removing a player who has no watch leaves the map unchanged, and off
                            // reports success either way.
                            WATCHES.remove(context.getSource().getPlayerOrException().getUUID());
                            context.getSource().sendSuccess(() -> Component.literal("Travel watch stopped."), false);
                            return 1;
                        }))));
    }

    /**
     * Builds the one-line readout used both by the listing and by the action-bar refresh.
     */
    public static String diagnostic(Vcc4Route route) {
        RouteHost host = route.host();
        RouteRunner.Command command = route.command();
        RouteRunner runner = route.runner();
        // The fields are the name, then Real or Unseen from host.present() with a preparing suffix
        // while the route awaits its vehicle, then the state key, speed to two decimals, runner
        // progress to one decimal, throttle and brake, and last the runner's reason if it has one.
        // With no runner the progress shows 0.0 and the reason is left off, so a speed of 3.456
        // reads 3.46 b/s next to s 0.0. Locale.ROOT keeps a dot as the decimal mark.
        return String.format(Locale.ROOT, "%s | %s%s | %s | %.2f b/s | s %.1f | throttle %.2f brake %.2f%s",
                host.vehicleName(),
                host.present() ? "Real" : "Unseen",
                route.awaitingVehicle() ? " (preparing)" : "",
                route.state().key,
                host.measuredSpeed(),
                runner == null ? 0.0 : runner.progress(),
                command.throttle(),
                command.brakeLevel(),
                runner == null || runner.reason().isEmpty() ? "" : " | " + runner.reason());
    }

    @SubscribeEvent
    public static void watch(LevelTickEvent.Post event) {
        // Acts only on server levels, skips ticks when the tick rate manager says the game is not
        // running normally, and otherwise fires every 20 game ticks.
        if (!(event.getLevel() instanceof ServerLevel level) || !level.tickRateManager().runsNormally()
                || level.getGameTime() % 20 != 0) {
            return;
        }
        // Each level handles only its own players, so a watched route that is hosted in another
        // dimension falls to the unavailable branch.
        for (ServerPlayer player : level.players()) {
            UUID console = WATCHES.get(player.getUUID());
            if (console == null) {
                continue;
            }
            Vcc4Route route = RouteHosts.get(console);
            // A missing route or one in another level keeps the watch and shows a placeholder, so
            // the readout comes back once the route is found here again.
            if (route == null || route.host().routeLevel() != level) {
                player.displayClientMessage(Component.literal("Travel watch: vehicle is preparing or unavailable"), true);
            } else if (RouteOrders.mayOrder(player, level, route)) {
                // The true flag puts the text on the action bar rather than in chat, so each
                // refresh replaces the previous one.
                player.displayClientMessage(Component.literal(diagnostic(route)), true);
            } else {
                // Losing order rights ends the watch without any message to the player.
                WATCHES.remove(player.getUUID());
            }
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Empties the watches so that none carry over into a later server start in the same
        // process.
        WATCHES.clear();
    }
}
