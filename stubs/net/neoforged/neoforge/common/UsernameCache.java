// Stands in for NeoForge's net.neoforged.neoforge.common.UsernameCache.
package net.neoforged.neoforge.common;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class UsernameCache {
    private static final Map<UUID, String> NAMES = new ConcurrentHashMap<>();

    private UsernameCache() {
    }

    public static void setUsername(UUID uuid, String username) {
        NAMES.put(uuid, username);
    }

    public static boolean removeUsername(UUID uuid) {
        return NAMES.remove(uuid) != null;
    }

    public static String getLastKnownUsername(UUID uuid) {
        return NAMES.get(uuid);
    }

    public static boolean containsUUID(UUID uuid) {
        return NAMES.containsKey(uuid);
    }

    public static Map<UUID, String> getMap() {
        return Map.copyOf(NAMES);
    }
}
