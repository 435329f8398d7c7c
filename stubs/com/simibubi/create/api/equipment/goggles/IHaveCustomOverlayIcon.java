// Stands in for Create's com.simibubi.create.api.equipment.goggles.IHaveCustomOverlayIcon.
package com.simibubi.create.api.equipment.goggles;

import com.simibubi.create.AllItems;
import net.minecraft.world.item.ItemStack;

public interface IHaveCustomOverlayIcon {

    default ItemStack getIcon(boolean isPlayerSneaking) {
        return AllItems.GOGGLES.asStack();
    }
}
