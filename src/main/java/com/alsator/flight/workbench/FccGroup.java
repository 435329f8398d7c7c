/*
 * Names a set of device ids that routes can target, along with a colour, visibility, note, zone
 * key and system-owned flag. The record copies its id list into an unmodifiable list and replaces
 * null text with empty strings. toNbt stores ids as strings and skips empty optional fields, and
 * fromNbt rebuilds the group without duplicate or malformed ids. withDeviceIds returns a copy with
 * a new member list.
 */
package com.alsator.flight.workbench;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;

/** Group of {@link FccDevice} ids that control routes can target. */
public record FccGroup(
    UUID id,
    String label,
    int colorArgb,
    List<UUID> deviceIds,
    boolean hidden,
    String note,
    String zoneKey,
    boolean systemOwned) {
  public FccGroup {
    if (id == null) throw new IllegalArgumentException("id");
    if (label == null || label.isEmpty()) throw new IllegalArgumentException("label");
    // An unmodifiable copy, so later changes to the caller's list do not reach the group;
    // List.copyOf also rejects null elements.
    deviceIds = List.copyOf(deviceIds == null ? List.of() : deviceIds);
    note = note == null ? "" : note;
    zoneKey = zoneKey == null ? "" : zoneKey;
  }

  public FccGroup(
      UUID id,
      String label,
      int colorArgb,
      List<UUID> deviceIds,
      boolean hidden,
      String note) {
    // Builds a group with no zone key that is not system-owned.
    this(id, label, colorArgb, deviceIds, hidden, note, "", false);
  }

  public CompoundTag toNbt() {
    CompoundTag tag = new CompoundTag();
    tag.putUUID("Id", id);
    tag.putString("Label", label);
    tag.putInt("Color", colorArgb);
    tag.putBoolean("Hidden", hidden);
    if (!note.isEmpty()) tag.putString("Note", note);
    if (!zoneKey.isEmpty()) tag.putString("ZoneKey", zoneKey);
    tag.putBoolean("SystemOwned", systemOwned);
    // An empty id list is not written, and fromNbt treats a missing list as empty.
    if (!deviceIds.isEmpty()) {
      ListTag list = new ListTag();
      for (UUID deviceId : deviceIds) list.add(StringTag.valueOf(deviceId.toString()));
      tag.put("DeviceIds", list);
    }
    return tag;
  }

  public static @Nullable FccGroup fromNbt(@Nullable CompoundTag tag) {
    // Only a missing Id makes the tag unreadable; the other fields have fallbacks.
    if (tag == null || !tag.hasUUID("Id")) return null;
    UUID id = tag.getUUID("Id");
    String label = tag.getString("Label");
    if (label == null || label.isEmpty()) label = "Group";
    int color = tag.contains("Color") ? tag.getInt("Color") : 0xFFD4AF37;
    boolean hidden = tag.getBoolean("Hidden");
    String note = tag.getString("Note");
    String zoneKey = tag.getString("ZoneKey");
    boolean systemOwned = tag.getBoolean("SystemOwned");
    // LinkedHashSet drops repeated ids and keeps first-seen order, so [a, b, a] loads as [a, b].
    Set<UUID> deviceIds = new LinkedHashSet<>();
    if (tag.contains("DeviceIds", net.minecraft.nbt.Tag.TAG_LIST)) {
      ListTag list = tag.getList("DeviceIds", net.minecraft.nbt.Tag.TAG_STRING);
      for (int i = 0; i < list.size(); i++) {
        // Entries that are not valid UUID strings are skipped, so one bad id does not discard the
        // group.
        try {
          deviceIds.add(UUID.fromString(list.getString(i)));
        } catch (IllegalArgumentException ignored) {
          // skip malformed ids
        }
      }
    }
    return new FccGroup(id, label, color, new ArrayList<>(deviceIds), hidden, note, zoneKey, systemOwned);
  }

  /**
   * The list goes through the constructor, which copies it, but duplicates are not removed here as
   * they are in fromNbt.
   */
  public FccGroup withDeviceIds(List<UUID> newDeviceIds) {
    return new FccGroup(id, label, colorArgb, newDeviceIds, hidden, note, zoneKey, systemOwned);
  }
}
