// Stands in for Create's com.simibubi.create.content.redstone.displayLink.DisplayLinkScreen.
package com.simibubi.create.content.redstone.displayLink;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class DisplayLinkScreen extends Screen {

    protected DisplayLinkBlockEntity blockEntity;

    public DisplayLinkScreen(DisplayLinkBlockEntity be) {
        super(Component.empty());
        this.blockEntity = be;
    }
}
