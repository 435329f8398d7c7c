// Stands in for Create's com.simibubi.create.content.processing.sequenced.SequencedAssemblyItem.
package com.simibubi.create.content.processing.sequenced;

import net.minecraft.world.item.Item;

public class SequencedAssemblyItem extends Item {

    public SequencedAssemblyItem(Item.Properties properties) {
        super(properties);
    }
}
