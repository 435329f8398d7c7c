// Stands in for Create's com.simibubi.create.foundation.blockEntity.behaviour.ValueSettingsClient.
package com.simibubi.create.foundation.blockEntity.behaviour;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;

public class ValueSettingsClient {

    private List<Component> lastHoverTip = List.of();

    public void showHoverTip(List<Component> tip) {
        lastHoverTip = new ArrayList<>(tip);
    }

    public List<Component> getLastHoverTip() {
        return lastHoverTip;
    }
}
