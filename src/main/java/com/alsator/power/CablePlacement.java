/*
 * Handles cable placement by players. Each player's last chosen element is kept as an anchor, in
 * separate server and client maps chosen by the player's level side. Server-side changes are sent
 * to that player's client, which mirrors them through acceptFromServer. endpointFor turns a click
 * into an element, route finds a path between two elements with CableRoute, and cost and place
 * count and place the path's faces.
 */
package com.alsator.power;

import com.alsator.block.CableBlock;
import com.alsator.network.CableAnchorPacket;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Cable placement: per-player route anchors, choosing the element a click names, routing, and
 * placing the route's cables.
 *
 * <p>Anchors are kept per player, in separate maps for the server and the client. The server sends
 * each change of a player's anchor to that player's client.
 */
public final class CablePlacement {
    /**
     * The step budget passed to CableRoute.find, so a route spans at most 48 steps.
     */
    public static final int MAX_RUN = 48;

    private CablePlacement() {}

    /**
     * Split by side, so a process running both server and client keeps their anchors apart.
     */
    private static final Map<UUID, CableRoute.Step> ANCHORS = new ConcurrentHashMap<>();
    private static final Map<UUID, CableRoute.Step> CLIENT_ANCHORS = new ConcurrentHashMap<>();

    private static Map<UUID, CableRoute.Step> mapFor(Player player) {
        return player.level().isClientSide() ? CLIENT_ANCHORS : ANCHORS;
    }

    /** Drops the player's anchor and tells the client. */
    public static void clear(Player player) {
        mapFor(player).remove(player.getUUID());
        // Sending null tells the client to drop its copy.
        publish(player, null);
    }

    /**
     * Clears only the server map and sends nothing to any client.
     */
    public static void clear(UUID player) { ANCHORS.remove(player); }

    public static @Nullable CableRoute.Step anchorOf(Player player) {
        return mapFor(player).get(player.getUUID());
    }

    public static void setAnchor(Player player, CableRoute.Step element) {
        mapFor(player).put(player.getUUID(), element);
        publish(player, element);
    }

    /** Client side: mirrors the anchor the server sent. */
    public static void acceptFromServer(UUID player, @Nullable CableRoute.Step element) {
        if (element == null) CLIENT_ANCHORS.remove(player);
        else CLIENT_ANCHORS.put(player, element);
    }

    private static void publish(Player player, @Nullable CableRoute.Step element) {
        // Client-side players get no packet.
        if (player instanceof ServerPlayer sp)
            PacketDistributor.sendToPlayer(sp, new CableAnchorPacket(element));
    }

    /** The element a right-click names: the cell in front of the clicked face, mounted on the clicked block. */
    public static CableRoute.Step stepFor(BlockPos clicked, Direction face) {
        // Clicking the UP face of (0,64,0) names Step((0,65,0), DOWN), whose support is the
        // clicked block.
        return new CableRoute.Step(clicked.relative(face), face.getOpposite());
    }

    /**
     * The element a click would place. When the cell in front cannot hold one and the clicked block
     * stores energy, the placeable element beside it nearest the hit is used, preferring sides the
     * energy storage is exposed on.
     */
    public static CableRoute.Step endpointFor(Level level, BlockPos clicked, Direction face, Vec3 hit) {
        CableRoute.Step direct = stepFor(clicked, face);
        CableRoute.SurfaceView view = CableBlock.viewOf(level);
        if (CableRoute.isPlaceable(view, direct)) return direct;
        // No energy storage, nothing to reach around.
        if (level.getCapability(Capabilities.EnergyStorage.BLOCK, clicked, null) == null) return direct;
        CableRoute.Step best = null;
        double bestDist = Double.MAX_VALUE;
        int bestReachability = 0;
        for (Direction mount : Direction.values()) {
            // Skips mounts where the block beside clicked on that side is not solid. isPlaceable
            // below checks the element's own support.
            if (!view.isSolid(clicked.relative(mount))) continue;
            for (Direction side : Direction.values()) {
                if (side.getAxis() == mount.getAxis()) continue; // skip the mount's own axis
                CableRoute.Step host = new CableRoute.Step(clicked.relative(side), mount);
                if (!CableRoute.isPlaceable(view, host)) continue;
                // Scores 1 when the storage is exposed on the side facing this element.
                int reachability = level.getCapability(Capabilities.EnergyStorage.BLOCK, clicked, side) != null ? 1 : 0;
                double dist = hit.distanceToSqr(host.pos().getX() + 0.5D, host.pos().getY() + 0.5D, host.pos().getZ() + 0.5D);
                // Exposure outranks distance. Among equally exposed elements, the one whose cell
                // centre is nearest the hit point wins.
                if (best == null || (reachability > bestReachability) || reachability == bestReachability && dist < bestDist) {
                    best = host;
                    bestReachability = reachability;
                    bestDist = dist;
                }
            }
        }
        return best != null ? best : direct;
    }

    public static List<CableRoute.Step> route(Level level, CableRoute.Step from, CableRoute.Step to) {
        return CableRoute.find(CableBlock.viewOf(level), from, to, MAX_RUN);
    }

    /**
     * Place {@code path}, at most {@code budget} new faces. A cable block already there gains the face
     * without being recoloured; elsewhere a new cable in {@code color} is placed where placeable.
     * Returns the number of faces placed.
     */
    public static int place(LevelAccessor level, List<CableRoute.Step> path, CableBlock block, DyeColor color,
            int budget) {
        int placed = 0;
        for (CableRoute.Step step : path) {
            // The budget counts new faces only. Skipped and existing faces cost nothing.
            if (placed >= budget) break;
            BlockState state = level.getBlockState(step.pos());
            Direction face = step.face();
            if (state.getBlock() == block) {
                // A face already there costs nothing.
                if (state.getValue(CableBlock.faceProperty(face))) continue;
                // Flag 3 updates neighbours and sends the change to clients.
                level.setBlock(step.pos(), state.setValue(CableBlock.faceProperty(face), true), 3);
                placed++;
                continue;
            }
            if (!CableRoute.isPlaceable(CableBlock.viewOf(level), step)) continue;
            level.setBlock(step.pos(), block.defaultBlockState()
                    .setValue(CableBlock.faceProperty(face), true)
                    .setValue(CableBlock.COLOR, color), 3);
            placed++;
        }
        return placed;
    }

    /** The number of steps in {@code path} whose face is not already a cable. */
    public static int cost(LevelAccessor level, List<CableRoute.Step> path, CableBlock block) {
        int n = 0;
        for (CableRoute.Step step : path) {
            BlockState state = level.getBlockState(step.pos());
            // Counts every non-cable or missing face, without checking placeability, so it can be
            // higher than what place would place.
            if (state.getBlock() != block || !state.getValue(CableBlock.faceProperty(step.face())))
                n++;
        }
        return n;
    }
}
