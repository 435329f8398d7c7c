// Stands in for Create's com.simibubi.create.api.schematic.nbt.PartialSafeNBT.
package com.simibubi.create.api.schematic.nbt;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

public interface PartialSafeNBT {

    void writeSafe(CompoundTag tag, HolderLookup.Provider registries);
}
