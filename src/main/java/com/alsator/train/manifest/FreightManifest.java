/*
 * Holds a station's ordered list of manifest lines, together with an optional owner UUID and an
 * integer version counter. The class writes the same fields both as NBT, for disk, and to a
 * registry-aware byte buffer, for the network. Each read method must consume fields in exactly the
 * order its write method produced them. `setLines` and `copy` give the manifest its own line
 * objects, but `getLines` hands out the live list, so callers can edit it in place.
 */
package com.alsator.train.manifest;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.createmod.catnip.nbt.NBTHelper;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;

public class FreightManifest {
    /**
     * The getter returns this list itself, not a copy, so adding or removing through it changes
     * the manifest directly.
     */
    private final List<FreightManifestLine> lines = new ArrayList<>();
    @Nullable
    private UUID ownerId;
    /**
     * The counter is only changed by `setVersion` and `bumpVersion`, and it travels with both
     * `save`/`load` and `encode`/`decode`.
     */
    private int version = 0;

    public List<FreightManifestLine> getLines() {
        return lines;
    }

    public void setLines(List<FreightManifestLine> lines) {
        // The list is cleared before copying. Passing the list returned by `getLines()` would
        // therefore empty it before the loop runs and leave the manifest with no lines.
        this.lines.clear();
        for (FreightManifestLine line : lines) {
            this.lines.add(line.copy());
        }
    }

    public boolean isEmpty() {
        return lines.isEmpty();
    }

    @Nullable
    public UUID getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(@Nullable UUID ownerId) {
        this.ownerId = ownerId;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void bumpVersion() {
        this.version++;
    }

    public FreightManifest copy() {
        FreightManifest copy = new FreightManifest();
        // Copying each line keeps the line ids but shares no line objects, so edits to the copy
        // never reach the original.
        copy.setLines(lines);
        copy.ownerId = ownerId;
        copy.version = version;
        return copy;
    }

    public CompoundTag save(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        ListTag lineTags = new ListTag();
        for (FreightManifestLine line : lines) {
            lineTags.add(line.save(registries));
        }
        tag.put("Lines", lineTags);
        if (ownerId != null) {
            tag.putUUID("Owner", ownerId);
        }
        tag.putInt("Version", version);
        return tag;
    }

    public static FreightManifest load(CompoundTag tag, HolderLookup.Provider registries) {
        FreightManifest manifest = new FreightManifest();
        // A missing "Lines" key reads as an empty list, which gives a manifest with no lines.
        NBTHelper.iterateCompoundList(tag.getList("Lines", Tag.TAG_COMPOUND), lineTag -> manifest.lines.add(FreightManifestLine.load(lineTag, registries)));
        if (tag.hasUUID("Owner")) {
            manifest.ownerId = tag.getUUID("Owner");
        }
        // Data without "Version" starts at 0.
        manifest.version = tag.getInt("Version");
        return manifest;
    }

    public void encode(RegistryFriendlyByteBuf buffer) {
        // The line count is written first, so `decode` knows how many lines to read before the
        // owner flag.
        buffer.writeVarInt(lines.size());
        for (FreightManifestLine line : lines) {
            line.encode(buffer);
        }
        // The presence flag comes before the optional UUID, and `decode` reads it to decide
        // whether a UUID follows.
        buffer.writeBoolean(ownerId != null);
        if (ownerId != null) {
            buffer.writeUUID(ownerId);
        }
        buffer.writeVarInt(version);
    }

    public static FreightManifest decode(RegistryFriendlyByteBuf buffer) {
        FreightManifest manifest = new FreightManifest();
        int size = buffer.readVarInt();
        for (int i = 0; i < size; i++) {
            manifest.lines.add(FreightManifestLine.decode(buffer));
        }
        if (buffer.readBoolean()) {
            manifest.ownerId = buffer.readUUID();
        }
        manifest.version = buffer.readVarInt();
        return manifest;
    }
}
