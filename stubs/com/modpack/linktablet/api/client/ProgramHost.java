// Stands in for Link Tablet's com.modpack.linktablet.api.client.ProgramHost.
package com.modpack.linktablet.api.client;

import com.modpack.linktablet.theme.ScreenTheme;

import net.minecraft.network.chat.Component;

public interface ProgramHost {

    ScreenTheme theme();

    boolean isPinned();

    void togglePin();

    Component tabletName();

    void goHome();
}
