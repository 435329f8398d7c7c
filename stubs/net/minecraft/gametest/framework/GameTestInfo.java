// Stands in for Minecraft's net.minecraft.gametest.framework.GameTestInfo.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public class GameTestInfo {
    private final TestFunction testFunction;
    private final ServerLevel level;
    private final BlockPos origin;
    private final List<ScheduledRun> scheduled = new ArrayList<>();
    private final List<Runnable> everyTick = new ArrayList<>();
    final List<GameTestSequence> sequences = new ArrayList<>();
    private long tickCount;
    private boolean started;
    private boolean done;
    private Throwable error;

    public GameTestInfo(TestFunction testFunction, ServerLevel level, BlockPos origin) {
        this.testFunction = testFunction;
        this.level = level;
        this.origin = origin.immutable();
    }

    public void startTest() {
        if (started) {
            return;
        }
        started = true;
        try {
            testFunction.run(new GameTestHelper(this));
        } catch (RuntimeException failure) {
            fail(failure);
        }
    }

    public void tick() {
        if (done) {
            return;
        }
        if (!started) {
            startTest();
            if (done) {
                return;
            }
        }
        tickCount++;
        try {
            for (ScheduledRun run : new ArrayList<>(scheduled)) {
                if (run.tick() <= tickCount) {
                    scheduled.remove(run);
                    run.action().run();
                }
                if (done) {
                    return;
                }
            }
            for (Runnable runnable : new ArrayList<>(everyTick)) {
                runnable.run();
            }
            for (GameTestSequence sequence : new ArrayList<>(sequences)) {
                sequence.tick(tickCount);
            }
        } catch (RuntimeException failure) {
            fail(failure);
            return;
        }
        if (!done && tickCount >= testFunction.maxTicks()) {
            fail(new GameTestAssertException("Didn't succeed or fail within " + testFunction.maxTicks() + " ticks"));
        }
    }

    void schedule(long tick, Runnable action) {
        scheduled.add(new ScheduledRun(tick, action));
    }

    void onEachTick(Runnable runnable) {
        everyTick.add(runnable);
    }

    public void succeed() {
        done = true;
    }

    public void fail(Throwable failure) {
        if (!done) {
            error = failure;
            done = true;
        }
    }

    public boolean isDone() {
        return done;
    }

    public Throwable getError() {
        return error;
    }

    public long getTick() {
        return tickCount;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public BlockPos getStructureBlockPos() {
        return origin;
    }

    private record ScheduledRun(long tick, Runnable action) {
    }
}
