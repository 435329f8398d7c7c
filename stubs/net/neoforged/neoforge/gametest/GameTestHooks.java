// Stands in for NeoForge's net.neoforged.neoforge.gametest.GameTestHooks.
package net.neoforged.neoforge.gametest;

public final class GameTestHooks {
    private GameTestHooks() {
    }

    public static boolean isGametestEnabled() {
        return Boolean.getBoolean("neoforge.gameTestServer") || Boolean.getBoolean("neoforge.enableGameTest");
    }

    public static boolean isGametestServer() {
        return Boolean.getBoolean("neoforge.gameTestServer");
    }
}
