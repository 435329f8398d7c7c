/*
 * Drives the coil's two client-side loops from its block entity's shown state. tick feeds the
 * coil's numbers into a per-coil CoilVoice each tick. Within earshot, keep starts a hum or run
 * Loop when the voice wants sound and none is playing. Each Loop eases its volume on the sound
 * manager's tick. It ends itself, clearing its slot, once silent or once the coil is gone.
 * Slot.playing is the flag shared between keep and Loop.
 */
package com.alsator.stormcoil.client;

import com.alsator.blockentity.StormCoilBE;
import com.alsator.registry.ModSounds;
import com.alsator.stormcoil.CoilVoice;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/**
 * Client-side looping sounds of a storm coil: a hum and a run loop, each
 * started when its volume is wanted and eased toward that volume every tick.
 */
public final class CoilSounds {

    private CoilSounds() {}

    public static final double EARSHOT = 32.0;
    /** Ticks a fresh loop gets before an inactive sound manager entry counts as stopped. */
    private static final int START_GRACE = 5;

    private static final class Slot {
        boolean playing;
        WeakReference<Loop> loop = new WeakReference<>(null);
    }

    /** Voice state per coil, dropped with the coil. */
    private static final Map<StormCoilBE, Voiced> VOICES = new WeakHashMap<>();

    private static final class Voiced {
        final CoilVoice voice = new CoilVoice();
        final Slot hum = new Slot();
        final Slot run = new Slot();
        int age;
    }

    public static void tick(StormCoilBE coil) {
        Minecraft mc = Minecraft.getInstance();
        Level level = coil.getLevel();
        // Coils in any level other than the one the client shows are skipped.
        if (level == null || level != mc.level) return;

        // Keyed weakly by the block entity, so a coil's voice state can be collected once nothing
        // else holds the coil.
        Voiced v = VOICES.computeIfAbsent(coil, c -> new Voiced());
        long gameTime = level.getGameTime();
        // The voice ticks even out of earshot, so its state is current when the camera comes back.
        v.voice.tick(gameTime, coil.shownCapacitor() + coil.shownBank(),
                coil.shownIn() > 0, coil.windingUp(gameTime),
                coil.lastZap(), coil.heldFromArcing());

        // Loops only start while the camera is within earshot.
        if (!inEarshot(mc, coil.getBlockPos(), EARSHOT)) return;

        // age advances only within earshot; it is the clock START_GRACE is measured on.
        v.age++;
        // Hum plays at full 0.77, swells over 20 ticks, drains over 20, and sits 0.6 blocks up.
        // Run plays at 0.6, swells over 5, drains over 40, at 0.4 blocks up.
        keep(mc, coil, v, v.hum, () -> ModSounds.STORM_COIL_HUM.get(), v.voice::hum,
                0.77f, 20, 20, 0.6);
        keep(mc, coil, v, v.run, () -> ModSounds.STORM_COIL_RUN.get(), v.voice::run,
                0.6f, 5, 40, 0.4);
    }

    private static void keep(Minecraft mc, StormCoilBE coil, Voiced v, Slot slot,
            Supplier<net.minecraft.sounds.SoundEvent> event, Supplier<Float> want,
            float full, int swellTicks, int drainTicks, double yFactor) {
        // A loop that is gone or no longer active frees its slot.
        Loop running = slot.loop.get();
        // A just-played sound may not report active yet, so inactivity only counts once the loop
        // is more than 5 ticks old.
        if (slot.playing && (running == null
                || (v.age - running.startedAt > START_GRACE && !mc.getSoundManager().isActive(running)))) {
            slot.playing = false;
        }
        // playing keeps each slot to one loop at a time.
        if (want.get() > 0f && !slot.playing) {
            slot.playing = true;
            Loop loop = new Loop(coil, slot, event.get(), want, full,
                    swellTicks, drainTicks, yFactor, v.age);
            slot.loop = new WeakReference<>(loop);
            mc.getSoundManager().play(loop);
        }
    }

    private static boolean inEarshot(Minecraft mc, BlockPos pos, double reach) {
        Entity camera = mc.cameraEntity;
        // Measures to a point one block above the block's floor centre, compared squared: 32
        // blocks gives 1024.
        return camera != null && camera.distanceToSqr(
                pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5) <= reach * reach;
    }

    /**
     * One looping sound at the coil, its volume eased toward the wanted level;
     * it stops itself once silent or once the coil is gone or out of earshot.
     */
    private static final class Loop extends AbstractTickableSoundInstance {
        private final StormCoilBE coil;
        private final Slot slot;
        private final Supplier<Float> want;
        private final float full;
        private final int in, out;
        final int startedAt;

        Loop(StormCoilBE coil, Slot slot, SoundEvent event, Supplier<Float> want,
                float full, int in, int out, double yFactor, int startedAt) {
            super(event, SoundSource.BLOCKS, RandomSource.create());
            this.coil = coil;
            this.slot = slot;
            this.want = want;
            this.full = full;
            this.in = in;
            this.out = out;
            this.startedAt = startedAt;
            BlockPos pos = coil.getBlockPos();
            x = pos.getX() + 0.5;
            y = pos.getY() + yFactor;
            z = pos.getZ() + 0.5;
            looping = true;
            delay = 0;
            // Playback starts at one step of the swell, for example 0.77 / 20 = 0.0385 for the
            // hum. The max guards a zero swell.
            volume = full / Math.max(1, in);
            pitch = 1f;
        }

        @Override
        public void tick() {
            Minecraft mc = Minecraft.getInstance();
            Level level = coil.getLevel();
            // Removed, unloaded, replaced or out of a slightly wider earshot: stop.
            if (coil.isRemoved() || level == null || level != mc.level
                    || level.getBlockEntity(coil.getBlockPos()) != coil
                    || !CoilSounds.inEarshot(mc, coil.getBlockPos(), EARSHOT + 8)) {
                // Stopping uses 40 blocks but starting needs 32, so a camera near the edge does
                // not restart loops every tick.
                end();
                return;
            }
            float target = want.get();
            volume = CoilVoice.ease(volume, target, full, in, out);
            // Ending needs both a zero target and a near-zero volume, so a fade-out runs to
            // completion first.
            if (target <= 0f && volume <= 1.0e-5f) end();
        }

        private void end() {
            // Clearing the flag lets keep start a fresh loop on a later tick.
            slot.playing = false;
            stop();
        }
    }
}
