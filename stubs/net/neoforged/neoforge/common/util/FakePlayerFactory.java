// Stands in for NeoForge's net.neoforged.neoforge.common.util.FakePlayerFactory.
package net.neoforged.neoforge.common.util;

import java.util.HashMap;
import java.util.Map;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.level.ServerLevel;

public final class FakePlayerFactory {
    private static final Map<ServerLevel, Map<GameProfile, FakePlayer>> PLAYERS = new HashMap<>();

    private FakePlayerFactory() {
    }

    public static synchronized FakePlayer get(ServerLevel level, GameProfile username) {
        return PLAYERS.computeIfAbsent(level, key -> new HashMap<>())
                .computeIfAbsent(username, key -> new FakePlayer(level, key));
    }

    public static synchronized void unloadLevel(ServerLevel level) {
        PLAYERS.remove(level);
    }
}
