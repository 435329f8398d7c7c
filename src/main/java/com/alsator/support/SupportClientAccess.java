package com.alsator.support;

import com.alsator.CreateStats;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.List;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;

/**
 * Single client-class reference point for the support terminal. The client
 * screen class is only named as a string and resolved by reflection behind the
 * {@code dist == CLIENT} guard, so it is never classloaded on a dedicated
 * server.
 */
public final class SupportClientAccess {

    private static final String CLIENT_TERMINAL = "com.alsator.support.SupportTerminalScreen";

    private SupportClientAccess() {
    }

    /** Opens the support terminal with a freshly served report. */
    public static void deliverReport(String title, List<String> lines) {
        // Returning early keeps a dedicated server from ever resolving the client-only screen
        // class, whose client imports would fail to load there.
        if (FMLEnvironment.dist != Dist.CLIENT) {
            return;
        }
        try {
            Class<?> screen = Class.forName(CLIENT_TERMINAL);
            Method method = screen.getMethod("acceptReport", String.class, List.class);
            // The target is invoked as a static method, so the receiver is null. A missing class
            // or method is logged, never thrown to the caller.
            method.invoke(null, title, lines);
        } catch (ReflectiveOperationException e) {
            CreateStats.LOGGER.warn("[SUPPORT] could not deliver report to terminal", e);
        }
    }

    /** Rebuilds the open terminal's buttons after the support status changed. */
    public static void refreshTerminal() {
        if (FMLEnvironment.dist != Dist.CLIENT) {
            return;
        }
        try {
            Class<?> screen = Class.forName(CLIENT_TERMINAL);
            Class<?> minecraft = Class.forName("net.minecraft.client.Minecraft");
            Object instance = minecraft.getMethod("getInstance").invoke(null);
            Object open = minecraft.getField("screen").get(instance);
            if (screen.isInstance(open)) {
                screen.getDeclaredMethod("statusChanged").invoke(open);
            }
        } catch (ReflectiveOperationException e) {
            CreateStats.LOGGER.warn("[SUPPORT] could not refresh the terminal", e);
        }
    }

    /** Writes a received export bundle on this machine and tells the terminal where it went. */
    public static void saveExport(List<String> lines) {
        if (FMLEnvironment.dist != Dist.CLIENT) {
            return;
        }
        try {
            Path file = SupportDiagnostics.writeBundle(lines);
            Class.forName(CLIENT_TERMINAL).getMethod("acceptExportSaved", int.class, String.class)
                    .invoke(null, lines.size(), file.toString());
        } catch (IOException | ReflectiveOperationException e) {
            CreateStats.LOGGER.warn("[SUPPORT] could not save the export", e);
        }
    }
}
