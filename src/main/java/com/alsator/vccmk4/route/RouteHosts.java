/*
 * Lets code find the live Vcc4Route for a console id without keeping that route alive. register
 * and forget are package-private, while get and all are public readers. Entries whose route has
 * been collected are removed lazily by get.
 */
package com.alsator.vccmk4.route;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

/**
 * Registry of live routes by console id, held weakly. Removal only takes out the entry if it still
 * refers to the route being removed, so a newer registration for the same id is kept.
 */
public final class RouteHosts {

    private static final Map<UUID, WeakReference<Vcc4Route>> HOSTS = new ConcurrentHashMap<>();

    private RouteHosts() {}

    static void register(UUID consoleId, Vcc4Route route) {
        var cur = HOSTS.get(consoleId);
        // An entry that already refers to this route is left alone, so no new reference object is
        // made.
        if (cur == null || cur.get() != route) {
            HOSTS.put(consoleId, new WeakReference<>(route));
        }
    }

    static void forget(UUID consoleId, Vcc4Route route) {
        var cur = HOSTS.get(consoleId);
        if (cur != null && cur.get() == route) {
            // The two-argument remove only takes the entry if it is still cur, so a registration
            // made after the get above survives.
            HOSTS.remove(consoleId, cur);
        }
    }

    /**
     * The live route for this console, or null. Cleared entries are dropped as they are found.
     */
    public static @Nullable Vcc4Route get(@Nullable UUID consoleId) {
        var ref = consoleId == null ? null : HOSTS.get(consoleId);
        var route = ref == null ? null : ref.get();
        if (ref != null && route == null) {
            // Same conditional remove: an entry replaced meanwhile by a live route is not dropped.
            HOSTS.remove(consoleId, ref);
        }
        return route;
    }

    /**
     * Every registered route that is still alive.
     */
    public static List<Vcc4Route> all() {
        var out = new ArrayList<Vcc4Route>();
        // Cleared references are skipped here but stay in the map until get meets them.
        for (var ref : HOSTS.values()) {
            var route = ref.get();
            if (route != null) {
                out.add(route);
            }
        }
        return out;
    }

    /**
     * Drop every registration.
     */
    public static void clear() {
        HOSTS.clear();
    }
}
