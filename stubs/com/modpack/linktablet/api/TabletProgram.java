// Stands in for Link Tablet's com.modpack.linktablet.api.TabletProgram.
package com.modpack.linktablet.api;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public interface TabletProgram {

    String key();

    Component displayName();

    default Component storeDescription() {
        return Component.empty();
    }

    default int chipColor() {
        return 0xFFFFFFFF;
    }

    default ResourceLocation iconItem() {
        return null;
    }
}
