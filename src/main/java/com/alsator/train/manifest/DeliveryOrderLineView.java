/*
 * A display snapshot of one delivery order line: cargo kind, operation, reset mode and interval,
 * item to show, name, target, delivered and freight amounts, dismissal, ticks until reset and
 * status text. Like the board view, it saves to NBT and encodes to a network buffer. The save/load
 * pair and the encode/decode pair each keep matching field orders. Every path goes through the
 * constructor, so the clamps there apply to loaded and decoded data too.
 */
package com.alsator.train.manifest;

import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.item.ItemStack;

public class DeliveryOrderLineView {
    private final UUID lineId;
    private final ManifestCargoKind cargoKind;
    private final ManifestOperation operation;
    private final DeliveryOrderResetMode resetMode;
    private final int resetIntervalValue;
    private final ItemStack displayStack;
    private final String displayName;
    private final int targetAmount;
    private final int deliveredAmount;
    private final int freightAmount;
    private final boolean dismissed;
    private final long ticksUntilReset;
    private final String statusText;

    public DeliveryOrderLineView(UUID lineId,
            ManifestCargoKind cargoKind,
            ManifestOperation operation,
            DeliveryOrderResetMode resetMode,
            int resetIntervalValue,
            ItemStack displayStack,
            String displayName,
            int targetAmount,
            int deliveredAmount,
            int freightAmount,
            boolean dismissed,
            long ticksUntilReset,
            String statusText) {
        this.lineId = lineId;
        this.cargoKind = cargoKind;
        this.operation = operation;
        this.resetMode = resetMode;
        // The reset interval is held to at least 1, and delivered and freight amounts to at least
        // 0. targetAmount and ticksUntilReset are kept as given, so either may be zero or
        // negative.
        this.resetIntervalValue = Math.max(1, resetIntervalValue);
        // ItemStack is mutable; copying here and in getDisplayStack means no caller can change the
        // view's stack through a shared reference.
        this.displayStack = displayStack.copy();
        this.displayName = displayName;
        this.targetAmount = targetAmount;
        this.deliveredAmount = Math.max(0, deliveredAmount);
        this.freightAmount = Math.max(0, freightAmount);
        this.dismissed = dismissed;
        this.ticksUntilReset = ticksUntilReset;
        this.statusText = statusText;
    }

    public UUID getLineId() {
        return lineId;
    }

    public ManifestCargoKind getCargoKind() {
        return cargoKind;
    }

    public ManifestOperation getOperation() {
        return operation;
    }

    public DeliveryOrderResetMode getResetMode() {
        return resetMode;
    }

    public int getResetIntervalValue() {
        return resetIntervalValue;
    }

    public ItemStack getDisplayStack() {
        return displayStack.copy();
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getTargetAmount() {
        return targetAmount;
    }

    public int getDeliveredAmount() {
        return deliveredAmount;
    }

    public int getFreightAmount() {
        return freightAmount;
    }

    public boolean isDismissed() {
        return dismissed;
    }

    public long getTicksUntilReset() {
        return ticksUntilReset;
    }

    public String getStatusText() {
        return statusText;
    }

    public boolean isComplete() {
        // Same rule as DeliveryOrderLineState.isComplete: a non-positive target never counts as
        // complete.
        return targetAmount > 0 && deliveredAmount >= targetAmount;
    }

    public CompoundTag save(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("LineId", lineId);
        // In NBT the enums are stored by their serialized names and resolved again with byName in
        // load, so saved data does not depend on constant order.
        tag.putString("CargoKind", cargoKind.getSerializedName());
        tag.putString("Operation", operation.getSerializedName());
        tag.putString("ResetMode", resetMode.getSerializedName());
        tag.putInt("ResetIntervalValue", resetIntervalValue);
        // saveOptional and parseOptional accept an empty stack, so a line with no display item
        // still round-trips.
        tag.put("DisplayStack", displayStack.saveOptional(registries));
        tag.putString("DisplayName", displayName);
        tag.putInt("TargetAmount", targetAmount);
        tag.putInt("DeliveredAmount", deliveredAmount);
        tag.putInt("FreightAmount", freightAmount);
        tag.putBoolean("Dismissed", dismissed);
        tag.putLong("TicksUntilReset", ticksUntilReset);
        tag.putString("StatusText", statusText);
        return tag;
    }

    public static DeliveryOrderLineView load(CompoundTag tag, HolderLookup.Provider registries) {
        return new DeliveryOrderLineView(tag.getUUID("LineId"),
                ManifestCargoKind.byName(tag.getString("CargoKind")),
                ManifestOperation.byName(tag.getString("Operation")),
                DeliveryOrderResetMode.byName(tag.getString("ResetMode")),
                Math.max(1, tag.getInt("ResetIntervalValue")),
                ItemStack.parseOptional(registries, tag.getCompound("DisplayStack")),
                tag.getString("DisplayName"),
                tag.getInt("TargetAmount"),
                tag.getInt("DeliveredAmount"),
                tag.getInt("FreightAmount"),
                tag.getBoolean("Dismissed"),
                tag.getLong("TicksUntilReset"),
                tag.getString("StatusText"));
    }

    public void encode(RegistryFriendlyByteBuf buffer) {
        buffer.writeUUID(lineId);
        // On the network, writeEnum sends ordinals rather than names, so both sides need the same
        // constant order.
        buffer.writeEnum(cargoKind);
        buffer.writeEnum(operation);
        buffer.writeEnum(resetMode);
        buffer.writeVarInt(resetIntervalValue);
        ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, displayStack);
        buffer.writeUtf(displayName);
        // A negative target is still encodable as a VarInt, though it takes the full five bytes.
        buffer.writeVarInt(targetAmount);
        buffer.writeVarInt(deliveredAmount);
        buffer.writeVarInt(freightAmount);
        buffer.writeBoolean(dismissed);
        buffer.writeLong(ticksUntilReset);
        buffer.writeUtf(statusText);
    }

    public static DeliveryOrderLineView decode(RegistryFriendlyByteBuf buffer) {
        // Arguments follow the encode order exactly; the three readVarInt calls after the display
        // name are target, delivered and freight, in that order.
        return new DeliveryOrderLineView(buffer.readUUID(),
                buffer.readEnum(ManifestCargoKind.class),
                buffer.readEnum(ManifestOperation.class),
                buffer.readEnum(DeliveryOrderResetMode.class),
                buffer.readVarInt(),
                ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer),
                buffer.readUtf(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readBoolean(),
                buffer.readLong(),
                buffer.readUtf());
    }
}
