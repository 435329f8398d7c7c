/*
 * Plays a looping positional sound for a starter capacitor, either a discharge whine or an idle
 * hum, and recomputes its pitch and volume every tick from the block entity's trigger state. start
 * hands a new instance to the client sound manager. tick then follows the trigger and fades the
 * sound out once its condition ends, and stopping resets the block entity's playing flag for that
 * voice.
 */
package com.alsator.client;

import com.alsator.blockentity.StarterCapacitorBE;
import com.alsator.power.CapacitorDischarge;
import com.alsator.power.StarterMode;
import com.alsator.power.StarterTrigger;
import com.alsator.registry.ModSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/** A capacitor's voice: the hum while it idles and the whine of a discharge.
    Each instance stops once its block entity is removed. */
public class StarterCapacitorSoundInstance extends AbstractTickableSoundInstance {
    /** The last hum and the last whine handed to the sound manager for each capacitor. */
    private static final Map<StarterCapacitorBE, WeakReference<StarterCapacitorSoundInstance>> HUMS = new WeakHashMap<>();
    private static final Map<StarterCapacitorBE, WeakReference<StarterCapacitorSoundInstance>> WHINES = new WeakHashMap<>();

    private final StarterCapacitorBE be;
    /** True for the whine, false for the hum. */
    private final boolean whine;

    private StarterCapacitorSoundInstance(StarterCapacitorBE be, boolean whine) {
        super(whine ? ModSounds.STARTER_CAPACITOR_WHINE.get() : ModSounds.STARTER_CAPACITOR_HUM.get(),
                SoundSource.BLOCKS, RandomSource.create());
        this.be = be;
        this.whine = whine;
        BlockPos pos = be.getBlockPos();
        // The sound is centred on the block in x and z and sits 0.9 up in y.
        this.x = pos.getX() + 0.5;
        this.y = pos.getY() + 0.9;
        this.z = pos.getZ() + 0.5;
        // The sound loops with no delay, so it ends only through stopNow.
        this.looping = true;
        this.delay = 0;
        this.volume = whine ? 1.0f : 0.12f;
        this.pitch = whine ? CapacitorDischarge.whinePitch(1.0f) : 0.8f;
    }

    /** Open a voice for this capacitor. */
    public static void start(StarterCapacitorBE be, boolean whine) {
        StarterCapacitorSoundInstance sound = new StarterCapacitorSoundInstance(be, whine);
        (whine ? WHINES : HUMS).put(be, new WeakReference<>(sound));
        Minecraft.getInstance().getSoundManager().play(sound);
    }

    /** Whether this capacitor's voice is still active in the sound manager. */
    public static boolean isActive(StarterCapacitorBE be, boolean whine) {
        WeakReference<StarterCapacitorSoundInstance> ref = (whine ? WHINES : HUMS).get(be);
        StarterCapacitorSoundInstance sound = ref == null ? null : ref.get();
        return sound != null && Minecraft.getInstance().getSoundManager().isActive(sound);
    }

    @Override
    public void tick() {
        // A removed block entity, or one with no level, cuts the sound at once without fading.
        if (be.isRemoved() || be.getLevel() == null) { stopNow(); return; }
        StarterTrigger t = be.trigger();
        if (whine) {
            if (t.phase() != StarterTrigger.Phase.FIRING) { fadeOut(); return; }
            float ramp = CapacitorDischarge.rampAt(t.phaseTick());
            this.pitch = CapacitorDischarge.whinePitch(ramp);
            // For example, a ramp of 0.5 gives volume 0.675, and a ramp of 1 gives full volume.
            this.volume = 0.35f + 0.65f * ramp;
        } else {
            // Only an auto capacitor idling with a running short count and enough stored energy hums.
            boolean counting =
                    t.phase() == StarterTrigger.Phase.IDLE && t.shortTicks() > 0
                  && be.mode() == StarterMode.AUTO
                  && be.port().stored() >= 10485760;
            if (!counting) { fadeOut(); return; }
            // The hum rises in pitch and volume with the short count.
            float wound = t.shortTicks() / 100.0f;
            this.pitch = 0.8f + 0.5f * wound;
            this.volume = 0.12f + 0.55f * wound;
        }
    }

    private void fadeOut() {
        // The whine drops 0.12 per tick, so from full volume it stops on the ninth tick. The hum
        // drops 0.06 per tick.
        this.volume = Math.max(0f, this.volume - (whine ? 0.12f : 0.06f));
        if (this.volume <= 0.001f) stopNow();
    }

    private void stopNow() {
        if (whine) be.setWhinePlaying(false); else be.setHumPlaying(false);
        stop();
    }
}
