/*
 * Plays every flywheel's hum as one shared looping sound. Each flywheel's client tick calls
 * report, which makes sure the single instance is active and adds its activity-weighted position
 * and pitch to static sums. Once per sound tick the instance turns those sums into target volume,
 * pitch and position, eases towards them, and clears the sums for the next round. After four ticks
 * without reports it fades out, stops and drops current, so the next report starts a fresh
 * instance.
 */
package com.alsator.client;

import com.alsator.ModConfiguration;
import com.alsator.blockentity.FlywheelVoice;
import com.alsator.blockentity.KineticFlywheelBE;
import com.alsator.registry.ModSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

/**
 * The flywheel's hum: one shared looping sound whose volume, pitch and position are aggregated from
 * every flywheel reported since the last tick, instead of one loop per block entity.
 */
public final class FlywheelSoundInstance extends AbstractTickableSoundInstance {

    /**
     * The one running hum; null when none plays or the last one stopped.
     */
    private static FlywheelSoundInstance current;
    /**
     * Game time before which no new play is tried; the minimum value lets the first attempt
     * through.
     */
    private static long retryAt = Long.MIN_VALUE;

    /**
     * Sums of activity and activity-weighted coordinates and pitch, rebuilt between ticks and read
     * by the running instance.
     */
    private static double weight, weightedX, weightedY, weightedZ, weightedPitch;
    private static float loudest;
    private static int voices;

    private float targetVolume;
    private float targetPitch = 1f;
    /**
     * Counts consecutive ticks with no reports.
     */
    private int quietTicks;
    /**
     * False until the first tick with reports, which sets position and pitch without easing.
     */
    private boolean placed;

    private FlywheelSoundInstance() {
        super(ModSounds.FLYWHEEL_LOOP.get(), SoundSource.BLOCKS, SoundInstance.createUnseededRandom());

        looping = true;
        delay = 0;
        volume = 0f;
        pitch = 1f;
        relative = false;
    }

    @Override
    public boolean canStartSilent() {
        return true;        // starts at volume 0 and fades in
    }

    /** Add one flywheel's hum to the aggregates for the next tick. */
    public static void report(KineticFlywheelBE flywheel) {
        float activity = flywheel.getHumActivity();
        // Activity below 0.03 neither adds to the sums nor starts the loop.
        if (activity < 0.03f) return;
        if (!ensurePlaying()) return;
        BlockPos pos = flywheel.getBlockPos();
        weight += activity;
        // activity-weighted centroid
        weightedX += activity * (pos.getX() + 0.5);
        weightedY += activity * (pos.getY() + 0.5);
        weightedZ += activity * (pos.getZ() + 0.5);
        weightedPitch += activity * FlywheelVoice.humPitch(flywheel.getRotorFraction());
        loudest = Math.max(loudest, activity);
        voices++;
    }

    private static boolean ensurePlaying() {
        Minecraft mc = Minecraft.getInstance();
        SoundManager sounds = mc.getSoundManager();
        // An instance that exists, is not stopped and is still active in the sound manager is
        // reused.
        if (current != null && !current.isStopped() && sounds.isActive(current)) return true;

        // `play` can refuse silently, so back off before retrying, measured in game time.
        long now = mc.level != null ? mc.level.getGameTime() : 0L;
        if (now < retryAt) return false;
        clearReports();     // drop aggregates collected for a previous instance

        FlywheelSoundInstance fresh = new FlywheelSoundInstance();
        sounds.play(fresh);
        if (!sounds.isActive(fresh)) {
            // A refusal at game time 500 blocks new attempts until 520.
            retryAt = now + 20;
            current = null;
            return false;
        }
        current = fresh;
        return true;
    }

    /** Reset the aggregates collected since the last tick. */
    private static void clearReports() {
        weight = weightedX = weightedY = weightedZ = weightedPitch = 0.0;
        loudest = 0f;
        voices = 0;
    }

    @Override
    public void tick() {
        // Every report adds at least 0.03 weight, so weight is positive whenever voices is.
        if (voices > 0 && weight > 0.0) {
            // The min only guards the multiplier's range.
            targetVolume = Math.min(1f, FlywheelVoice.humVolume(loudest, configVolume(), voices));
            // Weighted mean; activities 1 and 0.5 with pitches 1.2 and 0.9 give (1.2 + 0.45) / 1.5
            // = 1.1.
            targetPitch = (float) (weightedPitch / weight);
            double x = weightedX / weight;
            double y = weightedY / weight;
            double z = weightedZ / weight;

            if (!placed) {
                placed = true;
                this.x = x; this.y = y; this.z = z;
                this.pitch = targetPitch;           // snap on the first frame, THEN slew
            } else {
                // Moves a quarter of the remaining distance per tick.
                this.x += (x - this.x) * 0.25;      // ease the sound's position
                this.y += (y - this.y) * 0.25;
                this.z += (z - this.z) * 0.25;
            }
            quietTicks = 0;
        } else {
            // Nothing reported for a few ticks: fade to silence, then stop.
            if (++quietTicks > 3) targetVolume = 0f;
        }
        // Cleared every tick, so each tick only hears flywheels reported since the previous one.
        clearReports();

        // Fade in slower than out.
        volume += (targetVolume - volume) * (targetVolume > volume ? 0.06f : 0.12f);
        pitch += (targetPitch - pitch) * 0.08f;

        if (targetVolume <= 0f && volume < 0.004f) {
            volume = 0f;
            stop();
            // current may already point at a newer instance, so only this one's own slot is
            // cleared.
            if (current == this) current = null;
        }
    }

    /** Hum volume from the client config. */
    static float configVolume() {
        return (float) ((double) ModConfiguration.CLIENT.flywheelSoundVolume.get());
    }
}
