package com.alsator.item;

import net.minecraft.world.item.Item;

/** Slag: what the Arc Furnace taps off a poorly graded batch. */
public class SlagItem extends Item {

    public SlagItem(Properties props) {
        super(props);
    }
}
