package com.alsator.pa;

import net.minecraft.nbt.CompoundTag;

/**
 * A device's sequential ID within its block type: a type key plus a number.
 * {@link #NONE} is the unassigned value.
 */
public record DeviceId(String typeKey, int number) {

    /** Not assigned an ID. */
    public static final DeviceId NONE = new DeviceId("", 0);

    public boolean isPresent() {
        return number > 0 && !typeKey.isEmpty();
    }

    /** The number-only label: "ID 3". */
    public String label() {
        return isPresent() ? "ID " + number : "unassigned";
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("Type", typeKey);
        tag.putInt("N", number);
        return tag;
    }

    public static DeviceId load(CompoundTag tag) {
        if (tag == null || !tag.contains("Type")) return NONE;
        return new DeviceId(tag.getString("Type"), tag.getInt("N"));
    }
}
