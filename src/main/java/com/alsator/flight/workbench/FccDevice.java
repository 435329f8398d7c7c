/*
 * Records one controllable device: its category, primary and optional secondary block positions,
 * enabled flag, colour and a free-form config tag. The config is copied on construction and again
 * on save, so neither the caller's tag nor the saved tag is the stored instance. toNbt stores
 * positions as packed longs, and fromNbt restores them with defaults for missing fields.
 * withCategory and withConfig return changed copies.
 */
package com.alsator.flight.workbench;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

/** One controllable device owned by the workbench graph. */
public record FccDevice(
    UUID id,
    String label,
    FccDeviceCategory category,
    BlockPos primaryPos,
    @Nullable BlockPos secondaryPos,
    boolean enabled,
    int colorArgb,
    CompoundTag config) {
  public FccDevice {
    if (id == null) throw new IllegalArgumentException("id");
    if (label == null || label.isEmpty()) throw new IllegalArgumentException("label");
    if (category == null) throw new IllegalArgumentException("category");
    if (primaryPos == null) throw new IllegalArgumentException("primaryPos");
    config = config == null ? new CompoundTag() : config.copy();
  }

  public CompoundTag toNbt() {
    CompoundTag tag = new CompoundTag();
    tag.putUUID("Id", id);
    tag.putString("Label", label);
    tag.putString("Category", category.name());
    tag.putLong("Primary", primaryPos.asLong());
    if (secondaryPos != null) tag.putLong("Secondary", secondaryPos.asLong());
    tag.putBoolean("Enabled", enabled);
    tag.putInt("Color", colorArgb);
    if (!config.isEmpty()) tag.put("Config", config.copy());
    return tag;
  }

  public static @Nullable FccDevice fromNbt(@Nullable CompoundTag tag) {
    // Returns null when the Id or Primary position is missing, since neither has a usable default.
    if (tag == null || !tag.hasUUID("Id") || !tag.contains("Primary")) return null;
    UUID id = tag.getUUID("Id");
    String label = tag.getString("Label");
    // A placeholder label avoids the constructor's rejection of empty labels.
    if (label == null || label.isEmpty()) label = "Device";
    FccDeviceCategory category =
        FccDeviceCategory.safeValueOf(tag.getString("Category"), FccDeviceCategory.REGULAR_PROP);
    BlockPos primary = BlockPos.of(tag.getLong("Primary"));
    BlockPos secondary = tag.contains("Secondary") ? BlockPos.of(tag.getLong("Secondary")) : null;
    // A device counts as enabled when the flag is absent, and the colour falls back to a fixed
    // default.
    boolean enabled = !tag.contains("Enabled") || tag.getBoolean("Enabled");
    int color = tag.contains("Color") ? tag.getInt("Color") : 0xFF39C8FF;
    // Copying the nested tag keeps the device's config independent of the tag being read.
    CompoundTag config = tag.contains("Config") ? tag.getCompound("Config").copy() : new CompoundTag();
    return new FccDevice(id, label, category, primary, secondary, enabled, color, config);
  }

  /**
   * The new category goes through the canonical constructor, so a null category throws, and the
   * config is copied again.
   */
  public FccDevice withCategory(FccDeviceCategory newCategory) {
    return new FccDevice(
        this.id,
        this.label,
        newCategory,
        this.primaryPos,
        this.secondaryPos,
        this.enabled,
        this.colorArgb,
        this.config);
  }

  public FccDevice withConfig(CompoundTag newConfig) {
    return new FccDevice(
        this.id,
        this.label,
        this.category,
        this.primaryPos,
        this.secondaryPos,
        this.enabled,
        this.colorArgb,
        newConfig);
  }
}
