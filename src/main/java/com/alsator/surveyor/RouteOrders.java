/*
 * Handles RouteActionPacket on the server. apply dispatches by op code to picking a vehicle by
 * clicked block, arming a recording, or ordering a vehicle found by console id. Every order passes
 * mayOrder, which allows operators, players in interaction range, whoever assigned the route, the
 * owner of its pathway, or a player who picked that vehicle within PICK_TICKS. Picks live in the
 * static PICKS map keyed by player UUID; pick writes them, and assignment or forget clears them.
 * byBlock maps a block to a vehicle, first by console position and then by plot bounds.
 */
package com.alsator.surveyor;

import com.alsator.flight.bridge.SableBridge;
import com.alsator.surveyor.core.Comfort;
import com.alsator.surveyor.core.Pathway;
import com.alsator.surveyor.core.RouteRunner;
import com.alsator.surveyor.network.RouteActionPacket;
import com.alsator.surveyor.network.RoutePickedPacket;
import com.alsator.vccmk4.route.RouteHost;
import com.alsator.vccmk4.route.RouteHosts;
import com.alsator.vccmk4.route.RouteReflect;
import com.alsator.vccmk4.route.Vcc4Route;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3d;

/**
 * Applies console actions sent by players, and decides who may give orders to a vehicle.
 *
 * <p>{@link #mayOrder} is the single check of who may command a vehicle.
 */
public final class RouteOrders {

    private RouteOrders() {}

    /** How long a picked vehicle stays orderable by the player who picked it (2 min). */
    public static final int PICK_TICKS = 2400;

    /**
     * Holds the console a player picked and the game time of the pick, which mayOrder compares
     * with the current time.
     */
    private record Picked(UUID console, long tick) {}
    /**
     * Maps a player UUID to their latest pick. A new pick replaces the old one, so a player holds
     * at most one pick at a time.
     */
    private static final Map<UUID, Picked> PICKS = new ConcurrentHashMap<>();

    // ---------------- journey options: packet A = kind * 1000 + value ----------------------

    /** Cruise override: value in tenths, clamped to 0..400. */
    public static final int OPT_CRUISE = 1;
    /** Comfort override: value is a comfort ordinal; out of range clears it. */
    public static final int OPT_COMFORT = 2;
    /** Start on assign: value 1/0. */
    public static final int OPT_START_ON_ASSIGN = 3;
    /** Horn when blocked: value 1/0. */
    public static final int OPT_HORN = 4;

    public static void apply(ServerPlayer player, RouteActionPacket packet) {
        // Players who are not in a server level, or who are spectating, are ignored without any
        // reply.
        if (!(player.level() instanceof ServerLevel level) || player.isSpectator()) return;

        // Op 0 picks, op 8 arms a recording by block, and every other op, known or not, goes
        // through order and its permission check.
        switch (packet.op()) {
            case RouteActionPacket.PICK -> pick(player, level, packet);
            case RouteActionPacket.ARM_RECORD -> {
                // Arming a recording goes by the clicked block, not by a console id.
                armRecord(player, level, BlockPos.of(packet.pos()));
            }
            default -> order(player, level, packet);
        }
    }

    private static void pick(ServerPlayer player, ServerLevel level, RouteActionPacket packet) {
        BlockPos clicked = BlockPos.of(packet.pos());
        Vcc4Route route = byBlock(level, clicked);
        if (route == null) {
            // No vehicle here: answer with an empty pick so the client stops waiting.
            PacketDistributor.sendToPlayer(player, new RoutePickedPacket(new UUID(0, 0), "", 0, 0, 0));
            player.displayClientMessage(Component.translatable("create_stats.surveyor.not_a_vehicle")
                    .withStyle(ChatFormatting.GOLD), true);
            return;
        }
        RouteHost host = route.host();

        // A player counts as in reach if within the console entity's interaction range, or within
        // 8 blocks of the vehicle's reference point in world space.
        if (!SableBridge.isPlayerInInteractionRangeFor(host.consoleEntity(), player)
                && !withinBlocks(player, host, 8)) {
            player.displayClientMessage(Component.translatable("create_stats.surveyor.too_far")
                    .withStyle(ChatFormatting.GOLD), true);
            return;
        }

        // A == 1 asks to unassign; anyone in reach may do that.
        if (packet.a() == 1) {
            // The message is shown even when nothing was assigned, and mayOrder is not consulted
            // here.
            if (route.assigned()) route.unassign(level, "by " + player.getGameProfile().getName());
            player.displayClientMessage(Component.translatable(
                    "create_stats.surveyor.unassigned", host.vehicleName()), true);
            return;
        }

        // This check comes after the unassign case, so A == 1 sent at the console unassigns rather
        // than arms.
        if (clicked.equals(host.consolePos())) {
            // Clicking the console itself arms a recording.
            armRecord(player, level, clicked);
            return;
        }

        // The pick is stamped with the current game time and counts for mayOrder until PICK_TICKS
        // have passed.
        PICKS.put(player.getUUID(), new Picked(host.consoleId(), level.getGameTime()));
        Vector3d position = worldOf(host);
        // The client gets the console id, the vehicle name and the reference point's current world
        // position.
        PacketDistributor.sendToPlayer(player, new RoutePickedPacket(
                host.consoleId(), host.vehicleName(), position.x, position.y, position.z));
        player.displayClientMessage(Component.translatable(
                "create_stats.surveyor.picked", host.vehicleName()).withStyle(ChatFormatting.LIGHT_PURPLE), true);
    }

    private static void armRecord(ServerPlayer player, ServerLevel level, BlockPos clicked) {
        Vcc4Route route = byBlock(level, clicked);
        if (route == null) {
            player.displayClientMessage(Component
                    .translatable("create_stats.surveyor.not_a_vehicle")
                    .withStyle(ChatFormatting.GOLD), true);
            return;
        }
        // Only players in reach of the console, or operators, may start a recording.
        if (!SableBridge.isPlayerInInteractionRangeFor(route.host().consoleEntity(), player)
                && !player.hasPermissions(2)) {
            player.displayClientMessage(Component
                    .translatable("create_stats.surveyor.too_far")
                    .withStyle(ChatFormatting.GOLD), true);
            return;
        }
        route.armRecord(level, player);
    }

    private static void order(ServerPlayer player, ServerLevel level, RouteActionPacket packet) {
        Vcc4Route route = RouteHosts.get(packet.console());
        // The vehicle is looked up by the console id in the packet and rejected if it runs in a
        // different level from the player's.
        if (route == null || route.host().routeLevel() != level) {
            player.displayClientMessage(Component.translatable("create_stats.surveyor.vehicle_unloaded")
                    .withStyle(ChatFormatting.GOLD), true);
            return;
        }
        if (!mayOrder(player, level, route)) {
            // Packets come from the client, so the check lives here and not in the screen.
            player.displayClientMessage(Component.translatable("create_stats.surveyor.not_yours")
                    .withStyle(ChatFormatting.GOLD), true);
            return;
        }

        switch (packet.op()) {
            case RouteActionPacket.ASSIGN -> {
                Pathway pathway = PathwayStore.get(level).get(packet.pathway());
                // A packet naming a pathway that does not exist is dropped without a message.
                if (pathway == null) return;
                if (!PathwayOps.mayEdit(player, pathway)) {
                    // Same rule as the pathway editor.
                    player.displayClientMessage(Component.translatable("create_stats.surveyor.not_your_pathway")
                            .withStyle(ChatFormatting.GOLD), true);
                    return;
                }
                if (pathway.nodes().size() < 2) {
                    // A pathway needs at least two nodes to be driven.
                    player.displayClientMessage(Component.translatable("create_stats.surveyor.pathway_too_short")
                            .withStyle(ChatFormatting.GOLD), true);
                    return;
                }
                route.assign(level, pathway, player);
                // The pick is used up on assignment, so further orders need one of mayOrder's
                // other rules.
                PICKS.remove(player.getUUID());
                player.displayClientMessage(Component.translatable(
                        "create_stats.surveyor.assigned", route.host().vehicleName(), pathway.name())
                        .withStyle(ChatFormatting.GREEN), true);
            }
            case RouteActionPacket.UNASSIGN -> route.unassign(level, "by " + player.getGameProfile().getName());
            case RouteActionPacket.START -> route.start(level);
            case RouteActionPacket.PAUSE -> route.pause(level, "paused by " + player.getGameProfile().getName());
            case RouteActionPacket.SKIP_STOP -> route.skipStop();
            // For op 6, the packet's A value is passed to sendTo unchanged.
            case RouteActionPacket.SEND_TO -> route.sendTo(packet.a());
            case RouteActionPacket.RECALL -> route.recall();

            // --------------------------------------------- recording
            case RouteActionPacket.STOP_RECORD -> {
                // A == 1 is passed on to stopRecord as its flag.
                route.stopRecord(level, packet.a() == 1);
            }
            // A carries both the option kind and its value, which option decodes.
            case RouteActionPacket.OPTION -> option(route, packet.a());
            case RouteActionPacket.CANCEL_RECORD -> route.cancelRecord(level);
            // Keep the trace.
            case RouteActionPacket.KEEP_TRACE -> route.keepTrace(level, level.getGameTime(), "kept", player);
            case RouteActionPacket.REMOVE_SCHEDULE -> route.removeSchedule(level);
            // Unknown ops do nothing, after the permission check has passed.
            default -> { }
        }
    }

    private static void option(Vcc4Route route, int encoded) {
        // A is split into a kind and a value from 0 to 999. A = 1250 gives kind 1 with value 250,
        // which is a cruise of 25.0. A negative A yields kind 0 or below, which matches no case.
        int kind = encoded / 1000;
        int value = encoded % 1000;
        var o = route.options();
        switch (kind) {
            // The value is clamped before dividing, so 450 gives 40.0, and every other field is
            // copied from the current options.
            case OPT_CRUISE -> route.setOptions(new RouteRunner.Options(
                    Math.max(0, Math.min(400, value)) / 10.0, o.comfortOverride(),
                    o.startOnAssign(), o.hornWhenBlocked()));
            case OPT_COMFORT -> route.setOptions(Vcc4Route.withComfort(o,
                    value >= 0 && value < Comfort.values().length ? Comfort.byOrdinal(value) : null));
            // Any non-zero value counts as true, for this and the horn option.
            case OPT_START_ON_ASSIGN -> route.setOptions(new RouteRunner.Options(
                    o.cruiseOverride(), o.comfortOverride(), value != 0, o.hornWhenBlocked()));
            case OPT_HORN -> route.setOptions(new RouteRunner.Options(
                    o.cruiseOverride(), o.comfortOverride(), o.startOnAssign(), value != 0));
            default -> { }
        }
    }

    public static boolean mayOrder(ServerPlayer player, ServerLevel level, Vcc4Route route) {
        // The rules are tried in order, and the first that matches allows the order.
        if (player.hasPermissions(2)) return true;
        RouteHost host = route.host();

        // Players in reach of the console may order.
        if (SableBridge.isPlayerInInteractionRangeFor(host.consoleEntity(), player)) return true;

        // Whoever assigned the route may order.
        if (player.getUUID().equals(route.assignedBy())) return true;

        // The owner of the assigned pathway may order.
        Pathway pathway = route.pathwayId() == null
                ? null : PathwayStore.get(level).get(route.pathwayId());
        if (pathway != null && pathway.owner().equals(player.getUUID())) return true;

        // You picked THIS vehicle recently.
        Picked picked = PICKS.get(player.getUUID());
        // Example: a pick made at tick 1000 still counts at tick 3400 but not at 3401. A pick of a
        // different vehicle never counts.
        return picked != null
                && picked.console().equals(host.consoleId())
                && level.getGameTime() - picked.tick() <= PICK_TICKS;
    }

    // ---------------- block -> vehicle ----------------

    /** The console you clicked, or a block inside a vehicle's plot. */
    @Nullable
    public static Vcc4Route byBlock(ServerLevel level, BlockPos pos) {
        // Console positions are checked in a full first pass, so a console that sits inside
        // another vehicle's plot still resolves to its own vehicle.
        for (Vcc4Route route : RouteHosts.all()) {
            RouteHost host = route.host();
            if (host.routeLevel() != level) continue;
            if (host.consolePos().equals(pos)) return route;
        }
        // Otherwise, any vehicle whose plot bounds contain the block:
        for (Vcc4Route route : RouteHosts.all()) {
            RouteHost host = route.host();
            if (host.routeLevel() != level) continue;
            // Bounds are read as min x, y, z at indices 0 to 2 and max x, y, z at 3 to 5, all
            // inclusive. A vehicle without bounds is skipped.
            int[] bounds = RouteReflect.plotBounds(host.craft());
            if (bounds == null) continue;
            if (pos.getX() >= bounds[0] && pos.getX() <= bounds[3]
                    && pos.getY() >= bounds[1] && pos.getY() <= bounds[4]
                    && pos.getZ() >= bounds[2] && pos.getZ() <= bounds[5]) {
                // When plots overlap, the first match in RouteHosts.all order wins.
                return route;
            }
        }
        return null;
    }

    private static boolean withinBlocks(ServerPlayer player, RouteHost host, double blocks) {
        Vector3d position = worldOf(host);
        // Squared distances avoid a square root: 8 blocks is compared against 64.
        return player.position().distanceToSqr(position.x, position.y, position.z) <= blocks * blocks;
    }

    private static Vector3d worldOf(RouteHost host) {
        // The reference point in world space, or the local point itself when there is no craft.
        Object craft = host.craft();
        Vector3d local = host.referenceLocal();
        // A null from localToWorld also falls back to the local point.
        Vector3d world = craft == null ? null : SableBridge.localToWorld(craft, local);
        // A fresh vector is returned, so callers cannot change the host's reference point through
        // it.
        return world != null ? world : new Vector3d(local);
    }

    public static void forget(UUID player) {
        // Drops only the player's pick, which is the only thing kept per player here.
        PICKS.remove(player);
    }
}
