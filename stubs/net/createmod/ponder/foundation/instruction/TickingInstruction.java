// Stands in for Ponder's net.createmod.ponder.foundation.instruction.TickingInstruction.
package net.createmod.ponder.foundation.instruction;

import net.createmod.ponder.foundation.PonderScene;

public abstract class TickingInstruction extends PonderInstruction {

    private final boolean blocking;
    protected int totalTicks;
    protected int remainingTicks;

    public TickingInstruction(boolean blocking, int ticks) {
        this.blocking = blocking;
        this.totalTicks = ticks;
        this.remainingTicks = ticks;
    }

    @Override
    public void reset(PonderScene scene) {
        super.reset(scene);
        remainingTicks = totalTicks;
    }

    protected void firstTick(PonderScene scene) {
    }

    @Override
    public void onScheduled(PonderScene scene) {
        super.onScheduled(scene);
        if (isComplete()) {
            return;
        }
        firstTick(scene);
    }

    @Override
    public void tick(PonderScene scene) {
        if (remainingTicks > 0) {
            remainingTicks--;
        }
    }

    @Override
    public boolean isComplete() {
        return remainingTicks == 0;
    }

    @Override
    public boolean isBlocking() {
        return blocking;
    }
}
