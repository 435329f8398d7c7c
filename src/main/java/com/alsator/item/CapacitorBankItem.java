package com.alsator.item;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.Block;

/** The Capacitor Bank's block item; aimed at a placed bank it grows the bank through its placement helper. */
public class CapacitorBankItem extends BlockItem {

    public CapacitorBankItem(Block block, Properties props) {
        super(block, props);
    }
}
