/*
 * Plays one looping sound per moving garage door header. startIfNeeded sets the header's loop flag
 * and plays a new instance. Each tick the instance stops itself once the door is removed, settled,
 * in another level, without a listener or out of range. Otherwise it sets volume from a fade
 * window over travel and pitch from a sine of travel. stopHere clears the flag, so a later move
 * can start a new loop.
 */
package com.alsator.client;

import com.alsator.blockentity.GarageDoorBE;
import com.alsator.sound.DoorClip;
import com.alsator.sound.DoorSound;
import com.alsator.sound.GarageDoorSound;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The looping sound of a moving garage door: one per header, stopped when the door settles or is
 * removed, the level changes, or the listener leaves range.
 */
public class GarageDoorSoundInstance extends AbstractTickableSoundInstance {

    /** Listener distance beyond which the loop stops. */
    private static final double MAX_DISTANCE_SQR = 16 * 16;
    /**
     * Fade length, in the same travel fraction as from and to.
     */
    private static final float FADE = 0.30f;
    /** The last loop handed to the sound manager for each header. */
    private static final Map<GarageDoorBE, WeakReference<GarageDoorSoundInstance>> LIVE = new WeakHashMap<>();

    private final GarageDoorBE be;
    private final float baseVolume;
    private final float basePitch;
    private final float from;
    private final float to;

    private GarageDoorSoundInstance(GarageDoorBE be, DoorClip clip, int area, float from, float to) {
        super(DoorSound.event(clip), SoundSource.BLOCKS, RandomSource.create());
        this.be = be;
        this.from = from;
        this.to = to;
        this.baseVolume = GarageDoorSound.volume(area);
        this.basePitch = GarageDoorSound.pitch(area);

        Vec3 at = be.audiblePos();
        this.x = at.x;
        this.y = at.y;
        this.z = at.z;

        this.looping = true;
        this.delay = 0;
        this.volume = 0.01f;        // no first-frame pop; the first tick owns the true level
        this.pitch = basePitch;
    }

    /** Create the loop for this header, if none runs yet and the listener is in range. */
    public static void startIfNeeded(GarageDoorBE be, DoorClip clip, float from, float to) {
        // The flag on the block entity guards against two loops while its loop is still active.
        WeakReference<GarageDoorSoundInstance> ref = LIVE.get(be);
        GarageDoorSoundInstance live = ref == null ? null : ref.get();
        if (be.loopRunning() && live != null && Minecraft.getInstance().getSoundManager().isActive(live)) return;
        // A loop out of the listener's range would stop itself on its first tick, so none starts.
        Player listener = Minecraft.getInstance().player;
        if (listener == null || listener.distanceToSqr(be.audiblePos()) > MAX_DISTANCE_SQR) return;

        // The flag is set before play, so a second call in the same tick returns early.
        be.setLoopRunning(true);
        GarageDoorSoundInstance sound = new GarageDoorSoundInstance(be, clip, be.area(), from, to);
        LIVE.put(be, new WeakReference<>(sound));
        Minecraft.getInstance().getSoundManager().play(sound);
    }

    @Override
    public void tick() {
        Minecraft mc = Minecraft.getInstance();
        Player listener = mc.player;

        boolean alive = !be.isRemoved() && listener != null
                && mc.level == be.getLevel() && !be.settled();
        if (!alive || listener.distanceToSqr(x, y, z) > MAX_DISTANCE_SQR) {
            stopHere();
            return;
        }

        float progress = be.progress(0f);
        // When the door is not open, travel is 1 − progress, so the same window runs on mirrored
        // progress.
        float travel = be.isOpen() ? progress : 1f - progress;
        volume = baseVolume * window(travel);
        // The sine is 0 at both ends, giving 0.97 × base pitch, and peaks at 1.02 × base at travel
        // 0.5.
        pitch = basePitch * (0.97f + 0.05f * Mth.sin(travel * (float) Math.PI));
    }

    /** Silent outside (from, to), fading in after {@code from} and out before {@code to}. */
    private float window(float t) {
        // With from 0.1 and to 0.9: t 0.25 gives 0.5, t 0.5 gives 1, and t 0.8 gives about 0.333.
        if (t <= from || t >= to) return 0f;
        return Math.min(Mth.clamp((t - from) / FADE, 0f, 1f),
                Mth.clamp((to - t) / FADE, 0f, 1f));
    }

    private void stopHere() {
        // Clearing the flag lets startIfNeeded start another loop for this header.
        be.setLoopRunning(false);
        stop();
    }
}
