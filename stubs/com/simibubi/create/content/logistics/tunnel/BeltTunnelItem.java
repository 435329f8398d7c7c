// Stands in for Create's com.simibubi.create.content.logistics.tunnel.BeltTunnelItem.
package com.simibubi.create.content.logistics.tunnel;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public class BeltTunnelItem extends BlockItem {

    public BeltTunnelItem(Block block, Item.Properties properties) {
        super(block, properties);
    }
}
