/*
 * Plays one looping hum per VacuumSoundHost at a block's centre, controlled by the host's playing
 * flag. startIfNeeded sets that flag and hands a new instance to the sound manager only when none
 * is flagged or the flagged one is no longer active in the sound manager, and the player is within
 * 12 blocks. tick then eases the volume toward 0.22 while the
 * host's fan runs and the player is in range; otherwise it lowers the volume by 0.02 per tick
 * until silent. Every stop goes through stopNow, so the flag is cleared and a later call can start
 * the hum again.
 */
package com.alsator.client;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import com.alsator.registry.ModSounds;
import com.alsator.vacuum.VacuumSoundHost;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;

/**
 * A looping hum at a block position that fades in while the host's fan runs and fades out and
 * stops when it does not or the player moves away. The playing state is kept on the
 * VacuumSoundHost.
 */
public class VacuumSoundInstance extends AbstractTickableSoundInstance {

    /** Beyond this squared distance the hum does not start, and a playing one fades out. */
    private static final double MAX_DISTANCE_SQR = 12 * 12;

    private static final float TARGET_VOLUME = 0.22f;

    /** The last instance started for each host, so a flagged hum can be checked against the sound manager. */
    private static final Map<VacuumSoundHost, WeakReference<VacuumSoundInstance>> INSTANCES = new WeakHashMap<>();

    private final VacuumSoundHost host;

    private VacuumSoundInstance(VacuumSoundHost host, BlockPos pos, float pitch) {
        super(ModSounds.VACUUM_HUM.get(), SoundSource.BLOCKS, RandomSource.create());
        this.host = host;
        this.x = pos.getX() + 0.5;
        this.y = pos.getY() + 0.5;
        this.z = pos.getZ() + 0.5;
        this.looping = true;
        this.delay = 0;
        // Start just above silence and fade in from tick().
        this.volume = 0.02f;
        this.pitch = pitch;
    }

    /**
     * Starts the hum for the host unless one is already playing or the player is out of range.
     */
    public static void startIfNeeded(VacuumSoundHost host, BlockPos pos, float pitch) {
        if (host.isSoundPlaying()) {
            WeakReference<VacuumSoundInstance> ref = INSTANCES.get(host);
            VacuumSoundInstance current = ref == null ? null : ref.get();
            if (current != null && Minecraft.getInstance().getSoundManager().isActive(current)) {
                return;
            }
        }
        Player player = Minecraft.getInstance().player;
        // Distance is measured to the block centre, the same point the sound plays from.
        if (player == null || player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) > MAX_DISTANCE_SQR) {
            return;
        }
        // The flag is set before play, so a repeated call cannot start a second hum for the same
        // host.
        host.setSoundPlaying(true);
        VacuumSoundInstance instance = new VacuumSoundInstance(host, pos, pitch);
        INSTANCES.put(host, new WeakReference<>(instance));
        Minecraft.getInstance().getSoundManager().play(instance);
    }

    @Override
    public void tick() {
        Player player = Minecraft.getInstance().player;
        // Stop at once if the host is gone or there is no player.
        if (host.isRemoved() || player == null) {
            stopNow();
            return;
        }
        if (!host.fanRunning() || player.distanceToSqr(x, y, z) > MAX_DISTANCE_SQR) {
            // Fade out; once silent, stop and clear the host's playing flag.
            volume = Math.max(0f, volume - 0.02f);
            if (volume <= 0.001f) {
                stopNow();
            }
            return;
        }
        // Fan running and in range: ease the volume toward the target.
        volume += (TARGET_VOLUME - volume) * 0.10f;
    }

    private void stopNow() {
        host.setSoundPlaying(false);
        stop();
    }
}
