/*
 * Keeps the signal-trace glow preference. It is read from the client config until a toggle caches
 * an override, which later reads return instead.
 */
package com.alsator.client;

import com.alsator.ModConfiguration;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Client-side graph-mode preferences.
 *
 * Currently holds the "signal trace glow" toggle. State is written to the
 * client config when toggled. If the config cannot be read, the glow is on.
 *
 * Purely visual, client side only.
 */
@OnlyIn(Dist.CLIENT)
public final class ClientGraphPrefs {

    private ClientGraphPrefs() {}

    /** Cached override after a runtime toggle; null defers to the config read. */
    private static Boolean signalGlowOverride = null;

    public static boolean signalGlow() {
        if (signalGlowOverride != null) return signalGlowOverride;
        // Any Throwable while reading the config falls back to glow on.
        try {
            return ModConfiguration.CLIENT.signalTraceGlow.get();
        } catch (Throwable t) {
            return true;
        }
    }

    public static void toggleSignalGlow() {
        boolean next = !signalGlow();
        // The override is set before saving, so the toggle holds for the session even if the
        // config write throws.
        signalGlowOverride = next;
        try {
            ModConfiguration.CLIENT.signalTraceGlow.set(next);
        } catch (Throwable ignored) {}
    }
}
