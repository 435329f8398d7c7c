// Stands in for Create's com.simibubi.create.foundation.gui.widget.Label.
package com.simibubi.create.foundation.gui.widget;

import net.minecraft.network.chat.Component;

public class Label {

    public Component text = Component.empty();

    public void setTextAndTrim(Component newText, boolean trimFront, int maxWidthPx) {
        this.text = newText;
    }
}
