/*
 * Holds a card's link, an optional block position and an optional dimension id, stored under a key
 * chosen by the caller inside the stack's custom data component. get reads from a copy of that
 * tag, so an instance is detached from the stack and changes take effect only after set writes it
 * back. A card counts as linked only when a position is present; a dimension on its own does not
 * count.
 */
package com.alsator.flight.item;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class FlightCardData {
    @Nullable
    private BlockPos linkedPos;
    @Nullable
    private ResourceLocation dimensionId;

    public FlightCardData() {}

    public FlightCardData(@Nullable BlockPos linkedPos, @Nullable ResourceLocation dimensionId) {
        this.linkedPos = linkedPos;
        this.dimensionId = dimensionId;
    }

    public boolean isLinked() {
        return linkedPos != null;
    }

    @Nullable
    public BlockPos getLinkedPos() {
        return linkedPos;
    }

    @Nullable
    public ResourceLocation getDimension() {
        return dimensionId;
    }

    public void setLinkedPos(@Nullable BlockPos linkedPos) {
        this.linkedPos = linkedPos;
    }

    public void setDimension(@Nullable ResourceLocation dimensionId) {
        this.dimensionId = dimensionId;
    }

    public void clear() {
        this.linkedPos = null;
        this.dimensionId = null;
    }

    /**
     * Null fields are left out, so a cleared record saves as an empty compound.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        if (linkedPos != null) {
            tag.putLong("Pos", linkedPos.asLong());
        }
        if (dimensionId != null) {
            tag.putString("Dim", dimensionId.toString());
        }
        return tag;
    }

    public static FlightCardData load(@Nullable CompoundTag tag) {
        FlightCardData data = new FlightCardData();
        if (tag == null) {
            return data;
        }
        if (tag.contains("Pos")) {
            // The position is stored as the single long from asLong and unpacked with BlockPos.of.
            data.linkedPos = BlockPos.of(tag.getLong("Pos"));
        }
        if (tag.contains("Dim")) {
            // A dimension string that does not parse is dropped without an error, which leaves a
            // link that has a position but no dimension.
            ResourceLocation parsed = ResourceLocation.tryParse(tag.getString("Dim"));
            if (parsed != null) {
                data.dimensionId = parsed;
            }
        }
        return data;
    }

    public static FlightCardData get(ItemStack stack, String key) {
        CustomData custom = stack.get(DataComponents.CUSTOM_DATA);
        if (custom == null) {
            return new FlightCardData();
        }
        // copyTag returns a copy, so reading never changes the stack.
        CompoundTag tag = custom.copyTag();
        if (!tag.contains(key)) {
            return new FlightCardData();
        }
        return load(tag.getCompound(key));
    }

    public static void set(ItemStack stack, String key, FlightCardData data) {
        // When unlinked, only this key is removed, even if a dimension is still set. If the custom
        // data then holds nothing else, the whole component is removed, so a card with only
        // FccGovernorCard ends up with no custom data at all, while other keys are kept.
        if (!data.isLinked()) {
            CustomData existing = stack.get(DataComponents.CUSTOM_DATA);
            if (existing == null) {
                return;
            }
            CompoundTag tag = existing.copyTag();
            tag.remove(key);
            if (tag.isEmpty()) {
                stack.remove(DataComponents.CUSTOM_DATA);
            } else {
                stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
            }
            return;
        }

        // update copies the existing tag, applies the change and sets the result back, so other
        // keys in the custom data stay in place.
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.put(key, data.save()));
    }
}
