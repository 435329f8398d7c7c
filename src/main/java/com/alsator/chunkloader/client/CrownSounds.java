/*
 * Plays each crown block entity's sounds on the client. Every call to tick advances that crown's
 * CrownVoice. Then, when the camera is within EARSHOT, it starts a looping Hum if the voice wants
 * one and plays each one-shot the voice holds at the crown. Per-crown state lives in VOICES and is
 * shared with the Hum, which reads the voice's hum level each tick and clears humPlaying when it
 * stops. The flag is checked against the sound manager each tick, so a hum the manager has dropped
 * gets restarted.
 */
package com.alsator.chunkloader.client;

import com.alsator.blockentity.SparkCrownBE;
import com.alsator.chunkloader.look.CrownVoice;
import com.alsator.registry.ModSounds;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/**
 * Client-side crown sounds, driven by each crown's {@link CrownVoice}: one looping
 * {@link Hum} per crown plus the latch, unlatch and land one-shots.
 */
public final class CrownSounds {
    /**
     * Range in blocks within which a crown's sounds are started; a playing hum
     * only ends beyond a wider range.
     */
    public static final double EARSHOT = 24;

    /**
     * Keyed weakly, so a block entity no longer referenced elsewhere loses its entry without
     * explicit cleanup. The Voiced value is created on the crown's first tick.
     */
    private static final Map<SparkCrownBE, Voiced> VOICES = new WeakHashMap<>();

    /**
     * Ticks after a hum starts before the sound manager's silence about it counts
     * as the hum having ended.
     */
    private static final int START_GRACE = 5;

    /** One crown's voice plus the hum bookkeeping. */
    private static final class Voiced {
        /** The crown's voice state. */
        final CrownVoice voice = new CrownVoice();

        /** Whether a hum is believed to be playing. */
        boolean humPlaying;

        /** The hum instance, held weakly. */
        WeakReference<Hum> hum = new WeakReference<>(null);

        /** Ticks this crown has been within earshot. */
        int age;
    }

    private CrownSounds() {
    }

    public static void tick(SparkCrownBE be) {
        Minecraft mc = Minecraft.getInstance();
        Level level = be.getLevel();
        // Only block entities in the level the client is showing are voiced. A crown in any other
        // level returns before any state is created for it.
        if (level == null || level != mc.level) return;
        Voiced voiced = VOICES.computeIfAbsent(be, k -> new Voiced());
        CrownVoice voice = voiced.voice;

        // The voice ticks regardless of distance; only the sound is gated by earshot.
        voice.tick(be.crown());
        if (!inEarshot(mc, be.getBlockPos(), EARSHOT)) return;
        // age counts only ticks spent within earshot. The START_GRACE comparison in refused
        // therefore measures in-earshot ticks, not elapsed game time.
        voiced.age++;

        // Ask the sound manager whether the hum is still alive rather than trusting the flag.
        if (voiced.humPlaying && refused(mc, voiced.hum.get(), voiced.age)) {
            voiced.humPlaying = false;
        }

        // Start the hum as soon as the voice wants it; it fades in on its own.
        if (voice.hum() > 0 && !voiced.humPlaying) {
            voiced.humPlaying = true;
            // The current age is recorded so that refused ignores isActive for the first
            // START_GRACE ticks after this start.
            Hum hum = new Hum(be, voiced, voiced.age);
            voiced.hum = new WeakReference<>(hum);
            mc.getSoundManager().play(hum);
        }

        BlockPos pos = be.getBlockPos();
        // One-shots are read by index from the voice. Each plays at the block's horizontal centre,
        // 0.9 above its floor, with the volume and pitch the shot carries.
        for (int i = 0; i < voice.shotCount(); i++) {
            CrownVoice.Shot sh = voice.shot(i);
            double cx = pos.getX() + 0.5, cy = pos.getY() + 0.9, cz = pos.getZ() + 0.5;
            SoundEvent ev = switch (sh.sound()) {
            case LATCH -> ModSounds.SPARK_CROWN_LATCH.get();
            case UNLATCH -> ModSounds.SPARK_CROWN_UNLATCH.get();
            case LAND -> ModSounds.SPARK_CROWN_LAND.get();
            };
            level.playLocalSound(cx, cy, cz, ev, SoundSource.BLOCKS, sh.volume(), sh.pitch(), false);
        }
    }

    /**
     * True when the hum is gone, or when it is past its start grace and the sound
     * manager no longer reports it as active.
     */
    private static boolean refused(Minecraft mc, Hum hum, int age) {
        // && binds tighter than ||, so a live Hum is judged by isActive only once more than
        // START_GRACE ticks have passed. For example, a hum started at age 10 is first checked at
        // age 16.
        return hum == null
                || age - hum.startedAt > START_GRACE && !mc.getSoundManager().isActive(hum);
    }

    /** Whether the camera entity is within {@code range} of the crown. */
    private static boolean inEarshot(Minecraft mc, BlockPos pos, double range) {
        Entity cam = mc.cameraEntity;
        // Squared distances are compared to skip a square root. The target point is the block
        // centre one block up, and a missing camera entity counts as out of range.
        return cam != null && cam.distanceToSqr(pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5) <= range * range;
    }

    /**
     * Looping positional hum. Its volume slews toward the voice's hum level by a
     * fixed step per tick, and it stops once both are silent.
     */
    private static final class Hum extends AbstractTickableSoundInstance {
        /** Per-tick volume step. */
        private static final float STEP = 0.001425F;

        private final SparkCrownBE be;
        private final Voiced voiced;

        /** Age at which this hum was started, for the start grace. */
        final int startedAt;

        Hum(SparkCrownBE be, Voiced voiced, int startedAt) {
            super(ModSounds.SPARK_CROWN_HUM.get(), SoundSource.BLOCKS, RandomSource.create());
            this.be = be;
            this.voiced = voiced;
            this.startedAt = startedAt;
            BlockPos pos = be.getBlockPos();
            x = pos.getX() + 0.5;
            y = pos.getY() + 1.2;
            z = pos.getZ() + 0.5;
            looping = true;
            delay = 0;
            // The hum starts one step above silence and rises by STEP per tick from there. At that
            // rate a full rise from 0 to 1 takes about 702 ticks.
            volume = STEP;
            pitch = 1;
        }

        @Override
        public void tick() {
            Minecraft mc = Minecraft.getInstance();
            Level level = be.getLevel();
            if (be.isRemoved() || level == null || level != mc.level) {
                end();
                return;
            }
            // Stop when the block entity at this position was replaced or the
            // listener has moved out of range.
            if (level.getBlockEntity(be.getBlockPos()) != be
                    || !CrownSounds.inEarshot(mc, be.getBlockPos(), EARSHOT * 4.0 / 3.0)) {
                end();
                return;
            }
            float target = voiced.voice.hum();
            // The change is clamped to ±STEP. For example, from 0.1 toward a target of 0.5 the
            // volume rises 0.001425 per tick, while a gap smaller than one step is closed exactly.
            volume += Math.max(-STEP, Math.min(STEP, target - volume));
            // The hum ends only when the voice wants silence and the fade has reached near zero. A
            // zero target while the volume is still up keeps fading first.
            if (target <= 0 && volume <= 0.00001f) end();
        }

        private void end() {
            // Clearing the shared flag lets CrownSounds.tick start a new Hum on its next
            // in-earshot tick if the voice still hums.
            voiced.humPlaying = false;
            stop();
        }
    }
}
