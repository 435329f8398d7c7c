/*
 * Summarizes one planned route: id, name, cost, estimated distance, confidence, waypoint count,
 * hazard bits and risk preset. Every instance is normalized by the constructor. save and load use
 * named NBT keys, while encode and decode share one field order.
 */
package com.alsator.pathfinder.model;

import com.alsator.pathfinder.util.PathfinderNbt;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;

public record RouteCandidate(
        UUID routeId,
        String routeName,
        double routeCost,
        double estimatedDistance,
        float confidence,
        int waypointCount,
        int hazardFlags,
        RiskPreset riskPreset
) {
    public static final int SCHEMA_VERSION = 1;

    /**
     * A null id gets a fresh random UUID, so a record without an id gets a different id each time
     * it is built. Cost, distance and waypoint count are floored at zero, confidence is held in 0
     * to 1 (1.4 becomes 1.0), and a null preset becomes BALANCED.
     */
    public RouteCandidate {
        routeId = routeId == null ? UUID.randomUUID() : routeId;
        routeName = PathfinderNbt.safeText(routeName, 128);
        routeCost = Math.max(0.0D, routeCost);
        estimatedDistance = Math.max(0.0D, estimatedDistance);
        confidence = Math.max(0.0F, Math.min(1.0F, confidence));
        waypointCount = Math.max(0, waypointCount);
        riskPreset = riskPreset == null ? RiskPreset.BALANCED : riskPreset;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("Version", SCHEMA_VERSION);
        tag.putUUID("RouteId", routeId);
        tag.putString("RouteName", routeName);
        tag.putDouble("RouteCost", routeCost);
        tag.putDouble("EstimatedDistance", estimatedDistance);
        tag.putFloat("Confidence", confidence);
        tag.putInt("WaypointCount", waypointCount);
        tag.putInt("HazardFlags", hazardFlags);
        tag.putString("RiskPreset", riskPreset.name());
        return tag;
    }

    public static RouteCandidate load(CompoundTag tag) {
        if (tag == null) {
            // A null tag gives an empty, zero-cost candidate with a new random id and BALANCED
            // risk.
            return new RouteCandidate(UUID.randomUUID(), "", 0.0D, 0.0D, 0.0F, 0, 0, RiskPreset.BALANCED);
        }
        return new RouteCandidate(
                PathfinderNbt.readUuidOrRandom(tag, "RouteId"),
                tag.getString("RouteName"),
                tag.getDouble("RouteCost"),
                tag.getDouble("EstimatedDistance"),
                tag.getFloat("Confidence"),
                tag.getInt("WaypointCount"),
                tag.getInt("HazardFlags"),
                RiskPreset.safeValueOf(tag.getString("RiskPreset"), RiskPreset.BALANCED)
        );
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeUUID(routeId);
        buf.writeUtf(routeName, 128);
        buf.writeDouble(routeCost);
        buf.writeDouble(estimatedDistance);
        buf.writeFloat(confidence);
        buf.writeVarInt(waypointCount);
        buf.writeVarInt(hazardFlags);
        buf.writeEnum(riskPreset);
    }

    /**
     * Mirrors encode field for field, reading the name with the same 128 limit used when writing.
     * The preset is read by ordinal, so both sides must share the RiskPreset constant order.
     */
    public static RouteCandidate decode(FriendlyByteBuf buf) {
        return new RouteCandidate(
                buf.readUUID(),
                buf.readUtf(128),
                buf.readDouble(),
                buf.readDouble(),
                buf.readFloat(),
                buf.readVarInt(),
                buf.readVarInt(),
                buf.readEnum(RiskPreset.class)
        );
    }
}
