/*
 * Tunnel item that places the given block, with placement behaviour entirely from BeltTunnelItem.
 */
package com.alsator.item;

import com.simibubi.create.content.logistics.tunnel.BeltTunnelItem;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public class OverflowGateItem extends BeltTunnelItem {

    public OverflowGateItem(Block placeAs, Properties properties) {
        super(placeAs, properties);
    }
}
