/*
 * Plays the tuner dial's interface sounds through the client sound manager, turning a position
 * along the sweep or a range notch into a pitch.
 */
package com.alsator.client.tuner;

import com.alsator.registry.ModSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;

/**
 * UI sounds for the tuner dial.
 */
public final class TunerSounds {

    private TunerSounds() {}

    /**
     * Played when a new station is picked, pitched by where it sits on the sweep.
     *
     * @param fraction position along the sweep, clamped to 0..1
     */
    public static void sweep(double fraction) {
        // Pitch runs from 0.9 to 1.15 at volume 0.8; fraction 0.5 gives 1.025.
        double f = Math.max(0, Math.min(1, fraction));
        Minecraft.getInstance().getSoundManager()
            .play(SimpleSoundInstance.forUI(ModSounds.TUNER_SWEEP.get(), (float) (0.9 + 0.25 * f), 0.8f));
    }

    /**
     * A click when the range steps, pitched by which notch it landed on.
     *
     * @param notch  which step the range landed on
     * @param count  how many steps there are
     */
    public static void detent(int notch, int count) {
        // A single step, or none, avoids a division by zero and gives the mid pitch. Example:
        // notch 2 of 5 gives 0.5 and pitch 1.1, within 0.8 to 1.4.
        double f = count <= 1 ? 0.5 : notch / (double) (count - 1);
        Minecraft.getInstance().getSoundManager()
            .play(SimpleSoundInstance.forUI(ModSounds.TUNER_DETENT.get(), (float) (0.8 + 0.6 * f), 0.5f));
    }

    /**
     * A low click for turning off or hitting the end of the range.
     */
    public static void stop() {
        // The same sound as a detent, at a fixed low pitch.
        Minecraft.getInstance().getSoundManager()
            .play(SimpleSoundInstance.forUI(ModSounds.TUNER_DETENT.get(), 0.55f, 0.6f));
    }
}
