// Stands in for Create's com.simibubi.create.content.kinetics.belt.transport.TransportedItemStack.
package com.simibubi.create.content.kinetics.belt.transport;

import net.minecraft.world.item.ItemStack;

public class TransportedItemStack {

    public ItemStack stack;
    public float beltPosition;
    public float prevBeltPosition;
    public float sideOffset;
    public int angle;
    public int insertedAt;

    public TransportedItemStack(ItemStack stack) {
        this.stack = stack;
    }
}
