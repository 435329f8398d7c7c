/*
 * One cargo order on a manifest: what kind of cargo, whether it is loaded or unloaded, when it
 * resets, which resource is selected, and the target amount. Each line is tracked by a UUID. Lines
 * are mutable, and their setters keep the reset interval at least 1 and swap in the cargo kind's
 * default amount when the current amount is unset or was still the old kind's default.
 * `save`/`load` handle NBT, filling sensible defaults for missing keys. `encode`/`decode` handle a
 * fixed-order network format, and both read paths go through the full constructor, so its clamping
 * and stack copy always apply.
 */
package com.alsator.train.manifest;

import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class FreightManifestLine {
    /**
     * The id stays the same through `copy`, and only `duplicate` and the no-arg constructor assign
     * a fresh random one.
     */
    private UUID lineId;
    private ManifestCargoKind cargoKind;
    private ManifestOperation operation;
    private DeliveryOrderResetMode resetMode;
    /** Period length for the "X Minutes"/"X Hours" modes; 1 for the other modes. */
    private int resetIntervalValue;
    @Nullable
    private ResourceLocation resourceId;
    /**
     * Incoming stacks are always copied, in the constructor and in `setSelection`, but the getter
     * returns this instance itself.
     */
    private ItemStack displayStack;
    /**
     * The amount is not clamped. `setAmount` accepts zero or negative values, and only
     * `setCargoKind` and `setSelection` replace a non-positive amount with a default.
     */
    private int amount;

    public FreightManifestLine() {
        // A blank line: new random id, item cargo, load, resets every arrival with interval 1, no
        // resource, empty stack, and the item kind's default amount.
        this(UUID.randomUUID(), ManifestCargoKind.ITEM, ManifestOperation.LOAD, DeliveryOrderResetMode.EVERY_ARRIVAL, 1, null, ItemStack.EMPTY, ManifestCargoKind.ITEM.getDefaultAmount());
    }

    public FreightManifestLine(UUID lineId, ManifestCargoKind cargoKind, ManifestOperation operation, DeliveryOrderResetMode resetMode, int resetIntervalValue, @Nullable ResourceLocation resourceId, ItemStack displayStack, int amount) {
        this.lineId = lineId;
        this.cargoKind = cargoKind;
        this.operation = operation;
        this.resetMode = resetMode;
        // A zero or negative interval becomes 1, so no line ever holds an interval below 1.
        this.resetIntervalValue = Math.max(1, resetIntervalValue);
        this.resourceId = resourceId;
        // The copy keeps later changes to the caller's stack from reaching this line.
        this.displayStack = displayStack.copy();
        this.amount = amount;
    }

    public UUID getLineId() {
        return lineId;
    }

    public ManifestCargoKind getCargoKind() {
        return cargoKind;
    }

    public void setCargoKind(ManifestCargoKind cargoKind) {
        ManifestCargoKind previousKind = this.cargoKind;
        this.cargoKind = cargoKind;
        // A custom positive amount is kept; a non-positive amount or one still equal to the
        // previous kind's default is reset.
        if (amount <= 0 || amount == previousKind.getDefaultAmount()) {
            amount = cargoKind.getDefaultAmount();
        }
    }

    public ManifestOperation getOperation() {
        return operation;
    }

    public void setOperation(ManifestOperation operation) {
        this.operation = operation;
    }

    public DeliveryOrderResetMode getResetMode() {
        return resetMode;
    }

    public void setResetMode(DeliveryOrderResetMode resetMode) {
        this.resetMode = resetMode;
        // Moving to a non-interval mode forces the count back to 1, so leftover values never make
        // `isCycleCompatibleWith` fail between lines with the same mode. Moving to an interval
        // mode keeps the current count.
        if (!resetMode.isIntervalBased()) {
            this.resetIntervalValue = 1;
        }
    }

    public int getResetIntervalValue() {
        return resetIntervalValue;
    }

    public void setResetIntervalValue(int resetIntervalValue) {
        this.resetIntervalValue = Math.max(1, resetIntervalValue);
    }

    @Nullable
    public ResourceLocation getResourceId() {
        return resourceId;
    }

    public ItemStack getDisplayStack() {
        return displayStack;
    }

    public void setSelection(ManifestCargoKind cargoKind, ResourceLocation resourceId, ItemStack displayStack) {
        ManifestCargoKind previousKind = this.cargoKind;
        this.cargoKind = cargoKind;
        this.resourceId = resourceId;
        this.displayStack = displayStack.copy();
        // An amount equal to the previous kind's default counts as untouched and follows the new
        // kind's default, while any custom positive amount the user entered survives the change of
        // kind.
        if (amount <= 0 || amount == previousKind.getDefaultAmount()) {
            amount = cargoKind.getDefaultAmount();
        }
    }

    public void clearSelection() {
        this.resourceId = null;
        this.displayStack = ItemStack.EMPTY;
    }

    public boolean hasSelection() {
        // Both parts are required: an id paired with an empty stack, for example after a stack
        // failed to parse on load, counts as no selection.
        return resourceId != null && !displayStack.isEmpty();
    }

    @Nullable
    public FreightManifestResourceKey getResourceKey() {
        // No key is built without a resource id; the key leaves out the display stack, the
        // operation and the amount.
        if (resourceId == null) {
            return null;
        }
        return new FreightManifestResourceKey(cargoKind, resourceId);
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public String getDisplayName() {
        // The name comes from the stack's hover name first, then the raw resource id, and "Unset"
        // only when neither exists.
        if (!displayStack.isEmpty()) {
            return displayStack.getHoverName().getString();
        }
        return resourceId != null ? resourceId.toString() : "Unset";
    }

    public FreightManifestLine copy() {
        // The constructor copies the display stack again, so the copy shares no mutable stack with
        // this line.
        return new FreightManifestLine(lineId, cargoKind, operation, resetMode, resetIntervalValue, resourceId, displayStack, amount);
    }

    public FreightManifestLine duplicate() {
        // Same settings as `copy`, but with a new random id, so the result is a separate line.
        return new FreightManifestLine(UUID.randomUUID(), cargoKind, operation, resetMode, resetIntervalValue, resourceId, displayStack, amount);
    }

    /** Compares kind, operation, reset settings and resource; line id, display stack and amount are ignored. */
    public boolean isCycleCompatibleWith(FreightManifestLine other) {
        return cargoKind == other.cargoKind
                && operation == other.operation
                && resetMode == other.resetMode
                && resetIntervalValue == other.resetIntervalValue
                && Objects.equals(resourceId, other.resourceId);
    }

    public CompoundTag save(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("LineId", lineId);
        tag.putString("CargoKind", cargoKind.getSerializedName());
        tag.putString("Operation", operation.getSerializedName());
        tag.putString("ResetMode", resetMode.getSerializedName());
        tag.putInt("ResetIntervalValue", resetIntervalValue);
        if (resourceId != null) {
            tag.putString("ResourceId", resourceId.toString());
        }
        tag.put("DisplayStack", displayStack.saveOptional(registries));
        tag.putInt("Amount", amount);
        return tag;
    }

    /**
     * Each field has its own fallback, so partial tags still load.
     */
    public static FreightManifestLine load(CompoundTag tag, HolderLookup.Provider registries) {
        // A tag without "LineId" gets a random id, which changes on every load until the line is
        // saved again.
        UUID lineId = tag.hasUUID("LineId") ? tag.getUUID("LineId") : UUID.randomUUID();
        ManifestCargoKind cargoKind = ManifestCargoKind.byName(tag.getString("CargoKind"));
        ManifestOperation operation = ManifestOperation.byName(tag.getString("Operation"));
        // Both a missing key and an unknown name end up as `EVERY_ARRIVAL`, the latter through
        // `byName`.
        DeliveryOrderResetMode resetMode = tag.contains("ResetMode") ? DeliveryOrderResetMode.byName(tag.getString("ResetMode")) : DeliveryOrderResetMode.EVERY_ARRIVAL;
        // A missing or non-positive interval loads as 1.
        int resetIntervalValue = tag.contains("ResetIntervalValue") ? Math.max(1, tag.getInt("ResetIntervalValue")) : 1;
        ResourceLocation resourceId = null;
        if (tag.contains("ResourceId")) {
            // `tryParse` gives null for a malformed string, which leaves the line with no resource
            // selected.
            resourceId = ResourceLocation.tryParse(tag.getString("ResourceId"));
        }
        // `parseOptional` yields an empty stack when the compound is missing or empty.
        ItemStack displayStack = ItemStack.parseOptional(registries, tag.getCompound("DisplayStack"));
        // Only a missing key falls back to the kind's default; a stored 0 or negative amount is
        // kept as it is.
        int amount = tag.contains("Amount") ? tag.getInt("Amount") : cargoKind.getDefaultAmount();
        return new FreightManifestLine(lineId, cargoKind, operation, resetMode, resetIntervalValue, resourceId, displayStack, amount);
    }

    public void encode(RegistryFriendlyByteBuf buffer) {
        buffer.writeUUID(lineId);
        // `writeEnum` sends ordinals, so sender and receiver must declare the three enums in the
        // same order.
        buffer.writeEnum(cargoKind);
        buffer.writeEnum(operation);
        buffer.writeEnum(resetMode);
        buffer.writeVarInt(resetIntervalValue);
        buffer.writeBoolean(resourceId != null);
        if (resourceId != null) {
            buffer.writeResourceLocation(resourceId);
        }
        ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, displayStack);
        buffer.writeVarInt(amount);
    }

    public static FreightManifestLine decode(RegistryFriendlyByteBuf buffer) {
        UUID lineId = buffer.readUUID();
        ManifestCargoKind cargoKind = buffer.readEnum(ManifestCargoKind.class);
        ManifestOperation operation = buffer.readEnum(ManifestOperation.class);
        DeliveryOrderResetMode resetMode = buffer.readEnum(DeliveryOrderResetMode.class);
        // The interval is clamped on read as well, so a value of 0 on the wire still gives 1.
        int resetIntervalValue = Math.max(1, buffer.readVarInt());
        ResourceLocation resourceId = null;
        if (buffer.readBoolean()) {
            resourceId = buffer.readResourceLocation();
        }
        ItemStack displayStack = ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer);
        int amount = buffer.readVarInt();
        return new FreightManifestLine(lineId, cargoKind, operation, resetMode, resetIntervalValue, resourceId, displayStack, amount);
    }
}
