/*
 * A Create option dial over enum E that saves its selected index as an integer under a key chosen
 * at construction, and reports the behaviour type and netId it was given. write and read replace
 * the parent's persistence and touch only that key, so dials with distinct keys on one block
 * entity don't clash.
 */
package com.alsator.blockentity;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.ValueBoxTransform;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.INamedIconOptions;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollOptionBehaviour;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

/**
 * A {@link ScrollOptionBehaviour} whose persisted index lives under a caller-chosen NBT
 * key, so several option dials on one block entity don't overwrite each other's saved
 * setting. A distinct {@link BehaviourType} keeps their action targeting separate.
 */
public class GearScrollOptionBehaviour<E extends Enum<E> & INamedIconOptions> extends ScrollOptionBehaviour<E> {
    private final BehaviourType<?> type;
    private final String nbtKey;
    /** Which shared dial this is. */
    private final int netId;

    public GearScrollOptionBehaviour(Class<E> enumClass, Component label, SmartBlockEntity be,
                                     ValueBoxTransform slot, BehaviourType<?> type,
                                     String nbtKey, int netId) {
        super(enumClass, label, be, slot);
        this.type = type;
        this.nbtKey = nbtKey;
        this.netId = netId;
    }

    /** The behaviour type this instance registers under. */
    public BehaviourType<?> getType() { return type; }

    public int netId() { return netId; }

    @Override
    public void write(CompoundTag nbt, HolderLookup.Provider registries, boolean clientPacket) {
        // value holds the selected option's index, so it is written as a plain int under nbtKey
        // alone, not under the parent's key.
        nbt.putInt(nbtKey, value);
    }

    @Override
    public void read(CompoundTag nbt, HolderLookup.Provider registries, boolean clientPacket) {
        // CompoundTag.getInt returns 0 for a missing key, so a tag without this key selects the
        // first constant of E.
        value = nbt.getInt(nbtKey);
    }
}
