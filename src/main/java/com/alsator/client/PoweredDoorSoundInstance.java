/*
 * Plays a client-side looping sound for a moving powered door and shapes its volume and pitch from
 * the door's travel on every tick. startIfNeeded sets the block entity's loop-running flag before
 * handing a new instance to the sound manager, so the door holds at most one loop at a time. Each
 * tick reads the door's progress, sets the volume from the window between from and to, and bends
 * the pitch. Every stop goes through stopHere, which clears the flag again so a later movement can
 * start a fresh loop.
 */
package com.alsator.client;

import com.alsator.block.DoorMaterial;
import com.alsator.block.PoweredDoorBlock;
import com.alsator.blockentity.PoweredDoorBE;
import com.alsator.sound.DoorClip;
import com.alsator.sound.DoorSound;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A looping sound for a moving powered door. It plays between two points of the door's travel,
 * fading in after the start and out before the end, and stops once the door settles.
 */
public class PoweredDoorSoundInstance extends AbstractTickableSoundInstance {
    /** Past this the loop stops. */
    private static final double MAX_DISTANCE_SQR = 12.0 * 12.0;
    /** How far (in 0..1 travel) to fade the loop in after start and out before the end. */
    private static final float FADE = 0.35f;
    /** The last loop handed to the sound manager for each door. */
    private static final Map<PoweredDoorBE, WeakReference<PoweredDoorSoundInstance>> LIVE = new WeakHashMap<>();

    private final PoweredDoorBE be;
    private final float baseVolume;
    private final float basePitch;
    /** Where in 0..1 travel the loop sits: it runs between these, at full level in the middle. */
    private final float from;
    private final float to;

    private PoweredDoorSoundInstance(PoweredDoorBE be, DoorClip clip, DoorMaterial material,
                                     float from, float to) {
        super(DoorSound.event(clip), SoundSource.BLOCKS, RandomSource.create());
        this.be = be;
        this.from = from;
        this.to = to;
        this.baseVolume = DoorSound.volume(material);
        this.basePitch = DoorSound.pitch(material);

        BlockPos pos = be.getBlockPos();
        // Centred on the block horizontally and placed one block above its base.
        this.x = pos.getX() + 0.5;
        this.y = pos.getY() + 1.0;
        this.z = pos.getZ() + 0.5;

        this.looping = true;
        this.delay = 0;
        // Starts almost silent; the first tick sets the real level from the travel window.
        this.volume = 0.01f;
        this.pitch = basePitch;
    }

    /**
     * Start the loop if one isn't already held for this door. {@code from} and {@code to} say where
     * in the travel the sound sits.
     */
    public static void startIfNeeded(PoweredDoorBE be, DoorClip clip, float from, float to) {
        WeakReference<PoweredDoorSoundInstance> ref = LIVE.get(be);
        PoweredDoorSoundInstance live = ref == null ? null : ref.get();
        if (be.loopRunning() && live != null && Minecraft.getInstance().getSoundManager().isActive(live)) {
            return;
        }
        // Any block that is not a PoweredDoorBlock falls back to IRON volume and pitch.
        DoorMaterial material = be.getBlockState().getBlock() instanceof PoweredDoorBlock door
                ? door.material() : DoorMaterial.IRON;
        // The flag is set before play, so a second call for the same door returns early at the
        // check above while that loop is still active.
        be.setLoopRunning(true);
        PoweredDoorSoundInstance sound = new PoweredDoorSoundInstance(be, clip, material, from, to);
        LIVE.put(be, new WeakReference<>(sound));
        Minecraft.getInstance().getSoundManager().play(sound);
    }

    @Override
    public void tick() {
        Minecraft mc = Minecraft.getInstance();
        Player player = mc.player;
        if (be.isRemoved() || player == null || mc.level != be.getLevel()) {
            stopHere();
            return;
        }
        // The squared distance is compared, so the cutoff of 144 means 12 blocks.
        if (player.distanceToSqr(x, y, z) > MAX_DISTANCE_SQR) {
            stopHere();
            return;
        }
        // The door has landed: the loop winds down.
        if (be.settled()) {
            stopHere();
            return;
        }
        float progress = be.progress(0);
        // When the door is closing, travel is flipped, so progress 0.2 gives travel 0.8.
        float travel = be.isOpen() ? progress : 1.0f - progress;
        volume = baseVolume * window(travel);
        // The pitch varies by sin over the travel: travel 0.5 gives 1.02 times basePitch, and the
        // two ends give 0.97 times.
        pitch = basePitch * (0.97f + 0.05f * Mth.sin(travel * Mth.PI));
    }

    /**
     * Clearing the flag together with stop() is what lets startIfNeeded run again for this door.
     */
    private void stopHere() {
        be.setLoopRunning(false);
        stop();
    }

    /** Full level between {@code from} and {@code to}, fading in and out inside them. */
    private float window(float travel) {
        // The strict bounds give silence at exactly from and to. With from 0.1, to 0.9 and travel
        // 0.2, trailIn is 0.1/0.35 ≈ 0.29 and trailOut clamps to 1, so the level is 0.29. A window
        // narrower than 0.7 never reaches full level.
        if (travel <= from || travel >= to) {
            return 0f;
        }
        float trailIn = Mth.clamp((travel - from) / FADE, 0f, 1f);
        float trailOut = Mth.clamp((to - travel) / FADE, 0f, 1f);
        return Math.min(trailIn, trailOut);
    }
}
