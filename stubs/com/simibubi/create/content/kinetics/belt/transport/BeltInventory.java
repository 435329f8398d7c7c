// Stands in for Create's com.simibubi.create.content.kinetics.belt.transport.BeltInventory.
package com.simibubi.create.content.kinetics.belt.transport;

import com.simibubi.create.content.kinetics.belt.BeltBlockEntity;
import java.util.ArrayList;
import java.util.List;

public class BeltInventory {

    final BeltBlockEntity belt;
    private final List<TransportedItemStack> items = new ArrayList<>();

    public BeltInventory(BeltBlockEntity belt) {
        this.belt = belt;
    }

    public List<TransportedItemStack> getTransportedItems() {
        return items;
    }

    public void addItem(TransportedItemStack newStack) {
        items.add(newStack);
    }
}
