// Stands in for Create's com.simibubi.create.content.logistics.filter.FilterItem.
package com.simibubi.create.content.logistics.filter;

import net.minecraft.world.item.Item;

public class FilterItem extends Item {

    public FilterItem(Item.Properties properties) {
        super(properties);
    }
}
