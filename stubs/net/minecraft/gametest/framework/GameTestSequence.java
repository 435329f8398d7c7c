// Stands in for Minecraft's net.minecraft.gametest.framework.GameTestSequence.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;

public class GameTestSequence {
    private final GameTestInfo parent;
    private final List<Step> steps = new ArrayList<>();
    private long lastTick;
    private int index;

    GameTestSequence(GameTestInfo parent) {
        this.parent = parent;
        this.lastTick = parent.getTick();
    }

    public GameTestSequence thenWaitUntil(Runnable condition) {
        steps.add(new Step(0, condition, true));
        return this;
    }

    public GameTestSequence thenWaitUntil(long ticks, Runnable condition) {
        steps.add(new Step(ticks, condition, true));
        return this;
    }

    public GameTestSequence thenIdle(int ticks) {
        steps.add(new Step(ticks, () -> {
        }, false));
        return this;
    }

    public GameTestSequence thenExecute(Runnable action) {
        steps.add(new Step(0, action, false));
        return this;
    }

    public void thenSucceed() {
        steps.add(new Step(0, parent::succeed, false));
    }

    void tick(long tick) {
        while (index < steps.size() && !parent.isDone()) {
            Step step = steps.get(index);
            if (tick - lastTick < step.delay()) {
                return;
            }
            if (step.retry()) {
                try {
                    step.action().run();
                } catch (GameTestAssertException notYet) {
                    return;
                }
            } else {
                step.action().run();
            }
            index++;
            lastTick = tick;
            if (step.delay() > 0 || step.retry()) {
                return;
            }
        }
    }

    private record Step(long delay, Runnable action, boolean retry) {
    }
}
