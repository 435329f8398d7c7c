/*
 * Base for Ponder ticking instructions that hands each tick to step with a scene-wide tick index.
 * It guards begin and step against runtime exceptions, and a failure sets broken, which stops
 * later steps until reset.
 */
package com.alsator.client.ponder;

import com.alsator.CreateStats;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.createmod.ponder.foundation.PonderScene;
import net.createmod.ponder.foundation.instruction.TickingInstruction;

/**
 * A ticking Ponder instruction that stops itself when it throws a runtime exception instead of
 * breaking the scene. Each failing class is logged once per process.
 */
public abstract class KitInstruction extends TickingInstruction {

    private static final Set<Class<?>> WARNED = ConcurrentHashMap.newKeySet();

    protected final int start;
    private boolean broken;

    protected KitInstruction(int start, int ticks) {
        // at least one tick
        super(false, Math.max(1, ticks));
        this.start = start;
    }

    @Override
    public void reset(PonderScene scene) {
        super.reset(scene);
        // Clearing the flag on reset lets a replayed scene try again.
        broken = false;
    }

    @Override
    protected final void firstTick(PonderScene scene) {
        super.firstTick(scene);
        try {
            begin(scene);
        } catch (RuntimeException e) {
            fail(e);
        }
    }

    @Override
    public final void tick(PonderScene scene) {
        super.tick(scene);
        if (broken) {
            return;
        }
        try {
            // The index is start plus the ticks elapsed minus one, so the first step gets index
            // start; last is true on the final tick.
            step(scene, start + (totalTicks - remainingTicks) - 1, remainingTicks == 0);
        } catch (RuntimeException e) {
            fail(e);
        }
    }

    /** called on the first tick */
    protected void begin(PonderScene scene) {
    }

    protected abstract void step(PonderScene scene, int index, boolean last);

    private void fail(RuntimeException e) {
        broken = true;
        // WARNED is static and keyed by subclass, so only the first failure of each class is
        // logged, even across resets.
        if (WARNED.add(getClass())) {
            CreateStats.LOGGER.warn(
                    "[Ponder] {} stopped: {}", getClass().getSimpleName(), e.toString());
        }
    }
}
