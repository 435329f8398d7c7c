// Stands in for Create's com.simibubi.create.content.trains.track.TrackBlockItem.
package com.simibubi.create.content.trains.track;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public class TrackBlockItem extends BlockItem {

    public TrackBlockItem(Block block, Item.Properties properties) {
        super(block, properties);
    }
}
