// Stands in for Minecraft's net.minecraft.gametest.framework.GameTestTicker.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class GameTestTicker {
    public static final GameTestTicker SINGLETON = new GameTestTicker();
    private final Collection<GameTestInfo> testInfos = new ArrayList<>();

    private GameTestTicker() {
    }

    public void add(GameTestInfo info) {
        testInfos.add(info);
    }

    public void clear() {
        testInfos.clear();
    }

    public void tick() {
        List<GameTestInfo> running = new ArrayList<>(testInfos);
        for (GameTestInfo info : running) {
            info.tick();
        }
        testInfos.removeIf(GameTestInfo::isDone);
    }
}
