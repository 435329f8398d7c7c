/*
 * A take's sound track: joins the game's sound engine to a LensMixer. While open it listens to
 * every sound the game starts and starts the same sound in the mixer, at the sample the film has
 * reached; tick follows moving sounds and stops those the game no longer plays; frame places the
 * listener at the lens and has the mixer render up to that frame's sample; finish renders the tail
 * and closes. The mixer decodes each sound file once, on a background thread, from the game's
 * resources. All calls come from the client thread.
 */
package com.alsator.cinecam.client;

import com.alsator.cinecam.film.LensMixer;

import java.io.InputStream;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import javax.sound.sampled.AudioFormat;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.client.sounds.JOrbisAudioStream;
import net.minecraft.client.sounds.SoundEventListener;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** What the lens hears, mixed at 48 kHz for the film. */
final class CineSound implements SoundEventListener {
    private final Minecraft mc;
    private final LensMixer mixer;
    /** The game's sounds started in the mixer, with the mixer's id for each. */
    private final Map<SoundInstance, Integer> voices = new IdentityHashMap<>();
    private int nextId;
    /** The sample the film has reached: where a sound started now begins. */
    private long at;
    /** The listener's place, for sounds the game plays relative to the listener. */
    private Vec3 ear = Vec3.ZERO;

    private CineSound(Minecraft mc, Consumer<LensMixer.Chunk> out) {
        this.mc = mc;
        this.mixer = new LensMixer("Cine Camera sound", out, this::decode);
    }

    /** Starts a track; every rendered chunk of PCM goes to {@code out}. */
    static CineSound open(Minecraft mc, Consumer<LensMixer.Chunk> out) {
        CineSound sound = new CineSound(mc, out);
        mc.getSoundManager().addListener(sound);
        return sound;
    }

    /** The listener at the lens for the frame at {@code sample}, and the mix up to it. */
    void frame(Vec3 position, double[] look, long sample) {
        ear = position;
        mixer.listen(position.x, position.y, position.z, LensMixer.orientation(look[0], look[1], look[2]));
        mixer.mix(sample);
        at = Math.max(at, sample);
    }

    /** Follows the game's sounds: ended ones stop, moving ones move. */
    void tick() {
        for (Iterator<Map.Entry<SoundInstance, Integer>> it = voices.entrySet().iterator(); it.hasNext(); ) {
            var voice = it.next();
            SoundInstance sound = voice.getKey();
            if (!mc.getSoundManager().isActive(sound)) {
                mixer.stop(voice.getValue());
                it.remove();
            } else if (sound instanceof TickableSoundInstance) {
                Vec3 p = place(sound);
                mixer.move(voice.getValue(), p.x, p.y, p.z, gain(sound), pitch(sound));
            }
        }
    }

    /** Ends the track at {@code sample}, rendering what is left. */
    void finish(long sample) {
        mc.getSoundManager().removeListener(this);
        voices.clear();
        mixer.finish(sample);
    }

    @Override
    public void onPlaySound(SoundInstance sound, WeighedSoundEvents events, float range) {
        // The game has already picked the file; the same file is played in the mixer.
        int id = nextId++;
        voices.put(sound, id);
        Vec3 p = place(sound);
        boolean positional = !sound.isRelative() && sound.getAttenuation() == SoundInstance.Attenuation.LINEAR;
        mixer.play(id, sound.getSound().getPath().toString(), p.x, p.y, p.z, gain(sound), pitch(sound),
                positional, range, sound.isLooping(), at);
    }

    /** World position of a sound; a relative one sits at its offset from the listener. */
    private Vec3 place(SoundInstance sound) {
        return sound.isRelative() ? ear.add(sound.getX(), sound.getY(), sound.getZ())
                : new Vec3(sound.getX(), sound.getY(), sound.getZ());
    }

    /** Volume as the game plays it: the sound's own times its category's, within 0 to 1. */
    private float gain(SoundInstance sound) {
        return Mth.clamp(sound.getVolume() * mc.options.getSoundSourceVolume(sound.getSource()), 0f, 1f);
    }

    /** Pitch within the 0.5 to 2 the game allows. */
    private static float pitch(SoundInstance sound) {
        return Mth.clamp(sound.getPitch(), 0.5f, 2f);
    }

    /** Reads one Ogg file of the game's resources into 16-bit PCM, off the client thread. */
    private CompletableFuture<LensMixer.Pcm> decode(String file) {
        return CompletableFuture.supplyAsync(() -> {
            try (InputStream in = mc.getResourceManager().open(ResourceLocation.parse(file));
                 JOrbisAudioStream ogg = new JOrbisAudioStream(in)) {
                AudioFormat format = ogg.getFormat();
                return new LensMixer.Pcm(ogg.readAll(), format.getChannels(), (int) format.getSampleRate());
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        }, Util.backgroundExecutor());
    }
}
