/*
 * Records one mounted device and everything the panel keeps about it. The compact constructor
 * enforces the required fields, fills in defaults and copies the config tag. Every with method
 * rebuilds the whole record through that constructor, so those rules hold after each edit. toNbt
 * and fromNbt round-trip every field except geometry, using optional tags with defaults so partial
 * data still loads.
 */
package com.alsator.vccmk3.model;

import com.alsator.vccmk3.hardware.DeviceCategory;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

/**
 * One mounted device: an actuating block, grouped with the governor that
 * drives it when there is one.
 *
 * @param id           the device's identity
 * @param label        the captain's name
 * @param category     what the device is
 * @param actuatorPos  the device's own block
 * @param governorPos  the governor it is driven through, or null
 * @param enabled      whether the device participates
 * @param colorArgb    the card's accent
 * @param cardRow      the grid row, or -1 when it has never been placed
 * @param config       category-specific panel data
 * @param geometry     which way the device acts
 */
public record VccDevice(
        UUID id,
        String label,
        DeviceCategory category,
        BlockPos actuatorPos,
        @Nullable BlockPos governorPos,
        boolean enabled,
        int colorArgb,
        int cardRow,
        CompoundTag config,
        DeviceGeometry geometry) {

    /**
     * A CompoundTag handed in is copied, so no live tag is ever stored into a
     * record. A blank label falls back to the category's, and a missing
     * geometry to {@link DeviceGeometry#UNKNOWN}.
     */
    public VccDevice {
        // id, category and actuatorPos are required; the exception message names the missing
        // field.
        if (id == null) throw new IllegalArgumentException("id");
        if (category == null) throw new IllegalArgumentException("category");
        if (actuatorPos == null) throw new IllegalArgumentException("actuatorPos");
        // Also applies to edits: withLabel("  ") resets the name to the category's label rather
        // than storing a blank one.
        if (label == null || label.isBlank()) label = category.label();
        config = config == null ? new CompoundTag() : config.copy();
        if (geometry == null) geometry = DeviceGeometry.UNKNOWN;
    }

    /** A fresh default: enabled, named after its category and number. */
    public static VccDevice fromRow(final UUID id, final DeviceCategory category,
                                     final BlockPos actuatorPos, @Nullable final BlockPos governorPos,
                                     final int cardRow, final int number) {
        // The default name is the category's short label, a space and the number, so number 3 ends
        // in " 3"; the colour starts as the category's own.
        return new VccDevice(id, category.shortLabel() + " " + number, category, actuatorPos,
                governorPos, true, category.color(), cardRow, new CompoundTag(), DeviceGeometry.UNKNOWN);
    }

    // ----------------------------------------------------------------------
    // Derived rather than stored

    /** A device whose category needs a governor that has not been set yet. */
    public boolean awaitingGovernor() {
        // True only when both hold; a category that needs no governor is never awaiting, even with
        // governorPos null.
        return category.requiresGovernor() && governorPos == null;
    }

    // ----------------------------------------------------------------------
    // Edits: every change hands back a new record.

    public VccDevice withLabel(final String value) {
        // Going through the constructor means config is copied again on each edit, so two records
        // never share a tag.
        return new VccDevice(id, value, category, actuatorPos, governorPos,
                enabled, colorArgb, cardRow, config, geometry);
    }

    public VccDevice withEnabled(final boolean value) {
        return new VccDevice(id, label, category, actuatorPos, governorPos,
                value, colorArgb, cardRow, config, geometry);
    }

    /**
     * Label and colour are kept, so a device named or coloured after its old category keeps that
     * name and colour.
     */
    public VccDevice withCategory(final DeviceCategory value) {
        return new VccDevice(id, label, value, actuatorPos, governorPos, enabled, colorArgb, cardRow, config, geometry);
    }

    /**
     * A null actuator is rejected by the constructor; a null governor clears the governor.
     */
    public VccDevice withPositions(final BlockPos actuator, @Nullable final BlockPos governor) {
        return new VccDevice(id, label, category, actuator, governor, enabled, colorArgb, cardRow, config, geometry);
    }

    public VccDevice withGeometry(final DeviceGeometry value) {
        return new VccDevice(id, label, category, actuatorPos, governorPos, enabled, colorArgb, cardRow, config, value);
    }

    public VccDevice withCardRow(final int value) {
        return new VccDevice(id, label, category, actuatorPos, governorPos, enabled, colorArgb, value, config, geometry);
    }

    // ----------------------------------------------------------------------
    // Persistence

    public CompoundTag toNbt() {
        final CompoundTag nbt = new CompoundTag();
        nbt.putUUID("Id", id);
        nbt.putString("Label", label);
        nbt.putString("Category", category.name());
        nbt.putLong("Actuator", actuatorPos.asLong());
        // A null governor writes no Governor tag, and fromNbt reads its absence back as null.
        if (governorPos != null) nbt.putLong("Governor", governorPos.asLong());
        nbt.putBoolean("Enabled", enabled);
        nbt.putInt("Color", colorArgb);
        nbt.putInt("CardRow", cardRow);
        // An empty config writes nothing; fromNbt then starts from a fresh empty tag.
        if (!config.isEmpty()) nbt.put("Config", config.copy());
        return nbt;
    }

    /** Geometry is not saved; a loaded device starts as {@link DeviceGeometry#UNKNOWN}. */
    @Nullable
    public static VccDevice fromNbt(@Nullable final CompoundTag nbt) {
        // Id and Actuator are the only required tags; without either the entry yields null, while
        // every other tag falls back to a default.
        if (nbt == null || !nbt.hasUUID("Id") || !nbt.contains("Actuator")) return null;
        // A missing or unrecognised category loads as PROPELLER, and the colour default below
        // follows whichever category results.
        final DeviceCategory category = DeviceCategory.safeValueOf(nbt.getString("Category"), DeviceCategory.PROPELLER);
        // A blank Label is replaced by the category's label in the constructor; a missing Enabled
        // loads as true, a missing Color as the category's colour and a missing CardRow as -1.
        return new VccDevice(
                nbt.getUUID("Id"),
                nbt.getString("Label"),
                category,
                BlockPos.of(nbt.getLong("Actuator")),
                nbt.contains("Governor") ? BlockPos.of(nbt.getLong("Governor")) : null,
                !nbt.contains("Enabled") || nbt.getBoolean("Enabled"),
                nbt.contains("Color") ? nbt.getInt("Color") : category.color(),
                nbt.contains("CardRow") ? nbt.getInt("CardRow") : -1,
                nbt.contains("Config") ? nbt.getCompound("Config") : new CompoundTag(),
                DeviceGeometry.UNKNOWN);
    }
}
