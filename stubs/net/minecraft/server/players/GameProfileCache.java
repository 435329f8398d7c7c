// Stands in for Minecraft's net.minecraft.server.players.GameProfileCache.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

public class GameProfileCache {
    private final Map<UUID, GameProfile> byId = new HashMap<>();
    private final Map<String, GameProfile> byName = new HashMap<>();

    public synchronized void add(GameProfile profile) {
        byId.put(profile.getId(), profile);
        byName.put(profile.getName().toLowerCase(Locale.ROOT), profile);
    }

    public synchronized Optional<GameProfile> get(UUID id) {
        return Optional.ofNullable(byId.get(id));
    }

    public synchronized Optional<GameProfile> get(String name) {
        return Optional.ofNullable(byName.get(name.toLowerCase(Locale.ROOT)));
    }
}
