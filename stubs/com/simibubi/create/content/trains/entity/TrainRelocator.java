// Stands in for Create's com.simibubi.create.content.trains.entity.TrainRelocator.
package com.simibubi.create.content.trains.entity;

import java.util.List;
import net.minecraft.network.chat.Component;

public class TrainRelocator {

    public static boolean addToTooltip(List<Component> tooltip, boolean shiftKeyDown) {
        return false;
    }
}
