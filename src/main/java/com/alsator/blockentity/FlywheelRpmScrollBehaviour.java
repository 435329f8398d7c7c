/*
 * A Create scroll dial that saves its integer under a key chosen at construction and reports the
 * behaviour type and netId it was given. write and read replace the parent's persistence and touch
 * only that one key, without calling super.
 */
package com.alsator.blockentity;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.ValueBoxTransform;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

/**
 * A {@link ScrollValueBehaviour} whose persisted value lives under a caller-chosen NBT key,
 * so several such dials on one block entity don't overwrite each other's saved value.
 */
public class FlywheelRpmScrollBehaviour extends ScrollValueBehaviour {
    private final BehaviourType<?> type;
    private final String nbtKey;
    /** Which shared RPM dial this is. */
    private final int netId;

    public FlywheelRpmScrollBehaviour(Component label, SmartBlockEntity be,
            ValueBoxTransform slot, BehaviourType<?> type, String nbtKey, int netId) {
        super(label, be, slot);
        this.type = type;
        this.nbtKey = nbtKey;
        this.netId = netId;
    }

    /** The behaviour type this instance registers under. */
    public BehaviourType<?> getType() { return type; }

    public int netId() { return netId; }

    @Override
    public void write(CompoundTag nbt, HolderLookup.Provider registries, boolean clientPacket) {
        // Only nbtKey is written, so dials with distinct keys on one block entity keep separate
        // values. Two dials given the same key would overwrite each other, and the last one
        // written wins.
        nbt.putInt(nbtKey, value);
    }

    @Override
    public void read(CompoundTag nbt, HolderLookup.Provider registries, boolean clientPacket) {
        // CompoundTag.getInt returns 0 for a missing key, so a tag without this key resets the
        // dial to 0.
        value = nbt.getInt(nbtKey);
    }
}
