// Stands in for Minecraft's net.minecraft.client.sounds.SoundManager.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

public class SoundManager {
    private final List<SoundInstance> playing = new ArrayList<>();
    private final List<SoundEventListener> listeners = new ArrayList<>();

    public void play(SoundInstance sound) {
        if (sound != null && !playing.contains(sound)) {
            playing.add(sound);
            WeighedSoundEvents events = new WeighedSoundEvents(sound.getLocation());
            float range = Math.max(sound.getVolume(), 1.0f) * 16.0f;
            for (SoundEventListener listener : List.copyOf(listeners)) {
                listener.onPlaySound(sound, events, range);
            }
        }
    }

    public void addListener(SoundEventListener listener) {
        listeners.add(listener);
    }

    public void removeListener(SoundEventListener listener) {
        listeners.remove(listener);
    }

    public boolean isActive(SoundInstance sound) {
        if (sound instanceof TickableSoundInstance tickable && tickable.isStopped()) {
            playing.remove(sound);
        }
        return playing.contains(sound);
    }

    public void stop(SoundInstance sound) {
        playing.remove(sound);
    }

    public void stop(ResourceLocation location, SoundSource source) {
        playing.removeIf(s -> (location == null || location.equals(s.getLocation()))
                && (source == null || source == s.getSource()));
    }

    public void stop() {
        playing.clear();
    }

    public void tick(boolean paused) {
        for (SoundInstance sound : List.copyOf(playing)) {
            if (sound instanceof TickableSoundInstance tickable) {
                if (!paused) {
                    tickable.tick();
                }
                if (tickable.isStopped()) {
                    playing.remove(sound);
                }
            } else {
                playing.remove(sound);
            }
        }
    }

    public void pause() {
    }

    public void resume() {
    }
}
