// Stands in for Create's com.simibubi.create.content.contraptions.MountedStorageManager.
package com.simibubi.create.content.contraptions;

import com.simibubi.create.api.contraption.storage.fluid.MountedFluidStorageWrapper;
import net.neoforged.neoforge.items.IItemHandlerModifiable;
import net.neoforged.neoforge.items.ItemStackHandler;

public class MountedStorageManager {

    private IItemHandlerModifiable items = new ItemStackHandler(0);
    private MountedFluidStorageWrapper fluids = new MountedFluidStorageWrapper();

    public IItemHandlerModifiable getMountedItems() {
        return items;
    }

    public IItemHandlerModifiable getAllItems() {
        return items;
    }

    public MountedFluidStorageWrapper getFluids() {
        return fluids;
    }
}
