/*
 * Carries a planned route: its waypoint path, a list of target speeds, a list of safety stop
 * points, cost, confidence, hazard bits and the tick of the next replan. The constructor copies
 * each list into an unmodifiable list capped at 512 entries. save, load, encode and decode apply
 * the same 512 limit through PathfinderNbt helpers. toCandidate reduces the record to a
 * RouteCandidate summary whose length is measured from the waypoints.
 */
package com.alsator.pathfinder.model;

import com.alsator.pathfinder.util.PathfinderNbt;

import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;

public record RouteGuidance(
        UUID routeId,
        String routeName,
        String sourceScannerId,
        float confidence,
        List<Vec3> waypoints,
        List<Float> targetSpeeds,
        List<Vec3> safetyStops,
        double routeCost,
        long nextReplanTick,
        int hazardFlags
) {
    public static final int SCHEMA_VERSION = 1;

    public RouteGuidance {
        routeId = routeId == null ? UUID.randomUUID() : routeId;
        routeName = PathfinderNbt.safeText(routeName, 128);
        sourceScannerId = PathfinderNbt.safeText(sourceScannerId, 128);
        confidence = Math.max(0.0F, Math.min(1.0F, confidence));
        // A null list becomes empty, and List.copyOf makes the record's lists unmodifiable but
        // throws on a null element. Each list is capped on its own, so the three lists need not
        // have equal lengths.
        waypoints = List.copyOf(waypoints == null ? List.of() : waypoints);
        if (waypoints.size() > 512) {
            waypoints = List.copyOf(waypoints.subList(0, 512));
        }
        targetSpeeds = List.copyOf(targetSpeeds == null ? List.of() : targetSpeeds);
        if (targetSpeeds.size() > 512) {
            targetSpeeds = List.copyOf(targetSpeeds.subList(0, 512));
        }
        safetyStops = List.copyOf(safetyStops == null ? List.of() : safetyStops);
        if (safetyStops.size() > 512) {
            safetyStops = List.copyOf(safetyStops.subList(0, 512));
        }
        routeCost = Math.max(0.0D, routeCost);
        nextReplanTick = Math.max(0L, nextReplanTick);
    }

    /**
     * The summary always uses BALANCED as its risk preset and takes the waypoint list size, after
     * the 512 cap, as its count.
     */
    public RouteCandidate toCandidate() {
        return new RouteCandidate(routeId, routeName, routeCost, estimatedDistance(), confidence, waypoints.size(), hazardFlags, RiskPreset.BALANCED);
    }

    /**
     * Sums straight-line distances between consecutive waypoints: for (0,0,0), (3,4,0), (3,4,12)
     * that is 5 + 12 = 17. Fewer than two waypoints give 0.
     */
    public double estimatedDistance() {
        if (waypoints.size() < 2) {
            return 0.0D;
        }
        double distance = 0.0D;
        for (int index = 1; index < waypoints.size(); index++) {
            distance += waypoints.get(index - 1).distanceTo(waypoints.get(index));
        }
        return distance;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("Version", SCHEMA_VERSION);
        tag.putUUID("RouteId", routeId);
        tag.putString("RouteName", routeName);
        tag.putString("SourceScannerId", sourceScannerId);
        tag.putFloat("Confidence", confidence);
        tag.put("Waypoints", PathfinderNbt.writeVec3List(waypoints, 512));
        tag.put("TargetSpeeds", PathfinderNbt.writeFloatList(targetSpeeds, 512));
        tag.put("SafetyStops", PathfinderNbt.writeVec3List(safetyStops, 512));
        tag.putDouble("RouteCost", routeCost);
        tag.putLong("NextReplanTick", nextReplanTick);
        tag.putInt("HazardFlags", hazardFlags);
        return tag;
    }

    public static RouteGuidance load(CompoundTag tag) {
        if (tag == null) {
            // A null tag yields an empty route with a new random id; in a present tag, missing
            // text and number keys read as empty or zero.
            return new RouteGuidance(UUID.randomUUID(), "", "", 0.0F, List.of(), List.of(), List.of(), 0.0D, 0L, 0);
        }
        return new RouteGuidance(
                PathfinderNbt.readUuidOrRandom(tag, "RouteId"),
                tag.getString("RouteName"),
                tag.getString("SourceScannerId"),
                tag.getFloat("Confidence"),
                PathfinderNbt.readVec3List(tag, "Waypoints", 512),
                PathfinderNbt.readFloatList(tag, "TargetSpeeds", 512),
                PathfinderNbt.readVec3List(tag, "SafetyStops", 512),
                tag.getDouble("RouteCost"),
                tag.getLong("NextReplanTick"),
                tag.getInt("HazardFlags")
        );
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeUUID(routeId);
        buf.writeUtf(routeName, 128);
        buf.writeUtf(sourceScannerId, 128);
        buf.writeFloat(confidence);
        PathfinderNbt.writeVec3List(buf, waypoints, 512);
        PathfinderNbt.writeFloatList(buf, targetSpeeds, 512);
        PathfinderNbt.writeVec3List(buf, safetyStops, 512);
        buf.writeDouble(routeCost);
        buf.writeVarLong(nextReplanTick);
        buf.writeVarInt(hazardFlags);
    }

    /**
     * Reads fields in the exact order encode writes them, with the same 128-character and
     * 512-entry limits, so a field added to one method must be added to the other at the same
     * position.
     */
    public static RouteGuidance decode(FriendlyByteBuf buf) {
        return new RouteGuidance(
                buf.readUUID(),
                buf.readUtf(128),
                buf.readUtf(128),
                buf.readFloat(),
                PathfinderNbt.readVec3List(buf, 512),
                PathfinderNbt.readFloatList(buf, 512),
                PathfinderNbt.readVec3List(buf, 512),
                buf.readDouble(),
                buf.readVarLong(),
                buf.readVarInt()
        );
    }
}
