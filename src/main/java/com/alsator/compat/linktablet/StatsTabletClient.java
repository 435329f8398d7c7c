package com.alsator.compat.linktablet;

import com.modpack.linktablet.api.client.OverlayContent;
import com.modpack.linktablet.api.client.ProgramHost;
import com.modpack.linktablet.api.client.RegisterTabletProgramClientsEvent;
import com.modpack.linktablet.api.client.TabletFacePainter;
import com.modpack.linktablet.api.client.TabletProgramClient;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Client-side wiring: registers this mod's {@link StatsAppScreen}, its {@link StatsOverlayContent} card and
 * the tablet face painter for the {@code create_stats:stats} program.
 */
@OnlyIn(Dist.CLIENT)
public final class StatsTabletClient implements TabletProgramClient {

    /** Single shared instance: the handler holds no state. */
    private static final StatsTabletClient INSTANCE = new StatsTabletClient();

    private StatsTabletClient() {
    }

    public static void onRegisterClients(RegisterTabletProgramClientsEvent event) {
        // The id must match the program registered in StatsTabletProgram for the host to find this
        // client.
        event.register("create_stats:stats", INSTANCE);
    }

    @Override
    public Screen createScreen(ProgramHost host) {
        return new StatsAppScreen(host);
    }

    @Override
    public OverlayContent createOverlay(ProgramHost host) {
        // A fresh card per overlay; it keeps no fields, so nothing is shared between hosts.
        return new StatsOverlayContent();
    }

    @Override
    public TabletFacePainter facePainter() {
        // A method reference, so a new painter object may be handed out on each call.
        return StatsTabletFace::paint;
    }
}
