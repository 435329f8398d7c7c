/*
 * Holds an optional reference to a freight station (id, name, dimension and block position) and
 * carries it through NBT saves and network packets. A link counts as linked only when id,
 * dimension and position are all set; the name plays no part in that test. NBT keeps whichever
 * fields are present, while the packet form sends one flag and drops partial data, so an
 * incomplete link arrives as an empty one.
 */
package com.alsator.train.manifest;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

public class FreightStationLink {
    @Nullable
    private UUID stationId;
    private String stationName;
    @Nullable
    private ResourceLocation stationDimension;
    @Nullable
    private BlockPos stationPos;

    public FreightStationLink() {
        this.stationName = "";
    }

    public FreightStationLink(UUID stationId, String stationName, ResourceLocation stationDimension, BlockPos stationPos) {
        this.stationId = stationId;
        this.stationName = stationName;
        this.stationDimension = stationDimension;
        this.stationPos = stationPos;
    }

    @Nullable
    public UUID getStationId() {
        return stationId;
    }

    public String getStationName() {
        return stationName;
    }

    @Nullable
    public ResourceLocation getStationDimension() {
        return stationDimension;
    }

    @Nullable
    public BlockPos getStationPos() {
        return stationPos;
    }

    public boolean isLinked() {
        return stationId != null && stationDimension != null && stationPos != null;
    }

    public FreightStationLink copy() {
        // An unlinked source yields a blank link, which drops any partial fields such as a
        // leftover name or a lone id.
        if (!isLinked()) {
            return new FreightStationLink();
        }
        return new FreightStationLink(stationId, stationName, stationDimension, stationPos);
    }

    public void clear() {
        stationId = null;
        stationName = "";
        stationDimension = null;
        stationPos = null;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        if (stationId != null) {
            tag.putUUID("StationId", stationId);
        }
        if (stationDimension != null) {
            tag.putString("StationDimension", stationDimension.toString());
        }
        if (stationPos != null) {
            tag.putLong("StationPos", stationPos.asLong());
        }
        // The name is written even when empty; the other keys are omitted while their field is
        // null.
        tag.putString("StationName", stationName);
        return tag;
    }

    public static FreightStationLink load(CompoundTag tag) {
        FreightStationLink link = new FreightStationLink();
        if (tag.hasUUID("StationId")) {
            link.stationId = tag.getUUID("StationId");
        }
        // A missing key reads back as an empty string, keeping the name non-null.
        link.stationName = tag.getString("StationName");
        if (tag.contains("StationDimension")) {
            // tryParse gives null for malformed text, which leaves the dimension unset and the
            // loaded link unlinked.
            link.stationDimension = ResourceLocation.tryParse(tag.getString("StationDimension"));
        }
        if (tag.contains("StationPos")) {
            link.stationPos = BlockPos.of(tag.getLong("StationPos"));
        }
        return link;
    }

    public void encode(FriendlyByteBuf buf) {
        // The flag comes first, and the four fields follow in the exact order decode reads them.
        buf.writeBoolean(isLinked());
        if (!isLinked()) {
            return;
        }
        buf.writeUUID(stationId);
        buf.writeUtf(stationName);
        buf.writeResourceLocation(stationDimension);
        buf.writeBlockPos(stationPos);
    }

    public static FreightStationLink decode(FriendlyByteBuf buf) {
        // A false flag means no further bytes belong to this link.
        if (!buf.readBoolean()) {
            return new FreightStationLink();
        }
        return new FreightStationLink(
                buf.readUUID(),
                buf.readUtf(),
                buf.readResourceLocation(),
                buf.readBlockPos()
        );
    }
}
