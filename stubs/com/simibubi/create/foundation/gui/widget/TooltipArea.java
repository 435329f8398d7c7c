// Stands in for Create's com.simibubi.create.foundation.gui.widget.TooltipArea.
package com.simibubi.create.foundation.gui.widget;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;

public class TooltipArea {

    private List<Component> tooltip = new ArrayList<>();

    public TooltipArea withTooltip(List<Component> tooltip) {
        this.tooltip = tooltip;
        return this;
    }

    public List<Component> getToolTip() {
        return tooltip;
    }
}
