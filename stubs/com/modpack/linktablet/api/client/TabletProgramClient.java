// Stands in for Link Tablet's com.modpack.linktablet.api.client.TabletProgramClient.
package com.modpack.linktablet.api.client;

import net.minecraft.client.gui.screens.Screen;

public interface TabletProgramClient {

    Screen createScreen(ProgramHost host);

    default OverlayContent createOverlay(ProgramHost host) {
        return null;
    }

    default TabletFacePainter facePainter() {
        return null;
    }
}
