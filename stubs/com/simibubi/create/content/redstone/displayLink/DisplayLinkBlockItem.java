// Stands in for Create's com.simibubi.create.content.redstone.displayLink.DisplayLinkBlockItem.
package com.simibubi.create.content.redstone.displayLink;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public class DisplayLinkBlockItem extends ClickToLinkBlockItem {

    public DisplayLinkBlockItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    @Override
    public int getMaxDistanceFromSelection() {
        return 64;
    }

    @Override
    public String getMessageTranslationKey() {
        return "display_link";
    }
}
