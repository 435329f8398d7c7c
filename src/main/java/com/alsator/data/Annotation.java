/*
 * Holds one timeline annotation: its id, start tick, end tick, label, author UUID, colour and
 * marker-or-region type. It converts itself to and from NBT for saving, and to and from a network
 * buffer for syncing. The id, start tick and author are fixed once built, while label, colour, end
 * tick and type can change later. Every path that sets the colour ORs in a full alpha byte.
 */
package com.alsator.data;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;

/**
 * Represents a single annotation on a graph timeline.
 * Annotations are anchored to a specific game tick.
 */
public class Annotation {
    
    private final UUID id;
    private final long tickStamp;
    /**
     * For MARKER annotations AnnotationManager.getInRange ignores this value and tests only the
     * start tick.
     */
    private long endTickStamp;
    private String label;
    private final UUID playerUUID;
    private int color; // 0xAARRGGBB, alpha always forced opaque
    private AnnotationType type;
    
    public enum AnnotationType {
        /** A single point in time */
        MARKER,
        /** A range between tickStamp and endTickStamp */
        REGION
    }
    
    public Annotation(UUID id, long tickStamp, long endTickStamp, String label, UUID playerUUID, int color, AnnotationType type) {
        this.id = id;
        this.tickStamp = tickStamp;
        this.endTickStamp = endTickStamp;
        this.label = label;
        this.playerUUID = playerUUID;
        // ORing with 0xFF000000 forces alpha to 255 and keeps the RGB bits, so 0x00336699 becomes
        // 0xFF336699.
        this.color = color | 0xFF000000;
        this.type = type;
    }

    public UUID getId() { return id; }
    public long getTickStamp() { return tickStamp; }
    public long getEndTickStamp() { return endTickStamp; }
    public String getLabel() { return label; }
    public UUID getPlayerUUID() { return playerUUID; }
    public int getColor() { return color; }
    public AnnotationType getType() { return type; }
    
    public void setLabel(String label) { this.label = label; }
    public void setColor(int color) { this.color = color | 0xFF000000; }
    public void setEndTickStamp(long endTickStamp) { this.endTickStamp = endTickStamp; }
    public void setType(AnnotationType type) { this.type = type; }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        // Each UUID is split into two longs inside its own compound, and load rebuilds it with new
        // UUID(most, least) from the same keys.
        CompoundTag idTag = new CompoundTag();
        idTag.putLong("IdMost", id.getMostSignificantBits());
        idTag.putLong("IdLeast", id.getLeastSignificantBits());
        tag.put("Id", idTag);
        tag.putLong("Tick", tickStamp);
        tag.putLong("EndTick", endTickStamp);
        tag.putString("Label", label);
        CompoundTag playerTag = new CompoundTag();
        // playerUUID must be non-null here, or getMostSignificantBits throws NullPointerException.
        playerTag.putLong("PlayerMost", playerUUID.getMostSignificantBits());
        playerTag.putLong("PlayerLeast", playerUUID.getLeastSignificantBits());
        tag.put("Player", playerTag);
        tag.putInt("Color", color);
        // The type is stored by constant name, so renaming a constant changes which saved tags
        // load as that type.
        tag.putString("Type", type.name());
        return tag;
    }
    
    public static Annotation load(CompoundTag tag) {
        CompoundTag idTag = tag.getCompound("Id");
        UUID id = new UUID(idTag.getLong("IdMost"), idTag.getLong("IdLeast"));
        long tick = tag.getLong("Tick");
        // Tags with no EndTick get an end equal to the start tick, which is a zero-length span.
        long endTick = tag.contains("EndTick") ? tag.getLong("EndTick") : tick;
        String label = tag.getString("Label");
        CompoundTag playerTag = tag.getCompound("Player");
        UUID player = new UUID(playerTag.getLong("PlayerMost"), playerTag.getLong("PlayerLeast"));
        int color = tag.getInt("Color") | 0xFF000000;
        AnnotationType type = AnnotationType.MARKER;
        // A missing or unknown type name makes valueOf throw IllegalArgumentException, which is
        // caught so the annotation falls back to MARKER.
        try { type = AnnotationType.valueOf(tag.getString("Type")); } catch (IllegalArgumentException ignored) {}
        return new Annotation(id, tick, endTick, label, player, color, type);
    }

    /**
     * The buffer carries no field names, so this write order must match readFromBuf exactly.
     */
    public void writeToBuf(FriendlyByteBuf buf) {
        buf.writeUUID(id);
        buf.writeLong(tickStamp);
        buf.writeLong(endTickStamp);
        // writeUtf refuses labels longer than 48 characters, and readUtf(48) applies the same
        // limit, which is why AnnotationManager.edit cuts labels to 48.
        buf.writeUtf(label, 48);
        buf.writeUUID(playerUUID);
        buf.writeInt(color);
        // writeEnum sends the ordinal, so both sides must declare the constants in the same order.
        buf.writeEnum(type);
    }
    
    public static Annotation readFromBuf(FriendlyByteBuf buf) {
        UUID id = buf.readUUID();
        long tick = buf.readLong();
        long endTick = buf.readLong();
        String label = buf.readUtf(48);
        UUID player = buf.readUUID();
        int color = buf.readInt();
        AnnotationType type = buf.readEnum(AnnotationType.class);
        return new Annotation(id, tick, endTick, label, player, color, type);
    }
}
