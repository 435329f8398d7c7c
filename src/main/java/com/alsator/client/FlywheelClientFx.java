/*
 * Plays the flywheel's one-shot client sounds and feeds the shared hum. tick, run per flywheel
 * block entity, first advances its cue tracker with charge, mode, halt and game time, which
 * returns a bitmask: bit 1 for charged and bit 2 for overstress. Only the displayed level, an
 * existing camera, a positive configured volume and a 16-block earshot let cues play. cue then
 * drops repeats through one static deque of recent cues shared by every flywheel, and the hum
 * report follows only when those same checks pass.
 */
package com.alsator.client;

import com.alsator.blockentity.KineticFlywheelBE;
import com.alsator.registry.ModSounds;

import java.util.ArrayDeque;
import java.util.Iterator;

import net.createmod.ponder.api.level.PonderLevel;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/**
 * Client-side presentation for the flywheel: one-shot audio cues, and reporting to the shared hum.
 */
public final class FlywheelClientFx {

    /**
     * 16 blocks, squared so it can be compared with distanceToSqr without a square root.
     */
    private static final double EARSHOT_SQR = 16.0 * 16.0;

    /** Flywheels inside this radius share a cue of the same kind. */
    private static final double CLUSTER_SQR = 8.0 * 8.0;

    /** How many ticks a played cue suppresses the same kind nearby in the same level. */
    private static final int CLUSTER_TICKS = 40;

    private static final float CHIME_VOLUME = 0.45f;
    private static final float THUNK_VOLUME = 0.5f;

    private static final int KIND_CHARGED = 1, KIND_OVERSTRESS = 2;

    /** A recently played cue: the level's identity hash, where, when, and which kind. */
    private record Cue(int level, BlockPos pos, long time, int kind) {}

    private static final ArrayDeque<Cue> RECENT = new ArrayDeque<>();

    private FlywheelClientFx() {}

    /** True inside Ponder's scene preview level. */
    public static boolean isPonder(Level level) {
        return level instanceof PonderLevel;
    }

    /**
     * Run the cues for one flywheel on the client, then report it to the shared hum.
     */
    public static void tick(KineticFlywheelBE be) {
        Minecraft mc = Minecraft.getInstance();
        Level level = be.getLevel();
        // Only the displayed level plays cues.
        if (level == null || level != mc.level) return;

        // The tracker updates before the camera, volume and earshot checks, so its state keeps
        // advancing even when nothing will be played.
        int cues = be.getCues().update(be.getChargePercent(),
                be.getMode() == KineticFlywheelBE.Mode.CHARGING, be.isOverstressHalted(), level.getGameTime());
        Entity camera = mc.cameraEntity;
        float vol = FlywheelSoundInstance.configVolume();
        if (camera == null || vol <= 0f) return;                 // muted or no camera: nothing to play
        BlockPos pos = be.getBlockPos();
        if (camera.distanceToSqr(pos.getX() + .5, pos.getY() + .5, pos.getZ() + .5) > EARSHOT_SQR) {
            return;
        }
        if ((cues & 1) != 0) cue(level, pos, KIND_CHARGED, ModSounds.FLYWHEEL_CHARGED.get(), CHIME_VOLUME * vol);
        if ((cues & 2) != 0) cue(level, pos, KIND_OVERSTRESS, ModSounds.FLYWHEEL_OVERSTRESS.get(), THUNK_VOLUME * vol);
        // Reached only with a camera, positive volume and the flywheel within earshot, so far or
        // muted flywheels never feed the hum.
        FlywheelSoundInstance.report(be);
    }

    private static void cue(Level level, BlockPos pos, int kind, SoundEvent sound, float volume) {
        long time = level.getGameTime();
        // The level object's identity hash tells levels apart, so a cue from one level object does
        // not silence another.
        int levelId = System.identityHashCode(level);

        // Drop cues from other levels, from the future, or older than the window.
        Iterator<Cue> iterator = RECENT.iterator();
        while (iterator.hasNext()) {
            Cue recent = iterator.next();
            // Keeps a cue only if it is from this level and 0 ≤ time − cue time ≤ 40; at time 100,
            // cues from 60 stay, while cues from 59 or 101 are removed.
            if (recent.level() == levelId && time - recent.time() <= CLUSTER_TICKS && time >= recent.time()) {
                continue;
            }
            iterator.remove();
        }
        // The same kind played close by recently: stay quiet.
        for (Cue recent : RECENT) {
            // Block distance is squared; cues at (0,64,0) and (6,64,5) give 36 + 25 = 61 ≤ 64, so
            // the second stays quiet.
            if (recent.kind() == kind && recent.pos().distSqr(pos) <= CLUSTER_SQR) {
                return;
            }
        }
        // The cue is recorded before playing, and with an immutable copy so a mutable position
        // passed in cannot move the stored entry.
        RECENT.add(new Cue(levelId, pos.immutable(), time, kind));

        // Volume is capped at 1 because the configured multiplier can push it higher.
        level.playLocalSound(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, SoundSource.BLOCKS,
                Math.min(1.0f, volume), 1.0f, false);
    }
}
